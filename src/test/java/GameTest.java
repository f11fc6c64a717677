import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the MIDlet in MicroEmulator's headless mode on a test thread and plays it through
 * GameCanvas.instance, as a user would with the keys.
 */
public class GameTest {
	static GameCanvas game;

	@BeforeClass
	public static void start() throws Exception {
		// a locale none of the languages matches, unless a test asks for one
		if (System.getProperty("microedition.locale") == null) {
			System.setProperty("microedition.locale", "xx-XX");
		}
		final Thread host = new Thread() {
			public void run() {
				// Memory RMS starts each run with no saved game or options.
				org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "CTmidlet", "--propertiesjad", "CTmidlet.jad" });
			}
		};
		// The thread is a daemon so the JVM can end while the emulator still runs.
		host.setDaemon(true);
		host.start();
		final long end = System.currentTimeMillis() + 20000;
		// instance stays null until the canvas is built; this waits up to 20 s.
		while (GameCanvas.instance == null && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		game = GameCanvas.instance;
		assertNotNull("the MIDlet built no canvas", game);
	}

	// Waits up to the given time for the screen, pressing key (0: none) every half second in the intro.
	static boolean reach(int screen, int key, long millis) throws InterruptedException {
		final long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// appState 2 with no screen change under way is the settled state.
			if (game.screenState == screen && game.appState == 2 && !game.changingScreen) {
				return true;
			}
			// Keys go only to the intro, never to a settled screen.
			if (key != 0 && game.appState != 2) {
				game.keyPressed(key);
			}
			Thread.sleep(500);
		}
		return false;
	}

	// Presses a key and gives the game a tick or two to read it, as a person's presses are apart.
	static void press(int key) throws InterruptedException {
		game.keyPressed(key);
		// pressedKey clears once the game has read the key; this waits 300 ms at most.
		for (int i = 0; i < 10 && game.pressedKey != 0; i++) {
			Thread.sleep(30);
		}
	}

	@Test
	public void startsThroughIntroAndLoadingToTheMenu() throws Exception {
		final boolean menu = reach(1, '5', 30000);
		assertTrue("no main menu: screen " + game.screenState + " intro " + game.introStage + " load " + game.loadStage, menu);
		final RecordStore store = RecordStore.openRecordStore("S", false);
		final byte[] record = store.getRecord(1);
		store.closeRecordStore();
		// The save record is 38 bytes long.
		assertEquals(38, record.length);
		assertEquals(1172747229, GameCanvas.readIntAt(record, 2));
		// no language matches the locale: the first, English
		assertEquals(0, GameCanvas.readIntAt(record, 6));
		assertEquals("HELP", game.getText(game.langData, (byte) 7, (byte) 0));
	}
}
