/*
 * Stats here holds two counters; libVLC's holds many more.
 */
package org.videolan.libvlc.interfaces;

/** Stand-in for libVLC's IMedia (see stubs/libvlc/org/videolan/libvlc/MediaPlayer.java). */
public interface IMedia {
    void addOption(String option);
    void setHWDecoderEnabled(boolean enabled, boolean force);
    Stats getStats();
    android.net.Uri getUri();
    void release();

    class Stats {
        public final int displayedPictures;
        public final int playedAbuffers;

        public Stats(int displayedPictures, int playedAbuffers) {
            this.displayedPictures = displayedPictures;
            this.playedAbuffers = playedAbuffers;
        }
    }
}
