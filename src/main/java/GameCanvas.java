import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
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
	byte[] menuItemCounts;
	byte[] pageLineCounts;
	byte[] saveState;
	byte[] cellOrder;
	byte[] arrowOffsets;
	byte[] pathSteps;
	byte[] pathKinds;
	short[] pathOffsets;
	byte[] colorMap;
	byte[] arrowByDirection;
	short[] frameOffsets;
	byte[] animData;
	byte[] collisionRadii;
	byte[] quickTimes;
	byte[][] moveTables;
	byte[] shotData;
	short[] roadVectors;
	byte[] aimData;
	short[] aimOffsets;
	byte[] pickupStock;
	byte[] placeChances;
	byte[] levelTimes;
	byte[] levelParcels;
	byte[] clientDistances;
	byte[] quickSteps;
	byte[] levelPenalties;
	byte[] slotThresholds;
	byte[][] choiceTable;
	int[] cardFrames;
	short[] cardSizes;
	int[] characterSprites;
	int[] tintTable;
	short[][] outlines;
	short[][] contours;
	short[][] profiles;
	short[][] silhouettes;
	short[][] layouts;
	short[][] placements;
	String[] loadingLabels;
	boolean changingScreen;
	short[] directionVectors;
	short[] entryOffsets;
	byte[] entryData;
	int[] scanRow;
	byte[] mapCells;
	short[] blockTiles;
	boolean waitPending;
	int progressBarX;
	byte[] blockMap;
	byte[] scratch;
	short[] cardData;
	byte cardCount;
	int cameraX;
	int cameraY;
	int prevCameraX;
	int prevCameraY;
	int tileColumn;
	int tileRow;
	int scrollSpeed;
	int scrollTarget;
	Image backBuffer;
	Image bufferImageB;
	Graphics backBufferGraphics;
	Graphics bufferGraphicsB;
	Image scrollFrontImage;
	Image scrollBackImage;
	Graphics scrollFrontGraphics;
	Graphics scrollBackGraphics;
	Image hudLeftImage;
	Image hudMiddleImage;
	Image hudRightImage;
	short[] pickups;
	int[] nearPickups;
	byte nearCount;
	boolean placementPending;
	short depotOffsetX;
	short depotOffsetY;
	int depotColumn;
	int depotRow;
	short clientOffsetX;
	short clientOffsetY;
	int clientColumn;
	int clientRow;
	byte clientRecord;
	int[] orderBuffer;
	byte selectedColumn;
	short[] drawList;
	byte drawCount;
	Graphics graphics;
	byte gameMenuShown;
	byte gameMenuRow;
	byte[] accentTable;
	byte[] charTable;
	long startTime;
	int pressedKey;
	byte level;
	boolean needsFullRedraw;
	Actor roadHog;
	int aheadOffset;
	int aheadAbs;
	int sideOffset;
	int sideAbs;
	Enemy[] enemies;
	byte enemyCount;
	byte powerUpBlink;
	byte powerUp;
	byte hudRedraw;
	int timeLeft;
	int sincePlacement;
	int powerUpTime;
	short maxTime;
	byte drawnTens;
	byte drawnOnes;
	short lastEnergy;
	byte character;
	byte highlightedCharacter;
	byte animStep;
	byte menuStep;
	byte staticDrawn;
	short parcelsLeft;
	short bonusTimer;
	short tickerOffset;
	short tickerSteps;
	String tickerText;
	int clientX;
	int clientY;
	int arrowMirrored;
	byte arrowFrame;
	byte drawnArrow;
	int arrowRed;
	int arrowGreen;
	int drawnRed;
	int drawnGreen;
	byte hogLane;
	byte probeBits;
	byte trackState;
	int lastMode;
	int[] history;
	byte matchIndex;
	byte collisionFlag;
	short boostTimer;
	short coastTimer;
	byte evadeTimer;
	byte hornTimer;
	byte targetKind;
	byte targetRecord;
	byte targetState;
	int levelTime;
	Actor van;
	byte flashCounter;
	byte screenState;
	byte nextScreen;
	byte levelMessage;
	int messageFrames;
	byte loadStage;
	int frameCounter;
	byte language;
	byte[] localeCodes;
	byte languageCount;
	byte[] langData;
	byte[] languageAvailable;
	int dx;
	int dy;
	int wrapX;
	int wrapY;
	byte offsetX;
	byte offsetY;
	byte animStyle;
	short animTimer;
	byte animLength;
	final short[] tileTransforms;
	int spriteTransform;
	int spriteIndex;
	int tileSheet;
	int carSheet;
	int mainSheet;
	int panelSheet;
	int fontSheet;
	int cardSheet;
	int tipIndex;
	boolean tipShowing;
	boolean[] tipsSeen;
	boolean[] tipEvents;
	boolean tipDrawn;
	byte menuItemIndex;
	byte menuPage;
	private byte softKeyAction;
	private byte scrollDirection;
	private byte overlayState;
	private short menuCenterX;
	private short menuY;
	private short optionWidth;
	byte entryOffset;
	String[] menuItems;
	private byte leftKeyShown;
	private byte rightKeyShown;
	short listX;
	short helpY;
	short barOffsetY;
	String[] helpLines;
	byte firstPage;
	byte currentPage;
	byte menuMode;
	boolean promptVisible;
	int promptType;
	byte acceptScreen;
	byte acceptNext;
	byte cancelScreen;
	byte cancelNext;
	int promptText;
	int promptLines;
	boolean hudDrawn = true;
	boolean inGame = true;
	Image[] gameImages;
	String[] imagePaths = {"/21", "/20", "/22"};
	String[] gameTitles = {"Roland Garros", "Ebola Crisis", "Sudoku Man\u00eda"};
	String[][] bannerTexts = {
	{"\u00a1Consigue nuevos", "juegos Lumora!", "Videojuegos de", "verdad en tu m\u00f3vil."},
	{"Pulsa la tecla aceptar", "para acceder a", "la compra."},
	{"Disfruta del torneo", "Roland Garros de la", "forma m\u00e1s realista", "y divertida."},
	{},
	{"Un nuevo virus mortal", "amenaza al mundo", "\u00bfqui\u00e9n nos salvar\u00e1 ...?"},
	{},
	{"Apuntate a la fiebre", "sudoku, que hace", "vibrar a millones", "de personas en", "todo el mundo."},
	{}};
	int shownGame;
	String[] appInfoValues = {"", "v1.6", "", "", ""};
	boolean introDone;
	int introStage;
	Image[] introFrames;
	Image menuBackground;
	int[] introTransforms = {0, 6, 3, 5};
	public static GameCanvas instance = null;
	CTmidlet midlet;

	// === LCDUI ==========================================
	Display display;

	// Flags
	volatile boolean exiting;
	volatile boolean repaintPending;
	volatile boolean fullRepaint;
	volatile boolean resumePending;
	boolean starting;

	volatile boolean suspended;
	boolean resumeMusic;

	// === Sound ==========================================
	int appState;
	Random random;
	int vibrationLength;
	long stageDeadline;
	boolean stageReady;
	String[] mimeTypes = { "audio/amr", "audio/wav", "audio/midi" };
	// Per sound: index into mimeTypes, loop flag (1 = restart at end of media)
	int[] playPattern = { 2, 0, 2, 1, 2, 0, 2, 0, 2, 0, 2, 1 };

	String[] soundPaths = {
		"/33",
		"/18",
		"/7",
		"/16",
		"/9",
		"/12"
	};

	int activePlayer;
	int soundQueued;
	int queuedSound;
	int closedPlayer;
	Player[] players;

	/**
	 * Only END_OF_MEDIA matters: a looping sound (second playPattern entry of the pair equals 1)
	 * is restarted. Events are ignored once exiting is set.
	 */
	public final void playerUpdate(Player player, String event, Object data) {
		if (instance.exiting) {
			return;
		}
		if (PlayerListener.END_OF_MEDIA.equals(event)) {
			// playPattern holds two ints per sound, so sound i uses entries 2i and 2i+1; sound 3
			// reads entries 6 and 7, which are 2 and 0.
			if ((activePlayer != -1) && (playPattern[(activePlayer << 1) + 1] == 1)) {
				try {
					players[activePlayer].start();
				} catch (final Exception e) { }
			}
		}
	}

	/**
	 * Called before any other sound method; -1 in activePlayer, closedPlayer and soundQueued means
	 * none active, none buffered and nothing queued.
	 */
	private void resetPlayers() {
		activePlayer = -1;
		closedPlayer = -1;
		players = new Player[6];
		instance.soundQueued = -1;
	}

	private void loadAllPlayers() {
		for (int i = 0; i < 6; i++) {
			createPlayer(i);
		}
		System.gc();
	}

	private void createPlayer(int player) {
		try {
			// Sound i is read from soundPaths[i] with the MIME type chosen by playPattern[2i];
			// a failed load leaves players[i] null rather than throwing.
			players[player] = Manager.createPlayer(getClass().getResourceAsStream(soundPaths[player]), mimeTypes[playPattern[player << 1]]);
			players[player].addPlayerListener(this);
		} catch (final Exception e) { }
	}

	/**
	 * Passing -1 closes whatever sound is active and keeps its index in closedPlayer so playPlayer
	 * can recreate it later. Closing frees the player entirely, so the slot must be recreated
	 * before it plays again.
	 */
	private void stopPlayer(int player) {
		if (player == -1) {
			if (activePlayer == -1) {
				return;
			}
			player = activePlayer;
			closedPlayer = activePlayer;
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
			if (closedPlayer != -1) {
				if (players[closedPlayer] == null) {
					createPlayer(closedPlayer);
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
					// A sound already playing is stopped and rewound so it plays from the start
					// rather than continuing.
					if (players[player].getState() == Player.STARTED) {
						players[player].stop();
						Thread.sleep(1);
						System.gc();
						players[player].setMediaTime(-1);
					}
				} catch (final Exception e) { }

				players[player].start();
				try {
					final VolumeControl volumeControl = (VolumeControl) players[player].getControl("VolumeControl");
					volumeControl.setLevel(100);
				} catch (final Exception e) { }

				// The player closed by stopPlayer(-1) above is rebuilt here so the previously
				// active sound is ready again.
				if (closedPlayer != -1) {
					if (players[closedPlayer] == null) {
						createPlayer(closedPlayer);
					}
				}
				activePlayer = player;
			} catch (final Exception e) { }
		}
	}

	/**
	 * Plays a sound queued by queuePlay; soundQueued equal to 1 means a request is pending and
	 * queuedSound holds its index. Clearing soundQueued first keeps the request from running twice.
	 */
	private void checkPending() {
		if (instance.soundQueued == 1) {
			instance.soundQueued = -1;
			playPlayer(instance.queuedSound, 1);
		}
	}

	private void stopSound() {
		instance.stopPlayer(-1);
		soundQueued = -1;
	}

	/**
	 * Only queues the sound; checkPending does the playing. Nothing is queued when dataBlock[0] is
	 * 0 or the canvas is suspended.
	 */
	void queuePlay(int player) {
		if ((player != -1) && (instance.dataBlock[0] != 0) && !suspended) {
			soundQueued = 1;
			queuedSound = player;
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
	String[] spritePaths = {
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
			dataStream = new DataInputStream(getClass().getResourceAsStream(path));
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
		for (int i = 0; i < array.length; ++i) {
			array[i] = (loadBuffer[n++] & 0xff) << 24 | (loadBuffer[n++] & 0xff) << 16 | (loadBuffer[n++] & 0xff) << 8 | (loadBuffer[n++] & 0xff);
		}
		return array;
	}

	private short[] readShortArray(int index) {
		int n = ((loadBuffer[index * 2] & 0xff) << 8 | (loadBuffer[index * 2 + 1] & 0xff)) + index * 2;
		final short[] array = new short[(loadBuffer[n++] & 0xff) << 8 | (loadBuffer[n++] & 0xff)];
		for (int i = 0; i < array.length; ++i) {
			array[i] = (short) ((loadBuffer[n++] & 0xff) << 8 | (loadBuffer[n++] & 0xff));
		}
		return array;
	}

	private byte[] readByteArray(int index) {
		int n = ((loadBuffer[index * 2] & 0xff) << 8 | (loadBuffer[index * 2 + 1] & 0xff)) + index * 2;
		final byte[] array = new byte[(loadBuffer[n++] & 0xff) << 8 | (loadBuffer[n++] & 0xff)];
		for (int i = 0; i < array.length; ++i) {
			array[i] = (byte) (loadBuffer[n++] & 0xff);
		}
		return array;
	}

	/**
	 * Same layout as readShortArray but with an outer count and a 16-bit length before each row.
	 */
	private short[][] readShortMatrix(int index) {
		int n = ((loadBuffer[index * 2] & 0xff) << 8 | (loadBuffer[index * 2 + 1] & 0xff)) + index * 2;
		final short[][] array = new short[(loadBuffer[n++] & 0xff) << 8 | (loadBuffer[n++] & 0xff)][];
		for (int i = 0; i < array.length; ++i) {
			array[i] = new short[(loadBuffer[n++] & 0xff) << 8 | (loadBuffer[n++] & 0xff)];
			for (int j = 0; j < array[i].length; ++j) {
				array[i][j] = (short) ((loadBuffer[n++] & 0xff) << 8 | (loadBuffer[n++] & 0xff));
			}
		}
		return array;
	}

	private byte[][] readByteMatrix(int index) {
		int n = ((loadBuffer[index * 2] & 0xff) << 8 | (loadBuffer[index * 2 + 1] & 0xff)) + index * 2;
		final byte[][] array = new byte[(loadBuffer[n++] & 0xff) << 8 | (loadBuffer[n++] & 0xff)][];
		for (int i = 0; i < array.length; ++i) {
			array[i] = new byte[(loadBuffer[n++] & 0xff) << 8 | (loadBuffer[n++] & 0xff)];
			for (int j = 0; j < array[i].length; ++j) {
				array[i][j] = (byte) (loadBuffer[n++] & 0xff);
			}
		}
		return array;
	}

	// === Sprites ===========================================
	int[] fileLengths = new int[spritePaths.length];
	short[] frameCounts = new short[spritePaths.length];
	short[] imageCounts = new short[spritePaths.length];
	int spriteFileCount;
	int[] loadOrder;
	int frameTotal;
	int imageTotal;
	short[] frameWidths;
	short[] frameHeights;
	short[] frameOffsetX;
	short[] frameOffsetY;
	short[] imageIndices;
	short[] frameSheetY;
	Image[] sheetImages;
	byte[][] imageData;
	boolean[] imageLoaded;
	// Clip rectangle used by drawSprite
	int clipX;
	int clipY;
	int clipWidth;
	int clipHeight;

	private void resetTables() {
		spriteFileCount = 0;
		loadOrder = new int[10];
		frameTotal = 0;
		imageTotal = 0;
		if (sheetImages != null) {
			for (int i = 0; i < sheetImages.length; ++i) {
				sheetImages[i] = null;
			}
		}
		sheetImages = null;
		imageIndices = null;
		frameSheetY = null;
		imageLoaded = null;
		imageData = null;
		frameWidths = null;
		frameHeights = null;
		frameOffsetX = null;
		frameOffsetY = null;
		System.gc();
	}

	private void loadSpriteInfo() {
		for (int i = 0; i < spritePaths.length; ++i) {
			openResource(spritePaths[i], 0);
			final byte[] array = new byte[32];
			readBytes(array, 0, array.length);
			closeStream();
			// Only the first 32 header bytes are read: file length at 0-1, frame count at 6-7 and
			// image count at 20-21, all big-endian.
			fileLengths[i] = ((array[0] & 0xFF) << 8 | (array[1] & 0xFF)) & 0xFFFF;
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
		final int handle = spriteFileCount << 12 & 0xf000 | frameTotal << 16 & 0xffff0000;
		int file;
		// A path not in spritePaths runs file up to spritePaths.length and the frameCounts lookup
		// throws.
		for (file = 0; file < spritePaths.length && spritePaths[file].compareTo(path) != 0; ++file) {
		}
		frameTotal += frameCounts[file];
		imageTotal += imageCounts[file];
		loadOrder[spriteFileCount] = file;
		++spriteFileCount;
		return handle;
	}

	/**
	 * Call after all registerSprite calls; sizes the frame tables to frameTotal and the image list to
	 * imageTotal, then fills them file by file in load order.
	 */
	private void buildSpriteTables() {
		short frame = 0;
		short image = 0;
		System.gc();
		frameWidths = new short[frameTotal];
		frameHeights = new short[frameTotal];
		frameOffsetX = new short[frameTotal];
		frameOffsetY = new short[frameTotal];
		imageIndices = new short[frameTotal];
		frameSheetY = new short[frameTotal];
		imageData = new byte[imageTotal][];
		imageLoaded = new boolean[imageTotal];
		for (int i = 0; i < spriteFileCount; ++i) {
			openResource(spritePaths[loadOrder[i]], 0);
			final byte[] array = new byte[fileLengths[loadOrder[i]]];
			readBytes(array, 0, array.length);
			// Header: frame count at bytes 6-7, image count at bytes 20-21, frame entries from byte 22
			int index = 22;
			final int fileFrames = (array[6] & 0xFF) << 8 | (array[7] & 0xFF);
			int entry = 0;
			final int fileImages = (array[20] & 0xFF) << 8 | (array[21] & 0xFF);
			final int firstFrame = frame;
			for (int j = 0; j < fileFrames; ++j) {
				// Bit 0x4000 marks a reference to an earlier frame of the same file
				if (((entry = ((array[index++] & 0xFF) << 8 | (array[index++] & 0xFF))) & 0x4000) == 0x4000) {
					// The referenced frame number is local to this file, so firstFrame, the first
					// global frame of the file, is added. It must name an earlier frame, since it
					// is copied from entries already filled.
					final short source = (short) ((entry & 0xFFFFBFFF) + firstFrame);
					frameWidths[frame] = frameWidths[source];
					frameHeights[frame] = frameHeights[source];
					frameOffsetX[frame] = frameOffsetX[source];
					frameOffsetY[frame] = frameOffsetY[source];
					imageIndices[frame] = imageIndices[source];
					frameSheetY[frame] = frameSheetY[source];
				} else {
					frameSheetY[frame] = (short)((array[index++] & 0xFF) << 8 | (array[index++] & 0xFF));
					final int size = (array[index++] & 0xFF) << 8 | (array[index++] & 0xFF);
					frameWidths[frame] = (short)((size & 0xFF00) >> 8);
					frameHeights[frame] = (short)(size & 0xFF);
					frameOffsetX[frame] = (short)((array[index++] & 0xFF) << 8 | (array[index++] & 0xFF));
					frameOffsetY[frame] = (short)((array[index++] & 0xFF) << 8 | (array[index++] & 0xFF));
					// For a new frame, entry holds a local image number; image, still at the
					// file's first image, offsets it into the global image list.
					imageIndices[frame] = (short)(entry + image);
				}
				++frame;
			}
			// Image data follows the frame entries in the stream, each as a 16-bit length then
			// that many bytes; the header copy read into array does not cover this part.
			for (int k = 0; k < fileImages; ++k) {
				final short length = readShortValue();
				imageData[image] = new byte[length];
				readBytes(imageData[image], 0, length);
				imageLoaded[image] = false;
				++image;
			}
			closeStream();
		}
	}

	/**
	 * Decodes every stored image and drops the raw bytes so only one copy is held; imageData is
	 * null afterwards.
	 */
	private void createSheetImages() {
		System.gc();
		sheetImages = new Image[imageData.length];
		for (int i = 0; i < imageData.length; ++i) {
			sheetImages[i] = Image.createImage(imageData[i], 0, imageData[i].length);
			imageData[i] = null;
		}
		imageData = null;
	}

	/**
	 * Frames wholly outside a 240x302 area are skipped, then the draw is clipped to the rectangle
	 * from setClipRect.
	 */
	final void drawSprite(Graphics g, int x, int y, int sprite, int trans) {
		x += frameOffsetX[sprite];
		y += frameOffsetY[sprite];
		if ((x >= 240) || (y >= 302)
		|| (x + frameWidths[sprite] <= 0) || (y + frameHeights[sprite] <= 0)) {
			return;
		}

		int regionX = x;
		int regionWidth = frameWidths[sprite];
		if (regionX < clipX) {
			regionWidth -= clipX - regionX;
			regionX = clipX;
		}
		if (regionX + regionWidth > clipX + clipWidth) {
			regionWidth -= regionX + regionWidth - (clipX + clipWidth);
		}

		int regionY = y;
		int regionHeight = frameHeights[sprite];
		if (regionY < clipY) {
			regionHeight -= clipY - regionY;
			regionY = clipY;
		}
		if (regionY + regionHeight > clipY + clipHeight) {
			regionHeight -= regionY + regionHeight - (clipY + clipHeight);
		}

		if (regionWidth > 0 && regionHeight > 0) {
			g.setClip(regionX, regionY, regionWidth, regionHeight);
			if (trans == 0) {
				// With no transform the whole sheet image is drawn shifted up by the frame's
				// offset, so the clip alone picks out the frame.
				g.drawImage(sheetImages[imageIndices[sprite]], x, y - frameSheetY[sprite], 0);
			} else {
				g.drawRegion(sheetImages[imageIndices[sprite]], 0, frameSheetY[sprite], frameWidths[sprite], frameHeights[sprite], trans, x, y, 0);
			}
		}
	}

	/**
	 * Sets the rectangle drawSprite clips against. It does not touch the Graphics clip.
	 */
	private void setClipRect(int x, int y, int width, int height) {
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;
	}

	// === Persistent data ===========================
	int tickCount;
	long nextTickTime;
	byte[] dataBlock;

	/**
	 * Big-endian 32-bit read and write, matching the DataInputStream byte order.
	 */
	static int readIntAt(byte[] bytes, int offset) {
		return (bytes[offset++] & 0xFF) << 24 | (bytes[offset++] & 0xFF) << 16 | (bytes[offset++] & 0xFF) << 8 | (bytes[offset] & 0xFF);
	}

	static void writeIntAt(int value, byte[] bytes, int offset) {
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
	 * The store is closed on every path.
	 */
	private static boolean readRecord(String name, byte[] buffer) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() == 0) {
				return false;
			}
			// The whole record is copied into buffer, which must be large enough to hold it.
			store.getRecord(1, buffer, 0);
			return true;
		} catch (final Exception e) {
			return false;
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (final Exception e) { }
		}
	}

	private static void writeRecord(String name, byte[] buffer, int length) {
		try {
			final RecordStore store = RecordStore.openRecordStore(name, true);
			// The block is always stored as record 1: added the first time, overwritten after
			// that.
			if (store.getNumRecords() == 0) {
				store.addRecord(buffer, 0, length);
			} else {
				store.setRecord(1, buffer, 0, length);
			}
			store.closeRecordStore();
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

	// === Start-up, main loop, intro and canvas callbacks =====
	/**
	 * Draws the sign at the depot (type 31), whose position is its cell plus the depot offset, or at
	 * the client, from 8.8 fixed-point coordinates. The sprite block index is the high 16 bits of
	 * mainSheet.
	 */
	private void drawSign(byte type) {
		int bx = clientX >> 8;
		int by = clientY >> 8;
		if (type == 31) {
			// One grid cell spans 1024 by 512 units: column 2 with depotOffsetX 10 gives 2058.
			bx = (depotColumn * 512 * 2) + depotOffsetX;
			by = (depotRow * 256 * 2) + depotOffsetY;
		}
		int screenX = bx - cameraX;
		int screenY = by - cameraY;
		spriteIndex = (mainSheet & -65536) / 65536 + (type == 31 ? 0 : 1);
		// radius is half the combined height of the piece and sprite 2, used to cull anything
		// fully outside the 240 by 272 view.
		int radius = (instance.frameHeights[spriteIndex] + instance.frameHeights[2]) >> 1;
		if ((screenX + radius) < 0) {
			return;
		}
		if ((screenX - radius) > 240) {
			return;
		}
		if ((screenY + radius) < 0) {
			return;
		}
		if ((screenY - radius) > 272) {
			return;
		}
		// The play area starts 50 pixels below the top of the screen.
		screenY += 50;
		spriteIndex = (mainSheet & -65536) / 65536 + 16;
		int markerX = screenX - (instance.frameWidths[spriteIndex] >> 1);
		int markerY = screenY - (instance.frameHeights[spriteIndex] >> 1);
		drawSprite(graphics, markerX, markerY, spriteIndex, 0);
		spriteIndex = (mainSheet & -65536) / 65536 + (type == 31 ? 0 : 1);
		int signX = markerX - ((instance.frameWidths[spriteIndex] >> 1) + animData[26]);
		int signY = markerY - (((instance.frameHeights[spriteIndex] + instance.frameHeights[2]) >> 1) + animData[27]);
		drawSprite(graphics, signX, signY, spriteIndex, 0);
		drawSprite(graphics, signX, signY + instance.frameHeights[spriteIndex], (mainSheet & -65536) / 65536 + 2, 0);
	}

	/**
	 * Draws the cards whose bit 6 of the flags word equals action. Each card takes three shorts:
	 * x, y, flags. The low 6 bits are the kind; kind 6 with bit 7 set is drawn as 7, and kind 7 as
	 * 8.
	 */
	private void drawCards(byte action) {
		for (int i = 0; i < cardCount; i++) {
			if (((cardData[i * 3 + 2] >> 6) & 1) == action) {

				short kind;
				if ((kind = (short) (cardData[i * 3 + 2] & 63)) == 6) {
					if (((cardData[i * 3 + 2] >> 7) & 1) != 0) {
						kind = 7;
					}
				} else if (kind == 7) {
					kind = 8;
				}

				drawSprite(graphics, cardData[i * 3] - (cardSizes[kind * 2] >> 1),
					   cardData[i * 3 + 1] - (cardSizes[kind * 2 + 1] >> 1) + 50, ((cardSheet & -65536) / 65536 + cardFrames[kind]), 0);
			}
		}

	}


	/**
	 * Banner layout: middleY sits midway between the logo bottom (87 plus its height plus 5) and
	 * the upper edge of the block above the bottom sprite. The area is refilled whenever the
	 * banner moves, the step differs from target, or the color mode changed.
	 */
	private void drawBanner(byte target) {
		int bannerY = 31;
		int bannerHeight = 30;
		int logoBlockY = ((mainSheet & -65536) / 65536 + 0);
		int nextBlockY = 262 - instance.frameHeights[((mainSheet & -65536) / 65536 + 23)] - 2 - 48 - bannerHeight - 5;
		int middleY = (87 + instance.frameHeights[logoBlockY] + 5 + nextBlockY) >> 1;
		int fillHeight = middleY - 1 - bannerHeight - 1;

		if (barOffsetY != 0 || animStep != target || character != highlightedCharacter) {
			if (character == 1) {
				graphics.setColor(14655646);
			} else {
				graphics.setColor(2006975);
			}
			graphics.fillRect(0, bannerY + barOffsetY, 240, fillHeight);
		}

		if (staticDrawn == 0) {
			graphics.setColor(16777215);
			graphics.fillRect(0, barOffsetY, 240, bannerHeight);
			graphics.fillRect(0, middleY + barOffsetY, 240, bannerHeight);
			graphics.setColor(0);
			graphics.fillRect(0, bannerHeight + barOffsetY, 240, 1);
			graphics.fillRect(0, bannerY + fillHeight + barOffsetY, 240, 1);
			graphics.setColor(16711680);
			graphics.fillRect(0, 10 + barOffsetY, 240, 10);
			graphics.fillRect(0, middleY + 10 + barOffsetY, 240, 10);
			graphics.setColor(262812);
			graphics.fillRect(0, middleY + bannerHeight + barOffsetY, 240, 262 - (middleY + bannerHeight));
		}

		if (barOffsetY == 0) {
			if (animStep == target && character == highlightedCharacter) {
				for (int y = 0; y < 10; y++) {
					// Each channel falls in 150..249, giving light random colors.
					int color = (randomBelow(100) + 150) << 16 | (randomBelow(100) + 150) << 8 | (randomBelow(100) + 150);
					graphics.setColor(color);

					int x = randomBelow(100) * 2 - 10 - 10;
					int yPos = Math.min(Math.max(randomBelow(100) + 20, 31), bannerY + fillHeight);
					int w = randomBelow(100) + 10;
					int h = randomBelow(80) + 10;

					// Clamps the rectangle so it never spills below the fill area; the height
					// never goes negative.
					if (yPos + h > bannerY + fillHeight) {
						h = Math.max(bannerY + fillHeight - yPos, 0);
					}
					graphics.fillRect(x, yPos, w, h);
				}
			}

			// animStep moves by menuStep and is held within 0..target.
			animStep += menuStep;
			if (animStep > target) {
				animStep = target;
				return;
			} else if (animStep < 0) {
				animStep = 0;
			}
		}
	}

	private void initIntro() {
		int width = 32;
		int height = 32;

		runGc();
		resetTables();
		registerSprite("/11");
		buildSpriteTables();
		createSheetImages();

		// Copy 4 frames
		introFrames = new Image[4];
		for (int i = 0; i < 4; i++) {
			introFrames[i] = Image.createImage(width, height);
			Graphics gx = introFrames[i].getGraphics();
			gx.setClip(0, 0, width, height);
			// Frames are drawn in the introTransforms and copied to immutable images so the intro
			// can draw them quickly.
			drawSprite(gx, 0, 0, 1, introTransforms[i]);
			introFrames[i] = Image.createImage(introFrames[i]);
		}
		menuBackground = loadImage("/19");
		playDirect(0);
		setStage(3, 12000);
		introDone = false;
		tickCount = 0;
		language = (byte) readIntAt(dataBlock, 6);

		loadLanguages();
		// The label width is measured after loadLocale so language picks the right language.
		progressBarX = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).stringWidth(loadingLabels[language]);
		System.gc();
	}

	// Screen helper: schedule next stage index and delay (ms)
	private void setStage(int nextStage, int delayMs) {
		this.introStage = nextStage;
		setDeadline(delayMs);
	}

	private void endIntro() {
		introFrames = null;
		runGc();
		resetTables();
		System.gc();
		changeScreen((byte) 2);
		nextScreen = 0;
	}

	// Advances the intro sequence; returns 2 once it is finished, 0 otherwise
	private byte updateStage() {
		switch (introStage) {
			case 0:
				stageReady = true;
				return 2;
			case 1:
			case 3:
				if (tickCount == 1) {
					queuePlay(0);
				} else if (tickCount == 2 || tickCount <= 15) {
				} else {
					if (introDone) {
						stopSound();
						resetTables();
						endIntro();
					}

					if (!stageReady && pressedKey == 0) {
					} else {
						pressedKey = 0;
						introStage++;
					}
				}
				break;
			case 2:
				setStage(0, 0);
				break;
			case 4:
				// The 1 ms delay lets stageReady come true on the next tick.
				setStage(1, 1);
				introDone = true;
				break;
			default:
				break;
		}
		return 0;
	}

	private void drawStage(Graphics graphics) {
		graphics.setClip(0, 0, 240, 302);
		switch (introStage) {
			case 1:
			case 2:
				if (menuBackground != null) {
					graphics.setColor(5570611);
					graphics.fillRect(0, 262, 240, 40);
					graphics.drawImage(menuBackground, 0, 0, 0);
					return;
				}
				break;
			case 3:
			case 4:
				// Tiled background with scanlines and jittering sprites
				int cycle = randomBelow(15) + 1;
				// phase is 0 or 1, switching the sprite jitter on for about half of each random
				// cycle.
				int phase = (tickCount % cycle) * 2 / cycle;
				for (int y = 0; y < 10; y++) {
					int origin = tickCount + y;
					for (int x = 0; x < 8; x++) {
						// Masking with 3 cycles through the four frames; each row starts one frame
						// later, so the tiles shift diagonally as tickCount advances.
						graphics.drawImage(introFrames[origin++ & 3], x * 32, y * 32, 0);
					}
				}
				graphics.setColor(10070528);
				for (int y = 0; y < 151; y++) {
					graphics.drawLine(0, y * 2, 240, y * 2);
				}
				if ((tickCount % (30 + randomBelow(5))) != 0) {
					drawSprite(graphics, 32 + randomBelow(4) * phase, 135 + randomBelow(3) * phase, 0, 0);
				}
				if ((tickCount % (20 + randomBelow(6))) != 0) {
					drawSprite(graphics, 124 + randomBelow(2) * phase, 226 + randomBelow(1) * phase, 2, 0);
				}
				break;
		}
	}


	public GameCanvas(CTmidlet midlet) {
		loadingLabels = new String[]{"Loading", "Cargando", "Laden", "Chargem.", "Carica", "Carreg."};
		changingScreen = false;
		directionVectors = new short[384];
		scanRow = new int[10];
		arrowRed = 255;
		arrowGreen = 0;
		drawnRed = 255;
		drawnGreen = 0;
		history = new int[24];
		tileTransforms = new short[]{0, 2, 1, 3, 6, 4, 7, 5};
		resumeMusic = false;
		dataBlock = new byte[39];

		instance = this;
		this.midlet = midlet;
		display = Display.getDisplay(midlet);

		repaintPending = false;
		fullRepaint = false;
		resumePending = false;

		exiting = false;
		suspended = false;
		starting = true;

		new Thread(this).start();
	}

	/**
	 * One-time setup run on the worker thread. Saved settings in record "S" are used only if they
	 * load and carry the save marker, otherwise the state is reset. Ends in intro state 3.
	 */
	private boolean startGame() {
		if (!starting) {
			return true;
		}

		System.gc();
		stageReady = true;
		random = new Random(System.currentTimeMillis());
		instance.resetPlayers();

		boolean needSettings = true;
		if (readRecord("S", dataBlock) && hasSaveMarker()) {
			needSettings = false;
		}

		if (needSettings) {
			initDataBlock();
		}

		loadArchive();
		initScreen();
		setClipRect(0, 0, 240, 302);
		instance.loadSpriteInfo();
		nextTickTime = System.currentTimeMillis();
		tickCount = 0;
		initIntro();
		appState = 3;
		display.setCurrent(this);
		setFullScreenMode(true);
		System.gc();
		// Clearing starting is what lets paint start drawing, so it must come after every
		// resource is ready.
		starting = false;
		return true;
	}

	/**
	 * Main loop: advances the intro or the game, flushes any pending vibration, repaints and waits
	 * for paint to finish, then throttles to one tick per 66 ms. If startGame returns false the
	 * loop is skipped and the canvas goes straight to the shutdown repaint.
	 */
	public final void run() {
		if (!startGame()) {
			exiting = true;
		}

		while (!exiting) {
			if (appState == 2) {
				updateScreen();
			}
			if (appState == 3 && 2 == updateStage()) {
				appState = 2;
			}
			if (vibrationLength != 0) {
				display.vibrate(vibrationLength);
				vibrationLength = 0;
			}

			instance.checkPending();
			if (!suspended) {
				instance.repaintPending = true;
				instance.repaint(0, 0, 240, 302);
				instance.serviceRepaints();

				// repaintPending is cleared only at the end of paint, so this spin keeps the next
				// update from running while the previous frame is still being drawn.
				do {
					try {
						Thread.sleep(1L);
					} catch (Exception e) {
					}
				} while (instance.repaintPending);
			}
			// nextTickTime holds the earliest time of the next tick; after resume it is reset to now
			// so the loop does not stall or race to catch up.
			do {
				Thread.yield();
			} while (nextTickTime > System.currentTimeMillis());
			nextTickTime = System.currentTimeMillis() + 66;

			// tickCount counts ticks; the intro uses it both as a frame counter and as a timer before
			// accepting input.
			tickCount++;
			// Turns the deadline set by setDeadline into stageReady, checked once per tick, so a
			// deadline only resolves with 66 ms granularity.
			if (!stageReady && System.currentTimeMillis() >= stageDeadline) {
				stageReady = true;
			}
		}

		// One last forced repaint while exiting is true, so paint shows the wait message before
		// audio is released and the midlet exits.
		instance.repaintPending = true;
		instance.repaint(0, 0, 240, 302);
		instance.serviceRepaints();

		do {
			try {
				Thread.sleep(1L);
			} catch (Exception e) {
			}
		} while (instance.repaintPending);
		stopSound();
		display.vibrate(0);
		setFullScreenMode(false);
		midlet.exitApp();
	}

	/**
	 * Game or intro content is drawn only after startGame has cleared starting and while a
	 * repaint was requested; the exit message is drawn on top whenever exiting is set.
	 */
	protected final void paint(Graphics graphics) {
		if(!starting) {
			// After showNotify the whole screen is redrawn once, since the display contents may
			// have been lost while hidden.
			if (resumePending) {
				resumePending = false;
				repaintPending = true;
				fullRepaint = true;
			}

			if (repaintPending) {
				if (appState == 2) {
					render(graphics);
				}
				if (appState == 3) {
					drawStage(graphics);
				}
			}
		}
		if (exiting) {
			graphics.setClip(0, 0, 240, 302);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 302);
			graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			graphics.setColor(16777215);
			graphics.drawString("Please be patient...", (240 - Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth("Please be patient...")) >> 1, 135 + Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight(), Graphics.BOTTOM | Graphics.LEFT);
		}
		// Clearing these releases the spin-wait in run, so it must stay the last step of paint.
		repaintPending = false;
		fullRepaint = false;
	}

	/**
	 * Guarded so repeated hide events, or hides during shutdown, do nothing. On screen state 4 a
	 * hide either opens the in-game menu or has a shown tip drawn again.
	 */
	protected final synchronized void hideNotify() {
		if (suspended || exiting) {
			return;
		}
		suspended = true;
		System.gc();
		display.vibrate(0);
		stopSound();

		if (screenState == 4) {
			if (!tipShowing) {
				gameMenuShown = 1;
				gameMenuRow = 0;
			} else {
				tipDrawn = false;
			}
		}
	}

	/**
	 * Runs only when returning from a hide that happened before exiting; resets timing and forces
	 * a full redraw with a fade.
	 */
	protected final synchronized void showNotify() {
		 if (!(suspended && !exiting)) {
			 return;
		 }
		 suspended = false;
		 System.gc();
		 resumePending = true;
		 nextTickTime = System.currentTimeMillis();

		 if (screenState != 4 && screenState != 8 && screenState != 3) {
			 frameCounter = 0;
		 }

		 staticDrawn = 0;
		 hudRedraw = 1;
		 needsFullRedraw = true;
		 // Sound index 5 is the last entry of soundPaths; the length check keeps queuePlay within
		 // the array.
		 if (screenState == 4 && 5 < instance.soundPaths.length) {
			 queuePlay(5);
		 }
		 resumeMusic = true;
	}

	/** Starts a countdown of the given milliseconds; stageReady turns true in the main loop once it has passed. */
	private void setDeadline(int v) {
		stageDeadline = System.currentTimeMillis() + v;
		stageReady = false;
	}

	/** Requests a vibration of the given length, only if dataBlock[1] allows it. */
	final void requestVibration(int n) {
		// dataBlock[1] is the stored setting; when it is zero, requests are dropped.
		if (instance.dataBlock[1] != 0) {
			vibrationLength = n;
		}
	}


	// === Screens, loading, prompts and the AI car's route ====
	/**
	 * The opponent only chooses while not doing actions 1 to 3 and with lockTimer at 0. Otherwise
	 * its current action is left unchanged. Action 0 is the default when no rule below applies.
	 */
	private void chooseOpponentAction() {
		if (roadHog.state != 2 && roadHog.state != 1 && roadHog.state != 3 && roadHog.lockTimer == 0) {
			roadHog.state = 0;
			// A direction of -1, or a running moveTimer, leaves action at 0.
			if (roadHog.lane != -1 && roadHog.moveTimer == 0 && roadHog.lockTimer == 0) {
				if (hogLane != roadHog.lane) {
					if (hogLane == 1) {
						roadHog.state = 4;
						return;
					}
					if (hogLane == 0) {
						roadHog.state = 5;
						return;
					}
				} else if (hogLane == 0) {
					// Positions from 12 to 24 inclusive leave action at 0. Outside that band the
					// opponent steers back, and which way depends on hogLane.
					if (roadHog.position > 24) {
						roadHog.state = 4;
						return;
					}
					if (roadHog.position < 12) {
						roadHog.state = 5;
						return;
					}
				} else if (hogLane == 1) {
					if (roadHog.position > 24) {
						roadHog.state = 5;
						return;
					}
					if (roadHog.position < 12) {
						roadHog.state = 4;
					}
				}
			}
		}
	}

	/**
	 * This returns the index of the opponent record that matches the player's selected record, or
	 * failing that the newest matching history entry, on fields 7, 8 and 0. It sets matchIndex to
	 * 0 for a selected-record match, to j + 1 for a history match, and to -1 when nothing matches.
	 */
	private byte findTrackedRecord() {
		matchIndex = -1;
		if (roadHog.segmentCount == 0) {
			return -1;
		}
		if (van.segment != -1) {
			for (int i = 0; i < roadHog.segmentCount; i++) {
				if (roadHog.segments[i][7] == van.segments[van.segment][7] && roadHog.segments[i][8] == van.segments[van.segment][8]
						&& roadHog.segments[i][0] == van.segments[van.segment][0]) {
					matchIndex = 0;
					return (byte) i;
				}
			}
		}
		// History is scanned newest first, so the most recent position wins when several match.
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < roadHog.segmentCount; j++) {
				if (roadHog.segments[j][7] == history[i * 3] && roadHog.segments[j][8] == history[i * 3 + 1]
						&& roadHog.segments[j][0] == history[i * 3 + 2]) {
					matchIndex = (byte) (j + 1);
					return (byte) j;
				}
			}
		}
		return -1;
	}

	/**
	 * Once the road hog has reached a new record (reached non-zero), a target is picked from the
	 * matched record. Otherwise it only reacts when van.mode changes since the last call.
	 */
	private void updateTarget(byte reached) {
		targetRecord = findTrackedRecord();
		boolean ready = roadHog.isReady();
		if (reached != 0) {
			if (targetRecord == -1) {
				targetKind = 0;
				targetState = 4;
				matchIndex = -1;
				return;
			}
			if (roadHog.segments[targetRecord][9] != 0) {
				matchIndex = -1;
				if (computeDelta(roadHog.heading, van.heading) == 96) {
					targetKind = 3;
					targetState = 2;
					return;
				}
				targetKind = 0;
				targetState = 4;
				return;
			}
			// probeBits packs 2-bit fields. Bits 6-7 gate targetKind 2 and bits 4-5 gate
			// targetKind 1. A zero field, or an opponent that is not ready, selects that kind.
			if (roadHog.segments[targetRecord][2] == 1 && ((probeBits >> 6 & 3) == 0 || !ready)) {
				targetKind = 2;
			} else if (roadHog.segments[targetRecord][2] == 2 && ((probeBits >> 4 & 3) == 0 || !ready)) {
				targetKind = 1;
			}
			// lastMode and van.mode are both reset to -1, so the next call without a new record
			// sees a change as soon as any mode is set.
			lastMode = -1;
			van.mode = -1;
			targetState = 0;
			return;
		}
		// The horn on the selected-record match makes the opponent let go, and hornTimer restarts
		// the horn effect.
		if (matchIndex == 0 && van.horn != 0) {
			roadHog.release();
			hornTimer = 1;
		}
		if (lastMode != van.mode) {
			if (targetRecord != -1) {
				if (van.mode == 2 && ((probeBits >> 6 & 3) == 0 || !ready)) {
					targetKind = 2;
				} else if (van.mode == 1 && ((probeBits >> 4 & 3) == 0 || !ready)) {
					targetKind = 1;
				} else if (van.mode == 3 && ready) {
					targetKind = 3;
				}
				targetState = 0;
			}
			lastMode = van.mode;
		}
	}

	/**
	 * This advances the van one step while flashCounter is -1. It returns 1 when the new position
	 * has the same column, row and record as clientColumn, clientRow and clientRecord, and 0
	 * otherwise. A draw list entry is appended even while frozen.
	 */
	private byte advanceVan() {
		int repeated = 0;
		if (flashCounter == -1) {
			byte hit;
			if ((hit = van.step()) != 0) {
				if (van.current[7] == clientColumn && van.current[8] == clientRow && van.current[0] == clientRecord) {
					repeated = 1;
				}
				// Shifts the eight (x, y, kind) triples back by one, walking from the oldest so
				// that nothing is overwritten before it is copied. The oldest triple is dropped.
				for (int i = 6; i >= 0; i--) {
					history[(i + 1) * 3] = history[i * 3];
					history[(i + 1) * 3 + 1] = history[i * 3 + 1];
					history[(i + 1) * 3 + 2] = history[i * 3 + 2];
				}
				history[0] = van.current[7];
				history[1] = van.current[8];
				history[2] = van.current[0];
			}
			if (hit == 2) {
				// The power is scaled down by 16; for example, power 200 registers as 12.
				registerHit(van.current[0], (byte) (van.power / 16));
			}
			van.updatePosition();
			van.update();
		}
		// drawList holds 10 (y, 0) pairs, so drawCount must be reset before it reaches 10 or
		// this write throws.
		drawList[drawCount * 2] = (short) ((van.posY >> 8) - cameraY);
		if (van.state == 6) {
			// Precedence makes this (lift - lift / 2) >> 8, which is half the lift rounded up, in
			// pixels. For example, lift 0x300 adds 1.
			drawList[drawCount * 2] += van.lift - (van.lift >> 1) >> 8;
		}
		drawList[drawCount * 2 + 1] = 0;
		drawCount++;
		return (byte) repeated;
	}

	// The angle walks around the screen border, 48 steps per side.
	private void positionCamera(short angle) {
		int screenX = 0;
		int screenY = 0;
		int side;
		// Leaves side at angle / 48, capped at 4. Sides 3 and 4 both take the else branch.
		for (side = 0; side < 4 && angle >= (side + 1) * 48; side++) {}
		int step = angle % 48;
		if (side == 0) {
			screenX = (48 - step) * 500 / 100;
		} else if (side == 1) {
			screenY = step * 566 / 100;
		} else if (side == 2) {
			screenX = step * 500 / 100;
			screenY = 271;
		} else {
			screenX = 240;
			screenY = (48 - step) * 566 / 100;
		}
		// Shrinks the border point toward the centre by a factor of 0.6, so the player never sits
		// right at the edge of the view.
		int scaledX = (screenX - 120) * 6 / 10 + 120;
		int scaledY = (screenY - 136) * 6 / 10 + 136;
		cameraX = (van.posX >> 8) - scaledX;
		cameraY = (van.posY >> 8) - scaledY;
	}

	// 127 moves on to the next screen of the start-up sequence
	private void changeScreen(byte target) {
		changingScreen = true;
		System.gc();
		frameCounter = 0;
		if (target != 127) {
			screenState = target;
		} else if (screenState == 6) {
			screenState = 2;
		} else if (screenState == 2) {
			screenState = 1;
			menuPage = 0;
		} else if (screenState == 1) {
			screenState = 8;
		} else if (screenState == 8) {
			screenState = 3;
		} else if (screenState == 3) {
			screenState = 4;
		} else if (screenState == 5) {
			screenState = 1;
			menuPage = 0;
		}
		initScreen();
	}

	private void initScreen() {
		changingScreen = true;
		if (screenState == 9) {
			initMoreGames();
		} else if (screenState == 10) {
			inGame = false;
			initAbout();
		} else if (screenState == 1) {
			// The images, graphics and buffers are dropped before the gc call so that their memory
			// can be reclaimed before the menu allocates its own.
			scrollFrontImage = null;
			scrollBackImage = null;
			scrollFrontGraphics = null;
			scrollBackGraphics = null;
			backBuffer = null;
			bufferImageB = null;
			backBufferGraphics = null;
			bufferGraphicsB = null;
			releaseBuffers();
			System.gc();
			hudLeftImage = null;
			hudMiddleImage = null;
			hudRightImage = null;
			initMenu();
			if (inGame) {
				restoreMenu();
				queuePlay(1);
				inGame = false;
			}
			// The byte sum wraps when cast. For example, a total of 300 is passed as 44.
			int sum = 0;
			for (int i = 0; i < pageLineCounts.length; i++) {
				sum += pageLineCounts[i];
			}
			helpLines = loadStrings((byte) sum, (byte) 2);
			enterMenuPage(menuPage);
			if (gameImages != null) {
				for (int i = 0; i < gameImages.length; i++) {
					gameImages[i] = null;
				}
			}
		} else if (screenState == 2) {
			stopSound();
			System.gc();
			// This restarts the loading countdown, which loadStep counts down once per call.
			loadStage = 5;
		} else if (screenState != 3 && screenState != 5) {
			if (screenState == 7) {
				inGame = false;
				initHelp();
			} else if (screenState == 8) {
				resetSelection();
				queuePlay(1);
			} else if (screenState == 4) {
				inGame = true;
				startLevel();
				startTransition((byte) 0);
				if (5 < instance.soundPaths.length) {
					queuePlay(5);
				}
			}
		} else {
			inGame = true;
			waitPending = true;
			barOffsetY = 302;
			leftKeyShown = 1;
			rightKeyShown = 1;
			animStep = -1;
			menuStep = 1;
			highlightedCharacter = character;
			staticDrawn = 0;
			if (screenState == 3) {
				frameCounter = 2;
				softKeyAction = 0;
			}
			stopSound();
			menuBackground = null;
			runGc();
			resetTables();
			if (screenState == 3) {
				panelSheet = registerSprite("/14");
			} else if (nextScreen == 5) {
				panelSheet = registerSprite("/14");
			}
			mainSheet = registerSprite("/8");
			fontSheet = registerSprite("/34");
			buildSpriteTables();
			createSheetImages();
			queuePlay(4);
		}
		changingScreen = false;
	}

	private void resetSelection() {
		barOffsetY = 302;
		leftKeyShown = 1;
		rightKeyShown = 1;
		animStep = -1;
		menuStep = 1;
		highlightedCharacter = character;
		staticDrawn = 0;
	}

	private void updateSelection() {
		// The menu slides in 30 units per call. From 302 it reaches 0 after 11 calls.
		barOffsetY -= 30;
		if (barOffsetY < 0) {
			barOffsetY = 0;
		}
		if (animStep == 15) {
			if (pressedKey == KEY_NUM4) {
				// The two characters wrap around within 0..1.
				highlightedCharacter = (byte) (character - 1);
				if (highlightedCharacter < 0) {
					highlightedCharacter = 1;
				}
				menuStep = -1;
				pressedKey = 0;
				return;
			}
			if (pressedKey == KEY_NUM6) {
				highlightedCharacter = (byte) (character + 1);
				if (highlightedCharacter > 1) {
					highlightedCharacter = 0;
				}
				menuStep = -1;
				pressedKey = 0;
				return;
			}
			if (pressedKey == 22) {
				softKeyAction = 2;
				nextScreen = 1;
				menuPage = 0;
				pressedKey = 0;
				return;
			}
			if (pressedKey == 21) {
				softKeyAction = 1;
				nextScreen = 127;
				pressedKey = 0;
				// The depot cell, the client side, the level, the skill and the character are
				// stored at fixed save offsets 18, 22, 26, 14, 30 and 10. The 38-byte record is
				// then written.
				writeIntAt(randomBelow(14), dataBlock, 18);
				writeIntAt(randomBelow(29), dataBlock, 22);
				writeIntAt(randomBelow(1), dataBlock, 26);
				level = 0;
				writeIntAt(level, dataBlock, 14);
				writeIntAt(0, dataBlock, 30);
				writeIntAt(character, dataBlock, 10);
				writeRecord("S", dataBlock, 38);
				waitPending = true;
				return;
			}
		} else if (animStep == 0) {
			character = highlightedCharacter;
			menuStep = 1;
		}
	}

	private void handleSoftKeys() {
		if (pressedKey == 22) {
			waitPending = true;
			softKeyAction = 2;
			nextScreen = 1;
			menuPage = 0;
			pressedKey = 0;
			return;
		}
		if (pressedKey == 21) {
			waitPending = true;
			softKeyAction = 1;
			nextScreen = 127;
			pressedKey = 0;
		}
	}

	/**
	 * loadStage counts down by one on every call. Only stages 4 and 1 do work, and the other
	 * stages just pass.
	 */
	private void loadStep() {
		if (loadStage == 4) {
			menuItemCounts = readByteArray(0);
			saveState = readByteArray(1);
			accentTable = new byte[222];
			charTable = new byte[190];
			// Reads 222 header bytes starting at offset 160, skips 93, then reads 190 title bytes.
			openResource("/25", 160);
			readBytes(accentTable);
			skipInput(93);
			readBytes(charTable);
			closeStream();
			System.gc();
			startTime = System.currentTimeMillis();
			animTimer = 0;
			pressedKey = 0;
			gameMenuShown = 0;
			loadLanguage();
			blockTiles = new short[2624];
			blockMap = new byte[2048];
			mapCells = new byte[450];
			scratch = new byte[1000];
			cardData = new short[150];
			nearPickups = new int[30];
			orderBuffer = new int[30];
			pickups = new short[125];
			roadHog = new Actor();
			van = new Actor();
			drawList = new short[20];
			enemyCount = 3;
			enemies = new Enemy[enemyCount];
			for (int i = 0; i < enemyCount; i++) {
				enemies[i] = new Enemy();
			}
			character = 0;
			level = 0;
			// A stored value other than -1 at save offset 10 marks saved progress as present.
			if (readIntAt(dataBlock, 10) != -1) {
				saveState[0] = 1;
			}
			frameCounter = 0;
			resetTips();
			loadTips();
			System.gc();
			pageLineCounts = readByteArray(2);
			cellOrder = readByteArray(3);
			arrowOffsets = readByteArray(10);
			// This table is read and discarded, which keeps the resource stream position
			// consistent for the tables that follow.
			readShortArray(12);
			cardSizes = readShortArray(4);
			pathSteps = readByteArray(13);
			pathKinds = readByteArray(14);
			pathOffsets = readShortArray(5);
			colorMap = readByteArray(6);
			arrowByDirection = readByteArray(7);
			frameOffsets = readShortArray(8);
			animData = readByteArray(9);
			readByteArray(15);
			collisionRadii = readByteArray(16);
			quickTimes = readByteArray(17);
			moveTables = readByteMatrix(18);
			shotData = readByteArray(19);
			roadVectors = readShortArray(20);
			aimData = readByteArray(21);
			aimOffsets = readShortArray(22);
			pickupStock = readByteArray(23);
			placeChances = readByteArray(24);
			levelTimes = readByteArray(25);
			levelParcels = readByteArray(26);
			clientDistances = readByteArray(27);
			quickSteps = readByteArray(28);
			levelPenalties = readByteArray(29);
			slotThresholds = readByteArray(30);
			choiceTable = readByteMatrix(31);
			readByteArray(11);
			cardFrames = readIntArray(38);
			characterSprites = readIntArray(39);
			tintTable = readIntArray(40);
			outlines = readShortMatrix(32);
			contours = readShortMatrix(33);
			profiles = readShortMatrix(34);
			silhouettes = readShortMatrix(35);
			layouts = readShortMatrix(36);
			placements = readShortMatrix(37);
			System.gc();
		} else if (loadStage == 1) {
			loadBlockTiles();
			openResource("/24", 0);
			// Exactly 384 shorts are read into directionVectors, so the array must already hold at
			// least that many by the time allocateLevel has run.
			for (int i = 0; i < 384; i++) {
				directionVectors[i] = readShortValue();
			}
			closeStream();
			loadShapes();
			loadSprites();
			openResource("/6", 0);
			readBytes(blockMap);
			closeStream();
		}
		loadStage--;
	}

	/**
	 * The resource holds a signed byte with the shape count, that many shape offsets, a short with
	 * the data length, then the data itself. A count above 127 reads as negative and the array
	 * allocation fails.
	 */
	private void loadShapes() {
		openResource("/15", 0);
		byte shapeCount = readByteValue();
		entryOffsets = new short[shapeCount];
		for (int i = 0; i < shapeCount; i++) {
			entryOffsets[i] = readShortValue();
		}
		short dataLength = readShortValue();
		entryData = new byte[dataLength];
		for (int i = 0; i < dataLength; i++) {
			entryData[i] = readByteValue();
		}
		closeStream();
		// double all point coordinates of every shape
		for (int i = 0; i < shapeCount; i++) {
			// Each shape's layout is: a point count, then 7-byte points, then a part count, then
			// parts of 5 bytes plus 2 bytes per unit in the low 5 bits of the part's byte 4. Only
			// the first 4 bytes of each point or part are scaled.
			int pos = entryOffsets[i];
			byte pointCount = entryData[pos++];
			for (int j = 0; j < pointCount; j++) {
				scalePoint(pos + j * 7);
			}
			short start;
			// The parts start right after the count byte and the 7-byte points.
			int index = (start = entryOffsets[i]) + (entryData[start] * 7 + 1);
			byte partCount = entryData[index++];
			for (int j = 0; j < partCount; j++) {
				scalePoint(index);
				index += (entryData[index + 4] & 0x1f) * 2 + 5;
			}
		}
	}

	/**
	 * Each coordinate is a signed big-endian 16-bit value and is doubled in place. For example,
	 * 0x0123 (291) becomes 0x0246 (582). Values outside -16384..16383 wrap around when they are
	 * written back into two bytes.
	 */
	private void scalePoint(int index) {
		int scaledX = (entryData[index] << 8 | entryData[index + 1] & 0xff) * 16 / 8;
		entryData[index] = (byte) (scaledX >> 8 & 0xff);
		entryData[index + 1] = (byte) (scaledX & 0xff);
		int scaledY = (entryData[index + 2] << 8 | entryData[index + 3] & 0xff) * 16 / 8;
		entryData[index + 2] = (byte) (scaledY >> 8 & 0xff);
		entryData[index + 3] = (byte) (scaledY & 0xff);
	}

	/**
	 * While the in-game menu is closed, only keys 21 and 22 matter, and they open it. Once it is
	 * open, a second press of either key quits to the menu when row 1 is chosen and otherwise just
	 * closes it.
	 */
	private void handleGameMenu() {
		if (pressedKey != 21 && pressedKey != 22) {
			// '2' or '8' toggles the row
			if ((pressedKey == KEY_NUM2 || pressedKey == KEY_NUM8) && gameMenuShown != 0) {
				gameMenuRow ^= 1;
				pressedKey = 0;
			}
			return;
		}
		if (gameMenuShown == 0) {
			gameMenuShown = 1;
			gameMenuRow = 0;
		} else {
			if (gameMenuRow != 0) {
				startTransition((byte) 1);
				waitPending = true;
				nextScreen = 1;
				menuPage = 0;
				gameMenuShown = 0;
			}
			gameMenuShown = 0;
		}
		pressedKey = 0;
	}

	/**
	 * Each of the 6 languages is probed by loading it. Any failure marks that language
	 * unavailable, and the rest of the loop is unaffected.
	 */
	private void loadLanguages() {
		openResource("/10", 0);
		localeCodes = new byte[24];
		readBytes(localeCodes);
		closeStream();
		byte savedLanguage = language;
		languageAvailable = new byte[6];
		languageCount = 0;
		language = 0;
		while (language < 6) {
			languageAvailable[language] = 1;
			loadLanguage();
			if (languageAvailable[language] == 1) {
				languageCount++;
			}
			language++;
		}
		language = savedLanguage;
		// A negative language means none has been chosen yet. In that case the saved choice is
		// made from the device locale.
		if (language < 0) {
			// pick the language matching the device locale, falling back to the first
			String property;
			if ((property = System.getProperty("microedition.locale")) == null) {
				language = 0;
			} else {
				language = 5;
				// Codes are tried from index 5 down to 1. Index 0 is used without checking when
				// none of them is a prefix of the locale.
				for (String code = getText(localeCodes, language, (byte) 0); language > 0 && !property.startsWith(code); code = getText(localeCodes, language, (byte) 0)) {
					language--;
				}
			}
		}
		writeIntAt(language, dataBlock, 6);
		writeRecord("S", dataBlock, 38);
	}

	private void loadLanguage() {
		String[] paths = {"/27", "/31", "/26", "/28", "/29", "/30"};
		int[] sizes = {2438, 2598, 2605, 2656, 2503, 2507};
		try {
			if (sizes[language] > 0) {
				langData = new byte[sizes[language]];
				openResource(paths[language], 0);
				// the read helpers swallow a missing file, which reads nothing
				if (readBytes(langData, 0, langData.length) <= 0) {
					languageAvailable[language] = 0;
				}
				closeStream();
			} else {
				languageAvailable[language] = 0;
			}
			return;
		} catch (Exception e) {
			languageAvailable[language] = 0;
			return;
		}
	}

	/**
	 * This records where accept and cancel lead. Type 3 also hides the menu.
	 */
	private void showPrompt(int promptType, byte onAccept, byte onAcceptNext, byte onCancel, byte onCancelNext) {
		this.promptType = promptType;
		acceptScreen = onAccept;
		acceptNext = onAcceptNext;
		cancelScreen = onCancel;
		cancelNext = onCancelNext;
		promptVisible = true;
		if (this.promptType == 1) {
			promptText = 24;
			promptLines = 2;
			return;
		}
		if (this.promptType == 2) {
			promptText = 26;
			promptLines = 3;
			return;
		}
		if (this.promptType == 3) {
			promptText = 29;
			promptLines = 2;
			leftKeyShown = 0;
		}
	}

	private void handlePrompt() {
		if (softKeyAction == 1) {
			// Accepting a type 3 prompt leaves it visible, but still clears hudDrawn.
			if (promptType != 3) {
				promptVisible = false;
				screenState = acceptScreen;
				nextScreen = acceptNext;
				if (promptType == 1) {
					exiting = true;
				}
				if (promptType == 2) {
					resetTips();
					saveTips();
				}
				waitPending = true;
			}
			hudDrawn = false;
			softKeyAction = 0;
		}
		if (softKeyAction == 2) {
			promptVisible = false;
			screenState = cancelScreen;
			nextScreen = cancelNext;
			softKeyAction = 0;
			waitPending = true;
			hudDrawn = false;
		}
		// Key presses only set softKeyAction here. The matching branch above acts on it at the
		// next call, so there is a one-call delay.
		if (pressedKey == 22) {
			softKeyAction = 2;
			pressedKey = 0;
			return;
		}
		if (pressedKey == 21) {
			softKeyAction = 1;
			pressedKey = 0;
		}
	}

	// === Text drawing, tips, level set-up and the screen update ===
	private int measureText(String s, int fontId) {
		// The system font is measured directly; the bitmap-font path below is only for the
		// sprite-based fonts.
		if (fontId == 2) {
			return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).stringWidth(s);
		}
		char[] cs = s.toCharArray();
		int length = s.length();
		int width = 0;
		for (int i = 0; i < length; i++) {
			short code;
			short glyph;
			// Casting the char to byte makes characters 128..255 negative, so they take the accent
			// lookup path; code + 256 gives back the unsigned value before the table offset is
			// subtracted.
			if ((code = (short) (byte) cs[i]) < 0) {
				if (fontId == 2) {
					glyph = (short) ((charTable[code + 256 - 192] + 256) % 256);
				} else {
					glyph = (short) ((accentTable[code + 256 - 161] + 256) % 256);
				}
			} else {
				glyph = (short) (code - 32);
			}
			// the high 16 bits of fontSheet hold the first frame of the glyph set
			if (glyph != 0) {
				// Each glyph advances by its frame width minus one; the space glyph uses frame 1's
				// full width instead, since frame 0 is never read for width.
				width += instance.frameWidths[((fontSheet & ~0xffff) >> 16) + (fontId + glyph)] - 1;
			} else {
				width += instance.frameWidths[((fontSheet & ~0xffff) >> 16) + (fontId + 1)];
			}
			// Space and glyphs 26 and 28 get three extra pixels of advance in the bitmap fonts;
			// this must match the same rule in drawGlyphs or measured and drawn widths drift
			// apart.
			if (fontId != 2 && (glyph == 0 || glyph == 28 || glyph == 26)) {
				width += 3;
			}
		}
		return width;
	}

	private void drawAligned(String s, int x, int y, int anchor, int fontId) {
		int textWidth = measureText(s, fontId);
		// RIGHT right-aligns and HCENTER centres on x; any other value leaves x as the left edge.
		if (anchor == Graphics.RIGHT) {
			x -= textWidth;
		} else if (anchor == Graphics.HCENTER) {
			x -= textWidth / 2;
		}
		if (fontId == 2) {
			drawTextLine(s, x, y, fontId);
			return;
		}
		// Bitmap text is drawn with spacing -1, matching the minus one per glyph used in
		// measureText.
		drawGlyphs(s, x, y, fontId, -1, fontSheet, 0);
	}

	private void drawGlyphs(String s, int x, int y, int fontId, int spacing, int fontSet, int fontOffset) {
		byte[] bytes = s.getBytes();
		for (int i = 0; i < s.length(); i++) {
			short glyph = (short) bytes[i];
			if (glyph < 0) {
				if (fontId == 2) {
					glyph = (short) ((charTable[glyph + 256 - 192] + 256) % 256);
				} else {
					glyph = (short) ((accentTable[glyph + 256 - 161] + 256) % 256);
				}
			} else {
				glyph -= 32;
			}
			if (x > -10 && x < 240) {
				drawSprite(graphics, x, y, ((fontSet & ~0xffff) >> 16) + (fontId - fontOffset + glyph), 0);
			}
			// The advance is taken even when the glyph is not drawn, so text starting off screen
			// still lands in the right place.
			x += instance.frameWidths[((fontSet & ~0xffff) >> 16) + (fontId - fontOffset + glyph)] + spacing;
			if (fontId != 2 && (glyph == 0 || glyph == 28 || glyph == 26)) {
				x += 3;
			}
		}
	}

	private void drawTextLine(String s, int x, int y, int fontId) {
		if (fontId == 2) {
			// For the system font, '<' and '>' are swapped for the inverted exclamation and
			// question marks.
			s = s.replace('<', '\u00a1').replace('>', '\u00bf');
		}
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
		graphics.setColor(0);
		// The y is lifted one pixel.
		graphics.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
	}

	public final int randomBelow(int max) {
		int result;
		// A roll of 0..99 is split into max+1 buckets of 101/(max+1) each; for max = 1 the bucket
		// size is 50, giving 0 or 1, and any overflow into a higher bucket is clamped to max.
		if ((result = Math.abs(random.nextInt()) % 100 / (101 / (max + 1))) > max) {
			result = max;
		}
		return result;
	}

	// shortest distance between two values on a circle of 192 steps
	public static int computeDelta(int from, int to) {
		int wrapA = 0;
		if (to > from) {
			wrapA = 192;
		}
		// Both directions are measured with a wrap of 192 added where needed to stay positive, and
		// the smaller one is kept; computeDelta(10, 180) gives 22.
		int delta = from - to + wrapA;
		int wrapB = 0;
		if (to <= from) {
			wrapB = 192;
		}
		int other;
		if ((other = to - from + wrapB) < delta) {
			delta = other;
		}
		return delta;
	}

	private void resetTips() {
		tipsSeen = new boolean[10];
		tipEvents = new boolean[10];
		tipShowing = false;
		tipIndex = 0;
		tipDrawn = false;
	}

	private void saveTips() {
		// bit 0 keeps its stored value, bits 1..10 mirror the seen tips
		int bits = readIntAt(dataBlock, 34) & 1 | 0x7fe;
		for (int i = 0; i < 10; i++) {
			if (!tipsSeen[i]) {
				bits &= ~(2 << i);
			}
		}
		writeIntAt(bits, dataBlock, 34);
		writeRecord("S", dataBlock, 38);
	}

	private void loadTips() {
		int value = readIntAt(dataBlock, 34);
		for (int i = 0; i < 10; i++) {
			// The shift binds as value >> (1 + i), reading the same bit layout saveTips writes.
			tipsSeen[i] = (value >> 1 + i & 1) != 0;
		}
	}

	private void startLevel() {
		// All large buffers are released and collected before loading level data so the new images
		// fit in memory.
		scrollFrontImage = null;
		scrollBackImage = null;
		scrollFrontGraphics = null;
		scrollBackGraphics = null;
		backBuffer = null;
		bufferImageB = null;
		backBufferGraphics = null;
		bufferGraphicsB = null;
		System.gc();
		runGc();
		resetTables();
		tileSheet = registerSprite("/32");
		carSheet = registerSprite("/35");
		mainSheet = registerSprite("/8");
		cardSheet = registerSprite("/13");
		buildSpriteTables();
		createSheetImages();
		System.gc();
		if (readIntAt(dataBlock, 10) != -1) {
			saveState[0] = 1;
		}
		openResource("/3", 0);
		readBytes(mapCells);
		closeStream();
		parcelsLeft = (short) levelParcels[level];
		// Shift binds after the addition: (levelTimes[level] + 1) << 8, an 8.8 fixed-point value.
		timeLeft = levelTimes[level] + 1 << 8;
		levelTime = 0;
		maxTime = 1536;
		sincePlacement = 0;
		powerUpTime = 0;
		needsFullRedraw = true;
		van.setup(readIntAt(dataBlock, 18), readIntAt(dataBlock, 22));
		for (int i = 0; i < 8; i++) {
			history[i * 3] = van.current[7];
			history[i * 3 + 1] = van.current[8];
			history[i * 3 + 2] = van.current[0];
		}
		van.reset();
		positionCamera((short) van.heading);
		flashCounter = -1;
		// The alternate start cell is offset diagonally from the player's grid cell by
		// clientDistances[level]; word 26 equal to 1 mirrors the horizontal offset.
		clientColumn = depotColumn + clientDistances[level];
		if (readIntAt(dataBlock, 26) == 1) {
			clientColumn = depotColumn - clientDistances[level];
		}
		clientRow = depotRow - clientDistances[level];
		clientRecord = 0;
		// The map is 15 columns by 30 rows, so cell indices wrap with % 15 and % 30; the low seven
		// bits select the record.
		int offset = findRecord(mapCells[clientRow % 30 * 15 + clientColumn % 15] & 0x7f, clientRecord);
		clientOffsetX = (short) (entryData[offset] << 8 | entryData[offset + 1] & 0xff);
		clientOffsetY = (short) (entryData[offset + 2] << 8 | entryData[offset + 3] & 0xff);
		// Shift binds last: (cell * 1024 + local) << 8 gives a fixed-point world position with 8
		// fraction bits; rows are 512 units tall.
		clientX = clientColumn * 1024 + clientOffsetX << 8;
		clientY = clientRow * 512 + clientOffsetY << 8;
		arrowFrame = -1;
		drawnArrow = -1;
		prevCameraX = cameraX;
		prevCameraY = cameraY;
		tileColumn = cameraX / 16;
		tileRow = cameraY / 16;
		for (int i = 0; i < 25; i++) {
			// Clears the fifth field of each of the 25 five-short pick-up entries.
			pickups[i * 5 + 4] = 0;
		}
		placementPending = false;
		nearCount = 0;
		pickupStock = readByteArray(23);
		powerUpBlink = 0;
		powerUp = -1;
		hudRedraw = 1;
		drawnTens = -1;
		drawnOnes = -1;
		lastEnergy = -1;
		bonusTimer = 0;
		tickerOffset = -1;
		levelMessage = 0;
		// One update runs with levelMessage cleared so the first frame is computed, then the game is
		// held paused behind the opening message.
		updateGame();
		levelMessage = 1;
		showMessage((byte) (randomBelow(1) + 8), false);
		messageFrames = -1;
		if (hudLeftImage == null) {
			hudLeftImage = loadImage("/0");
			hudMiddleImage = loadImage("/1");
			hudRightImage = loadImage("/2");
		}
		backBuffer = Image.createImage(240, 272);
		bufferImageB = Image.createImage(240, 272);
		backBufferGraphics = backBuffer.getGraphics();
		bufferGraphicsB = bufferImageB.getGraphics();
		// When bit 0 of word 34 is clear (tips off), every tip counts as seen.
		if ((readIntAt(dataBlock, 34) & 1) == 0) {
			for (int i = 0; i < 10; i++) {
				tipsSeen[i] = true;
			}
		}
	}

	private void loadBlockTiles() {
		openResource("/5", 0);
		for (int i = 0; i < 2624; i++) {
			blockTiles[i] = readShortValue();
		}
		closeStream();
	}

	private void loadSprites() {
		openResource("/4", 0);
		byte count = readByteValue();
		// The header is count two-byte offsets, followed by per-shape records of one length byte
		// and three bytes per point.
		int offset = count * 2;
		readBytes(scratch, 0, offset);
		for (int i = 0; i < count; i++) {
			byte len = readByteValue();
			scratch[offset] = len;
			readBytes(scratch, offset + 1, len * 3);
			offset += len * 3 + 1;
		}
		closeStream();
		// double the x and y of every point
		for (int i = 0; i < count; i++) {
			int pos = scratch[i * 2] << 8 | scratch[i * 2 + 1] & 0xff;
			byte points = scratch[pos++];
			for (int j = 0; j < points; j++) {
				// Only the first two bytes of each three-byte point are scaled; the result is cast
				// back to byte, so values outside -64..63 wrap.
				scratch[pos + j * 3] = (byte) (scratch[pos + j * 3] * 16 / 8);
				scratch[pos + j * 3 + 1] = (byte) (scratch[pos + j * 3 + 1] * 16 / 8);
			}
		}
	}

	private int updateScreen() {
		// A queued screen change waits until the animation timer reaches zero and the wait
		// message has been drawn.
		if (nextScreen != 0 && animTimer == 0 && !waitPending) {
			changeScreen(nextScreen);
			nextScreen = 0;
			return 0;
		}
		if (gameMenuShown == 0) {
			frameCounter++;
		}
		if (promptVisible) {
			handlePrompt();
			return 0;
		}
		if (screenState == 9) {
			updateMoreGames();
		} else if (screenState == 10) {
			updateAbout();
		} else if (screenState == 2) {
			if (loadStage != 0) {
				loadStep();
			} else {
				nextScreen = 127;
			}
		} else if (screenState == 1) {
			updateMenu();
		} else if (screenState == 7) {
			updateHelp();
		} else if (screenState == 8) {
			updateSelection();
		} else if (screenState == 3 || screenState == 5) {
			handleSoftKeys();
		} else if (screenState == 4) {
			if (!tipShowing) {
				for (int i = 0; i < 10; i++) {
					// The first tip whose event is set and that is not yet seen is shown.
					if (tipEvents[i] & !tipsSeen[i]) {
						tipShowing = true;
						tipIndex = i;
						break;
					}
				}
				// Tip 9 is raised once, after tip 8, when no other tip shows and it is not yet
				// seen.
				if (!tipShowing && tipEvents[8] && !tipEvents[9] && !tipsSeen[9]) {
					tipEvents[9] = true;
					tipShowing = true;
					tipIndex = 9;
				}
			} else if (pressedKey == 21 || pressedKey == 22 || pressedKey == KEY_NUM5) {
				tipShowing = false;
				tipsSeen[tipIndex] = true;
				saveTips();
				tipDrawn = false;
				gameMenuShown = 0;
				pressedKey = 0;
			}
			handleGameMenu();
			// Game logic advances only when nothing is paused, exiting, animating or showing a
			// tip.
			if (levelMessage == 0 && gameMenuShown == 0 && animTimer == 0 && !tipShowing) {
				updateGame();
			}
		}
		// The flag is consumed once, and menu screens then start their music again.
		if (resumeMusic) {
			resumeMusic = false;
			if (screenState == 1 || screenState == 7 || screenState == 8 || screenState == 10) {
				queuePlay(1);
			}
		}
		return 0;
	}

	// === AI car, pick-ups and sensors ========================
	private void placePickup() {
		int clamped = sincePlacement;
		if(clamped > maxTime) {
			clamped = maxTime;
		}
		// phase 0..9 of the time since the last placement
		int phase = (9 * clamped) / maxTime;
		// Outside a pending placement a new plan is only tried on every third frame; once
		// placementPending is set, the throttle and the chance roll below are skipped until a
		// placement finishes.
		if(frameCounter % 3 != 0 && !placementPending)
			return;
		// random chance by that phase
		if(randomBelow(100) >= placeChances[phase] && !placementPending)
			return;

		// choiceRow selects the row of choiceTable and thresholdBand the five-entry band of
		// slotThresholds. Later checks override earlier ones, so low health beats short time, which
		// beats an active road hog.
		int choiceRow = 0;
		int thresholdBand = 0;
		byte skillOffset = 0;
		if(roadHog.active != 0)
		{
			choiceRow = 1;
			thresholdBand = 2;
		}

		if(timeLeft < 3840) {
			choiceRow = 3;
			// The skill lowers every threshold by three per unit of entry 30, making the earlier,
			// cheaper slots less likely.
			skillOffset = (byte) (-readIntAt(dataBlock, 30) * 3);
		}
		if(van.health < 400) {
			skillOffset = (byte) (-readIntAt(dataBlock, 30) * 3);
			choiceRow = 2;
		}
		if(choiceRow == 0) {
			thresholdBand = 1;
		}

		int rand = randomBelow(100);
		byte actionSlot = 5;
		// Cumulative thresholds: the first slot whose threshold exceeds rand wins, and if none
		// does the slot stays 5, the last column of the row.
		for(int slot=0; slot < 5; slot++) {
			if(rand < slotThresholds[slot + thresholdBand * 5] + skillOffset) {
				actionSlot = (byte) slot;
				break;
			}
		}
		// skip to the next choice that still has stock
		byte action;
		// action starts at the chosen choice and steps up while its stock is empty, stopping at 5.
		// The counter j caps the walk at six tries, so it ends even if every stock entry is empty.
		for(int j = action = choiceTable[choiceRow][actionSlot]; j < 6 && pickupStock[action] <= 0; j++)
		{
			if(action < 5) {
				action++;
			}
		}
		// Choice 0 (time) is bumped to 1 while more than 90 seconds are left (23040), and choice 4
		// (repairs) to 5 while health exceeds 500.
		if(action == 0 && timeLeft > 23040) {
			action++;
		}
		if(action == 4 && van.health > 500) {
			action++;
		}
		// The flag is set before the segment search, so a failed search leaves the placement
		// pending and later frames retry it without the throttle.
		placementPending = true;
		if(van.segment == -1)
			return;
		// Copies the ten fields of the van's current segment into scanRow, which scanSegment
		// then advances in place.
		for(int k = 0; k < 10; k++) {
			scanRow[k] = van.segments[van.segment][k];
		}
		boolean found = false;
		for(int step = 0; step < 5; step++) {
			// X differences are shifted by 8 and Y by 7, matching the 1024 by 512 cell size so
			// both axes share one scale before the rotation by the heading's cosine pair (fixed
			// point, shifted back by 14).
			int ldx = (scanRow[4] - van.posX) >> 8;
			int ldy = (scanRow[5] - van.posY) >> 7;
			int ahead = ((roadVectors[scanRow[3]<<1]) * ldx + roadVectors[(scanRow[3]<<1)+1] * ldy) >> 14;
			if(ahead < 0) {
				ahead = -ahead;
			}
			// The search stops with success once the candidate point lies more than 240 units from
			// the van along the segment's heading; it gives up after five segments or when
			// scanSegment finds no single way on.
			if(ahead > 240) {
				found = true;
				break;
			}
			if(!scanSegment()) {
				break;
			}
		}

		if(!found)
			return;
		for(int i=0; i < 25; i++) {
			// Bit 15 of the fifth word marks an occupied pick-up slot; only the first free slot of
			// the 25 is used, and the method returns after it either way.
			if(((pickups[i * 5 + 4] >> 15) & 0x01) == 1) {
				continue;
			}
			int offset = scanRow[1];
			pickups[i * 5] = (short) ((entryData[offset] << 8) | (entryData[offset + 1] & 255));
			pickups[i * 5 + 1] = (short) ((entryData[offset + 2] << 8) | (entryData[offset + 3] & 255));
			pickups[i * 5 + 2] = (short) scanRow[7];
			pickups[i * 5 + 3] = (short) scanRow[8];
			// A candidate equal to either stored position and direction is rejected, and no pick-up
			// is placed.
			if(pickups[i * 5] == depotOffsetX && pickups[i * 5 + 1] == depotOffsetY && pickups[i * 5 + 2] == depotColumn && pickups[i * 5 + 3] == depotRow) {
				return;
			}
			if(pickups[i * 5] == clientOffsetX && pickups[i * 5 + 1] == clientOffsetY && pickups[i * 5 + 2] == clientColumn && pickups[i * 5 + 3] == clientRow) {
				return;
			}
			// Shifts the new pick-up up by half of animData[25].
			pickups[i * 5 + 1] -= animData[25] >> 1;
			for(int j = 0; j < 25; j++) {
				// If an occupied slot already holds the same position and direction, the flag is
				// cleared and nothing is placed; the pending state is dropped as well.
				if(((pickups[j * 5 + 4] >> 15) & 0x01) == 1 && pickups[i * 5] == pickups[j * 5] && pickups[i * 5 + 1] == pickups[j * 5 + 1] && pickups[i * 5 + 2] == pickups[j * 5 + 2] && pickups[i * 5 + 3] == pickups[j * 5 + 3]) {
					placementPending = false;
					break;
				}
			}

			if(placementPending) {
				// Marks the slot occupied and stores the chosen action in the low bits; sincePlacement
				// restarts, so the chance table starts again from phase 0.
				pickups[i * 5 + 4] = (short) (0x8000 | action);
				placementPending = false;
				sincePlacement = 0;
				return;
			}
			return;
		}
		return;
	}

	private boolean scanSegment() {
		boolean segmentFound = false;
		byte turn = 0;
		boolean straight = false;
		boolean closed = false;
		byte matches = 0;
		// The low five bits of byte 4 hold the number of two-byte links that follow the five-byte
		// record header; bit 2 of a link gives its side, which must match the sign of
		// scanRow[6].
		int linkCount = entryData[scanRow[1] + 4] & 31;
		int side = 0;
		if(scanRow[6] < 0) {
			side = 1;
		}
		for(int j = 0; j < linkCount; j++) {
			int linkSide = (entryData[scanRow[1] + 5 + (j << 1)] >> 2) & 1;
			if(linkSide != side) {
				continue;
			}
			if((entryData[scanRow[1] + 5 + (j << 1)] & 3) == 3) {
				closed = true;
				break;
			}
			matches++;
			turn = (byte) (entryData[scanRow[1] + 5 + (j << 1)] & 3);
			scanRow[2] = turn;
			scanRow[0] = entryData[scanRow[1] + 5 + (j << 1) + 1];
			if(turn == 0) {
				straight = true;
				break;
			}
		}

		// A segment counts as found only with exactly one matching link, or a link with turn 0,
		// and no link with turn 3.
		if((matches == 1 || straight == true) && closed == false) {
			segmentFound = true;
			int shape = mapCells[scanRow[8] % 30 * 15 + scanRow[7] % 15] & 127;
			scanRow[1] = findRecord(shape, scanRow[0]);
			scanRow[4] = (entryData[scanRow[1]] << 8) | (entryData[scanRow[1] + 1] & 255);
			scanRow[5] = (entryData[scanRow[1] + 2] << 8) | (entryData[scanRow[1] + 3] & 255);
			// Local coordinates become world coordinates in 8-bit fixed point: cell x times 1024
			// and cell y times 512 plus the stored offset, all shifted left by 8.
			scanRow[4] = (scanRow[7] * 1024 + scanRow[4]) << 8;
			scanRow[5] = (scanRow[8] * 512 + scanRow[5]) << 8;
			scanRow[3] = (byte) ((entryData[scanRow[1] + 4] >> 5) & 3);
			int x = (scanRow[4] - van.posX) >> 8;
			int y = (scanRow[5] - van.posY) >> 7;
			scanRow[6] = (x * roadVectors[(scanRow[3]<<1)] + y * roadVectors[(scanRow[3]<<1)+1]) >> 14;
		}
		return segmentFound;
	}

	public final int findRecord(int shape, int record) {
		int start = entryOffsets[shape];
		// A block starts with a count byte followed by that many seven-byte entries, then a record
		// count; each record is five bytes plus two per link.
		int offset = start + (1 + 7 * entryData[start]);
		byte count = entryData[offset++];
		int n = 0;
		do {
			// If record is not below the record count, the offset just past the last record is
			// returned.
			if(n >= count) {
				break;
			}
			if(record == n) {
				break;
			}
			offset += (entryData[offset + 4] & 31) * 2 + 5;
			n++;
		} while(true);
		return offset;
	}

	public final int countRecords(int shape) {
		int start = entryOffsets[shape];
		int offset = start + (1 + 7 * entryData[start]);
		byte count = entryData[offset++];
		int n = 0;
		do {
			if(n >= count) {
				break;
			}
			// Counting stops at the first record whose bit 7 of byte 4 is set, or at the record
			// count.
			if((entryData[offset + 4] >> 7 & 1) == 1) {
				break;
			}
			offset += (entryData[offset + 4] & 31) * 2 + 5;
			n++;
		} while(true);
		return n;
	}

	public final byte sampleTile(int x, int y) {
		// The map wraps every 15360 units on both axes: 15 cells of 1024 across and 30 of 512
		// down, each cell split into 128-unit blocks and 16-unit pixels.
		int wrappedX = x % 15360;
		int wrappedY = y % 15360;
		int cell = wrappedX / 1024 + (wrappedY / 512) * 15;
		int block = wrappedX % 1024 / 128 + (wrappedY % 512 / 128) * 8;
		int column = wrappedX % 128 / 16;
		byte blockId = blockMap[((mapCells[cell] & 127) * 4 * 8 + block) * 2];
		if(blockId < 0) {
			// negative block ids are mirrored horizontally
			int surface = (byte) (blockTiles[(blockId & 127) * 8 * 8 + wrappedY % 128 / 16 * 8 + (8 - 1 - column)] & 31);
			return colorMap[surface];
		}
		return (byte) (blockTiles[blockId * 8 * 8 + wrappedY % 128 / 16 * 8 + column] & 31);
	}

	private void updateArrow() {
		int x = clientX - van.posX >> 8;
		int y = clientY - van.posY >> 7;
		int quadrant = 0;
		this.arrowMirrored = 0;
		if(x < 0) {
			arrowMirrored = 2;
		}
		if(x >= 0 && y < 0) {
			quadrant = 1;
		} else if(x < 0 && y >= 0) {
			quadrant = 3;
		} else if(x < 0 && y < 0) {
			quadrant = 2;
		}
		// The quadrant picks a starting direction 48 steps apart out of 192; five probes 12 steps
		// apart are tested and the closest one sets arrowFrame, clamped to arrowByDirection 0..16.
		int direction = 24 + quadrant * 48;
		int nearest = 0x7fffffff;
		for(int probe = 0; probe < 5; probe++) {
			int across = (x * (directionVectors[(direction << 1) + 1] >> 2) >> 12) + (y * (directionVectors[direction << 1] >> 2) >> 12);
			if(across < 0) {
				across = -across;
			}
			if(across < nearest) {
				nearest = across;
				int slot = probe + quadrant * 4;
				if(slot < 0) {
					slot = 0;
				}
				if(slot > 16) {
					slot = 16;
				}
				arrowFrame = arrowByDirection[slot];
			}
			if((direction += 12) >= 192) {
				direction -= 192;
			}
		}

		if(x < 0) {
			x = -x;
		}
		if(y < 0) {
			y = -y;
		}
		int distance = x + y;
		// The distance x+y is clamped to 512..7680. Below 4096 arrowRed ramps 0..255 with
		// arrowGreen at 255; above it arrowGreen falls 255..0. Example: 2304 gives arrowRed 127.
		if(distance > 7680) {
			distance = 7680;
		} else if(distance < 512) {
			distance = 512;
		}
		if(distance < 4096) {
			arrowRed = 255 * (distance - 512) / 3584;
			arrowGreen = 255;
		} else {
			arrowRed = 255;
			arrowGreen = 255 * (7680 - distance) / 3584;
		}
	}

	private void updateRoadHog() {
		if(roadHog.active == 0)
			return;
		collisionFlag = 0;
		boostTimer = 0;
		coastTimer = 0;
		if(roadHog.despawnCounter != -1) {
			roadHog.despawnCounter++;
			if(roadHog.despawnCounter == 10) {
				roadHog.despawn();
				return;
			}
		}
		int cellsX = (roadHog.posX >> 8) - cameraX;
		int cellsY = (roadHog.posY >> 8) - cameraY;
		// Any offset of a whole 1024 by 512 cell or more from the camera despawns the road hog.
		cellsX /= 1024;
		cellsY /= 512;
		if(cellsX < 0) {
			cellsX = -cellsX;
		}
		if(cellsY < 0) {
			cellsY = -cellsY;
		}
		if(cellsX > 0 || cellsY > 0) {
			roadHog.despawn();
			return;
		}
		if(roadHog.swerveCounter != -1) {
			roadHog.swerveCounter++;
			roadHog.brake();
			collisionFlag = 1;
			// After a swerve of 22 frames the heading is set one step left of the road heading,
			// wrapping around 192 steps.
			if(roadHog.swerveCounter == 22) {
				roadHog.swerveCounter = -1;
				roadHog.heading = roadHog.roadHeading - 1;
				if(roadHog.heading < 0) {
					roadHog.heading += 192;
				}
			}
		} else if(van.horn != 0 && aheadOffset < 0 && aheadAbs < collisionRadii[1] << 3) {
			roadHog.swerveCounter = 0;
			if(randomBelow(10) < 2) {
				showMessage((byte) (randomBelow(1) + 18), false);
			}
		}
		updateDistances();
		updateRacingState();
		// Whether a new record was reached is taken before the contact and collision steps, for
		// updateTarget.
		byte reached = roadHog.reachedRecord();
		checkHogContact();
		checkCollisions();
		updateTarget(reached);
		if(targetKind != -1 && targetState-- <= 0) {
			if(targetKind == 2) {
				roadHog.segment = targetRecord;
				roadHog.turn(2);
			} else
			if(targetKind == 1) {
				roadHog.segment = targetRecord;
				roadHog.turn(1);
			} else
			if(targetKind == 3) {
				roadHog.segment = targetRecord;
				roadHog.keepStraight();
			} else
				if(targetKind == 0) {
					if(!roadHog.isOnRoute()) {
						roadHog.segment = roadHog.chooseSegment();
						if(roadHog.segments[roadHog.segment][2] == 1) {
							roadHog.turn(2);
						} else {
							if(roadHog.segments[roadHog.segment][2] == 2) {
								roadHog.turn(1);
							}
						}
					}
				}
			targetKind = -1;
		}

		roadHog.steer();
		chooseOpponentAction();
		roadHog.move();
		// Each call appends an entry to drawList with no bound check; drawCount must be reset
		// elsewhere before the array fills.
		drawList[drawCount * 2] = (short) ((roadHog.posY >> 8) - cameraY);
		drawList[drawCount * 2 + 1] = 2;
		drawCount++;
		if(collisionFlag == 0) {
			roadHog.contactState = 0;
		}
	}

	private void updateDistances() {
		sideOffset = van.sideDistance(roadHog.posX, roadHog.posY, van.heading);
		sideAbs = sideOffset < 0 ? -sideOffset : sideOffset;
		aheadOffset = rotateX(roadHog.posX, roadHog.posY, van.heading, van.posX, van.posY);
		aheadAbs = aheadOffset < 0 ? -aheadOffset : aheadOffset;
	}

	private void resetChase() {
		trackState = 0;
		hogLane = 1;
		lastMode = -1;
		van.mode = lastMode;
		matchIndex = -1;
		evadeTimer = 0;
		targetKind = -1;
		updateDistances();
	}

	private void checkCollisions() {
		probeBits = 0;
		if(enemyCount == 0 || roadHog.swerveCounter != -1) {
			return;
		}
		int ax = roadHog.posX + roadHog.dirX * 4;
		int ay = roadHog.posY + roadHog.dirY * 4;
		int bx = roadHog.posX + roadHog.dirX * 6;
		int by = roadHog.posY + roadHog.dirY * 6;
		int sideX = (collisionRadii[(roadHog.model<<1) + 1] * directionVectors[(roadHog.heading<<1) + 1]) >> 5;
		int sideY = (collisionRadii[(roadHog.model<<1) + 1] * directionVectors[roadHog.heading<<1]) >> 6;
		int lx = roadHog.posX - sideX;
		int ly = roadHog.posY - sideY;
		int rx = roadHog.posX + sideX;
		int ry = roadHog.posY + sideY;
		int r2 = (collisionRadii[roadHog.model<<1] * collisionRadii[roadHog.model<<1]);
		int nearest = 0x7fffffff;
		byte hit = -1;
		for(int i = 0; i < enemyCount; i++) {
			if(enemies[i].active == 0)
				continue;
			enemies[i].checkHit(ax, ay, bx, by, lx, ly, rx, ry, r2);
			// Only the first enemy that sets a low hit bit in probeBits is kept for the bounce, while
			// the nearest distance is tracked over all active enemies.
			if((probeBits & 0xf) != 0 && hit == -1) {
				hit = (byte) i;
			}
			int x = roadHog.posX - enemies[i].posX >> 8;
			int y = roadHog.posY - enemies[i].posY >> 7;
			int d2;
			if((d2 = x * x + y * y) < nearest) {
				nearest = d2;
			}
		}

		if(nearest > (collisionRadii[0] * collisionRadii[0]) << 6 && trackState != 1) {
			trackState = 0;
			hogLane = 1;
		}
		if((probeBits & 0xf) != 0) {
			roadHog.bounce(enemies[hit].velX, enemies[hit].velY);
			if(roadHog.state != 2 && roadHog.state != 1 && roadHog.state != 3 && roadHog.targetLane != -1) {
				hogLane = roadHog.targetLane;
			}
			if((probeBits & 3) != 0) {
				boostTimer = 0x3c0;
			}
			roadHog.brake();
			collisionFlag = 1;
			trackState = 2;
		}
	}

	private void updateRacingState() {
		if(flashCounter != -1 || levelMessage != 0)
			return;
		if(roadHog.swerveCounter != -1)
			return;
		if(evadeTimer > 0)
			evadeTimer--;
		if(matchIndex == -1) {
			// Without a match, a road hog faster than 90% of the van's speed brakes.
			if(roadHog.speed > (9 * van.speed) / 10) {
				roadHog.brake();
				collisionFlag = 1;
				boostTimer = 0x3c0;
			}
			return;
		}
		coastTimer = 1440;
		if(matchIndex == 0) {
			if(trackState != 2) {
				trackState = 1;
			}
			if(roadHog.status[2] == 0 && van.status[2] == 0 && roadHog.heading == van.heading) {
				if(aheadAbs < (collisionRadii[1]<<1))
				{
					coastTimer = 0;
					if(evadeTimer == 0 && roadHog.speed > 3840 && van.state != 6)
					{
						hogLane = van.lane;
						evadeTimer = (byte) (40 - readIntAt(dataBlock, 30));
					}
				} else
				if(aheadOffset < 0)
				{
					if(aheadAbs < (collisionRadii[1] * 10) && aheadAbs > (collisionRadii[1] * 3))
					{
						coastTimer = 720;
						if(trackState != 2)
						{
							hogLane = (byte) (van.lane != 0 ? 0 : 1);
						}
					}
				} else
				{
					roadHog.brake();
					collisionFlag = 1;
				}
			}
		} else
		if(matchIndex > 1 && trackState == 1)
		{
			trackState = 0;
		}
	}

	private void checkHogContact() {
		if(flashCounter != -1 || levelMessage != 0)
			return;
		if(van.state == 6 || roadHog.swerveCounter != -1)
			return;
		if(van.state == 3 || roadHog.state == 3)
		{
			return;
		}
		int vanEighths = 8;
		int hogEighths = 8;
		int ax = roadHog.posX + roadHog.dirX;
		int ay = roadHog.posY + roadHog.dirY;
		int bx = roadHog.posX - roadHog.dirX;
		int by = roadHog.posY - roadHog.dirY;
		int r2 = (collisionRadii[roadHog.model<<1] * collisionRadii[roadHog.model<<1]);
		byte hit = van.collides(ax, ay, bx, by, r2);
		if(hit != 0)
		{
			if(sideAbs > (collisionRadii[0] >> 2) && aheadAbs <= (collisionRadii[0]<<2))
			{
				van.hitSide = 2;
				if(sideOffset < 0)
					van.hitSide = 1;
			} else
			{
				van.hitSide = 3;
				if(aheadOffset < 0)
					van.hitSide = 4;
			}
			van.hitTimer = 7;
			if(van.hitSide == 4 || powerUp != 2)
			{
				if(van.hitSide == 3)
				{
					vanEighths = 7;
					van.slowDown();
					van.bounce(roadHog.velX, roadHog.velY);
					van.bumped = 1;
				} else
				if(van.hitSide == 4)
				{
					hogEighths = 2;
					roadHog.slowDown();
					roadHog.bounce(van.velX, van.velY);
					roadHog.bumped = 1;
				} else
				{
					vanEighths = 7;
					hogEighths = 2;
					van.bumped = 1;
					roadHog.bumped = 1;
					boolean hogAhead = false;
					if(roadHog.travelDir * van.travelDir > 0 && roadHog.travelDist >= van.travelDist)
					{
						hogAhead = true;
					}
					if(!hogAhead)
					{
						roadHog.bounce(van.velX, van.velY);
						van.targetLane = (byte) (roadHog.targetLane != 0 ? 0 : 1);
					} else
					{
						van.bounce(roadHog.velX, roadHog.velY);
						roadHog.targetLane = (byte) (van.targetLane != 0 ? 0 : 1);
					}
					if(hornTimer == -1 && powerUp != 1)
					{
						if(van.health < 400) {
							showMessage((byte) (randomBelow(1) + 12), false);
						}
						// Damage grows with speed: 50 plus 60 for each 3840 above 1920. Example:
						// speed 5760 costs 110.
						van.health -= 50 + (60 * (van.speed - 1920)) / 3840;
						hornTimer = 0;
					}
				}
				// Speeds scale by eighths: 7/8 for the van, with a floor of 1920, and 2/8 for the
				// road hog.
				van.speed = (van.speed * vanEighths) / 8;
				if(van.speed < 1920) {
					van.speed = 1920;
				}
				roadHog.speed = (roadHog.speed * hogEighths) / 8;
				hogLane = (byte) (van.lane != 0 ? 0 : 1);
				evadeTimer = (byte) (40 - readIntAt(dataBlock, 30));
			} else
			{
				roadHog.despawnCounter = 0;
				roadHog.heading = van.roadHeading;
				if(randomBelow(10) < 2) {
					showMessage((byte) (randomBelow(1) + 18), false);
				}
			}
		}
	}


	// === Menu, help, selection and level-intro drawing =======
	// Rotates (x, y) around (originX, originY) using the sine/cosine pair at the given angle and returns the x result
	private int rotateX(int x, int y, int angle, int originX, int originY) {
		// The sine/cosine pair for an angle sits at directionVectors[angle*2] and directionVectors[angle*2+1], so
		// the table holds two entries per angle and angle must stay below half its length.
		return directionVectors[angle << 1] * (x - originX >> 8) + -directionVectors[(angle << 1) + 1] * (y - originY >> 7) >> 14;
	}

	private void drawHud() {
		graphics.setClip(0, 0, 240, 302);
		if (hudDrawn && (frameCounter == 1 || fullRepaint) && screenState == 1) {
			graphics.drawImage(menuBackground, 0, 0, 0);
		}
		if (frameCounter != 1) {
			if (hudDrawn) {
				graphics.setColor(5570611);
				graphics.fillRect(0, 262, 240, 40);
				int previousStyle = 0;
				int currentStyle = 160;
				int nextStyle = 0;
				if (menuItems != null) {
					int width;
					// Half the width rounded up, e.g. a 37-pixel label gives 1 + 18 = 19.
					int halfWidth = (width = measureText(menuItems[entryOffset + menuItemIndex], 160)) % 2 + width / 2;
					byte itemCount = menuItemCounts[menuPage];
					// Selection wraps in both directions; adding itemCount before subtracting
					// keeps the modulo non-negative, e.g. selection 0 of 5 gives previous 4.
					int next = (menuItemIndex + 1) % itemCount;
					int previous = (menuItemIndex + itemCount - 1) % itemCount;
					byte current = menuItemIndex;
					// while scrolling, an extra item slides in on the side the menu moves from
					if (scrollDirection == 1) {
						// With fewer than two items this can index the same entry as current or
						// previous; itemCount must not be zero or the modulo throws.
						int beforePrevious = (menuItemIndex + itemCount - 2) % itemCount;
						int offset = (halfWidth = (width = measureText(menuItems[entryOffset + menuItemIndex], 0)) % 2 + width / 2)
								+ measureText(menuItems[entryOffset + previous], 160);
						drawAligned(menuItems[entryOffset + beforePrevious], menuCenterX - offset + width % 2, menuY - 1, Graphics.RIGHT, 0);
						previousStyle = 160;
						currentStyle = 0;
					} else if (scrollDirection == 2) {
						int afterNext = (menuItemIndex + 2) % itemCount;
						// The width returned here is discarded, so the halfWidth below is built
						// from the width measured in the earlier step.
						measureText(menuItems[entryOffset + menuItemIndex], 0);
						int offset = (halfWidth = width % 2 + width / 2) + measureText(menuItems[entryOffset + next], 160);
						drawAligned(menuItems[entryOffset + afterNext], menuCenterX + offset, menuY - 1, Graphics.LEFT, 0);
						nextStyle = 160;
						currentStyle = 0;
					}
					// Previous is right-anchored and next left-anchored on either side of
					// the centered current item, so they stay clear of it whatever their lengths.
					drawAligned(menuItems[entryOffset + previous], menuCenterX - halfWidth + width % 2, menuY - 1, Graphics.RIGHT, previousStyle);
					drawAligned(menuItems[entryOffset + next], menuCenterX + halfWidth, menuY - 1, Graphics.LEFT, nextStyle);
					drawAligned(menuItems[entryOffset + current], menuCenterX, menuY - 1, Graphics.HCENTER, currentStyle);
				}
			}
			int leftFrame = 0;
			int rightFrame = 2;
			if (softKeyAction == 1) {
				// Frames run left-idle 6, left-pressed 7, right-idle 8, right-pressed 9, with two
				// more right frames at 10 and 11.
				leftFrame++;
			} else if (softKeyAction == 2) {
				rightFrame++;
			}
			if (screenState == 1 && menuPage == 0 && nextScreen != 127 && hudDrawn) {
				// Moves the right arrow onto its alternate pair, 10 or 11, on the first menu of
				// screen state 1 while an item is active.
				rightFrame += 2;
			}
			graphics.setClip(0, 0, 240, 302);
			if (leftKeyShown == 1) {
				// Clearing the low 16 bits and shifting right gives the bank's first sprite index;
				// the arrow frames start 6 entries into that bank.
				spriteIndex = ((panelSheet & ~0xffff) >> 16) + (6 + leftFrame);
				drawSprite(graphics, -1, 262, spriteIndex, 0);
			}
			if (rightKeyShown == 1) {
				spriteIndex = ((panelSheet & ~0xffff) >> 16) + (6 + rightFrame);
				drawSprite(graphics, 201, 262, spriteIndex, 0);
			}
			// Set only after the first pass, so the menu text and the background image are drawn
			// only from the second call on.
			hudDrawn = true;
		}
	}

	private void drawHelp() {
		int firstLine = 0;
		// Summing the line counts of all earlier pages gives the index of this page's first line
		// in helpLines.
		for (int page = 0; page < currentPage; page++) {
			firstLine += pageLineCounts[page];
		}
		if (!waitPending) {
			drawHelpLines(firstLine, pageLineCounts[currentPage]);
		}
		drawHud();
		if (currentPage > firstPage) {
			drawAligned("^", 120, 262, Graphics.HCENTER, 160);
		}
		// The down marker shows on every page before page 9, so the page count is fixed at ten no
		// matter how many lines helpLines holds.
		if (currentPage < 9) {
			drawAligned("_", 120, 267, Graphics.HCENTER, 160);
		}
	}

	private void drawHelpLines(int start, int count) {
		graphics.setColor(11184810);
		// The height passed is barOffsetY + 302, which runs past the screen bottom, so the fill
		// always reaches the bottom edge while the bar slides.
		graphics.fillRect(0, barOffsetY, 240, barOffsetY + 302);
		graphics.setColor(5570611);
		graphics.fillRect(0, barOffsetY, 240, 26);
		drawAligned(getText(langData, (byte) 7, (byte) 0), 120, barOffsetY + 2 - 5, Graphics.HCENTER, 160);
		graphics.setColor(0);
		graphics.fillRect(0, 262, 240, 40);
		// Lines are laid out only once the bar has slid fully into place.
		if (barOffsetY == 0) {
			// Clamped so a last page whose count runs past the end of helpLines draws only the
			// lines that exist.
			int endIndex = Math.min(helpLines.length, start + count);
			int indicatorCount = 0;
			for (int line = start; line < endIndex; line++) {
				int x = listX;
				// While listX is off-centre, each line is offset 20 pixels further from its
				// neighbour and then clamped to the centre at 120, so the lines settle one after
				// another into a column.
				if (listX > 120) {
					x = Math.max(listX + (line - endIndex) * 20, 120);
				} else if (listX < 120) {
					x = Math.min(listX + (line - start) * 20, 120);
				}
				// "-i-" marks a line that shows a picture instead of text
				if (helpLines[line].compareTo("-i-") == 0) {
					// The picture is chosen by page: page 3 uses header sprite 17, and every later
					// page uses the next sprite.
					spriteIndex = ((mainSheet & ~0xffff) >> 16) + (currentPage - 3 + 17);
					drawSprite(graphics, x - (instance.frameWidths[spriteIndex] >> 1), 33 + (line - start) * 32, spriteIndex, 0);
				} else {
					drawAligned(helpLines[line], x + 9, 33 + (line - start) * 32, Graphics.HCENTER, 160);
				}
			}
		}
	}

	private void drawMessageBox(String text, short width, short centerX, int height) {
		int color = 6289919;
		if (character == 1) {
			color = 16727935;
		}
		graphics.setColor(0);
		// The black rectangle is one pixel larger on each side than the coloured box, which leaves
		// a one-pixel border; vertical centring uses the 302-pixel height.
		graphics.fillRect(centerX - 1 - (width >> 1), (302 - height >> 1) - 1, width + 2, height + 2);
		graphics.setColor(color);
		graphics.fillRect(centerX - (width >> 1), 302 - height >> 1, width, height);
		graphics.setColor(0);
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
		// 153 is about half the 302-pixel height, so the text is centred on the screen.
		graphics.drawString(text, centerX, 153 - (Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE).getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
	}

	private void drawEndScreen() {
		// The banner slides up 30 pixels per frame and is clamped at 0, where the static parts get
		// drawn.
		barOffsetY -= 30;
		if (barOffsetY < 0) {
			barOffsetY = 0;
		}
		drawBanner((byte) 5);
		if (barOffsetY == 0) {
			if (animStep >= 0) {
				int frame = 0;
				// character 0 picks the second sprite of each character pair.
				if (character == 0) {
					frame = 1;
				}
				drawSprite(graphics, (240 - instance.frameWidths[((panelSheet & ~0xffff) >> 16) + characterSprites[2 + frame]] >> 1) + (5 - animStep) * 14,
						30 + ((87 + instance.frameHeights[((mainSheet & ~0xffff) >> 16) + 0] + 5
						+ (262 - instance.frameHeights[((mainSheet & ~0xffff) >> 16) + 23] - 2 - 48 - 30 - 5) >> 1) - 1 - 30
						- instance.frameHeights[((panelSheet & ~0xffff) >> 16) + characterSprites[2 + frame]] >> 1),
						((panelSheet & ~0xffff) >> 16) + characterSprites[2 + frame], 0);
				drawAligned("THE END", 120, -2, Graphics.HCENTER, 160);
			}
			// The static text and bottom bar are drawn on the first frame after the slide ends;
			// staticDrawn is then set, so later frames redraw only the animated sprite.
			if (staticDrawn == 0) {
				graphics.setClip(0, barOffsetY, 240, 30);
				graphics.setColor(262812);
				graphics.fillRect(0, barOffsetY, 240, 30);
				drawAligned(getText(langData, (byte) 12, (byte) 0), 120, 262 - instance.frameHeights[((mainSheet & ~0xffff) >> 16) + 23] - 2 - 48, Graphics.HCENTER, 160);
				drawAligned(getText(langData, (byte) 13, (byte) 0), 120, 262 - instance.frameHeights[((mainSheet & ~0xffff) >> 16) + 23] - 2 - 48 + 24 + 10, Graphics.HCENTER,
						160);
				graphics.setClip(0, 262, 240, 40);
				graphics.setColor(5570611);
				graphics.fillRect(0, 262, 240, 40);
				drawAligned(getText(langData, (byte) 10, (byte) 0), 120, 264, Graphics.HCENTER, 160);
			}
		}
		if (barOffsetY == 0) {
			staticDrawn = 1;
		}
	}

	private void drawSelection() {
		drawBanner((byte) 15);
		if (barOffsetY == 0 && animStep >= 0) {
			int frame = 0;
			if (character == 0) {
				frame = 1;
			}
			// animStep counts down, so slide grows each frame and moves the sprites apart 8 pixels
			// per step, or 4 pixels for the bottom one.
			int slide = 15 - animStep;
			drawSprite(graphics, 60 - (instance.frameWidths[((panelSheet & ~0xffff) >> 16) + characterSprites[0]] >> 1) - (slide << 3),
					131 - (instance.frameHeights[((panelSheet & ~0xffff) >> 16) + characterSprites[0]] >> 1) - (frame << 1),
					((panelSheet & ~0xffff) >> 16) + characterSprites[frame], 0);
			drawSprite(graphics, 114 + (104 - instance.frameWidths[((panelSheet & ~0xffff) >> 16) + characterSprites[2]] >> 1) + (slide << 3),
					87 - (instance.frameHeights[((panelSheet & ~0xffff) >> 16) + characterSprites[2]] >> 1),
					((panelSheet & ~0xffff) >> 16) + characterSprites[2 + frame], 0);
			drawSprite(graphics, 166 - (instance.frameWidths[((panelSheet & ~0xffff) >> 16) + characterSprites[4]] >> 1),
					262 - instance.frameHeights[((panelSheet & ~0xffff) >> 16) + characterSprites[4]] + (slide << 2),
					((panelSheet & ~0xffff) >> 16) + characterSprites[4 + frame], 0);
			drawAligned("<", 114, 87, Graphics.HCENTER, 160);
			drawAligned(">", 218, 87, Graphics.HCENTER, 160);
		}
		drawHud();
		drawAligned(getText(langData, (byte) 11, (byte) 0), 120, 264, Graphics.HCENTER, 160);
	}

	private void drawLevelIntro() {
		if (!waitPending) {
			barOffsetY -= 30;
			if (barOffsetY < 0) {
				barOffsetY = 0;
			}
			drawBanner((byte) 14);
			int slideOffset = 0;
			if (barOffsetY == 0) {
				if (animStep >= 0) {
					byte step;
					// Clamped so the first half of the intro animation finishes at step 7 while
					// the arrow phase uses the steps above it.
					if ((step = animStep) > 7) {
						step = 7;
					}
					int slide = 7 - step;
					drawAligned(getText(langData, (byte) 15, (byte) 0),
							120 - (measureText("> > > > >", 160) >> 1) - (instance.frameWidths[((mainSheet & ~0xffff) >> 16) + 0] >> 1) - 2
							- (slide << 3), 47, Graphics.HCENTER, 160);
					drawSprite(graphics, 120 - (measureText("> > > > >", 160) >> 1) - (instance.frameWidths[((mainSheet & ~0xffff) >> 16) + 0] >> 1) - 2
							- (slide << 3) - (instance.frameWidths[((mainSheet & ~0xffff) >> 16) + 0] >> 1), 87, ((mainSheet & ~0xffff) >> 16) + 0, 0);
					if (animStep > 7) {
						// Steps above 7 add one "> " per step; remaining shrinks toward 0, sliding
						// the right-hand label inward 8 pixels per step.
						int arrowCount = animStep - 7;
						int remaining = 7 - arrowCount;
						String arrows = "";
						for (int n = 0; n < arrowCount; n++) {
							arrows = new StringBuffer().append(arrows).append("> ").toString();
						}
						drawAligned(arrows, 120 - (measureText("> > > > >", 160) >> 1),
								87 + (87 + instance.frameWidths[((mainSheet & ~0xffff) >> 16) + 0] - 87 - 24 >> 1) - 1, Graphics.LEFT, 160);
						drawAligned(getText(langData, (byte) 16, (byte) 0),
								120 - (measureText("> > > > >", 160) >> 1) + measureText("> > > > >", 160)
								+ (instance.frameWidths[((mainSheet & ~0xffff) >> 16) + 0] >> 1) + 2 + (remaining << 3), 47, Graphics.HCENTER, 160);
						drawSprite(graphics, 120 - (measureText("> > > > >", 160) >> 1) + measureText("> > > > >", 160)
								+ (instance.frameWidths[((mainSheet & ~0xffff) >> 16) + 0] >> 1) + 2 + (remaining << 3)
								- (instance.frameWidths[((mainSheet & ~0xffff) >> 16) + 0] >> 1), 87, ((mainSheet & ~0xffff) >> 16) + 1, 0);
					}
				}
				if (staticDrawn == 0) {
					graphics.setClip(0, barOffsetY, 240, 30);
					graphics.setColor(262812);
					graphics.fillRect(0, barOffsetY, 240, 30);
					drawAligned(new StringBuffer().append(getText(langData, (byte) 14, (byte) 0)).append(" ")
							.append(Integer.toString(level + 1)).toString(), 120, -2, Graphics.HCENTER, 160);
					drawAligned(getText(langData, (byte) 17, (byte) 0), 120, 262 - instance.frameHeights[((mainSheet & ~0xffff) >> 16) + 23] - 2 - 48, Graphics.HCENTER, 160);
					drawSprite(graphics, 240 - instance.frameWidths[((mainSheet & ~0xffff) >> 16) + 23] >> 1,
							262 - instance.frameHeights[((mainSheet & ~0xffff) >> 16) + 23] - 2, ((mainSheet & ~0xffff) >> 16) + 23, 0);
					// Reads levelParcels[level], so level must lie within that array.
					drawAligned(Integer.toString(levelParcels[level]),
							(240 - instance.frameWidths[((mainSheet & ~0xffff) >> 16) + 23] >> 1) + instance.frameWidths[((mainSheet & ~0xffff) >> 16) + 23] + 2,
							262 - instance.frameHeights[((mainSheet & ~0xffff) >> 16) + 23] - 2
							+ (instance.frameHeights[((mainSheet & ~0xffff) >> 16) + 23] - 24 >> 1), Graphics.LEFT, 160);
				}
			}
			if (barOffsetY == 0) {
				staticDrawn = 1;
			}
		}
		drawHud();
	}

	private void render(Graphics target) {
		this.graphics = target;
		// A message-only frame clears the whole screen and returns early, so no other screen state
		// is drawn.
		if (changingScreen) {
			this.graphics.setClip(0, 0, 240, 302);
			this.graphics.setColor(0);
			this.graphics.fillRect(0, 0, 240, 302);
			drawMessageBox(getText(langData, (byte) 2, (byte) 0), (short) 163, (short) 120, 24);
			return;
		}
		this.graphics.setClip(0, 0, 240, 302);
		if (promptVisible) {
			drawOverlay();
			return;
		}
		if (screenState == 9) {
			drawMoreGames();
		} else if (screenState == 10) {
			drawAboutScreen();
		} else if (screenState == 2) {
			if (frameCounter == 0) {
				this.graphics.setColor(5570611);
				this.graphics.fillRect(0, 262, 240, 40);
				this.graphics.setColor(0);
				this.graphics.fillRect(0, 262, 240, 1);
				this.graphics.setColor(16776960);
				this.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
				this.graphics.drawString(loadingLabels[language], 1, 264, Graphics.TOP | Graphics.LEFT);
			}
			this.graphics.setColor(0);
			this.graphics.fillRect(progressBarX + 10, 277, 110, 10);
			this.graphics.setColor(16711680);
			// Each progress step takes 27 pixels off the red fill; Math.max keeps the width from
			// going negative once the steps pass four.
			this.graphics.fillRect(progressBarX + 10 + 1, 278, Math.max(110 - loadStage * 27 - 2, 0), 8);
		} else if (screenState == 1) {
			if (!waitPending && nextScreen != 127) {
				drawHud();
			}
		} else if (screenState == 3) {
			// A full repaint skips the intro here and clears menuItems first, so the HUD menu is
			// not drawn over it.
			if (!fullRepaint) {
				menuItems = null;
				drawLevelIntro();
			}
		} else if (screenState == 5) {
			drawEndScreen();
		} else if (screenState == 7) {
			drawHelp();
		} else if (screenState == 8) {
			drawSelection();
		} else if (screenState == 4) {
			if (gameMenuShown != 0) {
				if (hudRedraw == 1) {
					if (fullRepaint && (!tipShowing || !tipDrawn)) {
						renderFrame();
					}
					drawTransition();
				}
				if (tipShowing && !tipDrawn) {
					drawTip();
				}
				if ((!tipShowing || !tipDrawn) && gameMenuShown != 0) {
					// two-entry in-game menu with the focused row highlighted
					this.graphics.setColor(0);
					this.graphics.fillRect(34, 130, 171, 42);
					this.graphics.setColor(11184810);
					this.graphics.fillRect(35, 131, 169, 40);
					if (character == 1) {
						this.graphics.setColor(16727935);
					} else {
						this.graphics.setColor(6289919);
					}
					// gameMenuRow selects one of two 20-pixel rows inside the 40-pixel box, so it
					// must be 0 or 1.
					this.graphics.fillRect(35, 131 + gameMenuRow * 20, 169, 20);
					this.graphics.setColor(0);
					this.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
					this.graphics.drawString(getText(langData, (byte) 0, (byte) 0), 120,
							142 - (Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE).getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
					this.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
					this.graphics.drawString(getText(langData, (byte) 1, (byte) 0), 120,
							163 - (Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE).getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
				}
			} else {
				if (!tipShowing || !tipDrawn) {
					renderFrame();
				}
				// The scene is clipped to the area below the 50-pixel top strip, and the viewport
				// fields are set to match before drawScene runs.
				this.graphics.setClip(0, 50, 240, 272);
				clipX = 0;
				clipY = 50;
				clipWidth = 240;
				clipHeight = 272;
				if (animTimer == 0) {
					updateMessage();
				}
				// Restores the full-screen clip and viewport so the ticker and HUD are not cut off
				// by the scene clip.
				resetClip();
				// scrolling ticker line at the top of the play area
				if ((!tipShowing || !tipDrawn) && tickerOffset != -1) {
					this.graphics.setColor(16777215);
					this.graphics.fillRect(0, 50, 240, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight() + 2);
					this.graphics.setColor(0);
					this.graphics.drawLine(0, 50 + (Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight() + 2), 240,
							50 + (Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight() + 2));
					drawAligned(tickerText, 240 - tickerOffset,
							50 + (Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight() + 2 - Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight() >> 1),
							Graphics.LEFT, 2);
					spriteIndex = ((mainSheet & ~0xffff) >> 16) + 42;
					drawSprite(this.graphics, 19, 50 - instance.frameHeights[spriteIndex], spriteIndex, 0);
					// The ticker moves 6 pixels per frame; once tickerSteps goes negative, the
					// ticker is hidden and hudRedraw is set, so the HUD is drawn again in full.
					tickerOffset += 6;
					tickerSteps--;
					if (tickerSteps < 0) {
						tickerOffset = -1;
						hudRedraw = 1;
					}
				}
				drawTransition();
			}
			if (tipShowing && !tipDrawn) {
				drawTip();
			}
		}
		// A pending wait message is drawn last, on top of everything else, and only when animTimer is
		// zero; it is then cleared, so it is drawn only once.
		if (waitPending && animTimer == 0) {
			this.graphics.setClip(38, 138, 165, 26);
			drawMessageBox(getText(langData, (byte) 2, (byte) 0), (short) 163, (short) 120, 24);
			waitPending = false;
		}
	}

	private void resetClip() {
		graphics.setClip(0, 0, 240, 302);
		clipX = 0;
		clipY = 0;
		clipWidth = 240;
		clipHeight = 302;
	}

	private void drawTip() {
		graphics.setClip(2, 115, 235, 122);
		graphics.setColor(0);
		graphics.fillRect(2, 115, 235, 122);
		if (character == 1) {
			graphics.setColor(16727935);
		} else {
			graphics.setColor(6289919);
		}
		graphics.fillRect(3, 116, 233, 120);
		graphics.setColor(0);
		for (byte row = 0; row < 4; row++) {
			graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
			// The text group is 5 + tipIndex, so each tip has its own four lines.
			graphics.drawString(getText(langData, row, (byte) (5 + tipIndex)), 120,
					115 + 30 * row + 14 - (Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE).getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
		}
		// Marks the tip drawn, so later frames skip redrawing the playfield and tip until
		// tipDrawn is cleared.
		tipDrawn = true;
	}

	// === Play field, banners, transition and HUD =============
	/**
	 * A banner slides in from the right. messageFrames -1 starts it, positive values count frames down,
	 * and 0 means idle. When it reaches 0, the levelMessage value decides the next phase.
	 */
	private void updateMessage() {
		if (this.messageFrames != 0) {
			if (this.messageFrames == -1) {
				// Message 5 shows a short 25-frame banner. Every other message shows a 65-frame banner.
				if (this.levelMessage == 5) {
					this.messageFrames = 25;
				} else {
					this.messageFrames = 65;
				}
			}

			--this.messageFrames;
			// The label moves 14 pixels left per frame and stops at x 120. For example,
			// messageFrames 24 gives 226, and messageFrames 17 or lower gives 120.
			int labelX = Math.max(240 - (25 - this.messageFrames) * 14, 120);
			if (this.levelMessage == 5) {
				this.drawMessageBox(new StringBuffer().append("     ").append(Integer.toString(this.parcelsLeft)).append("  ").append(getText(this.langData, (byte) (17 + this.levelMessage), (byte)0)).toString(), (short)229, (short)labelX, 34);
				// The high 16 bits of mainSheet are the first sprite index of this image set. Offsets
				// such as +23 select sprites within it.
				this.spriteIndex = ((this.mainSheet & -65536) >> 16) + 23;
				drawSprite(this.graphics, labelX - 114 + 1, 135, this.spriteIndex, 0);
			} else {
				this.drawMessageBox(getText(this.langData, (byte) (17 + this.levelMessage), (byte)0), (short)163, (short)labelX, 24);
			}

			if (this.messageFrames == 0) {
				if (this.levelMessage != 1 && this.levelMessage != 5) {
					if (this.levelMessage == 4) {
						++this.level;
						this.startTransition((byte)1);
						this.waitPending = true;
						// Level 9 is past the last level, so the game moves to phase 5 instead of the
						// next level.
						if (this.level == 9) {
							this.nextScreen = 5;
							return;
						}

						this.nextScreen = 3;
						byte steps = 1;
						// levelTime is fixed point with 8 fractional bits, so the level threshold is
						// shifted left by 8 before comparing.
						if (this.levelTime - (this.quickTimes[this.level - 1] + 1 << 8) < 0) {
							steps = (byte)(1 + this.quickSteps[this.level - 1]);
						}

						addIntAt(steps, this.dataBlock, 30);
						// The stored step value is kept at 10 or less.
						if (readIntAt(this.dataBlock, 30) > 10) {
							writeIntAt(10, this.dataBlock, 30);
						}

						writeIntAt(randomBelow(14), this.dataBlock, 18);
						writeIntAt(randomBelow(29), this.dataBlock, 22);
						writeIntAt(randomBelow(1), this.dataBlock, 26);
						writeIntAt(this.level, this.dataBlock, 14);
						writeRecord("S", this.dataBlock, 38);
					} else {
						this.startTransition((byte)1);
						this.waitPending = true;
						addIntAt(-(byte)(1 + this.levelPenalties[this.level]), this.dataBlock, 30);
						// The stored penalty is kept at -10 or more.
						if (readIntAt(this.dataBlock, 30) < -10) {
							writeIntAt(-10, this.dataBlock, 30);
						}

						writeRecord("S", this.dataBlock, 38);
						this.nextScreen = 1;
						this.menuPage = 0;
					}
				} else {
					// Messages 1 and 5 only dismiss the banner. Message 1 also raises event 0.
					if (this.levelMessage == 1) {
						this.tipEvents[0] = true;
					}

					this.levelMessage = 0;
				}
			}
		}

	}

	private void renderFrame() {
		if (!this.changingScreen) {
			this.resetClip();
			this.drawGameHud();
			this.graphics.setClip(0, 50, 240, 272);
			this.clipX = 0;
			this.clipY = 50;
			this.clipWidth = 240;
			this.clipHeight = 272;
			this.scrollWorld();
			this.drawCards((byte)0);

			for(int i = 0; i < this.nearCount; ++i) {
				// nearPickups holds three ints per entry: x, y and pick-up index. World coordinates
				// become screen coordinates by subtracting the camera and adding the 50-pixel HUD
				// height.
				int centerX = this.nearPickups[i * 3] - this.cameraX;
				int centerY = this.nearPickups[i * 3 + 1] - this.cameraY + 50;
				this.spriteIndex = ((this.mainSheet & -65536) >> 16) + 16;
				int markerX = centerX - (instance.frameWidths[this.spriteIndex] >> 1);
				int markerY = centerY - (instance.frameHeights[this.spriteIndex] >> 1);
				drawSprite(this.graphics, markerX, markerY, this.spriteIndex, 0);
				int kind = this.pickups[this.nearPickups[i * 3 + 2]] & 15;
				this.spriteIndex = ((this.mainSheet & -65536) >> 16) + (17 + kind);
				// The kind icon is centred on the marker's top-left corner and then nudged by
				// animData[24] and animData[25].
				int iconX = markerX - ((instance.frameWidths[this.spriteIndex] >> 1) + this.animData[24]);
				int iconY = markerY - ((instance.frameHeights[this.spriteIndex] >> 1) + this.animData[25]);
				drawSprite(this.graphics, iconX, iconY, this.spriteIndex, 0);
			}

			this.drawSign((byte)31);
			this.drawSign((byte)32);

			// The draw list sets the draw order. Its entries are pairs, and the second value of each
			// pair packs the kind and the object index.
			for(int i = 0; i < this.drawCount; ++i) {
				// low three bits hold the kind, the rest the object index
				byte kind = (byte)(this.drawList[i * 2 + 1] & 7);
				short index = (short)(this.drawList[i * 2 + 1] >> 3);
				if (kind == 0) {
					// While the flash effect runs, the van is drawn as a fixed sprite instead of its
					// own draw.
					if (this.flashCounter == -1) {
						this.van.draw();
					} else {
						int ballX = (this.van.posX >> 8) - this.cameraX;
						int ballY = (this.van.posY >> 8) - this.cameraY + 50;
						this.spriteIndex = ((this.mainSheet & -65536) >> 16) + 41;
						short width = instance.frameWidths[this.spriteIndex];
						short height = instance.frameHeights[this.spriteIndex];
						drawSprite(this.graphics, ballX - (width >> 1), ballY - (height >> 1), this.spriteIndex, 0);
					}
				} else if (kind == 1) {
					this.enemies[index].draw();
				} else if (kind == 2) {
					this.roadHog.draw();
				}
			}

			this.drawCards((byte)1);
			// A running flash cancels the honk effect.
			if (this.flashCounter != -1) {
				this.hornTimer = -1;
			}

			// The honk shows frame 0 for ticks 0-1, frame 1 for ticks 2-5, and nothing for ticks
			// 6-15. It then goes back to -1 (idle).
			if (this.hornTimer >= 0) {
				int centerX = (this.van.posX >> 8) - this.cameraX;
				int centerY = (this.van.posY >> 8) - this.cameraY + 50 - 20;
				int frame = 0;
				if (this.hornTimer > 1) {
					frame = 1;
				}

				if (this.hornTimer < 6) {
					this.spriteIndex = ((this.mainSheet & -65536) >> 16) + (frame + 36);
					short width = instance.frameWidths[this.spriteIndex];
					short height = instance.frameHeights[this.spriteIndex];
					drawSprite(this.graphics, centerX - (width >> 1), centerY - (height >> 1), this.spriteIndex, 0);
				}

				++this.hornTimer;
				if (this.hornTimer > 15) {
					this.hornTimer = -1;
				}
			}

			// The flash lasts while flashCounter counts up. The sprite frame steps at ticks 2 and 4,
			// and the sprite hides from tick 8.
			if (this.flashCounter >= 0) {
				int centerX = (this.van.posX >> 8) - this.cameraX;
				int centerY = (this.van.posY >> 8) - this.cameraY + 50 - 5;
				byte frame = 0;
				if (this.flashCounter > 1) {
					frame = 1;
				}

				if (this.flashCounter > 3) {
					++frame;
				}

				if (this.flashCounter < 8) {
					this.spriteIndex = ((this.mainSheet & -65536) >> 16) + (frame + 43);
					short width = instance.frameWidths[this.spriteIndex];
					short height = instance.frameHeights[this.spriteIndex];
					drawSprite(this.graphics, centerX - (width >> 1), centerY - (height >> 1), this.spriteIndex, 0);
				}

				// The two side sprites drift outward linearly and rise along a parabola. For example,
				// tick 5 gives spread 17 and rise 43.
				int spread = this.flashCounter * 900 >> 8;
				int rise = this.flashCounter * (4500 - this.flashCounter * 450) >> 8;
				int transform = 0;
				// Alternating the transform every other frame makes the side sprites flicker between
				// mirror states.
				if (this.frameCounter % 2 == 0) {
					transform = 2;
				}

				int rightX = (this.van.posX + this.van.spreadX >> 8) - this.cameraX;
				int rightY = (this.van.posY + this.van.spreadY >> 8) - this.cameraY + 50;
				this.spriteIndex = ((this.mainSheet & -65536) >> 16) + 3;
				drawSprite(this.graphics, rightX + spread - (instance.frameWidths[this.spriteIndex] >> 1), rightY - rise, this.spriteIndex, transform);
				int leftX = (this.van.posX - this.van.spreadX >> 8) - this.cameraX;
				int leftY = (this.van.posY - this.van.spreadY >> 8) - this.cameraY + 50;
				drawSprite(this.graphics, leftX - spread - (instance.frameWidths[this.spriteIndex] >> 1), leftY - rise, this.spriteIndex, transform);
				++this.flashCounter;
			}

			if (this.bonusTimer != 0) {
				// The parcel label sits 3 collision radii ahead of the van along its facing.
				// directionVectors stores cos and sin pairs per direction.
				int shiftX = this.collisionRadii[0] * 3 * this.directionVectors[this.van.heading << 1] >> 6;
				int shiftY = -(this.collisionRadii[0] * 3 * this.directionVectors[(this.van.heading << 1) + 1] >> 7);
				int labelX = (shiftX + this.van.posX >> 8) - this.cameraX;
				int labelY = (shiftY + this.van.posY >> 8) - this.cameraY + 50 - 10;
				if (this.character == 1) {
					this.graphics.setColor(16727935);
				} else {
					this.graphics.setColor(6289919);
				}

				// The label box is at least 12 pixels tall and grows with the font height.
				int boxHeight = Math.max(12, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE).getHeight() + 2);
				this.graphics.setClip(labelX - boxHeight, labelY - 1, boxHeight * 2, boxHeight);
				this.graphics.fillRect(labelX - boxHeight, labelY - 1, boxHeight * 2, boxHeight);
				this.graphics.setColor(0);
				this.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
				this.graphics.drawString(Integer.toString(this.parcelsLeft), labelX, labelY + (boxHeight >> 1) - 1 - (Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE).getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
			}

		}
	}

	private void scrollWorld() {
		// The world wraps every 15360 pixels on both axes and is cut into 16-pixel tiles. For
		// example, cameraX 15400 gives wrapX 40, startX 32 and offsetX 8.
		this.wrapX = this.cameraX % 15360;
		this.wrapY = this.cameraY % 15360;
		short startX = (short)(this.wrapX / 16 * 16);
		short startY = (short)(this.wrapY / 16 * 16);
		this.offsetX = (byte)(this.wrapX % 16);
		this.offsetY = (byte)(this.wrapY % 16);
		// A full redraw paints all 16x18 tiles into the first buffer. The previous frame is not
		// reused, so this must run after any jump or buffer reset.
		if (this.needsFullRedraw) {
			this.scrollFrontImage = this.backBuffer;
			this.scrollBackImage = this.bufferImageB;
			this.scrollFrontGraphics = this.backBufferGraphics;
			this.scrollBackGraphics = this.bufferGraphicsB;
			this.drawTileRows(startX, startY, 16, 18, -this.offsetX, -this.offsetY);
			this.graphics.setClip(0, 0, 240, 302);
			this.graphics.drawImage(this.scrollFrontImage, 0, 50, 0);
			this.swapBuffers();
			this.needsFullRedraw = false;
		} else {
			// shift the previous frame and redraw only the uncovered tile strips
			this.scrollFrontGraphics.setClip(0, 0, 240, 272);
			// The previous frame is shifted by the camera movement, so only the strips it uncovers
			// need new tiles.
			this.scrollFrontGraphics.drawImage(this.scrollBackImage, -this.dx, -this.dy, 0);
			int column = this.cameraX / 16;
			// stepX is how many tile columns the camera crossed this frame. The byte cast assumes
			// this stays small.
			byte stepX = (byte)(column - this.tileColumn);
			if (column != this.tileColumn) {
				this.tileColumn = column;
			}

			int row = this.cameraY / 16;
			byte stepY = (byte)(row - this.tileRow);
			if (row != this.tileRow) {
				this.tileRow = row;
			}

			// shift marks the columns already filled by the left strip, so the vertical strip skips
			// them. It is zeroed when the new columns sit on the right, because the vertical strip
			// then starts at column 0.
			int shift = stepX * 16;
			if (shift < 0) {
				shift = -shift;
			}

			if (this.dx < 0) {
				// Moving left draws the newly exposed columns at the left edge, 1 - stepX of them, one
				// extra to cover the sub-tile offset.
				this.drawTiles(startX, startY, 1 - stepX, 18, -this.offsetX, -this.offsetY);
			} else if (this.dx > 0) {
				shift = 0;
				// Moving right draws stepX + 1 columns starting stepX tiles before the right edge
				// (240).
				this.drawTiles(startX + 240 - stepX * 16, startY, stepX + 1, 18, 240 - (stepX * 16 + this.offsetX), -this.offsetY);
			}

			if (this.dy < 0) {
				this.drawTileRows(startX + shift, startY, 16 - stepX, 1 - stepY, shift - this.offsetX, -this.offsetY);
			} else if (this.dy > 0) {
				this.drawTileRows(startX + shift, startY + 272 - stepY * 16, 16 - stepX, stepY + 1, shift - this.offsetX, 272 - (stepY * 16 + this.offsetY));
			}

			this.graphics.setClip(0, 0, 240, 302);
			this.graphics.drawImage(this.scrollFrontImage, 0, 50, 0);
			this.swapBuffers();
		}

		// dx and dy hold the movement since the last scroll. They are cleared so the next frame
		// shifts only by new movement.
		this.dx = 0;
		this.dy = 0;
	}

	/**
	 * Only the references are swapped. The image just shown becomes the source for the next shift.
	 */
	private void swapBuffers() {
		Graphics scrollFrontGraphics = this.scrollFrontGraphics;
		this.scrollFrontGraphics = this.scrollBackGraphics;
		this.scrollBackGraphics = scrollFrontGraphics;
		Image scrollFrontImage = this.scrollFrontImage;
		this.scrollFrontImage = this.scrollBackImage;
		this.scrollBackImage = scrollFrontImage;
	}

	/**
	 * Tiles are drawn column by column into the off-screen buffer. A chunk is 1024x512 pixels, with
	 * 15 chunks per row. A block is 128x128 pixels holding 8x8 tiles, and a chunk holds 8x4 blocks.
	 * For example, wrappedX 1300 gives chunkX 1, blockX 2 and tileX 1.
	 */
	private void drawTiles(int worldX, int worldY, int columns, int rows, int screenX, int screenY) {
		this.scrollFrontGraphics.setClip(0, 0, 240, 272);
		this.clipX = 0;
		this.clipY = 0;
		this.clipWidth = 240;
		this.clipHeight = 272;

		for(int col = 0; col < columns; ++col) {
			int wrappedX = (worldX + col * 16) % 15360;
			int drawX = screenX + col * 16;
			int chunkX = wrappedX / 1024;
			int blockX = wrappedX % 1024 / 128;
			int tileX = wrappedX % 128 / 16;

			for(int row = 0; row < rows; ++row) {
				int wrappedY = (worldY + row * 16) % 15360;
				int drawY = screenY + row * 16;
				byte block;
				short entry;
				byte transform;
				// blockMap entries are two bytes wide, and the first byte is the block id. The chunk
				// id keeps only its low 7 bits.
				if ((block = this.blockMap[((this.mapCells[chunkX + wrappedY / 512 * 15] & 127) * 4 * 8 + (blockX + wrappedY % 512 / 128 * 8)) * 2]) < 0) {
					// negative block ids store a mirrored block
					entry = (short)(this.blockTiles[(block & 127) * 8 * 8 + wrappedY % 128 / 16 * 8 + 8 - 1 - tileX] >> 5);
					// A mirrored block reads its tile row right to left and flips bit 0 of the
					// transform, so the tile image is mirrored too.
					transform = (byte)(entry & 7 ^ 1);
				} else {
					entry = (short)(this.blockTiles[block * 8 * 8 + wrappedY % 128 / 16 * 8 + tileX] >> 5);
					transform = (byte)(entry & 7);
				}

				// A palette entry, after dropping its low 5 bits, holds the transform in bits 0-2 and
				// the tile number in the next 8 bits.
				short tile = (short) (entry >> 3 & 255);
				// The high 16 bits of tileSheet are the first tile sprite index. The transform
				// picks a value through tileTransforms.
				drawSprite(this.scrollFrontGraphics, drawX, drawY, ((this.tileSheet & -65536) >> 16) + tile, this.tileTransforms[transform]);
			}
		}

		// The screen clip is restored to the playfield, which starts 50 pixels down to leave room
		// for the HUD.
		this.graphics.setClip(0, 50, 240, 272);
		this.clipX = 0;
		this.clipY = 50;
		this.clipWidth = 240;
		this.clipHeight = 272;
	}

	/**
	 * This does the same lookup as drawTiles, but row by row, so the per-row offsets are computed
	 * once for wide strips.
	 */
	private void drawTileRows(int worldX, int worldY, int columns, int rows, int screenX, int screenY) {
		this.scrollFrontGraphics.setClip(0, 0, 240, 272);
		this.clipX = 0;
		this.clipY = 0;
		this.clipWidth = 240;
		this.clipHeight = 272;

		for(int row = 0; row < rows; ++row) {
			int wrappedY = (worldY + row * 16) % 15360;
			int drawY = screenY + row * 16;
			int chunkRow = wrappedY / 512 * 15;
			int blockRow = wrappedY % 512 / 128 * 8;
			int tileRowOffset = wrappedY % 128 / 16 * 8;

			for(int col = 0; col < columns; ++col) {
				int wrappedX = (worldX + col * 16) % 15360;
				int drawX = screenX + col * 16;
				byte block;
				short entry;
				byte transform;
				if ((block = this.blockMap[((this.mapCells[chunkRow + wrappedX / 1024] & 127) * 4 * 8 + (blockRow + wrappedX % 1024 / 128)) * 2]) < 0) {
					// negative block ids store a mirrored block
					entry = (short)(this.blockTiles[(block & 127) * 8 * 8 + tileRowOffset + 8 - 1 - wrappedX % 128 / 16] >> 5);
					transform = (byte)(entry & 7 ^ 1);
				} else {
					entry = (short)(this.blockTiles[block * 8 * 8 + tileRowOffset + wrappedX % 128 / 16] >> 5);
					transform = (byte)(entry & 7);
				}

				short tile = (short) (entry >> 3 & 255);
				drawSprite(this.scrollFrontGraphics, drawX, drawY, ((this.tileSheet & -65536) >> 16) + tile, this.tileTransforms[transform]);
			}
		}

		this.graphics.setClip(0, 50, 240, 272);
		this.clipX = 0;
		this.clipY = 50;
		this.clipWidth = 240;
		this.clipHeight = 272;
	}

	/**
	 * The transition covers the screen with a 5x5 grid of black cells, and cellOrder gives the
	 * order the cells appear in. Each cell is drawn 50x62, slightly larger than its 48x60 slot, so
	 * neighbours overlap and leave no gaps.
	 */
	private void drawTransition() {
		if (this.animTimer == 0) {
			return;
		}
		this.resetClip();
		this.graphics.setColor(0);

		if (this.animStyle == 0) {
			short finished = 0;
			short progress;
			// Once the timer passes animLength, the overflow counts the cells that are finished.
			if ((progress = this.animTimer) > this.animLength) {
				finished = (short)(this.animTimer - this.animLength);
				progress = (short)this.animLength;
			}

			for(int i = 0; i < 25; ++i) {
				int cellX = 240 * (this.cellOrder[i] % 5) / 5;
				int cellY = 302 * (this.cellOrder[i] / 5) / 5;
				if (i >= finished) {
					int inset;
					// Each later cell starts one step behind the previous one. A positive inset shrinks
					// it from the centre, and cells not yet started are drawn full.
					if ((inset = progress - (i - finished)) >= 0) {
						this.graphics.fillRect(cellX + (inset >> 1), cellY + (inset >> 1), 50 - inset, 62 - inset);
					} else {
						this.graphics.fillRect(cellX, cellY, 50, 62);
					}
				}
			}

			// The timer advances 4 per frame. The transition ends once all 25 cells are finished.
			this.animTimer += 4;
			if (finished >= 25) {
				this.animTimer = 0;
			}

			// This forces the HUD to fully redraw on the next frame after the screen was blacked out.
			this.hudRedraw = 1;
		} else {
			short finished = 0;
			short progress;
			if ((progress = this.animTimer) > this.animLength) {
				finished = (short)(this.animTimer - this.animLength);
				progress = (short)this.animLength;
			}

			for(int i = 0; i < 25; ++i) {
				int cellX = 240 * (this.cellOrder[i] % 5) / 5;
				int cellY = 302 * (this.cellOrder[i] / 5) / 5;
				if (i < finished) {
					this.graphics.fillRect(cellX, cellY, 50, 62);
				} else {
					int step;
					// In the reverse style the cells grow from the centre, and finished cells stay
					// fully black.
					if ((step = progress - (i - finished)) >= 0) {
						int inset = this.animLength - step;
						this.graphics.fillRect(cellX + (inset >> 1), cellY + (inset >> 1), 50 - inset, 62 - inset);
					}
				}
			}

			this.animTimer += 4;
			if (finished >= 25) {
				this.animTimer = 0;
			}
		}

	}

	/**
	 * The HUD redraws only the parts that changed, except when hudRedraw is 1. It clears
	 * hudRedraw at the end, so a full redraw happens exactly once per request.
	 */
	private void drawGameHud() {
		if (!this.changingScreen) {
			int background = 1401445;
			if (this.character == 1) {
				background = 6636901;
			}

			this.graphics.setColor(background);
			if (this.hudRedraw == 1) {
				this.graphics.setClip(0, 0, 240, 302);
				this.graphics.fillRect(0, 0, 240, 302);
				this.graphics.drawImage(this.hudLeftImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				this.graphics.drawImage(this.hudMiddleImage, 112 - (this.hudMiddleImage.getWidth() >> 1), 0, Graphics.TOP | Graphics.LEFT);
				this.graphics.drawImage(this.hudRightImage, 240 - this.hudRightImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
				this.graphics.fillRect(203, 10, 36, 36);
				this.graphics.fillRect(179, 32, 22, 14);
			}

			// While powerUpBlink runs, the icon blinks on one frame in three. It is cleared when both
			// powerUpBlink and powerUpTime reach 0.
			if (this.powerUpBlink > 0 && this.frameCounter % 3 == 0 && this.powerUp != -1) {
				--this.powerUpBlink;
				this.graphics.fillRect(203, 10, 36, 36);
				if (this.powerUpBlink == 0 && this.powerUpTime == 0) {
					this.powerUp = -1;
				} else if (this.powerUpBlink % 2 == 0) {
					drawSprite(this.graphics, 203 + (36 - instance.frameWidths[((this.mainSheet & -65536) >> 16) + 17] >> 1), 10 + (36 - instance.frameHeights[((this.mainSheet & -65536) >> 16) + 17] >> 1), ((this.mainSheet & -65536) >> 16) + (17 + this.powerUp), 0);
				}
			}

			if (this.powerUp != -1 && this.hudRedraw == 1) {
				drawSprite(this.graphics, 203 + (36 - instance.frameWidths[((this.mainSheet & -65536) >> 16) + 17] >> 1), 10 + (36 - instance.frameHeights[((this.mainSheet & -65536) >> 16) + 17] >> 1), ((this.mainSheet & -65536) >> 16) + (17 + this.powerUp), 0);
			}

			// timeLeft has 8 fractional bits. For example, 3840 is 15 and shows tens 1, ones 5.
			byte tens = (byte)((this.timeLeft >> 8) / 10);
			byte ones = (byte)((this.timeLeft >> 8) % 10);
			// Below 10 whole units (2560), the digits vanish on every third frame to blink. A value
			// of -1 means blank.
			if (this.timeLeft < 2560 && this.frameCounter % 3 == 0) {
				tens = -1;
				ones = -1;
			}

			// Each digit is redrawn only when it differs from the last drawn value.
			if (tens != this.drawnTens || this.hudRedraw == 1) {
				this.spriteIndex = ((this.mainSheet & -65536) >> 16) + 6;
				this.graphics.setClip(180, 33, instance.frameWidths[this.spriteIndex], instance.frameHeights[this.spriteIndex]);
				this.graphics.fillRect(180, 33, instance.frameWidths[this.spriteIndex], instance.frameHeights[this.spriteIndex]);
				if (tens != -1) {
					drawSprite(this.graphics, 180, 33, this.spriteIndex + tens, 0);
				}

				this.drawnTens = tens;
			}

			if (ones != this.drawnOnes || this.hudRedraw == 1) {
				this.spriteIndex = ((this.mainSheet & -65536) >> 16) + 6;
				this.graphics.setClip(190, 33, instance.frameWidths[this.spriteIndex], instance.frameHeights[this.spriteIndex]);
				this.graphics.fillRect(190, 33, instance.frameWidths[this.spriteIndex], instance.frameHeights[this.spriteIndex]);
				if (ones != -1) {
					drawSprite(this.graphics, 190, 33, this.spriteIndex + ones, 0);
				}

				this.drawnOnes = ones;
			}

			// The arrow is redrawn when its frame changes, on a full redraw, or when the colour
			// pair changes. drawnRed and drawnGreen hold the last colour pair drawn.
			if (this.arrowFrame != -1 && (this.drawnArrow != this.arrowFrame || this.hudRedraw == 1 || this.arrowRed != this.drawnRed || this.arrowGreen != this.drawnGreen)) {
				this.graphics.setClip(0, 0, 240, 302);
				if (this.drawnArrow != this.arrowFrame) {
					this.graphics.drawImage(this.hudMiddleImage, 112 - (this.hudMiddleImage.getWidth() >> 1), 0, Graphics.TOP | Graphics.LEFT);
				}

				this.drawnArrow = this.arrowFrame;
				int itemSlot = this.arrowFrame;
				this.spriteIndex = 27;
				this.spriteTransform = 0;
				if (this.arrowMirrored != 0) {
					this.spriteTransform = 2;
					// The flipped arrow uses the second half of arrowOffsets (9 slots on) and a
					// mirrored transform.
					itemSlot += 9;
				}

				// arrowRed and arrowGreen are packed as the red and green channels of the arrow's
				// background.
				this.graphics.setColor(this.arrowRed << 16 | this.arrowGreen << 8 | 0);
				this.graphics.fillRect(this.hudLeftImage.getWidth() + this.arrowOffsets[itemSlot << 1], this.arrowOffsets[(itemSlot << 1) + 1], instance.frameWidths[((this.mainSheet & -65536) >> 16) + (this.spriteIndex + this.arrowFrame)], instance.frameHeights[((this.mainSheet & -65536) >> 16) + (this.spriteIndex + this.arrowFrame)]);
				this.drawnRed = this.arrowRed;
				this.drawnGreen = this.arrowGreen;
				drawSprite(this.graphics, this.hudLeftImage.getWidth() + this.arrowOffsets[itemSlot << 1], this.arrowOffsets[(itemSlot << 1) + 1], ((this.mainSheet & -65536) >> 16) + (this.spriteIndex + this.arrowFrame), this.spriteTransform);
			}

			if (this.hudRedraw == 1) {
				drawSprite(this.graphics, 0, 10, ((this.mainSheet & -65536) >> 16) + (4 + this.character), 0);
			}

			// The energy bar is 47 pixels wide at 1000 energy. For example, 500 gives 23 pixels.
			// Below 400 the bar turns red.
			if (this.van.health != this.lastEnergy || this.hudRedraw == 1) {
				this.graphics.setClip(1, 1, 49, 8);
				this.lastEnergy = this.van.health;
				this.graphics.setColor(0);
				this.graphics.fillRect(1, 1, 49, 8);
				int barColor = 65280;
				if (this.van.health < 400) {
					barColor = 16711680;
				}

				this.graphics.setColor(barColor);
				this.graphics.fillRect(2, 2, this.van.health * 47 / 1000, 6);
			}

			this.hudRedraw = 0;
		}

	}

	// === Input, texts, menus and the level tick =========================

	/**
	 * The device's soft keys become 21 (left) and 22 (right); digits keep their codes and the
	 * joystick maps onto 2, 4, 5, 6 and 8. The screen code reads pressedKey and clears it.
	 */
	protected final void keyPressed(int keyCode) {
		if (keyCode == -6 || keyCode == -21) {
			keyCode = 21;
		} else if (keyCode == -7 || keyCode == -22) {
			keyCode = 22;
		} else if (keyCode < KEY_NUM0 || keyCode > KEY_NUM9) {
			int action = 0;
			try {
				action = getGameAction(keyCode);
			} catch (final Exception e) { }
			if (action == UP) {
				keyCode = KEY_NUM2;
			} else if (action == LEFT) {
				keyCode = KEY_NUM4;
			} else if (action == FIRE) {
				keyCode = KEY_NUM5;
			} else if (action == RIGHT) {
				keyCode = KEY_NUM6;
			} else if (action == DOWN) {
				keyCode = KEY_NUM8;
			}
		}
		pressedKey = keyCode;
	}

	protected final void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	// The block read from record "S" is kept only when it carries the word initDataBlock writes.
	private boolean hasSaveMarker() {
		return readIntAt(dataBlock, 2) == 1172747229;
	}

	/**
	 * Text files hold a group count, a 16-bit offset per group, then per group a string count and
	 * the strings, each a length byte and ISO-8859-1 bytes. An index past the group reads as "".
	 */
	String getText(byte[] data, byte index, byte group) {
		if (group >= data[0]) {
			return "";
		}
		int n = (data[1 + group * 2] & 0xff) << 8 | (data[2 + group * 2] & 0xff);
		if (index >= (data[n++] & 0xff)) {
			return "";
		}
		for (int i = 0; i < index; i++) {
			n += (data[n] & 0xff) + 1;
		}
		final char[] chars = new char[data[n] & 0xff];
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (data[n + 1 + i] & 0xff);
		}
		return new String(chars);
	}

	private String[] loadStrings(byte count, byte group) {
		final String[] strings = new String[count];
		for (byte i = 0; i < count; i++) {
			strings[i] = getText(langData, i, group);
		}
		return strings;
	}

	/**
	 * Starts the ticker render draws at the top of the play area with message id of text group 3;
	 * it enters at the right edge and is hidden once it has left on the left. flag is false at
	 * every call.
	 */
	private void showMessage(byte id, boolean flag) {
		tickerText = getText(langData, id, (byte) 3);
		tickerOffset = 0;
		tickerSteps = (short) ((240 + measureText(tickerText, 2)) / 6 + 1);
	}

	// Starts the cells drawTransition draws: style 0 opens the screen, style 1 blacks it out.
	private void startTransition(byte style) {
		animStyle = style;
		animLength = 62;
		animTimer = 4;
	}

	// Drops the play field's sprite sheets (tiles, cars, cards) before the menu collects.
	private void releaseBuffers() {
		resetTables();
	}

	// The game path drops the menu's background image; it is read again on the way back.
	private void restoreMenu() {
		if (menuBackground == null) {
			menuBackground = loadImage("/19");
		}
	}

	/**
	 * Registers the sheets the menu screens draw through (main, panel, font) and reads the
	 * labels of every carousel page, text group 1.
	 */
	private void initMenu() {
		// releaseBuffers has just reset the tables
		mainSheet = registerSprite("/8");
		panelSheet = registerSprite("/14");
		fontSheet = registerSprite("/34");
		buildSpriteTables();
		createSheetImages();
		int count = 0;
		for (int i = 0; i < menuItemCounts.length; i++) {
			count += menuItemCounts[i];
		}
		menuItems = loadStrings((byte) count, (byte) 1);
	}

	/**
	 * Lays out carousel page 0 (main), 1 (main with continue, when a game is saved) or 2
	 * (options, whose labels show the current settings). Item i of a page is
	 * menuItems[entryOffset + i].
	 */
	private void enterMenuPage(byte page) {
		if (page == 0 && saveState[0] != 0) {
			page = 1;
		}
		menuPage = page;
		entryOffset = 0;
		for (int i = 0; i < page; i++) {
			entryOffset += menuItemCounts[i];
		}
		if (page == 2) {
			final String on = getText(langData, (byte) 18, (byte) 1);
			final String off = getText(langData, (byte) 19, (byte) 1);
			menuItems[entryOffset] = getText(langData, (byte) entryOffset, (byte) 1) + " " + (dataBlock[0] != 0 ? on : off);
			menuItems[entryOffset + 1] = getText(langData, (byte) (entryOffset + 1), (byte) 1) + " " + (dataBlock[1] != 0 ? on : off);
			menuItems[entryOffset + 2] = getText(langData, (byte) (entryOffset + 2), (byte) 1) + " " + ((readIntAt(dataBlock, 34) & 1) != 0 ? on : off);
			menuItems[entryOffset + 3] = getText(langData, (byte) (entryOffset + 3), (byte) 1) + " " + getText(langData, (byte) 20, (byte) 1);
		}
		menuItemIndex = 0;
		scrollDirection = 0;
		softKeyAction = 0;
		menuCenterX = 120;
		menuY = 275;
		leftKeyShown = 1;
		rightKeyShown = 1;
	}

	/**
	 * Main menu keys: 4/6 slide the carousel (the selection moves once the slide frame is drawn),
	 * 21 or 5 takes the item, 22 goes back to the main page or asks to quit.
	 */
	private void updateMenu() {
		final byte count = menuItemCounts[menuPage];
		if (scrollDirection == 1) {
			menuItemIndex = (byte) ((menuItemIndex + count - 1) % count);
		} else if (scrollDirection == 2) {
			menuItemIndex = (byte) ((menuItemIndex + 1) % count);
		}
		scrollDirection = 0;
		softKeyAction = 0;
		if (pressedKey == KEY_NUM4) {
			scrollDirection = 1;
		} else if (pressedKey == KEY_NUM6) {
			scrollDirection = 2;
		} else if (pressedKey == 22) {
			softKeyAction = 2;
			if (menuPage == 2) {
				enterMenuPage((byte) 0);
			} else {
				showPrompt(1, (byte) 1, (byte) 0, (byte) 1, (byte) 1);
			}
		} else if (pressedKey == 21 || pressedKey == KEY_NUM5) {
			softKeyAction = 1;
			selectMenuItem(entryOffset + menuItemIndex);
		}
		// softKeyAction is also the prompt's pending answer, which starts empty
		if (promptVisible) {
			softKeyAction = 0;
		}
		pressedKey = 0;
	}

	/**
	 * Item actions by label index of text group 1: pages 0 and 1 hold the same items, page 1 with
	 * continue first; page 2 the options, each saved in record "S" at once.
	 */
	private void selectMenuItem(int item) {
		if (item >= 6) {
			item -= 7;
		}
		if (item == -1) {
			// continue: the saved level and driver, at the level intro
			level = (byte) readIntAt(dataBlock, 14);
			character = (byte) readIntAt(dataBlock, 10);
			requestScreen((byte) 3);
		} else if (item == 0) {
			requestScreen((byte) 127);
		} else if (item == 1) {
			enterMenuPage((byte) 2);
		} else if (item == 2) {
			requestScreen((byte) 7);
		} else if (item == 3) {
			requestScreen((byte) 10);
		} else if (item == 4) {
			requestScreen((byte) 9);
		} else if (item == 5) {
			showPrompt(1, (byte) 1, (byte) 0, (byte) 1, (byte) 1);
		} else if (item == 10) {
			enterMenuPage((byte) 0);
		} else {
			if (item == 6) {
				dataBlock[0] ^= 1;
				if (dataBlock[0] == 0) {
					stopSound();
				} else {
					queuePlay(1);
				}
			} else if (item == 7) {
				dataBlock[1] ^= 1;
			} else if (item == 8) {
				writeIntAt(readIntAt(dataBlock, 34) ^ 1, dataBlock, 34);
				// tips on again: accepting the prompt shows the seen ones again (resetTips)
				if ((readIntAt(dataBlock, 34) & 1) != 0) {
					showPrompt(2, (byte) 1, (byte) 1, (byte) 1, (byte) 1);
				}
			} else if (item == 9) {
				do {
					language = (byte) ((language + 1) % 6);
				} while (languageAvailable[language] == 0);
				loadLanguage();
				writeIntAt(language, dataBlock, 6);
				menuItems = loadStrings((byte) menuItems.length, (byte) 1);
				helpLines = loadStrings((byte) helpLines.length, (byte) 2);
				progressBarX = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).stringWidth(loadingLabels[language]);
			}
			writeRecord("S", dataBlock, 38);
			final byte index = menuItemIndex;
			enterMenuPage((byte) 2);
			menuItemIndex = index;
		}
	}

	// A screen request leaves the carousel, which drawHud would otherwise draw on that screen.
	private void requestScreen(byte screen) {
		menuItems = null;
		nextScreen = screen;
		waitPending = true;
	}

	// Draws the prompt showPrompt set: its lines of text group 0 in a box, and its soft keys.
	private void drawOverlay() {
		final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
		final int height = promptLines * font.getHeight() + 12;
		final int top = 151 - (height >> 1);
		graphics.setColor(0);
		graphics.fillRect(19, top - 1, 202, height + 2);
		graphics.setColor(character == 1 ? 16727935 : 6289919);
		graphics.fillRect(20, top, 200, height);
		graphics.setColor(0);
		graphics.setFont(font);
		for (int i = 0; i < promptLines; i++) {
			graphics.drawString(getText(langData, (byte) (promptText + i), (byte) 0), 120, top + 6 + i * font.getHeight(), Graphics.HCENTER | Graphics.TOP);
		}
		graphics.setColor(5570611);
		graphics.fillRect(0, 262, 240, 40);
		if (leftKeyShown == 1) {
			drawSprite(graphics, -1, 262, ((panelSheet & ~0xffff) >> 16) + (softKeyAction == 1 ? 7 : 6), 0);
		}
		if (rightKeyShown == 1) {
			drawSprite(graphics, 201, 262, ((panelSheet & ~0xffff) >> 16) + (softKeyAction == 2 ? 9 : 8), 0);
		}
	}

	// Help: page 0's lines slide in from the right while the title bar slides up.
	private void initHelp() {
		firstPage = 0;
		currentPage = 0;
		listX = 240;
		barOffsetY = 302;
		leftKeyShown = 0;
		rightKeyShown = 1;
		softKeyAction = 0;
	}

	// Help keys: 8 and 2 turn the page, the lines sliding in again; 22 goes back to the menu.
	private void updateHelp() {
		barOffsetY -= 30;
		if (barOffsetY < 0) {
			barOffsetY = 0;
		}
		if (listX > 120) {
			listX = (short) Math.max(listX - 20, 120);
		} else if (listX < 120) {
			listX = (short) Math.min(listX + 20, 120);
		}
		if (pressedKey == KEY_NUM8 && currentPage < 9) {
			currentPage++;
			listX = 240;
		} else if (pressedKey == KEY_NUM2 && currentPage > firstPage) {
			currentPage--;
			listX = 0;
		} else if (pressedKey == 22) {
			softKeyAction = 2;
			nextScreen = 1;
			menuPage = 0;
			waitPending = true;
		}
		pressedKey = 0;
	}

	// About: the application properties fill the entries appInfoValues leaves empty.
	private void initAbout() {
		final String[] keys = { "MIDlet-Name", "MIDlet-Version", "MIDlet-Vendor", "MIDlet-Description", "MIDlet-Info-URL" };
		for (int i = 0; i < appInfoValues.length; i++) {
			if (appInfoValues[i].length() == 0 && midlet.getAppProperty(keys[i]) != null) {
				appInfoValues[i] = midlet.getAppProperty(keys[i]);
			}
		}
		barOffsetY = 302;
		leftKeyShown = 1;
		rightKeyShown = 1;
		softKeyAction = 0;
	}

	private void drawAboutScreen() {
		graphics.setColor(2006975);
		graphics.fillRect(0, 0, 240, 262);
		graphics.setColor(5570611);
		graphics.fillRect(0, barOffsetY, 240, 26);
		drawAligned(getText(langData, (byte) 0, (byte) 4), 120, barOffsetY + 2 - 5, Graphics.HCENTER, 160);
		// drawSprite leaves the clip of the title's last glyph
		graphics.setClip(0, 0, 240, 302);
		if (barOffsetY == 0) {
			for (int i = 0; i < appInfoValues.length; i++) {
				drawAligned(appInfoValues[i], 120, 60 + i * 30, Graphics.HCENTER, 2);
			}
		}
		drawHud();
	}

	// About keys: either soft key goes back to the menu.
	private void updateAbout() {
		barOffsetY -= 30;
		if (barOffsetY < 0) {
			barOffsetY = 0;
		}
		if (pressedKey == 21 || pressedKey == 22) {
			softKeyAction = (byte) (pressedKey - 20);
			nextScreen = 1;
			menuPage = 0;
			waitPending = true;
		}
		pressedKey = 0;
	}

	// More games: the three promoted games' images, from the first.
	private void initMoreGames() {
		gameImages = new Image[imagePaths.length];
		for (int i = 0; i < imagePaths.length; i++) {
			gameImages[i] = loadImage(imagePaths[i]);
		}
		shownGame = 0;
		leftKeyShown = 1;
		rightKeyShown = 1;
		softKeyAction = 0;
	}

	/**
	 * The heading lines, then the shown game's image, title and description (bannerTexts 2 + 2i),
	 * and the line on how to buy it.
	 */
	private void drawMoreGames() {
		graphics.setColor(2006975);
		graphics.fillRect(0, 0, 240, 262);
		int y = 2;
		for (int i = 0; i < bannerTexts[0].length; i++, y += 14) {
			drawAligned(bannerTexts[0][i], 120, y, Graphics.HCENTER, 2);
		}
		y += 4;
		if (gameImages[shownGame] != null) {
			graphics.drawImage(gameImages[shownGame], 120, y, Graphics.HCENTER | Graphics.TOP);
			y += gameImages[shownGame].getHeight();
		}
		drawAligned(gameTitles[shownGame], 120, y + 2, Graphics.HCENTER, 2);
		y += 20;
		for (int i = 0; i < bannerTexts[2 + 2 * shownGame].length; i++, y += 14) {
			drawAligned(bannerTexts[2 + 2 * shownGame][i], 120, y, Graphics.HCENTER, 2);
		}
		for (int i = 0; i < bannerTexts[1].length; i++) {
			drawAligned(bannerTexts[1][i], 120, 218 + i * 14, Graphics.HCENTER, 2);
		}
		drawHud();
	}

	/**
	 * More games keys: 4/6 or 2/8 step through the games; accept tells that buying is not
	 * available here, as no address is given; 22 goes back to the menu.
	 */
	private void updateMoreGames() {
		if (pressedKey == KEY_NUM4 || pressedKey == KEY_NUM2) {
			shownGame = (shownGame + imagePaths.length - 1) % imagePaths.length;
		} else if (pressedKey == KEY_NUM6 || pressedKey == KEY_NUM8) {
			shownGame = (shownGame + 1) % imagePaths.length;
		} else if (pressedKey == 21 || pressedKey == KEY_NUM5) {
			showPrompt(3, (byte) 9, (byte) 0, (byte) 9, (byte) 0);
		} else if (pressedKey == 22) {
			softKeyAction = 2;
			nextScreen = 1;
			menuPage = 0;
			waitPending = true;
		}
		if (!promptVisible) {
			leftKeyShown = 1;
		}
		pressedKey = 0;
	}

	/**
	 * One tick of a level: the keys, the van, the camera and its scroll, the arrow, the clock,
	 * arriving at the client and the end of the level, and the draw list sorted by depth.
	 */
	private void updateGame() {
		drawCount = 0;
		// 4/6 choose the turn at the next crossing, 2/8 speed up and slow down, 5 honks
		if (pressedKey == KEY_NUM4) {
			van.mode = 2;
		} else if (pressedKey == KEY_NUM6) {
			van.mode = 1;
		} else if (pressedKey == KEY_NUM2) {
			van.speed = Math.min(van.speed + 640, 5120);
		} else if (pressedKey == KEY_NUM8) {
			van.speed = Math.max(van.speed - 640, 0);
		} else if (pressedKey == KEY_NUM5) {
			van.horn = 8;
			hornTimer = 0;
		}
		pressedKey = 0;
		// the crossing tip, once the level runs
		if (van.status[2] != 0 && levelTime > 0) {
			tipEvents[1] = true;
		}
		if (advanceVan() == 1) {
			tipEvents[7] = true;
			if (--parcelsLeft > 0) {
				// the next client, clientDistances[level] cells on from here
				levelMessage = 5;
				clientColumn = van.current[7] + (randomBelow(1) == 0 ? clientDistances[level] : -clientDistances[level]);
				clientRow = van.current[8] + (randomBelow(1) == 0 ? clientDistances[level] : -clientDistances[level]);
				final int offset = findRecord(mapCells[clientRow % 30 * 15 + clientColumn % 15] & 0x7f, clientRecord);
				clientOffsetX = (short) (entryData[offset] << 8 | entryData[offset + 1] & 0xff);
				clientOffsetY = (short) (entryData[offset + 2] << 8 | entryData[offset + 3] & 0xff);
				clientX = clientColumn * 1024 + clientOffsetX << 8;
				clientY = clientRow * 512 + clientOffsetY << 8;
			} else {
				levelMessage = 4;
			}
			messageFrames = -1;
		}
		// the crash flash of renderFrame holds the van for 16 frames
		if (flashCounter >= 16) {
			flashCounter = -1;
		}
		// the road hog comes now and then from behind, on the record the van has left
		if (roadHog.active == 0 && levelTime > 2560 && randomBelow(99) == 0 && -van.ahead(van.current[4], van.current[5], van.current[3]) > 150) {
			System.arraycopy(van.current, 0, roadHog.current, 0, 10);
			roadHog.model = 1;
			roadHog.speed = Math.min(van.speed + 1280, 5760);
			roadHog.start((byte) 0);
			resetChase();
			tipEvents[4] = true;
		}
		updateRoadHog();
		if (van.hitTimer == 7) {
			requestVibration(200);
			tipEvents[6] = true;
		}
		// traffic: a car too far off comes again a cell from the van; one the van runs into is gone
		for (int i = 0; i < enemyCount; i++) {
			final Enemy car = enemies[i];
			if (car.active == 0 || Math.abs((car.posX >> 8) - cameraX - 120) > 1536 || Math.abs((car.posY >> 8) - cameraY - 136) > 768) {
				car.spawn(van.current[7] + (randomBelow(1) == 0 ? 1 : -1), van.current[8], randomBelow(7), (byte) randomBelow(1));
			} else {
				car.move();
				final int reach = collisionRadii[0] + collisionRadii[4];
				if (flashCounter == -1 && van.collides(car.posX + car.velX, car.posY + car.velY, car.posX - car.velX, car.posY - car.velY, reach * reach) != 0) {
					car.active = 0;
					registerHit(van.current[0], (byte) (50 + 60 * (van.speed - 1920) / 3840));
				}
			}
			drawList[drawCount * 2] = (short) ((car.posY >> 8) - cameraY);
			drawList[drawCount * 2 + 1] = (short) (1 | i << 3);
			drawCount++;
		}
		// pick-ups: placed ahead, listed for drawing when near, taken by driving over them
		sincePlacement++;
		placePickup();
		nearCount = 0;
		for (int i = 0; i < 25; i++) {
			if ((pickups[i * 5 + 4] & 0x8000) == 0) {
				continue;
			}
			final int x = pickups[i * 5 + 2] * 1024 + pickups[i * 5] - (van.posX >> 8);
			final int y = pickups[i * 5 + 3] * 512 + pickups[i * 5 + 1] - (van.posY >> 8);
			if (Math.abs(x) > 2048 || Math.abs(y) > 1024) {
				pickups[i * 5 + 4] &= 0x7fff;
			} else if (x * x + y * y * 4 < 576) {
				collect(i, x + (van.posX >> 8) - cameraX, y + (van.posY >> 8) - cameraY);
			} else if (nearCount < 10) {
				nearPickups[nearCount * 3] = x + (van.posX >> 8);
				nearPickups[nearCount * 3 + 1] = y + (van.posY >> 8);
				nearPickups[nearCount * 3 + 2] = i * 5 + 4;
				nearCount++;
			}
		}
		if (powerUpTime > 0 && --powerUpTime == 0) {
			powerUpBlink = 9;
			van.speed = Math.min(van.speed, 5120);
		}
		// the cards of taken items rise for 15 ticks (age in bits 8-11)
		for (int i = cardCount - 1; i >= 0; i--) {
			cardData[i * 3 + 1] -= 2;
			cardData[i * 3 + 2] -= 0x100;
			if ((cardData[i * 3 + 2] & 0xf00) == 0) {
				cardCount--;
				cardData[i * 3] = cardData[cardCount * 3];
				cardData[i * 3 + 1] = cardData[cardCount * 3 + 1];
				cardData[i * 3 + 2] = cardData[cardCount * 3 + 2];
			}
		}
		final int x = cameraX;
		final int y = cameraY;
		positionCamera((short) van.heading);
		dx += cameraX - x;
		dy += cameraY - y;
		updateArrow();
		// 66 ms a tick, in seconds with 8 fraction bits
		timeLeft -= 17;
		levelTime += 17;
		if (timeLeft < 2560) {
			tipEvents[5] = true;
		}
		if (levelTime > 2560) {
			tipEvents[8] = true;
		}
		if (levelMessage == 0 && timeLeft <= 0) {
			timeLeft = 0;
			levelMessage = 2;
			messageFrames = -1;
		} else if (levelMessage == 0 && van.health <= 0) {
			van.health = 0;
			levelMessage = 3;
			messageFrames = -1;
		}
		// nearer the bottom is drawn later
		for (int i = 1; i < drawCount; i++) {
			for (int j = i; j > 0 && drawList[j * 2 - 2] > drawList[j * 2]; j--) {
				final short depth = drawList[j * 2];
				final short entry = drawList[j * 2 + 1];
				drawList[j * 2] = drawList[j * 2 - 2];
				drawList[j * 2 + 1] = drawList[j * 2 - 1];
				drawList[j * 2 - 2] = depth;
				drawList[j * 2 - 1] = entry;
			}
		}
	}

	/**
	 * The van hits something on its record (a car, or the kerb of a turn taken too fast): amount
	 * off its health unless the shield is on, the crash flash that holds it, a vibration.
	 */
	private void registerHit(int record, byte amount) {
		if (powerUp != 1) {
			van.health -= amount;
		}
		flashCounter = 0;
		van.speed = Math.min(van.speed, 1920);
		van.spreadX = 8 << 8;
		van.spreadY = 0;
		requestVibration(200);
		tipEvents[3] = true;
		if (van.health < 400) {
			showMessage((byte) (randomBelow(1) + 12), false);
		}
	}

	/**
	 * Takes pick-up slot i, seen at (x, y) in the play area: kind 0 gives 10 seconds, 1 a shield
	 * and 2 a bumper for 10 seconds, 3 a turbo, 4 repairs, 5 a parcel less (not the last). Its
	 * stock runs down and its icon blinks in the HUD.
	 */
	private void collect(int i, int x, int y) {
		final int kind = pickups[i * 5 + 4] & 15;
		pickups[i * 5 + 4] &= 0x7fff;
		pickupStock[kind]--;
		powerUp = (byte) kind;
		powerUpBlink = 9;
		powerUpTime = kind >= 1 && kind <= 3 ? 150 : 0;
		if (kind == 0) {
			timeLeft += 2560;
		} else if (kind == 3) {
			van.speed = 6400;
		} else if (kind == 4) {
			van.health = (short) Math.min(van.health + 400, 1000);
		} else if (kind == 5 && parcelsLeft > 1) {
			parcelsLeft--;
			levelMessage = 5;
			messageFrames = -1;
		}
		tipEvents[2] = true;
		if (cardCount < 50) {
			cardData[cardCount * 3] = (short) x;
			cardData[cardCount * 3 + 1] = (short) y;
			cardData[cardCount * 3 + 2] = (short) (kind | 0x40 | 15 << 8);
			cardCount++;
		}
	}
}
