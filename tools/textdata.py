#!/usr/bin/env python3
"""Writes the text data TextRenderer reads into src/main/resources.

/hdr (language header), the string blocks of each language, and the six fonts: a .rff metrics
file plus a one-colour .png glyph sheet each. Layouts (big-endian, java.io.DataInputStream):

/hdr     u8 language count; per language { s16 id, UTF name, u8 block count, UTF path per block };
         s16 n, n x UTF: language-neutral strings 0..n-1 (TextRenderer's default source).
block    s16 first id, s16 count, count x UTF.
.rff     s16 line height, s16 glyph height, s16 spacing, s16 space advance, s16 glyph count,
         per glyph (ascending char) { u16 char, s16 x, s16 y, u8 width }.

Templates: a backslash and a digit n stand for argument n (TextBuffer.format,
TextLayout.formatTemplate). '|' breaks a line in wrapped text. Run: python3 tools/textdata.py
"""
import os
import struct
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, "src", "main", "resources")

# (language id, display name, file code); the id is what GameCanvas stores and MenuScreen's
# language action passes, the position in this list is TextRenderer's index.
LANGUAGES = [(0, "English", "en"), (1, "Deutsch", "de")]
NEUTRAL = ["", " "]          # ids 0 and 1
BLOCKS = [(2, 249), (250, 464)]  # block n+1 holds ids first..last

