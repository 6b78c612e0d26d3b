#!/usr/bin/env python3
"""Writes the game's plainest data files: python3 tools/gen_resources.py src/main/resources
All integers big-endian, bytes signed where the loaders keep them in a Java byte, strings are
<s8 length><ASCII>. Layouts follow the loaders (GameCanvas.loadRecord/loadImages/loadChunk,
PlayerState map and animation loaders).

Where the content stands (cells are column,row; the start map is map file 128 for hero page 0 and
131 for page 1, both the same START record of m16.tmb with the actors of m0_<page>.tmn; the hero's
first placement falls at random on 1..3,1..3; rows 1..3 stay free):
  objects (cha.gnr id = .tmn object id = quest link, code 330+k on the map):
    id 0 "Truong lang" at 5,9  quest giver: quest0.gqt rows 0..29 column 0 = 0; stage 0 (and 15):
                               talk 10 (3 lines), needs item 20 "Da soi" x1, hand-in gives item 183,
                               success talk 11, failure talk 12; stage 1 (and 16): scene 12 offers a
                               timed stage (talk 16, countdown 5), timeout scene 13 (heal, talk 17)
    id 1 "Dan lang"    at 2,5  side quest: quest1/quest2.gqt cell 0 (talk 13, "Co chap nhan cac nhiem
                               vu ?"; talking to him again ends it: talk 14 and item 3)
    id 2 "Chu tiem"    at 7,9  shop, event type 1 (goods: items 2..19, 31..35)
    id 3 "Tho ren"     at 9,9  shop, event type 2 (equipment of the hero's page: 36.. / 54..)
    id 4 "Phu xe"      at 2,7  transport point, event type 6: "De su dung van chuyen ko ?" -> map 130
  characters (cha.gcr id 0 "Soi hoang", power 1, column 5 = 1 (bites less often), fights back, drops
    item 2 (40%) / item 20 (15%) / coins): at 14,14  26,14  14,26, far enough apart to come one at a time
  event tile: code 228 at 4,6 runs scene 1 (chapter 0, so while storyStage is 0; talk 3, gives item 2)
  exits of START: entry 2 = code 247 at 6,4 -> map 129 (hero at its entry 0 = 3,3);
    entry 3 = code 246 at 8,4 -> map 129, condition 100000020 (storyStage >= 20) unmet -> talk 20;
    entry 0 = 2,2 (arrival with entry 0), entry 1 = 3,8 -> map 130 (the transport's target)
  every other map (PLAIN, 20x20): entry 0 at 3,3; exit code 249 at 1,3 -> map 128 entry 2 (6,6,
    two tiles below the exit 6,4, so the loader's replay of an Up step does not walk back into it)
  scenes (scenario.gsn): 0 opening of page 0 (talk 1), 29 opening of page 1 (talk 2, chapter 15),
    1 see above, 12 and 13 (chapter 1) the timed stage; a new game starts at stage 0 / 15 (page 0 / 1)
  talks (talk.gtr): 1,2 openings; 3 scene 1; 10-12 quest; 13-15 villager; 16-19 timed stage;
    20 locked exit; others 0
  speakers (face.gfr): 0 Truong lang (face 4), 1 Dan lang (face 5), 2 Phu xe (face 6)
  items (item.git): 0 money, 1 coins, 2 heal (8000), 3 energy (6000), 4 cure all (3005),
    5 skill book (1001), 6 max-health boost (4001), 20 quest item "Da soi" (code 200000),
    36-40 equipment of page 0: 36 weapon (100601, slot 3), 37 armour (100201, slot 1),
    38 hat (100101, slot 0), 39 boots (100501, slot 4), 40 charm (100801, slot 2);
    54-58 the same for page 1 (54 weapon 110601); 183 revive charm (100802); others heal (8000)
"""
import os, struct, sys, zlib

OUT = sys.argv[1] if len(sys.argv) > 1 else "min_res"

def be32(v): return struct.pack(">i", v)
def be16(v): return struct.pack(">h", v) if v < 0x8000 else struct.pack(">H", v)
def s8(v): return struct.pack(">b", v)
def u8(v): return struct.pack(">B", v)

