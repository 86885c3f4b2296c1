/*
 * Drives one maze enemy that moves in fixed-point pixels (10 fractional bits) on a cell grid. Each
 * tick preUpdate runs a state machine in decide: the follower waits in its box until
 * GameState.player.turning is set during play, then at every cell centre rescans its four
 * neighbours into the inherited openDirs and runs one of four behaviours chosen by variant.
 * Seeking behaviours run a bounded depth-first search in moveTowards, store its branch points as
 * rows of paths, and followPath later replays that route turn by turn. A hit from the player
 * knocks the follower away until it is no longer visible, after which it removes itself from the
 * level.
 */
package unnamed;

public final class PathFollower extends MovingEntity
{
	/**
	 * One of LEAVING_BOX, HUNTING_1, STARTING or ON_PATH; decide branches on it, update picks the
	 * mover by it, and startPause and handleCollision return early in the last two.
	 */
	private int state;
	
	/**
	 * Search stack. Row f holds up to four candidate directions in columns 0 to 3, their count in
	 * column 4, zero in 5, the index of the candidate being tried in 6 (it starts at -1 and
	 * nextPathStep raises it before use), and the row's origin cell in 7 and 8. Row 0 comes from
	 * buildPath, deeper rows from pushPath.
	 */
	private int[][] paths;
	/**
	 * Top row of paths. During a search it reaches at most 21, because moveTowards checks for more
	 * than 20 before each further push.
	 */
	public int pathDepth = 0;
	/**
	 * True while a found route is being replayed; the behaviours then call followPath instead of
	 * picking turns.
	 */
	private boolean hasTarget;
	/**
	 * Row of paths whose direction is in force during replay; setTarget sets it to 0 and
	 * advancePathIndex only raises it.
	 */
	private int pathIndex;
	/**
	 * Cell, not pixel, at which replay stops.
	 */
	private int targetX;
	private int targetY;
	
	/**
	 * Identity table from variant to behaviorType, so variant must be 0 to 3 to index it.
	 */
	private static final int[] directionOrder = { 0, 1, 2, 3 };
	/**
	 * 0 seek, 1 patrol, 2 wander, 3 idle, as dispatched in decide.
	 */
	private int behaviorType;			
	
	/**
	 * Last direction given to setDirection; the turn tests, reversals and the end of a pause read
	 * it.
	 */
	private int facing;
	/**
	 * Together with waitStartTime, marks a pause begun by startPause that preUpdate ends after
	 * eight seconds.
	 */
	private boolean waiting;
	private long waitStartTime;
	
	//
	public PathFollower(int type, GlyphSheet sheet)
	{
		super(type, sheet);
		
		//
		this.layer = 7;
		
		// Sixty rows of ten ints; only columns 0 to 8 are written.
		this.paths = new int[60][10];
	}
	
	//
	public final boolean loadAndAlign(byte[] data)
	{
		// The base class loads first; variant is read only after it.
		super.loadAndAlign(data);
			
		//
		this.updateSizes();
		
		this.behaviorType = directionOrder[this.variant];
		this.waiting = false;
		this.hasTarget = false;
		
		this.snapToGrid();
		
		this.state = PathFollower.LEAVING_BOX;
		
		this.pathDepth = 0;
	
		// The result is always true.
		return true;
	}
	
	//
	public final void start(int x, int y, int initialDirection)
	{
		// Pixels become fixed point with 10 fractional bits; x = 40 gives 40960.
		this.posX = x << 10;
		this.posY = y << 10;
		
		// Starts on a random animation frame in 0 to 3.
		this.setFrame(GameUtil.randomBelow(4));
		
		// Screen size class 3 halves the launch speed: 8 pixels per step becomes 4, which the
		// shift below turns into 4096.
		int divisor = 1;
		
		if (PacmanCanvas.screenSizeClass == 3)
		{
			divisor = 2;
		}
		
		//setze die schrittweite
		if (initialDirection == 0)
		{
			this.setAnimation(PathFollower.RIGHT);
			// An initialDirection of 0 launches right; any other value launches left.
			this.velocityX = 8 / divisor;
		}
		else
		{
			this.setAnimation(PathFollower.LEFT);
			this.velocityX = -8 / divisor;
		}
		
		// STARTING makes update use moveUnchecked and makes startPause and handleCollision ignore
		// the follower.
		this.state = PathFollower.STARTING;//starting
		
		// The shift comes after the sign, so a full-speed left launch is -8 << 10 = -8192.
		this.velocityX <<= 10;
		this.velocityY = 0;
		
		//reset the remaining motion state
		this.accelY = 0;
		this.accelX = 0;
		this.pushY = 0;
		this.pushX = 0;
		this.touchMask = Actor.TOUCH_ALL;
		this.touchedMask = Actor.TOUCH_NONE;
		
		this.powerTimer = 0;
		this.active = true;
	}
	
	//overrides the movement
	public final void update() 
	{
		// Only STARTING bypasses the base update; every other state, ON_PATH included, goes
		// through super.update and its hit flags.
		if (this.state == PathFollower.STARTING)
		{
			super.moveUnchecked();
		}
		else
		{
			super.update();
			
			//snap the follower to the grid, whenever he hits a wall
			if(this.hitLeft || this.hitRight || this.hitUp || this.hitDown)
			{
				this.snapToGrid();
			}
		}
	}

