#!/usr/bin/env python3
"""Writes the game's data tables and placeholder resources into src/main/resources.

Tables use the layouts GameCanvas's readers read (big-endian, java.io.DataInputStream):
tracks.bin, tunershop.bin, splines.bin, cars.bin, objects.bin, events.bin; plus /moregames
(for MoreGamesMenu) and /color.bin (ModelLoader's palette). Every .png path of ResourceTable
except the font atlases gets a one-colour PNG, sounds (.mid and .amr paths alike) get a silent
MIDI file, and the unreferenced files a tiny placeholder. Models (.m3g), fonts and the flow/layout/header streams
are written elsewhere. Run from anywhere: python3 tools/tabledata.py
"""
import math
import os
import re
import struct
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, "src", "main", "resources")
TABLE = os.path.join(ROOT, "src", "main", "java", "unnamed", "ResourceTable.java")

FIXED = 65536
CAR_COUNT = 12
CAR_NAME_IDS = list(range(420, 420 + CAR_COUNT))   # string ids of the car names
EVENT_COUNT = 25                                    # 24 career events + the tutorial (index 24)
EVENT_NAME_IDS = list(range(440, 440 + EVENT_COUNT))  # string ids of the event names

# Ids of files made elsewhere: fonts, and the streams whose readers belong to other classes.
ELSEWHERE = {56, 74, 141} | set(range(116, 129))


def fx(value):
    """16.16 fixed point."""
    return int(round(value * FIXED))


class Out:
    def __init__(self):
        self.data = bytearray()

    def b(self, v):
        self.data += struct.pack(">b", v)

    def ub(self, v):
        self.data += struct.pack(">B", v)

    def s(self, v):
        self.data += struct.pack(">h", v)

    def i(self, *values):
        for v in values:
            self.data += struct.pack(">i", v)


def write(name, data):
    with open(os.path.join(OUT, name.lstrip("/")), "wb") as f:
        f.write(bytes(data))


def tracks():
    """16 rows: coastal, desert, forest 1-5, then the forest tutorial track."""
    o = Out()
    o.b(16)
    scenes = [38, 46, 57]            # region scene models
    segments = [39, 47, 58]          # first segment .bin of each region
    for k in range(16):
        region = 2 if k == 15 else k // 5
        o.b(region)                                        # flag: region (name string 400/399/401)
        o.s(63 if k == 15 else segments[region] + k % 5)   # id: the track's segment file
        o.s(106)                                           # speed: day sky texture (night is 107)
        o.i(90000 + 5000 * (k % 5))                        # time: par lap time, ms
        o.s(scenes[region])                                # limit: region scene model
        o.b(1 if k == 15 else 0)                           # kind: 1 = tutorial
        o.i(0)                                             # extra (not kept)
    write("tracks.bin", o.data)


def tunershop():
    """4 upgrade tables x 4 levels: cost, then the 16.16 stat multiplier."""
    o = Out()
    o.b(4)
    costs = [2000, 4500, 8000, 14000]
    for row in range(4):
        o.s(row)
        o.b(4)
        for level in range(4):
            o.i(costs[level] + 500 * row, fx(1.0 + 0.06 * (level + 1)))
    write("tunershop.bin", o.data)


def path_nodes(k):
    return 8 + 2 * (k % 3)


def splines():
    """One closed race path per tracks.bin row: header (road half width m, traffic speed m/s,
    0, 0), then the points (x, y, z in m, flag 0) of the loop; all 16.16."""
    o = Out()
    o.b(16)
    for k in range(16):
        n = path_nodes(k)
        rx, rz = (100, 60) if k == 15 else (150 + 30 * (k % 5), 90 + 20 * (k % 4))
        o.i(fx(6.0), fx(11.0 + k % 4), 0, 0)
        o.b(n)
        for p in range(n):
            a = 2 * math.pi * p / n
            r = 1.0 if k == 15 else 1.0 + 0.15 * math.sin(3 * a + k)
            o.i(fx(rx * r * math.cos(a)), 0, fx(rz * r * math.sin(a)))
            o.b(0)
    write("splines.bin", o.data)


