/*
 * Holds a vertical list of menu items, lays them out on a 208-pixel-high screen and moves the
 * selection through them. show and count_menuY write the shared MainCanvas.MENU_Y: the list is
 * centred when it fits, and scrolled through MENU_OFFSET when it does not. keyPressed sets isUp or
 * isDown plus framesCnt, and run, called once per frame, repeats the move while a key is held
 * until keyReleased clears the flags. increment and decrement skip inactive items, and in the main
 * menu they also skip the first item when nothing can be resumed.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Menu 
{	
	Vector items;
	boolean isUp;
	boolean isDown;
	int framesCnt = 0;
	int upSpace;
	public static final int TIME_REACTION = 4;
	public static final int TIME_WAITING_BETWEEN_ITEMS = TIME_REACTION / 2;
	int speedRatio = 0;
	int selected = 0;
	int h = 0;
	int w = 0;
	public Menu parent;
	boolean isStress = true;
	protected int MENU_OFFSET = 0;
	int ANCHOR;
	public int licznikKlawisza=0;
	
	public Menu(int ANCHOR, Menu parent) {
		items = new Vector();
		this.ANCHOR = ANCHOR;
		this.parent = parent;
		upSpace = MainCanvas.UP_SPACE;
	}
	
	public void clearKeys() {
		isUp=false;
		isDown=false;
	}

	public void setUpSpace(int s) {
		upSpace=s;
	}
	
	public void addItem(MenuItem item) {
		h += item.getHeight();
		items.addElement(item);
	}
	
	public void noSelector() {
		isStress = false;	
	}		
	
	protected boolean isOverSize() {
		boolean isOver = false;
		// The space left for items is the 208-pixel height minus the top and bottom margins. An
		// empty menu never counts as oversized.
		if(!items.isEmpty() && h > (208-upSpace-MainCanvas.DOWN_SPACE)) {
			isOver = true;
		}
		return isOver;
	}
	
	protected void count_menuY() {
		if(isOverSize()) {
			MainCanvas.MENU_Y = upSpace + MENU_OFFSET;	
		} else {
			// Centres the block of items in the free space. For example, with upSpace 40,
			// DOWN_SPACE 30 and h 100, the free space is 138, so MENU_Y = 40 + 0 + (138 - 100) / 2
			// = 59.
			MainCanvas.MENU_Y = upSpace + MENU_OFFSET + ((208-upSpace-MainCanvas.DOWN_SPACE) - h) / 2;
		}
	}
	
	public MenuItem getSelected() {
		if(items.size() > 0)
			return (MenuItem)items.elementAt(selected);
		else
			return null;
	}
	
	private void setCommonWidth() {
		final int maxW = 146; 
		w = 88;
		for(int i=0;i<items.size();i++) {
			int _w = ((MenuItem)items.elementAt(i)).getTextWidth();
			MenuItem _item = (MenuItem)items.elementAt(i);
			// The language item keeps its own width and never scrolls. Every other item is flagged
			// to scroll once the widest width seen so far reaches maxW.
			if (_item != MainCanvas.lang) {
			if( _w >= w)
				w = _w;
						
			if(w >= maxW) {
				_item.isScroll = true;
			}
			else {
				_item.isScroll = false;		
			}
			}
			else _item.isScroll = false;
		}
		
		if(w > maxW)
			w = maxW;
		
		for(int i=0; i<items.size(); i++)
			((MenuItem)items.elementAt(i)).setWidth(w);
	}
	
	public void show() 
	{			
		if(this == MainCanvas.mainMenu ){
			MainCanvas.isMainMenuStarted = true;
		}	

	    count_menuY();
		// In the main menu, the first item is passed over when MainCanvas.canResume() is false.
		if(selected == 0 && this == MainCanvas.mainMenu && !MainCanvas.canResume())
			increment();
		setCommonWidth();
	}	
	
	public void reset() {
		MENU_OFFSET = 0;
		selected = 0;
	}
	
	public void setSelected(int n) {
		selected = n;
		if(isOverSize())
		{
			// Starts from the top of the list. It then steps up one item height at a time until
			// the selected row's bottom fits inside the visible area.
			MENU_OFFSET = 0;
			while( (selected+1) * ((MenuItem)items.elementAt(selected)).getHeight() + MENU_OFFSET > 208-MainCanvas.DOWN_SPACE-upSpace) {
				MENU_OFFSET -= getSelected().getHeight();
			}
			show();
		}			
	}
	
	public void update() {
		setCommonWidth();
		for (int i=0;i<items.size();i++) {
			((MenuItem)items.elementAt(i)).update();
		}

	}
	
	public void paint(Graphics g, int x, int y) 
	{
		if ((MainCanvas.activeMenu == MainCanvas.chooseLangMenu) && (MainCanvas.activeMenu.parent == MainCanvas.soundTxt)) {
			Game.paintSofts(g, Game.GFX_SOFT_OK, MainCanvas.SOFT_NULL, MainCanvas.SOFT_NULL);
		} else if(MainCanvas.activeMenu == MainCanvas.mainMenu) {
			Game.paintSofts(g, Game.GFX_SOFT_OK, MainCanvas.SOFT_NULL, MainCanvas.SOFT_NULL);
		} else {
			Game.paintSofts(g, Game.GFX_SOFT_OK, MainCanvas.SOFT_NULL, Game.GFX_SOFT_BACK);
		}
		
		int height = 208 - MainCanvas.DOWN_SPACE - upSpace;
		// Counts how many rows of the first item's height fit in the area. The leftover pixels are
		// split to centre those rows vertically.
		int n = height / ((MenuItem)items.elementAt(0)).getHeight();
		int hr = (n) * ((MenuItem)items.elementAt(0)).getHeight();
		y += (height - hr) / 2;						
		if(isOverSize()) {
			int w = Game.gfx.animationImageWidth[MainCanvas.MENU_ARROW_UP];
			// The two arrow images are drawn only when the list overflows, placed either side of
			// the screen centre x = 88.
			g.drawImage(Game.gfx.animationImage[MainCanvas.MENU_ARROW_UP], 88 - w * 5 / 4, 208 - MainCanvas.SIGN_Y, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(Game.gfx.animationImage[MainCanvas.MENU_ARROW_DOWN], 88 + w / 4, 208 - MainCanvas.SIGN_Y, Graphics.BOTTOM | Graphics.LEFT);
		}		
		
		for(int i=0; i<items.size(); i++)
		{
			MenuItem item = (MenuItem)items.elementAt(i);
			if(y+item.getHeight() <= 208-MainCanvas.DOWN_SPACE)
			{
				if(y >= upSpace) {
						// Draws the first main-menu item as inactive while nothing can be resumed,
						// whatever its own isActive flag says.
						boolean active = ((i != 0 || this != MainCanvas.mainMenu || MainCanvas.canResume()) && item.isActive);
						item.paint(g, selected == i, active, x, y, ANCHOR);
				}
				y += item.getHeight();
			}	
		}		
	}
	
	public void keyPressed(int actionCode) 
	{
		if(!items.isEmpty())
		{
			// Down moves the selection down and up moves it up. The first repeat waits twice the
			// normal gap, so a short press moves just one step.
			if(actionCode == MainCanvas.actDOWN) {
			    isUp = false;
			    isDown = true;
			    increment();				   
				framesCnt = TIME_WAITING_BETWEEN_ITEMS * 2;
			}	    
			else if(actionCode == MainCanvas.actUP) {
				isUp = true;
				isDown = false;
			    decrement();				   
				framesCnt = TIME_WAITING_BETWEEN_ITEMS * 2;	
			}
			else if(getSelected().isSlideItem) {
				if(actionCode == MainCanvas.actLEFT) {
					getSelected().decrement();
				}
				else if(
						actionCode == MainCanvas.actRIGHT || 
						actionCode == MainCanvas.actFIRE || 
						actionCode == MainCanvas.actSOFT1
					) {				
						getSelected().increment();
				}			
			}			
		}
	}	
	
	/**
	 * Auto-repeat while a key is held: each time framesCnt drops to zero, the selection moves one
	 * step and the counter reloads with TIME_WAITING_BETWEEN_ITEMS.
	 */
	public void run() {
		if(isUp) {
			if(framesCnt <= 0) {
			    decrement();				   
			    framesCnt = TIME_WAITING_BETWEEN_ITEMS;
			}			   
		}			    
		else if(isDown) {
			if(framesCnt <= 0) {
			    increment();				   
			    framesCnt = TIME_WAITING_BETWEEN_ITEMS ;
			}	
		}
		framesCnt--;	
		if(speedRatio < 20)
			speedRatio += 10;
	}
	
	public void increment() {
		    selected++;
			if(selected > items.size() - 1)
			{
				selected = 0;
				if(isOverSize())
				{
					MENU_OFFSET = 0;
					show();	
				}	    		    		
			}
			
			// If the new selection's bottom edge passes the visible area, the list scrolls up by
			// one item height.
			if( (selected+1) * ((MenuItem)items.elementAt(selected)).getHeight() + MENU_OFFSET > 
				208-MainCanvas.DOWN_SPACE-upSpace)
			{
				MENU_OFFSET -= getSelected().getHeight();
				show();
			}
			
    		// Calls itself again to skip unusable items, so the move lands on the next selectable
    		// one.
    		if((selected == 0 && this == MainCanvas.mainMenu && !MainCanvas.canResume()) || !getSelected().isActive) 
    			this.increment();			
		
	}
	
	public void decrement() {
	     selected--;	            
		    if(selected < 0)
			{
				selected = items.size() - 1;
				if(isOverSize())
				{
					// Wrapping to the last item scrolls the list until that item's row fits at the
					// bottom.
					while( (selected+1) * ((MenuItem)items.elementAt(selected)).getHeight() + MENU_OFFSET >
							208-MainCanvas.DOWN_SPACE-upSpace) {
						MENU_OFFSET -= getSelected().getHeight();
					}					
					show();	
				}	    		    		
			}
			
		    // A negative top edge means the selection is above the visible area, so the list
		    // scrolls down by one item. Only the position is laid out again: show() would step a
		    // skipped first item forward, against this move.
		    if(selected * ((MenuItem)items.elementAt(selected)).getHeight() + MENU_OFFSET < 0)
	    	{
		    	MENU_OFFSET += getSelected().getHeight();
	    		count_menuY();	    		
	    	}
		    
		    if((selected == 0 && this == MainCanvas.mainMenu && !MainCanvas.canResume()) || !getSelected().isActive)
	    		this.decrement();
	}
	
	public void keyReleased(int actionCode) {
		isUp=false;
		isDown=false;
		speedRatio = 1;
	}
}
