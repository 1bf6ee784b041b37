/*
 * Grid of text cells that shows rowCount rows of columnCount items at a time, starting at row
 * pageIndex of the item list, optionally inside a bordered, translucent box with a title bar.
 * selectedIndex is the cursor's place inside the visible window, and getSelectedIndex adds the
 * window offset to get an index into items. When focused, handleKey moves the cursor and reports
 * selections to the listener. When unfocused, keys only scroll, and tick can scroll the window by
 * itself, four pixels per step.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ListMenu {

    public String[] items;
    public int originX;
    public int originY;
    public int rowCount;
    public int columnCount;
    public EventListener listener;
    public int cellWidth;
    public int cellHeight;
    /**
     * Position within the visible window (row * columnCount + column), not within items; -1 until
     * reset.
     */
    public int selectedIndex;
    /**
     * Cursor's row within the window, which handleKey uses to choose between moving the cursor and
     * scrolling.
     */
    public int pageRow;
    /**
     * Scroll offset in rows: the top visible row shows items from pageIndex * columnCount onward.
     */
    public int pageIndex;
    /**
     * Total number of item rows, not of screens.
     */
    public int pageCount;
    public boolean focused;
    public boolean drawBox;
    public boolean translucent;
    public String title;
    private int blinkTick;
    public int textOffsetX;
    /**
     * Static, so it is shared by every menu and reloaded by each constructor.
     */
    public static Image cursorIcon;
    public boolean scrolling;
    /**
     * Vertical offset subtracted from every row while tick animates a scroll; handleKey resets it
     * to 0.
     */
    public int scrollPixels;
    public int scrollTicks;

    public ListMenu(String[] menuItems, int x, int y, int rows, int columns) {
        selectedIndex = -1;
        focused = true;
        drawBox = true;
        translucent = true;
        title = null;
        items = menuItems;
        originX = x;
        originY = y;
        rowCount = rows;
        columnCount = columns;
        cellWidth = 35;
        cellHeight = 16;
        cursorIcon = GameAssets.resources.loadImage("/h.i");
        // Rounds up: 10 items in 3 columns give 10 / 3 = 3 rows, and 3 * 3 < 10 adds one, so
        // pageCount is 4.
        pageCount = items.length / columnCount;
        if (pageCount * columnCount < items.length) {
            pageCount++;
        }
    }

    public void reset() {
        pageRow = 0;
        selectedIndex = 0;
        pageIndex = 0;
    }

    public final void notifySelected(int action, int index) {
        if (listener != null) {
            listener.handleEvent(this, action, index);
        }
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    public void draw(Graphics g) {
        g.setFont(GameScreen2.smallFont);
        int titleHeight;
        if (title == null) {
            titleHeight = 0;
        } else {
            // The title bar takes 15 pixels, pushing the rows and the bottom of the box down by
            // that much.
            titleHeight = 15;
        }
        if (drawBox) {
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
            if (translucent) {
                // ARGB black with alpha 100 of 255, so the box darkens what lies under it; the
                // fillRect below is drawn in this colour.
                directGraphics.setARGBColor(100 << 24);
            } else {
                g.setColor(0);
            }
            int rectHeight;
            if (rowCount == 0 || columnCount == 0 || items == null) {
                rectHeight = 6;
            } else {
                rectHeight = 8;
            }
            // The box is cellWidth * columnCount + 8 wide; the black border sits at its edge and
            // the white one a pixel inside it.
            g.fillRect(originX, originY, cellWidth * columnCount + 8, cellHeight * rowCount + rectHeight + titleHeight);
            g.setColor(0);
            g.drawRect(originX, originY, cellWidth * columnCount + 7, cellHeight * rowCount + rectHeight - 1 + titleHeight);
            g.setColor(255, 255, 255);
            g.drawRect(originX + 1, originY + 1, cellWidth * columnCount + 5, cellHeight * rowCount + rectHeight - 3 + titleHeight);
        }
        if (title != null) {
            if (translucent) {
                g.setColor(0);
            } else {
                g.setColor(0, 0, 100);
            }
            g.fillRect(originX + 3, originY + 3, cellWidth * columnCount + 2, cellHeight - 1);
            g.setColor(255, 255, 255);
            g.drawString(title, originX + 6, originY + 4, Graphics.TOP | Graphics.LEFT);
        }
        //Draw menu options
        
        for (int j = 0; j < rowCount; j++) {
            for (int k = 0; k < columnCount; k++) {
                // Cells start 5 pixels in; unfocused lists, which draw no cursor, shift the text 3
                // pixels left.
                int textX = originX + cellWidth * k + 5;
                int textY = originY + cellHeight * j + 5;
                if (!focused) {
                    textX -= 3;
                }
                if (selectedIndex == j * columnCount + k && focused) {
                    g.setColor(255, 255, 100);
                } else {
                    g.setColor(255, 255, 255);
                }
                // Window cell (j, k) shows item (pageIndex + j) * columnCount + k, and cells past
                // the end of items stay blank; for example, with 2 columns and pageIndex 3, cell
                // (1, 0) shows item 8.
                if (((pageIndex * columnCount) + (j * columnCount) + k) < items.length) {
                    g.drawString(items[((pageIndex * columnCount) + (j * columnCount) + k)], textX + 11 + textOffsetX, (textY + titleHeight) - scrollPixels, Graphics.TOP | Graphics.LEFT);
                }
                //Draw item cursor
                if (selectedIndex == j * columnCount + k && focused) {
                    // blinkTick cycles from 0 to 3 on each draw, nudging the cursor right by that
                    // many pixels.
                    if (blinkTick++ > 2) {
                        blinkTick = 0;
                    }
                    TextUtil.drawImageTopLeft(g, cursorIcon, (textX - 3 + blinkTick) + textOffsetX, (textY + titleHeight) - scrollPixels);
                }                
            }
        }
    }

    public int getSelectedIndex() {
        if (items == null) {
            return -1;
        }
        // Example: with 2 columns, pageIndex 3 and selectedIndex 1 the result is 7; the result is
        // -1 when that index passes the end of items.
        if (items.length > 0 && ((pageIndex * columnCount) + (selectedIndex)) < items.length) {
            return ((pageIndex * columnCount) + (selectedIndex));
        } else {
            return -1;
        }
    }

    public void handleKey(int key) {
        // Any key cancels automatic scrolling and snaps back to a whole row, since scrollPixels
        // returns to 0 while pageIndex stays as it is.
        scrollPixels = 0;
        scrolling = false;
        if (focused) {
            iApp.gameCanvas.playMusic("/item.o");
            switch (key) {
                case -1: //Up
                case 50: {
                    // Moves the cursor up a row inside the window; on the top row it scrolls the
                    // window up instead.
                    if (pageRow >= 1) {
                        pageRow--;
                    } else if (pageIndex >= 1) {
                        pageIndex--;
                    }
                    if (selectedIndex >= columnCount) {
                        selectedIndex -= columnCount;
                    }
                    break;
                }
                case -2: //Down
                case 56: {
                    // Moves within the window until the last visible row, then scrolls pageIndex
                    // while it is below pageCount - pageRow - 1.
                    if (pageRow < rowCount - 1) {
                        pageRow++;
                    } else if (pageIndex < pageCount - pageRow - 1) {
                        pageIndex++;
                    }
                    if (selectedIndex < (columnCount * rowCount) - columnCount) {
                        selectedIndex += columnCount;
                    }
                    break;
                }
                case -4: //Right
                case 54: {
                    if (selectedIndex < (columnCount * rowCount) - 1) {
                        selectedIndex++;
                    }
                    break;
                }
                case -3: //Left
                case 52: {
                    if (selectedIndex >= 1) {
                        selectedIndex--;
                    }                    
                    break;
                }
                case -5: //Select
                case -6:
                case 53: {
                    // Nothing is reported for a cursor on a blank cell past the end of items; the
                    // listener receives action 0 with the item index.
                    if (getSelectedIndex() < 0 || getSelectedIndex() >= items.length) {
                        break;
                    }
                    notifySelected(0, getSelectedIndex());
                    break;
                }
            }
        } else {
            switch (key) {
                case -1: //Up
                case 50: {
                    if (pageIndex > 0) {
                        pageIndex--;
                    }
                    break;
                }
                case -2: //Down
                case 56: {
                    // Scrolling stops once the last rowCount rows are visible, so 30 lines in 12
                    // rows allow pageIndex 0 to 18.
                    if (pageIndex < pageCount - rowCount) {
                        pageIndex++;
                    }
                    break;
                }
            }
        }
    }

    public void tick() {
        if (scrolling) {
            // Trace with cellHeight 16: scrollTicks counts through 11 idle ticks, then each tick
            // adds 4 pixels. On the fourth step scrollPixels reaches 16, the window advances a row
            // and the count restarts, so each row takes 15 ticks.
            if (scrollTicks++ > 10) {
                scrollPixels += 4;
                if (scrollPixels >= cellHeight) {
                    scrollPixels = 0;
                    pageIndex++;
                    scrollTicks = 0;
                }
                // Stops at the same limit as unfocused Down, pageCount - rowCount, once the last
                // rows are in view.
                if (pageIndex >= pageCount - rowCount) {
                    scrolling = false;
                }
            }
        }
    }
}
