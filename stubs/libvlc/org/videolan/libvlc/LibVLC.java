package org.videolan.libvlc;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for libVLC's LibVLC (see MediaPlayer.java in this folder): keeps the options, loads no native code. */
public class LibVLC implements org.videolan.libvlc.interfaces.ILibVLC {
    private final Context context;
    final List<String> options;
    private boolean released;

    public LibVLC(Context context, List<String> options) {
        this.context = context.getApplicationContext();
        this.options = new ArrayList<>(options);
    }

    @Override public Context getAppContext() { return context; }

    public void release() { released = true; }

    public boolean isReleased() { return released; }
}