	//updates the follower's ai
	public final void preUpdate() 
	{			
		// Frames advance only in the two in-maze states; STARTING and ON_PATH keep their frame.
		if (this.state == PathFollower.LEAVING_BOX || this.state == PathFollower.HUNTING_1)
		{
			this.animate();
		}
		
		//determine if the follower is paused
		if (this.waiting)
		{
			//stay where he is
			this.stepCounter = 0;
	
			//wait for 8 seconds
			long timeSpent = ((System.currentTimeMillis() - this.waitStartTime)/1000);
			// stepCounter is zeroed on every waiting tick. Integer division gives whole seconds,
			// so the wait ends on the first tick at or after 8000 ms; as startPause zeroed the
			// velocity, setDirection then restores both heading and speed.
			if(timeSpent >= 8)
			{
				//wait is over
				this.waiting = false;
				
				//get back on track
				this.setDirection(this.facing);
			}
		}
	    else
		{
			//check for the next action
			this.decide();
		}
	}
	
	//
	private void decide()
	{	
		//determines the course of action to take
		if (this.state == PathFollower.LEAVING_BOX)//leaving_box
		{
			//leave the box, when the game is playing
			if (GameState.player.turning && GameState.phase == GameState.PHASE_PLAY)
			{
				// chooseDirection sets off in a random open direction and switches to HUNTING_1.
				this.chooseDirection();
			}
		}
		else if (this.state == PathFollower.HUNTING_1)//hunting 1
		{
			//wait, if the game is paused
			if (GameState.phase != GameState.PHASE_PLAY)
			{
				// Any phase other than play stops the follower, drops its route and returns it to
				// LEAVING_BOX, where it waits for the player to turn again.
				this.velocityY = 0;
				this.velocityX = 0;
				
				this.hasTarget = false;
				
				this.state = PathFollower.LEAVING_BOX;//leaving_box
				
				return;
			}

			//wait till the follower is back at the grid
			if (!this.isCentered())
			{
				// Decisions are made only at cell centres. A follower stopped between centres is
				// set moving in a random open direction so it can reach one.
				if (this.velocityX == 0 && this.velocityY == 0)
				{
					this.chooseDirection();
				}
				
				return;
			}
			
			//check if the player is still speeding
			if (GameState.player.isSpeeding())
			{
				// A speeding player voids any stored route; the behaviours then fall back to turns
				// or a new search.
				this.hasTarget = false;
			}
			
			//scan the level for walls around the current grid cell
			this.scanNeighbors();
			
			//try to eat the pacman
			if (this.behaviorType == 0)//seek
			{
				// The behaviours read openDirs as scanned just above; moveTowards overwrites it
				// with the cells it examines, so the scan must come first on every centred tick.
				this.behaviorSeek();
			}
			else if (this.behaviorType == 1)//patrol
			{
				this.behaviorPatrol();
			}
			else if (this.behaviorType == 2)//wander
			{
				this.behaviorWander();
			}
			else if (this.behaviorType == 3)//idle
			{
				this.behaviorIdle();
			}
		}
		else if (this.state == PathFollower.STARTING)
		{
			// A knocked-away follower becomes ON_PATH once its visible flag is false, and the next
			// decide removes it through finish.
			if (!this.visible)
			{
				this.state = PathFollower.ON_PATH;//on_path
			}
		}
		else if (this.state == PathFollower.ON_PATH)
		{
			this.finish();
		}
	}
	
	//
	private void chooseDirection()
	{
		// Scans first because pickOpenDirection counts openDirs; the stored route is dropped and
		// hunting begins.
		this.scanNeighbors();
		
		this.pickOpenDirection();
		
		this.hasTarget = false;
		
		this.state = PathFollower.HUNTING_1;//hunting 1
	}
	
	//
	private int peekPath()
	{
		// Direction for the first move after a search. A failed search leaves row 0's visit index
		// equal to its count, and then the row's first candidate is used.
		int visitedCount = this.paths[0][6];		
		if(visitedCount >= this.paths[0][4])
		{
			return this.paths[0][0];
		}
	
		return this.paths[0][visitedCount];
	}
	
