#!/usr/bin/env python3
"""Builds the menu language files and the two bitmap fonts read by PoolMenu.

Outputs (jar root, src/main/resources/):
  menu_en.bin menu_fr.bin menu_de.bin menu_it.bin menu_es.bin
  smallfont.bin smallfont.png bigfont.bin bigfont.png

Menu file (all ints little-endian, all offsets absolute):
  i32 n, n x (i32 tag, i32 offset)        tags 0 strings, 1 lists, 2 pages, 4 layouts
  section: i32 count, count x i32 offset  one offset per record
  string:  u16 len, len ISO-8859-1 bytes  ('\n' = forced break in wrapped texts)
  list:    i32 count, count x i32 string offset
  page:    E, I, layout, item area, parent, saved sel, 4 area element counts,
           left action (label, type, target, id), right action, E elements, I items (4 bytes)
  layout:  i32 areas, flags, scroll step, scroll area, 0, areas x 18-byte area
  area:    i32 back colour (-1 none), i32 text colour, i32 selected colour,
           anchor, font, clip x, y, w, h
Font file: 256-byte map char -> glyph (255 none), then 6-byte glyphs
  (advance, height, sheet x, sheet y, 0, ascent); the last five are the accents
  acute, grave, circumflex, tilde, diaeresis.
Standard library only: python3 tools/menus.py [output dir]
"""
import os
import struct
import sys
import zlib

OUT = sys.argv[1] if len(sys.argv) > 1 else os.path.join(
    os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# ---------------------------------------------------------------- fonts
ACCENTS = ['acute', 'grave', 'circ', 'tilde', 'diaer']
SMALL_PUNCT = ".,:;!?'\"$+/()-%&*\xa1\xbf"      # '$' lands on glyph 46 (see textWidth)
BIG_PUNCT = ".,:!?'-/$%\xa1\xbf"
FONTS = {
    # name: (size, punctuation, cap height, letter width, accent w/h/ascent, sheet width)
    'smallfont': (628, SMALL_PUNCT, 7, 5, (5, 2, 10), 128),
    'bigfont': (586, BIG_PUNCT, 11, 9, (7, 3, 14), 160),
}
NARROW = {  # char: (small advance, big advance); others use the font's letter width
    'I': (3, 5), '1': (3, 5), '.': (2, 4), ',': (2, 4), ':': (2, 4), ';': (2, 4), '!': (2, 4),
    "'": (2, 4), '\xa1': (2, 4), '(': (3, 5), ')': (3, 5), '"': (4, 6)}


def font_glyphs(punct, cap, width, acc):
    """Glyph list [(char, advance, height, ascent)]; the accents come last."""
    big = cap > 7
    glyphs = []
    for ch in '0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ\xc7\xd1' + punct:
        w, h, asc = NARROW.get(ch, (width, width))[big], cap, cap
        if ch in '.,':
            h, asc = (2, 2) if ch == '.' else (3, 2)
        elif ch == '-':
            h, asc = 2, cap // 2 + 1
        elif ch in '\'"':
            h = 3
        elif ch == '\xc7':
            h = cap + 2                      # cedilla below the baseline
        elif ch == '\xd1':
            h, asc = cap + 3, cap + 3        # tilde above
        glyphs.append((ch, w, h, asc))
    for name in ACCENTS:
        glyphs.append((name, acc[0], acc[1], acc[2]))
    return glyphs


def png(width, height, rows):
    """RGBA PNG from rows of (r, g, b, a) tuples."""
    raw = b''.join(b'\0' + bytes(c for px in row for c in px) for row in rows)
    chunk = lambda t, d: (struct.pack('>I', len(d)) + t + d +
                          struct.pack('>I', zlib.crc32(t + d) & 0xffffffff))
    return (b'\x89PNG\r\n\x1a\n' +
            chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0)) +
            chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def build_font(name):
    size, punct, cap, width, acc, sheet_w = FONTS[name]
    glyphs = font_glyphs(punct, cap, width, acc)
    assert 256 + 6 * len(glyphs) == size, (name, len(glyphs))
    # textWidth measures glyphs 32 and 46, Ç, Ñ and missing characters with glyph 0's width.
    for i in (32, 46) + tuple(i for i, g in enumerate(glyphs) if g[0] in '\xc7\xd1'):
        assert glyphs[i][1] == glyphs[0][1], (name, glyphs[i])
    cmap = bytearray([255] * 256)
    recs, cells = bytearray(), []
    x = y = 0
    row_h = cap + 4
    for i, (ch, w, h, asc) in enumerate(glyphs):
        if x + w > sheet_w:
            x, y = 0, y + row_h
        if len(ch) == 1:
            cmap[ord(ch)] = i
            if 'A' <= ch <= 'Z':
                cmap[ord(ch.lower())] = i       # plain lower case is not folded by the code
        recs += bytes([w, h, x, y, 0, asc])
        cells.append((x, y, w, h))
        x += w
    sheet_h = y + row_h
    # One solid block per glyph; the big font overlaps by 1 px, so its blocks leave a gap.
    pixels = [[(0, 0, 0, 0)] * sheet_w for _ in range(sheet_h)]
    for cx, cy, w, h in cells:
        for yy in range(cy, cy + h):
            for xx in range(cx, cx + max(1, w - (2 if cap > 7 else 0))):
                pixels[yy][xx] = (255, 255, 255, 255)
    data = bytes(cmap) + bytes(recs)
    assert len(data) == size
    return data, png(sheet_w, sheet_h, pixels), cmap


# ---------------------------------------------------------------- menu structure
# string ids used by the page data (the same in every language)
(EMPTY, LANG_EN, LANG_FR, LANG_DE, LANG_IT, LANG_ES, S_LANGUAGE, S_MAIN, S_CAREER,
 S_TWO, S_PRACTICE, S_RANDOM, S_HELP, S_OPTIONS, S_EXIT, S_SELECT, S_BACK, S_CITY,
 S_TABLE, S_PLAY, S_MONEYMATCH, S_BET, S_STAKE, S_LOCKED, S_NOMONEY, S_WELLDONE,
 S_CITYDONE, S_CITYTEXT, S_UK, S_US, S_NINE, S_SOUND, S_AIMLINE, S_HINTS,
 S_OK) = range(35)
S_CONTROLS, S_CHALLENGES = 39, 40
N_STRINGS, N_PAGES = 85, 19

# layouts: flags, [(background, text, selected, anchor, font, x, y, w, h)]
WHITE, GREY, GOLD, NOFILL = 0xFFFFFF, 0xC0C0C0, 0xFFD000, -1
TITLE = (NOFILL, WHITE, WHITE, 17, 2, 0, 8, 240, 30)
L_MENU, L_TEXT, L_CITY, L_TABLES, L_POPUP = range(5)
LAYOUTS = [
    (0, [TITLE, (NOFILL, GREY, GOLD, 17, 0, 0, 46, 240, 236)]),
    (2, [TITLE, (NOFILL, WHITE, WHITE, 17, 0, 8, 46, 224, 234)]),
    (0, [TITLE, (NOFILL, WHITE, WHITE, 17, 0, 0, 44, 240, 150),
         (NOFILL, GREY, GOLD, 17, 0, 0, 196, 240, 48),
         (NOFILL, WHITE, WHITE, 17, 0, 0, 248, 240, 20)]),
    (2, [TITLE, (NOFILL, WHITE, WHITE, 17, 0, 0, 48, 240, 196),
         (NOFILL, WHITE, WHITE, 17, 0, 0, 248, 240, 20)]),
    (0, [TITLE, (0x000000, WHITE, WHITE, 20, 0, 0, 48, 240, 130),
         (NOFILL, WHITE, WHITE, 17, 0, 0, 184, 240, 20),
         (NOFILL, GREY, GOLD, 17, 0, 0, 208, 240, 76)]),
]

