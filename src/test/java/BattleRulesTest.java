/*
 * The rules a battle rests on, driven through Game.action and Game.myAction while the canvas stays
 * in its menu: placing ships, shots and the ring around a sunk ship, the computer's turn and the
 * winner.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Every test begins with its own newGame call on the one Game that start takes from MainCanvas, so
 * the boards of one test do not carry into the next.
 */
class BattleRulesTest
{
	static Game game;

	@BeforeAll
	static void start()
	{
		Phone.startToMainMenu();
		game = MainCanvas.game;
	}

	/**
	 * Moves the placing or aiming cursor straight to a cell without arrow-key presses, so the next
	 * actFIRE acts on that cell.
	 */
	static void cursor(int x, int y)
	{
		Phone.set(game, "cursorPosX", x);
		Phone.set(game, "cursorPosY", y);
	}

	/**
	 * 0 is the side placing or firing first and 1 is the other player or the computer, as the turn
	 * assertions below read it.
	 */
	static int player()
	{
		return Phone.get(Game.class, "player");
	}

	/** Places Phone.FLEET for the side on the move. */
	static void placeFleet()
	{
		// Only the first two values of each FLEET entry are read here, as the cell where that ship
		// is set.
		for (int[] ship : Phone.FLEET)
		{
			cursor(ship[0], ship[1]);
			game.action(MainCanvas.actFIRE);
		}
	}

	/** Lets a running shot animation end. */
	static void endShot()
	{
		// One call with a step of 5000 takes the place of the animation's frames, so the turn
		// change after a shot can be checked at once.
		game.myAction(5000);
	}

	@Test
	void placingRefusesTouchingShipsErasesOverlappedOnesAndTurns()
	{
		game.newGame(Game.MODE_BATTLE, 1, 0, 2, 10, 10, false);
		byte[][] board = Phone.map()[0];
		// The first ship is four cells long, so setting it at (0,0) fills x 0 to 3 of row 0 and
		// shipSet counts one ship placed.
		cursor(0, 0);
		game.action(MainCanvas.actFIRE);
		for (int x = 0; x < 4; x++)
			assertEquals(Game.FIELD_SHIP, board[x][0]);
		assertEquals(1, (int)Phone.get(game, "shipSet"));

		// (0,1) lies right under the first ship, so the placement is refused and shipSet stays 1.
		cursor(0, 1);
		game.action(MainCanvas.actFIRE);
		assertEquals(Game.FIELD_EMPTY, board[0][1], "a ship may not touch another");
		assertEquals(1, (int)Phone.get(game, "shipSet"));

		// A ship set at (2,0) would overlap the one at x 0 to 3, so that ship is taken off and
		// becomes the next to place, with shipSet back at 0.
		cursor(2, 0);
		game.action(MainCanvas.actFIRE);
		assertEquals(Game.FIELD_EMPTY, board[0][0], "setting over a ship erases it");
		assertEquals(0, (int)Phone.get(game, "shipSet"), "and it is the next to place");

		// SOFT1 turns the four-cell ship upright; set at (9,9) it would run past the bottom edge,
		// so it is moved up to y 6 to 9 of column 9.
		game.action(MainCanvas.actSOFT1);
		assertTrue((boolean)Phone.get(game, "cursorVertical"));
		cursor(9, 9);
		game.action(MainCanvas.actFIRE);
		for (int y = 6; y < 10; y++)
			assertEquals(Game.FIELD_SHIP, board[9][y], "a turned ship is pulled back onto the board");
	}

	@Test
	void shotsMarkHitsAndMissesAndASunkShipItsRing()
	{
		// In a two-player game each side passes a FIRE before placing, and the FIRE after the loop
		// lets player 0 start firing at board 1.
		game.newGame(Game.MODE_BATTLE, 2, 0, 2, 10, 10, false);
		for (int p = 0; p < 2; p++)
		{
			game.action(MainCanvas.actFIRE);
			placeFleet();
		}
		game.action(MainCanvas.actFIRE);
		assertEquals(Game.STATE_FIRING, Game.getGameState());
		byte[][] target = Phone.map()[1];

		cursor(0, 0);
		game.action(MainCanvas.actFIRE);
		assertEquals(Game.FIELD_HIT, target[0][0]);
		endShot();
		assertEquals(0, player(), "a hit keeps the turn");

		// The assertions show (0,6) holds a one-cell ship, so one hit sinks it; its ring is the
		// five neighbours on the board, since the three at x -1 lie off it.
		cursor(0, 6);
		game.action(MainCanvas.actFIRE);
		endShot();
		assertEquals(Game.FIELD_SUNK, target[0][6]);
		for (int[] c : new int[][] { { 0, 5 }, { 1, 5 }, { 1, 6 }, { 0, 7 }, { 1, 7 } })
			assertEquals(Game.FIELD_SHOT, target[c[0]][c[1]], "ring cell " + c[0] + "," + c[1]);

		// (9,9) is water for this fleet, so the shot is a miss that passes the turn to player 1
		// and raises the hand-over panel first.
		cursor(9, 9);
		game.action(MainCanvas.actFIRE);
		assertEquals(Game.FIELD_SHOT, target[9][9]);
		endShot();
		assertEquals(1, player(), "a miss passes the turn");
		assertTrue((boolean)Phone.get(game, "paintPlayer"), "to the other player, after the hand-over panel");
	}