	//
	private void buildPath(int fromX, int fromY)
	{
		// The root frame is rebuilt at depth 0.
		this.pathDepth = 0;
		
		//
		int toX = (GameState.player.posX>>10)/TileMap.cellWidth;
		int toY = (GameState.player.posY>>10)/TileMap.cellHeight;
		
		int candidateCount = 0;
		
		// Candidate order: the axis with the larger gap to the player comes first, toward the
		// player, then both directions on the other axis, then away from the player; a tie goes to
		// the vertical branch. From cell (3,5) with the player at (10,6), gaps 7 and 1 give RIGHT,
		// DOWN, UP, LEFT, keeping only the open ones.
		if (Math.abs(toX - fromX) > Math.abs(toY - fromY))
		{
			if (fromX < toX)
			{
				if (this.openDirs[RIGHT])
				{
					this.paths[this.pathDepth][candidateCount++] = RIGHT;
				}
			}
			else if(this.openDirs[LEFT])
			{
				this.paths[this.pathDepth][candidateCount++] = LEFT;
			}
			
			if(this.openDirs[DOWN])
			{
				this.paths[this.pathDepth][candidateCount++] = DOWN;
			}
			
			if(this.openDirs[UP])
			{
				this.paths[this.pathDepth][candidateCount++] = UP;
			}
			
			if(fromX < toX)
			{
				if(this.openDirs[LEFT])
				{
					this.paths[this.pathDepth][candidateCount++] = LEFT;
				}
			}
			else if(this.openDirs[RIGHT])
			{
				this.paths[this.pathDepth][candidateCount++] = RIGHT;
			}
		}
		else
		{
			if (fromY < toY)
			{
				if(this.openDirs[DOWN])
				{
					this.paths[this.pathDepth][candidateCount++] = DOWN;
				}
			}
			else if(this.openDirs[UP])
			{
				this.paths[this.pathDepth][candidateCount++] = UP;
			}
			
			if(this.openDirs[RIGHT])
			{
				this.paths[this.pathDepth][candidateCount++] = RIGHT;
			}
			
			if (this.openDirs[LEFT])
			{
				this.paths[this.pathDepth][candidateCount++] = LEFT;
			}
			
			if(fromY < toY)
			{
				if(this.openDirs[UP])
				{
					this.paths[this.pathDepth][candidateCount++] = UP;
				}
			}
			else if(this.openDirs[DOWN])
			{
				this.paths[this.pathDepth][candidateCount++] = DOWN;
			}
		}
		
		if(candidateCount > 0)
		{
			this.paths[this.pathDepth][4] = candidateCount;
			this.paths[this.pathDepth][5] = 0;
			this.paths[this.pathDepth][6] = -1;
			this.paths[this.pathDepth][7] = fromX;
			this.paths[this.pathDepth][8] = fromY;
		}
	}
	
	//
	private void pushPath(int fromX, int fromY, int direction)
	{
		//candidate directions, never the way back
		int toX = (GameState.player.posX>>10)/TileMap.cellWidth;
		int toY = (GameState.player.posY>>10)/TileMap.cellHeight;
		int candidateCount = 0;
	
		// The row is claimed before filling and given back below when nothing qualifies.
		this.pathDepth++;
		
		int xd = Math.abs(toX - fromX);
		int yd = Math.abs(toY - fromY);
		
		// Same order as buildPath, but the direction that reverses the travel into this cell is
		// left out.
		int oppositeDir = oppositeDirs[direction];
	
		//
		if(xd > yd)
		{
			if(fromX < toX)
			{
				if(this.openDirs[RIGHT] && RIGHT != oppositeDir)
				{
					this.paths[this.pathDepth][candidateCount++] = RIGHT;
				}
			}
			else if(this.openDirs[LEFT] && LEFT != oppositeDir)
			{
				this.paths[this.pathDepth][candidateCount++] = LEFT;
			}
			
			if(this.openDirs[DOWN] && DOWN != oppositeDir)
			{
				this.paths[this.pathDepth][candidateCount++] = DOWN;
			}
			if(this.openDirs[UP] && UP != oppositeDir)
			{
				this.paths[this.pathDepth][candidateCount++] = UP;
			}
			
			if(fromX < toX)
			{
				if(this.openDirs[LEFT] && LEFT != oppositeDir)
				{
					this.paths[this.pathDepth][candidateCount++] = LEFT;
				}
			}
			else if(this.openDirs[RIGHT] && RIGHT != oppositeDir)
			{
				this.paths[this.pathDepth][candidateCount++] = RIGHT;
			}
		}
		else
		{
			if(fromY < toY)
			{
				if(this.openDirs[DOWN] && DOWN != oppositeDir)
				{
					this.paths[this.pathDepth][candidateCount++] = DOWN;
				}
			}
			else if(this.openDirs[UP] && UP != oppositeDir)
			{
				this.paths[this.pathDepth][candidateCount++] = UP;
			}
			
			if(this.openDirs[RIGHT] && RIGHT != oppositeDir)
			{
				this.paths[this.pathDepth][candidateCount++] = RIGHT;
			}
			if(this.openDirs[LEFT] && LEFT != oppositeDir)
			{
				this.paths[this.pathDepth][candidateCount++] = LEFT;
			}
			
			if(fromY < toY)
			{
				if(this.openDirs[UP] && UP != oppositeDir)
				{
					this.paths[this.pathDepth][candidateCount++] = UP;
				}
			}
			else if(this.openDirs[DOWN] && DOWN != oppositeDir)
			{
				this.paths[this.pathDepth][candidateCount++] = DOWN;
			}
		}
		
		//
		if(candidateCount > 0)
		{
			this.paths[this.pathDepth][4] = candidateCount;
			this.paths[this.pathDepth][5] = 0;
			this.paths[this.pathDepth][6] = -1;
			this.paths[this.pathDepth][7] = fromX;
			this.paths[this.pathDepth][8] = fromY;
		}
		else
		{
			// Empty row: depth returns to the caller's row, whose next candidate nextPathStep will
			// try.
			this.pathDepth--;
		}
	}
	
