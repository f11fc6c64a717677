/**
 * A car on the road records: the player's car (GameCanvas.van) and the AI car
 * (GameCanvas.roadHog). Positions are world pixels with 8 fraction bits; a map cell is 1024 x 512
 * and the map repeats every 15 x 30 cells. Distances along y count twice ("ground" units), as
 * the view is tilted.
 */
final class Actor {
	// Heading of the road directions east, south, west, north (archive table 20's order), and
	// the cell step and the right-hand side of each
	static final int[] ROAD_HEADINGS = { 72, 24, 168, 120 };
	static final int[] STEP_X = { 1, 0, -1, 0 };
	static final int[] STEP_Y = { 0, 1, 0, -1 };

	int posX;
	int posY;
	// 0..191, index of the cos/sin pair in GameCanvas.directionVectors
	int heading;
	int roadHeading;
	// Route rows, the records the current one leads to: [0] record, [1] its offset in entryData,
	// [2] turn code (0 straight, 1 left, 2 right, 3 closed), [3] direction, [4] x, [5] y,
	// [6] distance ahead, [7] column, [8] row, [9] flag
	int[][] segments = new int[4][10];
	int segmentCount;
	byte segment = -1;
	// The record the car is on, in the same layout
	int[] current = new int[10];
	// 1-3 busy, 4/5 changing to the right/left lane, 6 airborne
	byte state;
	// 0 left, 1 right lane of the road's direction
	byte lane;
	byte targetLane = -1;
	// Turn wanted at the next crossing: 2 left, 1 right, 3 straight, -1 none
	int mode = -1;
	byte horn;
	int lockTimer;
	int moveTimer;
	// Distance from the middle of the road's direction, toward the own lane; 12-24 is the lane
	int position;
	int lift;
	// How much too fast the last turn was taken, at most 2032
	int power;
	// Pixels a tick, 8 fraction bits
	int speed;
	short health;
	byte active;
	int despawnCounter = -1;
	int swerveCounter = -1;
	int dirX;
	int dirY;
	int velX;
	int velY;
	// 0 the player's van, 1 the AI car: radius pair in collisionRadii and frame of "/35"
	int model;
	// [2] 1 while on a crossing's record
	int[] status = new int[3];
	byte bumped;
	byte hitSide;
	byte hitTimer;
	int travelDir;
	int travelDist;
	byte contactState;
	int spreadX;
	int spreadY;
	// 1 once the AI car has reached a new record, until reachedRecord reads it
	byte reached;

	/**
	 * Reads record number record of cell (column, row) into row: its offset, direction and world
	 * position.
	 */
	static void loadRecord(int[] row, int column, int cellRow, int record) {
		final GameCanvas game = GameCanvas.instance;
		final byte[] data = game.entryData;
		// Column and row wrap to the 15 x 30 map, so a cell one map further on reads the same data
		// as the first.
		final int offset = game.findRecord(game.mapCells[cellRow % 30 * 15 + column % 15] & 127, record);
		row[0] = record;
		row[1] = offset;
		row[3] = data[offset + 4] >> 5 & 3;
		// The x offset is a signed 16-bit pixel count within the cell. Column 2 with bytes 0x01
		// 0x2C gives (2048 + 300) << 8 = 601088.
		row[4] = column * 1024 + (data[offset] << 8 | data[offset + 1] & 0xff) << 8;
		row[5] = cellRow * 512 + (data[offset + 2] << 8 | data[offset + 3] & 0xff) << 8;
		row[7] = column;
		row[8] = cellRow;
		row[9] = 0;
	}

	// Ground distance of world point (x, y) ahead of the car along road direction d
	int ahead(int x, int y, int d) {
		// x counts in pixels and y in ground units (>> 7 doubles it), so a point 10 pixels south
		// is 20 ahead for d = 1.
		return ((x - posX >> 8) * STEP_X[d] + (y - posY >> 7) * STEP_Y[d]);
	}

