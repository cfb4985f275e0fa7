/*
 * Represents one menu entry, shown either as text from the font reader (by ID or a literal string)
 * or as a slider whose value wraps within range. It links to a submenu through goTo, reports a
 * height and text width that Menu uses for layout, and paints a framed button from animation
 * images 3–5, or 6–8 when selected. Long text scrolls horizontally inside a clip.
 */
import javax.microedition.lcdui.Graphics;

public class MenuItem 
{	
	int ID;
	String text;
	public boolean isScroll = false;
	public Menu goTo = null;
	
	protected int h;
	protected int w;
	
	public boolean isActive = true;
	
	boolean isSlideItem = false;
	int range;
	int value = 0;
	int IDValue;
	public MenuItem(int text_ID, Menu goTo) {
		ID = text_ID;
		this.goTo = goTo;
		h = BPFontReader.getFontHeight(ID) + MainCanvas.lineSpacing;
		update();
	}
	
	public MenuItem(String _text, Menu goTo) {
		text = _text;
		this.goTo = goTo;
		// ID is still its default 0 here, so the height comes from font 0.
		h = BPFontReader.getFontHeight(ID) + MainCanvas.lineSpacing;
		update();
	}	
	
	/**
	 * Slider items have no target menu. Their label is text ID and their value texts run from
	 * IDValue to IDValue + range - 1.
	 */
	public MenuItem(int ID, int IDValue, int range) {
		this.ID = ID;
		h = BPFontReader.getFontHeight(ID) + MainCanvas.lineSpacing;
		update();
		this.IDValue = IDValue;
		this.range = range;
		isSlideItem = true;
	}
	
	public boolean GoToNextMenu(Menu parent)
	{
				 
		 if(goTo != null) {
			    MainCanvas.showMenu(goTo, parent, 0);
			    // The menu that was just shown is reset to its top before being laid out.
			    MainCanvas.activeMenu.MENU_OFFSET = 0;
			    MainCanvas.activeMenu.show();
				return true;
		 }		 
		 else
			 return false;
	}
	
	public void update() {
		if(goTo != null) {
			goTo.update();
		}
	}
	
	public int getHeight() { 
		// Takes the larger of the text height and the button image height, then adds 20%. For
		// example, h 20 and an image height of 18 give 20 * 6 / 5 = 24.
		return Math.max(h, Game.gfx.animationImageHeight[MainCanvas.MENU_BAR_LEFT]) * 6 / 5;	
	}
	
	public int getTextWidth() {
		if(isSlideItem) {
			int w = 0;
			for(int i=0; i<range; i++) {
				// Returns the widest label-plus-value combination, so the button never resizes as
				// the value changes.
				int _w = BPFontReader.getGraphicTextWidth(ID, 0) + BPFontReader.getGraphicTextWidth(IDValue + i, 0);
				if(_w > w) w = _w;
			}
			return w;
		}
		else {
			return text == null?BPFontReader.getGraphicTextWidth(ID, 0): 
				BPFontReader.getTextWidth(text, ID, BPFontReader.letterSpacing[ID]);
		}
	}
	
	public void setWidth(int _w) {
		w = _w;
	}
	
	public void increment() {
		value++;
		// Values wrap around: with range 3, incrementing from 2 gives 0, and decrementing from 0
		// gives 2.
		if(value >= range) value = 0;
	}
	
	public void decrement() {
		value--;
		if(value < 0) value = range - 1;
	}
	
