/*
 * The multi-tap name box (letters, a digit on a long press, clearing, the length limit), key codes
 * to actions (MainCanvas.getAction) and the record times as text.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * All tests share one phone started once. keyCodesMapToActions restores enterNick itself so the
 * other tests see it false.
 */
class TextAndKeysTest
{
	@BeforeAll
	static void start()
	{
		Phone.startToMainMenu();
	}

	@Test
	void nameBoxCyclesLettersTakesDigitsOnALongPressAndClears()
	{
		TextBox box = new TextBox(MainCanvas.sX, MainCanvas.sY, 120, 2, 0, -1, 3, false);
		// Multi-tap: a second press of '2' moves A to B. A different key starts a new letter, so
		// '3' adds D and then '2' adds A, giving "BDA".
		box.wpisywanie('2');
		box.wpisywanie('2');
		assertEquals("B", box.getVisibleText(), "a second press of the same key turns A into B");
		box.wpisywanie('3');
		box.wpisywanie('2');
		assertEquals("BDA", box.getVisibleText());

		// The two repeat calls frame 1100 ms of update, longer than the hold time, so the last
		// letter A becomes the digit 2.
		box.isKeyRepeated('2');
		box.update(1100);
		box.isKeyRepeated('2');
		assertEquals("BD2", box.getVisibleText(), "held for a second the letter becomes the digit");

		// -7 is the key code of soft 2, the clear key.
		box.wpisywanie(-7);
		assertEquals("BD", box.getVisibleText(), "clear takes back one letter");
		box.isKeyRepeated(-7);
		box.update(1100);
		box.isKeyRepeated(-7);
		assertEquals("", box.getVisibleText(), "held, it clears the name");
	}

	@Test
	void namesStopAtEightLetters()
	{
		// a diagram just solved with a best time
		MainCanvas.game.newGame(Game.MODE_DIAGRAM, 1, 0, 0, 6, 6, false);
		// A solved 6x6 game with a best time asks for a name, so the test waits for enterNick.
		MainCanvas.gameOver(true);
		Phone.waitFor("the name box", () -> MainCanvas.enterNick);
		// Each press is a different key from the one before, so each press starts a new letter: A,
		// D, A, D and so on. The ninth letter is dropped at the eight-letter limit.
		Phone.type("232323232");
		assertEquals("ADADADAD", MainCanvas.nickBox.getVisibleText());
		Phone.press(Phone.SOFT1);
		assertFalse(MainCanvas.enterNick);
		// Soft 1 stores the name in slot [0][0], the slot of the 6x6 game just solved.
		assertEquals("ADADADAD", MainCanvas.recordValuesName[0][0]);
		Phone.assertCleanLog();
	}

	@Test
	void keyCodesMapToActions()
	{
		MainCanvas canvas = MainCanvas.canvas;
		// Pairs of key code and expected action, covering the Phone constants and the digit keys.
		// '*' maps to no action, which is 0.
		int[][] map = { { -6, MainCanvas.actSOFT1 }, { -7, MainCanvas.actSOFT2 }, { -8, MainCanvas.actCancel },
			{ -5, MainCanvas.actFIRE }, { '5', MainCanvas.actFIRE }, { '0', MainCanvas.actFIRE2 },
			{ -1, MainCanvas.actUP }, { '2', MainCanvas.actUP }, { -2, MainCanvas.actDOWN }, { '8', MainCanvas.actDOWN },
			{ -3, MainCanvas.actLEFT }, { '4', MainCanvas.actLEFT }, { -4, MainCanvas.actRIGHT }, { '6', MainCanvas.actRIGHT },
			{ '1', MainCanvas.actUP_LEFT }, { '3', MainCanvas.actUP_RIGHT }, { '7', MainCanvas.actDOWN_LEFT },
			{ '9', MainCanvas.actDOWN_RIGHT }, { '*', 0 } };
		for (int[] m : map)
			assertEquals(m[1], canvas.getAction(m[0]), "key " + m[0]);
		// While the name box is open, digits give no action so the box can take them, but soft
		// keys still map.
		MainCanvas.enterNick = true;
		try
		{
			assertEquals(0, canvas.getAction('2'), "digits are left to the name box");
			assertEquals(MainCanvas.actSOFT1, canvas.getAction(-6));
		}
		finally
		{
			MainCanvas.enterNick = false;
		}
	}

	@Test
	void timesAreWrittenAsMinutesAndSeconds()
	{
		// Seconds are always two digits and minutes are not padded: 59 gives "0:59", and 600 gives
		// "10:00".
		assertEquals("1:05", MainCanvas.timeToString(65));
		assertEquals("0:59", MainCanvas.timeToString(59));
		assertEquals("10:00", MainCanvas.timeToString(600));
		assertEquals("1.05", MainCanvas.timeToString2Send(65));
	}
}
