/*
 * A rally racing game canvas for the handset platform that runs the whole game on one thread.
 * run() paces frames, takes a snapshot of the keys and repaints synchronously, and paint()
 * branches on screen to the splash, the front-end pages, the race, or loading steps that each last
 * one frame. Front-end pages are picked by subScreen, and all of them share drawMenu's sliding
 * bottom menu together with updateMenuCursor. A race is driven by stepPhysics and bounceCar
 * against a TileMap, with positions in fixed point that have 8 fraction bits. Progress, options
 * and rankings persist in three record stores; menuIndex, menuSize, cursor and creditsScroll are
 * shared by many screens, so gotoScreen resets them.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class RacingCanvas extends GameCanvas implements Runnable {

    // --- Sound ---
    public boolean soundOn = true;
    /**
     * Index 0 holds tick.wav, played when the menu moves, and index 1 holds check.wav, played on
     * confirms and screen changes. An entry stays null if loading fails, and playSound and
     * stopSounds swallow the resulting exceptions.
     */
    public Player[] audioPlayers = null;

    // --- Car physics (positions and speed are fixed point, 8 fraction bits) ---
    public int carX;
    /**
     * carX and carY are map pixels times 256, so carX >> 8 is the pixel used by the camera, map
     * and finish checks. The start value 30720 is pixel 120 and 514560 is pixel 2010, until
     * resetRace moves the car to the track's start box.
     */
    public int carY;
    /**
     * Velocity per frame in the same fixed point; stepPhysics adds half of it to the position each
     * frame and eases it toward the heading by the grip factor.
     */
    public int velX;
    public int velY;
    /**
     * Signed speed along the heading times 256; it is negative when reversing, limited below to
     * -5120 (20 units) by braking and capped at topSpeed << 8.
     */
    public int speed;
    /** Direction the car is facing, 0..255. */
    public int heading;
    /** Current gear, 1..6. */
    public int gear;
    /**
     * Written by drawHud from the speedo needle value and read by the acceleration term of
     * stepPhysics, so it lags one frame and only changes while the HUD is shown.
     */
    public int rpm;
    /**
     * Frames left of the spin after a wall hit; bounceCar sets it to 15, and each step turns
     * heading by spinDir until the count runs out.
     */
    public int spinTimer;
    public int spinDir;
    /** Damage of the six car parts, 0..10 each. */
    public int[] damage;

    // --- Progress ---
    public int nameCursor = 0;
    /**
     * Total race ticks of the stages won with the newest car; drawRaceScreen adds to it, the retry
     * branch of drawHiscore takes it back off, and recordResult enters it into the ranking.
     */
    public long playTime = 0L;
    /**
     * While true, drawRaceScreen skips physics and drawRaceOverlay shows the pause menu instead of
     * the result boxes.
     */
    public boolean paused = false;
    /**
     * Built by initRace from the chosen stage; it supplies start, finish and map bounds, tile
     * classes for collision, and split checkpoints.
     */
    public TileMap track = null;

    // --- Logos ---
    public String[] logoPaths = { "/monternet.png", "/synergenix.png" };
    /**
     * Splash images, dropped by unloadLogos once screen 22 loads the front-end sprites.
     */
    public Image[] logos;
    public Image slogan;
    /**
     * drawSplash moves to the next logo every 15 frames and leaves the splash once this passes the
     * last index.
     */
    public int logoIndex = 0;

    // --- Lap times ---
    /** Split times of the running race, -1 while a split has not been reached. */
    public long[] splitTimes = null;
    /** Reference split times read from the track's default times file. */
    public long[] parSplits = null;
    /**
     * The five names of the current stage's lap table, parsed from /defaulttimesN.txt by
     * resetRace(true) and updated in memory by insertHiscoreTimes.
     */
    public String[] lapNames = null;
    /**
     * Lap table times in race ticks, kept ascending so that insertHiscoreTimes can insert at the
     * first larger entry.
     */
    public long[] lapTimes = null;
    /** Row of the newly entered lap time, -1 if none. */
    public int highlightRow;
    /**
     * Rankings indexed [rank][car] in ticks; they exist only between loadHiscore and
     * clearHiscoreCache and are null at other times.
     */
    public long[][] hiscoreTimes;
    public String[][] hiscoreNames;
    /** Front-end screen to go back to when the quit dialog is cancelled. */
    public int returnScreen;

    /**
     * Camera lead in pixels that updateCamera eases by 3 per frame toward a point ahead of the
     * car's heading.
     */
    public int swayX;
    public int swayY;
    /** Cursor inside a screen's own list, -1 while the bottom menu is active. */
    public int cursor = -1;
    /** 1 for each part selected for repair. */
    public int[] repairBought;
    /**
     * Repair budget, reset to 30 by resetRace; buying a part's repair on the repair page costs
     * that part's damage value.
     */
    public int pointsLeft;
    /** Number of unlocked cars. */
    public int season = 1;
    /**
     * Stage to race next, starting at 1; drawRaceScreen raises it after a win with the newest car,
     * so 5 means the fourth stage is done.
     */
    public int stageIndex = 1;
    public Random random = new Random();
    public boolean showSpeedo;
    public volatile Thread gameThread;
    /**
     * Any non-zero value ends run's loop, which then calls Midlet.exitApp; drawQuitConfirm sets it
     * after saving.
     */
    public int exitRequested;
    /** Setup points per stat (row) and car (column). */
    public int[][] upgradeLevels;
    /**
     * Gear boundaries in whole speed units. stepPhysics compares speed against the first five of
     * them, e.g. 40 units falls under 50 and so gives gear 2.
     */
    public final int[] speedThresholds;
    /**
     * Needle scale in percent for gears 1 to 6, used by drawHud: needle = 4 * speed * factor / 100
     * + 20. For example, speed 40 in gear 2 gives 4*40*60/100+20 = 116.
     */
    public final int[] rpmFactors;

    // --- Race playback ---
    public int timeScale;
    /**
     * Minimum milliseconds between frames in run(): 50 in the front end and in pause, 100 while
     * driving. initRace and the pause resume paths set it back to 100.
     */
    public int frameDelayMs;
    public int frameCounter;
    /**
     * 0 while racing, 1 once finished or ended with the right soft key, and 2 when retired because
     * damage passed 54.
     */
    public int raceState;
    /**
     * Starts at -3 * timeScale - 5 = -35 so stepPhysics counts through the countdown; from 0 it
     * counts one per physics step and is shown as raceTicks / timeScale seconds.
     */
    public int raceTicks;
    /**
     * Frames per second measured from the last frame gap; it is computed but not drawn anywhere in
     * this class.
     */
    public long fps;

    // --- Display ---
    public int screenWidth;
    /**
     * Size is fixed at 128 x 116 in loadAssets, not taken from the device, and every layout
     * coordinate here assumes it.
     */
    public int screenHeight;
    public int centreX;
    public int centreY;
    /**
     * Map pixel drawn at the screen's top-left corner; updateCamera keeps it inside the map so
     * that the map edge never scrolls into view.
     */
    public int viewX;
    public int viewY;
    public String playerName;

    // --- Sprites ---
    public TileImage[] sprites;
    /**
     * Font strip of 8 x 8 glyphs side by side, read by drawText with x offset frame * 8.
     */
    public TileImage fontSprite;
    public TileImage carSprite;
    public TileImage speedoSprite;
    public TileImage damageSprite;
    public TileImage splitSprite;
    /**
     * Set only while the race resources are swapped for the front end, around unloadRace and
     * loadSprites.
     */
    public boolean resetting;

    // --- Screens / UI flow ---
    public int screen;
    /**
     * Selected bottom-menu entry. It is also the stage number that drawStageSelect leaves for
     * initRace and resetRace, and the pause menu choice.
     */
    public int menuIndex;
    /**
     * Entry count of the menu being drawn; every page sets it before calling drawMenu, and
     * updateMenuCursor wraps against it.
     */
    public int menuSize;
    /**
     * Front-end page drawn by drawSubScreen. During a race, -1 marks that the result box has
     * already been drawn for one frame.
     */
    public int subScreen;
    public int idleTicks;
    /**
     * Horizontal slide of the bottom menu in pixels; drawMenu eases it toward the summed width of
     * the entries before menuIndex.
     */
    public int scrollY;

    /**
     * Index 0 heads the points-left row of the setup page, and 1 to 3 label upgradeLevels rows 0
     * to 2; the repair page uses 1 to 3 as headings over pairs of parts.
     */
    public static final String[] STAT_NAMES = { "\u5269\u4f59\u70b9\u6570", "\u8f6c\u5411\u529b",
            "\u52a0\u901f\u5ea6", "\u6781\u9650\u901f\u5ea6" };
    /**
     * Shared captions picked by index across screens, e.g. 7 is the loading text used for the load
     * screen and for result box widths, and 13 the quit question.
     */
    public static final String[] LABELS = { "\u914d\u7f6e\u8d5b\u8f66", "\u4fee\u7406\u8d5b\u8f66",
            "\u6682\u505c", "\u672c\u7ad9\u7ed3\u675f", "\u5206\u949f", "\u9501\u5b9a", "\u5b8c\u6210",
            "\u8f7d\u5165\u4e2d", "\u9009\u9879", "\u73a9\u5bb6\u540d\u5b57",
            "\u65e0\u6cd5\u7ee7\u7eed\u6bd4\u8d5b", "\u5173\u4e8e", "\u5e2e\u52a9",
            "\u9000\u51fa\u6e38\u620f\uff1f" };
    /**
     * Bottom-menu captions referenced by the int arrays below; menuSpacing holds one width per
     * entry, so both arrays have 24 entries and must stay aligned.
     */
    public static final String[] MENU_COPY = { "\u7ee7\u7eed", ".", "\u65b0\u6e38\u620f", "\u9009\u9879",
            "\u9000\u51fa", "\u8d5b\u8f66\u8bbe\u7f6e", "\u4e0b\u4e00\u7ad9", "\u7b2c\u4e00\u7ad9",
            "\u7b2c\u4e8c\u7ad9", "\u7b2c\u4e09\u7ad9", "\u7b2c\u56db\u7ad9", "\u9ad8\u5206\u699c",
            "\u9009\u62e9\u8d5b\u8f66", "\u91cd\u65b0\u5f00\u59cb", "\u91cd\u65b0\u6bd4\u8d5b",
            "\u8d5b\u8f66\u7ef4\u4fee", "\u4e0b\u4e00\u6b65", "\u7b2c\u4e94\u7ad9", "\u8fd4\u56de", "\u662f",
            "\u5426", "\u5e2e\u52a9", "\u4e3b\u83dc\u5355", "\u5173\u4e8e" };
    /**
     * One name per damage slot 0 to 5, in the same order as damage and repairBought.
     */
    public static final String[] PART_NAMES = { "\u9707\u52a8", "\u8f6e\u80ce", "\u53d8\u901f\u7bb1",
            "\u8f66\u8eab", "\u5f15\u64ce", "\u6392\u6c14\u88c5\u7f6e" };
    public static final String[] MESSAGES = { "\u8981\u5220\u9664\u4e0a\u4e00\u6b21",
            "\u6e38\u620f\u8bb0\u5f55\u5417\uff1f", "\u83dc\u5355\u58f0\u97f3", "\u5f00", "\u5173",
            "\u795d\u8d3a\u4f60", "\u83b7\u5f97\u8d5b\u6bb5\u51a0\u519b\uff0c",
            "\u65b0\u8f66\u53ef\u4ee5\u542f\u7528\u4e86\u3002", "\u83b7\u5f97\u6bd4\u8d5b\u603b\u51a0\u519b!",
            "\u5173\u4e8e" };
    /**
     * Picked through stageWeather, one entry per stage.
     */
    public static final String[] WEATHER_NAMES = { "\u96e8\u5929", "\u6674\u5929", "\u96ea\u5929",
            "\u67cf\u6cb9\u8def", "\u6ce5\u5730" };
    public static final String[] TRACK_NAMES = { "\u7b2c\u4e00\u7ad9", "\u7b2c\u4e8c\u7ad9",
            "\u7b2c\u4e09\u7ad9", "\u7b2c\u56db\u7ad9", "\u7b2c\u4e94\u7ad9" };

    /** Width in pixels of every MENU_COPY entry in the sliding bottom menu. */
    public int[] menuSpacing;
    /**
     * Position i here is what menuIndex i means in drawMainMenu's dispatch, so reordering these
     * values changes which branch each entry runs.
     */
    public final int[] mainMenu;
    public final int[] carMenu;
    public final int[] stageMenu;
    public final int[] setupMenu;
    public final int[] pauseMenu;
    /**
     * Two captions alternate across four entries, so odd menuIndex values mean the same choice;
     * drawConfirmDelete and drawQuitConfirm test menuIndex % 2 != 0.
     */
    public final int[] confirmMenu;
    /**
     * Four-entry menu after a win or a race with an older car; drawHiscore treats index 0 as
     * repair, 1 as next stage, 2 as retry and 3 as main menu.
     */
    public final int[] resultMenu;
    public final int[] retryMenu;
    public final int[] lastStageMenu;
    public final int[] backMenu;
    /**
     * Car in use, 0 to 2. Cars below season are unlocked, and season - 1 is the newest car, the
     * only one whose wins advance the championship.
     */
    public int selectedCar;
    public final String[] CAR_NAMES;
    public final String[] CAR_SPECS;
    public final String[] CAR_DRIVETRAIN;
    public final String[] CAR_HORSEPOWER;
    public final String[] CAR_WEIGHT;
    /** Track of the race being driven. */
    public int raceTrack;
    public String[] trackLengths;
    /**
     * Index into WEATHER_NAMES for stages 1 to 4.
     */
    public final int[] stageWeather;

    // --- Menu drawing state ---
    public int menuHeight;
    /**
     * Set to -1 or 1 by a wrap in updateMenuCursor and cleared when the menu settles; drawMenu
     * highlights only in copy 1 + scrollDir of the four drawn copies.
     */
    public int scrollDir;
    /**
     * Entry drawn highlighted; it is set when the slide settles, and is -1 while a page's own
     * cursor is active so the menu shows no highlight.
     */
    public int selectedItem;
    /**
     * 1 when the last drawMenu call found the menu at rest. Pages act on keys only then, and
     * updateMenuCursor moves only then.
     */
    public int menuResult;

    // --- Input ---
    /** Keys as reported by the key callbacks. */
    public InputFlags keysDown;
    /** Keys held during the current frame. */
    public InputFlags keysHeld;
    /** Keys held during the previous frame. */
    public InputFlags keysPrev;
    /** Keys pressed since the previous frame. */
    public InputFlags keysEdge;

    private Midlet midlet;
    public ActivationDialog dialog;
    /** Read position of readLine. */
    public int parseRow;
    public byte[] fileBuffer;
    /**
     * Static, so once drawSplash clears it after the first logo the slogan stays hidden for the
     * rest of the session.
     */
    public static int showSlogan = 1;
    /**
     * Left edge of the white block that covers the slogan; it grows 8 pixels per frame and
     * uncovers the whole 128-pixel width after 16 frames.
     */
    public static int sloganCoverX = 0;
    /**
     * Last key code received; any non-zero value makes drawSplash leave the splash early.
     */
    public int lastKey;
    /**
     * In season 3, 1 marks each stage started, so drawStageSelect can flash the done notice.
     */
    public int[] stageDone;
    /**
     * Vertical scroll shared by the about and help pages; drawRepair also reuses it as the offset
     * of its part list.
     */
    public int creditsScroll;
    public String[] helpPages;
    /**
     * Number of helpPages lines that drawManual lays out; 29 matches the array's length.
     */
    public int helpLineCount;
    /**
     * 1 makes the next drawManual call start at the top; confirming on the help page sets it
     * again.
     */
    public int helpReset;

    // --- Handling model ---
    public int damagePenalty;
    /**
     * Stat points gained per setup level, with damagePenalty points lost per damage point; both
     * feed the mapRange inputs in stepPhysics.
     */
    public int upgradeBonus;
    /**
     * Input and output ranges for mapRange: speed maps 30..150 to 100..140, grip 30..150 to 10..30
     * and acceleration 20..150 to 12..34, before the divisions in stepPhysics.
     */
    public int speedInMin;
    public int speedInMax;
    public int speedOutMin;
    public int speedOutMax;
    public int gripInMin;
    public int gripInMax;
    public int gripOutMin;
    public int gripOutMax;
    public int accelInMin;
    public int accelInMax;
    public int accelOutMin;
    public int accelOutMax;
    /**
     * Last position whose probe tile was not a wall; bounceCar puts the car back there so it does
     * not stay inside the wall.
     */
    public int savedCarX;
    public int savedCarY;
    /**
     * Base stats per car, indexed by selectedCar, for top speed, acceleration and grip.
     */
    public int[] carSpeedBase;
    public int[] carAccelBase;
    public int[] carGripBase;
    /**
     * Damage at the start of the race, made by copyDamage; restoreDamage puts it back on retry,
     * restart, retirement or a lost race.
     */
    public int[] savedDamage;

    /**
     * Read from /index.txt by loadIndexFile and handed to the activation dialog by paint.
     */
    public static String contactInfo;
    public static String developerName;
    /**
     * Text after the third '#' of /index.txt, appended to contactInfo.
     */
    public String indexSuffix;

    /**
     * Sets every default, creates the activation dialog and then loads files; the game thread is
     * started separately by startGame.
     */
    public RacingCanvas(Midlet midlet) {
        super(false);
        byte[] glyphWidths = { 2, 3, 4, 7, 6, 9, 7, 3, 4, 4, 5, 6, 3, 4, 3, 5, 6, 5, 6, 6, 6, 6, 6, 6, 6, 6, 3, 3, 6,
                6, 6, 6, 8, 8, 6, 8, 7, 6, 5, 9, 7, 3, 5, 6, 5, 9, 7, 9, 6, 9, 6, 5, 5, 6, 7, 9, 7, 7, 6, 4, 6, 4, 6,
                6, 4, 7, 7, 6, 7, 7, 4, 7, 6, 3, 3, 6, 3, 9, 6, 7, 7, 7, 4, 5, 4, 6, 6, 8, 6, 6, 5, 8, 6, 10, 7, 7,
                7, 7 };
        showSpeedo = true;
        gameThread = null;
        exitRequested = 0;
        upgradeLevels = new int[3][3];
        int[] gearSpeeds = { 0, 30, 50, 65, 80, 100 };
        speedThresholds = new int[] { 30, 50, 65, 80, 100, 130 };
        rpmFactors = new int[] { 100, 60, 40, 35, 30, 25 };
        timeScale = 10;
        frameDelayMs = 100;
        frameCounter = 0;
        raceState = 0;
        raceTicks = 0;
        fps = 0L;
        viewX = 0;
        viewY = 0;
        playerName = "PLAYER";
        resetting = false;
        screen = 0;
        menuIndex = 0;
        menuSize = 4;
        subScreen = 0;
        idleTicks = 0;
        scrollY = 0;
        menuSpacing = new int[] { 41, 19, 53, 41, 41, 70, 53, 53, 53, 53, 53, 53, 70, 70, 70, 70, 53, 53, 41, 29,
                29, 41, 53, 41 };
        mainMenu = new int[] { 2, 0, 21, 11, 3, 23, 4 };
        carMenu = new int[] { 6, 18 };
        stageMenu = new int[] { 5, 7, 8, 9, 10, 18 };
        setupMenu = new int[] { 6, 18 };
        pauseMenu = new int[] { 0, 22, 13 };
        confirmMenu = new int[] { 20, 19, 20, 19 };
        resultMenu = new int[] { 15, 6, 14, 22 };
        retryMenu = new int[] { 14, 22 };
        lastStageMenu = new int[] { 18 };
        backMenu = new int[] { 18, 18 };
        selectedCar = 0;
        CAR_NAMES = new String[] { "\u7f57\u5b5a \u4e16\u4e9a", "\u96ea\u94c1\u9f99 \u585e\u7eb3",
                "\u5965\u8fea \u5361\u7279\u7f57" };
        CAR_SPECS = new String[] { "1588\u6beb\u5347", "1977\u6beb\u5347", "2110\u6beb\u5347" };
        CAR_DRIVETRAIN = new String[] { "2\u9a71", "4\u9a71", "4\u9a71" };
        CAR_HORSEPOWER = new String[] { "212 \u9a6c\u529b", "314 \u9a6c\u529b", "550 \u9a6c\u529b" };
        CAR_WEIGHT = new String[] { "952 \u5343\u514b", "1198 \u5343\u514b", "1090 \u5343\u514b" };
        raceTrack = 0;
        trackLengths = new String[] { "15.5 \u82f1\u91cc", "18 \u82f1\u91cc", "23 \u82f1\u91cc",
                "25.5 \u82f1\u91cc" };
        int[] unlockFlags = { 1, 1, 0, 0 };
        stageWeather = new int[] { 3, 4, 3, 4 };
        menuHeight = 0;
        scrollDir = 0;
        selectedItem = 0;
        menuResult = 0;
        keysDown = new InputFlags();
        keysHeld = new InputFlags();
        keysPrev = new InputFlags();
        keysEdge = new InputFlags();
        lastKey = 0;
        stageDone = new int[4];
        creditsScroll = 50;
        helpPages = new String[] { "<\u83dc\u5355>", "[2][4][6][8]", "--------\u6d4f\u89c8",
                "[5]|\u53f3\u8f6f\u952e\u786e\u8ba4", "<\u64cd\u4f5c\u65b9\u6cd5>", "[1][3][4][6]",
                "------\u65b9\u5411\u76d8", "[2][5]\u5239\u8f66/\u5012\u8f66",
                "\u64cd\u4f5c\u6746\u5b9e\u73b0\u4e0a\u8ff0", "\u529f\u80fd",
                "#\u663e\u793a\u901f\u5ea6/\u65f6\u95f4", "<\u6e38\u620f\u8bf4\u660e>",
                "\u73a9\u5bb6\u5fc5\u987b\u8dd1\u5b8c\u4e00", "\u4e2a\u8d5b\u7a0b\u624d\u80fd\u5f00\u542f",
                "\u4e0b\u4e00\u4e2a\u8d5b\u7a0b\uff0c\u5b8c", "\u6210\u6574\u4e2a\u8d5b\u4e8b\u624d\u80fd",
                "\u542f\u7528\u4e00\u8f86\u65b0\u8f66\u3002", "    \u5047\u5982\u73a9\u5bb6\u5728",
                "\u67d0\u4e2a\u8def\u6bb5\u4e2d\u843d\u540e", "\uff0c\u5c06\u4f1a\u663e\u793a\u7ea2\u8272",
                "\u65b9\u5757\uff0c\u9886\u5148\u5219\u4f1a", "\u663e\u793a\u7eff\u8272\u65b9\u5757\u3002",
                "    \u5f53\u8d5b\u8f66\u78b0\u649e", "\u592a\u591a\u7684\u65f6\u5019\uff0c\u7cfb",
                "\u7edf\u4f1a\u51fa\u663e\u63d0\u793a\uff0c", "\u73a9\u5bb6\u8fd9\u4e2a\u65f6\u5019\u9700",
                "\u8981\u5bf9\u8d5b\u8f66\u8fdb\u884c\u7ef4", "\u4fee\uff0c\u5426\u5219\u5c06\u4f1a\u5f71",
                "\u54cd\u4f60\u7684\u7ade\u4e89\u529b\u3002" };
        helpLineCount = 29;
        helpReset = 1;
        damagePenalty = 2;
        upgradeBonus = 5;
        speedInMin = 30;
        speedInMax = 150;
        speedOutMin = 100;
        speedOutMax = 140;
        gripInMin = 30;
        gripInMax = 150;
        gripOutMin = 10;
        gripOutMax = 30;
        accelInMin = 20;
        accelInMax = 150;
        accelOutMin = 12;
        accelOutMax = 34;
        carSpeedBase = new int[] { 55, 65, 100 };
        carAccelBase = new int[] { 75, 80, 80 };
        carGripBase = new int[] { 75, 65, 55 };
        savedDamage = null;
        this.midlet = midlet;
        // The dialog gets the same fixed 128 x 116 area and the same soft key codes -21 and -22
        // that keyPressed maps to the soft keys.
        dialog = ActivationDialog.create(128, 116, -21, -22, false, this.midlet.display);
        dialog.listener = this;
        // Runs first so that developerName and contactInfo are set before paint can show the
        // dialog.
        loadIndexFile();
        loadAssets();
    }

    public final void hideNotify() {
    }

    /**
     * Starts run() on a new thread; it must run after construction, because the loop relies on the
     * assets and key flags set up there.
     */
    public final void startGame() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Returns the image passed in when creation fails, so on a first load a missing file leaves
     * the field null after printing the stack trace.
     */
    private static Image loadImage(String path, Image image) {
        try {
            image = Image.createImage(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Sets the fixed screen size, loads the font, splash images and sounds, reads options and
     * allocates the progress arrays.
     */
    private void loadAssets() {
        screenWidth = 128;
        screenHeight = 116;
        centreX = 64;
        centreY = 58;
        fontSprite = new TileImage();
        fontSprite.load("/font2.png");
        logos = new Image[logoPaths.length];
        for (int i = 0; i < logoPaths.length; i++) {
            logos[i] = loadImage(logoPaths[i], logos[i]);
        }
        slogan = loadImage("/slogan.png", slogan);
        carX = 30720;
        carY = 514560;
        heading = 0;
        speed = 0;
        velX = 0;
        velY = 0;
        gear = 1;
        rpm = 0;
        loadSounds();
        loadOptions();
        nameCursor = 0;
        playerName = "PLAYER";
        // These arrays are allocated here, so initProgress, loadGame and resetRace can write into
        // them without checks.
        damage = new int[6];
        lapNames = new String[5];
        lapTimes = new long[5];
        repairBought = new int[6];
        parSplits = new long[3];
        splitTimes = new long[3];
    }

    /** Returns the next line of text starting at parseRow, without its last character. */
    private String readLine(String text) {
        // Collects characters from parseRow up to '\n', moves parseRow past it and drops the
        // line's final character. For "ANN\r\n" it returns "ANN" and sets parseRow to 5. At the
        // end of the text or on an empty line the index exception is caught and "" is returned.
        String line = "";
        try {
            int pos = this.parseRow;
            while (true) {
                char ch;
                if ((ch = text.charAt(pos)) == '\n') {
                    this.parseRow = pos + 1;
                    return line.substring(0, line.length() - 1);
                }
                line = line + ch;
                pos++;
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * true starts a new game with no damage or upgrades, in season 1 at stage 1; false loads the
     * save and picks the newest unlocked car, season - 1.
     */
    private void initProgress(boolean reset) {
        if (reset) {
            for (int i = 0; i < 6; i++) {
                damage[i] = 0;
            }
            season = 1;
            stageIndex = 1;
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    upgradeLevels[i][j] = 0;
                }
            }
            selectedCar = 0;
            nameCursor = 0;
            playTime = 0L;
            return;
        }
        loadGame();
        selectedCar = season - 1;
    }

    /**
     * Drops every splash image reference so the memory can be reclaimed before the front-end
     * sprites load.
     */
    private void unloadLogos() {
        for (int i = 0; i < logoPaths.length; i++) {
            logos[i] = null;
        }
        logos = null;
        slogan = null;
    }

    /**
     * Creates all 19 sprite slots: 0 title, 1 map, 2 grass, 3 + selectedCar car pictures, 6 to 9
     * one weather icon per stage, 10 to 13 bar blocks, 14 to 17 arrows. Ending with gotoScreen(0)
     * means every return to the front end lands on the main menu unless the caller overrides
     * subScreen.
     */
    private void loadSprites() {
        System.out.println("initfe");
        frameDelayMs = 50;
        sprites = new TileImage[19];
        for (int i = 0; i < 19; i++) {
            sprites[i] = new TileImage();
        }
        sprites[0].load("/title_screen.png");
        sprites[2].load("/blend.png");
        sprites[4].load("/xsara.png");
        sprites[5].load("/audi.png");
        sprites[3].load("/mg.png");
        sprites[10].load("/grey_block.png");
        sprites[13].load("/grey_empty_block.png");
        sprites[11].load("/black_block.png");
        sprites[12].load("/red_block.png");
        sprites[14].load("/black_arrow_down.png");
        sprites[15].load("/black_arrow_up.png");
        sprites[16].load("/grey_arrow_down.png");
        sprites[17].load("/grey_arrow_up.png");
        for (int i = 0; i < 4; i++) {
            sprites[6 + i].load(new StringBuffer("/w").append(i + 1).append(".png").toString());
        }
        sprites[1].load("/map.png");
        gotoScreen(0);
        cursor = -1;
    }

    /**
     * Releases all sprites before a race loads; drawGrass checks for null because drawMenu can run
     * under the pause menu while sprites are gone.
     */
    private void unloadSprites() {
        for (int i = 0; i < 19; i++) {
            sprites[i] = null;
        }
        sprites = null;
        System.gc();
    }

    /**
     * Called from paint's screen 15 with menuIndex already lowered to the 0-based stage by
     * drawStageSelect. It loads race images, builds the track and the lap table, copies damage for
     * later restores and saves progress.
     */
    private void initRace() {
        timeScale = 10;
        frameDelayMs = 100;
        carSprite = new TileImage();
        if (selectedCar == 0) {
            carSprite.load("/g_mg.png");
        } else if (selectedCar == 1) {
            carSprite.load("/g_xsara.png");
        } else if (selectedCar == 2) {
            carSprite.load("/g_audi.png");
        }
        speedoSprite = new TileImage();
        speedoSprite.load("/speedo.png");
        damageSprite = new TileImage();
        damageSprite.load("/damage.png");
        splitSprite = new TileImage();
        splitSprite.load("/split.png");
        track = new TileMap(screenWidth, screenHeight, menuIndex);
        raceTrack = menuIndex;
        resetRace(true);
        copyDamage();
        saveGame();
    }

    /**
     * Restart from the pause menu: the lap table and splits from the file are kept, race damage is
     * undone and the track's checkpoints are reset.
     */
    private void restartRace() {
        resetRace(false);
        restoreDamage();
        track.resetPartial();
    }

    /**
     * Puts the car at rest in the middle of the start box and resets the countdown, camera, repair
     * budget and splits. true also reloads the stage's lap table and reference splits.
     */
    private void resetRace(boolean loadDefaults) {
        frameCounter = 0;
        raceState = 0;
        // With timeScale 10 this is -35, which gives the countdown traced in drawRaceOverlay
        // before driving starts at 0.
        raceTicks = -3 * timeScale - 5;
        carX = (track.startRight + track.startLeft) / 2 << 8;
        carY = (track.startBottom + track.startTop) / 2 << 8;
        heading = 0;
        speed = 0;
        velX = 0;
        velY = 0;
        gear = 1;
        rpm = 0;
        spinTimer = 0;
        spinDir = 0;
        paused = false;
        viewX = carX >> 8;
        viewY = carY >> 8;
        swayX = 0;
        swayY = 0;
        // viewX and viewY are set first, but updateCamera recomputes them from the car and the map
        // bounds.
        updateCamera(carX >> 8, carY >> 8);
        highlightRow = -1;
        pointsLeft = 30;
        for (int i = 0; i < 6; i++) {
            repairBought[i] = 0;
        }
        if (loadDefaults) {
            String text = "";
            parseRow = 0;
            try {
                InputStream is = getClass().getResourceAsStream(
                        new StringBuffer("/defaulttimes").append(menuIndex + 1).append(".txt").toString());
                int n = 0;
                // Only the first 80 bytes are read. Text stops at the first '^', so the file
                // has to end with '^' within that span.
                fileBuffer = new byte[80];
                is.read(fileBuffer, 0, fileBuffer.length);
                for (; n < fileBuffer.length && fileBuffer[n] != '^'; n++) {
                    text = text + (char) fileBuffer[n];
                }
                fileBuffer = null;
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            for (int i = 0; i < 5; i++) {
                lapNames[i] = readLine(text);
                // Each better car loses one second per car index from the targets: a file value of
                // 300 with car 2 gives 3000 - 20 = 2980 ticks, shown as 04:58.
                lapTimes[i] = Long.parseLong(readLine(text)) * timeScale - timeScale * selectedCar;
            }
            for (int i = 0; i < 3; i++) {
                splitTimes[i] = -1L;
                // Reference splits get a third of that offset; with car 2 that is 20 / 3 = 6 ticks
                // off each split.
                parSplits[i] = Long.parseLong(readLine(text)) * timeScale - timeScale * selectedCar / 3;
            }
        }
        // Splits are cleared on every reset, so -1 means not reached for drawHud.
        for (int i = 0; i < 3; i++) {
            splitTimes[i] = -1L;
        }
    }

    /**
     * Releases the map and race images; called before loadSprites when leaving a race.
     */
    private void unloadRace() {
        track.release();
        carSprite = null;
        splitSprite = null;
        speedoSprite = null;
        damageSprite = null;
    }

    private void drawTrackAt(Graphics g, int x, int y) {
        track.drawMap(g, x, y);
    }

    // Game loop (on a background thread)

    public final void run() {
        // Holds the time of the last frame. Because it starts at 0, the first frame runs at once
        // and its fps value rounds to 0.
        long lastTime = 0L;
        while (exitRequested == 0) {
            // Repeated on every pass so the canvas stays full screen with the fixed size.
            setFullScreenMode(true);
            sizeChanged(screenWidth, screenHeight);
            long now;
            // A frame runs only after more than frameDelayMs; otherwise the thread yields and
            // polls again.
            if ((now = System.currentTimeMillis()) - lastTime > frameDelayMs) {
                if (now - lastTime != 0L) {
                    fps = 1000L / (now - lastTime);
                }
                // The order matters: the previous held keys are saved first, then the callback
                // flags are copied in, then edges are computed. keysEdge therefore holds keys that
                // went down between two frames.
                keysHeld.copyTo(keysPrev);
                Thread.yield();
                keysDown.copyTo(keysHeld);
                Thread.yield();
                keysEdge.computeEdges(keysHeld, keysPrev);
                lastTime = now;
                // serviceRepaints blocks until paint returns, so all game logic in paint runs once
                // per frame on this thread's rhythm.
                repaint();
                serviceRepaints();
                // Counts frames for splash timing and for the flashing notices that test
                // frameCounter & 1.
                frameCounter++;
                System.gc();
                continue;
            }
            Thread.yield();
        }
        // Reached only after exitRequested is set; the save has already happened in
        // drawQuitConfirm.
        Midlet.exitApp();
    }

    /**
     * Draws and advances game state in one call. States 13 to 15, 20 to 22 and 25 to 27 each last
     * one frame, so the loading label shows before the heavy loading that follows.
     */
    public final void paint(Graphics g) {
        if (screen == 0) {
            drawSplash(g);
        } else if (screen == 1) {
            drawSubScreen(g);
        } else if (screen == 2) {
            drawRaceScreen(g);
        } else if (screen == 12) {
            // With the stored flag set and the dialog count at 1 or more, the race load begins:
            // sounds stop, the loading label is drawn and the front-end sprites are dropped.
            if (ActivationDialog.lookup("zhengban") != 0 && dialog.count >= 1) {
                stopSounds();
                drawLoading(g);
                screen = 13;
                unloadSprites();
                return;
            }
            dialog.message = "\u6fc0\u6d3b\u6e38\u620f\u53ea\u97005\u5143,\u4e00\u6b21\u6027\u53d1\u9001\u4e00\u6761\u77ed\u4fe1(5\u5143/\u6761,\u51715\u5143\u4e0d\u542b\u901a\u4fe1\u8d39).\u611f\u8c22\u60a8\u7684\u652f\u6301.";
            dialog.title = developerName;
            dialog.mode = 1;
            dialog.contact = contactInfo;
            // Handback 1 tells onActivated and onCancelled that the dialog came from this race
            // start.
            dialog.show(new Integer(1));
            gameThread = null;
        } else if (screen == 13) {
            screen = 14;
        } else if (screen == 14) {
            screen = 15;
        } else if (screen == 15) {
            // initRace reads menuIndex, so nothing may change it between drawStageSelect and this
            // step.
            initRace();
            screen = 2;
        } else if (screen == 20) {
            drawLoading(g);
            screen = 21;
        } else if (screen == 21) {
            screen = 22;
        } else if (screen == 22) {
            // Splash to front end: the logos go first, then the sprites load, and loadSprites
            // opens the main menu.
            unloadLogos();
            loadSprites();
            screen = 1;
        } else if (screen == 25) {
            drawLoading(g);
            screen = 26;
        } else if (screen == 26) {
            screen = 27;
        } else if (screen == 27) {
            // Pause menu to front end; the race resources are released before the front-end
            // sprites load.
            resetting = true;
            unloadRace();
            loadSprites();
            resetting = false;
            screen = 1;
        }
    }

    // Key events

    public final void keyPressed(int keyCode) {
        // Only sets flags in keysDown; the game thread picks them up at its next frame. Codes not
        // listed leave the flags unchanged, but lastKey still records them.
        lastKey = keyCode;
        switch (keyCode) {
            case -22: keysDown.softRight = true; break;
            case -21: keysDown.softLeft = true; break;
            case -20: keysDown.fire = true; break;
            case -10: keysDown.send = true; break;
            case -6: keysDown.down = true; break;
            case -5: keysDown.right = true; break;
            case -2: keysDown.left = true; break;
            case -1: keysDown.up = true; break;
            case KEY_POUND: keysDown.pound = true; break;
            case KEY_STAR: keysDown.star = true; break;
            case KEY_NUM0: keysDown.key0 = true; break;
            case KEY_NUM1: keysDown.key1 = true; break;
            case KEY_NUM2: keysDown.key2 = true; break;
            case KEY_NUM3: keysDown.key3 = true; break;
            case KEY_NUM4: keysDown.key4 = true; break;
            case KEY_NUM5: keysDown.key5 = true; break;
            case KEY_NUM6: keysDown.key6 = true; break;
            case KEY_NUM7: keysDown.key7 = true; break;
            case KEY_NUM8: keysDown.key8 = true; break;
            case KEY_NUM9: keysDown.key9 = true; break;
            default: break;
        }
    }

    /**
     * Clears the same flags keyPressed sets, so a key counts as held from press to release.
     */
    public final void keyReleased(int keyCode) {
        switch (keyCode) {
            case -22: keysDown.softRight = false; break;
            case -21: keysDown.softLeft = false; break;
            case -20: keysDown.fire = false; break;
            case -10: keysDown.send = false; break;
            case -6: keysDown.down = false; break;
            case -5: keysDown.right = false; break;
            case -2: keysDown.left = false; break;
            case -1: keysDown.up = false; break;
            case KEY_POUND: keysDown.pound = false; break;
            case KEY_STAR: keysDown.star = false; break;
            case KEY_NUM0: keysDown.key0 = false; break;
            case KEY_NUM1: keysDown.key1 = false; break;
            case KEY_NUM2: keysDown.key2 = false; break;
            case KEY_NUM3: keysDown.key3 = false; break;
            case KEY_NUM4: keysDown.key4 = false; break;
            case KEY_NUM5: keysDown.key5 = false; break;
            case KEY_NUM6: keysDown.key6 = false; break;
            case KEY_NUM7: keysDown.key7 = false; break;
            case KEY_NUM8: keysDown.key8 = false; break;
            case KEY_NUM9: keysDown.key9 = false; break;
            default: break;
        }
    }

    /**
     * Draws a string with the 8x8 bitmap font: frames 0-9 are the digits, 10-35 the capital letters,
     * followed by , . / : ; ( ) - + @.
     */
    private void drawText(Graphics g, String text, int x, int y) {
        // Each character takes 8 pixels of width, so a five-character clock such as "02:03" is 40
        // pixels wide.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int frame;
            if (c >= 'A' && c <= 'Z') {
                frame = c - 'A' + 10;
            } else if (c == ' ') {
                frame = c; // space: just advance
            } else if (c >= '0' && c <= '9') {
                frame = c - '0';
            } else if (c == ',') {
                frame = 36;
            } else if (c == '.') {
                frame = 37;
            } else if (c == '/') {
                frame = 38;
            } else if (c == ':') {
                frame = 39;
            } else if (c == ';') {
                frame = 40;
            } else if (c == '(') {
                frame = 41;
            } else if (c == ')') {
                frame = 42;
            } else if (c == '-') {
                frame = 43;
            } else if (c == '+') {
                frame = 44;
            } else if (c == '@') {
                frame = 45;
            } else {
                // Any other character uses its char code as the frame index.
                frame = c;
            }

            if (c != ' ') {
                fontSprite.drawRegion(g, x, y, 8, 8, frame << 3, 0, 0);
            }
            x += 8;
        }
    }

    // Introductory screen

    private void drawSplash(Graphics g) {
        // Fills the screen white and centres the current logo; the slogan shows only while
        // showSlogan is 1.
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(logos[logoIndex], centreX - logos[logoIndex].getWidth() / 2,
                centreY - logos[logoIndex].getHeight() / 2, Graphics.TOP | Graphics.LEFT);

        if (showSlogan == 1) {
            // The slogan is uncovered by a white block moving to the right.
            g.drawImage(slogan, centreX, 93, Graphics.HCENTER | Graphics.TOP);
            g.fillRect(sloganCoverX, 93, screenWidth - sloganCoverX, 20);
            sloganCoverX += 8;
        }

        // frameCounter counts every frame, so each logo stays for 15 frames before the next one.
        if (frameCounter > 14) {
            frameCounter = 0;
            logoIndex++;
            showSlogan = 0;
        }

        // Screen 20 starts the one-frame loading steps in paint.
        if (lastKey != 0 || logoIndex > logoPaths.length - 1) {
            screen = 20;
        }
    }

    // Shared menu drawing

    /** Draws the sliding bottom menu; returns 1 once it has come to rest. */
    private int drawMenu(Graphics g, int[] items) {
        // Eases scrollY toward the summed width of the entries before menuIndex. Main menu widths
        // are 53,41,41,53,41,41,41, a total of 311, so menuIndex 1 has target 53, and scrollY goes
        // 0, 26, 39, 46, 49, 51, 52, then creeps to 53.
        int result = 0;
        int targetScroll = 0;
        menuHeight = 0;
        for (int i = 0; i < menuSize; i++) {
            menuHeight += menuSpacing[items[i]];
        }
        for (int i = 0; i < menuIndex; i++) {
            targetScroll += menuSpacing[items[i]];
        }
        int previousScroll = scrollY;
        scrollY = scrollY + targetScroll >> 1;
        // Halving stalls short of the target; creep one pixel at a time.
        if (previousScroll == scrollY) {
            if (scrollY > targetScroll) scrollY--;
            if (scrollY < targetScroll) scrollY++;
        }

        // Only a settled menu sets the highlight and returns 1; while sliding, pages ignore
        // confirm keys.
        if (scrollY == targetScroll) {
            selectedItem = (cursor == -1) ? menuIndex : -1;
            result = 1;
            scrollDir = 0;
        }

        // The entries are laid out four times in a row so the list wraps around while sliding.
        int rowStart = -menuHeight;
        for (int i = 0; i < 4; i++) {
            int offset = 4;
            for (int j = 0; j < menuSize; j++) {
                if (j == selectedItem && i == 1 + scrollDir) {
                    drawLabel(g, MENU_COPY[items[j]], rowStart + offset - scrollY - 3, screenHeight - 16, true);
                } else {
                    drawLabel(g, MENU_COPY[items[j]], rowStart + offset - scrollY - 3, screenHeight - 16, false);
                }
                offset += menuSpacing[items[j]];
            }
            rowStart += menuHeight;
        }

        // Drawn after the labels so the grass strip sits over their lower edge.
        drawGrass(g, screenHeight - 18);

        return result;
    }

    // Stage picker
    private void drawStageSelect(Graphics g) {
        // Map markers for stage boundaries: stage k runs from marker k - 1 to marker k. Menu
        // entries 1 to 4 are the stages, 0 opens car setup and 5 goes back.
        int[] markerX = { 2, 27, 72, 86, 117 };
        int[] markerY = { 51, 40, 23, 33, 9 };

        if (menuIndex > 0 && menuIndex < 5) {
            drawLabel(g, TRACK_NAMES[menuIndex - 1], 5, 2, true);
            sprites[1].draw(g, 0, 18);

            // Start and end of the stage on the map.
            g.setColor(0xFF0000);
            g.fillArc(markerX[menuIndex - 1], markerY[menuIndex - 1] + 12, 5, 5, 0, 360);
            g.fillArc(markerX[menuIndex], markerY[menuIndex] + 12, 5, 5, 0, 360);
            drawLabel(g, trackLengths[menuIndex - 1], 73, 2, true);

            sprites[6 + menuIndex - 1].draw(g, 20, 80);
            drawLabel(g, WEATHER_NAMES[stageWeather[menuIndex - 1]], 62, 80, true);

            // Flashing locked / done notice.
            if ((frameCounter & 1) == 0) {
                // In seasons 1 and 2, earlier stages flash done; later ones flash locked only when
                // driving the newest car.
                if (season < 3) {
                    if (menuIndex - 1 < stageIndex - 1) {
                        drawCentredText(g, LABELS[6], 60, false);
                    } else if (menuIndex - 1 > stageIndex - 1 && selectedCar >= season - 1 && season != 3) {
                        drawCentredText(g, LABELS[5], 60, false);
                    }
                } else if (season == 3 && stageDone[menuIndex - 1] == 1) {
                    drawCentredText(g, LABELS[6], 60, false);
                }
            }
        }

        menuSize = 6;
        menuResult = drawMenu(g, stageMenu);

        if (menuResult == 1) {
            if (keysEdge.softLeft) {
                returnScreen = 2;
                gotoScreen(14);
            }
            if (keysEdge.key5 || keysEdge.fire || keysEdge.send || keysEdge.softRight || idleTicks > 450) {
                if (menuIndex == 5) {
                    saveGame();
                    gotoScreen(1);
                    return;
                }
                if (menuIndex == 0) {
                    gotoScreen(3);
                    return;
                }
                // A stage can start if it is the current stage, if an older car is driven, or in
                // season 3. For example, season 2 with car 0 may race any stage.
                if (menuIndex - 1 == stageIndex - 1 || selectedCar < season - 1 || season == 3) {
                    if (season == 3) {
                        stageDone[menuIndex - 1] = 1;
                    }
                    // Lowered to the 0-based stage that initRace and resetRace read, before screen
                    // 12 starts the activation check and load.
                    menuIndex--;
                    playSound(1);
                    screen = 12;
                }
            }
        }
    }

    // Car picker
    private void drawCarSelect(Graphics g) {
        // Base y of the spec rows, derived from the title image's height.
        int carStatusY = sprites[0].height - 5;
        sprites[3 + selectedCar].draw(g, screenWidth - 62, 20);

        drawLabel(g, CAR_NAMES[selectedCar], 2, 2, true);

        // Flashing notice for a car that is still locked.
        if (selectedCar + 1 > season && (frameCounter & 1) == 0) {
            drawLabel(g, LABELS[5], 5, 18, false);
        }

        drawLabel(g, CAR_SPECS[selectedCar], 4, carStatusY - 90, false);
        drawLabel(g, CAR_DRIVETRAIN[selectedCar], 4, carStatusY - 75, false);
        drawLabel(g, CAR_HORSEPOWER[selectedCar], 4, carStatusY - 60, false);
        drawLabel(g, CAR_WEIGHT[selectedCar], 4, carStatusY - 45, false);
        sprites[(selectedCar > 0) ? 15 : 17].draw(g, 80, 2);
        sprites[(selectedCar < 2) ? 14 : 16].draw(g, 80, 12);

        menuSize = 2;
        menuResult = drawMenu(g, carMenu);

        if (menuResult == 1) {
            if (keysEdge.key5 || keysEdge.fire || keysEdge.send || keysEdge.softRight || idleTicks > 450) {
                // Only unlocked cars, those below season, move on to stage select.
                if (menuIndex == 0 && selectedCar < season) {
                    gotoScreen(2);
                } else if (menuIndex == 1) {
                    saveGame();
                    gotoScreen(0);
                }
            }

            if ((keysEdge.key2 || keysEdge.up) && selectedCar > 0) {
                selectedCar--;
            }
            if ((keysEdge.key8 || keysEdge.down) && selectedCar < 2) {
                selectedCar++;
            }
            if (keysEdge.softLeft) {
                returnScreen = 1;
                gotoScreen(14);
            }
        }
    }

    // Main menu
    private void drawMainMenu(Graphics g) {
        // Confirm acts only once the menu is settled. The branches map positions in mainMenu to
        // pages: the new-game path asks first when a save exists, and the continue path needs one.
        sprites[0].draw(g, 0, -5);
        sprites[18].draw(g, 20, centreY);
        menuSize = 7;
        menuResult = drawMenu(g, mainMenu);

        if (menuResult == 1) {
            if (keysEdge.key5 || keysEdge.fire || keysEdge.send || keysEdge.softRight) {
                if (menuIndex == 1) {
                    if (hasSave()) {
                        initProgress(false);
                        gotoScreen(1);
                    }
                } else if (menuIndex == 0) {
                    if (hasSave()) {
                        gotoScreen(7);
                    } else {
                        initProgress(true);
                        gotoScreen(1);
                    }
                } else if (menuIndex == 6) {
                    returnScreen = 0;
                    gotoScreen(14);
                } else if (menuIndex == 4) {
                    gotoScreen(8);
                } else if (menuIndex == 3) {
                    // Rankings are loaded just for this page, and drawHiscoreTable frees them with
                    // clearHiscoreCache.
                    loadHiscore();
                    gotoScreen(11);
                } else if (menuIndex == 2) {
                    gotoScreen(13);
                } else if (menuIndex == 5) {
                    // About text starts 50 pixels lower and scrolls up from there.
                    creditsScroll = 50;
                    gotoScreen(12);
                }
            }
            if (keysEdge.softLeft) {
                returnScreen = 0;
                gotoScreen(14);
            }
        }
    }

    // Race result with the stage's lap table
    private void drawHiscore(Graphics g) {
        // Race result page. Times show as mm:ss from ticks / timeScale: 1234 ticks is 123 seconds,
        // shown as 02:03. The row just entered is drawn in the normal colour while other rows are
        // highlighted.
        drawLabel(g, LABELS[3], 5, 3, true);

        for (int i = 0; i < 5; i++) {
            drawLabel(g, lapNames[i], 10, 25 + i * 15 - 2, i != highlightRow);
            drawLabel(g,
                    new StringBuffer().append(lapTimes[i] / timeScale / 60L / 10L % 10L)
                            .append(lapTimes[i] / timeScale / 60L % 10L)
                            .append(":")
                            .append(lapTimes[i] / timeScale % 60L / 10L % 10L)
                            .append(lapTimes[i] / timeScale % 60L % 10L)
                            .toString(),
                    80, 25 + i * 15 - 2, i != highlightRow);
        }

        int[] items;
        // highlightRow 0 means a stage win. A win on the last stage, raceTrack 3, offers one
        // entry; other wins and races with an older car get the four-entry menu, and losses with
        // the newest car get the two-entry retry menu.
        if (highlightRow == 0) {
            if (raceTrack == 3) {
                menuSize = 1;
                items = lastStageMenu;
            } else {
                menuSize = 4;
                items = resultMenu;
            }
        } else if (selectedCar < season - 1) {
            menuSize = 4;
            items = resultMenu;
        } else {
            menuSize = 2;
            items = retryMenu;
        }

        menuResult = drawMenu(g, items);

        if (menuResult == 1) {
            if (keysEdge.softLeft) {
                saveGame();
                returnScreen = 4;
                gotoScreen(14);
            }

            if (keysEdge.key5 || keysEdge.fire || keysEdge.send || keysEdge.softRight) {
                // Loss with the newest car: index 0 retries the stage from stage select with race
                // damage undone, and 1 goes to the main menu.
                if (highlightRow != 0 && selectedCar >= season - 1) {
                    saveGame();
                    if (menuIndex == 0) {
                        restoreDamage();
                        gotoScreen(2);
                    } else if (menuIndex == 1) {
                        gotoScreen(0);
                    }
                } else if (raceTrack == 3 && highlightRow == 0) {
                    if (menuIndex == 0) {
                        if (selectedCar == season - 1) {
                            // Only a win with the newest car enters the total time into the
                            // ranking.
                            recordResult();
                        }
                        gotoScreen(6);
                    }
                } else if (menuIndex == 3) {
                    saveGame();
                    gotoScreen(0);
                } else if (menuIndex == 2) {
                    // Retry after a win with the newest car takes back what drawRaceScreen added
                    // to playTime and stageIndex, so the stage can be won again.
                    if (selectedCar == season - 1) {
                        playTime -= raceTicks;
                        stageIndex--;
                    }
                    restoreDamage();
                    saveGame();
                    gotoScreen(2);
                } else if (menuIndex == 0) {
                    gotoScreen(5);
                } else if (menuIndex == 1) {
                    saveGame();
                    for (int i = 0; i < 6; i++) {
                        if (repairBought[i] == 1) {
                            damage[i] = 0;
                        }
                    }
                    gotoScreen(2);
                }
            }
        }
    }

    // Car setup
    private void drawSetup(Graphics g) {
        // Car setup page. cursor is -1 on the menu or 1 to 3 on the stat rows; row 0 only shows
        // the points left. Each car has 10 points to spread over its three stats.
        int carStatusY = sprites[0].height - 5;

        drawLabel(g, LABELS[0], 5, 2, true);
        sprites[(cursor > 1) ? 15 : 17].draw(g, 24, 17);
        sprites[(cursor != -1) ? 14 : 16].draw(g, 24, carStatusY - 4);

        for (int i = 0; i < 4; i++) {
            if (i == 0) {
                drawLabel(g, STAT_NAMES[i], 5, 34 + i * 11 - 10, cursor == i);
                for (int j = 0; j < 10; j++) {
                    sprites[(j < calcPointsLeft()) ? 12 : 13].draw(g, 80 + j * 4, 35 + i * 13 + 2 - 8);
                }
            } else {
                drawLabel(g, STAT_NAMES[i], 5, 37 + i * 17 - 13, cursor == i);
                for (int j = 0; j < 10; j++) {
                    sprites[(j < upgradeLevels[i - 1][selectedCar]) ? 11 : 13].draw(g, 80 + j * 4,
                            37 + i * 16 + 2 - 8);
                }
            }
        }
        menuSize = 1;
        menuResult = drawMenu(g, setupMenu);

        if (menuResult == 1) {
            if ((keysEdge.key5 || keysEdge.fire || keysEdge.send || keysEdge.softRight) && cursor == -1
                    && menuIndex == 0) {
                saveGame();
                gotoScreen(2);
            }
            // Up from the menu enters at the last row, 3, and stops at row 1; down past row 3
            // returns to the menu.
            if (keysEdge.up || keysEdge.key2) {
                if (cursor == -1) {
                    cursor = 3;
                } else if (cursor > 1) {
                    cursor--;
                }
            }
            if ((keysEdge.down || keysEdge.key8) && cursor != -1) {
                cursor++;
            }
            if (cursor > 3) {
                cursor = -1;
            }
            // Adding a level needs a free point and a level below 10; removing a level only needs
            // a level above 0.
            if ((keysEdge.right || keysEdge.key6) && cursor != -1 && calcPointsLeft() > 0
                    && upgradeLevels[cursor - 1][selectedCar] < 10) {
                upgradeLevels[cursor - 1][selectedCar]++;
            }
            if ((keysEdge.left || keysEdge.key4) && cursor != -1 && upgradeLevels[cursor - 1][selectedCar] > 0) {
                upgradeLevels[cursor - 1][selectedCar]--;
            }
            if (keysEdge.softLeft) {
                saveGame();
                returnScreen = 3;
                gotoScreen(14);
            }
        }
    }

    /**
     * Free points of the selected car, e.g. levels 4, 3 and 2 leave 1. upgradeLevels row 0 feeds
     * grip, row 1 acceleration and row 2 top speed in stepPhysics.
     */
    private int calcPointsLeft() {
        return 10 - (upgradeLevels[0][selectedCar] + upgradeLevels[1][selectedCar] + upgradeLevels[2][selectedCar]);
    }

    // Repair screen
    private void drawRepair(Graphics g) {
        // Repair page with the budget at the top. Parts 0 to 5 are listed in pairs under three
        // headings, and cursor -1 means the menu.
        drawLabel(g, new StringBuffer(String.valueOf(pointsLeft)).append(" ").append(LABELS[4]).toString(), 80, 0,
                true);

        // creditsScroll serves as the list offset here: 53 shows the later parts and -10 the first
        // two; rows outside y 10 to 92 are skipped.
        creditsScroll = 53;
        if (cursor != 1 && cursor != 0) {
            sprites[15].draw(g, 50, 3);
        } else {
            creditsScroll = -10;
            sprites[14].draw(g, 50, 3);
        }

        for (int j = 0; j < 3; j++) {
            int yOffset;
            if ((yOffset = 4 + j * 49 - creditsScroll) > 10 && yOffset < 92) {
                drawLabel(g, STAT_NAMES[j + 1], 2, yOffset, cursor == 2 * j || cursor == 2 * j + 1);
            }
            for (int i = 0; i < 2; i++) {
                int rowY;
                if ((rowY = 4 + j * 49 + 16 * i + 16 - creditsScroll) > 10 && rowY < 92) {
                    drawLabel(g, PART_NAMES[i + 2 * j], 5, rowY, cursor == i + 2 * j);
                    drawLabel(g, new StringBuffer(" ").append(damage[i + 2 * j]).toString(), 68, rowY,
                            cursor == i + 2 * j);
                }
                for (int k = 0; k < 10; k++) {
                    int xOffset = 85 + k * 4 + 2;
                    int blockY;
                    if ((blockY = 4 + j * 49 + 16 * i + 16 + 5 - creditsScroll) > 10 && blockY < 92) {
                        // Each bar has 10 blocks: 10 - damage intact blocks, with the damaged rest
                        // shown grey if bought for repair and empty otherwise.
                        sprites[(k < 10 - damage[i + 2 * j]) ? 11
                                : ((repairBought[i + 2 * j] == 1) ? 10 : 13)].draw(g, xOffset, blockY);
                    }
                }
            }
        }

        menuSize = 2;
        menuResult = drawMenu(g, backMenu);

        if (menuResult == 1) {
            if ((keysEdge.key5 || keysEdge.fire || keysEdge.send || keysEdge.softRight) && cursor == -1) {
                saveGame();
                gotoScreen(4);
                // Set after gotoScreen, which resets menuIndex to 0, so the result menu reopens on
                // the next-stage entry.
                menuIndex = 1;
            }
            if (keysEdge.up || keysEdge.key2) {
                if (cursor == -1) {
                    cursor = 5;
                } else if (cursor > 0) {
                    cursor--;
                }
            }
            if ((keysEdge.down || keysEdge.key8) && cursor != -1) {
                cursor++;
            }
            if (cursor > 5) {
                cursor = -1;
            }
            // Buying costs the part's damage, e.g. damage 4 with 30 points leaves 26; undoing
            // refunds the same amount.
            if ((keysEdge.right || keysEdge.key6) && cursor != -1 && repairBought[cursor] == 0
                    && pointsLeft >= damage[cursor]) {
                repairBought[cursor] = 1;
                pointsLeft -= damage[cursor];
            }
            if ((keysEdge.left || keysEdge.key4) && cursor != -1 && repairBought[cursor] == 1) {
                repairBought[cursor] = 0;
                pointsLeft += damage[cursor];
            }
            if (keysEdge.softLeft) {
                saveGame();
                returnScreen = 5;
                gotoScreen(14);
            }
        }
    }

    // Championship won
    private void drawNextSeason(Graphics g) {
        // The long message appears when winning with the newest car in seasons 1 or 2, which
        // unlocks a car; otherwise the short championship message appears.
        if (season <= 2 && selectedCar == season - 1) {
            for (int i = 0; i < 3; i++) {
                drawCentredText(g, MESSAGES[5 + i], 30 + i * 15, true);
            }
        } else {
            drawCentredText(g, MESSAGES[5], 40, true);
            drawCentredText(g, MESSAGES[8], 55, true);
        }

        menuSize = 2;
        menuResult = drawMenu(g, backMenu);

        if (menuResult == 1) {
            if (keysEdge.key5 || keysEdge.fire || keysEdge.send || keysEdge.softRight) {
                // Only a championship won with the newest car moves on to the next season,
                // starting again at stage 1.
                if (season < 3 && selectedCar == season - 1) {
                    season++;
                    stageIndex = 1;
                }
                saveGame();
                gotoScreen(0);
            }
            if (keysEdge.softLeft) {
                saveGame();
                returnScreen = 6;
                gotoScreen(14);
            }
        }
    }

    // Overwrite saved game?
    private void drawConfirmDelete(Graphics g) {
        // Asks before overwriting the save. Yes deletes the store, resets progress and opens name
        // entry; no returns to the main menu.
        drawCentredText(g, MESSAGES[0], 50, true);
        drawCentredText(g, MESSAGES[1], 65, true);
        menuSize = 4;
        menuResult = drawMenu(g, confirmMenu);
        if (menuResult == 1) {
            if (keysEdge.key5 || keysEdge.fire || keysEdge.send || keysEdge.softRight) {
                if (menuIndex % 2 != 0) {
                    deleteSave();
                    initProgress(true);
                    gotoScreen(9);
                } else {
                    gotoScreen(0);
                }
            }
            if (keysEdge.softLeft) {
                returnScreen = 7;
                gotoScreen(14);
            }
        }
    }

    // Quit game?
    private void drawQuitConfirm(Graphics g) {
        // Yes saves and sets exitRequested, and run ends after this frame; no goes back to the
        // page that opened the dialog.
        drawCentredText(g, LABELS[13], 40, true);

        menuSize = 4;
        menuResult = drawMenu(g, confirmMenu);
        if (menuResult == 1 && (keysEdge.key5 || keysEdge.fire || keysEdge.send || keysEdge.softRight)) {
            if (menuIndex % 2 != 0) {
                saveGame();
                exitRequested = 1;
                return;
            }
            gotoScreen(returnScreen);
        }
    }

    /**
     * Options page with a single sound row at cursor 0. Options are saved when leaving, whether by
     * confirm or the quit dialog.
     */
    private void drawOptionsMenu(Graphics g) {
        drawLabel(g, LABELS[8], 5, 5, true);
        sprites[(cursor > 0) ? 15 : 17].draw(g, 50, 20);
        sprites[(cursor != -1) ? 14 : 16].draw(g, 50, 75);
        // menu sound on/off
        if (soundOn) {
            drawLabel(g, new StringBuffer(MESSAGES[2]).append("  ").append(MESSAGES[3]).toString(),
                    5, 45, cursor == 0);
        } else {
            drawLabel(g, new StringBuffer(MESSAGES[2]).append("  ").append(MESSAGES[4]).toString(),
                    5, 45, cursor == 0);
        }
        menuSize = 2;
        menuResult = drawMenu(g, backMenu);
        if (menuResult == 1) {
            if (keysEdge.softLeft) {
                saveOptions();
                returnScreen = 8;
                gotoScreen(14);
            }

            if (keysEdge.key5 || keysEdge.fire || keysEdge.send || keysEdge.softRight) {
                if (cursor == -1) {
                    saveOptions();
                    gotoScreen(0);
                } else if (cursor == 0) {
                    soundOn = !soundOn;
                }
            }
            if (keysEdge.up || keysEdge.key2) {
                if (cursor == -1) {
                    cursor = 0;
                } else if (cursor > 0) {
                    cursor--;
                }
            }
            if ((keysEdge.down || keysEdge.key8) && cursor != -1) {
                cursor++;
            }
            // Down from row 0 makes cursor 1, which is at once turned back into -1, so down from
            // the sound row returns to the menu.
            if (cursor > 0) {
                cursor = -1;
            }
            if ((keysEdge.right || keysEdge.key6) && cursor != -1 && cursor == 0) {
                soundOn = !soundOn;
            }
            if ((keysEdge.left || keysEdge.key4) && cursor != -1 && cursor == 0) {
                soundOn = !soundOn;
            }
        }
    }

    /**
     * Name entry for the six-character name that saveGame stores. Each character is edited in
     * place, in the range ' ' to '}', with up and down.
     */
    private void drawNameEntry(Graphics g) {
        drawLabel(g, LABELS[9], 5, 5, true);

        // Arrows sit 3 pixels left of the character, which is drawn at 10 + 20 * index.
        int nameX = nameCursor * 20 + 7;
        for (int i = 0; i < playerName.length(); i++) {
            drawLabel(g, new StringBuffer().append(playerName.charAt(i)).toString(), 10 + 20 * i, 55,
                    i == nameCursor);
        }

        if (cursor == 0) {
            sprites[15].draw(g, nameX, 40);
            sprites[14].draw(g, nameX, 75);
        } else {
            sprites[17].draw(g, nameX, 40);
            sprites[16].draw(g, nameX, 75);
        }

        menuSize = 2;
        menuResult = drawMenu(g, backMenu);

        if (menuResult == 1) {
            if (keysEdge.softLeft) {
                returnScreen = 9;
                gotoScreen(14);
            }
            if (keysEdge.key5 || keysEdge.fire || keysEdge.send || keysEdge.softRight) {
                if (cursor == -1) {
                    playerName = playerName.replace('_', ' ');
                    playerName = playerName.replace('^', ' ');
                    gotoScreen(0);
                } else {
                    cursor = -1;
                }
            }

            // Next character; '^' is skipped.
            if ((keysEdge.down || keysEdge.key8) && cursor != -1 && playerName.charAt(nameCursor) < '|') {
                String part = playerName.substring(0, nameCursor);
                String restName = playerName.substring(nameCursor + 1, playerName.length());
                playerName = part + (char) (playerName.charAt(nameCursor) + 1) + restName;
                // A step that lands on '^' (94) moves once more, so ']' goes straight to '_'.
                if (playerName.charAt(nameCursor) == '^') {
                    playerName = part + (char) (playerName.charAt(nameCursor) + 1) + restName;
                }
            }

            // Enter editing, or previous character.
            if (keysEdge.up || keysEdge.key2) {
                if (cursor == -1) {
                    // The default name is swapped for underscores at the start of editing, and
                    // confirming turns them into spaces.
                    if (playerName.equals("PLAYER")) {
                        playerName = "______";
                    }
                    cursor = 0;
                } else if (playerName.charAt(nameCursor) > ' ') {
                    String part = playerName.substring(0, nameCursor);
                    String restName = playerName.substring(nameCursor + 1, playerName.length());
                    playerName = part + (char) (playerName.charAt(nameCursor) - 1) + restName;
                    if (playerName.charAt(nameCursor) == '^') {
                        playerName = part + (char) (playerName.charAt(nameCursor) - 1) + restName;
                    }
                }
            }

            if ((keysEdge.right || keysEdge.key6) && cursor != -1 && nameCursor < playerName.length() - 1) {
                nameCursor++;
            }
            if ((keysEdge.left || keysEdge.key4) && cursor != -1 && nameCursor > 0) {
                nameCursor--;
            }
        }
    }

    /**
     * Ranking table per car. Up and down change selectedCar, the same field the race uses, so the
     * chosen car stays selected after leaving.
     */
    private void drawHiscoreTable(Graphics g) {
        drawLabel(g, CAR_NAMES[selectedCar], 5, 5, true);

        sprites[(selectedCar == 0) ? 17 : 15].draw(g, screenWidth - 40, 0);
        sprites[(selectedCar < 2) ? 14 : 16].draw(g, screenWidth - 40, 11);

        for (int i = 0; i < 5; i++) {
            drawLabel(g, hiscoreNames[i][selectedCar], 10, 30 + i * 15 - 11, false);
            drawLabel(g, new StringBuffer().append(hiscoreTimes[i][selectedCar] / timeScale / 60L / 10L % 10L)
                    .append(hiscoreTimes[i][selectedCar] / timeScale / 60L % 10L)
                    .append(":")
                    .append(hiscoreTimes[i][selectedCar] / timeScale % 60L / 10L % 10L)
                    .append(hiscoreTimes[i][selectedCar] / timeScale % 60L % 10L)
                    .toString(),
                    80, 30 + i * 15 - 11, false);
        }

        menuSize = 2;
        menuResult = drawMenu(g, backMenu);

        if (menuResult == 1) {
            if (keysEdge.softLeft) {
                returnScreen = 11;
                gotoScreen(14);
            }
            if (keysEdge.key5 || keysEdge.fire || keysEdge.send || keysEdge.softRight) {
                clearHiscoreCache();
                gotoScreen(0);
            }
            if ((keysEdge.down || keysEdge.key8) && selectedCar < 2) {
                selectedCar++;
            }
            if ((keysEdge.up || keysEdge.key2) && selectedCar > 0) {
                selectedCar--;
            }
        }
    }

    /** Draws one centred line and returns the y of the next one. */
    private int drawLine(Graphics g, String s, int y) {
        // Lines are 18 pixels apart, and drawCentredText hides those outside its band.
        drawCentredText(g, s, y, false);
        return y + 18;
    }

    /**
     * Credits start 85 pixels down, scroll up 1 pixel per frame and stop at -70; drawCentredText
     * shows only lines inside y 20 to 82.
     */
    private void drawAbout(Graphics g) {
        drawLabel(g, LABELS[11], 5, 2, true);
        int y = 35 + creditsScroll;

        y = drawLine(g, "\u5f00\u53d1\u5546:\u793a\u4f8b", y);
        y = drawLine(g, "\u6e38\u620f\u5de5\u4f5c\u5ba4", y);
        y = drawLine(g, "\u5ba2\u670d\u7535\u8bdd\uff1a\uff1a", y);
        y = drawLine(g, "000-00000000", y);
        y = drawLine(g, "\u90ae\u7bb1\uff1a", y);
        y = drawLine(g, "support@studio.example", y);
        drawLine(g, "\u7f51\u7ad9:www.studio.example", y);

        creditsScroll--;
        if (creditsScroll < -70) {
            creditsScroll = -70;
        }
        menuSize = 2;
        menuResult = drawMenu(g, backMenu);

        if (menuResult == 1) {
            if (keysEdge.softLeft) {
                returnScreen = 12;
                gotoScreen(14);
            }
            if (keysEdge.key5 || keysEdge.fire || keysEdge.send || keysEdge.softRight) {
                gotoScreen(0);
            }
        }
    }

    private void drawManual(Graphics g) {
        drawLabel(g, LABELS[12], 5, 2, true);
        if (helpReset == 1) {
            creditsScroll = 0;
            helpReset = 0;
        }
        parseRow = 0;
        int y = 18 + creditsScroll;
        for (int i = 0; i < helpLineCount; i++) {
            if (y > 17 && y < 80) {
                // Headings start with '<'.
                if (helpPages[i].length() > 0 && helpPages[i].charAt(0) == '<') {
                    drawLabel(g, helpPages[i], 2, y, true);
                } else {
                    drawLabel(g, helpPages[i], 2, y, false);
                }
            }
            y += 17;
        }
        sprites[(creditsScroll >= 0) ? 17 : 15].draw(g, screenWidth - 12, 2);
        // y has passed every line: 511 + creditsScroll. Scrolling down stops once it is 100 or
        // less, at creditsScroll -415.
        sprites[(y > 200) ? 14 : 16].draw(g, screenWidth - 12, 10);

        menuSize = 2;
        menuResult = drawMenu(g, backMenu);

        if (menuResult == 1) {
            if (keysEdge.softLeft) {
                returnScreen = 13;
                gotoScreen(14);
            }
            if (keysEdge.key5 || keysEdge.fire || keysEdge.send || keysEdge.softRight) {
                helpReset = 1;
                System.gc();
                gotoScreen(0);
            }
            if ((keysHeld.up || keysHeld.key2) && creditsScroll < 0) {
                creditsScroll += 5;
            }
            if ((keysHeld.down || keysHeld.key8) && y > 100) {
                creditsScroll -= 5;
            }
        }
    }

    /**
     * Grass strip along the bottom menu; 14 tiles wide.
     */
    private void drawGrass(Graphics g, int y) {
        if (sprites == null) {
            return;
        }
        for (int i = 0; i < 14; i++) {
            sprites[2].draw(g, i * sprites[2].width, y);
        }
    }

    // Front-end screens
    private void drawSubScreen(Graphics g) {
        // Clears the screen and moves the menu before drawing, so updateMenuCursor wraps against
        // menuSize and menuHeight from the previous frame's page.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, screenWidth, screenHeight);

        updateMenuCursor();

        if (subScreen == 0) {
            drawMainMenu(g);
        } else if (subScreen == 1) {
            drawCarSelect(g);
        } else if (subScreen == 2) {
            drawStageSelect(g);
        } else if (subScreen == 3) {
            drawSetup(g);
        } else if (subScreen == 4) {
            drawHiscore(g);
        } else if (subScreen == 5) {
            drawRepair(g);
        } else if (subScreen == 6) {
            drawNextSeason(g);
        } else if (subScreen == 7) {
            drawConfirmDelete(g);
        } else if (subScreen == 8) {
            drawOptionsMenu(g);
        } else if (subScreen == 9) {
            drawNameEntry(g);
        } else if (subScreen == 11) {
            drawHiscoreTable(g);
        } else if (subScreen == 12) {
            drawAbout(g);
        } else if (subScreen == 13) {
            drawManual(g);
        } else if (subScreen == 14) {
            drawQuitConfirm(g);
        }
    }

    /** Moves the bottom menu selection left or right, wrapping around at both ends. */
    private void updateMenuCursor() {
        // Wrapping also moves scrollY by the full menu width so the slide continues. Main menu
        // example: at index 6 scrollY is 270, right gives index 0 and scrollY 270 - 311 = -41,
        // which eases to 0 like a normal step.
        if (cursor != -1) {
            return;
        }

        if (menuResult == 1) {
            if (keysEdge.left || keysEdge.key4) {
                stopSounds();
                playSound(0);
                menuIndex--;
            }
            if (keysEdge.right || keysEdge.key6) {
                stopSounds();
                playSound(0);
                menuIndex++;
            }
        }

        if (menuIndex >= menuSize) {
            menuIndex = 0;
            scrollY -= menuHeight;
            scrollDir = -1;
        }
        if (menuIndex < 0) {
            menuIndex = menuSize - 1;
            scrollY += menuHeight;
            scrollDir = 1;
        }
    }

    /** Switches to a front-end screen. */
    private void gotoScreen(int target) {
        // Every page change plays the confirm sound and resets menuIndex. menuSize 10 stays until
        // the new page sets its own.
        System.out.println(new StringBuffer("gotoFETask( ").append(target).append(" )").toString());
        menuSize = 10;
        try {
            playSound(1);
        } catch (Exception e) {
            System.out.println(new StringBuffer("Sound error: ").append(e).toString());
        }

        subScreen = target;
        menuIndex = 0;
        if (target == 0) {
            // With a save present the menu starts on CONTINUE.
            if (hasSave()) {
                menuIndex = 1;
            }
        } else if (target == 2) {
            menuSize = 6;
            // Stage entries are 1 to 4, so this opens the picker on the current stage.
            menuIndex = stageIndex;
        }
        if (target == 14) {
            cursor = -1;
        }
    }

    // In-race screen: physics, HUD and the pause overlay.

    private void drawRaceScreen(Graphics g) {
        // '#' toggles the HUD.
        if (keysEdge.pound) {
            showSpeedo = !showSpeedo;
        }

        // Physics runs only when not paused and still racing. The camera follows only after the
        // countdown, so during it the view stays where resetRace put it.
        if (!paused && raceState == 0) {
            if (raceTicks > 0) {
                updateCamera(carX >> 8, carY >> 8);
            }
            stepPhysics();
        }
        if (!resetting) {
            drawRaceOverlay(g);
        }

        // A finished race takes two frames: the first sets subScreen to -1 so the result box is
        // seen, the second swaps resources and opens the result page.
        if (raceState != 0) {
            // The result box stays up for one frame before going to the result screen.
            if (subScreen == -1) {
                resetting = true;
                unloadRace();
                loadSprites();
                resetting = false;

                // These assignments come after loadSprites, which has just set subScreen 0, so the
                // result page wins.
                screen = 1;
                subScreen = 4;
                menuIndex = 0;

                // A win with the newest car adds the race time and advances the stage; after the
                // fourth stage the damage is cleared for the next season.
                if (highlightRow == 0 && selectedCar == season - 1) {
                    playTime += raceTicks;
                    stageIndex++;
                    if (stageIndex == 5) {
                        for (int i = 0; i < 6; i++) {
                            damage[i] = 0;
                        }
                    }
                }
                if (raceState == 2) {
                    restoreDamage();
                }
            } else {
                subScreen = -1;
            }
        } else if (keysEdge.softLeft) {
            paused = true;
            menuIndex = 0;
        }

        // The first split is absolute and the second is relative to it; stepPhysics computes the
        // third at the finish.
        if (track.checkPartialHit(carX >> 8, carY >> 8)) {
            if (track.partialIndex - 1 == 0) {
                splitTimes[0] = raceTicks;
            } else if (track.partialIndex - 1 == 1) {
                splitTimes[1] = raceTicks - splitTimes[0];
            }
        }
    }

    // Car physics

    private static int mapRange(int v, int inMin, int inMax, int outMin, int outMax) {
        // Linear map without clamping, so inputs outside the range extrapolate. Car 0's grip 75
        // gives (75-30)*20/120+10 = 17.
        return (v - inMin) * (outMax - outMin) / (inMax - inMin) + outMin;
    }

    /** Advances the car by one frame. */
    private void stepPhysics() {
        // During the countdown the step only counts ticks.
        if (raceTicks < 0) {
            raceTicks++;
            return;
        }

        int gripPenalty = 0;
        // Stages with index 3 or 4 reduce grip by 3 before the division by 5.
        if (raceTrack == 3 || raceTrack == 4) {
            gripPenalty = -3;
        }
        // Top speed from base, speed upgrades and damage to slots 2, 4 and 5. Car 0 with no
        // changes gives (55-30)*40/120+100 = 108 units, a cap of 27648.
        int topSpeed = mapRange(carSpeedBase[selectedCar] + upgradeLevels[2][selectedCar] * upgradeBonus
                - (damage[4] + damage[5] + damage[2]) / 3 * damagePenalty, speedInMin, speedInMax, speedOutMin,
                speedOutMax);
        int grip = (mapRange(carGripBase[selectedCar] + upgradeLevels[0][selectedCar] * upgradeBonus
                - damage[1] * damagePenalty, gripInMin, gripInMax, gripOutMin, gripOutMax) + gripPenalty) / 5;
        // Grip upgrades subtract from acceleration. Car 0 with no changes: (75-20)*22/130+12 = 21,
        // divided by 5 gives 4.
        int accel = mapRange(carAccelBase[selectedCar]
                + (upgradeLevels[1][selectedCar] - upgradeLevels[0][selectedCar]) * upgradeBonus
                - (damage[2] + damage[3] >> 1) * damagePenalty, accelInMin, accelInMax, accelOutMin,
                accelOutMax) / 5;

        int braking = 0;
        // Below 20 units, including reversing, the rate is 6; at 20 or more, speed >> 8 is at
        // least 20 and is capped to 8, so only 6 and 8 occur.
        int turnRate = Math.abs(speed >> 8);
        if (speed < 5120) {
            turnRate = 6;
        }
        if (turnRate > 8) {
            turnRate = 8;
        }

        // Controls work unless the car is spinning at standstill.
        if (spinTimer == 0 || spinTimer != 0 && speed != 0) {
            if (keysHeld.key1 || keysHeld.key2 || keysHeld.key3 || keysHeld.down || keysHeld.key5) {
                braking = 1;
            }
            if (keysHeld.left || keysHeld.key4 || keysHeld.key1) {
                heading -= turnRate;
                // Steering costs 16 * gear of speed per frame, so turning in high gears slows
                // more.
                speed -= 16 * gear;
            }
            if (keysHeld.right || keysHeld.key6 || keysHeld.key3) {
                heading += turnRate;
                speed -= 16 * gear;
            }
            if (braking == 1) {
                // Braking removes 4 units per frame and passes zero into reverse down to -20
                // units.
                speed -= 1024;
                if (speed < -5120) {
                    speed = -5120;
                }
            } else {
                // The shift binds after the sums. Car 0 at rpm 20, grip 3, gear 1: (4 + 3 + 1) <<
                // 8 = 2048, times 3 divided by 3 is 2048, and the gain is 2048*10/11 = 1861.
                int force = (accel + (150 - rpm) / 40 + 1 << 8) * grip / (gear + 2);
                speed += force * timeScale / 11;
            }
        }

        if (spinTimer != 0) {
            spinTimer--;
            heading += spinDir;
            if (spinTimer < 1) {
                spinTimer = 0;
                spinDir = 0;
            }
        }

        // 256 heading steps make a full turn, and the +64 lookups below read a quarter turn ahead
        // as the cosine.
        heading &= 0xff;

        if (speed > topSpeed << 8) {
            speed = topSpeed << 8;
        }

        if (speed < speedThresholds[0] << 8) {
            gear = 1;
        } else if (speed < speedThresholds[1] << 8) {
            gear = 2;
        } else if (speed < speedThresholds[2] << 8) {
            gear = 3;
        } else if (speed < speedThresholds[3] << 8) {
            gear = 4;
        } else if (speed < speedThresholds[4] << 8) {
            gear = 5;
        } else {
            gear = 6;
        }

        // The whole expression is shifted by 4, so velocity moves grip/16 of the way toward the
        // heading's direction each frame; low grip lets the car slide.
        velX = velX * (16 - grip) - (-(speed >> 8) * Trig.sine[heading & 0xff] >> 10) * grip >> 4;
        velY = velY * (16 - grip) - ((speed >> 8) * Trig.sine[heading + 64 & 0xff] >> 10) * grip >> 4;
        carX += velX >> 1;
        carY += velY >> 1;

        // Probe point in front of (or, when reversing, behind) the car.
        int checkX;
        int checkY;
        int side;
        // Forward motion probes ahead of the car and reversing probes behind, so a wall is
        // detected on the side the car is moving toward.
        if (speed > 0) {
            checkX = (2 * Trig.sine[heading + 64 & 0xff] >> 15) - (-6 * Trig.sine[heading & 0xff] >> 15);
            checkY = -6 * Trig.sine[heading + 64 & 0xff] >> 15;
            side = 2;
        } else {
            checkX = (-6 * Trig.sine[heading + 64 & 0xff] >> 15) - (14 * Trig.sine[heading & 0xff] >> 15);
            checkY = 14 * Trig.sine[heading + 64 & 0xff] >> 15;
            side = -6;
        }
        checkY = checkY + (side * Trig.sine[heading & 0xff] >> 15);

        int hitType;
        // Tile classes 1 and 2 both keep 15/16 of the speed, e.g. 10240 becomes 9600.
        if ((hitType = track.classifyTile((carX >> 8) + checkX, (carY >> 8) + checkY, 16)) == 1) {
            speed = speed * 120 >> 7;
        } else if (hitType == 2) {
            speed = speed * 60 >> 6;
        } else if (hitType > 2) {
            // Wall tiles, by the direction of their normal.
            switch (hitType) {
                case 3:
                    bounceCar(128, 128);
                    break;
                case 4:
                    bounceCar(0, 256);
                    break;
                case 5:
                    bounceCar(-128, 128);
                    break;
                case 6:
                    bounceCar(-256, 0);
                    break;
                case 7:
                    bounceCar(-128, -128);
                    break;
                case 8:
                    bounceCar(0, -256);
                    break;
                case 9:
                    bounceCar(128, -128);
                    break;
                case 10:
                    bounceCar(256, 0);
                    break;
                default:
                    break;
            }
        }
        // Only positions clear of walls are remembered, which gives bounceCar a clear spot to
        // return to.
        if (hitType < 3) {
            savedCarX = carX;
            savedCarY = carY;
        }

        // Keeps the car 16 pixels (4096 in fixed point) inside every map edge.
        if (carX < 4096) {
            carX = 4096;
        }
        if (carX > track.mapWidth - 16 << 8) {
            carX = track.mapWidth - 16 << 8;
        }
        if (carY < 4096) {
            carY = 4096;
        }
        if (carY > track.mapHeight - 16 << 8) {
            carY = track.mapHeight - 16 << 8;
        }

        // Finish line reached.
        if (carX >> 8 > track.finishLeft && carX >> 8 < track.finishRight && carY >> 8 > track.finishTop
                && carY >> 8 < track.finishBottom) {
            // The third split is the total minus the first two, and the lap table gets the final
            // time at once.
            splitTimes[2] = raceTicks - splitTimes[0] - splitTimes[1];
            insertHiscoreTimes();
            raceState = 1;
        }

        // Car too badly damaged to go on.
        if (totalDamage() > 54) {
            raceState = 2;
            highlightRow = -1;
        }

        if (raceState == 0) {
            raceTicks++;
        }

        // The right soft key ends the race as finished with the current time.
        if (keysEdge.softRight) {
            raceState = 1;
            insertHiscoreTimes();
        }
    }

    /** Reflects the car off a wall with the given normal, spins it and applies damage at high speed. */
    private void bounceCar(int normalX, int normalY) {
        // Reflects velocity about the normal: bump is -2 times velocity along the normal, and the
        // result keeps 16/20. With velX 1000 and normal (256,0), bump is -2000 and velX becomes
        // -16000/20 = -800.
        int bump = -512 * (normalX * velX + normalY * velY >> 8) >> 8;
        velX = (velX + (bump * normalX >> 8) << 4) / 20;
        velY = (velY + (bump * normalY >> 8) << 4) / 20;
        gear = 1;
        // A new spin starts only if none is running; otherwise the spin is cleared. nextInt % 6
        // ranges -5 to 5, so spins go either way, and above 80 units the range grows to -14 to 14.
        if (spinDir == 0) {
            if (speed > 15360) {
                spinDir = random.nextInt() % 6;
            }
            if (speed > 20480) {
                spinDir = random.nextInt() % 15;
            }
        } else {
            spinDir = 0;
        }
        spinTimer = 15;
        // Damage starts above 90 units: 3 points, 5 above 110 units and 6 above 140, plus -1 to 1
        // at random, to one part of each pair 0/1, 2/3 and 4/5, capped at 10.
        if (speed > 23040) {
            System.out.println(new StringBuffer("Damage done at speed: ").append(speed >> 8).toString());
            int impactDamage = 3;
            if (speed > 28160) {
                impactDamage = 5;
            }
            if (speed > 35840) {
                impactDamage = 6;
            }
            damage[0 + Math.abs(random.nextInt() % 2)] += impactDamage + random.nextInt() % 2;
            damage[2 + Math.abs(random.nextInt() % 2)] += impactDamage + random.nextInt() % 2;
            damage[4 + Math.abs(random.nextInt() % 2)] += impactDamage + random.nextInt() % 2;
            for (int i = 0; i < 6; i++) {
                if (damage[i] > 10) {
                    damage[i] = 10;
                }
            }
        }
        // Speed reverses at half its size, and the car goes back to the last spot clear of walls.
        speed = -(speed >> 1);
        carX = savedCarX;
        carY = savedCarY;
    }

    /**
     * Draws speedo, gear, damage warning, split bars and clock. It also sets rpm, so hiding the
     * HUD freezes the rpm term used by the physics.
     */
    private void drawHud(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);

        int forwardSpeed = 0;
        if (speed > 0) {
            forwardSpeed = speed;
        }
        int needle = 4 * (forwardSpeed >> 8) * rpmFactors[gear - 1] / 100 + 20;
        rpm = needle;
        int needleAngle = needle;
        // The needle angle is capped at 160 of 256 steps; rpm keeps the uncapped value.
        if (needle > 160) {
            needleAngle = 160;
        }

        int headX = -(10 * Trig.sine[needleAngle & 0xff] >> 15);
        int headY = 10 * Trig.sine[needleAngle + 64 & 0xff] >> 15;

        speedoSprite.drawRegion(g, screenWidth - 27, screenHeight - 27, 27, 27, 0, 0, 0);

        // Current gear text.
        if (speed == 0) {
            drawText(g, "N", screenWidth - 12, screenHeight - 17);
        } else if (speed < 0) {
            drawText(g, "R", screenWidth - 12, screenHeight - 17);
        } else {
            drawText(g, new StringBuffer().append(gear).toString(), screenWidth - 12, screenHeight - 17);
        }

        g.setColor(0xFF0000);
        g.drawLine(screenWidth - 14, screenHeight - 14, screenWidth - 14 + headX, screenHeight - 14 + headY);

        int hudY = screenHeight - 16;

        if (totalDamage() > 42) {
            damageSprite.drawRegion(g, 3, hudY - 17, 16, 15, 0, 0, 0);
        }
        splitSprite.drawRegion(g, 3, hudY, 42, 13, 0, 0, 0);

        // Green split if ahead of the reference time, red if behind.
        for (int i = 0; i < 3; i++) {
            if (splitTimes[i] != -1L) {
                if (splitTimes[i] < parSplits[i]) {
                    g.setColor(0x11FF11);
                } else {
                    g.setColor(0xFF0000);
                }
                g.fillRect(5 + 13 * i, hudY + 8, 12, 3);
            }
        }

        if (raceTicks > 0) {
            drawText(g, new StringBuffer()
                    .append(raceTicks / timeScale / 60 / 10 % 10)
                    .append(raceTicks / timeScale / 60 % 10)
                    .append(":")
                    .append(raceTicks / timeScale % 60 / 10 % 10)
                    .append(raceTicks / timeScale % 60 % 10)
                    .toString(), 4, screenHeight - 20 + 4);
        }
    }

    /**
     * The strip holds 16 frames of 16 pixels covering half a turn in steps of 8. Heading 200 gives
     * 15 - (72 >> 3) = 6, drawn mirrored at y offset 96.
     */
    private void drawCar(Graphics g) {
        // 16 frames cover half a turn; the other half is drawn mirrored.
        if (heading >= 127 && heading <= 255) {
            carSprite.drawRegion(g, (carX >> 8) - viewX - 8, (carY >> 8) - viewY - 8, 16, 16, 0,
                    15 - (heading % 128 >> 3) << 4, 1);
        } else {
            carSprite.drawRegion(g, (carX >> 8) - viewX - 8, (carY >> 8) - viewY - 8, 16, 16, 0,
                    heading % 128 >> 3 << 4, 0);
        }
    }

    /** Draws track, car, HUD and the pause, result or countdown box. */
    private void drawRaceOverlay(Graphics g) {
        // The pause menu returns early so no result or countdown box is drawn over it. Here
        // updateMenuCursor runs after drawMenu.
        g.setClip(0, 0, screenWidth, screenHeight);
        drawTrackAt(g, viewX, viewY);
        drawCar(g);
        if (showSpeedo) {
            drawHud(g);
        }

        if (paused) {
            // Menus under pause use the faster frame rate. Resuming or restarting sets it back to 100 ms.
            frameDelayMs = 50;
            g.setColor(0xFFFFFF);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, screenHeight - 30 - 20, screenWidth, 70);
            drawLabel(g, LABELS[2], 5, screenHeight - 25 - 23, true);

            menuSize = 3;
            menuResult = drawMenu(g, pauseMenu);

            if (menuResult == 1 && (keysEdge.key5 || keysEdge.fire || keysEdge.send || keysEdge.softRight)) {
                // Entry 1 leaves for the front end through screens 25 to 27; 0 resumes and 2
                // restarts the race.
                if (menuIndex == 1) {
                    screen = 25;
                } else if (menuIndex == 0) {
                    frameDelayMs = 100;
                    paused = false;
                } else if (menuIndex == 2) {
                    frameDelayMs = 100;
                    paused = false;
                    restartRace();
                }
            }
            updateMenuCursor();
            return;
        }

        int boxWidth;
        int boxX;
        if (raceState == 1) {
            g.setColor(0xFFFFFF);
            g.setClip(0, 0, screenWidth, screenHeight);
            // Box width follows the loading caption's width plus a 10-pixel margin on each side.
            boxWidth = g.getFont().stringWidth(LABELS[7]) + 20;
            boxX = centreX - (boxWidth >> 1);
            g.fillRect(boxX, 40, boxWidth, 70);

            drawCentredText(g, new StringBuffer()
                    .append(raceTicks / timeScale / 60 / 10 % 10)
                    .append(raceTicks / timeScale / 60 % 10)
                    .append(":")
                    .append(raceTicks / timeScale % 60 / 10 % 10)
                    .append(raceTicks / timeScale % 60 % 10)
                    .toString(), 60, true);
            drawCentredText(g, LABELS[7], 80, false);

            g.setColor(0x555555);
            g.drawRect(boxX + 1, 41, boxWidth - 3, 67);
        } else if (raceState == 2) {
            g.setColor(0xFFFFFF);
            g.setClip(0, 0, screenWidth, screenHeight);
            boxWidth = g.getFont().stringWidth(LABELS[10]) + 20;
            boxX = centreX - (boxWidth >> 1);
            g.fillRect(boxX, 40, boxWidth, 70);

            drawCentredText(g, LABELS[10], 60, true);
            drawCentredText(g, LABELS[7], 90, false);

            g.setColor(0x555555);
            g.drawRect(boxX + 1, 41, boxWidth - 3, 67);
        } else {
            if (raceTicks >= 0) {
                return;
            }
            // Start countdown.
            g.setColor(0xFFFFFF);
            g.setClip(0, 0, screenWidth, screenHeight);
            boxX = centreX - 10;
            g.fillRect(boxX, 30, 20, 20);

            int count;
            // Countdown from raceTicks -35: -35 to -30 shows 3, -29 to -20 shows 2, -19 to -10
            // shows 1, and -9 to -1 shows the green light.
            if ((count = -(raceTicks / timeScale % 60 % 10)) == 0) {
                g.setColor(0x22FF22);
                g.fillRect(boxX + 1, 31, 17, 17);
            } else {
                drawCentredText(g, new StringBuffer().append(count).toString(), 32, true);
            }
            g.setColor(0x555555);
            g.drawRect(boxX + 1, 31, 17, 17);
        }
    }

    // Helpers

    /** Sum of the six damage bars. */
    private int totalDamage() {
        // Ranges 0 to 60, since bounceCar caps each part at 10.
        int t = 0;
        for (int i = 0; i < 6; i++) {
            t += damage[i];
        }
        return t;
    }

    /** Centres the view on the car, shifted towards where it is heading and kept inside the map. */
    private void updateCamera(int carX, int carY) {
        // Takes pixel coordinates. The sway leads the view toward the heading by at most 3 pixels
        // per frame, and the clamps keep the view inside the map.
        int swayTargetX = (-Trig.sine[heading & 0xff] >> 8) / 3;
        int swayTargetY = (Trig.sine[heading + 64 & 0xff] >> 8) / 3;
        if (swayX < swayTargetX) {
            swayX += 3;
        }
        if (swayX > swayTargetX) {
            swayX -= 3;
        }

        viewX = carX - (screenWidth >> 1) - swayX;
        if (viewX > track.mapWidth - screenWidth) {
            viewX = track.mapWidth - screenWidth;
        }
        if (viewX < 0) {
            viewX = 0;
        }

        if (swayY < swayTargetY) {
            swayY += 3;
        }
        if (swayY > swayTargetY) {
            swayY -= 3;
        }

        viewY = carY - (screenHeight >> 1) - swayY;
        if (viewY > track.mapHeight - screenHeight) {
            viewY = track.mapHeight - screenHeight;
        }
        if (viewY < 0) {
            viewY = 0;
        }
    }

    /** Draws text at a position, blue when highlighted, black otherwise. */
    private void drawLabel(Graphics g, String text, int x, int y, boolean highlight) {
        // Clips to the label's size, draws in the small font and then restores the full-screen
        // clip for later drawing.
        if (highlight) {
            g.setColor(46, 164, 255);
        } else {
            g.setColor(0, 0, 0);
        }
        g.setClip(x, y, g.getFont().stringWidth(text), g.getFont().getHeight());
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /** Draws horizontally centred text, only inside the band between y 20 and 82. */
    private void drawCentredText(Graphics g, String text, int y, boolean highlight) {
        // Text outside y 20 to 82 is skipped, which lets the about page scroll lines through that
        // band.
        if (highlight) {
            g.setColor(46, 164, 255);
        } else {
            g.setColor(0, 0, 0);
        }
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (y > 20 && y < 82) {
            g.drawString(text, screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /** Inserts the race time into the stage's lap table and marks its row. */
    private void insertHiscoreTimes() {
        // The copies let rows shift down from the old values. The new time goes before the first
        // strictly slower entry and the last row drops out: with rows 300, 400 and a time of 350
        // it becomes row 1. Ties keep the older entry, and a time slower than all rows leaves
        // highlightRow at -1.
        long[] oldTimes = new long[5];
        String[] oldNames = new String[5];
        for (int i = 0; i < 5; i++) {
            oldTimes[i] = lapTimes[i];
            oldNames[i] = lapNames[i];
        }

        highlightRow = -1;

        for (int i = 0; i < 5; i++) {
            if (oldTimes[i] > raceTicks) {
                lapTimes[i] = raceTicks;
                lapNames[i] = playerName;
                for (int j = i + 1; j < 5; j++) {
                    lapTimes[j] = oldTimes[j - 1];
                    lapNames[j] = oldNames[j - 1];
                }
                highlightRow = i;
                return;
            }
        }
    }

    /**
     * Shows the loading caption at the bottom right on a white screen.
     */
    private void drawLoading(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawLabel(g, LABELS[7], screenWidth - g.getFont().stringWidth(LABELS[7]) - 10, screenHeight - 18, false);
    }

    /** Keeps a copy of the damage bars from the start of the race. */
    private void copyDamage() {
        // Allocated on first use and reused afterwards; restoreDamage relies on this having run in
        // initRace.
        if (savedDamage == null) {
            savedDamage = new int[6];
        }
        for (int i = 0; i < 6; i++) {
            savedDamage[i] = damage[i];
        }
    }

    /**
     * Needs copyDamage to have run; every caller in this class is reached only after initRace.
     */
    private void restoreDamage() {
        for (int i = 0; i < 6; i++) {
            damage[i] = savedDamage[i];
        }
    }

    // Record store

    private void loadGame() {
        // Reads the newest record, the one saveGame left. Slots are 4 bytes: 0 season, 1 stage, 2
        // to 7 damage, 8 to 16 upgrades row by row, 17 to 22 name characters, and 23 to 24
        // playTime as 8 bytes.
        try {
            RecordStore rs = RecordStore.openRecordStore("SaveGame", false);
            byte[] data = rs.getRecord(rs.getNextRecordID() - 1);
            try {
                if (data != null) {
                    season = readInt(0, data);
                    stageIndex = readInt(1, data);
                    for (int i = 0; i < 6; i++) {
                        damage[i] = readInt(i + 2, data);
                    }
                    int k = 0;
                    for (int i = 0; i < 3; i++) {
                        for (int j = 0; j < 3; j++) {
                            upgradeLevels[i][j] = readInt(k + 8, data);
                            k++;
                        }
                    }
                    playerName = "";
                    for (int i = 0; i < 6; i++) {
                        playerName = playerName + (char) readInt(i + 17, data);
                    }
                    playTime = readLong(23, data);
                }
            } catch (Exception e) {}
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            System.out.println(e);
        }
    }

    /**
     * Replaces the single record with 100 bytes, the 25 slots of the layout loadGame reads. A name
     * shorter than six characters stops the writes there, and the record is still added with zeros
     * for the rest.
     */
    private void saveGame() {
        try {
            RecordStore rs = RecordStore.openRecordStore("SaveGame", true);
            if (rs.getNumRecords() > 0) {
                rs.deleteRecord(rs.getNextRecordID() - 1);
            }
            byte[] data = new byte[100];
            try {
                writeInt(0, data, season);
                writeInt(1, data, stageIndex);
                for (int i = 0; i < 6; i++) {
                    writeInt(i + 2, data, damage[i]);
                }
                int k = 0;
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 3; j++) {
                        writeInt(k + 8, data, upgradeLevels[i][j]);
                        k++;
                    }
                }
                for (int i = 0; i < 6; i++) {
                    writeInt(i + 17, data, playerName.charAt(i));
                }
                writeLong(23, data, playTime);
            } catch (Exception e) {}
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
            System.out.println("Game Saved");
        } catch (Exception e) {}
    }

    /**
     * Removes the whole store, so hasSave returns false afterwards.
     */
    private static void deleteSave() {
        try {
            RecordStore.deleteRecordStore("SaveGame");
        } catch (RecordStoreException e) {}
    }

    /**
     * One 4-byte slot holding 1 for sound on and 0 for off.
     */
    private void saveOptions() {
        try {
            RecordStore rs = RecordStore.openRecordStore("Options", true);
            if (rs.getNumRecords() > 0) {
                rs.deleteRecord(rs.getNextRecordID() - 1);
            }
            byte[] data = new byte[4];
            try {
                if (soundOn) {
                    writeInt(0, data, 1);
                } else {
                    writeInt(0, data, 0);
                }
            } catch (Exception e) {}
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (RecordStoreException e) {} catch (Exception e) {}
    }

    /**
     * With no store the default soundOn = true stays.
     */
    private void loadOptions() {
        try {
            RecordStore rs = RecordStore.openRecordStore("Options", false);
            byte[] data = rs.getRecord(rs.getNextRecordID() - 1);
            try {
                int flag = readInt(0, data);
                if (flag == 1) {
                    soundOn = true;
                } else {
                    soundOn = false;
                }
            } catch (Exception e) {}
            rs.closeRecordStore();
        } catch (Exception e) {}
    }

    /** Whether a saved game exists. */
    private static boolean hasSave() {
        // Opening without create throws when the store is absent; other record store errors also
        // leave the result false.
        boolean result = false;
        try {
            RecordStore rs = RecordStore.openRecordStore("SaveGame", false);
            rs.closeRecordStore();
            result = true;
        } catch (RecordStoreNotFoundException e) {
            result = false;
        } catch (RecordStoreException e) {}
        return result;
    }

    /** Loads the ranking tables, falling back to /hiscore.txt when there is no record. */
    private void loadHiscore() {
        // The record is read rank by rank, then car by car: each name in 2-byte characters ends
        // with '^' and is followed by an 8-byte time. Without a record, /hiscore.txt is parsed car
        // by car instead, five lines of name and seconds per car, with times multiplied by
        // timeScale.
        hiscoreTimes = new long[5][3];
        hiscoreNames = new String[5][3];
        try {
            RecordStore rs = RecordStore.openRecordStore("Hiscore", false);
            byte[] data = rs.getRecord(rs.getNextRecordID() - 1);
            try {
                int pos = 0;
                for (int j = 0; j < 5; j++) {
                    for (int i = 0; i < 3; i++) {
                        hiscoreNames[j][i] = "";
                        while (true) {
                            char c = readChar(pos, data);
                            pos++;
                            // Each name ends with '^', followed by its time.
                            if (c == '^') {
                                hiscoreTimes[j][i] = readLongAt2(pos, data);
                                pos += 4;
                                break;
                            }
                            hiscoreNames[j][i] = hiscoreNames[j][i] + c;
                        }
                    }
                }
            } catch (Exception e) {}
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println(e);
            String text = "";
            parseRow = 0;
            try {
                int n = 0;
                // Only 207 bytes are read, and the text ends at the first '^' within them.
                fileBuffer = new byte[207];
                InputStream is = getClass().getResourceAsStream("/hiscore.txt");
                is.read(fileBuffer, 0, fileBuffer.length);
                for (; n < fileBuffer.length && fileBuffer[n] != '^'; n++) {
                    text = text + (char) fileBuffer[n];
                }
                fileBuffer = null;
                is.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            for (int j = 0; j < 3; j++) {
                for (int i = 0; i < 5; i++) {
                    hiscoreNames[i][j] = readLine(text);
                    hiscoreTimes[i][j] = Long.parseLong(readLine(text)) * timeScale;
                }
            }
        }
    }

    /** Writes the ranking tables back to the record store, times as 8-byte values. */
    private void saveHiscore() {
        // Writes the same layout loadHiscore reads. Six-character names take 6 + 1 + 4 = 11 units,
        // or 22 bytes, per entry, and 15 entries give exactly 330 bytes.
        try {
            RecordStore rs = RecordStore.openRecordStore("Hiscore", true);
            if (rs.getNumRecords() > 0) {
                rs.deleteRecord(rs.getNextRecordID() - 1);
            }
            byte[] data = new byte[330];
            try {
                int pos = 0;
                for (int j = 0; j < 5; j++) {
                    for (int i = 0; i < 3; i++) {
                        for (int k = 0; k < hiscoreNames[j][i].length(); k++) {
                            writeChar(pos, data, hiscoreNames[j][i].charAt(k));
                            pos++;
                        }
                        // '^' is the name terminator that loadHiscore looks for. A '^' inside
                        // a name would split the entry, which is why name entry skips it.
                        writeChar(pos, data, '^');
                        pos++;
                        writeLongAt2(pos, data, hiscoreTimes[j][i]);
                        pos += 4;
                    }
                }
            } catch (Exception e) {}
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {}
    }

    /**
     * Frees the rankings after use; later pages need loadHiscore again before touching them.
     */
    private void clearHiscoreCache() {
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 5; j++) {
                hiscoreNames[j][i] = null;
            }
        }
        hiscoreNames = null;
        hiscoreTimes = null;
        System.gc();
    }

    /** Enters the total play time into the ranking of the selected car. */
    private void recordResult() {
        // Enters playTime before the first strictly slower entry of the selected car, then saves
        // and frees the tables.
        loadHiscore();
        long[] oldTimes = new long[5];
        String[] oldNames = new String[5];
        for (int i = 0; i < 5; i++) {
            oldTimes[i] = hiscoreTimes[i][selectedCar];
            oldNames[i] = hiscoreNames[i][selectedCar];
        }
        for (int i = 0; i < 5; i++) {
            if (oldTimes[i] > playTime) {
                hiscoreTimes[i][selectedCar] = playTime;
                hiscoreNames[i][selectedCar] = playerName;
                for (int j = i + 1; j < 5; j++) {
                    hiscoreTimes[j][selectedCar] = oldTimes[j - 1];
                    hiscoreNames[j][selectedCar] = oldNames[j - 1];
                }
                break;
            }
        }
        saveHiscore();
        clearHiscoreCache();
    }

    /**
     * Big-endian int at byte 4 * pos, e.g. slot 1 uses bytes 4 to 7.
     */
    private static int readInt(int pos, byte[] a) {
        int n = 0;
        int byte0 = a[0 + 4 * pos] & 255;
        int byte1 = a[1 + 4 * pos] & 255;
        int byte2 = a[2 + 4 * pos] & 255;
        int byte3 = a[3 + 4 * pos] & 255;
        n = (byte0 << 24) | (byte1 << 16) | (byte2 << 8) | (byte3);
        return n;
    }

    private static void writeInt(int pos, byte[] a, int n) {
        a[0 + 4 * pos] = (byte) ((n >> 24) & 0xFF);
        a[1 + 4 * pos] = (byte) ((n >> 16) & 0xFF);
        a[2 + 4 * pos] = (byte) ((n >> 8) & 0xFF);
        a[3 + 4 * pos] = (byte) ((n >> 0) & 0xFF);
    }

    /**
     * Big-endian long at byte 4 * pos over two slots; slot 23 uses bytes 92 to 99, the end of the
     * 100-byte save.
     */
    private static long readLong(int pos, byte[] a) {
        long n = 0;
        long byte0 = a[0 + 4 * pos] & 255;
        long byte1 = a[1 + 4 * pos] & 255;
        long byte2 = a[2 + 4 * pos] & 255;
        long byte3 = a[3 + 4 * pos] & 255;
        long byte4 = a[4 + 4 * pos] & 255;
        long byte5 = a[5 + 4 * pos] & 255;
        long byte6 = a[6 + 4 * pos] & 255;
        long byte7 = a[7 + 4 * pos] & 255;
        n = (byte0 << 56) | (byte1 << 48) | (byte2 << 40) | (byte3 << 32) | (byte4 << 24) | (byte5 << 16)
                | (byte6 << 8) | byte7;
        return n;
    }

    private static void writeLong(int pos, byte[] a, long n) {
        a[0 + 4 * pos] = (byte) ((n >> 56) & 0xFF);
        a[1 + 4 * pos] = (byte) ((n >> 48) & 0xFF);
        a[2 + 4 * pos] = (byte) ((n >> 40) & 0xFF);
        a[3 + 4 * pos] = (byte) ((n >> 32) & 0xFF);
        a[4 + 4 * pos] = (byte) ((n >> 24) & 0xFF);
        a[5 + 4 * pos] = (byte) ((n >> 16) & 0xFF);
        a[6 + 4 * pos] = (byte) ((n >> 8) & 0xFF);
        a[7 + 4 * pos] = (byte) ((n >> 0) & 0xFF);
    }

    /** Reads an 8-byte value at a position counted in 2-byte units, as used by the ranking record. */
    private static long readLongAt2(int n, byte[] a) {
        // Position 10 uses bytes 20 to 27, so a time takes 4 units, as the pos += 4 steps expect.
        long no = 0;
        long byte0 = a[0 + n * 2] & 255;
        long byte1 = a[1 + n * 2] & 255;
        long byte2 = a[2 + n * 2] & 255;
        long byte3 = a[3 + n * 2] & 255;
        long byte4 = a[4 + n * 2] & 255;
        long byte5 = a[5 + n * 2] & 255;
        long byte6 = a[6 + n * 2] & 255;
        long byte7 = a[7 + n * 2] & 255;
        no = (byte0 << 56) | (byte1 << 48) | (byte2 << 40) | (byte3 << 32) | (byte4 << 24) | (byte5 << 16)
                | (byte6 << 8) | byte7;
        return no;
    }

    private static void writeLongAt2(int n, byte[] a, long no) {
        a[0 + n * 2] = (byte) ((no >> 56) & 0xFF);
        a[1 + n * 2] = (byte) ((no >> 48) & 0xFF);
        a[2 + n * 2] = (byte) ((no >> 40) & 0xFF);
        a[3 + n * 2] = (byte) ((no >> 32) & 0xFF);
        a[4 + n * 2] = (byte) ((no >> 24) & 0xFF);
        a[5 + n * 2] = (byte) ((no >> 16) & 0xFF);
        a[6 + n * 2] = (byte) ((no >> 8) & 0xFF);
        a[7 + n * 2] = (byte) ((no >> 0) & 0xFF);
    }

    /**
     * Big-endian 16-bit unit at byte 2 * n; the high byte is not masked, but the char cast keeps
     * only the low 16 bits.
     */
    private static char readChar(int n, byte[] a) {
        char c = (char) (a[0 + n * 2] << 8 | a[1 + n * 2] & 255);
        return c;
    }

    private static void writeChar(int n, byte[] a, int i) {
        a[0 + n * 2] = (byte) (0xFF & i >> 8);
        a[1 + n * 2] = (byte) (0xFF & i);
    }

    // Sound

    private void playSound(int i) {
        // Rewinding first lets a sound restart even if it is still playing.
        if (soundOn)
            try {
                audioPlayers[i].setMediaTime(0L);
                audioPlayers[i].start();
            } catch (Exception e) {
            }
    }

    /**
     * Loads check.wav into index 1 first; if it fails, the tick sound is not loaded either.
     */
    private void loadSounds() {
        audioPlayers = new Player[2];
        InputStream is = null;
        try {
            is = getClass().getResourceAsStream("/check.wav");
            audioPlayers[1] = Manager.createPlayer(is, "audio/x-wav");
            audioPlayers[1].realize();
            audioPlayers[1].prefetch();
            is.close();

            is = getClass().getResourceAsStream("/tick.wav");
            audioPlayers[0] = Manager.createPlayer(is, "audio/x-wav");
            audioPlayers[0].realize();
            audioPlayers[0].prefetch();
            is.close();
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * A null player stops the loop at that index, leaving later players unstopped.
     */
    private void stopSounds() {
        try {
            for (int i = 0; i < 2; i++) {
                audioPlayers[i].stop();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Restarts the game thread; with handback 1 it stores the flag that paint checks and shows the
     * game screen again.
     */
    public final void onActivated(Object handback) {
        gameThread = new Thread(this);
        gameThread.start(); // 重启游戏线程
        if (((Integer) handback).intValue() == 1) {
            ActivationDialog.store("zhengban", 1); // 保存激活状态
            midlet.display.setCurrent(midlet.screen); // 转至游戏绘制屏幕
        }
    }

    /**
     * With handback 1 it returns to the front end instead of starting the race.
     */
    public final void onCancelled(Object handback) {
        gameThread = new Thread(this);
        if (((Integer) handback).intValue() == 1) {
            screen = 1;
            repaint();
            midlet.display.setCurrent(midlet.screen); // 转至游戏绘制屏幕
        }
    }

    /** Reads the dialog title and contact text from /index.txt. */
    private void loadIndexFile() {
        // Reads the whole file as characters. The first two fields run from after a '#' to two
        // characters before the next '\n', and the rest after the third '#' becomes indexSuffix. A
        // failure prints the stack trace and leaves the statics unset or partly set.
        InputStream is = null;
        InputStreamReader isr = null;

        String tmp = null;
        int tmpInt = 0;
        StringBuffer sBuffer = new StringBuffer();
        try {
            is = "L".getClass().getResourceAsStream("/index.txt");

            isr = new InputStreamReader(is);
            while ((tmpInt = isr.read()) >= 0) {
                sBuffer.append((char) tmpInt);
            }
            tmp = sBuffer.toString();
            int index1 = 0, index2 = 0;
            index1 = tmp.indexOf("#") + 1;
            index2 = tmp.indexOf("\n") - 1;
            developerName = tmp.substring(index1, index2);

            index1 = tmp.indexOf("#", index2) + 1;
            index2 = tmp.indexOf("\n", index1) - 1;
            contactInfo = tmp.substring(index1, index2);
            indexSuffix = tmp.substring(tmp.indexOf("#", index2) + 1, tmp.length());

            developerName = new String(TextDecoder.decode(developerName));
            contactInfo = contactInfo + indexSuffix;
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
