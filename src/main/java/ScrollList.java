/*
 * Shows a block of wrapped text inside a sprite-framed box with a vertical scrollbar, and scrolls
 * it while a key is held. layout wraps the text id into lines once and derives the total content
 * height. paint turns the fixed-point scroll offset into whole pixels, then draws the frame, the
 * text and, when the content overflows, a proportional thumb. Key presses set scrollSpeed, and
 * each step moves the offset as though 100 ms had passed, clamped to the content. The exit keys
 * reset speed and position and return control to the parent panel.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollList extends Panel
{

    /**
     * rowHeight goes both to the Panel constructor and into scrollbarStyle, and listId becomes the
     * spacing between lines. layout runs at once so contentHeight is ready for paint.
     */
    public ScrollList(int itemId, Panel parent, int listId, int rowHeight, boolean showThumb)
    {
        super(rowHeight, parent);
        this.dataId = itemId;
        this.showThumb = showThumb;
        this.scrollbarStyle = rowHeight;
        this.margin = 18;
        this.lineSpacing = listId;
        layout();
    }

    public final void layout()
    {
        // Wraps to the inner width of the frame, which is 284 pixels with the 18-pixel margin.
        this.pages = Draw.wrapText(this.dataId, 320 - 2 * this.margin, false);
        // Spacing sits only between lines, so one spacing is subtracted; 10 lines of height 16
        // with spacing 2 give 10*18-2 = 178.
        this.contentHeight = pages.length * (lineSpacing +Draw.lineHeight(this.dataId)) -lineSpacing ;
    }

    public final void paint(Graphics g, int x, int y)
    {
    	int scrollPos = contentScrollPos >> 10;
    	int scrollablePixels = 240 - GameState.headerHeight - GameState.footerHeight;
        // These are the top and bottom of the view as fractions of the content in 1/1024 units,
        // rounded to nearest; content 400, view 200 and scroll 100 give 256 and 768.
        int thumbStartFrac = ((scrollPos << 10) + contentHeight / 2) / contentHeight;
        int thumbEndFrac = ((scrollPos + scrollablePixels << 10) + contentHeight / 2) / contentHeight;
        int scrollbarStyle = this.scrollbarStyle;
        // Clears the bit worth 2, and every bit above 8, in the style passed to drawWrappedText,
        // unless the view reaches past the content's end.
        if(scrollPos + scrollablePixels <= contentHeight)
            scrollbarStyle &= 13;
        int textFont = Draw.fontOf(this.dataId);
        int textColor = Draw.colorOf(this.dataId);
        
        /*paint frame*/
		{
			/*fill text background*/
			{
				g.setColor(0xD9DBDE);
				g.fillRect(margin+5, GameState.headerHeight + 5, 320 - margin * 2 -10, scrollablePixels - 10);
			}
			// The corners use MIDP anchor bits: 0x24 is BOTTOM|LEFT, 0x18 is TOP|RIGHT, 0x28 is
			// BOTTOM|RIGHT, and 0 acts as TOP|LEFT. Every edge is pushed 5 pixels outward.
			g.drawImage(Battleship.sprites.images[14], margin-5, GameState.headerHeight -5, 0x00);
			g.drawImage(Battleship.sprites.images[15], margin-5, GameState.headerHeight + scrollablePixels+5,0x24);

			g.drawImage(Battleship.sprites.images[16], 320-margin+5, GameState.headerHeight -5, 0x18);
			g.drawImage(Battleship.sprites.images[13], 320-margin+5, GameState.headerHeight + scrollablePixels + 5, 0x28);
			short midWidth = Battleship.sprites.widths[14];
			short rightEdge = Battleship.sprites.widths[10];
			// Counts the top and bottom edge tiles between the corners; the +1 covers any partial
			// remainder.
			int segs = (320 - margin * 2 - midWidth * 2+10) / rightEdge + 1;
            for(int l = 0; l < segs; l++) 
            {
            	g.drawImage(Battleship.sprites.images[10], margin + midWidth + l * rightEdge -5, GameState.headerHeight -5, 0x00);
            	g.drawImage(Battleship.sprites.images[9], margin + midWidth + l * rightEdge-5, GameState.headerHeight + scrollablePixels+5,0x24);
            }
			
            // segs briefly holds the corner height, then the count of side tiles that fit between
            // the top and bottom corners.
            segs = Battleship.sprites.heights[14];
    		midWidth = Battleship.sprites.heights[12];
    		 segs = (scrollablePixels - segs * 2+10) / midWidth + 1;
             for(int l = 0; l < segs; l++) {
            	g.drawImage(Battleship.sprites.images[12], 	margin-5, GameState.headerHeight + Battleship.sprites.heights[14]+ l * Battleship.sprites.heights[12] -5, 0x00);
            	g.drawImage(Battleship.sprites.images[11], 320-margin+5, GameState.headerHeight + Battleship.sprites.heights[14]+ l * Battleship.sprites.heights[12] -5, 0x18);
             }
       
		}
        
        // The text is skipped while the popup panel is current, leaving only the frame.
        if(GameState.currentPanel != GameState.popupPanel)
        {
            Draw.drawWrappedText(pages, scrollPos, margin, GameState.headerHeight, 320 - margin * 2, scrollablePixels, g, scrollbarStyle, lineSpacing, textFont, textColor);
        }
        g.setClip(0, 0, 320, 240);

        // The scrollbar appears only when the thumb is shorter than the track, that is, when the
        // content is taller than the view.
        if(thumbEndFrac - thumbStartFrac < 1024)
        {
        	g.setColor(0x14467C);
        	g.fillRect(320 - margin, GameState.headerHeight, 16, scrollablePixels);
            g.setColor(0xC1E1FF);
            // Scales both fractions to the track minus its 1-pixel border; the thumb height is the
            // end minus the start.
            int thumbTop = thumbStartFrac * (scrollablePixels - 2) >> 10;
            g.fillRect(320 - margin + 1, GameState.headerHeight + thumbTop + 1, 14, (thumbEndFrac * (scrollablePixels - 2) >> 10) - thumbTop);
            g.setColor(0x000000);                
            g.drawRect(320 - margin, GameState.headerHeight, 15, scrollablePixels-1);
        }
    	// showThumb chooses the banner position and style passed to Battleship.paintBanners.
    	int bannerLeft = showThumb?-1:15;  
    	int bannerStyle = showThumb?13:24;
        Battleship.paintBanners(g, bannerLeft, -1, bannerStyle);
    }

    public final void scroll(int ms)
    {
    	int h = 240 - GameState.headerHeight - GameState.footerHeight;
    	// Content that fits inside the view never scrolls.
    	if(h>contentHeight)
    		return;
    	// Five rows per second in 1/1024-pixel units, multiplied before dividing by 1000 to keep
    	// precision; rows of 18 at 100 ms move 9216 units, which is 9 pixels.
    	int i = 5120 * (Draw.lineHeight(this.dataId) + lineSpacing);
        contentScrollPos += scrollSpeed * i * ms / 1000;       
        if(contentScrollPos < 0)
            contentScrollPos = 0;
        
        // Stops when the bottom of the view would pass the end of the content; shift binds looser
        // than minus, so this is (contentHeight - h) << 10.
        if((h << 10) + contentScrollPos > contentHeight << 10){
            contentScrollPos = contentHeight - h << 10;
        }
    }

    public final void step()
    {
        // Each step counts as 100 ms of scrolling.
        scroll(100);
    }

    public final void onShow()
    {
    }

    public final void keyPressed(int p)
    {
        // These codes close the list. Speed and position are reset so it reopens at the top, and
        // the parent becomes current.
        if(p == 256 || p == 1024 || p == 2048)
        {
            scrollSpeed = contentScrollPos = 0;
            GameState.currentPanel = parent;
            GameState.currentPanel.onShow();
            return;
        }
        // Code 1 scrolls up and code 2 scrolls down; the movement itself happens in step while the
        // key stays down.
        if(p == 1)
        {
            scrollSpeed = -1;
        } else
        if(p == 2)
        {
            scrollSpeed = 1;
        } else
        {
            return;
        }
    }
    

    public final void keyReleased()
    {
        scrollSpeed = 0;
    }
    private int scrollbarStyle;
    private boolean showThumb;
    // scroll offset in 1/1024 pixel units
    private int contentScrollPos;
    private int contentHeight;
    /**
     * Wrapped lines from layout; pages.length is the line count used for contentHeight.
     */
    private byte pages[][];
    public int margin;
    private int lineSpacing;
    private int dataId;
    /**
     * Holds -1, 0 or 1, set by the key handlers; scroll multiplies the offset change by it.
     */
    private int scrollSpeed;
}
