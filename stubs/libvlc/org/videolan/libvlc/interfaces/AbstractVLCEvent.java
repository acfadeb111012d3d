/*
 * Events keep only a type; libVLC's also carry arguments.
 */
package org.videolan.libvlc.interfaces;

/** Stand-in for libVLC's AbstractVLCEvent (see stubs/libvlc/org/videolan/libvlc/MediaPlayer.java). */
public abstract class AbstractVLCEvent {
    public final int type;

    public AbstractVLCEvent(int type) { this.type = type; }

    public interface Listener<T extends AbstractVLCEvent> {
        void onEvent(T event);
    }
}
