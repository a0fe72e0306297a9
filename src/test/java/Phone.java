/*
 * Runs GameMidlet in MicroEmulator with no window and gives tests a phone's controls over it. One
 * emulator is set up per JVM, with record stores held in memory. Each Phone builds a fresh MIDlet
 * and starts it, and static helpers wait for the main menu or a game. Keys and list or soft-key
 * commands go through the display's event queue, and each call returns only once that queue has
 * run them and whatever they queued in turn. The shown canvas can be painted into a recording
 * Graphics or into an image.
 */
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * GameMidlet in the in-process emulator, started and driven the way a phone does: commands on the
 * shown List or Form, keys through the display's event queue.
 */
class Phone {
    /**
     * Key codes as the emulator delivers them; -7 and -6 are the right and left soft keys,
     * matching optionsKey in MenuCanvas.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** JAD properties for the next start. */
    static final Properties jad = new Properties();
    /**
     * Shared by all Phones and built once by setUpEmulator.
     */
    private static Common emulator;

    final GameMidlet midlet;
    final Display display;
    final GameCanvas game;
    /**
     * The emulator's handle on this MIDlet, used for startApp, destroyApp and the display's key
     * and command entry points.
     */
    private final MIDletAccess access;

    /**
     * Synchronized and idempotent, so the first caller builds the emulator and later calls return
     * at once.
     */
    private static synchronized void setUpEmulator() {
        if (emulator != null) return;
        EmulatorContext context = new EmulatorContext() {
            private DisplayComponent displayComponent = new NoUiDisplayComponent();
            private InputMethod inputMethod = new J2SEInputMethod();
            private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            // Resources are looked up beside GameMidlet on the test class path.
            public InputStream getResourceAsStream(String name) { return GameMidlet.class.getResourceAsStream(name); }
            // No platform request is served.
            public boolean platformRequest(String url) { return false; }
        };
        emulator = new Common(context) {
            // Phone.jad is asked first, so a test can set a JAD property; any other key falls back
            // to the emulator.
            public String getAppProperty(String key) {
                String value = Phone.jad.getProperty(key);
                return value != null ? value : super.getAppProperty(key);
            }
        };
        ArrayList<String> params = new ArrayList<String>();
        // --rms memory keeps record stores in memory, so they last across Phones within one JVM
        // until deleteStores clears them.
        params.add("--rms");
        params.add("memory");
        // Passing Device.class makes the emulator build the vibration-counting Device below.
        emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), Device.class);
        // Wraps System.out with autoflush and adds one to sounds for each println line that begins
        // with "Sound: ".
        System.setOut(new java.io.PrintStream(System.out, true) {
            public void println(String line) {
                if (line.startsWith("Sound: ")) sounds++;
                super.println(line);
            }
        });
    }

    private Phone() throws Exception {
        setUpEmulator();
        // The MIDlet context is set on this thread only while GameMidlet is constructed, and is
        // cleared right after.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        midlet = new GameMidlet();
        // Made the emulator's current MIDlet before its display and canvas are read and startApp
        // runs.
        MIDletBridge.setCurrentMIDlet(midlet);
        MIDletBridge.setThreadMIDletContext(null);
        display = midlet.display;
        game = (GameCanvas) midlet.canvas;
        access = MIDletBridge.getMIDletAccess(midlet);
        // start() does not wait after startApp; the await helpers wait for loading and the splash.
        access.startApp();
    }

    /** Starts the game as the phone does, without waiting. */
    static Phone start() throws Exception {
        return new Phone();
    }

    /** Starts the game and waits through loading and splash for the main menu. */
    static Phone toMainMenu() throws Exception {
        Phone phone = start();
        phone.awaitMainMenu();
        return phone;
    }

    /** Starts the game and a new game at this difficulty from the main menu. */
    static Phone newGame(String difficulty) throws Exception {
        Phone phone = toMainMenu();
        phone.select("New game");
        phone.select(difficulty);
        phone.awaitGame();
        return phone;
    }

    /**
     * Removes every store, building the emulator first so that RecordStore works before any Phone
     * exists.
     */
    static void deleteStores() throws Exception {
        setUpEmulator();
        String[] names = RecordStore.listRecordStores();
        if (names != null) for (String name : names) RecordStore.deleteRecordStore(name);
    }

    /**
     * Adds the bytes as a new record and creates the store if needed; in a new store this is
     * record 1, the one savedLevelLivesScore reads.
     */
    static void writeStore(String name, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
    }

    static boolean storeExists(String name) throws Exception {
        String[] names = RecordStore.listRecordStores();
        if (names != null) for (String n : names) if (n.equals(name)) return true;
        return false;
    }

    Displayable current() {
        return display.getCurrent();
    }

    /**
     * Polls every 5 ms; the condition is tested before the deadline, so one that is already true
     * never fails, and a timeout fails the test naming what it waited for.
     */
    static void await(String what, long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try { Thread.sleep(5); } catch (InterruptedException e) {}
        }
    }

    void awaitMainMenu() {
        // mainMenu is checked for null because, before it is built, a null current screen would
        // otherwise match.
        await("the main menu", 10000, () -> midlet.mainMenu != null && current() == midlet.mainMenu);
    }

    void awaitGame() {
        // threadRunning shows that the game loop has started, not only that the canvas is shown.
        await("the game", 10000, () -> current() == game && game.threadRunning);
    }

    /**
     * Waits until the event queue has run everything put on it before, and what that put on it in
     * turn, such as a new screen.
     */
    void sync() throws Exception {
        onEventThread(() -> {});
    }

    /**
     * The latch is counted down by a second callSerially queued from inside the first, so it runs
     * after anything the action itself queued.
     */
    private void onEventThread(Runnable action) throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        display.callSerially(() -> {
            action.run();
            display.callSerially(latch::countDown);
        });
        // a MIDlet that has ended has no display to run the rest
        await("the event queue", 10000, () -> latch.getCount() == 0 || access.getDisplayAccess() == null);
    }

    String[] items() {
        // Throws ClassCastException unless a List is shown.
        List list = (List) current();
        String[] items = new String[list.size()];
        for (int i = 0; i < items.length; i++) items[i] = list.getString(i);
        return items;
    }

    /** Highlights the item with this label in the shown list and presses select. */
    void select(String label) throws Exception {
        List list = (List) current();
        // The index is found before the event queue is used, so a missing label fails the test
        // here.
        int index = java.util.Arrays.asList(items()).indexOf(label);
        assertTrue("no item " + label, index >= 0);
        DisplayAccess shownDisplay = access.getDisplayAccess();
        onEventThread(() -> {
            // Both steps run in one queued task, so no other event falls between setting the
            // selection and sending the command.
            list.setSelectedIndex(index, true);
            shownDisplay.commandAction(List.SELECT_COMMAND, list);
        });
    }

    private Vector<?> shownCommands() throws Exception {
        // getCommands is not public on Displayable, so it is opened by reflection and called on
        // the shown screen.
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        return (Vector<?>) getCommands.invoke(current());
    }

    String[] commands() throws Exception {
        Vector<?> commands = shownCommands();
        String[] labels = new String[commands.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = ((Command) commands.elementAt(i)).getLabel();
        return labels;
    }

    /** Presses the soft key that carries the command with this label on the shown screen. */
    void command(String label) throws Exception {
        // The screen is captured once, so the command goes to the screen that carried it even if
        // another is shown meanwhile.
        Displayable shown = current();
        for (Object c : shownCommands()) {
            if (((Command) c).getLabel().equals(label)) {
                DisplayAccess shownDisplay = access.getDisplayAccess();
                onEventThread(() -> shownDisplay.commandAction((Command) c, shown));
                return;
            }
        }
        fail("no command " + label);
    }

    /** The text of the shown form. */
    String text() {
        Form form = (Form) current();
        StringBuilder text = new StringBuilder();
        // Every item must be a StringItem; their texts are joined with nothing between them.
        for (int i = 0; i < form.size(); i++) text.append(((StringItem) form.get(i)).getText());
        return text.toString();
    }

    void press(int keyCode) throws Exception {
        // keyPressed goes through the emulator's display access, and sync then waits until the
        // handler and anything it queued have run.
        access.getDisplayAccess().keyPressed(keyCode);
        sync();
    }

    void release(int keyCode) throws Exception {
        access.getDisplayAccess().keyReleased(keyCode);
        sync();
    }

    void key(int keyCode) throws Exception {
        press(keyCode);
        release(keyCode);
    }

    void type(String digits) throws Exception {
        // Each digit's char value is its key code, since MIDP's KEY_NUM0 to KEY_NUM9 are the codes
        // of '0' to '9'.
        for (char c : digits.toCharArray()) key(c);
    }

    private static void paint(Displayable canvas, Graphics g) throws Exception {
        // paint is protected on Canvas, so the nearest declared paint is found by walking up from
        // the runtime class and is invoked by reflection.
        for (Class<?> c = canvas.getClass(); ; c = c.getSuperclass()) {
            try {
                Method paint = c.getDeclaredMethod("paint", Graphics.class);
                paint.setAccessible(true);
                paint.invoke(canvas, g);
                return;
            } catch (NoSuchMethodException e) {
            }
        }
    }

    /**
     * What the shown canvas draws, as Screen keeps it; for the game, its next frame, drawn under
     * the lock the loop draws with.
     */
    String drawn() {
        Screen screen = new Screen();
        try {
            // Any other screen is painted through the reflective helper; Screen only records, so
            // nothing reaches the real display.
            if (current() == game) synchronized (game.frameLock) { game.paintWorld(screen); }
            else paint(current(), screen);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return screen.ops.toString();
    }

    /** The colour at x, y of what the shown canvas paints. */
    int pixel(int x, int y) throws Exception {
        // A mutable image the size of the canvas receives the paint, and one pixel is read back
        // with its alpha byte masked off.
        Image image = Image.createImage(((javax.microedition.lcdui.Canvas) current()).getWidth(), ((javax.microedition.lcdui.Canvas) current()).getHeight());
        paint(current(), image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** An int field of one of the game's private sprites or enemies. */
    static int field(Object sprite, String name) {
        try {
            // getDeclaredField looks only in the object's own class, not in its superclasses.
            java.lang.reflect.Field f = sprite.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return ((Number) f.get(sprite)).intValue();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Stops the game loop as hiding the canvas does, then ends the MIDlet as the phone does. */
    void quit() {
        // Exceptions from destroyApp are swallowed so that a test can go on to start another
        // Phone.
        game.hideNotify();
        try {
            access.destroyApp(true);
        } catch (Exception e) {
        }
    }

    /** A Graphics that draws nothing and keeps, a line each, the strings, images and fills drawn. */
    static class Screen extends Graphics {
        /**
         * One line per drawString, drawImage or fillRect; line, outline and clip calls leave no
         * trace.
         */
        final StringBuilder ops = new StringBuilder();
        private Font font = Font.getDefaultFont();
        private int color;

        public void drawString(String s, int x, int y, int anchor) { ops.append("text ").append(s).append('\n'); }
        /**
         * Images are recorded by size and anchor position, not by content.
         */
        public void drawImage(Image img, int x, int y, int anchor) { ops.append("image ").append(img.getWidth()).append('x').append(img.getHeight()).append(' ').append(x).append(',').append(y).append('\n'); }
        /**
         * Fills carry their colour in hex and begin with "fill", which lets a test strip them with
         * a regular expression.
         */
        public void fillRect(int x, int y, int w, int h) { ops.append("fill ").append(Integer.toHexString(color)).append(' ').append(x).append(',').append(y).append(' ').append(w).append('x').append(h).append('\n'); }
        public void drawLine(int x1, int y1, int x2, int y2) {}
        public void drawRect(int x, int y, int w, int h) {}
        public void setClip(int x, int y, int w, int h) {}
        public void clipRect(int x, int y, int w, int h) {}
        /**
         * The colour is kept only so that fillRect can record it.
         */
        public void setColor(int rgb) { color = rgb; }
        public int getColor() { return color; }
        public void setFont(Font f) { font = f; }
        public Font getFont() { return font; }
    }

    /** The phone, counting its vibrations. */
    public static class Device extends J2SEDevice {
        /**
         * Volatile, since the count rises on emulator threads and is read by tests.
         */
        static volatile int vibrations;

        public boolean vibrate(int duration) {
            vibrations++;
            // The emulator's own vibrate still runs after counting.
            return super.vibrate(duration);
        }
    }

    /** How many sounds the Nokia Sound stand-in has reported playing. */
    static volatile int sounds;
}
