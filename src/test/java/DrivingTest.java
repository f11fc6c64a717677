import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Levels driven by keys on the running MIDlet: the van follows the roads, turns where it is told,
 * delivers at the client and the level ends by arriving or by the clock.
 */
public class DrivingTest {
	static GameCanvas game;

	@BeforeClass
	public static void start() throws Exception {
		GameTest.start();
		game = GameTest.game;
		assertTrue(GameTest.reach(1, '5', 30000));
	}

	// Back to the main menu, through the in-game menu when in a level.
	static void toMenu() throws Exception {
		final long end = System.currentTimeMillis() + 20000;
		while (game.screenState == 4 && System.currentTimeMillis() < end) {
			// No key is pressed while a screen change is under way, so none lands on the next
			// screen.
			if (game.animTimer != 0 || game.nextScreen != 0 || game.waitPending) {
				// leaving already
			} else if (game.tipShowing) {
				GameTest.press(53);
			} else if (game.levelMessage == 0) {
				// -6 opens the in-game menu. 8 moves to its second row, which -6 then takes to the
				// main menu.
				GameTest.press(game.gameMenuShown == 0 ? -6 : game.gameMenuRow == 0 ? '8' : -6);
			}
			Thread.sleep(100);
		}
		assertTrue(GameTest.reach(1, 0, 15000));
	}

	// From the menu to a new game's first level: new game, the first driver, the level intro.
	static void newGame() throws Exception {
		toMenu();
		if (game.menuPage == 1) {
			// a saved game puts continue first
			GameTest.press('6');
			assertTrue(waitFor(() -> game.menuItemIndex == 1, 2000));
		}
		GameTest.press(53);
		assertTrue(GameTest.reach(8, 0, 10000));
		// Waits for the driver screen's animation to reach step 15 before choosing.
		assertTrue(GameTest.reach(8, 0, 3000) && waitFor(() -> game.animStep == 15, 5000));
		GameTest.press(-6);
		assertTrue(GameTest.reach(3, 0, 10000));
		GameTest.press(-6);
		assertTrue(GameTest.reach(4, 0, 10000));
		assertTrue(waitFor(() -> game.levelMessage == 0 && game.animTimer == 0, 10000));
	}

	interface Condition {
		boolean met();
	}

