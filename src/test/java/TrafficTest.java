import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The road hog, the pick-ups and the tips switched off, in a running level. The game is held in
 * its in-game menu while a test puts a car or an item where the rule under test needs it.
 */
public class TrafficTest {
	static GameCanvas game;

	@BeforeClass
	public static void start() throws Exception {
		DrivingTest.start();
		game = DrivingTest.game;
	}

	// A level with the van on its way, held in the in-game menu, without tips, traffic or road hog
	static void hold() throws Exception {
		// Only bit 0 of the word at 34 is cleared, the rest written back as read; it must come
		// before newGame so the level starts with tips off.
		GameCanvas.writeIntAt(GameCanvas.readIntAt(game.dataBlock, 34) & ~1, game.dataBlock, 34);
		DrivingTest.newGame();
		game.enemyCount = 0;
		assertTrue(DrivingTest.waitFor(() -> game.van.current[0] != 0, 10000));
		GameTest.press(-6);
		assertTrue(DrivingTest.waitFor(() -> game.gameMenuShown == 1, 2000));
		game.roadHog.active = 0;
	}

	// Puts the road hog the given ground pixels ahead of the van (behind when negative) and to its right
	static void hogAt(int ahead, int right) {
		final Actor van = game.van;
		final Actor hog = game.roadHog;
		System.arraycopy(van.current, 0, hog.current, 0, 10);
		hog.model = 1;
		hog.start((byte) 1);
		hog.speed = van.speed;
		final int d = van.current[3];
		// Right of the heading is the step turned a quarter, (-STEP_Y, STEP_X); Y takes half the
		// scale of X.
		hog.posX = van.posX + (Actor.STEP_X[d] * ahead - Actor.STEP_Y[d] * right) * 256;
		hog.posY = van.posY + (Actor.STEP_Y[d] * ahead + Actor.STEP_X[d] * right) * 128;
		hog.heading = van.heading;
		game.powerUp = -1;
		game.hornTimer = -1;
	}

	@Test
	public void aPickUpTakenGivesItsKindAndTakesFromTheStock() throws Exception {
		hold();
		// a clock on the van's next record
		final int[] next = game.van.segments[game.van.segment];
		// The high bit marks the item as lying on the road, the low bits its kind, here 0.
		game.pickups[4] = (short) (0x8000 | 0);
		game.pickups[0] = (short) ((next[4] >> 8) - next[7] * 1024 + game.van.offsetX(next[3]) / 256);
		game.pickups[1] = (short) ((next[5] >> 8) - next[8] * 512 + game.van.offsetY(next[3]) / 256);
		game.pickups[2] = (short) next[7];
		game.pickups[3] = (short) next[8];
		final int stock = game.pickupStock[0];
		// the clock counts down as much as the time taken counts up
		final int time = game.timeLeft + game.levelTime;
		// The same key closes the menu and lets the level run.
		GameTest.press(-6);
		assertTrue(DrivingTest.waitFor(() -> (game.pickups[4] & 0x8000) == 0, 15000));
		assertEquals(stock - 1, game.pickupStock[0]);
		assertEquals(0, game.powerUp);
		assertEquals(time + 2560, game.timeLeft + game.levelTime);
	}

	@Test
	public void noTipShowsWithTipsOff() throws Exception {
		hold();
		// ten seconds in, when the last tip comes after the others
		game.levelTime = 2561;
		GameTest.press(-6);
		assertTrue(DrivingTest.waitFor(() -> game.tipEvents[8], 2000));
		// Gives a tip time to show after event 8 fires.
		Thread.sleep(300);
		assertFalse(game.tipShowing);
	}

	@Test
	public void aCrashWithTheRoadHogCostsHealthAndSpeed() throws Exception {
		hold();
		game.van.speed = 3840;
		// alongside where the van is a tick on
		hogAt(15, 8);
		GameTest.press(-6);
		assertTrue(DrivingTest.waitFor(() -> game.van.hitTimer != 0, 3000));
		// a side hit: 50 and 60 for each 3840 above 1920 off the health, 7/8 of the speed
		assertTrue(game.van.hitSide == 1 || game.van.hitSide == 2);
		// 60 * (3840 - 1920) / 3840 is 30, so health goes from 1000 to 920, and the speed to 3360.
		assertEquals(1000 - (50 + 60 * (3840 - 1920) / 3840), game.van.health);
		assertEquals(3840 * 7 / 8, game.van.speed);
	}

	@Test
	public void theHornMakesTheRoadHogBehindSwerve() throws Exception {
		hold();
		hogAt(-30, 0);
		GameTest.press(-6);
		GameTest.press(53);
		assertTrue(DrivingTest.waitFor(() -> game.roadHog.swerveCounter >= 0, 2000));
	}
}
