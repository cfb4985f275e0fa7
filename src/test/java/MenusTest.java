/*
 * Moving through the menus, the help texts, the about text, the score
 * tables and the settings.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.media.Player;
import javax.sound.midi.Sequencer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The tests run in order on one started MIDlet, each starting from the main menu the one before
 * returned to.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MenusTest
{
	@BeforeAll
	static void start()
	{
		Phone.startToMainMenu();
	}

	@Test
	@Order(1)
	void selectionMovesSubmenusOpenAndSoftTwoGoesBackOrToExit()
	{
		// With no game to resume, selection starts at 1, under Continue; from 1, DOWN gives 2, UP
		// gives 1, and one more UP wraps to the last entry, passing over 0.
		Menu main = MainCanvas.mainMenu;
		assertEquals(1, main.selected);
		Phone.press(Phone.DOWN);
		assertEquals(2, main.selected);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		assertEquals(main.items.size() - 1, main.selected, "up from the top wraps, passing over Continue");
		Phone.press(Phone.DOWN);
		assertEquals(1, main.selected);

		// SOFT2 steps back one menu level at a time; in the main menu it moves the selection to
		// the exit entry, and a second press still leaves the main menu showing.
		Phone.choose(MainCanvas.newGame);
		assertSame(MainCanvas.newGameMenu, MainCanvas.activeMenu);
		Phone.choose(MainCanvas.diagramItem);
		assertSame(MainCanvas.diagramSizeMenu, MainCanvas.activeMenu);
		Phone.press(Phone.SOFT2);
		assertSame(MainCanvas.newGameMenu, MainCanvas.activeMenu);
		Phone.press(Phone.SOFT2);
		assertSame(main, MainCanvas.activeMenu);
		Phone.press(Phone.SOFT2);
		assertSame(MainCanvas.exit, main.getSelected(), "soft 2 in the main menu jumps to the exit entry");
		Phone.press(Phone.SOFT2);
		assertSame(main, MainCanvas.activeMenu);
		Phone.assertCleanLog();
	}

	@Test
	@Order(2)
	void helpTextsScrollWhileAKeyIsHeld()
	{
		Phone.choose(MainCanvas.help);
		assertSame(MainCanvas.helpMenu, MainCanvas.activeMenu);
		for (MenuItem item : new MenuItem[] { MainCanvas.helpBattleItem, MainCanvas.helpDiagramItem, MainCanvas.helpControls })
		{
			Phone.choose(item);
			TextMenu text = (TextMenu)MainCanvas.activeMenu;
			assertSame(item.goTo, text);
			// Holding DOWN for 400 must move fScrollPos above 0; the shorter UP hold only needs to
			// lower it.
			Phone.hold(Phone.DOWN, 400);
			int down = Phone.get(text, "fScrollPos");
			assertTrue(down > 0, "the text scrolled down");
			Phone.hold(Phone.UP, 100);
			assertTrue((int)Phone.get(text, "fScrollPos") < down, "and back up");
			Phone.press(Phone.SOFT2);
			assertSame(MainCanvas.helpMenu, MainCanvas.activeMenu);
		}
		Phone.press(Phone.SOFT2);
		assertSame(MainCanvas.mainMenu, MainCanvas.activeMenu);
	}

	@Test
	@Order(3)
	void aboutEndsWithTheMidletNameAndVersion()
	{
		Phone.choose(MainCanvas.about);
		assertSame(MainCanvas.aboutTxt, MainCanvas.activeMenu);
		assertEquals("BATTLESHIPS", BPFontReader.getStringFromOffsets(MainCanvas.IDAboutTxt, 0));
		assertTrue(BPFontReader.getStringFromOffsets(MainCanvas.IDAboutTxt, 1).endsWith(" : 1.0.0"));
		Phone.press(Phone.SOFT2);
		assertSame(MainCanvas.mainMenu, MainCanvas.activeMenu);
	}

	@Test
	@Order(4)
	void scoreTablesTurnWithLeftAndRight()
	{
		// 125 seconds is put into table 2, entry 2, and timeToString shows it as 2:05.
		MainCanvas.recordValues[2][2] = 125;
		MainCanvas.recordValuesString[2][2] = MainCanvas.timeToString(125);
		MainCanvas.recordValuesName[2][2] = "EWA";
		Phone.choose(MainCanvas.scores);
		// The second scores entry opens table 1; RIGHT goes to 2 and then wraps to 0, and LEFT
		// from 0 goes back to 2.
		Phone.choose(MainCanvas.highScore2Item);
		assertSame(MainCanvas.scoresMenu, MainCanvas.activeMenu);
		assertEquals(1, MainCanvas.canvas.scoresPainted);
		Phone.press(Phone.RIGHT);
		assertEquals(2, MainCanvas.canvas.scoresPainted);
		Phone.press(Phone.RIGHT);
		assertEquals(0, MainCanvas.canvas.scoresPainted, "right from the last table wraps");
		Phone.press(Phone.LEFT);
		assertEquals(2, MainCanvas.canvas.scoresPainted);
		// Painting a table with a stored time sets isHScoreSend.
		Phone.paint();
		assertTrue(MainCanvas.canvas.isHScoreSend, "a stored time can be sent");
		assertEquals("2:05", MainCanvas.recordValuesString[2][2]);
		Phone.press(Phone.SOFT2);
		Phone.press(Phone.SOFT2);
		assertSame(MainCanvas.mainMenu, MainCanvas.activeMenu);
		Phone.assertCleanLog();
	}

	@Test
	@Order(5)
	void settingsSwitchSoundVibrationLanguageAndResetScores()
	{
		Phone.choose(MainCanvas.settings);
		assertSame(MainCanvas.settingsMenu, MainCanvas.activeMenu);
		// Choosing sound switches it to 1 and starts the music; FIRE switches it back to 0 and
		// drops the player.
		Phone.choose(MainCanvas.sound);
		assertEquals(1, MainCanvas.sound.value);
		assertNotNull(MainCanvas.playery, "the music plays");
		assertEquals(Player.STARTED, MainCanvas.playery.getState());
		Sequencer tune = Phone.get(MainCanvas.playery, "sequencer");
		// The length is in microseconds, so 120,000,000 is 120 seconds.
		assertTrue(tune.getMicrosecondLength() >= 120_000_000L, "127 loops of the tune outlast a session");
		Phone.press(Phone.FIRE);
		assertEquals(0, MainCanvas.sound.value);
		assertNull(MainCanvas.playery, "the music stopped");

		Phone.choose(MainCanvas.vibra);
		assertEquals(0, MainCanvas.vibra.value);
		// RIGHT also changes a switch, here vibration from 0 to 1.
		Phone.press(Phone.RIGHT);
		assertEquals(1, MainCanvas.vibra.value);

		Phone.choose(MainCanvas.lang);
		assertSame(MainCanvas.chooseLangMenu, MainCanvas.activeMenu);
		// DOWN then FIRE picks language 1, and the menu texts are then read in it.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(1, MainCanvas.choosedLanguageID);
		assertSame(MainCanvas.settingsMenu, MainCanvas.activeMenu);
		assertEquals("Nowa gra", BPFontReader.getStringFromOffsets(MainCanvas.IDNewGame, 0));

		// Reset asks first; FIRE clears every table, so the entry set in the score test is back to
		// 0 with no name.
		Phone.choose(MainCanvas.reset);
		assertSame(MainCanvas.resetAsk, MainCanvas.activeMenu, "reset asks first");
		Phone.press(Phone.FIRE);
		assertEquals(0, MainCanvas.recordValues[2][2]);
		assertEquals("", MainCanvas.recordValuesName[2][2]);
		assertSame(MainCanvas.settingsMenu, MainCanvas.activeMenu);
		Phone.assertCleanLog();
	}
}
