package unnamed;

/**
 * A bonus that drops into a free quadrant. When the player touches it, its kind runs one of the
 * player's effects, its label pops up and the quadrant is freed for the next bonus
 */
public final class Bonus extends Actor {

	/** One label per kind: 0 power, 1 extra life, 2 followers pause, 3 fifty points */
	public static String[] labels = {"\u0421\u0438\u043b\u0430!", "+1 \u0436\u0438\u0437\u043d\u044c", "\u041f\u0430\u0443\u0437\u0430", "+50"};

	private int kind;
	private int quadrant;
	private int targetY;

	public Bonus(int type, GlyphSheet sheet) {
		super(type, sheet);
	}

	/**
	 * x and y are fixed point; the bonus falls from y to the centre of the cell's row
	 */
	public final void spawn(int x, int y, int cellX, int cellY, int kind, int quadrant) {
		this.posX = x;
		this.posY = y;
		this.targetY = cellY * TileMap.cellHeight + TileMap.cellHeight / 2 << 10;
		this.kind = kind;
		this.quadrant = quadrant;
		this.velocityY = Actor.fastSpeed;
		this.setAnimation(kind);
	}

	public final void update() {
		super.update();
		this.posY = Math.min(this.posY + this.velocityY, this.targetY);
	}

	public final boolean handleCollision(Actor other) {
		if (other.type == 0) {
			Pacman player = (Pacman) other;
			switch (kind) {
				case 0:
					player.activatePower();
					break;
				case 1:
					player.addLife();
					break;
				case 2:
					player.frightenGhosts();
					break;
				default:
					player.addScore();
			}
			level.addPopup(kind, posX >> 10, posY >> 10, 0);
			level.clearCooldown(quadrant);
			level.removeEntity(actorIndex);
		}
		return false;
	}
}
