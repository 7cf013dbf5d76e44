#!/usr/bin/env python3
# make_packs.py: writes the data packs the game opens from its class path ("/d1", "/d2", "/snd",
# "/m", "/h0".."/h3") next to this script. Run it from anywhere: python3 make_packs.py
# Pack format (GameCanvas.loadResourceFile): u16 LE offset count, u32 LE offsets, entries back
# to back. Sprites are SPR1 (see Sprite.java). All art and sound are blank placeholders
# (transparent sprites, silent MIDI); only the course tiles get flat terrain colours so holes show.
# Tables are computed from their definitions; texts are short labels for the role the code gives them.
import math, os, struct

OUT = os.path.dirname(os.path.abspath(__file__))
H = 16383  # empty menu slot / no action


def pack(name, entries):
    offs, o = [], 0
    for e in entries:
        offs.append(o)
        o += len(e)
    offs.append(o)
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(struct.pack('<H%dI' % len(offs), len(offs), *offs) + b''.join(entries))


def shorts(v): return struct.pack('<%dH' % len(v), *[x & 0xFFFF for x in v])
def ints(v): return struct.pack('<%di' % len(v), *v)


def spr(frames, pals=((0,),), bpp=1, font=None, fill=None):
    """frames: (ox, oy, w, h); pals: ARGB colours per palette; fill: colour index per frame."""
    b = struct.pack('<4sBBBBH', b'SPR1', bpp, len(pals), len(pals[0]), font is not None, len(frames))
    b += b''.join(struct.pack('<%dI' % len(p), *p) for p in pals)
    b += b''.join(struct.pack('<hhBB', *f) for f in frames)
    if font: b += struct.pack('<BbB', *font)
    for i, (_, _, w, h) in enumerate(frames):
        n, v = (w * bpp + 7) // 8, fill[i] if fill else 0
        row = sum(v << (8 * n - bpp * (k + 1)) for k in range(w))
        b += row.to_bytes(n, 'big') * h
    return b


def midi(): return bytes.fromhex('4D546864000000060000000100604D54726B0000000460FF2F00')  # 0.5 s, no notes


# ---- texts (/d1 #48): "id text" lines, "\n" written as \n; ids not listed are empty strings ----
T = [''] * 326
for ln in r"""0 Distance
1 yds
2 yd
3 yds to pin
4 Draw
7 Enable sound?
8 Game setup
9 Yes
10 No
11 Quit to menu
12 Quick play
13 Main menu
14 Close extras
15 Extras
16 Versus
17 Tournament
19 Options
20 About
21 Exit
22 Restart round
23 Opponent
24 Course
25 Hole
26 Scoring
27 Golfer
33 0: Map
34 Player 2
48 Length
49 18 holes
50 9 holes
51 Too many strokes
78 Match play
79 Stroke play
80 Points
82 Resume
83 Restart hole
84 Pause
85 Options
86 Options
87 Exit game
88 Continue the\nsaved round?
89 Continue the\nsaved tournament?
90 Are you sure?
91 Yes
92 No
93 Cheat: restart hole
94 Cheat: all unlocked
95 Sound: 
96 Watch CPU
97 Minimap: 
98 Difficulty
99 Help
100 Erase saved game
101 Easy
102 Normal
103 Hard
104 New difficulty
105 Profile
128 Longest drive
137 Power up
138 Control up
139 Accuracy up
140 Improved:
141 Arrows: aim.\n* and #: change club.\n0: map view.
142 5 starts the swing meter. Press 5 again to set the power, then the accuracy.
143 Left soft key: pause menu.\nRight soft key: back.
144 On
145 Off
146 Leaderboard
147 Scorecard
148 Loading
150 Hole
151 Press * or # to change club.
152 Press 0 to view the map.
153 Aim with the arrow keys.
154 Press 5 to swing.
155 The rough and bunkers cost power.
156 Water and out of bounds cost a stroke.
157 Wind moves the ball in flight.
158 Left soft key: pause.
159 Hole
160 Player 1
161 Player 2
163 Player 1
164 Name
165 Pos
166 +/-
167 Holes
168 Total
169 Too far
170 Rough
171 Fairway
172 Green
173 Bunker
174 Water
175 Trees
176 Out of bounds
177 Bonus shot
197 Hole in one!
198 Albatross!
199 Eagle!
200 Birdie!
201 Par
202 Bogey
203 Double bogey
204 Triple bogey
205  over par
206  under par
207 Close to the pin!
208 Birdie chance!
209 On the green
210 Chip in!
211 Power
212 Control
213 Accuracy
215 New record!
216 Longest drive
219 Perfect shot!
221 Missed!
223 In the hole!
224 Putt for birdie
225 Putt for eagle
226 Putt for albatross
227 Out of bounds
228 Water hazard
229 Penalty stroke
230 Stroke
231 Par
232 Player
239 mph
240 No wind
241 Power
242 is playing
243 Fast forward
245 Press 5
296 Unlocked!
297  now available
300 vs
303 You win!
304 wins
306 Your place:
307 Career complete
308 Congratulations!
310 Golf\nVersion *
311 Credits
312 Back
313 Select
314 Next
315 Start
321 Course view
323 Golf
324 You have finished the career!
325 Press 5""".split('\n'):
    i, s = ln.split(' ', 1)
    T[int(i)] = s.replace('\\n', '\n')
