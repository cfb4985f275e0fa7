/*
 * Continuing a game from the main menu, the exit question, and what the record
 * store "Statki" keeps across a new start of the MIDlet.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The tests run in order on one started MIDlet; each goes on from the game and the record store
 * the one before left.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ContinueTest
{
	@BeforeAll
	static void start()
	{
		Phone.startToMainMenu();
	}

	static byte[] record() throws Exception
	{
		// The store is opened without creating it, so a missing store throws; getNextRecordID
		// minus 1 is the id of the record added last.
		RecordStore rs = RecordStore.openRecordStore(MainCanvas.nazwagry_rms, false);
		byte[] b = rs.getRecord(rs.getNextRecordID() - 1);
		rs.closeRecordStore();
		return b;
	}

	static byte[][] copy(byte[][] a)
	{
		// Each column is cloned, so play after the snapshot cannot change what is compared later.
		byte[][] c = new byte[a.length][];
		for (int i = 0; i < a.length; i++)
			c[i] = a[i].clone();
		return c;
	}

	@Test
	@Order(1)
	void continueResumesTheGameAlsoAfterANewStart() throws Exception
	{
		Phone.choose(MainCanvas.newGame);
		Phone.choose(MainCanvas.battleItem);
		Phone.choose(MainCanvas.battle1PlayerItem);
		Phone.skipTutorial();
		// Three ships make the board differ from a fresh one, so finding them after resuming shows
		// the same game.
		for (int i = 0; i < 3; i++)
		{
			Phone.moveTo(Phone.FLEET[i][0], Phone.FLEET[i][1]);
			Phone.press(Phone.FIRE);
		}
		byte[][] placed = copy(Phone.map()[0]);

		// SOFT2 opens the in-game menu, and its menu entry asks before leaving; FIRE accepts.
		Phone.press(Phone.SOFT2);
		Phone.choose(MainCanvas.menu);
		assertSame(MainCanvas.exitToMain, MainCanvas.activeMenu, "leaving the game asks first");
		Phone.press(Phone.FIRE);
		assertSame(MainCanvas.mainMenu, MainCanvas.activeMenu);
		assertTrue(MainCanvas.canResume());
		Phone.choose(MainCanvas.resume);
		assertEquals(MainCanvas.GAME, MainCanvas.gameStage);
		assertArrayEquals(placed, Phone.map()[0], "the same game goes on");

		// the game saves itself every 30 s
		byte[] before = record();
		// A fourth ship changes the board; saveTime set to 1 brings the autosave near, and the
		// wait ends once saveTime has grown past 1.
		Phone.moveTo(Phone.FLEET[3][0], Phone.FLEET[3][1]);
		Phone.press(Phone.FIRE);
		Phone.set(MainCanvas.game, "saveTime", 1);
		Phone.waitFor("the autosave", () -> (int)Phone.get(MainCanvas.game, "saveTime") > 1);
		assertFalse(java.util.Arrays.equals(before, record()), "the record holds the new ship");
		byte[][] board = copy(Phone.map()[0]);

		Phone.press(Phone.SOFT2);
		Phone.choose(MainCanvas.exitGame);
		Phone.press(Phone.FIRE);
		MainCanvas.isGamePlaying = false;
		Phone.restart();
		// A language was chosen before, so the new start skips the language list and opens at the
		// sound question, which SOFT2 answers.
		assertSame(MainCanvas.soundTxt, MainCanvas.activeMenu, "no language list once one was picked");
		Phone.press(Phone.SOFT2);
		Phone.wake();
		assertTrue(MainCanvas.canResume());
		// Selection 0 is Continue; MenusTest finds the main menu starting at 1 when there is no
		// game to resume.
		assertEquals(0, MainCanvas.mainMenu.selected, "Continue comes first");
		Phone.press(Phone.FIRE);
		assertEquals(MainCanvas.GAME, MainCanvas.gameStage);
		assertArrayEquals(board, Phone.map()[0], "the ships placed before the new start");
		Phone.assertCleanLog();
	}

	@Test
	@Order(2)
	void exitAsksThenSavesAndEnds() throws Exception
	{
		// The game from test 1 is still running, so SOFT2, the menu entry and FIRE bring back the
		// main menu.
		Phone.press(Phone.SOFT2);
		Phone.choose(MainCanvas.menu);
		Phone.press(Phone.FIRE);
		Phone.choose(MainCanvas.exit);
		assertSame(MainCanvas.exitMenu, MainCanvas.activeMenu, "exit asks first");
		Phone.press(Phone.SOFT2);
		assertSame(MainCanvas.mainMenu, MainCanvas.activeMenu);

		Phone.choose(MainCanvas.settings);
		// Vibration reads 0 after this choice, the value the saved record must hold.
		Phone.choose(MainCanvas.vibra);
		assertEquals(0, MainCanvas.vibra.value);
		Phone.press(Phone.SOFT2);
		// Best 6x6 hard time and name set only in memory; finding them in the record shows exit
		// writes them.
		MainCanvas.recordValues[0][2] = 42;
		MainCanvas.recordValuesName[0][2] = "OLA";
		Phone.choose(MainCanvas.exit);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the MIDlet to end", () -> !MainCanvas.canvas.mainThread.isAlive());
		// Fields are read in the order they were written: language, vibration, two booleans, then
		// pairs of time and name; the third pair is entry [0][2].
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(record()));
		assertEquals(0, saved.readInt(), "language");
		assertEquals(0, saved.readInt(), "vibration");
		saved.readBoolean();
		saved.readBoolean();
		saved.readInt();
		saved.readUTF();
		saved.readInt();
		saved.readUTF();
		assertEquals(42, saved.readInt(), "the best 6x6 hard time, saved on exit");
		assertEquals("OLA", saved.readUTF());
	}

	@Test
	@Order(3)
	void settingsScoresAndTutorialFlagsComeBackAfterANewStart()
	{
		// Language and the tutorial flag are cleared in memory, so their values after the restart
		// can only come from the record.
		MainCanvas.choosedLanguageID = -1;
		MainCanvas.battleTutorialPresented = false;
		Phone.restart();
		Phone.press(Phone.SOFT2);
		Phone.wake();
		assertEquals(0, MainCanvas.choosedLanguageID);
		assertEquals(0, MainCanvas.vibra.value);
		assertEquals(42, MainCanvas.recordValues[0][2]);
		assertEquals("OLA", MainCanvas.recordValuesName[0][2]);
		// timeToString shows 42 seconds as 0:42, as it shows 125 as 2:05 in MenusTest.
		assertEquals("0:42", MainCanvas.recordValuesString[0][2]);
		assertTrue(MainCanvas.battleTutorialPresented);
		assertTrue(MainCanvas.canResume());
		Phone.assertCleanLog();
	}
}
