/*
 * Runs a turn-based duel between two ships on a side-scrolling sea. It sets both ships up from a
 * per-type stats table, plans each computer turn, and animates movement, shots, hits, fire, smoke
 * and sinking inside paint. It also saves the match to a record store at the start of every turn.
 * Control moves through the static phase number: 0 moving, 1 choosing a weapon, 2 setting
 * elevation, 3 shot in flight, 4 result pause, 5 sinking, 6 game over. startTurn begins every
 * turn, fireWeapon launches a shot, applyHitCost moves damage and score, and finishTurn and
 * nextTurn pass control to currentShip.next. keyPressed and paint share all this state, plus flags
 * and strings inherited from Screen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends Screen {
   /**
    * Set true by startNewRound and loadGame, and cleared when phase 6 hands off to the high
    * scores.
    */
   public static boolean running = false;
   /**
    * Written once per game in phase 6: the player's score if the player is still afloat, otherwise
    * 0.
    */
   public static int score;
   /**
    * Indexed by ship type 0..5, the same index setupShip stores in Sprite.type.
    */
   public static final Image[] shipImages = new Image[6];
   private static Random random;
   /**
    * One row per ship type, shared by reference through Sprite.pixels. Columns as the code reads
    * them: 0 and 1 are the reach and top of the sail band, 2 is the draw offset and the smoke
    * radius factor, 3 is the hull half-width and muzzle offset, 4 is the hull height, 5 is the
    * vertical offset, 6 is the movement budget per turn, 7 is the starting health, and 8 to 11 are
    * the starting counts for weapons 1 to 4.
    */
   private static final int[][] shipStats = new int[][]{{7, 70, 19, 17, 17, 0, 78, 80, 3, 3, 1, 1}, {6, 54, 20, 17, 15, 0, 104, 60, 1, 0, 5, 5}, {16, 68, 27, 20, 26, 0, 39, 90, 10, 5, 5, 0}, {8, 65, 25, 12, 11, 0, 104, 60, 1, 2, 3, 3}, {21, 68, 23, 10, 27, 10, 65, 70, 5, 5, 0, 5}, {8, 55, 13, 9, 15, 0, 156, 50, 1, 5, 3, 3}};
   /**
    * Damage for a hull hit, indexed by weapon 0..2. critCosts replaces it when the same missile
    * had earlier passed inside the hull width at the wrong height.
    */
   private static final int[] hitCosts = new int[]{10, 8, 5};
   /**
    * Damage for a hit in the sail band, indexed by weapon; each missile can score it at most once.
    */
   private static final int[] sailCosts = new int[]{5, 3, 5};
   private static final int[] critCosts = new int[]{15, 13, 10};
   /**
    * Random tolerance, by optionLevel, added to the health estimate the computer uses to decide
    * whether to close in.
    */
   private static final int[] healthSpread = new int[]{10, 15, 20};
   /**
    * The ship whose turn it is; it shoots at currentShip.next.
    */
   private static Sprite currentShip;
   private static int phase;
   /**
    * True only from startNewRound until the first nextTurn. While it is set, phase 0 pans the
    * camera toward the player instead of snapping to it.
    */
   private static boolean firstTurn;
   /**
    * The two ships are linked into a ring through next, so currentShip.next is always the
    * opponent.
    */
   private static final Sprite playerShip = new Sprite();
   private static final Sprite enemyShip = new Sprite();
   /**
    * Movement left in the current turn. startTurn resets it from pixels[6], and every pixel
    * moved in phase 0 uses up one unit.
    */
   private static int moveBudget;
   public static Image groundImage;
   /**
    * Footer label indexed by phase; phases 3 to 5 show an empty label.
    */
   private static final String[] hudLabels = new String[7];
   private static Image moveImage;
   private static Image weaponsImage;
   private static Image pointerImage;
   private static int weaponsX;
   private static int weaponsY;
   private static int weaponCountX;
   /**
    * Time in milliseconds when the message box closes; -1 means no message or dismissed now.
    */
   private static long messageExpiry = -1L;
   // Sine of (index * 90 / 80) degrees in 18-bit fixed point.
   private static final int[] angleTable = new int[]{0, 5147, 10292, 15433, 20568, 25695, 30812, 35917, 41008, 46084, 51142, 56180, 61196, 66189, 71156, 76096, 81007, 85886, 90733, 95544, 100318, 105054, 109749, 114402, 119011, 123574, 128089, 132555, 136970, 141332, 145639, 149891, 154084, 158219, 162292, 166302, 170249, 174130, 177944, 181689, 185364, 188967, 192498, 195955, 199336, 202640, 205866, 209013, 212079, 215063, 217965, 220782, 223515, 226161, 228720, 231190, 233572, 235864, 238064, 240173, 242189, 244112, 245941, 247675, 249314, 250856, 252302, 253650, 254901, 256053, 257107, 258062, 258917, 259672, 260327, 260882, 261336, 261689, 261942, 262093, 262144};
   /**
    * Indexed 0..80 by power: the entry at power gives the vertical reach of the aim line and the
    * entry at 80 - power gives its horizontal reach.
    */
   private static final int[] elevationSteps = new int[]{0, 1, 1, 2, 2, 3, 4, 4, 5, 5, 6, 6, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 13, 13, 14, 14, 15, 15, 16, 16, 17, 17, 18, 18, 19, 19, 19, 20, 20, 21, 21, 22, 22, 22, 23, 23, 24, 24, 24, 25, 25, 25, 26, 26, 26, 26, 27, 27, 27, 27, 28, 28, 28, 28, 29, 29, 29, 29, 29, 29, 29, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30};
   /**
    * Lower and upper bounds by weapon 0..2 for the launch index, used for both the player's power
    * and the computer's aimAngle.
    */
   private static final int[] minPower = new int[]{0, 6, 0};
   private static final int[] maxPower = new int[]{77, 60, 77};
   /**
    * Launch index 0..80 into angleTable that the player adjusts in phase 2 and fireWeapon uses as
    * the angle.
    */
   private static int power = 26;
   private static int selectedWeapon;
   /**
    * Weapon of the shot in flight, fixed when fireWeapon runs; selectedWeapon is only the player's
    * menu choice.
    */
   private static int currentWeapon;
   private static Image ballImage;
   private static Image fireballImage;
   private static Image boatImage;
   private static Image smokeImage;
   private static Image fireImage;
   private static int shotTicks;
   /**
    * Source rectangles in smokeImage for three puff sizes, indexed by frame.
    */
   private static final int[] smokeSrcX = new int[]{27, 15, 0};
   private static final int[] smokeSrcY = new int[]{7, 3, 0};
   private static final int[] smokeSrcW = new int[]{6, 12, 15};
   private static final int[] smokeSrcH = new int[]{6, 12, 16};
   /**
    * Source rectangles in fireImage for the flame frames.
    */
   private static final int[] fireSrcX = new int[]{0, 10, 17};
   private static final int[] fireSrcY = new int[]{0, 0, 0};
   private static final int[] fireSrcW = new int[]{10, 7, 8};
   private static final int[] fireSrcH = new int[]{28, 28, 28};
   /**
    * Where the computer ship wants to end its move in phase 0; paint fires once the ship reaches
    * it.
    */
   private static int targetX;
   private static int aimAngle;
   /**
    * Weapon index 0..4 that the computer chose for this turn; it is passed to fireWeapon as the
    * weapon.
    */
   private static int aiMode;
   /**
    * Jitter in pixels, by optionLevel, around the computer's preferred distances and its cannon
    * range check.
    */
   private static final int[] aiRange = new int[]{30, 20, 15};
   private static final int[] aiAccuracy = new int[]{5, 2, 1};
   private static boolean needsBellSound;
   private static SoundPlayer sailTearSound;
   private static SoundPlayer cannonSound;
   private static SoundPlayer explodeSound;
   private static SoundPlayer bellSound;
   private static SoundPlayer smokeSound;
   private static SoundPlayer splashSound;
   private static SoundPlayer sinkSound;
   private static SoundPlayer winSound;
   private static SoundPlayer multiSound;
   public static Image bannerTop;
   public static Image bannerA;
   public static Image bannerC;
   public static Image bannerB;
   /**
    * Percent chance, by optionLevel, that the computer picks the high arc when the target is more
    * than 80 pixels away.
    */
   private static final int[] highArcChance = new int[]{20, 40, 60};
   private static String messageText;
   /**
    * Start index of each wrapped line; the entry after the last line holds the text length, so 12
    * entries allow 11 lines.
    */
   private static final int[] lineStarts = new int[12];
   private static final int[] lineWidths = new int[12];
   private static int lineCount;
   private static final int lineHeight;
   private static final Font messageFont;
   private static Sprite messageSpeaker;
   /**
    * World x shown at the screen centre; every draw derives its scroll from cameraX - 88, clamped
    * to 0..474.
    */
   private static int cameraX;
   /**
    * Per-missile slots, three because weapon 1 fires three missiles. missileVelocity holds the
    * horizontal step and missileDriftX holds the initial vertical speed, both in 18-bit fixed
    * point.
    */
   private static final int[] missileVelocity;
   private static final int[] missileDriftX;
   private static final int[] missileX;
   private static final int[] missileY;
   /**
    * missileToreSail: the missile has torn the sail, which it does once. missilePassedHull: it
    * passed inside the target's width above or below the hull; a later hull hit by it then uses
    * critCosts.
    */
   private static boolean[] missileToreSail;
   private static boolean[] missilePassedHull;
   private static int missileBaseX;
   private static int missileBaseY;
   private static Image missileImage;
   private static int missileCount;
   /**
    * Pixels per tick for weapon 3, signed toward the opponent.
    */
   private static int missileStep;
   /**
    * Number of paint calls to wait in phase 4 before the result message and the turn change.
    */
   private static int resultDelay;
   public static boolean hitScored;
   /**
    * Set only by the burn step in startTurn, and read when phase 5 picks the closing message.
    */
   public static boolean playerHit;
   public static boolean showingMessage = false;
   /**
    * Each element is an int[6]: x, y, colour, kind, horizontal spread, vertical speed.
    */
   private static final Vector particles = new Vector();
   /**
    * Long.MIN_VALUE means weapon 3 has not struck yet; otherwise it holds the time of impact, used
    * to hold the explosion for 1.2 seconds.
    */
   public static long boatHitTime = Long.MIN_VALUE;

   public GameState() {

      // If an image is missing, the rest stay null because the exception is swallowed.
      try {
         for(int i = 0; i < 6; ++i) {
            shipImages[i] = Image.createImage("/ship" + (i + 1) + ".png");
         }
      } catch (Exception e) {
      }

      // originX and originY serve as each ship's left and right movement limits: 30..488 for the
      // player and 162..620 for the enemy.
      playerShip.next = enemyShip;
      playerShip.originX = 30;
      playerShip.originY = 488;
      enemyShip.next = playerShip;
      enemyShip.originX = 162;
      enemyShip.originY = 620;
      random = new Random();
      // Labels for phases 0, 1, 2 and 6; phases 3 to 5 show no left label.
      hudLabels[0] = strings[39];
      hudLabels[1] = strings[40];
      hudLabels[2] = strings[41];
      hudLabels[3] = "";
      hudLabels[4] = "";
      hudLabels[5] = "";
      hudLabels[6] = strings[42];
   }

   public static final void loadGameImages() {
      try {
         groundImage = Image.createImage("/ground.png");
         moveImage = Image.createImage("/move.png");
         weaponsImage = Image.createImage("/weapons.png");
         // Subtraction binds tighter than shift, so this is (176 - width) / 2. For example, a
         // 100-pixel-wide image gives x 38, centred on the 176-pixel screen.
         weaponsX = 176 - weaponsImage.getWidth() >> 1;
         weaponsY = 208 - weaponsImage.getHeight() >> 1;
         bannerTop = Image.createImage("/o0.png");
         bannerA = Image.createImage("/o3.png");
         bannerB = Image.createImage("/o2.png");
         bannerC = Image.createImage("/o1.png");
         // Column where paint draws the remaining count of each weapon, next to the menu entries.
         weaponCountX = weaponsX + 79;
      } catch (Exception e) {
      }

      System.gc();
   }

   public static final void loadBattleAssets() {
      try {
         pointerImage = Image.createImage("/pointer.png");
         ballImage = Image.createImage("/ball.png");
         fireballImage = Image.createImage("/fireball.png");
         boatImage = Image.createImage("/boat.png");
         smokeImage = Image.createImage("/smoke.png");
         fireImage = Image.createImage("/fire.png");
         sailTearSound = new SoundPlayer("/sailtear.amr", 546);
         bellSound = new SoundPlayer("/bell.amr", 1066);
         cannonSound = new SoundPlayer("/cannon.amr", 1140);
         multiSound = new SoundPlayer("/multi.amr", 1308);
         explodeSound = new SoundPlayer("/xplode.amr", 1356);
         smokeSound = new SoundPlayer("/smoke.amr", 798);
         splashSound = new SoundPlayer("/splash.amr", 2112);
         sinkSound = new SoundPlayer("/sink.amr", 1446);
         winSound = new SoundPlayer("/win.amr", 5109);
         System.gc();
      } catch (Exception e) {
      }
   }

   public static final int randomBelow(int bound) {
      // A bound of 0 is treated as 1, so the result is then always 0. For example, randomBelow(5)
      // gives 0..4.
      return Math.abs(random.nextInt()) % (bound == 0 ? 1 : bound);
   }

   public static final int randomBetween(int low, int high) {
      // Both ends are inclusive. For example, randomBetween(-6, 6) draws from 13 values.
      return low + randomBelow(high - low + 1);
   }

   /**
    * Resets a ship to full strength for the given type: turns, the turn count that divides score,
    * starts at 1, group (the number of fire marks), delay (the smoke turns left), the burn counter
    * and the score at 0. ammo[1..4] receive the starting weapon counts, and step returns to the
    * resting sink offset of 2.
    */
   public static final void setupShip(final Sprite s, final int type) {
      s.image = shipImages[type];
      s.type = type;
      s.pixels = shipStats[type];
      s.health = s.pixels[7];
      s.name = strings[31 + type];
      s.turns = 1;
      s.burn = 0;
      s.group = 0;
      s.delay = 0;
      s.score = 0;

      for(int i = 1; i < 5; ++i) {
         s.ammo[i] = s.pixels[7 + i];
      }

      s.step = 2;
   }

   /**
    * Starts a fresh match. The enemy type is drawn from the five types other than the player's,
    * with a 1 in 24 chance of a mirror match. Both ships get random start positions, a random ship
    * takes the first turn, and the game screen is shown.
    */
   public static final void startNewRound(final int playerType) {
      firstTurn = true;
      messageExpiry = -1L;
      particles.removeAllElements();
      boatHitTime = Long.MIN_VALUE;
      setupShip(playerShip, playerType);
      // randomBelow(5) gives 0..4, and values at or above playerType shift up by one. For example,
      // with player type 2, draws 0 and 1 stay, and 2, 3 and 4 become 3, 4 and 5.
      int enemyType = randomBelow(5);
      if (enemyType >= playerType) {
         ++enemyType;
      }

      if (randomBelow(24) == 0) {
         enemyType = playerType;
      }

      setupShip(enemyShip, enemyType);
      // The player starts at x 30..225 and the enemy at x 425..620, so the ships always begin at
      // least 200 pixels apart.
      playerShip.depth = playerShip.originX + randomBelow(196);
      enemyShip.depth = enemyShip.originY - randomBelow(196);
      if (randomBelow(2) == 0) {
         currentShip = playerShip;
      } else {
         currentShip = enemyShip;
      }

      // Runs the turn setup for whichever ship goes first. For the player this only arms the bell;
      // for the enemy it picks targetX, aiMode and aimAngle.
      startTurn();
      running = true;
      selectedWeapon = 0;
      power = 26;
      // The camera starts on the enemy. With firstTurn set, phase 0 then pans it toward the
      // player.
      cameraX = enemyShip.depth;
      MainCanvas.switchScreen(MainCanvas.gameScreen);
   }

   /**
    * Turns a horizontal distance into a launch index. ratio is (distance minus the muzzle offset)
    * divided by range in 18-bit fixed point. The binary search finds the first index whose sine
    * exceeds ratio, and halving it gives the index whose doubled angle has that sine. If no entry
    * exceeds ratio, high stays 80 and the angle is 40. highArc mirrors the index to 80 - angle,
    * which has the same doubled-angle sine. The jitter adds -aiAccuracy..+aiAccuracy, so at
    * optionLevel 0 it is -5..5.
    */
   private static final int computeAimAngle(int distance, int range, final boolean highArc) {
      int ratio = (int)(((long)(distance - enemyShip.pixels[3]) << 18) / (long)range);
      int low = 0;
      int high = 80;

      while(low < high) {
         int mid = low + high >> 1;
         if (angleTable[mid] > ratio) {
            high = mid;
         } else {
            low = mid + 1;
         }
      }

      int angle = (high >> 1) + (aiAccuracy[optionLevel] - randomBelow(aiAccuracy[optionLevel] * 2 + 1));
      return highArc ? 80 - angle : angle;
   }

   /**
    * Runs at the start of every turn for either side, not only the enemy's. It saves the game and
    * counts the turn. It resets the movement budget and counts down the current ship's smoke. It
    * burns the opponent if its burn counter is set, and for the computer it chooses the move and
    * the shot.
    */
   private static final void startTurn() {
      // A new turn starts in phase 0, so the save names the ship whose turn it is.
      phase = 0;
      saveGame();
      SoundPlayer.stopCurrent();
      // turns counts the turns this ship has taken, and applyHitCost divides its score gain by
      // it.
      currentShip.turns++;
      moveBudget = currentShip.pixels[6];
      if (currentShip.delay > 0) {
         --currentShip.delay;
         // Clearing cloudRadius when the smoke ends removes the cloud that the aiming and drawing
         // checks use.
         if (currentShip.delay == 0) {
            currentShip.cloudRadius = 0;
         }
      }

      if (currentShip.next.burn > 0) {
         // The counter drops by one before the division. For example, 3 becomes 2, giving 0 + 1 =
         // 1 and a cost of 5, while 7 becomes 6, giving 3 and a cost of 15. applyHitCost credits
         // the damage to the current ship.
         int burnDamage = --currentShip.next.burn / 3 + 1;
         playerHit = true;
         if (currentShip.next.health == 0) {
            playerHit = false;
         }

         applyHitCost(5 * burnDamage);
         // If the fire sinks the opponent, the turn goes straight to phase 5 with no move or shot.
         if (currentShip.next.health == 0) {
            phase = 5;
            sinkSound.playIfEnabled();
            return;
         }
      }

      hitScored = false;
      phase = 0;
      if (currentShip == playerShip) {
         needsBellSound = true;
      } else {
         // minX is the largest of three left limits: the enemy's own limit, 40 pixels right of the
         // player, and the reach of this turn's movement. maxX is the smaller of the right limit
         // and the movement reach; while the enemy is in smoke it is also kept between the cloud's
         // left edge and pixels[0] right of the cloud centre.
         int minX = Math.max(Math.max(enemyShip.originX, playerShip.depth + 40), enemyShip.depth - enemyShip.pixels[6]);
         int maxX = Math.min(enemyShip.originY, enemyShip.depth + enemyShip.pixels[6]);
         if (enemyShip.delay > 0) {
            minX = Math.max(minX, enemyShip.cloudX - enemyShip.cloudRadius);
            maxX = Math.min(maxX, enemyShip.cloudX + enemyShip.pixels[0]);
         }

         // Health in 30-point units. For example, health 70 gives 2, so 2 weapon-1 shots are
         // needed. If the player holds 1 weapon-1 shot, the threshold is 30 + 14 = 44, plus or
         // minus healthSpread.
         int hpUnits = enemyShip.health / 30;
         int neededShots = Math.max(hpUnits, 1);
         int playerShots = Math.min(hpUnits, playerShip.ammo[1]);
         boolean advance;
         if (enemyShip.ammo[1] >= neededShots && playerShip.health >= playerShots * 30 + (hpUnits - playerShots) * 14 + randomBetween(-healthSpread[optionLevel], healthSpread[optionLevel])) {
            advance = true;
         } else {
            advance = false;
         }

         // nearX is the distance to close to when advancing, and farX the distance to hold when
         // keeping away; both are jittered by aiRange toward their own side.
         int nearX = playerShip.depth + 110 + randomBetween(-aiRange[optionLevel], 0);
         int farX = playerShip.depth + 160 + randomBetween(0, aiRange[optionLevel]);
         boolean closingIn;
         if (advance && enemyShip.depth < nearX) {
            closingIn = true;
         } else {
            closingIn = false;
         }

         boolean keepDistance;
         // The computer stays away unless the player has no weapon-1 shots left and no smoke up.
         if (playerShip.ammo[1] <= 0 && playerShip.delay == 0) {
            keepDistance = false;
         } else {
            keepDistance = true;
         }

         // threat shifts the 1-in-N smoke chance: +1 when the player is in smoke and -2 when the
         // ships are under 160 pixels apart. At optionLevel 0 this gives 1 in 7 when close and 1
         // in 4 when the player is smoking.
         int threat = 0;
         if (playerShip.delay > 0) {
            threat = 1;
         }

         if (enemyShip.depth - playerShip.depth < 160) {
            threat -= 2;
         }

         boolean useSmoke;
         if (enemyShip.delay == 0 && enemyShip.ammo[4] > 0 && randomBelow(5 + optionLevel - threat) == 0 && !closingIn) {
            useSmoke = true;
         } else {
            useSmoke = false;
         }

         if (useSmoke) {
            advance = false;
            keepDistance = false;
         }

         if (advance) {
            if (nearX > maxX) {
               nearX = maxX;
            }

            if (minX < nearX) {
               targetX = randomBetween(minX, nearX);
            } else {
               // Shift binds looser than plus, so this takes the midpoint of the current x and
               // minX as the upper end.
               targetX = randomBetween(minX, enemyShip.depth + minX >> 1);
            }
         } else if (keepDistance) {
            if (farX < minX) {
               farX = minX;
            }

            if (maxX > farX) {
               targetX = randomBetween(farX, maxX);
            } else {
               targetX = randomBetween(enemyShip.depth + maxX >> 1, maxX);
            }
         } else {
            targetX = randomBetween(minX, maxX);
         }

         // Smoke needs no aim. paint later passes the unused aimAngle along with aiMode 4.
         if (useSmoke) {
            aiMode = 4;
         } else {
            // Keeps the firing position more than 80 pixels from the player, which the distance >
            // 80 test below relies on.
            if (targetX - playerShip.depth <= 80) {
               targetX = playerShip.depth + 80 + randomBelow(10);
            }

            if (targetX > maxX) {
               targetX = maxX;
            }

            int distance = targetX - playerShip.depth;
            boolean highArc = false;
            if (distance > 80) {
               if (randomBelow(100) < highArcChance[optionLevel]) {
                  highArc = true;
               } else {
                  highArc = false;
               }
            }

            // When the player sits inside its own smoke, the computer aims at a random point
            // within about two thirds of the cloud radius and always uses the low arc.
            if (playerShip.delay > 0 && playerShip.depth > playerShip.cloudX - playerShip.cloudRadius && playerShip.depth < playerShip.cloudX + playerShip.cloudRadius) {
               distance = targetX - randomBetween(playerShip.cloudX - playerShip.cloudRadius * 2 / 3, playerShip.cloudX + playerShip.cloudRadius * 2 / 3);
               highArc = false;
            }

            int rangeBonus = 0;
            if (optionLevel == 0) {
               rangeBonus = aiRange[optionLevel] / 2;
            }

            // Weapon 1 is chosen when it has shots and the target is within about 160 pixels;
            // aiRange adds jitter, and at optionLevel 0 rangeBonus widens the upper side.
            if (enemyShip.ammo[1] > 0 && distance < 160 + randomBetween(-aiRange[optionLevel], rangeBonus)) {
               aiMode = 1;
               // At optionLevel 0 randomBelow(0) always returns 0, so the high arc is kept. At
               // higher levels it survives with probability 1 in 3 * optionLevel.
               if (randomBelow(3 * optionLevel) != 0) {
                  highArc = false;
               }

               aimAngle = computeAimAngle(distance, 160, highArc);
            } else {
               // Weapon 3 is considered only when the target's pixels[5] is at most 0. paint's
               // weapon-3 hit test requires that value to be exactly 0.
               if (enemyShip.ammo[3] > 0 && playerShip.pixels[5] <= 0) {
                  boolean useBoat = false;
                  if (playerShip.delay == 0) {
                     if (randomBelow(3 + optionLevel * 2) == 0) {
                        useBoat = true;
                     }
                  } else if (randomBelow(10) + 1 < (optionLevel + 1) * 3) {
                     useBoat = true;
                  }

                  if (useBoat) {
                     // Returning here leaves aimAngle as it was, since weapon 3 ignores the angle.
                     aiMode = 3;
                     return;
                  }
               }

               aiMode = 0;
               // The chance of the fireball is 3 in 4 at optionLevel 0. At optionLevel 1 and 2 the
               // random value is always at most 2, so the fireball is always chosen when it has
               // shots and the player is not smoking.
               if (enemyShip.ammo[2] > 0 && playerShip.delay == 0 && randomBelow(4 - optionLevel) <= 2) {
                  aiMode = 2;
               }

               // The plain shot and the fireball use a reference range of 570, against 160 for
               // weapon 1.
               aimAngle = computeAimAngle(distance, 570, highArc);
            }

            if (aiMode == 2 || aiMode == 0 || aiMode == 1) {
               // Keeps the computer's angle inside the same per-weapon bounds the player is held
               // to.
               if (aimAngle < minPower[aiMode]) {
                  aimAngle = minPower[aiMode];
               } else if (aimAngle > maxPower[aiMode]) {
                  aimAngle = maxPower[aiMode];
               }
            }

         }
      }
   }

   private static final void nextTurn() {
      currentShip = currentShip.next;
      // Clearing firstTurn makes the camera snap to the player on later turns instead of panning.
      firstTurn = false;
      startTurn();
   }

   public static final void saveGame() {
      // Once a ship is sinking the match is decided, so the save is dropped instead of written.
      if (phase == 5) {
         deleteStore("sea_save");
      } else {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);

         try {
            // Record layout for each ship, in order: type, health, x, burn counter, smoke turns
            // and cloud centre as shorts; four weapon counts as bytes; the mark count and then a
            // byte pair per mark; score as a short. It ends with power, selectedWeapon and a turn
            // byte. loadGame must read the fields in exactly this order.
            out.writeShort(playerShip.type);
            out.writeShort(playerShip.health);
            out.writeShort(playerShip.depth);
            out.writeShort(playerShip.burn);
            out.writeShort(playerShip.delay);
            out.writeShort(playerShip.cloudX);

            for(int i = 1; i < 5; ++i) {
               out.writeByte(playerShip.ammo[i]);
            }

            out.writeShort(playerShip.group);

            for(int i = 0; i < playerShip.group; ++i) {
               out.writeByte(playerShip.frameData[i][0]);
               out.writeByte(playerShip.frameData[i][1]);
            }

            out.writeShort(playerShip.score);
            out.writeShort(enemyShip.type);
            out.writeShort(enemyShip.health);
            out.writeShort(enemyShip.depth);
            out.writeShort(enemyShip.burn);
            out.writeShort(enemyShip.delay);
            out.writeShort(enemyShip.cloudX);

            for(int i = 1; i < 5; ++i) {
               out.writeByte(enemyShip.ammo[i]);
            }

            out.writeShort(enemyShip.group);

            for(int i = 0; i < enemyShip.group; ++i) {
               out.writeByte(enemyShip.frameData[i][0]);
               out.writeByte(enemyShip.frameData[i][1]);
            }

            out.writeShort(enemyShip.score);
            out.writeByte(power);
            out.writeByte(selectedWeapon);
            int turn = 1;
            if (currentShip == playerShip) {
               turn = 0;
            }

            // The turn byte is 0 for the player and 1 for the enemy, and it is inverted when phase
            // is above 3: a save made while leaving after a shot names the ship that moves next.
            if (phase > 3) {
               turn ^= 1;
            }

            out.writeByte(turn);
            writeRecord("sea_save", bytes.toByteArray(), bytes.size());
         } catch (Exception e) {
            // A failed write removes the store so that a partial save is never left behind.
            deleteStore("sea_save");
         }
      }
   }

   /**
    * Rebuilds both ships from the record written by saveGame. setupShip first restores the fixed
    * stats for the saved type, then the saved values overwrite the live fields. On a read failure
    * the stack trace is printed and play continues with whatever was read. startTurn then
    * starts the turn, which counts it and saves again.
    */
   public static final void loadGame() {
      try {
         byte[] data = readRecord("sea_save");
         ByteArrayInputStream bytes = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(bytes);
         setupShip(playerShip, in.readShort());
         playerShip.health = in.readShort();
         playerShip.depth = in.readShort();
         playerShip.burn = in.readShort();
         playerShip.delay = in.readShort();
         playerShip.cloudX = in.readShort();

         for(int i = 1; i < 5; ++i) {
            playerShip.ammo[i] = in.readByte();
         }

         playerShip.group = in.readShort();

         for(int i = 0; i < playerShip.group; ++i) {
            playerShip.frameData[i][0] = in.readByte();
            playerShip.frameData[i][1] = in.readByte();
         }

         playerShip.score = in.readShort();
         setupShip(enemyShip, in.readShort());
         enemyShip.health = in.readShort();
         enemyShip.pixels = shipStats[enemyShip.type];
         enemyShip.image = shipImages[enemyShip.type];
         enemyShip.depth = in.readShort();
         enemyShip.burn = in.readShort();
         enemyShip.delay = in.readShort();
         enemyShip.cloudX = in.readShort();

         for(int i = 1; i < 5; ++i) {
            enemyShip.ammo[i] = in.readByte();
         }

         enemyShip.group = in.readShort();

         for(int i = 0; i < enemyShip.group; ++i) {
            enemyShip.frameData[i][0] = in.readByte();
            enemyShip.frameData[i][1] = in.readByte();
         }

         enemyShip.score = in.readShort();
         power = in.readByte();
         selectedWeapon = in.readByte();
         currentShip = in.readByte() == 0 ? playerShip : enemyShip;
      } catch (Exception e) {
         e.printStackTrace();
      }

      startTurn();
      running = true;
   }

   /**
    * Shows a message for 5 seconds and records which ship speaks, which picks the banner footer.
    * Setting fullRedraw makes the next paint draw even in states where it would otherwise return
    * early.
    */
   private static void showMessage(Sprite speaker, String text) {
      messageSpeaker = speaker;
      // The trailing space makes the last word pass through the space case, so it is also checked
      // against the width limit.
      String padded = text + " ";
      fullRedraw = true;
      messageText = padded;
      lineCount = 0;
      lineStarts[0] = 0;
      int length = padded.length();
      int lastSpace = -1;

      // Word-wrap the text into lines no wider than 140 pixels.
      for(int pos = 0; pos < length; ++pos) {
         switch(padded.charAt(pos)) {
         case '\n':
            // At a newline, an over-long current line is first broken at its last space, and then
            // a forced break starts after the newline.
            if (lastSpace >= 0 && messageFont.substringWidth(padded, lineStarts[lineCount], pos - lineStarts[lineCount]) > 140) {
               lineStarts[++lineCount] = lastSpace + 1;
            }

            lineStarts[++lineCount] = pos + 1;
            lastSpace = -1;
            break;
         case ' ':
            // When the text from the line start to this space is wider than 140 pixels, the line
            // breaks after the previous space. If there is none, it breaks at this space. For
            // example, if "aaa bbb" fits but "aaa bbb ccc" does not, the space at index 11 starts
            // a new line at index 8.
            if (messageFont.substringWidth(padded, lineStarts[lineCount], pos - lineStarts[lineCount]) > 140) {
               if (lastSpace < 0) {
                  lastSpace = pos;
               }

               lineStarts[++lineCount] = lastSpace + 1;
               lastSpace = -1;
               break;
            }

            lastSpace = pos;
            break;
         default:
            break;
         }
      }

      // Closes the last line at the text length, so each line runs from its start to the next
      // line's start.
      lineStarts[++lineCount] = length;

      for(int line = 0; line < lineCount; ++line) {
         // Subtracting 1 drops the space or newline that ended the line.
         lineWidths[line] = lineStarts[line + 1] - lineStarts[line] - 1;
      }

      messageExpiry = System.currentTimeMillis() + 5000L;
      showingMessage = true;
   }

   /**
    * Draws the message box centred at x 88: the top banner, the wrapped lines, white side rules
    * framing the text, and a footer banner that depends on who is speaking. Anchor 17 is HCENTER
    * plus TOP.
    */
   private static final void drawMessage(final Graphics graphics) {
      Image footer;
      if (messageSpeaker == currentShip) {
         if (currentShip.depth < 58) {
            footer = bannerA;
         } else {
            footer = bannerB;
         }
      } else if (messageSpeaker == playerShip) {
         footer = bannerA;
      } else {
         footer = bannerC;
      }

      setFullClip(graphics);
      int top = 25;
      graphics.drawImage(bannerTop, 88, top, 17);
      int lineY = top + bannerTop.getHeight();
      int textTop = lineY;
      graphics.setColor(6750207);

      for(int line = 0; line < lineCount; ++line) {
         graphics.drawSubstring(messageText, lineStarts[line], lineWidths[line], 88, lineY, 17);
         lineY += lineHeight;
      }

      graphics.setColor(16777215);
      int left = 88 - (bannerTop.getWidth() >> 1);
      int right = left + bannerTop.getWidth() - 1;
      graphics.drawLine(left, textTop, left, lineY);
      graphics.drawLine(right, textTop, right, lineY);
      graphics.drawImage(footer, 88, lineY, 17);
   }

   public final void keyPressed(int keyCode, int action) {
      switch(keyCode) {
      // This key code leaves the battle for the menu screen from any state.
      case -7:
         MainCanvas.switchScreen(MainCanvas.menuScreen);
         return;
      default:
         if (currentShip == playerShip) {
            switch(action) {
            // UP and LEFT step the weapon menu back, wrapping from 0 to 4; RIGHT and DOWN step it
            // forward. This only applies in phase 1.
            case Canvas.UP:
            case Canvas.LEFT:
               if (phase == 1) {
                  if (selectedWeapon == 0) {
                     selectedWeapon = 4;
                  } else {
                     --selectedWeapon;
                  }

                  fullRedraw = true;
               }
               break;
            case Canvas.RIGHT:
            case Canvas.DOWN:
               if (phase == 1) {
                  if (selectedWeapon == 4) {
                     selectedWeapon = 0;
                  } else {
                     ++selectedWeapon;
                  }

                  fullRedraw = true;
               }
               break;
            case Canvas.FIRE:
               // FIRE first dismisses an open message, and is ignored until the camera has settled
               // on the player.
               if (showingMessage) {
                  messageExpiry = -1L;
                  return;
               }

               if (cameraX != playerShip.depth) {
                  return;
               }

               switch(phase) {
               case 0:
                  break;
               case 1:
                  // Weapon 0 is unlimited; the others show a refusal message when their count is
                  // used up.
                  if (selectedWeapon != 0 && playerShip.ammo[selectedWeapon] <= 0) {
                     showMessage(playerShip, strings[121 + randomBelow(3)]);
                     return;
                  }

                  // Weapons 3 and 4 are not aimed, so they fire at once. The others clamp power
                  // into their range and move on to phase 2.
                  if (selectedWeapon != 3 && selectedWeapon != 4) {
                     if (power < minPower[selectedWeapon]) {
                        power = minPower[selectedWeapon];
                     }

                     if (power > maxPower[selectedWeapon]) {
                        power = maxPower[selectedWeapon];
                     }
                     break;
                  }

                  fireWeapon(0, selectedWeapon);
                  phase = 3;
                  return;
               case 2:
                  fireWeapon(power, selectedWeapon);
                  return;
               case 4:
                  return;
               default:
                  return;
               }

               // Reached from phase 0, which ends the move, and from the aimed branch of phase 1.
               // Both advance the phase and force a redraw.
               fullRedraw = true;
               ++phase;
               return;
            default:
               break;
            }
         } else if (keyCode == -6) {
            messageExpiry = -1L;
         }

         return;
      }
   }

   /**
    * Adds a missile at the shooting ship's front edge, facing its opponent. The horizontal step is
    * speed times the sine of the complementary index, and the vertical speed is speed times the
    * sine of the angle. angle must stay within 0..80 for the table lookups. For example, at angle
    * 40 both parts are about 0.707 of speed.
    */
   private static final void spawnMissile(final int angle, int speed, Image image) {
      missileImage = image;
      missileVelocity[missileCount] = (int)((long)speed * (long)angleTable[80 - angle] >> 18);
      missileDriftX[missileCount] = (int)((long)speed * (long)angleTable[angle] >> 18);
      missileBaseY = currentShip.pixels[4] - 3 + currentShip.pixels[5];
      if (currentShip.depth < currentShip.next.depth) {
         missileBaseX = currentShip.depth + currentShip.pixels[3];
      } else {
         missileBaseX = currentShip.depth - currentShip.pixels[3];
         // When the opponent is to the left, the horizontal step is negated so the shot travels
         // left.
         missileVelocity[missileCount] = -missileVelocity[missileCount];
      }

      missileX[missileCount] = missileBaseX;
      missileY[missileCount] = missileBaseY;
      missilePassedHull[missileCount] = false;
      missileToreSail[missileCount] = false;
      ++missileCount;
   }

   private static final void fireWeapon(int angle, int weapon) {
      switch(weapon) {
      case 0:
      case 2:
         cannonSound.playIfEnabled();
         break;
      case 1:
         multiSound.playIfEnabled();
         break;
      case 4:
         smokeSound.playIfEnabled();
         break;
      default:
         break;
      }

      // Weapon 0 never runs out; every other weapon uses up one shot here.
      if (weapon != 0) {
         --currentShip.ammo[weapon];
      }

      missileCount = 0;
      currentWeapon = weapon;
      shotTicks = 0;
      switch(weapon) {
      case 0:
         // 2883584 is 11 in the 18-bit fixed point that spawnMissile multiplies by.
         spawnMissile(angle, 2883584, ballImage);
         break;
      case 1:
         // Each of the three missiles gets its own angle within ±6. Weapon 1's bounds of 6..60
         // keep the result inside 0..66, within the table.
         spawnMissile(angle + randomBetween(-6, 6), 1527760, ballImage);
         spawnMissile(angle + randomBetween(-6, 6), 1527760, ballImage);
         spawnMissile(angle + randomBetween(-6, 6), 1527760, ballImage);
         break;
      case 2:
         spawnMissile(angle, 2883584, fireballImage);
         break;
      case 3:
         // The boat starts at the front edge and moves 6 pixels per tick toward the opponent.
         if (currentShip.depth < currentShip.next.depth) {
            missileX[0] = currentShip.depth + currentShip.pixels[3];
            missileStep = 6;
         } else {
            missileX[0] = currentShip.depth - currentShip.pixels[3];
            missileStep = -6;
         }
         break;
      case 4:
         // Smoke lasts three turns, counted down by startTurn, and cloudX stores the cloud
         // centre at the ship's current x.
         currentShip.delay = 3;
         currentShip.cloudX = currentShip.depth;
         break;
      default:
         break;
      }

      phase = 3;
      // A hidden enemy's shot starts at the tick where its vertical term stops rising, so it
      // appears at the top of its arc instead of leaving the ship.
      if (currentShip == enemyShip && enemyShip.delay > 0 && weapon <= 2) {
         shotTicks = missileDriftX[0] / 55648;
      }

   }

   /**
    * Credits the current ship with score and takes damage off its opponent. The gain is damage ×
    * own health × 100 × (optionLevel + 1) / starting health / turns taken, computed with all
    * multiplication first. For example, 10 damage at full health 70, optionLevel 0 and turn 2
    * gives 10×70×100/70/2 = 500. Health is clamped at 0.
    */
   private static final void applyHitCost(final int damage) {
      hitScored = true;
      currentShip.score += damage * currentShip.health * 100 * (optionLevel + 1) / shipStats[currentShip.type][7] / currentShip.turns;
      currentShip.next.health -= damage;
      if (currentShip.next.health < 0) {
         currentShip.next.health = 0;
      }

   }

   private static final void finishTurn() {
      // A sunk opponent clears both smoke clouds and starts phase 5; otherwise phase 4 waits 20
      // frames before the message and the handover.
      if (currentShip.next.health == 0) {
         enemyShip.delay = 0;
         playerShip.delay = 0;
         phase = 5;
         sinkSound.playIfEnabled();
      } else {
         phase = 4;
         resultDelay = 20;
      }

   }

   /**
    * Jumps when the target is more than half a screen (88 pixels) away, and otherwise moves at
    * most 10 pixels per frame.
    */
   private static final void scrollCamera(final int target) {
      if (Math.abs(cameraX - target) > 88) {
         cameraX = target;
      } else if (cameraX < target) {
         cameraX += Math.min(target - cameraX, 10);
      } else {
         cameraX -= Math.min(cameraX - target, 10);
      }

   }

   public final void paint(Graphics graphics) {
      // While a message is open, frames draw only when fullRedraw asks for it. When the message
      // expires, one more frame is forced to clear it. An idle weapon menu is not redrawn.
      if (messageExpiry > System.currentTimeMillis()) {
         if (!fullRedraw) {
            return;
         }

         showingMessage = true;
      } else if (showingMessage) {
         fullRedraw = true;
         showingMessage = false;
      } else if (phase == 1 && !fullRedraw) {
         return;
      }

      if (needsBellSound) {
         bellSound.playIfEnabled();
         needsBellSound = false;
      }

      switch(phase) {
      case 0:
         if (currentShip == playerShip) {
            // leftHeld moves the player left and rightHeld moves it right, 4 pixels per frame at
            // most. Both stop at the movement limits or when the budget runs out, and moving right
            // also keeps 40 pixels from the enemy.
            if (leftHeld) {
               int move = Math.min(Math.min(playerShip.depth - playerShip.originX, 4), moveBudget);
               playerShip.depth -= move;
               moveBudget -= move;
            }

            if (rightHeld) {
               int move = Math.min(enemyShip.depth - playerShip.depth - 40, Math.min(Math.min(playerShip.originY - playerShip.depth, 4), moveBudget));
               playerShip.depth += move;
               moveBudget -= move;
            }
         } else if (enemyShip.delay > 0) {
            enemyShip.depth = targetX;
            fireWeapon(aimAngle, aiMode);
         } else {
            int move = Math.min(Math.abs(enemyShip.depth - targetX), 4);
            if (enemyShip.depth > targetX) {
               enemyShip.depth -= move;
               if (enemyShip.depth < playerShip.depth + 40) {
                  enemyShip.depth = playerShip.depth + 40;
                  // Resetting targetX to the clamped position makes the next move 0, which fires
                  // the shot.
                  targetX = enemyShip.depth;
               }
            } else {
               enemyShip.depth += move;
               if (enemyShip.depth > enemyShip.originY) {
                  enemyShip.depth = enemyShip.originY;
                  targetX = enemyShip.depth;
               }
            }

            if (move == 0) {
               fireWeapon(aimAngle, aiMode);
            }
         }
         break;
      case 1:
      default:
         break;
      case 2:
         // upHeld or leftHeld raises power and downHeld or rightHeld lowers it, one step per
         // frame, within the weapon's bounds.
         if ((upHeld || leftHeld) && power < maxPower[selectedWeapon]) {
            ++power;
         }

         if ((downHeld || rightHeld) && power > minPower[selectedWeapon]) {
            --power;
         }
         break;
      case 3:
         ++shotTicks;
         switch(currentWeapon) {
         case 3:
            // The boat strikes only targets whose pixels[5] is 0, after its first tick, once it is
            // within the hull half-width. The first contact explodes and deals 10; the turn ends
            // 1.2 seconds later.
            if (currentShip.next.pixels[5] == 0 && shotTicks > 1 && Math.abs(missileX[0] - currentShip.next.depth) < currentShip.next.pixels[3]) {
               if (boatHitTime == Long.MIN_VALUE) {
                  explodeSound.playIfEnabled();
                  applyHitCost(10);
                  boatHitTime = System.currentTimeMillis();
                  spawnParticles(currentShip.next.depth, 11 + currentShip.next.pixels[5], 15, 5, 5, 16764057, 0);
               } else if (System.currentTimeMillis() - boatHitTime > 1200L) {
                  finishTurn();
                  boatHitTime = Long.MIN_VALUE;
               }
            } else {
               missileX[0] += missileStep;
               // A boat that leaves the 0..650 world without striking ends the turn.
               if (missileX[0] < 0 || missileX[0] > 650) {
                  finishTurn();
               }
            }
            break;
         case 4:
            // Smoke has nothing in flight; the turn ends after 10 ticks.
            if (shotTicks > 10) {
               finishTurn();
            }
            break;
         default:
            boolean allLanded = true;

            for(int m = 0; m < missileCount; ++m) {
               // A negative y marks a missile that has hit or left the world; the turn ends once
               // every missile is marked.
               if (missileY[m] >= 0) {
                  allLanded = false;
                  // Position is computed from the launch point and the tick count, not stepped, so
                  // no rounding error builds up. Height is the initial vertical speed times t,
                  // minus a constant times t²/2.
                  missileX[m] = missileBaseX + (int)((long)shotTicks * (long)missileVelocity[m] >> 18);
                  if (missileX[m] >= 0 && missileX[m] <= 650) {
                     int previousSide = missileY[m] > 0 ? 1 : -1;
                     missileY[m] = missileBaseY + (int)(shotTicks * (missileDriftX[m] - (55648L * shotTicks >> 1)) >> 18);
                     // A change of sign in height means the missile crossed the base level, which
                     // spawns a splash.
                     if (previousSide != (missileY[m] > 0 ? 1 : -1)) {
                        spawnParticles(missileX[m], 1, 40, 1, 10, 6711039, 1);
                        splashSound.playIfEnabled();
                     }

                     int dx = Math.abs(missileX[m] - currentShip.next.depth);
                     int[] targetStats = currentShip.next.pixels;
                     // Within the hull half-width, a height between pixels[5] and pixels[5] +
                     // pixels[4] is a hull hit; any other height only marks the missile for
                     // critCosts on a later hull hit.
                     if (dx < targetStats[3]) {
                        if (targetStats[5] <= missileY[m] && missileY[m] <= targetStats[4] + targetStats[5]) {
                           missileY[m] = -1;
                           explodeSound.playIfEnabled();
                           applyHitCost(missilePassedHull[m] ? critCosts[currentWeapon] : hitCosts[currentWeapon]);
                           if (currentWeapon == 2) {
                              // A fireball hull hit adds 3 to the burn counter and, while fewer
                              // than 5 marks exist, places a fire mark near the middle of the
                              // hull.
                              currentShip.next.burn += 3;
                              if (currentShip.next.group < 5) {
                                 currentShip.next.frameData[currentShip.next.group][0] = randomBetween(-currentShip.next.pixels[3] / 2, currentShip.next.pixels[3] / 2);
                                 currentShip.next.frameData[currentShip.next.group][1] = currentShip.next.pixels[4] * 3 / 4 + currentShip.next.pixels[5];
                                 ++currentShip.next.group;
                              }
                           }

                           spawnParticles(currentShip.next.depth, currentShip.next.pixels[4] + currentShip.next.pixels[5], 15, 5, 5, 16764057, 0);
                           // Raising step lowers the drawn ship by a few pixels; drawShip then
                           // eases it back to 2 as a hit jolt.
                           currentShip.next.step = 5;
                        } else {
                           missilePassedHull[m] = true;
                        }
                     }

                     // Above the hull, within pixels[0] and up to pixels[5] + pixels[1], the
                     // missile tears the sail once. A fireball there adds 1 to the burn counter
                     // and a mark in the sail area.
                     if (!missileToreSail[m] && dx <= targetStats[0] && missileY[m] > targetStats[4] + targetStats[5] && missileY[m] <= targetStats[1] + targetStats[5]) {
                        sailTearSound.playIfEnabled();
                        applyHitCost(sailCosts[currentWeapon]);
                        missileToreSail[m] = true;
                        if (currentWeapon == 2) {
                           ++currentShip.next.burn;
                           if (currentShip.next.group < 5) {
                              currentShip.next.frameData[currentShip.next.group][0] = randomBetween(-currentShip.next.pixels[0] / 2, currentShip.next.pixels[0] / 2);
                              currentShip.next.frameData[currentShip.next.group][1] = randomBetween(currentShip.next.pixels[4] + currentShip.next.pixels[5], currentShip.next.pixels[1] * 3 / 4 + currentShip.next.pixels[5]);
                              ++currentShip.next.group;
                           }
                        }
                     }
                  } else {
                     missileY[m] = -1;
                  }
               }
            }

            if (allLanded) {
               finishTurn();
            }
            break;
         }
         break;
      case 4:
         --resultDelay;
         if (resultDelay == 0) {
            switch(currentWeapon) {
            case 0:
               showMessage(currentShip, strings[hitScored ? 46 + randomBelow(4) : 50 + randomBelow(7)]);
               break;
            case 1:
               showMessage(currentShip, strings[hitScored ? 57 + randomBelow(5) : 62 + randomBelow(5)]);
               break;
            case 2:
               showMessage(currentShip, strings[hitScored ? 67 + randomBelow(6) : 73 + randomBelow(7)]);
               break;
            case 3:
               showMessage(currentShip, strings[hitScored ? 86 + randomBelow(7) : 93 + randomBelow(7)]);
               break;
            case 4:
               // The smoke message is spoken by the opponent. Every branch is followed by
               // nextTurn.
               showMessage(currentShip.next, strings[80 + randomBelow(6)]);
            }

            nextTurn();
         }
         break;
      case 5:
         // The losing ship sinks 2 pixels per frame until it has gone beyond its image height; the
         // save is then removed and the closing message depends on the shooter and playerHit.
         currentShip.next.step += 2;
         if (currentShip.next.step > currentShip.next.image.getHeight()) {
            deleteStore("sea_save");
            phase = 6;
            winSound.playIfEnabled();
            if (currentShip == playerShip) {
               if (playerHit) {
                  showMessage(playerShip, strings[108 + randomBelow(5)]);
               } else {
                  showMessage(playerShip, strings[118 + randomBelow(3)]);
               }
            } else if (playerHit) {
               showMessage(playerShip, strings[100 + randomBelow(8)]);
            } else {
               showMessage(playerShip, strings[113 + randomBelow(5)]);
            }
         }
         break;
      case 6:
         SoundPlayer.stopCurrent();
         // A sunk player scores 0.
         score = playerShip.health > 0 ? playerShip.score : 0;
         running = false;
         HighScores.awaitingName = true;
         MainCanvas.switchScreen(MainCanvas.highScoresScreen);
      }

      switch(phase) {
      case 0:
         if (firstTurn && currentShip == playerShip) {
            if (currentShip.depth > cameraX) {
               cameraX += Math.min(currentShip.depth - cameraX, 10);
            } else {
               cameraX -= Math.min(cameraX - currentShip.depth, 10);
            }
         } else if (currentShip == playerShip || enemyShip.delay == 0) {
            cameraX = currentShip.depth;
         }
         break;
      case 1:
      case 2:
      case 6:
         cameraX = currentShip.depth;
         break;
      case 3:
         // While a shot is inside the hidden enemy's cloud, the camera holds still so it does not
         // reveal the shot's position.
         if (shotTicks != 0 && currentWeapon != 4 && (currentShip == playerShip || enemyShip.delay == 0 || missileX[0] < enemyShip.cloudX - enemyShip.cloudRadius || missileX[0] > enemyShip.cloudX + enemyShip.cloudRadius)) {
            scrollCamera(missileX[0]);
         }
         break;
      case 4:
      default:
         break;
      case 5:
         scrollCamera(currentShip.next.depth);
      }

      int scrollX = cameraX - 88;
      if (scrollX < 0) {
         scrollX = 0;
      }

      // 474 is the 650-pixel world width minus the 176-pixel screen, so the view never scrolls
      // past either edge.
      if (scrollX > 474) {
         scrollX = 474;
      }

      graphics.drawImage(groundImage, -scrollX, 0, 20);
      drawShip(graphics, playerShip, cameraX - 88);
      if (playerShip.delay > 0) {
         drawSmokeParticles(graphics, playerShip);
      }

      if (playerShip.burn > 0) {
         drawFires(graphics, playerShip);
      }

      // A smoking enemy is hidden, except during its own turn with all three smoke turns left,
      // when the cloud is first laid.
      if (enemyShip.delay == 0 || enemyShip.delay == 3 && currentShip == enemyShip) {
         drawShip(graphics, enemyShip, cameraX - 88);
         if (enemyShip.burn > 0) {
            drawFires(graphics, enemyShip);
         }
      }

      if (enemyShip.delay > 0) {
         drawSmokeParticles(graphics, enemyShip);
      }

      setFullClip(graphics);
      if (phase == 3) {
         switch(currentWeapon) {
         case 3:
            // The boat is drawn unless it is inside the hidden enemy's cloud. The case then falls
            // through to break.
            if (currentShip == playerShip || enemyShip.delay == 0 || missileX[0] < enemyShip.cloudX - enemyShip.cloudRadius || missileX[0] > enemyShip.cloudX + enemyShip.cloudRadius) {
               drawBoat(graphics);
            }
         case 4:
            break;
         default:
            for(int m = 0; m < missileCount; ++m) {
               if ((currentShip == playerShip || enemyShip.delay == 0 || missileX[m] < enemyShip.cloudX - enemyShip.cloudRadius || missileX[m] > enemyShip.cloudX + enemyShip.cloudRadius) && missileY[m] >= 0) {
                  graphics.drawImage(missileImage, missileX[m] - scrollX, 163 - missileY[m], 3);
               }
            }

            if (currentShip != enemyShip || enemyShip.delay <= 0) {
               // The muzzle puff grows through three sizes over six ticks and rises one pixel per
               // tick.
               int frame = shotTicks / 2;
               if (frame < 3) {
                  drawImageAligned(graphics, smokeImage, missileBaseX - scrollX, 163 - missileBaseY - 1 * shotTicks, smokeSrcX[frame], smokeSrcY[frame], smokeSrcW[frame], smokeSrcH[frame], 3);
               }
            }
         }
      }

      setFullClip(graphics);
      graphics.setColor(0);
      graphics.fillRect(1, 1, 82, 6);
      graphics.fillRect(93, 1, 82, 6);
      graphics.setColor(16763904);
      // Health bars are 80 pixels at full health; the enemy's bar is right-aligned to end at x
      // 174.
      graphics.fillRect(2, 2, playerShip.health * 80 / playerShip.pixels[7], 4);
      int enemyBar = enemyShip.health * 80 / enemyShip.pixels[7];
      graphics.fillRect(174 - enemyBar, 2, enemyBar, 4);
      graphics.setColor(16777215);
      graphics.setFont(smallFont);
      graphics.drawString(playerShip.name, 2, 9, 20);
      graphics.drawString(enemyShip.name, 174, 9, 24);
      if (showingMessage) {
         drawMessage(graphics);
         drawFooter(graphics, strings[42], strings[15]);
         return;
      }

      if (currentShip == playerShip) {
         switch(phase) {
         case 0:
            if (moveBudget > 0) {
               graphics.drawImage(moveImage, 5, contentBottom - 5, 36);
               graphics.setColor(4521796);
               graphics.fillRect(5, contentBottom - 3, moveBudget, 2);
            }
            break;
         case 1:
            graphics.drawImage(weaponsImage, weaponsX, weaponsY, 20);
            graphics.setColor(0);
            graphics.setFont(smallFont);

            for(int weapon = 1; weapon < 5; ++weapon) {
               // Weapon counts sit in rows 22 pixels apart, matching the pointer rows for
               // selectedWeapon.
               drawAlignedString(graphics, playerShip.ammo[weapon] + "", weaponCountX, weaponsY + 1 + 22 * weapon + 11, 3);
            }

            drawImageClip(graphics, pointerImage, weaponsX - 3, weaponsY + 5 + 22 * selectedWeapon, 0, 0, 7, 7);
            break;
         case 2:
            int baseY = contentBottom - 4;
            graphics.setColor(16755285);
            graphics.drawLine(3, baseY, 3, baseY - 30 - 5);
            graphics.drawLine(3, baseY, 3 + 35, baseY);
            graphics.setColor(16777215);
            // The aim line is drawn from the corner at the bottom left, with its end taken from
            // elevationSteps for the current power.
            graphics.drawLine(3, baseY, 3 + elevationSteps[80 - power], baseY - elevationSteps[power]);
         }

         drawFooter(graphics, hudLabels[phase], strings[15]);
      } else {
         drawFooter(graphics, "", strings[15]);
      }

      drawParticles(graphics);
   }

   /**
    * Draws 20 random puffs over the cloud around ship.cloudX. It also sets ship.cloudRadius to
    * 3 × pixels[2], which the computer's planning and the visibility checks read, so the
    * radius is only known after a paint.
    */
   private static final void drawSmokeParticles(Graphics graphics, Sprite ship) {
      ship.cloudRadius = 3 * shipStats[ship.type][2];
      int smokeHeight = ship.pixels[1] + ship.pixels[5];
      int scrollX = cameraX - 88;
      if (scrollX < 0) {
         scrollX = 0;
      }

      if (scrollX > 474) {
         scrollX = 474;
      }

      for(int i = 0; i < 20; ++i) {
         int x = randomBetween(ship.cloudX - ship.cloudRadius, ship.cloudX + ship.cloudRadius) - scrollX;
         int y = randomBetween(163 - smokeHeight, 163);
         // The frame alternates every 256 ms.
         int frame = Math.abs(((int)System.currentTimeMillis() >> 8) % 2);
         drawImageAligned(graphics, smokeImage, x, y, smokeSrcX[frame], smokeSrcY[frame], smokeSrcW[frame], smokeSrcH[frame], 3);
      }

   }

   /**
    * Draws a flame and a rising smoke puff at each fire mark, offset from the ship's x and moved
    * down with the sink offset.
    */
   public static final void drawFires(Graphics graphics, Sprite ship) {
      int scrollX = cameraX - 88;
      if (scrollX < 0) {
         scrollX = 0;
      }

      if (scrollX > 474) {
         scrollX = 474;
      }

      for(int i = 0; i < ship.group; ++i) {
         int frame = Math.abs(((int)System.currentTimeMillis() >> 8) % 2);
         int rise = Math.abs(((int)System.currentTimeMillis() >> 8) % 20);
         // Marks that have sunk below the base row are no longer drawn.
         if (163 + ship.step - ship.frameData[i][1] <= 163) {
            drawImageAligned(graphics, fireImage, ship.depth - scrollX + ship.frameData[i][0], 163 + ship.step - ship.frameData[i][1], fireSrcX[frame], fireSrcY[frame], fireSrcW[frame], fireSrcH[frame], 33);
            drawImageAligned(graphics, smokeImage, ship.depth - scrollX + ship.frameData[i][0], 163 + ship.step - 20 + rise - ship.frameData[i][1], smokeSrcX[frame], smokeSrcY[frame], smokeSrcW[frame], smokeSrcH[frame], 33);
         }
      }

   }

   /**
    * Draws every particle, then moves it: kind 0 as a short streak that drifts by its spread, kind
    * 1 as a 2×2 square that wanders randomly. Vertical speed grows by one each frame, and
    * particles below row 163 are removed.
    */
   private static final void drawParticles(Graphics graphics) {
      int scrollX = cameraX - 88;
      if (scrollX < 0) {
         scrollX = 0;
      }

      if (scrollX > 474) {
         scrollX = 474;
      }

      graphics.setClip(0, 0, 176, 163);

      for(int i = 0; i < particles.size(); ++i) {
         int[] particle = (int[])particles.elementAt(i);
         graphics.setColor(particle[2]);
         switch(particle[3]) {
         case 0:
            graphics.drawLine(particle[0] - scrollX, particle[1], particle[0] + randomBetween(-3, 3) - scrollX, particle[1] + randomBetween(-2, 2));
            particle[0] += particle[4];
            break;
         case 1:
            graphics.fillRect(particle[0] - scrollX, particle[1], 2, 2);
            particle[0] += randomBetween(-particle[4], particle[4]);
         }

         particle[1] += particle[5];
         ++particle[5];
         if (particle[1] > 163) {
            particles.removeElementAt(i);
         }
      }

   }

   /**
    * Adds maxCount/2 to maxCount particles at x, height pixels above row 163. Each starts with a
    * random sideways spread and an upward speed between -speedY and -speedY/2.
    */
   private static void spawnParticles(final int x, final int height, int maxCount, int spreadX, int speedY, int color, int kind) {
      int count = randomBetween(maxCount / 2, maxCount);

      for(int i = 0; i < count; ++i) {
         int[] particle = new int[6];
         particle[0] = x;
         particle[1] = 163 - height;
         particle[2] = color;
         particle[3] = kind;
         particle[4] = randomBetween(-spreadX, spreadX);
         particle[5] = randomBetween(-speedY, -speedY / 2);
         particles.addElement(particle);
      }

   }

   /**
    * Draws the ship bottom-left anchored, offset by pixels[2], with step added to y. On odd 1024
    * ms periods outside phase 5, step eases back toward 2 by one per frame and the ship is drawn
    * one pixel higher, giving a bob. In phase 5 step is left as set so the sinking is not undone.
    */
   public static void drawShip(final Graphics graphics, final Sprite ship, int scrollX) {
      if (scrollX < 0) {
         scrollX = 0;
      }

      if (scrollX > 474) {
         scrollX = 474;
      }

      int bob;
      if (Math.abs(((int)System.currentTimeMillis() >> 10) % 2) == 1 && phase != 5) {
         if (ship.step > 2) {
            ship.step = bob = ship.step - 1;
         } else {
            bob = 1;
         }
      } else {
         bob = ship.step;
      }

      graphics.setClip(0, 0, 176, 163);
      graphics.drawImage(ship.image, ship.depth - scrollX - ship.pixels[2], 163 + bob - ship.pixels[5], 36);
   }

   private static void drawBoat(Graphics graphics) {
      int scrollX = cameraX - 88;
      if (scrollX < 0) {
         scrollX = 0;
      }

      if (scrollX > 474) {
         scrollX = 474;
      }

      graphics.setClip(0, 0, 176, 163);
      // Before impact the 11×11 boat sprite is drawn, changing frames every two ticks. After
      // impact the boat gives way to smoke over the target hull and fresh sparks whenever the last
      // ones have fallen away.
      if (boatHitTime == Long.MIN_VALUE) {
         drawImageClip(graphics, boatImage, missileX[0] - scrollX - 5, 152, shotTicks % 4 < 2 ? 0 : 11, 0, 11, 11);
      } else {
         for(int i = 0; i < 5; ++i) {
            int x = randomBetween(currentShip.next.depth - currentShip.next.pixels[3], currentShip.next.depth + currentShip.next.pixels[3]) - scrollX;
            int y = randomBetween(163 - currentShip.next.pixels[4], 163);
            int frame = Math.abs(((int)System.currentTimeMillis() >> 4) % 2);
            drawImageAligned(graphics, smokeImage, x, y, smokeSrcX[frame], smokeSrcY[frame], smokeSrcW[frame], smokeSrcH[frame], 3);
         }

         if (particles.size() == 0) {
            spawnParticles(currentShip.next.depth, 11 + currentShip.next.pixels[5], 15, 5, 5, 16764057, 0);
         }

         drawParticles(graphics);
      }

   }

   static {
      // The message layout uses the inherited small font and its line height.
      messageFont = smallFont;
      lineHeight = smallLineHeight;
      // Three slots per array, enough for the three missiles of weapon 1.
      missileVelocity = new int[3];
      missileDriftX = new int[3];
      missileX = new int[3];
      missileY = new int[3];
      missileToreSail = new boolean[3];
      missilePassedHull = new boolean[3];
   }
}