NONE = (-1, -1, 0, 0)                    # soft key without label or action


def el(string=EMPTY, kind=0, param=0, special=0):
    return (string, kind, param, special)


def link(label, target, action=0):
    return (label, 3, target, action)


def item(label, action):
    return (label, 0, 0, action)


SEL = (S_SELECT, 8, 0, 0)                # left key: run the selected item's record
BACK2 = (S_BACK, 3, 2, 0)
# special drawing ids (element/item byte 3)
SP_CITYPIC, SP_TRIANGLE, SP_CHALNAME, SP_MONEY, SP_PRIZE, SP_PORTRAIT, SP_MESSAGE, SP_WON = \
    7, 9, 10, 12, 13, 15, 16, 20
POPUP_BODY = [el(special=SP_PORTRAIT), el(special=SP_MESSAGE)]
# page id: (layout, item area, left, right, [elements of area 0, 1, 2, 3], [items])
PAGES = {
    0: (L_MENU, 1, SEL, NONE, [[el(S_LANGUAGE)]],
        [item(LANG_EN, 1), item(LANG_FR, 2), item(LANG_DE, 3), item(LANG_IT, 4), item(LANG_ES, 5)]),
    2: (L_MENU, 1, SEL, NONE, [[el(S_MAIN)]],
        [link(S_CAREER, 4), link(S_TWO, 13), link(S_PRACTICE, 14), item(S_RANDOM, 6),
         link(S_HELP, 16), link(S_OPTIONS, 18), item(S_EXIT, 27)]),
    4: (L_CITY, 2, (S_SELECT, 3, 5, 0), BACK2,
        [[el(S_CITY)], [el(kind=2, special=SP_CITYPIC)], [], [el(special=SP_MONEY)]],
        [(EMPTY, 9, 2, 0)]),                            # value-only item on list 2 (cities)
    5: (L_TABLES, 1, (S_SELECT, 3, 6, 0), (S_BACK, 3, 4, 0),
        [[el(S_TABLE)], [el(special=SP_TRIANGLE)], [el(special=SP_MONEY)]], []),
    6: (L_POPUP, 3, (S_PLAY, 3, 5, 11), (S_BACK, 3, 5, 0),
        [[el(special=SP_CHALNAME)], POPUP_BODY, [el(special=SP_PRIZE)]], []),
    7: (L_POPUP, 3, (S_PLAY, 3, 8, 0), (S_BACK, 3, 5, 0),
        [[el(S_MONEYMATCH)], POPUP_BODY, [el(special=SP_MONEY)]], []),
    8: (L_POPUP, 3, (S_PLAY, 3, 5, 11), (S_BACK, 3, 5, 0),
        [[el(S_BET)], POPUP_BODY, [el(special=SP_MONEY)]],
        [(S_STAKE, 4, 6, 17)]),                         # label + value from list 6, action 17
    9: (L_POPUP, 3, (S_OK, 3, 5, 0), (S_BACK, 3, 5, 0),
        [[el(S_LOCKED)], POPUP_BODY, [el(special=SP_MONEY)]], []),
    10: (L_POPUP, 3, (S_OK, 3, 5, 0), (S_BACK, 3, 5, 0),
         [[el(S_NOMONEY)], POPUP_BODY, [el(special=SP_MONEY)]], []),
    11: (L_TEXT, 1, (S_OK, 3, 5, 19), NONE,
         [[el(S_WELLDONE)], [el(special=SP_WON), el(special=SP_MONEY)]], []),
    12: (L_TEXT, 1, (S_OK, 3, 4, 0), NONE, [[el(S_CITYDONE)], [el(S_CITYTEXT, 1)]], []),
    13: (L_MENU, 1, SEL, BACK2, [[el(S_TWO)]],
         [item(S_UK, 21), item(S_US, 22), item(S_NINE, 23)]),
    14: (L_MENU, 1, SEL, BACK2, [[el(S_PRACTICE)]],
         [item(S_UK, 24), item(S_US, 25), item(S_NINE, 26)]),
    16: (L_MENU, 1, SEL, BACK2, [[el(S_HELP)]],
         [link(S_CONTROLS, 17, 28), link(S_CAREER, 17, 29), link(S_CHALLENGES, 17, 30),
          link(S_UK, 17, 31), link(S_US, 17, 32), link(S_NINE, 17, 33)]),
    # element 1 (record byte 22) is the help text, rewritten to string 44..49 by actions 28..33
    17: (L_TEXT, 1, NONE, (S_BACK, 3, 16, 0), [[el(S_HELP)], [el(44, 1)]], []),
    18: (L_MENU, 1, SEL, BACK2, [[el(S_OPTIONS)]],
         [(S_SOUND, 4, 0, 34), (S_AIMLINE, 4, 0, 0), (S_HINTS, 4, 0, 0),
          link(S_LANGUAGE, 0)]),                        # language last: dropped when forced
}
for stub in (1, 3, 15):                                  # never reached
    PAGES[stub] = (L_MENU, 1, NONE, BACK2, [[el()]], [])

GOALS = 'RBRBRBRARBRRBYYRRRRYY'                          # per challenge id: goal ...
SHOTS = [4, 3, 4, 3, 5, 3, 10, 12, 12, 3, 6, 12, 5, 6, 4, 5, 10, 8, 10, 15, 12]  # ... shot limit