	//
	private int nextPathStep()
	{
		//
		this.paths[this.pathDepth][6]++;
		
		// The top row's visit index has just been raised. When the row is used up it is popped and
		// the parent's current candidate is returned again, not advanced; the walk then restarts
		// from the popped row's origin, where the blocked step left it, and goes straight on past
		// that branch point. Once row 0 is used up the result is -1.
		int pathDone = this.paths[this.pathDepth][4];
		
		if(this.paths[this.pathDepth][6] >= pathDone)
		{
			this.pathDepth--;
			
			int direction = -1;
			
			if(this.pathDepth < 0)
			{
				direction = -1;
			}
			else
			{
				direction = this.paths[this.pathDepth][this.paths[this.pathDepth][6]];
			}
			
			return direction;
		}
				
		return this.paths[this.pathDepth][this.paths[this.pathDepth][6]];
	}
	
	//
	private int getPathX()
	{
		// Origin cell of the top row; moveTowards jumps back here when a walk is blocked.
		return this.paths[this.pathDepth][7];
	}
	
	//
	private int getPathY()
	{
		return this.paths[this.pathDepth][8];
	}
	
	//
	private void resetPath()
	{
		// Only the depth is reset; row contents stay, so row 0's origin and visit index survive.
		this.pathDepth = 0;
	}
	
	//
	private boolean findRandomTarget(int[] target)
	{
		// Picks a random cell near the player whose map value is 2 or 3. The window is 10 by 10
		// cells, from tileX - 5 to tileX + 4, shifted to stay inside the board: with 28 columns
		// and tileX = 25, posX 20 plus width 10 reaches 30, so posX becomes 28 - 10 - 1 = 17 and
		// samples fall in 17 to 26.
		int tileX = (GameState.player.posX >> 10)/TileMap.cellWidth;
		int tileY = (GameState.player.posY >> 10)/TileMap.cellHeight;
		int searchRadius = 5;
		
		int posX = tileX - searchRadius;
		int posY = tileY - searchRadius;
		int width = 10;
		int height = 10;
		
		if(posX < 0)
		{
			width = (searchRadius << 1) - posX;
		}
		
		if(posY < 0)
		{
			height = (searchRadius << 1) - posY;
		}
		
		if((posX + width) >= this.board.columns)
		{
			posX = this.board.columns - width - 1;
		}
		
		if((posY + height) >= this.board.rows)
		{
			posY = this.board.rows - height - 1;
		}
		
		int targetX;
		int targetY;
		int mapVal;
		
		do
		{
			targetX = posX + GameUtil.randomBelow(width);
			targetY = posY + GameUtil.randomBelow(height);
			
			// Cell indices go back to pixels for getCell, and sampling repeats until a 2 or 3 is
			// hit. isWall treats only 1 and -1 as walls, so this test is narrower.
			mapVal = this.board.getCell(targetX * TileMap.cellWidth, targetY * TileMap.cellHeight);
		} while(mapVal != 2 && mapVal != 3);
		
		target[0] = targetX;
		target[1] = targetY;
		
		// The result is always true.
		return true;
	}
	
	//
	private void moveTowards(int targetX, int targetY)
	{
		// The search works in cells; fromX and fromY become the walk's cursor.
		int fromX = (this.posX>>10)/TileMap.cellWidth;
		int fromY = (this.posY>>10)/TileMap.cellHeight;
		boolean targetFound = false;
		
		// Already on the target cell: heading and any stored route stay as they are.
		if(fromX == targetX && fromY == targetY)
		{
			return;
		}
		
		// No search runs while the player is not visible.
		if(GameState.player.visible == true)
		{
			int[] offset = new int[2];
	
			this.buildPath(fromX, fromY);
	
			int direction;
	
			// Depth-first walk: each candidate direction is followed cell by cell. Where
			// isOpenLeftOf or isOpenRightOf reports an opening, a branch frame is pushed there. When
			// the way ahead is blocked, the walk returns to the frame's origin cell. Reaching the
			// target stops the walk.
			while ((direction = this.nextPathStep()) >= 0)
			{
				int failed = 0;
				this.directionToDelta(direction, offset);
				
				//
				do
				{
					fromX += offset[0];
					fromY += offset[1];
					
					if(fromX == targetX && fromY == targetY)
					{
						targetFound = true;
						break;
					}
					
					// Past 20 rows the branch is abandoned: the cursor goes back to row 0's
					// origin, and nextPathStep then tries row 0's next candidate.
					if(this.pathDepth > 20)
					{
						this.resetPath();
						fromX = this.getPathX();
						fromY = this.getPathY();
						break;
					}
					
					// openDirs now describes the cursor cell, not the follower's own cell.
					this.updateOpenDirs(fromX * TileMap.cellWidth, fromY * TileMap.cellHeight);
					
					// A side opening makes this cell a branch point: pushPath stores a row with
					// this cell as origin and the loop ends, so nextPathStep tries that row's
					// first candidate from here.
					if(this.isOpenLeftOf(offset[0], offset[1]) || this.isOpenRightOf(offset[0], offset[1]))
					{
						this.pushPath(fromX, fromY, direction);
						failed = 1;
					}
					else
					{
						boolean pathOpen = this.isPathOpen(offset[0], offset[1]);
	
						// Blocked ahead with no side opening: the cursor returns to the top row's
						// origin and nextPathStep tries the next candidate.
						if (!pathOpen)
						{
							fromX = this.getPathX();
							fromY = this.getPathY();
							failed = 1;
						}
					}
				}
				while(failed == 0);
				
				if(targetFound)
				{
					break;
				}
			}
			
			int firstDirection = this.peekPath();
			
			// direction is -1 only when row 0 ran out without reaching the target.
			if(direction < 0)
			{
				this.clearTarget();
			}
			else
			{
				this.setTarget(targetX, targetY);
			}
				
			// The follower turns to the root direction even when no route was found.
			this.setDirection(firstDirection);
		}
	}
	
