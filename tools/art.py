#!/usr/bin/env python3
"""Placeholder art, frame records and sounds for Pool2 (standard library only).

Writes into src/main/resources/ (the jar root):
  * every PNG the game and the menu load (flat colours, sizes implied by the drawing code),
  * the ball / shadow sheets with their palette patch files (solidpal, stripepal, shadpals),
    each PNG padded with a tEXt chunk to the exact byte count createPatchedImage decodes,
  * the frame-record files ([w, h, srcX, srcY] per frame, one byte each),
  * short WAV sound effects and a tiny type-0 MIDI tune.
Fonts, menu_*.bin, sintab/atan/pooltable/tc*/chal.bin are made elsewhere.
Run: python3 tools/art.py
"""
import math
import os
import struct
import wave
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
LANGS = ('en', 'fr', 'de', 'it', 'es')
CLEAR = (0, 0, 0, 0)  # palette entry 0 of most images: fully transparent


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def rgb(c):
    return (c >> 16 & 255, c >> 8 & 255, c & 255)


def shade(col, f):
    return tuple(min(255, int(v * f)) for v in col[:3])


# ---------------------------------------------------------------- PNG writer

def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def plte_block(pal):
    """PLTE payload + its CRC: the bytes createPatchedImage copies over the PNG."""
    data = b''.join(bytes(c[:3]) for c in pal)
    return data + struct.pack('>I', zlib.crc32(b'PLTE' + data))


def encode_png(w, h, px, pal, size=None):
    """Indexed PNG (colour type 3). PLTE directly follows IHDR, so its data is at offset 41.
    pal entries are (r, g, b) or (r, g, b, a); alpha goes into tRNS. With size, a tEXt chunk
    before IEND pads the file to exactly size bytes."""
    depth = next(d for d in (1, 2, 4, 8) if len(pal) <= 1 << d)
    per = 8 // depth
    rows = []
    for r in px:
        b = bytearray((w * depth + 7) // 8)
        for x, v in enumerate(r):
            b[x // per] |= v << (8 - depth - x % per * depth)
        rows.append(bytes(b))
    best = None
    for filt in (0, 1, 2):  # none, sub, up (same filter for every row; smallest result wins)
        raw, prev = bytearray(), bytes(len(rows[0]))
        for r in rows:
            if filt == 1:
                r2 = bytes((r[i] - (r[i - 1] if i else 0)) & 255 for i in range(len(r)))
            elif filt == 2:
                r2 = bytes((a - p) & 255 for a, p in zip(r, prev))
            else:
                r2 = r
            raw += bytes([filt]) + r2
            prev = r
        for strat in (zlib.Z_DEFAULT_STRATEGY, zlib.Z_FILTERED, zlib.Z_RLE):
            z = zlib.compressobj(9, zlib.DEFLATED, 15, 9, strat)
            data = z.compress(bytes(raw)) + z.flush()
            if best is None or len(data) < len(best):
                best = data
    out = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, depth, 3, 0, 0, 0))
    out += chunk(b'PLTE', plte_block(pal)[:-4])
    alpha = [c[3] if len(c) > 3 else 255 for c in pal]
    while alpha and alpha[-1] == 255:
        alpha.pop()
    if alpha:
        out += chunk(b'tRNS', bytes(alpha))
    out += chunk(b'IDAT', best)
    end = chunk(b'IEND', b'')
    if size is not None:
        pad = size - len(out) - len(end) - 12 - 8  # 12 chunk overhead, 8 = b'Comment\0'
        assert pad >= 0, 'PNG too large for %d bytes (%d over)' % (size, -pad)
        out += chunk(b'tEXt', b'Comment\0' + b'.' * pad)
    out += end
    assert size is None or len(out) == size
    return out


