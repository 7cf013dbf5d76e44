/*
 * Runs a two-player golf round: it loads a hole's data in steps, runs the per-tick turn state
 * machine and the swing meter, chooses a computer golfer's club and aim, simulates shots in fixed
 * point and scores each match format. Every method shares state through static fields of
 * GameCanvas. Positions are 16.16 fixed point whose integer part is a pixel, and 16 pixels make
 * one map tile. handleEvent drives setup: events 1 to 8 call loadHoleStep, and event 10 resets
 * both players and calls startHole, which sets saveSlot to 0. updateGame then moves saveSlot on
 * each tick, from turn setup in case 1 to case 4, which either hands the turn on or ends the hole
 * and starts the zoneId sequence that updateHoleEndSequence steps through. The low 28 bits of
 * portalCoords hold each player's kind (0 human, 1 to 6 computer, 7 out of play), and the top four
 * bits mark a player as done with the hole.
 */
import javax.microedition.lcdui.Graphics;

/**
 * All members are static; they keep no state of their own and talk to each other only through
 * GameCanvas fields, so the order of calls decides the result.
 */
public final class GolfGameLogic
{
    /**
     * Reports whether position is within the larger radius of viewBounds (squared distance under
     * 200024 after dropping 8 fraction bits). Inside the smaller radius (under 19078) it also
     * steers velocity via steerTowardHole. Always false while selectedSlot is positive.
     */
    private static boolean isNearHole(int[] position, int[] velocity)
    {
        // The deltas drop 8 of the 16 fraction bits, so both limits are squared 1/256-pixel units:
        // the square root of 200024 is about 447, near 1.75 pixels, and the square root of 19078
        // is about 138, near 0.54 pixels.
        long dx = GameCanvas.viewBounds[0] - position[0] >> 8;
        long dy = GameCanvas.viewBounds[1] - position[1] >> 8;
        long distanceSq = dx * dx + dy * dy;

        if (GameCanvas.selectedSlot > 0)
        {
            return false;
        }

        if (distanceSq < 200024L)
        {
            if (distanceSq < 19078L)
            {
                steerTowardHole(position, velocity);
            }

            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Row 1 scales linearly with percent and every other row by percent squared. Example with a
     * range of 200 at 50 percent: row 1 gives 200 * 50 / 100 = 100, and row 0 gives 200 * 50 * 50
     * / 10000 = 50. Both curves return the full range at 100, which powerForDistance relies on for
     * its upper bracket.
     */
    public static int plannedDistanceAtPower(int row, int column, int percent)
    {
        return row == 1 ? planningRange(row, column) * percent / 100 : planningRange(row, column) * percent * percent / 10000;
    }

    /**
     * Turns the sprite in resource 1 of the open resource file into one 16 by 16 bit mask per
     * frame in tileAtlas, 16 shorts per frame. loadHoleStep calls it in step 2, after opening
     * "/m". getCellType reads the masks with 32768 >> pixelX, so bit 15 is the leftmost pixel of a
     * row.
     */
    private static void buildTerrainMasks()
    {
        Sprite sprite = new Sprite();
        sprite.load(GameUtils.readResource(1), 0);
        // The resource is cleared as soon as the sprite has parsed it, so the garbage collector
        // can reclaim it before the atlas array is allocated.
        GameUtils.clearResource(1);
        System.gc();
        GameCanvas.tileAtlas = new short[sprite.frameCount * 16];
        // When the first cell index is -1, every mask byte is stored complemented, so set and
        // clear bits swap for the whole sheet.
        boolean inverted = sprite.cellIndex[0][0] == -1;

        for (int frame = 0; frame < sprite.frameCount; ++frame)
        {
            // Each frame has 32 source bytes, two per row with the high byte first. Example: frame
            // 2, row 3 reads bytes 70 and 71 and writes tileAtlas[35].
            int sourceOffset = frame * 32;
            int targetOffset = frame * 16;

            for (int row = 0; row < 16; ++row)
            {
                byte high = sprite.cellBytes[sourceOffset + row * 2 + 0];
                byte low = sprite.cellBytes[sourceOffset + row * 2 + 1];

                if (inverted)
                {
                    GameCanvas.tileAtlas[targetOffset + row] = (short)((~low & 255) | ((~high & 255) << 8));
                }
                else
                {
                    GameCanvas.tileAtlas[targetOffset + row] = (short)((low & 255) | ((high & 255) << 8));
                }
            }
        }

        System.gc();
    }

    /**
     * Called once per tick. It first handles input for text editing and score entry, then runs one
     * step of the turn state machine held in saveSlot: 0 sets the hole up, 1 sets the turn up and
     * waits for the shot, 2 and 3 wait for and account the result, 4 hands the turn on or ends the
     * hole, 5 returns to 1, 254 holds a result popup and 255 polls scheduleTransition.
     */
    public static void updateGame()
    {
        // The 16416 key mask is the one updateMeter treats as confirm. While isSaving is set,
        // editing stays open; with pathCount 8, 13 or 15 the press only sets cursorDelta to 2
        // instead.
        if (GameCanvas.isTextEditing && (GameCanvas.keyStates[2] & 16416) != 0)
        {
            if (GameCanvas.pathCount != 8 && GameCanvas.pathCount != 15 && GameCanvas.pathCount != 13)
            {
                if (!GameCanvas.isSaving)
                {
                    GameCanvas.isTextEditing = false;
                }
            }
            else
            {
                GameCanvas.cursorDelta = 2;
            }
        }

        // Score entry runs only while tickPending is set and the hole is not already ending in
        // state 4.
        if (GameCanvas.tickPending && GameCanvas.saveSlot != 4)
        {
            if ((GameCanvas.keyStates[2] & 0) != 0)
            {
                int level = getDistanceSkill(GameCanvas.animTick);
                int newLevel = level == 0 ? 6 : 0;
                setDistanceSkill(GameCanvas.animTick, newLevel);
                GameCanvas.npcFrames[GameCanvas.animTick] = GameCanvas.enemySprites[newLevel];
                GameCanvas.npcSprites[GameCanvas.animTick] = GameCanvas.enemyFrames[newLevel];
                GameCanvas.needsRepaint = true;
            }
            else if ((GameCanvas.keyStates[2] & 0) != 0 && GameCanvas.screenIndex == 0)
            {
                ++GameCanvas.screenIndex;
                GameUtils.setKeyState(0);
            }
            else if (GameCanvas.screenIndex > 0 && (GameCanvas.keyStates[2] & 1022) != 0)
            {
                // Mask 1022 covers key bits 1 to 9, and the loop below finds the highest of them
                // that is held, stopping at 0 when none is.
                int digit;

                // highest pressed number key
                for (digit = 9; digit > 0 && (GameCanvas.keyStates[2] & 1 << digit) == 0; --digit)
                {
                }

                // The entered digit minus the level byte of the current hole becomes the stored
                // result. Example: digit 5 with a level byte of 4 stores 1. screenIndex 1 stores
                // the first player's result, and screenIndex 2 stores the second player's and ends
                // the hole.
                if (GameCanvas.screenIndex == 1)
                {
                    GameCanvas.keyHeldCode = (byte)(digit - GameUtils.getLevelByte(GameCanvas.pointX - 1));
                }
                else if (GameCanvas.screenIndex == 2)
                {
                    GameCanvas.keyHeldDir = (byte)(digit - GameUtils.getLevelByte(GameCanvas.pointX - 1));
                    // Moving to state 4 with both players marked done makes case 4 treat the hole
                    // as finished on the next tick.
                    GameCanvas.saveSlot = 4;

                    for (int player = 0; player < 2; ++player)
                    {
                        GameCanvas.portalCoords[player] |= 0xf0000000;
                    }

                    GameCanvas.frameRate = 0;
                    // It is set to -1 so the increment below leaves it at 0, ready for the next
                    // entry.
                    GameCanvas.screenIndex = -1;
                }

                ++GameCanvas.screenIndex;
                GameUtils.setKeyState(0);
            }

            // Key bit 7 ends the hole at once: both players are marked done and each result is 1,
            // or 0 for a player whose low 28 bits are 0.
            if ((GameCanvas.keyStates[2] & 128) != 0)
            {
                GameCanvas.saveSlot = 4;
                GameCanvas.frameRate = 0;

                for (int player = 0; player < 2; ++player)
                {
                    GameCanvas.portalCoords[player] |= 0xf0000000;
                }

                GameCanvas.keyHeldCode = 1;

                if ((GameCanvas.portalCoords[0] & 268435455) == 0)
                {
                    GameCanvas.keyHeldCode = 0;
                }

                GameCanvas.keyHeldDir = 1;

                if ((GameCanvas.portalCoords[1] & 268435455) == 0)
                {
                    GameCanvas.keyHeldDir = 0;
                }
            }
        }

        // Several cases leave saveSlot unchanged and wait for pathCount to be changed, so a state
        // can last many ticks.
        switch (GameCanvas.saveSlot)
        {
            case 0:
                // Hole setup: the start position read by loadHoleStep is copied into velocity,
                // then into acceleration. Both hold positions here, as each is measured against
                // viewBounds.
                GameCanvas.copyVector(GameCanvas.velocity, GameCanvas.savedPosition);
                GameCanvas.copyVector(GameCanvas.acceleration, GameCanvas.velocity);
                GameCanvas.currentAnim = 0;
                // soundRepeat 0 and soundDelay set to the start's distance from viewBounds give
                // case 1 its first reference distance for deciding whether the turn passes.
                GameCanvas.soundRepeat = 0;
                GameCanvas.soundDelay = GameScreen.getDistance(GameCanvas.velocity, GameCanvas.viewBounds);

                // Both slots save the fresh start position, so either player begins the hole from
                // it.
                for (int player = 0; player < 2; ++player)
                {
                    GameUtils.storeSlot(player);
                }

                GameCanvas.saveSlot = 1;
                GameUtils.setKeyState(1);
                break;

            case 1:
                // isMinimapOn guards the once-per-turn setup. resetFlags clears it, so the setup
                // runs again on the next entry to state 1.
                if (!GameCanvas.isMinimapOn)
                {
                    GameCanvas.isMinimapOn = true;
                    // acceleration holds where the last shot ended, and it becomes the new start.
                    GameCanvas.copyVector(GameCanvas.velocity, GameCanvas.acceleration);
                    GameUtils.storeSlot(GameCanvas.animTick);

                    // isLoaded is set only by case 4 when play goes on, so the first turn of a
                    // hole skips the tap-in check and the player switch.
                    if (GameCanvas.isLoaded)
                    {
                        checkTapIn();

                        // The turn passes unless soundRepeat is 1, which case 3 sets after a
                        // penalty. In that case it passes only if the ball is no farther from
                        // viewBounds than before and no tap-in sequence began. Otherwise the same
                        // player shoots again.
                        if (GameCanvas.soundRepeat != 1 || GameScreen.getDistance(GameCanvas.acceleration, GameCanvas.viewBounds) <= GameCanvas.soundDelay && !GameCanvas.isDragging)
                        {
                            GameCanvas.soundRepeat = 0;
                            // The new distance becomes the reference for the next comparison.
                            GameCanvas.soundDelay = GameScreen.getDistance(GameCanvas.acceleration, GameCanvas.viewBounds);

                            // With two slots the inner loop stops on the other slot unless that
                            // slot is out of play. The outer loop repeats while the chosen slot is
                            // marked done. Example: animTick 0 with slot 1 at kind 7 leaves
                            // nextPlayer at 0.
                            do
                            {
                                int nextPlayer;

                                // skip players that are out of play
                                for (int current = GameCanvas.animTick; (nextPlayer = (current + 1) % 2) != GameCanvas.animTick && (GameCanvas.portalCoords[nextPlayer] & 268435455) == 7; current = nextPlayer)
                                {
                                }

                                GameUtils.storeSlot(GameCanvas.animTick);
                                GameCanvas.animTick = nextPlayer;
                                GameUtils.loadSlot(nextPlayer);
                            }
                            while ((GameCanvas.portalCoords[GameCanvas.animTick] & 0xf0000000) != 0);

                            // checkTapIn runs again for the player who now has the turn, so a ball
                            // already near viewBounds is handled before aiming.
                            GameCanvas.needsRepaint = true;
                            checkTapIn();
                            // isHudHidden takes the opposite of isHudVisible for the new turn.
                            GameCanvas.isHudHidden = !GameCanvas.isHudVisible;
                        }

                        // Clearing isLoaded means only the next pass through case 4 can request
                        // another switch.
                        GameCanvas.isLoaded = false;
                    }

                    GameCanvas.hoverIndex = 10;

                    // setKeyState(0) is used only when the turn belongs to a human player, as in
                    // case 4 and scheduleTransition.
                    if (isHumanGolfer(GameCanvas.animTick))
                    {
                        GameUtils.setKeyState(0);
                    }

                    // Club and aim are chosen for every turn, so scratchA and cursorX are ready
                    // before the meter starts.
                    chooseClubAndAim();
                    GameCanvas.isRecording = true;
                    GameCanvas.pathCount = 0;
                    GameCanvas.menuCursor = 0;
                    GameCanvas.seed = 0;
                    GameCanvas.seedStep = 0;
                    GameScreen.setFollowMode(isOnPuttingGreen(GameCanvas.velocity));
                    // -1 means no popup. The checks below may pick a string id for the turn's
                    // first popup.
                    int messageId = -1;

                    // A tap-in sequence started by checkTapIn takes precedence over the green
                    // messages.
                    if (GameCanvas.isDragging)
                    {
                        GameScreen.showPopup(GameUtils.getString(221), (String)null, 0, 15);
                        GameCanvas.requestSound(6);
                    }
                    else if (isOnPuttingGreen(GameCanvas.velocity))
                    {
                        // currentAnim + 1 is the count for the coming shot, measured against the
                        // hole's level byte. Example: currentAnim 2 and a level byte of 4 give -1,
                        // which picks string 222; -2 and -3 pick 223 and 224.
                        int relativeToPar = GameCanvas.currentAnim + 1 - GameUtils.getLevelByte(GameCanvas.pointX - 1);

                        if (relativeToPar == -1)
                        {
                            messageId = 222;
                        }

                        if (relativeToPar == -2)
                        {
                            messageId = 223;
                        }

                        if (relativeToPar == -3)
                        {
                            messageId = 224;
                        }
                    }

                    if (messageId != -1)
                    {
                        GameScreen.showPopup(GameUtils.getString(messageId), (String)null, 0, 15);
                    }
                }
                else
                {
                    // Later ticks of state 1: a tap-in forces pathCount 10, and a computer turn
                    // runs its one-time setup, guarded by hasUnlock, and sets pathCount 9.
                    if (GameCanvas.isDragging)
                    {
                        GameCanvas.pathCount = 10;
                    }
                    else if (isCpuGolfer(GameCanvas.animTick) && !GameCanvas.hasUnlock)
                    {
                        GameCanvas.hasUnlock = true;
                        GameScreen.refreshUnitData();
                        GameCanvas.pathCount = 9;
                    }

                    // Once pathCount is 4, the turn moves to state 2. A human's shot raises
                    // soundRepeat and currentAnim, and resetFlags re-arms the setup guards.
                    if (GameCanvas.pathCount == 4)
                    {
                        ++GameCanvas.saveSlot;

                        if (isHumanGolfer(GameCanvas.animTick))
                        {
                            ++GameCanvas.soundRepeat;
                            ++GameCanvas.currentAnim;
                        }

                        resetFlags();
                    }
                }

                break;

            case 2:
                // State 2 only waits. pathCount 8 moves it to accounting in state 3.
                if (GameCanvas.pathCount == 8)
                {
                    GameCanvas.saveSlot = 3;
                    GameUtils.setKeyState(0);
                }

                break;

            case 3:
                // A cursorDelta of 1 is a short pause that updateHoleEndSequence counts down.
                GameCanvas.cursorDelta = 1;

                // && binds tighter than ||, so scoreBonus 1, which simulateShot returns for
                // terrain 4, costs any player one extra count, while scoreBonus 2 (terrain 6 or
                // out of bounds) does so only for a human. Both set soundRepeat to 1, which makes
                // case 1 check the distance.
                if (isHumanGolfer(GameCanvas.animTick) && GameCanvas.scoreBonus == 2 || GameCanvas.scoreBonus == 1)
                {
                    ++GameCanvas.currentAnim;
                    GameCanvas.soundRepeat = 1;
                }

                resetFlags();

                if (GameCanvas.saveSlot != 254)
                {
                    GameCanvas.saveSlot = 4;
                }

                GameUtils.setKeyState(1);
                break;

            case 4:
            {
                // When the player with low bits 0 is done and the other, a CPU golfer, is not, the
                // other is finished too.
                if (isHumanGolfer(GameCanvas.animTick) && isCpuGolfer(1 - GameCanvas.animTick) && (GameCanvas.portalCoords[GameCanvas.animTick] & 0xf0000000) != 0 && (GameCanvas.portalCoords[1 - GameCanvas.animTick] & 0xf0000000) == 0)
                {
                    GameCanvas.currentAnim = (byte)GameCanvas.paletteIndex;
                    GameCanvas.portalCoords[1 - GameCanvas.animTick] |= 0xf0000000;
                    GameCanvas.keyHeldDir = (byte)(GameCanvas.currentAnim - GameUtils.getLevelByte(GameCanvas.pointX - 1));
                }

                // A slot still plays when it is neither out of play (kind 7) nor marked done.
                boolean stillPlaying = false;
                int player = 0;

                while (player < 2)
                {
                    if ((GameCanvas.portalCoords[player] & 268435455) == 7 || (GameCanvas.portalCoords[player] & 0xf0000000) != 0)
                    {
                        ++player;
                        continue;
                    }

                    stillPlaying = true;
                    break;
                }

                if (stillPlaying)
                {
                    GameUtils.storeSlot(GameCanvas.animTick);
                    // finishedPlayer is the highest slot marked done, or -1 if neither is.
                    int finishedPlayer = -1;

                    if ((GameCanvas.portalCoords[0] & 0xf0000000) != 0)
                    {
                        finishedPlayer = 0;
                    }

                    if ((GameCanvas.portalCoords[1] & 0xf0000000) != 0)
                    {
                        finishedPlayer = 1;
                    }

                    // When targetX is 0, a player who is done with a count no higher than the
                    // other's ends the hole. Both are marked done and the other's count is raised
                    // by one. Example: doorStates 4 and 5 with a level byte of 4 make
                    // doorStates[1] 6, then keyHeldCode 0 and keyHeldDir 2.
                    if (GameCanvas.targetX == 0 && finishedPlayer >= 0 && GameCanvas.doorStates[finishedPlayer] <= GameCanvas.doorStates[1 - finishedPlayer])
                    {
                        GameCanvas.portalCoords[0] |= 0xf0000000;
                        GameCanvas.portalCoords[1] |= 0xf0000000;
                        ++GameCanvas.doorStates[1 - finishedPlayer];
                        GameCanvas.keyHeldCode = (byte)(GameCanvas.doorStates[0] - GameUtils.getLevelByte(GameCanvas.pointX - 1));
                        GameCanvas.keyHeldDir = (byte)(GameCanvas.doorStates[1] - GameUtils.getLevelByte(GameCanvas.pointX - 1));
                        stillPlaying = false;
                    }
                }

                if (!stillPlaying)
                {
                    // Resetting screenIndex makes the score entry in the key block start again
                    // from its first step.
                    GameCanvas.screenIndex = 0;

                    // isHintShown makes the scoring run once per hole, even though case 4 repeats
                    // while the popup and the end sequence run.
                    if (!GameCanvas.isHintShown)
                    {
                        updateScore();

                        // In round mode 5, pointY follows pointX only while isShopReady is false.
                        if (GameCanvas.cameraX == 5 && !GameCanvas.isShopReady)
                        {
                            GameCanvas.pointY = GameCanvas.pointX;
                        }

                        GameScreen.updateStats(false, GameCanvas.pointX);
                        GameUtils.persistGame(true);
                        GameCanvas.isHintShown = true;
                    }

                    // The final-result popup is built only on the last hole (pointX equals pointZ)
                    // and only once, because isSaving is set at the end of the block.
                    if (!GameCanvas.isSaving && GameCanvas.pointX == GameCanvas.pointZ)
                    {
                        // compareScores gives -1 for a tie, otherwise the winning slot.
                        int winner = compareScores();
                        String title = "";
                        boolean highlight = true;
                        String message;

                        if (GameCanvas.cameraX == 1)
                        {
                            // Mode 1 title: string 50 plus the format. The message depends on
                            // whether both players are human, the winner is a computer, or the
                            // round is tied (string 4).
                            title = GameUtils.getString(50 + GameCanvas.cameraZ);

                            if (isHumanGolfer(0) && isHumanGolfer(1))
                            {
                                if (winner < 0)
                                {
                                    message = GameUtils.getString(4);
                                }
                                else
                                {
                                    message = GameUtils.getString(230) + " " + (winner == 0 ? "1" : "2") + " " + GameUtils.getString(302);
                                }

                                GameCanvas.textBuffer = message;
                            }
                            else if (winner >= 0 && !isHumanGolfer(winner))
                            {
                                highlight = false;
                                // The opponent's kind, 1 to 6, plus 32 selects its name string,
                                // followed by string 302.
                                GameCanvas.textBuffer = GameUtils.getString((GameCanvas.portalCoords[1] & 268435455) + 32) + " " + GameUtils.getString(302);
                            }
                            else
                            {
                                GameCanvas.textBuffer = GameUtils.getString(winner < 0 ? 4 : 301);
                            }
                        }

                        if (GameCanvas.cameraX == 4)
                        {
                            // targetY is course * 6 + format, so the title index is 249 + course *
                            // 12 + format. Example: targetY 8 gives 249 + 12 + 2 = 263.
                            title = GameUtils.getString(249 + (GameCanvas.targetY / 6 * 12 + GameCanvas.targetY % 6));

                            if (winner >= 0 && !isHumanGolfer(winner))
                            {
                                highlight = false;
                                GameCanvas.textBuffer = GameUtils.getString((GameCanvas.portalCoords[1] & 268435455) + 32) + " " + GameUtils.getString(302);
                            }
                            else
                            {
                                GameCanvas.textBuffer = GameUtils.getString(winner < 0 ? 4 : 301);
                            }
                        }

                        if (GameCanvas.cameraX == 5)
                        {
                            if (GameCanvas.isShopReady)
                            {
                                title = " ";
                            }

                            // Mode 5 uses the tournament rank: rank 1 shows string 301, any other
                            // shows string 304 and the rank, not highlighted.
                            int rank = getTournamentRank();

                            if (rank == 1)
                            {
                                GameCanvas.textBuffer = GameUtils.getString(301);
                            }
                            else
                            {
                                highlight = false;
                                GameCanvas.textBuffer = GameUtils.getString(304) + " " + rank;
                            }

                            if (!GameCanvas.isShopReady)
                            {
                                // Unless isShopReady is set, the menu flag and the four inventory
                                // counters are cleared when a tournament ends.
                                GameCanvas.isMenuOpen = false;
                                GameCanvas.inventory[0] = 0;
                                GameCanvas.inventory[1] = 0;
                                GameCanvas.inventory[2] = 0;
                                GameCanvas.inventory[3] = 0;
                            }
                        }

                        GameCanvas.requestSound(-2);

                        if (!GameCanvas.isShopReady)
                        {
                            // The third argument is 65536 when highlighted, otherwise 0.
                            GameScreen.showPopup(title, GameCanvas.textBuffer, highlight ? 65536 : 0, 40);
                        }

                        // The popup is held for 40 frames from now in state 254. totalKills keeps
                        // the current state 4 to return to, and on that return isSaving routes
                        // this block to the end-sequence branch below.
                        GameCanvas.loadTimestamp = GameCanvas.frameCounter;
                        GameCanvas.saveTimestamp = 40L;
                        GameCanvas.totalKills = GameCanvas.saveSlot;
                        GameCanvas.saveSlot = 254;
                        GameCanvas.hasCheckpoint = true;
                        GameUtils.setKeyState(5);
                        GameCanvas.promptText = title;
                        GameCanvas.isSaving = true;
                        GameCanvas.pathCount = 17;
                    }
                    else if (GameCanvas.pathCount != 15)
                    {
                        // Starts the end-of-hole sequence: cursorDelta -1 makes
                        // updateHoleEndSequence act at once. zoneId starts at 0, or at 7 for
                        // formats 6 and up. pathCount 15 stops this branch from running again.
                        GameCanvas.cursorDelta = -1;
                        GameCanvas.zoneId = GameCanvas.cameraZ < 6 ? 0 : 7;

                        // On the last hole of tournament format 5, textAlign 0 or 1 starts the
                        // sequence at zone 2, and textAlign 0 to 2 sets isVictory.
                        if (GameCanvas.cameraX == 5 && GameCanvas.pointX == GameCanvas.pointZ && GameCanvas.cameraZ == 5)
                        {
                            if (GameCanvas.textAlign == 1 || GameCanvas.textAlign == 0)
                            {
                                GameCanvas.zoneId = 2;
                            }

                            if (GameCanvas.textAlign == 0 || GameCanvas.textAlign == 1 || GameCanvas.textAlign == 2)
                            {
                                GameCanvas.isVictory = true;
                            }
                        }

                        GameCanvas.pathCount = 15;
                        GameUtils.setKeyState(1);
                    }
                }
                else
                {
                    // Play goes on: isLoaded makes the next pass through case 1 run checkTapIn and
                    // the player switch.
                    GameCanvas.isLoaded = true;
                    resetFlags();
                    GameCanvas.saveSlot = 1;

                    if (isHumanGolfer(GameCanvas.animTick))
                    {
                        GameUtils.setKeyState(0);
                    }
                }

                break;
            }

            case 5:
                GameCanvas.saveSlot = 1;
                GameUtils.setKeyState(1);
                break;

            case 254:
                // A confirm press zeroes the hold, so on a following tick the elapsed-frames test
                // passes and the popup ends early.
                if ((GameCanvas.keyStates[2] & 16416) != 0)
                {
                    GameCanvas.saveTimestamp = 0L;
                    GameUtils.setKeyState(2);
                }

                // When more frames than saveTimestamp have passed since loadTimestamp, the state
                // saved in totalKills comes back.
                if (GameCanvas.frameCounter - GameCanvas.loadTimestamp > GameCanvas.saveTimestamp)
                {
                    GameCanvas.saveSlot = GameCanvas.totalKills;
                    GameCanvas.saveTimestamp = 0L;
                    GameCanvas.hasCheckpoint = false;
                }

                break;

            case 255:
                // start is false, so this only polls. It switches to the saved state once the
                // delay set on arming has passed.
                scheduleTransition(0, -1, false);

                // Any held key zeroes the delay, so the poll on the next tick completes the
                // transition.
                if (GameCanvas.keyStates[2] != 0)
                {
                    GameCanvas.saveTimestamp = 0L;
                }

                break;

            default:
                break;
        }
    }

    /**
     * Measures a flat straight shot at the given power for the current club: a point 32 pixels
     * (2097152 in 16.16) toward smaller y from acceleration sets the angle, and the simulation
     * runs with ignoreTerrain and stopOnBounce. The result is comboCount, the distance from the
     * first to the last recorded point, so it reaches the first ground contact.
     */
    public static int straightShotDistance(int power)
    {
        GameUtils.setVector3(GameCanvas.minBounds, GameCanvas.acceleration[0], GameCanvas.acceleration[1] - 2097152, 0);
        // The angle is taken before simulateShot, which overwrites minBounds with the launch
        // direction.
        GameCanvas.scriptPos = GameUtils.angleOf(GameCanvas.minBounds[0] - GameCanvas.acceleration[0], GameCanvas.minBounds[1] - GameCanvas.acceleration[1]);
        simulateShot(GameCanvas.cursorY, GameCanvas.cursorX, power, GameCanvas.acceleration, GameCanvas.scriptPos, false, true, true, false, false, false);
        return GameCanvas.comboCount;
    }

    /**
     * Runs the swing meter in hudWidth. State 1 sweeps menuHeight between 0 and 100 (6553600 in
     * 16.16), 4 sweeps hudHeight, and 6 takes the shot. On the green state 4 is skipped.
     */
    public static void updateMeter()
    {
        boolean confirmPressed = (GameCanvas.keyStates[2] & 16416) != 0;

        switch (GameCanvas.hudWidth)
        {
            case 0:
                GameCanvas.hudWidth = 1;
                break;

            // In state 1 a confirm press keeps menuHeight as the chosen power and zeroes
            // menuCursor and hudHeight, so the accuracy sweep starts centered. On the green the
            // accuracy sweep is skipped and the shot is taken next tick.
            case 1:
                if (confirmPressed)
                {
                    GameCanvas.menuCursor = 0;
                    GameCanvas.hudHeight = GameCanvas.menuCursor >> 16;

                    if (isOnPuttingGreen(GameCanvas.velocity))
                    {
                        GameCanvas.hudWidth = 6;
                        GameCanvas.isDialogOpen = true;
                        GameCanvas.isInputLocked = true;
                    }
                    else
                    {
                        GameCanvas.hudWidth = 4;
                        GameCanvas.isDialogOpen = true;
                        GameCanvas.isInputLocked = true;
                    }

                    return;
                }

                // hudShift is refreshed each tick from the tile under velocity. It is both the
                // restart speed of this sweep and the speed of the state 4 sweep.
                GameCanvas.hudShift = getMeterSpeed(true);

                // 6553600 is 100 in 16.16. Reaching the top with a rising sweep reverses it. Each
                // tick moves hudAlpha * 15, so with a speed of 20480 the step is 307200, about
                // 4.69, and a sweep from 0 to 100 takes 22 ticks.
                if (GameCanvas.menuHeight == 6553600 && GameCanvas.hudAlpha > 0 && !GameCanvas.pressedKey5)
                {
                    GameCanvas.hudAlpha = -GameCanvas.hudAlpha;
                }
                else
                {
                    if (!GameCanvas.pressedKey5)
                    {
                        // After dropping back to 0 the sweep restarts upward at hudShift, the
                        // getMeterSpeed value for the tile under velocity.
                        if (GameCanvas.hudAlpha == 0)
                        {
                            GameCanvas.hudAlpha += GameCanvas.hudShift;
                        }

                        GameCanvas.menuHeight += GameCanvas.hudAlpha * 15;
                    }

                    // pressedKey5 freezes the sweep for one tick and is then cleared.
                    if (GameCanvas.pressedKey5)
                    {
                        GameCanvas.pressedKey5 = false;
                    }

                    // At the top the value is only clamped; the reversal happens on the next tick.
                    // At the bottom the direction is zeroed, which starts the restart described
                    // above.
                    if (GameCanvas.hudAlpha > 0)
                    {
                        if (GameCanvas.menuHeight >= 6553600)
                        {
                            GameCanvas.menuHeight = 6553600;
                        }
                    }
                    else if (GameCanvas.menuHeight <= 0)
                    {
                        GameCanvas.menuHeight = 0;
                        GameCanvas.hudAlpha = 0;
                    }
                }

                // Key bit 0 leaves the meter by clearing pathCount and isNavigating.
                if ((GameCanvas.keyStates[2] & 1) != 0)
                {
                    if ((GameCanvas.keyStates[2] & 1) != 0)
                    {
                        GameCanvas.pathCount = 0;
                        GameCanvas.isNavigating = false;
                        GameCanvas.needsRepaint = true;
                    }
                    else
                    {
                        GameCanvas.pathCount = 0;
                        GameCanvas.isNavigating = false;
                        GameCanvas.needsRepaint = true;
                    }
                }

                break;

            case 4:
                // menuCursor is the integer part of hudHeight, which bounces between -15 and 13.75
                // (-983040 and 901120). drawMeter puts the marker at 110 + menuCursor, clamped to
                // 94..126.
                GameCanvas.menuCursor = GameCanvas.hudHeight >> 16;

                if (confirmPressed)
                {
                    GameCanvas.hudWidth = 6;
                }
                else
                {
                    // The step is four times hudShift. With 20480 it is 81920, 1.25 per tick, so
                    // crossing from -15 to 13.75 takes 23 ticks before the value clamps and
                    // reverses.
                    GameCanvas.hudHeight += GameCanvas.hudShift * 4;

                    if (GameCanvas.hudHeight >= 901120)
                    {
                        GameCanvas.hudHeight = 901120;
                        GameCanvas.hudShift = -GameCanvas.hudShift;
                    }

                    if (GameCanvas.hudHeight <= -983040)
                    {
                        GameCanvas.hudHeight = -983040;
                        GameCanvas.hudShift = -GameCanvas.hudShift;
                    }
                }

                break;

            case 6:
                // Columns 13 and 14 turn isSoundOn off for this shot; other columns turn it on.
                GameCanvas.isSoundOn = GameCanvas.cursorX < 13;
                GameCanvas.pathCount = 2;
                // pathCount 2 is set before updatePhysics runs, and the meter is cleared after it.
                GameUtils.updatePhysics();

                if (GameCanvas.cursorX >= 13)
                {
                    // For columns 13 and up, timeLeft becomes the first recorded point at least
                    // 45056 (0.6875 pixel) from the start point. It stays unchanged if no point
                    // that far was recorded.
                    for (int point = 1; point < GameCanvas.frameRate; ++point)
                    {
                        if (worldDistance(GameCanvas.chunkCache[0], GameCanvas.chunkCache[point]) >= 45056L)
                        {
                            GameCanvas.timeLeft = point;
                            break;
                        }
                    }
                }

                GameUtils.resetPlayer();
                GameCanvas.isNavigating = false;
                GameCanvas.needsRepaint = true;
                // Zeroing menuHeight and hudAlpha makes the next swing start from an empty meter.
                GameCanvas.menuHeight = 0;
                GameCanvas.hudAlpha = 0;
                break;

            default:
                break;
        }
    }

    /**
     * Sums both players' per-hole values over 18 holes, counting 127, the unplayed marker set by
     * startRound, as 0. A tie returns -1. With targetX 1 the lower total wins; in every other
     * format the higher total wins. Example: totals 30 and 28 with targetX 1 return 1.
     */
    private static int compareScores()
    {
        int firstTotal = 0;
        int secondTotal = 0;

        for (int hole = 0; hole < 18; ++hole)
        {
            firstTotal += GameCanvas.weightsA[hole] == 127 ? 0 : GameCanvas.weightsA[hole];
            secondTotal += GameCanvas.weightsB[hole] == 127 ? 0 : GameCanvas.weightsB[hole];
        }

        if (firstTotal == secondTotal)
        {
            return -1;
        }
        else
        {
            switch (GameCanvas.targetX)
            {
                case 1:
                    if (firstTotal < secondTotal)
                    {
                        return 0;
                    }

                    return 1;

                default:
                    if (firstTotal > secondTotal)
                    {
                        return 0;
                    }

                    return 1;
            }
        }
    }

    /**
     * Picks the highest column of row cursorY (row 1 on the green, else 0) that is in the bag and
     * whose planningRange reaches distance. On failure cursorX falls back to 13 on the green and 0
     * elsewhere.
     */
    private static boolean pickClubForDistance(int distance)
    {
        GameCanvas.cursorY = 0;
        int fallback = 0;

        if (isOnPuttingGreen(GameCanvas.velocity))
        {
            GameCanvas.cursorY = 1;
            fallback = 13;
        }

        for (int column = 14; column >= 0; --column)
        {
            // cursorX is written before the test, so on success it already holds the chosen
            // column.
            GameCanvas.cursorX = column;

            if (!isClubNotInBag(GameCanvas.cursorY, GameCanvas.cursorX) && planningRange(GameCanvas.cursorY, GameCanvas.cursorX) >= distance)
            {
                return true;
            }
        }

        GameCanvas.cursorX = fallback;
        return false;
    }

    /**
     * Paints the static meter panel into the offscreen buffer: a 128 by 26 black band from top, a
     * framed power bar from x 14 to 85 at y dialogWidth with its gradient and scale, and off the
     * green a 31-pixel accuracy bar with a centre mark at x 109 and 110.
     */
    public static void drawMeterPanel(int top)
    {
        GameCanvas.offscreenGraphics.setClip(0, top, 128, 26);
        GameCanvas.offscreenGraphics.setColor(0);
        GameCanvas.offscreenGraphics.fillRect(0, top + 1, 128, 26);
        GameCanvas.offscreenGraphics.setColor(10526880);
        GameCanvas.offscreenGraphics.drawLine(14, GameCanvas.dialogWidth - 1, 85, GameCanvas.dialogWidth - 1);
        GameCanvas.offscreenGraphics.drawLine(14, GameCanvas.dialogWidth + 9 - 1, 85, GameCanvas.dialogWidth + 9 - 1);
        GameCanvas.offscreenGraphics.drawLine(14, GameCanvas.dialogWidth, 14, GameCanvas.dialogWidth + 9 - 1);
        GameCanvas.offscreenGraphics.drawLine(85, GameCanvas.dialogWidth, 85, GameCanvas.dialogWidth + 9 - 1);
        drawGradient(GameCanvas.offscreenGraphics, 15, 85);
        drawScale(GameCanvas.offscreenGraphics, 15, 85);

        if (!isOnPuttingGreen(GameCanvas.velocity))
        {
            GameCanvas.offscreenGraphics.setColor(10526880);
            GameCanvas.offscreenGraphics.drawRect(94, GameCanvas.dialogWidth - 1, 31, 9);
            drawBar(GameCanvas.offscreenGraphics, 95, 125);
            GameCanvas.offscreenGraphics.setColor(4778056);
            GameCanvas.offscreenGraphics.fillRect(109, GameCanvas.dialogWidth, 2, 8);
        }

        // isDialogOpen is set when the meter leaves state 1, so the chosen power is painted in
        // once and the flag is then cleared. fill is 70 * percent / 100 pixels. Black covers the
        // left 70 - fill pixels from x 15, so the bar grows leftward from x 85. Example: power 50
        // gives fill 35 and black over x 15 to 49.
        if (GameCanvas.isDialogOpen)
        {
            GameCanvas.isDialogOpen = !GameCanvas.isDialogOpen;
            GameCanvas.offscreenGraphics.setColor(0);
            int fill = 70 * (GameCanvas.menuHeight >> 16) / 100;
            GameCanvas.offscreenGraphics.setClip(15, GameCanvas.dialogWidth, 85 - (fill + 15), 8);
            GameCanvas.offscreenGraphics.fillRect(15, GameCanvas.dialogWidth, 85, 8);
            drawScale(GameCanvas.offscreenGraphics, 15, 85);
        }
    }

    /**
     * doorHeights packs 4-bit fields: bits 0 to 3 here, 4 to 7 in getHighNibble, 8 to 11 in
     * getMeterSkill.
     */
    private static int getDistanceSkill(int slot)
    {
        return GameCanvas.doorHeights[slot] >> 0 & 15;
    }

    /**
     * The factor comes from sfxNotes, two entries per distance-skill level, one per row. The
     * club's base value in hitboxWidth, 15 columns per row, is scaled by factor / 256. Example:
     * base 150 with factor 256 gives 150, and factor 384 gives 225.
     */
    private static int clubLaunchSpeed(int row, int column)
    {
        short factor = GameCanvas.sfxNotes[row + 2 * getDistanceSkill(GameCanvas.animTick)];
        return GameCanvas.hitboxWidth[row * 15 + column] * factor >> 8;
    }

    /**
     * Moves cursorX to the first column in the bag, then on to each later one in the bag whose
     * scaleDistance is still at least maxDistance. Expects at least one column in the bag in row
     * cursorY.
     */
    public static void selectClubForDistance(int maxDistance)
    {
        GameCanvas.cursorX = 0;

        for (; isClubNotInBag(GameCanvas.cursorY, GameCanvas.cursorX); ++GameCanvas.cursorX)
        {
        }

        // Columns out of the bag are skipped without ending the scan; the first in-bag column
        // below maxDistance ends it.
        for (int column = GameCanvas.cursorX + 1; column < 15; ++column)
        {
            if (!isClubNotInBag(GameCanvas.cursorY, column))
            {
                if (GameScreen.scaleDistance(GameCanvas.cursorY, column) < maxDistance)
                {
                    break;
                }

                GameCanvas.cursorX = column;
            }
        }
    }

    /**
     * Clears the three once-per-stage guards: hasUnlock for the computer setup and isMinimapOn for
     * the turn setup in state 1, and isHintShown for the scoring in state 4.
     */
    private static void resetFlags()
    {
        GameCanvas.hasUnlock = false;
        GameCanvas.isMinimapOn = false;
        GameCanvas.isHintShown = false;
    }

    /**
     * Leaves the hole. Unless it was the last, the next hole number goes to mapCols and
     * labelIndices[6]. Format 2 jumps from holes 1 to 6 to a random one of 7 to 12 and otherwise
     * to pointZ. Format 4 goes to the next hole whose level byte is 3. All others go to pointX +
     * 1.
     */
    private static void finishHole()
    {
        if (GameCanvas.pointX != GameCanvas.pointZ)
        {
            GameCanvas.mapCols = GameCanvas.pointX;

            if (GameCanvas.cameraZ == 2)
            {
                GameCanvas.mapCols = GameCanvas.pointX <= 6 ? GameUtils.randomRange(7, 12) : GameCanvas.pointZ;
            }
            else if (GameCanvas.cameraZ == 4)
            {
                // getLevelByte(hole) is the byte for hole number hole + 1, as elsewhere it is read
                // with pointX - 1. Example: at pointX 5 the scan starts with hole 6, and a match
                // there gives mapCols 6. If nothing matches, mapCols stays at pointX.
                for (int hole = GameCanvas.pointX; hole < 18; ++hole)
                {
                    if (GameUtils.getLevelByte(hole) == 3)
                    {
                        GameCanvas.mapCols = hole + 1;
                        break;
                    }
                }
            }
            else
            {
                ++GameCanvas.mapCols;
            }

            GameScreen.saveState();
            GameCanvas.labelIndices[6] = GameCanvas.mapCols;
        }

        GameUtils.persistGame(true);
        GameCanvas.pathCount = 7;
        GameScreen.enterNextState();
        // saveSlot -1 matches no case in updateGame, so the turn machine idles until startHole
        // sets it to 0.
        GameCanvas.saveSlot = -1;
        resetFlags();
        GameUtils.setKeyState(1);
    }

    public static int getMeterSkill(int slot)
    {
        return GameCanvas.doorHeights[slot] >> 8 & 15;
    }

    /**
     * 65520 keeps bits 4 to 15 and replaces the low nibble with value & 15. Example: 0x0123 with
     * value 6 becomes 0x0126.
     */
    private static void setDistanceSkill(int slot, int value)
    {
        GameCanvas.doorHeights[slot] = (short)(GameCanvas.doorHeights[slot] & 65520 | value & 15);
    }

    /**
     * With start set and no delay pending it arms the transition: the target is stored in
     * totalKills (nextState, or the current state + 1 when nextState is -1) and saveSlot becomes
     * 255, so updateGame polls. Otherwise it only polls. Example: arming from state 2 with delay
     * 10 moves to 3 once more than 10 frames have passed.
     */
    public static void scheduleTransition(int delay, int nextState, boolean start)
    {
        if (start && GameCanvas.saveTimestamp == 0L)
        {
            GameCanvas.saveTimestamp = delay;
            GameCanvas.loadTimestamp = GameCanvas.frameCounter;
            GameCanvas.totalKills = nextState != -1 ? nextState : GameCanvas.saveSlot + 1;
            GameCanvas.saveSlot = 255;
        }
        else if (GameCanvas.frameCounter - GameCanvas.loadTimestamp > GameCanvas.saveTimestamp)
        {
            // On completion the human gets setKeyState(0), and the stage guards are cleared before
            // the stored state is restored.
            if (isHumanGolfer(GameCanvas.animTick))
            {
                GameUtils.setKeyState(0);
            }

            resetFlags();
            GameCanvas.saveSlot = GameCanvas.totalKills;
            GameCanvas.saveTimestamp = 0L;
        }
    }

    /**
     * One loading step per call, driven by handleEvent: 0 reads the hole's six resources, 1 reads
     * map sizes, 2 loads masks and the overlay sprite, 3 marks used sprite frames, 4 parses
     * positions and waypoints, and 5 builds the minimap. Steps must run in order; step 1 needs
     * step 0's arrays and step 4 needs the songBuffer and sfxBuffer from step 0.
     */
    private static void loadHoleStep(int holeIndex, int step)
    {
        if (GameCanvas.isCursorVisible != GameCanvas.isHudVisible)
        {
            GameCanvas.isHudVisible = GameCanvas.isCursorVisible;
        }

        // Indices 18 and up wrap to the first 18. Example: 20 becomes 2.
        int hole = holeIndex >= 18 ? 0 + holeIndex % 18 : holeIndex;
        GameCanvas.mapWidth = 0;
        GameCanvas.mapHeight = 0;
        GameCanvas.isPaintPending = false;
        GameCanvas.isTutorial = false;
        // Course 0 uses frame 1 of the overlay sprite and other courses frame 0; renderMap passes
        // the same value to setCell.
        GameCanvas.musicBeat = GameCanvas.cameraY == 0 ? 1 : 0;

        switch (step)
        {
            case 0:
            {
                GameUtils.persistGame(true);

                // The hole index is remapped through cellLayouts: row cameraY for a tournament
                // (scoreTotal is variant + 1) of 9 or 18 holes with livesLeft 0, and row cameraY +
                // 2 when livesLeft is set.
                if (GameCanvas.scoreTotal != 0 && GameCanvas.livesLeft == 0 && (GameCanvas.pointZ == 18 || GameCanvas.pointZ == 9))
                {
                    hole = GameCanvas.cellLayouts[GameCanvas.cameraY][hole];
                }
                else if (GameCanvas.livesLeft != 0)
                {
                    hole = GameCanvas.cellLayouts[GameCanvas.cameraY + 2][hole >= 18 ? hole - 18 : hole];
                }

                // Each "/h" file holds nine holes of six resources. Example: hole 13 opens "/h1"
                // and reads resources 24 to 29.
                GameUtils.loadResourceFile("/h" + hole / 9);
                int resourceBase = hole % 9 * 6;
                GameCanvas.tileIndexMap = GameUtils.readResource(0 + resourceBase);
                GameCanvas.tileNibbles = GameUtils.readResource(4 + resourceBase);
                GameCanvas.songBuffer = GameUtils.readResource(1 + resourceBase);
                GameCanvas.sfxBuffer = GameUtils.readResource(2 + resourceBase);
                GameCanvas.tileSubset = GameUtils.readResource(3 + resourceBase);
                GameCanvas.tileRotations = GameUtils.readResource(5 + resourceBase);
                GameUtils.clearResources();
                break;
            }

            case 1:
                // Each map ends in a 3-byte trailer whose first two bytes are its width and height
                // in tiles. findUsedFrames skips the same three bytes.
                GameCanvas.zoomLevel = GameCanvas.tileIndexMap[GameCanvas.tileIndexMap.length - 3] & 255;
                GameCanvas.zoomMax = GameCanvas.tileIndexMap[GameCanvas.tileIndexMap.length - 2] & 255;
                GameCanvas.tileSize = GameCanvas.zoomLevel - 12;
                GameCanvas.offsetX = GameCanvas.zoomMax - 12;
                GameCanvas.zoomX = GameCanvas.tileSubset[GameCanvas.tileSubset.length - 3] & 255;
                GameCanvas.zoomY = GameCanvas.tileSubset[GameCanvas.tileSubset.length - 2] & 255;
                break;

            case 2:
                // Each resource is cleared as soon as it is parsed, and collection runs after the
                // masks are built.
                GameUtils.loadResourceFile("/m");
                GameCanvas.tileAttributes = GameUtils.readResource(2);
                GameUtils.clearResource(2);
                GameCanvas.overlaySprite = new Sprite();
                GameCanvas.overlaySprite.load(GameUtils.readResource(0), 0);
                GameCanvas.overlaySprite.setFrame(GameCanvas.musicBeat);
                GameUtils.clearResource(0);
                buildTerrainMasks();
                GameUtils.clearResources();
                System.gc();
                break;

            case 3:
                renderMap();
                break;

            case 4:
            {
                // World size in 16.16 pixels is tiles * 16. Example: 40 tiles give 640 << 16.
                // isInBounds tests positions against it.
                GameCanvas.dragStartX = GameCanvas.zoomLevel * 16 * 65536;
                GameCanvas.dragStartY = GameCanvas.zoomMax * 16 * 65536;
                // musicVolume is the read cursor into songBuffer; each readShort advances it by
                // two and each byte read by one.
                GameCanvas.musicVolume = 0;
                GameCanvas.viewBounds = new int[3];
                // Every coordinate is a little-endian short, moved to 16.16 and scaled by 16/11.
                // Example: 110 becomes 160 << 16. The order is hole, start, the origin of the
                // subset map used by getCellType, and the origin of the height grid.
                GameCanvas.viewBounds[0] = (readShort() << 16) * 16 / 11;
                GameCanvas.viewBounds[1] = (readShort() << 16) * 16 / 11;
                GameCanvas.savedPosition = new int[3];
                GameCanvas.savedPosition[0] = (readShort() << 16) * 16 / 11;
                GameCanvas.savedPosition[1] = (readShort() << 16) * 16 / 11;
                GameCanvas.dragOriginX = (readShort() << 16) * 16 / 11;
                GameCanvas.dragOriginY = (readShort() << 16) * 16 / 11;
                // touchX and touchY stay in whole pixels, as groundNormalAt subtracts them from
                // pixel positions.
                GameCanvas.touchX = readShort() * 16 / 11;
                GameCanvas.touchY = readShort() * 16 / 11;
                // These are single signed bytes. Their product sizes recordTiles, and
                // touchHoldTime is the row width groundNormalAt uses.
                GameCanvas.touchHoldTime = GameCanvas.songBuffer[GameCanvas.musicVolume++];
                GameCanvas.touchCount = GameCanvas.songBuffer[GameCanvas.musicVolume++];
                int waypointCount = GameCanvas.songBuffer[GameCanvas.musicVolume++] & 255;
                GameCanvas.levelRows = new int[waypointCount][];

                for (int waypoint = 0; waypoint < waypointCount; ++waypoint)
                {
                    GameCanvas.levelRows[waypoint] = new int[3];
                    GameCanvas.levelRows[waypoint][0] = (readShort() << 16) * 16 / 11;
                    GameCanvas.levelRows[waypoint][1] = (readShort() << 16) * 16 / 11;
                    GameCanvas.levelRows[waypoint][2] = 0;
                }

                // viewBounds is copied into waypoint 0 over what was read, so chooseClubAndAim's
                // first waypoint is viewBounds.
                GameCanvas.copyVector(GameCanvas.levelRows[0], GameCanvas.viewBounds);
                // Path nodes take four coordinates each, stored at node * 4.
                GameCanvas.pathLength = GameCanvas.songBuffer[GameCanvas.musicVolume++] & 255;

                for (int node = 0; node < GameCanvas.pathLength; ++node)
                {
                    GameCanvas.pathNodes[(node << 2) + 0] = (readShort() << 16) * 16 / 11;
                    GameCanvas.pathNodes[(node << 2) + 1] = (readShort() << 16) * 16 / 11;
                    GameCanvas.pathNodes[(node << 2) + 2] = (readShort() << 16) * 16 / 11;
                    GameCanvas.pathNodes[(node << 2) + 3] = (readShort() << 16) * 16 / 11;
                }

                // The grid has touchHoldTime * touchCount cells, each 255 minus the height byte.
                // Cells past the end of sfxBuffer stay 0.
                GameCanvas.recordTiles = new short[GameCanvas.touchHoldTime * GameCanvas.touchCount];

                for (int tile = 0; tile < GameCanvas.recordTiles.length; ++tile)
                {
                    if (tile < GameCanvas.sfxBuffer.length)
                    {
                        GameCanvas.recordTiles[tile] = (short)(255 - (GameCanvas.sfxBuffer[tile] & 255));
                    }
                }

                // Both buffers are fully parsed, so they are dropped before collection.
                GameCanvas.sfxBuffer = null;
                GameCanvas.songBuffer = null;
                System.gc();
                break;
            }

            case 5:
                GameCanvas.buildMinimap();
                break;

            default:
                break;
        }
    }

    /**
     * Half the Euclidean distance, in the inputs' units. The squares are taken in long, as squared
     * 16.16 values exceed the int range.
     */
    public static final int distanceBetween(int[] first, int[] second)
    {
        long dx = first[0] - second[0];
        long dy = first[1] - second[1];
        long distanceSq = dx * dx + dy * dy;
        return (int)(GameUtils.sqrt(distanceSq) >> 1);
    }

    /**
     * Within 3 of viewBounds, a player not yet done is either finished or starts the isDragging
     * sequence. It is finished when it is a CPU golfer and isHudVisible is false: placed on
     * viewBounds, marked done and counted once more.
     */
    private static void checkTapIn()
    {
        // The flag is cleared on every call, so it stays true only while the latest check started
        // a tap-in.
        GameCanvas.isDragging = false;

        if ((GameCanvas.portalCoords[GameCanvas.animTick] & 0xf0000000) == 0)
        {
            int distance = GameScreen.getDistance(GameCanvas.acceleration, GameCanvas.viewBounds);

            if (distance <= 3)
            {
                if (isCpuGolfer(GameCanvas.animTick) && !GameCanvas.isHudVisible)
                {
                    GameCanvas.copyVector(GameCanvas.acceleration, GameCanvas.viewBounds);
                    GameCanvas.portalCoords[GameCanvas.animTick] |= 0xf0000000;
                    ++GameCanvas.currentAnim;
                }
                else
                {
                    GameCanvas.isDragging = true;
                    GameCanvas.needsRepaint = true;
                    GameCanvas.scrollOffset = 0;
                    GameCanvas.focusIndex = GameCanvas.cursorX;
                    GameCanvas.isNavigating = false;
                    GameScreen.setFollowMode(true);
                    GameScreen.centerCameraOn(GameCanvas.acceleration);
                }
            }
        }
    }

    private static short readShort()
    {
        // Little-endian: the first byte is the low byte. Example: bytes 0x34, 0x12 give 0x1234,
        // and 0xFF, 0xFF give -1 after the cast to short.
        return (short)((GameCanvas.songBuffer[GameCanvas.musicVolume++] & 255) + ((GameCanvas.songBuffer[GameCanvas.musicVolume++] & 255) << 8));
    }

    /**
     * Paints the moving parts of the meter into currentGraphics each frame, over the panel from
     * drawMeterPanel. State 1 blacks out the left 70 - fill pixels of the power bar as the panel
     * does, then draws a white bar at x 85 minus the fill for menuWidth, menuScroll - menuPage
     * pixels wide. Example: menuWidth 100 << 16 puts it at x 15.
     */
    public static void drawMeter()
    {
        switch (GameCanvas.hudWidth)
        {
            case 1:
            {
                GameCanvas.currentGraphics.setColor(0);
                int fill = 70 * (GameCanvas.menuHeight >> 16) / 100;
                GameCanvas.currentGraphics.setClip(15, GameCanvas.dialogWidth, 85 - (fill + 15), 8);
                GameCanvas.currentGraphics.fillRect(15, GameCanvas.dialogWidth, 85, 8);
                // The clip is restored to the whole 128 by 128 screen before drawing outside the
                // blacked-out part.
                GameCanvas.currentGraphics.setClip(0, 0, 128, 128);
                GameCanvas.currentGraphics.setColor(16777215);
                fill = 70 * (GameCanvas.menuWidth >> 16) / 100;
                GameCanvas.currentGraphics.fillRect(85 - (fill + 15) + 15, GameCanvas.dialogWidth, GameCanvas.menuScroll - GameCanvas.menuPage, 8);
                drawScale(GameCanvas.currentGraphics, 15, 85);
                break;
            }

            case 4:
            {
                int markerX = 15 + GameCanvas.menuCursor * 1 + 95;

                if (markerX < 94)
                {
                    markerX = 94;
                }
                else if (markerX > 126)
                {
                    markerX = 126;
                }

                // Frame 55 of sprite sheet 2 is drawn at y 108, its left edge 2 pixels left of
                // markerX.
                GameCanvas.sprites[2].draw(GameCanvas.currentGraphics, 55, markerX - 2, 108);
                break;
            }

            default:
                break;
        }
    }

    /**
     * Only the low 28 bits are compared, so a human marked done is still a human.
     */
    public static boolean isHumanGolfer(int slot)
    {
        return (GameCanvas.portalCoords[slot] & 268435455) == 0;
    }

    /**
     * The same curve on maxRange in 16.16; off row 1 the fraction is dropped before the shift.
     */
    private static int fixedDistanceAtPower(int row, int column, int percent)
    {
        // Example: maxRange 200 at 50 percent gives 100 << 16 on row 1, and 200 * 2500 / 10000 =
        // 50, then 50 << 16, on other rows.
        return row == 1 ? (maxRange(row, column) << 16) * percent / 100 : (maxRange(row, column) * percent * percent / 10000) << 16;
    }

    /**
     * Positions outside the world rectangle count as terrain 6, the kind simulateShot scores as 2
     * and chooseClubAndAim steers away from.
     */
    public static int getTerrainAt(int[] position)
    {
        if (!isInBounds(position))
        {
            return 6;
        }
        else
        {
            return GameCanvas.getTileAt(position[0] >> 16, position[1] >> 16);
        }
    }

    /**
     * Marks each sprite frame named by either map. The last three bytes of each map are its
     * trailer and 255 marks an empty cell, so neither is counted.
     */
    private static byte[] findUsedFrames(Sprite sprite, byte[] firstMap, byte[] secondMap)
    {
        byte[] used = new byte[sprite.frameCount];

        for (int index = 0; index < firstMap.length - 3; ++index)
        {
            int tile = firstMap[index] & 255;

            if (tile != 255)
            {
                used[tile] = 1;
            }
        }

        for (int index = 0; index < secondMap.length - 3; ++index)
        {
            int tile = secondMap[index] & 255;

            if (tile != 255)
            {
                used[tile] = 1;
            }
        }

        return used;
    }

    /**
     * Advances a rolling ball by one step. colorB is the position, colorR the velocity and
     * colorAlpha the ground normal. Velocity picks up the slope part of gravity and loses friction
     * from hitboxRight (7 terrain columns per row), and the step is taken with the 6553 factor,
     * about 0.1 in 16.16.
     */
    private static void stepPhysics(int row, int terrain)
    {
        boolean inBunker = getTerrainAt(GameCanvas.colorB) == 3;
        int normalSpeed = GameUtils.dotProduct(GameCanvas.colorR, GameCanvas.colorAlpha);
        // centerPoint becomes colorR plus its projection on the normal; friction is later taken in
        // proportion to it.
        GameCanvas.copyVector(GameCanvas.centerPoint, GameCanvas.colorR);
        GameCanvas.copyVector(GameCanvas.minBounds, GameCanvas.colorAlpha);
        GameUtils.scaleVector(GameCanvas.minBounds, normalSpeed);
        GameUtils.addVector(GameCanvas.centerPoint, GameCanvas.minBounds);
        // The vertical constant is the gravity that gravityNormal projects below.
        GameUtils.setVector3(GameCanvas.colorTint, 0, 0, -2108555);

        // Off terrain 3 the normal part of gravity is removed, leaving only the pull along the
        // slope; on terrain 3 the full vertical value stays.
        if (!inBunker)
        {
            int gravityNormal = GameUtils.dotProduct(GameCanvas.colorTint, GameCanvas.colorAlpha);
            GameCanvas.copyVector(GameCanvas.minBounds, GameCanvas.colorAlpha);
            GameUtils.scaleVector(GameCanvas.minBounds, gravityNormal);
            GameUtils.subtractVector(GameCanvas.colorTint, GameCanvas.minBounds);
        }

        // partCount counts down on every call. The partPos nudge therefore applies only within 20
        // steps of startRolling, and only off the world and off terrain 3.
        if (GameCanvas.partCount-- > 0 && !GameScreen.isPointInWorld(GameCanvas.colorB) && !inBunker)
        {
            GameUtils.addVector(GameCanvas.colorTint, GameCanvas.partPos);
        }

        int friction = GameCanvas.hitboxRight[row * 7 + terrain];

        // After a contact counted by resolveCupContact, with selectedSlot 1, friction is eight
        // times stronger.
        if (GameCanvas.selectedSlot == 1 && GameCanvas.resumeLimit >= 1)
        {
            friction <<= 3;
        }

        GameUtils.scaleVector(GameCanvas.centerPoint, friction);
        GameUtils.subtractVector(GameCanvas.colorTint, GameCanvas.centerPoint);
        long previousX = GameCanvas.colorR[0];
        long previousY = GameCanvas.colorR[1];
        GameUtils.scaleVector(GameCanvas.colorTint, 6553);
        // Only the sign of the stopping quotient matters. The lengths are never negative, so it is
        // negative exactly when colorR points against colorG, the launch direction. An earlier
        // true term keeps the ball moving, and isNearHole may steer colorR as a side effect.
        GameUtils.addVector(GameCanvas.colorR, GameCanvas.colorTint);

        // the ball stops when rolling has reversed its direction
        if (GameCanvas.selectedSlot != 0 || GameCanvas.spawnDelay == 2 || isNearHole(GameCanvas.colorB, GameCanvas.colorR) || GameCanvas.spawnCount != 0 || GameUtils.fixedDivide(GameUtils.fixedMultiply(GameUtils.vectorLength(GameCanvas.colorR), GameUtils.vectorLength(GameCanvas.colorG)), GameUtils.dotProduct(GameCanvas.colorR, GameCanvas.colorG)) >> 4 >= 0)
        {
            // The position moves by the average of the old and new velocity, times the same 6553
            // factor.
            int averageX = (int)((GameCanvas.colorR[0] + previousX) / 2L);
            int averageY = (int)((GameCanvas.colorR[1] + previousY) / 2L);
            GameCanvas.colorB[0] += GameUtils.fixedMultiply(averageX, 6553);
            GameCanvas.colorB[1] += GameUtils.fixedMultiply(averageY, 6553);
        }
        else
        {
            // A stopped ball keeps its position with all velocity zeroed, and the loop in
            // simulateShot then ends on low speed.
            GameUtils.setVector3(GameCanvas.colorR, 0, 0, 0);
        }
    }

    /**
     * Draws ten ticks over the bar at y dialogWidth - 1, step = (right - left) / 10. Ticks 5 and
     * 10 are 5 pixels tall and the rest 3. Labels read 100% at tick 1, 50% at tick 5 and 0% at
     * tick 10. Example: 15 to 85 gives step 7 and ticks from x 22 to 85.
     */
    public static void drawScale(Graphics g, int left, int right)
    {
        int step = (right - left) * 10 / 100;
        g.setColor(10526880);

        for (int tick = 1; tick <= 10; ++tick)
        {
            if (tick % 5 == 0)
            {
                g.fillRect(left + tick * step, GameCanvas.dialogWidth - 1, 1, 5);
            }
            else
            {
                g.fillRect(left + tick * step, GameCanvas.dialogWidth - 1, 1, 3);
            }

            if (tick == 1 || tick % 5 == 0)
            {
                // The 50% label is moved 5 pixels right, and every label starts 3 pixels left of
                // its tick.
                GameCanvas.textSprite.drawText(g, (tick == 1 ? 100 : tick == 5 ? 50 : 0) + "%", (tick == 5 ? left + 5 : left) + tick * step - 3, GameCanvas.dialogWidth - 3, 33);
            }
        }
    }

    /**
     * Full Euclidean distance in the inputs' units, computed in long like distanceBetween but not
     * halved.
     */
    public static final long worldDistance(int[] first, int[] second)
    {
        long dx = first[0] - second[0];
        long dy = first[1] - second[1];
        long distanceSq = dx * dx + dy * dy;
        return GameUtils.sqrt(distanceSq);
    }

    /**
     * Appends a copy of point to chunkCache at index frameRate and ignores points once the array
     * is full. For points in the world, recordCapacity holds the start index of the current run of
     * in-world points, recordDelay its length, and recordSpeed the latest in-world index, with 0
     * replaced by -1. Example: point 0 outside and points 1 to 3 inside give capacity 1, delay 3
     * and speed 3.
     */
    private static void recordPoint(int[] point)
    {
        if (GameCanvas.frameRate >= GameCanvas.chunkCache.length)
        {
            return;
        }

        // Each entry gets its own array, so later changes to colorB never alter recorded points.
        GameCanvas.chunkCache[GameCanvas.frameRate] = new int[3];
        GameCanvas.copyVector(GameCanvas.chunkCache[GameCanvas.frameRate], point);

        if (GameScreen.isPointInWorld(point))
        {
            if (GameCanvas.frameRate > 0 && !GameScreen.isPointInWorld(GameCanvas.chunkCache[GameCanvas.frameRate - 1]))
            {
                GameCanvas.recordDelay = 0;
            }

            if (GameCanvas.recordDelay == 0)
            {
                GameCanvas.recordCapacity = GameCanvas.frameRate;
            }

            ++GameCanvas.recordDelay;
            GameCanvas.recordSpeed = GameCanvas.frameRate;

            if (GameCanvas.recordSpeed == 0)
            {
                GameCanvas.recordSpeed = -1;
            }
        }

        ++GameCanvas.frameRate;
    }

    /**
     * Points the horizontal velocity straight at viewBounds and keeps its speed; both lengths use
     * 8 fraction bits. The vertical part is left alone. If the new horizontal speed is under 1.0
     * (65536), each part gains 170393 / 65536, about 2.6 times itself, so the speed becomes about
     * 3.6 times larger.
     */
    private static void steerTowardHole(int[] position, int[] velocity)
    {
        long dx = GameCanvas.viewBounds[0] - position[0] >> 8;
        long dy = GameCanvas.viewBounds[1] - position[1] >> 8;
        long distance = GameUtils.approxSqrt(dx * dx + dy * dy);
        long velocityX = velocity[0] >> 8;
        long velocityY = velocity[1] >> 8;
        long speed = GameUtils.approxSqrt(velocityX * velocityX + velocityY * velocityY);
        velocity[0] = (int)(dx * speed / distance) << 8;
        velocity[1] = (int)(dy * speed / distance) << 8;
        GameUtils.setVector3(GameCanvas.centerPoint, velocity[0], velocity[1], 0);

        if (GameUtils.vectorLength(GameCanvas.centerPoint) < 65536)
        {
            velocity[0] += GameUtils.fixedMultiply(velocity[0], 170393);
            velocity[1] += GameUtils.fixedMultiply(velocity[1], 170393);
        }
    }

    /**
     * Half-open rectangle: 0 is inside, and dragStartX or dragStartY is outside.
     */
    private static boolean isInBounds(int[] position)
    {
        if (position[0] >= 0 && position[1] >= 0 && position[0] < GameCanvas.dragStartX && position[1] < GameCanvas.dragStartY)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Ten segments, each (right - left) / 10 pixels wide. The green channel of the base colour
     * drops by 50 per segment up to the middle and climbs back after it, so segments 4 and 5
     * match, as do 0 and 9.
     */
    private static void drawBar(Graphics g, int left, int right)
    {
        int step = (right - left) / 10;
        int shade = 0;

        for (int segment = 0; segment <= 9; ++segment)
        {
            if (segment == 5)
            {
                shade = segment;
            }

            if (segment >= 5)
            {
                --shade;
                g.setColor(16316283 + (shade * 0 << 16) + (shade * -50 << 8));
            }
            else
            {
                g.setColor(16316283 + (segment * 0 << 16) + (segment * -50 << 8));
            }

            g.fillRect(left + segment * step, GameCanvas.dialogWidth, step, 8);
        }
    }

    /**
     * The whole word is compared. With the top four bits set the value is negative, so a player
     * done with the hole is never a CPU golfer.
     */
    public static boolean isCpuGolfer(int slot)
    {
        return GameCanvas.portalCoords[slot] >= 1 && GameCanvas.portalCoords[slot] <= 6;
    }

    /**
     * Clears the done bits, then sets the skill word: a human takes the low 16 bits of musicPos,
     * which updateHoleEndSequence raises, and a computer of kind c takes musicNotes[cursorIndex *
     * 6 + c - 1], six kinds per difficulty. Kind 7 keeps its old word. The per-hole count in
     * doorStates restarts at 0.
     */
    public static void resetSlot(int slot)
    {
        GameCanvas.portalCoords[slot] &= 268435455;
        int character = GameCanvas.portalCoords[slot];

        if (character == 0)
        {
            GameCanvas.doorHeights[slot] = (short)GameCanvas.musicPos;
        }
        else if (character != 7)
        {
            GameCanvas.doorHeights[slot] = GameCanvas.musicNotes[GameCanvas.cursorIndex * 6 + (character - 1)];
        }

        GameCanvas.fadeLevel = 0;
        GameCanvas.doorStates[slot] = 0;
    }

    /**
     * Terrain at pixel (x, y) in the subset map placed at dragOrigin, or -1 outside it. Each pixel
     * maps to two mask pixels, so a subset cell covers 8 pixels. Tiles with attribute bit 7 return
     * 1. Otherwise the tile's mask bit, after its flip, picks the low or the high nibble of the
     * attribute byte.
     */
    public static int getCellType(int x, int y)
    {
        int localX = x - (GameCanvas.dragOriginX >> 16);
        int localY = y - (GameCanvas.dragOriginY >> 16);

        if (localX >= 0 && localY >= 0 && localX < (GameCanvas.zoomX >> 1) * 16 && localY < (GameCanvas.zoomY >> 1) * 16)
        {
            int scaledX = localX << 1;
            int scaledY = localY << 1;
            int cell = (scaledX >> 4) + (scaledY >> 4) * GameCanvas.zoomX;
            int tile = GameCanvas.tileSubset[cell] & 255;

            if ((GameCanvas.tileAttributes[tile] & 128) != 0)
            {
                return 1;
            }

            int pixelX = scaledX & 15;
            int pixelY = scaledY & 15;
            // Flip flags take 2 bits per cell, four cells per byte, with the first cell in the top
            // bits. Example: cell 5 reads byte 1 shifted right by 4. Bit 0 mirrors horizontally
            // and bit 1 vertically.
            int flip = GameCanvas.tileRotations[cell >> 2] >> 6 - ((cell & 3) << 1) & 3;

            if ((flip & 1) != 0)
            {
                pixelX = 16 - pixelX - 1;
            }

            if ((flip & 2) != 0)
            {
                pixelY = 16 - pixelY - 1;
            }

            // the tile mask picks the low or the high terrain nibble
            if ((GameCanvas.tileAtlas[(tile << 4) + pixelY] & 32768 >> pixelX) == 0)
            {
                return GameCanvas.tileAttributes[tile] & 15;
            }

            return (GameCanvas.tileAttributes[tile] & 240) >> 4;
        }

        return -1;
    }

    public static int getHighNibble(int slot)
    {
        return GameCanvas.doorHeights[slot] >> 4 & 15;
    }

    /**
     * Event 0 drops level data, and 1 to 8 run loadHoleStep steps 0 to 7. Event 9 builds the shade
     * map and 10 resets both players and starts the hole. Events 11 to 16 call runMoveStep until
     * it returns true, after which isLocked blocks them until event 10.
     */
    public static void handleEvent(int event)
    {
        switch (event)
        {
            // Drops the level and text data so collection can reclaim it, then createBuffer runs
            // before the collection request.
            case 0:
                GameCanvas.requestSoundStop();
                GameCanvas.isDragging = false;
                GameCanvas.tileIndexMap = null;
                GameCanvas.tileSubset = null;
                GameCanvas.tileAtlas = null;
                GameCanvas.tileAttributes = null;
                GameCanvas.overlaySprite = null;
                GameCanvas.recordTiles = null;
                GameCanvas.zoneBounds = null;
                GameCanvas.recordBuffer = null;

                for (int index = 0; index < GameCanvas.paletteCache.length; ++index)
                {
                    GameCanvas.paletteCache[index] = null;
                }

                GameCanvas.glyphWidths = null;
                GameCanvas.statusText = null;
                GameCanvas.textBuffer = null;
                GameCanvas.promptText = null;

                for (int index = 0; index < 8; ++index)
                {
                    GameCanvas.itemNames[index] = null;
                }

                GameCanvas.itemDescriptions = null;
                GameScreen.createBuffer();
                System.gc();
                return;

            case 9:
                GameScreen.buildShadeMap();
                return;

            case 10:
                // Each slot gets its skill word from resetSlot first; its low nibble then picks
                // the range tables that maxRange and planningRange read.
                for (int slot = 0; slot < 2; ++slot)
                {
                    resetSlot(slot);
                    int level = getDistanceSkill(slot);
                    GameCanvas.npcFrames[slot] = GameCanvas.enemySprites[level];
                    GameCanvas.npcSprites[slot] = GameCanvas.enemyFrames[level];
                }

                // startHole zeroes acceleration, so the start position is copied after it.
                startHole(false);
                // Slot 1 takes the first turn, because startHole leaves isLoaded false and the
                // first pass through state 1 of updateGame skips the player switch.
                GameCanvas.animTick = 1;
                GameCanvas.copyVector(GameCanvas.acceleration, GameCanvas.savedPosition);
                GameCanvas.paletteCache = new int[100][];
                GameCanvas.paletteIndex = 0;
                GameCanvas.paletteSize = 0;
                GameCanvas.isLocked = false;
                return;

            case 17:
                ++GameCanvas.hitCount;
                GameCanvas.pathCount = 0;
                GameUtils.setPhase(7);
                // The message joins the course name string (43 + cameraY), string 148 and the hole
                // number.
                GameCanvas.errorMessage = GameUtils.getString(43 + GameCanvas.cameraY) + "\n" + GameUtils.getString(148) + " " + GameCanvas.pointX;
                // The entry takes 94 when the opponent is a computer and the mode is not 5, and
                // 16383 otherwise.
                GameCanvas.spriteCodes[GameCanvas.imageBytes[16] + 4] = (short)((GameCanvas.portalCoords[1] & 268435455) != 0 && GameCanvas.cameraX != 5 ? 94 : 16383);
                break;

            default:
                if (event >= 11 && event < 17)
                {
                    if (GameCanvas.isLocked)
                    {
                        return;
                    }

                    if (GameScreen.runMoveStep())
                    {
                        GameCanvas.isLocked = true;
                        return;
                    }

                    // stateTimer 16 is lowered to 15 after a step that was not final.
                    if (GameCanvas.stateTimer == 16)
                    {
                        --GameCanvas.stateTimer;
                        return;
                    }

                    break;
                }

                // Events 9, 10 and 11 to 17 are handled above, so past 8 only unknown events reach
                // this test and return.
                if (event >= 1)
                {
                    if (event > 8)
                    {
                        return;
                    }

                    // Holes run on from 18 per course. Example: course 1, hole 4 gives 21, which
                    // loadHoleStep wraps to 3 before its remap. Course 2 takes its order from
                    // chunkC.
                    int holeIndex = GameCanvas.cameraY * 18 + GameCanvas.pointX - 1;

                    if (GameCanvas.cameraY == 2)
                    {
                        holeIndex = GameCanvas.chunkC[GameCanvas.pointX - 1];
                    }

                    loadHoleStep(holeIndex, event - 1);
                    return;
                }

                break;
        }
    }

    /**
     * Writes the ground normal at a 16.16 position. Green tiles read zoneBounds, three ints per
     * 8-pixel cell, from the grid at touchX and touchY with touchHoldTime cells per row. Tiles
     * with attribute bit 7 read a slope entry. Every other case copies scaleTable, the normal
     * simulateShot uses when ignoring terrain.
     */
    private static void groundNormalAt(int[] normal, int worldX, int worldY)
    {
        int pixelX = worldX >> 16;
        int pixelY = worldY >> 16;
        int tileX = pixelX >> 4;
        int tileY = pixelY >> 4;
        int tileIndex = tileX + tileY * GameCanvas.zoomLevel;

        if (pixelX >= 0 && pixelY >= 0 && tileX < GameCanvas.zoomLevel && tileY < GameCanvas.zoomMax)
        {
            if (GameCanvas.getTileAt(pixelX, pixelY) == 2)
            {
                // Example: pixel (touchX + 17, touchY + 9) in a grid 10 cells wide gives (2 + 1 *
                // 10) * 3 = 36. A cell outside the grid falls back to scaleTable.
                int zoneIndex = ((pixelX - GameCanvas.touchX) / 8 + (pixelY - GameCanvas.touchY) / 8 * GameCanvas.touchHoldTime) * 3;

                if (zoneIndex >= 0 && zoneIndex < GameCanvas.zoneBounds.length)
                {
                    GameUtils.setVector3(normal, GameUtils.fixedMultiply(GameCanvas.zoneBounds[zoneIndex + 0], 0), GameUtils.fixedMultiply(GameCanvas.zoneBounds[zoneIndex + 1], 0), GameCanvas.zoneBounds[zoneIndex + 2]);
                    GameUtils.normalizeVector(normal);
                    return;
                }
            }
            else
            {
                int tile = GameCanvas.tileIndexMap[tileIndex] & 255;

                if ((GameCanvas.tileAttributes[tile] & 128) != 0)
                {
                    // Each slope code has two entries; a non-zero 2-bit value for this tile in
                    // tileNibbles picks the second. tileFlags then maps it to a row of three in
                    // tileGraphics.
                    int slopeIndex = (GameCanvas.tileAttributes[tile] & 127) << 1;

                    if ((GameCanvas.tileNibbles[tileIndex >> 2] >> 6 - ((tileIndex & 3) << 1) & 3) != 0)
                    {
                        ++slopeIndex;
                    }

                    int graphicsIndex = GameCanvas.tileFlags[slopeIndex] * 3;
                    GameUtils.setVector3(normal, GameCanvas.tileGraphics[graphicsIndex], GameCanvas.tileGraphics[graphicsIndex + 1], GameCanvas.tileGraphics[graphicsIndex + 2]);
                    GameUtils.normalizeVector(normal);
                    return;
                }
            }
        }

        GameCanvas.copyVector(normal, GameCanvas.scaleTable);
    }

    /**
     * Binary search over percent 0 to 100 for the value target, through plannedDistanceAtPower
     * or, when shifted, fixedDistanceAtPower. Returns -1 once target leaves the bracketing values.
     * Otherwise it returns the exact match or the upper bound it converges to, so inexact targets
     * round up.
     * Example: row 1, value 200, target 101 ends at 51, giving 102.
     */
    public static int powerForDistance(int target, boolean shifted)
    {
        int lowValue = 0;
        // The upper bracket starts at the value for 100 percent, the full range for both curves.
        int highValue = shifted ? maxRange(GameCanvas.cursorY, GameCanvas.cursorX) << 16 : planningRange(GameCanvas.cursorY, GameCanvas.cursorX);
        int low = 0;
        int high = 100;

        // binary search for the percentage that yields the target value
        while (low < high)
        {
            if (target < lowValue || target > highValue)
            {
                return -1;
            }

            int middle = low + high >> 1;
            int value = shifted ? fixedDistanceAtPower(GameCanvas.cursorY, GameCanvas.cursorX, middle) : plannedDistanceAtPower(GameCanvas.cursorY, GameCanvas.cursorX, middle);

            // When the bracket has narrowed to neighbouring percents, middle equals low and the
            // upper percent is returned.
            if (low == middle || high == middle)
            {
                return high;
            }

            if (value == target)
            {
                return middle;
            }

            if (value < target)
            {
                lowValue = value;
                low = middle;
            }
            else
            {
                highValue = value;
                high = middle;
            }
        }

        return high;
    }

    /**
     * Tile kind 2 under the position counts as green, the same test groundNormalAt uses for green
     * slopes.
     */
    public static boolean isOnPuttingGreen(int[] position)
    {
        return GameCanvas.getTileAt(position[0] >> 16, position[1] >> 16) == 2;
    }

    /**
     * Prepares a hole after loading: the position and aim state are reset, chooseClubAndAim sets
     * the first aim and the camera is centred on it, a random wind is drawn, and saveSlot 0 starts
     * updateGame's state machine. fullReset also resets the path state and input and requests
     * phase 6.
     */
    public static void startHole(boolean fullReset)
    {
        GameCanvas.isSaving = false;
        GameCanvas.paletteSize = 0;
        // Only x and y are zeroed; handleEvent 10 then copies the start position into
        // acceleration.
        GameCanvas.acceleration[1] = 0;
        GameCanvas.acceleration[0] = 0;
        GameCanvas.initMapState();
        GameCanvas.cursorX = 0;
        GameCanvas.cursorY = 0;
        GameCanvas.scratchA = new int[3];
        GameCanvas.cameraPos = new int[3];
        chooseClubAndAim();
        GameScreen.centerCameraOn(GameCanvas.scratchA);
        GameCanvas.hudX = 0;

        // hudX is the wind strength, in whole units for the applyWind vector in simulateShot.
        // Holes 1 to 3 of course 0 get 0 on hole 1 and 1 on holes 2 and 3. Elsewhere the
        // difficulty in cursorIndex sets the range: 0 to 3, 0 to 6, or 3 to 9.
        if (GameCanvas.cameraY == 0 && GameCanvas.pointX <= 3)
        {
            if (GameCanvas.pointX != 1)
            {
                GameCanvas.hudX = 1;
            }
        }
        else
        {
            int minimum;
            int maximum;

            switch (GameCanvas.cursorIndex)
            {
                case 0:
                    minimum = 0;
                    maximum = 3;
                    break;

                case 1:
                    minimum = 0;
                    maximum = 6;
                    break;

                default:
                    minimum = 3;
                    maximum = 9;
                    break;
            }

            GameCanvas.hudX = GameUtils.randomRange(minimum, maximum);
        }

        // The wind angle is a multiple of 45 degrees, used by rotateVector in simulateShot.
        GameCanvas.hudY = 45 * GameUtils.randomBelow(8);
        resetFlags();
        // The hold and transition fields are cleared so no pending state 254 or 255 carries over
        // into the new hole.
        GameCanvas.saveSlot = 0;
        GameCanvas.saveTimestamp = 0L;
        GameCanvas.hasCheckpoint = false;
        GameCanvas.loadTimestamp = 0L;
        GameCanvas.totalKills = 0;
        GameCanvas.seed = 0;
        GameCanvas.seedStep = 0;
        GameCanvas.isDragging = false;
        GameCanvas.screenIndex = 0;

        if (fullReset)
        {
            GameCanvas.pathCount = 0;
            GameScreen.setFollowMode(false);
            GameCanvas.isTextEditing = false;

            if (GameCanvas.cameraY == 0)
            {
            }

            GameCanvas.requestSound(1);
            GameUtils.setPhase(6);
            GameUtils.setKeyState(10);
            GameCanvas.needsRepaint = true;
            GameCanvas.needsPaint = true;
        }

        GameCanvas.isLoaded = false;
        GameCanvas.paletteSize = 0;
        // minimapRevision is set to 2 + minimapWidth for each new hole.
        GameCanvas.minimapRevision = 2 + GameCanvas.minimapWidth;
    }

    /**
     * Stores the hole's result at index pointX - 1 from keyHeldCode and keyHeldDir, each a count
     * minus the hole's level byte. Format 0 gives one point to the lower count, format 1 keeps the
     * values as they are, and format 2 awards 8, 5, 2 or 0 points.
     */
    private static void updateScore()
    {
        int hole = GameCanvas.pointX;

        switch (GameCanvas.targetX)
        {
            case 0:
            {
                // A positive difference means the second player's count was lower, so the second
                // player takes the point.
                int difference = GameCanvas.keyHeldCode - GameCanvas.keyHeldDir;

                if (difference == 0)
                {
                    GameCanvas.weightsA[hole - 1] = 0;
                    GameCanvas.weightsB[hole - 1] = 0;
                }

                if (difference > 0)
                {
                    GameCanvas.weightsA[hole - 1] = 0;
                    GameCanvas.weightsB[hole - 1] = 1;
                }

                if (difference < 0)
                {
                    GameCanvas.weightsA[hole - 1] = 1;
                    GameCanvas.weightsB[hole - 1] = 0;
                }

                endRoundIfDecided();
                break;
            }

            case 1:
                GameCanvas.weightsA[hole - 1] = GameCanvas.keyHeldCode;
                GameCanvas.weightsB[hole - 1] = GameCanvas.keyHeldDir;
                break;

            case 2:
                // Level byte plus keyHeldCode is the count, so a count of 1, or anything 3 or more
                // under the level byte, earns 8. Example: level byte 4 and keyHeldCode -1 earn 2.
                if (GameUtils.getLevelByte(GameCanvas.pointX - 1) + GameCanvas.keyHeldCode == 1 || GameCanvas.keyHeldCode < -2)
                {
                    GameCanvas.weightsA[hole - 1] = 8;
                }
                else if (GameCanvas.keyHeldCode == -2)
                {
                    GameCanvas.weightsA[hole - 1] = 5;
                }
                else if (GameCanvas.keyHeldCode == -1)
                {
                    GameCanvas.weightsA[hole - 1] = 2;
                }
                else
                {
                    GameCanvas.weightsA[hole - 1] = 0;
                }

                if (GameUtils.getLevelByte(GameCanvas.pointX - 1) + GameCanvas.keyHeldDir == 1 || GameCanvas.keyHeldDir < -2)
                {
                    GameCanvas.weightsB[hole - 1] = 8;
                }
                else if (GameCanvas.keyHeldDir == -2)
                {
                    GameCanvas.weightsB[hole - 1] = 5;
                }
                else if (GameCanvas.keyHeldDir == -1)
                {
                    GameCanvas.weightsB[hole - 1] = 2;
                }
                else
                {
                    GameCanvas.weightsB[hole - 1] = 0;
                }

                endRoundIfDecided();
                break;

            default:
                break;
        }
    }

    /**
     * Draws a segment with Bresenham stepping along its longer axis: each step draws a
     * perpendicular line thickness + 1 pixels long, offset by thickness / 2. The endpoint column
     * or row is not drawn, and a zero-length segment draws nothing. Example: (0,0) to (4,2) with
     * thickness 2 draws columns 0 to 3, the spans starting at y -1, -1, 0 and 0.
     */
    public static void drawThickLine(int startX, int startY, int endX, int endY, int thickness)
    {
        int deltaX = endX - startX;
        int deltaY = endY - startY;

        if (deltaX != 0 || deltaY != 0)
        {
            int stepX = 1;
            int stepY = 1;

            if (deltaX < 0)
            {
                stepX = -1;
                deltaX = -deltaX;
            }

            if (deltaY < 0)
            {
                stepY = -1;
                deltaY = -deltaY;
            }

            if (deltaY < deltaX)
            {
                int x = startX;
                int y = startY - (thickness >> 1);
                int error = 0;
                int errorStep = deltaX << 1;
                int errorIncrement = deltaY << 1;

                while (x != endX)
                {
                    GameCanvas.currentGraphics.drawLine(x, y, x, y + thickness);
                    x += stepX;
                    error += errorIncrement;

                    // error collects twice the minor delta per step; once it passes the major
                    // delta, the minor coordinate steps and twice the major delta is taken off.
                    if (error > deltaX)
                    {
                        y += stepY;
                        error -= errorStep;
                    }
                }
            }
            else
            {
                int x = startX - (thickness >> 1);
                int y = startY;
                int error = 0;
                int errorStep = deltaY << 1;
                int errorIncrement = deltaX << 1;

                while (y != endY)
                {
                    GameCanvas.currentGraphics.drawLine(x, y, x + thickness, y);
                    y += stepY;
                    error += errorIncrement;

                    if (error > deltaY)
                    {
                        x += stepX;
                        error -= errorStep;
                    }
                }
            }
        }
    }

    /**
     * Steps the end-of-hole sequence once per tick. While cursorDelta is negative, the current
     * zoneId runs its action, which may set a wait of 5, 20 or 30 ticks. A confirm press cuts the
     * wait. When the count drops below zero, zoneId moves on and zone 0 or 7 calls finishHole.
     */
    public static void updateHoleEndSequence()
    {
        if (GameCanvas.cursorDelta < 0)
        {
            switch (GameCanvas.zoneId)
            {
                case 1:
                {
                    // The cleared bit uses 8 bits per course and one bit per format. Example:
                    // targetY 8 is course 1, format 2, so the bit is 1 << 10.
                    int group = GameCanvas.targetY / 6;
                    int bit = 1 << GameCanvas.targetY - group * 6 + (group << 3);

                    if ((GameCanvas.clearedMask & bit) == 0)
                    {
                        GameCanvas.clearedMask |= bit;
                        // A non-zero reward r names nibble r - 1 of musicPos, the human skill word
                        // that resetSlot copies. A nibble under 6 is raised by 2, so it never
                        // passes 7.
                        int reward = GameCanvas.tileTextBytes[GameCanvas.cameraZ + 12];

                        if (reward != 0)
                        {
                            int shift = 4 * (reward - 1);
                            int current = (GameCanvas.musicPos & 15 << shift) >> shift;

                            if (current < 6)
                            {
                                GameCanvas.musicPos += 2 << shift;
                                GameScreen.showPopup(GameUtils.getString(135 + reward - 1), GameUtils.getString(138) + " " + GameUtils.getString(209 + reward - 1) + " +1", 0, 20);
                                GameCanvas.cursorDelta = 5;
                            }
                        }
                    }

                    break;
                }

                case 2:
                    // On courses 0 and 1, format 5 with textAlign not yet 2 shows string 294 under
                    // string 102 once; isLoading and textAlign 2 stop a repeat.
                    if (!GameCanvas.isShopReady && (GameCanvas.cameraY == 0 || GameCanvas.cameraY == 1) && GameCanvas.cameraZ == 5 && GameCanvas.textAlign != 2 && !GameCanvas.isLoading)
                    {
                        GameCanvas.textAlign = 2;
                        GameCanvas.isLoading = true;
                        String message = GameUtils.getString(294);
                        String title = GameUtils.getString(102);
                        GameScreen.showPopup(title, message, 65536, 30);
                        GameCanvas.cursorDelta = 30;
                    }

                    break;

                case 3:
                case 4:
                    if (!GameCanvas.isShopReady)
                    {
                        // unlockedMask uses the same layout as clearedMask, with the course index
                        // taken from chunkB for this level.
                        byte course = GameCanvas.chunkB[GameCanvas.targetY];
                        int group = course / 6;
                        GameCanvas.unlockedMask |= 1 << course - group * 6 + (group << 3);
                    }

                    break;

                case 5:
                    // textOffsetY keeps the highest targetX seen, and a new high adds a 5-tick
                    // pause.
                    if (!GameCanvas.isShopReady && GameCanvas.textOffsetY < GameCanvas.targetX)
                    {
                        GameCanvas.textOffsetY = GameCanvas.targetX;
                        GameCanvas.cursorDelta = 5;
                    }

                    break;

                case 6:
                    if (!GameCanvas.isShopReady)
                    {
                        // textScale keeps the highest opponent kind beaten, which also names the
                        // popup through string 33 + kind - 1.
                        int opponent = GameCanvas.portalCoords[1] & 268435455;

                        if (GameCanvas.textScale < opponent)
                        {
                            GameCanvas.textScale = opponent;
                            GameCanvas.cursorDelta = 5;
                            String message = GameUtils.getString(294);
                            String title = GameUtils.getString(33 + opponent - 1) + GameUtils.getString(295);
                            GameScreen.showPopup(title, message, 65536, 20);
                        }
                    }

                    break;

                case 7:
                    // 16191 has bits 0 to 5 and 8 to 13 set: every format of courses 0 and 1 in
                    // the cleared layout. isFading makes the popup show once.
                    if (!GameCanvas.isShopReady && GameCanvas.clearedMask == 16191 && !GameCanvas.isFading)
                    {
                        GameCanvas.cursorDelta = 5;
                        GameScreen.showPopup(GameUtils.getString(305), GameUtils.getString(306), 65536, 20);
                        GameCanvas.isFading = true;

                        if (!GameCanvas.isShopReady)
                        {
                            GameUtils.persistGame(true);
                        }
                    }

                    break;

                default:
                    break;
            }
        }

        if ((GameCanvas.keyStates[2] & 16416) != 0)
        {
            GameCanvas.cursorDelta = -1;
        }

        // The wait runs down by one per tick; a pending confirm has set it to -1, so it drops
        // below zero here.
        --GameCanvas.cursorDelta;

        if (GameCanvas.cursorDelta < 0)
        {
            // The increment after this switch still applies. zoneId 2 goes on to 4 (3 when cameraX
            // is 5), 3 and 6 go on to 7, and 7 ends in finishHole.
            switch (GameCanvas.zoneId)
            {
                case 2:
                    if (GameCanvas.cameraX != 5)
                    {
                        GameCanvas.zoneId = 3;
                    }

                    break;

                case 3:
                case 6:
                    GameCanvas.zoneId = 6;
                    break;

                case 7:
                    finishHole();
                    break;

                default:
                    break;
            }

            // At pointZ, finishHole is skipped for cameraX 4 on a tie or when the winner's low
            // 28 bits are 0. For cameraX 5 it is skipped when getTournamentRank returns 1.
            if (GameCanvas.zoneId == 0)
            {
                boolean finished = false;

                if (GameCanvas.pointX == GameCanvas.pointZ)
                {
                    if (GameCanvas.cameraX == 4)
                    {
                        int winner = compareScores();
                        finished = !(winner >= 0 && (GameCanvas.portalCoords[winner] & 268435455) != 0);
                    }

                    if (GameCanvas.cameraX == 5)
                    {
                        finished = getTournamentRank() == 1;
                    }
                }

                if (!finished)
                {
                    finishHole();
                }
            }

            ++GameCanvas.zoneId;
            GameCanvas.cursorDelta = -1;
            GameUtils.setKeyState(5);
        }
    }

    /**
     * rawScript holds 15 columns per row, and an entry of 0 means the club is not in the bag.
     */
    public static boolean isClubNotInBag(int row, int column)
    {
        return GameCanvas.rawScript[row * 15 + column] == 0;
    }

    /**
     * isKeyHeld is set by selectLevel and startTournament just before calling, so only a fresh
     * level choice resets all 18 holes to the unplayed value 127.
     */
    public static void startRound(int mode)
    {
        GameCanvas.cameraX = mode;
        GameCanvas.saveSlot = 0;
        resetFlags();

        if (GameCanvas.isKeyHeld)
        {
            for (int hole = 0; hole < 18; ++hole)
            {
                GameCanvas.weightsA[hole] = 127;
                GameCanvas.weightsB[hole] = 127;
            }

            GameCanvas.isKeyHeld = false;
        }
    }

    /**
     * Reads the active player's table, chosen by animTick, 15 columns per row. handleEvent 10
     * fills it per slot by skill level.
     */
    public static int planningRange(int row, int column)
    {
        return GameCanvas.npcSprites[GameCanvas.animTick][row * 15 + column];
    }

    /**
     * The curve and table row come from column alone: columns 13 and 14 use row 1 with the linear
     * curve, and the rest use row 0 with the squared curve. Example: a maxRange of 180 at 50
     * percent gives 90 on row 1 and 45 on row 0.
     */
    public static int distanceAtPower(int row, int column, int percent)
    {
        int rowType = column <= 12 ? 0 : 1;

        if (rowType == 1)
        {
            return maxRange(1, column) * percent / 100;
        }
        else
        {
            return maxRange(0, column) * percent * percent / 10000;
        }
    }

    public static int maxRange(int row, int column)
    {
        return GameCanvas.npcFrames[GameCanvas.animTick][row * 15 + column];
    }

    /**
     * Ten segments, each (right - left) / 10 pixels wide. Each one lowers the red channel by 19
     * and the green by 13 from the base colour.
     */
    private static void drawGradient(Graphics g, int left, int right)
    {
        int step = (right - left) / 10;

        for (int segment = 0; segment <= 9; ++segment)
        {
            g.setColor(13235446 + (segment * -19 << 16) + (segment * -13 << 8));
            g.fillRect(left + segment * step, GameCanvas.dialogWidth, step, 8);
        }
    }

    /**
     * Moves scratchA along the line from velocity so that it lies at the full-power reach of the
     * current club, scaling both deltas by reach / distance. Example: delta (100, 0), distance 50
     * and reach 80 give a new delta of (160, 0). A zero distance is treated as 1.
     */
    public static void aimAtFullReach()
    {
        long distance = GameScreen.getDistance(GameCanvas.velocity, GameCanvas.scratchA);

        if (distance == 0L)
        {
            distance = 1L;
        }

        long reach = distanceAtPower(GameCanvas.cursorY, GameCanvas.cursorX, GameScreen.applyModifier(100));
        long deltaX = GameCanvas.scratchA[0] - GameCanvas.velocity[0];
        long deltaY = GameCanvas.scratchA[1] - GameCanvas.velocity[1];
        GameCanvas.scratchA[0] = GameCanvas.velocity[0] + (int)(deltaX * reach / distance);
        GameCanvas.scratchA[1] = GameCanvas.velocity[1] + (int)(deltaY * reach / distance);
        GameCanvas.aimOffsetX = 0;
        GameCanvas.aimOffsetY = 0;
    }

    /**
     * textBytesB holds two bytes per level: player 1's value and targetX. Value 0 means solo:
     * round mode 5 with player 1 at 7.
     */
    public static void selectLevel(int course, int format)
    {
        // Example: course 1, format 2 gives targetY 8 and reads textBytesB[16] and [17].
        GameCanvas.targetY = course * 6 + format;
        GameScreen.pushState();
        int entry = GameCanvas.targetY << 1;
        GameCanvas.isKeyHeld = true;
        GameCanvas.lastMenuIndex = -1;
        GameCanvas.portalCoords[0] = 0;
        GameCanvas.cameraY = course;
        GameCanvas.cameraZ = format;
        GameCanvas.isShopReady = false;
        // startRound runs before loadLevel, so the scores are reset to the unplayed value first.
        startRound(GameCanvas.textBytesB[entry] == 0 ? 5 : 4);
        GameScreen.loadLevel();

        if (GameCanvas.textBytesB[entry] == 0)
        {
            GameCanvas.portalCoords[1] = 7;
            GameCanvas.targetX = 1;
            GameScreen.updateStats(true, GameCanvas.pointX);
        }
        else
        {
            GameCanvas.portalCoords[1] = GameCanvas.textBytesB[entry];
            GameCanvas.targetX = GameCanvas.textBytesB[entry + 1];
        }

        GameCanvas.requestSoundStop();
        GameUtils.setPhase(4);
        GameCanvas.hitCount = 0;
        GameScreen.saveState();
    }

    /**
     * Tiles 0 and 3 take per-level values by getMeterSkill; any other tile gives 20480 (0.3125).
     */
    private static int getMeterSpeed(boolean unused)
    {
        int tile = GameCanvas.getTileAt(GameCanvas.velocity[0] >> 16, GameCanvas.velocity[1] >> 16);

        if (tile == 0)
        {
            return GameCanvas.volumeTable[getMeterSkill(GameCanvas.animTick)];
        }
        else
        {
            return tile == 3 ? GameCanvas.pitchTable[getMeterSkill(GameCanvas.animTick)] : 20480;
        }
    }

    /**
     * Chooses the aim point scratchA, column cursorX and power. The target is the first levelRows
     * entry a column can reach, with power from powerForDistance. For a player whose low bits are
     * 0, an aim on terrain 4 or 6 is first shortened, then moved to a later waypoint nearer
     * waypoint 0, then turned in steps of 5 up to 30 each way.
     */
    public static void chooseClubAndAim()
    {
        GameCanvas.isRecording = true;
        int power = 100;
        // Waypoint 0 is viewBounds, copied there by loadHoleStep. If no waypoint is reachable, the
        // aim stays there at power 100 with the fallback column from pickClubForDistance.
        int distance = GameScreen.getDistance(GameCanvas.velocity, GameCanvas.levelRows[0]);
        GameCanvas.copyVector(GameCanvas.scratchA, GameCanvas.levelRows[0]);
        int waypointIndex = 0;
        int firstDistance = distance;
        boolean done;

        do
        {
            done = true;

            // waypointIndex is not reset between passes of the do-while, so a rerun resumes after
            // the waypoint it skipped.
            for (; waypointIndex < GameCanvas.levelRows.length; ++waypointIndex)
            {
                int[] waypoint = GameCanvas.levelRows[waypointIndex];
                int waypointDistance = GameScreen.getDistance(GameCanvas.velocity, waypoint);

                if (pickClubForDistance(waypointDistance))
                {
                    GameCanvas.copyVector(GameCanvas.scratchA, waypoint);
                    power = powerForDistance(waypointDistance, false);
                    distance = waypointDistance;
                    break;
                }
            }

            // The modifier is left out in trial mode. enemyStats[3] then records the final power.
            if (!GameUtils.isTrialMode())
            {
                power = GameScreen.applyModifier(power);
            }

            GameCanvas.enemyStats[3] = power;
            long reach = distanceAtPower(GameCanvas.cursorY, GameCanvas.cursorX, power);

            if (distance == 0)
            {
                distance = 1;
            }

            // The two steps come to delta / (2 * distance) using a truncated 65536 / distance, so
            // velocity + reach * step * 2 is about velocity + delta * reach / distance. Example:
            // distance 200 gives inverse 327, not 327.68.
            long inverse = 65536 / distance;
            long stepX = (GameCanvas.scratchA[0] - GameCanvas.velocity[0]) * inverse >> 17;
            long stepY = (GameCanvas.scratchA[1] - GameCanvas.velocity[1]) * inverse >> 17;

            // On the green, within maxRange's reach, the aim is viewBounds itself.
            if (isOnPuttingGreen(GameCanvas.velocity) && distance < maxRange(GameCanvas.cursorY, GameCanvas.cursorX))
            {
                GameCanvas.scratchA[0] = GameCanvas.viewBounds[0];
                GameCanvas.scratchA[1] = GameCanvas.viewBounds[1];
            }
            else
            {
                GameCanvas.scratchA[0] = (int)(GameCanvas.velocity[0] + (reach * stepX << 1));
                GameCanvas.scratchA[1] = (int)(GameCanvas.velocity[1] + (reach * stepY << 1));
            }

            int terrain;

            if (isHumanGolfer(GameCanvas.animTick) && ((terrain = getTerrainAt(GameCanvas.scratchA)) == 4 || terrain == 6))
            {
                // The aim is first shortened to the lesser of scaleDistance for column 0 of this
                // row and the waypoint distance.
                int limited = Math.min(GameScreen.scaleDistance(GameCanvas.cursorY, 0), distance);
                GameCanvas.scratchA[0] = (int)(GameCanvas.velocity[0] + (limited * stepX << 1));
                GameCanvas.scratchA[1] = (int)(GameCanvas.velocity[1] + (limited * stepY << 1));

                if ((terrain = getTerrainAt(GameCanvas.scratchA)) == 4 || terrain == 6)
                {
                    // continue in a do-while goes to the loop test; done is false, so the search
                    // reruns from waypointIndex + 1.
                    if (waypointIndex < GameCanvas.levelRows.length - 1 && GameScreen.getDistance(GameCanvas.levelRows[waypointIndex + 1], GameCanvas.levelRows[0]) < firstDistance)
                    {
                        ++waypointIndex;
                        done = false;
                        continue;
                    }

                    boolean cleared = false;

                    // rotate the aim left and right until it leaves the hazard
                    for (int angle = 5; angle <= 30 && !cleared; angle += 5)
                    {
                        int tries = 1;

                        while (tries >= 0)
                        {
                            GameUtils.subtractVector(GameCanvas.scratchA, GameCanvas.velocity);
                            GameUtils.rotateVector(GameCanvas.scratchA, angle);
                            GameUtils.addVector(GameCanvas.scratchA, GameCanvas.velocity);

                            if ((terrain = getTerrainAt(GameCanvas.scratchA)) != 4 && terrain != 6)
                            {
                                cleared = true;
                                break;
                            }

                            --tries;
                            angle = -angle;
                        }

                        if (!cleared)
                        {
                            GameUtils.subtractVector(GameCanvas.scratchA, GameCanvas.velocity);
                            GameUtils.rotateVector(GameCanvas.scratchA, -angle);
                            GameUtils.addVector(GameCanvas.scratchA, GameCanvas.velocity);
                        }
                    }
                }

                // The club is chosen for the shortened distance whether or not the aim was
                // cleared.
                selectClubForDistance(limited);
            }
        }
        while (!done);

        GameCanvas.aimOffsetX = 0;
        GameCanvas.aimOffsetY = 0;
    }

    /**
     * Sets a cell on the overlay sprite only for frames that either map uses, then flushes the
     * sprite once.
     */
    private static void renderMap()
    {
        byte[] used = findUsedFrames(GameCanvas.overlaySprite, GameCanvas.tileIndexMap, GameCanvas.tileSubset);

        for (int frame = 0; frame < GameCanvas.overlaySprite.frameCount; ++frame)
        {
            if (used[frame] != 0)
            {
                GameCanvas.overlaySprite.setCell(GameCanvas.musicBeat, frame, frame, -1);
            }
        }

        GameCanvas.overlaySprite.flush();
    }

    /**
     * Ends the round early when the points lead can no longer be caught: pointZ is moved to the
     * current hole, which makes it the last. Format 4 counts later holes whose level byte is 3,
     * format 2 counts 3 minus the holes played, and other formats count pointZ - pointX. Example:
     * targetX 0, totals 3 and 0 with 2 holes left give 3 > 2, so the round ends.
     */
    private static void endRoundIfDecided()
    {
        int firstTotal = 0;
        int secondTotal = 0;
        int playedHoles = 0;

        for (int hole = 0; hole < GameCanvas.weightsA.length; ++hole)
        {
            if (GameCanvas.weightsA[hole] != 127)
            {
                ++playedHoles;
                firstTotal += GameCanvas.weightsA[hole];
            }

            secondTotal += GameCanvas.weightsB[hole] == 127 ? 0 : GameCanvas.weightsB[hole];
        }

        int remaining = 0;

        if (GameCanvas.cameraZ == 4)
        {
            for (int hole = GameCanvas.pointX; hole < 18; ++hole)
            {
                if (GameUtils.getLevelByte(hole) == 3)
                {
                    ++remaining;
                }
            }
        }
        else if (GameCanvas.cameraZ == 2)
        {
            remaining = 3 - playedHoles;
        }
        else
        {
            remaining = GameCanvas.pointZ - GameCanvas.pointX;
        }

        int maxPerHole = 1;

        if (GameCanvas.targetX == 2)
        {
            maxPerHole = 8;
        }

        // end the round early when the lead can no longer be caught up
        if (Math.abs(firstTotal - secondTotal) > remaining * maxPerHole)
        {
            GameCanvas.pointZ = GameCanvas.pointX;
        }
    }

    /**
     * Tests one motion step against a circle around viewBounds: the cup (squared radius 13953 in
     * 1/256 pixels, about 0.46 pixel) or the rim (25003, about 0.62 pixel). Both ends are pushed
     * 20480 (0.3125 pixel) along the direction of travel. A hit can move the ball back to the
     * crossing point and reflect or steer its velocity.
     */
    private static void resolveCupContact(int[] velocity, int[] position, int[] previous)
    {
        int angle = GameUtils.angleOf(position[0] - previous[0], position[1] - previous[1]);
        // The lookup tables carry 12 fraction bits; y is negated to match the direction convention
        // simulateShot uses.
        long offsetX = 20480 * GameUtils.cosLookup(angle) >> 12;
        long offsetY = -20480 * GameUtils.sinLookup(angle) >> 12;
        long startX = previous[0] + offsetX - GameCanvas.viewBounds[0];
        long startY = previous[1] + offsetY - GameCanvas.viewBounds[1];
        long relativeX = position[0] - GameCanvas.viewBounds[0];
        long relativeY = position[1] - GameCanvas.viewBounds[1];
        long endX = relativeX + offsetX;
        long endY = relativeY + offsetY;

        // Steps whose two ends are both over 40480 from the hole on one axis are rejected early.
        if (Math.min(Math.abs((int)startY), Math.abs((int)endY)) > 40480)
        {
            return;
        }

        if (Math.min(Math.abs((int)startX), Math.abs((int)endX)) > 40480)
        {
            return;
        }

        long x0 = startX >> 8;
        long y0 = startY >> 8;
        long x1 = endX >> 8;
        long y1 = endY >> 8;
        // With p0 the start and d the step, these are a = |d|², b = 2 d·p0 and c = |p0|² for
        // solving |p0 + t d|² = r² below.
        long segmentLengthSq = (x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0);
        long projection = (x1 - x0) * x0 + (y1 - y0) * y0 << 1;
        long startDistanceSq = x0 * x0 + y0 * y0;
        boolean deflected = false;

        if (segmentLengthSq != 0L)
        {
            boolean inCup = GameCanvas.spawnDelay == 2;
            boolean endsInside = false;

            if (!inCup)
            {
                long cupX = relativeX >> 8;
                long cupY = relativeY >> 8;

                if (cupX * cupX + cupY * cupY < 13953L)
                {
                    inCup = true;
                    endsInside = true;
                }
                else
                {
                    // t is the parameter of the point nearest the hole in 256ths of the step. The
                    // step counts as entering the cup only if that point is inside and lies within
                    // the step.
                    long t = -(projection << 7) / segmentLengthSq;
                    long oneMinusT = 256L - t;
                    long nearestX = oneMinusT * x0 + t * x1 >> 8;
                    long nearestY = oneMinusT * y0 + t * y1 >> 8;
                    inCup = nearestX * nearestX + nearestY * nearestY < 13953L && t >= 0L && t <= 256L;
                }

                if (GameCanvas.selectedSlot > 0)
                {
                    inCup = false;
                    endsInside = false;
                }
            }

            long constantTerm;
            int bounce;

            if (inCup)
            {
                // Inside the cup the bounce factor is 128 and spawnDelay 2 marks the ball as in
                // the cup; simulateShot handles state 2 like rolling.
                constantTerm = startDistanceSq - 13953L;
                bounce = 128;
                GameCanvas.spawnDelay = 2;

                // spawnRate keeps the earliest frame at which the cup was entered. simulateShot
                // starts it at 10000 and treats anything lower as holed, and steerTowardHole runs
                // only on that first entry.
                if (GameCanvas.spawnRate > GameCanvas.frameRate)
                {
                    GameCanvas.spawnRate = GameCanvas.frameRate;
                    steerTowardHole(position, velocity);
                    deflected = true;
                }

                if (endsInside)
                {
                    return;
                }
            }
            else
            {
                constantTerm = startDistanceSq - 25003L;
                bounce = 100;
            }

            // A negative discriminant means the step misses the circle; a ball already in the cup
            // instead treats it as a touch.
            long discriminant = projection * projection - (segmentLengthSq * constantTerm << 2);

            if (discriminant < 0L)
            {
                if (GameCanvas.spawnDelay != 2)
                {
                    return;
                }

                discriminant = 0L;
            }

            long root = GameUtils.approxSqrt(discriminant);
            long negatedProjection = -projection;
            // The roots are in 1024ths of the step: (-b ± root) * 512 / a is twice the usual t =
            // (-b ± root) / (2a).
            int nearHit = (int)((negatedProjection + root << 9) / segmentLengthSq);
            int farHit = (int)((negatedProjection - root << 9) / segmentLengthSq);

            if (nearHit > farHit)
            {
                int swap = nearHit;
                nearHit = farHit;
                farHit = swap;
            }

            // Crossings past the ends of the step miss, unless the ball is in the cup, where they
            // are clamped to 0 to 1024.
            if (nearHit > 1024)
            {
                if (GameCanvas.spawnDelay != 2)
                {
                    return;
                }

                farHit = 1024;
            }

            if (farHit < 0)
            {
                if (GameCanvas.spawnDelay != 2)
                {
                    return;
                }

                farHit = 0;
            }

            if (farHit > 1024)
            {
                return;
            }

            // && binds first. The ball is moved back to the far crossing when it is in the cup
            // with selectedSlot 0, or before any counted contact.
            if (GameCanvas.selectedSlot == 0 && GameCanvas.spawnDelay == 2 || GameCanvas.resumeLimit < 1)
            {
                position[0] = (int)(previous[0] + ((x1 - x0) * farHit / 1024L << 8));
                position[1] = (int)(previous[1] + ((y1 - y0) * farHit / 1024L << 8));
            }

            if (deflected)
            {
                return;
            }

            // resumeLimit counts contacts. stepPhysics uses it for extra friction, and it limits
            // later reflections when selectedSlot is set.
            ++GameCanvas.resumeLimit;

            if (GameCanvas.selectedSlot == 0 || GameCanvas.resumeLimit <= 1)
            {
                long directionX = GameCanvas.viewBounds[0] - position[0];
                long directionY = GameCanvas.viewBounds[1] - position[1];

                if (GameCanvas.selectedSlot != 0)
                {
                    long directionLength = GameUtils.sqrt(directionX * directionX + directionY * directionY);

                    if (directionLength == 0L)
                    {
                        directionLength = 1L;
                    }

                    directionX = (directionX << 16) / directionLength;
                    directionY = (directionY << 16) / directionLength;
                    GameCanvas.copyVector(GameCanvas.maxBounds, velocity);
                    GameCanvas.maxBounds[2] = 0;
                    GameUtils.normalizeVector(GameCanvas.maxBounds);
                    long alignment = GameCanvas.maxBounds[0] * directionX + GameCanvas.maxBounds[1] * directionY >> 16;

                    // -65000 of 65536 means the velocity points almost straight away from the
                    // hole. The direction is then turned by a random 30 to 60 degrees ((341 to
                    // 682) * 360 / 4096) either way, and its reverse is used.
                    if (alignment < -65000L)
                    {
                        int turn = (GameUtils.randomRange(0, 1) == 0 ? 1 : -1) * (GameUtils.randomRange(341, 682) * 360 / 4096);
                        GameUtils.rotateVector(GameCanvas.maxBounds, turn);
                        directionX = -GameCanvas.maxBounds[0];
                        directionY = -GameCanvas.maxBounds[1];
                    }
                }

                long length = GameUtils.sqrt(directionX * directionX + directionY * directionY);

                if (length == 0L)
                {
                    length = 1L;
                }

                long normalX = (directionX << 16) / length;
                long normalY = (directionY << 16) / length;
                // speed is the velocity's part along the direction to the hole.
                long speed = velocity[0] * normalX + velocity[1] * normalY >> 16;

                if (GameCanvas.selectedSlot != 0)
                {
                    bounce = 256;
                }

                // The normal part is removed (256 + bounce) / 256 times: 256 mirrors it fully, 128
                // removes 1.5 times and 100 about 1.39 times.
                if (GameCanvas.selectedSlot == 1 || GameCanvas.spawnDelay == 2)
                {
                    long pushX = (speed * normalX >> 16) * (256 + bounce) / 256L;
                    long pushY = (speed * normalY >> 16) * (256 + bounce) / 256L;
                    velocity[0] -= (int)pushX;
                    velocity[1] -= (int)pushY;
                }
            }

            return;
        }

        // A step of zero length counts only if the ball is already in the cup or starts within 10
        // squared units of the cup edge; then it is marked holed with scoreBonus 3, which ends
        // simulateShot's loop.
        if (GameCanvas.spawnDelay != 2 && startDistanceSq - 13953L > 10L)
        {
            return;
        }

        GameCanvas.spawnDelay = 2;
        GameCanvas.scoreBonus = 3;

        if (GameCanvas.spawnRate > GameCanvas.frameRate)
        {
            GameCanvas.spawnRate = GameCanvas.frameRate;
        }
    }

    /**
     * Sets up a solo tournament round against kind 7: the difficulty goes to cursorIndex, used by
     * resetSlot and the wind in startHole, and scoreTotal = variant + 1 turns on the hole remap in
     * loadHoleStep.
     */
    public static void startTournament(int course, int format, int difficulty, int variant)
    {
        GameCanvas.targetY = course * 6 + format;
        GameScreen.pushState();
        GameCanvas.isKeyHeld = true;
        GameCanvas.lastMenuIndex = -1;
        GameCanvas.portalCoords[0] = 0;
        GameCanvas.cameraY = course;
        GameCanvas.cameraZ = format;
        GameCanvas.cursorIndex = difficulty;
        GameCanvas.scoreTotal = variant + 1;
        GameCanvas.isShopReady = false;
        startRound(5);

        // Past hole 1 the level is not reloaded; pointZ becomes 18 for format 5 and 9 otherwise.
        if (GameCanvas.pointX > 1)
        {
            if (GameCanvas.cameraX == 1)
            {
                GameCanvas.pointZ = GameCanvas.pointX;
            }
            else if (GameCanvas.cameraX == 5)
            {
                GameCanvas.pointZ = GameCanvas.cameraZ == 5 ? 18 : 9;
            }
        }
        else
        {
            GameScreen.loadLevel();
        }

        GameCanvas.pointY = GameCanvas.pointX;
        GameCanvas.portalCoords[1] = 7;
        GameCanvas.targetX = 1;
        GameScreen.updateStats(GameCanvas.pointX <= 1, GameCanvas.pointX);
        GameCanvas.requestSoundStop();
        GameUtils.setPhase(4);
        GameCanvas.hitCount = 0;
    }

    /**
     * Simulates a shot, or with resume goes on from the current colorB and colorR, for up to 300
     * steps. spawnDelay holds the phase: 0 in the air, 1 rolling, 2 in the cup. Returns
     * scoreBonus: 0 stopped, 1 terrain 4, 2 terrain 6 or out of bounds, 3 holed. comboCount gets
     * the distance from the first to the last recorded point.
     */
    public static int simulateShot(int row, int column, int power, int[] start, int angle, boolean applyWind, boolean stopOnBounce, boolean ignoreTerrain, boolean deflectOnObstacles, boolean recordPath, boolean resume)
    {
        // Loft and launch values come from per-club tables with 15 columns per row, moved to
        // 16.16.
        int loft = GameCanvas.hitboxHeight[row * 15 + column] << 16;
        int launch = GameCanvas.hitboxBottom[row * 15 + column] << 16;
        // partVel holds the last tile that caused an obstacle deflection; -1 lets the first tile
        // count.
        GameCanvas.partVel[0] = -1;
        GameCanvas.partVel[1] = -1;

        if (!resume)
        {
            // ignoreTerrain also skips the power modifier, so straightShotDistance measures the
            // unmodified shot.
            if (!ignoreTerrain)
            {
                power = GameScreen.applyModifier(power);
            }

            // power is a percentage; at 100 the speed is clubLaunchSpeed in 16.16. Example: spread
            // 150 at power 80 gives 120 << 16.
            int speed = power * (clubLaunchSpeed(row, column) << 16) / 100;
            GameCanvas.scoreBonus = 0;
            GameCanvas.timeLeft = 0;
            GameCanvas.shotStage = 2;
            // 10000 and 1000 are "not yet" values: spawnRate for the cup-entry frame, comboMax for
            // the first rolling frame and comboTimer for the holing frame. frameRate 0 restarts
            // the recorded path.
            GameCanvas.spawnRate = 10000;
            GameCanvas.frameRate = 0;
            GameCanvas.comboMax = 1000;
            GameCanvas.comboTimer = 1000;
            GameCanvas.recordDelay = 0;
            GameCanvas.recordCapacity = 0;
            GameCanvas.recordSpeed = -1;
            GameCanvas.isReplaying = false;
            recordPoint(start);
            GameCanvas.acceleration[2] = GameScreen.sampleHeight(GameCanvas.acceleration);
            // Unit launch direction in 16.16: the lookups carry 12 fraction bits, so << 4 gives
            // 16, and y is negated because screen y grows downward.
            GameCanvas.minBounds[0] = GameUtils.cosLookup(angle) << 4;
            GameCanvas.minBounds[1] = -GameUtils.sinLookup(angle) << 4;
            GameCanvas.spawnCount = launch;
            // 3932160 and 5767168 are 60 and 88 in 16.16, so the speed is scaled by 60/88, about
            // 0.68. loftRatio is 60 / loft, so spin falls as loft rises.
            int scaledSpeed = GameUtils.fixedMultiply(speed, GameUtils.fixedDivide(3932160, 5767168));
            int loftRatio = GameUtils.fixedDivide(3932160, loft);
            int spin = GameUtils.fixedMultiply(GameUtils.fixedMultiply(205887, 9175), loftRatio);
            GameUtils.setVector3(GameCanvas.colorSeed, 0, 0, 0);

            if (applyWind)
            {
                // The wind vector is hudX units along x, turned by hudY degrees, with y negated to
                // match the launch direction.
                GameUtils.setVector3(GameCanvas.colorSeed, 65536 * GameCanvas.hudX, 0, 0);
                GameUtils.rotateVector(GameCanvas.colorSeed, GameCanvas.hudY);
                GameCanvas.colorSeed[1] = -GameCanvas.colorSeed[1];
            }

            GameUtils.setVector3(GameCanvas.colorMix, 0, 0, 65536);
            // Spin lies horizontal, perpendicular to the launch direction, built from the up axis
            // and minBounds and scaled by -spin.
            GameUtils.crossProduct(GameCanvas.colorMix, GameCanvas.colorMix, GameCanvas.minBounds);
            GameUtils.scaleVector(GameCanvas.colorMix, -spin);
            GameCanvas.copyVector(GameCanvas.colorB, start);
            GameCanvas.copyVector(GameCanvas.colorR, GameCanvas.minBounds);
            // This is the integer part of 655360 / launch in 16.16, passed to sinDegrees and
            // cosDegrees. Zero means no loft: startRolling below starts the ball rolling on the
            // ground.
            GameCanvas.spawnCount = GameUtils.fixedDivide(655360, GameCanvas.spawnCount) >> 16;
            GameCanvas.colorR[2] = GameUtils.sinDegrees(GameCanvas.spawnCount);
            GameCanvas.colorR[0] = GameUtils.fixedMultiply(GameUtils.cosDegrees(GameCanvas.spawnCount), GameCanvas.colorR[0]);
            GameCanvas.colorR[1] = GameUtils.fixedMultiply(GameUtils.cosDegrees(GameCanvas.spawnCount), GameCanvas.colorR[1]);
            GameUtils.scaleVector(GameCanvas.colorR, scaledSpeed);
            // colorG keeps the horizontal launch direction; stepPhysics compares the rolling
            // velocity against it to detect a reversal.
            GameUtils.setVector3(GameCanvas.colorG, GameCanvas.minBounds[0], GameCanvas.minBounds[1], 0);

            if (GameCanvas.spawnCount == 0)
            {
                startRolling();
                GameCanvas.colorB[2] = GameScreen.sampleHeight(GameCanvas.colorB);
                GameCanvas.comboMax = 0;
            }
            else
            {
                // A lofted shot starts in the air.
                GameCanvas.spawnDelay = 0;
            }

            GameCanvas.trackingOn = false;
            GameCanvas.spawnDelayRef = 0;
            GameCanvas.resumeLimit = 0;
        }

        int[] lastPosition = new int[3];
        GameCanvas.copyVector(lastPosition, GameCanvas.colorB);
        int steps = 0;
        boolean stopped = false;
        int horizontalSpeed;

        do
        {
            switch (GameCanvas.spawnDelay)
            {
                case 0:
                {
                    // airborne: apply drag, lift and gravity
                    int speed = GameUtils.vectorLength(GameCanvas.colorR);
                    int spinRatio = GameUtils.fixedDivide(speed, GameUtils.vectorLength(GameCanvas.colorMix));
                    int dragBase = GameUtils.fixedMultiply(1018, 2407);
                    int dragLinear = GameUtils.fixedMultiply(dragBase, speed);
                    int dragSquare = GameUtils.fixedMultiply(dragLinear, speed);
                    int dragScale = GameUtils.fixedDivide(6635, GameUtils.fixedMultiply(dragSquare, 1008));
                    int liftFactor = 4547 + GameUtils.fixedMultiply(spinRatio, 64744);
                    int dragFactor = GameUtils.fixedMultiply(spinRatio, 12384) + GameUtils.fixedMultiply(96012, GameUtils.fixedMultiply(spinRatio, spinRatio));
                    int dragForce = GameUtils.fixedMultiply(dragFactor, dragScale);
                    int liftForce = GameUtils.fixedMultiply(liftFactor, dragScale);
                    GameUtils.setVector3(GameCanvas.colorTint, 0, 0, -2108555);
                    int dragAcceleration = -GameUtils.fixedMultiply(2108555, dragForce);
                    GameCanvas.copyVector(GameCanvas.centerPoint, GameCanvas.colorR);
                    GameUtils.normalizeVector(GameCanvas.centerPoint);
                    GameUtils.scaleVector(GameCanvas.centerPoint, dragAcceleration);
                    GameUtils.addVector(GameCanvas.colorTint, GameCanvas.centerPoint);
                    GameCanvas.colorSeed[2] = GameUtils.fixedMultiply(2108555, liftForce);
                    GameUtils.addVector(GameCanvas.colorTint, GameCanvas.colorSeed);
                    GameCanvas.copyVector(GameCanvas.centerPoint, GameCanvas.colorR);
                    // Velocity changes by the acceleration times 6553, about 0.1 in 16.16. The
                    // position moves by half the sum of the old and new velocity times the same
                    // factor.
                    GameUtils.scaleVector(GameCanvas.colorTint, 6553);
                    GameUtils.addVector(GameCanvas.colorR, GameCanvas.colorTint);
                    GameUtils.addVector(GameCanvas.centerPoint, GameCanvas.colorR);
                    GameUtils.scaleVector(GameCanvas.centerPoint, 32768);
                    GameUtils.scaleVector(GameCanvas.centerPoint, 6553);
                    GameUtils.addVector(GameCanvas.colorB, GameCanvas.centerPoint);

                    // trackingOn was set by the last ground contact. From the third contact on,
                    // the next airborne step turns the bounce into rolling.
                    if (GameCanvas.trackingOn)
                    {
                        if (GameCanvas.spawnDelayRef > 2)
                        {
                            startRolling();
                        }

                        GameCanvas.trackingOn = false;
                    }

                    break;
                }

                case 1:
                case 2:
                {
                    int terrain;

                    // With ignoreTerrain, terrain row 1 is used for lofted shots and 2 for shots
                    // with no loft, and hazards cannot stop the ball.
                    if (ignoreTerrain)
                    {
                        if (GameCanvas.spawnCount != 0)
                        {
                            terrain = 1;
                        }
                        else
                        {
                            terrain = 2;
                        }
                    }
                    else
                    {
                        if ((terrain = getTerrainAt(GameCanvas.colorB)) == 4)
                        {
                            stopped = true;
                            GameCanvas.scoreBonus = 1;
                        }

                        if (terrain == 6)
                        {
                            stopped = true;
                            GameCanvas.scoreBonus = 2;
                        }
                    }

                    if (ignoreTerrain)
                    {
                        GameCanvas.copyVector(GameCanvas.colorAlpha, GameCanvas.scaleTable);
                    }
                    else
                    {
                        groundNormalAt(GameCanvas.colorAlpha, GameCanvas.colorB[0], GameCanvas.colorB[1]);

                        // A sloped normal has its vertical part doubled and is renormalized, which
                        // softens the slope for rolling.
                        if (GameCanvas.colorAlpha[0] != 0 || GameCanvas.colorAlpha[1] != 0)
                        {
                            GameCanvas.colorAlpha[2] <<= 1;
                            GameUtils.normalizeVector(GameCanvas.colorAlpha);
                        }
                    }

                    stepPhysics(row, terrain);
                    break;
                }

                default:
                    break;
            }

            // break leaves the do-while, so leaving the world ends the shot as out of bounds.
            if (!isInBounds(GameCanvas.colorB) && !ignoreTerrain)
            {
                GameCanvas.scoreBonus = 2;
                break;
            }

            if (deflectOnObstacles && GameCanvas.spawnDelay == 0)
            {
                int[] previousPoint = GameCanvas.chunkCache[GameCanvas.frameRate - 1];
                int terrain = getTerrainAt(GameCanvas.colorB);
                int[] cell = new int[3];
                cell[0] = GameCanvas.colorB[0] >> 16 >> 4;
                cell[1] = GameCanvas.colorB[1] >> 16 >> 4;

                // A falling ball on terrain 5, lower than 16 pixels (1048576), that has moved
                // sideways into a new tile is deflected. Its velocity loses twice its part along
                // the direction of travel turned by up to 30 degrees, then keeps a quarter
                // (16384). Its spin is cleared.
                if (previousPoint[2] > GameCanvas.colorB[2] && terrain == 5 && (cell[0] != GameCanvas.partVel[0] || cell[1] != GameCanvas.partVel[1]) && GameCanvas.colorB[2] <= 1048576 && (previousPoint[0] != GameCanvas.colorB[0] || previousPoint[1] != GameCanvas.colorB[1]))
                {
                    GameCanvas.isShopOpen = true;
                    GameCanvas.copyVector(GameCanvas.partVel, cell);
                    GameCanvas.copyVector(cell, GameCanvas.colorB);
                    GameUtils.subtractVector(cell, previousPoint);
                    GameUtils.rotateVector(cell, GameUtils.randomBelow(60) - 30);
                    GameUtils.normalizeVector(cell);
                    GameUtils.setVector3(GameCanvas.colorMix, 0, 0, 0);
                    GameUtils.scaleVector(cell, GameUtils.dotProduct(GameCanvas.colorR, cell) << 1);
                    GameUtils.subtractVector(GameCanvas.colorR, cell);
                    GameUtils.scaleVector(GameCanvas.colorR, 16384);
                }
            }

            // The ball has dropped below the ground while airborne: terrain 4 or 6 ends the shot,
            // and any other terrain makes it bounce.
            if (GameCanvas.colorB[2] < 0 && GameCanvas.spawnDelay == 0)
            {
                if (ignoreTerrain)
                {
                    GameCanvas.copyVector(GameCanvas.colorAlpha, GameCanvas.scaleTable);
                }
                else
                {
                    groundNormalAt(GameCanvas.colorAlpha, GameCanvas.colorB[0], GameCanvas.colorB[1]);
                }

                int terrain = ignoreTerrain ? 1 : getTerrainAt(GameCanvas.colorB);

                if (terrain == 4)
                {
                    GameCanvas.scoreBonus = 1;
                    break;
                }

                if (terrain == 6)
                {
                    GameCanvas.scoreBonus = 2;
                    break;
                }

                // ground impact: reflect and apply restitution and friction
                int normalSpeed = GameUtils.dotProduct(GameCanvas.colorR, GameCanvas.colorAlpha);
                GameCanvas.copyVector(GameCanvas.minBounds, GameCanvas.colorAlpha);
                GameUtils.scaleVector(GameCanvas.minBounds, normalSpeed);
                GameUtils.subtractVector(GameCanvas.colorR, GameCanvas.minBounds);
                GameUtils.crossProduct(GameCanvas.minBounds, GameCanvas.colorAlpha, GameCanvas.colorR);
                GameUtils.crossProduct(GameCanvas.centerPoint, GameCanvas.colorAlpha, GameCanvas.colorMix);
                // Restitution and friction tables have 7 terrain columns per row. The rebound
                // takes off the normal part scaled by the friction entry.
                int restitution = GameCanvas.restitutionTable[row * 7 + terrain];
                int tangentScale = GameUtils.fixedMultiply(32768, GameUtils.fixedMultiply(458752, restitution) - 327680);
                GameUtils.scaleVector(GameCanvas.centerPoint, 65536 - restitution);
                GameUtils.scaleVector(GameCanvas.colorR, tangentScale);
                GameUtils.addVector(GameCanvas.colorR, GameCanvas.centerPoint);
                int spinScale = GameUtils.fixedMultiply(165536, restitution - 65536);
                GameUtils.scaleVector(GameCanvas.minBounds, spinScale);
                GameUtils.addVector(GameCanvas.colorMix, GameCanvas.minBounds);
                int rebound = GameUtils.fixedMultiply(normalSpeed, GameCanvas.frictionTable[row * 7 + terrain]);
                GameCanvas.copyVector(GameCanvas.minBounds, GameCanvas.colorAlpha);
                GameUtils.scaleVector(GameCanvas.minBounds, rebound);
                GameUtils.subtractVector(GameCanvas.colorR, GameCanvas.minBounds);
                GameUtils.setVector3(GameCanvas.colorSeed, 0, 0, 0);

                // A rebound with a small upward velocity (0 to 2000, about 0.03) starts rolling,
                // unless the shot stops at the first bounce.
                if (GameCanvas.colorR[2] >= 0 && GameCanvas.colorR[2] <= 2000 && !stopOnBounce)
                {
                    startRolling();
                }

                GameCanvas.colorB[2] = 0;
                GameCanvas.trackingOn = true;

                // Spin is cleared only at the first contact.
                if (GameCanvas.spawnDelayRef++ == 0)
                {
                    GameUtils.setVector3(GameCanvas.colorMix, 0, 0, 0);
                }

                if (stopOnBounce)
                {
                    break;
                }
            }

            // Cup contact is checked once the ball is on the ground or has just touched it, never
            // while it only flies.
            if (!ignoreTerrain && (GameCanvas.trackingOn || GameCanvas.spawnDelay != 0))
            {
                resolveCupContact(GameCanvas.colorR, GameCanvas.colorB, lastPosition);

                if (GameCanvas.scoreBonus == 3)
                {
                    break;
                }
            }

            if (recordPath)
            {
                // comboMax and comboTimer keep the first frame index at which rolling or holing
                // happened.
                if (GameCanvas.comboMax == 1000 && GameCanvas.spawnDelay == 1)
                {
                    GameCanvas.comboMax = GameCanvas.frameRate;
                }

                if (GameCanvas.comboTimer == 1000 && GameCanvas.scoreBonus == 3)
                {
                    GameCanvas.comboTimer = GameCanvas.frameRate;
                }

                recordPoint(GameCanvas.colorB);
            }

            GameCanvas.copyVector(lastPosition, GameCanvas.colorB);
            GameUtils.setVector3(GameCanvas.centerPoint, GameCanvas.colorR[0], GameCanvas.colorR[1], 0);
        }
        while (((horizontalSpeed = GameUtils.vectorLength(GameCanvas.centerPoint)) >= 16348 || GameCanvas.spawnCount == 0 && (horizontalSpeed >= 8194 || GameCanvas.spawnDelay == 1 && isNearHole(GameCanvas.colorB, GameCanvas.colorR))) && ++steps < 300 && !stopped);

        // selectedSlot applies to one simulation and is cleared for the next.
        GameCanvas.selectedSlot = 0;

        // A cup entry seen by resolveCupContact only lowers spawnRate; the holed result is set
        // here.
        if (GameCanvas.spawnRate < 10000)
        {
            GameCanvas.scoreBonus = 3;

            if (GameCanvas.comboTimer == 1000)
            {
                GameCanvas.comboTimer = GameCanvas.frameRate;
            }
        }

        recordPoint(GameCanvas.colorB);

        // A recorded path is padded with 20 copies of the final point, or 2 after terrain 4, 6 or
        // out of bounds.
        if (recordPath && !stopOnBounce)
        {
            int padding = 20;

            if (GameCanvas.scoreBonus == 1 || GameCanvas.scoreBonus == 2)
            {
                padding = 2;
            }

            for (int index = 0; index < padding; ++index)
            {
                recordPoint(GameCanvas.colorB);
            }
        }

        GameCanvas.comboCount = GameScreen.getDistance(GameCanvas.chunkCache[0], GameCanvas.chunkCache[GameCanvas.frameRate - 1]);
        return GameCanvas.scoreBonus;
    }

    /**
     * Rank is one more than the highest of the eight slots whose itemOwned entry is 0, or 1 if
     * none is. Example: zero entries at slots 2 and 5 give rank 6.
     */
    private static int getTournamentRank()
    {
        GameScreen.initMenuLabels();
        int rank = 1;

        for (int slot = 0; slot < 8; ++slot)
        {
            if (GameCanvas.itemOwned[slot] == 0)
            {
                rank = slot + 1;
            }
        }

        return rank;
    }

    /**
     * Starts rolling: partCount lets stepPhysics apply partPos for 20 steps. partPos is the unit
     * direction of travel scaled by seed plus its perpendicular scaled by seedStep, so with both
     * zero, as updateGame and startHole leave them, there is no nudge.
     */
    private static void startRolling()
    {
        GameCanvas.spawnDelay = 1;
        GameCanvas.partCount = 20;
        GameCanvas.copyVector(GameCanvas.minBounds, GameCanvas.colorR);
        GameUtils.normalizeVector(GameCanvas.minBounds);
        GameCanvas.partPos[0] = GameCanvas.seed * GameCanvas.minBounds[0] - GameCanvas.seedStep * GameCanvas.minBounds[1];
        GameCanvas.partPos[1] = GameCanvas.seed * GameCanvas.minBounds[1] + GameCanvas.seedStep * GameCanvas.minBounds[0];
        GameCanvas.partPos[2] = 0;
    }
}
