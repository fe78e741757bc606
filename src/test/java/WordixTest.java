import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.Predicate;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs Wordix in MicroEmulator's headless host and drives it as a user does: commands through
 * commandAction, keys through keyPressed, game steps through paint.
 */
public class WordixTest {
	static Wordix midlet;
	static Display display;

	@BeforeClass
	public static void startMidlet() throws Exception {
		Headless.main(new String[] { "--appclassloader", "system", "Wordix" });
		midlet = (Wordix)MIDletBridge.getCurrentMIDlet();
		display = Display.getDisplay(midlet);
		shown(d -> d == midlet.main);
	}

	@Before
	public void showMain() throws Exception {
		// Only a change is awaited: a setCurrent still queued would replace the next screen.
		if (display.getCurrent() != midlet.main) {
			display.setCurrent(midlet.main);
			shown(d -> d == midlet.main);
		}
	}

	/**
	 * Display.setCurrent takes effect on the emulator's event thread: waits, at most three
	 * seconds, for the expected screen.
	 */
	static Displayable shown(Predicate<Displayable> expected) throws InterruptedException {
		for (int i = 0; i < 300 && !expected.test(display.getCurrent()); i++) {
			Thread.sleep(10);
		}
		assertTrue("shown: " + display.getCurrent(), expected.test(display.getCurrent()));
		return display.getCurrent();
	}

	/**
	 * Calls one of the package-private getters of MicroEmulator's Displayable.
	 */
	static Object call(Displayable d, String getter) throws Exception {
		Method m = Displayable.class.getDeclaredMethod(getter);
		m.setAccessible(true);
		return m.invoke(d);
	}

	/**
	 * Starts a game at the level with the Start command.
	 */
	static WordixCanvas start(int level) throws Exception {
		midlet.settings.level = level;
		midlet.commandAction(Wordix.START_CMD, midlet.main);
		WordixCanvas canvas = midlet.game;
		shown(d -> d == canvas);
		return canvas;
	}

	/**
	 * Starts a game, then ends its tick thread so that the test steps it on an empty board.
	 */
	static WordixCanvas play(int level) throws Exception {
		WordixCanvas canvas = start(level);
		canvas.stop();
		Thread.sleep(canvas.delay + 100);
		canvas.matrix = new byte[canvas.columns][canvas.rows];
		return canvas;
	}

	/**
	 * Ticks once, after the repaint that new soft keys bring, and tells whether the letter moved.
	 */
	static boolean ticked(WordixCanvas canvas) throws Exception {
		Thread.sleep(200);
		int x = canvas.x, y = canvas.y;
		assertTrue(canvas.tick());
		Thread.sleep(200);
		return canvas.x != x || canvas.y != y;
	}

	/**
	 * Puts the moving letter at x, y heading dx, dy, and paints one step.
	 */
	static void drop(WordixCanvas canvas, Graphics g, char letter, int x, int y, int dx, int dy) {
		canvas.currByte = (byte)letter;
		canvas.x = x;
		canvas.y = y;
		canvas.dx = dx;
		canvas.dy = dy;
		canvas.paint(g);
	}

	@Test
	public void startShowsMainFormIndexesDictionaryAndCreatesSettings() throws Exception {
		Vector commands = (Vector)call(midlet.main, "getCommands");
		assertTrue(commands.containsAll(Arrays.asList(Wordix.START_CMD, Wordix.HELP_CMD, Wordix.SETTINGS_CMD, Wordix.QUIT_CMD)));
		int lines = 0;
		for (int i = 0; i < midlet.size; i++) {
			lines += midlet.dictionary[i] == '\n' ? 1 : 0;
		}
		assertTrue(lines > 0);
		assertEquals(lines, midlet.n_words);
		assertEquals(1, midlet.store.getNumRecords());
		assertEquals(3, midlet.store.getRecord(1).length);
	}

	@Test
	public void helpShowsHelpTextAndReturnsToMainForm() throws Exception {
		midlet.commandAction(Wordix.HELP_CMD, midlet.main);
		Alert alert = (Alert)shown(d -> d instanceof Alert);
		assertEquals(midlet.helpText, alert.getString());
		((CommandListener)call(alert, "getCommandListener")).commandAction(Alert.DISMISS_COMMAND, alert);
		shown(d -> d == midlet.main);
	}

	@Test
	public void settingsSaveStoresLevelAndBackLeavesIt() throws Exception {
		midlet.settings.level = 3;
		midlet.commandAction(Wordix.SETTINGS_CMD, midlet.main);
		SettingsForm form = (SettingsForm)shown(d -> d instanceof SettingsForm);
		assertEquals(3, form.level.getValue());
		form.level.setValue(7);
		form.commandAction(Wordix.SAVE_CMD, form);
		shown(d -> d == midlet.main);
		Wordix other = new Wordix();
		other.startApp();
		assertEquals(7, other.settings.level);
		// The emulator paints only its current MIDlet's screens.
		MIDletBridge.setCurrentMIDlet(midlet);

		midlet.commandAction(Wordix.SETTINGS_CMD, midlet.main);
		form = (SettingsForm)shown(d -> d instanceof SettingsForm);
		form.level.setValue(2);
		form.commandAction(Wordix.BACK_CMD, form);
		shown(d -> d == midlet.main);
		assertEquals(7, midlet.settings.level);
	}

