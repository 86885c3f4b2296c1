/*
 * An Actor that moves across a grid of cells in fixed-point coordinates. Each update applies
 * acceleration clamped to a maximum speed, then probes one axis for a wall cell ahead and, on a
 * hit, shortens that frame's move so the entity stops at a cell center, setting the matching hit
 * flag. Helpers centre the entity in its cell, test whether it sits at a centre, and record which
 * of the four neighbouring cells are open. Direction indices follow updateOpenDirs: 0 up, 1 down,
 * 2 left, 3 right.
 */
package unnamed;

public class MovingEntity extends Actor
{
    public boolean hitLeft;
    public boolean hitRight;
    public boolean hitUp;
    public boolean hitDown;
    public int fixedHalfWidth;
    public int fixedWidth;
    /**
     * With the order up, down, left, right, turning left maps up to left, down to right, left to
     * down, and right to up.
     */
    public static final int[] turnLeftTable;
    public static final int[] turnRightTable;
    public static final int[] identityDirs;
    /**
     * Swaps each pair: up with down and left with right.
     */
    public static final int[] oppositeDirs;
    /**
     * Filled by updateOpenDirs; an entry is true when that neighbour is not a wall.
     */
    public boolean[] openDirs;

    static {
        turnLeftTable = new int[] { 2, 3, 1, 0 };
        // turnRightTable is the inverse of turnLeftTable.
        turnRightTable = new int[] { 3, 2, 0, 1 };
        identityDirs = new int[] { 0, 1, 2, 3 };
        oppositeDirs = new int[] { 1, 0, 3, 2 };
    }

    public MovingEntity(final int type, final GlyphSheet sheet) {
        super(type, sheet);
        this.openDirs = new boolean[4];
    }

    public boolean loadAndAlign(final byte[] array) {
        // The loaded position is centred in its cell, and the method always returns true.
        super.loadAndAlign(array);
        this.snapToGrid();
        return true;
    }

    // Positions and sizes are fixed-point with 10 fractional bits.
    public final void updateSizes() {
        // For example, cellWidth 8 gives fixedHalfWidth 4 << 10 = 4096 and fixedWidth 8192.
        this.fixedHalfWidth = TileMap.cellWidth / 2 << 10;
        this.fixedWidth = TileMap.cellWidth << 10;
        if (this.mode == 1 && GameState.lives < 8) {
            this.fixedHalfWidth /= 2;
            this.fixedWidth /= 2;
        }
    }

    /**
     * Moves the pixel position to its cell centre and drops the fractional bits. With cellWidth 8
     * and pixelX 21, the offset is 5, so x becomes 20, the centre of cells 16..23; an offset
     * already equal to the half-width keeps its fraction.
     */
    public final void snapToGrid() {
        final int pixelX = this.posX >> 10;
        final int pixelY = this.posY >> 10;
        final int offsetX = pixelX % TileMap.cellWidth;
        final int offsetY = pixelY % TileMap.cellHeight;
        if (offsetX > TileMap.cellWidth / 2) {
            this.posX = pixelX - (offsetX - TileMap.cellWidth / 2) << 10;
        }
        else if (offsetX < TileMap.cellWidth / 2) {
            this.posX = pixelX + (TileMap.cellWidth / 2 - offsetX) << 10;
        }
        if (offsetY > TileMap.cellHeight / 2) {
            this.posY = pixelY - (offsetY - TileMap.cellHeight / 2) << 10;
        }
        else if (offsetY < TileMap.cellHeight / 2) {
            this.posY = pixelY + (TileMap.cellHeight / 2 - offsetY) << 10;
        }
    }

    public void update() {
        super.update();
        // This frame moves by the velocity from before acceleration, and a wall snap below may
        // replace that delta.
        this.deltaX = this.velocityX;
        this.deltaY = this.velocityY;
        this.velocityX += this.accelX;
        // The clamp applies only in the direction of acceleration, so speed beyond the limit
        // against the acceleration is left alone.
        if (this.accelX > 0 && this.velocityX > this.maxVelX) {
            this.velocityX = this.maxVelX;
        }
        if (this.accelX < 0 && this.velocityX < -this.maxVelX) {
            this.velocityX = -this.maxVelX;
        }
        this.velocityY += this.accelY;
        if (this.accelY > 0 && this.velocityY > this.maxVelY) {
            this.velocityY = this.maxVelY;
        }
        if (this.accelY < 0 && this.velocityY < -this.maxVelY) {
            this.velocityY = -this.maxVelY;
        }
        this.hitLeft = false;
        this.hitRight = false;
        this.hitUp = false;
        this.hitDown = false;
        // Only one axis is probed per frame, horizontal first, so vertical movement goes unchecked
        // while velocityX is non-zero.
        if (this.velocityX > 0) {
            this.hitRight = this.snapToRightWall();
        }
        else if (this.velocityX < 0) {
            this.hitLeft = this.snapToLeftWall();
        }
        else if (this.velocityY > 0) {
            this.hitDown = this.snapToFloor();
        }
        else if (this.velocityY < 0) {
            this.hitUp = this.snapToCeiling();
        }
        // The deltas, possibly cut short by a wall snap, are applied last.
        this.posX += this.deltaX;
        this.posY += this.deltaY;
    }

