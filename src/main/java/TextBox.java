/*
 * Implements a one-line text entry box that uses phone-keypad multi-tap input and draws itself
 * inside a framed panel with a blinking cursor. Key presses go to wpisywanie, which sends digit,
 * star and pound keys to letterPressed and all other keys to functionPressed. Both then call
 * countStressPos, which scrolls the visible window and places the cursor in pixels. The caller
 * must keep feeding elapsed time through update and the held key through isKeyRepeated. Those
 * timers drive long-press actions: clear the word, fast cursor movement, or turn the last letter
 * into its key's digit.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class TextBox {

	int alphabetId;
	int letterSpacing;
	int BETWEEN_FRAME_STR;
	int WIDTH_BOX;
	int anchor;
	boolean drawSoftsWhenEmpty;
	int DIST_FROM_EDGE;
	int pos_x;

	static final int CURSOR_SPEED = 250;
	static final int TIME_CANCEL = 1000;
	static final int TIME_SHIFT = 1000;
	static final int TIME_SHIFT_SPEED = 100;
	static final int TIME_OK = 1000;

	/**
	 * Multi-tap character sets, parallel to klawisze by index: the n-th entry is cycled through by
	 * repeated presses of the n-th key.
	 */
	public String[] litery = { ".1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9", " 0", "*@", "#_-" };

	public final int[] klawisze = { Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6,
			Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_NUM0, Canvas.KEY_STAR, Canvas.KEY_POUND };

	/**
	 * Characters used in digit mode and on a long press, again indexed like klawisze.
	 */
	public final String[] cyfry = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "+", " " };

	/**
	 * Cursor index into full_text, counted in characters. It can drop to -1 through shiftLeft;
	 * addLetter, deleteLetter and countStressPos treat -1 as the start of the text.
	 */
	int pos_stress = 0;
	public StringBuffer full_text;

	int display_start;

	private String text_display;

	int lastKeyIndex = -1;
	int lastKeyIndexIn = 0;
	boolean keyInsert = false;

	int pos_y;
	/**
	 * Cursor offset in pixels from the start of text_display, set by countStressPos.
	 */
	int stress_position = 0;
	boolean isAdded = false;

	public int time;
	public int fullTime;

	int KeyLast;

	boolean rewind;

	boolean digitMode;
	int stressColor = 0xffffff;
	public boolean isActive = true;

	public TextBox(int pos_inbox_startx, int positionY, int pos_inbox_width, int between_frame_str, int _alphabetId, int _letterSpacing,
			int _anchor, boolean _drawSoftsWhenEmpty) {

		full_text = new StringBuffer();
		display_start = 0;
		text_display = "";
		time = 0;
		fullTime = 0;
		KeyLast = 0;
		rewind = false;

		alphabetId = _alphabetId;
		letterSpacing = _letterSpacing;
		anchor = _anchor;

		DIST_FROM_EDGE = pos_inbox_startx;
		WIDTH_BOX = pos_inbox_width;
		BETWEEN_FRAME_STR = between_frame_str;
		pos_y = positionY;
		// Text starts one frame gap inside the left edge.
		pos_x = DIST_FROM_EDGE + BETWEEN_FRAME_STR;
		drawSoftsWhenEmpty = _drawSoftsWhenEmpty;
	}

	public TextBox(int positionY, int between_frame_str) {

		full_text = new StringBuffer();
		display_start = 0;
		text_display = "";
		time = 0;
		fullTime = 0;
		KeyLast = 0;
		rewind = false;
		pos_y = positionY;

		DIST_FROM_EDGE = 14;
		BETWEEN_FRAME_STR = between_frame_str;
		pos_x = DIST_FROM_EDGE + BETWEEN_FRAME_STR;
		// Fills the 176-pixel-wide screen minus both edges and three gaps; for example,
		// between_frame_str 4 gives 176 - 28 - 12 = 136.
		WIDTH_BOX = 176 - 2 * DIST_FROM_EDGE - 3 * BETWEEN_FRAME_STR;

		drawSoftsWhenEmpty = true;
	}

	void setDigitMode( boolean enable ) {

		digitMode = enable;
	}

	void setStressColor( int color ) {

		stressColor = color;

	}

	public void paint( Graphics g ) {

		final int _border = 5;
		final int space = 5;
		// The panel is twelve lines of font 0 tall, regardless of the box's own alphabet.
		final int height = 12 * BPFontReader.getFontHeight( 0 );

		g.setColor( Game.BACKGROUND_COLOR );
		g.fillRect( space + _border, MainCanvas.UP_SPACE + _border, 176 - 2 * space - 2 * _border, height - 2 * _border );

		g.drawImage( Game.gfx.animationImage[MainCanvas.MENU_BACKGROUND_LEFT_UP], space - _border, MainCanvas.UP_SPACE - _border, 0 );
		g.drawImage( Game.gfx.animationImage[MainCanvas.MENU_BACKGROUND_LEFT_DOWN], space - _border, MainCanvas.UP_SPACE + height + _border, Graphics.BOTTOM | Graphics.LEFT );
		g.drawImage( Game.gfx.animationImage[MainCanvas.MENU_BACKGROUND_RIGHT_UP], 176 - space + _border, MainCanvas.UP_SPACE - _border, Graphics.TOP | Graphics.RIGHT );
		g.drawImage( Game.gfx.animationImage[MainCanvas.MENU_BACKGROUND_RIGHT_DOWN], 176 - space + _border, MainCanvas.UP_SPACE + height + _border, Graphics.BOTTOM | Graphics.RIGHT );

		int iW = Game.gfx.animationImageWidth[MainCanvas.MENU_BACKGROUND_LEFT_UP];
		int iW2 = Game.gfx.animationImageWidth[MainCanvas.MENU_BACKGROUND_UP];
		// Enough top and bottom edge tiles to span the width; the +1 covers the remainder left by
		// integer division.
		int nW = ( 176 - 2 * space - 2 * iW + 2 * _border ) / iW2 + 1;
		for ( int i = 0; i < nW; i++ ) {

			g.drawImage( Game.gfx.animationImage[MainCanvas.MENU_BACKGROUND_UP], space + iW + i * iW2 - _border, MainCanvas.UP_SPACE - _border, 0 );
			g.drawImage( Game.gfx.animationImage[MainCanvas.MENU_BACKGROUND_DOWN], space + iW + i * iW2 - _border, MainCanvas.UP_SPACE + height + _border, Graphics.BOTTOM
					| Graphics.LEFT );
		}

		iW = Game.gfx.animationImageHeight[MainCanvas.MENU_BACKGROUND_LEFT_UP];
		iW2 = Game.gfx.animationImageHeight[MainCanvas.MENU_BACKGROUND_LEFT];
		nW = ( height - 2 * iW + 2 * _border ) / iW2 + 1;
		for ( int i = 0; i < nW; i++ ) {

			g.drawImage( Game.gfx.animationImage[MainCanvas.MENU_BACKGROUND_LEFT], space - _border, MainCanvas.UP_SPACE + iW + i * iW2 - _border, 0 );
			g.drawImage( Game.gfx.animationImage[MainCanvas.MENU_BACKGROUND_RIGHT], 176 - space + _border, MainCanvas.UP_SPACE + iW + i * iW2 - _border, Graphics.TOP | Graphics.RIGHT );
		}

		paintSofty( g );

		BPFontReader.drawGraphicText( MainCanvas.IDEnterNameTxt, pos_x, 52, g, anchor, 2 );
		BPFontReader.drawGraphicTextLine( text_display, pos_x, pos_y, alphabetId, letterSpacing, g, anchor );
		if ( isActive ) {

			// The cursor is drawn only in the first half of each 250 ms cycle. For example,
			// fullTime 300 gives 50 and is drawn, while 400 gives 150 and is hidden.
			int mryg = fullTime % CURSOR_SPEED;
			if ( mryg > CURSOR_SPEED / 2 )
				mryg = 1;
			else
				mryg = 0;
			paintStress( pos_x, mryg, g );
		}
	}

	public void paintSofty( Graphics g ) {

		if ( full_text.length() == 0 && false == drawSoftsWhenEmpty )
			return;

		int r;
		// The back soft key is shown while the box is empty and cancel once it holds text.
		if ( full_text.length() == 0 )
			r = Game.GFX_SOFT_BACK;
		else
			r = Game.GFX_SOFT_CANCEL;

		Game.paintSofts( g, Game.GFX_SOFT_OK, MainCanvas.SOFT_NULL, r );

	}

	public void paintStress( int pos_x, int change, Graphics g ) {

		g.setClip( 0, 0, 176, 208 );

		if ( change == 0 ) {
			if ( pos_stress == -1 )
				stress_position = 0;
			g.setColor( stressColor );
			int w = 0;
			// For centred or right-anchored text, the cursor is pulled left by half or all of the
			// drawn width, so it lines up with where the text actually appears.
			if ( ( anchor & Graphics.HCENTER ) > 0 )
				w = BPFontReader.getTextWidth( text_display, alphabetId, letterSpacing ) >> 1;

			if ( ( anchor & Graphics.RIGHT ) > 0 ) {
				w = BPFontReader.getTextWidth( text_display, alphabetId, letterSpacing );
			}

			g.fillRect( pos_x - 2 + stress_position - w, pos_y, letterSpacing + 1, BPFontReader.getFontHeightByAlphabetId( alphabetId ) );
		}
	}

	public void update( int delta ) {

		fullTime += delta;
		time += delta;
	}

	/**
	 * Any key code found in klawisze counts as a character key; everything else is treated as a
	 * function key.
	 */
	public void wpisywanie( int lastKey ) {

		boolean keyPre = false;
		for ( int index = 0; index < klawisze.length; index++ ) {

			if ( klawisze[index] == lastKey ) {

				keyPre = true;
				break;
			}
		}

		if ( keyPre == false )
			functionPressed( lastKey );
		else
			letterPressed( lastKey );

		countStressPos();
	}

	public void functionPressed( int lastKey ) {

		// Math.abs makes both the negative and the positive form of each code match.
		if ( Math.abs( lastKey ) == Math.abs( MainCanvas.klawiszSOFT2 ) || Math.abs( lastKey ) == Math.abs( MainCanvas.KEY_CANCEL ) ) {
			keyInsert = false;
			isAdded = false;
			deleteLetter();
			lastKeyIndex = -1;
		}
		else {
			if ( Math.abs( lastKey ) == Math.abs( MainCanvas.klawiszLEFT ) ) {
				keyInsert = false;
				isAdded = false;
				shiftLeft();
			}
			else {
				if ( Math.abs( lastKey ) == Math.abs( MainCanvas.klawiszRIGHT ) ) {
					keyInsert = false;
					isAdded = false;
					shiftRight();
				}
			}
		}
	}

	public void letterPressed( int lastKey ) {

		keyInsert = true;
		// A repeat press of the same key, while the last letter is still open, cycles that letter
		// in place. For example, pressing key 2 twice gives 'A' and then 'B'. After '2' it wraps
		// back to 'A'.
		if ( lastKeyIndex != -1 && klawisze[lastKeyIndex] == lastKey && isAdded && false == digitMode ) {
			do {
				lastKeyIndexIn++;
				if ( lastKeyIndexIn == litery[lastKeyIndex].length() )
					lastKeyIndexIn = 0;
			} while ( BPFontReader.getSeparatorIndex( litery[lastKeyIndex].charAt( lastKeyIndexIn ), 0 ) == -1 );
			changeLetter( litery[lastKeyIndex].charAt( lastKeyIndexIn ) );
		}
		else {
			if ( digitMode == true ) {
				lastKeyIndex = 0;
				while ( klawisze[lastKeyIndex] != lastKey )
					lastKeyIndex++;

				lastKeyIndexIn = 0;

				addLetter( cyfry[lastKeyIndex].charAt( 0 ) );
			}
			else {
				lastKeyIndex = 0;
				while ( klawisze[lastKeyIndex] != lastKey )
					lastKeyIndex++;

				lastKeyIndexIn = 0;

				addLetter( litery[lastKeyIndex].charAt( 0 ) );
			}
		}
	}

	/**
	 * Resets the hold timer whenever the reported key changes, so the TIME_ thresholds measure how
	 * long one key has been held. Once rewind is set, each call moves the cursor, still limited by
	 * shiftLeft and shiftRight to one step per 100 ms.
	 */
	public void isKeyRepeated( int keyLast ) {

		if ( rewind == true ) {
			if ( Math.abs( keyLast ) == Math.abs( MainCanvas.klawiszLEFT ) )
				shiftLeft();
			if ( Math.abs( keyLast ) == Math.abs( MainCanvas.klawiszRIGHT ) )
				shiftRight();
			countStressPos();
		}

		if ( KeyLast == keyLast ) {
			if ( testRepeat( keyLast ) == true ) {
				if ( keyLast != 0 )
					countStressPos();
			}
		}
		else {
			rewind = false;
			KeyLast = keyLast;
			time = 0;
		}
	}

	public boolean testRepeat( int keyLast ) {

		// Holding a delete key for over a second clears the whole text.
		if ( time > TIME_CANCEL ) {
			if ( Math.abs( keyLast ) == Math.abs( MainCanvas.klawiszSOFT2 ) || Math.abs( keyLast ) == Math.abs( MainCanvas.KEY_CANCEL ) ) {
				cancelWord();
				time = 0;
				keyLast = 0;
				return true;
			}
		}

		if ( time > TIME_SHIFT ) {
			if ( Math.abs( keyLast ) == Math.abs( MainCanvas.klawiszLEFT ) || Math.abs( keyLast ) == Math.abs( MainCanvas.klawiszRIGHT ) ) {
				rewind = true;
				time = 0;
			}
		}

		// Holding a character key for over a second replaces the open letter with that key's
		// digit. If no key is held (0), the open letter is closed instead, so the next press of
		// the same key starts a new letter.
		if ( time > TIME_OK && isAdded == true ) {
			if ( keyLast != 0 ) {
				changeLetter( cyfry[lastKeyIndex].charAt( 0 ) );
				return true;
			}
			else {
				isAdded = false;
				time = 0;
			}
		}

		return false;
	}

	public void keyReleased() {

		time = 0;
		rewind = false;
	}

	public void countStressPos() {

		if ( pos_stress == -1 ) {
			stress_position = 0;
			text_display = getVisibleText();
			return;
		}
		String nickName = full_text.toString();
		if ( nickName.length() == 0 ) {
			stress_position = 0;
			text_display = "";
			return;
		}
		int szer = 0;
		// Picks the first start index whose text up to the cursor is narrower than the box, which
		// keeps the cursor inside the visible window.
		for ( int i = 0; i < full_text.length(); i++ ) {
			szer = BPFontReader.getTextWidth( nickName.substring( i, pos_stress ), alphabetId, letterSpacing );

			if ( szer < WIDTH_BOX ) {
				display_start = i;
				break;
			}
		}

		text_display = getVisibleText();

		if ( pos_stress <= nickName.length() )
			stress_position = BPFontReader.getTextWidth( text_display.substring( 0, pos_stress - display_start ), alphabetId, letterSpacing ) + 1;
	}

	public String getVisibleText() {
		String nickString = full_text.toString();
		String nickNow;
		int nickWidth = 0;
		// Grows the substring from display_start one character at a time until it is wider than
		// WIDTH_BOX.
		for ( int i = display_start; i <= nickString.length(); i++ ) {
			nickNow = nickString.substring( display_start, i );
			nickWidth = BPFontReader.getTextWidth( nickNow, alphabetId, letterSpacing );
			if ( nickWidth > WIDTH_BOX )
				return nickString.substring( display_start, i - 1 );
		}

		return nickString.substring( display_start, nickString.length() );

	}

	public void shiftRight() {

		// Shifts are limited to one step per 100 ms of accumulated time, which sets the speed of
		// held-key movement.
		if ( time > TIME_SHIFT_SPEED ) {
			time = 0;
			if ( pos_stress < full_text.length() )
				pos_stress++;
		}

	}

	public void shiftLeft() {

		if ( time > TIME_SHIFT_SPEED ) {
			time = 0;
			if ( pos_stress >= 0 )
				pos_stress--;
		}
	}

	public void cancelWord() {

		pos_stress = 0;
		display_start = 0;
		full_text = new StringBuffer();
		stress_position = -1;
	}

	/**
	 * Overwrites the character just before the cursor. The decrement and increment leave
	 * pos_stress unchanged overall.
	 */
	public void changeLetter( char letter ) {

		isAdded = true;
		pos_stress--;
		full_text.setCharAt( pos_stress, letter );
		pos_stress++;
	}

	public void deleteLetter() {

		if ( full_text.length() > 0 ) {

			// With the cursor at the start, the first character is removed; otherwise the
			// character before the cursor is removed and the cursor steps back.
			if ( pos_stress == 0 || pos_stress == -1 )
				full_text.deleteCharAt( 0 );
			else {
				pos_stress--;

				full_text.delete( pos_stress, pos_stress + 1 );
			}
		}
	}

	public void addLetter( char letter ) {

		isAdded = true;
		// Appends when the cursor is at the end; otherwise inserts at the cursor, first lifting -1
		// to 0. In both cases the cursor then moves past the new letter.
		if ( pos_stress == full_text.length() ) {
			full_text.append( letter );
		}
		else {
			if ( pos_stress == -1 )
				pos_stress++;

			full_text.insert( pos_stress, letter );
		}
		pos_stress++;
	}
}
