/*
 * Tracks two one-shot stages with CompletableSubjects, which replay completion to late subscribers
 * and ignore repeated onComplete calls. waitForRegistration subscribes to the registration stage
 * only after init completes. hide keeps callers from completing the stages themselves.
 */
package co.brimevio.plus

import android.content.Context
import io.reactivex.Completable
import io.reactivex.subjects.CompletableSubject

/**
 * The SDK's start stages. Each stage completes once; waiting on a stage that already completed
 * completes at once.
 */
class BrimevioLifecycle(val context: Context) {
    private val initSubject = CompletableSubject.create()
    private val registrationSubject = CompletableSubject.create()

    val isInitialized: Boolean get() = initSubject.hasComplete()
    val isRegistered: Boolean get() = registrationSubject.hasComplete()

    fun waitForInit(): Completable = initSubject.hide()

    /** Completes after registration, which itself only starts after initialisation. */
    fun waitForRegistration(): Completable = initSubject.andThen(registrationSubject).hide()

    /**
     * Completing init lets pending waitForRegistration calls move on to the registration stage.
     */
    fun initComplete() = initSubject.onComplete()

    fun registrationComplete() = registrationSubject.onComplete()
}