# id: (English, German)
STRINGS = {
    2: (":", ":"),                      # minutes/seconds separator (formatTime)
    3: (",", "."),                      # thousands separator (formatNumber)
    4: (".", ","),                      # seconds/fraction separator (formatTime)
    5: ("$\\0", "\\0 $"),               # money, \0 = grouped digits (formatSigned)
    6: ("-", "-"),                      # no time / top level / no rank
    7: ("\\0/\\1", "\\0/\\1"),          # page \0 of \1
    9: ("Off", "Aus"),
    10: ("On", "An"),
    14: ("Music", "Musik"),
    15: ("Effects only", "Nur Effekte"),   # sound mode 2 (label 41)
    17: ("Please rotate your phone", "Bitte Telefon drehen"),
    19: ("PLAYER", "SPIELER"),          # default player name (letters of string 51 only)
    21: ("Buy for \\0?", "F\u00fcr \\0 kaufen?"),   # \0 cost, \1 name, \2 description
    22: ("Confirm", "Best\u00e4tigen"),
    23: ("Welcome\\0!", "Willkommen\\0!"),          # \0 = " " + player name
    25: ("Full version", "Vollversion"),
    26: ("Full version: \\0", "Vollversion: \\0"),
    27: ("Friend request", "Freundschaftsanfrage"),   # online: a player asks to be a friend
    28: ("Quick race", "Schnelles Rennen"),
    29: ("Choose your car", "W\u00e4hle dein Auto"),
    30: ("Bonus items", "Bonus-Items"),
    32: ("Race items", "Renn-Items"),
    34: ("Car", "Auto"),
    35: ("Career", "Karriere"),
    37: ("Options", "Optionen"),
    38: ("Help||Choose a race in the main menu.|Version \\0",
         "Hilfe||W\u00e4hle ein Rennen im Hauptmen\u00fc.|Version \\0"),   # \0 = version
    41: ("Unknown", "Unbekannt"),
    43: ("Help", "Hilfe"),
    44: ("About||A racing game for touch phones.|Career: win events on the map to earn cash|"
         "and unlock new ones.|Quick race: pick a car and race at once.|Garage: spend your cash on "
         "cars|and upgrades.|Options: sound, music, units, tips|and language.",
         "Info||Ein Rennspiel f\u00fcr Touch-Telefone.|Karriere: gewinne Rennen auf der Karte|"
         "f\u00fcr Geld und neue Rennen.|Schnelles Rennen: Auto w\u00e4hlen und los.|Garage: "
         "Geld f\u00fcr Autos|und Tuning ausgeben.|Optionen: Ton, Musik, Einheiten, Tipps|und "
         "Sprache."),   # drawn before help text 38
    45: ("More games", "Mehr Spiele"),
    46: ("Exit", "Beenden"),
    49: ("Resume game?", "Spiel fortsetzen?"),
    51: ("ABCDEFGHIJKLMNOPQRSTUVWXYZ", "ABCDEFGHIJKLMNOPQRSTUVWXYZ"),  # name-entry letters
    52: ("Price: ", "Preis: "),              # prefix of an event fee or car price
    53: ("Start", "Starten"),
    54: ("Challenge items", "Challenge-Items"),
    57: ("Pick a box", "W\u00e4hle eine Box"),
    60: ("You won: ", "Gewonnen: "),
    61: ("No prize", "Kein Gewinn"),
    63: ("Garage tip", "Garagen-Tipp"),
    65: ("Notice", "Hinweis"),
    66: ("Friend", "Freund"),
    67: ("Request", "Anfrage"),
    68: ("Remove this friend?", "Freund entfernen?"),
    69: ("Accept this request?", "Anfrage annehmen?"),
    70: ("Welcome to online play", "Willkommen online"),
    72: ("Signed in as \\0", "Angemeldet als \\0"),
    73: ("Guest", "Gast"),
    109: ("Not now", "Nicht jetzt"),
    112: ("Please wait", "Bitte warten"),
    113: (".", "."),
    114: ("..", ".."),
    115: ("...", "..."),
    116: ("Please try again later", "Bitte sp\u00e4ter erneut versuchen"),
    117: ("Resume your purchase?", "Kauf fortsetzen?"),
    118: ("Resume the unlock?", "Freischaltung fortsetzen?"),
    120: ("Offer", "Angebot"),
    121: ("Get more cash", "Mehr Geld holen"),
    123: ("Cash packs", "Geldpakete"),
    124: ("Price: \\0", "Preis: \\0"),      # \0 cost, \1 name
    125: ("Could not load data", "Daten nicht geladen"),
    126: ("Could not connect", "Keine Verbindung"),
    127: ("Request failed", "Anfrage fehlgeschlagen"),
    128: ("Request failed", "Anfrage fehlgeschlagen"),
    129: ("Connection failed", "Verbindung fehlgeschlagen"),
    131: ("Network error", "Netzwerkfehler"),
    132: ("Code not accepted", "Code nicht akzeptiert"),
    133: ("Update failed", "Aktualisierung fehlgeschlagen"),
    135: ("Continue where you left off?", "Weiterspielen?"),
    136: ("Sync", "Abgleich"),          # online hub tabs 1-3: rankings, progress sync, profile
    137: ("Rankings", "Rangliste"),
    138: ("Profile", "Profil"),
    139: ("Accept", "Annehmen"),        # online friend requests and rankings
    140: ("Decline", "Ablehnen"),
    141: ("Add friend", "Freund hinzuf\u00fcgen"),
    142: ("Online", "Online"),
    143: ("Friends", "Freunde"),
    144: ("Not available yet", "Noch nicht verf\u00fcgbar"),
    145: ("Request sent", "Anfrage gesendet"),
    146: ("Status: \\0", "Status: \\0"),
    147: ("Request declined", "Anfrage abgelehnt"),
    148: ("Attempts: ", "Versuche: "),
    151: ("Top players", "Top-Spieler"),
    154: ("Play", "Spielen"),
    155: ("Today's challenge", "Heutige Challenge"),
    157: ("No challenge", "Keine Challenge"),
    158: ("Unknown event", "Unbekanntes Rennen"),
    160: ("Subscription", "Abo"),
    161: ("Purchase cancelled", "Kauf abgebrochen"),
    162: ("Subscribe", "Abonnieren"),
    163: ("Purchase successful", "Kauf erfolgreich"),
    165: ("Open store", "Shop \u00f6ffnen"),
    166: ("Subscription active", "Abo aktiv"),
    167: ("Synchronised: \\0/\\1", "Synchronisiert: \\0/\\1"),   # completed/total
    168: ("Nothing to synchronise", "Nichts zu synchronisieren"),
    169: ("Unsubscribe", "Abo beenden"),
    171: ("Code accepted", "Code akzeptiert"),
    172: ("Code not valid", "Code ung\u00fcltig"),
    173: ("Subscription not active", "Abo nicht aktiv"),
    175: ("Please try again", "Bitte erneut versuchen"),
    176: ("\\0:\\1", "\\0:\\1"),           # code check request: \0 code, \1 app id
    177: ("Could not check the code", "Code nicht gepr\u00fcft"),
    182: ("Server error", "Serverfehler"),
    183: ("Enter code", "Code eingeben"),
    184: ("Info: ", "Info: "),
    189: ("Online tip", "Online-Tipp"),
    190: ("Challenge tip", "Challenge-Tipp"),
    191: ("No attempts left", "Keine Versuche mehr"),
    192: ("Challenge", "Challenge"),
    193: ("Bonus items", "Bonus-Items"),
    195: ("Full version", "Vollversion"),
    197: ("Accepted", "Angenommen"),
    198: ("Declined", "Abgelehnt"),
    206: ("Distance", "Strecke"),
    207: ("Status", "Status"),
    211: ("Time limit", "Zeitlimit"),
    212: ("Top speed", "H\u00f6chstgeschw."),
    213: ("Best score", "Bestwert"),
    217: ("Exit the game?", "Spiel beenden?"),
    218: ("Play the tutorial?", "Tutorial spielen?"),
    221: ("Are you sure?", "Bist du sicher?"),
    244: ("Not for sale", "Nicht k\u00e4uflich"),
    247: ("Page", "Seite"),
    260: ("Garage", "Garage"),              # career menus (flowdata 64, 69, 63)
    261: ("Achievements", "Erfolge"),
    262: ("Racer", "Raser"),
    263: ("Cop", "Polizei"),
    270: ("Hint", "Tipp"),
    279: ("Tutorial complete", "Tutorial beendet"),
    280: ("Position race", "Positionsrennen"),     # event types 0..6
    281: ("Lap race", "Rundenrennen"),
    282: ("Rank race", "Platzrennen"),
    283: ("Speed test", "Tempotest"),
    284: ("Time race", "Zeitrennen"),
    285: ("Chase", "Verfolgung"),
    286: ("Score race", "Punkterennen"),
    287: ("Locked", "Gesperrt"),
    288: ("Bronze", "Bronze"),
    289: ("Silver", "Silber"),
    290: ("Gold", "Gold"),
    357: ("Best time", "Bestzeit"),
    358: ("Finish 1st", "1. Platz"),
    359: ("Finish 2nd or better", "2. Platz oder besser"),
    360: ("Finish 3rd or better", "3. Platz oder besser"),
    361: ("\\0 points", "\\0 Punkte"),
    367: ("Rank", "Platz"),
    368: ("Lap \\0/\\1", "Runde \\0/\\1"),        # race HUD (RaceScene)
    369: ("Pos \\0/\\1", "Platz \\0/\\1"),
    370: ("Paused", "Pause"),
    371: ("Resume", "Weiter"),
    372: ("Quit race", "Rennen beenden"),
    373: ("Finish!", "Ziel!"),
    374: ("Time up!", "Zeit um!"),
    375: ("Continue", "Weiter"),
    377: ("Go!", "Los!"),
    378: ("Hold the right side to drive, the left side to brake.|Drag sideways to steer.",
          "Rechte Seite halten: Gas, linke Seite: Bremse.|Zum Lenken zur Seite ziehen."),
    379: ("Busted!", "Geschnappt!"),
    380: ("Score \\0", "Punkte \\0"),
    381: ("Escaped!", "Entkommen!"),
    382: ("Time ", "Zeit "),
    376: ("Top speed", "H\u00f6chstgeschw."),
    399: ("Desert", "W\u00fcste"),               # tracks.bin flag 1
    400: ("Coast", "K\u00fcste"),                # flag 0
    401: ("Forest", "Wald"),                     # flag 2
    402: ("New items available", "Neue Items verf\u00fcgbar"),
    403: ("New car: \\0", "Neues Auto: \\0"),
    404: ("Last free event", "Letztes Gratisrennen"),
    407: ("New career", "Neue Karriere"),
    408: ("km", "km"),
    409: ("mi", "mi"),
    410: ("km/h", "km/h"),
    411: ("mph", "mph"),
    413: ("Day", "Tag"),
    414: ("Night", "Nacht"),
    415: ("Sound", "Ton"),                  # options rows (flowdata state 66)
    416: ("Effects", "Effekte"),
    417: ("Units", "Einheiten"),
    418: ("Tips", "Tipps"),
    419: ("Language", "Sprache"),
    432: ("Back", "Zur\u00fcck"),                   # soft key of the flow screens (flowdata S_BACK)
}