for i in range(2):
    T[29 + i] = T[31 + i] = 'Golfer %d' % (i + 1)
for i in range(10): T[35 + i] = 'CPU %d' % (i + 1)
for i in range(3): T[45 + i] = 'Course %d' % (i + 1)
for i in range(18): T[52 + i] = 'Hole %d' % (i + 1)
CLUBS = 'Driver,3 Wood,5 Wood,2 Iron,3 Iron,4 Iron,5 Iron,6 Iron,7 Iron,8 Iron,9 Iron,P Wedge,S Wedge,Long putt,Putter'
T[179:194] = CLUBS.split(',')
for t in range(3):
    for s in range(6):
        T[251 + 12 * t + s] = 'Stage %d' % (s + 1)
        T[257 + 12 * t + s] = 'Finish the previous stage to unlock.'
assert len(T) == 326 and all(c == '\n' or ' ' <= c <= '~' for s in T for c in s)

# ---- menu/screen table (/d1 #6 blocks, #7 block starts by screen id & 0xff) ----
# block = [title tag, items..., left soft key action, right soft key action]
B = {0: [7, 9, 10, 313, H],  # 65536 sound prompt
     5: [13, 16, 17, 12, 15, 14, 45, 46, 47, 105, 19, 99, 20, 21, 313, H],  # 262149 main menu
     6: [8, 27, 23, 34, 24, 25, 26, 315, 312],  # round setup, 6 choice rows
     9: [H] + list(range(52, 70)) + [H, H],  # labels of the 18 holes (menu 6 row 5)
     11: [86, 95, 96, 97, 98, 100, H, 313, 312],  # 262155 options (item 5 hidden, item 6 pad)
     12: [H, 78, 79, 80, H, H],  # scoring modes: its item count is menu 6 row 6's choice count
     14: [99, 314, 312], 15: [20, 314, 312],  # help 3 pages / about 2 pages, texts drawn by code
     16: [86, 95, 97, 98, 96, 313, 312],  # 65552 in-game options; the loader sets item 4 (96 or empty)
     17: [84, 82, 85, 99, 22, 11, 87, 313, 312],  # 65553 pause; cheat A writes 83 over item 4 (restart round)
     18: [H, 315, H, 313, 312],  # 262162 continue the set-up round
     22: [105, 128, 211, 212, 213, H, 312],  # 262166 profile (no row movement)
     23: [146, 314, 312], 24: [147, 314, 312],  # leaderboard / scorecard, drawn by code
     27: [93, 312, 312], 28: [94, 312, 312],  # cheat notices (no items: a lone 16383 hangs "up")
     29: [8, 27, 24, 48, 98, 315, 312]}  # tournament setup, 4 choice rows
for k in (1, 2, 3, 4): B[k] = [90, 91, 92, 313, H]  # exit / quit / erase / restart hole?
for k in (25, 26): B[k] = [90, 91, 92, 313, 312]  # continue saved tournament / round?
for t in range(3): B[19 + t] = [45 + t] + list(range(251 + 12 * t, 257 + 12 * t)) + [313, 312]
menu, starts = [], []
for k in range(31):
    starts.append(len(menu))
    menu += B.get(k, [])
assert starts[29] < 256 and starts[9] < 128  # unsigned byte offsets; block 9 is read signed

