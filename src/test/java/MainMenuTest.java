/*
 * Starts GameMidlet in the emulator and checks the first screens and each main-menu item. Covered
 * are the order of loading, splash and menu, the Continue item that a Save record adds, and the
 * instructions, About and high-score screens. The sound and vibration toggles are checked, along
 * with the Settings record that Exit writes and the next start reads. Record stores are written
 * before a start to set what the MIDlet finds. The last test calls MenuCanvas's text and font
 * helpers directly on a bare canvas.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The start and the jobs of the main menu. */
public class MainMenuTest extends PhoneTest {
    /**
     * The list when no Save record exists; a saved game adds Continue in front.
     */
    static final String[] MAIN_MENU = {"New game", "Sound off", "Vibration off", "High score", "Instructions", "About", "Exit"};

    /**
     * Builds a Settings record: the high score as an int, the difficulty index as a byte, then the
     * sound and vibration flags as booleans.
     */
    static byte[] settings(int highScore, int difficulty, boolean sound, boolean vibration) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(out);
        o.writeInt(highScore);
        o.writeByte(difficulty);
        o.writeBoolean(sound);
        o.writeBoolean(vibration);
        return out.toByteArray();
    }

    @Test
    public void startShowsLoadingThenSplashThenMainMenu() throws Exception {
        phone = Phone.start();
        // what the screen shows, each change once: the loading form, the splash's frames by colour
        // (bsg.png, the numbered frame bsg1.png among the test resources, title.png)
        java.util.List<String> shown = new ArrayList<String>();
        long end = System.currentTimeMillis() + 10000;
        // By operator precedence, the loop runs on while the main menu is not yet built, and after
        // that until the menu is shown or 10 seconds pass.
        while (System.currentTimeMillis() < end && phone.current() != phone.midlet.mainMenu || phone.midlet.mainMenu == null) {
            Displayable d = phone.current();
            // A Form counts as the loading screen and the splash canvas is named by its colour at
            // 88,88; any other screen is not recorded.
            String screen = d instanceof Form ? "loading" : d == phone.midlet.splashCanvas && d != null ? "splash " + Integer.toHexString(phone.pixel(88, 88)) : null;
            // a splash that has just ended paints nothing
            if (screen != null && !screen.endsWith("ffffff") && (shown.isEmpty() || !shown.get(shown.size() - 1).equals(screen))) shown.add(screen);
            Thread.sleep(2);
        }
        // Loading comes first, then three splash frames in order, each counted once because
        // repeats of the last entry are dropped.
        assertEquals(Arrays.asList("loading", "splash 282878", "splash 8c3c14", "splash 1e5aaa"), shown);
        assertSame(phone.midlet.loadingGauge, phone.midlet.loadingForm.get(0));
        // The form's first item is the loading gauge, and it ends full at 100.
        assertEquals(100, ((Gauge) phone.midlet.loadingForm.get(0)).getValue());
        assertEquals("Menu", ((List) phone.current()).getTitle());
        assertArrayEquals(MAIN_MENU, phone.items());
        assertArrayEquals(new String[] {"Select"}, phone.commands());
    }

    @Test
    public void savedGameAddsContinueAtTheTop() throws Exception {
        // With a Save record present at start, Continue comes first and the list grows by one
        // item.
        Phone.writeStore("Save", new byte[] {0, 1, 3, 0, 0, 0, 0, 0, 0, 19, -120});
        phone = Phone.toMainMenu();
        assertEquals("Continue", phone.items()[0]);
        assertEquals(MAIN_MENU.length + 1, phone.items().length);
    }

    @Test
    public void instructionsPagesWithNextThenDone() throws Exception {
        phone = Phone.toMainMenu();
        phone.select("Instructions");
        assertEquals("Instructions", ((Form) phone.current()).getTitle());
        assertTrue(phone.text().startsWith("Arrows or 2, 4, 6 and 8"));
        // The first page carries Next and Done; the last page carries only Done.
        assertArrayEquals(new String[] {"Next", "Done"}, phone.commands());
        phone.command("Next");
        assertTrue(phone.text().startsWith("Pickups:"));
        assertArrayEquals(new String[] {"Done"}, phone.commands());
        phone.command("Done");
        phone.awaitMainMenu();
        assertArrayEquals(MAIN_MENU, phone.items());
    }

    @Test
    public void aboutShowsTheTextAndOkReturns() throws Exception {
        phone = Phone.toMainMenu();
        phone.select("About");
        assertEquals("About", ((Form) phone.current()).getTitle());
        // The About form holds exactly the MIDlet's infoText.
        assertEquals(phone.midlet.infoText, phone.text());
        assertTrue(phone.text().startsWith("Shooter 1.0."));
        phone.command("OK");
        phone.awaitMainMenu();
    }

    @Test
    public void highScoreScreenShowsTheStoredScoreAndAKeyReturns() throws Exception {
        Phone.writeStore("Settings", settings(1234, 0, true, true));
        phone = Phone.toMainMenu();
        phone.select("High score");
        Phone.await("the high-score screen", 5000, () -> phone.current() == phone.midlet.highScoreCanvas && phone.current() != null);
        // Fill lines are stripped, so only the strings the high-score canvas draws are compared,
        // in their order.
        assertEquals("text High score\ntext 1234\ntext OK\n", phone.drawn().replaceAll("(?m)^fill.*\n", ""));
        // Any key leaves the high-score screen, and the MIDlet drops its canvas once it is hidden.
        phone.key('5');
        phone.awaitMainMenu();
        assertEquals(null, phone.midlet.highScoreCanvas);
    }

    @Test
    public void soundAndVibrationTogglesFlipTheLabelAndOkReturns() throws Exception {
        phone = Phone.toMainMenu();
        assertTrue(phone.game.soundOn && phone.game.vibrationOn);
        // A toggle is labelled with the change it makes; selecting it shows a Settings form
        // stating the new state, and OK returns to the menu.
        phone.select("Sound off");
        assertEquals("Settings", ((Form) phone.current()).getTitle());
        assertEquals("Sound is off", phone.text());
        phone.command("OK");
        phone.awaitMainMenu();
        assertFalse(phone.game.soundOn);
        assertEquals("Sound on", phone.items()[1]);
        phone.select("Vibration off");
        assertEquals("Vibration is off", phone.text());
        phone.command("OK");
        phone.awaitMainMenu();
        assertFalse(phone.game.vibrationOn);
        assertEquals("Vibration on", phone.items()[2]);
        phone.select("Sound on");
        assertEquals("Sound is on", phone.text());
        phone.command("OK");
        phone.awaitMainMenu();
        assertTrue(phone.game.soundOn);
        assertEquals("Sound off", phone.items()[1]);
    }

    @Test
    public void exitWritesSettingsThatTheNextStartRestores() throws Exception {
        Phone.writeStore("Settings", settings(777, 0, true, true));
        phone = Phone.toMainMenu();
        phone.select("Sound off");
        phone.command("OK");
        phone.awaitMainMenu();
        phone.select("New game");
        // The difficulty list starts on its first item because the Settings record holds 0.
        assertEquals("Difficulty", ((List) phone.current()).getTitle());
        assertEquals(0, ((List) phone.current()).getSelectedIndex());
        phone.select("Hard");
        phone.awaitGame();
        phone.key(Phone.RIGHT_SOFT);
        phone.select("Main menu");
        phone.awaitMainMenu();
        // Exit writes the Settings store before quit ends the MIDlet.
        phone.select("Exit");
        assertTrue(Phone.storeExists("Settings"));
        phone.quit();

        phone = Phone.toMainMenu();
        // The game left through Main menu was saved, so Continue comes first and every label moves
        // down one; index 2 now shows sound is off, and index 3 shows vibration is still on.
        assertEquals("Sound on", phone.items()[2]);
        assertEquals("Vibration off", phone.items()[3]);
        assertFalse(phone.game.soundOn);
        phone.select("High score");
        Phone.await("the high-score screen", 5000, () -> phone.current() == phone.midlet.highScoreCanvas && phone.current() != null);
        // 777, written before the first start, is still the high score after Exit rewrote
        // Settings.
        assertTrue(phone.drawn().contains("text 777\n"));
        phone.key('5');
        phone.awaitMainMenu();
        phone.select("New game");
        // Index 2 is where Hard stood, so the chosen difficulty is restored.
        assertEquals(2, ((List) phone.current()).getSelectedIndex());
    }

    @Test
    public void wrapTextKeepsLinesWithinTheWidthAndLabelFontReadsTheCodeBits() {
        game.menu.MenuCanvas canvas = new game.menu.MenuCanvas();
        javax.microedition.lcdui.Font font = javax.microedition.lcdui.Font.getDefaultFont();
        // The width fits "aa bb" exactly, so "cc" starts a new line; the long word is wider than
        // the width, yet it stands alone on its line and is not split.
        assertArrayEquals(new String[] {"aa bb", "cc", "dddddddddddddddd", "ee"}, canvas.wrapText("aa bb cc dddddddddddddddd ee", font, font.stringWidth("aa bb")));
        // labelFont masks the code 81: 81 & 96 = 64 for the face, 81 & 7 = 1 for the style and 81
        // & 24 = 16 for the size.
        javax.microedition.lcdui.Font label = canvas.labelFont(64 | 1 | 16);
        assertEquals(64, label.getFace());
        assertEquals(1, label.getStyle());
        assertEquals(16, label.getSize());
    }
}
