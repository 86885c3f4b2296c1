/*
 * Drives one running MIDlet through each job in turn: start-up, the menu, the purchase dialog,
 * play, followers, bonuses, the save, the records, the shop, help, pausing and exit. The tests
 * share that run, so each one starts from the menu or from a new game through Game's helpers, and
 * leaves the MIDlet running for the next. j11 and j13 end the run and launch a new one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * One test a job, on one run of the MIDlet in MicroEmulator. The purchase dialog test comes
 * before the first test that answers the billing as paid, so the tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

	/**
	 * The store is wiped before the only launch, so j01 sees a first start and no save is left
	 * from an earlier run.
	 */
	@BeforeClass
	public static void start() throws Exception {
		wipeStore();
		launch();
	}

	/**
	 * Type 3 is the type Actor.create builds a Bonus for, so this returns the first bonus slot, or
	 * -1 while none is in play.
	 */
	private static int bonusSlot() throws Exception {
		Object[] entities = (Object[]) get("GameState", "entities");
		for (int i = 0; i < entities.length; i++) {
			if (entities[i] != null && num(entities[i], "type") == 3) {
				return i;
			}
		}
		return -1;
	}

	private static void awaitTrue(String what, Callable<Boolean> condition) throws Exception {
		await(what, condition, 10000);
	}

	@Test
	public void j01_startShowsLoadingBarTitleAndMenuWithNewGameSelected() throws Exception {
		// startStates holds each new screen state in the order seen during launch. Loading (1)
		// must come before the title, and the title before the menu (2). Math.max picks whichever
		// title state (16 or 17) appeared, because indexOf gives -1 for the one that did not.
		int loading = startStates.indexOf(1);
		int title = Math.max(startStates.indexOf(16), startStates.indexOf(17));
		assertTrue(startStates.toString(), loading >= 0 && loading < title && title < startStates.indexOf(2));
		assertEquals(1, num(canvas, "cursorIndex"));
		assertEquals("\u041d\u043e\u0432\u0430\u044f \u0438\u0433\u0440\u0430", ((String[]) get("PacmanCanvas", "menuMain"))[1]);

		// Placed heading right, then down: no horizontal speed is left over
		Object runner = type("Pacman").getConstructor(int.class, type("GlyphSheet")).newInstance(0, call("GlyphSheet", "getTypeData", 0));
		// The runner is built outside the game with the type 0 sheet, so placeAt runs on a bare
		// Pacman at the same cell both times.
		call(runner, "placeAt", 0, 0, 7);
		call(runner, "placeAt", 0, 0, 0);
		assertEquals(0, num(runner, "velocityX"));
	}

	@Test
	public void j02_menuMovesByKeysAndTouchAndOpensEntries() throws Exception {
		toMenu();
		// Entry 3 opens state 11. BACK returns to the menu with the cursor still on the entry that
		// was chosen.
		choose(3, 11);
		press(BACK, 2);
		assertEquals(3, num(canvas, "cursorIndex"));
		cursorTo(1);
		// An UP from entry 1 is taken from the key queue (head meets tail) but does not move the
		// cursor.
		key(UP);
		awaitTrue("key taken", () -> num(canvas, "keyQueueHead") == num(canvas, "keyQueueTail"));
		assertEquals("entry 0 stays hidden", 1, num(canvas, "cursorIndex"));

		int w = num("PacmanCanvas", "screenWidth");
		int h = num("PacmanCanvas", "screenHeight");
		// Each 30-pixel downward drag from the middle moves the cursor one entry, first to 2, then
		// to 3.
		for (int i = 0; i < 2; i++) {
			call(canvas, "pointerPressed", w / 2, h / 2);
			call(canvas, "pointerDragged", w / 2, h / 2 + 30);
			call(canvas, "pointerReleased", w / 2, h / 2 + 30);
			final int cursor = 2 + i;
			awaitTrue("drag down", () -> num(canvas, "cursorIndex") == cursor);
		}
		// A press near the bottom edge opens the entry under the cursor, 3, just as SELECT did.
		call(canvas, "pointerPressed", w / 2, h - 15);
		awaitState(11, 2000);
	}

	@Test
	public void j03_newGameShowsBannerThenPurchaseDialogThatFailsUnpaid() throws Exception {
		toMenu();
		// The banner (phase 0, level index 0) comes first, then the purchase dialog (32). OK sends
		// (33), the billing answers unpaid after about 2 s (35), and OK goes back to the menu.
		choose(1, 3);
		awaitTrue("banner", () -> state() == 4 && game("phase") == 0);
		assertEquals(0, game("levelIndex"));
		awaitState(32, 10000);
		assertTrue(((String) get(get(canvas, "dialog"), "text")).length() > 0);
		press(OK, 33);
		awaitState(35, 5000);
		press(OK, 2);
	}

	@Test
	public void j04_playerStopsAtWallsEatsPelletsAndFinishesTheLevel() throws Exception {
		play();
		steer(DOWN, 132, 236);
		// steer returns once the player is at 132,236. His speed then drops to zero, because the
		// wall holds him there.
		awaitTrue("stopped", () -> num(player(), "velocityY") == 0);
		assertEquals("stopped at the wall", 236, num(player(), "posY") >> 10);
		assertTrue(game("phaseCounter") > 0);
		// Each pellet counted in phaseCounter is worth 2 points, so the score equals twice the
		// count.
		assertEquals(2 * game("phaseCounter"), game("score"));
		completeLevel();
		awaitState(3, 10000);
		awaitTrue("level 2", () -> state() == 4 && game("levelIndex") == 1);
		// Finishing level 1 saves level index 1 in stat 0 and the score in stat 2.
		assertEquals(1, stat(0, 0));
		assertEquals(game("score"), stat(2, 0));
	}

	@Test
	public void j05_followersLeaveTheBoxAndCatchThePlayer() throws Exception {
		play();
		final Object follower = entity(1);
		// Follower state 0 means in the box and 1 means out. The first key press of play sets him
		// moving.
		assertEquals("in the box", 0, num(follower, "state"));
		key(LEFT);
		awaitTrue("leaving the box", () -> num(follower, "state") == 1);
		int lives = game("lives");
		caught();
		// One catch costs one life and puts the player back at 132,180 in state 1.
		assertEquals(lives - 1, game("lives"));
		final Object player = player();
		awaitTrue("respawn", () -> num(player, "state") == 1 && num(player, "posX") >> 10 == 132 && num(player, "posY") >> 10 == 180);

		set("GameState", "lives", 0);
		// With no lives left, the next catch ends the game: phase 3, then prompt state 7.
		caught();
		awaitTrue("you lost", () -> game("phase") == 3);
		awaitState(7, 10000);

		// A route planned along the top row, from a cell where an earlier route branched. On a
		// small screen the follower is still on its cell a tick later and follows the route there.
		set(player, "visible", true);
		// Two routes are planned in a row, the second from cell (4,1) to (1,1), and then one
		// followPath step is run.
		plan(follower, 1, 1, 7, 1);
		plan(follower, 4, 1, 1, 1);
		call(follower, "followPath");
		assertEquals("heading left", 2, num(follower, "facing"));
	}

	/** A follower at cell (x,y) plans its route to the player at cell (toX,toY) */
	private static void plan(Object follower, int x, int y, int toX, int toY) throws Exception {
		set(player(), "posX", (toX * 8 + 4) << 10);
		set(player(), "posY", (toY * 8 + 4) << 10);
		set(follower, "posX", (x * 8 + 4) << 10);
		set(follower, "posY", (y * 8 + 4) << 10);
		// Cells are 8 pixels, so a cell's centre is x * 8 + 4, shifted by 10 into fixed point.
		// scanNeighbors reads the cells around the follower before moveTowards plans the route.
		call(follower, "scanNeighbors");
		call(follower, "moveTowards", toX, toY);
	}

	@Test
	public void j06_bonusDropsIntoAFreeQuadrantAndAppliesItsKind() throws Exception {
		play();
		// A bonus drops on its own within 15 s. While it lives, its quadrant's cooldown is 1.
		await("a bonus", () -> bonusSlot() >= 0, 15000);
		final Object bonus = entity(bonusSlot());
		int quadrant = num(bonus, "quadrant");
		int[] cooldowns = (int[]) get("GameState", "cooldowns");
		assertEquals(1, cooldowns[quadrant]);
		int cellX = (num(bonus, "posX") >> 10) / 8;
		// quadrant % 2 picks the column band: quadrant 0 gives cells 2 to 14, quadrant 1 gives
		// cells 17 to 29.
		assertTrue(cellX >= quadrant % 2 * 15 + 2 && cellX < quadrant % 2 * 15 + 15);
		// The bonus falls at fastSpeed until update clamps posY to targetY.
		awaitTrue("landed", () -> num(bonus, "posY") == num(bonus, "targetY"));
		assertEquals("level 1 gives a life", 1, num(bonus, "kind"));
		int lives = game("lives");
		Object player = player();
		set(bonus, "targetY", get(player, "posY"));
		set(bonus, "posX", get(player, "posX"));
		// With targetY moved to the player's y and posX to his x, the bonus falls onto him. Taking
		// it frees the slot and sets the cooldown back to 0.
		awaitTrue("taken", () -> bonusSlot() < 0);
		assertEquals(lives + 1, game("lives"));
		assertEquals(0, cooldowns[quadrant]);

		// The other kinds, spawned on the player the way GameState.spawnBonus does
		for (int kind : new int[] {0, 2, 3}) {
			// Each kind is spawned while the menu is open, so it is already on the player when
			// play resumes.
			press(OK, 2);
			int score = game("score");
			// This gets a bonus slot the way spawnBonus does. spawn gets the player's fixed-point
			// position and his cell, so the bonus lands on his row.
			Object b = call("GameState", "acquireEntity", 3, -1);
			int x = num(player, "posX");
			int y = num(player, "posY");
			call(b, "spawn", x, y, (x >> 10) / 8, (y >> 10) / 8, kind, 0);
			press(SELECT, 4);
			awaitTrue("taken", () -> bonusSlot() < 0);
			// Kind 0 powers the player, kind 2 sets follower 1 waiting, and kind 3 adds 50 to the
			// score.
			if (kind == 0) {
				assertTrue((Boolean) get(player, "powered"));
			} else if (kind == 2) {
				assertTrue((Boolean) get(entity(1), "waiting"));
			} else {
				assertEquals(score + 50, game("score"));
			}
		}
	}

	@Test
	public void j06_poweredPlayerKnocksAFollowerAwayAndItComesBack() throws Exception {
		play();
		Object player = player();
		// A powered player knocks the follower away (state 2) for at least 100 points. The
		// follower is then removed from slot 1 and, once bound again, comes back to the same slot
		// near y 116.
		call(player, "activatePower");
		key(LEFT);
		final Object follower = entity(1);
		int score = game("score");
		await("knocked away", () -> {
			set(follower, "posX", get(player, "posX"));
			set(follower, "posY", get(player, "posY"));
			return num(follower, "state") == 2;
		}, 5000);
		assertTrue(game("score") >= score + 100);
		awaitTrue("removed", () -> entity(1) == null);
		awaitTrue("back in the box", () -> entity(1) == follower && Math.abs((num(follower, "posY") >> 10) - 116) < 8);
	}

	@Test
	public void j07_continueLoadsTheSaveAndNewGameDeletesIt() throws Exception {
		play();
		steer(DOWN, 132, 236);
		completeLevel();
		// The save now holds level 2's score and lives. One more pellet eaten after reading them
		// makes a reload show up as the score going back.
		await("level 2 playing", () -> state() == 4 && game("levelIndex") == 1 && game("phase") == 1, 25000);
		final int score = stat(2, 0);
		int lives = stat(1, 0);
		key(DOWN);
		awaitTrue("pellet eaten", () -> game("score") > score);
		press(OK, 2);
		// Continue (entry 2) loads the save, so the level, score and lives are the saved ones, not
		// the ones after the extra pellet.
		choose(2, 3);
		awaitState(4, 10000);
		assertEquals(1, game("levelIndex"));
		assertEquals(score, game("score"));
		assertEquals(lives, game("lives"));

		toMenu();
		// With a save present, New game shows state 14 first. OK there deletes the save, so stat 0
		// reads 0, and Continue then shows 100 before returning to the menu.
		choose(1, 14);
		press(OK, 3);
		awaitState(4, 10000);
		assertEquals(0, stat(0, 0));
		toMenu();
		choose(2, 100);
		awaitState(2, 5000);
	}

	@Test
	public void j08_finishedGameScoreEntersTheRecordsInOrder() throws Exception {
		int score = lose();
		press(BACK, 24);
		boolean found = false;
		// The lost game's score must be among the five record entries, which never rise from one
		// entry to the next.
		for (int i = 0; i < 5; i++) {
			found |= stat(6, i) == score;
			assertTrue(i == 0 || stat(6, i) <= stat(6, i - 1));
		}
		assertTrue("score " + score + " in the table", found);
		assertEquals(0, stat(0, 0));
		toMenu();
		choose(3, 11);
	}

	@Test
	public void j09_shopSmsFailsUnpaidAndReturnsToMenu() throws Exception {
		toMenu();
		// Entry 4 opens state 24. OK sends (25), and the unpaid answer within 5 s gives 26.
		choose(4, 24);
		press(OK, 25);
		awaitState(26, 5000);
		press(OK, 2);
	}

	@Test
	public void j10_buyLifeSmsFailsUnpaid() throws Exception {
		lose();
		// From prompt 7, OK twice reaches the send (21), and the unpaid answer gives 22.
		press(OK, 20);
		press(OK, 21);
		awaitState(22, 5000);
		press(OK, 2);
	}

	@Test
	public void j11_helpAndAboutOpenAndPage() throws Exception {
		// Help fits one page of the default screen, so this runs on a small one
		exit();
		launch("--resizableDevice", "128", "160");
		assertEquals(3, num("PacmanCanvas", "screenSizeClass"));
		choose(5, 9);
		assertEquals(1, num("PacmanCanvas", "listStart"));
		key(OK);
		awaitTrue("next page", () -> num("PacmanCanvas", "listStart") > 1);
		press(BACK, 2);
		choose(6, 10);
		press(BACK, 2);
	}

	@Test
	public void j12_hidingDuringPlayOpensMenuThatReturnsToTheGame() throws Exception {
		play();
		Object level = get(canvas, "level");
		// pauseApp opens the menu with the cursor on entry 0. SELECT returns to the same
		// GameState, where steering still works.
		call(midlet, "pauseApp");
		assertEquals(2, state());
		assertEquals(0, num(canvas, "cursorIndex"));
		press(SELECT, 4);
		assertSame(level, get(canvas, "level"));
		steer(DOWN, 132, 236);
	}

	@Test
	public void j13_exitEndsTheMidlet() throws Exception {
		exit();
		// A new launch follows, so the tests after this one have a running MIDlet.
		assertTrue(MIDletBridge.getCurrentMIDlet() != midlet);
		launch();
	}

	@Test
	public void j14_scoreSavedInOneRunIsReadInTheNext() throws Exception {
		// setStat(6, ...) enters the score in the records table, and saveRecords(2) writes it to
		// the file store, so the next run reads it back at the top.
		call("GameUtil", "setStat", 6, 900000);
		call("GameUtil", "saveRecords", 2);
		Object first = midlet;
		exit();
		launch();
		assertNotSame(first, midlet);
		assertEquals(900000, stat(6, 0));
	}
}
