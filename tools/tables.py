#!/usr/bin/env python3
"""Writes the data resources the game reads as tables (standard library only).

  sintab.bin           quarter sine wave for initSinTable
  atan.bin             octant pairs, increment bit stream and equal-magnitude block for
                       fillAtanTable / atan2
  pooltable.bin        3D table model for drawModel
  tc0.bin .. tc3.bin   face colours of that model for table styles 0..3
  chal.bin             the 21 challenge layouts for loadLevel

All multi-byte values are little-endian. The int and short loaders (loadInts, loadShorts)
repeat stale bytes after a short read, so every file is padded with zeros to exactly the
size the code asks for.

Run: python3 tools/tables.py   (writes into src/main/resources)
"""
import math
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(name, data, size):
    """Writes data padded with zeros to exactly size bytes (the size the code loads)."""
    assert len(data) <= size, (name, len(data), size)
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data + bytes(size - len(data)))


def ints(values):
    return struct.pack('<%di' % len(values), *values)


# ---------------------------------------------------------------------------------------------
# sintab.bin: 128 unsigned 16-bit values q[k] = 65536*sin(2*pi*k/512). initSinTable builds
# sin[k] = q[k], sin[128] = 65536 (not stored), sin[256-k] = q[k], sin[256+j] = -sin[j].
# Amplitude 65536 = 1.0 in 16.16: the shot velocity is sin*power, and
# sin*size >> 16 is used as a plain length.

def sintab():
    return struct.pack('<128H', *[round(65536 * math.sin(2 * math.pi * k / 512)) for k in range(128)])


# ---------------------------------------------------------------------------------------------
# atan.bin: 32 shorts. atan2(a, b) returns t in 0..511 with sin t ~ a and cos t ~ b.
# Index = (small << 7) / large + flags, flags 0x200 (a < 0), 0x100 (b < 0), 0x80 (|a| > |b|,
# swapped), so block = 4*(a<0) + 2*(b<0) + swapped, entry k in [k/128, (k+1)/128).
#   shorts 0..15   (start, step) of blocks 0..7; entry k = start + step * phi(k), masked to 9 bits
#   shorts 16..23  128 increment bits, MSB first: bit j = phi(j+1) - phi(j)
#   shorts 24..31  results for |a| == |b|, read at 1024 + (flags >> 7) (flags>>7 = 0, 2, 4, 6)
# phi(k) is atan of the middle of the ratio interval, in 512ths of a turn.

def atan():
    phi = [round(256 / math.pi * math.atan((k + 0.5) / 128)) for k in range(128)]
    bits = [phi[j + 1] - phi[j] for j in range(127)] + [0]
    assert set(bits) <= {0, 1} and phi[0] == 0
    words = [int(''.join(map(str, bits[16 * w:16 * w + 16])), 2) for w in range(8)]
    pairs = [(0, 1), (128, -1), (256, -1), (128, 1), (0, -1), (384, 1), (256, 1), (384, -1)]
    flat = [v & 0xffff for p in pairs for v in p]
    equal = [64, 0, 192, 0, 448, 0, 320, 0]       # (+,+) 45 deg, (+,-) 135, (-,+) 315, (-,-) 225
    return struct.pack('<32H', *(flat + words + equal))


# ---------------------------------------------------------------------------------------------
# pooltable.bin: ints [H, Vo, Fo, Co], [H] = vertex count, [H+1] = face count, vertex triples at
# Vo, face records at Fo (face 0: 5 ints, never culled, drawn first; then [0,a,b,c] triangles or
# [1,a,b,c,d] quads), one 0xRRGGBB colour per face at Co. Vertex references are 3*i.
# Units are ball units: x across (cushion noses at +-100), y along (+-200, +y = rack end), z up,
# bed at z 0. Faces are listed counter-clockwise seen from their visible side (drawModel culls
# the others) and are painted in file order: bed, pocket holes, cushion noses, cushion tops,
# rail tops, outer skirts.

RAIL_IN, RAIL_OUT = 8, 22      # rail top from nose+8 to nose+22 (x 108..122, y 208..222)
NOSE_H, TOP_H, SKIRT = 5, 6, -18