	/**
	 * The links of the current record become the route rows. A link names a record of the same
	 * cell, or of the next cell in the record's direction when that record is not ahead.
	 */
	void loadLinks() {
		final byte[] data = GameCanvas.instance.entryData;
		final int offset = current[1];
		final int d = current[3];
		segmentCount = data[offset + 4] & 31;
		for (int k = 0; k < segmentCount; k++) {
			final int[] row = segments[k];
			final int record = data[offset + 6 + k * 2];
			loadRecord(row, current[7], current[8], record);
			// A link that is not ahead of the current record along its direction (zero or behind)
			// is taken from the next cell instead.
			if ((row[4] - current[4] >> 8) * STEP_X[d] + (row[5] - current[5] >> 7) * STEP_Y[d] <= 0) {
				loadRecord(row, current[7] + STEP_X[d], current[8] + STEP_Y[d], record);
			}
			row[2] = data[offset + 5 + k * 2] & 3;
			row[6] = ahead(row[4], row[5], row[3]);
		}
		// More than one link marks a crossing.
		status[2] = segmentCount > 1 ? 1 : 0;
		// This picks the first straight row, or row 0 when none is straight.
		segment = chooseLink(0);
	}

	// The route row with the given turn code, else the straight one
	byte chooseLink(int code) {
		byte straight = 0;
		// A row with the asked code wins at once. Otherwise the last straight row wins, or row 0
		// when there is none.
		for (byte k = 0; k < segmentCount; k++) {
			if (segments[k][2] == code) {
				return k;
			}
			if (segments[k][2] == 0) {
				straight = k;
			}
		}
		return straight;
	}

	// The turn code a wanted turn (mode) takes: 2 left, 1 right
	static int turnCode(int mode) {
		// Mode 3 (straight) and -1 both give 0, the straight row.
		return mode == 2 ? 1 : mode == 1 ? 2 : 0;
	}

	// Starts the car on record 0 of the given cell, one map further on so no position is negative.
	void setup(int column, int row) {
		final GameCanvas game = GameCanvas.instance;
		// Starting one map further on (+15, +30) keeps world positions positive, and loadRecord
		// wraps back to the same cell data.
		game.depotColumn = column + 15;
		game.depotRow = row + 30;
		loadRecord(current, game.depotColumn, game.depotRow, 0);
		// The record's pixel offset inside its cell.
		game.depotOffsetX = (short) ((current[4] >> 8) - game.depotColumn * 1024);
		game.depotOffsetY = (short) ((current[5] >> 8) - game.depotRow * 512);
		posX = current[4];
		posY = current[5];
	}

	// Per-level reset of the player's van, in its lane on the start record.
	void reset() {
		model = 0;
		speed = 2560;
		start((byte) 1);
	}

	// Ready to drive from the current record in the given lane, undamaged.
	void start(byte startLane) {
		active = 1;
		health = 1000;
		state = 0;
		lane = startLane;
		// 16 is the middle of the 12-24 lane band.
		position = 16;
		targetLane = -1;
		mode = -1;
		horn = 0;
		hitSide = 0;
		hitTimer = 0;
		bumped = 0;
		power = 0;
		lockTimer = 0;
		moveTimer = 0;
		despawnCounter = -1;
		swerveCounter = -1;
		reached = 0;
		roadHeading = ROAD_HEADINGS[current[3]];
		heading = roadHeading;
		// Links are read before the position and steering below, because those use the chosen row.
		loadLinks();
		posX = current[4] + offsetX(current[3]);
		posY = current[5] + offsetY(current[3]);
		updatePosition();
	}

	// The lane's offset from the record line, across direction d, in world units
	int offsetX(int d) {
		// The right lane (1) lies to the right of the direction. East with position 16 gives
		// offsetY = 16 << 8, 16 pixels south.
		return (lane == 1 ? position : -position) * -STEP_Y[d] << 8;
	}

	int offsetY(int d) {
		return (lane == 1 ? position : -position) * STEP_X[d] << 8;
	}