# ---------------------------------------------------------------- texts
# "N text": string N;  "gN text": list 5 (in-game) entry N;  city/opp/onoff: lists 2, 3, 0
# ('|' separates entries);  chal: list 4 pattern;  goalR/Y/B/A + foul: strings 50..70.
# '~' is a forced line break.
TEXT = {}
TEXT['en'] = r"""
6 LANGUAGE
7 MAIN MENU
8 CAREER
9 TWO PLAYERS
10 PRACTICE
11 RANDOM CHALLENGE
12 HELP
13 OPTIONS
14 EXIT
15 SELECT
16 BACK
17 CHOOSE A CITY
18 CHOOSE A TABLE
19 PLAY
20 MONEY MATCH
21 PLACE YOUR BET
22 STAKE
23 TABLE LOCKED
24 NOT ENOUGH MONEY
25 WELL DONE!
26 CITY COMPLETE
27 YOU HAVE BEATEN EVERY TABLE IN THIS CITY.~~NOW TAKE ON ANOTHER CITY!
28 UK 8-BALL
29 US 8-BALL
30 9-BALL
31 SOUND
32 AIM LINE
33 SHOT HINTS
34 OK
35 MONEY: $
36 PRIZE: $
37 YOU WON $
39 CONTROLS
40 CHALLENGES
44 4 AND 6 TURN THE CUE, 2 AND 8 CHANGE THE VIEW.~PRESS 5 TO SET SPIN: MOVE THE DOT ON THE CUE BALL. AT THE TOP EDGE IT GIVES A SWERVE SHOT (4 OR 6 PICKS THE SIDE), AT THE BOTTOM EDGE A JUMP SHOT.~PRESS 5 FOR THE POWER BAR, 5 TO START IT AND 5 AGAIN TO SHOOT.~* SWITCHES THE AIM LINE ON OR OFF.~THE RIGHT SOFT KEY GOES BACK A STEP, OR OPENS THE GAME MENU WHILE AIMING.~WITH THE BALL IN HAND, MOVE THE CUE BALL AND PRESS 5 TO PLACE IT.
45 PLAY THROUGH LONDON (UK 8-BALL), NEW YORK (US 8-BALL) AND LOS ANGELES (9-BALL). EACH CITY HAS TEN TABLES.~ON A MONEY TABLE YOU BET AGAINST A LOCAL PLAYER. A CHALLENGE TABLE PAYS $250. YOU NEED $200 TO PLAY FOR MONEY.~BEAT EVERY TABLE IN A ROW AND BUILD UP YOUR MONEY TO OPEN THE NEXT ROW. BEAT ALL TEN TABLES TO COMPLETE THE CITY.
46 A CHALLENGE SETS UP A POSITION. POT THE BALLS IT ASKS FOR WITHIN THE SHOT LIMIT SHOWN ON SCREEN. ANY FOUL ENDS THE CHALLENGE.~RANDOM CHALLENGE PLAYS ONE OF THE CHALLENGE TABLES YOU HAVE OPENED IN YOUR CAREER.
47 REDS AND YELLOWS. THE FIRST LEGAL POT DECIDES YOUR COLOUR. POT ALL YOUR BALLS, THEN THE BLACK, TO WIN.~AFTER A FOUL YOUR OPPONENT HAS TWO SHOTS. POTTING THE BLACK TOO EARLY LOSES THE FRAME.
48 SOLIDS AND STRIPES. POT ALL YOUR GROUP, THEN THE 8 BALL, TO WIN.~A FOUL GIVES YOUR OPPONENT THE BALL IN HAND. AFTER AN ILLEGAL BREAK THE OPPONENT MAY PLAY ON, RE-RACK AND BREAK, OR MAKE YOU BREAK AGAIN.
49 ALWAYS HIT THE LOWEST BALL ON THE TABLE FIRST. POT THE 9 TO WIN.~A FOUL GIVES YOUR OPPONENT THE BALL IN HAND.~RIGHT AFTER THE BREAK YOU MAY PLAY A PUSH OUT. YOUR OPPONENT THEN DECIDES WHO TAKES THE NEXT SHOT.
71 THIS TABLE IS LOCKED. BEAT EVERY TABLE IN THE ROW BELOW AND BUILD UP YOUR MONEY TO OPEN IT.
72 YOU NEED AT LEAST $200 TO PLAY FOR MONEY. WIN A FEW CHALLENGE TABLES FIRST.
73 THINK YOU CAN CLEAR THIS ONE?
74 NOBODY HAS CRACKED THIS TABLE YET.
75 LET ME SEE WHAT YOU CAN DO.
76 NEW IN TOWN? PUT YOUR MONEY ON THE TABLE.
77 THIS IS MY TABLE. HOW MUCH ARE YOU BETTING?
78 EASY MONEY. RACK THEM UP.
79 WE ARE PRETTY EVEN. TIME TO SETTLE IT.
80 YOU GOT LUCKY LAST TIME.
81 BACK FOR MORE? LET US RAISE THE STAKES.
82 NOT YOU AGAIN... GO EASY ON ME.
83 YOU HAVE TAKEN ENOUGH OF MY MONEY.
84 ONE MORE GAME. THIS TIME I AM READY.
city LONDON|NEW YORK|LOS ANGELES
opp ALFIE|MAGGIE|THE DUKE|SAL|ROXY|BIG TONY|DUSTY|CARMEN|THE ACE
onoff ON|OFF
chal CHALLENGE %d
goalR POT ALL THE REDS, THEN THE BLACK, IN %d SHOTS OR FEWER.
goalY POT ALL THE YELLOWS, THEN THE BLACK, IN %d SHOTS OR FEWER.
goalB POT THE BLACK IN %d SHOTS OR FEWER.
goalA CLEAR THE TABLE IN %d SHOTS OR FEWER, WITH THE BLACK LAST.
foul  ANY FOUL ENDS THE CHALLENGE.
g0 FOUL!
g1 PLAYER 1 WINS!
g2 PLAYER 2 WINS!
g3 PLAYER 1
g4 PLAYER 2
g5 TO BREAK
g6 QUIT GAME?
g7 ILLEGAL BREAK!
g8 CHOOSE GROUP
g9 STRIPES
g10 SOLIDS
g11 PLAYER 1 CHOOSES
g12 PLAYER 2 CHOOSES
g13 PLAY ON
g14 RE-RACK AND BREAK
g15 OPPONENT BREAKS
g16 PLAYER 1: PUSH OUT?
g17 PLAYER 2: PUSH OUT?
g18 YES
g19 NO
g20 PASS SHOT BACK?
g21 SHOT PASSED BACK
g22 SUGGESTED SHOT
g23 REDS
g24 YELLOWS
g25 MENU
g26 CONTINUE
g27 STATISTICS
g28 RESTART
g29 OBJECTIVE
g30 REPLAY
g31 QUIT
g32 RETRY
g33 MAIN MENU
g34 SHOTS
g35 POTTING SHOTS
g36 POT SUCCESS %
g37 BALLS POTTED
g38 FOULS
g39 BEST RUN
g40 BEST:
g41 CHALLENGE FAILED
g42 WELL DONE!
g43 CHALLENGE COMPLETE
g44 START
g45 CONTINUE
g46 OK
g47 LOADING
g48 YOU WIN!
g49 YOU LOSE!
g50 BACK
g51 P
"""
TEXT['fr'] = r"""
6 LANGUE
7 MENU PRINCIPAL
8 CARRIÈRE
9 DEUX JOUEURS
10 ENTRAÎNEMENT
11 DÉFI AU HASARD
12 AIDE
13 OPTIONS
14 QUITTER
15 CHOISIR
16 RETOUR
17 CHOISIS UNE VILLE
18 CHOISIS UNE TABLE
19 JOUER
20 PARTIE D'ARGENT
21 PLACE TA MISE
22 MISE
23 TABLE FERMÉE
24 PAS ASSEZ D'ARGENT
25 BRAVO !
26 VILLE TERMINÉE
27 TU AS BATTU TOUTES LES TABLES DE CETTE VILLE.~~À TOI LA VILLE SUIVANTE !
28 8-BALL ANGLAIS
29 8-BALL AMÉRICAIN
30 9-BALL
31 SON
32 LIGNE DE VISÉE
33 CONSEILS DE TIR
34 OK
35 ARGENT : $
36 GAIN : $
37 TU AS GAGNÉ $
39 COMMANDES
40 DÉFIS
44 4 ET 6 TOURNENT LA QUEUE, 2 ET 8 CHANGENT LA VUE.~5 RÈGLE L'EFFET : DÉPLACE LE POINT SUR LA BILLE BLANCHE. EN HAUT, C'EST UN COUP À EFFET COURBE (4 OU 6 CHOISIT LE CÔTÉ), EN BAS UN COUP SAUTÉ.~APPUIE SUR 5 POUR LA JAUGE DE PUISSANCE, 5 POUR LA LANCER ET ENCORE 5 POUR TIRER.~* AFFICHE OU CACHE LA LIGNE DE VISÉE.~LA TOUCHE DROITE REVIENT EN ARRIÈRE, OU OUVRE LE MENU PENDANT LA VISÉE.~BILLE EN MAIN : DÉPLACE LA BLANCHE ET APPUIE SUR 5 POUR LA POSER.
45 JOUE À LONDRES (8-BALL ANGLAIS), NEW YORK (8-BALL AMÉRICAIN) ET LOS ANGELES (9-BALL). CHAQUE VILLE A DIX TABLES.~SUR UNE TABLE D'ARGENT, TU PARIES CONTRE UN JOUEUR DU COIN. UNE TABLE DE DÉFI RAPPORTE 250 $. IL FAUT 200 $ POUR JOUER DE L'ARGENT.~BATS TOUTES LES TABLES D'UNE RANGÉE ET GAGNE ASSEZ D'ARGENT POUR OUVRIR LA SUIVANTE. BATS LES DIX TABLES POUR FINIR LA VILLE.
46 UN DÉFI PROPOSE UNE POSITION. EMPOCHE LES BILLES DEMANDÉES SANS DÉPASSER LE NOMBRE DE COUPS AFFICHÉ. LA MOINDRE FAUTE MET FIN AU DÉFI.~DÉFI AU HASARD JOUE UNE DES TABLES DE DÉFI OUVERTES DANS TA CARRIÈRE.
47 ROUGES ET JAUNES. LA PREMIÈRE BILLE EMPOCHÉE DÉCIDE DE TA COULEUR. EMPOCHE TES BILLES, PUIS LA NOIRE, POUR GAGNER.~APRÈS UNE FAUTE, L'ADVERSAIRE A DEUX COUPS. EMPOCHER LA NOIRE TROP TÔT FAIT PERDRE LA MANCHE.
48 PLEINES ET RAYÉES. EMPOCHE TON GROUPE, PUIS LA 8, POUR GAGNER.~UNE FAUTE DONNE LA BILLE EN MAIN À L'ADVERSAIRE. APRÈS UNE CASSE IRRÉGULIÈRE, IL PEUT CONTINUER, REPLACER ET CASSER, OU TE FAIRE CASSER À NOUVEAU.
49 TOUCHE TOUJOURS D'ABORD LA PLUS PETITE BILLE. EMPOCHE LA 9 POUR GAGNER.~UNE FAUTE DONNE LA BILLE EN MAIN À L'ADVERSAIRE.~JUSTE APRÈS LA CASSE, TU PEUX JOUER UN PUSH OUT. L'ADVERSAIRE DÉCIDE ALORS QUI JOUE LE COUP SUIVANT.
71 CETTE TABLE EST FERMÉE. BATS TOUTES LES TABLES DE LA RANGÉE DU DESSOUS ET AUGMENTE TON ARGENT POUR L'OUVRIR.
72 IL TE FAUT AU MOINS 200 $ POUR JOUER DE L'ARGENT. GAGNE D'ABORD QUELQUES TABLES DE DÉFI.
73 TU CROIS POUVOIR RÉUSSIR CELLE-CI ?
74 PERSONNE N'A ENCORE VAINCU CETTE TABLE.
75 MONTRE-MOI CE QUE TU SAIS FAIRE.
76 NOUVEAU EN VILLE ? MISE TON ARGENT SUR LA TABLE.
77 C'EST MA TABLE. COMBIEN TU PARIES ?
78 DE L'ARGENT FACILE. PLACE LES BILLES.
79 ON EST À ÉGALITÉ. IL EST TEMPS DE RÉGLER ÇA.
80 TU AS EU DE LA CHANCE LA DERNIÈRE FOIS.
81 TU EN VEUX ENCORE ? MONTONS LES ENJEUX.
82 ENCORE TOI... VAS-Y DOUCEMENT.
83 TU M'AS DÉJÀ PRIS ASSEZ D'ARGENT.
84 UNE DERNIÈRE PARTIE. CETTE FOIS, JE SUIS PRÊT.
city LONDRES|NEW YORK|LOS ANGELES
opp ALFIE|MAGGIE|LE DUC|SAL|ROXY|BIG TONY|DUSTY|CARMEN|L'AS
onoff OUI|NON
chal DÉFI %d
goalR EMPOCHE TOUTES LES ROUGES, PUIS LA NOIRE, EN %d COUPS AU PLUS.
goalY EMPOCHE TOUTES LES JAUNES, PUIS LA NOIRE, EN %d COUPS AU PLUS.
goalB EMPOCHE LA NOIRE EN %d COUPS AU PLUS.
goalA VIDE LA TABLE EN %d COUPS AU PLUS, LA NOIRE EN DERNIER.
foul  LA MOINDRE FAUTE MET FIN AU DÉFI.
g0 FAUTE !
g1 LE JOUEUR 1 GAGNE !
g2 LE JOUEUR 2 GAGNE !
g3 JOUEUR 1
g4 JOUEUR 2
g5 À LA CASSE
g6 QUITTER LA PARTIE ?
g7 CASSE IRRÉGULIÈRE !
g8 CHOIX DU GROUPE
g9 RAYÉES
g10 PLEINES
g11 LE JOUEUR 1 CHOISIT
g12 LE JOUEUR 2 CHOISIT
g13 CONTINUER
g14 REPLACER ET CASSER
g15 L'ADVERSAIRE CASSE
g16 JOUEUR 1 : PUSH OUT ?
g17 JOUEUR 2 : PUSH OUT ?
g18 OUI
g19 NON
g20 RENDRE LE COUP ?
g21 COUP RENDU
g22 COUP CONSEILLÉ
g23 ROUGES
g24 JAUNES
g25 MENU
g26 CONTINUER
g27 STATISTIQUES
g28 RECOMMENCER
g29 OBJECTIF
g30 REVOIR LE COUP
g31 QUITTER
g32 RÉESSAYER
g33 MENU PRINCIPAL
g34 COUPS
g35 COUPS RÉUSSIS
g36 RÉUSSITE %
g37 BILLES EMPOCHÉES
g38 FAUTES
g39 MEILLEURE SÉRIE
g40 RECORD :
g41 DÉFI ÉCHOUÉ
g42 BRAVO !
g43 DÉFI RÉUSSI
g44 JOUER
g45 CONTINUER
g46 OK
g47 CHARGEMENT
g48 VICTOIRE !
g49 DÉFAITE !
g50 RETOUR
g51 J
"""
TEXT['de'] = r"""
6 SPRACHE
7 HAUPTMENÜ
8 KARRIERE
9 ZWEI SPIELER
10 TRAINING
11 ZUFALLS-AUFGABE
12 HILFE
13 OPTIONEN
14 BEENDEN
15 WÄHLEN
16 ZURÜCK
17 WÄHLE EINE STADT
18 WÄHLE EINEN TISCH
19 SPIELEN
20 GELDSPIEL
21 DEIN EINSATZ
22 EINSATZ
23 TISCH GESPERRT
24 ZU WENIG GELD
25 GUT GEMACHT!
26 STADT GESCHAFFT
27 DU HAST ALLE TISCHE DIESER STADT BESIEGT.~~JETZT IST DIE NÄCHSTE STADT DRAN!
28 8-BALL UK
29 8-BALL US
30 9-BALL
31 TON
32 ZIELLINIE
33 STOSSTIPPS
34 OK
35 GELD: $
36 PREIS: $
37 GEWINN: $
39 STEUERUNG
40 AUFGABEN
44 4 UND 6 DREHEN DEN QUEUE, 2 UND 8 ÄNDERN DIE ANSICHT.~MIT 5 STELLST DU DEN EFFET EIN: SCHIEB DEN PUNKT AUF DER WEISSEN. OBEN AM RAND GIBT ES EINEN KURVENSTOSS (4 ODER 6 WÄHLT DIE SEITE), UNTEN EINEN SPRUNGSTOSS.~5 ZEIGT DIE KRAFTANZEIGE, 5 STARTET SIE UND NOCH EINMAL 5 STÖSST.~* SCHALTET DIE ZIELLINIE EIN ODER AUS.~DIE RECHTE SOFTTASTE GEHT EINEN SCHRITT ZURÜCK ODER ÖFFNET BEIM ZIELEN DAS SPIELMENÜ.~BEI LÄUFER IN DER HAND: WEISSE BEWEGEN UND MIT 5 ABLEGEN.
45 SPIELE DICH DURCH LONDON (8-BALL UK), NEW YORK (8-BALL US) UND LOS ANGELES (9-BALL). JEDE STADT HAT ZEHN TISCHE.~AN EINEM GELDTISCH WETTEST DU GEGEN EINEN SPIELER AUS DER STADT. EIN AUFGABENTISCH BRINGT $250. FÜR GELDSPIELE BRAUCHST DU $200.~BESIEGE ALLE TISCHE EINER REIHE UND SAMMLE GENUG GELD, UM DIE NÄCHSTE REIHE ZU ÖFFNEN. BESIEGE ALLE ZEHN TISCHE, UM DIE STADT ZU SCHAFFEN.
46 EINE AUFGABE STELLT EINE POSITION. VERSENKE DIE VERLANGTEN KUGELN INNERHALB DER ANGEZEIGTEN STOSSZAHL. JEDES FOUL BEENDET DIE AUFGABE.~ZUFALLS-AUFGABE SPIELT EINEN DER AUFGABENTISCHE, DIE DU IN DER KARRIERE GEÖFFNET HAST.
47 ROTE UND GELBE. DIE ERSTE GÜLTIG VERSENKTE KUGEL BESTIMMT DEINE FARBE. VERSENKE ALLE DEINE KUGELN UND DANN DIE SCHWARZE.~NACH EINEM FOUL HAT DER GEGNER ZWEI STÖSSE. WER DIE SCHWARZE ZU FRÜH VERSENKT, VERLIERT.
48 VOLLE UND HALBE. VERSENKE DEINE GRUPPE UND DANN DIE 8.~EIN FOUL GIBT DEM GEGNER LÄUFER IN DER HAND. NACH EINEM UNGÜLTIGEN ANSTOSS KANN ER WEITERSPIELEN, NEU AUFBAUEN UND ANSTOSSEN ODER DICH NOCH EINMAL ANSTOSSEN LASSEN.
49 SPIELE IMMER ZUERST DIE NIEDRIGSTE KUGEL AN. WER DIE 9 VERSENKT, GEWINNT.~EIN FOUL GIBT DEM GEGNER LÄUFER IN DER HAND.~DIREKT NACH DEM ANSTOSS DARFST DU EINEN PUSH-OUT SPIELEN. DER GEGNER ENTSCHEIDET DANN, WER WEITERSPIELT.
71 DIESER TISCH IST GESPERRT. BESIEGE ALLE TISCHE DER REIHE DARUNTER UND VERMEHRE DEIN GELD, UM IHN ZU ÖFFNEN.
72 FÜR EIN GELDSPIEL BRAUCHST DU MINDESTENS $200. GEWINNE ZUERST EIN PAAR AUFGABENTISCHE.
73 GLAUBST DU, DU SCHAFFST DAS?
74 DIESEN TISCH HAT NOCH KEINER GEKNACKT.
75 ZEIG MIR, WAS DU KANNST.
76 NEU IN DER STADT? LEG DEIN GELD AUF DEN TISCH.
77 DAS IST MEIN TISCH. WIE VIEL SETZT DU?
78 LEICHT VERDIENTES GELD. BAU AUF.
79 WIR SIND ETWA GLEICH GUT. ZEIT FÜR EINE ENTSCHEIDUNG.
80 LETZTES MAL HATTEST DU GLÜCK.
81 NOCH NICHT GENUG? ERHÖHEN WIR DEN EINSATZ.
82 NICHT DU SCHON WIEDER... SEI GNÄDIG.
83 DU HAST MIR GENUG GELD ABGENOMMEN.
84 NOCH EIN SPIEL. DIESMAL BIN ICH BEREIT.
city LONDON|NEW YORK|LOS ANGELES
opp ALFIE|MAGGIE|DER HERZOG|SAL|ROXY|BIG TONY|DUSTY|CARMEN|DAS ASS
onoff AN|AUS
chal AUFGABE %d
goalR VERSENKE ALLE ROTEN UND DANN DIE SCHWARZE IN HÖCHSTENS %d STÖSSEN.
goalY VERSENKE ALLE GELBEN UND DANN DIE SCHWARZE IN HÖCHSTENS %d STÖSSEN.
goalB VERSENKE DIE SCHWARZE IN HÖCHSTENS %d STÖSSEN.
goalA RÄUME DEN TISCH IN HÖCHSTENS %d STÖSSEN AB, DIE SCHWARZE ZULETZT.
foul  JEDES FOUL BEENDET DIE AUFGABE.
g0 FOUL!
g1 SPIELER 1 GEWINNT!
g2 SPIELER 2 GEWINNT!
g3 SPIELER 1
g4 SPIELER 2
g5 STÖSST AN
g6 SPIEL BEENDEN?
g7 UNGÜLTIGER ANSTOSS!
g8 GRUPPE WÄHLEN
g9 HALBE
g10 VOLLE
g11 SPIELER 1 WÄHLT
g12 SPIELER 2 WÄHLT
g13 WEITERSPIELEN
g14 NEU AUFBAUEN
g15 GEGNER STÖSST AN
g16 SPIELER 1: PUSH-OUT?
g17 SPIELER 2: PUSH-OUT?
g18 JA
g19 NEIN
g20 STOSS ZURÜCKGEBEN?
g21 STOSS ZURÜCKGEGEBEN
g22 STOSSVORSCHLAG
g23 ROTE
g24 GELBE
g25 MENÜ
g26 WEITER
g27 STATISTIK
g28 NEUSTART
g29 ZIEL
g30 WIEDERHOLUNG
g31 BEENDEN
g32 NOCHMAL
g33 HAUPTMENÜ
g34 STÖSSE
g35 STÖSSE MIT TREFFER
g36 TREFFERQUOTE %
g37 VERSENKTE KUGELN
g38 FOULS
g39 BESTE SERIE
g40 REKORD:
g41 AUFGABE VERFEHLT
g42 GUT GEMACHT!
g43 AUFGABE GESCHAFFT
g44 START
g45 WEITER
g46 OK
g47 LADEN
g48 GEWONNEN!
g49 VERLOREN!
g50 ZURÜCK
g51 S
"""
TEXT['it'] = r"""
6 LINGUA
7 MENU PRINCIPALE
8 CARRIERA
9 DUE GIOCATORI
10 ALLENAMENTO
11 SFIDA CASUALE
12 AIUTO
13 OPZIONI
14 ESCI
15 SCEGLI
16 INDIETRO
17 SCEGLI UNA CITTÀ
18 SCEGLI UN TAVOLO
19 GIOCA
20 PARTITA A SOLDI
21 FAI LA TUA PUNTATA
22 PUNTATA
23 TAVOLO BLOCCATO
24 SOLDI INSUFFICIENTI
25 BEN FATTO!
26 CITTÀ COMPLETATA
27 HAI BATTUTO TUTTI I TAVOLI DI QUESTA CITTÀ.~~ORA AFFRONTA UN'ALTRA CITTÀ!
28 8-BALL INGLESE
29 8-BALL AMERICANO
30 9-BALL
31 AUDIO
32 LINEA DI MIRA
33 SUGGERIMENTI
34 OK
35 SOLDI: $
36 PREMIO: $
37 HAI VINTO $
39 COMANDI
40 SFIDE
44 4 E 6 RUOTANO LA STECCA, 2 E 8 CAMBIANO LA VISTA.~PREMI 5 PER L'EFFETTO: SPOSTA IL PUNTO SULLA BIGLIA BIANCA. IN ALTO DÀ UN TIRO A EFFETTO CURVO (4 O 6 SCEGLIE IL LATO), IN BASSO UN TIRO SALTATO.~PREMI 5 PER LA BARRA DELLA POTENZA, 5 PER AVVIARLA E ANCORA 5 PER TIRARE.~* ATTIVA O DISATTIVA LA LINEA DI MIRA.~IL TASTO DESTRO TORNA INDIETRO, O APRE IL MENU DI GIOCO DURANTE LA MIRA.~CON LA BIGLIA IN MANO, SPOSTA LA BIANCA E PREMI 5 PER POSARLA.
45 GIOCA A LONDRA (8-BALL INGLESE), NEW YORK (8-BALL AMERICANO) E LOS ANGELES (9-BALL). OGNI CITTÀ HA DIECI TAVOLI.~A UN TAVOLO A SOLDI SCOMMETTI CONTRO UN GIOCATORE DEL POSTO. UN TAVOLO SFIDA PAGA $250. PER GIOCARE A SOLDI SERVONO $200.~BATTI TUTTI I TAVOLI DI UNA FILA E ACCUMULA SOLDI PER APRIRE LA FILA SUCCESSIVA. BATTI TUTTI I DIECI TAVOLI PER COMPLETARE LA CITTÀ.
46 UNA SFIDA PROPONE UNA POSIZIONE. IMBUCA LE BIGLIE RICHIESTE ENTRO IL NUMERO DI TIRI INDICATO. OGNI FALLO FA FALLIRE LA SFIDA.~SFIDA CASUALE GIOCA UNO DEI TAVOLI SFIDA CHE HAI APERTO IN CARRIERA.
47 ROSSE E GIALLE. LA PRIMA BIGLIA IMBUCATA DECIDE IL TUO COLORE. IMBUCA LE TUE BIGLIE, POI LA NERA, PER VINCERE.~DOPO UN FALLO L'AVVERSARIO HA DUE TIRI. CHI IMBUCA LA NERA TROPPO PRESTO PERDE.
48 PIENE E RIGATE. IMBUCA IL TUO GRUPPO, POI LA 8, PER VINCERE.~UN FALLO DÀ ALL'AVVERSARIO LA BIGLIA IN MANO. DOPO UNA SPACCATA IRREGOLARE L'AVVERSARIO PUÒ CONTINUARE, RIPOSIZIONARE E SPACCARE, O FARTI SPACCARE DI NUOVO.
49 COLPISCI SEMPRE PER PRIMA LA BIGLIA PIÙ BASSA. IMBUCA LA 9 PER VINCERE.~UN FALLO DÀ ALL'AVVERSARIO LA BIGLIA IN MANO.~SUBITO DOPO LA SPACCATA PUOI GIOCARE UN PUSH OUT. L'AVVERSARIO DECIDE POI CHI TIRA.
71 QUESTO TAVOLO È BLOCCATO. BATTI TUTTI I TAVOLI DELLA FILA SOTTO E AUMENTA I TUOI SOLDI PER APRIRLO.
72 TI SERVONO ALMENO $200 PER GIOCARE A SOLDI. VINCI PRIMA QUALCHE TAVOLO SFIDA.
73 PENSI DI RIUSCIRE CON QUESTA?
74 NESSUNO HA ANCORA BATTUTO QUESTO TAVOLO.
75 FAMMI VEDERE COSA SAI FARE.
76 NUOVO IN CITTÀ? METTI I TUOI SOLDI SUL TAVOLO.
77 QUESTO È IL MIO TAVOLO. QUANTO PUNTI?
78 SOLDI FACILI. SISTEMA LE BIGLIE.
79 SIAMO ALLA PARI. È ORA DI DECIDERE.
80 L'ULTIMA VOLTA SEI STATO FORTUNATO.
81 NE VUOI ANCORA? ALZIAMO LA POSTA.
82 ANCORA TU... VACCI PIANO.
83 MI HAI GIÀ PRESO ABBASTANZA SOLDI.
84 UN'ALTRA PARTITA. STAVOLTA SONO PRONTO.
city LONDRA|NEW YORK|LOS ANGELES
opp ALFIE|MAGGIE|IL DUCA|SAL|ROXY|BIG TONY|DUSTY|CARMEN|L'ASSO
onoff SÌ|NO
chal SFIDA %d
goalR IMBUCA TUTTE LE ROSSE, POI LA NERA, IN AL MASSIMO %d TIRI.
goalY IMBUCA TUTTE LE GIALLE, POI LA NERA, IN AL MASSIMO %d TIRI.
goalB IMBUCA LA NERA IN AL MASSIMO %d TIRI.
goalA PULISCI IL TAVOLO IN AL MASSIMO %d TIRI, CON LA NERA PER ULTIMA.
foul  OGNI FALLO FA FALLIRE LA SFIDA.
g0 FALLO!
g1 VINCE IL GIOCATORE 1!
g2 VINCE IL GIOCATORE 2!
g3 GIOCATORE 1
g4 GIOCATORE 2
g5 ALLO SPACCO
g6 USCIRE DALLA PARTITA?
g7 SPACCATA IRREGOLARE!
g8 SCEGLI IL GRUPPO
g9 RIGATE
g10 PIENE
g11 SCEGLIE IL GIOCATORE 1
g12 SCEGLIE IL GIOCATORE 2
g13 CONTINUA
g14 RIPOSIZIONA E SPACCA
g15 SPACCA L'AVVERSARIO
g16 GIOCATORE 1: PUSH OUT?
g17 GIOCATORE 2: PUSH OUT?
g18 SÌ
g19 NO
g20 RESTITUIRE IL TIRO?
g21 TIRO RESTITUITO
g22 TIRO CONSIGLIATO
g23 ROSSE
g24 GIALLE
g25 MENU
g26 CONTINUA
g27 STATISTICHE
g28 RICOMINCIA
g29 OBIETTIVO
g30 REPLAY
g31 ESCI
g32 RIPROVA
g33 MENU PRINCIPALE
g34 TIRI
g35 TIRI A SEGNO
g36 PRECISIONE %
g37 BIGLIE IMBUCATE
g38 FALLI
g39 SERIE MIGLIORE
g40 RECORD:
g41 SFIDA FALLITA
g42 BEN FATTO!
g43 SFIDA SUPERATA
g44 INIZIA
g45 CONTINUA
g46 OK
g47 CARICAMENTO
g48 HAI VINTO!
g49 HAI PERSO!
g50 INDIETRO
g51 G
"""
TEXT['es'] = r"""
6 IDIOMA
7 MENÚ PRINCIPAL
8 CARRERA
9 DOS JUGADORES
10 PRÁCTICA
11 DESAFÍO AL AZAR
12 AYUDA
13 OPCIONES
14 SALIR
15 ELEGIR
16 ATRÁS
17 ELIGE UNA CIUDAD
18 ELIGE UNA MESA
19 JUGAR
20 PARTIDA CON DINERO
21 HAZ TU APUESTA
22 APUESTA
23 MESA BLOQUEADA
24 FALTA DINERO
25 ¡BIEN HECHO!
26 CIUDAD SUPERADA
27 HAS GANADO EN TODAS LAS MESAS DE ESTA CIUDAD.~~¡AHORA VE A POR OTRA CIUDAD!
28 8-BALL INGLÉS
29 8-BALL AMERICANO
30 9-BALL
31 SONIDO
32 LÍNEA DE TIRO
33 CONSEJOS
34 OK
35 DINERO: $
36 PREMIO: $
37 HAS GANADO $
39 CONTROLES
40 DESAFÍOS
44 4 Y 6 GIRAN EL TACO, 2 Y 8 CAMBIAN LA VISTA.~PULSA 5 PARA EL EFECTO: MUEVE EL PUNTO SOBRE LA BOLA BLANCA. ARRIBA DEL TODO DA UN TIRO CON CURVA (4 O 6 ELIGE EL LADO) Y ABAJO DEL TODO UN SALTO.~PULSA 5 PARA LA BARRA DE FUERZA, 5 PARA INICIARLA Y OTRA VEZ 5 PARA TIRAR.~* ACTIVA O QUITA LA LÍNEA DE TIRO.~LA TECLA DERECHA VUELVE ATRÁS, O ABRE EL MENÚ MIENTRAS APUNTAS.~CON BOLA EN MANO, MUEVE LA BLANCA Y PULSA 5 PARA COLOCARLA.
45 JUEGA EN LONDRES (8-BALL INGLÉS), NUEVA YORK (8-BALL AMERICANO) Y LOS ÁNGELES (9-BALL). CADA CIUDAD TIENE DIEZ MESAS.~EN UNA MESA CON DINERO APUESTAS CONTRA UN JUGADOR LOCAL. UNA MESA DE DESAFÍO PAGA $250. NECESITAS $200 PARA JUGAR CON DINERO.~GANA EN TODAS LAS MESAS DE UNA FILA Y REÚNE DINERO PARA ABRIR LA SIGUIENTE. GANA LAS DIEZ MESAS PARA SUPERAR LA CIUDAD.
46 UN DESAFÍO PLANTEA UNA POSICIÓN. METE LAS BOLAS QUE PIDE SIN PASAR DEL LÍMITE DE TIROS INDICADO. CUALQUIER FALTA TERMINA EL DESAFÍO.~DESAFÍO AL AZAR JUEGA UNA DE LAS MESAS DE DESAFÍO QUE HAS ABIERTO EN TU CARRERA.
47 ROJAS Y AMARILLAS. LA PRIMERA BOLA METIDA DECIDE TU COLOR. METE TODAS TUS BOLAS Y LUEGO LA NEGRA PARA GANAR.~TRAS UNA FALTA EL RIVAL TIENE DOS TIROS. METER LA NEGRA ANTES DE TIEMPO PIERDE LA PARTIDA.
48 LISAS Y RAYADAS. METE TU GRUPO Y LUEGO LA 8 PARA GANAR.~UNA FALTA DA AL RIVAL BOLA EN MANO. TRAS UN SAQUE ILEGAL EL RIVAL PUEDE SEGUIR, RECOLOCAR Y SACAR, O HACERTE SACAR DE NUEVO.
49 GOLPEA SIEMPRE PRIMERO LA BOLA MÁS BAJA. METE LA 9 PARA GANAR.~UNA FALTA DA AL RIVAL BOLA EN MANO.~JUSTO DESPUÉS DEL SAQUE PUEDES JUGAR UN PUSH OUT. EL RIVAL DECIDE ENTONCES QUIÉN TIRA.
71 ESTA MESA ESTÁ BLOQUEADA. GANA EN TODAS LAS MESAS DE LA FILA DE ABAJO Y REÚNE DINERO PARA ABRIRLA.
72 NECESITAS AL MENOS $200 PARA JUGAR CON DINERO. GANA ANTES ALGUNAS MESAS DE DESAFÍO.
73 ¿CREES QUE PUEDES CON ESTA?
74 NADIE HA PODIDO CON ESTA MESA.
75 A VER QUÉ SABES HACER.
76 ¿NUEVO EN LA CIUDAD? PON TU DINERO EN LA MESA.
77 ESTA ES MI MESA. ¿CUÁNTO APUESTAS?
78 DINERO FÁCIL. COLOCA LAS BOLAS.
79 ESTAMOS IGUALADOS. HORA DE DECIDIRLO.
80 LA ÚLTIMA VEZ TUVISTE SUERTE.
81 ¿QUIERES MÁS? SUBAMOS LA APUESTA.
82 TÚ OTRA VEZ NO... NO SEAS DURO.
83 YA ME HAS QUITADO BASTANTE DINERO.
84 UNA PARTIDA MÁS. ESTA VEZ ESTOY LISTO.
city LONDRES|NUEVA YORK|LOS ÁNGELES
opp ALFIE|MAGGIE|EL DUQUE|SAL|ROXY|BIG TONY|DUSTY|CARMEN|EL AS
onoff SÍ|NO
chal DESAFÍO %d
goalR METE TODAS LAS ROJAS Y LUEGO LA NEGRA EN %d TIROS COMO MÁXIMO.
goalY METE TODAS LAS AMARILLAS Y LUEGO LA NEGRA EN %d TIROS COMO MÁXIMO.
goalB METE LA NEGRA EN %d TIROS COMO MÁXIMO.
goalA LIMPIA LA MESA EN %d TIROS COMO MÁXIMO, CON LA NEGRA AL FINAL.
foul  CUALQUIER FALTA TERMINA EL DESAFÍO.
g0 ¡FALTA!
g1 ¡GANA EL JUGADOR 1!
g2 ¡GANA EL JUGADOR 2!
g3 JUGADOR 1
g4 JUGADOR 2
g5 SACA
g6 ¿SALIR DE LA PARTIDA?
g7 ¡SAQUE ILEGAL!
g8 ELIGE GRUPO
g9 RAYADAS
g10 LISAS
g11 ELIGE EL JUGADOR 1
g12 ELIGE EL JUGADOR 2
g13 SEGUIR JUGANDO
g14 RECOLOCAR Y SACAR
g15 SACA EL RIVAL
g16 JUGADOR 1: ¿PUSH OUT?
g17 JUGADOR 2: ¿PUSH OUT?
g18 SÍ
g19 NO
g20 ¿DEVOLVER EL TIRO?
g21 TIRO DEVUELTO
g22 TIRO SUGERIDO
g23 ROJAS
g24 AMARILLAS
g25 MENÚ
g26 CONTINUAR
g27 ESTADÍSTICAS
g28 REINICIAR
g29 OBJETIVO
g30 REPETICIÓN
g31 SALIR
g32 REINTENTAR
g33 MENÚ PRINCIPAL
g34 TIROS
g35 TIROS CON BOLA
g36 ACIERTO %
g37 BOLAS METIDAS
g38 FALTAS
g39 MEJOR SERIE
g40 RÉCORD:
g41 DESAFÍO FALLIDO
g42 ¡BIEN HECHO!
g43 DESAFÍO SUPERADO
g44 EMPEZAR
g45 CONTINUAR
g46 OK
g47 CARGANDO
g48 ¡HAS GANADO!
g49 ¡HAS PERDIDO!
g50 ATRÁS
g51 J
"""
LANGS = [('en', 10256), ('fr', 10696), ('de', 10612), ('it', 10272), ('es', 10072)]
LANGUAGE_NAMES = ['ENGLISH', 'FRANÇAIS', 'DEUTSCH', 'ITALIANO', 'ESPAÑOL']
ACCENT_BASE = 'AAAAA??CEEEEIIII?NOOOOO??UUUU'   # 192..220 as PoolMenu.accentMap draws them
STAKE_ROOM = '$0000000'                   # '$' + 7 digits, rewritten in place


