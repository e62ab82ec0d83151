/*
 * Tests the battle's arithmetic by writing GameState's private fields through Phone's reflection
 * helpers on the host's event thread, then firing or calling nextTurn and startTurn and reading
 * the ships back. aim builds one fixed match and fire presses select and waits the shot out. Each
 * test then only states positions, weapon and power, and compares health, burn, score, the
 * computer's plan or the saved fields with numbers worked from the rules.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The battle's rules: shots and damage, burning and smoke, the computer's plan, the save record. */
public class GameRulesTest {

	@BeforeClass
	public static void startPhone() {
		Phone.start();
	}

	/**
	 * Starts a match of two ships of type 0, the player at playerX aiming weapon at power, the
	 * enemy at enemyX, at level normal.
	 */
	static void aim(int playerX, int enemyX, int weapon, int power) {
		// All setup runs in one event, so no frame or key can move the new round on before
		// positions, phase 2 (aiming), weapon, power and camera are overridden.
		Phone.serially(() -> {
			Screen.optionLevel = 1;
			GameState.startNewRound(0);
			Sprite player = Phone.ship("playerShip");
			Sprite enemy = Phone.ship("enemyShip");
			GameState.setupShip(enemy, 0);
			player.depth = playerX;
			enemy.depth = enemyX;
			Phone.set(GameState.class, "currentShip", player);
			Phone.set(GameState.class, "phase", 2);
			Phone.set(GameState.class, "selectedWeapon", weapon);
			Phone.set(GameState.class, "power", power);
			Phone.set(GameState.class, "cameraX", playerX);
		});
		Phone.waitForScreen(MainCanvas.gameScreen);
	}

	/** Fires, runs extra on the event thread right after, and waits for the shot to end. */
	static void fire(Runnable extra) {
		// Running extra in the same event as the press lets it change state after the shot has
		// started but before any frame moves it, such as the turns count that the score is divided
		// by.
		Phone.serially(() -> {
			Midlet.canvas.keyPressed(Phone.SELECT);
			extra.run();
		});
		// The wait ends when the phase reaches 4 or the turn leaves the player's ship, which also
		// covers a shot whose end passes the turn straight on.
		Phone.waitFor(() -> Phone.phase() >= 4 || Phone.get(GameState.class, "currentShip") != Phone.ship("playerShip"), "the shot to end");
	}

	@Test
	public void hullHitsDamageByWeaponScoreByHealthLevelAndTurnsAndTheFireballBurns() {
		aim(100, 140, 0, 0);
		// Weapon 0 fired from 100 at power 0 hits the enemy at 140 for 10, taking it from 80 to
		// 70. With turns 1 the score is 10 × 80 × 100 × 2 / 80 = 2000, and burn stays 0.
		fire(() -> Phone.ship("playerShip").turns = 1);
		assertEquals(70, Phone.ship("enemyShip").health);
		assertEquals(10 * 80 * 100 * 2 / 80, Phone.ship("playerShip").score);
		assertEquals(0, Phone.ship("enemyShip").burn);

		aim(100, 140, 2, 0);
		// Weapon 2 hits for 5 (80 to 75), and turns 2 halves the score to 500. It also sets burn 3
		// and group 1, and puts the first frameData pair at an x within pixels[3] / 2 of zero and
		// a y of pixels[4] * 3 / 4.
		fire(() -> Phone.ship("playerShip").turns = 2);
		Sprite enemy = Phone.ship("enemyShip");
		assertEquals(75, enemy.health);
		assertEquals(5 * 80 * 100 * 2 / 80 / 2, Phone.ship("playerShip").score);
		assertEquals(3, enemy.burn);
		assertEquals(1, enemy.group);
		assertTrue(Math.abs(enemy.frameData[0][0]) <= enemy.pixels[3] / 2);
		assertEquals(enemy.pixels[4] * 3 / 4, enemy.frameData[0][1]);
	}

	@Test
	public void aShotThatPassedTheHullFirstHitsCriticallyAndASailIsTornOnce() {
		aim(100, 140, 0, 0);
		// Marking the shot as having passed the hull makes the same hit critical: 15 instead of
		// 10, so 80 becomes 65.
		fire(() -> ((boolean[]) Phone.get(GameState.class, "missilePassedHull"))[0] = true);
		assertEquals(80 - 15, Phone.ship("enemyShip").health);

		// With the enemy at 125 and power 35 the shot tears the sail instead, costing 5 (80 to 75)
		// and setting missileToreSail.
		aim(100, 125, 0, 35);
		fire(() -> { });
		assertEquals(80 - 5, Phone.ship("enemyShip").health);
		assertTrue(((boolean[]) Phone.get(GameState.class, "missileToreSail"))[0]);
	}

