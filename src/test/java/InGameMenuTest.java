/*
 * Drives a running game through the in-game menu that the Options soft key opens. The tests check
 * that the game loop halts while the menu or the pause is up, and that it goes on after Back,
 * Resume, a typed code or a toggle. Each test starts a game on Easy through newGame, then reads
 * the canvas's public fields such as scrollY, score and level. Those reads poll through
 * Phone.await, since the loop runs on its own thread. The last test also reads the Save record
 * directly and starts a second Phone to show that the record outlives the MIDlet.
 */
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The in-game menu that the Options soft key opens. */
public class InGameMenuTest extends PhoneTest {
    /**
     * The in-game list as first shown; each toggle names the change that selecting it makes, so
     * both read off while sound and vibration are on.
     */
    static final String[] MENU = {"Pause", "Sound off", "Vibration off", "Instructions", "Main menu"};

    /**
     * The loop counts as running only when the game canvas is shown and scrollY has grown by more
     * than 2 from its value at the call, within 3 seconds.
     */
    void awaitRunning() {
        int scroll = game.scrollY;
        Phone.await("the game to go on", 3000, () -> phone.current() == game && game.scrollY > scroll + 2);
    }

    void pause() throws Exception {
        phone.key(Phone.RIGHT_SOFT);
        phone.select("Pause");
    }

    @Test
    public void optionsOpensTheMenuAndBackReturnsToTheGame() throws Exception {
        newGame("Easy");
        // The left soft key is not the Options key by default, so the game stays shown.
        phone.key(Phone.LEFT_SOFT);
        assertSame(game, phone.current());
        phone.key(Phone.RIGHT_SOFT);
        assertArrayEquals(MENU, phone.items());
        assertArrayEquals(new String[] {"Select", "Back"}, phone.commands());
        int scroll = game.scrollY;
        // An unchanged scrollY after 300 ms shows that the loop halts while the menu is up.
        Thread.sleep(300);
        assertEquals(scroll, game.scrollY);
        phone.command("Back");
        awaitRunning();
    }

    @Test
    public void leftLayoutPropertyMovesOptionsToTheLeftSoftKey() throws Exception {
        // Phone.jad answers the emulator's getAppProperty, so this is set before newGame starts
        // the MIDlet; with it the two soft keys swap roles.
        Phone.jad.setProperty("BSG_Options_Layout", "Left");
        newGame("Easy");
        phone.key(Phone.RIGHT_SOFT);
        assertSame(game, phone.current());
        phone.key(Phone.LEFT_SOFT);
        assertArrayEquals(MENU, phone.items());
    }

    @Test
    public void pauseStopsTheGameUnderItsLabelAndResumeGoesOn() throws Exception {
        newGame("Easy");
        pause();
        assertSame(game, phone.current());
        // Pausing keeps the game canvas shown and adds a Paused string to the frame that
        // paintWorld draws.
        assertTrue(phone.drawn().contains("text Paused\n"));
        int scroll = game.scrollY;
        Thread.sleep(300);
        assertEquals(scroll, game.scrollY);
        phone.key(Phone.RIGHT_SOFT);
        // While the game is paused, the first item reads Resume in place of Pause.
        assertEquals("Resume", phone.items()[0]);
        phone.select("Resume");
        awaitRunning();
        assertFalse(phone.drawn().contains("text Paused\n"));
        phone.key(Phone.RIGHT_SOFT);
        assertArrayEquals(MENU, phone.items());
    }

    @Test
    public void cheatsTypedWhilePausedApplyAndResume() throws Exception {
        newGame("Easy");
        pause();
        // These digits make no code the game acts on, so it stays paused.
        phone.type("12345");
        assertTrue(game.paused);
        // A code that is recognised both takes effect and resumes the game, as awaitRunning and
        // the first item's return to Pause show.
        phone.type("27667");
        awaitRunning();
        assertEquals(-10, game.invulnTimer);
        assertEquals("Pause", phone.midlet.settingsItems[0]);
        pause();
        phone.type("44039");
        awaitRunning();
        assertEquals(5, game.weaponLevel);
        pause();
        phone.type("68584");
        awaitRunning();
        assertEquals(2, game.weaponType);
        Phone.await("an air enemy", 3000, () -> game.enemyList != null);
        pause();
        // The enemy is captured while paused, so the hp check below follows that same object.
        Object enemy = game.enemyList;
        phone.type("76278");
        Phone.await("the air enemy bombed", 2000, () -> Phone.field(enemy, "hp") < 1);
        pause();
        phone.type("53448");
        // The level counts only once the game canvas is shown again and the level-complete state
        // is over.
        Phone.await("level 2", 10000, () -> game.level == 2 && phone.current() == game && !game.levelComplete);
        assertEquals(3, game.lives);
    }

