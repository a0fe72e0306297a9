/*
 * Drives the running game through the phone harness in JUnit, from the main menu through play,
 * pickups, bosses, a level change, the ending and game over. Each test starts a game, either with
 * newGame or by writing a "Save" record and choosing Continue, then sets the game's fields
 * directly and polls with Phone.await until the expected state appears. Reflection helpers walk
 * the game's linked lists of sprites and enemies. hud turns the drawing log of the next frame into
 * score, lives and health bar height.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Playing the game from the main menu to the end. */
public class PlayTest extends PhoneTest {

    /**
     * Lays out a save record as difficulty, level and lives at one byte each, then score and the
     * constant 5000 as ints, 11 bytes in all; writeByte keeps only the low 8 bits of each int.
     */
    static byte[] save(int difficulty, int level, int lives, int score) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(out);
        o.writeByte(difficulty);
        o.writeByte(level);
        o.writeByte(lives);
        o.writeInt(score);
        o.writeInt(5000);
        return out.toByteArray();
    }

    /** Continues a saved game, as Continue in the main menu does. */
    void continueGame(int level, int lives, int score) throws Exception {
        // The record is written before the phone starts, so it is already in the store when
        // Continue is chosen.
        Phone.writeStore("Save", save(0, level, lives, score));
        phone = Phone.toMainMenu();
        game = phone.game;
        phone.select("Continue");
        phone.awaitGame();
    }

    /** The first of a list of the game's sprites or enemies with this kind, or null. */
    static Object first(Object list, int kind) {
        // A negative kind matches any item, so first(list, -1) returns the head; an empty list
        // (null) returns null.
        for (Object o = list; o != null; o = next(o)) if (kind < 0 || Phone.field(o, "kind") == kind) return o;
        return null;
    }

    static Object next(Object o) {
        try {
            // Enemy objects are chained through nextEnemy and every other class through next; the
            // field is chosen by the class's simple name.
            java.lang.reflect.Field f = o.getClass().getDeclaredField(o.getClass().getSimpleName().equals("Enemy") ? "nextEnemy" : "next");
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            // A missing field turns into a test failure instead of ending the walk early.
            throw new AssertionError(e);
        }
    }

    static boolean contains(Object list, Object item) {
        // Compares by identity, so the check is about that exact object leaving the list.
        for (Object o = list; o != null; o = next(o)) if (o == item) return true;
        return false;
    }

    /** The HUD of the next frame: score, lives, health bar height. */
    int[] hud() {
        // bar stays -1 when no red fill is drawn in the frame.
        int score = 0, lives = 0, bar = -1;
        for (String op : phone.drawn().split("\n")) {
            // Splitting on space, comma and 'x' turns "image 46x6 66,22" into image, 46, 6, 66,
            // 22, so p[3] is x and p[4] is y.
            String[] p = op.split("[ ,x]");
            if (op.startsWith("image 46x6 ")) {
                int x = Integer.parseInt(p[3]), y = Integer.parseInt(p[4]);
                // Lives come from the x offset of the image drawn at y 36: x 55 gives (67 - 55) /
                // 4 = 3.
                if (y == 36) lives = (67 - x) / 4;
                // Each row with (y - 3) divisible by 7 holds one decimal digit, whose value is (88
                // - x) / 4 and whose weight is 10 to the power 6 - row; y 10 and x 80 add 2 *
                // 100000.
                if (x <= 88 && x > 48 && (y - 3) % 7 == 0) score += (88 - x) / 4 * (int) Math.pow(10, 6 - (y - 3) / 7);
            }
            // For "fill ff0000 77,Y WxH" the split puts the height H at p[5].
            if (op.startsWith("fill ff0000 77,")) bar = Integer.parseInt(p[5]);
        }
        return new int[] {score, lives, bar};
    }

    @Test
    public void newGameListsDifficultiesAndStartsLevelOneWithTheHud() throws Exception {
        // The settings record is in place before the phone starts, so the main menu reads it.
        Phone.writeStore("Settings", MainMenuTest.settings(0, 1, true, true));
        phone = Phone.toMainMenu();
        game = phone.game;
        phone.select("New game");
        assertArrayEquals(new String[] {"Easy", "Normal", "Hard"}, phone.items());
        assertEquals(1, ((List) phone.current()).getSelectedIndex());
        phone.command("Back");
        phone.awaitMainMenu();
        phone.select("New game");
        phone.select("Hard");
        // Either the Form or the game itself is accepted, since the switch may already have
        // happened by the time the check runs.
        assertTrue(phone.current() instanceof Form || phone.current() == game);
        phone.awaitGame();
        assertEquals(1, game.level);
        assertEquals(2, game.difficulty);
        assertEquals(220, game.getHeight());
        // A fresh game shows score 0, 3 lives and a health bar 51 px high.
        assertArrayEquals(new int[] {0, 3, 51}, hud());
        assertTrue(phone.drawn().contains("image 36x10 141,210\n"));
    }

    @Test
    public void arrowsAndDigitsMoveThePlane() throws Exception {
        newGame("Easy");
        int x = game.playerX;
        phone.press(Phone.LEFT);
        Phone.await("the plane to move left", 2000, () -> game.playerX < x);
        phone.release(Phone.LEFT);
        int left = game.playerX;
        // The position must hold for 300 ms after release, which shows that movement stops with
        // the key.
        Thread.sleep(300);
        assertEquals(left, game.playerX);
        phone.press('6');
        Phone.await("the plane to move right", 2000, () -> game.playerX > left);
        phone.release('6');
        // Height is measured against scrollY because the view scrolls; climbing must raise playerY
        // - scrollY by more than 5.
        int above = game.playerY - game.scrollY;
        phone.press(Phone.UP);
        Phone.await("the plane to climb", 2000, () -> game.playerY - game.scrollY > above + 5);
        phone.release(Phone.UP);
        int high = game.playerY - game.scrollY;
        phone.press('8');
        Phone.await("the plane to sink", 2000, () -> game.playerY - game.scrollY < high - 5);
        phone.release('8');
    }

    @Test
    public void aTickTakes100MsEvenWhenDrawingIsSlow() throws Exception {
        newGame("Easy");
        // a phone that takes 40 ms to draw a frame, at the clip of the HUD's first digit
        game.backGraphics = new Phone.Screen() {
            public void setClip(int x, int y, int w, int h) {
                if (x == 66 && y == 22) try { Thread.sleep(40); } catch (InterruptedException e) {}
            }
        };
        Thread.sleep(300);
        // scrollY is the tick counter; at 100 ms a tick, 2 s gives about 20, and the 10 to 22
        // bounds leave room for timing slack.
        int ticks = game.scrollY;
        Thread.sleep(2000);
        ticks = game.scrollY - ticks;
        assertTrue(ticks + " ticks in 2 s", ticks >= 10 && ticks <= 22);
    }

    @Test
    public void enemiesComeRowByRowMoveAndShootAndTheGunsFireBack() throws Exception {
        newGame("Easy");
        Phone.await("the first row", 3000, () -> game.enemyList != null);
        Object enemy = game.enemyList;
        // The first row holds no enemy of kind 2; the row at lastRow 26 brings one.
        assertNull(first(game.enemyList, 2));
        Phone.await("the next row", 3000, () -> game.lastRow == 26 && first(game.enemyList, 2) != null);
        int y = Phone.field(enemy, "y");
        Phone.await("shots from the plane", 1000, () -> game.playerShots != null);
        Phone.await("an enemy to move", 1000, () -> Phone.field(enemy, "y") != y);
        Phone.await("enemy shots", 10000, () -> game.enemyShots != null);
        Phone.await("a hit", 10000, () -> game.score > 0);
    }

    @Test
    public void bombsDestroyGroundEnemies() throws Exception {
        newGame("Normal");
        int vibrations = Phone.Device.vibrations;
        Phone.await("a ground enemy", 3000, () -> game.groundEnemies != null);
        Object target = game.groundEnemies;
        // Up to five bombs, alternating FIRE and '5' so that both keys are used; the loop stops as
        // soon as the target leaves the list.
        for (int tries = 0; tries < 5 && contains(game.groundEnemies, target); tries++) {
            // the bomb lands 40 px ahead of the plane
            game.playerX = Phone.field(target, "x");
            game.playerY = Phone.field(target, "y") - 43;
            phone.key(tries % 2 == 0 ? Phone.FIRE : '5');
            Phone.await("a bomb", 1000, () -> game.bombs != null);
            // The 2.5 s pause gives each bomb time to land and blast before the next try or the
            // final check.
            Thread.sleep(2500);
        }
        assertFalse(contains(game.groundEnemies, target));
        // Destroying the ground enemy pays at least 200 points and also vibrates the phone.
        assertTrue(game.score >= 200);
        assertTrue(Phone.Device.vibrations > vibrations);
    }

    @Test
    public void pickupsChangeWeaponHealthAndBombs() throws Exception {
        newGame("Easy");
        game.invulnTimer = -10;
        assertEquals(2, game.weaponLevel);
        // Kind 0 raises the weapon level from 2 to 3, and kind 2 then switches to weapon type 1 at
        // level 2.
        collect(0, () -> game.weaponLevel == 3);
        collect(2, () -> game.weaponType == 1 && game.weaponLevel == 2);
        // Health starts at 50, so the +10 of kind 4 shows as exactly 60.
        game.health = 50;
        collect(4, () -> game.health == 60);
        collect(7, () -> game.smartBombs == 5);
    }

    /** Flies the plane onto the pickup of this kind until its effect shows. */
    void collect(int kind, java.util.function.BooleanSupplier effect) {
        Phone.await("pickup " + kind, 10000, () -> first(game.pickups, kind) != null);
        flyOnto("pickup " + kind, first(game.pickups, kind), effect);
    }

    /** Keeps the plane on top of a sprite or enemy until the effect shows. */
    void flyOnto(String what, Object target, java.util.function.BooleanSupplier effect) {
        Phone.await(what, 5000, () -> {
            // The target's current coordinates are copied on every poll, so the plane keeps
            // following a target that moves.
            game.playerX = Phone.field(target, "x");
            game.playerY = Phone.field(target, "y");
            return effect.getAsBoolean();
        });
    }

    @Test
    public void hitsCostHealthAndAKeyAfterDeathRestartsTheLevelWithALifeLess() throws Exception {
        newGame("Normal");
        Phone.await("air enemies", 3000, () -> game.enemyList != null);
        int sounds = Phone.sounds;
        // A single hit takes health from 100 to 80 or lower and plays a sound.
        flyOnto("a hit", game.enemyList, () -> game.health <= 80);
        assertTrue(Phone.sounds > sounds);
        // Forcing health to 0 kills the plane; lives drop from 3 to 2 at the death, not at the
        // restart.
        game.health = 0;
        Phone.await("death", 1000, () -> game.playerDead);
        assertEquals(2, game.lives);
        Phone.await("blasts", 1000, () -> game.explosions != null);
        Phone.await("the end of the blasts", 5000, () -> game.deathTimer == 0);
        phone.key('5');
        Phone.await("the restart", 2000, () -> !game.playerDead && game.threadRunning);
        assertEquals(100, game.health);
        assertEquals(2, game.lives);
        // The restart resets the scroll to the level's start (under 20) and restores full health.
        assertTrue(game.scrollY < 20);
    }

    @Test
    public void passing5000PointsGivesALife() throws Exception {
        newGame("Easy");
        // 5001 passes the 5000 threshold; the lives count must still be 4 after 300 ms, so the
        // bonus is paid only once, and the next threshold becomes 10000.
        game.score = 5001;
        Phone.await("a life", 1000, () -> game.lives == 4);
        Thread.sleep(300);
        assertEquals(4, game.lives);
        assertEquals(10000, game.nextLifeScore);
    }

    @Test
    public void theBossFormsMovesTakesShotsExplodesAndPays1000() throws Exception {
        // Continues level 2 with 3 lives and no score.
        continueGame(2, 3, 0);
        game.invulnTimer = -10;
        Phone.await("the boss", 10000, () -> game.boss != null);
        String frame = phone.drawn();
        // The boss frame draws two red strips, at x 0 and x 61.
        assertTrue(frame.contains("fill ff2020 0,0 2x") && frame.contains("fill ff2020 61,0 2x"));
        int x = Phone.field(game.boss, "x");
        Phone.await("the boss to move", 10000, () -> game.boss != null && Phone.field(game.boss, "x") != x);
        int health = game.bossHealth;
        Phone.await("the boss to take shots", 5000, () -> game.bossHealth < health);
        // Type 2 at level 5 is set after the first hit, so the remaining boss health goes down
        // within the 20 s wait.
        game.weaponType = 2;
        game.weaponLevel = 5;
        int score = game.score;
        Phone.await("the boss to explode", 20000, () -> game.bossTimer > 0);
        Phone.await("the boss to go", 10000, () -> game.boss == null);
        // The boss pays at least 1000 points between the raised weapon and its removal.
        assertTrue(game.score >= score + 1000);
    }

    @Test
    public void levelCompleteFliesOutAndLoadsLevelTwoWithScoreAndLives() throws Exception {
        newGame("Easy");
        game.invulnTimer = -10;
        Phone.await("the level's end", 60000, () -> game.levelComplete);
        // The level only ends after scrolling past 40 * 9 = 360 px.
        assertTrue(game.scrollY > 40 * 9);
        int y = game.playerY - game.scrollY, score = game.score, lives = game.lives;
        assertTrue(phone.drawn().contains("text Level 1\ntext complete\n"));
        // During the fly-out the plane rises more than 20 px on screen.
        Phone.await("the fly-out", 2000, () -> game.playerY - game.scrollY > y + 20);
        Phone.await("level 2", 15000, () -> game.level == 2 && phone.current() == game && game.threadRunning);
        // Score and lives carry over unchanged into level 2.
        assertEquals(score, game.score);
        assertEquals(lives, game.lives);
    }

    @Test
    public void theEndingFollowsTheLastLevelAndAKeyLeavesIt() throws Exception {
        continueGame(2, 3, 0);
        // The right soft key opens the game menu; Pause is chosen and the digits 53448 are typed,
        // after which the ending is expected at level 3.
        phone.key(Phone.RIGHT_SOFT);
        phone.select("Pause");
        phone.type("53448");
        Phone.await("the ending", 15000, () -> game.gameOver && phone.current() == game);
        assertEquals(3, game.level);
        int[] rgb = new int[1];
        // Reads the back buffer pixel at (88,100) and masks off alpha before comparing the colour.
        game.backBuffer.getRGB(rgb, 0, 1, 88, 100, 1, 1);
        assertEquals(0x1e5aaa, rgb[0] & 0xffffff);
        phone.key('5');
        phone.awaitMainMenu();
    }

    @Test
    public void gameOverDeletesTheSaveAndShowsANewHighScoreWithItsSound() throws Exception {
        continueGame(1, 1, 300);
        game.health = 0;
        Phone.await("the game over label", 6000, () -> game.deathTimer == 0 && phone.drawn().contains("text Game over\n"));
        int sounds = Phone.sounds;
        // The high-score canvas follows the game over label and plays exactly one sound.
        Phone.await("the high-score screen", 8000, () -> phone.current() == phone.midlet.highScoreCanvas && phone.current() != null);
        Phone.await("its sound", 1000, () -> Phone.sounds == sounds + 1);
        assertTrue(game.score >= 300);
        assertTrue(phone.drawn().contains("text " + game.score + "\n"));
        // Game over deletes the save record, so the main menu starts with New game.
        assertFalse(Phone.storeExists("Save"));
        phone.key('5');
        phone.awaitMainMenu();
        assertEquals("New game", phone.items()[0]);
    }

    @Test
    public void gameOverWithoutANewHighScoreShowsTheMainMenu() throws Exception {
        // A stored high score of 1000 is not beaten by 300, so game over goes straight to the main
        // menu.
        Phone.writeStore("Settings", MainMenuTest.settings(1000, 0, true, true));
        continueGame(1, 1, 300);
        game.health = 0;
        phone.awaitMainMenu();
        assertEquals("New game", phone.items()[0]);
        assertEquals(1000, phone.midlet.highScore);
    }

    @Test
    public void soundAndVibrationFollowTheToggles() throws Exception {
        newGame("Easy");
        // Zero invulnTimer lets the first hit count.
        game.invulnTimer = 0;
        Phone.await("air enemies", 3000, () -> game.enemyList != null);
        int sounds = Phone.sounds, vibrations = Phone.Device.vibrations;
        flyOnto("a hit", game.enemyList, () -> game.health < 100);
        Phone.await("a sound and a buzz", 1000, () -> Phone.sounds > sounds && Phone.Device.vibrations > vibrations);
        // Both toggles are turned off through the in-game menu before play resumes.
        phone.key(Phone.RIGHT_SOFT);
        phone.select("Sound off");
        phone.command("OK");
        phone.select("Vibration off");
        phone.command("OK");
        phone.command("Back");
        phone.awaitGame();
        int silent = Phone.sounds, still = Phone.Device.vibrations, health = game.health;
        Phone.await("air enemies", 5000, () -> game.enemyList != null);
        flyOnto("a hit", game.enemyList, () -> game.health < health);
        // The 300 ms wait gives a sound or buzz time to be counted before asserting that none
        // happened.
        Thread.sleep(300);
        assertEquals(silent, Phone.sounds);
        assertEquals(still, Phone.Device.vibrations);
    }
}
