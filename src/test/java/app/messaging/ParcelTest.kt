/*
 * Exercises the started SDK's upstream post office directly. Messages added to its store with a
 * ParcelStatus are collated into size-limited parcels and serialized with a stamp; FcmService's
 * send-error callback is then driven to check splitting, dropping and backoff. Note gives each
 * message a known JSON size, and RetryingTask is a worker that never succeeds, so size and attempt
 * limits can be reached exactly. Each test starts from startUpstream and waits until no message is
 * still queued, so the store holds only what the test adds. The core, office and fcmService
 * helpers are the top-level ones in UpstreamTest.kt.
 */
package app.messaging

import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import app.messaging.upstream.ParcelStatus.*
import app.messaging.upstream.StampedParcel
import app.messaging.upstream.UpstreamParcel
import app.rx.ops.BufferOperator
import app.work.task.WorkerTask
import c.a.a.util.Debouncer
import c.a.a.util.Duration
import co.brimevio.plus.internal.task.BrimevioTaskPerformer
import co.brimevio.plus.internal.task.StoredTaskInfo
import co.brimevio.plus.messaging.UpstreamMessage
import co.brimevio.plus.messaging.UpstreamMessageState
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.SendException
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.valsanex.app.waitFor
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.PublishSubject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.IOException
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

/** A message of any type whose JSON is {"text":"<text>"} (15 bytes for a 4-letter text). */
private class Note(type: Int, val text: String, millis: Long? = null) : UpstreamMessage(type) {
    /**
     * A given millis overrides timeSource. In the JSON test, the type-10 notes get 2000 and 1000,
     * and only the one with 2000 is written.
     */
    init { millis?.let { timeSource = Duration(it, TimeUnit.MILLISECONDS) } }
    /**
     * The output is exactly {"text":"…"}; with a 4-letter text that is 15 bytes, which the
     * size-limit test counts on.
     */
    override fun writeTo(moshi: Moshi, writer: JsonWriter) { writer.beginObject().name("text").value(text).endObject() }
}

/** A task that always asks to be retried. */
class RetryingTask : WorkerTask() {
    /**
     * Every run asks for a retry, so only the attempt limit can end the task.
     */
    override fun perform(inputData: Data): Single<Result> = Single.just(Result.retry())
}

/** Parcel grouping and writing, splitting of too-big parcels, backoff of failed ones, on the started SDK's post office. */
@RunWith(RobolectricTestRunner::class)
class ParcelTest {
    /**
     * Read on each access, since every start builds a new office.
     */
    private val store get() = office.messageStore

    @Before
    fun start() {
        startUpstream()
        waitFor { store.all().none { it.state is UpstreamMessageState.Queued } } // the registration left
    }

    /**
     * Every note is type 50 and added unbound (null parcel id); one store record is returned per
     * pair.
     */
    private fun queue(vararg notes: Pair<String, app.messaging.upstream.ParcelStatus>) =
        notes.map { (text, priority) -> store.add(Note(50, text), priority, null) }

    private fun texts(p: UpstreamParcel) = p.messages.map { (it as Note).text }
    /**
     * Null once no record with that text is left in the store, which the tests take as dropped or
     * sent.
     */
    private fun stateOf(text: String) = store.all().singleOrNull { (it.message as? Note)?.text == text }?.state

    @Test
    fun queuedMessagesGoIntoParcelsByPriorityThenAgeUpToTheSizeLimit() {
        // With a 30-byte limit, two 15-byte notes fill a parcel and a third must go into the next
        // one.
        core.getSdkConfig().setLong("upstream_max_parcel_size", 30) // two 15-byte messages a parcel
        queue("when" to WHENEVER, "late" to LATE, "soo1" to SOON, "immd" to IMMEDIATE, "soo2" to SOON)
        // "bond" is already queued under the id "abcde-1", so it gets its own parcel, listed first
        // and keeping that id.
        store.add(Note(50, "bond"), LATE, null).transition(UpstreamMessageState.Queued("abcde-1"))
        val parcels = office.collateParcels()
        assertEquals(listOf("abcde-1"), parcels.take(1).map { it.parcelId })
        // The unbound notes are ordered by priority (IMMEDIATE, SOON, LATE, WHENEVER), then by
        // age. "soo1" is older than "soo2", so it joins "immd"; "soo2" takes "late"; "when" is
        // left alone.
        assertEquals(listOf(listOf("bond"), listOf("immd", "soo1"), listOf("soo2", "late"), listOf("when")), parcels.map(::texts))
        // Each new id is eight characters without '#', then '#', then the parcel's message count.
        parcels.drop(1).forEach { assertTrue(it.parcelId, Regex("[^#]{8}#${it.messages.size}").matches(it.parcelId)) }
        // Collating moves each message to Sending, carrying its parcel's id.
        assertEquals(parcels[2].parcelId, (stateOf("late") as UpstreamMessageState.Sending).parcelId)
        // A second collation finds nothing, because every message is now Sending.
        assertTrue(office.collateParcels().isEmpty())
    }

