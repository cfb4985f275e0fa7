/*
 * The checks a diagram rests on, driven through Game.action while the canvas stays in its menu:
 * ships of a wrong shape or length, ships that touch, too many ships in a line, and completion.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each test builds its board with diagram, which first clears every cell and lock of the shared
 * Game.
 */
class DiagramRulesTest
{
	static Game game;

	@BeforeAll
	static void start()
	{
		Phone.startToMainMenu();
		game = MainCanvas.game;
	}

	/** A new 6x6 or 10x10 diagram whose hidden ships are the given cells, nothing given away. */
	static void diagram(int n, int[][] ships)
	{
		// Every cell becomes hidden water, shown water and unlocked, then only the listed cells
		// are made ships; countDigits then sets the row and column counts from the hidden map.
		game.newGame(Game.MODE_DIAGRAM, 1, 0, n == 6 ? 0 : 2, n, n, false);
		byte[][][] map = Phone.map();
		boolean[][] locked = Phone.get(Game.class, "lockMap");
		for (int x = 0; x < n; x++)
			for (int y = 0; y < n; y++)
			{
				map[Game.MAP_HIDDEN][x][y] = Game.FIELD_EMPTY;
				map[Game.MAP_DIAGRAM][x][y] = Game.DIAGRAM_FIELD_WATER;
				locked[x][y] = false;
			}
		for (int[] c : ships)
			map[Game.MAP_HIDDEN][c[0]][c[1]] = Game.FIELD_SHIP;
		Phone.call(game, "countDigits");
	}

	/**
	 * FIRE turns a water cell into a ship, while on an unknown cell it gives water, as the last
	 * test shows, so mark expects water there.
	 */
	static void mark(int x, int y)
	{
		Phone.set(game, "cursorPosX", x);
		Phone.set(game, "cursorPosY", y);
		game.action(MainCanvas.actFIRE);
		assertEquals(Game.DIAGRAM_FIELD_SHIP, Phone.map()[Game.MAP_DIAGRAM][x][y]);
	}

	/**
	 * errorMap holds one flag per cell, set by the checks that run after each mark.
	 */
	static boolean flagged(int x, int y)
	{
		return ((boolean[][])Phone.get(Game.class, "errorMap"))[x][y];
	}

	@Test
	void shipsOfAWrongLengthOrShapeOrThatTouchAreFlagged()
	{
		// With all 100 cells hidden ships, every row and column counts 10, so no count is
		// overstepped and only shape, length and touching are judged.
		int[][] full = new int[100][];
		for (int i = 0; i < 100; i++)
			full[i] = new int[] { i / 10, i % 10 };
		diagram(10, full);
		// x 0 to 4 in row 0 make one ship of five, longer than the longest ship of four, so both
		// ends are flagged.
		for (int x = 0; x < 5; x++)
			mark(x, 0);
		assertTrue(flagged(0, 0) && flagged(4, 0), "five in a line is longer than any ship");
		for (int x = 0; x < 4; x++)
			mark(x, 2);
		for (int x = 0; x < 4; x++)
			assertFalse(flagged(x, 2), "four in a line is the longest ship");
		// (6,5) and (7,6) meet only at a corner, which still counts as touching.
		mark(6, 5);
		mark(7, 6);
		assertTrue(flagged(6, 5) && flagged(7, 6), "ships touching at a corner");
		// (0,8), (1,8) and (1,9) form an L, and its corner cell (1,8) is flagged.
		mark(0, 8);
		mark(1, 8);
		mark(1, 9);
		assertTrue(flagged(1, 8), "a bent ship");
		assertFalse((boolean)Phone.get(game, "gameOver"));
	}

	@Test
	void tooManyShipsInALineAreFlagged()
	{
		// Hidden ships at (0,0) and (3,0) make row 0 count 2, so a third mark in that row
		// oversteps it and all three marks are flagged.
		diagram(6, new int[][] { { 0, 0 }, { 3, 0 }, { 0, 4 } });
		mark(0, 0);
		mark(3, 0);
		assertFalse(flagged(0, 0) || flagged(3, 0));
		mark(5, 0);
		assertTrue(flagged(0, 0) && flagged(3, 0) && flagged(5, 0), "row 0 holds only two ship cells");
	}

