/*
 * Represents one selectable row in a panel list: a label from a text id or a literal string,
 * optionally linked to a panel it opens, or a selector that cycles through lineCount entries. The
 * constructors size the row from the font line height plus padding, then let the linked panel lay
 * itself out. paint builds a framed box from three sprite pieces centred on a 320x240 screen and
 * draws the label at the caller's x. It can also overlay a tiled marker strip. The box width comes
 * from length, which none of these methods set.
 */
import javax.microedition.lcdui.Graphics;

public final class ListItem 
{
    /**
     * Uses a text id as the label. owner is the panel that maybeOpen shows, and relayout asks it
     * to lay out straight away.
     */
    public ListItem(int itemId, Panel owner) 
    {
        this.itemId = itemId;
        this.owner = owner;
        height = Draw.lineHeight(this.itemId) + GameState.itemPadding;
        relayout();
    }

    /**
     * Shows a literal string, but height is still computed from itemId, which is 0 here because
     * that field has not been set yet.
     */
    public ListItem(String s, Panel owner) 
    {
        this.text = s;
        this.owner = owner;
        height = Draw.lineHeight(this.itemId) + GameState.itemPadding;
        relayout();
    }

    /**
     * Builds a selector with no owner, so relayout does nothing. firstLine and lineCount give the
     * range of text ids that measure checks.
     */
    public ListItem(int itemId, int firstLine, int lineCount) 
    {
        this.itemId = itemId;
        height = Draw.lineHeight(this.itemId) + GameState.itemPadding;
        relayout();
        this.firstLine = firstLine;
        this.lineCount = lineCount;
        this.multiLine = true;
    }

    /**
     * Makes owner the current panel through GameState.openPanel with panel1 and 0, clears its
     * defaultLength and runs onShow. With no owner it returns false and changes nothing.
     */
    public final boolean maybeOpen(Panel panel1) 
    {
        if(owner != null) {
            GameState.openPanel(owner, panel1, 0);
            GameState.currentPanel.defaultLength = 0;
            GameState.currentPanel.onShow();
            return true;
        }
        return false;
    }

    public final void relayout() 
    {
        if(owner != null) {
            owner.layout();
        }
    }

    /**
     * Row slot height is the taller of the text height and the box sprite, plus a fifth, rounded
     * down; height 20 and sprite 24 give 24*6/5 = 28.
     */
    public final int getWidth2() {
        return Math.max(height, Battleship.sprites.heights[3]) * 6 / 5;
    }

    /**
     * Returns the widest label in pixels. For a selector each line is the width of itemId plus the
     * width of text firstLine+i, so lineCount 0 yields 0.
     */
    public final int measure() 
    {
        if(multiLine) 
        {
            int width2 = 0;
            for(int i = 0; i < lineCount; i++) 
            {
                int j;
                if((j = Draw.stringWidth(itemId, 0) + Draw.stringWidth(firstLine + i, 0)) > width2)
                    width2 = j;
            }

            return width2;
        }
        if(text == null) {
            return Draw.stringWidth(itemId, 0);
        } else {
            return Draw.textWidth(text, itemId, Draw.textStyles[itemId]);
        }
    }

    /**
     * Moves cursor forward, wrapping from lineCount-1 back to 0.
     */
    public final void advance() {
        if(++cursor >= lineCount) {
            cursor = 0;
        }
    }

    /**
     * Moves cursor back, wrapping from 0 to lineCount-1.
     */
    public final void retreat() 
    {
    	--cursor;
    	
        if(cursor < 0) {
            cursor = (lineCount - 1);
        }
    }

