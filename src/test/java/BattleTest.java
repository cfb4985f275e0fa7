/*
 * The tutorial pages that open a battle, a battle against the computer and a
 * battle of two players on one phone.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The tests share one started MIDlet and run in order, each going on from the screen the one
 * before left.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BattleTest
{
	@BeforeAll
	static void start()
	{
		Phone.startToMainMenu();
	}

	/**
	 * Passes New game, Battle and the player count through the menus, then checks that the game
	 * stage has begun.
	 */
	private static void newBattle(MenuItem players)
	{
		Phone.choose(MainCanvas.newGame);
		Phone.choose(MainCanvas.battleItem);
		Phone.choose(players);
		assertEquals(MainCanvas.GAME, MainCanvas.gameStage);
	}

	private static int player()
	{
		return Phone.get(Game.class, "player");
	}

	/** Fires at every ship cell of a board; each hit keeps the turn. */
	private static void sinkAll(int board)
	{
		// The arrays are the game's own, so hits that fireAt makes show in the map while the loop
		// goes on.
		byte[][][] map = Phone.map();
		for (int x = 0; x < 10; x++)
			for (int y = 0; y < 10; y++)
				if (map[board][x][y] == Game.FIELD_SHIP)
					Phone.fireAt(x, y);
	}

	/**
	 * The first water cell, x before y, serves as a shot that surely misses; a board without water
	 * fails the test.
	 */
	private static int[] water(int board)
	{
		byte[][][] map = Phone.map();
		for (int x = 0; x < 10; x++)
			for (int y = 0; y < 10; y++)
				if (map[board][x][y] == Game.FIELD_EMPTY)
					return new int[] { x, y };
		throw new AssertionError("no water");
	}

	@Test
	@Order(1)
	void tutorialPagesOpenABattle()
	{
		// FIRE turns to the second tutorial page and SOFT2 back to the first; skipTutorial then
		// closes both and battleTutorialPresented stays set.
		newBattle(MainCanvas.battle1PlayerItem);
		Game game = MainCanvas.game;
		assertTrue(game.paintTutorial1);
		Phone.press(Phone.FIRE);
		assertTrue(game.paintTutorial2);
		Phone.press(Phone.SOFT2);
		assertTrue(game.paintTutorial1, "right soft key turns back a page");
		Phone.skipTutorial();
		assertFalse(game.paintTutorial1 || game.paintTutorial2);
		assertTrue(MainCanvas.battleTutorialPresented);
	}

	@Test
	@Order(2)
	void battleAgainstTheComputerIsWonByTheOneWhoSinksTheFleet()
	{
		// Goes on with the one-player battle that the tutorial test opened, still at ship placing.
		Game game = MainCanvas.game;
		Phone.placeFleet();
		assertEquals(Game.STATE_FIRING, Game.getGameState(), "the computer set its ships after ours");
		byte[][][] map = Phone.map();
		int cells = 0;
		for (int x = 0; x < 10; x++)
			for (int y = 0; y < 10; y++)
				cells += map[1][x][y] == Game.FIELD_SHIP ? 1 : 0;
		// 20 cells is the whole fleet: one four, two threes, three twos and four ones, 4 + 6 + 6 +
		// 4.
		assertEquals(20, cells, "the computer's fleet");

		int[] miss = water(1);
		Phone.fireAt(miss[0], miss[1]);
		assertEquals(Game.FIELD_SHOT, map[1][miss[0]][miss[1]]);
		// The computer fires in its own time after our miss, so the test waits until the turn is
		// back with 0 and no shot animation runs.
		Phone.waitFor("the computer's turn to end", () -> player() == 0 && !(boolean)Phone.get(Game.class, "paintShotAnim"));
		int shots = 0;
		for (int x = 0; x < 10; x++)
			for (int y = 0; y < 10; y++)
				shots += map[0][x][y] >= Game.FIELD_SHOT ? 1 : 0;
		assertTrue(shots > 0, "the computer fired at our board");

		sinkAll(1);
		Phone.waitFor("the end screen", () -> Phone.get(game, "paintGameOver"));
		assertEquals(0, (int)Phone.get(game, "playerWin"));
		assertTrue(Phone.painted(Phone.paint(), 0x1E7828), "the win picture");
		// FIRE on the end screen goes to the main menu, and a finished battle can no longer be
		// resumed.
		Phone.press(Phone.FIRE);
		assertSame(MainCanvas.mainMenu, MainCanvas.activeMenu);
		assertFalse(MainCanvas.canResume());
		Phone.assertCleanLog();
	}

	@Test
	@Order(3)
	void twoPlayersHandTheBoardOverBetweenTurns()
	{
		newBattle(MainCanvas.battle2PlayerItem);
		Game game = MainCanvas.game;
		assertFalse(game.paintTutorial1, "the tutorial opens the first battle only");
		// Each player first passes the hand-over panel with FIRE, then places the fleet; the
		// second pass is player 1.
		for (int p = 0; p < 2; p++)
		{
			assertTrue((boolean)Phone.get(game, "paintPlayer"), "hand-over panel before placing");
			assertEquals(p, player());
			Phone.press(Phone.FIRE);
			Phone.placeFleet();
		}
		assertEquals(0, player());
		assertEquals(Game.STATE_FIRING, Game.getGameState());
		// This FIRE closes player 0's hand-over panel before the first shot.
		Phone.press(Phone.FIRE);

		// Player 0 misses on board 1 and the phone goes to player 1, who misses on board 0, so the
		// turn comes back to 0.
		int[] miss = water(1);
		Phone.fireAt(miss[0], miss[1]);
		assertTrue((boolean)Phone.get(game, "paintPlayer"), "a miss hands the phone over");
		assertEquals(1, player());
		Phone.press(Phone.FIRE);
		miss = water(0);
		Phone.fireAt(miss[0], miss[1]);
		assertEquals(0, player());
		Phone.press(Phone.FIRE);

		sinkAll(1);
		Phone.waitFor("the end screen", () -> Phone.get(game, "paintGameOver"));
		assertEquals(0, (int)Phone.get(game, "playerWin"));
		Phone.press(Phone.FIRE);
		assertSame(MainCanvas.mainMenu, MainCanvas.activeMenu);
		Phone.assertCleanLog();
	}
}