    @Test
    public void togglesAndInstructionsReturnToTheInGameMenu() throws Exception {
        newGame("Easy");
        phone.key(Phone.RIGHT_SOFT);
        phone.select("Sound off");
        assertEquals("Sound is off", phone.text());
        phone.command("OK");
        // Each toggle's label flips both in the in-game list and in the main menu's items at the
        // same index.
        assertEquals("Sound on", phone.items()[1]);
        assertEquals("Sound on", phone.midlet.mainMenuItems[1]);
        phone.select("Vibration off");
        assertEquals("Vibration is off", phone.text());
        phone.command("OK");
        assertEquals("Vibration on", phone.items()[2]);
        assertEquals("Vibration on", phone.midlet.mainMenuItems[2]);
        phone.select("Instructions");
        assertEquals("Instructions", ((Form) phone.current()).getTitle());
        phone.command("Next");
        phone.command("Done");
        // Done on the last instructions page leads back to the in-game menu, not to the main menu.
        assertEquals("Pause", phone.items()[0]);
        assertFalse(game.soundOn || game.vibrationOn);
    }

    static int[] savedLevelLivesScore() throws Exception {
        // With false the store is not created, so this fails if choosing Main menu wrote no Save
        // store.
        RecordStore store = RecordStore.openRecordStore("Save", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // The first byte is skipped; then come the level and the lives as unsigned bytes and the
        // score as an int.
        in.readByte();
        return new int[] {in.readUnsignedByte(), in.readUnsignedByte(), in.readInt()};
    }

    @Test
    public void mainMenuSavesTheLevelAsItBeganAndContinueReplaysIt() throws Exception {
        newGame("Easy");
        Phone.await("points", 10000, () -> game.score > 0);
        pause();
        phone.type("53448");
        Phone.await("level 2", 10000, () -> game.level == 2 && game.threadRunning);
        // The score as level 2 began; the save is expected to hold this value, not the points won
        // afterwards.
        int score = game.score;
        Phone.await("more points", 10000, () -> game.score > score);
        game.health = 0;
        Phone.await("a life lost", 2000, () -> game.lives == 2);
        Phone.await("the end of the blasts", 5000, () -> game.deathTimer == 0);
        phone.key('5');
        Phone.await("the restart", 2000, () -> !game.playerDead);
        phone.key(Phone.RIGHT_SOFT);
        phone.select("Main menu");
        phone.awaitMainMenu();
        // Level 2, 3 lives again and the start-of-level score: the level is saved as it began, not
        // as it stood when the player left it.
        assertArrayEquals(new int[] {2, 3, score}, savedLevelLivesScore());
        assertEquals("Continue", phone.items()[0]);
        phone.select("Continue");
        phone.awaitGame();
        assertEquals(2, game.level);
        assertEquals(3, game.lives);
        assertEquals(score, game.score);
        pause();
        phone.key(Phone.RIGHT_SOFT);
        phone.select("Main menu");
        phone.awaitMainMenu();
        // Saving a second time must not add a second Continue item.
        assertEquals(1, java.util.Collections.frequency(java.util.Arrays.asList(phone.items()), "Continue"));
        phone.select("Exit");

        // A new MIDlet in the same JVM finds the same in-memory Save store, so Continue is offered
        // again; game is reassigned to follow the new Phone's canvas.
        phone = Phone.toMainMenu();
        game = phone.game;
        assertEquals("Continue", phone.items()[0]);
        phone.select("Continue");
        phone.awaitGame();
        assertEquals(2, game.level);
        assertEquals(score, game.score);
    }
}