    public final boolean isCentered() {
        // Shifting by half a cell makes the exact centre give remainder 0, so only the centre and
        // the two pixels after it count. With cell 8, pixel 20 gives 24 % 8 = 0, which is centred,
        // while 19 gives 7 and is not.
        final int shiftedX = (this.posX >> 10) + TileMap.cellWidth / 2;
        final int shiftedY = (this.posY >> 10) + TileMap.cellHeight / 2;
        return shiftedX % TileMap.cellWidth < 3 && shiftedY % TileMap.cellHeight < 3;
    }

    /**
     * x and y are pixel coordinates; each neighbour is probed one full cell away.
     */
    public final void updateOpenDirs(final int x, final int y) {
        final int cellWidth = this.board.getCellWidth();
        final int cellHeight = this.board.getCellHeight();
        this.openDirs[0] = !this.isWall(this.board.getCell(x, y - cellHeight));
        this.openDirs[1] = !this.isWall(this.board.getCell(x, y + cellHeight));
        this.openDirs[2] = !this.isWall(this.board.getCell(x - cellWidth, y));
        this.openDirs[3] = !this.isWall(this.board.getCell(x + cellWidth, y));
    }

    public final boolean snapToLeftWall() {
        if (this.deltaX >= 0) {
            return false;
        }
        final int cellWidth = this.board.getCellWidth();
        // The probe looks a third of a cell past the next position. On a wall, the delta is set to
        // land on the centre of the cell just right of the wall: with cellWidth 12 and probeX 30,
        // the wall cell starts at 24 and the target is 24 + 12 + 6 = 42.
        final int probeX = (this.posX + this.deltaX >> 10) - cellWidth / 3;
        final int probeY = this.posY >> 10;
        if (this.isWall(this.board.getCell(probeX, probeY))) {
            this.velocityX = 0;
            this.deltaX = ((probeX / cellWidth * cellWidth + cellWidth + cellWidth / 2 << 10) - this.posX);
            return true;
        }
        return false;
    }

    public final boolean snapToRightWall() {
        if (this.deltaX <= 0) {
            return false;
        }
        final int cellWidth = this.board.getCellWidth();
        final int probeX = (this.posX + this.deltaX >> 10) + cellWidth / 3;
        final int probeY = this.posY >> 10;
        if (this.isWall(this.board.getCell(probeX, probeY))) {
            this.velocityX = 0;
            // On a wall, the target is the centre of the cell just left of the wall cell, half a
            // cell before its start.
            this.deltaX = ((probeX / cellWidth * cellWidth - cellWidth / 2 << 10) - this.posX);
            return true;
        }
        return false;
    }

    public final boolean snapToFloor() {
        if (this.deltaY <= 0) {
            return false;
        }
        final int cellHeight = this.board.getCellHeight();
        final int probeX = this.posX >> 10;
        final int probeY = (this.posY + this.deltaY >> 10) + cellHeight / 3;
        if (this.isWall(this.board.getCell(probeX, probeY))) {
            this.velocityY = 0;
            // On a wall, the delta lands on the centre of the cell just above the wall cell.
            this.deltaY = ((probeY / cellHeight * cellHeight - cellHeight / 2 << 10) - this.posY);
            return true;
        }
        return false;
    }

    public final boolean snapToCeiling() {
        if (this.deltaY >= 0) {
            return false;
        }
        final int cellHeight = this.board.getCellHeight();
        final int probeX = this.posX >> 10;
        final int probeY = (this.posY + this.deltaY >> 10) - cellHeight / 3;
        if (this.isWall(this.board.getCell(probeX, probeY))) {
            this.velocityY = 0;
            // On a wall, the delta lands on the centre of the cell just below the wall cell.
            this.deltaY = ((probeY / cellHeight * cellHeight + cellHeight + cellHeight / 2 << 10) - this.posY);
            return true;
        }
        return false;
    }

    public boolean isWall(final int cell) {
        // Only cell value 1 blocks movement; subclasses can override this to treat other cell
        // values as walls.
        return cell == 1;
    }
}
