/*
 * Runs the game's shell on a full-screen canvas. A background thread paces frames, runs the
 * start-up stages and splash screens, turns stored key codes into actions and repaints. Input and
 * drawing go either to the active menu or to the running Game, depending on gameStage. Menus,
 * items and score tables are static fields built in initAll stages 5 to 7, so those stages must
 * finish before any menu code runs. Settings, best times with names and an optional saved game
 * share one record-store record, written by save and read back by load in the same order.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends FullCanvas
{

    /**
     * Loaded from "/mg.png" in the constructor. If loading throws, it stays null and paint skips
     * the framed picture on the more-games screen.
     */
    public Image moreIMG;
	public static final String nazwagry_rms = "Statki";
    public static final int MENU_ITEM_MARGIN = 15;
    /**
     * Top edge of the score frame drawn by paintEndTable; it is also the space above the table
     * that height calculations leave out.
     */
    public static int UP_SPACE = 65;
    public static final int MAIN_MENY_Y = 100;
    public static final int MENU_BACKGROUND_BORDER = 5;
    public static int logoOffset;
  	/**
  	 * Stays 0 until initAll stage 3 derives it from the height of the OK soft-key graphic.
  	 * paintEndTable subtracts it so a big table stops above the soft keys.
  	 */
  	public static int DOWN_SPACE = 0;
	public static int SIGN_X;
	public static int SIGN_Y;
	/**
	 * sX and sY are half of MX and MY (240 by 320), so anything drawn here with HCENTER or VCENTER
	 * anchors is centred on screen.
	 */
	public static final int sX = 120;
	public static final int sY = 160;

	/**
	 * lineSpacing and letterSpacing are both set in stage 1 to (menu font height + 4) / 8. A
	 * 12-pixel font gives 16 / 8 = 2.
	 */
	public static int lineSpacing;
	public static int letterSpacing;
	
	/**
	 * MENU and GAME are the two values of gameStage. MENU_STATE uses MENU or MORE_GAMES to pick
	 * between the normal menus and the more-games screen.
	 */
	public final static int MENU = 0;
	public final static int GAME = 1;	
	
	public static final int NORMAL = 0;
	public static final int MORE_GAMES = 101;
	
	/**
	 * initAll has stages 0 to 9. The thread calls initAll(loadingStage) once per frame; when it
	 * calls stage 10 (which does nothing), loadingStage > 9 clears isInit. The increment to 11
	 * then passes the loadingStage > 10 gate, so input is first handled in that same frame.
	 */
	public static final int NUM_LD_STAGES = 9; 
	/**
	 * Milliseconds each splash screen stays up. With three screens, the splash lasts at least 4.5
	 * seconds, and longer if loading has not finished.
	 */
	public static final int LOGO_TIME = 1500;
	/**
	 * Target frame period in the menu. The thread sleeps for whatever part of these 100 ms the
	 * frame's work did not use, about 10 frames per second.
	 */
	public static final long sleepTimeInMenu = 100;
    public static final String SOFTFILE = "/m";	
	public static final String highScoreText = "HIGHSCORE";
	/**
	 * Board-size labels indexed by the size value 0 to 2. They match the 6, 8 and 10 cell sides
	 * chosen in newGame and the first index of the score tables.
	 */
	public static final String[] sizeText = {"6X6","8X8","10X10"};
	public static final int ALPHABET_IN_MENU = 0;
	/**
	 * Which size table (0 to 2) the scores screen shows. LEFT and RIGHT cycle it with wrap-around
	 * in actionKeyPressed.
	 */
	public int scoresPainted;
	/**
	 * Cleared when the canvas is hidden. The next key press then restarts the music if sound is
	 * on, and that key does nothing else.
	 */
	boolean music_playing = true;
	public static boolean isMainMenuStarted = false;
	public MainThread mainThread = null;  // Thread to update the state of the game
	public static BPGameMIDlet midlet;                 // pointer to MIDlet class (to quit the game)
	public static MainCanvas canvas;                 // pointer to Canvas
	public static int anchor = Graphics.HCENTER;
	public static int MENU_Y;
	/**
	 * MENU_STATE is read only while gameStage is MENU. gameStage decides whether myAction, the key
	 * handlers and paint go to activeMenu or to game.
	 */
	public static int MENU_STATE        = MENU;
	public static int gameStage         = MENU;
	
	/**
	 * Indices into Game.gfx.animationImage and its width and height tables. The MENU_BACKGROUND
	 * entries are the corner and edge tiles of the frame drawn by paintEndTable and the more-games
	 * screen.
	 */
	public static final int MENU_ARROW_DOWN             = 0;
    public static final int MENU_ARROW_UP               = 1;
    public static final int MENU_LOGO                   = 2;
    public static final int MENU_BAR_LEFT               = 3;
    public static final int MENU_BAR_CENTER             = 4;
    public static final int MENU_BAR_RIGHT              = 5;
    public static final int MENU_BAR_SELECTED_LEFT      = 6;
    public static final int MENU_BAR_SELECTED_CENTER    = 7;
    public static final int MENU_BAR_SELECTED_RIGHT     = 8;
    public static final int MENU_BACKGROUND_DOWN        = 9;
    public static final int MENU_BACKGROUND_UP          = 10;
    public static final int MENU_BACKGROUND_RIGHT       = 11;
    public static final int MENU_BACKGROUND_LEFT        = 12;
    public static final int MENU_BACKGROUND_RIGHT_DOWN  = 13;
    public static final int MENU_BACKGROUND_LEFT_UP     = 14;
    public static final int MENU_BACKGROUND_LEFT_DOWN   = 15;
    public static final int MENU_BACKGROUND_RIGHT_UP    = 16;	
	
	
	public static final int MENU_INACTIVE_BAR = 75;

	public static Image background;

	/**
	 * The game choices read by newGame: diagram picks the mode, size and difficulty are 0 to 2,
	 * and players is 1 or 2 for battle mode. Menu selections set them before newGame runs.
	 */
	boolean diagram = true;
	int size = 0;
	int difficulty = 0;
	int players = 1;

	/**
	 * isInit stays true until every loading stage has run. isSplash stays true until the last
	 * splash screen has been reached and loading is done. Paint shows the splash while either is
	 * true.
	 */
	boolean isInit = true;		
	boolean isSplash = true;

	/**
	 * loadingStage is the next initAll stage to run. startStage records loadingStage at the moment
	 * the last splash screen appears, and stays -1 until then.
	 */
	int loadingStage = 0;
	int startStage = -1;

	/**
	 * logoStage counts up to SPLASH_SCREENS, one step every LOGO_TIME ms measured from
	 * logoStartTime.
	 */
	int logoStage = 0;
	long logoStartTime = 0;
	
	public static BPGraphics imgSplash;

    public final static int SOFT_NULL = -1;
    public final static int SPLASH_SCREENS = 3;	
	/**
	 * Raw code of the key currently held, set on press and reset to 0 on release.
	 */
	static int keyPressedInMenu = 0;

/**
 * Score tables indexed [size][difficulty]. recordValues holds a time in seconds, where 0 means no
 * result. The two string tables are its m:ss and m.ss forms, and recordValuesName holds the name
 * entered for that time.
 */
public static int [] [] recordValues =  new int [3] [3];
public static String [] [] recordValues2SendString =  new String [3] [3];
public static String [] [] recordValuesString = new String [3] [3];
public static String [] [] recordValuesName = new String [3] [3];


/**
 * Both flags are saved and loaded. While a flag is false, newGame asks the game to start with its
 * tutorial.
 */