# ---- course tables ----
CARRY = [230, 215, 200, 190, 180, 170, 160, 150, 140, 130, 120, 105, 85, 40, 20]  # yards, clubs 0..14
ANGLE = [11, 13, 15, 16, 17, 19, 21, 23, 25, 28, 31, 36, 45, 0, 0]  # launch degrees, 0 = rolls
# base speed per club and speed factor per level (8.8; full swing, putts), fitted with the game's simulateShotPath on
# flat fairway without wind: a full-power shot carries the range (#34-40) to within 7 yards (the landing is the
# first 0.1 s step under ground, so long clubs land in clusters 10-15 yards apart), a full-power putt rolls it
# on the green to within 1 yard
SPEED = [120, 110, 101, 96, 92, 86, 81, 76, 71, 66, 62, 56, 50, 17, 9]
SPEED_LVL = ([243, 249, 254, 256, 262, 267, 270], [228, 241, 241, 256, 272, 272, 287])
LVL = [0.88 + 0.04 * L for L in range(7)]  # carry scale per skill level 0..6
PARS = [4, 4, 3, 5, 4, 4, 3, 4, 5, 4, 3, 4, 5, 4, 4, 3, 5, 4]
# per terrain (rough fairway green bunker water trees OB), full swing: the ball bounces low and rolls 3% of
# the carry in the rough, 7-13% on the fairway, 6-8% on the green (restitution 0.8 keeps 0.3 of the speed
# along the ground); putts roll on their own friction row
REST = [51118, 52429, 52429, 49152, 58982, 51118, 58982]
REBOUND = [6554, 13107, 9830, 3277, 19661, 6554, 19661]
FRIC = [196608, 131072, 131072, 196608, 196608, 196608, 98304]
FRIC_PUTT = [98304, 32768, 19661, 196608, 196608, 98304, 98304]
ROLL = 1.08  # carry and roll over the carry, full power on the fairway (the AI's table #41-47)
d1 = [b''] * 49
GLYPH = {1: "!'.:;|il`,", 2: '()[]{}j', 4: 'NQ&$?', 5: 'MWmw#%@~'}
d1[0] = spr([(-32, -16, 64, 32)])  # logo, centred on (64, 80)
d1[2] = spr([(0, 0, 7, 8)])  # menu badge
d1[3] = spr([(0, -80, 128, 160)])  # menu background: drawFrame(g, 0, 0, 80) covers the screen
d1[4] = spr([(0, 0, next((w for w, s in GLYPH.items() if chr(c) in s), 3), 5) for c in range(33, 127)],
            pals=((0, 0xFFFFFFFF), (0, 0xFF000000), (0, 0xFFFFFF00), (0, 0xFFFFFFFF)), font=(5, 1, 3))