class Img:
    """A palette image; px[y][x] holds palette indexes."""

    def __init__(self, w, h, pal, bg=0):
        self.w, self.h, self.pal = w, h, list(pal)
        self.px = [[bg] * w for _ in range(h)]

    def rect(self, x, y, w, h, c):
        for yy in range(max(y, 0), min(y + h, self.h)):
            for xx in range(max(x, 0), min(x + w, self.w)):
                self.px[yy][xx] = c
        return self

    def frame(self, x, y, w, h, c, t=1):
        """Rectangle outline t px thick."""
        self.rect(x, y, w, t, c).rect(x, y + h - t, w, t, c)
        return self.rect(x, y, t, h, c).rect(x + w - t, y, t, h, c)

    def ellipse(self, x, y, w, h, c):
        for yy in range(h):
            for xx in range(w):
                if ((xx + .5) / w - .5) ** 2 + ((yy + .5) / h - .5) ** 2 <= .25 and \
                        0 <= y + yy < self.h and 0 <= x + xx < self.w:
                    self.px[y + yy][x + xx] = c
        return self

    def tri(self, x, y, w, h, c, up):
        """Isosceles triangle pointing up or down in the box."""
        for yy in range(h):
            k = (yy + 1) if up else (h - yy)
            half = w * k / (2.0 * h)
            self.rect(int(round(x + w / 2.0 - half)), y + yy, max(1, int(round(2 * half))), 1, c)
        return self

    def png(self, size=None):
        return encode_png(self.w, self.h, self.px, self.pal, size)

    def save(self, name, size=None):
        write(name, self.png(size))
        return self


def plain(name, w, h, col, border):
    """A flat placeholder: one colour with a 2-px border."""
    return Img(w, h, [rgb(col), rgb(border)]).frame(0, 0, w, h, 1, 2).save(name)


def records(name, recs):
    """Frame records [w, h, srcX, srcY], one byte each."""
    write(name, bytes(v for r in recs for v in r))


# ---------------------------------------------------------------- match: balls

# ballColors from the code: 0 cue, 1..7 solids, 8 black, 9..15 stripes.
BALL = [0xFFFFFF, 0xFFDD11, 0x33AADD, 0xFF0000, 0xFF66FF, 0xFF7700, 0x00FF33, 0x660022, 0x000000,
        0xFFDD11, 0x33AADD, 0xFF0000, 0x6600AA, 0xFF7700, 0x00AA22, 0x550011]


def ball_palette(c):
    """7 entries: 0 clear, 1 ball colour, 2 rim, 3 highlight, 4 stripe white, 5 its rim, 6 spare."""
    col = rgb(c)
    rim = (80, 80, 80) if sum(col) < 60 else shade(col, .6)
    return [CLEAR, col, rim, (255, 255, 255), (235, 235, 235), (150, 150, 150), (0, 0, 0)]


def draw_ball(img, x0, y0, d, stripe):
    r = d / 2.0
    for yy in range(d):
        for xx in range(d):
            dx, dy = xx + .5 - r, yy + .5 - r
            dist = math.hypot(dx, dy)
            if dist > r:
                continue
            white = stripe and abs(dy) > d * .22
            c = 4 if white else 1
            if d >= 6 and dist > r - 1:
                c = 5 if white else 2
            if d >= 8 and math.hypot(dx + r * .35, dy + r * .35) < max(1.0, d * .1):
                c = 3
            img.px[y0 + yy][x0 + xx] = c


def ball_layout():
    """Shelf packing of d = 32..1 on a 128-wide sheet; returns ({d: (x, y)}, height)."""
    pos, x, y, shelf = {}, 0, 0, 0
    for d in range(32, 0, -1):
        if x + d > 128:
            x, y, shelf = 0, y + shelf, 0
        shelf = shelf or d
        pos[d] = (x, y)
        x += d
    return pos, y + shelf


def balls():
    pos, h = ball_layout()
    # balls.bin: row (32 - d) * 4 = [d, d, srcX, srcY]; only srcX/srcY are read.
    records('balls.bin', [(d, d) + pos[d] for d in range(32, 0, -1)])
    for name, first, count, size in (('solid', 0, 9, 1809), ('stripe', 9, 7, 1894)):
        pals = [ball_palette(BALL[first + k]) for k in range(count)]
        img = Img(128, h, pals[0])
        for d, (x, y) in pos.items():
            draw_ball(img, x, y, d, name == 'stripe')
        img.save(name + '.png', size)
        block = plte_block(pals[0])
        write(name + 'pal.bin', struct.pack('<II', 41, len(block)) +
              b''.join(plte_block(p) for p in pals))


