/*
 * Building blocks for a notification's build. [ElementAction] pairs a step with an optional
 * fallback. [SoundPrepareSource] and [SoundCompletion] together form a Completable that plays a
 * streamed sound and always frees the player afterwards.
 */
package app.notification

import android.media.AudioManager
import android.media.MediaPlayer
import app.logging.Logger
import c.a.a.util.Duration
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe
import io.reactivex.functions.Action
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.util.concurrent.TimeUnit

/** One build step: [action] normally, [fallbackAction] once the step has failed too often. */
class ElementAction(
    val type: NotificationElement,
    val fallbackAction: (() -> Unit)?,
    val action: () -> Unit
) {
    /**
     * A step without a fallback.
     */
    constructor(type: NotificationElement, action: () -> Unit) : this(type, null, action)
}

/** A custom notification sound and the longest time it may play. */
data class SoundPlayback(val url: String, val maxDuration: Duration)

/**
 * Streams and plays the sound; completes when it ends or when [SoundPlayback.maxDuration] has
 * passed, fails when the player reports an error.
 */
class SoundPrepareSource(
    private val playback: SoundPlayback,
    private val player: MediaPlayer
) : CompletableOnSubscribe {
    /**
     * Listeners are set before prepareAsync, so no event is missed. prepareAsync returns at once
     * and the listeners fire later.
     */
    override fun subscribe(emitter: CompletableEmitter) {
        @Suppress("DEPRECATION")
        player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION)
        player.setOnPreparedListener {
            it.start()
            // The timer is the emitter's disposable, so disposing the emitter cancels it.
            // Whichever comes first, timer or end of sound, completes the Completable and the
            // other is ignored; e.g. a 10 s limit ends a 30 s sound at 10 s.
            emitter.setDisposable(Schedulers.computation().scheduleDirect(
                { emitter.onComplete() }, playback.maxDuration.getMillis(), TimeUnit.MILLISECONDS
            ))
        }
        player.setOnCompletionListener { emitter.onComplete() }
        player.setOnErrorListener { _, what, extra ->
            emitter.tryOnError(IOException("Playing notification sound ${playback.url} failed ($what, $extra)"))
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            true
        }
        // An exception thrown here is routed by Completable.create to onError.
        player.setDataSource(playback.url)
        player.prepareAsync()
    }
}

/** Stops and releases the player once the sound step ends, however it ends. */
class SoundCompletion(
    private val playback: SoundPlayback,
    private val player: MediaPlayer
) : Action {
    override fun run() {
        try {
            // isPlaying may throw when the player is in a state that cannot report it.
            if (player.isPlaying) player.stop()
        } catch (e: IllegalStateException) {
            // Not prepared yet (e.g. timed out while buffering): nothing to stop.
        }
        // The player is released in every case and must not be used after this.
        player.release()
        Logger.trace("Notification", "Notification sound finished", "Sound" to playback.url)
    }
}
