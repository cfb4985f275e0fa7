/*
 * Runs two games on a 128-pixel-square screen: a two-board fleet battle, where each side places
 * ships and then fires at the other board, and a single-board puzzle where the player marks ship
 * cells to match per-line counts. Most state sits in static fields, chiefly the two-layer byte
 * grid boardGrid, so the static helpers can read and write it without an instance. onKeyPressed
 * and onKeyReleased feed handleKey, which routes each key through a fixed order of overlays and
 * phases. tick advances timers, key repeat, shot animations and computer turns, and paint draws
 * whichever screen those same flags select. startGame or load must run before tick or paint,
 * because both read the grid those calls allocate, and save and load share one byte layout.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * One game session; most of its state is static, so only one session can be live at a time.
 */
public final class BattleshipGame {
    /**
     * Created in the constructor and used by every static paint helper, so no painting can happen
     * before an instance exists.
     */
    public static SpriteSheet spriteSheet;

    /**
     * Ship lengths in placement order: currentShip indexes this list to get the length of the next
     * ship, and each fleet row has one slot per entry. The list holds one ship of 4, two of 3,
     * three of 2 and four of 1, which is where the legend in paint starts its counts.
     */
    public static final int[] fleetSizes = {
            4, 3, 3, 2, 2, 2, 1, 1, 1, 1
    };
    /**
     * Copied from Game.margin once, when the class is initialised.
     */
    public static final int panelTop = Game.margin;

    /**
     * Index into fleetSizes and fleet[activeBoard] of the ship being placed; every fleet slot
     * below it is already filled, and eraseShipAt and placeShip keep it that way.
     */
    private int currentShip;
    
    /**
     * Play-time clock in milliseconds, counted only while no overlay, animation or result is
     * showing; it is saved and decides puzzle records.
     */
    private int elapsedMillis;
    /**
     * Countdown to the next automatic save, reset to 30000 ms by resetFlags.
     */
    private int autoSaveTimer;
    public int category;
    public int difficulty;
    private static int cooldownTimer;
    /**
     * Set while a shot animation plays; handleKey ignores input and tick holds all other game
     * logic until it ends.
     */
    private static boolean animating;
    private static int animTime;
    private static int animRow;
    private static int animCol;
    /**
     * True when the animated shot was a hit; it picks the longer or shorter animation, and after a
     * hit the turn does not pass to the other board.
     */
    private static boolean animIsSalvo;
    /**
     * cursorRow is the first grid index, drawn horizontally at 10 pixels per step; cursorCol is
     * the second index, drawn vertically.
     */
    private int cursorRow;
    private int cursorCol;
    
    /**
     * Sliders shown before play when startGame is called with menuEnabled; keys go to leftMenu
     * first, then rightMenu, then the game.
     */
    private Slider leftMenu;
    private Slider rightMenu;
    
    /**
     * When set, the ship-count legend overlay is drawn and handleKey only waits for a key to close
     * it.
     */
    private boolean menuOpen;
    /**
     * Milliseconds since the held key was pressed or last repeated.
     */
    private int keyHoldTime;
    /**
     * When true a ship extends along the second grid index from the cursor, otherwise along the
     * first.
     */
    private boolean placeVertical;
    /**
     * Unordered list of cells the computer has not yet fired at, as parallel row and column
     * arrays; only the first candidateCount entries are valid, and removals move the last entry
     * into the gap.
     */
    private byte[] candidateRows;
    private byte[] candidateCols;
    private int candidateCount;
    /**
     * Key that tick auto-repeats; -1 means none.
     */
    private int heldKey;
    /**
     * Puzzle cells whose mark breaks a shape or count rule; rebuilt from scratch by updateFlags
     * and drawn with an extra overlay frame.
     */
    private static boolean[][] flaggedCells;
    /**
     * Number of solution ship cells along each second grid index, taken from layer 0 by
     * computeHints.
     */
    private static byte[] colHints;
    private boolean repeatStarted;
    public ImageBank imageBank;
    /**
     * 0 selects the fleet battle, 1 the puzzle; it comes from startGame's gameType.
     */
    private int playerSide;
    /**
     * In mode 1 board 1 is played by tick instead of by keys; in modes above 1 every board switch
     * raises the intro overlay.
     */
    private static int gameMode;
    /**
     * Current board dimension, one of 6, 8 or 10; the puzzle legend reads it to choose its counts.
     */
    public int boardSize = 6;
    /**
     * Board whose side is acting: the one ships are being placed on, or the one that is firing;
     * shots land on the other board.
     */
    private static int activeBoard;
    private Ship[][] fleet;
    public static int boardOffsetX;
    public static int boardOffsetY;
    /**
     * Vertical pixel shift added to the board offset and to the background position; the
     * constructor sets it to 0.
     */
    private static int layoutShift;
    /**
     * Puzzle cells given at the start; they cannot be edited, and paintGrid outlines them.
     */
    private static boolean[][] shipMask;
    /**
     * Number of solution ship cells along each first grid index, taken from layer 0 by
     * computeHints.
     */
    private static byte[] rowHints;
    private boolean victory;
    private boolean defeat;
    private boolean newRecord;
    /**
     * Set when either fleet has no ship afloat, or when the puzzle is solved; after a shot
     * animation tick turns it into victory.
     */
    private boolean anyShipSunk;
    /**
     * Overlay shown before a side's turn; only key 1024 or 256 dismisses it.
     */
    private boolean introActive;
    /**
     * 0 while placing ships, 1 while firing with the opponent's board in view, 2 while viewing
     * one's own board, 3 for the puzzle.
     */
    private static int placementPhase;
    /**
     * Indexed [layer][first][second]. In the battle each layer is one side's board, with 0 empty,
     * 1 ship, 2 missed and 3 hit. In the puzzle layer 0 holds the solution (1 for a ship cell) and
     * layer 1 holds the player's marks.
     */
    private static byte[][][] boardGrid;
    /**
     * Formatted play time shown on the puzzle summary; refreshed by load and checkWin.
     */
    private String timeText;
    /**
     * Advances on every tick, even during menus and overlays, and drives the looping frame of the
     * flag overlay.
     */
    public static int elapsedTime;
    /**
     * True while leftMenu has input; secondToolActive is the same for rightMenu. At most one of
     * them is set at a time.
     */
    public boolean firstToolActive;
    public boolean secondToolActive;
    /**
     * Puzzle only: after a win the first key 1024 or 256 sets this to show the summary, and the
     * next key starts a new game.
     */
    public boolean showingSummary = false;
    public int sizeIndex = 0;
    /**
     * Last key moveCursor saw and how many times in a row it came, used to slow down auto-repeat.
     */
    public int lastKeyCode = 0;
    public int repeatCount = 0;

    static {
        new StringBuffer();
    }

    /**
     * Preloads assets, then builds the sprite sheet and image bank that all drawing uses.
     */
    public BattleshipGame() {
        loadAssets();
        spriteSheet = new SpriteSheet(Game.midlet, "gfx.ani", "gfx.bgs", null, true, 128, 128);
        imageBank = new ImageBank(Game.midlet, "e", null);
        layoutShift = 0;
    }

    /**
     * Counts the layer-0 cells above zero along each first index into rowHints and along each
     * second index into colHints; both arrays must already match the grid size. For example, a
     * first index whose cells read 0,1,1,0,0,1 gets a hint of 3.
     */
    private static void computeHints() {
        for (int j = 0; j < boardGrid[0].length; j++) {
            int l = 0;
            for (int l1 = 0; l1 < boardGrid[0][0].length; l1++) {
                if (boardGrid[0][j][l1] > 0) {
                    l++;
                }
            }

            rowHints[j] = (byte) l;
        }

        for (int k = 0; k < boardGrid[0][0].length; k++) {
            int i1 = 0;
            for (int i2 = 0; i2 < boardGrid[0].length; i2++) {
                if (boardGrid[0][i2][k] > 0) {
                    i1++;
                }
            }

            colHints[k] = (byte) i1;
        }
    }

    /**
     * Picks a random puzzle from a resource that starts with one byte holding the number of
     * records, followed by that many records of cols*rows bytes each. Any exception is swallowed,
     * leaving the grid as allocated and the hints uncomputed.
     */
    private void loadLayout(String fileName, int cols, int rows) {
        InputStream layoutResource = Game.midlet.getClass().getResourceAsStream(fileName);
        try {
            DataInputStream in = new DataInputStream(layoutResource);
            int totalSkip = cols * rows;
            // Chooses a record index from 0 to the record count minus one.
            int layoutIndex = Game.randomInt(0x00000000, in.readByte() - 1);
            // Skips every record before the chosen one; on 8x8, for example, index 2 skips 2*64 =
            // 128 bytes.
            int skipBytes = layoutIndex * totalSkip;
            in.skipBytes(skipBytes);
            // y runs in the inner loop and is written to the first grid index, so each record
            // stores that index changing fastest.
            for (int x = 0; x < rows; x++) {
                for (int y = 0; y < cols; y++) {
                    int cellType = in.readByte();
                    // Codes 1 and 2 are hidden cells whose solution is empty or a ship. Codes -1
                    // and -2 are given cells, and a given ship cell starts already marked as 2 in
                    // the player's layer. Any other code leaves the cell at its zeroed default.
                    if (cellType == 1) {
                        boardGrid[0][y][x] = 0;
                        boardGrid[1][y][x] = 1;
                        shipMask[y][x] = false;
                        continue;
                    }
                    if (cellType == 2) {
                        boardGrid[0][y][x] = 1;
                        boardGrid[1][y][x] = 1;
                        shipMask[y][x] = false;
                        continue;
                    }
                    if (cellType == -1) {
                        boardGrid[0][y][x] = 0;
                        boardGrid[1][y][x] = 1;
                        shipMask[y][x] = true;
                        continue;
                    }
                    if (cellType == -2) {
                        boardGrid[0][y][x] = 1;
                        boardGrid[1][y][x] = 2;
                        shipMask[y][x] = true;
                    }
                }

            }

            // Hints are computed only after the whole record is read, because they count the
            // finished layer 0.
            in.close();
            computeHints();
        } catch (Exception _ex) {
        }
    }

    /**
     * Centres the board across the 128-pixel width in 10-pixel cells: 6 columns give an x offset
     * of 34, 8 give 24 and 10 give 14. Smaller boards sit lower.
     */
    private void applyBoardSize(int cols, int size) {
        boardOffsetX = (128 - cols * 10) / 2;
        if (size == 6) {
            boardOffsetY = 30;
            boardSize = 6;
        } else if (size == 8) {
            boardOffsetY = 20;
            boardSize = 8;
        } else if (size == 10) {
            boardOffsetY = 10;
            boardSize = 10;
        }
        // The shift is added after the size-based y offset, so it applies to every size.
        boardOffsetY += layoutShift;
    }

    /**
     * Drops every large array and both sliders; startGame or load must run again before tick or
     * paint touch the grid.
     */
    public final void releaseData() {
        boardGrid = null;
        flaggedCells = null;
        shipMask = null;
        fleet = null;
        rowHints = null;
        colHints = null;
        candidateRows = null;
        candidateCols = null;
        candidateCount = 0;
        leftMenu = null;
        rightMenu = null;
    }

