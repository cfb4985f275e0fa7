import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Class for loading fonts.
 */
public final class BPFontReader {

    private final static String RESOURCES_FILE_NAME = "r";
    public static String[][] textAsString;
    public static String[][] langsAsString;
    public static byte[][][] textAsOffset;
    public static byte[][][] langsAsOffset;
    /**
     * chars of each alphabet
     */
    static char[][] alphabetAsChar;
    /**
     * special chars of each alphabet
     */
    static char[][] specialsAsChar;
    static byte[][][] specialsAsOffset;
    static byte[][] posX;
    static byte[][] posY;
    public static Image[][] alphabetAsImage;
    public static byte[][] alphabetWidth;
    public static Image[][] specialsAsImage;
    public static byte[][] specialsWidth;
    public static byte[][] specialsHeight;
    static byte[] fontHeight;
    public static short[] specMaxUp;
    public static short[] alphabetIndex;
    public static short[] langsAlphabetIndex;
    public static short[] letterSpacing;
    /**
     * language part
     */
    public static short[] langsLetterSpacing;
    /**
     * store len of each language
     */
    static int[] langSize;
    static int currentLoadLang = -100;

    /**
     * load fonts
     * @param midlet MIDlet obj
     * @param graphicOnly if true, load only graphic, if false, load also conv.
     * @param loadImages not used
     */
    public static void init(MIDlet midlet, boolean graphicOnly, boolean loadImages) {
        DataInputStream buff = null;
        try {
            buff = new DataInputStream(midlet.getClass().getResourceAsStream(RESOURCES_FILE_NAME));
            buff.readByte();
            /////// LANGUAGES
            byte ilJezykow = buff.readByte();
            // Slot 0 holds the size read right after the count, and slots 1..n hold one size per
            // language. loadLanguage skips by these sizes.
            langSize = new int[ilJezykow + 1];// 1 for font
            langSize[0] = buff.readInt();
            // get info about sizes of languages
            for (short langIndex = 0; langIndex < ilJezykow; langIndex++) {
                langSize[langIndex + 1] = buff.readInt();
            }
            /////////// FONTS
            int alphabetCount = buff.readByte();    //ilosc jest zapisana jako byte
            alphabetAsImage = new Image[alphabetCount][];
            alphabetWidth = new byte[alphabetCount][];
            specialsAsImage = new Image[alphabetCount][];
            specialsWidth = new byte[alphabetCount][];
            specialsHeight = new byte[alphabetCount][];
            fontHeight = new byte[alphabetCount];
            for (int alphabetIdx = 0; alphabetIdx < alphabetCount; alphabetIdx++) {
                int _alphabetImgLength = buff.readShort();     //ilosc jest zapisana jako short
                alphabetAsImage[alphabetIdx] = new Image[_alphabetImgLength];
                alphabetWidth[alphabetIdx] = new byte[_alphabetImgLength];
                fontHeight[alphabetIdx] = buff.readByte();
                // wczytaj wspólne palety
                int _paletteSize = buff.readShort();
                for (int i = 0; i < _alphabetImgLength; i++) {
                    alphabetWidth[alphabetIdx][i] = buff.readByte();
                }
                byte[] _tempPalette = new byte[_paletteSize];
                buff.readFully(_tempPalette);
                // _paletteSize counts bytes, so there are _paletteSize / 3 colours. Leftover bytes
                // that don't make a full triple are read but never used.
                int[] _paletteData = new int[_paletteSize / 3];
                for (int i = 0; i < _paletteSize / 3; i++) {
                    int alpha = 255;
                    if (i == 0) {
                        alpha = 0;
                    }
                    // Each palette entry is 3 bytes, R, G, B, packed as ARGB. Entry 0 gets alpha
                    // 0, so it acts as the transparent colour. The others are opaque, e.g. bytes
                    // 0x10 0x20 0x30 become 0xFF102030.
                    _paletteData[i] = (alpha << 24) | (_tempPalette[i * 3 + 0] & 0xFF) << 16 | (_tempPalette[i * 3 + 1] & 0xFF) << 8 | (_tempPalette[i * 3 + 2] & 0xFF);
                }
                byte[] _imageData = null;
                for (int i = 0; i < _alphabetImgLength; i++) {
                    // Pixel data for a glyph is fontHeight x (stored width - 1) bytes, and the
                    // image is made one pixel narrower than alphabetWidth. Example: height 12 and
                    // stored width 7 read 72 bytes for a 6-pixel-wide image.
                    _imageData = new byte[fontHeight[alphabetIdx] * (alphabetWidth[alphabetIdx][i] - 1)];
                    buff.readFully(_imageData);
                    alphabetAsImage[alphabetIdx][i] = BPGraphics.createFromBGSCreateRGBImageVersion(alphabetWidth[alphabetIdx][i] - 1, fontHeight[alphabetIdx], (byte) 0, (byte) 0, _imageData, _paletteData, true, false);
                }
                byte[] imageInBytes = null;
                Image tmpImg = null;
                int len = buff.readShort();   //ilosc jest zapisana jako short
                // When an alphabet has no specials, its special images, widths and heights stay
                // null. Its palette and pixel data are absent from the stream too.
                if (len != 0) {
                    specialsAsImage[alphabetIdx] = new Image[len];
                    specialsWidth[alphabetIdx] = new byte[len];
                    specialsHeight[alphabetIdx] = new byte[len];
                    // wczytaj wspólne palety
                    _paletteSize = buff.readShort();
                    for (int i = 0; i < len; i++) {
                        specialsWidth[alphabetIdx][i] = buff.readByte();
                        specialsHeight[alphabetIdx][i] = buff.readByte();
                    }
                    _tempPalette = new byte[_paletteSize];
                    buff.readFully(_tempPalette);
                    _paletteData = new int[_paletteSize / 3];
                    for (int i = 0; i < _paletteSize / 3; i++) {
                        int alpha = 255;
                        if (i == 0) {
                            alpha = 0;
                        }
                        _paletteData[i] = (alpha << 24) | (_tempPalette[i * 3 + 0] & 0xFF) << 16 | (_tempPalette[i * 3 + 1] & 0xFF) << 8 | (_tempPalette[i * 3 + 2] & 0xFF);
                    }
                    _imageData = null;
                    for (int i = 0; i < len; i++) {
                        _imageData = new byte[specialsWidth[alphabetIdx][i] * specialsHeight[alphabetIdx][i]];
                        buff.readFully(_imageData);
                        specialsAsImage[alphabetIdx][i] = BPGraphics.createFromBGSCreateRGBImageVersion(specialsWidth[alphabetIdx][i], specialsHeight[alphabetIdx][i], (byte) 0, (byte) 0, _imageData, _paletteData, true, false);
                    }
                } else {
                    specialsAsImage[alphabetIdx] = null;
                }
            }
            // With graphicOnly, the char tables, specials tables and language part are never read.
            // Lookups by char (String drawing, widths, textToOffsets) then hit null arrays.
            if (graphicOnly) {
                return;
            }
            specMaxUp = new short[alphabetCount];
            alphabetAsChar = new char[alphabetCount][];
            specialsAsChar = new char[alphabetCount][];
            specialsAsOffset = new byte[alphabetCount][][];
            posX = new byte[alphabetCount][];
            posY = new byte[alphabetCount][];
            for (short alphabetIdx = 0; alphabetIdx < alphabetCount; alphabetIdx++) {//wczytujemy dla wszystkich alfabetow
                int alphabetLength = buff.readInt();
                alphabetAsChar[alphabetIdx] = new char[alphabetLength];
                for (short c = 0; c < alphabetLength; c++) {
                    // Each stored char is XORed with its own index. XOR with the same index again
                    // gives back the char.
                    alphabetAsChar[alphabetIdx][c] = (char) (buff.readChar() ^ c);
                }
                //specialsAsChar
                byte specCount = buff.readByte();
                specialsAsChar[alphabetIdx] = new char[specCount];
                specialsAsOffset[alphabetIdx] = new byte[specCount][2];
                posX[alphabetIdx] = new byte[specCount];
                posY[alphabetIdx] = new byte[specCount];
                for (int s = 0; s < specCount; s++) {
                    // Specials use the same index XOR as the alphabet chars. Each one is followed
                    // by 4 bytes: base glyph id, accent image id, x and y offset of the accent.
                    specialsAsChar[alphabetIdx][s] = (char) (buff.readChar() ^ s);
                    specialsAsOffset[alphabetIdx][s][0] = buff.readByte(); //id obrazka literki
                    specialsAsOffset[alphabetIdx][s][1] = buff.readByte(); //id obrazka specjala
                    posX[alphabetIdx][s] = buff.readByte(); //x
                    posY[alphabetIdx][s] = buff.readByte(); //y
                }
            }
            //////////////// languages //////////////////////// 
            byte langCounter = buff.readByte();
            langsAsString = new String[langCounter][];
            langsAlphabetIndex = new short[langCounter];
            // part from lang is always without specials
            langsLetterSpacing = new short[langCounter];
            langsAsOffset = new byte[langCounter][][];
            for (int lt = 0; lt < langCounter; lt++) {
                // The language name is read only to move past it.
                buff.readUTF();// we ignore language name
                byte options = buff.readByte();
                // options -> 0|1 -> from string, >= 2 -> from offsets (langs cannot have specials now)
                if (options == 0 || options == 1) {//tekst jest jako String            
                    int lines = buff.readInt();
                    langsAsString[lt] = new String[lines];
                    for (int i = 0; i < lines; i++) {
                        langsAsString[lt][i] = new String(decodeText(buff.readUTF()));
                    }
                } else {// tekst jest jako tablica offsetów
                    // Options 0 or 1 mean the lines are stored as strings. A value of 2 or more
                    // means offset arrays in alphabet options - 2, e.g. 4 selects alphabet 2.
                    langsAlphabetIndex[lt] = (short) (options - 2);
                    langsLetterSpacing[lt] = buff.readByte();
                    int yLength = buff.readInt();
                    langsAsOffset[lt] = new byte[yLength][];
                    for (int ty = 0; ty < yLength; ty++) {
                        int xLength = buff.readInt();
                        langsAsOffset[lt][ty] = new byte[xLength];
                        for (int tx = 0; tx < xLength; tx++) {
                            langsAsOffset[lt][ty][tx] = buff.readByte();
                        }
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                if (buff != null) {
                    buff.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * load language
     * @param midlet MIDlet obj
     * @param lang languageID
     */
    public static void loadLanguage(MIDlet midlet, int lang) {
        // This returns early only when the same id is asked for again. The starting value -100
        // makes the first call always load.
        if (lang == currentLoadLang) {
            return;
        }
        // The id is recorded before reading, so a call that fails partway is not redone for the
        // same id.
        currentLoadLang = lang;
        // ------------ release mem of language and build new
        textAsString = null;
        alphabetIndex = null;
        letterSpacing = null;
        textAsOffset = null;
        System.gc();

        DataInputStream buff = null;
        try {
            buff = new DataInputStream(midlet.getClass().getResourceAsStream(RESOURCES_FILE_NAME));
            // skipping file header and font part so set to index language (from 
            // langSize table)
            buff.readByte();
            int il = buff.readByte();
            buff.readInt();
            for (int l = 0; l < il; l++) {
                buff.readInt();
            }
            // If the id has no size entry, the method returns with the text arrays left null. The
            // about-screen code below is not reached.
            if (lang + 1 >= langSize.length) {
                return;
            }
            // move through stream to language position
            int bytesSkiped = 0;
            int error = 0;
            // skipBytes may skip fewer bytes than asked, so it is retried. The counter caps the
            // attempts at langSize[lang] + 1, and a stream that stalls ends the load.
            do {
                bytesSkiped += buff.skipBytes(langSize[lang] - bytesSkiped);
                error++;
            } while (bytesSkiped < langSize[lang] && error <= langSize[lang]);
            if (error > langSize[lang]) {
                return;
            }
            buff.readUTF();// we ignore language name
            int textCounter = buff.readInt();
            textAsString = new String[textCounter][];
            alphabetIndex = new short[textCounter];
            letterSpacing = new short[textCounter];
            textAsOffset = new byte[textCounter][][];
            for (int t = 0; t < textCounter; t++) {
                // options -> 0|1 -> from string, >= 2 -> from offsets  
                int options = buff.readByte();
                // A negative option byte marks a text that contains specials. It carries a 4-byte
                // spacing and alphabet -options - 2 (e.g. -3 gives alphabet 1). The lines are then
                // read as strings.
                if (options < 0) {
                    // jest specjal w tym tekscie!
                    letterSpacing[t] = (short) buff.readInt();
                    alphabetIndex[t] = (short) (-options - 2);
                    options = 1; // read the text as String
                }
                if (options == 0 || options == 1) {// tekst jest jako String
                    int lines = buff.readInt();
                    textAsString[t] = new String[lines];
                    for (int i = 0; i < lines; i++) {
                        textAsString[t][i] = new String(decodeText(buff.readUTF()));
                    }
                } else // tekst jest jako tablica offsetów
                {
                    alphabetIndex[t] = (short) (options - 2);
                    letterSpacing[t] = buff.readByte();
                    int yLength = buff.readInt();
                    textAsOffset[t] = new byte[yLength][];
                    for (int ty = 0; ty < yLength; ty++) {
                        int xLength = buff.readInt();
                        textAsOffset[t][ty] = new byte[xLength];
                        for (int tx = 0; tx < xLength; tx++) {
                            textAsOffset[t][ty][tx] = buff.readByte();
                        }
                    }

                }
            }
            buff.close();
        } catch (Exception e) {
        } finally {
            // Closes the stream on the early returns and after a failed read too.
            try {
                if (buff != null) {
                    buff.close();
                }
            } catch (Exception e) {
            }
        }
        System.gc();
        // adding game name at creating end of game screen
        String gameName = MainCanvas.midlet.getAppProperty("MIDlet-Name");
        // Only the part after the first ':' of MIDlet-Name is used. With no ':' indexOf gives -1,
        // so the whole name is kept.
        int id = gameName.indexOf(":");
        id++;
        gameName = gameName.substring(id);
        gameName = gameName.toUpperCase();
        String version = MainCanvas.midlet.getAppProperty("MIDlet-Version");
        version = " : " + version;
        // Name and version are converted with the about text's alphabet, so their glyphs have to
        // exist in that alphabet.
        byte[] nameBytes = textToOffsets(gameName, alphabetIndex[MainCanvas.IDAboutTxt]);
        byte[] versionBytes = textToOffsets(version, alphabetIndex[MainCanvas.IDAboutTxt]);
        // Adds name & version at end of about screen
        byte[][] aboutTxt = new byte[textAsOffset[MainCanvas.IDAboutTxt].length + 4][];
        aboutTxt[0] = nameBytes;
        aboutTxt[2] = new byte[0];
        aboutTxt[1] = new byte[textAsOffset[MainCanvas.IDVersion][0].length + versionBytes.length];
        aboutTxt[3] = new byte[0];
        int i;
        for (i = 0; i < textAsOffset[MainCanvas.IDVersion][0].length; i++) {
            aboutTxt[1][i] = textAsOffset[MainCanvas.IDVersion][0][i];
        }
        int j;
        for (j = 0; j < versionBytes.length; j++) {
            aboutTxt[1][i + j] = versionBytes[j];
        }
        for (j = 0; j < textAsOffset[MainCanvas.IDAboutTxt].length; j++) {
            aboutTxt[j + 4] = textAsOffset[MainCanvas.IDAboutTxt][j];
        }
        textAsOffset[MainCanvas.IDAboutTxt] = aboutTxt;
    }

    // release memory (BPFontReader all data)
    public static void freeMemory(boolean releaseText) {
        // Glyph images are always released. Text, char tables and index arrays go only with
        // releaseText.
        alphabetAsImage = null;
        if (releaseText) {
            textAsString = null;
            textAsOffset = null;
            langsAsString = null;
            langsAsOffset = null;
            alphabetAsChar = null;
            fontHeight = null;
            specMaxUp = null;
            alphabetIndex = null;
            langsAlphabetIndex = null;
        }
        System.gc();
    }

    /**
    * Draw a single line of system text; use: drawSystemText
    * @param text text
    * @param x xPosition
    * @param y yPosition
    * @param font javax.microedition.lcdui.Font obj.
    * @param RGBColor Color in RGB
    * @param g graphics
    */
    public static void drawSystemTextLine(String text, int x, int y, Font font, int RGBColor, Graphics g) {
        g.setFont(font);
        g.setColor(RGBColor);
        g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
    }

    public static void drawASCIIChar(char c, int x, int y, int alphabetId, Graphics g) {
        y += specMaxUp[alphabetId];
        int index = 0, width = 0;
        boolean special = true;
        for (index = 0; index < alphabetAsChar[alphabetId].length; index++) {
            if (alphabetAsChar[alphabetId][index] == c) {
                special = false;
                width = drawChar(0, x, y, alphabetId, index, g);
                break;
            }
        }
        if (special) {
            for (index = 0; index < specialsAsChar[alphabetId].length; index++) {
                if (specialsAsChar[alphabetId][index] == c) {
                    width = drawSpecialChar(0, x, y, alphabetId, index, g);
                    break;
                }
            }
        }
    }

    /**
     * Draw graphicTextLine (need to set proper font by yourself to g.
     * @param g
     * @param x xPosition
     * @param y yPosition
     * @param textId text position in array
     * @param lineId line position in array
     * @param anchor anchor
     */
    public static void drawGraphicTextLine(int textId, int lineId, int x, int y, Graphics g, int anchor) {
        try {
            // textId >= 1000 -> text from languages part
            byte[] text;
            int alphabetId;
            int spacing;
            // Ids of 1000 and up name the language part, so id 1000 is langsAsOffset[0]. The id is
            // put back because getGraphicTextWidth decides by the same rule.
            if (textId >= 1000) {
                textId -= 1000;
                text = langsAsOffset[textId][lineId];
                alphabetId = langsAlphabetIndex[textId];
                spacing = langsLetterSpacing[textId];
                textId += 1000;
            } else {
                text = textAsOffset[textId][lineId];
                alphabetId = alphabetIndex[textId];
                spacing = letterSpacing[textId];
            }
            // Anchors are tested as bit flags. RIGHT moves left by the full width, HCENTER by half
            // of it, and any other anchor draws from x.
            if ((anchor & Graphics.RIGHT) > 0) {
                x -= getGraphicTextWidth(textId, lineId);
            } else if ((anchor & Graphics.HCENTER) > 0) {
                x -= getGraphicTextWidth(textId, lineId) >> 1;
            }
            countGraphicTextLine(spacing, 0, alphabetId, text, g, x, y);
        } catch (Exception e) {
        }
    }

    /**
     * draw Graphic text line (need to set proper font by yourself to g.
     * @param text text
     * @param x xPosition
     * @param y yPosition
     * @param g graphics
     * @param anchor anchor
     * @param alphabetId alphabet index
     * @param letterSpacing letter space
     */
    public static void drawGraphicTextLine(byte[] text, int x, int y, Graphics g, int anchor,
            int alphabetId, int letterSpacing) {
        try {
            if ((anchor & Graphics.RIGHT) > 0) {
                x -= getTextAsOffsetWidth(text, alphabetId, letterSpacing);
            } else if ((anchor & Graphics.HCENTER) > 0) {
                x -= getTextAsOffsetWidth(text, alphabetId, letterSpacing) >> 1;
            }
            // Text drawn from a byte array or a String is moved down by specMaxUp for its
            // alphabet.
            y += specMaxUp[alphabetId];
            countGraphicTextLine(letterSpacing, 0, alphabetId, text, g, x, y);
        } catch (Exception e) {
        }
    }

    /**
     * draw Graphic text line (NOT OPTIMIZED!)
     * @param text String text
     * @param x xPosition
     * @param y yPosition
     * @param alphabetId alphabet id
     * @param letterSpacing letter space
     * @param g
     * @param anchor anchor
     */
    public static void drawGraphicTextLine(String text, int x, int y, int alphabetId,
            int letterSpacing, Graphics g, int anchor) {
        if ((anchor & Graphics.RIGHT) > 0) {
            x -= getTextWidth(text, alphabetId, letterSpacing);
        } else if ((anchor & Graphics.HCENTER) > 0) {
            x -= getTextWidth(text, alphabetId, letterSpacing) >> 1;
        }
        y += specMaxUp[alphabetId];
        for (int i = 0; i < text.length(); i++) {
            int index = 0, width = 0;
            boolean special = true;
            char c = text.charAt(i);
            for (index = 0; index < alphabetAsChar[alphabetId].length; index++) {
                if (alphabetAsChar[alphabetId][index] == c) {
                    special = false;
                    width = drawChar(i, x, y, alphabetId, index, g);
                    break;
                }
            }
            if (special) {
                for (index = 0; index < specialsAsChar[alphabetId].length; index++) {
                    if (specialsAsChar[alphabetId][index] == c) {
                        width = drawSpecialChar(i, x, y, alphabetId, index, g);
                        break;
                    }
                }
            }
            x += width + letterSpacing;
        }
    }

    /**
     * Draw the special chars
     * @param i
     * @param x xPosition
     * @param y yPosition
     * @param alphabetId alphabet idenitifer
     * @param index index
     * @param g graphics
     * @return width
     */
    public static int drawSpecialChar(int i, int x, int y, int alphabetId, int index, Graphics g) {
        // A special glyph is drawn as two images: the base letter at index [0], then the accent
        // image at index [1], offset by posX/posY. The width returned is the base letter's width
        // only, so the accent never widens the line.
        int width = alphabetWidth[alphabetId][specialsAsOffset[alphabetId][index][0]];
        g.drawImage(alphabetAsImage[alphabetId][specialsAsOffset[alphabetId][index][0]], x - i, y, Graphics.LEFT | Graphics.TOP);
        int specIndex = specialsAsOffset[alphabetId][index][1];
        int xp = posX[alphabetId][index];
        int yp = posY[alphabetId][index];
        g.drawImage(specialsAsImage[alphabetId][specIndex], x - i + xp, y + yp,
                Graphics.LEFT | Graphics.TOP);
        return width;
    }

    /**
     * Draw the chars
     * @param i
     * @param x xPosition
     * @param y yPosition
     * @param alphabetId alphabet identifier
     * @param index index
     * @param g
     * @return width
     */
    public static int drawChar(int i, int x, int y, int alphabetId, int index, Graphics g) {
        int width = alphabetWidth[alphabetId][index];
        // Each glyph is pulled one pixel left per position in the line (x - i). Together with an
        // advance of width + spacing, the real step between glyphs is width + spacing - 1, which
        // is what the width functions assume.
        g.drawImage(alphabetAsImage[alphabetId][index], x - i, y, Graphics.LEFT | Graphics.TOP);
        return width;
    }

    /**
     * draw graphic text
     * @param textId id in text array
     * @param x xPosition
     * @param y yPosition
     * @param g graphics
     * @param anchor anchor
     * @param lineSpacing line space
     */
    public static void drawGraphicText(int textId, int x, int y, Graphics g, int anchor, int lineSpacing) {
        int _textHeight;
        int _alphabetId;
        if (textId >= 1000) {
            textId -= 1000;
            _textHeight = langsAsOffset[textId].length;
            _alphabetId = langsAlphabetIndex[textId];
            textId += 1000;
        } else {
            _textHeight = textAsOffset[textId].length;
            _alphabetId = alphabetIndex[textId];
        }
        for (int i = 0; i < _textHeight; i++) {
            drawGraphicTextLine(textId, i, x, y, g, anchor);
            // Each line moves down by the alphabet's font height plus lineSpacing.
            y += (lineSpacing + fontHeight[_alphabetId]);
        }
    }

    /**
     * draw system text lines ( set color by your self )
     * @param textId text id
     * @param x xPosition
     * @param y yPosition
     * @param font javax.microedition.lcdui.Font obj.
     * @param RGBColor Color in RGB
     * @param g graphics
     * @param lineSpacing line spacing
     */
    public static void drawSystemText(int textId, int x, int y, Font font, int RGBColor, Graphics g, int lineSpacing) {
        for (int i = 0; i < textAsString[textId].length; i++) {
            drawSystemTextLine(textAsString[textId][i], x, y, font, RGBColor, g);
            y += (lineSpacing + font.getHeight());
        }
    }

    /**
     * draw text in drawingWindow <- this works now only with text_Graphic
     * @param textId id in text array
     * @param x xPosition
     * @param y yPosition
     * @param wX xPos
     * @param wY yPos
     * @param wWidth windowWidth
     * @param wHeight windowHeight
     * @param g graphics
     * @param anchor anchor
     * @param lineSpacing line spacing
     * @return xLines
     */
    public static int drawGraphicTextInWindow(int textId, int x, int y,
            int wX, int wY, int wWidth, int wHeight, Graphics g, int anchor, int lineSpacing) {
        byte[][] splittedText = null;
        int _alphabetId;
        int _letterSpacing;
        if (textId >= 1000) {
            textId -= 1000;
            splittedText = langsAsOffset[textId];
            _alphabetId = langsAlphabetIndex[textId];
            _letterSpacing = langsLetterSpacing[textId];
            textId += 1000;
        } else {
            splittedText = textAsOffset[textId];
            _alphabetId = alphabetIndex[textId];
            _letterSpacing = letterSpacing[textId];
        }
        int xLines = splittedText.length;
        System.out.println("splittedText.length=" + splittedText.length);
        for (int i = 0; i < splittedText.length; i++) {
            // Lines that start above y 0 are skipped but still counted. The return value is always
            // the full line count, not the number drawn.
            if (y + fontHeight[_alphabetId] > wHeight) {
                return xLines;
            }
            if (y >= 0) {
                drawGraphicTextLine(splittedText[i], x + wX, y + wY, g, anchor, _alphabetId, _letterSpacing);
            }
            y += (lineSpacing + fontHeight[_alphabetId]);
        }
        return xLines;
    }

    /**
     * draw text in drawingWindow
     * @param splittedText text String cut
     * @param yOffset vertical scroll offset
     * @param wX Window x
     * @param wY Window y
     * @param wWidth windowWidth
     * @param wHeight windowHeight
     * @param g graphics
     * @param anchor anchor
     * @param lineSpacing line spacing
     * @param alphabetId alphabet id
     * @param letterSpacing letter space
     * @return int xLines
     */
    public static int drawGraphicTextInWindow(String[] splittedText, int yOffset, int wX, int wY,
            int wWidth, int wHeight, Graphics g, int anchor, int lineSpacing, int alphabetId, int letterSpacing) {
        int x = 0;
        int y = 0;
        int xLines = splittedText.length;
        if ((anchor & Graphics.HCENTER) > 0) {
            x += wWidth >> 1;
        } else if ((anchor & Graphics.RIGHT) > 0) {
            x += wWidth;
        }

        if ((anchor & Graphics.VCENTER) > 0) {
            // VCENTER centres the whole block, counting one line spacing per line. Example:
            // wHeight 100 and 3 lines of height 10 with spacing 2 start at (100 - 36) / 2 = 32.
            y += ((wHeight - xLines * (fontHeight[alphabetId] + lineSpacing)) >> 1);
        } else if ((anchor & Graphics.BOTTOM) > 0) {
            y += (wHeight - xLines * (fontHeight[alphabetId] + lineSpacing));
        }
        for (int i = 0; i < splittedText.length; i++) {
            // Drawing stops at the first line whose bottom, after scrolling, passes wHeight. Lines
            // above yOffset are skipped but still move y down.
            if (y + fontHeight[alphabetId] - yOffset > wHeight) {
                return xLines;
            }
            if (y >= yOffset) {
                drawGraphicTextLine(splittedText[i], x + wX, y + wY - yOffset, alphabetId, letterSpacing, g, anchor);
            }
            y += (lineSpacing + fontHeight[alphabetId]);
        }
        return xLines;
    }

    /**
     * draw text in drawingWindow
     * @param splittedText text 
     * @param yOffset vertical scroll offset
     * @param wX Window x
     * @param wY Window y
     * @param wWidth windowWidth
     * @param wHeight windowHeight
     * @param g graphics
     * @param anchor anchor
     * @param lineSpacing line spacing
     * @param alphabetId alphabet id
     * @param letterSpacing letter space
     * @return int xLines
     */
    public static int drawGraphicTextInWindow(byte[][] splittedText, int yOffset, int wX, int wY,
            int wWidth, int wHeight, Graphics g, int anchor, int lineSpacing, int alphabetId, int letterSpacing) {
        int x = 0;
        int y = 0;
        int xLines = splittedText.length;

        if ((anchor & Graphics.HCENTER) > 0) {
            x += wWidth >> 1;
        } else if ((anchor & Graphics.RIGHT) > 0) {
            x += wWidth;
        }

        if ((anchor & Graphics.VCENTER) > 0) {
            y += ((wHeight - xLines * (fontHeight[alphabetId] + lineSpacing)) >> 1);
        } else if ((anchor & Graphics.BOTTOM) > 0) {
            y += (wHeight - xLines * (fontHeight[alphabetId] + lineSpacing));
        }
        for (int i = 0; i < splittedText.length; i++) {
            if (y + fontHeight[alphabetId] - yOffset > wHeight) {
                return xLines;
            }
            if (y >= yOffset) {
                drawGraphicTextLine(splittedText[i], x + wX, y + wY - yOffset, g, anchor, alphabetId, letterSpacing);
            }
            y += (lineSpacing + fontHeight[alphabetId]);
        }
        return xLines;
    }

    /**
     * draw 2 objects composed (TEXT1+TEXT2)
     * @param text1Id first text
     * @param line1Id line first destination
     * @param textIn 
     * @param x xPosition
     * @param y yPosition
     * @param alphabetInId alphabet id
     * @param letterSpacingIn letter space
     * @param g graphics
     * @param anchor anchor
     */
    public static void drawComposedText(int text1Id, int line1Id, String textIn, int x, int y, int alphabetInId, int letterSpacingIn, Graphics g, int anchor) {
        if ((anchor & Graphics.RIGHT) > 0) {
            x -= (getGraphicTextWidth(text1Id, line1Id) + getTextWidth(textIn, alphabetInId, letterSpacingIn));
        } else if ((anchor & Graphics.HCENTER) > 0) {
            x -= ((getGraphicTextWidth(text1Id, line1Id) + getTextWidth(textIn, alphabetInId, letterSpacingIn)) >> 1);
        }
        // Once the start x is known from the combined width, each part is drawn left-aligned right
        // after the one before.
        drawGraphicTextLine(text1Id, line1Id, x, y, g, Graphics.LEFT);
        x += getGraphicTextWidth(text1Id, line1Id);
        drawGraphicTextLine(textIn, x, y, alphabetInId, letterSpacingIn, g, Graphics.LEFT);
    }

    /**
     * draw 3 objects composed (TEXT1+TEXT2+TEXT3)
     * @param text1Id id first text
     * @param line1Id first line destination
     * @param textIn
     * @param x xPosition
     * @param y yPosition
     * @param alphabetInId alphabet id
     * @param letterSpacingIn letter space
     * @param g graphics
     * @param anchor anchor
     */
    public static void drawComposedText2(int text1Id, int line1Id, String textIn, int text2Id, int line2Id, int x, int y, int alphabetInId, int letterSpacingIn, Graphics g, int anchor) {
        if ((anchor & Graphics.RIGHT) > 0) {
            x -= (getGraphicTextWidth(text1Id, line1Id) + getTextWidth(textIn, alphabetInId, letterSpacingIn) + getGraphicTextWidth(text2Id, line2Id));
        } else if ((anchor & Graphics.HCENTER) > 0) {
            x -= ((getGraphicTextWidth(text1Id, line1Id) + getTextWidth(textIn, alphabetInId, letterSpacingIn) + getGraphicTextWidth(text2Id, line2Id)) >> 1);
        }
        drawGraphicTextLine(text1Id, line1Id, x, y, g, Graphics.LEFT);
        x += getGraphicTextWidth(text1Id, line1Id);
        drawGraphicTextLine(textIn, x, y, alphabetInId, letterSpacingIn, g, Graphics.LEFT);
        x += getTextWidth(textIn, alphabetInId, letterSpacingIn);
        drawGraphicTextLine(text2Id, line2Id, x, y, g, Graphics.LEFT);
    }

    /**
     * draw composed text (text1 lines, String line, text2 lines) in window
     * @param textId1
     * @param text String text
     * @param textId2
     * @param x xPosition
     * @param y yPosition
     * @param wX Window X
     * @param wY Window Y
     * @param wWidth windowWidth
     * @param wHeight windowHeight
     * @param g graphics
     * @param anchor anchor
     * @param lineSpacing ...
     * @param alphabetId alphabet id of the String text
     * @return xLines
     */
    public static int drawComposedTextInWindow(int textId1, String text, int textId2,
            int x, int y, int wX, int wY, int wWidth, int wHeight, Graphics g, int anchor, int lineSpacing, int alphabetId) {
        byte[][] splittedText1 = textAsOffset[textId1];
        byte[][] splittedText2 = textAsOffset[textId2];
        // The String line sits between the two texts, so there are n1 + n2 + 1 lines in all. It is
        // drawn in its own alphabet but with text 1's spacing and line height.
        int len = (splittedText1.length + splittedText2.length + 1);
        int xLines = len;
        for (int i = 0; i < len; i++) {
            if (i < splittedText1.length) {
                if (y + fontHeight[alphabetIndex[textId1]] > wHeight) {
                    return xLines;
                }
                if (y >= 0) {
                    drawGraphicTextLine(splittedText1[i], x + wX, y + wY, g, anchor, alphabetIndex[textId1], letterSpacing[textId1]);
                }
                y += (lineSpacing + fontHeight[alphabetIndex[textId1]]);
            } else if (i == splittedText1.length) {//iteration for string text
                if (y + fontHeight[alphabetIndex[textId1]] > wHeight) {
                    return xLines;
                }
                if (y >= 0) {
                    drawGraphicTextLine(text, x + wX, y + wY, alphabetId, letterSpacing[textId1], g, anchor);
                }
                y += (lineSpacing + fontHeight[alphabetIndex[textId1]]);
            } else {//iteration for second text
                int p = i - splittedText1.length - 1;
                if (y + fontHeight[alphabetIndex[textId2]] > wHeight) {
                    return xLines;
                }
                if (y >= 0) {
                    drawGraphicTextLine(splittedText2[p], x + wX, y + wY, g, anchor, alphabetIndex[textId2], letterSpacing[textId2]);
                }
                y += (lineSpacing + fontHeight[alphabetIndex[textId2]]);
            }
        }
        return xLines;
    }

    /**
     * draw a String line followed by the split graphic text
     * @param text String text
     * @param textId
     * @param x xPosition
     * @param y yPosition
     * @param wX Window X
     * @param wY Window y
     * @param wWidth windowWidth
     * @param wHeight windowHeigh
     * @param g
     * @param anchor anchor
     * @param lineSpacing ...
     * @param alphabetId alphabet id of the String text
     * @return int xLines
     */
    public static int drawComposedTextInWindow(String text, int textId,
            int x, int y, int wX, int wY, int wWidth, int wHeight, Graphics g, int anchor, int lineSpacing, int alphabetId) {
        // Wrap width depends on the anchor. LEFT uses the room to the right of x, RIGHT the room
        // to its left, and HCENTER twice the smaller side. Example: wWidth 100 and x 30 with
        // HCENTER give 60. The anchor is compared with ==, so combined flags fall back to the LEFT
        // rule.
        int splitWidth = wWidth - x;
        if (anchor == Graphics.RIGHT) {
            splitWidth = x;
        } else if (anchor == Graphics.HCENTER) {
            splitWidth = Math.min(x, wWidth - x) << 1;
        }
        byte[][] splittedText = splitGraphicText(textId, splitWidth, false); // result is not remembered
        int len = (splittedText.length + 1);
        int xLines = len;
        for (int i = 0; i < len; i++) {
            if (i < 1) {//iteration for string text
                if (y >= 0) {
                    drawGraphicTextLine(text, x + wX, y + wY, alphabetId, letterSpacing[textId], g, anchor);
                }
                y += (lineSpacing + fontHeight[alphabetIndex[textId]]);
            } else {//iteration for second text
                int p = i - 1;
                if (y + fontHeight[alphabetIndex[textId]] > wHeight) {
                    return xLines;
                }
                if (y >= 0) {
                    drawGraphicTextLine(splittedText[p], x + wX, y + wY, g, anchor, alphabetIndex[textId], letterSpacing[textId]);
                }
                y += (lineSpacing + fontHeight[alphabetIndex[textId]]);
            }
        }
        return xLines;
    }

    /**
     * Draw the language mini sentence
     * @param langId language identifier
     * @param lineId line identifier
     * @param x xPosition
     * @param y yPosition
     * @param g graphics
     */
    public static void drawGraphicLang(int langId, int lineId, int x, int y, Graphics g) {
        try {
            byte[] lang = langsAsOffset[langId][lineId];
            int alphabetId = langsAlphabetIndex[langId];
            y += specMaxUp[alphabetId];
            for (int i = 0; i < lang.length; i++) {
                int width = drawChar(i, x, y, alphabetId, lang[i], g);
                x += width + langsLetterSpacing[langId];
            }
        } catch (Exception e) {
        }
    }

    /**
     * Get the ASCII char width
     * @param c ASCII
     * @param alphabetId alphabetID
     * @return width
     */
    public static int getASCIICharWidth(char c, int alphabetId) {
        int index = 0;
        boolean special = true;
        for (index = 0; index < alphabetAsChar[alphabetId].length; index++) {
            if (alphabetAsChar[alphabetId][index] == c) {
                special = false;
                // This returns the glyph image's own width rather than the alphabetWidth entry
                // used by the other width functions. A char that isn't found gives 0.
                return alphabetAsImage[alphabetId][index].getWidth();
            }
        }
        if (special) {
            for (index = 0; index < specialsAsChar[alphabetId].length; index++) {
                if (specialsAsChar[alphabetId][index] == c) {
                    // For a special, the width is that of its base letter.
                    int indexspec = specialsAsOffset[alphabetId][index][0];
                    return alphabetAsImage[alphabetId][indexspec].getWidth();
                }
            }
        }
        return 0;
    }

    /**
     * Get the text width
     * @param text String text
     * @param alphabetId alphabet id
     * @param letterSpacing letter space
     * @return length
     */
    public static int getTextWidth(String text, int alphabetId, int letterSpacing) {
        // The spacing is lowered by one up front so the sum matches the drawn step of width +
        // spacing - 1. Chars found in neither table add only the spacing.
        letterSpacing--;
        int length = 0;
        for (int i = 0; i < text.length(); i++) {
            int index = 0;
            boolean special = true;
            char c = text.charAt(i);
            int letterWidth = 0;
            for (index = 0; index < alphabetAsChar[alphabetId].length; index++) {
                if (alphabetAsChar[alphabetId][index] == c) {
                    special = false;
                    letterWidth = alphabetWidth[alphabetId][index];
                    break;
                }
            }
            if (special) {
                for (index = 0; index < specialsAsChar[alphabetId].length; index++) {
                    if (specialsAsChar[alphabetId][index] == c) {
                        int indexspec = specialsAsOffset[alphabetId][index][0];
                        letterWidth = alphabetWidth[alphabetId][indexspec];
                        break;
                    }
                }
            }
            length += (letterWidth + letterSpacing);
        }
        return length - letterSpacing;
    }

    /**
     * Get the graphic text width
     * @param text byte[] text
     * @param alphabetId alphabet id
     * @param letterSpacing letter spacing
     * @return length
     */
    private static int getGraphicTextWidth(byte[] text, int alphabetId, int letterSpacing) {
        int length = 0;
        int letterWidth = 0;
        for (int i = 0; i < text.length; i++) {
            letterWidth = 0;
            // Negative bytes are specials: -1 is special 0, -2 is special 1, and so on. The width
            // comes from the special's base letter.
            if (text[i] < 0) {
                int specId = (-(text[i]) - 1);
                int indexspec = specialsAsOffset[alphabetId][specId][0];
                letterWidth = alphabetWidth[alphabetId][indexspec];
            } else {
                letterWidth = alphabetWidth[alphabetId][text[i]];
            }
            // This matches the drawing step of width + spacing - 1 per glyph. The last spacing is
            // then taken back and one pixel added. Example: widths 5 and 6 with spacing 2 give
            // (5+2-1)+(6+2-1) = 13, and 13 - 2 + 1 = 12.
            length += (letterWidth + letterSpacing - 1);
        }
        return length - letterSpacing + 1;
    }
    /**
     * Get the graphic text with
     * @param textId id in text array
     * @param lineId line id
     * @return length
     */
    public static int getGraphicTextWidth(int textId, int lineId) {
        int length = 0;
        int alphabetId;
        int spacing;
        byte[] text;
        if (textId >= 1000) {
            textId -= 1000;
            alphabetId = langsAlphabetIndex[textId];
            spacing = langsLetterSpacing[textId];
            text = langsAsOffset[textId][lineId];
        } else {
            alphabetId = alphabetIndex[textId];
            spacing = letterSpacing[textId];
            text = textAsOffset[textId][lineId];
        }
        int letterWidth = 0;
        for (int i = 0; i < text.length; i++) {
            letterWidth = 0;
            if (text[i] < 0) {
                int specId = (-(text[i]) - 1);
                int indexspec = specialsAsOffset[alphabetId][specId][0];
                letterWidth = alphabetWidth[alphabetId][indexspec];
            } else {
                letterWidth = alphabetWidth[alphabetId][text[i]];
            }
            length += (letterWidth + spacing - 1);
        }
        return length - spacing + 1;
    }

    /**
     * Get graphic text height
     * @param textId text id
     * @param lineSpacing line space
     * @return int height
     */
    public static int getGraphicTextHeight(int textId, int lineSpacing) {
        int _height;
        if (textId >= 1000) {
            textId -= 1000;
            int alphabetId = langsAlphabetIndex[textId];
            // The height is lines x (font height + line spacing), which includes the spacing after
            // the last line. Example: 3 lines of height 10 with spacing 2 give 36.
            _height = (langsAsOffset[textId].length * fontHeight[alphabetId] + langsAsOffset[textId].length * lineSpacing);
        } else {
            int alphabetId = alphabetIndex[textId];
            _height = (textAsOffset[textId].length * getFontHeight(textId) + textAsOffset[textId].length * lineSpacing);
        }
        return _height;
    }

    public static int getLangsNumber() {
        return langsAsOffset.length;
    }

    /**
     * @param id
     * @return int length
     */
    public static int getLinesNum(int id) {
        return textAsOffset[id].length;
    }

    /**
     * @param textId
     * @return alphabet id
     */
    public static int getAlphabetId(int textId) {
        return alphabetIndex[textId];
    }

    /**
     * @param textId
     * @return letter space
     */
    public static int getLetterSpacing(int textId) {
        return letterSpacing[textId];
    }

    /**
     * Get the font height
     * @param ID
     * @return fontheight
     */
    public static int getFontHeight(int ID) {
        if (ID >= 1000) {
            return fontHeight[langsAlphabetIndex[(ID - 1000)]];
        }
        return fontHeight[alphabetIndex[ID]];
    }

    public static int getFontHeightByAlphabetId(int alphabetId) {
        return fontHeight[alphabetId];
    }

    public static String getStringFromOffsets(int textId) {
        String endString = "";
        for (int i = 0; i < textAsOffset[textId].length; i++) {
            // Every line, including the last, is followed by one space.
            endString += (getStringFromOffsets(textId, i) + " ");
        }
        return endString;
    }

    /**
     * get string from offsets
     * @param textId id in text array
     * @param lineId
     * @return String
     */
    public static String getStringFromOffsets(int textId, int lineId) {
        String endString = "";
        int alphabetId = alphabetIndex[textId];
        for (int i = 0; i < textAsOffset[textId][lineId].length; i++) {
            // Offsets map back to chars by the same rule as drawing: b >= 0 indexes the alphabet,
            // and b < 0 indexes specialsAsChar at -b - 1.
            if (textAsOffset[textId][lineId][i] >= 0) {
                endString += alphabetAsChar[alphabetId][textAsOffset[textId][lineId][i]];
            } else {
                int index = (-textAsOffset[textId][lineId][i]) - 1;
                endString += specialsAsChar[alphabetId][index];
            }
        }
        return endString;
    }

    /**
     * get text offset width
     * @param text byte[] text
     * @param alphabetId alphabet id
     * @param letterSpacing letter space
     * @return int length 
     */
    public static int getTextAsOffsetWidth(byte[] text, int alphabetId, int letterSpacing) {
        int length = 0;
        for (int i = 0; i < text.length; i++) {
            int letterWidth = 0;
            if (text[i] < 0) {//Special
                int specId = (-(text[i]) - 1);
                int indexspec = specialsAsOffset[alphabetId][specId][0];
                letterWidth = alphabetWidth[alphabetId][indexspec];
            } else {
                letterWidth = alphabetWidth[alphabetId][text[i]];
            }
            length += (letterWidth + letterSpacing - 1);
        }
        return length - letterSpacing + 1;
    }

    /**
     * get lines cnt in target window
     * @param textId text id
     * @param x xPosition
     * @param y yPosition
     * @param wX Window X
     * @param wY Window Y
     * @param wWidth windowWidth
     * @param wHeight windowHeight
     * @param anchor anchor
     * @return int length
     */
    public static int getLinesCntFromWindow(int textId, int x, int y, int wX, int wY, int wWidth, int wHeight, int anchor) {
        // This computes the same wrap width as drawComposedTextInWindow, so the count matches the
        // lines that method splits and draws.
        int splitWidth = wWidth - x;
        if (anchor == Graphics.RIGHT) {
            splitWidth = x;
        } else if (anchor == Graphics.HCENTER) {
            splitWidth = Math.min(x, wWidth - x) << 1;
        }
        return splitGraphicText(textId, splitWidth, false).length;
    }

    public static byte getSeparatorIndex(char separatorAsChar, int alphabetId) {
        for (int i = 0; i < alphabetAsChar[alphabetId].length; i++) {
            if (alphabetAsChar[alphabetId][i] == separatorAsChar) {
                return (byte) i;
            }
        }
        // When the char is not in the alphabet, -1 is returned.
        return -1;
    }

    /**
     * get split graphic text
     * @param textId text id
     * @param maxWidth maximal box width
     * @param remember destination remember
     * @return text
     */
    public static byte[][] splitGraphicText(int textId, int maxWidth, boolean remember) {
        int alphabetId = alphabetIndex[textId];
        byte separator = getSeparatorIndex(' ', alphabetId);
        int linesCnt = textAsOffset[textId].length;
        int letterspace = letterSpacing[textId];
        // The width of a space is measured as a one-glyph offset line, so it follows the same
        // width rule as words.
        byte[] tmp = new byte[1];
        tmp[0] = separator;
        int separatorWidth = getTextAsOffsetWidth(tmp, alphabetId, letterspace);
        tmp = null;
        Vector afterSplit = new Vector();
        for (int i = 0; i < linesCnt; i++) {
            // Lines that already fit are kept as they are. A line with a single word is kept even
            // when it is wider than maxWidth.
            if (getTextAsOffsetWidth(textAsOffset[textId][i], alphabetId, letterspace) <= maxWidth) {
                afterSplit.addElement(textAsOffset[textId][i]);
            } else {
                byte[][] words = splitTextAsOffset(textAsOffset[textId][i], separator);
                if (words.length == 1) {
                    afterSplit.addElement(textAsOffset[textId][i]);
                } else {
                    byte[] newWord = words[0];
                    for (int j = 1; j < words.length; j++) {
                        byte[] word = words[j];
                        // Words are packed greedily. A word joins the current line only if the
                        // line width, the word width and one separator width together fit in
                        // maxWidth.
                        if (getTextAsOffsetWidth(newWord, alphabetId, letterspace)
                                + getTextAsOffsetWidth(word, alphabetId, letterspace)
                                + separatorWidth <= maxWidth) {
                            // add previous word and this;
                            byte[] bothWords = new byte[newWord.length + word.length + 1];
                            System.arraycopy(newWord, 0, bothWords, 0, newWord.length);
                            bothWords[newWord.length] = separator;
                            System.arraycopy(word, 0, bothWords, newWord.length + 1, word.length);
                            newWord = new byte[bothWords.length];
                            System.arraycopy(bothWords, 0, newWord, 0, bothWords.length);
                        } else {
                            // store the line and start a new one with this word
                            afterSplit.addElement(newWord);
                            newWord = words[j];
                        }
                    }
                    // The last line being built is added unless it is empty.
                    if (newWord.length > 0) {
                        afterSplit.addElement(newWord);
                    }

                }
            }
        }
        byte[][] textAfterSplit = new byte[afterSplit.size()][];
        for (int i = 0; i < afterSplit.size(); i++) {
            byte[] newLine = (byte[]) afterSplit.elementAt(i);
            textAfterSplit[i] = new byte[newLine.length];
            textAfterSplit[i] = newLine;
        }
        // With remember, the text's lines are replaced by the split ones. Later draws, line counts
        // and further splits then work on the split lines.
        if (remember) {
            textAsOffset[textId] = textAfterSplit;
        }
        afterSplit = null;
        return textAfterSplit;
    }

    /**
     * get splitted system text
     * @param textId text id
     * @param maxWidth max width
     * @param letterWidth letter width
     * @param letterSpacing letter spacing
     * @param remember destination remember
     * @return String
     */
    public static String[] splitSystemText(int textId, int maxWidth, int letterWidth, int letterSpacing, boolean remember) {
        int linesCnt = textAsString[textId].length;
        Vector afterSplit = new Vector();
        for (int i = 0; i < linesCnt; i++) {
            // System text is measured with a fixed advance per char. Example: 10 chars at
            // letterWidth 5 and spacing 1 take 60 pixels.
            if (textAsString[textId][i].length() * (letterSpacing + letterWidth) <= maxWidth) {
                afterSplit.addElement(textAsString[textId][i]);
            } else {
                String[] wordsOfLine = splitWord(textAsString[textId][i]);
                if (wordsOfLine.length == 1) {
                    afterSplit.addElement(textAsString[textId][i]);
                } else {
                    String newWord = wordsOfLine[0];
                    for (int w = 1; w < wordsOfLine.length; w++) {
                        if ((newWord.length() + wordsOfLine[w].length() + 1) * (letterSpacing + letterWidth) <= maxWidth) {
                            newWord = newWord + " " + wordsOfLine[w];
                        } else {
                            // store the line and start a new one with this word
                            afterSplit.addElement(newWord);
                            newWord = wordsOfLine[w];
                        }
                    }
                    // newWord is never null here, so the last line being built is always added.
                    if (newWord != null) {
                        afterSplit.addElement(newWord);
                    }

                }
            }
        }
        String[] textAfterSplit = new String[afterSplit.size()];
        for (int i = 0; i < afterSplit.size(); i++) {
            String newLine = (String) afterSplit.elementAt(i);
            textAfterSplit[i] = newLine;
        }
        if (remember) {
            textAsString[textId] = textAfterSplit;
        }
        return textAfterSplit;
    }

    public static String[] split(String text, char sep, boolean separatorInclude) {
        Vector vector = new Vector();
        String word = new String();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != sep) {
                word += c;
            } else {
                if (separatorInclude) {
                    word += c;
                }
                vector.addElement(word);
                word = new String();
            }
        }
        if (word.length() != 0) {
            vector.addElement(word);
        }
        String result[] = new String[vector.size()];
        for (int i = 0; i < vector.size(); i++) {
            result[i] = (String) vector.elementAt(i);
        }
        return result;
    }

    public static String[] splitText(String text, int maxWidth,
            int alphabetId, int letterSpacing, char sep, boolean sepIncl) {
        String textToSplit[] = split(text, sep, sepIncl);
        int separatorWidth = getTextWidth(" ", alphabetId, letterSpacing);
        Vector afterSplit = new Vector();
        for (int i = 0; i < textToSplit.length; i++) {
            // Each piece from split is handled like a line. If it is too wide it is rewrapped at
            // spaces, using the width of one space as the gap.
            if (getTextWidth(textToSplit[i], alphabetId, letterSpacing) <= maxWidth) {
                afterSplit.addElement(textToSplit[i]);
            } else {
                String wordsOfLine[] = splitWord(textToSplit[i]);
                if (wordsOfLine.length == 1) {
                    afterSplit.addElement(textToSplit[i]);
                } else {
                    String newWord = wordsOfLine[0];
                    for (int w = 1; w < wordsOfLine.length; w++) {
                        if (getTextWidth(newWord, alphabetId, letterSpacing)
                                + getTextWidth(wordsOfLine[w], alphabetId, letterSpacing)
                                + separatorWidth <= maxWidth) {
                            newWord = newWord + " " + wordsOfLine[w];
                        } else {
                            // store the line and start a new one with this word
                            afterSplit.addElement(newWord);
                            newWord = wordsOfLine[w];
                        }
                    }
                    if (newWord != null) {
                        afterSplit.addElement(newWord);
                    }
                }
            }
        }
        String[] textAfterSplit = new String[afterSplit.size()];
        for (int i = 0; i < afterSplit.size(); i++) {
            String newLine = (String) afterSplit.elementAt(i);
            textAfterSplit[i] = newLine;
        }
        return textAfterSplit;
    }

    /**
     * split a line into words at spaces
     * @param text string line
     * @return words
     */
    private static String[] splitWord(String text) {
        Vector vector = new Vector();
        boolean splitWhenSpace = false;
        String word = new String();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != ' ') {
                word += c;
                splitWhenSpace = true;
            } else if (splitWhenSpace && c == ' ') {  // jesli przed poprzednim znakiem byl zwykly (ascii) znak adodaj slowo
                vector.addElement(word);
                splitWhenSpace = false;
                word = new String();
            } else {
                word += c;
                splitWhenSpace = false;
            }
        }
        if (word.length() != 0) {
            vector.addElement(word);
        }
        String result[] = new String[vector.size()];
        for (int i = 0; i < vector.size(); i++) {
            result[i] = (String) vector.elementAt(i);
        }
        return result;
    }

    /**
     * podzieli referowany bajt. tablice na tablice X,Y ze znakiem podzialu(zwykle spacja) 
     * w miejscu podzialu
     * @param text byte[] texto
     * @param separator byte separator
     * @return byte[][] splittedText
     */
    private static byte[][] splitTextAsOffset(byte[] text, byte separator) {
        Vector afterSplit = new Vector();
        Vector word = new Vector();
        boolean splitWhenSeparator = false;
        for (int i = 0; i < text.length; i++) {
            if (text[i] != separator) {
                word.addElement(new Byte(text[i]));
                splitWhenSeparator = true;
            } else if (splitWhenSeparator && text[i] == separator) {  // jesli przed poprzednim znakiem byl zwykly (ascii) znak adodaj slowo
                afterSplit.addElement(word);
                word = new Vector();
                splitWhenSeparator = false;
            } else {
                word.addElement(new Byte(text[i]));
                splitWhenSeparator = false;
            }

        }
        if (word.size() != 0) {
            afterSplit.addElement(word);
        }
        byte[][] splittedText = new byte[afterSplit.size()][];
        for (int i = 0; i < afterSplit.size(); i++) {
            word = null;
            word = (Vector) afterSplit.elementAt(i);
            splittedText[i] = new byte[word.size()];
            for (int j = 0; j < word.size(); j++) {
                splittedText[i][j] = ((Byte) word.elementAt(j)).byteValue();
            }
        }
        word = null;
        afterSplit = null;
        return splittedText;
    }

    /**
     * count graphic text line (main internal method);
     * draws the offsets of a line char by char
     * @param letterSpace
     * @param fontWidth
     * @param alphabetId
     * @param text byte[] formula
     * @param g
     * @param x xPosition
     * @param y yPosition
     */
    public static void countGraphicTextLine(int letterSpace, int fontWidth,
            int alphabetId, byte[] text, Graphics g, int x, int y) {
        for (int i = 0; i < text.length; i++) {
            int width;
            // The offset encoding is the same as in the width functions: b >= 0 indexes the
            // alphabet, and b < 0 means special -b - 1.
            if (text[i] < 0) {
                // Rysowanie specjala
                width = drawSpecialChar(i, x, y, alphabetId, -(text[i]) - 1, g);
            } else {
                width = drawChar(i, x, y, alphabetId, text[i], g);
            }
            x += (width + letterSpace);
        }
    }

    /**
     * decode Text
     * @param text String text 
     * @return char[] decode
     */
    private static char[] decodeText(String text) {
        char[] decode = new char[text.length()];
        for (char f = 0; f < text.length(); f++) {
            // Char i of the stored string is XORed with i, the same scheme as the alphabet tables.
            decode[f] = (char) (text.charAt(f) ^ f);
        }
        return decode;
    }

    /**
     * Text to offsets
     * @param text Stringed text to translated
     * @param alphabetId alphabetINDEX
     * @return byte[] textInOffsets
     */
    public static byte[] textToOffsets(String text, int alphabetId) {
        int textLength = text.length();
        byte[] textInOffsets = new byte[textLength];
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int index;
            // A char is looked up only among the plain alphabet chars, not the specials.
            for (index = 0; index < alphabetAsChar[alphabetId].length; index++) {
                if (alphabetAsChar[alphabetId][index] == c) {
                    break;
                }
            }
            textInOffsets[i] = (byte) index;
        }
        return textInOffsets;
    }
}
