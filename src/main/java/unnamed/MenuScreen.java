/*
 * Runs the game's front-end menus as callbacks for a state machine held in input. input owns the
 * current state and changes it through push, replace, replaceTop and queue. step first loads
 * resources over many frames, with stage climbing from 0 to 100. It then builds an M3G World with
 * a camera and one node set per car slot. showSlot swaps these node sets in and paintItem 32
 * renders them. Online and billing requests park the input in states 38 and 39, which step polls
 * before routing on through nextState, fallbackState or an error screen, and prompt text is paged
 * by drawMessage. A handful of static slot fields survive restarts through saveProgress and
 * loadProgress in a record store.
 */
package unnamed;

import com.ea.nfs10.MonkeyApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The canvas, input, text and sprites members used throughout are inherited from BaseScene. Most
 * public methods take integer ids: state ids for enterState and stateEntered, action ids for
 * handleAction, label ids for getLabel, area ids for paintArea and item ids for paintItem.
 */
final class MenuScreen extends BaseScene {

	/**
	 * Route-map node under the cursor in state 88. Actions 54 to 58 move it or buy it, and
	 * setSelected mirrors it into the canvas choice. Map nodes run 0..23, matching the 24 frames
	 * drawn by paintArea area 3.
	 */
	private int selected = 0;
	private Image backgroundImage;
	private Image panelImage;
	private Image highlightImage;
	private Image footerImage;
	/**
	 * Index of the next resourceFlags pair to poll in the model phase of step. loadedCount counts
	 * required models found ready, out of loadTotal.
	 */
	private int loadIndex;
	private int loadedCount;
	/**
	 * Loading progress from 0 to 100, which also selects the loader phase in step. getLabel id 107
	 * hands it to GameCanvas.getDisplayText, and start resets it to 0 so the next pass reloads
	 * everything.
	 */
	private int stage;
	/**
	 * Set while the loader body runs and cleared at its end, so the body is never entered twice at
	 * once.
	 */
	private boolean loadInProgress = false;
	private int loadTotal;
	/**
	 * loadSteps is the number of calls in the 60..94 phase: eight fixed steps plus one per part
	 * slot. loadStep counts the calls made so far.
	 */
	private int loadSteps;
	private int loadStep;
	/**
	 * Pause in milliseconds before the next model poll, counted down by delta in the model phase.
	 */
	private int loadDelay = 0;
	/**
	 * Slot last shown by showSlot, stored as a byte, with -1 meaning none yet. Price, ownership
	 * and gauge labels and the buy actions all treat it as the car on display.
	 */
	private byte lastIndex = -1;
	/**
	 * Camera preset chosen by action 33 (0..3). getLabel ids 119 to 122 highlight the gauge whose
	 * index equals it, and -1 highlights none.
	 */
	private byte lastTab = -1;
	/**
	 * frameDone and sceneLoaded form a two-call delay in animateCamera. The first call sets
	 * sceneLoaded, the second sets frameDone, and paintItem 32 draws the car only once frameDone
	 * is true.
	 */
	private boolean frameDone = false;
	private Camera camera;
	private Transform cameraTransform;
	/**
	 * Node set of the car currently attached to scene, as returned by buildVehicle. Index 0 is the
	 * root added to the World, and entries 1, 4, 6, 7, 12 and 24 are toggled or transformed by
	 * showSlot and paintItem 32.
	 */
	private Node[] currentNodes;
	/**
	 * flipTransform mirrors the root with a scale of -1 on x and y for the reflection pass.
	 * rotateTransform turns node 24 by 180 degrees about y during that same pass.
	 */
	private Transform flipTransform;
	private Transform rotateTransform;
	/**
	 * Phase of the idle sway. animateCamera advances it through FixedMath.wrap, and choosing any
	 * preset resets it to 0.
	 */
	private int swayPhase;
	/**
	 * Six values passed in order to GameCanvas.lookAt, each shifted left by 3. poseFrom and poseTo
	 * are the two ends of a blend, and poseBlending marks a blend in progress.
	 */
	private int[] cameraPose;
	private int[] poseFrom;
	private int[] poseTo;
	private boolean poseBlending;
	/**
	 * Preset index last requested. setCameraPreset skips the blend when the same preset is asked
	 * for again.
	 */
	private int cameraPreset;
	/**
	 * Viewport size captured when the scene is built. These are static, so every instance shares
	 * the last values. viewAspect is their fixed-point ratio used for the camera projection.
	 */
	private static int viewW;
	private static int viewH;
	private static int viewAspect;
	/**
	 * First top-list row shown by getLabel ids 10 to 15, which show three rows. Actions 90 and 91
	 * move it, and 91 stops when only three rows remain from it.
	 */
	private int rowOffset;
	/**
	 * Highlighted tab 0..5 of the online menu. Actions 93 and 94 wrap it, and action 92 opens the
	 * chosen tab.
	 */
	private int subTab = 0;
	/**
	 * Text ids of the main menu entries, built in enterState 14. menuCursor indexes it and wraps
	 * at both ends through actions 10 and 11.
	 */
	private int[] menuIds;
	private int menuCursor = 0;
	/**
	 * Message shown by label 228 after one of the stateEntered counters redirects to state 62.
	 */
	private TextBuffer hintText;
	/**
	 * Option highlighted in state 37, read on each step from the input entry at the current index.
	 * paintItem ids 79 to 84 compare it with 0, 1 and 2.
	 */
	private int sliderValue;
	/**
	 * Bounds captured by paintArea 34 as x, y, right, bottom. Area 37 lays the leaderboard rows
	 * out inside it, so area 34 has to be painted before area 37.
	 */
	private int[] hitRectA = new int[4];
	/**
	 * Number of rows that fit, computed by paintArea 37 and reused by the scroll bar, the row
	 * markers and action 118.
	 */
	private int visibleRows;
	/**
	 * scrollTop is the first visible leaderboard row and rowCursor the selected one. Actions 117
	 * and 118 move the window so rowCursor stays visible.
	 */
	private int scrollTop = 0;
	private int rowCursor = 0;
	/**
	 * listY and rowSpacing are saved by paintArea 37 so that paintItem 88 places the row markers
	 * on the same grid.
	 */
	private int listY;
	private int rowSpacing;

	/**
	 * Cleared the first time state 26 is entered while online is unlocked, so the prompt from
	 * action 122 shows only once while the class stays loaded.
	 */
	public static boolean sShowFirstPrompt = true;

	/**
	 * Bounds captured by paintArea 38, inside which drawMenu centres the main menu.
	 */
	private int[] hitRectB = new int[4];
	/**
	 * Chosen box 0..2 on the pick screen. Actions 96 and 97 cycle it, paintItem 89 to 91 frame the
	 * chosen box, and action 99 submits it through OnlineClient.submitChoice.
	 */
	private int cameraMode = 1;
	/**
	 * Milliseconds since state 8 was entered. The box reveal timings in paintItem 89 to 91 are
	 * measured against it.
	 */
	private int elapsedMs;
	/**
	 * Text id of the purchase screen title, set in enterState for states 18 to 21. hasOwnedItem is
	 * true for any of those states other than 19 and 20; it greys entries when no challenge
	 * attempt is left.
	 */
	private int titleId;
	private boolean hasOwnedItem;
	/**
	 * toggleA, toggleB and toggleC are two-way choices, 0 or 1. Actions 138/139, 145/146 and
	 * 149/150 cycle them, and actions 137, 144 and 148 confirm them.
	 */
	private int toggleA = 0;
	private int labelId;
	private int toggleB = 0;
	private int toggleC = 0;
	/**
	 * firstVisit sends the first entry to state 63 on to state 23, once. firstLoad lets only the
	 * first entry to state 14 reopen a purchase that is still pending.
	 */
	private boolean firstVisit = true;
	private boolean firstLoad = true;
	/**
	 * Set by the first resume after it was cleared, and cleared again when step sees state 121
	 * left. While it is set, entering state 14 replaces the state with 121 instead of starting the
	 * music.
	 */
	private boolean introPlayed = false;

	/**
	 * Set while state 58 is stepped. Stepping states 64, 87 and 88 and entering states 18, 20 and
	 * 21 clear it.
	 */
	public static boolean sDebugFlag = false;

	/**
	 * State seen by the previous step call, used to notice when state 121 is left.
	 */
	private int lastState = -1;
	/**
	 * Canvas size fixed at construction. Full-screen fills and every clip reset go back to it.
	 */
	private final int screenWidth;
	private final int screenHeight;
	/**
	 * Route-map scroll animation. scrollX/scrollY is the map point centred in area 3, and it moves
	 * from scrollFrom to scrollTo over scrollTarget milliseconds as scrollTimer grows.
	 */
	private int scrollX;
	private int scrollY;
	private int scrollTarget;
	private int scrollFromX;
	private int scrollFromY;
	private int scrollToX;
	private int scrollToY;
	private int scrollTimer;
	/**
	 * isLoadedFlag is true while a path from getPendingPath is played back. isCheckedFlag marks
	 * the blink pause on a node just reached.
	 */
	private boolean isLoadedFlag;
	private boolean isCheckedFlag;
	/**
	 * Path being played back and the position reached in it.
	 */
	private int queueIndex = 0;
	private int[] queue;
	/**
	 * Music mode passed to playMusic, and played again when state 121 is left.
	 */
	private int pendingTab = -1;
	/**
	 * Textured nodes found by id in load step 6 and passed to every buildVehicle call.
	 */
	private Node cockpitNode;
	private Node extraDetailNode;
	/**
	 * Per slot: nodeTable holds the built node set, or null for inactive slots. nodeFlags holds
	 * the cop-side value its textures were bound for, and nodeDirty asks for them to be bound
	 * again.
	 */
	private Node[][] nodeTable;
	private boolean[] nodeDirty;
	private boolean[] nodeFlags;

	/**
	 * Five camera poses of six values, in the same order as cameraPose. Rows 0..3 are chosen
	 * through lastTab, and row 4 is the start pose and the centre of the idle sway.
	 */
	private static final int[][] sCameraPresets = { { 72089, 6553, 0, 0, 6553, 0 }, { 34078, 7864, 38010, 0, 3276, -6553 }, { -19005, 7864, 26214, 16384, -3932, -19660 }, { -29491, 6553, -42598, -6553, 4587, -30801 }, { -29491, 16384, 45875, 0, 6553, 0 } };
	/**
	 * World holding the camera and the car on show, created in the last loading phase and null
	 * before that.
	 */
	private World scene = null;
	private boolean sceneLoaded = false;
	/**
	 * Milliseconds into the current 400 ms pose blend.
	 */
	private int poseTime;

	/**
	 * Two-value output buffer for FixedMath.sway. It is static, so all instances share it.
	 */
	private static final int[] scratchPose = new int[2];

	/**
	 * Bit index 0..25 of the selected entry in the letter list. The arrow actions only stop on
	 * indices whose bit GameCanvas.isActionDefined accepts.
	 */
	private int selectedLetter = 0;

	/**
	 * Text shown in states 93 and 94 through label ids 138 and 139, created with room for 256
	 * characters.
	 */
	private TextBuffer messageBuffer = new TextBuffer(256);
	private boolean messageShown;
	/**
	 * Pointer press position, -1 when there is none. paintArea hit-tests it, and pointerFlags
	 * carries the key bits for the area hit.
	 */
	private int pointerX = -1;
	private int pointerY = -1;
	private int pointerFlags = 0;
	/**
	 * Countdown of 600 ms started by setTimerActive. While it is positive, item 22 blinks; when it
	 * runs out with dialogActive set, the dialog is dismissed.
	 */
	private int timeoutTimer;
	private boolean dialogActive;
	/**
	 * Slot to show once the transition queued by moveSelection reaches applyPendingSlot, and the
	 * direction of that move. -1 means nothing is pending.
	 */
	private int pendingSlot = -1;
	private int pendingDir = 0;

	/**
	 * sLabelKeys, sIconIds, sSliderKeys, sNames and sDescriptions are parallel tables of 13
	 * entries, indexed by offer or part index.
	 */
	public static int[] sLabelKeys = { 102, 94, 104, 96, 98, 100, 80, 106, 88, 91, 82, 85, 195 };

	private static int[] sIconIds = { 196, 196, 196, 196, 196, 196, 196, 108, 90, 93, 84, 87, 196 };

	private static String[] sNames = new String[sIconIds.length];

	private static String[] sDescriptions = new String[sIconIds.length];

	private static int[] sSliderKeys = { 103, 95, 105, 97, 99, 101, 81, 107, 89, 92, 83, 86, 195 };

	/**
	 * Offer chosen for the billing prompt. 8..11 are the credit tiers from pickCreditTier, 7 is
	 * used when no attempts are left, 12 is set by action 121, and -1 means none.
	 */
	public static int sSelectedIndex = -1;

	/**
	 * Amount per offer, passed as the last argument of OnlineClient.getCost. Entries 8..11 rise in
	 * order, which pickCreditTier relies on to pick the smallest tier that covers a shortfall.
	 */
	public static int[] sCosts = { 3, 3, 3, 3, 3, 3, 3, 5, 25000, 65000, 250000, 1000000 };

	/**
	 * Per-part amount used by label 235 for the part at carIndex.
	 */
	public static int[] sPrices = { 15000, 15000, 15000, 20000, 10000, 10000, 10000, 0, 0, 0, 0, 0 };

	/**
	 * carIndex is the part 0..6 under the cursor in category 1, and tuneIndex is the tuning slot
	 * 0..3 in category 0. category 0..2 is also used as the input layer.
	 */
	private int carIndex;
	private int tuneIndex;
	private int category;
	/**
	 * Error title and body shown through labels 25 and 24 after a failed request.
	 */
	private TextBuffer labelA;
	private TextBuffer labelB;
	/**
	 * Routing for the request states 38 and 39. nextState follows a confirm or decline,
	 * fallbackState follows success, promptId picks the error text (given a default when
	 * negative), and returnState is where a closed prompt goes.
	 */
	private int returnState;
	private int nextState;
	private int fallbackState;
	private int promptId;
	/**
	 * Text paged by drawMessage. Every assignment must be paired with layoutDirty = true so the
	 * pages are rebuilt.
	 */
	private TextBuffer currentText;
	/**
	 * Text entry: charset is upperLetters or digits, and inputText is the edited text. caretPos is
	 * the character being set (at most 9), and letterPos is the charset index shown there.
	 */
	private char[] charset;
	private TextBuffer inputText;
	private int caretPos;
	private char[] upperLetters;
	private char[] digits;
	private int letterPos;
	/**
	 * Which offer the prompt in state 58 concerns: -3 after a failed purchase, -4 for the periodic
	 * offer, otherwise an offer index.
	 */
	private int returnTarget;
	/**
	 * Persisted by saveProgress: sSavedSlot is a purchase still pending (-1 for none), sLastSlot
	 * is the last offer begun, and sPrevSlot is the pending one last cleared.
	 */
	private static int sLastSlot;
	private static int sSavedSlot = -1;
	private static int sPrevSlot = -1;
	private static String sPlayerName = null;
	/**
	 * Bounds captured from areas 53, 54 and 40/41/55, each as x, y, right, bottom. drawMessage
	 * lays its text out in rectE and frames it using rectC.
	 */
	private int[] rectC = new int[4];
	private int[] rectD = new int[4];
	private int[] rectE = new int[4];
	/**
	 * Filled by TextRenderer.wrapText. Entry 0 holds the number of wrapped lines, and entries 1
	 * upward hold each line's start offset in currentText.
	 */
	private short[] charWidths = new short[512];
	/**
	 * Per page, the index of its first line and its line count. lineCount is the number of pages
	 * and lineIndex the page shown.
	 */
	private int[] lineStarts;
	private int[] lineLengths;
	private int lineCount = 1;
	private int lineIndex = 0;
	private boolean layoutDirty = true;

	private static String RECORD_STORE_NAME = "nfs_billing_data";

	/**
	 * Time stamp saved with the progress. State 38 compares OnlineClient.currentTime() against it
	 * to decide whether to skip the offer.
	 */
	private static long sLastSeen = 0L;

	/**
	 * Makes sure selectedLetter starts on a defined entry: if bit 0 is not defined, stepIndex
	 * moves on to the next defined index.
	 */
	public MenuScreen(GameCanvas canvas, StringTable stringTable, InputPad input, HudWidget text) {
		super(canvas, stringTable, input, text);
		screenWidth = canvas.getCanvasWidth();
		screenHeight = canvas.getCanvasHeight();
		if (!GameCanvas.isActionDefined(1 << selectedLetter)) {
			selectedLetter = stepIndex(0, 1);
		}
	}

	/**
	 * Only rewinds the loader; every other field keeps its value from earlier runs.
	 */
	public final void start() {
		stage = 0;
	}

