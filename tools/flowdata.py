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

# string ids (guesses where noted): 9 "Off", 10 "On", 116 dialog button (used as Back),
# main-menu entries 28 quick race, 35 career, 25 premium, 407 new career, 45 more games,
# 37 options, 43 help, 46 exit
S_OFF, S_ON, S_BACK, S_EXIT = 9, 10, 116, 46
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
        softkey(1, S_EXIT, REPLACE, 76),
    ], keys=[key(K_UP, 10), key(K_DOWN, 11), key(K_FIRE, 9)]),

    # screens the main menu leads to (no content yet)
    bare(16, 25),
    bare(37, 28),
    bare(63, 28),
    bare(66, 37),
    bare(68, 43),
    bare(70, 407),
    bare(71, 35),
    bare(72, 28),
    bare(76, 46),
    bare(83, 45),
    bare(88, 35),

    # ---- system jobs: language, options, help, tips, pause, exit, new career ----

    # ---- career menus: map, dealer, garage, upgrades, loadout, achievements, messages ----

    # ---- race ----

    # ---- online ----

    # ---- purchases, premium, lottery ----

    # ---- sound and more games ----
]

# boot menu, menu after a race (loader 6), race (start from flag 1, set by setSteerDir)
SECTIONS = [(1, 0, -1), (2, 6, -1), (3, 97, 1)]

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