def mstr(text):
    b = text.encode("ascii")          # ASCII == modified UTF-8 for 0x01..0x7F
    assert len(b) <= 127
    return s8(len(b)) + b

def png(w, h, rgba=(0, 0, 0, 0)):
    raw = b"".join(b"\x00" + bytes(rgba) * w for _ in range(h))
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))

BLANK = png(16, 16)                     # transparent placeholder
SOLID = png(16, 16, (64, 96, 64, 255))  # opaque placeholder (ground / backgrounds)

def ida(entries):                       # GameCanvas.loadImages
    return be32(len(entries)) + b"".join(be32(len(e)) for e in entries) + b"".join(entries)

def idb(p):                             # GameCanvas.loadImageFrames
    return be32(len(p)) + p + be32(0) + be32(0)   # patch table: offset 0, size 0 => no-op

def idc(rects):                         # GameCanvas.loadSpriteData
    n = len(rects); assert n <= 127
    cols = list(zip(*rects))
    return s8(n) + b"".join(bytes(c & 0xff for c in col) for col in cols)

def anim(frames=8, parts=1, dirmode=1, x=0, y=0):  # 3 header bytes + data (PlayerState)
    body = b""                           # animateAndDraw draws a part at the actor's anchor less x, y
    for _ in range(parts):
        body += bytes([x] * frames) + bytes([y] * frames) + bytes(frames)   # x[F], y[F], tile[F] 0
    for _ in range(frames):
        body += bytes(range(parts))      # order table: part p uses block p
    return bytes([dirmode, parts, frames]) + body

def ada(anims):                         # PlayerState.loadSpriteSet
    return be32(len(anims)) + b"".join(be32(len(a)) for a in anims) + b"".join(anims)

def offset_table(n_ids, record, rec_for_id=None, records=None):
    """skip(id*4); offset=readInt; skip(offset) => record at 4*id+4+offset.
    Default: every id points to the single shared record placed after the table."""
    if records is None:
        records = [record]
        rec_for_id = lambda i: 0
    pos, starts = 4 * n_ids, []
    for r in records:
        starts.append(pos); pos += len(r)
    table = b"".join(be32(starts[rec_for_id(i)] - (4 * i + 4)) for i in range(n_ids))
    return table + b"".join(records)

def write(rel, data):
    p = os.path.join(OUT, rel.lstrip("/"))
    os.makedirs(os.path.dirname(p), exist_ok=True)
    with open(p, "wb") as f:
        f.write(data)


def colour(r, g, b): return png(16, 16, (r, g, b, 255))

# ---------------- /img PNG files (Image.createImage(String)) ----------------
for name in ["0", "1", "2", "skip", "reset", "bg", "dt", "mn", "is", "u/s", "u/s0", "u/s1",
             "u/p0", "u/p1", "u/sd0", "u/sd1", "u/sd2", "u/sd3", "u/m0", "u/m1", "e/Gu", "e/In"]:
    write("/img/%s.png" % name, SOLID if name in ("0", "1", "2", "bg") else BLANK)

# ---------------- /img image packs (.ida), 32 entries each ----------------
for name in ["title", "u/li", "u/ic", "u/mi", "u/pi", "u/i_2", "u/i_3", "u/tfs",
             "tile", "olow", "ohigh", "c/hero", "c/Etc", "e/0"]:
    write("/img/%s.ida" % name, ida([SOLID if name == "tile" else BLANK] * 32))
# portraits: drawInfoPanel centres a speaker's name at 266 - portrait width, so a 225 px portrait puts it
# in the name box (x 0..84), where the fixed names of faces 0..3 stand
write("/img/c/face.ida", ida([png(225, 16)] * 32))