def cars():
    """12 cars; car 0 is the cheap starting car. All are active (flag bit 0)."""
    o = Out()
    o.ub(CAR_COUNT)
    prices = [5000, 12000, 18000, 25000, 32000, 40000, 48000, 56000, 65000, 75000, 90000, 110000]
    for c in range(CAR_COUNT):
        t = c / (CAR_COUNT - 1)
        sheet = c % 2                                  # texture sheet: PartTextures.ids index
        o.s(0)                                         # skipped
        o.s(CAR_NAME_IDS[c])                           # name string id
        o.s(sheet << 8 | c)                            # code: sheet in the high byte
        base = 2000 + 10 * c
        o.s(base + 1)                                  # style: body group user ID
        o.s(base + 2)                                  # color: wheel group user ID
        o.s(base + 3)                                  # skin: overlay group user ID
        o.s(102 + 2 * sheet)                           # category: civilian texture
        o.s(103 + 2 * sheet)                           # altCategory: cop texture
        o.i(prices[c])                                 # price
        o.i(fx(1.0 + 2.0 * t))                         # weight: upgrade cost factor, class gauge
        o.i(1)                                         # flags: active
        o.i(fx(-0.95), fx(-2.2), fx(0.95), fx(2.2))    # box l, t, r, b
        o.i(0)                                         # height offset
        for x, y, z in [(0.8, 0.35, 1.4), (0.8, 0.35, -1.3), (0.6, 0.6, 2.1),
                        (0.6, 0.7, -2.1), (0.4, 0.3, -2.2), (0.95, 1.0, 0.5)]:
            o.i(fx(x), fx(y), fx(z))                   # wheels, lights, exhaust, mirror
        o.i(fx(150 + 250 * t))                         # power
        o.i(fx(0.5 + 0.5 * t))                         # accel
        o.i(fx(0.6 + 0.4 * t))                         # brake
        o.i(fx(0.6 + 0.4 * t))                         # grip
        o.i(fx(0.35 - 0.1 * t))                        # drag
        o.i(fx(1500 - 200 * t))                        # mass
        o.i(fx(0.1 + 0.4 * t))                         # downforce
        o.i(0)                                         # skipped
        o.s(0)                                         # skipped
        top = 180 + 140 * t
        ratios = [3.6, 2.4, 1.7, 1.3, 1.0, 0.8]
        o.b(len(ratios))
        for g, ratio in enumerate(ratios):
            o.i(fx(ratio))                             # gear value
            o.i(int(top * (g + 1) / len(ratios)))      # gear top speed, km/h
    write("cars.bin", o.data)


