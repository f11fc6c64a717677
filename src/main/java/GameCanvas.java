import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas that also owns sound playback, resource reading, sprite sheet tables and the saved
 * record; other code reaches it through the static instance.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
	// === Game state =====================================
	byte[] tileTypes;
	byte[] tileFlags;
	byte[] tileColors;
	byte[] tileStates;
	byte[] rowData;
	byte[] columnData;
	byte[] cellData;
	short[] cellOffsets;
	byte[] cellTypes;
	byte[] cellFlags;
	short[] cellValues;
	byte[] pieceTypes;
	byte[] pieceColors;
	byte[] pieceStates;
	byte[][] pieceShapes;
	byte[] shapeSizes;
	short[] shapeOffsets;
	byte[] animFrames;
	short[] animDelays;
	byte[] animTypes;
	byte[] animLoops;
	byte[] effectTypes;
	byte[] effectFrames;
	byte[] effectTimers;
	byte[] effectX;
	byte[] effectY;
	byte[] effectColors;
	byte[][] levelLayouts;
	int[] levelTargets;
	short[] levelTimes;
	int[] levelScores;
	int[] bonusScores;
	short[][] pathX;
	short[][] pathY;
	short[][] waveX;
	short[][] waveY;
	short[][] curveX;
	short[][] curveY;
	String[] textLines;
	boolean textReady;
	short[] textOffsets;
	short[] textWidths;
	byte[] charWidths;
	int[] fontColors;
	byte[] fontSizes;
	short[] glyphOffsets;
	boolean fontLoaded;
	int lineHeight;
	byte[] menuItems;
	byte[] menuFlags;
	short[] menuPositions;
	byte menuState;
	int menuX;
	int menuY;
	int menuWidth;
	int menuHeight;
	int scrollX;
	int scrollY;
	int scrollSpeed;
	int scrollTarget;
	Image backImage;
	Image frontImage;
	Graphics backGraphics;
	Graphics frontGraphics;
	Image bufferImage;
	Image overlayImage;
	Graphics bufferGraphics;
	Graphics overlayGraphics;
	Image logoImage;
	Image titleImage;
	Image cursorImage;
	short[] boardOffsets;
	int[] boardColors;
	byte boardState;
	boolean boardChanged;
	short boardX;
	short boardY;
	int cursorX;
	int cursorY;
	short targetX;
	short targetY;
	int dragX;
	int dragY;
	byte selectedRow;
	int[] rowCounts;
	byte selectedColumn;
	short[] columnHeights;
	byte dropState;
	Graphics screenGraphics;
	byte gameState;
	byte nextState;
	byte[] stateStack;
	byte[] stateTimers;
	long lastFrameTime;
	int frameTime;
	byte pauseState;
	boolean paused;
	Actor currentActor;
	int actorX;
	int actorY;
	int actorSpeedX;
	int actorSpeedY;
	Piece[] pieces;
	byte pieceCount;
	byte pieceIndex;
	byte nextPiece;
	byte heldPiece;
	int score;
	int highScore;
	int bonus;
	short comboTimer;
	byte comboCount;
	byte chainCount;
	short levelTimer;
	byte level;
	byte stage;
	byte lives;
	byte difficulty;
	byte speed;
	short timeLeft;
	short timeLimit;
	short warningTime;
	short bonusTime;
	String statusText;
	int statusX;
	int statusY;
	int statusTimer;
	byte messageType;
	byte messageState;
	int messageX;
	int messageY;
	int messageWidth;
	int messageHeight;
	byte dialogState;
	byte dialogChoice;
	byte dialogType;
	int dialogTimer;
	int[] dialogColors;
	byte popupState;
	byte popupType;
	short popupX;
	short popupY;
	byte hintState;
	byte hintType;
	byte hintIndex;
	byte hintCount;
	byte hintTimer;
	int hintDelay;
	Actor nextActor;
	byte fadeState;
	byte fadeLevel;
	byte fadeTarget;
	byte fadeSpeed;
	int fadeColor;
	byte transitionType;
	int transitionTimer;
	byte transitionState;
	byte[] unlockFlags;
	byte unlockCount;
	byte[] achievementFlags;
	byte[] rewardFlags;
	int rankScore;
	int rankPosition;
	int rankTimer;
	int rankState;
	byte resultState;
	byte resultType;
	byte resultIndex;
	short resultTimer;
	byte resultPage;
	final short[] sineTable;
	int keyState;
	int keyHeld;
	int keyUp;
	int keyRepeatCount;
	int keyTimer;
	int lastKeyCode;
	int pointerX;
	int pointerY;
	int pointerState;
	boolean pointerDown;
	boolean[] keyFlags;
	boolean[] keyLocks;
	boolean inputLocked;
	private byte optionIndex;
	private byte optionCount;
	private byte optionState;
	private byte optionPage;
	private byte optionTimer;
	private short optionX;
	private short optionY;
	private short optionWidth;
	byte languageIndex;
	private String[] languageNames;
	private byte helpPage;
	private byte helpPageCount;
	short helpX;
	short helpY;
	short helpScroll;
	String[] helpLines;
	byte menuIndex;
	byte menuCount;
	byte menuMode;
	boolean menuVisible;
	int menuTimer;
	byte menuAnimState;
	byte menuAnimStep;
	byte menuBlink;
	byte menuSelection;
	int menuOffsetX;
	int menuOffsetY;
	boolean menuAnimating;
	boolean menuChanged;
	Image[] menuImages;
	String[] menuTexts;
	String[] menuTitles;
	String[][] menuPages;
	int pageIndex;
	String[] infoTexts;
	boolean infoVisible;
	int infoScroll;
	Image[] iconSet;
	Image splashImage;
	int[] splashColors;
	public static GameCanvas instance = null;
	CTmidlet midlet;

	// === LCDUI ==========================================
	Display display;

	// Flags
	volatile boolean exiting2;
	volatile boolean repaintPending;
	volatile boolean fullRepaint;
	volatile boolean resumePending;
	boolean initialized;

	volatile boolean suspended;
	boolean soundReady;

	// === Sound ==========================================
	int fadeStep;
	Random random;
	int randomSeed;
	long startTime;
	boolean timerRunning;
	String[] mimeTypes = { "audio/amr", "audio/wav", "audio/midi" };
	// Per sound: index into mimeTypes, loop flag (1 = restart at end of media)
	int[] playPattern = { 2, 0, 2, 1, 2, 0, 2, 0, 2, 0, 2, 1 };

	String[] resourcePaths = {
		"/33",
		"/18",
		"/7",
		"/16",
		"/9",
		"/12"
	};

	int activePlayer;
	int cursor2;
	int frameCount;
	int bufferOffset;
	Player[] players;

	/**
	 * Only END_OF_MEDIA matters: a looping sound (second playPattern entry of the pair equals 1)
	 * is restarted. Events are ignored once exiting2 is set.
	 */
	public final void playerUpdate(Player player, String event, Object data) {
		if (instance.exiting2) {
			return;
		}
		if (PlayerListener.END_OF_MEDIA.equals(event)) {
			// playPattern holds two ints per sound, so sound i uses entries 2i and 2i+1; sound 3
			// reads entries 6 and 7, which are 1 and 2.
			if ((activePlayer != -1) && (playPattern[(activePlayer << 1) + 1] == 1)) {
				try {
					players[activePlayer].start();
				} catch (final Exception e) { }
			}
		}
	}

	/**
	 * Called before any other sound method; -1 in activePlayer, bufferOffset and cursor2 means
	 * none active, none buffered and nothing queued.
	 */
	private void resetPlayers() {
		activePlayer = -1;
		bufferOffset = -1;
		players = new Player[6];
		instance.cursor2 = -1;
	}

	private void loadAllPlayers() {
		for (int i = 0; i < 6; i++) {
			createPlayer(i);
		}
		System.gc();
	}

	private void createPlayer(int player) {
		try {
			final Object object = new Object();
			// Sound i is read from resourcePaths[i] with the MIME type chosen by playPattern[2i];
			// a failed load leaves players[i] null rather than throwing.
			players[player] = Manager.createPlayer(object.getClass().getResourceAsStream(resourcePaths[player]), mimeTypes[playPattern[player << 1]]);
			players[player].addPlayerListener(this);
		} catch (final Exception e) { }
	}

	/**
	 * Passing -1 closes whatever sound is active and keeps its index in bufferOffset so playPlayer
	 * can recreate it later. Closing frees the player entirely, so the slot must be recreated
	 * before it plays again.
	 */
	private void stopPlayer(int player) {
		if (player == -1) {
			if (activePlayer == -1) {
				return;
			}
			player = activePlayer;
			bufferOffset = activePlayer;
			activePlayer = -1;
		}

		if (players[player] != null) {
			try {
				players[player].close();
				Thread.sleep(1);
			} catch (final Exception e) { }
			players[player] = null;
			System.gc();
		}
	}

	/**
	 * bufferMode 2 only prefetches and marks the sound active without starting it; any other mode
	 * stops a different active sound first and restarts this one from the beginning.
	 */
	private void playPlayer(int player, int bufferMode) {
		if (players[player] == null) {
			createPlayer(player);
		}

		if (bufferMode == 2) {
			if (bufferOffset != -1) {
				if (players[bufferOffset] == null) {
					createPlayer(bufferOffset);
				}
			}

			try {
				players[player].prefetch();
				activePlayer = player;
			} catch (final Exception e) { }
		} else {
			try {
				if (activePlayer != player) {
					stopPlayer(-1);
				}

				try {
					// State 400 is Player.STARTED; a sound already playing is stopped and rewound
					// so it plays from the start rather than continuing.
					if (players[player].getState() == 400) {
						players[player].stop();
						Thread.sleep(1);
						System.gc();
						players[player].setMediaTime(-1);
					}
				} catch (final Exception e) { }

				players[player].start();
				try {
					final VolumeControl volumeControl = (VolumeControl) ((Controllable) players[player]).getControl("VolumeControl");
					volumeControl.setLevel(100);
				} catch (final Exception e) { }

				// The player closed by stopPlayer(-1) above is rebuilt here so the previously
				// active sound is ready again.
				if (bufferOffset != -1) {
					if (players[bufferOffset] == null) {
						createPlayer(bufferOffset);
					}
				}
				activePlayer = player;
			} catch (final Exception e) { }
		}
	}

	/**
	 * Plays a sound queued by queuePlay; cursor2 equal to 1 means a request is pending and
	 * frameCount holds its index. Clearing cursor2 first keeps the request from running twice.
	 */
	private void checkPending() {
		if (instance.cursor2 == 1) {
			instance.cursor2 = -1;
			playPlayer(instance.frameCount, 1);
		}
	}

	private void stopAndReset() {
		instance.stopPlayer(-1);
		cursor2 = -1;
	}

	/**
	 * Only queues the sound; checkPending does the playing. Nothing is queued when dataBlock[0] is
	 * 0 or the canvas is suspended.
	 */
	private void queuePlay(int player) {
		if ((player != -1) && (instance.dataBlock[0] != 0) && !suspended) {
			cursor2 = 1;
			frameCount = player;
		}
	}

	/**
	 * Prefetches immediately instead of queuing and, unlike queuePlay, does not check suspended.
	 */
	private static void playDirect(int player) {
		if ((player != -1) && (instance.dataBlock[0] != 0)) {
			instance.playPlayer(player, 2);
		}
	}

	// === Resource reading=================================
	DataInputStream dataStream;
	String[] soundPaths = {
		"/11",
		"/34",
		"/32",
		"/35",
		"/13",
		"/14",
		"/8"
	};

	/**
	 * The stream is left in dataStream for the read helpers; callers must call closeStream when
	 * done. A missing resource leaves dataStream unchanged.
	 */
	private void openResource(String path, int skip) {
		try {
			dataStream = new DataInputStream(getClass().getResourceAsStream(new String(path)));
			skipInput(skip);
		} catch (final Exception e) { }
	}

	private void skipInput(int skip) {
		if (skip > 0) {
			try {
				dataStream.skipBytes(skip);
			} catch (final Exception e) { }
		}
	}

	private void closeStream() {
		try {
			dataStream.close();
		} catch (final Exception e) { }
	}

	/**
	 * Returns -1 on end of stream or error, which cannot be told apart from a stored -1.
	 */
	private short readShortValue() {
		try {
			return dataStream.readShort();
		} catch (final Exception e) {
			return -1;
		}
	}

	private byte readByteValue() {
		try {
			return dataStream.readByte();
		} catch (final Exception e) {
			return -1;
		}
	}

	/**
	 * Loops because a single read may return fewer bytes than asked; stops early at end of stream
	 * and returns the count read, or -1 on error.
	 */
	private int readBytes(byte[] buffer, int offset, int length) {
		try {
			int total = 0;
			int read = 0;
			while (length != 0 && (read = dataStream.read(buffer, offset, length)) != -1) {
				total += read;
				offset += read;
				length -= read;
			}
			return total;
		} catch (final Exception e) {
			return -1;
		}
	}

	private void readBytes(byte[] buffer) {
		readBytes(buffer, 0, buffer.length);
	}
	// === MultiArray Reading =================================
	byte[] loadBuffer = new byte[1197];

	/**
	 * Skips a 16-byte header of resource "/23" and keeps the next 1197 bytes for the readXxxArray
	 * methods.
	 */
	private void loadArchive() {
		openResource("/23", 16);
		readBytes(loadBuffer, 0, loadBuffer.length);
		closeStream();
	}

	/**
	 * loadBuffer starts with a table of big-endian 16-bit offsets; entry i is relative to its own
	 * position 2i. The element count follows as a 16-bit value, then the elements. For index 3
	 * stored offset 40, data starts at byte 46.
	 */
	private int[] readIntArray(int index) {
		int n = ((loadBuffer[index * 2] & 0xff) << 8 | (loadBuffer[index * 2 + 1] & 0xff)) + index * 2;
		final int[] array = new int[(loadBuffer[n++] & 0xff) << 8 | (loadBuffer[n++] & 0xff)];
		for (int index2 = 0; index2 < array.length; ++index2) {
			array[index2] = (loadBuffer[n++] & 0xff) << 24 | (loadBuffer[n++] & 0xff) << 16 | (loadBuffer[n++] & 0xff) << 8 | (loadBuffer[n++] & 0xff);
		}
		return array;
	}

	private short[] readShortArray(int index) {
		int n = ((loadBuffer[index * 2] & 0xff) << 8 | (loadBuffer[index * 2 + 1] & 0xff)) + index * 2;
		final short[] array = new short[(loadBuffer[n++] & 0xff) << 8 | (loadBuffer[n++] & 0xff)];
		for (int index2 = 0; index2 < array.length; ++index2) {
			array[index2] = (short) ((loadBuffer[n++] & 0xff) << 8 | (loadBuffer[n++] & 0xff));
		}
		return array;
	}

	private byte[] readByteArray(int index) {
		int n = ((loadBuffer[index * 2] & 0xff) << 8 | (loadBuffer[index * 2 + 1] & 0xff)) + index * 2;
		final byte[] array = new byte[(loadBuffer[n++] & 0xff) << 8 | (loadBuffer[n++] & 0xff)];
		for (int index2 = 0; index2 < array.length; ++index2) {
			array[index2] = (byte) (loadBuffer[n++] & 0xff);
		}
		return array;
	}

	/**
	 * Same layout as readShortArray but with an outer count and a 16-bit length before each row.
	 */
	private short[][] readShortMatrix(int index) {
		int n = ((loadBuffer[index * 2] & 0xff) << 8 | (loadBuffer[index * 2 + 1] & 0xff)) + index * 2;
		final short[][] array = new short[(loadBuffer[n++] & 0xff) << 8 | (loadBuffer[n++] & 0xff)][];
		for (int index2 = 0; index2 < array.length; ++index2) {
			array[index2] = new short[(loadBuffer[n++] & 0xff) << 8 | (loadBuffer[n++] & 0xff)];
			for (int index3 = 0; index3 < array[index2].length; ++index3) {
				array[index2][index3] = (short) ((loadBuffer[n++] & 0xff) << 8 | (loadBuffer[n++] & 0xff));
			}
		}
		return array;
	}

	private byte[][] readByteMatrix(int index) {
		int n = ((loadBuffer[index * 2] & 0xff) << 8 | (loadBuffer[index * 2 + 1] & 0xff)) + index * 2;
		final byte[][] array = new byte[(loadBuffer[n++] & 0xff) << 8 | (loadBuffer[n++] & 0xff)][];
		for (int index2 = 0; index2 < array.length; ++index2) {
			array[index2] = new byte[(loadBuffer[n++] & 0xff) << 8 | (loadBuffer[n++] & 0xff)];
			for (int index3 = 0; index3 < array[index2].length; ++index3) {
				array[index2][index3] = (byte) (loadBuffer[n++] & 0xff);
			}
		}
		return array;
	}

	// === Sprites ===========================================
	int[] spriteOrder = new int[soundPaths.length];
	short[] frameCounts = new short[soundPaths.length];
	short[] imageCounts = new short[soundPaths.length];
	int index;
	int[] scoreTable;
	int lastKey;
	int lineCount;
	short[] spriteFrames;
	short[] shortTable;
	short[] tileWidths;
	short[] tileOrder;
	short[] imageIndices;
	short[] tileOffsetY;
	Image[] iconImages;
	byte[][] pageData;
	boolean[] flags;
	// Clip rectangle used by drawSprite
	int clipLeft2;
	int clipTop2;
	int clipRight2;
	int clipBottom2;

	private void resetTables() {
		index = 0;
		scoreTable = new int[10];
		lastKey = 0;
		lineCount = 0;
		if (iconImages != null) {
			for (int i = 0; i < iconImages.length; ++i) {
				iconImages[i] = null;
			}
		}
		iconImages = null;
		imageIndices = null;
		tileOffsetY = null;
		flags = null;
		pageData = null;
		spriteFrames = null;
		shortTable = null;
		tileWidths = null;
		tileOrder = null;
		System.gc();
	}

	private void loadSpriteInfo() {
		for (int i = 0; i < soundPaths.length; ++i) {
			openResource(soundPaths[i], 0);
			final byte[] array = new byte[32];
			readBytes(array, 0, array.length);
			closeStream();
			// Only the first 32 header bytes are read: file length at 0-1, frame count at 6-7 and
			// image count at 20-21, all big-endian.
			spriteOrder[i] = ((array[0] & 0xFF) << 8 | (array[1] & 0xFF)) & 0xFFFF;
			frameCounts[i] = (short)((array[6] & 0xFF) << 8 | (array[7] & 0xFF));
			imageCounts[i] = (short)((array[20] & 0xFF) << 8 | (array[21] & 0xFF));
		}
	}

	/**
	 * Adds the sprite file at path to the load list and returns its handle: the load order in bits
	 * 12-15 and the first global frame number in the top 16 bits. The second file registered after
	 * a 5-frame one gets 0x00051000.
	 */
	private int registerSprite(String path) {
		final int n = this.index << 12 & 0xf000 | lastKey << 16 & 0xffff0000;
		int index;
		// A path not in soundPaths runs index up to soundPaths.length and the frameCounts lookup
		// throws.
		for (index = 0; index < soundPaths.length && soundPaths[index].compareTo(path) != 0; ++index) {
		}
		lastKey += frameCounts[index];
		lineCount += imageCounts[index];
		scoreTable[this.index] = index;
		++this.index;
		return n;
	}

	/**
	 * Call after all registerSprite calls; sizes the frame tables to lastKey and the image list to
	 * lineCount, then fills them file by file in load order.
	 */
	private void buildSpriteTables() {
		short n = 0;
		short n2 = 0;
		System.gc();
		spriteFrames = new short[lastKey];
		shortTable = new short[lastKey];
		tileWidths = new short[lastKey];
		tileOrder = new short[lastKey];
		imageIndices = new short[lastKey];
		tileOffsetY = new short[lastKey];
		pageData = new byte[lineCount][];
		flags = new boolean[lineCount];
		for (int i = 0; i < this.index; ++i) {
			openResource(soundPaths[scoreTable[i]], 0);
			final byte[] array = new byte[spriteOrder[scoreTable[i]]];
			readBytes(array, 0, array.length);
			// Header: frame count at bytes 6-7, image count at bytes 20-21, frame entries from byte 22
			int index = 2;
			++index;
			++index;
			++index;
			++index;
			++index;
			final int n3 = (array[6] & 0xFF) << 8;
			++index;
			final int n4 = n3 | (array[7] & 0xFF);
			++index;
			++index;
			index += 10;
			++index;
			final int n5 = (array[20] & 0xFF) << 8;
			++index;
			int n6 = 0;
			final int n7 = n5 | (array[21] & 0xFF);
			final int n8 = n;
			for (int j = 0; j < n4; ++j) {
				// Bit 0x4000 marks a reference to an earlier frame of the same file
				if (((n6 = ((array[index++] & 0xFF) << 8 | (array[index++] & 0xFF))) & 0x4000) == 0x4000) {
					final short n9;
					// The referenced frame number is local to this file, so n8, the first global
					// frame of the file, is added. It must name an earlier frame, since it is
					// copied from entries already filled.
					final short n10 = (short) ((n9 = (short)(n6 & 0xFFFFBFFF)) + n8);
					spriteFrames[n] = spriteFrames[n10];
					shortTable[n] = shortTable[n10];
					tileWidths[n] = tileWidths[n10];
					tileOrder[n] = tileOrder[n10];
					imageIndices[n] = imageIndices[n10];
					tileOffsetY[n] = tileOffsetY[n10];
				} else {
					tileOffsetY[n] = (short)((array[index++] & 0xFF) << 8 | (array[index++] & 0xFF));
					final int n11 = (array[index++] & 0xFF) << 8 | (array[index++] & 0xFF);
					spriteFrames[n] = (short)((n11 & 0xFF00) >> 8);
					shortTable[n] = (short)(n11 & 0xFF);
					tileWidths[n] = (short)((array[index++] & 0xFF) << 8 | (array[index++] & 0xFF));
					tileOrder[n] = (short)((array[index++] & 0xFF) << 8 | (array[index++] & 0xFF));
					// For a new frame n6 is a local image number; n2 at the file's start offsets
					// it into the global image list.
					imageIndices[n] = (short)(n6 + n2);
				}
				++n;
			}
			// Image data follows the frame entries in the stream, each as a 16-bit length then
			// that many bytes; the header copy read into array does not cover this part.
			for (int k = 0; k < n7; ++k) {
				final short shortValue = readShortValue();
				pageData[n2] = new byte[shortValue];
				readBytes(pageData[n2], 0, shortValue);
				flags[n2] = false;
				++n2;
			}
			closeStream();
		}
	}

	/**
	 * Decodes every stored image and drops the raw bytes so only one copy is held; pageData is
	 * null afterwards.
	 */
	private void createSheetImages() {
		System.gc();
		iconImages = new Image[pageData.length];
		for (int i = 0; i < pageData.length; ++i) {
			iconImages[i] = Image.createImage(pageData[i], 0, pageData[i].length);
			pageData[i] = null;
		}
		pageData = null;
	}

	/**
	 * Frames wholly outside a 240x302 area are skipped, then the draw is clipped to the rectangle
	 * from setClipRect. clipRight2 and clipBottom2 are width and height, not edges.
	 */
	final void drawSprite(Graphics g, int x, int y, int sprite, int trans) {
		x += tileWidths[sprite];
		y += tileOrder[sprite];
		if ((x >= 240) || (y >= 302)
		|| (x + spriteFrames[sprite] <= 0) || (y + shortTable[sprite] <= 0)) {
			return;
		}

		int x2 = x;
		int regionWidth = spriteFrames[sprite];
		if (x2 < clipLeft2) {
			regionWidth -= clipLeft2 - x2;
			x2 = clipLeft2;
		}
		if (x2 + regionWidth > clipLeft2 + clipRight2) {
			regionWidth -= x2 + regionWidth - (clipLeft2 + clipRight2);
		}

		int y2 = y;
		int regionHeight = shortTable[sprite];
		if (y2 < clipTop2) {
			regionHeight -= clipTop2 - y2;
			y2 = clipTop2;
		}
		if (y2 + regionHeight > clipTop2 + clipBottom2) {
			regionHeight -= y2 + regionHeight - (clipTop2 + clipBottom2);
		}

		if (regionWidth > 0 && regionHeight > 0) {
			g.setClip(x2, y2, regionWidth, regionHeight);
			if (trans == 0) {
				// With no transform the whole sheet image is drawn shifted up by the frame's
				// offset, so the clip alone picks out the frame.
				g.drawImage(iconImages[imageIndices[sprite]], x, y - tileOffsetY[sprite], 0);
			} else {
				g.drawRegion(iconImages[imageIndices[sprite]], 0, tileOffsetY[sprite], spriteFrames[sprite], shortTable[sprite], trans, x, y, 0);
			}
		}
	}

	/**
	 * Sets the rectangle drawSprite clips against; width and height are stored in clipRight2 and
	 * clipBottom2. It does not touch the Graphics clip.
	 */
	private void setClipRect(int x, int y, int width, int height) {
		clipLeft2 = x;
		clipTop2 = y;
		clipRight2 = width;
		clipBottom2 = height;
	}

	// === PersistantData ===========================
	int layoutMargin;
	long elapsedTime;
	byte[] dataBlock;

	/**
	 * Big-endian 32-bit read and write, matching the DataInputStream byte order.
	 */
	private static int readIntAt(byte[] bytes, int offset) {
		return (bytes[offset++] & 0xFF) << 24 | (bytes[offset++] & 0xFF) << 16 | (bytes[offset++] & 0xFF) << 8 | (bytes[offset] & 0xFF);
	}

	private static void writeIntAt(int value, byte[] bytes, int offset) {
		bytes[offset++] = (byte)(value >> 24 & 0xFF);
		bytes[offset++] = (byte)(value >> 16 & 0xFF);
		bytes[offset++] = (byte)(value >> 8 & 0xFF);
		bytes[offset] = (byte)(value & 0xFF);
	}

	private void addIntAt(int delta, byte[] bytes, int offset) {
		writeIntAt(readIntAt(bytes, offset) + delta, bytes, offset);
	}

	/**
	 * Resets the 38-byte save block to defaults and stores it at once as record "S"; the two first
	 * bytes start at 1, and dataBlock[0] must be non-zero for queued or direct sounds to play.
	 */
	private void initDataBlock() {
		for (int i = 0; i < dataBlock.length; ++i) {
			dataBlock[i] = 0;
		}
		dataBlock[0] = 1;
		dataBlock[1] = 1;
		writeIntAt(1172747229, dataBlock, 2);
		writeIntAt(-1, dataBlock, 6);
		writeIntAt(-1, dataBlock, 10);
		writeIntAt(0, dataBlock, 14);
		writeIntAt(0, dataBlock, 18);
		writeIntAt(0, dataBlock, 22);
		writeIntAt(0, dataBlock, 26);
		writeIntAt(0, dataBlock, 30);
		writeIntAt(1, dataBlock, 34);
		writeRecord("S", dataBlock, 38);
	}

	/**
	 * Opening with create set to true makes an empty store if none exists, which reads as false.
	 * The store is not closed on that path or on error.
	 */
	private static boolean readRecord(String name, byte[] buffer) {
		try {
			final RecordStore open = RecordStore.openRecordStore(name, true);
			if (open.getNumRecords() == 0) {
				return false;
			}
			// The whole record is copied into buffer, which must be large enough to hold it.
			open.getRecord(1, buffer, 0);
			open.closeRecordStore();
			return true;
		} catch (final Exception e) {
			return false;
		}
	}

	private static void writeRecord(String name, byte[] buffer, int length) {
		try {
			final RecordStore open = RecordStore.openRecordStore(name, true);
			// The block is always stored as record 1: added the first time, overwritten after
			// that.
			if (open.getNumRecords() == 0) {
				open.addRecord(buffer, 0, length);
			} else {
				open.setRecord(1, buffer, 0, length);
			}
			open.closeRecordStore();
		} catch (final Exception e) { }
	}

	private static void runGc() {
		System.gc();
	}

	private static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (final Exception e) {
			return null;
		}
	}
}