# ---------------- /img .idb / .idc ----------------
write("/img/e/ce_0.idb", idb(BLANK)); write("/img/e/ce_1.idb", idb(BLANK))
# ground tileset /img/1.idb: 3 tiles in one row (0 floor, 1 wall, 2 marked cell: exit, event)
FLOOR, WALL, MARK = (64, 96, 64, 255), (40, 40, 40, 255), (150, 120, 60, 255)
raw = b"".join(b"\x00" + bytes(FLOOR) * 16 + bytes(WALL) * 16 + bytes(MARK) * 16 for _ in range(16))
def png_raw(w, h, raw):
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))
write("/img/1.idb", idb(png_raw(48, 16, raw)))
# drops on the map: u/fs.ida entry 1 (PlayerState.iconImages[1]), column layer * 16 = coins, items,
# equipment, each a small block so that a player sees where a drop lies
DROPS = [(240, 200, 40, 255), (40, 200, 220, 255), (200, 120, 240, 255)]
raw = b"".join(b"\x00" + b"".join((bytes(c) if 3 <= x < 13 and 3 <= y < 13 else bytes(4)) for c in DROPS
                                   for x in range(16)) for y in range(16))
write("/img/u/fs.ida", ida([BLANK, png_raw(48, 16, raw)] + [BLANK] * 30))
# character sheets: sprite 1 the monster (red), 2..6 the map's people (one colour each)
SPRITES = {1: (200, 40, 40), 2: (230, 200, 60), 3: (60, 160, 230), 4: (230, 120, 200), 5: (150, 90, 40),
           6: (240, 240, 240)}
for sid, rgb in SPRITES.items():
    write("/img/c/%d.idb" % sid, idb(png(14, 14, rgb + (255,))))
    write("/img/c/%d.idc" % sid, idc([(0, 0, 14, 14)] * 4))
write("/img/e/101.idc", idc([(0, 0, 8, 8)] * 16))
HERO = png(16, 16, (255, 140, 0, 255))                  # the hero's frames: an orange block
for k in range(4):
    write("/img/h/%d_0.idb" % k, idb(BLANK))
    for hero_page in (0, 1):
        for f in range(-1, 10):
            write("/img/h/%d_%d%d.idb" % (k, hero_page + 1, f), idb(HERO))
            write("/img/h/%d_%d%d.idc" % (k, hero_page + 1, f), idc([(0, 0, 16, 16)] * 4))

# ---------------- /dat tables ----------------
write("/dat/anief.gaf", s8(120) + s8(1) + bytes(120))
N_ITEMS = 200
codes = [0, 0] + [8000] * (N_ITEMS - 2)
prices = [0, 0] + [10] * (N_ITEMS - 2)
power = [0] * N_ITEMS                                   # colA: base attack / defence of equipment
names = {0: "Tien", 1: "Xu", 2: "Thuoc hoi suc", 3: "Thuoc noi luc", 4: "Thuoc giai doc", 5: "Bi kip",
         6: "Nhan sam", 20: "Da soi", 183: "Bua hoi sinh"}
for i, (code, price, name) in {3: (6000, 20, None), 4: (3005, 30, None), 5: (1001, 100, None),
                               6: (4001, 200, None), 20: (200000, 5, None)}.items():
    codes[i], prices[i] = code, price
EQUIP = [("Kiem go", 100601), ("Ao vai", 100201), ("Mu vai", 100101), ("Giay vai", 100501), ("Bua", 100801)]
for base, weapon in ((36, 100601), (54, 110601)):
    for k, (name, code) in enumerate(EQUIP):
        codes[base + k] = weapon if k == 0 else code
        prices[base + k] = 50
        power[base + k] = 5
        names[base + k] = name if k or base == 36 else "Dao go"
codes[183], prices[183] = 100802, 300
write("/dat/item.git", be32(N_ITEMS) + b"".join(map(be32, codes)) + b"".join(map(be32, prices))
      + bytes(power) + bytes(N_ITEMS) * 3 + bytes(2 * N_ITEMS))
item_recs = [mstr("Vat pham") + s8(1) + mstr("-")]
ids_rec = [0] * N_ITEMS
for i, n in sorted(names.items()):
    ids_rec[i] = len(item_recs)
    item_recs.append(mstr(n) + s8(1) + mstr("-"))
