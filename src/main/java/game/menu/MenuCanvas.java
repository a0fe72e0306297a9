package game.menu;

import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The framework's canvas. The game extends it with the no-argument constructor; MenuMidlet makes
 * the others for the splash, the high-score screen and the loading screens, whose run() does the
 * loading work of their state on the display's event thread.
 */
public class MenuCanvas extends Canvas implements Runnable {
    public static final int STATE_INIT = 0;
    public static final int STATE_SPLASH = 1;
    public static final int STATE_HIGH_SCORE = 2;
    public static final int STATE_NEW_GAME = 3;
    public static final int STATE_LOAD_GAME = 4;
    public static final int STATE_SAVE_GAME = 5;
    public static final int STATE_RESUME = 6;

    public MenuMidlet menu;
    public CommandListener listener;
    public boolean paused;
    public boolean soundOn;
    public boolean vibrationOn;
    public int score;
    // key code of the soft key that opens the in-game menu: -7 right, -6 left
    public int optionsKey = -7;
    public byte[] levelCodes;
    public String[] levelNames;
    public String[] labels;
    public byte[] labelFonts;
    // Signals from the game to its listener, never shown: level loaded, level complete, game over.
    public Command nextCommand = new Command("", Command.SCREEN, 1);
    public Command finishCommand = new Command("", Command.SCREEN, 1);
    public Command exitCommand = new Command("", Command.SCREEN, 1);

    private int state;
    private Object data;
    private int frame;
    private int elapsed;
    private Timer timer;
    private Random generator = new Random();

    public MenuCanvas() {
    }

    /**
     * data is {Image[] images, int[] delays, Integer first frame, Integer duration} for the
     * splash, null for the high-score screen and the Gauge for a loading state.
     */
    public MenuCanvas(MenuMidlet menu, int state, Object data) {
        this.menu = menu;
        this.state = state;
        this.data = data;
        if (state == STATE_SPLASH) {
            // Every frame change is timed at once; each runs run() on the event thread.
            Object[] splash = (Object[]) data;
            frame = ((Integer) splash[2]).intValue();
            timer = new Timer();
            int time = 0;
            for (int i = frame; time < ((Integer) splash[3]).intValue(); i = (i + 1) % ((Image[]) splash[0]).length) {
                time += ((int[]) splash[1])[i];
                timer.schedule(new TimerTask() {
                    public void run() {
                        menu.display.callSerially(MenuCanvas.this);
                    }
                }, time);
            }
        }
    }  // </init>

    public void run() {
        if (state == STATE_SPLASH) {
            // the shown frame's delay is over: show the next one, or leave once duration is over
            Object[] splash = (Object[]) data;
            elapsed += ((int[]) splash[1])[frame];
            if (elapsed >= ((Integer) splash[3]).intValue()) {
                menu.hideSplash();
                menu.showMainMenu();
            } else {
                frame = (frame + 1) % ((Image[]) splash[0]).length;
                repaint();
            }
        } else if (state == STATE_INIT) {
            menu.loadResources((Gauge) data);
        } else if (state == STATE_NEW_GAME) {
            // the difficulty chosen in the list
            menu.canvas.startLevel(menu.selectedDifficulty, (Gauge) data);
        } else if (state == STATE_LOAD_GAME) {
            menu.canvas.loadState(menu.readRecord("Save"), (Gauge) data);
        } else if (state == STATE_RESUME) {
            menu.canvas.loadLevel((Gauge) data);
        } else if (state == STATE_SAVE_GAME) {
            menu.writeRecord("Save", menu.canvas.saveState((Gauge) data));
            if (menu.indexOf(menu.mainMenuItems, menu.texts[1]) == -1) {
                menu.mainMenuItems = menu.insertItem(menu.mainMenuItems, menu.texts[1], 0);
            }
            menu.hideLoading();
            menu.showMainMenu();
        }
    }  // </run>

    protected void paint(Graphics g) {
        if (state == STATE_SPLASH && data != null) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
            Image image = ((Image[]) ((Object[]) data)[0])[frame];
            if (image != null) g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        } else if (state == STATE_HIGH_SCORE) {
            menu.paintHighScore(g);
        }
    }  // </paint>

    public void keyPressed(int keyCode) {
        if (state == STATE_HIGH_SCORE) {
            menu.hideHighScore();
            menu.showMainMenu();
        } else if (keyCode == optionsKey && isPlaying()) {
            menu.showSettings();
        }
    }  // </keyPressed>

    /**
     * True while a game is on, so that the Options soft key opens the in-game menu. The game
     * overrides it.
     */
    public boolean isPlaying() {
        return this == menu.canvas;
    }

    // Hooks for the game, called by the loading states and at game over.
    public void startLevel(int difficulty, Gauge gauge) {
    }

    public void loadState(byte[] data, Gauge gauge) {
    }

    public byte[] saveState(Gauge gauge) {
        return null;
    }

    public void loadLevel(Gauge gauge) {
    }

    public void saveProgress() {
    }

    public void clearSlot() {
    }

    /**
     * Layout of /labels: an unsigned-byte count, then per label a font code byte and a UTF
     * string.
     */
    public void loadAssets(Gauge g) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/labels"));
            labels = new String[in.readUnsignedByte()];
            labelFonts = new byte[labels.length];
            for (int i = 0; i < labels.length; i++) {
                labelFonts[i] = in.readByte();
                labels[i] = in.readUTF();
            }
            in.close();
            g.setValue(80);
        } catch (Exception e) { e.printStackTrace(); }
    }  // </loadAssets>

    /**
     * The code holds MIDP's own face, style and size bits OR-ed together.
     */
    public Font labelFont(int code) {
        return Font.getFont(code & 96, code & 7, code & 24);
    }

    public void playSound(Sound sound) {
        if (soundOn) sound.play(1);
    }

    public void vibrate(int frequency, int duration, boolean force) {
        if (vibrationOn || force) menu.display.vibrate(duration);
    }

    /**
     * The words of text in lines no wider than width; a longer word stands alone on its line.
     */
    public String[] wrapText(String text, Font font, int width) {
        Vector lines = new Vector();
        String line = null;
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf(' ', start);
            if (end == -1) end = text.length();
            String word = text.substring(start, end);
            if (line == null) {
                line = word;
            } else if (font.stringWidth(line + " " + word) > width) {
                lines.addElement(line);
                line = word;
            } else {
                line = line + " " + word;
            }
            start = end + 1;
        }
        if (line != null) lines.addElement(line);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }  // </wrapText>

    // 0 to n - 1
    public int random(int n) {
        return (generator.nextInt() >>> 1) % n;
    }

    public void dispose() {
        if (timer != null) timer.cancel();
        timer = null;
        data = null;
    }
}  // </MenuCanvas>
