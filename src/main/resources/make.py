#!/usr/bin/env python3
# Writes the game's resource files beside this script in the layouts GameCanvas reads. The art
# is placeholder: flat boxes of the sizes the code draws, and the sounds are silent MIDI files.
# Run it again after changing it: python3 src/main/resources/make.py
import math, os, struct, zlib
import texts

HERE = os.path.dirname(os.path.abspath(__file__))


def write(name, data):
	with open(os.path.join(HERE, name), 'wb') as f:
		f.write(data)


def png(width, height, boxes):
	"""An RGBA image of the given size; boxes are (x, y, w, h, fill, outline) with None for none."""
	pixels = [[(0, 0, 0, 0)] * width for _ in range(height)]
	for x, y, w, h, fill, outline in boxes:
		for j in range(y, y + h):
			for i in range(x, x + w):
				edge = i in (x, x + w - 1) or j in (y, y + h - 1)
				colour = outline if edge and outline else fill
				if colour:
					pixels[j][i] = colour + (255,)
	raw = b''.join(b'\0' + bytes(c for p in row for c in p) for row in pixels)

	def chunk(kind, data):
		return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
	return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
		+ chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def sheet(frames, fill=(200, 200, 200), outline=(60, 60, 60)):
	"""A sprite file: frames are (w, h) boxes stacked in one image, or an int naming an earlier
	frame to copy."""
	entries = b''
	boxes = []
	top = 0
	width = max(f[0] for f in frames if not isinstance(f, int))
	for f in frames:
		if isinstance(f, int):
			entries += struct.pack('>H', 0x4000 | f)
			continue
		w, h = f
		entries += struct.pack('>HHBBhh', 0, top, w, h, 0, 0)
		boxes.append((0, top, w, h, fill, outline))
		top += h
	image = png(width, top, boxes)
	header = struct.pack('>H', 22 + len(entries)) + bytes(4) + struct.pack('>h', len(frames)) + bytes(12) + struct.pack('>h', 1)
	return header + entries + struct.pack('>h', len(image)) + image


def archive(tables):
	"""Archive "/23": 16 skipped bytes, then per table a 16-bit offset (relative to its own
	position) and the tables, each a 16-bit count and its elements."""
	body = b''
	offsets = b''
	base = 2 * len(tables)
	for i, (kind, values) in enumerate(tables):
		offsets += struct.pack('>H', base + len(body) - 2 * i)
		body += struct.pack('>H', len(values))
		for v in values:
			if kind == 'b':
				body += struct.pack('>b', v)
			elif kind == 's':
				body += struct.pack('>h', v)
			elif kind == 'i':
				body += struct.pack('>i', v)
			else:
				body += struct.pack('>H', len(v)) + b''.join(struct.pack('>' + kind[1], x) for x in v)
	data = offsets + body
	assert len(data) <= 1197, len(data)
	return bytes(16) + data + bytes(1197 - len(data))


def text_file(groups):
	"""A group count, a 16-bit offset per group, then per group a string count and the strings,
	each a length byte and ISO-8859-1 bytes."""
	data = b''
	offsets = b''
	for g in groups:
		offsets += struct.pack('>H', 1 + 2 * len(groups) + len(data))
		data += bytes([len(g)]) + b''.join(bytes([len(s.encode('latin-1'))]) + s.encode('latin-1') for s in g)
	return bytes([len(groups)]) + offsets + data


def midi():
	# One silent track: a tempo event and the end of the track a beat later
	track = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x60\xff\x2f\x00'
	return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


# Sprite sheets
write('11', sheet([(160, 120), (32, 32), (100, 60)], (40, 80, 160)))
write('34', sheet([(9, 14), (8, 14)] + [1] * 158 + [0] + [1] * 159, None, (0, 0, 0)))
main = [(40, 40), (40, 40), (8, 16), (8, 8), (40, 40), (40, 40)] + [(10, 13)] * 10 + [(24, 12)] \
	+ [(30, 30)] * 7 + [(1, 1)] * 3 + [(20, 20)] * 9 + [(24, 24)] * 2 + [(1, 1)] * 3 + [(24, 24), (16, 20)] + [(32, 32)] * 3