# Shop tiers (MenuScreen sLabelKeys / sSliderKeys): name id, description id.
TIERS = [(102, 103), (94, 95), (104, 105), (96, 97), (98, 99), (100, 101), (80, 81),
         (106, 107), (88, 89), (91, 92), (82, 83), (85, 86)]
for t, (name, desc) in enumerate(TIERS):
    if t < 7:
        STRINGS[name] = ("Bonus pack %d" % (t + 1), "Bonuspaket %d" % (t + 1))
        STRINGS[desc] = ("3 x bonus item %d" % (t + 1), "3 x Bonus-Item %d" % (t + 1))
    elif t == 7:
        STRINGS[name] = ("Challenge attempts", "Challenge-Versuche")
        STRINGS[desc] = ("5 challenge attempts", "5 Challenge-Versuche")
    else:
        STRINGS[name] = ("Cash pack %d" % (t - 7), "Geldpaket %d" % (t - 7))
        STRINGS[desc] = ("Cash for your career", "Geld f\u00fcr deine Karriere")

# Achievements (GameCanvas keyCodesA = names, keyCodesB = descriptions); 305, 322, 329 are the
# imperial descriptions of achievements 8, 16 and 19.
NAMES_A = [354] + list(range(291, 304, 2)) + list(range(306, 319, 2)) + [320] + \
    list(range(323, 328, 2)) + list(range(330, 353, 2))
