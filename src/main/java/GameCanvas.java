import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable,
		CommandListener {
	private GameMIDlet midlet;
	// 0 hp, 1 skill points, 2 level of the enemies, 3 attack, 4 defence; Hero reads 6 and 7 to
	// size the basic attack.
	public int[] stats = { 100, 100, 1, 20, 10, 0, 0, 0 };
	// Equipped item ids; 39 to 46 add damage in Enemy.applyDamage.
	public int[] equipSlots = { 39 };
	public Image shadowImage;
	public Image[] effectImages;
	public Hero hero;
	public Enemy[] enemies;
	private int pressed;
	private int released;
	private int held;
	private boolean running;

	/**
	 * Assumes a 240 by 320 screen, as Enemy does. The enemies stand on the hero's ground line.
	 */
	public GameCanvas(GameMIDlet midlet) {
		this.midlet = midlet;
		try {
			this.shadowImage = Image.createImage("/shadow.png");
			this.effectImages = new Image[] { Image.createImage("/hit.png"),
					Image.createImage("/stun.png") };
			this.hero = new Hero(this, new Image[] {
					Image.createImage("/hero.png"),
					Image.createImage("/cooldown.png") }, 240, 320);
			String[] kinds = { "/spider.png", "/boar.png", "/boss.png" };
			this.enemies = new Enemy[kinds.length];
			for (int i = 0; i < kinds.length; ++i) {
				this.enemies[i] = new Enemy(this, Image.createImage(kinds[i]),
						this.hero, i);
				this.enemies[i].y = this.hero.y;
			}
		} catch (Exception ex) {
			System.out.println("GameCanvas_info=" + ex);
		}
		// The sprites draw on the whole 240 by 320 screen.
		this.setFullScreenMode(true);
		this.addCommand(new Command("Exit", Command.EXIT, 1));
		this.setCommandListener(this);
	}

	public final void startThread() {
		this.running = true;
		new Thread(this).start();
	}

	public final void stopThread() {
		this.running = false;
	}

	public final void run() {
		while (this.running) {
			this.tick();
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) {
			}
		}
	}

	/**
	 * One game step. An enemy at hp 0 whose blinking is over leaves the array. Key edges last one
	 * tick.
	 */
	final synchronized void tick() {
		this.hero.update(this.enemies);
		for (int i = 0; i < this.enemies.length; ++i) {
			if (this.enemies[i] != null) {
				this.enemies[i].update();
				if (this.enemies[i].hp <= 0 && this.enemies[i].blinkCount < 0) {
					this.enemies[i] = null;
				}
			}
		}
		this.pressed = 0;
		this.released = 0;
		this.repaint();
	}

	protected final synchronized void paint(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
		graphics.setColor(0x336666);
		graphics.fillRect(0, 320 - 110 >> 1, 240, 110);
		for (int i = 0; i < this.enemies.length; ++i) {
			if (this.enemies[i] != null) {
				this.enemies[i].render(graphics);
				graphics.setColor(0xFFFFFF);
				graphics.drawString(this.enemies[i].hp + "/"
						+ this.enemies[i].maxHp, this.enemies[i].x
						- this.hero.scrollX, this.enemies[i].y - 50,
						Graphics.HCENTER | Graphics.BOTTOM);
			}
		}
		this.hero.render(graphics);
		graphics.setColor(0xFFFFFF);
		graphics.drawString("HP " + this.stats[0] + "  SP " + this.stats[1], 2,
				2, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Digit n gives bit 1 << n, so 0, 7 and 9 are the skills 1, 128 and 512; LEFT, RIGHT and FIRE
	 * give 4096, 8192 and 16384.
	 */
	private int toBit(int keyCode) {
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			return 1 << keyCode - KEY_NUM0;
		}
		switch (this.getGameAction(keyCode)) {
		case LEFT:
			return 4096;
		case RIGHT:
			return 8192;
		case FIRE:
			return 16384;
		}
		return 0;
	}

	protected final synchronized void keyPressed(int keyCode) {
		// A full-screen canvas gets the left soft key as a key, not as its Exit command.
		if (keyCode == -6) {
			this.commandAction(null, this);
		}
		int bit = this.toBit(keyCode);
		this.pressed |= bit;
		this.held |= bit;
	}

	/**
	 * A held key repeats its press, so holding an arrow keeps walking.
	 */
	protected final void keyRepeated(int keyCode) {
		this.keyPressed(keyCode);
	}

	protected final synchronized void keyReleased(int keyCode) {
		int bit = this.toBit(keyCode);
		this.released |= bit;
		this.held &= ~bit;
	}

	/**
	 * Pressed since the last tick.
	 */
	public final boolean isPressed(int key) {
		return (this.pressed & key) != 0;
	}

	/**
	 * Released since the last tick.
	 */
	public final boolean isReleased(int key) {
		return (this.released & key) != 0;
	}

	/**
	 * Down now.
	 */
	public final boolean isHeld(int key) {
		return (this.held & key) != 0;
	}

	public final void commandAction(Command command, Displayable displayable) {
		this.midlet.quit();
	}
}