	@Test
	public void theBoatStrikesOnlyALowHullAndSmokeHidesTheComputersShip() {
		// Weapon 3 at power 0 reaches the type-0 enemy at 200 and takes 10, leaving 70.
		aim(100, 200, 3, 0);
		fire(() -> { });
		assertEquals(80 - 10, Phone.ship("enemyShip").health);

		aim(100, 200, 3, 0);
		Phone.serially(() -> GameState.setupShip(Phone.ship("enemyShip"), 4));
		fire(() -> { });
		assertEquals(70, Phone.ship("enemyShip").health);

		// galleon is the colour expected at 148,140 while the type-2 enemy is drawn with nothing
		// in front of it.
		int galleon = 0x643C14;
		aim(100, 160, 0, 0);
		Phone.serially(() -> GameState.setupShip(Phone.ship("enemyShip"), 2));
		Phone.frames(2);
		assertEquals(galleon, Phone.pixel(148, 140));
		Phone.serially(() -> {
			Sprite enemy = Phone.ship("enemyShip");
			// A delay of 2 with cloudX at the enemy's own depth puts a smoke cloud over it, so two
			// frames later that pixel must show another colour.
			enemy.delay = 2;
			enemy.cloudX = enemy.depth;
		});
		Phone.frames(2);
		assertNotEquals(galleon, Phone.pixel(148, 140));
		Phone.press(Phone.RIGHT_SOFT);
	}

	@Test
	public void aBurningShipLosesHealthAndSmokeEndsAtTheStartOfTheOpponentsTurn() {
		aim(100, 300, 0, 0);
		Phone.serially(() -> {
			Sprite player = Phone.ship("playerShip");
			Sprite enemy = Phone.ship("enemyShip");
			enemy.burn = 7;
			player.delay = 1;
			player.cloudRadius = 57;
			player.turns = 1;
			Phone.set(GameState.class, "currentShip", enemy);
			Phone.call(GameState.class, "nextTurn");
		});
		Sprite player = Phone.ship("playerShip");
		Sprite enemy = Phone.ship("enemyShip");
		// Burning costs 15 (80 to 65) and counts burn down from 7 to 6, the player's score becomes
		// 15 × 80 × 100 × 2 / 80 / 2 = 1500, and the smoke with one turn of delay left ends with
		// its radius cleared.
		assertEquals(80 - 15, enemy.health);
		assertEquals(6, enemy.burn);
		assertEquals(15 * 80 * 100 * 2 / 80 / 2, player.score);
		assertEquals(0, player.delay);
		assertEquals(0, player.cloudRadius);

		// With 5 health the 15 burning damage would go below zero, so health stops at 0 and the
		// phase moves on to 5 (sinking) or later.
		Phone.serially(() -> {
			enemy.health = 5;
			Phone.set(GameState.class, "currentShip", enemy);
			Phone.call(GameState.class, "nextTurn");
		});
		assertEquals(0, enemy.health);
		assertTrue(Phone.phase() >= 5);
	}

	@Test
	public void theComputerStaysWithinItsReachAndAimsWithinTheWeaponsBounds() {
		int[] minPower = (int[]) Phone.get(GameState.class, "minPower");
		int[] maxPower = (int[]) Phone.get(GameState.class, "maxPower");
		for (int level = 0; level < 3; level++) {
			aim(100, 400, 0, 0);
			int chosenLevel = level;
			// Each level gets forty plans from random enemy depths between 200 and 619. The target
			// must stay at or below both originY and depth + pixels[6], and at least 40 beyond the
			// player's depth.
			for (int i = 0; i < 40; i++) {
				Phone.serially(() -> {
					Screen.optionLevel = chosenLevel;
					Sprite enemy = Phone.ship("enemyShip");
					enemy.depth = 200 + GameState.randomBelow(420);
					enemy.cloudX = 610;
					Phone.set(GameState.class, "currentShip", enemy);
					Phone.call(GameState.class, "startTurn");
					int target = (Integer) Phone.get(GameState.class, "targetX");
					int mode = (Integer) Phone.get(GameState.class, "aiMode");
					int angle = (Integer) Phone.get(GameState.class, "aimAngle");
					String plan = "level " + chosenLevel + " from " + enemy.depth + " to " + target + " mode " + mode + " angle " + angle;
					assertTrue(plan, target <= Math.min(enemy.originY, enemy.depth + enemy.pixels[6]));
					assertTrue(plan, target >= Phone.ship("playerShip").depth + 40);
					// minPower and maxPower are indexed by aiMode, and only modes 0 to 2 are
					// checked against them.
					if (mode <= 2) {
						assertTrue(plan, angle >= minPower[mode] && angle <= maxPower[mode]);
					}
					Phone.set(GameState.class, "currentShip", Phone.ship("playerShip"));
				});
			}
		}
	}