for f in ("item", "item0"):
    write("/dat/%s.giu" % f, offset_table(N_ITEMS, None, lambda i: ids_rec[i], item_recs))
text_rec = mstr("Item") + s8(1) + mstr("-")
for f in ["cskill", "point", "hskill"] + ["quest%d" % i for i in range(5)]:
    write("/dat/%s.giu" % f, offset_table(200, text_rec))
# help.giu: the 9 topics GameCanvas.handleInfoKey pages through (title, line count, lines)
help_topics = [
    ("Dieu khien", ["2 4 6 8: di chuyen", "5: tan cong, noi", "Phim trai: menu", "Phim phai: ban do",
                    "0: xem nhan vat", "#: bo qua"]),
    ("Vo cong", ["1 7 *: dung vo cong", "3: bat tat khi cong", "Vo cong ton noi luc", "Len cap de hoc them",
                 "Sach day vo cong"]),
    ("Vat pham", ["9 va #: dung nhanh", "Thuoc hoi suc khoe", "Thuoc hoi noi luc", "Thuoc chua benh",
                  "Tui co gioi han"]),
    ("Trang bi", ["Vu khi tang tan cong", "Ao giap tang phong thu", "Chon trong menu", "de mac vao",
                  "Cot thep tang them"]),
    ("Chien dau", ["Dung canh quai vat", "bam 5 de danh", "Bam tiep: lien hoan", "Danh bai quai vat",
                   "nhan kinh nghiem", "va vat pham"]),
    ("Nhiem vu", ["Noi voi dan lang", "de nhan nhiem vu", "Xong nhiem vu", "nhan thuong",
                  "Xem trong menu"]),
    ("Cua hang", ["Gap chu cua hang", "de mua va ban", "Chon so luong", "Thieu tien thi", "ko mua duoc"]),
    ("Luu game", ["Luu trong menu", "Co 3 cho luu", "Tiep tuc o menu chinh", "chon cho da luu",
                  "Tro choi moi xoa cho"]),
    ("Cai dat", ["Am thanh: bat tat", "Rung: bat tat", "Toc do: 3 muc", "Phim phai de luu",
                 "va tro lai"]),
]
help_recs = [mstr(t) + s8(len(ls)) + b"".join(mstr(l) for l in ls) for t, ls in help_topics]
write("/dat/help.giu", offset_table(len(help_recs), None, lambda i: i, help_recs))

# characters (cha.gcr, kind 0): name, textData[10] (sprite, icon, height, power, techType, ranged,
# drop type, speed, -, behaviour), drops (item ids: 40%, 15%, unused)
write("/dat/cha.gcr", offset_table(64, mstr("Soi hoang") + bytes([1, 0, 16, 1, 0, 1, 0, 2, 0, 0])
                                   + be32(2) + be32(20) + be32(-1)))
# objects (cha.gnr, kind 1): labelData[6] (sprite, icon, height, event type, techType, behaviour), link
OBJECTS = [(2, 0), (3, 0), (4, 1), (5, 2), (6, 6)]        # (sprite, event type) for ids 0..4
gnr = b""
for oid in range(64):
    sprite, etype = OBJECTS[oid] if oid < len(OBJECTS) else (2, 9)
    gnr += bytes([sprite, 0, 16, etype, 0, 0]) + be32(1 if oid == 0 else oid)
write("/dat/cha.gnr", gnr)
# quest0.gqt: 30 stage rows (flags kind/count, 11 ints: links, talk, given on taking, success and
# failure talks, needed item, hand-in gifts [7] x [8], [9], [10]). Stage 0 (page 0) and 15 (page 1):
# the chief (link 0) asks for item 20 and hands in item 183; stages 1 and 16: scene 12 offers a timed
# stage (kind 3: a countdown of 5, then scene 13); the other stages repeat stage 0.
COLLECT = bytes([1, 1, 0, 0]) + b"".join(map(be32, [0, 0, 10, -1, 11, 12, 20, 183, 1, -1, -1]))
TIMED = bytes([3, 1, 0, 0]) + b"".join(map(be32, [0, 0, 1012, -1, 18, 19, -1, -1, 0, -1, -1]))
write("/dat/quest0.gqt", b"".join(TIMED if k in (1, 16) else COLLECT for k in range(30)))
# quest1/2.gqt: 21 cells; cell 0 is the villager's (object id 1) side quest: offered with talk 13, handed
# back to him (column 1) for talk 14 and one item 3
cells = [[1, 1, 13, -1, 14, 15, -1, 3, 1, -1, -1]] + [[30000, 30000, 0, -1, 0, 0, -1, -1, 0, -1, -1]] * 20
for q in (1, 2):
    write("/dat/quest%d.gqt" % q, s8(21) + bytes(4) * 21 + b"".join(b"".join(map(be32, c)) for c in cells))
