/*
 * Splash screens, staged loading, the first-run language list, the sound question and the
 * main menu; and the loaders of the splash, animation and font files that the start rests on.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartTest
{
	@Test
	@Order(1)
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

	/** Writes a resource file where the MIDlet's class finds it. */
	private static void resource(String name, int... bytes) throws Exception
	{
		byte[] b = new byte[bytes.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte)bytes[i];
		Files.write(Path.of("target/test-classes", name), b);
	}

	@Test
	@Order(2)
	void loadersReadSharedPalettesTwelveBitOffsetsAndLanguageSpacing() throws Exception
	{
		// two palette sets whose one group both use palette 0, and one 3x2 indexed image
		resource("shared.bgs", 'B', 'G', 'S', 1, 2, 1, 0, 0,
			1, 1, 0x11, 0x22, 0x33, 0xC0, 0x30, 0x60, 1, 0xFF, 0xFF,
			1, 0, 0, 0,
			1, 0, 3, 0, 2, 0,
			1, 1, 1, 1, 1, 1);
		BPGraphics splash = new BPGraphics(MainCanvas.midlet, "shared.bgs", null);
		assertNotNull(splash.images, "the file was read");
		for (int set = 0; set < 2; set++)
		{
			assertEquals(3, splash.images[set][0].getWidth());
			int[] rgb = new int[6];
			splash.images[set][0].getRGB(rgb, 0, 3, 0, 0, 3, 2);
			assertEquals(0xC03060, rgb[5] & 0xFFFFFF, "set " + set + " coloured by the shared palette");
		}

		// one frame part at (160, 144) and one animation step at (133, 129), packed in 12 bits,
		// read without the images
		resource("packed.ani", 0, 1, 0, 1, 4,
			1, 0, 0x00, 0xA0, 0x90,
			1, 0, 0, 0x00, 0x85, 0x81);
		GameAnimation anim = new GameAnimation(MainCanvas.midlet, "packed.ani", null, null, false, 240, 320);
		assertEquals(160, anim.animationFramePositionX[0][0]);
		assertEquals(144, anim.animationFramePositionY[0][0]);
		assertEquals(133, anim.animationPositionX[0][0]);
		assertEquals(129, anim.animationPositionY[0][0]);

		// language names are measured with the spacing of the language part
		int width = BPFontReader.getGraphicTextWidth(1000, 0);
		int glyphs = BPFontReader.langsAsOffset[0][0].length;
		BPFontReader.langsLetterSpacing[0] += 3;
		try
		{
			assertEquals(width + 3 * (glyphs - 1), BPFontReader.getGraphicTextWidth(1000, 0));
		}
		finally
		{
			BPFontReader.langsLetterSpacing[0] -= 3;
		}
	}
}
