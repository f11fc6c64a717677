import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    String[] mimeTypes = {"audio/amr", "audio/wav", "audio/midi"};
    String[] soundPaths = {"/33", "/18", "/7", "/16", "/9", "/12"};

    int cursor2;
    int frameCount;
    int cosIndex;
    int clipLeft2, clipTop2, clipRight2, clipBottom2;
    int index;
    int lineCount;

    short[] shortTable;
    short[] tileWidths;
    short[] tileOrder;

    Image[] iconImages;
    boolean[] flags;

    int[] spriteOrder = new int[assetNames.length];
    byte[] animData;
    byte[] bgData;
    byte[] stateBytes;

    int[] frameIndex2;
    short[] indexB;
    String[] labels;
    boolean stateFlag;
    short[] shortBuffer;
    int[] values;
    int barX;
    short[] cardData;
    byte cardCount;

    int cameraX;
    int cameraY;
    short savedX;
    short savedY;

    int gridColumn;
    int gridRow;
    Graphics g;
    byte pauseRequest;
    byte menuSelection;
    int keyCode;
    boolean needsFullRedraw;
    byte fadeDirection;
    byte colorMode;
    byte fadeLevel;
    byte animStep;
    byte menuStep;
    byte bannerPhase;
    int sceneTimer;
    int frameIndex;
    int minX;
    int maxX;
    int minY;
    int maxY;
    int[] workValues;
    byte screenState;
    byte nextPhase;
    int frameCounter;
    byte itemIndex;
    final short[] indexOrder;
    int spriteIndex;
    int imageBase;
    int cameraOffset;
    boolean hasPendingChoice;
    boolean choiceActive;
    short bannerOffsetY;
    boolean exiting = false;
    int pressCount = 0;
    byte pendingScreen = 0;
    byte hoverOption = 0;
    byte confirmFlag = 0;
    byte cancelFlag = 0;
    int animationTick = 0;
    int blinkTick = 0;
    boolean hudDrawn = true;
    boolean paused2 = true;

	String[] imagePaths = {"/21", "/20", "/22"};
	String[] categoryTitles = {"Roland Garros", "Ebola Crisis", "Sudoku Man\u00eda"};
    String[][] bannerTexts = {
	{"\u00a1Consigue nuevos", "juegos Lumora!", "Videojuegos de", "verdad en tu m\u00f3vil."}, 
    {"Pulsa la tecla aceptar", "para acceder a", "la compra."}, 
    {"Disfruta del torneo", "Roland Garros de la", "forma m\u00e1s realista", "y divertida."}, 
    {}, 
    {"Un nuevo virus mortal", "amenaza al mundo", "\u00bfqui\u00e9n nos salvar\u00e1 ...?"}, 
    {},
	{"Apuntate a la fiebre", "sudoku, que hace", "vibrar a millones", "de personas en", "todo el mundo."}, 
    {}};

	String[] appInfoValues = {"", "v1.6", "", "", ""};

    boolean quitRequested;
    int lastTick;
    Image[] animationFrames;
    Image backgroundImage2;

    int[] frameOrder = {0, 6, 3, 5};

    public static GameCanvas instance = null;
    CTmidlet midlet;
    Display display;
    volatile boolean exiting2;
    volatile boolean repaintPending;
    volatile boolean fullRepaint;
    volatile boolean resumePending;
    boolean initialized;
    volatile boolean suspended;
    boolean soundReady;
    // 2 = game running, 3 = intro sequence
    int appState;
    Random random;
    int fadeCount;
    long stageDeadline;
    boolean stageReady;
    int cursor;
    long gameTimer;
    byte[] dataBlock;

    /**
     * Draws one board piece whose position comes either from the grid cell plus saved offset (type
     * 31) or from 8.8 fixed-point coordinates. The sprite block index is the high 16 bits of
     * imageBase.
     */
    private void drawBoard(byte type) {
        int bx = sceneTimer >> (int) 8;
        int by = frameIndex >> (int) 8;
        if (type == 31) {
            // One grid cell spans 1024 by 512 units: column 2 with savedX 10 gives 2058.
            bx = (gridColumn * 512 * 2) + savedX;
            by = (gridRow * 256 * 2) + savedY;
        }
        int b2x = bx - cameraX;
        int b2y = by - cameraY;
        spriteIndex = 0 + ((int) imageBase & -65536) / 65536 + (type == 31 ? 0 : 1);
        // radius is half the combined height of the piece and sprite 2, used to cull anything
        // fully outside the 240 by 272 view.
        int radius = (instance.shortTable[spriteIndex] + instance.shortTable[2]) >> 1;
        if ((b2x + radius) < 0) {
            return;
        }
        if ((b2x - radius) > (int) 240) {
            return;
        }
        if ((b2y + radius) < 0) {
            return;
        }
        if ((b2y - radius) > 272) {
            return;
        }
        b2x += (int) 0;
        // The play area starts 50 pixels below the top of the screen.
        b2y += (int) 50;
        spriteIndex = 0 + ((int) imageBase & -65536) / 65536 + 16;
        int fx = b2x - (instance.spriteFrames[spriteIndex] >> 1);
        int fy = b2y - (instance.shortTable[spriteIndex] >> 1);
        drawSprite(g, fx, fy, spriteIndex,(int) 0);
        spriteIndex = 0 + ((int) imageBase & -65536) / 65536 + (type == 31 ? 0 : 1);
        int sx = fx - ((instance.spriteFrames[spriteIndex] >> 1) + animData[26]);
        int sy = fy - (((instance.shortTable[spriteIndex] + instance.shortTable[2]) >> 1) + animData[27]);
        drawSprite(g, sx, sy, spriteIndex,(int) 0);
        drawSprite(g, sx, sy + instance.shortTable[spriteIndex], 0 + ((int) imageBase & -65536) / 65536 + 2,(int) 0);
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

                drawSprite(g, cardData[i * 3] - (indexB[kind * 2] >> 1) + (int) 0, 
                       cardData[i * 3 + 1] - (indexB[kind * 2 + 1] >> 1) + (int) 50, (0 + ((int)cameraOffset & -65536) / 65536 + frameIndex2[(int)kind]), (int) 0);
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
        int logoBlockY = (((int)imageBase & -65536) / 65536 + 0);
        int nextBlockY = 262 - instance.shortTable[(((int)imageBase & -65536) / 65536 + 23)] - 2 - 48 - bannerHeight - 5;
        int middleY = (87 + (int)instance.shortTable[logoBlockY] + 5 + nextBlockY) >> 1;
        int fillHeight = middleY - 1 - bannerHeight - 1;

        if (bannerOffsetY != 0 || animStep != target || colorMode != fadeLevel) {
            if (colorMode == 1) {
                g.setColor(14655646);
            } else {
                g.setColor(2006975);
            }
            g.fillRect(0, bannerY + (int) bannerOffsetY, 240, fillHeight - 0);
        }

        if (bannerPhase == 0) {
            g.setColor((int) 16777215);
            g.fillRect((int) 0, 0 + (int) bannerOffsetY, 240, bannerHeight);
            g.fillRect(0, middleY + (int) bannerOffsetY, 240, bannerHeight);
            g.setColor((int) 0);
            g.fillRect((int) 0, bannerHeight + (int) bannerOffsetY, 240, 1);
            g.fillRect(0, bannerY + fillHeight - 0 + (int) bannerOffsetY, 240, 1);
            g.setColor((int) 16711680);
            g.fillRect((int) 0, 10 + (int) bannerOffsetY, 240, 10);
            g.fillRect(0, middleY + 10 + (int) bannerOffsetY, 240, 10);
            g.setColor((int) 262812);
            g.fillRect(0, middleY + bannerHeight - 0 + (int) bannerOffsetY, 240, 262 - (middleY + bannerHeight) + 0);
        }

        if (bannerOffsetY == 0) {
            if (animStep == target && colorMode == fadeLevel) {
                for (int y = 0; y < 10; y++) {
                    // Each channel falls in 150..249, giving light random colors.
                    int color = (randomBelow(100) + 150) << 16 | (randomBelow(100) + 150) << (int) 8 | (randomBelow(100) + 150);
                    g.setColor(color);

                    int x = randomBelow(100) * (int) 2 - 10 - 10;
                    int yPos = Math.min(Math.max(randomBelow(100) + 20, (int) 31), bannerY + fillHeight - 0);
                    int w = randomBelow(100) + 10;
                    int h = randomBelow(80) + 10;

                    // Clamps the rectangle so it never spills below the fill area; the height
                    // never goes negative.
                    if (yPos + h > bannerY + fillHeight - 0) {
                        h = Math.max(bannerY + fillHeight - 0 - yPos, 0);
                    }
                    g.fillRect(x, yPos, w, h);
                }
            }

            // animStep moves by menuStep and is held within 0..target.
            animStep += menuStep;
            if (animStep > target) {
                animStep = target;
                return;
            } else if (animStep < (int) 0) {
                animStep = (int) 0;
            }
        }
    }

    private void initResources2() {
        int W = 32;
        int H = 32;

        releaseResources();
        resetPanel();
        loadSprites(new String("/11"));
        loadSettings();
        prepareBuffers();

        // Copy 4 frames
        animationFrames = new Image[4];
        for (int i = 0; i < 4; i++) {
            animationFrames[i] = Image.createImage(W, H);
            Graphics gx = animationFrames[i].getGraphics();
            gx.setClip(0, 0, W, H);
            // Frames are built in frameOrder and copied to immutable images so the intro can draw
            // them quickly.
            drawSprite(gx, 0, 0, 1, frameOrder[i]);
            animationFrames[i] = Image.createImage(animationFrames[i]);
        }
        backgroundImage2 = loadImage(new String("/19"));
        clearScreen(0);
        setStage(3, 12000);
        quitRequested = false;
        cursor = 0;
        itemIndex = (byte) readItem(dataBlock, 6);
        
        loadLocale();
        // The label width is measured after loadLocale so itemIndex picks the right language.
        barX = Font.getFont(64, 0, 0).stringWidth(labels[itemIndex]);
        System.gc();
    }

    // Screen helper: schedule next stage index and delay (ms)
    private void setStage(int nextStage, int delayMs) {
        this.lastTick = nextStage;
        setDeadline(delayMs);
    }

    private void resetGame() {
        animationFrames = null;
        releaseResources();
        resetPanel();
        System.gc();
        changeScreen((byte) 2);
        nextPhase = 0;
    }

    // Advances the intro sequence; returns 2 once it is finished, 0 otherwise
    private byte updateStage() {
        switch (lastTick) {
            case 0:
                stageReady = true;
                return 2;
            case 1:
            case 3:
                if (cursor == 1) {
                    playSound(0);
                } else if (cursor == 2 || cursor <= 15) {
                } else {
                    if (quitRequested) {
                        releaseAudio();
                        resetPanel(); 
                        resetGame();
                    }

                    if (!stageReady && keyCode == 0) {
                    } else {
                        keyCode = 0;
                        lastTick++;
                    }
                }
                break;
            case 2:
                setStage(0, 0);
                break;
            case 4:
                // The 1 ms delay lets stageReady come true on the next tick.
                setStage(1, 1);
                quitRequested = true;
                break;
            default:
                break;
        }
        return 0;
    }

    private void drawStage(Graphics graphics) {
        graphics.setClip(0, 0, 240, 302);
        switch (lastTick) {
            case 1:
            case 2:
                if (backgroundImage2 != null) {
                    graphics.setColor(5570611);
                    graphics.fillRect(0, 262, 240, 40);
                    graphics.drawImage(backgroundImage2, 0, 0, 0);
                    return;
                }
                break;
            case 3:
            case 4:
                // Tiled background with scanlines and jittering sprites
                int cycle = randomBelow(15) + 1;
                // phase is 0 or 1, switching the sprite jitter on for about half of each random
                // cycle.
                int phase = (cursor % cycle) * 2 / cycle;
                for (int y = 0; y < 10; y++) {
                	int origin = cursor + y;
                    for (int x = 0; x < 8; x++) {
                    	// Masking with 3 cycles through the four frames; each row starts one frame
                    	// later, so the tiles shift diagonally as cursor advances.
                    	graphics.drawImage(animationFrames[origin++ & 3], x * 32, y * 32, 0);
                    }
                }
                graphics.setColor(10070528);
                for (int y = 0; y < 151; y++) {
                	graphics.drawLine(0, y * 2, 240, y * 2);
                }
                if ((cursor % (30 + randomBelow(5))) != 0) {
                	drawSprite(graphics, 32 + randomBelow(4) * phase, 135 + randomBelow(3) * phase, 0, 0);
                }
                if ((cursor % (20 + randomBelow(6))) != 0) {
                	drawSprite(graphics, 124 + randomBelow(2) * phase, 226 + randomBelow(1) * phase, 2, 0);
                }
                break;
        }
    }


    public GameCanvas(CTmidlet midlet) {
        (new boolean[1])[0] = false;
        (new boolean[1])[0] = true;
        labels = new String[]{"Loading", "Cargando", "Laden", "Chargem.", "Carica", "Carreg."};
        stateFlag = false;
        shortBuffer = new short[384];
        values = new int[10];
        minX = 255;
        maxX = 0;
        minY = 255;
        maxY = 0;
        workValues = new int[24];
        indexOrder = new short[]{0, 2, 1, 3, 6, 4, 7, 5};
        soundReady = false;
        dataBlock = new byte[39];

        instance = this;
        this.midlet = midlet;
        display = Display.getDisplay(midlet);

        repaintPending = false;
        fullRepaint = false;
        resumePending = false;

        exiting2 = false;
        suspended = false;
        initialized = true;

        Thread workThread;
        (workThread = new Thread(this)).start();
    }
    
    /**
     * One-time setup run on the worker thread. Saved settings in record "S" are used only if they
     * load and pass the checksum, otherwise the state is reset. Ends in intro state 3.
     */
    private boolean startGame() {
    	if (!initialized) {
            return true;
        }

        System.gc();
        stageReady = true;
        random = new Random(System.currentTimeMillis());
        instance.initAudio();

        boolean needSettings = true;
        if (loadRecord("S", dataBlock) && hasValidChecksum()) {
            needSettings = false;
        }

        if (needSettings) {
            resetState();
        }

        loadGame();
        initScreen();
        setViewport(0, 0, 240, 302);
        instance.buildLayout();
        gameTimer = System.currentTimeMillis();
        cursor = 0;
        initResources2();
        appState = 3;
        display.setCurrent(this);
        setFullScreenMode(true);
        System.gc();
        // Clearing initialized is what lets paint start drawing, so it must come after every
        // resource is ready.
        initialized = false;
        return true;
    }

    /**
     * Main loop: advances the intro or the game, flushes any pending vibration, repaints and waits
     * for paint to finish, then throttles to one tick per 66 ms. If startGame returns false the
     * loop is skipped and the canvas goes straight to the shutdown repaint.
     */
    public final void run() {
        if (!startGame()) {
            exiting2 = true;
        }

        while (!exiting2) {
        	if (appState == 2) {
        		processFrame();
        	}
        	if (appState == 3 && 2 == updateStage()) {
        		appState = 2;
        	}
            if (fadeCount != 0) {
                display.vibrate(fadeCount);
            	fadeCount = 0;
            }

            instance.updateScene();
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
            // gameTimer holds the earliest time of the next tick; after resume it is reset to now
            // so the loop does not stall or race to catch up.
            do {
            	Thread.yield();
            } while (gameTimer > System.currentTimeMillis());
            gameTimer = System.currentTimeMillis() + 66;
            
            // cursor counts ticks; the intro uses it both as a frame counter and as a timer before
            // accepting input.
            cursor++;
            // Turns the deadline set by setDeadline into stageReady, checked once per tick, so a
            // deadline only resolves with 66 ms granularity.
            if (!stageReady && System.currentTimeMillis() >= stageDeadline) {
                stageReady = true;
            }
        }

        // One last forced repaint while exiting2 is true, so paint shows the wait message before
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
        releaseAudio();
        display.vibrate(0);
        setFullScreenMode(false);
        midlet.exitApp();
    }
    
    /**
     * Game or intro content is drawn only after startGame has cleared initialized and while a
     * repaint was requested; the exit message is drawn on top whenever exiting2 is set.
     */
    protected final void paint(Graphics graphics) {
    	if(!initialized) {
            // After showNotify the whole screen is redrawn once, since the display contents may
            // have been lost while hidden.
            if (resumePending) {
                resumePending = false;
                repaintPending = true;
                fullRepaint = true;
            }

            if (repaintPending) {
            	if (appState == 2) {
            		paint2(graphics);
            	}
            	if (appState == 3) {
            		drawStage(graphics);
            	}
            }
        }
    	if (exiting2) {
            graphics.setClip(0, 0, 240, 302);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 302);
            graphics.setFont(Font.getFont(64, 0, 8));
            graphics.setColor(16777215);
            graphics.drawString("Please be patient...", (int)(240 - Font.getFont(64, 0, 8).stringWidth("Please be patient...")) >> 1, (int) 135 + Font.getFont(64, 0, 8).getHeight(), 36);
        }
    	// Clearing these releases the spin-wait in run, so it must stay the last step of paint.
    	repaintPending = false;
        fullRepaint = false;
    }
    
    /**
     * Guarded so repeated hide events, or hides during shutdown, do nothing. On screen state 4 a
     * hide either raises a pause request or cancels a pending choice.
     */
    protected final synchronized void hideNotify() {
        if (suspended || exiting2) {
            return;
        }
        suspended = true;
        System.gc();
        display.vibrate(0);
        releaseAudio();

        if (screenState == 4) {
            if (!hasPendingChoice) {
                pauseRequest = 1;
                menuSelection = 0;
            } else {
                choiceActive = false;
            }
        }
    }
    
    /**
     * Runs only when returning from a hide that happened before exiting; resets timing and forces
     * a full redraw with a fade.
     */
    protected final synchronized void showNotify() {
    	 if (!(suspended && !exiting2)) {
             return;
         }
         suspended = false;
         System.gc();
         resumePending = true;
         gameTimer = System.currentTimeMillis();

         if (screenState != 4 && screenState != 8 && screenState != 3) {
             frameCounter = 0;
         }

         bannerPhase = 0;
         fadeDirection = 1;
         needsFullRedraw = true;
         // Sound index 5 is the last entry of soundPaths; the length check keeps playSound within
         // the array.
         if (screenState == 4 && 5 < instance.soundPaths.length) {
        	 playSound(5);
         }
         soundReady = true;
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
			fadeCount = n;	
		}
	}
		
}