# scenario.gsn: key, chapter, count, then events (opcode, operand, count, mode, timer)
def scene(chapter, events):
    return bytes([0]) + s8(chapter) + s8(len(events)) + b"".join(
        s8(op) + be32(arg) + s8(cnt) + s8(mode) + s8(timer) for op, arg, cnt, mode, timer in events)
# A scene other than 0 loads only when its chapter is the stage (storyStage): a new game starts page 0
# at stage 0 and page 1 at stage 15.
scenes = [scene(-1, []), scene(-1, [(6, 1, 0, 0, 0)]), scene(15, [(6, 2, 0, 0, 0)]),
          scene(0, [(6, 3, 0, 0, 0), (8, 8000, 1, 0, 0)]), scene(1, [(6, 16, 0, 1, 0)]),
          scene(1, [(8, 8000, 1, 0, 0), (6, 17, 0, 0, 0)])]
scene_of = {0: 1, 29: 2, 1: 3, 12: 4, 13: 5}
write("/dat/scenario.gsn", offset_table(64, None, lambda i: scene_of.get(i, 0), scenes))
# talk.gtr: entries, each speaker (255 none), header 0xFFFF, lines
def talk(*entries):
    return s8(len(entries)) + b"".join(u8(sp) + be16(0xFFFF) + s8(len(ls)) + b"".join(mstr(l) for l in ls)
                                       for sp, ls in entries)
talks = {0: talk((255, ["..."])),
         1: talk((255, ["Ngay xua, o mot ngoi lang nho", "co mot thieu nien..."]),
                 (0, ["Con da tinh day roi a?", "Hay den gap ta."])),
         2: talk((255, ["Ngay xua, o mot ngoi lang nho", "co mot thieu nu..."]),
                 (0, ["Con da tinh day roi a?", "Hay den gap ta."])),
         3: talk((255, ["Mot con gio la thoi qua..."]), (0, ["Cam lay thuoc nay."])),
         10: talk((0, ["Soi hoang quay pha lang.", "Chung giu da soi tren nui.", "Hay mang ve 1 tam da soi."])),
         11: talk((0, ["Cam on con!", "Nhan lay bua hoi sinh nay."])),
         12: talk((0, ["Con chua co da soi."])),
         13: talk((1, ["Chao ban!", "Troi hom nay dep qua."])),
         14: talk((1, ["Cam on ban."])),
         15: talk((1, ["Hen gap lai."])),
         16: talk((0, ["Bay soi sap toi lang!", "Hay canh cong lang mot luc."])),
         17: talk((0, ["Het gio! Bay soi da bo di.", "Cam lay thuoc nay."])),
         18: talk((0, ["Tot lam!"])),
         19: talk((0, ["Chua het gio, hay canh tiep."])),
         20: talk((255, ["Cong thanh da dong.", "Hay quay lai sau."]))}
talk_ids = sorted(talks)
write("/dat/talk.gtr", offset_table(400, None, lambda i: talk_ids.index(i) if i in talks else 0,
                                    [talks[i] for i in talk_ids]))
faces = [mstr("NPC") + s8(-1), mstr("Truong lang") + s8(4), mstr("Dan lang") + s8(5), mstr("Phu xe") + s8(6)]
write("/dat/face.gfr", offset_table(107, None, lambda i: i + 1 if i < 3 else 0, faces))

