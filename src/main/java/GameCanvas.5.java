import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
   String[] mimeTypes = new String[]{"audio/amr", "audio/wav", "audio/midi"};
   String[] resourcePaths = new String[]{"/33", "/18", "/7", "/16", "/9", "/12"};
   int gameState;
   int clipLeft2;
   int clipTop2;
   int clipRight2;
   int clipBottom2;
   int selection;
   boolean[] flags;
   byte[] enemyData;
   byte[] iconOffsets;
   byte[] animData;
   byte[] collisionRadii;
   byte[] levelData3;
   byte[] extraData;
   byte[] creditsData;
   byte[] levelPenalties;
   boolean paused;
   short[] cosTable;
   byte[] chunkMap;
   short[] paletteLookup;
   boolean levelStarted;
   byte[] blockMap;
   int cameraX;
   int cameraY;
   int tileColumn;
   int tileRow;
   Image backBuffer;
   Image bufferImageB;
   Graphics backGraphics;
   Graphics bufferGraphicsB;
   Image frontImage;
   Image backImage;
   Graphics frontGraphics;
   Graphics backGraphics2;
   Image backgroundImage;
   Image headerImage;
   Image fontImage;
   short[] actorTable;
   int[] hitObjects;
   byte hitCount;
   short[] eventLog;
   byte eventCount;
   Graphics graphics;
   byte level;
   boolean needsFullRedraw;
   GameState bonusBall;
   Enemy[] enemies;
   byte flashTimer;
   byte aiState;
   byte fadeDirection;
   int timeLeft;
   int pending;
   byte lastScoreTens;
   byte lastScoreOnes;
   short lastEnergy;
   byte colorMode;
   short comboCount;
   short bonusTimer;
   int itemFlipped;
   byte nextItem;
   byte lastItem;
   int clipRight;
   int clipLeft;
   int clipBottom;
   int clipTop;
   byte honkTimer;
   int bonus;
   GameState ball;
   byte flashCounter;
   byte nextPhase;
   byte pauseFlag;
   int pageIndex;
   int frameCounter;
   byte[] langData;
   int dx;
   int dy;
   int wrapX;
   int wrapY;
   byte offsetX;
   byte offsetY;
   byte animStyle;
   short animTimer;
   byte animLength;
   final short[] cardPermutation;
   int anchorX;
   int spriteIndex;
   int tileImageBase;
   int imageBase;
   boolean[] events;
   private byte phaseIndex;
   private byte overlayState;
   int scrollX;
   int scrollY;
   int scrollSpeed;
   public static GameCanvas instance = null;
   int menuTop;
   int menuHeight;
   int menuCursor;
   byte[] dataBlock;

   /**
    * A banner slides in from the right. pageIndex -1 starts it, positive values count frames down,
    * and 0 means idle. When it reaches 0, the pauseFlag value decides the next phase.
    */
   private void updateMessage() {
      if (this.pageIndex != 0) {
         if (this.pageIndex == -1) {
            // Flag 5 shows a short 25-frame banner. Every other flag shows a 65-frame banner.
            if (this.pauseFlag == 5) {
               this.pageIndex = 25;
            } else {
               this.pageIndex = 65;
            }
         }

         --this.pageIndex;
         // The label moves 14 pixels left per frame and stops at x 120. For example, pageIndex 24
         // gives 226, and pageIndex 17 or lower gives 120.
         int labelX = Math.max(240 - (25 - this.pageIndex) * 14, 120);
         if (this.pauseFlag == 5) {
            this.drawLabel(new StringBuffer().append("     ").append(Integer.toString(this.comboCount)).append("  ").append(readEntry(this.langData, (byte)(('\u0011') + this.pauseFlag), (byte)0)).toString(), (short)229, (short)labelX, 34);
            // The high 16 bits of imageBase are the first sprite index of this image set. Offsets
            // such as +23 select sprites within it.
            this.spriteIndex = ((this.imageBase & -65536) >> 16) + 23;
            drawSprite(this.graphics, labelX - 114 + 1, 135, this.spriteIndex, 0);
         } else {
            this.drawLabel(readEntry(this.langData, (byte)(('\u0011') + this.pauseFlag), (byte)0), (short)163, (short)labelX, 24);
         }

         if (this.pageIndex == 0) {
            if (this.pauseFlag != 1 && this.pauseFlag != 5) {
               if (this.pauseFlag == 4) {
                  ++this.level;
                  this.startMusic((byte)1);
                  this.levelStarted = true;
                  // Level 9 is past the last level, so the game moves to phase 5 instead of the
                  // next level.
                  if (this.level == 9) {
                     this.nextPhase = 5;
                     return;
                  }

                  this.nextPhase = 3;
                  byte steps = 1;
                  // bonus is fixed point with 8 fractional bits, so the level threshold is shifted
                  // left by 8 before comparing.
                  if (this.bonus - (this.levelData3[this.level - 1] + 1 << 8) < 0) {
                     steps = (byte)(1 + this.creditsData[this.level - 1]);
                  }

                  writeEntry(steps, this.dataBlock, 30);
                  // The stored step value is kept at 10 or less.
                  if (readValue(this.dataBlock, 30) > 10) {
                     writeInt(10, this.dataBlock, 30);
                  }

                  writeInt(flagValue(14), this.dataBlock, 18);
                  writeInt(flagValue(29), this.dataBlock, 22);
                  writeInt(flagValue(1), this.dataBlock, 26);
                  writeInt(this.level, this.dataBlock, 14);
                  writeString("S", this.dataBlock, 38);
               } else {
                  this.startMusic((byte)1);
                  this.levelStarted = true;
                  writeEntry(-(byte)(1 + this.levelPenalties[this.level]), this.dataBlock, 30);
                  // The stored penalty is kept at -10 or more.
                  if (readValue(this.dataBlock, 30) < -10) {
                     writeInt(-10, this.dataBlock, 30);
                  }

                  writeString("S", this.dataBlock, 38);
                  this.nextPhase = 1;
                  this.phaseIndex = 0;
               }
            } else {
               // Flags 1 and 5 only dismiss the banner. Flag 1 also raises event 0.
               if (this.pauseFlag == 1) {
                  this.events[0] = true;
               }

               this.pauseFlag = 0;
            }
         }
      }

   }

   private void renderFrame() {
      if (!this.paused) {
         this.resetViewport();
         this.drawHud2();
         this.graphics.setClip(0, 50, 240, 272);
         this.clipLeft2 = 0;
         this.clipTop2 = 50;
         this.clipRight2 = 240;
         this.clipBottom2 = 272;
         this.scrollWorld();
         this.drawCards((byte)0);

         for(int i = 0; i < this.hitCount; ++i) {
            // hitObjects holds three ints per entry: x, y and actor index. World coordinates
            // become screen coordinates by subtracting the camera and adding the 50-pixel HUD
            // height.
            int centerX = this.hitObjects[i * 3] - this.cameraX + 0;
            int centerY = this.hitObjects[i * 3 + 1] - this.cameraY + 50;
            this.spriteIndex = ((this.imageBase & -65536) >> 16) + 16;
            int markerX = centerX - (instance.spriteFrames[this.spriteIndex] >> 1);
            int markerY = centerY - (instance.shortTable[this.spriteIndex] >> 1);
            drawSprite(this.graphics, markerX, markerY, this.spriteIndex, 0);
            int kind = this.actorTable[this.hitObjects[i * 3 + 2]] & 15;
            this.spriteIndex = ((this.imageBase & -65536) >> 16) + (17 + kind);
            // The kind icon is centred on the marker's top-left corner and then nudged by
            // animData[24] and animData[25].
            int iconX = markerX - ((instance.spriteFrames[this.spriteIndex] >> 1) + this.animData[24]);
            int iconY = markerY - ((instance.shortTable[this.spriteIndex] >> 1) + this.animData[25]);
            drawSprite(this.graphics, iconX, iconY, this.spriteIndex, 0);
         }

         this.drawBoard((byte)31);
         this.drawBoard((byte)32);

         // The event log sets the draw order. Its entries are pairs, and the second value of each
         // pair packs the kind and the object index.
         for(int i = 0; i < this.eventCount; ++i) {
            // low three bits hold the event kind, the rest the object index
            byte kind = (byte)(this.eventLog[i * 2 + 1] & 7);
            short index = (short)(this.eventLog[i * 2 + 1] >> 3);
            if (kind == 0) {
               // While the flash effect runs, the ball is drawn as a fixed sprite instead of its
               // own draw.
               if (this.flashCounter == -1) {
                  this.ball.draw();
               } else {
                  int ballX = (this.ball.posX >> 8) - this.cameraX + 0;
                  int ballY = (this.ball.posY >> 8) - this.cameraY + 50;
                  this.spriteIndex = ((this.imageBase & -65536) >> 16) + 41;
                  short width = instance.spriteFrames[this.spriteIndex];
                  short height = instance.shortTable[this.spriteIndex];
                  drawSprite(this.graphics, ballX - (width >> 1), ballY - (height >> 1), this.spriteIndex, 0);
               }
            } else if (kind == 1) {
               this.enemies[index].draw();
            } else if (kind == 2) {
               this.bonusBall.draw();
            }
         }

         this.drawCards((byte)1);
         // A running flash cancels the honk effect.
         if (this.flashCounter != -1) {
            this.honkTimer = -1;
         }

         // The honk shows frame 0 for ticks 0-1, frame 1 for ticks 2-5, and nothing for ticks
         // 6-15. It then goes back to -1 (idle).
         if (this.honkTimer >= 0) {
            int centerX = (this.ball.posX >> 8) - this.cameraX + 0;
            int centerY = (this.ball.posY >> 8) - this.cameraY + 50 - 20;
            int frame = 0;
            if (this.honkTimer > 1) {
               frame = 1;
            }

            if (this.honkTimer < 6) {
               this.spriteIndex = ((this.imageBase & -65536) >> 16) + (frame + 36);
               short width = instance.spriteFrames[this.spriteIndex];
               short height = instance.shortTable[this.spriteIndex];
               drawSprite(this.graphics, centerX - (width >> 1), centerY - (height >> 1), this.spriteIndex, 0);
            }

            ++this.honkTimer;
            if (this.honkTimer > 15) {
               this.honkTimer = -1;
            }
         }

         // The flash lasts while flashCounter counts up. The sprite frame steps at ticks 2 and 4,
         // and the sprite hides from tick 8.
         if (this.flashCounter >= 0) {
            int centerX = (this.ball.posX >> 8) - this.cameraX + 0;
            int centerY = (this.ball.posY >> 8) - this.cameraY + 50 - 5;
            byte frame = 0;
            if (this.flashCounter > 1) {
               frame = 1;
            }

            if (this.flashCounter > 3) {
               ++frame;
            }

            if (this.flashCounter < 8) {
               this.spriteIndex = ((this.imageBase & -65536) >> 16) + (frame + 43);
               short width = instance.spriteFrames[this.spriteIndex];
               short height = instance.shortTable[this.spriteIndex];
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

            int rightX = (this.ball.posX + this.ball.spreadX >> 8) - this.cameraX + 0;
            int rightY = (this.ball.posY + this.ball.spreadY >> 8) - this.cameraY + 50;
            this.spriteIndex = ((this.imageBase & -65536) >> 16) + 3;
            drawSprite(this.graphics, rightX + spread - (instance.spriteFrames[this.spriteIndex] >> 1), rightY - rise, this.spriteIndex, transform);
            int leftX = (this.ball.posX - this.ball.spreadX >> 8) - this.cameraX + 0;
            int leftY = (this.ball.posY - this.ball.spreadY >> 8) - this.cameraY + 50;
            drawSprite(this.graphics, leftX - spread - (instance.spriteFrames[this.spriteIndex] >> 1), leftY - rise, this.spriteIndex, transform);
            ++this.flashCounter;
         }

         if (this.bonusTimer != 0) {
            // The combo label sits 3 collision radii ahead of the ball along its facing. cosTable
            // stores cos and sin pairs per direction.
            int shiftX = this.collisionRadii[0] * 3 * this.cosTable[this.ball.direction << 1] >> 6;
            int shiftY = -(this.collisionRadii[0] * 3 * this.cosTable[(this.ball.direction << 1) + 1] >> 7);
            int labelX = (shiftX + this.ball.posX >> 8) - this.cameraX + 0;
            int labelY = (shiftY + this.ball.posY >> 8) - this.cameraY + 50 - 10;
            if (this.colorMode == 1) {
               this.graphics.setColor(16727935);
            } else {
               this.graphics.setColor(6289919);
            }

            // The label box is at least 12 pixels tall and grows with the font height.
            int boxHeight = Math.max(12, Font.getFont(64, 1, 16).getHeight() + 2);
            this.graphics.setClip(labelX - boxHeight, labelY - 1, boxHeight * 2, boxHeight);
            this.graphics.fillRect(labelX - boxHeight, labelY - 1, boxHeight * 2, boxHeight);
            this.graphics.setColor(0);
            this.graphics.setFont(Font.getFont(64, 1, 16));
            this.graphics.drawString(Integer.toString(this.comboCount), labelX, labelY + (boxHeight >> 1) - 1 - (Font.getFont(64, 1, 16).getHeight() >> 1), 17);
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
         this.frontImage = this.backBuffer;
         this.backImage = this.bufferImageB;
         this.frontGraphics = this.backGraphics;
         this.backGraphics2 = this.bufferGraphicsB;
         this.drawTilesFlipped(startX, startY, 16, 18, -this.offsetX, -this.offsetY);
         this.graphics.setClip(0, 0, 240, 302);
         this.graphics.drawImage(this.frontImage, 0, 50, 0);
         this.swapBuffers();
         this.needsFullRedraw = false;
      } else {
         // shift the previous frame and redraw only the uncovered tile strips
         this.frontGraphics.setClip(0, 0, 240, 272);
         // The previous frame is shifted by the camera movement, so only the strips it uncovers
         // need new tiles.
         this.frontGraphics.drawImage(this.backImage, -this.dx, -this.dy, 0);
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
            this.drawTilesFlipped(startX + shift, startY, 16 - stepX, 1 - stepY, shift - this.offsetX, -this.offsetY);
         } else if (this.dy > 0) {
            this.drawTilesFlipped(startX + shift, startY + 272 - stepY * 16, 16 - stepX, stepY + 1, shift - this.offsetX, 272 - (stepY * 16 + this.offsetY));
         }

         this.graphics.setClip(0, 0, 240, 302);
         this.graphics.drawImage(this.frontImage, 0, 50, 0);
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
      Graphics frontGraphics = this.frontGraphics;
      this.frontGraphics = this.backGraphics2;
      this.backGraphics2 = frontGraphics;
      Image frontImage = this.frontImage;
      this.frontImage = this.backImage;
      this.backImage = frontImage;
   }

   /**
    * Tiles are drawn column by column into the off-screen buffer. A chunk is 1024x512 pixels, with
    * 15 chunks per row. A block is 128x128 pixels holding 8x8 tiles, and a chunk holds 8x4 blocks.
    * For example, wrappedX 1300 gives chunkX 1, blockX 2 and tileX 1.
    */
   private void drawTiles(int worldX, int worldY, int columns, int rows, int screenX, int screenY) {
      this.frontGraphics.setClip(0, 0, 240, 272);
      this.clipLeft2 = 0;
      this.clipTop2 = 0;
      this.clipRight2 = 240;
      this.clipBottom2 = 272;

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
            if ((block = this.blockMap[((this.chunkMap[chunkX + wrappedY / 512 * 15] & 127) * 4 * 8 + (blockX + wrappedY % 512 / 128 * 8)) * 2]) < 0) {
               // negative block ids store a mirrored block
               entry = (short)(this.paletteLookup[(byte)(block & 127) * 8 * 8 + wrappedY % 128 / 16 * 8 + 8 - 1 - tileX] >> 5);
               // A mirrored block reads its tile row right to left and flips bit 0 of the
               // transform, so the tile image is mirrored too.
               transform = (byte)(entry & 7 ^ 1);
            } else {
               entry = (short)(this.paletteLookup[block * 8 * 8 + wrappedY % 128 / 16 * 8 + tileX] >> 5);
               transform = (byte)(entry & 7);
            }

            // A palette entry, after dropping its low 5 bits, holds the transform in bits 0-2 and
            // the tile number in the next 8 bits.
            short tile = (short)((short)(entry >> 3) & 255);
            // The high 16 bits of tileImageBase are the first tile sprite index. The transform
            // picks a value through cardPermutation.
            drawSprite(this.frontGraphics, drawX, drawY, ((this.tileImageBase & -65536) >> 16) + tile, this.cardPermutation[transform]);
         }
      }

      // The screen clip is restored to the playfield, which starts 50 pixels down to leave room
      // for the HUD.
      this.graphics.setClip(0, 50, 240, 272);
      this.clipLeft2 = 0;
      this.clipTop2 = 50;
      this.clipRight2 = 240;
      this.clipBottom2 = 272;
   }

   /**
    * This does the same lookup as drawTiles, but row by row, so the per-row offsets are computed
    * once for wide strips.
    */
   private void drawTilesFlipped(int worldX, int worldY, int columns, int rows, int screenX, int screenY) {
      this.frontGraphics.setClip(0, 0, 240, 272);
      this.clipLeft2 = 0;
      this.clipTop2 = 0;
      this.clipRight2 = 240;
      this.clipBottom2 = 272;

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
            if ((block = this.blockMap[((this.chunkMap[chunkRow + wrappedX / 1024] & 127) * 4 * 8 + (blockRow + wrappedX % 1024 / 128)) * 2]) < 0) {
               // negative block ids store a mirrored block
               entry = (short)(this.paletteLookup[(byte)(block & 127) * 8 * 8 + tileRowOffset + 8 - 1 - wrappedX % 128 / 16] >> 5);
               transform = (byte)(entry & 7 ^ 1);
            } else {
               entry = (short)(this.paletteLookup[block * 8 * 8 + tileRowOffset + wrappedX % 128 / 16] >> 5);
               transform = (byte)(entry & 7);
            }

            short tile = (short)((short)(entry >> 3) & 255);
            drawSprite(this.frontGraphics, drawX, drawY, ((this.tileImageBase & -65536) >> 16) + tile, this.cardPermutation[transform]);
         }
      }

      this.graphics.setClip(0, 50, 240, 272);
      this.clipLeft2 = 0;
      this.clipTop2 = 50;
      this.clipRight2 = 240;
      this.clipBottom2 = 272;
   }

   /**
    * The transition covers the screen with a 5x5 grid of black cells, and enemyData gives the
    * order the cells appear in. Each cell is drawn 50x62, slightly larger than its 48x60 slot, so
    * neighbours overlap and leave no gaps.
    */
   private void drawTransition() {
      if (this.animTimer == 0) {
         return;
      }
      this.resetViewport();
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
            int cellX = 240 * (this.enemyData[i] % 5) / 5;
            int cellY = 302 * (this.enemyData[i] / 5) / 5;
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
         this.fadeDirection = 1;
      } else {
         short finished = 0;
         short progress;
         if ((progress = this.animTimer) > this.animLength) {
            finished = (short)(this.animTimer - this.animLength);
            progress = (short)this.animLength;
         }

         for(int i = 0; i < 25; ++i) {
            int cellX = 240 * (this.enemyData[i] % 5) / 5;
            int cellY = 302 * (this.enemyData[i] / 5) / 5;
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
    * The HUD redraws only the parts that changed, except when fadeDirection is 1. It clears
    * fadeDirection at the end, so a full redraw happens exactly once per request.
    */
   private void drawHud2() {
      if (!this.paused) {
         int background = 1401445;
         if (this.colorMode == 1) {
            background = 6636901;
         }

         this.graphics.setColor(background);
         if (this.fadeDirection == 1) {
            this.graphics.setClip(0, 0, 240, 302);
            this.graphics.fillRect(0, 0, 240, 302);
            this.graphics.drawImage(this.backgroundImage, 0, 0, 20);
            this.graphics.drawImage(this.headerImage, 112 - (this.headerImage.getWidth() >> 1), 0, 20);
            this.graphics.drawImage(this.fontImage, 240 - this.fontImage.getWidth(), 0, 20);
            this.graphics.fillRect(203, 10, 36, 36);
            this.graphics.fillRect(179, 32, 22, 14);
         }

         // While flashTimer runs, the icon blinks on one frame in three. It is cleared when both
         // flashTimer and pending reach 0.
         if (this.flashTimer > 0 && this.frameCounter % 3 == 0 && this.aiState != -1) {
            --this.flashTimer;
            this.graphics.fillRect(203, 10, 36, 36);
            if (this.flashTimer == 0 && this.pending == 0) {
               this.aiState = -1;
            } else if (this.flashTimer % 2 == 0) {
               drawSprite(this.graphics, 203 + (36 - instance.spriteFrames[((this.imageBase & -65536) >> 16) + 17] >> 1), 10 + (36 - instance.shortTable[((this.imageBase & -65536) >> 16) + 17] >> 1), ((this.imageBase & -65536) >> 16) + (17 + this.aiState), 0);
            }
         }

         if (this.aiState != -1 && this.fadeDirection == 1) {
            drawSprite(this.graphics, 203 + (36 - instance.spriteFrames[((this.imageBase & -65536) >> 16) + 17] >> 1), 10 + (36 - instance.shortTable[((this.imageBase & -65536) >> 16) + 17] >> 1), ((this.imageBase & -65536) >> 16) + (17 + this.aiState), 0);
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
         if (tens != this.lastScoreTens || this.fadeDirection == 1) {
            this.spriteIndex = ((this.imageBase & -65536) >> 16) + 6;
            this.graphics.setClip(180, 33, instance.spriteFrames[this.spriteIndex], instance.shortTable[this.spriteIndex]);
            this.graphics.fillRect(180, 33, instance.spriteFrames[this.spriteIndex], instance.shortTable[this.spriteIndex]);
            if (tens != -1) {
               drawSprite(this.graphics, 180, 33, this.spriteIndex + tens, 0);
            }

            this.lastScoreTens = tens;
         }

         if (ones != this.lastScoreOnes || this.fadeDirection == 1) {
            this.spriteIndex = ((this.imageBase & -65536) >> 16) + 6;
            this.graphics.setClip(190, 33, instance.spriteFrames[this.spriteIndex], instance.shortTable[this.spriteIndex]);
            this.graphics.fillRect(190, 33, instance.spriteFrames[this.spriteIndex], instance.shortTable[this.spriteIndex]);
            if (ones != -1) {
               drawSprite(this.graphics, 190, 33, this.spriteIndex + ones, 0);
            }

            this.lastScoreOnes = ones;
         }

         // The item icon is redrawn when the item changes, on a full redraw, or when the colour
         // pair changes. clipBottom and clipTop hold the last colour pair drawn.
         if (this.nextItem != -1 && (this.lastItem != this.nextItem || this.fadeDirection == 1 || this.clipRight != this.clipBottom || this.clipLeft != this.clipTop)) {
            this.graphics.setClip(0, 0, 240, 302);
            if (this.lastItem != this.nextItem) {
               this.graphics.drawImage(this.headerImage, 112 - (this.headerImage.getWidth() >> 1), 0, 20);
            }

            this.lastItem = this.nextItem;
            int itemSlot = this.nextItem;
            this.spriteIndex = 27;
            this.anchorX = 0;
            if (this.itemFlipped != 0) {
               this.anchorX = 2;
               // The flipped item uses the second half of iconOffsets (9 slots on) and a mirrored
               // transform.
               itemSlot += 9;
            }

            // clipRight and clipLeft are packed as the red and green channels of the icon
            // background.
            this.graphics.setColor(this.clipRight << 16 | this.clipLeft << 8 | 0);
            this.graphics.fillRect(this.backgroundImage.getWidth() + this.iconOffsets[itemSlot << 1], this.iconOffsets[(itemSlot << 1) + 1], instance.spriteFrames[((this.imageBase & -65536) >> 16) + (this.spriteIndex + this.nextItem)], instance.shortTable[((this.imageBase & -65536) >> 16) + (this.spriteIndex + this.nextItem)]);
            this.clipBottom = this.clipRight;
            this.clipTop = this.clipLeft;
            drawSprite(this.graphics, this.backgroundImage.getWidth() + this.iconOffsets[itemSlot << 1], this.iconOffsets[(itemSlot << 1) + 1], ((this.imageBase & -65536) >> 16) + (this.spriteIndex + this.nextItem), this.anchorX);
         }

         if (this.fadeDirection == 1) {
            drawSprite(this.graphics, 0, 10, ((this.imageBase & -65536) >> 16) + (4 + this.colorMode), 0);
         }

         // The energy bar is 47 pixels wide at 1000 energy. For example, 500 gives 23 pixels.
         // Below 400 the bar turns red.
         if (this.ball.energy != this.lastEnergy || this.fadeDirection == 1) {
            this.graphics.setClip(1, 1, 49, 8);
            this.lastEnergy = this.ball.energy;
            this.graphics.setColor(0);
            this.graphics.fillRect(1, 1, 49, 8);
            int barColor = 65280;
            if (this.ball.energy < 400) {
               barColor = 16711680;
            }

            this.graphics.setColor(barColor);
            this.graphics.fillRect(2, 2, this.ball.energy * 47 / 1000, 6);
         }

         this.fadeDirection = 0;
      }

   }
}
