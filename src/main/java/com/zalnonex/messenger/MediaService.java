/*
 * Runs a foreground service that shows a media-playback notification and a MediaSessionCompat for
 * the page's player. update starts the service with the track state as extras. onStartCommand
 * stores that state in static fields and starts loading the artwork, and post builds the
 * notification and session state from it. Notification buttons start this same service with an
 * action instead, and those actions and the session callbacks are forwarded as media_* actions
 * through NotifActionReceiver.dispatch. onDestroy releases the session and resets the flags; stop
 * ends the service and cancels its notification.
 */
package com.zalnonex.messenger;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MediaService extends Service {

    /**
     * Notification id used for startForeground and cancelled by stop.
     */
    static final int ID = 7500;

    /**
     * Intent actions carried by the notification buttons; an intent with none of these actions is
     * treated as a state update.
     */
    static final String A_TOGGLE = "ms.media.toggle";

    static final String A_NEXT   = "ms.media.next";

    static final String A_PREV   = "ms.media.prev";

    static final String A_STOP   = "ms.media.stop";

    /**
     * State from the latest update intent, kept static so post and the artwork thread read the
     * same values.
     */
    private static boolean started = false;
    private static boolean playing = false;
    private static String title = "";
    private static String artist = "";
    private static long position = 0;
    private static long duration = 0;
    /**
     * Key of the artwork currently wanted; art holds its bitmap once loaded, otherwise null.
     */
    private static String artKey = "";
    private static Bitmap art = null;
    private static MediaSessionCompat session;

    /**
     * Null strings become empty ones before sending, so onStartCommand reads non-null title,
     * artist and art extras.
     */
    static void update(Context ctx, String t, String a, boolean pl,
                       long pos, long dur, String artKey) {
        Intent i = new Intent(ctx, MediaService.class);
        i.putExtra("title", t == null ? "" : t);
        i.putExtra("artist", a == null ? "" : a);
        i.putExtra("playing", pl);
        i.putExtra("position", pos);
        i.putExtra("duration", dur);
        i.putExtra("art", artKey == null ? "" : artKey);
        try {
            // From API 26 this start goes through startForegroundService, which requires the
            // service to call startForeground soon after; post does so on each state update.
            if (Build.VERSION.SDK_INT >= 26) {
                ctx.startForegroundService(i);
            } else {
                ctx.startService(i);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The notification is cancelled separately from stopping the service, and each step's failure
     * is ignored so the other still runs.
     */
    static void stop(Context ctx) {
        try {
            ctx.stopService(new Intent(ctx, MediaService.class));
        } catch (Exception ignored) {
        }
        try {
            NotificationManager nm =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(ID);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels are set up before any notification is built on CH_MEDIA.
        CornNotifs.channels(this);
        session = new MediaSessionCompat(this, "CornGram");
        // Session callbacks mirror the notification buttons. Play and pause both send the same
        // toggle, leaving the new state to the page. Stop also ends the service, and seek forwards
        // the position.
        session.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                send("media_play_pause");
            }

            @Override
            public void onPause() {
                send("media_play_pause");
            }

            @Override
            public void onSkipToNext() {
                send("media_next");
            }

            @Override
            public void onSkipToPrevious() {
                send("media_prev");
            }

            @Override
            public void onStop() {
                send("media_stop");
                stopSelf();
            }

            @Override
            public void onSeekTo(long pos) {
                sendPos(pos);
            }
        });
        session.setActive(true);
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        // A null intent is what the system passes when it restarts a sticky service; with no state
        // to show, the service is not kept sticky.
        if (i == null) {
            return START_NOT_STICKY;
        }
        String act = i.getAction();

        if (A_TOGGLE.equals(act)) {
            send("media_play_pause");
            return START_STICKY;
        }
        if (A_NEXT.equals(act)) {
            send("media_next");
            return START_STICKY;
        }
        if (A_PREV.equals(act)) {
            send("media_prev");
            return START_STICKY;
        }
        // Stop ends the service, and START_NOT_STICKY keeps the system from restarting it.
        if (A_STOP.equals(act)) {
            send("media_stop");
            stopSelf();
            return START_NOT_STICKY;
        }
        // Missing extras fall back to an empty string, false or 0.
        title = i.getStringExtra("title") == null ? "" : i.getStringExtra("title");
        artist = i.getStringExtra("artist") == null ? "" : i.getStringExtra("artist");
        playing = i.getBooleanExtra("playing", false);
        position = i.getLongExtra("position", 0);
        duration = i.getLongExtra("duration", 0);
        // A negative duration is clamped to 0 before it reaches the session metadata.
        if (duration < 0) {
            duration = 0;
        }
        // A new art key clears art first, so the notification is shown without artwork until
        // loading finishes and post runs again.
        ensureArt(i.getStringExtra("art"));
        post();
        started = true;
        return START_STICKY;
    }

    // Posts the foreground notification and refreshes the media session state.
    private void post() {
        // Each PendingIntent has its own request code and intent, so the open intent and the four
        // button intents remain distinct.
        int fl = CornNotifs.piFlags(false);
        // SINGLE_TOP reuses MainActivity when it is on top, and CLEAR_TOP removes any activities
        // above an existing one.
        PendingIntent open = PendingIntent.getActivity(
            this,
            7501,
            new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
            fl
        );
        PendingIntent prev = PendingIntent.getService(
            this,
            7502,
            new Intent(this, MediaService.class).setAction(A_PREV),
            fl
        );
        PendingIntent toggle = PendingIntent.getService(
            this,
            7503,
            new Intent(this, MediaService.class).setAction(A_TOGGLE),
            fl
        );
        PendingIntent next = PendingIntent.getService(
            this,
            7504,
            new Intent(this, MediaService.class).setAction(A_NEXT),
            fl
        );
        PendingIntent stop = PendingIntent.getService(
            this,
            7505,
            new Intent(this, MediaService.class).setAction(A_STOP),
            fl
        );
        // Swiping the notification away fires the stop intent; an empty title shows the app name
        // instead.
        NotificationCompat.Builder b =
            new NotificationCompat.Builder(this, CornNotifs.CH_MEDIA)
                .setSmallIcon(R.drawable.ic_stat_corn)
                .setContentTitle(title.isEmpty() ? "CornGram" : title)
                .setContentText(artist)
                .setContentIntent(open)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

                .setDeleteIntent(stop)
                .addAction(
                    android.R.drawable.ic_media_previous,
                                "Предыдущий",
                                prev
                )
                .addAction(
                    playing ? android.R.drawable.ic_media_pause
                            : android.R.drawable.ic_media_play,
                                playing ? "Пауза" : "Играть",
                                toggle
                )
                .addAction(
                    android.R.drawable.ic_media_next,
                                "Следующий",
                                next
                );

        // The compact view shows actions 0, 1 and 2 in the order they were added: previous,
        // toggle, next.
        androidx.media.app.NotificationCompat.MediaStyle style =
            new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(session.getSessionToken())
                .setShowActionsInCompactView(0, 1, 2);
        b.setStyle(style);
        if (art != null) {
            b.setLargeIcon(art);
        }
        Notification n = b.build();
        // On API 29 and later the media-playback type is passed to startForeground. An exception
        // from either form is swallowed, so the session update below still runs.
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(
                    ID,
                    n,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                );
            } else {
                startForeground(ID, n);
            }
        } catch (Exception e) {
        }

        try {
            MediaMetadataCompat.Builder mb =
                new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
            if (art != null) {
                mb.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, art);
            }
            session.setMetadata(mb.build());
            // Speed 1 while playing and 0 while paused lets the session advance the shown position
            // from the given value only during playback.
            session.setPlaybackState(
                new PlaybackStateCompat.Builder()
                    .setActions(
                        PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_PLAY_PAUSE
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_SEEK_TO
                    )
                    .setState(
                        playing ? PlaybackStateCompat.STATE_PLAYING
                                : PlaybackStateCompat.STATE_PAUSED,
                        position,
                        playing ? 1f : 0f
                    )
                    .build()
            );
        } catch (Exception ignored) {
        }
    }

    private void ensureArt(String key) {
        if (key == null) {
            key = "";
        }
        // A repeated key leaves art untouched, so further updates for the same track do not reload
        // it.
        if (key.equals(artKey)) {
            return;
        }
        // Null and empty keys both mean no artwork.
        artKey = key;
        art = null;
        if (key.isEmpty()) {
            return;
        }
        final String want = key;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Loading runs on a worker thread. If key A is requested and then key B, A's
                // result fails the check below and is dropped.
                final Bitmap b = loadArt(want);
                // Discard the result if another track's art was requested meanwhile.
                if (!want.equals(artKey)) {
                    return;
                }
                // The art is stored on the main thread, and only if this key is still the current
                // one. The notification is rebuilt only while the service's session lives.
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The key is checked again on the main thread, where artKey is written,
                        // because it can change between the two checks.
                        if (want.equals(artKey)) {
                            art = b;
                            if (session != null) {
                                post();
                            }
                        }
                    }
                });
            }
        }).start();
    }

    private static Bitmap loadArt(String url) {
        try {
            byte[] data = null;
            // For a data URL, the text after base64, is decoded: for data:image/png;base64,AAAA
            // the payload is AAAA. Any other key is fetched as a URL.
            if (url.startsWith("data:")) {
                int i = url.indexOf("base64,");
                if (i < 0) {
                    return null;
                }
                data = Base64.decode(url.substring(i + 7), Base64.DEFAULT);
            } else {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(8000);
                c.setReadTimeout(12000);
                c.setInstanceFollowRedirects(true);
                c.setRequestProperty("User-Agent", "CornGram/1.0");
                // A status of 400 or above gives no artwork.
                if (c.getResponseCode() >= 400) {
                    return null;
                }
                InputStream in = c.getInputStream();
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                int n;
                int total = 0;
                // Reading stops once 8 MiB has been gathered. Each read is checked before it is
                // kept, so the total can exceed 8 MiB by less than one 16 KiB buffer.
                while ((n = in.read(buf)) > 0 && total < 8 * 1024 * 1024) {
                    bo.write(buf, 0, n);
                    total += n;
                }
                in.close();
                data = bo.toByteArray();
            }
            BitmapFactory.Options o = new BitmapFactory.Options();
            // This first pass reads only the dimensions, so no pixel memory is allocated.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, o);
            int sample = 1;
            int max = 512;
            // Doubles the sample size until the sampled width fits in 512: a width of 1200 gives
            // 600 at 2 and 300 at 4, so sample is 4. Height is not checked.
            while (o.outWidth / sample > max) {
                sample *= 2;
            }
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = sample;
            // Any exception while fetching or decoding yields null, the same as having no artwork.
            return BitmapFactory.decodeByteArray(data, 0, data.length, o2);
        } catch (Exception e) {
            return null;
        }
    }

    private void send(String action) {
        // Forwarded with no extra data; sendPos passes the seek position, in milliseconds, as a
        // string.
        NotifActionReceiver.dispatch(this, action, null, null);
    }

    private void sendPos(long pos) {
        NotifActionReceiver.dispatch(this, "media_seek", null, String.valueOf(pos));
    }

    @Override
    public void onDestroy() {
        try {
            // Passing true also removes the notification along with the foreground state.
            stopForeground(true);
        } catch (Exception ignored) {
        }
        try {
            if (session != null) {
                session.setActive(false);
                session.release();
            }
        } catch (Exception ignored) {
        }
        // The session is cleared so a later start builds a new one; title, artist and art keep
        // their last values until the next update.
        session = null;
        started = false;
        playing = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }
}
