/*
 * Implements a multi-tap phone-keypad text field drawn inside a bordered box. handleKey sorts each
 * key into an input key (one of keyCodes) or a control key and edits the StringBuffer text at
 * cursor. It then calls updateVisible, which recomputes the scrolled window visibleText and the
 * caret offset caretX. A second press of the same key while charPending rotates the character just
 * typed through that key's keyLabels entry. keyRepeat, fed the held key, works with tick, which
 * advances holdTicks and frameCounter, to turn long holds into clearing, digit entry or repeated
 * cursor moves. paint only reads this state.
 */
import javax.microedition.lcdui.Graphics;

public final class T9TextInput {
    public int fontId;
    /**
     * Filled from the constructor's maxChars argument; it is passed as the last argument to
     * Painter text and width calls and also sets the caret bar width, width + 1 pixels.
     */
    public int width;
    
    public int flags;
    
    public int left;
    public int textStart;
    public int maxWidth;
    public int padding;
    
    public String[] keyLabels = {".1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9", " 0", "*@", "#_-"};
    /**
     * The standard MIDP numeric key codes for 1 to 9, 0, star and pound, so index k pairs with
     * keyLabels[k] and digitLabels[k].
     */
    public final int[] keyCodes = {49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 42, 35};
    
    /**
     * Characters typed in numericMode or by a long hold; star gives '+' and pound gives a space.
     */
    public final String[] digitLabels = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "+", " "};
    
    /**
     * Ranges from -1 to text.length(); -1 is reached by moving left past 0, insertChar and
     * deleteChar treat it like 0, and updateVisible pins caretX to 0 for it.
     */
    public int cursor = 0;//在input中的位置
    
    public StringBuffer text = new StringBuffer();
    public int scrollOffset = 0;
    private String visibleText = "";
    public int activeKey = -1;//按下的键索引
    public int cycleIndex = 0;
    
    public int baseY;
    public int caretX = 0;//光标在框中的像素位置
    /**
     * True while the character before the cursor may still be replaced by cycling or a long hold;
     * control keys and a long idle clear it.
     */
    public boolean charPending = false;
    
    
    /**
     * Summed by tick and reset by key changes; long holds need more than 1000 and each cursor step
     * more than 100.
     */
    public int holdTicks = 0;
    public int frameCounter = 0;
    public int lastKey = 0;
    public boolean repeatHold = false;
    public boolean numericMode;
    public int textColor = 16777215;
    public boolean cursorBlink = true;
    public boolean hintVisible;
    
    
    public T9TextInput(int textColor, int txtPosY, int maxWidth, int indent, int fontId, int maxChars, int flags, boolean hintVisible) {
        this.fontId = fontId;
        this.width = maxChars;
        this.flags = flags;
        this.left = textColor;
        this.maxWidth = maxWidth;
        this.padding = indent;
        this.baseY = txtPosY;
        this.textStart = this.left + this.padding;
        this.hintVisible = hintVisible;
    }
    
    public final void paint(Graphics g) {
        final int boxHeight = 8 * Painter.getLineHeight(0);
        final int innerTop = Game.margin + 10;
        final int innerHeight = boxHeight - 20;
        g.setColor(14277598);
        g.fillRect(15, innerTop, 98, innerHeight);
        g.drawImage(BattleshipGame.spriteSheet.images[14], -5, Game.margin - 10, 0);
        g.drawImage(BattleshipGame.spriteSheet.images[15], -5, Game.margin + boxHeight + 10, 36);
        g.drawImage(BattleshipGame.spriteSheet.images[16], 133, Game.margin - 10, 24);
        g.drawImage(BattleshipGame.spriteSheet.images[13], 133, Game.margin + boxHeight + 10, 40);
        short cornerSize = BattleshipGame.spriteSheet.imageWidths[14];
        short tileSize = BattleshipGame.spriteSheet.imageWidths[10];
        // Tiles span the gap between the corners, plus one to cover any remainder; corners 10 wide
        // and tiles 8 wide give (118 - 20 + 20) / 8 + 1 = 15 tiles.
        int tileCount = (118 - 2 * cornerSize + 20) / tileSize + 1;

        // top and bottom border tiles
        int tile;
        for(tile = 0; tile < tileCount; ++tile) {
            g.drawImage(BattleshipGame.spriteSheet.images[10], 5 + cornerSize + tile * tileSize - 10, Game.margin - 10, 0);
            g.drawImage(BattleshipGame.spriteSheet.images[9], 5 + cornerSize + tile * tileSize - 10, Game.margin + boxHeight + 10, 36);
        }

        cornerSize = BattleshipGame.spriteSheet.imageHeights[14];
        tileSize = BattleshipGame.spriteSheet.imageHeights[12];
        tileCount = (boxHeight - 2 * cornerSize + 20) / tileSize + 1;

        // left and right border tiles
        for (tile = 0; tile < tileCount; ++tile) {
            g.drawImage(BattleshipGame.spriteSheet.images[12], -5, Game.margin + cornerSize + tile * tileSize - 10, 0);
            g.drawImage(BattleshipGame.spriteSheet.images[11], 133, Game.margin + cornerSize + tile * tileSize - 10, 24);
        }

        this.paintHint(g);
        Painter.drawTextId(59, this.textStart, 32, g, this.flags, 2);
        Painter.drawText(this.visibleText, this.textStart, this.baseY, this.fontId, this.width, g, this.flags);

        if (this.cursorBlink) {
            // The blink period is 250 time units: the caret shows while frameCounter % 250 is at
            // most 125 and hides for the rest.
            this.paintCaret(this.textStart, this.frameCounter % 250 > 125 ? 1 : 0, g);
        }

    }

    private void paintHint(Graphics g) {
        if (this.text.length() != 0 || this.hintVisible) {
            BattleshipGame.paintHeaders(g, 15, -1, this.text.length() == 0 ? 13 : 24);
        }
    }

    // the caret is drawn only while visible is 0
    private void paintCaret(int textX, int visible, Graphics g) {
    	g.setClip(0, 0, 128, 128);
        if (visible == 0) {
            if (this.cursor == -1) {//移动光标为-1
                this.caretX = 0;
            }
            g.setColor(this.textColor);
            int alignOffset = 0;
            // flag 1: centered text, flag 8: right-aligned text
            if((this.flags & 1) > 0) {
                alignOffset = Painter.getTextWidth(this.visibleText, this.fontId, this.width) >> 1;
            }
            
            // Checked after the centring test, so when both bits are set, right alignment wins.
            if((this.flags & 8) > 0) {
                alignOffset = Painter.getTextWidth(this.visibleText, this.fontId, this.width);
            }

            g.fillRect(textX - 2 + this.caretX - alignOffset, this.baseY, this.width + 1, Painter.getFontHeight(this.fontId));
        }

    }

    public final void tick(int elapsedTime) {
        this.frameCounter += elapsedTime;
        this.holdTicks += elapsedTime;
    }

    public final void handleKey(int keyCode) {
        boolean isInputKey = false;//判断是否为输入键
        for(int k = 0; k < this.keyCodes.length; ++k) {
            if(this.keyCodes[k] == keyCode) {
                isInputKey = true;
                break;
            }
        }

        // handleDigitKey depends on this check, because its own key search has no bound.
        if(!isInputKey) {
            this.handleControlKey(keyCode);
        } else {
            this.handleDigitKey(keyCode);
        }

        this.updateVisible();
    }

    /**
     * Codes are compared by magnitude, so n and -n act the same; each action also ends multi-tap,
     * so the next press types a new character.
     */
    private void handleControlKey(int keyCode) {
        if(Math.abs(keyCode) == Math.abs(-7) || Math.abs(keyCode) == Math.abs(-8)) {
            this.charPending = false;
            this.deleteChar();
            this.activeKey = -1;
        } else if(Math.abs(keyCode) == Math.abs(-3)) {
            this.charPending = false;
            this.moveCursorLeft();
        } else if(Math.abs(keyCode) == Math.abs(-4)) {
            this.charPending = false;
            this.moveCursorRight();
        }

    }

    private void handleDigitKey(int keyCode) {
        if(this.activeKey != -1 && this.keyCodes[this.activeKey] == keyCode && this.charPending && !this.numericMode) {
            // With activeKey 1 ("ABC2") and cycleIndex 3, the index becomes 4, equals the length,
            // wraps to 0, and 'A' replaces '2'; characters whose glyph index is -1 are skipped.
            do {
                ++this.cycleIndex;
                if(this.cycleIndex == this.keyLabels[this.activeKey].length()) {
                    this.cycleIndex = 0;
                }
            } while(Painter.getGlyphIndex(this.keyLabels[this.activeKey].charAt(this.cycleIndex), 0) == -1);//跳过字体中无法显示的字符

            this.replaceChar(this.keyLabels[this.activeKey].charAt(this.cycleIndex));
        } else {
            if(this.numericMode) {
                for(this.activeKey = 0; this.keyCodes[this.activeKey] != keyCode; ++this.activeKey) {
                    ;
                }

                this.cycleIndex = 0;
                this.insertChar(this.digitLabels[this.activeKey].charAt(0));
            } else {
                for(this.activeKey = 0; this.keyCodes[this.activeKey] != keyCode; ++this.activeKey) {
                    ;
                }

                this.cycleIndex = 0;
                this.insertChar(this.keyLabels[this.activeKey].charAt(this.cycleIndex));
            }

        }
    }

    /**
     * Called repeatedly with the held key, with 0 for none. It times how long the same key stays
     * down and acts on long holds through checkLongPress; repeated cursor moves still pass the
     * 100-unit throttle in the move methods.
     */
    public final void keyRepeat(int keyCode) {
        if(this.repeatHold) {
            if(Math.abs(keyCode) == Math.abs(-3)) {
                this.moveCursorLeft();
            }

            if(Math.abs(keyCode) == Math.abs(-4)) {
                this.moveCursorRight();
            }

            this.updateVisible();
        }

        if(this.lastKey == keyCode) {
            if(this.checkLongPress(keyCode) && keyCode != 0) {
                this.updateVisible();
                return;
            }
        } else {
            this.repeatHold = false;
            this.lastKey = keyCode;
            this.holdTicks = 0;
        }
    }

    /**
     * Returns true when a long hold changed the text. Delete held past 1000 clears everything, and
     * left or right held that long turns on repeatHold. Holding a typed key that long swaps its
     * pending character for the key's digit, so holding 2 turns 'A' into '2'.
     */
    private boolean checkLongPress(int keyCode) {
        if(this.holdTicks > 1000 && (Math.abs(keyCode) == Math.abs(-7) || Math.abs(keyCode) == Math.abs(-8))) {//长按键
            this.clearText();
            this.holdTicks = 0;
            return true;
        } else {
            if(this.holdTicks > 1000 && (Math.abs(keyCode) == Math.abs(-3) || Math.abs(keyCode) == Math.abs(-4))) {//移动光标
                this.repeatHold = true;
                this.holdTicks = 0;
            }

            if(this.holdTicks > 1000 && this.charPending) {//长按输入数字
                if(keyCode != 0) {
                    this.replaceChar(this.digitLabels[this.activeKey].charAt(0));
                    return true;
                }

                // When no key has been held (code 0) for over 1000 units, the pending character is
                // committed, so the same key next inserts instead of cycling.
                this.charPending = false;
                this.holdTicks = 0;
            }

            return false;
        }
    }

    public final void resetHold() {
        this.holdTicks = 0;
        this.repeatHold = false;
    }

    /**
     * Takes the smallest start whose text up to the cursor is narrower than maxWidth. With 6-pixel
     * glyphs, maxWidth 20, text HELLO and cursor 5, starts 0 and 1 give widths 30 and 24, and
     * start 2 gives 18. So scrollOffset is 2, visibleText is LLO, and caretX is 18 + 1 = 19.
     */
    private void updateVisible() {
        if(this.cursor == -1) {//移动光标为-1
            this.caretX = 0;
            this.visibleText = this.computeVisibleText();
        } else {
            String value = this.text.toString();
            if(value.length() == 0) {
                this.caretX = 0;
                this.visibleText = "";
            } else {
                int start;
                for(start = 0; start < this.text.length(); ++start) {
                    if(Painter.getTextWidth(value.substring(start, this.cursor), this.fontId, this.width) < this.maxWidth) {//显示开始
                        this.scrollOffset = start;
                        break;
                    }
                }

                this.visibleText = this.computeVisibleText();
                if(this.cursor <= value.length()) {
                    this.caretX = Painter.getTextWidth(this.visibleText.substring(0, this.cursor - this.scrollOffset), this.fontId, this.width) + 1;
                }

            }
        }
    }

    /**
     * Extends a prefix from scrollOffset and, at the first one wider than maxWidth, returns it
     * minus its last character: with 6-pixel glyphs and maxWidth 20, ABCD measures 24, so ABC is
     * returned. A tail that never exceeds the limit is returned whole.
     */
    public final String computeVisibleText() {
        String value = this.text.toString();

        for(int end = this.scrollOffset; end <= value.length(); ++end) {
            if(Painter.getTextWidth(value.substring(this.scrollOffset, end), this.fontId, this.width) > this.maxWidth) {
                return value.substring(this.scrollOffset, end - 1);
            }
        }

        return value.substring(this.scrollOffset, value.length());
    }

    /**
     * Moves at most once per 100 units of holdTicks and resets it, which throttles repeats and
     * also restarts long-press timing; the cursor stops at text.length().
     */
    private void moveCursorRight() {
        if(this.holdTicks > 100) {
            this.holdTicks = 0;
            if(this.cursor < this.text.length()) {
                ++this.cursor;
            }
        }

    }

    /**
     * May step from 0 to -1, the position before the first character.
     */
    private void moveCursorLeft() {
        if(this.holdTicks > 100) {
            this.holdTicks = 0;
            if(this.cursor >= 0) {
                --this.cursor;
            }
        }

    }

    private void clearText() {
        this.cursor = 0;
        this.scrollOffset = 0;
        this.text = new StringBuffer();
        this.caretX = -1;
    }

    private void replaceChar(char c) {
        this.charPending = true;
        --this.cursor;
        this.text.setCharAt(this.cursor, c);
        ++this.cursor;
    }

    /**
     * Removes the character before the cursor; at cursor 0 or -1 it removes the first character
     * instead, and on empty text it does nothing.
     */
    private void deleteChar() {
        if(this.text.length() > 0) {
            if(this.cursor != 0 && this.cursor != -1) {
                --this.cursor;
                this.text.delete(this.cursor, this.cursor + 1);
            } else {
                this.text.deleteCharAt(0);
            }
        }

    }

    /**
     * A cursor of -1 is first moved to 0; the cursor then advances past the new character, which
     * is where replaceChar writes.
     */
    private void insertChar(char c) {
        this.charPending = true;
        if(this.cursor == this.text.length()) {
            this.text.append(c);
        } else {
            if(this.cursor == -1) {
                ++this.cursor;
            }

            this.text.insert(this.cursor, c);
        }

        ++this.cursor;
    }
}