	@Test
	public void playMovesTurnsClearsWordsAndEndsWithRecord() throws Exception {
		WordixCanvas canvas = play(5);
		assertEquals(500, canvas.delay);
		Graphics g = Image.createImage(canvas.width, canvas.height).getGraphics();
		drop(canvas, g, 'e', canvas.x0, canvas.y0, 1, 0);
		assertEquals(canvas.x0 + 1, canvas.x);
		canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
		canvas.paint(g);
		assertEquals(canvas.x0 + 1, canvas.x);
		assertEquals(canvas.y0 - 1, canvas.y);

		int bottom = canvas.rows - 1, right = canvas.columns - 1;
		canvas.matrix[0][bottom - 2] = 'd';
		canvas.matrix[0][bottom - 1] = 'o';
		drop(canvas, g, 'g', 0, bottom, 0, 1);
		assertArrayEquals(new byte[canvas.rows], canvas.matrix[0]);
		canvas.matrix[right - 2][0] = 'a';
		canvas.matrix[right - 1][0] = 'n';
		drop(canvas, g, 'd', right, 0, 1, 0);
		assertEquals(0, canvas.matrix[right - 2][0] | canvas.matrix[right - 1][0] | canvas.matrix[right][0]);

		canvas.matrix[canvas.x0 + 1][canvas.y0] = 'q';
		canvas.result = midlet.settings.result + 1;
		drop(canvas, g, 'q', canvas.x0, canvas.y0, 1, 0);
		Alert alert = (Alert)shown(d -> d instanceof Alert);
		assertEquals("New record", alert.getTitle());
		assertEquals(canvas.result, new Settings(midlet.store.getRecord(1)).result);
	}

	@Test
	public void stopSuspendsTicksAndContinueResumes() throws Exception {
		WordixCanvas canvas = play(9);
		canvas.running = true; // the test ticks in place of the ended tick thread
		canvas.commandAction(Wordix.STOP_CMD, canvas);
		Vector commands = (Vector)call(canvas, "getCommands");
		assertTrue(commands.contains(Wordix.CONTINUE_CMD) && !commands.contains(Wordix.STOP_CMD));
		assertFalse(ticked(canvas));

		canvas.commandAction(Wordix.CONTINUE_CMD, canvas);
		commands = (Vector)call(canvas, "getCommands");
		assertTrue(commands.contains(Wordix.STOP_CMD) && !commands.contains(Wordix.CONTINUE_CMD));
		assertTrue(ticked(canvas));
	}

	@Test
	public void backEndsTickingAndShowsMainForm() throws Exception {
		WordixCanvas canvas = start(0);
		canvas.commandAction(Wordix.BACK_CMD, canvas);
		assertFalse(canvas.tick());
		shown(d -> d == midlet.main);
	}

	@Test
	public void pauseStopsGameAndStartAppShowsMainWithSameStore() throws Exception {
		Settings settings = midlet.settings;
		WordixCanvas canvas = start(0);
		midlet.pauseApp();
		assertFalse(canvas.tick());
		midlet.startApp();
		shown(d -> d == midlet.main);
		assertSame(settings, midlet.settings); // the open store is kept, not opened and read again
	}

	@Test
	public void quitDestroysMidletAndClosesStore() throws Exception {
		Wordix other = new Wordix();
		other.startApp();
		other.commandAction(Wordix.QUIT_CMD, other.main);
		assertNull(MIDletBridge.getCurrentMIDlet());
		try {
			other.store.getNumRecords();
			fail("store left open");
		} catch (RecordStoreNotOpenException x) {}
		// Both MIDlets share the one store object: open it again for the other tests.
		midlet.store = RecordStore.openRecordStore(Wordix.STORE_NAME, false);
		MIDletBridge.setCurrentMIDlet(midlet);
	}

	@Test
	public void wordSearchFindsWholeWordsWithinTheCells() {
		byte[][] column = { "dogzar".getBytes() };
		assertEquals(3, midlet.getColumnWordLength(column, 0, 0));
		assertEquals(0, midlet.getColumnWordLength(column, 0, 1));
		assertEquals(0, midlet.getColumnWordLength(column, 0, 4)); // "arm" runs past the cells
		byte[][] row = { { 'a' }, { 'r' } };
		assertEquals(0, midlet.getRowWordLength(row, 0, 0));
	}

	@Test
	public void settingsRecordRoundTripsThroughStore() throws Exception {
		midlet.settings.level = 9;
		midlet.settings.result = 0x1A5;
		midlet.saveSettings();
		Settings read = new Settings(midlet.store.getRecord(1));
		assertEquals(9, read.level);
		assertEquals(0x1A5, read.result);
	}
}
