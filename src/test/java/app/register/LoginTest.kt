/*
 * Robolectric tests of the login screens against the in-process Backend. A successful login stores
 * the credentials and loads the site's login URL, and the next start skips the login form until
 * the page bridge logs out. The login form and the forgot-password screen answer bad input, a
 * missing network and wrong credentials with snackbar messages. Users are added to the backend
 * first, and each activity is started with startMain.
 */
package app.register

import android.view.View
import app.auth.AuthPrefs
import backend.Backend
import com.valsanex.app.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 2 and 4 (login, forgot password), the stored-login start of job 1, logout. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * The snackbar text expected when the network is cut.
     */
    private val noNet = "عدم اتصال به اینترنت"

    @Test
    fun loginLoadsSiteAndNextStartLogsInUntilLogout() {
        addUser("09120000011", "pw 11&")
        val a = startMain().get()
        a.login("09120000011", "pw 11&")
        // Credentials go in the query string URL-encoded: the space becomes %20 and the ampersand
        // %26.
        assertEquals("https://parcel-shop.example/ApLogin?username=09120000011&password=pw%2011%26", shadowOf(a.web).lastLoadedUrl)
        val auth = AuthPrefs.instance!!.authData!!
        // The stored token maps back to the same user on the backend.
        assertEquals("09120000011", Backend.tokens[auth.token])
        assertEquals(listOf("09120000011", "7011"), listOf(auth.mobile, auth.id))
        assertEquals("pw 11&", auth.password)
        // The password is not stored as plain text under pass_key, yet authData still returns it
        // in full.
        assertFalse("pw 11" in AuthPrefs.instance!!.preferences.getString("pass_key", null)!!)

        // A second start with a stored login shows the splash and loads the same login URL without
        // the form.
        val next = startMain().get()
        assertTrue(next.shown is SplashFragment)
        assertEquals(shadowOf(a.web).lastLoadedUrl, shadowOf(next.web).lastLoadedUrl)

        // Logout through the page bridge clears the stored login; idle runs the posted UI work.
        next.bridge.logout()
        idle()
        assertTrue(next.shown is LoginFragment)
        assertNull(AuthPrefs.instance!!.authData)
        val third = startMain().get()
        assertTrue(third.shown is LoginFragment)
        // After logout a new start loads no URL at all.
        assertNull(shadowOf(third.web).lastLoadedUrl)
    }

    @Test
    fun splashRecreatedBeforeItEndsStillShowsLogin() {
        Backend.start()
        startSdk()
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle(2)
        c.recreate()
        idle(10)
        assertTrue(c.get().shown is LoginFragment)
    }

    @Test
    fun loginChecksFieldsNetworkAndPassword() {
        addUser("09120000012", "pw12")
        val a = startMain().get()
        val f = a.shown as LoginFragment
        // Fills both fields, submits and returns the snackbar text that appears.
        fun submit(mobile: String, password: String): String? {
            f.mobileInput.setText(mobile)
            f.passwordInput.setText(password)
            f.submitBtn.performClick()
            return a.snackbar()
        }
        // A blank mobile counts as empty, and a number one digit short is rejected as wrong.
        assertEquals("شماره موبایل نمی\u200cتواند خالی باشد", submit(" ", "pw12"))
        assertEquals("شماره موبایل نادرست است", submit("0912000001", "pw12"))
        assertEquals("رمز\u200cعبور نمی\u200cتواند خالی باشد", submit("09120000012", ""))
        // network(null) cuts connectivity; its return value is handed back later to restore it.
        val net = a.network(null)
        assertEquals(noNet, submit("09120000012", "pw12"))
        a.network(net)
        f.passwordInput.setText("wrong")
        f.submitBtn.performClick()
        // The wrong password reaches the server, so progress shows and the button stays hidden
        // until the answer arrives.
        assertEquals(View.VISIBLE, f.progress.visibility)
        waitFor { f.submitBtn.visibility == View.VISIBLE }
        assertEquals("نام\u200cکاربری یا رمز\u200cعبور اشتباه است", a.snackbar())
        // A failed login keeps the same fragment and stores nothing.
        assertSame(f, a.shown)
        assertNull(AuthPrefs.instance!!.authData)
    }

    @Test
    fun forgotPasswordForKnownAndUnknownNumber() {
        addUser("09120000013", "old")
        val a = startMain().get()
        (a.shown as LoginFragment).forgotPassword.performClick()
        idle()
        val f = a.shown as ForgotPasswordFragment
        // A number the backend does not know gets the not-found message.
        f.mobileInput.setText("09120000099")
        f.submitBtn.performClick()
        waitFor { f.submitBtn.visibility == View.VISIBLE }
        assertEquals("کاربری با این شماره موبایل یافت نشد", a.snackbar())

        f.mobileInput.setText("09120000013")
        f.submitBtn.performClick()
        waitFor { a.shown is LoginFragment }
        assertEquals("رمز عبور جدید به شماره شما ارسال شد", ShadowToast.getTextOfLatestToast())
        // The new password sent by SMS is the one the backend now stores, so the old one no longer
        // works.
        assertEquals(Backend.sms["09120000013"], Backend.users["09120000013"]!!.password)
        assertNotEquals("old", Backend.users["09120000013"]!!.password)
    }

    @Test
    fun forgotPasswordChecksNumberAndBackGoesToLogin() {
        val a = startMain().get()
        (a.shown as LoginFragment).forgotPassword.performClick()
        idle()
        val f = a.shown as ForgotPasswordFragment
        f.submitBtn.performClick()
        assertEquals("شماره موبایل نمی\u200cتواند خالی باشد", a.snackbar())
        // A number one digit short and one with a different prefix both get the invalid-number
        // message.
        for (bad in listOf("0912000001", "08120000013")) {
            f.mobileInput.setText(bad)
            f.submitBtn.performClick()
            assertEquals("شماره موبایل نامعتبر است", a.snackbar())
        }
        // Back from the forgot-password screen returns to login.
        a.onBackPressed()
        idle()
        assertTrue(a.shown is LoginFragment)
    }
}
