/*
 * Runs both play modes of a ship-and-shots board game on a 176x208 MIDP screen: a battle between
 * two humans or a human and the computer, and a single-player diagram puzzle in which the player
 * marks ship and water cells to match row and column counts. All board data lives in the static
 * map array, indexed [board][x][y]. newGame or loadGame fills it; actionKeyPressed and
 * actionKeyReleased turn keys into action calls; myAction advances timers, shot animations, key
 * repeat and the computer's moves once per frame; paint draws whichever screen the paint flags
 * select. saveGame and loadGame must write and read the same fields in the same order, and several
 * fields are static, so every instance shares them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class Game 
{
	/**
	 * Alphabet index passed to BPFontReader when measuring the header text drawn above the battle
	 * board.
	 */
	public static final int ALPHABET_IN_MENU = 0;
	public static final int LETTER_SPACE_IN_MENU = -1;
	
	public static final int TEXT_DIAGRAM_TUTORIAL1 = 0;
	public static final int TEXT_DIAGRAM_TUTORIAL2 = 1;
	public static final int TEXT_DIAGRAM_CONGRATULATIONS = 2;
	public static final int TEXT_DIAGRAM_YOUR_TIME = 3;
	public static final int TEXT_BATTLE_TUTORIAL1 = 4;
	public static final int TEXT_BATTLE_TUTORIAL2 = 5;
	public static final int TEXT_BATTLE_NOW_MOVES = 6;
	/**
	 * paint and paintGratulations draw TEXT_BATTLE_PLAYER1 + player, so TEXT_BATTLE_PLAYER2 must
	 * stay exactly one above TEXT_BATTLE_PLAYER1.
	 */
	public static final int TEXT_BATTLE_PLAYER1 = 7;
	public static final int TEXT_BATTLE_PLAYER2 = 8;
	public static final int TEXT_BATTLE_CONGRATULATIONS = 9;
	public static final int TEXT_BATTLE_YOU_WIN = 10;
	public static final int TEXT_BATTLE_YOU_LOSE = 11;
	public static final int TEXT_NUM = 12;
	
	public static final int TEXT_REMAINING_SHIPS = 53;
	public static final int TEXT_SET_YOUR_SHIPS = 60;
	public static final int TEXT_OPPONENT = 63;
	public static final int TEXT_BATTLESHIPS = 64;
	public static final int TEXT_DIAGRAM_SOLVED = 65;
	
	/**
	 * Fill colour for the framed panels and for the empty cells of the remaining-ships grid.
	 */
	public static final int BACKGROUND_COLOR = 0xD9DBDE;
	
	/**
	 * BIT_MOVE_VALUE is 1 << 10 = 1024, and BIT_MOVE_VALUE_SQRT is its square root, 32.
	 */
	public static final int BIT_MOVE = 10;
	public static final int BIT_MOVE_VALUE = (1 << BIT_MOVE);
	public static final int BIT_MOVE_VALUE_SQRT = 32;
	
	/**
	 * Milliseconds per animation frame. Every timer in this class sums the delta passed to
	 * myAction, and gameTime / 1000 turns that sum into seconds. FIRE_TIME paces the burning hits
	 * of a ship and the error overlay on diagram cells; HIT_TIME and MIST_TIME pace the hit and
	 * miss shot animations.
	 */
	public static final int FIRE_TIME = 100;
	public static final int HIT_TIME = 100;
	public static final int MIST_TIME = 100;
	
	public static final int CARTOON_FONT_OFFSET = 8;
	
	public static final int BACKGROUND_SIZE_Y = 220;
	
	/**
	 * Pixel size of one board cell. Every cell is drawn at boardOffsetX + x * 15, boardOffsetY + y
	 * * 15.
	 */
	public static final int fieldSizeX = 15;
	public static final int fieldSizeY = 15;
	/**
	 * Top edge of the board for 6, 8 and 10 rows before backgroundPosY is added. For 10 rows that
	 * gives 23 - 6 = 17, so the board ends at 17 + 150 = 167, which leaves one cell row for the
	 * column digits.
	 */
	public static final int BOARD6x6_OFFSET_Y = 53;
	public static final int BOARD8x8_OFFSET_Y = 38;
	public static final int BOARD10x10_OFFSET_Y = 23;
	
	/**
	 * Top edge of the remaining-ships panel drawn by paint.
	 */
	public static final int REMAINING_CARTOON_Y = 20;
	
	/**
	 * Animation ids in gfx. The soft-key ids are also passed straight to paintSofts, where a
	 * negative id means no image in that slot.
	 */
	public static final int GFX_MENU = 0;
	public static final int GFX_SHOT_MIST = 1;
	public static final int GFX_SELECTOR = 2;
	public static final int GFX_SHIP_ONE = 3;
	public static final int GFX_SHIP_DOWN = 4;
	public static final int GFX_SHIP_UP = 5;
	public static final int GFX_SHIP_VERTICAL = 6;
	public static final int GFX_SHIP_LEFT = 7;
	public static final int GFX_SHIP_RIGHT = 8;
	public static final int GFX_SHIP_HORIZONTAL = 9;
	public static final int GFX_WATER = 10;
	public static final int GFX_SHOT_HIT = 11;
	public static final int GFX_FIRE = 12;
	public static final int GFX_SOFT_BACK = 13;
	public static final int GFX_SOFT_MENU = 14;
	public static final int GFX_SOFT_OK = 15;
	public static final int GFX_SOFT_SEND = 16;
	public static final int GFX_SOFT_SHIP_SET = 17;
	public static final int GFX_SOFT_SHIP_ROTATE = 18;
	public static final int GFX_SOFT_SHIP_VIEW = 19;
	public static final int GFX_SOFT_SHIP_FIRING = 20;
	public static final int GFX_SOFT_FIRE = 21;
	public static final int GFX_SOFT_EREASE = 22;
	public static final int GFX_SOFT_SHIP_WATER = 23;
	public static final int GFX_SOFT_CANCEL = 24;
	public static final int GFX_BACKGROUND_6x6 = 25;
	public static final int GFX_BACKGROUND_8x8 = 26;
	public static final int GFX_BACKGROUND_10x10 = 27;
	public static final int GFX_SHIPWRACK_ONE = 28;
	public static final int GFX_SHIPWRACK_DOWN = 29;
	public static final int GFX_SHIPWRACK_UP = 30;
	public static final int GFX_SHIPWRACK_VERTICAL = 31;
	public static final int GFX_SHIPWRACK_LEFT = 32;
	public static final int GFX_SHIPWRACK_RIGHT = 33;
	public static final int GFX_SHIPWRACK_HORIZONTAL = 34;
	public static final int GFX_NOSHIP = 40;
	
	/**
	 * Animation set loaded by the constructor. It is static so the static paintSofts can use it.
	 */
	public static GameAnimation gfx;
	
	/**
	 * Lengths of the ten ships in placement order; shipSet indexes this array, and the ten ships
	 * cover 4+3+3+2+2+2+1+1+1+1 = 20 cells.
	 */
	public static final int SHIP_TYPE[] = {4,3,3,2,2,2,1,1,1,1};
	
	/**
	 * Index into SHIP_TYPE of the ship now being placed. Every slot of ships[player] below it is
	 * filled, because deleteAllShips resets it to the first empty slot.
	 */
	private int shipSet;	
	
	public static final int MODE_BATTLE = 0;
	public static final int MODE_DIAGRAM = 1;
	
	/**
	 * MODE_BATTLE or MODE_DIAGRAM; selects input handling in action and the screen layout in
	 * paint.
	 */
	private int gameMode;
	/**
	 * 1 means a human against the computer, which plays as player 1; 2 means two humans taking
	 * turns, with a handover panel between turns.
	 */
	private static int playerNum;		
	/**
	 * Side whose turn it is, 0 or 1. During placement it is the side placing ships; during firing
	 * it shoots at the board of getOpponentPlayer().
	 */
	private static int player;
	
	public int size;
	public int difficulty;	
	
	public static final byte STATE_SHIP_SET = 0;
	public static final byte STATE_FIRING = 1;
	public static final byte STATE_SHIP_VIEW = 2;
	public static final byte STATE_DIAGRAM_SOLVING = 3;
	/**
	 * One of the STATE_ constants. Battle games start in STATE_SHIP_SET; diagram games stay in
	 * STATE_DIAGRAM_SOLVING.
	 */
	private static int gameState;
	
	/**
	 * gameOver is set when a side loses its last ship or the diagram is solved. In battle,
	 * paintGameOver is raised only after the final shot animation ends. paintSolvedDiagram marks a
	 * diagram revealed by solveDiagram, paintPlayer shows the turn-handover panel and
	 * paintRamainingShips shows the ship-count panel.
	 */
	private boolean gameOver;
	/**
	 * True when the finished diagram time beat the stored record; it picks the extra record line
	 * and the argument to MainCanvas.gameOver.
	 */
	private boolean gameOverRecord;
	private boolean paintGameOver;
	private boolean paintSolvedDiagram;
	private boolean paintPlayer;
	private boolean paintRamainingShips;
	
	/**
	 * Winning side set by testGameOver; reset sets it to -1.
	 */
	private int playerWin;
	
	/**
	 * Tutorial pages; newGame raises at most one of them, and key handling moves from page 1 to
	 * page 2 to play.
	 */
	boolean paintTutorial1;
	boolean paintTutorial2;
	
	/**
	 * Running milliseconds for looping animations such as the error overlay; it keeps advancing
	 * even on paused screens.
	 */
	public static int animTime;
	/**
	 * Playing time in milliseconds. It does not advance while a tutorial, shot animation,
	 * handover, end screen or solved diagram is shown.
	 */
	private int gameTime;
	private String gameTimeString;
	/**
	 * Autosave interval of 30000 ms; saveTime counts down to the next MainCanvas.save.
	 */
	public static final int SAVE_TIME = 30000;
	private int saveTime;	
	/**
	 * Milliseconds of vibration still running; vibrate compares against it and myAction counts it
	 * down.
	 */
	private static int vibraTime;
	
	/**
	 * A held direction key repeats first 250 ms after the press and then every 100 ms. lastKeyCode
	 * is the key being repeated, with -1 meaning none, and keyQuick marks the fast phase.
	 */
	public static final int KEY_REPEAT_START_TIME = 250;
	public static final int KEY_DELAY = 100;
	private int lastKeyCode;
	private int keyTime;
	private boolean keyQuick;
	
	/**
	 * Shot animation state. It is static so the static isFieldAnimating can test a cell against
	 * it.
	 */
	private static boolean paintShotAnim;
	private static int shotAnimTime;
	private static int shotAnimPosX;
	private static int shotAnimPosY;
	private static boolean shotAnimHit;	
	
	/**
	 * Pixel origin of the board's top-left cell, set by countBoardOffset.
	 */
	public static int boardOffsetX;
	public static int boardOffsetY;
	/**
	 * Vertical shift of the background image; countBoardOffset adds the same shift to boardOffsetY
	 * so the board stays aligned with it.
	 */
	private static int backgroundPosY;
	/**
	 * Cursor cell. In placement it is the first cell of the ship preview; elsewhere it is the
	 * selected cell.
	 */
	private int cursorPosX;
	private int cursorPosY;
	/**
	 * Orientation of the ship preview, toggled by soft 1 in normalCursorService.
	 */
	private boolean cursorVertical;	
	
	/**
	 * In diagram mode map[0] holds the solution and map[1] the player's marks; in battle the same
	 * two indices are the boards of players 0 and 1.
	 */
	public static final int MAP_HIDDEN = 0; //your board
	public static final int MAP_DIAGRAM = 1; //diagram board
	
	/**
	 * Cell values on battle boards and on the diagram solution; countDigits counts any value above
	 * zero as a ship.
	 */
	public static final int FIELD_EMPTY = 0;
	public static final int FIELD_SHIP = 1;
	public static final int FIELD_SHOT = 2;
	public static final int FIELD_HIT = 3;
	public static final int FIELD_SUNK = 4;
	
	/**
	 * Cell values on the player's diagram board.
	 */
	public static final int DIAGRAM_FIELD_UNKNOWN = 0;
	public static final int DIAGRAM_FIELD_WATER = 1;
	public static final int DIAGRAM_FIELD_SHIP = 2;
	public static final int DIAGRAM_FIELD_QUESTION_MARK = 3;
	public static final int DIAGRAM_FIELD_NUM = 4;	
	
	/**
	 * Boards indexed [board][x][y], so map[0].length is the width and map[0][0].length the height.
	 */
	private static byte map[][][];
	
	//dla diagramy
	private static byte digitsVertical[], digitsHorizontal[];
	
	/**
	 * Neighbour bits built by diagramIntegrity; for example, ships on the left and above give
	 * DIR_LEFT | DIR_UP = 1 | 4 = 5.
	 */
	public static final int DIR_LEFT = (1 << 0);
	public static final int DIR_RIGHT = (1 << 1);
	public static final int DIR_UP = (1 << 2);
	public static final int DIR_DOWN = (1 << 3);
	public static final int DIR_UP_LEFT = (1 << 4);
	public static final int DIR_UP_RIGHT = (1 << 5);
	public static final int DIR_DOWN_LEFT = (1 << 6);
	public static final int DIR_DOWN_RIGHT = (1 << 7);
	public static final int DIR_LEFT_RIGHT = DIR_LEFT|DIR_RIGHT;
	public static final int DIR_UP_DOWN = DIR_UP|DIR_DOWN;	
	/**
	 * errorMap flags diagram ship cells that break a rule and gets an overlay; lockMap marks given
	 * cells that the player cannot change.
	 */
	private static boolean errorMap[][];
	private static boolean lockMap[][];
		
	//dla bitwy
	private Ship[/*PLAYER*/][] ships;
	/**
	 * Cells the computer has not yet fired at. Only the first computerShotListSize entries are
	 * valid, and removals swap in the last entry, so order is not kept.
	 */
	private byte computerShotListX[];
	private byte computerShotListY[];
	private int computerShotListSize;
	
	/**
	 * Tutorial pages built by newGame only when a tutorial is requested; otherwise null.
	 */
	private TextMenu tutorial1;
	private TextMenu tutorial2;
	
	private static StringBuffer sb = new StringBuffer();
	
	/**
	 * End-screen images: images[0][0] goes with the lose text, [0][1] with the win text and [0][2]
	 * is the tick beside a correct line.
	 */
	public BPGraphics endIMG;

	/**
	 * Loads the shared graphics. A game is set up later by newGame or loadGame.
	 */
	public Game()
	{
		resetLanguage();
		
		gfx = new GameAnimation(MainCanvas.midlet, "gfx.ani", "gfx.bgs", null, true, 176 , 208);
		endIMG = new BPGraphics(MainCanvas.midlet, "e", null);
        
		// The background is drawn 6 pixels above the screen top, and countBoardOffset adds this
		// value to every board offset.
		backgroundPosY = -6;
	}
	
	/**
	 * Derives the clue numbers from the solution in map[0]. digitsHorizontal[x] counts ship cells
	 * in column x and digitsVertical[y] counts them in row y, so a column holding a vertical
	 * 3-long ship and one single gives 4. map[0] must be filled and both digit arrays sized first.
	 */
	private void countDigits()
	{
		for (int x = 0; x < map[0].length; x ++)
    	{
    		int s = 0;
    		for (int y = 0; y < map[0][0].length; y ++)
    		{
    			if (map[0][x][y] > 0) s ++;
    		}	    		
    		digitsHorizontal[x] = (byte)s;	    		
    	} 
    	for (int y = 0; y < map[0][0].length; y ++)
    	{	    		
    		int s = 0;
    		for (int x = 0; x < map[0].length; x ++)
    		{
    			if (map[0][x][y] > 0) s ++;    			
    		}
    		digitsVertical[y] = (byte)s;
    	}
				
	}
	
	/**
	 * Fills both diagram boards and lockMap from a resource. The resource holds a pattern count
	 * byte followed by that many patterns of sizeX*sizeY bytes.
	 */
	public void loadDiagram(String name, int sizeX, int sizeY)
	{
		InputStream is = MainCanvas.midlet.getClass().getResourceAsStream(name);
    	try
    	{
    		DataInputStream dis = new DataInputStream(is);
    	    byte n = dis.readByte();
    	    
    	    // Picks a pattern at random and skips the earlier ones. On 6x6 with m = 2 this skips 2
    	    // * 36 = 72 bytes.
    	    int m = MainCanvas.getRandom(0,n-1); //wybiera, ktory wzorzec bedzie wykorzystany
    	    dis.skipBytes(sizeX * sizeY * m);
    		
    		// Patterns are stored row by row: y in the outer loop, x in the inner one.
    		for (int y = 0; y < sizeY; y ++)
    		{
    			for (int x = 0; x < sizeX; x ++)
    			{
    				byte d = dis.readByte();
    				// Positive codes are open cells: 1 is water and 2 is a ship. Both start as
    				// water on the player's board, so a hidden ship is not revealed.
    				if (d == 1 || d == 2)
    				{
    					if (d == 1)
    					{    					
    						map[MAP_HIDDEN][x][y] = FIELD_EMPTY;
    						map[MAP_DIAGRAM][x][y] = DIAGRAM_FIELD_WATER;
    	    				lockMap[x][y] = false;
    					}
    					else if (d == 2)
    					{
    						map[MAP_HIDDEN][x][y] = FIELD_SHIP;
    						map[MAP_DIAGRAM][x][y] = DIAGRAM_FIELD_WATER;
    	    				lockMap[x][y] = false;
    					}
    				}
    				else
    				{	    	    				
	    				// Negative codes are given cells, shown as they really are and locked. Any
	    				// other byte leaves the cell at zero, which is empty, unknown and
	    				// unlocked.
	    				if (d == -1)
	    				{
	    					map[MAP_HIDDEN][x][y] = FIELD_EMPTY;
	    					map[MAP_DIAGRAM][x][y] = DIAGRAM_FIELD_WATER;
	    					lockMap[x][y] = true;
	    				}
	    				else if (d == -2)
	    				{
	    					map[MAP_HIDDEN][x][y] = FIELD_SHIP;
	    					map[MAP_DIAGRAM][x][y] = DIAGRAM_FIELD_SHIP;
	    					lockMap[x][y] = true;
	    				}
    				}
    			}    			
    		}
    		// Digits are counted only after the whole pattern is read. A missing or short resource
    		// jumps to the empty catch, leaving the board partly filled and the digits uncomputed.
    		dis.close();
    		countDigits();    		
    	} catch (Exception e) {} 
	}
	
	/**
	 * Row count recorded by countBoardOffset; the remaining-ships panel uses it to pick the
	 * diagram ship counts.
	 */
	int diagramSize = 6;
	
	/**
	 * Centres the board horizontally and picks the vertical offset by row count. Width 10 gives
	 * (176 - 150) / 2 = 13, width 8 gives 28 and width 6 gives 43.
	 */
	private void countBoardOffset(int sizeX, int sizeY)
	{
		boardOffsetX = (176 - sizeX * fieldSizeX) / 2;
		// Only 6, 8 and 10 rows set a new offset and diagramSize.
		if(sizeY == 6)
		{
			boardOffsetY = BOARD6x6_OFFSET_Y;
			diagramSize = 6;
		} else if(sizeY == 8)
		{
			boardOffsetY = BOARD8x8_OFFSET_Y;
			diagramSize = 8;
		} else if(sizeY == 10)
		{
			boardOffsetY = BOARD10x10_OFFSET_Y;
			diagramSize = 10;
		}
		boardOffsetY += backgroundPosY;
	}
	
	/**
	 * Drops the board, ship and tutorial references. newGame or loadGame must run before the game
	 * is played or painted again.
	 */
	public void close()
	{
		map = null;
		errorMap = null;
		lockMap = null;
		ships = null;
		digitsHorizontal = null;
		digitsVertical = null;
		computerShotListX = null;
		computerShotListY = null;
		computerShotListSize = 0;
		tutorial1 = null;
		tutorial2 = null;
	}
	
	/**
	 * Clears transient screen, animation, timer, key and cursor state. It does not touch the
	 * boards, mode or gameTime, so callers set those themselves.
	 */
	void reset()
	{
		gameOver = false;
		paintGameOver = false;
		paintSolvedDiagram = false;
		paintPlayer = false;
		playerWin = -1;
		
		paintTutorial1 = false;
		paintTutorial2 = false;
		
		paintShotAnim = false;
		shotAnimTime = 0;
		shotAnimPosX = 0;
		shotAnimPosY = 0;			
		shotAnimHit = false;			
		
		saveTime = SAVE_TIME;
		animTime = 0;
		vibraTime = 0;

		lastKeyCode = 0;
		keyTime = 0;
		keyQuick = false;

		cursorPosX = 0;
		cursorPosY = 0;
		cursorVertical = false;		
	}
	/**
	 * Diagram end screen has two steps: first the solved board, then after a confirm key the
	 * congratulations panel.
	 */
	boolean isShowGratulations = false;
	/**
	 * 0, 1 or 2 for board width 6, 8 or 10.
	 */
	public int iDiagramID = 0;
	/**
	 * Starts a fresh game. _size and _difficulty later index the diagram record tables, while
	 * sizeX and sizeY size the boards.
	 */
	public void newGame(int _gameMode, int _playerNum, int _difficulty, int _size, int sizeX, int sizeY, boolean tutorial)
	{
		isShowGratulations = false;
		paintRamainingShips = false;
		gameMode = _gameMode; 
		playerNum = _playerNum;		
		size = _size;
		difficulty = _difficulty;
		player = 0;
		shipSet = 0; //ustawienie pierwszego statku
		// reset runs before the boards are built; gameTime is cleared here because reset leaves it
		// alone.
		reset();	
		gameTime = 0;
		
		// Offsets are needed before anything is painted and also record diagramSize.
		countBoardOffset(sizeX, sizeY);
	
		if (_gameMode == MODE_BATTLE) gameState = STATE_SHIP_SET;
		else
		{
			gameState = STATE_DIAGRAM_SOLVING;
		}
		
		// New boards are all zero, which means FIELD_EMPTY on battle boards and
		// DIAGRAM_FIELD_UNKNOWN on the player's diagram board.
		map = new byte[2/*PLAYERS*/][sizeX][sizeY];

		if (_gameMode == MODE_BATTLE)
		{
			// One slot per entry of SHIP_TYPE for each side; setShip fills them during placement.
			ships = new Ship[2/*PLAYERS*/][SHIP_TYPE.length];
			
			if (playerNum == 1)
			{
				// Against the computer, every cell starts as a candidate target. Entry i is (i /
				// sizeY, i % sizeY), so a 10x10 board gets 100 entries with entry 37 at (3,7).
				computerShotListX = new byte[sizeX*sizeY];
				computerShotListY = new byte[sizeX*sizeY];
				computerShotListSize = sizeX*sizeY;
				int i = 0;
				for (int x = 0; x < sizeX; x ++)
				{
					for (int y = 0; y < sizeY; y ++)
					{
						computerShotListX[i] = (byte)x;
						computerShotListY[i] = (byte)y;
						i ++;
					}
				}
			}
			else
			{
				// Two humans start on the handover panel, so player 1 sees a prompt before placing
				// ships.
				paintPlayer = true;
			}
			
			if (tutorial)
			{
				tutorial1 = new TextMenu(TEXT_BATTLE_TUTORIAL1, null, MainCanvas.lineSpacing, 3, true);
				tutorial2 = new TextMenu(TEXT_BATTLE_TUTORIAL2, null, MainCanvas.lineSpacing, 3, true);
				paintTutorial1 = true;
				paintTutorial2 = false;
			}
			else 
			{
				tutorial1 = null;
				tutorial2 = null;
				paintTutorial1 = false;
				paintTutorial2 = false;
			}
		}
		else
		{
			digitsHorizontal = new byte[sizeX];
			digitsVertical = new byte[sizeY];
			errorMap = new boolean[sizeX][sizeY];
			lockMap = new boolean[sizeX][sizeY];
			
			
			// The resource is chosen by difficulty 0/1/2 and width 6/8/10. Any other combination
			// loads nothing, leaving every cell unknown and the digits at zero.
			if(this.difficulty == 0 && sizeX == 6)this.loadDiagram("e6x6", sizeX, sizeY);
			if(this.difficulty == 0 && sizeX == 8)this.loadDiagram("e8x8", sizeX, sizeY);
			if(this.difficulty == 0 && sizeX == 10)this.loadDiagram("e10x10", sizeX, sizeY);

			if(this.difficulty == 1 && sizeX == 6)this.loadDiagram("m6x6", sizeX, sizeY);
			if(this.difficulty == 1 && sizeX == 8)this.loadDiagram("m8x8", sizeX, sizeY);
			if(this.difficulty == 1 && sizeX == 10)this.loadDiagram("m10x10", sizeX, sizeY);

			if(this.difficulty == 2 && sizeX == 6)this.loadDiagram("h6x6", sizeX, sizeY);
			if(this.difficulty == 2 && sizeX == 8)this.loadDiagram("h8x8", sizeX, sizeY);
			if(this.difficulty == 2 && sizeX == 10)this.loadDiagram("h10x10", sizeX, sizeY);

			if(sizeX == 6)iDiagramID = 0;
			if(sizeX == 8)iDiagramID = 1;
			if(sizeX == 10)iDiagramID = 2;
			
			if (tutorial)
			{
				tutorial1 = new TextMenu(TEXT_DIAGRAM_TUTORIAL1, null, MainCanvas.lineSpacing, 3, true);
				tutorial2 = new TextMenu(TEXT_DIAGRAM_TUTORIAL2, null, MainCanvas.lineSpacing, 3, true);
				paintTutorial1 = true;				
				paintTutorial2 = false;
			}
			else
			{
				tutorial1 = null;
				tutorial2 = null;
				paintTutorial1 = false;
				paintTutorial2 = false;
			}
		}
		// Starts sound 0 through MainCanvas as the game begins.
		resumeSound();
	}
	
	//dzielimy wyswietlane teksty na linie o max szerokosci 176px
	public void resetLanguage()
	{
		BPFontReader.splitGraphicText(TEXT_DIAGRAM_CONGRATULATIONS, 176, true);
		BPFontReader.splitGraphicText(TEXT_DIAGRAM_TUTORIAL1, 176, true);
		BPFontReader.splitGraphicText(TEXT_DIAGRAM_TUTORIAL2, 176, true);
		BPFontReader.splitGraphicText(TEXT_BATTLE_TUTORIAL1, 176, true);
		BPFontReader.splitGraphicText(TEXT_BATTLE_TUTORIAL2, 176, true);
	}
	
	public void resumeSound()
	{		
		MainCanvas.playSound(0, true);
	}
	
	/**
	 * Always permits saving; MainCanvas.save is also called by the autosave in myAction and at the
	 * end of placement.
	 */
	public boolean canSave()
	{
		return true;
	}
	
	/**
	 * Writes the whole game state. loadGame reads the same fields in the same order, so both must
	 * change together; any write error is swallowed, leaving a partial stream.
	 */
	public void saveGame(DataOutputStream dos)
	{
		try
		{
			dos.writeByte(shipSet);
			dos.writeByte(gameMode); 
			dos.writeByte(playerNum);		
			dos.writeByte(player);					
			dos.writeByte(size);
			// Board width and height are stored so loadGame can rebuild the arrays and offsets.
			dos.writeByte(map[0].length);
			dos.writeByte(map[0][0].length);		
			dos.writeByte(difficulty);
			dos.writeByte(gameState);
			dos.writeInt(gameTime);
			
			// Both boards as 2 * width * height bytes, 200 for 10x10, in [board][x][y] order.
			for (int i = 0; i < map.length; i ++)
			{
				for (int j = 0; j < map[i].length; j ++)
				{
					for (int k = 0; k < map[i][j].length; k ++)
					{
						dos.writeByte(map[i][j][k]);
					}
				}
			}
			
			// Each optional array is preceded by a presence flag that loadGame uses to decide
			// whether to read it.
			if (errorMap != null)
			{
				dos.writeBoolean(true);
				for (int i = 0; i < errorMap.length; i ++)
				{
					for (int j = 0; j < errorMap[i].length; j ++)
					{
						dos.writeBoolean(errorMap[i][j]);
					}
				}
			}
			else dos.writeBoolean(false);
			
			if (lockMap != null)
			{
				dos.writeBoolean(true);
				for (int i = 0; i < lockMap.length; i ++)
				{
					for (int j = 0; j < lockMap[i].length; j ++)
					{
						dos.writeBoolean(lockMap[i][j]);
					}
				}
			}
			else dos.writeBoolean(false);
			
			// Only a flag is written for the digits, because loadGame recomputes them from the
			// solution in map[0].
			if (digitsHorizontal != null) dos.writeBoolean(true);
			else dos.writeBoolean(false);
			
			// Each ship slot gets its own flag, since slots are still empty while ships are being
			// placed.
			if (ships != null)
			{
				dos.writeBoolean(true);	
				for (int i = 0; i < ships.length; i ++)
				{
					for (int j = 0; j < ships[i].length; j ++)
					{
						dos.writeBoolean(ships[i][j] != null);
						if (ships[i][j] != null) ships[i][j].save(dos);
					}
				}
			}
			else dos.writeBoolean(false);	
			
			// Written as one byte; the largest list, 100 entries for 10x10, fits in a signed byte.
			// In a two-human game the size is 0 and no entries follow.
			dos.writeByte(computerShotListSize);
			for (int i = 0; i < computerShotListSize; i ++)
			{
				dos.writeByte(computerShotListX[i]);
				dos.writeByte(computerShotListY[i]);
			}			
		}
		catch (Exception e) {}	
			
	}
	
	/**
	 * Restores a game written by saveGame. reset runs first so no animation or paint state from
	 * the previous game survives.
	 */
	public void loadGame(DataInputStream dis)
	{	
		reset();
		
		try
		{
			shipSet = dis.readByte();
			gameMode = dis.readByte(); 
			playerNum = dis.readByte();		
			player = dis.readByte();						
			size = dis.readByte();
			int sizeX = dis.readByte();
			int sizeY = dis.readByte();
			// Offsets must follow the loaded board size, since the board may differ from the one
			// last played.
			countBoardOffset(sizeX, sizeY);
			difficulty = dis.readByte();
			gameState = dis.readByte();
			gameTime = dis.readInt();			
			// The time string is rebuilt here because the congratulations panel shows it without
			// recomputing.
			int time = gameTime / 1000;
			gameTimeString = MainCanvas.timeToString(time);			
			
			map = new byte[2/*PLAYERS*/][sizeX][sizeY]; 
			for (int i = 0; i < map.length; i ++)
			{
				for (int j = 0; j < map[i].length; j ++)
				{
					for (int k = 0; k < map[i][j].length; k ++)
					{
						map[i][j][k] = dis.readByte();
					}
				}
			}
			
			boolean temp = dis.readBoolean();
			if (temp)
			{
				errorMap = new boolean[sizeX][sizeY];
				for (int i = 0; i < errorMap.length; i ++)
				{
					for (int j = 0; j < errorMap[i].length; j ++)
					{
						errorMap[i][j] = dis.readBoolean();
					}
				}
			}
			else errorMap = null;
			
			temp = dis.readBoolean();
			if (temp)
			{
				lockMap = new boolean[sizeX][sizeY];
				for (int i = 0; i < lockMap.length; i ++)
				{
					for (int j = 0; j < lockMap[i].length; j ++)
					{
						lockMap[i][j] = dis.readBoolean();
					}
				}
			}
			else lockMap = null;
			
			// The digits were not saved; they are rebuilt from the loaded solution board.
			temp = dis.readBoolean();
			if (temp)
			{
				digitsHorizontal = new byte[sizeX];
				digitsVertical = new byte[sizeY];
				countDigits();
			}				
			
			temp = dis.readBoolean(); 
			if (temp)
			{
				ships = new Ship[2/*PLAYERS*/][SHIP_TYPE.length];
				for (int i = 0; i < ships.length; i ++)
				{
					for (int j = 0; j < ships[i].length; j ++)
					{
						temp = dis.readBoolean();
						if (temp)
						{
							ships[i][j] = new Ship(dis);							
						}
					}
				}
			}
			else ships = null;
			
			// When the stored size is 0 the shot-list arrays are not reallocated.
			computerShotListSize = dis.readByte();
			if (computerShotListSize > 0)
			{				
				computerShotListX = new byte[computerShotListSize];
				computerShotListY = new byte[computerShotListSize];
				
				for (int i = 0; i < computerShotListSize; i ++)
				{
					computerShotListX[i] = dis.readByte();
					computerShotListY[i] = dis.readByte();
				}
			}			
		}
		catch (Exception e) {}
		// A loaded two-human battle reopens on the handover panel.
		if (gameMode == MODE_BATTLE && playerNum == 2) paintPlayer = true;
	}
	
	/**
	 * Duration of the current shot animation in milliseconds. A hit lasts one HIT_TIME per frame;
	 * a miss gets five extra steps, so a 4-frame miss lasts (4 + 5) * 100 = 900 ms.
	 */
	private int getShotAnimTime()
	{
		if (shotAnimHit)
    	{        			
    		return gfx.getFrameNum(GFX_SHOT_HIT) * HIT_TIME;
    	}                                    
    	else
    	{
    		return (gfx.getFrameNum(GFX_SHOT_MIST) + 5) * MIST_TIME;
    	}
	}
	
	/**
	 * True only for the cell whose shot animation is playing.
	 */
	public static boolean isFieldAnimating(int x, int y)
	{
		return paintShotAnim && x == shotAnimPosX && y == shotAnimPosY;
	}
	
	/**
	 * True when the computer is the side to move.
	 */
	public static boolean isComputerMove()
	{
		return playerNum == 1 && player ==1;
	}
	
	public static int getGameState()
	{
		return gameState;
	}
	
	/**
	 * Bounds-checked write to a board: negative or out-of-range coordinates are ignored.
	 */
	public static void setField(int player, int x, int y, int field)
	{
		if (x >= 0 && y >= 0)
		{
			if (x < map[player].length && y < map[player][x].length)			
			map[player][x][y] = (byte)field;
		}
	}
	
	/**
	 * Enables the solve and restart menu items only for a diagram that is still being played.
	 */
	public void setSolveRestartMenu(){
		if(	gameMode == MODE_DIAGRAM && !paintGameOver && !paintSolvedDiagram)
		{
				MainCanvas.itemSolveDiagram.isActive = true;
				MainCanvas.itemRestartDiagram.isActive = true;
		}
		else 
		{	
				MainCanvas.itemSolveDiagram.isActive = false;
				MainCanvas.itemRestartDiagram.isActive = false;
		}
	}
	
	/**
	 * Entry point for key presses. Menu keys work at any time; otherwise the open tutorial page
	 * gets the key, and only when neither page is shown does the key reach action.
	 */
	public void actionKeyPressed(int keyCode)
	{
		//klawisze wychodzace do menu
		if(keyCode == MainCanvas.actSOFT2 || keyCode == MainCanvas.actBACK)
		{
			lastKeyCode = 0;
			// On the first tutorial page the menu key leaves to the main menu; on the second it
			// goes back one page.
			if (paintTutorial1)
			{
				MainCanvas.gameStage = MainCanvas.MENU;
				MainCanvas.showMenu(MainCanvas.mainMenu, null, 0);
			}
			else if (paintTutorial2)
			{
				paintTutorial1 = true;
				paintTutorial2 = false;
			}
			else if (!MainCanvas.isGamePlaying)
			{
				MainCanvas.gameStage = MainCanvas.MENU;
				MainCanvas.showMenu(MainCanvas.mainMenu, null, 0);
			}
			else
			{
				// The in-game menu is shown after the solve and restart items have been updated
				// for the current state.
				setSolveRestartMenu();
				MainCanvas.gameStage = MainCanvas.MENU;
				MainCanvas.showMenu(MainCanvas.inGameMenu, null, 0);
			}
		}
		else if (paintTutorial1)
		{
			// Soft 1 or fire turns the page; other keys go to the TextMenu.
			if (keyCode == MainCanvas.actSOFT1 || keyCode == MainCanvas.actFIRE)
			{
				paintTutorial1 = false;
				paintTutorial2 = true;
			}
			else tutorial1.keyPressed(keyCode);
		}
		else if (paintTutorial2)
		{
			if (keyCode == MainCanvas.actSOFT1 || keyCode == MainCanvas.actFIRE)
			{
				paintTutorial1 = false;				
				paintTutorial2 = false;
				// Finishing the second page records that the tutorial for this mode has been seen.
				if(gameMode == MODE_DIAGRAM)MainCanvas.diagramTutorialPresented = true;
				else MainCanvas.battleTutorialPresented = true;
			}
			else tutorial2.keyPressed(keyCode);
		}
		else 
		{
			// The key takes effect at once, and direction keys are then stored so myAction can
			// repeat them while held.
			action(keyCode);
			
			//klawisze kierunkowe sa powtarzane przy przytrzymaniu
			if (keyCode == MainCanvas.actUP ||
				keyCode == MainCanvas.actUP_LEFT ||
				keyCode == MainCanvas.actUP_RIGHT ||
				keyCode == MainCanvas.actDOWN ||
				keyCode == MainCanvas.actDOWN_LEFT ||
				keyCode == MainCanvas.actDOWN_RIGHT ||
				keyCode == MainCanvas.actLEFT ||
				keyCode == MainCanvas.actRIGHT)
			{
				// Restarting keyTime gives the full 250 ms delay before the first repeat.
				lastKeyCode = keyCode;
				keyTime = 0;
				keyQuick = false;				
			}
		}
	}
	
	/**
	 * lastKeyCode -1 stops myAction from repeating any key.
	 */
	public void clearKeys()
	{
		lastKeyCode = -1;
		keyTime = 0;
		keyQuick = false;
	}
	
	/**
	 * Clearing prevKeyCode and pressTimer lets the next press of the same key move the cursor at
	 * once instead of waiting out the repeat gating in normalCursorService.
	 */
	public void actionKeyReleased(int keyCode)
	{
		pressTimer =0;
		prevKeyCode = 0;
		if (paintTutorial1) tutorial1.keyReleased(keyCode);
		else if (paintTutorial2) tutorial2.keyReleased(keyCode);
		else
		{
			lastKeyCode = -1;
			keyQuick = false;
		}
	}
	/**
	 * Starts a vibration only when it is longer than the time still running. With 150 ms left,
	 * vibrate(200) fires and vibrate(100) is skipped.
	 */
	public static void vibrate(int time)
	{
		if (time > vibraTime)
		{
			MainCanvas.vibrate(time);
			vibraTime = time;
		}
	}
	
	/**
	 * Places all of the computer's ships in one call. setShip advances shipSet and switches player
	 * after the last ship, which ends the loop.
	 */
	private void computerSetShips()
	{
		boolean v;
		int x;
		int y;
		
		while (player == 1)
		{
			// Random positions are retried until testShipPosition accepts one. Both ranges use
			// map[0].length, so the board must be square. For a vertical 4-long ship on 10 rows, y
			// runs 0..6, so its last cell is at most row 9.
			do
			{	
				if (MainCanvas.getRandom(0,1) == 1) v = true;
				else v = false;
				
				if (v)
				{
					x = MainCanvas.getRandom(0,map[0].length-1);
					y = MainCanvas.getRandom(0,map[0].length-SHIP_TYPE[shipSet]);					
				}			
				else
				{	
					x = MainCanvas.getRandom(0,map[0].length-SHIP_TYPE[shipSet]);
					y = MainCanvas.getRandom(0,map[0].length-1);
				}
			}
			while(!testShipPosition(x, y, v));
			
			setShip(x, y, v);
		}
	}		
	
	/**
	 * Removes one cell from the shot list by moving the last entry into its slot, so the list
	 * shrinks by one in unordered form.
	 */
	private void removeFromShotList(int x, int y)
	{
		for (int i = 0; i < computerShotListSize; i ++)
		{
			if (computerShotListX[i] == x && computerShotListY[i] == y)
			{
				computerShotListX[i] = computerShotListX[computerShotListSize-1];
				computerShotListY[i] = computerShotListY[computerShotListSize-1];
				computerShotListSize --;
				return;
			}
		}
	}
	
	/**
	 * Removes every listed cell inside the inclusive rectangle. The index does not advance after a
	 * removal because the swapped-in entry still needs testing. Bounds may lie outside the board,
	 * since they are only compared.
	 */
	private void removeFromShotList(int x1, int y1, int x2, int y2)
	{
		for (int i = 0; i < computerShotListSize; )
		{
			if (computerShotListX[i] >= x1 && computerShotListY[i] >= y1 &&
				computerShotListX[i] <= x2 && computerShotListY[i] <= y2)
			{
				computerShotListX[i] = computerShotListX[computerShotListSize-1];
				computerShotListY[i] = computerShotListY[computerShotListSize-1];
				computerShotListSize --;
			}
			else i ++;
		}
	}

	/**
	 * Picks and fires the computer's next shot at the opponent, then returns the encoded cell.
	 * There are three priorities: extend a line of two adjacent hits, try a neighbour of a single
	 * hit, otherwise pick a random cell from the shot list.
	 */
	private int computerShot()
	{
		int op = getOpponentPlayer();
		
		int shotX = -1;
		int shotY = -1;
				
		// One random order of the four directions (0 left, 1 right, 2 up, 3 down) is used for
		// every hit cell in this call.
		int order[] = shuffle(4);
			
		//pierwszy priorytet: przedluzenie linii dwoch sasiednich trafien
		for (int x = 0; x < map[op].length && shotX < 0; x ++)
		{
			for (int y = 0; y < map[op][x].length && shotX < 0; y ++)
			{
				if (map[op][x][y] == FIELD_HIT)
				{
					// Looks for a hit with a hit neighbour and fires on the far side. For hits at
					// (3,4) and (4,4) with (2,4) already missed, the scan skips (3,4) and at (4,4)
					// fires at (5,4) if it is still unshot. Once a horizontal neighbour is a hit,
					// the vertical pair is not tried for that cell.
					if (isField(op, x-1, y, FIELD_HIT))
					{
						//jesli mozemy zrobic tam strzal
						if (isField(op, x+1, y, FIELD_EMPTY) ||
							isField(op, x+1, y, FIELD_SHIP))
						{
							shotX = x+1;
							shotY = y;
							// The chosen cell is also dropped from the shot list so the random
							// fallback never fires at it again.
							removeFromShotList(shotX, shotY);
						}
					}
					else if (isField(op, x+1, y, FIELD_HIT)) 
					{
						//jesli mozemy zrobic tam strzal
						if (isField(op, x-1, y, FIELD_EMPTY) ||
							isField(op, x-1, y, FIELD_SHIP))
						{
							shotX = x-1;
							shotY = y;
							removeFromShotList(shotX, shotY);
						}
					}
					else if (isField(op, x, y-1, FIELD_HIT))
					{
						//jesli mozemy zrobic tam strzal
						if (isField(op, x, y+1, FIELD_EMPTY) ||
							isField(op, x, y+1, FIELD_SHIP))
						{
							shotX = x;
							shotY = y+1;
							removeFromShotList(shotX, shotY);
						}
					}
					else if (isField(op, x, y+1, FIELD_HIT)) 
					{
						//jesli mozemy zrobic tam strzal
						if (isField(op, x, y-1, FIELD_EMPTY) ||
							isField(op, x, y-1, FIELD_SHIP))
						{
							shotX = x;
							shotY = y-1;
							removeFromShotList(shotX, shotY);
						}
					}
				}
			}
		} 
		
		//drugi priorytet - pole obok pojedynczego trafienia, w losowym kierunku
		if (shotX < 0)
		{
			for (int x = 0; x < map[op].length && shotX < 0; x ++)
			{
				for (int y = 0; y < map[op][x].length && shotX < 0; y ++)
				{
					if (map[op][x][y] == FIELD_HIT)
					{
						// Takes the first direction in the shuffled order whose neighbour has not
						// been shot yet.
						for (int i = 0; i < 4 && shotX < 0; i ++)
						{
							if (order[i] == 0)
							{
								if (isField(op, x-1, y, FIELD_EMPTY) || isField(op, x-1, y, FIELD_SHIP))
								{
									shotX = x-1;
									shotY = y;
									removeFromShotList(shotX, shotY);
								}
							}
							else if (order[i] == 1)
							{
								if (isField(op, x+1, y, FIELD_EMPTY) || isField(op, x+1, y, FIELD_SHIP))
								{
									shotX = x+1;
									shotY = y;
									removeFromShotList(shotX, shotY);
								}
							}
							else if (order[i] == 2)
							{
								if (isField(op, x, y-1, FIELD_EMPTY) || isField(op, x, y-1, FIELD_SHIP))
								{
									shotX = x;
									shotY = y-1;
									removeFromShotList(shotX, shotY);
								}
							}
							else if (order[i] == 3)
							{
								if (isField(op, x, y+1, FIELD_EMPTY) || isField(op, x, y+1, FIELD_SHIP))
								{
									shotX = x;
									shotY = y+1;
									removeFromShotList(shotX, shotY);
								}
							}
						}
					}
				}
			}
		}
		
		if (shotX < 0) //strzelamy w losowe pole
		{
			// Draws a random remaining cell and swap-removes it from the list, as
			// removeFromShotList does.
			int r = MainCanvas.getRandom(0, computerShotListSize-1);
			shotX = computerShotListX[r];
			shotY = computerShotListY[r];
			computerShotListX[r] = computerShotListX[computerShotListSize-1];
			computerShotListY[r] = computerShotListY[computerShotListSize-1];
			computerShotListSize --;
		}
		Ship ship; 
		// findShip returns null for water, and shot ignores the ship on a miss.
		boolean hit = shot(shotX, shotY, (ship = findShip(op, shotX, shotY)));
		if (hit)
		{
			if (ship.isSunken()) 
			{
				// After a sinking, the ship and its one-cell border leave the shot list. A ship
				// from (2,3) to (2,5) removes x 1..3, y 2..6.
				removeFromShotList(ship.getPosX1()-1,
								   ship.getPosY1()-1,
								   ship.getPosX2()+1,
								   ship.getPosY2()+1);
			}	
		}
		// Encodes the cell as x * height + y + 1, positive for a hit and negative for a miss; the
		// + 1 keeps a hit at (0,0) positive. On 10 rows a miss at (3,7) returns -38, and myAction
		// decodes it back.
		int r = shotX*map[0][0].length + shotY + 1;
		if (hit) return r;
		else return -r;
	}

	/**
	 * Switches the side to move; with two humans the handover panel is raised.
	 */
	private void changePlayer()
	{
		if (player == 0) player = 1;
		else player = 0;	
		
		if (playerNum > 1) paintPlayer = true;
	}
	
	private int getOpponentPlayer()
	{
		if (player == 0) return 1;
		else return 0;
	}
	
	/**
	 * Tests a cell value, returning false for any cell outside the board. This lets neighbour
	 * probes at x - 1 or y + 1 run without separate bounds checks.
	 */
	private boolean isField(int player, int x, int y, int field)
	{
		if (x >= 0 && y >= 0) 
		{
			if (x < map[0].length && y < map[0][0].length)
			{
				return map[player][x][y] == field;
			}
		}
		return false;
	}
	/**
	 * Checks only the cells the current ship would cover (clipped to the board) on the current
	 * player's board. A false result means the preview overlaps a placed ship, which action treats
	 * as a request to erase.
	 */
	private boolean testShipCellsFree(int shipX, int shipY, boolean shipVertical)
	{
		int x1 = shipX;
		int y1 = shipY;
		int x2, y2;
		if(shipVertical)
		{
			x2 = x1;
			y2 = y1 + SHIP_TYPE[shipSet] - 1;	
		}
		else 
		{
			x2 = x1 + SHIP_TYPE[shipSet] - 1;
			y2 = y1;
		}
		
		if (x1 < 0)
			x1 = 0;
		
		if (y1 < 0)
			y1 = 0;

		if (x2 >= map[0].length)
			x2 = map[0].length-1;

		if (y2 >= map[0][0].length)
			y2 = map[0][0].length-1;
		
		
		for (int x = x1; x <= x2; x ++)
		{
			for (int y = y1; y <= y2; y ++)
			{
				if (map[player][x][y] != FIELD_EMPTY)
					return false;
			}
		}
		return true;
	}
	/**
	 * Checks the ship's cells plus a one-cell border, so ships may not touch even at corners. A
	 * horizontal 3-long ship at (7,0) on 10 columns checks x 6..9, y 0..1.
	 */
	private boolean testShipPosition(int shipX, int shipY, boolean shipVertical)
	{
		int x1 = shipX;
		int y1 = shipY;
		int x2, y2;
		if(shipVertical)
		{
			x2 = x1;
			y2 = y1 + SHIP_TYPE[shipSet] - 1;	
		}
		else 
		{
			x2 = x1 + SHIP_TYPE[shipSet] - 1;
			y2 = y1;
		}
		
		// Grows the box by one in every direction, then clips it to the board.
		x1--;
		y1--;
		x2++;
		y2++;
		
		if (x1 < 0)
			x1 = 0;
		
		if (y1 < 0)
			y1 = 0;

		if (x2 >= map[0].length)
			x2 = map[0].length-1;

		if (y2 >= map[0][0].length)
			y2 = map[0][0].length-1;
		
		
		for (int x = x1; x <= x2; x ++)
		{
			for (int y = y1; y <= y2; y ++)
			{
				if (map[player][x][y] != FIELD_EMPTY)
					return false;
			}
		}

		return true;
	}	
	
	/**
	 * Clears the board cells of the current player's ship that covers the given cell and empties
	 * its slot.
	 */
	private void deleteShip(int shipX, int shipY)
	{
		for (int i = 0; i < ships[player].length; i ++)
		{
			if (ships[player][i] != null)
			{
				if (ships[player][i].testField(shipX, shipY))
				{
					int _x1 = ships[player][i].getPosX1();
					int _x2 = ships[player][i].getPosX2();
					int _y1 = ships[player][i].getPosY1();
					int _y2 = ships[player][i].getPosY2();
					for (int x = _x1; x <= _x2; x ++)
					{
						for (int y = _y1; y <= _y2; y ++)
						{
							map[player][x][y] = FIELD_EMPTY;
						}
					}
					ships[player][i] = null;		
				}
			}
		}
	}
	
	/**
	 * Removes every placed ship under the current preview. shipSet then moves to the first empty
	 * slot, so if the 3-long ship in slot 1 was removed, the next ship to place is that 3-long
	 * one.
	 */
	private void deleteAllShips(int shipX, int shipY, boolean shipVertical)
	{
		if (shipVertical)
		{
			for (int y = shipY; y < shipY+SHIP_TYPE[shipSet]; y ++)
			{
				if (map[player][shipX][y] == FIELD_SHIP)
				{
					deleteShip(shipX, y);
				}
			}
		}
		else
		{
			for (int x = shipX; x < shipX+SHIP_TYPE[shipSet]; x ++)
			{
				if (map[player][x][shipY] == FIELD_SHIP)
				{
					deleteShip(x, shipY);
				}
			}
		}
		// The first empty slot becomes the next ship to place; this keeps every slot below shipSet
		// filled.
		shipSet = 0;      
		for (int i = 0; i < ships[player].length; i ++)
		{
			if (ships[player][i] == null)
			{
				shipSet = i;
				return;
			}
		}		
	}
	
	/**
	 * Stores the current ship, marks its cells, then advances shipSet past slots already filled
	 * after earlier erasing.
	 */
	private void setShip(int shipX, int shipY, boolean shipVertical)
	{
		ships[player][shipSet] = new Ship(shipX, shipY, shipVertical, SHIP_TYPE[shipSet], player);
		
		if (shipVertical)
		{
			for (int y = shipY; y < shipY+SHIP_TYPE[shipSet]; y ++)
			{
				map[player][shipX][y] = FIELD_SHIP;
			}
		}
		else
		{
			for (int x = shipX; x < shipX+SHIP_TYPE[shipSet]; x ++)
			{
				map[player][x][shipY] = FIELD_SHIP;
			}
		}
		
		// Running past the last slot ends this side's placement: the turn passes and the cursor is
		// clamped for the other side.
		do
		{
			shipSet ++;
			if (shipSet >= SHIP_TYPE.length)
			{
				shipSet = 0;
				changePlayer();
				correctShipCursor();
				// Reaching player 0 again means both sides have placed their ships, so firing
				// begins and the game is saved.
				if (player == 0) 
				{
					gameState = STATE_FIRING;
					MainCanvas.save();
				}
				return;
			}
		}
		while(ships[player][shipSet] != null);			
	}
	
	/**
	 * Returns the ship of the given side covering the cell, or null. Every slot must be filled,
	 * which holds once placement has finished.
	 */
	private Ship findShip(int player, int x, int y)
	{
		for (int i = 0; i < ships[player].length; i ++)
		{	
			if (ships[player][i].testField(x, y))			
			{
				return ships[player][i];
			}
		}
		return null;
	}
	
	/**
	 * True while the side still has a ship that is not sunk.
	 */
	private boolean isAnyShipForPlayer(int player)
	{
		for (int i = 0; i < ships[player].length; i ++)
		{
			if (!ships[player][i].isSunken()) return true;
		}
		
		return false;
	}
	
	/**
	 * Ends the battle when either side has no ship left. playerWin is 0 when player 1 lost
	 * everything, otherwise 1.
	 */
	private void testGameOver()
	{
		boolean anyShipPlayer0 = isAnyShipForPlayer(0);
		boolean anyShipPlayer1 = isAnyShipForPlayer(1);
		
		if (!anyShipPlayer0 || !anyShipPlayer1)
		{
			if (!anyShipPlayer1) playerWin = 0;					
			else playerWin = 1;
			gameOver = true;
			MainCanvas.vibrate(MainCanvas.VIBRATION_TIME);
		}
	}
		
	/**
	 * Fires at the opponent's cell and returns true for a hit. Water becomes a shot, a ship cell
	 * becomes a hit, and a cell already shot or hit stays unchanged and counts as a miss.
	 */
	private boolean shot(int x, int y, Ship ship)
	{
		int opPlayer = getOpponentPlayer();
		
		if (map[opPlayer][x][y] == FIELD_EMPTY)
		{
			map[opPlayer][x][y] = FIELD_SHOT;			
			return false;
		}
		else if (map[opPlayer][x][y] == FIELD_SHIP)
		{
			map[opPlayer][x][y] = FIELD_HIT;			
		
			if (ship == null) ship = findShip(opPlayer, x, y);
		
			// When ship.hit reports true, the end of the game is checked.
			if (ship.hit(x, y))
			{
				testGameOver();
			}
									
			return true;
		}
		
		return false;
	}
	
	/**
	 * Marked ship cells in column x minus the clue for that column. A positive result means too
	 * many, so a column with 3 marks and clue 2 gives 1.
	 */
	private int countShipFieldsVsDigitsVertical(int x)
	{
		int s = 0;
		
		for (int i = 0; i < map[MAP_DIAGRAM][x].length; i ++)
		{
			if (map[MAP_DIAGRAM][x][i] == DIAGRAM_FIELD_SHIP) s ++;
		}
		
		return s - digitsHorizontal[x];
	}
	
	/**
	 * Same as the column version for row y, compared with digitsVertical[y].
	 */
	private int countShipFieldsVsDigitsHorizontal(int y)
	{
		int s = 0;
		
		for (int i = 0; i < map[MAP_DIAGRAM].length; i ++)
		{
			if (map[MAP_DIAGRAM][i][y] == DIAGRAM_FIELD_SHIP) s ++;
		}
		
		return s - digitsVertical[y];
	}

	/**
	 * A column is correct when its ship count equals the clue and none of its cells is flagged in
	 * errorMap.
	 */
	private boolean isVerticalLineOK(int x)
	{
		if (countShipFieldsVsDigitsVertical(x) != 0) return false;
		
		for (int i = 0; i < map[MAP_DIAGRAM][x].length; i ++)
		{
			if (errorMap[x][i]) return false;
		}
		
		return true;
	}

	private boolean isHorizontalLineOK(int y)
	{
		if (countShipFieldsVsDigitsHorizontal(y) != 0) return false;
		
		for (int i = 0; i < map[MAP_DIAGRAM].length; i ++)
		{
			if (errorMap[i][y]) return false;
		}
		
		return true;
	}
	
	/**
	 * A column is complete when it holds no unknown or question-mark cell. Open cells start as
	 * water, so lines count as complete until the player erases a cell.
	 */
	private boolean isVerticalLineComplete(int x)
	{
		for (int i = 0; i < map[MAP_DIAGRAM][x].length; i ++)
		{
			if (map[MAP_DIAGRAM][x][i] == DIAGRAM_FIELD_UNKNOWN) return false;
			if (map[MAP_DIAGRAM][x][i] == DIAGRAM_FIELD_QUESTION_MARK) return false;
		}
		
		return true;
	}

	private boolean isHorizontalLineComplete(int y)
	{
		for (int i = 0; i < map[MAP_DIAGRAM].length; i ++)
		{
			if (map[MAP_DIAGRAM][i][y] == DIAGRAM_FIELD_UNKNOWN) return false;
			if (map[MAP_DIAGRAM][i][y] == DIAGRAM_FIELD_QUESTION_MARK) return false;
		}
		
		return true;
	}
	
	/**
	 * Bounds-checked test for a ship mark on the player's diagram board; outside the board it
	 * returns false.
	 */
	private boolean isShipOnDiagram(int x, int y)
	{
		if (x >= 0 && y >= 0) 
		{
			if (x < map[MAP_DIAGRAM].length && y < map[MAP_DIAGRAM][0].length)
			{
				return map[MAP_DIAGRAM][x][y] == DIAGRAM_FIELD_SHIP;
			}
		}
		return false;
	}
	
	/**
	 * Counts the start cell plus the run of ship marks in one direction and fails above four, the
	 * longest length in SHIP_TYPE. For marks at x 0..4 scanned right from x = 0, the count reaches
	 * 5 and the result is false.
	 */
	private boolean isShipLenghtOK(int x, int y, int dir)
	{
		int s = 1;
		
		do
		{
			if (dir == DIR_LEFT) x --;
			else if (dir == DIR_RIGHT) x ++;
			else if (dir == DIR_UP) y --;
			else if (dir == DIR_DOWN) y ++;
			
			if (isShipOnDiagram(x, y))
			{
				s ++;
				if (s > 4) return false;
			}
			else break;
		}
		while(true);
		
		return s <= 4;
	}
	
	
	/**
	 * Resets the player's board: locked cells get their given value from the solution, and every
	 * other cell goes back to water.
	 */
	public static void restartDiagram()
	{
		final int _sizeX = map[MAP_HIDDEN].length;
		final int _sizeY = map[MAP_HIDDEN][0].length;

		for (int y = 0; y < _sizeY; y ++)
		{
			for (int x = 0; x < _sizeX; x ++)
			{
				if(lockMap[x][y])
				{
					switch (map[MAP_HIDDEN][x][y])
					{
					case FIELD_EMPTY :
						map[MAP_DIAGRAM][x][y] = DIAGRAM_FIELD_WATER;
						break;
					case FIELD_SHIP :								
						map[MAP_DIAGRAM][x][y] = DIAGRAM_FIELD_SHIP;
						break;
					}
				}
				else map[MAP_DIAGRAM][x][y] = DIAGRAM_FIELD_WATER;
			}
		}		
	}
	/**
	 * Copies the solution onto the player's board and raises paintSolvedDiagram, which stops the
	 * timer and leaves only an OK key that ends the game without a record.
	 */
	public void solveDiagram()
	{
		final int _sizeX = map[MAP_HIDDEN].length;
		final int _sizeY = map[MAP_HIDDEN][0].length;

		for (int y = 0; y < _sizeY; y ++)
		{
			for (int x = 0; x < _sizeX; x ++)
			{
				switch (map[MAP_HIDDEN][x][y])
				{
				case FIELD_EMPTY :
					map[MAP_DIAGRAM][x][y] = DIAGRAM_FIELD_WATER;
					break;
				case FIELD_SHIP :								
					map[MAP_DIAGRAM][x][y] = DIAGRAM_FIELD_SHIP;
					break;
				}
			}
		}
		paintSolvedDiagram = true;
	}
	
	/**
	 * Rebuilds errorMap from the player's marks, which action calls after every edit. A ship cell
	 * is flagged when it has a diagonal neighbour, a bent neighbour pattern, a run longer than
	 * four, or when its row or column holds more ships than the clue. Too few ships are never
	 * flagged.
	 */
	private void diagramIntegrity()
	{
		for (int x = 0; x < map[MAP_DIAGRAM].length; x ++)
		{
			for (int y = 0; y < map[MAP_DIAGRAM][x].length; y ++)
			{
				errorMap[x][y] = false;
			}
		}
		
		for (int x = 0; x < map[MAP_DIAGRAM].length; x ++)
		{
			for (int y = 0; y < map[MAP_DIAGRAM][x].length; y ++)
			{
				if (map[MAP_DIAGRAM][x][y] == DIAGRAM_FIELD_SHIP)
				{
					int direction = 0;
					//side
					if (isShipOnDiagram(x-1, y)) direction |= DIR_LEFT;
					if (isShipOnDiagram(x+1, y)) direction |= DIR_RIGHT;
					if (isShipOnDiagram(x, y-1)) direction |= DIR_UP;
					if (isShipOnDiagram(x, y+1)) direction |= DIR_DOWN;
					
					//diagonal
					if (isShipOnDiagram(x-1, y-1)) direction |= DIR_UP_LEFT;
					if (isShipOnDiagram(x+1, y-1)) direction |= DIR_UP_RIGHT;
					if (isShipOnDiagram(x-1, y+1)) direction |= DIR_DOWN_LEFT;
					if (isShipOnDiagram(x+1, y+1)) direction |= DIR_DOWN_RIGHT;					
					
					// Allowed patterns are no neighbour, one side neighbour, or a straight pair.
					// Left plus up (value 5) or any diagonal bit falls to the error branch.
					if (direction == 0 ||
						direction == DIR_LEFT ||
						direction == DIR_RIGHT ||
						direction == DIR_UP ||
						direction == DIR_DOWN ||
						direction == DIR_LEFT_RIGHT ||
						direction == DIR_UP_DOWN)
					{
						if ((direction & DIR_LEFT) > 0)
						{
							if (!isShipLenghtOK(x, y, DIR_LEFT)) errorMap[x][y] = true;
						}
						if ((direction & DIR_RIGHT) > 0)
						{
							if (!isShipLenghtOK(x, y, DIR_RIGHT)) errorMap[x][y] = true;
						}
						if ((direction & DIR_UP) > 0)
						{
							if (!isShipLenghtOK(x, y, DIR_UP)) errorMap[x][y] = true;
						}
						if ((direction & DIR_DOWN) > 0)
						{
							if (!isShipLenghtOK(x, y, DIR_DOWN)) errorMap[x][y] = true;
						}
					}
					else 
					{
						errorMap[x][y] = true;
					}
				}
			}
		}
		
		// Every ship mark in a column or row with too many ship cells is flagged.
		for (int x = 0; x < map[MAP_DIAGRAM].length; x ++)
		{
			if (countShipFieldsVsDigitsVertical(x) > 0)
			{
				for (int y = 0; y < errorMap[x].length; y ++)
				{
					if (map[MAP_DIAGRAM][x][y] == DIAGRAM_FIELD_SHIP)
					{
						errorMap[x][y] = true;
					}
				}
			}
		}
		for (int y = 0; y < map[MAP_DIAGRAM][0].length; y ++)
		{
			if (countShipFieldsVsDigitsHorizontal(y) > 0)
			{
				for (int x = 0; x < errorMap.length; x ++)
				{
					if (map[MAP_DIAGRAM][x][y] == DIAGRAM_FIELD_SHIP)
					{
						errorMap[x][y] = true;
					}
				}
			}
		}
	}
	
	/**
	 * The puzzle counts as solved when every row and column is complete, matches its clue and has
	 * no flagged cell. Any layout that meets this is accepted, whether or not it matches map[0]
	 * cell for cell.
	 */
	private void testDiagramComplete()
	{
		for (int x = 0; x < map[MAP_DIAGRAM].length; x ++)
		{
			if (!isVerticalLineComplete(x) || !isVerticalLineOK(x)) 
			{
				return;
			}
		}
		for (int y = 0; y < map[MAP_DIAGRAM][0].length; y ++)
		{
			if (!isHorizontalLineComplete(y) || !isHorizontalLineOK(y))
			{
				return;
			}
		}
		gameOver = true;
		paintGameOver = true;
		gameOverRecord = false;
		int time = gameTime / 1000;
		gameTimeString = MainCanvas.timeToString(time);
		// A stored time of 0 means no record yet; otherwise only a strictly shorter time replaces
		// it. gameTime 83500 ms gives 83 s.
		if (MainCanvas.recordValues[size][difficulty] == 0 ||
			MainCanvas.recordValues[size][difficulty] > time)
		{
			MainCanvas.recordValues[size][difficulty] = time;			
			MainCanvas.recordValuesString[size][difficulty] = gameTimeString;
			MainCanvas.recordValues2SendString[size][difficulty] = MainCanvas.timeToString2Send(time);
			gameOverRecord = true;
		}
	}
	
	/**
	 * Wraps the cursor around the board edges, so moving left from column 0 on 8 columns lands on
	 * column 7.
	 */
	private void correctCursor()
	{
		if (cursorPosX < 0) cursorPosX = map[0].length-1;
		if (cursorPosX >= map[0].length) cursorPosX = 0;
		if (cursorPosY < 0) cursorPosY = map[0][0].length-1;
		if (cursorPosY >= map[0][0].length) cursorPosY = 0;
	}
	
	/**
	 * Clamps the cursor to the board, then pulls the preview back so the whole ship fits. A
	 * vertical 4-long ship on 10 rows is held at y 6 or less.
	 */
	private void correctShipCursor()
	{
		if (cursorPosX < 0) cursorPosX = 0;
		if (cursorPosX >= map[0].length) cursorPosX = map[0].length-1;
		if (cursorPosY < 0) cursorPosY = 0;
		if (cursorPosY >= map[0][0].length) cursorPosY = map[0][0].length-1;		
		if (cursorVertical)
		{
			if (cursorPosY + SHIP_TYPE[shipSet] > map[0][0].length) cursorPosY = map[0][0].length-SHIP_TYPE[shipSet];
		}
		else
		{
			if (cursorPosX + SHIP_TYPE[shipSet] > map[0].length) cursorPosX = map[0].length-SHIP_TYPE[shipSet];
		}
	}
	
	/**
	 * Last key seen by normalCursorService and how many times in a row it arrived; used to slow
	 * down repeated movement.
	 */
	int prevKeyCode = 0;
	int pressTimer = 0;
	//4/8: lewo/prawo, 1/2: gora/dol, 16/32/64/128: po skosie, 1024: obrot statku
	private void normalCursorService(int keyCode)
	{
		// A new key moves the cursor at once. The same key arriving again (from myAction's repeat)
		// moves only after two skipped calls: repeats at 250, 350 and 450 ms bring the counter to
		// 1, 2 and 3, so only the third one moves.
		if(keyCode != prevKeyCode)pressTimer = 0;
		else pressTimer ++;
		if(keyCode != prevKeyCode || pressTimer > 2)
		{
			if (keyCode == MainCanvas.actLEFT) cursorPosX --;
			if (keyCode == MainCanvas.actRIGHT) cursorPosX ++;
			if (keyCode == MainCanvas.actUP) cursorPosY --;
			if (keyCode == MainCanvas.actDOWN) cursorPosY ++;		
			
			if (keyCode == MainCanvas.actUP_LEFT)
			{
				cursorPosX --;
				cursorPosY --;
			}
			if (keyCode == MainCanvas.actUP_RIGHT)
			{
				cursorPosX ++;
				cursorPosY --;
			}
			if (keyCode == MainCanvas.actDOWN_LEFT)
			{
				cursorPosX --;
				cursorPosY ++;
			}
			if (keyCode == MainCanvas.actDOWN_RIGHT)
			{
				cursorPosX ++;
				cursorPosY ++;
			}
			if (keyCode == MainCanvas.actSOFT1) cursorVertical = !cursorVertical;
		}
		prevKeyCode = keyCode;
	}
	
	boolean isShot = false;

	/**
	 * Starts the shot animation on a cell; myAction ends it and decides whether the turn passes.
	 */
	void startShotAnim(int posX, int posY, boolean hit)
	{
		paintShotAnim = true;   
		shotAnimTime = 0;
		shotAnimPosX = posX;
		shotAnimPosY = posY;			
		shotAnimHit = hit;			
	}
	/**
	 * Text ids for the battle end screen, plus the indices into endIMG.images[0] for the win and
	 * lose images and the line tick.
	 */
	public static final int END_PIC_Y = 21;
	public static final int IDWinText = 66;
	public static final int IDLoseText = 67;
	public static final int RIGH_TIMER_X = 30;
	public static final int WIN_IMAGES_ID = 1;
	public static final int LOSE_IMAGES_ID = 0;
	public static final int DIAGRAM_TICER_ID = 2;
	
	
	/**
	 * Applies one key to the current screen. Overlays are handled first (ships panel, end screen,
	 * solved diagram, handover), then diagram editing, then the battle states. Keys are ignored
	 * while a shot animation plays.
	 */
	void action(int keyCode)
	{
		if (paintShotAnim) return;				
		
		// The ships panel closes on soft 1, fire or fire 2 and swallows the key.
		if (paintRamainingShips)
		{
			if (keyCode == MainCanvas.actSOFT1 || keyCode == MainCanvas.actFIRE || keyCode == MainCanvas.actFIRE2)
			{
				paintRamainingShips = false;
			}
		}
		else
		{
			// On the diagram end screen, the first confirm shows the congratulations panel and the
			// second leaves. Battle leaves on the first confirm and never reports a record.
			if (paintGameOver)
			{			
				if (keyCode == MainCanvas.actSOFT1 || keyCode == MainCanvas.actFIRE)
				{
					if (gameMode == MODE_DIAGRAM)
		        	{
						if (!isShowGratulations)
						{
							if (keyCode == MainCanvas.actSOFT1 || keyCode == MainCanvas.actFIRE)
			    			{
		    					isShowGratulations = true;
		    				}
		        		}
		    	        else
		    	        {
		    	        	MainCanvas.gameOver(gameMode == MODE_DIAGRAM ? gameOverRecord : false);
		    	        }
		        	}
		        	else
		        	{
		        		MainCanvas.gameOver(gameMode == MODE_DIAGRAM ? gameOverRecord : false);
		        	}
				}
			}
			else if (paintSolvedDiagram)
			{
				// A revealed diagram ends without a record.
				if (keyCode == MainCanvas.actSOFT1 || keyCode == MainCanvas.actFIRE)
				{
					MainCanvas.gameOver(false);
				}
			}
			else if (paintPlayer)
			{
				// Confirm hides the handover panel; paint has already moved the state to firing.
				if (keyCode == MainCanvas.actSOFT1 || keyCode == MainCanvas.actFIRE)
				{
					paintPlayer = false;
				}
			}
			
			else if (gameMode == MODE_DIAGRAM)
			{
				// Diagram keys: soft 1 erases a cell to unknown, fire toggles ship and water (an
				// unknown cell becomes water) and fire 2 opens the ships panel. Locked cells ignore
				// edits.
				normalCursorService(keyCode);
				correctCursor();
				
				if (keyCode == MainCanvas.actSOFT1)
				{
					if (!lockMap[cursorPosX][cursorPosY])
					{
						// Each edit rebuilds the errors before the completion check, since
						// testDiagramComplete reads errorMap.
						map[MAP_DIAGRAM][cursorPosX][cursorPosY] = DIAGRAM_FIELD_UNKNOWN;
						diagramIntegrity();
						testDiagramComplete();
					}
				}
				else if (keyCode == MainCanvas.actFIRE)
				{
					if (!lockMap[cursorPosX][cursorPosY])
					{
						if (map[MAP_DIAGRAM][cursorPosX][cursorPosY] == DIAGRAM_FIELD_SHIP) map[MAP_DIAGRAM][cursorPosX][cursorPosY] = DIAGRAM_FIELD_WATER;
						else if (map[MAP_DIAGRAM][cursorPosX][cursorPosY] == DIAGRAM_FIELD_WATER) map[MAP_DIAGRAM][cursorPosX][cursorPosY] = DIAGRAM_FIELD_SHIP;
						else map[MAP_DIAGRAM][cursorPosX][cursorPosY] = DIAGRAM_FIELD_WATER;
						diagramIntegrity();
						testDiagramComplete();
					}
				}
				else if (keyCode == MainCanvas.actFIRE2)
				{
					paintRamainingShips = true;
				}
			}
			else
			{
				// Placement input is taken only from a human, which means player 0, or either
				// player when two humans play.
				if (gameState == STATE_SHIP_SET && (player == 0 || playerNum == 2))
				{
					normalCursorService(keyCode);
					correctShipCursor();
					
					// A free spot places the ship. A spot overlapping placed ships erases them. A
					// spot that only touches a ship does nothing, which matches the cancel soft
					// key drawn by paint.
					if (keyCode == MainCanvas.actFIRE)
					{
						if (testShipPosition(cursorPosX, cursorPosY, cursorVertical))
						{
							setShip(cursorPosX, cursorPosY, cursorVertical);
						}
						else if (!testShipCellsFree(cursorPosX, cursorPosY, cursorVertical))
						{
							deleteAllShips(cursorPosX, cursorPosY, cursorVertical);
							correctShipCursor();
						}
						
						
					}
					else if (keyCode == MainCanvas.actFIRE2)
					{
						paintRamainingShips = true;
					}
				}
				else if (gameState == STATE_FIRING)
				{
					// Firing uses a wrapping cursor and accepts only cells not yet shot at.
					normalCursorService(keyCode);
					correctCursor();
					
					if (keyCode == MainCanvas.actFIRE)
					{
						if (map[getOpponentPlayer()][cursorPosX][cursorPosY] == FIELD_EMPTY ||
							map[getOpponentPlayer()][cursorPosX][cursorPosY] == FIELD_SHIP)
						{
							boolean hit = shot(cursorPosX, cursorPosY, null);
							startShotAnim(cursorPosX, cursorPosY, hit);
						}			
					}		
					
					// Soft 1 switches between firing and viewing the current player's own board.
					if (keyCode == MainCanvas.actSOFT1)
					{
						gameState = STATE_SHIP_VIEW;
					}
					else if (keyCode == MainCanvas.actFIRE2)
					{
						paintRamainingShips = true;
					}
				}
				else if (gameState == STATE_SHIP_VIEW)
				{
					if (keyCode == MainCanvas.actSOFT1) 
					{
						gameState = STATE_FIRING;
					}
				}
			}
		}
	}
	
	/**
	 * Per-frame update with delta in milliseconds. Only the first matching branch runs: tutorial
	 * page, shot animation, paused screens, or normal play with timers, key repeat and the
	 * computer's turn.
	 */
	public void myAction(int delta)
	{
		animTime += delta;
		
		if (paintTutorial1) 
		{
			tutorial1.run(delta);
		}
		else if (paintTutorial2)
		{
			tutorial2.run(delta);
		}
		else if (paintShotAnim)
		{	
			// When the animation ends, a pending game over becomes visible. A miss passes the turn
			// and a hit keeps it, so the side that sank the last ship is still the current player.
			shotAnimTime += delta;
	        if (shotAnimTime > getShotAnimTime()) 
	        {       
	        	paintShotAnim = false;
	        	if (gameOver)
	        	{
	        		paintGameOver = true;
	        	}
	        	
	        	if (!shotAnimHit)
				{					
					changePlayer();
				}
	        }
		}
		else if (paintPlayer || paintGameOver || paintSolvedDiagram)
		{
			//nothing
		}
		else
		{
			gameTime += delta;
			
			// Adding SAVE_TIME instead of resetting keeps the 30 s cadence. saveTime at -20
			// becomes 29980.
			saveTime -= delta;				
			if (saveTime <= 0)
			{
				MainCanvas.save();	
				saveTime += SAVE_TIME;
			}
			
			// Repeats the held key through action. Subtracting the delay keeps any overshoot, so a
			// 260 ms wait leaves 10 ms toward the next 100 ms step.
			if (lastKeyCode >= 0)
			{
				keyTime += delta;
				if (keyQuick)
				{
					if (keyTime >= KEY_DELAY)
					{
						keyTime -= KEY_DELAY;
						action(lastKeyCode);
					}
				}
				else
				{
					if (keyTime >= KEY_REPEAT_START_TIME)
					{						
						keyQuick = true;
						keyTime -= KEY_REPEAT_START_TIME;
						action(lastKeyCode);
					}
				}
			}			
			
			// Vibration time counts down to zero so vibrate can again start shorter pulses.
			vibraTime -= delta;
			if (vibraTime < 0) vibraTime = 0;
			
			// The computer acts only here, when no animation, handover or end screen is showing.
			if (playerNum == 1 && player == 1)
			{
				if (gameState == STATE_SHIP_SET)
				{
					computerSetShips();
				}
	            else if (gameState == STATE_FIRING)
	            {
	            	// Decodes the cell encoded by computerShot; n = -38 on 10 rows means a miss at
	            	// x 3, y 7.
	            	int n = computerShot();
	            	boolean hit = n > 0;
	            	if (n < 0) n = -n;
	            	n--;
	            	int x = n / map[0][0].length;
	            	int y = n % map[0][0].length;
	            	startShotAnim(x, y, hit);
	            }
			}
		}
	}
	private void paintGui(Graphics g)
	{		
	}
	
	/**
	 * Draws the end screen. In battle, the current player is the winner because a hit keeps the
	 * turn, so in a game against the computer player 1 means the human lost. In diagram mode, the
	 * first step shows the solved board and the second a framed panel with the time.
	 */
	private void paintGratulations(Graphics g)
	{
		if (gameMode == MODE_BATTLE)
		{
			g.setClip(0, 0, 176, 208);
			if (playerNum == 2)
			{
				int h = BPFontReader.getFontHeight(CARTOON_FONT_OFFSET + 1) + MainCanvas.lineSpacing;
				int w = BPFontReader.getGraphicTextWidth(TEXT_BATTLE_PLAYER1, 0);
				
				// The win image is drawn at y 43, the player name one text line above its middle
				// and the win text at its middle.
				int posY = 43 + endIMG.images[0][WIN_IMAGES_ID].getHeight()/2;
				
				g.drawImage(endIMG.images[0][WIN_IMAGES_ID], (176 - endIMG.images[0][WIN_IMAGES_ID].getWidth())/2, 43, 0);

				BPFontReader.drawGraphicTextLine(TEXT_BATTLE_PLAYER1 + player, 0, (176 - w)/2, posY - h, g, 0);

				w = BPFontReader.getGraphicTextWidth(IDWinText, 0);
				BPFontReader.drawGraphicTextLine(IDWinText, 0, (176 - w)/2, posY, g, 0);
			}
			else
			{
				if (player == 0) 
				{
					int h = BPFontReader.getFontHeight(CARTOON_FONT_OFFSET + 1) + MainCanvas.lineSpacing;
					g.drawImage(endIMG.images[0][WIN_IMAGES_ID], (176 - endIMG.images[0][WIN_IMAGES_ID].getWidth())/2, 43, 0);
					int w = BPFontReader.getGraphicTextWidth(IDWinText, 0);
					BPFontReader.drawGraphicTextLine(IDWinText, 0, (176 - w)/2, 43 + endIMG.images[0][WIN_IMAGES_ID].getHeight()/2, g, 0);
				}
				else
				{
					g.drawImage(endIMG.images[0][LOSE_IMAGES_ID], (176 - endIMG.images[0][LOSE_IMAGES_ID].getWidth())/2, 43, 0);
					int w = BPFontReader.getGraphicTextWidth(IDLoseText, 0);
					BPFontReader.drawGraphicTextLine(IDLoseText, 0, (176 - w)/2, 43 + endIMG.images[0][LOSE_IMAGES_ID].getHeight()/2, g, 0);
				}
			}
		}
		else
		{
			if(!isShowGratulations)
			{
				paintBoardDiagram(g);
				paintCursorDiagram(g);
				{	
					BPFontReader.drawGraphicTextLine(TEXT_DIAGRAM_SOLVED, 0, 88, 2, g, Graphics.HCENTER);
				}
			}
			else
			{
				int h = BPFontReader.getFontHeight(TEXT_DIAGRAM_CONGRATULATIONS) + MainCanvas.lineSpacing;
				
				// The panel is ten text lines high, centred in the screen less 23 pixels. With h =
				// 15 that gives (208 - 150 - 23) / 2 = 17.
				int _height = h*10;
				int _y = (208 - _height - 23)/2;
				
				g.setColor(BACKGROUND_COLOR);
				int space = 5;
				int _border = 5;
				g.fillRect(space + _border, _y + _border, 176 - 2*space - 2*_border, _height - 2*_border);
				
				//narozniki ramki
				g.drawImage(gfx.animationImage[MainCanvas.MENU_BACKGROUND_LEFT_UP], space - _border, _y - _border, 0);
				g.drawImage(gfx.animationImage[MainCanvas.MENU_BACKGROUND_LEFT_DOWN], space - _border, _y + _height + _border, Graphics.BOTTOM|Graphics.LEFT);
        		
        		g.drawImage(gfx.animationImage[MainCanvas.MENU_BACKGROUND_RIGHT_UP], 176 - space + _border, _y - _border, Graphics.TOP|Graphics.RIGHT);        		
        		g.drawImage(gfx.animationImage[MainCanvas.MENU_BACKGROUND_RIGHT_DOWN], 176 - space + _border, _y + _height + _border, Graphics.BOTTOM|Graphics.RIGHT);
				
				int iW = gfx.animationImageWidth[MainCanvas.MENU_BACKGROUND_LEFT_UP];
				int iW2 = gfx.animationImageWidth[MainCanvas.MENU_BACKGROUND_UP];
				// Edge tiles needed to span the frame; the +1 adds one more tile so a remainder is
				// still covered.
				int nW = (176 - 2*space - 2*iW + 2*_border)/iW2+1;
		        
		    	for (int i = 0; i < nW; i ++)
		    	{
		    		g.drawImage(gfx.animationImage[MainCanvas.MENU_BACKGROUND_UP], space + iW + i*iW2 - _border, _y - _border, 0);
		    		g.drawImage(gfx.animationImage[MainCanvas.MENU_BACKGROUND_DOWN], space + iW + i*iW2 - _border, _y + _height + _border, Graphics.BOTTOM|Graphics.LEFT);       		
		    	}
		        
		        iW = gfx.animationImageHeight[MainCanvas.MENU_BACKGROUND_LEFT_UP];
				iW2 = gfx.animationImageHeight[MainCanvas.MENU_BACKGROUND_LEFT];
				nW = (_height - 2*iW + 2*_border)/iW2+1;
        		
		    	for (int i = 0; i < nW; i ++)
		    	{
		    		g.drawImage(gfx.animationImage[MainCanvas.MENU_BACKGROUND_LEFT], space - _border, _y + iW + i*iW2 - _border, 0);        		
		    		g.drawImage(gfx.animationImage[MainCanvas.MENU_BACKGROUND_RIGHT], 176 - space + _border, _y + iW + i*iW2 - _border, Graphics.TOP|Graphics.RIGHT);
		    	}
				
				// drawGraphicTextInWindow returns the number of lines used; two more lines are
				// skipped before the time, and the record line sits two lines below the time.
				int l = BPFontReader.drawGraphicTextInWindow(TEXT_DIAGRAM_CONGRATULATIONS, 88, h + _y + _border, 0, 0, 176, 208, g, Graphics.TOP | Graphics.HCENTER, MainCanvas.lineSpacing);
				l += 2;
			  	
				BPFontReader.drawGraphicTextLine(TEXT_DIAGRAM_YOUR_TIME, 0, 88, h*l + _y + _border, g, Graphics.HCENTER);
				BPFontReader.drawGraphicTextLine(gameTimeString, 88, h*(l+1) + _y + _border, 0, -1, g, Graphics.HCENTER);
				if (gameOverRecord)
				{					
					BPFontReader.drawGraphicTextLine(MainCanvas.IDNewHighscoreTxt, 0, 88, h*(l+3) + _y + _border, g, Graphics.HCENTER);
				}			
			}	
		}
	}	
	
	/**
	 * Draws the shot cell. The frame is shotAnimTime / delay, so 350 ms at 100 ms per frame shows
	 * frame 3. Once that index exceeds the miss animation's frame count, water frame 0 is drawn
	 * for the rest of the time.
	 */
	private void paintShotAnim(Graphics g)
	{
		int posX = boardOffsetX + shotAnimPosX * fieldSizeX;
		int posY = boardOffsetY + shotAnimPosY * fieldSizeY;
		
        int anim = GFX_SHOT_MIST;
        int delay = MIST_TIME;
        if (shotAnimHit)
        {
        	anim = GFX_SHOT_HIT;
        	delay = HIT_TIME;
        }
        
        int _missFrames = gfx.getFrameNum(GFX_SHOT_MIST);
        if(_missFrames >= shotAnimTime / delay)gfx.paintAnimation(0, anim, shotAnimTime / delay, posX, posY, 0, g);
        else gfx.paintAnimation(0, GFX_WATER, 0, posX, posY, 0, g);
	}
	
	/**
	 * Draws board cells. Placement and ship view show water for every cell; firing shows the
	 * opponent's missed cells as water, and ship view marks them with GFX_NOSHIP.
	 */
	private void paintBoard(Graphics g)
	{
		if (gameState == STATE_SHIP_SET || gameState == STATE_SHIP_VIEW)
		{
			for (int x = 0; x < map[0].length; x ++)
			{
				for (int y = 0; y < map[0][0].length; y ++)
				{
					// Water frames 1..9 repeat in a 3x3 pattern, so cell (4,5) uses 1 + 1 + 3 * 2
					// = 8.
					gfx.paintAnimation(0, GFX_WATER, 1+x%3+3*(y%3), boardOffsetX + x * fieldSizeX, boardOffsetY + y * fieldSizeY, 0, g);
				}
			}
		}
		
		if (gameState == STATE_FIRING || gameState == STATE_SHIP_VIEW)
		{	
			int play;
			if (gameState == STATE_FIRING) play = getOpponentPlayer();
			else play = player;
							
			for (int x = 0; x < map[0].length; x ++)
			{
				for (int y = 0; y < map[0][0].length; y ++)
				{
					// The cell under the running shot animation is skipped; paintShotAnim draws it
					// instead.
					if (!paintShotAnim || x != shotAnimPosX || y != shotAnimPosY)
					{
						int field = map[play][x][y];
						
						if (field == FIELD_SHOT)
						{
							if (gameState == STATE_FIRING)
							{
								gfx.paintAnimation(0, GFX_WATER, 1+x%3+3*(y%3), boardOffsetX + x * fieldSizeX, boardOffsetY + y * fieldSizeY, 0, g);
							}
							else
							{
								gfx.paintAnimation(0, GFX_NOSHIP, 0, boardOffsetX + x * fieldSizeX, boardOffsetY + y * fieldSizeY, 0, g);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Draws one cell of the player's diagram board. A ship cell is drawn as an end, middle or
	 * single piece depending on its neighbours, with the error overlay when errorMap flags it.
	 */
	private void paintDiagramField(Graphics g, int field, int x, int y, boolean cursor)
	{
		int posX = boardOffsetX + x * fieldSizeX;
        int posY = boardOffsetY + y * fieldSizeY;
        
		if (field == DIAGRAM_FIELD_WATER) gfx.paintAnimation(0, GFX_WATER, 1+x%3+3*(y%3), posX, posY, 0, g);
		else if (field == DIAGRAM_FIELD_QUESTION_MARK)
		{
			// Question-mark cells are drawn as grey text instead of an animation.
			g.setColor(128, 128, 128);
			g.drawString("  ?", boardOffsetX + x * fieldSizeX, boardOffsetY + y * fieldSizeY, 0);
		}
		else if (field == DIAGRAM_FIELD_SHIP)
		{
			gfx.paintAnimation(0, GFX_WATER, 1+x%3+3*(y%3), posX, posY, 0, g);
			if (cursor)
			{
				gfx.paintAnimation(0, GFX_SHIP_ONE, 0, posX, posY, 0, g);
			}
			else
			{
				//rysujemy, w zaleznosci od otaczajacych statkow
				if (isShipOnDiagram(x-1, y) && isShipOnDiagram(x+1, y))
				{
					// Matching both horizontal neighbours picks the middle piece first. A ship on
					// the left only is drawn with GFX_SHIP_RIGHT, the piece that closes a run on
					// its right.
					gfx.paintAnimation(0, GFX_SHIP_HORIZONTAL, 0, posX, posY, 0, g);
				}
				else if (isShipOnDiagram(x, y-1) && isShipOnDiagram(x, y+1))
				{
	        		gfx.paintAnimation(0, GFX_SHIP_VERTICAL, 0, posX, posY, 0, g);
	        	}
	        	else if (isShipOnDiagram(x-1, y) && !isShipOnDiagram(x+1, y))
	        	{
	        		gfx.paintAnimation(0, GFX_SHIP_RIGHT, 0, posX, posY, 0, g);
	        	}
	        	else if (isShipOnDiagram(x+1, y) && !isShipOnDiagram(x-1, y))
	        	{
	        		gfx.paintAnimation(0, GFX_SHIP_LEFT, 0, posX, posY, 0, g);
	        	}
	        	else if (isShipOnDiagram(x, y-1) && !isShipOnDiagram(x, y+1))
	        	{
	        		gfx.paintAnimation(0, GFX_SHIP_DOWN, 0, posX, posY, 0, g);
	        	}
	        	else if (isShipOnDiagram(x, y+1) && !isShipOnDiagram(x, y-1))
	        	{
	        		gfx.paintAnimation(0, GFX_SHIP_UP, 0, posX, posY, 0, g);
	        	}
	        	else
	        	{
					gfx.paintAnimation(0, GFX_SHIP_ONE, 0, posX, posY, 0, g);
	        	}
				
				// The overlay frame follows animTime, so it keeps animating while the board is
				// shown.
				int frame = gfx.correctFrame(GFX_NOSHIP, animTime / FIRE_TIME, 0);
				if (errorMap[x][y])
				{
					gfx.paintAnimation(0, GFX_NOSHIP, frame, posX, posY, 0, g);
				}
			}			
		}
	}
	
	/**
	 * Outlines a locked cell in green, one pixel left of the cell, with the clip reset to the full
	 * screen first.
	 */
	private void paintDiagramFrame(Graphics _g, int x, int y)
	{
		int posX = boardOffsetX + x * fieldSizeX;
        int posY = boardOffsetY + y * fieldSizeY;
        
        _g.setColor(0x72FF00);
        _g.setClip(0, 0, 176, 208);
        _g.drawRect(posX-1, posY, fieldSizeX, fieldSizeY);
	}
	
	/**
	 * Rebuilds the time string every frame from gameTime in whole seconds and draws it centred at
	 * the top.
	 */
	private void paintDiagramTimer(Graphics _g)
	{
		int time = gameTime / 1000;
		gameTimeString = MainCanvas.timeToString(time);
		BPFontReader.drawGraphicTextLine(gameTimeString, 88, 0, 0, -1, _g, 1);
	}
	
	
	/**
	 * Draws the tick image at a cell position shifted by transX, transY.
	 */
	private void paintTicker(Graphics g, int x, int y, int transX, int transY)
	{
		g.drawImage(endIMG.images[0][DIAGRAM_TICER_ID], boardOffsetX + x * fieldSizeX + transX, boardOffsetY + y * fieldSizeY + transY, 0);
	}
	
	/**
	 * Draws all cells, locked outlines, the clue digits and ticks for correct lines. Column digits
	 * sit under the board with ticks above row 0; row digits sit right of the board with ticks
	 * left of column 0.
	 */
	private void paintBoardDiagram(Graphics g)
	{
		for (int x = 0; x < map[MAP_DIAGRAM].length; x ++)
		{
			for (int y = 0; y < map[MAP_DIAGRAM][x].length; y ++)
			{
				int field = map[MAP_DIAGRAM][x][y];
				paintDiagramField(g, field, x, y, false);
				if (lockMap[x][y]) paintDiagramFrame(g, x, y);
			}
		}		
		// Centres a digit in its cell using the width of '0'.
		int offsetX = (fieldSizeX - BPFontReader.getASCIICharWidth('0', 0))/2;
		for (int x = 0; x < digitsHorizontal.length; x ++)
		{
			// Each clue is drawn as the single character '0' + count.
			BPFontReader.drawASCIIChar((char)('0'+digitsHorizontal[x]), boardOffsetX + offsetX + x * fieldSizeX, boardOffsetY + map[0][0].length * fieldSizeY, 0, g);
			if (isVerticalLineComplete(x) && isVerticalLineOK(x)) 
			{
				paintTicker(g, x, 0, (fieldSizeX - endIMG.images[0][DIAGRAM_TICER_ID].getWidth())/2, -2*(endIMG.images[0][DIAGRAM_TICER_ID].getHeight())+4);
			}
		}
		int offsetY = (fieldSizeY - BPFontReader.getFontHeightByAlphabetId(0))/2;
		for (int y = 0; y < digitsVertical.length; y ++)
		{
			BPFontReader.drawASCIIChar((char)('0'+digitsVertical[y]), boardOffsetX + map[0].length * fieldSizeX, boardOffsetY + offsetY + y * fieldSizeY, 0, g);
			if (isHorizontalLineComplete(y) && isHorizontalLineOK(y)) 
			{
				paintTicker(g, 0, y, -2*(endIMG.images[0][DIAGRAM_TICER_ID].getWidth())+3, (fieldSizeY - endIMG.images[0][DIAGRAM_TICER_ID].getHeight())/2);
			}
		}
	}
	
	/**
	 * Paints the current player's ships while placing or viewing, and the opponent's ships while
	 * firing; each Ship draws itself.
	 */
	private void paintShips(Graphics g)
	{
		int play;
		if (gameState == STATE_SHIP_SET || gameState == STATE_SHIP_VIEW)
		{
			play = player;
		}
		else play = getOpponentPlayer();
		
		for (int i = 0; i < ships[play].length; i ++)
		{
			if (ships[play][i] != null)
			{
				ships[play][i].paint(g);	
			}
		}
	}
	
	/**
	 * No cursor on the computer's turn. Placement shows the ship preview at the cursor, and firing
	 * shows the selector one pixel lower than the cell.
	 */
	private void paintCursor(Graphics g)
	{		
		if (playerNum == 1 && player ==1) return;
		if (gameState == STATE_SHIP_SET)
		{
			Ship.paint(g, cursorPosX, cursorPosY, cursorVertical, SHIP_TYPE[shipSet], false, player, null);
		}
		else if (gameState == STATE_FIRING)
		{
			gfx.paintAnimation(0, GFX_SELECTOR, 0, boardOffsetX + cursorPosX * fieldSizeX, boardOffsetY + cursorPosY * fieldSizeY+1, 0, g);
		}	
	}
	
	private void paintCursorDiagram(Graphics g)
	{
		gfx.paintAnimation(0, GFX_SELECTOR, 0, boardOffsetX + cursorPosX * fieldSizeX, boardOffsetY + cursorPosY * fieldSizeY+1, 0, g);
	}
	
	/**
	 * Picks the background by board width and draws it at backgroundPosY; other widths use
	 * animation 0.
	 */
	public void paintBackground(Graphics g)
	{
		int anim = 0;
		
		if (map[0].length == 6) anim = GFX_BACKGROUND_6x6;     
        else if (map[0].length == 8) anim = GFX_BACKGROUND_8x8;
        else if (map[0].length == 10) anim = GFX_BACKGROUND_10x10; 
        
        g.setClip(0, 0, 176, 208);
        gfx.paintAnimation(0, anim, 0, 0, backgroundPosY, 0, g);		
	}
	
	/**
	 * Draws up to three soft-key images along the bottom: left-aligned, centred and right-aligned;
	 * a negative id skips that slot.
	 */
	public static void paintSofts(Graphics g, int left, int mid, int right)
	{
		
		if (left >= 0)
		{
			gfx.paintAnimation(0, left, 0, 0, 208 - gfx.getHeight(left, 0), 0, g);
		}
		if (mid >= 0)
		{
			gfx.paintAnimation(0, mid, 0, (176 - gfx.getWidth(mid, 0))/2, 208 - gfx.getHeight(mid, 0), 0, g);
		}
		if (right >= 0)
		{
			gfx.paintAnimation(0, right, 0, 176 - gfx.getWidth(right, 0), 208 - gfx.getHeight(right, 0), 0, g);
		}
	}
	
	/**
	 * Draws one frame. Only the first active screen is drawn, in this order: tutorial pages, end
	 * screen, handover panel, ships panel, then the board. Any exception ends the frame silently.
	 */
	public void paint(Graphics g, boolean paintSofts)
	{
        try
		{
			g.setClip(0, 0, 176, 208);        
			paintBackground(g);
			int _posX = 9;
			int _posY = MainCanvas.UP_SPACE;
			int _width = 176 - 2*_posX;
			int _height = 208 - MainCanvas.UP_SPACE - MainCanvas.DOWN_SPACE;
			if (paintTutorial1)
			{
				g.setColor(0);
				g.drawRect(_posX - 1, _posY - 1, _width + 1, _height + 1);
				g.setColor(0xA9ACB3);
				g.setColor(BACKGROUND_COLOR);
				g.fillRect(_posX, _posY, _width, _height);
				
				tutorial1.paint(g, 0, 0);
				if (paintSofts) paintSofts(g, GFX_SOFT_OK, MainCanvas.SOFT_NULL, GFX_SOFT_MENU);
			}
			else if (paintTutorial2)
			{
				g.setColor(0);
				g.drawRect(_posX - 1, _posY - 1, _width + 1, _height + 1);
				g.setColor(0xA9ACB3);
				g.fillRect(_posX, _posY, _width, _height);
				tutorial2.paint(g, 0, 0);	
				if (paintSofts) paintSofts(g, GFX_SOFT_OK, MainCanvas.SOFT_NULL, GFX_SOFT_BACK);
			}
			else if (paintGameOver)
			{
				paintGratulations(g);
				
				if (paintSofts) paintSofts(g, GFX_SOFT_OK, MainCanvas.SOFT_NULL, GFX_SOFT_MENU);
			}
			else if (paintPlayer)
			{
				// The handover panel is drawn over the board, with a frame sized to six text
				// lines.
				paintBoard(g);				
				paintShips(g);
				
				int _h = BPFontReader.getFontHeight(TEXT_BATTLE_NOW_MOVES) + 8;
				
				int _hw = _h*6;
				g.setColor(BACKGROUND_COLOR);
				int space = 10;
				int _border = 5;

				//narozniki ramki
        		g.drawImage(gfx.animationImage[MainCanvas.MENU_BACKGROUND_LEFT_UP], space - _border, MainCanvas.UP_SPACE - _border, 0);
        		g.drawImage(gfx.animationImage[MainCanvas.MENU_BACKGROUND_LEFT_DOWN], space - _border, MainCanvas.UP_SPACE + _hw + _border, Graphics.BOTTOM|Graphics.LEFT);
        		
        		g.drawImage(gfx.animationImage[MainCanvas.MENU_BACKGROUND_RIGHT_UP], 176 - space + _border, MainCanvas.UP_SPACE - _border, Graphics.TOP|Graphics.RIGHT);        		
        		g.drawImage(gfx.animationImage[MainCanvas.MENU_BACKGROUND_RIGHT_DOWN], 176 - space + _border, MainCanvas.UP_SPACE + _hw + _border, Graphics.BOTTOM|Graphics.RIGHT);
				
				int iW = gfx.animationImageWidth[MainCanvas.MENU_BACKGROUND_LEFT_UP];
				int iW2 = gfx.animationImageWidth[MainCanvas.MENU_BACKGROUND_UP];
				int nW = (176 - 2*space - 2*iW + 2*_border)/iW2+1;
		        
		    	for (int i = 0; i < nW; i ++)
		    	{
		    		g.drawImage(gfx.animationImage[MainCanvas.MENU_BACKGROUND_UP], space + iW + i*iW2 - _border, MainCanvas.UP_SPACE - _border, 0);
		    		g.drawImage(gfx.animationImage[MainCanvas.MENU_BACKGROUND_DOWN], space + iW + i*iW2 - _border, MainCanvas.UP_SPACE + _hw + _border, Graphics.BOTTOM|Graphics.LEFT);       		
		    	}
		        
		        iW = gfx.animationImageHeight[MainCanvas.MENU_BACKGROUND_LEFT_UP];
				iW2 = gfx.animationImageHeight[MainCanvas.MENU_BACKGROUND_LEFT];
				nW = (_hw - 2*iW + 2*_border)/iW2+1;
        		
		    	for (int i = 0; i < nW; i ++)
		    	{
		    		g.drawImage(gfx.animationImage[MainCanvas.MENU_BACKGROUND_LEFT], space - _border, MainCanvas.UP_SPACE + iW + i*iW2 - _border, 0);        		
		    		g.drawImage(gfx.animationImage[MainCanvas.MENU_BACKGROUND_RIGHT], 176 - space + _border, MainCanvas.UP_SPACE + iW + i*iW2 - _border, Graphics.TOP|Graphics.RIGHT);
		    	}
				
				// The cursor returns to the corner for whoever plays next.
				cursorPosX = 0;
				cursorPosY = 0;
				if (gameState == STATE_SHIP_SET)
				{
					BPFontReader.drawGraphicTextLine(TEXT_BATTLE_PLAYER1 + player, 0, 88, _posY + 2*_h, g, Graphics.HCENTER);
					BPFontReader.drawGraphicTextLine(TEXT_SET_YOUR_SHIPS, 0, 88, _posY + 5*_h, g, Graphics.HCENTER);
				} else
				{
					// Any state other than placement becomes firing here, so the incoming player
					// starts on the firing view even after the previous one left the board in ship
					// view. The switch happens while painting.
					gameState = STATE_FIRING;
					
					BPFontReader.drawGraphicTextLine(TEXT_BATTLE_NOW_MOVES, 0, 88, _posY + 2*_h, g, Graphics.HCENTER);
					BPFontReader.drawGraphicTextLine(TEXT_BATTLE_PLAYER1 + player, 0, 88, _posY + 3*_h, g, Graphics.HCENTER);
				}
				if (paintSofts) paintSofts(g, GFX_SOFT_OK, MainCanvas.SOFT_NULL, GFX_SOFT_MENU);
			}
			else if (paintRamainingShips)
			{
				_posY = REMAINING_CARTOON_Y;
				_height = 208 - MainCanvas.DOWN_SPACE - _posY;

				g.setColor(BACKGROUND_COLOR);
				int space = 10;
				int _border = 5;
				g.fillRect(space + _border, REMAINING_CARTOON_Y + _border, 176 - 2*space - 2*_border, _height - 2*_border);
				
				//narozniki ramki
				g.drawImage(gfx.animationImage[MainCanvas.MENU_BACKGROUND_LEFT_UP], space - _border, REMAINING_CARTOON_Y - _border, 0);
        		g.drawImage(gfx.animationImage[MainCanvas.MENU_BACKGROUND_LEFT_DOWN], space - _border, REMAINING_CARTOON_Y + _height + _border, Graphics.BOTTOM|Graphics.LEFT);
        		
        		g.drawImage(gfx.animationImage[MainCanvas.MENU_BACKGROUND_RIGHT_UP], 176 - space + _border, REMAINING_CARTOON_Y - _border, Graphics.TOP|Graphics.RIGHT);        		
        		g.drawImage(gfx.animationImage[MainCanvas.MENU_BACKGROUND_RIGHT_DOWN], 176 - space + _border, REMAINING_CARTOON_Y + _height + _border, Graphics.BOTTOM|Graphics.RIGHT);
				
				int iW = gfx.animationImageWidth[MainCanvas.MENU_BACKGROUND_LEFT_UP];
				int iW2 = gfx.animationImageWidth[MainCanvas.MENU_BACKGROUND_UP];
				int nW = (176 - 2*space - 2*iW + 2*_border)/iW2+1;
		        
		    	for (int i = 0; i < nW; i ++)
		    	{
		    		g.drawImage(gfx.animationImage[MainCanvas.MENU_BACKGROUND_UP], space + iW + i*iW2 - _border, REMAINING_CARTOON_Y - _border, 0);
		    		g.drawImage(gfx.animationImage[MainCanvas.MENU_BACKGROUND_DOWN], space + iW + i*iW2 - _border, REMAINING_CARTOON_Y + _height + _border, Graphics.BOTTOM|Graphics.LEFT);       		
		    	}
		        
		        iW = gfx.animationImageHeight[MainCanvas.MENU_BACKGROUND_LEFT_UP];
				iW2 = gfx.animationImageHeight[MainCanvas.MENU_BACKGROUND_LEFT];
				nW = (_height - 2*iW + 2*_border)/iW2+1;
        		
		    	for (int i = 0; i < nW; i ++)
		    	{
		    		g.drawImage(gfx.animationImage[MainCanvas.MENU_BACKGROUND_LEFT], space - _border, REMAINING_CARTOON_Y + iW + i*iW2 - _border, 0);        		
		    		g.drawImage(gfx.animationImage[MainCanvas.MENU_BACKGROUND_RIGHT], 176 - space + _border, REMAINING_CARTOON_Y + iW + i*iW2 - _border, Graphics.TOP|Graphics.RIGHT);
		    	}
				
				g.setColor(0);
				g.setColor(0xA9ACB3);
				if (gameMode == MODE_DIAGRAM)
				{
					BPFontReader.drawGraphicTextLine(TEXT_BATTLESHIPS, 0, 88, _posY + 5, g, Graphics.HCENTER);
				}
				else
				{
					BPFontReader.drawGraphicTextLine(TEXT_REMAINING_SHIPS, 0, 88, _posY + 5, g, Graphics.HCENTER);
				}
												
				g.setColor(BACKGROUND_COLOR);				
				// A 4 by 7 grid with sample ships of length 1, 2, 3 and 4 on rows 0, 2, 4 and 6,
				// right-aligned; the matching count is drawn at column 6 of each row.
				for (int i = 0; i < 4; i ++)
				{
					for (int j = 0; j < 7; j ++)
					{
						g.fillRect(_posX + 20 + i*fieldSizeX, _posY + 30 + j*fieldSizeY, fieldSizeX, fieldSizeY);
					}
				}
				
				g.setColor(0);
				for (int i = 0; i <= 4; i ++)
				{
					g.drawLine(_posX + 20 + i*fieldSizeX, _posY + 30, _posX + 20 + i*fieldSizeX, _posY + 30 + 7*fieldSizeY);
				}
				for (int j = 0; j <= 7; j ++)
				{
					g.drawLine(_posX + 20, _posY + 30 + j*fieldSizeY, _posX + 20 + 4*fieldSizeX, _posY + 30 + j*fieldSizeY);
				}
				
				gfx.paintAnimation(0, GFX_SHIP_ONE, 0, _posX + 20 + 3*fieldSizeX, _posY + 30 + 0*fieldSizeY, 0, g);
				
				gfx.paintAnimation(0, GFX_SHIP_LEFT, 0, _posX + 20 + 2*fieldSizeX, _posY + 30 + 2*fieldSizeY, 0, g);
				gfx.paintAnimation(0, GFX_SHIP_RIGHT, 0, _posX + 20 + 3*fieldSizeX, _posY + 30 + 2*fieldSizeY, 0, g);
				
				gfx.paintAnimation(0, GFX_SHIP_LEFT, 0, _posX + 20 + 1*fieldSizeX, _posY + 30 + 4*fieldSizeY, 0, g);
				gfx.paintAnimation(0, GFX_SHIP_HORIZONTAL, 0, _posX + 20 + 2*fieldSizeX, _posY + 30 + 4*fieldSizeY, 0, g);
				gfx.paintAnimation(0, GFX_SHIP_RIGHT, 0, _posX + 20 + 3*fieldSizeX, _posY + 30 + 4*fieldSizeY, 0, g);
				
				gfx.paintAnimation(0, GFX_SHIP_LEFT, 0, _posX + 20 + 0*fieldSizeX, _posY + 30 + 6*fieldSizeY, 0, g);
				gfx.paintAnimation(0, GFX_SHIP_HORIZONTAL, 0, _posX + 20 + 1*fieldSizeX, _posY + 30 + 6*fieldSizeY, 0, g);
				gfx.paintAnimation(0, GFX_SHIP_HORIZONTAL, 0, _posX + 20 + 2*fieldSizeX, _posY + 30 + 6*fieldSizeY, 0, g);
				gfx.paintAnimation(0, GFX_SHIP_RIGHT, 0, _posX + 20 + 3*fieldSizeX, _posY + 30 + 6*fieldSizeY, 0, g);
				
				int _ship1 = 0;
				int _ship2 = 0;
				int _ship3 = 0;
				int _ship4 = 0;
				
				
				// Starts as the opponent of the current player, the side whose ships are counted
				// during firing.
				int _player = (player+1) & 1;
				if (gameMode == MODE_DIAGRAM)
				{
					// A diagram on 6 rows has 3, 2, 1 and 0 ships of lengths 1 to 4; any other
					// size uses the full set 4, 3, 2, 1 from SHIP_TYPE.
					switch (this.diagramSize)
					{
					case 6:
						_ship1 = 3;
						_ship2 = 2;
						_ship3 = 1;
						_ship4 = 0;
						break;
					
					default:
						_ship1 = 4;
						_ship2 = 3;
						_ship3 = 2;
						_ship4 = 1;
						break;
					}
				}
				else
				{
					// During placement the counts are ships still to place. With the 4-long and
					// one 3-long placed, the panel shows 4, 3, 1 and 0.
					if (gameState == STATE_SHIP_SET)
					{
						_player = player;
						_ship1 = 4;
						_ship2 = 3;
						_ship3 = 2;
						_ship4 = 1;
						if (ships[_player] != null)
						{
							for (int i = 0; i < ships[_player].length; i ++)
							{
								if (ships[_player][i] != null) 
								{
									switch (ships[_player][i].lenght)
									{
									case 1: _ship1 --; break;
									case 2: _ship2 --; break;
									case 3: _ship3 --; break;
									case 4: _ship4 --; break;
									}
								}
							}
						}
					}
					else 
					{
						// Outside placement, the opponent's ships that are not sunk are counted.
						for (int i = 0; i < ships[_player].length; i ++)
						{
							if (!ships[_player][i].isSunken())
							{
								switch (ships[_player][i].lenght)
								{
								case 1: _ship1 ++; break;
								case 2: _ship2 ++; break;
								case 3: _ship3 ++; break;
								case 4: _ship4 ++; break;
								}
							}
						}
					}
				}
				
				BPFontReader.drawGraphicTextLine(String.valueOf(_ship1), _posX + 20 + 6*fieldSizeX, 2 + _posY + 30 + 0*fieldSizeY, 0, BPFontReader.letterSpacing[0], g, Graphics.RIGHT);
				BPFontReader.drawGraphicTextLine(String.valueOf(_ship2), _posX + 20 + 6*fieldSizeX, 2 + _posY + 30 + 2*fieldSizeY, 0, BPFontReader.letterSpacing[0], g, Graphics.RIGHT);
				BPFontReader.drawGraphicTextLine(String.valueOf(_ship3), _posX + 20 + 6*fieldSizeX, 2 + _posY + 30 + 4*fieldSizeY, 0, BPFontReader.letterSpacing[0], g, Graphics.RIGHT);
				BPFontReader.drawGraphicTextLine(String.valueOf(_ship4), _posX + 20 + 6*fieldSizeX, 2 + _posY + 30 + 6*fieldSizeY, 0, BPFontReader.letterSpacing[0], g, Graphics.RIGHT);

				if (paintSofts) paintSofts(g, GFX_SOFT_OK, MainCanvas.SOFT_NULL, GFX_SOFT_MENU);
			}
			else
			{				
				// Draws the board, then either the shot animation or the cursor, then soft keys
				// and the header.
				if (gameMode == MODE_BATTLE)
				{
					paintBoard(g);
					paintShips(g);				
					
					if (paintShotAnim) paintShotAnim(g);
					else paintCursor(g);
					
					if (paintSofts)
					{
						if (gameState == STATE_SHIP_SET)
						{
							// The centre soft key mirrors what fire will do: set when the spot
							// is free, erase when it overlaps a ship, cancel when it only touches
							// one.
							if (testShipCellsFree(cursorPosX, cursorPosY, cursorVertical))
								{
									if(testShipPosition(cursorPosX, cursorPosY, cursorVertical))
									{
										paintSofts(g, GFX_SOFT_SHIP_ROTATE, GFX_SOFT_SHIP_SET, GFX_SOFT_MENU);
									}
									else 
									{
										paintSofts(g, GFX_SOFT_SHIP_ROTATE, GFX_SOFT_CANCEL, GFX_SOFT_MENU);
									}
								}							
								else paintSofts(g, GFX_SOFT_SHIP_ROTATE, GFX_SOFT_EREASE, GFX_SOFT_MENU);
						}
						else if (gameState == STATE_FIRING)	paintSofts(g, GFX_SOFT_SHIP_VIEW, GFX_SOFT_FIRE, GFX_SOFT_MENU);
						else if (gameState == STATE_SHIP_VIEW) paintSofts(g, GFX_SOFT_SHIP_FIRING, MainCanvas.SOFT_NULL, GFX_SOFT_MENU);
					}
					
					// The header is centred using the width of the first player's name for both
					// players.
					if (playerNum == 2)
					{	
						int wo = BPFontReader.getGraphicTextWidth(TEXT_BATTLE_PLAYER1, ALPHABET_IN_MENU) + 5;	
						BPFontReader.drawGraphicTextLine(TEXT_BATTLE_PLAYER1 + player, 0, (176 - wo)/2, 1, g, 0);
					}
					else
					{
						if (player == 0) 
						{
							int wo = BPFontReader.getGraphicTextWidth(TEXT_BATTLE_PLAYER1, ALPHABET_IN_MENU) + 5;	
							BPFontReader.drawGraphicTextLine(TEXT_BATTLE_PLAYER1 + player, ALPHABET_IN_MENU + 2, (176 - wo)/2, 0, g, 0);
						}
						else
						{
							int wo = BPFontReader.getGraphicTextWidth(TEXT_OPPONENT, ALPHABET_IN_MENU) + 5;	
							BPFontReader.drawGraphicTextLine(TEXT_OPPONENT, ALPHABET_IN_MENU, (176 - wo)/2, 1, g, 0);
						}
					}
				}
				else
				{					
					// Cursor and timer are hidden once the diagram has been revealed.
					paintBoardDiagram(g);					
					if(!paintSolvedDiagram)
					{
						paintCursorDiagram(g);
						paintDiagramTimer(g);
					}
					
					if (paintSofts) 
					{
						
						if(paintSolvedDiagram)paintSofts(g, GFX_SOFT_OK, MainCanvas.SOFT_NULL, GFX_SOFT_MENU);
						else paintSofts(g, GFX_SOFT_EREASE, GFX_SOFT_SHIP_WATER, GFX_SOFT_MENU);
					}
				}
				paintGui(g);
			}
		}
        catch(Exception e){}
  	}
	
	/**
	 * Fisher-Yates shuffle in place: each position i swaps with a random position from i to the
	 * last.
	 */
	void shuffle(int[] array)
	{
		for (int i = 0; i < array.length-1; i ++)
		{
			int r = MainCanvas.getRandom(i, array.length-1);
			
			int t = array[i];
			array[i] = array[r];
			array[r] = t; 
		}
	}
	/**
	 * Returns 0..n-1 in random order; shuffle(4) could give {2, 0, 3, 1}.
	 */
	int[] shuffle(int n)
	{
		int[] array = new int[n];
		for (int i = 0; i < n; i ++) array[i] = i; 
		shuffle(array);
		return array;
	}
}
