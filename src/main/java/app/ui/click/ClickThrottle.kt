package app.ui.click

internal class ClickThrottle {
    private var lastClickTime: Long = 0

    // Moves the stored time forward only when more than a second has passed since it was last set
    fun throttledTime(): Long {
        val now = System.currentTimeMillis()

        // Strictly more than 1000 ms. Set at 5000, a call at 5800 returns 5000 and one at 6001
        // returns 6001.
        if (now - lastClickTime > 1000) lastClickTime = now

        return lastClickTime
    }
}
