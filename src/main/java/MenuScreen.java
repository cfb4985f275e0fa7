/*
 * Holds one menu page: a list of items, a selection, a vertical scroll offset and a parent page.
 * Navigation through handleKey, tick, selectNext and selectPrevious scrolls by one item's
 * getWidth2 value at a time. This keeps the selection inside the band from topOffset to 208 minus
 * GameMain.footerHeight. update then republishes the list's start y to GameMain.menuItemsY and
 * recomputes item widths. On the root menu, item 0 is skipped and drawn disabled unless GameMain
 * reports a lock.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MenuScreen {
    public int menuId;
    public boolean scrollingUp;
    public boolean scrollingDown;
    public Vector items;
    public int selectedIndex;
    /**
     * Ticks left before a held key repeats. It is set to 4 on a press and to 2 after each repeat,
     * and tick decrements it.
     */
    public int repeatDelay;
    /**
     * Sum of every item's getWidth2 value, kept up to date by addItem.
     */
    public int contentHeight;
    public int itemSpan;
    /**
     * Vertical shift of the list. selectNext lowers it and selectPrevious raises it, one item at a
     * time.
     */
    public int scrollOffset;
    public int topOffset;
    public MenuScreen parent;
    public int fadeCounter;

    public MenuScreen(int menuId, MenuScreen parent) {
        this.repeatDelay = 0;
        this.fadeCounter = 0;
        this.selectedIndex = 0;
        this.contentHeight = 0;
        this.itemSpan = 0;
        this.scrollOffset = 0;
        this.items = new Vector();
        this.menuId = menuId;
        this.parent = parent;
        topOffset = GameMain.menuTop;
    }

    public final void stopScrolling() {
        scrollingUp = false;
        scrollingDown = false;
    }

    public final void addItem(MenuItem menuItem) {
        contentHeight += menuItem.getWidth2();
        items.addElement(menuItem);
    }

    public final boolean isScrollable() {
        boolean scrollable = false;
        if (!items.isEmpty() && contentHeight > 208 - topOffset - GameMain.footerHeight) {
            scrollable = true;
        }
        return scrollable;
    }

    /**
     * A scrollable list starts at topOffset plus scrollOffset, while a shorter one is centred in
     * the band. For example, topOffset 40, a footer of 20 and content of 100 leave 148 - 100 = 48,
     * giving y 64 plus scrollOffset.
     */
    public final void positionItems() {
        int base;
        int offset;
        if (isScrollable()) {
            base = topOffset;
            offset = scrollOffset;
        } else {
            base = topOffset + scrollOffset;
            offset = (208 - topOffset - GameMain.footerHeight - contentHeight) / 2;
        }
        GameMain.menuItemsY = base + offset;
    }

    public final MenuItem getSelectedItem() {
        if (items.size() > 0) {
            return (MenuItem)items.elementAt(selectedIndex);
        }
        return null;
    }

    /**
     * itemSpan starts at 88 and grows to the widest non-spacer text. An item is flagged scrolling
     * once that running widest value has reached 146, and spacers are never flagged. Every item
     * then gets a maxWidth capped at 146.
     */
    private void computeItemSizes() {
        itemSpan = 88;
        for (int i = 0; i < items.size(); ++i) {
            int textWidth = ((MenuItem)items.elementAt(i)).getTextWidth();
            boolean scrolling;
            if (scrolling = ((MenuItem)items.elementAt(i) != GameMain.spacerItem)) {
                if (textWidth >= itemSpan) {
                    itemSpan = textWidth;
                }
                if (itemSpan >= 146) {
                    scrolling = true;
                }
                else {
                    scrolling = false;
                }
            }
            ((MenuItem)items.elementAt(i)).scrolling = scrolling;
        }
        if (itemSpan > 146) {
            itemSpan = 146;
        }
        for (int i = 0; i < items.size(); ++i) {
            ((MenuItem)items.elementAt(i)).maxWidth = itemSpan;
        }
    }

    public void update() {
        positionItems();
        if (selectedIndex == 0 && this == GameMain.rootMenu && !GameMain.isLocked()) {
            selectNext();
        }
        computeItemSizes();
    }

    public final void resetSelection() {
        selectedIndex = (scrollOffset = 0);
    }

    public final void selectItem(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        if (isScrollable()) {
            // The loop starts from the top of the list and subtracts the selected item's value
            // until its bottom fits. With items of 20, index 7 and a band of 148, it stops at -20,
            // since 160 - 20 = 140; index 0 stays at 0.
            for (scrollOffset = 0; (selectedIndex + 1) * ((MenuItem)items.elementAt(selectedIndex)).getWidth2() + scrollOffset > 208 - GameMain.footerHeight - topOffset; scrollOffset -= getSelectedItem().getWidth2()) {}
            update();
        }
    }

    public void refresh() {
        computeItemSizes();
        for (int i = 0; i < items.size(); ++i) {
            ((MenuItem)items.elementAt(i)).refresh();
        }
    }

    public void paint(final Graphics graphics, final int x, int y) {
        if (GameMain.currentScreen == GameMain.settingsMenu && GameMain.currentScreen.parent == GameMain.mainMenu) {
            MinesweeperScreen.drawTopBar(graphics, 15, -1, -1);
        }
        else if (GameMain.currentScreen == GameMain.rootMenu) {
            MinesweeperScreen.drawTopBar(graphics, 15, -1, -1);
        }
        else {
            MinesweeperScreen.drawTopBar(graphics, 15, -1, 13);
        }
        final int availableHeight = 208 - GameMain.footerHeight - topOffset;
        // The band is rounded down to whole rows of the first item's value, and the spare pixels
        // are split above. For example, 148 with rows of 20 gives 140, so the list starts 4 lower.
        final int fittingHeight = availableHeight / ((MenuItem)items.elementAt(0)).getWidth2() * ((MenuItem)items.elementAt(0)).getWidth2();
        int itemY = y + (availableHeight - fittingHeight) / 2;
        if (isScrollable()) {
            final short arrowWidth = MinesweeperScreen.sprites.imageWidths[1];
            // Anchor 36 is BOTTOM|LEFT, which places the two arrows either side of x 88.
            graphics.drawImage(MinesweeperScreen.sprites.images[1], 88 - arrowWidth * 5 / 4, 208 - GameMain.arrowOffset, 36);
            graphics.drawImage(MinesweeperScreen.sprites.images[0], 88 + arrowWidth / 4, 208 - GameMain.arrowOffset, 36);
        }
        for (int i = 0; i < items.size(); ++i) {
            final MenuItem menuItem = (MenuItem)items.elementAt(i);
            // Only items lying wholly inside the band are drawn. itemY advances only while bottoms
            // fit, so drawing stops at the first item that would overflow.
            if (itemY + menuItem.getWidth2() <= 208 - GameMain.footerHeight) {
                if (itemY >= topOffset) {
                    // Matches the selection skip: root item 0 is drawn disabled unless GameMain is
                    // locked.
                    final boolean enabled = (i != 0 || this != GameMain.rootMenu || GameMain.isLocked()) && menuItem.visible;
                    menuItem.paint(graphics, selectedIndex == i, enabled, x, itemY, menuId);
                }
                itemY += menuItem.getWidth2();
            }
        }
    }

    public void handleKey(final int key) {
        if (!items.isEmpty()) {
            // Keys 1 and 2 move at once and arm auto-repeat, with the first repeat firing on the
            // fifth tick after the press.
            if (key == 2) {
                scrollingUp = false;
                scrollingDown = true;
                selectNext();
                repeatDelay = 4;
            }
            else if (key == 1) {
                scrollingUp = true;
                scrollingDown = false;
                selectPrevious();
                repeatDelay = 4;
            }
            else if (getSelectedItem().multiValue) {
                if (key == 4) {
                    getSelectedItem().previousValue();
                }
                else if (key == 8 || key == 256 || key == 1024) {
                    getSelectedItem().nextValue();
                }
            }
        }
    }

    /**
     * While a direction is held, a repeat fires when repeatDelay has reached zero. It then fires
     * every second tick, because the delay is reset to 2 before the decrement. fadeCounter climbs
     * by 10 until it is at least 20, so from showFade's 1 it goes to 11, then 21.
     */
    public void tick() {
        if (scrollingUp) {
            if (repeatDelay <= 0) {
                selectPrevious();
                repeatDelay = 2;
            }
        }
        else if (scrollingDown && repeatDelay <= 0) {
            selectNext();
            repeatDelay = 2;
        }
        --repeatDelay;
        if (fadeCounter < 20) {
            fadeCounter += 10;
        }
    }

    /**
     * Wraps from the last item to 0, resetting the scroll when the list is scrollable. It scrolls
     * up one item when the new selection's bottom passes the band. It then recurses past a skipped
     * root item 0 or an invisible item, so at least one selectable item must exist.
     */
    public final void selectNext() {
        if (++selectedIndex > items.size() - 1) {
            selectedIndex = 0;
            if (isScrollable()) {
                scrollOffset = 0;
                update();
            }
        }
        if ((selectedIndex + 1) * ((MenuItem)items.elementAt(selectedIndex)).getWidth2() + scrollOffset > 208 - GameMain.footerHeight - topOffset) {
            scrollOffset -= getSelectedItem().getWidth2();
            update();
        }
        if ((selectedIndex == 0 && this == GameMain.rootMenu && !GameMain.isLocked()) || !getSelectedItem().visible) {
            selectNext();
        }
    }

    /**
     * Wrapping to the last item scrolls until that item's bottom fits. Otherwise, if the
     * selection's top rises above offset 0, the list scrolls down one item. The skipping rules
     * match selectNext.
     */
    public final void selectPrevious() {
        if (--selectedIndex < 0) {
            selectedIndex = items.size() - 1;
            if (isScrollable()) {
                while ((selectedIndex + 1) * ((MenuItem)items.elementAt(selectedIndex)).getWidth2() + scrollOffset > 208 - GameMain.footerHeight - topOffset) {
                    scrollOffset -= getSelectedItem().getWidth2();
                }
                update();
            }
        }
        if (selectedIndex * ((MenuItem)items.elementAt(selectedIndex)).getWidth2() + scrollOffset < 0) {
            scrollOffset += getSelectedItem().getWidth2();
            update();
        }
        if ((selectedIndex == 0 && this == GameMain.rootMenu && !GameMain.isLocked()) || !getSelectedItem().visible) {
            selectPrevious();
        }
    }

    /**
     * Cancels auto-repeat and restarts the fade count that tick raises.
     */
    public void showFade() {
        scrollingUp = (scrollingDown = false);
        fadeCounter = 1;
    }
}
