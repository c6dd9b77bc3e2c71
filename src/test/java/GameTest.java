/*
 * Plays the game in MicroEmulator's Headless host, checking the expected numbers after each step.
 * The host runs one GameCanvas on its own 100 ms loop: job01 reads its first screen and sees the
 * loop walk, and job11 quits it. Every other test builds a fresh GameCanvas and calls tick by
 * hand, so each step is exact. Before each game, dice replaces Sprite's shared Random so enemy
 * rolls are fixed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's Headless host. Jobs are numbered as in JOBS.md; the host's
 * game is quit by the last job, the others play a fresh GameCanvas each, ticked by hand.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	/**
	 * Also a mask that drops the alpha byte from getRGB's ARGB result.
	 */
	private static final int WHITE = 0xFFFFFF;
	/**
	 * Stays null if the host never shows a GameCanvas while startHost polls.
	 */
	private static GameCanvas started;
	private GameCanvas game;
	private Hero hero;
	private Enemy spider;

	@BeforeClass
	public static void startHost() throws Exception {
		// Rolls are fixed before the host builds its own game, so that game gets them too.
		dice(500);
		Headless.main(new String[] { "--appclassloader", "system", "GameMIDlet" });
		// Polls up to 100 times, 20 ms apart, about 2 s, until the host's current screen appears.
		for (int i = 0; i < 100 && started == null; ++i) {
			Thread.sleep(20);
			started = (GameCanvas) Display.getDisplay(GameMIDlet.instance)
					.getCurrent();
		}
	}

	@Before
	public void newGame() throws Exception {
		dice(500); // a roll of 500 leaves every enemy standing
		// Stats and equipment are instance fields, so no test sees another's changes.
		this.game = new GameCanvas(GameMIDlet.instance);
		this.hero = this.game.hero;
		this.spider = this.game.enemies[0];
	}

	/**
	 * Every roll of Sprite's shared Random gives value.
	 */
	private static void dice(final int value) throws Exception {
		Field random = Sprite.class.getDeclaredField("random");
		random.setAccessible(true);
		// Only nextInt() is overridden; rolls made through other Random methods stay random.
		random.set(null, new Random() {
			public int nextInt() {
				return value << 1;
			}
		});
	}

	private int key(int gameAction) {
		return this.game.getKeyCode(gameAction);
	}

	/**
	 * A quick tap: pressed and released within one tick.
	 */
	private void tap(int keyCode) {
		// Both edges are set before the tick, so that tick sees the key pressed and released, and
		// not held.
		this.game.keyPressed(keyCode);
		this.game.keyReleased(keyCode);
		this.game.tick();
	}

	private void ticks(int count) {
		for (int i = 0; i < count; ++i) {
			this.game.tick();
		}
	}

	/**
	 * Paints into a fresh 240 by 320 image, so nothing from an earlier paint remains.
	 */
	private static int pixel(GameCanvas game, int x, int y) {
		Image image = Image.createImage(240, 320);
		game.paint(image.getGraphics());
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & WHITE;
	}

	@Test
	public void job01Start() throws Exception {
		assertEquals(0, started.hero.x);
		assertEquals(185, started.hero.y);
		int[] maxHp = { 28, 14, 60 }; // level 1
		for (int kind = 0; kind < 3; ++kind) {
			Enemy enemy = started.enemies[kind];
			assertEquals(kind, enemy.kind);
			assertEquals(185, enemy.y);
			assertTrue(enemy.x > started.hero.x);
			assertEquals(maxHp[kind], enemy.maxHp);
		}
		// 320 - 110 >> 1 is 210 >> 1, so the band spans rows 105 to 214 and row 110 lies inside
		// it.
		assertEquals(0x336666, pixel(started, 120, 110)); // the band
		assertEquals(0x3C6EE6, pixel(started, 3, 170)); // the hero
		// The boss is the last array slot, so it covers the others where they overlap.
		assertEquals(0xD21E1E, pixel(started, 210, 150)); // the boss, drawn last
		int hud = 0;
		// Counts white pixels in row 8 along the HUD text drawn at (2, 2).
		for (int x = 0; x < 60; ++x) {
			hud += pixel(started, x, 8) == WHITE ? 1 : 0;
		}
		assertTrue("hp and skill points are drawn", hud > 0);
		// Only the host's own thread ticks here; the wait allows up to about 1 s.
		started.keyPressed(started.getKeyCode(Canvas.RIGHT));
		for (int i = 0; i < 50 && started.hero.x == 0; ++i) {
			Thread.sleep(20);
		}
		assertEquals("the loop runs", 4, started.hero.x);
	}

	@Test
	public void job02WalkAndScroll() {
		this.tap(this.key(Canvas.RIGHT));
		assertEquals(1, this.hero.facing);
		assertEquals(4, this.hero.x);
		this.game.tick();
		assertEquals("a press walks once", 4, this.hero.x);
		// keyRepeated sets the pressed edge again, so the next tick takes another 4-pixel step.
		this.game.keyRepeated(this.key(Canvas.RIGHT));
		this.game.tick();
		assertEquals("a held key repeats", 8, this.hero.x);
		// At x 120 a step right moves scrollX instead, which puts the spider, at x 210, on screen
		// at 210 - 4 = 206.
		this.hero.x = 120;
		this.tap(this.key(Canvas.RIGHT));
		assertEquals(120, this.hero.x);
		assertEquals(4, this.hero.scrollX);
		assertEquals(206, this.spider.x - this.hero.scrollX);
		this.game.keyPressed(this.key(Canvas.LEFT));
		this.game.tick();
		assertEquals("LEFT facing right only turns", 0, this.hero.facing);
		assertEquals(120, this.hero.x);
		// The 4-pixel step left comes on the tick that sees LEFT released.
		this.game.keyReleased(this.key(Canvas.LEFT));
		this.game.tick();
		assertEquals(116, this.hero.x);
		this.tap(this.key(Canvas.LEFT));
		assertEquals(0, this.hero.scrollX);
		assertEquals(116, this.hero.x);
		// With scrollX already at centerX, a step right leaves scrollX at 120.
		this.hero.scrollX = this.hero.centerX;
		this.hero.x = 120;
		this.tap(this.key(Canvas.RIGHT));
		assertEquals(120, this.hero.scrollX);
	}

	@Test
	public void job03Block() {
		this.tap(this.key(Canvas.RIGHT));
		this.tap(this.key(Canvas.LEFT));
		assertEquals(2, this.hero.state);
		this.game.keyPressed(this.key(Canvas.RIGHT));
		this.ticks(5); // the first block also waits out the starting cooldown of 4 ticks
		assertEquals("RIGHT held ends the block", 0, this.hero.state);
		this.game.keyReleased(this.key(Canvas.RIGHT));
		this.game.tick();
		// The tap's tick plus 10 more keep state 2, and the twelfth tick ends the block.
		this.tap(this.key(Canvas.LEFT));
		this.ticks(10);
		assertEquals(2, this.hero.state);
		this.game.tick();
		assertEquals("a block lasts 11 ticks", 0, this.hero.state);
	}

	@Test
	public void job04BasicAttack() {
		this.spider.x = 30;
		this.tap(this.key(Canvas.FIRE));
		assertEquals(3, this.hero.state);
		assertEquals(3, this.spider.state);
		// Attack 20 less 6 takes the spider from 28 to 14, and the knock-back moves it from 30 to
		// 50.
		assertEquals(28 - (20 - 6), this.spider.hp);
		assertEquals(50, this.spider.x);
		this.game.tick();
		assertEquals("a tick that hits nothing creeps", 1, this.hero.x);
	}

	@Test
	public void job05Skill128HitsEveryEnemy() {
		// An attack of 4 means only the skill's own hits are measured.
		this.game.stats[3] = 4;
		this.tap(Canvas.KEY_NUM7);
		assertEquals(4, this.hero.state);
		// Skill 128 costs 20 skill points, 100 to 80.
		assertEquals(80, this.game.stats[1]);
		this.ticks(10); // 4 of cooldown, then frames 1 to 6
		assertEquals(6, this.hero.frame);
		assertEquals("the band flashes", WHITE, pixel(this.game, 120, 110));
		for (int i = 0; i < 3; ++i) {
			assertEquals(3, this.game.enemies[i].state);
			assertEquals(this.game.enemies[i].maxHp - 12, this.game.enemies[i].hp);
		}
		this.ticks(2); // the last frame: one item 39 costs level 1
		for (int i = 0; i < 3; ++i) {
			assertTrue(this.game.enemies[i].flashTimer > 0);
			assertEquals(this.game.enemies[i].maxHp - 13, this.game.enemies[i].hp);
		}
	}

	@Test
	public void job06RushHitsInReach() {
		this.spider.x = 30;
		this.tap(Canvas.KEY_NUM0);
		assertEquals(5, this.hero.state);
		// The rush costs 10 skill points, the cheapest cost these tests show.
		assertEquals(90, this.game.stats[1]);
		this.ticks(9);
		assertEquals(5, this.hero.frame);
		assertEquals(3, this.spider.state);
		assertEquals(28 - 20, this.spider.hp);
		assertEquals(50, this.spider.x);
		// The boss keeps all 60 of its level 1 hp.
		assertEquals("out of reach", 60, this.game.enemies[2].hp);
	}

	@Test
	public void job07Skill512HalvesEvenAfterARush() {
		this.tap(Canvas.KEY_NUM0);
		this.ticks(10);
		this.spider.x = 30;
		this.tap(Canvas.KEY_NUM9); // on the tick the rush ends
		assertEquals(6, this.hero.state);
		// After the rush's 10, skill 512 takes 50 more: 100 - 10 - 50 = 40.
		assertEquals(40, this.game.stats[1]);
		this.ticks(9);
		assertEquals(5, this.hero.frame);
		// The spider's 28 hp is halved to 14, and item 39 then costs it 1 more.
		assertEquals(14, this.spider.hp);
		assertEquals("the hero is a white circle", WHITE, pixel(this.game,
				this.hero.x + 5, this.hero.y - 35));
		this.ticks(2);
		assertTrue(this.spider.flashTimer > 0);
		assertEquals(13, this.spider.hp);
	}

	@Test
	public void job08SkillRefusedWithoutPoints() {
		// 9 is below the rush's 10, so no skill starts and no points are spent.
		this.game.stats[1] = 9;
		this.tap(Canvas.KEY_NUM7);
		this.tap(Canvas.KEY_NUM0);
		this.tap(Canvas.KEY_NUM9);
		assertEquals(0, this.hero.state);
		assertEquals(9, this.game.stats[1]);
	}

	@Test
	public void job09EnemiesFightBack() throws Exception {
		this.hero.scrollX = 40;
		// 6010 % 1500 < 200 walks toward the hero; 6010 % 700 > 400 attacks once close.
		dice(6010);
		// Up to 200 ticks for a hit; the loop stops on the tick the hero's state becomes 1.
		for (int i = 0; i < 200 && this.hero.state != 1; ++i) {
			this.game.tick();
		}
		assertEquals(1, this.hero.state);
		assertEquals(this.hero.frames[1].length, this.hero.frameCount);
		// All three land together: 12 - 10, 6 - 10 floored at 0, and 26 - 10.
		assertEquals(100 - 2 - 0 - 16, this.game.stats[0]);
		// scrollX falls by 8 for each of the three hits, from 40 to 16.
		assertEquals(40 - 3 * 8, this.hero.scrollX);
	}

	@Test
	public void job10DefeatedEnemyBlinksAndIsDropped() {
		this.spider.x = 30;
		this.spider.hp = 10;
		this.tap(this.key(Canvas.FIRE));
		// A 14-point hit on 10 hp floors at 0.
		assertEquals(0, this.spider.hp);
		// The defeated spider stays in its slot for 11 ticks, and the twelfth removes it.
		this.ticks(11);
		assertSame(this.spider, this.game.enemies[0]);
		this.game.tick();
		assertNull(this.game.enemies[0]);
		// Attacking and painting with an empty slot must not throw.
		this.tap(this.key(Canvas.FIRE));
		pixel(this.game, 0, 0);
	}

	@Test
	public void job11Quit() throws Exception {
		// Key code -6 calls commandAction, so the MIDlet quits and stopThread ends the loop.
		started.keyPressed(-6); // the left soft key, Exit
		assertNull("destroyed", MIDletBridge.getMIDletContext(GameMIDlet.instance));
		int x = started.hero.x;
		started.keyPressed(started.getKeyCode(Canvas.RIGHT));
		// 300 ms spans about three periods of the 100 ms loop.
		Thread.sleep(300);
		assertEquals("the loop stopped", x, started.hero.x);
	}

	@Test
	public void blockAbsorbsAttacksAndMayCounter() throws Exception {
		this.hero.x = 100;
		this.spider.x = 40; // behind the hero, where a roll above 800 attacks
		this.tap(this.key(Canvas.RIGHT));
		// The block starts here; the 4 ticks below wait out its cooldown, and hp stays 100.
		dice(850); // 850 % 10 is not above 12 >> 1: no counter
		this.tap(this.key(Canvas.LEFT));
		this.ticks(4);
		assertEquals(2, this.hero.state);
		assertEquals(100, this.game.stats[0]);
		dice(857); // 7 is: the next attack frame counters
		this.game.tick();
		assertEquals(3, this.spider.state);
		// A counter does attack 20 less 10 and moves the spider 30 pixels, from 40 to 70.
		assertEquals(28 - (20 - 10), this.spider.hp);
		assertEquals(70, this.spider.x);
	}

	@Test
	public void knockBackDamageFloorsAtZeroPlusLevelWhileFlashing() {
		this.game.stats[3] = 5; // below the spider's reach of 6
		this.spider.x = 30;
		this.spider.flashTimer = 5;
		this.tap(this.key(Canvas.FIRE));
		assertEquals(3, this.spider.state);
		// The damage floors at 0, and level 1 adds 1, so hp goes from 28 to 27.
		assertEquals(28 - 1, this.spider.hp);
	}

	@Test
	public void levelIsCappedAt18() {
		// A level of 30 yields the values asserted below, which the test name ties to the cap of
		// 18.
		this.game.stats[2] = 30;
		Enemy enemy = new Enemy(this.game, this.spider.image, this.hero, 0);
		assertEquals(96, enemy.hp);
		assertEquals(21, enemy.damage);
		assertEquals(10, enemy.attackReach);
	}
}
