/*
 * Drives the player character. handleInput turns key presses into states, paying costs from
 * stats[1]. update plays the current state's animation and cooldown, and hitEnemies applies this
 * tick's damage and push-back to each enemy. render draws the body, a cooldown cell and white
 * flash effects. x is a screen position clamped to the screen, while scrollX shifts the world, so
 * enemies are compared at enemy.x minus scrollX.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hero extends Sprite {
	public GameCanvas screen;
	public int scrollX;
	public int centerX;
	/**
	 * Set with state 4 and cleared when an animation pass ends; with showFlash it draws the
	 * full-width flash. Enemy also clears it on an unblocked hit.
	 */
	public boolean attacking = false;
	private boolean rushing = false;
	private boolean charged = false;
	/**
	 * phase, phaseStep and phaseCount drive the state 6 sequence in update; all of them reset when
	 * the hero is in state 0 or 7.
	 */
	private int phaseStep;
	private int phaseCount;
	private int phase;
	private int comboCount;
	private int waitTicks;
	private int attackFrameCount;
	private int drawOffsetX;
	private int animTick;
	private Image[] images;
	/**
	 * Drops by 3 each update outside states 0, 1 and 7, and holds back animation and most hits
	 * until it reaches 0; 12 lasts four updates.
	 */
	private int cooldown = 12;
	private boolean showFlash = false;
	private boolean hidden = false;
	private int hurtTicks;

	public Hero(GameCanvas screen, Image[] images, int screenWidth,
			int screenHeight) {
		this.screen = screen;
		this.images = images;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.centerX = screenWidth >> 1;
		this.reset();
	}

	private void reset() {
		this.loadSequences("/action_act.pro", 1);
		this.state = 0;
		this.setFrameCount(this.frames[this.state].length);
		this.scrollX = 0;
		this.x = 0;
		// y sits 30 pixels above the bottom of a 110-pixel band centred vertically; with height
		// 320 the band starts at 105 and y is 185.
		this.y = this.screenHeight - (this.screenHeight - 110 >> 1) - 30;
		// attackFrameCount is the frame count for state 3. The whole sequence plays only when
		// stats[7] is 2; otherwise it stops 6 frames short.
		if (this.screen.stats[7] == 2) {
			this.attackFrameCount = this.frames[3].length;
		} else if (this.screen.stats[6] == 2) {
			this.attackFrameCount = this.frames[3].length - 6;
		} else {
			this.attackFrameCount = this.frames[3].length - 6;
		}
	}

	public final void update(Enemy[] enemies) {
		// State 3 is skipped here because its count comes from attackFrameCount.
		if (this.frameCount != this.frames[this.state].length
				&& this.state != 3) {
			this.setFrameCount(this.frames[this.state].length);
		}

		// State 6 runs in three phases. Phase 0 advances a frame every third tick until frame 3,
		// then hides the hero. Phase 1 toggles frames 0 and 1 for four ticks, then shows the hero.
		// Phase 2 keeps toggling and hides the hero only while phaseCount equals 5.
		if (this.state == 6) {
			this.animTick++;
			if (this.animTick > 0) {
				this.animTick = 0;

				switch (this.phase) {
				case 0:
					this.phaseCount++;
					if (this.phaseCount == 3) {
						this.frame += 1;
						this.phaseCount = 0;
					}
					if (this.frame == 3) {
						this.frame = 0;
						this.phase = 1;
						this.hidden = true;
					}
					break;
				case 1:
					this.frame++;
					if (this.frame > 1) {
						this.frame = 0;
					}
					this.phaseStep++;
					if (this.phaseStep > 3) {
						this.phaseStep = 0;
						this.hidden = false;
						this.phase = 2;
						this.phaseCount = 4;
						this.charged = false;
						Sprite.randomInRange(40, 100);
					}
					break;
				case 2:
					this.frame++;
					if (this.frame > 1) {
						this.frame = 0;
					}
					if (charged) {
						this.phaseCount++;
						if (this.phaseCount == 5) {
							this.hidden = true;
						} else {
							this.hidden = false;
						}
					} else {
						this.charged = true;
					}
					// State 6 ends only when comboCount is above 3, and every field the sequence
					// used is then reset.
					if (this.comboCount > 3) {
						this.state = 0;
						this.comboCount = 0;
						this.phaseCount = 0;
						this.phase = 0;
						this.frame = 0;
						this.charged = false;
						this.hidden = false; 

					}

					break;
				}
			}
		}

		// States 0 and 7 clear all attack bookkeeping and loop their animation. State 1 steps one
		// frame every fifth update and returns to 0 after its last frame.
		if (this.state == 0 || this.state == 7 || this.state == 1) {
			if (this.state != 1) {
				// 归位重置
				this.phaseStep = 0;
				this.comboCount = 0;
				this.phaseCount = 0;
				this.phase = 0;
				this.charged = false;
				this.rushing = false;
				hidden = false;
				this.drawOffsetX = 0;

				this.animate(0, 0);
			} else {
				hurtTicks++;
				if (hurtTicks > 4) {
					hurtTicks = 0;
					this.frame++;
					if (this.frame >= this.frames[this.state].length) {
						this.state = 0;
						hurtTicks = 0;
						this.setFrameCount(this.frames[this.state].length);
					}
				}
			}
		} else if (this.cooldown > 0) {
			this.cooldown -= 3;
		} else
			this.animate(0, 0);

		this.handleInput();
		this.hitEnemies(enemies);
		// While x is within 40 of the right edge and scrollX is positive, both drop by one per
		// update.
		if (this.x > this.screenWidth - 40 && this.scrollX > 0) {
			this.scrollX--;
			this.x--;
		}

		// x stays within 0 to screenWidth - 15.
		if (this.x < 0)
			this.x = 0;

		if (this.x + 15 > this.screenWidth)
			this.x = this.screenWidth - 15;

	}

	private void hitEnemies(Enemy[] enemies) {
		// freeTravel stays 1 unless a state 3 frame touches some enemy; in that case the hero does
		// not advance this tick.
		int freeTravel = 1;

		for (int i = 0; i < enemies.length; ++i) {
			if (enemies[i] != null) {
				// A state 3 hit knocks back an enemy not already in state 3, costing stats[3]
				// minus its attackReach, plus level more while it flashes. For example, stats[3]
				// 20, reach 8 and level 10 take 12, or 22 when flashing.
				if (this.state == 3
						&& this.isHitting(enemies[i], this.x, this.frame,
								this.parts, this.frames)) {
					freeTravel = 0;
					if (enemies[i].state != 3) { // 被击飞
						enemies[i].state = 3;
						enemies[i].stunTimer = 3;
						enemies[i].hp = subtractClamped(
								enemies[i].hp,
								subtractClamped(this.screen.stats[3],
										enemies[i].attackReach));
						if (enemies[i].flashTimer > 0) {
							enemies[i].hp = subtractClamped(enemies[i].hp,
									enemies[i].level);
						}
					}
					// The 20-pixel push needs room on screen and the enemy's screen x under hero x
					// plus 90.
					if (enemies[i].x - this.scrollX + 20 + 15 < this.screenWidth
							&& enemies[i].x - this.scrollX - 90 < this.x) {
						enemies[i].x += 20;
					}
				}

				if (this.cooldown <= 0) {
					// State 4 does not test overlap. On frame 6 each enemy with room is pushed 10,
					// and any enemy not already knocked back loses three times stats[3].
					if (this.state == 4) {
						if (enemies[i].x - this.scrollX + 10 + 15 <= this.screenWidth
								&& this.frame == 6) {
							enemies[i].x += 10;
						}
						if (enemies[i].state != 3 && this.frame == 6) {
							enemies[i].state = 3;
							enemies[i].hp = subtractClamped(enemies[i].hp,
									this.screen.stats[3] * 3);
							if (enemies[i].flashTimer > 0) {
								enemies[i].hp = subtractClamped(enemies[i].hp,
										enemies[i].level);
							}
						}
					} else if (this.rushing) {
						// The rush lands only on frame 5, on an overlapping enemy, for stats[3].
						if (this.isHitting(enemies[i], this.x, this.frame,
								this.parts, this.frames)
								&& enemies[i].state != 3 && this.frame == 5) {
							enemies[i].state = 3;
							enemies[i].hp = subtractClamped(enemies[i].hp,
									this.screen.stats[3]);
							if (enemies[i].flashTimer > 0) {
								enemies[i].hp = subtractClamped(enemies[i].hp,
										enemies[i].level);
							}
							if (enemies[i].x - this.scrollX + 20 + 15 <= this.screenWidth) {
								enemies[i].x += 20;
							}
						}
					} else {
						// The charged strike halves hp on frame 5, then takes half of what is left
						// if the enemy is flashing; for example, 40 becomes 20, then 10.
						if (this.charged
								&& this.isHitting(enemies[i], this.x,
										this.frame, this.parts, this.frames)
								&& enemies[i].state != 3 && this.frame == 5) {
							enemies[i].state = 3;
							enemies[i].hp = enemies[i].hp >> 1;
							if (enemies[i].flashTimer > 0) {
								enemies[i].hp = subtractClamped(enemies[i].hp,
										enemies[i].hp >> 1);
							}
							if (enemies[i].x - this.scrollX + 10 + 15 <= this.screenWidth) {
								enemies[i].x += 10;
							}
						}

					}
				}
			}
		}

		// With no enemy touched, state 3 carries the hero forward one pixel per update.
		if (this.state == 3 && freeTravel != 0)
			++this.x;

	}

	/**
	 * Unlike Enemy.animate, finishing a pass also clears drawOffsetX, attacking and rushing, and
	 * state 3 uses attackFrameCount as its length.
	 */
	private void animate(int limit, int newState) {
		if (this.state != 2) {
			++this.tickCounter;
			if (this.tickCounter > limit) {
				++this.animFrame;
				this.tickCounter = 0;
				if (this.state == 4) {
					// showFlash is true only while the frame three before the end of state 4 is
					// showing.
					this.showFlash = this.animFrame == this.frameCount - 3;
				}
			}

			if (this.animFrame >= this.frameCount) {
				this.animFrame = 0;
				this.drawOffsetX = 0;
				this.attacking = false;
				this.rushing = false;
				if (this.state != newState) {
					this.state = newState;
					this.frameCount = this.state == 3 ? this.attackFrameCount
							: this.frames[newState].length;
				}
			}

			this.frame = this.animFrame;
		} else {
			// State 2 does not animate. With key 8192 not held it leaves after 11 updates; while
			// that key is held it leaves at once and restarts at frame 0.
			if (!this.screen.isHeld(8192)) {
				++this.waitTicks;
				if (this.waitTicks > 10) {
					this.waitTicks = 0;
					this.state = newState;
					this.frameCount = this.state == 3 ? this.attackFrameCount
							: this.frames[newState].length;
					return;
				}
			} else {
				this.waitTicks = 0;
				this.state = newState;
				this.frameCount = this.state == 3 ? this.attackFrameCount
						: this.frames[newState].length;
				this.frame = 0;
				return;
			}
		}

	}

	private void handleInput() {
		// Pressing 4096 while facing 1 turns the hero; released within the same tick, it also
		// enters state 2.
		if ((this.screen.isPressed(4096) || this.screen.isReleased(4096))
				&& (this.state == 0 || this.state == 7)) {
			if (this.facing == 1) {
				this.facing = 0;
				if (this.screen.isReleased(4096)) {
					this.state = 2;
					this.setFrameCount(this.frames[this.state].length);
				}
			} else {
				this.state = 7;
				this.facing = 0;
				// Walking left scrolls the world while the hero is in the left half and scrollX
				// can drop by 4; otherwise the hero moves 4 if x stays at or above 0.
				if (this.scrollX - 4 >= 0 && this.x < this.screenWidth >> 1) {
					this.scrollX -= 4;
				} else if (this.x - 4 >= 0) {
					this.x -= 4;
				}
			}
		}

		// Walking right moves the hero until the middle of the screen, then scrolling takes over
		// up to centerX.
		if ((this.screen.isPressed(8192) || this.screen.isReleased(8192))
				&& (this.state == 0 || this.state == 7)) {
			this.facing = 1;
			this.state = 7;
			if (this.x + 4 <= this.screenWidth >> 1) {
				this.x += 4;
			} else if (this.scrollX + 4 <= this.centerX) {
				this.scrollX += 4;
			}
		}

		// Movement sets state 7, so the attack keys act only on a tick without walking. Key 128 is
		// checked first, so when it is pressed without 20 in stats[1], keys 1 and 512 are not
		// tried.
		if (this.state == 0) {
			if (this.screen.isPressed(16384)) {
				this.state = 3;
				this.setFrameCount(this.attackFrameCount);
				return;
			}

			if (this.screen.isPressed(128)) {
				if (this.screen.stats[1] >= 20) {
					this.screen.stats[1] = subtractClamped(this.screen.stats[1],
							20);
					this.state = 4;
					this.setFrameCount(this.frames[this.state].length);
					this.cooldown = 12;
					this.attacking = true;
					return;
				}
			} else if (this.screen.isPressed(1)) {
				if (this.screen.stats[1] >= 10) {
					this.screen.stats[1] = subtractClamped(this.screen.stats[1],
							10);
					this.state = 5;
					this.rushing = true;
					this.setFrameCount(this.frames[this.state].length);
					this.cooldown = 12;
					return;
				}
			} else if (this.screen.isPressed(512)) {
				if (this.screen.stats[1] >= 50) {
					this.screen.stats[1] = subtractClamped(this.screen.stats[1],
							50);
					this.state = 6;
					this.setFrameCount(this.frames[this.state].length);
					this.charged = true;
					this.comboCount = 0;
					this.phaseCount = 0;
					this.phase = 0;
					this.cooldown = 12;
					return;
				}
			}

		}
	}

	public final void render(Graphics graphics) {
		// hidden suppresses both the shadow and the body, which state 6 uses during its flashes.
		if (!this.hidden) {
			graphics.drawImage(this.screen.shadowImage, this.x
					+ this.drawOffsetX, this.y + 2, Graphics.HCENTER
					| Graphics.BOTTOM);
			this.drawFrame(graphics, this.images[0], this.x + this.drawOffsetX,
					this.y, this.state, this.frame, this.parts, this.frames);
		}

		if (this.attacking && this.showFlash) {
			// The white band covers the same centred 110-pixel band used to place y.
			int top = this.screenHeight - 110 >> 1;
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(0, top, this.screenWidth, 110);
		}

		if (this.state != 0 && this.state != 7 && this.state != 1) {
			if (this.cooldown > 0) {
				// images[1] is a strip of 4 cells, and the clip shows one cell centred on x.
				// Cooldown 12, 9, 6 and 3 selects cells 0 to 3.
				graphics.setClip(this.x
						- (this.images[1].getWidth() >> 3), this.y - 20
						- this.images[1].getHeight(),
						this.images[1].getWidth() >> 2,
						this.images[1].getHeight());
				graphics.drawImage(this.images[1], this.x
						- ((12 - this.cooldown) / 3)
						* (this.images[1].getWidth() >> 2)
						- (this.images[1].getWidth() >> 3), this.y - 20,
						Graphics.LEFT | Graphics.BOTTOM);
				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			}
		}
		if (charged) {

			int top = this.screenHeight - 110 >> 1;
			
			// While state 6 hides the hero, phaseStep picks the shape: the full band, a 70-pixel
			// circle above the feet, a 20-wide bar, then a 2-wide line.
			if(hidden){
				switch (this.phaseStep) {
				case 0:
					graphics.setColor(0xFFFFFF);
					graphics.fillRect(0, top, this.screenWidth, 110);
					break;
				case 1:
					graphics.setColor(0xFFFFFF);
					graphics
							.fillRoundRect(this.x - 35, this.y - 70, 70, 70, 70, 70);
					break;
				case 2:
					graphics.setColor(0xFFFFFF);
					graphics.fillRect(this.x - 10, top, 20, 110);
					break;
				case 3:
					graphics.setColor(0xFFFFFF);
					graphics.fillRect(this.x - 1, top, 2, 110);
					break;
				}
			}
		}

	}

	/**
	 * The format matches Enemy.loadSprite, and only the last sequence's tables survive. Only mode
	 * 1 stores them in parts and frames.
	 */
	private void loadSequences(String path, int mode) {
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
					// 0:srcX,1:srcY,2:width,3:height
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
								// 0:partIndex,1:offsetX,2:offsetY
								tempFrames[fs][fr][hit][k] = di.readShort();
							}
						}
					}
				}
			}

			if (mode == 1) {
				this.parts = tempParts;
				this.frames = tempFrames;
			} else if (mode == 2) {
			}
		} catch (Exception ex) {
			System.out.println(ex);
		} finally {
			try {
				di.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Tests each entry of the current frame: its x span starts at heroX minus the entry's x offset
	 * and is as wide as its part. The enemy is a 30-wide span centred on its screen x. The frame
	 * set is chosen by this.state, not by a parameter.
	 */
	private boolean isHitting(Enemy enemy, int heroX, int frameIndex,
			short[][] partTable, short[][][][] frameTable) {

		for (int hit = 0; hit < frameTable[this.state][frameIndex].length; ++hit) {
			if (overlaps(heroX - frameTable[this.state][frameIndex][hit][1],
					partTable[frameTable[this.state][frameIndex][hit][0]][2],
					enemy.x - 15 - this.scrollX, 30)) {
				return true;
			}
		}

		return false;
	}
}
