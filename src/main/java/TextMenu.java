/*
 * Shows a long text block in a framed, scrollable panel with a proportional scroll bar, and
 * returns to its parent menu on a closing key. update wraps the text to the panel width and
 * measures its total pixel height. run moves a fixed-point scroll position using the direction set
 * by keyPressed and keyReleased, and paint reads that position to pick the visible lines and size
 * the bar.
 */
import javax.microedition.lcdui.Graphics;

public class TextMenu extends Menu {

	public static final int SCROLLBAR_WIDTH = 8;
	public static final int COLOR_OVERLAP = 0x00000000;
	public static final int COLOR_BACKGROUND = 0x14467C;
	public static final int COLOR_RECT = 0xC1E1FF;
	
	private int anchor;
	private int textId;
	/** Splitted text */
	private byte[][] splittedText;
	/**left and right margin*/
	public int space;
	private int lineSpacing;
	/**
	 * Fixed-point shift: scroll positions and bar fractions carry 10 fractional bits, so 1024
	 * units equal one pixel or a whole fraction.
	 */
	public static final int BIT_MOVE = 10;
	/** actual scrolling position */
	private int fScrollPos;
	/** number of all scrollable pixels */
	private int allPixels;
	/** Size of moving to scrolling position */
	private int scroll;
	private boolean finalMenu;
	
	public TextMenu(int _textId, Menu parent, int _lineSpacing, int _anchor, boolean _finalMenu) {
		super(_anchor, parent);
		textId = _textId;
		finalMenu = _finalMenu;
		anchor = _anchor;
		space = 9;
		lineSpacing = _lineSpacing;
		update();
	}
	
	public void update() {
		
		// Since space is public, changing it needs a fresh update call so that the wrap width and
		// allPixels match again.
		splittedText = BPFontReader.splitGraphicText(textId, 176 - 2 * space, false);
		// For example, 10 lines of height 12 with spacing 2 give 10 * 14 - 2 = 138 pixels, because
		// no gap follows the last line.
		allPixels = splittedText.length * (BPFontReader.getFontHeight(textId) + lineSpacing) - lineSpacing;
	}

