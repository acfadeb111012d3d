/*
 * Ignores the LibVLC it is given and keeps all playback state in plain fields: a generation
 * counter, raised by each new open and by stop(), makes a pending open drop its result once the
 * player has moved on, and the position is worked out from the clock each time getTime() runs.
 */
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * Stand-in for libVLC's MediaPlayer (org.videolan.android:libvlc-all), whose native library can't
 * load on this host. Used only where the app runs here (tests): compiled into target/test-classes,
 * which come before the real AAR's classes; the app still compiles against the real libvlc-all.
 * It decodes nothing: play() opens the media's URL (http, https or file), fails with
 * EncounteredError when that fails, and reads an HLS playlist for its tracks (EXT-X-MEDIA),
 * picture size (RESOLUTION) and length (EXTINF with EXT-X-ENDLIST: seekable); other content is a
 * live stream with one video and one audio track. Time runs with the clock while playing, at the
 * set rate; events go to the listener on the main thread as libVLC sends them.
 */
public class MediaPlayer {
    public static class Event extends AbstractVLCEvent {
        public static final int Opening = 258;
        public static final int Buffering = 259;
        public static final int Playing = 260;
        public static final int Paused = 261;
        public static final int Stopped = 262;
        public static final int EndReached = 265;
        public static final int EncounteredError = 266;
        public static final int Vout = 274;
        public static final int ESAdded = 276;
        public static final int ESDeleted = 277;
        private final float buffering;

        protected Event(int type, float buffering) {
            super(type);
            this.buffering = buffering;
        }

        public float getBuffering() { return buffering; }
    }

    public interface EventListener extends AbstractVLCEvent.Listener<Event> { }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private Media media;
    private volatile EventListener listener;
    private volatile int generation;
    private boolean opened, playing, seekable;
    private long length, baseTime, resumedAt;
    private float rate = 1f, scale;
    private String aspectRatio;
    private long audioDelay, spuDelay;
    private TrackDescription[] audioTracks = new TrackDescription[0], spuTracks = new TrackDescription[0];
    private int audioTrack = -1, spuTrack = -1, videoTracks, videoWidth, videoHeight;
    private IVLCVout.OnNewVideoLayoutListener layoutListener;
    private final IVLCVout vout = new IVLCVout() {
        // Does nothing here; libVLC's attaches the view's surface for video output.
        @Override public void setVideoView(SurfaceView view) { }
        @Override public void attachViews(OnNewVideoLayoutListener l) { layoutListener = l; }
        @Override public void detachViews() { layoutListener = null; }
        @Override public void setWindowSize(int width, int height) { }
    };

    /**
     * The LibVLC argument is ignored, whereas libVLC's constructor creates a native player from
     * it.
     */
    public MediaPlayer(ILibVLC libVLC) { }

    /**
     * These three return true without doing anything; libVLC's hand the choice to the native audio
     * output and return whether it took it.
     */
    public boolean setAudioOutput(String aout) { return true; }
    public boolean setAudioDigitalOutputEnabled(boolean enabled) { return true; }
    public boolean setAudioOutputDevice(String id) { return true; }
    public IVLCVout getVLCVout() { return vout; }
    public void setEventListener(EventListener listener) { this.listener = listener; }

    public synchronized void setMedia(IMedia value) {
        stop();
        media = (Media) value;
        media.player = this;
    }

    public synchronized IMedia getMedia() { return media; }

    public synchronized void play() {
        if (media == null) return;
        if (opened) {
            if (!playing) {
                resumedAt = SystemClock.elapsedRealtime();
                playing = true;
                send(Event.Playing, 0f);
            }
            return;
        }
        final int started = ++generation;
        final Uri uri = media.uri;
        final String agent = option(":http-user-agent=");
        send(Event.Opening, 0f);
        send(Event.Buffering, 0f);
        Thread opener = new Thread(() -> {
            String body;
            try {
                body = read(uri, agent);
            } catch (Exception e) {
                main.post(() -> { if (started == generation) emit(Event.EncounteredError, 0f); });
                return;
            }
            main.post(() -> {
                if (started != generation) return;
                synchronized (this) {
                    parse(body);
                    opened = true;
                    playing = true;
                    resumedAt = SystemClock.elapsedRealtime();
                }
                emit(Event.ESAdded, 0f);
                emit(Event.Buffering, 100f);
                emit(Event.Playing, 0f);
                if (videoTracks > 0) {
                    emit(Event.Vout, 0f);
                    IVLCVout.OnNewVideoLayoutListener l = layoutListener;
                    if (l != null && videoWidth > 0) l.onNewVideoLayout(vout, videoWidth, videoHeight, videoWidth, videoHeight, 1, 1);
                }
            });
        }, "libvlc-stand-in-open");
        opener.setDaemon(true);
        opener.start();
    }

    public synchronized void pause() {
        if (!playing) return;
        baseTime = getTime();
        playing = false;
        send(Event.Paused, 0f);
    }

    public synchronized void stop() {
        generation++;
        boolean wasOpen = opened;
        opened = false;
        playing = false;
        baseTime = 0;
        if (wasOpen) send(Event.Stopped, 0f);
    }

    public void release() {
        stop();
        listener = null;
    }

    public synchronized boolean isPlaying() {
        getTime();
        return playing;
    }

    public synchronized boolean isSeekable() { return opened && seekable; }
    public synchronized long getLength() { return opened ? length : 0; }

