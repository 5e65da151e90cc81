package app.ext

import c.a.a.util.Duration
import co.brimevio.plus.notification.messages.downstream.NotificationButton
import shared.ext.common.helpers.toHex
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

fun days(amount: Long) = Duration(amount, TimeUnit.DAYS)

/**
 * One id per button, by position: the button's own id, else the first 8 hex digits of the MD5 of
 * its position, text and icon (stable for the same message).
 */
fun genActionHash(buttons: List<NotificationButton>): List<String> {
    val md5 = MessageDigest.getInstance("MD5")
    return buttons.mapIndexed { index, button ->
        button.id?.takeIf { it.isNotBlank() }
            ?: md5.digest("$index|${button.text}|${button.icon}".toByteArray())
                .copyOf(4).toHex()
    }
}