public static  boolean battleTutorialPresented = false;
public static  boolean diagramTutorialPresented = false;


    /**
     * Shared by timeToString and timeToString2Send. Each call empties it first and returns a new
     * String built from it.
     */
    private static StringBuffer sb = new StringBuffer();
	
    /**
     * -1 means no language has been chosen yet. Stage 9 then offers the language menu before the
     * sound question.
     */
    public static int choosedLanguageID = -1;

	public static int NICK_MAX;
	
	boolean isNickSet = false;
	/**
	 * While true, every key press goes to nickBox, and getAction maps only the soft and cancel
	 * keys, so digit keys reach the text box as raw codes.
	 */
	static boolean enterNick = false;
	int keyNick = 0;
	
	public static TextBox nickBox;

	/**
	 * Set when the user confirms on the more-games screen, just before theEnd stops the
	 * application. linkRequest holds the WAP-1 application property read in the constructor.
	 */
	public boolean isLinkRequest = false;
	public static String linkRequest;
	public static String version;
	public static Game game;
	/**
	 * isGamePlaying is true while a game can be resumed. It is saved, and canResume returns it to
	 * decide whether starting a new game must be confirmed.
	 */
	static boolean isGamePlaying;
	static boolean toGameOver;
	static boolean toHiscore;
	
	/**
	 * Ends the current game. With a new best time it switches to name entry, otherwise it returns
	 * to the main menu. Either way it restarts menu music and saves, and because isGamePlaying is
	 * now false, the record holds no saved game.
	 */
	public static void gameOver(boolean _toHiscore)
	{
		toHiscore = _toHiscore;
		toGameOver = true;
		isGamePlaying = false;
		
		if (toGameOver)
		{
			gameStage = MENU;

			if  (toHiscore)
			{
				enterNick = true;
			}
			else
			{
				showMenu(mainMenu, null, 0);
			}
			toGameOver = false;
			playSound(0, true);
			
			save();
		}
	}

	
	/**
	 * Starts a game from the current choices. It closes the old game and its sound first, and asks
	 * for the tutorial only while the matching tutorial flag is still false.
	 */
	public void newGame()
	{
		game.close();
		stopSound();
		boolean tutorial = false;
		if (diagram)
		{
			if  (!diagramTutorialPresented)
			{
				tutorial = true;
			}

			int sizeXY=0;
			
			// Maps the size index to the board side: 0 gives 6, 1 gives 8 and 2 gives 10, so size
			// 1 starts an 8 by 8 diagram.
			if (size == 0)
				sizeXY=6;
			else if (size == 1)
				sizeXY=8;
			else if (size == 2)
				sizeXY=10;
			
			game.newGame(1, 1, difficulty, size, sizeXY, sizeXY, tutorial);
		}
		else
		{
			if  (!battleTutorialPresented)
				tutorial = true;

			// Battle games ignore the size and difficulty choices: they always pass size index 2
			// on a 10 by 10 board, with only the player count taken from the menu.
			game.newGame(0, players, 0, 2, 10, 10, tutorial);
		}

		save();
		gameStage = GAME;
		isGamePlaying = true;
		// Drops the key that chose the menu item so the first game frame does not act on it.
		clearKeys();
	}

	/**
	 * Reads the version and link properties, loads the splash graphics and starts the frame
	 * thread. Everything else is built later, by the thread, through initAll.
	 */
	public MainCanvas(BPGameMIDlet m)
	{
    super();
        setFullScreenMode(true);
	
		// Surrounds the MIDlet-Version property with " : " and a trailing space, ready to append
		// to other text.
		version = " : " + m.getAppProperty("MIDlet-Version") + " ";
		linkRequest =  m.getAppProperty("WAP-1");
		midlet = m;
		canvas = this;

		loadSplash();
			
		// Initialize resources
		MENU_STATE = MENU;
		enterNick = false;
			NICK_MAX=8;

		// The thread begins the frame loop at once. Until loading finishes, the loop only runs
		// init stages and repaints the splash.
		mainThread = new MainThread(this);

		mainThread.start();	
		
		try {
			moreIMG = Image.createImage("/mg.png");
		} catch (Exception e){}
	
	}
	/**
	 * The frame loop runs while isActive is true; theEnd clears it. canvasIsShown records whether
	 * setCanvasOff still has to run after the canvas is hidden.
	 */
	public boolean isActive = true;
	boolean canvasIsShown;

	/**
	 * The frame loop. Each pass sleeps to pace the frame, runs one init stage or the splash
	 * timing, handles stored keys and game logic, then repaints and waits for the paint.
	 */
	public static class MainThread extends Thread
	{
		private final MainCanvas owner;
		
		public MainThread(MainCanvas canvas)
		{
			owner = canvas;
		}
		/**
		 * In the menu this holds the time the last sleep ended. In a game it is a running clock
		 * that each frame advances by the measured delta.
		 */
		private long timeUsed;
		
		public void run()
		{
			owner.canvasIsShown = true;
			owner.logoStartTime = System.currentTimeMillis();
			while (owner.isActive)
			{
				if (owner.isShown())
				{
					int delta = 0;
					if (gameStage == MENU)
					{
						// timeUsed becomes the time the last frame's work took, and the sleep
						// covers the rest of the 100 ms, never less than 1 ms. For example, 30 ms
						// of work gives a 70 ms sleep. Game logic is still told 100 ms passed.
						timeUsed = System.currentTimeMillis() - timeUsed;
						try
						{
							Thread.sleep(sleepTimeInMenu - timeUsed > 1 ? sleepTimeInMenu - timeUsed : 1);
						}
						catch (InterruptedException e)
						{
						}
						delta = (int)sleepTimeInMenu;
						timeUsed = System.currentTimeMillis();
					}
					else
					{
						try
						{
							Thread.sleep(1);
						}
						catch (InterruptedException e)
						{
						}
						// During a game, delta is the real number of milliseconds since the
						// previous frame, so game timing follows the clock whatever the frame
						// rate.
						delta = (int)(System.currentTimeMillis() - timeUsed);
						timeUsed += delta;
					}

					owner.canvasIsShown = true;
					// One init stage per frame lets the splash repaint between stages instead of
					// freezing while everything loads.
					if (owner.isInit)
					{
						owner.initAll(owner.loadingStage);
						if ( owner.loadingStage > NUM_LD_STAGES)
						{
							owner.isInit = false;
						}
						owner.loadingStage++;
						// Keys pressed during loading are dropped so they do not act on the first
						// menu.
						owner.keyCodePressed = 0;
						owner.lastKeyCodePressed = 0;
					}
					if (owner.isSplash)
					{
						// Every LOGO_TIME ms the next splash screen is shown, until logoStage
						// reaches SPLASH_SCREENS. The last screen stays up until init has
						// finished, and only then is the splash released.
						if ( System.currentTimeMillis() - owner.logoStartTime > LOGO_TIME)
						{
							if (owner.logoStage < SPLASH_SCREENS)
								owner.logoStage++;
							owner.logoStartTime = System.currentTimeMillis();
							if (owner.logoStage == SPLASH_SCREENS && owner.startStage == -1)
								owner.startStage = owner.loadingStage;
						}
						if (owner.logoStage >= SPLASH_SCREENS && !owner.isInit)
						{
							owner.disposeSplash( );
							owner.isSplash = false;
						}
					}
					// Press, then frame logic, then release. A key pressed and released within one
					// frame is therefore still seen as pressed before it is seen as released.
					if (owner.loadingStage > NUM_LD_STAGES + 1)
					{
						{
							if (owner.keyCodePressed != 0)
							{
								owner.actionKeyPressed();
								owner.keyCodePressed = 0;
							}
							owner.myAction(delta);
							if (owner.keyCodeReleased != 0)
							{
								owner.actionKeyReleased();
								owner.keyCodeReleased = 0;
							}
                        }
					}
					// serviceRepaints waits until paint has finished, so the next update never
					// runs while a frame is being drawn.
					owner.repaint();
					owner.serviceRepaints();
				}
				else
				{
					// setCanvasOff runs once per hide, because it clears canvasIsShown. While
					// hidden, the loop only polls every 500 ms.
					if (owner.canvasIsShown)
					{
						owner.setCanvasOff();
					}
                    try
                    {
                        Thread.sleep(500);
                    }
                    catch (InterruptedException e)
                    {
                    }
				}
			}
			// Reached only after theEnd has cleared isActive. The thread then shuts the MIDlet
			// down itself.
			midlet.destroyApp( true );
            midlet.notifyDestroyed();
		}	
	}

		
	/**
	 * Puts the application in a quiet state when the canvas is hidden. After loading, it stops
	 * sound, lets go of held keys and, in a game, pauses into the in-game menu unless a tutorial
	 * is on screen. It also stops vibration and marks the music as stopped.
	 */
	protected void setCanvasOff()
	{
		if (loadingStage > NUM_LD_STAGES)
		{
			activeMenu.clearKeys();
			stopSound();

			int key = lastKeyCodePressed;
			keyCodePressed = 0;
			lastKeyCodePressed = 0; 
			
			clearKeys();
			// Feeds a release for the last held key, so name entry and keyPressedInMenu see it let
			// go. The clearKeys at the end then drops the stored release code.
			keyReleased(key);
			if (gameStage == GAME && !enterNick)
			{
				game.actionKeyReleased(0);
				if (!game.paintTutorial1 && !game.paintTutorial2)
				{
					game.setSolveRestartMenu();
					activeMenu = inGameMenu;
					activeMenu.show();
					gameStage = MENU;
				}
				  		
			}
		}			
		// A vibrate duration of 0 stops any vibration in progress.
		midlet.display.vibrate(0);
		canvasIsShown = false;
		music_playing = false;
		
		keyNick = 0;
		
		clearKeys();
	}
	
	protected void hideNotify()
	{
	}
	
	protected void showNotify()
	{
		canvasIsShown = true;
	}
	
	/**
	 * Clearing isActive lets the frame thread leave its loop after the current pass and destroy
	 * the MIDlet. Sound is stopped and everything is saved first.
	 */
	public void theEnd()
	{
		isActive = false;
		stopSound();
		save();
	}
	/**
	 * Dots appended while the sending screen is shown. It grows by one dot per frame and is
	 * emptied on reaching five, so it shows 0 to 4 dots in a cycle of five menu frames.
	 */
	String uploadStr = ""; 
	/**
	 * Per-frame logic run by the thread between key press and key release handling. It covers the
	 * demo countdown, name entry, the upload animation, the upload result and then either the
	 * active menu or the game.
	 */
	public void myAction(int delta)
	{
            if (isDemo && isDemoActive)
            {
                // lDemoTime counts down in milliseconds. When it reaches 0 the demo stops for
                // good: isDemoActive becomes false, and the new-game item no longer starts
                // anything.
                lDemoTime -= delta;
               if (lDemoTime <= 0)
                {
                    isGamePlaying = false;
                    lDemoTime = 0;
                    isDemoActive = false;
                    gameStage = MENU;
                    showMenu(mainMenu, null, 0);
                }
            }
		if (enterNick)
		{
			nickBox.update(delta);
			
			nickBox.isKeyRepeated(keyNick);

		}
		if (activeMenu == sendingTxt)
		{
			uploadStr = uploadStr + ".";
			if (uploadStr.compareTo(".....") == 0)
			{
				uploadStr = "";
			}
		}
		
		// requestResult sets the flag from the upload thread, and the synchronized getter lets
		// this thread see it. A result equal to HTTPConnection.ACCEPTED shows the success text;
		// anything else shows the failure text.
		if (getIsResult())
		{
				
			if (result.compareTo(HTTPConnection.ACCEPTED) == 0)
			{
				activeMenu = sendSuccesTxt;
				activeMenu.show();
			}
			else
			{
				activeMenu = sendFailedTxt;
				activeMenu.show();
			}
            isResult= false;

		}
		
				
		if (gameStage == MENU)
		{
			activeMenu.run();
		}
		else
			game.myAction(delta);
	}

    public static boolean isDemoActive = true;

    public static boolean isDemo = false;
    public static long lDemoTime= 60000;

	/**
	 * Written by the key callbacks and consumed by the frame thread, where 0 means nothing
	 * pending. Only the latest press and release are kept between frames.
	 */
	int keyCodePressed = 0;
	int lastKeyCodePressed = 0;
	int keyCodeReleased = 0;
    
  
	
	/**
	 * Forgets pending key events so that a key which opened a screen does not also act on it.
	 */
	public void clearKeys()
	{
		keyCodePressed = 0;
		lastKeyCodePressed = 0;
		keyCodeReleased = 0;
	}
	
	/**
	 Called when key is pressed. Stores the key code for the main thread to process.
	 @param key pressed key code
	 */
	public void keyPressed(final int key)
	{
		
		keyCodePressed = key;
		lastKeyCodePressed = key;
		
		if (enterNick)
		{
			keyNick = keyCodePressed; 
		}
		keyPressedInMenu = keyCodePressed;
	}
	
	/**
	 * Stored for actionKeyReleased on the next frame. Name entry is told about the release at once
	 * so its key repeat stops.
	 */
	public void keyReleased(final int key)
	{
		keyCodeReleased = key;
		keyPressedInMenu = 0;
		
		if (enterNick)
		{
			nickBox.keyReleased();
		
			keyNick = 0;
		}
	}
	
	/**
	 * Handles one stored key press on the frame thread. The first key after a hide only restarts
	 * music. In name entry the key edits the name. In menus, a chain of screen and item checks
	 * picks the action, and most branches return at once. In a game the action goes to game.
	 */
	public void actionKeyPressed()
	{
		MenuItem x;
		int actionCode = getAction(keyCodePressed);
	
	
		// The sound question screen is excluded because there the key itself decides whether music
		// starts.
		if (!music_playing
			&& activeMenu != soundTxt)
		{
			if (sound.value>0)
				playSound(0, true);
			music_playing = true;
			clearKeys();
			return;
		}
			
		if (enterNick)
		{
			isNickSet = true;
			// Every key code goes to the text box, including the confirming soft key, before the
			// length limit and confirmation are checked.
			nickBox.wpisywanie(keyCodePressed);
			
			// Names are limited to NICK_MAX characters. An extra character is answered with
			// klawiszSOFT2, which deletes it.
			if (nickBox.getVisibleText().length() > NICK_MAX)
			{
				nickBox.wpisywanie(klawiszSOFT2);
			}
			// An empty name cannot be confirmed. A name is stored in the slot of the finished
			// game's size and difficulty, and the scores screen opens on game.iDiagramID.
			if (actionCode == actSOFT1)
			{
				if (nickBox.getVisibleText().length() > 0)
				{
					enterNick = false;
					recordValuesName[game.size][game.difficulty] = nickBox.getVisibleText();
					scoresPainted = game.iDiagramID;
					showMenu(scoresMenu, null, scoresPainted);
					activeMenu.selected = scoresPainted;
				}
			}
			activeMenu.show() ;
			return;
		}//	if (enterNick)
		
		if (gameStage == MENU)
		{
			// Confirming the "start new game?" text opens the game-type menu; showMenu always
			// gives newGameMenu the main menu as parent.
			if (activeMenu == newGameTxt && (actionCode == actSOFT1 || actionCode == actFIRE))
			{
				showMenu(newGameMenu, newGameTxt, 0);
				return;

			}
			else if (activeMenu==inGameMenu && actionCode == actSOFT2)
			{
				gameStage = GAME;
				return;
					
			}
			else if (MENU_STATE == MORE_GAMES && actionCode == actSOFT2)

			{
				MENU_STATE = MENU;
				return;
			}

			else if (MENU_STATE == MORE_GAMES && (actionCode == actFIRE || actionCode == actSOFT1))
			{
				isLinkRequest = true;
				theEnd();
				return;
			}

			else if (actionCode == actLEFT
					 && (activeMenu == settingsMenu
			|| activeMenu == inGameSettingsMenu))
			{
				// LEFT toggles the selected setting, like RIGHT and fire do. Sound switches music
				// on or off at once. Vibra gives a 300 ms buzz when turned on, and only the vibra
				// change is saved here.
				x = activeMenu.getSelected();
				if (x == sound)
				{
					if (sound.value == 1)
					{
						sound.value = 0;
						stopSound();
					}
					else
					{
						sound.value = 1;
						playSound(0, true);
					}
				}
				if (x == vibra)
				{
					if (vibra.value == 1)
						vibra.value = 0;
					else
					{
						vibra.value = 1;
						vibrate(300);
					}
					save();
				}
				return;
			}
			else if (actionCode == actRIGHT
					 && (activeMenu == settingsMenu
			|| activeMenu == inGameSettingsMenu))
			{
				// RIGHT gives the same toggle as LEFT, so either direction flips the two-value
				// items.
				x = activeMenu.getSelected();
				if (x == sound)
				{
					if (sound.value == 1)
					{
						sound.value = 0;
						stopSound();
					}
					else
					{
						sound.value = 1;
						playSound(0, true);
					}
				}
				if (x == vibra)
				{
					if (vibra.value == 1)
						vibra.value = 0;
					else
					{
						vibra.value = 1;
						vibrate(300);
					}
					save();
				}
				return;
			}
			else if (actionCode == actSOFT2)
			{
				// Back leaves the upload result for the scores screen. During the first-run
				// language choice (parent soundTxt) it is ignored. On the top menus it moves the
				// selection to the last item. Text screens handle it themselves, and any other
				// menu returns to its parent.
				if (activeMenu == sendSuccesTxt || activeMenu == sendFailedTxt)
				{
					activeMenu = scoresMenu;
					activeMenu.show();
				}
				else
					if (activeMenu == chooseLangMenu
							 && activeMenu.parent == soundTxt)
				{
					return;
					
				}
				
				else if (activeMenu == mainMenu
						 || activeMenu == inGameMenu)
				{
					activeMenu.setSelected(activeMenu.items.size() - 1);
				}
				else if (activeMenu instanceof TextMenu)
				{
					activeMenu.keyPressed(actionCode);
				}
				else
				{
					if (activeMenu.parent != null)
						activeMenu = activeMenu.parent;
					activeMenu.show();
				}
				return;
			}
			else  // fire / soft 1
			{
				if (actionCode == actFIRE || actionCode == actSOFT1)
				{
					// Fire and the left soft key run the screen-specific cases first; most of them
					// return. The rest reaches the item-based handling below.
					if (activeMenu == sendSuccesTxt|| activeMenu == sendFailedTxt)
					{	
						activeMenu = scoresMenu;
						activeMenu.show();
					}
					else if (activeMenu == sendQuestionTxt)
					{
						activeMenu = sendingTxt;
						activeMenu.show();
						sendToServer();
					}
					else
					{
						
						// Confirming on the scores screen while any result exists asks whether to
						// upload, and the question returns to the scores screen.
						if (activeMenu == scoresMenu && isHScoreSend)
						{
							activeMenu = sendQuestionTxt;
							activeMenu.show();
							activeMenu.parent = scoresMenu;
						}
						// After a language is chosen, first-run flow continues to the sound
						// question. From settings it returns to the settings menu, with 100
						// telling showMenu to keep the current selection.
						if (activeMenu == chooseLangMenu &&
							(actionCode == actFIRE || actionCode == actSOFT1))
						{
							setLanguage(activeMenu.selected, false);
							save();
							if (activeMenu.parent != settingsMenu)
							{
								showMenu(soundTxt, null, 0);
							}
							else
								if (activeMenu.parent == settingsMenu)
							{
								showMenu(activeMenu.parent, null, 100);
							}

							return;
						}
						else if (activeMenu == inGameMenu)
						{
							x = activeMenu.getSelected();
							
							if	(x == menu)
							{
								activeMenu = exitToMain;
								return;

							}
						}

						else if (activeMenu == exitToMain)
						{
							activeMenu = mainMenu;
							activeMenu.show();
							return;
						}

						else if (activeMenu == exitMenu)
						{
							theEnd();
							return;
						}

						else if (activeMenu == solveDiagramTxt
							&& (actionCode == actFIRE || actionCode == actSOFT1))
						{
							// Solving ends the game as far as resuming goes, so isGamePlaying is
							// cleared.
							gameStage = GAME;
							clearKeys();
							game.solveDiagram();
							isGamePlaying = false;
							
							return;
						
						}

						else if (activeMenu == restartDiagramTxt
							&& (actionCode == actFIRE || actionCode == actSOFT1))
						{
							gameStage = GAME;
							clearKeys();
							game.restartDiagram();
							return;
						}
						
						else if ( activeMenu == soundTxt)
						{
							// Choosing yes on the sound question turns sound on and starts music.
							// Either answer then opens the main menu.
							if (actionCode == actFIRE || actionCode == actSOFT1)
							{
								sound.value = 1;
								playSound(0, true);
								music_playing = true;
							}
							else if (actionCode == actSOFT2)
							{
								sound.value = 0;
							}
							showMenu(mainMenu, null, 0);
							return;
						
						}


						else if (activeMenu == resetAsk)
						{
							// Resetting clears all nine score slots and saves before returning to
							// the menu that opened the question.
							defaultResults();
							save();
							showMenu(resetAsk.parent,
									 resetAsk.parent.parent, 0);
							return;
						}

						// Screens without a selected item, and disabled items, ignore the key.
						x = activeMenu.getSelected();
						if (x == null || !x.isActive)
							return;

						if (activeMenu == inGameMenu)
						{
							// Resume returns to the game with both key states cleared, so the key
							// that chose it does not reach the game. Other in-game items open
							// their submenus with inGameMenu as parent.
							if (x == resume)
							{
								gameStage = GAME;
								clearKeys();
								game.actionKeyReleased(0);
								game.clearKeys();
								clearKeys();
								return;
							}

							x.GoToNextMenu(inGameMenu);

							if (x == ingamesettings)
							{
								activeMenu.show();
							}

							if (x == menu)
							{
									playSound(0, true);

							}

							return;
						}
						else if (activeMenu == inGameSettingsMenu
								 || activeMenu == settingsMenu)
						{
							// Fire on a settings item gives the same toggles as LEFT and RIGHT.
							// The language and reset items open their own screens, and reset keeps
							// in-game and main settings apart as its parent.
							if (x == sound)
							{
								if (sound.value == 1)
								{
									sound.value = 0;
									stopSound();
								}
								else
								{
									sound.value = 1;
									playSound(0, true);
								}
								return;
							}
							else if (x == vibra)
							{
								if (vibra.value == 1)
									vibra.value = 0;
								else
								{
									vibra.value = 1;
									vibrate(300);
								}
								save();
								return;
							}
							else if (x == lang)
							{
								showMenu(chooseLangMenu, settingsMenu, 0);
								return;
							}
							else if (x == reset)
							{
								if (activeMenu == inGameSettingsMenu)
									x.GoToNextMenu(inGameSettingsMenu);
								else
									x.GoToNextMenu(settingsMenu);
								return;
							}
						}
						else if (activeMenu == byeTxt || activeMenu == exitMenu)
						{
							theEnd();
							return;
						}

						// Items for which GoToNextMenu returns false are handled here, by
						// identity. Items for which it returns true only record the choice they
						// stand for in the else branch.
						if (x.GoToNextMenu(null) == false)
						{
							if (x == resume)
							{
								gameStage = GAME;
								clearKeys();
								game.resumeSound();
							}
							else if (x == newGame)
							{
								// In demo mode, new game works only while the demo time lasts.
								// With a game to resume, the user is first asked to confirm
								// through newGameTxt.
								if (isDemo)
								{
									if (isDemoActive)
									{
										if (canResume())
										{
											showMenu(newGameTxt,
													 mainMenu, 0);
											activeMenu.MENU_OFFSET = 0;
											activeMenu.show();
										}
										else
											showMenu(newGameMenu,
													 mainMenu, 0);
									}
									return;
								}
								if (canResume())
								{
									showMenu(newGameTxt, mainMenu, 0);
									activeMenu.MENU_OFFSET = 0;
									activeMenu.show();
								}
								else
									showMenu(newGameMenu, mainMenu, 0);
							}
							else if (x == battleItem)
								showMenu(battleMenu, null, 0);
							else if (x == battle1PlayerItem)
							{
								// The battle items start a game at once; the level items start a
								// diagram game with the size chosen one menu earlier.
								diagram = false;
								players = 1;
								newGame();
							}
							else if (x == battle2PlayerItem)
							{
								diagram = false;
								players = 2;
								newGame();
							}
							else if (x == easyLevelItem)
							{
								difficulty = 0;
								newGame();
							}
							else if (x == mediumLevelItem)
							{
								difficulty = 1;
								newGame();
							}
							else if (x == hardLevelItem)
							{
								difficulty = 2;
								newGame();
							}
							else if (x == more)
							{	
								MENU_STATE = MORE_GAMES;
							}
							else
							{
								activeMenu.keyPressed(actionCode);
							}
						} //GoToNextMenu == false
						else
						{
							// Items that open a further menu record their choice: diagram mode,
							// board size, or which score table to show.
							if (x == diagramItem)
								diagram = true;
							else
							if (x == smallDiagramItem)
								size = 0;
							else
							if (x == mediumDiagramItem)
								size = 1;
							else
							if (x == bigDiagramItem)
								size = 2;
							else
							if (x == highScore1Item)
								scoresPainted = 0;
							else
							if (x == highScore2Item)
								scoresPainted = 1;
							else if (x == highScore3Item)
								scoresPainted = 2;
						}
					}

				}

				else
				{
					// On the scores screen LEFT and RIGHT cycle the shown table with wrap-around,
					// so 0 and LEFT gives 2, and 2 and RIGHT gives 0. Every non-fire key is still
					// passed to the menu.
					if (activeMenu == scoresMenu)
					{
						if (actionCode == actLEFT)
						{
							scoresPainted--;
							if (scoresPainted < 0 )
							{
								scoresPainted = 2;

							}
						}
						else if (actionCode == actRIGHT)
						{
							scoresPainted++;
							if (scoresPainted > 2 )
							{
								scoresPainted = 0;
							}	
						}
					}
					activeMenu.keyPressed(actionCode);
				}
			}
		
		} // end of if gameStage isGAME
		else
			game.actionKeyPressed(actionCode);
	}
	
	/**
	 * Sends the stored release to the menu or the game, following the same gameStage split as
	 * presses.
	 */
	public void actionKeyReleased()
	{
		int actionCode = getAction(keyCodeReleased);

		if (gameStage == MENU)
		{
		activeMenu.keyReleased(actionCode);
		}	
		else
				game.actionKeyReleased(actionCode);
	}
	
	/**
	 * Builds the application one stage per frame. The order matters: fonts and language (1), the
	 * game (2), layout from soft-key graphics (3), menus (5), the language list (6), items (7),
	 * saved data (8) and the first screen (9). Stage 0, stage 4 and any stage above 9 do nothing.
	 */
	public void initAll(int stage)
	{
	
		if (stage == 0 )
		{
		}	
		else if (stage == 1)
		{
			
		  	// Only the language id is read now, because the vibra item and the game do not exist
		  	// yet. The full load runs in stage 8.
		  	load(true);

	BPFontReader.init(midlet,false,true);
    int ahs =  BPFontReader.getFontHeightByAlphabetId(ALPHABET_IN_MENU);
		lineSpacing = (ahs + 4) / 8;
		letterSpacing = (ahs + 4) / 8;
			if (choosedLanguageID != -1)
				setLanguage(choosedLanguageID, true);
			else
			{
				setLanguage(0, true);
				// setLanguage stores the id it loads, so the id is put back to -1 to keep "not
				// chosen" for stage 9.
				choosedLanguageID = -1;
			}
		}
		else if (stage == 2)
		{
			game = new Game();
		}

		else if (stage == 3)
		{
			final int w = Game.gfx.getWidth(Game.GFX_SOFT_OK, 0);
			final int h = Game.gfx.getHeight(Game.GFX_SOFT_OK, 0);
								
			// Layout is derived from the OK soft key, animation Game.GFX_SOFT_OK of Game.gfx. For
			// example, a 40x20 frame gives SIGN_X 10, SIGN_Y 5 and DOWN_SPACE (20 + 5) * 5 / 4 = 31.
			SIGN_X = w / 4;
			SIGN_Y = w / 8;
			DOWN_SPACE = (h + SIGN_Y)*5/ 4;
		}
		
		else if (stage == 4)
		{
			
		}		
		else if (stage == 5)
		{
			// Parent links give the back key its target. The main and settings menus start
			// MAIN_MENY_Y pixels down, and the in-game menu starts at the top.
			mainMenu = new Menu(anchor, null);
						mainMenu.upSpace = MAIN_MENY_Y;

			
			newGameMenu = new Menu(anchor, mainMenu);
			
			battleMenu = new Menu(anchor, newGameMenu);
			diagramSizeMenu = new Menu(anchor, newGameMenu);
			diagramLevelMenu = new Menu(anchor,
										diagramSizeMenu);
				highScoreMenu = new Menu(anchor, mainMenu);
			
			helpMenu = new Menu(anchor, mainMenu);
			inHelpMenu = new Menu(anchor, inGameMenu);
			settingsMenu = new Menu(anchor, mainMenu);
						settingsMenu.upSpace = MAIN_MENY_Y;

			scoresMenu = new Menu(anchor, highScoreMenu);
			
			
			inGameMenu = new Menu(anchor, null);
	
			inGameMenu.setUpSpace(0);
			inGameSettingsMenu = new Menu(anchor, inGameMenu);
								sendQuestionTxt = new TextMenu(
			IDSendQuestion, scoresMenu,lineSpacing, 3, true);
				sendingTxt = new TextMenu(IDSending,
										  scoresMenu, lineSpacing, 3, true);
				sendSuccesTxt = new TextMenu(
			IDSendSucces, mainMenu, lineSpacing, 3, false);
				sendFailedTxt = new TextMenu(
			IDSendFailed, mainMenu, lineSpacing, 3, false);
			soundTxt = new TextMenu(IDSoundTxt, mainMenu, lineSpacing, 3, false);
			exitMenu = new TextMenu(IDByeTxt, mainMenu, lineSpacing, 3, false);
			exitToMain = new TextMenu(IDByeTxt, inGameMenu, lineSpacing, 3, false);	
			byeTxt = new TextMenu(IDByeTxt, exitMenu, lineSpacing, 3, false);
			aboutTxt = new TextMenu(IDAboutTxt, mainMenu, lineSpacing, 3, true);
			inHelpBattleTxt = new TextMenu(IDHelpBattleTxt, inHelpMenu, lineSpacing, 3, true);
			inHelpDiagramTxt = new TextMenu(IDHelpDiagramTxt, inHelpMenu, lineSpacing, 3, true);
			inHelpControlTxt = new TextMenu(IDHelpControlTxt, inHelpMenu, lineSpacing, 3, true);
			helpBattleTxt = new TextMenu( IDHelpBattleTxt, helpMenu, lineSpacing, 3, true);
			helpDiagramTxt = new TextMenu(IDHelpDiagramTxt, helpMenu, lineSpacing, 3, true);
			helpControlTxt = new TextMenu( IDHelpControlTxt, helpMenu, lineSpacing, 3, true);
			newGameTxt = new TextMenu( IDNewGameTxt, mainMenu, lineSpacing, 3, false);
			resetAsk = new TextMenu(IDResetAsk,settingsMenu, lineSpacing, 3, false);
			solveDiagramTxt = new TextMenu(IDSolveDiagramTxt, inGameMenu, lineSpacing, 3, false);
			restartDiagramTxt = new TextMenu(IDRestartDiagramTxt, inGameMenu, lineSpacing, 3, false);

			// The name box sits at the screen centre (sX, sY).
			nickBox = new TextBox(sX,sY,120,2,0,-1,3,false);
		}		
		
		else if (stage == 6)
		{
			initSound();
								
						chooseLangMenu = new Menu(anchor, null);
					chooseLangMenu.upSpace = MAIN_MENY_Y;

			// One item per available language, labelled with text ids 1000 and up in language
			// order.
			languages = new MenuItem[BPFontReader.getLangsNumber()];

			for (int i = 0; i < BPFontReader.getLangsNumber(); i++)
			{
				languages[i] = new MenuItem(1000 + i, null);
				chooseLangMenu.addItem(languages[i]);
			}

		}		
		else if (stage == 7)
		{

			// The resume, sound and vibra items are each added to two menus, so their state and
			// values are shared between them. Sound starts off and vibra on; stage 8 may load a
			// stored vibra value.
			resume = new MenuItem(IDContinue, null);
			newGame = new MenuItem(IDNewGame, null);
			settings = new MenuItem(IDSettings, settingsMenu);
						ingamesettings = new MenuItem(IDSettings, inGameSettingsMenu);

			help = new MenuItem(IDHelp, helpMenu);
			inHelp = new MenuItem(IDHelp, inHelpMenu);
			
			reset = new MenuItem(IDReset, resetAsk);
			scores = new MenuItem(IDScores, highScoreMenu);
			about = new MenuItem(IDAbout, aboutTxt);
			itemSolveDiagram = new MenuItem(IDSolveItemTxt, solveDiagramTxt);
				itemRestartDiagram = new MenuItem(IDRestartItemTxt, restartDiagramTxt);
			
			battleItem = new MenuItem(IDBattle, null);
			battle1PlayerItem = new MenuItem(ID1PlayerBattle, null);
			battle2PlayerItem = new MenuItem(ID2PlayerBattle, null);
			diagramItem = new MenuItem(IDDiagram, diagramSizeMenu);
			battleMenu.addItem(battle1PlayerItem);
			battleMenu.addItem(battle2PlayerItem);
			newGameMenu.addItem(battleItem);
			newGameMenu.addItem(diagramItem);
			smallDiagramItem = new MenuItem(sizeText[0], diagramLevelMenu);
			mediumDiagramItem = new MenuItem(sizeText[1], diagramLevelMenu);
			bigDiagramItem = new MenuItem(sizeText[2], diagramLevelMenu);
			diagramSizeMenu.addItem(smallDiagramItem);
			diagramSizeMenu.addItem(mediumDiagramItem);
			diagramSizeMenu.addItem(bigDiagramItem);
			easyLevelItem = new MenuItem(IDEasy, null);
			mediumLevelItem = new MenuItem(IDMedium, null);
			hardLevelItem = new MenuItem(IDHard, null);
			diagramLevelMenu.addItem(easyLevelItem);
			diagramLevelMenu.addItem(mediumLevelItem);
			diagramLevelMenu.addItem(hardLevelItem);
			highScore1Item = new MenuItem(sizeText[0], scoresMenu);
			highScore2Item = new MenuItem(sizeText[1], scoresMenu);
			highScore3Item = new MenuItem(sizeText[2], scoresMenu);
			highScoreMenu.addItem(highScore1Item);
			highScoreMenu.addItem(highScore2Item);
			highScoreMenu.addItem(highScore3Item);
			helpBattleItem = new MenuItem(IDBattle, helpBattleTxt);
			helpDiagramItem = new MenuItem(IDDiagram, helpDiagramTxt);
			helpControls = new MenuItem(IDControls, helpControlTxt);
				
			
			inHelpBattleItem = new MenuItem(IDBattle, inHelpBattleTxt);
			inHelpDiagramItem = new MenuItem(IDDiagram, inHelpDiagramTxt);
			inHelpControls = new MenuItem(IDControls, inHelpControlTxt);
			
			helpMenu.addItem(helpBattleItem);
			helpMenu.addItem(helpDiagramItem);
			helpMenu.addItem(helpControls);

			inHelpMenu.addItem(inHelpBattleItem);
			inHelpMenu.addItem(inHelpDiagramItem);
			inHelpMenu.addItem(inHelpControls);

				more = new MenuItem(IDMore, null);
	 			
			exit = new MenuItem(IDExit, exitMenu);
			sound = new MenuItem(IDSound, IDOn, 2);
			sound.value = 0;
			vibra = new MenuItem(IDVibra, IDOn, 2);
			vibra.value = 1;
			lang = new MenuItem(IDLang, chooseLangMenu);
			mainMenu.addItem(resume);
			mainMenu.addItem(newGame);
			mainMenu.addItem(settings);
			mainMenu.addItem(scores);
			mainMenu.addItem(help);
			mainMenu.addItem(about);
				mainMenu.addItem(more);
			mainMenu.addItem(exit);
			exitGame = new MenuItem(IDExitGame,exitMenu);
			menu = new MenuItem(IDMain,mainMenu);
			inGameMenu.addItem(resume);
				inGameMenu.addItem(itemRestartDiagram);
				inGameMenu.addItem(itemSolveDiagram);
			inGameMenu.addItem(ingamesettings);
			inGameMenu.addItem(inHelp);
			inGameMenu.addItem(menu);
			inGameMenu.addItem(exitGame);
			settingsMenu.addItem(sound);
			inGameSettingsMenu.addItem(sound);
			settingsMenu.addItem(vibra);
			inGameSettingsMenu.addItem(vibra);

			// The language item appears in settings only when more than one language exists.
			if (BPFontReader.getLangsNumber() > 1)
				settingsMenu.addItem(lang);
			settingsMenu.addItem(reset);
		}		
		else if (stage == 8)
		{
			// Defaults come first, so any slot the stored record does not fill keeps its
			// placeholder.
			defaultResults();
				load(false);	

		}		
		else if (stage == 9)
		{
			// First run with several languages opens the language menu, whose parent soundTxt
			// leads on to the sound question. Otherwise the sound question is the first screen.
			if (choosedLanguageID == -1)
			{
				if (BPFontReader.getLangsNumber() > 1)
				{
					showMenu(chooseLangMenu, soundTxt, 0);

				}
				else
				{
					showMenu(soundTxt, mainMenu, 0);
					
				}
			}
			else
			{
				
				showMenu(soundTxt, mainMenu, 0);
					
			}
		}
	}
	
	
	public void dispose()
	{
	}
	
	
	
	/**
	 * Makes item the screen that receives keys and draws. A null parent keeps the existing link,
	 * newGameMenu always gets mainMenu, and selected 100 keeps the current selection.
	 */
	public static void showMenu(Menu item, Menu parent, int selected)
	{
		activeMenu = item;
		if (parent != null)
		{
			if (item == newGameMenu)
				activeMenu.parent = mainMenu;
			else
				activeMenu.parent = parent;
		}
		if (selected != 100)
			activeMenu.selected = selected;
		activeMenu.show();
	}
	
	/**
	 * Loads the language's texts. At start-up that is all, since the menus do not exist yet.
	 * Later, every menu and text screen is updated so it shows the new texts.
	 */
	private void setLanguage(final int pLangID, final boolean onStart)
	{
		BPFontReader.loadLanguage(midlet, pLangID);
		
		choosedLanguageID = pLangID;
		if (onStart)
			return;
		chooseLangMenu.reset();
		
		mainMenu.update();
		inGameMenu.update();
		settingsMenu.update();
		inGameSettingsMenu.update();
		scoresMenu.update();
		exitMenu.update();
		exitToMain.update();
		aboutTxt.update();
		byeTxt.update();
		inHelpBattleTxt.update();
		inHelpDiagramTxt.update();
		inHelpControlTxt.update();
		helpBattleTxt.update();
		helpDiagramTxt.update();
		helpControlTxt.update();
		newGameTxt.update();
		newGameTxt.update();
		soundTxt.update();
		sendFailedTxt.update();
		sendQuestionTxt.update();
		sendSuccesTxt.update();
		sendingTxt.update();
		game.resetLanguage();
	
	}
	
	void loadSplash( )
	{
		imgSplash = new BPGraphics(midlet, "s", null );
		if (imgSplash == null)
			isSplash = false;
	}	
	
	void disposeSplash( )
	{
		if (imgSplash != null)
			imgSplash= null;
	}
	
	public static boolean canResume()
	{
		return isGamePlaying;
	}


	/**
	 * Turns seconds into minutes and zero-padded seconds: 125 gives "2:05" and 0 gives "0:00".
	 * Minutes are not padded or capped.
	 */
	public static String timeToString(final int time)
	{
		final int min = time / 60;
		final int sec = time % 60;
		sb.delete(0, sb.length());
		sb.append(min);
		sb.append(":");
		if (sec < 10)
			sb.append("0");
		sb.append(sec);
		return sb.toString();
	}
	

    /**
     * Same format with a dot for upload, so 125 gives "2.05".
     */
    public static String timeToString2Send(final int time)
    {
    	final int min = time / 60;
    	final int sec = time % 60;
    	sb.delete(0,sb.length());
    	sb.append(min);
    	sb.append(".");
    	if (sec < 10)
    		sb.append("0");
    	sb.append(sec);
    	return sb.toString();
    }
	
	/**
	 * Placeholders for empty slots. After load has run, an empty slot shows "0:00" instead,
	 * because load formats every stored time.
	 */
	public void defaultResults()
	{
		for (int i = 0; i < 3; i++)
		{
			for (int j = 0; j < 3; j++)
			{
				recordValues[i][j] =  0;
				recordValuesString [i] [j] = "--:--";
				recordValues2SendString [i] [j] = "--.--";
				recordValuesName [i] [j] = "";
				
			}
		}	
	}

