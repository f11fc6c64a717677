import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    String[] mimeTypes = {"audio/amr", "audio/wav", "audio/midi"};
    int counter;
    int viewportX;
    int viewportY;
    int viewportWidth;
    int viewportHeight;
    int index;
    byte[][] pageData;
    byte[] menuItemCounts;
    byte[] pageLineCounts;
    byte[] levelScores;
    int[] characterSprites;
    String[] statusMessages;
    boolean showMessageOnly;
    short[] cosTable;
    boolean pendingMessage;
    int progressBarX;
    Graphics graphics;
    byte menuOpen;
    byte focusedRow;
    byte levelIndex;
    byte introDone;
    byte colorMode;
    byte animStep;
    byte staticDrawn;
    short tickerOffset;
    short tickerSteps;
    String tickerText;
    int status;
    byte screenState;
    byte activeItem;
    byte progressStep;
    int displayMode;
    byte statusMessageIndex;
    byte[] langData;
    int stepCount;
    short busyCounter;
    int spriteIndex;
    int offsetY;
    // sprite bank handles: the upper 16 bits hold the first sprite index of the bank
    int headerY;
    int characterBank;
    int storedValue;
    int lastValue;
    int textSetOffset;
    boolean dialogVisible;
    boolean dialogDrawn;
    private byte menuSelection;
    private byte currentMenu;
    private byte pressedArrow;
    private byte scrollDirection;
    private short menuCenterX;
    private short menuY;
    byte entryOffset;
    private String[] menuItems;
    private byte leftArrowState;
    private byte rightArrowState;
    short listX;
    short barOffsetY;
    String[] infoLines;
    byte firstPage;
    byte currentPage;
    boolean overlayMode;
    int frameCounter;
    int tickCount;
    boolean hudDrawn;
    int timer;
    Image backgroundImage;
    public static GameCanvas instance = null;
    volatile boolean fullRepaint;
    int delay;

    // Rotates (x, y) around (originX, originY) using the sine/cosine pair at the given angle and returns the x result
    private int rotateX(int x, int y, int angle, int originX, int originY) {
        // The sine/cosine pair for an angle sits at cosTable[angle*2] and cosTable[angle*2+1], so
        // the table holds two entries per angle and angle must stay below half its length.
        return cosTable[angle << 1] * (x - originX >> 8) + -cosTable[(angle << 1) + 1] * (y - originY >> 7) >> 14;
    }

    private void drawHud() {
        graphics.setClip(0, 0, 240, 302);
        if (hudDrawn && (displayMode == 1 || fullRepaint) && screenState == 1) {
            graphics.drawImage(backgroundImage, 0, 0, 0);
        }
        if (displayMode != 1) {
            if (hudDrawn) {
                graphics.setColor(5570611);
                graphics.fillRect(0, 262, 240, 40);
                int previousStyle = 0;
                int currentStyle = 160;
                int nextStyle = 0;
                if (menuItems != null) {
                    int width;
                    // Half the width rounded up, e.g. a 37-pixel label gives 1 + 18 = 19.
                    int halfWidth = (width = textWidth(menuItems[entryOffset + menuSelection], 160)) % 2 + width / 2;
                    byte itemCount = menuItemCounts[currentMenu];
                    // Selection wraps in both directions; adding itemCount before subtracting
                    // keeps the modulo non-negative, e.g. selection 0 of 5 gives previous 4.
                    int next = (menuSelection + 1) % itemCount;
                    int previous = (menuSelection + itemCount - 1) % itemCount;
                    byte current = menuSelection;
                    // while scrolling, an extra item slides in on the side the menu moves from
                    if (scrollDirection == 1) {
                        // With fewer than two items this can index the same entry as current or
                        // previous; itemCount must not be zero or the modulo throws.
                        int beforePrevious = (menuSelection + itemCount - 2) % itemCount;
                        int offset = (halfWidth = (width = textWidth(menuItems[entryOffset + menuSelection], 0)) % 2 + width / 2)
                                + textWidth(menuItems[entryOffset + previous], 160);
                        drawText(menuItems[entryOffset + beforePrevious], menuCenterX - offset + width % 2, menuY - 1, 8, 0);
                        previousStyle = 160;
                        currentStyle = 0;
                    } else if (scrollDirection == 2) {
                        int afterNext = (menuSelection + 2) % itemCount;
                        // The width returned here is discarded, so the halfWidth below is built
                        // from the width measured in the earlier step.
                        textWidth(menuItems[entryOffset + menuSelection], 0);
                        int offset = (halfWidth = width % 2 + width / 2) + textWidth(menuItems[entryOffset + next], 160);
                        drawText(menuItems[entryOffset + afterNext], menuCenterX + offset, menuY - 1, 4, 0);
                        nextStyle = 160;
                        currentStyle = 0;
                    }
                    // Previous is right-anchored (8) and next left-anchored (4) on either side of
                    // the centered current item, so they stay clear of it whatever their lengths.
                    drawText(menuItems[entryOffset + previous], menuCenterX - halfWidth + width % 2, menuY - 1, 8, previousStyle);
                    drawText(menuItems[entryOffset + next], menuCenterX + halfWidth, menuY - 1, 4, nextStyle);
                    drawText(menuItems[entryOffset + current], menuCenterX, menuY - 1, 1, currentStyle);
                }
            }
            int leftFrame = 0;
            int rightFrame = 2;
            if (pressedArrow == 1) {
                // Frames run left-idle 6, left-pressed 7, right-idle 8, right-pressed 9, with two
                // more right frames at 10 and 11.
                leftFrame++;
            } else if (pressedArrow == 2) {
                rightFrame++;
            }
            if (screenState == 1 && currentMenu == 0 && activeItem != 127 && hudDrawn) {
                // Moves the right arrow onto its alternate pair, 10 or 11, on the first menu of
                // screen state 1 while an item is active.
                rightFrame += 2;
            }
            graphics.setClip(0, 0, 240, 302);
            if (leftArrowState == 1) {
                // Clearing the low 16 bits and shifting right gives the bank's first sprite index;
                // the arrow frames start 6 entries into that bank.
                spriteIndex = ((characterBank & ~0xffff) >> 16) + (6 + leftFrame);
                drawSprite(graphics, -1, 262, spriteIndex, 0);
            }
            if (rightArrowState == 1) {
                spriteIndex = ((characterBank & ~0xffff) >> 16) + (6 + rightFrame);
                drawSprite(graphics, 201, 262, spriteIndex, 0);
            }
            // Set only after the first pass, so the menu text and the background image are drawn
            // only from the second call on.
            hudDrawn = true;
        }
    }

    private void drawMenuScreen() {
        int firstLine = 0;
        // Summing the line counts of all earlier pages gives the index of this page's first line
        // in infoLines.
        for (int page = 0; page < currentPage; page++) {
            firstLine += pageLineCounts[page];
        }
        if (!pendingMessage) {
            drawMenuList(firstLine, pageLineCounts[currentPage]);
        }
        drawHud();
        if (currentPage > firstPage) {
            drawText("^", 120, 262, 1, 160);
        }
        // The down marker shows on every page before page 9, so the page count is fixed at ten no
        // matter how many lines infoLines holds.
        if (currentPage < 9) {
            drawText("_", 120, 267, 1, 160);
        }
    }

    private void drawMenuList(int start, int count) {
        graphics.setColor(11184810);
        // The height passed is barOffsetY + 302, which runs past the screen bottom, so the fill
        // always reaches the bottom edge while the bar slides.
        graphics.fillRect(0, barOffsetY, 240, barOffsetY + 302);
        graphics.setColor(5570611);
        graphics.fillRect(0, barOffsetY, 240, 26);
        drawText(getText(langData, (byte) 7, (byte) 0), 120, barOffsetY + 2 - 5, 1, 160);
        graphics.setColor(0);
        graphics.fillRect(0, 262, 240, 40);
        // Lines are laid out only once the bar has slid fully into place.
        if (barOffsetY == 0) {
            // Clamped so a last page whose count runs past the end of infoLines draws only the
            // lines that exist.
            int endIndex = Math.min(infoLines.length, start + count);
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
                if (infoLines[line].compareTo("-i-") == 0) {
                    // The picture is chosen by page: page 3 uses header sprite 17, and every later
                    // page uses the next sprite.
                    spriteIndex = ((headerY & ~0xffff) >> 16) + (currentPage - 3 + 17);
                    drawSprite(graphics, x - (instance.spriteWidths[spriteIndex] >> 1), 33 + (line - start) * 32, spriteIndex, 0);
                } else {
                    drawText(infoLines[line], x + 9, 33 + (line - start) * 32, 1, 160);
                }
            }
        }
    }

    private void drawMessageBox(String text, short width, short centerX, int height) {
        int color = 6289919;
        if (colorMode == 1) {
            color = 16727935;
        }
        graphics.setColor(0);
        // The black rectangle is one pixel larger on each side than the coloured box, which leaves
        // a one-pixel border; vertical centring uses the 302-pixel height.
        graphics.fillRect(centerX - 1 - (width >> 1), (302 - height >> 1) - 1, width + 2, height + 2);
        graphics.setColor(color);
        graphics.fillRect(centerX - (width >> 1), 302 - height >> 1, width, height);
        graphics.setColor(0);
        graphics.setFont(Font.getFont(64, 1, 16));
        // Anchor 17 is HCENTER|TOP; 153 is about half the 302-pixel height, so the text is centred
        // on the screen.
        graphics.drawString(text, centerX, 153 - (Font.getFont(64, 1, 16).getHeight() >> 1), 17);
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
                // colorMode 0 picks the second sprite of each character pair.
                if (colorMode == 0) {
                    frame = 1;
                }
                drawSprite(graphics, (240 - instance.spriteWidths[((characterBank & ~0xffff) >> 16) + characterSprites[2 + frame]] >> 1) + (5 - animStep) * 14,
                        30 + ((87 + instance.spriteHeights[((headerY & ~0xffff) >> 16) + 0] + 5
                        + (262 - instance.spriteHeights[((headerY & ~0xffff) >> 16) + 23] - 2 - 48 - 30 - 5) >> 1) - 1 - 30
                        - instance.spriteHeights[((characterBank & ~0xffff) >> 16) + characterSprites[2 + frame]] >> 1),
                        ((characterBank & ~0xffff) >> 16) + characterSprites[2 + frame], 0);
                drawText("THE END", 120, -2, 1, 160);
            }
            // The static text and bottom bar are drawn on the first frame after the slide ends;
            // staticDrawn is then set, so later frames redraw only the animated sprite.
            if (staticDrawn == 0) {
                graphics.setClip(0, barOffsetY, 240, 30);
                graphics.setColor(262812);
                graphics.fillRect(0, barOffsetY, 240, 30);
                drawText(getText(langData, (byte) 12, (byte) 0), 120, 262 - instance.spriteHeights[((headerY & ~0xffff) >> 16) + 23] - 2 - 48, 1, 160);
                drawText(getText(langData, (byte) 13, (byte) 0), 120, 262 - instance.spriteHeights[((headerY & ~0xffff) >> 16) + 23] - 2 - 48 + 24 + 10, 1,
                        160);
                graphics.setClip(0, 262, 240, 40);
                graphics.setColor(5570611);
                graphics.fillRect(0, 262, 240, 40);
                drawText(getText(langData, (byte) 10, (byte) 0), 120, 264, 1, 160);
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
            if (colorMode == 0) {
                frame = 1;
            }
            // animStep counts down, so slide grows each frame and moves the sprites apart 8 pixels
            // per step, or 4 pixels for the bottom one.
            int slide = 15 - animStep;
            drawSprite(graphics, 60 - (instance.spriteWidths[((characterBank & ~0xffff) >> 16) + characterSprites[0]] >> 1) - (slide << 3),
                    131 - (instance.spriteHeights[((characterBank & ~0xffff) >> 16) + characterSprites[0]] >> 1) - (frame << 1),
                    ((characterBank & ~0xffff) >> 16) + characterSprites[frame], 0);
            drawSprite(graphics, 114 + (104 - instance.spriteWidths[((characterBank & ~0xffff) >> 16) + characterSprites[2]] >> 1) + (slide << 3),
                    87 - (instance.spriteHeights[((characterBank & ~0xffff) >> 16) + characterSprites[2]] >> 1),
                    ((characterBank & ~0xffff) >> 16) + characterSprites[2 + frame], 0);
            drawSprite(graphics, 166 - (instance.spriteWidths[((characterBank & ~0xffff) >> 16) + characterSprites[4]] >> 1),
                    262 - instance.spriteHeights[((characterBank & ~0xffff) >> 16) + characterSprites[4]] + (slide << 2),
                    ((characterBank & ~0xffff) >> 16) + characterSprites[4 + frame], 0);
            drawText("<", 114, 87, 1, 160);
            drawText(">", 218, 87, 1, 160);
        }
        drawHud();
        drawText(getText(langData, (byte) 11, (byte) 0), 120, 264, 1, 160);
    }

    private void drawLevelIntro() {
        if (!pendingMessage) {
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
                    drawText(getText(langData, (byte) 15, (byte) 0),
                            120 - (textWidth("> > > > >", 160) >> 1) - (instance.spriteWidths[((headerY & ~0xffff) >> 16) + 0] >> 1) - 2
                            - (slide << 3), 47, 1, 160);
                    drawSprite(graphics, 120 - (textWidth("> > > > >", 160) >> 1) - (instance.spriteWidths[((headerY & ~0xffff) >> 16) + 0] >> 1) - 2
                            - (slide << 3) - (instance.spriteWidths[((headerY & ~0xffff) >> 16) + 0] >> 1), 87, ((headerY & ~0xffff) >> 16) + 0, 0);
                    if (animStep > 7) {
                        // Steps above 7 add one "> " per step; remaining shrinks toward 0, sliding
                        // the right-hand label inward 8 pixels per step.
                        int arrowCount = animStep - 7;
                        int remaining = 7 - arrowCount;
                        String arrows = "";
                        for (int n = 0; n < arrowCount; n++) {
                            arrows = new StringBuffer().append(arrows).append("> ").toString();
                        }
                        drawText(arrows, 120 - (textWidth("> > > > >", 160) >> 1),
                                87 + (87 + instance.spriteWidths[((headerY & ~0xffff) >> 16) + 0] - 87 - 24 >> 1) - 1, 4, 160);
                        drawText(getText(langData, (byte) 16, (byte) 0),
                                120 - (textWidth("> > > > >", 160) >> 1) + textWidth("> > > > >", 160)
                                + (instance.spriteWidths[((headerY & ~0xffff) >> 16) + 0] >> 1) + 2 + (remaining << 3), 47, 1, 160);
                        drawSprite(graphics, 120 - (textWidth("> > > > >", 160) >> 1) + textWidth("> > > > >", 160)
                                + (instance.spriteWidths[((headerY & ~0xffff) >> 16) + 0] >> 1) + 2 + (remaining << 3)
                                - (instance.spriteWidths[((headerY & ~0xffff) >> 16) + 0] >> 1), 87, ((headerY & ~0xffff) >> 16) + 1, 0);
                    }
                }
                if (staticDrawn == 0) {
                    graphics.setClip(0, barOffsetY, 240, 30);
                    graphics.setColor(262812);
                    graphics.fillRect(0, barOffsetY, 240, 30);
                    drawText(new StringBuffer().append(getText(langData, (byte) 14, (byte) 0)).append(" ")
                            .append(Integer.toString(levelIndex + 1)).toString(), 120, -2, 1, 160);
                    drawText(getText(langData, (byte) 17, (byte) 0), 120, 262 - instance.spriteHeights[((headerY & ~0xffff) >> 16) + 23] - 2 - 48, 1, 160);
                    drawSprite(graphics, 240 - instance.spriteWidths[((headerY & ~0xffff) >> 16) + 23] >> 1,
                            262 - instance.spriteHeights[((headerY & ~0xffff) >> 16) + 23] - 2, ((headerY & ~0xffff) >> 16) + 23, 0);
                    // Reads levelScores[levelIndex], so levelIndex must lie within that array.
                    drawText(Integer.toString(levelScores[levelIndex]),
                            (240 - instance.spriteWidths[((headerY & ~0xffff) >> 16) + 23] >> 1) + instance.spriteWidths[((headerY & ~0xffff) >> 16) + 23] + 2,
                            262 - instance.spriteHeights[((headerY & ~0xffff) >> 16) + 23] - 2
                            + (instance.spriteHeights[((headerY & ~0xffff) >> 16) + 23] - 24 >> 1), 4, 160);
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
        if (showMessageOnly) {
            this.graphics.setClip(0, 0, 240, 302);
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, 240, 302);
            drawMessageBox(getText(langData, (byte) 2, (byte) 0), (short) 163, (short) 120, 24);
            return;
        }
        this.graphics.setClip(0, 0, 240, 302);
        if (overlayMode) {
            drawOverlay();
            return;
        }
        if (screenState == 9) {
            drawPauseScreen();
        } else if (screenState == 10) {
            drawAboutScreen();
        } else if (screenState == 2) {
            if (displayMode == 0) {
                this.graphics.setColor(5570611);
                this.graphics.fillRect(0, 262, 240, 40);
                this.graphics.setColor(0);
                this.graphics.fillRect(0, 262, 240, 1);
                this.graphics.setColor(16776960);
                this.graphics.setFont(Font.getFont(64, 0, 0));
                this.graphics.drawString(statusMessages[statusMessageIndex], 1, 264, 20);
            }
            this.graphics.setColor(0);
            this.graphics.fillRect(progressBarX + 10, 277, 110, 10);
            this.graphics.setColor(16711680);
            // Each progress step takes 27 pixels off the red fill; Math.max keeps the width from
            // going negative once the steps pass four.
            this.graphics.fillRect(progressBarX + 10 + 1, 278, Math.max(110 - progressStep * 27 - 2, 0), 8);
        } else if (screenState == 1) {
            if (!pendingMessage && activeItem != 127) {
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
            drawMenuScreen();
        } else if (screenState == 8) {
            drawSelection();
        } else if (screenState == 4) {
            if (menuOpen != 0) {
                if (introDone == 1) {
                    if (fullRepaint && (!dialogVisible || !dialogDrawn)) {
                        drawPlayfield();
                    }
                    drawGameHud();
                }
                if (dialogVisible && !dialogDrawn) {
                    drawOptionsDialog();
                }
                if ((!dialogVisible || !dialogDrawn) && menuOpen != 0) {
                    // two-entry in-game menu with the focused row highlighted
                    this.graphics.setColor(0);
                    this.graphics.fillRect(34, 130, 171, 42);
                    this.graphics.setColor(11184810);
                    this.graphics.fillRect(35, 131, 169, 40);
                    if (colorMode == 1) {
                        this.graphics.setColor(16727935);
                    } else {
                        this.graphics.setColor(6289919);
                    }
                    // focusedRow selects one of two 20-pixel rows inside the 40-pixel box, so it
                    // must be 0 or 1.
                    this.graphics.fillRect(35, 131 + focusedRow * 20, 169, 20);
                    this.graphics.setColor(0);
                    this.graphics.setFont(Font.getFont(64, 1, 16));
                    this.graphics.drawString(getText(langData, (byte) 0, (byte) 0), 120,
                            142 - (Font.getFont(64, 1, 16).getHeight() >> 1), 17);
                    this.graphics.setFont(Font.getFont(64, 1, 16));
                    this.graphics.drawString(getText(langData, (byte) 1, (byte) 0), 120,
                            163 - (Font.getFont(64, 1, 16).getHeight() >> 1), 17);
                }
            } else {
                if (!dialogVisible || !dialogDrawn) {
                    drawPlayfield();
                }
                // The scene is clipped to the area below the 50-pixel top strip, and the viewport
                // fields are set to match before drawScene runs.
                this.graphics.setClip(0, 50, 240, 272);
                viewportX = 0;
                viewportY = 50;
                viewportWidth = 240;
                viewportHeight = 272;
                if (busyCounter == 0) {
                    drawScene();
                }
                // Restores the full-screen clip and viewport so the ticker and HUD are not cut off
                // by the scene clip.
                resetClip();
                // scrolling ticker line at the top of the play area
                if ((!dialogVisible || !dialogDrawn) && tickerOffset != -1) {
                    this.graphics.setColor(16777215);
                    this.graphics.fillRect(0, 50, 240, Font.getFont(64, 0, 0).getHeight() + 2);
                    this.graphics.setColor(0);
                    this.graphics.drawLine(0, 50 + (Font.getFont(64, 0, 0).getHeight() + 2), 240,
                            50 + (Font.getFont(64, 0, 0).getHeight() + 2));
                    drawText(tickerText, 240 - tickerOffset,
                            50 + (Font.getFont(64, 0, 0).getHeight() + 2 - Font.getFont(64, 0, 0).getHeight() >> 1) + 0,
                            4, 2);
                    spriteIndex = ((headerY & ~0xffff) >> 16) + 42;
                    drawSprite(this.graphics, 19, 50 - instance.spriteHeights[spriteIndex], spriteIndex, 0);
                    // The ticker moves 6 pixels per frame; once tickerSteps goes negative, the
                    // ticker is hidden and introDone is set, which switches screen state 4 to its
                    // other branch.
                    tickerOffset += 6;
                    tickerSteps--;
                    if (tickerSteps < 0) {
                        tickerOffset = -1;
                        introDone = 1;
                    }
                }
                drawGameHud();
            }
            if (dialogVisible && !dialogDrawn) {
                drawOptionsDialog();
            }
        }
        // A pending message is drawn last, on top of everything else, and only when busyCounter is
        // zero; it is then cleared, so it is drawn only once.
        if (pendingMessage && busyCounter == 0) {
            this.graphics.setClip(38, 138, 165, 26);
            drawMessageBox(getText(langData, (byte) 2, (byte) 0), (short) 163, (short) 120, 24);
            pendingMessage = false;
        }
    }

    private void resetClip() {
        graphics.setClip(0, 0, 240, 302);
        viewportX = 0;
        viewportY = 0;
        viewportWidth = 240;
        viewportHeight = 302;
    }

    private void drawOptionsDialog() {
        graphics.setClip(2, 115, 235, 122);
        graphics.setColor(0);
        graphics.fillRect(2, 115, 235, 122);
        if (colorMode == 1) {
            graphics.setColor(16727935);
        } else {
            graphics.setColor(6289919);
        }
        graphics.fillRect(3, 116, 233, 120);
        graphics.setColor(0);
        for (byte row = 0; row < 4; row++) {
            graphics.setFont(Font.getFont(64, 1, 16));
            // The text set is 5 + textSetOffset, so each offset selects a different four-line set
            // of option labels.
            graphics.drawString(getText(langData, row, (byte) (5 + textSetOffset)), 120,
                    115 + 30 * row + 14 - (Font.getFont(64, 1, 16).getHeight() >> 1), 17);
        }
        // Marks the dialog drawn, so later frames skip redrawing the playfield and dialog until
        // dialogDrawn is cleared.
        dialogDrawn = true;
    }
}
