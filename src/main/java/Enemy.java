/*
 * Runs one enemy of three kinds. Its stats scale with a level read from the shared stats array,
 * and its sprite tables load from a resource file. Each update advances the animation, picks a
 * behaviour state, then applies hits, the flash countdown and death blinking. Enemy and Hero
 * change each other's state, position and the shared stats array directly. Enemy x is a world
 * position, and subtracting hero.scrollX gives its screen position.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Enemy extends Sprite {
	private GameCanvas screen;
	private short[][] parts2;
	private short[][][][] frames2;
	public Image image;
	public Hero hero;
	public int kind;
	/**
	 * Pixels moved per tick in state 1; an unblocked hit also scrolls the hero back by twice this.
	 */
	private int speed = 4;
	/**
	 * Counts down one per update after a hero state 4 or 6 finishes; while positive, render draws
	 * effect cells and hero hits take extra hp.
	 */
	public int flashTimer = 0;
	/**
	 * Visibility toggles left once hp reaches 0: starting at 12 gives 13 toggles, so the enemy
	 * ends hidden.
	 */
	public int blinkCount = 12;
	private boolean visible = true;
	public int stunTimer = 0;
	public int hp;
	public int damage;
	public int attackReach;
	public int level;
	public int startHp;
	public int maxHp;
	/**
	 * ticks and hitTicks are reset as soon as they pass 0, so the steps they gate run on every
	 * update.
	 */
	private int ticks;
	private int hitTicks;

	public Enemy(GameCanvas screen, Image image, Hero hero, int kind) {
		this.screen = screen;
		this.image = image;
		this.kind = kind;
		this.hero = hero;
		this.screenWidth = 240;
		this.screenHeight = 320;
		// Enemies start 30 pixels in from the right edge; y is not set here.
		this.x = this.screenWidth - 30;

		// loadData must run before setFrameCount, since frames2 is filled there.
		this.loadData();
		this.state = 0;
		this.frame = 0;
		this.setFrameCount(this.frames2[this.state].length);
		this.facing = 1;
	}

	private void loadData() {
		// Level is capped at 18. For example, kind 0 at level 10 gives hp 64, damage 17 and reach
		// 8.
		this.level = this.screen.stats[2];
		if (this.level >= 18) {
			this.level = 18;
		}

		switch (this.kind) {
		case 0:
			this.loadSprite("/spider.pro");
			this.hp = 24 + 4 * this.level;
			this.damage = 12 + (this.level / 2);
			this.attackReach = 6 + (this.level / 4);

			this.startHp = this.hp;
			this.maxHp = this.hp;
			break;
		case 1:
			this.loadSprite("/boar.pro");
			this.hp = 10 + 4 * this.level;
			this.damage = 6 + (this.level / 2);
			this.attackReach = 2 + (this.level / 4);

			this.startHp = this.hp;
			this.maxHp = this.hp;
			break;
		case 2:
			this.loadSprite("/boss.pro");
			this.hp = 56 + 4 * this.level;
			this.damage = 26 + (this.level / 2);
			this.attackReach = 6 + (this.level / 4);

			this.startHp = this.hp;
			this.maxHp = this.hp;
			break;
		default:
			System.out.println("Enemy init() cuowu");
		}
	}

	/**
	 * With limit 0 the frame advances on every call. Past frameCount it wraps to 0 and switches to
	 * newState, which is how states 1 and 2 fall back to 0 after one pass.
	 */
	private void animate(int limit, int newState) {
		++this.tickCounter;
		if (this.tickCounter > limit) {
			++this.animFrame;
			this.tickCounter = 0;
		}

		if (this.animFrame >= this.frameCount) {
			this.animFrame = 0;
			if (this.state != newState) {
				this.state = newState;
			}
		}

		this.frame = this.animFrame;
	}

	public final void update() {
		// State 3 is skipped because think steps its frames and returns it to 0 itself.
		if (this.state != 3)
			this.animate(0, 0);

		this.think();
		this.updateStatus();
		// A state change in think leaves frameCount stale, so it is refreshed here, which also
		// restarts the frame at 0.
		if (this.frameCount != this.frames2[this.state].length) {
			this.setFrameCount(this.frames2[this.state].length);
		}
	}

	public final void render(Graphics graphics) {
		if (this.visible) {
			// Kinds 0 and 1 draw two shadowImage copies, at -4 and +10; other kinds draw one.
			if (this.kind != 0 && this.kind != 1) {
				graphics.drawImage(this.screen.shadowImage, this.x
						- this.hero.scrollX, this.y + 2, Graphics.HCENTER
						| Graphics.BOTTOM);
			} else {
				graphics.drawImage(this.screen.shadowImage, this.x
						- this.hero.scrollX - 4, this.y + 1, Graphics.HCENTER
						| Graphics.BOTTOM);
				graphics.drawImage(this.screen.shadowImage, this.x
						- this.hero.scrollX + 10, this.y + 1, Graphics.HCENTER
						| Graphics.BOTTOM);
			}

			this.drawFrame(graphics, this.image, this.x - this.hero.scrollX,
					this.y, this.state, this.frame, this.parts2, this.frames2);
			if (this.flashTimer > 0) {
				// effectImages[0] holds 25-pixel cells, and flashTimer % 3 cycles through cells 0
				// to 2 above the enemy.
				graphics.setClip(this.x - this.hero.scrollX - 10, this.y - 31
						- 5, 25, 31);
				graphics.drawImage(this.screen.effectImages[0], this.x - 10
						- this.hero.scrollX - this.flashTimer % 3 * 25, this.y
						- 31 - 5, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			}

			// The stun effect is a 34 by 28 window of effectImages[1] drawn up and to the left of
			// the enemy.
			if (this.stunTimer > 0) {
				graphics.setClip(this.x - this.hero.scrollX - 20, this.y - 28,
						12 + 22, 28);
				graphics.drawImage(this.screen.effectImages[1], this.x - 20
						- this.hero.scrollX, this.y - 28, Graphics.TOP
						| Graphics.LEFT);
				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			}

		}
	}

	private void think() {
		// hero.x is a screen position, so the enemy is compared after removing scroll.
		int screenX = this.x - this.hero.scrollX;

		switch (this.state) {
		case 0:
			if (this.stunTimer > 0) {
				--this.stunTimer;
			}

			// One roll in [0, 1500) drives every choice below. Under 200 walks left, over 800
			// attacks when the hero is clear, 901 to 950 walks right, and above 950 jumps right.
			int roll = randomBelow(1500);
			if (this.hero.state == 0 || this.hero.state == 7
					|| this.hero.state == 2 || this.hero.state == 3) {
				// When the enemy's screen x plus 30 passes the hero's x it walks toward lower x;
				// otherwise it may attack.
				if (screenX + 30 > this.hero.x) {
					if (roll < 200) {
						this.state = 1;
						this.facing = 0;
					}
				} else if (roll > 800) {
					this.state = 2;
				}
			}

			// Only when the enemy's 60-wide span overlaps the hero's 30-wide span can it move off
			// to the right.
			if (!overlaps(screenX, 60, this.hero.x, 30)) {
				return;
			}

			if (roll > 900 && roll <= 950) {
				if (screenX + (this.speed >> 1) > this.screenWidth) {
					break;
				}

				this.state = 1;
				this.facing = 1;
			} else if (roll > 950 && screenX + 30 <= this.screenWidth) {
				this.x += 30;
				this.state = 1;
				this.facing = 1;
			}
			break;
		case 1:
			// Walking right stops moving, without leaving state 1, once within 30 of the hero;
			// animate still ends the walk after one pass of frames.
			if (this.facing == 1) {
				if (screenX + 30 >= this.hero.x) {
					break;
				}

				this.x += this.speed;
			} else if (this.facing == 0) {
				if (this.x - this.speed >= 0) {
					this.x -= this.speed;
				}

				// Walking left, a roll over 400 (about 3 in 7) turns into an attack while the
				// enemy is less than 60 past the hero.
				if (randomBelow(700) <= 400 || screenX - 60 >= this.hero.x) {
					break;
				}

				this.state = 2;
			}
			break;
		case 2:
			// Hero state 2 blocks. On frame 0 the hero still loses damage minus half of stats[4];
			// on later frames a lucky roll knocks the enemy back.
			if (this.hero.state == 2) {
				System.out.println(" ge dang");
				if (this.frame != 0) {
					// With damage 12, rolls of 7 or more out of stats[4] succeed, and the enemy
					// loses stats[3] minus stats[4], clamped at 0.
					if (randomBelow(screen.stats[4]) > this.damage >> 1) {
						this.state = 3;
						this.stunTimer = 3;
						this.hp = subtractClamped(this.hp, subtractClamped(
								this.screen.stats[3], this.screen.stats[4]));
						this.frame = 0;
						if (screenX + 30 >= this.screenWidth) {
							break;
						}

						this.x += 30;
					}
				} else {
					// This runs on every tick the attack sits on frame 0, each time pushing the
					// enemy 10 right when there is room.
					this.screen.stats[0] = subtractClamped(this.screen.stats[0],
							subtractClamped(this.damage,
									this.screen.stats[4] >> 1));
					if (screenX + 10 > this.screenWidth) {
						break;
					}

					this.x += 10;
				}
			} else {
				System.out.println("wei ge dang");
				if (this.hero.state != 1) {
					if (overlaps(this.hero.x, 60, screenX, 60)) {
						System.out.println("pengzhuang dao");
					}
				}
				// An unblocked attack lands only on its last frame. The hero is forced into state
				// 1 and loses damage minus stats[4]; for example, 17 minus 5 takes 12 from
				// stats[0].
				if (this.frame == this.frames2[this.state].length - 1) {
					this.hero.state = 1;
					this.hero.attacking = false;
					screen.stats[0] = subtractClamped(screen.stats[0],
							subtractClamped(this.damage, this.screen.stats[4]));
					// The hero's frameCount must match its new state 1 sequence before its next
					// update.
					this.hero.setFrameCount(this.hero.frames[this.hero.state].length);
					// The hero is knocked back by scrolling 8 pixels left, only while scrollX
					// stays above 0.
					if (this.hero.scrollX - this.speed * 2 > 0) {
						this.hero.scrollX -= this.speed * 2;
					}

					if (screenX + 10 > this.screenWidth) {
						break;
					}

					this.x += 10;
				}
			}
			break;
		case 3:
			if (this.stunTimer > 0) {
				--this.stunTimer;
			}

			
			// Because ticks is reset at once, the knock-back frame advances every tick and returns
			// to state 0 after its last frame.
			ticks++;
			if (this.ticks > 0) {
				++this.frame;
				this.ticks = 0;

				if (this.frame >= this.frames2[this.state].length) {
					this.state = 0;
					this.frame = 0;
				}
			}
			break;
		default:
			System.out.println("default State=" + this.state);
		}

	}

	private void updateStatus() {
		// Hero states 4 and 6 hit on their last frame. applyDamage runs on every tick spent on
		// that frame, but flashTimer restarts at 50 only after it has run out.
		if ((this.hero.state == 4 || this.hero.state == 6)
				&& this.hero.frame == this.hero.frames[this.hero.state].length - 1) {
			if (this.flashTimer <= 0) {
				this.flashTimer = 50;
			}

			this.applyDamage();
		}

		if (this.flashTimer > 0) {
			++this.hitTicks;
			if (this.hitTicks > 0) {
				this.hitTicks = 0;
				--this.flashTimer;
			}
		}

		// Death does not remove the enemy here; it only blinks until blinkCount drops below 0.
		if (this.hp <= 0 && this.blinkCount >= 0) {
			--this.blinkCount;
			this.visible = !this.visible;
		}

	}

	/**
	 * Each equip slot holding a value from 39 to 46 takes level hp once, so two such slots take
	 * twice the level; other values do nothing.
	 */
	private void applyDamage() {
		for (int i = 0; i < this.screen.equipSlots.length; ++i) {
			switch (this.screen.equipSlots[i]) {
			case 39:
				this.hp = subtractClamped(this.hp, this.level);
				break;
			case 40:
				this.hp = subtractClamped(this.hp, this.level);
				break;
			case 41:
				this.hp = subtractClamped(this.hp, this.level);
				break;
			case 42:
				this.hp = subtractClamped(this.hp, this.level);
				break;
			case 43:
				this.hp = subtractClamped(this.hp, this.level);
				break;
			case 44:
				this.hp = subtractClamped(this.hp, this.level);
				break;
			case 45:
				this.hp = subtractClamped(this.hp, this.level);
				break;
			case 46:
				this.hp = subtractClamped(this.hp, this.level);
				break;
			}
		}

	}

	/**
	 * The file holds a sequence count, then for each sequence a part count with four shorts per
	 * part, a frame-set count, and per set a frame count with, per frame, an entry count of three
	 * shorts each. Each sequence overwrites the temporaries, so only the last one's tables reach
	 * parts2 and frames2.
	 */
	private void loadSprite(String path) {
		DataInputStream di = null;
		try {
			short[][] tempParts = null;
			short[][][][] tempFrames = null;
			di = new DataInputStream(this.getClass()
					.getResourceAsStream(path));
			byte seqCount = di.readByte();

			for (int seq = 0; seq < seqCount; ++seq) {
				byte partCount = di.readByte();
				tempParts = new short[partCount][4];
				for (int part = 0; part < partCount; ++part) {
					for (int field = 0; field < 4; ++field) {
						tempParts[part][field] = di.readShort();
					}
				}

				byte frameSetCount = di.readByte();
				tempFrames = new short[frameSetCount][][][];
				for (int fs = 0; fs < frameSetCount; ++fs) {
					byte framesInSet = di.readByte();
					tempFrames[fs] = new short[framesInSet][][];
					for (int fr = 0; fr < framesInSet; ++fr) {
						byte hitCount = di.readByte();
						tempFrames[fs][fr] = new short[hitCount][3];
						for (int hit = 0; hit < hitCount; ++hit) {
							for (int k = 0; k < 3; ++k) {
								tempFrames[fs][fr][hit][k] = di.readShort();
							}
						}
					}
				}
			}

			this.parts2 = tempParts;
			this.frames2 = tempFrames;
		} catch (Exception ex) {
			// On a read failure the tables keep their earlier values and the error is only
			// printed.
			System.out.println("loadSprite_info="+ex+path);
		} finally {
			try {
				di.close();
			} catch (Exception ex) {
			}
		}

	}
}
