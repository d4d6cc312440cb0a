#!/usr/bin/env python3
"""Writes the placeholder resources under src/main/resources: the string tables /lng and /q0-/q7
in the layout GmgConfig.readStrings reads, blank PNGs sized to cover what the game cuts from
them, silent MIDI files, and /GMG/GMG_settings.txt. Run from the project root."""
import os
import struct
import zlib

OUT = os.path.join('src', 'main', 'resources')


def write(path, data):
    path = os.path.join(OUT, path.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def table(strings):
    """A count, the longest length, each length in 7 bits a byte (high bit: a second byte
    follows with bits 7 and up), then the Latin-1 bytes."""
    data = [s.encode('latin-1') for s in strings]
    out = struct.pack('>hh', len(data), max(len(d) for d in data))
    for d in data:
        n = len(d)
        out += bytes([n]) if n < 0x80 else bytes([0x80 | (n & 0x7F), n >> 7])
    return out + b''.join(data)


def numbered(count, name, given):
    return [given.get(i, '%s %d' % (name, i)) for i in range(count)]


LABELS = {
    0: 'Question ', 2: 'Correct!', 3: 'Wrong!', 5: 'No star', 6: 'Time is up!',
    8: 'Well played, (nik). The round (top) is over.', 9: 'Score',
    17: 'Is that your final answer, ', 18: '?', 21: 'The right answer was:',
    22: 'Welcome to the quiz, (nik).', 23: 'Six rounds wait for you.',
    24: 'Win a star in each round to go on.', 25: 'Good luck!',
    56: 'Answer as many as you can before the time runs out.',
    57: 'Each right answer in a row climbs the ladder.', 58: 'Press 0 to bank what you have.',
    59: 'A wrong answer loses the streak.',
    60: 'Stop the wheel to pick the subject.', 61: 'With 200 points or more you may bet.',
    63: 'The faster you answer, the more you score.', 64: 'Watch the time bar.',
    66: 'Choose how many answers the fuse needs.', 67: 'Answer before it burns down.',
    68: 'A right answer stops the prize slots.', 69: 'Some slots take points away.',
    70: 'Good luck, (nik)!',
    91: 'You earned a new star!', 103: 'Options', 107: 'Bank', 108: 'Bet', 109: 'Place a bet?',
    110: 'Points', 111: 'Bet', 112: 'How many?', 115: 'Score', 116: 'Star', 117: 'Points',
    118: 'Right', 119: 'Wrong', 120: 'Best run', 121: 'Worst run', 122: 'New record',
    126: 'Tip: read all four answers.', 127: 'Tip: the clock keeps running.',
    128: 'Tip: a wrong answer costs time.', 129: 'Tip: take a breath.',
    130: 'Tip: keep the streak going.', 131: 'Tip: fast answers score more.',
    132: 'Tip: trust your first idea.', 133: 'Tip: well done, (nik).',
    135: 'Thanks for playing, (nik).', 136: 'The end.',
}
for level, (top, bottom) in enumerate([('Time', 'Builder'), ('Hot', 'Chair'), ('Point', 'Picker'),
                                       ('Fast', 'Finger'), ('Bomb', 'Fuse'), ('Pie', 'Fight')]):
    LABELS[28 + 2 * level] = top
    LABELS[29 + 2 * level] = bottom
for subject in range(8):
    LABELS[92 + subject] = 'Subject %d' % subject

TEXTS = {
    0: 'Rounds', 1: 'Player', 2: 'Settings', 3: 'Questions', 4: 'Help', 5: 'Exit',
    6: 'Exit', 7: 'Yes', 8: 'No', 10: 'Music on', 11: 'Music off', 15: 'Vibration on',
    16: 'Vibration off', 17: 'Name', 21: 'Quit', 22: 'Resume', 27: 'A game is saved. ',
    29: 'Start again?', 30: 'Go on with it?', 31: 'Do you want to leave?', 32: 'Yes',
    33: 'No', 34: 'Records', 35: 'Play', 36: 'Change name', 38: 'Sound?', 39: 'More games',
    41: 'Play', 42: 'Level', 43: 'Level select', 44: 'Locked', 45: '2 answers',
    46: '3 answers', 47: '4 answers', 48: 'Records', 50: 'Quit the round?',
}

INFOS = {0: '', 3: 'Version '}


def questions(pack):
    out = []
    for q in range(50):
        out.append('Pack %d question %d?' % (pack, q + 1))
        out += ['Right %d' % (q + 1), 'Wrong A', 'Wrong B', 'Wrong C']
    return out


def strings():
    tables = [table(numbered(137, 'Label', LABELS)), table(numbered(68, 'Text', TEXTS)),
              table(numbered(66, 'Info', INFOS))]
    offsets, pos = [], 12
    for t in tables:
        offsets.append(pos)
        pos += len(t)
    write('/lng', struct.pack('>iii', *offsets) + b''.join(tables))
    for pack in range(8):
        write('/q%d' % pack, struct.pack('>i', 0) + table(questions(pack)))


def png(width, height, rgba):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = b''.join(b'\0' + bytes(rgba) * width for _ in range(height))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


GREY = (160, 160, 160, 255)
WHITE = (255, 255, 255, 255)
IMAGES = {
    '/hglass.png': (16, 16), '/Shading.png': (8, 8), '/gold.png': (16, 16), '/silver.png': (16, 16),
    '/bronze.png': (16, 16), '/LogoTyphon.png': (90, 66), '/LogoPlayerX.png': (123, 33),
    '/BUZZ_logo.png': (57, 50), '/BUZZ_title.png': (25, 24), '/Splash.png': (176, 206),
    '/GUI_Elems.png': (56, 10), '/GUI_Frame.png': (54, 160), '/BUZZ_Select.png': (68, 50),
    '/GUI_Hud.png': (74, 18), '/BUZZ_buzz.png': (37, 78), '/BUZZ_wheel.png': (92, 89),
    '/BUZZ_Bomb1.png': (160, 12), '/BUZZ_pie.png': (75, 32), '/BUZZi_timebuilder.png': (58, 54),
    '/BUZZi_hotchair.png': (54, 54), '/BUZZi_pointpicker.png': (54, 54),
    '/BUZZi_fastfinger.png': (54, 56), '/BUZZi_bomb.png': (54, 54), '/BUZZi_piefight.png': (57, 54),
    '/BUZZ_icons.png': (132, 22), '/BUZZ_piesight.png': (51, 50), '/BUZZ_medals.png': (66, 22),
    '/BUZZ_tip.png': (18, 18), '/GMG/img0.png': (176, 100), '/GMG/img1.png': (176, 100),
    '/GMG/img2.png': (176, 100), '/GMG/imgt.png': (176, 100),
}
FONTS = {'/FNT_Small.png': (56, 39), '/FNT_Medium.png': (134, 97)}

MUSIC = ['/intromusic.mid', '/ambience1.mid', '/roundsummary.mid', '/passscreen.mid', '/Select.mid',
         '/Correct.mid', '/Wrong.mid', '/LowTime.mid']


def midi():
    """One bar of silence: a note switched on at velocity 0, then the end of the track."""
    track = b'\x00\x90\x3c\x00' + b'\x83\x00\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


GMG = ('[GMG-Prompt-en]Visit our page?\r\n[GMG-Menu-en]More games\r\n'
       '[GMG-Message-en]More games wait for you online.\r\n[GMG-Close-en]Close\r\n')

if __name__ == '__main__':
    strings()
    for name, size in IMAGES.items():
        write(name, png(size[0], size[1], GREY))
    for name, size in FONTS.items():
        write(name, png(size[0], size[1], WHITE))
    for name in MUSIC:
        write(name, midi())
    write('/GMG/GMG_settings.txt', GMG.encode('latin-1'))
