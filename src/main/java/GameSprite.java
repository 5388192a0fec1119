/*
 * Game objects kept in one static doubly linked list sorted by worldZ. updateAll drops dead
 * sprites, moves the rest and picks the nearest target and a view nudge; drawAll paints from head
 * to tail; tryClick walks from tail to head to find the topmost sprite under a point. Positions
 * are 8.8 fixed point, and a 16-bit flags word selects behaviour. Each sprite is built from a
 * spriteData row through spawn or spawnDefault, keeps that row index for reset, and takes its
 * image frame from GameAssets.spriteTable through loadType.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public final class GameSprite {

	public int screenX;
	public int screenY;
	public int worldX;
	public int worldY;
	public int worldZ;

	public int parallaxOffset;
	public int velX;
	public int velY;
	public int targetVelX;
	public int targetVelY;
	public short offsetX;
	public short offsetY;
	public short hitLeft;
	public short hitRight;
	public short hitTop;
	public short hitBottom;
	public short touchLeft;
	public short touchRight;
	public short touchTop;
	public short touchBottom;
	/**
	 * Bits used: 0 mirrored, 3 hit box clickable, 4 set when a click starts a handler script and
	 * blocks further clicks, 5 points drawn as a number, 6 touch box clickable, 7 fixed in place,
	 * 8 follows linked, 9 reset on kill, 10 target, 11 never drawn, never targeted, and swallows
	 * clicks.
	 */
	protected short flags;
	public byte state;
	public byte loopCounter;
	public short srcX;
	public short srcY;

	public short width, height;

	public byte imageIndex;

	public int typeIndex;
	public int imageWidth, imageHeight;
	public int dataOffset;

	public boolean active;
	public boolean canTarget;
	public boolean dead;
	public boolean onScreen;
	public boolean hidden;

	public byte scriptBase;
	public byte scriptBlock;
	public byte scriptPos;
	public byte repeatCount;
	/**
	 * Where the script stood when a click redirected it to hitBlock or touchBlock.
	 */
	public byte returnBlock;
	public byte returnPos;
	public byte savedRepeatCount;
	public byte points;

	public byte hitBlock;
	public byte touchBlock;

	public GameSprite prevInList;
	public GameSprite nextInList;
	public GameSprite linked;
	private int dataRow;

	public static GameSprite nearestTarget;
	public static int nearestDistSq;
	public static int nearestDx;
	public static int nearestDy;

	private static long lastClickTime;
	private static short clickCount;

	public GameSprite(int spriteTypeId, int spriteScriptBlock, int x, int y, int z, int flags, int idx) {
		dataRow = idx;
		// Unless bit 5 is set, x is shifted left by z >> 9 before conversion to 8.8; for z =
		// 0x1C000 that is 224 px, so x = 35 becomes (35 - 224) << 8.
		if((flags & (1 << 5)) == 0) {
			this.worldX = ((x - (z >> 9)) << 8);
		} else {
			this.worldX = x << 8;
		}
		this.worldY = y << 8;
		this.worldZ = z;
		loadType(spriteTypeId);
		this.scriptBlock = (byte) (spriteScriptBlock & 0xff);
		this.flags = (short) (flags & 0xffff);

		initDefaults();
		// Must follow initDefaults, which sets canTarget back to true.
		if((flags & (1 << 11)) != 0) {
			canTarget = false;
		}
	}


	private void initDefaults() {
		// Depth factor for the tilt shift in update: worldZ 0x1C000 gives (114688 - 32768) / 384 =
		// 213; depths below 0x8000 give negative values and shift the other way.
		parallaxOffset = (worldZ - 0x8000) / 384;
		offsetX = 0;
		offsetY = 0;
		dead = false;
		scriptBase = 0;
		scriptPos = 0;
		repeatCount = 0;
		canTarget = true;
		active = true;
		points = 0;
		hidden = false;
		state = 0;
		loopCounter = 0;
		targetVelY = 0;
		targetVelX = 0;
		velX = 0;
		velY = 0;
	}

	/**
	 * Rebuilds the sprite from its own spriteData row, so a bit 9 sprite returns to its start
	 * position, type and script.
	 */
	private void reset() {
		worldX = (spriteData[dataRow][2] - (spriteData[dataRow][4] >> 9)) << 8;
		worldY = spriteData[dataRow][3] << 8;
		worldZ = spriteData[dataRow][4];

		loadType(spriteData[dataRow][0]);
		scriptBlock = (byte) (spriteData[dataRow][1] & 0xff);
		flags = (short) (spriteData[dataRow][5] & 0xffff);

		initDefaults();
	}

	/**
	 * Empties the list, combo and scroll state; unlike clearList, the sprites' own links are left
	 * in place.
	 */
	public static void resetStatics() {
		clickCount = 0;
		lastClickTime = 0;
		count = 0;
		head = null;
		tail = null;
		scrollDx = 0;
		scrollDy = 0;
	}

	/**
	 * Scripts give speeds relative to facing: for a bit 0 sprite the sign is flipped, so a
	 * positive value moves it left. This sets the target that update eases toward; setVelocityX
	 * sets the speed at once.
	 */
	public void setAccelerationX(int x) {
		if((flags & (1 << 0)) == (1 << 0)) {
			targetVelX = -x;
		} else {
			targetVelX = x;
		}
	}
	public void setVelocityX(int x) {
		if((flags & (1 << 0)) == (1 << 0)) {
			velX = -x;
		} else {
			velX = x;
		}
	}

	/**
	 * Reads five shorts per type (image, srcX, srcY, width, height), so type 3 starts at entry 15;
	 * -1 falls back to type 0. dataOffset is the frame's top-left pixel in the image's row-major
	 * pixel array.
	 */
	public void loadType(int typeId) {
		int dataOff;
		if(typeId == -1) {
			typeId = 0;
		}
		typeIndex = typeId;
		dataOff = typeId * 5;
		imageIndex = (byte) (GameAssets.spriteTable[dataOff++] & 0xff);
		srcX = GameAssets.spriteTable[dataOff++];
		srcY = GameAssets.spriteTable[dataOff++];
		width = GameAssets.spriteTable[dataOff++];
		height = GameAssets.spriteTable[dataOff];

		imageWidth = GameAssets.imageSizes[imageIndex << 1];
		imageHeight = GameAssets.imageSizes[(imageIndex << 1) + 1];
		dataOffset = (srcY * imageWidth) + srcX;
	}

	/**
	 * Flag bit 7 keeps the sprite from moving or being culled. Bit 8 copies the linked sprite's position,
	 * so linked must be set.
	 */
	public void update() {
		if((flags & (1 << 7)) == 0) {
			if((flags & (1 << 8)) == 0) {
				// Velocity eases toward its target by 0x40 per frame in x and 0x80 in y, clamped
				// so it never overshoots: velX 0 toward 0x100 goes 0x40, 0x80, 0xC0, 0x100.
				if(velX > targetVelX) {
					velX -= 0x40;
					if(velX < targetVelX) {
						velX = targetVelX;
					}
				} else if(velX < targetVelX) {
					velX += 0x40;
					if(velX > targetVelX) {
						velX = targetVelX;
					}
				}

				if(velY > targetVelY) {
					velY -= 0x80;
					if(velY < targetVelY) {
						velY = targetVelY;
					}
				} else if(velY < targetVelY) {
					velY += 0x80;
					if(velY > targetVelY) {
						velY = targetVelY;
					}
				}

				worldX += velX;
				worldY += velY;
			} else {
				worldX = linked.worldX;
				worldY = linked.worldY;
				worldZ = linked.worldZ;
			}

			// Kills only while moving outward: below y 0x6000 (96 px) going down, fully above the
			// top going up, or more than 0x3200 (50 px) past the side limit worldZ >> 1 going
			// sideways; for worldZ 0x1C000 that limit is 0xE000, 224 px.
			if((worldY > 0x6000) && (velY > 0) || ((worldY + (height << 8) < 0) && (velY < 0))) {
				kill();
			} else if((worldX + 0x3200 < (-(worldZ >> 1))) && velX < 0) {
				kill();
			} else if((worldX - 0x3200 > (worldZ >> 1)) && velX > 0) {
				kill();
			}
		}

		// scriptBlock -1 means the sprite has no script to run.
		if(scriptBlock != -1) {
			GameScreens.runScript(this);
		}

		// A sprite in state 1 restarts at script block 85 once event bit 0x40 is set.
		if(state == 1) {
			if((GameScreens.eventBits & 0x40) != 0) {
				scriptPos = 0;
				scriptBlock = 85;
				state = 0;
			}
		}

		// Deeper sprites shift further with tilt: parallaxOffset 213 with tilt 0x10000 moves it
		// 213 px left, and world x 0 lands at screen x 64, the middle of the 128 px view. Any
		// overlap with the 128 by 96 area counts as on screen.
		screenX = (worldX >> 8) - (((parallaxOffset * GameScreens.tilt) >> 16)) + 64 - offsetX;
		screenY = (worldY >> 8) - offsetY;
		if((screenX > 128) || (screenY > 96) || (screenX + width < 0) || (screenY + height < 0)) {
			onScreen = false;
		} else {
			onScreen = true;
			if((flags & (1 << 10)) != 0 && canTarget) {
				// The candidate point is the hit box centre, since + binds tighter than >>. It
				// counts only if it lies on the side the player moves toward on each axis, or on
				// either side when that velocity is 0; a centre exactly level with the player on
				// an axis never qualifies.
				tmpDx = (screenX + offsetX + (hitLeft + hitRight >> 1)) - GameScreens.playerX;
				if((GameScreens.velX <= 0 && tmpDx < 0) || (GameScreens.velX >= 0 && tmpDx > 0)) {
					tmpDy = (screenY + offsetY + (hitBottom + hitTop >> 1)) - GameScreens.playerY;
					if((GameScreens.velY <= 0 && tmpDy < 0) || (GameScreens.velY >= 0 && tmpDy > 0)) {
						if(tmpDx * tmpDx + tmpDy * tmpDy < nearestDistSq) {
							nearestTarget = this;
							nearestDistSq = tmpDx * tmpDx + tmpDy * tmpDy;
							nearestDx = tmpDx;
							nearestDy = tmpDy;
						}
					}
				}
			}
		}
	}

	static private int tmpDx;
	static private int tmpDy;

	/**
	 * Without bit 9 the sprite is only marked, and the next updateAll unlinks it; with bit 9 it is
	 * reset and stays in the list.
	 */
	public void kill() {
		if((flags & (1 << 9)) == 0) {
			dead = true;
		} else {
			reset();
		}
	}

	static private int tmpH, tmpW, tmpSrc;
	static private int tmpX, tmpY;

	public void draw(Graphics g, DirectGraphics dg) {
		// Hidden sprites blink, drawn only on odd totalFrames.
		if((!active) || (!onScreen) || (hidden && ((GameScreen.totalFrames & 0x1) == 0))) {
			return;
		}
		// Bit 5 sprites show points as a number instead of an image. Bit 11 sprites are never
		// drawn.
		if((flags & (1 << 5)) != 0) {
			GameScreens.drawNumber(dg, points, 171, screenX, screenY, true);
		} else {
			if((flags & (1 << 11)) != 0) {
				return;
			}

			// drawPixels takes a raw rectangle, so the frame is clipped by hand to 128 by 96 and
			// the source offset adjusted: with tmpY = -3 the top 3 rows are skipped by adding 3 *
			// imageWidth.
			tmpSrc = dataOffset;
			tmpH = height;
			tmpW = width;
			tmpX = screenX;
			tmpY = screenY;

			if(tmpY < 0) {
				tmpH += tmpY;
				tmpSrc += (imageWidth * (-tmpY));
				tmpY = 0;
			}

			if(tmpY > 96 - tmpH) {
				tmpH = 96 - tmpY;
			}
			// Mirrored sprites are drawn flipped, so cutting the right screen edge drops source
			// columns from the left and moves tmpSrc, while cutting the left edge only shortens
			// the width; unmirrored it is the reverse, e.g. tmpX = -5 and width 20 give width 15,
			// source +5, x 0.
			if(tmpX + tmpW > 128) {
				if((flags & (1 << 0)) == 0) {
					tmpW -= ((tmpX + tmpW) - 128);
				} else {
					tmpSrc += (tmpX + tmpW) - 128;
					tmpW -= ((tmpX + tmpW) - 128);
				}
			}
			if(tmpX < 0) {
				if((flags & (1 << 0)) == 0) {
					tmpW += tmpX;
					tmpSrc -= tmpX;
					tmpX = 0;
				} else {
					tmpW += tmpX;
					tmpX = 0;
				}
			}

			if((flags & (1 << 0)) == 0) {
				dg.drawPixels(
						GameAssets.imagePixels[imageIndex],
						true,
						tmpSrc,
						imageWidth,
						tmpX,
						tmpY,
						tmpW,
						tmpH,
						0,
						DirectGraphics.TYPE_USHORT_4444_ARGB);
			} else {
				dg.drawPixels(
						GameAssets.imagePixels[imageIndex],
						true,
						tmpSrc,
						imageWidth,
						tmpX,
						tmpY,
						tmpW,
						tmpH,
						DirectGraphics.FLIP_HORIZONTAL,
						DirectGraphics.TYPE_USHORT_4444_ARGB);
			}

			// hit box outlines for debugging, switched off
			if((0 & ((flags & (1 << 3)) != 0 ? 1 : 0)) != 0) {
				g.setClip(0, 0, 176, 208);
				if(((GameScreens.playerX >= (screenX + offsetX + hitLeft))
						&& (GameScreens.playerX <= (screenX + offsetX + hitRight)))
						&& ((GameScreens.playerY >= (screenY + offsetY + hitTop))
						&& (GameScreens.playerY <= (screenY + offsetY + hitBottom)))) {
					g.setColor(0xff00ff00);
				} else {
					g.setColor(0xffff0000);
				}
				g.drawRect((screenX + offsetX + hitLeft), (screenY + offsetY + hitTop), -hitLeft + hitRight, -hitTop + hitBottom);
				if(((GameScreens.playerX >= (screenX + offsetX + touchLeft))
						&& (GameScreens.playerX <= (screenX + offsetX + touchRight)))
						&& ((GameScreens.playerY >= (screenY + offsetY + touchTop))
						&& (GameScreens.playerY <= (screenY + offsetY + touchBottom)))) {
					g.setColor(0xffff00ff);
				} else {
					g.setColor(0xff0000ff);
				}
				g.drawRect((screenX + offsetX + touchLeft), (screenY + offsetY + touchTop), -touchLeft + touchRight, -touchTop + touchBottom);
				g.setColor(0xff000000);
			}
		}
	}

	/**
	 * Walks from tail, the sprite drawn last, toward head, so the topmost match wins; the list
	 * must not be empty, as tail is read before any test. A bit 11 sprite under the point ends the
	 * search with false, shielding everything below it. The touch box is tried only when the hit
	 * box misses, and a touchBlock of -1 also lets the search go on.
	 */
	public static boolean tryClick(int x, int y) {
		GameSprite spr = tail;
		do {
			if((spr.flags & (1 << 11)) != 0 ||
					(spr.flags & (1 << 3)) != 0 && (spr.flags & (1 << 4)) == 0 && spr.onScreen) {
				if(x >= (spr.screenX + spr.offsetX + spr.hitLeft) && x <= (spr.screenX + spr.offsetX + spr.hitRight)
						&& y >= (spr.screenY + spr.offsetY + spr.hitTop) && y <= (spr.screenY + spr.offsetY + spr.hitBottom)) {
					if((spr.flags & (1 << 11)) != 0) {
						return false;
					}
					// A hitBlock of -1 means no reaction, and the search goes on to lower
					// sprites.
					if(spr.hitBlock != -1) {
						// Saving the script position first lets the handler block return to it,
						// and bit 4 keeps this sprite from taking another click meanwhile.
						spr.returnBlock = spr.scriptBlock;
						spr.returnPos = spr.scriptPos;
						spr.savedRepeatCount = spr.repeatCount;
						spr.scriptBlock = spr.hitBlock;
						spr.scriptPos = 0;
						spr.flags |= (1 << 4);
						// quick successive hits on targets within two seconds give a bonus
						if((spr.flags & (1 << 10)) != 0) {
							// The first target hit sets the count to 1, and each further one
							// within 2000 ms of the last adds one; from the third on, timeLeft
							// gains count - 1, so the third hit adds 2 and the fourth 3. A late
							// hit resets the count to 0.
							if(clickCount == 0) {
								clickCount++;
								lastClickTime = System.currentTimeMillis();
							} else if(lastClickTime + 2000 > System.currentTimeMillis()) {
								lastClickTime = System.currentTimeMillis();
								clickCount++;
								if(clickCount > 2) {
									GameScreens.timeLeft += (clickCount - 1);
									GameScreens.bonusTimer = 0xC;
									GameScreens.bonusSeconds = clickCount - 1;
								}
							} else {
								clickCount = 0;
							}
						} else {
							clickCount = 0;
						}
						return true;
					}
				} else if(((spr.flags & (1 << 11)) != 0 || (spr.flags & (1 << 6)) != 0)
						&& x >= (spr.screenX + spr.offsetX + spr.touchLeft) && x <= (spr.screenX + spr.offsetX + spr.touchRight)
						&& y >= (spr.screenY + spr.offsetY + spr.touchTop) && y <= (spr.screenY + spr.offsetY + spr.touchBottom)) {
					if((spr.flags & (1 << 11)) != 0) {
						return false;
					}
					if(spr.touchBlock != -1) {
						spr.returnBlock = spr.scriptBlock;
						spr.returnPos = spr.scriptPos;
						spr.savedRepeatCount = spr.repeatCount;
						spr.scriptBlock = spr.touchBlock;
						spr.scriptPos = 0;
						spr.flags |= (1 << 4);
						return true;
					}
				}
			}
		} while((spr = spr.prevInList) != null);
		// A click that matches nothing breaks the chain.
		clickCount = 0;
		return false;
	}

	/**
	 * typeId here is a spriteData row, not the image type in column 0, and it becomes dataRow for
	 * reset; spawn takes the position from the caller, spawnDefault from the row.
	 */
	public static GameSprite spawn(int typeId, short x, short y, int z) {
		return addToList(new GameSprite(spriteData[typeId][0], spriteData[typeId][1], x, y, z, spriteData[typeId][5], typeId));
	}

	public static GameSprite spawnDefault(int typeId) {
		return addToList(new GameSprite(spriteData[typeId][0], spriteData[typeId][1], spriteData[typeId][2], spriteData[typeId][3], spriteData[typeId][4], spriteData[typeId][5], typeId));
	}

	/**
	 * Keeps ascending worldZ from head: a new sprite goes after every sprite with equal or lower
	 * worldZ, so among equal depths the newest is drawn last. Bit 5 sprites are always appended at
	 * tail. If head already has a higher worldZ, the loop does not move and the sprite becomes the
	 * new head.
	 */
	public static GameSprite addToList(GameSprite newSprite) {
		if(head == null) {
			head = newSprite;
			tail = newSprite;
		} else {
			GameSprite prev;
			GameSprite next = head;
			prev = next;
			if ((newSprite.flags & (1 << 5)) != 0) {
				while (next != null) {
					prev = next;
					next = next.nextInList;
				}
			} else {
				while (next != null && next.worldZ <= newSprite.worldZ) {
					prev = next;
					next = next.nextInList;
				}
			}
			if (next != head) {
				prev.nextInList = newSprite;
				if (next != null) {
					next.prevInList = newSprite;
				} else {
					tail = newSprite;
				}
			} else {
				next.prevInList = newSprite;
				head = newSprite;
			}
			newSprite.nextInList = next;
			if (head != newSprite) {
				newSprite.prevInList = prev;
			}
		}
		count++;
		return newSprite;
	}

	public static int count;
	public static GameSprite head;
	public static GameSprite tail;

	public static void clearList() {
		for (GameSprite spr = head; spr != null; spr = head) {
			head = spr.nextInList;
			spr.prevInList = null;
			spr.nextInList = null;
		}
		nearestTarget = null;
	}

	/**
	 * Going from head to tail paints higher worldZ over lower; the translate is undone afterwards.
	 */
	public static void drawAll(Graphics g, DirectGraphics dg, int x, int y) {
		g.translate(x, y);
		for (GameSprite spr = head; spr != null; spr = spr.nextInList) {
			spr.draw(g, dg);
		}
		g.translate(-x, -y);
	}

	public static int scrollDx, scrollDy;

	public static void updateAll() {
		nearestTarget = null;
		// Starting at Integer.MAX_VALUE lets the first candidate found in update win.
		nearestDistSq = Integer.MAX_VALUE;

		scrollDx = 0;
		scrollDy = 0;

		GameSprite spr = head;
		GameSprite prev = null;
		// Dead sprites are unlinked when reached and not updated; prev moves only over live
		// sprites, so it is always the last kept node. A sprite killed during this walk goes on
		// the next call. The list must hold at least one sprite.
		do {
			if (spr.dead) {
				if (prev == null) {
					head = spr.nextInList;
				} else {
					prev.nextInList = spr.nextInList;
				}
				if (spr.nextInList != null) {
					spr.nextInList.prevInList = prev;
				} else {
					tail = prev;
				}
				count--;
				spr = spr.nextInList;
			} else {
				spr.update();
				prev = spr;
				spr = spr.nextInList;
			}

		} while (spr != null);



		// When the nearest target is within 32 px on both axes, the view is nudged toward it
		// unless the player is steering away from it. For example dx = -8 gives
		// (-32 + 8) >> 5 = -1.
		if((nearestTarget != null) && (nearestDx > -32) && (nearestDx < 32) && (nearestDy > -32) && (nearestDy < 32)) {
			if ((nearestDx > 0) && (!GameScreens.moveLeft)) {
				scrollDx = 32 - nearestDx;
			} else if((nearestDx < 0) && (!GameScreens.moveRight)) {
				scrollDx = -32 - nearestDx;
			}
			if ((nearestDy > 0) && (!GameScreens.moveUp)) {
				scrollDy = 32 - nearestDy;
			} else if((nearestDy < 0) && (!GameScreens.moveDown)) {
				scrollDy = -32 - nearestDy;
			}
			// The shift rounds toward minus infinity, so dx = 8 gives (32 - 8) >> 5 = 0.
			scrollDx = scrollDx >> 5;
			scrollDy = scrollDy >> 5;

			if((nearestDx > 0) && (scrollDx > nearestDx)) {
				scrollDx = nearestDx;
			}
			if((nearestDx < 0) && (scrollDx < nearestDx)) {
				scrollDx = nearestDx;
			}
			if((nearestDy > 0) && (scrollDy > nearestDy)) {
				scrollDy = nearestDy;
			}
			if((nearestDy < 0) && (scrollDy < nearestDy)) {
				scrollDy = nearestDy;
			}
		}
	}

	/**
	 * Rows are addressed by index from spawn, spawnDefault and reset. Flags 1544 set bits 3, 9 and
	 * 10; 1545 adds mirror bit 0.
	 */
	private static final int[][] spriteData =  {
			// typeId, scriptBlock, x, y, worldZ, flags
			{155, -1, 0, 0, 0x14000, 128},
			{156, -1, 0, 29, 0x16000, 128},
			{157, -1, 0, 35, 0x18800, 0x80},

			{157, -1, 134, 35, 0x18800, 0x81},

			{157, -1, 268, 35, 0x18800, 0x80},
			{158, -1, 165, 49, 0x18800, 128},
			{159, -1, 0, 62, 0x1C000, 128},
			{160, -1, 0, 50, 0x1C000, 128},
			{161, -1, 276, 47, 0x1C000, 128},
			{162, -1, 0, 36, 0x1C000, 128},
			{163, -1, 25, 0, 0x1C000, 128},
			{164, -1, 54, 24, 0x1C000, 128},
			{165, -1, 106, 39, 0x1C000, 128},
			{166, -1, 230, 46, 0x1C000, 128},
			{167, -1, 96, 47, 0x1C000, 128},
			{168, -1, 108, 31, 0x1C000, 128},
			{169, -1, 118, 21, 0x1C000, 128},
			{-1, 3, -20, 30, 0x1FFFF, 1544},
			{-1, 7, -20, 20, 0x1C001, 1544},
			{-1, 11, -20, 10, 0x18801, 1544},
			{-1, 77, -20, 10, 0x16001, 1544},
			{-1, 3, 412, 30, 0x1FFFF, 1545},
			{-1, 7, 360, 20, 0x1C001, 1545},
			{-1, 11, 290, 10, 0x18801, 1545},
			{-1, 77, 240, 10, 0x16001, 1545},
			{-1, 13, 149, 155, 0x20080, 8},
			{-1, 15, 35, 57, 0x1C000, 72 | 128},
			{-1, 21, 172, 80, 0x1C000, 72 | 128},
			{-1, 26, 55, 40, 0x1C000, 136},
			{-1, 28, 96, 60, 0x1C000, 136},
			{-1, 30, 47, 65, 0x1C000, 136},
			{-1, 32, 170, 47, 0x1C000, 136},
			{-1, 34, 308, 44, 0x1C000, 72},
			{-1, 37, -168, 50, 0x1C000, 72 | 128},
			{-1, 39, 49, 65, 0x1C000, 128},
			{-1, 40, 70, 48, 0x1C002, 136},
			{-1, 42, 171, 31, 0x1C000, 136},
			{-1, 45, 261, 76, 0x1C000, 136},
			{-1, 47, 225, 74, 0x1C000, 72},
			{-1, 50, 64, 27, 0x1C000, 136},
			{-1, 56, 276, 80, 0x18800, 136},
			{-1, 57, 85, 52, 0x1C000, 136},
			{-1, 58, 226, 107, 0x18800, 1032},
			{-1, 60, 520, 75, 0x1C000, 136},
			{-1, 62, 691, 136, 0x1C000, 136},
			{-1, 66, 412, 20, 0x18800, 1544},
			{-1, 80, 144, 108, 0x1C000, 1545},
			{-1, 80, -6, 97, 0x1C000, 1544},
			{-1, 84, 74, -20, 0x1C002, 0}

	};
}
