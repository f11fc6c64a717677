import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    String[] audioMimeTypes = {"audio/amr", "audio/wav", "audio/midi"};
    // index into audioMimeTypes for each sound
    int[] soundFormats = {2, 0, 2, 1, 2, 0, 2, 0, 2, 0, 2, 1};
    String[] soundPaths = {"/33", "/18", "/7", "/16", "/9", "/12"};
    Player[] players;
    int activeSound;
    int soundVolume;
    DataInputStream resourceStream;
    String[] graphicPaths = {"/11", "/34", "/32", "/35", "/13", "/14", "/8"};
    byte[] scratchBuffer = new byte[1197];
    int cursor;
    int offset;
    int limit;
    int total;
    int marker;
    int[] valueTable;
    int stride;
    int span;
    short[] offsetTable;
    Image[] images;
    boolean[] imageLoaded;
    byte[] baseTable;
    byte[] checkTable;
    byte[] saveState;
    byte[] levelOrder;
    byte[] levelTimes;
    byte[] pathSteps;
    byte[] pathKinds;
    short[] pathOffsets;
    byte[] frameCounts;
    byte[] frameKinds;
    short[] frameOffsets;
    byte[] frameData;
    byte[] moveData;
    byte[] moveLengths;
    byte[][] moveTables;
    byte[] shotData;
    short[] shotOffsets;
    byte[] aimData;
    short[] aimOffsets;
    byte[] spinData;
    byte[] curveData;
    byte[] heightData;
    byte[] rangeData;
    byte[] timingData;
    byte[] reachData;
    byte[] powerData;
    byte[] skillData;
    byte[][] ruleTables;
    int[] colorTable;
    short[] speedTable;
    int[] shadeTable;
    int[] tintTable;
    short[][] outlines;
    short[][] contours;
    short[][] profiles;
    short[][] silhouettes;
    short[][] layouts;
    short[][] placements;
    boolean changingScreen;
    short[] courtPoints;
    short[] shapeOffsets;
    byte[] shapeData;
    byte[] workBytes;
    short[] polygonBuffer;
    boolean redraw;
    byte[] backgroundData;
    byte[] effectBuffer;
    short[] trailBuffer;
    int cameraX;
    int cameraY;
    Image screenImage;
    Image backImage;
    Graphics screenGraphics;
    Graphics backGraphics;
    Image layerImage;
    Image overlayImage;
    Graphics layerGraphics;
    Graphics overlayGraphics;
    Image courtImage;
    Image netImage;
    Image panelImage;
    short[] sortBuffer;
    int[] depthBuffer;
    int lastX;
    int lastY;
    byte lastKind;
    int[] orderBuffer;
    short[] ballTrail;
    byte trailLength;
    byte confirmVisible;
    byte confirmChoice;
    byte[] headerData;
    byte[] titleData;
    long startTime;
    int pressedKey;
    byte matchMode;
    Actor opponent;
    Enemy[] enemies;
    byte enemyCount;
    int bonus;
    int streak;
    int penalty;
    byte selectedOption;
    byte highlightedOption;
    byte menuPhase;
    byte menuStep;
    byte menuOffset;
    int score;
    int highScore;
    int timer;
    int frames;
    int rounds;
    int level;
    byte playerSide;
    byte skillFlags;
    int lastMode;
    // last 8 positions as (x, y, kind) triples, newest first
    int[] history;
    byte matchIndex;
    byte released;
    byte targetKind;
    byte targetRecord;
    byte targetState;
    Actor player;
    byte freezeState;
    byte screen;
    byte nextScreen;
    byte loadStage;
    int menuCursor;
    byte language;
    byte[] localeCodes;
    byte languageCount;
    byte[] textData;
    byte[] languageAvailable;
    int viewWidth;
    int viewHeight;
    short tick;
    int scrollOffset;
    int fontGraphic;
    int panelGraphic;
    int logoGraphic;
    private byte menuPage;
    private byte softKeyAction;
    private byte menuVisible;
    private byte menuEnabled;
    short menuSlide;
    String[] menuTexts;
    boolean promptVisible;
    int promptType;
    byte acceptScreen;
    byte acceptNext;
    byte cancelScreen;
    byte cancelNext;
    int promptText;
    int promptLines;
    boolean promptPending;
    boolean inGame;
    Image[] menuImages;
    Image splashImage;
    public static GameCanvas theCanvas = null;
    volatile boolean done;
    byte[] saveData;

    /**
     * The opponent only chooses while not doing actions 1 to 3 and with lockTimer at 0. Otherwise
     * its current action is left unchanged. Action 0 is the default when no rule below applies.
     */
    private void chooseOpponentAction() {
        if (opponent.action != 2 && opponent.action != 1 && opponent.action != 3 && opponent.lockTimer == 0) {
            opponent.action = 0;
            // A direction of -1, or a running moveTimer, leaves action at 0.
            if (opponent.direction != -1 && opponent.moveTimer == 0 && opponent.lockTimer == 0) {
                if (playerSide != opponent.direction) {
                    if (playerSide == 1) {
                        opponent.action = 4;
                        return;
                    }
                    if (playerSide == 0) {
                        opponent.action = 5;
                        return;
                    }
                } else if (playerSide == 0) {
                    // Positions from 12 to 24 inclusive leave action at 0. Outside that band the
                    // opponent turns back, and which way depends on the player's side.
                    if (opponent.position > 24) {
                        opponent.action = 4;
                        return;
                    }
                    if (opponent.position < 12) {
                        opponent.action = 5;
                        return;
                    }
                } else if (playerSide == 1) {
                    if (opponent.position > 24) {
                        opponent.action = 5;
                        return;
                    }
                    if (opponent.position < 12) {
                        opponent.action = 4;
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
        if (opponent.recordCount == 0) {
            return -1;
        }
        if (player.selected != -1) {
            for (int i = 0; i < opponent.recordCount; i++) {
                if (opponent.records[i][7] == player.records[player.selected][7] && opponent.records[i][8] == player.records[player.selected][8]
                        && opponent.records[i][0] == player.records[player.selected][0]) {
                    matchIndex = 0;
                    return (byte) i;
                }
            }
        }
        // History is scanned newest first, so the most recent position wins when several match.
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < opponent.recordCount; j++) {
                if (opponent.records[j][7] == history[i * 3] && opponent.records[j][8] == history[i * 3 + 1]
                        && opponent.records[j][0] == history[i * 3 + 2]) {
                    matchIndex = (byte) (j + 1);
                    return (byte) j;
                }
            }
        }
        return -1;
    }

    /**
     * A nonzero mode picks a target from the matched record. Mode 0 only reacts when player.mode
     * changes since the last call.
     */
    private void updateTarget(byte mode) {
        targetRecord = findTrackedRecord();
        boolean ready = opponent.isReady();
        if (mode != 0) {
            if (targetRecord == -1) {
                targetKind = 0;
                targetState = 4;
                matchIndex = -1;
                return;
            }
            if (opponent.records[targetRecord][9] != 0) {
                matchIndex = -1;
                if (relate(opponent.cell, player.cell) == 96) {
                    targetKind = 3;
                    targetState = 2;
                    return;
                }
                targetKind = 0;
                targetState = 4;
                return;
            }
            // skillFlags packs 2-bit fields. Bits 6-7 gate targetKind 2 and bits 4-5 gate
            // targetKind 1. A zero field, or an opponent that is not ready, selects that kind.
            if (opponent.records[targetRecord][2] == 1 && ((skillFlags >> 6 & 3) == 0 || !ready)) {
                targetKind = 2;
            } else if (opponent.records[targetRecord][2] == 2 && ((skillFlags >> 4 & 3) == 0 || !ready)) {
                targetKind = 1;
            }
            // lastMode and player.mode are both reset to -1, so the next mode-0 call sees a change
            // as soon as any mode is set.
            lastMode = -1;
            player.mode = -1;
            targetState = 0;
            return;
        }
        // A contact made on the selected-record match releases the opponent once and sets released
        // to 1.
        if (matchIndex == 0 && player.contact != 0) {
            opponent.release();
            released = 1;
        }
        if (lastMode != player.mode) {
            if (targetRecord != -1) {
                if (player.mode == 2 && ((skillFlags >> 6 & 3) == 0 || !ready)) {
                    targetKind = 2;
                } else if (player.mode == 1 && ((skillFlags >> 4 & 3) == 0 || !ready)) {
                    targetKind = 1;
                } else if (player.mode == 3 && ready) {
                    targetKind = 3;
                }
                targetState = 0;
            }
            lastMode = player.mode;
        }
    }

    /**
     * This advances the ball one step while freezeState is -1. It returns 1 when the new position
     * has the same x, y and kind as lastX, lastY and lastKind, and 0 otherwise. A trail entry is
     * appended even while frozen.
     */
    private byte advanceBall() {
        int repeated = 0;
        if (freezeState == -1) {
            byte hit;
            if ((hit = player.step()) != 0) {
                if (player.current[7] == lastX && player.current[8] == lastY && player.current[0] == lastKind) {
                    repeated = 1;
                }
                // Shifts the eight (x, y, kind) triples back by one, walking from the oldest so
                // that nothing is overwritten before it is copied. The oldest triple is dropped.
                for (int i = 6; i >= 0; i--) {
                    history[(i + 1) * 3] = history[i * 3];
                    history[(i + 1) * 3 + 1] = history[i * 3 + 1];
                    history[(i + 1) * 3 + 2] = history[i * 3 + 2];
                }
                history[0] = player.current[7];
                history[1] = player.current[8];
                history[2] = player.current[0];
            }
            if (hit == 2) {
                // The power is scaled down by 16; for example, power 200 registers as 12.
                registerHit(player.current[0], (byte) (player.power / 16));
            }
            player.updatePosition();
            player.update();
        }
        // ballTrail holds 10 (y, 0) pairs, so trailLength must be reset before it reaches 10 or
        // this write throws.
        ballTrail[trailLength * 2] = (short) ((player.posY >> 8) - cameraY);
        if (player.action == 6) {
            // Precedence makes this (lift - lift / 2) >> 8, which is half the lift rounded up, in
            // pixels. For example, lift 0x300 adds 1.
            ballTrail[trailLength * 2] += player.lift - (player.lift >> 1) >> 8;
        }
        ballTrail[trailLength * 2 + 1] = 0;
        trailLength++;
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
        cameraX = (player.posX >> 8) - scaledX;
        cameraY = (player.posY >> 8) - scaledY;
    }

    // 127 moves on to the next screen of the start-up sequence
    private void changeScreen(byte target) {
        changingScreen = true;
        System.gc();
        menuCursor = 0;
        if (target != 127) {
            screen = target;
        } else if (screen == 6) {
            screen = 2;
        } else if (screen == 2) {
            screen = 1;
            menuPage = 0;
        } else if (screen == 1) {
            screen = 8;
        } else if (screen == 8) {
            screen = 3;
        } else if (screen == 3) {
            screen = 4;
        } else if (screen == 5) {
            screen = 1;
            menuPage = 0;
        }
        initScreen();
    }

    private void initScreen() {
        changingScreen = true;
        if (screen == 9) {
            initInfoScreen();
        } else if (screen == 10) {
            inGame = false;
            initExtraScreen();
        } else if (screen == 1) {
            // The images, graphics and buffers are dropped before the gc call so that their memory
            // can be reclaimed before the menu allocates its own.
            layerImage = null;
            overlayImage = null;
            layerGraphics = null;
            overlayGraphics = null;
            screenImage = null;
            backImage = null;
            screenGraphics = null;
            backGraphics = null;
            releaseBuffers();
            System.gc();
            courtImage = null;
            netImage = null;
            panelImage = null;
            initMenu();
            if (inGame) {
                restoreMenu();
                playSound(1);
                inGame = false;
            }
            // The byte sum wraps when cast. For example, a total of 300 is passed as 44.
            int sum = 0;
            for (int i = 0; i < checkTable.length; i++) {
                sum += checkTable[i];
            }
            menuTexts = loadStrings((byte) sum, (byte) 2);
            enterMenuPage(menuPage);
            if (menuImages != null) {
                for (int i = 0; i < menuImages.length; i++) {
                    menuImages[i] = null;
                }
            }
        } else if (screen == 2) {
            stopSound();
            System.gc();
            // This restarts the loading countdown, which loadStep counts down once per call.
            loadStage = 5;
        } else if (screen != 3 && screen != 5) {
            if (screen == 7) {
                inGame = false;
                initListScreen();
            } else if (screen == 8) {
                resetMenu();
                playSound(1);
            } else if (screen == 4) {
                inGame = true;
                prepareLevel();
                resetMatch((byte) 0);
                if (5 < theCanvas.soundPaths.length) {
                    playSound(5);
                }
            }
        } else {
            inGame = true;
            redraw = true;
            menuSlide = 302;
            menuVisible = 1;
            menuEnabled = 1;
            menuPhase = -1;
            menuStep = 1;
            highlightedOption = selectedOption;
            menuOffset = 0;
            if (screen == 3) {
                menuCursor = 2;
                softKeyAction = 0;
            }
            stopSound();
            splashImage = null;
            resetImages();
            prepareImages();
            if (screen == 3) {
                panelGraphic = loadGraphic(new String("/14"));
            } else if (nextScreen == 5) {
                panelGraphic = loadGraphic(new String("/14"));
            }
            fontGraphic = loadGraphic(new String("/8"));
            logoGraphic = loadGraphic(new String("/34"));
            createBuffers();
            initLayout();
            playSound(4);
        }
        changingScreen = false;
    }

    private void resetMenu() {
        menuSlide = 302;
        menuVisible = 1;
        menuEnabled = 1;
        menuPhase = -1;
        menuStep = 1;
        highlightedOption = selectedOption;
        menuOffset = 0;
    }

    private void handleMenuInput() {
        // The menu slides in 30 units per call. From 302 it reaches 0 after 11 calls.
        menuSlide -= 30;
        if (menuSlide < 0) {
            menuSlide = 0;
        }
        if (menuPhase == 15) {
            // '4' key
            if (pressedKey == 52) {
                // The two options wrap around within 0..1.
                highlightedOption = (byte) (selectedOption - 1);
                if (highlightedOption < 0) {
                    highlightedOption = 1;
                }
                menuStep = -1;
                pressedKey = 0;
                return;
            }
            // '6' key
            if (pressedKey == 54) {
                highlightedOption = (byte) (selectedOption + 1);
                if (highlightedOption > 1) {
                    highlightedOption = 0;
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
                // The chosen stats, the mode, a zeroed field and the option are stored at fixed
                // save offsets 18, 22, 26, 14, 30 and 10. The 38-byte record is then written.
                writeInt(getStat(14), saveData, 18);
                writeInt(getStat(29), saveData, 22);
                writeInt(getStat(1), saveData, 26);
                matchMode = 0;
                writeInt(matchMode, saveData, 14);
                writeInt(0, saveData, 30);
                writeInt(selectedOption, saveData, 10);
                saveRecord("S", saveData, 38);
                redraw = true;
                return;
            }
        } else if (menuPhase == 0) {
            selectedOption = highlightedOption;
            menuStep = 1;
        }
    }

    private void handleSoftKeys() {
        if (pressedKey == 22) {
            redraw = true;
            softKeyAction = 2;
            nextScreen = 1;
            menuPage = 0;
            pressedKey = 0;
            return;
        }
        if (pressedKey == 21) {
            redraw = true;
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
            baseTable = loadByteTable(0);
            saveState = loadByteTable(1);
            headerData = new byte[222];
            titleData = new byte[190];
            // Reads 222 header bytes starting at offset 160, skips 93, then reads 190 title bytes.
            openResource("/25", 160);
            readFully(headerData);
            skipBytes(93);
            readFully(titleData);
            closeResource();
            System.gc();
            startTime = System.currentTimeMillis();
            tick = 0;
            pressedKey = 0;
            confirmVisible = 0;
            loadLanguage();
            polygonBuffer = new short[2624];
            backgroundData = new byte[2048];
            workBytes = new byte[450];
            effectBuffer = new byte[1000];
            trailBuffer = new short[150];
            depthBuffer = new int[30];
            orderBuffer = new int[30];
            sortBuffer = new short[125];
            opponent = new Actor();
            player = new Actor();
            ballTrail = new short[20];
            enemyCount = 3;
            enemies = new Enemy[enemyCount];
            for (int i = 0; i < enemyCount; i++) {
                enemies[i] = new Enemy();
            }
            selectedOption = 0;
            matchMode = 0;
            // A stored value other than -1 at save offset 10 marks saved progress as present.
            if (readInt(saveData, 10) != -1) {
                saveState[0] = 1;
            }
            menuCursor = 0;
            resetProgress();
            initObjects();
            System.gc();
            checkTable = loadByteTable(2);
            levelOrder = loadByteTable(3);
            levelTimes = loadByteTable(10);
            // This table is read and discarded, which keeps the resource stream position
            // consistent for the tables that follow.
            loadShortTable(12);
            speedTable = loadShortTable(4);
            pathSteps = loadByteTable(13);
            pathKinds = loadByteTable(14);
            pathOffsets = loadShortTable(5);
            frameCounts = loadByteTable(6);
            frameKinds = loadByteTable(7);
            frameOffsets = loadShortTable(8);
            frameData = loadByteTable(9);
            loadByteTable(15);
            moveData = loadByteTable(16);
            moveLengths = loadByteTable(17);
            moveTables = loadByteTables(18);
            shotData = loadByteTable(19);
            shotOffsets = loadShortTable(20);
            aimData = loadByteTable(21);
            aimOffsets = loadShortTable(22);
            spinData = loadByteTable(23);
            curveData = loadByteTable(24);
            heightData = loadByteTable(25);
            rangeData = loadByteTable(26);
            timingData = loadByteTable(27);
            reachData = loadByteTable(28);
            powerData = loadByteTable(29);
            skillData = loadByteTable(30);
            ruleTables = loadByteTables(31);
            loadByteTable(11);
            colorTable = loadIntTable(38);
            shadeTable = loadIntTable(39);
            tintTable = loadIntTable(40);
            outlines = loadShortTables(32);
            contours = loadShortTables(33);
            profiles = loadShortTables(34);
            silhouettes = loadShortTables(35);
            layouts = loadShortTables(36);
            placements = loadShortTables(37);
            System.gc();
        } else if (loadStage == 1) {
            allocateLevel();
            openResource("/24", 0);
            // Exactly 384 shorts are read into courtPoints, so the array must already hold at
            // least that many by the time allocateLevel has run.
            for (int i = 0; i < 384; i++) {
                courtPoints[i] = readShort();
            }
            closeResource();
            loadShapes();
            buildLevel();
            openResource("/6", 0);
            readFully(backgroundData);
            closeResource();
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
        byte shapeCount = readByte();
        shapeOffsets = new short[shapeCount];
        for (int i = 0; i < shapeCount; i++) {
            shapeOffsets[i] = readShort();
        }
        short dataLength = readShort();
        shapeData = new byte[dataLength];
        for (int i = 0; i < dataLength; i++) {
            shapeData[i] = readByte();
        }
        closeResource();
        // double all point coordinates of every shape
        for (int i = 0; i < shapeCount; i++) {
            // Each shape's layout is: a point count, then 7-byte points, then a part count, then
            // parts of 5 bytes plus 2 bytes per unit in the low 5 bits of the part's byte 4. Only
            // the first 4 bytes of each point or part are scaled.
            int pos = shapeOffsets[i];
            byte pointCount = shapeData[pos++];
            for (int j = 0; j < pointCount; j++) {
                scalePoint(pos + j * 7);
            }
            short start;
            // The parts start right after the count byte and the 7-byte points.
            int index = (start = shapeOffsets[i]) + (shapeData[start] * 7 + 1);
            byte partCount = shapeData[index++];
            for (int j = 0; j < partCount; j++) {
                scalePoint(index);
                index += (shapeData[index + 4] & 0x1f) * 2 + 5;
            }
        }
    }

    /**
     * Each coordinate is a signed big-endian 16-bit value and is doubled in place. For example,
     * 0x0123 (291) becomes 0x0246 (582). Values outside -16384..16383 wrap around when they are
     * written back into two bytes.
     */
    private void scalePoint(int index) {
        int rawX;
        int scaledX = (rawX = shapeData[index] << 8 | shapeData[index + 1] & 0xff) * 16 / 8;
        shapeData[index] = (byte) (scaledX >> 8 & 0xff);
        shapeData[index + 1] = (byte) (scaledX & 0xff);
        int rawY;
        int scaledY = (rawY = shapeData[index + 2] << 8 | shapeData[index + 3] & 0xff) * 16 / 8;
        shapeData[index + 2] = (byte) (scaledY >> 8 & 0xff);
        shapeData[index + 3] = (byte) (scaledY & 0xff);
    }

    /**
     * While the dialog is closed, only keys 21 and 22 matter, and they open it. Once it is open, a
     * second press of either key confirms when choice is 1 and otherwise just closes the dialog.
     */
    private void handleQuitDialog() {
        if (pressedKey != 21 && pressedKey != 22) {
            // '2' or '8' toggles the choice
            if ((pressedKey == 50 || pressedKey == 56) && confirmVisible != 0) {
                confirmChoice ^= 1;
                pressedKey = 0;
            }
            return;
        }
        if (confirmVisible == 0) {
            confirmVisible = 1;
            confirmChoice = 0;
        } else {
            if (confirmChoice != 0) {
                resetMatch((byte) 1);
                redraw = true;
                nextScreen = 1;
                menuPage = 0;
                confirmVisible = 0;
            }
            confirmVisible = 0;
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
        readFully(localeCodes);
        closeResource();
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
                for (String code = getString(localeCodes, language, (byte) 0); language > 0 && !property.startsWith(code); code = getString(localeCodes, language, (byte) 0)) {
                    language--;
                }
            }
        }
        writeInt(language, saveData, 6);
        saveRecord("S", saveData, 38);
    }

    private void loadLanguage() {
        String[] paths = {"/27", "/31", "/26", "/28", "/29", "/30"};
        int[] sizes = {2438, 2598, 2605, 2656, 2503, 2507};
        try {
            if (sizes[language] > 0) {
                textData = new byte[sizes[language]];
                openResource(paths[language], 0);
                readFully(textData);
                closeResource();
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
            menuVisible = 0;
        }
    }

    private void handlePrompt() {
        if (softKeyAction == 1) {
            // Accepting a type 3 prompt leaves it visible, but still clears promptPending.
            if (promptType != 3) {
                promptVisible = false;
                screen = acceptScreen;
                nextScreen = acceptNext;
                if (promptType == 1) {
                    done = true;
                }
                if (promptType == 2) {
                    resetProgress();
                }
                redraw = true;
            }
            promptPending = false;
            softKeyAction = 0;
        }
        if (softKeyAction == 2) {
            promptVisible = false;
            screen = cancelScreen;
            nextScreen = cancelNext;
            softKeyAction = 0;
            redraw = true;
            promptPending = false;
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
}
