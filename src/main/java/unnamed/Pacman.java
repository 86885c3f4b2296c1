/*
 * Player actor that moves in fixed-point coordinates with 10 fractional bits, turns on key input
 * only when centred on a tile in open directions, clears pellet cells it passes, and runs a timed
 * power mode that changes speed and animation set. preUpdate advances the state machine and reads
 * input; update then moves through the base class, snaps to the grid on wall hits and applies tile
 * effects. A life loss goes through states 4, 6, 3 and back to 1, or ends the game when no lives
 * remain. Lives, score and phase are shared through GameState statics.
 */
package unnamed;

import tjge.GameMIDlet;

/**
 * Player actor driven by a state machine: 0 entering, 1 playing, 2 placed and idle, 3 begin
 * freeze, 4 losing a life, 5 waiting after a respawn, 6 waiting after a restart.
 */
public final class Pacman extends MovingEntity {
	private int state;
	public int direction;
	public int directionBase;
	public boolean turning;
	private int spawnPx;
	private int spawnPy;
	/**
	 * Time power mode began; power ends after 8 whole seconds, with powerTimer set to 100 from 6
	 * seconds on.
	 */
	private long powerStartTime;
	public boolean powered;
	private boolean ready;
	private int startTileX;
	private int startTileY;
	/**
	 * Time the start freeze began; the freeze lasts 3 whole seconds.
	 */
	private long pauseStart;
	private boolean frozen;
	/**
	 * Pending trigger tile and entity index come from bytes 7 to 9 of the entity data; tile (0,0)
	 * means no trigger, and clearing it makes the trigger fire once.
	 */
	private int pendingTileX;
	private int pendingTileY;
	private int pendingIndex;

	public Pacman(int type, GlyphSheet sheet) {
		super(type, sheet);
		this.layer = 6;
		this.direction = -1;
		this.directionBase = -1;
	}

	public final boolean loadAndAlign(byte[] data) {
		super.loadAndAlign(data);
		this.pendingTileX = data[7];
		this.pendingTileY = data[8];
		this.pendingIndex = data[9];
		this.setDirection(0);
		this.updateSizes();
		// Pixel position is posX >> 10, then divided by cell width for the tile: posX = 100 << 10
		// with cellWidth 16 gives tile 6.
		this.startTileX = (this.posX >> 10) / TileMap.cellWidth;
		this.startTileY = (this.posY >> 10) / TileMap.cellHeight;
		this.state = 0;
		this.frozen = false;
		this.ready = true;
		this.powered = false;
		this.turning = false;
		return true;
	}

	public final void placeAt(int x, int y, int dir) {
		this.posX = x << 10;
		this.posY = y << 10;
		this.setFrame(0);
		this.setDirection(dir);
		// Screen size class 3 halves the placement speed from 8 to 4 pixels per tick.
		int divisor = PacmanCanvas.screenSizeClass == 3? 2 : 1;
		this.velocityX = 0;

		if(this.direction == 3) {
			this.velocityX = 8 / divisor;
		} else if(this.direction == 2) {
			this.velocityX = -8 / divisor;
		}

		this.state = 2;
		// The shift comes after the direction choice so the pixel speed becomes fixed point: 8
		// becomes 8192.
		this.velocityX <<= 10;
		this.velocityY = 0;
		this.deltaX = 0;
		this.deltaY = 0;
		this.prevX = 0;
		this.prevY = 0;
		this.homeX = Actor.defaultX;
		this.homeY = Actor.defaultY;
		this.powerTimer = 0;
		this.active = true;
	}

	public final void setDirection(int dir) {
		// dir packs an animation base in multiples of 4 with a direction 0 to 3: 11 gives
		// direction 3 and base 8. Base 4 is normal and base 8 powered, per getPowerMask.
		this.direction = dir % 4;
		this.directionBase = dir - this.direction;
		super.setAnimation(dir);
	}

	public final void preUpdate() {
		int current = this.state;
		switch(current) {
		case 0:
			this.state = 1;
			return;
		case 1:
			this.handleTurnInput();
			this.updatePowerTimer();
			return;
		case 2:
		case 6:
		default:
			break;
		// Start freeze: collisions with ghosts are ignored while frozen until updatePowerTimer
		// clears it 3 seconds later.
		case 3:
			this.frozen = true;
			this.ready = true;
			this.powerTimer = 30;
			this.pauseStart = System.currentTimeMillis();
			this.state = 1;
			return;
		case 4:
			// tryLoseLife has already decremented GameState.lives, so a restart happens only while
			// it is still zero or more.
			if(this.animation == 12 && this.actionPending) {
				if(GameState.lives >= 0) {
					this.restart();
					return;
				}

				// Lives went below zero, so the game moves to phase 3 instead of restarting.
				this.triggerDeath();
			}
			break;
		case 5:
			// Waits until the camera no longer needs clamping before play resumes.
			if(!GameMIDlet.canvas.cameraNeedsClamp()) {
				this.state = 1;
				return;
			}

			return;
		}

		// State 6 falls out of the switch to here; once the camera settles it moves to 3, which
		// freezes and then resumes play on the next tick.
		if(current == 6 && !GameMIDlet.canvas.cameraNeedsClamp()) {
			this.state = 3;
		}

	}