def shadows():
    """13 ellipse sizes (w = 32, 30, .., 10, 9; h = w / 3) on a 96x24 1-bit sheet.
    shadow.bin row (32 - d) * 4 = [clipW, clipH, srcX, srcY] uses the largest w <= d."""
    widths = list(range(32, 9, -2)) + [9]
    img, place, x, y, shelf = Img(96, 24, [CLEAR, (0, 0, 0)]), {}, 0, 0, 0
    for w in widths:
        h = w // 3
        if x + w > 96:
            x, y, shelf = 0, y + shelf, 0
        shelf = shelf or h
        img.ellipse(x, y, w, h, 1)
        place[w] = (w, h, x, y)
        x += w
    recs = [place[max(w for w in widths if w <= d)] for d in range(32, 8, -1)]
    records('shadow.bin', recs + [(0, 0, 0, 0)])
    # Shadow colour per table style = the cloth colour (clothColors) darkened.
    pals = [[CLEAR, shade(rgb(c), .55)] for c in (0x00A080, 0x3070A0, 0x9070A0, 0xC00000)]
    img.pal = pals[0]
    img.save('shadow.png', 288)
    write('shadpals.bin', struct.pack('<II', 41, 10) + b''.join(plte_block(p) for p in pals))


# ---------------------------------------------------------------- match: panels and HUD

def disc_icon(img, x, y, d, col_idx, band_idx=None):
    img.ellipse(x, y, d, d, col_idx)
    if band_idx is not None:  # white caps for a stripe ball
        for yy in range(d):
            if abs(yy + .5 - d / 2.0) > d * .22:
                for xx in range(d):
                    if img.px[y + yy][x + xx]:
                        img.px[y + yy][x + xx] = band_idx


