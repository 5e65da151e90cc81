/*
 * Two enums read and written by Moshi through their @Json names: the steps a notification goes
 * through while it is built, and the problems that can be found in a message. The @Json name, not
 * the constant name, is the spelling used in JSON and in config keys. For example, BIG_TEXT's step
 * timeout key is notif_build_step_timeout_big_text.
 */
package app.notification

import com.squareup.moshi.Json

/**
 * The build steps of a notification. The JSON names (lower case) appear in config keys such as
 * notif_build_step_timeout_<name> and notif_build_step_max_attempts_<name>.
 */
enum class NotificationElement {
    @Json(name = "action_intent") ACTION_INTENT,
    @Json(name = "dismiss_intent") DISMISS_INTENT,
    @Json(name = "background_image") BACKGROUND_IMAGE,
    @Json(name = "content") CONTENT,
    @Json(name = "big_content") BIG_CONTENT,
    @Json(name = "big_title") BIG_TITLE,
    @Json(name = "big_text") BIG_TEXT,
    @Json(name = "image") IMAGE,
    @Json(name = "small_icon") SMALL_ICON,
    @Json(name = "icon") ICON,
    @Json(name = "dialog_icon") DIALOG_ICON,
    @Json(name = "buttons") BUTTONS,
    @Json(name = "ticker") TICKER,
    @Json(name = "auto_cancel") AUTO_CANCEL,
    @Json(name = "on_going") ON_GOING,
    @Json(name = "channel_id") CHANNEL_ID,
    @Json(name = "category") CATEGORY,
    @Json(name = "color") COLOR,
    @Json(name = "led") LED,
    @Json(name = "sound") SOUND,
    @Json(name = "badge") BADGE,
    @Json(name = "priority") PRIORITY,
    @Json(name = "sound_download") SOUND_DOWNLOAD,
    @Json(name = "finalize") FINALIZE
}

/** Problems found in a message while it is built; counted per message by NotificationErrorTracker. */
enum class NotificationError {
    /**
     * A name that is not listed here is rejected by Moshi's standard enum adapter with a
     * JsonDataException.
     */
    @Json(name = "bad_action") BAD_ACTION,
    @Json(name = "bad_button_action") BAD_BUTTON_ACTION,
    @Json(name = "icon_not_exist") ICON_NOT_EXIST,
    @Json(name = "button_icon_not_exist") BUTTON_ICON_NOT_EXIST,
    @Json(name = "led_wrong_format") LED_WRONG_FORMAT
}
