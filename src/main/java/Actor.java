/*
 * Holds one character's stats, position and sprite sheet, filled from key/value entries in section
 * X of a packed resource. Sprite tiles come in runs of frameSize per direction, so the direction
 * code and frameIndex together pick a tile. Movement calls advance frameIndex and shift the world
 * position (x, y) by step. The hit box serves both as the drawn shadow and as the area for point
 * tests.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Actor {
	public String name;

	public int level;

	public int experience;

	public int money;

	public int life;

	public int maxLife;

	public int magicPoints;

	public int maxMagic;

	public int attack;

	public int defense;

	public int index;

	public boolean visible;

	public boolean active;

	public int side;

	public int imageWidth;

	public int imageHeight;

	public int columns;

	public int frameSize;

	public int step;

	public boolean armed;

	public int directionCount;

	public boolean walking;

	public String imagePath;

	public String scriptFile;

	public String defeatScript;

	public int screenX;

	public int screenY;

	public int x;

	public int y;

	public int frameIndex;

	public int direction;

	public Image sprite;

	public int hitOffsetX;

	public int hitOffsetY;

	public int hitWidth;

	public int hitHeight;

	/**
	 * Keys missing from section X fall back to the defaults given. For example, a section without
	 * LV gives level 1, and one without WI gives 24-pixel-wide tiles.
	 */
	public Actor(String resourceName, int slotIndex) {
		int resourceIndex = GameAssets.resources.findEntry(resourceName);
		IniParser parser = new IniParser(GameAssets.resources.data,
				GameAssets.resources.dataOffsets[resourceIndex],
				GameAssets.resources.entryLengths[resourceIndex]);
		this.index = slotIndex;
		this.name = parser.getString("X", "NM", "NAME");
		this.level = parser.getInt("X", "LV", 1);
		this.experience = parser.getInt("X", "E", 10);
		this.money = parser.getInt("X", "MO", 10);
		this.life = parser.getInt("X", "HP", 10);
		this.maxLife = parser.getInt("X", "XP", 10);
		this.magicPoints = parser.getInt("X", "MP", 10);
		this.maxMagic = parser.getInt("X", "XM", 10);
		this.attack = parser.getInt("X", "AK", 10);
		this.defense = parser.getInt("X", "DF", 10);
		this.imageWidth = parser.getInt("X", "WI", 24);
		this.imageHeight = parser.getInt("X", "HE", 24);
		this.columns = parser.getInt("X", "XR", 1);
		this.frameSize = parser.getInt("X", "RF", 1);
		this.step = parser.getInt("X", "SZ", 4);
		this.armed = parser.getBoolean("X", "IA", false);
		this.directionCount = parser.getInt("X", "DN", 4);
		this.walking = parser.getBoolean("X", "WK", true);
		// A trailing comma is appended so that each of the four FR fields (offset x, offset y,
		// width, height) ends at a divider. With the default 0,0,0,0 all four hit values are 0.
		String hitArea = parser.getString("X", "FR", "0,0,0,0") + ",";
		this.imagePath = parser.getString("X", "IM", "");
		this.scriptFile = parser.getString("X", "SF", "");
		this.hitOffsetX = TextUtil.parseIntOrZero(TextUtil.getField(
				hitArea, 1, ","));
		this.hitOffsetY = TextUtil.parseIntOrZero(TextUtil.getField(
				hitArea, 2, ","));
		this.hitWidth = TextUtil.parseIntOrZero(TextUtil.getField(hitArea,
				3, ","));
		this.hitHeight = TextUtil.parseIntOrZero(TextUtil.getField(hitArea,
				4, ","));
		

		// Goes through the shared name cache, so actors with the same image path get one shared
		// Image.
		this.sprite = GameAssets.getCachedImage(imagePath, 0, columns * frameSize, imageWidth,
				imageHeight);
		// Starts every actor at the origin, visible, active and facing direction 1.
		resetState();
	}

	public void resetState() {
		this.screenY = 0;
		this.screenX = 0;
		this.y = 0;
		this.x = 0;
		this.direction = 1;
		this.active = true;
		this.visible = true;
	}

	public void drawOnSide(Graphics g, int offsetX, int offsetY) {
		// With frameSize 3 and frameIndex 1 these are tiles 4 and 10, the same tiles drawAt picks
		// for directions 2 and 4.
		int rightSideFrame = this.frameIndex + 1 * frameSize;
		int leftSideFrame = this.frameIndex + 3 * frameSize;
		// Side 1 draws at the offset plus (110, 105); any other side draws at the offset plus (40,
		// 105).
		if (side == 1) {
			GameScreen.drawTile(g, sprite, offsetX + 90 + 20, offsetY + 50 + 55,
					rightSideFrame, imageWidth, imageHeight, frameSize);
		} else {
			GameScreen.drawTile(g, sprite, offsetX + 20 + 20, offsetY + 50 + 55,
					leftSideFrame, imageWidth, imageHeight, frameSize);
		}
	}

	public void draw(Graphics g) {
		drawOnSide(g, 0, 0);
	}

	public void drawAt(Graphics g, int offsetX, int offsetY) {
		// The hit box is filled as a black ellipse first, so the sprite drawn after it sits on top
		// like a shadow.
		int shadowX = x + offsetX + hitOffsetX;
		int shadowY = y + offsetY + hitOffsetY;
		g.setColor(0);
		g.fillArc(shadowX, shadowY, hitWidth, hitHeight, 0, 360);
		// Tiles are counted across the whole sheet. A 72x48 sheet of 24x24 tiles holds 6, so
		// direction 4 with frameSize 2 and frameIndex 1 asks for tile 7 and is clamped to tile 5.
		int frame = frameSize * (direction - 1) + frameIndex;
		int frameCount = (sprite.getWidth() / imageWidth)
				* (sprite.getHeight() / imageHeight);
		if (frame >= frameCount) {
			frame = frameCount - 1;
		}
		GameScreen.drawTile(g, sprite, x + offsetX, y + offsetY, frame, imageWidth,
				imageHeight, frameSize);
	}

	/**
	 * Bounds are tested before the step, so screenY 2 with minScreenY 0 and step 4 still moves to
	 * -2.
	 */
	public void stepOnScreen(int direction, int minScreenX, int minScreenY, int maxScreenX,
			int maxScreenY) {
		switch (direction) {
		case 1:
			if (screenY > minScreenY) {
				screenY -= step;
				advanceFrame(direction);
			}
			break;

		case 2:
			if (screenX < maxScreenX) {
				screenX += step;
				advanceFrame(direction);
			}
			break;

		case 3:
			if (screenY < maxScreenY) {
				screenY += step;
				advanceFrame(direction);
			}
			break;

		case 4:
			if (screenX > minScreenX) {
				screenX -= step;
				advanceFrame(direction);
			}
			break;
		}
	}

	/**
	 * Cycles frameIndex through 0 to frameSize-1 and moves the world position by step. The codes
	 * are 1 up, 2 right, 3 down and 4 left; any other code only advances the frame.
	 */
	public void advanceFrame(int direction) {
		frameIndex += 1;
		if (frameIndex >= frameSize) {
			frameIndex = 0;
		}
		switch (direction)
		{
		case 1:
			y -= step;
			break;

		case 2:
			x += step;
			break;

		case 3:
			y += step;
			break;

		case 4:
			x -= step;
			break;
		}
	}

	/**
	 * Edges are inclusive, so a box of width 10 accepts 11 x values.
	 */
	public boolean containsPoint(int pointX, int pointY) {
		if (pointX >= x + hitOffsetX && pointY >= y + hitOffsetY
				&& pointX <= x + hitOffsetX + hitWidth && pointY <= y + hitOffsetY + hitHeight)
			return true;
		else
			return false;
	}

	/**
	 * Codes outside 1 to 4 leave the current direction unchanged.
	 */
	public void setDirection(int direction) {
		switch (direction)
		{
		case 1:
			this.direction = 1;
			break;

		case 2:
			this.direction = 2;
			break;

		case 3:
			this.direction = 3;
			break;

		case 4:
			this.direction = 4;
			break;
		}
	}

	/**
	 * Faces the reverse of the given code: 1 and 3 swap, and 2 and 4 swap.
	 */
	public void setOppositeDirection(int direction) {
		switch (direction) {
		case 1:
			this.direction = 3;
			break;

		case 2:
			this.direction = 4;
			break;

		case 3:
			this.direction = 1;
			break;

		case 4:
			this.direction = 2;
			break;
		}
	}
}
