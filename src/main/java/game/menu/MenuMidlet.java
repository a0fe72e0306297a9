/*
 * Runs the menus and screens of a game built around a MenuCanvas. The constructor links the canvas
 * back to this MIDlet and opens a loading screen. loadResources then reads the "/lang" resource,
 * restores the saved settings from the "Settings" record store, builds the menu label arrays and
 * loads the splash frames. Every screen is a fresh List, Form or MenuCanvas built by a show method
 * and released by its hide method. commandAction is the single listener: it tells actions apart by
 * command identity and by comparing the chosen label with entries of texts. menuId records which
 * list opened a message or the pages, so the matching list can be rebuilt afterwards.
 */
package game.menu;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MenuMidlet extends MIDlet implements CommandListener {
    private static final boolean DEBUG = false;

    /**
     * Obtained once at field initialisation and used for every screen switch.
     */
    public Display display = Display.getDisplay(this);
    public MenuCanvas canvas;
    public String[] texts;
    public String infoText;
    /**
     * Holds mainMenuId or settingsMenuId, set when a list selection arrives; the message OK and
     * page Done handlers use it to rebuild the list the user came from.
     */
    public int menuId;
    public boolean hasSound;
    public boolean hasVibration;
    public MenuCanvas splashCanvas;
    /**
     * Per-frame splash delays; null means no splash is tried. loadResources grows this array in
     * step with the frame images it finds.
     */
    public int[] frameDelays;
    public List mainMenu;
    public String[] mainMenuItems;
    public Command mainMenuSelectCommand;
    public int mainMenuId = 2;
    public MenuCanvas highScoreCanvas;
    public Font titleFont;
    public Font textFont;
    public int highScore;
    public Sound highScoreSound;
    public int stateCount = 4;
    public MenuCanvas loadingCanvas;
    public Form loadingForm;
    public Gauge loadingGauge;
    public Form messageForm;
    public Command messageOkCommand;
    public Form pageForm;
    public String[] pages;
    public Command nextPageCommand;
    public Command pageDoneCommand;
    public int pageIndex;
    public List difficultyList;
    public String[] difficultyNames;
    public Command difficultySelectCommand;
    public Command difficultyBackCommand;
    /**
     * Index into difficultyNames, restored from the saved settings and saved again by destroyApp.
     */
    public int selectedDifficulty;
    public List settingsList;
    public String[] settingsItems;
    public Command settingsSelectCommand;
    public Command settingsBackCommand;
    public int settingsMenuId = 3;

    /**
     * Both links are set before showLoading, because the loading canvas created there belongs to
     * this MIDlet.
     */
    public MenuMidlet(MenuCanvas gameCanvas, boolean sound, boolean vibration, int[] delays) {
        canvas = gameCanvas;
        gameCanvas.menu = this;
        gameCanvas.listener = this;
        hasSound = sound;
        hasVibration = vibration;
        frameDelays = delays;
        // texts is still null here, so showLoading gives the loading form an empty title.
        showLoading("", MenuCanvas.STATE_INIT);
    }  // </init>

    /**
     * Returns record 1 of the named store, or null when the store is missing or cannot be read.
     * Opening with create set to false throws for a missing store, and any failure deletes the
     * store so the next write starts fresh.
     */
    protected byte[] readRecord(String name) {
        RecordStore store = null;
        byte[] data = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            // writeRecord adds exactly one record to a store it has just deleted, so the data sits
            // at id 1.
            data = store.getRecord(1);
            store.closeRecordStore();
        } catch (Exception e) { // error reading or no data: delete store
            try { if (store != null) store.closeRecordStore(); } catch (Exception e2) {}
            try { RecordStore.deleteRecordStore(name); } catch (Exception e2) {}            
        }
        return data;
    }  // </readRecord>

    /**
     * Replaces the whole store with a single record and returns true on success; on any failure
     * the partial store is removed and false is returned.
     */
    protected boolean writeRecord(String name, byte[] data) {
        RecordStore store = null;
        // Clearing the store first means addRecord always produces the only record; the failure
        // for a missing store is ignored.
        try { RecordStore.deleteRecordStore(name); } catch (Exception e) {}
        try {
            store = RecordStore.openRecordStore(name, true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();            
            return true;
        } catch (Exception e) {
            try { if (store != null) store.closeRecordStore(); } catch (Exception e2) {}
            try { RecordStore.deleteRecordStore(name); } catch (Exception e2) {}            
            return false;
        }
    }  // </writeRecord>

    public void startApp() {
    }  // </startApp>

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {
        // save
        canvas.setFullScreenMode(false);
        // Writes 7 bytes: an int, a byte and two booleans, in the same order loadResources reads
        // them back; both sides must change together.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(out);
            o.writeInt(highScore);
            // Only the low 8 bits are kept and read back signed, so a difficulty survives only in
            // 0..127.
            o.writeByte(selectedDifficulty);
            o.writeBoolean(canvas.soundOn);
            o.writeBoolean(canvas.vibrationOn);
            writeRecord("Settings", out.toByteArray());
            o.close();
        } catch (Exception e) {}
        notifyDestroyed();
    }  // </destroyApp>

    public Command createCancelCommand(String label) {
        return new Command(label, Command.CANCEL, 1);
    }

    public Command createOkCommand(String label) {
        return new Command(label, Command.OK, 1);
    }

    /**
     * The shared List.SELECT_COMMAND arrives from every implicit list, so the first branches also
     * compare next to tell the difficulty list apart from the two menus.
     */
    public void commandAction(Command command, Displayable next) {
        // menu
        if ( (command == List.SELECT_COMMAND && next == difficultyList) || command == difficultySelectCommand) {
            // start a new game at the chosen difficulty
            selectedDifficulty = difficultyList.getSelectedIndex();
            // The loading form becomes current before the lists are torn down.
            showLoading(texts[7], MenuCanvas.STATE_NEW_GAME);
            hideMainMenu();
            hideDifficulties();
        } else if (command == difficultyBackCommand) {
            // back from the difficulty list
            showMainMenu();
            hideDifficulties();
        } else if ( (command == List.SELECT_COMMAND && (next == mainMenu || next == settingsList)) || command == mainMenuSelectCommand || command == settingsSelectCommand) {
            // select menu command
            if (next == mainMenu) menuId = mainMenuId;
            else if (next == settingsList) menuId = settingsMenuId;
            // The cast holds because mainMenuSelectCommand and settingsSelectCommand are added
            // only to their own lists, so next is always one of them here.
            List list = (List) next;
            // Actions are matched by label text; the list == mainMenu and list == settingsList
            // guards limit a label to one menu, while texts[6], the pages label, works from
            // either.
            if (list.getString(list.getSelectedIndex()).equals(texts[15]) && list == mainMenu) {
                // choose a difficulty if there are any
                if (difficultyNames.length > 0) {
                    showDifficulties();
                } else {
                    // With no difficulties the game starts at once and selectedDifficulty is left
                    // unchanged.
                    showLoading(texts[7], MenuCanvas.STATE_NEW_GAME);
                }
            } else if (list.getString(list.getSelectedIndex()).equals(texts[1]) && list == mainMenu) {
                showLoading(texts[7], MenuCanvas.STATE_LOAD_GAME);
            } else if (list.getString(list.getSelectedIndex()).equals(texts[27])) {
                // sound on
                canvas.soundOn = true;
                // texts[27] is shown while sound is off, so choosing it turns sound on. Both
                // arrays are relabelled so whichever menu is built next agrees; the List on screen
                // is discarded a few lines below.
                replaceItem(mainMenuItems, texts[27], texts[26]);
                replaceItem(settingsItems, texts[27], texts[26]);
                showMessage(texts[11], texts[25]);
            } else if (list.getString(list.getSelectedIndex()).equals(texts[26])) {
                // sound off
                canvas.soundOn = false;
                replaceItem(mainMenuItems, texts[26], texts[27]);
                replaceItem(settingsItems, texts[26], texts[27]);
                showMessage(texts[11], texts[24]);
            } else if (list.getString(list.getSelectedIndex()).equals(texts[34])) {
                // vibration on
                canvas.vibrationOn = true;
                replaceItem(mainMenuItems, texts[34], texts[33]);
                replaceItem(settingsItems, texts[34], texts[33]);
                showMessage(texts[11], texts[36]);
            } else if (list.getString(list.getSelectedIndex()).equals(texts[33])) {
                // vibration off
                canvas.vibrationOn = false;
                replaceItem(mainMenuItems, texts[33], texts[34]);
                replaceItem(settingsItems, texts[33], texts[34]);
                showMessage(texts[11], texts[35]);
            } else if (list.getString(list.getSelectedIndex()).equals(texts[31]) && list == mainMenu) {
                showHighScore();
            } else if (list.getString(list.getSelectedIndex()).equals(texts[6])) {
                // show pages from the first one
                pageIndex = 0;
                // Pages always restart at the first entry.
                showPage();
            } else if (list.getString(list.getSelectedIndex()).equals(texts[2]) && list == mainMenu) {
                // show about
                showMessage(texts[2], infoText);
            } else if(list.getString(list.getSelectedIndex()).equals(texts[21]) && list == mainMenu) {
                // quit
                destroyApp(true);
            } else if (list.getString(list.getSelectedIndex()).equals(texts[12]) && list == settingsList) {
                // pause
                setPaused(true);
                // setPaused relabels the entry so the settings list offers the opposite action
                // next time.
                display.setCurrent(canvas);
            } else if (list.getString(list.getSelectedIndex()).equals(texts[22]) && list == settingsList) {
                // unpause
                setPaused(false);
                display.setCurrent(canvas);
            } else if (list.getString(list.getSelectedIndex()).equals(texts[20]) && list == settingsList) {
                // Leaving the game clears the pause before saving.
                if (canvas.paused) setPaused(false);
                // The loading canvas runs in the save state; canvas.nextCommand later returns to
                // the game.
                showLoading(texts[23], MenuCanvas.STATE_SAVE_GAME);
            }
            // Both tear-downs run whichever list was used; each checks for null, so the list that
            // was not shown is skipped.
            hideMainMenu();
            hideSettings();
        } else if (command == settingsBackCommand) {
            // back from settings
            display.setCurrent(canvas);
            hideSettings();
        } else if (command == messageOkCommand) {
            // back to the menu the message came from
            if (menuId == mainMenuId) showMainMenu();
            else if (menuId == settingsMenuId) showSettings();
            else doNothing();
            // The next screen is made current before the message form is released.
            hideMessage();
        } else if (command == nextPageCommand) {
            // go to next page
            pageIndex++;
            // The next command is added only while pages remain, so pageIndex stays within pages.
            showPage();
        } else if (command == pageDoneCommand) {
            // back to the menu the pages came from
            if (menuId == mainMenuId) showMainMenu();
            else if (menuId == settingsMenuId) showSettings();
            hidePage();
        } else if (command == canvas.nextCommand) {
            // Loading has finished: the game canvas is shown, then the loading form and canvas are
            // released.
            display.setCurrent(canvas);
            hideLoading();
        } else if (command == canvas.finishCommand) {
            // level complete: load the next level
            showLoading(texts[7], MenuCanvas.STATE_RESUME);
        } else if (command == canvas.exitCommand) {
            // show scores, save if hi-score
            canvas.saveProgress();
            // After the canvas calls, the "Save" store is deleted and the texts[1] entry dropped,
            // so the main menu stops offering to load. If the delete throws because no store
            // exists, the entry was never inserted anyway.
            canvas.clearSlot();
            try {
                RecordStore.deleteRecordStore("Save");
                mainMenuItems = removeItem(mainMenuItems, texts[1]);
            } catch (Exception e) {}
            // A new high score is stored and shown on the high-score screen, which draws it.
            if (canvas.score > highScore) {
                // new high score
                highScore = canvas.score;
                showHighScore();
                canvas.playSound(highScoreSound);
            } else {
                showMainMenu();
            }
        }
    }  // </commandAction>

    /**
     * The labels are swapped by the current state, so this must be called only when the pause
     * state changes. It sets canvas.paused, which the Main menu branch checks.
     */
    public void setPaused(boolean paused) {
        // Relabels only settingsItems; the main menu has no pause entry.
        canvas.paused = paused;
        if (paused) {
            replaceItem(settingsItems, texts[12], texts[22]);
        } else {
            replaceItem(settingsItems, texts[22], texts[12]);
        }
    }

    /**
     * Changes the array in place; oldItem must be present, since indexOf returns -1 otherwise.
     */
    public void replaceItem(String[] list, String oldItem, String newItem) {
        list[indexOf(list, oldItem)] = newItem;
    }  // </replaceItem>

    /**
     * Linear search by equals, so labels are compared by content; returns the first match or -1.
     */
    public int indexOf(String[] list, String item) {
        for (int i = 0; i < list.length; i++) if (list[i].equals(item)) return i;
        return -1;
    }  // </indexOf>

    /**
     * Returns a new array one longer; index must be in 0..length. For [A,B,C] with X at 1: i=0
     * copies A, i=1 places X and sets add, then i=2 and 3 copy list[1] and list[2], giving
     * [A,X,B,C]. An index equal to the length appends.
     */
    public String[] insertItem(String[] list, String item, int index) {
        String[] newList = new String[list.length + 1];
        boolean add = false; int i = 0;
        while (i < newList.length) {
            if (i == index) {
                add = true;
                newList[i] = item;
            } else {
                newList[i] = list[add ? i - 1 : i];
            }
            i++;
        }
        return newList;
    }  // </insertItem>

    /**
     * Returns the same array when the item is absent, otherwise a new, shorter one.
     */
    public String[] removeItem(String[] list, String item) {
        int index = indexOf(list, item);
        if (index != -1) return removeItemAt(list, index);
        return list;
    }  // </removeItem>

    /**
     * index must be in 0..length-1. For [A,X,B,C] at 1: A is copied, X is skipped and sets add,
     * then B and C shift down one slot, giving [A,B,C].
     */
    public String[] removeItemAt(String[] list, int index) {
        String[] newList = new String[list.length - 1];
        boolean add = false; int i = 0;
        while (i < list.length) {
            if (i == index) {
                add = true;
            } else {
                newList[add ? i - 1 : i] = list[i];
            }
            i++;
        }
        return newList;
    }  // </removeItemAt>

    public void doNothing() {
    }  // </doNothing>

    /**
     * Reads "/lang" in a fixed order: a skipped byte; a count and that many UTF texts; two font
     * bytes; an unused byte and string; a count and the difficulty names; the info text; an unused
     * string; a count and the pages; a count and pairs of level code byte and level name. Each
     * count is an unsigned byte, so at most 255 entries. The gauge moves from 10 to 100 as each
     * stage ends.
     */
    public void loadResources(Gauge g) {
        String s = getAppProperty("BSG_Options_Layout");
        // The "Left" layout property moves the Options key to the left soft key, -6.
        if (s != null && s.equals("Left")) canvas.optionsKey = -6;
        try {
            DataInputStream o = new DataInputStream(getClass().getResourceAsStream("/lang"));
            o.readByte();  // skipped
            texts = new String[o.readUnsignedByte()]; // texts
            for (int i = 0; i < texts.length; i++) texts[i] = o.readUTF();
            g.setValue(10);
            titleFont = canvas.labelFont(o.readByte());
            textFont = canvas.labelFont(o.readByte());
            o.readUnsignedByte(); // unused
            o.readUTF(); // unused
            difficultyNames = new String[o.readUnsignedByte()]; // difficulties
            for (int i = 0; i < difficultyNames.length; i++) difficultyNames[i] = o.readUTF();
            infoText = o.readUTF();
            o.readUTF(); // unused
            pages = new String[o.readUnsignedByte()]; // pages
            for (int i = 0; i < pages.length; i++) pages[i] = o.readUTF();
            g.setValue(20);
            canvas.levelCodes = new byte[o.readUnsignedByte()];
            canvas.levelNames = new String[canvas.levelCodes.length];
            for (int i = 0; i < canvas.levelCodes.length; i++) {
                canvas.levelCodes[i] = o.readByte();
                canvas.levelNames[i] = o.readUTF();
            }
            o.close();
            g.setValue(30);
            System.gc();
        } catch (Exception e) { e.printStackTrace(); }
        // Base menus, before the optional toggles and load entries are inserted.
        mainMenuItems = new String[] {texts[15], texts[31], texts[6], texts[2], texts[21]};
        settingsItems = new String[] {texts[12], texts[6], texts[20]};
        // Defaults from the constructor flags, overwritten below when saved settings exist.
        canvas.soundOn = hasSound;
        canvas.vibrationOn = hasVibration;
        try {
            // With no saved settings readRecord returns null and ByteArrayInputStream throws, so
            // the catch keeps the defaults. A short record keeps whatever fields were read before
            // the EOFException.
            DataInputStream i = new DataInputStream(new ByteArrayInputStream(readRecord("Settings")));
            highScore = i.readInt();
            // Read back signed, matching writeByte in destroyApp.
            selectedDifficulty = i.readByte();
            canvas.soundOn = i.readBoolean();
            canvas.vibrationOn = i.readBoolean();
            i.close();
        } catch (Exception e) {
        }
        g.setValue(40);
        // Both toggles are inserted at index 1. Vibration goes in first, so the sound toggle
        // ends up above it: [texts[15], sound, vibration, texts[31], ...].
        if (hasVibration) {
            String s2;
            // texts[33] appears while vibration is on, so choosing it turns vibration off.
            if (canvas.vibrationOn) s2 = texts[33];
            else s2 = texts[34];
            mainMenuItems = insertItem(mainMenuItems, s2, 1);
            settingsItems = insertItem(settingsItems, s2, 1);
        }
        if (hasSound) {
            String s2;
            if (canvas.soundOn) s2 = texts[26];
            else s2 = texts[27];
            mainMenuItems = insertItem(mainMenuItems, s2, 1);
            settingsItems = insertItem(settingsItems, s2, 1);
        }
        try {
            // A probe only: opening without create throws when no save exists, so texts[1] goes to
            // the top only when there is one. With both toggles and a save, the main menu becomes
            // [texts[1], texts[15], sound, vibration, texts[31], texts[6], texts[2], texts[21]].
            RecordStore.openRecordStore("Save", false).closeRecordStore();
            mainMenuItems = insertItem(mainMenuItems, texts[1], 0);
        } catch(Exception e) {
        }
        Image[] images = null;
        // The splash is tried only when delays were given to the constructor.
        if (frameDelays != null) {
            try {
                // If "/bsg.png" is missing, the outer catch leaves images null and the main menu
                // is shown. Slot 1 is kept free for the title.
                images = new Image[] {Image.createImage("/bsg.png"), null};
                // load numbered frames until one is missing
                int i = 1;
                Image image;
                do {
                    try {
                        // Each frame found goes to index i and both arrays grow by one, so the
                        // last image slot stays free for the title. With bsg1 and bsg2 present,
                        // the images become [bsg, bsg1, bsg2, null]. Each new frame takes the
                        // first delay, and the old last delay moves to the new end.
                        image = Image.createImage("/bsg" + i + ".png");
                        Image[] images2 = new Image[images.length + 1];
                        // frameDelays must hold at least one entry. With frameDelays {a, b}: after
                        // bsg1 the delays are {a, a, b}, and after bsg2 they are {a, a, a, b}.
                        int[] delays = new int[frameDelays.length + 1];
                        images2[i] = image;
                        delays[i] = frameDelays[0];
                        delays[delays.length - 1] = frameDelays[frameDelays.length - 1];
                        for (int j = 0; j < i; j++) {
                            images2[j] = images[j];
                            delays[j] = frameDelays[j];
                        }
                        images = images2;
                        frameDelays = delays;
                        i++;
                    } catch (IOException e) {
                        image = null;
                    }
                } while(image != null);
                g.setValue(50);
                // fall back to the small title, or no splash at all
                try {
                    // The last slot takes the title image. If neither title file exists,
                    // images becomes null and the main menu is shown instead of the splash.
                    images[images.length - 1] = Image.createImage("/title.png");
                } catch (IOException e) {
                    try {
                        images[images.length - 1] = Image.createImage("/titlesm.png");
                    } catch (IOException f) {
                        images = null;
                    }
                }
                g.setValue(60);
            } catch (IOException e) {
            }
        }
        // An empty hook, called after the menus are built and before the canvas loads its assets.
        afterLoad(g);
        canvas.loadAssets(g);
        g.setValue(100);
        if (images != null) {
            // Shows the splash for 2500 instead of the main menu.
            showSplash(images, 2500);
        } else {
            showMainMenu();
        }
        canvas.vibrate(50, 50, true);
        // Full-screen mode is switched on only after loading; destroyApp switches it off again.
        canvas.setFullScreenMode(true);
    }  // </loadResources>

    public void afterLoad(Gauge g) {
    }

    public void showSplash(Image[] images, int duration) {
        // The splash canvas receives its data packed as an Object array: the images, the delays,
        // an Integer 0 and the duration.
        splashCanvas = new MenuCanvas(this, MenuCanvas.STATE_SPLASH, new Object[] {images, frameDelays, new Integer(0), new Integer(duration)});
        display.setCurrent(splashCanvas);
        System.gc();
    }

    public void hideSplash() {
        // splashCanvas must be non-null here; the reference is dropped so the frame images can be
        // collected.
        splashCanvas.dispose();
        splashCanvas = null;
        System.gc();
    }

    /**
     * Rebuilt from mainMenuItems on every call, so label changes made to the array appear here.
     */
    public void showMainMenu() {
        // An implicit list: a selection arrives as List.SELECT_COMMAND.
        mainMenu = new List(texts[10], List.IMPLICIT, mainMenuItems, null);
        mainMenuSelectCommand = createOkCommand(texts[38]);
        mainMenu.addCommand(mainMenuSelectCommand);
        mainMenu.setCommandListener(this);
        display.setCurrent(mainMenu);
        System.gc();
    }

    public void hideMainMenu() {
        // The null check lets this run even when the main menu was not the screen in use.
        if (mainMenu != null) {
            while (mainMenu.size() > 0) mainMenu.delete(0);
            mainMenu.removeCommand(mainMenuSelectCommand);
            mainMenuSelectCommand = null;
            mainMenu = null;
        }
        System.gc();
    }

    public void showHighScore() {
        if (highScoreSound == null) {
            // Fixed tone data, built only on the first call and then reused for every new high
            // score.
            byte[] init = new byte[] {2, 74, 58, 64, 4, 0, 23, 28, -126, 48, 43, 3, 16, 73, 24, -96, -76, 82, 69, 0, 0};

            highScoreSound = new Sound(init, Sound.FORMAT_TONE);
            highScoreSound.init(init, Sound.FORMAT_TONE);
        }
        highScoreCanvas = new MenuCanvas(this, MenuCanvas.STATE_HIGH_SCORE, null);
        display.setCurrent(highScoreCanvas);
        System.gc();
    }

    /**
     * Fills the screen white, draws the wrapped title from the top, then the score centred
     * vertically but never above the last title line. For a height of 200 and a font height of 20
     * with one title line, the score goes at max(20, 90) = 90.
     */
    public void paintHighScore(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, highScoreCanvas.getWidth(), highScoreCanvas.getHeight());
        g.setColor(0);
        g.setFont(titleFont);
        String[] titleStr = highScoreCanvas.wrapText(texts[31], titleFont, highScoreCanvas.getWidth());
        for (int i = 0; i < titleStr.length; i++) g.drawString(titleStr[i], highScoreCanvas.getWidth() / 2, titleFont.getHeight() * i, Graphics.TOP | Graphics.HCENTER);
        g.drawString("" + highScore, highScoreCanvas.getWidth() / 2, Math.max(titleFont.getHeight() * titleStr.length, (highScoreCanvas.getHeight() - titleFont.getHeight()) / 2), Graphics.TOP | Graphics.HCENTER);

        g.setFont(textFont);
        String[] textStr = highScoreCanvas.wrapText(texts[9], textFont, highScoreCanvas.getWidth());
        // The footer lines are right-aligned and stacked up from the bottom, spaced by the title
        // font's height: two lines at height 20 on a 200-pixel canvas start at 160 and 180.
        for (int i = 0; i < textStr.length; i++) g.drawString(textStr[i], highScoreCanvas.getWidth(), highScoreCanvas.getHeight() - titleFont.getHeight() * (textStr.length - i), Graphics.TOP | Graphics.RIGHT);
    }  // </paintHighScore>

    public void hideHighScore() {
        if (highScoreCanvas != null) {
            highScoreCanvas.dispose();
            highScoreCanvas = null;
        }
        System.gc();
    }

    public void showLoading(String s, int n) {
        // A non-interactive gauge running from 0 to 100, filled in by the loading work.
        loadingGauge = new Gauge(s, false, 100, 0);
        loadingForm = new Form((texts == null ? "" : texts[16]), new Item[] {loadingGauge});
        // The canvas is created in the requested state and holds the gauge; callSerially runs it
        // after the form has become current.
        loadingCanvas = new MenuCanvas(this, n, loadingGauge);
        display.setCurrent(loadingForm);
        display.callSerially(loadingCanvas);
        System.gc();
    }

    public void hideLoading() {
        // loadingForm being non-null shows the loading screen is still held, so a second call does
        // nothing.
        if (loadingForm != null) {
            loadingForm = null;
            loadingGauge = null;
            loadingCanvas.dispose();
            loadingCanvas = null;
        }
        System.gc();
    }

    public void showMessage(String title, String details) {
        messageForm = new Form(title);
        messageForm.append(details);
        // The OK button is a CANCEL-type command labelled texts[9].
        messageOkCommand = createCancelCommand(texts[9]);
        messageForm.addCommand(messageOkCommand);
        messageForm.setCommandListener(this);
        display.setCurrent(messageForm);
        System.gc();
    }

    public void hideMessage() {
        while (messageForm.size() > 0) messageForm.delete(0);
        messageForm.removeCommand(messageOkCommand);
        messageOkCommand = null;
        messageForm = null;
        System.gc();
    }

    public void showPage() {
        pageForm = new Form(texts[6]);
        pageForm.append(pages[pageIndex]);
        // The next command is offered on every page except the last.
        if (pageIndex < pages.length - 1) {
            nextPageCommand = createOkCommand(texts[8]);
            pageForm.addCommand(nextPageCommand);
        }
        pageDoneCommand = createCancelCommand(texts[19]);
        pageForm.addCommand(pageDoneCommand);
        pageForm.setCommandListener(this);
        display.setCurrent(pageForm);
        System.gc();
    }

    public void hidePage() {
        while (pageForm.size() > 0) pageForm.delete(0);
        pageForm.removeCommand(nextPageCommand);
        pageForm.removeCommand(pageDoneCommand);
        nextPageCommand = null;
        pageDoneCommand = null;
        pageForm = null;
        System.gc();
    }

    public void showDifficulties() {
        // An implicit list, so a pick arrives as List.SELECT_COMMAND with next equal to
        // difficultyList.
        difficultyList = new List(texts[4], List.IMPLICIT, difficultyNames, null);
        // selectedDifficulty comes from the saved settings and must be below the number of
        // difficulties.
        difficultyList.setSelectedIndex(selectedDifficulty, true);
        difficultySelectCommand = createOkCommand(texts[38]);
        difficultyBackCommand = createCancelCommand(texts[0]);
        difficultyList.addCommand(difficultySelectCommand);
        difficultyList.addCommand(difficultyBackCommand);
        difficultyList.setCommandListener(this);
        display.setCurrent(difficultyList);
        System.gc();
    }

    public void hideDifficulties() {
        while (difficultyList.size() > 0) difficultyList.delete(0);
        difficultyList.removeCommand(difficultySelectCommand);
        difficultyList.removeCommand(difficultyBackCommand);
        difficultySelectCommand = null;
        difficultyBackCommand = null;
        difficultyList = null;
        System.gc();
    }

    public void showSettings() {
        // Uses the same title as the main menu; settingsItems already carries the current pause
        // and toggle labels.
        settingsList = new List(texts[10], List.IMPLICIT, settingsItems, null);
        settingsSelectCommand = createOkCommand(texts[38]);
        settingsBackCommand = createCancelCommand(texts[0]);
        settingsList.addCommand(settingsSelectCommand);
        settingsList.addCommand(settingsBackCommand);
        settingsList.setCommandListener(this);
        display.setCurrent(settingsList);
        System.gc();
    }

    public void hideSettings() {
        // Checked for null because commandAction calls this after main menu selections too.
        if (settingsList != null) {
            while (settingsList.size() > 0) settingsList.delete(0);
            settingsList.removeCommand(settingsSelectCommand);
            settingsList.removeCommand(settingsBackCommand);
            settingsSelectCommand = null;
            settingsBackCommand = null;
            settingsList = null;
        }
        System.gc();
    }
}  // </MenuMidlet>
