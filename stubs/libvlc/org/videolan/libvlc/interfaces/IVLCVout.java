/*
 * Declares far fewer methods than libVLC's IVLCVout does.
 */
package org.videolan.libvlc.interfaces;

/** Stand-in for libVLC's IVLCVout (see stubs/libvlc/org/videolan/libvlc/MediaPlayer.java). */
public interface IVLCVout {
    void setVideoView(android.view.SurfaceView view);
    void attachViews(OnNewVideoLayoutListener listener);
    void detachViews();
    void setWindowSize(int width, int height);

    interface OnNewVideoLayoutListener {
        void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);
    }
}
