/*
 * Keeps the scene's sprites in one doubly linked list ordered by depth, with positions in fixed
 * point carrying 8 fractional bits. spawn and spawnFromData build sprites from rows of spriteData,
 * and addToList inserts them. updateAll walks the list from head to tail, unlinking flagged
 * sprites and calling update on the rest; update moves each sprite, runs its script through
 * MoorhenGame.runScript, projects it to the screen and records the nearest qualifying sprite.
 * paintAll draws in the same head-to-tail order, and hitTest walks from tail to head so the sprite
 * drawn last is tested first.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite {

	/**
	 * Screen position in pixels, recomputed by update from posX and posY, depthScale,
	 * MoorhenGame.tiltX and the scroll offsets.
	 */
	public int screenX;
	public int screenY;
	/**
	 * Fixed-point position: the pixel value shifted left by 8, so 256 is one pixel; velX and velY
	 * use the same units per update.
	 */
	public int posX;
	public int posY;
	/**
	 * Sprites without 0x20 that have a larger depth sort later in the list, so they are drawn over
	 * smaller depths and tested first by hitTest.
	 */
	public int depth;
	public int depthScale;
	public int velX;
	public int velY;
	public int targetVelX;
	public int targetVelY;
	public short scrollOffsetX;
	public short scrollOffsetY;
	/**
	 * Hit and attack box edges are offsets from screenX + scrollOffsetX and screenY +
	 * scrollOffsetY.
	 */
	public short hitLeft;
	public short hitRight;
	public short hitTop;
	public short hitBottom;
	public short attackLeft;
	public short attackRight;
	public short attackTop;
	public short attackBottom;
	/**
	 * Bits used in this class: 0x1 mirrors velocity and image, 0x8 makes the hit box testable,
	 * 0x10 marks a sprite already hit, 0x20 draws animFrame as a number, 0x40 enables the attack
	 * box, 0x80 skips movement, 0x100 follows parentSprite, 0x200 respawns instead of being
	 * removed, 0x400 joins the nearest search and combos, and 0x800 starts inactive and blocks
	 * hitTest.
	 */
	protected short flags;
	public byte state;
	public byte stateTimer;
	public short srcX;
	public short srcY;
	public short frameWidth;
	public short frameHeight;
	public byte frameIndex;
	public int typeIndex;
	public boolean visible;
	public boolean active;
	public boolean removeFlag;
	public boolean onScreen;
	public boolean hideWhenPaused;
	public byte animId;
	public byte animCurrent;
	public byte animTimer;
	public byte animSaved;
	public byte animPrevId;
	public byte animPrevTimer;
	public byte animPrevSaved;
	public byte animFrame;
	public byte hitAnimId;
	public byte attackAnimId;
	public Sprite prevSprite;
	/**
	 * nextSprite points toward larger depth and the tail, prevSprite toward the head.
	 */
	public Sprite nextSprite;
	public Sprite parentSprite;
	/**
	 * The spriteData row this sprite was built from, used by respawn.
	 */
	private int dataIndex;
	/**
	 * Results of the last updateAll: the nearest sprite, its squared distance and its offsets from
	 * the player.
	 */
	public static Sprite nearestSprite;
	public static int nearestDistSq;
	public static int nearestDx;
	public static int nearestDy;
	/**
	 * Time of the last counted combo hit, and the number of hits counted within 2000 ms of each
	 * other.
	 */
	private static long comboTime;
	private static short comboCount;
	public static int spriteCount;
	public static Sprite headSprite;
	public static Sprite tailSprite;
	/**
	 * Nudge toward the nearest sprite, computed at the end of updateAll; it is 0 when no sprite is
	 * in range.
	 */
	public static int shiftX;
	public static int shiftY;
	private static int hitDx;
	private static int hitDy;
	private static int clipHeight;
	private static int clipWidth;
	private static int drawDx;
	private static int drawDy;
	private static int drawSrcX;
	private static int drawSrcY;

	// Each row: type, animation script, x, y, depth, flags
	private static final int[][] spriteData = {
			{ 361, -1, 0, 0, 0x14000, 0x80 },
			{ 362, -1, 0, 29, 0x16000, 0x80 },
			{ 363, -1, 0, 35, 0x18800, 0x80 },
			{ 363, -1, 134, 35, 0x18800, 0x81 },
			{ 363, -1, 268, 35, 0x18800, 0x80 },
			{ 364, -1, 165, 49, 0x18800, 0x80 },
			{ 365, -1, 0, 62, 0x1C000, 0x80 },
			{ 366, -1, 0, 50, 0x1C000, 0x80 },
			{ 367, -1, 276, 47, 0x1C000, 0x80 },
			{ 368, -1, 0, 36, 0x1C000, 0x80 },
			{ 369, -1, 25, 0, 0x1C000, 0x80 },
			{ 370, -1, 54, 24, 0x1C000, 0x80 },
			{ 371, -1, 106, 39, 0x1C000, 0x80 },
			{ 372, -1, 230, 46, 0x1C000, 0x80 },
			{ 373, -1, 96, 47, 0x1C000, 0x80 },
			{ 374, -1, 108, 31, 0x1C000, 0x80 },
			{ 375, -1, 118, 21, 0x1C000, 0x80 },
			{ -1, 3, -20, 30, 0x1FFFF, 0x608 },
			{ -1, 7, -20, 20, 0x1C001, 0x608 },
			{ -1, 11, -20, 10, 0x18801, 0x608 },
			{ -1, 77, -20, 10, 0x16001, 0x608 },
			{ -1, 3, 412, 30, 0x1FFFF, 0x609 },
			{ -1, 7, 360, 20, 0x1C001, 0x609 },
			{ -1, 11, 290, 10, 0x18801, 0x609 },
			{ -1, 77, 240, 10, 0x16001, 0x609 },
			{ -1, 13, 149, 155, 0x20080, 0x08 },
			{ -1, 15, 35, 57, 0x1C000, 0xc8 },
			{ -1, 21, 172, 80, 0x1C000, 0xc8 },
			{ -1, 26, 55, 40, 0x1C000, 0x88 },
			{ -1, 28, 96, 60, 0x1C000, 0x88 },
			{ -1, 30, 47, 65, 0x1C000, 0x88 },
			{ -1, 32, 170, 47, 0x1C000, 0x88 },
			{ -1, 34, 308, 44, 0x1C000, 0x48 },
			{ -1, 37, 28, 25, 0x1C000, 0xc8 },
			{ -1, 39, 49, 65, 0x1C000, 0x80 },
			{ -1, 40, 70, 48, 0x1C002, 0x88 },
			{ -1, 42, 171, 31, 0x1C000, 0x88 },
			{ -1, 45, 261, 76, 0x1C000, 0x88 },
			{ -1, 47, 225, 74, 0x1C000, 0x48 },
			{ -1, 50, 64, 27, 0x1C000, 0x88 },
			{ -1, 56, 276, 80, 0x18800, 0x88 },
			{ -1, 57, 85, 52, 0x1C000, 0x88 },
			{ -1, 58, 211, 54, 0x18800, 0x408 },
			{ -1, 60, 520, 75, 0x1C000, 0x88 },
			{ -1, 62, 691, 136, 0x1C000, 0x88 },
			{ -1, 66, 412, 20, 0x18800, 0x608 },
			{ -1, 80, 184, 54, 0x1C000, 0x609 },
			{ -1, 80, 109, 48, 0x1C000, 0x608 },
			{ -1, 84, 74, -20, 0x1C002, 0 }
	};

	public Sprite(final int spriteType, final int animId, final int posX,
			final int posY, final int depth, final int flags, final int dataIndex) {
		this.dataIndex = dataIndex;
		// Unless 0x20 is set, x is moved left by depth >> 9 before scaling, because shifts bind
		// looser than minus and this reads as (posX - (depth >> 9)) << 8. For row 0, depth 0x14000
		// gives 160, so posX 0 becomes -40960.
		if ((flags & 0x20) == 0) {
			this.posX = posX - (depth >> 9) << 8;
		} else {
			this.posX = posX << 8;
		}
		this.posY = posY << 8;
		this.depth = depth;
		setType(spriteType);
		// A table value of -1 stays -1 through the byte cast, and update treats -1 as no script.
		animCurrent = (byte) (animId & 0xFF);
		this.flags = (short) (flags & 0xFFFF);
		resetState();
		// This check comes after resetState, which sets active true, so 0x800 sprites start
		// inactive.
		if ((flags & 0x800) != 0) {
			this.active = false;
		}
	}

	private void resetState() {
		// Parallax factor: depth 0x1C000 gives (114688 - 32768) / 384 = 213, and depth 0x8000
		// gives 0.
		this.depthScale = (this.depth - 32768) / 384;
		this.scrollOffsetX = 0;
		this.scrollOffsetY = 0;
		this.removeFlag = false;
		this.animId = 0;
		this.animTimer = 0;
		this.animSaved = 0;
		this.active = true;
		this.visible = true;
		this.animFrame = 0;
		this.hideWhenPaused = false;
		this.state = 0;
		this.stateTimer = 0;
		this.velX = 0;
		this.targetVelX = 0;
		this.velY = 0;
		this.targetVelY = 0;
	}

	/**
	 * Puts the sprite back at its spriteData row and always applies the depth offset to x; it does
	 * not clear active afterwards, so a respawned 0x800 row stays active.
	 */
	private void respawn() {
		this.posX = spriteData[this.dataIndex][2]
				- (spriteData[this.dataIndex][4] >> 9) << 8;
		this.posY = spriteData[this.dataIndex][3] << 8;
		this.depth = spriteData[this.dataIndex][4];
		setType(spriteData[this.dataIndex][0]);
		animCurrent = (byte) (spriteData[this.dataIndex][1] & 0xFF);
		flags = (short) (spriteData[this.dataIndex][5] & 0xFFFF);
		resetState();
	}

	public static void clearAll() {
		comboCount = 0;
		comboTime = 0;
		spriteCount = 0;
		headSprite = null;
		tailSprite = null;
		shiftY = 0;
		shiftX = 0;
	}

	public void setTargetVelX(final int targetVelX) {
		// On sprites with 0x1 the horizontal speeds are stored negated, so callers give speeds in
		// the sprite's facing direction.
		if ((this.flags & 0x1) == 1) {
			this.targetVelX = -targetVelX;
		} else {
			this.targetVelX = targetVelX;
		}
	}

	public void setVelX(final int velX) {
		if ((this.flags & 0x1) == 1) {
			this.velX = -velX;
		} else {
			this.velX = velX;
		}
	}

	public void setType(int type) {
		if (type == -1)
			type = 0;
		this.typeIndex = type;
		// Each type owns five frameData entries: image index, source x, source y, width and
		// height. Type 361 reads entries 1805 to 1809.
		int i = type * 5;
		this.frameIndex = (byte) (GameResources.frameData[i++] & 0xFF);
		this.srcX = GameResources.frameData[i++];
		this.srcY = GameResources.frameData[i++];
		this.frameWidth = GameResources.frameData[i++];
		this.frameHeight = GameResources.frameData[i++];
	}

	public void update() {
		// Sprites with 0x80 skip easing, movement and the off-screen check, but they still run
		// scripts and projection.
		if ((flags & 0x80) == 0) {
			if ((flags & 0x100) == 0) {
				// velX eases toward targetVelX by 64 (a quarter pixel) per update and velY by 128,
				// clamped so neither passes its target. Example: velX 0 aiming at 100 becomes 64,
				// then 100.
				if (this.velX > this.targetVelX) {
					this.velX -= 64;
					if (this.velX < this.targetVelX)
						this.velX = this.targetVelX;
				} else if (this.velX < this.targetVelX) {
					this.velX += 64;
					if (this.velX > this.targetVelX)
						this.velX = this.targetVelX;
				}
				if (this.velY > this.targetVelY) {
					this.velY -= 128;
					if (this.velY < this.targetVelY)
						this.velY = this.targetVelY;
				} else if (this.velY < this.targetVelY) {
					this.velY += 128;
					if (this.velY > this.targetVelY)
						this.velY = this.targetVelY;
				}
				this.posX += this.velX;
				this.posY += this.velY;
			} else {
				// With 0x100 the sprite copies its parent's position and depth on every update, so
				// parentSprite must be set.
				this.posX = this.parentSprite.posX;
				this.posY = this.parentSprite.posY;
				this.depth = this.parentSprite.depth;
			}
			// Leaving in the direction of travel removes or respawns the sprite: top below 96 px
			// (24576) moving down, bottom above 0 moving up, or more than 50 px (12800) past depth
			// >> 1 sideways. At depth 0x1C000 a leftward sprite goes once posX drops below -70144,
			// about x -274.
			if ((this.posY > 24576 && this.velY > 0)
					|| (this.posY + (this.frameHeight << 8) < 0 && this.velY < 0))
				markForRemoval();
			else if (this.velX < 0
					&& this.posX + 12800 < -(this.depth >> 1))
				markForRemoval();
			else if (this.velX > 0
					&& this.posX - 12800 > (this.depth >> 1))
				markForRemoval();
		}
		if (this.animCurrent != -1)
			MoorhenGame.runScript(this);
		// A sprite in state 1 restarts on script 85 when bit 0x40 of MoorhenGame.buttonFlags is
		// set.
		if (state == 1 && (MoorhenGame.buttonFlags & 0x40) != 0) {
			this.animTimer = 0;
			this.animCurrent = 85;
			this.state = 0;
		}
		// Deeper sprites shift further with tilt because depthScale * tiltX is shifted right by
		// 16; the 64 puts x 0 at the middle of a 128-pixel-wide screen.
		this.screenX = (this.posX >> 8) - (this.depthScale * MoorhenGame.tiltX >> 16)
				+ 64
				- this.scrollOffsetX;
		this.screenY = (this.posY >> 8) - this.scrollOffsetY;
		// Counts as on screen when it at least touches the 128 by 96 area.
		if (this.screenX <= 128 && this.screenY <= 96
				&& this.screenX + this.frameWidth >= 0
				&& this.screenY + this.frameHeight >= 0) {
			this.onScreen = true;
			// Only active 0x400 sprites compete. A sprite counts when its hit box centre lies on
			// the side the player is moving toward, or on either side when that velocity is 0, but
			// never when the offset is exactly 0.
			if ((this.flags & 0x400) != 0 && this.active) {
				hitDx = this.screenX + this.scrollOffsetX
						+ (this.hitLeft + this.hitRight >> 1)
						- MoorhenGame.playerX;
				if ((MoorhenGame.velX <= 0 && hitDx < 0)
						|| (MoorhenGame.velX >= 0 && hitDx > 0)) {
					hitDy = this.screenY + this.scrollOffsetY
							+ (this.hitBottom + this.hitTop >> 1)
							- MoorhenGame.playerY;
					if ((MoorhenGame.velY <= 0 && hitDy < 0)
							|| (MoorhenGame.velY >= 0 && hitDy > 0))
						if (hitDx * hitDx + hitDy * hitDy < nearestDistSq) {
							nearestSprite = this;
							nearestDistSq = hitDx * hitDx + hitDy * hitDy;
							nearestDx = hitDx;
							nearestDy = hitDy;
						}
				}
			}
		} else {
			this.onScreen = false;
		}
	}

	public void markForRemoval() {
		// Sprites with 0x200 go back to their table row instead of being unlinked.
		if ((flags & 0x200) == 0) {
			removeFlag = true;
			return;
		} else {
			respawn();
			return;
		}
	}

	public void paint(final Graphics g) {
		if (!this.visible)
			return;
		// hideWhenPaused sprites are skipped on even frame counts, so they are drawn every other
		// frame.
		if (this.hideWhenPaused && (GameCanvas.frameCounter & 1) == 0)
			return;
		if (!this.active || !this.onScreen)
			return;
		if ((this.flags & 0x20) != 0) {
			byte frame = this.animFrame;
			int x = this.screenX;
			int y = this.screenY;
			MoorhenGame.drawNumber(g, frame, 377, x, y, true);
		} else {
			clipHeight = this.frameHeight;
			drawDx = this.screenX - this.srcX;
			drawDy = this.screenY - this.srcY;
			drawSrcX = this.srcX;
			drawSrcY = this.srcY;
			// clipWidth holds the top y of the visible part. A sprite that starts above 0 has the
			// overhang cut from clipHeight, and one that reaches past y 96 is cut there. screenY
			// -5 with height 20 gives top 0 and height 15, and screenY 90 gives height 6.
			clipWidth = this.screenY;
			if (clipWidth < 0) {
				clipHeight -= -this.screenY;
				clipWidth = 0;
				drawSrcY -= -this.screenY;
			}
			if (clipWidth > 96 - clipHeight)
				clipHeight = 96 - clipWidth;
			g.setClip(this.screenX, clipWidth, this.frameWidth, clipHeight);
			// Mirrored sprites use the next image slot, frameIndex + 1; anchor 20 is Graphics.TOP
			// | Graphics.LEFT.
			if ((this.flags & 0x1) == 0)
				g.drawRegion(GameResources.images[this.frameIndex],
						srcX, srcY, frameWidth, frameHeight, 0,
						this.screenX, this.screenY, 20);
			else
				g.drawRegion(GameResources.images[this.frameIndex + 1],
						srcX, srcY, frameWidth, frameHeight, 0,
						this.screenX, this.screenY, 20);
			// Hit box debug overlay, always disabled
			if ((0 & ((flags & 0x8) != 0 ? 1 : 0)) != 0) {
				g.setClip(0, 0, 176, 208);
				if (MoorhenGame.playerX >= this.screenX + this.scrollOffsetX
						+ this.hitLeft
						&& MoorhenGame.playerX <= this.screenX + this.scrollOffsetX
								+ this.hitRight
						&& MoorhenGame.playerY >= this.screenY + this.scrollOffsetY
								+ this.hitTop
						&& MoorhenGame.playerY <= this.screenY + this.scrollOffsetY
								+ this.hitBottom)
					g.setColor(0xFF00FF00);
				else
					g.setColor(0xFFFF0000);
				g.drawRect(this.screenX + this.scrollOffsetX + this.hitLeft,
						this.screenY + this.scrollOffsetY + this.hitTop,
						-this.hitLeft + this.hitRight, -this.hitTop
								+ this.hitBottom);
				if (MoorhenGame.playerX >= this.screenX + this.scrollOffsetX
						+ this.attackLeft
						&& MoorhenGame.playerX <= this.screenX + this.scrollOffsetX
								+ this.attackRight
						&& MoorhenGame.playerY >= this.screenY + this.scrollOffsetY
								+ this.attackTop
						&& MoorhenGame.playerY <= this.screenY + this.scrollOffsetY
								+ this.attackBottom)
					g.setColor(0xFFFF00FF);
				else
					g.setColor(0xFF0000FF);
				g.drawRect(this.screenX + this.scrollOffsetX + this.attackLeft,
						this.screenY + this.scrollOffsetY + this.attackTop,
						-this.attackLeft + this.attackRight, -this.attackTop
								+ this.attackBottom);
				g.setColor(0xFF000000);
			}
		}
	}

	public static boolean hitTest(final int x, final int y) {
		// Testing starts at the tail so the sprite drawn on top comes first, and the first sprite
		// that takes the hit ends the search.
		Sprite spr = tailSprite;
		do {
			// Candidates are 0x800 sprites, or on-screen 0x8 sprites that have not been hit yet
			// (no 0x10).
			if ((spr.flags & 0x800) != 0
					|| ((spr.flags & 0x8) != 0 && (spr.flags & 0x10) == 0 && spr.onScreen))
				if (x >= spr.screenX + spr.scrollOffsetX + spr.hitLeft
						&& x <= spr.screenX + spr.scrollOffsetX + spr.hitRight
						&& y >= spr.screenY + spr.scrollOffsetY + spr.hitTop
						&& y <= spr.screenY + spr.scrollOffsetY + spr.hitBottom) {
					// A point inside a 0x800 sprite's hit or attack box stops the search with
					// false, shielding the sprites under it.
					if ((spr.flags & 0x800) != 0)
						return false;
					// Saves the running script state in the animPrev fields, starts the hit script
					// and sets 0x10 so this sprite cannot be hit again. With hitAnimId -1 the
					// search goes on to the next sprite.
					if (spr.hitAnimId != -1) {
						spr.animPrevId = spr.animCurrent;
						spr.animPrevTimer = spr.animTimer;
						spr.animPrevSaved = spr.animSaved;
						spr.animCurrent = spr.hitAnimId;
						spr.animTimer = 0;
						spr.flags |= 0x10;
						// Combos count only 0x400 hits: the first hit sets the count to 1, each
						// next hit within 2000 ms adds one, and from the third hit the bonus is
						// count - 1, so a third hit adds 2 to MoorhenGame.timeLeft. A hit after a
						// longer gap resets the count to 0 without counting itself.
						if ((spr.flags & 0x400) != 0) {
							if (comboCount == 0) {
								comboCount++;
								comboTime = System.currentTimeMillis();
							} else if (comboTime + 2000L > System
									.currentTimeMillis()) {
								comboTime = System.currentTimeMillis();
								comboCount++;
								if (comboCount > 2) {
									MoorhenGame.timeLeft += comboCount - 1;
									MoorhenGame.bonusTimer = 12;
									MoorhenGame.pendingBonus = comboCount - 1;
								}
							} else {
								comboCount = 0;
							}
						} else {
							comboCount = 0;
						}
						return true;
					}
				} else if (((spr.flags & 0x800) != 0)
						|| (spr.flags & 0x40) != 0) {
					if (x >= spr.screenX + spr.scrollOffsetX + spr.attackLeft
							&& x <= spr.screenX + spr.scrollOffsetX
							+ spr.attackRight
							&& y >= spr.screenY + spr.scrollOffsetY
							+ spr.attackTop
							&& y <= spr.screenY + spr.scrollOffsetY
							+ spr.attackBottom) {
						if ((spr.flags & 0x800) != 0)
							return false;
						if (spr.attackAnimId != -1) {
							spr.animPrevId = spr.animCurrent;
							spr.animPrevTimer = spr.animTimer;
							spr.animPrevSaved = spr.animSaved;
							spr.animCurrent = spr.attackAnimId;
							spr.animTimer = 0;
							spr.flags |= 0x10;
							return true;
						}
					}
				}
			spr = spr.prevSprite;
		} while (spr != null);
		// A miss on every sprite also ends any combo.
		comboCount = 0;
		return false;
	}

	public static Sprite spawn(final int type, final short posX,
			final short posY, final int depth) {
		// Takes the row's type, script and flags but the caller's position and depth; dataIndex is
		// still the row, so a respawn returns the sprite to the table position.
		final Sprite spr = new Sprite(spriteData[type][0], spriteData[type][1],
				posX, posY, depth, spriteData[type][5], type);
		return addToList(spr);
	}

	public static Sprite spawnFromData(final int type) {
		final Sprite spr = new Sprite(spriteData[type][0], spriteData[type][1],
				spriteData[type][2], spriteData[type][3], spriteData[type][4],
				spriteData[type][5], type);
		return addToList(spr);
	}

	public static Sprite addToList(final Sprite spr) {
		if (headSprite == null) {
			headSprite = spr;
			tailSprite = spr;
		} else {
			Sprite s = headSprite;
			Sprite prev = s;
			// Sprites with 0x20 go to the end regardless of depth. Others go after every sprite of
			// lower or equal depth, so sprites of equal depth keep their insertion order.
			if ((spr.flags & 0x20) != 0)
				while (s != null) {
					prev = s;
					s = s.nextSprite;
				}
			else
				while (s != null && s.depth <= spr.depth) {
					prev = s;
					s = s.nextSprite;
				}
			// s is the first node after the insertion point; if it is still the head, the new
			// sprite goes in front of it and becomes the head.
			if (s != headSprite) {
				prev.nextSprite = spr;
				if (s != null)
					s.prevSprite = spr;
				else
					tailSprite = spr;
			} else {
				s.prevSprite = spr;
				headSprite = spr;
			}
			spr.nextSprite = s;
			if (headSprite != spr)
				spr.prevSprite = prev;
		}
		spriteCount++;
		return spr;
	}

	public static void clearList() {
		// Unlinks every node so no sprite keeps the others reachable; tailSprite and spriteCount
		// are reset by clearAll, not here.
		Sprite sp = headSprite;
		while (sp != null) {
			headSprite = sp.nextSprite;
			sp.prevSprite = null;
			sp.nextSprite = null;
			sp = headSprite;
		}
		nearestSprite = null;
	}

	public static void paintAll(final Graphics g, final int x, final int y) {
		// The translation by (x, y) covers the whole pass and is undone afterwards.
		g.translate(x, y);
		Sprite spr = headSprite;
		while (spr != null) {
			spr.paint(g);
			spr = spr.nextSprite;
		}
		g.translate(-x, -y);
	}

	public static void updateAll() {
		nearestSprite = null;
		nearestDistSq = 0x7FFFFFFF;
		shiftY = 0;
		shiftX = 0;
		Sprite spr = headSprite;
		Sprite prev = null;
		// prev tracks the last kept sprite so a flagged sprite can be spliced out. A sprite
		// flagged by its own update stays until the next pass reaches it.
		do {
			if (spr.removeFlag) {
				if (prev == null)
					headSprite = spr.nextSprite;
				else
					prev.nextSprite = spr.nextSprite;
				if (spr.nextSprite != null)
					spr.nextSprite.prevSprite = prev;
				else
					tailSprite = prev;
				spriteCount--;
				spr = spr.nextSprite;
			} else {
				spr.update();
				prev = spr;
				spr = spr.nextSprite;
			}
		} while (spr != null);
		if (nearestSprite != null) {
			// The shift applies only when the nearest sprite is within 32 px on both axes and the
			// player is not holding the key away from it. The value is 32 minus the offset,
			// shifted right by 5: dx 8 gives 24 >> 5 = 0, and dx -8 gives -24 >> 5 = -1, because
			// the shift rounds toward minus infinity.
			if (nearestDx > -32 && nearestDx < 32 && nearestDy > -32
					&& nearestDy < 32) {
				if (nearestDx > 0 && !MoorhenGame.leftHeld)
					shiftX = 32 - nearestDx;
				else if (nearestDx < 0 && !MoorhenGame.rightHeld)
					shiftX = -32 - nearestDx;
				if (nearestDy > 0 && !MoorhenGame.upHeld)
					shiftY = 32 - nearestDy;
				else if (nearestDy < 0 && !MoorhenGame.downHeld)
					shiftY = -32 - nearestDy;
				shiftX >>= 5;
				shiftY >>= 5;
				// The result is then capped at the offset itself, so the shift never carries past
				// the sprite.
				if (nearestDx > 0 && shiftX > nearestDx)
					shiftX = nearestDx;
				if (nearestDx < 0 && shiftX < nearestDx)
					shiftX = nearestDx;
				if (nearestDy > 0 && shiftY > nearestDy)
					shiftY = nearestDy;
				if (nearestDy < 0 && shiftY < nearestDy)
					shiftY = nearestDy;
			}
		}
	}
}
