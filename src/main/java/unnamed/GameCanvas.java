/*
 * Holds the game's canvas, input handling, scene switching, sound control, saved settings and
 * progress, and every data table read from resource streams, all in one instance that start
 * creates. The key and pointer callbacks only queue changes into pendingKeys and inputEvents. tick
 * receives the elapsed milliseconds and folds those changes into keyState, applies any scene
 * change requested through setPendingScene, hands events to currentScene, steps it, and advances
 * the achievement banner queue. paint draws either the open menu or the rotate notice, or renders
 * the scene into a static offscreen image and copies it to the screen. Settings and progress are
 * kept in two record stores, and each store's writer and reader must keep the same field order.
 */
package unnamed;

import com.ea.nfs10.MonkeyApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * One instance is expected. The constructor stores itself in instance before anything else runs,
 * and static helpers such as getHintText and getInputName reach the string table through it. Most
 * progress fields are static, so every caller of the static getters shares them.
 */
public final class GameCanvas extends Canvas implements Drawable, SoundResources, Lifecycle, PartTextures, Ticker, Updatable {
    private MonkeyApp app;
    private boolean running;
    private BaseScene currentScene;
    private boolean stopped;
    private boolean started;
    /**
     * Set by every showNotify call. On later portrait switches sizeChanged uses it to choose
     * between a hide-and-show pair and a plain showNotify, and then clears it.
     */
    private static boolean shownOnce = false;
    /**
     * False until the first portrait switch. That first switch takes the branch that also runs
     * sizeChanged again with the real display size.
     */
    private static boolean portraitSeen = false;
    /**
     * Public copy of paint's last orientation test: true while the physical display is taller than
     * wide and paint shows the rotate notice instead of the scene.
     */
    public boolean portraitLayout = false;
    /**
     * String ids indexed by achievement bit position. startTransitionEffect turns action 1 << n
     * into index n and takes keyCodesA[n] as the banner text, so the 31 entries cover bits 0 to
     * 30. getLetterLabel reads the same array by index.
     */
    private static final int[] keyCodesA = {354, 291, 293, 295, 297, 299, 301, 303, 306, 308, 310, 312, 314, 316, 318,
            320, 323, 325, 327, 330, 332, 334, 336, 338, 340, 342, 344, 346, 348, 350, 352};
    /**
     * A second string id per achievement, matched to keyCodesA by index; each entry is its
     * keyCodesA partner plus one. getLetterValue reads it.
     */
    private static final int[] keyCodesB = {355, 292, 294, 296, 298, 300, 302, 304, 307, 309, 311, 313, 315, 317, 319,
            321, 324, 326, 328, 331, 333, 335, 337, 339, 341, 343, 345, 347, 349, 351, 353};
    /**
     * Created only by buildMenu and set back to null on every scene change, so it exists only
     * after a menu scene has built it.
     */
    private MoreGamesMenu menu = null;
    /**
     * While true, pointer input and soft keys go to the menu, tick only advances the menu, and
     * paint draws only the menu.
     */
    private boolean menuOpen = false;
    /**
     * Position of the most recent press. Every pointer event passes it on as the previous position
     * in pointerEvent[3] and [4].
     */
    private int[] lastPointer = new int[2];
    /**
     * Queue of {x, y, type} arrays filled by the pointer callbacks, where type 0 is a press, 1 a
     * drag and 2 a release. tick drains it.
     */
    private Vector inputEvents = new Vector();
    /**
     * Reused argument for handleEvent(1, ...): [0] is the action type, [1] and [2] the new
     * position, and [3] and [4] the last press.
     */
    private int[] pointerEvent = new int[5];
    private Graphics3D graphics3D = Graphics3D.getInstance();
    private RenderContext renderContext = null;
    private NodeFactory nodeFactory = null;
    /**
     * Music slot last passed to playMusic, or -1 for none. cycleSoundMode replays it when sound is
     * switched back on.
     */
    private int musicSlot;
    private SoundPlayer soundPlayer;
    private Random random;
    private StringTable strings;
    private InputPad inputPad;
    private HudWidget hud;
    /**
     * Set by setInputLocked(false). Cleared by setInputLocked(true) and at the end of each tick.
     */
    private boolean flag;
    private static GameCanvas instance = null;
    private static int logCount = 0;
    public int currentItem = 0;
    private Thread gameThread = null;
    /**
     * Set by markShown and cleared after each completed paint; isShownOnce returns this flag.
     */
    private static boolean frameShown = false;
    /**
     * Static back buffer at the logical 320 by 180 size. Scene drawing goes here, and paint copies
     * it to the screen with one drawImage.
     */
    private static Image offscreen = null;
    private static Graphics offscreenGraphics = null;
    /**
     * While true, tick returns at once, keyPressed drops keys, and paint draws the notice instead
     * of the scene.
     */
    private boolean landscape = false;
    /**
     * paint keeps checking orientation again through sizeChanged until a landscape layout has been
     * seen after start.
     */
    private boolean firstPaint = true;
    /**
     * Text lines drawn from the top left over each frame. paint drops the oldest until the rest
     * fit the logical height at the small proportional font.
     */
    private static Vector messages = new Vector();
    /**
     * Bitmask of held keys, using the bits from mapKey. Only tick folds presses and releases into
     * it.
     */
    private int keyState;
    /**
     * Soft-key presses seen by tick: bit 1 for the left soft key (-6) and bit 2 for the right one
     * (-7). Cleared when a soft key is released, by clearKeys, and by a pointer release.
     */
    private int keyStateFlags;
    /**
     * Key changes since the last tick: a positive entry is a press bit and a negative entry a
     * release bit. It holds up to 8 entries; further changes are dropped until tick empties it.
     */
    private int[] pendingKeys;
    /**
     * Argument of handleEvent(0, ...) on each tick: [0] is keyStateFlags and [1] is keyState.
     */
    private int[] eventArgs = new int[2];
    private static int pendingCount;
    /**
     * Symbols that appendBitsLow and appendBits draw, one mark per flag bit.
     */
    private static final TextBuffer TEXT_PLUS = new TextBuffer("+");
    private static final TextBuffer TEXT_STAR = new TextBuffer("*");
    private static final TextBuffer TEXT_CARET = new TextBuffer("^");
    private static final TextBuffer TEXT_UNDERSCORE = new TextBuffer("_");
    /**
     * Segments for formatGauge: braceClose is a full segment, bar a partial one, and braceOpen an
     * empty one.
     */
    private final TextBuffer braceOpen = new TextBuffer("{");
    private final TextBuffer bar = new TextBuffer("|");
    private final TextBuffer braceClose = new TextBuffer("}");
    private static OverlayRenderer overlay;
    /**
     * Half-transparent full-screen quad built by loadBackdrop. Every scene change drops it, so
     * renderScene needs loadBackdrop to run again after a switch.
     */
    private OverlayRenderer backdrop;
    /**
     * Asks for one drawBars pass under the next scene paint; paint clears it.
     */
    private boolean pendingRedraw;
    /**
     * Scene request stored by setPendingScene and applied by tick, which sets both fields to -1
     * once it has applied one.
     */
    private static int pendingSceneType;
    private static int pendingSceneArg;
    /**
     * Seven override flags, all cleared on a new game. Index 0 makes isOwned true for every event,
     * and index 2 makes isCarOwned true for every car.
     */
    private boolean[] unlocked;
    /**
     * When true, playEffect plays sounds, and playMusic returns right after recording the slot.
     */
    private boolean effectsMode = false;
    /**
     * 0, 1 or 2, as cycled by cycleSoundMode; describeField(41) shows it.
     */
    private int soundMode = 0;
    /**
     * Milliseconds added by each tick; playEffect resets it to 0.
     */
    private int idleTicks;
    /**
     * True after playMusic has started a slot. stopMusic without force acts only while it is set.
     */
    private boolean musicPending = false;
    // hud element id / mask pairs, terminated by -1
    private static short[] keyActions;
    /**
     * Number of id/mask pairs in resourceFlags before the -1 terminator, counted in the
     * constructor.
     */
    public final short slotCount;
    // resource id / mask pairs, terminated by -1
    public static final long[] resourceFlags;
    /**
     * Menu artwork that the constructor loads once through RenderContext.loadImage, each image
     * from its own id.
     */
    public Image frameGreenImage;
    public Image frameDarkImage;
    public Image frameWhiteImage;
    public Image frameBlueImage;
    public Image tabImage;
    public Image tabWhiteImage;
    public Image removeAllImage;
    public Image filterOnImage;
    public Image filterOffImage;
    public Image plusImage;
    public Image minusImage;
    public Image scrollImage;
    public Image lotterySlotImage;
    public Image lotteryEmptyImage;
    public Image lotteryFrameImage;
    public Image lotteryBountyImage;
    public Image lotteryWinImage;
    public Image lotteryLoseImage;
    public Image bonusCheckImage;
    /**
     * One image per tileIds entry, in the same order; the bonus items checked by the has* methods
     * are numbered by this index.
     */
    public Image[] partIcons;
    private static int[] tileIds;
    /**
     * soundOn, musicOn, sfxOn and vibrationOn are the saved settings. soundOn is always forced off
     * when the settings record is read.
     */
    private static boolean soundOn;
    private static boolean musicOn;
    private static boolean sfxOn;
    /**
     * Also the unit switch: isMetric returns it, and scaleByMode leaves values unchanged only
     * while it is true.
     */
    private static boolean vibrationOn;
    /**
     * Kept in the progress record. resetRecords sets it, isBusy reports it, and a new game clears
     * it.
     */
    private static boolean nameSet;
    /**
     * Language id saved with the settings. It is -1 until chosen, and onLoaded falls back to
     * language 0 when Platform does not know it.
     */
    private int languageId;
    private static byte difficulty;
    /**
     * Filled by loadTrackTables with one row per table from stream 115. speedTables rows are
     * per-level upgrade costs that gearFor and sellValue scale per car; gearTables rows are
     * per-level factors that gearBase reads.
     */
    private static int[][] speedTables;
    private static int[][] gearTables;
    /**
     * True after commitStage. Saved in the progress record and cleared on a new game.
     */
    private static boolean hasSave;
    private static byte activeCar;
    /**
     * On a new game it starts as car 0's price, plus the level 1 cost of upgrade table 3 for that
     * car, plus 5000. It is kept in the progress record and returned by getFlagsLong.
     */
    private static int nextEvent;
    /**
     * Cars owned, in purchase order, padded with -1. buyCar appends to it, and it is saved in the
     * progress record.
     */
    private static byte[] unlockedList;
    /**
     * Number of owned cars. After loading it equals the number of entries in unlockedList that are
     * not -1.
     */
    private static byte ownedCount;
    /**
     * Cars not yet owned. It starts as 0, 1, 2 and so on; removeByte shifts each bought car out
     * and pads the end with -1. It is not saved: loadSaveData rebuilds it from unlockedList.
     */
    private static byte[] ownedList;
    /**
     * Upgrade level per car and per slot, with 5 slots. Level 0 means none, and level n reads
     * entry n - 1 of the upgrade tables.
     */
    private static byte[][] upgradeLevels;
    /**
     * Per-event records indexed by event. bestTimeMs and bestDist keep the lowest non-zero value,
     * rankList the highest rank, and maxSpeed and maxScore the largest value.
     */
    private static int[] bestTimeMs;
    private static int[] bestDist;
    private static byte[] rankList;
    private static int[] maxSpeed;
    private static int[] maxScore;
    private static TextBuffer playerName;
    private static boolean nameConfirmed;
    /**
     * Set by setLastScore and formatted by describeField(127); -1 shows the no-time label.
     */
    private int lastScore;
    /**
     * Medal number that describeField(134) passes to getTrackValue.
     */
    private byte mode;
    /**
     * Per-event bit flags, only ever OR-ed in by addFlag and readRecords. In career mode
     * describeField(112) shows the low five bits.
     */
    private static byte[] flags;
    /**
     * Five recent entries, newest at index 0, shifted along by pushRecentFlag. Each score packs
     * two 16-bit halves, which computeStats compares.
     */
    private static int[] recentScores;
    private static byte[] recentFlags;
    /**
     * Saved in the progress record and returned by both getBestSeed and getFlagsValue.
     */
    private static int lastSeed;
    /**
     * Item chosen for each slot, -1 for an empty slot, edited through setSlotValue. loadoutIn is
     * the copy taken by applyLoadout, and the has* checks read that copy.
     */
    private int[] loadout = new int[3];
    private int[] loadoutIn = new int[3];
    /**
     * Bit flags tested by hasBit and set by setBit, which also saves.
     */
    private static byte bits;
    private static boolean tutorialDone;
    /**
     * Public progress bytes, kept in the progress record and reset on a new game.
     */
    public static byte mapIndex;
    private static byte lastStatus;
    public static byte wins;
    public static byte losses;
    /**
     * recordDist stores the previous best distance here before it may replace it. recordRank
     * stores the previous rank in costTemp the same way.
     */
    public int bestLapMs;
    public int costTemp;
    /**
     * Cars bought but not yet announced, kept as a stack of at most four. getPendingText pops one
     * per call, and loadProgress empties it.
     */
    private byte[] undoStack = new byte[4];
    private int undoCount = 0;
    /**
     * Status of the event picked by selectEvent.
     */
    private byte eventStatus;
    /**
     * Index into the track tables, set from eventTracks by selectEvent.
     */
    private int selectedTrack;
    /**
     * Track tables filled by loadSpeedTables from stream 114, one entry per track.
     */
    private byte trackCount;
    private short[] trackIds;
    private short[] trackSpeeds;
    private byte[] trackFlags;
    private int[] trackTimes;
    private short[] trackLimits;
    private byte[] trackKinds;
    /**
     * 0 when no race mode is chosen, 1 tutorial, 2 quick race, 3 career, 4 challenge. Set by
     * setChoice.
     */
    private int gameMode;
    /**
     * Despite its name, this is the index of the current event: every per-event getter and record
     * method reads it. setChoice sets it, and a switch to the menu scene sets it from currentItem.
     */
    private byte vehicleIndex;
    /**
     * Stats of currentModel for the current event, recomputed by refreshVehicle.
     */
    private int speedStat;
    private int accelStat;
    private int brakeStat;
    private int gripStat;
    private int dragStat;
    private int massStat;
    private int downStat;
    /**
     * Per-gear copies made by refreshVehicle: pathA holds gear values, pathB gear offsets and
     * pathC gear speeds. They are copies, so career scaling leaves the tables unchanged.
     */
    private int[] pathA;
    private int[] pathC;
    private int[] pathB;
    private int scaleStat;
    /**
     * Full and empty segments of the 17-segment text bar built by getDisplayText.
     */
    private static final TextBuffer BAR_EMPTY;
    private static final TextBuffer BAR_FULL;
    /**
     * Filled by loadGearTables from stream 97. gearRows holds four ints per entry, and
     * gearTableSets holds that entry's rows of four values.
     */
    private int[][] gearRows;
    private int[][][] gearTableSets;
    /**
     * Part tables filled by loadPartTables from stream 22, one entry per part. partIndices is the
     * identity list 0, 1, 2 and so on.
     */
    private byte[] partIndices;
    private short[] partIds;
    private short[] partCodes;
    private short[] partStyles;
    private short[] partColors;
    private short[] partSkins;
    private short[] partCategories;
    private short[] partAltCategories;
    private int[] partPrices;
    private int[] partWeights;
    private int[] partFlags;
    /**
     * Bounding box of each part as four ints. partWidths and partHeights hold box[2] - box[0] and
     * box[3] - box[1].
     */
    private int[][] partBounds;
    private int[] partWidths;
    private int[] partHeights;
    private int[] partHeightOffsets;
    /**
     * Mount points per part. buildVehicle places the left copy of each pair at +x and the right
     * copy at -x.
     */
    private int[] frontWheelX;
    private int[] frontWheelY;
    private int[] frontWheelZ;
    private int[] rearWheelX;
    private int[] rearWheelY;
    private int[] rearWheelZ;
    private int[] headlightX;
    private int[] headlightY;
    private int[] headlightZ;
    private int[] brakeLightX;
    private int[] brakeLightY;
    private int[] brakeLightZ;
    private int[] exhaustX;
    private int[] exhaustY;
    private int[] exhaustZ;
    private int[] mirrorX;
    private int[] mirrorY;
    private int[] mirrorZ;
    /**
     * Base stats per part. Power, acceleration, braking and grip go through
     * OnlineClient.getCarValue; the others are read as stored.
     */
    private int[] basePower;
    private int[] baseAccel;
    private int[] baseBrake;
    private int[] baseGrip;
    private int[] baseDrag;
    private int[] baseMass;
    private int[] baseDown;
    /**
     * Gear data per part: the gear count, the values, the per-gear speeds stored shifted left by
     * 12, and offsets derived from the previous gear.
     */
    private byte[] gearCounts;
    private int[][] gearValues;
    private int[][] gearSpeeds;
    private int[][] gearOffsets;
    /**
     * Upgrade tables filled by loadUpgradeTables from stream 84, one row per upgrade.
     */
    private short[] upgradeIds;
    private short[] upgradeParts;
    private short[] upgradeSteps;
    private short[] upgradeNames;
    private int[] upgradePrices;
    /**
     * Part index of the player's car; refreshVehicle and buildOpponents read it.
     */
    private int currentModel;
    /**
     * Which side the player races on. It changes getAccel, getBrake, getDownforce, getTopSpeed and
     * getOpponents, and which achievements a gold rank checks.
     */
    private boolean copSide;
    /**
     * Event tables filled by loadVehicleTables from stream 53. eventCount sizes every per-event
     * array, including the progress arrays.
     */
    private byte eventCount;
    private byte[] eventRegions;
    private byte[] eventTiers;
    private byte[] eventSlots;
    private byte[] eventTypes;
    private byte[] eventTracks;
    private short[] eventNames;
    private byte[] eventOptions;
    private byte[] eventLevels;
    private byte[] eventNightFlags;
    private byte[] eventStatuses;
    private int[] eventDistances;
    private int[] eventRewardGold;
    private int[] eventRewardSilver;
    private int[] eventRewardBronze;
    private int[] eventEntryFees;
    private int[] eventAccel;
    private int[] eventBrake;
    private int[] eventGrip;
    private byte[] eventMass;
    private byte[] eventDrag;
    private byte[] eventDownforce;
    private byte[] eventTopSpeed;
    private byte[] eventRedline;
    private byte[] eventGears;
    private int[][] eventTargets;
    private int[] eventLaps;
    private int[] eventTraffic;
    private int[] eventTimeLimits;
    private int[] eventStartNodes;
    private int[] eventEndNodes;
    private int[] eventCopNodes;
    private int[] eventFinishNodes;
    private int[] eventStartAngles;
    private int[] eventEndAngles;
    private int[] eventColors;
    private int[][] eventOpponents;
    /**
     * Opponent list built by buildOpponents; getOpponents returns it on the cop side.
     */
    private int[] opponents;
    private int[] eventWeather;
    private int[] eventMusic;
    private int[] eventSeeds;
    private short[][][][] eventPaths;
    /**
     * Scratch objects shared by the static helpers. Each call overwrites them, so a result must be
     * used before the next helper call.
     */
    private static final Transform TMP_TRANSFORM;
    private static final Transform TMP_TRANSFORM2;
    private static final float[] TMP_VEC;
    private static final float[] TMP_MATRIX;
    /**
     * The real balance. updateMoney eases displayedMoney towards money less the loadout's cost,
     * and targetMoney towards money.
     */
    private int money;
    private int displayedMoney;
    private int targetMoney;
    /**
     * Milliseconds that updateMoney adds up and uses in 100 ms steps; lastMoneyTime 0 means it has
     * not run yet.
     */
    private int moneyTimer = 0;
    private int moneyTick = 0;
    private long lastMoneyTime = 0L;
    /**
     * Per-event bits, bit n for event n: boughtMask marks bought events and ownedMask owned ones.
     * Both are ints, so Java takes the shift distance modulo 32.
     */
    private int boughtMask;
    private int ownedMask;
    /**
     * Counters for the achievements that have one, in the slots chosen by actionSlotOf.
     */
    private int[] achievementValues = new int[11];
    /**
     * Achievements earned so far; each action is a single bit.
     */
    private int achievementMask;
    /**
     * Ring of five achievement bits waiting for a banner. queueHead is the next to show and
     * queueTail the last added; queueTail -1 means the ring is empty.
     */
    private int[] achievementQueue = new int[5];
    private int queueHead;
    private int queueTail;
    /**
     * Milliseconds until the next banner may start. tick counts it down and sets it to 3000 after
     * each banner.
     */
    private int queueTimer;
    /**
     * While false, tick shows no banners; setCanvasStateFlag switches it.
     */
    private boolean queueEnabled;
    /**
     * Snapshot of isOwned per event taken by computeBits. refreshFlags compares against it to find
     * events that have become owned.
     */
    private boolean[] knownOwned;
    /**
     * Events that became owned in the last refreshFlags, or null after clearNewItems.
     */
    private int[] newItems = null;
    private boolean hasNewItems = false;
    /**
     * True when the last markBought left exactly one unbought event, where there had been two
     * before.
     */
    private boolean lastFree = false;
    /**
     * Number of unbought events, taken by markBought just before it sets the bit.
     */
    private int freeBefore = 0;
    /**
     * Shared result buffer of getPendingText, overwritten on each call.
     */
    private final TextBuffer messageText = new TextBuffer(256);
    /**
     * Counts from computeStats over the five recent entries, which drawRadar draws.
     */
    private int lowerCount;
    private int higherCount;
    private int flagSum;
    private int negativeCount;
    /**
     * Milliseconds since the current banner started. tick adds each step, and paint passes the
     * value to the HUD sprite.
     */
    private int effectTime;
    private boolean effectActive;
    /**
     * String id of the current banner, taken from keyCodesA; describeField(202) returns that
     * string.
     */
    private int effectText;
    /**
     * takeFirstFlag returns true only on its first call.
     */
    private boolean firstFlag = true;
    /**
     * -1 until setReturnState stores a state; clearSelection resets it.
     */
    private int returnState = -1;

    static {
        new TextBuffer("[");
        new TextBuffer("\\");
        new TextBuffer("]");
        new TextBuffer("~");
        // Shared by drawBars, drawFade and drawTint. Each of them sets its own alpha mode, size
        // and color before drawing.
        overlay = new OverlayRenderer();
        int[][] codeSequences = {{0, 42, 42, 51, 56, 51, 54, 56, 55, 35, 35}, {0, 42, 42, 50, 54, 56, 54, 56, 57, 35, 35},
                {0, 42, 42, 50, 50, 55, 55, 35, 35}, {0, 42, 42, 48, 48, 42, 48, 48, 35, 35}, {0, 42, 42, 57, 52, 54},
                {0, 42, 42, 53, 54, 55, 51}};
        keyActions = new short[]{8, 34, 5, 8, 6, 2, 10, 2, 75, 4, 52, 8, 82, 34, 66, 2, 81, 2, 100, 2, 94, 2, 95, 2, 87,
                2, 88, 2, 89, 2, 45, 6, 21, 4, 86, 4, 0, 2, 92, 2, 9, 2, 64, 2, 67, 2, 69, 2, -1};
        // A single entry, resource 71 under mask 1, so slotCount comes out as 1.
        resourceFlags = new long[]{71L, 1L, -1L};
        // Order matters: partIcons[i] is loaded from tileIds[i].
        tileIds = new int[]{16, 12, 17, 13, 15, 14, 11};
        BAR_EMPTY = new TextBuffer("{");
        BAR_FULL = new TextBuffer("|");
        TMP_TRANSFORM = new Transform();
        TMP_TRANSFORM2 = new Transform();
        TMP_VEC = new float[4];
        TMP_MATRIX = new float[16];
    }

    /**
     * Returns the string at keyCodesA[index]; index must be 0 to 30.
     */
    public final TextBuffer getLetterLabel(int index) {
        return strings.getText(keyCodesA[index]);
    }

    public final TextBuffer getLetterValue(int index) {
        return strings.getText(keyCodesB[index]);
    }

