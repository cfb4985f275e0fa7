/*
 * Keeps an ordered list of ListItem entries laid out along one screen axis, with a selected index
 * and a scroll offset. addItem sums each item's preferred extent into contentWidth, which decides
 * whether the row overflows the space from originY to 128 - Game.panelHeight. centerContent writes
 * the resulting start position to the shared Game.listY. handleInput and tick move the selection
 * with wraparound and auto-repeat. moveNext and movePrev shift scrollOffset to keep the selected
 * item inside that space and call refresh to recentre and relayout. On the root screen, item 0 is
 * skipped and drawn disabled while Game.isRunning() is false.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ItemRow {
    public Vector items;
    public boolean scrollUp;
    public boolean scrollDown;
    /**
     * Ticks left before the next auto-repeat step while scrollUp or scrollDown is set.
     */
    public int repeatTimer = 0;
    public int originY;
    public int animTimer = 0;
    public ItemRow parent;
    public int selected = 0;
    public int index;
    public int contentWidth = 0;
    public int maxItemHeight = 0;
    public int scrollOffset = 0;

    public ItemRow(int index, ItemRow parent) {
        this.items = new Vector();
        this.index = index;
        this.parent = parent;
        this.originY = Game.margin;
    }

    public final void resetScroll() {
        this.scrollDown = scrollUp = false;
    }

    public final void addItem(ListItem item) {
        this.contentWidth += item.getPreferredWidth();
        this.items.addElement(item);
    }

    public final boolean isOverflowing() {
        return !this.items.isEmpty() && this.contentWidth > 128 - this.originY - Game.panelHeight;
    }

    public final void centerContent() {
        int availableWidth = 128 - this.originY - Game.panelHeight;
        // Items that fit are centred: with 98 available, contentWidth 60 and originY 10, listY is
        // 10 + scrollOffset + 19.
        Game.listY = !this.isOverflowing() ? this.originY + this.scrollOffset + (availableWidth - this.contentWidth) / 2 : this.originY + this.scrollOffset;
    }

    public final ListItem selectedItem() {
        return this.items.size() > 0 ? (ListItem)this.items.elementAt(this.selected) : null;
    }

    /**
     * Gives every item the same extent: the largest content width among items other than
     * Game.optionsItem, at least 64 and capped at 98. An item scrolls once the running maximum has
     * reached 98, so for widths 50, 110 and 70 the first item does not scroll, the other two do,
     * and all get totalWidth 98.
     */
    private void layoutItems() {
        this.maxItemHeight = 64;

        ListItem item;
        int i;
        boolean scroll;
        for(i = 0; i < this.items.size(); ++i) {
            int itemWidth = ((ListItem)this.items.elementAt(i)).getContentWidth();
            scroll = false;
            // the options item neither widens the row nor scrolls
            if(((ListItem)this.items.elementAt(i)) != Game.optionsItem) {
                if(itemWidth >= this.maxItemHeight) {
                    this.maxItemHeight = itemWidth;
                }

                scroll = this.maxItemHeight >= 98;
            }

            item = (ListItem)this.items.elementAt(i);
            boolean itemScrolls = scroll;
            item.scrolling = itemScrolls;
        }
        if (this.maxItemHeight > 98) {
            this.maxItemHeight = 98;
        }

        for(i = 0; i < this.items.size(); ++i) {
            ((ListItem)this.items.elementAt(i)).totalWidth = this.maxItemHeight;
        }

    }

    public void refresh() {
        this.centerContent();
        if(this.selected == 0 && this == Game.rootScreen && !Game.isRunning()) {
            this.moveNext();
        }

        this.layoutItems();
    }

    public final void resetSelection() {
        this.selected = this.scrollOffset = 0;
    }

    /**
     * Assumes equal item extents. It starts the offset at the top of the list and steps back one
     * item until the selected item's far end fits. With 20-wide items and 60 available, index 0
     * stays at 0 and index 3 stops at -20.
     */
    public final void selectIndex(int index) {
        this.selected = index;
        if(this.isOverflowing()) {
            for(this.scrollOffset = 0; (this.selected + 1) * ((ListItem)this.items.elementAt(this.selected)).getPreferredWidth() + this.scrollOffset > 128 - Game.panelHeight - this.originY; this.scrollOffset -= this.selectedItem().getPreferredWidth()) {
                ;
            }

            this.refresh();
        }

    }

    public void relayout() {
        this.layoutItems();

        for(int i = 0; i < this.items.size(); ++i) {
            ((ListItem)this.items.elementAt(i)).refresh();
        }

    }

    /**
     * originX moves forward by half the space left after fitting whole first-item extents. Items
     * are drawn only if they start at or after originY and end by 128 - Game.panelHeight, and
     * positions advance only past items that end within that edge.
     */
    public void paintItems(Graphics g, int posAdjust, int originX) {
        if((Game.currentScreen == Game.optionsMenu && Game.currentScreen.parent == Game.exitButton) || Game.currentScreen == Game.rootScreen) {
            BattleshipGame.paintHeaders(g, 15, -1, -1);
        } else {
            BattleshipGame.paintHeaders(g, 15, -1, 13);
        }

        int available = 128 - Game.panelHeight - this.originY;
        int fitted = (available / ((ListItem)this.items.elementAt(0)).getPreferredWidth()) * ((ListItem)this.items.elementAt(0)).getPreferredWidth();
        originX += (available - fitted) / 2;
        if(this.isOverflowing()) {
            short arrowWidth = BattleshipGame.spriteSheet.imageWidths[1];
            g.drawImage(BattleshipGame.spriteSheet.images[1], 64 - arrowWidth * 5 / 4, 128 - Game.cellWidth, 36);
            g.drawImage(BattleshipGame.spriteSheet.images[0], 64 + arrowWidth / 4, 128 - Game.cellWidth, 36);
        }

        for(int i = 0; i < this.items.size(); ++i) {
            ListItem item = (ListItem)this.items.elementAt(i);
            if(originX + item.getPreferredWidth() <= 128 - Game.panelHeight) {
                if(originX >= this.originY) {
                    boolean enabled = (i != 0 || this != Game.rootScreen || Game.isRunning()) && item.selectable;
                    item.paint(g, this.selected == i, enabled, posAdjust, originX, this.index);
                }

                originX += item.getPreferredWidth();
            }
        }

    }

    public void handleInput(int keyCode) {
        if(!this.items.isEmpty()) {
            // Code 2 moves forward and code 1 moves back; each moves at once and sets a 4-tick
            // delay before tick starts repeating.
            if(keyCode == 2) {
                this.scrollDown = false;
                this.scrollUp = true;
                this.moveNext();
                this.repeatTimer = 4;
            } else if(keyCode == 1) {
                this.scrollDown = true;
                this.scrollUp = false;
                this.movePrev();
                this.repeatTimer = 4;
            } else if(this.selectedItem().animated) {
                if(keyCode == 4) {
                    this.selectedItem().previousFrame();
                } else if(keyCode == 8 || keyCode == 256 || keyCode == 1024) {
                    this.selectedItem().nextFrame();
                }
            }
        }

    }

    /**
     * After a press, repeatTimer goes 4, 3, 2, 1, 0, and the next tick moves and sets 2. So the
     * first repeat comes on the fifth tick and then every second tick; the timer also keeps
     * falling while idle.
     */
    public void tick() {
        if(this.scrollDown) {
            if(this.repeatTimer <= 0) {
                this.movePrev();
                this.repeatTimer = 2;
            }
        } else if(this.scrollUp) {
        	if(this.repeatTimer <= 0) {
	                this.moveNext();
	                this.repeatTimer = 2;
	        }
        }
        --this.repeatTimer;
        if(this.animTimer < 20) {
            this.animTimer += 10;
        }

    }

    // actually is moveNextItem 
    public final void moveNext() {
        // Wraps from the last item to the first, resetting the scroll, and scrolls back one item
        // when the selected one passes the available space. Skipped items are passed by calling
        // itself again, so a selectable item must exist.
        ++this.selected;
        if(this.selected > this.items.size() - 1) {
            this.selected = 0;
            if(this.isOverflowing()) {
                this.scrollOffset = 0;
                this.refresh();
            }
        }

        if((this.selected + 1) * ((ListItem)this.items.elementAt(this.selected)).getPreferredWidth() + this.scrollOffset > 128 - Game.panelHeight - this.originY) {
            this.scrollOffset -= this.selectedItem().getPreferredWidth();
            this.refresh();
        }

        if(this.selected == 0 && this == Game.rootScreen && !Game.isRunning() || !this.selectedItem().selectable) {
            this.moveNext();
        }

    }

    // actually is movePreviousItem
    public final void movePrev() {
        // Wrapping to the last item scrolls until its far end fits, and moving before the start
        // scrolls forward one item; skipping works as in moveNext.
        --this.selected;
        if(this.selected < 0) {
            this.selected = this.items.size() - 1;
            if(this.isOverflowing()) {
                while((this.selected + 1) * ((ListItem)this.items.elementAt(this.selected)).getPreferredWidth() + this.scrollOffset > 128 - Game.panelHeight - this.originY) {
                    this.scrollOffset -= this.selectedItem().getPreferredWidth();
                }

                this.refresh();
            }
        }

        if(this.selected * ((ListItem)this.items.elementAt(this.selected)).getPreferredWidth() + this.scrollOffset < 0) {
            this.scrollOffset += this.selectedItem().getPreferredWidth();
            // only recentred: refresh would step a skipped item 0 forward, against this move
            this.centerContent();
        }

        if(this.selected == 0 && this == Game.rootScreen && !Game.isRunning() || !this.selectedItem().selectable) {
            this.movePrev();
        }

    }

    public void stopScroll() {
        this.scrollDown = this.scrollUp = false;
        this.animTimer = 1;
    }

   
}
