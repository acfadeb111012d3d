package org.videolan.libvlc;

import android.net.Uri;
import java.util.ArrayList;
import java.util.List;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

/** Stand-in for libVLC's Media (see MediaPlayer.java in this folder): a URI with its options. */
public class Media implements IMedia {
    final Uri uri;
    final List<String> options = new ArrayList<>();
    boolean hwDecoder = true;
    MediaPlayer player;

    public Media(ILibVLC libVLC, Uri uri) { this.uri = uri; }

    @Override public void addOption(String option) { options.add(option); }
    @Override public void setHWDecoderEnabled(boolean enabled, boolean force) { hwDecoder = enabled; }
    @Override public Uri getUri() { return uri; }
    @Override public void release() { }

    @Override public Stats getStats() {
        MediaPlayer p = player;
        if (p == null) return null;
        long played = p.playedMs();
        // 25 pictures a second while a video track exists, one audio buffer every 20 ms.
        return new Stats(p.getVideoTracksCount() > 0 ? (int) (played / 40) : 0, (int) (played / 20));
    }
}
