/*
 * The component is stored in a volatile field that start sets once the graph is ready. Until then,
 * getCore returns null and the user-data setters and tag calls do nothing beyond a warning. Tag
 * calls wait for registration before acting. Every listener call goes through notifyCallback,
 * which posts it to the main scheduler and logs any Exception it throws.
 */
package app.topic

import app.config.ComponentLocator
import app.config.RxSchedulers
import app.di.BrimevioComponent
import app.di.CoreComponent
import app.logging.Logger
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The SDK's facade: start state, listeners, user data and tags. The init provider hands it the
 * component graph through [start].
 */
object PushManager {
    /** A listener the SDK calls back on the main thread. */
    interface Callback {
        fun a()
    }

    @Volatile
    private var core: CoreComponent? = null
    private val initListeners = CopyOnWriteArrayList<Callback>()

    /** Called by the init provider once the graph is built and the manifest read. */
    internal fun start(component: CoreComponent) {
        // The component is set before listeners run, so they already see isInitialized through it
        // once initComplete has run.
        core = component
        ComponentLocator.register(BrimevioComponent::class.java, BrimevioComponent(component))
        component.getLifecycle().initComplete()
        // Init listeners stay in the list after they are notified; start notifies every listener
        // registered so far.
        initListeners.forEach { notifyCallback(it) }
    }

    fun isInitialized(): Boolean = core?.getLifecycle()?.isInitialized == true

    fun isRegistered(): Boolean = core?.getLifecycle()?.isRegistered == true

    /** Runs [listener] once initialisation is complete, at once if it already is. */
    fun setInitListener(listener: Callback) {
        initListeners.add(listener)
        // A listener added after start is notified at once, and start still includes it in the
        // list.
        if (isInitialized()) notifyCallback(listener)
    }

    /** The core component, or null (logging [failMessage]) before initialisation. */
    fun getCore(failMessage: String): CoreComponent? {
        val component = core
        // Returns null rather than throwing, so callers use ?. and become no-ops before init.
        if (component == null) Logger.warn("Brimevio", "$failMessage: Brimevio is not initialized")
        return component
    }

    fun <T> getComponent(type: Class<T>): T? = ComponentLocator.getComponent(type)

    fun setEmail(email: String) {
        getCore("Setting email failed")?.getUserTracker()?.setEmail(email)
    }

    fun setMobile(mobile: String) {
        getCore("Setting mobile failed")?.getUserTracker()?.setPhoneNumber(mobile)
    }

    fun setId(id: String) {
        getCore("Setting custom id failed")?.getUserTracker()?.setCustomId(id)
    }

    /** Adds tags once registered; [callback] runs when they are stored and sent. */
    fun addTags(tags: Map<String, String>, callback: Callback) {
        val component = getCore("Adding tags failed") ?: return
        // Once registration completes, TagsUpdater handles storing, sending and the callback.
        component.getLifecycle().waitForRegistration()
            .subscribe(TagsUpdater(BrimevioComponent(component), tags, callback))
    }

    /** Removes tags once registered; [callback] runs when the removal is sent. */
    fun removeTags(tags: List<String>, callback: Callback) {
        val component = getCore("Removing tags failed") ?: return
        // On error the callback is not called, and the error is dropped.
        component.getLifecycle().waitForRegistration()
            .andThen(component.getUserTracker().tagManager.unsubscribe(tags))
            .subscribe({ notifyCallback(callback) }, { })
    }

    /** Calls [callback] on the main thread; an exception it throws is logged. */
    fun notifyCallback(callback: Callback) {
        RxSchedulers.mainScheduler.scheduleDirect {
            try {
                // Only Exception is caught; an Error thrown by the callback is not.
                callback.a()
            } catch (e: Exception) {
                Logger.errorWithThrowable("Brimevio", "Unhandled exception in Brimevio callback", e)
            }
        }
    }
}
