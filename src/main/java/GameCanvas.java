/*
 * Runs a vertically scrolling shooter on a canvas. A GameLoop thread advances the world once per
 * tick of about 100 ms: it spawns map rows as the view climbs, moves and fires enemies, resolves
 * collisions and prunes objects that leave the view, then paints the frame into backBuffer, which
 * paint copies to the screen under frameLock. startLevel or loadState set the run's stats and call
 * loadLevel, which reads the numbered level resource, resets per-level state and passes
 * nextCommand to the listener; saveState writes the start-of-level snapshot back out. Key handlers
 * only set speeds and request flags that the loop reads on its next tick. World y grows upward,
 * and world row y appears at screen row getHeight() - (y - scrollY) inside a 63-pixel-wide
 * playfield, with the HUD to its right.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Its fields are shared between the event thread, which runs the key handlers and paint, and the
 * GameLoop thread, which updates and draws. Drawing into backBuffer and copying it out both hold
 * frameLock. resetState and freeImages synchronize on whatever string cheatBuffer references at
 * that moment.
 */
public class GameCanvas extends game.menu.MenuCanvas {

    //Enable/disable features
    private static final boolean enableSound = true;
    /**
     * Each switch is tested where its feature is used. enableShadows covers enemy shadows only,
     * because the player's shadow is drawn unconditionally. enableCheats gates the code matching
     * done while paused.
     */
    private static final boolean enableMusic = true;
    private static final boolean enableVibration = true;
    private static final boolean enableShadows = true;
    private static final boolean enableFlashes = true;
    private static final boolean enableCheats = true;

    //Flashy points for each enemy type
    int flashPoints[][] = {
        //XL x, y,   x, y,  x,  y
            {2, -7, 15, -7},
            {},
            {4, -8},
            {4, -8},
            {},
            {},
            {},
            {},
        };

    //Flashy points for the boss, per boss image
    int bossFlashPoints[][] = {
            {2, 0, 6, 0, 20, 0, 24, 0},
            {8, -7, 8, -3, 9, -3, 26, -3, 27, -3, 31, -7},
            {},
            {2, 0, 6, 0, 11, 0, 15, 0, 29, 0, 33, 0, 38, 0, 42, 0},
        };

    //Flash animation counter
    int frameTick;

    //Flashy points for specially-rotated enemies
    int altFlashPoints[][] = {
            {4, -7, 13, -7},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
        };

    private static final int BOSS_PHASES = 3;

    //Size of a tile, in pixels
    private static final int TILE_SIZE = 9;

    //HUD score panel digits
    private static final int HUD_DIGITS = 7;

    /**
     * Only sets the starting weaponLevel of 2 in resetState. Pickups, the level loadout and a
     * cheat raise weaponLevel with no upper bound, and each level adds one damage to every player
     * shot.
     */
    private static final int MAX_WEAPON_LEVEL = 3;

    private static final int DEATH_DELAY = 7;

    //Health restored by a pickup
    private static final int BASE_HEALTH = 10;

    private static final int START_AMMO = 20;

    //Base movement speed
    private static final int MIN_SPEED = 1;

    private static final int LIVES_MAX = 5;

    //Maximum health
    private static final int HEALTH_MAX = 100;

    //Score before an extra life is awarded, then again after
    private static final int EXTRA_LIFE_SCORE = 5000;

    //Enemy movement and fire flags (can be added)
    private static final int MOVE_NONE = 0;
    /**
     * The flags are bits of Enemy.type, taken from the first value of a spawn record. When
     * choosing a shot, FIRE_AIMED wins over FIRE_RANDOM. A shooter with only FIRE_STRAIGHT keeps
     * the default velocity of 0, -1, so its shots sink one world pixel a tick, which is two on
     * screen once the one-pixel scroll is counted.
     */
    private static final int FIRE_STRAIGHT = 1; //fire straight down
    private static final int MOVE_SLOW = 2; //slow down
    /**
     * Air enemies with this flag re-aim at the player every tenth tick, using animTick. Ground
     * enemies with it are left where they are and scroll away with the map.
     */
    private static final int MOVE_CHASE = 4; //follow player destination
    private static final int FIRE_AIMED = 8; //fire at player
    /**
     * Patrolling enemies move 2 pixels a tick sideways and turn when x drops below 2 or passes the
     * right limit. They pick a random side while dx is still zero.
     */
    private static final int MOVE_PATROL_X = 16; //move back and forth
    /**
     * Swinging enemies oscillate around the x they had on their first swing tick. That x is stored
     * in dy, whose sign flips every tick.
     */
    private static final int MOVE_SWING = 32; //swing sideways
    private static final int FIRE_RANDOM = 64; //fire in random directions
    /**
     * In the ground list this makes y fall by one on odd scroll values, where the default raises
     * it. In the air list it takes the same one-pixel drop per tick as the default.
     */
    private static final int MOVE_REVERSE = 128; //move up instead of down
    private static final int MOVE_BOUNCE = 256;

    //Pickup types
    private static final int ITEM_BONUS = 0;
    /**
     * Pickup kinds double as the column in pickupImage: drawing shifts the strip left by kind *
     * TILE_SIZE, so kind 4 shows pixels 36 to 44.
     */
    private static final int ITEM_WEAPON_A = 1;
    private static final int ITEM_WEAPON_B = 2;
    private static final int ITEM_WEAPON_C = 3;
    private static final int ITEM_HEAL = 4;
    private static final int ITEM_SHIELD = 5;
    private static final int ITEM_BLAST = 6;
    /**
     * Each ITEM_SMART_BOMBS pickup adds five to smartBombs.
     */
    private static final int ITEM_SMART_BOMBS = 7;
        
    //Used for cheat code entry
    private static final String[] cheatCodes = {"27667", "44039", "76278", "68584", "53448"};
    /**
     * Holds the last five characters typed while paused. Starting it at five characters keeps
     * substring(length - 5) valid on the first key, since the length is then 6. The string it
     * references at the moment is also the monitor used by resetState and freeImages.
     */
    String cheatBuffer = "00000";

    //Command with an empty label
    public static final Command emptyCommand = new Command("", Command.SCREEN, 1);

    //Pattern for player's standard weapons
    //  velocityX, velocityY,  offsetX
    int weaponPatterns[][] = {
            {0, 7, 0},
            {0, 7, 3, 0, 7, -4},
            {-1, 5, -3, 1, 5, 2, 0, 7, 0},
        };

    //Timing variables
    long frameStartTime;
    /**
     * Measured at the end of paintWorld as the time the frame took to draw. Enemy and boss flash
     * points are drawn only while it is under 100 ms.
     */
    long frameTimeMs;

    /*
        Game operation variables
    */

    //Difficulty
    int difficulty;

    //Current level
    int level;

    //Number of lives
    int lives;

    //Saved player score and life count
    int savedScore;
    /**
     * Copied from score, lives and nextLifeScore each time loadLevel starts. saveState writes
     * these copies rather than the live values.
     */
    int savedLives;
    int savedNextLifeScore;

    //Line position in the map data
    short lastRow;

    //Position of the player on the playfield
    int playerX;
    /**
     * playerY is the top edge of the 9-by-9 player box in world coordinates. The loop keeps it
     * between scrollY + 9 and scrollY + getHeight(), which puts the whole box on screen.
     */
    int playerY;

    //Vertical scrolling value
    int scrollY;

    //Movement direction for the player
    int playerDX;
    /**
     * The key handlers set these to 3, -3 or 0. The loop adds playerDY to a base climb of one
     * pixel, so holding up moves 4 world pixels a tick and holding down moves -2, against a view
     * that scrolls 1.
     */
    int playerDY;

    //Counter for player's shots
    int fireCooldown;

    //Tick counter used to re-aim chasing enemies
    int animTick;

    //Random range for the delay between enemy shots
    int randomRange;

    //Status counters
    int health;
    /**
     * While it is above zero, bombs keep chaining past their third blast. The first landing of
     * each drop uses one up.
     */
    int smartBombs;
    /**
     * Index into weaponPatterns, from 0 to 2. Pickups of ITEM_WEAPON_A, B and C set it to 0, 1 and
     * 2.
     */
    int weaponType;
    /**
     * Becomes the damage of every player shot, carried in the shot sprite's hp.
     */
    int weaponLevel;
    /**
     * Above zero it counts down by one per tick. Damage applies only when it is exactly zero, and
     * only positive values are decremented, so the cheat's value of -10 lasts until resetState
     * clears it.
     */
    int invulnTimer;
    /**
     * Number of kind-5 spawn records copied under the boss. resetState sets it back to zero.
     */
    int bossPartCount;

    //Boss variables
    int bossTimer;
    /**
     * Kept out of enemyList, so shots never hit it directly. Its nextEnemy chain holds a fresh
     * Enemy for each kind-5 spawn record. Once the live enemy at a copy's position spawns, that
     * copy's prevEnemy is pointed at the live enemyList member.
     */
    Enemy boss;
    /**
     * Read from the level resource. Odd values add the sideways sweeps and values above 1 add the
     * vertical drift and climb; zero leaves the boss holding still on screen.
     */
    int bossPattern;
    /**
     * Recomputed each tick as boss.hp plus the hp of every linked part. It is held at 1000 while
     * any part has not yet spawned.
     */
    int bossHealth;

    //Player death animation timers
    int deathTimer;
    /**
     * Ticks left before deathTimer steps again, or before the respawn once deathTimer has reached
     * zero.
     */
    int deathSubTimer;

    //Score required for next extra life
    int nextLifeScore;

    //Graphics information
    short enemySize[][] = { {18, 9, 0}, {9, 9, 18}, {9, 9, 27}, {9, 9, 36}, {9, 9, 45}, {9, 9, 45}, {9, 18, 45}, {9, 27, 54} };
    /**
     * Chooses the resource /b<n>.png and the bossFlashPoints row n - 1. Zero means the level loads
     * no boss image.
     */
    int bossImageNumber;

    //Game state flags
    boolean clearScreen;
    /**
     * Set by showNotify and loadLevel, so the next paint fills the whole screen white before
     * copying backBuffer.
     */
    boolean needsRedraw;
    boolean levelComplete;
    /**
     * Set when loadLevel cannot read a level. The loop then stops updating, paintWorld skips all
     * drawing, and the ending screen left in backBuffer stays up until a key is pressed.
     */
    boolean gameOver;
    /**
     * Set when health reaches zero. The loop then freezes the player and runs the death countdown.
     */
    boolean playerDead;
    /**
     * Gates both the loop's work and refresh. loadLevel sets it before reading the level resource.
     */
    boolean running;
    /**
     * Set by a cheat. On the next tick every air enemy takes 5 damage, with one burst per 9-pixel
     * cell.
     */
    boolean bombRequested;
    /**
     * Set by the fire key. The next tick drops one bomb and clears the flag.
     */
    boolean fireRequested;
    /**
     * Cleared by hideNotify and at the end of a level. GameLoop leaves its outer loop when it sees
     * false.
     */
    boolean threadRunning;

    //Image data
    Image optionsImage;
    Image playerImage;
    Image enemyImage;
    /**
     * Two explosion strips, indexed by the sprite's dx. Ground shot bursts use entry 1 and every
     * other burst uses entry 0.
     */
    Image explosionImages[];
    /**
     * Off-screen frame the size of the canvas. Every frame is drawn into it through backGraphics
     * and copied to the screen whole.
     */
    Image backBuffer;
    Image shotImage;
    Image enemyShotImage;
    Image pickupImage;
    Image shieldImage;
    /**
     * Digit strip with one 4-pixel-wide digit per column, so digit d is shown by clipping to 4
     * pixels and shifting the image left by 4 * d.
     */
    Image hudDigits;
    Image bossImage;
    Image waterImage;
    Image landImage;
    Image cloudImage;
    /**
     * Its frames are square, as wide as the image is tall, and are picked by how far the bomb's
     * countdown has run.
     */
    Image bombImage;
    Image groundShotImage;
    Image shadowImage;

    //Graphics object for the back buffer
    Graphics backGraphics;

    //Sounds
    Sound levelCompleteSound = new Sound(new byte[] {2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 27, 24, 70, 4, -32, 86, 5, -96, 98, 0, 0}, Sound.FORMAT_TONE);
    /**
     * Each Sound is built once, when the canvas is created, from a fixed tone-format byte
     * sequence. It is only passed to playSound, and only when enableSound is on.
     */
    Sound deathSound = new Sound(new byte[] {2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 27, 24, 98, 5, -96, 86, 4, -32, 70, 0, 0}, Sound.FORMAT_TONE);
    Sound bossDeathSound = new Sound(new byte[] {2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 27, 24, 70, 5, 96, 98, 10, 35, 4, -106, -126, -120, -80, 0, 0}, Sound.FORMAT_TONE);
    Sound pickupSound = new Sound(new byte[] {2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 8, -39, 116, -100, -128, 0}, Sound.FORMAT_TONE);
    Sound hurtSound = new Sound(new byte[] {2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 8, -39, 116, 26, -128, 0}, Sound.FORMAT_TONE);

    //Lock for drawing the back buffer
    Object frameLock = new Object();

    //Level data structures
    byte mapGrid[][];
    /**
     * spawnData rows hold {type flags, kind, column, row} and pickupData rows hold {kind, column,
     * row}. The loop spawns an entry when its row becomes the one just above the view. mapGrid is
     * indexed [column][row].
     */
    short spawnData[][], pickupData[][];

    //Sprite and enemy data structures
    Enemy enemyList, groundEnemies;

    /**
     * Scratch pointers: cursor and cursorList walk lists while drawing, and tmpEnemy and tmpSprite
     * walk them while updating. None of them carries state from one use to the next.
     */
    Enemy cursor, tmpEnemy;

    /**
     * Each list is doubly linked through prev and next, with its head kept in the field. New nodes
     * are pushed at the head. Removal unlinks a node in place but leaves the node's own next
     * untouched, so the walk can step on from it.
     */
    Sprite playerShots, enemyShots, explosions, pickups, tmpSprite, cursorList, clouds, landSprites, bombs, debris, groundShots;

    //Starts the game loop or redraws the menu
    public void showNotify() {
        // Requests a white clear of the whole screen on the next paint, wiping whatever was shown
        // before.
        needsRedraw = true;

        try {
            // Sleeps 200 ms before starting or redrawing; an interruption is ignored.
            Thread.sleep(200);
        } catch (Exception e) {
        }

        if (!paused) { //In-game
            // threadRunning keeps a second loop from starting if the canvas is shown again while
            // one is still running.
            if (!threadRunning) {
                threadRunning = true;

                // GameLoop is a Thread but is started as the Runnable of a new Thread, so its run
                // method executes once, on that wrapper.
                new Thread(new GameLoop()).start();
            }
        } else { //Menu
            // While paused this draws one frame into backBuffer and requests a repaint, so the
            // pause label appears. refresh does nothing unless running is set.
            refresh(null);
        }
    }