	//
	private void setTarget(int x, int y)
	{
		//
		this.hasTarget = true;
		// Replay starts at row 0, whose direction moveTowards has already set.
		this.pathIndex = 0;
		this.targetX = x;
		this.targetY = y;
	}
	
	//
	private void clearTarget()
	{
		//
		this.hasTarget = false;
	}
	
	//
	private int currentPathDirection()
	{
		// Direction of row pathIndex at the visit index the search left, which is the candidate
		// that led on to the next row.
		int visitIdx = this.paths[this.pathIndex][6];
		return this.paths[this.pathIndex][visitIdx];
	}
	
	//
	private int getNextX()
	{
		// The next turn point is the origin of the following row. On the last row -1 is returned,
		// so no further turn is taken while the cell coordinates stay non-negative.
		if (this.pathIndex < this.pathDepth)
		{
			return this.paths[this.pathIndex + 1][7];
		}
		
		return -1;
	}
	
	//
	private int getNextY()
	{
		if (this.pathIndex < this.pathDepth)
		{
			return this.paths[this.pathIndex + 1][8];
		}
		
		return -1;
	}
	
	//
	private void advancePathIndex()
	{
		this.pathIndex++;
	}
	
	//
	private boolean followPath()
	{
		// The route is replayed from frames 0 to pathDepth: on reaching the origin cell of frame
		// pathIndex + 1, the entity takes that frame's current candidate. Reaching the target cell
		// drops the target. The result is always false.
		int fromX = (this.posX>>10)/TileMap.cellWidth;
		int fromY = (this.posY>>10)/TileMap.cellHeight;
		
		int nextX = this.getNextX();
		int nextY = this.getNextY();
		
		if(fromX == this.targetX && fromY == this.targetY)
		{
			this.hasTarget = false;
		}
		else if(fromX == nextX && fromY == nextY)
		{
			this.advancePathIndex();
			int direction = this.currentPathDirection();
			this.setDirection(direction);
		}
		
		return false;
	}
	
	//
	private void behaviorSeek()
	{
		boolean pathOpen = this.hasTarget;
		
		if(pathOpen)
		{
			this.followPath();
		}
		else
		{
			// At a junction the follower chases the player half the time, and never while the
			// player is speeding. Otherwise it turns at random. Without a side opening it keeps
			// its heading, and it reverses only when isAheadOpen is also false.
			pathOpen = this.isLeftOpen();
			boolean rightOpen = this.isRightOpen();
	
			if (pathOpen || rightOpen)
			{
				if (!GameState.player.isSpeeding() && GameUtil.randomBelow(2) != 0)
				{
					// Chases the player's current cell; a found route is replayed on later centred
					// ticks.
					this.moveTowards((GameState.player.posX>>10)/TileMap.cellWidth, (GameState.player.posY>>10)/TileMap.cellHeight);
				}
				else
				{
					this.chooseRandomTurn();
				}
			}
			else
			{
				pathOpen = this.isAheadOpen();
	
				if (!pathOpen)
				{
					this.setDirection(MovingEntity.oppositeDirs[this.facing]);
				}
			}
		}
	}
	
	//
	private void behaviorPatrol()
	{
		// Like behaviorSeek, but when the player is not speeding it searches toward a random open
		// cell near the player from findRandomTarget, and it turns at random only while the player
		// is speeding.
		boolean pathOpen = this.hasTarget;
				
		if (pathOpen)
		{
			this.followPath();
		}
		else
		{
			pathOpen = this.isLeftOpen();
			boolean rightOpen = this.isRightOpen();
			
			if (pathOpen || rightOpen)
			{
				if (GameState.player.isSpeeding())
				{
					this.chooseRandomTurn();
				}
				else
				{
					int[] point = new int[2];
					
					if (this.findRandomTarget(point))
					{
						this.moveTowards(point[0], point[1]);
					}
				}
			}
			else
			{
				pathOpen = this.isAheadOpen();
				
				if (!pathOpen)
				{
					this.setDirection(MovingEntity.oppositeDirs[this.facing]);
				}
			}
		}
	}
	
	//
	private void behaviorWander()
	{
		boolean pathOpen = this.hasTarget;
				
		if (pathOpen)
		{
			this.followPath();
		}
		else
		{
			pathOpen = this.isLeftOpen();
			boolean rightOpen = this.isRightOpen();
			
			if (pathOpen || rightOpen)
			{
				// Speeding forces a random turn; otherwise a coin flip chooses between a random
				// turn and a route to a random cell near the player.
				if (GameState.player.isSpeeding())
				{
					this.chooseRandomTurn();
				}
				else if (GameUtil.randomBelow(2) == 0)
				{
					this.chooseRandomTurn();
				}
				else
				{
					int[] point = new int[2];
					
					if (this.findRandomTarget(point))
					{
						this.moveTowards(point[0], point[1]);
					}
				}
			}
			else
			{
				pathOpen = this.isAheadOpen();
				
				if (!pathOpen)
				{
					this.setDirection(MovingEntity.oppositeDirs[this.facing]);
				}
			}
		}
	}
	