def objects():
    """25 upgrade rows: 5 parts x 5 steps."""
    o = Out()
    o.b(25)
    for k in range(25):
        o.s(k)                      # id
        o.s(k % 5)                  # part
        o.b(k // 5 + 1)             # step
        o.s(-1)                     # name: none
        o.i(1000 * (k // 5 + 1))    # price
    write("objects.bin", o.data)


def events():
    """24 career events (8 per region, on a 6 x 4 grid of map.png) and the tutorial as event 24.
    The map position (pixels) is the slot byte (x) and the tier byte (y)."""
    o = Out()
    o.b(EVENT_COUNT)
    types = [0, 1, 2, 3, 4, 5, 6, 0]
    for e in range(EVENT_COUNT):
        tutorial = e == 24
        region = 2 if tutorial else e // 8
        kind = 7 if tutorial else types[e % 8]
        tier = 0 if tutorial else e // 4
        track = 15 if tutorial else region * 5 + e % 5
        o.b(region)
        node = 0 if tutorial else e                   # map node (tutorial: node 0's place)
        o.b(10 + 22 * (node // 4))                    # tier: map row, y on map.png
        o.b(12 + 34 * (node % 4))                     # slot: map column, x on map.png
        o.b(kind)                                     # type (5, 6 = cop side; 7 = tutorial)
        o.s(track)                                    # track: tracks.bin row
        o.s(EVENT_NAME_IDS[e])                        # name string id
        o.b(0)                                        # options
        o.b(-5 if kind == 5 else tier + 1)            # level (a chase: -5, its fugitive at 30% of top speed)
        o.b(1 if e % 3 == 2 and not tutorial else 0)  # night
        o.b(0)                                        # status
        o.i(fx(3.0 + 0.5 * (e % 6)))                  # distance
        gold = 0 if tutorial else 1500 + 500 * tier
        o.i(gold, gold // 2, gold // 4)               # rewards gold, silver, bronze
        o.i(0 if e == 0 or tutorial else 1000 + 1500 * tier)  # entry fee
        o.i(fx(1.0), fx(1.0), fx(1.0))                # accel, brake, grip
        o.b(10)                                       # mass
        o.b(5)                                        # drag
        o.b(100)                                      # top speed
        o.b(3)                                        # downforce
        o.b(90)                                       # redline
        o.b(6)                                        # gears
        if kind == 3:
            targets = [fx(120), fx(140), fx(160)]     # speed trap, km/h
        elif kind in (4, 5):
            targets = [fx(100), fx(90), fx(80)]       # times, s
        elif kind == 6:
            targets = [fx(10), fx(20), fx(30)]        # score
        else:
            targets = [0, 0, 0]                       # finishing position
        o.i(*targets)                                 # bronze, silver, gold
        o.i(1 if tutorial else 1 + e % 3)             # laps
        o.i(0 if tutorial else e % 4)                 # traffic
        o.i(180 if kind == 6 else 0)                  # time limit, s
        o.i(0, 0)                                     # start angle, end angle
        cop = path_nodes(track) if kind == 5 else 1 if kind == 6 else 0  # chase: the node behind the start
        o.i(1, 0, cop, 0)                             # start, end, cop, finish node (1-based)
        o.s(208 + region)                             # picture: 208, 209 = picture 1, 2; else 3
        o.s(0)                                        # weather
        o.s(0)                                        # music
        o.i(e * 7919 + 13)                            # seed
        o.b(0)                                        # skipped
        opponents = [1] if tutorial else [(e + k) % (CAR_COUNT - 1) + 1 for k in range(3)]
        o.b(len(opponents))
        for car in opponents:
            o.s(car)
    write("events.bin", o.data)


def moregames():
    write("moregames", "Racing Pack|http://example.com/racing\nPuzzle Pack|http://example.com/puzzle\n"
          .encode("utf-8"))


def palette():
    """75 RGB colours: a grey ramp, with 0 the car preview backdrop, 57 the boot screen and
    60 the map arrow."""
    colors = [(k * 255 // 74,) * 3 for k in range(75)]
    colors[0] = (16, 24, 32)
    colors[57] = (0, 0, 0)
    colors[60] = (255, 210, 0)
    write("color.bin", bytes(c for rgb in colors for c in rgb))


def png(width, height, rgb):
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    row = b"\x00" + bytes(rgb) * width
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height)) + chunk(b"IEND", b""))


def bmp(width, height, rgb):
    row = bytes(rgb[::-1]) * width
    row += b"\x00" * (-len(row) % 4)
    pixels = row * height
    return (b"BM" + struct.pack("<IHHI", 54 + len(pixels), 0, 0, 54)
            + struct.pack("<IiiHHIIiiII", 40, width, height, 1, 24, 0, len(pixels), 2835, 2835, 0, 0)
            + pixels)


def midi():
    """Format 0, one track holding only its end marker, 1 s in. MicroEmulator's MMAPI plays MIDI
    and WAV but not AMR, and only its MIDI player reports its state without an audio device, so
    the .amr paths hold MIDI too."""
    track = b"\x81\x40\xff\x2f\x00"       # after 192 ticks (two beats at 120 bpm): end of track
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


def image_size(name):
    if name.startswith("background") or name == "map.png":
        return 320, 180
    if name in ("hud.png", "master_layout.png", "layout_hud.png"):
        return 256, 256
    if name.startswith("picture_"):
        return 100, 60
    if name.startswith("ea_logo"):
        return 120, 60
    return 16, 16


def placeholders():
    text = open(TABLE).read()
    paths = re.findall(r'/\*\s*(\d+)\s*\*/\s*"([^"]+)"', text)
    tables = {"/tracks.bin", "/tunershop.bin", "/splines.bin", "/cars.bin", "/objects.bin",
              "/events.bin", "/moregames", "/color.bin"}
    for index, path in paths:
        index = int(index)
        name = path.lstrip("/")
        if index in ELSEWHERE or path in tables or name.endswith(".m3g"):
            continue
        shade = (37 * index % 200 + 40, 91 * index % 200 + 40, 53 * index % 200 + 40)
        if name.endswith(".png"):
            width, height = image_size(name)
            write(name, png(width, height, shade))
        elif name.endswith(".bmp"):
            write(name, bmp(8, 8, shade))
        elif name.endswith((".amr", ".mid")):
            write(name, midi())
        else:
            write(name, b"\x00")


def main():
    os.makedirs(OUT, exist_ok=True)
    tracks()
    tunershop()
    splines()
    cars()
    objects()
    events()
    moregames()
    palette()
    placeholders()


if __name__ == "__main__":
    main()