    @Test
    fun parcelJsonGroupsMessagesByTypeWithTheLatestRegistrationAndTheStamp() {
        // Five notes of three types, with two type-10 notes stamped at different times.
        val parcel = UpstreamParcel("p#5", listOf(Note(14, "a"), Note(10, "new", 2_000), Note(43, "b"), Note(14, "c"),
            Note(10, "old", 1_000)))
        val json = UpstreamParcel.UpstreamParcelAdapter(core.getMoshiProvider().moshi).toJson(StampedParcel(parcel, office.stamp()))
        // Type 14 becomes a list in order ("a", "c"). Type 10 becomes a single object holding only
        // the newer note. "types" lists the keys in order of first appearance.
        val head = """{"t14":[{"text":"a"},{"text":"c"}],"t10":{"text":"new"},"t43":[{"text":"b"}],"types":["t14","t10","t43"],"""
        assertTrue(json, json.startsWith(head))
        // The whole JSON is read as one map because the stamp fields sit at the top level, next to
        // the type keys.
        val stamp = Moshi.Builder().build().adapter(Map::class.java).fromJson(json)!!
        assertEquals(listOf("valsanex", "com.valsanex.app", FirebaseMessaging.getInstance().currentToken, "android"),
            listOf("app_id", "package_name", "fcm_token", "platform").map { stamp[it] })
        assertEquals(core.getCollector().instanceId, stamp["instance_id"])
        // Moshi's untyped adapter reads every JSON number as a Double.
        assertTrue(stamp["time"] is Double)
    }

    @Test
    fun stampValuesOfOtherTypesAreWrittenToo() {
        val stamped = StampedParcel(UpstreamParcel("p#6", listOf(Note(14, "a"))), mapOf("ratio" to 1.5f, "screen" to mapOf("w" to 720)))
        val json = UpstreamParcel.UpstreamParcelAdapter(core.getMoshiProvider().moshi).toJson(stamped)
        val stamp = Moshi.Builder().build().adapter(Map::class.java).fromJson(json)!!
        // The float 1.5f comes back as 1.5 and the nested 720 as 720.0, since the untyped adapter
        // yields Doubles.
        assertEquals(listOf(1.5, mapOf("w" to 720.0)), listOf(stamp["ratio"], stamp["screen"]))
    }

    @Test
    fun aBufferDisposedBeforeItsUpstreamEndsLetsGoOfIt() {
        val upstream = PublishSubject.create<Int>()
        val buffer = Ref.ObjectRef<MutableList<Int>>().apply { element = mutableListOf() }
        // The subscription is disposed at once, before the subject emits or completes.
        Observable.create(BufferOperator(upstream, Ref.IntRef(), 10, buffer) { it }).subscribe().dispose()
        // Disposing must also drop the operator's subscription to the subject.
        assertFalse(upstream.hasObservers())
    }

    @Test
    fun aRetriedTaskFailsOnlyAfterItsLastAttempt() {
        // The stored task info caps the task at three attempts.
        val input = StoredTaskInfo(RetryingTask::class.java.name, ExistingWorkPolicy.APPEND, NetworkType.NOT_REQUIRED, maxAttempts = 3).toData()
        // The WorkerParameters constructor is called by reflection with run-attempt counts 0, 1
        // and 2; the remaining slots are null.
        val results = (0..2).map { attempt ->
            val params = WorkerParameters::class.java.constructors.single()
                .newInstance(UUID.randomUUID(), input, emptyList<String>(), WorkerParameters.RuntimeExtras(), attempt, null, null, null, null, null)
            BrimevioTaskPerformer(RuntimeEnvironment.getApplication(), params as WorkerParameters).doWork()
        }
        // Attempts 0 and 1 retry; attempt 2 is the third and last, so its retry is turned into a
        // failure.
        assertEquals(listOf(Result.retry(), Result.retry(), Result.failure()), results)
    }