	static boolean waitFor(Condition condition, long millis) throws InterruptedException {
		final long end = System.currentTimeMillis() + millis;
		while (!condition.met()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}

	// Whether a car is close ahead of the van in its lane
	static boolean carAhead() {
		for (int i = 0; i < game.enemyCount; i++) {
			if (game.enemies[i].active != 0 && ahead(game.enemies[i].posX, game.enemies[i].posY)) {
				return true;
			}
		}
		// The AI car blocks the lane just as the traffic does.
		return game.roadHog.active != 0 && ahead(game.roadHog.posX, game.roadHog.posY);
	}

	static boolean ahead(int x, int y) {
		final Actor van = game.van;
		final int across = van.sideDistance(x, y, van.heading);
		final int along = van.ahead(x, y, van.current[3]);
		// Counts as ahead when within 120 ground units along the road and 20 across.
		return along > 0 && along < 120 && across > -20 && across < 20;
	}

	/**
	 * Drives like a player reading the arrow: at the speed that takes turns safely, slowing for a
	 * car close ahead, and before each crossing 4 or 6 so as to come along the client's row
	 * heading east, the side the client's sign stands on.
	 */
	static void driveToClient(long millis) throws InterruptedException {
		final long end = System.currentTimeMillis() + millis;
		final int parcels = game.parcelsLeft;
		while (game.parcelsLeft == parcels && game.levelMessage == 0 && System.currentTimeMillis() < end) {
			// a parcel item taken on the way would count down like the client: none are left on the road
			for (int i = 0; i < 25; i++) {
				if ((game.pickups[i * 5 + 4] & 15) == 5) {
					game.pickups[i * 5 + 4] &= 0x7fff;
				}
			}
			if (game.tipShowing) {
				game.keyPressed(53);
			} else if (carAhead()) {
				game.keyPressed('8');
			} else if (game.van.speed < 3840) {
				game.keyPressed('2');
			} else {
				final Actor van = game.van;
				// At a crossing the current record's rows are the choice; elsewhere the plan is
				// made from the record ahead.
				final int[] next = van.segmentCount > 1 ? van.current : van.segments[0];
				final int column = next[7];
				final int row = next[8];
				final int d = next[3];
				final int want;
				// Directions are 0 east, 1 south, 2 west, 3 north. Aim for the cell west of the
				// client's, then for its row, then go east.
				if (column != game.clientColumn - 1) {
					want = column < game.clientColumn - 1 ? 0 : 2;
				} else if (row != game.clientRow) {
					want = row < game.clientRow ? 1 : 3;
				} else {
					want = 0;
				}
				// (d + 3) % 4 is the direction to the left: east (0) gives north (3).
				if (want == (d + 3) % 4) {
					game.keyPressed('4');
				} else if (want != d) {
					// Any other wanted direction, right or back, presses 6.
					game.keyPressed('6');
				}
			}
			Thread.sleep(30);
		}
	}

	@Test
	public void aNewGameIsDrivenToTheClientAndTheNextLevelIsSaved() throws Exception {
		newGame();
		assertEquals(0, game.level);
		assertEquals(1, game.parcelsLeft);
		driveToClient(60000);
		assertEquals("not delivered in time", 0, game.parcelsLeft);
		assertTrue(GameTest.reach(3, 0, 15000));
		assertEquals(1, game.level);
		// Slot 14 holds the saved level.
		assertEquals(1, GameCanvas.readIntAt(game.dataBlock, 14));
		GameTest.press(-6);
		assertTrue(GameTest.reach(4, 0, 10000));
		assertEquals(game.levelParcels[1], game.parcelsLeft);
	}

	@Test
	public void theVanTakesTheChosenTurnAndTheMenuPausesAndQuits() throws Exception {
		newGame();
		// the van starts east-going before a crossing: 4 turns it north
		assertEquals(0, game.van.current[3]);
		GameTest.press('4');
		assertTrue(waitFor(() -> game.van.current[0] != 0, 10000));
		assertEquals(3, game.van.current[3]);
		// The van is still on the road's line, within 64 pixels of the record's y.
		assertEquals(game.van.current[5], game.van.posY, 64 << 8);
		GameTest.press(-6);
		assertTrue(waitFor(() -> game.gameMenuShown == 1, 2000));
		final int x = game.van.posX;
		final int y = game.van.posY;
		Thread.sleep(500);
		// While paused, the van does not move for 500 ms.
		assertEquals(x, game.van.posX);
		assertEquals(y, game.van.posY);
		GameTest.press(-7);
		assertTrue(waitFor(() -> game.gameMenuShown == 0 && game.van.posY != y, 2000));
		GameTest.press(-6);
		GameTest.press('8');
		assertTrue(waitFor(() -> game.gameMenuRow == 1, 2000));
		GameTest.press(-6);
		assertTrue(GameTest.reach(1, 0, 10000));
	}

	@Test
	public void arrivingCountsTheParcelsDownAndTheClockFailsTheLevel() throws Exception {
		newGame();
		game.parcelsLeft = 2;
		final int client = game.clientX;
		driveToClient(60000);
		assertEquals(1, game.parcelsLeft);
		// Parcels are still left, so the level goes on with a message and a new client place.
		assertEquals(5, game.levelMessage);
		assertTrue(game.clientX != client);
		assertTrue(waitFor(() -> game.levelMessage == 0, 5000));
		game.timeLeft = 256;
		assertTrue(waitFor(() -> {
			if (game.tipShowing) {
				game.keyPressed(53);
			}
			return game.levelMessage == 2;
		}, 5000));
		assertTrue(GameTest.reach(1, 0, 15000));
		assertEquals(-(1 + game.levelPenalties[0]), GameCanvas.readIntAt(game.dataBlock, 30));
	}

	@Test
	public void completingTheNinthLevelShowsTheEnd() throws Exception {
		newGame();
		toMenu();
		// continue the saved game at its ninth level
		GameCanvas.writeIntAt(8, game.dataBlock, 14);
		GameTest.press(53);
		assertTrue(GameTest.reach(3, 0, 10000));
		assertEquals(8, game.level);
		GameTest.press(-6);
		assertTrue(GameTest.reach(4, 0, 10000));
		assertTrue(waitFor(() -> game.levelMessage == 0 && game.animTimer == 0, 10000));
		game.parcelsLeft = 1;
		driveToClient(90000);
		// Screen 5 is the end shown after the last level.
		assertTrue(GameTest.reach(5, 0, 15000));
		GameTest.press(-6);
		assertTrue(GameTest.reach(1, 0, 10000));
	}
}
