/*
 * Test harness: runs BPGameMIDlet in MicroEmulator headless, in the test's JVM with the system
 * class loader, so the tests read the program's own state. Keys reach MainCanvas as the platform
 * hands them on: keyPressed, then keyReleased once the main thread has taken the press. What the
 * program and the emulator print is kept, so a test can fail on an exception in the log.
 * Surefire runs each test class in a JVM of its own, so each class starts with a fresh phone.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Common;
import org.microemu.app.Headless;

final class Phone
{
	static final int SOFT1 = -6, SOFT2 = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	static final String JAD = "target/BPGame.jad";

	private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
	private static boolean teed;

	private Phone()
	{
	}

	/** Starts the MIDlet with the descriptor's properties and waits for the first menu. */
	static void start(String jad)
	{
		if (!teed)
		{
			teed = true;
			System.setOut(new PrintStream(new Tee(System.out), true));
			System.setErr(new PrintStream(new Tee(System.err), true));
		}
		Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320",
			"BPGameMIDlet", "--propertiesjad", jad });
		waitFor("the first menu", () -> MainCanvas.canvas != null && !MainCanvas.canvas.isSplash
			&& MainCanvas.activeMenu != null);
		wake();
	}

	/**
	 * The canvas is not shown yet when its thread starts, which the program takes as a hide: the
	 * next key outside the sound question only restarts the music and is dropped. This spends it.
	 */
	static void wake()
	{
		if (!MainCanvas.canvas.music_playing && MainCanvas.activeMenu != MainCanvas.soundTxt)
			press(FIRE);
	}

	static void start()
	{
		start(JAD);
	}

	/** Starts a fresh phone and answers its first questions: the first language, no sound. */
	static void startToMainMenu(String jad)
	{
		start(jad);
		press(FIRE);
		press(SOFT2);
		waitFor("the main menu", () -> MainCanvas.activeMenu == MainCanvas.mainMenu);
		wake();
	}

	static void startToMainMenu()
	{
		startToMainMenu(JAD);
	}

	/** Starts the MIDlet again in the same emulator, after the last one has ended. */
	static void restart()
	{
		MainCanvas old = MainCanvas.canvas;
		waitFor("the MIDlet to end", () -> !old.mainThread.isAlive());
		MainCanvas.canvas = null;
		MainCanvas.activeMenu = null;
		((Common)get(Common.class, "instance")).initMIDlet(true);
		waitFor("the first menu", () -> MainCanvas.canvas != null && MainCanvas.canvas != old
			&& !MainCanvas.canvas.isSplash && MainCanvas.activeMenu != null);
		wake();
	}

	/** A descriptor like the built one with another score server address. */
	static String jadWithServer(String server) throws Exception
	{
		Path jad = Files.createTempFile("BPGame", ".jad");
		Files.writeString(jad, Files.readString(Path.of(JAD)).replaceAll("Score-Server: .*", "Score-Server: " + server));
		return jad.toString();
	}

	/** Presses and releases one key, each handled by the main thread in its turn. */
	static void press(int key)
	{
		MainCanvas c = MainCanvas.canvas;
		c.keyPressed(key);
		waitFor("press " + key, () -> c.keyCodePressed == 0);
		c.keyReleased(key);
		waitFor("release " + key, () -> c.keyCodeReleased == 0 || !c.isActive);
		pause(30);
	}

	/** Presses the keys of a text, such as "22" for the letter B of the name box. */
	static void type(String keys)
	{
		for (char c : keys.toCharArray())
			press(c);
	}

	/** Opens an item of the active menu with fire, moving to it from the top. */
	static void choose(MenuItem item)
	{
		Menu menu = MainCanvas.activeMenu;
		int index = menu.items.indexOf(item);
		if (index < 0)
			fail("no such item in the active menu");
		for (int guard = 0; menu.selected != index && guard < 20; guard++)
			press(DOWN);
		press(FIRE);
	}

	/** Holds a key down for a while before letting it go. */
	static void hold(int key, long ms)
	{
		MainCanvas c = MainCanvas.canvas;
		c.keyPressed(key);
		waitFor("press " + key, () -> c.keyCodePressed == 0);
		pause(ms);
		c.keyReleased(key);
		waitFor("release " + key, () -> c.keyCodeReleased == 0);
		pause(30);
	}

	// ---- the game

	/** Fleet placed by placeFleet: x, y of each ship of Game.SHIP_TYPE, all horizontal. */
	static final int[][] FLEET = { { 0, 0 }, { 5, 0 }, { 0, 2 }, { 4, 2 }, { 7, 2 }, { 0, 4 }, { 3, 4 }, { 5, 4 }, { 7, 4 }, { 0, 6 } };

	static byte[][][] map()
	{
		return get(Game.class, "map");
	}

	/** Moves the game's cursor to a cell with the arrow keys. */
	static void moveTo(int x, int y)
	{
		Game game = MainCanvas.game;
		for (int guard = 0; (int)get(game, "cursorPosX") != x && guard < 20; guard++)
			press((int)get(game, "cursorPosX") < x ? RIGHT : LEFT);
		for (int guard = 0; (int)get(game, "cursorPosY") != y && guard < 20; guard++)
			press((int)get(game, "cursorPosY") < y ? DOWN : UP);
	}

	/** Turns the two tutorial pages shown when a game starts. */
	static void skipTutorial()
	{
		press(FIRE);
		press(FIRE);
	}

	/** Places the ten ships of FLEET for the player on the move. */
	static void placeFleet()
	{
		for (int[] ship : FLEET)
		{
			moveTo(ship[0], ship[1]);
			press(FIRE);
		}
	}

	/** Fires at a cell and waits until the shot's animation has ended. */
	static void fireAt(int x, int y)
	{
		moveTo(x, y);
		press(FIRE);
		waitFor("the shot", () -> !(boolean)get(Game.class, "paintShotAnim"));
	}

	static void waitFor(String what, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				fail("waited in vain for " + what);
			pause(10);
		}
	}

	static void pause(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Paints the canvas into a 240x320 image and returns its pixels. */
	static int[] paint()
	{
		Image image = Image.createImage(MainCanvas.MX, MainCanvas.MY);
		Graphics g = image.getGraphics();
		MainCanvas.canvas.paint(g);
		int[] rgb = new int[MainCanvas.MX * MainCanvas.MY];
		image.getRGB(rgb, 0, MainCanvas.MX, 0, 0, MainCanvas.MX, MainCanvas.MY);
		return rgb;
	}

	static boolean painted(int[] rgb, int color)
	{
		for (int p : rgb)
			if ((p & 0xFFFFFF) == color)
				return true;
		return false;
	}

	/** A field of the program by name, for state the program keeps private. */
	@SuppressWarnings("unchecked")
	static <T> T get(Object owner, String name)
	{
		try
		{
			Field f = field(owner, name);
			return (T)f.get(owner instanceof Class ? null : owner);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Calls a method of the program that takes no arguments, for the steps it keeps private. */
	static Object call(Object owner, String name)
	{
		try
		{
			java.lang.reflect.Method m = owner.getClass().getDeclaredMethod(name);
			m.setAccessible(true);
			return m.invoke(owner);
		}
		catch (java.lang.reflect.InvocationTargetException e)
		{
			throw new AssertionError(e.getCause());
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	static void set(Object owner, String name, Object value)
	{
		try
		{
			field(owner, name).set(owner instanceof Class ? null : owner, value);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	private static Field field(Object owner, String name) throws NoSuchFieldException
	{
		Class<?> c = owner instanceof Class ? (Class<?>)owner : owner.getClass();
		while (true)
		{
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			}
			catch (NoSuchFieldException e)
			{
				c = c.getSuperclass();
				if (c == null)
					throw e;
			}
		}
	}

	/** Fails when the program or the emulator logged an exception. */
	static void assertCleanLog()
	{
		String text = log.toString();
		assertFalse(text.contains("Exception") || text.contains("Error:"), "exception in the log:\n" + text);
	}

	private static final class Tee extends OutputStream
	{
		private final OutputStream out;

		Tee(OutputStream out)
		{
			this.out = out;
		}

		public void write(int b)
		{
			synchronized (log)
			{
				log.write(b);
			}
			try
			{
				out.write(b);
			}
			catch (java.io.IOException e)
			{
			}
		}
	}
}