    /**
     * Returns null when the property is not set; getSubstitution turns that into an empty text.
     */
    public final String getVersion() {
        return app.getAppProperty("MIDlet-Version");
    }

    /**
     * Format arguments of help text 38: the MIDlet version.
     */
    public final TextBuffer[] getSubstitution() {
        String version = getVersion();
        return new TextBuffer[]{strings.createText(version != null ? version : "")};
    }

    public final MIDlet getMidlet() {
        return app;
    }

    /**
     * True only when a menu exists and reports itself open. It is false before buildMenu and after
     * a scene change has dropped the menu.
     */
    public final boolean hasMoreGames() {
        if (menu != null && menu.isOpen()) {
            return true;
        }
        return false;
    }

    /**
     * Builds the menu once; later calls do nothing until a scene change sets menu back to null.
     * The five entries are copied from string slots 3, 3, 4, 3 and 2. The same array is added
     * before and after the bytes of /moregames are handed over.
     */
    private void buildMenu() {
        if (menu != null) {
            return;
        }
        menu = new MoreGamesMenu(getWidth(), getHeight());
        Object[] table = strings.getSlots();
        Object[] items;
        (items = new Object[5])[0] = table[3];
        items[1] = table[3];
        items[2] = table[4];
        items[3] = table[3];
        items[4] = table[2];
        menu.addItems(items);
        menu.setData(loadResource("/moregames"));
        menu.addItems(items);
    }

    /**
     * Reads a classpath resource with a single read call into a 10000-byte buffer and returns a
     * copy trimmed to the bytes read. It returns null when the resource is absent or empty, or
     * when reading throws IOException. Only what that one read returns is kept.
     */
    private byte[] loadResource(String path) {
        byte[] result = null;
        byte[] buffer = new byte[10000];
        TextBuffer probe = strings.createText("");
        try {
            InputStream stream;
            int read;
            // The TextBuffer instance is used only as a class to resolve the resource path against.
            if ((stream = probe.getClass().getResourceAsStream(path)) != null
                    && (read = stream.read(buffer)) != -1) {
                result = new byte[read];
                System.arraycopy(buffer, 0, result, 0, read);
            }
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {}
        return result;
    }

    /**
     * Opening hides the HUD items of mask 2, waits for the mask 16 resources, then resizes and
     * opens the menu. Closing releases the mask 16 resources and shows the items again. menu must
     * already exist. menuOpen takes menu.isOpen() as it is before menu.open runs.
     */
    public final void setMenuOpen(boolean open) {
        menuOpen = open && menu.isOpen();
        if (open) {
            hideHudItems(2);
            setFlagsAll(16L);
            menu.setSize(getWidth(), getHeight());
            menu.open("mnu");
            return;
        }
        clearFlagsAll(16L, 0);
        showHudItems(2);
    }

    private static int[] makeTriple(int x, int y, int type) {
        return new int[]{x, y, type};
    }

    /**
     * A drag is queued only when no menu is open and the input pad is in neither state 97 nor
     * state 6.
     */
    public final void pointerDragged(int x, int y) {
        if (!menuOpen && inputPad.getState() != 97 && inputPad.getState() != 6) {
            inputEvents.addElement(makeTriple(x, y, 1));
        }
    }

    /**
     * With a menu open, the press goes to the menu and is not queued. Otherwise it is queued under
     * the same pad-state rule as drags.
     */
    public final void pointerPressed(int x, int y) {
        boolean handled;
        if (menuOpen) {
            menu.handlePointer(x, y);
            handled = true;
        } else {
            handled = false;
        }
        if (!handled && inputPad.getState() != 97 && inputPad.getState() != 6) {
            inputEvents.addElement(makeTriple(x, y, 0));
        }
    }

    public final void pointerReleased(int x, int y) {
        if (!menuOpen && inputPad.getState() != 97 && inputPad.getState() != 6) {
            inputEvents.addElement(makeTriple(x, y, 2));
        }
    }

    /**
     * Drops every queued pointer event and notifies the current scene, so no old tap reaches the
     * next scene or the resumed one.
     */
    void clearInputEvents() {
        inputEvents.removeAllElements();
        if (currentScene != null) {
            currentScene.notifyDone();
        }
    }

    public final Graphics3D getGraphics3D() {
        return graphics3D;
    }

    public final RenderContext getRenderContext() {
        return renderContext;
    }

    public final NodeFactory getNodeFactory() {
        return nodeFactory;
    }

    public final SoundPlayer getSoundPlayer() {
        return soundPlayer;
    }

    /**
     * The logical size is fixed at 320 by 180 whatever the display is. Code that needs the real
     * display size calls super.getWidth and super.getHeight.
     */
    public final int getWidth() {
        return 320;
    }

    public final int getHeight() {
        return 180;
    }

    /**
     * Builds the single instance. The constructor sets instance first, so code it runs can already
     * call getInstance.
     */
    public static void start(MonkeyApp app) {
        instance = new GameCanvas(app);
    }

    public static GameCanvas getInstance() {
        return instance;
    }

    /**
     * Prints a numbered line to standard output; all callers share the counter.
     */
    private static void log(String message) {
        logCount++;
        System.out.println(new StringBuffer().append(logCount).append(". ").append(message).toString());
    }

    /**
     * Construction order matters. renderContext must exist before the sound player and ModelLoader
     * use it. The table loaders must run before loadProgress, because loadProgress sizes its
     * arrays from partIds and eventCount. The settings record must be read before loadSaveData,
     * and the HUD must exist before showHudItems and InputPad.
     */
    private GameCanvas(MonkeyApp app) {
        instance = this;
        Platform.init(app);
        this.app = app;
        running = false;
        // Room for eight key changes between ticks.
        pendingKeys = new int[8];
        pendingCount = 0;
        flag = false;
        this.renderContext = new RenderContext();
        strings = new TextLayout();
        SoundPlayer player = SoundPlayer.getInstance();
        soundPlayer = player;
        // Sound starts disabled; cycleSoundMode is what enables it.
        player.setEnabled(false);
        soundPlayer.setMode(0);
        player.setLoader(this.renderContext);
        musicSlot = -1;
        languageId = -1;
        random = new Random();
        started = false;
        // Achievement state must be valid before loadProgress, because its buyCar call runs
        // checkAction.
        resetActions();
        short count;
        // Counts the id/mask pairs up to the -1 id.
        for (count = 0; resourceFlags[count << 1] != -1L; count++) {}
        slotCount = count;
        ModelLoader.setContext(this.renderContext);
        ModelLoader.load(this.renderContext);
        ModelLoader.prepare(this.renderContext);
        if (nodeFactory == null) {
            nodeFactory = new NodeFactory();
            nodeFactory.init(renderContext);
        }
        // The table loaders swallow their exceptions. A failed stream leaves its arrays null, and
        // the first getter that uses them throws.
        loadSpeedTables();
        loadGearTables();
        loadPartTables();
        loadUpgradeTables();
        loadTrackTables();
        loadVehicleTables();
        RecordStore store = null;
        ByteArrayInputStream byteStream = null;
        DataInputStream dataStream = null;
        try {
            // Settings record layout: an int version 163, then soundOn, musicOn, sfxOn and
            // vibrationOn as booleans, then difficulty and language as bytes. This is the order
            // saveSettings writes.
            byte[] record = (store = RecordStore.openRecordStore("nfs10set", false)).getRecord(1);
            byteStream = new ByteArrayInputStream(record);
            if ((dataStream = new DataInputStream(byteStream)).readInt() == 163) {
                soundOn = dataStream.readBoolean();
                // Sound always starts off. The stored flag is still read so that the later fields
                // stay aligned.
                soundOn = false;
                musicOn = dataStream.readBoolean();
                sfxOn = dataStream.readBoolean();
                vibrationOn = dataStream.readBoolean();
                difficulty = dataStream.readByte();
                languageId = dataStream.readByte();
            } else {
                // Wrong version: the defaults are taken and written back at once.
                resetSettings();
                saveSettings();
            }
        } catch (RecordStoreNotFoundException e) {
            // No record store yet: defaults only. The first saveSettings call creates the store.
            resetSettings();
        } catch (Exception e) {}
        // The streams are null when opening failed; closing them then throws into the empty catch.
        try {
            dataStream.close();
        } catch (Exception e) {}
        try {
            byteStream.close();
        } catch (Exception e) {}
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {}
        }
        // loadProgress sets up a new game and allocates the progress arrays, which loadSaveData
        // then overwrites from the stored record.
        loadProgress();
        loadSaveData();
        MenuScreen.loadProgress();
        // Blocks until every resource under mask 1 reports ready.
        setFlagsAll(1L);
        loadImages();
        RenderContext.loadImage(19);
        RenderContext.loadImage(20);
        frameGreenImage = RenderContext.loadImage(67);
        frameDarkImage = RenderContext.loadImage(65);
        frameWhiteImage = RenderContext.loadImage(69);
        frameBlueImage = RenderContext.loadImage(64);
        tabImage = RenderContext.loadImage(98);
        tabWhiteImage = RenderContext.loadImage(99);
        removeAllImage = RenderContext.loadImage(91);
        filterOnImage = RenderContext.loadImage(55);
        filterOffImage = RenderContext.loadImage(54);
        plusImage = RenderContext.loadImage(90);
        minusImage = RenderContext.loadImage(83);
        scrollImage = RenderContext.loadImage(93);
        lotterySlotImage = RenderContext.loadImage(80);
        lotteryEmptyImage = RenderContext.loadImage(79);
        lotteryFrameImage = RenderContext.loadImage(68);
        lotteryBountyImage = RenderContext.loadImage(78);
        lotteryWinImage = RenderContext.loadImage(77);
        lotteryLoseImage = RenderContext.loadImage(76);
        bonusCheckImage = RenderContext.loadImage(18);
        strings.allocateGlyphs();
        log("init wraps");
        RenderContext context;
        (context = this.renderContext).setCache(2, 99);
        context.setCache(1, 99);
        context.setCache(3, 1);
        context.setCache(4, 1);
        context.setCache(5, -1);
        // The HUD layout comes from stream 74 and the input pad definition from stream 56. The pad
        // is built on top of the HUD.
        hud = new HudWidget(new DataInputStream(this.renderContext.openStream(74)), strings);
        // 41 is 32 | 8 | 1, so this shows the elements whose mask has bit 8 or bit 32: ids 8, 5,
        // 52 and 82.
        showHudItems(41);
        inputPad = new InputPad(new DataInputStream(this.renderContext.openStream(56)), hud);
    }

    /**
     * Called once the strings can be loaded. If the stored language id is unknown to Platform,
     * language 0 is chosen and saved; otherwise the boot flow skips the language choice (state 0).
     * The initial menu scene is then queued for the next tick.
     */
    public final synchronized void onLoaded() {
        strings.loadStrings();
        log("loaded strings");
        if (Platform.getLanguageIndex(languageId) == -1) {
            setLanguageId(0);
            Platform.getLanguageIndex(languageId);
        } else {
            inputPad.setFlag(0, 1);
        }
        // Requests the menu scene with argument 1. tick builds it the next time it runs with
        // elapsed time.
        setPendingScene(0, 1);
        // buildMenu must run before setSize, which needs the menu to exist.
        buildMenu();
        menu.setSize(getWidth(), getHeight());
        stopped = false;
        // Once started is set, paint stops filling the loading background and runs the first-paint
        // orientation check.
        started = true;
    }

    /**
     * Clears the running flag first, then disposes the scene, writes both records, locks input and
     * stops sound.
     */
    public final void onExit() {
        running = false;
        if (currentScene != null) {
            currentScene.dispose();
        }
        saveSettings();
        saveProgressNow();
        setInputLocked(true);
        soundPlayer.stopCurrent();
    }

    /**
     * Sleeps one second on the calling thread. If pause had stopped the game, it resumes the scene
     * and starts a new game thread.
     */
    public final void showNotify() {
        System.out.println("Inside showntify");
        shownOnce = true;
        try {
            Thread.sleep(1000L);
        } catch (Exception e) {}
        if (stopped) {
            resumeRace();
            start();
        }
    }

    /**
     * Sleeps one second, then pauses; pause does nothing when the game is already stopped.
     */
    public final void hideNotify() {
        System.out.println("Inside hidentify");
        try {
            Thread.sleep(1000L);
        } catch (Exception e) {}
        pause();
    }

    /**
     * Each call creates and starts a new GameThread. pause only drops this reference and sets
     * stopped; other classes read the running and stopped flags through the static accessors at
     * the end of the class.
     */
    public final void start() {
        running = true;
        gameThread = new GameThread(this);
        gameThread.start();
    }

    /**
     * Folds the queued key changes into keyState. Then, for a positive elapsed time, it either
     * advances the open menu or applies any pending scene switch, sends key and pointer events to
     * the scene, steps the scene and advances the achievement banner. Bits released since the last
     * tick are cleared from keyState only at the end, after the scene has seen them.
     */
    public final void tick(int elapsed) {
        // While the rotate notice is showing, nothing advances and queued keys stay queued.
        if (landscape) {
            return;
        }
        int[] keys = this.pendingKeys;
        // Releases are applied before presses, so a key that was released and pressed again since
        // the last tick ends up held.
        for (int i = pendingCount - 1; i >= 0; i--) {
            if (keys[i] < 0) {
                keyState &= ~-keys[i];
                // Releasing a soft key, or bit 524288, also clears keyStateFlags.
                if (-keys[i] == 131072 || -keys[i] == 262144 || -keys[i] == 524288) {
                    keyStateFlags = 0;
                }
            }
        }
        for (int i = pendingCount - 1; i >= 0; i--) {
            if (keys[i] > 0) {
                keyState |= keys[i];
                // Soft-key presses also set keyStateFlags, except in pad states 98 to 105 other
                // than 101, and in states 97 and 6.
                if (keys[i] == 262144) {
                    switch (inputPad.getState()) {
                        case 98:
                        case 99:
                        case 100:
                        case 102:
                        case 103:
                        case 104:
                        case 105:
                            break;
                        default:
                            if (inputPad.getState() != 97 && inputPad.getState() != 6) {
                                keyStateFlags |= 2;
                            }
                            break;
                    }
                } else if (keys[i] == 131072) {
                    switch (inputPad.getState()) {
                        case 98:
                        case 99:
                        case 100:
                        case 102:
                        case 103:
                        case 104:
                        case 105:
                            break;
                        default:
                            if (inputPad.getState() != 97 && inputPad.getState() != 6) {
                                keyStateFlags |= 1;
                            }
                            break;
                    }
                }
            }
        }
        // Collects the release bits to clear once the scene has run. Every entry is zeroed during
        // the first outer pass, so the later passes see only zeros, and a press removes bits from
        // the mask only while the mask is exactly 2. A key pressed and released between two ticks
        // is therefore seen as held for one tick.
        int released = 0;
        for (int bit = 1; bit <= 18; bit++) {
            for (int i = 0; i < pendingCount; i++) {
                if (keys[i] < 0) {
                    released |= -keys[i];
                } else if (released == 1 << bit && keys[i] > 0) {
                    released &= ~keys[i];
                }
                keys[i] = 0;
            }
        }
        pendingCount = 0;
        int toClear = released;
        if (elapsed > 0) {
            int step = elapsed;
            idleTicks += elapsed;
            boolean menuActive;
            // An open menu takes the whole tick. When the menu stops running it is closed here,
            // and the game goes on from the next tick.
            if (menuOpen) {
                menu.update();
                if (menu.isRunning()) {
                    menuActive = true;
                } else {
                    setMenuOpen(false);
                    menuActive = false;
                }
            } else {
                menuActive = false;
            }
            if (!menuActive) {
                // The scene step is capped at 200 ms, so a long stall runs at most 200 ms of game
                // time, while idleTicks still gets the full elapsed time.
                if (elapsed > 200) {
                    step = 200;
                }
                // Applies a scene request. It hides the HUD items of mask 14, drops the menu and
                // backdrop, disposes the old scene and unbinds it from the HUD and pad, then
                // builds the new one. Key state, the pointer queue and the request itself are
                // cleared even when building fails.
                if (pendingSceneType != -1) {
                    int sceneType = pendingSceneType;
                    int sceneArg = pendingSceneArg;
                    try {
                        if (currentScene != null) {
                            hideHudItems(14);
                            menuOpen = false;
                            menu = null;
                            backdrop = null;
                            currentScene.dispose();
                            currentScene = null;
                            hud.setScene(null);
                            InputPad pad;
                            (pad = inputPad).close();
                            pad.currentScene = null;
                        }
                        setInputLocked(true);
                        // Scene type 0 is MenuScreen and 1 is RaceScene. Any other value leaves
                        // currentScene null, so the currentScene.start() below throws into the
                        // catch.
                        switch (sceneType) {
                            case 0:
                                // For the menu scene, vehicleIndex is taken from currentItem.
                                vehicleIndex = (byte) currentItem;
                                currentScene = new MenuScreen(this, strings, inputPad, hud);
                                buildMenu();
                                break;
                            case 1:
                                currentScene = new RaceScene(this, strings, inputPad, hud);
                                break;
                            default:
                                break;
                        }
                        // The new scene is bound to the HUD and pad, and the pad loads and enters
                        // state sceneArg before the scene starts.
                        hud.setScene(currentScene);
                        InputPad pad = inputPad;
                        pad.currentScene = currentScene;
                        pad.lastState = 0;
                        pad.load(sceneArg);
                        pad.enter(sceneArg);
                        currentScene.start();
                    } catch (Throwable e) {
                        new StringBuffer().append("EXES: ").append(e.toString());
                        e.printStackTrace();
                    }
                    keyState = 0;
                    clearKeys();
                    clearInputEvents();
                    repaint();
                    pendingSceneType = -1;
                    pendingSceneArg = -1;
                }
                // Key flags and held keys go first, as event 0. Pointer events follow as event 1,
                // in batches of a single type: the loop stops at the first event of a different
                // type, or after as many events as were queued at the start. For a queue of press,
                // drag, drag, this tick sends the press and the next tick sends both drags.
                if (currentScene != null) {
                    eventArgs[1] = keyState;
                    eventArgs[0] = keyStateFlags;
                    currentScene.handleEvent(0, eventArgs);
                    int size = inputEvents.size();
                    int handled = 0;
                    while (!inputEvents.isEmpty() && handled < size) {
                        int[] event = (int[]) inputEvents.firstElement();
                        int eventType = event[2];
                        inputEvents.removeElementAt(0);
                        int width = getWidth();
                        int height = getHeight();
                        // Bottom band for the corner soft keys. With height 180 it starts at y
                        // 140, so a press at (10, 170) calls keyPressed(-6) and one at (300, 170)
                        // calls keyPressed(-7). Pointer coordinates are compared as delivered,
                        // against the logical size.
                        int softKeyTop = height - 40;
                        int x = event[0];
                        int y = event[1];
                        int action = event[2];
                        pointerEvent[1] = x;
                        pointerEvent[2] = y;
                        pointerEvent[3] = lastPointer[0];
                        pointerEvent[4] = lastPointer[1];
                        if (action == 0) {
                            switch (inputPad.getState()) {
                                case 98:
                                case 99:
                                case 100:
                                case 102:
                                case 103:
                                case 104:
                                case 105:
                                    break;
                                default:
                                    // taps on the bottom corners act as soft keys
                                    if (x >= 0 && x <= 50 && y >= softKeyTop && y <= height) {
                                        keyPressed(-6);
                                    }
                                    if (x >= width - 50 && x <= width && y >= softKeyTop && y <= height) {
                                        keyPressed(-7);
                                    }
                                    break;
                            }
                            // The press position is stored only after pointerEvent[3] and [4] were
                            // filled, so those carry the previous press.
                            lastPointer[0] = x;
                            lastPointer[1] = y;
                            pointerEvent[0] = 0;
                            currentScene.handleEvent(1, pointerEvent);
                        } else if (action == 1) {
                            pointerEvent[0] = 1;
                            currentScene.handleEvent(1, pointerEvent);
                        } else if (action == 2) {
                            pointerEvent[0] = 2;
                            currentScene.handleEvent(1, pointerEvent);
                            // A release also clears all held keys and the soft-key flags.
                            keyState = 0;
                            keyStateFlags = 0;
                        }
                        handled++;
                        if (!inputEvents.isEmpty() && ((int[]) inputEvents.firstElement())[2] != eventType) {
                            break;
                        }
                    }
                    try {
                        // The step is split into three equal sub-steps and the remainder is
                        // dropped, so 100 ms runs as three steps of 33 ms.
                        int part = step / 3;
                        for (int i = 0; i < 3; i++) {
                            currentScene.step(part);
                        }
                    } catch (Throwable e) {
                        new StringBuffer().append("EXU: ").append(e.toString());
                        e.printStackTrace();
                    }
                }
                effectTime += step;
                if (queueTimer >= 0) {
                    queueTimer -= step;
                }
                // Shows the next queued achievement once the 3000 ms gap has passed. Taking the
                // last item, where head equals tail, marks the queue empty by setting queueTail to
                // -1.
                if (queueEnabled && !isPauseState() && queueTimer < 0) {
                    int next = -1;
                    if (!isPauseState()) {
                        next = achievementQueue[queueHead];
                        if (queueTail == queueHead) {
                            queueTail = -1;
                        }
                        queueHead = (queueHead + 1) % achievementQueue.length;
                    }
                    startTransitionEffect(next);
                    queueTimer = 3000;
                }
            }
        }
        // Clears only the bits released since the last tick, after the scene has seen them held.
        clearKeyState(toClear);
        if (flag) {
            flag = false;
        }
    }

    /**
     * Stops sound and clears running, which makes paint skip the scene.
     */
    public final void refresh() {
        soundPlayer.stopCurrent();
        running = false;
    }

    /**
     * Only the first call after the game runs has an effect. It clears keys and the pointer queue,
     * pauses the scene, stops sound, drops the thread reference and sets stopped. Full-screen mode
     * is then switched off and switched on again 300 ms later.
     */
    public final void pause() {
        if (stopped) {
            return;
        }
        clearKeys();
        keyState = 0;
        clearInputEvents();
        if (currentScene != null) {
            currentScene.pause();
        }
        soundPlayer.stopCurrent();
        gameThread = null;
        stopped = true;
        setFullScreenMode(false);
        try {
            Thread.sleep(300L);
        } catch (Exception e) {}
        setFullScreenMode(true);
    }

    /**
     * Resumes the scene and clears all input, including keys queued while paused, then restarts
     * music if music is on.
     */
    public final void resumeRace() {
        if (currentScene != null) {
            currentScene.resume();
        }
        clearKeys();
        keyState = 0;
        clearInputEvents();
        pendingCount = 0;
        stopped = false;
        resumeMusicIfOn();
    }

    public final boolean isStopped() {
        return stopped;
    }

    public final int getCanvasWidth() {
        return getWidth();
    }

    public final int getCanvasHeight() {
        return getHeight();
    }