	@Test
	void computerExtendsALineOfHitsAndKeepsItsTurnAfterAHit()
	{
		// With one player, a myAction step after our placing lets the computer set its own fleet
		// and starts firing.
		game.newGame(Game.MODE_BATTLE, 1, 0, 2, 10, 10, false);
		placeFleet();
		game.myAction(1);
		assertEquals(Game.STATE_FIRING, Game.getGameState(), "the computer set its ships");
		byte[][] mine = Phone.map()[0];

		// Hits at (0,0) and (1,0) of board 0 form a line along x; with the turn given to the
		// computer, its shot goes on to (2,0), and the assertion shows a ship there.
		Game.setField(0, 0, 0, Game.FIELD_HIT);
		Game.setField(0, 1, 0, Game.FIELD_HIT);
		Phone.set(Game.class, "player", 1);
		game.myAction(1);
		assertEquals(Game.FIELD_HIT, mine[2][0], "the shot goes on along the two hits");
		endShot();
		assertEquals(1, player(), "a hit keeps the computer's turn");

		// a hit in the corner cell is a hit too
		Game.setField(0, 0, 0, Game.FIELD_SHIP);
		// A shot list of one entry holding (0,0) makes that cell the computer's next target, after
		// the cell is set back to an unhit ship.
		Phone.set(game, "computerShotListSize", 1);
		((byte[])Phone.get(game, "computerShotListX"))[0] = 0;
		((byte[])Phone.get(game, "computerShotListY"))[0] = 0;
		// (1,0) and (2,0) are set back to ship cells too, so no earlier hit lies next to the
		// corner target.
		Game.setField(0, 1, 0, Game.FIELD_SHIP);
		Game.setField(0, 2, 0, Game.FIELD_SHIP);
		game.myAction(1);
		assertEquals(Game.FIELD_HIT, mine[0][0]);
		// shotAnimHit tells the animation to show a hit rather than a miss.
		assertTrue((boolean)Phone.get(Game.class, "shotAnimHit"));
		endShot();
		assertEquals(1, player(), "the corner hit keeps the turn");
	}

	@Test
	void theSideWithoutShipsLosesAndTheEndScreenSaysSo()
	{
		game.newGame(Game.MODE_BATTLE, 1, 0, 2, 10, 10, false);
		placeFleet();
		game.myAction(1);
		// Every cell of each ship in ships[0] but ships[0][9] is marked hit on the board and in
		// the Ship itself; the loop walks x at posY1, which covers a ship lying along x.
		Ship[][] ships = Phone.get(game, "ships");
		for (Ship ship : ships[0])
			for (int x = ship.getPosX1(); x <= ship.getPosX2(); x++)
				if (ship != ships[0][9])
				{
					Game.setField(0, x, ship.getPosY1(), Game.FIELD_HIT);
					ship.hit(x, ship.getPosY1());
				}
		// With ships[0][9] still afloat, side 0 has not lost yet.
		assertFalse((boolean)Phone.get(game, "gameOver"));
		Phone.set(Game.class, "player", 1);
		// The computer's queued shot is (0,6), where the remaining ship stands, so this hit sinks
		// side 0's fleet and player 1 wins.
		Phone.set(game, "computerShotListSize", 1);
		((byte[])Phone.get(game, "computerShotListX"))[0] = 0;
		((byte[])Phone.get(game, "computerShotListY"))[0] = 6;
		game.myAction(1);
		assertTrue((boolean)Phone.get(game, "gameOver"));
		assertEquals(1, (int)Phone.get(game, "playerWin"), "the computer won");
		endShot();
		assertTrue((boolean)Phone.get(game, "paintGameOver"));

		// The end screen is drawn into an off-screen image and read back as RGB so painted can
		// look for the colours of each picture.
		Image image = Image.createImage(MainCanvas.MX, MainCanvas.MY);
		game.paint(image.getGraphics(), true);
		int[] rgb = new int[MainCanvas.MX * MainCanvas.MY];
		image.getRGB(rgb, 0, MainCanvas.MX, 0, 0, MainCanvas.MX, MainCanvas.MY);
		assertTrue(Phone.painted(rgb, 0x781E1E), "the lose picture");
		assertFalse(Phone.painted(rgb, 0x1E7828), "not the win picture");
	}
}