    /**
     * Clears all per-turn and per-result state without touching the grid or the fleets; startGame
     * and load both start with this.
     */
    private void resetFlags() {
        anyShipSunk = false;
        victory = false;
        defeat = false;
        introActive = false;
        firstToolActive = false;
        secondToolActive = false;
        animating = false;
        animTime = 0;
        animRow = 0;
        animCol = 0;
        animIsSalvo = false;
        autoSaveTimer = 30000;
        elapsedTime = 0;
        cooldownTimer = 0;
        heldKey = 0;
        keyHoldTime = 0;
        repeatStarted = false;
        cursorRow = 0;
        cursorCol = 0;
        placeVertical = false;
    }

    /**
     * Sets up a new session. gameType 0 starts the battle and any other value the puzzle; depth is
     * the first grid dimension and size the second. The board offsets are set before the grid is
     * allocated.
     */
    public final void startGame(int gameType, int mode, int difficulty, int category, int depth, int size, boolean menuEnabled) {
        showingSummary = false;
        menuOpen = false;
        playerSide = gameType;
        gameMode = mode;
        this.category = category;
        this.difficulty = difficulty;
        activeBoard = 0;
        currentShip = 0;
        resetFlags();
        elapsedMillis = 0;
        applyBoardSize(depth, size);
        // The puzzle skips placement and firing entirely and always runs in phase 3.
        placementPhase = gameType != 0 ? 3 : 0;
        boardGrid = new byte[2][depth][size];
        if (gameType == 0) {
            fleet = new Ship[2][fleetSizes.length];
            // Against the computer, every cell starts as a firing candidate, listed in index order
            // x*size + y; a 6x6 board gives 36 entries.
            if (mode == 1) {
                candidateRows = new byte[depth * size];
                candidateCols = new byte[depth * size];
                candidateCount = depth * size;
                int candidateIndex = 0;
                for (int x = 0; x < depth; x++) {
                    for (int y = 0; y < size; y++) {
                        candidateRows[candidateIndex] = (byte) x;
                        candidateCols[candidateIndex] = (byte) y;
                        candidateIndex++;
                    }
                }
            } else {
                // In other battle modes the first side starts behind the intro overlay.
                introActive = true;
            }
            // With menus enabled, leftMenu takes input first; onKeyPressed moves on to rightMenu
            // and then into play.
            if (menuEnabled) {
                leftMenu = new Slider(4, null, Game.lineGap, 3, true);
                rightMenu = new Slider(5, null, Game.lineGap, 3, true);
                firstToolActive = true;
                secondToolActive = false;
            } else {
                leftMenu = null;
                rightMenu = null;
                firstToolActive = false;
                secondToolActive = false;
            }
            // The battle returns here, so the puzzle arrays and layout below are never built for
            // it.
            showScreen();
            return;
        }
        // Puzzle-only arrays, sized before loadLayout fills them.
        rowHints = new byte[depth];
        colHints = new byte[size];
        flaggedCells = new boolean[depth][size];
        shipMask = new boolean[depth][size];
        // The resource is chosen by difficulty and depth; any other pair loads nothing and leaves
        // an empty board.
        if (difficulty == 0 && depth == 6) {
            loadLayout("e6x6", depth, size);
        }
        if (difficulty == 0 && depth == 8) {
            loadLayout("e8x8", depth, size);
        }
        if (difficulty == 0 && depth == 10) {
            loadLayout("e10x10", depth, size);
        }
        if (difficulty == 1 && depth == 6) {
            loadLayout("m6x6", depth, size);
        }
        if (difficulty == 1 && depth == 8) {
            loadLayout("m8x8", depth, size);
        }
        if (difficulty == 1 && depth == 10) {
            loadLayout("m10x10", depth, size);
        }
        if (difficulty == 2 && depth == 6) {
            loadLayout("h6x6", depth, size);
        }
        if (difficulty == 2 && depth == 8) {
            loadLayout("h8x8", depth, size);
        }
        if (difficulty == 2 && depth == 10) {
            loadLayout("h10x10", depth, size);
        }
        // Records which of the three sizes is in play: 0, 1 or 2.
        if (depth == 6) {
            sizeIndex = 0;
        }
        if (depth == 8) {
            sizeIndex = 1;
        }
        if (depth == 10) {
            sizeIndex = 2;
        }
        if (menuEnabled) {
            leftMenu = new Slider(0, null, Game.lineGap, 3, true);
            rightMenu = new Slider(1, null, Game.lineGap, 3, true);
            firstToolActive = true;
            secondToolActive = false;
        } else {
            leftMenu = null;
            rightMenu = null;
            firstToolActive = false;
            secondToolActive = false;
        }
        showScreen();
    }

    public static void loadAssets() {
        Painter.preload(0x00000002, 0x00000080, true);
        Painter.preload(0x00000000, 0x00000080, true);
        Painter.preload(0x00000001, 0x00000080, true);
        Painter.preload(0x00000004, 0x00000080, true);
        Painter.preload(0x00000005, 0x00000080, true);
    }

    public static void showScreen() {
        Game.playMusic(0, true);
    }

    public static boolean isAvailable() {
        return true;
    }

    /**
     * Writes, in order: nine header bytes, the play clock, both grid layers, then a presence flag
     * and data for flaggedCells and shipMask, a flag for the hints, a per-slot flag and data for
     * each fleet, and finally the candidate list. load reads the same order.
     */
    public final void save(DataOutputStream out) {
        try {
            out.writeByte((byte) currentShip);
            out.writeByte((byte) playerSide);
            out.writeByte((byte) gameMode);
            out.writeByte((byte) activeBoard);
            out.writeByte((byte) category);
            // Dimensions and counts are written as single bytes, so they must stay at or below
            // 127; a 10x10 board gives at most 100 candidates.
            out.writeByte((byte) boardGrid[0].length);
            out.writeByte((byte) boardGrid[0][0].length);
            out.writeByte((byte) difficulty);
            out.writeByte((byte) placementPhase);
            out.writeInt(elapsedMillis);
            for (int layer = 0; layer < boardGrid.length; layer++) {
                for (int x = 0; x < boardGrid[layer].length; x++) {
                    for (int y = 0; y < boardGrid[layer][x].length; y++) {
                        out.writeByte(boardGrid[layer][x][y]);
                    }
                }
            }
            if (flaggedCells != null) {
                out.writeBoolean(true);
                for (int x = 0; x < flaggedCells.length; x++) {
                    for (int y = 0; y < flaggedCells[x].length; y++) {
                        out.writeBoolean(flaggedCells[x][y]);
                    }
                }
            } else {
                out.writeBoolean(false);
            }
            if (shipMask != null) {
                out.writeBoolean(true);
                for (int x = 0; x < shipMask.length; x++) {
                    for (int y = 0; y < shipMask[x].length; y++) {
                        out.writeBoolean(shipMask[x][y]);
                    }
                }
            } else {
                out.writeBoolean(false);
            }
            // Only the presence of the hints is stored; load rebuilds them from layer 0.
            out.writeBoolean(rowHints != null);
            if (fleet != null) {
                out.writeBoolean(true);
                for (int layer = 0; layer < fleet.length; layer++) {
                    for (int i = 0; i < fleet[layer].length; i++) {
                        out.writeBoolean(fleet[layer][i] != null);
                        if (fleet[layer][i] != null) {
                            // Each placed ship writes its own record through Ship.save, right
                            // after its presence flag.
                            fleet[layer][i].save(out);
                        }
                    }
                }
            } else {
                out.writeBoolean(false);
            }
            out.writeByte((byte) candidateCount);
            for (int i = 0; i < candidateCount; i++) {
                out.writeByte(candidateRows[i]);
                out.writeByte(candidateCols[i]);
            }
        } catch (Exception _ex) {
            return;
        }
    }

    /**
     * Restores a session written by save, reading fields in the same order. resetFlags runs first,
     * so transient animation, overlay and result flags always start cleared. A read failure stops
     * loading partway and keeps whatever was read.
     */
    public final void load(DataInputStream in) {
        resetFlags();
        try {
            currentShip = in.readByte();
            playerSide = in.readByte();
            gameMode = in.readByte();
            activeBoard = in.readByte();
            category = in.readByte();
            byte cols = in.readByte();
            byte rows = in.readByte();
            // The board offsets come from the stored dimensions, before the grid is rebuilt at
            // that size.
            applyBoardSize(cols, rows);
            difficulty = in.readByte();
            placementPhase = in.readByte();
            elapsedMillis = in.readInt();
            int secs = elapsedMillis / 1000;
            // The summary time text is derived from the restored clock, in whole seconds.
            timeText = Game.formatTime(secs);
            boardGrid = new byte[2][cols][rows];
            for (int layer = 0; layer < boardGrid.length; layer++) {
                for (int x = 0; x < boardGrid[layer].length; x++) {
                    for (int y = 0; y < boardGrid[layer][x].length; y++) {
                        boardGrid[layer][x][y] = in.readByte();
                    }
                }
            }
            if (in.readBoolean()) {
                flaggedCells = new boolean[cols][rows];
                for (int x = 0; x < flaggedCells.length; x++) {
                    for (int y = 0; y < flaggedCells[x].length; y++) {
                        flaggedCells[x][y] = in.readBoolean();
                    }
                }
            } else {
                flaggedCells = null;
            }
            if (in.readBoolean()) {
                shipMask = new boolean[cols][rows];
                for (int x = 0; x < shipMask.length; x++) {
                    for (int y = 0; y < shipMask[x].length; y++) {
                        shipMask[x][y] = in.readBoolean();
                    }
                }
            } else {
                shipMask = null;
            }
            // Hints are rebuilt from the freshly loaded layer 0 rather than read from the stream.
            if (in.readBoolean()) {
                rowHints = new byte[cols];
                colHints = new byte[rows];
                computeHints();
            }
            if (in.readBoolean()) {
                fleet = new Ship[2][fleetSizes.length];
                for (int layer = 0; layer < fleet.length; layer++) {
                    for (int i = 0; i < fleet[layer].length; i++) {
                        if (in.readBoolean()) {
                            // Empty slots keep their null, so a save taken mid-placement resumes
                            // with the same gaps.
                            fleet[layer][i] = new Ship(in);
                        }
                    }
                }
            } else {
                fleet = null;
            }
            // When the count is 0 the candidate arrays are left as they were, but nothing reads
            // past candidateCount.
            candidateCount = in.readByte();
            if (candidateCount > 0) {
                candidateRows = new byte[candidateCount];
                candidateCols = new byte[candidateCount];
                for (int i = 0; i < candidateCount; i++) {
                    candidateRows[i] = in.readByte();
                    candidateCols[i] = in.readByte();
                }
            }
        } catch (Exception _ex) {
        }
        // A restored battle in mode 2 reopens behind the intro overlay.
        if (playerSide == 0 && gameMode == 2) {
            introActive = true;
        }
    }

