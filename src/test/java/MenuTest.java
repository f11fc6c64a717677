/*
 * Each test plays the shared running game by key presses, starting and ending at the main menu, so
 * one test can depend on what an earlier one left behind. Tests run in name order. The continue
 * test saves a game, which raises menuPage from 0 to 1, so the later tests add menuPage to the
 * item index. The quit test sorts last because it stops the MIDlet. The saved record "S" and
 * dataBlock carry the settings across tests.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menu screens through their keys: the carousel, options, help, about, more games, the driver
 * choice and level intro, and quitting, last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	static GameCanvas game;

	@BeforeClass
	public static void start() throws Exception {
		GameTest.start();
		game = GameTest.game;
		// DrivingTest's static helpers read their own field, which is never set when only this
		// class runs.
		DrivingTest.game = game;
		assertTrue(GameTest.reach(1, '5', 30000));
	}

	// Slides the carousel with 6 to the page's item, and takes it with 5.
	static void open(int item) throws Exception {
		// This is reread because LanguageTest calls open without this class's start having run.
		game = GameTest.game;
		// The loop gives up after ten presses, and the assertion after it then fails on an item
		// the page never shows.
		for (int i = 0; i < 10 && game.menuItemIndex != item; i++) {
			GameTest.press('6');
			Thread.sleep(100);
		}
		assertEquals(item, game.menuItemIndex);
		// 53 is the character code of '5', the select key.
		GameTest.press(53);
		Thread.sleep(200);
	}

	static boolean back(int key) throws Exception {
		GameTest.press(key);
		return GameTest.reach(1, 0, 10000);
	}

	@Test
	public void aboutShowsTheDescriptorsNameAndReturns() throws Exception {
		open(3);
		assertTrue(GameTest.reach(10, 0, 10000));
		assertEquals("City deliveries", game.appInfoValues[0]);
		assertTrue(back(-7));
	}

	@Test
	public void carouselSlidesBothWaysAndWraps() throws Exception {
		// The count is read before any screen is opened.
		final int count = game.menuItemCounts[game.menuPage];
		open(0);
		assertTrue(GameTest.reach(8, 0, 10000));
		assertTrue(back(-7));
		// The carousel is still on item 0 after the return, so '4' wraps to the last item and '6'
		// wraps back to 0.
		GameTest.press('4');
		assertTrue(DrivingTest.waitFor(() -> game.menuItemIndex == count - 1, 2000));
		GameTest.press('6');
		assertTrue(DrivingTest.waitFor(() -> game.menuItemIndex == 0, 2000));
	}

	@Test
	public void continueIsOfferedOnlyOnceAGameIsSaved() throws Exception {
		// This holds only while the earlier tests have not saved a game.
		assertEquals("no game is saved yet", 0, game.menuPage);
		DrivingTest.newGame();
		DrivingTest.toMenu();
		assertEquals(1, game.menuPage);
		assertEquals(game.getText(game.langData, (byte) 6, (byte) 1), game.menuItems[game.entryOffset]);
		// Offset 14 holds the saved level, so continuing starts level 4.
		GameCanvas.writeIntAt(4, game.dataBlock, 14);
		open(0);
		assertTrue(GameTest.reach(3, 0, 10000));
		assertEquals(4, game.level);
		assertTrue(back(-7));
	}

	@Test
	public void driverChoiceIsSavedAndTheLevelIntroLeadsOn() throws Exception {
		// With continue first, the new-game item moves from index 0 to menuPage.
		open(game.menuPage);
		assertTrue(GameTest.reach(8, 0, 10000));
		assertTrue(DrivingTest.waitFor(() -> game.animStep == 15, 5000));
		final byte driver = game.character;
		GameTest.press('6');
		assertTrue(DrivingTest.waitFor(() -> game.character != driver, 3000));
		GameTest.press(-6);
		assertTrue(GameTest.reach(3, 0, 10000));
		// Taking the driver saves the choice at offset 10 and level 0 at offset 14.
		assertEquals(game.character, GameCanvas.readIntAt(game.dataBlock, 10));
		assertEquals(0, GameCanvas.readIntAt(game.dataBlock, 14));
		GameTest.press(-6);
		assertTrue(GameTest.reach(4, 0, 10000));
		DrivingTest.toMenu();
	}

	@Test
	public void helpTurnsItsPagesAndReturns() throws Exception {
		open(game.menuPage + 2);
		assertTrue(GameTest.reach(7, 0, 10000));
		GameTest.press('8');
		assertTrue(DrivingTest.waitFor(() -> game.currentPage == 1, 2000));
		GameTest.press('2');
		GameTest.press('2');
		// The check also waits for pressedKey to be 0, so the second '2' has been read before back
		// is pressed.
		assertTrue(DrivingTest.waitFor(() -> game.currentPage == 0 && game.pressedKey == 0, 2000));
		assertTrue(back(-7));
	}

	@Test
	public void moreGamesStepsThroughTheGamesAndBuysNothing() throws Exception {
		open(game.menuPage + 4);
		assertTrue(GameTest.reach(9, 0, 10000));
		GameTest.press('4');
		// From the first game, '4' wraps round to index 2.
		assertTrue(DrivingTest.waitFor(() -> game.shownGame == 2, 2000));
		GameTest.press('6');
		assertTrue(DrivingTest.waitFor(() -> game.shownGame == 0, 2000));
		GameTest.press(-6);
		// -6 on a game opens prompt type 3, and -7 declines it, leaving the screen on 9.
		assertTrue(DrivingTest.waitFor(() -> game.promptVisible && game.promptType == 3, 2000));
		GameTest.press(-7);
		assertTrue(DrivingTest.waitFor(() -> !game.promptVisible && game.screenState == 9, 2000));
		assertTrue(back(-7));
	}

	@Test
	public void optionsTakeEffectAndAreSavedAtOnce() throws Exception {
		open(game.menuPage + 1);
		assertEquals(2, game.menuPage);
		open(1);
		// Each press of an options item flips its setting at once, and the record store already
		// holds the new value.
		assertEquals(0, game.dataBlock[1]);
		game.requestVibration(100);
		assertEquals("vibration off drops requests", 0, game.vibrationLength);
		open(0);
		assertEquals(0, game.dataBlock[0]);
		game.queuePlay(1);
		assertEquals("sound off queues nothing", -1, game.soundQueued);
		open(2);
		assertEquals(0, GameCanvas.readIntAt(game.dataBlock, 34) & 1);
		final RecordStore store = RecordStore.openRecordStore("S", false);
		final byte[] record = store.getRecord(1);
		store.closeRecordStore();
		assertEquals(0, record[0]);
		assertEquals(0, record[1]);
		assertEquals(0, GameCanvas.readIntAt(record, 34) & 1);
		// tips on again: accepting the prompt shows the seen tips again, after a new start too
		game.tipsSeen[3] = true;
		// This sets 16 (2 << 3) into the int at offset 34. The saved value checked below is
		// exactly 1, so accepting the tips prompt clears it again.
		GameCanvas.writeIntAt(GameCanvas.readIntAt(game.dataBlock, 34) | 2 << 3, game.dataBlock, 34);
		open(2);
		assertTrue(DrivingTest.waitFor(() -> game.promptVisible && game.promptType == 2, 2000));
		GameTest.press(-6);
		assertTrue(DrivingTest.waitFor(() -> !game.promptVisible && game.menuPage == 2, 3000));
		assertEquals(1, GameCanvas.readIntAt(game.dataBlock, 34) & 1);
		assertFalse(game.tipsSeen[3]);
		final RecordStore saved = RecordStore.openRecordStore("S", false);
		assertEquals(1, GameCanvas.readIntAt(saved.getRecord(1), 34));
		saved.closeRecordStore();
		// Item 4 leaves the options page for the main menu.
		open(4);
		assertTrue(game.menuPage < 2);
	}

	@Test
	public void quitAsksFirstAndEndsTheMidlet() throws Exception {
		// At the main menu, -7 asks before quitting (prompt type 1), and a second -7 cancels.
		GameTest.press(-7);
		assertTrue(DrivingTest.waitFor(() -> game.promptVisible && game.promptType == 1, 2000));
		GameTest.press(-7);
		// cancel leaves the menu as it was
		assertTrue(DrivingTest.waitFor(() -> !game.promptVisible, 2000));
		assertTrue(GameTest.reach(1, 0, 5000));
		assertFalse(game.exiting);
		GameTest.press(-7);
		assertTrue(DrivingTest.waitFor(() -> game.promptVisible, 2000));
		GameTest.press(-6);
		assertTrue(DrivingTest.waitFor(() -> game.exiting, 2000));
		// the tick under way ends, and no other follows
		Thread.sleep(300);
		// The first sleep lets the tick under way finish, and the count must not change during the
		// second one.
		final int tick = game.tickCount;
		Thread.sleep(500);
		assertEquals("the main loop still runs", tick, game.tickCount);
	}
}
