import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
	public static Sprite		mainSprite;
	public static Sprite		font;
	public static Sprite		iconSprite;
	public static String		playerName;
	public static int			lastKey;
	public static int			gameState;
	public static int[]			inputMasks			= { 262144, 524288, 2, 8, 128, 512, 524288 };
	public static Graphics		graphics;
	public static boolean		continueHidden		= true;
	public static boolean		resumeHidden		= true;
	public static boolean		markerHidden;
	public static boolean		markerShown;
	public static Sprite[]		sprites;
	public static boolean		initialized;
	public static short[]		holeData;
	public static GameWorld		world;
	public static boolean		soundOn				= false;
	public static int[]			viewData;
	public static int[]			savedValues			= new int[38];
	public static int[]			savedFlags			= new int[38];
	public static byte[]		recordData;
	public static byte[]		saveData;
	public static int			difficulty			= 0;
	public static boolean		careerStarted		= false;
	public static boolean		roundStarted		= false;
	public static boolean		tournamentStarted	= false;
	public static boolean		confirming			= false;
	public static boolean		busy				= false;
	public static int[]			settings			= new int[6];
	public static int[]			matchSettings		= new int[4];
	public static int			turnCount;
	public static int			currentHole;
	public static int[]			shotStart			= new int[3];
	public static int[]			ballPos				= new int[3];
	public static int			currentPlayer;
	public static byte			strokes;
	public static int[]			holePos;
	public static int			roundNumber;
	public static int			nextState;
	public static int[]			landingPos			= new int[3];
	public static int[]			playerFlags			= new int[2];
	public static short[]		scorePair			= new short[2];
	public static short[][]		tables				= new short[7][];
	public static int			shownNumber;
	public static int			levelBits;
	public static int			unlockBits;
	public static int			timer;
	public static int			frameCount			= 0;
	public static int			delay;
	public static int			aimAngle;
	public static int			cameraX;
	public static int			cameraY;
	public static int			targetX;
	public static int			targetY;
	/**
	 * Room for 1000 trajectory points, each read as x, y and height.
	 */
	public static int[][]		trajectory			= new int[1000][];
	public static int			trajectoryLength;
	public static int			trajectoryIndex;
	public static int			trajectoryOffset;
	public static int			shotMode;
	public static int			shotDistance;
	public static int			windStrength;
	public static int			windDirection;
	public static int			aimOffset;
	public static int			surfaceType;
	public static int			maxPuttDistance;
	public static byte			scoreToPar;
	public static int			cameraMode;
	public static long			startTime;
	public static boolean		menuActive;
	public static boolean		menuDirty;
	public static boolean		inputLocked;
	public static int			replayStart;
	public static boolean		gamePaused;
	public static int[][]		targets;
	public static int[]			aiState;
	public static int[]			bestTarget;
	public static boolean		shotFound;
	public static boolean		ballStopped;
	public static boolean		redrawNeeded;
	public static boolean		hintsOn;
	public static int[][]		shotHistory;
	public static int			shotHistoryCount;
	public static byte[]		menuOffsets;
	public static short[]		menuItems;
	public static int			currentMenu;
	public static int			menuSelection;
	public static int			menuScroll;
	public static int[]			stateStack;
	public static int[]			menuStack;
	public static int[]			selectionStack;
	public static int[]			scrollStack;
	public static int			stackTop;
	public static int			pageIndex;
	public static boolean		ballMoving;
	public static boolean		vibrationOn;

	/** 试算一次击球，落点离球洞更近时记录击球参数 */
	private static boolean tryShot(int targetDistance, int tolerance, int targetIndex, int club, int spin)
	{
		// aiState[20] counts candidate shots, and aiState[19] counts simulations inside
		// searchPower.
		int power = searchPower(ballPos, targets[targetIndex], targetDistance << 16, club, spin, tolerance);
		aiState[20]++;
		// The last trajectory point is where the simulated shot comes to rest.
		copyVector(landingPos, trajectory[trajectoryLength - 1]);
		// In shot modes 1 and 2 nothing is recorded, and the result is always false.
		if (shotMode != 2 && shotMode != 1)
		{
			int landing;
			// A landing of type 3 is never kept as a candidate.
			if ((landing = landingType(landingPos)) == 3)
			{
				return false;
			}
			int dist = distance(holePos, landingPos);
			// aiState[5] holds the smallest hole distance found so far. A candidate must be
			// strictly closer to replace it, so a tie keeps the earlier shot.
			if (aiState[5] > dist)
			{
				aiState[5] = dist;
				aiState[1] = spin;
				aiState[2] = club;
				aiState[3] = power;
				shotFound = true;
				copyVector(bestTarget, targets[targetIndex]);
				// Returns true only for an improving shot that lands on type 1 or 2.
				if (landing == 1 || landing == 2)
				{
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/** 二分查找力度，使击球距离接近目标距离 */
	private static int searchPower(int[] start, int[] target, int targetDistance, int club, int spin, int tolerance)
	{
		int low = 4;
		int high = 100;
		int tries = 0;
		// The step halves each time the shot flips between too long and too short. Starting from
		// power 50 with step 10: a short shot tries 60, a long one then tries 55 with step 5, and
		// a short one then tries 57. Power stays inside the low..high bracket, which starts at
		// 4..100, and at most five simulations run.
		int step = 10;
		int direction = 0;
		// The search starts from the power of the best shot recorded so far, so each new target
		// refines that power instead of starting over.
		int power = aiState[3];
		int lastPower;
		do
		{
			lastPower = power;
			aimAngle = angleTo(target[0] - start[0], target[1] - start[1]);
			simulateShot(club, spin, power, start, aimAngle, false, false, false, false, false, false);
			aiState[19]++;
			int next;
			// Distances are compared in 16.16 fixed point. shotDistance is shifted up to match
			// targetDistance, which the caller also passes shifted by 16.
			if (shotDistance << 16 > targetDistance)
			{
				int landing;
				// A shot that is too long still ends the search if it lands on type 1 or 2 no
				// farther than the hole is from the ball.
				if (((landing = landingType(trajectory[trajectoryLength - 1])) == 1 || landing == 2)
						&& shotDistance <= distance(ballPos, holePos))
				{
					return lastPower;
				}
				high = power;
				if (direction == 1)
				{
					step >>= 1;
				}
				direction = -1;
				next = power - step;
			} else
			{
				low = power;
				if (direction == -1)
				{
					step >>= 1;
				}
				direction = 1;
				next = power + step;
			}
			power = next;
			// Once the next power falls outside the bracket, no further step can improve on it, so
			// the last power tried is returned.
			if (next < low || power > high)
			{
				return lastPower;
			}
			tries++;
		} while (Math.abs((shotDistance << 16) - targetDistance) > tolerance && tries < 5);
		return lastPower;
	}

	private static void onBallStopped()
	{
		ballStopped = true;
		redrawNeeded = true;
		ballMoving = false;
		setAnimation(0);
		// For the computer, the ball jumps straight to its landing point. For a human, the replay
		// camera is set up instead.
		if (isComputer(currentPlayer))
		{
			if (shotMode == 0 || shotMode == 3)
			{
				copyVector(ballPos, trajectory[trajectoryLength - 1]);
				copyVector(shotStart, ballPos);
				if (shotMode == 3)
				{
					// Setting the top four bits of the player's flags marks the hole as finished.
					// scoreToPar is strokes minus the hole's par.
					playerFlags[currentPlayer] |= 0xf0000000;
					scoreToPar = (byte) (strokes - getPar(currentHole - 1));
				}
			}
			int finished = 1;
			// A ball not yet holed that stops on surface 1 within 3 units of the hole is dropped
			// in and costs one more stroke. A ball farther than maxPuttDistance leaves the turn
			// open, with nextState 9.
			if ((playerFlags[currentPlayer] & 0xf0000000) == 0 && surfaceType == 1)
			{
				int dist;
				if ((dist = distance(ballPos, holePos)) <= 3)
				{
					copyVector(ballPos, holePos);
					strokes++;
					playerFlags[currentPlayer] |= 0xf0000000;
					scoreToPar = (byte) (strokes - getPar(currentHole - 1));
				} else if (dist > maxPuttDistance)
				{
					nextState = 9;
					finished = 0;
				}
			}
			if (finished != 0)
			{
				cameraMode = 4;
				nextState = -1;
				return;
			}
		} else
		{
			nextState = 4;
			cameraMode = 2;
			// Subtraction binds before the shift, so this is half the number of points after
			// trajectoryIndex. With 120 points and an index of 40, the result is 40.
			replayStart = trajectoryLength - trajectoryIndex >> 1;
			// Steps back trajectoryOffset points from the final point.
			trajectoryIndex = trajectoryLength - trajectoryOffset - 1;
			int x = trajectory[trajectoryIndex][0];
			// Screen y subtracts the height, so a ball in the air is drawn above its ground
			// position.
			int y = trajectory[trajectoryIndex][1] - trajectory[trajectoryIndex][2];
			// If the shot started on the green, the view stays where it is.
			if (isOnGreen(shotStart))
			{
				return;
			}
			scrollTo(packPosition(trajectory[trajectoryIndex][0], trajectory[trajectoryIndex][1]));
			centerView(x, y);
		}
	}

	private static boolean runAiTurn()
	{
		// For a human player the turn simply ends here, and the method reports true.
		if (!isComputer(currentPlayer))
		{
			finishTurn();
			return true;
		}
		initAiSearch();
		int done = 0;
		while (done == 0)
		{
			// aiState[7] drives the search as a state machine. The loop ends only through case 3.
			switch (aiState[7])
			{
			case 0:
				if (isOnGreen(ballPos))
				{
					planPutt();
					continue;
				}
				planApproach();
				continue;
			case 1:
				refineShot();
				continue;
			case 2:
				evaluateShot();
				continue;
			case 3:
			{
				finishSearch();
				int[] landing = trajectory[trajectoryLength - 1];
				int[] shot;
				(shot = new int[9])[0] = aiState[2];
				shot[1] = aiState[1];
				shot[2] = aiState[3];
				shot[3] = ballPos[0];
				shot[4] = ballPos[1];
				shot[5] = ballPos[2];
				shot[6] = bestTarget[0];
				shot[7] = bestTarget[1];
				shot[8] = bestTarget[2];
				shotHistory[shotHistoryCount++] = shot;
				if (shotMode == 0 || shotMode == 3)
				{
					copyVector(ballPos, landing);
				}
				done = 1;
				continue;
			}
			default:
				continue;
			}
		}
		// Outside shot mode 3 the turn stays open, and the caller gets false.
		if (shotMode != 3)
		{
			return false;
		}
		finishTurn();
		nextTurn();
		return true;
	}

	/** 菜单压栈 */
	private static void pushMenu()
	{
		// stackTop is -1 when the stack is empty. All four stacks are written at the same index,
		// so popMenu restores state, menu, selection and scroll as one entry.
		stackTop++;
		stateStack[stackTop] = gameState;
		menuStack[stackTop] = currentMenu;
		int[] stack;
		int index;
		int value;
		// If openMenu has written 100 into item slot 5 of the current menu, selection 1 is saved
		// instead of the current selection.
		if (gameState == 13 && menuItems[(menuOffsets[currentMenu & 0xff] & 0xff) + 5] == 100)
		{
			stack = selectionStack;
			index = stackTop;
			value = 1;
		} else
		{
			stack = selectionStack;
			index = stackTop;
			value = menuSelection;
		}
		stack[index] = value;
		scrollStack[stackTop] = menuScroll;
		// Items are numbered from 1, so a pushed menu starts on its first item. Setting lastKey to
		// -1 drops any pending key press.
		menuSelection = 1;
		lastKey = -1;
	}

	/** 菜单出栈 */
	private static void popMenu()
	{
		if (confirming)
		{
			confirming = false;
		}
		if (stackTop <= -1)
		{
			return;
		}
		setState(stateStack[stackTop]);
		// A negative saved menu restores only the game state.
		if (menuStack[stackTop] >= 0)
		{
			openMenu(menuStack[stackTop], selectionStack[stackTop]);
			if (menuStack[stackTop] == 262149)
			{
				playSound(2);
			}
			// Scroll is restored after openMenu, because openMenu resets it to 0.
			menuScroll = scrollStack[stackTop];
		}
		stackTop--;
		lastKey = -1;
	}

	private static String menuItemText(int textId)
	{
		if (textId == 34)
		{
			return new StringBuffer().append("<").append(getText(27 + settings[2] + 2)).append(">").toString();
		}
		if (textId == 23)
		{
			return new StringBuffer().append("<").append(getText(34 + settings[1])).append(">").toString();
		}
		if (textId == 27)
		{
			if (currentMenu == 29)
			{
				return new StringBuffer().append("<").append(getText(27 + matchSettings[0] + 2)).append(">").toString();
			}
			if (currentMenu == 6)
			{
				return new StringBuffer().append("<").append(getText(27 + settings[0] + 2)).append(">").toString();
			}
		}
		if (textId == 24)
		{
			if (currentMenu == 29)
			{
				return new StringBuffer().append("<").append(getText(45 + matchSettings[1])).append(">").toString();
			}
			return new StringBuffer().append("<").append(getText(45 + settings[3])).append(">").toString();
		}
		if (textId == 25)
		{
			if (currentMenu == 29)
			{
				return new StringBuffer().append("<").append(getText(45 + matchSettings[1])).append(">").toString();
			}
			return new StringBuffer().append("<").append(getText(menuItems[menuOffsets[9] + settings[4] + 1])).append(">").toString();
		}
		if (textId == 26)
		{
			return new StringBuffer().append("<").append(getText(78 + settings[5])).append(">").toString();
		}
		if (textId == 95)
		{
			return new StringBuffer().append(getText(textId)).append(getText(soundOn ? 144 : 145)).toString();
		}
		if (textId == 97)
		{
			return new StringBuffer().append(getText(textId)).append(getText(vibrationOn ? 144 : 145)).toString();
		}
		if (textId == 96)
		{
			return new StringBuffer().append(getText(textId)).append(" ").append(getText(hintsOn ? 144 : 145)).toString();
		}
		if (textId == 128)
		{
			return new StringBuffer().append(getText(textId)).append(" ").append(shownNumber).append(" ").append(getText(1)).toString();
		}
		if (textId == 98)
		{
			if (currentMenu == 29)
			{
				return new StringBuffer().append(" <").append(getText(101 + matchSettings[3])).append(">").toString();
			}
			return new StringBuffer().append(getText(textId)).append(" <").append(getText(101 + difficulty)).append(">").toString();
		}
		if (textId == 48)
		{
			return new StringBuffer().append(" <").append(getText(49 + matchSettings[2])).append(">").toString();
		}
		return getText(textId);
	}

	private static void openMenu(int menu, int selection)
	{
		menuDirty = true;
		lastKey = -1;
		currentMenu = menu;
		menuSelection = selection;
		menuScroll = 0;
		// The low byte of a menu id indexes menuOffsets. The higher bits only matter where whole
		// ids are compared.
		if (menu == 262155 || menu == 65552)
		{
			menuScroll = -1;
		}
		if (menu == 262155)
		{
			if (roundStarted || tournamentStarted || careerStarted)
			{
				// Writes 100 into item slot 5 of this menu. The change stays in menuItems, and it
				// is what pushMenu checks.
				menuItems[(menuOffsets[currentMenu & 0xff] & 0xff) + 5] = 100;
				return;
			}
			if (selection == 4)
			{
				menuSelection++;
			}
		}
	}

	private static void openPauseMenu()
	{
		if (nextState == 7)
		{
			return;
		}
		prepareMenu();
		openMenu(65553, 1);
		setState(9);
		menuActive = true;
		gamePaused = true;
		inputLocked = false;
	}

	private static void drawMenu()
	{
		if (gameState == 9 && currentMenu != 14)
		{
			drawBackground();
		}
		int centerY = 78;
		if (currentMenu >= 262163 && currentMenu <= 262165)
		{
			centerY -= 16;
			if (isItemLocked(menuSelection))
			{
				// Each unlock group spans 12 text ids, of which the first six hold item hints. For
				// menu 262164 with selection 3, entry is 8 and the text id is 257 + 12 + 2 = 271.
				int entry = (currentMenu - 262163) * 6 + menuSelection - 1;
				String text = getText(257 + entry / 6 * 12 + entry % 6);
				short[] lines = font.wrapText(text, 124);
				font.drawWrappedText(graphics, text, lines, 64, 124, 0, -1, 3);
			}
		}
		int index = 0;
		// A menu's block in menuItems runs from menuOffsets[id] to menuOffsets[id + 1]. It holds
		// the title id, then the items from index 1, then the left and right soft key labels; that
		// is why 3 is subtracted. Offsets are bytes read as unsigned, so they go up to 255. The
		// value 16383 marks an empty slot.
		int itemCount = (menuOffsets[(currentMenu & 0xff) + 1] & 0xff) - (menuOffsets[currentMenu & 0xff] & 0xff) - 3;
		if (currentMenu == 262162)
		{
			itemCount--;
		}
		int listHeight = itemCount * 10;
		if (gameState == 9)
		{
			listHeight = 30;
		}
		// The list is centered on centerY. For example, four items give a height of 40 and a top
		// of 58.
		int listTop = centerY - (listHeight >> 1);
		int titleOffset = 0;
		int offset;
		if (gameState == 9 && (menuItems[menuOffsets[currentMenu & 0xff] & 0xff] & 0xffff) == 90)
		{
			offset = 53;
			titleOffset = offset;
		} else if ((menuItems[menuOffsets[currentMenu & 0xff] & 0xff] & 0xffff) == 90)
		{
			offset = 37;
			titleOffset = offset;
		} else if ((menuItems[menuOffsets[currentMenu & 0xff] & 0xff] & 0xffff) == 8)
		{
			offset = 40;
			titleOffset = offset;
		} else if ((menuItems[menuOffsets[currentMenu & 0xff] & 0xff] & 0xffff) == 324)
		{
			offset = 20;
			titleOffset = offset;
		}
		if ((menuItems[menuOffsets[currentMenu & 0xff] & 0xff] & 0xffff) != 16383)
		{
			String text = getText(menuItems[menuOffsets[currentMenu & 0xff] & 0xff] & 0xffff);
			if ((menuItems[menuOffsets[currentMenu & 0xff] & 0xff] & 0xffff) == 86)
			{
				graphics.setColor(32768);
				graphics.fillRect(0, 0, 128, 11);
			}
			if ((menuItems[menuOffsets[currentMenu & 0xff] & 0xff] & 0xffff) != 8 && (menuItems[menuOffsets[currentMenu & 0xff] & 0xff] & 0xffff) != 90
					&& (menuItems[menuOffsets[currentMenu & 0xff] & 0xff] & 0xffff) != 324)
			{
				sprites[9].drawFrame(graphics, 0, 0, 0);
			}
			int savedSpacing = 0;
			if (currentMenu == 65561)
			{
				titleOffset = 2;
				if (roundStarted)
				{
					text = getText(89);
				}
				savedSpacing = font.spacing;
				font.spacing = 5;
			}
			if (currentMenu == 65562)
			{
				titleOffset = 2;
				if (tournamentStarted)
				{
					text = getText(88);
				}
				savedSpacing = font.spacing;
				font.spacing = 5;
			}
			font.drawCaption(graphics, text, 64, 3 + titleOffset, 17);
			font.spacing = savedSpacing;
			if ((menuItems[menuOffsets[currentMenu & 0xff] & 0xff] & 0xffff) == 11)
			{
				drawScoreCard();
			}
		}
		int itemsTop = listTop - 7;
		// The pause screen shows a window of 3 rows (5 for menu 65553). The window wraps back to
		// item 1 and skips empty slots.
		if (gameState == 9 && itemCount >= 3)
		{
			itemsTop -= 15;
			int item = 1;
			int rows = 3;
			if (currentMenu == 65553)
			{
				rows = 5;
			}
			for (int row = 1; row <= rows; row++)
			{
				// 跳过隐藏的菜单项
				while (menuItems[item + (menuOffsets[currentMenu & 0xff] & 0xff)] == 16383)
				{
					if (++item > itemCount)
					{
						item = 1;
					}
				}
				drawMenuItem(item, row, itemsTop, 17);
				if (++item > itemCount)
				{
					item = 1;
				}
			}
		} else if (gameState == 9 && itemCount < 3)
		{
			for (int item = 1; item <= itemCount; item++)
			{
				drawMenuItem(item, item, itemsTop - 6 - 4, 17);
			}
		} else
		{
			for (int item = 1; item <= itemCount; item++)
			{
				int shownItem;
				int row;
				// When nothing has been started, item 5 of menu 262155 is skipped, and item 6 is
				// drawn in its row.
				if (currentMenu == 262155 && item == 5 && !tournamentStarted && !careerStarted && !roundStarted)
				{
					item++;
					shownItem = item;
					row = item - 1;
				} else
				{
					shownItem = item;
					row = item;
				}
				drawMenuItem(shownItem, row, itemsTop, 17);
			}
		}
		if (currentMenu == 14)
		{
			String text = getText(141 + menuSelection - 1);
			int spacing = font.spacing;
			font.spacing = 4;
			short[] lines = font.wrapText(text, 124);
			font.drawWrappedText(graphics, text, lines, 64, 83, 0, -1, 3);
			font.drawCaption(graphics, new StringBuffer().append(pageIndex).append("/").append(3).toString(), 64, 154, 3);
			sprites[2].drawFrame(graphics, 56, 61, 154);
			sprites[2].drawFrame(graphics, 57, 67, 154);
			font.spacing = spacing;
		}
		if (currentMenu == 15)
		{
			String text = getText(310 + menuSelection - 1);
			int nameIndex;
			// A '*' found after the first character is replaced by the player name. On page 2,
			// "++" becomes an apostrophe.
			if (menuSelection == 1 && (nameIndex = text.indexOf(42)) > 0)
			{
				text = new StringBuffer().append(text.substring(0, nameIndex)).append(playerName).append(text.substring(nameIndex + 1))
						.toString();
			}
			int quoteIndex;
			if (menuSelection == 2 && (quoteIndex = text.indexOf("++")) > 0)
			{
				text = new StringBuffer().append(text.substring(0, quoteIndex)).append("'").append(text.substring(quoteIndex + 2))
						.toString();
			}
			short[] lines = font.wrapText(text, 124);
			int lineIndex = 0;
			int spacing = font.spacing;
			font.spacing = 4;
			font.drawWrappedText(graphics, text, lines, 64, 80, 0, -1, 3);
			sprites[2].drawFrame(graphics, 56, 61, 154);
			sprites[2].drawFrame(graphics, 57, 67, 154);
			font.spacing = spacing;
			font.drawCaption(graphics, new StringBuffer().append(pageIndex).append("/2").toString(), 64, 154, 3);
		}
		if (currentMenu == 23)
		{
			drawPlayerInfo();
		}
		if (currentMenu == 24)
		{
			drawClubInfo();
		}
		short leftLabel = menuItems[(menuOffsets[(currentMenu & 0xff) + 1] & 0xff) - 2];
		// The left soft key is hidden while the selection is locked or a confirmation is pending.
		if (isItemLocked(menuSelection) || confirming)
		{
			leftLabel = 16383;
		}
		if (leftLabel != 16383)
		{
			font.drawText(graphics, getText(leftLabel), 2, 159, 36);
		}
		short rightLabel;
		if ((rightLabel = menuItems[(menuOffsets[(currentMenu & 0xff) + 1] & 0xff) - 1]) != 16383)
		{
			font.drawText(graphics, getText(rightLabel), 126, 159, 40);
		}
	}

	private static void drawMenuItem(int item, int row, int top, int anchor)
	{
		int extraSpacing = 0;
		short textId;
		if (((textId = menuItems[item + (menuOffsets[currentMenu & 0xff] & 0xff)]) & 0xffff) == 16383)
		{
			return;
		}
		if ((textId & 0xffff) == 15 && continueHidden)
		{
			return;
		}
		if ((textId & 0xffff) == 14 && resumeHidden)
		{
			return;
		}
		int x = 2;
		if ((anchor & 1) != 0)
		{
			x = 64;
		}
		boolean locked = isItemLocked(item);
		// In menu 262149, rows after the fourth move up by one for each hidden continue or resume
		// entry.
		if (currentMenu == 262149 && row > 4 && continueHidden)
		{
			row--;
		}
		if (currentMenu == 262149 && row > 4 && resumeHidden)
		{
			row--;
		}
		int offsetY = 0;
		int highlightColor = 42495;
		int textOffsetY = 11;
		int offsetX = 0;
		if ((menuItems[menuOffsets[currentMenu & 0xff] & 0xff] & 0xffff) != 45 && (menuItems[menuOffsets[currentMenu & 0xff] & 0xff] & 0xffff) != 46
				&& (menuItems[menuOffsets[currentMenu & 0xff] & 0xff] & 0xffff) != 47)
		{
			if (gameState == 9)
			{
				textOffsetY = -1;
				highlightColor = 31944;
				offsetY -= 2;
				if (currentMenu == 65552)
				{
					textOffsetY = 3;
					highlightColor = 31944;
					offsetY = 2;
				}
				if ((menuItems[menuOffsets[currentMenu & 0xff] & 0xff] & 0xffff) == 90)
				{
					offsetY = 20;
					textOffsetY = 22;
				}
			} else if (currentMenu != 6 && currentMenu != 29)
			{
				offsetY = 9;
				highlightColor = locked ? 8355711 : 42495;
			} else
			{
				textOffsetY = 5;
				offsetX -= 31;
				offsetY = 3;
				extraSpacing = 2;
			}
		} else
		{
			highlightColor = locked ? 8355711 : 42495;
			offsetY = 19;
			textOffsetY = 20;
		}
		if (menuSelection == item)
		{
			graphics.setColor(highlightColor);
			// The row pitch is 10 plus extraSpacing. The highlight is a 9 pixel bar with a white
			// line on its top and bottom edges.
			graphics.fillRect(0, top + row * (10 + extraSpacing) + offsetY, 128, 9);
			graphics.setColor(16777215);
			graphics.fillRect(0, top + row * (10 + extraSpacing) + offsetY, 128, 1);
			graphics.fillRect(0, 0 + top + row * (10 + extraSpacing) + offsetY + 9, 128, 1);
		}
		String label = menuItemText(textId & 0xffff);
		// In menus 6 and 29, an option value is drawn right-aligned, and the row label is the
		// plain text. An item whose text comes back unchanged has no value drawn.
		if (currentMenu == 6 || currentMenu == 29)
		{
			if (!getText(textId & 0xffff).equals(label))
			{
				if (!careerStarted && matchSettings[3] == 2 && currentMenu == 29 && (textId & 0xffff) == 98)
				{
					font.drawText(graphics, menuItemText(textId & 0xffff), 115, top + row * (10 + extraSpacing) + 5, 8);
					sprites[7].drawFrame(graphics, 0, 122, top + row * (10 + extraSpacing) + 7);
				} else
				{
					font.drawText(graphics, menuItemText(textId & 0xffff), 127, top + row * (10 + extraSpacing) + 5, 8);
				}
			}
			label = getText(textId & 0xffff);
			if (currentMenu == 6 && textId == 34)
			{
				label = getText((textId & 0xffff) + settings[1]);
			}
		}
		Sprite itemFont;
		int palette;
		if (currentMenu == 262149 && (item == 4 || item == 5))
		{
			itemFont = font;
			palette = 2;
		} else
		{
			itemFont = font;
			palette = 0;
		}
		itemFont.setPalette(palette);
		font.drawText(graphics, label, x + offsetX, top + row * (10 + extraSpacing) + textOffsetY, anchor);
		if (locked)
		{
			Sprite lockSprite;
			Graphics target;
			int frame;
			int lockX;
			int lockY;
			int lockOffset;
			if ((menuItems[menuOffsets[currentMenu & 0xff] & 0xff] & 0xffff) != 45 && (menuItems[menuOffsets[currentMenu & 0xff] & 0xff] & 0xffff) != 46
					&& (menuItems[menuOffsets[currentMenu & 0xff] & 0xff] & 0xffff) != 47)
			{
				lockSprite = sprites[7];
				target = graphics;
				frame = 0;
				lockX = 122;
				// The lock icon uses a pitch of 10 and ignores extraSpacing.
				lockY = top + row * 10;
				lockOffset = 3;
			} else
			{
				lockSprite = sprites[7];
				target = graphics;
				frame = 0;
				lockX = 122;
				lockY = top + row * 10 + 3 + 14;
				lockOffset = 6;
			}
			lockSprite.drawFrame(target, frame, lockX, lockY + lockOffset);
		}
		if (textId == 15 || textId == 324)
		{
			if (markerShown && textId == 324)
			{
				font.drawText(graphics, label, x + offsetX, top + row * 10 + textOffsetY, anchor);
			} else if (!markerHidden)
			{
				font.measureText(getText(15));
				if (markerShown)
				{
					iconSprite.drawFrame(graphics, 0, x + offsetX + Sprite.lastTextWidth / 2 + 2, top + row * (10 + extraSpacing) + 10);
				}
			}
		}
		if (textId == 211)
		{
			// levelBits holds three 4-bit levels, for text ids 211, 212 and 213 in that order.
			drawLevelBar(top + row * 10 + 10, levelBits >> 0 & 0xf);
		}
		if (textId == 212)
		{
			drawLevelBar(top + row * 10 + 10, levelBits >> 4 & 0xf);
		}
		if (textId == 213)
		{
			drawLevelBar(top + row * 10 + 10, levelBits >> 8 & 0xf);
		}
	}

	private static void drawLevelBar(int y, int level)
	{
		// Bars are drawn right to left at x 119, 110 and 101, starting on palette 2. Palette 0
		// begins at the bar where the remaining count equals filled, so the leftmost filled bars
		// use palette 0. For example, level 5 gives 2 filled bars.
		int filled = level >> 1;
		sprites[6].setPalette(2);
		for (int bar = 0; bar < 3; bar++)
		{
			if (3 - bar == filled)
			{
				sprites[6].setPalette(0);
			}
			sprites[6].drawFrame(graphics, 0, 119 - bar * 9, y + 1);
		}
	}

	private static boolean isItemLocked(int item)
	{
		int group;
		// Only menus whose low byte is 19 to 21 map to lock groups 0 to 2. Any other menu never
		// reports a lock.
		return isUnlockBitClear(group = (currentMenu & 0xff) - 19, item - 1);
	}

	/** 检查解锁位是否未设置 */
	private static boolean isUnlockBitClear(int group, int bit)
	{
		if (group >= 0 && group <= 2)
		{
			// Each group owns 8 bits of unlockBits, indexed by item minus 1. Group 1, item 3 tests
			// bit 10.
			if ((unlockBits & 1 << (group << 3) + bit) == 0)
			{
				return true;
			}
			return false;
		}
		return false;
	}
}