    /**
     * shadowed switches to the sprite set three images further on and lets scrollable labels move.
     * noMarker suppresses the tiled strip. x positions only the label, because the box is always
     * centred.
     */
    public final void paint(Graphics g, boolean shadowed, boolean noMarker, int x, int y, int color)
    {
        g.setClip(0, 0, 320, 240);
        int paintSel;
        paintSel = shadowed ? 3 : 0;
        // Centres the box sprite vertically in the getWidth2 slot; with slot 28 and sprite 24 the
        // box starts 2 pixels below y.
        int top = y + (getWidth2() - Battleship.sprites.heights[3]) / 2;
        short midWidth = Battleship.sprites.widths[4];
        short leftEdge = Battleship.sprites.widths[3];
        short rightEdge = Battleship.sprites.widths[5];
        // Box width is length rounded down to whole middle tiles, less one tile, plus both edge
        // caps; length 100, middle 10 and caps of 6 give segs 9 and boxWidth 102.
        int segs = this.length / midWidth - 1;
        int boxWidth = segs * midWidth + leftEdge + rightEdge;
        int x2 = (320 - boxWidth) / 2;
        g.drawImage(Battleship.sprites.images[3 + paintSel], x2, top, Graphics.TOP|Graphics.LEFT);
        x2 += leftEdge;
        for(int i = 0; i < segs; i++) {
            g.drawImage(Battleship.sprites.images[4 + paintSel], x2, top, Graphics.TOP|Graphics.LEFT);
            x2 += midWidth;
        }

        g.drawImage(Battleship.sprites.images[5 + paintSel], x2, top, Graphics.TOP|Graphics.LEFT);
        int markerY = top;
        // Centres the text vertically in the box, rounding an odd difference up.
        int textY = top + (Battleship.sprites.heights[3] - this.height + 1) / 2;
        if(!this.multiLine) {
            if(this.scrollable) {
                // selected items scroll their text horizontally, wrapping around
                if(shadowed) {
                    this.scrollStep += this.scrollSpeed;
                    // Once the label has shifted left by more than the width of itemId, it
                    // restarts that same width to the right of x.
                    if(this.scrollStep > Draw.stringWidth(this.itemId, 0)) {
                        this.scrollStep = -Draw.stringWidth(this.itemId, 0);
                    }
                } else {
                    // When unselected, the offset is recomputed on every paint so that x minus it
                    // equals 15 + width/2, whatever x is; selection then starts scrolling from
                    // that spot.
                    this.scrollStep = x - 15 - Draw.stringWidth(this.itemId, 0) / 2;
                }

                // Keeps the moving text inside a 15-pixel margin on each side.
                g.setClip(15, 0, 290, 240);
                if(!shadowed) {
                    if(this.text != null) {
                        Draw.drawText(this.text, x - this.scrollStep, textY, 0, GameState.textFont, g, color);
                    } else {
                        Draw.drawString(this.itemId, 0, x - this.scrollStep, textY, g, color);
                    }
                } else if(this.text != null) {
                    Draw.drawText(this.text, x - this.scrollStep, textY, 0, GameState.textFont, g, color);
                } else {
                    Draw.drawString(this.itemId, 0, x - this.scrollStep, textY, g, color);
                }
            } else if(!shadowed) {
                if(this.text != null) {
                    Draw.drawText(this.text, x, textY, 0, GameState.textFont, g, color);
                } else {
                    Draw.drawString(this.itemId, 0, x, textY, g, color);
                }
            } else if(this.text != null) {
                Draw.drawText(this.text, x, textY, 0, GameState.textFont, g, color);
            } else {
                Draw.drawString(this.itemId, 0, x, textY, g, color);
            }
        } else {
            // A selector draws a formatted label whose code depends on whether cursor has moved
            // past the first entry.
            if(this.cursor > 0) {
                Draw.drawFormatted(this.itemId, 0, "", 35, 0, x, textY, 0, 0, g, color);
            }
            else 
            {
                Draw.drawFormatted(this.itemId, 0, "", 36, 0, x, textY, 0, 0, g, color);  
            }
        }
        g.setClip(0, 0, 320, 240);
        if(!noMarker)
        {        	
            int itemLeft = (320 - boxWidth) / 2;
            g.setColor(0, 255, 0);
            // Clips the strip to start 2 pixels inside the box and end 9 pixels narrower than it,
            // so the last tile is cut at the edge.
            g.setClip(itemLeft + 2, markerY, boxWidth - 9, Battleship.sprites.images[75].getHeight()); 
            // The tile count is the box width divided by the tile width, rounded down; boxWidth
            // 102 with 20-pixel tiles draws 5.
            int count = boxWidth / Battleship.sprites.images[75].getWidth();

            for(int i = 0; i < count; i++) 
            {
                g.drawImage(Battleship.sprites.images[75], itemLeft + i * Battleship.sprites.images[75].getWidth() + 2, markerY + 3 + 6, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public String text;
    public int itemId;
    public Panel owner = null;
    public int height;
    /**
     * Pixel width from which paint builds the box.
     */
    public int length;
    public boolean enabled = true;
    public boolean multiLine = false;
    public int firstLine;
    public int lineCount;
    /**
     * Selector position, kept in 0..lineCount-1 by advance and retreat.
     */
    public int cursor = 0;
    public boolean scrollable = false;
    /**
     * Pixel offset subtracted from x while the label scrolls.
     */
    public int scrollStep = 0;
    /**
     * Pixels added to scrollStep on each selected paint.
     */
    public int scrollSpeed = 4;

}
