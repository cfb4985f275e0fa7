/*
 * The diagram puzzle solved by marking its ships, the name entry of a new record,
 * and the in-game menu.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The tests run in order on one started MIDlet, each going on from the screen the one before left.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DiagramTest
{
	@BeforeAll
	static void start()
	{
		Phone.startToMainMenu();
	}

	static void newDiagram(MenuItem size, MenuItem level)
	{
		// The tutorial is expected only while no diagram tutorial has been shown yet.
		boolean first = !MainCanvas.diagramTutorialPresented;
		Phone.choose(MainCanvas.newGame);
		// When New game opens the newGameTxt question instead of the list, FIRE answers it before
		// going on.
		if (MainCanvas.activeMenu == MainCanvas.newGameTxt)
			Phone.press(Phone.FIRE);
		Phone.choose(MainCanvas.diagramItem);
		Phone.choose(size);
		Phone.choose(level);
		assertEquals(MainCanvas.GAME, MainCanvas.gameStage);
		assertEquals(first, MainCanvas.game.paintTutorial1, "the diagram's tutorial opens the first diagram only");
		if (first)
			Phone.skipTutorial();
	}

	/** Marks every ship cell of the solution that is not given. */
	static void markSolution()
	{
		// The hidden map is the solution; width is map[0].length and height map[0][0].length.
		byte[][][] map = Phone.map();
		boolean[][] locked = Phone.get(Game.class, "lockMap");
		for (int y = 0; y < map[0][0].length; y++)
			for (int x = 0; x < map[0].length; x++)
				if (map[Game.MAP_HIDDEN][x][y] == Game.FIELD_SHIP && !locked[x][y])
				{
					Phone.moveTo(x, y);
					Phone.press(Phone.FIRE);
				}
	}

	@Test
	@Order(1)
	void diagramIsSolvedByMarkingItsShips()
	{
		newDiagram(MainCanvas.mediumDiagramItem, MainCanvas.mediumLevelItem);
		Game game = MainCanvas.game;
		byte[][][] map = Phone.map();
		assertEquals(8, map[0].length);
		// The sums add the hidden field values directly, which counts ships only while FIELD_SHIP
		// is 1 and FIELD_EMPTY is 0.
		byte[] columns = Phone.get(Game.class, "digitsHorizontal");
		byte[] rows = Phone.get(Game.class, "digitsVertical");
		int ships = 0;
		for (int x = 0; x < 8; x++)
		{
			int n = 0;
			for (int y = 0; y < 8; y++)
				n += map[Game.MAP_HIDDEN][x][y];
			assertEquals(n, columns[x], "count under column " + x);
			ships += n;
		}
		// 20 is the fleet of one four, two threes, three twos and four ones, 4 + 6 + 6 + 4.
		assertEquals(20, ships, "the fleet of the 8x8 board");
		int rowSum = 0;
		for (byte r : rows)
			rowSum += r;
		assertEquals(ships, rowSum);

		// The 0 key opens the panel of remaining ships, and FIRE closes it.
		Phone.press('0');
		assertTrue((boolean)Phone.get(game, "paintRamainingShips"), "0 opens the ships panel");
		Phone.press(Phone.FIRE);
		assertFalse((boolean)Phone.get(game, "paintRamainingShips"));

		markSolution();
		Phone.waitFor("the solved screen", () -> Phone.get(game, "paintGameOver"));
		// gameTime is in milliseconds, so dividing by 1000 gives the seconds that timeToString
		// shows.
		assertEquals(MainCanvas.timeToString((int)Phone.get(game, "gameTime") / 1000), Phone.get(game, "gameTimeString"));
		Phone.assertCleanLog();
	}

	@Test
	@Order(2)
	void newRecordAsksForANameAndShowsTheTable()
	{
		// FIRE on the solved screen shows the congratulations, and the next FIRE opens the name
		// entry because this table had no time yet.
		Phone.press(Phone.FIRE);
		assertTrue(MainCanvas.game.isShowGratulations);
		Phone.press(Phone.FIRE);
		assertTrue(MainCanvas.enterNick, "a first time on this table is a record");
		// The key presses here give the name JAN, which SOFT1 confirms and stores at [1][1], the
		// medium entry of the 8x8 table.
		Phone.type("5266");
		Phone.press(Phone.SOFT1);
		assertFalse(MainCanvas.enterNick);
		assertEquals("JAN", MainCanvas.recordValuesName[1][1]);
		assertTrue(MainCanvas.recordValues[1][1] >= 0);
		assertSame(MainCanvas.scoresMenu, MainCanvas.activeMenu);
		assertEquals(1, MainCanvas.canvas.scoresPainted, "the 8x8 table");
		Phone.assertCleanLog();
	}

	@Test
	@Order(3)
	void inGameMenuResumesRestartsAndSolvesAfterAsking()
	{
		// Two SOFT2 presses leave the score table for the main menu.
		Phone.press(Phone.SOFT2);
		Phone.press(Phone.SOFT2);
		assertSame(MainCanvas.mainMenu, MainCanvas.activeMenu);
		newDiagram(MainCanvas.smallDiagramItem, MainCanvas.easyLevelItem);
		byte[][][] map = Phone.map();
		// Snapshot of the shown map as the diagram begins, compared after the restart below.
		byte[][] start = new byte[6][];
		for (int x = 0; x < 6; x++)
			start[x] = map[Game.MAP_DIAGRAM][x].clone();

		Phone.press(Phone.SOFT2);
		assertSame(MainCanvas.inGameMenu, MainCanvas.activeMenu);
		assertTrue(MainCanvas.itemRestartDiagram.isActive && MainCanvas.itemSolveDiagram.isActive);
		Phone.choose(MainCanvas.resume);
		assertEquals(MainCanvas.GAME, MainCanvas.gameStage);

		// Finds the first cell, x before y, that is not given, so SOFT1 can change it.
		boolean[][] locked = Phone.get(Game.class, "lockMap");
		int fx = 0, fy = 0;
		while (locked[fx][fy])
			if (++fx == 6) { fx = 0; fy++; }
		Phone.moveTo(fx, fy);
		Phone.press(Phone.SOFT1);
		assertEquals(Game.DIAGRAM_FIELD_UNKNOWN, map[Game.MAP_DIAGRAM][fx][fy]);

		// Restart asks first; after FIRE the shown map is back as it began, so the unknown mark is
		// gone.
		Phone.press(Phone.SOFT2);
		Phone.choose(MainCanvas.itemRestartDiagram);
		assertSame(MainCanvas.restartDiagramTxt, MainCanvas.activeMenu, "restart asks first");
		Phone.press(Phone.FIRE);
		assertEquals(MainCanvas.GAME, MainCanvas.gameStage);
		for (int x = 0; x < 6; x++)
			assertArrayEquals(start[x], map[Game.MAP_DIAGRAM][x], "restarted column " + x);

		// Each entry must open something other than the in-game menu; one SOFT2 goes back to the
		// in-game menu and another back to the game.
		for (MenuItem item : new MenuItem[] { MainCanvas.ingamesettings, MainCanvas.inHelp, MainCanvas.menu, MainCanvas.exitGame })
		{
			Phone.press(Phone.SOFT2);
			Phone.choose(item);
			assertFalse(MainCanvas.activeMenu == MainCanvas.inGameMenu, "the entry opens");
			Phone.press(Phone.SOFT2);
			assertSame(MainCanvas.inGameMenu, MainCanvas.activeMenu);
			Phone.press(Phone.SOFT2);
			assertEquals(MainCanvas.GAME, MainCanvas.gameStage, "right soft key resumes");
		}

		// Showing another Displayable hides the canvas, as a call would, and the game answers by
		// opening its in-game menu; the canvas is then shown again.
		Display display = Display.getDisplay(MainCanvas.midlet);
		display.setCurrent(new Form("call"));
		Phone.waitFor("the in-game menu", () -> MainCanvas.activeMenu == MainCanvas.inGameMenu && MainCanvas.gameStage == MainCanvas.MENU);
		display.setCurrent(MainCanvas.canvas);
		Phone.waitFor("the canvas", () -> MainCanvas.canvas.isShown());
		Phone.wake();

		// Solving asks first; after FIRE the shown map holds exactly the hidden ships and no
		// others.
		Phone.choose(MainCanvas.itemSolveDiagram);
		assertSame(MainCanvas.solveDiagramTxt, MainCanvas.activeMenu, "solving asks first");
		Phone.press(Phone.FIRE);
		assertTrue((boolean)Phone.get(MainCanvas.game, "paintSolvedDiagram"));
		for (int x = 0; x < 6; x++)
			for (int y = 0; y < 6; y++)
				assertEquals(map[Game.MAP_HIDDEN][x][y] == Game.FIELD_SHIP, map[Game.MAP_DIAGRAM][x][y] == Game.DIAGRAM_FIELD_SHIP);
		Phone.press(Phone.FIRE);
		assertSame(MainCanvas.mainMenu, MainCanvas.activeMenu);
		assertEquals(0, MainCanvas.recordValues[0][0], "a shown solution is no record");
		Phone.assertCleanLog();
	}

	@Test
	@Order(4)
	void everySizeAndLevelStartsWithItsCountsAndGivenCells()
	{
		// All nine pairs of size and level; each run leaves through the in-game menu, and FIRE
		// confirms the way back to the main menu.
		for (MenuItem size : new MenuItem[] { MainCanvas.smallDiagramItem, MainCanvas.mediumDiagramItem, MainCanvas.bigDiagramItem })
			for (MenuItem level : new MenuItem[] { MainCanvas.easyLevelItem, MainCanvas.mediumLevelItem, MainCanvas.hardLevelItem })
			{
				newDiagram(size, level);
				byte[][][] map = Phone.map();
				int n = map[0].length;
				// sizeText of the chosen size reads like 6X6 and must match the board.
				assertEquals(MainCanvas.sizeText[MainCanvas.canvas.size], n + "X" + n);
				byte[] columns = Phone.get(Game.class, "digitsHorizontal");
				byte[] rows = Phone.get(Game.class, "digitsVertical");
				boolean[][] locked = Phone.get(Game.class, "lockMap");
				for (int i = 0; i < n; i++)
				{
					int column = 0, row = 0;
					for (int j = 0; j < n; j++)
					{
						// i is the column when summing columns and the row when summing rows, so
						// one loop checks both counts.
						column += map[Game.MAP_HIDDEN][i][j];
						row += map[Game.MAP_HIDDEN][j][i];
						// A given cell must already show its hidden value: ship as
						// DIAGRAM_FIELD_SHIP, water as DIAGRAM_FIELD_WATER.
						if (locked[i][j])
							assertEquals(map[Game.MAP_HIDDEN][i][j] == Game.FIELD_SHIP ? Game.DIAGRAM_FIELD_SHIP : Game.DIAGRAM_FIELD_WATER,
								map[Game.MAP_DIAGRAM][i][j], "a given cell is shown as it is");
					}
					assertEquals(column, columns[i]);
					assertEquals(row, rows[i]);
				}
				Phone.press(Phone.SOFT2);
				assertSame(MainCanvas.inGameMenu, MainCanvas.activeMenu);
				Phone.choose(MainCanvas.menu);
				Phone.press(Phone.FIRE);
				assertSame(MainCanvas.mainMenu, MainCanvas.activeMenu);
			}
		Phone.assertCleanLog();
	}
}
