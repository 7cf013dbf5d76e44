/*
 * Plays game sounds from in-memory streams on a low-priority worker thread. Callers set the public
 * pending flags and indices, and every 10 ms while active is true, run turns them into
 * requestedSound, requestedLoop and playPending through queuePlay and queueLoop. startPlayback
 * then closes the current player and builds a new one, so at most one Player is held at a time.
 * All state is static and shared between threads without locking, so a request is only acted on at
 * a later poll.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager
implements Runnable {
    public static long lastPlayTime = -1L;
    public static boolean active = false;
    public static boolean pendingPlayRequest = false;
    /**
     * -2 means no request; both queue methods drop any negative index.
     */
    public static int pendingPlayIndex = -2;
    public static boolean pendingLoopRequest = false;
    public static int pendingLoopIndex = -2;
    public static boolean pendingStopRequest = false;
    public static boolean threadRunning = false;
    public static boolean soundsLoaded = false;
    public static boolean playPending = false;
    public static int requestedSound = -2;
    public static int requestedLoop = -2;
    public static boolean loopPending = false;
    public static String[] mimeTypes = new String[]{"audio/x-tone-seq", "audio/x-wav", "audio/midi", "audio/amr"};
    public static ByteArrayInputStream[] soundData;
    public static Player player = null;
    public static Thread workerThread = null;

    /**
     * Constructing an instance starts the polling thread; clearing threadRunning later ends its
     * loop.
     */
    public SoundManager() {
        threadRunning = true;
        workerThread = new Thread(this);
        workerThread.setPriority(Thread.MIN_PRIORITY);
        workerThread.start();
    }

    /**
     * True only while a player exists and reports STARTED; a state query that throws counts as not
     * playing.
     */
    public static boolean isPlaying() {
        if (player != null) {
            try {
                if (player.getState() != Player.STARTED) return false;
                return true;
            }
            catch (Exception exception) {
                return false;
            }
        }
        return false;
    }

    private static void queuePlay(int index) {
        if (!soundsLoaded) return;
        if (index < 0) return;
        requestedSound = index;
        playPending = true;
    }

    private static void queueLoop(int index) {
        if (!soundsLoaded) return;
        if (index < 0) return;
        requestedLoop = index;
        loopPending = true;
    }

    /**
     * When GameCanvas.state is 4 or 7, playback is skipped and playPending stays set, so the
     * request is retried on each later poll.
     */
    private static void startPlayback() {
        if (GameCanvas.state == 4) return;
        if (GameCanvas.state == 7) {
            return;
        }
        if (soundsLoaded) {
            if (requestedSound >= 0) {
                // The old player is closed even when the index then fails the 1 to 8 range check,
                // so index 0 stops the sound without starting another.
                SoundManager.stopPlayback();
                playPending = false;
                try {
                    if (requestedSound <= 0) return;
                    if (requestedSound >= 9) return;
                    if (SoundManager.soundData[requestedSound] == null) {
                        return;
                    }
                    lastPlayTime = requestedSound == 2 ? System.currentTimeMillis() : -1L;
                    // Index 7 uses mimeTypes[3] (audio/amr); every other index from 1 to 8 uses
                    // audio/midi, and only MIDI players get volume 100.
                    int mimeIndex = 2;
                    if (requestedSound == 7) {
                        mimeIndex = 3;
                    }
                    // reset rewinds the shared stream so a sound that played before is read again
                    // from its start.
                    SoundManager.soundData[requestedSound].reset();
                    player = Manager.createPlayer(SoundManager.soundData[requestedSound], mimeTypes[mimeIndex]);
                    player.realize();
                    player.prefetch();
                    if (mimeIndex == 2) {
                        VolumeControl volumeControl = (VolumeControl)player.getControl("VolumeControl");
                        volumeControl.setLevel(100);
                    }
                    // Sound 2 gets a loop count of 10 and keeps its start time in lastPlayTime;
                    // every other sound sets it to -1.
                    if (requestedSound == 2) {
                        player.setLoopCount(10);
                    }
                    player.start();
                    if (requestedSound == 2) {
                        lastPlayTime = System.currentTimeMillis();
                        return;
                    }
                    lastPlayTime = -1L;
                    return;
                }
                catch (Exception exception) {
                    return;
                }
            }
            return;
        }
    }

    private static void stopPlayback() {
        // If close throws, player is not cleared and the next stop tries to close it again.
        if (player == null) return;
        try {
            player.close();
            player = null;
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    @Override
    public final void run() {
        threadRunning = true;
        while (threadRunning) {
            try {
                // The pause lets the worker see the flags other threads set, and frees the core.
                Thread.sleep(10L);
                if (!active) continue;
                // A loop queued on an earlier poll becomes a play of requestedLoop here, so it
                // starts one poll after the request.
                if (loopPending) {
                    SoundManager.queuePlay(requestedLoop);
                    loopPending = false;
                }
                if (pendingPlayRequest) {
                    pendingPlayRequest = false;
                    SoundManager.queuePlay(pendingPlayIndex);
                }
                if (pendingLoopRequest) {
                    pendingLoopRequest = false;
                    SoundManager.queueLoop(pendingLoopIndex);
                }
                if (pendingStopRequest) {
                    pendingStopRequest = false;
                    SoundManager.stopPlayback();
                }
                if (!playPending) continue;
                SoundManager.startPlayback();
                continue;
            }
            catch (Exception exception) {
                continue;
            }
        }
        // Once threadRunning is cleared from outside, the loop ends and any open player is closed.
        SoundManager.stopPlayback();
        threadRunning = false;
    }
}
