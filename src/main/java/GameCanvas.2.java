import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    String[] audioTypes = {"audio/amr", "audio/wav", "audio/midi"};
    int[] soundFormats = {2, 0, 2, 1, 2, 0, 2, 0, 2, 0, 2, 1};
    String[] soundFiles = {"/33", "/18", "/7", "/16", "/9", "/12"};
    int currentSound;
    int nextSound;
    DataInputStream input;
    int resourceOffset;
    int resourceLength;
    int loadStep;
    int loadCount;
    int tickCount;
    int delayTicks;
    Image[] images;
    byte[][] imageFrames;
    boolean[] imageLoaded;
    byte[] optionFlags;
    byte[] tileData;
    byte[] tileFlags;
    byte[] tileAttributes;
    byte[] ammo;
    byte[] levelInfo;
    byte[] levelLimits;
    byte[] stateBytes;
    byte[] helpData;
    short[][] mapRows;
    boolean paused;
    byte[] entryData;
    byte[] mapRows2;
    short[] paletteLookup;
    boolean levelStarted;
    byte[] scratch;
    int cameraX;
    int cameraY;
    int prevCameraX;
    int prevCameraY;
    int tileColumn;
    int tileRow;
    Image backBuffer;
    Image bufferImageB;
    Graphics backGraphics;
    Graphics bufferGraphicsB;
    Image overlayImage;
    Image frontImage;
    Graphics overlayGraphics;
    Graphics frontGraphics;
    Image backgroundImage;
    Image headerImage;
    Image fontImage;
    short[] actorTable;
    byte moveMode;
    boolean pendingUpdate;
    int gridColumn;
    int gridRow;
    short altX;
    short altY;
    int altDirX;
    int altDirY;
    byte lastType;
    Graphics graphics;
    byte exitFlag;
    byte[] accentTable;
    byte[] charTable;
    int keyCode;
    byte level;
    boolean needsFullRedraw;
    byte flashTimer;
    byte aiState;
    byte fadeDirection;
    int energyBase;
    int elapsed;
    int pending;
    short maxTime;
    byte lastScoreTens;
    byte lastScoreOnes;
    short lastEnergy;
    short comboCount;
    short bonusTimer;
    short messageTimer;
    int worldX;
    int worldY;
    int scoreValue;
    byte nextItem;
    byte lastItem;
    int bonusValue;
    int[] colorBuffer;
    int scrollOffset;
    GameField field;
    byte flashCounter;
    byte screenState;
    byte nextScreen;
    byte pauseFlag;
    int pageIndex;
    byte energy;
    int frameCounter;
    int stageTimer;
    short animTimer;
    int menuOffset;
    int imageBase;
    int offsetX2;
    int layoutMargin;
    int creditsId;
    int anchorX;
    int selectionMode;
    boolean hasPendingChoice;
    boolean[] unlocked;
    boolean[] events;
    boolean choiceActive;
    boolean exiting;
    public static GameCanvas instance = null;
    boolean soundReady;
    Random random;
    byte[] dataBlock;

    private int measureText(String s, int fontId) {
        // The system font is measured directly; the bitmap-font path below is only for the
        // sprite-based fonts.
        if (fontId == 2) {
            return Font.getFont(64, 0, 0).stringWidth(s);
        }
        int creditsBase = creditsId;
        int fontBase = fontId;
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
            // the high 16 bits of creditsBase hold the first frame of the glyph set
            if (glyph != 0) {
                // Each glyph advances by its frame width minus one; the space glyph uses frame 1's
                // full width instead, since frame 0 is never read for width.
                width += instance.spriteFrames[((creditsBase & ~0xffff) >> 16) + (fontBase + glyph)] - 1;
            } else {
                width += instance.spriteFrames[((creditsBase & ~0xffff) >> 16) + (fontBase + 1)];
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
        // Anchor 8 right-aligns and anchor 1 centres on x; any other value leaves x as the left
        // edge.
        if (anchor == 8) {
            x -= textWidth;
        } else if (anchor == 1) {
            x -= textWidth / 2;
        }
        if (fontId == 2) {
            drawTextLine(s, x, y, fontId);
            return;
        }
        // Bitmap text is drawn with spacing -1, matching the minus one per glyph used in
        // measureText.
        drawGlyphs(s, x, y, fontId, -1, creditsId, 0);
    }

    private void drawGlyphs(String s, int x, int y, int fontId, int spacing, int fontSet, int fontOffset) {
        byte[] bytes = s.getBytes();
        for (int i = 0; i < s.length(); i++) {
            short glyph = (short) bytes[i];
            if (x > -10 || x < 240) {
                if (glyph < 0) {
                    if (fontId == 2) {
                        glyph = (short) ((charTable[glyph + 256 - 192] + 256) % 256);
                    } else {
                        glyph = (short) ((accentTable[glyph + 256 - 161] + 256) % 256);
                    }
                } else {
                    glyph -= 32;
                }
                drawSprite(graphics, x, y, ((fontSet & ~0xffff) >> 16) + (fontId - fontOffset + glyph), 0);
            }
            // The advance is taken even when the glyph is not drawn, so text starting off screen
            // still lands in the right place.
            x += instance.spriteFrames[((fontSet & ~0xffff) >> 16) + (fontId - fontOffset + glyph)] + spacing;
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
        graphics.setFont(Font.getFont(64, 0, 0));
        graphics.setColor(0);
        // Anchor 20 is TOP|LEFT; the y is lifted one pixel.
        graphics.drawString(s, 0 + x, 0 + y - 1, 20);
    }

    public final int randomBelow(int max) {
        int roll;
        int result;
        // A roll of 0..99 is split into max+1 buckets of 101/(max+1) each; for max = 1 the bucket
        // size is 50, giving 0 or 1, and any overflow into a higher bucket is clamped to max.
        if ((result = (roll = Math.abs(random.nextInt()) % 100) / (101 / (max + 1))) > max) {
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

    private void initFlags() {
        unlocked = new boolean[10];
        events = new boolean[10];
        hasPendingChoice = false;
        selectionMode = 0;
        choiceActive = false;
    }

    private void saveFlags() {
        // bit 0 keeps its stored value, bits 1..10 mirror the unlocked flags
        int value = readWord(dataBlock, 34) & 1 | 0x7fe;
        int flags = value;
        for (int i = 0; i < 10; i++) {
            if (!unlocked[i]) {
                flags &= ~(2 << i);
            }
        }
        writeWord(flags, dataBlock, 34);
        writeString("S", dataBlock, 38);
    }

    private void loadFlags() {
        int value = readWord(dataBlock, 34);
        for (int i = 0; i < 10; i++) {
            // The shift binds as value >> (1 + i), reading the same bit layout saveFlags writes.
            unlocked[i] = (value >> 1 + i & 1) != 0;
        }
    }

    private void startLevel() {
        // All large buffers are released and collected before loading level data so the new images
        // fit in memory.
        overlayImage = null;
        frontImage = null;
        overlayGraphics = null;
        frontGraphics = null;
        backBuffer = null;
        bufferImageB = null;
        backGraphics = null;
        bufferGraphicsB = null;
        System.gc();
        loadTiles();
        loadIcons();
        imageBase = lookupIndex(new String("/32"));
        offsetX2 = lookupIndex(new String("/35"));
        layoutMargin = lookupIndex(new String("/8"));
        anchorX = lookupIndex(new String("/13"));
        loadHud();
        loadFonts();
        System.gc();
        if (readWord(dataBlock, 10) != -1) {
            optionFlags[0] = 1;
        }
        loadResource("/3", 0);
        setMapData(mapRows2);
        finishLoad();
        comboCount = (short) stateBytes[level];
        // Shift binds after the addition: (levelLimits[level] + 1) << 8, an 8.8 fixed-point value.
        energyBase = levelLimits[level] + 1 << 8;
        scrollOffset = 0;
        maxTime = 1536;
        elapsed = 0;
        pending = 0;
        needsFullRedraw = true;
        field.setup(readWord(dataBlock, 18), readWord(dataBlock, 22));
        for (int i = 0; i < 8; i++) {
            colorBuffer[i * 3] = field.palette[7];
            colorBuffer[i * 3 + 1] = field.palette[8];
            colorBuffer[i * 3 + 2] = field.palette[0];
        }
        field.reset();
        computeCamera((short) field.heading);
        flashCounter = -1;
        // The alternate start cell is offset diagonally from the player's grid cell by
        // helpData[level]; word 26 equal to 1 mirrors the horizontal offset.
        altDirX = gridColumn + helpData[level];
        if (readWord(dataBlock, 26) == 1) {
            altDirX = gridColumn - helpData[level];
        }
        altDirY = gridRow - helpData[level];
        lastType = 0;
        // The map is 15 columns by 30 rows, so cell indices wrap with % 15 and % 30; the low seven
        // bits select the record.
        int offset = findRecord(mapRows2[altDirY % 30 * 15 + altDirX % 15] & 0x7f, lastType);
        altX = (short) (entryData[offset] << 8 | entryData[offset + 1] & 0xff);
        altY = (short) (entryData[offset + 2] << 8 | entryData[offset + 3] & 0xff);
        // Shift binds last: (cell * 1024 + local) << 8 gives a fixed-point world position with 8
        // fraction bits; rows are 512 units tall.
        worldX = altDirX * 1024 + altX << 8;
        worldY = altDirY * 512 + altY << 8;
        nextItem = -1;
        lastItem = -1;
        prevCameraX = cameraX;
        prevCameraY = cameraY;
        tileColumn = cameraX / 16;
        tileRow = cameraY / 16;
        for (int i = 0; i < 25; i++) {
            // Clears the fifth field of each of the 25 five-short actor entries.
            actorTable[i * 5 + 4] = 0;
        }
        pendingUpdate = false;
        moveMode = 0;
        ammo = readBytes(23);
        flashTimer = 0;
        aiState = -1;
        fadeDirection = 1;
        lastScoreTens = -1;
        lastScoreOnes = -1;
        lastEnergy = -1;
        bonusTimer = 0;
        messageTimer = -1;
        pauseFlag = 0;
        // One update runs with pauseFlag cleared so the first frame is computed, then the game is
        // held paused behind the opening message.
        updateGame();
        pauseFlag = 1;
        showMessage((byte) (randomBelow(1) + 8), false);
        pageIndex = -1;
        if (backgroundImage == null) {
            backgroundImage = loadImage(new String("/0"));
            headerImage = loadImage(new String("/1"));
            fontImage = loadImage(new String("/2"));
        }
        backBuffer = Image.createImage(240, 272);
        bufferImageB = Image.createImage(240, 272);
        backGraphics = backBuffer.getGraphics();
        bufferGraphicsB = bufferImageB.getGraphics();
        // When bit 0 of word 34 is clear, every flag is unlocked.
        if ((readWord(dataBlock, 34) & 1) == 0) {
            for (int i = 0; i < 10; i++) {
                unlocked[i] = true;
            }
        }
    }

    private void loadPalette() {
        loadResource("/5", 0);
        for (int i = 0; i < 2624; i++) {
            paletteLookup[i] = readShort();
        }
        finishLoad();
    }

    private void loadSprites() {
        loadResource("/4", 0);
        byte count = readByte();
        // The header is count two-byte offsets, followed by per-shape records of one length byte
        // and three bytes per point.
        int offset = count * 2;
        readRange(scratch, 0, offset);
        for (int i = 0; i < count; i++) {
            byte len = readByte();
            scratch[offset] = len;
            readRange(scratch, offset + 1, len * 3);
            offset += len * 3 + 1;
        }
        finishLoad();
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
        // A queued screen change waits until the animation timer reaches zero and no level is
        // starting.
        if (nextScreen != 0 && animTimer == 0 && !levelStarted) {
            changeScreen(nextScreen);
            nextScreen = 0;
            return 0;
        }
        if (exitFlag == 0) {
            frameCounter++;
        }
        if (exiting) {
            updatePendingScreen();
            return 0;
        }
        if (screenState == 9) {
            updateLinkSlide();
        } else if (screenState == 10) {
            updateExitSlide();
        } else if (screenState == 2) {
            if (energy != 0) {
                loadAssets();
            } else {
                nextScreen = 127;
            }
        } else if (screenState == 1) {
            updateAnimation();
        } else if (screenState == 7) {
            updateCategorySlide();
        } else if (screenState == 8) {
            updateMenu();
        } else if (screenState == 3) {
            handleMenuKey();
        } else if (screenState == 4) {
            if (!hasPendingChoice) {
                for (int i = 0; i < 10; i++) {
                    // The first event that is set but not yet unlocked becomes the pending choice.
                    if (events[i] & !unlocked[i]) {
                        hasPendingChoice = true;
                        selectionMode = i;
                        break;
                    }
                }
                // Event 9 is raised once, after event 8, when nothing else is pending.
                if (!hasPendingChoice && events[8] && !events[9]) {
                    events[9] = true;
                    hasPendingChoice = true;
                    selectionMode = 9;
                }
            } else if (keyCode == 21 || keyCode == 22 || keyCode == 53) {
                hasPendingChoice = false;
                unlocked[selectionMode] = true;
                choiceActive = false;
                exitFlag = 0;
                keyCode = 0;
            }
            toggleSwitch();
            // Game logic advances only when nothing is paused, exiting, animating or awaiting a
            // choice.
            if (pauseFlag == 0 && exitFlag == 0 && animTimer == 0 && !hasPendingChoice) {
                updateGame();
            }
        }
        // The flag is consumed once, and menu screens then re-enter the menu.
        if (soundReady) {
            soundReady = false;
            if (screenState == 1 || screenState == 7 || screenState == 8 || screenState == 10) {
                enterMenu(1);
            }
        }
        return 0;
    }
}
