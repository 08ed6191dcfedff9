/*
 * Runs a whole game on one canvas. A thread asks for a repaint at most once per 140 ms, and paint
 * runs a state machine on gameState that loads resources across many frames, shows menus, dialogs
 * and confirmation screens, and during play calls updateActors to spawn, update, script, scroll
 * and draw the level. Resources come from packed .dat files that openResource and readEntry read
 * forwards only, and text comes as UTF-8 from a string bank drawn glyph by glyph with a font
 * sheet. Key events become bit flags in pressedKeys and heldKeys, which paint consumes and clears
 * each frame. Progress is kept as a one-byte save slot in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
	/**
	 * Offset table of the open resource file. resCount offsets delimit resCount-1 entries.
	 */
	private static int[] resOffsets;
	private static int resCount;
	/**
	 * Index of the entry the stream is positioned at, which readEntry needs because it can only
	 * skip forwards.
	 */
	private static int resPos;
	private static InputStream resStream;
	private static boolean playerVisible = true;
	static boolean holdKeys = true;
	public static boolean drawSprites = true;
	private static GloftBIAH midlet;
	/**
	 * Characters 0, 2 and 4 of the MIDlet version, inserted into text by the '^0' to '^3' escapes.
	 * The fourth stays a zero char.
	 */
	private static char[] versionChars = new char[4];
	static boolean running = true;
	public static int frameCount;
	public static long lastFrameTime;
	private static long lastPaintTime;
	public static Graphics gfx;
	/**
	 * Selects the branch of paint. prevState remembers the last one so a change forces a full
	 * redraw.
	 */
	public static int gameState;
	private static int prevState;
	private static boolean musicEnabled = true;
	public static boolean featureFlag = true;
	private static boolean transitionDone;
	public static boolean exiting;
	private static Image logoImg;
	private static Image wordImg1;
	private static Image wordImg2;
	private static Image gearImg;
	private static Image splashImg;
	/**
	 * Its low byte is counted down by updateInput on every call, and bit 0x100 is flipped by combo
	 * 0.
	 */
	public static int cheatState = 0;
	private static boolean comboActive;
	private static boolean[] cheatFlags = new boolean[]{false, false, false, false};
	/**
	 * Key-flag sequences for the combos in updateInput. Each inner array must be pressed in order
	 * after the 0x80000 key.
	 */
	private int[][] cheatKeys = {{262144, 262144, 256}, {131072, 131072, 256}, {16384, 16384, 16384}, {65536, 65536, 65536}};
	private int cheatCount = cheatKeys.length;
	private static int comboIndex = -1;
	private static int comboStep = 0;
	/**
	 * Width of the black wipe bands drawn by animateTransition. 0 is fully open and 88 or more
	 * covers the screen.
	 */
	private static short transitionX;
	private static int loadPercent;
	private static int softLeftId;
	private static int softRightId;
	/**
	 * Text banks as raw UTF-8 bytes, with strOffsets holding, for each string, the offset just
	 * past its terminator.
	 */
	private static byte[][] strTable = new byte[11][];
	private static short[][] strOffsets = new short[11][];
	/**
	 * Per-line widths filled while drawText measures aligned text. drawTitled and the dialog
	 * underline read lineWidths[0] afterwards.
	 */
	private static int[] lineBuffer = new int[30];
	private static int[] lineWidths = new int[30];
	private static int lineCount;
	/**
	 * Base x of the money text, indexed by Character.phase.
	 */
	private static final int[] currencyTextX = new int[]{84, 84, 79};
	public static boolean ready;
	private static Player[] players;
	/**
	 * Raw MIDI data for 17 tracks, kept in memory so a player can be rebuilt from bytes each time
	 * a track starts.
	 */
	private static byte[][] midiData = new byte[17][];
	/**
	 * The first actorCount slots mirror the level's actor records. The 25 after them hold actors
	 * with no record.
	 */
	public static Character[] actors;
	private static Character[] spawnSlots;
	private static short visibleCount;
	public static boolean frozen;
	public static boolean updateAll;
	static boolean busy;
	static int nextSpawnOffsetX;
	static int nextSpawnOffsetY;
	/**
	 * Counts of drawn level actors per layer, rebuilt by updateActors each frame against the kind
	 * limits in layerTypes.
	 */
	public static short[] layerStart = new short[7];
	private static byte[] layerTypes = new byte[]{0, 1, 2, 3, 4, 13, 13};
	private static Character cursorSprite;
	private static PngSpriteSheet tileSheet;
	/**
	 * Pairs per level of tiles.dat entry and palette used by loadSprite for the tile sheet.
	 */
	private static short[] tileSheetParams = new short[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Actor records of the current level, updated in place as actors despawn. levelBackup is the
	 * copy as first read, used for restarts.
	 */
	public static byte[] levelData;
	public static byte[] levelBackup;
	static int levelIndex;
	/**
	 * Number of completed levels as saved: -1 means no save, and the value never goes above 5.
	 */
	private static int saveSlot = -1;
	/**
	 * A 184x184 off-screen buffer of map tiles, drawn with wrap-around so that scrolling only
	 * paints newly exposed rows and columns.
	 */
	private static Image mapImage;
	private static Graphics mapGfx;
	/**
	 * Per-tile bytes whose low 5 bits index tileTypes. The movement tests read the resulting type.
	 */
	private static byte[] tileMap;
	public static int mapCols;
	public static int mapRows;
	/**
	 * Per-tile graphic index (255 means empty), mapped through tileIdMap to a frame of the tile
	 * sheet.
	 */
	private static byte[] tileIndex;
	private static short[] tileIdMap;
	private static short[] tileTypes;
	static int mapWidth;
	static int mapHeight;
	private static int hudMode;
	/**
	 * Tile origin and far tile edge of what is currently painted in mapImage, compared with the
	 * camera each frame.
	 */
	private static int scrollTileX;
	private static int scrollTileY;
	private static int viewTileX2;
	private static int viewTileY2;
	public static boolean mapDirty;
	static Character[] drawList;
	public static int actorCount;
	/**
	 * Byte offset of each actor record inside levelData.
	 */
	public static int[] actorOffsets;
	private static int[] actorIds;
	/**
	 * Half-size in pixels per actor kind, used for the on-screen and cell tests.
	 */
	private static byte[] actorRadius = new byte[]{16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16};
	/**
	 * Map cells each record occupies, computed by loadLevel from the record positions.
	 */
	public static int[] actorMask;
	public static int recordSize;
	public static boolean underwaterView;
	public static int flashTextBank;
	public static int flashTextId;
	public static int flashTimer;
	public static int flashMode;
	public static int auxValue;
	public static int hudTextId = -1;
	public static int hudTextTimer;
	public static boolean hudTextShown;
	/**
	 * Bits of held keys. pressedKeys holds only the last press since the previous paint, and
	 * releasedKeys the last release.
	 */
	public static int heldKeys;
	public static int pressedKeys;
	private static int releasedKeys;
	private static boolean paused;
	public static boolean repaintAll;
	private long lastTick;
	private long tickTime;
	private static int vibrateFrames;
	private static byte[][] extraData;
	private static int extraCount;
	/**
	 * Text ids of the items of menus 0, 1 and 2. menuActions holds the action number for the same
	 * positions.
	 */
	private static int[][] menuItems = new int[][]{{1, 2, 3, 110, 5, 6, 7}, {12, 18, 5, 14, 15, 7}, {23, 24, 25, 26, 27, 28}};
	private static int[][] menuActions = new int[][]{{1, 2, 3, 5, 6, 7, 8}, {9, 3, 10, 11, 12, 13}, {14, 14, 14, 14, 14, 14}};
	private static int menuId;
	private static int[] currentMenu;
	private static int menuCursor;
	private static int menuSelection = 0;
	private static int menuSize;
	/**
	 * Confirmation screen of state 23: the text id, the state reached on confirm, and the state
	 * reached on back, where -1 disables that key.
	 */
	private static int eventCode;
	private static int eventTarget;
	private static int eventArg;
	/**
	 * Dialog of state 6: its title id (-1 for the auto-advancing one), the first page or last
	 * page-turn frame, the last page, and the page shown.
	 */
	private static int dialogType;
	private static int dialogValue;
	private static int dialogMax;
	private static int dialogCursor;
	private static PngSpriteSheet[] fonts;
	static PngSpriteSheet[] imageBanks;
	private static String[] strings = new String[]{"", "", "", "", "", "", "", "", "", "", ""};
	private static int loadStep;
	/**
	 * Steps of the bank loader in state 26, five ints each. Steps 0 to 3 hold only zeros.
	 */
	private static int[] loadSteps = new int[]{
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 12, 8, 2, 0, 0, 24, 8, 3, 0, 0, 0, 8, 4, 0, 0, 3, 8, 5, 0,
			0, 4, 8, 6, 0, 0, 5, 8, 7, 0, 0, 6, 8, 8, 0, 0, 8, 8, 9, 0,
			0, 9, 8, 10, 0, 0, 10, 8, 11, 0, 0, 11, 8, 12, 0, 0, 17, 8, 13, 0,
			0, 19, 8, 14, 0, 0, 20, 8, 15, 0, 0, 21, 8, 16, 0, 0, 23, 8, 17, 0};
	private static boolean banksLoaded = false;
	public static int currentMusic = -1;
	/**
	 * Script bytes of the level. The interpreter in updateActors runs from scriptPc to scriptEnd
	 * and can be paused by scriptWait.
	 */
	private static byte[] scriptData;
	private static boolean scriptRunning;
	private static int scriptIndex;
	private static int scriptPos;
	private static int scriptEnd;
	private static int scriptPc;
	private static int scriptOps;
	private static int scriptWait;
	/**
	 * Eased camera target in fixed point, moved towards camStepX/camStepY over camSteps frames.
	 */
	private static int camTargetX;
	private static int camTargetY;
	private static int camStepX;
	private static int camStepY;
	private static int camSteps;
	static Character[] scriptActors;
	private static int[] scriptVars;
	static boolean musicAllowed = true;
	public static int gamePhase = 0;
	public static int gameSubPhase = 0;
	public static int lastMusicId = -1;
	private static RecordStore saveStore;

	/**
	 * Closes any previous file first, then reads the header: one byte with the count of offsets,
	 * followed by that many four-byte little-endian offsets. This leaves the stream at the first
	 * entry's data, so resPos starts at 0. A missing resource throws before resCount is set, so
	 * resCount stays 0 and every readEntry returns null.
	 */
	private static void openResource(String filename) {
		closeResource();
		try {
			resCount = (resStream = filename.getClass().getResourceAsStream(filename)).read();
			resOffsets = new int[resCount];
			for(int i = 0; i < resCount; i++) {
				resOffsets[i] = resStream.read() & 0xFF;
				resOffsets[i] |= (resStream.read() & 0xFF) << 8;
				resOffsets[i] |= (resStream.read() & 0xFF) << 16;
				resOffsets[i] |= (resStream.read() & 0xFF) << 24;
			}
			resPos = 0;
		} catch (Exception e) {
		}
	}

	/**
	 * Returns entry index as a new array. It returns null when index is outside 0..resCount-2,
	 * when the entry is empty, or when it lies before resPos. Offsets count from the first entry,
	 * so skipping from resOffsets[resPos] reaches the wanted one. For example, offsets {0,10,25}
	 * with resPos 0 and index 1 skip 10 bytes and read 15. Callers must therefore ask for entries
	 * in increasing order within one open file. A short read leaves zeros at the end of the array.
	 */
	private static byte[] readEntry(int index) {
		byte[] entry = null;
		if(index >= 0 && index < resCount - 1) {
			int size = resOffsets[index + 1] - resOffsets[index];
			if(size == 0) {
				return null;
			}
			try {
				// entries can only be read forwards
				if(index < resPos) {
					return null;
				}
				long toSkip = resOffsets[index] - resOffsets[resPos];
				long skipped;
				// a stream may skip or read fewer bytes than asked at a time
				while(toSkip > 0 && (skipped = resStream.skip(toSkip)) > 0) {
					toSkip -= skipped;
				}
				entry = new byte[size];
				int got = 0;
				int count;
				while(got < size && (count = resStream.read(entry, got, size - got)) > 0) {
					got += count;
				}
				// From here on the stream sits at the start of the next entry.
				resPos = index + 1;
			} catch (Exception e) {
			}
			return entry;
		}
		return null;
	}

	private static void closeResource() {
		if(resStream != null) {
			try {
				resStream.close();
				resStream = null;
			} catch(Exception e) {
			}
		}
		// Clearing resCount makes later readEntry calls return null until another file is opened.
		resOffsets = null;
		resCount = 0;
	}

	/**
	 * Stores the value little-endian and returns pos+2, so that writes can be chained.
	 */
	static int writeShort(byte[] buffer, int pos, short value) {
		buffer[pos++] = (byte)value;
		buffer[pos++] = (byte)(value >>> 8);
		return pos;
	}

	/**
	 * Reads a signed little-endian short. Callers mask it with 0xffff when they need it unsigned,
	 * as the flag and offset reads do.
	 */
	static short readShort(byte[] buffer, int pos) {
		return (short)(buffer[pos++] & 0xff | (buffer[pos] & 0xff) << 8);
	}

	/**
	 * Reads a little-endian int from four bytes, lowest byte first.
	 */
	private static int readInt(byte[] buffer, int pos) {
		return buffer[pos++] & 0xff | (buffer[pos++] & 0xff) << 8 | (buffer[pos++] & 0xff) << 16 | (buffer[pos] & 0xff) << 24;
	}

	/**
	 * Turns the two commands into synthetic key codes, which keyToFlag passes through as the
	 * 0x100000 and 0x200000 flags. Press and release are sent together. keyReleased clears only
	 * heldKeys, so the pressed flag still reaches the next paint.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if(command.getCommandType() == Command.ITEM) {
			keyPressed(1048576);
			keyReleased(1048576);
			return;
		}
		if(command.getCommandType() == Command.SCREEN) {
			keyPressed(2097152);
			keyReleased(2097152);
		}
	}

	/**
	 * Shows the canvas full screen and registers the commands before the game thread starts, so
	 * the first repaint already finds everything set. A version of "1.2.3" yields '1', '2' and
	 * '3'. A shorter string leaves the remaining characters as zero chars.
	 */
	public GameCanvas(GloftBIAH owner) {
		setFullScreenMode(true);
		setCommandListener(this);
		addCommand(new Command("", Command.SCREEN, 1));
		addCommand(new Command("", Command.ITEM, 2));
		midlet = owner;
		Display.getDisplay(owner).setCurrent(this);
		String version = midlet.getAppProperty("MIDlet-Version");
		for(int i = 0; i < 3; i++) {
			if(i << 1 < version.length()) {
				versionChars[i] = version.charAt(i << 1);
			}
		}
		new Thread(this).start();
		lastPaintTime = System.currentTimeMillis();
	}

	/**
	 * Loops until paint sets running to false in state 9, then destroys the midlet from this
	 * thread.
	 */
	public final void run() {
		while(running) {
			lastFrameTime = System.currentTimeMillis();
			lastTick = tickTime;
			tickTime = System.currentTimeMillis();
			long elapsed = tickTime - lastTick;
			// a long stall is treated like the canvas being hidden and shown again
			if(lastTick > 0L && elapsed >= 3000L) {
				hideNotify();
				showNotify();
			}
			repaint();
			serviceRepaints();
			lastPaintTime = System.currentTimeMillis();
			// Yields until 140 ms have passed since the frame began. A frame painted in 40 ms
			// still waits 100 ms more, while a slower frame goes straight on.
			do {
				Thread.yield();
			} while(System.currentTimeMillis() < lastFrameTime + 140L);
		}
		midlet.destroyApp(true);
		midlet = null;
	}

	/**
	 * Returns at once while hidden. Otherwise it handles the current state, then clears the
	 * per-frame key flags and increments frameCount, which several states use as a clock.
	 */
	protected final void paint(Graphics g) {
		if(paused) {
			return;
		}
		gfx = g;
		// A state change or any new press forces a full redraw, because most screens draw only
		// while repaintAll is set.
		if(prevState != gameState || pressedKeys != 0) {
			prevState = gameState;
			repaintAll = true;
		}
		frame: {
			switch(gameState) {
			case 0:
				// Boot is spread over frames. Frame 0 loads the logo and creates one Character and
				// one PngSpriteSheet. Frame 1 loads the string bank, frame 2 the font and music,
				// and frame 15 starts the auto-advancing dialog. The frames in between only redraw
				// the logo.
				if(frameCount == 0) {
					try {
						if(logoImg == null) {
							logoImg = Image.createImage("/gameloft.png");
							new Character();
							new PngSpriteSheet();
						}
					} catch(Exception e) {
					}
					repaintAll = true;
				} else if(frameCount == 1) {
					fonts = new PngSpriteSheet[1];
					imageBanks = new PngSpriteSheet[25];
					openResource("/text.dat");
					byte[] text = readEntry(0);
					byte[] offsets = readEntry(1);
					strTable[0] = text;
					if(offsets == null) {
						// no offset table: strings are zero-terminated
						int length = strTable[0].length;
						int count = 0;
						for(int i = 0; i < length; i++) {
							if(strTable[0][i] == 0) {
								count++;
							}
						}
						strOffsets[0] = new short[count];
						int n = 0;
						for(int i = 0; i < length; i++) {
							if(strTable[0][i] == 0) {
								strOffsets[0][n++] = (short)(i + 1);
							}
						}
					} else {
						// The offsets entry is a short count followed by that many shorts, so a
						// count of 3 reads the shorts at bytes 2, 4 and 6.
						short count = readShort(offsets, 0);
						strOffsets[0] = new short[count];
						for(int i = 0; i < count; i++) {
							strOffsets[0][i] = readShort(offsets, i + 1 << 1);
						}
					}
				} else if(frameCount == 2) {
					openResource("/font.dat");
					if(PngSpriteSheet.charMap == null) {
						PngSpriteSheet.charMap = readEntry(0);
					}
					// The font comes from entry 1, right after the character map in entry 0, which
					// respects readEntry's forward-only order.
					fonts[0] = loadSprite(fonts[0], 7, 1, 0, false);
					openResource("/music.dat");
					players = new Player[17];
					for(int i = 0; i < 17; i++) {
						midiData[i] = readEntry(i);
					}
					closeResource();
					// Starts the bank loader of state 26 at step 3, because steps 0 to 2 have no
					// work.
					loadStep = 3;
				} else if(frameCount == 15) {
					// The save slot is read here so the menus know whether a save exists. It is -1
					// when the store cannot be opened.
					startDialog(-1, 92, 98, -1);
					if(openStore("save", false)) {
						saveSlot = (byte)readSaveSlot();
					} else {
						saveSlot = -1;
					}
					logoImg = null;
					break frame;
				}
				if(repaintAll) {
					clearScreen();
					gfx.drawImage(logoImg, 88, 103, 3);
					repaintAll = false;
				}
				break;
			case 3:
				handleMenuInput();
				drawMenu();
				break;
			case 4:
				// During play the 0x100000 flag opens the pause menu with its cursor on the first
				// item.
				if((pressedKeys & 0x100000) != 0) {
					setMenu(1);
					menuCursor = 0;
				}
				updateActors();
				// transitionDone is set once the closing wipe finishes while exiting. Event 106
				// then offers a restart on confirm, or the menu on back.
				if(transitionDone) {
					playMusic(1);
					transitionDone = false;
					vibrateFrames = 0;
					queueEvent(106, 4, 3);
				}
				break;
			case 6:
				// With dialogType -1 the pages turn by themselves every 14 frames, using
				// dialogValue as the frame of the last turn, and event 47 is queued after the last
				// page. Other dialogs turn pages on confirm, wrap from dialogMax back to the first
				// page, and on back return to the menu that opened them.
				if(dialogType == -1) {
					if(frameCount - dialogValue >= 14) {
						if(dialogCursor == dialogMax) {
							queueEvent(47, 3, 3);
						} else {
							dialogCursor++;
						}
						dialogValue = frameCount;
						repaintAll = true;
					}
				} else if((pressedKeys & 0x200000) != 0) {
					if(menuId != 0 && menuId != 3) {
						if(menuId == 1) {
							gameState = 11;
						}
					} else {
						gameState = 3;
					}
				} else if((pressedKeys & 0x100000) != 0) {
					if(dialogCursor == dialogMax) {
						dialogCursor = dialogValue;
					} else {
						dialogCursor++;
					}
					repaintAll = true;
				}
				if(repaintAll) {
					gfx.setClip(0, 0, 176, 206);
					gfx.setColor(0);
					gfx.fillRect(0, 0, 176, 206);
					if(-1 != dialogType) {
						drawLabel(dialogType, 88, 10, 3);
						gfx.setColor(16777215);
						// lineWidths[0] was just filled while drawLabel measured the centred
						// title, so the underline spans the title plus one pixel on each side.
						gfx.drawLine(88 - (lineWidths[0] >> 1) - 1, 12, 88 + (lineWidths[0] >> 1) + 1, 12);
						drawSoftkeys(100, 0);
					} else if(dialogCursor == 97) {
						gfx.drawImage(gearImg, 88, 103, 3);
					} else if(dialogCursor == 98) {
						gfx.drawImage(wordImg1, 88, 73, 3);
						gfx.drawImage(wordImg2, 88, 105, 3);
					}
					gfx.setClip(0, 0, 176, 206);
					if(-1 != dialogType) {
						drawLabel(dialogCursor, 88, 65, 3);
					} else if(dialogCursor == 98) {
						drawLabel(dialogCursor, 88, 155, 3);
					} else if(dialogCursor != 97) {
						drawLabel(dialogCursor, 88, 65, 3);
					}
					repaintAll = false;
				}
				break;
			case 9:
				// Stops the game thread's loop, which then destroys the midlet.
				running = false;
				break;
			case 11:
				handleMenuInput();
				drawMenu();
				break;
			case 12:
				clearScreen();
				// Each frame redraws the level title and raises loadPercent by 4, doing one heavy
				// step only at chosen values so the progress text keeps moving. For example, 24
				// reads the map, the tile types and the script, 88 builds the actors, and 100
				// allocates the scroll buffer and enters play.
				drawTitled(23 + levelIndex, getText(34 + levelIndex));
				drawTextSafe(new StringBuffer().append(getText(45)).append(" ").append(loadPercent).append("%").toString(), 126, 198, 10);
				if(loadPercent == 0) {
					splashImg = null;
					Thread.yield();
					System.gc();
				} else if(loadPercent == 4) {
					resetGame();
				} else if(loadPercent == 8) {
					// Image banks 1 and 2 come from the first two entries of banks.dat, read at 8
					// and 12 with the file left open in between. Once banksLoaded is set, later
					// level loads skip them.
					if(!banksLoaded) {
						openResource("/banks.dat");
						PngSpriteSheet.useAltFrames = true;
						if(imageBanks[1] == null) {
							imageBanks[1] = loadSprite(imageBanks[1], 8, 0, 0, false);
						}
					}
				} else if(loadPercent == 12) {
					if(!banksLoaded) {
						if(imageBanks[2] == null) {
							imageBanks[2] = loadSprite(imageBanks[2], 8, 1, 0, false);
						}
						PngSpriteSheet.useAltFrames = false;
						banksLoaded = true;
					}
				} else if(loadPercent == 24) {
					loadMapLayer();
					loadTileTypes();
					openResource("/levels.dat");
					// The script is entry 2*levelIndex+1. The file is closed afterwards, so that
					// loadLevel can reopen it and read the earlier entry 2*levelIndex.
					scriptData = readEntry((levelIndex << 1) + 1);
					closeResource();
					stopScript();
					Thread.yield();
					System.gc();
				} else if(loadPercent == 84) {
					openResource("/tiles.dat");
					(tileSheet = loadSprite(tileSheet, 10, tileSheetParams[levelIndex << 1], tileSheetParams[(levelIndex << 1) + 1], false)).currentPalette = tileSheetParams[(levelIndex << 1) + 1];
					closeResource();
					Thread.yield();
					System.gc();
				} else if(loadPercent == 88) {
					loadLevel();
					Thread.yield();
					System.gc();
				} else if(loadPercent == 100) {
					closeResource();
					// The 184-pixel buffer holds 23x23 tiles, one more column than the 176-pixel
					// view needs, so scrolling can paint only the new strips. transitionX 88 makes
					// play open from a black screen.
					mapGfx = (mapImage = Image.createImage(184, 184)).getGraphics();
					Character.updateCamera(true);
					loadPercent = -2;
					transitionX = 88;
					gameState = 4;
				}
				loadPercent += 4;
				Thread.yield();
				System.gc();
				break;
			case 13:
				if(hudMode != 1) {
					hudMode = 1;
				}
				// The wipe closes 6 pixels per frame. Starting from 0, it reaches 90 after 15
				// frames, and then the next level is set up.
				animateTransition(true);
				if(transitionX >= 90) {
					resetGame();
					levelIndex++;
					// saveSlot counts completed levels up to 5 and is written only while it does
					// not pass levelIndex. After the sixth level both are clamped to 5, and event
					// 99, with back disabled, returns to the menu on confirm.
					if(saveSlot < 5) {
						saveSlot++;
					}
					if(levelIndex == 6) {
						levelIndex = 5;
						saveSlot = 5;
						queueEvent(99, 3, -1);
					} else {
						gameState = 18;
						repaintAll = true;
					}
					loadPercent = 0;
					if(saveSlot <= levelIndex) {
						writeSaveSlot();
					}
					transitionX = 0;
				}
				break;
			case 18:
				// Shows the level title and keeps music 11 playing until confirm starts the loader
				// of state 12.
				if(currentMusic != 11) {
					playMusic(11);
				}
				if(repaintAll) {
					drawTitled(23 + levelIndex, getText(34 + levelIndex));
					drawSoftkeys(100, -1);
					repaintAll = false;
				}
				if((pressedKeys & 0x100000) != 0) {
					if(levelIndex == 6) {
						levelIndex = 0;
						gameState = 3;
						break frame;
					}
					gameState = 12;
					// stopMusic does nothing while music is off, so musicEnabled is forced on
					// around the call and then restored. The same pattern is used wherever music
					// must stop whatever the setting.
					boolean savedMusic = musicEnabled;
					musicEnabled = true;
					stopMusic();
					musicEnabled = savedMusic;
					loadPercent = 0;
					menuSelection = 0;
					drawSoftkeys(-1, -1);
				}
				break;
			// Confirmation screen. Back leads to eventArg and confirm to eventTarget. Events 112
			// and 116 redraw on every frame.
			case 23:
				if(eventCode == 112 || eventCode == 116) {
					repaintAll = true;
				}
				if((pressedKeys & 0x200000) != 0 && eventArg != -1) {
					// Event 47 is the last step of the auto dialog. Back turns music off and
					// confirm turns it on, and both continue to the bank loader.
					if(eventCode == 47) {
						musicEnabled = false;
						gameState = 26;
						break;
					}
					if(eventArg == 3) {
						setMenu(0);
						break;
					}
					if(eventArg == 11) {
						setMenu(1);
						break;
					}
					gameState = eventArg;
					break;
				}
				if((pressedKeys & 0x100000) != 0 && eventTarget != -1) {
					menuSelection = 0;
					if(eventCode == 47) {
						musicEnabled = true;
						gameState = 26;
						break;
					}
					if(eventCode == 106) {
						// restart the level from its pristine data
						repaintAll = true;
						// levelBackup holds the records as first read, so this copy undoes every
						// actor write-back. loadLevel then keeps the restored array, because
						// levelBackup is already set.
						System.arraycopy(levelBackup, 0, levelData, 0, levelBackup.length);
						exiting = false;
						transitionDone = false;
						Character.remaining = 0;
						Character.bonusTimer = 0;
						transitionX = 88;
						frozen = false;
						Character.followingLeader = false;
						loadLevel();
						Character.updateCamera(true);
						gameState = 4;
						heldKeys = 0;
						pressedKeys = 0;
						releasedKeys = 0;
						Character.player.stepX = 0;
						Character.player.stepY = 0;
						flashTimer = 28;
						hudTextTimer = -1;
						Character.hitCount = 0;
						musicAllowed = true;
						lastMusicId = -1;
						// The two dynamic slots tracked in Character are forgotten, since their
						// actors were dropped with the old level state.
						Character.tempSlotA = -1;
						Character.tempSlotB = -1;
						if(eventCode == 106) {
							Character.startDirection = Character.player.facing;
							Character.player.setAnimation(0, (byte)0);
						}
						break;
					}
					if(eventCode == 46) {
						gameState = 18;
						repaintAll = true;
						break;
					}
					// Confirm to state 3 resets the game and shows menu 0. Event 49 first puts the
					// menu cursor on item 1 when a save exists.
					if(eventTarget == 3 && eventCode != 111) {
						if(eventCode == 49) {
							if(saveSlot == -1) {
								menuSelection = 0;
							} else {
								menuSelection = 1;
							}
						}
						resetGame();
						playMusic(0);
						setMenu(0);
						break;
					}
					if(eventTarget == 11) {
						setMenu(1);
						break;
					}
					gameState = eventTarget;
					repaintAll = true;
					// Events 50 and 111 also erase progress by storing saveSlot -1.
					if(eventCode != 50 && eventCode != 111) {
						break;
					}
					levelIndex = 0;
					saveSlot = -1;
					writeSaveSlot();
					break;
				}
				if(repaintAll) {
					clearScreen();
					drawLabel(eventCode, 88, 50, 3);
					// Events 99 and 115 show only the left softkey, matching their disabled back
					// key.
					if(99 != eventCode && eventCode != 115) {
						drawSoftkeys(10, 9);
						break;
					}
					drawSoftkeys(100, -1);
				}
				break;
			// Shows 0% up to step 4, loadStep*6 from step 5 to 15 (step 10 shows 60%), and 100%
			// from step 16. One bank is loaded per frame so that the screen keeps updating.
			case 26: {
				clearScreen();
				int percent;
				if(loadStep <= 4) {
					percent = 0;
					drawSoftkeys(104, 104);
				} else if(loadStep >= 16) {
					percent = 100;
				} else {
					percent = loadStep * 6;
				}
				gfx.setClip(0, 0, 176, 206);
				drawTextSafe(new StringBuffer().append(getText(45)).append(" ").append(percent).append("%").toString(), 138, 198, 3);
				// Step 3 only draws the 0% screen once before the first heavy load.
				if(loadStep == 3) {
					loadStep++;
					break;
				}
				// Step 4 frees the boot images and opens banks.dat. Later steps read its entries
				// in rising order, which readEntry requires.
				if(loadStep == 4) {
					wordImg1 = null;
					gearImg = null;
					wordImg2 = null;
					openResource("/banks.dat");
				}
				// each load step is five ints: unused, bank, pack, entry, palette
				if(loadStep < loadSteps.length / 5) {
					int bank = loadSteps[loadStep * 5 + 1];
					int pack = loadSteps[loadStep * 5 + 2];
					int entry = loadSteps[loadStep * 5 + 3];
					int palette = loadSteps[loadStep * 5 + 4];
					// Banks 8, 3, 17 and 10 are loaded with PngSpriteSheet.useAltFrames on, and
					// all others with it off.
					if(8 != bank && bank != 3 && bank != 17 && bank != 10) {
						PngSpriteSheet.useAltFrames = false;
					} else {
						PngSpriteSheet.useAltFrames = true;
					}
					if(imageBanks[bank] == null) {
						imageBanks[bank] = loadSprite(imageBanks[bank], pack, entry, palette, false);
					}
				} else if(loadStep == loadSteps.length / 5) {
					closeResource();
					if(saveSlot == -1) {
						menuSelection = 0;
					} else {
						menuSelection = 1;
					}
					playMusic(0);
					gameState = 27;
				}
				loadStep++;
				break;
			}
			// Title screen. The splash is loaded on first use, label 13 blinks on four of every
			// eight frames, and flag 0x1000 opens menu 0.
			case 27:
				gfx.setColor(0);
				gfx.fillRect(0, 0, 176, 206);
				if(splashImg == null) {
					try {
						splashImg = Image.createImage("/splash.png");
					} catch (Exception e) {
					}
				}
				gfx.drawImage(splashImg, 0, 0, 0);
				if(frameCount % 8 < 4) {
					drawLabel(13, 88, 163, 1);
				}
				if((pressedKeys & 0x1000) != 0) {
					setMenu(0);
				}
				break;
			default:
				break;
			}
			// updateInput runs after the state's own handling, so it sees the state that handling
			// left.
			if(gameState == 4) {
				updateInput();
			}
			if(gameState == 3) {
				updateInput();
			}
		}
		repaintAll = false;
		// Pressing 0x1010 during a flash in play sets flashTimer to 28, which updateActors ends on
		// the next frame. In that case pressedKeys is kept, so the same press is seen again next
		// frame.
		if(flashTimer > 0 && (pressedKeys & 0x1010) != 0 && gameState == 4) {
			flashTimer = 28;
			musicAllowed = true;
		} else {
			if(pressedKeys != 0) {
				pressedKeys = 0;
			}
			releasedKeys = 0;
		}
		frameCount++;
	}

	/**
	 * Flag 0x80000 arms a combo in states 3 and 4. The next press picks the first cheatKeys
	 * sequence whose first flag it matches and counts as step 0. Each later press must match the
	 * next flag, or the combo is dropped. For example, 0x40000, 0x40000 and then 0x100 completes
	 * sequence 0.
	 */
	private void updateInput() {
		if((pressedKeys & 0x80000) != 0) {
			if(gameState == 3 || gameState == 4) {
				comboActive = true;
				comboStep = 0;
				comboIndex = -1;
			}
		} else if(comboActive && pressedKeys != 0) {
			if(comboIndex == -1) {
				int i;
				for(i = 0; i < cheatCount; i++) {
					if((pressedKeys & cheatKeys[i][0]) != 0) {
						comboIndex = i;
						break;
					}
				}
				if(i == cheatCount) {
					comboActive = false;
					return;
				}
			}
			if((pressedKeys & cheatKeys[comboIndex][comboStep]) != 0) {
				if(comboStep == cheatKeys[comboIndex].length - 1) {
					comboActive = false;
					// On the menu, sequence 3 sets level and save slot to 5. Elsewhere it does
					// nothing. The other sequences toggle their flag.
					if(3 == comboIndex && 3 == gameState) {
						levelIndex = 5;
						saveSlot = 5;
						return;
					}
					if(3 == comboIndex) {
						return;
					}
					cheatFlags[comboIndex] = !cheatFlags[comboIndex];
					if(comboIndex == 0) {
						cheatState ^= 0x100;
					}
					// Keeps only bits 0x100, 0x8 and 0x2.
					cheatState &= 0x10a;
				} else {
					comboStep++;
				}
			} else {
				comboActive = false;
			}
		}
		// Active flags act on every play frame. Flag 0 refills the player's and partner's stats.
		// Flag 1 jumps to the level-end state once and clears itself.
		if(gameState == 4) {
			for(int i = 0; i < cheatCount; i++) {
				if(cheatFlags[i]) {
					switch(i) {
					case 0:
						Character.player.health = Character.player.maxEnergy;
						Character.player.linkedSlot = 5;
						Character.player.ammo = 10;
						Character.remaining = 10;
						Character.bonusTimer = 200;
						if(Character.partner != null) {
							Character.partner.health = Character.partner.maxEnergy;
							Character.vehicleAmmo = 5;
						}
						break;
					case 1:
						gameState = 13;
						cheatFlags[1] = !cheatFlags[i];
						break;
					default:
						break;
					}
				}
			}
		}
		if((cheatState & 0xff) > 0) {
			cheatState--;
		}
	}

	/**
	 * Drops every actor and per-level array so that a new level or the menu starts from nothing.
	 * Each Character is removed before its reference is cleared. Checkpoints go back to -1, so the
	 * next loadLevel uses the recorded player position.
	 */
	private static void resetGame() {
		flashTimer = 0;
		extraData = null;
		extraCount = 0;
		drawSprites = true;
		if(Character.player != null) {
			Character.player.remove();
			Character.player = null;
		}
		if(Character.goal != null) {
			Character.goal.remove();
			Character.goal = null;
		}
		if(Character.tempUnit != null) {
			Character.tempUnit.remove();
			Character.tempUnit = null;
		}
		if(Character.partner != null) {
			Character.partner.remove();
			Character.partner = null;
		}
		if(cursorSprite != null) {
			cursorSprite.remove();
			cursorSprite = null;
		}
		if(actors != null) {
			for(int i = 0; i < actors.length; i++) {
				if(actors[i] != null) {
					actors[i].remove();
					actors[i] = null;
				}
				drawList[i] = null;
			}
			actors = null;
		}
		drawList = null;
		actorOffsets = null;
		exiting = false;
		levelData = null;
		levelBackup = null;
		Character.checkpointX = -1;
		Character.checkpointY = -1;
		Character.checkpointFlag = 0;
		lastMusicId = -1;
		mapImage = null;
		mapGfx = null;
		Character.accelX = 0;
		Character.accelY = 0;
		Character.remaining = 0;
		Character.vehicleAmmo = 0;
		Character.bonusTimer = 0;
		frozen = false;
		Character.followingLeader = false;
		Character.hitCount = 0;
		tileSheet = null;
		musicAllowed = true;
		stopScript();
		Thread.yield();
		System.gc();
	}

	private static void clearScreen() {
		fillRectColor(0, 0, 176, 206, 0);
	}

	/**
	 * Draws four black bands closing towards the centre. The top and bottom bands scale
	 * transitionX by 206/176 so they meet when the sides do. For example, 44 covers 44 pixels at
	 * each side and 51 at top and bottom. Closing adds 6 until the value is at least 94, and the
	 * next call sets transitionDone. Opening subtracts 6, and at 0 it resets frameCount and sets
	 * ready so the HUD is redrawn.
	 */
	private static void animateTransition(boolean closing) {
		fillRectColor(0, 0, transitionX, 206, 0);
		fillRectColor(176 - transitionX, 0, 176, 206, 0);
		fillRectColor(transitionX, 0, 176 - transitionX, transitionX * 206 / 176, 0);
		fillRectColor(transitionX, 206 - transitionX * 206 / 176, 176 - transitionX, 206, 0);
		if(closing) {
			if(transitionX < 94) {
				transitionX += 6;
				return;
			}
			transitionDone = true;
			return;
		}
		if((transitionX -= 6) <= 0) {
			transitionX = 0;
			frameCount = 0;
			repaintAll = true;
			ready = true;
		}
	}

	/**
	 * Repaints the 12-pixel softkey strip only when an id changed or a full redraw is due. An id
	 * of -1 leaves that side blank.
	 */
	private static void drawSoftkeys(int leftId, int rightId) {
		if(softLeftId == leftId && softRightId == rightId && !repaintAll) {
			return;
		}
		gfx.setClip(0, 194, 176, 12);
		fillRectColor(0, 194, 176, 12, 0);
		if(leftId != -1) {
			drawLabel(leftId, 1, 201, 6);
		}
		if(rightId != -1) {
			drawLabel(rightId, 174, 201, 10);
		}
		softLeftId = leftId;
		softRightId = rightId;
	}

	/**
	 * Returns where string id starts in its bank, or -1 for a bad bank or id. Each strOffsets
	 * entry points just past a terminator, so string 0 starts at 0 and string k at
	 * strOffsets[k-1]. For example, the bytes "AB\0C\0" give strOffsets {3,5}, and string 1 starts
	 * at 3.
	 */
	private static int getStringOffset(int bank, int id) {
		if(bank >= 0 && bank < 11 && strTable[bank] != null && strOffsets[bank] != null && id >= 0 && id < strOffsets[bank].length) {
			if(id == 0) {
				return 0;
			}
			return strOffsets[bank][id - 1] & 0xffff;
		}
		return -1;
	}

	/**
	 * Subtracts one terminator byte: with strOffsets {3,5}, string 1 has length 5-3-1, which is 1.
	 */
	private static int getStringLength(int bank, int id, int offset) {
		if(bank >= 0 && bank < 11 && strTable[bank] != null && strOffsets[bank] != null && id >= 0 && id < strOffsets[bank].length && offset >= 0) {
			return (strOffsets[bank][id] & 0xffff) - offset - 1;
		}
		return -1;
	}

	/**
	 * Resets lineCount so that measuring starts at the first line, then draws the decoded string.
	 */
	private static void drawTextId(Graphics g, PngSpriteSheet font, int bank, int id, int x, int y, int anchor) {
		int offset = getStringOffset(bank, id);
		int length = getStringLength(bank, id, offset);
		lineCount = 0;
		drawTextBytes(g, font, null, strTable[bank], offset, length, x, y, anchor);
	}

	/**
	 * Decodes a string of bank 0. It returns the text "null" for a bad id, and null if decoding
	 * throws.
	 */
	private static String getText(int id) {
		int offset = getStringOffset(0, id);
		int length = getStringLength(0, id, offset);
		if(offset != -1 && length != -1) {
			try {
				return new String(strTable[0], offset, length, "UTF-8");
			} catch (Exception e) {
				return null;
			}
		}
		return "null";
	}

	/**
	 * A bad offset or length, or a decoding error, draws nothing.
	 */
	private static void drawTextBytes(Graphics g, PngSpriteSheet font, PngSpriteSheet fontHi, byte[] bytes, int offset, int length, int x, int y, int anchor) {
		try {
			drawText(g, font, fontHi, new String(bytes, offset, length, "UTF-8"), x, y, anchor);
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Draws with fonts[0] whatever font is passed. Glyphs go through PngSpriteSheet.charMap: ASCII
	 * capitals fold to lower case, '^' followed by a digit 0 to 3 inserts a version character, and
	 * U+0410..U+044F are shifted down by 848 to map slots 192..255. When any right, centre or
	 * bottom bit is set, a first pass measures every line so that the start point can be moved.
	 */
	private static void drawText(Graphics g, PngSpriteSheet font, PngSpriteSheet fontHi, String text, int x, int y, int anchor) {
		PngSpriteSheet fontA = fonts[0];
		int startX = x;
		int lineHeight = fontA.frameHeights[0] & 0xff;
		int startY = y - fontA.positionData[2];
		if((anchor & 0x2b) != 0) {
			// measure line widths and total height for alignment
			PngSpriteSheet.textHeight = fontA.frameHeights[0] & 0xff;
			int lineWidth = 0;
			int nextLineHeight = fontA.frameHeights[0] & 0xff;
			for(int i = 0; i < text.length(); i++) {
				int ch;
				if((ch = text.charAt(i)) > ' ') {
					if(ch == '^') {
						i++;
						char code;
						if((code = text.charAt(i)) < '4' && code >= '0') {
							int versionChar = versionChars[code - '0'] & 0xff;
							ch = PngSpriteSheet.charMap[versionChar] & 0xff;
						} else if(code > '@' && code < '[') {
							ch = PngSpriteSheet.charMap[code + 32] & 0xff;
						} else {
							ch = PngSpriteSheet.charMap[code] & 0xff;
						}
					} else if(ch < 255) {
						if(ch > 64 && ch < 91) {
							ch += 32;
						}
						ch = PngSpriteSheet.charMap[ch] & 0xff;
					} else if(ch > 255) {
						int mapped;
						if(ch >= 1040 && ch <= 1103) {
							mapped = ch - 848;
						} else {
							mapped = 0;
						}
						ch = PngSpriteSheet.charMap[mapped] & 0xff;
					}
					// Advance per glyph: the frame width, minus the glyph's second position byte,
					// plus the font spacing in positionData[1], plus one. A space advances frame
					// 0's width plus the spacing.
					int glyphFrame = fontA.positionData[ch << 2] & 0xff;
					lineWidth += (fontA.frameWidths[glyphFrame] & 0xff) - fontA.positionData[(ch << 2) + 1] + fontA.positionData[1] + 1;
				} else if(ch == ' ') {
					lineWidth += (fontA.frameWidths[0] & 0xff) + fontA.positionData[1];
				} else if(ch == '\n') {
					// A line's width excludes its trailing spacing. The widths of later lines are
					// used at each '\n' of the drawing pass.
					lineWidths[lineCount] = lineWidth - fontA.positionData[1];
					if(++lineCount >= lineBuffer.length) {
						System.out.println("@Error STR TOOLS WARNING: carry buffer is too small");
					}
					lineWidth = 0;
					PngSpriteSheet.textHeight += nextLineHeight;
					nextLineHeight = fontA.frameHeights[0] & 0xff;
				}
			}
			lineWidths[lineCount] = lineWidth - fontA.positionData[1] - 1;
			// Only the first line moves the start here. Each later line is realigned from x with
			// its own width when its '\n' is drawn.
			if((anchor & 8) != 0) {
				startX -= lineWidths[0];
			} else if((anchor & 1) != 0) {
				startX -= lineWidths[0] >> 1;
			}
			// Text height sums one font height per line, so for example two lines of a 10-pixel
			// font are moved up 20 pixels for bottom alignment, or 10 for vertical centring.
			if((anchor & 0x20) != 0) {
				startY -= PngSpriteSheet.textHeight;
			} else if((anchor & 2) != 0) {
				startY -= PngSpriteSheet.textHeight >> 1;
			}
		}
		int currentLine = 1;
		int penY = startY;
		for(int i = 0; i < text.length(); i++) {
			int ch;
			if((ch = text.charAt(i)) > ' ') {
				if(ch == '^') {
					i++;
					char code;
					if((code = text.charAt(i)) < '4' && code >= '0') {
						char versionChar = versionChars[code - '0'];
						ch = PngSpriteSheet.charMap[versionChar] & 0xff;
					} else {
						ch = PngSpriteSheet.charMap[code] & 0xff;
					}
				} else if(ch < 255) {
					if(ch > 64 && ch < 91) {
						ch += 32;
					}
					ch = PngSpriteSheet.charMap[ch] & 0xff;
				} else if(ch > 255) {
					if(ch >= 1040 && ch <= 1103) {
						ch = PngSpriteSheet.charMap[ch - 848] & 0xff;
					}
					int glyph;
					// accented Latin letters share a few extra glyphs
					switch(ch) {
					case 211:
					case 243:
						glyph = 156;
						break;
					case 260:
					case 261:
						glyph = 150;
						break;
					case 262:
					case 263:
						glyph = 153;
						break;
					case 280:
					case 281:
						glyph = 151;
						break;
					case 286:
					case 287:
						glyph = 150;
						break;
					case 304:
						glyph = 153;
						break;
					case 305:
						glyph = 155;
						break;
					case 321:
					case 322:
						glyph = 157;
						break;
					case 323:
					case 324:
						glyph = 158;
						break;
					case 346:
					case 347:
						glyph = 152;
						break;
					case 350:
					case 351:
						glyph = 152;
						break;
					case 377:
					case 378:
						glyph = 154;
						break;
					case 379:
					case 380:
						glyph = 155;
						break;
					default:
						glyph = ch;
						break;
					}
					// Numbers chosen by the switch are used directly as glyph indexes without
					// charMap, and anything still above 255 falls back to charMap[0].
					ch = glyph;
					if(glyph > 255) {
						ch = PngSpriteSheet.charMap[0] & 0xff;
					}
				}
				int glyphFrame = fontA.positionData[ch << 2] & 0xff;
				fontA.drawFramePart(g, 0, ch, startX, penY, 0);
				startX += (fontA.frameWidths[glyphFrame] & 0xff) - fontA.positionData[(ch << 2) + 1] + fontA.positionData[1] + 1;
			} else if(ch == ' ') {
				startX += (fontA.frameWidths[0] & 0xff) + fontA.positionData[1];
			} else if(ch == '\n') {
				// Each new line restarts at x and is moved again by its own measured width for
				// right or centre alignment.
				startX = x;
				if((anchor & 8) != 0) {
					startX -= lineWidths[currentLine];
				} else if((anchor & 1) != 0) {
					startX -= lineWidths[currentLine] >> 1;
				}
				currentLine++;
				penY += lineHeight;
				lineHeight = fontA.frameHeights[0] & 0xff;
			}
		}
	}

	/**
	 * Draws a string of bank 0 on the current frame's Graphics with font palette 0.
	 */
	public static void drawLabel(int id, int x, int y, int anchor) {
		fonts[0].currentPalette = 0;
		drawTextId(gfx, fonts[0], 0, id, x, y, anchor);
	}

	/**
	 * Measures and draws a ready-made string. Any exception simply ends the drawing.
	 */
	private static void drawTextSafe(String s, int x, int y, int anchor) {
		lineCount = 0;
		try {
			drawText(gfx, fonts[0], null, s, x, y, anchor);
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Stops and closes the current player and marks no track as current. It does nothing while
	 * music is off.
	 */
	private static void stopMusic() {
		if(!musicEnabled) {
			return;
		}
		if(players != null && currentMusic != -1 && players[currentMusic] != null) {
			try {
				players[currentMusic].stop();
				players[currentMusic].close();
			} catch (Exception e) {
				System.out.println(e.toString());
			}
			currentMusic = -1;
		}
	}

	/**
	 * Leaves track 0 alone while it is already playing, so repeated calls on the menu do not
	 * restart it. Otherwise it closes the current player and builds a fresh one from the track's
	 * MIDI bytes, playing once with setLoopCount(1). An id of -1 or a track with no data does
	 * nothing, and failures are only printed.
	 */
	public static void playMusic(int musicId) {
		if(!musicEnabled) {
			return;
		}
		if(currentMusic == 0 && players[currentMusic].getState() == Player.STARTED) {
			return;
		}
		if(midiData != null && musicId != -1 && midiData[musicId] != null) {
			try {
				if(-1 != currentMusic) {
					players[currentMusic].stop();
					players[currentMusic].close();
				}
				currentMusic = musicId;
				players[musicId] = Manager.createPlayer(new ByteArrayInputStream(midiData[musicId]), "audio/midi");
				players[musicId].realize();
				players[currentMusic].setLoopCount(1);
				players[currentMusic].start();
				Thread.sleep(1L);
				return;
			} catch (Exception e) {
				System.out.println(e.toString());
				return;
			}
		}
	}

	/**
	 * Uses the live actor's position, or for an empty slot the pixel position in its record, and
	 * tests its radius box against a 176x170 view. For example, with the camera at 0,0, an actor
	 * at x 280 with radius 16 gives dx 192, and since 192-16 is more than 88 it is off screen.
	 */
	private static boolean isActorOnScreen(int slot) {
		int ax;
		int ay;
		if(actors[slot] == null) {
			ax = readShort(levelData, actorOffsets[slot] + 5);
			ay = readShort(levelData, actorOffsets[slot] + 7);
		} else {
			ax = actors[slot].worldX >> 8;
			ay = actors[slot].worldY >> 8;
		}
		byte radius = actorRadius[readShort(levelData, actorOffsets[slot] + 1)];
		int dx = ax - ((Character.cameraX >> 8) + 88);
		int dy = ay - ((Character.cameraY >> 8) + 85);
		if(dx - radius <= 88 && dy - radius <= 85 && dx + radius >= -88 && dy + radius >= -85) {
			return true;
		}
		return false;
	}

	/**
	 * Leaves the clip set to this rectangle, so callers that draw afterwards set their own clip.
	 * The colour is restored.
	 */
	private static void fillRectColor(int x, int y, int w, int h, int color) {
		int previousColor = gfx.getColor();
		gfx.setClip(x, y, w, h);
		gfx.setColor(color);
		gfx.fillRect(x, y, w, h);
		gfx.setColor(previousColor);
	}

	public static int getActorCellMask(int id) {
		// one bit per screen-sized cell the actor (or the camera for -1) touches
		if(id != -1 && ((readShort(levelData, actorOffsets[id] + 11) & 0xffff) & 4) != 0) {
			return 65535;
		}
		int left;
		int top;
		int right;
		int bottom;
		if(id != -1) {
			int ax;
			int ay;
			int kind;
			if(actors[id] == null) {
				ax = readShort(levelData, actorOffsets[id] + 5);
				ay = readShort(levelData, actorOffsets[id] + 7);
				kind = readShort(levelData, actorOffsets[id] + 1);
			} else {
				ax = actors[id].worldX >> 8;
				ay = actors[id].worldY >> 8;
				kind = actors[id].kind;
			}
			// Cells are 176x170 pixels. An actor at x 200 with radius 16 spans 184..216, all in
			// column 1. Bits are numbered row by row as cy*cols+cx, and cells outside the map are
			// dropped.
			left = (ax - actorRadius[kind]) / 176;
			top = (ay - actorRadius[kind]) / 170;
			right = (ax + actorRadius[kind]) / 176;
			bottom = (ay + actorRadius[kind]) / 170;
		} else {
			left = (Character.cameraX >> 8) / 176;
			top = (Character.cameraY >> 8) / 170;
			right = ((Character.cameraX >> 8) + 176 - 1) / 176;
			bottom = ((Character.cameraY >> 8) + 170 - 1) / 170;
		}
		// Map size in whole cells, rounded up: 50 columns are 400 pixels, which makes 3 columns of
		// cells.
		int cols = ((mapCols << 3) + 176 - 1) / 176;
		int rows = ((mapRows << 3) + 170 - 1) / 170;
		int mask = 0;
		for(int cx = left; cx <= right; cx++) {
			for(int cy = top; cy <= bottom; cy++) {
				if(cx >= 0 && cx < cols && cy >= 0 && cy < rows) {
					mask |= 1 << cy * cols + cx;
				}
			}
		}
		return mask;
	}

	/**
	 * Runs one play frame. It spawns and despawns record actors by distance, prunes dynamic ones,
	 * and builds drawList, with aggressive kind-1 actors right after the other level actors and
	 * script actors last. It then steps the script, updates every actor, and scrolls and blits the
	 * tile buffer. After that it draws the depth-sorted sprites, the HUD, flash text and wipes,
	 * and finally undoes the screen-shake camera offset.
	 */
	private static void updateActors() {
		int firstLayer = 0;
		int specialCount = 0;
		visibleCount = 0;
		int viewMask = getActorCellMask(-1);
		for(int i = 0; i < layerTypes.length; i++) {
			layerStart[i] = 0;
		}
		for(int i = 0; i < actors.length; i++) {
			Character actor = actors[i];
			if(i < actorCount) {
				if(actor == null) {
					short flags;
					// An empty slot spawns only when its cells meet the view's cells, its record
					// is marked visible (flag 8), and it is either always active (flag 4) or on
					// screen.
					if((viewMask & actorMask[i]) != 0 && (((flags = readShort(levelData, actorOffsets[i] + 11)) & 8) != 0 && ((flags & 4) != 0 || isActorOnScreen(i)))) {
						actor = createActor(i);
					}
				} else if(!actor.visible || !updateAll && !actor.pathBlocked && !isActorOnScreen(i)) {
					// A selected kind-2 actor that vanished stays in its slot, parked far off the
					// map and inactive, until its timer runs out.
					if(actor.kind == 2 && !actor.visible && actor.selected && actor.timer > 0L) {
						actor.timer -= 1L;
						actor.worldX = -10000;
						actor.worldY = -10000;
						actor.active = false;
					} else if(actor != Character.player && actor != Character.goal && actor.kind != 21) {
						// store the actor's state back into the level record and drop it
						actor.active = true;
						byte[] data = levelData;
						int offset = actorOffsets[actor.slotIndex];
						byte flags = 0;
						if(actor.kind == 2) {
							actor.hasMoved = false;
						}
						if(actor.health >= 0) {
							if(actor.health == 0 && actor.kind != 4) {
								actor.visible = false;
							}
							// Kind 3 health is divided by 10 to undo the scaling in createActor.
							// Health 0 also marks the record invisible, except for kind 4.
							if(!actor.selected && actor.kind != 5) {
								writeShort(actor.recordData, 0, (short)(actor.kind == 3 ? actor.health / 10 : actor.health));
							}
						}
						// A selected actor that became invisible is reset: it gets its record
						// state back and the position in extra bytes 8 and 10 plus 4 pixels, and
						// flag 16, which createActor reads back as locked.
						if(actor.selected && !actor.visible) {
							flags = 16;
							actor.state = readShort(data, offset + 9);
							actor.hasMoved = false;
							actor.visible = true;
							actor.worldX = ((readShort(actor.recordData, 8) & 0xffff) << 8) + 1024;
							actor.worldY = ((readShort(actor.recordData, 10) & 0xffff) << 8) + 1024;
							if(actor.worldY <= 1024) {
								actor.worldY += 5120;
							}
						}
						if(actor.kind == 2 && actor.slotBase == 2 && actor.linkedSlot > 0) {
							actors[actor.linkedSlot].visible = false;
							actors[actor.linkedSlot] = null;
							actor.linkedSlot = 0;
						}
						// Kind-2 actors whose extra short at 2 is 12 keep the position already in
						// their record.
						if(actor.kind != 2 || readShort(actor.recordData, 2) != 12) {
							writeShort(data, offset + 5, (short)(actor.worldX >> 8));
							writeShort(data, offset + 7, (short)(actor.worldY >> 8));
						}
						if(actor.recordData != null) {
							System.arraycopy(actor.recordData, 0, data, offset + 13, actor.recordData.length);
						}
						writeShort(data, offset + 9, (short)actor.state);
						// Rebuilds the record flags from the fields, using the same bits that
						// createActor decodes.
						if(actor.mirrored) {
							flags |= 2;
							actor.mirrored = false;
						}
						if(actor.pathBlocked) {
							flags |= 4;
						}
						if(actor.visible) {
							flags |= 8;
						}
						if(actor.hasMoved) {
							flags |= 0x40;
						}
						if(actor.aggressive) {
							flags |= 0x80;
						}
						if(actor.selected) {
							flags |= 1;
						}
						if(actor.disabled) {
							flags |= 0x20;
						}
						writeShort(data, offset + 11, (short)flags);
						actor.remove();
						actor = null;
					}
				}
			} else {
				// Dynamic actors are dropped when they leave the current water view or become
				// invisible, and any Character slot pointing at them is reset.
				if(actor != null && actor.inView != underwaterView) {
					if(actor.parent.kind == 2 && actor.parent.slotBase == 2) {
						actor.parent.linkedSlot = 0;
					}
					actor.visible = false;
					actor.remove();
					continue;
				}
				if(actor != null && !actor.visible) {
					if(Character.tempSlotA == i) {
						Character.tempSlotA = -1;
					} else if(Character.tempSlotB == i) {
						Character.tempSlotB = -1;
					}
					actor.remove();
					actor = null;
				}
			}
			// Aggressive kind-1 actors were parked at the end of drawList. Here they are moved to
			// follow the other level actors, and layerStart[6] marks where dynamic actors begin.
			if(i == actorCount) {
				firstLayer = layerTypes.length - 1;
				for(int j = 1; j <= specialCount; j++) {
					drawList[visibleCount++] = drawList[actorCount + 25 - j];
				}
				while(firstLayer < layerTypes.length) {
					layerStart[firstLayer++] = visibleCount;
				}
			}
			if(actor != null) {
				if(i < actorCount) {
					// Each drawn level actor counts in every layer whose kind limit is above its
					// kind.
					for(int j = firstLayer; j < layerTypes.length - 1; j++) {
						if(actor.kind < layerTypes[j]) {
							layerStart[j]++;
						}
					}
					if(actor.kind == 1 && actor.aggressive) {
						specialCount++;
						drawList[actorCount + 25 - specialCount] = actor;
						continue;
					}
				}
				drawList[visibleCount++] = actor;
			}
		}
		// Script actors are drawn after all others, slot 4 first.
		for(int i = 4; i >= 0; i--) {
			if(scriptActors != null && scriptActors[i] != null) {
				drawList[visibleCount++] = scriptActors[i];
			}
		}
		if(!exiting) {
			if(scriptRunning) {
				// The script keeps running while instructions remain or a wait is pending.
				// Otherwise it is stopped, which restores input and player visibility.
				if(scriptPc != scriptEnd || scriptWait != 0) {
					if(camSteps > 0) {
						// Moves 1/n of the remaining distance each frame and lands exactly when n
						// is 1. For example, from 0 towards 300 in 3 steps it gives 100, 200 and
						// 300.
						camTargetX = ((camSteps - 1) * camTargetX + camStepX) / camSteps;
						camTargetY = ((camSteps - 1) * camTargetY + camStepY) / camSteps;
						camSteps--;
					}
					for(int i = 0; i < 5; i++) {
						Character scripted;
						if((scripted = scriptActors[i]) != null) {
							if(scripted.stepX != 0 || scripted.stepY != 0) {
								scripted.worldX += scripted.stepX;
								scripted.worldY += scripted.stepY;
							}
						}
					}
					// Runs instructions until a wait, the end, a blocking opcode 41 or a jump with
					// opcode 44, so several instructions can run in one frame.
					script: do {
						if(scriptWait > 0) {
							scriptWait--;
							break;
						}
						if(scriptPc >= scriptEnd) {
							break;
						}
						int opStart = scriptPc;
						byte op = scriptData[scriptPc++];
						scriptOps++;
						switch(op) {
						// Sets the camera goal in pixels, reached over the given number of frames.
						// Zero frames snaps at once and also sets Character.cameraTarget.
						case 11: {
							short targetX = readShort(scriptData, scriptPc);
							scriptPc += 2;
							short targetY = readShort(scriptData, scriptPc);
							scriptPc += 2;
							int steps = scriptData[scriptPc++] & 0xff;
							camStepX = targetX << 8;
							camStepY = targetY << 8;
							if(steps == 0) {
								camTargetX = camStepX;
								camTargetY = camStepY;
							}
							camSteps = steps;
							if(steps == 0) {
								Character.cameraTarget[0] = camTargetX >> 8;
								Character.cameraTarget[1] = camTargetY >> 8;
							}
							break;
						}
						// Operands: slot, one ignored byte, template, x, y, then one more ignored
						// byte after y.
						case 21: {
							int slot = scriptData[scriptPc++] & 0xff;
							scriptPc++;
							int type = scriptData[scriptPc++] & 0xff;
							short sx = readShort(scriptData, scriptPc);
							scriptPc += 2;
							short sy = readShort(scriptData, scriptPc);
							scriptPc += 3;
							scriptActors[slot] = new Character(ActorDefs.templates[type], sx, sy);
							break;
						}
						case 22: {
							int slot = scriptData[scriptPc++] & 0xff;
							scriptActors[slot] = null;
							break;
						}
						// Opcodes 23 and 24 both set mirroring from a four-byte int operand.
						case 23: {
							int slot = scriptData[scriptPc++] & 0xff;
							int value = readInt(scriptData, scriptPc);
							scriptPc += 4;
							scriptActors[slot].mirrored = value != 0;
							break;
						}
						case 24: {
							int slot = scriptData[scriptPc++] & 0xff;
							int value = readInt(scriptData, scriptPc);
							scriptPc += 4;
							scriptActors[slot].mirrored = value != 0;
							break;
						}
						case 26: {
							int slot = scriptData[scriptPc++] & 0xff;
							int anim = scriptData[scriptPc++] & 0xff;
							scriptActors[slot].setState(anim);
							scriptActors[slot].playAnimation(scriptActors[slot].state, (byte)0);
							break;
						}
						// Sets the actor state to the operand plus a script variable, which lets
						// one script pick an animation by variable.
						case 27: {
							int slot = scriptData[scriptPc++] & 0xff;
							int anim = scriptData[scriptPc++] & 0xff;
							int var = scriptData[scriptPc++] & 0xff;
							scriptActors[slot].setState(anim + scriptVars[var]);
							break;
						}
						case 29:
							scriptPc++;
							break;
						// Absolute position in pixels, converted to fixed point.
						case 30: {
							int slot = scriptData[scriptPc++] & 0xff;
							short px = readShort(scriptData, scriptPc);
							scriptPc += 2;
							short py = readShort(scriptData, scriptPc);
							scriptPc += 2;
							scriptActors[slot].worldX = px << 8;
							scriptActors[slot].worldY = py << 8;
							break;
						}
						// Per-frame movement in pixels, applied above before each frame's
						// instructions.
						case 31: {
							int slot = scriptData[scriptPc++] & 0xff;
							short vx = readShort(scriptData, scriptPc);
							scriptPc += 2;
							short vy = readShort(scriptData, scriptPc);
							scriptPc += 2;
							scriptActors[slot].stepX = vx << 8;
							scriptActors[slot].stepY = vy << 8;
							break;
						}
						case 41: {
							// wait until the actor's current animation has finished
							int slot = scriptData[scriptPc++] & 0xff;
							Character waited = scriptActors[slot];
							int subFrames;
							// Done when the last frame is showing and that frame either has zero
							// duration or its timer is on its last tick. Otherwise pc goes back to
							// the opcode and the count is undone, so it is retried next frame.
							if(!(waited.frame == waited.animation.getFrameCount(waited.state) - 1
									&& ((subFrames = waited.animation.getFrameDuration(waited.state, waited.frame)) == 0 || waited.frameTimer == subFrames - 1))) {
								scriptPc = opStart;
								scriptOps--;
								break script;
							}
							break;
						}
						case 42:
							// The countdown is spent one per frame at the top of the loop before
							// any other instruction runs.
							scriptWait = scriptData[scriptPc++] & 0xff;
							break;
						// General command: the first byte picks a subsystem and the second a
						// value. Inside the inner switches, continue jumps to the loop test, which
						// here acts like break.
						case 43: {
							int target = scriptData[scriptPc++] & 0xff;
							int value = scriptData[scriptPc++] & 0xff;
							if(target != -1) {
								if(target == 5) {
									startScript(value);
									break;
								}
								if(target == 0) {
									switch(value) {
									case 0:
										holdKeys = true;
										continue;
									case 1:
										// While holdKeys is false, keyPressed keeps only the
										// 0x101010 bits held, so the player is stopped and its
										// held keys are cleared.
										holdKeys = false;
										Character.player.stepX = 0;
										Character.player.stepY = 0;
										heldKeys = 0;
										pressedKeys = 0;
										Character.player.targetX = Character.player.worldX;
										Character.player.targetY = Character.player.worldY;
										Character.player.setAnimation(0, (byte)0);
										continue;
									case 2:
										playerVisible = true;
										continue;
									case 3:
										playerVisible = false;
										continue;
									case 4:
										gameState = 13;
										continue;
									default:
										continue;
									}
								}
								if(target == 2) {
									switch(value) {
									case 0:
										setCameraMode(3);
										continue;
									case 1:
										setCameraMode(1);
										continue;
									case 2:
										setCameraMode(0);
										continue;
									default:
										continue;
									}
								}
								if(target == 3) {
									// Setting flag 8 in the record lets an actor that is not
									// spawned appear later through the spawn test.
									int slot = findActorSlot(value);
									if(slot != -1 && actors[slot] != null) {
										actors[slot].visible = true;
									}
									if(slot != -1) {
										short flags = readShort(levelData, actorOffsets[slot] + 11);
										writeShort(levelData, actorOffsets[slot] + 11, (short)(flags | 8));
									}
									break;
								}
								if(target == 7) {
									Character.setPlayerMode(value);
									break;
								}
								if(target == 8) {
									if(scriptActors[value] != null) {
										Character.player.worldX = scriptActors[value].worldX;
										Character.player.worldY = scriptActors[value].worldY;
									}
									break;
								}
								if(target != 4 && target != 6) {
									if(target == 9) {
										drawSprites = true;
										break;
									}
									if(target == 10) {
										drawSprites = false;
										break;
									}
									if(target == 11) {
										playMusic(value);
										break;
									}
									if(target == 12) {
										boolean savedMusic = musicEnabled;
										musicEnabled = true;
										stopMusic();
										musicEnabled = savedMusic;
										break;
									}
									if(target == 14) {
										musicAllowed = false;
										break;
									}
									if(target == 15) {
										musicAllowed = true;
									}
								}
							}
							break;
						}
						// Switches to another script. Ending this frame's run means the new script
						// starts executing next frame.
						case 44:
							startScript(scriptData[scriptPc++] & 0xff);
							break script;
						case 46: {
							int var = scriptData[scriptPc++] & 0xff;
							int value = scriptData[scriptPc++] & 0xff;
							scriptVars[var] = value;
							break;
						}
						default:
							break;
						}
					} while(scriptPc != scriptEnd);
				} else {
					stopScript();
				}
			}
			// Goal first, then the player unless following a leader, then the partner. The loop
			// below skips these three so that none is updated twice.
			Character.goal.update();
			if(!Character.followingLeader) {
				Character.player.update();
			}
			if(null != Character.partner) {
				Character.partner.update();
			}
			for(int i = 0; i < visibleCount; i++) {
				// rushTimer counts down only for entries below layerStart[4].
				if(i < layerStart[4] && drawList[i].rushTimer > 0) {
					drawList[i].rushTimer--;
				}
				// Inactive kind-8 actors still update. Others update only while active and while
				// drawSprites is on.
				if(drawSprites && drawList[i].active || !drawList[i].active && drawList[i].kind == 8) {
					if(drawList[i] != Character.goal && drawList[i] != Character.player && drawList[i] != Character.partner) {
						drawList[i].update();
					}
				} else if(drawList[i].kind == 10 && drawList[i].frame == 1) {
					Character.shakeFrames = 4;
				} else {
					Character idle;
					// Idle actors of kind 1, or of kind 2 with slotBase 0 or 3, in states 5 to 9
					// and on frame 0, emit a kind-8 effect every fifth frame while the game is not
					// frozen.
					if(!frozen && drawList[i].facing != -1 && (idle = drawList[i]).frame == 0 && (idle.kind == 1 && idle.state / 5 == 1
							|| idle.kind == 2 && (idle.slotBase == 0 || idle.slotBase == 3) && idle.state / 5 == 1) && frameCount % 5 == 0) {
						idle.spawn(8, 0, 4);
					}
				}
			}
			if(drawSprites) {
				Character.updateCamera(false);
			}
		}
		// Shake moves cameraY by (2s-1)/3 pixels with a sign that alternates by parity. s=4 gives
		// -7/3, which is -2 pixels, and s=3 gives +1. The saved value is restored at the end, so
		// only this frame's view moves.
		int savedCameraY = Character.cameraY;
		if(Character.shakeFrames > 0) {
			if((Character.cameraY += ((Character.shakeFrames << 1) - 1) * ((Character.shakeFrames % 2 << 1) - 1) / 3 << 8) < 0) {
				Character.cameraY = 0;
			} else if(Character.cameraY + 43520 > mapRows << 11) {
				Character.cameraY = (mapRows << 11) - 43520;
			}
		}
		Graphics graphics = gfx;
		int camX = Character.cameraX >> 8;
		int camY = Character.cameraY >> 8;
		// The painted area spans 23 tiles from the camera's tile, one more than the 176-pixel view
		// needs.
		int tileX = camX / 8;
		int tileX2 = tileX + 22;
		int tileY = camY / 8;
		int tileY2 = tileY + 22;
		// A big jump or a marked map repaints the whole buffer. Smaller moves paint only the
		// exposed strips below.
		if(mapDirty || (scrollTileX > tileX ? scrollTileX - tileX : tileX - scrollTileX) > 23 || (scrollTileY > tileY ? scrollTileY - tileY : tileY - scrollTileY) > 21) {
			mapDirty = false;
			scrollTileX = tileX;
			scrollTileY = tileY;
			viewTileX2 = tileX2;
			viewTileY2 = tileY2;
			drawTiles(tileX, tileY, tileX2, tileY2);
		}
		// For example, a move from tile column 10 to 11 paints only column 33, since the old far
		// edge was 32.
		if(scrollTileX != tileX) {
			int from;
			int to;
			if(scrollTileX < tileX) {
				from = viewTileX2 + 1;
				to = tileX2;
			} else {
				from = tileX;
				to = scrollTileX - 1;
			}
			drawTiles(from, tileY, to, tileY2);
			scrollTileX = tileX;
			viewTileX2 = tileX2;
		}
		if(scrollTileY != tileY) {
			int from;
			int to;
			if(scrollTileY < tileY) {
				from = viewTileY2 + 1;
				to = tileY2;
			} else {
				from = tileY;
				to = scrollTileY - 1;
			}
			drawTiles(tileX, from, tileX2, to);
			scrollTileY = tileY;
			viewTileY2 = tileY2;
		}
		// the map buffer wraps every 184 pixels, so it is drawn in four parts
		int srcX = camX % 184;
		int srcY = camY % 184;
		int wrapX = (camX + 176) % 184;
		// With camX 100, srcX is 100 and wrapX is 92. The first part copies buffer x 100..183 to
		// screen x 0, and the second copies 0..91 to screen x 84. The lower pair does the same for
		// rows that wrapped past 184. The map starts at y 15, below the top strip.
		drawClipped(graphics, srcX, srcY, 176 - wrapX, 184, 0, 15);
		drawClipped(graphics, 0, srcY, wrapX, 184, 176 - wrapX, 15);
		drawClipped(graphics, srcX, 0, 176 - wrapX, srcY, 0, 199 - srcY);
		drawClipped(graphics, 0, 0, wrapX, srcY, 176 - wrapX, 199 - srcY);
		// Sorting rearranges drawList. The kind-11 entries nulled below are skipped in the final
		// loop.
		sortDrawList(0, visibleCount - 1);
		Character.tempUnit = null;
		// Kind-11 actors in states 3 to 10 are drawn before the cursor and other sprites and then
		// dropped from the list.
		for(int i = 0; i < visibleCount; i++) {
			if(drawList[i].kind == 11 && drawList[i].state >= 3 && drawList[i].state <= 10) {
				drawList[i].draw(Character.cameraX >> 8, Character.cameraY >> 8);
				drawList[i] = null;
			}
		}
		// The marker under the player uses animation 13 plus the player's facing, and is re-set
		// only when the facing changes.
		if(!Character.followingLeader && Character.player.health > 0 && playerVisible && !Character.player.invulnerable) {
			if(cursorSprite == null) {
				cursorSprite = new Character(8);
			}
			if(cursorSprite.state - 13 != Character.player.facing) {
				cursorSprite.setAnimation(13 + Character.player.facing, (byte)0);
			}
			cursorSprite.worldX = Character.player.worldX;
			cursorSprite.worldY = Character.player.worldY;
			cursorSprite.inView = underwaterView;
			cursorSprite.draw(Character.cameraX >> 8, Character.cameraY >> 8);
		}
		for(int i = 0; i < visibleCount; i++) {
			// The player is hidden while following or while playerVisible is off, the goal shows
			// only while following, and kinds 0 and 11 are hidden while drawSprites is off.
			if(drawList[i] != null && (drawList[i] != Character.player || !Character.followingLeader) && (drawList[i] != Character.goal || Character.followingLeader)
					&& (drawList[i] != Character.player || playerVisible) && (drawSprites || drawList[i].kind != 0 && drawList[i].kind != 11)) {
				drawList[i].draw(Character.cameraX >> 8, Character.cameraY >> 8);
			}
			drawList[i] = null;
		}
		// The bottom HUD strip is repainted only on a full redraw or just after the opening wipe,
		// not every frame.
		if(repaintAll || ready) {
			gfx.setClip(0, 185, 176, 21);
			fillRectColor(0, 185, 176, 21, 2175795);
			if(Character.followingLeader) {
				drawSpriteById(12, 12, 23, 196, false, gfx);
				for(int i = 1; i <= Character.vehicleAmmo; i++) {
					drawSpriteById(12, 7, 69 + (i << 2), 191, false, gfx);
				}
			} else {
				drawSpriteById(12, 11, 23, 196, false, gfx);
				drawSpriteById(12, 0, 59, 196, false, gfx);
				drawTextSafe("$", currencyTextX[Character.phase] - 3, 195, 4);
				if(Character.phase == 1) {
					drawSpriteById(12, 1, 96, 196, false, gfx);
					drawTextSafe(new StringBuffer().append("").append(Character.remaining).toString(), 114, 195, 4);
				} else {
					drawSpriteById(12, 8, 96, 193, false, gfx);
					if(Character.player.ammo <= 0) {
						Character.player.ammo = 0;
					}
					drawTextSafe(new StringBuffer().append("").append(Character.player.ammo).toString(), 107, 195, 4);
				}
			}
			int bars;
			int lowLimit;
			int midLimit;
			if(Character.followingLeader) {
				// In partner mode 280 health gives 280*40/280+3 >> 2, which is 10 bars. On foot 15
				// health gives 5 bars for choosing the colour.
				bars = Character.partner.health * 40 / 280 + 3 >> 2;
				lowLimit = 2;
				midLimit = 5;
			} else {
				bars = Character.player.health / 3;
				lowLimit = 1;
				midLimit = 3;
			}
			int barColor;
			// The colour changes at two thresholds: up to lowLimit bars, up to midLimit, and
			// above.
			if(bars <= lowLimit) {
				barColor = 16724497;
			} else if(bars > lowLimit && bars <= midLimit) {
				barColor = 16777010;
			} else {
				barColor = 5755904;
			}
			if(!Character.followingLeader) {
				int energy;
				if((energy = Character.player.health) > 0) {
					energy--;
				}
				// The drawn count rounds up: health 7 draws (6/3)+1, which is 3 bars.
				bars = energy / 3 + 1;
			}
			if(Character.player.health > 0) {
				for(int i = 0; i < bars; i++) {
					fillRectColor(19 + (i << 2), 195, 3, 4, barColor);
				}
			}
			gfx.setClip(0, 185, 176, 21);
			drawSpriteById(12, 5, 0, 201, false, gfx);
			ready = false;
		}
		// When hudTextTimer has passed, the top strip is cleared and the HUD text is forgotten.
		if(hudTextTimer < frameCount) {
			gfx.setClip(0, 0, 176, 15);
			fillRectColor(0, 0, 176, 15, 2175795);
			hudTextTimer = 0;
			hudTextId = -1;
			hudTextShown = false;
		}
		if(hudTextShown && -1 != hudTextId) {
			gfx.setClip(0, 0, 176, 15);
			fillRectColor(0, 0, 176, 15, 2175795);
			drawLabel(hudTextId, 88, 9, 3);
		}
		// Mode 2 shows a text box and freezes play. Mode 1 counts up on its own. Any mode ends
		// when the timer reaches 28.
		if(flashTimer > 0) {
			if(flashMode == 2) {
				drawSprites = false;
				frozen = true;
				fillRectColor(0, 60, 176, 56, 255);
				fillRectColor(0, 61, 176, 54, 0);
				drawTextId(gfx, fonts[0], flashTextBank, flashTextId, 88, 85, 3);
			}
			if(flashMode == 1) {
				flashTimer++;
			}
			if(flashTimer >= 28) {
				flashTimer = 0;
				repaintAll = true;
				drawSprites = true;
				frozen = false;
			}
		}
		// Draws frame 0 of bank 24 on every fourth frame and frame 1 otherwise.
		drawSpriteById(24, frameCount % 4 == 0 ? 0 : 1, 166, 109, false, gfx);
		// The opening wipe runs until transitionX reaches 0. While exiting, the closing wipe runs
		// instead and eventually sets transitionDone.
		if(transitionX > 0 && !exiting) {
			animateTransition(false);
		}
		if(exiting) {
			animateTransition(true);
		} else if((drawSprites || flashTimer >= 1 && flashMode == 3) && vibrateFrames > 0) {
			vibrateFrames--;
		}
		if(vibrateFrames > 0) {
			if(vibrateFrames > 3) {
				// Letterbox bands sized by vibrateFrames. At 5 the top band is 10 pixels, and the
				// bottom band starts at y 186 and spans 28 pixels.
				fillRectColor(0, 0, 176, vibrateFrames * 10 / 5, 0);
				fillRectColor(0, 206 - vibrateFrames * 20 / 5, 176, vibrateFrames * 28 / 5, 0);
			}
			// A dead player is drawn over the bands when the sprite pass skipped it.
			if((!drawSprites || !Character.player.active) && playerVisible && vibrateFrames >= 5 && !Character.followingLeader && Character.player.health <= 0) {
				Character.player.draw(Character.cameraX >> 8, Character.cameraY >> 8);
			}
		}
		if(Character.shakeFrames > 0) {
			Character.shakeFrames--;
			Character.cameraY = savedCameraY;
		}
	}

	/**
	 * The header of entry 2*levelIndex holds width, height, a one-byte count and that many
	 * tile-sheet frame ids. The next entry is the per-tile graphic index. The map size in tiles is
	 * copied to mapCols and mapRows.
	 */
	private static void loadMapLayer() {
		openResource("/map.dat");
		int entry = 2 * levelIndex;
		byte[] header = readEntry(entry);
		tileIndex = readEntry(entry + 1);
		mapWidth = readShort(header, 0);
		mapHeight = readShort(header, 2);
		int count = header[4] & 0xff;
		tileIdMap = new short[count];
		int i = 0;
		int pos = 5;
		while(i < count) {
			tileIdMap[i] = readShort(header, pos);
			i++;
			pos += 2;
		}
		closeResource();
		mapCols = mapWidth;
		mapRows = mapHeight;
	}

	/**
	 * Entry 2*levelIndex of types.dat uses the same header layout as the map, but only its count
	 * and type list are read. The next entry is tileMap.
	 */
	private static void loadTileTypes() {
		openResource("/types.dat");
		int entry = 2 * levelIndex;
		byte[] header = readEntry(entry);
		tileMap = readEntry(entry + 1);
		int count = header[4] & 0xff;
		tileTypes = new short[count];
		int i = 0;
		int pos = 5;
		while(i < count) {
			tileTypes[i] = readShort(header, pos);
			i++;
			pos += 2;
		}
		closeResource();
	}

	/**
	 * Paints a tile rectangle into mapImage at positions wrapped modulo 184, so tile column 23
	 * lands at x 0 again. Outside the map, cells are filled black in the water view and left
	 * unchanged otherwise. An index of 255 or a negative frame id draws nothing.
	 */
	private static void drawTiles(int startTileX, int startTileY, int endTileX, int endTileY) {
		int py = (startTileY << 3) % 184;
		for(int ty = startTileY; ty <= endTileY; ty++) {
			int px = (startTileX << 3) % 184;
			for(int tx = startTileX; tx <= endTileX; tx++) {
				int type = getTileType(tx, ty);
				// only water tiles are shown underwater, and only dry tiles otherwise
				if(underwaterView) {
					if(5 != type && 6 != type) {
						fillTile(mapGfx, px, py);
						px += 8;
						if(px >= 184) {
							px -= 184;
						}
						continue;
					}
				} else if(5 == type || type == 6) {
					fillTile(mapGfx, px, py);
					px += 8;
					if(px >= 184) {
						px -= 184;
					}
					continue;
				}
				int cell;
				if((cell = tileIndexAt(tx, ty)) >= 0) {
					Graphics graphics = mapGfx;
					if(cell >= 0) {
						int col = cell % mapWidth;
						int row = cell / mapWidth;
						int index;
						if(col >= mapWidth) {
							index = -1;
						} else if(row >= mapHeight) {
							index = -1;
						} else {
							index = tileIndexAt(col, row);
						}
						int tile;
						if(index >= 0 && (tile = tileIndex[index] & 0xff) != 255 && tileIdMap[tile] >= 0) {
							tileSheet.drawFrame(graphics, tileIdMap[tile], px, py, 0);
						}
					}
				}
				px += 8;
				if(px >= 184) {
					px -= 184;
				}
			}
			py += 8;
			if(py >= 184) {
				py -= 184;
			}
		}
	}

	private static void fillTile(Graphics g, int x, int y) {
		g.setColor(0);
		g.fillRect(x, y, 8, 8);
	}

	/**
	 * Clips the height so that nothing is drawn at or below y 185, where the HUD starts, and
	 * places the buffer so that (sx, sy) lands on (dx, dy).
	 */
	private static void drawClipped(Graphics g, int sx, int sy, int w, int h, int dx, int dy) {
		g.setClip(dx, dy, w, dy + h <= 185 ? h : 185 - dy);
		g.drawImage(mapImage, dx - sx, dy - sy, 20);
	}

	/**
	 * Returns the row-major tile index, or -1 outside the map.
	 */
	private static int tileIndexAt(int x, int y) {
		if(x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
			return y * mapWidth + x;
		}
		return -1;
	}

	/**
	 * Takes pixel coordinates. Only tiles of type 1 are enterable, and anything off the map is
	 * refused. Directions count clockwise from up in eighths (0 up, 2 right, 4 down, 6 left, as
	 * isBlockedAt reads them). On a diagonal, the player is turned to face a neighbouring tile of
	 * type 3, and the second neighbour checked wins when both are.
	 */
	public static boolean canMoveTo(int px, int py, int dir) {
		if(px >= 0 && px < mapCols << 3 && py >= 0 && py < mapRows << 3) {
			int type = tileMap[(py >> 3) * mapCols + (px >> 3)] & 0x1f;
			if(1 == tileTypes[type]) {
				if(dir == -1) {
					return true;
				}
				int tx = px >> 3;
				int ty = py >> 3;
				// turn the player to follow a neighbouring type-3 tile on diagonal moves
				if(1 == dir && ty > 0 && tx < mapCols - 1) {
					int first = tileMap[(ty - 1) * mapCols + tx] & 0x1f;
					if(3 == tileTypes[first]) {
						Character.player.facing = 0;
					}
					int second = tileMap[ty * mapCols + (tx + 1)] & 0x1f;
					if(3 == tileTypes[second]) {
						Character.player.facing = 2;
					}
				} else if(3 == dir && ty < mapRows - 1 && tx < mapCols - 1) {
					int first = tileMap[ty * mapCols + (tx + 1)] & 0x1f;
					if(3 == tileTypes[first]) {
						Character.player.facing = 2;
					}
					int second = tileMap[(ty + 1) * mapCols + tx] & 0x1f;
					if(3 == tileTypes[second]) {
						Character.player.facing = 4;
					}
				} else if(5 == dir && ty < mapRows - 1 && tx > 0) {
					int first = tileMap[(ty + 1) * mapCols + tx] & 0x1f;
					if(3 == tileTypes[first]) {
						Character.player.facing = 4;
					}
					int second = tileMap[ty * mapCols + (tx - 1)] & 0x1f;
					if(3 == tileTypes[second]) {
						Character.player.facing = 6;
					}
				} else if(7 == dir && tx > 0 && ty > 0) {
					int first = tileMap[ty * mapCols + (tx - 1)] & 0x1f;
					if(3 == tileTypes[first]) {
						Character.player.facing = 6;
					}
					int second = tileMap[(ty - 1) * mapCols + tx] & 0x1f;
					if(3 == tileTypes[second]) {
						Character.player.facing = 0;
					}
				}
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Tells whether the neighbour in a cardinal direction is of type 3. At a map edge or for any
	 * other direction, raw type 0 is tested instead.
	 */
	public static boolean isBlockedAt(int px, int py, int dir) {
		if(px >= 0 && px < mapCols << 3 && py >= 0 && py < mapRows << 3) {
			int type = 0;
			int tx = px >> 3;
			int ty = py >> 3;
			if(dir == 0 && ty - 1 >= 0) {
				type = tileMap[(ty - 1) * mapCols + tx] & 0x1f;
			} else if(dir == 2 && tx + 1 < mapCols) {
				type = tileMap[ty * mapCols + (tx + 1)] & 0x1f;
			} else if(dir == 4 && ty + 1 < mapRows) {
				type = tileMap[(ty + 1) * mapCols + tx] & 0x1f;
			} else if(dir == 6 && tx - 1 >= 0) {
				type = tileMap[ty * mapCols + (tx - 1)] & 0x1f;
			}
			return 3 == tileTypes[type];
		}
		return false;
	}

	/**
	 * Returns the tileTypes value of a tile, or -1 outside the map.
	 */
	public static int getTileType(int tileX, int tileY) {
		if(tileX >= 0 && tileX < mapCols && tileY >= 0 && tileY < mapRows) {
			int raw = tileMap[tileY * mapCols + tileX] & 0x1f;
			return tileTypes[raw];
		}
		return -1;
	}

	/**
	 * Tiles of types below 3 and type 5 pass. Pixels off the map never do.
	 */
	public static boolean isWalkable(int px, int py, boolean blockedByWater) {
		if(px >= 0 && px < mapCols << 3 && py >= 0 && py < mapRows << 3) {
			int raw = tileMap[(py >> 3) * mapCols + (px >> 3)] & 0x1f;
			short type = tileTypes[raw];
			if(blockedByWater) {
				if(type >= 3 && type != 5) {
					return false;
				}
				return true;
			}
			if(type >= 3 && type != 1 && type != 5) {
				return false;
			}
			return true;
		}
		return false;
	}

	// quicksort by depth (y plus depth offset)
	private static void sortDrawList(int lo, int hi) {
		if(lo >= hi) {
			return;
		}
		int i = lo - 1;
		int j = hi;
		// Sorts ascending by worldY plus depth, so that the entries behind are drawn first.
		// Character.tempUnit serves as the swap temporary, which is why updateActors clears it
		// after the sort.
		int pivot = drawList[hi].worldY + drawList[hi].depth;
		while(true) {
			if(drawList[++i].worldY + drawList[i].depth >= pivot) {
				while(drawList[--j].worldY + drawList[j].depth > pivot && i < j) {
				}
				if(i < j) {
					Character.tempUnit = drawList[i];
					drawList[i] = drawList[j];
					drawList[j] = Character.tempUnit;
					continue;
				}
				Character.tempUnit = drawList[i];
				drawList[i] = drawList[hi];
				drawList[hi] = Character.tempUnit;
				if(lo + 1 >= hi) {
					return;
				}
				if(lo < i - 1) {
					sortDrawList(lo, i - 1);
				}
				if(i + 1 < hi) {
					sortDrawList(i + 1, hi);
				}
				return;
			}
		}
	}

	private static void loadLevel() {
		int entry = 2 * levelIndex;
		openResource("/levels.dat");
		// Records are read from the file only on the first load of a level. A restart reuses the
		// restored levelData.
		if(null == levelBackup) {
			levelBackup = new byte[(levelData = readEntry(entry)).length];
			System.arraycopy(levelData, 0, levelBackup, 0, levelData.length);
		}
		actors = new Character[(actorCount = levelData[0] & 0xff) + 25];
		drawList = new Character[actorCount + 25];
		actorOffsets = new int[actorCount];
		actorIds = new int[actorCount];
		spawnSlots = new Character[3];
		int pos = 1;
		for(int i = 0; i < actorCount; i++) {
			// A record is a size byte counting shorts, then kind, id, x, y, state and flags as
			// shorts at offsets 1 to 11, with extra data from offset 13.
			recordSize = (levelData[pos] & 0xff) << 1;
			short kind = readShort(levelData, pos + 1);
			actorIds[i] = readShort(levelData, pos + 3);
			actorOffsets[i] = pos;
			// The player is the kind-1 record whose extra short at 2 is 0.
			if(kind == 1 && readShort(levelData, pos + 13 + 2) == 0) {
				Character.player = createActor(i);
				// A checkpoint's fixed-point position replaces the recorded one for the player,
				// the goal and the camera.
				if(Character.checkpointX != -1 && Character.checkpointY != -1) {
					Character.player.worldX = Character.checkpointX;
					Character.player.worldY = Character.checkpointY;
					Character.player.targetX = Character.checkpointX;
					Character.player.targetY = Character.checkpointY;
					Character.goal.worldX = Character.checkpointX;
					Character.goal.worldY = Character.checkpointY;
					Character.cameraX = Character.checkpointX;
					Character.cameraY = Character.checkpointY;
				}
				underwaterView = false;
			} else if(kind == 0) {
				Character.goal = createActor(i);
			} else if(kind == 21) {
				// Kind-21 records fill three spawn slots. Any later one overwrites the third.
				if(spawnSlots[0] == null) {
					spawnSlots[0] = createActor(i);
				} else if(spawnSlots[1] == null) {
					spawnSlots[1] = createActor(i);
				} else {
					spawnSlots[2] = createActor(i);
				}
			}
			pos += 1 + recordSize;
		}
		// Masks use the positions at load time and are not updated as actors move.
		actorMask = new int[actorCount];
		for(int i = 0; i < actorCount; i++) {
			actorMask[i] = getActorCellMask(i);
		}
		closeResource();
	}

	/**
	 * Returns the slot of the first record whose id matches, or -1, and -1 is never searched for.
	 */
	public static int findActorSlot(int id) {
		if(-1 == id) {
			return -1;
		}
		for(int i = 0; i < actorIds.length; i++) {
			if(actorIds[i] == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the existing actor when the slot is filled. Otherwise it builds one from its record.
	 * A kind-21 record spawned during play gets only its id, position and kind.
	 */
	public static Character createActor(int slot) {
		if(actors[slot] != null) {
			return actors[slot];
		}
		actors[slot] = new Character();
		actors[slot].slotIndex = slot;
		Character actor = actors[slot];
		byte[] data = levelData;
		int offset = actorOffsets[slot];
		recordSize = (data[offset] & 0xff) << 1;
		actor.id = readShort(data, offset + 3);
		actor.worldX = readShort(data, offset + 5) << 8;
		actor.worldY = readShort(data, offset + 7) << 8;
		actor.kind = readShort(data, offset + 1);
		if(actor.kind != 21 || gameState != 4) {
			int kind = actor.kind;
			actor.animation = imageBanks[kind];
			actor.baseKind = actor.kind;
			actor.state = readShort(data, offset + 9);
			// Flag bits: 1 selected, 2 mirrored, 4 pathBlocked, 8 visible, 0x10 locked, 0x20
			// disabled, 0x40 hasMoved, 0x80 aggressive.
			int flags = readShort(data, offset + 11) & 0xffff;
			actor.facing = -1;
			actor.mirrored = (flags & 2) != 0;
			actor.pathBlocked = (flags & 4) != 0;
			actor.visible = (flags & 8) != 0;
			actor.aggressive = (flags & 0x80) != 0;
			actor.selected = (flags & 1) != 0;
			actor.locked = (flags & 0x10) != 0;
			actor.hasMoved = (flags & 0x40) != 0;
			actor.disabled = (flags & 0x20) != 0;
			int extra;
			// The extra bytes are the record size in bytes minus the 12 bytes of fixed fields
			// after the size byte.
			if((extra = recordSize - 12) > 0) {
				actor.recordData = new byte[extra];
				System.arraycopy(data, offset + 13, actor.recordData, 0, extra);
			}
			// Kinds 1 to 6 take health from the first extra short, except kind 5, which always
			// starts with 2.
			if(actor.kind > 0 && actor.kind < 7) {
				if(actor.kind == 5) {
					actor.health = 2;
				} else {
					actor.health = readShort(actor.recordData, 0);
				}
			}
			if(actor.selected) {
				actor.pathBlocked = true;
			}
			actor.targetX = actor.worldX;
			actor.targetY = actor.worldY;
			if(actor.kind == 2) {
				actor.ticks = 2;
				actor.slotBase = readShort(actor.recordData, 2);
				// 16384 is a 64-pixel chase radius in the 8-bit fixed point. Aggressive actors
				// double it to 128.
				actor.moveSpeed = 768;
				actor.chaseRadius = 16384;
				if(actor.locked) {
					actor.lockState = 1;
				}
				if(actor.aggressive) {
					actor.chaseRadius = 32768;
				}
				if(actor.slotBase == 2) {
					actor.chaseRadius = 26624;
					actor.state = 0;
				} else if(actor.slotBase == 3) {
					actor.ammo = 2;
					actor.chaseRadius = 20480;
				} else if(actor.slotBase == 12) {
					actor.state = 24;
					actor.phaseCounter = 2;
					actor.hasMoved = false;
				} else if(actor.slotBase == 10) {
					actor.state = 41;
				}
				actor.phaseCounter = 2;
			} else if(actor.kind == 3) {
				actor.ticks = 2;
				actor.slotBase = readShort(actor.recordData, 2);
				// Kind-3 health is stored divided by 10. slotBase 3 switches the game to partner
				// mode with this actor as the partner.
				actor.health *= 10;
				actor.moveSpeed = 768;
				actor.chaseRadius = 32768;
				actor.boundsHeight = 0;
				if(actor.slotBase == 3) {
					Character.followingLeader = true;
					Character.partner = actor;
					actor.moveSpeed = 6;
					Character.goal.moveSpeed = 7680;
					actor.maxEnergy = 280;
					actor.health = 280;
					actor.ticks = 1;
				}
				actor.rider = new Character(17);
				actor.rider.worldX = actor.worldX;
				actor.rider.worldY = actor.worldY;
				actor.pathBlocked = true;
				actor.depth = 2816;
			} else if(actor.kind == 20) {
				actor.slotBase = readShort(actor.recordData, 0);
			} else if(actor.kind == 4) {
				actor.ticks = 2;
				actor.boundsHeight = 20;
				actor.active = actor.state == 0;
			} else if(actor.kind == 0) {
				actor.ticks = 1;
				actor.depth = 2559744;
			} else if(actor.kind == 1) {
				actor.slotBase = readShort(actor.recordData, 2);
				actor.ticks = 1;
				actor.moveSpeed = 1408;
				actor.active = actor.slotBase == 0;
				if(actor.slotBase == 0) {
					actor.maxEnergy = 15;
					Character.phase = 0;
				}
			} else if(actor.kind == 6) {
				if(actor.state != 12 && actor.state != 14) {
					actor.health = -1;
				}
			} else if(actor.kind == 5) {
				actor.ticks = 2;
				actor.boundsHeight = 20;
			} else if(actor.kind == 13) {
				actor.linkedSlot = -1;
				actor.ticks = 2;
			} else if(actor.kind == 11) {
				actor.depth = 256000;
			} else if(actor.kind == 19) {
				actor.active = actor.hasMoved;
			} else if(actor.kind == 21) {
				actor.ticks = 21;
				actor.hasMoved = false;
			} else if(actor.kind == 23) {
				actor.depth = 256000;
			}
			// worldX>>11 is the pixel position divided by 8, which gives the tile. Actors spawning
			// on tile types 5 or 6 belong to the water view.
			if(5 == getTileType(actor.worldX >> 11, actor.worldY >> 11) || 6 == getTileType(actor.worldX >> 11, actor.worldY >> 11)) {
				actor.inView = true;
			}
			actor.setAnimation(actor.state, (byte)0);
			if(actor.kind == 3) {
				actor.rider.facing = actor.facing;
				if(actor.slotBase == 2) {
					short anim = readShort(actor.recordData, 0);
					if(actor.mirrored) {
						actor.rider.mirrored = true;
					} else {
						actor.rider.mirrored = false;
					}
					actor.rider.setAnimation(anim, (byte)1);
				} else if(actor.state >= 10 && actor.state <= 12) {
					actor.active = false;
					actor.boundsHeight = 100;
					actor.rider.setAnimation(6, (byte)0);
				} else {
					actor.rider.setAnimation(0, (byte)0);
				}
			}
			// Each spawn of a selected actor spends one from the counter in extra short 4. When it
			// reaches 0, the actor is no longer selected.
			if(actor.selected) {
				int remaining = readShort(actor.recordData, 4);
				remaining--;
				writeShort(actor.recordData, 4, (short)remaining);
				actor.selected = remaining > 0;
			}
		}
		return actors[slot];
	}

	/**
	 * Turns a key code into one bit. The digit codes 48 to 57 (the MIDP KEY_NUM0 to KEY_NUM9
	 * values) give 0x20000 for '0' and 0x100 to 0x10000 for '1' to '9'. Star (42) gives 0x40000
	 * and pound (35) gives 0x80000. The two command codes pass through unchanged, and unknown
	 * codes give 0. Several codes share a bit: for example, -1 and 1 both give 1.
	 */
	private static int keyToFlag(int keyCode) {
		switch(keyCode) {
			case -5:
				return 16;
			case -4:
				return 8;
			case -3:
				return 4;
			case -2:
				return 2;
			case -1:
				return 1;
			case 1:
				return 1;
			case 2:
				return 4;
			case 5:
				return 8;
			case 6:
				return 2;
			case 8:
				return 16;
			case 10:
				return 32;
			case 20:
				return 16;
			case 21:
				return 1048576;
			case 22:
				return 2097152;
			case 35:
				return 524288;
			case 42:
				return 262144;
			case 48:
				return 131072;
			case 49:
				return 256;
			case 50:
				return 512;
			case 51:
				return 1024;
			case 52:
				return 2048;
			case 53:
				return 4096;
			case 54:
				return 8192;
			case 55:
				return 16384;
			case 56:
				return 32768;
			case 57:
				return 65536;
			case 1048576:
				return 1048576;
			case 2097152:
				return 2097152;
			default:
				return 0;
		}
	}

	/**
	 * Only the last press since the previous paint is kept in pressedKeys. Presses are ignored
	 * once transitionDone is set.
	 */
	protected final void keyPressed(int keyCode) {
		if(!transitionDone) {
			pressedKeys = keyToFlag(keyCode);
			heldKeys |= pressedKeys;
			if(!holdKeys) {
				heldKeys &= 0x101010;
			}
		}
	}

	/**
	 * Releasing any key also stops the player's movement. The exception handler covers times when
	 * there is no player.
	 */
	protected final void keyReleased(int keyCode) {
		releasedKeys = keyToFlag(keyCode);
		heldKeys &= ~releasedKeys;
		try {
			Character.player.stepX = 0;
			Character.player.stepY = 0;
			Character.player.targetX = Character.player.worldX;
			Character.player.targetY = Character.player.worldY;
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * paint does nothing while paused. Music is stopped whatever the setting.
	 */
	protected final void hideNotify() {
		frozen = true;
		paused = true;
		releasedKeys = 0;
		pressedKeys = 0;
		heldKeys = 0;
		boolean savedMusic = musicEnabled;
		musicEnabled = true;
		stopMusic();
		musicEnabled = savedMusic;
	}

	/**
	 * Clears keys and forces a full redraw. Resuming during play opens the pause menu, and
	 * resuming on menu 0 or 3 restarts the menu music.
	 */
	protected final void showNotify() {
		paused = false;
		frozen = false;
		releasedKeys = 0;
		pressedKeys = 0;
		heldKeys = 0;
		repaintAll = true;
		boolean savedMusic = musicEnabled;
		musicEnabled = true;
		stopMusic();
		musicEnabled = savedMusic;
		if(gameState == 4) {
			setMenu(1);
			menuCursor = 0;
			return;
		}
		if(gameState == 3 && (menuId == 0 || menuId == 3)) {
			playMusic(0);
		}
	}

	/**
	 * Menu 2 lists levels up to levelIndex, with the cursor past the saved level. Menu 1 is the
	 * pause menu of state 11 and stops the player's dash states 20 to 22. Menu 0 sets levelIndex
	 * to the level after the saved one, capped at 5.
	 */
	private static void setMenu(int menu) {
		if(1 == menu) {
			boolean savedMusic = musicEnabled;
			musicEnabled = true;
			stopMusic();
			musicEnabled = savedMusic;
		}
		menuId = menu;
		currentMenu = menuItems[menu];
		menuCursor = menuSelection;
		if(menu == 2) {
			menuSize = levelIndex + 1;
			gameState = 3;
			if(saveSlot == 5) {
				menuCursor = saveSlot;
			} else {
				menuCursor = saveSlot + 1;
			}
		} else if(menu == 1) {
			menuSize = currentMenu.length;
			gameState = 11;
			if(Character.player.state >= 20 && Character.player.state <= 22) {
				Character.player.stepX = 0;
				Character.player.stepY = 0;
				Character.player.targetX = Character.player.worldX;
				Character.player.targetY = Character.player.worldY;
				Character.goal.worldX = Character.player.worldX;
				Character.goal.worldY = Character.player.worldY;
				Character.dashTimer = 0;
				Character.player.setAnimation(0, (byte)0);
			}
		} else {
			if(splashImg == null) {
				try {
					splashImg = Image.createImage("/splash.png");
				} catch (Exception e) {
				}
			}
			menuSize = currentMenu.length;
			gameState = 3;
			if(saveSlot == 5) {
				levelIndex = saveSlot;
			} else {
				levelIndex = saveSlot + 1;
			}
		}
		repaintAll = true;
	}

	/**
	 * Menus 0 and 2 move with flags 0x804 and 0x2008, and menu 1 with 0x201 and 0x8002, wrapping
	 * at both ends. Back leaves menus 1 and 2. Select either toggles music or runs the entry's
	 * action from menuActions, and then plays track 15.
	 */
	private static void handleMenuInput() {
		if((pressedKeys & 0x804) != 0 && menuId != 1) {
			if(menuCursor != 0) {
				menuCursor--;
				// Without a save, the entry with text 2 is stepped over, so the cursor never rests
				// on it.
				if(-1 == saveSlot && menuItems[menuId][menuCursor] == 2) {
					menuCursor--;
				}
			} else {
				menuCursor = menuSize - 1;
			}
			if(menuId != 2) {
				menuSelection = menuCursor;
				return;
			}
		} else if((pressedKeys & 0x2008) != 0 && menuId != 1) {
			if(menuCursor != menuSize - 1) {
				menuCursor++;
				if(-1 == saveSlot && menuItems[menuId][menuCursor] == 2) {
					menuCursor++;
				}
			} else {
				menuCursor = 0;
			}
			if(menuId != 2) {
				menuSelection = menuCursor;
				return;
			}
		} else if((pressedKeys & 0x201) != 0 && menuId == 1) {
			if(menuCursor != 0) {
				menuCursor--;
			} else {
				menuCursor = menuSize - 1;
			}
			if(menuId != 2) {
				menuSelection = menuCursor;
				return;
			}
		} else if((pressedKeys & 0x8002) != 0 && menuId == 1) {
			if(menuCursor != menuSize - 1) {
				menuCursor++;
			} else {
				menuCursor = 0;
			}
			if(menuId != 2) {
				menuSelection = menuCursor;
				return;
			}
		} else if((pressedKeys & 0x200000) != 0) {
			if(menuId == 2) {
				setMenu(0);
				return;
			}
			if(menuId == 1) {
				gameState = 4;
				return;
			}
		} else if((pressedKeys & 0x101010) != 0) {
			// Items 3 and 18 toggle music, stopping the current track first when turning it off.
			if(menuId != 2 && (currentMenu[menuCursor] == 3 || currentMenu[menuCursor] == 18)) {
				if(musicEnabled) {
					boolean savedMusic = musicEnabled;
					musicEnabled = true;
					stopMusic();
					musicEnabled = savedMusic;
				}
				musicEnabled = !musicEnabled;
			} else if(menuId != 2 && currentMenu[menuCursor] == 110) {
				queueEvent(111, 3, 3);
			} else {
				switch(menuActions[menuId][menuCursor]) {
				case 1:
					if(-1 != saveSlot) {
						queueEvent(50, 18, 3);
						break;
					}
					gameState = 18;
					repaintAll = true;
					break;
				case 2:
					setMenu(2);
					break;
				case 6:
					startDialog(5, 88, 90, 3);
					break;
				case 7:
					startDialog(6, 82, 87, 3);
					break;
				case 8:
					queueEvent(48, 9, 3);
					break;
				case 9:
					gameState = 4;
					pressedKeys = 0;
					repaintAll = true;
					break;
				case 10:
					startDialog(5, 88, 90, 11);
					break;
				case 11:
					queueEvent(46, 4, 11);
					break;
				case 12:
					queueEvent(49, 3, 11);
					break;
				case 13:
					queueEvent(48, 9, 11);
					break;
				case 14:
					levelIndex = (byte)menuCursor;
					gameState = 18;
					repaintAll = true;
					break;
				default:
					break;
				}
			}
			playMusic(15);
		}
	}

	/**
	 * Menu 1 draws the whole list with a marker beside the cursor. The other menus show only the
	 * current entry over the splash, between two arrow sprites.
	 */
	private static void drawMenu() {
		if(repaintAll) {
			if(menuId == 1) {
				gfx.setClip(0, 0, 176, 206);
				gfx.setColor(0);
				gfx.fillRect(0, 0, 176, 206);
				drawSpriteById(12, 4, 23, 42 + menuCursor * 12 + 3, false, gfx);
				for(int i = 0; i < menuSize; i++) {
					if(currentMenu[i] == 18) {
						drawLabel(musicEnabled ? 51 : 52, 88, 47 + i * 12, 3);
					} else {
						drawLabel(currentMenu[i], 88, 47 + i * 12, 3);
					}
				}
				drawSoftkeys(105, 11);
			} else {
				gfx.setColor(0);
				gfx.fillRect(0, 0, 176, 206);
				gfx.drawImage(splashImg, 0, 0, 0);
				gfx.setColor(3487029);
				gfx.fillRect(0, 166, 176, 11);
				if(currentMenu[menuCursor] == 3) {
					drawLabel(musicEnabled ? 51 : 52, 88, 173, 3);
					drawSoftkeys(105, -1);
				} else {
					drawLabel(currentMenu[menuCursor], 88, 173, 3);
					if(menuId != 2) {
						drawSoftkeys(105, -1);
					} else {
						drawSoftkeys(105, 11);
					}
				}
				gfx.setClip(0, 0, 176, 206);
				drawSpriteById(12, 6, 38, 171, false, gfx);
				drawSpriteById(12, 4, 138, 171, false, gfx);
			}
			repaintAll = false;
		}
	}

	/**
	 * Enters state 6. For the auto dialog (type -1), dialogValue becomes the start frame and the
	 * three page images are loaded. A failed load leaves the rest null.
	 */
	private static void startDialog(int type, int first, int last, int returnMenu) {
		dialogType = type;
		dialogValue = first;
		dialogCursor = first;
		dialogMax = last;
		repaintAll = true;
		gameState = 6;
		if(dialogType == -1) {
			dialogValue = frameCount;
			try {
				wordImg1 = Image.createImage("/words.png");
				gearImg = Image.createImage("/gear.png");
				wordImg2 = Image.createImage("/ubi_text.png");
				return;
			} catch (Exception e) {
				return;
			}
		}
	}

	/**
	 * Enters state 23, where confirm leads to target and back to arg.
	 */
	private static void queueEvent(int code, int target, int arg) {
		eventCode = code;
		eventTarget = target;
		eventArg = arg;
		gameState = 23;
		repaintAll = true;
	}

	/**
	 * The underline must be drawn after the title, because its width comes from lineWidths[0] as
	 * measured for the title.
	 */
	private static void drawTitled(int titleId, String text) {
		clearScreen();
		hudMode = 5;
		drawLabel(titleId, 88, 22, 3);
		gfx.setColor(16777215);
		gfx.drawLine(88 - (lineWidths[0] >> 1) - 1, 24, 88 + (lineWidths[0] >> 1) + 1, 24);
		hudMode = 0;
		drawTextSafe(text, 88, 97, 3);
	}

	public static int getFrameCount(int bank, int index) {
		return imageBanks[bank].getFrameCount(index);
	}

	/**
	 * flip selects the sheet's mirrored drawing mode 1.
	 */
	public static void drawSprite(PngSpriteSheet sheet, int frame, int x, int y, boolean flip, Graphics g) {
		sheet.drawFrameGroup(g, frame, x, y, !flip ? 0 : 1, 0, 0);
	}

	public static void drawSpriteAnchored(int bankId, int anim, int frame, int x, int y, boolean flip, Graphics g) {
		PngSpriteSheet sheet = imageBanks[bankId];
		drawSprite(sheet, sheet.getSubFrameType(anim, frame), x, y, flip, g);
	}

	public static void drawSpriteById(int bankId, int spriteIndex, int x, int y, boolean flip, Graphics g) {
		imageBanks[bankId].drawFrameGroup(g, spriteIndex, x, y, 0, 0, 0);
	}

	/**
	 * Tells whether frames for that palette were already created.
	 */
	private static boolean hasPalette(PngSpriteSheet sprite, int index) {
		if(index < sprite.paletteCount && sprite.frameImages != null && sprite.frameImages[index] != null) {
			return true;
		}
		return false;
	}

	/**
	 * Parses a sprite entry and builds frames for one palette, or for every palette when palette
	 * is -1. The entry is read only when a requested palette has no frames. For -1, loading is
	 * skipped only if all palettes already have frames. Parsing goes on only when the first
	 * little-endian short is 991, and flag bits in the next four bytes decide which sections
	 * follow. An exception ends parsing but keeps the fields already filled.
	 */
	private static PngSpriteSheet loadSprite(PngSpriteSheet sprite, int pack, int entryIndex, int palette, boolean loadAll) {
		if(sprite == null) {
			sprite = new PngSpriteSheet();
		}
		if(palette == -1 || !hasPalette(sprite, palette)) {
			int needLoad = 0;
			if(palette == -1) {
				if(sprite.paletteCount > 0) {
					for(int i = 0; i < sprite.paletteCount; i++) {
						needLoad = needLoad == 0 && hasPalette(sprite, i) ? 0 : 1;
					}
				} else {
					needLoad = 1;
				}
			} else {
				needLoad = !hasPalette(sprite, palette) ? 1 : 0;
			}
			if(needLoad != 0) {
				byte[] bytes = readEntry(entryIndex);
				int pos = 0;
				try {
					pos++;
					int low = bytes[0] & 0xff;
					pos++;
					short magic;
					if((magic = (short)(low + ((bytes[1] & 0xff) << 8))) == 991) {
						pos++;
						int flags = bytes[2] & 0xff;
						pos++;
						flags += (bytes[3] & 0xff) << 8;
						pos++;
						flags += (bytes[4] & 0xff) << 16;
						pos++;
						sprite.flags = flags + ((bytes[5] & 0xff) << 24);
						sprite.loaded = (sprite.flags & 0x4000) != 0;
						pos++;
						int countLow = bytes[6] & 0xff;
						pos++;
						sprite.frameCount = countLow + ((bytes[7] & 0xff) << 8);
						if((sprite.flags & 1) != 0 && sprite.frameCount > 0) {
							if((sprite.flags & 2) != 0) {
								sprite.originX = new byte[sprite.frameCount];
								sprite.originY = new byte[sprite.frameCount];
							}
							sprite.frameWidths = new byte[sprite.frameCount];
							sprite.frameHeights = new byte[sprite.frameCount];
							for(int i = 0; i < sprite.frameCount; i++) {
								// A frame record starting with 255 is skipped as 7 bytes.
								if((bytes[pos] & 0xff) == 255) {
									pos += 7;
								} else {
									if((sprite.flags & 2) != 0) {
										sprite.originX[i] = bytes[pos++];
										sprite.originY[i] = bytes[pos++];
									}
									sprite.frameWidths[i] = bytes[pos++];
									sprite.frameHeights[i] = bytes[pos++];
								}
							}
						}
						if((sprite.flags & 0x100) != 0) {
							sprite.sequenceLength = (bytes[pos++] & 0xff) + ((bytes[pos++] & 0xff) << 8);
							if(sprite.sequenceLength > 0) {
								if((sprite.flags & 0x400) != 0) {
									sprite.positionData = new byte[sprite.sequenceLength * 6];
								} else {
									sprite.positionData = new byte[sprite.sequenceLength << 2];
								}
								System.arraycopy(bytes, pos, sprite.positionData, 0, sprite.positionData.length);
								pos += sprite.positionData.length;
							}
							int count;
							if((count = (bytes[pos++] & 0xff) + ((bytes[pos++] & 0xff) << 8)) > 0) {
								if((sprite.flags & 0x800) != 0) {
									sprite.partCounts8 = new byte[count];
									sprite.frameStarts = new short[count];
									for(int i = 0; i < count; i++) {
										sprite.partCounts8[i] = bytes[pos++];
										sprite.frameStarts[i] = (short)((bytes[pos++] & 0xff) + ((bytes[pos++] & 0xff) << 8));
									}
								} else {
									sprite.partCounts16 = new short[count];
									sprite.frameStarts = new short[count];
									for(int i = 0; i < count; i++) {
										sprite.partCounts16[i] = (short)((bytes[pos++] & 0xff) + ((bytes[pos++] & 0xff) << 8));
										sprite.frameStarts[i] = (short)((bytes[pos++] & 0xff) + ((bytes[pos++] & 0xff) << 8));
									}
								}
								if((sprite.flags & 0x1000) == 0) {
									sprite.frameTable = new byte[count << 2];
									System.arraycopy(bytes, pos, sprite.frameTable, 0, sprite.frameTable.length);
									pos += sprite.frameTable.length;
								}
								if((sprite.flags & 0x2000) != 0) {
									sprite.frameExtra = new byte[count << 2];
									System.arraycopy(bytes, pos, sprite.frameExtra, 0, sprite.frameExtra.length);
									pos += sprite.frameExtra.length;
								}
							}
						}
						if((sprite.flags & 0x10000) != 0) {
							sprite.trailerSize = (bytes[pos++] & 0xff) + ((bytes[pos++] & 0xff) << 8);
							if(sprite.trailerSize > 0) {
								sprite.frameAttributes = new byte[sprite.trailerSize * 5];
								System.arraycopy(bytes, pos, sprite.frameAttributes, 0, sprite.frameAttributes.length);
								pos += sprite.frameAttributes.length;
							}
							int count;
							if((count = (bytes[pos++] & 0xff) + ((bytes[pos++] & 0xff) << 8)) > 0) {
								if((sprite.flags & 0x80000) != 0) {
									sprite.animFrameCounts8 = new byte[count];
									sprite.frameOffsets = new short[count];
									for(int i = 0; i < count; i++) {
										sprite.animFrameCounts8[i] = bytes[pos++];
										sprite.frameOffsets[i] = (short)((bytes[pos++] & 0xff) + ((bytes[pos++] & 0xff) << 8));
									}
								} else {
									sprite.animFrameCounts16 = new short[count];
									sprite.frameOffsets = new short[count];
									for(int i = 0; i < count; i++) {
										sprite.animFrameCounts16[i] = (short)((bytes[pos++] & 0xff) + ((bytes[pos++] & 0xff) << 8));
										sprite.frameOffsets[i] = (short)((bytes[pos++] & 0xff) + ((bytes[pos++] & 0xff) << 8));
									}
								}
							}
						}
						if(sprite.frameCount > 0) {
							if((sprite.flags & 0x1000000) != 0) {
								short paletteFormat = (short)((bytes[pos++] & 0xff) + ((bytes[pos++] & 0xff) << 8));
								sprite.paletteCount = bytes[pos++] & 0xff;
								int colors;
								if((colors = bytes[pos++] & 0xff) == 0) {
									colors = 256;
								}
								sprite.paletteData = new byte[sprite.paletteCount][];
								sprite.transparencyData = new byte[sprite.paletteCount][];
								for(int i = 0; i < sprite.paletteCount; i++) {
									sprite.paletteData[i] = new byte[3 * colors];
									sprite.transparencyData[i] = new byte[colors];
									// Each colour is four bytes. The first three are stored into
									// paletteData in reverse order, and the fourth goes into
									// transparencyData.
									if(paletteFormat == -30584) {
										for(int c = 0; c < colors; c++) {
											sprite.paletteData[i][c * 3 + 2] = bytes[pos++];
											sprite.paletteData[i][c * 3 + 1] = bytes[pos++];
											sprite.paletteData[i][c * 3] = bytes[pos++];
											sprite.transparencyData[i][c] = bytes[pos++];
										}
									}
								}
								sprite.pixelFormat = (short)((bytes[pos++] & 0xff) + ((bytes[pos++] & 0xff) << 8));
								if(sprite.frameCount > 0) {
									// first pass sums the frame sizes, second pass copies them
									sprite.pixelOffsets = new short[sprite.frameCount];
									int total = 0;
									int scan = pos;
									for(int i = 0; i < sprite.frameCount; i++) {
										int length = (bytes[scan++] & 0xff) + ((bytes[scan++] & 0xff) << 8);
										sprite.pixelOffsets[i] = (short)total;
										scan += length;
										total += length;
									}
									sprite.decodeBuffer = new byte[total];
									for(int i = 0; i < sprite.frameCount; i++) {
										int length = (bytes[pos++] & 0xff) + ((bytes[pos++] & 0xff) << 8);
										System.arraycopy(bytes, pos, sprite.decodeBuffer, sprite.pixelOffsets[i] & 0xffff, length);
										pos += length;
									}
								}
							}
							if((sprite.flags & 0x20000000) != 0) {
								int length = (bytes[pos++] & 0xff) + ((bytes[pos++] & 0xff) << 8);
								sprite.decodeBuffer = new byte[length];
								System.arraycopy(bytes, pos, sprite.decodeBuffer, 0, length);
								int blobPos = pos + length;
								sprite.paletteCount = bytes[blobPos++] & 0xff;
								sprite.trailerSize = bytes[blobPos++] & 0xff;
								if(sprite.trailerSize == 0) {
									sprite.trailerSize = 256;
								}
								int groupSize = sprite.trailerSize * 3 + 4 + sprite.trailerSize + 4;
								sprite.rawFrameBlob = new byte[sprite.paletteCount * groupSize];
								System.arraycopy(bytes, blobPos, sprite.rawFrameBlob, 0, sprite.paletteCount * groupSize);
							}
						}
					}
				} catch (Exception e) {
				}
				// Pixel data is needed only to create the frames, so it is released afterwards.
				if(palette == -1) {
					for(int i = 0; i < sprite.paletteCount; i++) {
						sprite.createFrames(i, 0, -1);
					}
				} else {
					sprite.createFrames(palette, 0, -1);
				}
				sprite.decodeBuffer = null;
				sprite.pixelOffsets = null;
			}
		}
		return sprite;
	}

	/**
	 * Locates script index by walking the length-prefixed headers from byte 1. For example, a
	 * first length of 10 puts script 0's body at 5..14 and the next header at 15. It then resets
	 * pc, waits, camera easing, the five script actors and the 32 variables. A negative index
	 * clears only the camera easing and returns false.
	 */
	static boolean startScript(int index) {
		if(!scriptRunning) {
			scriptRunning = true;
		}
		if(index < 0) {
			scriptIndex = -1;
			camStepX = 0;
			camStepY = 0;
			camSteps = 0;
			return false;
		}
		// scripts are stored one after another, each prefixed by its length
		scriptIndex = 0;
		scriptPos = 1;
		scriptEnd = readShort(scriptData, scriptPos);
		while(scriptIndex < index) {
			scriptIndex++;
			scriptPos += 4 + scriptEnd;
			scriptEnd = readShort(scriptData, scriptPos);
		}
		scriptPos += 4;
		scriptEnd += scriptPos;
		scriptPc = scriptPos;
		scriptOps = 0;
		scriptWait = 0;
		camStepX = 0;
		camStepY = 0;
		camSteps = 0;
		scriptActors = new Character[5];
		scriptVars = new int[32];
		camTargetX = Character.cameraX << 8;
		camTargetY = Character.cameraY << 8;
		return true;
	}

	/**
	 * Restores player visibility, held-key input and music permission that script commands may
	 * have changed.
	 */
	private static void stopScript() {
		if(!scriptRunning) {
			return;
		}
		scriptRunning = false;
		scriptActors = null;
		scriptVars = null;
		playerVisible = true;
		holdKeys = true;
		musicAllowed = true;
		repaintAll = true;
		repaintAll = true;
	}

	/**
	 * Mode 0 snaps the camera, and any other mode lets it follow.
	 */
	private static void setCameraMode(int mode) {
		if(mode != 0) {
			Character.updateCamera(false);
			return;
		}
		Character.updateCamera(true);
	}

	/**
	 * Converts the fixed-point world position to the screen, then draws a 10-pixel filled arc
	 * centred there with sprite 10 of bank 12 on top.
	 */
	public static void drawHitEffect(int fx, int fy, int sizeX, int sizeY, int startAngle, int arcAngle, int color) {
		int sx = (fx >> 8) - (Character.cameraX >> 8);
		int sy = (fy >> 8) - (Character.cameraY >> 8);
		gfx.setColor(color);
		gfx.fillArc(sx - 5, sy - 5, 10, 10, 0, arcAngle);
		drawSpriteById(12, 10, sx, sy, false, gfx);
	}

	/**
	 * With create set, it adds a one-byte record and closes the store again. It returns false when
	 * opening fails, for example when the store is missing and create is false.
	 */
	private static boolean openStore(String database, boolean create) {
		try {
			saveStore = RecordStore.openRecordStore(database, create);
			if(create) {
				byte[] record;
				(record = new byte[1])[0] = 0;
				saveStore.addRecord(record, 0, 1);
				closeStore();
			}
			if(database.compareTo("") == 0) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the first byte of record 1, or 0 when the store has no records, and -1 when opening
	 * or reading fails.
	 */
	private static int readSaveSlot() {
		try {
			saveStore = RecordStore.openRecordStore("save", false);
			byte[] record = {0};
			if(saveStore.getNumRecords() != 0) {
				record = saveStore.getRecord(1);
			}
			closeStore();
			return record[0];
		} catch (Exception e) {
			System.out.println(e.toString());
		}
		closeStore();
		return -1;
	}

	/**
	 * Creates the store with its single record if it cannot be opened, then overwrites record 1
	 * with saveSlot as one byte.
	 */
	private static void writeSaveSlot() {
		if(!openStore("save", false)) {
			openStore("save", true);
		}
		byte[] record;
		(record = new byte[1])[0] = (byte)saveSlot;
		try {
			if(saveStore == null) {
				saveStore = RecordStore.openRecordStore("save", false);
			}
			saveStore.setRecord(1, record, 0, record.length);
		} catch (Exception e) {
		}
		closeStore();
	}

	/**
	 * Closes and forgets the store, so that each read and write opens it again.
	 */
	private static void closeStore() {
		if(saveStore != null) {
			try {
				saveStore.closeRecordStore();
			} catch (Exception e) {
				System.out.println(e.toString());
			}
			saveStore = null;
		}
	}
}
