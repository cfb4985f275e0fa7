/*
 * Sending the best times from the score table, to the score server stand-in started on a
 * free port, and once more with nothing listening there.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The order matters: the second test stops the server that the first one reached.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SendScoresTest
{
	static ScoreServer server;

	@BeforeAll
	static void start() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back for the descriptor.
		server = new ScoreServer(0);
		Phone.startToMainMenu(Phone.jadWithServer("http://localhost:" + server.getPort() + "/"));
		// a best time from an earlier diagram: 6x6 easy in 1:05 by JAN
		MainCanvas.recordValues[0][0] = 65;
		MainCanvas.recordValues2SendString[0][0] = MainCanvas.timeToString2Send(65);
		MainCanvas.recordValuesString[0][0] = MainCanvas.timeToString(65);
		MainCanvas.recordValuesName[0][0] = "JAN";
		// and one of 8x8 hard in 2:30 by EWA: both are sent
		MainCanvas.recordValues[1][2] = 150;
		MainCanvas.recordValues2SendString[1][2] = MainCanvas.timeToString2Send(150);
		MainCanvas.recordValuesName[1][2] = "EWA";
	}

	@AfterAll
	static void stop()
	{
		server.stop();
	}

	/**
	 * The table is opened only when it is not already active. After the first test, soft 1 has
	 * left it on the table. The send key has to be offered before soft 1 brings the question, and
	 * fire then confirms it.
	 */
	private static void sendFromTable()
	{
		if (MainCanvas.activeMenu != MainCanvas.scoresMenu)
		{
			Phone.choose(MainCanvas.scores);
			Phone.choose(MainCanvas.highScore1Item);
		}
		assertSame(MainCanvas.scoresMenu, MainCanvas.activeMenu);
		Phone.waitFor("the send key", () -> MainCanvas.canvas.isHScoreSend);
		Phone.press(Phone.SOFT1);
		assertSame(MainCanvas.sendQuestionTxt, MainCanvas.activeMenu);
		Phone.press(Phone.FIRE);
	}

	@Test
	@Order(1)
	void theStoredRecordsReachTheServerAndTheSuccessScreenShows()
	{
		sendFromTable();
		// Any screen other than the sending one ends the wait, so the next assertion decides
		// between success and failure.
		Phone.waitFor("the reply", () -> MainCanvas.activeMenu != MainCanvas.sendingTxt);
		assertSame(MainCanvas.sendSuccesTxt, MainCanvas.activeMenu);
		// The set comparison ignores the order of sending. The size check below catches a
		// duplicate that Set.copyOf would drop.
		assertEquals(java.util.Set.of("JAN 6x6 easy 1:05", "EWA 8x8 hard 2:30"), java.util.Set.copyOf(server.entries));
		assertEquals(2, server.entries.size());
		Phone.press(Phone.SOFT1);
		assertSame(MainCanvas.scoresMenu, MainCanvas.activeMenu);
		Phone.assertCleanLog();
	}

	@Test
	@Order(2)
	void withNothingListeningTheFailureScreenShowsAndTheGameGoesOn()
	{
		server.stop();
		sendFromTable();
		Phone.waitFor("the reply", () -> MainCanvas.activeMenu != MainCanvas.sendingTxt);
		assertSame(MainCanvas.sendFailedTxt, MainCanvas.activeMenu);
		// Soft 2 leaves the failure screen for the table. Two more presses back out to the main
		// menu, which shows the game still answers keys.
		Phone.press(Phone.SOFT2);
		assertSame(MainCanvas.scoresMenu, MainCanvas.activeMenu);
		Phone.press(Phone.SOFT2);
		Phone.press(Phone.SOFT2);
		assertSame(MainCanvas.mainMenu, MainCanvas.activeMenu);
	}
}
