import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {
	public static Sprite currentScreen;
	public static Sprite menu;
	public static Sprite font;
	public static Sprite iconSprite;
	public static String appVersion;
	public static int state;
	public static int flags;
	public static int gameMode;
	/**
	 * These are masks as returned by keyToMask, in order: *, #, 1, 3, 7, 9, #.
	 */
	public static int[] keyCombo = {262144, 524288, 2, 8, 128, 512, 524288};
	public static int colorBoundary;
	public static int firstStop;
	public static Graphics graphics;
	public static boolean dirty2;
	public static boolean needsRedraw;
	public static Sprite[] sprites;
	public static long loadStartTime;
	public static boolean running;
	public static boolean loaded = false;
	public static int checksum;
	public static int[] keyStates = new int[6];
	public static int fadeFrames;
	public static int[] cols2;
	public static byte[][] frames;
	public static byte[] tileData;
	public static short[] levelData;
	public static SoundManager smallFont;
	public static boolean soundEnabled = false;
	public static int[] cells;
	public static short[] mapLayout;
	public static byte[] helpData;
	public static int[] slotFrames = new int[38];
	public static int[] frameTimer = new int[38];
	public static int[] slotStates = new int[38];
	public static byte[] aiTable;
	public static byte[] aiData;
	public static byte[] dataPayload;
	public static int extraCount = 0;
	public static int aiMode = 0;
	public static int turn = 0;
	public static int cursor = 0;
	public static boolean gameOver = false;
	public static boolean autoScroll = false;
	public static boolean hasShield = false;
	public static boolean key5Pressed = false;
	public static int[] bonusSlots = new int[6];
	public static int[] bonusTimers = new int[4];
	public static int aimY;
	public static int currentHole;
	public static int savedHole;
	public static byte[] cellStates = new byte[18];
	public static byte[] backScores = new byte[18];
	public static byte[][] animFrames2 = new byte[8][18];
	public static byte[][] animMasks = new byte[8][18];
	public static byte[] animLengths = new byte[8];
	public static byte[] boardData1;
	public static int[] coinTable;
	public static int endIndex;
	public static short[][] bossFrames = new short[7][];
	public static short[][] bossPalettes = new short[7][];
	public static boolean bossActive;
	public static short[] frameOffsets;
	public static short[] frameLengths;
	public static int[] animationFrames;
	public static int[] animationTimes;
	public static int score;
	public static int bitFlags;
	public static int lifeTimer;
	public static int bonus;
	public static int[] bossTable;
	public static int[] fadeA;
	public static int[] accelTable;
	public static int[] angleTable;
	public static int[] exitTable;
	public static int[] dampTable;
	public static byte[] levelData2;
	public static int frameCounter2;
	public static int frameCount;
	public static int barY;
	public static int barX;
	public static boolean clearScreen;
	public static byte[] buffer2;
	public static boolean autoPlay2;
	public static byte[] dataTable;
	public static short[] actionTable;
	public static boolean hasContinue;
	public static int[] heroSlots;
	public static byte[] codeBytes;
	public static byte[] dataBytes;
	public static int heroDir;
	public static int heroAnim;
	public static byte heroSpeed;
	public static byte[] levelCodes;
	public static byte[] levelTable;

	private static void loadStep(int step) {
		switch (step) {
		case 0:
			smallFont = new SoundManager();
			loadResourceFile("/d1");
			// This timestamp is read again in step 5.
			loadStartTime = System.currentTimeMillis();
			currentScreen = new Sprite();
			currentScreen.load(getResource(0), 0);
			iconSprite = new Sprite();
			iconSprite.load(getResource(2), 0);
			return;
		case 1:
			menu = new Sprite();
			menu.load(getResource(3), 0);
			menu.setBounds(0, 0, -1, -1);
			menu.init();
			return;
		case 2:
			font = new Sprite();
			font.load(getResource(4), 0);
			Sprite.data = getResource(5);
			setTextData(getResource(48));
			clearScreen = true;
			return;
		case 3:
			actionTable = getShortArray(6);
			dataTable = getResource(7);
			coinTable = getIntArray(21);
			bossTable = getIntArray(18);
			fadeA = getIntArray(20);
			accelTable = getIntArray(19);
			exitTable = getIntArray(22);
			dampTable = getIntArray(23);
			angleTable = getIntArray(24);
			levelData2 = getResource(25);
			codeBytes = getResource(8);
			dataBytes = getResource(9);
			frameOffsets = getShortArray(10);
			frameLengths = getShortArray(11);
			animationFrames = getIntArray(12);
			animationTimes = getIntArray(13);
			levelCodes = getResource(14);
			levelTable = getResource(15);
			for (int i = 0; i <= 6; i++) {
				bossFrames[i] = getShortArray(34 + i);
				bossPalettes[i] = getShortArray(41 + i);
			}
			// square root lookup table, stored as unsigned bytes
			byte[] rootBytes;
			cells = new int[(rootBytes = getResource(26)).length];
			for (int i = rootBytes.length - 1; i >= 0; i--) {
				// Masking reads each byte as 0 to 255 instead of as a signed Java byte.
				cells[i] = rootBytes[i] & 0xff;
			}
			buffer2 = getResource(27);
			aiTable = getResource(31);
			aiData = getResource(32);
			dataPayload = getResource(33);
			boardData1 = getResource(30);
			getIntArray(28);
			getIntArray(29);
			mapLayout = getShortArray(16);
			helpData = getResource(17);
			// Releases the /d1 pack once every table above has been read. The font and menu
			// sprites were built in earlier steps.
			clearResources();
			break;
		case 4:
			font.setBounds(0, 0, -1, -1);
			font.prepare(0);
			return;
		case 5:
			if (System.currentTimeMillis() - loadStartTime < 0L) {
				flags--;
				return;
			}
			setState(1);
			break;
		default:
			return;
		}
		// Only steps 3 and 5 reach this collection; the other steps return before it.
		System.gc();
	}

	private static void startLevel(int level) {
		if (!loaded) {
			// Lock value 1 makes keyPressed and keyRepeated ignore input until level 15 calls
			// resetKeys(0).
			resetKeys(1);
			switch (level) {
			case 1:
				return;
			case 2:
				// loadSounds clears the pack it used, so /d2 must be opened after it for the
				// sprite steps that follow.
				loadSounds();
				loadResourceFile("/d2");
				sprites = new Sprite[12];
				return;
			case 15:
				clearResources();
				initSlot(2, 3, 0, 3, 262144, 1);
				initSlot(3, 3, 3, 2, 262144, 2);
				initSlot(4, 2, 23, 6, 262144, 1);
				initSlot(5, 2, 23, 6, 262144, 1);

				for (int i = 0; i < 2; ++i) {
					if (i == 0) {
						initSlot(0, 10, 0, 6, 0, 2);
						frameTimer[0] = 6;
					} else {
						initSlot(1, 11, 0, 6, 0, 2);
						frameTimer[1] = 6;
					}
				}

				System.gc();
				resetKeys(0);
				// Once loaded is set, later calls do nothing.
				loaded = true;
				currentScreen = null;
				System.currentTimeMillis();
				setState(17);
				break;
			default:
				// Levels 3 and up load sprite level-3 from the /d2 pack opened at level 2.
				loadSprite(level - 3);
				return;
			}
		}
	}

	private static void selectScreen(int screen) {
		switch (screen) {
		case 0:
			paintBackground();
			return;
		case 1:
			loadResourceFile("/d2");
			System.out.println("...d2 opened");
			clearResources();
			return;
		case 2:
			loadResourceFile("/d1");
			menu = new Sprite();
			menu.load(getResource(3), 0);
			menu.setBounds(0, 0, -1, -1);
			menu.init();
			loadOperation(262149, 1);
			break;
		default:
			break;
		}
		// Cases 0 and 1 return early, so only case 2 and unknown screens switch to state 13.
		setState(13);
	}

	private static void loadSprite(int index) {
		System.out.println(new StringBuffer().append("loadSprites: ").append(index).toString());

		try {
			sprites[index] = new Sprite();
			sprites[index].load(getResource(index), 0);
			// Drops the pack's reference to the raw entry once the sprite is loaded.
			releaseSprite(index);
			System.gc();
			if (index != 6) {
				sprites[index].setBounds(0, 0, -1, -1);
				System.gc();
			}
		} catch (Exception e) {
		}
	}

	private static void drawProgressBar(int progress) {
		barY = 150;
		barX = 23;
		graphics.setColor(23768);
		graphics.fillRect(barX - 1, barY, 85, 8);
		graphics.setColor(16777215);
		graphics.drawLine(barX - 1, barY, barX + 83, barY);
		graphics.drawLine(barX - 1, barY + 8 - 1, barX + 83, barY + 8 - 1);
		graphics.drawLine(barX - 2, barY + 1, barX - 2, barY + 8 - 2);
		graphics.drawLine(barX + 83 + 1, barY + 1, barX + 83 + 1, barY + 8 - 2);
		graphics.setColor(15226880);
		// The fill width is progress*5+5 pixels: 0 gives 5 and 16 gives 85, the full width of the
		// frame drawn above.
		graphics.fillRect(barX - 1, barY + 1, progress * 5 + 5, 6);
	}

	private static void drawLoadingScreen() {
		// A negative flags value draws nothing.
		if (flags < 0) return;
		graphics.setClip(0, 0, 128, 160);

		// The background and texts are drawn only on the first frame or when clearScreen is set.
		// Other frames repaint only the bar.
		if (flags == 0 || clearScreen) {
			paintLoadingBackground();
			String text;
			if ((text = getText(checksum)) == null) {
				text = "";
			}

			font.align = 3;
			short[] lines = font.wrapText(text, 124);
			font.drawWrapped(graphics, text, lines, 64, 63, 0, -1, 3);
			font.drawText(graphics, new StringBuffer().append(getText(148)).append("\n").append(getText(45 + aimY)).toString(), 64, 140, 3);
		}

		// Outside gameMode 4 the bar is drawn full.
		drawProgressBar(gameMode == 4 ? flags : 16);
	}

	private static void paintUnload() {
		System.out.println("Screen unload game paint here!");
	}

	private static void resetKeys(int lockValue) {
		keyStates[0] = lockValue;
		keyStates[1] = 0;
		keyStates[2] = 0;
		keyStates[3] = 0;
		keyStates[4] = 0;
		keyStates[5] = 0;
	}

	public final void keyPressed(int keyCode) {
		// A keyStates[0] value above zero locks input; see resetKeys.
		if (keyStates[0] > 0) return;
		if (keyCode == 53) {
			key5Pressed = true;
		}

		keyStates[4] |= keyToMask(keyCode);
	}

	public final void keyRepeated(int keyCode) {
		if (keyStates[0] > 0) return;
		keyStates[4] |= keyToMask(keyCode);
	}

	public final void keyReleased(int keyCode) {
		int mask = keyToMask(keyCode);
		// Keys whose bit is set in keyStates[1] are cleared from the held mask on release. Other
		// releases are collected in keyStates[5].
		if ((keyStates[1] & mask) != 0) {
			keyStates[4] = keyStates[4] & ~mask;
		} else {
			keyStates[5] = keyStates[5] | mask;
		}
	}

	/**
	 * Each key maps to one bit. Codes 48 to 57 are the digit keys '0' to '9', 35 is '#' and 42 is
	 * '*'. Unlisted codes, along with -10 and -11, give 0 and set nothing.
	 */
	private static int keyToMask(int keyCode) {
		switch (keyCode) {
		case -11:
		case -10:
			return 0;
		case -7:
			return 32768;
		case -6:
			return 65536;
		case -5:
			return 16384;
		case -4:
			return 8192;
		case -3:
			return 4096;
		case -2:
			return 2048;
		case -1:
			return 1024;
		case 23:
			return 131072;
		case 35:
			return 524288;
		case 42:
			return 262144;
		case 48:
			return 1;
		case 49:
			return 2;
		case 50:
			return 4;
		case 51:
			return 8;
		case 52:
			return 16;
		case 53:
			return 32;
		case 54:
			return 64;
		case 55:
			return 128;
		case 56:
			return 256;
		case 57:
			return 512;
		}

		return 0;
	}

	// Resource pack layout: 16-bit entry count, 32-bit little-endian offsets, then the entry data.
	private static boolean loadResourceFile(String path) {
		clearResources();

		try {
			InputStream in;
			fadeFrames = (in = "a".getClass().getResourceAsStream(path)).read() & 255;
			fadeFrames += (in.read() & 255) << 8;
			cols2 = new int[fadeFrames];

			for (int i = 0; i < fadeFrames; ++i) {
				cols2[i] = in.read() & 255;
				cols2[i] += (in.read() & 255) << 8;
				cols2[i] += (in.read() & 255) << 16;
				cols2[i] += (in.read() & 255) << 24;
			}

			frames = new byte[fadeFrames][];

			// Entry i runs from offset i to offset i+1, so the last offset only closes the
			// previous entry, and n offsets yield n-1 entries. Entries are read back to back, so
			// the offsets must be ascending and contiguous. Zero-size entries stay null.
			for (int i = 0; i < fadeFrames - 1; ++i) {
				int size = cols2[i + 1] - cols2[i];
				if (size > 0) {
					frames[i] = new byte[size];
					in.read(frames[i]);
				}
			}

			in.close();
			System.gc();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static void clearResources() {
		cols2 = null;
		frames = null;
		// A fadeFrames of 0 makes every getResource call return null.
		fadeFrames = 0;
		System.gc();
	}

	private static void releaseSprite(int index) {
		// Out-of-range indices and an unloaded pack are ignored.
		if (index < 0 || index >= fadeFrames - 1 || frames == null) return;
		frames[index] = null;
	}

	private static byte[] getResource(int index) {
		// Valid indices are 0 to fadeFrames-2. After clearResources, fadeFrames is 0, so every
		// lookup returns null until the next pack is loaded.
		if (index < 0 || index >= fadeFrames - 1) return null;
		int size = cols2[index + 1] - cols2[index];
		if (size == 0) return null;
		return frames[index];
	}

	private static int[] getIntArray(int index) {
		byte[] data;
		// Bytes beyond a multiple of four are dropped. A missing or empty entry makes getResource
		// return null, which throws here.
		int[] result = new int[(data = getResource(index)).length >> 2];

		for (int i = 0; i < result.length; ++i) {
			// Little-endian: the bytes 01 02 00 00 give 0x0201 = 513.
			result[i] = (data[i << 2] & 255) + ((data[(i << 2) + 1] & 255) << 8) + ((data[(i << 2) + 2] & 255) << 16) + ((data[(i << 2) + 3] & 255) << 24);
		}

		return result;
	}

	private static short[] getShortArray(int index) {
		byte[] data;
		short[] result = new short[(data = getResource(index)).length >> 1];

		for (int i = 0; i < result.length; ++i) {
			// Values of 32768 and above wrap to negative shorts. Readers that need them unsigned
			// mask with 0xffff, as getText does.
			result[i] = (short) ((data[i << 1] & 255) + ((data[(i << 1) + 1] & 255) << 8));
		}

		return result;
	}

	// Texts are zero-terminated; levelData holds the start offset of each following text.
	private static void setTextData(byte[] text) {
		tileData = text;
		int count = 0;

		int i;
		for (i = 0; i < tileData.length; ++i) {
			if (tileData[i] == 0) {
				++count;
			}
		}

		levelData = new short[count];
		count = 0;

		for (i = 0; i < tileData.length; ++i) {
			if (tileData[i] == 0) {
				// Example: the bytes "ab\0c\0" give levelData {3, 5}. Text 1 starts at 3, and 5
				// marks where text 1 ends.
				levelData[count++] = (short) (i + 1);
			}
		}

	}

	private static String getText(int index) {
		// Text 0 starts at 0 and text k at levelData[k-1]; offsets are masked so they read as
		// unsigned. The length excludes the terminator. With "ab\0c\0", getText(1) gives start 3
		// and length 5-3-1 = 1. index must be below the number of terminators.
		int start = index == 0 ? 0 : levelData[index - 1] & '\uffff';
		int length;
		if ((length = (levelData[index] & '\uffff') - start - 1) == 0) return "";

		try {
			return new String(tileData, start, length, "UTF-8");
		} catch (Exception e) {
			return "ERROR";
		}
	}

	private static synchronized void requestSound(int soundIndex) {
		// Requests are dropped while a sound is playing, pendingPlayIndex is 1 and gameMode is 6.
		if (SoundManager.isPlaying() && (SoundManager.pendingPlayIndex == 1 || SoundManager.pendingPlayIndex == 1)
				&& 6 == gameMode) {
			return;
		}

		SoundManager.pendingPlayIndex = soundIndex;
		SoundManager.soundsLoaded = soundEnabled;
		SoundManager.pendingPlayRequest = true;
	}

	private static synchronized void pauseSound() {
		SoundManager.pendingStopRequest = true;
		SoundManager.soundsLoaded = soundEnabled;
	}

	private static synchronized void loadSounds() {
		loadResourceFile("/snd");
		SoundManager.soundData = new ByteArrayInputStream[10];

		for (int i = 0; i < SoundManager.soundData.length; ++i) {
			// Slots 0 and 9 always stay null; only pack entries 1 to 8 become sounds.
			if (i > 0 && i < SoundManager.soundData.length - 1) {
				try {
					byte[] data;
					if ((data = getResource(i)) == null) {
						SoundManager.soundData[i] = null;
					} else {
						SoundManager.soundData[i] = new ByteArrayInputStream(data);
					}
				} catch (Exception e) {
				}

				System.gc();
			}
		}

		clearResources();
		SoundManager.active = true;
	}

	private static synchronized boolean isSoundActive() {
		// This is true only within 19 seconds of lastPlayTime; a time of -1 always gives false.
		return SoundManager.lastPlayTime != -1L && System.currentTimeMillis() - SoundManager.lastPlayTime < 19000L;
	}

	private static void syncSaveRecord(boolean save) {
		RecordStore store = null;
		byte[] data = null;
		String storeName = "PG07";
		if (!save) {
			resetGame();

			try {
				RecordEnumeration enumeration;
				store = RecordStore.openRecordStore(storeName, true);
				if ((enumeration = store.enumerateRecords(null, null, false)).hasNextElement()) {
					int i;
					byte[] record;
					// A record counts only if its first byte is 35 and it is exactly 435 bytes
					// long. Anything else leaves the values set by resetGame.
					if ((record = store.getRecord(enumeration.nextRecordId()))[0] == 35 && record.length == 435) {
						autoPlay2 = record[3] == 1;
						extraCount = record[4];
						aiMode = record[425];
						bonusTimers[0] = record[403];
						bonusTimers[1] = record[407];
						bonusTimers[2] = record[411];
						currentHole = record[415];
						bonusTimers[3] = record[419];
						gameOver = record[379] == 1;
						aiMode = record[383];
						bonusSlots[1] = record[429];
						turn = record[391];
						bonusSlots[3] = record[395];
						bonusSlots[4] = record[399];
						cursor = record[391];
						autoScroll = record[433] == 1;
						hasShield = record[434] == 1;

						for (i = 0; i < 14; ++i) {
							heroSlots[i] = record[5 + i];
						}

						for (i = 0; i < 18; ++i) {
							cellStates[i] = record[19 + i];
							backScores[i] = record[37 + i];
						}

						score = readIntLE(record, 59);
						bitFlags = readIntLE(record, 63);
						lifeTimer = readIntLE(record, 71);
						bonus = readIntLE(record, 75);
						heroSpeed = record[79];
						heroAnim = record[80];
						heroDir = record[81];

						for (i = 0; i < 144; ++i) {
							animMasks[i / 18][i % 18] = record[82 + i];
						}

						bossActive = record[226] == 1;

						for (i = 0; i < 8; ++i) {
							animLengths[i] = record[227 + i];
						}

						for (i = 0; i < 8; ++i) {
							for (int j = 0; j < 18; ++j) {
								animFrames2[i][j] = record[235 + i * 18 + j];
							}
						}

						dirty2 = record[423] == 1;
						hasContinue = record[424] == 1;
					}
				}
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		} else {
			(data = new byte[435])[0] = 35;
			data[3] = (byte) (autoPlay2 ? 1 : 0);
			data[4] = (byte) extraCount;
			data[425] = (byte) aiMode;
			data[403] = (byte) bonusTimers[0];
			data[407] = (byte) bonusTimers[1];
			data[411] = (byte) bonusTimers[2];
			// This byte is written from savedHole, but loading restores it into currentHole.
			data[415] = (byte) savedHole;
			data[419] = (byte) bonusTimers[3];
			data[379] = (byte) (gameOver ? 1 : 0);
			data[383] = (byte) (bonusSlots[0] + 3);
			data[387] = (byte) bonusSlots[2];
			data[391] = (byte) cursor;
			data[395] = (byte) bonusSlots[3];
			data[399] = (byte) bonusSlots[4];
			data[429] = (byte) bonusSlots[1];
			data[433] = (byte) (autoScroll ? 1 : 0);
			data[434] = (byte) (hasShield ? 1 : 0);

			int i;
			for (i = 0; i < 14; ++i) {
				data[5 + i] = (byte) heroSlots[i];
			}

			for (i = 0; i < 18; ++i) {
				data[19 + i] = cellStates[i];
				data[37 + i] = backScores[i];
			}

			writeIntLE(data, 59, score);
			writeIntLE(data, 63, bitFlags);
			writeIntLE(data, 71, lifeTimer);
			writeIntLE(data, 75, bonus);
			data[79] = heroSpeed;
			data[80] = (byte) heroAnim;
			data[81] = (byte) heroDir;

			// animMasks is stored row by row: 8 rows of 18 fill bytes 82 to 225. animFrames2 uses
			// the same order at 235 to 378.
			for (i = 0; i < 144; ++i) {
				data[82 + i] = animMasks[i / 18][i % 18];
			}

			data[226] = (byte) (bossActive ? 1 : 0);

			for (i = 0; i < 8; ++i) {
				data[227 + i] = animLengths[i];
			}

			for (i = 0; i < 8; ++i) {
				for (int j = 0; j < 18; ++j) {
					data[235 + i * 18 + j] = animFrames2[i][j];
				}
			}

			data[423] = (byte) (dirty2 ? 1 : 0);
			data[424] = (byte) (hasContinue ? 1 : 0);

			try {
				RecordEnumeration enumeration;
				store = RecordStore.openRecordStore(storeName, true);
				if ((enumeration = store.enumerateRecords(null, null, false)).hasNextElement()) {
					store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
				} else {
					store.addRecord(data, 0, data.length);
				}
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}

		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}

		System.gc();
	}

	private static int sign(int value) {
		if (value == 0) {
			return 0;
		} else {
			return value < 0 ? -1 : 1;
		}
	}

	private static long integerSqrt(long value) {
		if (value == 0L) return 0L;
		long quarter = value >> 2;
		// Quartering keeps the input of approxSqrt below 2^32. The candidate 2*half+1 is then
		// reduced by one if its square exceeds value. Example: for value 10, quarter is 2, half is
		// 1 and root is 3; since 9 ≤ 10, the result is 3.
		long half = quarter >= 4294967296L ? integerSqrt(quarter) : approxSqrt(quarter);
		long root = (half << 1) + 1L;
		if (value < root * root) return root - 1L;
		return root;
	}

	// Table-based integer square root; large values are scaled down by 2^16 and the result back up by 2^8.
	private static long approxSqrt(long value) {
		boolean scaled = false;
		// The input is divided by 2^16 and the root multiplied by 2^8, because sqrt(x / 2^16) =
		// sqrt(x) / 2^8. The low 16 bits of the input are lost.
		if (value >= 2147483647L) {
			value >>= 16;
			scaled = true;
		}

		int number = (int) value;
		if (value < 0L) {
			number = -number;
		}

		int root;
		// Each branch shifts number so the table index stays below 256, then shifts the entry back
		// up to the scale of number's root.
		if (number >= 65536) {
			int estimate;
			int shift;
			if (number >= 16777216) {
				if (number < 268435456) {
					if (number >= 67108864) {
						estimate = cells[number >> 20];
						shift = 6;
					} else {
						estimate = cells[number >> 18];
						shift = 5;
					}
				} else if (number < 1073741824) {
					estimate = cells[number >> 22];
					shift = 7;
				} else {
					estimate = cells[number >> 24];
					shift = 8;
				}
			} else if (number >= 1048576) {
				if (number < 4194304) {
					estimate = cells[number >> 14];
					shift = 3;
				} else {
					estimate = cells[number >> 16];
					shift = 4;
				}
			} else if (number >= 262144) {
				estimate = cells[number >> 12];
				shift = 2;
			} else {
				estimate = cells[number >> 10];
				shift = 1;
			}

			int guess = estimate << shift;
			// One Newton step refines the table estimate. With an estimate of 316 for 100000, (316
			// + 1 + 316) / 2 = 316, and 316*316 = 99856 is kept.
			root = (guess + 1 + number / guess) / 2;
		} else {
			// Inputs below 256 index the table directly and return early, skipping the final
			// correction.
			if (number < 256) {
				int small = cells[number] >> 4;
				if (scaled) {
					small <<= 8;
				}

				return small;
			}

			if (number >= 4096) {
				if (number < 16384) {
					root = (cells[number >> 6] >> 1) + 1;
				} else {
					root = (cells[number >> 8] >> 0) + 1;
				}
			} else if (number < 1024) {
				root = (cells[number >> 2] >> 3) + 1;
			} else {
				root = (cells[number >> 4] >> 2) + 1;
			}
		}

		// The estimates above can be one too high; this keeps root*root ≤ number.
		if (root * root > number) {
			root--;
		}

		if (scaled) {
			root <<= 8;
		}

		return root;
	}
}
