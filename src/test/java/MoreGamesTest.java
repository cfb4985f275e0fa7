/*
 * The framed "more games" picture; fire ends the MIDlet and asks the platform to open the
 * link of the WAP-1 property.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.microemu.app.ui.Message;

class MoreGamesTest
{
	@Test
	void fireOnThePictureEndsTheMidletAndOpensTheLink()
	{
		// A list that can be read by the waiting loop below while messages are still being added
		// to it.
		List<String> messages = new CopyOnWriteArrayList<>();
		// The listener is added before the phone starts, so no message is missed. Only each
		// message's text is kept, and it is matched later by how it ends.
		Message.addListener((level, title, text, error) -> messages.add(text));
		Phone.startToMainMenu();
		Phone.choose(MainCanvas.more);
		assertEquals(MainCanvas.MORE_GAMES, MainCanvas.MENU_STATE);
		int[] screen = Phone.paint();
		// painted compares only the low 24 bits of each pixel, so the image's alpha does not
		// matter.
		assertTrue(Phone.painted(screen, 0x285AA0), "the picture");
		assertTrue(Phone.painted(screen, 0xD9DBDE), "its frame");
		Phone.press(Phone.SOFT2);
		assertEquals(MainCanvas.MENU, MainCanvas.MENU_STATE, "soft 2 goes back");

		// The menu still has the item selected after going back, so fire alone opens the picture
		// again.
		Phone.press(Phone.FIRE);
		assertEquals(MainCanvas.MORE_GAMES, MainCanvas.MENU_STATE);
		Phone.press(Phone.FIRE);
		// The MIDlet ends on its own thread, so the test waits for the main thread to die rather
		// than checking at once.
		Phone.waitFor("the MIDlet to end", () -> !MainCanvas.canvas.mainThread.isAlive());
		assertFalse(MainCanvas.canvas.isActive);
		Phone.waitFor("the platform request", () -> messages.stream().anyMatch(m -> m.endsWith("http://localhost/games")));
		// Fails on an exception logged at any point in the run, not only during this test.
		Phone.assertCleanLog();
	}
}