	public final void update() {
		// Placed and restarting states move without wall checks or tile events.
		if(this.state != 2 && this.state != 6) {
			super.update();
			if(super.hitLeft || super.hitRight || this.hitUp || this.hitDown) {
				this.snapToGrid();
			}

			// Tile effects run only when the actor actually moved this tick.
			if(this.deltaY != 0 || this.deltaX != 0) {
				this.handleTileEvents();
			}

		} else {
			super.moveUnchecked();
		}
	}

	private void updatePowerTimer() {
		if(this.powered) {
			long elapsed;
			// Whole seconds by integer division: 7999 ms counts as 7, so power still holds.
			if((elapsed = System.currentTimeMillis() - this.powerStartTime) / 1000L >= 8L) {
				this.powered = false;
				this.powerTimer = 0;
				this.endPower();
			} else if(elapsed / 1000L >= 6L && this.powerTimer <= 0) {
				this.powerTimer = 100;
			}
		} else {
			if(this.frozen && (System.currentTimeMillis() - this.pauseStart) / 1000L >= 3L) {
				this.frozen = false;
				this.powerTimer = 0;
			}
		}

		// Outside the play phase the actor is held still every tick.
		if(GameState.phase != GameState.PHASE_PLAY) {
			this.velocityY = 0;
			this.velocityX = 0;
		}

	}

	private void handleTileEvents() {
		int pixelX = this.posX >> 10;
		int pixelY = this.posY >> 10;
		int cell;
		// Cell -1 sends the actor back to the spawn point; cell 2 becomes 3, is redrawn and scores
		// a tick.
		if((cell = this.board.getCell(pixelX, pixelY)) == -1) {
			this.resetToSpawn();
		} else if(cell == 2) {
			this.board.setCell(pixelX, pixelY, 3);
			this.board.updateTile(pixelX, pixelY, false, false);
			this.level.onScoreTick();
		}

		if(this.pendingTileX != 0 || this.pendingTileY != 0) {
			int cellX = pixelX / TileMap.cellWidth;
			int cellY = pixelY / TileMap.cellHeight;
			if(cellX == this.pendingTileX && cellY == this.pendingTileY) {
				this.pendingTileY = 0;
				this.pendingTileX = 0;
				// updateTile gets the tile's corner pixel rather than the actor's pixel.
				int cornerX = cellX * TileMap.cellWidth;
				int cornerY = cellY * TileMap.cellHeight;
				this.board.updateTile(cornerX, cornerY, false, true);
				// The target entity's cell is set to 3 before the entity is destroyed.
				Actor target = this.level.getEntityAt(this.pendingIndex);
				int targetX = target.posX >> 10;
				int targetY = target.posY >> 10;
				this.board.setCell(targetX, targetY, 3);
				this.level.destroyEntity(this.pendingIndex);
			}
		}

	}

	public final void restart() {
		// The shift binds looser than the addition, so the whole centre pixel is shifted: tile 3
		// with cellWidth 16 gives 56 << 10.
		this.posX = this.startTileX * TileMap.cellWidth + TileMap.cellWidth / 2 << 10;
		this.posY = this.startTileY * TileMap.cellHeight + TileMap.cellHeight / 2 << 10;
		this.velocityX = 0;
		this.velocityY = 0;
		byte[] data = this.level.getEntityData(this.actorIndex);
		// Only the low six bits of the stored direction are kept.
		this.setDirection(data[5] & 0x3F);
		this.powerTimer = 0;
		this.powered = false;
		this.state = 6;
	}

	private void triggerDeath() {
		this.stopMoving();
		GameState.phaseStartTime = System.currentTimeMillis();
		GameState.phase = 3;
	}

	private boolean canTurn() {
		// Turns are taken only in the play phase, state 1, and when centred on a tile.
		return GameState.phase == GameState.PHASE_PLAY && this.state == 1? this.isCentered() : false;
	}

	private void handleTurnInput() {
		if(this.canTurn()) {
			this.updateOpenDirs(this.posX >> 10, this.posY >> 10);
			// The input stays unconsumed, and is retried on later ticks, until openDirs is set
			// for that direction.
			switch(GameMIDlet.canvas.keyAction) {
			// Keys 1, 2, 4 and 8 map to left, right, up and down, checking openDirs indices 2, 3,
			// 0 and 1.
			case 1:
				if(!openDirs[2]) {
					return;
				}

				// The direction is reset only when idle or changing direction, but the key is
				// consumed either way.
				if(this.directionBase == 0 || this.direction != 2) {
					this.setDirection(this.getPowerMask() | 2);
					this.velocityX = -this.getSpeed();
					this.velocityY = 0;
					this.turning = true;
				}

				GameMIDlet.canvas.resetAction();
				return;
			case 2:
				if(!openDirs[3]) {
					return;
				}

				if(this.directionBase == 0 || this.direction != 3) {
					this.setDirection(this.getPowerMask() | 3);
					this.velocityX = this.getSpeed();
					this.velocityY = 0;
					this.turning = true;
				}

				GameMIDlet.canvas.resetAction();
				return;
			case 4:
				if(!openDirs[0]) {
					return;
				}

				if(this.directionBase == 0 || this.direction != 1) {
					this.setDirection(this.getPowerMask() | 1);
					this.velocityY = -this.getSpeed();
					this.velocityX = 0;
					this.turning = true;
				}

				GameMIDlet.canvas.resetAction();
				return;
			case 8:
				if(!openDirs[1]) {
					return;
				}

				if(this.directionBase == 0 || this.direction != 0) {
					this.setDirection(this.getPowerMask() | 0);
					this.velocityY = this.getSpeed();
					this.velocityX = 0;
					this.turning = true;
				}

				GameMIDlet.canvas.resetAction();
				return;
			case 16:
				return;
			default:
				// With no key held, equal velocities mean the actor is stopped, so the idle
				// animation set, base 0, is chosen.
				if(this.directionBase != 0 && this.velocityX == this.velocityY) {
					this.setDirection(0 + this.direction);
				}

			}
		}
	}

