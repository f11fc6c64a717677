/**
 * A traffic car (GameCanvas.enemies): it drives the road records like the cars, turning at random,
 * stops behind what is close ahead in its lane, and tells the AI car what its probe points touch.
 */
final class Enemy {
	byte active;
	int posX;
	int posY;
	int velX;
	int velY;
	// The road following is the cars'
	final Actor car = new Actor();

	// Starts on record of cell (column, row), in the given lane, at a town speed.
	void spawn(int column, int row, int record, byte lane) {
		Actor.loadRecord(car.current, column, row, record);
		car.model = 2;
		// The speed is 1536 plus a random multiple of 256.
		car.speed = 1536 + GameCanvas.instance.randomBelow(4) * 256;
		car.start(lane);
		active = 1;
		posX = car.posX;
		posY = car.posY;
	}

	/**
	 * One tick: a random way at each crossing, and no move while another car is less than 48
	 * pixels ahead in the lane.
	 */
	void move() {
		final GameCanvas game = GameCanvas.instance;
		// A way is drawn once per crossing and kept until a record that is not a crossing is
		// reached.
		if (car.segmentCount > 1 && car.mode == -1) {
			car.mode = game.randomBelow(3);
		}
		car.updatePosition();
		// Velocity is zeroed after updatePosition has set it, so a held car still turns toward its
		// row but does not move.
		if (blocked(game.van) || game.roadHog.active != 0 && blocked(game.roadHog)) {
			car.velX = 0;
			car.velY = 0;
		}
		for (int i = 0; i < game.enemyCount; i++) {
			final Enemy other = game.enemies[i];
			if (other != this && other.active != 0 && blocked(other.car)) {
				car.velX = 0;
				car.velY = 0;
			}
		}
		// Clearing mode only off crossings lets the next crossing draw a new way.
		if (car.step() != 0 && car.status[2] == 0) {
			car.mode = -1;
		}
		car.update();
		posX = car.posX;
		posY = car.posY;
		velX = car.velX;
		velY = car.velY;
	}

	// Whether the other car is within 48 pixels ahead and 12 across
	boolean blocked(Actor other) {
		final short[] table = GameCanvas.instance.directionVectors;
		final int x = other.posX - car.posX >> 8;
		final int y = other.posY - car.posY >> 7;
		// This is the ahead part along the heading, with y in ground units, matching
		// sideDistance's across part.
		final int ahead = table[car.heading << 1] * x - table[(car.heading << 1) + 1] * y >> 14;
		final int across = car.sideDistance(other.posX, other.posY, car.heading);
		return ahead > 0 && ahead < 48 && across > -12 && across < 12;
	}

	/**
	 * Tests the AI car's probe points against this car within the root of r2 and sets the hit bits
	 * of GameCanvas.probeBits: 4 and 6 steps ahead bits 0 and 1, its left and right side bits 2 and 3;
	 * within twice that of a side the way to that side is closed, bits 6-7 left and 4-5 right.
	 */
	void checkHit(int ax, int ay, int bx, int by, int lx, int ly, int rx, int ry, int r2) {
		final GameCanvas game = GameCanvas.instance;
		int bits = 0;
		if (distance(ax, ay) <= r2) {
			bits |= 1;
		}
		if (distance(bx, by) <= r2) {
			bits |= 2;
		}
		if (distance(lx, ly) <= r2) {
			bits |= 4;
		}
		if (distance(rx, ry) <= r2) {
			bits |= 8;
		}
		// r2 * 4 is twice the radius.
		if (distance(lx, ly) <= r2 * 4) {
			bits |= 0x40;
		}
		if (distance(rx, ry) <= r2 * 4) {
			bits |= 0x10;
		}
		game.probeBits |= bits;
	}

	// Squared ground distance of (x, y) from the car
	int distance(int x, int y) {
		final int dx = x - posX >> 8;
		final int dy = y - posY >> 7;
		return dx * dx + dy * dy;
	}

	void draw() {
		car.draw();
	}
}