	@Test
	void anyLayoutMatchingTheCountsSolvesItButNotWithAnUnknownCell()
	{
		// 0 is an empty entry, as DiagramTest expects after a shown solution, so the solving time
		// here becomes a record.
		MainCanvas.recordValues[0][0] = 0;
		// Hidden ships at (0,0) and (2,2) give counts of 1 for columns 0 and 2 and rows 0 and 2;
		// marks at (2,0) and (0,2) meet the same counts.
		diagram(6, new int[][] { { 0, 0 }, { 2, 2 } });
		Phone.set(game, "cursorPosX", 5);
		Phone.set(game, "cursorPosY", 5);
		// SOFT1 makes (5,5) unknown, and the diagram is not solved while any cell stays unknown,
		// even with the ships matching.
		game.action(MainCanvas.actSOFT1);
		assertEquals(Game.DIAGRAM_FIELD_UNKNOWN, Phone.map()[Game.MAP_DIAGRAM][5][5]);
		mark(2, 0);
		mark(0, 2);
		assertFalse((boolean)Phone.get(game, "gameOver"), "a cell left unknown");
		Phone.set(game, "cursorPosX", 5);
		Phone.set(game, "cursorPosY", 5);
		// FIRE turns the unknown cell into water, the last open cell, and the diagram ends as
		// solved.
		game.action(MainCanvas.actFIRE);
		assertEquals(Game.DIAGRAM_FIELD_WATER, Phone.map()[Game.MAP_DIAGRAM][5][5]);
		assertTrue((boolean)Phone.get(game, "gameOver"), "other ships, the same counts");
		assertTrue((boolean)Phone.get(game, "gameOverRecord"));
		assertEquals(MainCanvas.timeToString(MainCanvas.recordValues[0][0]), MainCanvas.recordValuesString[0][0]);
	}

	/**
	 * Every puzzle file holds patterns of straight ships that do not touch, the fleet that the
	 * ships panel shows for its size, and easier levels give more cells away.
	 */
	@Test
	void everyPuzzleFileHoldsLegalPatterns() throws Exception
	{
		// Each resource holds a pattern count byte, then n times n bytes per pattern, y outer and
		// x inner: 2 or -2 is a ship, 1 or -1 water, and a negative value a cell given away.
		for (int n : new int[] { 6, 8, 10 })
		{
			List<Integer> fleet = n == 6 ? List.of(1, 1, 1, 2, 2, 3) : List.of(1, 1, 1, 1, 2, 2, 2, 3, 3, 4);
			// given starts at the largest int so the easy level always passes; each harder level
			// must give fewer cells in all its patterns together.
			int given = Integer.MAX_VALUE;
			for (String level : new String[] { "e", "m", "h" })
			{
				DataInputStream in = new DataInputStream(Game.class.getResourceAsStream("/" + level + n + "x" + n));
				int patterns = in.readByte();
				assertTrue(patterns > 0);
				int cellsGiven = 0;
				for (int p = 0; p < patterns; p++)
				{
					// One cell of padding on each side keeps reads at x - 1 or one past a ship's
					// end inside the array.
					boolean[][] ship = new boolean[n + 2][n + 2];
					for (int y = 0; y < n; y++)
						for (int x = 0; x < n; x++)
						{
							byte d = in.readByte();
							assertTrue(d == 1 || d == 2 || d == -1 || d == -2);
							ship[x + 1][y + 1] = Math.abs(d) == 2;
							cellsGiven += d < 0 ? 1 : 0;
						}
					List<Integer> lengths = new ArrayList<>();
					for (int x = 1; x <= n; x++)
						for (int y = 1; y <= n; y++)
							if (ship[x][y] && !ship[x - 1][y] && !ship[x][y - 1])
							{
								int len = 1;
								boolean across = ship[x + 1][y];
								while (ship[across ? x + len : x][across ? y : y + len])
									len++;
								// Walks from one cell before to one after the ship on both sides
								// of its line, so a ship cell there means touching at a side or
								// corner, or a bend; the two end cells need no check, as the start
								// rule and the length loop find them empty.
								for (int i = -1; i <= len; i++)
									for (int j = -1; j <= 1; j += 2)
										assertFalse(ship[across ? x + i : x + j][across ? y + j : y + i],
											level + n + " pattern " + p + ": ship at " + x + "," + y + " touches another or bends");
								lengths.add(len);
							}
					Collections.sort(lengths);
					// Sorted lengths must equal the fleet: 6x6 holds 1, 1, 1, 2, 2, 3, ten cells,
					// and 8x8 and 10x10 hold twenty.
					assertEquals(fleet, lengths, level + n + " pattern " + p);
				}
				assertTrue(cellsGiven < given, level + n + " gives fewer cells away than the easier level");
				given = cellsGiven;
			}
		}
	}
}
