/*
 * Keeps a media session and a foreground media notification in step with audio that a web page
 * plays, so lock-screen, headset and notification controls can drive that audio. Commands from the
 * session callbacks and the notification buttons go out through WebBridge.controlWebAudio, and the
 * web side reports back through the companion functions. Those functions either start the service
 * or, when the static instance is set, call onStartCommand on it directly. Each state change goes
 * through publishState, which rewrites session state, metadata and the notification from the
 * shared fields.
 */
package ir.bridetec.app.playback

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.app.NotificationCompat

import ir.bridetec.app.MainActivity
import ir.bridetec.app.web.WebBridge

import java.net.URL

/**
 * onCreate must run first: publishState and buildNotification read mediaSession, and instance is
 * only set once the session exists.
 */
class NativePlaybackService : Service() {
    private lateinit var mediaSession: MediaSessionCompat
    /**
     * Shown until a play request brings a non-blank title.
     */
    private var title = "World of Music"
    private var artist = ""
    private var artworkUrl = ""
    private var artwork: Bitmap? = null
    /**
     * Stays 0 until the first progress report.
     */
    private var durationMs = 0L
    private var positionMs = 0L
    private var playing = false

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        // Session callbacks send the command to the web audio and then republish, so the system UI
        // shows the new state before the web side reports back.
        mediaSession = MediaSessionCompat(this, "BrideTecPlayback")
        mediaSession.setCallback(object : MediaSessionCompat.Callback() {
            override fun onPlay() {
                playing = true
                WebBridge.controlWebAudio("play")
                publishState()
            }

            override fun onPause() {
                playing = false
                WebBridge.controlWebAudio("pause")
                publishState()
            }

            override fun onStop() {
                playing = false
                WebBridge.controlWebAudio("stop")
                publishState()
            }

            override fun onSeekTo(pos: Long) {
                // A negative position from a controller becomes 0, e.g. -500 goes to 0.
                positionMs = pos.coerceAtLeast(0L)
                WebBridge.controlWebAudio("seek", positionMs)
                publishState()
            }

            override fun onSkipToNext() = WebBridge.controlWebAudio("next")
            override fun onSkipToPrevious() = WebBridge.controlWebAudio("previous")
        })
        // Foreground promotion comes right after the session is live, because starting with
        // startForegroundService requires startForeground soon after.
        mediaSession.isActive = true
        instance = this
        startForeground(NOTIFICATION_ID, buildNotification())
    }

    /**
     * Runs on the system's start path and also directly from the companion, with flags and startId
     * of 0; in that path the return value is ignored.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_PLAY -> {
                // A missing or blank title falls back to the default; the progress branch has no
                // such fallback.
                title = intent.getStringExtra(EXTRA_TITLE).orEmpty().ifBlank { "World of Music" }
                artist = intent.getStringExtra(EXTRA_ARTIST).orEmpty()
                setArtwork(intent.getStringExtra(EXTRA_ARTWORK).orEmpty())
                playing = true
                publishState()
            }
            // Pause, resume and stop only change the stored flags and republish; next and previous
            // go to the web audio without touching local state.
            ACTION_PAUSE -> { playing = false; publishState() }
            ACTION_RESUME -> { playing = true; publishState() }
            ACTION_STOP -> { playing = false; positionMs = 0L; publishState() }
            ACTION_NEXT -> WebBridge.controlWebAudio("next")
            ACTION_PREVIOUS -> WebBridge.controlWebAudio("previous")
            ACTION_PROGRESS -> {
                positionMs = intent.getLongExtra(EXTRA_POSITION, 0L).coerceAtLeast(0L)
                durationMs = intent.getLongExtra(EXTRA_DURATION, 0L).coerceAtLeast(0L)
                // The companion progress always puts all three extras, so each tick overwrites
                // title, artist and artwork URL.
                if (intent.hasExtra(EXTRA_TITLE)) title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
                if (intent.hasExtra(EXTRA_ARTIST)) artist = intent.getStringExtra(EXTRA_ARTIST).orEmpty()
                if (intent.hasExtra(EXTRA_ARTWORK)) setArtwork(intent.getStringExtra(EXTRA_ARTWORK).orEmpty())
                publishState()
            }
        }
        // The system will not recreate the service after killing it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Cleared first so artwork posts still pending and companion calls stop reaching the
        // released session.
        instance = null
        mediaSession.isActive = false
        mediaSession.release()
        super.onDestroy()
    }

    /**
     * Swiping the app from recents stops the web audio, drops the notification and ends the
     * service; onDestroy then clears instance.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        WebBridge.controlWebAudio("stop")
        playing = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    /**
     * Any state that is not playing, including after stop, is reported as paused, at speed 1.
     */
    private fun publishState() {
        mediaSession.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(
                    PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or
                        PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_STOP or
                        PlaybackStateCompat.ACTION_SEEK_TO or PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                )
                .setState(
                    if (playing) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED,
                    positionMs,
                    1f
                )
                .build()
        )
        // The art URI is the latest requested URL, while the bitmap can still be the previous one
        // until its download finishes.
        mediaSession.setMetadata(
            MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationMs)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, artworkUrl)
                .apply { artwork?.let { putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, it) } }
                .build()
        )
        // Reposting under the foreground notification's ID replaces it in place.
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, buildNotification())
    }

    private fun setArtwork(url: String) {
        // Skipping the same URL keeps repeated progress ticks from downloading the picture again.
        if (url.isBlank() || url == artworkUrl) return
        artworkUrl = url
        // Download off the main thread, then apply the bitmap on the main looper
        Thread {
            // Any network or decode failure yields null, which then clears the old bitmap.
            val bitmap = runCatching { URL(url).openStream().use(BitmapFactory::decodeStream) }.getOrNull()
            // The session and notification are updated on the main looper, where the other state
            // changes happen, unless a newer URL came meanwhile or the service was destroyed.
            Handler(Looper.getMainLooper()).post { if (url == artworkUrl && instance === this) { artwork = bitmap; publishState() } }
        }.start()
    }

    private fun buildNotification(): Notification {
        // Request code 10 with UPDATE_CURRENT means every rebuild reuses one activity
        // PendingIntent.
        val open = PendingIntent.getActivity(this, 10, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // One button toggles, and its intent is RESUME rather than PLAY so the title and artwork
        // are kept.
        val playPause = if (playing)
            NotificationCompat.Action(android.R.drawable.ic_media_pause, "Pause", actionIntent(ACTION_PAUSE))
        else
            NotificationCompat.Action(android.R.drawable.ic_media_play, "Play", actionIntent(ACTION_RESUME))
        // While paused the notification is not ongoing, so it can be swiped away.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(title)
            .setContentText(artist)
            .setContentIntent(open)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(playing)
            .addAction(NotificationCompat.Action(android.R.drawable.ic_media_previous, "Previous", actionIntent(ACTION_PREVIOUS)))
            .addAction(playPause)
            .addAction(NotificationCompat.Action(android.R.drawable.ic_media_next, "Next", actionIntent(ACTION_NEXT)))
            .setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setMediaSession(mediaSession.sessionToken)
                    .setShowActionsInCompactView(0, 1, 2)
            )
            .build()
    }

    /**
     * The action string's hashCode as request code keeps the PendingIntent of each action apart.
     */
    private fun actionIntent(action: String): PendingIntent =
        PendingIntent.getService(this, action.hashCode(), Intent(this, NativePlaybackService::class.java).setAction(action), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    private fun createNotificationChannel() {
        // Low importance avoids a sound on each repost; creating an existing channel again has no
        // effect.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Music playback", NotificationManager.IMPORTANCE_LOW)
        )
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "world_of_music_playback"
        private const val NOTIFICATION_ID = 1001
        private const val ACTION_PLAY = "ir.bridetec.app.PLAY"
        private const val ACTION_PAUSE = "ir.bridetec.app.PAUSE"
        private const val ACTION_RESUME = "ir.bridetec.app.RESUME"
        private const val ACTION_STOP = "ir.bridetec.app.STOP"
        private const val ACTION_NEXT = "ir.bridetec.app.NEXT"
        private const val ACTION_PREVIOUS = "ir.bridetec.app.PREVIOUS"
        private const val ACTION_PROGRESS = "ir.bridetec.app.PROGRESS"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_ARTIST = "artist"
        private const val EXTRA_ARTWORK = "artwork"
        private const val EXTRA_POSITION = "position_ms"
        private const val EXTRA_DURATION = "duration_ms"
        /**
         * Read from callers' threads and written on the main thread, hence volatile.
         */
        @Volatile private var instance: NativePlaybackService? = null

        /**
         * Always starts the service, whether or not it is running, so ACTION_PLAY reaches
         * onStartCommand through the system.
         */
        fun play(context: Context, requestId: String, url: String, title: String, artist: String, mediaId: String, artwork: String) {
            val intent = Intent(context, NativePlaybackService::class.java).setAction(ACTION_PLAY).putExtra(EXTRA_TITLE, title).putExtra(EXTRA_ARTIST, artist).putExtra(EXTRA_ARTWORK, artwork)
            context.startForegroundService(intent)
        }
        fun pause(context: Context, requestId: String) = sendState(context, ACTION_PAUSE)
        fun resume(context: Context, requestId: String) = sendState(context, ACTION_RESUME)
        fun stop(context: Context, requestId: String) = sendState(context, ACTION_STOP)
        /**
         * Stopping the service leads to onDestroy, which releases the session.
         */
        fun shutdown(context: Context) {
            WebBridge.controlWebAudio("stop")
            context.stopService(Intent(context, NativePlaybackService::class.java))
        }
        /**
         * Does nothing to local state when no instance exists, and the position is not clamped
         * here.
         */
        fun seek(context: Context, requestId: String, positionMs: Long) {
            WebBridge.controlWebAudio("seek", positionMs)
            instance?.positionMs = positionMs
            instance?.publishState()
        }
        fun progress(context: Context, positionMs: Long, durationMs: Long, title: String, artist: String, artwork: String) {
            val intent = Intent(context, NativePlaybackService::class.java).setAction(ACTION_PROGRESS)
                .putExtra(EXTRA_POSITION, positionMs).putExtra(EXTRA_DURATION, durationMs)
                .putExtra(EXTRA_TITLE, title).putExtra(EXTRA_ARTIST, artist).putExtra(EXTRA_ARTWORK, artwork)
            // The first report starts the service; later ones call onStartCommand on the caller's
            // thread.
            if (instance == null) context.startForegroundService(intent) else instance?.onStartCommand(intent, 0, 0)
        }
        // Start the service if needed, otherwise hand the action straight to the running instance
        private fun sendState(context: Context, action: String) {
            // A bare Intent is enough here because the action is handed to onStartCommand without
            // the system.
            if (instance == null) {
                context.startForegroundService(Intent(context, NativePlaybackService::class.java).setAction(action))
            } else instance?.onStartCommand(Intent().setAction(action), 0, 0)
        }
    }
}
