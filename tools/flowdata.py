#!/usr/bin/env python3
"""Writes src/main/resources/flow.bin (InputPad) and layouts2.bin (HudWidget).

All numbers are big-endian (java.io.DataInputStream): b = s8, h = s16, i = s32.

layouts2.bin
  h elementCount
  element: h id, h width, h height, h duration (ms, 0 = static), h slide (ms),
           b partCount, parts
  part:    b kind, h dx, h dy, then
           IMAGE   h imageId, h sx, h sy, h w, h h, b anchor   (w 0 = whole image)
           FILL / OUTLINE   h w, h h, i colour
           LABEL   h labelId (scene.getLabel), b font, b anchor

flow.bin
  b sectionCount, section: b id, h startState, b startFlag (-1 none)
  h transitionCount, transition: h id, h duration, h fromDx, h toDx
  h stateCount, state:
    h id (-1 = template used for any state not listed)
    b flags (1 transient: replaced by the next push, 2 locked: soft keys disabled)
    i background colour (-1 = no fill)
    h enterMs (slide-in time), h timeoutMs, h timeoutAction, h timeoutValue
    b itemCount, item:
      b kind, b flags, b layer (-1 any), b font, b anchor,
      h itemId (scene.getItemState, 0 = none), h ref, h x, h y, h right, h bottom,
      h sprite, h sprite2, h action, h value
      LIST adds h prevAction, h nextAction; SOFTKEY adds b side (0 left, 1 right)
    b keyCount, key: i mask, h action, h value
"""

import os
import struct

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "..", "src", "main", "resources")

# ---------------------------------------------------------------- constants

# Graphics anchors
TOP_LEFT, TOP_HCENTER, CENTER = 20, 17, 3

# fonts (TextLayout slots): 2 large, 3 normal, 4 highlighted, 5 disabled
F_LARGE, F_NORMAL, F_HIGH = 2, 3, 4

# layout part kinds
IMAGE, FILL, OUTLINE, PLABEL = 0, 1, 2, 3

# flow item kinds
SPRITE, LABEL, AREA, ITEM, BUTTON, LIST, SOFTKEY = range(7)
# flow item flags
OPTIONAL, MOVES, STRING = 1, 2, 4
# flow state flags
TRANSIENT, LOCKED = 1, 2

# pad actions (>= 0 go to scene.handleAction(action, value))
NONE, BACK, PUSH, REPLACE = -1, -2, -3, -4
FOCUS_PREV, FOCUS_NEXT, ACTIVATE, DISMISS = -5, -6, -7, -8
# RETURN: scene action value (if >= 0) first; unless it changed the state, the top goes back to
# the state it was put in place of (InputPad.restore), else back like BACK
RETURN = -9

# key-state bits (GameCanvas.mapKey); soft keys come from the edge flags
K_UP = 0x2000 | 0x4        # UP or '2' (MS area 7)
K_DOWN = 0x4000 | 0x100    # DOWN or '8' (MS area 8)
K_FIRE = 0x1000 | 0x20     # FIRE or '5'

W, H = 320, 180
BG = 0x0C1424


# ---------------------------------------------------------------- layouts2.bin

def image(dx, dy, image_id, sx=0, sy=0, w=0, h=0, anchor=TOP_LEFT):
    return (IMAGE, dx, dy, image_id, sx, sy, w, h, anchor)


def fill(dx, dy, w, h, colour):
    return (FILL, dx, dy, w, h, colour)


def outline(dx, dy, w, h, colour):
    return (OUTLINE, dx, dy, w, h, colour)


def plabel(dx, dy, label_id, font, anchor):
    return (PLABEL, dx, dy, label_id, font, anchor)


def frame(w, h, body, edge):
    return [fill(0, 0, w, h, body), outline(0, 0, w - 1, h - 1, edge)]


def arrow(w, h, colour, up):
    # a small filled box with a bar showing the direction
    bar = fill(2, 1, w - 4, 2, 0xFFFFFF) if up else fill(2, h - 3, w - 4, 2, 0xFFFFFF)
    return [fill(0, 0, w, h, colour), bar]


