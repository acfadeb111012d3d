package org.videolan.libvlc.interfaces;

/** Stand-in for libVLC's ILibVLC (see stubs/libvlc/org/videolan/libvlc/MediaPlayer.java). */
public interface ILibVLC {
    android.content.Context getAppContext();
}