	public final int getSpeed() {
		// Powered speed is a full width per tick, normal speed half of it.
		return this.powered? this.fixedWidth : this.fixedHalfWidth;
	}

	public final int getPowerMask() {
		return this.powered? 8 : 4;
	}

	public final void setSpawn(int tileX, int tileY) {
		tileX = tileX * TileMap.cellWidth + TileMap.cellWidth / 2;
		tileY = tileY * TileMap.cellHeight + TileMap.cellHeight / 2;
		this.spawnPx = tileX << 10;
		this.spawnPy = tileY << 10;
	}

	public final void resetToSpawn() {
		this.posX = this.spawnPx;
		this.posY = this.spawnPy;
		this.velocityY = 0;
		this.velocityX = 0;
		this.state = 5;
		this.snapToGrid();
	}

	public final void activatePower() {
		this.powered = true;
		this.powerStartTime = System.currentTimeMillis();
		if(this.velocityX != 0) {
			// Dividing by the absolute value keeps only the sign, so the new speed keeps the
			// current heading.
			this.velocityX = this.fixedWidth * (this.velocityX / Math.abs(this.velocityX));
		} else if(this.velocityY != 0) {
			this.velocityY = this.fixedWidth * (this.velocityY / Math.abs(this.velocityY));
		}

		// Adding 8 switches to the powered animation set for the same direction.
		this.setDirection(8 + this.direction);
		this.snapToGrid();
	}

	public final void addLife() {
		++GameState.lives;
		// Lives are capped at 10.
		if(GameState.lives > 10) {
			GameState.lives = 10;
		}

	}

	public final void frightenGhosts() {
		for(int i = 0; i < GameState.visibleCount; ++i) {
			Actor other;
			// Every other active visible actor of type 1 is paused.
			if((other = GameState.visibleEntities[i]).active && other != this && other.type == 1) {
				((PathFollower)other).startPause();
			}
		}

	}

	public final void addScore() {
		GameState.score += 50;
	}

	public final void tryLoseLife() {
		// No life is lost in the won phase or in phase 2.
		if(GameState.phase == GameState.PHASE_WON || GameState.phase == 2) {
			return;
		}

		if(this.canLoseLife()) {
			this.velocityY = 0;
			this.velocityX = 0;
			--GameState.lives;
			this.ready = false;
			this.state = 4;
			// preUpdate waits for this animation to signal actionPending before restarting or
			// ending the game.
			super.setAnimation(12);
		}

	}

	private void endPower() {
		if(this.velocityX != 0) {
			this.velocityX = this.fixedHalfWidth * (this.velocityX / Math.abs(this.velocityX));
			this.setDirection(4 + this.direction);
		} else if(this.velocityY != 0) {
			this.velocityY = this.fixedHalfWidth * (this.velocityY / Math.abs(this.velocityY));
			this.setDirection(4 + this.direction);
		}

	}

	public final boolean canLoseLife() {
		return this.ready && this.state == 1;
	}

	public final void getVelocity(int[] out) {
		// out[0] is x and out[1] is y, always with full width magnitude whether powered or not.
		switch(this.direction) {
		case 0:
			out[1] = this.fixedWidth;
			out[0] = 0;
			return;
		case 1:
			out[1] = -this.fixedWidth;
			out[0] = 0;
			return;
		case 2:
			out[0] = -this.fixedWidth;
			out[1] = 0;
			return;
		case 3:
			out[0] = this.fixedWidth;
			out[1] = 0;
		default:
		}
	}

	public final boolean isSpeeding() {
		return this.powered && (this.velocityX != 0 || this.velocityY != 0);
	}

	public final boolean handleEvent(Actor other) {
		return false;
	}

	public final boolean handleCollision(Actor other) {
		// A flagged type 1 actor met while powered and moving scores 100 and returns true; while
		// frozen nothing happens.
		if(other.hasFlag(1) && other.type == 1) {
			if(this.isSpeeding()) {
				GameState.score += 100;
				return true;
			}

			if(this.frozen) {
				return false;
			}

			this.tryLoseLife();
		}

		return false;
	}
}