# id: (width, height, duration, slide, parts)
ELEMENTS = {
    # arrows: 85/86 left/right (paintItem 14/15), 103/104 left/right, 105 up, 102 down
    85: (12, 12, 0, 0, [fill(0, 0, 12, 12, 0x5070A0), fill(1, 2, 2, 8, 0xFFFFFF)]),
    86: (12, 12, 0, 0, [fill(0, 0, 12, 12, 0x5070A0), fill(9, 2, 2, 8, 0xFFFFFF)]),
    102: (10, 10, 0, 0, arrow(10, 10, 0xD08020, False)),
    103: (10, 10, 0, 0, [fill(0, 0, 10, 10, 0xD08020), fill(1, 2, 2, 6, 0xFFFFFF)]),
    104: (10, 10, 0, 0, [fill(0, 0, 10, 10, 0xD08020), fill(7, 2, 2, 6, 0xFFFFFF)]),
    105: (10, 10, 0, 0, arrow(10, 10, 0xD08020, True)),
    # list rows / buttons: 92 normal, 93 highlighted, 113 locked
    92: (160, 14, 0, 0, frame(160, 14, 0x28405C, 0x7088A8)),
    93: (160, 14, 0, 0, frame(160, 14, 0xC07018, 0xFFFFFF)),
    113: (160, 14, 0, 0, frame(160, 14, 0x303030, 0x606060)),
    # leaderboard rows: 130 normal, 131 highlighted
    130: (240, 12, 0, 0, frame(240, 12, 0x28405C, 0x7088A8)),
    131: (240, 12, 0, 0, frame(240, 12, 0xC07018, 0xFFFFFF)),
    # message page arrows: 145 up, 146 down
    145: (10, 8, 0, 0, arrow(10, 8, 0x5070A0, True)),
    146: (10, 8, 0, 0, arrow(10, 8, 0x5070A0, False)),
    # achievement pop-up (GameCanvas, box = lower half of the screen): panel and label 202,
    # slides in and out over 300 ms, gone after 2800 ms
    87: (220, 30, 2800, 300, frame(220, 30, 0x101010, 0xD08020)
         + [plabel(110, 8, 202, F_NORMAL, TOP_HCENTER)]),
    # pad-only elements (ids from 200)
    200: (W, H, 0, 0, [image(0, 0, 8)]),                                # menu background image
    201: (W, H, 0, 0, [image(W // 2, H // 2, 52, anchor=CENTER)]),      # splash logo
    202: (W, H, 0, 0, [image(0, 0, 5)]),                                # title picture
    203: (48, 20, 0, 0, frame(48, 20, 0x28405C, 0x7088A8)),             # soft-key frame
    204: (W, 20, 0, 0, [fill(0, 0, W, 20, 0x1C2C44), fill(0, 19, W, 1, 0xD08020)]),  # title bar
    205: (200, 40, 0, 0, frame(200, 40, 0x1C2C44, 0x7088A8)),           # loader panel
    # career menus: small buttons 76x14 and 100x14, normal and highlighted
    240: (76, 14, 0, 0, frame(76, 14, 0x28405C, 0x7088A8)),
    241: (76, 14, 0, 0, frame(76, 14, 0xC07018, 0xFFFFFF)),
    242: (100, 14, 0, 0, frame(100, 14, 0x28405C, 0x7088A8)),
    243: (100, 14, 0, 0, frame(100, 14, 0xC07018, 0xFFFFFF)),
}


def write_layouts(path):
    out = [struct.pack(">h", len(ELEMENTS))]
    for eid in sorted(ELEMENTS):
        w, h, duration, slide, parts = ELEMENTS[eid]
        out.append(struct.pack(">hhhhhb", eid, w, h, duration, slide, len(parts)))
        for p in parts:
            kind, dx, dy = p[0], p[1], p[2]
            out.append(struct.pack(">bhh", kind, dx, dy))
            if kind == IMAGE:
                out.append(struct.pack(">hhhhhb", *p[3:]))
            elif kind in (FILL, OUTLINE):
                out.append(struct.pack(">hhi", p[3], p[4], p[5]))
            else:
                out.append(struct.pack(">hbb", *p[3:]))
    with open(path, "wb") as f:
        f.write(b"".join(out))


# ---------------------------------------------------------------- flow.bin

def item(kind, ref=0, x=0, y=0, right=0, bottom=0, item_id=0, flags=0, layer=-1,
         font=F_NORMAL, anchor=TOP_HCENTER, sprite=-1, sprite2=-1, action=NONE, value=0,
         prev=NONE, next=NONE, side=0):
    return dict(kind=kind, ref=ref, x=x, y=y, right=right, bottom=bottom, item_id=item_id,
                flags=flags, layer=layer, font=font, anchor=anchor, sprite=sprite,
                sprite2=sprite2, action=action, value=value, prev=prev, next=next, side=side)


def sprite(element, x, y, **kw):
    return item(SPRITE, element, x, y, **kw)


def label(label_id, x, y, **kw):
    """Text from scene.getLabel(label_id)."""
    return item(LABEL, label_id, x, y, **kw)


def string(string_id, x, y, **kw):
    """Text from the string table."""
    return item(LABEL, string_id, x, y, flags=STRING | kw.pop("flags", 0), **kw)


def area(area_id, x, y, right, bottom, **kw):
    """scene.paintArea(g, area_id, x, y, right, bottom)."""
    return item(AREA, area_id, x, y, right, bottom, **kw)


def button(text_id, x, y, action, value=0, text_is_string=False, **kw):
    """Focusable 160x14 button: frame 92, 93 when focused; tap or FIRE fires action."""
    return item(BUTTON, text_id, x, y, x + 160, y + 14, sprite=92, sprite2=93, action=action,
                value=value, flags=STRING if text_is_string else 0, **kw)


def softkey(side, string_id, action, value=0):
    x = 2 if side == 0 else W - 50
    return item(SOFTKEY, string_id, x, H - 22, x + 48, H - 2, sprite=203, action=action,
                value=value, flags=STRING, side=side)


def key(mask, action, value=0):
    return (mask, action, value)


def state(sid, items, keys=(), flags=0, background=BG, enter_ms=200, timeout=None):
    t_ms, t_action, t_value = timeout if timeout else (0, NONE, 0)
    return dict(id=sid, flags=flags, background=background, enter_ms=enter_ms, timeout=t_ms,
                t_action=t_action, t_value=t_value, items=items, keys=list(keys))


FOCUS_KEYS = [key(K_UP, FOCUS_PREV), key(K_DOWN, FOCUS_NEXT), key(K_FIRE, ACTIVATE)]

# string ids (guesses where noted): 9 "Off", 10 "On", 432 "Back",
# main-menu entries 28 quick race, 35 career, 25 premium, 407 new career, 45 more games,
# 37 options, 43 help, 46 exit
S_OFF, S_ON, S_BACK, S_EXIT = 9, 10, 432, 46
S_SOUND_TITLE = 14   # guess: a sound string of the options page (label 41 uses 9/14/15)


def bare(sid, title_string, flags=0):
    """Placeholder screen: title bar, the state's describeAction text (label 103), Back."""
    return state(sid, [
        sprite(204, 0, 0),
        string(title_string, W // 2, 4, font=F_HIGH),
        label(103, W // 2, 80),
        softkey(1, S_BACK, BACK, 14),       # pop, or push 14 when nothing is below
    ], flags=flags)


STATES = [
    # template for any state not listed here
    state(-1, [
        sprite(204, 0, 0),
        label(103, W // 2, 80),             # describeAction(state)
        softkey(1, S_BACK, BACK, 14),
    ]),

    # 0: language choice, labels 157-162 = language names; action 22 value = language
    # (buttons whose label is empty are hidden, so missing languages drop out)
    state(0, [sprite(204, 0, 0)]
          + [button(157 + i, 80, 26 + 18 * i, 22, i) for i in range(6)],
          keys=FOCUS_KEYS, flags=TRANSIENT, enter_ms=0),

    # 1: first-run sound prompt: action 5, value 0 = sound on, 1 = off (both go to 2)
    state(1, [
        sprite(204, 0, 0),
        string(S_SOUND_TITLE, W // 2, 4, font=F_HIGH),
        button(S_ON, 80, 60, 5, 0, text_is_string=True),
        button(S_OFF, 80, 80, 5, 1, text_is_string=True),
    ], keys=FOCUS_KEYS, flags=TRANSIENT),

    # 2: splash logo, 3: title picture; each moves on after 1.5 s
    state(2, [sprite(201, 0, 0)], flags=TRANSIENT, background=0, enter_ms=0,
          timeout=(1500, PUSH, 3)),
    state(3, [sprite(202, 0, 0)], flags=TRANSIENT, background=0, enter_ms=0,
          timeout=(1500, PUSH, 4)),

    # 4 (boot) and 6 (after a race): MenuScreen runs the loader while they are current and
    # pushes the next state itself; label 107 is the load progress
    state(4, [sprite(200, 0, 0), sprite(205, 60, 70), label(107, W // 2, 84)],
          flags=TRANSIENT | LOCKED, enter_ms=0),
    state(6, [sprite(200, 0, 0), sprite(205, 60, 70), label(107, W // 2, 84)],
          flags=TRANSIENT | LOCKED, enter_ms=0),

    # 5: pushed by the loader instead of 14 when the garage is available offline
    state(5, [sprite(200, 0, 0), label(103, W // 2, 80)], flags=TRANSIENT, enter_ms=0,
          timeout=(1500, PUSH, 14)),

    # 14: main menu. Area 38 is the list box, area 39 the first row; MenuScreen draws the
    # rows (sprites 92/93) itself. A tap on a row moves the cursor with actions 10/11 and then
    # activates with 9. Areas 7/8 are MenuScreen's up/down tap zones (key bits UP/DOWN).
    state(14, [
        sprite(200, 0, 0),
        area(38, 80, 8, 240, 140),
        item(LIST, 39, 80, 10, 240, 24, sprite=92, sprite2=93, action=9, prev=10, next=11),
        sprite(105, 253, 52), area(7, 248, 46, 268, 66),
        sprite(102, 253, 88), area(8, 248, 82, 268, 102),
        softkey(0, 142, 85),                # online
        softkey(1, S_EXIT, REPLACE, 76),
    ], keys=[key(K_UP, 10), key(K_DOWN, 11), key(K_FIRE, 9)]),

    # ---- system screens: language, options, help, tips, pause, exit, new career ----

    # 66: options (main-menu item 37). Row names are strings 415-419 and 14; the values are
    # labels 41 (sound off / music / effects only: action 17 forward, 18 back), 42 music
    # (action 20), 43 effects (19), 173 units (21), 229 tips (23); the language buttons show
    # labels 157/158 and fire action 22 with the language id. Every change is saved at once.
    state(66, [
        sprite(204, 0, 0),
        string(37, W // 2, 4, font=F_HIGH),
        string(415, 16, 26, anchor=TOP_LEFT),
        item(SPRITE, 103, 126, 26, 138, 38, action=18),
        button(41, 140, 24, 17),
        item(SPRITE, 104, 304, 26, 316, 38, action=17),
        string(14, 16, 44, anchor=TOP_LEFT), button(42, 140, 42, 20),
        string(416, 16, 62, anchor=TOP_LEFT), button(43, 140, 60, 19),
        string(417, 16, 80, anchor=TOP_LEFT), button(173, 140, 78, 21),
        string(418, 16, 98, anchor=TOP_LEFT), button(229, 140, 96, 23),
        string(419, 16, 116, anchor=TOP_LEFT),
        button(157, 140, 114, 22, 0),
        button(158, 140, 132, 22, 1),
        softkey(1, S_BACK, BACK, 14),
    ], keys=FOCUS_KEYS),

    # 68: help (main-menu item 43): area 6 = TextLayout.drawBox of text 44 followed by help text
    # 38, a page at a time; the arrows (items 18/19, hidden at the ends through canScroll) page
    # with actions 8/7; label 105 is "page/pages" (formatPage)
    state(68, [
        sprite(204, 0, 0),
        string(43, W // 2, 4, font=F_HIGH),
        area(6, 16, 26, 290, 138),
        item(SPRITE, 105, 300, 40, 316, 56, item_id=18, action=8),
        item(SPRITE, 102, 300, 110, 316, 126, item_id=19, action=7),
        label(105, W // 2, 142),
        softkey(1, S_BACK, BACK, 14),
    ], keys=[key(K_UP, 8), key(K_DOWN, 7)]),

    # 62: tip (MenuScreen replaces 37, 45, 64, 65 or 87 with it every fourth visit while tips
    # are on); label 228 is the tip text, the button returns to the screen it covered
    state(62, [
        sprite(204, 0, 0),
        string(270, W // 2, 4, font=F_HIGH),
        label(228, W // 2, 60),
        button(22, 80, 100, RETURN, NONE, text_is_string=True),
        softkey(1, S_BACK, BACK, 14),
    ], keys=FOCUS_KEYS),

    # 121: resume screen after an interruption (MenuScreen.resume puts it in place of the top
    # state); label 103 = string 49, the button returns to the screen it covered
    state(121, [
        sprite(200, 0, 0),
        sprite(204, 0, 0),
        label(103, W // 2, 60),
        button(154, 80, 100, RETURN, NONE, text_is_string=True),
        softkey(1, 154, RETURN, NONE),
    ], keys=FOCUS_KEYS, flags=TRANSIENT),

    # 76: exit confirmation (main-menu item 46), label 103 = string 217: action 16 stops the
    # game loop, and the MIDlet then saves and exits (GameThread, MonkeyApp.destroyApp)
    state(76, [
        sprite(204, 0, 0),
        string(46, W // 2, 4, font=F_HIGH),
        label(103, W // 2, 60),
        button(22, 80, 90, 16, text_is_string=True),
        softkey(1, S_BACK, BACK, 14),
    ], keys=FOCUS_KEYS),

    # 84: leaving for MonkeyApp.launchUrl: MenuScreen stops the loop on every update and the
    # MIDlet opens the URL as it exits
    state(84, [sprite(204, 0, 0), string(112, W // 2, 80)], flags=LOCKED),

    # 70: new-career confirmation (main-menu item 407): action 14 resets the progress and goes
    # on to the tutorial offer 71
    state(70, [
        sprite(204, 0, 0),
        string(407, W // 2, 4, font=F_HIGH),
        string(221, W // 2, 60),
        button(22, 80, 90, 14, text_is_string=True),
        softkey(1, S_BACK, BACK, 14),
    ], keys=FOCUS_KEYS),

    # 71: tutorial offer after a new career or the first career visit (label 103 = string 218):
    # action 39 starts the tutorial race, Not now goes on to the career map
    state(71, [
        sprite(204, 0, 0),
        string(35, W // 2, 4, font=F_HIGH),
        label(103, W // 2, 60),
        button(53, 80, 90, 39, text_is_string=True),
        button(109, 80, 110, REPLACE, 88, text_is_string=True),
        softkey(1, S_BACK, BACK, 14),
    ], keys=FOCUS_KEYS),

    # 15: continue offer in place of the main menu (stateEntered(14) when OnlineClient.canContinue,
    # label 103 = string 135): action 12 keeps the last car and event, 15 resets them
    state(15, [
        sprite(204, 0, 0),
        label(103, W // 2, 60),
        button(22, 80, 90, 12, text_is_string=True),
        button(109, 80, 110, 15, text_is_string=True),
    ], keys=FOCUS_KEYS, flags=TRANSIENT),

    # ---- career menus: map, dealer, garage, upgrades, loadout, achievements, messages ----

    # 88: career map. Area 3 draws map.png scrolled to the selected event with its 24 node
    # frames; areas 7-10 turn taps on the arrows into up/down/left/right, which move the
    # selection (actions 54-57). Action 58 opens an owned event's details (89) or pays a locked
    # one's entry fee (label 27, empty for an owned event, so its button hides). Area 4 is the
    # event's region picture, item 49 the lock, label 44 the money.
    state(88, [
        area(3, 0, 20, 212, 156),
        sprite(105, 101, 22), area(7, 91, 20, 121, 38),
        sprite(102, 101, 144), area(8, 91, 138, 121, 156),
        sprite(103, 2, 83), area(9, 0, 66, 20, 110),
        sprite(104, 200, 83), area(10, 192, 66, 212, 110),
        sprite(204, 0, 0),
        string(35, 4, 4, font=F_HIGH, anchor=TOP_LEFT),
        label(44, 110, 4),
        item(SPRITE, 240, 164, 3, 240, 17, action=PUSH, value=64), string(260, 202, 5),
        item(SPRITE, 240, 242, 3, 318, 17, action=PUSH, value=69), string(261, 280, 5),
        area(4, 216, 24, 316, 84),
        label(111, 266, 88),
        label(171, 266, 100),
        item(ITEM, 49, 266, 112),
        item(SPRITE, 242, 216, 136, 316, 150, action=58), string(154, 266, 138),
        item(BUTTON, 27, 216, 136, 316, 150, sprite=242, sprite2=243, action=58),
        softkey(1, S_BACK, BACK, 14),
    ], keys=[key(K_UP, 54), key(K_DOWN, 55), key(0x8010, 56), key(0x10040, 57), key(K_FIRE, 58)]),

    # 89: event details: type 111, region 110, day/night 172, distance 177; medal targets
    # 114-116 with rewards 180-178; the event type's result columns 210-213 / 215-218. Start
    # (action 29) goes to the career car select 87; Car shows the active car (95).
    state(89, [
        sprite(204, 0, 0),
        label(171, W // 2, 4, font=F_HIGH),
        area(4, 6, 24, 106, 84),
        label(111, 112, 24, anchor=TOP_LEFT), label(110, 112, 37, anchor=TOP_LEFT),
        label(172, 112, 50, anchor=TOP_LEFT), label(177, 112, 63, anchor=TOP_LEFT),
        item(SPRITE, 240, 240, 24, 316, 38, action=PUSH, value=95), string(34, 278, 26),
    ] + [it for m in range(3) for it in (
        string(290 - m, 6, 90 + 12 * m, anchor=TOP_LEFT),
        label(114 + m, 70, 90 + 12 * m, anchor=TOP_LEFT),
        label(180 - m, 314, 90 + 12 * m, anchor=24))
    ] + [it for c in range(4) for it in (
        label(210 + c, 6 + 160 * (c // 2), 128 + 12 * (c % 2), anchor=TOP_LEFT),
        label(215 + c, 84 + 160 * (c // 2), 128 + 12 * (c % 2), anchor=TOP_LEFT))
    ] + [
        softkey(0, 53, 29),
        softkey(1, S_BACK, BACK, 88),
    ], keys=[key(K_FIRE, 29)]),

    # car screens: item 32 draws the 3D car (the garage viewer) over the whole screen; the
    # arrows (items 23/24, hidden with one car) cycle the cars (25 next, 26 previous) and slide
    # the moving items; 154 name, 60 class gauge, 59 lock, 28 price of a car not owned, 220/221
    # top speed. The select button fires the state's select-or-buy action; its price button
    # (label 28) covers it while the car is not owned.
    *[state(sid, [
        item(ITEM, 32),
        sprite(204, 0, 0),
        string(title, 4, 4, font=F_HIGH, anchor=TOP_LEFT),
        label(44, 316, 4, anchor=24),
        sprite(103, 6, 84, item_id=23), area(0, 0, 60, 40, 124, item_id=23, action=26),
        sprite(104, 304, 84, item_id=24), area(0, 280, 60, 320, 124, item_id=24, action=25),
        label(154, W // 2, 24, font=F_HIGH, flags=MOVES),
        item(ITEM, 60, 148, 42, flags=MOVES),
        item(ITEM, 59, W // 2, 104, flags=MOVES),
        label(220, W // 2, 124, anchor=24), label(221, W // 2 + 4, 124, anchor=TOP_LEFT),
    ] + ([
        item(SPRITE, 242, 110, 138, 210, 152, action=select), string(22, W // 2, 140),
        item(BUTTON, 28, 110, 138, 210, 152, sprite=242, sprite2=243, action=select),
    ] if select >= 0 else []) + extra + [
        softkey(1, S_BACK, BACK, back),
    ], keys=[key(0x8010, 26), key(0x10040, 25)] + ([key(K_FIRE, select)] if select >= 0 else []),
        enter_ms=0 if timeout else 200, timeout=timeout)
      for sid, title, select, back, extra, timeout in [
        # 87: career car select (from 89): 27 takes an owned car to the loadout 20, or buys it
        (87, 29, 27, 89, [], None),
        # 65: online-challenge car pick (action 111 from 37): 129 back to 37 with that car
        (65, 29, 129, 37, [], None),
        # 64: garage (from the map): the upgrade tabs (action 33 picks a tab and swings the
        # camera to it) with each slot's level (labels 119-122) and the chosen slot's next-level
        # cost (123). Label 123 needs a tab, so the state picks tab 0 as soon as it is entered.
        (64, 260, -1, 88, [
            item(BUTTON, 119 + t, 200, 44 + 16 * t, 276, 58 + 16 * t, sprite=240, sprite2=241,
                 action=33, value=t) for t in range(4)] + [label(123, 238, 110)],
         (1, 33, 0)),
    ]],

    # 95: the active car (Car on the event details) with its upgrade levels, as in 64
    state(95, [
        item(ITEM, 32),
        sprite(204, 0, 0),
        label(232, 4, 4, font=F_HIGH, anchor=TOP_LEFT),
        item(ITEM, 60, 148, 24),
        label(220, W // 2, 124, anchor=24), label(221, W // 2 + 4, 124, anchor=TOP_LEFT),
    ] + [item(BUTTON, 119 + t, 236, 44 + 16 * t, 316, 58 + 16 * t, sprite=240, sprite2=241,
              action=33, value=t) for t in range(4)] + [
        label(123, 276, 110),
        softkey(1, S_BACK, BACK, 89),
    ], enter_ms=0, timeout=(1, 33, 0)),

    # 37: online-challenge screen with the car to race: Start (110), Car (111, the pick 65),
    # Items (112, the loadout 21); items 79-81 are the buttons' frames, 92 the time left, 93
    # the attempts
    state(37, [
        item(ITEM, 32),
        sprite(204, 0, 0),
        string(192, 4, 4, font=F_HIGH, anchor=TOP_LEFT),
        item(ITEM, 92, W // 2, 22),
        item(ITEM, 93, W // 2, 44),
        item(ITEM, 79, 80, 96), item(ITEM, 80, 80, 114), item(ITEM, 81, 80, 132),
    ] + [item(BUTTON, text, 80, y, 240, y + 14, action=action, flags=STRING)
         for text, y, action in ((53, 96, 110), (34, 114, 111), (193, 132, 112))] + [
        softkey(1, S_BACK, BACK, 14),
    ], keys=FOCUS_KEYS),

    # 63: quick race (main-menu item 28): Racer / Cop (42 / 41) take car 0 in that variant on
    # to the loadout 19 (action 40)
    state(63, [
        sprite(200, 0, 0),
        sprite(204, 0, 0),
        string(28, W // 2, 4, font=F_HIGH),
        string(29, W // 2, 40),
        button(262, 80, 70, 42, text_is_string=True),
        button(263, 80, 90, 41, text_is_string=True),
        softkey(1, S_BACK, BACK, 14),
    ], keys=FOCUS_KEYS),

    # 18-21: bonus-item loadout: 19 quick race, 20 career, 18/21 online challenge. Rows,
    # top to bottom: the three slots (areas 21-23) and "remove all" (area 20), framed by the
    # slot cursor; the item carousel (items 72/71/70, name 230, text 231, price 235); Start
    # (item 85). Up/down (108/109) pick the row, left/right (106/107) move in it, Select
    # (105) clears a slot, takes or drops an item, or starts (103); 99 is the money left.
    *[state(sid, [
        sprite(204, 0, 0),
        item(ITEM, 94, W // 2, 4),
        item(ITEM, 99, 276, 26),
        area(21, 70, 24, 102, 56), area(22, 110, 24, 142, 56), area(23, 150, 24, 182, 56),
        area(20, 190, 24, 222, 56),
        item(ITEM, 67, 86, 40), item(ITEM, 68, 126, 40), item(ITEM, 69, 166, 40),
        item(ITEM, 75, 206, 40),
        item(ITEM, 72, 110, 76), item(ITEM, 71, W // 2, 76), item(ITEM, 70, 210, 76),
        sprite(103, 80, 72), area(9, 70, 62, 96, 92),
        sprite(104, 230, 72), area(10, 224, 62, 250, 92),
        label(230, W // 2, 94), label(231, W // 2, 106), label(235, W // 2, 118),
        item(ITEM, 85, 80, 136), string(53, W // 2, 138),
        area(0, 80, 136, 240, 150, action=103),
        sprite(105, 300, 44), area(7, 290, 36, 320, 64),
        sprite(102, 300, 104), area(8, 290, 96, 320, 124),
        softkey(0, 22, 105),
        softkey(1, S_BACK, 104),
    ], keys=[key(K_UP, 108), key(K_DOWN, 109), key(0x8010, 106), key(0x10040, 107),
             key(K_FIRE, 105)]) for sid in (18, 19, 20, 21)],

    # 69: achievements browser (from the map): the selected goal's name and text (200/201)
    # between its neighbours (203/204, 206/207); items 54-58 the done / not done badges, 52 the
    # big one; 59/60 step back and forth over the defined goals
    state(69, [
        sprite(204, 0, 0),
        string(261, W // 2, 4, font=F_HIGH),
        item(ITEM, 52, 40, 64),
        item(ITEM, 54, 80, 24), label(203, 96, 22, anchor=TOP_LEFT, font=5),
        item(ITEM, 55, 80, 40), label(204, 96, 38, anchor=TOP_LEFT, font=5),
        item(ITEM, 56, 80, 60), label(200, 96, 58, anchor=TOP_LEFT, font=F_HIGH),
        item(ITEM, 57, 80, 82), label(206, 96, 80, anchor=TOP_LEFT, font=5),
        item(ITEM, 58, 80, 98), label(207, 96, 96, anchor=TOP_LEFT, font=5),
        label(201, W // 2, 120),
        item(SPRITE, 105, 296, 30, 316, 50, action=59),
        item(SPRITE, 102, 296, 90, 316, 110, action=60),
        softkey(1, S_BACK, BACK, 88),
    ], keys=[key(K_UP, 59), key(K_DOWN, 60), key(0x8010, 61), key(0x10040, 62)]),

    # 93: post-race / purchase message (getPendingText, label 138) and 94: the one-time hint
    # (string 270). MenuScreen puts them in place of the screen that had the message; Continue
    # (action 35) shows the next message, or walks the route of newly opened events and the
    # pad returns to the screen they covered.
    *[state(sid, [
        sprite(204, 0, 0),
        string(35, W // 2, 4, font=F_HIGH),
        sprite(205, 60, 56),
        label(138, W // 2, 68),
        button(375, 80, 110, RETURN, 35, text_is_string=True),
    ], keys=[key(K_FIRE, RETURN, 35)], flags=TRANSIENT) for sid in (93, 94)],

    # 23: first visit of the quick-race car select: describeAction(23), then back to the car
    # select it was put in place of
    state(23, [
        sprite(204, 0, 0),
        string(28, W // 2, 4, font=F_HIGH),
        label(103, W // 2, 60),
        button(375, 80, 110, RETURN, NONE, text_is_string=True),
    ], keys=[key(K_FIRE, RETURN, NONE)], flags=TRANSIENT),

    # ---- race ----

    # 72: quick-race tutorial offer (menu): Start = MenuScreen action 39, Not now = car select
    state(72, [
        sprite(200, 0, 0),
        sprite(204, 0, 0),
        string(28, W // 2, 4, font=F_HIGH),
        label(103, W // 2, 60),             # describeAction(72): play the tutorial?
        button(53, 80, 90, 39, text_is_string=True),
        button(109, 80, 110, REPLACE, 63, text_is_string=True),
        softkey(1, S_BACK, BACK, 14),
    ], keys=FOCUS_KEYS),

    # Race phases (RaceScene). GameCanvas drops the pointer in 97 and gives no soft keys in 98-100
    # and 102-105, so those use on-screen areas and buttons. RaceScene actions: 0 go on, 1 pause,
    # 2 back to the menu. Labels below 100 are RaceScene's; 108 event type, 114 gold target and
    # 171 event name come from GameCanvas.describeField. Anchor 24 = top right.
    # 97: entry, the camera circles the car; action 0 after 2 s (tutorial hints or countdown)
    # (item 1, the type and target, is hidden in the tutorial)
    state(97, [sprite(204, 0, 0), label(171, W // 2, 4, font=F_HIGH), label(108, W // 2, 130, item_id=1),
               label(114, W // 2, 146, item_id=1)], flags=TRANSIENT, background=-1, enter_ms=0,
          timeout=(2000, 0, 0)),
    # 103: tutorial hints (game mode 1); Go starts the countdown
    state(103, [sprite(204, 0, 0), string(464, W // 2, 4, font=F_HIGH), area(3, 30, 40, 290, 110),
                button(377, 80, 130, 0, text_is_string=True)], keys=FOCUS_KEYS, flags=TRANSIENT,
          enter_ms=0),
    # 98: countdown 3, 2, 1 (label 5); a touch held now already drives at the start
    state(98, [label(5, W // 2, 60, font=F_LARGE)], flags=TRANSIENT, background=-1, enter_ms=0,
          timeout=(3000, PUSH, 99)),
    # 99: racing. 1 time (left), 2 lap, 3 position / top speed / score, 4 speed, 11 speed bar;
    # area 1 the bonus items, area 2 the pause button
    state(99, [
        label(1, 4, 3, anchor=TOP_LEFT),
        label(2, W // 2, 3),
        label(3, W // 2, 17),
        label(4, W - 4, H - 32, anchor=24),
        label(11, W - 4, H - 17, anchor=24),
        area(1, 4, 18, 60, 34),
        area(2, W - 26, 2, W - 2, 26, action=1),
    ], background=-1, enter_ms=0),
    # 100: race over (label 6: finish, busted, escaped or time up); results after 2.5 s
    state(100, [label(6, W // 2, 60, font=F_LARGE)], flags=TRANSIENT, background=-1, enter_ms=0,
          timeout=(2500, PUSH, 102)),
    # 101: pause, soft keys work here: Resume back to 99, Quit race
    state(101, [
        sprite(204, 0, 0),
        string(370, W // 2, 4, font=F_HIGH),
        button(371, 80, 70, BACK, 99, text_is_string=True),
        button(372, 80, 90, 2, text_is_string=True),
        softkey(0, 371, BACK, 99),
        softkey(1, 372, 2),
    ], keys=FOCUS_KEYS, enter_ms=0),
    # 102: results: 7 position / top speed / score, 8 time, 9 medal, 10 reward; area 4 the radar
    # of the recent career results
    state(102, [
        sprite(204, 0, 0),
        label(171, W // 2, 4, font=F_HIGH),
        label(7, 40, 40, anchor=TOP_LEFT),
        label(8, 40, 58, anchor=TOP_LEFT),
        label(9, 40, 76, anchor=TOP_LEFT, font=F_HIGH),
        label(10, 40, 94, anchor=TOP_LEFT),
        area(4, 210, 40, 290, 110),
        button(375, 80, 130, 2, text_is_string=True),
    ], keys=FOCUS_KEYS, enter_ms=0),

    # ---- online ----

    # 26: online hub (action 85, or 98 from the lottery). Six tabs, paintItem 2-13 (the chosen
    # one highlighted): up/down 93/94 (areas 7/8 on the arrows) choose, 92 opens: 0 challenge
    # (88), 1 rankings (fetchBoard 0, then 31), 2 progress sync (45), 3 profile (28),
    # 4 subscription (130), 5 top players (42, or 27 before OnlineClient has a top list).
    # Labels 1-7: the challenge leaders (heading, then name and result of the best three).
    # The button below the tabs opens the lottery (25). Back goes to the main menu, whatever
    # the sign-in left below the hub (the weekly offer 58).
    state(26, [sprite(204, 0, 0), string(142, W // 2, 4, font=F_HIGH)]
          + [item(ITEM, 2 + 2 * i, 8, 24 + 18 * i) for i in range(6)]
          + [item(ITEM, 3 + 2 * i, 88, 26 + 18 * i) for i in range(6)]
          + [sprite(105, 173, 44), area(7, 168, 38, 188, 58),
             sprite(102, 173, 88), area(8, 168, 82, 188, 102),
             label(1, 256, 24)]
          + [label(2 + i, 196 if i % 2 == 0 else 204, 38 + 13 * i, anchor=TOP_LEFT)
             for i in range(6)]
          + [item(SPRITE, 242, 110, 138, 210, 152, action=PUSH, value=25), string(57, W // 2, 140),
             softkey(0, 22, 92), softkey(1, S_BACK, PUSH, 14)],
          keys=[key(K_UP, 93), key(K_DOWN, 94), key(K_FIRE, 92)]),

    # 38: request wait (label 26 = "please wait" with dots). MenuScreen polls
    # OnlineClient.getRequestState and pushes the outcome, which takes this state's place.
    state(38, [sprite(204, 0, 0), label(26, W // 2, 80)], flags=TRANSIENT | LOCKED),

    # 40: request failed: labels 25/24 (the failure's string and string 116), label 38 the
    # service's reason; Back returns to the state the request came from
    state(40, [
        sprite(204, 0, 0),
        string(65, W // 2, 4, font=F_HIGH),
        label(25, W // 2, 56),
        label(24, W // 2, 76),
        label(38, W // 2, 100),
        softkey(1, S_BACK, BACK, 14),
    ]),

    # 35: request done with a message from the service (label 226 = string of the request,
    # label 35 = the message); 95 goes on (rankings are fetched again)
    state(35, [
        sprite(204, 0, 0),
        label(226, W // 2, 4, font=F_HIGH),
        label(35, W // 2, 76),
        softkey(0, 375, 95),
    ], keys=[key(K_FIRE, 95)], flags=TRANSIENT),

    # 12/13: a player accepted/declined the friend request sent from here (label 103 =
    # string 197/198, label 35 = the service's message); 151 goes on to where the request led
    state(12, [sprite(204, 0, 0), label(103, W // 2, 50), label(35, W // 2, 76),
               softkey(0, 375, 151)], keys=[key(K_FIRE, 151)], flags=TRANSIENT),
    state(13, [sprite(204, 0, 0), label(103, W // 2, 50), label(35, W // 2, 76),
               softkey(0, 375, 151)], keys=[key(K_FIRE, 151)], flags=TRANSIENT),

    # 17: a player asks to be a friend (label 103 = string 27, label 35 = who): accept 86,
    # decline 87 (both go on to the request's return state), not now 151
    state(17, [
        sprite(204, 0, 0),
        label(103, W // 2, 30),
        label(35, W // 2, 50),
        button(139, 80, 80, 86, text_is_string=True),
        button(140, 80, 100, 87, text_is_string=True),
        softkey(1, 109, 151),
    ], keys=FOCUS_KEYS, flags=TRANSIENT),

    # 27: top list not available yet (label 103 = string 144)
    state(27, [sprite(204, 0, 0), label(103, W // 2, 80), softkey(1, S_BACK, PUSH, 26)],
          flags=TRANSIENT),

    # 28: profile: option C = paintItem 104/106 (the profile name: edit it in 29) and 105/107
    # (string 195, action 122; hidden while OnlineClient.isLocked); up/down 149/150, confirm 148
    state(28, [
        sprite(204, 0, 0),
        string(138, W // 2, 4, font=F_HIGH),
        item(ITEM, 104, 80, 50), item(ITEM, 106, W // 2, 52),
        item(ITEM, 105, 80, 70), item(ITEM, 107, W // 2, 72),
        sprite(105, 253, 50), area(7, 248, 44, 268, 64),
        sprite(102, 253, 72), area(8, 248, 66, 268, 86),
        softkey(0, 22, 148),
        softkey(1, S_BACK, BACK, 14),
    ], keys=[key(K_UP, 149), key(K_DOWN, 150), key(K_FIRE, 148)]),

    # 29/30: name entry in the letters of string 51 (29 edits the profile name, 30 starts
    # empty), 43/44: code entry in digits. Label 34 is the text; MenuScreen.paintTextCursor
    # blinks the last character and draws the arrows above and below it. Up/down (areas 7/8)
    # 65/64 change the letter, left (area 9, the left arrow) 66 deletes, right (area 10,
    # paintItem 1) 67 adds a character. Confirm: 29 registerName (63, then the code in 43),
    # 30 profile name and sign-in (84), 43 sendCode (83), 44 the billing code (135).
    *[state(sid, [
        sprite(204, 0, 0),
        string(title, W // 2, 4, font=F_HIGH),
        label(34, W // 2, 72, item_id=34, font=F_LARGE),
        area(7, 100, 40, 220, 70), area(8, 100, 96, 220, 126),
        sprite(103, 60, 78), area(9, 40, 66, 90, 102),
        item(ITEM, 1, 250, 78), area(10, 230, 66, 280, 102),
        softkey(0, 22, submit),
        softkey(1, S_BACK, BACK, 14),
    ], keys=[key(K_UP, 65), key(K_DOWN, 64), key(0x8000 | 0x10, 66), key(0x10000 | 0x40, 67),
             key(K_FIRE, submit)])
      for sid, title, submit in ((29, 138, 63), (30, 142, 84), (43, 183, 83), (44, 183, 135))],

    # 31: rankings (OnlineClient.fetchBoard): area 34 frames the list, area 37 is its first row
    # (rank, name, points; MenuScreen draws the rows in view), paintItem 88 marks a friend
    # or a request, area 36 is the scroll knob; up/down 117/118. Areas 31/32 switch to all
    # players / friends (115/116), label 233 names the row's relation. Confirm (114, shown
    # for a friend or a request) asks to remove the friend (32) or to accept (34); 119 asks
    # the row's player to be a friend.
    state(31, [
        sprite(204, 0, 0),
        string(137, W // 2, 4, font=F_HIGH),
        area(34, 8, 22, 268, 118),
        area(37, 14, 26, 254, 38),
        item(ITEM, 88, 11, 0),
        area(36, 256, 28, 266, 112),
        sprite(105, 289, 36), area(7, 272, 24, 316, 56),
        sprite(102, 289, 92), area(8, 272, 84, 316, 116),
        area(31, 8, 120, 86, 138, action=115), string(137, 47, 124),
        area(32, 90, 120, 168, 138, action=116), string(143, 129, 124),
        label(233, 236, 124),
        button(141, 80, 141, 119, text_is_string=True),
        dict(softkey(0, 22, 114), flags=STRING | OPTIONAL),
        softkey(1, S_BACK, BACK, 14),
    ], keys=[key(K_UP, 117), key(K_DOWN, 118), key(K_FIRE, 114)]),

    # 32: remove this friend (label 103 = string 68) with 120; 34: accept the request
    # (string 69) with 119, or decline it with 120. Back shows the rankings again.
    state(32, [
        sprite(204, 0, 0),
        label(103, W // 2, 50),
        button(22, 80, 90, 120, text_is_string=True),
        softkey(1, S_BACK, PUSH, 31),
    ], keys=FOCUS_KEYS, flags=TRANSIENT),
    state(34, [
        sprite(204, 0, 0),
        label(103, W // 2, 50),
        button(139, 80, 80, 119, text_is_string=True),
        button(140, 80, 100, 120, text_is_string=True),
        softkey(1, S_BACK, PUSH, 31),
    ], keys=FOCUS_KEYS, flags=TRANSIENT),

    # 42: top players, three rows from rowOffset (labels 10-15: "place. name" and points),
    # the player's own place and points (labels 8/9); paintItem 14/15 (shown with more than
    # three rows) and up/down step with 90/91
    state(42, [
        sprite(204, 0, 0),
        string(151, W // 2, 4, font=F_HIGH),
        label(8, 40, 28, anchor=TOP_LEFT, font=F_HIGH),
        label(9, 280, 28, anchor=16 | 8, font=F_HIGH),
    ] + [label(10 + 2 * i, 40, 56 + 20 * i, anchor=TOP_LEFT) for i in range(3)]
      + [label(11 + 2 * i, 280, 56 + 20 * i, anchor=16 | 8) for i in range(3)]
      + [item(ITEM, 14, 134, 122, 146, 134, action=90),
         item(ITEM, 15, 174, 122, 186, 134, action=91),
         softkey(1, S_BACK, BACK, 14)],
          keys=[key(K_UP, 90), key(K_DOWN, 91)]),

    # 45: progress sync: label 227 = events with a medal / events as the service holds them;
    # 131 sends the progress and reads it back (then 54, describeAction: string 167)
    state(45, [
        sprite(204, 0, 0),
        string(136, W // 2, 4, font=F_HIGH),
        label(227, W // 2, 50, font=F_LARGE),
        button(136, 80, 90, 131, text_is_string=True),
        softkey(0, 22, 131),
        softkey(1, S_BACK, BACK, 14),
    ], keys=FOCUS_KEYS),
    state(54, [sprite(204, 0, 0), label(103, W // 2, 70), softkey(0, 375, BACK, 45)],
          keys=[key(K_FIRE, BACK, 45)]),

    # ---- purchases, premium, lottery ----

    # 58: purchase prompt (MenuScreen.showPrompt). GameCanvas draws strings 120/121 over it at
    # y 8 and 60 while MenuScreen.sDebugFlag is set. The cash tiers 8-11 (labels 238-241,
    # actions 160-163) put their offer (string 21) into message area 40; Confirm (136) starts
    # the purchase of the selected tier, Not now (157) returns to where the prompt came from.
    state(58, [sprite(204, 0, 0), area(40, 20, 24, 300, 60)]
          + [button(238 + i, 80, 76 + 16 * i, 160 + i) for i in range(4)]
          + [softkey(0, 22, 136), softkey(1, 109, 157)], keys=FOCUS_KEYS),

    # 39: billing wait (MenuScreen polls BillingStore.getPurchaseState); label 26 = "please
    # wait" with dots. Transient, so its result (41 error, 47 success) takes its place.
    state(39, [sprite(204, 0, 0), label(26, W // 2, 100)], flags=TRANSIENT | LOCKED),

    # 41: billing error, labels 25/24 (the prompt's string and string 116); Back returns to the
    # state below the wait (the purchase prompt, or the code entry)
    state(41, [
        sprite(204, 0, 0),
        label(25, W // 2, 80),
        label(24, W // 2, 100),
        softkey(1, S_BACK, BACK, 14),
    ]),

    # 47: purchase done (label 103 = string 163); 134 goes on to the state the purchase named
    state(47, [sprite(204, 0, 0), label(103, W // 2, 80), softkey(1, 22, 134)]),

    # 10/11: a purchase (unlock for tier 12) left pending at the last start, offered again from
    # the main menu: 154 opens the prompt again, 153 drops the pending record
    state(10, [
        sprite(204, 0, 0),
        label(103, W // 2, 60),
        button(22, 80, 90, 154, text_is_string=True),
        button(109, 80, 110, 153, text_is_string=True),
    ], keys=FOCUS_KEYS, flags=TRANSIENT),
    state(11, [
        sprite(204, 0, 0),
        label(103, W // 2, 60),
        button(22, 80, 90, 154, text_is_string=True),
        button(109, 80, 110, 153, text_is_string=True),
    ], keys=FOCUS_KEYS, flags=TRANSIENT),

    # 9: full-version offer (first hub visit, profile): 121 opens the unlock prompt (tier 12),
    # the soft key goes on to the hub
    state(9, [
        sprite(204, 0, 0),
        string(195, W // 2, 4, font=F_HIGH),
        label(103, W // 2, 50),
        button(195, 80, 90, 121, text_is_string=True),
        softkey(1, 22, PUSH, 26),
    ], keys=FOCUS_KEYS, flags=TRANSIENT),

    # 16: full version / trial (main menu item 25, offered only with OnlineClient.hasPremium or
    # hasTrial); label 103 = string 26 with OnlineClient.getHeight; 147 hands the store URL to
    # MonkeyApp.launchUrl and exits
    state(16, [
        sprite(204, 0, 0),
        string(25, W // 2, 4, font=F_HIGH),
        label(103, W // 2, 60),
        button(165, 80, 90, 147, text_is_string=True),
        softkey(1, S_BACK, BACK, 14),
    ], keys=FOCUS_KEYS),

    # 7: the premium user's screen (instead of the hub): the subscription (130)
    state(7, [
        sprite(204, 0, 0),
        string(25, W // 2, 4, font=F_HIGH),
        button(160, 80, 70, 130, text_is_string=True),
        softkey(1, S_BACK, BACK, 14),
    ], keys=FOCUS_KEYS),

    # 46: subscription, not active (hub tab 4, action 130): option A = paintItem 95/96
    # (subscribe) and 97/98 (unsubscribe, enabled when BillingStore.isPaid); up/down 138/139,
    # confirm 137. Areas 7/8 turn taps on the arrows into up/down.
    state(46, [
        sprite(204, 0, 0),
        string(160, W // 2, 4, font=F_HIGH),
        item(ITEM, 95, 80, 60), item(ITEM, 96, W // 2, 62),
        item(ITEM, 97, 80, 80), item(ITEM, 98, W // 2, 82),
        sprite(105, 253, 60), area(7, 248, 54, 268, 74),
        sprite(102, 253, 82), area(8, 248, 76, 268, 96),
        softkey(0, 22, 137),
        softkey(1, S_BACK, BACK, 14),
    ], keys=[key(K_UP, 138), key(K_DOWN, 139), key(K_FIRE, 137)]),

    # 52: subscription, active: option B = paintItem 100/101 (enter code, 43) and 102/103
    # (open store, enabled when BillingStore.isActive); up/down 145/146, confirm 144
    state(52, [
        sprite(204, 0, 0),
        string(160, W // 2, 4, font=F_HIGH),
        item(ITEM, 100, 80, 60), item(ITEM, 101, W // 2, 62),
        item(ITEM, 102, 80, 80), item(ITEM, 103, W // 2, 82),
        sprite(105, 253, 60), area(7, 248, 54, 268, 74),
        sprite(102, 253, 82), area(8, 248, 76, 268, 96),
        softkey(0, 22, 144),
        softkey(1, S_BACK, BACK, 14),
    ], keys=[key(K_UP, 145), key(K_DOWN, 146), key(K_FIRE, 144)]),

    # 48: unsubscribe without a subscription; 53: subscription active, 140 opens the billing
    # URL (BillingStore.getUrl) and exits; 55: store asked for without a subscription, 132 asks
    # the billing service to check it (wait 39)
    bare(48, 160),
    state(53, [
        sprite(204, 0, 0),
        string(160, W // 2, 4, font=F_HIGH),
        label(103, W // 2, 60),
        softkey(0, 165, 140),
        softkey(1, S_BACK, BACK, 14),
    ]),
    state(55, [
        sprite(204, 0, 0),
        string(160, W // 2, 4, font=F_HIGH),
        label(103, W // 2, 60),
        softkey(0, 22, 132),
        softkey(1, S_BACK, BACK, 14),
    ]),

    # 25: lottery pick (from the hub): paintItem 89-91 are the three boxes, the picked one
    # framed; the arrows (areas 9/10) and left/right step the pick (96/97); label 236 = string
    # 57. 99 submits the pick (OnlineClient.submitChoice: the wait 38, then the reveal 8 or the
    # error 40), 98 goes back to the hub.
    state(25, [
        sprite(204, 0, 0),
        label(236, W // 2, 30),
        item(ITEM, 89, 100, 90), item(ITEM, 90, 160, 90), item(ITEM, 91, 220, 90),
        sprite(103, 55, 85), area(9, 40, 70, 80, 110),
        sprite(104, 255, 85), area(10, 240, 70, 280, 110),
        softkey(0, 22, 99),
        softkey(1, S_BACK, 98),
    ], keys=[key(0x8010, 96), key(0x10040, 97), key(K_FIRE, 99)]),

    # 8: lottery reveal: paintItem 89-91 open the three boxes one after another by
    # OnlineClient.getBoxFlag (the service's draw), the picked one framed; label 236 = the prize
    # (string 60 + OnlineClient.getPrize) or string 61. 98 goes back to the hub.
    state(8, [
        sprite(204, 0, 0),
        label(236, W // 2, 30),
        item(ITEM, 89, 100, 90), item(ITEM, 90, 160, 90), item(ITEM, 91, 220, 90),
        softkey(1, S_BACK, 98),
    ]),

    # ---- sound and more games ----

    # 83: main-menu item 45; stateEntered returns to 14 and opens the more-games pop-up
    state(83, [sprite(200, 0, 0)], enter_ms=0),
]

# boot menu (from flag 0 = state 1, set by onLoaded when a language is stored), menu after a
# race (loader 6), race (start from flag 1, set by selectEvent)
SECTIONS = [(1, 0, 0), (2, 6, -1), (3, 97, 1)]

# queued in-place transitions (car switching): moving items slide between the two offsets
TRANSITIONS = [
    (8, 150, -W, 0),    # in from the left
    (9, 150, 0, -W),    # out to the left
    (10, 150, W, 0),    # in from the right
    (11, 150, 0, W),    # out to the right
]


def write_flow(path):
    out = [struct.pack(">b", len(SECTIONS))]
    for sec in SECTIONS:
        out.append(struct.pack(">bhb", *sec))
    out.append(struct.pack(">h", len(TRANSITIONS)))
    for tr in TRANSITIONS:
        out.append(struct.pack(">hhhh", *tr))
    out.append(struct.pack(">h", len(STATES)))
    for st in STATES:
        bg = st["background"]
        out.append(struct.pack(">hbihhhhb", st["id"], st["flags"], bg if bg < 0x80000000 else bg - (1 << 32),
                               st["enter_ms"], st["timeout"], st["t_action"], st["t_value"],
                               len(st["items"])))
        for it in st["items"]:
            out.append(struct.pack(">bbbbbhhhhhhhhhh", it["kind"], it["flags"], it["layer"],
                                   it["font"], it["anchor"], it["item_id"], it["ref"], it["x"],
                                   it["y"], it["right"], it["bottom"], it["sprite"],
                                   it["sprite2"], it["action"], it["value"]))
            if it["kind"] == LIST:
                out.append(struct.pack(">hh", it["prev"], it["next"]))
            elif it["kind"] == SOFTKEY:
                out.append(struct.pack(">b", it["side"]))
        out.append(struct.pack(">b", len(st["keys"])))
        for k in st["keys"]:
            out.append(struct.pack(">ihh", *k))
    with open(path, "wb") as f:
        f.write(b"".join(out))


if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    write_flow(os.path.join(OUT, "flow.bin"))
    write_layouts(os.path.join(OUT, "layouts2.bin"))
