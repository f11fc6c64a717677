import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Texts and languages on a handset whose locale is Spanish: the language is picked from the
 * locale, the texts come from that language's file, and the options switch and save it.
 */
public class LanguageTest {
	static GameCanvas game;

	@BeforeClass
	public static void start() throws Exception {
		// Set before GameTest.start, which keeps a locale that is already set.
		System.setProperty("microedition.locale", "es-ES");
		GameTest.start();
		game = GameTest.game;
		assertTrue(GameTest.reach(1, '5', 30000));
	}

	@Test
	public void theLocalePicksTheLanguageAndItsTexts() throws Exception {
		assertEquals(1, game.language);
		assertEquals(1, GameCanvas.readIntAt(game.dataBlock, 6));
		assertEquals("AYUDA", game.getText(game.langData, (byte) 7, (byte) 0));
		assertEquals("-i-", game.getText(game.langData, (byte) 10, (byte) 2));
		assertEquals("", game.getText(game.langData, (byte) 31, (byte) 0));
	}

	@Test
	public void aLanguageChosenInTheOptionsIsUsedAndSavedForTheNextStart() throws Exception {
		// Item 1 of the main menu opens the options page (2), and its item 3 switches the
		// language, here to the third.
		MenuTest.open(1);
		assertEquals(2, game.menuPage);
		MenuTest.open(3);
		assertEquals(2, game.language);
		assertEquals("HILFE", game.getText(game.langData, (byte) 7, (byte) 0));
		assertTrue(game.menuItems[16].startsWith(game.getText(game.langData, (byte) 16, (byte) 1)));
		// the help lines too, though the menu is not entered anew
		assertEquals(game.getText(game.langData, (byte) 0, (byte) 2), game.helpLines[0]);
		final RecordStore store = RecordStore.openRecordStore("S", false);
		assertEquals(2, GameCanvas.readIntAt(store.getRecord(1), 6));
		store.closeRecordStore();
		// the next start reads the saved language, which wins over the locale
		final java.lang.reflect.Method languages = GameCanvas.class.getDeclaredMethod("loadLanguages");
		languages.setAccessible(true);
		languages.invoke(game);
		assertEquals(2, game.language);
	}
}