	public void paint(Graphics g, int x, int y) {
		
		int scrollPos = fScrollPos >> BIT_MOVE;
		final int height = 208 - MainCanvas.UP_SPACE - MainCanvas.DOWN_SPACE;

		// pos1 and pos2 are the top and bottom of the window as rounded fractions of allPixels,
		// scaled by 1024.
		int pos1 = ((scrollPos << BIT_MOVE) + allPixels / 2) / allPixels;
		int pos2 = ((scrollPos + height << BIT_MOVE) + allPixels / 2) / allPixels;
		int anchor2 = anchor;
		// While the text still fills the window, the vertical anchor bits are dropped and only the
		// horizontal ones (1, 4 and 8) are kept.
		if (scrollPos + height <= allPixels) anchor2 = anchor & 0xd;
		final int alphabetId = BPFontReader.getAlphabetId(textId);
		final int letterSpacing = BPFontReader.getLetterSpacing(textId);
		
		// menu background
		final int _border = 5;
		g.setColor( Game.BACKGROUND_COLOR);
		g.fillRect( space + _border, MainCanvas.UP_SPACE + _border, 176 - 2 * space - 2 * _border, height - 2 * _border);

		g.drawImage( Game.gfx.animationImage[MainCanvas.MENU_BACKGROUND_LEFT_UP], space - _border, MainCanvas.UP_SPACE - _border, 0);
		g.drawImage( Game.gfx.animationImage[MainCanvas.MENU_BACKGROUND_LEFT_DOWN], space - _border, MainCanvas.UP_SPACE + height + _border, Graphics.BOTTOM | Graphics.LEFT);
		g.drawImage( Game.gfx.animationImage[MainCanvas.MENU_BACKGROUND_RIGHT_UP], 176 - space + _border, MainCanvas.UP_SPACE - _border, Graphics.TOP | Graphics.RIGHT);
		g.drawImage( Game.gfx.animationImage[MainCanvas.MENU_BACKGROUND_RIGHT_DOWN], 176 - space + _border, MainCanvas.UP_SPACE + height + _border, Graphics.BOTTOM | Graphics.RIGHT);

		int iW = Game.gfx.animationImageWidth[MainCanvas.MENU_BACKGROUND_LEFT_UP];
		int iW2 = Game.gfx.animationImageWidth[MainCanvas.MENU_BACKGROUND_UP];
		int nW = ( 176 - 2 * space - 2 * iW + 2 * _border) / iW2 + 1;
		for( int i = 0; i < nW; i++) {

			g.drawImage( Game.gfx.animationImage[MainCanvas.MENU_BACKGROUND_UP], space + iW + i * iW2 - _border, MainCanvas.UP_SPACE - _border, 0);
			g.drawImage( Game.gfx.animationImage[MainCanvas.MENU_BACKGROUND_DOWN], space + iW + i * iW2 - _border, MainCanvas.UP_SPACE + height + _border, Graphics.BOTTOM | Graphics.LEFT);
		}

		iW = Game.gfx.animationImageHeight[MainCanvas.MENU_BACKGROUND_LEFT_UP];
		iW2 = Game.gfx.animationImageHeight[MainCanvas.MENU_BACKGROUND_LEFT];
		nW = ( height - 2 * iW + 2 * _border) / iW2 + 1;
		for( int i = 0; i < nW; i++) {

			g.drawImage( Game.gfx.animationImage[MainCanvas.MENU_BACKGROUND_LEFT], space - _border, MainCanvas.UP_SPACE + iW + i * iW2 - _border, 0);
			g.drawImage( Game.gfx.animationImage[MainCanvas.MENU_BACKGROUND_RIGHT], 176 - space + _border, MainCanvas.UP_SPACE + iW + i * iW2 - _border, Graphics.TOP | Graphics.RIGHT);
		}
		
		if (MainCanvas.activeMenu != MainCanvas.sendingTxt)
		BPFontReader.drawGraphicTextInWindow(splittedText, scrollPos, space, MainCanvas.UP_SPACE, 176 - 2 * space , height, g, anchor2, lineSpacing, alphabetId, letterSpacing);
		
		//Scroll bar
			g.setClip(0, 0, 176, 208);
			// The bar is drawn only when the window shows less than the whole text.
			if (pos2 - pos1 < (1 << BIT_MOVE)) {
				//Scroll background
				g.setColor(COLOR_BACKGROUND);
				g.fillRect(176 - space, MainCanvas.UP_SPACE, SCROLLBAR_WIDTH, height);
				//Bar rect
				g.setColor(COLOR_RECT);
				// Fractions are mapped onto height - 2 pixels so the bar fits inside the one-pixel
				// border.
				int y1 = (pos1 * (height - 2)) >> BIT_MOVE;
				int y2 = (pos2 * (height - 2)) >> BIT_MOVE;
				g.fillRect(176 - space + 1, MainCanvas.UP_SPACE + y1 + 1, 6 , y2 - y1);
				//Scroll border
				g.setColor(COLOR_OVERLAP);
				g.drawRect(176 - space, MainCanvas.UP_SPACE, SCROLLBAR_WIDTH - 1 , height - 1);
			}
		
		if( finalMenu){
			
			Game.paintSofts(g, MainCanvas.SOFT_NULL, MainCanvas.SOFT_NULL, Game.GFX_SOFT_BACK);						
		} else 
			Game.paintSofts(g, Game.GFX_SOFT_OK, MainCanvas.SOFT_NULL, Game.GFX_SOFT_CANCEL);
	}
		
	public void run( int delta) {
		
		final int height = 208 - MainCanvas.UP_SPACE - MainCanvas.DOWN_SPACE;
		
		if (height > allPixels) return;
		int fontHeight = BPFontReader.getFontHeight(textId) + lineSpacing;
		// Scroll speed is five lines per second in fixed point. For example, a 14-pixel line and a
		// 100 ms delta move 5 * 14 * 1024 * 100 / 1000 = 7168 units, which is 7 pixels.
		int vel = 5 * fontHeight << BIT_MOVE;
		
		fScrollPos += scroll * vel * delta / 1000;
		if (fScrollPos < 0) fScrollPos = 0;
		// The position is clamped so the window's bottom never passes the end of the text.
		if ((height << BIT_MOVE) + fScrollPos > allPixels << BIT_MOVE) fScrollPos = (allPixels - height) << BIT_MOVE;
	}

	public void run() {

		run( 100);
	}
	
	public void show() {
	}
	
	public void keyPressed(int actionCode) {
		switch (actionCode) {
		// These action codes close the text, reset scrolling for the next visit, and hand control
		// back to the parent.
		case MainCanvas.actFIRE:
		case MainCanvas.actSOFT1:
		case MainCanvas.actSOFT2:
			scroll = 0;
			fScrollPos = 0;
			MainCanvas.activeMenu = parent;
			MainCanvas.activeMenu.show();
			break;
		}
		
		switch (actionCode) {
		// Up and down set the scroll direction until keyReleased sets it back to 0.
		case MainCanvas.actUP:
			scroll = -1;
			break;

		case MainCanvas.actDOWN:
			scroll = 1;
			break;
		}
	}
	
	public void keyReleased(int actionCode) {
		scroll = 0;
	}
}