    @Test
    fun tooBigParcelsSplitInHalvesUntilAOneMessageParcelIsDropped() {
        // Three SOON notes fit in one parcel under the default size limit, so its id ends "#3".
        queue("one1" to SOON, "two2" to SOON, "thr3" to SOON)
        val whole = office.collateParcels().single()
        assertTrue(whole.parcelId.endsWith("#3"))
        // A size error splits the parcel rather than retrying it whole.
        fcmService.onSendError(whole.parcelId, SendException(SendException.ERROR_SIZE))
        // The last message's return to Queued shows the split has been applied.
        waitFor { stateOf("thr3") is UpstreamMessageState.Queued }
        val ids = listOf("one1", "two2", "thr3").map { (stateOf(it) as UpstreamMessageState.Queued).parcelId!! }
        val prefix = ids[0].removeSuffix("-1")
        // The three messages split as two and one: the first two share "-1" and the third gets
        // "-2".
        assertEquals(listOf("$prefix-1", "$prefix-1", "$prefix-2"), ids)
        // The split prefix is five characters long.
        assertEquals(5, prefix.length)

        // The halves keep their ids; the one-message half is still too big: it is dropped.
        val halves = office.collateParcels().associate { it.parcelId to texts(it) }
        assertEquals(mapOf("$prefix-1" to listOf("one1", "two2"), "$prefix-2" to listOf("thr3")), halves)
        // A one-message parcel that is still too big cannot be split, so "thr3" is removed from
        // the store.
        fcmService.onSendError("$prefix-2", SendException(SendException.ERROR_SIZE))
        // The two-message half splits again, into quarters under a new prefix.
        fcmService.onSendError("$prefix-1", SendException(SendException.ERROR_SIZE))
        waitFor { stateOf("thr3") == null && stateOf("two2") is UpstreamMessageState.Queued }
        val quarters = listOf("one1", "two2").map { (stateOf(it) as UpstreamMessageState.Queued).parcelId!! }
        // The two quarters' ids differ only in the last character: one ends in 1, the other in 2.
        assertEquals(quarters[0].dropLast(1) + "2", quarters[1])
        // The quarters' ids are new, not the failed half's id.
        assertNotEquals("$prefix-1", quarters[0])
    }

    @Test
    fun failedParcelsAreQueuedAgainWithGrowingBackoff() {
        queue("one1" to SOON, "two2" to SOON)
        // The values waiting in the Debouncer under "parcel-fail-retry"; an empty list when none
        // are waiting.
        val pending = { Debouncer.pendingValues["parcel-fail-retry"]?.toList() ?: emptyList() }
        // fail collates the single parcel and reports a send error with the given code. It then
        // waits for a new pending backoff and for both messages to show the given attempt count,
        // checks they are queued unbound, and returns the newest backoff.
        fun fail(code: Int, attempts: Int): Any? {
            val before = pending().size
            fcmService.onSendError(office.collateParcels().single().parcelId, SendException(code))
            waitFor { pending().size > before && store.all().count { it.sendAttempts["FCM"] == attempts } == 2 }
            assertTrue(store.all().filter { it.message is Note }.all { (it.state as UpstreamMessageState.Queued).parcelId == null })
            return pending().last()
        }
        // The first failure gives 8 and the second gives 16, so the backoff doubles with each
        // counted failure, for both error codes.
        assertEquals(8L, fail(SendException.ERROR_UNKNOWN, 1))
        assertEquals(16L, fail(SendException.ERROR_TTL_EXCEEDED, 2))

        // The debounced retry sends after the shortest backoff gathered.
        ParcelRetry(office, 4)(listOf(16L, 8L))
        waitFor { 8_000L in senderDelays() }
        // A courier that does not take the parcel: the same backoff, on the messages' third failure.
        office.requeueParcel(office.collateParcels().single().parcelId, "FCM", IOException("refused"))
        assertEquals(listOf(3, 3), store.all().filter { it.message is Note }.map { it.sendAttempts["FCM"] })
        // The third failure doubles the backoff again, to 32 s (8, 16, 32).
        waitFor { 32_000L in senderDelays() }
    }

    /** The initial delays of the upstream sender's work (read off the main thread, as Room requires). */
    private fun senderDelays(): List<Long> = Executors.newSingleThreadExecutor().submit(Callable {
        val dao = (WorkManager.getInstance(RuntimeEnvironment.getApplication()) as WorkManagerImpl).workDatabase.workSpecDao()
        // Collects the initial delay of every work spec enqueued under the sender's unique work
        // name.
        dao.getWorkSpecIdAndStatesForName("brimevio_upstream_sender").map { dao.getWorkSpec(it.id).initialDelay }
    }).get(10, TimeUnit.SECONDS)
}