    //Stops the game loop and the player's movement
    public void hideNotify() {
        // Clearing threadRunning ends GameLoop's outer loop at its next check. Zeroing the speeds
        // keeps a direction held when the canvas was hidden from carrying on after it returns.
        threadRunning = false;
        playerDX = 0;
        playerDY = 0;
    }

    //Reset level-related state
    public void resetState() {
        synchronized(cheatBuffer) {
            if (backBuffer != null) {
                // Puts the player at column 3, one tile above the bottom of the view, but only
                // once the back buffer exists; otherwise the old position stands.
                playerX = TILE_SIZE * 3;
                playerY = TILE_SIZE;
            }

            scrollY = 0;
            playerDX = 0;
            playerDY = 0;
            // scrollY 0 together with lastRow 0 restarts scrolling and row spawning from the start
            // of the map, so a respawn replays the level from its beginning.
            lastRow = 0;
            health = HEALTH_MAX;
            fireCooldown = 0;
            animTick = 0;
            weaponType = 0;
            // The starting weapon is type 0 at level 2, before the level's row-0 pickups adjust
            // it.
            weaponLevel = MAX_WEAPON_LEVEL - 1;
            // Default spread of enemy fire timers. loadLevel sets it again from the level number
            // after calling this.
            randomRange = 20;
            invulnTimer = 0;
            deathSubTimer = 0;
            bossTimer = 0;
            bossPartCount = 0;
            smartBombs = 0;
            clearScreen = false;
            levelComplete = false;
            gameOver = false;
            playerDead = false;
            // Dropping the list heads frees every node. Clouds are not cleared here; loadLevel and
            // the death respawn rebuild them.
            enemyList = null;
            groundEnemies = null;
            debris = null;
            groundShots = null;
            playerShots = null;
            landSprites = null;
            bombs = null;
            enemyShots = null;
            explosions = null;
            pickups = null;
            boss = null;
            tmpSprite = null;
            cursorList = null;
            tmpEnemy = null;
            cursor = null;
            System.gc();
        }
    }

    //Loads the game from a record store record
    public void loadState(byte data[], Gauge loadGauge) {
        // Any read or load failure is caught and ignored, leaving whichever fields were already
        // set.
        try {
            ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
            DataInputStream dataIn = new DataInputStream(byteIn);

            // Reads the fields in the order saveState writes them.
            difficulty = dataIn.readByte();
            // Minus one because loadLevel increments level before opening its resource: a save at
            // level 3 reads back as 2 and then loads /3.
            level = dataIn.readUnsignedByte() - 1;
            lives = dataIn.readUnsignedByte();
            score = dataIn.readInt();
            nextLifeScore = dataIn.readInt();

            dataIn.close();
            byteIn.close();

            // Null here makes loadLevel reload all shared images, which saveState freed after
            // writing.
            optionsImage = null;

            loadLevel(loadGauge);
        } catch (Exception e) {
        }
    }

    //Free heavy resources
    public void freeImages() {
        //Waits for a running reset to finish
        synchronized(cheatBuffer) {
            lives += 0;
        }

        // Dropping backBuffer together with optionsImage makes the next loadLevel recreate the
        // buffer and reload every image.
        backBuffer = null;
        waterImage = null;
        backGraphics = null;
        bossImage = null;
        optionsImage = null;
        playerImage = null;
        enemyImage = null;
        explosionImages = null;
        shotImage = null;
        enemyShotImage = null;
        pickupImage = null;
        shieldImage = null;
        hudDigits = null;
        shadowImage = null;
        landImage = null;
        cloudImage = null;
        bombImage = null;
        groundShotImage = null;
        System.gc();

        try {
            // Pauses half a second after requesting garbage collection.
            Thread.sleep(500);
        } catch (Exception e) {
        }
    }

    //Called by the system to update the screen
    protected void paint(Graphics g) {
        //Need to clear the screen
        if (needsRedraw) {
            //Clear the entire screen to white
            g.setColor(0x00FFFFFF);
            g.fillRect(0, 0, getWidth(), getHeight());

            needsRedraw = false;
        }

        // After the optional clear, copies the finished back buffer to the screen.
        refresh(g);
    }

    //Fill the canvas with graphics
    private void refresh(Graphics g) {
        // Both paths do nothing until loadLevel has set running.
        if (running) {
            if (g == null) { //Force MIDP paint
                // Requests a repaint, then renders the next frame into the back buffer while
                // holding frameLock. paint takes the same lock, so its copy waits until this frame
                // is complete instead of showing it half drawn.
                repaint();

                synchronized (frameLock) {
                    paintWorld(backGraphics);
                }
            } else { //Draw back buffer
                synchronized (frameLock) {
                    // Copies the whole back buffer at the origin, under the same lock the renderer
                    // holds.
                    g.drawImage(backBuffer, 0, 0, 0);
                }
            }

        }
    }

