import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	private static final int MAX_BALLS = 2;
	private static final int STATE_ANIM_DONE = 255;
	private static final int STATE_DELAY = 254;
	private static final int STATE_BALL_PLACE = 1;
	private static final int STATE_AIM = 2;
	private static final int STATE_POWERUP_1 = 3;
	private static final int STATE_SHOOT = 4;
	private static final int STATE_POWERUP_2 = 5;
	private static final int STATE_HOLE_IN = 9;
	private static final int STATE_PRE_GAMEOVER = 10;
	private static final int STATE_RESTART = 13;

	public static SoundManager smallFont;
	public static int frameCount;
	public static int frameStep;
	public static boolean paused2 = false;
	public static int[] cheatMasksB = new int[] { 262144, 524288, 2, 8, 2, 8, 524288 };
	public static int keyHeld;
	public static Graphics graphics;
	public static boolean dirty2;
	public static boolean dirty3;
	public static boolean needsRedraw2;
	public static boolean soundEnabled = false;
	public static int[] keyStates = new int[6];
	public static int[] cellIndex;
	public static byte[][] frames;
	public static short[] levelData;
	public static GameData gameData;
	public static boolean loaded = false;
	public static Random random = new Random();
	public static short[] courseBounds;
	public static byte[] buffer2;
	public static int[] cellStates2_2 = new int[38];
	public static byte[] websave;
	public static boolean musicEnabled = true;
	public static boolean autoScroll = false;
	public static boolean bonus2 = false;
	public static int[] bonusTimers = new int[4];
	public static int mode;
	public static int bossHp;
	public static int ammo;
	public static int bulletX;
	public static int currentHole;
	public static int endIndex;
	public static int enemyTimer;
	public static int bulletY;
	public static byte[] backScores = new byte[18];
	public static byte[] frontScores = new byte[18];
	public static int[] playerPos = new int[3];
	public static int[] anchorPos2 = new int[3];
	public static int selectedOption;
	public static int activeSet;
	public static byte ballHeight;
	public static int animStep;
	public static int stepGroup;
	public static int mapOffset;
	public static boolean gameOver2;
	public static int[] boardStart;
	public static int[] targetPos2;
	public static int aimSpin;
	public static int aimTilt;
	public static int exitX;
	public static int exitY;
	public static short[] mapLayout;
	public static int state;
	public static int[] lastWaypoint = new int[3];
	public static int[] normalB = new int[3];
	public static int[] normalC = new int[3];
	public static int endTimer;
	public static int[] ammoCounts = new int[2];
	public static byte[] powerupFlags = new byte[2];
	public static short[][] animFrames = new short[2][];
	public static short[][] ballGfxB = new short[2][];
	public static short[][] bossFrames = new short[7][];
	public static short[][] bossPalettes = new short[7][];
	public static byte lastDirection;
	public static int menuIndex;
	public static int aimIndex;
	public static int phase;
	public static int aimAngle;
	public static int consecutive;
	public static int cursorY;
	public static byte dx;
	public static byte dy;
	public static boolean transitionActive;
	public static boolean pendingRelease;
	public static int nextState;
	public static long startTime;
	public static long endTime;
	public static int frameDelay;
	public static boolean soundOnStart;
	public static boolean captureChecked;
	public static boolean moveQueued;
	public static boolean keysLocked;
	public static boolean hasNextHole;
	public static int fieldX;
	public static int fieldY;
	public static int lastKeyC;
	public static int lastKeyD;
	public static int cols;
	public static int gridHeight;
	public static int[] heightSamples;
	public static boolean needsRedraw;
	public static int[] normalSamples;
	public static short[] height;
	public static int fillIndex;
	public static boolean boardChanged;
	public static boolean active;
	public static int countdown;
	public static int anchorIndex;
	public static int anchorSide;
	public static Image backgroundImage;
	public static boolean autoPlay;
	public static boolean autoPlay2;
	public static int cacheHead;
	public static boolean hasContinue;
	public static byte heroSpeed;
	public static boolean bannerActive;
	public static String message;
	public static String helpText;
	public static boolean saveValid;

	private static void resolveTurn() {
		// This is cleared on every call, so a result from an earlier turn never carries into
		// STATE_BALL_PLACE.
		gameOver2 = false;
		// The top four bits of an ammoCounts entry flag the ball as settled for this hole. The low
		// 28 bits are a separate count, and a ball whose count is 7 is skipped and never counts as
		// left to play.
		if ((ammoCounts[activeSet] & -268435456) == 0 && measureDistance(anchorPos2, targetPos2) <= 3) {
			// Within distance 3, the ball is snapped onto the target and flagged instead of ending
			// play, but only when isActiveState holds and autoPlay2 is off.
			if (isActiveState(activeSet) && !autoPlay2) {
				copyVector(anchorPos2, targetPos2);
				ammoCounts[activeSet] |= -268435456;
				++ballHeight;
				return;
			}
			gameOver2 = true;
			boardChanged = true;
			anchorSide = 0;
			anchorIndex = animStep;
			active = false;
			beginMove(true);
			centerOnTarget(anchorPos2);
		}
	}

	// Bresenham line drawn as a band of the given thickness
	private static void drawThickLine(int x1, int y1, int x2, int y2, int thickness) {
		int dx = x2 - x1;
		int dy = y2 - y1;
		if (dx != 0 || dy != 0) {
			int incX = 1;
			int incY = 1;
			if (dx < 0) {
				incX = -1;
				dx = -dx;
			}

			if (dy < 0) {
				incY = -1;
				dy = -dy;
			}

			if (dy < dx) {
				int x = x1;
				// The band is centred on the line, and each drawLine covers thickness + 1 pixels.
				int y = y1 - (thickness >> 1);
				int err = 0;
				// err grows by 2*dy per x step, and y moves once err passes dx. A 10-by-3 line
				// steps y three times.
				int dx2 = dx << 1;
				int dy2 = dy << 1;
				// The loop stops on reaching x2, so the end column is not drawn, and a zero-length
				// line draws nothing.
				while (x != x2) {
					graphics.drawLine(x, y, x, y + thickness);
					x += incX;
					if ((err += dy2) > dx) {
						y += incY;
						err -= dx2;
					}
				}
			} else {
				int x = x1 - (thickness >> 1);
				int y = y1;
				int err = 0;
				int dy2 = dy << 1;
				int dx2 = dx << 1;
				while (y != y2) {
					graphics.drawLine(x, y, x + thickness, y);
					y += incY;
					if ((err += dx2) > dy) {
						x += incX;
						err -= dy2;
					}
				}
			}

		}
	}

	/**
	 * startTime holds a wait in frames counted from endTime, not a clock time. A value of 0 means
	 * no wait is armed.
	 */
	private static void setTimeout(int time, int arg1, boolean setStart) {
		if (setStart && startTime == 0L) {
			startTime = time;
			endTime = frameCount;
			// An arg1 of -1 resumes at the state after the current one.
			frameDelay = arg1 != -1? arg1:nextState + 1;
			// 255 is STATE_ANIM_DONE, which calls back here every frame until the wait expires.
			nextState = 255;
			return;
		}

		if (frameCount - endTime > startTime) {
			if (isEmptySlot(activeSet)) {
				resetKeys(0);
			}

			resetFlags();
			nextState = frameDelay;
			startTime = 0L;
		}

	}

	private static void resetFlags() {
		captureChecked = false;
		moveQueued = false;
		keysLocked = false;
	}

	private static void updateDirections() {
		// currentHole is 1-based, and the score arrays hold 18 holes.
		int hole = currentHole;
		switch (ammo) {
		case 0: {
			// When dx is greater, front gets the point. When dy is greater, back gets it. A tie
			// scores nothing.
			int diff = dx - dy;
			if (diff == 0) {
				backScores[hole - 1] = 0;
				frontScores[hole - 1] = 0;
			}
			if (diff > 0) {
				backScores[hole - 1] = 0;
				frontScores[hole - 1] = 1;
			}
			if (diff < 0) {
				backScores[hole - 1] = 1;
				frontScores[hole - 1] = 0;
			}
			refreshTotals();
			return;
		}
		case 1:
			backScores[hole - 1] = dx;
			frontScores[hole - 1] = dy;
			return;
		case 2:
			// A result of -2 scores 5 and -1 scores 2. It scores 8 when the tile byte plus the
			// result equals 1 or the result is below -2, and 0 otherwise.
			if (lookupTileByte(currentHole - 1) + dx != 1 && dx >= -2) {
				if (dx == -2) {
					backScores[hole - 1] = 5;
				} else if (dx == -1) {
					backScores[hole - 1] = 2;
				} else {
					backScores[hole - 1] = 0;
				}
			} else {
				backScores[hole - 1] = 8;
			}
			if (lookupTileByte(currentHole - 1) + dy != 1 && dy >= -2) {
				if (dy == -2) {
					frontScores[hole - 1] = 5;
				} else if (dy == -1) {
					frontScores[hole - 1] = 2;
				} else {
					frontScores[hole - 1] = 0;
				}
			} else {
				frontScores[hole - 1] = 8;
			}
			refreshTotals();
			break;
		default:
			break;
		}
	}

	private static void updateGame() {
		if (bannerActive && (keyStates[2] & 0x4020) != 0) {
			// In these states the key only sets mapOffset. Elsewhere the banner closes unless a
			// transition is running.
			if (state == 8 || state == 15 || state == STATE_RESTART) {
				mapOffset = 2;
			} else if (!transitionActive) {
				bannerActive = false;
			}
		}

		if (paused2) {
			if (nextState != 4) {
				if ((keyStates[2] & 0) != 0) {
					int bossIdx = getLowNibble(activeSet);
					int newBoss = bossIdx == 0?6:0;
					setNibble(activeSet, newBoss);
					ballGfxB[activeSet] = bossFrames[newBoss];
					animFrames[activeSet] = bossPalettes[newBoss];
					boardChanged = true;
				} else if ((keyStates[2] & 0) == 0 || keyHeld != 0) {

					// Bits 1 to 9 of keyStates[2] each select their own number, and the loop takes
					// the highest one pressed. The first entry sets dx; the second sets dy and
					// ends the hole.
					if (keyHeld > 0 && (keyStates[2] & 1022) != 0) {
						int localBlock = 9;

						for (; localBlock > 0; --localBlock) {
							if ((keyStates[2] & 1 << localBlock) != 0) {
								break;
							}

						}

						if (keyHeld == 1) {
							dx = (byte) (localBlock - lookupTileByte(currentHole - 1));
						} else if (keyHeld == 2) {
							dy = (byte) (localBlock - lookupTileByte(currentHole - 1));
							nextState = 4;

							for(localBlock = 0; localBlock < MAX_BALLS; ++localBlock) {
								ammoCounts[localBlock] |= -268435456;
							}

							aimIndex = 0;
							keyHeld = -1;
						}

						// keyHeld was set to -1 after the second entry, so this brings it back to
						// 0.
						++keyHeld;
						resetKeys(0);
					}
				} else {
					++keyHeld;
					resetKeys(0);
				}

				if ((keyStates[2] & 128) != 0) {
					nextState = 4;
					aimIndex = 0;

					for(int ball = 0; ball < MAX_BALLS; ++ball) {
						ammoCounts[ball] |= -268435456;
					}

					dx = 1;
					if ((ammoCounts[0] & 268435455) == 0) {
						dx = 0;
					}

					dy = 1;
					if ((ammoCounts[1] & 268435455) == 0) {
						dy = 0;
					}
				}
			}
		}

		switch(nextState) {
		case 0:
			copyVector(playerPos, boardStart);
			copyVector(anchorPos2, playerPos);
			ballHeight = 0;
			consecutive = 0;
			// cursorY keeps the distance to the target from the end of the last turn.
			cursorY = measureDistance(playerPos, targetPos2);

			for(int ball = 0; ball < MAX_BALLS; ++ball) {
				saveBallPos(ball);
			}

			nextState = STATE_BALL_PLACE;
			resetKeys(1);
			break;
		case STATE_BALL_PLACE:
			if (!moveQueued) {
				moveQueued = true;
				copyVector(playerPos, anchorPos2);
				saveBallPos(activeSet);
				if (pendingRelease) {
					resolveTurn();
					// The same ball keeps playing only when consecutive is 1 and it either ended
					// farther than cursorY or gameOver2 is set. Otherwise the turn passes on.
					if (consecutive != 1 || measureDistance(anchorPos2, targetPos2) <= cursorY && !gameOver2) {
						consecutive = 0;
						cursorY = measureDistance(anchorPos2, targetPos2);
						// This repeats until a ball without the settled flag is active. The inner
						// loop skips balls whose count is 7 and stops when it returns to the
						// current one.
						do {
							int idx1;
							// next ball that has not yet finished the hole
							for(int cur = activeSet; (idx1 = (cur + 1) % MAX_BALLS) != activeSet && (ammoCounts[idx1] & 268435455) == 7; cur = idx1) {
							}

							saveBallPos(activeSet);
							activeSet = idx1;
							restoreBallPos(idx1);
						} while ((ammoCounts[activeSet] & -268435456) != 0);
						boardChanged = true;
						resolveTurn();
						autoPlay = !autoPlay2;
					}

					pendingRelease = false;
				}

				countdown = 10;
				if (isEmptySlot(activeSet)) {
					resetKeys(0);
				}

				updateCursor();
				needsRedraw = true;
				state = 0;
				aimAngle = aimSpin = aimTilt = 0;
				beginMove(isBlocked(playerPos));
				int textId = -1;
				if (gameOver2) {
					showMessage(getText(223), null, 0, 15);
					requestSound(6);
				} else if (isBlocked(playerPos)) {
					int diff = ballHeight + 1 - lookupTileByte(currentHole - 1);
					if (diff == -1) {
						textId = 224;
					}

					if (diff == -2) {
						textId = 225;
					}

					if (diff == -3) {
						textId = 226;
					}
				}

				if (textId != -1) {
					showMessage(getText(textId), null, 0, 15);
				}
			} else {
				if (gameOver2) {
					state = STATE_PRE_GAMEOVER;
				} else if (isActiveState(activeSet) && !captureChecked) {
					captureChecked = true;
					loadLevel();
					state = STATE_HOLE_IN;
				}

				if (state == 4) {
					++nextState;
					if (isEmptySlot(activeSet)) {
						++consecutive;
						++ballHeight;
					}

					resetFlags();
				}
			}
			break;
		case STATE_AIM:
			if (state == 8) {
				nextState = STATE_POWERUP_1;
				resetKeys(0);
			}
			break;
		case STATE_POWERUP_1:
			mapOffset = 1;
			// This parses as (isEmptySlot && phase == 2) || phase == 1.
			if (isEmptySlot(activeSet) && phase == 2 || phase == 1) {
				++ballHeight;
				consecutive = 1;
			}

			resetFlags();
			if (nextState != 254) {
				nextState = 4;
			}

			resetKeys(1);
			break;
		case STATE_SHOOT:
			if (isEmptySlot(activeSet) && isActiveState(1 - activeSet) && (ammoCounts[activeSet] & -268435456) != 0 && (ammoCounts[1 - activeSet] & -268435456) == 0) {
				ballHeight = (byte) cacheHead;
				ammoCounts[1 - activeSet] |= -268435456;
				dy = (byte) (ballHeight - lookupTileByte(currentHole - 1));
			}

			boolean ballsLeft = false;

			for(int ballLeft = 0; ballLeft < MAX_BALLS; ++ballLeft) {
				if ((ammoCounts[ballLeft] & 268435455) != 7 && (ammoCounts[ballLeft] & -268435456) == 0) {
					ballsLeft = true;
				}
			}

			if (ballsLeft) {
				saveBallPos(activeSet);
				int doneIdx = -1;
				// When both balls are flagged, ball 1 wins.
				if ((ammoCounts[0] & -268435456) != 0) {
					doneIdx = 0;
				}

				if ((ammoCounts[1] & -268435456) != 0) {
					doneIdx = 1;
				}

				// In mode 0, the first settled ball ends the hole for both once its powerupFlags
				// count does not exceed the other's. The other ball's count then rises by one.
				if (ammo == 0 && doneIdx >= 0 && powerupFlags[doneIdx] <= powerupFlags[1 - doneIdx]) {
					ammoCounts[0] |= -268435456;
					ammoCounts[1] |= -268435456;
					++powerupFlags[1 - doneIdx];
					dx = (byte) (powerupFlags[0] - lookupTileByte(currentHole - 1));
					dy = (byte) (powerupFlags[1] - lookupTileByte(currentHole - 1));
					ballsLeft = false;
				}
			}

			if (!ballsLeft) {
				keyHeld = 0;
				// keysLocked makes scoring and saving run once per hole, although this state
				// repeats every frame.
				if (!keysLocked) {
					updateDirections();
					if (mode == 5 && !saveValid) {
						endIndex = currentHole;
					}

					updateScores(false, currentHole);
					syncSaveRecord(true);
					keysLocked = true;
				}

				// On the last hole, the result is shown and play waits 40 frames in STATE_DELAY
				// before resuming at the saved state.
				if (!transitionActive && currentHole == enemyTimer) {
					int y1 = compareTotals();
					String title = "";
					boolean success = true;
					if (mode == 1) {
						title = getText(52 + bossHp);
						if (isEmptySlot(0) && isEmptySlot(1)) {
							if (y1 < 0) {
								message = getText(4);
							} else {
								message = getText(232) + " " + (y1 == 0? "1":"") + " " + getText(304);
							}
						} else if (y1 >= 0 && !isEmptySlot(y1)) {
							success = false;
							message = getText(34 + (ammoCounts[1] & 268435455)) + " " + getText(304);
						} else {
							message = getText(y1 < 0? 4:303);
						}
					}

					if (mode == 4) {
						title = getText(251 + (bulletX / 6 * 12 + bulletX % 6));
						if (y1 < 0 || isEmptySlot(y1)) {
							message = getText(y1 < 0? 4:303);
						} else {
							success = false;
							message = getText(34 + (ammoCounts[1] & 268435455)) + " " + getText(304);
						}
					}

					if (mode == 5) {
						if (saveValid) {
							title = " ";
						}

						y1 = countFreeSlots();
						if (y1 == 1) {
							message = getText(303);
						} else {
							success = false;
							message = getText(306) + " " + y1;
						}

						if (!saveValid) {
							autoScroll = false;
							bonusTimers[0] = 0;
							bonusTimers[1] = 0;
							bonusTimers[2] = 0;
							bonusTimers[3] = 0;
						}
					}

					requestSound(-2);
					if (!saveValid) {
						showMessage(title, message, success? 65536:0, 40);
					}

					endTime = frameCount;
					startTime = 40L;
					frameDelay = nextState;
					nextState = 254;
					soundOnStart = true;
					resetKeys(5);
					helpText = title;
					transitionActive = true;
					state = 17;
					return;
				}

				if (state != 15) {
					mapOffset = -1;
					endTimer = 7;
					hasContinue = true;
					if (mode == 5 && currentHole == enemyTimer && bossHp == 5) {
						if (heroSpeed == 1 || heroSpeed == 0) {
							endTimer = 2;
						}

						if (heroSpeed == 0 || heroSpeed == 1 || heroSpeed == 2) {
							bonus2 = true;
						}
					}

					state = 15;
					resetKeys(1);
				}
			} else {
				pendingRelease = true;
				resetFlags();
				nextState = 1;
				if (isEmptySlot(activeSet)) {
					resetKeys(0);
				}
			}
			break;
		case STATE_POWERUP_2:
			nextState = 1;
			resetKeys(1);
			break;
		case STATE_DELAY:
			if ((keyStates[2] & 0x4020) != 0) {
				startTime = 0L;
				resetKeys(2);
			}

			if (frameCount - endTime > startTime) {
				nextState = frameDelay;
				startTime = 0L;
				soundOnStart = false;
			}
			break;
		case STATE_ANIM_DONE:
			setTimeout(0, -1, false);
			if (keyStates[2] != 0) {
				startTime = 0L;
			}
			break;
		default:
			break;
		}

	}

	// Looks for the highest free step whose value reaches minValue
	private static boolean selectStep(int minValue) {
		stepGroup = 0;
		int fallback = 0;
		if (isBlocked(playerPos)) {
			stepGroup = 1;
			fallback = 13;
		}
		// The scan runs from step 14 down, so the highest free step wins. On failure, animStep
		// falls back to 13 when blocked, else 0.
		for (animStep = 14; animStep >= 0; animStep--) {
			if (!isStepUsed(stepGroup, animStep) && stepValue(stepGroup, animStep) >= minValue) {
				return true;
			}
		}
		animStep = fallback;
		return false;
	}

	private static int distanceBetween(int[] what, int[] something) {
		long dx = (long)(what[0] - something[0]);
		long dy = (long)(what[1] - something[1]);
		long diff = integerSqrt(dx * dx + dy * dy);
		// integerSqrt yields the plain distance, which this halves. distanceSquared returns the
		// same root unhalved.
		return (int)(diff >> 1);
	}

	private static long distanceSquared(int[] p1, int[] p2) {
		long dx = (long)(p1[0] - p2[0]);
		long dy = (long)(p1[1] - p2[1]);
		return integerSqrt(dx * dx + dy * dy);
	}

	private static void computeShade() {
		int baseHeight = heightAt(isBlocked(playerPos) ? playerPos:targetPos2) >> 11;

		for(int y = 0; y < gridHeight; ++y) {
			for(int x = 0; x < cols; ++x) {
				int idx = x + y * cols;
				if (getOverlayType(lastKeyC + x * 8, lastKeyD + y * 8) == 2) {
					// The subtraction binds before the shift, so this is (baseHeight - low byte)
					// halved. baseHeight is in raw grid units because heightAt returns height <<
					// 11.
					normalSamples[idx] = shadeColor(baseHeight - (height[idx] & 255) >> 1);
				} else {
					normalSamples[idx] = 0;
				}
			}
		}

	}

	private static boolean inBounds(int x, int y) {
		int minX = fieldX + 1048576;
		// The shift applies after the subtraction. The span is (exitX / 2 - 1) 16-pixel tiles less
		// one pixel, so exitX 20 gives 143 pixels. The minimum keeps a 16-pixel margin, since
		// 1048576 is 16 << 16.
		int maxX = fieldX + (((exitX >> 1) - 1) * 16 - 1 << 16);
		int minY = fieldY + 1048576;
		int maxY = fieldY + (((exitY >> 1) - 1) * 16 - 1 << 16);
		return x >= minX && x <= maxX && y >= minY && y <= maxY;
	}

	private static void computeNormals() {
		int total = cols * gridHeight;
		heightSamples = new int[3 * total];
		int[] v0 = lastWaypoint;
		int[] v1 = normalB;
		int[] v2 = normalC;

		// Both loops start at 1 because each cell needs its left, upper and corner neighbours.
		for(int y = 1; y < gridHeight; ++y) {
			for(int x = 1; x < cols; ++x) {
				int idx = x + y * cols;
				int idxA = idx - 1;
				int idxB = idx - cols;
				int idxABB = idxB - 1;
				int hCorner = height[idxABB] >> 2;
				int hUp = height[idxB] >> 2;
				int hLeft = height[idxA] >> 2;
				hCorner <<= 11;
				hUp <<= 11;
				hLeft <<= 11;
				// Each edge vector spans one 8-pixel cell (524288 is 8 << 16), with height
				// rescaled by >> 2 << 11. Their cross product is the cell normal.
				setVector(v1, 524288, 0, hUp - hCorner);
				setVector(v2, 0, 524288, hLeft - hCorner);
				crossProduct(v0, v1, v2);
				normalizeVector(v0);
				// Each normal is stored three ints per cell at the up-left cell, so the last row
				// and column of heightSamples stay zero.
				int off = idxABB * 3;
				heightSamples[off] = v0[0];
				heightSamples[off + 1] = v0[1];
				heightSamples[off + 2] = v0[2];
			}
		}

		normalSamples = new int[total];
		fillIndex = 0;
	}

	private static int shadeColor(int shade) {
		int abs = shade < 0 ? -shade:shade;
		// Every colour carries alpha 0x80. Shades within 4 of zero give half-alpha white.
		if (abs < 5) {
			return -2130706433;
		} else if (shade > 0) {
			if (shade > 40) {
				return -2147483393;
			} else {
				// Positive shades fade from white towards blue up to 40. Shade 20 puts 127 in both
				// red and green, giving 0x807F7FFF.
				int b = (40 - shade) * 255 / 40;
				int g = (40 - shade) * 255 / 40;
				return -2147483648 | 255 | b << 8 | g << 16;
			}
		} else if (shade < -40) {
			return -2130771968;
		} else {
			// Negative shades fade towards red, with green and blue reaching 0 at -40.
			int r = (40 + shade) * 255 / 40;
			int g = (40 + shade) * 255 / 40;
			return -2147483648 | 16711680 | r << 8 | g;
		}
	}

	// Bilinear interpolation of the height grid at a 16.16 position
	private static int heightAt(int[] p1) {
		// Positions are 16.16 fixed point, and the grid holds one sample every 8 pixels starting
		// from (lastKeyC, lastKeyD).
		int x = (p1[0] >> 16) - lastKeyC;
		int y = (p1[1] >> 16) - lastKeyD;
		int tx = x / 8;
		int ty = y / 8;
		int clamped = 0;
		if (tx < 0) {
			tx = 0;
			clamped = 1;
		}

		if (tx >= cols - 1) {
			tx = cols - 1;
			clamped = 1;
		}

		if (ty < 0) {
			ty = 0;
			clamped = 1;
		}

		if (ty >= gridHeight - 1) {
			ty = gridHeight - 1;
			clamped = 1;
		}

		int idx11 = tx + ty * cols;
		// Outside the inner grid, including the last row and column, the nearest sample is
		// returned without blending.
		if (clamped != 0) {
			return height[idx11] << 11;
		}
		short h11 = height[idx11];
		short h21 = height[idx11 + 1];
		short h12 = height[idx11 + cols];
		short h22 = height[idx11 + cols + 1];
		long rx = (long) (p1[0] - (tx * 8 + lastKeyC << 16));
		long ry = (long) (p1[1] - (ty * 8 + lastKeyD << 16));
		// hVal is the interpolated height times 2^38, since 274877906944 is 524288 squared, the
		// area of one 8-pixel cell in 16.16 units.
		long hVal = ry * rx * (h11 - h21 - h12 + h22) + ry * 524288L * (h12 - h11) + rx * 524288L * (h21 - h11) + 274877906944L * h11;
		// Dividing by 64 and shifting by 21 removes 2^27, which leaves height << 11, the same
		// scale as the clamped branch. A flat cell of height 3 gives 3 << 38 and returns 6144.
		return (int) (hVal / 64L >> 21);
	}

	private static boolean isNearTarget(int[] point) {
		// The test box is a square of side 405504 centred on the target, with edges included.
		int minX = targetPos2[0] - 202752;
		int minY = targetPos2[1] - 202752;
		int maxX = minX + 405504;
		int maxY = minY + 405504;
		int x = point[0];
		int y = point[1];
		return x >= minX && x <= maxX && y >= minY && y <= maxY;
	}

}