for i, name in enumerate(NAMES_A):
    desc = name + 1
    STRINGS[name] = ("Achievement %d" % (i + 1), "Erfolg %d" % (i + 1))
    if desc in (304, 321, 328):
        STRINGS[desc] = ("Goal of achievement %d (km/h)" % (i + 1), "Ziel von Erfolg %d (km/h)" % (i + 1))
        STRINGS[desc + 1] = ("Goal of achievement %d (mph)" % (i + 1), "Ziel von Erfolg %d (mph)" % (i + 1))
    else:
        STRINGS[desc] = ("Goal of achievement %d" % (i + 1), "Ziel von Erfolg %d" % (i + 1))

# Car and event names at the ids tools/tabledata.py writes into cars.bin and events.bin.
for c in range(12):
    STRINGS[420 + c] = ("Car %d" % (c + 1), "Auto %d" % (c + 1))
for e in range(24):
    STRINGS[440 + e] = ("Event %d" % (e + 1), "Rennen %d" % (e + 1))
STRINGS[464] = ("Tutorial", "Tutorial")

# Fonts: (rff path, png path, line height, glyph height, colour).
FONTS = [
    ("/0font_numbers.rff", "/0font_numbers.png", 14, 12, 0xFFFFFF),
    ("/0font_numbers1.rff", "/0font_numbers1.png", 14, 12, 0xFFD200),
    ("/0font_shift_large.rff", "/0font_shift_large.png", 20, 16, 0xFFFFFF),
    ("/0font_shift_small2.rff", "/0font_shift_small2.png", 14, 10, 0xFFFFFF),   # normal
    ("/0font_shift_small3.rff", "/0font_shift_small3.png", 14, 10, 0xFFD200),   # highlighted
    ("/0font_shift_small4.rff", "/0font_shift_small4.png", 14, 10, 0x808080),   # disabled
]
CHARS = [c for c in range(33, 127)] + [c for c in range(161, 256)]
SHEET_WIDTH = 256


def utf(text):
    data = text.encode("utf-8")  # Java modified UTF-8 equals UTF-8 for these chars (no NUL)
    return struct.pack(">H", len(data)) + data


def write(path, data):
    with open(os.path.join(OUT, path.lstrip("/")), "wb") as f:
        f.write(data)


def block_path(code, n):
    return "/text_%s_%d" % (code, n)


def write_header():
    data = bytearray(struct.pack(">B", len(LANGUAGES)))
    for lang_id, name, code in LANGUAGES:
        data += struct.pack(">h", lang_id) + utf(name) + struct.pack(">B", len(BLOCKS))
        for n in range(len(BLOCKS)):
            data += utf(block_path(code, n + 1))
    data += struct.pack(">h", len(NEUTRAL))
    for text in NEUTRAL:
        data += utf(text)
    write("/hdr", data)


def write_blocks():
    for index, (_, _, code) in enumerate(LANGUAGES):
        for n, (first, last) in enumerate(BLOCKS):
            data = bytearray(struct.pack(">hh", first, last - first + 1))
            for sid in range(first, last + 1):
                data += utf(STRINGS.get(sid, ("", ""))[index])
            write(block_path(code, n + 1), data)


def glyph_width(ch, height):
    c = chr(ch)
    if c in "iIl.,:;'!|`\u00a1\u00a6\u00b7":
        return max(1, round(height * 0.2))
    if c in "fjrt()[]{}\"":
        return round(height * 0.4)
    if c in "MWmw@%\u00c6\u00e6":
        return round(height * 0.8)
    return round(height * 0.6)


def png(width, height, rgb):
    row = b"\x00" + bytes([(rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255]) * width
    raw = row * height

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + \
            struct.pack(">I", zlib.crc32(kind + body) & 0xffffffff)
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0)) + \
        chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b"")


def write_fonts():
    for rff, sheet, line, height, colour in FONTS:
        glyphs = []
        x = y = 0
        for ch in CHARS:
            w = glyph_width(ch, height)
            if x + w > SHEET_WIDTH:
                x = 0
                y += height + 1
            glyphs.append((ch, x, y, w))
            x += w + 1
        data = bytearray(struct.pack(">hhhhh", line, height, 1, round(height * 0.4), len(glyphs)))
        for ch, gx, gy, w in glyphs:
            data += struct.pack(">HhhB", ch, gx, gy, w)
        write(rff, data)
        write(sheet, png(SHEET_WIDTH, y + height, colour))


if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    write_header()
    write_blocks()
    write_fonts()