	int iScrollX = 0;
	int MENU_SCROLL_SPEED = 4;
	public void paint(Graphics g, boolean isSelected, boolean isActive, int x, int y, int ANCHOR)
	{
		g.setClip(0,0,176,208);
		
		int k = 0;
		if(isSelected) k = 3;
		y += (getHeight() - Game.gfx.animationImageHeight[MainCanvas.MENU_BAR_LEFT]) / 2;
		int iw = Game.gfx.animationImageWidth[MainCanvas.MENU_BAR_CENTER];
		int iwL = Game.gfx.animationImageWidth[MainCanvas.MENU_BAR_LEFT];
		int iwR = Game.gfx.animationImageWidth[MainCanvas.MENU_BAR_RIGHT];
		// Builds the button from left cap, n middle tiles and right cap, centred on the 176-pixel
		// width. For example, w 100 and 10-pixel tiles give n = 9; with 8-pixel caps, rw = 106 and
		// x1 = 35.
		int n = (w / iw) - 1;
		int rw = n * iw + iwL + iwR;	
		int x1 = (176 - rw) / 2;
		g.drawImage(Game.gfx.animationImage[MainCanvas.MENU_BAR_LEFT + k], x1, y, Graphics.TOP | Graphics.LEFT);
		x1 += iwL;
		for(int i = 0; i < n; i++) {
			g.drawImage(Game.gfx.animationImage[MainCanvas.MENU_BAR_CENTER + k], x1, y, Graphics.TOP | Graphics.LEFT);
			x1 += iw;
		}
		g.drawImage(Game.gfx.animationImage[MainCanvas.MENU_BAR_RIGHT + k], x1, y, Graphics.TOP | Graphics.LEFT);
		int oy = y;
		y += ((Game.gfx.animationImageHeight[MainCanvas.MENU_BAR_LEFT] - h + 1) / 2);
		if(!isSlideItem) {
		    if(isScroll) {
				if(isSelected) {
					// The selected item slides left by 4 pixels per frame. Once it passes its own
					// width, it restarts from the right.
					iScrollX += MENU_SCROLL_SPEED;					
					if(iScrollX > getTextWidth())
						iScrollX = - getTextWidth();
				}
				else {
					// An unselected item has its scroll position reset so that the next selection
					// starts from a fixed spot.
					iScrollX = x - 15 - getTextWidth() / 2;
				}
				
				// Scrolling text is clipped to the band from x = 15 to x = 161.
				g.setClip(15, 0, 146, 208);				
				if(!isSelected)
					if(text != null)
						BPFontReader.drawGraphicTextLine(text, x - iScrollX, y, 0, MainCanvas.letterSpacing, g, ANCHOR);
					else
						BPFontReader.drawGraphicTextLine(ID, 0, x - iScrollX, y, g, ANCHOR);
				else
					if(text != null)
						BPFontReader.drawGraphicTextLine(text, x - iScrollX, y, 0, MainCanvas.letterSpacing, g, ANCHOR);
					else
						BPFontReader.drawGraphicTextLine(ID, 0, x - iScrollX, y, g, ANCHOR);
				
			}
			else {
				if(!isSelected)
					if(text != null)
						BPFontReader.drawGraphicTextLine(text, x, y, 0, MainCanvas.letterSpacing, g, ANCHOR);
					else
						BPFontReader.drawGraphicTextLine(ID, 0, x, y, g, ANCHOR);
				else
					if(text != null)
						BPFontReader.drawGraphicTextLine(text, x, y, 0, MainCanvas.letterSpacing, g, ANCHOR);
					else
						BPFontReader.drawGraphicTextLine(ID, 0, x, y, g, ANCHOR);
			} 
		}
		else {
			// Slider items join their label with the "on" text when the value is above 0, and with
			// the "off" text when it is 0.
			if(value > 0)
				BPFontReader.drawComposedText2(ID, 0, " : ", MainCanvas.IDOn, 0, x, y, 0, 0, g, ANCHOR);
			else
				BPFontReader.drawComposedText2(ID, 0, " : ", MainCanvas.IDOff, 0, x, y, 0, 0, g, ANCHOR);
		}
		g.setClip(0,0,176,208);
		// Inactive items get image 75 tiled across the button, clipped to its width and height.
		if(!isActive) {
			x1 = (176 - rw) / 2;
			g.setColor(0x00, 0xFF, 0x00);
			g.setClip(x1+2, oy, rw - 6, Game.gfx.animationImage[MainCanvas.MENU_INACTIVE_BAR].getHeight());
			n = rw / Game.gfx.animationImage[MainCanvas.MENU_INACTIVE_BAR].getWidth();
			for(int i = 0; i < n; i++) {
				g.drawImage(Game.gfx.animationImage[MainCanvas.MENU_INACTIVE_BAR], x1 + i * Game.gfx.animationImage[MainCanvas.MENU_INACTIVE_BAR].getWidth() + 2, oy + 3, Graphics.TOP | Graphics.LEFT);
			}
			
		}
	}

}