    /**
     * Animation length at 100 ms per frame: a hit lasts as long as sequence 11, and a miss lasts
     * sequence 1 plus 5 extra frames. If sequence 1 had 6 frames, a miss would take 1100 ms.
     */
    private static int animDuration() {
        if (animIsSalvo) {
            return spriteSheet.frameCount(11) * 100;
        }
        return (spriteSheet.frameCount(1) + 5) * 100;
    }

    /**
     * True only for the cell whose shot is still animating, while an animation runs.
     */
    public static boolean isRevealingCell(int x, int y) {
        return animating && x == animRow && y == animCol;
    }

    /**
     * True when mode is 1 and board 1 is active, which is exactly when tick plays board 1 instead
     * of waiting for keys.
     */
    public static boolean isPlayerTurn() {
        return gameMode == 1 && activeBoard == 1;
    }

    public static int getPhase() {
        return placementPhase;
    }

    /**
     * Writes one cell of the given layer; coordinates outside that layer's bounds are ignored
     * without error.
     */
    public static void setCell(int board, int x, int y, int value) {
        if (x >= 0 && y >= 0 && x < boardGrid[board].length && y < boardGrid[board][x].length) {
            boardGrid[board][x][y] = (byte) value;
        }
    }

    /**
     * The exit and back items can be selected only during an unfinished puzzle.
     */
    public final void updateControls() {
        if (playerSide == 1 && !victory && !defeat) {
            Game.exitItem.selectable = true;
            Game.backItem.selectable = true;
        } else {
            Game.exitItem.selectable = false;
            Game.backItem.selectable = false;
        }
    }

    /**
     * Keys 2048 and 8192 step back one level: from leftMenu to the root screen, from rightMenu to
     * leftMenu, and from play to the main menu, or to the root screen when Game.gameRunning is
     * false. They also stop auto-repeat.
     */
    public final void onKeyPressed(int key) {
        if (key == 2048 || key == 8192) {
            heldKey = 0;
            if (firstToolActive) {
                Game.gameState = 0;
                Game.setScreen(Game.rootScreen, null, 0);
                return;
            }
            if (secondToolActive) {
                firstToolActive = true;
                secondToolActive = false;
                return;
            }
            if (!Game.gameRunning) {
                Game.gameState = 0;
                Game.setScreen(Game.rootScreen, null, 0);
                return;
            }
            updateControls();
            Game.gameState = 0;
            Game.setScreen(Game.mainMenu, null, 0);
            return;
        } else {
            // While a slider is active it takes every key except 1024 and 256, which move on from
            // leftMenu to rightMenu and from rightMenu into play.
            if (firstToolActive) {
                if (key != 1024 && key != 256) {
                    leftMenu.handleInput(key);
                } else {
                    firstToolActive = false;
                    secondToolActive = true;
                }
                return;
            }
            if (secondToolActive) {
                if (key != 1024 && key != 256) {
                    rightMenu.handleInput(key);
                } else {
                    firstToolActive = false;
                    secondToolActive = false;
                    // Leaving the second slider sets Game.savedFlag for the puzzle and
                    // Game.hasSavedGame for the battle.
                    if (playerSide == 1) {
                        Game.savedFlag = true;
                    } else {
                        Game.hasSavedGame = true;
                    }
                }
                return;
            }
            handleKey(key);
            // Only the eight keys that moveCursor uses to move are remembered, so only they
            // auto-repeat in tick.
            if (key == 1 || key == 16 || key == 32 || key == 2 || key == 64 || key == 128 || key == 4 || key == 8) {
                heldKey = key;
                keyHoldTime = 0;
                repeatStarted = false;
            }
        }
    }

    /**
     * Stops auto-repeat and restarts the hold timer.
     */
    public final void clearHeldKey() {
        heldKey = -1;
        keyHoldTime = 0;
        repeatStarted = false;
    }

    /**
     * Clearing lastKeyCode lets the next press of the same key move the cursor at once instead of
     * counting as a repeat.
     */
    public final void onKeyReleased(int key) {
        repeatCount = 0;
        lastKeyCode = 0;
        if (firstToolActive) {
            leftMenu.stopScroll();
            return;
        }
        if (secondToolActive) {
            rightMenu.stopScroll();
            return;
        } else {
            heldKey = -1;
            repeatStarted = false;
            return;
        }
    }

    /**
     * Places every remaining computer ship in one call: a random orientation and a start where the
     * ship fits on the board, kept only if the area and its one-cell ring are empty. The loop ends
     * when placeShip fills the last slot and switchBoard hands the turn back to board 0.
     */
    private void runComputerTurns() {
        while (activeBoard == 1) {
            int x;
            int y;
            boolean vertical = Game.randomInt(0, 1) == 1;
            if (vertical) {
                x = Game.randomInt(0, boardGrid[0].length - 1);
                y = Game.randomInt(0, boardGrid[0].length - fleetSizes[currentShip]);
            } else {
                x = Game.randomInt(0, boardGrid[0].length - fleetSizes[currentShip]);
                y = Game.randomInt(0, boardGrid[0].length - 1);
            }
            if (isAreaClearWithMargin(x, y, vertical)) {
                placeShip(x, y, vertical);
            }
        }
    }

    /**
     * Removes the first matching cell by moving the last entry into its place, so order is not
     * kept; a cell that is missing changes nothing.
     */
    private void removeCandidate(int x, int y) {
        for (int i = 0; i < candidateCount; i++) {
            if (candidateRows[i] == x && candidateCols[i] == y) {
                candidateRows[i] = candidateRows[candidateCount - 1];
                candidateCols[i] = candidateCols[candidateCount - 1];
                candidateCount--;
                return;
            }
        }
    }

    /**
     * Removes every candidate inside the inclusive rectangle. i does not advance after a removal,
     * because the entry moved into slot i has not been tested yet.
     */
    private void removeCandidatesIn(int x1, int y1, int x2, int y2) {
        int i = 0;
        while (i < candidateCount) {
            if (candidateRows[i] >= x1 && candidateCols[i] >= y1 && candidateRows[i] <= x2 && candidateCols[i] <= y2) {
                candidateRows[i] = candidateRows[candidateCount - 1];
                candidateCols[i] = candidateCols[candidateCount - 1];
                candidateCount--;
            } else {
                i++;
            }
        }
    }

    /**
     * Chooses and fires the computer's shot at the other board in three stages. First it extends a
     * line of two adjacent hits through an unshot end. Next it tries an unshot neighbour of any
     * hit, in random direction order. Last it takes a random cell from the candidate list. It
     * returns the encoded cell, positive for a hit and negative for a miss.
     */
    private int pickComputerShot() {
        int targetBoard = getInactiveBoard();
        int targetX = -1;
        int targetY = -1;
        // The random direction order is drawn once per shot and shared by every hit cell in the
        // second stage.
        int[] dirOrder = shuffledIndices(4);
        for (int x = 0; x < boardGrid[targetBoard].length; x++) {
            for (int y = 0; y < boardGrid[targetBoard][x].length; y++) {
                if (boardGrid[targetBoard][x][y] != 3) {
                    continue;
                }
                // For each hit, the first matching neighbour decides the case: with a hit on the
                // lower-x side, only the higher-x side is tried, and if that side is not 0 or 1
                // the cell is skipped without checking the other directions.
                if (cellEquals(targetBoard, x - 1, y, 3)) {
                    if (cellEquals(targetBoard, x + 1, y, 0) || cellEquals(targetBoard, x + 1, y, 1)) {
                        targetX = x + 1;
                        targetY = y;
                        removeCandidate(targetX, targetY);
                        break;
                    }
                    continue;
                }
                if (cellEquals(targetBoard, x + 1, y, 3)) {
                    if (cellEquals(targetBoard, x - 1, y, 0) || cellEquals(targetBoard, x - 1, y, 1)) {
                        targetX = x - 1;
                        targetY = y;
                        removeCandidate(targetX, targetY);
                        break;
                    }
                    continue;
                }
                if (cellEquals(targetBoard, x, y - 1, 3)) {
                    if (cellEquals(targetBoard, x, y + 1, 0) || cellEquals(targetBoard, x, y + 1, 1)) {
                        targetX = x;
                        targetY = y + 1;
                        removeCandidate(targetX, targetY);
                        break;
                    }
                    continue;
                }
                if (!cellEquals(targetBoard, x, y + 1, 3)) {
                    continue;
                }
                if (cellEquals(targetBoard, x, y - 1, 0) || cellEquals(targetBoard, x, y - 1, 1)) {
                    targetX = x;
                    targetY = y - 1;
                    removeCandidate(targetX, targetY);
                    break;
                }
            }

            // A target found in the inner loop also ends the outer scan.
            if (targetX >= 0) {
                break;
            }
        }

        // Reached only when no line of two hits has an open end. This stage probes single hits,
        // which also covers the second cell of a new ship.
        if (targetX < 0) {
            for (int x = 0; x < boardGrid[targetBoard].length; x++) {
                for (int y = 0; y < boardGrid[targetBoard][x].length; y++) {
                    if (boardGrid[targetBoard][x][y] != 3) {
                        continue;
                    }
                    for (int d = 0; d < 4; d++) {
                        if (dirOrder[d] == 0 && (cellEquals(targetBoard, x - 1, y, 0) || cellEquals(targetBoard, x - 1, y, 1))) {
                            targetX = x - 1;
                            targetY = y;
                            removeCandidate(targetX, targetY);
                            break;
                        }
                        if (dirOrder[d] == 1 && (cellEquals(targetBoard, x + 1, y, 0) || cellEquals(targetBoard, x + 1, y, 1))) {
                            targetX = x + 1;
                            targetY = y;
                            removeCandidate(targetX, targetY);
                            break;
                        }
                        if (dirOrder[d] == 2 && (cellEquals(targetBoard, x, y - 1, 0) || cellEquals(targetBoard, x, y - 1, 1))) {
                            targetX = x;
                            targetY = y - 1;
                            removeCandidate(targetX, targetY);
                            break;
                        }
                        if (dirOrder[d] == 3 && (cellEquals(targetBoard, x, y + 1, 0) || cellEquals(targetBoard, x, y + 1, 1))) {
                            targetX = x;
                            targetY = y + 1;
                            removeCandidate(targetX, targetY);
                            break;
                        }
                    }

                    if (targetX >= 0) {
                        break;
                    }
                }

                if (targetX >= 0) {
                    break;
                }
            }
        }
        // Fallback with no useful hit: a random unshot cell, taken out of the list in the same
        // swap-with-last way.
        if (targetX < 0) {
            int pick = Game.randomInt(0, candidateCount - 1);
            targetX = candidateRows[pick];
            targetY = candidateCols[pick];
            candidateRows[pick] = candidateRows[candidateCount - 1];
            candidateCols[pick] = candidateCols[candidateCount - 1];
            candidateCount--;
        }
        // The lookup returns null when no ship covers the cell; applyShot only uses the ship on a
        // hit.
        Ship targetShip = findShipAt(targetBoard, targetX, targetY);
        boolean hit = applyShot(targetX, targetY, targetShip);
        // Ships are never placed touching, so when one sinks every cell in its bounding box plus a
        // one-cell ring is dropped from the candidates.
        if (hit && targetShip.sunk) {
            removeCandidatesIn(targetShip.startX - 1, targetShip.startY - 1, targetShip.getEndX() + 1, targetShip.getEndY() + 1);
        }
        // Offset by one so that a hit on the first cell still keeps its positive sign
        int outCode = targetX * boardGrid[0][0].length + targetY + 1;
        // On a 6x6 board, a hit at x 2, y 3 returns 2*6+3+1 = 16 and a miss there returns -16;
        // tick reverses this.
        return hit ? outCode : -outCode;
    }

