/**
 * Animates one track of a Sprite: setTrack chooses the track and repeat count, update moves the
 * frame position forward by elapsed time, and paintFrame draws the current frame at the set
 * location. update multiplies each frame's duration by frameTimeScale, carries leftover time into
 * the next frame, and at the last frame either goes back to frame 0 or marks the track finished,
 * depending on repeatsLeft. A negative repeatsLeft loops forever, so isFinished stays false. A
 * trackIndex below zero means no track: painting and updating do nothing, and isFinished returns
 * true.
 */
final class Track implements Runnable {
  private static final int defaultRepeat = 2;
  private static int noTrack = -1;
  private int x;
  private int y;
  private int trackIndex;
  int flags;
  private Sprite sequence;
  private int position;
  private boolean finished;
  private int elapsed;
  private static int frameTimeScale = 66;
  private int repeatsLeft;
  private int palette;
  private int instrument;

  Track() {
    reset();
  }

  Track(Sprite sequence, int x, int y) {
    reset();
    this.x = x;
    this.y = y;
    setSequence(sequence);
  }

  final void setLocation(int x, int y) {
    this.x = x;
    this.y = y;
  }

  final Sprite getSequence() {
    return this.sequence;
  }

  final void setSequence(Sprite sequence) {
    this.sequence = sequence;
    setTrack(noTrack, -1);
  }

  final void setTrack(int trackIndex, int repeat) {
    // Requesting the track that is already running keeps its position, and a restart happens only
    // when the index changes or the previous run has finished.
    if ((this.finished) || (trackIndex != this.trackIndex)) {
      this.trackIndex = trackIndex;
      goToFrame(0);
      // repeat 1 gives 0, so the track plays once, repeat 3 gives two replays, and the default -1
      // gives -2, which loops forever.
      this.repeatsLeft = (repeat - 1);
      this.finished = false;
    }
  }

  final int getTrackIndex() {
    return this.trackIndex;
  }

  /**
   * Returns -1 without a track. A frame at or above the count is wrapped by subtracting it: with 4
   * frames, 9 becomes 5 and then 1, and 4 becomes 0. Also restarts the frame timer.
   */
  final int goToFrame(int frame) {
    if (this.trackIndex < 0) {
      return -1;
    }
    int frameCount = this.trackIndex >= 0 ? this.sequence.getFrameCount(this.trackIndex) : -1;
    // wrap the requested frame into the frame range of the current track
    while (frameCount > 0 && frame >= frameCount) {
      frame -= frameCount;
    }
    this.position = frame;
    this.elapsed = 0;
    return frame;
  }

  final int getPosition() {
    return this.position;
  }

  final boolean isFinished() {
    if (this.trackIndex < 0) {
      return true;
    }
    if (this.repeatsLeft < 0) {
      return false;
    }
    return this.finished;
  }

  final void paintFrame() {
    if (this.trackIndex < 0) {
      return;
    }
    // The instrument is applied as effect 11 only for the duration of this paint, because
    // resetEffects runs afterwards.
    if (this.instrument != -1) {
      Game.clearEffect(11);
      Game.setEffect(11, 1, this.instrument);
    }
    if (this.palette != -1) {
      int savedPalette = this.sequence.getPalette();
      this.sequence.setPalette(this.palette);
      this.sequence.paint(Game.graphics, this.trackIndex, this.position, this.x, this.y, this.flags, 0, 0);
      this.sequence.setPalette(savedPalette);
    } else {
      this.sequence.paint(Game.graphics, this.trackIndex, this.position, this.x, this.y, this.flags, 0, 0);
    }
    Game.resetEffects();
  }

  final void update(int delta) {
    if (this.finished) {
      return;
    }
    if (this.trackIndex < 0) {
      return;
    }
    int frameDuration = this.trackIndex >= 0 ? this.sequence.getFrameDuration(this.trackIndex, this.position) * frameTimeScale : 0;
    // step to the next frame once the current one has been shown long enough
    if (this.elapsed >= frameDuration) {
      // Leftover time carries over: with a duration of 2 (132 units) and a delta of 50, elapsed
      // reaches 150 on the fourth call, the frame advances, and 18 remains.
      this.elapsed -= frameDuration;
      if (this.position < this.sequence.getFrameCount(this.trackIndex) - 1)
        this.position += 1;
      else if (this.repeatsLeft == 0) {
        this.finished = true;
      } else {
        // Only positive counts are reduced, so a negative count never reaches 0 and the track
        // never finishes.
        if (this.repeatsLeft > 0) {
          this.repeatsLeft -= 1;
        }
        this.position = 0;
      }
    }
    this.elapsed += delta;
  }

  final void setInstrument(int instrument) {
    this.instrument = instrument;
  }

  /**
   * A reset track has no track selected and is already finished, with no palette or instrument
   * override.
   */
  private void reset() {
    this.x = 0;
    this.y = 0;
    this.trackIndex = noTrack;
    this.position = 0;
    this.sequence = null;
    this.flags = 0;
    this.elapsed = 0;
    this.repeatsLeft = 1;
    this.palette = -1;
    this.finished = true;
    this.instrument = -1;
  }

  public final void run() {
  }
}