	//
	private void behaviorIdle()
	{
		// Random turns at every centre; chooseRandomTurn keeps the heading when no side is open
		// and reverses only at a dead end.
		this.chooseRandomTurn();
	}
	
	//
	private void chooseRandomTurn()
	{
		// Each turn below goes through the opening that was tested. With all three open, each
		// choice has a third, and index 0 keeps the heading. With both sides open, each turn has
		// half. With one side open it is taken half the time. With neither side open and
		// isAheadOpen false, the follower reverses.
		boolean leftOpen = this.isLeftOpen();
		boolean rightOpen = this.isRightOpen();
		boolean sideOpen = this.isAheadOpen();
		int index;
		
		if (leftOpen && rightOpen && sideOpen)
		{
			index = GameUtil.randomBelow(3);
	
			if (index == 0)
			{
				return;
			}
			else if (index == 1)
			{
				this.setDirection(MovingEntity.turnLeftTable[this.facing]);
				return;
			}
			else if (index == 2)
			{
				this.setDirection(MovingEntity.turnRightTable[this.facing]);
				return;
			}
		}
		else if (leftOpen && rightOpen)
		{
			index = GameUtil.randomBelow(2);
			
			if (index == 0)
			{
				this.setDirection(MovingEntity.turnLeftTable[this.facing]);
				return;
			}
			else if (index == 1)
			{
				this.setDirection(MovingEntity.turnRightTable[this.facing]);
				return;
			}
		}
		else
		{
			if (leftOpen)
			{
				index = GameUtil.randomBelow(2);
				
				if (index == 1)
				{
					this.setDirection(MovingEntity.turnLeftTable[this.facing]);
					return;
				}
			}
			else if (rightOpen)
			{
				index = GameUtil.randomBelow(2);
				
				if (index == 1)
				{
					this.setDirection(MovingEntity.turnRightTable[this.facing]);
					return;
				}
			}
			else if (!sideOpen)
			{
				this.setDirection(MovingEntity.oppositeDirs[this.facing]);
				return;
			}
		}
	}
	
	//when the speeding pacman hits the follower
	private void hit(Pacman pacman) 
	{
		//show the plus points message
		this.level.addPopup(100, this.posX >> 10, (this.posY >> 10) - 8, 1);//point_100
			 
		//take over the pacman's velocity, doubled
		int[] speed = new int[2];
		
		// The +100 popup sits 8 pixels above the follower. The velocity is the player's
		// fixed-point velocity doubled, and one step of it is applied at once; in STARTING the
		// follower then moves by moveUnchecked until it is invisible.
		pacman.getVelocity(speed);				
		this.velocityX = speed[0]*2;
		this.velocityY = speed[1]*2;
		
		//move the follower away from the pacman
		this.posX += this.velocityX;
		this.posY += this.velocityY;
		
		//head back
		this.hasTarget = false;

		//start the knocked away mode
		this.state = PathFollower.STARTING;//starting
	}
	
	//when the follower leaves the level
	private void finish()
	{
		// Removes the entry from the level by actorIndex, then runs the actor's own remove.
		this.level.removeEntity(this.actorIndex);
	
		this.remove();
	}
	
	//puts the follower through the waiting phase
	public final void startPause()
	{
		//don't change the animation, if the follower is already knocked away
		if (this.state == PathFollower.ON_PATH || this.state == PathFollower.STARTING)//on_path or starting
		{
			// Knocked-away followers ignore pauses.
			return;
		}
	
		// The pause drops the route; preUpdate restores facing when it ends.
		this.hasTarget = false;
		
		//stop moving
		this.waiting = true;
		this.velocityY = 0;
		this.velocityX = 0;
	
		//start the timer
		this.waitStartTime = System.currentTimeMillis();
	}
	
	//
	private void scanNeighbors()
	{
 		// Neighbour cells are sampled one cell width or height from the follower's pixel position;
 		// a value isWall treats as open sets the matching openDirs entry.
 		int fromX = this.posX>>10;
		int fromY = this.posY>>10;
  		int stepX = this.board.getCellWidth();
 		int stepY = this.board.getCellHeight();
		
		//look in the 4 directions for a open tile
		this.openDirs[UP] = !this.isWall(this.board.getCell(fromX, fromY - stepY));
		this.openDirs[DOWN] = !this.isWall(this.board.getCell(fromX, fromY + stepY));
		this.openDirs[LEFT] = !this.isWall(this.board.getCell(fromX - stepX, fromY));
		this.openDirs[RIGHT] = !this.isWall(this.board.getCell(fromX + stepX, fromY));
	}
	
	//
	private int countOpenDirections()
	{
		int openCount = 0;
		
		if (this.openDirs[UP])
		{
			openCount++;
		}
		
		if (this.openDirs[DOWN])
		{
			openCount++;
		}
		
		if (this.openDirs[LEFT])
		{
			openCount++;
		}
		
		if (this.openDirs[RIGHT])
		{
			openCount++;
		}
		
		return openCount;
	}
	
