/**
 * A car on the road records: the player's car (GameCanvas.ball) and the AI car
 * (GameCanvas.bonusBall). Positions are world units with 8 fraction bits; a map cell is 1024 x 512.
 */
final class Actor {
	int posX;
	int posY;
	// 0..191, index of the cos/sin pair in GameCanvas.directionVectors
	int heading;
	int roadHeading;
	// Route rows: [0] record, [1] record offset, [2] turn code, [3] direction, [4] x, [5] y,
	// [6] lateral offset, [7] column, [8] row, [9] flag
	int[][] segments = new int[4][10];
	int segmentCount;
	byte segment = -1;
	// The record the car is on, in the same layout
	int[] current = new int[10];
	// 1-3 busy, 4/5 lane change, 6 airborne
	byte state;
	byte lane;
	byte targetLane = -1;
	// Turn wanted at the next junction: 1 or 2 turn, 3 straight, -1 none
	int mode = -1;
	byte horn;
	int lockTimer;
	int moveTimer;
	int position;
	int lift;
	int power;
	int speed;
	short health;
	byte active;
	int despawnCounter = -1;
	int swerveCounter = -1;
	int dirX;
	int dirY;
	int velX;
	int velY;
	int model;
	int[] status = new int[3];
	byte bumped;
	byte hitSide;
	byte hitTimer;
	int travelDir;
	int travelDist;
	byte contactState;
	int spreadX;
	int spreadY;

	void setup(int column, int row) {
	}

	void reset() {
	}

	byte step() {
		return 0;
	}

	void updatePosition() {
	}

	void update() {
	}

	boolean isReady() {
		return true;
	}

	void release() {
	}

	void despawn() {
		active = 0;
	}

	void brake() {
	}

	void slowDown() {
	}

	void bounce(int vx, int vy) {
	}

	byte collides(int ax, int ay, int bx, int by, int r2) {
		return 0;
	}

	int forwardDistance(int x, int y, int heading) {
		return 0;
	}

	byte laneState() {
		return 0;
	}

	void turn(int dir) {
	}

	void keepStraight() {
	}

	boolean isOnRoute() {
		return true;
	}

	byte chooseSegment() {
		return 0;
	}

	void steer() {
	}

	void move() {
	}

	void draw() {
	}
}