    /**
     * Hands the turn to the other board; in modes above 1 the intro overlay then hides the board
     * until a key is pressed.
     */
    private void switchBoard() {
        activeBoard = activeBoard == 0 ? 1 : 0;
        if (gameMode > 1) {
            introActive = true;
        }
    }

    private static int getInactiveBoard() {
        return activeBoard == 0 ? 1 : 0;
    }

    /**
     * The bounds come from layer 0, which matches both layers; any cell off the board compares
     * false, so neighbour probes at the edges need no checks of their own.
     */
    private static boolean cellEquals(int layer, int x, int y, int value) {
        if (x >= 0 && y >= 0 && x < boardGrid[0].length && y < boardGrid[0][0].length) {
            return boardGrid[layer][x][y] == (byte) value;
        } else {
            return false;
        }
    }

    /**
     * Checks only the ship's own footprint on the active board for non-zero cells. Parts of the
     * footprint past the board edge are clamped away rather than failing the check.
     */
    private boolean isAreaClear(int x, int y, boolean vertical) {
        int endX = x;
        int endY = y;
        if (vertical) {
            endY = y + fleetSizes[currentShip] - 1;
        } else {
            endX = x + fleetSizes[currentShip] - 1;
        }
        int startX = x;
        int startY = y;
        int clampEndX = endX;
        int clampEndY = endY;
        if (startX < 0) {
            startX = 0;
        }
        if (startY < 0) {
            startY = 0;
        }
        if (clampEndX >= boardGrid[0].length) {
            clampEndX = boardGrid[0].length - 1;
        }
        if (clampEndY >= boardGrid[0][0].length) {
            clampEndY = boardGrid[0][0].length - 1;
        }
        for (int cx = startX; cx <= clampEndX; cx++) {
            for (int cy = startY; cy <= clampEndY; cy++) {
                if (boardGrid[activeBoard][cx][cy] != 0) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Same as isAreaClear but widened by a one-cell ring, so ships may not touch even at a corner.
     * A horizontal ship of 3 at x 2, y 1 checks x 1 to 5 and y 0 to 2.
     */
    private boolean isAreaClearWithMargin(int x, int y, boolean vertical) {
        int endX = x;
        int endY = y;
        if (vertical) {
            endY = y + fleetSizes[currentShip] - 1;
        } else {
            endX = x + fleetSizes[currentShip] - 1;
        }
        int startX = x - 1;
        int startY = y - 1;
        int clampEndX = endX + 1;
        int clampEndY = endY + 1;
        if (startX < 0) {
            startX = 0;
        }
        if (startY < 0) {
            startY = 0;
        }
        if (clampEndX >= boardGrid[0].length) {
            clampEndX = boardGrid[0].length - 1;
        }
        if (clampEndY >= boardGrid[0][0].length) {
            clampEndY = boardGrid[0][0].length - 1;
        }
        for (int cx = startX; cx <= clampEndX; cx++) {
            for (int cy = startY; cy <= clampEndY; cy++) {
                if (boardGrid[activeBoard][cx][cy] != 0) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Clears the cells of every ship on the active board that covers the cell and empties its
     * slot; the loop goes on after a match.
     */
    private void removeShipAt(int x, int y) {
        for (int i = 0; i < fleet[activeBoard].length; i++) {
            if (fleet[activeBoard][i] == null || !fleet[activeBoard][i].covers(x, y)) {
                continue;
            }
            byte startX = fleet[activeBoard][i].startX;
            byte startY = fleet[activeBoard][i].startY;
            int endX = fleet[activeBoard][i].getEndX();
            int endY = fleet[activeBoard][i].getEndY();
            for (int cx = startX; cx <= endX; cx++) {
                for (int cy = startY; cy <= endY; cy++) {
                    boardGrid[activeBoard][cx][cy] = 0;
                }
            }

            fleet[activeBoard][i] = null;
        }
    }

    /**
     * Removes every ship lying under the would-be footprint, then points currentShip at the first
     * empty slot. That keeps every slot below it filled, which placeShip relies on when it
     * advances.
     */
    private void eraseShipAt(int x, int y, boolean vertical) {
        if (vertical) {
            for (int cy = y; cy < y + fleetSizes[currentShip]; cy++) {
                if (boardGrid[activeBoard][x][cy] == 1) {
                    removeShipAt(x, cy);
                }
            }
        } else {
            for (int cx = x; cx < x + fleetSizes[currentShip]; cx++) {
                if (boardGrid[activeBoard][cx][y] == 1) {
                    removeShipAt(cx, y);
                }
            }
        }
        currentShip = 0;
        for (int i = 0; i < fleet[activeBoard].length; i++) {
            if (fleet[activeBoard][i] == null) {
                currentShip = i;
                return;
            }
        }
    }

    /**
     * Stores the ship, marks its cells 1 and moves currentShip to the next empty slot. After the
     * last slot it switches boards; once both boards are full the turn is back on board 0, so
     * firing starts and the game is saved.
     */
    private void placeShip(int x, int y, boolean vertical) {
        fleet[activeBoard][currentShip] = new Ship(x, y, vertical, fleetSizes[currentShip], activeBoard);
        if (vertical) {
            for (int cy = y; cy < y + fleetSizes[currentShip]; cy++) {
                boardGrid[activeBoard][x][cy] = 1;
            }
        } else {
            for (int cx = x; cx < x + fleetSizes[currentShip]; cx++) {
                boardGrid[activeBoard][cx][y] = 1;
            }
        }
        while (true) {
            currentShip++;
            if (currentShip >= fleetSizes.length) {
                currentShip = 0;
                switchBoard();
                // currentShip is reset to 0, the longest ship, so the cursor may need pulling back
                // inside the board for the next placement.
                clampCursor();
                if (activeBoard == 0) {
                    placementPhase = 1;
                    Game.saveGame();
                }
                return;
            }
            if (fleet[activeBoard][currentShip] == null) {
                return;
            }
        }
    }

    /**
     * Returns the first ship on the board that covers the cell, or null.
     */
    private Ship findShipAt(int board, int x, int y) {
        for (int i = 0; i < fleet[board].length; i++) {
            if (fleet[board][i].covers(x, y)) {
                return fleet[board][i];
            }
        }
        return null;
    }

    private boolean hasShipAfloat(int board) {
        for (int i = 0; i < fleet[board].length; i++) {
            if (!fleet[board][i].sunk) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets anyShipSunk when either whole fleet is gone; tick turns that into victory once the shot
     * animation finishes.
     */
    private void checkFleetsSunk() {
        boolean firstAfloat = hasShipAfloat(0);
        boolean secondAfloat = hasShipAfloat(1);
        if (!firstAfloat || !secondAfloat) {
            anyShipSunk = true;
            Game.vibrate(100);
        }
    }

    // Fires at a cell of the opposing board; returns true on a hit
    private boolean applyShot(int x, int y, Ship ship) {
        int targetBoard = getInactiveBoard();
        // Only unshot cells change: 0 becomes 2 and 1 becomes 3. A cell already at 2 or 3 returns
        // false unchanged. A null ship is looked up here, so key-driven shots need not find it
        // first.
        if (boardGrid[targetBoard][x][y] == 0) {
            boardGrid[targetBoard][x][y] = 2;
            return false;
        }
        if (boardGrid[targetBoard][x][y] == 1) {
            boardGrid[targetBoard][x][y] = 3;
            if (ship == null) {
                ship = findShipAt(targetBoard, x, y);
            }
            // Fleets are checked again only when registerHit returns true for this hit.
            if (ship.registerHit(x, y)) {
                checkFleetsSunk();
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the number of marked cells along this first index minus its hint: positive means too
     * many, 0 a match, negative too few. A hint of 3 with 4 marks gives 1.
     */
    private static int countRemainingInRow(int x) {
        int count = 0;
        for (int y = 0; y < boardGrid[1][x].length; y++) {
            if (boardGrid[1][x][y] == 2) {
                count++;
            }
        }
        return count - rowHints[x];
    }

    private static int countRemainingInColumn(int y) {
        int count = 0;
        for (int x = 0; x < boardGrid[1].length; x++) {
            if (boardGrid[1][x][y] == 2) {
                count++;
            }
        }
        return count - colHints[y];
    }

    /**
     * A line is solved when its marks equal its hint and none of its cells is flagged.
     */
    private boolean isRowSolved(int x) {
        if (countRemainingInRow(x) != 0) {
            return false;
        }
        for (int y = 0; y < boardGrid[1][x].length; y++) {
            if (flaggedCells[x][y]) {
                return false;
            }
        }
        return true;
    }

    private boolean isColumnSolved(int y) {
        if (countRemainingInColumn(y) != 0) {
            return false;
        }
        for (int x = 0; x < boardGrid[1].length; x++) {
            if (flaggedCells[x][y]) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when no cell along this first index is 0 or 3; the puzzle is only won once every line
     * passes this.
     */
    private static boolean isRowRevealed(int x) {
        for (int y = 0; y < boardGrid[1][x].length; y++) {
            if (boardGrid[1][x][y] == 0) {
                return false;
            }
            if (boardGrid[1][x][y] == 3) {
                return false;
            }
        }
        return true;
    }

    private static boolean isColumnRevealed(int y) {
        for (int x = 0; x < boardGrid[1].length; x++) {
            if (boardGrid[1][x][y] == 0) {
                return false;
            }
            if (boardGrid[1][x][y] == 3) {
                return false;
            }
        }
        return true;
    }

    /**
     * True for a puzzle mark (layer 1 value 2); off-board cells are false.
     */
    private static boolean isHitAt(int x, int y) {
        if (x >= 0 && y >= 0 && x < boardGrid[1].length && y < boardGrid[1][0].length) {
            return boardGrid[1][x][y] == 2;
        }
        return false;
    }

    /**
     * Counts the cell and the marked cells next to it in one direction, stopping at the fifth. It
     * is false only when five marks in a row start here. For example, marks at x, x-1, x-2, x-3
     * and x-4 with dir 1 reach a run of 5, which is more than any fleet length.
     */
    private boolean hasOpenLine(int x, int y, int dir) {
        int run = 1;
        do {
            if (dir == 1) {
                x--;
            } else if (dir == 2) {
                x++;
            } else if (dir == 4) {
                y--;
            } else if (dir == 8) {
                y++;
            }
            if (!isHitAt(x, y)) {
                break;
            }
            run++;
        } while (run <= 4);
        return run <= 4;
    }

    /**
     * Rebuilds the player's layer from the solution: given cells are shown as 1 or 2 to match
     * layer 0, and every other cell goes back to 1.
     */
    public static void buildHiddenBoard() {
        int width = boardGrid[0].length;
        int height = boardGrid[0][0].length;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (shipMask[x][y]) {
                    switch (boardGrid[0][x][y]) {
                        case 0:
                            boardGrid[1][x][y] = 1;
                            break;

                        case 1:
                            boardGrid[1][x][y] = 2;
                            break;

                        default:
                            break;
                    }
                } else {
                    boardGrid[1][x][y] = 1;
                }
            }

        }
    }

    /**
     * Copies the whole solution into the player's layer as 1 for empty and 2 for ship, then ends
     * the game as a defeat.
     */
    public final void concedeGame() {
        int width = boardGrid[0].length;
        int height = boardGrid[0][0].length;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                switch (boardGrid[0][x][y]) {
                    case 0:
                        boardGrid[1][x][y] = 1;
                        break;

                    case 1:
                        boardGrid[1][x][y] = 2;
                        break;

                    default:
                        break;
                }
            }

        }
        defeat = true;
    }

    /**
     * Recomputes flaggedCells in three passes: clear all flags, flag marks whose neighbours form
     * an impossible shape or a run that is too long, and then flag every mark on a line that has
     * more marks than its hint.
     */
    private void updateFlags() {
        for (int x = 0; x < boardGrid[1].length; x++) {
            for (int y = 0; y < boardGrid[1][x].length; y++) {
                flaggedCells[x][y] = false;
            }
        }
        for (int x = 0; x < boardGrid[1].length; x++) {
            for (int y = 0; y < boardGrid[1][x].length; y++) {
                if (boardGrid[1][x][y] != 2) {
                    continue;
                }
                // Bits 1, 2, 4 and 8 are the orthogonal neighbours at x-1, x+1, y-1 and y+1; bits
                // 16 to 128 are the diagonals.
                int neighborMask = 0;
                if (isHitAt(x - 1, y)) {
                    neighborMask |= 1;
                }
                if (isHitAt(x + 1, y)) {
                    neighborMask |= 2;
                }
                if (isHitAt(x, y - 1)) {
                    neighborMask |= 4;
                }
                if (isHitAt(x, y + 1)) {
                    neighborMask |= 8;
                }
                if (isHitAt(x - 1, y - 1)) {
                    neighborMask |= 16;
                }
                if (isHitAt(x + 1, y - 1)) {
                    neighborMask |= 32;
                }
                if (isHitAt(x - 1, y + 1)) {
                    neighborMask |= 64;
                }
                if (isHitAt(x + 1, y + 1)) {
                    neighborMask |= 128;
                }
                // Allowed shapes are no neighbour, one orthogonal neighbour, or a straight pair (3
                // or 12). Left plus up gives 5 and any diagonal bit gives 16 or more, and both are
                // flagged at once. The allowed shapes are flagged only if a run along a
                // neighbour's direction is too long.
                if (neighborMask == 0 || neighborMask == 1 || neighborMask == 2 || neighborMask == 4 || neighborMask == 8 || neighborMask == 3 || neighborMask == 12) {
                    if ((neighborMask & 1) > 0 && !hasOpenLine(x, y, 1)) {
                        flaggedCells[x][y] = true;
                    }
                    if ((neighborMask & 2) > 0 && !hasOpenLine(x, y, 2)) {
                        flaggedCells[x][y] = true;
                    }
                    if ((neighborMask & 4) > 0 && !hasOpenLine(x, y, 4)) {
                        flaggedCells[x][y] = true;
                    }
                    if ((neighborMask & 8) > 0 && !hasOpenLine(x, y, 8)) {
                        flaggedCells[x][y] = true;
                    }
                } else {
                    flaggedCells[x][y] = true;
                }
            }

        }
        // Lines with surplus marks flag all of their marks, because the code cannot tell which one
        // is wrong.
        for (int x = 0; x < boardGrid[1].length; x++) {
            if (countRemainingInRow(x) <= 0) {
                continue;
            }
            for (int y = 0; y < flaggedCells[x].length; y++) {
                if (boardGrid[1][x][y] == 2) {
                    flaggedCells[x][y] = true;
                }
            }

        }
        for (int y = 0; y < boardGrid[1][0].length; y++) {
            if (countRemainingInColumn(y) <= 0) {
                continue;
            }
            for (int x = 0; x < flaggedCells.length; x++) {
                if (boardGrid[1][x][y] == 2) {
                    flaggedCells[x][y] = true;
                }
            }
        }
    }

    /**
     * The puzzle is won when every line in both directions has no 0 or 3 cell, matches its hint
     * and has no flagged mark. The marks are judged by these rules, not compared with layer 0.
     */
    private void checkWin() {
        for (int x = 0; x < boardGrid[1].length; x++) {
            if (!isRowRevealed(x) || !isRowSolved(x)) {
                return;
            }
        }
        for (int y = 0; y < boardGrid[1][0].length; y++) {
            if (!isColumnRevealed(y) || !isColumnSolved(y)) {
                return;
            }
        }
        anyShipSunk = true;
        victory = true;
        newRecord = false;
        int secs = elapsedMillis / 1000;
        timeText = Game.formatTime(secs);
        // A stored time of 0 means no record yet; otherwise only a faster time replaces it.
        if (Game.shotResults[category][difficulty] == 0 || Game.shotResults[category][difficulty] > secs) {
            Game.shotResults[category][difficulty] = secs;
            Game.shotTimeLabels[category][difficulty] = timeText;
            Game.shotTimes[category][difficulty] = Game.formatScore(secs);
            newRecord = true;
        }
    }

    /**
     * Moving past an edge comes back in on the opposite side; the puzzle and the firing phase use
     * this.
     */
    private void wrapCursor() {
        if (cursorRow < 0) {
            cursorRow = boardGrid[0].length - 1;
        }
        if (cursorRow >= boardGrid[0].length) {
            cursorRow = 0;
        }
        if (cursorCol < 0) {
            cursorCol = boardGrid[0][0].length - 1;
        }
        if (cursorCol >= boardGrid[0][0].length) {
            cursorCol = 0;
        }
    }

    /**
     * Keeps the cursor on the board and the whole ship being placed inside it. On a 6-cell side, a
     * ship of 4 placed vertically gets cursorCol of at most 2.
     */
    private void clampCursor() {
        if (cursorRow < 0) {
            cursorRow = 0;
        }
        if (cursorRow >= boardGrid[0].length) {
            cursorRow = boardGrid[0].length - 1;
        }
        if (cursorCol < 0) {
            cursorCol = 0;
        }
        if (cursorCol >= boardGrid[0][0].length) {
            cursorCol = boardGrid[0][0].length - 1;
        }
        if (placeVertical) {
            if (cursorCol + fleetSizes[currentShip] > boardGrid[0][0].length) {
                cursorCol = boardGrid[0][0].length - fleetSizes[currentShip];
            }
        } else if (cursorRow + fleetSizes[currentShip] > boardGrid[0].length) {
            cursorRow = boardGrid[0].length - fleetSizes[currentShip];
        }
    }

    /**
     * A new key acts at once. The same key coming again, through auto-repeat in tick, is skipped
     * twice and then acts on every later repeat: at 250 ms and 350 ms it does not move, at 450 ms
     * it does. Key 1024 here only flips placeVertical.
     */
    private void moveCursor(int key) {
        repeatCount = key != lastKeyCode ? 0 : repeatCount + 1;
        // A repeated key only moves the cursor again after a few repeats
        if (key != lastKeyCode || repeatCount > 2) {
            if (key == 4) {
                cursorRow--;
            }
            if (key == 8) {
                cursorRow++;
            }
            if (key == 1) {
                cursorCol--;
            }
            if (key == 2) {
                cursorCol++;
            }
            if (key == 16) {
                cursorRow--;
                cursorCol--;
            }
            if (key == 32) {
                cursorRow++;
                cursorCol--;
            }
            if (key == 64) {
                cursorRow--;
                cursorCol++;
            }
            if (key == 128) {
                cursorRow++;
                cursorCol++;
            }
            if (key == 1024) {
                placeVertical = !placeVertical;
            }
        }
        lastKeyCode = key;
    }

    /**
     * Starts the 100-ms-per-frame animation for one shot; tick ends it after animDuration.
     */
    private static void startAnimation(int row, int col, boolean salvo) {
        animating = true;
        animTime = 0;
        animRow = row;
        animCol = col;
        animIsSalvo = salvo;
    }

    /**
     * Routes one key through a fixed priority: an animation blocks input, then the legend overlay,
     * victory, defeat and intro each take the key, then the puzzle, placement, firing and
     * own-board view. Only one of these handles any given key.
     */
    private void handleKey(int key) {
        if (animating) {
            return;
        }
        if (menuOpen) {
            if (key == 1024 || key == 256 || key == 512) {
                menuOpen = false;
            }
            return;
        }
        if (victory) {
            if (key == 1024 || key == 256) {
                if (playerSide != 1) {
                    // This branch runs only when playerSide is not 1, so it always passes false.
                    Game.startNewGame(playerSide == 1 ? newRecord : false);
                    return;
                }
                if (showingSummary) {
                    Game.startNewGame(playerSide == 1 ? newRecord : false);
                } else if (key == 1024 || key == 256) {
                    showingSummary = true;
                }
            }
            return;
        }
        if (defeat) {
            if (key == 1024 || key == 256) {
                Game.startNewGame(false);
            }
            return;
        }
        if (introActive) {
            if (key == 1024 || key == 256) {
                introActive = false;
            }
            return;
        }
        if (playerSide == 1) {
            moveCursor(key);
            wrapCursor();
            if (key == 1024) {
                // Given cells are locked, so neither edit key changes them, and the flags and win
                // are checked only after a real change.
                if (!shipMask[cursorRow][cursorCol]) {
                    boardGrid[1][cursorRow][cursorCol] = 0;
                    updateFlags();
                    checkWin();
                }
            } else if (key == 256) {
                if (!shipMask[cursorRow][cursorCol]) {
                    // Key 256 turns a 1 into a mark (2) and turns a mark or a 0 back into 1; key
                    // 1024 above sets the cell to 0.
                    if (boardGrid[1][cursorRow][cursorCol] != 2 && boardGrid[1][cursorRow][cursorCol] == 1) {
                        boardGrid[1][cursorRow][cursorCol] = 2;
                    } else {
                        boardGrid[1][cursorRow][cursorCol] = 1;
                    }
                    updateFlags();
                    checkWin();
                }
            } else if (key == 512) {
                menuOpen = true;
            }
            return;
        }
        // In mode 1 only board 0 is placed by keys; board 1 is placed by runComputerTurns from
        // tick.
        if (placementPhase == 0 && (activeBoard == 0 || gameMode == 2)) {
            moveCursor(key);
            clampCursor();
            if (key == 256) {
                // Three outcomes: a free spot with a clear ring places the ship, a spot over
                // existing ships removes them, and a free spot that only touches a neighbour does
                // nothing.
                if (isAreaClearWithMargin(cursorRow, cursorCol, placeVertical)) {
                    placeShip(cursorRow, cursorCol, placeVertical);
                } else if (!isAreaClear(cursorRow, cursorCol, placeVertical)) {
                    eraseShipAt(cursorRow, cursorCol, placeVertical);
                    clampCursor();
                }
            } else if (key == 512) {
                menuOpen = true;
            }
            return;
        }
        if (placementPhase == 1) {
            moveCursor(key);
            wrapCursor();
            // Only cells still at 0 or 1 can be fired on; a hit keeps the turn once the animation
            // ends.
            if (key == 256 && (boardGrid[getInactiveBoard()][cursorRow][cursorCol] == 0 || boardGrid[getInactiveBoard()][cursorRow][cursorCol] == 1)) {
                boolean hit = applyShot(cursorRow, cursorCol, null);
                startAnimation(cursorRow, cursorCol, hit);
            }
            // Key 1024 switches to the own-board view (phase 2), and the same key in phase 2
            // switches back.
            if (key == 1024) {
                placementPhase = 2;
            } else if (key == 512) {
                menuOpen = true;
            }
            return;
        }
        if (placementPhase == 2 && key == 1024) {
            placementPhase = 1;
        }
    }

    /**
     * Advances one frame. Active sliders take all the time, and a running shot animation blocks
     * everything after it. Only in open play do the clock, auto-save, key repeat and computer
     * turns run.
     */
    public final void tick(int deltaTime) {
        elapsedTime += deltaTime;
        if (firstToolActive) {
            leftMenu.update(deltaTime);
            return;
        }
        if (secondToolActive) {
            rightMenu.update(deltaTime);
            return;
        }
        if (animating) {
            animTime += deltaTime;
            // When the animation ends, a finished fleet becomes a victory, and only a miss passes
            // the turn to the other board.
            if (animTime > animDuration()) {
                animating = false;
                if (anyShipSunk) {
                    victory = true;
                }
                if (!animIsSalvo) {
                    switchBoard();
                }
            }
            return;
        }
        if (introActive || victory || defeat) {
            return;
        }
        elapsedMillis += deltaTime;
        autoSaveTimer -= deltaTime;
        if (autoSaveTimer <= 0) {
            Game.saveGame();
            // Adding instead of resetting keeps any overshoot, so saves stay 30 s apart on
            // average.
            autoSaveTimer += 30000;
        }
        // The first repeat comes after 250 ms of holding and then one every 100 ms; subtracting
        // keeps leftover time between repeats.
        if (heldKey >= 0) {
            keyHoldTime += deltaTime;
            if (repeatStarted) {
                if (keyHoldTime >= 100) {
                    keyHoldTime -= 100;
                    handleKey(heldKey);
                }
            } else if (keyHoldTime >= 250) {
                repeatStarted = true;
                keyHoldTime -= 250;
                handleKey(heldKey);
            }
        }
        cooldownTimer -= deltaTime;
        if (cooldownTimer < 0) {
            cooldownTimer = 0;
        }
        // Computer turns: while placing, all ships go down in one call; while firing, one shot is
        // made per animation, since the animation blocks tick until it ends.
        if (gameMode == 1 && activeBoard == 1) {
            if (placementPhase == 0) {
                runComputerTurns();
            } else if (placementPhase == 1) {
                boolean hit = false;
                int shotIndex = pickComputerShot();
                if (shotIndex > 0) {
                    hit = true;
                } else {
                    shotIndex = -shotIndex;
                }
                // Undoes the +1 from pickComputerShot: 16 becomes 15, which on a 6-wide board is
                // row 2, column 3.
                shotIndex--;
                int cellRow = shotIndex / boardGrid[0][0].length;
                int cellCol = shotIndex % boardGrid[0][0].length;
                startAnimation(cellRow, cellCol, hit);
            }
        }
    }

    /**
     * Draws the result screen. In the battle it shows a picture and a label chosen by mode and
     * board; in the puzzle it shows the grid, or, once showingSummary is set, a framed panel with
     * the time and any new record.
     */
    private void paintScreen(Graphics g) {
        if (playerSide == 0) {
            g.setClip(0, 0, 128, 128);
            if (gameMode == 2) {
                int lineHeight = Painter.fontHeight(9) + Game.lineGap;
                int labelWidth = Painter.textWidth(7, 0);
                int centerY = 26 + imageBank.images[0][1].getHeight() / 2;
                g.drawImage(imageBank.images[0][1], (128 - imageBank.images[0][1].getWidth()) / 2, 26, 0);
                Painter.drawLabel(7 + activeBoard, 0, (128 - labelWidth) / 2, centerY - lineHeight, g, 0);
                int headingWidth = Painter.textWidth(66, 0);
                Painter.drawLabel(66, 0, (128 - headingWidth) / 2, centerY, g, 0);
            } else if (activeBoard == 0) {
                g.drawImage(imageBank.images[0][1], (128 - imageBank.images[0][1].getWidth()) / 2, 26, 0);
                int headingWidth = Painter.textWidth(66, 0);
                Painter.drawLabel(66, 0, (128 - headingWidth) / 2, 26 + imageBank.images[0][1].getHeight() / 2, g, 0);
            } else {
                g.drawImage(imageBank.images[0][0], (128 - imageBank.images[0][0].getWidth()) / 2, 26, 0);
                int headingWidth = Painter.textWidth(67, 0);
                Painter.drawLabel(67, 0, (128 - headingWidth) / 2, 26 + imageBank.images[0][0].getHeight() / 2, g, 0);
            }
            return;
        }
        if (!showingSummary) {
            paintGrid(g);
            paintSelector(g);
            Painter.drawLabel(65, 0, 64, 2, g, 1);
            return;
        }
        // The panel is ten lines of font 2 tall and centred vertically, with 10 pixels taken off
        // for the frame.
        int textWidthH = Painter.fontHeight(2) + Game.lineGap;
        int textHeightHTemp = 10 * textWidthH;
        int textHeightWTemp = (128 - textHeightHTemp - 10) / 2;
        g.setColor(14277598);
        g.fillRect(10, textHeightWTemp + 5, 108, textHeightHTemp - 10);
        // Images 13 to 16 are placed at the four corners, using the anchor argument to place each
        // one by a different corner.
        g.drawImage(spriteSheet.images[14], 0, textHeightWTemp - 5, 0);
        g.drawImage(spriteSheet.images[15], 0, textHeightWTemp + textHeightHTemp + 5, 36);
        g.drawImage(spriteSheet.images[16], 128, textHeightWTemp - 5, 24);
        g.drawImage(spriteSheet.images[13], 128, textHeightWTemp + textHeightHTemp + 5, 40);
        short leftEdgeW = spriteSheet.xMetrics[14];
        short tileWidth = spriteSheet.xMetrics[10];
        // Enough edge tiles to cover the width between the corner pieces, plus one so the last gap
        // is covered.
        int tileCountH = (118 - 2 * leftEdgeW + 10) / tileWidth + 1;
        for (int p = 0; p < tileCountH; p++) {
            g.drawImage(spriteSheet.images[10], 5 + leftEdgeW + p * tileWidth - 5, textHeightWTemp - 5, 0);
            g.drawImage(spriteSheet.images[9], 5 + leftEdgeW + p * tileWidth - 5, textHeightWTemp + textHeightHTemp + 5, 36);
        }

        short tileHeightW = spriteSheet.yMetrics[14];
        short tileHeightHFrame = spriteSheet.yMetrics[12];
        int tileCountV = (textHeightHTemp - 2 * tileHeightW + 10) / tileHeightHFrame + 1;
        for (int p = 0; p < tileCountV; p++) {
            g.drawImage(spriteSheet.images[12], 0, textHeightWTemp + tileHeightW + p * tileHeightHFrame - 5, 0);
            g.drawImage(spriteSheet.images[11], 128, textHeightWTemp + tileHeightW + p * tileHeightHFrame - 5, 24);
        }

        // The value drawBlock returns is used as a line count for the rows below the text.
        int textHeightH = Painter.drawBlock(2, 64, textWidthH + textHeightWTemp + 5, 0, 0, 128, g, 17, Game.lineGap);
        textHeightH += 2;
        Painter.drawLabel(3, 0, 64, textWidthH * textHeightH + textHeightWTemp + 5, g, 1);
        Painter.drawText(timeText, 64, textWidthH * (textHeightH + 1) + textHeightWTemp + 5, 0, -1, g, 1);
        if (!newRecord) {
            return;
        }
        Painter.drawLabel(58, 0, 64, textWidthH * (textHeightH + 3) + textHeightWTemp + 5, g, 1);
    }

    /**
     * Shows frame animTime/100 of the hit or miss sequence. Once past the frame count of sequence
     * 1 it draws frame 0 of sequence 10 until the animation ends.
     */
    private static void paintAnimation(Graphics g) {
        int baseScreenX = boardOffsetX + animRow * 10;
        int baseScreenY = boardOffsetY + animCol * 10;
        int frameId = 1;
        if (animIsSalvo) {
            frameId = 11;
        }
        int totalFrames = spriteSheet.frameCount(1);
        if (totalFrames >= animTime / 100) {
            spriteSheet.paintFrame(frameId, animTime / 100, baseScreenX, baseScreenY, 0, g);
        } else {
            spriteSheet.paintFrame(10, 0, baseScreenX, baseScreenY, 0, g);
        }
    }

    /**
     * Draws board tiles: in placement and own-board views every cell gets a tile, and in firing
     * and own-board views the missed cells of the shown board are drawn.
     */
    private void paintCells(Graphics g) {
        if (placementPhase == 0 || placementPhase == 2) {
            for (int x = 0; x < boardGrid[0].length; x++) {
                for (int y = 0; y < boardGrid[0][0].length; y++) {
                    // Tiles cycle through nine frames, 1 to 9, in a 3x3 pattern so that neighbours
                    // differ; cell 4,5 uses 1 + 1 + 3*2 = 8.
                    int tileFrame = 1 + x % 3 + 3 * (y % 3);
                    int drawX = boardOffsetX + x * 10;
                    int drawY = boardOffsetY + y * 10;
                    spriteSheet.paintFrame(10, tileFrame, drawX, drawY, 0, g);
                }
            }
        }
        if (placementPhase == 1 || placementPhase == 2) {
            int targetBoard = placementPhase == 1 ? getInactiveBoard() : activeBoard;
            for (int x = 0; x < boardGrid[0].length; x++) {
                for (int y = 0; y < boardGrid[0][0].length; y++) {
                    // The cell under a running shot is skipped so its result does not show until
                    // the animation ends.
                    if (animating && x == animRow && y == animCol) {
                        continue;
                    }
                    int cellValue = boardGrid[targetBoard][x][y];
                    if (cellValue != 2) {
                        continue;
                    }
                    if (placementPhase == 1) {
                        int tileFrame = 1 + x % 3 + 3 * (y % 3);
                        int drawX = boardOffsetX + x * 10;
                        int drawY = boardOffsetY + y * 10;
                        spriteSheet.paintFrame(10, tileFrame, drawX, drawY, 0, g);
                    } else {
                        int drawX = boardOffsetX + x * 10;
                        int drawY = boardOffsetY + y * 10;
                        spriteSheet.paintFrame(40, 0, drawX, drawY, 0, g);
                    }
                }

            }

        }
    }

    /**
     * Draws one puzzle cell by value: 0 draws nothing, 1 a tile, 3 a question mark, and 2 a tile
     * plus a ship piece. When plain is false the piece is chosen by the neighbouring marks.
     */
    private void paintCell(Graphics g, int value, int x, int y, boolean plain) {
        int drawX = boardOffsetX + x * 10;
        int drawY = boardOffsetY + y * 10;
        if (value == 0) {
            return;
        }
        if (value == 1) {
            int tileFrame = 1 + x % 3 + 3 * (y % 3);
            spriteSheet.paintFrame(10, tileFrame, drawX, drawY, 0, g);
            return;
        }
        if (value == 3) {
            g.setColor(128, 128, 128);
            g.drawString("  ?", boardOffsetX + x * 10, boardOffsetY + y * 10, 0);
            return;
        }
        if (value != 2) {
            return;
        }
        int tileFrame = 1 + x % 3 + 3 * (y % 3);
        spriteSheet.paintFrame(10, tileFrame, drawX, drawY, 0, g);
        if (plain) {
            spriteSheet.paintFrame(3, 0, drawX, drawY, 0, g);
        } else {
            int hitFrame;
            // Marks on both sides along x pick the middle piece 9, and along y piece 6; a single
            // neighbour picks an end piece, and no neighbour picks 3.
            if (isHitAt(x - 1, y) && isHitAt(x + 1, y)) {
                hitFrame = 9;
            } else if (isHitAt(x, y - 1) && isHitAt(x, y + 1)) {
                hitFrame = 6;
            } else if (isHitAt(x - 1, y) && !isHitAt(x + 1, y)) {
                hitFrame = 8;
            } else if (isHitAt(x + 1, y) && !isHitAt(x - 1, y)) {
                hitFrame = 7;
            } else if (isHitAt(x, y - 1) && !isHitAt(x, y + 1)) {
                hitFrame = 4;
            } else if (isHitAt(x, y + 1) && !isHitAt(x, y - 1)) {
                hitFrame = 5;
            } else {
                hitFrame = 3;
            }
            spriteSheet.paintFrame(hitFrame, 0, drawX, drawY, 0, g);
            // The flag frame follows elapsedTime, so flagged cells animate even while the play
            // clock is stopped.
            int flagFrame = spriteSheet.frameAt(40, elapsedTime / 100, 0);
            if (!flaggedCells[x][y]) {
                return;
            }
            spriteSheet.paintFrame(40, flagFrame, drawX, drawY, 0, g);
        }
    }

    /**
     * Outlines a given puzzle cell; the clip is widened to the full screen first.
     */
    private static void paintCursor(Graphics g, int x, int y) {
        int drawX = boardOffsetX + x * 10;
        int drawY = boardOffsetY + y * 10;
        g.setColor(7536384);
        g.setClip(0, 0, 128, 128);
        g.drawRect(drawX - 1, drawY, 10, 10);
    }

    /**
     * Draws the solved-line marker relative to a cell's corner, moved by the given offset.
     */
    private void paintMarker(Graphics g, int x, int y, int offsetX, int offsetY) {
        int drawX = boardOffsetX + x * 10;
        int drawY = boardOffsetY + y * 10;
        g.drawImage(imageBank.images[0][2], drawX + offsetX, drawY + offsetY, 0);
    }

    /**
     * Draws every puzzle cell, the hint digits along the bottom and right edges, and a marker
     * beside each solved line.
     */
    private void paintGrid(Graphics g) {
        for (int x = 0; x < boardGrid[0].length; x++) {
            for (int y = 0; y < boardGrid[0][0].length; y++) {
                paintCell(g, boardGrid[1][x][y], x, y, false);
                if (shipMask[x][y]) {
                    paintCursor(g, x, y);
                }
            }

        }

        int hintXOffset = (10 - Painter.charWidth('0', 0)) / 2;
        for (int x = 0; x < rowHints.length; x++) {
            // Adding 48 turns a count of 0 to 9 into the matching digit character; these hints sit
            // just past the last second-index row.
            Painter.drawChar((char) (rowHints[x] + 48), boardOffsetX + hintXOffset + x * 10, boardOffsetY + boardGrid[0][0].length * 10, 0, g);
            if (isRowRevealed(x) && isRowSolved(x)) {
                int markerOffsetX = (10 - imageBank.images[0][2].getWidth()) / 2;
                int markerOffsetY = -2 * imageBank.images[0][2].getHeight() + 4;
                paintMarker(g, x, 0, markerOffsetX, markerOffsetY);
            }
        }

        int hintYOffset = (10 - Painter.digitHeight(0)) / 2;
        for (int y = 0; y < colHints.length; y++) {
            // Column hints are drawn just past the last first-index column, centred on each
            // 10-pixel cell.
            Painter.drawChar((char) (colHints[y] + 48), boardOffsetX + boardGrid[0].length * 10, boardOffsetY + hintYOffset + y * 10, 0, g);
            if (isColumnRevealed(y) && isColumnSolved(y)) {
                int markerOffsetX = -2 * imageBank.images[0][2].getWidth() + 3;
                int markerOffsetY = (10 - imageBank.images[0][2].getHeight()) / 2;
                paintMarker(g, 0, y, markerOffsetX, markerOffsetY);
            }
        }
    }

    /**
     * Placement and own-board views show the active side's ships; the firing view shows the
     * opponent's.
     */
    private void paintFleet(Graphics g) {
        int targetBoard = placementPhase == 0 || placementPhase == 2 ? activeBoard : getInactiveBoard();
        for (int i = 0; i < fleet[targetBoard].length; i++) {
            if (fleet[targetBoard][i] != null) {
                fleet[targetBoard][i].paint(g);
            }
        }
    }

    /**
     * Hidden while the computer is placing or firing. During placement the whole ship outline
     * follows the cursor; during firing a single-cell marker does.
     */
    private void paintPlacementCursor(Graphics g) {
        if (gameMode == 1 && activeBoard == 1) {
            return;
        }
        if (placementPhase == 0) {
            Ship.paintShip(g, cursorRow, cursorCol, placeVertical, fleetSizes[currentShip], false, null);
        } else if (placementPhase == 1) {
            int drawX = boardOffsetX + cursorRow * 10;
            int drawY = boardOffsetY + cursorCol * 10 + 1;
            spriteSheet.paintFrame(2, 0, drawX, drawY, 0, g);
        }
    }

    private void paintSelector(Graphics g) {
        int drawX = boardOffsetX + cursorRow * 10;
        int drawY = boardOffsetY + cursorCol * 10 + 1;
        spriteSheet.paintFrame(2, 0, drawX, drawY, 0, g);
    }

    /**
     * The background frame depends on board width; the vertical position follows layoutShift.
     */
    public static void paintBackground(Graphics g) {
        int bgFrame = 0;
        if (boardGrid[0].length == 6) {
            bgFrame = 25;
        } else if (boardGrid[0].length == 8) {
            bgFrame = 26;
        } else if (boardGrid[0].length == 10) {
            bgFrame = 27;
        }
        g.setClip(0, 0, 128, 128);
        spriteSheet.paintFrame(bgFrame, 0, 0, layoutShift, 0, g);
    }

    /**
     * Draws up to three frames along the bottom edge, at the left, centre and right; passing a
     * negative frame skips that slot.
     */
    public static void paintHeaders(Graphics g, int leftFrame, int centerFrame, int rightFrame) {
        if (leftFrame >= 0) {
            int x = 0;
            int y = 128 - spriteSheet.frameHeight(leftFrame, 0);
            spriteSheet.paintFrame(leftFrame, 0, x, y, 0, g);
        }
        if (centerFrame >= 0) {
            int x = (128 - spriteSheet.frameWidth(centerFrame, 0)) / 2;
            int y = 128 - spriteSheet.frameHeight(centerFrame, 0);
            spriteSheet.paintFrame(centerFrame, 0, x, y, 0, g);
        }
        if (rightFrame >= 0) {
            int x = 128 - spriteSheet.frameWidth(rightFrame, 0);
            int y = 128 - spriteSheet.frameHeight(rightFrame, 0);
            spriteSheet.paintFrame(rightFrame, 0, x, y, 0, g);
        }
    }

    /**
     * Draws the current screen in the same priority as handleKey: sliders, victory, intro, legend,
     * battle board, then the puzzle. showUi only controls the bottom header frames. Any exception
     * ends the frame silently.
     */
    public final void paint(Graphics g, boolean showUi) {
        try {
            int textHeightH;
            int subtextOffset;
            int tileCountH;
            int tileCountV;
            g.setClip(0, 0, 128, 128);
            paintBackground(g);
            int subtextOffsetTemp = Game.margin;
            int menuHeight = 128 - Game.margin - Game.panelHeight;
            if (firstToolActive) {
                g.setColor(0);
                g.drawRect(5, subtextOffsetTemp - 1, 117, menuHeight + 1);
                g.setColor(11119795);
                g.setColor(14277598);
                g.fillRect(6, subtextOffsetTemp, 116, menuHeight);
                leftMenu.paintItems(g, 0, 0);
                if (!showUi) {
                    return;
                }
                paintHeaders(g, 15, -1, 14);
            } else if (secondToolActive) {
                g.setColor(0);
                g.drawRect(5, subtextOffsetTemp - 1, 117, menuHeight + 1);
                g.setColor(11119795);
                g.fillRect(6, subtextOffsetTemp, 116, menuHeight);
                rightMenu.paintItems(g, 0, 0);
                if (!showUi) {
                    return;
                }
                paintHeaders(g, 15, -1, 13);
            } else if (victory) {
                paintScreen(g);
                if (!showUi) {
                    return;
                }
                paintHeaders(g, 15, -1, 14);
            } else if (introActive) {
                paintCells(g);
                paintFleet(g);
                // The intro box is six lines of font 6 tall and framed with the same corner and
                // edge images as the puzzle summary.
                textHeightH = Painter.fontHeight(6) + 0;
                int testBoxHeight = textHeightH * 6;
                g.setColor(14277598);
                g.drawImage(spriteSheet.images[14], 5, Game.margin - 5, 0);
                g.drawImage(spriteSheet.images[15], 5, Game.margin + testBoxHeight + 5, 36);
                g.drawImage(spriteSheet.images[16], 123, Game.margin - 5, 24);
                g.drawImage(spriteSheet.images[13], 123, Game.margin + testBoxHeight + 5, 40);
                short x1 = spriteSheet.xMetrics[14];
                short tileWidth = spriteSheet.xMetrics[10];
                tileCountH = (108 - 2 * x1 + 10) / tileWidth + 1;

                int p1;
                for (p1 = 0; p1 < tileCountH; p1++) {
                    g.drawImage(spriteSheet.images[10], 10 + x1 + p1 * tileWidth - 5, Game.margin - 5, 0);
                    g.drawImage(spriteSheet.images[9], 10 + x1 + p1 * tileWidth - 5, Game.margin + testBoxHeight + 5, 36);
                }

                p1 = spriteSheet.yMetrics[14];
                short tileHeight = spriteSheet.yMetrics[12];
                tileCountV = (testBoxHeight - 2 * p1 + 10) / tileHeight + 1;

                for (int p2 = 0; p2 < tileCountV; p2++) {
                    g.drawImage(spriteSheet.images[12], 5, Game.margin + p1 + p2 * tileHeight - 5, 0);
                    g.drawImage(spriteSheet.images[11], 123, Game.margin + p1 + p2 * tileHeight - 5, 24);
                }

                // Painting the intro resets the cursor to 0,0, and outside placement it also
                // forces phase 1, so the next side always starts in the firing view.
                cursorRow = 0;
                cursorCol = 0;
                if (placementPhase == 0) {
                    Painter.drawLabel(7 + activeBoard, 0, 64, subtextOffsetTemp + 2 * textHeightH, g, 1);
                    byte[][] table = Painter.loadTable(60, 90, false);
                    Painter.drawGrid(table, 0, 8, subtextOffsetTemp + 3 * textHeightH, 110, 40, g, 1, 1, 0, 1);
                } else {
                    placementPhase = 1;
                    Painter.drawLabel(6, 0, 64, subtextOffsetTemp + 2 * textHeightH, g, 1);
                    Painter.drawLabel(7 + activeBoard, 0, 64, subtextOffsetTemp + 3 * textHeightH, g, 1);
                }
                if (!showUi) {
                    return;
                }
                paintHeaders(g, 15, -1, 14);
            } else if (menuOpen) {
                // The legend panel spans from panelTop down to the bottom panel, framed like the
                // other boxes.
                textHeightH = panelTop;
                subtextOffset = 128 - panelTop - Game.panelHeight;
                g.setColor(14277598);
                g.fillRect(15, panelTop + 5, 98, subtextOffset - 10);
                g.drawImage(spriteSheet.images[14], 5, panelTop - 5, 0);
                g.drawImage(spriteSheet.images[15], 5, panelTop + subtextOffset + 5, 36);
                g.drawImage(spriteSheet.images[16], 123, panelTop - 5, 24);
                g.drawImage(spriteSheet.images[13], 123, panelTop + subtextOffset + 5, 40);
                short x1 = spriteSheet.xMetrics[14];
                short tileWidth = spriteSheet.xMetrics[10];
                tileCountH = (108 - 2 * x1 + 10) / tileWidth + 1;

                int p1;
                for (p1 = 0; p1 < tileCountH; p1++) {
                    g.drawImage(spriteSheet.images[10], 10 + x1 + p1 * tileWidth - 5, panelTop - 5, 0);
                    g.drawImage(spriteSheet.images[9], 10 + x1 + p1 * tileWidth - 5, panelTop + subtextOffset + 5, 36);
                }

                p1 = spriteSheet.yMetrics[14];
                int tileHeightX = spriteSheet.yMetrics[12];
                tileCountV = (subtextOffset - 2 * p1 + 10) / tileHeightX + 1;

                for (int p2 = 0; p2 < tileCountV; p2++) {
                    g.drawImage(spriteSheet.images[12], 5, panelTop + p1 + p2 * tileHeightX - 5, 0);
                    g.drawImage(spriteSheet.images[11], 123, panelTop + p1 + p2 * tileHeightX - 5, 24);
                }

                g.setColor(0);
                g.setColor(11119795);
                Painter.drawLabel(playerSide == 1 ? 64 : 53, 0, 64, textHeightH + 5, g, 1);
                g.setColor(14277598);

                int p;
                // A 4 by 7 grid of 10-pixel squares, with sample ship pieces drawn on every other
                // row for lengths 1 to 4.
                for (p = 0; p < 4; p++) {
                    for (int h = 0; h < 7; h++) {
                        g.fillRect(26 + p * 10, textHeightH + 30 + h * 10, 10, 10);
                    }
                }

                g.setColor(0);

                for (p = 0; p <= 4; p++) {
                    g.drawLine(26 + p * 10, textHeightH + 30, 26 + p * 10, textHeightH + 30 + 70);
                }

                for (p = 0; p <= 7; p++) {
                    g.drawLine(26, textHeightH + 30 + p * 10, 66, textHeightH + 30 + p * 10);
                }

                spriteSheet.paintFrame(3, 0, 56, textHeightH + 30 + 0, 0, g);
                spriteSheet.paintFrame(7, 0, 46, textHeightH + 30 + 20, 0, g);
                spriteSheet.paintFrame(8, 0, 56, textHeightH + 30 + 20, 0, g);
                spriteSheet.paintFrame(7, 0, 36, textHeightH + 30 + 40, 0, g);
                spriteSheet.paintFrame(9, 0, 46, textHeightH + 30 + 40, 0, g);
                spriteSheet.paintFrame(8, 0, 56, textHeightH + 30 + 40, 0, g);
                spriteSheet.paintFrame(7, 0, 26, textHeightH + 30 + 60, 0, g);
                spriteSheet.paintFrame(9, 0, 36, textHeightH + 30 + 60, 0, g);
                spriteSheet.paintFrame(9, 0, 46, textHeightH + 30 + 60, 0, g);
                spriteSheet.paintFrame(8, 0, 56, textHeightH + 30 + 60, 0, g);
                p1 = 0;
                int p2 = 0;
                int s = 0;
                int d = 0;
                // Addition binds tighter than the mask, so this is the other board: 0 gives 1 and
                // 1 gives 0.
                int enemyBoard = activeBoard + 1 & 1;
                // p1, p2, s and d count ships of length 1, 2, 3 and 4. The puzzle shows fixed
                // counts by board size, placement shows the full fleet minus placed ships, and
                // firing counts the opponent's ships still afloat, starting from 0.
                if (playerSide == 1) {
                    switch (boardSize) {
                        case 6:
                            p1 = 3;
                            p2 = 2;
                            s = 1;
                            d = 0;
                            break;

                        default:
                            p1 = 4;
                            p2 = 3;
                            s = 2;
                            d = 1;
                            break;
                    }
                } else if (placementPhase == 0) {
                    p1 = 4;
                    p2 = 3;
                    s = 2;
                    d = 1;
                    int placingBoard = activeBoard;
                    if (fleet[placingBoard] != null) {
                        for (int i = 0; i < fleet[placingBoard].length; i++) {
                            if (fleet[placingBoard][i] != null) {
                                switch (fleet[placingBoard][i].length) {
                                    case 1:
                                        p1--;
                                        break;

                                    case 2:
                                        p2--;
                                        break;

                                    case 3:
                                        s--;
                                        break;

                                    case 4:
                                        d--;
                                        break;

                                    default:
                                        break;
                                }
                            }
                        }

                    }
                } else {
                    for (int i = 0; i < fleet[enemyBoard].length; i++) {
                        if (!fleet[enemyBoard][i].sunk) {
                            switch (fleet[enemyBoard][i].length) {
                                case 1:
                                    p1++;
                                    break;

                                case 2:
                                    p2++;
                                    break;

                                case 3:
                                    s++;
                                    break;

                                case 4:
                                    d++;
                                    break;

                                default:
                                    break;
                            }
                        }
                    }
                }

                // Each count is drawn beside its row of sample pieces, 20 pixels apart.
                String countText = "" + p1;
                Painter.drawText(countText, 86, 2 + textHeightH + 30 + 0, 0, Painter.digitFonts[0], g, 8);
                countText = "" + p2;
                Painter.drawText(countText, 86, 2 + textHeightH + 30 + 20, 0, Painter.digitFonts[0], g, 8);
                countText = "" + s;
                Painter.drawText(countText, 86, 2 + textHeightH + 30 + 40, 0, Painter.digitFonts[0], g, 8);
                countText = "" + d;
                Painter.drawText(countText, 86, 2 + textHeightH + 30 + 60, 0, Painter.digitFonts[0], g, 8);
                if (!showUi) {
                    return;
                }
                paintHeaders(g, 15, -1, 14);
            } else if (playerSide == 0) {
                paintCells(g);
                paintFleet(g);
                if (animating) {
                    paintAnimation(g);
                } else {
                    paintPlacementCursor(g);
                }
                if (showUi) {
                    if (placementPhase == 0) {
                        // The centre header shows the same three placement outcomes as handleKey:
                        // ready to place, touching a neighbour, or over a ship.
                        if (isAreaClear(cursorRow, cursorCol, placeVertical)) {
                            if (isAreaClearWithMargin(cursorRow, cursorCol, placeVertical)) {
                                paintHeaders(g, 18, 17, 14);
                            } else {
                                paintHeaders(g, 18, 24, 14);
                            }
                        } else {
                            paintHeaders(g, 18, 22, 14);
                        }
                    } else if (placementPhase == 1) {
                        paintHeaders(g, 19, 21, 14);
                    } else if (placementPhase == 2) {
                        paintHeaders(g, 20, -1, 14);
                    }
                }
                // Mode 2 labels the board by its side; mode 1 shows one label on board 0 and
                // another during the computer's turn.
                if (gameMode == 2) {
                    textHeightH = Painter.textWidth(7, 0) + 5;
                    subtextOffset = (128 - textHeightH) / 2;
                    Painter.drawLabel(7 + activeBoard, 0, subtextOffset, 1, g, 0);
                    return;
                }
                if (activeBoard == 0) {
                    textHeightH = Painter.textWidth(7, 0) + 5;
                    subtextOffset = (128 - textHeightH) / 2;
                    Painter.drawLabel(7 + activeBoard, 2, subtextOffset, 0, g, 0);
                } else {
                    tileCountV = Painter.textWidth(63, 0) + 5;
                    subtextOffset = (128 - tileCountV) / 2;
                    Painter.drawLabel(63, 0, subtextOffset, 1, g, 0);
                }
            } else {
                // Puzzle view: the cursor frame is hidden after a defeat.
                paintGrid(g);
                if (!defeat) {
                    paintSelector(g);
                }
                if (!showUi) {
                    return;
                }
                if (defeat) {
                    paintHeaders(g, 15, -1, 14);
                } else {
                    paintHeaders(g, 22, 23, 14);
                }
            }
        } catch (Exception _ex) {
        }
    }

    /**
     * Swaps each slot with a random slot from itself to the last index, giving a random order of
     * the array.
     */
    private static void shuffle(int[] values) {
        for (int i = 0; i < values.length - 1; i++) {
            int j = Game.randomInt(i, values.length - 1);
            int tmp = values[i];
            values[i] = values[j];
            values[j] = tmp;
        }
    }

    /**
     * Returns 0 to count-1 in random order; pickComputerShot uses this for its direction probes.
     */
    private int[] shuffledIndices(int count) {
        int[] indices = new int[count];
        for (int i = 0; i < count; i++) {
            indices[i] = i;
        }
        shuffle(indices);
        return indices;
    }
}
