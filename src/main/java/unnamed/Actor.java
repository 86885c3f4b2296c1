package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every drawn actor: a position with 10 fractional bits, a velocity, an animation of the
 * sheet and the slot it holds in GameState. Plain actors serve as the menu cursors.
 */
public class Actor {

	/** Frames per animation; frame n of animation a is sheet frame a * FRAMES + n */
	private static final int FRAMES = 4;
	public static final int TOUCH_ALL = 15;
	public static final int TOUCH_NONE = 0;

	/** Move speeds in fixed point; PacmanCanvas halves them on small screens */
	public static int speed = 4 << 10;
	public static int fastSpeed = 8 << 10;
	public static int slowSpeed = 2 << 10;
	public static int defaultX;
	public static int defaultY;

	public int type;
	public GlyphSheet sheet;
	public int actorIndex;
	public boolean active;
	public boolean visible;
	public GameState level;
	public TileMap board;

	public int posX;
	public int posY;
	public int velocityX;
	public int velocityY;
	public int deltaX;
	public int deltaY;
	public int accelX;
	public int accelY;
	public int maxVelX;
	public int maxVelY;
	public int moveSpeed;

	public int depth;
	public int layer;
	public int variant;
	public int mode;
	public int animation;
	public int stepCounter;
	public boolean actionPending;
	public int powerTimer;

	public int touchMask;
	public int touchedMask;
	public int pushX;
	public int pushY;
	public int prevX;
	public int prevY;
	public int homeX;
	public int homeY;

	public Actor(int type, GlyphSheet sheet) {
		this.type = type;
		this.sheet = sheet;
	}

	public static Actor create(int type, GlyphSheet sheet) {
		switch (type) {
			case 0:
				return new Pacman(type, sheet);
			case 1:
				return new PathFollower(type, sheet);
			case 3:
				return new Bonus(type, sheet);
			default:
				return new Actor(type, sheet);
		}
	}

	public Actor bind(int slot) {
		actorIndex = slot;
		active = true;
		level = GameState.getInstance();
		board = level.map;
		return this;
	}

	/**
	 * Record: byte 0 type, x and y in pixels as little-endian shorts at 1 and 3, byte 5 the
	 * animation in its low six bits and the mode in its top two, byte 6 the variant
	 */
	public boolean loadAndAlign(byte[] record) {
		posX = GameUtil.readLittleEndian(record, 1, 2) << 10;
		posY = GameUtil.readLittleEndian(record, 3, 2) << 10;
		mode = (record[5] >> 6) & 3;
		variant = record[6];
		moveSpeed = speed;
		powerTimer = 0;
		velocityX = 0;
		velocityY = 0;
		setAnimation(record[5] & 63);
		return true;
	}

	public void preUpdate() {
	}

	/**
	 * Advances the animation and the blink timer, then, for an actor bound to a slot, lets it
	 * meet every other active actor of this frame whose box overlaps its own
	 */
	public void update() {
		animate();
		if (powerTimer > 0) {
			powerTimer--;
		}
		if (level == null) {
			return;
		}
		for (int i = 0; i < GameState.visibleCount; i++) {
			Actor other = GameState.visibleEntities[i];
			if (other != this && other.active && Math.abs(other.posX - posX) < TileMap.cellWidth << 10
					&& Math.abs(other.posY - posY) < TileMap.cellHeight << 10 && handleCollision(other)) {
				other.handleEvent(this);
			}
		}
	}

	public void moveUnchecked() {
		posX += velocityX;
		posY += velocityY;
	}

	/** Halts the actor and takes it out of the updates; placeAt and start bring it back */
	public void stopMoving() {
		velocityX = 0;
		velocityY = 0;
		active = false;
	}

	/** Sets actionPending each time the animation has run to its end */
	public void animate() {
		if (++stepCounter >= FRAMES) {
			stepCounter = 0;
			actionPending = true;
		}
	}

	public void setAnimation(int animation) {
		this.animation = animation;
		stepCounter = 0;
		actionPending = false;
	}

	public void setFrame(int frame) {
		stepCounter = frame;
	}

	/**
	 * Centred on the position; skipped on odd powerTimer ticks so the actor blinks
	 */
	public void draw(Graphics graphics, int cameraX, int cameraY) {
		int frame = animation * FRAMES + stepCounter;
		int w = sheet.getFrameWidth(frame);
		int h = sheet.getFrameHeight(frame);
		int x = (posX >> 10) - cameraX - w / 2;
		int y = (posY >> 10) - cameraY - h / 2;
		visible = x + w > 0 && x < PacmanCanvas.screenWidth && y + h > 0 && y < PacmanCanvas.screenHeight;
		if (visible && powerTimer % 2 == 0) {
			sheet.drawFrame(graphics, x, y, frame, 0);
		}
	}

	public boolean handleCollision(Actor other) {
		return false;
	}

	public boolean handleEvent(Actor other) {
		return false;
	}

	public boolean hasFlag(int flag) {
		return (layer & flag) != 0;
	}

	/** Hands the record back, so GameState binds it again 6 s later */
	public void remove() {
		level.queueEvent(actorIndex);
	}
}
