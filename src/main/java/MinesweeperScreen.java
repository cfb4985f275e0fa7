/*
 * Runs two grid games on a 176 by 208 screen: a fleet game in which two boards each receive the
 * ten ships of shipSizes and players then take turns firing at the other board, and a puzzle in
 * which a stored solution, picked at random from a resource file, must be rebuilt by marking cells
 * so that each line matches its printed total. startGame or load builds the board arrays.
 * handleKey and tick turn key presses, held-key repeat, the shot animation and the computer side
 * into calls to handleAction. paint draws whichever layer is on top: menu, options, result,
 * handover panel, help legend or the board. The boards, line totals, flags, turn, game phase and
 * shot-animation fields are static, so every instance shares one game and reset clears it for all
 * of them; save and load must write and read the same field order, and a board has to exist before
 * play input or board drawing reaches cells.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class MinesweeperScreen
{
    /**
     * The fleet is ten ships covering 4+3+3+2+2+2+1+1+1+1 = 20 cells; placeShip puts a ship of
     * shipSizes[k] into slot k of ships[board], so slots run largest first.
     */
    public static final int[] shipSizes = new int[]{ 4, 3, 3, 2, 2, 2, 1, 1, 1, 1 };
    /**
     * Slot of the ship currently being placed; its size drives clampCursor, canPlace,
     * canPlaceWithMargin, clearShipArea, placeShip and the ship drawn by drawSelection.
     */
    private int shipIndex;
    /**
     * 0 selects the fleet game with two boards of ships, 1 the counted-mark puzzle; startGame
     * branches on it, and so do input handling, the clock and drawing.
     */
    private int kind;
    /**
     * With 1, tick plays board 1 by itself through autoPlace and chooseFreeCell; with 2, both
     * boards take key input and every board switch raises intro as a handover panel.
     */
    private static int variant;
    /**
     * Board whose turn it is: placement writes into this board, while shots are written into
     * otherBoard().
     */
    private static int activeBoard;
    public int level;
    public int difficulty;
    /**
     * Fleet game phase: 0 placing ships, 1 aiming at the other board, 2 looking at one's own
     * board. The puzzle starts with 3, which none of the fleet-game branches tests.
     */
    private static int state;
    /**
     * Set by checkWin once either fleet has no unsunk ship, or by checkComplete when every puzzle
     * line is right; in the fleet game finished follows only when the shot animation ends.
     */
    private boolean won;
    /**
     * True when checkComplete stored this time as the best for the level and difficulty; passed to
     * GameMain.applyChoice and shown on the result panel.
     */
    private boolean newRecord;
    /**
     * Stops the clock, key repeat and the computer side in tick and routes confirm keys to the
     * end-of-game handling in handleAction.
     */
    private boolean finished;
    /**
     * Set by revealAll; like finished it freezes tick and waits for a confirm key before leaving.
     */
    private boolean revealed;
    /**
     * A panel that must be confirmed away before play continues; tick keeps the clock still while
     * it is up.
     */
    private boolean intro;
    /**
     * Help legend opened by code 512; the next 1024, 256 or 512 closes it and no other action runs
     * meanwhile, though the clock keeps running.
     */
    private boolean waitingInput;
    public boolean inMenu;
    public boolean inOptions;
    /**
     * Grows on every tick, menus included; drawCell divides it by 100 to pick the blink frame of
     * flagged cells.
     */
    public static int elapsedTicks;
    /**
     * Sum of tick deltas while play is live; divided by 1000 before formatTime and before
     * comparison with best times.
     */
    private int timeMillis;
    private String timeText;
    /**
     * Counts down from 30000; when it reaches zero tick calls GameMain.playTick and adds 30000
     * back, so an overshoot carries into the next period.
     */
    private int timerCounter;
    private static int cooldown;
    /**
     * Movement code being held for auto-repeat; -1 switches repeat off because tick only repeats
     * while it is zero or more.
     */
    private int lastKey;
    /**
     * Time since the press or since the last repeat, compared with 250 before the first repeat and
     * 100 after it.
     */
    private int keyHoldTicks;
    private boolean keyRepeating;
    /**
     * While true a shot animation is playing: handleAction drops all input and tick only advances
     * hintTimer until computeHintBonus is passed.
     */
    private static boolean hintActive;
    /**
     * Elapsed time of that animation; divided by 100 it gives the frame drawHint shows.
     */
    private static int hintTimer;
    /**
     * Board coordinates of the shot being animated; drawCells skips that cell so only the
     * animation is drawn there.
     */
    private static int hintRow;
    private static int hintCol;
    /**
     * Whether the animated shot hit; it picks the animation and its length, and a miss passes the
     * turn when the animation ends.
     */
    private static boolean hintBonus;
    /**
     * Pixel position of cell (0,0): cell (x, y) is drawn at offsetX + 15x, offsetY + 15y.
     */
    public static int offsetX;
    public static int offsetY;
    /**
     * Vertical shift added to offsetY by setBoardSize and used as the background's y, so grid and
     * background move together; the constructor sets it to -6.
     */
    private static int offsetAdjust;
    /**
     * Cursor cell as (first index, second index) into cells[board]; the first index runs across
     * the screen.
     */
    private int cursorX;
    private int cursorY;
    /**
     * When true a ship being placed extends along the second index, down the screen, otherwise
     * along the first; moveCursor flips it on code 1024.
     */
    private boolean rotated;
    // Battle: one board per player (0 empty, 1 ship, 2 miss, 3 hit). Puzzle: [0] solution, [1] player's marks.
    private static byte[][][] cells;
    /**
     * Puzzle total of solution cells for each second index, printed right of the grid;
     * computeCounts fills it from cells[0].
     */
    private static byte[] colCounts;
    /**
     * Puzzle total of solution cells for each first index, printed under the grid; computeCounts
     * fills it from cells[0].
     */
    private static byte[] rowCounts;
    /**
     * Puzzle cells whose mark 2 breaks a shape rule or lies in an overfull line; updateMarks
     * rebuilds it from scratch and drawCell blinks an overlay on them.
     */
    private static boolean[][] flagged;
    /**
     * Cells given by the loaded puzzle: handleAction never changes their marks and drawCounts
     * outlines them.
     */
    private static boolean[][] probed;
    /**
     * ships[board][slot], parallel to shipSizes; a null slot is a ship not yet placed or one taken
     * back by clearShipArea.
     */
    private Ship[][] ships;
    /**
     * The computer's pool of board-0 cells it has not fired at, as parallel coordinate arrays with
     * freeCount live entries; removals move the last entry into the gap, so order is not kept.
     */
    private byte[] freeX;
    private byte[] freeY;
    private int freeCount;
    /**
     * ScrollList panels shown in front of the board when a game starts with the menu flag:
     * overlayA while inMenu, overlayB while inOptions.
     */
    private ScrollList overlayA;
    private ScrollList overlayB;
    public ImageSet images;
    public static AnimationSet sprites;
    /**
     * Copy of the board height chosen in setBoardSize; the help legend reads 6 to list a smaller
     * fleet for that puzzle size.
     */
    public int difficultyCode = 6;
    /**
     * Puzzle only: the first confirm after solving sets it, which makes drawBoard show the result
     * panel; the next confirm leaves through GameMain.applyChoice.
     */
    public boolean hintShown = false;
    /**
     * 0, 1 or 2 for board widths 6, 8 and 10.
     */
    public int sizeIndex = 0;
    /**
     * Last code seen by moveCursor and how many times in a row it came; they let moveCursor
     * swallow the two repeats that follow a move, and onKeyReleased clears both.
     */
    public int lastInput = 0;
    public int repeatCount = 0;

    static
    {
        new StringBuffer();
    }

    /**
     * Fonts load before the sprite and image sets; sprites is static, so building another instance
     * replaces the set every instance draws with.
     */
    public MinesweeperScreen()
    {
        initResources();
        sprites = new AnimationSet(GameMain.midlet, "gfx.ani", "gfx.bgs", null, true, 176, 208);
        images = new ImageSet(GameMain.midlet, "e", null);
        offsetAdjust = -6;
    }

    /**
     * Counts cells of the solution board greater than zero, per first index into rowCounts and per
     * second index into colCounts; both arrays must already have the board's lengths.
     */
    private static void computeCounts()
    {
        for (int i = 0; i < cells[0].length; ++i)
        {
            int n = 0;
            for (int j = 0; j < cells[0][0].length; ++j)
            {
                if (cells[0][i][j] > 0)
                {
                    ++n;
                }
            }
            rowCounts[i] = (byte)n;
        }
        // Same count with the loops swapped, so each colCounts entry sums one second index over
        // all first indices.
        for (int i = 0; i < cells[0][0].length; ++i)
        {
            int n = 0;
            for (int j = 0; j < cells[0].length; ++j)
            {
                if (cells[0][j][i] > 0)
                {
                    ++n;
                }
            }
            colCounts[i] = (byte)n;
        }
    }

    /**
     * Reads one puzzle from resource s: a leading count byte, then count grids of n*n2 bytes each,
     * stored with the second index as the outer loop.
     */
    private void loadBoard(final String s, final int n, final int n2)
    {
        final InputStream resourceAsStream = GameMain.midlet.getClass().getResourceAsStream(s);
        try
        {
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            // Picks a puzzle number between 0 and count-1 and skips the grids before it; for an 8
            // by 8 file and puzzle 3 that is 8*8*3 = 192 bytes.
            final int n3 = n * n2 * GameMain.randomInt(0, dataInputStream.readByte() - 1);
            dataInputStream.skipBytes(n3);
            for (int i = 0; i < n2; ++i)
            {
                for (int j = 0; j < n; ++j)
                {
                    final byte byte1;
                    // Codes: 1 is an open cell and 2 a ship cell, both starting with mark 1 and
                    // editable; -1 is a given open cell and -2 a given ship cell already marked 2;
                    // any other byte leaves the cell as allocated.
                    if ((byte1 = dataInputStream.readByte()) == 1)
                    {
                        cells[0][j][i] = 0;
                        cells[1][j][i] = 1;
                        probed[j][i] = false;
                    }
                    else if (byte1 == 2)
                    {
                        cells[0][j][i] = 1;
                        cells[1][j][i] = 1;
                        probed[j][i] = false;
                    }
                    else if (byte1 == -1)
                    {
                        cells[0][j][i] = 0;
                        cells[1][j][i] = 1;
                        probed[j][i] = true;
                    }
                    else
                    {
                        if (byte1 != -2)
                        {
                            continue;
                        }
                        cells[0][j][i] = 1;
                        cells[1][j][i] = 2;
                        probed[j][i] = true;
                    }
                }
            }
            dataInputStream.close();
            // Totals are computed only after the whole grid is read; a read error jumps to the
            // empty catch, leaving totals at their allocated zeros.
            computeCounts();
        }
        catch (Exception ex)
        {}
    }

    /**
     * Centres the grid across the 176-pixel width and uses a fixed top for each height: width 8
     * gives offsetX = (176 - 120) / 2 = 28, and height 8 gives offsetY = 38 - 6 = 32 with the
     * constructor's offsetAdjust.
     */
    private void setBoardSize(int n, int n2)
    {
        offsetX = (176 - n * 15) / 2;
        if (n2 == 6)
        {
            offsetY = 53;
            this.difficultyCode = 6;
        }
        else if (n2 == 8)
        {
            offsetY = 38;
            this.difficultyCode = 8;
        }
        else if (n2 == 10)
        {
            offsetY = 23;
            this.difficultyCode = 10;
        }
        // Heights other than 6, 8 or 10 keep the previous offsetY and difficultyCode, and
        // offsetAdjust is still added on top.
        offsetY += offsetAdjust;
    }

    /**
     * Drops every board array so the next game allocates fresh ones; most of these fields are
     * static, so the board is emptied for every instance.
     */
    public final void reset()
    {
        cells = null;
        flagged = null;
        probed = null;
        ships = null;
        rowCounts = null;
        colCounts = null;
        freeX = null;
        freeY = null;
        freeCount = 0;
        this.overlayA = null;
        this.overlayB = null;
    }

    /**
     * Returns to a fresh session: no result, no panels, no shot animation, a full clock period,
     * repeat idle with lastKey 0, cursor at (0,0) and ships horizontal.
     */
    private void clearState()
    {
        this.won = false;
        this.finished = false;
        this.revealed = false;
        this.intro = false;
        this.inMenu = false;
        this.inOptions = false;
        hintActive = false;
        hintTimer = 0;
        hintRow = 0;
        hintCol = 0;
        hintBonus = false;
        this.timerCounter = 30000;
        this.elapsedTicks = 0;
        this.cooldown = 0;
        this.lastKey = 0;
        this.keyHoldTicks = 0;
        this.keyRepeating = false;
        this.cursorX = 0;
        this.cursorY = 0;
        this.rotated = false;
    }

    /**
     * n and n2 are the board's first- and second-index sizes; b opens the menu overlays before
     * play.
     */
    public final void startGame(final int kind, final int variant, final int difficulty, final int level, final int n, final int n2, final boolean b)
    {
        this.hintShown = false;
        this.waitingInput = false;
        this.kind = kind;
        this.variant = variant;
        this.level = level;
        this.difficulty = difficulty;
        this.activeBoard = 0;
        this.shipIndex = 0;
        // clearState runs before the board is sized and allocated, so the cursor starts at (0,0)
        // of the new board.
        this.clearState();
        this.timeMillis = 0;
        this.setBoardSize(n, n2);
        // 3 keeps the puzzle outside every fleet phase that handleAction and the drawing methods
        // test.
        this.state = ((kind == 0) ? 0 : 3);
        this.cells = new byte[2][n][n2];
        if (kind == 0)
        {
            this.ships = new Ship[2][MinesweeperScreen.shipSizes.length];
            // Fills the computer's pool with every cell in order, n*n2 entries; 100 for a 10 by 10
            // board, which still fits the signed byte save writes for the count.
            if (this.variant == 1)
            {
                this.freeX = new byte[n * n2];
                this.freeY = new byte[n * n2];
                this.freeCount = n * n2;
                int n3 = 0;
                for (int n4 = 0; n4 < n; ++n4)
                {
                    for (int n5 = 0; n5 < n2; ++n5)
                    {
                        this.freeX[n3] = (byte)n4;
                        this.freeY[n3] = (byte)n5;
                        ++n3;
                    }
                }
            }
            else
            {
                // Variants other than 1 open on the intro panel, so placement input waits until it
                // is confirmed.
                this.intro = true;
            }
            // Both branches start the music; only the overlays and the menu flags differ.
            if (b)
            {
                this.overlayA = new ScrollList(4, null, GameMain.lineGap, 3, true);
                this.overlayB = new ScrollList(5, null, GameMain.lineGap, 3, true);
                this.inMenu = true;
                this.inOptions = false;
                playMusic();
            }
            else
            {
                this.overlayA = null;
                this.overlayB = null;
                this.inMenu = false;
                this.inOptions = false;
                playMusic();
            }
            // The fleet game returns before the puzzle arrays are made, so rowCounts, flagged and
            // probed keep whatever an earlier game or reset left there.
            return;
        }
        // These must exist before loadBoard, which writes probed and fills the totals through
        // computeCounts.
        this.rowCounts = new byte[n];
        this.colCounts = new byte[n2];
        this.flagged = new boolean[n][n2];
        this.probed = new boolean[n][n2];
        // The resource is chosen by difficulty (prefix e, m or h) and by width n only; any other
        // combination loads nothing and the board stays all zero.
        if (difficulty == 0 && n == 6)
        {
            this.loadBoard("e6x6", n, n2);
        }
        if (difficulty == 0 && n == 8)
        {
            this.loadBoard("e8x8", n, n2);
        }
        if (difficulty == 0 && n == 10)
        {
            this.loadBoard("e10x10", n, n2);
        }
        if (difficulty == 1 && n == 6)
        {
            this.loadBoard("m6x6", n, n2);
        }
        if (difficulty == 1 && n == 8)
        {
            this.loadBoard("m8x8", n, n2);
        }
        if (difficulty == 1 && n == 10)
        {
            this.loadBoard("m10x10", n, n2);
        }
        if (difficulty == 2 && n == 6)
        {
            this.loadBoard("h6x6", n, n2);
        }
        if (difficulty == 2 && n == 8)
        {
            this.loadBoard("h8x8", n, n2);
        }
        if (difficulty == 2 && n == 10)
        {
            this.loadBoard("h10x10", n, n2);
        }
        if (n == 6)
        {
            this.sizeIndex = 0;
        }
        if (n == 8)
        {
            this.sizeIndex = 1;
        }
        if (n == 10)
        {
            this.sizeIndex = 2;
        }
        // Puzzle overlays use list ids 0 and 1, the fleet game 4 and 5.
        if (b)
        {
            this.overlayA = new ScrollList(0, null, GameMain.lineGap, 3, true);
            this.overlayB = new ScrollList(1, null, GameMain.lineGap, 3, true);
            this.inMenu = true;
            this.inOptions = false;
            playMusic();
        }
        else
        {
            this.overlayA = null;
            this.overlayB = null;
            this.inMenu = false;
            this.inOptions = false;
            playMusic();
        }
    }

    public static void initResources()
    {
        TextRenderer.loadFont(2, 176, true);
        TextRenderer.loadFont(0, 176, true);
        TextRenderer.loadFont(1, 176, true);
        TextRenderer.loadFont(4, 176, true);
        TextRenderer.loadFont(5, 176, true);
    }

    public static void playMusic()
    {
        GameMain.startMusic(0, true);
    }

    public static boolean isReady()
    {
        return true;
    }

    /**
     * Record layout: nine bytes (ship slot, kind, variant, active board, level, two sizes,
     * difficulty, phase), the clock as an int, both boards in [board][first][second] order, then
     * flagged, probed, the totals and the ships each behind a presence flag, and last the
     * computer's pool.
     */
    public final void save(final DataOutputStream dataOutputStream)
    {
        try
        {
            dataOutputStream.writeByte((byte)this.shipIndex);
            dataOutputStream.writeByte((byte)this.kind);
            dataOutputStream.writeByte((byte)this.variant);
            dataOutputStream.writeByte((byte)MinesweeperScreen.activeBoard);
            dataOutputStream.writeByte((byte)this.level);
            dataOutputStream.writeByte((byte)this.cells[0].length);
            dataOutputStream.writeByte((byte)this.cells[0][0].length);
            dataOutputStream.writeByte((byte)this.difficulty);
            dataOutputStream.writeByte((byte)this.state);
            dataOutputStream.writeInt(this.timeMillis);
            // Both boards are written in either game; in the puzzle they are the solution and the
            // marks.
            for (int i = 0; i < this.cells.length; ++i)
            {
                for (int j = 0; j < this.cells[i].length; ++j)
                {
                    for (int k = 0; k < this.cells[i][j].length; ++k)
                    {
                        dataOutputStream.writeByte(this.cells[i][j][k]);
                    }
                }
            }
            if (this.flagged != null)
            {
                dataOutputStream.writeBoolean(true);
                for (int l = 0; l < this.flagged.length; ++l)
                {
                    for (int n = 0; n < this.flagged[l].length; ++n)
                    {
                        dataOutputStream.writeBoolean(this.flagged[l][n]);
                    }
                }
            }
            else
            {
                dataOutputStream.writeBoolean(false);
            }
            if (MinesweeperScreen.probed != null)
            {
                dataOutputStream.writeBoolean(true);
                for (int n2 = 0; n2 < MinesweeperScreen.probed.length; ++n2)
                {
                    for (int n3 = 0; n3 < MinesweeperScreen.probed[n2].length; ++n3)
                    {
                        dataOutputStream.writeBoolean(MinesweeperScreen.probed[n2][n3]);
                    }
                }
            }
            else
            {
                dataOutputStream.writeBoolean(false);
            }
            // Only presence is stored for the totals; load recomputes them from the solution
            // board.
            dataOutputStream.writeBoolean(MinesweeperScreen.rowCounts != null);
            // Each ship slot gets its own presence flag so a half-placed fleet round-trips;
            // Ship.save writes the ship itself.
            if (this.ships != null)
            {
                dataOutputStream.writeBoolean(true);
                for (int n4 = 0; n4 < this.ships.length; ++n4)
                {
                    for (int n5 = 0; n5 < this.ships[n4].length; ++n5)
                    {
                        dataOutputStream.writeBoolean(this.ships[n4][n5] != null);
                        if (this.ships[n4][n5] != null)
                        {
                            this.ships[n4][n5].save(dataOutputStream);
                        }
                    }
                }
            }
            else
            {
                dataOutputStream.writeBoolean(false);
            }
            // The pool holds at most n*n2 entries, 100 on a 10 by 10 board, which is inside the
            // signed byte range.
            dataOutputStream.writeByte((byte)this.freeCount);
            for (int n6 = 0; n6 < this.freeCount; ++n6)
            {
                dataOutputStream.writeByte(this.freeX[n6]);
                dataOutputStream.writeByte(this.freeY[n6]);
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Reads the record written by save in the same order; clearState first resets cursor, panels,
     * key repeat and timers, none of which are stored.
     */
    public final void load(final DataInputStream dataInputStream)
    {
        this.clearState();
        try
        {
            this.shipIndex = dataInputStream.readByte();
            this.kind = dataInputStream.readByte();
            this.variant = dataInputStream.readByte();
            MinesweeperScreen.activeBoard = dataInputStream.readByte();
            this.level = dataInputStream.readByte();
            final byte byte1 = dataInputStream.readByte();
            final byte byte2 = dataInputStream.readByte();
            // Sizes come before the boards so grid offsets and array shapes are known when the
            // cells are read.
            this.setBoardSize(byte1, byte2);
            this.difficulty = dataInputStream.readByte();
            MinesweeperScreen.state = dataInputStream.readByte();
            this.timeMillis = dataInputStream.readInt();
            // The time text is rebuilt here because the result panel reads timeText without
            // formatting it itself.
            this.timeText = GameMain.formatTime(this.timeMillis / 1000);
            this.cells = new byte[2][(int)byte1][(int)byte2];
            for (int i = 0; i < this.cells.length; ++i)
            {
                for (int j = 0; j < this.cells[i].length; ++j)
                {
                    for (int k = 0; k < this.cells[i][j].length; ++k)
                    {
                        this.cells[i][j][k] = dataInputStream.readByte();
                    }
                }
            }
            if (dataInputStream.readBoolean())
            {
                this.flagged = new boolean[(int)byte1][(int)byte2];
                for (int l = 0; l < this.flagged.length; ++l)
                {
                    for (int n = 0; n < this.flagged[l].length; ++n)
                    {
                        this.flagged[l][n] = dataInputStream.readBoolean();
                    }
                }
            }
            else
            {
                this.flagged = null;
            }
            if (dataInputStream.readBoolean())
            {
                MinesweeperScreen.probed = new boolean[(int)byte1][(int)byte2];
                for (int n2 = 0; n2 < MinesweeperScreen.probed.length; ++n2)
                {
                    for (int n3 = 0; n3 < MinesweeperScreen.probed[n2].length; ++n3)
                    {
                        MinesweeperScreen.probed[n2][n3] = dataInputStream.readBoolean();
                    }
                }
            }
            else
            {
                MinesweeperScreen.probed = null;
            }
            // The flag only says totals existed; computeCounts rebuilds them from the loaded
            // solution board, and when it is false the old arrays stay untouched.
            if (dataInputStream.readBoolean())
            {
                MinesweeperScreen.rowCounts = new byte[(int)byte1];
                MinesweeperScreen.colCounts = new byte[(int)byte2];
                computeCounts();
            }
            if (dataInputStream.readBoolean())
            {
                this.ships = new Ship[2][MinesweeperScreen.shipSizes.length];
                for (int n4 = 0; n4 < this.ships.length; ++n4)
                {
                    for (int n5 = 0; n5 < this.ships[n4].length; ++n5)
                    {
                        if (dataInputStream.readBoolean())
                        {
                            this.ships[n4][n5] = new Ship(dataInputStream);
                        }
                    }
                }
            }
            else
            {
                this.ships = null;
            }
            // Pool arrays are sized to the stored count rather than the board, which is enough
            // because nothing in this class ever adds to the pool.
            this.freeCount = dataInputStream.readByte();
            if (this.freeCount > 0)
            {
                this.freeX = new byte[this.freeCount];
                this.freeY = new byte[this.freeCount];
                for (int n6 = 0; n6 < this.freeCount; ++n6)
                {
                    this.freeX[n6] = dataInputStream.readByte();
                    this.freeY[n6] = dataInputStream.readByte();
                }
            }
        }
        catch (Exception ex)
        {}
        // Runs even when reading stopped part way, so a resumed two-player game opens on the
        // handover panel.
        if (this.kind == 0 && this.variant == 2)
        {
            this.intro = true;
        }
    }

    /**
     * Length of the shot animation in tick time: the frame count of animation 11 times 100 for a
     * hit, otherwise animation 1's frame count plus five more frames of waiting, so with 8 frames
     * a miss lasts (8 + 5) * 100 = 1300.
     */
    private static int computeHintBonus()
    {
        return MinesweeperScreen.hintBonus ? (MinesweeperScreen.sprites.frameCount(11) * 100) : ((MinesweeperScreen.sprites.frameCount(1) + 5) * 100);
    }

    /**
     * True only for the cell under a running shot animation.
     */
    public static boolean isHintCell(final int n, final int n2)
    {
        return MinesweeperScreen.hintActive && n == MinesweeperScreen.hintRow && n2 == MinesweeperScreen.hintCol;
    }

    /**
     * True while the computer owns the turn in variant 1.
     */
    public static boolean isPlacingPhase()
    {
        return MinesweeperScreen.variant == 1 && MinesweeperScreen.activeBoard == 1;
    }

    public static int getState()
    {
        return MinesweeperScreen.state;
    }

    /**
     * Writes value n4 into board n at (n2, n3); positions off the board are ignored, but the board
     * index itself is not checked.
     */
    public static void setCell(final int n, final int n2, final int n3, final int n4)
    {
        if (n2 < 0 || n3 < 0 || n2 >= MinesweeperScreen.cells[n].length || n3 >= MinesweeperScreen.cells[n][n2].length)
        {
            return;
        }
        MinesweeperScreen.cells[n][n2][n3] = (byte)n4;
    }

    /**
     * Shows GameMain's sound and music items only while a puzzle is still being played, and hides
     * them in the fleet game or after the puzzle ends.
     */
    public final void updateSound()
    {
        if (this.kind == 1 && !this.finished && !this.revealed)
        {
            GameMain.soundItem.visible = true;
            GameMain.musicItem.visible = true;
        }
        else
        {
            GameMain.soundItem.visible = false;
            GameMain.musicItem.visible = false;
        }
    }

    /**
     * Back codes 2048 and 8192 unwind one layer: options go back to the menu, the menu or a
     * running game go to the main menu, or to the pause menu when GameMain.paused is set.
     */
    public final void handleKey(final int n)
    {
        if (n == 2048 || n == 8192)
        {
            this.lastKey = 0;
            if (this.inMenu)
            {
                GameMain.menuMode = 0;
                GameMain.setScreen(GameMain.mainMenu, null, 0);
                return;
            }
            if (this.inOptions)
            {
                this.inMenu = true;
                this.inOptions = false;
                return;
            }
            // The sound items are refreshed first so the pause menu shows them only for a live
            // puzzle.
            if (GameMain.paused)
            {
                this.updateSound();
                GameMain.menuMode = 0;
                GameMain.setScreen(GameMain.pauseMenu, null, 0);
                return;
            }
            GameMain.menuMode = 0;
            GameMain.setScreen(GameMain.mainMenu, null, 0);
            return;
        }
        else
        {
            if (this.inMenu)
            {
                // In the menu overlay the confirm codes 1024 and 256 move on to the options
                // overlay; every other code scrolls the list.
                if (n == 1024 || n == 256)
                {
                    this.inMenu = false;
                    this.inOptions = true;
                    return;
                }
                this.overlayA.onKey(n);
                return;
            }
            else if (this.inOptions)
            {
                // Confirm in options closes both overlays and hands the next step to GameMain:
                // finishRequested for the puzzle, menuRequested for the fleet game.
                if (n == 1024 || n == 256)
                {
                    this.inMenu = false;
                    this.inOptions = false;
                    if (this.kind == 1)
                    {
                        GameMain.finishRequested = true;
                        return;
                    }
                    GameMain.menuRequested = true;
                    return;
                }
                this.overlayB.onKey(n);
                return;
            }
            else
            {
                // The press acts at once; only the eight movement codes are then recorded for
                // repeat, so confirm, rotate and help keys fire once per press.
                this.handleAction(n);
                if (n == 1 || n == 16 || n == 32 || n == 2 || n == 64 || n == 128 || n == 4 || n == 8)
                {
                    this.lastKey = n;
                    this.keyHoldTicks = 0;
                    this.keyRepeating = false;
                    return;
                }
                return;
            }
        }
    }

    /**
     * -1 stops tick's repeat until a new movement press arrives.
     */
    public final void resetKeys()
    {
        this.lastKey = -1;
        this.keyHoldTicks = 0;
        this.keyRepeating = false;
    }

    /**
     * Clears moveCursor's repeat filter so the next press moves at once; in an overlay the list's
     * scroll speed is reset instead of stopping repeat.
     */
    public final void onKeyReleased(final int n)
    {
        this.repeatCount = 0;
        this.lastInput = 0;
        if (this.inMenu)
        {
            this.overlayA.resetSpeed();
            return;
        }
        if (this.inOptions)
        {
            this.overlayB.resetSpeed();
            return;
        }
        this.lastKey = -1;
        this.keyRepeating = false;
    }

    /**
     * Drops ships at random on board 1 until placeShip, after the last slot, flips activeBoard
     * back to 0 and ends the loop; each ship's position is redrawn until canPlaceWithMargin
     * accepts it.
     */
    private void autoPlace()
    {
        while (MinesweeperScreen.activeBoard == 1)
        {
            boolean vertical;
            int n;
            int n2;
            do
            {
                vertical = GameMain.randomInt(0, 1) == 1;
                if (vertical)
                {
                    n = GameMain.randomInt(0, MinesweeperScreen.cells[0].length - 1);
                    // The start along the ship's axis leaves room for its length: on a 10-cell
                    // side a four-cell ship starts between 0 and 6. Both ranges use
                    // cells[0].length, the first-index size, for either axis.
                    n2 = GameMain.randomInt(0, MinesweeperScreen.cells[0].length - MinesweeperScreen.shipSizes[this.shipIndex]);
                }
                else
                {
                    n = GameMain.randomInt(0, MinesweeperScreen.cells[0].length - MinesweeperScreen.shipSizes[this.shipIndex]);
                    n2 = GameMain.randomInt(0, MinesweeperScreen.cells[0].length - 1);
                }
            }
            while (!this.canPlaceWithMargin(n, n2, vertical));
            this.placeShip(n, n2, vertical);
        }
    }

    /**
     * Removes one coordinate pair by moving the last live entry into its place; a pair not in the
     * pool leaves it unchanged.
     */
    private void removeFree(final int n, final int n2)
    {
        for (int i = 0; i < this.freeCount; ++i)
        {
            if (this.freeX[i] == n && this.freeY[i] == n2)
            {
                this.freeX[i] = this.freeX[this.freeCount - 1];
                this.freeY[i] = this.freeY[this.freeCount - 1];
                --this.freeCount;
                break;
            }
        }
    }

    /**
     * Removes every pool cell inside the inclusive rectangle from (n, n2) to (n3, n4).
     */
    private void removeFreeInRect(final int n, final int n2, final int n3, final int n4)
    {
        for (int i = 0; i < this.freeCount; )
        {
            if (this.freeX[i] >= n && this.freeY[i] >= n2 && this.freeX[i] <= n3 && this.freeY[i] <= n4)
            {
                // i is not advanced after a removal, because the entry just moved in from the end
                // has not been tested yet.
                this.freeX[i] = this.freeX[this.freeCount - 1];
                this.freeY[i] = this.freeY[this.freeCount - 1];
                --this.freeCount;
            }
            else
            {
                ++i;
            }
        }
    }

    // Returns the shot cell's index; a miss is encoded as -(index + 1).
    private int chooseFreeCell()
    {
        // Picks the computer's target in three tiers, fires through hitCell and prunes the pool so
        // no cell is chosen twice.
        final int other = otherBoard();
        int n = -1;
        int n2 = -1;
        // One shuffled order of the four neighbours serves the whole call, so tier two tries
        // directions in the same random order for every hit cell.
        final int[] randomOrder = this.randomOrder(4);
        for (int i = 0; i < MinesweeperScreen.cells[other].length; ++i)
        {
            for (int j = 0; j < MinesweeperScreen.cells[other][i].length; ++j)
            {
                // Tier one extends a line: with hits at (3,4) and (4,4) the scan reaches (3,4)
                // first, finds the hit at (4,4) and aims at (2,4) when that cell still holds 0 or
                // 1.
                if (MinesweeperScreen.cells[other][i][j] == 3)
                {
                    if (cellIs(other, i - 1, j, 3))
                    {
                        // Only the first matching neighbour test runs for each hit cell; if that
                        // side is already shot the scan moves on without trying the other axis.
                        if (cellIs(other, i + 1, j, 0) || cellIs(other, i + 1, j, 1))
                        {
                            n = i + 1;
                            n2 = j;
                            this.removeFree(n, n2);
                            // break leaves only the inner loop; the test after it stops the outer
                            // scan.
                            break;
                        }
                    }
                    else if (cellIs(other, i + 1, j, 3))
                    {
                        if (cellIs(other, i - 1, j, 0) || cellIs(other, i - 1, j, 1))
                        {
                            n = i - 1;
                            n2 = j;
                            this.removeFree(n, n2);
                            break;
                        }
                    }
                    else if (cellIs(other, i, j - 1, 3))
                    {
                        if (cellIs(other, i, j + 1, 0) || cellIs(other, i, j + 1, 1))
                        {
                            n = i;
                            n2 = j + 1;
                            this.removeFree(n, n2);
                            break;
                        }
                    }
                    else if (cellIs(other, i, j + 1, 3) && (cellIs(other, i, j - 1, 0) || cellIs(other, i, j - 1, 1)))
                    {
                        n = i;
                        n2 = j - 1;
                        this.removeFree(n, n2);
                        break;
                    }
                }
            }
            if (n >= 0)
            {
                break;
            }
        }
        // Tier two takes any hit cell with an unshot orthogonal neighbour, trying directions in
        // the shuffled order.
        if (n < 0)
        {
            for (int k = 0; k < MinesweeperScreen.cells[other].length; ++k)
            {
                for (int l = 0; l < MinesweeperScreen.cells[other][k].length; ++l)
                {
                    if (MinesweeperScreen.cells[other][k][l] == 3)
                    {
                        for (int n3 = 0; n3 < 4; ++n3)
                        {
                            if (randomOrder[n3] == 0 && (cellIs(other, k - 1, l, 0) || cellIs(other, k - 1, l, 1)))
                            {
                                n = k - 1;
                                n2 = l;
                                this.removeFree(n, n2);
                                break;
                            }
                            if (randomOrder[n3] == 1 && (cellIs(other, k + 1, l, 0) || cellIs(other, k + 1, l, 1)))
                            {
                                n = k + 1;
                                n2 = l;
                                this.removeFree(n, n2);
                                break;
                            }
                            if (randomOrder[n3] == 2 && (cellIs(other, k, l - 1, 0) || cellIs(other, k, l - 1, 1)))
                            {
                                n = k;
                                n2 = l - 1;
                                this.removeFree(n, n2);
                                break;
                            }
                            if (randomOrder[n3] == 3 && (cellIs(other, k, l + 1, 0) || cellIs(other, k, l + 1, 1)))
                            {
                                n = k;
                                n2 = l + 1;
                                this.removeFree(n, n2);
                                break;
                            }
                        }
                        if (n >= 0)
                        {
                            break;
                        }
                    }
                }
                if (n >= 0)
                {
                    break;
                }
            }
        }
        // Tier three takes a random pool entry and removes it by moving the last entry into its
        // place.
        if (n < 0)
        {
            final int randomInt = GameMain.randomInt(0, this.freeCount - 1);
            n = this.freeX[randomInt];
            n2 = this.freeY[randomInt];
            this.freeX[randomInt] = this.freeX[this.freeCount - 1];
            this.freeY[randomInt] = this.freeY[this.freeCount - 1];
            --this.freeCount;
        }
        // Looked up before firing so a hit can be tested for sinking afterwards; shipAt
        // dereferences every slot of the target board.
        final Ship shipAt = this.shipAt(other, n, n2);
        final boolean hitCell = this.hitCell(n, n2, shipAt);
        // After a sinking, every cell of the ship's bounding box grown by one is taken out of the
        // pool; placement only accepts ships that pass canPlaceWithMargin, so those cells cannot
        // hold another ship.
        if (hitCell && shipAt.sunk)
        {
            this.removeFreeInRect(shipAt.startCol - 1, shipAt.startRow - 1, shipAt.getMaxCol() + 1, shipAt.getMaxRow() + 1);
        }
        // On a 10 by 10 board a hit at (3,7) returns 3*10 + 7 = 37 and a miss there -38; tick
        // reverses it as -(-38) - 1 = 37, then 37 / 10 = 3 and 37 % 10 = 7.
        return hitCell ? (n * MinesweeperScreen.cells[0][0].length + n2) : (-(n * MinesweeperScreen.cells[0][0].length + n2) - 1);
    }

    /**
     * Passes the turn, or moves placement on to the other board; in variant 2 it also raises the
     * handover panel.
     */
    private void toggleBoard()
    {
        MinesweeperScreen.activeBoard = ((MinesweeperScreen.activeBoard == 0) ? 1 : 0);
        if (MinesweeperScreen.variant > 1)
        {
            this.intro = true;
        }
    }

    private static int otherBoard()
    {
        return (MinesweeperScreen.activeBoard == 0) ? 1 : 0;
    }

    /**
     * Bounds-checked test of board n at (n2, n3) against n4; off-board positions give false, so
     * neighbour tests need no edge checks of their own.
     */
    private static boolean cellIs(final int n, final int n2, final int n3, final int n4)
    {
        return n2 >= 0 && n3 >= 0 && n2 < MinesweeperScreen.cells[0].length && n3 < MinesweeperScreen.cells[0][0].length && MinesweeperScreen.cells[n][n2][n3] == (byte)n4;
    }

    /**
     * True when every cell the current ship would cover, clipped to the board, is zero on the
     * active board; it tests overlap only, not contact.
     */
    private boolean canPlace(int n, int n2, final boolean b)
    {
        final int n3 = n;
        final int n4 = n2;
        int n5;
        int n6;
        if (b)
        {
            n5 = n3;
            n6 = n4 + MinesweeperScreen.shipSizes[this.shipIndex] - 1;
        }
        else
        {
            n5 = n3 + MinesweeperScreen.shipSizes[this.shipIndex] - 1;
            n6 = n4;
        }
        final int n7 = n6;
        // A start before the board is clamped to 0 and an end past it to the last index, so only
        // the part on the board is examined.
        if (n3 < 0)
        {
            n = 0;
        }
        if (n4 < 0)
        {
            n2 = 0;
        }
        if (n5 >= MinesweeperScreen.cells[0].length)
        {
            n5 = MinesweeperScreen.cells[0].length - 1;
        }
        if (n7 >= MinesweeperScreen.cells[0][0].length)
        {
            n6 = MinesweeperScreen.cells[0][0].length - 1;
        }
        for (int i = n; i <= n5; ++i)
        {
            for (int j = n2; j <= n6; ++j)
            {
                if ((int)MinesweeperScreen.cells[MinesweeperScreen.activeBoard][i][j] != 0)
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Same test as canPlace over the ship's rectangle grown by one cell on every side, diagonals
     * included, so a passing ship neither overlaps nor touches another; a horizontal two-cell ship
     * at (0,0) checks first indices 0 to 2 and second indices 0 to 1.
     */
    private boolean canPlaceWithMargin(final int n, final int n2, final boolean b)
    {
        final int n3 = n;
        final int n4 = n2;
        final int n5 = b ? n3 : (n3 + MinesweeperScreen.shipSizes[this.shipIndex] - 1);
        final int n6 = b ? (n4 + MinesweeperScreen.shipSizes[this.shipIndex] - 1) : n4;
        int n7 = n3 - 1;
        int n8 = n4 - 1;
        final int n9 = n5 + 1;
        final int n10 = n6 + 1;
        if (n7 < 0)
        {
            n7 = 0;
        }
        if (n8 < 0)
        {
            n8 = 0;
        }
        int n11 = n9;
        if (n11 >= MinesweeperScreen.cells[0].length)
        {
            n11 = MinesweeperScreen.cells[0].length - 1;
        }
        int n12 = n10;
        if (n12 >= MinesweeperScreen.cells[0][0].length)
        {
            n12 = MinesweeperScreen.cells[0][0].length - 1;
        }
        for (int i = n7; i <= n11; ++i)
        {
            for (int j = n8; j <= n12; ++j)
            {
                if ((int)MinesweeperScreen.cells[MinesweeperScreen.activeBoard][i][j] != 0)
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Takes back the ship covering (n, n2) on the active board: its whole rectangle returns to
     * zero and its slot to null, so it has to be placed again.
     */
    private void removeShip(final int n, final int n2)
    {
        for (int i = 0; i < this.ships[MinesweeperScreen.activeBoard].length; ++i)
        {
            if (this.ships[MinesweeperScreen.activeBoard][i] != null && this.ships[MinesweeperScreen.activeBoard][i].containsCell(n, n2))
            {
                final byte startCol = this.ships[MinesweeperScreen.activeBoard][i].startCol;
                final int maxCol = this.ships[MinesweeperScreen.activeBoard][i].getMaxCol();
                final byte startRow = this.ships[MinesweeperScreen.activeBoard][i].startRow;
                final int maxRow = this.ships[MinesweeperScreen.activeBoard][i].getMaxRow();
                for (int j = startCol; j <= maxCol; ++j)
                {
                    for (int k = startRow; k <= maxRow; ++k)
                    {
                        MinesweeperScreen.cells[MinesweeperScreen.activeBoard][j][k] = 0;
                    }
                }
                this.ships[MinesweeperScreen.activeBoard][i] = null;
            }
        }
    }

    /**
     * Takes back every ship under the span the current ship would cover, then makes the lowest
     * empty slot current, so the largest missing ship comes next; removing the four-cell ship sets
     * shipIndex to 0.
     */
    private void clearShipArea(final int n, final int n2, final boolean b)
    {
        if (b)
        {
            for (int i = n2; i < n2 + MinesweeperScreen.shipSizes[this.shipIndex]; ++i)
            {
                if (MinesweeperScreen.cells[MinesweeperScreen.activeBoard][n][i] == 1)
                {
                    this.removeShip(n, i);
                }
            }
        }
        else
        {
            for (int j = n; j < n + MinesweeperScreen.shipSizes[this.shipIndex]; ++j)
            {
                if (MinesweeperScreen.cells[MinesweeperScreen.activeBoard][j][n2] == 1)
                {
                    this.removeShip(j, n2);
                }
            }
        }
        this.shipIndex = 0;
        for (int k = 0; k < this.ships[MinesweeperScreen.activeBoard].length; ++k)
        {
            if (this.ships[MinesweeperScreen.activeBoard][k] == null)
            {
                this.shipIndex = k;
                break;
            }
        }
    }

    /**
     * Records the ship in the current slot, writes 1 into each of its cells, then moves on to the
     * next empty slot.
     */
    private void placeShip(final int n, final int n2, final boolean b)
    {
        this.ships[MinesweeperScreen.activeBoard][this.shipIndex] = new Ship(n, n2, b, MinesweeperScreen.shipSizes[this.shipIndex], MinesweeperScreen.activeBoard);
        if (b)
        {
            for (int i = n2; i < n2 + MinesweeperScreen.shipSizes[this.shipIndex]; ++i)
            {
                MinesweeperScreen.cells[MinesweeperScreen.activeBoard][n][i] = 1;
            }
        }
        else
        {
            for (int j = n; j < n + MinesweeperScreen.shipSizes[this.shipIndex]; ++j)
            {
                MinesweeperScreen.cells[MinesweeperScreen.activeBoard][j][n2] = 1;
            }
        }
        // Filled slots are skipped: if slot 0 was refilled after clearShipArea while slots 1 to 9
        // were full, the index runs past 9 and this board is done.
        do
        {
            ++this.shipIndex;
            // A completed board flips activeBoard and the cursor is clamped for the next ship;
            // arriving back at board 0 means both boards went through placement, so shooting
            // begins.
            if (this.shipIndex >= MinesweeperScreen.shipSizes.length)
            {
                this.shipIndex = 0;
                this.toggleBoard();
                this.clampCursor();
                if (MinesweeperScreen.activeBoard == 0)
                {
                    MinesweeperScreen.state = 1;
                    GameMain.playTick();
                }
                return;
            }
        }
        while (this.ships[MinesweeperScreen.activeBoard][this.shipIndex] != null);
    }

    /**
     * First ship on board n covering (n2, n3), or null when none does; every slot is dereferenced,
     * so the fleet must be complete.
     */
    private Ship shipAt(final int n, final int n2, final int n3)
    {
        for (int i = 0; i < this.ships[n].length; ++i)
        {
            if (this.ships[n][i].containsCell(n2, n3))
            {
                return this.ships[n][i];
            }
        }
        return null;
    }

    /**
     * True while board n has any ship not sunk; every slot is dereferenced, so this is for the
     * shooting phase.
     */
    private boolean hasUnsunkShip(final int n)
    {
        for (int i = 0; i < this.ships[n].length; ++i)
        {
            if (!this.ships[n][i].sunk)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Either fleet being wiped out wins the game; finished is set later by tick, when the shot
     * animation stops.
     */
    private void checkWin()
    {
        final boolean hasUnsunkShip = this.hasUnsunkShip(0);
        final boolean hasUnsunkShip2 = this.hasUnsunkShip(1);
        if (!hasUnsunkShip || !hasUnsunkShip2)
        {
            this.won = true;
        }
    }

    /**
     * Fires at (n, n2) on the other board: 0 becomes miss 2 and returns false, 1 becomes hit 3 and
     * returns true, and a cell already shot is left as it is and returns false; shipAt may be
     * passed in or is looked up here.
     */
    private boolean hitCell(final int n, final int n2, Ship shipAt)
    {
        final int other = otherBoard();
        if (MinesweeperScreen.cells[other][n][n2] == 0)
        {
            MinesweeperScreen.cells[other][n][n2] = 2;
            return false;
        }
        if (MinesweeperScreen.cells[other][n][n2] == 1)
        {
            MinesweeperScreen.cells[other][n][n2] = 3;
            if (shipAt == null)
            {
                shipAt = this.shipAt(other, n, n2);
            }
            // checkWin runs only when registerHit returns true, so win testing is limited to those
            // hits.
            if (shipAt.registerHit(n, n2))
            {
                this.checkWin();
            }
            return true;
        }
        return false;
    }

    /**
     * Count of marks 2 in first-index line n minus that line's total: positive means too many,
     * e.g. three marks against a total of 2 gives +1.
     */
    private static int rowSurplus(final int n)
    {
        int n2 = 0;
        for (int i = 0; i < MinesweeperScreen.cells[1][n].length; ++i)
        {
            if (MinesweeperScreen.cells[1][n][i] == 2)
            {
                ++n2;
            }
        }
        return n2 - MinesweeperScreen.rowCounts[n];
    }

    /**
     * The same surplus for second-index line n, measured against colCounts.
     */
    private static int colSurplus(final int n)
    {
        int n2 = 0;
        for (int i = 0; i < MinesweeperScreen.cells[1].length; ++i)
        {
            if (MinesweeperScreen.cells[1][i][n] == 2)
            {
                ++n2;
            }
        }
        return n2 - MinesweeperScreen.colCounts[n];
    }

    /**
     * A line is clear when its marks match the total exactly and none of its cells is flagged.
     */
    private boolean rowClear(final int n)
    {
        if (rowSurplus(n) != 0)
        {
            return false;
        }
        for (int i = 0; i < MinesweeperScreen.cells[1][n].length; ++i)
        {
            if (MinesweeperScreen.flagged[n][i])
            {
                return false;
            }
        }
        return true;
    }

    private boolean colClear(final int n)
    {
        if (colSurplus(n) != 0)
        {
            return false;
        }
        for (int i = 0; i < MinesweeperScreen.cells[1].length; ++i)
        {
            if (MinesweeperScreen.flagged[i][n])
            {
                return false;
            }
        }
        return true;
    }

    /**
     * A line is done when none of its marks is 0 or 3; done and clear together light the line's
     * marker in drawCounts and decide completion.
     */
    private static boolean rowDone(final int n)
    {
        for (int i = 0; i < MinesweeperScreen.cells[1][n].length; ++i)
        {
            if ((int)MinesweeperScreen.cells[1][n][i] == 0)
            {
                return false;
            }
            if ((int)MinesweeperScreen.cells[1][n][i] == 3)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * The same test along second-index line n.
     */
    private static boolean colDone(final int n)
    {
        for (int i = 0; i < MinesweeperScreen.cells[1].length; ++i)
        {
            if ((int)MinesweeperScreen.cells[1][i][n] == 0)
            {
                return false;
            }
            if ((int)MinesweeperScreen.cells[1][i][n] == 3)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * True for an on-board cell whose puzzle mark is 2; off-board gives false so edge cells need
     * no special case.
     */
    private static boolean isHitCell(final int n, final int n2)
    {
        return n >= 0 && n2 >= 0 && n < MinesweeperScreen.cells[1].length && n2 < MinesweeperScreen.cells[1][0].length && MinesweeperScreen.cells[1][n][n2] == 2;
    }

    /**
     * Walks from (n, n2) in direction n3 (1 and 2 step the first index down and up, 4 and 8 the
     * second), counting the start and each mark 2 met, and returns false once the count would pass
     * 4, the longest ship; start plus three marks stops at 4 and gives true, start plus four
     * reaches 5 and gives false.
     */
    private boolean canExtendRun(int n, int n2, final int n3)
    {
        int n4 = 1;
        do
        {
            if (n3 == 1)
            {
                --n;
            }
            else if (n3 == 2)
            {
                ++n;
            }
            else if (n3 == 4)
            {
                --n2;
            }
            else if (n3 == 8)
            {
                ++n2;
            }
        }
        while (isHitCell(n, n2) && ++n4 <= 4);
        return n4 <= 4;
    }

    /**
     * For given cells copies the solution into the marks (0 to mark 1, 1 to mark 2) and sets every
     * other cell's mark to 1.
     */
    public static void fillRevealed()
    {
        final int length = MinesweeperScreen.cells[0].length;
        final int length2 = MinesweeperScreen.cells[0][0].length;
        for (int i = 0; i < length2; ++i)
        {
            for (int j = 0; j < length; ++j)
            {
                if (MinesweeperScreen.probed[j][i])
                {
                    switch (MinesweeperScreen.cells[0][j][i])
                    {
                        case 0:
                        {
                            MinesweeperScreen.cells[1][j][i] = 1;
                            break;
                        }
                        case 1:
                        {
                            MinesweeperScreen.cells[1][j][i] = 2;
                            break;
                        }
                    }
                }
                else
                {
                    MinesweeperScreen.cells[1][j][i] = 1;
                }
            }
        }
    }

    /**
     * Copies the whole solution into the marks and sets revealed, which freezes the clock and
     * leaves on the next confirm.
     */
    public final void revealAll()
    {
        final int length = MinesweeperScreen.cells[0].length;
        final int length2 = MinesweeperScreen.cells[0][0].length;
        for (int i = 0; i < length2; ++i)
        {
            for (int j = 0; j < length; ++j)
            {
                switch (MinesweeperScreen.cells[0][j][i])
                {
                    case 0:
                    {
                        MinesweeperScreen.cells[1][j][i] = 1;
                        break;
                    }
                    case 1:
                    {
                        MinesweeperScreen.cells[1][j][i] = 2;
                        break;
                    }
                }
            }
        }
        this.revealed = true;
    }

    /**
     * Rebuilds flagged from the current marks: each mark 2 is checked for a legal shape around it,
     * then every mark 2 in an overfull line is flagged too.
     */
    private void updateMarks()
    {
        for (int i = 0; i < MinesweeperScreen.cells[1].length; ++i)
        {
            for (int j = 0; j < MinesweeperScreen.cells[1][i].length; ++j)
            {
                MinesweeperScreen.flagged[i][j] = false;
            }
        }
        for (int k = 0; k < MinesweeperScreen.cells[1].length; ++k)
        {
            for (int l = 0; l < MinesweeperScreen.cells[1][k].length; ++l)
            {
                if (MinesweeperScreen.cells[1][k][l] == 2)
                {
                    // Neighbour bits: 1 and 2 for first index -1 and +1, 4 and 8 for second index
                    // -1 and +1, 16 to 128 for the four diagonals.
                    int n = 0;
                    if (isHitCell(k - 1, l))
                    {
                        n = 1;
                    }
                    if (isHitCell(k + 1, l))
                    {
                        n |= 0x2;
                    }
                    if (isHitCell(k, l - 1))
                    {
                        n |= 0x4;
                    }
                    if (isHitCell(k, l + 1))
                    {
                        n |= 0x8;
                    }
                    if (isHitCell(k - 1, l - 1))
                    {
                        n |= 0x10;
                    }
                    if (isHitCell(k + 1, l - 1))
                    {
                        n |= 0x20;
                    }
                    if (isHitCell(k - 1, l + 1))
                    {
                        n |= 0x40;
                    }
                    if (isHitCell(k + 1, l + 1))
                    {
                        n |= 0x80;
                    }
                    // Accepted shapes are a lone mark, one orthogonal neighbour, or neighbours on
                    // both sides along one axis (3 or 12); anything else, e.g. 5 for an L corner
                    // or any diagonal bit, is flagged.
                    if (n == 0 || n == 1 || n == 2 || n == 4 || n == 8 || n == 3 || n == 12)
                    {
                        // In an accepted shape each side with a neighbour is walked by
                        // canExtendRun, and a run past four cells flags the mark.
                        if ((n & 0x1) > 0 && !canExtendRun(k, l, 1))
                        {
                            MinesweeperScreen.flagged[k][l] = true;
                        }
                        if ((n & 0x2) > 0 && !canExtendRun(k, l, 2))
                        {
                            MinesweeperScreen.flagged[k][l] = true;
                        }
                        if ((n & 0x4) > 0 && !canExtendRun(k, l, 4))
                        {
                            MinesweeperScreen.flagged[k][l] = true;
                        }
                        if ((n & 0x8) > 0 && !canExtendRun(k, l, 8))
                        {
                            MinesweeperScreen.flagged[k][l] = true;
                        }
                    }
                    else
                    {
                        MinesweeperScreen.flagged[k][l] = true;
                    }
                }
            }
        }
        // An overfull line flags all of its marks 2, not only the surplus ones.
        for (int n2 = 0; n2 < MinesweeperScreen.cells[1].length; ++n2)
        {
            if (rowSurplus(n2) > 0)
            {
                for (int n3 = 0; n3 < MinesweeperScreen.flagged[n2].length; ++n3)
                {
                    if (MinesweeperScreen.cells[1][n2][n3] == 2)
                    {
                        MinesweeperScreen.flagged[n2][n3] = true;
                    }
                }
            }
        }
        for (int n4 = 0; n4 < MinesweeperScreen.cells[1][0].length; ++n4)
        {
            if (colSurplus(n4) > 0)
            {
                for (int n5 = 0; n5 < MinesweeperScreen.flagged.length; ++n5)
                {
                    if (MinesweeperScreen.cells[1][n5][n4] == 2)
                    {
                        MinesweeperScreen.flagged[n5][n4] = true;
                    }
                }
            }
        }
    }

    /**
     * Returns on the first line that is not done or not clear; when all pass the puzzle is won,
     * the clock stops and the time is compared with the stored record.
     */
    private void checkComplete()
    {
        for (int i = 0; i < MinesweeperScreen.cells[1].length; ++i)
        {
            if (!rowDone(i) || !rowClear(i))
            {
                return;
            }
        }
        for (int j = 0; j < MinesweeperScreen.cells[1][0].length; ++j)
        {
            if (!colDone(j) || !colClear(j))
            {
                return;
            }
        }
        this.won = true;
        this.finished = true;
        this.newRecord = false;
        // e.g. timeMillis 83500 gives 83 for formatTime and for the record table.
        final int timeMillis = this.timeMillis / 1000;
        this.timeText = GameMain.formatTime(timeMillis);
        // A stored 0 means no record yet, so any time beats it; an equal time does not replace the
        // record.
        if (GameMain.bestTimes[this.level][this.difficulty] == 0 || GameMain.bestTimes[this.level][this.difficulty] > timeMillis)
        {
            GameMain.bestTimes[this.level][this.difficulty] = timeMillis;
            GameMain.bestNames[this.level][this.difficulty] = this.timeText;
            GameMain.bestRanks[this.level][this.difficulty] = GameMain.rankOf(timeMillis);
            this.newRecord = true;
        }
    }

    /**
     * Wraps the cursor to the opposite edge: on a board 8 wide, -1 becomes 7 and 8 becomes 0.
     */
    private void clampCursorWrap()
    {
        if (this.cursorX < 0)
        {
            this.cursorX = MinesweeperScreen.cells[0].length - 1;
        }
        if (this.cursorX >= MinesweeperScreen.cells[0].length)
        {
            this.cursorX = 0;
        }
        if (this.cursorY < 0)
        {
            this.cursorY = MinesweeperScreen.cells[0][0].length - 1;
        }
        if (this.cursorY >= MinesweeperScreen.cells[0][0].length)
        {
            this.cursorY = 0;
        }
    }

    /**
     * Keeps the cursor on the board, then far enough from the far edge that the current ship fits
     * in its orientation.
     */
    private void clampCursor()
    {
        if (this.cursorX < 0)
        {
            this.cursorX = 0;
        }
        if (this.cursorX >= MinesweeperScreen.cells[0].length)
        {
            this.cursorX = MinesweeperScreen.cells[0].length - 1;
        }
        if (this.cursorY < 0)
        {
            this.cursorY = 0;
        }
        if (this.cursorY >= MinesweeperScreen.cells[0][0].length)
        {
            this.cursorY = MinesweeperScreen.cells[0][0].length - 1;
        }
        // e.g. on a 10-wide board a horizontal four-cell ship with cursorX 8 is pulled back to 10
        // - 4 = 6.
        if (this.rotated)
        {
            if (this.cursorY + MinesweeperScreen.shipSizes[this.shipIndex] > MinesweeperScreen.cells[0][0].length)
            {
                this.cursorY = MinesweeperScreen.cells[0][0].length - MinesweeperScreen.shipSizes[this.shipIndex];
            }
        }
        else if (this.cursorX + MinesweeperScreen.shipSizes[this.shipIndex] > MinesweeperScreen.cells[0].length)
        {
            this.cursorX = MinesweeperScreen.cells[0].length - MinesweeperScreen.shipSizes[this.shipIndex];
        }
    }

    /**
     * Filters repeats of one code: the first call with a new code moves, the next two identical
     * calls are swallowed, and later ones move every time; with tick's repeat a held key moves on
     * the press, skips the repeats at 250 and 350, then moves at 450, 550 and so on.
     */
    private void moveCursor(final int n)
    {
        this.repeatCount = ((n == this.lastInput) ? (this.repeatCount + 1) : 0);
        if (n == this.lastInput && this.repeatCount <= 2)
        {
            this.lastInput = n;
            return;
        }
        if (n == 4)
        {
            --this.cursorX;
        }
        if (n == 8)
        {
            ++this.cursorX;
        }
        if (n == 1)
        {
            --this.cursorY;
        }
        if (n == 2)
        {
            ++this.cursorY;
        }
        if (n == 16)
        {
            --this.cursorX;
            --this.cursorY;
        }
        if (n == 32)
        {
            ++this.cursorX;
            --this.cursorY;
        }
        if (n == 64)
        {
            --this.cursorX;
            ++this.cursorY;
        }
        if (n == 128)
        {
            ++this.cursorX;
            ++this.cursorY;
        }
        // Code 1024 flips ship orientation; it passes through this filter from every caller.
        if (n == 1024)
        {
            this.rotated = !this.rotated;
        }
        this.lastInput = n;
    }

    /**
     * Starts the shot animation at a cell; b records whether the shot hit.
     */
    private static void setHint(final int n, final int n2, final boolean b)
    {
        MinesweeperScreen.hintActive = true;
        MinesweeperScreen.hintTimer = 0;
        MinesweeperScreen.hintRow = n;
        MinesweeperScreen.hintCol = n2;
        MinesweeperScreen.hintBonus = b;
    }

    /**
     * Handles one action code, checking layers in priority order: running shot animation, help
     * legend, finished game, revealed puzzle, intro panel, then the puzzle or the current fleet
     * phase.
     */
    private void handleAction(final int n)
    {
        // Input is dropped, not queued, while the shot animation runs, so a repeat cannot fire a
        // second shot.
        if (MinesweeperScreen.hintActive)
        {
            return;
        }
        if (this.waitingInput)
        {
            if (n == 1024 || n == 256 || n == 512)
            {
                this.waitingInput = false;
            }
            return;
        }
        if (this.finished)
        {
            // Leaving a finished game needs a confirm; in the puzzle the first confirm only brings
            // up the result panel, and a new record is reported to applyChoice only for the
            // puzzle.
            if ((n == 1024 || n == 256) && (this.kind != 1 || this.hintShown))
            {
                GameMain.applyChoice(this.kind == 1 && this.newRecord);
                return;
            }
            if (this.kind == 1 && !this.hintShown && (n == 1024 || n == 256))
            {
                this.hintShown = true;
            }
            return;
        }
        else if (this.revealed)
        {
            if (n == 1024 || n == 256)
            {
                GameMain.applyChoice(false);
            }
            return;
        }
        else if (this.intro)
        {
            if (n == 1024 || n == 256)
            {
                this.intro = false;
            }
            return;
        }
        else if (this.kind == 1)
        {
            // The puzzle cursor wraps at the edges; given cells ignore both edit keys.
            this.moveCursor(n);
            this.clampCursorWrap();
            // 1024 wipes the mark to 0, while 256 toggles between 1 and 2 and turns any other mark
            // into 1; both rebuild the flags and test completion at once.
            if (n == 1024)
            {
                if (!MinesweeperScreen.probed[this.cursorX][this.cursorY])
                {
                    MinesweeperScreen.cells[1][this.cursorX][this.cursorY] = 0;
                    this.updateMarks();
                    this.checkComplete();
                }
            }
            else if (n == 256)
            {
                if (!MinesweeperScreen.probed[this.cursorX][this.cursorY])
                {
                    if (MinesweeperScreen.cells[1][this.cursorX][this.cursorY] == 2)
                    {
                        MinesweeperScreen.cells[1][this.cursorX][this.cursorY] = 1;
                    }
                    else if (MinesweeperScreen.cells[1][this.cursorX][this.cursorY] == 1)
                    {
                        MinesweeperScreen.cells[1][this.cursorX][this.cursorY] = 2;
                    }
                    else
                    {
                        MinesweeperScreen.cells[1][this.cursorX][this.cursorY] = 1;
                    }
                    this.updateMarks();
                    this.checkComplete();
                }
            }
            else if (n == 512)
            {
                this.waitingInput = true;
            }
            return;
        }
        else if (MinesweeperScreen.state == 0)
        {
            // Placement input is taken only for a human-owned board: board 0, or either board in
            // variant 2.
            if (MinesweeperScreen.activeBoard == 0 || MinesweeperScreen.variant == 2)
            {
                this.moveCursor(n);
                this.clampCursor();
                if (n == 256)
                {
                    // A position that neither overlaps nor touches is accepted; one that overlaps
                    // takes back the ships under it; one that only touches is ignored.
                    if (this.canPlaceWithMargin(this.cursorX, this.cursorY, this.rotated))
                    {
                        this.placeShip(this.cursorX, this.cursorY, this.rotated);
                    }
                    else if (!this.canPlace(this.cursorX, this.cursorY, this.rotated))
                    {
                        // Clamped again because shipIndex may now name a longer ship that no
                        // longer fits at the cursor.
                        this.clearShipArea(this.cursorX, this.cursorY, this.rotated);
                        this.clampCursor();
                    }
                }
                else if (n == 512)
                {
                    this.waitingInput = true;
                }
                return;
            }
            return;
        }
        else if (MinesweeperScreen.state == 1)
        {
            // Aiming wraps at the edges; only a cell still 0 or 1 on the other board can be fired
            // at, and the result starts the shot animation.
            this.moveCursor(n);
            this.clampCursorWrap();
            if (n == 256)
            {
                if (MinesweeperScreen.cells[otherBoard()][this.cursorX][this.cursorY] == 0 || MinesweeperScreen.cells[otherBoard()][this.cursorX][this.cursorY] == 1)
                {
                    final boolean hitCell = this.hitCell(this.cursorX, this.cursorY, null);
                    setHint(this.cursorX, this.cursorY, hitCell);
                }
            }
            // 1024 switches between aiming (1) and viewing one's own board (2).
            if (n == 1024)
            {
                ++MinesweeperScreen.state;
            }
            else if (n == 512)
            {
                this.waitingInput = true;
            }
            return;
        }
        else
        {
            if (MinesweeperScreen.state != 2)
            {
                return;
            }
            if (n == 1024)
            {
                --MinesweeperScreen.state;
            }
            return;
        }
    }

    /**
     * Advances time by n: overlays animate, then a running shot animation, then the clock,
     * held-key repeat and the computer's move, with each earlier stage returning when it is busy.
     */
    public final void tick(final int n)
    {
        MinesweeperScreen.elapsedTicks += n;
        if (this.inMenu)
        {
            this.overlayA.advance(n);
            return;
        }
        if (this.inOptions)
        {
            this.overlayB.advance(n);
            return;
        }
        if (MinesweeperScreen.hintActive)
        {
            MinesweeperScreen.hintTimer += n;
            // When the animation ends a pending win becomes finished and a miss passes the turn; a
            // hit keeps it, so the same side fires again.
            if (MinesweeperScreen.hintTimer > computeHintBonus())
            {
                MinesweeperScreen.hintActive = false;
                if (this.won)
                {
                    this.finished = true;
                }
                if (!MinesweeperScreen.hintBonus)
                {
                    this.toggleBoard();
                }
            }
            return;
        }
        // The intro, a finished game and a revealed puzzle freeze the clock, key repeat and the
        // computer side; the help legend does not.
        if (this.intro || this.finished || this.revealed)
        {
            return;
        }
        this.timeMillis += n;
        this.timerCounter -= n;
        if (this.timerCounter <= 0)
        {
            GameMain.playTick();
            this.timerCounter += 30000;
        }
        // The first repeat comes after 250 units of holding and later ones every 100; subtracting
        // rather than zeroing keeps the leftover, so a jump to 270 fires once and leaves 20.
        if (this.lastKey >= 0)
        {
            this.keyHoldTicks += n;
            if (this.keyRepeating)
            {
                if (this.keyHoldTicks >= 100)
                {
                    this.keyHoldTicks -= 100;
                    this.handleAction(this.lastKey);
                }
            }
            else if (this.keyHoldTicks >= 250)
            {
                this.keyRepeating = true;
                this.keyHoldTicks -= 250;
                this.handleAction(this.lastKey);
            }
        }
        MinesweeperScreen.cooldown -= n;
        if (MinesweeperScreen.cooldown < 0)
        {
            MinesweeperScreen.cooldown = 0;
        }
        // Board 1 in variant 1 belongs to the computer: while placing it fills its whole board in
        // one call, while shooting it fires one shot, and the animation then blocks the next shot
        // until it ends.
        if (MinesweeperScreen.variant == 1 && MinesweeperScreen.activeBoard == 1)
        {
            if (MinesweeperScreen.state == 0)
            {
                this.autoPlace();
            }
            else if (MinesweeperScreen.state == 1)
            {
                int cell = this.chooseFreeCell();
                final boolean b = cell >= 0;
                if (cell < 0)
                {
                    cell = -cell - 1;
                }
                // Decodes chooseFreeCell's result: a negative value is a miss and -v - 1 restores
                // the index, which splits into coordinates by the second-index size.
                setHint(cell / MinesweeperScreen.cells[0][0].length, cell % MinesweeperScreen.cells[0][0].length, b);
            }
        }
    }

    /**
     * Result screen. Fleet game: the winning hit does not pass the turn, so activeBoard is still
     * the shooter's and picks the picture and text. Puzzle: the framed result panel once hintShown
     * is set, otherwise the solved board with a caption.
     */
    private void drawBoard(final Graphics graphics)
    {
        if (this.kind == 0)
        {
            graphics.setClip(0, 0, 176, 208);
            if (this.variant == 2)
            {
                final int n = TextRenderer.heightOf(9) + GameMain.lineGap;
                final int stringWidth = TextRenderer.stringWidth(7, 0);
                final int n2 = 43 + this.images.pictures[0][1].getHeight() / 2;
                graphics.drawImage(this.images.pictures[0][1], (176 - this.images.pictures[0][1].getWidth()) / 2, 43, 0);
                // Text 7 + activeBoard goes one line above the picture's vertical centre and text
                // 66 at it.
                TextRenderer.drawText(7 + MinesweeperScreen.activeBoard, 0, (176 - stringWidth) / 2, n2 - n, graphics, 0);
                TextRenderer.drawText(66, 0, (176 - TextRenderer.stringWidth(66, 0)) / 2, n2, graphics, 0);
            }
            else if (MinesweeperScreen.activeBoard == 0)
            {
                graphics.drawImage(this.images.pictures[0][1], (176 - this.images.pictures[0][1].getWidth()) / 2, 43, 0);
                TextRenderer.drawText(66, 0, (176 - TextRenderer.stringWidth(66, 0)) / 2, 43 + this.images.pictures[0][1].getHeight() / 2, graphics, 0);
            }
            else
            {
                graphics.drawImage(this.images.pictures[0][0], (176 - this.images.pictures[0][0].getWidth()) / 2, 43, 0);
                TextRenderer.drawText(67, 0, (176 - TextRenderer.stringWidth(67, 0)) / 2, 43 + this.images.pictures[0][0].getHeight() / 2, graphics, 0);
            }
            return;
        }
        if (this.hintShown)
        {
            final int n3 = TextRenderer.heightOf(2) + GameMain.lineGap;
            final int n4 = n3 * 10;
            final int n5 = (208 - n4 - 23) / 2;
            graphics.setColor(14277598);
            graphics.fillRect(10, n5 + 5, 156, n4 - 10);
            final Graphics graphics2 = graphics;
            // The frame is four corner frames anchored top-left (0), bottom-left (36), top-right
            // (24) and bottom-right (40), with edge frames tiled between them.
            graphics2.drawImage(MinesweeperScreen.sprites.frames[14], 0, n5 - 5, 0);
            graphics2.drawImage(MinesweeperScreen.sprites.frames[15], 0, n5 + n4 + 5, 36);
            graphics2.drawImage(MinesweeperScreen.sprites.frames[16], 176, n5 - 5, 24);
            graphics2.drawImage(MinesweeperScreen.sprites.frames[13], 176, n5 + n4 + 5, 40);
            final short n6 = MinesweeperScreen.sprites.tileW[14];
            final short n7 = MinesweeperScreen.sprites.tileW[10];
            // Tiles needed along the top edge between the corners plus one spare: with 10-pixel
            // corners and 8-pixel tiles, (166 - 20 + 10) / 8 + 1 = 20.
            final int n8 = (166 - 2 * n6 + 10) / n7 + 1;
            for (int i = 0; i < n8; ++i)
            {
                graphics2.drawImage(MinesweeperScreen.sprites.frames[10], 5 + n6 + i * n7 - 5, n5 - 5, 0);
                graphics2.drawImage(MinesweeperScreen.sprites.frames[9], 5 + n6 + i * n7 - 5, n5 + n4 + 5, 36);
            }
            final short n9 = MinesweeperScreen.sprites.tileH[14];
            final short n10 = MinesweeperScreen.sprites.tileH[12];
            final int n11 = (n4 - 2 * n9 + 10) / n10 + 1;
            for (int j = 0; j < n11; ++j)
            {
                graphics2.drawImage(MinesweeperScreen.sprites.frames[12], 0, n5 + n9 + j * n10 - 5, 0);
                graphics2.drawImage(MinesweeperScreen.sprites.frames[11], 176, n5 + n9 + j * n10 - 5, 24);
            }
            // The returned value is used as a line count: the rows after the wrapped text are
            // placed that many line heights n3 down, plus the gaps added below.
            int n12 = TextRenderer.drawWrapped(2, 88, n5 + n3 + 5, 0, 0, 208, graphics2, 17, GameMain.lineGap);
            n12 += 2;
            TextRenderer.drawText(3, 0, 88, n5 + n12 * n3 + 5, graphics2, 1);
            ++n12;
            TextRenderer.drawText(this.timeText, 88, n5 + n12 * n3 + 5, 0, -1, graphics2, 1);
            n12 += 2;
            if (this.newRecord)
            {
                TextRenderer.drawText(58, 0, 88, n5 + n12 * n3 + 5, graphics2, 1);
            }
        }
        else
        {
            this.drawCounts(graphics);
            this.drawCursorSprite(graphics);
            TextRenderer.drawText(65, 0, 88, 2, graphics, 1);
        }
    }

    /**
     * Draws the shot animation at its cell with frame hintTimer / 100, so at 450 frame 4; once
     * animation 1's frame count is passed, frame 0 of animation 10 is drawn instead.
     */
    private static void drawHint(final Graphics graphics)
    {
        final int n = MinesweeperScreen.offsetX + MinesweeperScreen.hintRow * 15;
        final int n2 = MinesweeperScreen.offsetY + MinesweeperScreen.hintCol * 15;
        int n3 = 1;
        if (MinesweeperScreen.hintBonus)
        {
            n3 = 11;
        }
        if (MinesweeperScreen.sprites.frameCount(1) >= MinesweeperScreen.hintTimer / 100)
        {
            MinesweeperScreen.sprites.drawAnim(n3, MinesweeperScreen.hintTimer / 100, n, n2, 0, graphics);
        }
        else
        {
            MinesweeperScreen.sprites.drawAnim(10, 0, n, n2, 0, graphics);
        }
    }

    /**
     * Phases 0 and 2 lay a tile from animation 10 under every cell; phases 1 and 2 add the misses
     * of the board shown, the other board while aiming and one's own while viewing.
     */
    private void drawCells(final Graphics graphics)
    {
        if (MinesweeperScreen.state == 0 || MinesweeperScreen.state == 2)
        {
            for (int i = 0; i < MinesweeperScreen.cells[0].length; ++i)
            {
                for (int j = 0; j < MinesweeperScreen.cells[0][0].length; ++j)
                {
                    // The nine tile frames 1 to 9 repeat in 3 by 3 blocks: cell (4,5) uses 1 + 1 +
                    // 3*2 = 8.
                    MinesweeperScreen.sprites.drawAnim(10, 1 + i % 3 + 3 * (j % 3), MinesweeperScreen.offsetX + i * 15, MinesweeperScreen.offsetY + j * 15, 0, graphics);
                }
            }
        }
        if (MinesweeperScreen.state == 1 || MinesweeperScreen.state == 2)
        {
            final int board = (MinesweeperScreen.state == 1) ? otherBoard() : MinesweeperScreen.activeBoard;
            for (int k = 0; k < MinesweeperScreen.cells[0].length; ++k)
            {
                for (int l = 0; l < MinesweeperScreen.cells[0][0].length; ++l)
                {
                    // The cell under a running shot is left to drawHint.
                    if (MinesweeperScreen.hintActive && k == MinesweeperScreen.hintRow && l == MinesweeperScreen.hintCol)
                    {
                        continue;
                    }
                    if (MinesweeperScreen.cells[board][k][l] == 2)
                    {
                        if (MinesweeperScreen.state == 1)
                        {
                            MinesweeperScreen.sprites.drawAnim(10, 1 + k % 3 + 3 * (l % 3), MinesweeperScreen.offsetX + k * 15, MinesweeperScreen.offsetY + l * 15, 0, graphics);
                        }
                        else
                        {
                            MinesweeperScreen.sprites.drawAnim(40, 0, MinesweeperScreen.offsetX + k * 15, MinesweeperScreen.offsetY + l * 15, 0, graphics);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws puzzle mark n at cell (n2, n3): 0 draws nothing, 1 the tile, 3 a grey question mark, 2
     * the tile plus a ship segment; b forces the single-cell segment.
     */
    private void drawCell(final Graphics graphics, final int n, final int n2, final int n3, final boolean b)
    {
        final int n4 = MinesweeperScreen.offsetX + n2 * 15;
        final int n5 = MinesweeperScreen.offsetY + n3 * 15;
        if (n == 0)
        {
            return;
        }
        if (n == 1)
        {
            MinesweeperScreen.sprites.drawAnim(10, 1 + n2 % 3 + 3 * (n3 % 3), MinesweeperScreen.offsetX + n2 * 15, MinesweeperScreen.offsetY + n3 * 15, 0, graphics);
            return;
        }
        if (n == 3)
        {
            graphics.setColor(128, 128, 128);
            graphics.drawString("  ?", MinesweeperScreen.offsetX + n2 * 15, MinesweeperScreen.offsetY + n3 * 15, 0);
            return;
        }
        if (n == 2)
        {
            MinesweeperScreen.sprites.drawAnim(10, 1 + n2 % 3 + 3 * (n3 % 3), n4, n5, 0, graphics);
            if (b)
            {
                MinesweeperScreen.sprites.drawAnim(3, 0, n4, n5, 0, graphics);
            }
            else
            {
                // Pick the ship segment sprite from the neighbouring marked cells.
                if (isHitCell(n2 - 1, n3) && isHitCell(n2 + 1, n3))
                {
                    MinesweeperScreen.sprites.drawAnim(9, 0, n4, n5, 0, graphics);
                }
                else if (isHitCell(n2, n3 - 1) && isHitCell(n2, n3 + 1))
                {
                    MinesweeperScreen.sprites.drawAnim(6, 0, n4, n5, 0, graphics);
                }
                else if (isHitCell(n2 - 1, n3) && !isHitCell(n2 + 1, n3))
                {
                    MinesweeperScreen.sprites.drawAnim(8, 0, n4, n5, 0, graphics);
                }
                else if (isHitCell(n2 + 1, n3) && !isHitCell(n2 - 1, n3))
                {
                    MinesweeperScreen.sprites.drawAnim(7, 0, n4, n5, 0, graphics);
                }
                else if (isHitCell(n2, n3 - 1) && !isHitCell(n2, n3 + 1))
                {
                    MinesweeperScreen.sprites.drawAnim(4, 0, n4, n5, 0, graphics);
                }
                else if (isHitCell(n2, n3 + 1) && !isHitCell(n2, n3 - 1))
                {
                    MinesweeperScreen.sprites.drawAnim(5, 0, n4, n5, 0, graphics);
                }
                else
                {
                    MinesweeperScreen.sprites.drawAnim(3, 0, n4, n5, 0, graphics);
                }
                // Flagged marks get animation 40 on top, its frame advancing every 100 units of
                // elapsedTicks.
                final byte frameAt = MinesweeperScreen.sprites.frameAt(40, MinesweeperScreen.elapsedTicks / 100, 0);
                if (!this.flagged[n2][n3])
                {
                    return;
                }
                MinesweeperScreen.sprites.drawAnim(40, frameAt, n4, n5, 0, graphics);
            }
        }
    }

    /**
     * Outlines a cell starting one pixel left of its tile; drawCounts uses it for given cells.
     */
    private static void drawCursor(final Graphics graphics, final int n, final int n2)
    {
        graphics.setColor(7536384);
        graphics.setClip(0, 0, 176, 208);
        final int n3 = MinesweeperScreen.offsetX + n * 15;
        final int n4 = MinesweeperScreen.offsetY + n2 * 15;
        graphics.drawRect(n3 - 1, n4, 15, 15);
    }

    /**
     * Reformatted on every frame so the shown clock follows timeMillis.
     */
    private void drawTime(final Graphics graphics)
    {
        this.timeText = GameMain.formatTime(this.timeMillis / 1000);
        TextRenderer.drawText(this.timeText, 88, 0, 0, -1, graphics, 1);
    }

    /**
     * Draws the line-complete marker at a cell plus a pixel offset; drawCounts passes offsets that
     * put it outside the grid.
     */
    private void drawMarker(final Graphics graphics, final int n, final int n2, final int n3, final int n4)
    {
        graphics.drawImage(this.images.pictures[0][2], MinesweeperScreen.offsetX + n * 15 + n3, MinesweeperScreen.offsetY + n2 * 15 + n4, 0);
    }

    /**
     * Draws every puzzle mark, outlines given cells, prints each line total beside the grid and
     * marks each line that is done and clear.
     */
    private void drawCounts(final Graphics graphics)
    {
        for (int i = 0; i < MinesweeperScreen.cells[0].length; ++i)
        {
            for (int j = 0; j < MinesweeperScreen.cells[0][0].length; ++j)
            {
                this.drawCell(graphics, MinesweeperScreen.cells[1][i][j], i, j, false);
                if (MinesweeperScreen.probed[i][j])
                {
                    drawCursor(graphics, i, j);
                }
            }
        }
        // Left padding that centres one digit in a 15-pixel cell: a 7-pixel digit gets (15 - 7) /
        // 2 = 4.
        final int n = (15 - TextRenderer.charWidth('0', 0)) / 2;
        for (int k = 0; k < MinesweeperScreen.rowCounts.length; ++k)
        {
            // Adding 48 turns a total into its digit character, 3 into '3'; these totals go under
            // the grid, one per first index.
            TextRenderer.drawChar((char)(MinesweeperScreen.rowCounts[k] + 48), MinesweeperScreen.offsetX + n + k * 15, MinesweeperScreen.offsetY + MinesweeperScreen.cells[0][0].length * 15, 0, graphics);
            if (rowDone(k) && rowClear(k))
            {
                // The marker for this line sits 2h - 4 pixels above the grid's top, h being the
                // marker's height.
                this.drawMarker(graphics, k, 0, (15 - this.images.pictures[0][2].getWidth()) / 2, 4 - 2 * this.images.pictures[0][2].getHeight());
            }
        }
        final int n2 = (15 - TextRenderer.charHeight(0)) / 2;
        for (int l = 0; l < MinesweeperScreen.colCounts.length; ++l)
        {
            TextRenderer.drawChar((char)(MinesweeperScreen.colCounts[l] + 48), MinesweeperScreen.offsetX + MinesweeperScreen.cells[0].length * 15, MinesweeperScreen.offsetY + n2 + l * 15, 0, graphics);
            if (colDone(l) && colClear(l))
            {
                // The marker for this line sits 2w - 3 pixels left of the grid, w being the
                // marker's width.
                this.drawMarker(graphics, 0, l, -2 * this.images.pictures[0][2].getWidth() + 3, (15 - this.images.pictures[0][2].getHeight()) / 2);
            }
        }
    }

    /**
     * Ships of the board being shown: one's own while placing or viewing, the other board while
     * aiming.
     */
    private void drawShips(final Graphics graphics)
    {
        final int n = (MinesweeperScreen.state == 0 || MinesweeperScreen.state == 2) ? MinesweeperScreen.activeBoard : otherBoard();
        for (int i = 0; i < this.ships[n].length; ++i)
        {
            if (this.ships[n][i] != null)
            {
                this.ships[n][i].draw(graphics);
            }
        }
    }

    /**
     * Nothing while the computer plays; while placing, Ship.drawShip shows the current ship at the
     * cursor; while aiming, animation 2 marks the cursor one pixel lower.
     */
    private void drawSelection(final Graphics graphics)
    {
        if (MinesweeperScreen.variant == 1 && MinesweeperScreen.activeBoard == 1)
        {
            return;
        }
        if (MinesweeperScreen.state == 0)
        {
            Ship.drawShip(graphics, this.cursorX, this.cursorY, this.rotated, MinesweeperScreen.shipSizes[this.shipIndex], false, null);
        }
        else if (MinesweeperScreen.state == 1)
        {
            MinesweeperScreen.sprites.drawAnim(2, 0, MinesweeperScreen.offsetX + this.cursorX * 15, MinesweeperScreen.offsetY + this.cursorY * 15 + 1, 0, graphics);
        }
    }

    private void drawCursorSprite(final Graphics graphics)
    {
        MinesweeperScreen.sprites.drawAnim(2, 0, MinesweeperScreen.offsetX + this.cursorX * 15, MinesweeperScreen.offsetY + this.cursorY * 15 + 1, 0, graphics);
    }

    /**
     * Picks background 25, 26 or 27 for board width 6, 8 or 10 and draws it at y = offsetAdjust so
     * it moves with the grid; other widths fall back to animation 0.
     */
    public static void drawBackground(final Graphics graphics)
    {
        int n4 = 0;
        if (MinesweeperScreen.cells[0].length == 6)
        {
            n4 = 25;
        }
        else if (MinesweeperScreen.cells[0].length == 8)
        {
            n4 = 26;
        }
        else if (MinesweeperScreen.cells[0].length == 10)
        {
            n4 = 27;
        }
        graphics.setClip(0, 0, 176, 208);
        MinesweeperScreen.sprites.drawAnim(n4, 0, 0, MinesweeperScreen.offsetAdjust, 0, graphics);
    }

    /**
     * Draws up to three sprites on the bottom edge: n at the left, n2 centred, n3 at the right; a
     * negative id skips that one, and a centred 40-pixel sprite lands at x = 68.
     */
    public static void drawTopBar(final Graphics graphics, final int n, final int n2, final int n3)
    {
        if (n >= 0)
        {
            MinesweeperScreen.sprites.drawAnim(n, 0, 0, 208 - MinesweeperScreen.sprites.heightOf(n, 0), 0, graphics);
        }
        if (n2 >= 0)
        {
            MinesweeperScreen.sprites.drawAnim(n2, 0, (176 - MinesweeperScreen.sprites.widthOf(n2, 0)) / 2, 208 - MinesweeperScreen.sprites.heightOf(n2, 0), 0, graphics);
        }
        if (n3 >= 0)
        {
            MinesweeperScreen.sprites.drawAnim(n3, 0, 176 - MinesweeperScreen.sprites.widthOf(n3, 0), 208 - MinesweeperScreen.sprites.heightOf(n3, 0), 0, graphics);
        }
    }

    /**
     * Draws one frame: only the first matching layer among menu, options, result, intro, help
     * legend, fleet board and puzzle board; b adds the bottom sprites.
     */
    public final void paint(final Graphics graphics, final boolean b)
    {
        try
        {
            graphics.setClip(0, 0, 176, 208);
            drawBackground(graphics);
            final int n = 0;
            final int topY = GameMain.topY;
            // Height of the play area between GameMain's top and bottom bars, used for the overlay
            // boxes.
            final int n2 = 208 - GameMain.topY - GameMain.bottomBar;
            if (this.inMenu)
            {
                graphics.setColor(0);
                graphics.drawRect(n + 8, topY - 1, 159, n2 + 1);
                graphics.setColor(11119795);
                graphics.setColor(14277598);
                graphics.fillRect(n + 9, topY, 158, n2);
                this.overlayA.paint(graphics, 0, 0);
                if (!b)
                {
                    return;
                }
                drawTopBar(graphics, 15, -1, 14);
            }
            else if (this.inOptions)
            {
                graphics.setColor(0);
                graphics.drawRect(n + 8, topY - 1, 159, n2 + 1);
                graphics.setColor(11119795);
                graphics.fillRect(n + 9, topY, 158, n2);
                this.overlayB.paint(graphics, 0, 0);
                if (!b)
                {
                    return;
                }
                drawTopBar(graphics, 15, -1, 13);
            }
            else if (this.finished)
            {
                this.drawBoard(graphics);
                if (!b)
                {
                    return;
                }
                drawTopBar(graphics, 15, -1, 14);
            }
            else if (this.intro)
            {
                // Board layers are drawn first and the framed panel over them.
                this.drawCells(graphics);
                this.drawShips(graphics);
                final int n3 = 8 + TextRenderer.heightOf(6);
                final int n4 = 6 * n3;
                graphics.setColor(14277598);
                final Graphics graphics2 = graphics;
                graphics2.drawImage(MinesweeperScreen.sprites.frames[14], 5, GameMain.topY - 5, 0);
                graphics2.drawImage(MinesweeperScreen.sprites.frames[15], 5, GameMain.topY + n4 + 5, 36);
                graphics2.drawImage(MinesweeperScreen.sprites.frames[16], 171, GameMain.topY - 5, 24);
                graphics2.drawImage(MinesweeperScreen.sprites.frames[13], 171, GameMain.topY + n4 + 5, 40);
                final short n5 = MinesweeperScreen.sprites.tileW[14];
                final short n6 = MinesweeperScreen.sprites.tileW[10];
                final int n7 = (156 - 2 * n5 + 10) / n6 + 1;
                for (int i = 0; i < n7; ++i)
                {
                    graphics2.drawImage(MinesweeperScreen.sprites.frames[10], 10 + n5 + i * n6 - 5, GameMain.topY - 5, 0);
                    graphics2.drawImage(MinesweeperScreen.sprites.frames[9], 10 + n5 + i * n6 - 5, GameMain.topY + n4 + 5, 36);
                }
                final short n8 = MinesweeperScreen.sprites.tileH[14];
                final short n9 = MinesweeperScreen.sprites.tileH[12];
                final int n10 = (n4 - 2 * n8 + 10) / n9;
                for (int j = 0; j < n10; ++j)
                {
                    graphics2.drawImage(MinesweeperScreen.sprites.frames[12], 5, GameMain.topY + n8 + j * n9 - 5, 0);
                    graphics2.drawImage(MinesweeperScreen.sprites.frames[11], 171, GameMain.topY + n8 + j * n9 - 5, 24);
                }
                // The cursor is reset to (0,0) while the intro is drawn, so the next player starts
                // from the corner.
                this.cursorX = 0;
                this.cursorY = 0;
                if (MinesweeperScreen.state == 0)
                {
                    TextRenderer.drawText(7 + MinesweeperScreen.activeBoard, 0, 88, topY + 2 * n3, graphics2, 1);
                    TextRenderer.drawText(60, 0, 88, topY + 5 * n3, graphics2, 1);
                }
                else
                {
                    // Any phase past placement is put back to aiming here, so the next player
                    // starts in the aiming view.
                    MinesweeperScreen.state = 1;
                    TextRenderer.drawText(6, 0, 88, topY + 2 * n3, graphics2, 1);
                    TextRenderer.drawText(7 + MinesweeperScreen.activeBoard, 0, 88, topY + 3 * n3, graphics2, 1);
                }
                if (b)
                {
                    drawTopBar(graphics, 15, -1, 14);
                }
            }
            else if (this.waitingInput)
            {
                // Height of the help box between its top at 20 and the bottom bar.
                final int n11 = 208 - 20 - GameMain.bottomBar;
                graphics.setColor(14277598);
                graphics.fillRect(15, 25, 146, n11 - 10);
                final Graphics graphics3 = graphics;
                graphics3.drawImage(MinesweeperScreen.sprites.frames[14], 5, 15, 0);
                graphics3.drawImage(MinesweeperScreen.sprites.frames[15], 5, 20 + n11 + 5, 36);
                graphics3.drawImage(MinesweeperScreen.sprites.frames[16], 171, 15, 24);
                graphics3.drawImage(MinesweeperScreen.sprites.frames[13], 171, 20 + n11 + 5, 40);
                final short n12 = MinesweeperScreen.sprites.tileW[14];
                final short n13 = MinesweeperScreen.sprites.tileW[10];
                final int n14 = (156 - 2 * n12 + 10) / n13 + 1;
                for (int k = 0; k < n14; ++k)
                {
                    graphics3.drawImage(MinesweeperScreen.sprites.frames[10], 10 + n12 + k * n13 - 5, 15, 0);
                    graphics3.drawImage(MinesweeperScreen.sprites.frames[9], 10 + n12 + k * n13 - 5, 20 + n11 + 5, 36);
                }
                final short n15 = MinesweeperScreen.sprites.tileH[14];
                final short n16 = MinesweeperScreen.sprites.tileH[12];
                final int n17 = (n11 - 2 * n15 + 10) / n16 + 1;
                for (int l = 0; l < n17; ++l)
                {
                    graphics3.drawImage(MinesweeperScreen.sprites.frames[12], 5, 20 + n15 + l * n16 - 5, 0);
                    graphics3.drawImage(MinesweeperScreen.sprites.frames[11], 171, 20 + n15 + l * n16 - 5, 24);
                }
                graphics.setColor(0);
                graphics.setColor(11119795);
                TextRenderer.drawText((this.kind == 1) ? 64 : 53, 0, 88, 25, graphics3, 1);
                graphics3.setColor(14277598);
                // A 4 by 7 grid of 15-pixel cells at (29, 50); ships of length 1 to 4 are drawn in
                // rows 0, 2, 4 and 6, right-aligned at x 74, from frames 3 (single), 7 (left end),
                // 9 (middle) and 8 (right end).
                for (int n18 = 0; n18 < 4; ++n18)
                {
                    for (int n19 = 0; n19 < 7; ++n19)
                    {
                        graphics3.fillRect(29 + n18 * 15, 50 + n19 * 15, 15, 15);
                    }
                }
                graphics3.setColor(0);
                for (int n20 = 0; n20 <= 4; ++n20)
                {
                    graphics3.drawLine(29 + n20 * 15, 50, 29 + n20 * 15, 155);
                }
                for (int n21 = 0; n21 <= 7; ++n21)
                {
                    graphics3.drawLine(29, 50 + n21 * 15, 89, 50 + n21 * 15);
                }
                MinesweeperScreen.sprites.drawAnim(3, 0, 74, 50, 0, graphics3);
                MinesweeperScreen.sprites.drawAnim(7, 0, 59, 80, 0, graphics3);
                MinesweeperScreen.sprites.drawAnim(8, 0, 74, 80, 0, graphics3);
                MinesweeperScreen.sprites.drawAnim(7, 0, 44, 110, 0, graphics3);
                MinesweeperScreen.sprites.drawAnim(9, 0, 59, 110, 0, graphics3);
                MinesweeperScreen.sprites.drawAnim(8, 0, 74, 110, 0, graphics3);
                MinesweeperScreen.sprites.drawAnim(7, 0, 29, 140, 0, graphics3);
                MinesweeperScreen.sprites.drawAnim(9, 0, 44, 140, 0, graphics3);
                MinesweeperScreen.sprites.drawAnim(9, 0, 59, 140, 0, graphics3);
                MinesweeperScreen.sprites.drawAnim(8, 0, 74, 140, 0, graphics3);
                // n22 to n25 count ships of length 1 to 4 and are printed beside the matching
                // sample rows.
                int n22 = 0;
                int n23 = 0;
                int n24 = 0;
                int n25 = 0;
                // + binds tighter than &, so this is (activeBoard + 1) & 1, the other board.
                final int board = MinesweeperScreen.activeBoard + 1 & 0x1;
                if (this.kind == 1)
                {
                    // A 6-high puzzle lists 3, 2, 1 and 0 ships of lengths 1 to 4; other puzzle
                    // sizes list the full fleet.
                    switch (this.difficultyCode)
                    {
                        case 6:
                        {
                            n22 = 3;
                            n23 = 2;
                            n24 = 1;
                            n25 = 0;
                            break;
                        }
                        default:
                        {
                            n22 = 4;
                            n23 = 3;
                            n24 = 2;
                            n25 = 1;
                            break;
                        }
                    }
                }
                else if (MinesweeperScreen.state == 0)
                {
                    // While placing, the legend shows ships still to place: the full fleet less
                    // each placed ship of that length.
                    n22 = 4;
                    n23 = 3;
                    n24 = 2;
                    n25 = 1;
                    final int activeBoard = MinesweeperScreen.activeBoard;
                    if (this.ships[activeBoard] != null)
                    {
                        for (int n26 = 0; n26 < this.ships[activeBoard].length; ++n26)
                        {
                            if (this.ships[activeBoard][n26] != null)
                            {
                                switch (this.ships[activeBoard][n26].length)
                                {
                                    case 1:
                                    {
                                        --n22;
                                        break;
                                    }
                                    case 2:
                                    {
                                        --n23;
                                        break;
                                    }
                                    case 3:
                                    {
                                        --n24;
                                        break;
                                    }
                                    case 4:
                                    {
                                        --n25;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // After placement it counts the other board's ships not yet sunk; every slot
                    // is dereferenced here.
                    for (int n27 = 0; n27 < this.ships[board].length; ++n27)
                    {
                        if (!this.ships[board][n27].sunk)
                        {
                            switch (this.ships[board][n27].length)
                            {
                                case 1:
                                {
                                    ++n22;
                                    break;
                                }
                                case 2:
                                {
                                    ++n23;
                                    break;
                                }
                                case 3:
                                {
                                    ++n24;
                                    break;
                                }
                                case 4:
                                {
                                    ++n25;
                                    break;
                                }
                            }
                        }
                    }
                }
                TextRenderer.drawText("" + n22, 119, 52, 0, TextRenderer.fonts[0], graphics3, 8);
                TextRenderer.drawText("" + n23, 119, 82, 0, TextRenderer.fonts[0], graphics3, 8);
                TextRenderer.drawText("" + n24, 119, 112, 0, TextRenderer.fonts[0], graphics3, 8);
                TextRenderer.drawText("" + n25, 119, 142, 0, TextRenderer.fonts[0], graphics3, 8);
                if (b)
                {
                    drawTopBar(graphics, 15, -1, 14);
                }
            }
            else if (this.kind == 0)
            {
                // The fleet board: cells, ships, then either the shot animation or the cursor.
                this.drawCells(graphics);
                this.drawShips(graphics);
                if (MinesweeperScreen.hintActive)
                {
                    drawHint(graphics);
                }
                else
                {
                    this.drawSelection(graphics);
                }
                if (b)
                {
                    if (MinesweeperScreen.state == 0)
                    {
                        int n28;
                        int n29;
                        // The centre bottom sprite reports the cursor position: 17 when placement
                        // would be accepted, 24 when the ship would only touch another, 22 when it
                        // would overlap one.
                        if (this.canPlace(this.cursorX, this.cursorY, this.rotated))
                        {
                            if (this.canPlaceWithMargin(this.cursorX, this.cursorY, this.rotated))
                            {
                                n28 = 18;
                                n29 = 17;
                            }
                            else
                            {
                                n28 = 18;
                                n29 = 24;
                            }
                        }
                        else
                        {
                            n28 = 18;
                            n29 = 22;
                        }
                        drawTopBar(graphics, n28, n29, 14);
                    }
                    else if (MinesweeperScreen.state == 1)
                    {
                        drawTopBar(graphics, 19, 21, 14);
                    }
                    else if (MinesweeperScreen.state == 2)
                    {
                        drawTopBar(graphics, 20, -1, 14);
                    }
                }
                // Caption at the top: text 7 + activeBoard in variant 2, text 7 for board 0
                // otherwise, and text 63 while the computer holds board 1.
                if (this.variant == 2)
                {
                    final int n30 = TextRenderer.stringWidth(7, 0) + 5;
                    TextRenderer.drawText(7 + MinesweeperScreen.activeBoard, 0, (176 - n30) / 2, 1, graphics, 0);
                }
                else if (MinesweeperScreen.activeBoard == 0)
                {
                    final int n31 = TextRenderer.stringWidth(7, 0) + 5;
                    TextRenderer.drawText(7 + MinesweeperScreen.activeBoard, 2, (176 - n31) / 2, 0, graphics, 0);
                }
                else
                {
                    final int n32 = TextRenderer.stringWidth(63, 0) + 5;
                    TextRenderer.drawText(63, 0, (176 - n32) / 2, 1, graphics, 0);
                }
            }
            else
            {
                // Puzzle board; cursor and clock are hidden once the solution is revealed.
                this.drawCounts(graphics);
                if (!this.revealed)
                {
                    this.drawCursorSprite(graphics);
                    this.drawTime(graphics);
                }
                if (!b)
                {
                    return;
                }
                if (!this.revealed)
                {
                    drawTopBar(graphics, 22, 23, 14);
                    return;
                }
                drawTopBar(graphics, 15, -1, 14);
            }
        }
        catch (Exception ex)
        {}
    }

    /**
     * Fisher-Yates shuffle: each position i swaps with a random position from i to the end, so [0,
     * 1, 2, 3] can come out in any order.
     */
    private static void shuffle(final int[] array)
    {
        for (int i = 0; i < array.length - 1; ++i)
        {
            final int randomInt = GameMain.randomInt(i, array.length - 1);
            final int n = array[i];
            array[i] = array[randomInt];
            array[randomInt] = n;
        }
    }

    /**
     * Returns 0 to n-1 in shuffled order; chooseFreeCell uses it for the order of neighbour
     * directions.
     */
    private int[] randomOrder(final int n)
    {
        final int[] array = new int[n];
        for (int i = 0; i < n; ++i)
        {
            array[i] = i;
        }
        shuffle(array);
        return array;
    }
}
