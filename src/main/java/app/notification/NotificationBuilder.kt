/*
 * Turns one downstream NotificationMessage into an Android Notification through a series of Rx
 * steps, each wrapped by runStep with a timeout, failure tracking and an optional fallback. The
 * nested function classes follow their types: NewBuilderCallable creates a Notification.Builder,
 * ApplyStepsFunction fills it through every element step, FinalizeStep builds the Notification,
 * and SoundDownloadStep then adds vibration and plays any custom sound on the finished
 * Notification. Steps dropped after too many failures for the message collect in skippedSteps,
 * which SkippedStepsLogger reads, so logging makes sense only after the steps have run. Successful
 * steps report the shared noError sentinel, which is filtered out, while real failures are merged
 * by combineBuildErrors into one NotificationBuildException. Content taps, dismissals and button
 * taps become PendingIntents to NotificationActionService that carry the message and action as
 * JSON.
 */
package app.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.widget.RemoteViews
import app.config.MoshiProvider
import app.sdk.core.base.SdkConfig
import app.config.RxSchedulers
import app.ext.genActionHash
import app.extensions.isUrl
import app.extensions.millis
import app.extensions.seconds
import app.notification.actions.Action
import app.notification.icon.IconResolver
import app.logging.Logger
import c.a.a.util.RandomUtils
import app.util.rx.singleFrom
import co.brimevio.plus.notification.NotificationActionService
import co.brimevio.plus.notification.NotificationBuildException
import co.brimevio.plus.notification.NotificationStepTimeoutException
import co.brimevio.plus.notification.actions.DialogAction
import co.brimevio.plus.notification.actions.FallbackAction
import co.brimevio.plus.notification.messages.downstream.NotificationMessage
import co.brimevio.plus.notification.messages.downstream.NotificationMessageJsonAdapter
import co.brimevio.plus.notification.utils.ImageDownloader
import com.squareup.moshi.JsonAdapter
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Holds one message and the helpers for building it. skippedSteps grows with each skipped runStep
 * call on this instance and is never cleared here, so every instance keeps its own record of
 * skipped steps.
 */
