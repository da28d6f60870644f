package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The flow.bin state machine behind every screen: a stack of states, the items each state draws
 * and taps, its key bindings, and the transitions between states. A state not listed in flow.bin
 * uses the template state -1.
 */
public final class InputPad {
    private static final int SPRITE = 0;
    private static final int LABEL = 1;
    private static final int AREA = 2;
    private static final int ITEM = 3;
    private static final int BUTTON = 4;
    private static final int LIST = 5;
    private static final int SOFTKEY = 6;

    /**
     * Item flags: OPTIONAL hides the item while the HudWidget is invisible. MOVES shifts it with a
     * queued transition. STRING takes its text from the string table, not a scene label.
     */
    private static final int OPTIONAL = 1;
    private static final int MOVES = 2;
    private static final int STRING = 4;

    /**
     * State flags: a TRANSIENT top state is replaced, not covered, by a push. LOCKED disables the
     * soft keys.
     */
    private static final int TRANSIENT = 1;
    private static final int LOCKED = 2;

    // pad actions; actions >= 0 go to the scene
    private static final int NONE = -1;
    private static final int BACK = -2;
    private static final int PUSH = -3;
    private static final int REPLACE = -4;
    private static final int FOCUS_PREV = -5;
    private static final int FOCUS_NEXT = -6;
    private static final int ACTIVATE = -7;
    private static final int DISMISS = -8;
    // value >= 0: scene action fired first; unless it changed the state, restore follows
    private static final int RETURN = -9;

    // item fields
    private static final int KIND = 0;
    private static final int FLAGS = 1;
    private static final int LAYER = 2;
    private static final int FONT = 3;
    private static final int ANCHOR = 4;
    private static final int ID = 5;
    private static final int REF = 6;
    private static final int X = 7;
    private static final int Y = 8;
    private static final int RIGHT = 9;
    private static final int BOTTOM = 10;
    private static final int FRAME = 11;
    private static final int FRAME_ON = 12;
    private static final int ACTION = 13;
    private static final int VALUE = 14;
    private static final int EXTRA = 15; // LIST: previous action, SOFTKEY: side
    private static final int EXTRA2 = 16; // LIST: next action

    /**
     * The soft keys become bits 17 and 18 of the key-state bits. Any such bits from the key state
     * are cleared first in feed.
     */
    private static final int SOFT_LEFT = 0x20000;
    private static final int SOFT_RIGHT = 0x40000;

    public BaseScene currentScene;
    /** Per state of flow.bin: state id, highlighted option, layer, ms since it became current. */
    public int[][] entries;
    public int lastState;
    /** Style of the next state change: 0 from the state, 1 forward, 2 back, 3 instant. */
    public int transitionMode;

    private final HudWidget hud;
    /**
     * sections holds triples: section id, start state, and the index into flags (negative for
     * none).
     */
    private int[] sections = new int[0];
    /**
     * transitions holds quadruples: id, duration in ms, start offset and end offset.
     */
    private int[] transitions = new int[0];
    private int[] stateIds = new int[0];
    // per state: flags, background, enterMs, timeoutMs, timeoutAction, timeoutValue
    private int[][] stateInfo;
    private int[][][] items;
    private int[][] keys;
    private int template = -1;

    /**
     * -1 means the flag is unset.
     */
    private final int[] flags = { -1, -1, -1, -1 };
    private int[] stack = new int[16];
    // per stack entry: the state it was put in place of (replace), -1 when pushed
    private int[] under = new int[16];
    private int depth;
    /**
     * shown is the state last passed to change. It becomes lastState at the next change.
     */
    private int shown = -1;
    /**
     * Up to 8 transitions wait while one runs. Further ones are dropped.
     */
    private final int[] queued = new int[8];
    private int queuedCount;

    // 0 idle, 1 state change, 2 queued transition
    private int running;
    // the state change ends with stateEntered (not after restore)
    private boolean entering;
    private int runTime;
    private int runDuration;
    private int runFrom;
    private int runTo;