	/**
	 * Clears pending input. On the first resume since the flag was cleared it jumps straight to
	 * state 121, except in states 0 to 5, where it keeps the state but still marks the intro as
	 * played.
	 */
	public final void resume() {
		canvas.clearInputEvents();
		if (!introPlayed) {
			introPlayed = true;
			switch (input.getState()) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				return;
			default:
				input.replace(121);
				break;
			}
		}
	}

	public final void pause() {
	}

	/**
	 * Releases what the loader took: three render groups, the map images and the four sounds
	 * loaded at stage 95. It also clears flag bit 2 and stops the music.
	 */
	public final void dispose() {
		RenderContext render = canvas.getRenderContext();
		render.releaseGroup(2);
		render.releaseGroup(1);
		render.releaseGroup(5);
		GameCanvas.clearFlagsAll(2L, 0);
		backgroundImage = null;
		panelImage = null;
		highlightImage = null;
		footerImage = null;
		canvas.unloadSound(4);
		canvas.unloadSound(5);
		canvas.unloadSound(6);
		canvas.unloadSound(1);
		canvas.stopMusic(false);
	}

	/**
	 * Runs once per frame with the elapsed milliseconds. It updates input, counts down the dialog
	 * timer, does the per-state work for the current state, and finally tracks the change of
	 * state.
	 */
	public final void step(int delta) {
		elapsedMs += delta;
		this.input.update(delta);
		// When the countdown crosses zero with a dialog active, the dialog is dismissed once;
		// clearing dialogActive stops it from firing again.
		if (timeoutTimer > 0) {
			timeoutTimer -= delta;
			if (timeoutTimer <= 0 && dialogActive) {
				input.dismiss();
				dialogActive = false;
			}
		}
		int state;
		switch (state = this.input.getState()) {
		case 4:
		case 6:
			if (!loadInProgress) {
				loadInProgress = true;
				GameCanvas gameCanvas = this.canvas;
				RenderContext render = gameCanvas.getRenderContext();
				// The short sleep and yield give other threads time between loader steps, since
				// each step call performs only one step of loading.
				try {
					Thread.sleep(10L);
				} catch (InterruptedException e) {
				}
				Thread.yield();
				// stage picks the phase: below 10 setup, 10..59 required models, 60..94 textures
				// and node sets, 95..99 sounds, and 100 builds the scene. Each call runs a single
				// phase step.
				if (stage < 10) {
					// first step: map images and the count of models to load
					gameCanvas.showHudItems(2);
					backgroundImage = RenderContext.loadImage(81);
					RenderContext.loadImage(100);
					panelImage = RenderContext.loadImage(87);
					highlightImage = RenderContext.loadImage(88);
					footerImage = RenderContext.loadImage(89);
					// Counts only resources flagged as required. With none, the model phase jumps
					// straight to stage 60.
					loadedCount = 0;
					loadTotal = 0;
					loadIndex = 0;
					for (int i = 0; i < gameCanvas.slotCount; i++) {
						// resourceFlags holds two longs per sprite: even slots are the id and odd
						// slots are flags. Bit 2 marks a model that must finish loading before the
						// menu shows.
						if ((GameCanvas.resourceFlags[(i << 1) + 1] & 2L) != 0L) {
							loadTotal++;
						}
					}
					int slotCount = gameCanvas.partCount();
					nodeTable = new Node[slotCount][];
					nodeFlags = new boolean[slotCount];
					nodeDirty = new boolean[slotCount];
					// Eight fixed steps (loadStep 0..7) come first, then one per part slot; for
					// example, 4 slots give 12 steps.
					loadSteps = slotCount + 8;
					stage = 10;
				} else if (stage < 60) {
					// models, one per frame
					if (loadDelay > 0) {
						loadDelay -= delta;
					} else {
						int loaded = 0;
						// Skips past resources that are not required. A required one that is not
						// ready keeps loadIndex where it is, so the loop polls it again. The loop
						// ends once one model is found ready or the list is exhausted.
						while (loaded <= 0 && loadIndex < gameCanvas.slotCount) {
							int offset = loadIndex << 1;
							int id = (int) GameCanvas.resourceFlags[offset];
							long flags = GameCanvas.resourceFlags[offset + 1];
							boolean waiting = false;
							if ((flags & 2L) != 0L) {
								if (ModelLoader.isReady(render, id)) {
									loaded++;
									loadedCount++;
								} else {
									waiting = true;
								}
							}
							if (!waiting) {
								loadIndex++;
								loadDelay = 0;
							}
						}
						if (loadTotal > 0) {
							// Maps model progress into 10..60. For example, 3 of 6 required models
							// ready gives 10 + 50 * 3 / 6 = 35.
							stage = 10 + 50 * loadedCount / loadTotal;
						} else {
							stage = 60;
						}
					}
				} else if (stage < 95) {
					// textures, shared nodes and the car node sets
					switch (loadStep) {
					case 0:
						render.loadImage2D(101);
						break;
					case 1:
						break;
					case 2:
						render.applyModel(85, 2);
						break;
					case 3:
						render.applyModel(96, 2);
						break;
					case 4:
						render.applyModel(4, 1);
						break;
					case 5:
						render.applyModel(3, 1);
						break;
					case 6: {
						// Steps 6 and 7 must come before the slot steps: cockpitNode, extraDetailNode,
						// flipTransform and rotateTransform are used when the car node sets are
						// built and rendered.
						Image2D image = render.loadImage2D(101);
						Node node = render.findNode(1293);
						Node node1 = render.findNode(1282);
						GameCanvas.bindImage(node, image);
						GameCanvas.setMeshFlags(node, 8);
						cockpitNode = node;
						GameCanvas.bindImage(node1, image);
						GameCanvas.setMeshFlags(node1, 8);
						extraDetailNode = node1;
						break;
					}
					case 7:
						flipTransform = new Transform();
						flipTransform.postScale(-1.0F, -1.0F, 1.0F);
						rotateTransform = new Transform();
						rotateTransform.postRotate(180.0F, 0.0F, 1.0F, 0.0F);
						break;
					default: {
						// Steps 8 and up build one slot each, with slot = loadStep - 8. Inactive
						// slots keep a null node set.
						int slot = loadStep - 8;
						GameCanvas slotCanvas = this.canvas;
						RenderContext slotRender = slotCanvas.getRenderContext();
						Node[] nodes = null;
						if (slotCanvas.isPartActive(slot)) {
							Image2D image = slotRender.loadImage2D(slotCanvas.partAt(slot, slotCanvas.isCopSide()));
							Node node = slotRender.findNode(slotCanvas.partStyle(slot));
							Node node1 = slotRender.findNode(slotCanvas.partColor(slot));
							Node node2 = slotRender.findNode(slotCanvas.partSkin(slot));
							GameCanvas.bindImage(node, image);
							GameCanvas.bindImage(node1, image);
							// The skin node is optional; when present it gets texture 101 rather
							// than the slot texture.
							if (node2 != null) {
								GameCanvas.bindImage(node2, slotRender.loadImage2D(101));
							}
							nodes = slotCanvas.buildVehicle(slot, node, node1, node2, null, null, null, null, cockpitNode, extraDetailNode, null, false);
						}
						nodeTable[slot] = nodes;
						nodeDirty[slot] = false;
						// Records the cop-side value the textures were bound for, so showSlot can
						// tell when to bind them again.
						nodeFlags[slot] = this.canvas.isCopSide();
						break;
					}
					}
					loadStep++;
					// Maps steps into 60..95. For example, 6 of 12 steps gives 60 + 35 * 6 / 12 =
					// 77, and the last step lands exactly on 95.
					stage = 60 + 35 * loadStep / loadSteps;
					if (loadStep == loadSteps) {
						stage = 95;
					}
				} else if (stage < 100) {
					gameCanvas.loadSound(4);
					gameCanvas.loadSound(5);
					gameCanvas.loadSound(6);
					gameCanvas.loadSound(1);
					stage = 100;
				} else if (stage >= 100) {
					// build the 3D scene and pick the first menu state
					viewW = screenWidth;
					viewH = screenHeight;
					// Fixed-point width-to-height ratio for the projection. paintItem 32 passes it
					// to setupCamera again on every draw.
					viewAspect = FixedMath.div(viewW << 16, viewH << 16);
					camera = new Camera();
					GameCanvas.setupCamera(camera, 3276800, viewAspect, 65536, 1310720);
					scene = new World();
					scene.addChild(camera);
					scene.setActiveCamera(camera);
					Background background;
					(background = new Background()).setColorClearEnable(false);
					background.setDepthClearEnable(true);
					scene.setBackground(background);
					swayPhase = 0;
					cameraTransform = new Transform();
					cameraPose = new int[6];
					poseBlending = false;
					// Starts on preset 4, the sway centre, with no blend running.
					System.arraycopy(sCameraPresets[4], 0, cameraPose, 0, cameraPose.length);
					poseFrom = new int[6];
					poseTo = new int[6];
					poseTime = 0;
					gameCanvas.loadBackdrop();
					// Resets field 3 of input entry 63 before the first menu state is chosen.
					int index = this.input.indexOf(63);
					this.input.entries[index][3] = 0;
					// Without a return state or special save, the first state depends on a pending
					// race (37), then on garage availability, with or without a friend request (17
					// or 5), and otherwise is the main menu (14). With one, the stored return
					// state is pushed, or 86 when it is -1.
					if (!gameCanvas.hasReturnState() && !gameCanvas.hasSpecialSave()) {
						if (this.canvas.hasPendingRace()) {
							pendingTab = 1;
							this.canvas.playMusic(pendingTab);
							this.input.push(37);
						} else if (this.canvas.isGarageAvailable()) {
							if (OnlineClient.hasFriendRequest()) {
								this.input.push(17);
							} else {
								this.input.push(5);
							}
						} else {
							this.input.push(14);
						}
					} else {
						pendingTab = 1;
						this.canvas.playMusic(pendingTab);
						int action = this.canvas.getReturnState();
						this.input.push(action != -1 ? action : 86);
					}
					// Builds the two charsets for text entry: letters from text id 51, and the
					// digits '0' to '9' as character code 48 plus the digit.
					TextBuffer letters = this.text.getText(51);
					upperLetters = new char[letters.length()];
					int length = upperLetters.length;
					while (--length >= 0) {
						upperLetters[length] = letters.charAt(length);
					}
					digits = new char[10];
					int digit = 10;
					while (--digit >= 0) {
						digits[digit] = (char) (digit + 48);
					}
				}
				loadInProgress = false;
			}
			break;
		case 24:
			sprites.setVisible(((byte[]) null)[0] != 0);
			break;
		case 31:
			// Sprites show only when the board has rows and the row under the cursor does not have
			// friend status 2.
			sprites.setVisible(OnlineClient.getBoardSize() > 0 && OnlineClient.getFriendStatus(rowCursor) != 2);
			break;
		case 37:
			sliderValue = input.entries[input.getIndex()][1];
			break;
		case 38:
			// Polls the online request once input is idle. Negative results show an error in state
			// 40 using labelA and labelB. Result 2 routes by the server selection, then a pending
			// friend request, then fallbackState, and result 9 goes to state 35.
			if (!this.input.isBusy()) {
				switch (OnlineClient.getRequestState()) {
				case -5:
					labelA = text.createText(text.getText(131).toString());
					labelB = text.createText(text.getText(116).toString());
					input.push(40);
					break;
				case -2:
					labelA = text.createText(text.getText(182).toString());
					labelB = text.createText(text.getText(116).toString());
					input.push(40);
					break;
				case -1:
					if (promptId < 0) {
						promptId = 126;
					}
					labelA = text.createText(text.getText(promptId).toString());
					labelB = text.createText(text.getText(116).toString());
					input.push(40);
					break;
				case 2: {
					int selection;
					// A selection of 0 or 1 goes to state 12 or 13; any other non-negative
					// selection leaves the state as it is.
					if ((selection = OnlineClient.getSelection()) >= 0) {
						switch (selection) {
						case 0:
							input.push(12);
							break;
						case 1:
							input.push(13);
							break;
						default:
							break;
						}
						break;
					}
					if (OnlineClient.hasFriendRequest()) {
						input.push(17);
						break;
					}
					if (fallbackState == 48) {
						handleAction(48, (short) 0);
						break;
					}
					if (fallbackState == 26) {
						// Premium players skip the offer and go to state 7. Everyone else sees the
						// offer prompt with returnTarget -4, unless it was last seen within the
						// window checked below.
						int target = OnlineClient.isPremium() ? 7 : fallbackState;
						// the prompt is skipped for a week after it was last seen
						if (sLastSeen != 0L && OnlineClient.currentTime() - sLastSeen <= 604800000L) {
							input.push(target);
							break;
						}
						returnState = target;
						returnTarget = -4;
						showPrompt();
						break;
					}
					input.push(fallbackState);
					break;
				}
				case 9:
					input.push(35);
					break;
				default:
					break;
				}
			}
			break;
		case 39:
			if (!this.input.isBusy()) {
				// Polls the billing store in the same way: -1 shows the error in state 41, 2
				// replaces the state with 47, and 4 continues to fallbackState.
				switch (BillingStore.getPurchaseState()) {
				case -1:
					if (promptId < 0) {
						promptId = 129;
					}
					labelA = text.createText(text.getText(promptId).toString());
					labelB = text.createText(text.getText(116).toString());
					input.push(41);
					break;
				case 2:
					input.replace(47);
					break;
				case 4:
					input.push(fallbackState);
					break;
				default:
					break;
				}
			}
			break;
		case 43:
			sprites.setVisible(inputText.length() > 0);
			break;
		case 58:
			System.out.println("wwwwwwwww");
			sDebugFlag = true;
			break;
		case 64:
		// States 64 and 87 clear the flag, then fall through to the camera animation shared with
		// states 65 and 95.
		case 87:
			sDebugFlag = false;
		case 65:
		case 95:
			// No car is shown until showSlot has attached one, so the camera is not animated
			// before then.
			if (currentNodes != null) {
				animateCamera(delta);
			}
			break;
		case 84:
			canvas.refresh();
			break;
		case 88: {
			sDebugFlag = false;
			// Interpolates the scroll between scrollFrom and scrollTo by scrollTimer over
			// scrollTarget. The timer is clamped once it passes the target.
			scrollTimer += delta;
			int progress = FixedMath.fraction(0, scrollTarget, scrollTimer);
			scrollX = scrollFromX + FixedMath.mul(progress, scrollToX - scrollFromX);
			scrollY = scrollFromY + FixedMath.mul(progress, scrollToY - scrollFromY);
			// During playback each node takes two timed phases. First comes a 400 ms move from
			// startScroll. Then comes an 800 ms blink with from set equal to to, so the view holds
			// still. After the last node the view scrolls back to selected.
			if (scrollTimer > scrollTarget) {
				scrollTimer = scrollTarget;
				if (isLoadedFlag) {
					// walk the route: blink on each node, then move to the next one
					if (isCheckedFlag) {
						isCheckedFlag = false;
						queueIndex++;
						if (queueIndex == queue.length) {
							isLoadedFlag = false;
							startScroll(selected);
							break;
						}
						startScroll(queue[queueIndex]);
						break;
					}
					isCheckedFlag = true;
					scrollFromX = scrollToX;
					scrollFromY = scrollToY;
					scrollTarget = 800;
					scrollTimer = 0;
				}
			}
			break;
		}
		default:
			sprites.setVisible(true);
			break;
		}
		// Leaving state 121 re-arms the intro, so the next resume can replace into 121 again,
		// and the pending tab mode is restored.
		if (lastState == 121 && lastState != state) {
			this.introPlayed = false;
			this.canvas.playMusic(pendingTab);
		}
		lastState = state;
	}

	/**
	 * Hands all drawing to input over the full canvas.
	 */
	public final void paint(Graphics graphics) {
		input.paint(graphics, 0, 0, screenWidth, screenHeight);
	}

	/**
	 * Starts a 400 ms move from the current scroll position to map node tab.
	 */
	private void startScroll(int tab) {
		scrollFromX = scrollX;
		scrollFromY = scrollY;
		scrollToX = canvas.getNodeX(tab);
		scrollToY = canvas.getNodeY(tab);
		scrollTarget = 400;
		scrollTimer = 0;
	}

	/**
	 * Per-state setup keyed by the new state id. The case for states 18 to 21 branches on
	 * input.getState() rather than on the argument, so it relies on input already reporting the
	 * new state.
	 */
	public final void enterState(int state) {
		switch (state) {
		case 4:
			canvas.hideHudItems(8);
			return;
		case 6:
			canvas.goBack();
			return;
		case 8:
			elapsedMs = 0;
			return;
		// Builds the main menu list. The first two entries swap order with isAltLayout, entry 25
		// needs premium or trial, and entry 45 needs more games. The remaining entries are always
		// added.
		case 14: {
			text.resetCache();
			pendingTab = 1;
			if (introPlayed) {
				this.input.replace(121);
			} else {
				this.canvas.playMusic(pendingTab);
			}
			Vector options = new Vector();
			if (OnlineClient.isAltLayout()) {
				options.addElement(new Integer(35));
				options.addElement(new Integer(28));
			} else {
				options.addElement(new Integer(28));
				options.addElement(new Integer(35));
			}
			if (OnlineClient.hasPremium() || OnlineClient.hasTrial()) {
				options.addElement(new Integer(25));
			}
			options.addElement(new Integer(407));
			if (this.canvas.hasMoreGames()) {
				options.addElement(new Integer(45));
			}
			options.addElement(new Integer(37));
			options.addElement(new Integer(43));
			options.addElement(new Integer(46));
			menuIds = new int[options.size()];
			for (int idx = 0; idx < options.size(); idx++) {
				menuIds[idx] = ((Integer) options.elementAt(idx)).intValue();
			}
			this.canvas.cancelPending();
			return;
		}
		// States 18, 20 and 21 clear the debug flag, then share the setup of state 19.
		case 18:
		case 20:
		case 21:
			sDebugFlag = false;
		case 19: {
			category = 2;
			input.setLayer(2);
			hasOwnedItem = false;
			if (this.input.getState() == 19) {
				titleId = 30;
				return;
			}
			if (this.input.getState() == 20) {
				titleId = 32;
				return;
			}
			hasOwnedItem = true;
			titleId = 54;
			return;
		}
		case 28:
			if (OnlineClient.isLocked()) {
				toggleC = 0;
				return;
			}
			break;
		case 29:
			setupNameInput(GameCanvas.getProfileName(), false);
			return;
		case 30:
			setupLetterInput(false);
			return;
		case 31:
			rowCursor = 0;
			scrollTop = 0;
			return;
		case 37:
			selectDefault();
			return;
		case 42:
			rowOffset = 0;
			return;
		case 43:
			setupLetterInput(true);
			return;
		case 44:
			setupLetterInput(true);
			return;
		case 59:
			return;
		case 64:
		case 65:
			selectDefault();
			setCameraPreset(4, true);
			return;
		case 66:
			return;
		// Prompt text for the selected offer: price, name and description fill template 21, and
		// layoutDirty makes drawMessage rebuild the pages.
		case 79: {
			TextBuffer buffer = text.newBuffer();
			this.canvas.appendValue(OnlineClient.getCost(sSelectedIndex, 0, sCosts[sSelectedIndex]), buffer);
			TextBuffer[] parts = new TextBuffer[] { buffer, TextFactory.create(sNames[sSelectedIndex]), TextFactory.create(sDescriptions[sSelectedIndex]) };
			currentText = text.getText(21).format(parts);
			layoutDirty = true;
			return;
		}
		case 80:
			sSelectedIndex = 8;
			currentText = null;
			layoutDirty = true;
			return;
		case 82: {
			TextBuffer buffer;
			(buffer = text.newBuffer()).append(text.createText(" " + OnlineClient.getPlayerName()));
			TextBuffer[] parts = new TextBuffer[] { buffer, TextFactory.create(sNames[sSelectedIndex]), TextFactory.create(sDescriptions[sSelectedIndex]) };
			currentText = text.getText(23).format(parts);
			layoutDirty = true;
			break;
		}
		case 87:
			selectDefault();
			setCameraPreset(4, true);
			lastTab = -1;
			return;
		// Shows the route map on the node from canvas.currentItem, with the timer already at its
		// target so nothing moves. If the canvas selection was 24, the canvas choice is reset to 0
		// first; selected itself is then taken from currentItem.
		case 88:
			pendingTab = 1;
			this.canvas.playMusic(pendingTab);
			selected = this.canvas.getSelectedIndex();
			if (selected == 24) {
				selected = 0;
				this.canvas.setChoice(3, 0);
			}
			selected = this.canvas.currentItem;
			scrollToX = canvas.getNodeX(selected);
			scrollToY = canvas.getNodeY(selected);
			scrollFromX = scrollToX;
			scrollFromY = scrollToY;
			scrollTarget = 400;
			scrollTimer = 400;
			isLoadedFlag = false;
			isCheckedFlag = false;
			this.canvas.setCanvasStateFlag(true);
			return;
		case 95:
			showSlot(GameCanvas.getActiveCar());
			return;
		default:
			break;
		}
	}

	/**
	 * Runs three independent switches on the current state, so a change of state made by an
	 * earlier switch is seen by the later ones. At the end it stops the blinking if key is one of
	 * the input's entries.
	 */
	public final void stateEntered(int key) {
		switch (input.getState()) {
		case 83:
			input.push(14);
			canvas.setMenuOpen(true);
			break;
		default:
			break;
		}
		switch (input.getState()) {
		case 86:
			attemptAction(3);
			break;
		case 88:
			attemptAction(4);
			break;
		case 90:
			attemptAction(6);
			break;
		default:
			break;
		}
		switch (input.getState()) {
		case 14:
			canvas.clearSelection();
			sSelectedIndex = -1;
			// On the first menu entry with a purchase still pending, shows its prompt again: state
			// 11 for offer 12 and state 10 otherwise, with every route returning to state 14.
			if (firstLoad && sSavedSlot != -1) {
				returnState = 14;
				nextState = 14;
				fallbackState = 14;
				returnTarget = sLastSlot;
				if (returnTarget == 12) {
					input.replace(11);
				} else {
					input.replace(10);
				}
			} else if (OnlineClient.canContinue()) {
				input.replace(15);
				OnlineClient.clearPending();
			}
			firstLoad = false;
			break;
		case 26:
			if (sShowFirstPrompt && !OnlineClient.isLocked()) {
				sShowFirstPrompt = false;
				handleAction(122, (short) 0);
			}
			break;
		case 37:
			if (OnlineClient.getAttemptsLeft() == 0) {
				input.replace(62);
				hintText = text.createText(text.getText(191).toString());
				break;
			}
			// With the timer option on, these counters send every fourth entry to a reminder.
			// Starting from 3, entries leave it at 2, 1 and 0; the next takes it below 0,
			// redirects to state 62 and resets it to 3. With no attempts left, the redirect always
			// happens.
			if (GameCanvas.isTimerOn() && --GameCanvas.mapIndex < 0) {
				input.replace(62);
				hintText = text.createText(text.getText(190).toString());
				GameCanvas.mapIndex = 3;
			}
			break;
		case 45:
			if (GameCanvas.isTimerOn() && --GameCanvas.wins < 0) {
				input.replace(62);
				hintText = text.createText(text.getText(189).toString());
				GameCanvas.wins = 3;
			}
			break;
		case 63:
			pendingTab = 1;
			canvas.playMusic(pendingTab);
			if (firstVisit) {
				input.replace(23);
				firstVisit = false;
			}
			break;
		case 64:
		case 65:
		case 87:
			if (GameCanvas.isTimerOn() && --GameCanvas.losses < 0) {
				input.replace(62);
				hintText = text.createText(text.getText(63).toString());
				GameCanvas.losses = 3;
			}
			break;
		default:
			break;
		}
		if (input.indexOf(key) != -1) {
			setTimerActive(false);
		}
	}

	/**
	 * Completes a move started by moveSelection: shows the pending slot, then queues transition 10
	 * after a forward move or 8 after a backward one.
	 */
	public final void applyPendingSlot() {
		if (pendingSlot != -1) {
			if (pendingSlot != -1) {
				showSlot(pendingSlot);
				if (pendingDir > 0) {
					input.queue(10);
				} else {
					input.queue(8);
				}
				pendingSlot = -1;
			}
		}
	}

	/**
	 * Returns -2 for every key.
	 */
	public final int getKeyMode(int key) {
		return -2;
	}

	/**
	 * Returns -5 while input is locked; otherwise keys 2, 3 and 5 give -1 and all other keys give
	 * -3.
	 */
	public final int getSoftKeyMode(int key) {
		if (input.isLocked()) {
			return -5;
		}
		switch (key) {
		case 2:
		case 3:
		case 5:
			return -1;
		default:
			return -3;
		}
	}

	public final boolean isDialogActive() {
		return dialogActive;
	}

	public final void flashDialog() {
		setTimerActive(true);
	}

	/**
	 * When instant is true, the preset is copied into cameraPose at once. Otherwise a 400 ms blend
	 * starts from the current pose, but only when the preset differs from the last one.
	 */
	private void setCameraPreset(int preset, boolean instant) {
		if (instant) {
			poseBlending = false;
			System.arraycopy(sCameraPresets[preset], 0, cameraPose, 0, cameraPose.length);
			swayPhase = 0;
		} else if (cameraPreset != preset) {
			poseBlending = true;
			poseTime = 0;
			System.arraycopy(sCameraPresets[preset], 0, poseTo, 0, poseTo.length);
			System.arraycopy(cameraPose, 0, poseFrom, 0, poseFrom.length);
			swayPhase = 0;
		}
		cameraPreset = preset;
	}

	/**
	 * Each call either advances the blend or sways around preset 4, then rebuilds cameraTransform
	 * from the pose.
	 */
	private void animateCamera(int delta) {
		if (poseBlending) {
			poseTime += delta;
			// t and 65536 - t weight the target and start poses and always sum to 65536, which is
			// 1.0 in this fixed-point arithmetic. The pose therefore moves from poseFrom to
			// poseTo; a t of 16384 is a quarter of the way. The blend ends after 400 ms.
			int t = FixedMath.fraction(0, 400, poseTime);
			int inverse = 65536 - t;
			int length = cameraPose.length;
			for (int i = 0; i < length; i++) {
				cameraPose[i] = FixedMath.mul(poseTo[i], t) + FixedMath.mul(poseFrom[i], inverse);
			}
			if (poseTime >= 400) {
				poseBlending = false;
			}
		} else {
			// idle sway around the default preset
			swayPhase = FixedMath.wrap(swayPhase + FixedMath.mul(19660, delta << 6));
			int[] preset = sCameraPresets[4];
			int[] scratch = scratchPose;
			FixedMath.sway(preset[0], preset[2], scratch, swayPhase);
			cameraPose[0] = scratch[0];
			cameraPose[1] = preset[1];
			cameraPose[2] = scratch[1];
			FixedMath.sway(preset[3], preset[5], scratch, swayPhase);
			cameraPose[3] = scratch[0];
			cameraPose[4] = preset[4];
			cameraPose[5] = scratch[1];
		}
		// Pose values are scaled up by 8 (a shift of 3) before the look-at transform is built.
		GameCanvas.lookAt(cameraTransform, cameraPose[0] << 3, cameraPose[1] << 3, cameraPose[2] << 3, cameraPose[3] << 3, cameraPose[4] << 3, cameraPose[5] << 3);
		// the car is drawn from the second animated frame on
		if (sceneLoaded) {
			frameDone = true;
			sceneLoaded = false;
			return;
		}
		if (!frameDone) {
			sceneLoaded = true;
		}
	}

	/**
	 * Does nothing if the same slot and cop-side value are already shown. Otherwise it rebinds the
	 * slot texture on nodes 5, 8, 9, 10 and 11 when they are stale, and swaps the old root for the
	 * new one in scene. Node 24 is shown only on the cop side.
	 */
	private void showSlot(int slot) {
		boolean variantChanged = nodeFlags[slot] != this.canvas.isCopSide();
		if (slot != lastIndex || variantChanged) {
			sprites.reset();
			int index = slot;
			GameCanvas gameCanvas = this.canvas;
			RenderContext render = gameCanvas.getRenderContext();
			// -1 stands for the active car; lastIndex still records -1.
			if (slot == -1) {
				index = GameCanvas.getActiveCar();
			}
			Node[] nodes = nodeTable[index];
			if (nodeDirty[index] || nodeFlags[index] != gameCanvas.isCopSide()) {
				Image2D image = render.loadImage2D(gameCanvas.partAt(index, gameCanvas.isCopSide()));
				GameCanvas.bindImage(nodes[5], image);
				GameCanvas.bindImage(nodes[11], image);
				GameCanvas.bindImage(nodes[8], image);
				GameCanvas.bindImage(nodes[10], image);
				GameCanvas.bindImage(nodes[9], image);
				nodeDirty[index] = false;
				nodeFlags[index] = gameCanvas.isCopSide();
			}
			// The old root leaves the World before the new one joins, so only one car is ever in
			// the scene.
			if (currentNodes != null && currentNodes[0] != null) {
				scene.removeChild(currentNodes[0]);
			}
			scene.addChild(nodes[0]);
			nodes[1].setScale(1.0F, 1.0F, 1.0F);
			currentNodes = nodes;
			if (currentNodes[6] != null) {
				currentNodes[6].setRenderingEnable(true);
			}
			if (currentNodes[24] != null) {
				currentNodes[24].setRenderingEnable(gameCanvas.isCopSide());
			}
			lastIndex = (byte) slot;
		}
	}

	private void setSelected(int value, int mode) {
		this.selected = value;
		this.canvas.setChoice(mode, this.selected);
	}

	private void commitSelection() {
		canvas.selectEvent(selected);
		// the loadout is paid for in career and challenge races (state 103 checks the money only there)
		canvas.applyLoadout(canvas.isCareerMode() || canvas.isChallengeMode());
		GameCanvas.setPendingScene(1, 3);
	}

	/**
	 * Returns true after showing a pending message in state 93, using replaceTop when a message is
	 * already up so messages do not stack. Otherwise it starts path playback if the canvas has a
	 * pending path, clears new items and returns false.
	 */
	private boolean tryShowBilling() {
		TextBuffer pending;
		if ((pending = canvas.getPendingText()) != null) {
			if (messageShown) {
				input.replaceTop(93);
			} else {
				input.replace(93);
			}
			messageBuffer.setLength(0);
			messageBuffer.append(pending);
			messageShown = true;
			return true;
		}
		int[] path;
		if ((path = canvas.getPendingPath()) != null) {
			isLoadedFlag = true;
			queueIndex = 0;
			queue = path;
			startScroll(path[0]);
		}
		canvas.clearNewItems();
		return false;
	}

	/**
	 * Nothing happens while a pending message is shown. Otherwise, the first time bit key is seen,
	 * it marks the bit and shows the one-time notice (text 270) in state 94.
	 */
	private void attemptAction(int key) {
		if (tryShowBilling()) {
			return;
		}
		if (!GameCanvas.hasBit(key)) {
			canvas.setBit(key);
			input.replace(94);
			messageBuffer.setLength(0);
			messageBuffer.append(text.getText(270));
		}
	}

	/**
	 * Ignored while input is busy. Flags saved by a pointer hit in paintArea are merged into the
	 * next key-0 event before it is fed. For key 1, a pointer[0] of 0 records the press position
	 * and 2 clears it.
	 */
	public final void handleEvent(int key, int[] pointer) {
		if (input.isBusy()) {
			return;
		}
		if (pointerFlags != 0 && key == 0) {
			pointer[1] |= pointerFlags;
			pointerFlags = 0;
		}
		input.feed(key, pointer);
		switch (key) {
		case 0:
			return;
		case 1:
			if (pointer[0] == 0) {
				pointerX = pointer[1];
				pointerY = pointer[2];
				return;
			}
			if (pointer[0] == 2) {
				pointerX = -1;
				pointerY = -1;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Drops any saved pointer press and flags.
	 */
	public final void notifyDone() {
		pointerFlags = 0;
		pointerX = -1;
		pointerY = -1;
	}

	/**
	 * Moves |step| defined entries from start in the direction of the sign, wrapping within 0..25.
	 * For example, with bits 0, 3 and 7 defined, stepIndex(3, 1) is 7, stepIndex(3, 2) is 0 and
	 * stepIndex(3, -1) is 0. A full lap that finds no other defined entry stops and returns start.
	 */
	private static int stepIndex(int start, int step) {
		int delta = FixedMath.sign(step);
		int count = Math.abs(step);
		int current = start;

		while (count > 0) {
			do {
				// Java's % keeps the sign, so stepping below 0 gives -1, which is set to 25.
				if ((current = (current + delta) % 26) < 0) {
					current = 25;
				}
			} while (start != current && !GameCanvas.isActionDefined(1 << current));

			if (start == current) {
				break;
			}

			--count;
		}

		return current;
	}

	/**
	 * Returns the text for label id. The fixed ranges are checked first, then the switch, and
	 * unknown ids go to canvas.describeField. Several ids return shared fields (labelA,
	 * currentText, inputText, messageBuffer) rather than fresh buffers.
	 */
	public final TextBuffer getLabel(int id) {
		TextBuffer buffer = text.newBuffer();
		if (id == 44) {
			this.canvas.updateMoney();
			this.canvas.appendValue(this.canvas.getTargetCost(), buffer);
			return buffer;
		}
		// Ids 74..97 show flags 0..23. Ids 50..73 show map nodes 0..23 by model name when owned,
		// and text 287 otherwise.
		if (id >= 74 && id <= 97) {
			GameCanvas.appendBits(GameCanvas.getFlag(id - 74), buffer);
			return buffer;
		}
		if (id >= 50 && id <= 73) {
			int node = id - 50;
			if (this.canvas.isOwned(node)) {
				return text.getText(GameCanvas.vehicleModel(this.canvas.vehicleClass(node)));
			}
			return text.getText(287);
		}
		switch (id) {
		case 1:
			buffer.append(OnlineClient.getLeadersTitle());
			return buffer;
		case 2:
			buffer.append("1. " + OnlineClient.getLeaderName(0));
			return buffer;
		case 3:
			buffer.append(OnlineClient.getLeaderResult(0));
			return buffer;
		case 4:
			buffer.append("2. " + OnlineClient.getLeaderName(1));
			return buffer;
		case 5:
			buffer.append(OnlineClient.getLeaderResult(1));
			return buffer;
		case 6:
			buffer.append("3. " + OnlineClient.getLeaderName(2));
			return buffer;
		case 7:
			buffer.append(OnlineClient.getLeaderResult(2));
			return buffer;
		case 8:
			if (OnlineClient.getTopPlace() < 0) {
				return buffer;
			}
			buffer.append(OnlineClient.getTopPlace() + ". " + GameCanvas.getProfileName());
			return buffer;
		case 9:
			if (OnlineClient.getTopPlace() < 0) {
				return buffer;
			}
			buffer.append(OnlineClient.getPoints());
			return buffer;
		case 10:
			buffer.append(OnlineClient.getTopRow(rowOffset)[0]);
			return buffer;
		case 11:
			buffer.append(OnlineClient.getTopRow(rowOffset)[1]);
			return buffer;
		case 12:
			buffer.append(OnlineClient.getTopRow(rowOffset + 1)[0]);
			return buffer;
		case 13:
			buffer.append(OnlineClient.getTopRow(rowOffset + 1)[1]);
			return buffer;
		case 14:
			buffer.append(OnlineClient.getTopRow(rowOffset + 2)[0]);
			return buffer;
		case 15:
			buffer.append(OnlineClient.getTopRow(rowOffset + 2)[1]);
			return buffer;
		case 24:
			return labelB;
		case 25:
			return labelA;
		case 26:
			// animated dots after the waiting text
			buffer.append(text.getText(112));
			// The mask keeps the time non-negative. The phase changes every 500 ms and cycles
			// through three dot texts; for example, 1700 ms gives 1700 / 500 % 3 = 0.
			switch ((int) ((System.currentTimeMillis() & 0x7fffffffL) / 500L % 3L)) {
			case 0:
				buffer.append(text.getText(113));
				break;
			case 1:
				buffer.append(text.getText(114));
				break;
			case 2:
				buffer.append(text.getText(115));
				break;
			default:
				break;
			}
			return buffer;
		case 27:
			if (!canvas.isOwned(canvas.getSelectedIndex())) {
				canvas.appendValue(canvas.getValue(canvas.getSelectedIndex()), buffer);
				buffer = text.getText(52).concat(buffer);
			}
			return buffer;
		case 28:
			if (!canvas.isCarOwned(lastIndex)) {
				canvas.appendValue(canvas.getCarPrice(lastIndex), buffer);
				buffer = text.getText(52).concat(buffer);
			}
			return buffer;
		case 29:
			return currentText;
		case 30:
			return null;
		case 31:
			if (currentText != null) {
				return currentText;
			}
			return buffer;
		case 32:
			return buffer;
		case 33:
			return buffer;
		case 34:
			return inputText;
		case 35:
		case 38:
			buffer.append(text.getText(184));
			buffer.append(OnlineClient.getMessage());
			return buffer;
		case 36:
			if (!OnlineClient.hasChallenge()) {
				return buffer;
			}
			buffer.append(text.getText(155));
			return buffer;
		case 37:
			if (!OnlineClient.hasChallenge()) {
				return text.getText(158);
			}
			return text.getText(getTrackLabelId());
		case 39:
			buffer.append((TextBuffer) null);
			return buffer;
		case 40:
			return text.getText(sSliderKeys[0]);
		case 45:
			canvas.appendValue(canvas.getCarPrice(lastIndex), buffer);
			return buffer;
		case 48:
			canvas.formatNumber(GameCanvas.getFlagsLong(), true, buffer);
			return buffer;
		case 98:
			canvas.formatNumber(GameCanvas.getFlagsValue(), true, buffer);
			return buffer;
		case 103:
		case 136:
			return canvas.getActionLabel(input.getState());
		case 105:
		case 106:
			return text.formatPage(buffer);
		case 107:
			return GameCanvas.getDisplayText(stage, buffer);
		case 119: {
			byte level = GameCanvas.getDataByte(lastIndex, 0);
			canvas.formatGauge(level, 4, lastTab == 0, buffer);
			return buffer;
		}
		case 120: {
			byte level = GameCanvas.getDataByte(lastIndex, 1);
			canvas.formatGauge(level, 4, lastTab == 1, buffer);
			return buffer;
		}
		case 121: {
			byte level = GameCanvas.getDataByte(lastIndex, 2);
			canvas.formatGauge(level, 4, lastTab == 2, buffer);
			return buffer;
		}
		case 122: {
			byte level = GameCanvas.getDataByte(lastIndex, 3);
			canvas.formatGauge(level, 4, lastTab == 3, buffer);
			return buffer;
		}
		case 123: {
			byte level;
			// Shows the price of the next level for the current gauge, or text 6 at level 4 and
			// above.
			if ((level = GameCanvas.getDataByte(lastIndex, lastTab)) < 4) {
				canvas.appendValue(canvas.gearFor(lastIndex, lastTab, level + 1), buffer);
			} else if (level >= 4) {
				return text.getText(6);
			}
			return buffer;
		}
		case 135:
			canvas.appendValue(canvas.sellValue(lastIndex), buffer);
			return buffer;
		case 138:
		case 139:
			return messageBuffer;
		case 154:
			if (!canvas.isCarOwned(lastIndex) && canvas.getCarPrice(lastIndex) <= 0) {
				return text.getText(244);
			}
			return text.getText(canvas.partId(lastIndex));
		case 157:
			return TextRenderer.lookup(0, 0, null);
		case 158:
			return TextRenderer.lookup(1, 0, null);
		case 159:
			return TextRenderer.lookup(2, 0, null);
		case 160:
			return TextRenderer.lookup(3, 0, null);
		case 161:
			return TextRenderer.lookup(4, 0, null);
		case 162:
			return TextRenderer.lookup(5, 0, null);
		case 170:
			return buffer;
		case 200:
			return canvas.getLetterLabel(selectedLetter);
		case 201:
			if (GameCanvas.isMetric()) {
				return canvas.getLetterValue(selectedLetter);
			}
			switch (selectedLetter) {
			case 7:
				return text.getText(305);
			case 15:
				return text.getText(322);
			case 18:
				return text.getText(329);
			default:
				return canvas.getLetterValue(selectedLetter);
			}
		case 203:
			return canvas.getLetterLabel(stepIndex(selectedLetter, -2));
		case 204:
			return canvas.getLetterLabel(stepIndex(selectedLetter, -1));
		case 205:
			return canvas.getLetterLabel(selectedLetter);
		case 206:
			return canvas.getLetterLabel(stepIndex(selectedLetter, 1));
		case 207:
			return canvas.getLetterLabel(stepIndex(selectedLetter, 2));
		case 220:
			buffer.append(text.getText(376));
			buffer.append(" :");
			return buffer;
		case 221:
			// Top speed of the last gear, shifted down by 12 bits before scaleByMode.
			buffer.append(GameCanvas.scaleByMode(canvas.getGearSpeed(lastIndex, (byte) (canvas.gearCount(lastIndex) - 1)) >> 12));
			buffer.append(" ");
			if (GameCanvas.isMetric()) {
				text.appendText(text.getText(410));
			} else {
				text.appendText(text.getText(411));
			}
			return buffer;
		case 222:
			buffer.append(text.getText(247));
			buffer.append(" :");
			return buffer;
		case 226:
			return text.getText(labelId);
		case 227:
			buffer.append(OnlineClient.getSummaryText());
			return buffer;
		case 228:
			return hintText;
		case 229:
			if (GameCanvas.isTimerOn()) {
				buffer.append(text.getText(10));
			} else {
				buffer.append(text.getText(9));
			}
			return buffer;
		case 230:
			buffer.append(text.getText(sLabelKeys[carIndex]).toString());
			return buffer;
		case 231:
			return text.getText(sSliderKeys[carIndex]);
		case 232:
			buffer.append(text.getText(canvas.partId(lastIndex)));
			return buffer;
		case 233:
			if (OnlineClient.getBoardSize() == 0) {
				return buffer;
			}
			if (OnlineClient.getFriendStatus(rowCursor) == 1) {
				return text.getText(67);
			}
			if (OnlineClient.getFriendStatus(rowCursor) == 0) {
				return text.getText(66);
			}
			return buffer;
		case 235:
			canvas.appendValue(OnlineClient.getCost(carIndex, 3, sPrices[carIndex]), buffer);
			return buffer;
		case 236:
			if (input.getState() == 8) {
				if (OnlineClient.getPrize().length() == 0) {
					buffer.append(text.getText(61).toString());
				} else {
					buffer.append(text.getText(60).toString() + OnlineClient.getPrize());
				}
			} else {
				buffer.append(text.getText(57));
			}
			return buffer;
		case 237:
			return text.getText(123);
		case 238: {
			canvas.appendValue(OnlineClient.getCost(8, 0, sCosts[8]), buffer);
			TextBuffer[] parts = new TextBuffer[] { buffer, TextFactory.create(sNames[8]) };
			return text.getText(124).format(parts);
		}
		case 239: {
			canvas.appendValue(OnlineClient.getCost(9, 0, sCosts[9]), buffer);
			TextBuffer[] parts = new TextBuffer[] { buffer, TextFactory.create(sNames[9]) };
			return text.getText(124).format(parts);
		}
		case 240: {
			canvas.appendValue(OnlineClient.getCost(10, 0, sCosts[10]), buffer);
			TextBuffer[] parts = new TextBuffer[] { buffer, TextFactory.create(sNames[10]) };
			return text.getText(124).format(parts);
		}
		case 241: {
			canvas.appendValue(OnlineClient.getCost(11, 0, sCosts[11]), buffer);
			TextBuffer[] parts = new TextBuffer[] { buffer, TextFactory.create(sNames[11]) };
			return text.getText(124).format(parts);
		}
		case 242:
			return text.getText(121);
		case 243:
			return TextFactory.create(null);
		case 244: {
			TextBuffer buffer3 = text.newBuffer();
			canvas.appendValue(OnlineClient.getCost(sSelectedIndex, 0, sCosts[sSelectedIndex]), buffer3);
			TextBuffer[] parts = new TextBuffer[] { buffer3, TextFactory.create(sNames[sSelectedIndex]) };
			return text.getText(124).format(parts);
		}
		case 245:
			return TextFactory.create(null);
		case 246:
			return text.getText(109);
		case 247:
			// Page indicator, shown only with more than one page. Template 7 gets lineIndex + 1
			// and lineCount, for example 2 and 3 on the second of three pages.
			if (lineCount > 1) {
				int[] page = new int[] { lineIndex + 1, lineCount };
				TextBuffer label = text.getText(7);
				text.formatTemplate(buffer, label, page);
			}
			return buffer;
		default:
			return canvas.describeField(id, buffer);
		}
	}

	/**
	 * Challenge types 0..6 map to text ids 280..286. Any other type falls back to 158, the same
	 * text shown when there is no challenge.
	 */
	public static int getTrackLabelId() {
		switch (OnlineClient.getChallengeType()) {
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
			return 158;
		}
	}

	/**
	 * Starts the 600 ms countdown; active decides whether its end dismisses a dialog.
	 */
	private void setTimerActive(boolean active) {
		this.timeoutTimer = 600;
		this.dialogActive = active;
	}

	/**
	 * Returns -1 to hide item key and 0 to show it.
	 */
	public final int getItemState(int key) {
		switch (key) {
		case 1:
			return -1;
		case 2:
			if (this.canvas.hasMoreGames()) {
				return -1;
			}
			break;
		case 3:
			return -1;
		case 18:
			if (!this.text.canScroll(-1)) {
				return -1;
			}
			break;
		case 19:
			if (!this.text.canScroll(1)) {
				return -1;
			}
			break;
		case 22: {
			// blinks while the dialog timer runs
			boolean visible;
			// Blinks in 100 ms halves: 450 ms left gives 4, which is even, so the item shows; 550
			// gives 5, so it hides. Without the timer, it hides while the current state is an
			// input entry and input is busy.
			if (timeoutTimer > 0) {
				visible = timeoutTimer / 100 % 2 == 0;
			} else {
				visible = !(input.indexOf(input.getState()) != -1 && input.isBusy());
			}
			if (!visible) {
				return -1;
			}
			break;
		}
		case 23:
		case 24:
			if (!hasMultipleVariants()) {
				return -1;
			}
			break;
		default:
			break;
		}
		return 0;
	}

	/**
	 * Paints area id with x, y as the top-left corner and w, h as the right and bottom edges,
	 * which is why clips use w - x and h - y. Areas that capture bounds (34, 38, 53, 54) must be
	 * painted before the areas that read them. After drawing, a saved pointer press inside the
	 * area becomes key flags for areas 7 to 10.
	 */
	public final void paintArea(Graphics graphics, int id, int x, int y, int w, int h) {
		switch (id) {
		case 1:
			canvas.drawRadar(graphics, x, y, w, h);
			break;
		case 3: {
			// route map with a frame per node
			int originX = (w - x >> 1) + x - scrollX;
			int originY = (h - y >> 1) + y - scrollY;
			graphics.setClip(x, y, w - x, h - y);
			graphics.drawImage(backgroundImage, originX, originY, 20);
			for (int i = 0; i < 24; i++) {
				int nx = originX + canvas.getNodeX(i) - 4;
				int ny = originY + canvas.getNodeY(i) - 4;
				boolean dimmed;
				// A node is dimmed when it is not owned, or when it is still ahead in the path
				// being played. The node being reached blinks every 200 ms. When no playback runs
				// and queueIndex is 0, nodes of a pending path are dimmed as well.
				nodeCheck: {
					if (!canvas.isOwned(i)) {
						dimmed = true;
					} else if (isLoadedFlag) {
						for (int q = queueIndex + 1; q < queue.length; q++) {
							if (queue[q] == i) {
								dimmed = true;
								break nodeCheck;
							}
						}
						if (queue[queueIndex] == i) {
							dimmed = !(isCheckedFlag && scrollTimer / 200 % 2 == 0);
						} else {
							dimmed = false;
						}
					} else if (queueIndex == 0) {
						int[] path = canvas.getPendingPath();
						for (int q = 0; path != null && q < path.length; q++) {
							if (path[q] == i) {
								dimmed = true;
								break nodeCheck;
							}
						}
						dimmed = false;
					} else {
						dimmed = false;
					}
				}
				graphics.setColor(dimmed ? 8684676 : (canvas.isFlagged(i) ? 1128703 : 65280));
				graphics.drawLine(nx + 1, ny, nx + 6, ny);
				graphics.drawLine(nx + 1, ny + 7, nx + 6, ny + 7);
				graphics.drawLine(nx, ny + 1, nx, ny + 6);
				graphics.drawLine(nx + 7, ny + 1, nx + 7, ny + 6);
				// Bought nodes get a filled square inside a black ring; the others get a black
				// centre.
				if (canvas.isBought(i)) {
					graphics.fillRect(nx + 2, ny + 2, 4, 4);
					graphics.setColor(0);
					graphics.drawRect(nx + 1, ny + 1, 5, 5);
				} else {
					graphics.setColor(0);
					graphics.fillRect(nx + 1, ny + 1, 6, 6);
				}
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
			break;
		}
		case 4:
			graphics.setClip(x, y, w - x, h - y);
			if (canvas.getIconId(canvas.getSelectedIndex()) == 208) {
				graphics.drawImage(panelImage, x, y, 20);
			} else if (canvas.getIconId(canvas.getSelectedIndex()) == 209) {
				graphics.drawImage(highlightImage, x, y, 20);
			} else {
				graphics.drawImage(footerImage, x, y, 20);
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
			break;
		case 5:
			text.drawBox(x, y, w, h, 38);
			break;
		case 6:
			text.drawBox(x, y, w, h, 44);
			break;
		case 20:
			drawSlot(graphics, canvas.frameDarkImage, x, y, w, h);
			if (category == 0 && tuneIndex == 3) {
				drawSlot(graphics, canvas.frameGreenImage, x, y, w, h);
			}
			break;
		case 21:
			drawSlot(graphics, canvas.frameDarkImage, x, y, w, h);
			if (category == 0 && tuneIndex == 0) {
				drawSlot(graphics, canvas.frameGreenImage, x, y, w, h);
			}
			break;
		case 22:
			drawSlot(graphics, canvas.frameDarkImage, x, y, w, h);
			if (category == 0 && tuneIndex == 1) {
				drawSlot(graphics, canvas.frameGreenImage, x, y, w, h);
			}
			break;
		case 23:
			drawSlot(graphics, canvas.frameDarkImage, x, y, w, h);
			if (category == 0 && tuneIndex == 2) {
				drawSlot(graphics, canvas.frameGreenImage, x, y, w, h);
			}
			break;
		case 24:
			drawSlot(graphics, canvas.frameBlueImage, x, y, w, h);
			break;
		case 25:
			drawSlot(graphics, canvas.frameBlueImage, x, y, w, h);
			break;
		case 26:
			drawSlot(graphics, canvas.tabImage, x, y, w, h);
			break;
		case 27:
			if (category == 1) {
				drawSlot(graphics, canvas.tabWhiteImage, x, y, w, h);
				break;
			}
			drawSlot(graphics, canvas.tabImage, x, y, w, h);
			break;
		case 28:
			drawSlot(graphics, canvas.tabImage, x, y, w, h);
			break;
		case 29:
			drawSlot(graphics, canvas.frameWhiteImage, x, y, w, h);
			break;
		case 30:
			drawSlot(graphics, canvas.frameWhiteImage, x, y, w, h);
			break;
		case 31:
			if (OnlineClient.getBoardKind() == 3) {
				drawSlot(graphics, canvas.filterOnImage, x, y, w, h);
				break;
			}
			drawSlot(graphics, canvas.filterOffImage, x, y, w, h);
			break;
		case 32:
			if (OnlineClient.getBoardKind() == 2) {
				drawSlot(graphics, canvas.filterOnImage, x, y, w, h);
				break;
			}
			drawSlot(graphics, canvas.filterOffImage, x, y, w, h);
			break;
		case 33:
			drawSlot(graphics, canvas.frameWhiteImage, x, y, w, h);
			break;
		case 34:
			drawSlot(graphics, canvas.frameBlueImage, x, y, w, h);
			hitRectA[0] = x;
			hitRectA[1] = y;
			hitRectA[2] = w;
			hitRectA[3] = h;
			break;
		case 35:
			drawSlot(graphics, canvas.frameBlueImage, x, y, w, h);
			break;
		case 36: {
			// scroll bar knob
			int range;
			// Kept at least 1 so that a board which fits entirely does not divide by zero. The
			// knob moves down the area height in proportion to scrollTop.
			if ((range = OnlineClient.getBoardSize() - visibleRows) <= 0) {
				range = 1;
			}
			int offsetY = (h - y) * scrollTop / range;
			graphics.drawImage(canvas.scrollImage, (x + w) / 2, y + offsetY, 3);
			break;
		}
		case 37: {
			// leaderboard rows
			int gap = y - hitRectA[1];
			visibleRows = (hitRectA[3] - hitRectA[1] - (gap << 1)) / (h - y + gap);
			int listHeight = visibleRows * (h - y + gap);
			int top = (hitRectA[3] - hitRectA[1] - listHeight) / 2;
			listY = y + top + (h - y) / 2 + 2;
			rowSpacing = h - y + gap;
			int indent = x - hitRectA[0];
			int fontHeight = text.fontHeight(3);
			int textOffset = (h - y - fontHeight) / 2 + 1;
			int itemCount = OnlineClient.getBoardSize();
			int rowY = y + top;
			int row;
			for (int i = 0; i < visibleRows && (row = scrollTop + i) < itemCount; i++) {
				if (rowCursor == row) {
					sprites.drawSprite(graphics, 131, x, rowY, 0, 0, 0);
				} else {
					sprites.drawSprite(graphics, 130, x, rowY, 0, 0, 0);
				}
				int font = 3;
				if (rowCursor == row) {
					font = 4;
				}
				TextBuffer rank = text.createText(OnlineClient.getEntryRank(row) + ". ");
				TextBuffer name = text.createText(OnlineClient.getEntryName(row));
				TextBuffer score = text.createText(OnlineClient.getEntryScore(row));
				int rankWidth = text.measureText(rank, font);
				int nameWidth = text.measureText(name, font);
				int scoreWidth = text.measureText(score, font);
				if (rowCursor == row) {
					text.drawText(rank, font, x + indent, rowY + textOffset, 20);
					sprites.drawClippedText(graphics, name, font, x + indent + rankWidth, rowY + textOffset, w - (indent << 1) - scoreWidth, rowY + textOffset + fontHeight);
					text.drawText(score, font, w - indent, rowY + textOffset, 24);
				} else {
					// Unselected names that do not fit lose one character at a time until they fit
					// beside the ellipsis. The selected row clips its name instead.
					if (rankWidth + nameWidth + scoreWidth > w - x - indent * 3) {
						int limit = w - x - indent * 3 - rankWidth - scoreWidth - text.measureText(new TextBuffer("..."), font);
						for (; limit < nameWidth; nameWidth = text.measureText(name, font)) {
							name = name.substring(0, name.length() - 1);
						}
						name = text.createText(name.toString() + "...");
					}
					text.drawText(rank, font, x + indent, rowY + textOffset, 20);
					text.drawText(name, font, x + indent + rankWidth, rowY + textOffset, 20);
					text.drawText(score, font, w - indent, rowY + textOffset, 24);
				}
				rowY += h - y + gap;
			}
			break;
		}
		case 38:
			hitRectB[0] = x;
			hitRectB[1] = y;
			hitRectB[2] = w;
			hitRectB[3] = h;
			break;
		case 39:
			drawMenu(graphics, x, y, w, h);
			break;
		case 40:
			rectE[0] = x;
			rectE[1] = y;
			rectE[2] = w;
			rectE[3] = h;
			drawMessage(graphics, false);
			break;
		case 41:
			rectE[0] = x;
			rectE[1] = y;
			rectE[2] = w;
			rectE[3] = h;
			drawMessage(graphics, false);
			break;
		case 42:
			drawSlot(graphics, canvas.frameWhiteImage, x, y, w, h);
			break;
		case 43:
			drawSlot(graphics, canvas.frameBlueImage, x, y, w, h);
			break;
		case 44:
			drawSlot(graphics, canvas.frameWhiteImage, x, y, w, h);
			break;
		case 45:
			drawSlot(graphics, canvas.frameWhiteImage, x, y, w, h);
			break;
		case 47:
			drawSlot(graphics, canvas.frameWhiteImage, x, y, w, h);
			break;
		case 48:
		case 49:
		case 50:
			drawSlot(graphics, canvas.frameDarkImage, x, y, w, h);
			break;
		case 51:
			drawSpeedRow(x, y, w, h);
			break;
		case 52:
			drawSlot(graphics, canvas.frameBlueImage, x, y, w, h);
			break;
		case 53:
			rectC[0] = x;
			rectC[1] = y;
			rectC[2] = w;
			rectC[3] = h;
			break;
		case 54:
			rectD[0] = x;
			rectD[1] = y;
			rectD[2] = w;
			rectD[3] = h;
			break;
		case 55:
			rectE[0] = x;
			rectE[1] = y;
			rectE[2] = w;
			rectE[3] = h;
			rectE[3] = rectD[3];
			drawMessage(graphics, true);
			break;
		case 56:
			if (currentText != null && currentText.length() > 0) {
			}
			break;
		case 57:
			if (currentText != null && currentText.length() > 0) {
			}
			break;
		default:
			break;
		}

		// The press must fall inside this area. A hit on areas 7 to 10 consumes it, so only one
		// area claims each press.
		if (pointerX >= 0 && pointerY >= 0 && pointerX >= x && pointerX <= w && pointerY >= y && pointerY <= h) {
			boolean consumed = false;
			pointerFlags = 0;
			switch (id) {
			case 7:
				pointerFlags |= 0x2004;
				consumed = true;
				break;
			case 8:
				pointerFlags |= 0x4100;
				consumed = true;
				break;
			case 9:
				pointerFlags |= 0x8010;
				consumed = true;
				break;
			case 10:
				pointerFlags |= 0x10040;
				consumed = true;
				break;
			default:
				break;
			}
			if (consumed) {
				pointerX = -1;
				pointerY = -1;
			}
		}
	}

	/**
	 * Draws item id anchored at x, y. Tab, toggle and list items use sprite 93 or font 4 for the
	 * selected entry, 92 or font 3 otherwise, and 113 or font 5 when the entry is unavailable.
	 */
	public final void paintItem(Graphics graphics, int id, int x, int y) {
		switch (id) {
		case 1:
			if (caretPos < 9) {
				sprites.drawSprite(graphics, 104, x, y, 0, 0, 0);
				return;
			}
			break;
		case 2:
			sprites.drawSprite(graphics, subTab == 0 ? 93 : 92, x, y, 0, 0, 0);
			return;
		case 3: {
			int font = 3;
			if (subTab == 0) {
				font = 4;
			}
			text.drawText(text.getText(192), font, x, y, 17);
			return;
		}
		case 4:
			sprites.drawSprite(graphics, subTab == 1 ? 93 : 92, x, y, 0, 0, 0);
			return;
		case 5: {
			int font = 3;
			if (subTab == 1) {
				font = 4;
			}
			text.drawText(text.getText(137), font, x, y, 17);
			return;
		}
		case 6:
			sprites.drawSprite(graphics, subTab == 2 ? 93 : 92, x, y, 0, 0, 0);
			return;
		case 7: {
			int font = 3;
			if (subTab == 2) {
				font = 4;
			}
			text.drawText(text.getText(136), font, x, y, 17);
			return;
		}
		case 8:
			sprites.drawSprite(graphics, subTab == 3 ? 93 : 92, x, y, 0, 0, 0);
			return;
		case 9: {
			int font = 3;
			if (subTab == 3) {
				font = 4;
			}
			text.drawText(text.getText(138), font, x, y, 17);
			return;
		}
		case 10:
			sprites.drawSprite(graphics, subTab == 4 ? 93 : 92, x, y, 0, 0, 0);
			return;
		case 11: {
			int font = 3;
			if (subTab == 4) {
				font = 4;
			}
			text.drawText(text.getText(160), font, x, y, 17);
			return;
		}
		case 12:
			if (subTab == 5) {
				sprites.drawSprite(graphics, 93, x, y, 0, 0, 0);
				return;
			}
			if (OnlineClient.hasTopList()) {
				sprites.drawSprite(graphics, 92, x, y, 0, 0, 0);
				return;
			}
			sprites.drawSprite(graphics, 113, x, y, 0, 0, 0);
			return;
		case 13: {
			int font = 3;
			if (subTab == 5) {
				font = 4;
			}
			if (!OnlineClient.hasTopList()) {
				font = 5;
			}
			text.drawText(text.getText(151), font, x, y, 17);
			return;
		}
		case 14:
			if (OnlineClient.getTopListSize() > 3) {
				sprites.drawSprite(graphics, 85, x, y, 0, 0, 0);
				return;
			}
			break;
		case 15:
			if (OnlineClient.getTopListSize() > 3) {
				sprites.drawSprite(graphics, 86, x, y, 0, 0, 0);
				return;
			}
			break;
		case 16:
			if (OnlineClient.hasChallenge() && OnlineClient.getAttemptsLeft() > 0) {
				sprites.drawSprite(graphics, 93, x, y, 0, 0, 0);
				return;
			}
			sprites.drawSprite(graphics, 113, x, y, 0, 0, 0);
			return;
		case 17:
			text.drawText(text.getText(154), OnlineClient.hasChallenge() && OnlineClient.getAttemptsLeft() > 0 ? 4 : 5, x, y, 17);
			return;
		case 18:
			sprites.drawSprite(graphics, 92, x, y, 0, 0, 0);
			return;
		case 19:
			text.drawText(getCarLabel(0), 3, x, y, 20);
			return;
		case 20:
			text.drawText(null, 3, x, y, 24);
			return;
		case 21:
			sprites.drawSprite(graphics, 93, x, y, 0, 0, 0);
			return;
		case 22:
			text.drawText(getCarLabel(0), 4, x, y, 20);
			return;
		case 23:
			text.drawText(null, 4, x, y, 24);
			return;
		case 24:
			sprites.drawSprite(graphics, 92, x, y, 0, 0, 0);
			return;
		case 25:
			text.drawText(getCarLabel(0), 3, x, y, 20);
			return;
		case 26:
			text.drawText(null, 3, x, y, 24);
			return;
		case 27:
			graphics.drawImage(canvas.partIcons[0], x, y, 36);
			return;
		case 32: {
			// car preview: mirrored reflection first, then the car itself
			int viewWidth = viewW;
			int viewHeight = viewH;
			Graphics3D g3d = canvas.getGraphics3D();
			ModelLoader.setColor(graphics, 0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			try {
				// Every bindTarget must be paired with releaseTarget, hence the finally block.
				g3d.bindTarget(graphics);
				g3d.setViewport(0, 0, viewWidth, viewHeight);
				GameCanvas.setupCamera(camera, 3276800, viewAspect, 65536, 1310720);
				g3d.setCamera(camera, cameraTransform);
				canvas.renderScene(g3d);
				camera.setTransform(cameraTransform);
				// Reflection pass: the root is mirrored, node 12 hidden and node 24 rotated, then
				// node 24's transform is cleared, and the second pass clears the root's, so it
				// draws the car upright. Cars that are neither owned nor for sale are not drawn.
				if (frameDone && (canvas.isCarOwned(lastIndex) || canvas.getCarPrice(lastIndex) > 0)) {
					currentNodes[0].setRenderingEnable(true);
					currentNodes[7].setRenderingEnable(true);
					currentNodes[4].setRenderingEnable(true);
					currentNodes[12].setRenderingEnable(false);
					if (currentNodes[24] != null) {
						currentNodes[24].setTransform(rotateTransform);
					}
					currentNodes[0].setTransform(flipTransform);
					g3d.render(scene);
					if (currentNodes[24] != null) {
						currentNodes[24].setTransform(null);
					}
				}
				canvas.renderScene(g3d);
				camera.setTransform(cameraTransform);
				if (frameDone && (canvas.isCarOwned(lastIndex) || canvas.getCarPrice(lastIndex) > 0)) {
					currentNodes[0].setRenderingEnable(true);
					currentNodes[7].setRenderingEnable(true);
					currentNodes[4].setRenderingEnable(true);
					currentNodes[12].setRenderingEnable(true);
					currentNodes[0].setTransform(null);
					g3d.render(scene);
				}
			} finally {
				g3d.releaseTarget();
			}
			return;
		}
		case 33:
			canvas.drawBars(graphics, true);
			return;
		case 36:
			return;
		case 40:
			return;
		case 41:
			return;
		case 45:
			return;
		case 49:
			if (canvas.isOwned(canvas.getSelectedIndex())) {
				return;
			}
			text.drawStringId(287, 2, x, y, 17);
			ModelLoader.drawIcon(graphics, 3, 0, x - (text.getLockedTextWidth() / 2 + text.fontHeight(2)), y);
			return;
		case 52:
			// Letter icons show variant 0 when the part is missing, 1 when it is present, and 2
			// when it is present and its bit lies in the 0x480600 mask. Neighbours two either side
			// wrap within 0..25.
			if (canvas.hasPart(1 << selectedLetter)) {
				if ((0x480600 & 1 << selectedLetter) == 0) {
					ModelLoader.drawIcon(graphics, 6, 1, x, y);
					return;
				}
				ModelLoader.drawIcon(graphics, 6, 2, x, y);
				return;
			}
			ModelLoader.drawIcon(graphics, 6, 0, x, y);
			return;
		case 54: {
			int letter;
			if ((letter = selectedLetter - 2) < 0) {
				letter += 26;
			}
			if (canvas.hasPart(1 << letter)) {
				if ((0x480600 & 1 << letter) == 0) {
					ModelLoader.drawIcon(graphics, 7, 1, x, y);
					return;
				}
				ModelLoader.drawIcon(graphics, 7, 2, x, y);
				return;
			}
			ModelLoader.drawIcon(graphics, 7, 0, x, y);
			return;
		}
		case 55: {
			int letter;
			if ((letter = selectedLetter - 1) < 0) {
				letter += 26;
			}
			if (canvas.hasPart(1 << letter)) {
				if ((0x480600 & 1 << letter) == 0) {
					ModelLoader.drawIcon(graphics, 7, 1, x, y);
					return;
				}
				ModelLoader.drawIcon(graphics, 7, 2, x, y);
				return;
			}
			ModelLoader.drawIcon(graphics, 7, 0, x, y);
			return;
		}
		case 56:
			if (canvas.hasPart(1 << selectedLetter)) {
				if ((0x480600 & 1 << selectedLetter) == 0) {
					ModelLoader.drawIcon(graphics, 7, 1, x, y);
					return;
				}
				ModelLoader.drawIcon(graphics, 7, 2, x, y);
				return;
			}
			ModelLoader.drawIcon(graphics, 7, 0, x, y);
			return;
		case 57: {
			int letter;
			if ((letter = selectedLetter + 1) >= 26) {
				letter -= 26;
			}
			if (canvas.hasPart(1 << letter)) {
				if ((0x480600 & 1 << letter) == 0) {
					ModelLoader.drawIcon(graphics, 7, 1, x, y);
					return;
				}
				ModelLoader.drawIcon(graphics, 7, 2, x, y);
				return;
			}
			ModelLoader.drawIcon(graphics, 7, 0, x, y);
			return;
		}
		case 58: {
			int letter;
			if ((letter = selectedLetter + 2) >= 26) {
				letter -= 26;
			}
			if (canvas.hasPart(1 << letter)) {
				if ((0x480600 & 1 << letter) == 0) {
					ModelLoader.drawIcon(graphics, 7, 1, x, y);
					return;
				}
				ModelLoader.drawIcon(graphics, 7, 2, x, y);
				return;
			}
			ModelLoader.drawIcon(graphics, 7, 0, x, y);
			return;
		}
		case 59:
			if (canvas.isCarOwned(lastIndex)) {
				return;
			}
			text.drawStringId(287, 2, x, y, 17);
			ModelLoader.drawIcon(graphics, 3, 0, x - (text.getLockedTextWidth() / 2 + text.fontHeight(2)), y);
			return;
		case 60: {
			// four segment wear gauge
			int wear = canvas.getWear(lastIndex);
			graphics.setColor(0);
			graphics.fillRect(x - 1, y - 1, 25, 5);
			graphics.setColor(5089957);
			graphics.fillRect(x, y, 5, 3);
			for (int seg = 1; seg < 4; seg++) {
				switch (seg) {
				case 1:
					if (wear > 98304) {
						graphics.setColor(5089957);
						break;
					}
					graphics.setColor(5006701);
					break;
				case 2:
					if (wear > 131072) {
						graphics.setColor(5089957);
						break;
					}
					graphics.setColor(5006701);
					break;
				case 3:
					if (wear > 163840) {
						graphics.setColor(5089957);
						break;
					}
					graphics.setColor(5006701);
					break;
				case 4:
					if (wear >= 196608) {
						graphics.setColor(5089957);
						break;
					}
					graphics.setColor(5006701);
					break;
				default:
					break;
				}
				graphics.fillRect(x + seg * 6, y, 5, 3);
			}
			return;
		}
		case 67:
			if (canvas.getEquipped(0) != -1) {
				graphics.drawImage(canvas.partIcons[canvas.getEquipped(0)], x, y, 3);
				return;
			}
			break;
		case 68:
			if (canvas.getEquipped(1) != -1) {
				graphics.drawImage(canvas.partIcons[canvas.getEquipped(1)], x, y, 3);
				return;
			}
			break;
		case 69:
			if (canvas.getEquipped(2) != -1) {
				graphics.drawImage(canvas.partIcons[canvas.getEquipped(2)], x, y, 3);
				return;
			}
			break;
		case 70: {
			Image image = canvas.partIcons[nextIndex(carIndex)];
			graphics.drawImage(image, x, y, 3);
			if (canvas.hasPartBadge(nextIndex(carIndex))) {
				graphics.drawImage(canvas.bonusCheckImage, x + image.getWidth() / 2, y + image.getHeight() / 2, 3);
			}
			return;
		}
		case 71: {
			Image image = canvas.partIcons[carIndex];
			graphics.drawImage(image, x, y, 3);
			if (canvas.hasPartBadge(carIndex)) {
				graphics.drawImage(canvas.bonusCheckImage, x + image.getWidth() / 2, y + image.getHeight() / 2, 3);
			}
			return;
		}
		case 72: {
			Image image = canvas.partIcons[prevIndex(carIndex)];
			graphics.drawImage(image, x, y, 3);
			if (canvas.hasPartBadge(prevIndex(carIndex))) {
				graphics.drawImage(canvas.bonusCheckImage, x + image.getWidth() / 2, y + image.getHeight() / 2, 3);
			}
			return;
		}
		case 73:
			sprites.drawSprite(graphics, 104, x, y, 0, 0, 0);
			return;
		case 74:
			sprites.drawSprite(graphics, 103, x, y, 0, 0, 0);
			return;
		case 75:
			graphics.drawImage(canvas.removeAllImage, x, y, 3);
			return;
		case 76:
			if (canvas.getEquipped(0) != -1) {
				graphics.drawImage(canvas.partIcons[canvas.getEquipped(0)], x, y, 3);
				return;
			}
			break;
		case 77:
			if (canvas.getEquipped(1) != -1) {
				graphics.drawImage(canvas.partIcons[canvas.getEquipped(1)], x, y, 3);
				return;
			}
			break;
		case 78:
			if (canvas.getEquipped(2) != -1) {
				graphics.drawImage(canvas.partIcons[canvas.getEquipped(2)], x, y, 3);
				return;
			}
			break;
		case 79:
			if (sliderValue == 0) {
				sprites.drawSprite(graphics, 93, x, y, 0, 0, 0);
				return;
			}
			if (OnlineClient.hasChallenge() && OnlineClient.getAttemptsLeft() > 0 && canvas.getLanguageId() >= 0) {
				sprites.drawSprite(graphics, 92, x, y, 0, 0, 0);
				return;
			}
			sprites.drawSprite(graphics, 113, x, y, 0, 0, 0);
			return;
		case 80:
			if (sliderValue == 1) {
				sprites.drawSprite(graphics, 93, x, y, 0, 0, 0);
				return;
			}
			sprites.drawSprite(graphics, 92, x, y, 0, 0, 0);
			return;
		case 81:
			if (sliderValue == 2) {
				sprites.drawSprite(graphics, 93, x, y, 0, 0, 0);
				return;
			}
			sprites.drawSprite(graphics, 92, x, y, 0, 0, 0);
			return;
		case 82: {
			int font = 5;
			if (OnlineClient.hasChallenge() && OnlineClient.getAttemptsLeft() > 0 && canvas.getLanguageId() >= 0) {
				if (sliderValue == 0) {
					font = 4;
				} else {
					font = 3;
				}
			}
			text.drawText(text.getText(53), font, x, y, 17);
			return;
		}
		case 83: {
			int font = 3;
			if (sliderValue == 1) {
				font = 4;
			}
			text.drawText(text.getText(34), font, x, y, 17);
			return;
		}
		case 84: {
			int font = 3;
			if (sliderValue == 2) {
				font = 4;
			}
			text.drawText(text.getText(193), font, x, y, 17);
			return;
		}
		case 85:
			if (category == 2) {
				sprites.drawSprite(graphics, 93, x, y, 0, 0, 0);
				return;
			}
			if (hasOwnedItem) {
				if (OnlineClient.hasChallenge() && OnlineClient.getAttemptsLeft() > 0 && canvas.getLanguageId() >= 0) {
					sprites.drawSprite(graphics, 92, x, y, 0, 0, 0);
					return;
				}
				sprites.drawSprite(graphics, 113, x, y, 0, 0, 0);
				return;
			}
			sprites.drawSprite(graphics, 92, x, y, 0, 0, 0);
			return;
		case 86:
			sprites.drawSprite(graphics, 105, x, y, 0, 0, 0);
			return;
		case 87:
			sprites.drawSprite(graphics, 102, x, y, 0, 0, 0);
			return;
		case 88: {
			// marker on the selected leaderboard row
			int itemCount = OnlineClient.getBoardSize();
			int rowY = listY;
			int row;
			for (int i = 0; i < visibleRows && (row = scrollTop + i) < itemCount; i++) {
				Image marker = canvas.plusImage;
				if (OnlineClient.getFriendStatus(row) == 1) {
					marker = canvas.minusImage;
				}
				if (OnlineClient.getFriendStatus(row) != 2 && rowCursor == row) {
					graphics.drawImage(marker, x, rowY, 3);
				}
				rowY += rowSpacing;
			}
			return;
		}
		case 89:
			if (input.getState() == 8) {
				// Boxes reveal 200 ms apart. Box 0 turns empty after 100 ms, shows win or empty
				// after 200 ms, and bounty or lose after 300 ms; boxes 1 and 2 follow 200 and 400
				// ms later.
				Image image = canvas.lotterySlotImage;
				if (elapsedMs > 300) {
					image = OnlineClient.getBoxFlag(0) == 1 ? canvas.lotteryBountyImage : canvas.lotteryLoseImage;
				} else if (elapsedMs > 200) {
					image = OnlineClient.getBoxFlag(0) == 1 ? canvas.lotteryWinImage : canvas.lotteryEmptyImage;
				} else if (elapsedMs > 100) {
					image = canvas.lotteryEmptyImage;
				}
				graphics.drawImage(image, x, y, 3);
			} else {
				graphics.drawImage(canvas.lotterySlotImage, x, y, 3);
			}
			if (cameraMode == 0) {
				drawCorners(graphics, x, y, canvas.lotterySlotImage.getWidth(), canvas.lotterySlotImage.getHeight());
				return;
			}
			break;
		case 90:
			if (input.getState() == 8) {
				Image image = canvas.lotterySlotImage;
				if (elapsedMs > 500) {
					image = OnlineClient.getBoxFlag(1) == 1 ? canvas.lotteryBountyImage : canvas.lotteryLoseImage;
				} else if (elapsedMs > 400) {
					image = OnlineClient.getBoxFlag(1) == 1 ? canvas.lotteryWinImage : canvas.lotteryEmptyImage;
				} else if (elapsedMs > 300) {
					image = canvas.lotteryEmptyImage;
				}
				graphics.drawImage(image, x, y, 3);
			} else {
				graphics.drawImage(canvas.lotterySlotImage, x, y, 3);
			}
			if (cameraMode == 1) {
				drawCorners(graphics, x, y, canvas.lotterySlotImage.getWidth(), canvas.lotterySlotImage.getHeight());
				return;
			}
			break;
		case 91:
			if (input.getState() == 8) {
				Image image = canvas.lotterySlotImage;
				if (elapsedMs > 700) {
					image = OnlineClient.getBoxFlag(2) == 1 ? canvas.lotteryBountyImage : canvas.lotteryLoseImage;
				} else if (elapsedMs > 600) {
					image = OnlineClient.getBoxFlag(2) == 1 ? canvas.lotteryWinImage : canvas.lotteryEmptyImage;
				} else if (elapsedMs > 500) {
					image = canvas.lotteryEmptyImage;
				}
				graphics.drawImage(image, x, y, 3);
			} else {
				graphics.drawImage(canvas.lotterySlotImage, x, y, 3);
			}
			if (cameraMode == 2) {
				drawCorners(graphics, x, y, canvas.lotterySlotImage.getWidth(), canvas.lotterySlotImage.getHeight());
				return;
			}
			break;
		case 92: {
			// remaining time as days, hours and minutes
			if (!OnlineClient.hasChallenge()) {
				text.drawText(text.getText(157), 4, x, y, 3);
				return;
			}
			// Splits seconds into days, hours and minutes; for example, 93784 gives 1 day with
			// 7384 left, 2 hours and 3 minutes, drawn as 1, 02 and 03. Widths are measured before
			// the labels blink, so the positions do not shift.
			int total = OnlineClient.getRemaining();
			int days = total / 86400;
			int rest = total - days * 86400;
			int hours = rest / 3600;
			int minutes = (rest - hours * 3600) / 60;
			TextBuffer dayLabel = text.createText(" " + GameCanvas.getHintText(199).toString() + " : ");
			TextBuffer hourLabel = text.createText(" " + GameCanvas.getHintText(200).toString() + " : ");
			TextBuffer minLabel = text.createText(" " + GameCanvas.getHintText(201).toString());
			TextBuffer dayValue = text.createText(Integer.toString(days));
			TextBuffer hourValue = text.createText(hours / 10 + "" + hours % 10);
			TextBuffer minValue = text.createText(minutes / 10 + "" + minutes % 10);
			int dayLabelW = text.measureText(dayLabel, 4);
			int hourLabelW = text.measureText(hourLabel, 4);
			int totalW = dayLabelW + hourLabelW + text.measureText(minLabel, 4) + text.measureText(dayValue, 2) + text.measureText(hourValue, 2) + text.measureText(minValue, 2);
			if ((System.currentTimeMillis() & 0x7fffffffL) % 1000L > 500L) {
				dayLabel = text.createText(" " + GameCanvas.getHintText(199).toString());
				hourLabel = text.createText(" " + GameCanvas.getHintText(200).toString());
			}
			int baseY = y + text.fontHeight(2);
			int dx = x - totalW / 2;
			text.drawText(dayValue, 2, dx, baseY, 36);
			dx += text.measureText(dayValue, 2);
			text.drawText(dayLabel, 4, dx, baseY, 36);
			dx += dayLabelW;
			text.drawText(hourValue, 2, dx, baseY, 36);
			dx += text.measureText(hourValue, 2);
			text.drawText(hourLabel, 4, dx, baseY, 36);
			dx += hourLabelW;
			text.drawText(minValue, 2, dx, baseY, 36);
			dx += text.measureText(minValue, 2);
			text.drawText(minLabel, 4, dx, baseY, 36);
			text.measureText(minLabel, 4);
			return;
		}
		case 93: {
			int baseY = y + text.fontHeight(2);
			TextBuffer countValue = text.createText(Integer.toString(OnlineClient.getAttemptsLeft()));
			TextBuffer nameValue = text.createText("  (" + OnlineClient.getPlayerName() + ")");
			int dx = x - (text.measureText(text.getText(148), 4) + text.measureText(countValue, 2) + text.measureText(nameValue, 4)) / 2;
			text.drawText(text.getText(148), 4, dx, baseY, 36);
			dx += text.measureText(text.getText(148), 4);
			text.drawText(countValue, 2, dx, baseY, 36);
			dx += text.measureText(countValue, 2);
			text.drawText(nameValue, 4, dx, baseY, 36);
			return;
		}
		case 94: {
			int font = 4;
			if (category != 2) {
				font = 3;
			}
			if (canvas.getLanguageId() < 0 && input.getState() != 19) {
				font = 5;
			}
			if (hasOwnedItem && (!OnlineClient.hasChallenge() || OnlineClient.getAttemptsLeft() <= 0)) {
				font = 5;
			}
			text.drawStringId(titleId, font, x, y, 17);
			return;
		}
		case 95: {
			int spriteId = toggleA == 0 ? 93 : 92;
			sprites.drawSprite(graphics, spriteId, x, y, 0, 0, 20);
			return;
		}
		case 96: {
			int font = toggleA == 0 ? 4 : 3;
			text.drawText(text.getText(162), font, x, y, 17);
			return;
		}
		case 97: {
			int spriteId = 93;
			if (toggleA != 1) {
				spriteId = BillingStore.isPaid() ? 92 : 113;
			}
			sprites.drawSprite(graphics, spriteId, x, y, 0, 0, 20);
			return;
		}
		case 98: {
			int font = 5;
			if (BillingStore.isPaid()) {
				font = toggleA == 1 ? 4 : 3;
			}
			text.drawText(text.getText(169), font, x, y, 17);
			return;
		}
		case 99: {
			TextBuffer buffer = text.newBuffer();
			canvas.updateMoney();
			if (input.getState() == 19) {
				canvas.appendValue(canvas.getMoney(), buffer);
			} else {
				canvas.appendValue(canvas.getNeeded(), buffer);
			}
			text.drawText(buffer, 2, x, y, 17);
			return;
		}
		case 100: {
			int spriteId = toggleB == 0 ? 93 : 92;
			sprites.drawSprite(graphics, spriteId, x, y, 0, 0, 20);
			return;
		}
		case 101: {
			int font = toggleB == 0 ? 4 : 3;
			text.drawText(text.getText(183), font, x, y, 17);
			return;
		}
		case 102: {
			int spriteId = 93;
			if (toggleB != 1) {
				spriteId = BillingStore.isActive() ? 92 : 113;
			}
			sprites.drawSprite(graphics, spriteId, x, y, 0, 0, 20);
			return;
		}
		case 103: {
			int font = toggleB == 1 ? 4 : 3;
			if (!BillingStore.isActive()) {
				font = 5;
			}
			text.drawText(text.getText(165), font, x, y, 17);
			return;
		}
		case 104: {
			int spriteId = toggleC == 0 ? 93 : 92;
			sprites.drawSprite(graphics, spriteId, x, y, 0, 0, 20);
			return;
		}
		case 105:
			if (!OnlineClient.isLocked()) {
				int spriteId = toggleC == 1 ? 93 : 92;
				sprites.drawSprite(graphics, spriteId, x, y, 0, 0, 20);
				return;
			}
			break;
		case 106: {
			int font = toggleC == 0 ? 4 : 3;
			text.drawText(GameCanvas.getProfileName(), font, x, y, 17);
			return;
		}
		case 107:
			if (!OnlineClient.isLocked()) {
				int font = toggleC == 1 ? 4 : 3;
				text.drawText(text.getText(195), font, x, y, 17);
				return;
			}
			break;
		case 108:
			if (lineCount > 1) {
				sprites.drawSprite(graphics, 145, x - 20, y, 0, 0, 0);
				return;
			}
			break;
		case 109:
			if (lineCount > 1) {
				sprites.drawSprite(graphics, 146, x - 20, y, 0, 0, 0);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * More than one part index means the arrows can switch between cars.
	 */
	private boolean hasMultipleVariants() {
		return this.canvas.getPartIndices().length > 1;
	}

	/**
	 * Looks for lastIndex among the first countActive entries; if it is absent, idx ends past
	 * them. The target wraps, so index 0 with delta -1 goes to the last entry. The switch itself
	 * waits for applyPendingSlot after the queued transition.
	 */
	private void moveSelection(int delta) {
		byte[] cycle = canvas.getPartIndices();
		int cycleLength = canvas.countActive();
		int idx;
		for (idx = 0; idx < cycleLength && cycle[idx] != lastIndex; idx++) {
		}
		int target;
		if ((target = idx + delta) < 0) {
			target = cycleLength - 1;
		} else if (target >= cycleLength) {
			target = 0;
		}
		if (hasMultipleVariants()) {
			pendingSlot = cycle[target];
			pendingDir = delta;
			if (delta > 0) {
				input.queue(9);
			} else {
				input.queue(11);
			}
		}
		canvas.playEffect(6);
	}

	/**
	 * Dispatches action key. Cases that set key and value and then continue re-run the switch as
	 * another action; menu entry 28, for example, becomes action 37. Cases that break reach the
	 * return below the switch.
	 */
	public final void handleAction(int key, short value) {
		while (true) {
			switch (key) {
			case 5:
				if (value == 0) {
					canvas.cycleSoundMode(true);
				}
				input.push(2);
				return;
			case 6:
				input.push(value);
				return;
			case 7:
				text.scrollBy(1);
				canvas.playEffect(6);
				return;
			case 8:
				text.scrollBy(-1);
				canvas.playEffect(6);
				return;
			case 9:
				if (!input.isBusy()) {
					// Menu entry ids map to states or to other actions; entry 46 replaces the
					// state with 76.
					switch (menuIds[menuCursor]) {
					case 25:
						input.replace(16);
						return;
					case 28:
						value = 0;
						key = 37;
						continue;
					case 35:
						value = 0;
						key = 38;
						continue;
					case 37:
						input.push(66);
						return;
					case 43:
						input.push(68);
						return;
					case 45:
						input.push(83);
						return;
					case 46:
						input.replace(76);
						break;
					case 71:
						input.replace(33);
						return;
					case 407:
						input.push(70);
						return;
					default:
						break;
					}
					return;
				}
				break;
			case 10:
				if (--menuCursor < 0) {
					menuCursor = menuIds.length - 1;
				}
				canvas.playEffect(6);
				return;
			case 11:
				if (++menuCursor >= menuIds.length) {
					menuCursor = 0;
				}
				canvas.playEffect(6);
				return;
			case 12:
				input.push(14);
				return;
			case 13:
				if (GameCanvas.hasSave()) {
					input.replace(70);
					return;
				}
				value = 0;
				key = 14;
				continue;
			case 14:
				canvas.clearStage();
				canvas.loadProgress();
				canvas.setCurrentModel(GameCanvas.firstUnlocked());
				canvas.commitStage();
				// From state 70 the top is replaced, so the confirm screen leaves the stack.
				if (input.getState() == 70) {
					input.replaceTop(71);
					return;
				}
				input.replace(71);
				return;
			case 15:
				canvas.clearStage();
				canvas.setCurrentModel(0);
				lastIndex = -1;
				setSelected(0, 3);
				canvas.commitStage();
				input.push(14);
				return;
			case 16:
				canvas.refresh();
				return;
			case 17:
				canvas.cycleSoundMode(true);
				return;
			case 18:
				canvas.cycleSoundMode(false);
				return;
			case 19:
				canvas.setSfxOn(!GameCanvas.isSfxOn());
				return;
			case 20:
				canvas.setMusicOn(!GameCanvas.isMusicOn());
				return;
			case 21:
				canvas.setVibrationOn(!GameCanvas.isMetric());
				return;
			case 22:
				TextRenderer.selectLanguage(value);
				canvas.setLanguageId(value);
				Profile.setName(text.getText(19).toString());
				canvas.saveSettings();
				if (input.getState() == 0) {
					input.push(1);
					return;
				}
				input.push(66);
				return;
			case 23:
				GameCanvas.setTimerOn(!GameCanvas.isTimerOn());
				return;
			case 24:
				GameCanvas.setTimerOn(!GameCanvas.isTimerOn());
				return;
			case 25:
				moveSelection(1);
				return;
			case 26:
				moveSelection(-1);
				return;
			case 27:
				canvas.cancelPending();
				if (canvas.isCarOwned(lastIndex)) {
					input.push(20);
					return;
				}
				// Buys the car when its price is positive and affordable. Otherwise it picks the
				// smallest credit tier covering the shortfall and shows the failure prompt, which
				// returns to this state.
				if (canvas.getCarPrice(lastIndex) <= canvas.getMoney() && canvas.getCarPrice(lastIndex) > 0) {
					canvas.buyCar(lastIndex);
					tryShowBilling();
					return;
				}
				sSelectedIndex = pickCreditTier(canvas.getCarPrice(lastIndex) - canvas.getMoney());
				returnState = input.getState();
				failAndReturn();
				return;
			case 29:
				canvas.cancelPending();
				input.push(87);
				return;
			case 33:
				lastTab = (byte) value;
				setCameraPreset(lastTab, false);
				return;
			case 34:
				return;
			case 35:
				if (!tryShowBilling()) {
					input.transitionMode = 3;
					messageShown = false;
				}
				return;
			case 36:
				input.push(88);
				return;
			case 37:
				if (!GameCanvas.isBusy()) {
					input.replace(72);
					GameCanvas.resetRecords();
					return;
				}
				input.push(63);
				return;
			case 38:
				if (!GameCanvas.isBusy()) {
					input.replace(71);
					GameCanvas.resetRecords();
					return;
				}
				input.push(88);
				return;
			case 39:
				canvas.setCurrentModel(0);
				canvas.setCopSide(false);
				setSelected(24, 1);
				// The return state follows whichever menu is on the input stack: 66, 72 and 71 map
				// to 66, 74 and 73, and anything else to 86.
				if (input.contains((short) 66)) {
					canvas.setReturnState(66);
				} else if (input.contains((short) 72)) {
					canvas.setReturnState(74);
				} else if (input.contains((short) 71)) {
					canvas.setReturnState(73);
				} else {
					canvas.setReturnState(86);
				}
				commitSelection();
				return;
			case 40:
				canvas.cancelPending();
				if (canvas.isCarOwned(lastIndex)) {
					input.push(19);
					return;
				}
				if (canvas.getCarPrice(lastIndex) <= canvas.getMoney() && canvas.getCarPrice(lastIndex) > 0) {
					canvas.buyCar(lastIndex);
					tryShowBilling();
					return;
				}
				sSelectedIndex = pickCreditTier(canvas.getCarPrice(lastIndex) - canvas.getMoney());
				returnState = input.getState();
				failAndReturn();
				return;
			case 41:
				canvas.setCopSide(true);
				showSlot(0);
				value = 0;
				key = 40;
				continue;
			case 42:
				canvas.setCopSide(false);
				showSlot(0);
				value = 0;
				key = 40;
				continue;
			case 47:
				setSelected(value, 3);
				return;
			case 48:
				if (OnlineClient.hasChallenge()) {
					canvas.setCurrentModel(lastIndex);
					setSelected(OnlineClient.getChallengeEvent(), 4);
					canvas.setReturnState(14);
					commitSelection();
					return;
				}
				input.push(37);
				return;
			case 49:
				canvas.setCurrentModel(GameCanvas.getActiveCar());
				setSelected(selected, 3);
				commitSelection();
				return;
			case 50:
				input.push(canvas.getReturnState());
				return;
			case 54:
				// Map moves are ignored during path playback or while input is not idle.
				if (!isLoadedFlag && input.isIdle()) {
					selected = canvas.nodeAbove(selected);
					setSelected(selected, 3);
					canvas.currentItem = selected;
					startScroll(selected);
					return;
				}
				break;
			case 55:
				if (!isLoadedFlag && input.isIdle()) {
					selected = canvas.nodeBelow(selected);
					setSelected(selected, 3);
					canvas.currentItem = selected;
					startScroll(selected);
					return;
				}
				break;
			case 56:
				if (!isLoadedFlag && input.isIdle()) {
					selected = canvas.nodeLeft(selected);
					setSelected(selected, 3);
					canvas.currentItem = selected;
					startScroll(selected);
					return;
				}
				break;
			case 57:
				if (!isLoadedFlag && input.isIdle()) {
					selected = canvas.nodeRight(selected);
					setSelected(selected, 3);
					canvas.currentItem = selected;
					startScroll(selected);
					return;
				}
				break;
			case 58:
				if (!isLoadedFlag) {
					canvas.cancelPending();
					if (canvas.isOwned(selected)) {
						setSelected(selected, 3);
						canvas.setCopSide(canvas.isFlagged(selected));
						canvas.setReturnState(input.getState());
						input.push(89);
						return;
					}
					// An unowned node is bought if affordable; otherwise the credit offer is
					// shown.
					if (canvas.getValue(selected) <= canvas.getMoney()) {
						canvas.markSold(selected);
						tryShowBilling();
						return;
					}
					sSelectedIndex = pickCreditTier(canvas.getValue(selected) - canvas.getMoney());
					returnState = input.getState();
					failAndReturn();
					return;
				}
				break;
			case 59:
			case 61: {
				canvas.playEffect(6);
				int start = selectedLetter;
				// Steps back to the previous defined letter, wrapping at 0. A full lap without one
				// leaves the selection where it started.
				do {
					selectedLetter--;
					if (selectedLetter < 0) {
						selectedLetter = 25;
					}
					if (start == selectedLetter) {
						return;
					}
				} while (!GameCanvas.isActionDefined(1 << selectedLetter));
				return;
			}
			case 60:
			case 62: {
				canvas.playEffect(6);
				int start = selectedLetter;
				do {
					selectedLetter++;
					if (selectedLetter >= 26) {
						selectedLetter = 0;
					}
					if (start == selectedLetter) {
						return;
					}
				} while (!GameCanvas.isActionDefined(1 << selectedLetter));
				return;
			}
			case 63:
				nextState = 43;
				fallbackState = 43;
				promptId = 127;
				labelId = 145;
				input.push(38);
				OnlineClient.registerName(inputText.toString());
				return;
			case 64:
				letterPos--;
				if (letterPos < 0) {
					letterPos = charset.length - 1;
				}
				// Grows the text when the caret sits past its end, then writes the charset
				// character at the caret.
				if (inputText.length() <= caretPos) {
					inputText.setLength(inputText.length() + 1);
				}
				inputText.setCharAt(caretPos, charset[letterPos]);
				canvas.playEffect(6);
				return;
			case 65:
				letterPos++;
				if (letterPos >= charset.length) {
					letterPos = 0;
				}
				if (inputText.length() <= caretPos) {
					inputText.setLength(inputText.length() + 1);
				}
				inputText.setCharAt(caretPos, charset[letterPos]);
				canvas.playEffect(6);
				return;
			case 66:
				// Deletes the last character (but never the only one), moves the caret back, and
				// cycles letterPos until it matches the character now under the caret.
				if (inputText.length() > 1) {
					inputText.setLength(inputText.length() - 1);
					canvas.playEffect(6);
				}
				if (caretPos > 0) {
					caretPos--;
				}
				while (inputText.charAt(caretPos) != charset[letterPos]) {
					letterPos = (letterPos + 1) % charset.length;
				}
				break;
			case 67:
				// Advances the caret by one, up to position 9, and starts the new character at
				// charset index 0.
				if (letterPos >= 0) {
					letterPos = 0;
					if (caretPos < 9) {
						caretPos++;
						inputText.setLength(inputText.length() + 1);
						inputText.setCharAt(caretPos, charset[letterPos]);
						canvas.playEffect(6);
						return;
					}
				}
				break;
			case 69:
				if (!input.isBusy()) {
					if (input.getState() == 59) {
						showPrompt();
						return;
					}
					if (input.getState() == 60) {
						showPrompt();
						return;
					}
					input.push(returnState);
					return;
				}
				break;
			case 70:
				return;
			case 71:
				if (input.getState() == 59) {
					return;
				}
				break;
			case 72:
				if (input.getState() == 59) {
					return;
				}
				break;
			case 73:
				if (lineCount > 1) {
					// Wraps backwards: adding lineCount - 1 before the modulo avoids a negative
					// result, so page 0 of 3 goes to 2.
					lineIndex = (lineIndex + lineCount - 1) % lineCount;
					canvas.playEffect(6);
					return;
				}
				break;
			case 74:
				if (lineCount > 1) {
					lineIndex = (lineIndex + 1) % lineCount;
					canvas.playEffect(6);
					return;
				}
				break;
			case 79:
				input.push(returnState);
				return;
			case 83:
				nextState = 29;
				fallbackState = 28;
				promptId = 132;
				OnlineClient.sendCode(inputText.toString());
				input.push(38);
				return;
			case 84:
				GameCanvas.setProfileName(inputText);
				input.push(38);
				OnlineClient.login(true);
				return;
			case 85:
				nextState = 14;
				fallbackState = 26;
				promptId = 126;
				if (GameCanvas.getProfileName().length() == 0) {
					input.push(30);
					return;
				}
				if (!OnlineClient.isLoggedIn()) {
					input.push(38);
					OnlineClient.login(false);
					return;
				}
				if (OnlineClient.isPremium()) {
					input.push(7);
					return;
				}
				input.push(26);
				return;
			case 86:
				OnlineClient.confirm();
				input.push(nextState);
				return;
			case 87:
				OnlineClient.decline();
				// Declining with nextState 12 runs action 12 directly.
				if (nextState == 12) {
					value = 0;
					key = 12;
					continue;
				}
				input.push(nextState);
				return;
			case 88:
				if (OnlineClient.hasChallenge()) {
					input.push(37);
					return;
				}
				nextState = 26;
				fallbackState = 37;
				promptId = 126;
				input.push(38);
				OnlineClient.fetchRecords(false);
				return;
			case 89:
				canvas.cancelPending();
				input.push(63);
				return;
			case 90:
				if (rowOffset > 0) {
					rowOffset--;
					canvas.playEffect(6);
					return;
				}
				break;
			case 91:
				if (OnlineClient.getTopListSize() - rowOffset > 3) {
					rowOffset++;
					canvas.playEffect(6);
					return;
				}
				break;
			case 92:
				switch (subTab) {
				case 0:
					value = 0;
					key = 88;
					continue;
				case 1:
					nextState = 26;
					fallbackState = 31;
					promptId = 125;
					input.push(38);
					OnlineClient.fetchBoard(0);
					return;
				case 2:
					input.push(45);
					return;
				case 3:
					input.push(28);
					return;
				case 4:
					value = 0;
					key = 130;
					continue;
				case 5:
					if (OnlineClient.hasTopList()) {
						input.push(42);
						return;
					}
					input.replace(27);
					return;
				default:
					return;
				}
			case 93:
				// Adding 5 before the modulo steps back without going negative: 0 goes to 5.
				subTab = (subTab + 6 - 1) % 6;
				canvas.playEffect(6);
				return;
			case 94:
				subTab = (subTab + 1) % 6;
				canvas.playEffect(6);
				return;
			case 95:
				if (fallbackState == 31) {
					input.push(38);
					OnlineClient.fetchBoard(0);
					return;
				}
				input.push(fallbackState);
				return;
			case 96:
				// (cameraMode + 2) % 3 steps back, so 0 goes to 2.
				cameraMode = (cameraMode + 2) % 3;
				canvas.playEffect(6);
				return;
			case 97:
				cameraMode = ++cameraMode % 3;
				canvas.playEffect(6);
				return;
			case 98:
				input.push(26);
				return;
			case 99:
				nextState = 8;
				fallbackState = 8;
				promptId = 126;
				OnlineClient.submitChoice(cameraMode);
				input.push(38);
				return;
			case 100:
			case 101:
			case 102:
				return;
			case 103:
				canvas.cancelPending();
				// A negative getNeeded outside state 19 shows the failure prompt.
				if (canvas.getNeeded() < 0 && input.getState() != 19) {
					returnState = input.getState();
					failAndReturn();
					return;
				}
				if (input.getState() != 21 && input.getState() != 18) {
					if (input.getState() == 19) {
						if (canvas.isCarOwned(lastIndex)) {
							canvas.setCurrentModel(lastIndex);
							setSelected(canvas.pickFreeSlot(), 2);
							canvas.setReturnState(14);
							commitSelection();
							return;
						}
						break;
					}
					if (canvas.isCarOwned(lastIndex)) {
						GameCanvas.setActiveCar(lastIndex);
						canvas.commitStage();
						canvas.setCurrentModel(GameCanvas.getActiveCar());
						setSelected(selected, 3);
						commitSelection();
						return;
					}
					break;
				}
				selectCar();
				return;
			case 104:
				if (input.getState() == 19) {
					input.push(63);
					return;
				}
				if (input.getState() == 20) {
					input.push(87);
					return;
				}
				if (input.getState() == 18) {
					value = 0;
					key = 12;
					continue;
				}
				if (input.getState() == 21) {
					value = 0;
					key = 88;
					continue;
				}
				break;
			case 105:
				// Category 0 clears one tuning slot, or all three when tuneIndex is 3. Category 1
				// equips or unequips the part. Category 2 goes on to purchase or challenge
				// handling.
				if (category == 0) {
					if (tuneIndex < 3) {
						canvas.setSlotValue(tuneIndex, -1);
						return;
					}
					canvas.setSlotValue(0, -1);
					canvas.setSlotValue(1, -1);
					canvas.setSlotValue(2, -1);
					return;
				}
				if (category == 1) {
					// toggle the current part in the three equip slots
					int part = carIndex;
					boolean equipped;
					if (part != -1) {
						equipped = part == canvas.getEquipped(0) || part == canvas.getEquipped(1) || part == canvas.getEquipped(2);
					} else {
						equipped = false;
					}
					if (equipped) {
						if (canvas.getEquipped(0) == carIndex) {
							canvas.setSlotValue(0, -1);
							return;
						}
						if (canvas.getEquipped(1) == carIndex) {
							canvas.setSlotValue(1, -1);
							return;
						}
						if (canvas.getEquipped(2) == carIndex) {
							canvas.setSlotValue(2, -1);
							return;
						}
						break;
					}
					if (canvas.getEquipped(0) == -1) {
						canvas.setSlotValue(0, carIndex);
						return;
					}
					if (canvas.getEquipped(1) == -1) {
						canvas.setSlotValue(1, carIndex);
						return;
					}
					if (canvas.getEquipped(2) == -1) {
						canvas.setSlotValue(2, carIndex);
						return;
					}
					break;
				}
				canvas.cancelPending();
				if (input.getState() != 18 && input.getState() != 21) {
					value = 0;
					key = 103;
					continue;
				}
				// With a challenge attempt left, the cop side follows the challenge event and
				// action 103 runs. With none left, offer 7 is shown.
				if (OnlineClient.hasChallenge() && OnlineClient.getAttemptsLeft() > 0) {
					if (lastIndex < 0) {
						selectDefault();
					}
					canvas.setCopSide(canvas.isFlagged(OnlineClient.getChallengeEvent()));
					value = 0;
					key = 103;
					continue;
				}
				if (OnlineClient.getAttemptsLeft() == 0) {
					sSelectedIndex = 7;
					returnState = input.getState();
					failAndReturn();
					return;
				}
				break;
			case 106:
				if (category == 1) {
					carIndex = prevIndex(carIndex);
					canvas.playEffect(6);
					return;
				}
				if (category == 0) {
					if (--tuneIndex < 0) {
						tuneIndex = 3;
					}
					canvas.playEffect(6);
					return;
				}
				break;
			case 107:
				if (category == 1) {
					carIndex = nextIndex(carIndex);
					canvas.playEffect(6);
					return;
				}
				if (category == 0) {
					if (++tuneIndex >= 4) {
						tuneIndex = 0;
					}
					canvas.playEffect(6);
					return;
				}
				break;
			case 108:
				if (category > 0) {
					input.setLayer(--category);
					canvas.playEffect(6);
					return;
				}
				break;
			case 109:
				if (category < 2) {
					input.setLayer(++category);
					canvas.playEffect(6);
					return;
				}
				break;
			case 110:
				if (OnlineClient.hasChallenge() && OnlineClient.getAttemptsLeft() > 0) {
					if (canvas.getNeeded() < 0) {
						returnState = 37;
						failAndReturn();
						return;
					}
					selectCar();
					return;
				}
				if (OnlineClient.getAttemptsLeft() == 0) {
					sSelectedIndex = 7;
					returnState = input.getState();
					failAndReturn();
					return;
				}
				break;
			case 111:
				canvas.setCopSide(canvas.isFlagged(OnlineClient.getChallengeEvent()));
				input.push(65);
				return;
			case 112:
				input.push(21);
				return;
			case 114:
				if (OnlineClient.getBoardSize() > 0) {
					if (OnlineClient.getFriendStatus(rowCursor) == 1) {
						input.replace(34);
						return;
					}
					if (OnlineClient.getFriendStatus(rowCursor) == 0) {
						input.replace(32);
						return;
					}
				}
				break;
			case 115:
				nextState = 26;
				fallbackState = 31;
				promptId = 125;
				input.push(38);
				canvas.playEffect(6);
				if (OnlineClient.getBoardKind() == 3) {
					OnlineClient.fetchBoard(2);
					return;
				}
				if (OnlineClient.getBoardKind() == 2) {
					OnlineClient.fetchBoard(3);
					return;
				}
				break;
			case 116:
				nextState = 26;
				fallbackState = 31;
				promptId = 125;
				input.push(38);
				canvas.playEffect(6);
				if (OnlineClient.getBoardKind() == 3) {
					OnlineClient.fetchBoard(2);
					return;
				}
				if (OnlineClient.getBoardKind() == 2) {
					OnlineClient.fetchBoard(3);
					return;
				}
				break;
			case 117:
				// Keeps rowCursor at 0 or above and scrolls up so it stays visible.
				if (--rowCursor < 0) {
					rowCursor = 0;
				}
				if (rowCursor < scrollTop) {
					scrollTop = rowCursor;
				}
				sprites.reset();
				canvas.playEffect(6);
				return;
			case 118:
				// Clamps to the last row. When rowCursor leaves the window, the list scrolls down
				// so it becomes the bottom visible row.
				if (++rowCursor >= OnlineClient.getBoardSize()) {
					rowCursor = OnlineClient.getBoardSize() - 1;
				}
				if (rowCursor >= scrollTop + visibleRows) {
					scrollTop = rowCursor - visibleRows + 1;
				}
				if (scrollTop < 0) {
					scrollTop = 0;
				}
				sprites.reset();
				canvas.playEffect(6);
				return;
			case 119:
				input.transitionMode = 3;
				nextState = 26;
				fallbackState = 31;
				promptId = 127;
				labelId = 145;
				input.push(38);
				OnlineClient.acceptEntry(rowCursor);
				return;
			case 120:
				input.transitionMode = 3;
				nextState = 26;
				fallbackState = 31;
				promptId = 128;
				labelId = 147;
				input.push(38);
				OnlineClient.declineEntry(rowCursor);
				return;
			case 121:
				input.transitionMode = 3;
				nextState = 26;
				// Returns to state 28 when it is on the input stack, and to 26 otherwise. A
				// purchase still pending reopens its own prompt (11 for offer 12, otherwise 10);
				// without one, the prompt for offer 12 shows.
				if (input.contains((short) 28)) {
					nextState = 28;
				}
				fallbackState = nextState;
				promptId = 133;
				sSelectedIndex = 12;
				returnState = fallbackState;
				if (sSavedSlot != -1) {
					returnTarget = sLastSlot;
					if (returnTarget == 12) {
						input.replace(11);
						return;
					}
					input.replace(10);
					return;
				}
				returnTarget = sSelectedIndex;
				showPrompt();
				return;
			case 122:
				input.replace(9);
				return;
			case 123:
				return;
			case 124:
				return;
			case 125:
				return;
			case 126:
				return;
			case 127:
				return;
			case 128:
				canvas.cancelPending();
				input.push(37);
				return;
			case 129:
				canvas.cancelPending();
				if (canvas.isCarOwned(lastIndex)) {
					canvas.setCurrentModel(lastIndex);
					input.push(37);
					return;
				}
				if (canvas.getCarPrice(lastIndex) <= canvas.getMoney() && canvas.getCarPrice(lastIndex) > 0) {
					canvas.buyCar(lastIndex);
					tryShowBilling();
					return;
				}
				sSelectedIndex = pickCreditTier(canvas.getCarPrice(lastIndex) - canvas.getMoney());
				returnState = input.getState();
				failAndReturn();
				return;
			case 130:
				if (BillingStore.isActive()) {
					input.push(52);
					return;
				}
				input.push(46);
				return;
			case 131:
				nextState = 45;
				fallbackState = 54;
				promptId = 129;
				OnlineClient.requestSync();
				input.push(38);
				return;
			case 132: {
				nextState = 26;
				fallbackState = 57;
				promptId = 129;
				TextBuffer[] parts = new TextBuffer[] { GameCanvas.getInputName(), new TextBuffer("YOUR_APP_ID") };
				BillingStore.checkCode(text.getText(176).format(parts).toString());
				input.push(39);
				return;
			}
			case 133:
				BillingStore.cancelCheck();
				input.push(nextState);
				return;
			case 134:
				input.push(nextState);
				return;
			case 135:
				nextState = 26;
				fallbackState = 49;
				promptId = 129;
				input.push(39);
				BillingStore.setCode(inputText.toString());
			case 138:
				if (--toggleA < 0) {
					toggleA = 1;
				}
				canvas.playEffect(6);
				return;
			case 136:
				nextState = 26;
				fallbackState = 51;
				promptId = 129;
				// the purchase stays pending (offered again at the next start) until 153 clears it
				sSavedSlot = sLastSlot = sSelectedIndex;
				saveProgress();
				BillingStore.begin();
				input.push(39);
				return;
			case 137:
				// toggleA 0 cancels the billing check. With 1, already paid continues to 44 and
				// anything else replaces the state with 48.
				if (toggleA == 0) {
					nextState = 26;
					fallbackState = 84;
					promptId = 129;
					input.push(39);
					BillingStore.cancel();
					return;
				}
				if (BillingStore.isPaid()) {
					input.push(44);
					return;
				}
				input.replace(48);
				return;
			case 139:
				if (++toggleA > 1) {
					toggleA = 0;
				}
				canvas.playEffect(6);
				return;
			case 140:
				MonkeyApp.launchUrl = BillingStore.getUrl();
				BillingStore.finish();
				canvas.refresh();
				input.push(fallbackState);
				return;
			case 143:
				MonkeyApp.launchUrl = GameCanvas.getInputName().toString();
				canvas.refresh();
				input.push(84);
				return;
			case 144:
				if (toggleB == 0) {
					input.push(43);
					return;
				}
				if (BillingStore.isActive()) {
					input.replace(53);
					return;
				}
				input.replace(55);
				return;
			case 145:
				if (--toggleB < 0) {
					toggleB = 1;
				}
				canvas.playEffect(6);
				return;
			case 146:
				if (++toggleB > 1) {
					toggleB = 0;
				}
				canvas.playEffect(6);
				return;
			case 147:
				input.transitionMode = 3;
				MonkeyApp.launchUrl = OnlineClient.getStoreUrl();
				canvas.refresh();
				input.push(84);
				return;
			case 148:
				if (toggleC == 0) {
					input.push(29);
					return;
				}
				value = 0;
				key = 122;
				continue;
			case 149:
				if (--toggleC < 0) {
					toggleC = 1;
				}
				canvas.playEffect(6);
				if (OnlineClient.isLocked()) {
					toggleC = 0;
					return;
				}
				break;
			case 150:
				if (++toggleC > 1) {
					toggleC = 0;
				}
				canvas.playEffect(6);
				if (OnlineClient.isLocked()) {
					toggleC = 0;
					return;
				}
				break;
			case 151:
				OnlineClient.getSelection();
				if (fallbackState == 26 && OnlineClient.isPremium()) {
					input.push(7);
					return;
				}
				input.push(fallbackState);
				return;
			case 152:
				input.transitionMode = 3;
				showPrompt();
				return;
			case 153:
				input.transitionMode = 3;
				// Clears the pending purchase and saves, so the next start does not offer it
				// again; sPrevSlot keeps the one just cleared.
				sPrevSlot = sSavedSlot;
				sSavedSlot = -1;
				saveProgress();
				if (sSelectedIndex == -1) {
					input.push(returnState);
					return;
				}
				returnTarget = sSelectedIndex;
				showPrompt();
				return;
			case 154:
			case 166:
				returnTarget = sSelectedIndex;
				showPrompt();
				return;
			case 155:
			case 156:
			case 167:
				return;
			case 157:
			case 158:
			case 159:
				input.push(returnState);
				return;
			case 160:
				showCost(8);
				return;
			case 161:
				showCost(9);
				return;
			case 162:
				showCost(10);
				return;
			case 163:
				showCost(11);
				return;
			case 164:
				showCost(-1);
				return;
			case 165:
				showCost(-1);
				break;
			default:
				break;
			}
			return;
		}
	}

	/**
	 * Returns the smallest of tiers 8..10 whose cost covers value, and 11 otherwise. For example,
	 * with costs equal to the sCosts defaults, a shortfall of 30000 passes over 25000 and picks 9.
	 */
	private static int pickCreditTier(int value) {
		if (OnlineClient.getCost(8, 0, sCosts[8]) >= value) {
			return 8;
		} else if (OnlineClient.getCost(9, 0, sCosts[9]) >= value) {
			return 9;
		} else {
			return OnlineClient.getCost(10, 0, sCosts[10]) >= value ? 10 : 11;
		}
	}

	/**
	 * Always describes part 0; value is not used.
	 */
	private TextBuffer getCarLabel(int value) {
		TextBuffer buffer;
		(buffer = this.text.newBuffer()).append(this.text.getText(sLabelKeys[0]).toString() + " x" + OnlineClient.getCost(0, 0, sCosts[0]));
		return buffer;
	}

	/**
	 * Starts the text with one character, the first of the charset, at caret 0.
	 */
	private void setupLetterInput(boolean useDigits) {
		this.charset = useDigits ? this.digits : this.upperLetters;
		this.inputText = new TextBuffer(50);
		this.caretPos = 0;
		this.letterPos = 0;
		this.inputText.setLength(this.inputText.length() + 1);
		this.inputText.setCharAt(this.caretPos, this.charset[this.letterPos]);
	}

	/**
	 * Copies initial and puts the caret on its last character. letterPos is advanced until it
	 * points at that character, so that character has to be in upperLetters. keep is not used.
	 */
	private void setupNameInput(TextBuffer initial, boolean keep) {
		this.charset = this.upperLetters;
		this.inputText = new TextBuffer(50);
		this.caretPos = initial.length() - 1;
		this.inputText.setLength(initial.length());
		for (int idx = 0; idx < initial.length(); ++idx) {
			this.inputText.setCharAt(idx, initial.charAt(idx));
		}
		while (this.inputText.charAt(this.caretPos) != this.charset[this.letterPos]) {
			this.letterPos = (this.letterPos + 1) % this.charset.length;
		}
	}

	/**
	 * Only draws for item 34, the input text. x is moved to the text's right end using the MIDP
	 * anchor bits: HCENTER adds half the width and LEFT the full width. y is moved to the top:
	 * VCENTER lifts it half a line and BOTTOM a full line. The markers above and below are centred
	 * on the last character.
	 */
	public final void paintTextCursor(Graphics graphics, TextBuffer value, short itemId, short font, int x, int y, int anchor) {
		if (itemId == 34) {
			int width = this.text.measureText(value, font);
			if ((anchor & 1) > 0) {
				x += width / 2;
			} else if ((anchor & 4) > 0) {
				x += width;
			}

			int lineH = this.text.fontHeight(font);
			lineH -= 2;
			++y;
			if ((anchor & 2) > 0) {
				y -= this.text.fontHeight(font) / 2;
			}

			if ((anchor & 0x20) > 0) {
				y -= this.text.fontHeight(font);
			}

			int markerW = 0;
			int markerGap = lineH * 3 / 4;
			if (value.length() > 0) {
				markerW = this.text.measureText(value.substring(value.length() - 1, value.length()), font);
			}

			// blinking block over the last character
			if ((System.currentTimeMillis() & 0x7fffffffL) % 1000L > 500L) {
				graphics.setColor(16777215);
				graphics.fillRect(x - markerW, y + 1, markerW, lineH - 2);
			}

			this.sprites.drawSprite(graphics, 105, x - markerW / 2, y - markerGap, 0, 0, 0);
			this.sprites.drawSprite(graphics, 102, x - markerW / 2, y + lineH + markerGap, 0, 0, 0);
		}
	}

	/**
	 * Wraps part indices within 0..6; nextIndex is its mirror.
	 */
	private static int prevIndex(int value) {
		--value;
		if (value < 0) {
			value = 6;
		}

		return value;
	}

	private static int nextIndex(int value) {
		++value;
		if (value >= 7) {
			value = 0;
		}

		return value;
	}

	// draws a frame from an 8x8-tiled skin image
	private void drawSlot(Graphics graphics, Image image, int x, int y, int w, int h) {
		// The skin is a 3x3 grid of 8x8 tiles: the left, middle and right columns come from
		// offsets 0, -8 and -16, and the rows the same way. w and h are the right and bottom
		// edges, and the last middle tile is clipped so it ends 8 pixels before them.
		int topY = y;
		int leftX = x;
		graphics.setClip(x, y, 8, 8);
		graphics.drawImage(image, x, y, 20);

		for (leftX += 8; leftX < w - 8; leftX += 8) {
			graphics.setClip(leftX, y, leftX + 8 > w - 8 ? w - 8 - leftX : 8, 8);
			graphics.drawImage(image, leftX - 8, y, 20);
		}

		int rightX = w - 8;
		graphics.setClip(rightX, y, 8, 8);
		graphics.drawImage(image, rightX - 16, y, 20);

		for (topY += 8; topY < h - 8; topY += 8) {
			int midX = x;
			int stripH = topY + 8 > h - 8 ? h - 8 - topY : 8;
			graphics.setClip(x, topY, 8, stripH);
			graphics.drawImage(image, x, topY - 8, 20);

			for (midX += 8; midX < w - 8; midX += 8) {
				graphics.setClip(midX, topY, midX + 8 > w - 8 ? w - 8 - midX : 8, stripH);
				graphics.drawImage(image, midX - 8, topY - 8, 20);
			}

			int rightMid = w - 8;
			graphics.setClip(rightMid, topY, 8, stripH);
			graphics.drawImage(image, rightMid - 16, topY - 8, 20);
		}

		int botMidX = x;
		int botY = h - 8;
		graphics.setClip(x, botY, 8, 8);
		graphics.drawImage(image, x, botY - 16, 20);

		for (botMidX += 8; botMidX < w - 8; botMidX += 8) {
			graphics.setClip(botMidX, botY, botMidX + 8 > w - 8 ? w - 8 - botMidX : 8, 8);
			graphics.drawImage(image, botMidX - 8, botY - 16, 20);
		}

		int botRight = w - 8;
		graphics.setClip(botRight, botY, 8, 8);
		graphics.drawImage(image, botRight - 16, botY - 16, 20);
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	}

	/**
	 * Same truncation as the leaderboard rows, applied to the player's own place; nothing is drawn
	 * without a place.
	 */
	private void drawSpeedRow(int x, int y, int w, int h) {
		if (OnlineClient.getTopPlace() < 0) {
			return;
		}
		int rowY = (h - y - this.text.fontHeight(4)) / 2 + 1;
		TextBuffer rank = this.text.createText(OnlineClient.getTopPlace() + ". ");
		TextBuffer name = this.text.createText(GameCanvas.getProfileName().toString());
		TextBuffer value = this.text.createText(OnlineClient.getPoints());
		int rankW = this.text.measureText(rank, 4);
		int nameW = this.text.measureText(name, 4);
		int valueW = this.text.measureText(value, 4);
		if (rankW + nameW + valueW > w - x) {
			int cut = w - x - rankW - valueW - this.text.measureText(new TextBuffer("..."), 4);

			for (; cut < nameW; nameW = this.text.measureText(name, 4)) {
				name = name.substring(0, name.length() - 1);
			}

			name = this.text.createText(name.toString() + "...");
		}

		this.text.drawText(rank, 4, x, y + rowY, 20);
		this.text.drawText(name, 4, x + rankW, y + rowY, 20);
		this.text.drawText(value, 4, w, y + rowY, 24);
	}

	/**
	 * Centres the entries inside hitRectB, using the row height plus the gap between y and the
	 * captured top. The cursor entry uses sprite 93 and font 4.
	 */
	private void drawMenu(Graphics graphics, int x, int y, int w, int h) {
		int offset = y - this.hitRectB[1];
		int count;
		int totalH = (count = this.menuIds.length) * (h - y + offset);
		int startY = (this.hitRectB[3] - this.hitRectB[1] - totalH) / 2;
		int textY = (h - y - this.text.fontHeight(3)) / 2 + 1;
		int itemY = y + startY;

		for (int item = 0; item < count; ++item) {
			if (this.menuCursor == item) {
				this.sprites.drawSprite(graphics, 93, x, itemY, 0, 0, 0);
			} else {
				this.sprites.drawSprite(graphics, 92, x, itemY, 0, 0, 0);
			}

			int color = 3;
			if (this.menuCursor == item) {
				color = 4;
			}

			this.text.drawText(this.text.getText(this.menuIds[item]), color, (x + w) / 2, itemY + textY, 17);
			itemY += h - y + offset;
		}
	}

	/**
	 * Draws the four quarters of lotteryFrameImage at the corners of the w by h box centred on x,
	 * y, each clipped to its own quarter.
	 */
	private void drawCorners(Graphics graphics, int x, int y, int w, int h) {
		Image corner;
		int halfW = (corner = this.canvas.lotteryFrameImage).getWidth() / 2;
		int halfH = corner.getHeight() / 2;
		graphics.setClip(x - w / 2, y - h / 2, halfW, halfH);
		graphics.drawImage(corner, x - w / 2, y - h / 2, 20);
		graphics.setClip(x - w / 2, y + h / 2 - halfH, halfW, halfH);
		graphics.drawImage(corner, x - w / 2, y + h / 2 - (halfH << 1), 20);
		graphics.setClip(x + w / 2 - halfW, y - h / 2, halfW, halfH);
		graphics.drawImage(corner, x + w / 2 - (halfW << 1), y - h / 2, 20);
		graphics.setClip(x + w / 2 - halfW, y + h / 2 - halfH, halfW, halfH);
		graphics.drawImage(corner, x + w / 2 - (halfW << 1), y + h / 2 - (halfH << 1), 20);
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
	}

	/**
	 * Requests records for the challenge. On success, state 38 routes to fallbackState 48, which
	 * starts the event through handleAction(48).
	 */
	private void selectCar() {
		this.canvas.setCopSide(this.canvas.isFlagged(OnlineClient.getChallengeEvent()));
		this.nextState = 26;
		this.fallbackState = 48;
		this.promptId = 126;
		this.input.push(38);
		OnlineClient.fetchRecords(true);
	}

	/**
	 * Shows the current model first, then the saved active car, and slot 0 otherwise.
	 */
	private void selectDefault() {
		if (this.canvas.getCurrentModel() != -1) {
			this.showSlot(this.canvas.getCurrentModel());
		} else if (GameCanvas.hasSave()) {
			this.showSlot(GameCanvas.getActiveCar());
		} else {
			this.showSlot(0);
		}
	}

	/**
	 * -3 marks the prompt as being about a failed purchase.
	 */
	private void failAndReturn() {
		this.returnTarget = -3;
		this.showPrompt();
	}

	/**
	 * Clears the text, so the prompt in state 58 shows nothing until showCost fills it.
	 */
	private void showPrompt() {
		this.currentText = null;
		this.layoutDirty = true;
		this.input.push(58);
		System.out.println("zzzzzzzzzzzzzz");
	}

	/**
	 * -1 leaves the current text and offer unchanged.
	 */
	private void showCost(int tier) {
		if (tier == -1) {
			return;
		}
		sSelectedIndex = tier;
		TextBuffer buffer = this.text.newBuffer();
		this.canvas.appendValue(OnlineClient.getCost(sSelectedIndex, 0, sCosts[sSelectedIndex]), buffer);
		TextBuffer[] parts = new TextBuffer[] { buffer, TextFactory.create(sNames[sSelectedIndex]), TextFactory.create(sDescriptions[sSelectedIndex]) };
		this.currentText = this.text.getText(21).format(parts);
		this.layoutDirty = true;
	}

	/**
	 * Rebuilds the pages only when layoutDirty is set, then draws the lines of page lineIndex
	 * inside rectE.
	 */
	private void drawMessage(Graphics graphics, boolean withFrame) {
		if (this.currentText == null) {
			return;
		}
		if (this.layoutDirty) {
			// split the wrapped lines into pages
			this.charWidths[0] = 0;
			TextRenderer.wrapText(this.currentText, this.charWidths, this.rectE[2] - this.rectE[0], (short) 124);
			short lineTotal = this.charWidths[0];
			int linesPerPage = (this.rectE[3] - this.rectE[1]) / this.text.fontHeight(3);
			this.lineStarts = new int[lineTotal / linesPerPage + 1];
			this.lineLengths = new int[lineTotal / linesPerPage + 1];
			int linesOnPage = 0;
			int pages = 0;

			for (int line = 1; line < lineTotal + 1; ++line) {
				if (linesOnPage == 0) {
					// A page never starts on a line beginning with '|'; such lines are skipped.
					if (this.currentText.length() != 0 && this.currentText.charAt(this.charWidths[line]) == '|') {
						continue;
					}

					this.lineStarts[pages] = line - 1;
				}

				if (++linesOnPage == linesPerPage) {
					this.lineLengths[pages] = linesOnPage;
					++pages;
					linesOnPage = 0;
				}
			}

			if (linesOnPage != 0) {
				// The last partial page records one more line than it holds, and the Math.min
				// below caps it at the lines left: start 6 of 7 gives min(1, 2) = 1.
				this.lineLengths[pages] = linesOnPage + 1;
				++pages;
			}

			this.lineCount = pages;
			this.lineIndex = 0;
			this.layoutDirty = false;
		}

		if (withFrame) {
			if (this.lineCount > 1) {
				this.drawSlot(graphics, this.canvas.frameWhiteImage, this.rectC[0], this.rectC[1], this.rectC[2], this.rectE[3]);
			} else {
				this.drawSlot(graphics, this.canvas.frameWhiteImage, this.rectC[0], (this.rectE[1] + this.rectC[1]) / 2, this.rectC[2], this.rectE[3]);
			}
		}

		int start = this.lineStarts[this.lineIndex];
		int count = this.lineLengths[this.lineIndex];
		int min = Math.min(this.charWidths[0] - start, count);
		TextRenderer.setColour(this.text.getPalette()[3]);
		if (this.currentText.length() > 0) {
			TextRenderer.drawLines(this.currentText, this.charWidths, start + 1, min, this.rectE[0], this.rectE[1], 20);
		}
	}

	/**
	 * Writes, in order, sSavedSlot, sLastSlot, a flag with the name when present, sPrevSlot and
	 * sLastSeen. The bytes pass through OnlineClient.encode and are stored as record 1, which is
	 * added when the store is empty. loadProgress must read the same order. Errors are swallowed,
	 * and the streams and the store are each closed separately.
	 */
	private static void saveProgress() {
		RecordStore store = null;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream dataStream = new DataOutputStream(stream);

		try {
			dataStream.writeInt(sSavedSlot);
			dataStream.writeInt(sLastSlot);
			dataStream.writeBoolean(sPlayerName != null);
			if (sPlayerName != null) {
				dataStream.writeUTF(sPlayerName);
			}

			dataStream.writeInt(sPrevSlot);
			dataStream.writeLong(sLastSeen);
			byte[] data = OnlineClient.encode(stream.toByteArray());
			if ((store = RecordStore.openRecordStore(RECORD_STORE_NAME, true)).getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
		}

		try {
			dataStream.close();
		} catch (Exception e) {
		}

		try {
			stream.close();
		} catch (Exception e) {
		}

		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reads record 1 in the order saveProgress writes it. A missing store resets the slots and
	 * writes a fresh record; any other error keeps whatever was read up to that point.
	 */
	public static void loadProgress() {
		RecordStore store = null;
		ByteArrayInputStream stream = null;
		DataInputStream dataStream = null;

		try {
			// Record 1 is decoded with OnlineClient.decode, the counterpart of the encode call used
			// when saving.
			byte[] data = OnlineClient.decode((store = RecordStore.openRecordStore(RECORD_STORE_NAME, false)).getRecord(1));
			stream = new ByteArrayInputStream(data);
			sSavedSlot = (dataStream = new DataInputStream(stream)).readInt();
			sLastSlot = dataStream.readInt();
			if (dataStream.readBoolean()) {
				sPlayerName = dataStream.readUTF();
			}

			sPrevSlot = dataStream.readInt();
			sLastSeen = dataStream.readLong();
		} catch (RecordStoreNotFoundException e) {
			sSavedSlot = -1;
			sLastSlot = 0;
			sPlayerName = null;
			saveProgress();
		} catch (Exception e) {
		}

		try {
			dataStream.close();
		} catch (Exception e) {
		}

		try {
			stream.close();
		} catch (Exception e) {
		}

		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}
}