# maps (.tmb): START (maps 128 and 131) and PLAIN (every other map)
def map_record(w, h, marks, entries):
    """marks: {(col,row): cell code}; entries: [(col, row, target spawn, target map, condition, talk)]"""
    ground, codes_map = [], []
    for y in range(h):
        for x in range(w):
            code = 255 if x in (0, w - 1) or y in (0, h - 1) else marks.get((x, y), 250)
            ground.append(1 if code == 255 else 2 if code < 250 else 0)
            codes_map.append(code)
    return (s8(0) + bytes([0, 0, 0]) + bytes([w, h, 1, len(entries)]) + bytes([1, 1, 3, 3])
            + bytes(ground) + b"".join(map(be16, codes_map))
            + b"".join(bytes([c, r, sp & 0xff]) for c, r, sp, _, _, _ in entries)
            + b"".join(be32(e[3]) for e in entries) + b"".join(be32(e[4]) for e in entries)
            + b"".join(be32(e[5]) for e in entries) + bytes([0, 0]))
START = map_record(34, 34, {(6, 4): 247, (8, 4): 246, (4, 6): 228},
                   [(2, 2, 0, 129, -1, -1), (3, 8, 0, 130, -1, -1),
                    (6, 6, 0, 129, -1, -1), (8, 5, 0, 129, 100000020, 20)])
PLAIN = map_record(20, 20, {(1, 3): 249}, [(3, 3, 2, 128, -1, -1), (4, 4, 0, 128, -1, -1)])
for f in range(19):
    if f == 16:   # 128 = record at the table's end; 129..135 = entries 0..6; 131 points back to it
        write("/dat/m/m16.tmb", be32(128) + be32(7)
              + b"".join(be32(0 if m == 131 else len(START)) for m in range(129, 136)) + START + PLAIN)
    else:
        write("/dat/m/m%d.tmb" % f, be32(8 * f) + be32(7) + bytes(28) + PLAIN)
# map actors (.tmn): character types, characters (type, col, row), object types, objects
ACTORS = (s8(1) + be16(0) + s8(3) + bytes([0, 14, 14, 0, 26, 14, 0, 14, 26])
          + s8(5) + b"".join(be16(i) for i in range(5))
          + s8(5) + bytes([0, 5, 9, 1, 2, 5, 2, 7, 9, 3, 9, 9, 4, 2, 7]))
EMPTY = bytes(4)
for hero_page in (0, 1):  # map m: entry m-1 (map 0 sits at the table's end)
    write("/dat/m/m0_%d.tmn" % hero_page, be32(0) + be32(160)
          + b"".join(be32(len(EMPTY) if m in (128, 131) else 0) for m in range(1, 161)) + EMPTY + ACTORS)
write("/dat/c/ef.ada", ada([anim()] * 120))
# an actor's anchor is column * 16 + 8, row * 16 + 12 (PlayerState.alignToTile): the offsets put the hero's
# 16x16 block on his tile and centre the 14x14 blocks of the others on theirs
write("/dat/c/1.ada", ada([anim(x=7, y=11)] * 6))      # the monster: base .. base+5 (attack facing 3)
for sid in range(2, 7):
    write("/dat/c/%d.ada" % sid, ada([anim(x=7, y=11)] * 2))   # people: base (still) and base+1 (moving)
for hero_page in (0, 1):
    for n in range(20):
        # blows 1, 2 of the combo (3, 4) end within PlayerState.cursor (7) ticks, so a press chains
        write("/dat/h/%d_%d.ani" % (hero_page, n), anim(5 if n in (3, 4) else 8, x=8, y=12))

# ---------------- /snd ----------------
MIDI = (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
        + b"MTrk" + struct.pack(">I", 12) + bytes([0, 0x90, 60, 64, 0x60, 0x80, 60, 0, 0, 0xFF, 0x2F, 0]))
for n in (2, 3, 6, 9, 12, 13):
    write("/snd/B%d.mid" % n, MIDI)
write("/1.mid", MIDI)                   # title music: SoundPlayer.playTrack(0, 1) reads "1.mid" (JAR root)
print("written to", OUT)
