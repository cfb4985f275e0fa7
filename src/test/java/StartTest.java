/*
 * Job 1: splash screens, staged loading, the first-run language list, the sound question and the
 * main menu.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartTest
{
	@Test
	void firstStartGoesFromSplashThroughLanguageAndSoundToMainMenu()
	{
		Phone.start();
		MainCanvas canvas = MainCanvas.canvas;
		assertTrue(canvas.logoStage >= MainCanvas.SPLASH_SCREENS, "every splash screen was shown");
		assertSame(MainCanvas.chooseLangMenu, MainCanvas.activeMenu, "a fresh phone offers the languages first");
		assertEquals(2, MainCanvas.chooseLangMenu.items.size());

		Phone.press(Phone.SOFT2);
		assertSame(MainCanvas.chooseLangMenu, MainCanvas.activeMenu, "a language has to be picked");
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(1, MainCanvas.choosedLanguageID);
		assertSame(MainCanvas.soundTxt, MainCanvas.activeMenu);

		Phone.press(Phone.FIRE);
		assertSame(MainCanvas.mainMenu, MainCanvas.activeMenu);
		assertEquals(1, MainCanvas.sound.value, "yes to the question turns the sound on");
		assertEquals(1, MainCanvas.mainMenu.selected, "nothing to continue, so New game is selected");
		Phone.paint();
		Phone.assertCleanLog();
	}
}