	@Test
	public void theComputerAimsLowIntoThePlayersSmokeFromWhereItWillFire() {
		aim(100, 600, 0, 0);
		for (int i = 0; i < 20; i++) {
			Phone.serially(() -> {
				Screen.optionLevel = 2;
				Sprite player = Phone.ship("playerShip");
				Sprite enemy = Phone.ship("enemyShip");
				// On every pass the enemy is rebuilt as type 5 at 600, with weapons 3 and 4
				// emptied and no smoke of its own, so the 20 plans differ only by what startTurn
				// itself varies.
				GameState.setupShip(enemy, 5);
				enemy.depth = 600;
				enemy.cloudRadius = 0;
				enemy.ammo[3] = 0;
				enemy.ammo[4] = 0;
				player.delay = 2;
				player.cloudX = 100;
				player.cloudRadius = 57;
				Phone.set(GameState.class, "currentShip", enemy);
				Phone.call(GameState.class, "startTurn");
				int target = (Integer) Phone.get(GameState.class, "targetX");
				int angle = (Integer) Phone.get(GameState.class, "aimAngle");
				// The cloud's aim points lie within two thirds of its radius, 38 pixels, either side.
				int nearest = (Integer) Phone.call(GameState.class, "computeAimAngle", target - 138, 570, false);
				// The first argument is the distance from the planned spot to the cloud's aim
				// point at 138 or at 62, and the angle must fall within 2 of that range.
				int farthest = (Integer) Phone.call(GameState.class, "computeAimAngle", target - 62, 570, false);
				String plan = "from " + target + " angle " + angle + ", the cloud " + nearest + " to " + farthest;
				assertEquals(plan, 0, Phone.get(GameState.class, "aiMode"));
				assertTrue(plan, angle >= nearest - 2 && angle <= farthest + 2);
				Phone.set(GameState.class, "currentShip", player);
			});
		}
	}

	@Test
	public void theSaveGivesBackBothShipsAndTheTurnAndLaterSavesAfterALoad() {
		aim(100, 300, 0, 0);
		Sprite player = Phone.ship("playerShip");
		Sprite enemy = Phone.ship("enemyShip");
		// One event writes the save through nextTurn at phase 4 and, after both ships are rebuilt
		// as type 0, loads it back, with no frame in between.
		Phone.serially(() -> {
			GameState.setupShip(player, 3);
			GameState.setupShip(enemy, 4);
			player.health = 33;
			player.depth = 123;
			player.delay = 2;
			player.cloudX = 120;
			player.ammo[3] = 7;
			player.group = 2;
			player.frameData[1][0] = -5;
			player.frameData[1][1] = 40;
			player.score = 1234;
			enemy.health = 44;
			enemy.depth = 456;
			enemy.burn = 4;
			enemy.ammo[1] = 0;
			Phone.set(GameState.class, "power", 30);
			Phone.set(GameState.class, "selectedWeapon", 2);
			Phone.set(GameState.class, "currentShip", player);
			Phone.set(GameState.class, "phase", 4);
			Phone.call(GameState.class, "nextTurn");

			GameState.setupShip(player, 0);
			GameState.setupShip(enemy, 0);
			Phone.set(GameState.class, "currentShip", player);
			GameState.loadGame();
			MainCanvas.switchScreen(MainCanvas.menuScreen);
		});
		// The load also brings back the turn: once the player's turn ended it is the enemy's.
		assertSame(enemy, Phone.get(GameState.class, "currentShip"));
		assertEquals(3, player.type);
		assertEquals(33, player.health);
		assertEquals(123, player.depth);
		assertEquals(2, player.delay);
		assertEquals(120, player.cloudX);
		assertEquals(7, player.ammo[3]);
		assertEquals(2, player.group);
		assertEquals(-5, player.frameData[1][0]);
		assertEquals(40, player.frameData[1][1]);
		assertEquals(1234, player.score);
		assertEquals(4, enemy.type);
		assertEquals(44, enemy.health);
		assertEquals(456, enemy.depth);
		assertEquals(4, enemy.burn);
		assertEquals(0, enemy.ammo[1]);
		assertEquals(30, Phone.get(GameState.class, "power"));
		assertEquals(2, Phone.get(GameState.class, "selectedWeapon"));

		// The nextTurn after the load must write a fresh save, so the 22 comes back over the 1 set
		// afterwards and the turn returns to the player.
		Phone.serially(() -> {
			player.health = 22;
			Phone.call(GameState.class, "nextTurn");
			player.health = 1;
			GameState.loadGame();
			MainCanvas.switchScreen(MainCanvas.menuScreen);
		});
		assertEquals(22, player.health);
		assertSame(player, Phone.get(GameState.class, "currentShip"));
	}
}