def parse(block):
    t = {}
    for line in block.strip('\n').split('\n'):
        key, _, text = line.partition(' ')
        t[key] = text.replace('~', '\n')
    return t


def texts(lang):
    """Returns (strings[85], lists[7]) for one language."""
    t = parse(TEXT[lang])
    s = [''] * N_STRINGS
    s[1:6] = LANGUAGE_NAMES
    for k, v in t.items():
        if k.isdigit():
            s[int(k)] = v
    s[38] = s[36] + '0' * 7               # room for string 36 + 7 digits (page 8 / action 17)
    for cid, (goal, shots) in enumerate(zip(GOALS, SHOTS)):
        s[50 + cid] = t['goal' + goal] % shots + t['foul']
    lists = [t['onoff'].split('|'), [], t['city'].split('|'), t['opp'].split('|'),
             [t['chal'] % (i + 1) for i in range(21)],
             [t['g%d' % i] + ' ' * (i == 40) for i in range(52)], [STAKE_ROOM] * 3]
    return s, lists


def build_menu(lang, limit):
    strings, lists = texts(lang)
    out = bytearray()
    shared = {}

    def add_string(text, private=False):
        raw = text.encode('latin-1')
        if not private and raw in shared:
            return shared[raw]
        off = len(out)
        out.extend(struct.pack('<H', len(raw)) + raw)
        if not private:
            shared[raw] = off
        return off

    def page_record(pid):
        layout, item_area, left, right, areas, items = PAGES[pid]
        areas = (areas + [[]] * 4)[:4]
        elements = [e for a in areas for e in a]
        assert len(elements) < 256 and len(items) < 256
        head = [len(elements), len(items), layout, item_area, 0, 0] + [len(a) for a in areas]
        body = list(left) + list(right) + [b for r in elements + items for b in r]
        return bytes(b & 255 for b in head + body)

    def layout_record(flags, areas):
        rec = struct.pack('<iBbbB', len(areas), flags, 0, -1, 0)
        for bg, fg, sel, anchor, font, x, y, w, h in areas:
            rec += struct.pack('<iiiBBBBBB', bg, fg, sel, anchor, font, x, y, w, h)
        return rec

    counts = {0: N_STRINGS, 1: len(lists), 2: N_PAGES, 4: len(LAYOUTS)}
    header = 4 + 8 * len(counts)
    table, pos = {}, header
    for tag, n in counts.items():
        table[tag] = pos
        pos += 4 + 4 * n
    out.extend(b'\0' * pos)
    struct.pack_into('<i', out, 0, len(counts))
    for i, tag in enumerate(counts):
        struct.pack_into('<ii', out, 4 + 8 * i, tag, table[tag])

    def index(tag, offsets):
        struct.pack_into('<%di' % (len(offsets) + 1), out, table[tag], len(offsets), *offsets)

    offs = []
    for flags, areas in LAYOUTS:
        offs.append(len(out))
        out.extend(layout_record(flags, areas))
    index(4, offs)
    pages = {}
    for pid in sorted(PAGES):
        pages[pid] = len(out)
        out.extend(page_record(pid))
    index(2, [pages[p] for p in range(N_PAGES)])
    # strings: 38 and the stake entries get records of their own, the rest are shared
    index(0, [add_string(text, private=(i == 38)) for i, text in enumerate(strings)])
    list_offs = []
    for k, entries in enumerate(lists):
        entry_offs = [add_string(e, private=(k == 6)) for e in entries]
        list_offs.append(len(out))
        out.extend(struct.pack('<%di' % (len(entries) + 1), len(entries), *entry_offs))
    index(1, list_offs)
    assert len(out) <= limit, (lang, len(out), limit)
    return bytes(out), strings, lists


def main():
    os.makedirs(OUT, exist_ok=True)
    maps = {}
    for name in FONTS:
        data, sheet, maps[name] = build_font(name)
        for ext, blob in (('bin', data), ('png', sheet)):
            with open(os.path.join(OUT, name + '.' + ext), 'wb') as f:
                f.write(blob)
    for lang, limit in LANGS:
        data, strings, lists = build_menu(lang, limit)
        used = set(''.join(strings) + ''.join(e for l in lists for e in l))
        for ch in used - set(' \n'):
            c = ord(ch)
            c = c - 32 if 224 <= c <= 252 else c
            if 192 <= c <= 220 and c not in (199, 209):
                assert ACCENT_BASE[c - 192] != '?', (lang, ch)   # Å Æ Ð × Ø draw garbage
                c = ord(ACCENT_BASE[c - 192])
            assert maps['smallfont'][c] != 255, (lang, ch)
        with open(os.path.join(OUT, 'menu_%s.bin' % lang), 'wb') as f:
            f.write(data)
        print('menu_%s.bin %d / %d bytes' % (lang, len(data), limit))


if __name__ == '__main__':
    main()
