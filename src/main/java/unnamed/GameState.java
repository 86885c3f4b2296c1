/*
 * Runs one level as static state behind a single instance that create builds from a level
 * resource: it reads the map id, pool sizes per actor type, per-slot entity records and a list of
 * records to place at reset, then fills the actor pools. acquireEntity hands out inactive pooled
 * actors and binds them into the entities slots, while removeEntity and destroyEntity return them.
 * Each frame update fires timed spawns, copies the non-null slots into visibleEntities, runs
 * preUpdate then update on active actors and advances the phase, and render draws the map,
 * depth-sorted actors, popups, HUD and phase overlay. onScoreTick counts marked cells to end the
 * level, and releaseLevel drops level data while keeping shared pools. create must run before
 * resetLevel or startGame, and loadAssets before create so the shared pools exist.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class GameState {

	static final int PHASE_BANNER = 0;
	static final int PHASE_PLAY = 1;

	static final int PHASE_WON = 5;

	/**
	 * One row of reusable actors per type, null until loadEntityType sizes it. Actors are recycled
	 * by clearing active, never reallocated per spawn.
	 */
	private static Actor[][] pool = new Actor[20][];
	public static Actor[] entities;
	public static Actor[] visibleEntities = new Actor[20];
	/**
	 * Each row is [actor type, pool count], read in create; the count is the sum of two bytes.
	 */
	private static int[][] poolSpec = new int[20][2];

	/**
	 * Number of records in the level file. Slots below it belong to the record of the same index,
	 * and dynamic spawns search from here upward.
	 */
	public static int freeSearchStart;

	public static int visibleCount;

	public static int levelIndex = -1;
	public static int phase;
	public static long phaseStartTime;

	/**
	 * Indexed by Actor.type. The sort puts lower values first and they are drawn first, so higher
	 * values end up on top.
	 */
	private static final int[] sortPriority = new int[] {20, 5, 5, 5, 5, 5, 5, 5, 5, 18, 25, 0, 0, 0, 0, 0, 0};
	/**
	 * Record indices waiting to spawn, one every few seconds. Zero marks an empty entry.
	 */
	private static int[] pendingEvents = new int[] {0, 0, 0, 0};
	private static int pendingCount = 0;
	private static long lastEventTime;
	/**
	 * One flag per map quadrant: 1 while a bonus spawned there is out, reset to 0 by clearCooldown
	 * or resetCooldowns.
	 */
	private static int[] cooldowns = new int[] {0, 0, 0, 0};
	private static long lastCooldownTime;
	public static int phaseLimit;
	public static int phaseCounter;
	public static int lives = 4;
	public static int score = 0;
	private static byte[][] entityData;
	private int slotCount;
	private int extraDataLength;
	private int typeCount = 0;
	private static byte[] extraData;
	public static GlyphSheet mapTiles;
	public static GlyphSheet panelSheet;

	public PacmanCanvas gameCanvas;
	public TileMap map;

	private static GameState instance;

	public static Pacman player;

	/**
	 * Rows are [frames left, label index or value, x, y, asNumber]. A negative first value marks a
	 * free row, so these initial zeros count as live until clearPopups runs or one draw takes them
	 * to -1.
	 */
	private int[][] popups = {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}};

	public final void clearPopups() {
		for (int i = 0; i < popups.length; i++) {
			popups[i][0] = -1;
		}
	}

	public final void addPopup(int labelIndex, int x, int y, int asNumber) {
		int slot;
		// Takes the first free row; when all five are live, the popup is dropped.
		for (slot = 0; slot < popups.length && popups[slot][0] >= 0; slot++) {}
		if (slot < popups.length) {
			// Lives for five draws, rising 3 px per draw, so 15 px in all.
			popups[slot][0] = 5;
			popups[slot][1] = labelIndex;
			popups[slot][2] = x;
			popups[slot][3] = y;
			popups[slot][4] = asNumber;
		}
	}

	public final void drawPopups(Graphics graphics, int cameraX, int cameraY) {
		graphics.setClip(0, 0, PacmanCanvas.screenWidth, PacmanCanvas.screenHeight);
		for (int i = 0; i < popups.length; i++) {
			if (popups[i][0] >= 0) {
				int index = popups[i][1];
				int x = popups[i][2] - cameraX;
				int y = popups[i][3] - cameraY;
				if (popups[i][4] == 0) {
					// asNumber 0 draws a Bonus label; otherwise the index itself is drawn as
					// digits. Anchor 33 is HCENTER|BOTTOM.
					GameUtil.drawOutlinedString(graphics, Bonus.labels[index], x, y, 33, 538623, 9502715);
				} else {
					GameUtil.drawOutlinedString(graphics, String.valueOf(index), x, y, 33, 538623, 9502715);
				}
				popups[i][0]--;
				popups[i][3] -= 3;
			}
		}
	}

	private GameState() {}

	public static final GameState getInstance() {
		return instance;
	}

	/**
	 * spawnPendingEvent resets its timer only when it spawns something, so an empty queue is
	 * retried every frame, while spawnBonus always resets its own timer.
	 */
	private final void processTimers() {
		if ((System.currentTimeMillis() - lastEventTime) / 1000L > 5L) {
			spawnPendingEvent();
		}
		if ((System.currentTimeMillis() - lastCooldownTime) / 1000L > 10L) {
			spawnBonus();
		}
	}

	public final void update() {
		visibleCount = 0;
		processTimers();
		// Collecting after processTimers lets actors spawned this frame take part in it.
		for (int i = 0; i < entities.length; i++) {
			if (entities[i] != null) {
				visibleEntities[visibleCount++] = entities[i];
			}
		}
		// Every actor runs preUpdate before any actor runs update, so each update sees the whole
		// pre-step.
		for (int i = 0; i < visibleCount; i++) {
			if (visibleEntities[i].active) {
				visibleEntities[i].preUpdate();
			}
		}
		for (int i = 0; i < visibleCount; i++) {
			if (visibleEntities[i].active) {
				visibleEntities[i].update();
			}
		}
		gameCanvas.followCamera();
		// Each timed phase waits 5 s (really 6) from phaseStartTime. Phase 0 then moves to 1.
		// Phase 2 calls nextLevel, 3 calls showBuyPrompt and 5 calls openShop
		switch (phase) {
			case PHASE_BANNER: {
				if ((System.currentTimeMillis() - phaseStartTime) / 1000L > 5L) {
					clearPopups();
					phase = PHASE_PLAY;
					gameCanvas.clearKeys();
				}
				return;
			}
			case PHASE_PLAY: {
				showTutorial();
				return;
			}
			case 2: {
				if ((System.currentTimeMillis() - phaseStartTime) / 1000L > 5L) {
					gameCanvas.nextLevel();
				}
				return;
			}
			case 3: {
				if ((System.currentTimeMillis() - phaseStartTime) / 1000L > 5L) {
					gameCanvas.showBuyPrompt();
				}
				return;
			}
			case PHASE_WON: {
				if ((System.currentTimeMillis() - phaseStartTime) / 1000L > 5L) {
					gameCanvas.openShop();
				}
			}
		}

	}

	public final void render(Graphics graphics) {
		// Draws only while the canvas is in screen state 4.
		if (gameCanvas.screenState != 4) {
			return;
		}
		GameUtil.fillColorRect(graphics, 0, 0, 500, 500, 0);
		map.draw(graphics);
		drawEntities(graphics);
		// Blacks out everything below the play area, then the two 14 px bars cover the top and
		// bottom; the map was sized 28 px shorter for them.
		GameUtil.fillColorRect(graphics, 0, PacmanCanvas.screenHeight, 500, 500 - PacmanCanvas.screenHeight, 0);
		GameUtil.drawBevelBox(graphics, 0, 0, PacmanCanvas.screenWidth, 14);
		GameUtil.drawBevelBox(graphics, 0, PacmanCanvas.screenHeight - 14, PacmanCanvas.screenWidth, 14);
		drawHud(graphics);
		drawOverlay(graphics);
	}

	private final void drawEntities(Graphics graphics) {
		sortEntities(visibleEntities, visibleCount);
		// Camera coordinates are fixed-point with 10 fractional bits
		int cameraX = gameCanvas.cameraX >> 10;
		int cameraY = gameCanvas.cameraY >> 10;
		for (int i = 0; i < visibleCount; i++) {
			// The 14 px offset shifts world drawing below the top bar.
			visibleEntities[i].draw(graphics, cameraX, cameraY - 14);
		}
		drawPopups(graphics, cameraX, cameraY - 14);
	}

	/**
	 * Digits are placed right-aligned, and the x each drawNumber call returns is used to position
	 * the icon drawn to its left. The top right shows a fixed 10 beside frame 14, then lives. The
	 * bottom right shows phaseCounter, frame 14, then phaseLimit.
	 */
	private final void drawHud(Graphics graphics) {
		panelSheet.drawFrame(graphics, 2, 2, 34, 0);
		GameUtil.drawNumber(graphics, panelSheet, 4, 2 + panelSheet.getFrameWidth(34) + 2, 4, score, false, 20);
		int rightX = PacmanCanvas.screenWidth - 2;
		int startA = GameUtil.drawNumber(graphics, panelSheet, 4, rightX, 4, 10, true, 24) - (panelSheet.getFrameWidth(14) + 2);
		panelSheet.drawFrame(graphics, startA, 4, 14, 0);
		startA -= 2;
		int startB = GameUtil.drawNumber(graphics, panelSheet, 4, startA, 4, lives, true, 24) - (panelSheet.getFrameWidth(0) + 4);
		panelSheet.drawFrame(graphics, startB, 2, 0, 0);
		int bottomY = PacmanCanvas.screenHeight - 2 - panelSheet.getFrameHeight(4);
		int startC = GameUtil.drawNumber(graphics, panelSheet, 4, rightX, bottomY, phaseLimit, false, 24) - (panelSheet.getFrameWidth(14) + 2);
		panelSheet.drawFrame(graphics, startC, bottomY, 14, 0);
		startC -= 2;
		GameUtil.drawNumber(graphics, panelSheet, 4, startC, bottomY, phaseCounter, false, 24);
		int bottomLabelY = PacmanCanvas.screenHeight - 2 - panelSheet.getFrameHeight(3);
		panelSheet.drawFrame(graphics, 2, bottomLabelY, 3, 0);
	}

	private final void drawOverlay(Graphics graphics) {
		// Centred box of two thirds width and three quarters height; on a 240x320 screen it is
		// 160x240 at (40,40).
		int width = PacmanCanvas.screenWidth * 2 / 3;
		int height = PacmanCanvas.screenHeight * 6 / 8;
		int x = (PacmanCanvas.screenWidth - width) / 2;
		int y = (PacmanCanvas.screenHeight - height) / 2;
		switch (phase) {
			case PHASE_BANNER: {
				GameUtil.drawFrame(graphics, panelSheet, x, y, width, height);
				graphics.setClip(0, 0, PacmanCanvas.screenWidth, PacmanCanvas.screenHeight);
				GameUtil.drawOutlinedString(graphics, "\u7b2c " + (gameCanvas.selectedSlot + 1) + " \u5173", PacmanCanvas.screenWidth / 2, y + height / 2 + PacmanCanvas.lineHeight / 2, 33, 538623, 9502715);
				return;
			}
			case 2: {
				GameUtil.drawFrame(graphics, panelSheet, x, y, width, height);
				GameUtil.drawOutlinedString(graphics, "\u0423\u0440\u043e\u0432\u0435\u043d\u044c \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d!", x + width / 2, y + height / 2 + PacmanCanvas.lineHeight / 2, 33, 538623, 9502715);
				return;
			}
			case 3: {
				GameUtil.drawFrame(graphics, panelSheet, x, y, width, height);
				GameUtil.drawOutlinedString(graphics, "\u0422\u0438 \u043f\u0440\u043e\u0438\u0433\u0440\u0430\u043b!", x + width / 2, y + height / 2, 33, 538623, 9502715);
				// Anchor 17 is HCENTER|TOP, so the score starts 2 px below the line above, which
				// hangs from the centre.
				GameUtil.drawOutlinedString(graphics, "\u0421\u0447\u0435\u0442" + String.valueOf(score), x + width / 2, y + height / 2 + 2, 17, 538623, 9502715);
				return;
			}
			case PHASE_WON: {
				GameUtil.drawFrame(graphics, panelSheet, x, y, width, height);
				GameUtil.drawOutlinedString(graphics, "\u041f\u043e\u0437\u0434\u0440\u0430\u0432\u043b\u044f\u0435\u043c \u0412\u0430\u0441!!!", x + width / 2, y + height / 2, 33, 538623, 9502715);
				GameUtil.drawOutlinedString(graphics, "\u0421\u0447\u0435\u0442" + String.valueOf(score), x + width / 2, y + height / 2 + 2, 17, 538623, 9502715);
				break;
			}
		}
	}

	public final void resetLevel() {
		// Deactivates every pooled actor and empties every slot, then rebinds the records listed
		// in extraData. Each record goes to its own slot.
		for (int i = 0; i < pool.length; i++) {
			for (int j = 0; pool[i] != null && j < pool[i].length; j++) {
				pool[i][j].active = false;
			}
		}
		for (int i = 0; i < entities.length; i++) {
			entities[i] = null;
		}
		for (int i = 0; i < visibleEntities.length; i++) {
			visibleEntities[i] = null;
		}
		for (int i = 0; i < extraData.length; i++) {
			acquireEntity(-1, extraData[i]);
		}
		// Slot 0 must hold a Pacman after the loop or this cast throws.
		player = (Pacman) entities[0];
		gameCanvas.centerCamera();
		int camX = gameCanvas.cameraX >> 10;
		int camY = gameCanvas.cameraY >> 10;
		// The tile cache is cleared and the sheet set before setScroll, so the first scroll
		// redraws from scratch.
		map.resetCache();
		map.spriteSet = mapTiles;
		map.setScroll(camX, camY);
		startPhase();
	}

	public static final void loadProgress() {
		// Stat 1 holds lives and stat 2 holds score, matching what onScoreTick saves.
		lives = GameUtil.getStat(1, 0);
		score = GameUtil.getStat(2, 0);
	}

	/**
	 * Binds only record 0, the player, and stores the starting 2 lives as stat 1
	 */
	public final void startGame() {
		acquireEntity(-1, 0);
		player = (Pacman) entities[0];
		lives = 2;
		player.restart();
		phase = PHASE_PLAY;
		gameCanvas.centerCamera();
		int camX = gameCanvas.cameraX >> 10;
		int camY = gameCanvas.cameraY >> 10;
		map.setScroll(camX, camY);
		GameUtil.setStat(1, lives);
		GameUtil.saveRecords(2);
	}

	private final void startPhase() {
		// Sets the level goal to the number of marked map cells and shows the banner phase for its
		// timed wait. It also restarts both spawn timers.
		phaseLimit = map.countMarkedCells();
		phaseCounter = 0;
		phase = PHASE_BANNER;
		phaseStartTime = System.currentTimeMillis();
		resetPendingEvents();
		resetCooldowns();
		gameCanvas.resetAction();
	}

	/**
	 * Each tick adds 2 to score. When the counter reaches the limit, phaseStartTime restarts the
	 * timed wait that update uses for phases 2 and 5.
	 */
	public final void onScoreTick() {
		phaseCounter++;
		score += 2;
		if (phaseCounter >= phaseLimit) {
			phaseStartTime = System.currentTimeMillis();
			GameUtil.setStat(2, score);
			GameUtil.setStat(1, lives);
			// Slots run from 0 to 19. Finishing slot 19 adds lives * 1000, for example 4000
			// with 4 lives, and goes to phase 5
			if (gameCanvas.selectedSlot + 1 < 20) {
				phase = 2;
			} else {
				score += lives * 1000;
				phase = PHASE_WON;
			}
			// Stat 6 takes the score after any end bonus, while stat 2 was saved before it.
			GameUtil.setStat(6, score);
			GameUtil.saveRecords(2);
		}
	}

	public final void scrollMap(int x, int y) {
		map.setScroll(x, y);
	}

	private final void resetPendingEvents() {
		lastEventTime = System.currentTimeMillis();
		for (int i = 0; i < pendingEvents.length; i++) {
			pendingEvents[i] = 0;
		}
		pendingCount = 0;
	}

	/**
	 * A value of 0 marks a free slot, so indices must be positive. A fifth event is dropped while
	 * four are queued
	 */
	public final void queueEvent(int dataIndex) {
		int slot = 0;
		// Stops at the first zero entry or after the last one.
		while (pendingEvents[slot] > 0) {
			slot++;
			if (slot >= pendingEvents.length) {
				break;
			}
		}
		if (slot < pendingEvents.length) {
			pendingEvents[slot] = dataIndex;
			pendingCount++;
		}
	}

	/**
	 * Spawns only the first queued record per call, and only then restarts the event timer.
	 */
	private final boolean spawnPendingEvent() {
		if (pendingCount <= 0) {
			return false;
		}
		int idx = 0;
		do {
			if (pendingEvents[idx] > 0) {
				acquireEntity(-1, pendingEvents[idx]);
				pendingEvents[idx] = 0;
				pendingCount--;
				break;
			}
			idx++;
		} while (idx < pendingEvents.length);
		lastEventTime = System.currentTimeMillis();
		return true;
	}

	private void resetCooldowns() {
		lastCooldownTime = System.currentTimeMillis();
		int i = 0;
		do {
			cooldowns[i] = 0;
			i++;
		} while (i < cooldowns.length);
	}

	public final void clearCooldown(int t) {
		cooldowns[t] = 0;
	}

	private final boolean spawnBonus() {
		int freeCount = 0;
		// Holds the indices of quadrants whose cooldown is 0 or less. findSpawnPosition then
		// overwrites entries 0 and 1 with a cell, after pick has already been read.
		int[] free = new int[] {0, 0, 0, 0};
		int k = 0;
		do {
			if (cooldowns[k] <= 0) {
				free[freeCount++] = k;
			}
			k++;
		} while (k < cooldowns.length);
		if (freeCount > 0) {
			int pick = free[GameUtil.randomBelow(freeCount)];
			if (findSpawnPosition(pick, free)) {
				cooldowns[pick] = 1;
				int kind;
				// The slot number decides the bonus kind: slot 0 always 1, slot 1 always 0,
				// slot 12 either 0 or 1, and any other slot 0 to 3
				switch (gameCanvas.selectedSlot) {
					case 0: {
						kind = 1;
						break;
					}
					case 1: {
						kind = 0;
						break;
					}
					case 12: {
						kind = GameUtil.randomBelow(2) > 0 ? 1 : 0;
						break;
					}
					default: {
						kind = GameUtil.randomBelow(4);
						break;
					}
				}
				Bonus bonus;
				if ((bonus = (Bonus) acquireEntity(3, -1)) != null) {
					// free now holds the chosen cell column and row
					bonus.spawn(free[0] * TileMap.cellWidth + TileMap.cellWidth / 2 << 10, -51200, free[0], free[1], kind, pick);
				}
			}
		}
		lastCooldownTime = System.currentTimeMillis();
		return true;
	}

	/**
	 * Quadrant 0 to 3: quadrant % 2 picks left or right, quadrant / 2 picks top or bottom, with
	 * a 2-cell margin. With 20 columns and quadrant 1, x = 12 + randomBelow(8). Returns
	 * only once a cell reads 2 or 3, so the quadrant must contain one
	 */
	private boolean findSpawnPosition(int quadrant, int[] pos) {
		int halfW = map.columns / 2;
		int halfH = map.rows / 2;
		int baseX = quadrant % 2 * halfW + 2;
		int baseY = quadrant / 2 * halfH + 2;
		halfW -= 2;
		halfH -= 2;
		int x;
		int y;
		int value;
		do {
			x = baseX + GameUtil.randomBelow(halfW);
			y = baseY + GameUtil.randomBelow(halfH);
		} while ((value = map.getCell(x * TileMap.cellWidth, y * TileMap.cellHeight)) != 2 && value != 3);
		pos[0] = x;
		pos[1] = y;
		return true;
	}

	/**
	 * A negative type is read from byte 0 of the record. The first inactive pooled actor is taken.
	 * With a record index it goes into that slot and loads the record bytes. Otherwise it goes
	 * into the first null slot from freeSearchStart. Returns null when the pool has no inactive
	 * actor or no slot is free.
	 */
	public final static Actor acquireEntity(int type, int dataIndex) {
		Actor entity = null;
		if (type < 0) {
			type = entityData[dataIndex][0];
		}
		int i;
		// When the loop ends early, entity holds pool[type][i], the inactive actor found.
		for (i = 0; i < pool[type].length && (entity = pool[type][i]).active; i++) {}
		if (i < pool[type].length) {
			if (dataIndex >= 0) {
				entities[dataIndex] = entity.bind(dataIndex);
				entity.loadAndAlign(entityData[dataIndex]);
				return entity;
			}
			for (int idx = freeSearchStart; idx < entities.length; idx++) {
				if (entities[idx] == null) {
					entities[idx] = entity.bind(idx);
					return entity;
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Returns null when the type has no pool or the index is past its end.
	 */
	public static final Actor getEntity(int type, int i) {
		if (pool[type] != null && i < pool[type].length) {
			return pool[type][i];
		}
		return null;
	}

	/**
	 * Clearing active and the slot together returns the actor to its pool for acquireEntity. An
	 * empty slot is ignored.
	 */
	public final void removeEntity(int slot) {
		if (entities[slot] == null) {
			return;
		}
		entities[slot].active = false;
		entities[slot] = null;
	}

	/**
	 * Same steps and effect as removeEntity.
	 */
	public final void destroyEntity(int slot) {
		if (entities[slot] == null) {
			return;
		}
		entities[slot].active = false;
		entities[slot] = null;
	}

	/**
	 * Selection sort on the first count entries, lowest first, so those are drawn underneath. Ties
	 * in both priority and depth keep no fixed order.
	 */
	private final void sortEntities(Actor[] list, int count) {
		for (int i = 0; i < count - 1; i++) {
			int best = i;
			for (int j = i + 1; j < count; j++) {
				if (compareEntities(list[j], list[best])) {
					best = j;
				}
			}
			if (i != best) {
				Actor tmp = list[i];
				list[i] = list[best];
				list[best] = tmp;
			}
		}
	}

	/**
	 * True when first should draw before second: lower priority, or equal priority and lower
	 * depth. Any null gives false.
	 */
	private boolean compareEntities(Actor first, Actor second) {
		if (first != null && second != null) {
			if (sortPriority[first.type] < sortPriority[second.type]) {
				return true;
			}
			if (sortPriority[first.type] > sortPriority[second.type]) {
				return false;
			}
			if (first.depth < second.depth) {
				return true;
			}
			return false;
		}
		return false;
	}

	public final byte[] getEntityData(int i) {
		return entityData[i];
	}

	public final Actor getEntityAt(int i) {
		return entities[i];
	}

	/**
	 * Keeps pool row 0 and the types GlyphSheet reports as shared, so they survive into the next level
	 */
	public final static void releaseLevel() {
		// Must run before the next create. Pool row 0 is kept because the loop starts at 1.
		instance.map.release();
		instance.map = null;
		for (int i = 0; i < entities.length; i++) {
			entities[i] = null;
		}
		entities = null;
		for (int i = 0; i < visibleEntities.length; i++) {
			visibleEntities[i] = null;
		}
		for (int i = 1; i < pool.length; i++) {
			if (pool[i] != null && !GlyphSheet.isShared(i)) {
				for (int j = 0; j < pool[i].length; j++) {
					pool[i][j] = null;
				}
				pool[i] = null;
			}
		}
		for (int i = 0; i < entityData.length; i++) {
			entityData[i] = null;
		}
		entityData = null;
		extraData = null;
		System.gc();
	}

	/**
	 * Does nothing if the row exists, so a later count for the same type is ignored. Each actor
	 * gets the type's sheet through getTypeData.
	 */
	private static void loadEntityType(int type, int count) {
		if (pool[type] != null) {
			return;
		}
		pool[type] = new Actor[count];
		for (int i = 0; i < count; i++) {
			pool[type][i] = Actor.create(type, GlyphSheet.getTypeData(type));
		}
	}

	public static final void loadAssets() {
		// Types 1, 3 and 5 are flagged 1 before their pools are built, so their sheets load as
		// shared and releaseLevel keeps those rows.
		loadEntityType(0, 1);
		GlyphSheet.markUsed(1, 1);
		loadEntityType(1, 6);
		GlyphSheet.markUsed(3, 1);
		loadEntityType(3, 4);
		GlyphSheet.markUsed(5, 1);
		loadEntityType(5, 2);
		mapTiles = GlyphSheet.loadSheet(3, 1);
		panelSheet = GlyphSheet.loadSheet(4, 1);
	}

	/**
	 * Reads the level resource in a fixed order; any exception returns null. instance and
	 * gameCanvas.level are set before reading, so after a failure they refer to the partly built
	 * state.
	 */
	public final static GameState create(PacmanCanvas gameCanvas, int levelIdx) {
		try {
			instance = new GameState();
			// Map height leaves room for the two 14 px bars.
			instance.map = new TileMap(PacmanCanvas.screenWidth, PacmanCanvas.screenHeight - 28);
			instance.gameCanvas = gameCanvas;
			gameCanvas.level = instance;
			InputStream stream;
			short tileWidth = GameUtil.readShort(stream = GameUtil.openResourceStream("/res/common/s.bin", levelIdx));
			short tileHeight = GameUtil.readShort(stream);
			stream.read();
			GameUtil.readByte(stream);
			byte mapId = GameUtil.readByte(stream);
			instance.map.load(mapId);
			instance.typeCount = stream.read();
			for (int t = 0; t < instance.typeCount; t++) {
				poolSpec[t][0] = GameUtil.readByte(stream);
				byte base = GameUtil.readByte(stream);
				poolSpec[t][1] = GameUtil.readByte(stream) + base;
			}
			byte skipCount = GameUtil.readByte(stream);
			for (int t = 0; t < skipCount; t++) {
				int skipLen = GameUtil.readByte(stream);
				// Each skipped block is 18 bytes plus its own length byte.
				stream.skip(18 + skipLen);
			}
			freeSearchStart = stream.read();
			// Leaves 20 slots past the record slots for dynamic spawns.
			entities = new Actor[freeSearchStart + 20];
			entityData = new byte[freeSearchStart][];
			for (int t = 0; t < freeSearchStart; t++) {
				int dataLen = GameUtil.readByte(stream);
				// Each record is 7 bytes plus a length read from the stream; byte 0 is the type
				// that acquireEntity reads.
				entityData[t] = new byte[7 + dataLen];
				stream.read(entityData[t]);
			}
			// One entry per tile: 320 px by 480 px with 16 px tiles gives 20 * 30 = 600. The first
			// pass reads skip lengths as signed bytes, and the second reads them unsigned, from 0
			// to 255.
			instance.slotCount = instance.map.getPixelHeight() / tileHeight * (instance.map.getPixelWidth() / tileWidth);
			instance.map.configureSizes();
			for (int t = 0; t < instance.slotCount; t++) {
				byte skip;
				if ((skip = GameUtil.readByte(stream)) > 0) {
					stream.skip(skip);
				}
			}
			instance.extraDataLength = GameUtil.readByte(stream);
			extraData = new byte[instance.extraDataLength];
			stream.read(extraData);
			for (int t = 0; t < instance.slotCount; t++) {
				int len;
				if ((len = stream.read()) > 0) {
					stream.skip(len);
				}
			}
			stream.close();
			for (int t = 0; t < instance.typeCount; t++) {
				// Flag 2 marks level-only sheets; markUsed never lowers a sheet already flagged 1.
				GlyphSheet.markUsed(poolSpec[t][0], 2);
				loadEntityType(poolSpec[t][0], poolSpec[t][1]);
			}
			levelIndex = levelIdx;
			return instance;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Shows its dialog only on level 0 while setting byte 1 is below 2. update calls it every play
	 * frame and ignores the result.
	 */
	public final boolean showTutorial() {
		if (levelIndex == 0 && GameUtil.getSettingByte(1) < 2) {
			String s = GameUtil.loadString("/res/common/gpc.bin", 0);
			int unusedA = 0;
			int unusedB = 0;
			int unusedC = 0;
			gameCanvas.showDialog(s, 2, 92, 20);
			return true;
		} else {
			return false;
		}
	}

}
