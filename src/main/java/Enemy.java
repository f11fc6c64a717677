/**
 * A traffic car (GameCanvas.enemies): drives the road records and reports hits to the AI car.
 */
final class Enemy {
	byte active;
	int posX;
	int posY;
	int velX;
	int velY;

	void checkHit(int ax, int ay, int bx, int by, int lx, int ly, int rx, int ry, int r2) {
	}

	void draw() {
	}
}