d1[5] = struct.pack('<94H', *range(33, 127))  # character map, one code point per glyph frame
d1[6], d1[7] = shorts(menu), bytes(starts)
d1[8] = bytes([1, 1, 1, 10, 1, 1, 3, 9, 18, 18, 18, 18] + [1, 2, 3, 1, 2, 3])  # first / last hole, reward (skill 1-3), per round format 0..5
d1[9] = bytes(sum(([0, 1] if s == 5 else [min(6, 1 + t + s), s % 3] for t in range(3) for s in range(6)), []))  # career stage: opponent (0 = solo), scoring
# opponent profile [difficulty * 6 + opponent - 1]: bits 0-3 level; 4-7 rough aim row, 8-11 meter/fairway aim row, 12-15 green aim row
d1[10] = shorts([min(6, (o + 2 * d) // 2 + 1) | 0x111 * min(15, 2 + o + 2 * d) << 4 for d in range(3) for o in range(6)])
d1[11] = shorts([SPEED_LVL[i % 2][i // 2] for i in range(14)])  # speed factor [row + 2 * level]
d1[12] = d1[13] = ints([20480] * 16)  # swing meter speed
d1[14] = bytes([4, 0] * 7)  # opponent (max, min) strokes over par, match/points rounds
d1[15] = bytes(v & 255 for r in range(1, 8) for v in (10 - r, 4 - r))  # same, other rounds
d1[16] = shorts([round(4096 * math.sin(i * math.pi / 2048)) for i in range(1025)])  # quarter sine
d1[17] = bytes(min(255, max(0, round((math.atan(k / 512) * 2048 / math.pi - 1) / 2))) for k in range(513))  # atan
d1[21] = ints([0, 0, 65536])
# impact [row * 7 + terrain]: restitution (tangential speed kept, 0.72..1) and rebound of the normal speed
d1[18], d1[20] = ints(REST * 2), ints(REBOUND * 2)
d1[19] = ints(FRIC + FRIC_PUTT)
d1[22], d1[23], d1[24] = ints(SPEED * 2), ints([60] * 30), ints([10 * a for a in ANGLE] * 2)
d1[25] = bytes([1] * 13 + [0, 0] + [0] * 13 + [1, 1])  # clubs in the bag: off / on the green
d1[26] = bytes(int(16 * math.sqrt(i)) for i in range(256))  # square roots
d1[27] = bytes(sum(([0, 15 - r, 0, 17 - r, 0, (15 - r) // 2] for r in range(16)), []))  # AI aim spread
d1[28] = d1[29] = ints([0])
d1[30] = bytes(2)
d1[31] = bytes(PARS * 2)  # par, courses 0 and 1
d1[32] = bytes(list(range(1, 18)) + [17])  # career stage i unlocks stage i + 1
d1[33] = bytes(range(18))  # course 2 plays holes 0..17
for L in range(7):
    d1[34 + L] = shorts([round(c * LVL[L]) for c in CARRY] * 2)  # range: full-power carry per club
    d1[41 + L] = shorts([round(c * LVL[L] * (ROLL if a else 1)) for c, a in zip(CARRY, ANGLE)] * 2)  # AI: where it stops
d1[48] = b''.join(s.encode() + b'\0' for s in T)

# ---- /d2 game sprites ----
HUD = [(0, 0, 8, 8)] * 58
HUD[0] = (0, -27, 116, 27)  # status bar
HUD[2:5] = [(-16, -12, 16, 12)] * 3  # lie icons
HUD[6:14] = [(-4, -4, 9, 9)] * 8  # wind arrows
HUD[15:19] = [(0, -16, 20, 16)] * 4  # club icons
HUD[21:47] = [(-8, -8, 17, 17)] * 26  # spin widget and its animations
HUD[48], HUD[55], HUD[56], HUD[57] = (-1, -1, 3, 3), (0, 0, 3, 9), (-10, -3, 5, 7), (5, -3, 5, 7)
d2 = [spr([(-1, -17, 4, 18)]), spr([(-1, -1, 2, 2), (-1, -1, 3, 3), (-2, -2, 4, 4), (-2, -2, 5, 5), (-1, -1, 3, 3)]),
      spr(HUD), spr([(-4, -4, 9, 9)] * 6), spr([(-2, -7, 5, 7)] * 2),
      spr([(-49, -49, 98, 98)] + [(-4, -4, 9, 9)] * 4), spr([(0, 0, 8, 6)], pals=((0,),) * 3),
      spr([(0, 0, 6, 7)]), spr([(-8, -16, 16, 16)]), spr([(0, 0, 128, 11)])] + [spr([(-8, -24, 16, 24)] * 24)] * 2

# ---- holes: /m tiles (0 rough, 1 fairway, 2 green) and /h<k>, 6 entries per hole ----
TC = (0, 0xFF548C1C, 0xFF91CF35, 0xFF60D038)  # transparent, rough, fairway, green (minimap colours)
m = [spr([(0, 0, 11, 11)] * 3, pals=(TC, TC), bpp=2, fill=[1, 2, 3]),
     spr([(0, 0, 16, 16)] * 3), bytes([0x00, 0x11, 0x22])]
W, HX, HY, ZX, Z = 14, 112, 64, 48, 16  # map width, hole (world px), zoom/grid origin x, zoom size


def hole(par):
    yards = {3: 140, 4: 300, 5: 440}[par]
    ty = HY + 2 * yards  # tee (world px, 2 px per yard)
    h = ty // 16 + 5
    # columns 5..8: green on rows 2..5 around the hole, fairway from there to past the tee; rough elsewhere
    t = [[2 if 5 <= x <= 8 and 2 <= y <= 5 else 1 if 5 <= x <= 8 and 6 <= y <= ty // 16 + 1 else 0
          for x in range(W)] for y in range(h)]
    s = lambda v: round(v * 11 / 16)  # stored at screen scale
    wp = [(HX, HY)] + ([(HX, min(ty - 440, HY + 320))] if yards > 240 else [])  # lay-up: 220 yards from the tee, 160 at most from the hole
    head = shorts([s(HX), s(HY), s(HX), s(ty), s(ZX), 0, s(ZX), 0]) + bytes([Z, Z, len(wp)])
    head += shorts([s(v) for p in wp for v in p]) + bytes([0])
    zm = [t[y // 2][ZX // 16 + x // 2] for y in range(Z) for x in range(Z)]
    return [bytes(sum(t, []) + [W, h, 0]), head, bytes([255] * Z * Z),
            bytes(zm + [Z, Z, 0]), bytes(-(-W * h // 4)), bytes(Z * Z // 4)]


if __name__ == '__main__':
    pack('d1', d1)
    pack('d2', d2)
    pack('snd', [b''] + [midi()] * 6 + [b'#!AMR\n\x7c', midi()])
    pack('m', m)
    for k in range(4):  # hole index = course * 18 + hole - 1 (courses 0, 1; course 2 maps via /d1 #33)
        pack('h%d' % k, sum((hole(PARS[i % 18]) for i in range(9 * k, 9 * k + 9)), []))
