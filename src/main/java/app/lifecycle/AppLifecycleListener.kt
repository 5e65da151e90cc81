/*
 * Publishes the host's activity and fragment resume and pause events through four RxJava subjects.
 * A PublishSubject replays nothing, so a subscriber sees only the events emitted after it
 * subscribes.
 */
package app.lifecycle

import android.app.Activity
import androidx.fragment.app.Fragment
import io.reactivex.subjects.PublishSubject

/**
 * Lifecycle events of the host's activities and fragments, fed by [LifecycleNotifier] on the
 * main thread.
 */
class AppLifecycleListener {
    val resumeNotifier: PublishSubject<Activity> = PublishSubject.create()
    val pauseNotifier: PublishSubject<Activity> = PublishSubject.create()
    val fragmentResumeNotifier: PublishSubject<Fragment> = PublishSubject.create()
    val fragmentPauseNotifier: PublishSubject<Fragment> = PublishSubject.create()
}