    /**
     * landscape is true while the display is narrower than tall. Despite the name, that state is
     * what shows the portrait notice and halts tick. The first portrait switch seen runs hide and
     * show and then calls itself once more, with the real display size, which passes neither
     * branch.
     */
    public final void sizeChanged(int width, int height) {
        try {
            if (width < height && !landscape) {
                System.out.println("Inside portrait");
                landscape = true;
                if (portraitSeen) {
                    if (shownOnce) {
                        hideNotify();
                        showNotify();
                        shownOnce = false;
                    } else {
                        showNotify();
                    }
                } else {
                    hideNotify();
                    showNotify();
                    portraitSeen = true;
                    sizeChanged(super.getWidth(), super.getHeight());
                }
            }
            // Back to wider than tall: clears the notice and firstPaint, then runs a hide and a
            // show, which pause the game and restart it.
            if (height < width && landscape) {
                System.out.println("Inside landscape");
                landscape = false;
                firstPaint = false;
                hideNotify();
                showNotify();
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Fills the whole real display black and draws string 17 in white at its centre. It then calls
     * hideNotify from inside paint, which sleeps one second and pauses the game.
     */
    private void drawPortraitNotice(Graphics g) {
        try {
            g.setColor(0);
            g.fillRect(0, 0, super.getWidth(), super.getHeight());
            g.setColor(0);
            g.fillRect(0, 0, super.getWidth(), super.getHeight());
            g.setColor(16777215);
            Platform.resetGraphics(g);
            strings.layoutGlyphs(strings.getText(17), 4, super.getWidth());
            strings.drawLine(4, super.getWidth() / 2, super.getHeight() / 2, 3);
            hideNotify();
            return;
        } catch (Throwable e) {
            return;
        }
    }

    /**
     * Draws the menu when one is open. Otherwise it renders into the offscreen buffer and copies
     * that to the screen, followed by the message lines and, with the debug flag set, two debug
     * strings. It is synchronized with onLoaded.
     */
    public final synchronized void paint(Graphics g) {
        // Until the first landscape paint after start, each paint runs the orientation check again
        // with the real display size.
        if (firstPaint && started) {
            sizeChanged(super.getWidth(), super.getHeight());
            if (landscape) {
                drawPortraitNotice(g);
            } else {
                firstPaint = false;
            }
        }
        boolean menuDrawn;
        if (menuOpen) {
            if (landscape) {
                drawPortraitNotice(g);
            } else {
                menu.paint(g);
                frameShown = false;
            }
            menuDrawn = true;
        } else {
            menuDrawn = false;
        }
        if (menuDrawn) {
            return;
        }
        // The buffer matches the logical size, which never changes, so it is created once.
        if (offscreen == null || offscreen.getWidth() != getWidth() || offscreen.getHeight() != getHeight()) {
            offscreenGraphics = (offscreen = Image.createImage(getWidth(), getHeight())).getGraphics();
        }
        Graphics buffer;
        Platform.resetGraphics(buffer = offscreenGraphics);
        // Before onLoaded, the buffer is filled with color 57.
        if (!started) {
            ModelLoader.setColor(buffer, 57);
            buffer.fillRect(0, 0, getWidth(), getHeight());
        }
        if (currentScene != null && running) {
            try {
                // A display taller than wide gets the rotate notice, drawn into the buffer 20
                // pixels above the centre and copied out; the message lines are skipped for this
                // frame.
                if (super.getWidth() < super.getHeight()) {
                    portraitLayout = true;
                    g.setColor(0);
                    g.fillRect(0, 0, super.getWidth(), super.getHeight());
                    buffer.setColor(0);
                    buffer.fillRect(0, 0, super.getWidth(), super.getHeight());
                    strings.layoutGlyphs(strings.getText(17), 4, super.getWidth());
                    strings.drawLine(4, super.getWidth() / 2, super.getHeight() / 2 - 20, 3);
                    g.drawImage(offscreen, 0, 0, 0);
                    return;
                }
                portraitLayout = false;
                // drawBars runs before the scene paint, so the scene draws over it.
                if (pendingRedraw) {
                    drawBars(buffer, true);
                    pendingRedraw = false;
                }
                if (landscape) {
                    drawPortraitNotice(g);
                } else {
                    currentScene.paint(buffer);
                }
                // The achievement banner is drawn over the scene and animated by effectTime.
                if (effectActive) {
                    hud.drawSprite(buffer, 87, 0, getHeight() >> 1, getWidth(), getHeight(), effectTime);
                }
            } catch (Throwable e) {
                new StringBuffer().append("EXR: ").append(e.toString());
                e.printStackTrace();
            }
        }
        g.drawImage(offscreen, 0, 0, 0);
        frameShown = false;
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Drops the oldest lines until the rest fit in the logical height.
        while (messages.size() * font.getHeight() > getHeight()) {
            messages.removeElementAt(0);
        }
        int y = 0;
        g.setColor(16777215);
        for (int i = 0; i < messages.size(); i++) {
            g.drawString((String) messages.elementAt(i), 0, y, 20);
            y += font.getHeight();
        }
        getWidth();
        // Debug overlay: strings 120 and 121 go into the buffer, which is copied out again so they
        // appear in this frame.
        if (MenuScreen.sDebugFlag && inputPad.getState() != 121) {
            System.out.println("cccccccccccc------------->");
            strings.layoutGlyphs(strings.getText(120), 2, super.getWidth());
            strings.drawLine(2, super.getWidth() >> 1, 8, 17);
            strings.layoutGlyphs(strings.getText(121), 3, 280);
            strings.drawLine(3, super.getWidth() >> 1, 60, 17);
            g.drawImage(offscreen, 0, 0, 0);
            return;
        }
    }

    /**
     * Maps a key code to one bit: digits 0 to 9 give 1 to 512, pound 1024, star 2048, fire 4096,
     * up 8192, down 16384, left 32768, right 65536. The left soft key -6 gives 131072 and the
     * right one -7 gives 262144. Digit codes are matched before game actions, so a digit that is
     * also a game action reports as a digit. Unknown keys give 0.
     */
    private int mapKey(int keyCode) {
        switch (keyCode) {
            case -10:
                return 0;
            case -7:
                return 262144;
            case -6:
                return 131072;
            case KEY_POUND:
                return 1024;
            case KEY_STAR:
                return 2048;
            case KEY_NUM0:
                return 1;
            case KEY_NUM1:
                return 2;
            case KEY_NUM2:
                return 4;
            case KEY_NUM3:
                return 8;
            case KEY_NUM4:
                return 16;
            case KEY_NUM5:
                return 32;
            case KEY_NUM6:
                return 64;
            case KEY_NUM7:
                return 128;
            case KEY_NUM8:
                return 256;
            case KEY_NUM9:
                return 512;
            default:
                switch (getGameAction(keyCode)) {
                    case UP:
                        return 8192;
                    case LEFT:
                        return 32768;
                    case RIGHT:
                        return 65536;
                    case DOWN:
                        return 16384;
                    case FIRE:
                        return 4096;
                    default:
                        return 0;
                }
        }
    }

    /**
     * Only the soft keys -6 and -7 get past the first check, whether they come from the keypad or
     * from the bottom-corner taps in tick. A key is then dropped while the rotate notice is up, in
     * pad states 2 to 6, while the pad is busy, or when eight changes are already queued. With a
     * menu open, the key goes to the menu instead.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode != -6 && keyCode != -7) {
            return;
        }
        if (keyCode == -10) {
            return;
        }
        if (landscape) {
            return;
        }
        boolean blocked;
        switch (inputPad.getState()) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                blocked = true;
                break;
            default:
                blocked = false;
                break;
        }
        if (blocked) {
            return;
        }
        boolean handled;
        if (menuOpen) {
            if (keyCode == -8) {
                handled = true;
            } else {
                menu.handleKey(keyCode);
                handled = true;
            }
        } else {
            handled = false;
        }
        if (handled) {
            return;
        }
        if (inputPad.isBusy()) {
            return;
        }
        int bit;
        if ((bit = mapKey(keyCode)) != 0 && pendingCount < pendingKeys.length) {
            pendingKeys[pendingCount++] = bit;
        }
    }

    /**
     * Queues every mapped release, including those of keys whose press keyPressed dropped; tick
     * then clears a bit that may not be set.
     */
    public final void keyReleased(int keyCode) {
        int bit;
        if ((bit = mapKey(keyCode)) != 0 && pendingCount < pendingKeys.length) {
            pendingKeys[pendingCount++] = -bit;
        }
    }

    public final void clearKeyState(int mask) {
        keyState &= ~mask;
    }

    /**
     * Clears the soft-key flags and only bit 524288 of keyState. Callers that need every key
     * released also set keyState to 0.
     */
    public final void clearKeys() {
        keyStateFlags = 0;
        clearKeyState(524288);
    }

    /**
     * Writes value into out in decimal, scanning divisors from 10^9 down and skipping leading
     * zeros. With grouped set, string 3 is appended after the digit at the billions, millions and
     * thousands places, so 1234567 gives 1, separator, 234, separator, 567. A negative value gets
     * a '-' before its first digit, and 0 gives "0". out ends at exactly the written length.
     */
    public final void formatNumber(int value, boolean grouped, TextBuffer out) {
        TextBuffer separator = strings.getText(3);
        boolean negative;
        if (negative = value < 0) {
            value = -value;
        }
        int length = 0;
        if (value == 0) {
            out.setCharAt(0, '0');
            length = 1;
        } else {
            boolean digitsStarted = false;
            for (int divisor = 1000000000; divisor > 0; divisor /= 10) {
                int digit;
                if ((digit = value / divisor) != 0 || digitsStarted) {
                    if (negative && !digitsStarted) {
                        out.setCharAt(0, '-');
                        length++;
                    }
                    digitsStarted = true;
                    out.setCharAt(length, (char) (digit + 48));
                    length++;
                    // A separator may be longer than one character, so the length is read back
                    // from out after appending it.
                    if (grouped && (divisor == 1000000000 || divisor == 1000000 || divisor == 1000)) {
                        out.setLength(length);
                        out.append(separator);
                        length = out.length();
                    }
                }
                value -= digit * divisor;
            }
        }
        out.setLength(length);
    }

    /**
     * Formats millis as [hh:]mm, string 2, ss and, for decimals above 0, string 4 followed by the
     * first decimals digits of the milliseconds, at most 3. Each time field is padded to two
     * digits. For 83456 ms with 2 decimals: minutes 1, seconds 23, fraction 456 / 10 = 45, giving
     * 01, 23 and 45 joined by those strings. Hours are not wrapped, and a negative time gets a
     * leading '-'.
     */
    public final void formatTime(int millis, int decimals, TextBuffer out) {
        boolean negative = false;
        if (millis < 0) {
            millis = -millis;
            negative = true;
        }
        int totalSeconds;
        int totalMinutes;
        int hours = (totalMinutes = (totalSeconds = millis / 1000) / 60) / 60;
        int fraction = millis % 1000;
        int seconds = totalSeconds % 60;
        int minutes = totalMinutes % 60;
        int digits = decimals <= 3 ? decimals : 3;
        int divisor = 1000;
        for (int i = 0; i < digits; i++) {
            divisor /= 10;
        }
        int fractionDigits = fraction / divisor;
        TextBuffer scratch = strings.newBuffer();
        out.setLength(0);
        if (negative) {
            out.setCharAt(0, '-');
            out.setLength(1);
        }
        if (hours > 0) {
            formatNumber(hours, false, scratch);
            if (scratch.length() == 1) {
                out.setCharAt(out.length(), '0');
                out.setLength(out.length() + 1);
            }
            out.append(scratch);
            out.setCharAt(out.length(), ':');
            out.setLength(out.length() + 1);
        }
        formatNumber(minutes, false, scratch);
        if (scratch.length() == 1) {
            out.setCharAt(out.length(), '0');
            out.setLength(out.length() + 1);
        }
        out.append(scratch);
        out.append(strings.getText(2));
        formatNumber(seconds, false, scratch);
        if (scratch.length() == 1) {
            out.setCharAt(out.length(), '0');
            out.setLength(out.length() + 1);
        }
        out.append(scratch);
        if (digits > 0) {
            formatNumber(fractionDigits, false, scratch);
            out.append(strings.getText(4));
            int written;
            // Leading zeros of the fraction: 83005 ms with 2 decimals gives 5 / 10 = 0, written as
            // 00.
            if ((written = scratch.length()) < digits) {
                int padding;
                for (padding = 0; padding + written < digits; padding++) {
                    out.setCharAt(out.length() + padding, '0');
                }
                out.setLength(out.length() + padding);
            }
            out.append(scratch);
        }
    }

    /**
     * -1 means no recorded time. In that case the label string 6 is set through strings.appendBuffer,
     * and out is left untouched.
     */
    public final void formatLabel(int millis, TextBuffer out) {
        if (millis == -1) {
            strings.appendBuffer(6);
            return;
        }
        formatTime(millis, 1, out);
    }

    /**
     * Whole part of a 16.16 value times 1000, so seconds become milliseconds and the fraction is
     * dropped: 10.5, stored as 688128, gives 10000.
     */
    private static int scaleFixed(int value) {
        return (value >> 16) * 1000;
    }

    /**
     * Formats value with grouping, strips its '-', fills the number into template string 5, and
     * puts the '-' back in front of the whole result. For -1500 the template receives 1,
     * separator, 500, and out becomes '-' followed by the filled template.
     */
    public final void appendValue(int value, TextBuffer out) {
        formatNumber(value, true, out);
        boolean negative;
        if (negative = value < 0) {
            int length = out.length();
            for (int i = 0; i < length - 1; i++) {
                out.setCharAt(i, out.charAt(i + 1));
            }
            out.setLength(length - 1);
        }
        TextBuffer formatted = strings.getText(5).substitute(out);
        out.setLength(0);
        if (negative) {
            out.setCharAt(0, '-');
            out.setLength(1);
        }
        out.append(formatted);
    }

    /**
     * Five marks, for bits 0 to 4: '*' or '+' for bits 0 to 2, then '_' or '^' for bits 3 and 4.
     * Value 5 gives *+*^^.
     */
    public static void appendBits(byte value, TextBuffer out) {
        appendBitsLow(value, out);
        for (int bit = 8; bit < 32; bit <<= 1) {
            if ((bit & value) != 0) {
                out.append(TEXT_UNDERSCORE);
            } else {
                out.append(TEXT_CARET);
            }
        }
    }

    /**
     * Marks for bits 0 to 2 only.
     */
    public static void appendBitsLow(byte value, TextBuffer out) {
        for (int bit = 1; bit < 8; bit <<= 1) {
            if ((bit & value) != 0) {
                out.append(TEXT_STAR);
            } else {
                out.append(TEXT_PLUS);
            }
        }
    }

    /**
     * Four segments: filled full ones, then one partial when partial is set and there is room,
     * then empty ones. filled 2 with partial gives }}|{. A filled count above 4 writes that many
     * full segments and no empty ones.
     */
    public final void formatGauge(int filled, int unused, boolean partial, TextBuffer out) {
        out.setLength(0);
        for (int i = 0; i < filled; i++) {
            out.append(braceClose);
        }
        if (partial && filled < 4) {
            out.append(bar);
            filled++;
        }
        for (int i = filled; i < 4; i++) {
            out.append(braceOpen);
        }
    }

    /**
     * Darkens the whole logical screen by drawing grey 0x444444 through the shared overlay with
     * MODULATE blending.
     */
    public final void drawBars(Graphics g, boolean unused) {
        int height = getHeight();
        overlay.setSize(getWidth(), height);
        overlay.setAlpha(CompositingMode.MODULATE);
        overlay.setColor(4473924);
        overlay.draw(g);
    }

    /**
     * Builds a grey by copying level into all three channels, so level 128 gives 0x808080, and
     * draws it over the screen with MODULATE blending.
     */
    public final void drawFade(Graphics g, int level) {
        int color = level | level << 8 | level << 16;
        overlay.setSize(getWidth(), getHeight());
        overlay.setAlpha(CompositingMode.MODULATE);
        overlay.setColor(color);
        overlay.draw(g);
    }

    /**
     * Draws color over a width by height area with ALPHA_ADD blending. The method is static, so
     * callers pass the size.
     */
    public static void drawTint(Graphics g, int color, int width, int height) {
        overlay.setAlpha(CompositingMode.ALPHA_ADD);
        overlay.setSize(width, height);
        overlay.setColor(color);
        overlay.draw(g);
    }

    /**
     * Builds the backdrop once per scene. Image 8 is copied with every pixel's alpha forced to
     * 0x7f, about half opacity, and wrapped as an RGBA texture quad drawn with ALPHA_ADD at the
     * logical size.
     */
    public final void loadBackdrop() {
        if (backdrop == null) {
            Image image;
            int width = (image = RenderContext.loadImage(8)).getWidth();
            int height = image.getHeight();
            int[] pixels = new int[width * height];
            image.getRGB(pixels, 0, width, 0, 0, width, height);
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = pixels[i] & 0xffffff | 0x7f000000;
            }
            Image translucent = Image.createRGBImage(pixels, width, height, true);
            OverlayRenderer result;
            (result = new OverlayRenderer(new Image2D(Image2D.RGBA, translucent))).setAlpha(CompositingMode.ALPHA_ADD);
            result.setSize(getWidth(), getHeight());
            backdrop = result;
        }
    }

    /**
     * backdrop must have been built by loadBackdrop since the last scene change, or this throws
     * NullPointerException.
     */
    public final void renderScene(Graphics3D g3d) {
        g3d.render(backdrop.world);
    }

    public final void setPendingRedraw() {
        pendingRedraw = true;
    }

    public final void setInputLocked(boolean locked) {
        if (locked) {
            flag = false;
            return;
        }
        flag = true;
    }

    public final BaseScene getCurrentScene() {
        return currentScene;
    }

    /**
     * Static, so any class can request a switch. tick applies it the next time it runs with time
     * passed and no open menu; a second request before then replaces the first.
     */
    public static void setPendingScene(int sceneType, int sceneArg) {
        pendingSceneType = sceneType;
        pendingSceneArg = sceneArg;
    }

    /**
     * Uniform over min to max, both included: randomRange(3, 5) adds 0, 1 or 2 to 3. max must be
     * at least min, or Random.nextInt throws.
     */
    public final int randomRange(int min, int max) {
        return min + random.nextInt(max + 1 - min);
    }

    /**
     * 0 to 99, both included.
     */
    public final int randomPercent() {
        return randomRange(0, 99);
    }

    public final void resumeMusicIfOn() {
        if (musicOn) {
            soundPlayer.resume();
        }
    }

    public static boolean isMusicOn() {
        return musicOn;
    }

    /**
     * Resumes or stops the player at once, then saves the settings.
     */
    public final void setMusicOn(boolean on) {
        musicOn = on;
        if (on) {
            resumeMusicIfOn();
        } else {
            soundPlayer.stopCurrent();
        }
        saveSettings();
    }

    public final boolean isUnlocked(int index) {
        return unlocked[index];
    }

    public final void clearUnlocked(int index) {
        unlocked[index] = false;
    }

    /**
     * Cycles soundMode through 0, 1 and 2, wrapping in both directions. Mode 0 turns sound off.
     * Mode 1 turns it on and replays the music slot, or plays effect 4 once if none is
     * selected. Mode 2 turns it on in effects mode. Each choice is saved.
     */
    public final void cycleSoundMode(boolean forward) {
        int delta = forward ? 1 : -1;
        soundMode += delta;
        // Wraps backwards as well: stepping back from 0 gives -1, which becomes 2.
        if (soundMode < 0) {
            soundMode += 3;
        }
        soundMode %= 3;
        switch (soundMode) {
            case 0:
                soundOn = false;
                soundPlayer.setEnabled(soundOn);
                effectsMode = false;
                musicPending = false;
                unloadSound(4);
                loadSound(4);
                soundMode = 0;
                saveSettings();
                return;
            case 1:
                soundOn = true;
                soundPlayer.setEnabled(soundOn);
                if (musicSlot == -1) {
                    effectsMode = true;
                    playEffect(4, true);
                    effectsMode = false;
                } else {
                    effectsMode = false;
                    musicPending = false;
                    playMusic(musicSlot);
                }
                soundMode = 1;
                saveSettings();
                return;
            case 2:
                soundOn = true;
                soundPlayer.setEnabled(soundOn);
                effectsMode = true;
                musicPending = false;
                playEffect(4, true);
                soundMode = 2;
                saveSettings();
                break;
            default:
                break;
        }
    }

    /**
     * Skips ids whose SoundResources.ids entry is -1; id must lie within that array.
     */
    public final void loadSound(int id) {
        if (SoundResources.ids[id] != -1) {
            soundPlayer.load(id);
        }
    }

    public final void unloadSound(int id) {
        if (SoundResources.ids[id] != -1) {
            soundPlayer.unload(id);
        }
    }

    public final void playEffect(int id) {
        playEffect(id, false);
    }

    /**
     * Does nothing unless effectsMode is set and SoundResources.ids has a non-negative entry for id.
     * once picks player mode 0, otherwise 1.
     */
    public final void playEffect(int id, boolean once) {
        if (SoundResources.ids.length > id && SoundResources.ids[id] >= 0 && effectsMode) {
            soundPlayer.setGain(1);
            soundPlayer.setMode(once ? 0 : 1);
            soundPlayer.playSound(id);
            idleTicks = 0;
        }
    }

    /**
     * A slot that is already pending is not started again, and a new slot releases the previous
     * one first. With musicPending set for the same slot, or with
     * effectsMode set, the call returns right after storing the slot.
     */
    public final void playMusic(int slot) {
        int previous = this.musicSlot;
        this.musicSlot = slot;
        if (musicPending && slot == previous || effectsMode) {
            return;
        }
        if (previous != slot && previous != -1) {
            soundPlayer.stopSound(previous);
        }
        // -1 only records that no music is chosen, after the previous slot was released, and
        // resets the gain.
        if (slot == -1) {
            soundPlayer.setGain(1);
            return;
        }
        // A slot outside SoundResources.ids always starts. A slot inside it starts only when its
        // entry is non-negative and sound is on.
        if (SoundResources.ids.length <= slot || SoundResources.ids[slot] >= 0 && soundOn) {
            soundPlayer.setGain(-1);
            soundPlayer.setMode(0);
            soundPlayer.playSound(slot);
            musicPending = true;
        }
    }

    public final void stopMusic() {
        stopMusic(false);
    }

    /**
     * Without force, does nothing unless playMusic has started a slot; with force it always clears
     * musicPending. In both cases a set slot is stopped and forgotten.
     */
    public final void stopMusic(boolean force) {
        if (!force && !musicPending) {
            return;
        }
        musicPending = false;
        if (musicSlot != -1) {
            soundPlayer.stopSound(musicSlot);
            musicSlot = -1;
        }
    }

    /**
     * For each resourceFlags pair whose mask shares a bit with mask, sleeps 16 ms and runs garbage
     * collection, over and over, until ModelLoader reports the resource ready. There is no time
     * limit, so the calling thread blocks for as long as the resource stays unready.
     */
    private void setFlagsAll(long mask) {
        RenderContext context = this.renderContext;
        for (int i = 0; resourceFlags[i << 1] != -1L; i++) {
            if ((resourceFlags[(i << 1) + 1] & mask) != 0L) {
                int id = (int) resourceFlags[i << 1];
                for (boolean ready = ModelLoader.isReady(context, id); !ready; ready = ModelLoader.isReady(context, id)) {
                    try {
                        Thread.sleep(16L);
                        System.gc();
                    } catch (InterruptedException e) {}
                }
            }
        }
    }

    /**
     * Releases each resource whose mask shares a bit with mask; the second argument is not read.
     */
    public static void clearFlagsAll(long mask, int unused) {
        for (int i = 0; resourceFlags[i << 1] != -1L; i++) {
            if ((resourceFlags[(i << 1) + 1] & mask) != 0L) {
                ModelLoader.release((int) resourceFlags[i << 1], 0);
            }
        }
    }

    private void loadImages() {
        partIcons = new Image[tileIds.length];
        for (int i = 0; i < partIcons.length; i++) {
            partIcons[i] = RenderContext.loadImage(tileIds[i]);
        }
    }

    /**
     * Shows each HUD element whose keyActions mask shares a bit with mask; for mask 2 that is
     * every pair marked 2, 34 or 6.
     */
    public final void showHudItems(int mask) {
        for (int i = 0; keyActions[i] != -1; i += 2) {
            if ((keyActions[i + 1] & mask) != 0) {
                hud.show(keyActions[i]);
            }
        }
    }

    /**
     * Matches the same way as showHudItems. The mask 14 used on a scene change shares a bit with
     * every mask in the table, so it hides every listed element.
     */
    public final void hideHudItems(int mask) {
        for (int i = 0; keyActions[i] != -1; i += 2) {
            if ((keyActions[i + 1] & mask) != 0) {
                hud.hide(keyActions[i]);
            }
        }
    }

    /**
     * Sets every entry to false, whatever the second argument is.
     */
    public static final void fillBoolean(boolean[] values, boolean unused) {
        for (int i = 0; i < values.length; i++) {
            values[i] = false;
        }
    }

    /**
     * Sets every entry to the low 8 bits of value.
     */
    public static final void fillBytes(byte[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            values[i] = (byte) value;
        }
    }

    /**
     * Sets every entry to -1, whatever the second argument is.
     */
    public static final void fillShorts(short[] values, int unused) {
        for (int i = 0; i < values.length; i++) {
            values[i] = -1;
        }
    }

    public static final void fillInts(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            values[i] = value;
        }
    }

    public static final int indexOfShort(int value, short[] values) {
        return indexOfShort(value, values, 0);
    }

    public static final int indexOfByte(int value, byte[] values) {
        return indexOfByte(value, values, 0);
    }

    /**
     * First index at or after start that holds value, or -1.
     */
    public static final int indexOfShort(int value, short[] values, int start) {
        for (; start < values.length; start++) {
            if (values[start] == value) {
                return start;
            }
        }
        return -1;
    }

    public static final int indexOfByte(int value, byte[] values, int start) {
        for (; start < values.length; start++) {
            if (values[start] == value) {
                return start;
            }
        }
        return -1;
    }

    public static final int countByte(int value, byte[] values) {
        int count = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                count++;
            }
        }
        return count;
    }

    /**
     * null is returned as null; otherwise a new array with the same entries.
     */
    private static int[] copyInts(int[] values) {
        if (values == null) {
            return null;
        }
        int[] copy = new int[values.length];
        System.arraycopy(values, 0, copy, 0, values.length);
        return copy;
    }

    public static TextBuffer getProfileName() {
        return playerName;
    }

    public static void setProfileName(TextBuffer name) {
        playerName = TextLayout.stringToBuffer(name.toString());
    }

    /**
     * Sets nameSet, which isBusy reports and the progress record stores.
     */
    public static void resetRecords() {
        nameSet = true;
    }

    public static boolean isBusy() {
        return nameSet;
    }

    /**
     * Defaults: sound off; music, effects and the vibrationOn flag on; difficulty 0; language -1,
     * so onLoaded falls back to language 0. Nothing is saved here.
     */
    private void resetSettings() {
        soundOn = false;
        musicOn = true;
        sfxOn = true;
        vibrationOn = true;
        difficulty = 0;
        languageId = -1;
    }

    /**
     * Resets all progress to a new game. The table arrays are only allocated the first time and
     * are refilled after that. Because the sizes come from partIds and eventCount, the tables must
     * already be loaded. Ends with the starting car 0 bought through buyCar, so money goes from
     * 45000 less car 0's price to exactly 45000 afterwards.
     */
    public final void loadProgress() {
        // Online and statistics state are reset together with the progress.
        OnlineClient.clear();
        Stats.init();
        int count = partIds.length;
        if (unlocked == null) {
            unlocked = new boolean[7];
        }
        for (byte i = 0; i < 7; i++) {
            unlocked[i] = false;
        }
        hasSave = false;
        bits = 0;
        tutorialDone = true;
        mapIndex = 0;
        lastStatus = 0;
        wins = 0;
        losses = 0;
        activeCar = 0;
        // Computing nextEvent needs the part and track tables already loaded.
        nextEvent = getCarPrice(0) + gearFor(0, 3, 1) + 5000;
        if (bestTimeMs == null) {
            bestTimeMs = new int[eventCount];
        }
        fillInts(bestTimeMs, 0);
        if (bestDist == null) {
            bestDist = new int[eventCount];
        }
        fillInts(bestDist, 0);
        if (rankList == null) {
            rankList = new byte[eventCount];
        }
        fillBytes(rankList, 0);
        if (maxSpeed == null) {
            maxSpeed = new int[eventCount];
        }
        fillInts(maxSpeed, 0);
        if (maxScore == null) {
            maxScore = new int[eventCount];
        }
        fillInts(maxScore, 0);
        boughtMask = 0;
        ownedMask = 1;
        if (flags == null) {
            flags = new byte[eventCount];
        }
        fillBytes(flags, 0);
        if (recentScores == null) {
            recentScores = new int[5];
        }
        fillInts(recentScores, 0);
        if (recentFlags == null) {
            recentFlags = new byte[5];
        }
        fillBytes(recentFlags, 0);
        lastSeed = 0;
        if (unlockedList == null) {
            unlockedList = new byte[count];
        }
        if (ownedList == null) {
            ownedList = new byte[count];
        }
        // No car is owned and every car is available: unlockedList is all -1 and ownedList is 0,
        // 1, 2 and so on.
        for (byte i = 0; i < count; i++) {
            unlockedList[i] = -1;
            ownedList[i] = i;
        }
        ownedCount = 0;
        if (upgradeLevels == null) {
            upgradeLevels = new byte[count][5];
        }
        for (int i = 0; i < count; i++) {
            fillBytes(upgradeLevels[i], 0);
        }
        // The starting loadout takes items 0, 1 and 2.
        fillInts(loadout, -1);
        loadout[0] = 0;
        loadout[1] = 1;
        loadout[2] = 2;
        nameSet = false;
        // The derived stats and the owned-event snapshot are recomputed from the cleared data, and
        // achievements are cleared before buyCar can trigger any.
        computeStats();
        computeBits();
        resetActions();
        // buyCar charges car 0's price, marks it owned and queues its message. The next lines
        // then reset undoCount and money, so the new game starts with 45000 and no pending
        // message.
        buyCar((byte) 0);
        undoCount = 0;
        money = 45000;
        displayedMoney = 45000;
        targetMoney = 45000;
        playerName = new TextBuffer();
        nameConfirmed = false;
    }

    /**
     * The progress record is compressed through OnlineClient. It is accepted only if the version is
     * 163 and the stored event count matches the current table; otherwise everything is reset and
     * rewritten. Any read error resets to a new game without writing. The field order must match
     * saveProgressNow exactly.
     */
    private void loadSaveData() {
        RecordStore store = null;
        ByteArrayInputStream byteStream = null;
        DataInputStream dataStream = null;
        try {
            byte[] data = OnlineClient.inflate((store = RecordStore.openRecordStore("nfs10dat", false)).getRecord(1));
            byteStream = new ByteArrayInputStream(data);
            int version = (dataStream = new DataInputStream(byteStream)).readInt();
            byte storedEventCount = dataStream.readByte();
            // The event count check rejects a record written for a different event table, since
            // every per-event loop below depends on that count.
            if (version == 163 && storedEventCount == eventCount) {
                hasSave = dataStream.readBoolean();
                bits = dataStream.readByte();
                tutorialDone = dataStream.readBoolean();
                mapIndex = dataStream.readByte();
                lastStatus = dataStream.readByte();
                wins = dataStream.readByte();
                losses = dataStream.readByte();
                nameSet = dataStream.readBoolean();
                activeCar = dataStream.readByte();
                int count = partIds.length;
                ownedCount = 0;
                // ownedCount and ownedList are not stored; they are rebuilt from the owned cars
                // read here.
                for (byte i = 0; i < count; i++) {
                    unlockedList[i] = dataStream.readByte();
                    if (unlockedList[i] != -1) {
                        ownedCount++;
                        removeByte(ownedList, unlockedList[i]);
                    }
                }
                nextEvent = dataStream.readInt();
                for (int i = 0; i < count; i++) {
                    for (int j = 0; j < 5; j++) {
                        upgradeLevels[i][j] = dataStream.readByte();
                    }
                }
                boughtMask = dataStream.readInt();
                ownedMask = dataStream.readInt();
                for (int i = 0; i < eventCount; i++) {
                    flags[i] = dataStream.readByte();
                }
                for (int i = 0; i < 5; i++) {
                    recentScores[i] = dataStream.readInt();
                }
                for (int i = 0; i < 5; i++) {
                    recentFlags[i] = dataStream.readByte();
                }
                lastSeed = dataStream.readInt();
                for (int i = 0; i < eventCount; i++) {
                    bestTimeMs[i] = dataStream.readInt();
                    bestDist[i] = dataStream.readInt();
                    rankList[i] = dataStream.readByte();
                    maxSpeed[i] = dataStream.readInt();
                    maxScore[i] = dataStream.readInt();
                }
                // The balance and both eased display amounts start out equal, so nothing animates
                // on load.
                int storedMoney = dataStream.readInt();
                money = storedMoney;
                displayedMoney = storedMoney;
                targetMoney = storedMoney;
                achievementMask = dataStream.readInt();
                for (int i = 0; i < 11; i++) {
                    achievementValues[i] = dataStream.readInt();
                }
                for (int i = 0; i < loadout.length; i++) {
                    loadout[i] = dataStream.readShort();
                }
                // Derived state is recomputed after the recent entries and ownedMask have been
                // restored.
                computeStats();
                computeBits();
                playerName = strings.createText(dataStream.readUTF());
                nameConfirmed = dataStream.readBoolean();
                // OnlineClient and Stats read their own sections from the end of the record, in
                // the same order they were written.
                OnlineClient.readRecords(dataStream);
                Stats.read(dataStream);
            } else {
                // Version or event count mismatch: a new game is set up and written out at once.
                loadProgress();
                saveProgressNow();
            }
        } catch (RecordStoreNotFoundException e) {
            // No record yet: a new game, which is not written until something saves.
            loadProgress();
        } catch (Exception e) {
            // A corrupt or short record also gives a new game; loadProgress overwrites any fields
            // read before the failure.
            loadProgress();
        }
        try {
            dataStream.close();
        } catch (Exception e) {}
        try {
            byteStream.close();
        } catch (Exception e) {}
        if (store != null) {
            try {
                store.closeRecordStore();
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Writes the settings in the layout the constructor reads, into record 1, which is added when
     * the store is empty and replaced otherwise. Returns false if writing or any close failed.
     */
    public final boolean saveSettings() {
        boolean failed = false;
        RecordStore store = null;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        try {
            dataStream.writeInt(163);
            dataStream.writeBoolean(soundOn);
            dataStream.writeBoolean(musicOn);
            dataStream.writeBoolean(sfxOn);
            dataStream.writeBoolean(vibrationOn);
            dataStream.writeByte(difficulty);
            dataStream.writeByte(languageId);
            byte[] data = byteStream.toByteArray();
            if ((store = RecordStore.openRecordStore("nfs10set", true)).getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            failed = true;
        }
        try {
            dataStream.close();
        } catch (Exception e) {
            failed = true;
        }
        try {
            byteStream.close();
        } catch (Exception e) {
            failed = true;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                failed = true;
            }
        }
        if (!failed) {
            return true;
        }
        return false;
    }

    /**
     * Writes the full progress record. The field order is the format read by loadSaveData, so any
     * change must be made in both places and the version 163 must change with it. The data is
     * compressed through OnlineClient before storing.
     */
    public final boolean saveProgressNow() {
        boolean failed = false;
        RecordStore store = null;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        try {
            int count = partIds.length;
            dataStream.writeInt(163);
            dataStream.writeByte(eventCount);
            dataStream.writeBoolean(hasSave);
            dataStream.writeByte(bits);
            dataStream.writeBoolean(tutorialDone);
            dataStream.writeByte(mapIndex);
            dataStream.writeByte(lastStatus);
            dataStream.writeByte(wins);
            dataStream.writeByte(losses);
            dataStream.writeBoolean(nameSet);
            dataStream.writeByte(activeCar);
            for (int i = 0; i < count; i++) {
                dataStream.writeByte(unlockedList[i]);
            }
            dataStream.writeInt(nextEvent);
            for (int i = 0; i < count; i++) {
                for (int j = 0; j < 5; j++) {
                    dataStream.writeByte(upgradeLevels[i][j]);
                }
            }
            dataStream.writeInt(boughtMask);
            dataStream.writeInt(ownedMask);
            for (int i = 0; i < eventCount; i++) {
                dataStream.writeByte(flags[i]);
            }
            for (int i = 0; i < 5; i++) {
                dataStream.writeInt(recentScores[i]);
            }
            for (int i = 0; i < 5; i++) {
                dataStream.writeByte(recentFlags[i]);
            }
            dataStream.writeInt(lastSeed);
            for (int i = 0; i < eventCount; i++) {
                dataStream.writeInt(bestTimeMs[i]);
                dataStream.writeInt(bestDist[i]);
                dataStream.writeByte(rankList[i]);
                dataStream.writeInt(maxSpeed[i]);
                dataStream.writeInt(maxScore[i]);
            }
            dataStream.writeInt(money);
            dataStream.writeInt(achievementMask);
            for (int i = 0; i < 11; i++) {
                dataStream.writeInt(achievementValues[i]);
            }
            for (int i = 0; i < loadout.length; i++) {
                dataStream.writeShort(loadout[i]);
            }
            dataStream.writeUTF(playerName.toString());
            dataStream.writeBoolean(nameConfirmed);
            OnlineClient.writeRecords(dataStream);
            Stats.write(dataStream);
            byte[] data = OnlineClient.deflate(byteStream.toByteArray());
            // Record 1 is added on the first save and overwritten after that.
            if ((store = RecordStore.openRecordStore("nfs10dat", true)).getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            failed = true;
        }
        try {
            dataStream.close();
        } catch (Exception e) {
            failed = true;
        }
        try {
            byteStream.close();
        } catch (Exception e) {
            failed = true;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                failed = true;
            }
        }
        if (!failed) {
            return true;
        }
        return false;
    }

    /**
     * Writes the part of progress that can be merged: both event masks, the event count, the
     * per-event flags, then for each event its time, distance, rank, top speed and best score.
     * readRecords reads this layout.
     */
    public final void writeRecords(DataOutputStream stream) {
        try {
            stream.writeInt(boughtMask);
            stream.writeInt(ownedMask);
            stream.writeInt(eventCount);
            for (int i = 0; i < eventCount; i++) {
                stream.writeByte(flags[i]);
            }
            for (int i = 0; i < eventCount; i++) {
                stream.writeInt(bestTimeMs[i]);
                stream.writeInt(bestDist[i]);
                stream.writeByte(rankList[i]);
                stream.writeInt(maxSpeed[i]);
                stream.writeInt(maxScore[i]);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Merges another copy of the records into this one instead of replacing it. Masks and flags
     * are OR-ed, times and distances keep the lower non-zero value, ranks the higher one, and
     * speed and score the larger one. Entries beyond the local eventCount are still read so the
     * stream stays aligned.
     */
    public final void readRecords(DataInputStream stream) {
        try {
            boughtMask |= stream.readInt();
            ownedMask |= stream.readInt();
            int count = stream.readInt();
            for (int i = 0; i < count; i++) {
                byte value = stream.readByte();
                if (i < eventCount) {
                    flags[i] |= value;
                }
            }
            for (int i = 0; i < count; i++) {
                int time = stream.readInt();
                int dist = stream.readInt();
                byte rank = stream.readByte();
                int speed = stream.readInt();
                int score = stream.readInt();
                if (i < eventCount) {
                    // A local time of 0 or less counts as none: with 0 stored, 65000 is taken;
                    // with 60000 stored, 65000 is ignored.
                    if (time > 0 && (bestTimeMs[i] <= 0 || time < bestTimeMs[i])) {
                        bestTimeMs[i] = time;
                    }
                    if (dist != 0 && (bestDist[i] == 0 || dist < bestDist[i])) {
                        bestDist[i] = dist;
                    }
                    // A stored rank of 0 takes any incoming rank, including -1.
                    if (rankList[i] == 0 || rank > rankList[i]) {
                        rankList[i] = rank;
                    }
                    if (maxSpeed[i] < speed) {
                        maxSpeed[i] = speed;
                    }
                    if (maxScore[i] < score) {
                        maxScore[i] = score;
                    }
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Writes the earned achievement mask, the counter count 11 and the counters; readExtra reads
     * this layout.
     */
    public final void writeExtra(DataOutputStream stream) {
        try {
            stream.writeInt(achievementMask);
            stream.writeByte(11);
            for (int i = 0; i < 11; i++) {
                stream.writeInt(achievementValues[i]);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * OR-s in the earned mask and keeps the larger value of each counter. Counters beyond the
     * local 11 are read and dropped.
     */
    public final void readExtra(DataInputStream stream) {
        try {
            achievementMask |= stream.readInt();
            byte count = stream.readByte();
            for (int i = 0; i < count; i++) {
                int value = stream.readInt();
                if (i < 11 && achievementValues[i] < value) {
                    achievementValues[i] = value;
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public final int getLanguageId() {
        return languageId;
    }

    /**
     * Saves the settings at once.
     */
    public final void setLanguageId(int id) {
        this.languageId = id;
        saveSettings();
    }

    /**
     * Opens stream 115 twice: first to read the row count and size the arrays, then again from the
     * start to parse the rows. Each row is an id, a column count and that many speed and gear int
     * pairs. Any exception leaves speedTables and gearTables as they were, which is null on first
     * load.
     */
    private void loadTrackTables() {
        try {
            InputStream stream = renderContext.openStream(115);
            DataInputStream countStream;
            byte count = (countStream = new DataInputStream(stream)).readByte();
            countStream.close();
            System.gc();
            short[] ids = new short[count];
            int[][] speeds = new int[count][];
            int[][] gears = new int[count][];
            InputStream dataStream = renderContext.openStream(115);
            DataInputStream input;
            byte rows = (input = new DataInputStream(dataStream)).readByte();
            for (int i = 0; i < rows; i++) {
                ids[i] = input.readShort();
                byte columns = input.readByte();
                speeds[i] = new int[columns];
                gears[i] = new int[columns];
                for (int j = 0; j < columns; j++) {
                    speeds[i][j] = input.readInt();
                    gears[i][j] = input.readInt();
                }
            }
            speedTables = speeds;
            gearTables = gears;
            input.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Upgrade level of car in slot.
     */
    public static byte getDataByte(int car, int slot) {
        return upgradeLevels[car][slot];
    }

    /**
     * Cost of upgrade level level in table table for car: the table's entry at level - 1, scaled
     * by the car's cost factor from partWeights. level must be at least 1.
     */
    public final int gearFor(int car, int table, int level) {
        return FixedMath.mul(speedTables[table][level - 1], partWeights[car]);
    }

    /**
     * This and the next five check whether a bonus item (4, 2, 0, 5, 1 or 3; see tileIds) is in the
     * committed loadout. In game mode 1 they are always false.
     */
    public final boolean hasRam() {
        if (gameMode == 1) {
            return false;
        }
        if (loadoutIn[0] != 4 && loadoutIn[1] != 4 && loadoutIn[2] != 4) {
            return false;
        }
        return true;
    }

    public final boolean hasSuperGrip() {
        if (gameMode == 1) {
            return false;
        }
        if (loadoutIn[0] != 2 && loadoutIn[1] != 2 && loadoutIn[2] != 2) {
            return false;
        }
        return true;
    }

    public final boolean hasSpeedFreak() {
        if (gameMode == 1) {
            return false;
        }
        if (loadoutIn[0] != 0 && loadoutIn[1] != 0 && loadoutIn[2] != 0) {
            return false;
        }
        return true;
    }

    public final boolean hasOffroad() {
        if (gameMode == 1) {
            return false;
        }
        if (loadoutIn[0] != 5 && loadoutIn[1] != 5 && loadoutIn[2] != 5) {
            return false;
        }
        return true;
    }

    public final boolean hasFullThrottle() {
        if (gameMode == 1) {
            return false;
        }
        if (loadoutIn[0] != 1 && loadoutIn[1] != 1 && loadoutIn[2] != 1) {
            return false;
        }
        return true;
    }

    public final boolean hasMultiplier() {
        if (gameMode == 1) {
            return false;
        }
        if (loadoutIn[0] != 3 && loadoutIn[1] != 3 && loadoutIn[2] != 3) {
            return false;
        }
        return true;
    }

    /**
     * The item in committed loadout slot index, or -1 for an empty slot.
     */
    public final int getTrackPath(int index) {
        return loadoutIn[index];
    }

    /**
     * Adds up the loadout's costs through OnlineClient.getCost. With commit it deducts them from
     * the balance and snaps the shown amounts. In every case it copies loadout into loadoutIn,
     * which the has* checks read.
     */
    public final void applyLoadout(boolean commit) {
        int remaining = money;
        for (int i = 0; i < 3; i++) {
            int item;
            if ((item = loadout[i]) != -1) {
                remaining -= OnlineClient.getCost(item, 3, MenuScreen.sPrices[item]);
            }
        }
        if (commit) {
            money = remaining;
            OnlineClient.flush();
            cancelPending();
        }
        for (int i = 0; i < 3; i++) {
            loadoutIn[i] = loadout[i];
        }
    }

    public final void setSlotValue(int index, int item) {
        loadout[index] = item;
    }

    /**
     * Checks whether item is in the edited loadout, not in the committed copy.
     */
    public final boolean hasPartBadge(int item) {
        int index = loadout.length;
        while (--index >= 0) {
            if (loadout[index] == item) {
                return true;
            }
        }
        return false;
    }

    public final int getEquipped(int index) {
        return loadout[index];
    }

    public static boolean isSfxOn() {
        return sfxOn;
    }

    /**
     * Returns vibrationOn; describeField and scaleByMode use it to choose units.
     */
    public static boolean isMetric() {
        return vibrationOn;
    }

    public final void setSfxOn(boolean on) {
        sfxOn = on;
        saveSettings();
    }

    public final void setVibrationOn(boolean on) {
        vibrationOn = on;
        saveSettings();
    }

    public static boolean hasSave() {
        return hasSave;
    }

    /**
     * Marks that a save exists and writes the progress record.
     */
    public final void commitStage() {
        hasSave = true;
        saveProgressNow();
    }

    public final void confirmName() {
        nameConfirmed = true;
        saveProgressNow();
    }

    /**
     * Tests bit bit of the saved byte, so bits 0 to 7 are meaningful.
     */
    public static boolean hasBit(int bit) {
        if ((bits & 1 << bit) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Sets the bit and saves at once.
     */
    public final void setBit(int bit) {
        bits |= 1 << bit;
        saveProgressNow();
    }

    public static boolean isTimerOn() {
        return tutorialDone;
    }

    public static void setTimerOn(boolean done) {
        tutorialDone = done;
    }

    public static byte getActiveCar() {
        return activeCar;
    }

    public static void setActiveCar(byte car) {
        activeCar = car;
    }

    public static int getBestDist(int event) {
        return bestDist[event];
    }

    /**
     * True when any event of the given type has a recorded best distance.
     */
    public final boolean hasDistOfType(int type) {
        int index = this.eventCount;
        while (--index >= 0) {
            if (eventTypes[index] == type && bestDist[index] != 0) {
                return true;
            }
        }
        return false;
    }

    public static byte getRank(int event) {
        return rankList[event];
    }

    /**
     * Highest rank over all events, or 0 when no rank is above 0.
     */
    public static int maxRank() {
        byte[] ranks = rankList;
        byte best = 0;
        for (int i = rankList.length - 1; i >= 0; i--) {
            if (ranks[i] > best) {
                best = ranks[i];
            }
        }
        return best;
    }

    /**
     * Shifts the five recent entries one place towards the end, dropping the oldest, puts value
     * with score 0 at the front, and recomputes the stats.
     */
    public final void pushRecentFlag(byte value) {
        System.arraycopy(recentScores, 0, recentScores, 1, 4);
        System.arraycopy(recentFlags, 0, recentFlags, 1, 4);
        recentScores[0] = 0;
        recentFlags[0] = value;
        computeStats();
    }

    /**
     * OR-s value into the event's flags and saves at once.
     */
    public final void addFlag(int event, byte value) {
        flags[event] |= value;
        saveProgressNow();
    }

    public static byte getFlag(int event) {
        return flags[event];
    }

    /**
     * Keeps the lower time for the current event; a stored value of 0 or less counts as none.
     */
    public final void recordTime(int time) {
        int previous;
        if ((previous = bestTimeMs[vehicleIndex]) <= 0 || time < previous) {
            bestTimeMs[vehicleIndex] = time;
        }
    }

    /**
     * Keeps the lower distance for the current event, where 0 means none, and leaves the previous
     * best in bestLapMs. Beating an existing record on an event whose type is not 2 also checks
     * achievement 65536. With 70000 stored, 65000 is kept and checked; with 0 stored, 70000 is
     * kept without the check.
     */
    public final void recordDist(int dist) {
        int previous = bestDist[this.vehicleIndex];
        bestLapMs = bestDist[this.vehicleIndex];
        if (previous == 0 || dist < previous) {
            bestDist[this.vehicleIndex] = dist;
            if (dist < previous && previous != 0) {
                if (eventTypes[this.vehicleIndex] != 2) {
                    checkAction(65536, -1);
                }
            }
        }
    }

    public final void recordSpeed(int speed) {
        if (maxSpeed[vehicleIndex] < speed) {
            maxSpeed[vehicleIndex] = speed;
        }
    }

    public final void recordScore(int score) {
        if (maxScore[vehicleIndex] < score) {
            maxScore[vehicleIndex] = score;
        }
    }

    public final void setLastScore(int score) {
        this.lastScore = score;
    }

    /**
     * Keeps the higher rank for the current event, where 0 means none, and leaves the previous
     * rank in costTemp. A new rank 3 checks achievement 1 and then, by side, 4194304 and 524288 or
     * 4096 and 2048. Any new rank other than -1 checks 2, and on a type 2 event that already had a
     * rank it also checks 65536.
     */
    public final void recordRank(byte rank) {
        byte previous = rankList[this.vehicleIndex];
        costTemp = rankList[this.vehicleIndex];
        if (previous == 0 || rank > previous) {
            rankList[this.vehicleIndex] = rank;
            if (rank == 3) {
                checkAction(1, -1);
                if (copSide) {
                    checkAction(4194304, -1);
                    checkAction(524288, -1);
                } else {
                    checkAction(4096, -1);
                    checkAction(2048, -1);
                }
            }
            if (rank != -1) {
                checkAction(2, -1);
                if (eventTypes[this.vehicleIndex] == 2 && previous != 0) {
                    checkAction(65536, -1);
                }
            }
        }
    }

    public final void setMode(byte mode) {
        this.mode = mode;
    }

    /**
     * Charges the car's price, appends the car to unlockedList, removes it from ownedList, counts
     * it, makes it active and pushes it for the purchase message, then checks achievements 256 and
     * 32. unlockedList must still hold a -1, and undoStack has room for four unannounced
     * purchases.
     */
    public final void buyCar(byte car) {
        money -= getCarPrice(car);
        OnlineClient.flush();
        appendByte(unlockedList, car);
        removeByte(ownedList, car);
        ownedCount++;
        activeCar = car;
        undoStack[undoCount] = car;
        undoCount++;
        checkAction(256, -1);
        checkAction(32, -1);
    }

    /**
     * Half of the car's price plus, for each of upgrade slots 0 to 3 with a level above 0, that
     * level's cost from the matching table; slot 4 is not counted. A car priced 20000 with no
     * upgrades gives 10000.
     */
    public final int sellValue(byte car) {
        int[][] tables = speedTables;
        int weight = partWeights[car];
        int value = getCarPrice(car);
        for (int i = 0; i < 4; i++) {
            byte level;
            if ((level = upgradeLevels[car][i]) > 0) {
                value += FixedMath.mul(tables[i][level - 1], weight);
            }
        }
        return value >> 1;
    }

    /**
     * True for every car while override 2 is set; otherwise the result comes from a scan of
     * unlockedList.
     */
    public final boolean isCarOwned(byte car) {
        if (unlocked[2]) {
            return true;
        }
        for (int i = 0; i < unlockedList.length; i++) {
            if (unlockedList[i] == car) {
                return true;
            }
        }
        return false;
    }

    public static byte[] getUnlockedList() {
        return unlockedList;
    }

    public static byte getOwnedCount() {
        return ownedCount;
    }

    public static void setOwnedCount(byte count) {
        ownedCount = count;
    }

    public static byte firstUnlocked() {
        return unlockedList[0];
    }

    public static byte[] getOwnedList() {
        return ownedList;
    }

    public final byte[] getPartIndices() {
        return partIndices;
    }

    /**
     * Writes value into the first -1 entry. The array must contain a -1: the element is read
     * before the bounds test, so a full array throws ArrayIndexOutOfBoundsException.
     */
    public static void appendByte(byte[] values, byte value) {
        int i;
        for (i = 0; values[i] != -1 && i < values.length; i++) {}
        values[i] = value;
    }

    /**
     * Removes the first entry equal to value within the first partIds.length entries, shifts the
     * rest left, and writes -1 at the last place: [3, 5, 7, -1] without 5 becomes [3, 7, -1, -1].
     * Does nothing when value is absent.
     */
    public final void removeByte(byte[] values, byte value) {
        int length = partIds.length;
        int found = -1;
        for (int i = 0; i < length; i++) {
            if (values[i] == value) {
                found = i;
                break;
            }
        }
        if (found >= 0) {
            for (int i = found; i < unlockedList.length - 1; i++) {
                values[i] = values[i + 1];
            }
            values[length - 1] = -1;
        }
    }

    public final byte getEventStatus() {
        return eventStatus;
    }

    /**
     * Opens stream 114 twice, first for the track count and then from the start for the rows. Each
     * row is a flag byte, an id short, a speed short, a time int, a limit short, a kind byte and
     * one more int. An IOException leaves the track fields as they were.
     */
    private void loadSpeedTables() {
        try {
            InputStream stream = renderContext.openStream(114);
            DataInputStream countStream = new DataInputStream(stream);
            this.trackCount = countStream.readByte();
            countStream.close();
            System.gc();
            byte count;
            byte[] flagValues = new byte[count = this.trackCount];
            short[] ids = new short[count];
            short[] speeds = new short[count];
            int[] times = new int[count];
            short[] limits = new short[count];
            byte[] kinds = new byte[count];
            int[] extra = new int[count];
            InputStream dataStream = renderContext.openStream(114);
            DataInputStream input;
            (input = new DataInputStream(dataStream)).readByte();
            for (int i = 0; i < count; i++) {
                flagValues[i] = input.readByte();
                ids[i] = input.readShort();
                speeds[i] = input.readShort();
                times[i] = input.readInt();
                limits[i] = input.readShort();
                kinds[i] = input.readByte();
                extra[i] = input.readInt();
            }
            trackIds = ids;
            trackSpeeds = speeds;
            trackTimes = times;
            trackFlags = flagValues;
            trackLimits = limits;
            trackKinds = kinds;
            input.close();
            return;
        } catch (IOException e) {
            return;
        }
    }

    public final int getSelectedTrack() {
        return selectedTrack;
    }

    public final int getTrackId() {
        return trackIds[selectedTrack];
    }

    /**
     * Index 0 gives the selected track's trackSpeeds entry; any other index gives 107.
     */
    public final int getSkyTexture(int index) {
        if (index == 0) {
            return trackSpeeds[selectedTrack];
        }
        return 107;
    }

    public final int getTrackTime() {
        return trackTimes[selectedTrack];
    }

    public final short getSceneModel() {
        return trackLimits[selectedTrack];
    }

    public final byte getTrackKind(int index) {
        return trackKinds[index];
    }

    /**
     * Appends a 17-segment bar to out without clearing it first: percent 50 gives 50 * 17 / 100 =
     * 8 full segments and 9 empty ones.
     */
    public static TextBuffer getDisplayText(int percent, TextBuffer out) {
        int filled = percent * 17 / 100;
        for (int i = 0; i < filled; i++) {
            out.append(BAR_FULL);
        }
        for (int i = filled; i < 17; i++) {
            out.append(BAR_EMPTY);
        }
        return out;
    }

    /**
     * Reads stream 97: a count, then for each entry four header ints and a row count, and each row
     * is three ints and a byte. An IOException leaves gearRows and gearTableSets as they were.
     */
    private void loadGearTables() {
        try {
            InputStream stream = renderContext.openStream(97);
            DataInputStream input;
            byte count;
            int[][] rows = new int[count = (input = new DataInputStream(stream)).readByte()][4];
            int[][][] tables = new int[count][][];
            for (byte i = 0; i < count; i++) {
                rows[i][0] = input.readInt();
                rows[i][1] = input.readInt();
                rows[i][2] = input.readInt();
                rows[i][3] = input.readInt();
                byte entries = input.readByte();
                tables[i] = new int[entries][4];
                for (byte j = 0; j < entries; j++) {
                    tables[i][j][0] = input.readInt();
                    tables[i][j][1] = input.readInt();
                    tables[i][j][2] = input.readInt();
                    tables[i][j][3] = input.readByte();
                }
            }
            gearRows = rows;
            gearTableSets = tables;
            input.close();
            return;
        } catch (IOException e) {
            return;
        }
    }

    public final int[] getSplineHeader(int index) {
        return gearRows[index];
    }

    public final int[][] getSplinePath(int index) {
        return gearTableSets[index];
    }

    /**
     * Reads stream 22: an unsigned byte count, then one fixed-layout record per part, each
     * followed by its gear list. Any exception leaves every part field as it was, which is null on
     * first load.
     */
    private void loadPartTables() {
        try {
            InputStream stream = renderContext.openStream(22);
            DataInputStream input;
            int count = (input = new DataInputStream(stream)).readUnsignedByte();
            System.gc();
            byte[] indices = new byte[count];
            short[] skippedShorts = new short[count];
            short[] ids = new short[count];
            short[] codes = new short[count];
            short[] styles = new short[count];
            short[] colors = new short[count];
            short[] skins = new short[count];
            short[] categories = new short[count];
            short[] altCategories = new short[count];
            int[] prices = new int[count];
            int[] weights = new int[count];
            int[] partFlagValues = new int[count];
            int[][] bounds = new int[count][];
            int[] heights = new int[count];
            int[] widths = new int[count];
            int[] heightOffsets = new int[count];
            int[] frontX = new int[count];
            int[] frontY = new int[count];
            int[] frontZ = new int[count];
            int[] rearX = new int[count];
            int[] rearY = new int[count];
            int[] rearZ = new int[count];
            int[] headX = new int[count];
            int[] headY = new int[count];
            int[] headZ = new int[count];
            int[] brakeX = new int[count];
            int[] brakeY = new int[count];
            int[] brakeZ = new int[count];
            int[] pipeX = new int[count];
            int[] pipeY = new int[count];
            int[] pipeZ = new int[count];
            int[] sideX = new int[count];
            int[] sideY = new int[count];
            int[] sideZ = new int[count];
            int[] power = new int[count];
            int[] accel = new int[count];
            int[] brake = new int[count];
            int[] grip = new int[count];
            int[] drag = new int[count];
            int[] mass = new int[count];
            int[] down = new int[count];
            int[] skippedInts = new int[count];
            short[] skippedShorts2 = new short[count];
            byte[] gears = new byte[count];
            int[][] values = new int[count][];
            int[][] offsets = new int[count][];
            int[][] speeds = new int[count][];
            for (int i = 0; i < count; i++) {
                indices[i] = (byte) i;
                skippedShorts[i] = input.readShort();
                ids[i] = input.readShort();
                codes[i] = input.readShort();
                styles[i] = input.readShort();
                colors[i] = input.readShort();
                skins[i] = input.readShort();
                categories[i] = input.readShort();
                altCategories[i] = input.readShort();
                prices[i] = input.readInt();
                weights[i] = input.readInt();
                partFlagValues[i] = input.readInt();
                int[] box = new int[4];
                for (int j = 0; j < 4; j++) {
                    box[j] = input.readInt();
                }
                bounds[i] = box;
                // The box order is x0, y0, x1, y1, so box {-10, 0, 10, 15} gives width 20 and
                // height 15.
                heights[i] = box[3] - box[1];
                widths[i] = box[2] - box[0];
                heightOffsets[i] = input.readInt();
                frontX[i] = input.readInt();
                frontY[i] = input.readInt();
                frontZ[i] = input.readInt();
                rearX[i] = input.readInt();
                rearY[i] = input.readInt();
                rearZ[i] = input.readInt();
                headX[i] = input.readInt();
                headY[i] = input.readInt();
                headZ[i] = input.readInt();
                brakeX[i] = input.readInt();
                brakeY[i] = input.readInt();
                brakeZ[i] = input.readInt();
                pipeX[i] = input.readInt();
                pipeY[i] = input.readInt();
                pipeZ[i] = input.readInt();
                sideX[i] = input.readInt();
                sideY[i] = input.readInt();
                sideZ[i] = input.readInt();
                power[i] = input.readInt();
                accel[i] = input.readInt();
                brake[i] = input.readInt();
                grip[i] = input.readInt();
                drag[i] = input.readInt();
                mass[i] = input.readInt();
                down[i] = input.readInt();
                skippedInts[i] = input.readInt();
                skippedShorts2[i] = input.readShort();
                byte gearTotal = input.readByte();
                gears[i] = gearTotal;
                values[i] = new int[gearTotal];
                offsets[i] = new int[gearTotal];
                speeds[i] = new int[gearTotal];
                for (int j = 0; j < gearTotal; j++) {
                    values[i][j] = input.readInt();
                    // Gear speeds are stored pre-shifted by 12 bits. Each gear's offset is derived
                    // from the previous gear's speed through FixedMath.mul with 54613, and the first
                    // gear's offset is 0.
                    speeds[i][j] = input.readInt() << 12;
                    if (j == 0) {
                        offsets[i][j] = 0;
                    } else {
                        offsets[i][j] = FixedMath.mul(speeds[i][j - 1], 54613);
                    }
                }
            }
            partIndices = indices;
            partIds = ids;
            partCodes = codes;
            partStyles = styles;
            partColors = colors;
            partSkins = skins;
            partCategories = categories;
            partAltCategories = altCategories;
            partPrices = prices;
            partWeights = weights;
            partFlags = partFlagValues;
            partBounds = bounds;
            partHeights = heights;
            partWidths = widths;
            partHeightOffsets = heightOffsets;
            frontWheelX = frontX;
            frontWheelY = frontY;
            frontWheelZ = frontZ;
            rearWheelX = rearX;
            rearWheelY = rearY;
            rearWheelZ = rearZ;
            headlightX = headX;
            headlightY = headY;
            headlightZ = headZ;
            brakeLightX = brakeX;
            brakeLightY = brakeY;
            brakeLightZ = brakeZ;
            exhaustX = pipeX;
            exhaustY = pipeY;
            exhaustZ = pipeZ;
            mirrorX = sideX;
            mirrorY = sideY;
            mirrorZ = sideZ;
            basePower = power;
            baseAccel = accel;
            baseBrake = brake;
            baseGrip = grip;
            baseDrag = drag;
            baseMass = mass;
            baseDown = down;
            gearCounts = gears;
            gearValues = values;
            gearOffsets = offsets;
            gearSpeeds = speeds;
            input.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final int partCount() {
        return partIds.length;
    }

    public final short partId(int index) {
        return partIds[index];
    }

    /**
     * Returns the first event from index 0 that is not type 7 and whose type matches the side:
     * type 5 or 6 on the cop side, any other type otherwise. The loop ends only when an event
     * matches, so at least one such event must exist.
     */
    public final int pickFreeSlot() {
        int remaining = 0;
        int index = -1;
        while (remaining >= 0) {
            index++;
            if (index >= eventCount) {
                index = 0;
            }
            if (eventTypes[index] != 7 && (copSide && isFlagged(index) || !copSide && !isFlagged(index))) {
                remaining--;
            }
        }
        return index;
    }

    /**
     * The price in partPrices, passed through OnlineClient.getCarValue under field 4.
     */
    public final int getCarPrice(int car) {
        return OnlineClient.getCarValue(car, 4, partPrices[car]);
    }

    /**
     * Number of parts whose flags have bit 0 set.
     */
    public final int countActive() {
        int count = 0;
        for (int i = 0; i < partFlags.length; i++) {
            if (isPartActive(i)) {
                count++;
            }
        }
        return count;
    }

    public final boolean isPartActive(int index) {
        if ((partFlags[index] & 1) != 0) {
            return true;
        }
        return false;
    }

    public final short partCode(int index) {
        return partCodes[index];
    }

    public final short partStyle(int index) {
        return partStyles[index];
    }

    public final short partColor(int index) {
        return partColors[index];
    }

    public final short partSkin(int index) {
        return partSkins[index];
    }

    /**
     * The car's 16.16 upgrade-cost factor, shown by the menu as a four-segment class gauge.
     */
    public final int getWear(byte car) {
        return partWeights[car];
    }

    public final short partCategory(int index) {
        return partAt(index, false);
    }

    /**
     * Category of the part, taken from the alternate table when alternate is set.
     */
    public final short partAt(int index, boolean alternate) {
        if (alternate) {
            return partAltCategories[index];
        }
        return partCategories[index];
    }

    /**
     * Number of parts in category.
     */
    public final int countPart(int category) {
        int count = 0;
        for (int i = 0; i < partCategories.length; i++) {
            if (partCategories[i] == category) {
                count++;
            }
        }
        return count;
    }

    /**
     * Index of the occurrence-th part (counting from 0) in category, not counting index skip, or
     * -1. With categories [2, 5, 2, 2], category 2, occurrence 1 and skip 0: index 0 is passed
     * over, index 2 is occurrence 0, and index 3 is returned.
     */
    public final int findPart(int category, int occurrence, int skip) {
        int found = 0;
        for (int i = 0; i < partCategories.length; i++) {
            if (partCategories[i] == category && skip != i && found++ == occurrence) {
                return i;
            }
        }
        return -1;
    }

    public final int[] getPartRow(int index) {
        return partBounds[index];
    }

    public final int getPartWidth(int index) {
        return partWidths[index];
    }

    public final int getPartHeight(int index) {
        return partHeights[index];
    }

    public final int getPartOffset(int index) {
        return partHeightOffsets[index];
    }

    public final int getRearWheelX(int index) {
        return rearWheelX[index];
    }

    public final int getRearWheelZ(int index) {
        return rearWheelZ[index];
    }

    /**
     * Base power, passed through OnlineClient.getCarValue under field 0.
     */
    public final int getBasePower(int index) {
        return OnlineClient.getCarValue(index, 0, basePower[index]);
    }

    public final int getBaseDrag(int index) {
        return baseDrag[index];
    }

    public final int getBaseMass(int index) {
        return baseMass[index];
    }

    public final int getBaseDown(int index) {
        return baseDown[index];
    }

    public final byte currentGearCount() {
        return gearCount(currentModel);
    }

    /**
     * Gear count from OnlineClient.getGearCount, which receives the stored count.
     */
    public final byte gearCount(int index) {
        return OnlineClient.getGearCount(index, gearCounts[index]);
    }

    public final int[] getGearValues(int index) {
        return gearValues[index];
    }

    public final int[] getGearOffsets(int index) {
        return OnlineClient.getGearOffsets(index, gearOffsets[index]);
    }

    public final int[] getGearSpeeds(int index) {
        return OnlineClient.getGearSpeeds(index, gearSpeeds[index]);
    }

    public final int getGearSpeed(int index, byte gear) {
        return OnlineClient.getGearSpeed(index, gear, gearSpeeds[index][gear]);
    }

    /**
     * Opens stream 84 twice, first for the count and then for the rows: an id short, a part short,
     * a step byte, a name short and a price int. Any exception leaves the upgrade arrays filled
     * only as far as reading got.
     */
    private void loadUpgradeTables() {
        try {
            InputStream stream = renderContext.openStream(84);
            DataInputStream countStream;
            byte count = (countStream = new DataInputStream(stream)).readByte();
            countStream.close();
            System.gc();
            upgradeIds = new short[count];
            upgradeParts = new short[count];
            upgradeSteps = new short[count];
            upgradeNames = new short[count];
            upgradePrices = new int[count];
            InputStream dataStream = renderContext.openStream(84);
            DataInputStream input;
            byte rows = (input = new DataInputStream(dataStream)).readByte();
            for (int i = 0; i < rows; i++) {
                upgradeIds[i] = input.readShort();
                upgradeParts[i] = input.readShort();
                upgradeSteps[i] = input.readByte();
                upgradeNames[i] = input.readShort();
                upgradePrices[i] = input.readInt();
            }
            input.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final int getUpgradePart(int index) {
        return upgradeParts[index];
    }

    public final int getUpgradeStep(int index) {
        return upgradeSteps[index];
    }

    public final int getUpgradeName(int index) {
        return upgradeNames[index];
    }

    public final int getUpgradePrice(int index) {
        return upgradePrices[index];
    }

    public final int getCurrentModel() {
        return currentModel;
    }

    public final void setCurrentModel(int index) {
        currentModel = index;
    }

    public final boolean isCopSide() {
        return copSide;
    }

    public final void setCopSide(boolean copSide) {
        this.copSide = copSide;
    }

    /**
     * Builds a new node tree for model from clones of the given parts and returns its 27 key nodes
     * by slot: 0 root, 1 scaled group, 2 low detail, 3 chassis, 4 body group, 5 body, 6 body
     * overlay, 7 wheel group, 8 to 11 wheels (rear right, rear left, front left, front right), 12
     * cockpit, 13 mirror group, 14 and 15 mirrors, 16 and 17 brake lights, 18 and 19 headlights,
     * 20 to 23 hubs, 24 extra detail, 25 effect, 26 rig. body and cockpit are required; other
     * absent parts leave their slots null.
     */
    public final Node[] buildVehicle(int model, Node body, Node wheel, Node bodyOverlay, Node lowDetail, Node brakeLight,
            Node headlight, Node mirror, Node cockpit, Node extraDetail, Node effect, boolean withRig) {
        Node[] nodes = new Node[27];
        int height = partHeightOffsets[model];
        Group root = new Group();
        nodes[0] = root;
        Group scaled = new Group();
        nodes[1] = scaled;
        root.addChild(scaled);
        Group chassis = new Group();
        nodes[3] = chassis;
        Group cockpitParent = null;
        // With the rig, the chassis hangs under rig node 12, the cockpit goes under rig node 13,
        // and the body height is lowered by 42598.
        if (withRig) {
            Node rig = renderContext.loadNode(4);
            nodes[26] = rig;
            setScaleInt(rig, 8388);
            Group rigMount = (Group) rig.find(12);
            cockpitParent = (Group) rig.find(13);
            scaled.addChild(rig);
            rigMount.addChild(chassis);
            setScaleInt(chassis, 511999);
            height -= 42598;
        } else {
            scaled.addChild(chassis);
        }
        Group bodyGroup = new Group();
        chassis.addChild(bodyGroup);
        nodes[4] = bodyGroup;
        // The model's height offset lifts the body group; the wheel group gets the same offset
        // further down.
        setTranslationInt(bodyGroup, 0, height, 0);
        if (body != null) {
            Node copy = cloneNode(body);
            bodyGroup.addChild(copy);
            nodes[5] = copy;
        }
        if (bodyOverlay != null) {
            Node copy = cloneNode(bodyOverlay);
            bodyGroup.addChild(copy);
            nodes[6] = copy;
        }
        if (lowDetail != null) {
            Node copy = cloneNode(lowDetail);
            bodyGroup.addChild(copy);
            nodes[2] = copy;
        }
        if (brakeLight != null) {
            int x = brakeLightX[model];
            int y = brakeLightY[model];
            int z = brakeLightZ[model];
            Group parent = (Group) nodes[4];
            Node left = cloneNode(brakeLight);
            nodes[16] = left;
            parent.addChild(left);
            setTranslationInt(left, x, y, z);
            // The right copy is cloned from the left one and then placed at -x, mirroring the pair
            // across x = 0.
            Node right = cloneNode(left);
            nodes[17] = right;
            parent.addChild(right);
            setTranslationInt(right, -x, y, z);
        }
        if (headlight != null) {
            int x = headlightX[model];
            int y = headlightY[model];
            int z = headlightZ[model];
            Group parent = (Group) nodes[4];
            Node left = cloneNode(headlight);
            nodes[18] = left;
            parent.addChild(left);
            setTranslationInt(left, x, y, z);
            Node right = cloneNode(left);
            nodes[19] = right;
            parent.addChild(right);
            setTranslationInt(right, -x, y, z);
        }
        if (extraDetail != null || effect != null) {
            int x = exhaustX[model];
            int y = exhaustY[model];
            int z = exhaustZ[model];
            Group parent = (Group) nodes[4];
            if (extraDetail != null) {
                Node copy = cloneNode(extraDetail);
                nodes[24] = copy;
                parent.addChild(copy);
                setTranslationInt(copy, x, y, z);
            }
            if (effect != null) {
                Node copy = cloneNode(effect);
                nodes[25] = copy;
                parent.addChild(copy);
                setTranslationInt(copy, x, y, z);
                copy.setRenderingEnable(true);
            }
        }
        if (mirror != null) {
            Group mirrorGroup = new Group();
            ((Group) nodes[4]).addChild(mirrorGroup);
            nodes[13] = mirrorGroup;
            int x = mirrorX[model];
            int y = mirrorY[model];
            int z = mirrorZ[model];
            Node left = cloneNode(mirror);
            mirrorGroup.addChild(left);
            nodes[14] = left;
            setTranslationInt(left, x, y, z);
            Node right = cloneNode(left);
            mirrorGroup.addChild(right);
            nodes[15] = right;
            setTranslationInt(right, -x, y, z);
        }
        Group wheels = new Group();
        chassis.addChild(wheels);
        nodes[7] = wheels;
        setTranslationInt(wheels, 0, height, 0);
        int frontX = frontWheelX[model];
        int frontY = frontWheelY[model];
        int frontZ = frontWheelZ[model];
        int rearX = rearWheelX[model];
        int rearY = rearWheelY[model];
        int rearZ = rearWheelZ[model];
        if (wheel != null) {
            Node frontLeft = cloneNode(wheel);
            nodes[10] = frontLeft;
            Group frontLeftHub;
            // Left hubs get orientation 11796480 about the y axis, which is half a turn in 16.16,
            // and right hubs get 0. setWheelSpin keeps the same offset.
            setOrientationInt(frontLeftHub = new Group(), 11796480, 0, 65536);
            setTranslationInt(frontLeftHub, frontX, frontY, frontZ);
            nodes[23] = frontLeftHub;
            frontLeftHub.addChild(frontLeft);
            wheels.addChild(frontLeftHub);
            Node frontRight = cloneNode(wheel);
            nodes[11] = frontRight;
            Group frontRightHub;
            setTranslationInt(frontRightHub = new Group(), -frontX, frontY, frontZ);
            setOrientationInt(frontRightHub, 0, 0, 65536);
            nodes[22] = frontRightHub;
            frontRightHub.addChild(frontRight);
            wheels.addChild(frontRightHub);
            Node rearLeft = cloneNode(wheel);
            nodes[9] = rearLeft;
            Group rearLeftHub;
            setTranslationInt(rearLeftHub = new Group(), rearX, rearY, rearZ);
            setOrientationInt(rearLeftHub, 11796480, 0, 65536);
            nodes[21] = rearLeftHub;
            rearLeftHub.addChild(rearLeft);
            wheels.addChild(rearLeftHub);
            Node rearRight = cloneNode(wheel);
            nodes[8] = rearRight;
            Group rearRightHub;
            setTranslationInt(rearRightHub = new Group(), -rearX, rearY, rearZ);
            setOrientationInt(rearRightHub, 0, 0, 65536);
            nodes[20] = rearRightHub;
            rearRightHub.addChild(rearRight);
            wheels.addChild(rearRightHub);
        }
        Node cockpitCopy = cloneNode(cockpit);
        nodes[12] = cockpitCopy;
        if (withRig) {
            cockpitParent.addChild(cockpitCopy);
        } else {
            scaled.addChild(cockpitCopy);
        }
        // The scaled group gets 0.128 and every part copy 0.1, except the cockpit, which gets
        // 0.7812485 with the rig and 0.1 without it. Null slots are skipped.
        scaleNode(nodes[1], 0.128F);
        scaleNode(nodes[5]);
        scaleNode(nodes[11]);
        scaleNode(nodes[10]);
        scaleNode(nodes[8]);
        scaleNode(nodes[9]);
        scaleNode(nodes[2]);
        scaleNode(nodes[16]);
        scaleNode(nodes[17]);
        scaleNode(nodes[18]);
        scaleNode(nodes[19]);
        scaleNode(nodes[14]);
        scaleNode(nodes[15]);
        scaleNode(nodes[12], withRig ? 0.7812485F : 0.1F);
        scaleNode(nodes[6]);
        scaleNode(nodes[24]);
        scaleNode(nodes[25]);
        // State 0 is full detail, with the low-detail copy hidden.
        setRenderState(0, nodes);
        return nodes;
    }

    /**
     * Turns only the two front hubs, slots 22 and 23, about the y axis; the left hub keeps its
     * half-turn offset.
     */
    public static final void setWheelSpin(int angle, Node[] nodes) {
        setOrientationInt(nodes[22], angle, 0, 65536);
        setOrientationInt(nodes[23], angle + 11796480, 0, 65536);
    }

    /**
     * Turns all four wheel meshes about the x axis: the left wheels by -angle and the right wheels
     * by angle.
     */
    public static final void setWheelSteer(int angle, Node[] nodes) {
        setOrientationInt(nodes[11], angle, 65536, 0);
        setOrientationInt(nodes[10], -angle, 65536, 0);
        setOrientationInt(nodes[8], angle, 65536, 0);
        setOrientationInt(nodes[9], -angle, 65536, 0);
    }

    /**
     * Sets slots 18 and 19 to fixed scale 6553, and slots 16 and 17 to brightness * 0.1 taken as a
     * fixed-point scale. The second node of a pair is changed only when the first exists.
     */
    public static final void setBrakeLights(int unused, int brightness, Node[] nodes) {
        int scale = (int) (brightness * 0.1F);
        Node node;
        if ((node = nodes[18]) != null) {
            setScaleInt(node, 6553);
            Node other;
            if ((other = nodes[19]) != null) {
                setScaleInt(other, 6553);
            }
        }
        Node light;
        if ((light = nodes[16]) != null) {
            setScaleInt(light, scale);
            Node other;
            if ((other = nodes[17]) != null) {
                setScaleInt(other, scale);
            }
        }
    }

    /**
     * States: 0 shows body, cockpit, wheels and extra detail; 1 is the same without extra detail;
     * 2 shows only the wheels and the low-detail copy; 3 hides everything. Other values change
     * nothing except the overlay. The overlay always follows the body, and the body, cockpit and
     * wheel slots must be set.
     */
    public static final void setRenderState(int state, Node[] nodes) {
        Node body = nodes[5];
        Node bodyOverlay = nodes[6];
        Node cockpit = nodes[12];
        Node wheels = nodes[7];
        Node lowDetail = nodes[2];
        Node extraDetail = nodes[24];
        switch (state) {
            case 0:
                body.setRenderingEnable(true);
                cockpit.setRenderingEnable(true);
                wheels.setRenderingEnable(true);
                if (extraDetail != null) {
                    extraDetail.setRenderingEnable(true);
                }
                if (lowDetail != null) {
                    lowDetail.setRenderingEnable(false);
                }
                break;
            case 1:
                body.setRenderingEnable(true);
                cockpit.setRenderingEnable(true);
                wheels.setRenderingEnable(true);
                if (extraDetail != null) {
                    extraDetail.setRenderingEnable(false);
                }
                if (lowDetail != null) {
                    lowDetail.setRenderingEnable(false);
                }
                break;
            case 2:
                body.setRenderingEnable(false);
                cockpit.setRenderingEnable(false);
                wheels.setRenderingEnable(true);
                if (extraDetail != null) {
                    extraDetail.setRenderingEnable(false);
                }
                if (lowDetail != null) {
                    lowDetail.setRenderingEnable(true);
                }
                break;
            case 3:
                body.setRenderingEnable(false);
                cockpit.setRenderingEnable(false);
                wheels.setRenderingEnable(false);
                if (extraDetail != null) {
                    extraDetail.setRenderingEnable(false);
                }
                if (lowDetail != null) {
                    lowDetail.setRenderingEnable(false);
                }
                break;
            default:
                break;
        }
        if (bodyOverlay != null) {
            bodyOverlay.setRenderingEnable(body.isRenderingEnabled());
        }
    }

    /**
     * Opens stream 53 twice, first for the event count and then for the records. It sets
     * eventCount, which sizes the progress arrays, so it must run before loadProgress. Any
     * exception leaves the arrays filled only as far as reading got.
     */
    private void loadVehicleTables() {
        try {
            InputStream stream = renderContext.openStream(53);
            DataInputStream countStream;
            byte count = (countStream = new DataInputStream(stream)).readByte();
            eventCount = count;
            countStream.close();
            System.gc();
            eventRegions = new byte[count];
            eventTiers = new byte[count];
            eventSlots = new byte[count];
            eventTypes = new byte[count];
            eventTracks = new byte[count];
            eventOptions = new byte[count];
            eventLevels = new byte[count];
            eventNightFlags = new byte[count];
            eventNames = new short[count];
            eventStatuses = new byte[count];
            eventDistances = new int[count];
            eventRewardGold = new int[count];
            eventRewardSilver = new int[count];
            eventRewardBronze = new int[count];
            eventEntryFees = new int[count];
            eventAccel = new int[count];
            eventBrake = new int[count];
            eventGrip = new int[count];
            eventMass = new byte[count];
            eventDrag = new byte[count];
            eventDownforce = new byte[count];
            eventTopSpeed = new byte[count];
            eventRedline = new byte[count];
            eventGears = new byte[count];
            eventOpponents = new int[count][];
            eventTargets = new int[count][3];
            eventLaps = new int[count];
            eventTraffic = new int[count];
            eventTimeLimits = new int[count];
            eventStartNodes = new int[count];
            eventEndNodes = new int[count];
            eventCopNodes = new int[count];
            eventFinishNodes = new int[count];
            eventStartAngles = new int[count];
            eventEndAngles = new int[count];
            eventColors = new int[count];
            eventWeather = new int[count];
            eventMusic = new int[count];
            eventSeeds = new int[count];
            eventPaths = new short[count][][][];
            InputStream dataStream = renderContext.openStream(53);
            DataInputStream input;
            (input = new DataInputStream(dataStream)).readByte();
            for (int i = 0; i < count; i++) {
                eventRegions[i] = input.readByte();
                eventTiers[i] = input.readByte();
                eventSlots[i] = input.readByte();
                eventTypes[i] = input.readByte();
                // Stored as a short but narrowed to a byte.
                eventTracks[i] = (byte) input.readShort();
                eventNames[i] = input.readShort();
                eventOptions[i] = input.readByte();
                eventLevels[i] = input.readByte();
                eventNightFlags[i] = input.readByte();
                eventStatuses[i] = input.readByte();
                eventDistances[i] = input.readInt();
                eventRewardGold[i] = input.readInt();
                eventRewardSilver[i] = input.readInt();
                eventRewardBronze[i] = input.readInt();
                eventEntryFees[i] = input.readInt();
                eventAccel[i] = input.readInt();
                eventBrake[i] = input.readInt();
                eventGrip[i] = input.readInt();
                eventMass[i] = input.readByte();
                eventDrag[i] = input.readByte();
                // The byte after drag goes to eventTopSpeed, and the next one to eventDownforce.
                eventTopSpeed[i] = input.readByte();
                eventDownforce[i] = input.readByte();
                eventRedline[i] = input.readByte();
                eventGears[i] = input.readByte();
                for (int j = 0; j < 3; j++) {
                    eventTargets[i][j] = input.readInt();
                }
                eventLaps[i] = input.readInt();
                eventTraffic[i] = input.readInt();
                eventTimeLimits[i] = input.readInt();
                eventStartAngles[i] = input.readInt();
                eventEndAngles[i] = input.readInt();
                eventStartNodes[i] = input.readInt();
                eventEndNodes[i] = input.readInt();
                eventCopNodes[i] = input.readInt();
                eventFinishNodes[i] = input.readInt();
                eventColors[i] = input.readShort();
                eventWeather[i] = input.readShort();
                eventMusic[i] = input.readShort();
                eventSeeds[i] = input.readInt();
                eventPaths[i] = new short[5][][];
                // One byte is skipped before the opponent count.
                input.readByte();
                byte opponentCount = input.readByte();
                eventOpponents[i] = new int[opponentCount];
                for (int j = 0; j < opponentCount; j++) {
                    eventOpponents[i][j] = input.readShort();
                }
            }
            input.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * String id of the event's name.
     */
    public final short vehicleSpeed(int event) {
        return eventNames[event];
    }

    public final byte vehicleClass(int event) {
        return eventTypes[event];
    }

    /**
     * String id for an event type: 280 plus the type for types 0 to 6, and 41 for anything else.
     * describeField(108) uses the same mapping.
     */
    public static short vehicleModel(int type) {
        switch (type) {
            case 0:
                return 280;
            case 1:
                return 281;
            case 2:
                return 282;
            case 3:
                return 283;
            case 4:
                return 284;
            case 5:
                return 285;
            case 6:
                return 286;
            default:
                return 41;
        }
    }

    public final byte vehicleFlagA(int event) {
        return eventOptions[event];
    }

    public final byte vehicleFlagB(int event) {
        return eventLevels[event];
    }

    public final byte vehicleFlagC(int event) {
        return eventNightFlags[event];
    }

    /**
     * Picture code of an event for the map screen: 208 and 209 pick pictures 1 and 2, any other
     * value picture 3. events.bin stores it in the short read into eventColors.
     */
    public final int getIconId(int event) {
        return eventColors[event];
    }

    /**
     * Map position of an event node on map.png, in pixels: its slot (column) and tier (row).
     */
    public final int getNodeX(int event) {
        return eventSlots[event];
    }

    public final int getNodeY(int event) {
        return eventTiers[event];
    }

    /**
     * Nearest node upwards on the map, that is with a smaller tier, or event itself when there is
     * none.
     */
    public final int nodeAbove(int event) {
        return nearestNode(event, 0, -1);
    }

    public final int nodeBelow(int event) {
        return nearestNode(event, 0, 1);
    }

    public final int nodeLeft(int event) {
        return nearestNode(event, -1, 0);
    }

    public final int nodeRight(int event) {
        return nearestNode(event, 1, 0);
    }

    /**
     * The nearest of the 24 map nodes in direction (dx, dy) from event, measured as the distance
     * along that direction plus twice the sideways offset. Returns event when no node lies that
     * way.
     */
    private int nearestNode(int event, int dx, int dy) {
        int best = event;
        int bestScore = Integer.MAX_VALUE;
        for (int i = Math.min(24, eventCount) - 1; i >= 0; i--) {
            int offsetX = getNodeX(i) - getNodeX(event);
            int offsetY = getNodeY(i) - getNodeY(event);
            // Example with dx 1 from a node at (10, 10): a node at (20, 12) scores 10 + 2 * 2 = 14
            // and beats one at (15, 20), which scores 5 + 2 * 10 = 25. Only nodes with a positive
            // along distance count.
            int along = offsetX * dx + offsetY * dy;
            int score = along + 2 * Math.abs(offsetX * dy - offsetY * dx);
            if (along > 0 && score < bestScore) {
                best = i;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * In challenge mode the online challenge's status replaces the table's.
     */
    private byte currentStatus(int event) {
        if (isChallengeMode()) {
            return OnlineClient.getChallengeStatus();
        }
        return eventStatuses[event];
    }

    /**
     * With vibrationOn false, values are divided by fixed-point factor 105447, which is about
     * 1.609 in 16.16 (km to miles). The display strings switch units on the same flag.
     */
    public static int scaleByMode(int value) {
        if (vibrationOn) {
            return value;
        }
        return FixedMath.div(value, 105447);
    }

    private int scaledDistance(int event) {
        return scaleByMode(eventDistances[event]);
    }

    /**
     * Reward for medal 1, 2 or 3, passed through OnlineClient.getEventValue under fields 2, 1 and
     * 0. Events above 24 use the fixed bases 150, 450 and 1500 instead of the tables. Any other
     * medal gives 0.
     */
    public final int getTrackValue(int event, int medal) {
        if (event > 24) {
            switch (medal) {
                case 1:
                    return OnlineClient.getEventValue(event, 2, 150);
                case 2:
                    return OnlineClient.getEventValue(event, 1, 450);
                case 3:
                    return OnlineClient.getEventValue(event, 0, 1500);
                default:
                    return 0;
            }
        }
        switch (medal) {
            case 1:
                return OnlineClient.getEventValue(event, 2, eventRewardBronze[event]);
            case 2:
                return OnlineClient.getEventValue(event, 1, eventRewardSilver[event]);
            case 3:
                return OnlineClient.getEventValue(event, 0, eventRewardGold[event]);
            default:
                return 0;
        }
    }

    /**
     * Entry fee, passed through OnlineClient.getEventValue under field 3.
     */
    public final int getValue(int event) {
        return OnlineClient.getEventValue(event, 3, eventEntryFees[event]);
    }

    public final int[] getPartTable(int event) {
        return eventTargets[event];
    }

    public final int getLaps(int event) {
        return eventLaps[event];
    }

    public final int getTraffic(int event) {
        return eventTraffic[event];
    }

    public final int getTimeLimit(int event) {
        if (isChallengeMode()) {
            return OnlineClient.getChallengeTimeLimit();
        }
        return eventTimeLimits[event];
    }

    /**
     * Node numbers are stored one-based here and in the next three getters, so a stored 0 comes
     * out as -1.
     */
    public final int getStartNode(int event) {
        return eventStartNodes[event] - 1;
    }

    public final int getEndNode(int event) {
        return eventEndNodes[event] - 1;
    }

    public final int getCopNode(int event) {
        return eventCopNodes[event] - 1;
    }

    public final int getFinishNode(int event) {
        return eventFinishNodes[event] - 1;
    }

    public final int getStartAngle(int event) {
        return eventStartAngles[event];
    }

    public final int getEndAngle(int event) {
        return eventEndAngles[event];
    }

    public final byte currentClass() {
        return eventTypes[this.vehicleIndex];
    }

    /**
     * True for event types 5 and 6.
     */
    public final boolean isFlagged(int event) {
        byte type;
        if ((type = eventTypes[event]) != 5 && type != 6) {
            return false;
        }
        return true;
    }

    public final int getAccel() {
        if (copSide) {
            // In win mode, acceleration and braking pass through FixedMath.mul with 0.
            return FixedMath.mul(eventAccel[vehicleIndex], 0);
        }
        return eventAccel[vehicleIndex];
    }

    public final int getBrake() {
        if (copSide) {
            return FixedMath.mul(eventBrake[vehicleIndex], 0);
        }
        return eventBrake[vehicleIndex];
    }

    public final int getGrip() {
        return eventGrip[vehicleIndex];
    }

    public final int getMass() {
        return eventMass[vehicleIndex];
    }

    public final int getDrag() {
        return eventDrag[vehicleIndex];
    }

    public final int getDownforce() {
        if (copSide) {
            return 0;
        }
        return eventDownforce[vehicleIndex];
    }

    public final int getTopSpeed() {
        if (copSide) {
            return 0;
        }
        return eventTopSpeed[vehicleIndex];
    }

    public final int getRedline() {
        return eventRedline[vehicleIndex];
    }

    public final int getGearCount() {
        return eventGears[vehicleIndex];
    }

    /**
     * On the cop side this is the list built by buildOpponents, which is null until that method
     * has run.
     */
    public final int[] getOpponents() {
        if (copSide) {
            return opponents;
        }
        return eventOpponents[vehicleIndex];
    }

    /**
     * Always takes a fresh copy of the event's opponent list. On the cop side, every entry equal to
     * the player's model is replaced by a random other entry. If all entries are the player's
     * model, others is empty and randomRange(0, -1) throws.
     */
    public final void buildOpponents() {
        opponents = copyInts(eventOpponents[vehicleIndex]);
        if (!copSide) {
            return;
        }
        int length = opponents.length;
        for (int i = 0; i < opponents.length; i++) {
            if (opponents[i] == currentModel) {
                length--;
            }
        }
        // others holds the entries that are not the player's model, filled from the end.
        int[] others = new int[length];
        for (int i = 0; i < opponents.length; i++) {
            if (opponents[i] != currentModel) {
                length--;
                others[length] = opponents[i];
            }
        }
        // replace the player's own model with a random other opponent
        for (int i = 0; i < opponents.length; i++) {
            if (opponents[i] == currentModel) {
                opponents[i] = others[randomRange(0, others.length - 1)];
            }
        }
    }

    /**
     * Selects the mode and event, then recomputes the car stats for currentModel, so currentModel
     * has to be set first.
     */
    public final void setChoice(int gameMode, int event) {
        this.gameMode = gameMode;
        vehicleIndex = (byte) event;
        refreshVehicle();
    }

    /**
     * Base stats come from the part tables, the first four through OnlineClient.getCarValue. In
     * career mode upgrade factors apply: slot 2 to power and acceleration, slot 1 to gear values,
     * slot 0 to gear speeds, and slot 3 sets the scale; gear offsets are not scaled. Other modes
     * use the level 1 factor of slot 3 as the scale.
     */
    public final void refreshVehicle() {
        speedStat = getBasePower(currentModel);
        int model = currentModel;
        accelStat = OnlineClient.getCarValue(model, 1, baseAccel[model]);
        int brakeModel = currentModel;
        brakeStat = OnlineClient.getCarValue(brakeModel, 2, baseBrake[brakeModel]);
        int gripModel = currentModel;
        gripStat = OnlineClient.getCarValue(gripModel, 3, baseGrip[gripModel]);
        dragStat = baseDrag[currentModel];
        massStat = baseMass[currentModel];
        downStat = baseDown[currentModel];
        pathA = copyInts(gearValues[currentModel]);
        pathB = copyInts(getGearOffsets(currentModel));
        pathC = copyInts(getGearSpeeds(currentModel));
        scaleStat = 65536;
        if (isCareerMode()) {
            speedStat = FixedMath.mul(speedStat, gearScale(2));
            accelStat = FixedMath.mul(accelStat, gearScale(2));
            int valueScale = gearScale(1);
            int speedScale = gearScale(0);
            byte gears = currentGearCount();
            for (int i = 0; i < gears; i++) {
                pathA[i] = FixedMath.mul(pathA[i], valueScale);
                pathC[i] = FixedMath.mul(pathC[i], speedScale);
            }
            scaleStat = gearScale(3);
            return;
        }
        scaleStat = gearBase(3, 1);
    }

    public final int getSpeedIndex() {
        return speedStat;
    }

    public final int getAccelIndex() {
        return accelStat;
    }

    public final int getBrakeIndex() {
        return brakeStat;
    }

    public final int getGripIndex() {
        return gripStat;
    }

    public final int getDragIndex() {
        return dragStat;
    }

    public final int getMassIndex() {
        return massStat;
    }

    public final int getDownIndex() {
        return downStat;
    }

    public final int getScaleIndex() {
        return scaleStat;
    }

    public final int[] getPathA() {
        return pathA;
    }

    public final int[] getPathB() {
        return pathB;
    }

    public final int[] getPathC() {
        return pathC;
    }

    /**
     * Factor for the current car's level in slot.
     */
    private int gearScale(int slot) {
        return gearBase(slot, upgradeLevels[currentModel][slot]);
    }

    /**
     * Level 0 gives 65536, which is 1.0 in 16.16; level n gives gearTables[slot][n - 1].
     */
    private static int gearBase(int slot, int level) {
        if (level > 0) {
            return gearTables[slot][level - 1];
        }
        return 65536;
    }

    public final boolean isChallengeMode() {
        if (gameMode == 4) {
            return true;
        }
        return false;
    }

    public final boolean isCareerMode() {
        if (gameMode == 3) {
            return true;
        }
        return false;
    }

    public final boolean isTutorialMode() {
        if (gameMode == 1) {
            return true;
        }
        return false;
    }

    public final boolean isQuickRaceMode() {
        if (gameMode == 2) {
            return true;
        }
        return false;
    }

    public final byte getSelectedIndex() {
        return vehicleIndex;
    }

    /**
     * Takes the event's status and track and stops any pending music before the pad is switched.
     */
    public final void selectEvent(int event) {
        byte status = currentStatus(event);
        selectedTrack = eventTracks[event];
        eventStatus = status;
        stopMusic(false);
        inputPad.setFlag(1, 97);
    }

    /**
     * Converts the 16.16 arguments to float and post-multiplies a rotation by angle about (x, y,
     * z).
     */
    public static void rotateTransform(Transform transform, int angle, int x, int y, int z) {
        transform.postRotate(FixedMath.toFloat(angle), FixedMath.toFloat(x), FixedMath.toFloat(y), FixedMath.toFloat(z));
    }

    public static void translateTransform(Transform transform, int x, int y, int z) {
        transform.postTranslate(FixedMath.toFloat(x), FixedMath.toFloat(y), FixedMath.toFloat(z));
    }

    public static void scaleTransform(Transform transform, int x, int y, int z) {
        transform.postScale(FixedMath.toFloat(x), FixedMath.toFloat(y), FixedMath.toFloat(z));
    }

    /**
     * Transforms a four-component 16.16 point in place through the shared TMP_VEC, so point[3]
     * must hold w.
     */
    public static void transformPoint(Transform transform, int[] point) {
        float[] vector = TMP_VEC;
        for (int i = 0; i < 4; i++) {
            vector[i] = FixedMath.toFloat(point[i]);
        }
        transform.transform(vector);
        for (int i = 0; i < 4; i++) {
            point[i] = FixedMath.toFixed(vector[i]);
        }
    }

    /**
     * Uniform scale from one 16.16 value.
     */
    public static void setScaleInt(Transformable transformable, int scale) {
        float value = FixedMath.toFloat(scale);
        transformable.setScale(value, value, value);
    }

    private static void scaleNode(Transformable transformable, float scale) {
        if (transformable != null) {
            transformable.setScale(scale, scale, scale);
        }
    }

    /**
     * Default scale 0.1 for part copies; null is skipped.
     */
    private static void scaleNode(Transformable transformable) {
        if (transformable != null) {
            transformable.setScale(0.1F, 0.1F, 0.1F);
        }
    }

    /**
     * The rotation axis is (x, y, 0); z is always 0.
     */
    public static void setOrientationInt(Transformable transformable, int angle, int x, int y) {
        transformable.setOrientation(FixedMath.toFloat(angle), FixedMath.toFloat(x), FixedMath.toFloat(y), FixedMath.toFloat(0));
    }

    public static void setTranslationInt(Transformable transformable, int x, int y, int z) {
        transformable.setTranslation(FixedMath.toFloat(x), FixedMath.toFloat(y), FixedMath.toFloat(z));
    }

    public static void setupCamera(Camera camera, int fovy, int aspect, int near, int far) {
        camera.setPerspective(FixedMath.toFloat(fovy), FixedMath.toFloat(aspect), FixedMath.toFloat(near), FixedMath.toFloat(far));
    }

    /**
     * Moves point from node's space into target's space, using the shared TMP_TRANSFORM.
     */
    public static void transformTo(Node node, Node target, int[] point) {
        Transform transform = TMP_TRANSFORM;
        node.getTransformTo(target, transform);
        transformPoint(transform, point);
    }

    /**
     * Sets image as the texture of submesh 0 of every mesh under node. A missing appearance is
     * created only when there is an image, and a missing texture is created with REPLACE blending.
     * An existing texture gets the new image, or is removed when image is null.
     */
    public static void bindImage(Node node, Image2D image) {
        if (node instanceof Mesh) {
            Mesh mesh;
            Appearance appearance;
            if ((appearance = (mesh = (Mesh) node).getAppearance(0)) == null && image != null) {
                appearance = new Appearance();
                mesh.setAppearance(0, appearance);
            }
            if (appearance != null) {
                Texture2D texture;
                if ((texture = appearance.getTexture(0)) == null) {
                    if (image != null) {
                        Texture2D created;
                        (created = new Texture2D(image)).setBlending(Texture2D.FUNC_REPLACE);
                        appearance.setTexture(0, created);
                        return;
                    }
                } else {
                    if (image == null) {
                        appearance.setTexture(0, null);
                        return;
                    }
                    texture.setImage(image);
                }
            }
            return;
        }
        if (node instanceof Group) {
            Group group;
            int childCount = (group = (Group) node).getChildCount();
            for (int i = 0; i < childCount; i++) {
                bindImage(group.getChild(i), image);
            }
        }
    }

    /**
     * Mask bits apply to submesh 0 of every mesh under node. Bit 1 puts the mesh on layer 1 with
     * depth test on and depth write off. Bit 2 turns on perspective correction. Bit 4 duplicates
     * the appearance and polygon mode so shared ones stay unchanged, and sets clockwise winding.
     * Bits 2 and 16 together pick counter-clockwise when bit 4 is set, clockwise otherwise. Bit 8
     * adjusts alpha by blending mode. Mask 22 therefore ends counter-clockwise, and mask 18
     * clockwise.
     */
    public static void setMeshFlags(Node node, int mask) {
        Mesh mesh;
        if ((mesh = node instanceof Mesh ? (Mesh) node : null) != null) {
            Appearance appearance = mesh.getAppearance(0);
            if ((mask & 4) != 0 && appearance != null) {
                appearance = (Appearance) appearance.duplicate();
                mesh.setAppearance(0, appearance);
            } else if (appearance == null && (mask & 0xf) != 0) {
                appearance = new Appearance();
                mesh.setAppearance(0, appearance);
            }
            CompositingMode compositing;
            // A compositing mode is created only for bits 1 or 8, and a polygon mode only for bits
            // 1, 2 or 4.
            if ((compositing = appearance != null ? appearance.getCompositingMode() : null) == null && (mask & 9) != 0) {
                compositing = new CompositingMode();
                appearance.setCompositingMode(compositing);
            }
            PolygonMode polygon = appearance != null ? appearance.getPolygonMode() : null;
            if ((mask & 4) != 0 && polygon != null) {
                polygon = (PolygonMode) polygon.duplicate();
                appearance.setPolygonMode(polygon);
            }
            if (polygon == null && (mask & 7) != 0) {
                polygon = new PolygonMode();
                appearance.setPolygonMode(polygon);
            }
            if ((mask & 1) != 0) {
                appearance.setLayer(1);
                compositing.setDepthTestEnable(true);
                compositing.setDepthWriteEnable(false);
            }
            if ((mask & 2) != 0) {
                polygon.setPerspectiveCorrectionEnable(true);
            }
            if ((mask & 4) != 0) {
                polygon.setWinding(PolygonMode.WINDING_CW);
            }
            if ((mask & 2) != 0 && (mask & 0x10) != 0) {
                if ((mask & 4) != 0) {
                    polygon.setWinding(PolygonMode.WINDING_CCW);
                } else {
                    polygon.setWinding(PolygonMode.WINDING_CW);
                }
            }
            if ((mask & 8) != 0) {
                // Blended meshes move to layer 2 with depth write
                // off, so they draw after the opaque ones.
                if (compositing != null && (compositing.getBlending() == CompositingMode.ALPHA || compositing.getBlending() == CompositingMode.ALPHA_ADD)) {
                    compositing.setAlphaThreshold(0.0F);
                    compositing.setDepthTestEnable(true);
                    compositing.setDepthWriteEnable(false);
                    appearance.setLayer(2);
                    return;
                }
                // With REPLACE, any alpha below 1.0 is cut.
                if (compositing != null && compositing.getBlending() == CompositingMode.REPLACE) {
                    compositing.setAlphaThreshold(1.0F);
                }
            }
            return;
        }
        if (node instanceof Group) {
            Group group;
            int childCount = (group = (Group) node).getChildCount();
            for (int i = 0; i < childCount; i++) {
                setMeshFlags(group.getChild(i), mask);
            }
        }
    }

    /**
     * Detaches node when it has a parent, which must be a Group, and returns node.
     */
    public static Node removeFromParent(Node node) {
        if (node != null && node.getParent() != null) {
            ((Group) node.getParent()).removeChild(node);
        }
        return node;
    }

    /**
     * Builds a transform that places an object at from, looking towards to; both are 16.16 points,
     * and 1.5258789e-05 is 1 / 65536. The side axis is horizontal, (-forward z, 0, forward x)
     * normalized, and up is side crossed with forward. The view matrix built from these axes and
     * the eye offset is inverted at the end. from must differ from to, and the direction must not
     * be straight up or down, where the side length is zero.
     */
    public static void lookAt(Transform transform, int fromX, int fromY, int fromZ, int toX, int toY, int toZ) {
        if (transform == null) {
            return;
        }
        float eyeX = fromX * 1.5258789e-05F;
        float eyeY = fromY * 1.5258789e-05F;
        float eyeZ = fromZ * 1.5258789e-05F;
        float dx = (toX - fromX) * 1.5258789e-05F;
        float dy = (toY - fromY) * 1.5258789e-05F;
        float dz = (toZ - fromZ) * 1.5258789e-05F;
        float invLength = 1.0F / (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        float forwardX = dx * invLength;
        float forwardY = dy * invLength;
        float forwardZ;
        float rawSide = -(forwardZ = dz * invLength);
        float invSide = 1.0F / (float) Math.sqrt(rawSide * rawSide + forwardX * forwardX);
        float sideX = rawSide * invSide;
        float sideZ;
        float upX = -((sideZ = forwardX * invSide) * forwardY);
        float upY = sideZ * forwardX - sideX * forwardZ;
        float upZ = sideX * forwardY;
        float[] matrix;
        (matrix = TMP_MATRIX)[0] = sideX;
        matrix[1] = 0.0F;
        matrix[2] = sideZ;
        matrix[3] = 0.0F;
        matrix[4] = upX;
        matrix[5] = upY;
        matrix[6] = upZ;
        matrix[7] = 0.0F;
        matrix[8] = -forwardX;
        matrix[9] = -forwardY;
        matrix[10] = -forwardZ;
        matrix[11] = 0.0F;
        matrix[12] = 0.0F;
        matrix[13] = 0.0F;
        matrix[14] = 0.0F;
        matrix[15] = 1.0F;
        transform.set(matrix);
        transform.postTranslate(-eyeX, -eyeY, -eyeZ);
        transform.invert();
    }

    /**
     * Sets result to the camera's projection times the inverse of view, using the shared
     * TMP_TRANSFORM2.
     */
    public static void viewProjection(Camera camera, Transform view, Transform result) {
        camera.getProjection(result);
        Transform inverse;
        (inverse = TMP_TRANSFORM2).set(view);
        inverse.invert();
        result.postMultiply(inverse);
    }

    /**
     * Projects a 16.16 point to screen pixels. After the transform, x and y are divided by 1.5
     * times w, scaled by 0.8 with y flipped, and moved to the screen centre. With width 320 and x
     * / (1.5 w) = 0.5, the column is 0.5 * 0.8 * 320 + 160 = 288.
     */
    public static void projectPoint(int[] screen, int[] point, int width, int height, Transform transform) {
        float[] vector;
        (vector = TMP_VEC)[0] = point[0] * 1.5258789e-05F;
        vector[1] = point[1] * 1.5258789e-05F;
        vector[2] = point[2] * 1.5258789e-05F;
        vector[3] = 1.0F;
        transform.transform(vector);
        float w;
        if ((w = vector[3] * 1.5F) > 0.0F) {
            float invW = 1.0F / w;
            float x = vector[0] * invW;
            float y = vector[1] * invW;
            float scaledX = x * 0.8F;
            float scaledY = y * -0.8F;
            screen[0] = (int) (scaledX * width + (width >> 1));
            screen[1] = (int) (scaledY * height + (height >> 1));
            return;
        }
        // behind the camera
        screen[0] = Integer.MAX_VALUE;
        screen[1] = Integer.MAX_VALUE;
    }

    /**
     * Copies a Mesh or a Group tree. A copied mesh shares the source's vertex buffer, index
     * buffers and appearances, and a group gets clones of its children. User id, translation,
     * orientation, scale and animation tracks are carried over. Any other node type leaves copy
     * null and throws, as does a null node.
     */
    private static Node cloneNode(Node node) {
        Object copy = null;
        if (node instanceof Mesh) {
            Mesh mesh;
            VertexBuffer vertexBuffer = (mesh = (Mesh) node).getVertexBuffer();
            int submeshCount;
            IndexBuffer[] buffers = new IndexBuffer[submeshCount = mesh.getSubmeshCount()];
            Appearance[] appearances = new Appearance[submeshCount];
            for (int i = 0; i < submeshCount; i++) {
                buffers[i] = mesh.getIndexBuffer(i);
                appearances[i] = mesh.getAppearance(i);
            }
            copy = new Mesh(vertexBuffer, buffers, appearances);
        } else if (node instanceof Group) {
            Group group = new Group();
            Group source;
            int childCount = (source = (Group) node).getChildCount();
            for (int i = 0; i < childCount; i++) {
                group.addChild(cloneNode(source.getChild(i)));
            }
            copy = group;
        }
        ((Object3D) copy).setUserID(node.getUserID());
        float[] vector = TMP_VEC;
        node.getTranslation(vector);
        ((Transformable) copy).setTranslation(vector[0], vector[1], vector[2]);
        node.getOrientation(vector);
        ((Transformable) copy).setOrientation(vector[0], vector[1], vector[2], vector[3]);
        node.getScale(vector);
        ((Transformable) copy).setScale(vector[0], vector[1], vector[2]);
        int animationTrackCount = node.getAnimationTrackCount();
        for (int i = 0; i < animationTrackCount; i++) {
            ((Object3D) copy).addAnimationTrack(node.getAnimationTrack(i));
        }
        return (Node) copy;
    }

    /**
     * Returns 3, 4 or 16 for fixed id sets, 1 for a part category, and 2 when the high byte of a
     * part code maps through PartTextures.ids to id. Everything else gives 5.
     */
    public final int classifyKey(int id) {
        if (id == 112 || id == 110) {
            return 3;
        }
        if (id == 57 || id == 46) {
            return 4;
        }
        if (id == 101 || id == 70 || id == 85 || id == 96 || id == 4 || id == 3) {
            return 16;
        }
        if (indexOfShort(id, partCategories, 0) != -1) {
            return 1;
        }
        for (int i = 0; i < partCodes.length; i++) {
            short code = partCodes[i];
            if (PartTextures.ids[code >> 8 & 0xff] == id) {
                return 2;
            }
        }
        return 5;
    }

    public final int getMoney() {
        return money;
    }

    public final void setMoney(int value) {
        money = value;
        OnlineClient.flush();
    }

    /**
     * Snaps displayedMoney to the balance less the loadout's cost and targetMoney to the balance,
     * so no easing is left.
     */
    public final void cancelPending() {
        int remaining = money;
        for (int i = 0; i < 3; i++) {
            int item;
            if ((item = loadout[i]) != -1) {
                remaining -= OnlineClient.getCost(item, 3, MenuScreen.sPrices[item]);
            }
        }
        displayedMoney = remaining;
        targetMoney = money;
    }

    /**
     * Eases displayedMoney towards the balance less the loadout's cost, and targetMoney towards
     * the balance. Each 100 ms of wall time halves the gap, and a gap under 10 snaps. A call makes
     * at most one halving, because a longer gap is cut to 100 ms. From 1000 towards 600 the shown
     * amount goes 800, 700, 650, 625, 612, 606, then 600.
     */
    public final void updateMoney() {
        int remaining = money;
        for (int i = 0; i < 3; i++) {
            int item;
            if ((item = loadout[i]) != -1) {
                remaining -= OnlineClient.getCost(item, 3, MenuScreen.sPrices[item]);
            }
        }
        if (displayedMoney - remaining < 10 && displayedMoney - remaining > -10) {
            displayedMoney = remaining;
        }
        if (targetMoney - money < 10 && targetMoney - money > -10) {
            targetMoney = money;
        }
        long now = System.currentTimeMillis();
        if (lastMoneyTime == 0L) {
            lastMoneyTime = now;
        }
        moneyTimer = (int) (moneyTimer + (now - lastMoneyTime));
        lastMoneyTime = now;
        if (moneyTimer - moneyTick > 100) {
            moneyTimer = moneyTick + 100;
        }
        // ease the shown amounts towards their targets every 100 ms
        while (moneyTimer > moneyTick) {
            displayedMoney = (displayedMoney + remaining) / 2;
            targetMoney = (targetMoney + money) / 2;
            moneyTick += 100;
        }
    }

    public final int getDisplayCost() {
        return displayedMoney;
    }

    /**
     * The balance less the loadout's cost, without easing.
     */
    public final int getNeeded() {
        int remaining = money;
        for (int i = 0; i < 3; i++) {
            int item;
            if ((item = loadout[i]) != -1) {
                remaining -= OnlineClient.getCost(item, 3, MenuScreen.sPrices[item]);
            }
        }
        return remaining;
    }

    public final int getTargetCost() {
        return targetMoney;
    }

    /**
     * Snaps the shown amounts first, so the display then eases from the old balance to the new
     * one.
     */
    public final void addCost(int amount) {
        cancelPending();
        money += amount;
        OnlineClient.flush();
    }

    /**
     * Sets the event's bought bit, recording the unbought count just before, so refreshFlags can
     * tell when it drops from 2 to 1. Negative events are ignored.
     */
    public final void markBought(int event) {
        if (event >= 0) {
            freeBefore = countFree();
            boughtMask |= 1 << event;
            refreshFlags();
        }
    }

    /**
     * Charges the event's entry fee, then sets its owned bit and refreshes the new-item state.
     */
    public final void markSold(int event) {
        money -= getValue(event);
        OnlineClient.flush();
        if (event >= 0) {
            ownedMask |= 1 << event;
            refreshFlags();
        }
    }

    public final boolean isBought(int event) {
        if ((boughtMask & 1 << event) != 0) {
            return true;
        }
        return false;
    }

    public final boolean canBuy(int action) {
        return checkAction(action, -1);
    }

    /**
     * Records progress on one achievement bit and reports whether this call met it. An achievement
     * already earned returns false and changes nothing. For an achievement with a counter, value
     * is first added to the counter; for 1048576 a bit is set instead. Each action then has its
     * own test, and one that is met is added to achievementMask, queued for a banner, and returns
     * true.
     */
    public final boolean checkAction(int action, int value) {
        if (isActionDefined(action) && !hasPart(action)) {
            if (hasActionValue(action)) {
                int current = actionValue(action);
                int updated;
                if (action == 1048576) {
                    int active = countActive();
                    // With 3 active parts, value 2 sets bit 2 on the normal side and bit 5 on the
                    // cop side; the test below needs bits 0 to 5.
                    updated = current | 1 << value + (copSide ? active : 0);
                } else {
                    updated = current + value;
                }
                int slot;
                if ((slot = actionSlotOf(action)) >= 0 && slot < achievementValues.length) {
                    achievementValues[slot] = updated;
                }
            }
            boolean met;
            if (!isActionDefined(action)) {
                met = false;
            } else {
                boolean done = false;
                switch (action) {
                    case 1:
                        done = true;
                        // Every event except the last must be bought with rank 3.
                        for (int i = 0; i < eventCount - 1; i++) {
                            if (!isBought(i) || rankList[i] != 3) {
                                done = false;
                                break;
                            }
                        }
                        break;
                    case 2:
                        done = true;
                        for (int i = 0; i < eventCount - 1; i++) {
                            if (!isBought(i) || rankList[i] == -1) {
                                done = false;
                                break;
                            }
                        }
                        break;
                    case 4:
                        if (hasActionValue(action)) {
                            done = actionValue(action) >= 100;
                        }
                        break;
                    case 8:
                        done = true;
                        break;
                    case 16:
                        done = true;
                        break;
                    case 32:
                        // Met when the second car is bought.
                        done = ownedCount == 2;
                        break;
                    case 64:
                        done = value < 250;
                        break;
                    case 128:
                        if (hasActionValue(action)) {
                            done = actionValue(action) >= 13107200;
                        }
                        break;
                    case 256:
                        // ownedList fills with -1 from the end as cars are bought, so this is met
                        // once countActive() cars have been bought: with 10 parts and 4 active,
                        // ownedList[6] is -1 after the fourth purchase.
                        done = ownedList[ownedList.length - countActive()] == -1;
                        break;
                    case 512:
                        if (hasActionValue(action)) {
                            done = actionValue(action) >= 50;
                        }
                        break;
                    case 1024:
                        if (hasActionValue(action)) {
                            done = actionValue(action) >= 30;
                        }
                        break;
                    case 2048:
                        {
                            done = true;
                            int i = 0;
                            while (true) {
                                if (i >= eventCount - 1) {
                                    break;
                                }
                                if (!isFlagged(i) && (!isBought(i) || rankList[i] != 3)) {
                                    done = false;
                                    break;
                                }
                                i++;
                            }
                            break;
                        }
                    case 4096:
                        {
                            // Met only when exactly one unflagged event has been won with rank 3;
                            // counting stops at 2.
                            int golds = 0;
                            for (int i = 0; i < eventCount && golds < 2; i++) {
                                if (!isFlagged(i) && isBought(i) && rankList[i] == 3) {
                                    golds++;
                                }
                            }
                            done = golds == 1;
                            break;
                        }
                    case 8192:
                        done = true;
                        break;
                    case 16384:
                        done = true;
                        break;
                    case 32768:
                        done = value > 250;
                        break;
                    case 65536:
                        done = true;
                        break;
                    case 131072:
                        if (hasActionValue(action)) {
                            done = actionValue(action) >= 100;
                        }
                        break;
                    case 262144:
                        if (hasActionValue(action)) {
                            done = actionValue(action) >= 6553600;
                        }
                        break;
                    case 524288:
                        done = true;
                        break;
                    case 1048576:
                        {
                            int required = countActive() << 1;
                            int mask = actionValue(action);
                            done = true;
                            for (int i = 0; i < required && done; i++) {
                                if ((mask & 1 << i) == 0) {
                                    done = false;
                                }
                            }
                            break;
                        }
                    case 2097152:
                        if (hasActionValue(action)) {
                            done = actionValue(action) >= 10;
                        }
                        break;
                    case 4194304:
                        {
                            done = true;
                            int i = 0;
                            while (true) {
                                if (i >= eventCount) {
                                    break;
                                }
                                if (isFlagged(i) && (!isBought(i) || rankList[i] != 3)) {
                                    done = false;
                                    break;
                                }
                                i++;
                            }
                            break;
                        }
                    case 8388608:
                        if (hasActionValue(action)) {
                            done = actionValue(action) >= 500;
                        }
                        break;
                    case 16777216:
                        if (hasActionValue(action)) {
                            done = actionValue(action) >= 10;
                        }
                        break;
                    case 33554432:
                        if (hasActionValue(action)) {
                            done = actionValue(action) >= 10;
                        }
                        break;
                    case 67108864:
                    case 134217728:
                    case 268435456:
                    case 536870912:
                    case 1073741824:
                        done = true;
                        break;
                    default:
                        break;
                }
                met = done;
            }
            if (met) {
                if (isActionDefined(action) && !hasPart(action)) {
                    achievementMask |= action;
                }
                // queue the notification unless the ring buffer is full
                if (!(!isPauseState() && (queueTail + 1) % achievementQueue.length == queueHead)) {
                    // When the queue is empty, the action goes in at head and the timer is allowed
                    // to fire on the next tick; otherwise it goes in after tail. When all five
                    // places are taken the banner is dropped, but the achievement still counts.
                    if (isPauseState()) {
                        achievementQueue[queueHead] = action;
                        queueTail = queueHead;
                        if (queueTimer < 0) {
                            queueTimer = 0;
                        }
                    } else {
                        queueTail = (queueTail + 1) % achievementQueue.length;
                        achievementQueue[queueTail] = action;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * True when the achievement has been earned.
     */
    public final boolean hasPart(int action) {
        if (isActionDefined(action) && (achievementMask & action) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Clears earned bits and counters, and leaves the banner queue empty (tail -1), enabled and
     * ready.
     */
    private void resetActions() {
        achievementMask = 0;
        for (int i = 0; i < achievementValues.length; i++) {
            achievementValues[i] = 0;
        }
        queueHead = 0;
        queueTail = -1;
        queueTimer = 0;
        queueEnabled = true;
    }

    /**
     * Counter slot for the achievements that count something, -1 for the others.
     */
    private static int actionSlotOf(int action) {
        switch (action) {
            case 4:
                return 0;
            case 128:
                return 2;
            case 512:
                return 3;
            case 1024:
                return 4;
            case 131072:
                return 7;
            case 262144:
                return 8;
            case 1048576:
                return 9;
            case 2097152:
                return 10;
            case 8388608:
                return 1;
            case 16777216:
                return 5;
            case 33554432:
                return 6;
            default:
                return -1;
        }
    }

    private boolean hasActionValue(int action) {
        if (isActionDefined(action)) {
            int slot;
            if ((slot = actionSlotOf(action)) >= 0 && slot < achievementValues.length) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * The action's counter value, or -1 when it has no counter.
     */
    private int actionValue(int action) {
        if (isActionDefined(action) && hasActionValue(action)) {
            int slot = actionSlotOf(action);
            return achievementValues[slot];
        }
        return -1;
    }

    public static boolean isActionDefined(int action) {
        if ((0 & action) == 0) {
            return true;
        }
        return false;
    }

    /**
     * True when the banner queue is empty.
     */
    private boolean isPauseState() {
        if (queueTail == -1) {
            return true;
        }
        return false;
    }

    /**
     * Starts the banner for an action bit. The bit's position picks the string from keyCodesA:
     * 4096 is 1 << 12, so it gives keyCodesA[12].
     */
    private void startTransitionEffect(int action) {
        if (isActionDefined(action)) {
            effectActive = true;
            effectTime = 0;
            int bit = 0;
            for (; action != 1 && action > 0; action >>= 1) {
                bit++;
            }
            effectText = keyCodesA[bit];
        }
    }

    /**
     * Switching the banner queue back on resets its timer, so a waiting banner shows on the next
     * tick.
     */
    public final void setCanvasStateFlag(boolean enabled) {
        if (this.queueEnabled != enabled) {
            if (!this.queueEnabled) {
                queueTimer = 0;
            }
            this.queueEnabled = enabled;
        }
    }

    /**
     * Override 0 makes every event owned; otherwise ownedMask decides.
     */
    public final boolean isOwned(int event) {
        if (unlocked[0]) {
            return true;
        }
        if ((ownedMask & 1 << event) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Takes a fresh snapshot of isOwned for every event.
     */
    private void computeBits() {
        knownOwned = new boolean[eventCount];
        for (int i = 0; i < eventCount; i++) {
            knownOwned[i] = isOwned(i);
        }
    }

    /**
     * Lists the events that are owned now but not in the snapshot, adds them to the snapshot, and
     * flags that a message is due. lastFree is set when the unbought count is now 1 and markBought
     * saw 2.
     */
    private void refreshFlags() {
        hasNewItems = false;
        int added = 0;
        for (int i = 0; i < eventCount; i++) {
            if (!knownOwned[i] && isOwned(i)) {
                added++;
            }
        }
        if (added > 0) {
            newItems = new int[added];
            int next = 0;
            for (int i = 0; i < eventCount; i++) {
                if (!knownOwned[i] && isOwned(i)) {
                    knownOwned[i] = true;
                    newItems[next++] = i;
                }
            }
            hasNewItems = true;
        }
        lastFree = false;
        int free;
        if ((free = countFree()) == 1 && freeBefore == free + 1) {
            lastFree = true;
        }
    }

    private int countFree() {
        int count = 0;
        for (int i = 0; i < eventCount; i++) {
            if (!isBought(i)) {
                count++;
            }
        }
        return count;
    }

    public final int[] getPendingPath() {
        return newItems;
    }

    public final void clearNewItems() {
        newItems = null;
    }

    /**
     * Returns one pending message per call, in priority order: the last unbought event (string
     * 404), then the newest unannounced car purchase (string 403 with the car's name), then new
     * events (string 402). Returns null when nothing is pending. Each message is consumed, and the
     * next call reuses the returned buffer.
     */
    public final TextBuffer getPendingText() {
        StringTable table = this.strings;
        if (lastFree) {
            lastFree = false;
            messageText.setLength(0);
            messageText.append(table.getText(404));
            return messageText;
        }
        if (undoCount > 0) {
            undoCount--;
            byte car = undoStack[undoCount];
            short name = partIds[car];
            TextBuffer text = table.getText(403).substitute(this.strings.getText(name));
            messageText.setLength(0);
            messageText.append(text);
            return messageText;
        }
        if (hasNewItems) {
            hasNewItems = false;
            messageText.setLength(0);
            messageText.append(table.getText(402));
            return messageText;
        }
        return null;
    }

    /**
     * Counts recent entries whose high half is above the low half, and the reverse, sums the
     * flags, and counts negative flags. Score 0x00050003 has high half 5 and low half 3, so it
     * adds to higherCount.
     */
    private void computeStats() {
        int lower = 0;
        int higher = 0;
        int sum = 0;
        int negatives = 0;
        for (int i = 0; i < 5; i++) {
            int high = recentScores[i] >> 16;
            int low = recentScores[i] & 0xffff;
            byte value = recentFlags[i];
            if (high > low) {
                higher++;
            }
            if (low > high) {
                lower++;
            }
            if (value < 0) {
                negatives++;
            }
            sum += value;
        }
        lowerCount = lower;
        higherCount = higher;
        flagSum = sum;
        negativeCount = negatives;
    }

    /**
     * Draws a diamond as two triangles around the box centre. The left reach grows with
     * lowerCount, the right with higherCount and the bottom with negativeCount, each as count out
     * of 5 of the half size; the top uses halfHeight * flagSum / 5 / 3 and never goes below 0. A
     * zero reach is drawn as 5 pixels. For a box from 0 to 100 with lowerCount 2, leftX is 51 - 50
     * * 2 / 5 = 31.
     */
    public final void drawRadar(Graphics g, int left, int top, int right, int bottom) {
        int centerX = (left + right) / 2 + 1;
        int centerY = (top + bottom) / 2 + 1;
        int halfWidth = (right - left) / 2;
        int halfHeight = (bottom - top) / 2;
        int leftX = centerX - halfWidth * lowerCount / 5;
        int rightX = centerX + halfWidth * higherCount / 5;
        int topY = centerY - Math.max(0, halfHeight * flagSum / 5 / 3);
        int bottomY = centerY + halfHeight * negativeCount / 5;
        if (leftX == centerX) {
            leftX -= 5;
        }
        if (rightX == centerX) {
            rightX += 5;
        }
        if (topY == centerY) {
            topY -= 5;
        }
        if (bottomY == centerY) {
            bottomY += 5;
        }
        ModelLoader.setColor(g, 60);
        g.fillTriangle(leftX, centerY, centerX, topY, rightX, centerY);
        g.fillTriangle(leftX, centerY, centerX, bottomY, rightX, centerY);
    }

    public static int getBestSeed() {
        return lastSeed;
    }

    /**
     * Shown grouped by the menu's label 48.
     */
    public static int getFlagsLong() {
        return nextEvent;
    }

    /**
     * Shown grouped by the menu's label 98.
     */
    public static int getFlagsValue() {
        return lastSeed;
    }

    /**
     * Static shortcut to the instance's string table.
     */
    public static TextBuffer getHintText(int id) {
        return instance.strings.getText(id);
    }

    /**
     * The online name, or string 73 when there is none.
     */
    public static TextBuffer getInputName() {
        TextBuffer name;
        if ((name = OnlineClient.getName()) == null) {
            return instance.strings.getText(73);
        }
        return name;
    }

    /**
     * Label text for a pad state. Most states map to a fixed string; states 16, 33, 36, 54, 79 and
     * 82 fill a template with online or shop values. Unknown states give the text XXX.
     */
    public final TextBuffer getActionLabel(int action) {
        StringTable table = this.strings;
        switch (action) {
            case 9:
                return table.getText(70);
            case 10:
                return table.getText(117);
            case 11:
                return table.getText(118);
            case 12:
                return table.getText(197);
            case 13:
                return table.getText(198);
            case 15:
                return table.getText(135);
            case 16:
                {
                    TextBuffer scratch;
                    (scratch = this.strings.newBuffer()).append(OnlineClient.getHeight());
                    return this.strings.getText(26).substitute(scratch);
                }
            case 17:
                return this.strings.getText(27);
            case 23:
                return table.getText(29);
            case 27:
                return table.getText(144);
            case 32:
                return table.getText(68);
            case 33:
                {
                    TextBuffer scratch;
                    (scratch = this.strings.newBuffer()).append(getInputName());
                    return this.strings.getText(72).substitute(scratch);
                }
            case 34:
                return table.getText(69);
            case 36:
                {
                    TextBuffer[] args = {this.strings.createText(OnlineClient.getFlags())};
                    return this.strings.getText(146).format(args);
                }
            case 47:
                return table.getText(163);
            case 48:
                return table.getText(173);
            case 49:
                return table.getText(161);
            case 50:
                return table.getText(171);
            case 51:
                return table.getText(172);
            case 53:
                return table.getText(166);
            case 54:
                {
                    TextBuffer[] args = {this.strings.createText(Integer.toString(OnlineClient.getCompletedCount())),
                            this.strings.createText(Integer.toString(OnlineClient.getTotalCount()))};
                    return this.strings.getText(167).format(args);
                }
            case 55:
                return this.strings.getText(168);
            case 56:
                return table.getText(175);
            case 57:
                return this.strings.getText(177);
            case 71:
            case 72:
            case 75:
                return table.getText(218);
            case 73:
            case 74:
                return table.getText(279);
            case 76:
                return table.getText(217);
            case 78:
                return table.getText(221);
            case 79:
                {
                    TextBuffer scratch = this.strings.newBuffer();
                    // Cost of the selected shop item, formatted as money.
                    appendValue(OnlineClient.getCost(MenuScreen.sSelectedIndex, 0, MenuScreen.sCosts[MenuScreen.sSelectedIndex]), scratch);
                    return this.strings.getText(21).substitute(scratch);
                }
            case 81:
                return table.getText(22);
            case 82:
                {
                    TextBuffer scratch;
                    (scratch = this.strings.newBuffer()).append(this.strings.createText(new StringBuffer().append(" ").append(OnlineClient.getPlayerName()).toString()));
                    return this.strings.getText(23).substitute(scratch);
                }
            case 96:
                return table.getText(65);
            case 121:
                return table.getText(49);
            default:
                return this.strings.createText("XXX");
        }
    }

    /**
     * Target text of the current event for medal 3, 2 or 1, which read targets[2], [1] and [0].
     * Types 0 to 2 return fixed strings, type 3 writes a unit-scaled whole number and its unit,
     * types 4 and 5 write a time, and type 6 a filled template; other types give string 41. Some
     * branches return a table string instead of out, so callers must use the returned buffer.
     */
    public final TextBuffer describeSlot(byte medal, TextBuffer out) {
        byte type = eventTypes[this.vehicleIndex];
        StringTable table = this.strings;
        int[] targets = eventTargets[this.vehicleIndex];
        switch (type) {
            case 0:
            case 1:
            case 2:
                if (medal == 3) {
                    return table.getText(358);
                }
                if (medal == 2) {
                    return table.getText(359);
                }
                if (medal == 1) {
                    return table.getText(360);
                }
                return out;
            case 3:
                {
                    // For any other medal the number written is 0.
                    int target = 0;
                    if (medal == 3) {
                        target = scaleByMode(eventTargets[this.vehicleIndex][2]);
                    } else if (medal == 2) {
                        target = scaleByMode(eventTargets[this.vehicleIndex][1]);
                    } else if (medal == 1) {
                        target = scaleByMode(eventTargets[this.vehicleIndex][0]);
                    }
                    formatNumber(target >> 16, false, out);
                    out.append(" ");
                    // describeField(173) returns the unit string and leaves out as it is, so this
                    // appends the unit after the space.
                    out.append(describeField(173, out));
                    return out;
                }
            case 4:
            case 5:
                if (medal == 3) {
                    formatTime(scaleFixed(targets[2]), 2, out);
                } else if (medal == 2) {
                    formatTime(scaleFixed(targets[1]), 2, out);
                } else if (medal == 1) {
                    formatTime(scaleFixed(targets[0]), 2, out);
                }
                return out;
            case 6:
                {
                    int[] source = eventTargets[this.vehicleIndex];
                    // The pooled int array is released after formatTemplate; obtain and release
                    // must stay paired.
                    int[] args = IntPool.getInstance().obtain(1);
                    if (medal == 3) {
                        args[0] = source[2] >> 16;
                    } else if (medal == 2) {
                        args[0] = source[1] >> 16;
                    } else if (medal == 1) {
                        args[0] = source[0] >> 16;
                    }
                    TextBuffer pattern = this.strings.getText(361);
                    this.strings.formatTemplate(out, pattern, args);
                    IntPool.getInstance().release();
                    return out;
                }
            default:
                return table.getText(41);
        }
    }

    /**
     * Strings 290, 289 and 288 for ranks 3, 2 and 1, and string 6 otherwise.
     */
    private TextBuffer rankText() {
        if (rankList[this.vehicleIndex] == 3) {
            return this.strings.getText(290);
        }
        if (rankList[this.vehicleIndex] == 2) {
            return this.strings.getText(289);
        }
        if (rankList[this.vehicleIndex] == 1) {
            return this.strings.getText(288);
        }
        return this.strings.getText(6);
    }

    /**
     * Text for a UI field id about the current event or the settings. Depending on the field, the
     * result is a table string, out itself, or a new XXX text when the field or event type is not
     * handled, so callers must display the returned buffer. Many fields show a value only once the
     * event is owned and otherwise return out with nothing added.
     */
    public final TextBuffer describeField(int field, TextBuffer out) {
        switch (field) {
            case 41:
                switch (soundMode) {
                    case 0:
                        return this.strings.getText(9);
                    case 1:
                        return this.strings.getText(14);
                    case 2:
                        return this.strings.getText(15);
                    default:
                        return this.strings.getText(9);
                }
            case 42:
                if (musicOn) {
                    return this.strings.getText(10);
                }
                return this.strings.getText(9);
            case 43:
                if (sfxOn) {
                    return this.strings.getText(10);
                }
                return this.strings.getText(9);
            case 108:
                {
                    int id;
                    switch (eventTypes[this.vehicleIndex]) {
                        case 0:
                            id = 280;
                            break;
                        case 1:
                            id = 281;
                            break;
                        case 2:
                            id = 282;
                            break;
                        case 3:
                            id = 283;
                            break;
                        case 4:
                            id = 284;
                            break;
                        case 5:
                            id = 285;
                            break;
                        case 6:
                            id = 286;
                            break;
                        default:
                            id = 41;
                            break;
                    }
                    return this.strings.getText(id);
                }
            case 110:
                {
                    int id;
                    // Track flags 0, 1 and 2 pick strings 400, 399 and 401; any other flag asks
                    // for string -1.
                    switch (trackFlags[selectedTrack]) {
                        case 0:
                            id = 400;
                            break;
                        case 1:
                            id = 399;
                            break;
                        case 2:
                            id = 401;
                            break;
                        default:
                            id = -1;
                            break;
                    }
                    return this.strings.getText(id);
                }
            case 111:
                return this.strings.getText(vehicleModel(eventTypes[this.vehicleIndex]));
            case 112:
                // Flags are shown only in career mode; otherwise out is returned unchanged.
                if (isCareerMode()) {
                    appendBits(flags[this.vehicleIndex], out);
                }
                return out;
            case 114:
                return describeSlot((byte) 3, out);
            case 115:
                return describeSlot((byte) 2, out);
            case 116:
                return describeSlot((byte) 1, out);
            case 127:
                formatLabel(lastScore, out);
                return out;
            case 134:
                appendValue(getTrackValue(this.vehicleIndex, mode), out);
                return out;
            case 163:
                return out;
            case 171:
                return this.strings.getText(eventNames[this.vehicleIndex]);
            case 172:
                if (eventNightFlags[this.vehicleIndex] == 1) {
                    return this.strings.getText(414);
                }
                return this.strings.getText(413);
            case 173:
                if (vibrationOn) {
                    return this.strings.getText(410);
                }
                return this.strings.getText(411);
            case 174:
                if (isOwned(this.vehicleIndex)) {
                    return rankText();
                }
                return out.append("");
            case 175:
                if (isOwned(this.vehicleIndex)) {
                    formatLabel(bestDist[this.vehicleIndex], out);
                } else {
                    out.append("");
                }
                return out;
            case 176:
                return out.append(currentStatus(this.vehicleIndex));
            case 177:
                {
                    out.append(FixedMath.toText(scaledDistance(this.vehicleIndex)));
                    out.append(" ");
                    if (vibrationOn) {
                        out.append(this.strings.getText(408));
                    } else {
                        out.append(this.strings.getText(409));
                    }
                    return out;
                }
            case 178:
                appendValue(getTrackValue(this.vehicleIndex, 1), out);
                return out;
            case 179:
                appendValue(getTrackValue(this.vehicleIndex, 2), out);
                return out;
            case 180:
                appendValue(getTrackValue(this.vehicleIndex, 3), out);
                return out;
            case 202:
                return this.strings.getText(effectText);
            case 210:
                switch (eventTypes[this.vehicleIndex]) {
                    case 0:
                    case 1:
                    case 2:
                    case 4:
                        return out.append(this.strings.getText(206));
                    case 3:
                        if (isOwned(this.vehicleIndex)) {
                            return out.append(this.strings.getText(212));
                        }
                        return out.append("");
                    case 5:
                        if (isOwned(this.vehicleIndex)) {
                            return out.append(this.strings.getText(357));
                        }
                        return out.append("");
                    case 6:
                        return out.append(this.strings.getText(211));
                    default:
                        break;
                }
                break;
            case 211:
                switch (eventTypes[this.vehicleIndex]) {
                    case 0:
                    case 4:
                        if (isOwned(this.vehicleIndex)) {
                            return out.append(this.strings.getText(357));
                        }
                        return out.append("");
                    case 1:
                    case 2:
                        return out.append(this.strings.getText(207));
                    case 3:
                    case 5:
                        if (isOwned(this.vehicleIndex)) {
                            return out.append(this.strings.getText(367));
                        }
                        return out.append("");
                    case 6:
                        if (isOwned(this.vehicleIndex)) {
                            return out.append(this.strings.getText(213));
                        }
                        return out.append("");
                    default:
                        break;
                }
                break;
            case 212:
                switch (eventTypes[this.vehicleIndex]) {
                    case 0:
                    case 2:
                    case 4:
                    case 6:
                        if (isOwned(this.vehicleIndex)) {
                            return out.append(this.strings.getText(367));
                        }
                        return out.append("");
                    case 1:
                        if (isOwned(this.vehicleIndex)) {
                            return out.append(this.strings.getText(357));
                        }
                        return out.append("");
                    case 3:
                    case 5:
                        return out.append("");
                    default:
                        break;
                }
                break;
            case 213:
                switch (eventTypes[this.vehicleIndex]) {
                    case 0:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        return out.append("");
                    case 1:
                        if (isOwned(this.vehicleIndex)) {
                            return out.append(this.strings.getText(367));
                        }
                        return out.append("");
                    default:
                        break;
                }
                break;
            case 215:
                switch (eventTypes[this.vehicleIndex]) {
                    case 0:
                    case 1:
                    case 2:
                    case 4:
                        {
                            out.append(FixedMath.toText(scaledDistance(this.vehicleIndex)));
                            out.append(" ");
                            if (vibrationOn) {
                                out.append(this.strings.getText(408));
                            } else {
                                out.append(this.strings.getText(409));
                            }
                            return out;
                        }
                    case 3:
                        if (isOwned(this.vehicleIndex)) {
                            out.append(scaleByMode(maxSpeed[this.vehicleIndex]));
                            out.append(" ");
                            if (vibrationOn) {
                                out.append(this.strings.getText(410));
                            } else {
                                out.append(this.strings.getText(411));
                            }
                            return out;
                        }
                        return out.append("");
                    case 5:
                        if (isOwned(this.vehicleIndex)) {
                            formatLabel(bestDist[this.vehicleIndex], out);
                            return out;
                        }
                        return out.append("");
                    case 6:
                        {
                            int limit;
                            // A time limit of 0 falls back to 240 s.
                            if ((limit = getTimeLimit(this.vehicleIndex)) == 0) {
                                limit = 240;
                            }
                            formatLabel(limit * 1000, out);
                            return out;
                        }
                    default:
                        break;
                }
                break;
            case 216:
                switch (eventTypes[this.vehicleIndex]) {
                    case 0:
                    case 4:
                        if (isOwned(this.vehicleIndex)) {
                            formatLabel(bestDist[this.vehicleIndex], out);
                            return out;
                        }
                        return out.append("");
                    case 1:
                    case 2:
                        return out.append(currentStatus(this.vehicleIndex));
                    case 3:
                    case 5:
                        if (isOwned(this.vehicleIndex)) {
                            return rankText();
                        }
                        return out.append("");
                    case 6:
                        if (isOwned(this.vehicleIndex)) {
                            return out.append(maxScore[this.vehicleIndex]);
                        }
                        return out.append("");
                    default:
                        break;
                }
                break;
            case 217:
                switch (eventTypes[this.vehicleIndex]) {
                    case 0:
                    case 2:
                    case 4:
                    case 6:
                        if (isOwned(this.vehicleIndex)) {
                            return rankText();
                        }
                        return out.append("");
                    case 1:
                        if (isOwned(this.vehicleIndex)) {
                            formatLabel(bestDist[this.vehicleIndex], out);
                            return out;
                        }
                        return out.append("");
                    case 3:
                    case 5:
                        return out.append("");
                    default:
                        break;
                }
                break;
            case 218:
                switch (eventTypes[this.vehicleIndex]) {
                    case 0:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        return out.append("");
                    case 1:
                        if (isOwned(this.vehicleIndex)) {
                            return rankText();
                        }
                        return out.append("");
                    default:
                        break;
                }
                break;
            case 224:
                {
                    out.append("");
                    return out;
                }
            case 225:
                {
                    out.append("");
                    return out;
                }
            default:
                break;
        }
        return this.strings.createText("XXX");
    }

    public final boolean takeFirstFlag() {
        if (firstFlag) {
            firstFlag = false;
            return true;
        }
        return false;
    }

    public final int getReturnState() {
        return returnState;
    }

    public final void setReturnState(int value) {
        returnState = value;
    }

    /**
     * True once setReturnState has stored a return state, that is when the menu loads again after a
     * race started from it.
     */
    public final boolean hasReturnState() {
        return returnState != -1;
    }

    /**
     * True once setChoice has picked a race mode, so the menu loads again after a race; without a
     * stored return state the menu then resumes at state 86.
     */
    public final boolean hasSpecialSave() {
        return gameMode != 0;
    }

    /**
     * A challenge race from the online service is waiting.
     */
    public final boolean hasPendingRace() {
        return OnlineClient.hasChallenge();
    }

    /**
     * An online request finished while the menu was not loaded; loading then goes on to the
     * online screens as state 38 does for a finished request.
     */
    public final boolean isGarageAvailable() {
        return OnlineClient.getRequestState() == 2;
    }

    /**
     * Forgets the race mode and the return state when the main menu is entered.
     */
    public final void clearSelection() {
        gameMode = 0;
        returnState = -1;
    }

    /**
     * Puts the map cursor back on the first event before a new or continued career.
     */
    public final void clearStage() {
        currentItem = 0;
    }

    /**
     * Runs when loader state 6 is entered: releases a music slot still pending, so the menu music
     * chosen at the end of loading starts again.
     */
    public final void goBack() {
        stopMusic(true);
    }

    /**
     * Static accessors for the instance's private flags.
     */
    static boolean isRunning(GameCanvas canvas) {
        return canvas.running;
    }

    static boolean isStopped(GameCanvas canvas) {
        return canvas.stopped;
    }

    /**
     * Returns frameShown, which markShown sets and each completed paint clears.
     */
    static boolean isShownOnce() {
        return frameShown;
    }

    /**
     * Always returns true.
     */
    static boolean markShown() {
        frameShown = true;
        return true;
    }

    static MonkeyApp getApp(GameCanvas canvas) {
        return canvas.app;
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
