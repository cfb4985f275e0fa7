/*
 * Runs two board games on one set of grids: a two-sided ship battle (mode 0) and a single-player
 * puzzle (mode 1) in which ship cells are deduced from per-line counts. In the battle, level 1 is
 * played against the computer and level 2 between two people sharing the device. start or load
 * fills the game state, after which callers feed key presses and releases, call update with
 * elapsed milliseconds, and call paint to draw the current state. handleKey and update move the
 * battle through placement (phase 0), shooting (phase 1) and viewing one's own grid (phase 2); the
 * puzzle uses phase 3. Most of this state sits in static fields, so static helpers such as
 * isTarget, setCell and paintBackground see whatever the last start or load set up. save and load
 * must keep one field order between them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Battleship {

    /**
     * Static, so paintTarget, paintBackground and the other static painters can reach it; it is
     * built in the constructor, so a Battleship must exist before any of them draws.
     */
    public static Sprites sprites;
    public Images images;
    
    /**
     * Length of the ship in each fleet slot: placeShip fills slot i with a ship of shipLengths[i]
     * cells, giving four ships of length 1, three of 2, two of 3 and one of 4, the same counts the
     * pause screen starts from.
     */
    public static final int[] shipLengths = {
        4,3,3,2,2,2,1,1,1,1
    };
    
    /**
     * Fleet slot being placed now; placeShip moves it on to the next empty slot and finishShip
     * moves it back to the lowest empty one.
     */
    private int shipIndex;
    /**
     * 0 for the ship battle, 1 for the puzzle; it selects most branches in handleKey, paint and
     * updateButtons.
     */
    private int mode;
    /**
     * Battle opponent: at 1, turn 1 is played by autoPlace and computerMove; at 2, two people
     * alternate and every turn change raises the handover panel (needsSetup).
     */
    private static int level;
    public int stage;
    /**
     * Side (0 or 1) acting now; cells[turn] and ships[turn] are its own grid and fleet, and
     * getOtherIndex gives the side being shot at.
     */
    private static int turn;
    /**
     * 0 ship placement, 1 shooting at the other side's grid, 2 viewing one's own grid, 3 set by
     * start for the puzzle.
     */
    private static int phase;
    /**
     * Play time in milliseconds. update counts it only while no dialog, shot animation, handover,
     * win or reveal is active; it is shown in seconds and used for best times.
     */
    private int elapsed;
    /**
     * Counts down from 30000 in update; each time it runs out the game is paused and 30000 is
     * added back.
     */
    private int idleTimer;
    /**
     * Directional key being auto-repeated by update; -1 means none.
     */
    private int pendingKey;
    /**
     * While a shot animates, targeting is set, targetTimer counts milliseconds since the shot at
     * (targetX, targetY), and targetFast records that it hit; handleKey ignores keys until update
     * clears targeting.
     */
    private static boolean targeting;
    private static int targetTimer;
    private static int targetX;
    private static int targetY;
    private static boolean targetFast;
    
    /**
     * Two stacked dialogs opened by start when initMenus is set: a confirm key moves from the left
     * one to the right one, and confirming the right one raises a quit flag. While either is open
     * it takes all keys, updates and painting.
     */
    public boolean leftDialogOpen, rightDialogOpen;
    
    /**
     * Cursor cell; during placement it is the first cell of the ship preview, and vertical gives
     * the preview's orientation.
     */
    private int cursorX;
    private int cursorY;
    private boolean vertical;
    
    /**
     * Indexed cells[side][col][row]. In the battle, 0 is open water, 1 an unhit ship cell, 2 a
     * miss and 3 a hit. In the puzzle, cells[0] is the solution (1 ship, 0 water) and cells[1] the
     * player's grid, where 1 is a water mark, 2 a ship mark and 0 a cleared cell.
     */
    private static byte[][][] cells;
    /**
     * Puzzle counts of solution ship cells, rebuilt from cells[0] by computeClues; rowClues is
     * indexed by the first (column) index of cells and colClues by the second.
     */
    private static byte[] rowClues;
    private static byte[] colClues;
    /**
     * Puzzle flags that updateMarks sets on player ship marks breaking a rule; one flag anywhere
     * in a line keeps that line from counting as complete.
     */
    private static boolean[][] hintMarks;
    /**
     * Puzzle cells given by the map; handleKey never changes the player's mark on them.
     */
    private static boolean[][] fixedCells;
    /**
     * Indexed ships[side][slot], null while a slot is unplaced; findShip and hasUnsunkShip assume
     * every slot is filled once shooting starts.
     */
    private Ship[][] ships;
    
    private ScrollList leftPanel, rightPanel;
    
    /**
     * Cells the computer may still shoot at level 1: entry i is column freeRows[i], row
     * freeCols[i], and only the first freeCount entries are live. Removal moves the last live
     * entry into the gap, so order is not kept.
     */
    private byte[] freeRows, freeCols;
    private int freeCount;
    
    /**
     * Pixel position of the grid's top-left cell on the 320x240 screen; every cell is 20 pixels
     * square.
     */
    public static int boardX, boardY;
    /**
     * Extra vertical shift added to boardY and to the background; the constructor sets it to 0.
     */
    private static int offsetY;
    
    /**
     * Row count recorded by setBoardSize; the pause panel reads it to choose the puzzle's ship
     * counts.
     */
    public int boardSize = 6;
    
    /**
     * Set after a solved puzzle so paintBoard shows the result panel instead of the grid.
     */
    public boolean helpMode;
    /**
     * Board size as 0, 1 or 2 for 6, 8 or 10 columns, set by start for the puzzle.
     */
    public int helpSize;
    private boolean pauseMode;
    /**
     * Puzzle difficulty 0, 1 or 2; it picks the map resource prefix and the column used in the
     * best-time tables.
     */
    public int variantType;
    /**
     * moveCursor uses these two to slow repeats of one key; onKeyReleased resets both.
     */
    public int lastKey = 0;
    public int repeatCount = 0;
    
    // UI state flags
    private boolean allSunk;
    /**
     * Set by checkSolved when the time beats the stored best; the result panel then shows an extra
     * sprite and finishBoard receives it.
     */
    private boolean newRecord;
    private boolean won;
    /**
     * Set by revealAll; update then stops and handleKey only accepts the finish key.
     */
    private boolean revealedAll;
    /**
     * Shows a handover panel that blocks play until a confirm key. It is set on each turn change
     * at level 2, at the start of a level 2 battle, and after loading a level 2 battle in
     * placement.
     */
    private boolean needsSetup;
    /**
     * Millisecond counter added to on every update and reset by resetFlags; paintCell divides it
     * by 100 to pick the frame of the hint-mark animation.
     */
    public static int score;

    /**
     * Milliseconds toward the next repeat of pendingKey; keyHeld turns true after the first 250 ms
     * wait, after which repeats come every 100 ms.
     */
    private int keyRepeat;
    private boolean keyHeld;
    /**
     * Counted down by update and never allowed below zero; resetFlags clears it.
     */
    private static int shakeTimer;
    /**
     * Formatted play time shown during the puzzle and on the result panel.
     */
    private String scoreText;

    static {
        new StringBuffer();
    }
    
    public static boolean isEnabled() {
        return true;
    }
    
    /**
     * True only for the cell whose shot is animating now.
     */
    public static boolean isTarget(int col, int row) {
        if(!targeting || col != targetX || row != targetY) {
            return false;
        }
        return true;
    }

    /**
     * True only while the computer acts, that is level 1 on turn 1.
     */
    public static boolean isLocalTurn() {
        if(level == 1 && turn == 1) {
            return true;
        }
        return false;
    }

    public static int getPhase() {
        return phase;
    }

    /**
     * Writes a cell code for one side and quietly ignores coordinates outside that side's grid.
     */
    public static void setCell(int player, int col, int row, int value) {
        if(col < 0 || row < 0 || col >= cells[player].length || row >= cells[player][col].length) {
            return;
        }
        cells[player][col][row] = (byte) value;
    }

    // ----- Save / Load -----

    public final void save(DataOutputStream out) {
        // Writes, in order: nine header bytes (shipIndex, mode, level, turn, stage, column count,
        // row count, variantType, phase), elapsed as an int, every cell of both sides, then
        // hintMarks, fixedCells, a clue flag, the fleets and the free list, with a presence flag
        // before each optional block. load reads the same order, so a change here needs the
        // matching change there. Write errors are swallowed, which can leave a partial record.
        try {
            out.writeByte((byte) shipIndex);
            out.writeByte((byte) mode);
            out.writeByte((byte) level);
            out.writeByte((byte) turn);
            out.writeByte((byte) stage);
            out.writeByte((byte) cells[0].length);
            out.writeByte((byte) cells[0][0].length);
            out.writeByte((byte) variantType);
            out.writeByte((byte) phase);
            out.writeInt(elapsed);
            for(int i = 0; i < cells.length; i++) {
                for(int j = 0; j < cells[i].length; j++) {
                    for(int k = 0; k < cells[i][j].length; k++) {
                        out.writeByte(cells[i][j][k]);
                    }
                }
            }
            if(hintMarks != null) {
                out.writeBoolean(true);
                for(int j = 0; j < hintMarks.length; j++) {
                    for(int k = 0; k < hintMarks[j].length; k++) {
                        out.writeBoolean(hintMarks[j][k]);
                    }
                }
            } else {
                out.writeBoolean(false);
            }
            if(fixedCells != null) {
                out.writeBoolean(true);
                for(int i = 0; i < fixedCells.length; i++) {
                    for(int j = 0; j < fixedCells[i].length; j++) {
                        out.writeBoolean(fixedCells[i][j]);
                    }
                }
            } else {
                out.writeBoolean(false);
            }
            // Only a presence flag is written for the clues; load rebuilds them from the solution
            // in cells[0].
            out.writeBoolean(rowClues != null);
            if(ships != null) {
                out.writeBoolean(true);
                for(int i = 0; i < ships.length; i++) {
                    for(int j = 0; j < ships[i].length; j++) {
                        boolean hasShip = ships[i][j] != null;
                        out.writeBoolean(hasShip);
                        if(hasShip) {
                            ships[i][j].save(out);
                        }
                    }
                }
            } else {
                out.writeBoolean(false);
            }
            // freeCount is at most 100, on a 10x10 board, so it fits the signed byte.
            out.writeByte((byte) freeCount);
            for(int i = 0; i < freeCount; i++) {
                out.writeByte(freeRows[i]);
                out.writeByte(freeCols[i]);
            }
        } catch(Exception e) {
        }
    }

    public final void load(DataInputStream in) {
        // Clears win, dialog, animation and key state first so none of it carries over from the
        // game in memory; an exception partway through keeps whatever was restored up to that
        // point.
        resetFlags();
        try {
            shipIndex = in.readByte();
            mode = in.readByte();
            level = in.readByte();
            turn = in.readByte();
            stage = in.readByte();

            int cols = in.readByte();
            int rows = in.readByte();
            // Board geometry comes from the saved grid size, and the grids below are rebuilt at
            // that same size.
            setBoardSize(cols, rows);

            variantType = in.readByte();
            phase = in.readByte();
            elapsed = in.readInt();
            // Refreshes the shown time from the restored clock straight away.
            scoreText = GameState.formatTime(elapsed / 1000);

            cells = new byte[2][cols][rows];
            for(int i = 0; i < cells.length; i++) {
                for(int j = 0; j < cells[i].length; j++) {
                    for(int k = 0; k < cells[i][j].length; k++) {
                        cells[i][j][k] = in.readByte();
                    }
                }
            }

            boolean hasHintMarks = in.readBoolean();
            if(hasHintMarks) {
                hintMarks = new boolean[cols][rows];
                for(int j = 0; j < hintMarks.length; j++) {
                    for(int k = 0; k < hintMarks[j].length; k++) {
                        hintMarks[j][k] = in.readBoolean();
                    }
                }
            } else {
                hintMarks = null;
            }

            boolean hasFixedCells = in.readBoolean();
            if(hasFixedCells) {
                fixedCells = new boolean[cols][rows];
                for(int j = 0; j < fixedCells.length; j++) {
                    for(int k = 0; k < fixedCells[j].length; k++) {
                        fixedCells[j][k] = in.readBoolean();
                    }
                }
            } else {
                fixedCells = null;
            }

            boolean hasClues = in.readBoolean();
            // The clue arrays are sized from the grid and refilled by computeClues, which needs
            // cells[0] to be read already.
            if(hasClues) {
                rowClues = new byte[cols];
                colClues = new byte[rows];
                computeClues();
            }

            boolean hasShips = in.readBoolean();
            if(hasShips) {
                ships = new Ship[2][shipLengths.length];
                for(int i = 0; i < ships.length; i++) {
                    for(int j = 0; j < ships[i].length; j++) {
                        boolean hasShip = in.readBoolean();
                        if(hasShip) {
                            ships[i][j] = new Ship(in);
                        }
                    }
                }
            } else {
                ships = null;
            }

            freeCount = in.readByte();
            // The free arrays are sized to exactly freeCount, which is enough because the list
            // only ever shrinks.
            if(freeCount > 0) {
                freeRows = new byte[freeCount];
                freeCols = new byte[freeCount];
                for(int i = 0; i < freeCount; i++) {
                    freeRows[i] = in.readByte();
                    freeCols[i] = in.readByte();
                }
            }
        } catch(Exception e) {
        }

        // A level 2 battle restored during placement opens on the handover panel before play
        // continues.
        if(mode == 0 && level == 2) {
            needsSetup = true;
        }
    }

    public Battleship() {
        // Prepares drawing resources and the sprite set; sprites is static, so the newest
        // Battleship's set serves every static painter.
        preloadImages();
        sprites = new Sprites(GameState.midlet, "gfx.ani", "gfx.bgs", null, true, 320, 240);
        images = new Images(GameState.midlet, "e", null);
        offsetY = 0;
    }

    /**
     * Counts solution ship cells (cells[0] values above 0) along each first index into rowClues
     * and along each second index into colClues. For example, a first index holding ship cells at
     * second indices 1, 2 and 5 gets a count of 3. Both arrays must already be sized to the grid.
     */
    private static void computeClues() {
        for(int r = 0; r < cells[0].length; r++) {
            int count = 0;
            for(int c = 0; c < cells[0][0].length; c++) {
                if(cells[0][r][c] > 0) {
                    count++;
                }
            }
            rowClues[r] = (byte) count;
        }

        for(int c = 0; c < cells[0][0].length; c++) {
            int count = 0;
            for(int r = 0; r < cells[0].length; r++) {
                if(cells[0][r][c] > 0) {
                    count++;
                }
            }
            colClues[c] = (byte) count;
        }
    }

    /**
     * Picks one puzzle at random from a resource that holds a count byte followed by fixed-size
     * layouts, then fills both grids and fixedCells from it. Layout bytes are read row by row: 1
     * and -1 are water and 2 and -2 are ship, with the negative values also fixing the cell; any
     * other byte leaves the cell untouched. Fixed ship cells start marked 2 on the player's grid
     * and every other listed cell starts at 1. Errors are swallowed, leaving a partial board.
     */
    private void loadMap(String mapName, int cols, int rows) {
        InputStream stream = GameState.midlet.getClass().getResourceAsStream(mapName);
        try {
            DataInputStream dis = new DataInputStream(stream);
            // Skips whole layouts to reach the chosen one: on 8x8 with index 2 chosen, the skip is
            // 8 * 8 * 2 = 128 bytes after the count byte.
            int offset = cols * rows * GameState.random(0, dis.readByte() - 1);
            dis.skipBytes(offset);

            for(int r = 0; r < rows; r++) {
                for(int c = 0; c < cols; c++) {
                    byte b = dis.readByte();
                    if(b == 1) {
                        cells[0][c][r] = 0;
                        cells[1][c][r] = 1;
                        fixedCells[c][r] = false;
                    } else if(b == 2) {
                        cells[0][c][r] = 1;
                        cells[1][c][r] = 1;
                        fixedCells[c][r] = false;
                    } else if(b == -1) {
                        cells[0][c][r] = 0;
                        cells[1][c][r] = 1;
                        fixedCells[c][r] = true;
                    } else if(b == -2) {
                        cells[0][c][r] = 1;
                        cells[1][c][r] = 2;
                        fixedCells[c][r] = true;
                    }
                }
            }

            dis.close();
            computeClues();
        } catch(Exception e) {
        }
    }

    /**
     * Centres the grid horizontally: 6 columns give boardX = (320 - 120) / 2 = 100. Only row
     * counts of 6, 8 and 10 set boardY and boardSize, and larger boards start higher up the
     * screen.
     */
    private void setBoardSize(int cols, int rows) {
        boardX = (320 - cols * 20) / 2;
        if(rows == 6) {
            boardY = 55;
            boardSize = 6;
        } else if(rows == 8) {
            boardY = 42;
            boardSize = 8;
        } else if(rows == 10) {
            boardY = 10;
            boardSize = 10;
        }
        boardY += offsetY;
    }

    /**
     * Begins a new game. For the battle it makes empty fleets and, at level 1, puts every cell on
     * the computer's free list; at level 2 it raises the handover panel at once. For the puzzle it
     * sizes the clue and mark arrays and loads a random layout for the variant and size. initMenus
     * decides whether the dialogs open before play.
     */
    public final void start(int mode, int level, int variant, int stage, int cols, int rows, boolean initMenus) {
        helpMode = false;
        pauseMode = false;
        this.mode = mode;
        this.level = level;
        this.stage = stage;
        variantType = variant;
        // Side 0 places first; at level 1 the computer (turn 1) places only after side 0 has
        // finished.
        turn = 0;
        shipIndex = 0;
        resetFlags();
        elapsed = 0;
        setBoardSize(cols, rows);
        phase = mode == 0 ? 0 : 3;

        cells = new byte[2][cols][rows];
        if(mode == 0) {
            ships = new Ship[2][shipLengths.length];
            if(level == 1) {
                // Fills the list column by column, so on 6x6 it starts with 36 entries: (0,0),
                // (0,1) and onward.
                freeRows = new byte[cols * rows];
                freeCols = new byte[cols * rows];
                freeCount = cols * rows;
                int idx = 0;
                for(int c = 0; c < cols; c++) {
                    for(int r = 0; r < rows; r++) {
                        freeRows[idx] = (byte) c;
                        freeCols[idx] = (byte) r;
                        idx++;
                    }
                }
            } else {
                needsSetup = true;
            }
            if(initMenus) {
                leftPanel = new ScrollList(4, null, GameState.margin, 3, true);
                rightPanel = new ScrollList(5, null, GameState.margin, 3, true);
                leftDialogOpen = true;
                rightDialogOpen = false;
            } else {
                leftPanel = null;
                rightPanel = null;
                leftDialogOpen = false;
                rightDialogOpen = false;
            }
            startMusic();
        } else {
            rowClues = new byte[cols];
            colClues = new byte[rows];
            hintMarks = new boolean[cols][rows];
            fixedCells = new boolean[cols][rows];
            // Only variants 0 to 2 at widths 6, 8 or 10 load a layout; anything else leaves both
            // grids all zero.
            if(variant == 0 && cols == 6) {
                loadMap("e6x6", cols, rows);
            }
            if(variant == 0 && cols == 8) {
                loadMap("e8x8", cols, rows);
            }
            if(variant == 0 && cols == 10) {
                loadMap("e10x10", cols, rows);
            }
            if(variant == 1 && cols == 6) {
                loadMap("m6x6", cols, rows);
            }
            if(variant == 1 && cols == 8) {
                loadMap("m8x8", cols, rows);
            }
            if(variant == 1 && cols == 10) {
                loadMap("m10x10", cols, rows);
            }
            if(variant == 2 && cols == 6) {
                loadMap("h6x6", cols, rows);
            }
            if(variant == 2 && cols == 8) {
                loadMap("h8x8", cols, rows);
            }
            if(variant == 2 && cols == 10) {
                loadMap("h10x10", cols, rows);
            }
            if(cols == 6) {
                helpSize = 0;
            }
            if(cols == 8) {
                helpSize = 1;
            }
            if(cols == 10) {
                helpSize = 2;
            }
            if(initMenus) {
                leftPanel = new ScrollList(0, null, GameState.margin, 3, true);
                rightPanel = new ScrollList(1, null, GameState.margin, 3, true);
                leftDialogOpen = true;
                rightDialogOpen = false;
            } else {
                leftPanel = null;
                rightPanel = null;
                leftDialogOpen = false;
                rightDialogOpen = false;
            }
            startMusic();
        }
    }

    public static void preloadImages() {
        Draw.prepare(2, 320, true);
        Draw.prepare(0, 320, true);
        Draw.prepare(1, 320, true);
        Draw.prepare(4, 320, true);
        Draw.prepare(5, 320, true);
    }

    public static void startMusic() {
        GameState.loadScreen(0, true);
    }

    /**
     * Drops every grid, fleet, list and dialog; paint and the static helpers have no grid to read
     * until start or load runs again.
     */
    public final void reset() {
        cells = null;
        hintMarks = null;
        fixedCells = null;
        ships = null;
        rowClues = null;
        colClues = null;
        freeRows = null;
        freeCols = null;
        freeCount = 0;
        leftPanel = null;
        rightPanel = null;
    }

    /**
     * Clears win, reveal, handover, dialog, animation, key-repeat and cursor state and rearms the
     * 30-second idle pause; grids and fleets are left as they are.
     */
    private void resetFlags() {
        allSunk = false;
        won = false;
        revealedAll = false;
        needsSetup = false;
        leftDialogOpen = false;
        rightDialogOpen = false;
        targeting = false;
        targetTimer = 0;
        targetX = 0;
        targetY = 0;
        targetFast = false;
        idleTimer = 30000;
        score = 0;
        shakeTimer = 0;
        pendingKey = 0;
        keyRepeat = 0;
        keyHeld = false;
        cursorX = 0;
        cursorY = 0;
        vertical = false;
    }

    public final void updateButtons() {
        // The help and hint items are enabled only during an unsolved, unrevealed puzzle.
        if(mode != 1 || won || revealedAll) {
            GameState.helpItem.enabled = false;
            GameState.hintItem.enabled = false;
        } else {
            GameState.helpItem.enabled = true;
            GameState.hintItem.enabled = true;
        }
    }

    /**
     * Routes a press: soft keys leave for a menu panel, an open dialog consumes the other keys,
     * and everything else goes to handleKey. Only the eight directional codes arm auto-repeat, and
     * they do so after handleKey runs, so the press itself moves the cursor and update's repeats
     * begin 250 ms later.
     */
    public final void onKeyPressed(int key) {
        // Handle soft keys for back/options
        if(key == 2048 || key == 8192) {
            pendingKey = 0;
            if(leftDialogOpen) {
                GameState.menuIndex = 0;
                GameState.showPanel(GameState.mainPanel, null, 0);
            } else if(rightDialogOpen) {
                leftDialogOpen = true;
                rightDialogOpen = false;
            } else {
                // With no saved game the soft key returns to the main panel; otherwise the in-game
                // panel opens, with its help and hint items refreshed first.
                if(!GameState.hasSave) {
                    GameState.menuIndex = 0;
                    GameState.showPanel(GameState.mainPanel, null, 0);
                } else {
                    updateButtons();
                    GameState.menuIndex = 0;
                    GameState.showPanel(GameState.gamePanel, null, 0);
                }
            }
            return;
        }
        if(leftDialogOpen) {
            // A confirm key moves from the first dialog to the second; any other key scrolls the
            // first.
            if(key == 1024 || key == 256) {
                leftDialogOpen = false;
                rightDialogOpen = true;
                return;
            }
            leftPanel.onKey(key);
            return;
        }
        if(rightDialogOpen) {
            if(key == 1024 || key == 256) {
                // Confirming the second dialog closes both and raises the quit flag that matches
                // the game type.
                rightDialogOpen = false;
                leftDialogOpen = false;
                if(mode == 1) {
                    GameState.memorialQuit = true;
                } else {
                    GameState.battleQuit = true;
                }
                return;
            }
            rightPanel.onKey(key);
            return;
        }
        // Handle the key
        handleKey(key);
        // Set up auto-repeat for directional keys
        if(key == 1 || key == 16 || key == 32 || key == 2 || key == 64 || key == 128 || key == 4 || key == 8) {
            pendingKey = key;
            keyRepeat = 0;
            keyHeld = false;
        }
    }

    /**
     * Stops auto-repeat; update treats -1 as no key.
     */
    public final void clearKey() {
        pendingKey = -1;
        keyRepeat = 0;
        keyHeld = false;
    }

    /**
     * Resets moveCursor's repeat counting so the next press moves at once, then stops either the
     * open dialog's scrolling or the key repeat.
     */
    public final void onKeyReleased(int key) {
        lastKey = 0;
        repeatCount = 0;
        if(leftDialogOpen) {
            leftPanel.stop();
        } else if(rightDialogOpen) {
            rightPanel.stop();
        } else {
            // Stop auto-repeat for all directional keys
            pendingKey = -1;
            keyHeld = false;
        }
    }

    /**
     * Places the computer's whole fleet by trial. Each pass picks a random orientation and a start
     * that keeps the ship on the board, and keeps it only if it touches no other ship. placeShip
     * advances shipIndex and, after the last slot, switches turn to 0, which ends the loop. For a
     * horizontal length-4 ship on 8x8, x is drawn from 0 to 4 and y from 0 to 7.
     */
    private void autoPlace() {
        while(turn == 1) {
            boolean vert = GameState.random(0, 1) == 1;
            int x, y;
            if(vert) {
                x = GameState.random(0, cells[0].length - 1);
                y = GameState.random(0, cells[0].length - shipLengths[shipIndex]);
            } else {
                x = GameState.random(0, cells[0].length - shipLengths[shipIndex]);
                y = GameState.random(0, cells[0].length - 1);
            }
            if(canPlaceShipWithMargin(x, y, vert)) {
                placeShip(x, y, vert);
            }
        }
    }

    /**
     * Deletes one cell from the free list by moving the last live entry into its place; does
     * nothing if the cell is not listed.
     */
    private void removeMarker(int col, int row) {
        for(int i = 0; i < freeCount; i++) {
            if(freeRows[i] == col && freeCols[i] == row) {
                freeRows[i] = freeRows[freeCount - 1];
                freeCols[i] = freeCols[freeCount - 1];
                freeCount--;
                return;
            }
        }
    }

    /**
     * Deletes every listed cell inside the inclusive rectangle. i advances only when nothing was
     * removed, because the entry just moved in from the end still needs checking. Bounds may lie
     * off the board; they only widen the test.
     */
    private void removeMarkersIn(int col1, int row1, int col2, int row2) {
        for(int i = 0; i < freeCount; ) {
            if(freeRows[i] >= col1 && freeCols[i] >= row1 && freeRows[i] <= col2 && freeCols[i] <= row2) {
                freeRows[i] = freeRows[freeCount - 1];
                freeCols[i] = freeCols[freeCount - 1];
                freeCount--;
            } else {
                i++;
            }
        }
    }

    /**
     * Picks the computer's shot in three tiers and fires it. The return value is col * rows + row
     * + 1, negated on a miss; the 1 keeps a hit at column 0, row 0 positive. For example, column
     * 3, row 5 on an 8x8 board gives 30, or -30 for a miss. update decodes it with / and % by the
     * row count.
     */
    private int computerMove() {
        // computerMove runs only on turn 1, so the side being shot at is 0.
        int target = getOtherIndex();
        int col = -1, row = -1;
        // Direction order for the second tier, shuffled once per move: 0 left, 1 right, 2 up, 3
        // down.
        int[] rand = shuffledIndices(4);
        // Extend a line of hits through the free cell at its far end
        outer:
        for(int c = 0; c < cells[target].length; c++) {
            for(int r = 0; r < cells[target][c].length; r++) {
                if(cells[target][c][r] != 3) {
                    continue;
                }
                // For each hit only the first matching test runs: if the left neighbour is a hit,
                // only the right side is tried, and so on. Free means code 0 or 1, a cell not shot
                // yet.
                if(hasCell(target, c - 1, r, 3)) {
                    if(hasCell(target, c + 1, r, 0) || hasCell(target, c + 1, r, 1)) {
                        col = c + 1;
                        row = r;
                        // Taking the cell off the free list keeps the random tier from choosing it
                        // later.
                        removeMarker(col, row);
                        break outer;
                    }
                } else if(hasCell(target, c + 1, r, 3)) {
                    if(hasCell(target, c - 1, r, 0) || hasCell(target, c - 1, r, 1)) {
                        col = c - 1;
                        row = r;
                        removeMarker(col, row);
                        break outer;
                    }
                } else if(hasCell(target, c, r - 1, 3)) {
                    if(hasCell(target, c, r + 1, 0) || hasCell(target, c, r + 1, 1)) {
                        col = c;
                        row = r + 1;
                        removeMarker(col, row);
                        break outer;
                    }
                } else if(hasCell(target, c, r + 1, 3) && (hasCell(target, c, r - 1, 0) || hasCell(target, c, r - 1, 1))) {
                    col = c;
                    row = r - 1;
                    removeMarker(col, row);
                    break outer;
                }
            }
        }
        // Try a free neighbour of a hit cell, in random direction order
        if(col < 0) {
            outer:
            for(int c = 0; c < cells[target].length; c++) {
                for(int r = 0; r < cells[target][c].length; r++) {
                    if(cells[target][c][r] != 3) {
                        continue;
                    }
                    // Tries the four neighbours in the shuffled order and takes the first unshot
                    // one.
                    for(int i = 0; i < 4; i++) {
                        if(rand[i] == 0 && (hasCell(target, c - 1, r, 0) || hasCell(target, c - 1, r, 1))) {
                            col = c - 1;
                            row = r;
                            removeMarker(col, row);
                            break outer;
                        }
                        if(rand[i] == 1 && (hasCell(target, c + 1, r, 0) || hasCell(target, c + 1, r, 1))) {
                            col = c + 1;
                            row = r;
                            removeMarker(col, row);
                            break outer;
                        }
                        if(rand[i] == 2 && (hasCell(target, c, r - 1, 0) || hasCell(target, c, r - 1, 1))) {
                            col = c;
                            row = r - 1;
                            removeMarker(col, row);
                            break outer;
                        }
                        if(rand[i] == 3 && (hasCell(target, c, r + 1, 0) || hasCell(target, c, r + 1, 1))) {
                            col = c;
                            row = r + 1;
                            removeMarker(col, row);
                            break outer;
                        }
                    }
                }
            }
        }
        // Shoot at a random free cell
        if(col < 0) {
            // Takes a random live entry and deletes it by moving the last one into its place; at
            // least one live entry is needed.
            int idx = GameState.random(0, freeCount - 1);
            col = freeRows[idx];
            row = freeCols[idx];
            freeRows[idx] = freeRows[freeCount - 1];
            freeCols[idx] = freeCols[freeCount - 1];
            freeCount--;
        }
        // Execute the shot
        Ship ship = findShip(target, col, row);
        boolean hit = shootCell(col, row, ship);
        if(hit && ship.sunk) {
            // Once a ship sinks, its cells and the ring around it leave the free list, since
            // placement never lets ships touch. For a horizontal length-3 ship starting at (2,4),
            // columns 1 to 5 of rows 3 to 5 are removed.
            removeMarkersIn(ship.startX - 1, ship.startY - 1, ship.endX() + 1, ship.endY() + 1);
        }
        int result = col * cells[0][0].length + row + 1;
        if(!hit) {
            return -result;
        }
        return result;
    }

    private void switchTurn() {
        // At level 2 each turn change raises the handover panel. A miss reaches here through
        // update, and the end of one side's placement through placeShip.
        turn = turn == 0 ? 1 : 0;
        if(level > 1) {
            needsSetup = true;
        }
    }

    private static int getOtherIndex() {
        if(turn == 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Tests one cell's code for a side; off-board coordinates never match, so callers can probe
     * the neighbours of edge cells without range checks.
     */
    private static boolean hasCell(int player, int x, int y, int value) {
        if(x < 0 || y < 0 || x >= cells[0].length || y >= cells[0][0].length) {
            return false;
        }
        if(cells[player][x][y] != (byte) value) {
            return false;
        }
        return true;
    }

    /**
     * True when the ship of the current slot's length, starting here, would cover no occupied cell
     * of the placing side. Cells past the board are clipped off rather than rejected; clampCursor
     * keeps the preview on the board before this is asked.
     */
    private boolean canPlaceShip(int startX, int startY, boolean vert) {
        int endX, endY;
        if(vert) {
            endX = startX;
            endY = startY + shipLengths[shipIndex] - 1;
        } else {
            endX = startX + shipLengths[shipIndex] - 1;
            endY = startY;
        }
        // Clamp to board bounds for checking
        int checkStartX = startX, checkStartY = startY, checkEndX = endX, checkEndY = endY;
        if(checkStartX < 0) checkStartX = 0;
        if(checkStartY < 0) checkStartY = 0;
        if(checkEndX >= cells[0].length) checkEndX = cells[0].length - 1;
        if(checkEndY >= cells[0][0].length) checkEndY = cells[0][0].length - 1;
        for(int x = checkStartX; x <= checkEndX; x++) {
            for(int y = checkStartY; y <= checkEndY; y++) {
                if(cells[turn][x][y] != 0) {
                    return false;
                }
            }
        }
        
        return true;
    }

    /**
     * Like canPlaceShip, but checks the ship's box grown by one cell on every side and clipped to
     * the board, so the ship may not touch another even diagonally. A vertical length-2 ship at
     * (0,3) checks columns 0 to 1 and rows 2 to 5.
     */
    private boolean canPlaceShipWithMargin(int startX, int startY, boolean vert) {
        int endX, endY;
        if(vert) {
            endX = startX;
            endY = startY + shipLengths[shipIndex] - 1;
        } else {
            endX = startX + shipLengths[shipIndex] - 1;
            endY = startY;
        }
        startX--;
        startY--;
        endX++;
        endY++;
        if(startX < 0) {
            startX = 0;
        }
        if(startY < 0) {
            startY = 0;
        }
        if(endX >= cells[0].length) {
            endX = cells[0].length - 1;
        }
        if(endY >= cells[0][0].length) {
            endY = cells[0][0].length - 1;
        }
        for(int x = startX; x <= endX; x++) {
            for(int y = startY; y <= endY; y++) {
                if(cells[turn][x][y] != 0) {
                    return false;
                }
            }
        }
        
        return true;
    }

    /**
     * Clears the cells of every placed ship of the placing side that covers (col,row) and empties
     * its slot, so that slot can be placed again.
     */
    private void removeShipAt(int col, int row) {
        for(int i = 0; i < ships[turn].length; i++) {
            if(ships[turn][i] == null || !ships[turn][i].covers(col, row)) {
                continue;
            }
            int startX = ships[turn][i].startX;
            int endX = ships[turn][i].endX();
            int startY = ships[turn][i].startY;
            int endY = ships[turn][i].endY();
            for(int x = startX; x <= endX; x++) {
                for(int y = startY; y <= endY; y++) {
                    cells[turn][x][y] = 0;
                }
            }
            ships[turn][i] = null;
        }
    }

    /**
     * Used when the preview overlaps placed ships: each ship under the preview (a code 1 cell
     * along its length) is picked back up. shipIndex then moves to the lowest empty slot, so that
     * slot's length is the next to place.
     */
    private void finishShip(int col, int row, boolean vert) {
        if(vert) {
            for(int y = row; y < row + shipLengths[shipIndex]; y++) {
                if(cells[turn][col][y] == 1) {
                    removeShipAt(col, y);
                }
            }
        } else {
            for(int x = col; x < col + shipLengths[shipIndex]; x++) {
                if(cells[turn][x][row] == 1) {
                    removeShipAt(x, row);
                }
            }
        }
        shipIndex = 0;
        for(int i = 0; i < ships[turn].length; i++) {
            if(ships[turn][i] == null) {
                shipIndex = i;
                return;
            }
        }
    }

    /**
     * Records the ship in its slot and marks its cells 1, then moves shipIndex past slots that are
     * already filled. Past the last slot it hands placement to the other side; when that makes
     * turn 0 again both fleets are down, so shooting begins (phase 1) and the game pauses.
     */
    private void placeShip(int col, int row, boolean vert) {
        ships[turn][shipIndex] = new Ship(col, row, vert, shipLengths[shipIndex], turn);
        if(vert) {
            for(int y = row; y < row + shipLengths[shipIndex]; y++) {
                cells[turn][col][y] = 1;
            }
        } else {
            for(int x = col; x < col + shipLengths[shipIndex]; x++) {
                cells[turn][x][row] = 1;
            }
        }
        do {
            shipIndex++;
            if(shipIndex >= shipLengths.length) {
                shipIndex = 0;
                switchTurn();
                clampCursor();
                if(turn == 0) {
                    phase = 1;
                    GameState.pauseGame();
                }
                return;
            }
        } while(ships[turn][shipIndex] != null);
    }

    /**
     * Returns the first ship of that side covering the cell, or null; every slot must be filled.
     */
    private Ship findShip(int player, int col, int row) {
        for(int i = 0; i < ships[player].length; i++) {
            if(ships[player][i].covers(col, row)) {
                return ships[player][i];
            }
        }
        return null;
    }

    /**
     * Every slot must be filled, as after placement.
     */
    private boolean hasUnsunkShip(int player) {
        for(int i = 0; i < ships[player].length; i++) {
            if(!ships[player][i].sunk) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ends the battle as soon as either side has nothing afloat, calling GameState.addTime(100).
     * won itself is set later by update, once the shot's animation is over.
     */
    private void checkAllSunk() {
        boolean manualLeft = hasUnsunkShip(0);
        boolean computerLeft = hasUnsunkShip(1);
        if(manualLeft && computerLeft) {
            return;
        }
        allSunk = true;
        GameState.addTime(100);
    }

    /**
     * Fires at the side that is not turn. Water (0) becomes a miss (2) and a ship cell (1) becomes
     * a hit (3) that is reported to its ship; cells already shot stay as they are and return
     * false. The returned flag decides in update whether the shooter keeps the turn.
     */
    private boolean shootCell(int col, int row, Ship ship) {
        int otherIndex = getOtherIndex();
        if(cells[otherIndex][col][row] == 0) {
            cells[otherIndex][col][row] = 2;
            return false;
        }
        if(cells[otherIndex][col][row] == 1) {
            cells[otherIndex][col][row] = 3;
            if(ship == null) {
                ship = findShip(otherIndex, col, row);
            }
            if(ship.hit(col, row)) {
                checkAllSunk();
            }
            return true;
        }
        return false;
    }

    /**
     * Player ship marks (code 2) along one first index minus its clue: 0 means the counts agree,
     * positive too many marks, negative too few. A clue of 3 with four marks gives 1.
     */
    private static int rowRemaining(int row) {
        int count = 0;
        for(int c = 0; c < cells[1][row].length; c++) {
            if(cells[1][row][c] == 2) {
                count++;
            }
        }
        return count - rowClues[row];
    }

    /**
     * The same count taken along one second index against colClues.
     */
    private static int columnRemaining(int col) {
        int count = 0;
        for(int r = 0; r < cells[1].length; r++) {
            if(cells[1][r][col] == 2) {
                count++;
            }
        }
        return count - colClues[col];
    }

    /**
     * A line is complete when its mark count equals the clue and updateMarks flagged none of its
     * cells.
     */
    private boolean isRowComplete(int row) {
        if(rowRemaining(row) != 0) {
            return false;
        }
        for(int c = 0; c < cells[1][row].length; c++) {
            if(hintMarks[row][c]) {
                return false;
            }
        }
        return true;
    }

    private boolean isColumnComplete(int col) {
        if(columnRemaining(col) != 0) {
            return false;
        }
        for(int r = 0; r < cells[1].length; r++) {
            if(hintMarks[r][col]) {
                return false;
            }
        }
        return true;
    }

    /**
     * False while any cell on the line is cleared (0) or holds code 3, so every cell needs a water
     * or ship mark.
     */
    private static boolean isRowClear(int row) {
        for(int c = 0; c < cells[1][row].length; c++) {
            if(cells[1][row][c] == 0) {
                return false;
            }
            if(cells[1][row][c] == 3) {
                return false;
            }
        }
        return true;
    }

    private static boolean isColumnClear(int col) {
        for(int r = 0; r < cells[1].length; r++) {
            if(cells[1][r][col] == 0) {
                return false;
            }
            if(cells[1][r][col] == 3) {
                return false;
            }
        }
        return true;
    }

    /**
     * True for a player ship mark (2) on the puzzle grid; off-board counts as unmarked.
     */
    private static boolean isHit(int x, int y) {
        if(x < 0 || y < 0 || x >= cells[1].length || y >= cells[1][0].length) {
            return false;
        }
        if(cells[1][x][y] == 2) {
            return true;
        }
        return false;
    }

    /**
     * Walks from (x,y) one cell at a time in the direction given by the bit (1 left, 2 right, 4
     * up, 8 down), counting the start plus the consecutive marks. It returns false once the count
     * passes four and true when the run stops sooner. From (2,0) going right, with marks at
     * columns 3, 4 and 5 and none at 6, the count reaches 4 and the result is true.
     */
    private boolean hasRunInDirection(int x, int y, int direction) {
        int length = 1;
        while(true) {
            if(direction == 1) {
                x--;
            } else if(direction == 2) {
                x++;
            } else if(direction == 4) {
                y--;
            } else if(direction == 8) {
                y++;
            }
            if(!isHit(x, y)) {
                if(length <= 4) {
                    return true;
                }
                return false;
            }
            length++;
            if(length > 4) {
                return false;
            }
        }
    }

    /**
     * Resets the player's puzzle grid: fixed cells show their solution (water 1, ship 2) and every
     * other cell becomes 1.
     */
    public static void initCells() {
        int cols = cells[0].length;
        int rows = cells[0][0].length;
        for(int r = 0; r < rows; r++) {
            for(int c = 0; c < cols; c++) {
                if(fixedCells[c][r]) {
                    switch(cells[0][c][r]) {
                        default:
                            break;

                        case 0:
                            cells[1][c][r] = 1;
                            break;

                        case 1:
                            cells[1][c][r] = 2;
                            break;
                    }
                } else {
                    cells[1][c][r] = 1;
                }
            }
        }
    }

    /**
     * Copies the whole solution into the player's grid (water 1, ship 2) and sets revealedAll,
     * which stops update and leaves handleKey with only the finish key.
     */
    public final void revealAll() {
        int cols = cells[0].length;
        int rows = cells[0][0].length;
        for(int r = 0; r < rows; r++) {
            for(int c = 0; c < cols; c++) {
                switch(cells[0][c][r]) {
                    default:
                        break;

                    case 0:
                        cells[1][c][r] = 1;
                        break;

                    case 1:
                        cells[1][c][r] = 2;
                        break;
                }
            }
        }
        revealedAll = true;
    }

    /**
     * Recomputes hintMarks from scratch after each edit. A ship mark is flagged when it touches
     * another mark diagonally, forms a bend or a branch, or starts five marks in a row toward a
     * marked neighbour; every ship mark on a line with more marks than its clue is flagged as
     * well.
     */
    private void updateMarks() {
        for(int c = 0; c < cells[1].length; c++) {
            for(int r = 0; r < cells[1][c].length; r++) {
                hintMarks[c][r] = false;
            }
        }
        for(int c = 0; c < cells[1].length; c++) {
            for(int r = 0; r < cells[1][c].length; r++) {
                if(cells[1][c][r] != 2) {
                    continue;
                }
                // Neighbour bits: 1 left, 2 right, 4 up, 8 down, 0x10 up-left, 0x20 up-right, 0x40
                // down-left, 0x80 down-right.
                int bits = 0;
                if(isHit(c - 1, r)) {
                    bits = 1;
                }
                if(isHit(c + 1, r)) {
                    bits |= 2;
                }
                if(isHit(c, r - 1)) {
                    bits |= 4;
                }
                if(isHit(c, r + 1)) {
                    bits |= 8;
                }
                if(isHit(c - 1, r - 1)) {
                    bits |= 0x10;
                }
                if(isHit(c + 1, r - 1)) {
                    bits |= 0x20;
                }
                if(isHit(c - 1, r + 1)) {
                    bits |= 0x40;
                }
                if(isHit(c + 1, r + 1)) {
                    bits |= 0x80;
                }
                // Allowed shapes are an isolated mark (0), one orthogonal neighbour (1, 2, 4, 8)
                // or a straight pair (3 across, 12 down); these are flagged only if a run grows
                // too long. Any diagonal neighbour or bend, such as left plus up (5), is flagged
                // at once.
                if(bits == 0 || bits == 1 || bits == 2 || bits == 4 || bits == 8 || bits == 3 || bits == 12) {
                    if((bits & 1) > 0 && !hasRunInDirection(c, r, 1)) {
                        hintMarks[c][r] = true;
                    }
                    if((bits & 2) > 0 && !hasRunInDirection(c, r, 2)) {
                        hintMarks[c][r] = true;
                    }
                    if((bits & 4) > 0 && !hasRunInDirection(c, r, 4)) {
                        hintMarks[c][r] = true;
                    }
                    if((bits & 8) > 0 && !hasRunInDirection(c, r, 8)) {
                        hintMarks[c][r] = true;
                    }
                } else {
                    hintMarks[c][r] = true;
                }
            }
        }
        // Lines with too many marks flag all their ship marks; lines with too few are left
        // unflagged.
        for(int r = 0; r < cells[1].length; r++) {
            if(rowRemaining(r) > 0) {
                for(int c = 0; c < hintMarks[r].length; c++) {
                    if(cells[1][r][c] == 2) {
                        hintMarks[r][c] = true;
                    }
                }
            }
        }
        for(int c = 0; c < cells[1][0].length; c++) {
            if(columnRemaining(c) > 0) {
                for(int r = 0; r < hintMarks.length; r++) {
                    if(cells[1][r][c] == 2) {
                        hintMarks[r][c] = true;
                    }
                }
            }
        }
    }

    /**
     * Declares the puzzle won only when every line in both directions is fully marked, matches its
     * clue and has no flagged cell; the solution in cells[0] is never compared, so any marking
     * that meets those rules wins. The time in whole seconds (83900 ms gives 83) replaces the
     * stored best when none is stored (0) or it is faster.
     */
    private void checkSolved() {
        for(int r = 0; r < cells[1].length; r++) {
            if(!isRowClear(r) || !isRowComplete(r)) {
                return;
            }
        }
        for(int c = 0; c < cells[1][0].length; c++) {
            if(!isColumnClear(c) || !isColumnComplete(c)) {
                return;
            }
        }
        allSunk = true;
        won = true;
        newRecord = false;
        int seconds = elapsed / 1000;
        scoreText = GameState.formatTime(seconds);
        if(GameState.bestTimes[stage][variantType] == 0 || GameState.bestTimes[stage][variantType] > seconds) {
            GameState.bestTimes[stage][variantType] = seconds;
            GameState.bestLabels[stage][variantType] = scoreText;
            GameState.bestScores[stage][variantType] = GameState.formatScore(seconds);
            newRecord = true;
        }
    }

    /**
     * Wraps the cursor to the opposite edge, so moving left from column 0 lands on the last
     * column; used while shooting and in the puzzle.
     */
    private void clampCursorWrap() {
        if(cursorX < 0) {
            cursorX = cells[0].length - 1;
        }
        if(cursorX >= cells[0].length) {
            cursorX = 0;
        }
        if(cursorY < 0) {
            cursorY = cells[0][0].length - 1;
        }
        if(cursorY >= cells[0][0].length) {
            cursorY = 0;
        }
    }

    /**
     * Keeps the cursor on the board and, during placement, keeps the whole preview on it: on a
     * board 8 wide, a horizontal length-4 ship at column 6 is pulled back to column 4.
     */
    private void clampCursor() {
        if(cursorX < 0) {
            cursorX = 0;
        }
        if(cursorX >= cells[0].length) {
            cursorX = cells[0].length - 1;
        }
        if(cursorY < 0) {
            cursorY = 0;
        }
        if(cursorY >= cells[0][0].length) {
            cursorY = cells[0][0].length - 1;
        }
        if(vertical) {
            if(cursorY + shipLengths[shipIndex] > cells[0][0].length) {
                cursorY = cells[0][0].length - shipLengths[shipIndex];
            }
        } else if(cursorX + shipLengths[shipIndex] > cells[0].length) {
            cursorX = cells[0].length - shipLengths[shipIndex];
        }
    }

    /**
     * Steps the cursor one cell per direction code (4 left, 8 right, 1 up, 2 down, 16, 32, 64 and
     * 128 diagonal) and toggles orientation on 1024. A fresh key acts at once, while a repeating
     * key acts only from its fourth call: with update's repeats at 250, 350 and 450 ms, the press
     * moves, the first two repeats do nothing, and the third moves again.
     */
    private void moveCursor(int key) {
        repeatCount = key == lastKey ? repeatCount + 1 : 0;
        if(key != lastKey || repeatCount > 2) {
            if(key == 4) {
                cursorX--;
            }
            if(key == 8) {
                cursorX++;
            }
            if(key == 1) {
                cursorY--;
            }
            if(key == 2) {
                cursorY++;
            }
            if(key == 16) {
                cursorX--;
                cursorY--;
            }
            if(key == 32) {
                cursorX++;
                cursorY--;
            }
            if(key == 64) {
                cursorX--;
                cursorY++;
            }
            if(key == 128) {
                cursorX++;
                cursorY++;
            }
            if(key == 1024) {
                vertical = !vertical;
            }
        }
        lastKey = key;
    }

    /**
     * Starts the shot animation at a cell; fast marks a hit, which picks the hit animation and
     * lets the shooter keep the turn.
     */
    private static void setTarget(int col, int row, boolean fast) {
        targeting = true;
        targetTimer = 0;
        targetX = col;
        targetY = row;
        targetFast = fast;
    }

    /**
     * Applies one key to the current state, checked in priority order: shot animation (all keys
     * ignored), pause, win, reveal, handover panel, puzzle editing, placement, shooting and
     * own-grid view. Placement takes keys only on turn 0 or at level 2, so at level 1 the
     * computer's placement cannot be driven from the keypad.
     */
    private void handleKey(int key) {
        if(targeting) {
            return;
        }
        if(pauseMode) {
            if(key == 1024 || key == 256 || key == 512) {
                pauseMode = false;
                return;
            }
        } else if(won) {
            if(key == 1024 || key == 256) {
                // In the battle a confirm key on the win screen finishes the board with false; in
                // the puzzle the first confirm shows the result panel and the second finishes it,
                // passing newRecord.
                if(mode != 1) {
                    GameState.finishBoard(mode == 1 ? newRecord : false);
                    return;
                }
                if(helpMode) {
                    GameState.finishBoard(mode == 1 ? newRecord : false);
                    return;
                }
                if(key == 1024 || key == 256) {
                    helpMode = true;
                    return;
                }
            }
        } else if(revealedAll) {
            if(key == 1024 || key == 256) {
                GameState.finishBoard(false);
                return;
            }
        } else if(needsSetup) {
            if(key == 1024 || key == 256) {
                needsSetup = false;
                return;
            }
        } else if(mode == 1) {
            moveCursor(key);
            clampCursorWrap();
            // In the puzzle 1024 clears the cell to 0, while 256 turns a cleared cell or a ship
            // mark into water (1) and water into a ship mark (2). Fixed cells ignore both, and
            // each edit reruns updateMarks and checkSolved.
            if(key == 1024) {
                if(!fixedCells[cursorX][cursorY]) {
                    cells[1][cursorX][cursorY] = 0;
                    updateMarks();
                    checkSolved();
                    return;
                }
            } else if(key == 256) {
                if(!fixedCells[cursorX][cursorY]) {
                    if(cells[1][cursorX][cursorY] == 2 || cells[1][cursorX][cursorY] != 1) {
                        cells[1][cursorX][cursorY] = 1;
                    } else {
                        cells[1][cursorX][cursorY] = 2;
                    }
                    updateMarks();
                    checkSolved();
                    return;
                }
            } else if(key == 512) {
                pauseMode = true;
                return;
            }
        } else if(phase == 0 && (turn == 0 || level == 2)) {
            moveCursor(key);
            clampCursor();
            if(key == 256) {
                // A ship that fits and touches nothing is placed. If the preview overlaps placed
                // ships they are picked back up; a preview that only touches another ship leaves
                // the board unchanged.
                if(canPlaceShipWithMargin(cursorX, cursorY, vertical)) {
                    placeShip(cursorX, cursorY, vertical);
                    return;
                }
                if(!canPlaceShip(cursorX, cursorY, vertical)) {
                    finishShip(cursorX, cursorY, vertical);
                    clampCursor();
                    return;
                }
            } else if(key == 512) {
                pauseMode = true;
                return;
            }
        } else if(phase == 1) {
            moveCursor(key);
            clampCursorWrap();
            // Only unshot cells (0 or 1) of the other side can be fired at; the animation then
            // blocks input until update settles the turn.
            if(key == 256 && (cells[getOtherIndex()][cursorX][cursorY] == 0 || cells[getOtherIndex()][cursorX][cursorY] == 1)) {
                boolean hit = shootCell(cursorX, cursorY, null);
                setTarget(cursorX, cursorY, hit);
            }
            // 1024 switches to viewing one's own grid, and the phase 2 branch below switches back.
            if(key == 1024) {
                phase = 2;
                return;
            }
            if(key == 512) {
                pauseMode = true;
                return;
            }
        } else if(phase == 2 && key == 1024) {
            phase = 1;
            return;
        }
    }

    /**
     * Shuffles in place by swapping each position i with one drawn from i to the last index.
     */
    private static void shuffle(int[] array) {
        for(int i = 0; i < array.length - 1; i++) {
            int rand = GameState.random(i, array.length - 1);
            int temp = array[i];
            array[i] = array[rand];
            array[rand] = temp;
        }
    }

    private int[] shuffledIndices(int count) {
        int[] result = new int[count];
        for(int i = 0; i < count; i++) {
            result[i] = i;
        }
        shuffle(result);
        return result;
    }

    /**
     * Advances timers by delta milliseconds. An open dialog or a running shot animation takes the
     * whole update, so game time stops meanwhile. Outside the handover, win and reveal states it
     * then counts play and idle time, drives key repeat, and at level 1 lets the computer place or
     * fire on its turn.
     */
    public final void update(int delta) {
        score += delta;
        if(leftDialogOpen) {
            leftPanel.animate(delta);
            return;
        }
        if(rightDialogOpen) {
            rightPanel.animate(delta);
            return;
        }
        if(targeting) {
            targetTimer += delta;
            if(targetTimer > bonusTime()) {
                targeting = false;
                // Winning waits until the final shot's animation has finished.
                if(allSunk) {
                    won = true;
                }
                // Only a miss passes the turn, so after the winning hit turn still names the side
                // that fired it, and paintBoard draws according to it.
                if(!targetFast) {
                    switchTurn();
                }
            }
            return;
        }
        if(needsSetup || won || revealedAll) {
            return;
        }
        elapsed += delta;
        idleTimer -= delta;
        if(idleTimer <= 0) {
            GameState.pauseGame();
            // Adding rather than resetting keeps the overshoot: a 40 ms step with 10 ms left gives
            // 29970.
            idleTimer += 30000;
        }
        // First repeat after 250 ms held, then every 100 ms; subtracting keeps the remainder
        // instead of dropping it.
        if(pendingKey >= 0) {
            keyRepeat += delta;
            if(keyHeld) {
                if(keyRepeat >= 100) {
                    keyRepeat -= 100;
                    handleKey(pendingKey);
                }
            } else if(keyRepeat >= 250) {
                keyHeld = true;
                keyRepeat -= 250;
                handleKey(pendingKey);
            }
        }
        shakeTimer -= delta;
        if(shakeTimer < 0) {
            shakeTimer = 0;
        }
        if(level == 1 && turn == 1) {
            if(phase == 0) {
                // autoPlace loops until the computer's whole fleet is down, so it finishes within
                // this one update.
                autoPlace();
                return;
            }
            if(phase == 1) {
                int cell = computerMove();
                // Decodes computerMove's value: the sign gives hit or miss, and after taking off
                // the 1, / and % by the row count give column and row.
                boolean hit = cell > 0;
                if(cell < 0) {
                    cell = -cell;
                }
                cell--;
                setTarget(cell / cells[0][0].length, cell % cells[0][0].length, hit);
            }
        }
    }

    /**
     * Length of the shot animation in milliseconds: 100 per unit of sprites.random for sprite 11
     * on a hit, or for sprite 1 plus 5 on a miss.
     */
    private static int bonusTime() {
        if(targetFast) {
            return sprites.random(11) * 100;
        }
        return (sprites.random(1) + 5) * 100;
    }

    /**
     * Draws the win screen. For the battle, level 2 shows sprite 7 + turn, naming the side that
     * fired last, above a shared sprite, while level 1 uses a different image and sprite for each
     * side. For the puzzle, helpMode draws a framed panel with text, the time and, on a new best,
     * sprite 58; otherwise it shows the solved grid.
     */
    private void paintBoard(Graphics graphics) {
        if(mode == 0) {
            graphics.setClip(0, 0, 320, 240);
            if(level == 2) {
                int spriteHeight = Draw.fontHeight(9) + GameState.margin;
                int frameWidth = Draw.imageWidth(7, 0);
                int offsetY = 24 + (images.frames[0][1]).getHeight() / 2;
                graphics.drawImage(images.frames[0][1], (320 - (images.frames[0][1]).getWidth()) / 2, 24, 0);
                Draw.drawSprite(7 + turn, 0, (320 - frameWidth) / 2, offsetY - spriteHeight, graphics, 0);
                Draw.drawSprite(66, 0, (320 - Draw.imageWidth(66, 0)) / 2, offsetY, graphics, 0);
            } else if(turn == 0) {
                graphics.drawImage(images.frames[0][1], (320 - (images.frames[0][1]).getWidth()) / 2, 24, 0);
                Draw.drawSprite(66, 0, (320 - Draw.imageWidth(66, 0)) / 2, 24 + (images.frames[0][1]).getHeight() / 2, graphics, 0);
            } else {
                graphics.drawImage(images.frames[0][0], (320 - (images.frames[0][0]).getWidth()) / 2, 24, 0);
                Draw.drawSprite(67, 0, (320 - Draw.imageWidth(67, 0)) / 2, 24 + (images.frames[0][0]).getHeight() / 2, graphics, 0);
            }
        } else if(helpMode) {
            int scrollMax = Draw.fontHeight(2) + GameState.margin;
            int contentHeight = scrollMax * 10;
            int scrollOffset = 10;
            int listY = (240 - contentHeight - scrollOffset) / 2;
            graphics.setColor(14277598);
            graphics.fillRect(scrollOffset, listY + 5, 300, contentHeight - 10);
            graphics.drawImage(sprites.frames[14], 0, listY - 5, 0);
            graphics.drawImage(sprites.frames[15], 0, listY + contentHeight + 5, Graphics.LEFT | Graphics.BOTTOM);
            graphics.drawImage(sprites.frames[16], 320, listY - 5, Graphics.RIGHT | Graphics.TOP);
            graphics.drawImage(sprites.frames[13], 320, listY + contentHeight + 5, Graphics.RIGHT | Graphics.BOTTOM);
            short corner = sprites.xOffsets[14];
            short tileWidth = sprites.xOffsets[10];
            // Tiles needed to span the top edge between the corners, plus one: a corner offset of
            // 10 and a tile width of 20 would give (310 - 20 + 10) / 20 + 1 = 16.
            int topCount = (310 - corner * 2 + 10) / tileWidth + 1;
            for(int i = 0; i < topCount; i++) {
                graphics.drawImage(sprites.frames[10], 5 + corner + tileWidth * i - 5, listY - 5, 0);
                graphics.drawImage(sprites.frames[9], 5 + corner + tileWidth * i - 5, listY + contentHeight + 5, Graphics.LEFT | Graphics.BOTTOM);
            }
            short sideCorner = sprites.yOffsets[14];
            short tileHeight = sprites.yOffsets[12];
            int bodyCount = (contentHeight - sideCorner * 2 + 10) / tileHeight + 1;
            for(int i = 0; i < bodyCount; i++) {
                graphics.drawImage(sprites.frames[12], 0, listY + sideCorner + i * tileHeight - 5, 0);
                graphics.drawImage(sprites.frames[11], 320, listY + sideCorner + i * tileHeight - 5, Graphics.RIGHT | Graphics.TOP);
            }
            // The line count from drawMenu places sprite 3 two lines below the text, the time one
            // line after it, and the record sprite two lines further down.
            int lineCount = Draw.drawMenu(2, 160, listY + scrollMax + 5, 0, 0, 240, graphics, Graphics.TOP | Graphics.HCENTER, GameState.margin);
            lineCount += 2;
            Draw.drawSprite(3, 0, 160, listY + scrollMax * lineCount + 5, graphics, Graphics.HCENTER);
            Draw.drawText(scoreText, 160, listY + scrollMax * (lineCount + 1) + 5, 0, -1, graphics, Graphics.HCENTER);
            if(!newRecord) {
                return;
            }
            Draw.drawSprite(58, 0, 160, listY + scrollMax * (lineCount + 3) + 5, graphics, Graphics.HCENTER);
        } else {
            paintGrid(graphics);
            paintCursorSprite(graphics);
            Draw.drawSprite(65, 0, 160, 2, graphics, Graphics.HCENTER);
        }
    }

    /**
     * Draws the shot animation at the target cell, one frame per 100 ms of targetTimer: sprite 11
     * after a hit, 1 after a miss, while the frame index does not exceed sprites.random(1); after
     * that it draws sprite 10, frame 0.
     */
    private static void paintTarget(Graphics graphics) {
        int cellX = boardX + targetX * 20;
        int cellY = boardY + targetY * 20;
        int spriteIdx = 1;
        if(targetFast) {
            spriteIdx = 11;
        }
        if(sprites.random(1) >= targetTimer / 100) {
            sprites.draw(spriteIdx, targetTimer / 100, cellX, cellY, 0, graphics);
            return;
        }
        sprites.draw(10, 0, cellX, cellY, 0, graphics);
    }

    /**
     * During placement and own-grid view every cell first gets a water tile; frame 1 + x % 3 + 3 *
     * (y % 3) repeats a 3x3 pattern, so cell (4,5) uses frame 1 + 1 + 6 = 8. Misses are then
     * painted on the grid being viewed, the other side's in phase 1 and one's own in phase 2,
     * skipping the animating cell.
     */
    private void paintCells(Graphics graphics) {
        if(phase == 0 || phase == 2) {
            for(int x = 0; x < cells[0].length; x++) {
                for(int y = 0; y < cells[0][0].length; y++) {
                    sprites.draw(10, 1 + x % 3 + 3 * (y % 3), boardX + x * 20, boardY + y * 20, 0, graphics);
                }
            }
        }
        if(phase == 1 || phase == 2) {
            int player = phase == 1 ? getOtherIndex() : turn;
            for(int ax = 0; ax < cells[0].length; ax++) {
                for(int y = 0; y < cells[0][0].length; y++) {
                    if(!targeting || ax != targetX || y != targetY) {
                        byte cell = cells[player][ax][y];
                        if(cell == 2) {
                            if(phase == 1) {
                                sprites.draw(10, 1 + ax % 3 + 3 * (y % 3), boardX + ax * 20, boardY + y * 20, 0, graphics);
                            } else {
                                sprites.draw(40, 0, boardX + ax * 20, boardY + y * 20, 0, graphics);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws one puzzle cell from its player code: nothing for 0, a water tile for 1, a grey "?"
     * for 3, and for 2 a water tile under a ship piece chosen from its marked neighbours, plus the
     * animated flag if updateMarks set one.
     */
    private void paintCell(Graphics graphics, int cell, int col, int row, boolean overlay) {
        int px = boardX + col * 20;
        int py = boardY + row * 20;
        if(cell == 0) {
            return;
        }
        if(cell == 1) {
            sprites.draw(10, 1 + col % 3 + 3 * (row % 3), px, py, 0, graphics);
            return;
        }
        if(cell == 3) {
            graphics.setColor(128, 128, 128);
            graphics.drawString("  ?", boardX + col * 20, boardY + row * 20, 0);
            return;
        }
        if(cell != 2) {
            return;
        }
        sprites.draw(10, 1 + col % 3 + 3 * (row % 3), px, py, 0, graphics);
        if(overlay) {
            sprites.draw(3, 0, px, py, 0, graphics);
            return;
        }
        int tileSprite;
        // Pieces follow the pause panel's legend: 7, 9 and 8 make the left end, middle and right
        // end across; 6 is a vertical middle, 5 and 4 the top and bottom ends, and 3 a single
        // cell. Marks on both sides across take precedence over marks above and below.
        if(isHit(col - 1, row) && isHit(col + 1, row)) {
            tileSprite = 9;
        } else if(isHit(col, row - 1) && isHit(col, row + 1)) {
            tileSprite = 6;
        } else if(isHit(col - 1, row) && !isHit(col + 1, row)) {
            tileSprite = 8;
        } else if(isHit(col + 1, row) && !isHit(col - 1, row)) {
            tileSprite = 7;
        } else if(isHit(col, row - 1) && !isHit(col, row + 1)) {
            tileSprite = 4;
        } else if(isHit(col, row + 1) && !isHit(col, row - 1)) {
            tileSprite = 5;
        } else {
            tileSprite = 3;
        }
        sprites.draw(tileSprite, 0, px, py, 0, graphics);
        // Animated mark over a cell flagged by updateMarks
        byte markFrame = sprites.frameFor(40, score / 100, 0);
        if(hintMarks[col][row]) {
            sprites.draw(40, markFrame, px, py, 0, graphics);
        }
    }

    private static void paintMarker(Graphics graphics, int col, int row) {
        int px = boardX + col * 20;
        int py = boardY + row * 20;
        graphics.setColor(7536384);
        graphics.setClip(0, 0, 320, 240);
        // A double-bordered rectangle indicating a fixed cell
        graphics.drawRect(px - 2, py - 1, 21, 21);
        graphics.drawRect(px - 1, py, 19, 19);
    }

    /**
     * Rebuilds scoreText from elapsed each time it draws, at x 290 on the top edge.
     */
    private void paintScore(Graphics graphics) {
        scoreText = GameState.formatTime(elapsed / 1000);
        Draw.drawText(scoreText, 290, 0, 0, -1, graphics, 0);
    }

    /**
     * Draws image frame [0][2] at a cell shifted by a pixel offset; paintGrid uses it as the
     * finished-line mark outside the grid.
     */
    private void paintCursor(Graphics graphics, int col, int row, int xOffset, int yOffset) {
        graphics.drawImage(images.frames[0][2], boardX + col * 20 + xOffset, boardY + row * 20 + yOffset, 0);
    }

    /**
     * Draws the puzzle: cells with frames around fixed cells, then the clue digits, rowClues along
     * the bottom under each column and colClues down the right edge. A line that is fully marked
     * and complete gets frame [0][2] beyond the other edge, above the grid for rowClues and left
     * of it for colClues.
     */
    private void paintGrid(Graphics graphics) {
        for(int i = 0; i < cells[0].length; i++) {
            for(int j = 0; j < cells[0][0].length; j++) {
                paintCell(graphics, cells[1][i][j], i, j, false);
                if(fixedCells[i][j]) {
                    paintMarker(graphics, i, j);
                }
            }
        }
        int rowOffset = (20 - Draw.charWidth('0', 0)) / 2;
        for(int r = 0; r < rowClues.length; r++) {
            // Adding 48 turns a count from 0 to 9 into its digit character.
            Draw.drawChar((char) (rowClues[r] + 48), boardX + rowOffset + r * 20, boardY + cells[0][0].length * 20, 0, graphics);
            if(isRowClear(r) && isRowComplete(r)) {
                paintCursor(graphics, r, 0, (20 - (images.frames[0][2]).getWidth()) / 2, -2 * (images.frames[0][2]).getHeight() + 4);
            }
        }
        int colOffset = (20 - Draw.digitWidth(0)) / 2;
        for(int c = 0; c < colClues.length; c++) {
            Draw.drawChar((char) (colClues[c] + 48), boardX + cells[0].length * 20, boardY + colOffset + c * 20, 0, graphics);
            if(isColumnClear(c) && isColumnComplete(c)) {
                paintCursor(graphics, 0, c, -2 * (images.frames[0][2]).getWidth() + 3, (20 - (images.frames[0][2]).getHeight()) / 2);
            }
        }
    }

    /**
     * Placement and own-grid view show the acting side's fleet, and shooting shows the other
     * side's; what each ship shows is left to Ship.paint.
     */
    private void paintShips(Graphics graphics) {
        int player = phase == 0 || phase == 2 ? turn : getOtherIndex();
        for(int i = 0; i < ships[player].length; i++) {
            if(ships[player][i] != null) {
                ships[player][i].paint(graphics);
            }
        }
    }

    /**
     * Hidden while the computer acts; placement shows the ship preview, shooting shows a cursor
     * sprite, and phase 2 shows nothing.
     */
    private void paintSelector(Graphics graphics) {
        if(level == 1 && turn == 1) {
            return;
        }
        if(phase == 0) {
            Ship.paintPreview(graphics, cursorX, cursorY, vertical, shipLengths[shipIndex], false, null);
            return;
        }
        if(phase == 1) {
            sprites.draw(2, 0, boardX + cursorX * 20 - 1, boardY + cursorY * 20, 0, graphics);
        }
    }

    private void paintCursorSprite(Graphics graphics) {
        sprites.draw(2, 0, boardX + cursorX * 20 - 1, boardY + cursorY * 20, 0, graphics);
    }

    /**
     * Picks the background by board width (6, 8 or 10 columns); any other width uses sprite 0.
     */
    public static void paintBackground(Graphics graphics) {
        int spriteId = 0;
        if(cells[0].length == 6) {
            spriteId = 25;
        } else if(cells[0].length == 8) {
            spriteId = 26;
        } else if(cells[0].length == 10) {
            spriteId = 27;
        }
        graphics.setClip(0, 0, 320, 240);
        sprites.draw(spriteId, 0, 0, offsetY, 0, graphics);
    }

    /**
     * Draws up to three sprites on the bottom edge, aligned left, centre and right; a negative
     * index skips that slot.
     */
    public static void paintBanners(Graphics graphics, int left, int center, int right) {
        if(left >= 0) {
            sprites.draw(left, 0, 0, 240 - sprites.height(left, 0), 0, graphics);
        }
        if(center >= 0) {
            sprites.draw(center, 0, (320 - sprites.width(center, 0)) / 2, 240 - sprites.height(center, 0), 0, graphics);
        }
        if(right >= 0) {
            sprites.draw(right, 0, 320 - sprites.width(right, 0), 240 - sprites.height(right, 0), 0, graphics);
        }
    }

    /**
     * Draws the whole screen in the same priority as handleKey: dialogs, win screen, handover
     * panel, pause panel, battle board, then puzzle grid. full adds the bottom banners, and an
     * exception abandons the rest of the frame.
     */
    public final void paint(Graphics graphics, boolean full) {
        try {
            graphics.setClip(0, 0, 320, 240);
            paintBackground(graphics);
            int yTop = GameState.panelTop;
            int ph2 = 240 - GameState.panelTop - GameState.bottomMargin;
            if(leftDialogOpen) {
                graphics.setColor(0);
                graphics.drawRect(17, yTop - 1, 285, ph2 + 1);
                graphics.setColor(11119795);
                graphics.setColor(14277598);
                graphics.fillRect(18, yTop, 284, ph2);
                leftPanel.paint(graphics, 0, 0);
                if(!full) return;
                paintBanners(graphics, 15, -1, 14);
                return;
            }
            if(rightDialogOpen) {
                graphics.setColor(0);
                graphics.drawRect(17, yTop - 1, 285, ph2 + 1);
                graphics.setColor(11119795);
                graphics.fillRect(18, yTop, 284, ph2);
                rightPanel.paint(graphics, 0, 0);
                if(!full) return;
                paintBanners(graphics, 15, -1, 13);
                return;
            }
            if(won) {
                paintBoard(graphics);
                if(!full) return;
                paintBanners(graphics, 15, -1, 14);
                return;
            }
            if(needsSetup) {
                paintCells(graphics);
                paintShips(graphics);
                // Handover panel six text lines high, framed like the other panels.
                int lineHeight = Draw.fontHeight(6) + 8;
                int boxHeight = lineHeight * 6;
                graphics.setColor(14277598);
                graphics.drawImage(sprites.frames[14], 5, GameState.panelTop - 5, 0);
                graphics.drawImage(sprites.frames[15], 5, GameState.panelTop + boxHeight + 5, Graphics.LEFT | Graphics.BOTTOM);
                graphics.drawImage(sprites.frames[16], 315, GameState.panelTop - 5, Graphics.RIGHT | Graphics.TOP);
                graphics.drawImage(sprites.frames[13], 315, GameState.panelTop + boxHeight + 5, Graphics.RIGHT | Graphics.BOTTOM);
                short topOffset = sprites.xOffsets[14];
                short tileW = sprites.xOffsets[10];
                int hTiles = (300 - topOffset * 2 + 10) / tileW + 1;
                for(int i = 0; i < hTiles; i++) {
                    graphics.drawImage(sprites.frames[10], 10 + topOffset + tileW * i - 5, GameState.panelTop - 5, 0);
                    graphics.drawImage(sprites.frames[9], 10 + topOffset + tileW * i - 5, GameState.panelTop + boxHeight + 5, Graphics.LEFT | Graphics.BOTTOM);
                }
                short sideOffset = sprites.yOffsets[14];
                short tileH = sprites.yOffsets[12];
                int vTiles = (boxHeight - sideOffset * 2 + 10) / tileH;
                for(int i = 0; i < vTiles; i++) {
                    graphics.drawImage(sprites.frames[12], 5, GameState.panelTop + sideOffset + i * tileH - 5, 0);
                    graphics.drawImage(sprites.frames[11], 315, GameState.panelTop + sideOffset + i * tileH - 5, Graphics.RIGHT | Graphics.TOP);
                }
                // Painting the handover panel also resets the cursor and, outside placement, sets
                // phase to 1, so a turn that ended on the own-grid view resumes on the shooting
                // view.
                cursorX = 0;
                cursorY = 0;
                if(phase == 0) {
                    Draw.drawSprite(7 + turn, 0, 160, yTop + 2 * lineHeight, graphics, Graphics.HCENTER);
                    Draw.drawSprite(60, 0, 160, yTop + 5 * lineHeight, graphics, Graphics.HCENTER);
                } else {
                    phase = 1;
                    Draw.drawSprite(6, 0, 160, yTop + 2 * lineHeight, graphics, Graphics.HCENTER);
                    Draw.drawSprite(7 + turn, 0, 160, yTop + 3 * lineHeight, graphics, Graphics.HCENTER);
                }
                if(!full) return;
                paintBanners(graphics, 15, -1, 14);
                return;
            }
            if(pauseMode) {
                // Pause panel showing a ship legend with a count for each length.
                int boxHeight = 220 - GameState.bottomMargin;
                graphics.setColor(14277598);
                graphics.fillRect(15, 25, 290, boxHeight - 10);
                graphics.drawImage(sprites.frames[14], 5, 15, 0);
                graphics.drawImage(sprites.frames[15], 5, 20 + boxHeight + 5, Graphics.LEFT | Graphics.BOTTOM);
                graphics.drawImage(sprites.frames[16], 315, 15, Graphics.RIGHT | Graphics.TOP);
                graphics.drawImage(sprites.frames[13], 315, 20 + boxHeight + 5, Graphics.RIGHT | Graphics.BOTTOM);
                short topOffset = sprites.xOffsets[14];
                short tileW = sprites.xOffsets[10];
                int hTiles = (300 - topOffset * 2 + 10) / tileW + 1;
                for(int i = 0; i < hTiles; i++) {
                    graphics.drawImage(sprites.frames[10], 10 + topOffset + tileW * i - 5, 15, 0);
                    graphics.drawImage(sprites.frames[9], 10 + topOffset + tileW * i - 5, 20 + boxHeight + 5, Graphics.LEFT | Graphics.BOTTOM);
                }
                short sideOffset = sprites.yOffsets[14];
                short tileH = sprites.yOffsets[12];
                int vTiles = (boxHeight - sideOffset * 2 + 10) / tileH + 1;
                for(int i = 0; i < vTiles; i++) {
                    graphics.drawImage(sprites.frames[12], 5, 20 + sideOffset + i * tileH - 5, 0);
                    graphics.drawImage(sprites.frames[11], 315, 20 + sideOffset + i * tileH - 5, Graphics.RIGHT | Graphics.TOP);
                }
                graphics.setColor(0);
                graphics.setColor(11119795);
                Draw.drawSprite(mode == 1 ? 64 : 53, 0, 160, 25, graphics, Graphics.HCENTER);
                graphics.setColor(14277598);
                // A 4x7 grid of 20-pixel cells at (38,50); the legend ships sit on rows 0, 2, 4
                // and 6, with their right ends in the last column.
                for(int c = 0; c < 4; c++) {
                    for(int r = 0; r < 7; r++) {
                        graphics.fillRect(38 + c * 20, 50 + r * 20, 20, 20);
                    }
                }
                graphics.setColor(0);
                for(int c = 0; c <= 4; c++) {
                    graphics.drawLine(38 + c * 20, 50, 38 + c * 20, 190);
                }
                for(int r = 0; r <= 7; r++) {
                    graphics.drawLine(38, 50 + r * 20, 118, 50 + r * 20);
                }
                // One ship of each length, built from its tile sprites
                sprites.draw(3, 0, 98, 50, 0, graphics);
                sprites.draw(7, 0, 78, 90, 0, graphics);
                sprites.draw(8, 0, 98, 90, 0, graphics);
                sprites.draw(7, 0, 58, 130, 0, graphics);
                sprites.draw(9, 0, 78, 130, 0, graphics);
                sprites.draw(8, 0, 98, 130, 0, graphics);
                sprites.draw(7, 0, 38, 170, 0, graphics);
                sprites.draw(9, 0, 58, 170, 0, graphics);
                sprites.draw(9, 0, 78, 170, 0, graphics);
                sprites.draw(8, 0, 98, 170, 0, graphics);
                // Ship counts per length: left to place, or still afloat on the other side
                int ones = 0;
                int twos = 0;
                int threes = 0;
                int fours = 0;
                // Gives the other side: + binds before &, so turn 1 gives 2 & 1 = 0.
                int opponent = turn + 1 & 1;
                // The puzzle shows fixed counts, a smaller fleet on 6x6; placement shows the ships
                // still to place; shooting counts the other side's ships still afloat.
                if(mode == 1) {
                    switch(boardSize) {
                        case 6:
                            ones = 3;
                            twos = 2;
                            threes = 1;
                            fours = 0;
                            break;
                        default:
                            ones = 4;
                            twos = 3;
                            threes = 2;
                            fours = 1;
                            break;
                    }
                } else if(phase == 0) {
                    int player = turn;
                    ones = 4;
                    twos = 3;
                    threes = 2;
                    fours = 1;
                    if(ships[player] != null) {
                        for(int i = 0; i < ships[player].length; i++) {
                            if(ships[player][i] != null) {
                                switch(ships[player][i].length) {
                                    case 1:
                                        ones--;
                                        break;
                                    case 2:
                                        twos--;
                                        break;
                                    case 3:
                                        threes--;
                                        break;
                                    case 4:
                                        fours--;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                } else {
                    for(int i = 0; i < ships[opponent].length; i++) {
                        if(!ships[opponent][i].sunk) {
                            switch(ships[opponent][i].length) {
                                case 1:
                                    ones++;
                                    break;
                                case 2:
                                    twos++;
                                    break;
                                case 3:
                                    threes++;
                                    break;
                                case 4:
                                    fours++;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                Draw.drawText("" + ones, 158, 52, 0, Draw.palette[0], graphics, 8);
                Draw.drawText("" + twos, 158, 92, 0, Draw.palette[0], graphics, 8);
                Draw.drawText("" + threes, 158, 132, 0, Draw.palette[0], graphics, 8);
                Draw.drawText("" + fours, 158, 172, 0, Draw.palette[0], graphics, 8);
                if(full) {
                    paintBanners(graphics, 15, -1, 14);
                }
                return;
            }
            if(mode == 0) {
                paintCells(graphics);
                paintShips(graphics);
                if(targeting) {
                    paintTarget(graphics);
                } else {
                    paintSelector(graphics);
                }
                if(full) {
                    // The banner shows what a confirm key would do with the preview: 17 when it
                    // fits and touches nothing, 24 when it only touches another ship, 22 when it
                    // overlaps one.
                    if(phase == 0) {
                        if(canPlaceShip(cursorX, cursorY, vertical)) {
                            if(canPlaceShipWithMargin(cursorX, cursorY, vertical)) {
                                paintBanners(graphics, 18, 17, 14);
                            } else {
                                paintBanners(graphics, 18, 24, 14);
                            }
                        } else {
                            paintBanners(graphics, 18, 22, 14);
                        }
                    } else if(phase == 1) {
                        paintBanners(graphics, 19, 21, 14);
                    } else if(phase == 2) {
                        paintBanners(graphics, 20, -1, 14);
                    }
                }
                // Top-centre icon: sprite 7 + turn at level 2 and for side 0 at level 1, and
                // sprite 63 during the computer's turn.
                if(level == 2) {
                    int manualIconWidth = Draw.imageWidth(7, 0) + 5;
                    Draw.drawSprite(7 + turn, 0, (320 - manualIconWidth) / 2, 1, graphics, 0);
                } else if(turn == 0) {
                    int manualIconWidth = Draw.imageWidth(7, 0) + 5;
                    Draw.drawSprite(7 + turn, 2, (320 - manualIconWidth) / 2, 0, graphics, 0);
                } else {
                    Draw.drawSprite(63, 0, (320 - (Draw.imageWidth(63, 0) + 5)) / 2, 1, graphics, 0);
                }
                return;
            }
            // Puzzle play: the grid, plus the cursor and the clock unless the solution has been
            // revealed.
            paintGrid(graphics);
            if(!revealedAll) {
                paintCursorSprite(graphics);
                paintScore(graphics);
            }
            if(!full) return;
            if(!revealedAll) {
                paintBanners(graphics, 22, 23, 14);
                return;
            }
            paintBanners(graphics, 15, -1, 14);
            return;
        } catch(Exception e) {
        }

    }
}