def model():
    verts, faces = [], []

    def quad(pts, normal, part):
        a, b, c = pts[:3]
        u = [b[i] - a[i] for i in range(3)]
        v = [c[i] - b[i] for i in range(3)]
        n = (u[1] * v[2] - u[2] * v[1], u[2] * v[0] - u[0] * v[2], u[0] * v[1] - u[1] * v[0])
        if sum(n[i] * normal[i] for i in range(3)) < 0:
            pts = pts[::-1]
        ids = []
        for p in pts:
            if p not in verts:
                verts.append(p)
            ids.append(verts.index(p))
        faces.append((ids, part))

    up = (0, 0, 1)
    # Bed: the playing area is x +-100, y +-200; the cloth runs on under the cushions and rails
    # to the outer edge, so the open ends of the cushions show cloth, not the background.
    quad([(-122, -222, 0), (122, -222, 0), (122, 222, 0), (-122, 222, 0)], up, 'bed')
    # Pocket holes, drawn over the bed and later partly covered by cushions and rails. A ball
    # drops at |x| > 88 and |y| > 188 (corners) or |x| > 94 and |y| < 9 (middle pockets).
    for sx in (-1, 1):
        for y0, y1 in ((189, 222), (-10, 10), (-222, -189)):
            x0, x1 = (89, 122) if y0 != -10 else (91, 122)
            quad([(sx * x0, y0, 0), (sx * x1, y0, 0), (sx * x1, y1, 0), (sx * x0, y1, 0)], up, 'hole')
    # Cushions: 4 long segments (x = +-100, y 10..189) and 2 short ones (y = +-200, x -89..89).
    segs = [((sx, 0), (sx * 100, a), (sx * 100, b)) for sx in (-1, 1) for a, b in ((10, 189), (-189, -10))]
    segs += [((0, sy), (-89, sy * 200), (89, sy * 200)) for sy in (-1, 1)]
    for (nx, ny), p, q in segs:                      # nose: vertical, facing the bed
        quad([p + (0,), q + (0,), q + (NOSE_H,), p + (NOSE_H,)], (-nx, -ny, 0), 'nose')
    for (nx, ny), p, q in segs:                      # top: slopes up to the rail
        b = lambda r: (r[0] + nx * RAIL_IN, r[1] + ny * RAIL_IN, TOP_H)
        quad([p + (NOSE_H,), q + (NOSE_H,), b(q), b(p)], up, 'top')
    # Mitred rail tops and outer skirts, one per side.
    for sx, sy in ((1, 0), (0, 1), (-1, 0), (0, -1)):
        def corner(k, d):                            # k = +-1 along the side, d = offset out
            if sx:
                return (sx * (100 + d), k * (200 + d))
            return (k * (100 + d), sy * (200 + d))
        inner = [corner(k, RAIL_IN) + (TOP_H,) for k in (-1, 1)]
        outer = [corner(k, RAIL_OUT) + (TOP_H,) for k in (-1, 1)]
        quad(inner + outer[::-1], up, 'rail')
    for sx, sy in ((1, 0), (0, 1), (-1, 0), (0, -1)):
        e = [(sx * 122 or k * 122, sy * 222 or k * 222) for k in (-1, 1)]
        quad([e[0] + (TOP_H,), e[1] + (TOP_H,), e[1] + (SKIRT,), e[0] + (SKIRT,)], (sx, sy, 0), 'skirt')
    return verts, faces


CLOTH = [0x00A080, 0x3070A0, 0x9070A0, 0xC00000]       # clothColors, table styles 0..3


def shade(rgb, f):
    return sum(min(255, int(((rgb >> s) & 255) * f)) << s for s in (16, 8, 0))


def colours(faces, style):
    cloth = CLOTH[style]
    pal = {'bed': cloth, 'hole': 0x000000, 'nose': shade(cloth, 0.6), 'top': shade(cloth, 0.8),
           'rail': 0x7A4A20, 'skirt': 0x4A2A10}
    return [pal[part] for _, part in faces]