	/**
	 * Moves on to the route row the car has reached: returns 0 while on the way, 1 on a new
	 * record, 2 when a turn was taken too fast (power says by how much).
	 */
	byte step() {
		final int[] target = segments[segment];
		final int x = target[4] + offsetX(target[3]) - posX >> 8;
		final int y = target[5] + offsetY(target[3]) - posY >> 7;
		// The arrival radius grows with speed: at 2560 it is 24 + 20 = 44. Squares are compared to
		// avoid a root.
		final int reach = 24 + (speed >> 7);
		if (x * x + y * y > reach * reach) {
			return 0;
		}
		final boolean turned = target[2] != 0;
		// Values are copied because loadLinks below reads current while it overwrites the segment
		// rows.
		System.arraycopy(target, 0, current, 0, 10);
		roadHeading = ROAD_HEADINGS[current[3]];
		// +1 for east and south, -1 for west and north, so travelDist grows along the way.
		travelDir = current[3] < 2 ? 1 : -1;
		if (turned) {
			mode = -1;
		}
		loadLinks();
		// advanceVan hands on power / 16 as a byte
		power = turned ? Math.min(speed - 3840, 2032) : 0;
		// A turn at up to 3840 (15 pixels a tick) gives power <= 0 and a plain 1; at 4480 power is
		// 640. The cap of 2032 keeps power / 16 at 127, which fits the byte.
		return (byte) (power > 0 ? 2 : 1);
	}

	// The heading whose direction points most nearly at the offset (x, y) in pixels
	static int headingTo(int x, int y) {
		final short[] table = GameCanvas.instance.directionVectors;
		int best = 0;
		long most = Long.MIN_VALUE;
		for (int a = 0; a < 192; a++) {
			// This is the dot product with (x, -2y): the table's y points up the screen and y
			// counts twice. long keeps the products from overflowing, and a tie keeps the lower
			// heading.
			final long dot = (long) table[a << 1] * x - (long) table[(a << 1) + 1] * y * 2;
			if (dot > most) {
				most = dot;
				best = a;
			}
		}
		return best;
	}

	/**
	 * Steers toward the chosen record in the car's lane, 12 headings a tick at most, and sets
	 * the velocity for update; the lane is changed across while state is 4 or 5.
	 */
	void updatePosition() {
		if (mode != -1) {
			segment = chooseLink(turnCode(mode));
		}
		if (state == 4 || state == 5) {
			// position moves 2 a tick toward the target side. Below 0 it has crossed the middle,
			// so it is mirrored into the other lane. From lane 0 at 16, a change to the right ends
			// after 16 ticks.
			position += (state == 4) == (lane == 1) ? 2 : -2;
			if (position < 0) {
				position = -position;
				lane ^= 1;
			}
			if (position >= 16 && lane == (state == 4 ? 1 : 0)) {
				state = 0;
				moveTimer = 15;
			}
		}
		final int[] target = segments[segment];
		final int want = headingTo(target[4] + offsetX(target[3]) - posX >> 8, target[5] + offsetY(target[3]) - posY >> 8);
		final int turn = Math.min(GameCanvas.computeDelta(heading, want), 12);
		// Both headings must be 0..191. A forward gap under 96 turns by adding, otherwise by
		// subtracting, so the car takes the shorter way round.
		heading = (want - heading + 192) % 192 < 96 ? (heading + turn) % 192 : (heading - turn + 192) % 192;
		setVelocity();
	}

	// The speed along the heading, y halved as the view is tilted
	void setVelocity() {
		final short[] table = GameCanvas.instance.directionVectors;
		velX = speed * table[heading << 1] >> 14;
		// Negated because the table's y points up the screen. >> 14 removes the table's scale.
		velY = -(speed * table[(heading << 1) + 1] >> 14) >> 1;
		dirX = velX;
		dirY = velY;
	}

	// Moves by the velocity and counts the car's timers down.
	void update() {
		posX += velX;
		posY += velY;
		// East and west measure x in pixels; north and south measure y in ground units.
		travelDist = travelDir * (current[3] % 2 == 0 ? posX >> 8 : posY >> 7);
		if (hitTimer > 0) {
			hitTimer--;
		}
		if (lockTimer > 0) {
			lockTimer--;
		}
		if (moveTimer > 0) {
			moveTimer--;
		}
		if (horn > 0) {
			horn--;
		}
	}

