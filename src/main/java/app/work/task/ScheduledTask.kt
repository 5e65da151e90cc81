/*
 * Base for periodic tasks; each must give a periodic work policy, a repeat interval and a flex
 * window.
 */
package app.work.task

import c.a.a.util.Duration

abstract class ScheduledTask : BaseTask() {
    abstract val policy: androidx.work.ExistingPeriodicWorkPolicy
    abstract val flexTime: Duration
    abstract val repeatInterval: Duration
}