    private int originX;
    private int originY;
    /**
     * These defaults apply until the first paint sets the screen size.
     */
    private int width = 320;
    private int height = 180;
    private int heldBits;
    private int pressItem = -1;
    private int pressRow = -1;
    private int hitRow;

    private int listItem = -1;
    private int listCount;
    private int listCursor = -1;
    /**
     * There are 16 rows of x, y, right and bottom, matching HudWidget's recordRects.
     */
    private final int[] listRows = new int[64];

    public InputPad(DataInputStream in, HudWidget hud) {
        this.hud = hud;
        try {
            int count = in.readByte();
            sections = new int[count * 3];
            for (int i = 0; i < sections.length; i += 3) {
                sections[i] = in.readByte();
                sections[i + 1] = in.readShort();
                sections[i + 2] = in.readByte();
            }
            count = in.readShort();
            transitions = new int[count * 4];
            for (int i = 0; i < transitions.length; i++) {
                transitions[i] = in.readShort();
            }
            count = in.readShort();
            stateIds = new int[count];
            stateInfo = new int[count][6];
            items = new int[count][][];
            keys = new int[count][];
            for (int s = 0; s < count; s++) {
                stateIds[s] = in.readShort();
                // This is the row used for states not in flow.bin. When several have id -1, the
                // last one wins.
                if (stateIds[s] == -1) {
                    template = s;
                }
                int[] info = stateInfo[s];
                // The state flags come as a byte and the background colour as an int, -1 for none.
                // Then come enterMs, timeoutMs, timeoutAction and timeoutValue as shorts.
                info[0] = in.readByte();
                info[1] = in.readInt();
                for (int k = 2; k < 6; k++) {
                    info[k] = in.readShort();
                }
                int n = in.readByte();
                // Each item has 17 ints. KIND to ANCHOR are read as bytes and ID to VALUE as
                // shorts, then the extras for LIST and SOFTKEY.
                items[s] = new int[n][17];
                for (int i = 0; i < n; i++) {
                    int[] it = items[s][i];
                    for (int k = KIND; k <= ANCHOR; k++) {
                        it[k] = in.readByte();
                    }
                    for (int k = ID; k <= VALUE; k++) {
                        it[k] = in.readShort();
                    }
                    if (it[KIND] == LIST) {
                        it[EXTRA] = in.readShort();
                        it[EXTRA2] = in.readShort();
                    } else if (it[KIND] == SOFTKEY) {
                        it[EXTRA] = in.readByte();
                    }
                }
                n = in.readByte();
                keys[s] = new int[n * 3];
                for (int k = 0; k < n * 3; k += 3) {
                    // Key bindings are triples: key-bit mask, action and value.
                    keys[s][k] = in.readInt();
                    keys[s][k + 1] = in.readShort();
                    keys[s][k + 2] = in.readShort();
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        entries = new int[stateIds.length][4];
        load(0);
    }

    /** Forgets the stack, the queue and any running transition (scene switch). */
    public void close() {
        depth = 0;
        shown = -1;
        queuedCount = 0;
        running = 0;
        transitionMode = 0;
        pressItem = -1;
        listItem = -1;
    }

    /** Resets the per-state entries for a new run of the flow. */
    public void load(int section) {
        for (int i = 0; i < entries.length; i++) {
            int[] row = entries[i];
            row[0] = stateIds[i];
            row[1] = 0;
            row[2] = 0;
            row[3] = 0;
        }
    }

    /** Starts section: 1 boot menu (state 0), 2 menu after a race (6), 3 race (flag 1 or 97). */
    public void enter(int section) {
        close();
        for (int i = 0; i < sections.length; i += 3) {
            if (sections[i] == section) {
                int start = sections[i + 1];
                int flag = sections[i + 2];
                // A set flag overrides the start state once and is then cleared. The flag index
                // from flow.bin must be below 4.
                if (flag >= 0 && flags[flag] >= 0) {
                    start = flags[flag];
                    flags[flag] = -1;
                }
                push(start);
                return;
            }
        }
    }

    /** Stores a value a section can take its start state from (see enter). */
    public void setFlag(int key, int value) {
        if (key >= 0 && key < flags.length) {
            flags[key] = value;
        }
    }

    public int getState() {
        return depth == 0 ? -1 : stack[depth - 1];
    }

    public int indexOf(int state) {
        for (int i = 0; i < stateIds.length; i++) {
            // -1 never matches, so the template row is reached only through getIndex.
            if (stateIds[i] == state && state != -1) {
                return i;
            }
        }
        return -1;
    }

    /** The entries row of the current state (the template's row for a state not in flow.bin). */
    public int getIndex() {
        int i = indexOf(getState());
        return i >= 0 ? i : template;
    }

    public boolean contains(short state) {
        for (int i = 0; i < depth; i++) {
            if (stack[i] == state) {
                return true;
            }
        }
        return false;
    }

    /** True while a state change or a queued transition runs; input is dropped meanwhile. */
    public boolean isBusy() {
        return running != 0;
    }

    public boolean isIdle() {
        return running == 0 && queuedCount == 0 && depth > 0;
    }

    /** True when the current state's soft keys are disabled. */
    public boolean isLocked() {
        int d = getIndex();
        return depth > 0 && d >= 0 && (stateInfo[d][0] & LOCKED) != 0;
    }

    /** Makes the buttons of layer take focus, keys and taps (items of layer -1 always do). */
    public void setLayer(int layer) {
        int d = getIndex();
        if (d >= 0) {
            entries[d][2] = layer;
            // Switching layers moves the highlight to the first button of that layer.
            entries[d][1] = 0;
        }
    }

    /**
     * Makes state current. A state already on the stack is returned to (the states above it are
     * dropped); otherwise it goes on top, replacing a transient top state.
     */
    public void push(int state) {
        push(state, -1);
    }

    private void push(int state, int from) {
        for (int i = 0; i < depth; i++) {
            if (stack[i] == state) {
                // Returning to a state on the stack drops the states above it. It runs as a back
                // transition and calls enterState.
                depth = i + 1;
                change(state, true, true);
                return;
            }
        }
        int top = getIndex();
        // A transient top state is dropped first, so the new state takes its place.
        if (depth > 0 && top >= 0 && (stateInfo[top][0] & TRANSIENT) != 0) {
            depth--;
        }
        // stack and under grow together and stay parallel.
        if (depth == stack.length) {
            int[] grown = new int[depth * 2];
            System.arraycopy(stack, 0, grown, 0, depth);
            stack = grown;
            grown = new int[depth * 2];
            System.arraycopy(under, 0, grown, 0, depth);
            under = grown;
        }
        under[depth] = from;
        stack[depth++] = state;
        int d = getIndex();
        if (d >= 0) {
            // A fresh push starts at the first button of layer 0. A return keeps the highlight and
            // layer it had.
            entries[d][1] = 0;
            entries[d][2] = 0;
        }
        change(state, false, true);
    }

    /**
     * Replaces the top state with state; restore puts back the replaced state, or the state that
     * one covered when it returns too (a message replaced by the next).
     */
    public void replace(int state) {
        int from = -1;
        if (depth > 0) {
            depth--;
            // A returning state that itself stood in for another passes that older state on. For
            // example, A replaced by message M1, then M1 by M2, gives M2 the under state A, so
            // restore goes straight back to A.
            from = under[depth] >= 0 && returns(stack[depth]) ? under[depth] : stack[depth];
        }
        // If the state is already on the stack, push returns to it and from is not used.
        push(state, from);
    }

    /** True for a state with a RETURN item (message, tip, notice, resume). */
    private boolean returns(int state) {
        int d = indexOf(state);
        for (int i = 0; d >= 0 && i < items[d].length; i++) {
            if (items[d][i][ACTION] == RETURN) {
                return true;
            }
        }
        return false;
    }

    /** Replaces the top state with state without a transition. */
    public void replaceTop(int state) {
        // This mode is used once, by the next change.
        transitionMode = 3;
        replace(state);
    }

    /** Goes back to the state below the top one. */
    public void dismiss() {
        if (depth > 1) {
            depth--;
            change(stack[depth - 1], true, true);
        }
    }

    /**
     * Puts the state the top one was put in place of back as it was left (no enterState or
     * stateEntered), or goes back like dismiss when the top was pushed.
     */
    public void restore() {
        if (depth > 0 && under[depth - 1] >= 0) {
            stack[depth - 1] = under[depth - 1];
            under[depth - 1] = -1;
            // Passing false skips both enterState now and stateEntered when the transition ends.
            change(stack[depth - 1], true, false);
        } else {
            dismiss();
        }
    }

    /** Runs transition id (8-11 of flow.bin) on the moving items; applyPendingSlot follows it. */
    public void queue(int id) {
        if (running == 0) {
            startQueued(id);
        } else if (queuedCount < queued.length) {
            queued[queuedCount++] = id;
        }
    }

    private void startQueued(int id) {
        running = 2;
        runTime = 0;
        runDuration = 0;
        runFrom = 0;
        runTo = 0;
        // An unknown id runs with duration 0. It ends on the next update and still calls
        // applyPendingSlot. When ids repeat, the last entry wins.
        for (int i = 0; i < transitions.length; i += 4) {
            if (transitions[i] == id) {
                runDuration = transitions[i + 1];
                runFrom = transitions[i + 2];
                runTo = transitions[i + 3];
            }
        }
    }

    private void change(int state, boolean back, boolean enter) {
        lastState = shown;
        shown = state;
        // An explicit mode wins. Otherwise back is mode 2, which slides in from the left, and
        // forward is mode 1, from the right.
        int mode = transitionMode != 0 ? transitionMode : back ? 2 : 1;
        transitionMode = 0;
        int d = getIndex();
        running = 1;
        entering = enter;
        runTime = 0;
        // The duration is the state's enterMs. Mode 3 and states with no row change at once.
        runDuration = mode == 3 || d < 0 ? 0 : stateInfo[d][2];
        runFrom = mode == 2 ? -width : width;
        runTo = 0;
        pressItem = -1;
        listItem = -1;
        if (d >= 0) {
            // Time in the state restarts, which resets sprite durations and the timeout.
            entries[d][3] = 0;
        }
        // enterState comes before the transition and stateEntered after it.
        if (currentScene != null && enter) {
            currentScene.enterState(state);
        }
    }

    /**
     * Advances the running transition. At its end the scene gets stateEntered (state change, not
     * after restore) or applyPendingSlot (queued transition). When idle, the state's timeout
     * action fires.
     */
    public void update(int delta) {
        if (depth == 0) {
            return;
        }
        if (running != 0) {
            runTime += delta;
            if (runTime < runDuration) {
                return;
            }
            int ended = running;
            // running is cleared before the callbacks, so a callback may start a new change or
            // queue. The next queued transition starts only if none was started.
            running = 0;
            if (currentScene != null) {
                if (ended == 1 && entering) {
                    currentScene.stateEntered(getState());
                } else if (ended == 2) {
                    currentScene.applyPendingSlot();
                }
            }
            if (running == 0 && queuedCount > 0) {
                int id = queued[0];
                System.arraycopy(queued, 1, queued, 0, --queuedCount);
                startQueued(id);
            }
            return;
        }
        int d = getIndex();
        if (d < 0) {
            return;
        }
        int before = entries[d][3];
        entries[d][3] += delta;
        int[] info = stateInfo[d];
        // The timeout fires once, when the time in the state first crosses it. change resets the
        // time.
        if (info[3] > 0 && before < info[3] && entries[d][3] >= info[3]) {
            fire(info[4], info[5]);
        }
    }

    /**
     * Input from the scene. key 0: args = {soft-key edge flags, key-state bits}; newly pressed
     * soft keys fire the state's SOFTKEY items, other new bits its key bindings. key 1: args =
     * {0 press / 1 drag / 2 release, x, y, ...}; a press and a release on the same item (the same
     * row of a list) fire it.
     */
    public void feed(int key, int[] args) {
        if (key == 0) {
            int bits = args[1] & ~(SOFT_LEFT | SOFT_RIGHT);
            if ((args[0] & 1) != 0) {
                bits |= SOFT_LEFT;
            }
            if ((args[0] & 2) != 0) {
                bits |= SOFT_RIGHT;
            }
            // Only bits that were not held at the last call count as pressed.
            int pressed = bits & ~heldBits;
            heldBits = bits;
            if (pressed == 0 || !ready()) {
                return;
            }
            int d = getIndex();
            if ((pressed & (SOFT_LEFT | SOFT_RIGHT)) != 0 && !isLocked()) {
                int mode = currentScene.getSoftKeyMode(getState());
                int[][] list = items[d];
                // Soft-key modes -1 and -5 skip the SOFTKEY items. A press then falls through to
                // the key bindings.
                for (int i = 0; mode != -1 && mode != -5 && i < list.length; i++) {
                    int[] it = list[i];
                    // EXTRA 0 is the left soft key, and any other value the right.
                    if (it[KIND] == SOFTKEY && (pressed & (it[EXTRA] == 0 ? SOFT_LEFT : SOFT_RIGHT)) != 0 && isShown(it)) {
                        fire(it[ACTION], it[VALUE]);
                        return;
                    }
                }
            }
            int[] map = keys[d];
            for (int k = 0; k < map.length; k += 3) {
                // The first binding that matches any pressed bit wins. Each call fires at most one
                // action.
                if ((pressed & map[k]) != 0) {
                    fire(map[k + 1], map[k + 2]);
                    return;
                }
            }
            return;
        }
        if (key != 1 || !ready()) {
            return;
        }
        int x = args[1];
        int y = args[2];
        // the bottom corners are soft keys (GameCanvas sends them as key presses)
        if (y >= height - 40 && (x <= 50 || x >= width - 50)) {
            return;
        }
        // A drag (args[0] == 1) does nothing.
        if (args[0] == 0) {
            pressItem = hit(x, y);
            pressRow = hitRow;
            if (pressItem >= 0) {
                select(pressItem, pressRow);
            }
        } else if (args[0] == 2) {
            int target = hit(x, y);
            int row = hitRow;
            int pressed = pressItem;
            pressItem = -1;
            // A release fires only on the item, and the list row, where the press began.
            if (target >= 0 && target == pressed && row == pressRow) {
                select(target, row);
                int[] it = items[getIndex()][target];
                fire(it[ACTION], it[VALUE]);
            }
        }
    }

    private boolean ready() {
        return depth > 0 && getIndex() >= 0 && currentScene != null && running == 0 && !currentScene.isDialogActive();
    }

    private int hit(int px, int py) {
        hitRow = -1;
        int d = getIndex();
        int[][] list = items[d];
        // Items are searched last to first, so an item drawn on top is hit first.
        for (int i = list.length - 1; i >= 0; i--) {
            int[] it = list[i];
            if (it[KIND] == SOFTKEY || it[ACTION] == NONE || !isActive(it, entries[d][2]) || !isShown(it)) {
                continue;
            }
            if (it[KIND] == LIST) {
                // Only the list painted last has row rectangles.
                if (i != listItem) {
                    continue;
                }
                for (int r = 0; r < listCount; r++) {
                    int o = r << 2;
                    if (px >= listRows[o] && px < listRows[o + 2] && py >= listRows[o + 1] && py < listRows[o + 3]) {
                        hitRow = r;
                        return i;
                    }
                }
                continue;
            }
            // Item rectangles are relative to the origin of the last paint.
            if (px >= it[X] + originX && px < it[RIGHT] + originX && py >= it[Y] + originY && py < it[BOTTOM] + originY) {
                return i;
            }
        }
        return -1;
    }

    /** Focuses a button, or moves a list's cursor to row with its previous/next actions. */
    private void select(int index, int row) {
        int d = getIndex();
        int[] it = items[d][index];
        if (it[KIND] == BUTTON) {
            int n = 0;
            // The index counts only shown buttons of the active layer, the same count paint and
            // focus moves use.
            for (int i = 0; i < index; i++) {
                if (isButton(items[d][i], entries[d][2])) {
                    n++;
                }
            }
            entries[d][1] = n;
        } else if (it[KIND] == LIST && listCursor >= 0 && row >= 0) {
            while (listCursor < row) {
                fire(it[EXTRA2], 0);
                listCursor++;
            }
            while (listCursor > row) {
                fire(it[EXTRA], 0);
                listCursor--;
            }
        }
    }

    private void fire(int action, int value) {
        int d = getIndex();
        switch (action) {
        case NONE:
            return;
        case BACK:
            if (depth > 1) {
                dismiss();
            } else {
                // BACK at the bottom of the stack empties it and pushes value as the new base.
                depth = 0;
                push(value);
            }
            return;
        case PUSH:
            push(value);
            return;
        case REPLACE:
            replace(value);
            return;
        case RETURN:
            if (value >= 0) {
                // value is itself an action, fired first.
                fire(value, 0);
            }
            // Restore is skipped when that action started a state change.
            if (running != 1) {
                restore();
            }
            return;
        case FOCUS_PREV:
        case FOCUS_NEXT:
        case ACTIVATE: {
            int layer = entries[d][2];
            int count = 0;
            int[][] list = items[d];
            for (int i = 0; i < list.length; i++) {
                if (isButton(list[i], layer)) {
                    // ACTIVATE does nothing when the highlight is at or past the number of
                    // buttons.
                    if (action == ACTIVATE && count == entries[d][1]) {
                        fire(list[i][ACTION], list[i][VALUE]);
                        return;
                    }
                    count++;
                }
            }
            if (action != ACTIVATE && count > 0) {
                // Focus wraps around, and count - 1 steps forward is one step back. For example,
                // with 3 buttons and the highlight on the first, FOCUS_PREV moves it to the third.
                entries[d][1] = (entries[d][1] + (action == FOCUS_NEXT ? 1 : count - 1)) % count;
            }
            return;
        }
        case DISMISS:
            if (currentScene != null && !currentScene.isDialogActive()) {
                currentScene.flashDialog();
            }
            return;
        default:
            if (currentScene != null) {
                currentScene.handleAction(action, (short) value);
            }
            return;
        }
    }

    private boolean isActive(int[] it, int layer) {
        return it[LAYER] == -1 || it[LAYER] == layer;
    }

    private boolean isButton(int[] it, int layer) {
        return it[KIND] == BUTTON && isActive(it, layer) && isShown(it);
    }

    /** Hidden: optional items while the HudWidget is invisible, getItemState -1, empty buttons. */
    private boolean isShown(int[] it) {
        if ((it[FLAGS] & OPTIONAL) != 0 && !hud.visible) {
            return false;
        }
        // An ID of 0 or below skips the scene's check.
        if (it[ID] > 0 && currentScene != null && currentScene.getItemState(it[ID]) == -1) {
            return false;
        }
        if (it[KIND] == BUTTON) {
            TextBuffer t = textOf(it, it[REF]);
            // A button is hidden when its text is null or empty.
            return t != null && t.length() > 0;
        }
        return true;
    }

    private TextBuffer textOf(int[] it, int ref) {
        if ((it[FLAGS] & STRING) != 0) {
            return hud.strings.getText(ref);
        }
        return currentScene != null ? currentScene.getLabel(ref) : null;
    }

    /** Draws the current state's items in order into the box x, y, w, h (the screen). */
    public void paint(Graphics g, int x, int y, int w, int h) {
        originX = x;
        originY = y;
        width = w;
        height = h;
        int d = getIndex();
        if (depth == 0 || d < 0) {
            return;
        }
        int state = getState();
        int[] info = stateInfo[d];
        // A background of -1 leaves the screen unfilled.
        if (info[1] != -1) {
            g.setColor(info[1]);
            g.fillRect(x, y, w, h);
        }
        int offset = 0;
        if (running != 0 && runDuration > 0) {
            // The offset runs from runFrom to runTo. For example, a forward change on a 320 px
            // screen with 300 ms enterMs gives 320 + (0 - 320) * 150 / 300 = 160 at 150 ms.
            offset = runFrom + (runTo - runFrom) * Math.min(runTime, runDuration) / runDuration;
        }
        // A state change slides every item. A queued transition moves only MOVES items.
        int slide = running == 1 ? offset : 0;
        int moving = running == 2 ? offset : 0;
        int time = entries[d][3];
        int layer = entries[d][2];
        int button = 0;
        BaseScene scene = currentScene;
        int[][] list = items[d];
        for (int i = 0; i < list.length; i++) {
            int[] it = list[i];
            if (!isShown(it)) {
                continue;
            }
            int dx = x + slide + ((it[FLAGS] & MOVES) != 0 ? moving : 0);
            int ix = it[X] + dx;
            int iy = it[Y] + y;
            int font = it[FONT];
            switch (it[KIND]) {
            case SPRITE:
                hud.drawSprite(g, it[REF], ix, iy, 0, 0, time);
                break;
            case LABEL: {
                TextBuffer t = textOf(it, it[REF]);
                if (t != null) {
                    hud.text.drawText(t, font, ix, iy, it[ANCHOR]);
                    if (scene != null) {
                        scene.paintTextCursor(g, t, (short) it[ID], (short) font, ix, iy, it[ANCHOR]);
                    }
                }
                break;
            }
            case AREA:
                if (scene != null) {
                    scene.paintArea(g, it[REF], ix, iy, it[RIGHT] + dx, it[BOTTOM] + y);
                }
                break;
            case ITEM:
                if (scene != null) {
                    scene.paintItem(g, it[REF], ix, iy);
                }
                break;
            case BUTTON: {
                boolean on = false;
                if (isActive(it, layer)) {
                    // Only buttons of the active layer are counted, so the counter matches the
                    // highlight index. Buttons of other layers are drawn unhighlighted.
                    on = button++ == entries[d][1];
                }
                hud.drawSprite(g, on ? it[FRAME_ON] : it[FRAME], ix, iy, 0, 0, time);
                // The text is centred between the left and right edges of the button. The
                // highlighted button uses font 4.
                hud.text.drawText(textOf(it, it[REF]), on ? 4 : font, (ix + it[RIGHT] + dx) / 2, iy + 2, it[ANCHOR]);
                break;
            }
            case LIST:
                if (scene != null) {
                    // HudWidget records the rows that paintArea draws with these two frames.
                    hud.recordNormal = it[FRAME];
                    hud.recordSelected = it[FRAME_ON];
                    hud.recordCount = 0;
                    hud.recordCursor = -1;
                    scene.paintArea(g, it[REF], ix, iy, it[RIGHT] + dx, it[BOTTOM] + y);
                    hud.recordNormal = -1;
                    hud.recordSelected = -1;
                    // rows are kept without the slide offset, for taps once the slide is over
                    listItem = i;
                    listCount = hud.recordCount;
                    listCursor = hud.recordCursor;
                    for (int r = 0; r < listCount << 2; r++) {
                        // Only the x values (even indices) carry the slide and moving offset.
                        // Subtracting dx - x removes it.
                        listRows[r] = hud.recordRects[r] - ((r & 1) == 0 ? dx - x : 0);
                    }
                }
                break;
            default: {
                // With no scene the mode is -3, so the soft key is drawn normally.
                int mode = scene != null ? scene.getSoftKeyMode(state) : -3;
                if (mode == -1) {
                    break;
                }
                // A key mode of 0 or above names a scene label, which replaces the item's own
                // text.
                int keyLabel = scene != null ? scene.getKeyMode(it[EXTRA]) : -2;
                TextBuffer t = keyLabel >= 0 ? scene.getLabel(keyLabel) : textOf(it, it[REF]);
                if (mode == -5 || isLocked()) {
                    font = 5;
                }
                hud.drawSprite(g, it[FRAME], ix, iy, 0, 0, time);
                if (t != null) {
                    hud.text.drawText(t, font, (ix + it[RIGHT] + dx) / 2, iy + 4, it[ANCHOR]);
                }
                break;
            }
            }
        }
    }
}
