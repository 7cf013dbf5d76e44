import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Holds all game and menu state in static fields. updateState and dispatchAction drive the menus
 * through dataTable offsets into actionTable.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static boolean exitRequested = false;

    public static Sprite menu;

    public static Sprite font;

    public static Sprite iconSprite;

    public static String appVersion;

    public static int frameCount;

    public static int flags;

    public static int gameMode;

    public static int counter;

    public static Graphics graphics;

    public static boolean active2 = true;

    public static boolean ignoreItem14 = true;

    public static boolean dirty2;

    public static boolean dirty3;

    public static boolean needsRedraw2;

    public static int checksum;

    public static int[] keyStates = new int[6];

    public static short[] levelData;

    public static boolean dirty4 = false;

    public static int[] moveHistory = new int[38];

    public static byte[] codeBytes;

    public static int extraCount = 0;

    public static int prevSelection = -1;

    public static int lastSlot = -1;

    public static int aiMode = 0;

    public static int turn = 0;

    public static int cursor = 0;

    public static boolean gameOver = false;

    public static boolean autoScroll = false;

    public static boolean hasShield = false;

    public static boolean finished = false;

    public static boolean bonusActive = false;

    public static boolean advanceTurn = false;

    public static boolean bonus2 = false;

    public static int[] bonusSlots = new int[6];

    public static int[] bonusTimers = new int[4];

    public static int mode;

    public static int aimY;

    public static int bossHp;

    public static int ammo;

    public static int bulletX;

    public static int currentHole;

    public static int enemyTimer;

    public static int extra;

    public static byte[] cellStates = new byte[18];

    public static int bitmask;

    public static byte ballHeight;

    public static int camStepX;

    public static int state;

    public static int[] ammoCounts = new int[2];

    public static short[] keyStates2 = new short[2];

    public static boolean bossActive;

    public static int score;

    public static int bitFlags;

    /**
     * Read as 8 bits per stage row, where bit row*8+column marks a stage. Example: row 1, column 2
     * is bit 10.
     */
    public static int lifeTimer;

    public static int bonus;

    public static int contact;

    public static int flashTimer;

    public static int jumpCount;

    public static int animFrame;

    public static int pathLength;

    public static int pathIndex;

    public static int backtrackDepth;

    public static int phase;

    public static int currentError;

    public static int colorBoundary;

    public static int firstStop;

    public static int rollAmount;

    public static int cellCount;

    public static int ballScreenX;

    public static boolean cursorVisible;

    public static long startTime;

    public static boolean boardChanged;

    public static boolean clearScreen;

    public static boolean active;

    public static boolean dirty;

    public static boolean autoPlay2;

    public static boolean autoSave;

    public static byte[] dataTable;

    public static short[] actionTable;

    /**
     * Only the low 8 bits pick the menu block in dataTable. Higher bits tell apart states that
     * share a block, so compare the full value where behaviour must differ.
     */
    public static int currentState;

    public static int currentIndex;

    public static int currentChoice;

    public static boolean barVisible;

    public static int heroHp;

    public static int currentLevel;

    public static boolean hasContinue;

    public static int[] heroSlots;

    public static byte[] levelTable;

    public static int heroState;

    public static int heroDir;

    public static int heroAnim;

    public static byte heroSpeed;

    public static int barHeight;

    public static boolean bannerActive;

    public static int bannerTimer;

    public static short[] enemyData;

    public static int bannerScroll;

    public static int bannerY;

    public static String headerText;

    public static String messageText;

    public static int menuPage;

    public static int bannerIcons;

    public static boolean saveValid;

    private static int bestLevel;

    public static boolean isMuted;

    private static void updateState() {
        // In state 262149, dirty3 follows bit 2 of frameCount, so it flips every 4 frames and
        // flags = -1 repaints on each flip. While dirty2 is set it stays as it is.
        if (currentState == 262149 && !dirty2 && ((frameCount & 7) < 4 && dirty3 || (frameCount & 7) >= 4 && !dirty3)) {
            dirty3 = !dirty3;
            flags = -1;
        }

        if (currentState == 262149 || currentState == 65553) {
            checkCheat();
        }

        // Consecutive dataTable bytes are start offsets of each menu's block in actionTable, so
        // their difference is the block length. Entry 0 is a layout tag, entries 1 to stateSize
        // are items, and the last two are the actions fired by the 81952 and 32768 keys, hence the
        // minus 3. Example: offsets 10 and 17 give items at 11 to 14 and actions at 15 and 16.
        int stateSize = (dataTable[(currentState & 255) + 1] & 255) - (dataTable[currentState & 255] & 255) - 3;
        int step = 1;

        if (currentState == 14) {
            stateSize = 3;
        }

        if (currentState == 15) {
            stateSize = 2;
        }

        if (currentState == 262162) {
            stateSize = 2;
        }

        if ((currentState & 255) == 6) {
            step = (dataTable[7 + currentIndex] & 255) - (dataTable[7 + currentIndex - 1] & 255) - 3;

            if (currentIndex == 1) {
                step = 2;
            }

            if (currentIndex == 2) {
                step = 2;
            }

            if (currentIndex == 3) {
                step = 2;
            }

            if (currentIndex == 4) {
                step = 2;
            }

            if (currentIndex == 5) {
                step = 18;
            }
        }

        if ((currentState & 255) == 29) {
            if (currentIndex == 1) {
                step = 2;
            }

            if (currentIndex == 2) {
                step = 2;
            }

            if (currentIndex == 3) {
                step = 2;
            }

            if (currentIndex == 4) {
                step = 3;
            }
        }

        if (currentState == 262155 || currentState == 65552) {
            step = heroSpeed + 1;
        }

        // Key masks used below: 1028 previous row and 2304 next row (3332 is both), 4112 previous
        // choice and 8256 next choice (12368 is both), 81952 fires the second-to-last block entry,
        // and 32768 fires the last.
        int menuFlags = keyStates[2];

        // In the level pickers the choice keys cycle currentLevel through 1 to 2 (state 15) or 1
        // to 3 (state 14). They are also turned into a row move so the cursor follows. Example in
        // state 14: level 1 back gives 3, and level 3 forward gives 1.
        if (currentState == 15 || currentState == 14) {
            if ((keyStates[2] & 4112) != 0) {
                if (currentState == 15) {
                    currentLevel = currentLevel == 1 ? 2 : currentLevel - 1;
                } else {
                    currentLevel = currentLevel == 1 ? 3 : currentLevel - 1;
                }
                menuFlags |= 1028;
            } else if ((keyStates[2] & 8256) != 0) {
                currentLevel = (currentState == 15 ? currentLevel % 2 : currentLevel % 3) + 1;
                menuFlags |= 2304;
            } else {
                menuFlags &= ~3332;
            }

            if (menuFlags != 0) {
                clearScreen = true;
            }
        }

        if (currentState == 6 || currentState == 29) {
            // Here the 16416 keys (81952 without bit 65536) step the choice instead of firing the
            // action. A press carrying only bit 65536 still fires it.
            if ((keyStates[2] & 81952 & ~65536) != 0) {
                menuFlags = 8256;
            }
        }

        if (currentState == 262155 || currentState == 65552) {
            // Toggle items 95 to 97 fire their action on a choice key, while item 98 turns the
            // fire keys into a choice step.
            switch (actionTable[currentIndex + (dataTable[currentState & 255] & 255)]) {
                case 95:
                case 96:
                case 97:
                    if ((keyStates[2] & 12368) != 0) {
                        menuFlags = 81952;
                    }
                    break;
                case 98:
                    if ((keyStates[2] & 81952) != 0) {
                        menuFlags = 8256;
                    }
                    break;
            }
        }

        if (currentState == 262166) {
            // State 262166 has no row navigation.
            menuFlags &= ~3332;
        }

        // Any key bits left after the filters above force a full repaint.
        if (menuFlags != 0) {
            flags = -1;
        }

        if ((menuFlags & 3332) != 0) {
            if ((menuFlags & 1028) != 0) {
                // Moving up from index 0 does nothing. Each step skips hidden rows: item 5 of
                // 262155 unless hasShield, gameOver or autoScroll is set; action-15 items while
                // active2; and action-14 items while ignoreItem14, one more while active2 too. The
                // loop keeps stepping past 16383 entries, except in states 14 and 15.
                if (currentIndex != 0) {
                    do {
                        --currentIndex;

                        if (currentState == 262155 && (currentIndex == 5 && !hasShield && !gameOver && !autoScroll)) {
                            --currentIndex;
                        }

                        if (actionTable[currentIndex + (dataTable[currentState & 255] & 255)] == 15 && active2) {
                            --currentIndex;
                        }

                        if (actionTable[currentIndex + (dataTable[currentState & 255] & 255)] == 14 && ignoreItem14) {
                            --currentIndex;

                            if (ignoreItem14 && active2) {
                                --currentIndex;
                            }
                        }

                        if (currentIndex <= 0) {
                            currentIndex = stateSize;
                        }
                    } while (currentState != 15 && currentState != 14 && (actionTable[currentIndex + (dataTable[currentState & 255] & 255)] == 16383));
                }
            } else {
                if (stateSize > 0) {
                    // Moving down wraps to 1 past the last item, so stateSize 4 takes 4 to 1. The
                    // stateSize check avoids a modulo by zero.
                    currentIndex = currentIndex % stateSize + 1;
                }

                if (currentState == 262155 && currentIndex == 5 && !hasShield && !gameOver && !autoScroll) {
                    ++currentIndex;
                }

                if (actionTable[currentIndex + (dataTable[currentState & 255] & 255)] == 15 && active2) {
                    ++currentIndex;
                }

                if (actionTable[currentIndex + (dataTable[currentState & 255] & 255)] == 14 && ignoreItem14) {
                    ++currentIndex;
                }

                if (currentState != 15 && currentState != 14 && (actionTable[currentIndex + (dataTable[currentState & 255] & 255)] == 16383)) {
                    currentIndex = currentIndex % stateSize + 1;
                }
            }

            // Rows are 1-based, so row n's choice lives in bonusSlots[n-1]. Moving the cursor
            // reloads it.
            if (currentState == 6 || currentState == 29) {
                currentChoice = bonusSlots[currentIndex - 1];
            }

            if (currentState == 262155 || currentState == 65552) {
                // Only an item-98 row has a choice, seeded from extraCount. A value of -1 blocks
                // the choice keys below.
                currentChoice = (actionTable[(dataTable[currentState & 255] + currentIndex) & 255] != 98 ? -1 : extraCount);
            }
        }

        // Going back wraps to step-1 and going forward wraps to 0. Example: with step 3, choice 0
        // going back gives 2.
        if (((currentState & 255) == 6 || currentState == 29 || ((currentState == 262155 || currentState == 65552) && currentChoice != -1)) && (menuFlags & 12368) != 0) {
            if ((menuFlags & 4112) != 0) {
                --currentChoice;

                if (currentChoice < 0) {
                    currentChoice = step - 1;
                }
            } else if (step > 0) {
                currentChoice = (currentChoice + 1) % step;
            }

            if ((currentState & 255) == 6 || (currentState & 255) == 29) {
                int slot = currentIndex - 1;
                bonusSlots[slot] = currentChoice;

                if ((currentState & 255) == 29) {
                    // In state 29, choice 2 on row 4 sets advanceTurn. Any other choice on row 4,
                    // or any change while gameOver, clears it, and other rows leave it alone.
                    if (gameOver || currentIndex != 4 || currentChoice != 2) {
                        if (!gameOver && currentIndex == 4 && currentChoice != 2 || gameOver) {
                            advanceTurn = false;
                        }
                    } else {
                        advanceTurn = true;
                    }

                    // bonusTimers mirrors bonusSlots only in state 29.
                    bonusTimers[slot] = currentChoice;
                }
            }

            if (currentState == 262155 || currentState == 65552) {
                extraCount = currentChoice;
            }
        }

        // Bit 32768 also resets currentLevel to 1 before firing the block's last entry.
        if ((menuFlags & 32768) != 0) {
            currentLevel = 1;
            dispatchAction(actionTable[(dataTable[(currentState & 255) + 1] & 255) - 1]);
        }

        if ((menuFlags & 81952) != 0 && (currentState != 262149 || (menuFlags & 81952) != 0)) {
            dispatchAction(actionTable[((dataTable[(currentState & 255) + 1] & 255) - 2)]);
        }
    }

    private static void dispatchAction(int action) {
        int actionId;
        // actionTable is short[], so the id is widened to unsigned 16 bits. The value 16383 marks
        // an empty entry and does nothing.
        if ((actionId = action & '\uffff') == 16383) {
            return;
        }

        if (actionId == 313) {
            // Action 313 forwards to the action of the focused item.
            int index = currentIndex + (dataTable[currentState & 255] & 255);
            dispatchAction(actionTable[index]);
        }

        if (actionId == 312) {
            if (hasContinue && bonus2) {
                if (!active2) {
                    hasContinue = false;

                    if (!saveValid) {
                        startLevel(true);
                    }
                    setState(19);
                } else {
                    loadResourceFile("/d1");
                    menu = new Sprite();
                    menu.load(getResource(3), 0);
                    menu.setRegion(0, 0, -1, -1);
                    menu.prepare();

                    heroHp = -1;
                    loadOperation(262149, 1);
                    setState(13);
                    requestSound(2);
                }
            } else if (currentState != 23 && currentState != 24) {
                if (currentState == 65553) {
                    dispatchAction(82);
                } else {
                    if (currentState == 14 && gameMode == 9 && bannerActive) {
                        enemyData = font.wrapText(headerText, 124);
                    }

                    popState();
                }
            } else if (state == 7 && currentHole == enemyTimer) {
                if (gameOver) {
                    setState(19);
                }

                heroHp = -1;
                loadOperation(262149, 1);
                setState(13);

                if (saveValid || mode == 1) {
                    requestSound(2);
                } else {
                    int isCurrentPlayer = 0;
                    int stepDelta = 0;
                    pushState();
                    loadOperation(29, 1);
                    pushState();
                    prevSelection = -1;
                }
            } else if (state == 7) {
                dispatchAction(82);
            } else {
                popState();
            }
        }

        if (actionId == 9 || actionId == 10) {
            dirty4 = actionId == 9;
            requestSound(2);
            setState(18);
            resetKeys(0);
        }

        if (actionId == 12) {
            aiMode = 0;
            turn = 0;
            cursorVisible = true;
            setState(4);

            // Loads the first marked stage among the 12 in rows 0 and 1 whose codeBytes target is
            // still unmarked. The early return skips saveState, which only the random fallback
            // below calls.
            for (int i = 0; i < 12; i++) {
                int row = i / 6;
                int column = i - row * 6;

                if ((lifeTimer & 1 << (row << 3) + column) != 0) {
                    byte target;
                    int targetRow = (target = codeBytes[i]) / 6;

                    if ((lifeTimer & 1 << (targetRow << 3) + (target - targetRow * 6)) == 0) {
                        loadStage(row, column);
                        saveValid = true;
                        return;
                    }
                }
            }

            loadStage(randomRange(0, 1), randomRange(0, 5));
            saveValid = true;
            saveState();
        }

        if (actionId == 16) {
            pushState();
            clearSlots();
            requestSound(1);
            int operation;
            // With a game already set up, 65562 asks first. Action 91 there keeps the game and
            // starts it through 315, while action 92 discards it and opens a fresh setup in state
            // 6.
            if (hasShield) {
                operation = 65562;
            } else {
                aiMode = 0;
                operation = 6;
            }
            loadOperation(operation, 1);
        }

        if (actionId == 315) {
            if (currentState == 29) {
                // Refuses to start while row 4 holds choice 2, unless gameOver is set.
                if (!gameOver && bonusTimers[3] == 2) {
                    return;
                }

                turn = 0;
                autoScroll = true;
                startStage((bonusTimers[1]), bonusTimers[2] + 5, (bonusTimers[3]), (bonusTimers[0]));
            } else {
                if (!hasShield) {
                    cursorVisible = true;
                    reset(1);

                    ammoCounts[0] = 0;
                    ammoCounts[1] = (bonusSlots[1]);
                    turn = bonusSlots[2] + 1;
                    // Slot value 0 gives turn 2, and any other value gives 1.
                    turn = (turn == 1 ? 2 : 1);
                    cursor = turn;
                    aiMode = (bonusSlots[0] + 3);
                    aimY = (bonusSlots[3]);
                    bossHp = (bonusSlots[4]);
                    ammo = (bonusSlots[5]);
                } else {
                    // Restarting a game that is already set up keeps mode 1 and the current
                    // cursor. bonusSlots 0, 2 and 5 are not reapplied.
                    startLevel(false);

                    bossHp = (bonusSlots[4]);

                    mode = 1;
                    turn = cursor;
                    aimY = (bonusSlots[3]);
                    ammoCounts[0] = 0;
                    ammoCounts[1] = bonusSlots[1];
                }

                // Once this is set, action 16 asks through 65562 and action 100 becomes available.
                hasShield = true;
                setupLevel();
            }

            // Snapshot that action 22 restores.
            saveState();
            setState(4);
        }

        if (actionId == 17) {
            pushState();
            advanceTurn = false;
            requestSound(1);
            int operation;
            // Same pattern as action 16: from 65561, action 91 restarts through 315 in state 29,
            // and action 92 clears the options.
            if (autoScroll) {
                operation = 65561;
            } else {
                clearOptions();
                startLevel(true);
                operation = 29;
            }
            loadOperation(operation, 1);
        }

        if (actionId == 15) {
            pauseSound();
            Dialog.open(optionLabel(148), 0);
            dirty2 = true;
            startLevel(true);
            setState(10);
        }

        if (actionId == 14) {
            pauseSound();
            Dialog.close();
        }

        if (actionId == 45) {
            pushState();
            loadOperation(262163, 1);
        }

        if (actionId == 46) {
            pushState();
            loadOperation(262164, 1);
        }

        if (actionId == 47) {
            pushState();
            loadOperation(262165, 1);
        }

        if (actionId == 105) {
            pushState();
            loadOperation(262166, -1);
        }

        if (actionId == 85) {
            pushState();
            loadOperation(65552, 1);
        }

        if (actionId == 19) {
            pushState();
            loadOperation(262155, 1);
        }

        if (actionId == 95) {
            dirty4 = !dirty4;

            if (dirty4) {
                requestSound(6);
            }

            if (!dirty4) {
                pauseSound();
            }
        }

        if (actionId == 96) {
            // Keeps autoSave equal to the toggled autoPlay2.
            autoSave = autoPlay2 = !autoPlay2;
        }

        if (actionId == 97) {
            isMuted = !isMuted;
            updateMarkers();
            active = false;
        }

        if (actionId == 99) {
            pushState();
            loadOperation(14, 1);
        }

        if (actionId == 100 && (autoScroll || hasShield || gameOver)) {
            pushState();
            loadOperation(65539, 2);
        }

        if (actionId == 21 || actionId == 87) {
            pushState();
            loadOperation(65537, 2);
        }

        if (actionId == 314) {
            if (currentState == 23 || currentState == 24) {
                if (state == 7 && currentHole == enemyTimer) {
                    heroHp = -1;

                    if (bonus2) {
                        clearOptions();
                        currentHole = 0;
                        startLevel(true);
                    }

                    if (bonus2 && hasContinue && currentState == 23 && !saveValid) {
                        dispatchAction(20);
                        return;
                    }

                    setState(2);

                    if (mode == 1) {
                        currentHole = 0;
                        hasShield = false;
                        startLevel(true);
                    }

                    if (saveValid || mode == 1) {
                        requestSound(2);
                    } else {
                        pushState();
                        loadOperation(29, 1);
                        pushState();
                        prevSelection = -1;
                    }
                } else if (state == 7) {
                    dispatchAction(82);
                } else {
                    popState();
                }
            }

            if (currentState == 14 || currentState == 15) {
                // Action 314 in the level pickers advances the level and the cursor together,
                // wrapping after 2 or 3.
                int lastIndex = currentState == 14 ? 3 : 2;
                currentLevel = (currentState == 15 ? currentLevel % 2 : currentLevel % 3) + 1;

                if (++currentIndex > lastIndex) {
                    currentIndex = 1;
                }
            }
        }

        if (actionId == 20) {
            pushState();
            loadOperation(15, 1);
        }

        if (actionId == 91) {
            if (currentState == 65540) {
                heroHp = -1;
                finished = false;
                bonusActive = false;
                resetRound(true);
                initCourse();
                return;
            }

            if (currentState == 65537) {
                exitRequested = true;
                return;
            }

            if (currentState == 65538) {
                heroHp = -1;
                flags = -1;

                if (!saveValid) {
                    startLevel(true);
                }

                setState(2);
                requestSound(2);
                return;
            }

            if (currentState == 65539) {
                autoScroll = false;
                hasShield = false;
                aiMode = 0;
                turn = 0;
                gameOver = false;
                resetGame();
                startLevel(true);
                resetKeys(0);
            }

            // 65539 also falls through to here, so a confirmed reset still pops back to the
            // previous state.
            if (currentState == 65562) {
                currentState = 262162;
                dispatchAction(315);
            } else if (currentState == 65561) {
                currentState = 29;
                startLevel(false);
                dispatchAction(315);
            } else {
                popState();
            }
        }

        if (actionId == 92) {
            if (currentState == 65561) {
                if (autoScroll) {
                    autoScroll = false;
                    clearOptions();
                    startLevel(true);
                    aiMode = 0;
                    currentHole = 0;
                    loadOperation(29, 1);
                }
            } else if (currentState == 65562) {
                if (hasShield) {
                    aiMode = 0;
                    hasShield = false;
                    loadOperation(6, 1);
                }
            } else {
                popState();
            }
        }

        if (actionId == 82) {
            barVisible = true;

            if (state == 16) {
                bestLevel = 0;

                if (aimY == 0) {
                }

                requestSound(1);
            }

            setState(6);
            resetKeys(0);
            boardChanged = true;
            active = false;
            dirty = true;
        }

        if (actionId == 11) {
            pushState();
            loadOperation(65538, 2);
        }

        if (actionId == 83) {
            pushState();
            loadOperation(65540, 2);
        }

        // Restores the snapshot written by saveState using the same slot numbers. Slots 8 to 10
        // are not touched.
        if (actionId == 22) {
            reset(heroSlots[(0)]);

            ammoCounts[0] = heroSlots[1];
            ammoCounts[1] = heroSlots[2];
            aimY = heroSlots[3];
            bossHp = heroSlots[4];
            ammo = heroSlots[5];
            currentHole = heroSlots[6];
            enemyTimer = heroSlots[7];
            bulletX = heroSlots[11];
            extra = heroSlots[12];
            updateMask();
            setState(4);
            checksum = randomRange(151, 158);
        }

        // Actions 251 to 256 select row 0 with column actionId-251, so 253 is column 2. The stage
        // loads only when isBitClear returns false.
        if (actionId >= 251 && actionId <= 280) {
            int row = 0;
            int base;

            if (actionId <= 256) {
                base = 251;
            } else if (actionId <= 268) {
                row = 1;
                base = 263;
            } else {
                row = 2;
                base = 275;
            }

            int column;
            if (!isBitClear(row, column = actionId - base)) {
                loadStage(row, column);
                lastSlot = row;
                setState(4);
            }
        }
    }

    /**
     * Mode 5 computes rankings before showing screen 23; other modes show screen 24.
     */
    private static void returnToMenu() {
        int operation;
        if (mode == 5) {
            computeRankings();
            operation = 23;
        } else {
            operation = 24;
        }
        loadOperation(operation, 0);
        setState(16);
    }

    private static void saveState() {
        // The slot layout must match the restore in action 22.
        heroSlots[(0)] = mode;
        heroSlots[1] = ammoCounts[(0)];
        heroSlots[2] = ammoCounts[1];
        heroSlots[3] = aimY;
        heroSlots[4] = bossHp;
        heroSlots[5] = ammo;
        heroSlots[6] = currentHole;
        heroSlots[7] = enemyTimer;
        heroSlots[11] = bulletX;
        heroSlots[12] = extra;

        // checksum is re-rolled here and again on restore.
        checksum = randomRange(151, 158);
    }

    private static void setupLevel() {
        if (mode == 1) {
            // Mode 1 uses a single hole numbered bossHp+1, so start and end are equal.
            currentHole = bossHp + 1;
            enemyTimer = mode == 1 ? currentHole : (int) levelTable[bossHp + 6];
        } else if (bossHp == 2) {
            currentHole = randomRange(1, 6);
            enemyTimer = randomRange(13, 18);
        } else if (bossHp == 4) {
            // The first cell of tile type 3 becomes the start and the last one becomes the end,
            // both 1-based. If none is found, both keep their old values.
            int found = 0;
            for (int i = 0; i < 18; ++i) {
                if (lookupTileByte(i) == 3) {
                    if (found++ == 0) {
                        currentHole = i + 1;
                    } else {
                        enemyTimer = i + 1;
                    }
                }
            }
        } else if (bossHp >= 6) {
            if (bossHp == 6) {
                currentHole = 1;
                enemyTimer = 9;
            } else if (bossHp == 7) {
                currentHole = 10;
                enemyTimer = 18;
            } else {
                // Beyond 7 there is a single hole numbered bossHp-7; for example bossHp 10 gives
                // hole 3.
                enemyTimer = currentHole = bossHp - 6 - 1;
            }
        } else {
            // A negative saved start in heroSlots[6] is kept. The end comes from levelTable[bossHp
            // + 6], since mode is never 1 in this branch.
            currentHole = heroSlots[(6)] < 0 ? heroSlots[(6)] : (int) levelTable[bossHp];

            enemyTimer = mode == 1 ? currentHole : (int) levelTable[bossHp + 6];
        }

        updateMask();
    }

    private static void updateMask() {
        // Mode 5 keeps the previous bitmask.
        if (mode == 5) {
            return;
        }

        bitmask = 0;

        if (bossHp == 4) {
            for (int i = 0; i < 18; ++i) {
                if (lookupTileByte(i) == 3) {
                    // Holes are 1-based, so cell i sets bit i+1; with 18 cells the highest bit is
                    // 18.
                    bitmask |= 1 << i + 1;
                }
            }
        } else if (bossHp != 2) {
            // Sets bits currentHole through enemyTimer inclusive. Example: 3 and 5 give 63 & ~7 =
            // 56, which is bits 3 to 5.
            bitmask = (1 << enemyTimer + 1) - 1 & ~((1 << currentHole) - 1);
        }

        // The start hole is always set; for bossHp 2 that and the occupied cells are the only
        // bits.
        bitmask |= 1 << currentHole;

        // Any cell whose state isn't 127 is also marked.
        for (int i = 0; i < 18; ++i) {
            if (cellStates[i] != 127) {
                bitmask |= 1 << i + 1;
            }
        }
    }

    private static void clearSlots() {
        int length = bonusSlots.length;

        for (int i = 0; i < length; ++i) {
            bonusSlots[i] = 0;
        }
    }

    private static void clearOptions() {
        int length = bonusTimers.length;

        for (int i = 0; i < length; ++i) {
            bonusTimers[i] = 0;
        }
    }

    private static void resetGame() {
        score = 0;
        bitFlags = 0;
        // The value 3 marks bits 0 and 1, which are row 0 columns 0 and 1 in the layout action 12
        // reads.
        lifeTimer = 3;
        heroState = 1;
        heroAnim = 0;
        heroSpeed = 1;
        extraCount = 0;
        heroDir = 0;
        autoPlay2 = true;
        bonus = 0;
        bossActive = false;
        hasContinue = false;
        currentHole = 0;
    }

    private static void paintBackground() {
        graphics.setColor(1330332);
        graphics.fillRect(0, 0, 128, 160);

        // Entry 0 of the block is a layout tag; the value 8 adds a band over y 40 to 120 of the
        // 128×160 screen.
        if ((actionTable[dataTable[currentState & 255] & 255] & '\uffff') == 8) {
            graphics.setColor(532552);
            graphics.fillRect(0, 40, 128, 80);
        }
    }

    private static void paintMenu() {
        if (menu != null) {
            menu.draw(graphics, 0, 0, 80);
        }
    }

    // Lays out a message box vertically centred on the 160-pixel screen.
    private static void showMessage(String header, String message, int icons, int timer) {
        headerText = header;
        messageText = message;
        bannerIcons = icons;
        bannerActive = true;
        bannerTimer = timer;
        bannerScroll = 0;

        barHeight = 10;

        if (messageText != null) {
            // A newline after position 0 gives two 9-pixel message lines, otherwise one. Then 2
            // pixels are added inside and 8 below.
            menuPage = messageText.indexOf(10) > 0 ? 18 : 9;
            menuPage += 2;
            barHeight += menuPage + 8;
        }

        enemyData = font.wrapText(headerText, 124);
        // enemyData[0] is used as the header line count, at 9 pixels each. Example: a one-line
        // message and two header lines give 10+11+8+20 = 49, so bannerY is (160-49)>>1 = 55.
        barHeight += enemyData[0] * 9 + 2;

        if (barHeight < 20) {
            barHeight = 20;
        }

        if ((bannerIcons & 131072) != 0) {
            // Icon flag 131072 also raises the minimum height to 32.
            bannerScroll = 80;

            if (barHeight < 32) {
                barHeight = 32;
            }
        }

        if ((bannerIcons & 262144) != 0) {
            bannerScroll = -12;
        }

        // The subtraction binds before the shift, so this centres the box vertically.
        bannerY = 160 - barHeight >> 1;
    }
}