def match_art():
    walls = {'wall_side': 0x806040, 'wall_corner': 0x604830, 'wall_brick': 0xA04830,
             'wall_window': 0x7088A0}
    for name, col in walls.items():
        img = Img(64, 320, [rgb(col), shade(rgb(col), .7), (200, 220, 255)])
        img.rect(0, 0, 2, 320, 1)  # column seam
        if name == 'wall_brick':
            for yy in range(0, 320, 10):
                img.rect(0, yy, 64, 1, 1)
        if name == 'wall_window':
            img.rect(12, 120, 40, 80, 2).frame(12, 120, 40, 80, 1, 2)
        img.save(name + '.png')

    # Side panel (x 190..240, black): cue tip, 40x40 cue ball, torn edge, mode labels.
    Img(10, 8, [(230, 200, 150), (60, 100, 200)]).rect(2, 0, 6, 3, 1).save('cue.png')
    Img(40, 40, [CLEAR, (255, 255, 255), (170, 170, 170)]).ellipse(0, 0, 40, 40, 2) \
        .ellipse(1, 1, 38, 38, 1).save('cueball.png')
    rip = Img(4, 32, [CLEAR, (0, 0, 0)])
    for yy in range(32):
        rip.rect(3 - (yy * 5 // 3) % 4, yy, 4, 1, 1)
    rip.save('rip.png')
    for i, lang in enumerate(LANGS):
        for kind, col in (('spin', 0x3060C0), ('power', 0xC03030)):
            img = Img(16, 80, [CLEAR, rgb(col), shade(rgb(col), 1.6)]).rect(0, 0, 16, 80, 1)
            img.rect(4, 8 + i * 12, 8, 8, 2).save('%s_%s.png' % (kind, lang))  # block marks lang

    # Soft-key icons, bottom corners.
    Img(16, 12, [CLEAR, (255, 255, 255)]).rect(2, 2, 12, 2, 1).rect(2, 5, 12, 2, 1) \
        .rect(2, 8, 12, 2, 1).save('gm.png')
    Img(16, 12, [CLEAR, (255, 255, 255)]).tri(2, 1, 12, 10, 1, True).save('gs.png')
    Img(16, 12, [CLEAR, (255, 255, 255), (0, 0, 0)]).rect(1, 3, 12, 8, 1) \
        .rect(12, 5, 3, 4, 1).ellipse(4, 4, 6, 6, 2).save('cam.png')

    # spinjump: 3 square 16x16 frames (0 +spin, 1 -spin, 2 jump); the clip uses record 0.
    sj = Img(48, 16, [CLEAR, (255, 220, 0), (0, 0, 0)])
    for k in range(3):
        sj.ellipse(k * 16, 0, 16, 16, 1)
    sj.rect(4, 7, 8, 2, 2).rect(7, 4, 2, 8, 2)  # +
    sj.rect(20, 7, 8, 2, 2)  # -
    sj.tri(36, 3, 8, 10, 2, True)  # jump arrow
    sj.save('spinjump.png')
    records('spinjump.bin', [(16, 16, k * 16, 0) for k in range(3)])

    # Nine-ball "next ball" strip: cell k (18x18) = ball k + 1.
    nb = Img(162, 18, [CLEAR] + [rgb(BALL[k]) for k in range(1, 9)] + [(235, 235, 235)])
    for k in range(9):
        disc_icon(nb, k * 18 + 1, 1, 16, 1 + k % 8, 9 if k == 8 else None)
    nb.save('9balls.png')

    # Group icons, 3 frames of 14x14: group 0, group 1, hint. icons.png = UK reds/yellows,
    # icons2.png = US stripes (group 0) / solids (group 1).
    for name, stripe0, a, b in (('icons.png', False, 0xFF0000, 0xFFDD11),
                                ('icons2.png', True, 0x33AADD, 0xFF7700)):
        ic = Img(42, 14, [CLEAR, rgb(a), rgb(b), (255, 255, 255), (0, 200, 255)])
        disc_icon(ic, 0, 0, 14, 1, 3 if stripe0 else None)
        disc_icon(ic, 14, 0, 14, 2)
        ic.ellipse(28, 0, 14, 14, 4).rect(34, 3, 2, 5, 3).rect(34, 10, 2, 2, 3)  # "!" hint
        ic.save(name)
    records('icons.bin', [(14, 14, k * 14, 0) for k in range(3)])

    # HUD: plate 0 (60x14) at (0,0), plate 1 at (60,0), turn marker 60x3 at (0,14).
    for i, lang in enumerate(LANGS):
        hud = Img(120, 17, [(20, 20, 60), (200, 200, 220), (255, 208, 0), (60, 20, 20)])
        hud.rect(60, 0, 60, 14, 3).frame(0, 0, 60, 14, 1).frame(60, 0, 60, 14, 1)
        hud.rect(0, 14, 60, 3, 2).rect(2 + i * 4, 2, 2, 2, 1)  # dot marks the language
        hud.save('hud_%s.png' % lang)
        records('hud_%s.bin' % lang, [(60, 14, 0, 0), (60, 14, 60, 0), (60, 3, 0, 14)])


# ---------------------------------------------------------------- front end

def front_end():
    plain('title.png', 200, 120, 0x006040, 0xFFD000)
    plain('iplay.png', 160, 60, 0x2040A0, 0xFFFFFF)
    plain('ddl.png', 160, 60, 0xA02020, 0xFFFFFF)

    bg = Img(240, 300, [(0, 40 + k * 4, 30 + k * 3) for k in range(16)])
    for yy in range(300):
        bg.rect(0, yy, 240, 1, yy * 16 // 300)  # vertical gradient
    bg.save('mbg.png')

    # Scroll arrows, 15x11: up arrow rows 0-5, down arrow rows 6-10.
    Img(15, 11, [CLEAR, (255, 255, 255)]).tri(2, 0, 11, 5, 1, True).tri(2, 6, 11, 5, 1, False) \
        .save('mys.png')

    # Torn edge of dialog strips: 32x8, black band with ragged top and bottom.
    rh = Img(32, 8, [CLEAR, (0, 0, 0)])
    for xx in range(32):
        top, bot = (xx * 7) % 4, 8 - (xx * 5 + 1) % 4
        rh.rect(xx, top, 1, bot - top, 1)
    rh.save('rip_horiz.png')
    for name, col in (('riphi.png', (255, 208, 0)), ('riplo.png', (110, 110, 110))):
        Img(200, 17, [CLEAR, col]).rect(0, 7, 200, 2, 1).save(name)

    # Opponent portraits: 9 frames of 40x48 in a 3x3 grid (frame k at column k%3, row k//3).
    pop = Img(120, 144, [(40, 40, 40)] + [rgb(c) for c in (
        0xC04040, 0x40A040, 0x4060C0, 0xC0A040, 0xA040A0, 0x40A0A0, 0xC07030, 0x808080,
        0x6040C0)] + [(240, 200, 160), (20, 20, 20)])
    for k in range(9):
        x, y = k % 3 * 40, k // 3 * 48
        pop.rect(x, y, 40, 48, 1 + k).ellipse(x + 10, y + 6, 20, 22, 10)  # background, head
        pop.ellipse(x + 4, y + 30, 32, 34, 11)  # shoulders; the next row's fill cuts them off
    pop.save('popups.png')
    records('popups.bin', [(40, 48, k % 3 * 40, k // 3 * 48) for k in range(9)])

    # Table progress: 40x40 cells 0 locked, 1 challenge, 2 money; 3 = 20x20 tick at (120,0);
    # record 4 (never read) points at the blank 20x20 below it.
    mp = Img(140, 40, [CLEAR, (90, 90, 90), (40, 90, 200), (30, 150, 60), (255, 255, 255),
                       (20, 20, 20), (255, 208, 0)])
    for k in range(3):
        mp.rect(k * 40, 0, 40, 40, 1 + k).frame(k * 40, 0, 40, 40, 4)
    mp.rect(14, 18, 12, 10, 5).frame(16, 11, 8, 9, 5, 2)  # padlock
    for t in range(6):  # tick
        mp.rect(123 + t, 9 + t, 2, 2, 6)
    for t in range(10):
        mp.rect(128 + t, 13 - t, 2, 2, 6)
    mp.save('mprog.png')
    records('mprog.bin', [(40, 40, 0, 0), (40, 40, 40, 0), (40, 40, 80, 0), (20, 20, 120, 0),
                          (20, 20, 120, 20)])
    Img(47, 47, [CLEAR, (255, 208, 0)]).frame(0, 0, 47, 47, 1, 3).save('mprogsel.png')

    # City pictures (page 4), 200x120.
    for name, sky, ground in (('lon.png', 0x708090, 0x404850), ('ny.png', 0x3050A0, 0x303038),
                              ('la.png', 0xF0A040, 0x806040)):
        img = Img(200, 120, [rgb(sky), rgb(ground), shade(rgb(ground), .6)])
        for k in range(10):  # skyline blocks
            hgt = 30 + (k * 37) % 50
            img.rect(k * 20, 120 - hgt, 18, hgt, 1 + k % 2)
        img.save(name)


# ---------------------------------------------------------------- sounds

def wav(name, seconds, fn, rate=8000):
    """8-bit unsigned mono PCM; fn(t) returns a sample in -1..1."""
    n = int(seconds * rate)
    data = bytes(max(0, min(255, int(128 + 100 * fn(i / float(rate)) * (1 - i / float(n)))))
                 for i in range(n))
    path = os.path.join(OUT, name)
    with wave.open(path, 'wb') as w:
        w.setnchannels(1)
        w.setsampwidth(1)
        w.setframerate(rate)
        w.writeframes(data)


def midi(name, notes, tempo=500000):
    """Type-0 SMF, 96 ticks per beat; notes = [(key, beats)] played in order on a piano."""
    def vlq(v):
        out = [v & 127]
        while v > 127:
            v >>= 7
            out.insert(0, v & 127 | 128)
        return bytes(out)
    trk = b'\x00\xff\x51\x03' + struct.pack('>I', tempo)[1:] + b'\x00\xc0\x00'
    for key, beats in notes:
        trk += b'\x00\x90' + bytes([key, 100]) + vlq(int(beats * 96)) + b'\x80' + bytes([key, 0])
    trk += b'\x00\xff\x2f\x00'
    write(name, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' +
          struct.pack('>I', len(trk)) + trk)


def sounds():
    sq = lambda f: (lambda t: 1.0 if (t * f) % 1 < .5 else -1.0)
    wav('hitcue.wav', .06, lambda t: math.sin(2 * math.pi * 1500 * t) * (1 if t < .01 else .4))
    wav('pocket.wav', .15, lambda t: math.sin(2 * math.pi * (180 - 400 * t) * t))
    wav('select.wav', .05, sq(1200))
    wav('cheer.wav', .5, lambda t: math.sin(2 * math.pi * (500 + 600 * t) * t))
    midi('music.mid', [(60, .5), (64, .5), (67, .5), (72, 1), (67, .5), (72, 1.5)])


if __name__ == '__main__':
    if not os.path.isdir(OUT):
        os.makedirs(OUT)
    balls()
    shadows()
    match_art()
    front_end()
    sounds()
