/*
 * Plays sound clips from a pack through MIDP media Players, driven by a background thread that
 * works through a per-channel command queue. Callers post commands with queueCommand: enqueue
 * stores each one in a fixed ring and cancels pending commands of the same kind, and run polls
 * every 62 ms, draining channel 0 and executing each command against that channel's Player.
 * startPlayer and releasePlayer move a channel through states 0 (no player), 1 (realized and
 * prefetched), 2 (started) and 3 (paused), kept with sound, priority, loop count and user value in
 * static arrays indexed by channel. loadSamples must fill soundData before a sound can play, and
 * most entry points do nothing while enabled is false.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundPlayer implements Runnable {
  static int channelCount;
  static int queueLength;
  static boolean enabled = false;
  static byte[][] soundData;
  static int[] soundTypes;
  static Player[] players;
  static int[] currentSound;
  /**
   * Priority of the sound on each channel, where a smaller value takes precedence over a larger
   * one.
   */
  static int[] priorities;
  static int[] states;
  static int[] userValues;
  static int[] loopCounts;
  static Thread thread;
  static SoundPlayer instance;
  // per channel a ring buffer of 7 commands with 5 ints each
  static int[] commandQueue;
  static int[] queueHeads;
  static int[] queueSizes;
  private static boolean processing;
  /**
   * Slots 0 to 4 hold one dequeued command and slot 5 holds the queue size seen before that
   * dequeue, so the array needs at least six ints.
   */
  static int[] currentCommand;

  /**
   * Folds any int into 0..6 by repeated steps of 7, so -1 becomes 6 and 9 becomes 2.
   */
  private static final int wrapIndex(int index) {
    while (index >= 7)
      index -= 7;
    while (index < 0)
      index += 7;
    return index;
  }

  private static final int computeSlot(int channel, int entry) {
    // Each command takes five ints (command, sound, priority, user value, loop count), so channel
    // 0 entry 3 starts at 15.
    return channel * 7 * 5 + entry * 5;
  }

  private static synchronized void enqueue(int channel, int command, int sound, int priorityValue, int userValue, int loopCount) {
    if (!enabled) {
      return;
    }
    int readIndex = queueHeads[channel];
    int count = queueSizes[channel];
    // A full ring takes no more commands, so the head entry is never overwritten.
    if (count >= 7)
      return;
    int writeIndex = wrapIndex(readIndex + count);
    // drop pending commands of the same kind that this one supersedes
    for (int j = 0; j < count; j++) {
      int index = computeSlot(channel, wrapIndex(writeIndex - j - 1));
      // Cancelled entries are zeroed, not removed, so they still count toward the limit of 7 and
      // run skips them because no case handles 0. For commands 1 and 3, only pending entries whose
      // priority value is at least the new one are cancelled: with a new priority of 3, a pending
      // 5 is dropped and a pending 2 is kept.
      if ((commandQueue[index] == command) && (((command != 3) && (command != 1)) || (commandQueue[(index + 2)] >= priorityValue)))
        commandQueue[index] = 0;
    }
    int index = computeSlot(channel, writeIndex);
    commandQueue[index] = command;
    commandQueue[(index + 1)] = sound;
    commandQueue[(index + 2)] = priorityValue;
    commandQueue[(index + 3)] = userValue;
    commandQueue[(index + 4)] = loopCount;
    queueSizes[channel] += 1;
  }

  static void queueCommand(int channel, int command, int sound, int priorityValue, int userValue, int loopCount) {
    enqueue(channel, command, sound, priorityValue, userValue, loopCount);
  }

  private static synchronized void dequeue(int channel, int[] out) {
    // The size is recorded before removal, so a value of 0 tells the caller that out[0..4] were
    // not refreshed.
    out[5] = queueSizes[channel];
    if (queueSizes[channel] > 0) {
      int index = computeSlot(channel, queueHeads[channel]);
      System.arraycopy(commandQueue, index, out, 0, 5);
      queueHeads[channel] = wrapIndex(queueHeads[channel] + 1);
      queueSizes[channel] -= 1;
    }
  }

  static final void loadSamples(String packName) {
    if (!enabled) {
      return;
    }
    Game.openPack(packName);
    for (int soundId = 0; soundId < 31; soundId++) {
      byte[] data = Game.readPackEntry(soundId);
      // The type must be read right after readPackEntry, before the next entry is read. Null or
      // empty entries leave that sound's previous data in place.
      int type = Game.lastEntryType;
      if ((!enabled) || (data == null) || (data.length <= 0))
        continue;
      soundData[soundId] = data;
      soundTypes[soundId] = type;
    }
    Game.closePack();
  }

  private static void startPlayer(int channel, int sound, int priority) throws Exception {
    // A sound that is still started wins over a request with a larger priority value: with 2
    // playing, a request at 4 is ignored.
    if ((states[channel] == 2) && (priorities[channel] < priority))
      return;
    // A request for the sound already loaded keeps the existing player, whether it is prepared,
    // playing or paused.
    if ((currentSound[channel] == sound) && (states[channel] != 0))
      return;
    releasePlayer(channel);
    if (players[channel] == null) {
      if (soundData[sound] == null)
        return;
      Thread.sleep(20L);
      players[channel] = Manager.createPlayer(new ByteArrayInputStream(soundData[sound]), Game.getMimeType(soundTypes[sound]));
    }
    if (players[channel] == null)
      return;
    players[channel].realize();
    players[channel].prefetch();
    states[channel] = 1;
    currentSound[channel] = sound;
  }

  public final void run() {
    while (thread != null) {
      if ((enabled) && (!processing)) {
        processing = true;
        // Only channel 0 is serviced.
        for (int channelIndex = 0; channelIndex < 1; channelIndex++) {
          dequeue(channelIndex, currentCommand);
          if (currentCommand[5] <= 0)
            continue;
          // A player that ended on its own still reads as state 2, so it is set back to 1 before
          // the commands run, letting case 3 start it again.
          if (states[channelIndex] == 2) {
            boolean started = false;
            try {
              started = isPlayerStarted(channelIndex);
            } catch (Exception stateException) {
            }
            if (!started)
              states[channelIndex] = 1;
          }
          while (currentCommand[5] > 0) {
            try {
              switch (currentCommand[0]) {
                case 1:
                  startPlayer(channelIndex, currentCommand[1], currentCommand[2]);
                  break;
                case 2:
                  releasePlayer(channelIndex);
                  break;
                case 3: {
                  int sound = currentCommand[1];
                  int priority = currentCommand[2];
                  int loopCount = currentCommand[4];
                  int userValue = currentCommand[3];
                  startPlayer(channelIndex, sound, priority);
                  // State 1 means startPlayer prepared a player or found the same sound prepared.
                  // A sound that was already playing, or a request blocked by priority, leaves the
                  // state unchanged and nothing starts.
                  if ((states[channelIndex] == 1) && (players[channelIndex] != null)) {
                    players[channelIndex].setLoopCount(loopCount);
                    players[channelIndex].start();
                    states[channelIndex] = 2;
                    userValues[channelIndex] = userValue;
                    loopCounts[channelIndex] = loopCount;
                    priorities[channelIndex] = priority;
                    currentSound[channelIndex] = sound;
                  }
                  break;
                }
                case 4:
                  if (players[channelIndex] != null) {
                    players[channelIndex].stop();
                    states[channelIndex] = 1;
                    releasePlayer(channelIndex);
                  }
                  break;
                case 5:
                  if ((states[channelIndex] == 2) && (players[channelIndex] != null)) {
                    players[channelIndex].stop();
                    states[channelIndex] = 3;
                  }
                  break;
                case 6:
                  if ((states[channelIndex] == 3) && (players[channelIndex] != null)) {
                    players[channelIndex].start();
                    states[channelIndex] = 2;
                  }
                  break;
              }
            } catch (Exception commandException) {
            }
            dequeue(channelIndex, currentCommand);
          }
        }
        processing = false;
      }
      try {
        Thread.sleep(62L);
      } catch (InterruptedException sleepException) {
      }
    }
  }

  protected static boolean isPlayerStarted(int channel) {
    if (!enabled)
      return false;
    // 400 is Player.STARTED. Any channel other than 0 reports not started.
    if ((channel >= 1) || (players[channel] == null) || (players[channel].getState() != 400))
      return false;
    return true;
  }

  /**
   * The channel's state and current sound are reset even when it has no player, so any later
   * request reloads the sound.
   */
  private static void releasePlayer(int channel) throws Exception {
    if (!enabled)
      return;
    if (players[channel] != null) {
      players[channel].stop();
      players[channel].deallocate();
      players[channel].close();
      players[channel] = null;
      Game.collectGarbage();
    }
    states[channel] = 0;
    currentSound[channel] = -1;
  }

  static int getCurrentSound(int channel) {
    if (!enabled)
      return -1;
    if (currentSound != null)
      return currentSound[channel];
    return -1;
  }
}