write('8', sheet(main, (230, 200, 60)))
write('14', sheet([(8, 8)] * 6 + [(40, 40)] * 6 + [(80, 100), (80, 100), (80, 80), (80, 80), (80, 60), (80, 60)], (120, 170, 230)))
write('13', sheet([(16, 16)] * 9, (240, 140, 40)))
write('35', sheet([(20, 20)] * 3, (220, 60, 60)))
# Tiles: 0 ground, 1 road, 2 road marking, 3 pavement
tiles = b''
tile_png = png(16, 64, [(0, 0, 16, 16, (70, 150, 60), None), (0, 16, 16, 16, (110, 110, 110), None),
	(0, 32, 16, 16, (110, 110, 110), None), (0, 38, 16, 4, (240, 240, 240), None), (0, 48, 16, 16, (170, 160, 150), None)])
entries = b''.join(struct.pack('>HHBBhh', 0, 16 * i, 16, 16, 0, 0) for i in range(4))
write('32', struct.pack('>H', 22 + len(entries)) + bytes(4) + struct.pack('>h', 4) + bytes(12) + struct.pack('>h', 1)
	+ entries + struct.pack('>h', len(tile_png)) + tile_png)

# Images: the HUD parts, the splash and the three promoted games
write('0', png(60, 50, [(0, 0, 60, 50, (30, 60, 110), (0, 0, 0))]))
write('1', png(64, 50, [(0, 0, 64, 50, (30, 60, 110), (0, 0, 0))]))
write('2', png(80, 50, [(0, 0, 80, 50, (30, 60, 110), (0, 0, 0))]))
write('19', png(240, 262, [(0, 0, 240, 262, (20, 40, 90), (0, 0, 0))]))
for name in ('20', '21', '22'):
	write(name, png(60, 60, [(0, 0, 60, 60, (90, 90, 140), (0, 0, 0))]))

for name in ('33', '18', '7', '16', '9', '12'):
	write(name, midi())

# "/24": 192 headings a at 225 + 1.875a degrees, (cos, sin) in 1.14 fixed point, y up; a car
# heading a moves away from the screen-border point positionCamera puts it at
headings = []
for a in range(192):
	phi = math.radians(225 + 1.875 * a)
	headings += [round(16384 * math.cos(phi)), round(16384 * math.sin(phi))]
write('24', struct.pack('>384h', *headings))

# "/25": 160 unread bytes, the accent glyphs for characters 161-255 (glyphs 95-159 of a set), 93
# unread bytes and the system font's table
write('25', bytes(160) + bytes(95 + (c - 161) % 65 for c in range(161, 256)) + bytes(127) + bytes(93) + bytes(190))

# The map: every cell of the 15 x 30 map is chunk 0, a crossing of a road running east-west
# (block row 2) and one running north-south (block column 4). Blocks: 0 ground, 1 east-west road,
# 2 north-south road, 3 crossing. A tile entry is terrain (0 off road, 1 road) | transform << 5 |
# tile << 8.
write('3', bytes(450))
chunk = [(3 if c == 4 else 1) if r == 2 else (2 if c == 4 else 0) for r in range(4) for c in range(8)]
write('6', b''.join(bytes([b, 0]) for b in chunk) + bytes(2048 - 64))
ground = [0 << 8] * 64
road = [1 | 1 << 8] * 64
east_west = [1 | (2 if row == 3 else 1) << 8 for row in range(8) for col in range(8)]
north_south = [1 | 7 << 5 | (2 if col == 3 else 1) << 8 for row in range(8) for col in range(8)]
blocks = [ground, east_west, north_south, road] + [ground] * 37
write('5', struct.pack('>2624h', *[v for b in blocks for v in b]))

