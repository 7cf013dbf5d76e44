/**
 * Pairs a Track with flags and a palette value that are applied when painting.
 */
final class TrackHolder {
  Track track;
  Sprite sequence;
  int flags;
  int mask;
  private static int flagMask = 3;

  TrackHolder() {
  }

  /**
   * track is made only for a non-null sequence. loopTrack, getTrackIndex and the similar calls need
   * it.
   */
  TrackHolder(Sprite sequence, int x, int y, TrackHolder parent) {
    flags = 0;
    this.sequence = sequence;
    if (this.sequence != null)
      track = new Track(this.sequence, 0, 0);
  }

  final void loopTrack(int trackIndex) {
    track.setTrack(trackIndex, -1);
  }

  final void startTrack(int trackIndex, int repeat) {
    track.setTrack(trackIndex, repeat);
  }

  final void goToTrackFrame(int frame) {
    track.goToFrame(frame);
  }

  final void attach(Sprite sequence, int trackIndex) {
    attachWithIndex(sequence, trackIndex, -1);
  }

  /**
   * setSequence clears the track index, so the requested index takes effect even if it matches the
   * old one.
   */
  final void attachWithIndex(Sprite sequence, int trackIndex, int repeat) {
    this.sequence = sequence;
    if (this.sequence != null) {
      if (track == null) {
        track = new Track();
      }
      track.setSequence(this.sequence);
    }
    startTrack(trackIndex, repeat);
  }

  final void setFlags(int flags) {
    this.flags = flags;
  }

  final int getTrackIndex() {
    return track.getTrackIndex();
  }

  final int getPosition() {
    return track.getPosition();
  }

  final void enableFlag() {
    flags |= 0x1;
  }

  final void setTrackLocation(int x, int y) {
    if (track != null)
      track.setLocation(x, y);
  }

  final boolean isTrackFinished() {
    return track.isFinished();
  }

  final void applyAndPaint() {
    if (track == null) {
      return;
    }
    // The holder's flags replace the low two bits: track flags 2 with holder flags 1 give 1.
    track.flags &= ~TrackHolder.flagMask;
    track.flags |= this.flags & flagMask;

    // mask stays set on the shared sprite after paintFrame returns.
    track.getSequence().setPalette(mask);

    track.paintFrame();
  }

  final void updateTrack() {
    if (track == null) {
      return;
    }
    track.update(Game.frameTime);
  }

}
