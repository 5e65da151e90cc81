/*
 * Robolectric tests for the failure paths of the back-end sources. OkHttp-based sources get a
 * ClientHolder whose interceptor answers every call itself. RegisterRequest and RulesSource go
 * through Fuel: its global client is swapped in the first test, and the second test points every
 * source at a stopped Backend. Each source runs as a Single on the io scheduler and is awaited.
 */
package app.auth

import com.valsanex.app.freshProcess
import backend.Backend
import com.github.kittinunf.fuel.core.Client
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Request as FuelRequest
import com.github.kittinunf.fuel.core.Response as FuelResponse
import com.github.kittinunf.fuel.core.requests.DefaultBody
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.valsanex.app.waitFor
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import io.reactivex.observers.TestObserver
import io.reactivex.schedulers.Schedulers
import okhttp3.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ConnectException

/** The back-end sources' branches that the screens don't reach: odd answers, and no server at all. */
@RunWith(RobolectricTestRunner::class)
class SourcesTest {
    /**
     * The result every failing source is expected to emit: no value, plus the error text.
     */
    private val serverError = Pair(null, "خطا در سرور، دوباره تلاش کنید")

    /** A client that gets [body] (and [header]) as the answer to every call. */
    private fun answering(body: String, header: String = "X: y") = ClientHolder(OkHttpClient.Builder().addInterceptor {
        // The interceptor returns this response without calling proceed, so no request leaves the
        // process; for example, "Content-Disposition: attachment; filename" yields the name before
        // the colon and the value after ": ".
        Response.Builder().request(it.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
            .header(header.substringBefore(':'), header.substringAfter(": "))
            .body(ResponseBody.create(MediaType.get("application/json"), body)).build()
    }.build())

    /**
     * Blocks until the Single has either emitted or failed, so callers can assert right away.
     */
    private fun <T> run(source: SingleOnSubscribe<T>): TestObserver<T> =
        Single.create(source).subscribeOn(Schedulers.io()).test().also { o -> waitFor { o.valueCount() + o.errorCount() > 0 } }

    /**
     * Fails the test on an error, otherwise returns the first value.
     */
    private fun <T> get(source: SingleOnSubscribe<T>): T = run(source).assertNoErrors().values()[0]

    @Test
    fun oddAnswersGiveTheServerError() {
        assertEquals(serverError, get(LoginSource(answering("""{"StatusCode":503}"""), "09120000051", "pw")))
        assertEquals(serverError, get(LoginSource(answering("""{"StatusCode":200,"Email":""}"""), "09120000051", "pw")))
        assertEquals(serverError, get(PasswordResetSource(answering("""{"success":true}"""), "09120000051")))
        assertEquals("", get(FileNameSource(answering("%PDF", "Content-Disposition: attachment; filename"), "https://x.example/f")))
        // RegisterRequest ignores ClientHolder and uses Fuel, so Fuel's global client is replaced
        // by one answering {"Status":503} and is restored in finally for later tests.
        val fuel = FuelManager.instance.client
        FuelManager.instance.client = object : Client {
            override fun executeRequest(request: FuelRequest) =
                FuelResponse(request.url, 200, body = DefaultBody.from({ """{"Status":503}""".byteInputStream() }, null))
        }
        try {
            assertEquals(serverError, get(RegisterRequest("09120000051", "pw", "0011223344")))
        } finally {
            FuelManager.instance.client = fuel
        }
    }

    @Test
    fun noServerGivesTheServerErrorAndIsReported() {
        // Starts from a fresh process and notes how many crash reports already exist, so only this
        // test's new ones are checked at the end.
        freshProcess()
        val reported = FirebaseCrashlytics.getInstance().exceptions
        val before = reported.size
        // With the backend stopped, connections fail; finally restarts it even when an assertion
        // fails.
        Backend.stop()
        try {
            val client = ClientHolder(OkHttpClient())
            assertEquals(serverError, get(LoginSource(client, "09120000052", "pw")))
            assertEquals(serverError, get(ActivationCodeSource(client, "09120000052")))
            assertNull(client.lastRefresh)
            assertEquals(serverError, get(PasswordResetSource(client, "09120000052")))
            assertEquals(serverError, get(RegisterRequest("09120000052", "pw", "0011223344")))
            assertEquals("", get(FileNameSource(client, "https://parcel-shop.example/orderdetails/receipt/1")))
            // RulesSource is the one source here expected to fail with a FuelError instead of
            // emitting the server-error pair.
            run(RulesSource).assertError(FuelError::class.java)
        } finally {
            Backend.start()
        }
        // Walks each new report's cause chain until null; exactly five reports must contain a
        // ConnectException somewhere in that chain.
        assertEquals(5, reported.drop(before).count { e -> generateSequence(e) { it.cause }.any { it is ConnectException } })
    }
}