# "/15": the roads of chunk 0, right-hand traffic. Per direction a record before the crossing
# and one after it; a record's links name the records reached next, straight (code 0), left (1)
# or right (2); an after-crossing record leads on to the next cell's before-crossing record.
# Directions 0 east, 1 south, 2 west, 3 north (archive table 20).
EAST, SOUTH, WEST, NORTH = 0, 1, 2, 3
records = [  # x, y, direction, links (code, record)
	(480, 352, EAST, [(0, 1), (1, 7), (2, 5)]), (672, 352, EAST, [(0, 0)]),
	(672, 288, WEST, [(0, 3), (1, 5), (2, 7)]), (480, 288, WEST, [(0, 2)]),
	(544, 224, SOUTH, [(0, 5), (1, 1), (2, 3)]), (544, 416, SOUTH, [(0, 4)]),
	(608, 416, NORTH, [(0, 7), (1, 3), (2, 1)]), (608, 224, NORTH, [(0, 6)]),
]
roads = bytes([0, len(records)])
for x, y, d, links in records:
	roads += struct.pack('>hhB', x // 2, y // 2, len(links) | d << 5) + b''.join(bytes([code, r]) for code, r in links)
write('15', struct.pack('>bhh', 1, 0, len(roads)) + roads)
write('4', bytes([0]))

# "/23"
b, s, i = 'b', 's', 'i'
tables = [
	(b, [6, 7, 5]),  # 0 carousel items per page
	(b, [0]),  # 1 saved game present
	(b, [3, 4, 3, 3, 3, 3, 3, 3, 3, 3]),  # 2 help lines per page
	(b, [12, 6, 18, 0, 24, 7, 13, 19, 1, 23, 2, 8, 14, 20, 4, 11, 17, 3, 9, 21, 5, 10, 15, 16, 22]),  # 3 transition order
	(s, [16, 16] * 9),  # 4 card sizes
	(s, []), (s, []),  # 5, 6
	(b, [8, 7, 6, 5, 4, 3, 2, 1, 0, 1, 2, 3, 4, 5, 6, 7, 8]),  # 7 arrow frame per probe
	(s, []),  # 8
	(b, [0] * 28),  # 9 nudges of icons and signs
	(b, [42, 15] * 18),  # 10 arrow position in the HUD
	(b, []), (s, []), (b, []), (b, []), (b, []),  # 11-15
	(b, [12, 6, 12, 6, 10, 6]),  # 16 car radius and half width per model
	(b, [39, 44, 49, 54, 59, 64, 69, 74, 79]),  # 17 par time - 1 per level
	('Bb', []), (b, []),  # 18, 19
	(s, [16384, 0, 0, 16384, -16384, 0, 0, -16384]),  # 20 road directions
	(b, []), (s, []),  # 21, 22
	(b, [3, 3, 3, 3, 3, 3]),  # 23 pick-up stock per kind
	(b, [5, 10, 15, 20, 30, 40, 50, 60, 80, 100]),  # 24 pick-up chance by phase
	(b, [44, 49, 54, 59, 64, 69, 74, 79, 84]),  # 25 time limit - 1 per level
	(b, [1, 1, 2, 2, 2, 3, 3, 3, 3]),  # 26 parcels per level
	(b, [1, 1, 1, 2, 2, 2, 2, 3, 3]),  # 27 cells from the depot to the client
	(b, [1, 1, 1, 1, 1, 1, 1, 1]),  # 28 difficulty step after a fast level
	(b, [1, 1, 1, 1, 1, 1, 1, 1, 1]),  # 29 difficulty step after a failed level
	(b, [30, 50, 70, 85, 95, 20, 40, 60, 80, 90, 20, 40, 60, 80, 90]),  # 30 pick-up thresholds
	('Bb', [[0, 1, 2, 3, 4, 5], [2, 1, 3, 0, 5, 4], [4, 1, 4, 1, 0, 5], [0, 0, 3, 0, 3, 5]]),  # 31 pick-up kinds
	('Sh', []), ('Sh', []), ('Sh', []), ('Sh', []), ('Sh', []), ('Sh', []),  # 32-37
	(i, list(range(9))),  # 38 card frames
	(i, [12, 13, 14, 15, 16, 17]),  # 39 driver pictures
	(i, []),  # 40
]
write('23', archive(tables))

# Texts
write('10', text_file([['en', 'es', 'de', 'fr', 'it', 'pt']]).ljust(24, b'\0'))
for name, size, groups in zip(('27', '31', '26', '28', '29', '30'), (2438, 2598, 2605, 2656, 2503, 2507), texts.LANGUAGES):
	data = text_file(groups)
	assert len(data) <= size, (name, len(data), size)
	write(name, data)
