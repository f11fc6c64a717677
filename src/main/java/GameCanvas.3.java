import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
	String mimeTypes[] = { "audio/amr", "audio/wav", "audio/midi" };
	int playPattern[] = { 2, 0, 2, 1, 2, 0, 2, 0, 2, 0, 2, 1 };
	String soundFiles[] = { "/33", "/18", "/7", "/16", "/9", "/12" };
	int pos;
	int bufferOffset;
	DataInputStream dataStream;
	int index;
	boolean[] flags;
	byte[] colorMap;
	byte[] steerLevels;
	byte[] animData;
	byte[] collisionRadii;
	short[] cosTable;
	byte[] ammo;
	byte[] endingData;
	byte[] helpData;
	byte[] creditsData;
	byte[] stageData;
	byte[] configData;
	byte[][] choiceTable;
	short[] directionVectors;
	short[] entryOffsets;
	byte[] entryData;
	int[] randomSlots;
	byte[] mapRows2;
	short[] paletteLookup;
	byte[] blockMap;
	byte[] levelData;
	int cameraX;
	int cameraY;
	Image backBuffer;
	Graphics backGraphics;
	short[] actorTable;
	boolean placementPending;
	short savedX;
	short savedY;
	int gridColumn;
	int gridRow;
	short altX;
	short altY;
	int altDirX;
	int altDirY;
	short[] eventLog;
	byte eventCount;
	byte[] dataBuffer;
	GameState bonusBall;
	int lateralOffset;
	int lateralAbs;
	int aheadDist;
	int aheadAbs;
	Enemy enemies[];
	byte enemyTotal;
	byte aiState;
	int dist;
	int elapsed;
	short maxTime;
	int sceneTimer;
	int frameIndex;
	int highlightFlag;
	byte nextItem;
	int clipRight;
	int clipLeft;
	byte actionMode;
	byte dirB;
	byte trackState;
	int lastTarget;
	byte lastPhase;
	byte collisionFlag;
	short boostTimer;
	short coastTimer;
	byte evadeTimer;
	byte honkTimer;
	byte moveState;
	byte moveDir;
	byte actionDelay;
	GameState ball;
	byte flashCounter;
	byte pauseFlag;
	int frameCounter;
	byte[] dataBlock;

	private void planOpponent() {
		int clamped = elapsed;
		if(clamped > maxTime) {
			clamped = maxTime;
		}
		// elapsed phase 0..9
		int phase = (9 * clamped) / (int) maxTime;
		// Outside a pending placement a new plan is only tried on every third frame; once
		// placementPending is set, the throttle and the chance roll below are skipped until a
		// placement finishes.
		if(frameCounter % 3 != 0 && !placementPending)
			return;
		// random chance by elapsed phase
		if(nextRandom(100) >= endingData[phase] && !placementPending)
			return;

		// type2 selects the row of choiceTable and tableIndex the five-entry band of configData.
		// Later checks override earlier ones, so low health beats short distance, which beats an
		// active bonusBall.
		int type2 = 0;
		int tableIndex = 0;
		byte hintOffset = 0;
		if(bonusBall.active != 0)
		{
			type2 = 1;
			tableIndex = 2;
		}

		if(dist < 3840) {
			type2 = 3;
			// The hint lowers every threshold by three per unit of entry 30, making the earlier,
			// cheaper slots less likely.
			hintOffset = (byte) (-readEntry(dataBlock, 30) * 3);
		}
		if(ball.health < 400) {
			hintOffset = (byte) (-readEntry(dataBlock, 30) * 3);
			type2 = 2;
		}
		if(type2 == 0) {
			tableIndex = 1;
		}

		int rand = nextRandom(100);
		byte actionSlot = 5;
		// Cumulative thresholds: the first slot whose threshold exceeds rand wins, and if none
		// does the slot stays 5, the last column of the row.
		for(int t2i=0; t2i < 5; t2i++) {
			if(rand < configData[t2i + tableIndex * 5] + hintOffset) {
				actionSlot = (byte) t2i;
				break;
			}
		}
		// skip to the next choice that still has ammo
		byte action;
		// action starts at the chosen choice and steps up while its ammo is empty, stopping at 5.
		// The counter j caps the walk at six tries, so it ends even if every ammo entry is empty.
		for(int j = action = choiceTable[type2][actionSlot]; j < 6 && ammo[action] <= 0; j++)
		{
			if(action < 5) {
				action++;
			}
		}
		// Choice 0 is bumped to 1 when the opponent is far away (dist above 23040), and choice 4
		// to 5 while health exceeds 500.
		if(action == 0 && dist > 23040) {
			action++;
		}
		if(action == 4 && ball.health > 500) {
			action++;
		}
		// The flag is set before the segment search, so a failed search leaves the placement
		// pending and later frames retry it without the throttle.
		placementPending = true;
		if(ball.segment == -1)
			return;
		// Copies the ten fields of the ball's current segment into randomSlots, which scanSegment
		// then advances in place.
		for(int k = 0; k < 10; k++) {
			randomSlots[k] = ball.segments[ball.segment][k];
		}
		boolean flag1 = false;
		for(int n2 = 0; n2 < 5; n2++) {
			// X differences are shifted by 8 and Y by 7, matching the 1024 by 512 cell size so
			// both axes share one scale before the rotation by the heading's cosine pair (fixed
			// point, shifted back by 14).
			int ldx = (randomSlots[4] - ball.posX) >> 8;
			int ldy = (randomSlots[5] - ball.posY) >> 7;
			// This local shadows the lateralOffset field, which keeps its value.
			int lateralOffset = ((cosTable[randomSlots[3]<<1]) * ldx + cosTable[(randomSlots[3]<<1)+1] * ldy) >> 14;
			if(lateralOffset < 0) {
				lateralOffset = -lateralOffset;
			}
			// The search stops with success once the candidate point lies more than 240 units from
			// the ball along the segment's heading; it gives up after five segments or when
			// scanSegment finds no single way on.
			if(lateralOffset > 240) {
				flag1 = true;
				break;
			}
			if(!(flag1 = scanSegment())) {
				break;
			}
		}

		if(!flag1)
			return;
		for(int i2=0; i2 < 25; i2++) {
			// Bit 15 of the fifth word marks an occupied actor slot; only the first free slot of
			// the 25 is used, and the method returns after it either way.
			if(((actorTable[i2 * 5 + 4] >> 15) & 0x01) == 1) {
				continue;
			}
			int idx = randomSlots[1];
			actorTable[i2 * 5] = (short) ((entryData[idx] << 8) | (entryData[idx + 1] & 255));
			actorTable[i2 * 5 + 1] = (short) ((entryData[idx + 2] << 8) | (entryData[idx + 3] & 255));
			actorTable[i2 * 5 + 2] = (short) randomSlots[7];
			actorTable[i2 * 5 + 3] = (short) randomSlots[8];
			// A candidate equal to either stored position and direction is rejected, and no actor
			// is placed.
			if(actorTable[i2 * 5] == savedX && actorTable[i2 * 5 + 1] == savedY && actorTable[i2 * 5 + 2] == gridColumn && actorTable[i2 * 5 + 3] == gridRow) {
				return;
			}
			if(actorTable[i2 * 5] == altX && actorTable[i2 * 5 + 1] == altY && actorTable[i2 * 5 + 2] == altDirX && actorTable[i2 * 5 + 3] == altDirY) {
				return;
			}
			// Shifts the new actor up by half of animData[25].
			actorTable[i2 * 5 + 1] -= animData[25] >> 1;
			for(int j2 = 0; j2 < 25; j2++) {
				// If an occupied slot already holds the same position and direction, the flag is
				// cleared and nothing is placed; the pending state is dropped as well.
				if(((actorTable[j2 * 5 + 4] >> 15) & 0x01) == 1 && actorTable[i2 * 5] == actorTable[j2 * 5] && actorTable[i2 * 5 + 1] == actorTable[j2 * 5 + 1] && actorTable[i2 * 5 + 2] == actorTable[j2 * 5 + 2] && actorTable[i2 * 5 + 3] == actorTable[j2 * 5 + 3]) {
					placementPending = false;
					break;
				}
			}

			if(placementPending) {
				// Marks the slot occupied and stores the chosen action in the low bits; elapsed
				// restarts, so the chance table starts again from phase 0.
				actorTable[i2 * 5 + 4] = (short) (0x8000 | action);
				placementPending = false;
				elapsed = 0;
				return;
			}
			return;
		}
		return;
	}

	private boolean scanSegment() {
		boolean segmentFound = false;
		byte heading = 0;
		boolean flipFlag = false;
		boolean loopFlag = false;
		byte headingCount = 0;
		// The low five bits of byte 4 hold the number of two-byte links that follow the five-byte
		// record header; bit 2 of a link gives its side, which must match the sign of
		// randomSlots[6].
		int maxHeading = entryData[randomSlots[1] + 4] & 31;
		int i1 = 0;
		if(randomSlots[6] < 0) {
			i1 = 1;
		}
		for(int j = 0; j < maxHeading; j++) {
			int h = (entryData[randomSlots[1] + 5 + (j << 1)] >> 2) & 1;
			if(h != i1) {
				continue;
			}
			if((entryData[randomSlots[1] + 5 + (j << 1)] & 3) == 3) {
				loopFlag = true;
				break;
			}
			headingCount++;
			heading = (byte) (entryData[randomSlots[1] + 5 + (j << 1)] & 3);
			randomSlots[2] = heading;
			randomSlots[0] = entryData[randomSlots[1] + 5 + (j << 1) + 1];
			if(heading == 0) {
				flipFlag = true;
				break;
			}
		}

		// A segment counts as found only with exactly one matching link, or a link with heading 0,
		// and no link with heading 3.
		if((headingCount == 1 || flipFlag == true) && loopFlag == false) {
			segmentFound = true;
			int i2 = mapRows2[randomSlots[8] % 30 * 15 + randomSlots[7] % 15] & 127;
			randomSlots[1] = findRecord(i2, randomSlots[0]);
			randomSlots[4] = (entryData[randomSlots[1]] << 8) | (entryData[randomSlots[1] + 1] & 255);
			randomSlots[5] = (entryData[randomSlots[1] + 2] << 8) | (entryData[randomSlots[1] + 3] & 255);
			// Local coordinates become world coordinates in 8-bit fixed point: cell x times 1024
			// and cell y times 512 plus the stored offset, all shifted left by 8.
			randomSlots[4] = (randomSlots[7] * 1024 + randomSlots[4]) << 8;
			randomSlots[5] = (randomSlots[8] * 512 + randomSlots[5]) << 8;
			randomSlots[3] = (byte) ((entryData[randomSlots[1] + 4] >> 5) & 3);
			int dx = (randomSlots[4] - ball.posX) >> 8;
			int dy = (randomSlots[5] - ball.posY) >> 7;
			randomSlots[6] = (dx * cosTable[(randomSlots[3]<<1)] + dy * cosTable[(randomSlots[3]<<1)+1]) >> 14;
		}
		return segmentFound;
	}

	public final int findRecord(int i, int j) {
		int k = entryOffsets[i];
		// A block starts with a count byte followed by that many seven-byte entries, then a record
		// count; each record is five bytes plus two per link.
		int l = k + (1 + 7 * entryData[k]);
		byte byte0 = entryData[l++];
		int j1 = 0;
		do {
			// If j is not below the record count, the offset just past the last record is
			// returned.
			if(j1 >= byte0) {
				break;
			}
			if(j == j1) {
				break;
			}
			l += (entryData[l + 4] & 31) * 2 + 5;
			j1++;
		} while(true);
		return l;
	}

	public final int countRecords(int i) {
		int j = entryOffsets[i];
		int k = j + (1 + 7 * entryData[j]);
		byte byte0 = entryData[k++];
		int l = 0;
		do {
			if(l >= byte0) {
				break;
			}
			// Counting stops at the first record whose bit 7 of byte 4 is set, or at the record
			// count.
			if((entryData[k + 4] >> 7 & 1) == 1) {
				break;
			}
			k += (entryData[k + 4] & 31) * 2 + 5;
			l++;
		} while(true);
		return l;
	}

	public final byte sampleTile(int i, int j) {
		// The map wraps every 15360 units on both axes: 15 cells of 1024 across and 30 of 512
		// down, each cell split into 128-unit blocks and 16-unit pixels.
		int k = i % 15360;
		int l = j % 15360;
		int i1 = k / 1024 + (l / 512) * 15;
		int j1 = k % 1024 / 128 + (l % 512 / 128) * 8;
		int k1 = k % 128 / 16;
		byte pid = 0;
		pid = blockMap[((mapRows2[i1] & 127) * 4 * 8 + j1) * 2];
		if(pid < 0) {
			// negative block ids are mirrored horizontally
			int l1 = (byte) (paletteLookup[(pid & 127) * 8 * 8 + l % 128 / 16 * 8 + (8 - 1 - k1)] & 31);
			return (byte) colorMap[l1];
		}
		return (byte) (paletteLookup[pid * 8 * 8 + l % 128 / 16 * 8 + k1] & 31);
	}

	private void updateSensors() {
		int i = sceneTimer - ball.posX >> 8;
		int j = frameIndex - ball.posY >> 7;
		int k = 0;
		this.highlightFlag = 0;
		if(i < 0) {
			highlightFlag = 2;
		}
		if(i >= 0 && j < 0) {
			k = 1;
		} else if(i < 0 && j >= 0) {
			k = 3;
		} else if(i < 0 && j < 0) {
			k = 2;
		}
		// The quadrant picks a starting direction 48 steps apart out of 192; five probes 12 steps
		// apart are tested and the closest one sets nextItem, clamped to steerLevels 0..16.
		int k1 = 24 + k * 48;
		int l = 0x7fffffff;
		for(int j2 = 0; j2 < 5; j2++) {
			int l1 = (i * (directionVectors[(k1 << 1) + 1] >> 2) >> 12) + (j * (directionVectors[k1 << 1] >> 2) >> 12);
			if(l1 < 0) {
				l1 = -l1;
			}
			if(l1 < l) {
				l = l1;
				int k2 = j2 + k * 4;
				if(k2 < 0) {
					k2 = 0;
				}
				if(k2 > 16) {
					k2 = 16;
				}
				nextItem = steerLevels[k2];
			}
			if((k1 += 12) >= 192) {
				k1 -= 192;
			}
		}

		if(i < 0) {
			i = -i;
		}
		if(j < 0) {
			j = -j;
		}
		int i1 = i + j;
		// The distance i+j is clamped to 512..7680. Below 4096 clipRight ramps 0..255 with
		// clipLeft at 255; above it clipLeft falls 255..0. Example: 2304 gives clipRight 127.
		if(i1 > 7680) {
			i1 = 7680;
		} else if(i1 < 512) {
			i1 = 512;
		}
		if(i1 < 4096) {
			clipRight = (short) ((255 * (i1 - 512)) / 3584);
			clipLeft = 255;
		} else {
			clipRight = 255;
			clipLeft = (short) ((255 * (7680 - i1)) / 3584);
		}
	}

	private void updatePlayer() {
		if(bonusBall.active == 0)
			return;
		collisionFlag = 0;
		boostTimer = 0;
		coastTimer = 0;
		if(bonusBall.despawnCounter != -1) {
			bonusBall.despawnCounter++;
			if(bonusBall.despawnCounter == 10) {
				bonusBall.despawn();
				return;
			}
		}
		int i = (bonusBall.posX >> 8) - cameraX;
		int j = (bonusBall.posY >> 8) - cameraY;
		// Any offset of a whole 1024 by 512 cell or more from the camera despawns the bonus ball.
		i /= 1024;
		j /= 512;
		if(i < 0) {
			i = -i;
		}
		if(j < 0) {
			j = -j;
		}
		if(i > 0 || j > 0) {
			bonusBall.despawn();
			return;
		}
		if(bonusBall.swerveCounter != -1) {
			bonusBall.swerveCounter++;
			bonusBall.brake();
			collisionFlag = 1;
			// After a swerve of 22 frames the heading is set one step left of the road heading,
			// wrapping around 192 steps.
			if(bonusBall.swerveCounter == 22) {
				bonusBall.swerveCounter = -1;
				bonusBall.heading = bonusBall.roadHeading - 1;
				if(bonusBall.heading < 0) {
					bonusBall.heading += 192;
				}
			}
		} else if(ball.hornActive != 0 && lateralOffset < 0 && lateralAbs < collisionRadii[1] << 3) {
			bonusBall.swerveCounter = 0;
			if(nextRandom(10) < 2) {
				showMessage((byte) (nextRandom(1) + 18), false);
			}
		}
		updateDistances();
		updateRacingState();
		// The lane state is taken before the AI and collision steps so updateMoveState can compare
		// against it.
		byte previousState = bonusBall.laneState();
		updateAi();
		checkCollisions();
		updateMoveState(previousState);
		if(moveState != -1 && actionDelay-- <= 0) {
			if(moveState == 2) {
				bonusBall.segment = moveDir;
				bonusBall.turn(2);
			} else
			if(moveState == 1) {
				bonusBall.segment = moveDir;
				bonusBall.turn(1);
			} else
			if(moveState == 3) {
				bonusBall.segment = moveDir;
				bonusBall.keepStraight();
			} else
				if(moveState == 0) {
					boolean flag = bonusBall.isOnRoute();
					if(!flag) {
						bonusBall.segment = bonusBall.chooseSegment();
						if(bonusBall.segments[bonusBall.segment][2] == 1) {
							bonusBall.turn(2);
						} else {
							if(bonusBall.segments[bonusBall.segment][2] == 2) {
								bonusBall.turn(1);
							}
						}
					}
				}
			moveState = -1;
		}

		bonusBall.steer();
		updateSteering();
		bonusBall.move();
		// Each call appends an entry to eventLog with no bound check; eventCount must be reset
		// elsewhere before the array fills.
		eventLog[eventCount * 2] = (short) ((bonusBall.posY >> 8) - cameraY);
		eventLog[eventCount * 2 + 1] = 2;
		eventCount++;
		if(collisionFlag == 0) {
			bonusBall.contactState = 0;
		}
	}

	private void updateDistances() {
		aheadDist = ball.forwardDistance(bonusBall.posX, bonusBall.posY, ball.heading);
		aheadAbs = aheadDist < 0 ? -aheadDist : aheadDist;
		lateralOffset = rotatePoint(bonusBall.posX, bonusBall.posY, ball.heading, ball.posX, ball.posY);
		lateralAbs = lateralOffset < 0 ? -lateralOffset : lateralOffset;
	}

	private void resetState2() {
		trackState = 0;
		actionMode = 1;
		lastTarget = -1;
		ball.target = lastTarget;
		lastPhase = -1;
		evadeTimer = 0;
		moveState = -1;
		updateDistances();
	}

	private void checkCollisions() {
		dirB = 0;
		if(enemyTotal == 0 || bonusBall.swerveCounter != -1) {
			return;
		}
		int j = bonusBall.posX + bonusBall.dirX * 4;
		int k = bonusBall.posY + bonusBall.dirY * 4;
		int l = bonusBall.posX + bonusBall.dirX * 6;
		int i1 = bonusBall.posY + bonusBall.dirY * 6;
		int j1 = (collisionRadii[(bonusBall.model<<1) + 1] * directionVectors[(bonusBall.heading<<1) + 1]) >> 5;
		int k1 = (collisionRadii[(bonusBall.model<<1) + 1] * directionVectors[bonusBall.heading<<1]) >> 6;
		int l1 = bonusBall.posX - j1;
		int i2 = bonusBall.posY - k1;
		int j2 = bonusBall.posX + j1;
		int k2 = bonusBall.posY + k1;
		int l2 = (collisionRadii[bonusBall.model<<1] * collisionRadii[bonusBall.model<<1]);
		int i3 = 0x7fffffff;
		byte byte0 = -1;
		for(int k3 = 0; k3 < (int) enemyTotal; k3++) {
			if(enemies[k3].active == 0)
				continue;
			enemies[k3].checkHit(j, k, l, i1, l1, i2, j2, k2, l2);
			// Only the first enemy that sets a low hit bit in dirB is kept for the bounce, while
			// the nearest distance is tracked over all active enemies.
			if((dirB & 0xf) != 0 && byte0 == -1) {
				byte0 = (byte) k3;
			}
			int l3 = bonusBall.posX - enemies[k3].posX >> 8;
			int j4 = bonusBall.posY - enemies[k3].posY >> 7;
			int i4;
			if((i4 = l3 * l3 + j4 * j4) < i3) {
				i3 = i4;
			}
		}

		if(i3 > (collisionRadii[0] * collisionRadii[0]) << 6 && trackState != 1) {
			trackState = 0;
			actionMode = 1;
		}
		if((dirB & 0xf) != 0) {
			bonusBall.bounce(enemies[byte0].velX, enemies[byte0].velY);
			if(bonusBall.state != 2 && bonusBall.state != 1 && bonusBall.state != 3 && bonusBall.targetLane != -1) {
				actionMode = bonusBall.targetLane;
			}
			if((dirB & 3) != 0) {
				boostTimer = 0x3c0;
			}
			bonusBall.brake();
			collisionFlag = 1;
			trackState = 2;
		}
	}

	private void updateRacingState() {
		if(flashCounter != -1 || pauseFlag != 0)
			return;
		if(bonusBall.swerveCounter != -1)
			return;
		if(evadeTimer > 0)
			evadeTimer--;
		if(lastPhase == -1) {
			// Without a phase, a bonus ball faster than 90% of the ball's speed brakes.
			if(bonusBall.speed > (9 * ball.speed) / 10) {
				bonusBall.brake();
				collisionFlag = 1;
				boostTimer = 0x3c0;
			}
			return;
		}
		coastTimer = 1440;
		if(lastPhase == 0) {
			if(trackState != 2) {
				trackState = 1;
			}
			if(bonusBall.status[2] == 0 && ball.status[2] == 0 && bonusBall.heading == ball.heading) {
				if(lateralAbs < (collisionRadii[1]<<1))
				{
					coastTimer = 0;
					if(evadeTimer == 0 && bonusBall.speed > 3840 && ball.state != 6)
					{
						actionMode = ball.lane;
						evadeTimer = (byte) (40 - readEntry(dataBlock, 30));
					}
				} else
				if(lateralOffset < 0)
				{
					if(lateralAbs < (collisionRadii[1] * 10) && lateralAbs > (collisionRadii[1] * 3))
					{
						coastTimer = 720;
						if(trackState != 2)
						{
							actionMode = (byte) (ball.lane != 0 ? 0 : 1);
						}
					}
				} else
				{
					bonusBall.brake();
					collisionFlag = 1;
				}
			}
		} else
		if(lastPhase > 1 && trackState == 1)
		{
			trackState = 0;
		}
	}

	private void updateAi() {
		if(flashCounter != -1 || pauseFlag != 0)
			return;
		if(ball.state == 6 || bonusBall.swerveCounter != -1)
			return;
		if(ball.state == 3 || bonusBall.state == 3)
		{
			return;
		}
		int i = 8;
		int j = 8;
		int k = bonusBall.posX + bonusBall.dirX;
		int l = bonusBall.posY + bonusBall.dirY;
		int i1 = bonusBall.posX - bonusBall.dirX;
		int j1 = bonusBall.posY - bonusBall.dirY;
		int k1 = (collisionRadii[bonusBall.model<<1] * collisionRadii[bonusBall.model<<1]);
		byte byte0 = ball.collides(k, l, i1, j1, k1);
		if(byte0 != 0)
		{
			if(aheadAbs > (collisionRadii[0] >> 2) && lateralAbs <= (collisionRadii[0]<<2))
			{
				ball.hitSide = 2;
				if(aheadDist < 0)
					ball.hitSide = 1;
			} else
			{
				ball.hitSide = 3;
				if(lateralOffset < 0)
					ball.hitSide = 4;
			}
			ball.hitTimer = 7;
			if(ball.hitSide == 4 || aiState != 2)
			{
				if(ball.hitSide == 3)
				{
					i = 7;
					ball.slowDown();
					ball.bounce(bonusBall.velX, bonusBall.velY);
					ball.bumped = 1;
				} else
				if(ball.hitSide == 4)
				{
					j = 2;
					bonusBall.slowDown();
					bonusBall.bounce(ball.velX, ball.velY);
					bonusBall.bumped = 1;
				} else
				{
					i = 7;
					j = 2;
					ball.bumped = 1;
					bonusBall.bumped = 1;
					boolean flag = false;
					if(bonusBall.travelDir * ball.travelDir > 0 && bonusBall.travelDist >= ball.travelDist)
					{
						flag = true;
					}
					if(!flag)
					{
						bonusBall.bounce(ball.velX, ball.velY);
						ball.targetLane = (byte) (bonusBall.targetLane != 0 ? 0 : 1);
					} else
					{
						ball.bounce(bonusBall.velX, bonusBall.velY);
						bonusBall.targetLane = (byte) (ball.targetLane != 0 ? 0 : 1);
					}
					if(honkTimer == -1 && aiState != 1)
					{
						if(ball.health < 400) {
							showMessage((byte) (nextRandom(1) + 12), false);
						}
						// Damage grows with speed: 50 plus 60 for each 3840 above 1920. Example:
						// speed 5760 costs 110.
						ball.health -= 50 + (60 * (ball.speed - 1920)) / 3840;
						honkTimer = 0;
					}
				}
				// Speeds scale by eighths: 7/8 for the ball, with a floor of 1920, and 2/8 for the
				// bonus ball.
				ball.speed = (ball.speed * i) / 8;
				if(ball.speed < 1920) {
					ball.speed = 1920;
				}
				bonusBall.speed = (bonusBall.speed * j) / 8;
				actionMode = (byte) (ball.lane != 0 ? 0 : 1);
				evadeTimer = (byte) (40 - readEntry(dataBlock, 30));
			} else
			{
				bonusBall.despawnCounter = 0;
				bonusBall.heading = ball.roadHeading;
				if(nextRandom(10) < 2) {
					showMessage((byte) (nextRandom(1) + 18), false);
				}
			}
		}
	}

}