    public synchronized long getTime() {
        if (!playing) return baseTime;
        long time = baseTime + (long) ((SystemClock.elapsedRealtime() - resumedAt) * rate);
        if (length > 0 && time >= length) {
            baseTime = length;
            playing = false;
            // End of media is only noticed when getTime, isPlaying or getStats is called, whereas
            // libVLC sends EndReached by itself when playback ends.
            send(Event.EndReached, 0f);
            return length;
        }
        return time;
    }

    public synchronized long setTime(long time) {
        if (!isSeekable()) return -1;
        baseTime = Math.max(0, Math.min(time, length));
        resumedAt = SystemClock.elapsedRealtime();
        return baseTime;
    }

    public synchronized void setRate(float value) {
        baseTime = getTime();
        resumedAt = SystemClock.elapsedRealtime();
        rate = value;
    }

    public synchronized TrackDescription[] getAudioTracks() { return audioTracks.length == 0 ? null : audioTracks; }
    public synchronized TrackDescription[] getSpuTracks() { return spuTracks.length == 0 ? null : spuTracks; }
    public synchronized int getAudioTrack() { return audioTrack; }
    public synchronized int getSpuTrack() { return spuTrack; }
    public synchronized int getVideoTracksCount() { return videoTracks; }
    public synchronized boolean setAudioTrack(int id) { return select(audioTracks, id, true); }
    public synchronized boolean setSpuTrack(int id) { return select(spuTracks, id, false); }
    /**
     * Delays are only stored and change no playback; the result is merely whether media is open.
     */
    public synchronized boolean setAudioDelay(long delay) { audioDelay = delay; return opened; }
    public synchronized boolean setSpuDelay(long delay) { spuDelay = delay; return opened; }
    /**
     * Scale and aspect ratio are only stored and never change any picture, unlike libVLC's.
     */
    public synchronized void setScale(float value) { scale = value; }
    public synchronized void setAspectRatio(String value) { aspectRatio = value; }

    synchronized long playedMs() { return getTime(); }

    private boolean select(TrackDescription[] tracks, int id, boolean audio) {
        for (TrackDescription track : tracks) {
            if (track.id != id) continue;
            if (audio) audioTrack = id; else spuTrack = id;
            return true;
        }
        return false;
    }

    private String option(String prefix) {
        for (String option : media.options) if (option.startsWith(prefix)) return option.substring(prefix.length());
        return null;
    }

    private void send(int type, float buffering) { main.post(() -> emit(type, buffering)); }

    private void emit(int type, float buffering) {
        EventListener l = listener;
        if (l != null) l.onEvent(new Event(type, buffering));
    }

    private static String read(Uri uri, String agent) throws Exception {
        InputStream in;
        if ("file".equals(uri.getScheme())) {
            in = new java.io.FileInputStream(uri.getPath());
        } else {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(8_000);
            if (agent != null) connection.setRequestProperty("User-Agent", agent);
            if (connection.getResponseCode() >= 400) throw new java.io.IOException("HTTP " + connection.getResponseCode());
            in = connection.getInputStream();
        }
        try (InputStream stream = in) {
            byte[] head = new byte[256 * 1024];
            int n = 0, r;
            while (n < head.length && (r = stream.read(head, n, head.length - n)) > 0) n += r;
            return new String(head, 0, n, StandardCharsets.UTF_8);
        }
    }

    private void parse(String body) {
        List<TrackDescription> audio = new ArrayList<>(), spu = new ArrayList<>();
        audio.add(new TrackDescription(-1, "Disable"));
        spu.add(new TrackDescription(-1, "Disable"));
        boolean hls = body.startsWith("#EXTM3U"), ended = false;
        double seconds = 0;
        int nextId = 1;
        videoTracks = hls ? 0 : 1;
        for (String line : body.split("\r?\n")) {
            if (line.startsWith("#EXT-X-MEDIA:")) {
                String name = attribute(line, "NAME");
                String type = attribute(line, "TYPE");
                if ("AUDIO".equals(type)) audio.add(new TrackDescription(nextId++, name));
                if ("SUBTITLES".equals(type)) spu.add(new TrackDescription(nextId++, name));
            } else if (line.startsWith("#EXT-X-STREAM-INF:") || line.startsWith("#EXTINF:")) {
                videoTracks = 1;
                String resolution = attribute(line, "RESOLUTION");
                if (resolution != null && resolution.contains("x")) {
                    videoWidth = Integer.parseInt(resolution.substring(0, resolution.indexOf('x')));
                    videoHeight = Integer.parseInt(resolution.substring(resolution.indexOf('x') + 1));
                }
                if (line.startsWith("#EXTINF:")) seconds += Double.parseDouble(line.substring(8).split(",")[0].trim());
            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                ended = true;
            }
        }
        if (audio.size() == 1) audio.add(new TrackDescription(nextId, "Track 1"));
        audioTracks = audio.toArray(new TrackDescription[0]);
        spuTracks = spu.size() == 1 ? new TrackDescription[0] : spu.toArray(new TrackDescription[0]);
        audioTrack = audioTracks[1].id;
        spuTrack = -1;
        seekable = ended;
        length = ended ? (long) (seconds * 1000) : 0;
    }

    private static String attribute(String line, String name) {
        Matcher m = Pattern.compile("[:,]" + name + "=(\"([^\"]*)\"|[^,]*)").matcher(line);
        if (!m.find()) return null;
        return m.group(2) != null ? m.group(2) : m.group(1);
    }
}