	//
	private void pickOpenDirection()
	{
		// Takes the n-th open direction in the order UP, DOWN, LEFT, RIGHT, with n random below
		// the open count. With DOWN and RIGHT open and n = 1, DOWN is skipped as counter 0 and
		// RIGHT is taken. If the loop finds nothing, direction stays UP.
		int randNum = GameUtil.randomBelow(this.countOpenDirections());
		int counter = 0;
		int direction = 0;
		
		for (int i = 0; i < 4; ++i)
		{
			if (this.openDirs[i])
			{
				if (counter == randNum)
				{
					direction = i;
					break;
				}
				
				++counter;
			}
		}
		
		this.setDirection(direction);
	}
	
	//
	private boolean isAheadOpen()
	{
		return this.openDirs[MovingEntity.identityDirs[this.facing]];
	}
	
	//
	private boolean isLeftOpen()
	{
		return this.openDirs[MovingEntity.turnLeftTable[this.facing]];
	}
	
	//
	private boolean isRightOpen()
	{
		return this.openDirs[MovingEntity.turnRightTable[this.facing]];
	}
	
	//xd,yd is the direction delta
	private int directionFor(int xd, int yd)
	{
		// Maps a cell delta to a direction; a horizontal delta wins over a vertical one, and a
		// zero delta gives the current facing.
		if(xd < 0)
		{
			return LEFT;
		}
		
		if(xd > 0)
		{
			return RIGHT;
		}
		
		if(yd < 0)
		{
			return UP;
		}
		
		if(yd > 0)
		{
			return DOWN;
		}
		
		return this.facing;
	}
	
	//
	private boolean isPathOpen(int xd, int yd)
	{
		// This and the two tests below check along, left of and right of a delta's direction,
		// using openDirs for the cell last scanned or updated.
		return this.openDirs[MovingEntity.identityDirs[this.directionFor(xd, yd)]];
	}
	
	//
	private boolean isOpenLeftOf(int xd, int yd)
	{
		return this.openDirs[MovingEntity.turnLeftTable[this.directionFor(xd, yd)]];
	}
	
	//
	private boolean isOpenRightOf(int xd, int yd)
	{
		return this.openDirs[MovingEntity.turnRightTable[this.directionFor(xd, yd)]];
	}
	
	//
	private void setDirection(int direction)
	{
		// The animation is set only on a change, so repeated calls do not restart it.
		if(this.animation != direction)
		{
			this.setAnimation(direction);
		}
		
		this.facing = direction;
		
		// Each direction sets speed on one axis and zeroes the other; a value outside UP to RIGHT
		// changes facing but leaves the velocity.
		switch(direction)
		{
			case UP:
				this.velocityY = -this.moveSpeed;
				this.velocityX = 0;
				break;
	        case DOWN:
				this.velocityY = this.moveSpeed;
				this.velocityX = 0;
				break;
	        case LEFT:
				this.velocityX = -this.moveSpeed;
				this.velocityY = 0;
				break;
	        case RIGHT:
				this.velocityX = this.moveSpeed;
				this.velocityY = 0;
				break;
		}
	}
	
	//
	private void directionToDelta(int direction, int[] offset)
	{
		// Unit cell step for a direction; offset is left untouched for any other value.
		switch(direction)
		{
			case UP:
				offset[1] = -1;
				offset[0] = 0;
				break;
			case DOWN:
				offset[1] = 1;
				offset[0] = 0;
				break;
			case LEFT:
				offset[0] = -1;
				offset[1] = 0;
				break;
			case RIGHT:
				offset[0] = 1;
				offset[1] = 0;
				break;
		}
	}
	
	//called when this entity collides with other actors.
	public final boolean handleEvent(Actor other)
	{
		//
		switch (other.type)
		{
			// Player contact knocks the follower away through hit; another follower makes it drop
			// its route and reverse. The result is always false.
			case 0://pacman
			{
				//the pacman knocks the follower away
				this.hit((Pacman) other);
				break;
			}
			case 1://path follower
			{
				this.hasTarget = false;
				this.setDirection(MovingEntity.oppositeDirs[this.facing]);				
				
				break;
			}
		}
		
		return false;
	}

