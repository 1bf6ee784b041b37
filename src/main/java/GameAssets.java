/*
 * Shared static tables for the menu, shop, status and weapon text, along with the packed resource
 * store and a small image cache keyed by name. getCachedImage searches the cached names linearly
 * and loads from resources on a miss, so resources must be assigned before any cached load.
 * clearCache empties the cache.
 */
import javax.microedition.lcdui.Image;

public class GameAssets {
	public static final String[] mainMenuItems = new String[] { "New Task",
			"Old Glory", "Help", "About", "Quit" };

	public static final String[] gameMenuItems = new String[] { "Status",
			"Item", "System" };

	public static final String[] statusLabels = new String[] { "Grade: ",
			"Life: ", "Money: ", "Experience: ", "Weapon: ", "Attack: ",
			"Defend: " };

	public static final String[] saveMenuItems = new String[] { "Save",
			"Continue", "Sound: ", "Vibrate: ", "Back" };

	public static final String[] battleMenuItems = new String[] { "Attack",
			"Defend", " Item", "Escape" };

	/**
	 * shopDescriptions, shopItemNames, shopPrices and itemDescriptions line up by index. For
	 * example, index 3 is Holy Water, priced 150, which restores full life.
	 */
	public static final String[] shopDescriptions = new String[] {
			"Cheese  $20", "Hamburg $30", "Ham $50", "Holy Water $150",
			"Homecoming Symbol $200", "Magic Sword Symbol $300",
			"Mountain Symbol $400", "Thunder Symbol $500",
			"Time Symbol $650", "Kill Symbol $999" };

	public static final String[] shopItemNames = new String[] { "Cheese",
			"Hamburg", "Ham", "Holy Water", "Homecoming Symbol",
			"Magic Sword Symbol", "Mountain Symbol", "Thunder Symbol",
			"Time Symbol", "Kill Symbol" };

	public static int[] shopPrices = new int[] { 20, 30, 50, 150, 200, 300,
			400, 500, 650, 999 };

	public static final String[] itemDescriptions = new String[] {
			"Add 30 points to life", "Add 60 points to life",
			"Add 100 points to life", "Add full points to life",
			"Come back to palace", "Attack 200", "Attack 300", "Attack 400",
			"Attack 600", "Attack 999" };

	public static final String[] yesNoOptions = new String[] { "Yes", "No" };

	/**
	 * Weapon names line up by index with weaponAttacks and weaponDefenses; for example, Gold Sword
	 * gives 200 attack and 120 defense.
	 */
	public static final String[] weaponNames = new String[] { "Iron Sword",
			"Bronze Sword", "Gold Sword", "Holy Sword" };

	public static final int[] weaponAttacks = new int[] { 30, 100, 200, 450 };

	public static final int[] weaponDefenses = new int[] { 30, 60, 120, 400 };

	public static final String[] buySellOptions = new String[] { "Buy", "Sell" };

	public static int packSize = 60475;

	public static int fontSize = 24;

	/**
	 * Must be set before getCachedImage, loadImage or an Actor constructor runs.
	 */
	public static PackedResources resources;
	

	/**
	 * The cache holds at most ten distinct names between clearCache calls, since each miss stores
	 * at slot cachedCount.
	 */
	public static int cachedCount;
	public static String[] cachedKeys = new String[10];
	public static Image[] cachedImages = new Image[10];

	public static void clearCache() {
		cachedKeys = null;
		cachedImages = null;
		System.gc();
		cachedKeys = new String[10];
		cachedImages = new Image[10];
		cachedCount = 0;
	}
	
	/**
	 * A failed load caches null under that name, so later calls with the same name return null
	 * without retrying.
	 */
	public static Image getCachedImage(String imageName, int x, int y, int width,
			int height) {
		int cachedIndex = -1;
		for(int i = 0; i < cachedCount; i++) {
			if(imageName.compareTo(cachedKeys[i]) == 0) {
				cachedIndex = i;
				break;
			}
		}
		if(cachedIndex == -1) {
			cachedKeys[cachedCount] = imageName;
			Image image = resources.loadImage(imageName);
			cachedImages[cachedCount] = image;
			cachedCount++;
			return cachedImages[cachedCount - 1];
		} else {
			return cachedImages[cachedIndex];
		}
		
	}
	/**
	 * Reads from the packed resources each time, bypassing the cache.
	 */
	public static Image loadImage(String imageName) {
		return resources.loadImage(imageName);
	}
		
	/**
	 * Loads from a resource path instead of the packed store, and returns null on any exception.
	 */
	public static Image createImage(String imageName) {
		try {
			return Image.createImage(imageName);
		} catch (Exception e) {
			return null;
		}
	}

}
