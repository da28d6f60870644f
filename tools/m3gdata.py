#!/usr/bin/env python3
"""Writes the placeholder .m3g models (JSR-184 file format, uncompressed sections).

Every .m3g path in ResourceTable.java gets a file in src/main/resources:
texture_*.m3g one 1x1 grey RGB Image2D; objects.m3g a World with the Groups the game looks up
(1293, 1282 and, for car i, 2000+10*i+1..3); animrig_car.m3g a Group with child Groups 12 and
13; coastal/desert/forest.m3g a Group with a child Group per track (SEGMENTS); every other file
one empty Group. Object index 0 is null and 1 the header, so the first
real object is 2.
"""
import os
import re
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
IDENTIFIER = b'\xabJSR184\xbb\r\n\x1a\n'
CARS = 12
# region scenes: a child Group per track, user ID = the track's segment file id (tracks.bin id)
SEGMENTS = {'coastal.m3g': range(39, 44), 'desert.m3g': range(47, 52), 'forest.m3g': range(58, 64)}


def object3d(user_id):
    return struct.pack('<III', user_id, 0, 0)  # no animation tracks, no user parameters


def group(user_id, children=()):
    # Transformable: no component, no general transform. Node: rendering and picking on,
    # alpha 255, scope -1, no alignment.
    data = object3d(user_id) + b'\0\0' + b'\1\1\xff' + struct.pack('<i', -1) + b'\0'
    return 9, data + struct.pack('<I', len(children)) + b''.join(struct.pack('<I', c) for c in children)


def world(children):
    data = group(0, children)[1]
    return 22, data + struct.pack('<II', 0, 0)  # no active camera, no background


def grey_image():
    # format RGB (99), immutable, 1x1, empty palette, then 3 pixel bytes
    return 10, object3d(0) + struct.pack('<B?IIII', 99, False, 1, 1, 0, 3) + b'\x80\x80\x80'


def section(objects):
    body = b''.join(struct.pack('<BI', kind, len(data)) + data for kind, data in objects)
    head = struct.pack('<BII', 0, len(body) + 13, len(body))
    return head + body + struct.pack('<I', zlib.adler32(head + body))


def m3g_file(objects):
    """objects are (type, data) in file order; references to them count from 2."""
    def header(size):
        # version 1.0, no external references, total file size, content size, empty authoring
        return section([(0, struct.pack('<BB?II', 1, 0, False, size, size) + b'\0')])
    rest = section(objects)
    size = len(IDENTIFIER) + len(header(0)) + len(rest)
    return IDENTIFIER + header(size) + rest


def contents(name):
    if name.startswith('texture_'):
        return [grey_image()]
    if name == 'objects.m3g':
        ids = [1293, 1282] + [2000 + 10 * car + part for car in range(CARS) for part in (1, 2, 3)]
        return [group(i) for i in ids] + [world(range(2, 2 + len(ids)))]
    if name == 'animrig_car.m3g':
        return [group(12), group(13), group(0, [2, 3])]
    if name in SEGMENTS:
        ids = SEGMENTS[name]
        return [group(i) for i in ids] + [group(0, range(2, 2 + len(ids)))]
    return [group(0)]


def main():
    with open(os.path.join(ROOT, 'src/main/java/unnamed/ResourceTable.java')) as f:
        names = re.findall(r'"/([^"/]+\.m3g)"', f.read())
    out = os.path.join(ROOT, 'src/main/resources')
    os.makedirs(out, exist_ok=True)
    for name in names:
        with open(os.path.join(out, name), 'wb') as f:
            f.write(m3g_file(contents(name)))
    print('wrote %d .m3g files to %s' % (len(names), os.path.normpath(out)))


if __name__ == '__main__':
    main()