def pooltable(verts, faces):
    H, Vo = 4, 6
    Fo = Vo + 3 * len(verts)
    recs = []
    for i, (ids, _) in enumerate(faces):
        recs += ([1] if len(ids) == 4 else [0]) + [3 * k for k in ids]
    assert len(faces[0][0]) == 4                     # face 0 is always read as a quad
    Co = Fo + len(recs)
    data = [H, Vo, Fo, Co, len(verts), len(faces)] + [c for v in verts for c in v] + recs
    data += colours(faces, 0)                        # used only if the tcN copy fails
    assert len(faces) <= 120 and len(data) <= 1056
    return ints(data)


# ---------------------------------------------------------------------------------------------
# chal.bin: ints 0..20 = offset of record i; record = count, then count triples
# (x + 100, y + 200, kind), kind 0 = red (group 0), 1 = yellow (group 1), 2 = cue ball (must be
# first), 3 = black. Rules (GameMidlet.java levelRules / levelTargets, copied in GameMidlet.4 as
# dirDeltas / attackThresholds): group g >= 0: every first contact must be a g ball (the black
# once no g ball is left); potting the other colour, the cue ball or an early black fails; the
# level is cleared when no g ball and no black is left. g = 255: only the black may be hit first
# and potted. g = -1: any ball, black last.
# Balls stay within |x| <= 88, |y| <= 186 (outside the pocket zones), centres >= 12.5 apart.