	//called when this entity collides with other actors.
	public final boolean handleCollision(Actor other)
	{
		// Knocked-away followers take part in no collision rule, and only actors with flag 2 are
		// considered.
		if(this.state == PathFollower.ON_PATH || this.state == PathFollower.STARTING)//on_path or starting
		{
			return false;
		}
		
		boolean collides = other.hasFlag(2);
		
		if(!collides)
		{
			return false;
		}
		
		switch (other.type)
		{
			case 1://follower
			{
				// In every case below the follower reverses and drops its route only when the
				// other follower lies ahead along its own heading: strictly ahead on the same
				// axis, ahead or level on the crossing axis. For example, with the other moving UP
				// and this one moving RIGHT, this.posX <= other.posX puts the other ahead, so this
				// one reverses. The boolean returned differs case by case.
				PathFollower otherFollower = (PathFollower) other;

				//when he moves up
				if(otherFollower.facing == UP)
				{
					//right
					if(this.facing == RIGHT)
					{
						if(this.posX > other.posX)
						{
							return false;
						}
						
						this.hasTarget = false;
						this.setDirection(MovingEntity.oppositeDirs[this.facing]);
						return false;
					}
					
					//left
					if(this.facing == LEFT)
					{
						if(this.posX < other.posX)
						{
							return false;
						}
		
						this.hasTarget = false;
						this.setDirection(MovingEntity.oppositeDirs[this.facing]);
						return false;
					}
					
					//up
					if(this.facing == UP)
					{
						if(this.posY > other.posY)
						{
							this.hasTarget = false;
							this.setDirection(MovingEntity.oppositeDirs[this.facing]);
							return false;
						}
		
						return true;
					}
		
					//down
					if(this.facing == DOWN)
					{
						if(this.posY < other.posY)
						{
							this.hasTarget = false;
							this.setDirection(MovingEntity.oppositeDirs[this.facing]);
							return true;
						}
		
						return false;
					}
				}
				else if(otherFollower.facing == LEFT)
				{
					//right
					if(this.facing == RIGHT)
					{
						if(this.posX < other.posX)
						{
							this.hasTarget = false;
							this.setDirection(MovingEntity.oppositeDirs[this.facing]);
							return true;
						}
						return false;
					}
		
					//left
					if(this.facing == LEFT)
					{
						if(this.posX > other.posX)
						{
							this.hasTarget = false;
							this.setDirection(MovingEntity.oppositeDirs[this.facing]);
							return false;
						}
						return true;
					}
		
					//up
					if(this.facing == UP)
					{
						if(this.posY < other.posY)
						{
							return false;
						}
		
						this.hasTarget = false;
						this.setDirection(MovingEntity.oppositeDirs[this.facing]);
						return false;
					}
		
					//down
					if(this.facing == DOWN)
					{
						if(this.posY > other.posY)
						{
							return false;
						}
		
						this.hasTarget = false;
						this.setDirection(MovingEntity.oppositeDirs[this.facing]);
						return false;
					}
				}
				else if(otherFollower.facing == RIGHT)
				{
					//right
					if(this.facing == RIGHT)
					{
						if(this.posX < other.posX)
						{
							this.hasTarget = false;
							this.setDirection(MovingEntity.oppositeDirs[this.facing]);
							return false;
						}
						return true;
					}
		
					//left
					if(this.facing == LEFT)
					{
						if(this.posX > other.posX)
						{
							this.hasTarget = false;
							this.setDirection(MovingEntity.oppositeDirs[this.facing]);
							return true;
						}
						return false;
					}
		
					//up
					if(this.facing == UP)
					{
						if(this.posY < other.posY)
						{
							return false;
						}
		
						this.hasTarget = false;
						this.setDirection(MovingEntity.oppositeDirs[this.facing]);
						return false;
					}
		
					//down
					if(this.facing == DOWN)
					{
						if(this.posY > other.posY)
						{
							return false;
						}
		
						this.hasTarget = false;
						this.setDirection(MovingEntity.oppositeDirs[this.facing]);
						return false;
					}
				}
				else if(otherFollower.facing == DOWN)
				{
					//right
					if(this.facing == RIGHT)
					{
						if(this.posX > other.posX)
						{
							return false;
						}
						
						this.hasTarget = false;
						this.setDirection(MovingEntity.oppositeDirs[this.facing]);
						return false;
					}
		
					//left
					if(this.facing == LEFT)
					{
						if(this.posX < other.posX)
						{
							return false;
						}
		
						this.hasTarget = false;
						this.setDirection(MovingEntity.oppositeDirs[this.facing]);
						return false;
					}
		
					//up
					if(this.facing == UP)
					{
						if(this.posY > other.posY)
						{
							this.hasTarget = false;
							this.setDirection(MovingEntity.oppositeDirs[this.facing]);
							return true;
						}
		
						return false;
					}
		
					//down
					if(this.facing == DOWN)
					{
						if(this.posY < other.posY)
						{
							this.hasTarget = false;
							this.setDirection(MovingEntity.oppositeDirs[this.facing]);
							return false;
						}
		
						return true;
					}
				}
				break;
			}
		}
		
		// Other actor types, and follower facings outside the four directions, fall through to
		// false.
		return false;
	}
	
	//
	public final boolean isWall(int mapValue)
	{
		// Only map values 1 and -1 block movement; any other value counts as open.
		if((mapValue == 1) || (mapValue == -1))
		{
			return true;
		}
		
		return false;
	}
	
	//variablen
	private static final int STARTING = 2;
	/**
	 * Knocked-away states: STARTING moves by moveUnchecked until invisible, and ON_PATH removes
	 * the follower on its next decide.
	 */
	private static final int ON_PATH = 3;

	/**
	 * Direction values index openDirs and are also passed to setAnimation. State values reuse
	 * 0..3, so a state must never be used as a direction.
	 */
	private static final int UP = 0;
	private static final int DOWN = 1;
	private static final int LEFT = 2;
	private static final int RIGHT = 3;
	
	/**
	 * LEAVING_BOX is set by loadAndAlign; HUNTING_1 is the in-maze state in which the behaviours
	 * run.
	 */
	private static final int LEAVING_BOX = 0;
	private static final int HUNTING_1 = 1;
	
	
}
