#!/usr/bin/env python3
# Generates the game's binary resources into src/main/resources/:
# placeholder art (plain coloured PNG rectangles), silent MIDI sounds,
# sprite data (rect/line primitives with anchors) and the track file (id 0x10000).
# Each file is named by its resource id in lowercase hex. Run from the repo root.
import os
import struct
import zlib

OUT = os.path.join('src', 'main', 'resources')
written = []


def save(rid, data):
    with open(os.path.join(OUT, '%x' % rid), 'wb') as f:
        f.write(data)
    written.append('%x' % rid)


# ---------------------------------------------------------------- PNG images
def png(w, h, rgb, border=True):
    dark = tuple(c * 2 // 3 for c in rgb)
    raw = b''
    for y in range(h):
        row = b'\x00'
        for x in range(w):
            edge = border and (x in (0, w - 1) or y in (0, h - 1))
            row += bytes(dark if edge else rgb)
        raw += row
    return sheet_png(w, h, raw)


def sheet_png(w, h, raw):
    def chunk(tag, data):
        c = tag + data
        return struct.pack('>I', len(data)) + c + struct.pack('>I', zlib.crc32(c) & 0xffffffff)
    ihdr = struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', ihdr)
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def tiles_png(c1, c2, size=46):
    # two size x size tiles side by side, each with a darker 1-px border
    raw = b''
    for y in range(size):
        row = b'\x00'
        for x in range(size * 2):
            c = c1 if x < size else c2
            lx = x % size
            if lx in (0, size - 1) or y in (0, size - 1):
                c = tuple(v * 2 // 3 for v in c)
            row += bytes(c)
        raw += row
    return sheet_png(size * 2, size, raw)


IMAGES = {
    0x30000: (140, 80, (70, 90, 130)), 0x20000: (140, 80, (110, 80, 70)),
    0x10001: (100, 40, (150, 130, 70)),
    0x30003: (24, 24, (90, 140, 90)), 0x30004: (24, 24, (140, 90, 90)),
    0x30005: (24, 24, (90, 90, 140)),
    0x50004: (40, 20, (130, 110, 150)), 0x50002: (16, 16, (160, 140, 80)),
    0x160001: (32, 32, (60, 80, 100)),
    0x60033: (46, 46, (110, 100, 80)), 0x60038: (46, 46, (90, 110, 100)),
    0x70004: (46, 46, (100, 90, 120)),
    0x60014: (46, 8, (150, 150, 110)), 0x60016: (46, 8, (110, 140, 150)),
}
TILESHEETS = {
    0x150005: ((120, 90, 60), (70, 110, 70)), 0x150007: ((100, 100, 130), (140, 120, 80)),
    0x140005: ((90, 120, 120), (130, 80, 90)), 0x140007: ((110, 110, 70), (70, 90, 130)),
    0x140009: ((130, 100, 120), (90, 130, 90)), 0x14000b: ((80, 100, 80), (140, 110, 110)),
    0x14000d: ((120, 120, 120), (80, 80, 110)), 0x150001: ((100, 80, 60), (110, 140, 130)),
    0x150003: ((140, 130, 100), (80, 110, 140)),
}


# ---------------------------------------------------------------- sounds
def silent_midi():
    track = (b'\x00\xff\x51\x03\x07\xa1\x20'   # tempo 500000 us / beat
             b'\x00\x90\x3c\x00'               # note on, velocity 0
             b'\x60\x80\x3c\x00'               # one beat later: note off
             b'\x00\xff\x2f\x00')              # end of track
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


# ---------------------------------------------------------------- sprites
def s16(v):
    v &= 0xffff
    return v - 0x10000 if v >= 0x8000 else v


def R(rgb, x, y, w, h):
    return (0, rgb, x, y, w, h)


def L(rgb, x1, y1, x2, y2):
    return (1, rgb, x1, y1, x2, y2)


def anchors(*special, default=(0, 0, 4, 4)):
    a = {i: default for i in range(4)}
    a.update(dict(special))
    return [(i,) + tuple(a[i]) for i in range(4)]


A4 = anchors()


def sprite(frames, w, h, px, py):
    v = [len(frames), w, h, px, py, 100]
    for dur, anc, prims in frames:
        v += [dur, len(anc)]
        for an in anc:
            v += list(an)
        v.append(len(prims))
        for t, rgb, a, b, c, d in prims:
            v += [t, rgb >> 16, s16(rgb), a, b, c, d]
    return struct.pack('>%dh' % len(v), *[s16(x) for x in v])


SEGS = ['abcdef', 'bc', 'abged', 'abgcd', 'fgbc', 'afgcd', 'afgedc', 'abc', 'abcdefg', 'abcdfg']


def seg_rects(segs, w, h, rgb):
    t = 2 if w >= 8 else 1
    m = (h - t) // 2
    r = {'a': (0, 0, w, t), 'b': (w - t, 0, t, m + t), 'c': (w - t, m, t, h - m),
         'd': (0, h - t, w, t), 'e': (0, m, t, h - m), 'f': (0, 0, t, m + t), 'g': (0, m, w, t)}
    return [R(rgb, *r[s]) for s in segs]


def digit_sprite(w, h, rgb, signs):
    fr = [(100, A4, seg_rects(s, w, h, rgb)) for s in SEGS]
    t = 2 if w >= 8 else 1
    m = (h - t) // 2
    if signs:
        fr.append((100, A4, []))
        fr.append((100, A4, [R(rgb, 0, m, w, t), R(rgb, (w - t) // 2, m - w // 2 + 1, t, w - 2)]))
        fr.append((100, A4, [R(rgb, 0, m, w, t)]))
    else:
        fr.append((100, A4, [R(rgb, i * w // 4, i * h // 4 + 1, 2, 2) for i in range(4)]
                   + [R(rgb, w - 2 - i * w // 4, i * h // 4 + 1, 2, 2) for i in range(4)]))
    return fr


def stick(rgb, dx, arm):
    return [L(rgb, 12 + dx, 6, 12 + dx, 0), L(rgb, 12 + dx, 6, 12, 26),
            L(rgb, 12, 26, 8, 39), L(rgb, 12, 26, 16, 39),
            L(rgb, 12 + dx // 2, 14, 5, 14 - arm), L(rgb, 12 + dx // 2, 14, 19, 14 - arm)]


def player(rgb):
    fr = []
    for i in range(11):
        dx = (i - 5) * 2
        fr.append((100, anchors(*[(k, (0, -20, 4, 4)) for k in range(4)]),
                   [R(rgb, 10 + dx, 0, 5, 6), L(rgb, 12 + dx, 6, 12, 26), R(rgb, 11 + dx // 2, 8, 3, 16),
                    L(rgb, 12, 26, 8, 39), L(rgb, 12, 26, 16, 39)]))
    return fr


def platform(rgb, detail):
    return [(120, anchors((0, (0, -30, 4, 4))),
             [R(rgb, 0, 10, 80, 20), R(detail, 10 + f * 25, 14, 8, 6)]) for f in range(3)]


def simple(n, prims_fn, dur=100, anc=A4):
    return [(dur, anc, prims_fn(f)) for f in range(n)]


WHITE, YELLOW, LBLUE, ORANGE, GREY, GREEN = 0xffffff, 0xffff40, 0xa0d0ff, 0xff9020, 0x606060, 0x40c040
SPRITES = {
    0x17001e: (digit_sprite(8, 12, WHITE, True), 8, 12, 0, 0),
    0xa000b: (digit_sprite(6, 9, YELLOW, True), 6, 9, 0, 0),
    0xa0018: (digit_sprite(8, 12, YELLOW, False), 8, 12, 4, 6),
    0xa0019: (simple(4, lambda f: stick(LBLUE, 0, f * 3 - 4), 120), 24, 40, 12, 40),
    0xa001a: (simple(4, lambda f: [R(0xfff0a0, 12 - 4 * f, 12 - 4 * f, 6 + 8 * f, 6 + 8 * f)], 80), 30, 30, 15, 15),
    0x70006: ([(150, [(0, 0, 0, 4, 4)] if f in (2, 5, 8) else [],
                [R(0x507050, 0, 30 - 8 - f, 30, 8 + f), R(0x608060, 30, 30 - 14 + f, 30, 14 - f)])
               for f in range(9)], 60, 30, 0, 0),
    0x90006: ([(100, anchors((0, (40, 0, 0, 46)), (1, (-40, 0, 0, 46))),
                [R(0x505a70, 0, 0, 30, 46), R(0x5a6478, 30, 0, 20, 46), R(0x505a70, 50, 0, 30, 46)])],
              80, 46, 40, 0),
    0xa0006: ([(100, anchors((2, (-25, -8, 2, 2)), (3, (25, -8, 2, 2))),
                [R(0x806040, 0, 6, 60, 10), L(0x403020, 5, 2, 55, 2)])], 60, 20, 30, 10),
    0xa0008: (simple(2, lambda f: [L(WHITE, 1, 0, 1, 19), R(0xe04040 if f else 0xf0f0f0, 2, 1, 9, 6 + f)], 200),
              12, 20, 6, 20),
    0x110010: ([(100, A4, [R(GREY, 0, 4, 120, 8)])], 120, 12, 60, 0),
    0x110016: ([(100, A4, [R(GREEN, 0, 4, 120, 8)])], 120, 12, 60, 0),
    0x110017: ([(100, anchors((0, (-60, 4, 120, 8)), (1, (-30, 18, 0, 0)), (2, (-84, 2, 12, 12)),
                              (3, (-70, 2, 0, 0))),
                 [L(WHITE, 0, 4, 119, 4), L(WHITE, 119, 4, 119, 11), L(WHITE, 119, 11, 0, 11),
                  L(WHITE, 0, 11, 0, 4)])], 120, 12, 60, 0),
    0x170034: ([(100, A4, [R(ORANGE, 0, 0, 12, 12)])], 12, 12, 0, 0),
    0x170039: (simple(4, lambda f: [R(ORANGE, 5, 4 - f, 2, 6), R(ORANGE, 3, 6 - f, 6, 2)], 100), 12, 12, 6, 12),
}
PLAYER_COLOURS = [0xd04040, 0x4070d0, 0x40a040, 0xd0a030, 0xa040c0, 0x30b0b0, 0xe07030]
for pid, col in zip([0x60004, 0x6000b, 0x6000c, 0x6000d, 0x6000e, 0x6000f, 0x60010], PLAYER_COLOURS):
    SPRITES[pid] = (player(col), 24, 40, 12, 40)
for pid in (0x60011, 0x60012, 0x60013):
    SPRITES[pid] = ([(200, A4, [L(0xc03030, 8, 32, 16, 39), L(0xc03030, 16, 32, 8, 39)]),
                     (200, A4, [L(0xc03030, 2, 32, 10, 39), L(0xc03030, 10, 32, 2, 39),
                                L(0xc03030, 14, 32, 22, 39), L(0xc03030, 22, 32, 14, 39)])], 24, 40, 12, 40)
for pid, col in zip((0x60018, 0x6001e, 0x60027), (0xa09070, 0x8090a0, 0x90a080)):
    SPRITES[pid] = (simple(4, lambda f, c=col: [R(c, 14 - 4 * f, 8 - f, 4 + 2 * f, 4),
                                                 R(c, 22 + 4 * f, 8 - f, 4 + 2 * f, 4)], 80), 40, 12, 20, 12)
for i, pid in enumerate((0x170037, 0x170038, 0x17002a, 0x170033, 0x170036)):
    col = (0xff8020, 0xffc020, 0x20c0ff, 0xff40a0, 0x80ff40)[i]
    SPRITES[pid] = (simple(4, lambda f, c=col: [R(c, 11 - 3 * f, 14 - 3 * f, 8 + 6 * f, 6)], 80), 30, 20, 15, 20)
for i, pid in enumerate((0x60030, 0x60032, 0x60035, 0x60037, 0x70001, 0x70003)):
    SPRITES[pid] = ([(100, A4, [R(0x605040 + i * 0x0a0a0a, 0, 0, 20, 46)])], 20, 46, 0, 0)
for pid in (0x9000d, 0x90007):
    SPRITES[pid] = (simple(2, lambda f: [R(LBLUE, 0, f, 2, 8 - f)], 100), 2, 8, 1, 4)
for i, pid in enumerate((0x90041, 0x90047, 0x90048, 0xa0001)):
    col = (0x404850, 0x484048, 0x404840, 0x484840)[i]
    SPRITES[pid] = (simple(3, lambda f, c=col: [R(c, 10 + 10 * f, 6, 60 - 20 * f, 8)], 80), 80, 20, 40, 30)
for pid in (0xa0002, 0xa0005):
    SPRITES[pid] = ([(120, anchors((1, (-6, 0, 2, 2)), (2, (6, 0, 2, 2))),
                      [R(0x707070, 2, 2, 12, 12), L(0xc0c0c0, 2 + 12 * f, 2, 14 - 12 * f, 14)])
                     for f in range(2)], 16, 16, 8, 8)
for pid, col in ((0x11000b, 0x40ff40), (0x120008, 0xff4040)):
    SPRITES[pid] = (simple(4, lambda f, c=col: [R(c if f % 2 == 0 else 0x303030, 0, 0, 6, 16 - 2 * f)], 150),
                    6, 16, 3, 0)
KINDS = [((0x50020, 0x50013, 0x9002d, 0x90040), 0x8a6a4a),
         ((0x50006, 0x50021, 0x90016, 0x9002c), 0x4a6a8a),
         ((0x13000b, 0xa001f), 0x6a8a4a),
         ((0xa0023, 0xb0003, 0x90015, 0x9000e), 0x8a4a6a)]
for ids, col in KINDS:
    for j, pid in enumerate(ids):
        SPRITES[pid] = (platform(col, 0xd0d0a0 - j * 0x202000), 80, 40, 40, 40)


# ---------------------------------------------------------------- track file
EV_TYPES = [1, 3, 0, 2]
# The hint each event type shows (hint index 0..8 = texts 94, 95, -2, 96 ... 101): hint only
# "Keep swinging!", speed-up "Speed up!", rain "Rain!", wider swing "Steady now!".
HINTS = {1: 1, 3: 3, 0: 0, 2: 4}


def event(typ, seg, n):
    if typ == 1:
        return (1, HINTS[1], 0, seg, 0, 0)
    if typ == 3:
        return (3, HINTS[3], 0, seg, 110 + n % 16, 105 + n % 11)  # kept below 128 (signed byte)
    if typ == 0:
        return (0, HINTS[0], 0, seg, n % 2, 0)
    return (2, HINTS[2], 0, seg, 80 + n % 16, 0)


def track_block(limit, segs, levels):
    b = struct.pack('>BbbbHHHb', 0, 20, 30, 40, 100, 100, limit, len(segs))
    for s in segs:
        b += struct.pack('>bbbb', *s)
    for evs in levels:
        b += struct.pack('>B', len(evs))
        for e in evs:
            b += struct.pack('>bbbbbb', *e)
    return b


def career(k):
    n = 10 + 2 * k
    mid = n // 2
    segs = []
    for s in range(n):
        kind = (0, 1, 0, 0, 1, 1, 0, 1)[s % 8]
        if s == 3:
            kind = 3
        if k >= 2 and s == mid:
            kind = 2
        if s == mid + 1:
            kind += 10
        tile = 1 if s % 3 == 1 else 0
        segs.append((0, 0, 64, 0) if s == n - 1 else (tile, kind, 64, 0))
    levels = []
    for d in range(3):
        if k == 0 and d == 0:
            levels.append([])
            continue
        idx = [1 + d, 3 + d, n - 2 - d][:2 + (k + d) % 2]
        levels.append([event(EV_TYPES[(k + d + i) % 4], sg, 7 * k + 3 * d + i) for i, sg in enumerate(idx)])
    return track_block(60 + 10 * k, segs, levels)


def endless():
    pat = (0, 1, 1, 0, 1, 0, 0, 1, 0, 1, 1, 1, 0, 0, 1, 0, 1)
    segs = []
    for s in range(100):
        kind = pat[s % len(pat)] + (10 if s and s % 9 == 0 else 0)
        segs.append((2, kind, 29 if s == 0 else 64, 0))
    ev = [(t, HINTS[t], 0, seg, a, b) for t, seg, a, b in
          ((1, 3, 0, 0), (3, 12, 120, 110), (1, 20, 0, 0), (0, 25, 1, 0), (2, 40, 90, 0), (3, 60, 120, 110))]
    return track_block(0, segs, [ev, [], []])


def tile_block(rows, width, edge):
    tiles = bytes(1 if edge and x in (0, width - 1) else 0 for _ in range(rows) for x in range(width))
    return struct.pack('>BB', rows, width) + tiles


def track_file():
    data = struct.pack('>Bi', 46, 0)
    for t in range(46):
        if t < 4:
            data += tile_block(*[(3, 11, 1), (4, 11, 1), (2, 13, 0), (4, 13, 0)][t])
        else:
            data += b'\x00\x00'
        if t < 38:
            data += struct.pack('>H', 0)
        else:
            data += struct.pack('>H', 1) + (endless() if t == 45 else career(t - 38))
    return data


def main():
    os.makedirs(OUT, exist_ok=True)
    for rid, (w, h, rgb) in IMAGES.items():
        save(rid, png(w, h, rgb))
    for rid, (c1, c2) in TILESHEETS.items():
        save(rid, tiles_png(c1, c2))
    for rid in (0x30008, 0x40000, 0x40001, 0x40002):
        save(rid, silent_midi())
    for rid, (frames, w, h, px, py) in SPRITES.items():
        save(rid, sprite(frames, w, h, px, py))
    save(0x10000, track_file())
    print('gendata: wrote %d files to %s' % (len(written), OUT))


if __name__ == '__main__':
    main()