    //Show the level in a single frame of animation
    protected void paintWorld(Graphics g) {
        //Get current time in frame
        long ctime = System.currentTimeMillis();

        // frameTick runs 1, 2, 3, 0 and repeats, because reaching 4 sets the tested bit and resets
        // it. Flash points use value 0 for their left pixel and 2 for their right pixel, so they
        // blink between the two.
        if ((++frameTick & 4) != 0) {
            frameTick = 0;
        }

        //Only draw graphics if the game is running
        if (!gameOver) {
            //Only draw the playfield
            g.setClip(0, 0, 63, backBuffer.getHeight());

            int ycoord_min, ycoord_max;

            // Map row at the bottom edge of the view. Pickups are drawn only while this row still
            // lies inside the map; the upper bound below is clamped to the map's row count.
            ycoord_min = scrollY / TILE_SIZE;
            ycoord_max = Math.min((scrollY + getHeight() + TILE_SIZE) / TILE_SIZE, mapGrid[0].length);

            //Draw water texture and land
            g.drawImage(waterImage, 0, (scrollY >> 1) % waterImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            // The water layer moves at half the scroll speed, and a second copy drawn one image
            // height higher fills the gap. For example, height 40 and scrollY 100 give offsets 10
            // and -30.
            g.drawImage(waterImage, 0, (scrollY >> 1) % waterImage.getHeight() - waterImage.getHeight(), Graphics.TOP | Graphics.LEFT);

            // Land tiles are drawn right after the water, below every other layer.
            cursorList = landSprites;
            while (cursorList != null) {
                // Land sprites climb one world pixel every other tick, so on screen they drift
                // down at half speed, matching the water.
                g.drawImage(landImage, cursorList.x, getHeight() - (cursorList.y - scrollY), Graphics.TOP | Graphics.LEFT);

                cursorList = cursorList.next;
            }

            //Draw ground enemies
            cursor = groundEnemies;
            // enemySize[kind] is {width, height, x of the kind's column in enemyImage}. Clipping
            // to that box and shifting the strip left by that x shows only the kind's cell.
            while (cursor != null) {
                g.setClip(cursor.x, getHeight() - (cursor.y - scrollY), enemySize[cursor.kind][0], enemySize[cursor.kind][1]);

                // Kind 6 is drawn 9 pixels higher, so its clip shows the strip from its second
                // 9-pixel row downward.
                g.drawImage(enemyImage, cursor.x - enemySize[cursor.kind][2], getHeight() - (cursor.y - scrollY) - ((cursor.kind == 6) ? 9 : 0), Graphics.TOP | Graphics.LEFT);

                cursor = cursor.nextEnemy;
            }

            //Draw shadows for enemies
            cursor = enemyList;
            // Shadows are drawn before debris, clouds and the air enemies, so the enemy sprites
            // cover them.
            while (cursor != null) {
                if (cursor.kind != 5 && enableShadows) {
                    // Shadows use shadowImage, shifted 9 px right and 4 px up on screen. Kind 5
                    // parts cast none.
                    g.setClip(cursor.x + TILE_SIZE, getHeight() - (cursor.y - scrollY) - 4, enemySize[cursor.kind][0], enemySize[cursor.kind][1]);

                    g.drawImage(shadowImage, cursor.x - enemySize[cursor.kind][2] + TILE_SIZE, getHeight() - (cursor.y - scrollY) - 4, Graphics.TOP | Graphics.LEFT);
                }

                cursor = cursor.nextEnemy;
            }

            //Draw shadows for player
            if (!playerDead || deathTimer != 0) {
                // The player's shadow is the 9-by-9 cell at x 45 of shadowImage, taken from
                // enemySize[5][2], with the same offset as the enemy shadows. It shows until the
                // death countdown ends.
                g.setClip(playerX + TILE_SIZE, getHeight() - (playerY - scrollY) - 4, TILE_SIZE, TILE_SIZE);

                g.drawImage(shadowImage, playerX - enemySize[5][2] + TILE_SIZE, getHeight() - (playerY - scrollY) - 4, Graphics.TOP | Graphics.LEFT);
            }

            //Draw debris
            cursorList = debris;
            // Debris comes from bomb blasts and bombed ground enemies. It is drawn below bombs and
            // clouds, so it reads as lying on the ground.
            while (cursorList != null) {
                g.setClip(cursorList.x - 4, getHeight() - (cursorList.y - scrollY) - 4, TILE_SIZE, TILE_SIZE);

                // The frame is kind, which counts down toward 0; each frame is a 9-pixel column of
                // explosionImages[dx], centred on x, y by the 4-pixel shift.
                g.drawImage(explosionImages[cursorList.dx], cursorList.x - cursorList.kind * TILE_SIZE - 4, getHeight() - (cursorList.y - scrollY) - 4, Graphics.TOP | Graphics.LEFT);

                cursorList = cursorList.next;
            }

            //Draw bombs
            cursorList = bombs;
            while (cursorList != null) {
                g.setClip(cursorList.x, getHeight() - (cursorList.y - scrollY), bombImage.getHeight(), bombImage.getHeight());

                // The bomb frame is (20 - countdown - 1) / 6: countdown 20 to 14 shows frame 0, 13
                // to 8 frame 1, 7 to 2 frame 2, and 1 frame 3. The low byte is masked so chained
                // blasts with higher stage bits still index correctly.
                g.drawImage(bombImage, cursorList.x - ((20 - (cursorList.kind & 0xFF) - 1) / 6) * bombImage.getHeight(), getHeight() - (cursorList.y - scrollY), Graphics.TOP | Graphics.LEFT);

                cursorList = cursorList.next;
            }

            //Draw ground enemy shots
            cursorList = groundShots;
            // Ground shots are centred on x, y: both the clip and the image are pulled back by
            // half the frame size, which equals the image height.
            while (cursorList != null) {
                g.setClip(cursorList.x - (groundShotImage.getHeight() >> 1), getHeight() - (cursorList.y + (groundShotImage.getHeight() >> 1) - scrollY), groundShotImage.getHeight(), groundShotImage.getHeight());

                // Ground shot frame follows age: ages 0 to 7 show frame 0, 8 to 13 frame 1, and 14
                // to 19 frame 2.
                g.drawImage(groundShotImage, cursorList.x - ((cursorList.hp - 2) / 6) * groundShotImage.getHeight() - (groundShotImage.getHeight() >> 1), getHeight() - (cursorList.y - scrollY) - (groundShotImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);

                cursorList = cursorList.next;
            }

            // Restores the full playfield clip after the per-sprite clips.
            g.setClip(0, 0, 63, backBuffer.getHeight());

            //Draw background clouds
            cursorList = clouds;
            // Clouds stay fixed in the world, so they scroll at full speed, faster than the water
            // and land, and are drawn over the ground layers.
            while (cursorList != null) {
                g.drawImage(cloudImage, cursorList.x - (cursorList.kind * TILE_SIZE), getHeight() - (cursorList.y - scrollY), Graphics.TOP | Graphics.LEFT);

                cursorList = cursorList.next;
            }

            //Draw pickups
            if (ycoord_min < mapGrid[0].length) {
                // Pickups are fixed in the world, so they slide down the screen one pixel per
                // tick.
                cursorList = pickups;
                while (cursorList != null) {
                    g.setClip(cursorList.x, getHeight() - (cursorList.y - scrollY), TILE_SIZE, TILE_SIZE);

                    // kind selects the 9-pixel column of pickupImage.
                    g.drawImage(pickupImage, cursorList.x - cursorList.kind * TILE_SIZE, getHeight() - (cursorList.y - scrollY), Graphics.TOP | Graphics.LEFT);

                    cursorList = cursorList.next;
                }
            }

            g.setClip(0, 0, 63, getHeight());

            //Draw the boss
            if (boss != null) {
                // Draws the image so its bottom edge sits 9 pixels below boss.y's screen row. That
                // makes boss.y the top of the image's lowest tile, the same convention enemies use
                // for y.
                g.drawImage(bossImage, boss.x, getHeight() - (boss.y - scrollY) - bossImage.getHeight() + TILE_SIZE, Graphics.TOP | Graphics.LEFT);
            }

                //Draw boss flash points
                g.setColor(0x00FFFFFF);
                if (boss != null && enableFlashes) {
                    // Flashes are skipped when the last frame took 100 ms or more to draw, and
                    // only the even frameTick values draw anything.
                    if (frameTick % 2 == 0 && frameTimeMs < 100) {
                        // bossFlashPoints holds x, y pairs measured from the image's left and top
                        // edges. y is subtracted, so a y of -7 lands 7 pixels below the top edge.
                        for(int pt=0;pt<bossFlashPoints[bossImageNumber-1].length;pt+=2) {
                            // Each point is a one-pixel line, one pixel left of its x on frameTick
                            // 0 and one pixel right on frameTick 2.
                            if (frameTick == 0) {g.drawLine(boss.x + bossFlashPoints[bossImageNumber-1][pt] - 1, getHeight() - (boss.y - scrollY) - bossFlashPoints[bossImageNumber-1][pt+1] - bossImage.getHeight() + TILE_SIZE, boss.x + bossFlashPoints[bossImageNumber-1][pt] - 1, getHeight() - (boss.y - scrollY) - bossFlashPoints[bossImageNumber-1][pt+1] - bossImage.getHeight() + TILE_SIZE);}
                            else
                            if (frameTick == 2) {g.drawLine(boss.x + bossFlashPoints[bossImageNumber-1][pt] + 1, getHeight() - (boss.y - scrollY) - bossFlashPoints[bossImageNumber-1][pt+1] - bossImage.getHeight() + TILE_SIZE, boss.x + bossFlashPoints[bossImageNumber-1][pt] + 1, getHeight() - (boss.y - scrollY) - bossFlashPoints[bossImageNumber-1][pt+1] - bossImage.getHeight() + TILE_SIZE);}
                        }
                    }
                }

            //Draw large and SM enemies
            cursor = enemyList;
            // Kind 5 enemies are never drawn here; the boss image stands in for them.
            while (cursor != null) {
                if (cursor.kind != 5) {
                    g.setClip(cursor.x, getHeight() - (cursor.y - scrollY), enemySize[cursor.kind][0], enemySize[cursor.kind][1]);
                    // frame selects one of three 9-pixel rows by shifting the strip up by frame *
                    // 9: 0 when moving left, 1 when still and 2 when moving right.
                    g.drawImage(enemyImage, cursor.x - enemySize[cursor.kind][2], getHeight() - (cursor.y - scrollY) - (cursor.frame * 9), Graphics.TOP | Graphics.LEFT);

                    //Draw flash points
                    if (enableFlashes) {
                        if (frameTick % 2 == 0 && frameTimeMs < 100) {
                            // Point pairs are x, y offsets from the enemy's top-left, with y
                            // subtracted. Kind 0 uses altFlashPoints instead while it has sideways
                            // speed.
                            for(int pt=0;pt<flashPoints[cursor.kind].length;pt+=2) {
                                if (cursor.kind == 0 && cursor.dx != 0) {
                                    if (frameTick == 0) {g.drawLine(cursor.x + altFlashPoints[cursor.kind][pt] - 1, getHeight() - (cursor.y - scrollY) - altFlashPoints[cursor.kind][pt+1], cursor.x + altFlashPoints[cursor.kind][pt] - 1, getHeight() - (cursor.y - scrollY) - altFlashPoints[cursor.kind][pt+1]);}
                                    else
                                    if (frameTick == 2) {g.drawLine(cursor.x + altFlashPoints[cursor.kind][pt] + 1, getHeight() - (cursor.y - scrollY) - altFlashPoints[cursor.kind][pt+1], cursor.x + altFlashPoints[cursor.kind][pt] + 1, getHeight() - (cursor.y - scrollY) - altFlashPoints[cursor.kind][pt+1]);}
                                }
                                else {
                                    if (frameTick == 0) {g.drawLine(cursor.x + flashPoints[cursor.kind][pt] - 1, getHeight() - (cursor.y - scrollY) - flashPoints[cursor.kind][pt+1], cursor.x + flashPoints[cursor.kind][pt] - 1, getHeight() - (cursor.y - scrollY) - flashPoints[cursor.kind][pt+1]);}
                                    else
                                    if (frameTick == 2) {g.drawLine(cursor.x + flashPoints[cursor.kind][pt] + 1, getHeight() - (cursor.y - scrollY) - flashPoints[cursor.kind][pt+1], cursor.x + flashPoints[cursor.kind][pt] + 1, getHeight() - (cursor.y - scrollY) - flashPoints[cursor.kind][pt+1]);}
                                }
                            }
                        }
                    }
                }
                cursor = cursor.nextEnemy;
            }

            g.setClip(0, 0, 63, getHeight());
            
            //Draw player's ammo
            cursorList = playerShots;
            // Player shots are drawn centred on their x, y.
            while (cursorList != null) {
                g.drawImage(shotImage, cursorList.x, getHeight() - (cursorList.y - scrollY), Graphics.HCENTER | Graphics.VCENTER);

                cursorList = cursorList.next;
            }

            //Draw the player
            if (!playerDead || deathTimer != 0) {
                g.setClip(playerX, getHeight() - (playerY - scrollY), 9, 9);
                // Player frames are 9 pixels apart and chosen by playerDX: -3 shows the cell at 0,
                // 0 shows the cell at 9, and 3 shows the cell at 18.
                g.drawImage(playerImage, playerX - 9 - (playerDX * 9 / 3), getHeight() - (playerY - scrollY), Graphics.TOP | Graphics.LEFT);

                //Draw player's gun
                g.setClip(0, 0, 63, getHeight());
                g.setColor(0x00FFFFFF);
                if (enableFlashes) {
                    // The gun is a single white pixel on the player's top row, at x + 3 on
                    // frameTick 0 and x + 5 on frameTick 2. Unlike the enemy flashes, it ignores
                    // frame time.
                    if (frameTick == 0) {g.drawLine(playerX + (TILE_SIZE >> 1) - 1, getHeight() - (playerY - scrollY), playerX + (TILE_SIZE >> 1) - 1, getHeight() - (playerY - scrollY));}
                    else
                    if (frameTick == 2) {g.drawLine(playerX + (TILE_SIZE >> 1) + 1, getHeight() - (playerY - scrollY), playerX + (TILE_SIZE >> 1) + 1, getHeight() - (playerY - scrollY));}
                }

                //Draw player's shield
                if (invulnTimer != 0 && (invulnTimer > 20 || (invulnTimer % 2) == 0)) {
                    // Shown while invulnTimer is non-zero: steadily above 20, and on even values
                    // only during the last 20 ticks. The cheat's -10 is even, so it shows
                    // steadily.
                    g.drawImage(shieldImage, playerX - 1, getHeight() - (playerY - scrollY) - 1, Graphics.TOP | Graphics.LEFT);
                }
            }

            //Draw explosions
            cursorList = explosions;
            // Explosions come after the player, so they cover it during the death sequence.
            while (cursorList != null) {
                g.setClip(cursorList.x - 4, getHeight() - (cursorList.y - scrollY) - 4, TILE_SIZE, TILE_SIZE);

                g.drawImage(explosionImages[cursorList.dx], cursorList.x - cursorList.kind * TILE_SIZE - 4, getHeight() - (cursorList.y - scrollY) - 4, Graphics.TOP | Graphics.LEFT);

                cursorList = cursorList.next;
            }

            g.setClip(0, 0, 63, getHeight());

            //Draw enemy's ammo
            cursorList = enemyShots;
            while (cursorList != null) {
                // Enemy shots are drawn last in the playfield, centred on x, y and above the
                // explosions.
                g.drawImage(enemyShotImage, cursorList.x, getHeight() - (cursorList.y - scrollY), Graphics.HCENTER | Graphics.VCENTER);

                cursorList = cursorList.next;
            }

            //Boss health bars
            if (boss != null) {
                g.setColor(0x00FF2020);
                // Bar height is bossHealth scaled against boss.hp plus 5 per part, which is the
                // parts' starting hp. For example, boss.hp 200 with 4 parts gives 220, so
                // bossHealth 110 fills half the height. The 1000 used while parts are unspawned is
                // capped at full height.
                g.fillRect(0, 0, 2, Math.min((bossHealth * getHeight()) / (boss.hp + (bossPartCount * 5)), getHeight()));
                g.fillRect(61, 0, 2, Math.min((bossHealth * getHeight()) / (boss.hp + (bossPartCount * 5)), getHeight()));
            }

            //Clear screen in special cases
            if (clearScreen) {
                //Prevent repeats
                clearScreen = false;

                //Clear screen
                g.setColor(0x00FFFFFF);
                // Covers the playfield in white for one frame after a blast pickup or smart-bomb
                // cheat.
                g.fillRect(0, 0, 63, backBuffer.getHeight());
            }

            g.setClip(0, 0, getWidth(), getHeight());

            g.setColor(0x00FFFFFF);
            // Clears the HUD strip to the right of the 63-pixel playfield every frame.
            g.fillRect(63, 0, getWidth() - 63, getHeight());

            g.setClip(66, 22, 6, 6);
            // Shows a fixed 6-by-6 slice of hudDigits, its columns 40 to 45, at the top of the
            // HUD.
            g.drawImage(hudDigits, 31 - 5, 22, Graphics.TOP | Graphics.LEFT);

            g.setClip(67, 29, 4, 6);
            // Lives are shown as two stacked digits, tens at y 29 and units at y 36. For 12 lives
            // the strip shifts left 4 pixels for the tens and 8 for the units.
            g.drawImage(hudDigits, 67 - (((lives / 10) % 10) * 4), 29, Graphics.TOP | Graphics.LEFT);

            g.setClip(67, 36, 4, 6);
            g.drawImage(hudDigits, 67 - ((lives % 10) * 4), 36, Graphics.TOP | Graphics.LEFT);

            //Draw health meter
            g.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
            g.setColor(0);
            // Health meter frame, 52 pixels tall; the red fill grows up from its bottom.
            g.drawRect(76, 1, 6, 52);

            if (health > 0){
                g.setColor(0x00FF0000);
                // The fill is health / 2 + 1 pixels tall and ends at row 52. Health 100 fills rows
                // 2 to 52, and health 40 fills rows 32 to 52.
                g.fillRect(77, 2 - 1 + 51 - (health / 2), 5, (health / 2) + 1);
            }

            //Draw score
            int divisor = 1;
            // Seven digits, starting from the units: divisor grows tenfold each pass, and digit
            // dCount is drawn at y 3 + (6 - dCount) * 7. Units sit at y 45 and the millions digit
            // at y 3; digits above seven are not shown.
            for(int dCount=0;dCount<HUD_DIGITS;dCount++) {
                int digitValue = ((score / divisor) % 10) * 4;

                g.setClip(88, 3 + (6 - dCount) * 7, 4, 6);
                g.drawImage(hudDigits, 88 - digitValue, 3 + (6 - dCount) * 7, Graphics.TOP | Graphics.LEFT);

                divisor *= 10;
            }

            g.setClip(0, 0, getWidth(), getHeight());
            // optionsImage is pinned to the bottom-right corner, shifted one pixel right.
            g.drawImage(optionsImage, getWidth() - optionsImage.getWidth() + 1, getHeight() - optionsImage.getHeight(), Graphics.TOP | Graphics.LEFT);

            if (paused) {
                g.setColor(0);
                g.setFont(labelFont(labelFonts[0]));
                // Pause label, centred on the playfield's middle column at x 31.
                g.drawString(labels[0], 31, getHeight() >> 1, Graphics.HCENTER | Graphics.BASELINE);
            }

            //Draw 'game over' screen
            if (playerDead && lives == 0 && deathTimer == 0) {
                // The game-over label appears once the last life is lost and its explosion
                // countdown has finished.
                g.setColor(0);
                g.setFont(labelFont(labelFonts[1]));
                g.drawString(labels[1], 31, getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
            }

            if (levelComplete) {
                //Draw 'level complete' screen
                g.setColor(0);
                g.setFont(labelFont(labelFonts[2]));
                // The level label with its number and the second label meet one font height above
                // the screen's bottom edge, the first ending there and the second starting there.
                g.drawString(labels[2] + " " + level, 31, getHeight() - g.getFont().getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
                g.drawString(labels[3], 31, getHeight() - g.getFont().getHeight(), Graphics.HCENTER | Graphics.TOP);
            }
        }

        //Update frame time
        frameTimeMs = System.currentTimeMillis() - ctime;
    }

    //Returns true if in-game
    public boolean isPlaying() {
        // True only while the ending screen is not shown and the player is alive.
        return !gameOver && !playerDead;
    }

    //Handles input
    public void keyPressed(int keyCode) {
        // The base handler runs first for every key.
        super.keyPressed(keyCode);

        // On the ending screen any key leaves through exitCommand.
        if (gameOver) { //Press any key to exit
            listener.commandAction(exitCommand, this);
        } else if (playerDead) { //Press any key to restart
            // Keys are ignored until the death explosions end. After that, a key restarts at once
            // if lives remain, or exits if none do, without waiting for the loop's own timed
            // respawn.
            if (deathTimer == 0) {
                if (lives > 0) {
                    // Stops the loop, waits half a second, resets the level state and starts a new
                    // loop thread.
                    hideNotify();             //Freeze the game
                    try {Thread.sleep(500);} catch (Exception e) {}
                    resetState();             //Reset state
                    showNotify();             //Start it back up
                } else {
                    //Exit back to menu
                    listener.commandAction(exitCommand, this);
                }
            }
        } else {
            if (paused) { //Cheat codes can be entered from the menu
                if (enableCheats) {
                    //Update cheat buffer
                    cheatBuffer += (char)keyCode;
                    // Keeps the last five characters. Because the numeric keys' codes equal their
                    // digit characters, typing a five-digit code while paused leaves exactly that
                    // code in the buffer.
                    cheatBuffer = cheatBuffer.substring(cheatBuffer.length() - 5);

                    //See if it matches a cheat code
                    for(int cCount=0;cCount<cheatCodes.length;cCount++) {
                        // The index of the matching code picks the effect below. The break means
                        // only the first match runs.
                        if (cheatBuffer.compareTo(cheatCodes[cCount]) == 0) {
                            //Execute code
                            if (cCount == 0) { //Invincibility
                                // A negative invulnTimer is never counted down and blocks all
                                // damage, so invincibility lasts until resetState sets it back to
                                // 0.
                                invulnTimer = -10;
                            } else if (cCount == 1) { //Higher weapon level
                                // Level 5 makes each player shot deal 5 damage.
                                weaponLevel = 5;
                            } else if (cCount == 2) { //Bomb all enemies
                                bombRequested = true;
                            } else if (cCount == 3) { //Best weapon type
                                weaponType = 2;
                            } else if (cCount == 4) { //Level skip
                                levelComplete = true;
                                // Places the player past the exit line at scrollY + height + 9, so
                                // the level-end check fires on the next tick.
                                playerY = scrollY + getHeight() * 2 + TILE_SIZE;
                            }

                            //Cheat was successful
                            menu.setPaused(false);
                            // Unpauses and restarts the loop so the effect shows at once.
                            showNotify();

                            break;
                        }
                    }
                }
            }else {
                // Game actions are tried first. Keys without a game action fall back to the digit
                // keys 2, 4, 6, 8 and 5.
                if (getGameAction(keyCode) != 0) {
                    switch (getGameAction(keyCode)) {
                    case UP:
                        // Up and down set vertical speed and left and right set horizontal speed,
                        // each 3 pixels a tick. The axes are independent, so diagonals combine.
                        playerDY = MIN_SPEED * 3;
                        break;
                    case LEFT:
                        playerDX = -MIN_SPEED * 3;
                        break;
                    case RIGHT:
                        playerDX = MIN_SPEED * 3;
                        break;
                    case DOWN:
                        playerDY = -MIN_SPEED * 3;
                        break;
                    case FIRE:
                       // Fire drops a bomb; the guns fire on their own in the loop.
                       fireRequested = true;
                        break;
                    default:
                    }
                }else {
                    switch (keyCode) {
                    case '2':
                        playerDY = MIN_SPEED * 3;
                        break;
                    case '4':
                        playerDX = -MIN_SPEED * 3;
                        break;
                    case '6':
                        playerDX = MIN_SPEED * 3;
                        break;
                    case '8':
                        playerDY = -MIN_SPEED * 3;
                        break;
                    case '5':
                        // Key 5 drops a bomb only while the level is not complete.
                        if (!levelComplete) {
                            fireRequested = true;
                        }
                        break;
                    default:
                    }
                }
            }
        }
    }

    //Handles key-up events
    public void keyReleased(int keyCode) {
        // A release clears an axis only if it still holds that key's direction. Pressing left,
        // then right, then releasing left keeps the player moving right.
        if (getGameAction(keyCode) != 0) {
            switch (getGameAction(keyCode)) {
                case UP:
                    if (playerDY == MIN_SPEED * 3)
                        playerDY = 0;
                    break;
                case LEFT:
                    if (playerDX == -MIN_SPEED * 3)
                        playerDX = 0;
                    break;
                case RIGHT:
                    if (playerDX == MIN_SPEED * 3)
                        playerDX = 0;
                    break;
                case DOWN:
                    if (playerDY == -MIN_SPEED * 3)
                        playerDY = 0;
                    break;
                default:
            }
        }else {
            switch (keyCode) {
                case '2':
                    if (playerDY == MIN_SPEED * 3)
                        playerDY = 0;
                    break;
                case '4':
                    if (playerDX == -MIN_SPEED * 3)
                        playerDX = 0;
                    break;
                case '6':
                    if (playerDX == MIN_SPEED * 3)
                        playerDX = 0;
                    break;
                case '8':
                    if (playerDY == -MIN_SPEED * 3)
                        playerDY = 0;
                    break;
                default:
            }
        }
    }

    //Called to start the level loading
    public void startLevel(int difficulty, Gauge loadGauge) {
        //Set up level
        this.difficulty = difficulty;
        // Level 0 becomes 1 inside loadLevel. The run starts with 3 lives, and the first extra
        // life comes once the score passes 5000.
        this.level = 0;
        this.lives = 3;
        this.score = 0;
        // Null forces loadLevel to load the shared images.
        this.optionsImage = null;
        this.nextLifeScore = EXTRA_LIFE_SCORE;

        //Load first level
        loadLevel(loadGauge);
    }

    //Saves the game
    public byte[] saveState(Gauge saveGauge) {
        try {
            // The gauge steps to 50 before writing and to 100 after.
            saveGauge.setValue(50);

            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);

            // The record is difficulty byte, level byte, lives byte, score int, next-life int, and
            // loadState reads it in that same order. Level and lives keep only their low 8 bits.
            // The score, lives and next-life score written are those from the start of the level,
            // so a restore replays the level with what the player began it with.
            dataOut.writeByte(difficulty);
            dataOut.write(level);
            dataOut.write(savedLives);
            dataOut.writeInt(savedScore);
            dataOut.writeInt(savedNextLifeScore);

            dataOut.close();

            saveGauge.setValue(100);

            //Free images
            freeImages();

            //Return all saved bytes
            return byteOut.toByteArray();
        } catch (Exception e) {
        }

        // Null tells the caller that writing failed.
        return null;
    }

    //Loads data for the current level
    public void loadLevel(Gauge loadGauge) {
        // The gauge advances in steps from 10 to 100 as loading proceeds.
        loadGauge.setValue(10);

        //Initialize stats at the beginning of level
        savedScore = score;
        // These form the start-of-level snapshot that saveState writes.
        savedLives = lives;
        savedNextLifeScore = nextLifeScore;

        //Load default player and enemy images
        if (optionsImage == null) {
            // Shared images load only when optionsImage is null, so later levels reuse them. A
            // failure partway through leaves the remaining images null.
            try {
                optionsImage = Image.createImage("/options.png");
                explosionImages = new Image[2];
                explosionImages[0] = Image.createImage("/e.png");
                explosionImages[1] = Image.createImage("/f.png");
                loadGauge.setValue(20);
                loadGauge.setValue(30);
                enemyImage = Image.createImage("/a.png");
                pickupImage = Image.createImage("/p.png");
                loadGauge.setValue(40);
                playerImage = Image.createImage("/player.png");
                shieldImage = Image.createImage("/shield.png");
                loadGauge.setValue(50);
                shotImage = Image.createImage("/shot.png");
                enemyShotImage = Image.createImage("/ashot.png");
                hudDigits = Image.createImage("/sb.png");
                waterImage = Image.createImage("/water.png");
                cloudImage = Image.createImage("/cloud.png");
                bombImage = Image.createImage("/d.png");
                groundShotImage = Image.createImage("/agshot.png");
                landImage = Image.createImage("/land.png");
                shadowImage = Image.createImage("/s.png");
                loadGauge.setValue(60);
            } catch (Exception e) {
                //Something happened, try again later
            }
        }
        
        //Only create the back buffer if necessary
        if (backBuffer == null) {
            try {
                // The buffer is the size of the canvas. An existing buffer is kept, and a full
                // clear is requested instead.
                backBuffer = Image.createImage(getWidth(), getHeight());
                backGraphics = backBuffer.getGraphics();
            } catch (Exception e) {
            }
        } else {
            needsRedraw = true;
        }

        //Free boss image
        bossImage = null;

        loadGauge.setValue(70);

        //Reset state
        resetState();

        //Load level data
        level++;
        // Set before the level data is read; both the loop and refresh check it.
        running = true;
        // The enemy fire delay shrinks as levels advance: level 1 gives 20 and level 6 gives 17.
        randomRange = 20 - (level >> 1);

        //Force VM cleanup
        System.gc();

        try {
            //Load level resource
            InputStream levelResource = getClass().getResourceAsStream("/" + level);
            // A missing resource yields a null stream, so the first read below throws and control
            // reaches the catch that shows the ending. Running out of numbered levels therefore
            // ends the game.
            DataInputStream levelData = new DataInputStream(levelResource);

            //Load map info from file
            loadGauge.setValue(80);
            // The first byte is the column count and the second the row count; the cells follow
            // column by column.
            mapGrid = new byte[levelData.readUnsignedByte()][levelData.readUnsignedByte()];
            for (int cx = 0; cx < mapGrid.length; cx++) {
                for (int cy = 0; cy < mapGrid[0].length; cy++) mapGrid[cx][cy] = levelData.readByte();
            }

            //Load enemy info
            spawnData = new short[levelData.readUnsignedShort()][4];
            // Each spawn record is a signed short of type flags, followed by kind, column and row
            // as unsigned bytes.
            for (int c = 0; c < spawnData.length; c++) {
                spawnData[c][0] = levelData.readShort();
                spawnData[c][1] = (short)levelData.readUnsignedByte();
                spawnData[c][2] = (short)levelData.readUnsignedByte();
                spawnData[c][3] = (short)levelData.readUnsignedByte();
            }

            //Load pickup info
            pickupData = new short[levelData.readUnsignedShort()][3];
            // Each pickup record is kind, column and row as unsigned bytes.
            for (int c = 0; c < pickupData.length; c++) {
                pickupData[c][0] = (short)levelData.readUnsignedByte();
                pickupData[c][1] = (short)levelData.readUnsignedByte();
                pickupData[c][2] = (short)levelData.readUnsignedByte();
            }

            //Read boss pattern
            bossPattern = levelData.read();

            //Read boss image number
            bossImageNumber = levelData.read();
            // Both boss values are read with read(), so each is 0 to 255, or -1 at the end of the
            // stream.
            loadGauge.setValue(90);

            //Load boss image
            if (bossImageNumber != 0) {
                try {
                    // A missing boss image is caught here and leaves bossImage null.
                    bossImage = Image.createImage("/b" + bossImageNumber + ".png");
                } catch (Exception e) {
                    //Not important
                }
            }

            //Close stream
            levelResource.close();

            //Initialize powerups
            for (int u = 0; u < pickupData.length; u++) {
                // Row spawning starts at the row just above the view, so pickups on row 0 never
                // appear. Instead they set the level's starting loadout: each bonus adds a weapon
                // level, and B or C sets the weapon type.
                if (pickupData[u][2] == 0) {
                    if (pickupData[u][0] == ITEM_BONUS) {
                        weaponLevel++;
                    } else if (pickupData[u][0] == ITEM_WEAPON_B) {
                        weaponType = 1;
                    } else if (pickupData[u][0] == ITEM_WEAPON_C) {
                        weaponType = 2;
                    }
                }
            }

            //Create cloud effects
            clouds = null;
            // Seeds clouds over every row from 0 up to the screen height plus one cloud height. A
            // row gets a cloud when random returns 0.
            for(int c = 0;c < getHeight() + cloudImage.getHeight();c++) {
                if (random(cloudImage.getHeight() >> 2) == 0) {
                    // Subtracting the cloud width lets a cloud start left of the playfield, so it
                    // can hang partly off that edge.
                    tmpSprite = new Sprite(random(63 + cloudImage.getWidth()) - cloudImage.getWidth(), c, 0, 0, 0);
                    tmpSprite.next = clouds;
                    clouds = tmpSprite;

                    if (clouds.next != null) {clouds.next.prev = clouds;}
                }
            }
        } catch (Exception e) {
            //Finished the game!
            gameOver = true;

            // Reached when the level resource is missing or cannot be read in full. The ending
            // image and labels[4] are drawn once into a fresh back buffer.
            try {
                //Reset variables and show the ending screen
                resetState();
                freeImages();

                // Set again because resetState cleared it.
                gameOver = true;
                backBuffer = Image.createImage(getWidth(), getHeight());
                backGraphics = backBuffer.getGraphics();

                //Draw screen
                backGraphics.drawImage(Image.createImage("/end.png"), 0, 0, 0);
                backGraphics.setFont(labelFont(labelFonts[4]));
                backGraphics.setColor(0x00FFFFFF);
                // A white box 4 pixels wider and taller than labels[4], centred horizontally and
                // flush with the bottom, which is then outlined in black and given the text.
                backGraphics.fillRect((getWidth() - (labelFont(labelFonts[4]).stringWidth(labels[4]) + 4)) >> 1, backBuffer.getHeight() - labelFont(labelFonts[4]).getHeight() - 4, labelFont(labelFonts[4]).stringWidth(labels[4]) + 4, labelFont(labelFonts[4]).getHeight() + 4);
                backGraphics.setColor(0);
                backGraphics.drawRect((getWidth() - (labelFont(labelFonts[4]).stringWidth(labels[4]) + 4)) >> 1, backBuffer.getHeight() - labelFont(labelFonts[4]).getHeight() - 4, labelFont(labelFonts[4]).stringWidth(labels[4]) + 4 - 1, labelFont(labelFonts[4]).getHeight() + 4 - 1);
                backGraphics.drawString(labels[4], getWidth() >> 1, backBuffer.getHeight() - 2, Graphics.BOTTOM | Graphics.HCENTER);
            } catch (Exception e2) {
            }
        }

        loadGauge.setValue(100);

        //Game loaded, start the game
        listener.commandAction(nextCommand, this);
    }

    //Draws the game screen and handles all processing
    private class GameLoop extends Thread {
        /**
         * Each pass is one tick. It updates the world unless the level is won or the game is over,
         * animates the level exit, renders, then sleeps out the rest of 100 ms. The method is
         * synchronized on this GameLoop instance only.
         */
        public synchronized void run() {
            while (threadRunning) {
                if (running) {
                    // Start time of this tick, used to pad the tick to 100 ms.
                    frameStartTime = System.currentTimeMillis();

                    // Updates stop once the level is won or the game is over, but the exit
                    // animation and rendering below still run.
                    if (!levelComplete && !gameOver) {
                        //Tick counter used by chasing enemies
                        animTick++;
                        // animTick cycles 0 to 9, and chasing air enemies re-aim when it is 0.
                        animTick %= 10;

                        //Reduce invulnerability timer
                        if (invulnTimer > 0) {
                            invulnTimer--;
                        }

                        //Freeze player
                        if (playerDead) {playerDY = 0;playerDX = 0;}

                        //Handle player movement physics
                        playerY += MIN_SPEED + playerDY;
                        // The player climbs one world pixel per tick plus its own speed, which
                        // matches the scroll when no key is held.
                        playerX += playerDX;

                        // The view climbs one world pixel per tick.
                        scrollY++;

                        //Check player bounds
                        if (playerY < scrollY + TILE_SIZE) {
                            // The clamps keep the player box on screen; running into an edge also
                            // zeroes that axis's speed.
                            playerY = scrollY + TILE_SIZE;
                            playerDY = 0;
                        } else if (playerY > scrollY + getHeight()) {
                            playerY = scrollY + getHeight();
                            playerDY = 0;
                        }

                        if (playerX < 0) {
                            playerX = 0;
                            playerDX = 0;
                        } else if (playerX > (63 - TILE_SIZE) || playerX > (mapGrid.length * TILE_SIZE) - TILE_SIZE) {
                            // The right limit is the smaller of 54, which keeps the 9-pixel box
                            // inside the 63-pixel playfield, and the map width minus one tile. A
                            // 5-column map gives 36.
                            playerX = Math.min(63 - TILE_SIZE, (mapGrid.length * TILE_SIZE) - TILE_SIZE);
                            playerDX = 0;
                        }

                        //Move player's ammo
                        tmpSprite = playerShots;
                        while (tmpSprite != null) {
                            // Shots use kind as their x speed and dx as their y speed.
                            tmpSprite.x += tmpSprite.kind;
                            tmpSprite.y += tmpSprite.dx;

                            tmpSprite = tmpSprite.next;
                        }

                        //Move bombs
                        tmpSprite = bombs;
                        while (tmpSprite != null) {
                            // Bombs rise dx - 2 world pixels a tick, which is 2 for a fresh bomb.
                            // They count down in kind's low byte and land when it reaches zero.
                            tmpSprite.y += tmpSprite.dx - (MIN_SPEED * 2);
                            tmpSprite.kind--;

                            tmpSprite = tmpSprite.next;
                        }

                        //Move enemy bullets
                        tmpSprite = enemyShots;
                        while (tmpSprite != null) {
                            tmpSprite.x += tmpSprite.kind;
                            tmpSprite.y += tmpSprite.dx;

                            tmpSprite = tmpSprite.next;
                        }

                        //Move ground enemy shots
                        tmpSprite = groundShots;
                        while (tmpSprite != null) {
                            tmpSprite.x += tmpSprite.kind;
                            tmpSprite.y += tmpSprite.dx;
                            // hp counts the ground shot's age; the shot bursts at 20.
                            tmpSprite.hp++; //Age

                            tmpSprite = tmpSprite.next;
                        }

                        //Move land
                        tmpSprite = landSprites;
                        while (tmpSprite != null) {
                            // Land drifts at half the scroll rate.
                            if (scrollY % 2 == 1) {tmpSprite.y++;}

                            tmpSprite = tmpSprite.next;
                        }

                        //Current map row and cloud spawning
                        short ycoord_max = (short)((scrollY + getHeight() + TILE_SIZE) / TILE_SIZE);

                        // A new cloud may appear each tick, just above the top edge of the view.
                        if (random(cloudImage.getHeight() >> 2) == 0) {
                            tmpSprite = new Sprite(random(63 + cloudImage.getWidth()) - cloudImage.getWidth(), scrollY + getHeight() + cloudImage.getHeight(), 0, 0, 0);
                            tmpSprite.next = clouds;
                            clouds = tmpSprite;

                            if (clouds.next != null) {clouds.next.prev = clouds;}
                        }

                        //Fire bombs
                        if (fireRequested) {
                            fireRequested = false;
                            // The bomb starts centred under the player with countdown 20 and dx 4.
                            // It climbs 2 world pixels a tick and lands after 20 ticks, 40 world
                            // pixels up.
                            tmpSprite = new Sprite(playerX + (TILE_SIZE >> 1) - bombImage.getHeight() / 2, playerY,  0x14, 4, 0);
                            tmpSprite.next = bombs;
                            bombs = tmpSprite;

                            if (bombs.next != null) {bombs.next.prev = bombs;}
                        }

                        // ycoord_max is the row just above the top of the view. Each time it
                        // changes, everything placed on that row is spawned once; rows past the
                        // map's last are ignored.
                        if (ycoord_max != lastRow && ycoord_max < mapGrid[0].length) {
                            lastRow = ycoord_max;

                            //Initialize walls and background items
                            for (int xcoord = 0; xcoord < mapGrid.length; xcoord++) {
                                // A cell value of 1 spawns a land tile, centred in its column.
                                if (mapGrid[xcoord][lastRow] == 1) {
                                    // Land starts one image height above the top of the view.
                                    tmpSprite = new Sprite(xcoord * TILE_SIZE + ((TILE_SIZE - landImage.getWidth()) >> 1), scrollY + landImage.getHeight() + getHeight(), 0, 0, 0);
                                    tmpSprite.next = landSprites;
                                    landSprites = tmpSprite;

                                    if (landSprites.next != null) {landSprites.next.prev = landSprites;}
                                }
                            }

                            //Initialize enemies
                            for (int e = 0; e < spawnData.length; e++) {
                                if (spawnData[e][3] == lastRow) {
                                    tmpEnemy = new Enemy(spawnData[e]);
                                    // Ground kinds 4, 6 and 7 keep this upward shift by their own
                                    // height and go to groundEnemies. Every other kind undoes the
                                    // shift and joins enemyList at row * 9.
                                    tmpEnemy.y += enemySize[tmpEnemy.kind][1];

                                    if (spawnData[e][1] != 4 && spawnData[e][1] != 6 && spawnData[e][1] != 7) {
                                        tmpEnemy.y -= enemySize[tmpEnemy.kind][1];
                                        tmpEnemy.nextEnemy = enemyList;
                                        enemyList = tmpEnemy;

                                        if (enemyList.nextEnemy != null) {enemyList.nextEnemy.prevEnemy = enemyList;}

                                        //Format boss
                                        if (boss == null && spawnData[e][1] == 5) {
                                            //Create the boss
                                            boss = new Enemy(new short[] {0, 5, 16383, 16383 });
                                            // Boss hp scales with the weapon the player holds when
                                            // the boss appears: type 0 at level 2 gives 100 * 1 *
                                            // 2 = 200, and type 2 at level 4 gives 1200.
                                            boss.hp = (BASE_HEALTH * 10) * (weaponType + 1) * weaponLevel;

                                            // Boss image 1 halves the hp, so 200 becomes 100.
                                            if (bossImageNumber == 1) {boss.hp = boss.hp >> 1;}

                                            //Start approach
                                            boss.timer = -1;

                                            //Note the first XL enemy
                                            Enemy home = null;

                                            //Move all XL enemies under the boss
                                            for (int x = 0; x < spawnData.length; x++) {
                                                // Copies of every kind-5 spawn record in the whole
                                                // level, spawned yet or not, become the parts.
                                                if (spawnData[x][1] == 5) {
                                                    tmpEnemy = new Enemy(spawnData[x]);
                                                    tmpEnemy.nextEnemy = home;
                                                    home = tmpEnemy;
                                                }
                                            }

                                            //The XL enemies are now parts of the boss
                                            boss.nextEnemy = home;

                                            tmpEnemy = boss.nextEnemy;
                                            //Align boss and XL enemies
                                            while (tmpEnemy != null) {
                                                // The boss starts at 16383 * TILE_SIZE on both axes,
                                                // so the minimum over the parts gives the
                                                // lowest-left corner of the group. Each part adds
                                                // one to bossPartCount, which the health bar and the
                                                // explosion picker use.
                                                boss.x = Math.min(boss.x, tmpEnemy.x);
                                                boss.y = Math.min(boss.y, tmpEnemy.y);

                                                bossPartCount++;

                                                tmpEnemy = tmpEnemy.nextEnemy;
                                            }
                                        }

                                        //If XL enemy, link it to the boss
                                        if (enemyList.kind == 5) {
                                            //Link XL to be part of boss
                                            tmpEnemy = boss.nextEnemy;
                                            while (tmpEnemy != null) {
                                                // Matches by spawn position. Parts do not move until
                                                // every one is linked, so the copy and the new enemy
                                                // still share x and y.
                                                if (tmpEnemy.x == enemyList.x && tmpEnemy.y == enemyList.y) {
                                                    tmpEnemy.prevEnemy = enemyList;

                                                    break;
                                                }

                                                tmpEnemy = tmpEnemy.nextEnemy;
                                            }
                                        }
                                    } else { //Ground enemies
                                        // Ground enemies keep their own list. They are drawn under
                                        // the shadows and are hit only by bombs.
                                        tmpEnemy.nextEnemy = groundEnemies;
                                        groundEnemies = tmpEnemy;

                                        if (groundEnemies.nextEnemy != null) {groundEnemies.nextEnemy.prevEnemy = groundEnemies;}
                                    }
                                }
                            }

                            //Initialize pickups
                            for (int p = 0; p < pickupData.length; p++) {
                                if (pickupData[p][2] == lastRow) {
                                    // A pickup appears one tile above its row's base, at x =
                                    // column * 9.
                                    tmpSprite = new Sprite(pickupData[p][1] * TILE_SIZE, (pickupData[p][2] + 1) * TILE_SIZE, pickupData[p][0], 0, 0);
                                    tmpSprite.next = pickups;
                                    pickups = tmpSprite;

                                    if (pickups.next != null) {pickups.next.prev = pickups;}
                                }
                            }
                        }

                        //Special boss logic
                        if (boss != null) {
                            // Shots keep hitting kind-5 parts at any hp, so a part's hp can go
                            // negative. Damage beyond a part's 5 hp therefore counts against
                            // boss.hp in this total.
                            bossHealth = boss.hp;

                            //Check that all boss parts are linked
                            boolean incomplete = true;
                            tmpEnemy = boss.nextEnemy;
                            while (tmpEnemy != null) {
                                // An unlinked part means the boss is not fully in play yet. Health
                                // is held at 1000 and the flag goes false, which stops all boss
                                // movement.
                                if (tmpEnemy.prevEnemy == null) {bossHealth = 1000;incomplete = false;} else {bossHealth += tmpEnemy.prevEnemy.hp;}

                                tmpEnemy = tmpEnemy.nextEnemy;
                            }

                            //Boss behavior
                            if (scrollY - 4 + getHeight() > boss.y + bossImage.getHeight()) {
                                //Start moving down with the screen
                                boss.dy = MIN_SPEED;

                                // The first time the boss is far enough into view, timer -1
                                // becomes 0 and the movement states begin. Until then dy stays 0
                                // and the boss scrolls in with the map. After that, dy is set to 1
                                // each tick, holding the boss still on screen unless state 1 or 3
                                // overrides it.
                                if (boss.timer == -1) {boss.timer = 0;}
                            }

                            //Reset horizontal movement
                            boss.dx = 0;
                            // States advance only while every part is linked, no death sequence is
                            // running and the pattern is non-zero.
                            if (incomplete && bossTimer == 0 && bossPattern > 0) {
                                //Initial move
                                if (boss.timer == 0) {
                                    //Odd patterns move sideways
                                    if (((bossPattern % 2) == 1)) {
                                        //Every second tick
                                        if ((scrollY % 2) == 0) {boss.dx = MIN_SPEED;}

                                        //Move from left to right along the top
                                        if (boss.x + bossImage.getWidth() + boss.dx >= 63) {
                                            // State 0 ends once the image's right edge reaches x
                                            // 63.
                                            boss.timer = 1;
                                        }
                                    } else {
                                        //Skip to next stage
                                        boss.timer = 1;
                                    }
                                } else
                                //Move down
                                if (boss.timer == 1) {
                                    //Patterns above 1 move vertically
                                    if (bossPattern > 1) {
                                        // State 1 holds the boss still in the world, so the view
                                        // scrolls past and the boss sinks on screen. It ends when
                                        // boss.y comes within image height + 4 of scrollY.
                                        boss.dy = 0;

                                        if (scrollY + 4 + bossImage.getHeight() >= boss.y + boss.dy) {
                                            boss.timer = 2;
                                        }
                                    } else {
                                        boss.timer = 2;
                                    }
                                } else
                                //Return right to left
                                if (boss.timer == 2) {
                                    if ((bossPattern % 2) == 1) {
                                        //Every second tick
                                        if ((scrollY % 2) == 0) {boss.dx = -MIN_SPEED;}

                                        //Move back to the left
                                        if (boss.x + boss.dx <= 0) {
                                            // State 2 ends at the left edge.
                                            boss.timer = 3;
                                        }
                                    } else {
                                        //Skip to next stage
                                        boss.timer = 3;
                                    }
                                } else
                                //Move up
                                if (boss.timer == 3) {
                                    //Patterns above 1 move vertically
                                    if (bossPattern > 1) {
                                        // State 3 climbs 2 pixels a tick, one faster than the
                                        // view, until boss.y + image height + 2 reaches scrollY +
                                        // height - 4, the same line that first brought the boss
                                        // into play.
                                        boss.dy = MIN_SPEED * 2;

                                        if (scrollY - 4 + getHeight() <= boss.y + bossImage.getHeight() + boss.dy) {
                                            boss.timer = 0;
                                        }
                                    } else {
                                        boss.timer = 0;
                                    }
                                }
                            }

                            //Move boss
                            if (incomplete && (boss.dy != 0 || boss.dx != 0)) {
                                // Moves the boss, each part copy and each copy's live enemy
                                // together by the same step.
                                boss.x += boss.dx;
                                boss.y += boss.dy;

                                tmpEnemy = boss.nextEnemy;

                                while (tmpEnemy != null) {
                                    tmpEnemy.x += boss.dx;
                                    tmpEnemy.y += boss.dy;
                                    tmpEnemy.prevEnemy.x += boss.dx;
                                    tmpEnemy.prevEnemy.y += boss.dy;

                                    tmpEnemy = tmpEnemy.nextEnemy;
                                }
                            }

                            //Boss explosion
                            if (bossHealth < 1 && bossTimer == 0) {
                                // The death sequence lasts 40 ticks: 39 of them add a burst at a
                                // random part, and the last removes the parts.
                                bossTimer = 40;

                                tmpEnemy = boss.nextEnemy;

                                //Stop each piece from moving and firing
                                while (tmpEnemy != null) {
                                    // Type 0 clears every move and fire flag on the live parts.
                                    tmpEnemy.prevEnemy.type = 0;

                                    tmpEnemy = tmpEnemy.nextEnemy;
                                }

                                //Destroy enemy ammo
                                tmpSprite = enemyShots;
                                while (tmpSprite != null) {
                                    // Moves every enemy shot to world y -10, below the view.
                                    tmpSprite.y = -10;

                                    tmpSprite = tmpSprite.next;
                                }
                            }

                            //Boss explosion FX
                            if (bossTimer > 0) {
                                bossTimer--;

                                if (bossTimer > 0) {
                                    tmpEnemy = boss.nextEnemy;
                                    // This relies on the random draw staying below bossPartCount,
                                    // since stepping past the last part would reach null.
                                    for(int skip=random(bossPartCount);skip>0;skip--) {
                                        tmpEnemy = tmpEnemy.nextEnemy;
                                    }

                                    // A burst at a random spot within the chosen part's tile.
                                    tmpSprite = new Sprite(tmpEnemy.x + random(TILE_SIZE), tmpEnemy.y + random(TILE_SIZE) - 4, 5, 0, 0);
                                    tmpSprite.next = explosions;
                                    explosions = tmpSprite;

                                    if (explosions.next != null) {explosions.next.prev = explosions;}
                                }
                            }

                            //End boss
                            if (bossTimer < 1 && bossHealth < 1) {
                                tmpEnemy = boss.nextEnemy;

                                while (tmpEnemy != null) {
                                    tmpSprite = new Sprite(tmpEnemy.x + 4, tmpEnemy.y - 4, 5, 0, 0);
                                    tmpSprite.next = explosions;
                                    explosions = tmpSprite;

                                    if (explosions.next != null) {explosions.next.prev = explosions;}

                                    // y -10 sends each live part below the view, where this tick's
                                    // cleanup removes it.
                                    tmpEnemy.prevEnemy.y = -10;

                                    tmpEnemy = tmpEnemy.nextEnemy;
                                }

                                // The 1000-point reward is given only if the player is alive.
                                if (!playerDead) {score += 1000;}

                                boss = null;

                                // Sets the gun cooldown to 2 as the boss is removed.
                                fireCooldown = 2;
                            }
                        }

                        //Handle ground enemy shots and movement
                        tmpEnemy = groundEnemies;
                        while (tmpEnemy != null) {
                            // Each ground enemy counts down to its next shot.
                            tmpEnemy.timer--;

                            //Fire
                            if (tmpEnemy.timer <= 0) {
                                // The reload is 5 plus two draws of random(randomRange); kind 7
                                // takes 5 off that.
                                tmpEnemy.timer = 5 + random(randomRange) + random(randomRange);

                                if (tmpEnemy.kind == 7) {
                                    tmpEnemy.timer -= 5;
                                }

                                //Fire away
                                if ((tmpEnemy.type & (FIRE_AIMED | FIRE_RANDOM | FIRE_STRAIGHT)) > 0) {
                                    // The defaults give a shot velocity of 0, -1 unless aiming or
                                    // a random direction replaces it.
                                    int targetX = 0, eY = tmpEnemy.y, dX = 0, dY = -1;

                                    // Kind 6 fires from 4 pixels higher, and kind 7 from 4 pixels
                                    // higher or lower at random.
                                    if (tmpEnemy.kind == 6) {eY += 4;}
                                    if (tmpEnemy.kind == 7) {
                                        if (random(2) == 0) {
                                            eY += 4;
                                        } else {
                                            eY -= 4;
                                        }
                                    }

                                    if ((tmpEnemy.type & FIRE_AIMED) > 0) { //Homing
                                        //Distance to target
                                        targetX = playerX - tmpEnemy.x;
                                        int targetY = playerY - eY;

                                        // Dividing the distance by 3 gives a speed of about 3
                                        // pixels a tick. A target 30 across and 40 up gives
                                        // isqrt(2500) = 50 and dist 16, so dX = 30/16 = 1 and dY =
                                        // 1 + 40/16 = 3; the extra 1 keeps pace with the scroll.
                                        int dist = isqrt((targetX * targetX) + (targetY * targetY)) / 3;

                                        // If dist is 0 the default stands. An aim that leaves dX 0
                                        // with dY 0 or 1 is replaced by dY -2.
                                        if (dist > 0) {dX = targetX / dist;dY = 1 + (targetY / dist);if (dX == 0 && (dY == 0 || dY == 1)) {dY = -2;}}
                                    } else if ((tmpEnemy.type & FIRE_RANDOM) > 0) { //Random direction
                                        //Distance
                                        targetX = random(19) - 9;
                                        // A random shot draws an offset of random(19) - 9 on each
                                        // axis. The distance is divided by 3 here and by 2 for air
                                        // enemies.
                                        int targetY = random(19) - 9;

                                        int dist = isqrt((targetX * targetX) + (targetY * targetY)) / 3;

                                        if (dist > 0) {
                                            //Unique course (No straight down)
                                            if (targetX == 0 && (targetY == 0 || targetY == -1))
                                                ;
                                            else {
                                                dX = targetX / dist;
                                                dY = targetY / dist;}
                                        }
                                    }

                                    //Add shot
                                    tmpSprite = new Sprite(tmpEnemy.x + (enemySize[tmpEnemy.kind][0] >> 1), eY - (enemySize[tmpEnemy.kind][1] >> 1), dX, dY, 0);
                                    // Ground enemy shots go to groundShots, where hp counts their
                                    // age. They only hurt the player on the tick the age reaches
                                    // 20, and they are removed with an explosion in that same
                                    // tick.
                                    tmpSprite.next = groundShots;
                                    groundShots = tmpSprite;

                                    if (groundShots.next != null) {groundShots.next.prev = groundShots;}
                                }
                            }

                            //Move enemy
                            if ((tmpEnemy.type & MOVE_SLOW) > 0) {
                                //Move slower
                                if (scrollY % 2 == 1) {
                                    // MOVE_SLOW climbs 3 world pixels every 4 ticks: one on each
                                    // odd scrollY, plus one more when scrollY % 4 is 1.
                                    tmpEnemy.y++;
                                }

                                if (scrollY % 4 == 1) { //Extra time
                                    tmpEnemy.y++;
                                }
                            } else if ((tmpEnemy.type & MOVE_CHASE) > 0);
                            else if ((tmpEnemy.type & MOVE_REVERSE) > 0) {
                                // Reverse falls one pixel every other tick.
                                if (scrollY % 2 == 1) {
                                    tmpEnemy.y--;
                                }
                            } else if ((scrollY % 2 == 1)) {
                                // Default ground movement climbs every other tick, half the scroll
                                // rate, so ground enemies slide down the screen at half a pixel a
                                // tick.
                                tmpEnemy.y++;
                            }

                            tmpEnemy = tmpEnemy.nextEnemy;
                        }

                        //Handle enemy shots and movement
                        tmpEnemy = enemyList;
                        while (tmpEnemy != null) {
                            tmpEnemy.timer--;

                            //Fire
                            if (tmpEnemy.timer <= 0) {
                                // Air enemies use the same reload, without the kind 7 adjustment.
                                tmpEnemy.timer = 5 + random(randomRange) + random(randomRange);

                                //Fire away
                                if ((tmpEnemy.type & (FIRE_AIMED | FIRE_RANDOM | FIRE_STRAIGHT)) > 0) {
                                    int targetX = 0, eY = tmpEnemy.y, dX = 0, dY = -1;

                                    if ((tmpEnemy.type & FIRE_AIMED) > 0) { //Homing
                                        //Distance to target
                                        targetX = playerX - tmpEnemy.x;
                                        int targetY = playerY - eY;

                                        int dist = isqrt((targetX * targetX) + (targetY * targetY)) / 3;

                                        if (dist > 0) {dX = targetX / dist;dY = 1 + (targetY / dist);if (dX == 0 && (dY == 0 || dY == 1)) {dY = -2;}}
                                    } else if ((tmpEnemy.type & FIRE_RANDOM) > 0) { //Random direction
                                        //Distance
                                        targetX = random(19) - 9;
                                        int targetY = random(19) - 9;

                                        // Here the divisor is 2. An offset of 6, 8 gives
                                        // isqrt(100) = 10, dist 5 and velocity 1, 1, where the
                                        // ground version's dist of 3 would give 2, 2.
                                        int dist = isqrt((targetX * targetX) + (targetY * targetY)) / 2;

                                        //Special movement
                                        if (dist > 0) {
                                            //Unique course (No straight down)
                                            if (targetX == 0 && (targetY == 0 || targetY == -1))
                                                ;
                                            else {
                                                dX = targetX / dist;
                                                dY = targetY / dist;}
                                        }
                                    }

                                    //Add shot
                                    tmpSprite = new Sprite(tmpEnemy.x + (enemySize[tmpEnemy.kind][0] >> 1), eY - (enemySize[tmpEnemy.kind][1] >> 1), dX, dY, 0);
                                    tmpSprite.next = enemyShots;
                                    enemyShots = tmpSprite;

                                    if (enemyShots.next != null) {enemyShots.next.prev = enemyShots;}
                                }
                            }

                            //Move enemy
                            if ((tmpEnemy.type & MOVE_SLOW) > 0);
                            else if ((tmpEnemy.type & MOVE_CHASE) > 0) {
                                // Chasers re-aim every tenth tick and keep that velocity in
                                // between.
                                if (animTick == 0) {
                                    int targetX = playerX - tmpEnemy.x;
                                    int targetY = playerY - tmpEnemy.y;

                                    // Uses the same scaling by 3 as aimed shots; the y step gets
                                    // +1 below to keep pace with the scroll.
                                    int dist = isqrt((targetX * targetX) + (targetY * targetY)) / 3;

                                    // When dist is 0 the chaser falls back to 0, -1.
                                    if (dist > 0) {tmpEnemy.dx = targetX / dist;tmpEnemy.dy = targetY / dist;} else {tmpEnemy.dx = 0;tmpEnemy.dy = -1;}
                                }

                                tmpEnemy.x += tmpEnemy.dx;
                                tmpEnemy.y += tmpEnemy.dy + MIN_SPEED;
                            } else if ((tmpEnemy.type & MOVE_REVERSE) > 0) {
                                tmpEnemy.y--;
                            } else if (tmpEnemy.kind == 5) {;
                            } else {
                                // Default air movement drops one world pixel a tick, which is two
                                // on screen. Kind 5 parts are left in place and move only with the
                                // boss.
                                tmpEnemy.y--;
                            }

                            //Sideways movement
                            if ((tmpEnemy.type & MOVE_PATROL_X) > 0) {
                                // A patroller turns right below x 2. It turns left past the
                                // smaller of 63 minus half its width and the map width minus 2
                                // minus its width.
                                if (tmpEnemy.x < 2) {tmpEnemy.dx = MIN_SPEED * 2;}

                                if (tmpEnemy.x > Math.min((63 - (enemySize[tmpEnemy.kind][0] >> 1)), (mapGrid.length * TILE_SIZE) - 2 - enemySize[tmpEnemy.kind][0])) {tmpEnemy.dx = -MIN_SPEED * 2;}

                                // A patroller with no speed yet picks a random side.
                                if (tmpEnemy.dx == 0) {tmpEnemy.dx = random(2) == 0 ? MIN_SPEED * 2 : -MIN_SPEED * 2;}

                                tmpEnemy.x += tmpEnemy.dx;
                            } else if ((tmpEnemy.type & MOVE_SWING) > 0) {
                                if (tmpEnemy.dy == 0) {
                                    // The first swing tick stores the start x in dy and pushes 3
                                    // pixels away from the playfield's middle.
                                    tmpEnemy.dy = tmpEnemy.x;

                                    if (tmpEnemy.x < Math.min((63 - enemySize[tmpEnemy.kind][0]) >> 1, ((mapGrid.length * TILE_SIZE) - enemySize[tmpEnemy.kind][0]) >> 1)) {
                                        tmpEnemy.dx = -3;
                                    } else {
                                        tmpEnemy.dx = 3;
                                    }
                                } else {
                                    // After that, dy flips sign every tick, and only the
                                    // non-negative phase steers: it nudges dx one step back toward
                                    // the stored x, so the enemy swings around its start.
                                    tmpEnemy.dy *= -1;

                                    if (tmpEnemy.dy > -1) {
                                        if (tmpEnemy.dy < tmpEnemy.x) {
                                            tmpEnemy.dx--;
                                        } else if (tmpEnemy.dy > tmpEnemy.x) {
                                            tmpEnemy.dx++;
                                        }
                                    }
                                }

                                tmpEnemy.x += tmpEnemy.dx;
                            }

                            if (tmpEnemy.dx > 0) {
                                // frame follows dx for drawing: moving right gives 2, still gives
                                // 1 and moving left gives 0.
                                tmpEnemy.frame = 2;
                            } else if (tmpEnemy.dx == 0) {
                                tmpEnemy.frame = 1;
                            } else {
                                tmpEnemy.frame = 0;
                            }

                            tmpEnemy = tmpEnemy.nextEnemy;
                        }

                        //Handle player's gun
                        if (fireCooldown > 0) {
                            // The cooldown drops before the fire check, so a value of 3 lets the
                            // guns fire every third tick.
                            fireCooldown--;
                        }

                        //Used for collision detection, the squared radius is pR * pR
                        int pR = 6 + 3;
                        
                        //Special events
                        if (!playerDead) {
                            //Fire
                            if (fireCooldown == 0 && (enemyList != null && (bossTimer == 0 || scrollY < mapGrid[0].length * TILE_SIZE))) {
                                // The guns fire on their own, only while some air enemy exists.
                                // During a boss death sequence they fire only while scrollY is
                                // still below the map's height in pixels.
                                fireCooldown = 3;

                                for (int x = 0; x < weaponPatterns[weaponType].length; x += 3) {
                                    //Add bullet to the playing field
                                    tmpSprite = new Sprite(playerX + (TILE_SIZE >> 1) + weaponPatterns[weaponType][x + 2], playerY - 1, weaponPatterns[weaponType][x], weaponPatterns[weaponType][x + 1], weaponLevel);
                                    tmpSprite.next = playerShots;
                                    playerShots = tmpSprite;

                                    if (playerShots.next != null) {playerShots.next.prev = playerShots;}
                                }
                            }

                            //Pickups
                            tmpSprite = pickups;
                            while (tmpSprite != null) {
                                //Collision
                                if (playerX >= tmpSprite.x - TILE_SIZE && playerX <= tmpSprite.x + TILE_SIZE && playerY >= tmpSprite.y - TILE_SIZE && playerY <= tmpSprite.y + TILE_SIZE) {
                                    //Detect actual hit
                                    int dx = playerX - tmpSprite.x;
                                    int dy = playerY - tmpSprite.y;
                                    int dist = (dx * dx) + (dy * dy);

                                    // pR of 9 gives a pickup radius test of squared distance under
                                    // 81. The same radius is used for ground shot bursts.
                                    if (dist < (pR * pR)) {
                                        // Every pickup scores 25.
                                        score += 25;

                                        if (enableSound) {
                                            playSound(pickupSound);
                                        }

                                        // Heal adds 10 up to 100. ITEM_BLAST hits every air enemy
                                        // for 5 and flashes the screen. ITEM_SHIELD gives 100 ticks of
                                        // invulnerability. ITEM_SMART_BOMBS adds 5 smart bombs. The
                                        // weapon items raise the level when the type matches and
                                        // otherwise switch type at level 2.
                                        if (tmpSprite.kind == ITEM_HEAL) {
                                            // Heal adds 10 but stops at 100, so 95 becomes 100.
                                            health = Math.min(HEALTH_MAX, health + BASE_HEALTH);
                                        } else if (tmpSprite.kind == ITEM_BLAST) {
                                            tmpEnemy = enemyList;
                                            while (tmpEnemy != null) {
                                                Sprite o = new Sprite(tmpEnemy.x + (enemySize[tmpEnemy.kind][0] >> 1), tmpEnemy.y - (enemySize[tmpEnemy.kind][1] >> 1), 5, 0, 0);
                                                o.next = explosions;
                                                explosions = o;

                                                if (explosions.next != null) {explosions.next.prev = explosions;}

                                                //Damage enemy
                                                tmpEnemy.hp -= BASE_HEALTH >> 1;

                                                //Kill enemy
                                                if (tmpEnemy.hp < 1) {
                                                    // A blast kills enemies other than parts by moving
                                                    // them below the view; parts stay and only lose hp.
                                                    if (tmpEnemy.kind != 5) {
                                                        //Kill enemy
                                                        tmpEnemy.y = -TILE_SIZE;
                                                    }
                                                }

                                                tmpEnemy = tmpEnemy.nextEnemy;
                                            }

                                            //Flash the screen
                                            clearScreen = true;
                                        } else if (tmpSprite.kind == ITEM_WEAPON_A) {
                                            if (weaponType == 0) {
                                                weaponLevel++;
                                            } else {
                                                weaponLevel = 2;
                                            }

                                            weaponType = 0;
                                        } else if (tmpSprite.kind == ITEM_WEAPON_B) {
                                            if (weaponType == 1) {
                                                weaponLevel++;
                                            } else {
                                                weaponLevel = 2;
                                            }

                                            weaponType = 1;
                                        } else if (tmpSprite.kind == ITEM_WEAPON_C) {
                                            if (weaponType == 2) {
                                                weaponLevel++;
                                            } else {
                                                weaponLevel = 2;
                                            }

                                            weaponType = 2;
                                        } else if (tmpSprite.kind == ITEM_BONUS) {
                                            // A bonus raises the weapon level and shows a burst on
                                            // the player.
                                            weaponLevel++;
                                            Sprite o = new Sprite(playerX + (TILE_SIZE >> 1), playerY - (TILE_SIZE >> 1), 5, 0, 0);
                                            o.next = explosions;
                                            explosions = o;

                                            if (explosions.next != null) {explosions.next.prev = explosions;}
                                        } else if (tmpSprite.kind == ITEM_SHIELD && invulnTimer >= 0) {
                                            invulnTimer = 100;
                                        } else if (tmpSprite.kind == ITEM_SMART_BOMBS) {
                                            //Smart bomb
                                            smartBombs += 5;
                                        }

                                        // y -10 puts the pickup below the view, so this tick's
                                        // cleanup removes it.
                                        tmpSprite.y = -TILE_SIZE - 1;
                                    }
                                }

                                tmpSprite = tmpSprite.next;
                            }
                        }

                            //Start bomb attack
                            if (bombRequested) {
                                // Smart-bomb cheat: one burst per 9-pixel cell of each air enemy,
                                // and 5 damage to each.
                                bombRequested = false;

                                tmpEnemy = enemyList;
                                while (tmpEnemy != null) {
                                    //Bomb enemy
                                    for(int eA=0;eA<enemySize[tmpEnemy.kind][0] / TILE_SIZE;eA++) {
                                        for(int eB=0;eB<enemySize[tmpEnemy.kind][1] / TILE_SIZE;eB++) {
                                            Sprite o = new Sprite(tmpEnemy.x + eA * TILE_SIZE + (TILE_SIZE >> 1), tmpEnemy.y -  eB * TILE_SIZE - (TILE_SIZE >> 1), 5, 0, 0);
                                            o.next = explosions;
                                            explosions = o;

                                            if (explosions.next != null) {explosions.next.prev = explosions;}
                                        }
                                    }

                                    //Damage enemy
                                    tmpEnemy.hp -= 5;

                                    //Kill enemy
                                    if (tmpEnemy.hp < 1) {
                                        if (tmpEnemy.kind != 5) {
                                            //Kill enemy
                                            tmpEnemy.y = -TILE_SIZE;
                                        }
                                    }

                                    tmpEnemy = tmpEnemy.nextEnemy;
                                }

                                //Flash the screen
                                clearScreen = true;
                            }

                            //Player shot collision
                            tmpSprite = playerShots;
                            // Each shot is tested against the enemies until its first hit.
                            while (tmpSprite != null) {
                                //Enemy collision
                                tmpEnemy = enemyList;
                                while (tmpEnemy != null) {
                                    // The shot must be unspent and inside the enemy box, x to x +
                                    // width and y - height to y. Parts can be hit at any hp; other
                                    // enemies only while their hp is above zero.
                                    if (tmpSprite.y < 1073741823 && (tmpEnemy.hp > 0 || tmpEnemy.kind == 5) && tmpSprite.x >= tmpEnemy.x && tmpSprite.y <= tmpEnemy.y && tmpSprite.x <= tmpEnemy.x + enemySize[tmpEnemy.kind][0] && tmpSprite.y >= tmpEnemy.y - enemySize[tmpEnemy.kind][1]) {
                                        // Each hit scores 1.
                                        score++;
                                        Sprite o = new Sprite(tmpSprite.x, tmpSprite.y, 5, 0, 0);
                                        o.next = explosions;
                                        explosions = o;

                                        if (explosions.next != null) {explosions.next.prev = explosions;}

                                        //Damage enemy
                                        tmpEnemy.hp -= tmpSprite.hp;

                                        //Kill enemy
                                        if (tmpEnemy.hp < 1) {
                                            // The kill reward is 100 * (difficulty + 1), for
                                            // example 300 at difficulty 2, with one burst per
                                            // 9-pixel cell.
                                            if (tmpEnemy.kind != 5) {
                                                //Reward
                                                score += 100 * (difficulty + 1);

                                                //Smash enemy
                                                for(int eA=0;eA<enemySize[tmpEnemy.kind][0] / TILE_SIZE;eA++) {
                                                    for(int eB=0;eB<enemySize[tmpEnemy.kind][1] / TILE_SIZE;eB++) {
                                                        Sprite k = new Sprite(tmpEnemy.x + eA * TILE_SIZE + (TILE_SIZE >> 1), tmpEnemy.y -  eB * TILE_SIZE - (TILE_SIZE >> 1), 5, 0, 0);
                                                        k.next = explosions;
                                                        explosions = k;

                                                        if (explosions.next != null) {explosions.next.prev = explosions;}
                                                    }
                                                }

                                                // y -10 sends the enemy below the view for this
                                                // tick's cleanup.
                                                tmpEnemy.y = -TILE_SIZE - 1;
                                            }
                                        }

                                        //Mark the shot as spent
                                        tmpSprite.y = 1073741823;

                                        // On a hit, the scan moves to the next shot and restarts
                                        // at the first enemy, or ends if this was the last shot.
                                        if (tmpSprite.next != null) {
                                            tmpSprite = tmpSprite.next;
                                            tmpEnemy = enemyList;
                                            continue;
                                        } else {
                                            break;
                                        }
                                    }

                                    tmpEnemy = tmpEnemy.nextEnemy;
                                }

                                tmpSprite = tmpSprite.next;
                            }

                            //Bombs and ground enemies
                            tmpSprite = bombs;
                            while (tmpSprite != null) {
                                //Bomb has landed
                                if ((tmpSprite.kind & 0xFF) <= 0) {
                                    //Ground enemy collision
                                    tmpEnemy = groundEnemies;
                                    // A landed bomb checks every ground enemy.
                                    while (tmpEnemy != null) {
                                        // Coarse box: the bomb centre must lie within 4 pixels of
                                        // the enemy's box on each side.
                                        if (tmpSprite.x + bombImage.getHeight() / 2 >= tmpEnemy.x - 4 && tmpSprite.x + bombImage.getHeight() / 2 <= tmpEnemy.x + enemySize[tmpEnemy.kind][0] + 4 && (tmpSprite.y - (bombImage.getHeight() >> 1)) >= tmpEnemy.y - enemySize[tmpEnemy.kind][1] - 4 && (tmpSprite.y - (bombImage.getHeight() >> 1)) <= tmpEnemy.y +  4) {
                                            //Detect actual hit
                                            int dx = tmpSprite.x + (bombImage.getHeight() >> 1) - (tmpEnemy.x + (enemySize[tmpEnemy.kind][0] >> 1));
                                            int dy = tmpSprite.y - (bombImage.getHeight() >> 1) - (tmpEnemy.y - (enemySize[tmpEnemy.kind][1] >> 1));
                                            int dist = (dx * dx) + (dy * dy);

                                            // The radius is half of 9 plus the enemy's larger
                                            // side: kind 4 gives 9 and the 27-tall kind 7 gives
                                            // 18. A hit kills outright, whatever the hp.
                                            int maxR = Math.max(TILE_SIZE + enemySize[tmpEnemy.kind][0] >> 1, TILE_SIZE + enemySize[tmpEnemy.kind][1] >> 1);

                                            if (dist < (maxR * maxR)) {
                                                //Kill enemy
                                                tmpEnemy.hp = 0;

                                                //Reward
                                                score += 100 * (difficulty + 1);

                                                //Vibrate
                                                if (enableVibration) {
                                                    vibrate(50, 100, false);
                                                }

                                                //Smash enemy
                                                for(int eA=0;eA<enemySize[tmpEnemy.kind][0] / TILE_SIZE;eA++) {
                                                    for(int eB=0;eB<enemySize[tmpEnemy.kind][1] / TILE_SIZE;eB++) {
                                                        Sprite o = new Sprite(tmpEnemy.x + eA * TILE_SIZE + (TILE_SIZE >> 1), tmpEnemy.y -  eB * TILE_SIZE - (TILE_SIZE >> 1), 5, 0, 0);
                                                        o.next = debris;
                                                        debris = o;

                                                        if (debris.next != null) {debris.next.prev = debris;}
                                                    }
                                                }

                                                tmpEnemy.y = -TILE_SIZE - 1;
                                            }
                                        }

                                        tmpEnemy = tmpEnemy.nextEnemy;
                                    }

                                    //Spread the blast
                                    int btype = tmpSprite.kind >> 8;

                                    // Each landing spawns the next blast 4 pixels higher, with
                                    // countdown 1 and its stage in the bits above the low byte
                                    // raised by one. Stages 0 and 1 always chain, so a drop
                                    // without smart bombs blasts three times; with smart bombs
                                    // left, the chain goes on until a link passes above the view.
                                    if (btype < 2 || smartBombs > 0) {
                                        Sprite o = new Sprite(tmpSprite.x, tmpSprite.y + 4, tmpSprite.kind + 0x101, tmpSprite.dx, tmpSprite.hp);
                                        o.next = bombs;
                                        bombs = o;

                                        if (bombs.next != null) {bombs.next.prev = bombs;}
                                    }

                                    // One smart bomb is used on the first landing of each drop.
                                    if (smartBombs > 0 && btype == 0) {smartBombs--;}
                                }

                                tmpSprite = tmpSprite.next;
                            }

                            //Physical collision
                            if (!playerDead) {
                                tmpEnemy = enemyList;
                                while (tmpEnemy != null) {
                                    //Player kill
                                    if (playerX >= tmpEnemy.x - TILE_SIZE && playerX <= tmpEnemy.x + enemySize[tmpEnemy.kind][0] && playerY >= tmpEnemy.y - TILE_SIZE && playerY <= tmpEnemy.y + enemySize[tmpEnemy.kind][1]) {
                                        //Detect actual hit
                                        int dx = playerX - tmpEnemy.x;
                                        int dy = playerY - tmpEnemy.y;

                                        // The ram radius is 4 plus half the larger side, for
                                        // example 13 for the 18-wide kind 0.
                                        int maxR = Math.max(4 + (enemySize[tmpEnemy.kind][0] >> 1), 4 + (enemySize[tmpEnemy.kind][1] >> 1));

                                        // A ram scores 10 even when the player is shielded.
                                        if (dx * dx + dy * dy < (maxR * maxR)) {
                                            //Reward
                                            score += 10;

                                            if (invulnTimer == 0) {
                                                // Ram damage is 20 + 10 * (difficulty - 1), which is
                                                // 30 at difficulty 2.
                                                health -= 20 + (10 * (difficulty - 1));

                                                if (enableSound) {
                                                    playSound(hurtSound);
                                                }
                                            }

                                            //Vibrate
                                            if (enableVibration) {
                                                vibrate(50, 100, false);
                                            }

                                            //Hurt enemy, unless boss, which isn't affected
                                            if (boss == null) {
                                                // While a boss exists, rammed enemies lose no hp.
                                                tmpEnemy.hp -= 20;
                                            }

                                            //Kill enemy
                                            if (tmpEnemy.hp < 1) {
                                                if (tmpEnemy.kind != 5) {
                                                    //Smash enemy
                                                    for(int eA=0;eA<enemySize[tmpEnemy.kind][0] / TILE_SIZE;eA++) {
                                                        for(int eB=0;eB<enemySize[tmpEnemy.kind][1] / TILE_SIZE;eB++) {
                                                            Sprite o = new Sprite(tmpEnemy.x + eA * TILE_SIZE + (TILE_SIZE >> 1), tmpEnemy.y -  eB * TILE_SIZE - (TILE_SIZE >> 1), 5, 0, 0);
                                                            o.next = explosions;
                                                            explosions = o;

                                                            if (explosions.next != null) {explosions.next.prev = explosions;}
                                                        }
                                                    }

                                                    //Kill enemy
                                                    tmpEnemy.y = -TILE_SIZE - 1;
                                                }
                                            }
                                        }
                                    }

                                    tmpEnemy = tmpEnemy.nextEnemy;
                                }

                                //Player vs. enemy bullets
                                tmpSprite = enemyShots;
                                while (tmpSprite != null) {
                                    //Player kill
                                    if (tmpSprite.x >= playerX && tmpSprite.x <= playerX + TILE_SIZE && tmpSprite.y <= playerY && tmpSprite.y >= playerY - TILE_SIZE) {
                                        //Kill bullet
                                        tmpSprite.y = -TILE_SIZE - 1;

                                        //Vibrate
                                        if (enableVibration) {
                                            vibrate(50, 100, false);
                                        }

                                        //Hurt player
                                        if (invulnTimer == 0) {
                                            // Bullet damage is 10 + 5 * (difficulty - 1), which is
                                            // 15 at difficulty 2; the bullet is removed whether or
                                            // not damage applies.
                                            health -= 10 + (5 * (difficulty - 1));

                                            if (enableSound) {
                                                playSound(hurtSound);
                                            }
                                        }
                                    }

                                    tmpSprite = tmpSprite.next;
                                }

                                //Player vs. ground enemy shots
                                tmpSprite = groundShots;
                                while (tmpSprite != null) {
                                    //Player kill
                                    if (tmpSprite.hp >= 20) {
                                        //Only hurt if in contact
                                        if (tmpSprite.x >= playerX - 4 && tmpSprite.x <= playerX + TILE_SIZE + 4 && tmpSprite.y <= playerY + 4 && tmpSprite.y >= playerY - TILE_SIZE - 4) {
                                            //Detect actual hit
                                            int dx = (tmpSprite.x - 4) - playerX;
                                            // Distance is measured from a point 4 left and 4 up of
                                            // the shot, and must be within the pickup radius of 9.
                                            int dy = (tmpSprite.y + 4) - playerY;
                                            int dist = (dx * dx) + (dy * dy);

                                            if (dist <= (pR * pR)) {
                                                //Vibrate
                                                if (enableVibration) {
                                                    vibrate(50, 100, false);
                                                }

                                                //Hurt player
                                                if (invulnTimer == 0) {
                                                    // Same damage as air bullets.
                                                    health -= 10 + (5 * (difficulty - 1));

                                                    if (enableSound) {
                                                        playSound(hurtSound);
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    tmpSprite = tmpSprite.next;
                                }

                                //Death
                                if (health <= 0) {
                                    // Death uses up one life at once. Then come 12 steps of 2
                                    // ticks with a burst each, a final burst, and a 50-tick wait
                                    // before the respawn.
                                    health = 0;
                                    lives--;
                                    deathSubTimer = 2;
                                    deathTimer = 12;
                                    playerDead = true;
                                }
                            }

                            //Extra player life
                            if (score > nextLifeScore) {
                                // At most one extra life per tick, and the next threshold is 5000
                                // higher: passing 5000 gives a life and moves the mark to 10000.
                                lives++;
                                nextLifeScore += EXTRA_LIFE_SCORE;
                            }

                            //Special death state
                            if (playerDead) {
                                deathSubTimer--;

                                // Every 2 ticks deathTimer steps down, with a random burst over
                                // the player.
                                if (deathSubTimer <= 0 && deathTimer > 0) {
                                    deathSubTimer = 2;
                                    deathTimer--;

                                    //Add effect
                                    if (deathTimer == 0) {
                                        Sprite o = new Sprite(playerX + (TILE_SIZE >> 1), playerY - (TILE_SIZE >> 1), 5, 0, 0);
                                        // On the last step: a burst at the player's centre, the
                                        // death sound and a 50-tick wait.
                                        deathSubTimer = 50;

                                        if (enableSound) {
                                            playSound(deathSound);
                                        }
                                        o.next = explosions;
                                        explosions = o;
                                    } else {
                                        Sprite o = new Sprite(playerX + random(TILE_SIZE), playerY + random(TILE_SIZE) - TILE_SIZE, 5, 0, 0);
                                        o.next = explosions;
                                        explosions = o;
                                    }

                                    if (explosions.next != null) {explosions.next.prev = explosions;}
                                }

                                // When the wait is over, the player respawns at the start of the
                                // level with score and lives kept, or the game exits if none are
                                // left.
                                if (deathSubTimer <= 0 && deathTimer == 0) {
                                    //Don't respawn if dead
                                    if (lives > 0) {
                                        //Reset state
                                        resetState();

                                        //Restart weapon
                                        for (int u = 0; u < pickupData.length; u++) {
                                            // Reapplies the row-0 loadout that resetState cleared.
                                            if (pickupData[u][2] == 0) {
                                                if (pickupData[u][0] == ITEM_BONUS) {
                                                    weaponLevel++;
                                                } else if (pickupData[u][0] == ITEM_WEAPON_B) {
                                                    weaponType = 1;
                                                } else if (pickupData[u][0] == ITEM_WEAPON_C) {
                                                    weaponType = 2;
                                                }
                                            }
                                        }

                                        //Recreate cloud effects
                                        clouds = null;
                                        // Clouds are rebuilt for the restarted view at scrollY 0.
                                        for(int cx = 0;cx < getHeight() + cloudImage.getHeight();cx++) {
                                            if (random(cloudImage.getHeight() >> 2) == 0) {
                                                tmpSprite = new Sprite(random(63 + cloudImage.getWidth()) - cloudImage.getWidth(), cx, 0, 0, 0);
                                                tmpSprite.next = clouds;
                                                clouds = tmpSprite;

                                                if (clouds.next != null) {clouds.next.prev = clouds;}
                                            }
                                        }
                                    } else { //Reset screen
                                        //Exit game
                                        listener.commandAction(exitCommand, GameCanvas.this);
                                    }
                                }
                            }

                        //Clear player's shots
                        tmpSprite = playerShots;
                        while (tmpSprite != null) {
                            // Player shots are removed once above the top of the view; spent
                            // shots, parked at 1073741823, are removed here too.
                            if (tmpSprite.y > scrollY + getHeight()) {
                                //Remove from list
                                if (tmpSprite == playerShots) {
                                    if (tmpSprite.next != null) {
                                        playerShots = tmpSprite.next;
                                        playerShots.prev = null;
                                    } else {
                                        playerShots = null;
                                    }
                                } else {
                                    if (tmpSprite.next == null) {
                                        tmpSprite.prev.next = null;
                                    } else {
                                        tmpSprite.prev.next = tmpSprite.next;
                                        tmpSprite.next.prev = tmpSprite.prev;
                                    }
                                }
                            }

                            tmpSprite = tmpSprite.next;
                        }

                        //Clear expired ground enemy shots
                        tmpSprite = groundShots;
                        while (tmpSprite != null) {
                            if (tmpSprite.hp >= 20) {
                                // This burst uses explosionImages[1].
                                Sprite o = new Sprite(tmpSprite.x, tmpSprite.y, 5, 1, 0);
                                o.next = explosions;
                                explosions = o;

                                if (explosions.next != null) {explosions.next.prev = explosions;}

                                //Exploding bullet
                                if (tmpSprite == groundShots) {
                                    if (tmpSprite.next != null) {
                                        groundShots = tmpSprite.next;
                                        groundShots.prev = null;
                                    } else {
                                        groundShots = null;
                                    }
                                } else {
                                    if (tmpSprite.next == null) {
                                        tmpSprite.prev.next = null;
                                    } else {
                                        tmpSprite.prev.next = tmpSprite.next;
                                        tmpSprite.next.prev = tmpSprite.prev;
                                    }
                                }
                            }

                            tmpSprite = tmpSprite.next;
                        }

                        //Detect exploding bombs
                        tmpSprite = bombs;
                        while (tmpSprite != null) {
                            // Landed bombs, whose low byte is zero, and bombs above the view are
                            // replaced by debris and unlinked.
                            if ((tmpSprite.kind & 0xFF) <= 0 || tmpSprite.y > scrollY + TILE_SIZE + getHeight()) {
                                //Smash enemy
                                Sprite o = new Sprite(tmpSprite.x + (bombImage.getHeight() >> 1), tmpSprite.y - (bombImage.getHeight() >> 1), 5, 0, 0);
                                o.next = debris;
                                debris = o;

                                if (debris.next != null) {debris.next.prev = debris;}

                                //Exploding bomb
                                if (tmpSprite == bombs) {
                                    if (tmpSprite.next != null) {
                                        bombs = tmpSprite.next;
                                        bombs.prev = null;
                                    } else {
                                        bombs = null;
                                    }
                                } else {
                                    if (tmpSprite.next == null) {
                                        tmpSprite.prev.next = null;
                                    } else {
                                        tmpSprite.prev.next = tmpSprite.next;
                                        tmpSprite.next.prev = tmpSprite.prev;
                                    }
                                }
                            }

                            tmpSprite = tmpSprite.next;
                        }

                        //Clear enemy shots
                        tmpSprite = enemyShots;
                        while (tmpSprite != null) {
                            // An enemy shot is removed once it is half its image past the bottom
                            // or top of the view, past the left edge, or past the smaller of the
                            // canvas width and the map width.
                            if (tmpSprite.y < (scrollY - (enemyShotImage.getHeight() >> 1)) || tmpSprite.y > (scrollY + getHeight() + (enemyShotImage.getHeight() >> 1)) || tmpSprite.x < -enemyShotImage.getWidth() >> 1 || tmpSprite.x > Math.min(getWidth(), (mapGrid.length * TILE_SIZE)) + (enemyShotImage.getWidth() >> 1)) {
                                if (tmpSprite == enemyShots) {
                                    if (tmpSprite.next != null) {
                                        enemyShots = tmpSprite.next;
                                        enemyShots.prev = null;
                                    } else {
                                        enemyShots = null;
                                    }
                                } else {
                                    if (tmpSprite.next == null) {
                                        tmpSprite.prev.next = null;
                                    } else {
                                        tmpSprite.prev.next = tmpSprite.next;
                                        tmpSprite.next.prev = tmpSprite.prev;
                                    }
                                }
                            }

                            tmpSprite = tmpSprite.next;
                        }

                        //Clear enemies below playfield
                        tmpEnemy = enemyList;
                        while (tmpEnemy != null) {
                            // Enemies whose top has dropped below the bottom of the view are
                            // unlinked; kills rely on this by setting y negative.
                            if (tmpEnemy.y < scrollY) {
                                if (tmpEnemy == enemyList) {
                                    if (tmpEnemy.nextEnemy != null) {
                                        enemyList = tmpEnemy.nextEnemy;
                                        enemyList.prevEnemy = null;
                                    } else {
                                        enemyList = null;
                                    }
                                } else {
                                    if (tmpEnemy.nextEnemy == null) {
                                        tmpEnemy.prevEnemy.nextEnemy = null;
                                    } else {
                                        tmpEnemy.prevEnemy.nextEnemy = tmpEnemy.nextEnemy;
                                        tmpEnemy.nextEnemy.prevEnemy = tmpEnemy.prevEnemy;
                                    }
                                }
                            }

                            tmpEnemy = tmpEnemy.nextEnemy;
                        }

                        //Clear ground enemies below playfield
                        tmpEnemy = groundEnemies;
                        while (tmpEnemy != null) {
                            // Ground enemies follow the same rule.
                            if (tmpEnemy.y < scrollY) {
                                if (tmpEnemy == groundEnemies) {
                                    if (tmpEnemy.nextEnemy != null) {
                                        groundEnemies = tmpEnemy.nextEnemy;
                                        groundEnemies.prevEnemy = null;
                                    } else {
                                        groundEnemies = null;
                                    }
                                } else {
                                    if (tmpEnemy.nextEnemy == null) {
                                        tmpEnemy.prevEnemy.nextEnemy = null;
                                    } else {
                                        tmpEnemy.prevEnemy.nextEnemy = tmpEnemy.nextEnemy;
                                        tmpEnemy.nextEnemy.prevEnemy = tmpEnemy.prevEnemy;
                                    }
                                }
                            }

                            tmpEnemy = tmpEnemy.nextEnemy;
                        }

                        //Clear pickups
                        tmpSprite = pickups;
                        while (tmpSprite != null) {
                            // Pickups that are collected or have scrolled below the view are
                            // unlinked.
                            if (tmpSprite.y < scrollY) {
                                if (tmpSprite == pickups) {
                                    if (tmpSprite.next != null) {
                                        pickups = tmpSprite.next;
                                        pickups.prev = null;
                                    } else {
                                        pickups = null;
                                    }
                                } else {
                                    if (tmpSprite.next == null) {
                                        tmpSprite.prev.next = null;
                                    } else {
                                        tmpSprite.prev.next = tmpSprite.next;
                                        tmpSprite.next.prev = tmpSprite.prev;
                                    }
                                }
                            }

                            tmpSprite = tmpSprite.next;
                        }

                        //Clear explosions
                        tmpSprite = explosions;
                        while (tmpSprite != null) {
                            // Explosions count their frame down each tick and are removed once it
                            // passes 0. All of them are created earlier in the tick at 5, so
                            // frames 4 to 0 are shown.
                            tmpSprite.kind--;

                            if (tmpSprite.kind < 0 || tmpSprite.y < -TILE_SIZE) {
                                //Remove graphic
                                if (tmpSprite == explosions) {
                                    if (tmpSprite.next != null) {
                                        explosions = tmpSprite.next;
                                        explosions.prev = null;
                                    } else {
                                        explosions = null;
                                    }
                                } else {
                                    if (tmpSprite.next == null) {
                                        tmpSprite.prev.next = null;
                                    } else {
                                        tmpSprite.prev.next = tmpSprite.next;
                                        tmpSprite.next.prev = tmpSprite.prev;
                                    }
                                }
                            }

                            tmpSprite = tmpSprite.next;
                        }

                        //Clear debris
                        tmpSprite = debris;
                        while (tmpSprite != null) {
                            // Debris uses the same countdown as explosions.
                            tmpSprite.kind--;

                            if (tmpSprite.kind < 0 || tmpSprite.y < -TILE_SIZE) {
                                //Remove graphic
                                if (tmpSprite == debris) {
                                    if (tmpSprite.next != null) {
                                        debris = tmpSprite.next;
                                        debris.prev = null;
                                    } else {
                                        debris = null;
                                    }
                                } else {
                                    if (tmpSprite.next == null) {
                                        tmpSprite.prev.next = null;
                                    } else {
                                        tmpSprite.prev.next = tmpSprite.next;
                                        tmpSprite.next.prev = tmpSprite.prev;
                                    }
                                }
                            }

                            tmpSprite = tmpSprite.next;
                        }

                        //Clean up clouds
                        tmpSprite = clouds;
                        while (tmpSprite != null) {
                            // Clouds and land are removed once below the view.
                            if (tmpSprite.y < scrollY) {
                                //Remove graphic
                                if (tmpSprite == clouds) {
                                    if (tmpSprite.next != null) {
                                        clouds = tmpSprite.next;
                                        clouds.prev = null;
                                    } else {
                                        clouds = null;
                                    }
                                } else {
                                    if (tmpSprite.next == null) {
                                        tmpSprite.prev.next = null;
                                    } else {
                                        tmpSprite.prev.next = tmpSprite.next;
                                        tmpSprite.next.prev = tmpSprite.prev;
                                    }
                                }
                            }

                            tmpSprite = tmpSprite.next;
                        }

                        //Clean up land
                        tmpSprite = landSprites;
                        while (tmpSprite != null) {
                            if (tmpSprite.y < scrollY) {
                                //Remove graphic
                                if (tmpSprite == landSprites) {
                                    if (tmpSprite.next != null) {
                                        landSprites = tmpSprite.next;
                                        landSprites.prev = null;
                                    } else {
                                        landSprites = null;
                                    }
                                } else {
                                    if (tmpSprite.next == null) {
                                        tmpSprite.prev.next = null;
                                    } else {
                                        tmpSprite.prev.next = tmpSprite.next;
                                        tmpSprite.next.prev = tmpSprite.prev;
                                    }
                                }
                            }

                            tmpSprite = tmpSprite.next;
                        }

                        //End of stage
                        if (enemyList == null
                             && groundEnemies == null
                             && explosions == null
                             && debris == null
                             && playerShots == null
                             && bombs == null
                             && mapGrid[0].length * TILE_SIZE < scrollY
                             && !playerDead) {
                            // The level ends when no air or ground enemies, explosions, debris,
                            // player shots or bombs remain, the bottom of the view has passed the
                            // map's last row, and the player is alive. Leftover enemy shots are
                            // dropped.
                            enemyShots = groundShots = null;

                            //Force up exit
                            levelComplete = true;

                            if (enableSound) {
                                playSound(levelCompleteSound);
                            }
                        }
                    }

                    //End of level
                    if (levelComplete) {
                        // With updates stopped, the player flies up 4 pixels a tick.
                        playerY += MIN_SPEED * 4;

                        //End level
                        if (playerY > (scrollY + getHeight()) + TILE_SIZE) {
                            // Once the player is past the top of the view plus a tile, the loop
                            // ends and finishCommand is sent after 200 ms.
                            threadRunning = false;
                            
                            try {
                                Thread.sleep(200);
                            } catch (Exception e) {
                            }

                            listener.commandAction(finishCommand, GameCanvas.this);
                        }
                    }

                    //Draw frame
                    refresh(null);

                    //Frame is finished
                    long remainingTime = 100 - (System.currentTimeMillis() - frameStartTime);
                    try {
                        // Pads the tick to 100 ms: a frame that took 30 ms sleeps 70, and a frame
                        // that ran over only yields.
                        if (remainingTime > 0) { //Wait until next frame
                            Thread.sleep(remainingTime);
                        }else { //Never starve threads
                            Thread.yield();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }

        //Integer square root, at most 16 iterations
        int isqrt(int i) {
            int v;

            // Inputs below 2 return 1 rather than 0 or 1.
            if (i < 2) {
              return 1;
            }
            // Newton's method, starting from (i + 1) / 2: v becomes (v + i / v) / 2 until it stops
            // changing or 16 steps pass. isqrt(2500) runs 1250, 626, 314, 160, 87, 57, 50, 50; an
            // input whose steps keep alternating stops at the cap.
            int guess = i+1 >> 1;

            int last = 0;

            int cycle = 0;
            for (v = guess; (v != last) && (cycle++ < 16); last = v, v = (v + (i/v)) >> 1);

            return v;
        }
    }

    //Sprite structures
    private class Sprite {
        /**
         * Links for whichever list holds the sprite; a new sprite stays unlinked until it is
         * pushed.
         */
        Sprite prev, next;
        /**
         * The fields mean different things per list. Shots keep x and y speed in kind and dx;
         * player shots keep damage in hp and ground shots keep age there. Bombs keep countdown and
         * chain stage in kind and rise speed in dx. Explosions and debris keep the frame countdown
         * in kind and the strip index in dx. Pickups keep their item type in kind.
         */
        int x, y, kind, dx, hp;

        public Sprite(int x, int y, int kind, int dx, int hp) {
            this.prev = this.next = null;
            this.x = x;
            this.y = y;
            this.kind = kind;
            this.dx = dx;
            this.hp = hp;
        }
    }

    //Enemy structure
    private class Enemy {
        /**
         * Links for enemyList or groundEnemies, except in boss part copies, where nextEnemy chains
         * the parts and prevEnemy points at the live enemy.
         */
        Enemy prevEnemy, nextEnemy;
        /**
         * type holds the movement and fire flags, kind indexes enemySize, and x, y are the world
         * top-left, with y as the top edge.
         */
        int type, kind, x, y, hp;
        /**
         * dx and dy are speeds, and dy also stores a swinging enemy's start x; timer counts ticks
         * to the next shot.
         */
        int dx, dy, timer;
        /**
         * Row of enemyImage to show, from 0 to 2.
         */
        byte frame;

    /**
     * Builds an enemy from a spawn record {type, kind, column, row}, placing it at column * 9, row
     * * 9.
     */
    public Enemy(short spawnArgs[]) {
            prevEnemy = nextEnemy = null;
            // Every enemy starts with 5 hp, which is what the boss bar assumes per part.
            hp = 5;
            // Starts on the middle frame, the one used when there is no sideways speed.
            frame = 1;
            type = spawnArgs[0];
            kind = spawnArgs[1];
            x = spawnArgs[2] * TILE_SIZE;
            y = spawnArgs[3] * TILE_SIZE;
            // The first shot delay is drawn like a reload, from the outer randomRange at spawn
            // time.
            timer = 5 + random(randomRange) + random(randomRange);
        }
    }
}