R, Y, C, B = 0, 1, 2, 3
LEVELS = [
    # 0  group 0, 4 shots: two reds near the top corners
    [(0, -100, C), (-66, 160, R), (66, 160, R)],
    # 1  group 255, 3 shots: a straight black into the top right corner
    [(40, 80, C), (70, 165, B), (-30, 120, R), (-50, 40, Y)],
    # 2  group 0, 4 shots: three reds, a yellow in the middle
    [(0, -120, C), (-70, 150, R), (70, 150, R), (0, 170, R), (0, 60, Y)],
    # 3  group 255, 3 shots: black by the bottom left corner, reds around it
    [(0, 20, C), (-72, -160, B), (-40, -170, R), (-80, -120, R), (30, -90, Y)],
    # 4  group 0, 5 shots: three reds in a line, yellows off line
    [(0, -150, C), (-60, 60, R), (60, 60, R), (0, 140, R), (-30, 110, Y), (30, 110, Y)],
    # 5  group 255, 3 shots: black near the right middle pocket
    [(-20, 0, C), (78, 3, B), (60, -40, Y), (60, 45, Y), (20, 90, R)],
    # 6  group 0, 10 shots: five reds and the black, three yellows
    [(0, -60, C), (-70, 150, R), (70, 150, R), (-75, -150, R), (75, -150, R), (0, 100, R),
     (0, 40, B), (-40, 60, Y), (40, 60, Y), (0, 160, Y)],
    # 7  group -1, 12 shots: clear everything, black last
    [(0, -100, C), (-70, 160, R), (70, 160, R), (-70, -160, Y), (70, -160, Y), (-50, 60, R),
     (50, 60, Y), (0, 120, B)],
    # 8  group 0, 12 shots: seven reds, seven yellows and the black scattered
    [(0, -150, C), (-75, 170, R), (75, 170, R), (-75, -170, R), (75, -170, R), (-60, 30, R),
     (60, -30, R), (0, 160, R), (-30, 100, Y), (30, 100, Y), (-40, -80, Y), (40, -80, Y),
     (-60, 120, Y), (60, 120, Y), (0, -40, Y), (0, 60, B)],
    # 9  group 255, 3 shots: black in front of a cluster
    [(0, -40, C), (-60, 150, B), (-45, 175, Y), (-30, 160, R), (-75, 130, Y), (20, 150, R),
     (40, 170, Y)],
    # 10 group 0, 6 shots: four reds on the rails
    [(0, 0, C), (-85, 120, R), (85, -120, R), (-40, 180, R), (40, -180, R), (0, 100, Y),
     (0, -100, Y)],
    # 11 group 0, 12 shots: seven reds, black, yellows in the way
    [(0, -160, C), (-70, 170, R), (70, 170, R), (-80, 80, R), (80, 80, R), (-80, -80, R),
     (80, -80, R), (0, 165, R), (0, 40, B), (-30, 100, Y), (30, 100, Y), (-50, 0, Y),
     (50, 0, Y), (-20, -120, Y)],
    # 12 group 255, 5 shots: a long cut on the black, yellows and reds near its lines
    [(0, -150, C), (-30, 140, B), (-10, 178, Y), (20, 165, R), (-70, 90, R), (30, 110, Y)],
    # 13 group 1, 6 shots: four yellows, reds as obstacles
    [(0, -100, C), (-70, 150, Y), (70, 150, Y), (-60, -160, Y), (60, -160, Y), (0, 80, R),
     (-35, 20, R), (35, 20, R)],
    # 14 group 1, 4 shots: two yellows then the black
    [(0, -120, C), (-70, 160, Y), (72, 30, Y), (0, 100, B), (40, 150, R)],
    # 15 group 0, 5 shots: three reds along the left cushion
    [(40, -20, C), (-84, 150, R), (-84, 60, R), (-84, -150, R), (20, 120, Y), (20, -120, Y)],
    # 16 group 0, 10 shots: six reds and the black
    [(0, -100, C), (-70, 165, R), (70, 165, R), (-70, -165, R), (70, -165, R), (-50, 90, R),
     (50, 90, R), (0, 150, B), (-20, 40, Y), (20, 40, Y), (0, -30, Y)],
    # 17 group 0, 8 shots: five reds, yellows between them
    [(-60, -120, C), (-60, 170, R), (60, 170, R), (0, 100, R), (-80, 60, R), (80, 60, R),
     (-35, 110, Y), (35, 110, Y), (0, 70, Y), (-40, -30, Y), (40, -30, Y)],
    # 18 group 0, 10 shots: six reds and the black around a yellow screen
    [(0, -140, C), (-60, 150, R), (60, 150, R), (-30, 95, R), (30, 95, R), (0, 175, R),
     (-70, -160, R), (0, 130, B), (0, 60, Y), (-65, 60, Y), (65, 60, Y), (-40, 180, Y)],
    # 19 group 1, 15 shots: all fifteen balls spread over the table
    [(0, -100, C), (-70, 165, Y), (70, 165, Y), (-80, 20, Y), (80, -20, Y), (-70, -165, Y),
     (70, -165, Y), (0, 150, Y), (0, 110, B), (-45, 125, R), (45, 125, R), (-40, 50, R),
     (40, 50, R), (-40, -60, R), (40, -120, R), (0, 40, R)],
    # 20 group 1, 12 shots: six yellows and the black, reds guarding
    [(0, -160, C), (-75, 170, Y), (75, 170, Y), (-80, 0, Y), (80, 0, Y), (-60, -160, Y),
     (60, -160, Y), (0, 120, B), (-40, 140, R), (40, 140, R), (0, 60, R), (-30, -60, R),
     (30, -60, R)],
]


def chal():
    data = [0] * len(LEVELS)
    for i, balls in enumerate(LEVELS):
        assert balls[0][2] == C and sum(k == C for *_, k in balls) == 1 and len(balls) <= 16
        for j, (x, y, _) in enumerate(balls):
            assert abs(x) <= 88 and abs(y) <= 186, (i, x, y)
            assert all(math.hypot(x - u, y - v) >= 12.5 for u, v, _ in balls[:j]), (i, x, y)
        data[i] = len(data)
        data += [len(balls)] + [v for x, y, k in balls for v in (x + 100, y + 200, k)]
    return ints(data)


def main():
    os.makedirs(OUT, exist_ok=True)
    write('sintab.bin', sintab(), 256)
    write('atan.bin', atan(), 64)
    verts, faces = model()
    write('pooltable.bin', pooltable(verts, faces), 4224)
    for style in range(4):
        write('tc%d.bin' % style, ints(colours(faces, style)), 480)
    write('chal.bin', chal(), 2748)
    print('%d vertices, %d faces' % (len(verts), len(faces)))


if __name__ == '__main__':
    main()
