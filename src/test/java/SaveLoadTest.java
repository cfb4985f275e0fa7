/*
 * MainCanvas.save then MainCanvas.load gives back the settings, the scores and the game in
 * progress, a diagram with its given and flagged cells or a battle with its ships and shots.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Both tests share the one phone started in start(). Each test closes the game and begins its own
 * with newGame, driving Game directly instead of through keys.
 */
class SaveLoadTest
{
	static Game game;

	@BeforeAll
	static void start()
	{
		Phone.startToMainMenu();
		game = MainCanvas.game;
	}

	/**
	 * The snapshot is copied down to the byte rows, so writes made by load cannot change it. Every
	 * a[i] must have at most a[0].length entries, because each middle array is sized from a[0].
	 */
	static byte[][][] copy(byte[][][] a)
	{
		byte[][][] c = new byte[a.length][a[0].length][];
		for (int i = 0; i < a.length; i++)
			for (int j = 0; j < a[i].length; j++)
				c[i][j] = a[i][j].clone();
		return c;
	}

	/** Saves, spoils what was saved, loads, and checks the settings and scores came back. */
	static void saveAndLoad()
	{
		// These known values are set before saving: 0 for vibra, and a record of 99 seconds under
		// ADA in slot [1][2].
		MainCanvas.isGamePlaying = true;
		MainCanvas.vibra.value = 0;
		MainCanvas.recordValues[1][2] = 99;
		MainCanvas.recordValuesName[1][2] = "ADA";
		MainCanvas.save();
		// After the save, each value is spoiled and the game is closed, so only load can bring
		// them back.
		MainCanvas.vibra.value = 1;
		MainCanvas.recordValues[1][2] = 0;
		MainCanvas.recordValuesName[1][2] = "";
		MainCanvas.isGamePlaying = false;
		game.close();
		MainCanvas.load(false);
		assertEquals(0, MainCanvas.vibra.value);
		assertEquals(99, MainCanvas.recordValues[1][2]);
		// The display and send strings were never set before the save, so load must rebuild them
		// from the number: 99 seconds is 1 minute 39, giving "1:39" and "1.39".
		assertEquals("1:39", MainCanvas.recordValuesString[1][2]);
		assertEquals("1.39", MainCanvas.recordValues2SendString[1][2]);
		assertEquals("ADA", MainCanvas.recordValuesName[1][2]);
		assertTrue(MainCanvas.canResume());
	}

	@Test
	void aDiagramInProgressComesBack()
	{
		game.close();
		game.newGame(Game.MODE_DIAGRAM, 1, 2, 1, 8, 8, false);
		// This walks x along row y=0 until it finds a cell that is not in lockMap, so the fire
		// below changes a free cell. The loop would run off the row if every cell there were
		// locked.
		boolean[][] locked = Phone.get(Game.class, "lockMap");
		int x = 0;
		while (locked[x][0])
			x++;
		Phone.set(game, "cursorPosX", x);
		game.action(MainCanvas.actFIRE);
		// Advances game time by 61000 ms, which reads back as "1:01" after the load.
		game.myAction(61000);
		byte[][][] map = copy(Phone.map());
		boolean[][] errors = ((boolean[][])Phone.get(Game.class, "errorMap")).clone();
		byte[] columns = ((byte[])Phone.get(Game.class, "digitsHorizontal")).clone();

		saveAndLoad();
		assertArrayEquals(map, Phone.map());
		assertArrayEquals(locked, (boolean[][])Phone.get(Game.class, "lockMap"));
		assertArrayEquals(errors, (boolean[][])Phone.get(Game.class, "errorMap"));
		assertArrayEquals(columns, (byte[])Phone.get(Game.class, "digitsHorizontal"));
		assertEquals(1, game.size);
		assertEquals(2, game.difficulty);
		assertEquals(Game.STATE_DIAGRAM_SOLVING, Game.getGameState());
		assertEquals("1:01", Phone.get(game, "gameTimeString"));
	}

	@Test
	void aBattleInProgressComesBack()
	{
		game.close();
		game.newGame(Game.MODE_BATTLE, 1, 0, 2, 10, 10, false);
		// Places FLEET the way Phone.placeFleet does, but by setting the cursor directly instead
		// of pressing arrows.
		for (int[] ship : Phone.FLEET)
		{
			Phone.set(game, "cursorPosX", ship[0]);
			Phone.set(game, "cursorPosY", ship[1]);
			game.action(MainCanvas.actFIRE);
		}
		game.myAction(1);
		// A shot at (9, 9), with time steps around it, so the saved battle has shots on its maps.
		Phone.set(game, "cursorPosX", 9);
		Phone.set(game, "cursorPosY", 9);
		game.action(MainCanvas.actFIRE);
		game.myAction(5000);
		game.myAction(1);
		game.myAction(5000);
		byte[][][] map = copy(Phone.map());
		int left = Phone.get(game, "computerShotListSize");

		saveAndLoad();
		assertArrayEquals(map, Phone.map());
		assertEquals(Game.STATE_FIRING, Game.getGameState());
		assertEquals(left, (int)Phone.get(game, "computerShotListSize"));
		Ship[][] ships = Phone.get(game, "ships");
		// ships[0][i] must come back at the x of FLEET with the length of SHIP_TYPE. ships[1] is
		// checked only for its lengths.
		for (int i = 0; i < Phone.FLEET.length; i++)
		{
			assertEquals(Phone.FLEET[i][0], ships[0][i].getPosX1());
			assertEquals(Game.SHIP_TYPE[i], ships[0][i].lenght);
			assertEquals(Game.SHIP_TYPE[i], ships[1][i].lenght);
		}
	}
}