class NotificationBuilder(
    val message: NotificationMessage,
    val context: Context,
    val notificationSettings: NotificationSettings,
    val errorHandler: NotificationErrorTracker,
    val imageDownloader: ImageDownloader,
    val brimevioConfig: SdkConfig,
    moshi: MoshiProvider
) {
    /**
     * Serializes the whole message into the "notification" extra of every click, button and
     * dismiss intent built below.
     */
    val messageAdapter = NotificationMessageJsonAdapter(moshi.moshi)
    /**
     * Serializes the tapped Action into the "action" extra; dismiss intents do not use it.
     */
    val actionAdapter: JsonAdapter<Action> = moshi.moshi.adapter(Action::class.java)
    /**
     * Steps that runStep swapped for their fallback, or dropped, because errorHandler reported too
     * many failed attempts for this message; SkippedStepsLogger reads this list.
     */
    val skippedSteps = mutableListOf<NotificationElement>()

    /**
     * Builds the explicit service Intent for a tap. The message and action go in as JSON strings
     * and response_action is always "clicked". button_id is added only when a button id is given,
     * so the content click, which passes null, carries no button_id extra.
     */
    fun createActionIntent(
        message: NotificationMessage, action: Action,
        buttonId: String?
    ): Intent {
        val messageJson = messageAdapter.toJson(message)
        val actionJson = actionAdapter.toJson(action)

        // Targets the service by class, so the PendingIntent made from this Intent starts
        // NotificationActionService directly.
        val intent = Intent(context, NotificationActionService::class.java)
        intent.putExtra("action", actionJson)
        intent.putExtra("notification", messageJson)
        intent.putExtra("response_action", "clicked")
        buttonId?.let { intent.putExtra("button_id", it) }

        return intent
    }

    /**
     * Wraps one step's Single with skip handling, a timeout and error reporting, and returns null
     * when there is nothing to run. Callers must treat null as a skipped step. The returned Single
     * subscribes on the io scheduler and delivers on the main scheduler. It fails with the step's
     * own error, or with a NotificationStepTimeoutException on timeout, or with the noError
     * sentinel when a fallback fails.
     */
    fun <T> runStep(
        step: NotificationElement,
        single: Single<T>?,
        fallback: Single<T>? = null
    ): Single<T>? {
        // single may itself be null; then build stays null and runStep returns null even when the
        // step has not failed too often.
        var build: Single<T>? = single
        try {
            // Once a step has failed too often for this message, it is listed in skippedSteps
            // and the fallback runs instead. With no fallback, build becomes null and the caller
            // treats the step as skipped.
            val exceedAttempts = errorHandler.hasExceededAttempts(message.messageId, step)
            if (exceedAttempts) {
                skippedSteps.add(step)
                build = fallback
            }

            // Step specific timeout (key notif_build_step_timeout_<step json name>), then the
            // general one, then the defaults
            val timeout = brimevioConfig.getLong(
                "notif_build_step_timeout_${brimevioConfig.moshi.adapter(
                    NotificationElement::class.java).toJsonValue(step)}", -1L
            ).takeIf { it >= 0L }?.let { millis(it) }
                ?: brimevioConfig.getLong("notif_build_step_timeout", -1L)
                    .takeIf { it >= 0L }?.let { millis(it) }
                ?: when (step) {
                    // Reached only when neither config key holds a value of zero or more. For
                    // example, with notif_build_step_timeout set to 5000 and no step key, every
                    // step gets 5000 ms, and a configured 0 gives a zero timeout. With neither key
                    // set, the sound download gets 35 s and all other steps get 20 s.
                    NotificationElement.SOUND_DOWNLOAD -> seconds(35L)
                    else -> seconds(20L)
                }

            // Nothing is scheduled when build is null. The timeout runs on the main scheduler, so
            // a step that never emits fails with TimeoutException once the chosen duration has
            // passed.
            if (build != null) {
                build = build.subscribeOn(RxSchedulers.ioScheduler)
                    .observeOn(RxSchedulers.mainScheduler)
                    .timeout(timeout.millis, TimeUnit.MILLISECONDS, RxSchedulers.mainScheduler)
                    .onErrorResumeNext(Function<Throwable, Single<T>> { error ->
                        if (exceedAttempts) {
                            // A failing fallback is not recorded and ends as noError, which
                            // ApplyStepsFunction filters out as success. The sound and finalize
                            // steps pass no fallback, so they never reach this branch: a skip
                            // there makes build null instead.
                            Single.error<T>(noError)
                        } else {
                            // Only failures of the primary step are reported to errorHandler;
                            // failures of a fallback return in the branch above.
                            errorHandler.recordReason(message, step)

                            val exceptionToReturn = if (error is TimeoutException) {
                                // Example: a timed-out SOUND_DOWNLOAD step gives the lowercased
                                // toString of the constant in the message (for an enum without its
                                // own toString, "sound_download"), followed by the duration from
                                // formatDuration.
                                val stepString = step.toString().toLowerCase()
                                NotificationStepTimeoutException(
                                    "Notification step '$stepString' timed out after ${timeout.formatDuration()}"
                                )
                            } else {
                                // Any error other than a timeout passes through unchanged.
                                error
                            }
                            Single.error<T>(exceptionToReturn)
                        }
                    })
            }
        } catch (ex: Exception) {
            // Catches exceptions raised while preparing the step, such as reading the attempt
            // count or the timeout config. It turns them into a failing Single, so callers still
            // get something to subscribe to. Errors raised by the step itself are handled in the
            // lambda above.
            errorHandler.recordReason(message, step)
            build = Single.error(ex)
        }

        return build
    }

    /**
     * Creates a high-importance channel only when no channel with this id exists. An existing
     * channel is left as it is, so a later call with other sound or light settings for the same id
     * changes nothing. The caller reaches this only on Android O and above, where
     * NotificationChannel is available.
     */
    fun createChannel(
        channelId: String,
        channelName: String,
        silent: Boolean,
        ledColor: Int?
    ) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // This check is why the LED colour is part of the channel ids built in CHANNEL_ID: an app
        // cannot change a channel's lights or sound once the channel exists.
        if (manager.getNotificationChannel(channelId) == null) {
            val mainChannel = NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_HIGH
            )
            // A silent channel is requested exactly when the custom sound is playable, because
            // SoundDownloadStep plays that sound through MediaPlayer under the same condition.
            if (silent) mainChannel.setSound(null, null)

            // Null and 0 both mean no light; any other value turns the lights on with that colour.
            if (ledColor != null && ledColor != 0) {
                mainChannel.enableLights(true)
                mainChannel.lightColor = ledColor
            }

            manager.createNotificationChannel(mainChannel)
        }
    }

    /**
     * Applies every element step, in the array's order, to one Notification.Builder and emits that
     * same builder, or a NotificationBuildException holding all step errors. Order matters because
     * later steps overwrite earlier ones. For example, IMAGE runs after BIG_CONTENT, so a message
     * with both an image and big text ends with BigPictureStyle replacing BigTextStyle.
     */
    class ApplyStepsFunction(private val builder: NotificationBuilder) :
        Function<Notification.Builder, Single<Notification.Builder>> {

        override fun apply(notifBuilder: Notification.Builder): Single<Notification.Builder> {
            // Each ElementAction pairs a NotificationElement with the code that applies it.
            // SMALL_ICON alone also gives a second lambda; runStep receives that fallbackAction
            // for use once the step has failed too often for the message.
            val steps = arrayOf<ElementAction>(

                ElementAction(NotificationElement.ACTION_INTENT, {
                    // A FallbackAction still becomes the content intent; it is only reported as
                    // BAD_ACTION.
                    if (builder.message.action is FallbackAction) {
                        builder.errorHandler.recordError(builder.message, NotificationError.BAD_ACTION)
                    }
                    // A random request code keeps this PendingIntent apart from those of other
                    // notifications, because PendingIntent matching ignores extras.
                    // FLAG_UPDATE_CURRENT still refreshes the extras if a match occurs.
                    val actionIntent = PendingIntent.getService(
                        builder.context,
                        RandomUtils.nextRandomInt(), builder.createActionIntent(
                            builder.message,
                            builder.message.action, null
                        ),
                        PendingIntent.FLAG_UPDATE_CURRENT or IMMUTABLE
                    )
                    notifBuilder.setContentIntent(actionIntent)
                }),

                ElementAction(NotificationElement.DISMISS_INTENT, {
                    // The dismiss intent carries the message but no action or button_id, and its
                    // response_action is "dismissed", which sets it apart from the "clicked"
                    // intents.
                    val messageData = builder.messageAdapter.toJson(builder.message)
                    val dismissIntent = Intent(builder.context, NotificationActionService::class.java)
                    dismissIntent.putExtra("notification", messageData)
                    dismissIntent.putExtra(
                        "response_action",
                        "dismissed"
                    )

                    val deleteIntent = PendingIntent.getService(
                        builder.context, RandomUtils.nextRandomInt(),
                        dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT or IMMUTABLE
                    )
                    notifBuilder.setDeleteIntent(deleteIntent)
                }),

                ElementAction(NotificationElement.BACKGROUND_IMAGE, {
                    // With a blank or missing URL the standard layout stays, and the CONTENT step
                    // fills in the title and text instead.
                    if (!builder.message.backgroundImageUrl.isNullOrBlank()) {

                        val remoteView = RemoteViews(
                            builder.context.packageName,
                            R.layout.brimevio_custom_notification
                        )

                        // The download returns the bitmap directly, so its time counts against
                        // this step's timeout.
                        val bkrndImage = builder.imageDownloader.downloadImage(builder.message.backgroundImageUrl)
                        remoteView.setImageViewBitmap(R.id.brimevio_notif_bkgrnd_image, bkrndImage)

                        // setCustomContentView exists from Android N; older versions take the
                        // RemoteViews through setContent.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            notifBuilder.setCustomContentView(remoteView)
                        } else {
                            notifBuilder.setContent(remoteView)
                        }
                    }
                }),

                ElementAction(NotificationElement.CONTENT, {
                    // Skipped whenever BACKGROUND_IMAGE set a custom view, so the two never both
                    // supply content. Example: with the title blank and bigTitle "Sale", the title
                    // shown is "Sale". The text falls back to bigContent in the same way.
                    if (builder.message.backgroundImageUrl.isNullOrBlank()) {
                        notifBuilder.setContentTitle(
                            if (builder.message.title.isNullOrBlank())
                                builder.message.bigTitle
                            else
                                builder.message.title
                        )

                        notifBuilder.setContentText(
                            if (builder.message.content.isNullOrBlank())
                                builder.message.bigContent
                            else
                                builder.message.content
                        )
                    }
                }),

                ElementAction(NotificationElement.BIG_CONTENT, {
                    // Runs only when at least one big field is present, and each big field falls
                    // back to its short one. Example: with bigTitle "Sale" and bigContent blank,
                    // the title is "Sale" and the expanded text is content.
                    if (!builder.message.bigTitle.isNullOrBlank() || !builder.message.bigContent.isNullOrBlank()) {
                        val bigText = Notification.BigTextStyle()
                        bigText.setBigContentTitle(
                            if (builder.message.bigTitle.isNullOrBlank())
                                builder.message.title
                            else
                                builder.message.bigTitle
                        )

                        bigText.bigText(
                            if (builder.message.bigContent.isNullOrBlank())
                                builder.message.content
                            else
                                builder.message.bigContent
                        )

                        if (!builder.message.summary.isNullOrBlank()) {
                            bigText.setSummaryText(builder.message.summary)
                        }
                        notifBuilder.setStyle(bigText)
                    }
                }),

                ElementAction(NotificationElement.IMAGE, {
                    // When imageUrl is set, this style replaces any BigTextStyle from BIG_CONTENT.
                    // Its title and summary come only from bigTitle and summary, without the
                    // short-field fallbacks used there.
                    if (!builder.message.imageUrl.isNullOrBlank()) {
                        val bigPicture = Notification.BigPictureStyle()
                        if (!builder.message.bigTitle.isNullOrBlank())
                            bigPicture.setBigContentTitle(builder.message.bigTitle)

                        if (!builder.message.summary.isNullOrBlank()) {
                            bigPicture.setSummaryText(builder.message.summary)
                        }

                        if (!builder.message.bigIconUrl.isNullOrBlank()) {
                            // The big icon and the picture are both downloaded within this step,
                            // so a failure in either download fails the whole step.
                            bigPicture.bigLargeIcon(builder.imageDownloader.downloadImage(builder.message.bigIconUrl))
                        }

                        bigPicture.bigPicture(builder.imageDownloader.downloadImage(builder.message.imageUrl))

                        notifBuilder.setStyle(bigPicture)
                    }
                }),

                ElementAction(
                    NotificationElement.SMALL_ICON,
                    {
                        // Falls back to the empty icon, or to the app icon if it is missing
                        val emptyIconId = builder.context.resources.getIdentifier(
                            "brimevio_ic_empty", "drawable",
                            builder.context.packageName
                        )
                        notifBuilder.setSmallIcon(
                            if (emptyIconId <= 0)
                                builder.context.applicationInfo.icon
                            else
                                emptyIconId
                        )
                    },
                    {
                        // The built-in icon takes precedence over any icon URL or icon name.
                        if (builder.message.useBrimevioIcon) {
                            notifBuilder.setSmallIcon(app.R.drawable.ic_brimevio)
                        } else {
                            val smallIconUrl = builder.message.smallIconUrl

                            // A bitmap icon from a URL needs Icon, which exists from Android M. On
                            // older devices, or when smallIconUrl is no URL, the name-based
                            // branches below run instead.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                                smallIconUrl != null && smallIconUrl.isUrl()
                            ) {
                                notifBuilder.setSmallIcon(
                                    Icon.createWithBitmap(
                                        builder.imageDownloader.downloadImage(builder.message.smallIconUrl)
                                    )
                                )
                            } else {
                                // Example: with no icon name, a Lollipop or later device that has
                                // an ic_silhouette drawable uses it. Before Lollipop, or when that
                                // drawable is missing, the app icon is used.
                                if (builder.message.smallIcon.isNullOrBlank()) {
                                    val isLollipopUp = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP

                                    // Uses ic_silhouette as small icon for lollipop and above
                                    // if not exist, the app icon will be returned
                                    val iconId = builder.context.resources.getIdentifier(
                                        "ic_silhouette",
                                        "drawable", builder.context.packageName
                                    )
                                    notifBuilder.setSmallIcon(
                                        if (isLollipopUp && iconId > 0)
                                            iconId
                                        else
                                            builder.context.applicationInfo.icon
                                    )
                                } else {
                                    val iconResId = IconResolver.getIconId(
                                        builder.context,
                                        builder.message.smallIcon
                                    )
                                    // getIdentifier and IconResolver give 0 for an unknown name.
                                    // This falls back to brimevio_ic_empty, or to the app icon when
                                    // that is also missing.
                                    if (iconResId > 0) {
                                        notifBuilder.setSmallIcon(iconResId)
                                    } else {
                                        // The notification is still shown after the missing name
                                        // is reported, with the empty icon or the app icon.
                                        builder.errorHandler.recordError(
                                            builder.message,
                                            NotificationError.ICON_NOT_EXIST
                                        )
                                        // Falls back to the empty icon, or to the app icon if it is missing
                                        val emptyIconId = builder.context.resources.getIdentifier(
                                            "brimevio_ic_empty", "drawable",
                                            builder.context.packageName
                                        )
                                        notifBuilder.setSmallIcon(
                                            if (emptyIconId <= 0)
                                                builder.context.applicationInfo.icon
                                            else
                                                emptyIconId
                                        )
                                    }
                                }
                            }
                        }
                    }
                ),

                ElementAction(NotificationElement.ICON, {
                    // Nothing is set when iconUrl is blank, so the notification then has no large
                    // icon.
                    if (!builder.message.iconUrl.isNullOrBlank()) {
                        var iconUrl = builder.message.iconUrl
                        // Densities up to medium use "-m", up to high "-h", up to xhigh "-xh",
                        // up to xxhigh "-xxh"; above that the URL is used as it is.
                        val density = builder.context.resources.displayMetrics.densityDpi
                        val densityKey = when {
                            density <= DisplayMetrics.DENSITY_MEDIUM -> "-m"
                            density <= DisplayMetrics.DENSITY_HIGH -> "-h"
                            density <= DisplayMetrics.DENSITY_XHIGH -> "-xh"
                            density > DisplayMetrics.DENSITY_XXHIGH -> ""
                            else -> "-xxh"
                        }

                        // The density suffix goes before the last dot. Example: a URL ending in
                        // "icon.png" becomes "icon-h.png" on a 240 dpi screen and "icon-xxh.png"
                        // at exactly 480 dpi. At 640 dpi it stays unchanged.
                        val dotIndex = iconUrl!!.lastIndexOf(".")
                        val extension = iconUrl.substring(dotIndex)
                        iconUrl = iconUrl.substring(0, iconUrl.lastIndexOf("."))
                        iconUrl = iconUrl + densityKey + extension

                        Logger.trace(
                            "Notification",
                            "Notification icon url for this device ",
                            "Density" to density.toString(),
                            "Icon url" to iconUrl
                        )

                        notifBuilder.setLargeIcon(builder.imageDownloader.downloadImage(iconUrl))
                    }
                }),

                ElementAction(NotificationElement.DIALOG_ICON, {
                    // Checks the main action and every button action. Only DialogAction icons
                    // given as a real URL are prefetched, and nothing is added to the builder
                    // here.
                    val handlers = listOf(builder.message.action) + builder.message.buttons.map { it.action }
                    handlers.forEach {
                        if (it is DialogAction && it.iconUrl != null &&
                            it.iconUrl.isUrl()
                        ) {
                            builder.imageDownloader.prefetchImage(it.iconUrl)
                        }
                    }
                }),

                ElementAction(NotificationElement.BUTTONS, {
                    if (builder.message.buttons.isNotEmpty()) {
                        // genActionHash yields one id per button, in the same order as buttons.
                        // The id at each index goes into that button's intent as button_id.
                        val buttonIds = genActionHash(builder.message.buttons)

                        builder.message.buttons.forEachIndexed { index, notificationButton ->
                            val icon = if (notificationButton.icon.isNullOrBlank()) {
                                // Empty icon for buttons without an icon
                                builder.context.resources.getIdentifier(
                                    "brimevio_ic_empty",
                                    "drawable", builder.context.packageName
                                )
                            } else {
                                // A name that resolves to 0 is recorded as BUTTON_ICON_NOT_EXIST
                                // and replaced by brimevio_ic_empty. The icon can still be 0 if that
                                // drawable is missing too.
                                var iconId: Int = IconResolver.getIconId(
                                    builder.context,
                                    notificationButton.icon
                                )
                                // IconResolver reports an unknown name as 0, which is the only
                                // value treated as missing here.
                                if (iconId == 0) {
                                    builder.errorHandler.recordError(
                                        builder.message,
                                        NotificationError.BUTTON_ICON_NOT_EXIST
                                    )

                                    // Empty icon when the button icon can't be found
                                    iconId = builder.context.resources.getIdentifier(
                                        "brimevio_ic_empty", "drawable",
                                        builder.context.packageName
                                    )
                                }
                                iconId
                            }

                            val buttonId = buttonIds[index]
                            // A FallbackAction is reported as BAD_BUTTON_ACTION, but its button is
                            // still added with that action.
                            if (notificationButton.action is FallbackAction) {
                                builder.errorHandler.recordError(
                                    builder.message,
                                    NotificationError.BAD_BUTTON_ACTION
                                )
                            }
                            // Button intents use no FLAG_UPDATE_CURRENT, unlike the others. Each
                            // still gets its own random request code.
                            val actionResponse = PendingIntent.getService(
                                builder.context,
                                RandomUtils.nextRandomInt(), builder.createActionIntent(
                                    builder.message,
                                    notificationButton.action, buttonId
                                ),
                                IMMUTABLE
                            )

                            // Chooses one of three ways by version. From M the action uses an Icon
                            // built from the resource id; from KITKAT_WATCH it uses the
                            // Action.Builder that takes the id directly; before that it uses the
                            // older addAction(int, text, intent).
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                var icon = Icon.createWithResource(builder.context, icon)

                                val action = Notification.Action.Builder(
                                    icon,
                                    notificationButton.text, actionResponse
                                ).build()
                                notifBuilder.addAction(action)
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                                val action = Notification.Action.Builder(
                                    icon,
                                    notificationButton.text,
                                    actionResponse
                                ).build()
                                notifBuilder.addAction(action)
                            } else {
                                notifBuilder.addAction(
                                    icon, notificationButton.text,
                                    actionResponse
                                )
                            }
                        }
                    }
                }),

                ElementAction(NotificationElement.TICKER, {
                    if (!builder.message.ticker.isNullOrBlank()) {
                        notifBuilder.setTicker(builder.message.ticker)
                    }
                }),

                ElementAction(NotificationElement.AUTO_CANCEL, {
                    // Always on, so tapping the notification also removes it.
                    notifBuilder.setAutoCancel(true)
                }),

                ElementAction(NotificationElement.ON_GOING, {
                    notifBuilder.setOngoing(builder.message.ongoing)
                }),

                ElementAction(NotificationElement.CHANNEL_ID, {
                    // Channels exist only from Android O; earlier versions get no channel id from
                    // this step.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val audioManager = builder.context
                            .getSystemService(Context.AUDIO_SERVICE) as AudioManager
                        // The ringer mode is read once here. Together with the sound check and the
                        // user setting, it decides between the silent and the default channels
                        // below.
                        val ringerMode = audioManager.ringerMode

                        // A channel id from the message is used as given; this step does not
                        // create that channel.
                        if (!builder.message.channelId.isNullOrBlank()) {
                            notifBuilder.setChannelId(builder.message.channelId)
                        } else {
                            // Case one: the custom sound is playable (valid sound, custom sound
                            // enabled, ringer normal) and the LED colour is valid. This gives a
                            // silent channel whose id ends with ledColor and which is created with
                            // that colour's lights.
                            if (builder.message.hasValidLedColor() &&
                                builder.message.hasValidSound() &&
                                builder.notificationSettings.isCustomSoundEnabled() &&
                                ringerMode == AudioManager.RINGER_MODE_NORMAL
                            ) {

                                notifBuilder.setChannelId(
                                    "__brimevio_notif_silent_channel_id" +
                                            builder.message.ledColor
                                )
                                // Example: a ledColor whose number is 255 gives the silent id
                                // followed by that colour's text, and a channel with lightColor
                                // 255, so each colour keeps its own channel.
                                builder.createChannel(
                                    "__brimevio_notif_silent_channel_id" + builder.message.ledColor,
                                    "Alternative Channel",
                                    true,
                                    builder.message.ledColor?.toDouble()?.toInt()
                                )
                            } else if (builder.message.hasValidSound() &&
                                builder.notificationSettings.isCustomSoundEnabled() &&
                                ringerMode == AudioManager.RINGER_MODE_NORMAL &&
                                !builder.message.hasValidLedColor()
                            ) {
                                // Case two: the custom sound is playable and there is no valid LED
                                // colour. All such messages share one silent channel without
                                // lights.
                                notifBuilder.setChannelId("__brimevio_notif_silent_channel_id")
                                builder.createChannel(
                                    "__brimevio_notif_silent_channel_id",
                                    "Alternative Channel",
                                    true,
                                    0
                                )
                            } else if ((builder.message.hasValidSound() &&
                                        builder.notificationSettings.isCustomSoundEnabled() &&
                                        ringerMode == AudioManager.RINGER_MODE_NORMAL) ||
                                !builder.message.hasValidLedColor()
                            ) {
                                // Reached only when the custom sound is not playable, because the
                                // two branches above took every playable case. The outer condition
                                // then reduces to "no valid LED colour", so this inner check holds
                                // here and sets the shared default channel, which has sound and no
                                // lights.
                                if ((!builder.message.hasValidSound() ||
                                            !builder.notificationSettings.isCustomSoundEnabled() ||
                                            ringerMode != AudioManager.RINGER_MODE_NORMAL) &&
                                    !builder.message.hasValidLedColor()
                                ) {
                                    notifBuilder.setChannelId("__brimevio_notif_channel_id")
                                    builder.createChannel(
                                        "__brimevio_notif_channel_id",
                                        "Default Channel",
                                        false,
                                        0
                                    )
                                }
                            } else {
                                // Remaining case: the custom sound is not playable but the LED
                                // colour is valid. This gives a sounding default channel per
                                // colour, with ledColor at the end of its id.
                                notifBuilder.setChannelId(
                                    "__brimevio_notif_channel_id" +
                                            builder.message.ledColor
                                )
                                builder.createChannel(
                                    "__brimevio_notif_channel_id" + builder.message.ledColor,
                                    "Default Channel",
                                    false,
                                    builder.message.ledColor?.toDouble()?.toInt()
                                )
                            }
                        }
                    }
                }),

                ElementAction(NotificationElement.LED, {
                    if (builder.message.hasValidLedColor()) {
                        notifBuilder.setLights(
                            builder.message.ledColor!!.toDouble().toInt(),
                            builder.message.ledOnTime, builder.message.ledOffTime
                        )
                    } else if (builder.message.ledColor != null) {
                        // Only a given colour that is no number is a wrong format; none means no LED.
                        builder.errorHandler.recordError(
                            builder.message,
                            NotificationError.LED_WRONG_FORMAT
                        )
                    }
                }),

                ElementAction(NotificationElement.SOUND, {
                    val audioManager = builder.context
                        .getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    val ringerMode = audioManager.ringerMode
                    // The default sound is used unless the custom sound will be played
                    if (!builder.message.soundUrl.isUrl() ||
                        !builder.notificationSettings.isCustomSoundEnabled() ||
                        ringerMode != AudioManager.RINGER_MODE_NORMAL
                    ) {
                        notifBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                    }
                }),

                ElementAction(NotificationElement.BADGE, {
                    // A null badge count leaves the number unset without a warning; 0 or below
                    // only logs a warning.
                    builder.message.badgeCount?.let {
                        if (it > 0) {
                            notifBuilder.setNumber(it)
                        } else {
                            Logger.warn(
                                "Notification",
                                "Notification badge value should not be less " +
                                        "than 1 otherwise it will be ignored"
                            )
                        }
                    }
                }),

                ElementAction(NotificationElement.PRIORITY, {
                    // Example: 1 gives PRIORITY_HIGH, while 2, 7 or -3 all fall through else to
                    // PRIORITY_MAX.
                    val priority = when (builder.message.priority) {
                        -2 -> Notification.PRIORITY_MIN
                        -1 -> Notification.PRIORITY_LOW
                        0 -> Notification.PRIORITY_DEFAULT
                        1 -> Notification.PRIORITY_HIGH
                        else -> Notification.PRIORITY_MAX
                    }

                    // Before Android O this sets the notification's importance; from O on, the
                    // channel importance governs instead.
                    notifBuilder.setPriority(priority)
                })
            )

            // concatMap runs the steps one after another on the same builder, never in parallel.
            // Each step becomes a single item: noError on success or skip, or its Exception on
            // failure. A failing step therefore does not stop the later ones, and every error is
            // collected.
            return Observable.fromIterable(steps.toList())
                .concatMap<Exception> { step ->
                    val stepResult = builder.runStep(
                        step.type,
                        singleFrom { step.action() },
                        step.fallbackAction?.let { singleFrom(it) }
                    )
                    // A null stepResult means the step was skipped with no fallback, and it counts
                    // as success.
                    stepResult?.map { builder.noError }
                        ?.onErrorReturn { throwable -> throwable as Exception }
                        ?.toObservable() ?: Observable.just(builder.noError)
                }
                .filter { it != builder.noError }
                .toList()
                .flatMap<Notification.Builder> { errors ->
                    if (errors.isEmpty()) {
                        Single.just(notifBuilder)
                    } else {
                        // All step errors are merged into one exception. Example: two failing
                        // steps give "Notification build failed with 2 errors".
                        Single.error<Notification.Builder>(combineBuildErrors(errors))
                    }
                }
        }
    }

    /**
     * Runs on the finished Notification and emits that same object. In vibrate mode it adds the
     * default vibration. When the custom sound is playable, it adds vibration as well and plays
     * the sound through MediaPlayer before emitting.
     */
    class SoundDownloadStep(val builder: NotificationBuilder) : Function<Notification, Single<Notification>> {
        override fun apply(notif: Notification): Single<Notification> {
            val step = NotificationElement.SOUND_DOWNLOAD
            // defer reads the ringer mode when the step is subscribed, on the io scheduler chosen
            // by runStep, not when apply is called.
            val soundDownloadAction = Single.defer<Notification> {
                val audioManager = builder.context
                    .getSystemService(Context.AUDIO_SERVICE) as AudioManager
                val ringerMode = audioManager.ringerMode

                if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                    // Vibrate mode never plays the custom sound, even when the message has one.
                    notif.defaults = notif.defaults or Notification.DEFAULT_VIBRATE
                    Single.just(notif)
                } else {
                    if (ringerMode == AudioManager.RINGER_MODE_NORMAL &&
                        builder.message.hasValidSound() && builder.notificationSettings.isCustomSoundEnabled()
                    ) {

                        notif.defaults = notif.defaults or
                                Notification.DEFAULT_VIBRATE

                        val soundUrl = builder.message.soundUrl!!
                        // Limits the playback to notif_max_sound_duration when that is zero or
                        // more, otherwise to 5 s; for example, 3000 gives 3000 ms. The 35 s
                        // SOUND_DOWNLOAD timeout in runStep still bounds the whole step.
                        val timeout = builder.brimevioConfig.getLong("notif_max_sound_duration", -1L)
                            .takeIf { it >= 0L }?.let { millis(it) }
                            ?: seconds(5L)
                        val playback = SoundPlayback(soundUrl, timeout)
                        // A new MediaPlayer for each notification; SoundPrepareSource and
                        // SoundCompletion both receive this player and the same playback.
                        val mediaPlayer = MediaPlayer()

                        // Completes when SoundPrepareSource signals it. doFinally runs
                        // SoundCompletion on completion, on error or on disposal, which includes a
                        // step timeout. toSingleDefault then emits notif.
                        Completable.create(
                            SoundPrepareSource(
                                playback,
                                mediaPlayer
                            )
                        )
                            .doFinally(SoundCompletion(playback, mediaPlayer))
                            .toSingleDefault(notif)
                    } else {
                        // Silent mode, or normal mode without a playable custom sound, leaves the
                        // notification as it is.
                        Single.just(notif)
                    }
                }
            }

            // With no fallback, a skipped step gives null and the notification continues
            // unchanged. A failure becomes a NotificationBuildException holding that one error.
            return builder.runStep(step, soundDownloadAction)
                ?.onErrorResumeNext(Function<Throwable, Single<Notification>> {
                    Single.error(combineBuildErrors(listOf(it)))
                })
                ?.map { notif }
                ?: Single.just(notif)
        }
    }

    /**
     * Calls build() as the FINALIZE step. With no fallback, a skip yields null and ends in
     * IllegalStateException, so no Notification is emitted.
     */
    class FinalizeStep(private val builder: NotificationBuilder) : Function<Notification.Builder, Single<Notification>> {
        override fun apply(notifBuilder: Notification.Builder) : Single<Notification> {
            return builder.runStep(NotificationElement.FINALIZE,
                Single.fromCallable(Callable { notifBuilder.build() }))
                ?.onErrorResumeNext(Function<Throwable, Single<Notification>> {
                    Single.error(combineBuildErrors(listOf(it)))
                })
                ?: Single.error(IllegalStateException("Cannot continue notification building due to failure in finalize step "))
        }
    }

    /**
     * Warns about the steps skipped for this message: one message names a single step, another
     * counts and lists several, and nothing is logged when none were skipped. It reads
     * skippedSteps at the moment it is called, so it must run after the steps.
     */
    class SkippedStepsLogger(private val builder: NotificationBuilder) : Consumer<Any> {

        override fun accept(next: Any?) {
            if (builder.skippedSteps.size == 1) {
                val step = builder.skippedSteps[0]
                Logger.warn("Notification",
                    "Skipped notification build '${step.name.toLowerCase()}' " +
                            "step due to too many failures",
                    "Message Id" to builder.message.messageId)
            } else if (builder.skippedSteps.isNotEmpty()) {
                Logger.warn("Notification",
                    "Skipped ${builder.skippedSteps.size} notification build steps " +
                            "due to too many failures",
                    "Message Id" to builder.message.messageId,
                    "Skipped Steps" to builder.skippedSteps.map { it.name.toLowerCase() })
            }
        }
    }

    /**
     * Creates the Notification.Builder that the steps fill in. It is given no channel id; the
     * CHANNEL_ID step sets one on O and above.
     */
    class NewBuilderCallable(private val builder: NotificationBuilder) : Callable<Notification.Builder> {
        override fun call(): Notification.Builder {
            return Notification.Builder(builder.context)
        }
    }

    // Marks a step which finished without an error
    val noError = Exception()

    /**
     * Shared by all instances: the PendingIntent mutability flag and the error merger used by the
     * steps.
     */
    companion object {
        // Android 12+ (target 31+) requires a mutability flag; the intents are never changed later.
        val IMMUTABLE = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0

        // Keeps every error in the list. One error gives "Notification build failed" and several
        // give a message with their count. An empty list throws IllegalStateException through
        // error(); the callers here always pass at least one error.
        fun combineBuildErrors(errors: List<Throwable>): NotificationBuildException {
            return when {
                errors.size == 1 ->
                    NotificationBuildException("Notification build failed", errors)
                errors.isEmpty() ->
                    error("Notification build exception can not be built with no exceptions")
                else ->
                    NotificationBuildException(
                        "Notification build failed with ${errors.size} errors",
                        errors
                    )
            }
        }
    }
}