public long timeUsed2 =0;
	/**
	 * Draws the current frame. The splash shows until loading and splash are both done; after that
	 * it draws menus, the more-games screen or the game, with name entry on top. The demo clock is
	 * drawn last.
	 */
	public void paint(Graphics g)
	{
	
		g.setClip(0,0, MX,MY);
		if( isSplash == false && isInit == false )
		{	
			if (gameStage == MENU )
			{
				if (MENU_STATE == MORE_GAMES)
				{
	
					// The more-games screen shows the logo, then, when the picture loaded, a frame
					// around it, the picture itself, and back and send soft keys.
					g.drawImage(Game.gfx.animationImage[MENU_LOGO], (MX - Game.gfx.animationImageWidth[MENU_LOGO]) / 2,
						logoOffset, Graphics.TOP
						| Graphics.LEFT);


 if (moreIMG != null)
        		{
    			//frame fill color
    			g.setColor(Game.BACKGROUND_COLOR);
    			int space = 10;
    			int _border = 3;
    			// The frame is the picture height plus four borders, centred vertically. A
    			// 100-pixel picture gives _hw 112 and _y (320 - 100) / 2 - 6 = 104.
    			int _hw = moreIMG.getHeight() + 4 * _border;
    			int _y = (MY - moreIMG.getHeight()) / 2 - 2 * _border;
    			g.fillRect(space + _border, _y + _border, MX - 2 * space - 2 * _border, _hw - 2 * _border);

    			g.drawImage(Game.gfx.animationImage[MENU_BACKGROUND_LEFT_UP], space - _border, _y - _border, 
					Graphics.LEFT | Graphics.TOP);
    			g.drawImage(Game.gfx.animationImage[MENU_BACKGROUND_LEFT_DOWN], space - _border, _y + _hw + _border, 
					Graphics.LEFT | Graphics.BOTTOM);

    			g.drawImage(Game.gfx.animationImage[MENU_BACKGROUND_RIGHT_UP], MX - space + _border, _y - _border, 
					Graphics.RIGHT | Graphics.TOP);
    			g.drawImage(Game.gfx.animationImage[MENU_BACKGROUND_RIGHT_DOWN], MX - space + _border, _y + _hw + _border, 
					Graphics.RIGHT | Graphics.BOTTOM);
				
    			int iW = Game.gfx.animationImageWidth[MENU_BACKGROUND_LEFT_UP];
    			int iW2 = Game.gfx.animationImageWidth[MENU_BACKGROUND_UP];

    			// One extra tile so the edge reaches the far corner instead of leaving a gap.
    			// Corner width 10 and tile width 16 give (240 - 20 - 20 + 6) / 16 + 1 = 13 tiles.
    			int nW = (MX - 2 * space - 2 * iW + 2 * _border) / iW2 + 1;
   
    	
    			for (int i = 0; i < nW; i++)
    			{
    				g.drawImage(Game.gfx.animationImage[MENU_BACKGROUND_UP], space + iW + i * iW2 - _border,
					_y  - _border, Graphics.LEFT | Graphics.TOP);
    				
    				g.drawImage(Game.gfx.animationImage[MENU_BACKGROUND_DOWN], space + iW + i * iW2 - _border, 
					 _y + _hw + _border, Graphics.LEFT
					| Graphics.BOTTOM);
    			}

                iW = Game.gfx.animationImageHeight[MENU_BACKGROUND_LEFT_UP];
    			iW2 = Game.gfx.animationImageHeight[MENU_BACKGROUND_LEFT];
    			// The side edges use the same count rule with heights, applied to the frame
    			// height.
    			nW = (_hw - 2 * iW + 2 * _border) / iW2 + 1;
    	
    			for (int i = 0; i < nW; i++)
    			{
    				g.drawImage(Game.gfx.animationImage[MENU_BACKGROUND_LEFT], space - _border, 
					_y + iW + i * iW2 - _border, Graphics.LEFT
					| Graphics.TOP);
    			}

    			for (int i = 0; i < nW; i++)
    			{
    				
    				g.drawImage(Game.gfx.animationImage[MENU_BACKGROUND_RIGHT], MX - space + _border, 
					 _y + iW + i * iW2 - _border, Graphics.RIGHT
					| Graphics.TOP);
    				
    			
       			}	
	
    			g.drawImage(moreIMG, (MX - moreIMG.getWidth()) / 2, (MY - moreIMG.getHeight()) / 2, 0);
    	
                }
               
				Game.paintSofts(g, SOFT_NULL, SOFT_NULL, Game.GFX_SOFT_BACK);
				Game.paintSofts(g, Game.GFX_SOFT_SEND, SOFT_NULL, SOFT_NULL);
			
				
				}
				if (MENU_STATE == MENU)
				{
				paintMenuBackground(g, false, false);
				
					// The logo is hidden behind the in-game menu. In-game menus are drawn over the
					// paused game board.
					if (activeMenu != inGameMenu)
					{
						g.drawImage(Game.gfx.animationImage[MENU_LOGO], (MX - Game.gfx.animationImageWidth[MENU_LOGO]) / 2,	logoOffset, Graphics.TOP| Graphics.LEFT);
					}
					if (activeMenu != inGameMenu
						&& activeMenu!= inGameSettingsMenu)
					{
					
						if (activeMenu == scoresMenu)
						{
							paintScores(scoresPainted, g);
						}
						else
						{
							g.setClip(0, 0, MX,
									  MY);
							activeMenu.paint(g, sX, MENU_Y);
							
							// The sending text is drawn again with the dot animation appended.
							if (activeMenu == sendingTxt)
								BPFontReader.drawComposedText(IDSending, ALPHABET_IN_MENU,
											uploadStr,sX,  MENU_Y,
											0, 0,
											g, Graphics.HCENTER);

							if (activeMenu == sendQuestionTxt)
								Game.paintSofts(g, Game.GFX_SOFT_OK, SOFT_NULL, SOFT_NULL);
						}
	
					}
					else
					{
						game.paint(g, false);
						activeMenu.paint(g, sX, MENU_Y);
					}
	
				}
			}
			else
			{
				game.paint(g, true);
			}

			// Name entry covers whatever was drawn before it with the game background and the text
			// box.
			if (enterNick == true)
			{
				game.paintBackground(g);
				nickBox.paint(g);
			}
		}
		else
		{
			// Splash screens: stage 0 draws image 0 at the top-left. Later stages centre one image
			// and put a second one one and a half of its heights above the bottom, so a 20-pixel
			// image is centred at y 290.
			if (imgSplash != null)
			{
				g.setColor(0xffffff);
				g.fillRect(0, 0, MX, MY);

				if( logoStage >= SPLASH_SCREENS)
				{
					imgSplash.drawImage(g, 2, 0, sX, sY,
							Graphics.HCENTER | Graphics.VCENTER);
					imgSplash.drawImage(g, 1, 0, sX, MY - imgSplash.getHeight(1) * 3 / 2, Graphics.HCENTER | Graphics.VCENTER);
					  
				}
				else
				if( logoStage == 1)
				{
					imgSplash.drawImage(g, 3, 0, sX, sY,
							Graphics.HCENTER | Graphics.VCENTER);
					imgSplash.drawImage(g, 4, 0, sX, MY - imgSplash.getHeight(4) * 3 / 2, Graphics.HCENTER | Graphics.VCENTER);
				} 
				else if (logoStage == 2)
				{

					imgSplash.drawImage(g, 2, 0, sX, sY,
							Graphics.HCENTER | Graphics.VCENTER);
					imgSplash.drawImage(g, 1, 0, sX, MY - imgSplash.getHeight(1) * 3 / 2, Graphics.HCENTER | Graphics.VCENTER);
					 } 
					else if (logoStage == 0)
					{
					imgSplash.drawImage(g, 0, 0, 0, 0, 0);
				}
			}
		}
		if (!isSplash && isDemo)
		{

			// Remaining demo time in whole seconds, shown as m:ss centred above the soft-key area.
			final int dt = (int)lDemoTime / 1000;
			String sDemoTime = timeToString(dt);
			g.setClip(0, 0, MX, MY);
			g.setColor(0xFFFFFF);
			int fontHeight = BPFontReader.getFontHeight(17);
			BPFontReader.drawGraphicTextLine(sDemoTime, MX / 2, MY - (fontHeight +
				Game.gfx.getHeight(Game.GFX_SOFT_OK, 0)) / 2, 0, -1, g, Graphics.HCENTER);
		}
	}
	
	/**
	 * Fills the menu background with the background image if set, otherwise with a flat colour.
	 */
	public static void paintMenuBackground(Graphics g, boolean force, boolean paintLevel)
	{
		if (background != null)
		{
			g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			g.setColor(0xefcead);
			g.fillRect(0 ,0 ,MX, MY);
		}
	}
	
	/**
	 * Draws the framed table behind the scores and returns its height. A big table is the full
	 * width, with height 7/8 of it capped to the space between UP_SPACE and DOWN_SPACE: 240 gives
	 * 210, unless that space is smaller. Otherwise the width starts at 180 and grows to the widest
	 * text plus a border.
	 */
	public static int paintEndTable(String[] endTableText,
					 final int alphabetId, final int letterSpacing, boolean big, Graphics g)
	{
	
		int _border = 5;
		int width;
		int height;
		

		
		//FIts in height, get maximum x
		if (big)
		{
			width = MX;
			height = width * 7 / 8;
			if (height > MY - UP_SPACE - DOWN_SPACE)
			{
				height = MY - UP_SPACE - DOWN_SPACE;
			}

		
		}
		//fits in width, increase  height
		else
		{
			width = 180;
			height = width * 3 / 4;
			for (int i = 0; i < endTableText.length; i++)
			{
				final int w = BPFontReader.getTextWidth(endTableText[i],
					alphabetId, letterSpacing) + _border;
				if (w > width)
				{
					width = w;
				}
			}
		}	
		final int w = width - 2 * _border;
		final int h = height - 2 * _border;
		final int posX = (MX - width) / 2;
		final int posY = (MY - UP_SPACE - DOWN_SPACE - height) / 2 + UP_SPACE;
			
		//frame fill color
		g.setColor(Game.BACKGROUND_COLOR);
		int space = 10;

		// The frame is drawn with a fixed 10-pixel margin on each side, starting at UP_SPACE; only
		// its height comes from the size calculation above.
		g.fillRect(space + _border, UP_SPACE + _border, MX - 2 * space - 2 * _border, height - 2 * _border);
		
		//draw frame
		

		g.drawImage(Game.gfx.animationImage[MENU_BACKGROUND_LEFT_UP], space - _border, UP_SPACE - _border, 
			Graphics.LEFT | Graphics.TOP);
		g.drawImage(Game.gfx.animationImage[MENU_BACKGROUND_LEFT_DOWN], space - _border, UP_SPACE + height + _border,
			Graphics.LEFT | Graphics.BOTTOM);

		g.drawImage(Game.gfx.animationImage[MENU_BACKGROUND_RIGHT_UP], MX - space + _border, UP_SPACE - _border, 
			Graphics.RIGHT | Graphics.TOP);
		g.drawImage(Game.gfx.animationImage[MENU_BACKGROUND_RIGHT_DOWN], MX - space + _border, UP_SPACE + height + _border,
			Graphics.RIGHT | Graphics.BOTTOM);
			
		int iW = Game.gfx.animationImageWidth[MENU_BACKGROUND_LEFT_UP];
		int iW2 = Game.gfx.animationImageWidth[MENU_BACKGROUND_UP];
		// One tile more than fits, so the top and bottom edges leave no gap before the right
		// corners.
		int nW = (MX - 2 * space - 2 * iW + 2 * _border) / iW2+ 1;
	

		for (int i = 0; i < nW; i++)
		{
			g.drawImage(Game.gfx.animationImage[MENU_BACKGROUND_UP], space + iW + i * iW2 - _border,
						UP_SPACE - _border, Graphics.LEFT | Graphics.TOP);

			g.drawImage(Game.gfx.animationImage[MENU_BACKGROUND_DOWN], space + iW + i * iW2 - _border, 
				 UP_SPACE + height + _border, Graphics.LEFT | Graphics.BOTTOM);
		

		}
		iW = Game.gfx.animationImageHeight[MENU_BACKGROUND_LEFT_UP];
		iW2 = Game.gfx.animationImageHeight[MENU_BACKGROUND_LEFT];
		nW = (height - 2 * iW + 2 * _border) / iW2+ 1;

		for (int i = 0; i < nW; i++)
		{
			g.drawImage(Game.gfx.animationImage[MENU_BACKGROUND_LEFT], space - _border, UP_SPACE + iW + i * iW2- _border,
						Graphics.LEFT | Graphics.TOP);

				
		}

		for (int i = 0; i < nW; i++)
		{
					
			g.drawImage(Game.gfx.animationImage[MENU_BACKGROUND_RIGHT], MX - space + _border, UP_SPACE
				+ iW + i * iW2 - _border, Graphics.RIGHT | Graphics.TOP);
					
	   	}
	
			
		return height;
	}				   
	
	/**
	 * Draws one size table: a title, the size label, and for each difficulty its label (text ids
	 * IDEasy, IDEasy + 1 and IDEasy + 2) with the name and time, or the time alone when no name is
	 * stored.
	 */
	public void paintScores(int scoresPainted, Graphics g)
	{
		paintEndTable(null, 0, 0, true, g);
		int h = BPFontReader.getFontHeightByAlphabetId(ALPHABET_IN_MENU);
		int offset = UP_SPACE;
		offset += 40;

		BPFontReader.getGraphicTextWidth(IDScores, ALPHABET_IN_MENU);
		BPFontReader.drawGraphicText(IDScores, MX / 2, offset,g, Graphics.HCENTER, letterSpacing);
		offset += h;
	
		BPFontReader.drawGraphicTextLine(sizeText[scoresPainted], MX / 2,
							   offset, 0, letterSpacing, g,Graphics.HCENTER);

		offset += 2 * h;
		for (int i = 0; i < 3; i++)
		{
			BPFontReader.drawGraphicTextLine(IDEasy + i,  0,  sX,  offset, g,  Graphics.HCENTER);
			offset += h;
			if (recordValuesName[scoresPainted][i].compareTo("") != 0)
				BPFontReader.drawGraphicTextLine(recordValuesName[scoresPainted][i] + "  " + recordValuesString [scoresPainted] [i] , MX / 2,
							   offset, 0, letterSpacing, g,Graphics.HCENTER);
			else
				BPFontReader.drawGraphicTextLine(recordValuesString [scoresPainted] [i] , MX / 2,
							   offset, 0, letterSpacing, g,Graphics.HCENTER);
			
			offset += 2 * h;
		}

		// isHScoreSend is only worked out while painting, so the upload question in
		// actionKeyPressed depends on the scores screen having been drawn.
		isHScoreSend = false;
		// any stored result can be sent
		for (int j = 0; j < 3; j++)
		{
			for (int i = 0; i < 3; i++)
			{
				if (recordValues [j] [i] != 0)
				{
					isHScoreSend = true;
					break;
				}
			}
		}	
		Game.paintSofts(g, SOFT_NULL, SOFT_NULL, Game.GFX_SOFT_BACK);

		if (isHScoreSend && !isDemo)
			Game.paintSofts(g, Game.GFX_SOFT_SEND, SOFT_NULL, SOFT_NULL);

	}
	public boolean isHScoreSend = false;
	/**
	 * The screen that receives menu keys and draws while gameStage is MENU. It is changed by
	 * showMenu or by direct assignment, and in the second case show may also be called.
	 */
	public static Menu activeMenu;
	public static TextMenu soundTxt;
	public static Menu mainMenu;
	public static Menu inGameMenu;
	public static Menu inGameSettingsMenu;
	public static MenuItem itemSolveDiagram;
	public static MenuItem itemRestartDiagram;
	public static TextMenu solveDiagramTxt;
	public static TextMenu restartDiagramTxt;
	/**
	 * Text ids looked up through BPFontReader. Several share a value (IDOn and IDMAX,
	 * IDHelpControlTxt and IDPlaydoTxt, IDPoint and IDSending), so each pair resolves to the same
	 * text.
	 */
	public static final int IDSolveItemTxt = 55;
	public static final int IDRestartItemTxt = 54;
	public static final int IDSolveDiagramTxt = 57;
	public static final int IDRestartDiagramTxt = 56;

	public static final int IDNewHighscoreTxt = 58;
	public static final int IDEnterNameTxt = 59;
	

	public static Menu battleMenu;
	public static Menu newGameMenu;
	public static Menu diagramLevelMenu;
	public static Menu diagramSizeMenu;
	public static Menu highScoreMenu;
	public static Menu helpMenu;
	public static Menu inHelpMenu;
	public static Menu settingsMenu;
	public static Menu scoresMenu;
	public static TextMenu exitMenu;
	public static TextMenu exitToMain;
	public static TextMenu aboutTxt;
	public static TextMenu byeTxt;
	public static TextMenu helpBattleTxt;
	public static TextMenu helpDiagramTxt;
	public static TextMenu helpControlTxt;
	public static TextMenu inHelpBattleTxt;
	public static TextMenu inHelpDiagramTxt;
	public static TextMenu inHelpControlTxt;
	public static TextMenu newGameTxt;
	
	
	public static MenuItem battleItem;
	public static MenuItem battle1PlayerItem;
	public static MenuItem battle2PlayerItem;
	public static MenuItem diagramItem;
	public static MenuItem easyLevelItem;
	public static MenuItem mediumLevelItem;
	public static MenuItem hardLevelItem;
	public static MenuItem smallDiagramItem;
	public static MenuItem mediumDiagramItem;
	public static MenuItem bigDiagramItem;
	public static MenuItem highScore1Item;
	public static MenuItem highScore2Item;
	public static MenuItem highScore3Item;
	
	public static MenuItem helpBattleItem;
	public static MenuItem helpDiagramItem;
	public static MenuItem helpControls;
	public static MenuItem inHelpBattleItem;
	public static MenuItem inHelpDiagramItem;
	public static MenuItem inHelpControls;
	
	public static MenuItem newGame;
	public static MenuItem resume;
	public static MenuItem menu;
	public static MenuItem settings;
	public static MenuItem ingamesettings;
	public static MenuItem reset;
	public static MenuItem help;
	public static MenuItem inHelp;
	public static MenuItem about;
	public static MenuItem scores;
	public static MenuItem more;
	public static MenuItem exit;
	public static MenuItem exitGame;
	public static MenuItem sound;
	public static MenuItem vibra;
	public static Menu chooseLangMenu;
	public static MenuItem[] languages;
	public static MenuItem lang;

	public static TextMenu sendQuestionTxt;
	public static TextMenu sendingTxt;
	public static TextMenu sendSuccesTxt;
	public static TextMenu sendFailedTxt;
	public static TextMenu resetAsk;
	
	public static final int IDLoading = 12;
	public static final int IDSoundTxt = 13;

	
	public static final int IDYes = 14;
	public static final int IDNo = 15;
	public static final int IDContinue = 16;
	public static final int IDNewGame = 17;
	public static final int IDSettings = 18;
	public static final int IDScores = 19;
	public static final int IDDiagram = 20;
	public static final int IDBattle = 21;
	public static final int ID1PlayerBattle = 22;
	public static final int ID2PlayerBattle = 23;
	public static final int IDEasy = 24;
	public static final int IDMedium = 25;
	public static final int IDHard = 26;
	public static final int IDHelp = 27;
	public static final int IDPlaydo = 28;
	public static final int IDAbout = 29;
	public static final int IDExit = 30;
	public static final int IDSound = 31;
	public static final int IDVibra = 32;
	public static final int IDReset = 33;
	public static final int IDLang = 34;
	public static final int IDMAX = 35;
	public static final int IDOn = 35;
	public static final int IDOff = 36;
	public static final int IDHelpBattleTxt = 37;
	public static final int IDHelpDiagramTxt = 38;
	public static final int IDVersion = 39;
	public static final int IDAboutTxt = 40;
	public static final int IDMain = 41;
	public static final int IDExitGame = 42;
	public static final int IDByeTxt = 43;
	public static final int IDResetAsk = 44;
	public static final int IDSendQuestion = 45;
	public static final int IDSending = 46;
	public static final int IDSendSucces = 47;
	public static final int IDSendFailed = 48;
	public static final int IDSend = 49;
	public static final int IDHomePage = 50;
	public static final int IDPlaydoTxt = 51;
	public static final int IDNewGameTxt = 52;
	public static final int IDHelpControlTxt = 51;
	public static final int IDMore = 61;
	public static final int IDControls = 62;
	
	public static final int IDPoint = 46;
	
	
	
	// actions
	public static final int actUP = 1;
	/**
	 * Action codes are distinct single bits, from actUP = 1 to actBACK = 8192. getAction returns
	 * one of them, or 0 for an unmapped key.
	 */
	public static final int actDOWN = 2;
	public static final int actLEFT = 4;
	public static final int actRIGHT = 8;
	public static final int actUP_LEFT = 16;
	public static final int actUP_RIGHT = 32;
	public static final int actDOWN_LEFT = 64;
	public static final int actDOWN_RIGHT = 128;
	
	public static final int actFIRE = 256;
	public static final int actFIRE2 = 512;
	public static final int actSOFT1 = 1024;
	public static final int actSOFT2 = 2048;
	public static final int actCancel = 4096;
	public static final int actBACK = 8192;

	
	public static int getProgressBarHeight()
	{
		// Always 120 / 10 = 12.
		int w = 120;
	
			return w / 10;
		
	}

	public static void drawProgressBar(Graphics g, int y, int pos, int maxPos, int color1, int color2, int color3)
	{
	}
	
	
	/**
	 * Maps a raw key code to one action. Soft, cancel and direction keys are compared by absolute
	 * value, so a code of 6 or -6 both give actSOFT1. During name entry only the soft and cancel
	 * keys are mapped.
	 */
	public int getAction(int code)
	{
		if (Math.abs(code) == Math.abs(klawiszSOFT1))
		{
			return actSOFT1; // left soft key
			
		}
		if (Math.abs(code) == Math.abs(klawiszSOFT2))
		{
			return actSOFT2; // right soft key
		}
		if (Math.abs(code) == Math.abs(KEY_CANCEL))
		{
			return actCancel; // clear
		}

		if (!enterNick)
		{
			if (Math.abs(code) == Math.abs(klawiszFIRE)
					|| Math.abs(code) == Math.abs(klawiszFive) || code == klawiszFive)
			
			{
				return actFIRE; // fire
			}
	
			if (Math.abs(code) == Math.abs(klawiszUP)
					|| Math.abs(code) == Math.abs(klawiszTwo) || code == klawiszTwo)
			{
				return actUP;
			}
			if (Math.abs(code) == Math.abs(klawiszDOWN)
					|| Math.abs(code) == Math.abs(klawiszEight) || code == klawiszEight)
			{
				return actDOWN;
			}
			if (Math.abs(code) == Math.abs(klawiszLEFT)
					|| Math.abs(code) == Math.abs(klawiszFour) || code == klawiszFour)
			{
				return actLEFT;
			}
			if (Math.abs(code) == Math.abs(klawiszRIGHT)
					|| Math.abs(code) == Math.abs(klawiszSix) || code == klawiszSix)
			{
				return actRIGHT;
			}
			if (code == 49)
			{
				return actUP_LEFT;
			}
			if (code == 51)
			{
				return actUP_RIGHT;
			}
			if (code == 55)
			{
				return actDOWN_LEFT;
			}
			if (code == 57)
			{
				return actDOWN_RIGHT;
			}
			if (code == 48)//zero
			{
				return actFIRE2;
			}
		
			
		}
		return 0;
	}
	
	
	/**
	 * The last connection built by sendToServer, and the thread that runs it.
	 */
	HTTPConnection httpConnection;
	private Thread httpThread;	
	
	private void sendToServer()
	{
		
		
		String wynik;
		String nickname = "";
		String diagramName;
		String diagramDiff;
	
		// j is the size and i the difficulty, matching the score arrays. For example, size 1,
		// difficulty 2 and time "1.05" give "MAXX/R/<name>/Battleships8h/1.05". Each entry's
		// connection is handed the one made before it, so one thread sends them all.
		httpConnection = null;
		for (int j = 0; j < 3; j++)
		{
			diagramName = "6";
			if (j == 1) diagramName = "8";
			if (j == 2) diagramName = "10";
		
			for (int i =0; i < 3; i++)
			{
				diagramDiff = "e/";
				if (i == 1 ) diagramDiff = "m/";
				if (i == 2) diagramDiff = "h/";
				
				// Only slots with a stored time are sent, each with its name and its dotted time
				// string.
				if (recordValues[j][i] != 0 )
				{
		
					wynik = recordValues2SendString[j][i];
					nickname = recordValuesName[j][i];
					httpConnection = new HTTPConnection(true,		"MAXX/R/" +nickname+ "/Battleships"+ diagramName + diagramDiff + wynik, httpConnection);
				}
			}
		}
		// The chain runs on its own thread, so the frame loop keeps animating the dots. The
		// outcome comes back through requestResult.
		httpThread = new Thread(httpConnection);
		httpThread.start();
	}
	
	boolean isResult = false;
	
	/**
	 * Called from the upload thread. It is synchronized with getIsResult, so the frame thread sees
	 * the flag after the result has been stored.
	 */
	public synchronized void requestResult(String result2)
	{
		result = result2;
		isResult = true;
					
	}

	String result;
	
	synchronized boolean getIsResult()
	{
		return isResult;
	}

	// settings, scores and the saved game are kept in a single record
	public static void save()
	{
		// The write order is the file format load expects: language id, vibra, two tutorial flags,
		// nine pairs of time and name by size then difficulty, isGamePlaying, a saved-game flag,
		// then any game data. Any change must be made in both methods.
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(baos);
		RecordStore rs = null;

		try
		{
			dos.writeInt(choosedLanguageID);

			dos.writeInt(vibra.value);
			
			dos.writeBoolean(battleTutorialPresented);
			dos.writeBoolean(diagramTutorialPresented);
			for (int i = 0; i < recordValues.length; i++)
			{
				for (int j = 0; j < recordValues[i].length; j++)
				{
					dos.writeInt(recordValues[i][j]);
					dos.writeUTF(recordValuesName[i][j]);
					
				}
						
			}
			dos.writeBoolean(isGamePlaying);
			// Game data is written only for a running game that Game allows to be saved, and never
			// in demo mode.
			if (isGamePlaying && game.canSave() && !isDemo)
			{
				dos.writeBoolean(true);
				game.saveGame(dos);
			}
			else
				dos.writeBoolean(false);
			rs = RecordStore.openRecordStore( nazwagry_rms , true );
			// Removes the record added last, assumed to have id getNextRecordID() - 1, so the
			// store keeps a single record.
			if ( rs.getNumRecords() != 0 )
				rs.deleteRecord( rs.getNextRecordID() - 1 );
	
			byte[] b = baos.toByteArray();
			rs.addRecord(b, 0, b.length);
			rs.closeRecordStore();
			dos.close();
			baos.close();
			b = null;
				
		}
		catch ( final Exception e )
		{
			// A store left open by a failed delete or add is closed again.
			try
			{
				// If the failure came before the store was opened, rs is null and the resulting
				// exception is ignored by the inner catch.
				rs.closeRecordStore();
			} catch (Exception e2)
			{
			}
		}
	}

	/**
	 * Reads the record written by save, in the same order. With onlyLanguage it stops after the
	 * language id. Any read failure leaves the fields read so far in place and the rest unchanged.
	 */
	public static void load( boolean onlyLanguage )
	{	
		byte[] b = null;
		RecordStore rs = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;

		
		try
		{
			rs = RecordStore.openRecordStore( nazwagry_rms, true );	
			
			
			if ( rs != null && rs.getNumRecords() > 0 )
			{
				int next = rs.getNextRecordID();
				b = rs.getRecord( next - 1 );
				bais = new ByteArrayInputStream( b );
				dis = new DataInputStream(bais);
				
				choosedLanguageID = dis.readInt();
				
				if (onlyLanguage)
				{
					dis.close();
					bais.close();
					rs.closeRecordStore();
					return;
				}
								
				vibra.value = dis.readInt();
						
				battleTutorialPresented = dis.readBoolean();
				diagramTutorialPresented = dis.readBoolean();
		
				for (int i = 0; i < recordValues.length; i++)
				{
					for (int j = 0; j < recordValues[i].length; j++)
					{
						recordValues[i][j] = dis.readInt();
						// Display and upload strings are rebuilt from each time, so a stored 0
						// becomes "0:00" and "0.00".
						recordValuesString[i][j] = timeToString(recordValues[i][j]);
						recordValues2SendString[i][j] = timeToString2Send(recordValues[i][j]);
						recordValuesName[i][j] = dis.readUTF();
					}
						
				}
		
				isGamePlaying = dis.readBoolean();
				boolean hasGame = dis.readBoolean();
				// Game data follows last in the record, so Game must already exist; initAll
				// creates it in stage 2, before the full load in stage 8.
				if (hasGame)
					game.loadGame(dis);
					
				dis.close();
				bais.close();
		}		
	}
		catch ( Exception e )
		{

		} finally
		{
			// Closing here also runs after the early return for onlyLanguage; exceptions from
			// closing are ignored.
			try
			{
				rs.closeRecordStore();
			} catch (Exception e)
			{
			}
		}		
	}

	static Random random = new Random();
	/**
	 * Returns a value from min to max, both included: 1 and 6 give 1 + |n| % 6.
	 */
	public static int getRandom(int min, int max)
	{
		return min + Math.abs(random.nextInt()) % (1 + max - min);		
	}

    public static final int SOUND_COUNT = 1;
    public static final int NONE = 100;	
    public static final int SOUND_LEVEL_LIMIT = 2;
	
	/**
	 * The one player in use. playSound replaces it and stopSound releases it.
	 */
	static Player playery = null;
	public static final int VIBRATION_TIME = 100;


	/**
	 * Fixed screen size used for all layout and clipping.
	 */
	public static final short MX = 240;
    public static final short MY = 320;

	/**
	 * Digit keys compared by their character codes. The negative codes below are the direction,
	 * fire and soft keys that getAction compares by absolute value.
	 */
	public static final int klawiszEight = '8';
	public static final int klawiszTwo = '2';
	public static final int klawiszFive = '5';
	public static final int klawiszSix = '6';
	public static final int klawiszFour = '4';


	
	public static final int klawiszUP = -1;
	public static final int klawiszDOWN = -2;
	public static final int klawiszLEFT = -3;
	public static final int klawiszRIGHT = -4;
	public static final int klawiszFIRE = -5;
	public static final int klawiszSOFT1 = -6;
	public static final int klawiszSOFT2 = -7;
	public static final int klawiszStar = '*';
	public static final int klawiszPound = '#';

	public static final int KEY_CANCEL = -8;

	public static final int NONE_KEY = 0;
	

	/**
	 * Plays resource "/" + nr + ".mid", so nr 0 loads "/0.mid". The previous player is stopped
	 * first, nothing plays while sound is off, a looped sound repeats 127 times, and any failure
	 * leaves no sound.
	 */
	public static void playSound(int nr, boolean looped)
	{
		try
		{
			stopSound();

			if (sound.value == 0)
				return;
			playery = null;
		
			{
				InputStream is = midlet.getClass().getResourceAsStream("/"+nr+".mid");
				playery = Manager.createPlayer(is, "audio/midi");
				if (looped)
				playery.setLoopCount(127);
				else
					playery.setLoopCount(1);
				playery.realize();
				playery.start();
			}
			
		} catch (final Exception e)
		{
		}
	}

	/**
	 * Stops, deallocates and closes the current player and clears the reference. playery is set to
	 * null inside the loop, so it runs at most once.
	 */
	public static void stopSound()
	{
		try
		{
			while (playery != null)
			{
				playery.stop();
				playery.deallocate();
				playery.close();
				playery = null;
			}	
		} catch (final MediaException me)
		{
		}	
	}

	public static void initSound()
	{
	}

	/**
	 * Vibrates only while the vibra setting is on; errors from the display are ignored.
	 */
	public static void vibrate( int time ) 
	{
		if (vibra.value > 0)
		{	
			try 
			{
				midlet.display.vibrate( time );
			}
			catch( Exception e )
			{
			}
		 }
	 }

	
}
