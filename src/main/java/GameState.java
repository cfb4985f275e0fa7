/*
 * Runs a full-screen canvas for a battleship game. A background thread loops over key events that
 * the canvas callbacks buffer, sends them either to the menu tree or to the Battle board, then
 * updates and repaints on each tick. Startup is spread over the first ticks through initStage
 * stages 0 to 9, which load settings and resources, build the menus and restore saved data while a
 * splash is shown. Static fields hold the menu graph, a 3x3 best-time table and the settings,
 * which saveGame and loadGame keep in one record of the "Statki" record store. gameMode chooses
 * menu (0) or board (1) handling for input, update and paint.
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
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameState
		extends FullCanvas {
	public Image bgImage;

	/**
	 * Top y of the framed panel drawn by drawPanel; drawBoardMenu also starts its first text row
	 * here.
	 */
	public static int menuTop = 45;

	public static int bannerY;

	/**
	 * Set in initStage stage 3 from the height of sprite frame 15, and subtracted from the panel
	 * height in drawPanel.
	 */
	public static int sectionHeight = 0;

	public static int cellPadding;

	/**
	 * listSpacing and rowGap are both (line height + 4) / 8, set in stage 1; for example a 20 px
	 * line gives 3.
	 */
	public static int listSpacing;

	public static int rowGap;

	/**
	 * Indexed by score table row 0..2; gives the labels of the difficulty and score-table items
	 * and the heading on scorePanel.
	 */
	public static final String[] shipLabels = {"", "", ""};

	/**
	 * Row of the score table that scorePanel shows; left and right keys wrap it within 0..2.
	 */
	public int selectedIndex;

	public static int panelY;

	/**
	 * Cleared by pauseGame; while false, the next key press only restarts music and is consumed.
	 */
	public boolean running = true;

	public Thread gameThread = null;

	public static BPGameMIDlet midlet;

	public static GameState instance;

	public static int panelKind = 1;

	/**
	 * 101 shows the bgImage overlay in paint, where the right soft key dismisses it and confirm
	 * quits; 0 is normal menu display.
	 */
	public static int menuCode = 0;

	/**
	 * 0 sends input, update and paint to currentMenu; 1 sends them to battleField.
	 */
	public static int gameMode = 0;

	public static Image backgroundImage;

	/**
	 * sizedBoard, difficulty, sizeOption and playerCount are set by the menu choices and read by
	 * prepareBoard.
	 */
	public boolean sizedBoard = true;
	public int difficulty = 0;
	public int sizeOption = 0;
	public int playerCount = 1;

	/**
	 * splashRunning stays true while initStage runs, once per frame; splashActive stays true until
	 * the splash images are dropped.
	 */
	public boolean splashRunning = true;
	public boolean splashActive = true;

	public int splashFrame = 0;
	public int splashEnd = -1;

	/**
	 * Advances by one every 1.5 s up to 3, and picks which splash frames paint draws.
	 */
	public int splashStage = 0;

	public long lastTickTime = 0L;
	public static SpriteSet splashScreen;

	/**
	 * Score table indexed [row][column], with each row matching a difficulty; shotResults holds
	 * seconds, and 0 marks an empty cell that is neither shown as a record nor submitted.
	 */
	public static int[][] shotResults = new int[3][3];
	public static String[][] shotScores = new String[3][3];
	public static String[][] shotTimes = new String[3][3];
	public static String[][] playerNames = new String[3][3];

	public static boolean sizeLocked;

	public static boolean tieBreak;

	/**
	 * Shared by formatTime and formatScore; each call clears it and returns a String from
	 * toString, so results from earlier calls stay intact.
	 */
	private static StringBuffer timeBuffer = new StringBuffer();

	/**
	 * Index passed to Draw.setLanguage and stored first in the record; -1 means no index has been
	 * chosen yet.
	 */
	public static int savedBoard = -1;

	/**
	 * Name entry keeps at most this many characters.
	 */
	public static int maxNameLength;

	public static boolean nameEntry = false;
	/**
	 * Key held down during name entry; update passes it to inputWidget.holdKey on each tick, and a
	 * release resets it to 0.
	 */
	public int heldKey = 0;
	public static TextInput inputWidget;
	public boolean quitRequested = false;

	public static String appVersion;
	public static Battle battleField;
	public static boolean gameActive;
	public static boolean startPending;
	public static boolean continueGame;

	/**
	 * Loop condition of gameThread; stopGame clears it, and the thread then destroys the MIDlet.
	 */
	public boolean threadAlive = true;
	/**
	 * Set when the canvas is shown and cleared by pauseGame, so hideNotify pauses only once for
	 * each time the canvas is shown.
	 */
	public boolean visible;
	/**
	 * Progress dots on the submitting screen; update adds one dot per tick and clears the string
	 * when it reaches five dots.
	 */
	public String nameInput = "";
	public static boolean timerRunning = true;
	public static boolean timedMode = false;
	/**
	 * Milliseconds left in timed mode; update subtracts each tick's elapsed time from it.
	 */
	public static long timeLeft = 60000L;
	/**
	 * pressedKey and releasedKey are filled by the event callbacks and used and cleared by the
	 * game thread, so key handling runs on that thread.
	 */
	public int pressedKey = 0;

	public int lastPressedKey = 0;

	public int releasedKey = 0;

	/**
	 * Set again on every drawBoardMenu call; true when any cell of the table holds a nonzero time.
	 */
	public boolean hasScores = false;

	public static Menu currentMenu;

	public static TextScreen helpList;
	public static Menu mainPanel;
	public static Menu gamePanel;
	public static Menu quickSettingsPanel;
	public static MenuItem newGameItem;
	public static MenuItem restartItem;
	public static TextScreen newGameList;
	public static TextScreen confirmList;
	public static Menu playersPanel;
	public static Menu modePanel;
	public static Menu sizePanel;
	public static Menu levelPanel;
	public static Menu labelPanel;
	public static Menu statsPanel;
	public static Menu resultPanel;
	public static Menu settingsPanel;
	public static Menu scorePanel;
	public static TextScreen exitList;
	public static TextScreen leaveGameList;
	public static TextScreen aboutList;
	public static TextScreen exitConfirmList;
	public static TextScreen statsListA;
	public static TextScreen statsListB;
	public static TextScreen statsListC;
	public static TextScreen resultListA;
	public static TextScreen resultListB;
	public static TextScreen resultListC;
	public static TextScreen overwriteList;
	public static MenuItem modeOneItem;
	public static MenuItem playersOneItem;
	public static MenuItem playersTwoItem;

	public static MenuItem levelRowItem;

	public static MenuItem sizeSmallItem;
	public static MenuItem sizeMediumItem;
	public static MenuItem sizeLargeItem;

	public static MenuItem difficultyEasyItem;

	public static MenuItem difficultyMediumItem;

	public static MenuItem difficultyHardItem;

	public static MenuItem labelAItem;

	public static MenuItem labelBItem;

	public static MenuItem labelCItem;

	public static MenuItem statsItemA;
	public static MenuItem statsItemB;
	public static MenuItem statsItemC;
	public static MenuItem resultItemA;
	public static MenuItem resultItemB;
	public static MenuItem resultItemC;

	public static MenuItem continueItem;

	public static MenuItem startItem;

	public static MenuItem quitItem;

	public static MenuItem gameItemA;

	public static MenuItem gameItemB;

	public static MenuItem cancelItem;

	public static MenuItem statsItem;

	public static MenuItem resultItem;

	public static MenuItem aboutItem;

	public static MenuItem scoreTablesItem;

	public static MenuItem helpItem;
	public static MenuItem backItem;
	public static MenuItem hintItem;
	public static MenuItem musicItem;
	public static MenuItem vibrationItem;
	public static Menu scoreListPanel;
	/**
	 * One entry per language in scoreListPanel, with text ids 1000 + index.
	 */
	public static MenuItem[] mapItems;
	public static MenuItem scoresItem;
	public static TextScreen submitPromptList;
	public static TextScreen submittingList;
	public static TextScreen submitSuccessList;
	public static TextScreen submitFailList;
	public static TextScreen cancelList;
	public ScoreSubmitter scoreSubmitter;
	private Thread submitThread;
	/**
	 * inputText and inputPending pass a submission reply to the game thread; setInputText sets
	 * them and update uses them.
	 */
	public String inputText;
	public boolean inputPending = false;

	public static Random random = new Random();
	public static Player[] midiPlayers;

	/**
	 * Returns to menu mode after a round. With enterName true it opens name entry instead of the
	 * main menu. It then restarts menu music and saves; because gameActive is already false, no
	 * board is written.
	 */
	public static void endGame(boolean enterName) {
		continueGame = enterName;
		startPending = true;
		gameActive = false;
		if (startPending) {
			gameMode = 0;
			if (continueGame) {
				nameEntry = true;
			} else {
				setScreen(mainPanel, null, 0);
			}
			startPending = false;
			playMusic(0, true);
			saveGame();
		}
	}

	/**
	 * Resets the board and starts a round with the chosen settings. A sized board maps difficulty
	 * 0, 1 or 2 to 6, 8 or 10 squares per side (difficulty 1 gives an 8x8 board); the other path
	 * always uses 10x10 with playerCount players.
	 */
	private void prepareBoard() {
		battleField.reset();
		stopMusic();
		boolean firstGame = false;
		if (sizedBoard) {
			tieBreak = false;
			if (!tieBreak) {
				firstGame = true;
			}
			int boardSize = 0;
			if (difficulty == 0) {
				boardSize = 6;
			} else if (difficulty == 1) {
				boardSize = 8;
			} else if (difficulty == 2) {
				boardSize = 10;
			}
			battleField.start(1, 1, sizeOption, difficulty, boardSize, boardSize,
					firstGame);
		} else {
			sizeLocked = false;
			if (!sizeLocked) {
				firstGame = true;
			}
			battleField.start(0, playerCount, 0, 2, 10, 10, firstGame);
		}
		saveGame();
		gameMode = 1;
		gameActive = true;
		// Dropping buffered keys stops the press that chose the menu item from reaching the board.
		clearInput();
	}

	public GameState(BPGameMIDlet midlet) {
		setFullScreenMode(true);
		String jadVersion = midlet.getAppProperty("MIDlet-Version");
		new StringBuffer(" : ").append(jadVersion).append(" ").toString();
		appVersion = midlet.getAppProperty("");
		GameState.midlet = midlet;
		instance = this;
		initSplash();
		menuCode = 0;
		nameEntry = false;

		maxNameLength = 8;

		// Game loop. On each pass while the canvas is shown it runs one loading stage, advances
		// the splash, handles the buffered press, updates, handles the buffered release and
		// repaints; when the canvas is hidden it pauses and polls.
		gameThread = new Thread() {
			private final GameState game;

			{
				game = GameState.this;
			}

			public final void run() {
				game.visible = true;
				game.lastTickTime = System.currentTimeMillis();
				while (game.threadAlive) {
					if (game.isShown()) {
						int iterationTime = 0;
						if (gameMode == 0) {
							// menus run at a fixed 100 ms tick
							startTime = System.currentTimeMillis() - startTime;
							try {
								// Only the sleep fills the tick. For example, 30 ms of work since
								// the last tick gives a 70 ms sleep; 99 ms or more falls back to 1
								// ms.
								Thread.sleep(100L - startTime > 1L ? 100L - startTime : 1L);
							} catch (InterruptedException interruptedexception) {
							}
							iterationTime = 100;
							startTime = System.currentTimeMillis();
						} else {
							try {
								Thread.sleep(1L);
							} catch (InterruptedException interruptedexception) {
							}
							// Board mode reports the real time since the last tick, sleep
							// included, and moves startTime by that same amount so no time is lost
							// between ticks.
							iterationTime = (int) (System.currentTimeMillis() - startTime);
							startTime += iterationTime;
						}
						game.visible = true;
						// Runs initStage for frames 0 to 10, one frame per tick. Keys pressed
						// during loading are thrown away.
						if (game.splashRunning) {
							game.initStage(game.splashFrame);
							if (game.splashFrame > 9) {
								game.splashRunning = false;
							}
							game.splashFrame++;
							game.pressedKey = 0;
							game.lastPressedKey = 0;
						}
						if (game.splashActive) {
							if (System.currentTimeMillis() - game.lastTickTime > 1500L) {
								if (game.splashStage < 3) {
									game.splashStage++;
								}
								game.lastTickTime = System.currentTimeMillis();
								if (game.splashStage == 3 && game.splashEnd == -1) {
									game.splashEnd = game.splashFrame;
								}
							}
							// The splash is dropped only after stage 3 has been shown and all
							// loading frames have run.
							if (game.splashStage >= 3 && !game.splashRunning) {
								GameState.clearSplash();
								game.splashActive = false;
							}
						}
						// Input and updates start only after frame 10, once every stage has built
						// its objects. The press is handled before update and the release after,
						// so a press and release inside one tick are still handled in that order.
						if (game.splashFrame > 10) {
							if (game.pressedKey != 0) {
								game.handleKeyAction();
								game.pressedKey = 0;
							}
							game.update(iterationTime);
							if (game.releasedKey != 0) {
								game.handleKeyRelease();
								game.releasedKey = 0;
							}
						}
						game.repaint();
						// serviceRepaints waits for paint to finish, so drawing never overlaps the
						// next iteration's state changes.
						game.serviceRepaints();
					} else {
						// While hidden, the canvas pauses once and then checks visibility every
						// 500 ms.
						if (game.visible) {
							game.pauseGame();
						}
						try {
							Thread.sleep(500L);
						} catch (InterruptedException e1) {
						}
					}
				}
				GameState.midlet.destroyApp(true);
				GameState.midlet.notifyDestroyed();
			}

			private long startTime;
		};

		gameThread.start();

		try {
			// Picture shown by the menuCode 101 overlay; if it fails to load, bgImage stays null
			// and paint skips the framed box.
			bgImage = Image.createImage("/mg.png");
		} catch (Exception exception) {
		}
	}

	/**
	 * Called when the canvas loses the screen. Only after frame 9, once menus exist, does it touch
	 * menus and the board. During board play outside name entry it releases board keys and, unless
	 * a dialog is open on the board, swaps to the pause panel in menu mode.
	 */
	public final void pauseGame() {
		if (splashFrame > 9) {
			currentMenu.onHide();
			stopMusic();
			pressedKey = 0;
			lastPressedKey = 0;
			int lastKey = lastPressedKey;
			clearInput();
			keyReleased(lastKey);
			if (gameMode == 1 && !nameEntry) {
				battleField.onKeyReleased(0);
				if (!(battleField.leftDialogOpen) && !(battleField.rightDialogOpen)) {
					battleField.updateButtons();
					currentMenu = gamePanel;
					currentMenu.show();
					gameMode = 0;
				}
			}
		}
		// A duration of 0 stops any vibration still running.
		midlet.display.vibrate(0);
		visible = false;
		running = false;
		heldKey = 0;
		clearInput();
	}

	public final void hideNotify() {
		if (visible) {
			pauseGame();
		}
	}

	public final void showNotify() {
		visible = true;
	}

	/**
	 * Ends the game loop, which then destroys the MIDlet; settings and the table are saved first.
	 */
	private void stopGame() {
		threadAlive = false;
		stopMusic();
		saveGame();
	}

	/**
	 * Advances one tick: countdown, name-entry widget, submission dots, a pending submission
	 * reply, and then either the current menu or the board.
	 */
	public final void update(int elapsed) {
		if (timedMode && timerRunning) {
			timeLeft -= elapsed;
			// When the countdown runs out, the round ends and the main menu shows; timeLeft is
			// held at 0 so the clock reads 0:00.
			if (timeLeft <= 0L) {
				gameActive = false;
				timeLeft = 0L;
				timerRunning = false;
				gameMode = 0;
				setScreen(mainPanel, null, 0);
			}
		}
		if (nameEntry) {
			inputWidget.update(elapsed);
			inputWidget.holdKey(heldKey);
		}
		if (currentMenu == submittingList) {
			nameInput = new StringBuffer(nameInput).append(".").toString();
			if (nameInput.compareTo(".....") == 0) {
				nameInput = "";
			}
		}
		if (inputPending) {
			// Only an exact match with this fixed reply string selects the success screen; any
			// other reply shows the failure screen. The switch runs here on the game thread, not
			// on the thread that sent the reply.
			currentMenu = (inputText.compareTo("INF/Wynik zostal wprowadzony.") == 0) ? submitSuccessList : submitFailList;
			currentMenu.show();
			inputPending = false;
		}
		if (gameMode == 0) {
			currentMenu.update();
		} else {
			battleField.update(elapsed);
		}
	}

	private void clearInput() {
		pressedKey = 0;
		lastPressedKey = 0;
		releasedKey = 0;
	}

	public final void keyPressed(int keyCode) {
		pressedKey = keyCode;
		lastPressedKey = keyCode;
		if (nameEntry) {
			heldKey = pressedKey;
		}
	}

	public final void keyReleased(int keyCode) {
		releasedKey = keyCode;
		if (nameEntry) {
			inputWidget.releaseKey();
			heldKey = 0;
		}
	}

	/**
	 * Runs once per buffered press. Key codes come from mapKeyCode: 1024 and 2048 are the two soft
	 * keys, 256 is fire, and 4 and 8 are left and right. Checks are ordered, and the first one
	 * that matches returns.
	 */
	public final void handleKeyAction() {
		int keyCode = mapKeyCode(pressedKey);
		// After a pause, the first key only resumes: music restarts if enabled, and the key is
		// consumed. The help screen is excluded.
		if (!running && currentMenu != helpList) {
			if (musicItem.value > 0) {
				playMusic(0, true);
			}
			running = true;
			clearInput();
			return;
		}
		if (nameEntry) {
			inputWidget.handleKey(pressedKey);
			// The raw key goes to the widget; when the text grows past maxNameLength (a ninth
			// character with the cap at 8), key -7 is sent straight after.
			if (inputWidget.getText().length() > maxNameLength) {
				inputWidget.handleKey(-7);
			}
			// The left soft key confirms only a non-empty name. The name is stored in the table
			// cell that battleField recorded, and scorePanel opens on that cell's row.
			if (keyCode == 1024 && inputWidget.getText().length() > 0) {
				nameEntry = false;
				playerNames[battleField.recordRow][battleField.recordColumn] = inputWidget.getText();
				selectedIndex = battleField.recordTable;
				setScreen(scorePanel, null, selectedIndex);
				currentMenu.selected = selectedIndex;
			}
			currentMenu.show();
			return;
		}
		if (gameMode == 0) {
			if (currentMenu == overwriteList && (keyCode == 1024 || keyCode == 256)) {
				setScreen(modePanel, overwriteList, 0);
				return;
			}
			if (currentMenu == gamePanel && keyCode == 2048) {
				gameMode = 1;
				return;
			}
			if (menuCode == 101 && keyCode == 2048) {
				menuCode = 0;
				return;
			}
			if (menuCode == 101 && (keyCode == 256 || keyCode == 1024)) {
				quitRequested = true;
				stopGame();
				return;
			}
			// Left arrow on a settings panel toggles the selected music or vibration item. Only
			// vibration changes are saved here, and the music setting is not part of the record.
			if (keyCode == 4 && (currentMenu == settingsPanel || currentMenu == quickSettingsPanel)) {
				MenuItem li;
				if ((li = currentMenu.getSelectedItem()) == musicItem) {
					if (musicItem.value == 1) {
						musicItem.value = 0;
						stopMusic();
					} else {
						musicItem.value = 1;
						playMusic(0, true);
					}
				}
				if (li == vibrationItem) {
					if (vibrationItem.value == 1) {
						vibrationItem.value = 0;
					} else {
						vibrationItem.value = 1;
						vibrate(300);
					}
					saveGame();
				}
				return;
			}
			// Right arrow does the same toggles as left arrow.
			if (keyCode == 8 && (currentMenu == settingsPanel || currentMenu == quickSettingsPanel)) {
				MenuItem li;
				if ((li = currentMenu.getSelectedItem()) == musicItem) {
					if (musicItem.value == 1) {
						musicItem.value = 0;
						stopMusic();
					} else {
						musicItem.value = 1;
						playMusic(0, true);
					}
				}
				if (li == vibrationItem) {
					if (vibrationItem.value == 1) {
						vibrationItem.value = 0;
					} else {
						vibrationItem.value = 1;
						vibrate(300);
					}
					saveGame();
				}
				return;
			}
			// Right soft key acts as back. Submission results return to scorePanel, the language
			// list opened from the help screen ignores it, the top-level panels jump to their last
			// item, and text screens handle the key themselves.
			if (keyCode == 2048) {
				if (currentMenu == submitSuccessList || currentMenu == submitFailList) {
					currentMenu = scorePanel;
					currentMenu.show();
					return;
				}
				if (currentMenu == scoreListPanel && currentMenu.parent == helpList) {
					return;
				}
				if (currentMenu == mainPanel || currentMenu == gamePanel) {
					currentMenu.select(currentMenu.items.size() - 1);
					return;
				}
				if (currentMenu instanceof TextScreen) {
					currentMenu.handleKey(keyCode);
					return;
				}
				if (currentMenu.parent != null) {
					currentMenu = currentMenu.parent;
				}
				currentMenu.show();
				return;
			}
			// Any key other than confirm or fire is navigation. On scorePanel, left and right
			// first move the shown row with wrap-around (row 0 going left becomes 2); the menu
			// then handles the key.
			if (keyCode != 256 && keyCode != 1024) {
				if (currentMenu == scorePanel) {
					if (keyCode == 4) {
						selectedIndex--;
						if (selectedIndex < 0) {
							selectedIndex = 2;
						}
					} else if (keyCode == 8) {
						selectedIndex++;
						if (selectedIndex > 2) {
							selectedIndex = 0;
						}
					}
				}
				currentMenu.handleKey(keyCode);
				return;
			}
			if (currentMenu == submitSuccessList || currentMenu == submitFailList) {
				currentMenu = scorePanel;
				currentMenu.show();
				return;
			}
			if (currentMenu == submitPromptList) {
				currentMenu = submittingList;
				currentMenu.show();
				submitScores();
				return;
			}
			// With scores recorded, confirming on scorePanel asks whether to submit them, and the
			// prompt's back target is scorePanel.
			if (currentMenu == scorePanel && hasScores) {
				currentMenu = submitPromptList;
				currentMenu.show();
				currentMenu.parent = scorePanel;
			}
			// Choosing a language applies and saves it. When opened from settings, the list
			// returns there with the selection kept (100); otherwise startup continues to the help
			// screen.
			if (currentMenu == scoreListPanel && (keyCode == 1024 || keyCode == 256)) {
				selectLevel(currentMenu.selected, false);
				saveGame();
				if (currentMenu.parent == settingsPanel) {
					if (currentMenu.parent != settingsPanel) {
						return;
					}
					setScreen(currentMenu.parent, null, 100);
				}
				else {
					setScreen(helpList, null, 0);
				}
				return;
			}
			if (currentMenu == gamePanel && currentMenu.getSelectedItem() == quitItem) {
				currentMenu = leaveGameList;
				return;
			}

			if (currentMenu == leaveGameList) {
				currentMenu = mainPanel;
				currentMenu.show();
				return;
			}
			if (currentMenu == exitList) {
				stopGame();
				return;
			}
			// Confirming a new game goes to board mode and abandons the current board.
			if (currentMenu == newGameList && (keyCode == 1024 || keyCode == 256)) {
				gameMode = 1;
				clearInput();
				battleField.abandonGame();
				gameActive = false;
				return;
			}

			if (currentMenu == confirmList && (keyCode == 1024 || keyCode == 256)) {
				gameMode = 1;
				clearInput();
				Battle.restartGame();
				return;
			}
			// At startup the help screen confirm also turns music on and starts it, then the main
			// menu opens.
			if (currentMenu == helpList) {
				if (keyCode == 1024 || keyCode == 256) {
					musicItem.value = 1;
					playMusic(0, true);
					running = true;
				} else if (keyCode == 2048) {
					musicItem.value = 0;
				}
				setScreen(mainPanel, null, 0);
				return;
			}
			// Confirming the cancel screen empties the score table, saves, and goes back to the
			// cancel screen's parent, with that parent's own parent set as its back target.
			if (currentMenu == cancelList) {
				clearBoard();
				saveGame();
				setScreen(cancelList.parent, cancelList.parent.parent, 0);
				return;
			}

			MenuItem li;

			// No selection, or a disabled item, ignores the key.
			if ((li = currentMenu.getSelectedItem()) == null || !li.enabled) {
				return;
			}
			// On the pause panel, startItem returns to the board with the board's keys released;
			// other items open with the pause panel as their back target.
			if (currentMenu == gamePanel) {
				if (li == startItem) {
					gameMode = 1;
					clearInput();
					battleField.onKeyReleased(0);
					battleField.resume();
					clearInput();
					return;
				}
				li.open(gamePanel);
				if (li == gameItemB) {
					currentMenu.show();
				}
				if (li == quitItem) {
					playMusic(0, true);
				}
				return;
			}
			if (currentMenu == quickSettingsPanel || currentMenu == settingsPanel) {
				if (li == musicItem) {
					if (musicItem.value == 1) {
						musicItem.value = 0;
						stopMusic();
						return;
					}
					musicItem.value = 1;
					playMusic(0, true);
					return;
				}
				if (li == vibrationItem) {
					if (vibrationItem.value == 1) {
						vibrationItem.value = 0;
					} else {
						vibrationItem.value = 1;
						vibrate(300);
					}
					saveGame();
					return;
				}

				if (li == scoresItem) {
					setScreen(scoreListPanel, settingsPanel, 0);
					return;
				}
				// The cancel confirmation opens with the panel it came from as its parent, so back
				// returns to that same panel.
				if (li == cancelItem) {
					if (currentMenu == quickSettingsPanel) {
						li.open(quickSettingsPanel);
						return;
					}
					li.open(settingsPanel);
					return;
				}
			}
			if (currentMenu == exitConfirmList || currentMenu == exitList) {
				stopGame();
				return;
			}
			// Items whose open call returns false are handled here by identity; items that did
			// open a screen are checked below to record the choice they stand for.
			if (!li.open(null)) {
				if (li == startItem) {
					gameMode = 1;
					clearInput();
					Battle.startGame();
				} else if (li == continueItem) {
					// In timed mode nothing happens once the timer has stopped. If a game is
					// active, the overwrite prompt comes before mode selection.
					if (timedMode && !timerRunning) {
						return;
					}
					if (isGameActive()) {
						setScreen(overwriteList, mainPanel, 0);
						currentMenu.scrollOffset = 0;
						currentMenu.show();
					} else {
						setScreen(modePanel, mainPanel, 0);
					}
				} else if (li == modeOneItem) {
					setScreen(playersPanel, null, 0);
				} else if (li == playersOneItem) {
					sizedBoard = false;
					playerCount = 1;
					prepareBoard();
				} else if (li == playersTwoItem) {
					sizedBoard = false;
					playerCount = 2;
					prepareBoard();
				} else if (li == sizeSmallItem) {
					sizeOption = 0;
					prepareBoard();
				} else if (li == sizeMediumItem) {
					sizeOption = 1;
					prepareBoard();
				} else if (li == sizeLargeItem) {
					sizeOption = 2;
					prepareBoard();
				} else if (li == helpItem) {
					menuCode = 101;
				} else {
					currentMenu.handleKey(keyCode);
				}
				return;
			}
			// The difficulty and label items recorded below have already opened their submenu;
			// here they only store the choice.
			if (li == levelRowItem) {
				sizedBoard = true;
				return;
			}
			if (li == difficultyEasyItem) {
				difficulty = 0;
				return;
			}
			if (li == difficultyMediumItem) {
				difficulty = 1;
				return;
			}
			if (li == difficultyHardItem) {
				difficulty = 2;
				return;
			}
			if (li == labelAItem) {
				selectedIndex = 0;
				return;
			}
			if (li == labelBItem) {
				selectedIndex = 1;
				return;
			}
			if (li == labelCItem) {
				selectedIndex = 2;
				return;
			}
		} else {
			// In board mode the mapped code goes straight to the board.
			battleField.onKeyPressed(keyCode);
		}
	}

	public final void handleKeyRelease() {
		int keyCode = mapKeyCode(releasedKey);
		if (gameMode == 0) {
			currentMenu.onKeyReleased();
		} else {
			battleField.onKeyReleased(keyCode);
		}
	}

	/**
	 * One loading step per splash frame. Later stages depend on earlier ones: stage 3 needs
	 * sprites and stage 5's line spacing, stages 7 and 8 need the menus and battleField.
	 */
	public final void initStage(int stage) {
		if (stage == 0) {
			return;
		} else if (stage == 1) {
			// Reads only the language index from the record, loads resources and sets spacing from
			// the line height. selectLevel runs with flag true, since no menus exist yet to lay
			// out.
			loadGame(true);
			Draw.loadResources(midlet, false);
			int itemHeight = Draw.getLineHeight(0);
			listSpacing = (itemHeight + 4) / 8;
			rowGap = (itemHeight + 4) / 8;
			if (savedBoard == -1) {
				selectLevel(0, true);
				// Setting savedBoard back to -1 keeps a fresh install counted as "no language
				// chosen", so stage 9 offers the language list.
				savedBoard = -1;
			} else {
				selectLevel(savedBoard, true);
			}
			return;
		}
		else if (stage == 2) {
			battleField = new Battle();
		} else if (stage == 3) {
			int boardWidth = Battle.sprites.getFrameWidth(15, 0);
			int boardHeight = Battle.sprites.getFrameHeight(15, 0);
			// For example, a 64x40 frame gives cellPadding 8 and sectionHeight (40 + 8) * 5 / 4 =
			// 60.
			cellPadding = boardWidth / 8;
			sectionHeight = (boardHeight + cellPadding) * 5 / 4;

		} else if (stage == 4) {
			return;
		} else if (stage == 5) {
			// Builds the menu graph. The second constructor argument is the back target used by
			// right soft key navigation.
			mainPanel = new Menu(panelKind, null);
			mainPanel.topOffset = 80;
			modePanel = new Menu(panelKind, mainPanel);
			playersPanel = new Menu(panelKind, modePanel);
			levelPanel = new Menu(panelKind, modePanel);
			sizePanel = new Menu(panelKind, levelPanel);
			labelPanel = new Menu(panelKind, mainPanel);
			statsPanel = new Menu(panelKind, mainPanel);
			resultPanel = new Menu(panelKind, gamePanel);
			settingsPanel = new Menu(panelKind, mainPanel);
			settingsPanel.topOffset = 80;
			scorePanel = new Menu(panelKind, labelPanel);
			gamePanel = new Menu(panelKind, null);
			gamePanel.topOffset = 0;
			quickSettingsPanel = new Menu(panelKind, gamePanel);
			submitPromptList = new TextScreen(45, scorePanel, listSpacing, 3, true);
			submittingList = new TextScreen(46, scorePanel, listSpacing, 3, true);
			submitSuccessList = new TextScreen(47, mainPanel, listSpacing, 3, false);
			submitFailList = new TextScreen(48, mainPanel, listSpacing, 3, false);
			helpList = new TextScreen(13, mainPanel, listSpacing, 3, false);
			exitList = new TextScreen(43, mainPanel, listSpacing, 3, false);
			leaveGameList = new TextScreen(43, gamePanel, listSpacing, 3, false);
			exitConfirmList = new TextScreen(43, exitList, listSpacing, 3, false);
			aboutList = new TextScreen(40, mainPanel, listSpacing, 3, true);
			resultListA = new TextScreen(37, resultPanel, listSpacing, 3, true);
			resultListB = new TextScreen(38, resultPanel, listSpacing, 3, true);
			resultListC = new TextScreen(51, resultPanel, listSpacing, 3, true);
			statsListA = new TextScreen(37, statsPanel, listSpacing, 3, true);
			statsListB = new TextScreen(38, statsPanel, listSpacing, 3, true);
			statsListC = new TextScreen(51, statsPanel, listSpacing, 3, true);
			overwriteList = new TextScreen(52, mainPanel, listSpacing, 3, false);
			cancelList = new TextScreen(44, settingsPanel, listSpacing, 3, false);
			newGameList = new TextScreen(57, gamePanel, listSpacing, 3, false);
			confirmList = new TextScreen(56, gamePanel, listSpacing, 3, false);
			inputWidget = new TextInput(160, 120, 160, 2, 0, -1, 3, false);
		} else if (stage == 6) {
			loadMusic();
			// One language entry per available language, with text ids starting at 1000.
			scoreListPanel = new Menu(panelKind, null);
			scoreListPanel.topOffset = 80;
			mapItems = new MenuItem[Draw.getLanguageCount()];

			for (int mapIndex = 0; mapIndex < Draw.getLanguageCount(); mapIndex++) {
				mapItems[mapIndex] = new MenuItem(1000 + mapIndex, null);
				scoreListPanel.addItem(mapItems[mapIndex]);
			}
			return;
		} else if (stage == 7) {
			startItem = new MenuItem(16, null);
			continueItem = new MenuItem(17, null);
			gameItemA = new MenuItem(18, settingsPanel);
			gameItemB = new MenuItem(18, quickSettingsPanel);
			statsItem = new MenuItem(27, statsPanel);
			resultItem = new MenuItem(27, resultPanel);
			cancelItem = new MenuItem(33, cancelList);
			scoreTablesItem = new MenuItem(19, labelPanel);
			aboutItem = new MenuItem(29, aboutList);
			newGameItem = new MenuItem(55, newGameList);
			restartItem = new MenuItem(54, confirmList);
			modeOneItem = new MenuItem(21, null);
			playersOneItem = new MenuItem(22, null);
			playersTwoItem = new MenuItem(23, null);
			levelRowItem = new MenuItem(20, levelPanel);

			playersPanel.addItem(playersOneItem);
			playersPanel.addItem(playersTwoItem);

			modePanel.addItem(modeOneItem);
			modePanel.addItem(levelRowItem);

			difficultyEasyItem = new MenuItem(shipLabels[0], sizePanel);
			difficultyMediumItem = new MenuItem(shipLabels[1], sizePanel);
			difficultyHardItem = new MenuItem(shipLabels[2], sizePanel);

			levelPanel.addItem(difficultyEasyItem);
			levelPanel.addItem(difficultyMediumItem);
			levelPanel.addItem(difficultyHardItem);

			sizeSmallItem = new MenuItem(24, null);
			sizeMediumItem = new MenuItem(25, null);
			sizeLargeItem = new MenuItem(26, null);

			sizePanel.addItem(sizeSmallItem);
			sizePanel.addItem(sizeMediumItem);
			sizePanel.addItem(sizeLargeItem);

			labelAItem = new MenuItem(shipLabels[0], scorePanel);
			labelBItem = new MenuItem(shipLabels[1], scorePanel);
			labelCItem = new MenuItem(shipLabels[2], scorePanel);

			labelPanel.addItem(labelAItem);
			labelPanel.addItem(labelBItem);
			labelPanel.addItem(labelCItem);

			statsItemA = new MenuItem(21, statsListA);
			statsItemB = new MenuItem(20, statsListB);
			statsItemC = new MenuItem(62, statsListC);
			resultItemA = new MenuItem(21, resultListA);
			resultItemB = new MenuItem(20, resultListB);
			resultItemC = new MenuItem(62, resultListC);

			statsPanel.addItem(statsItemA);
			statsPanel.addItem(statsItemB);
			statsPanel.addItem(statsItemC);
			resultPanel.addItem(resultItemA);
			resultPanel.addItem(resultItemB);
			resultPanel.addItem(resultItemC);

			helpItem = new MenuItem(61, null);

			backItem = new MenuItem(30, exitList);
			// Music starts off and vibration on, until loadGame restores vibration.
			musicItem = new MenuItem(31, 35, 2);
			musicItem.value = 0;
			vibrationItem = new MenuItem(32, 35, 2);
			vibrationItem.value = 1;

			scoresItem = new MenuItem(34, scoreListPanel);

			mainPanel.addItem(startItem);
			mainPanel.addItem(continueItem);
			mainPanel.addItem(gameItemA);
			mainPanel.addItem(scoreTablesItem);
			mainPanel.addItem(statsItem);
			mainPanel.addItem(aboutItem);
			mainPanel.addItem(helpItem);
			mainPanel.addItem(backItem);

			hintItem = new MenuItem(42, exitList);
			quitItem = new MenuItem(41, mainPanel);

			gamePanel.addItem(startItem);
			gamePanel.addItem(restartItem);
			gamePanel.addItem(newGameItem);
			gamePanel.addItem(gameItemB);
			gamePanel.addItem(resultItem);
			gamePanel.addItem(quitItem);
			gamePanel.addItem(hintItem);

			settingsPanel.addItem(musicItem);
			quickSettingsPanel.addItem(musicItem);

			settingsPanel.addItem(vibrationItem);
			quickSettingsPanel.addItem(vibrationItem);
			// The language entry appears in settings only when there is more than one language.
			if (Draw.getLanguageCount() > 1) {
				settingsPanel.addItem(scoresItem);
			}
			settingsPanel.addItem(cancelItem);
			return;

		} else {
			if (stage == 8) {
				// The table is filled with placeholders before the full record is read, so missing
				// or unreadable data leaves empty rows.
				clearBoard();
				loadGame(false);
				return;
			}
			if (stage == 9) {
				Menu nextPanel;
				Menu prevPanel;

				// Picks the first screen: with no stored language and several to choose from, the
				// language list opens with the help screen as its parent; otherwise the help
				// screen opens directly.
				if (savedBoard == -1) {
					if (Draw.getLanguageCount() > 1) {
						nextPanel = scoreListPanel;
						prevPanel = helpList;
					} else {
						nextPanel = helpList;
						prevPanel = mainPanel;
					}
				} else {
					nextPanel = helpList;
					prevPanel = mainPanel;
				}

				setScreen(nextPanel, prevPanel, 0);
			}
		}
	}

	/**
	 * A null parent leaves the menu's existing back target unchanged.
	 */
	public static void setScreen(Menu menu, Menu parent, int selected) {
		currentMenu = menu;
		if (parent != null) {
			// the mode menu always returns to the main menu
			if (menu == modePanel) {
				currentMenu.parent = mainPanel;
			} else {
				currentMenu.parent = parent;
			}
		}
		// 100 keeps the menu's current selection
		if (selected != 100) {
			currentMenu.selected = selected;
		}
		currentMenu.show();
	}

	/**
	 * Sets and stores the language. With flag true (startup) it stops there. Otherwise every built
	 * screen and the board texts are laid out again so they pick up the new strings.
	 */
	private static void selectLevel(int level, boolean flag) {
		Draw.setLanguage(midlet, level);
		savedBoard = level;
		if (flag) {
			return;
		}
		scoreListPanel.refresh();
		mainPanel.layout();
		gamePanel.layout();
		settingsPanel.layout();
		quickSettingsPanel.layout();
		scorePanel.layout();
		exitList.layout();
		leaveGameList.layout();
		aboutList.layout();
		exitConfirmList.layout();
		resultListA.layout();
		resultListB.layout();
		resultListC.layout();
		statsListA.layout();
		statsListB.layout();
		statsListC.layout();
		overwriteList.layout();
		overwriteList.layout();
		helpList.layout();
		submitFailList.layout();
		submitPromptList.layout();
		submitSuccessList.layout();
		submittingList.layout();
		Battle.reloadTexts();
	}

	private void initSplash() {
		splashScreen = new SpriteSet(midlet, "", null);
		if (splashScreen == null) {
			splashActive = false;
		}
	}

	/**
	 * Dropping the only reference lets the splash sprites be reclaimed.
	 */
	public static void clearSplash() {
		if (splashScreen != null) {
			splashScreen = null;
		}
	}

	public static boolean isGameActive() {
		return gameActive;
	}

	/**
	 * Minutes and zero-padded seconds with a colon; for example, 125 gives "2:05". Uses the shared
	 * timeBuffer.
	 */
	public static String formatTime(int seconds) {
		int minutes = seconds / 60;
		seconds %= 60;
		timeBuffer.delete(0, timeBuffer.length());
		timeBuffer.append(minutes);
		timeBuffer.append(":");
		if (seconds < 10) {
			timeBuffer.append("0");
		}
		timeBuffer.append(seconds);
		return timeBuffer.toString();
	}

	/**
	 * Same split with a dot; for example, 125 gives "2.05". This form goes into submitted scores.
	 */
	public static String formatScore(int seconds) {
		int minutes = seconds / 60;
		seconds %= 60;
		timeBuffer.delete(0, timeBuffer.length());
		timeBuffer.append(minutes);
		timeBuffer.append(".");
		if (seconds < 10) {
			timeBuffer.append("0");
		}
		timeBuffer.append(seconds);
		return timeBuffer.toString();
	}

	/**
	 * Empties every table cell: time 0, placeholder strings and no name.
	 */
	private static void clearBoard() {
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++) {
				shotResults[r][c] = 0;
				shotTimes[r][c] = "--:--";
				shotScores[r][c] = "--.--";
				playerNames[r][c] = "";
			}
		}
	}

	/**
	 * Draws for a 320x240 screen. After the splash it draws either the menu screens or the board,
	 * adds the name-entry overlay and the countdown; during the splash it draws the frames for the
	 * current stage.
	 */
	public final void paint(Graphics g) {
		g.setClip(0, 0, 320, 240);
		if (!splashActive && !splashRunning) {
			if (gameMode == 0) {
				if (menuCode == 101) {
					g.drawImage(Battle.sprites.images[2], (320 - Battle.sprites.widths[2]) / 2, bannerY, Graphics.TOP | Graphics.LEFT);
					if (bgImage != null) {
						// Framed box around bgImage: corner sprites 13 to 16 and tiled edge
						// sprites 9 to 12.
						g.setColor(14277598);
						int boxHeight = bgImage.getHeight() + 12;
						int boxY = (240 - bgImage.getHeight()) / 2 - 6;
						g.fillRect(13, boxY + 3, 294, boxHeight - 6);
						g.drawImage(Battle.sprites.images[14], 7, boxY - 3, 0);
						g.drawImage(Battle.sprites.images[15], 7, boxY + boxHeight + 3, Graphics.BOTTOM | Graphics.LEFT);
						g.drawImage(Battle.sprites.images[16], 313, boxY - 3, Graphics.TOP | Graphics.RIGHT);
						g.drawImage(Battle.sprites.images[13], 313, boxY + boxHeight + 3, Graphics.BOTTOM | Graphics.RIGHT);

						short cornerWidth = Battle.sprites.widths[14];
						short edgeWidth = Battle.sprites.widths[10];
						// Tiles cover the top and bottom edges between the corners; for example, a
						// 10 px corner and 8 px tile give (300 - 20 + 6) / 8 + 1 = 36 tiles,
						// running from x = 17 to x = 297.
						int count = (300 - 2 * cornerWidth + 6) / edgeWidth + 1;
						for (int i = 0; i < count; i++) {
							g.drawImage(Battle.sprites.images[10],
									10 + cornerWidth + i * edgeWidth - 3,
									boxY - 3,
									0);
							g.drawImage(Battle.sprites.images[9],
									10 + cornerWidth + i * edgeWidth - 3,
									boxY + boxHeight + 3,
									Graphics.BOTTOM | Graphics.LEFT);
						}
						short cornerHeight = Battle.sprites.heights[14];
						short edgeHeight = Battle.sprites.heights[12];
						count = (boxHeight - 2 * cornerHeight + 6) / edgeHeight + 1;
						for (int i = 0; i < count; i++) {
							g.drawImage(Battle.sprites.images[12],
									7,
									boxY + cornerHeight + i * edgeHeight - 3,
									0);
							g.drawImage(Battle.sprites.images[11],
									313,
									boxY + cornerHeight + i * edgeHeight - 3,
									Graphics.TOP | Graphics.RIGHT);
						}
						g.drawImage(
								bgImage,
								(320 - bgImage.getWidth()) / 2,
								(240 - bgImage.getHeight()) / 2,
								0);
					}
					Battle.drawSoftKeys(g, -1, -1, 13);
					Battle.drawSoftKeys(g, 16, -1, -1);
				}
				if (menuCode == 0) {
					drawBackground(g);
					// The banner is hidden on the pause panel, where the board is drawn under the
					// menu instead.
					if (currentMenu != gamePanel) {
						g.drawImage(Battle.sprites.images[2], (320 - Battle.sprites.widths[2]) / 2, bannerY, Graphics.TOP | Graphics.LEFT);
					}
					if (currentMenu == gamePanel || currentMenu == quickSettingsPanel) {
						battleField.paint(g, false);
						currentMenu.paint(g, 160, panelY);
					} else if (currentMenu == scorePanel) {
						drawBoardMenu(selectedIndex, g);
					} else {
						g.setClip(0, 0, 320, 240);
						currentMenu.paint(g, 160, panelY);
						if (currentMenu == submittingList) {
							Draw.drawTextWithSuffix(46, 0, nameInput, 160, panelY, 0, 0, g, 1);
						}
						if (currentMenu == submitPromptList) {
							Battle.drawSoftKeys(g, 15, -1, -1);
						}
					}
				}
			} else {
				battleField.paint(g, true);
			}
			if (nameEntry) {
				Battle.drawOverlay(g);
				inputWidget.paint(g);
			}
		} else if (splashScreen != null) {
			g.setColor(16777215);
			g.fillRect(0, 0, 320, 240);
			int i = 3;
			if (splashStage >= 3) {
				splashScreen.drawFrame(g, 2, 0, 160, 120, i);
				// The second frame sits near the bottom edge: y = 240 - frame height * 3 / 2, so a
				// 20 px frame goes at y 210.
				splashScreen.drawFrame(g, 1, 0, 160, 240 - splashScreen.getFrameHeight(1) * i / 2, i);
			} else if (splashStage == 1) {
				splashScreen.drawFrame(g, 3, 0, 160, 120, i);
				splashScreen.drawFrame(g, 4, 0, 160, 240 - splashScreen.getFrameHeight(4) * i / 2, i);
			} else if (splashStage == 2) {
				splashScreen.drawFrame(g, 2, 0, 160, 120, i);
				splashScreen.drawFrame(g, 1, 0, 160, 240 - splashScreen.getFrameHeight(1) * i / 2, i);
			} else if (splashStage == 0) {
				splashScreen.drawFrame(g, 0, 0, 0, 0, 0);
			}
		}
		// The countdown is drawn centered near the bottom; for example, timeLeft 59500 gives 59
		// seconds and "0:59".
		if (!splashActive && timedMode) {
			String timeString = formatTime((int) timeLeft / 1000);
			g.setClip(0, 0, 320, 240);
			g.setColor(16777215);
			Draw.drawString(timeString, 160, 240 - (Draw.getFontHeight(17) + Battle.sprites.getFrameHeight(15, 0)) / 2, 0,
					-1, g, 1);
		}
	}

	private static void drawBackground(Graphics g) {
		if (backgroundImage != null) {
			g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		} else {
			// Plain fill used when no background image is set.
			g.setColor(15716013);
			g.fillRect(0, 0, 320, 240);
		}
	}

	/**
	 * Draws a framed panel from menuTop and returns its height. With varBottom the height is 280
	 * reduced to fit above the bottom section (menuTop 45 and sectionHeight 60 give 135);
	 * otherwise it is 180, after wrapping the lines.
	 */
	private static int drawPanel(String[] lines, int y, int height, boolean varBottom, Graphics g) {
		int h = 280;
		if (varBottom) {
			if (h > 240 - menuTop - sectionHeight) {
				h = 240 - menuTop - sectionHeight;
			}
		} else {
			h = 180;
			for (int i = 0; i < lines.length; i++) {
				Draw.wrapText(lines[i], y, height);
			}
		}
		g.setColor(14277598);
		g.fillRect(15, menuTop + 5, 290, h - 10);
		g.drawImage(Battle.sprites.images[14], 5, menuTop - 5, 0);
		g.drawImage(Battle.sprites.images[15], 5, menuTop + h + 5, Graphics.LEFT | Graphics.BOTTOM);
		g.drawImage(Battle.sprites.images[16], 315, menuTop - 5, Graphics.RIGHT | Graphics.TOP);
		g.drawImage(Battle.sprites.images[13], 315, menuTop + h + 5, Graphics.RIGHT | Graphics.BOTTOM);
		short rcx = Battle.sprites.widths[14];
		short lth = Battle.sprites.widths[10];
		// Same edge tiling as the help overlay, 5 px further out.
		int count = (300 - 2 * rcx + 10) / lth + 1;
		int i;
		for (i = 0; i < count; i++) {
			g.drawImage(Battle.sprites.images[10], 10 + rcx + i * lth - 5, menuTop - 5,
					0);
			g.drawImage(Battle.sprites.images[9], 10 + rcx + i * lth - 5, menuTop + h + 5,
					Graphics.LEFT | Graphics.BOTTOM);
		}
		rcx = Battle.sprites.heights[14];
		lth = Battle.sprites.heights[12];
		count = (h - 2 * rcx + 10) / lth + 1;
		for (i = 0; i < count; i++) {
			g.drawImage(Battle.sprites.images[12], 5, menuTop + rcx + i * lth - 5,
					0);
			g.drawImage(Battle.sprites.images[11], 315, menuTop + rcx + i * lth - 5,
					Graphics.RIGHT | Graphics.TOP);
		}

		return h;
	}

	/**
	 * Score screen for one table row: title, row label, then three entries, each with its column
	 * label and its name plus time, or only the time when no name is stored.
	 */
	private void drawBoardMenu(int level, Graphics g) {
		drawPanel(null, 0, 0, true, g);
		int lineHeight = Draw.getLineHeight(0);
		int y = menuTop;
		Draw.drawCenteredText(19, 160, y, g, 1, rowGap);
		y += lineHeight;
		Draw.drawString(shipLabels[level], 160, y, 0, rowGap, g, 1);
		y += 2 * lineHeight;
		for (int i = 0; i < 3; i++) {
			Draw.drawTextLine(24 + i, 0, 160, y, g, 1);
			y += lineHeight;
			String label;
			if (playerNames[level][i].compareTo("") != 0) {
				StringBuffer buffer = new StringBuffer(playerNames[level][i]);
				label = buffer.append("  ").append(shotTimes[level][i]).
								toString();
			} else {
				label = shotTimes[level][i];
			}
			Draw.drawString(label, 160, y, 0, rowGap, g, 1);
			y += 2 * lineHeight;
		}
		boolean foundShot = false;
		// Searches the whole table, not only the shown row, so any recorded time enables the
		// submission prompt.
		for (int r = 0; r < 3 && !foundShot; r++) {
			for (int c = 0; c < 3; c++) {
				if (shotResults[r][c] != 0) {
					foundShot = true;
					break;
				}
			}
		}
		hasScores = foundShot;
		Battle.drawSoftKeys(g, -1, -1, 13);
		// The second soft-key label is drawn only when submission is possible, and never in timed
		// mode.
		if (hasScores && !timedMode) {
			Battle.drawSoftKeys(g, 16, -1, -1);
		}
	}

	// maps soft keys, arrows, letter keys and digits to action bit codes
	private static int mapKeyCode(int keyCode) {
		// The soft keys (-6 and -7) and code 8 are mapped before the nameEntry check so they still
		// work in name entry; every other key maps to 0 there. Math.abs lets both signs of a code
		// match.
		if (Math.abs(keyCode) == Math.abs(-6)) {
			return 1024;
		}
		if (Math.abs(keyCode) == Math.abs(-7)) {
			return 2048;
		}
		if (Math.abs(keyCode) == Math.abs(8)) {
			return 4096;
		}
		if (nameEntry) {
			return 0;
		}
		// Each action accepts a platform key, a letter and a keypad digit; for example, -5, 'g' or
		// '5' all give 256, and '2', '8', '4', '6' give up, down, left and right.
		if ((Math.abs(keyCode) == Math.abs(-5)) || (Math.abs(keyCode) == Math.abs('g')) || keyCode == 53) {
			return 256;
		}
		if ((Math.abs(keyCode) == Math.abs(-1)) || (Math.abs(keyCode) == Math.abs('t')) || keyCode == 50) {
			return 1;
		}
		if ((Math.abs(keyCode) == Math.abs(-2)) || (Math.abs(keyCode) == Math.abs('b')) || keyCode == 56) {
			return 2;
		}
		if ((Math.abs(keyCode) == Math.abs(-3)) || (Math.abs(keyCode) == Math.abs('f')) || keyCode == 52) {
			return 4;
		}
		if ((Math.abs(keyCode) == Math.abs(-4)) || (Math.abs(keyCode) == Math.abs('h')) || keyCode == 54) {
			return 8;
		}
		if ((Math.abs(keyCode) == Math.abs('s')) || keyCode == 49) {
			return 16;
		}
		if ((Math.abs(keyCode) == Math.abs('u')) || keyCode == 51) {
			return 32;
		}
		if ((Math.abs(keyCode) == Math.abs('a')) || keyCode == 55) {
			return 64;
		}
		if ((Math.abs(keyCode) == Math.abs('c')) || keyCode == 57) {
			return 128;
		}
		if ((Math.abs(keyCode) == Math.abs('m')) || keyCode == 48) {
			return 512;
		} else {
			return 0;
		}
	}

	/**
	 * For each nonzero table cell, builds a request from "MAXX/R/", the player name,
	 * "/Battleships", the row and column text and the formatted score, then runs scoreSubmitter on
	 * its own thread. The reply comes back through setInputText.
	 */
	private void submitScores() {
		for (int diff = 0; diff < 3; diff++) {
			String d = "";
			if (diff == 1) {
				d = "";
			}
			if (diff == 2) {
				d = "";
			}
			for (int size = 0; size < 3; size++) {
				String s = "";
				if (size == 1) {
					s = "";
				}
				if (size == 2) {
					s = "";
				}
				if (shotResults[diff][size] != 0) {
					String score = shotScores[diff][size];
					String name = playerNames[diff][size];
					scoreSubmitter = new ScoreSubmitter(
							new StringBuffer("MAXX/R/").append(name)
							.append("/Battleships").append(d)
							.append(s).append(score).toString());
					String request = new StringBuffer("MAXX/R/")
							.append(name).append("/Battleships").append(d)
							.append(s).append(score).toString();
				}
			}
		}
		submitThread = new Thread(scoreSubmitter);
		submitThread.start();
	}

	/**
	 * Synchronized hand-off to the game thread; update shows the result screen on its next tick.
	 */
	public final synchronized void setInputText(String text) {
		inputText = text;
		inputPending = true;
	}

	// record layout: language, vibration, flags, score table, saved game
	public static void saveGame() {
		// The record is built in memory first, so a write failure never leaves a half-written
		// record. The field order must match loadGame.
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(byteStream);
		RecordStore store = null;
		try {
			output.writeInt(savedBoard);
			output.writeInt(vibrationItem.value);
			output.writeBoolean(sizeLocked);
			output.writeBoolean(tieBreak);
			for (int i = 0; i < shotResults.length; i++) {
				for (int j = 0; j < shotResults[i].length; j++) {
					output.writeInt(shotResults[i][j]);
					output.writeUTF(playerNames[i][j]);
				}
			}
			output.writeBoolean(gameActive);
			// The board is stored only for an active, saveable, untimed game, and the flag before
			// it tells loadGame whether board data follows.
			if (gameActive && Battle.isSaveable() && !timedMode) {
				output.writeBoolean(true);
				battleField.save(output);
			} else {
				output.writeBoolean(false);
			}
			store =  RecordStore
					.openRecordStore("Statki", true);
			// Deletes the record with the highest id before adding the new one, so the store keeps
			// a single current record.
			if (store.getNumRecords() != 0) {
				store.deleteRecord(store.getNextRecordID() - 1);
			}
			byte[] data = byteStream.toByteArray();
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
			output.close();
			byteStream.close();
			return;
		} catch (Exception exception) {
			// a store left open by a failed delete or add is closed again
			try {
				store.closeRecordStore();
			} catch (Exception closeException) {
			}
		}
	}

	/**
	 * Reads the newest record. With flag true it reads only the language index, which is what
	 * startup needs before menus exist. Time strings are derived again from the stored seconds. A
	 * read error leaves the values read so far in place.
	 */
	private static void loadGame(boolean flag) {
		RecordStore store = null;
		try {
			if ((store = RecordStore.openRecordStore("Statki", true)) == null
					|| store.getNumRecords() <= 0) {
				store.closeRecordStore();
				return;
			}
			byte[] data = store.getRecord(store.getNextRecordID() - 1);
			ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
			DataInputStream input = new DataInputStream(byteStream);
			savedBoard = input.readInt();
			if (flag) {
				input.close();
				byteStream.close();
				store.closeRecordStore();
				return;
			}
			vibrationItem.value = input.readInt();
			sizeLocked = input.readBoolean();
			tieBreak = input.readBoolean();
			for (int i = 0; i < shotResults.length; i++) {
				for (int j = 0; j < shotResults[i].length; j++) {
					shotResults[i][j] = input.readInt();
					shotTimes[i][j] = formatTime(shotResults[i][j]);
					shotScores[i][j] = formatScore(shotResults[i][j]);
					playerNames[i][j] = input.readUTF();
				}
			}
			gameActive = input.readBoolean();
			boolean hasSavedGame = input.readBoolean();
			if (hasSavedGame) {
				battleField.load(input);
			}
			input.close();
			byteStream.close();
		} catch (Exception exception) {
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception exception) {
			}
		}
	}

	/**
	 * Inclusive range; for example, (1, 6) takes a value modulo 6, which is 0..5, and returns
	 * 1..6.
	 */
	public static int randomInt(int min, int max) {
		return min + Math.abs(random.nextInt()) % (1 + max - min);
	}

	/**
	 * Creates and realizes one MIDI player from "/0.mid". If this fails, the slot stays null, and
	 * playMusic's catch absorbs the error.
	 */
	private static void loadMusic() {
		midiPlayers = new Player[1];
		for (int i = 0; i < 1; i++) {
			try {
				InputStream audioStream = midlet.getClass()
						.getResourceAsStream("/" + i + ".mid");
				midiPlayers[i] = Manager.createPlayer(audioStream,
						"audio/midi");
				midiPlayers[i].realize();
			} catch (Exception exception) {
			}
		}
	}

	/**
	 * Stops any playing track first, then starts it only when music is enabled. forceStart sets
	 * the loop count to 127.
	 */
	public static void playMusic(int trackIndex, boolean forceStart) {
		stopMusic();
		if (musicItem.value == 0) {
			return;
		}
		try {
			if (forceStart) {
				midiPlayers[trackIndex].setLoopCount(127);
			}
			midiPlayers[trackIndex].start();
		} catch (Exception exception) {
		}
	}

	private static void stopMusic() {
		if (midiPlayers == null) {
			return;
		}
		for (int trackIndex = 0; trackIndex < 1; trackIndex++) {
			try {
				// State 0 is Player.CLOSED; closed players are skipped.
				if (midiPlayers[trackIndex] != null
						&& midiPlayers[trackIndex].getState() != 0) {
					// 400 is Player.STARTED
					if (midiPlayers[trackIndex].getState() == 400) {
						try {
							midiPlayers[trackIndex].setMediaTime(-1L);
						} catch (Exception exception) {
						}
						midiPlayers[trackIndex].stop();
					}
				}
			} catch (Exception exception) {
			}
		}
	}

	/**
	 * Vibrates only when the vibration setting is on; display errors are ignored.
	 */
	public static void vibrate(int param) {
		if (vibrationItem.value > 0) {
			try {
				midlet.display.vibrate(param);
			} catch (Exception exception) {
			}
		}
	}
}