	// The AI car takes its own way only when not committed to one and not held.
	boolean isReady() {
		// States 1-3 are a committed turn or straight.
		return (state < 1 || state > 3) && lockTimer == 0;
	}

	// The horn on the player's record: the AI car lets go, slowing and keeping its lane a while.
	void release() {
		speed = speed * 3 / 4;
		lockTimer = 30;
	}

	void despawn() {
		active = 0;
	}

	void brake() {
		// Speed drops by 192 a tick, down to a floor of 1024 (4 pixels a tick).
		speed = Math.max(speed - 192, 1024);
	}

	// After a crash
	void slowDown() {
		speed >>= 1;
	}

	// Pushed away by the other car's velocity
	void bounce(int vx, int vy) {
		posX += vx;
		posY += vy;
	}

	// Non-zero when the segment from (ax, ay) to (bx, by) comes within the root of r2 of the car.
	byte collides(int ax, int ay, int bx, int by, int r2) {
		final long x = bx - ax >> 8;
		final long y = by - ay >> 7;
		final long px = posX - ax >> 8;
		final long py = posY - ay >> 7;
		final long length = x * x + y * y;
		// t is the nearest point's place along the segment in 1/256ths, clamped to the segment's
		// ends, and a zero-length segment tests its start. From (0,0) to (100,0) with the car at
		// (50,10): t = 128 and the squared distance is 100.
		long t = length == 0 ? 0 : (px * x + py * y) * 256 / length;
		t = Math.max(0, Math.min(256, t));
		final long nearX = px - x * t / 256;
		final long nearY = py - y * t / 256;
		return (byte) (nearX * nearX + nearY * nearY <= r2 ? 1 : 0);
	}

	// How far (x, y) lies to the right of heading's line through the car; rotateX gives the ahead part.
	int sideDistance(int x, int y, int heading) {
		final short[] table = GameCanvas.instance.directionVectors;
		return table[(heading << 1) + 1] * (x - posX >> 8) + table[heading << 1] * (y - posY >> 7) >> 14;
	}

	// Non-zero once after the car has reached a new record: time to choose the next way.
	byte reachedRecord() {
		final byte was = reached;
		reached = 0;
		return was;
	}

	// Commits to the chosen row's turn: 2 left, 1 right.
	void turn(int dir) {
		state = (byte) dir;
	}

	void keepStraight() {
		state = 3;
	}

	boolean isOnRoute() {
		return state >= 1 && state <= 3;
	}

	// Any open way on at random
	byte chooseSegment() {
		byte k;
		do {
			// Draws until it gets a row that is not closed (code 3), so at least one row in range
			// must be open for the loop to end.
			k = (byte) GameCanvas.instance.randomBelow(segmentCount - 1);
		} while (segments[k][2] == 3);
		return k;
	}

	// The AI car's steering: toward its row, veering aside while it swerves, speeding up.
	void steer() {
		// Speed gains 64 a tick, up to 5760 (22.5 pixels a tick).
		speed = Math.min(speed + 64, 5760);
		updatePosition();
		// This comes after updatePosition so the swerve heading, 12 steps off the road's heading,
		// overrides the steering.
		if (swerveCounter >= 0) {
			heading = (roadHeading + 12) % 192;
			setVelocity();
		}
	}

	// The AI car's move: on to the next record when reached (its turn done), then by its velocity.
	void move() {
		if (step() != 0) {
			reached = 1;
			// Reaching a record ends a committed turn or straight.
			if (state >= 1 && state <= 3) {
				state = 0;
			}
		}
		update();
	}

	// Draws the car's frame of "/35" centred on its position, lifted while airborne.
	void draw() {
		final GameCanvas game = GameCanvas.instance;
		// The high 16 bits of carSheet give the first car frame, and model adds to it.
		final int frame = ((game.carSheet & ~0xffff) >> 16) + model;
		game.drawSprite(game.graphics, (posX >> 8) - game.cameraX - (game.frameWidths[frame] >> 1),
				(posY >> 8) - game.cameraY + 50 - (game.frameHeights[frame] >> 1) - (lift >> 8), frame, 0);
	}
}
