/*
 * Robolectric tests of registration against the in-process Backend. Opening register shows a rules
 * overlay that needs its checkbox ticked before the user can continue. The form's fields are
 * checked locally, then the server sends an activation code into the backend's SMS store, and only
 * the right code creates the user. Resending the code is blocked until thirty seconds after the
 * last request, timed from ClientHolder.lastRefresh, and back presses step from the code area to
 * the form and then to login.
 */
package app.register

import android.graphics.Color
import android.view.View
import app.auth.ClientHolder
import backend.Backend
import com.valsanex.app.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 3: register through the rules overlay, activation code, resend countdown, field checks, back steps. */
@RunWith(RobolectricTestRunner::class)
class RegisterTest {
    /**
     * The resend label; during the countdown the remaining seconds follow it after a space.
     */
    private val resend = "دریافت کد تایید جدید"

    /**
     * Registration starts from the login screen's button, which opens the rules overlay together
     * with the register fragment.
     */
    private fun openRegister(a: MainActivity): RegisterFragment {
        (a.shown as LoginFragment).registerBtn.performClick()
        idle()
        return a.shown as RegisterFragment
    }

    /**
     * Fills the three fields and submits; callers wait on view visibility for the server's answer.
     */
    private fun RegisterFragment.fill(mobile: String, meli: String, password: String) {
        mobileInput.setText(mobile)
        meliCodeInput.setText(meli)
        passwordInput.setText(password)
        submitDataBtn.performClick()
    }

    /**
     * Checks the overlay holder's visibility, whether or not an overlay fragment is still attached
     * to it.
     */
    private fun MainActivity.overlayShown() = findViewById<View>(R.id.frag_holder_overlay).visibility == View.VISIBLE

    @Test
    fun registerThroughRulesAndActivationCode() {
        val a = startMain().get()
        val f = openRegister(a)
        val rules = a.overlay as RulesFragment
        // The rules text loads from the server, so the test waits until the wrapper shows.
        waitFor { rules.wrapperView.visibility == View.VISIBLE }
        assertTrue(rules.contentView.text.startsWith("قوانین"))
        // Continuing without ticking the box shows a toast and keeps the overlay.
        rules.continueBtn.performClick()
        assertEquals("برای ادامه نیاز است با قوانین موافقت کنید", ShadowToast.getTextOfLatestToast())
        assertTrue(a.overlayShown())
        rules.agreeCheckBox.isChecked = true
        rules.continueBtn.performClick()
        idle()
        assertFalse(a.overlayShown())
        // Agreeing removes the overlay fragment as well as hiding its holder.
        assertNull(a.overlay)

        f.fill("09120000021", "0011223344", "pw21")
        waitFor { f.confirmCodeArea.visibility == View.VISIBLE }
        assertEquals(View.GONE, f.inputRegisterDataArea.visibility)
        val code = Backend.sms["09120000021"]!!
        // Picks a code certain to differ from the one sent: whichever of the two values the sent
        // code is not.
        f.confirmCodeInput.setText(if (code == "12345") "54321" else "12345")
        f.confirmCodeBtn.performClick()
        assertEquals("کد وارد شده صحیح نمی\u200cباشد", a.snackbar())
        // A wrong code creates no user.
        assertNull(Backend.users["09120000021"])
        f.confirmCodeInput.setText(code)
        f.confirmCodeBtn.performClick()
        waitFor { a.shown is LoginFragment }
        assertEquals("ثبت نام با موفقیت انجام شد", ShadowToast.getTextOfLatestToast())
        Backend.users["09120000021"]!!.run { assertEquals(listOf("pw21", "0011223344"), listOf(password, codeMeli)) }
    }

    @Test
    fun rulesThatFailToLoadShowTheServerError() {
        val a = startMain().get()
        // Stopping the backend makes the rules request fail; finally restarts it so later tests
        // still have a server.
        Backend.stop()
        try {
            openRegister(a)
            val rules = a.overlay as RulesFragment
            waitFor { rules.contentView.text.isNotEmpty() }
            assertEquals("خطا در سرور، دوباره تلاش کنید", rules.contentView.text.toString())
            // On failure the wrapper shows the error message and the progress view is hidden.
            assertEquals(listOf(View.VISIBLE, View.GONE), listOf(rules.wrapperView.visibility, rules.progressView.visibility))
        } finally {
            Backend.start()
        }
    }

    @Test
    fun resendWaitsThirtySecondsThenRequestsNewCode() {
        val a = startMain().get()
        val f = openRegister(a)
        f.fill("09120000022", "0011223344", "pw22")
        waitFor { f.confirmCodeArea.visibility == View.VISIBLE }
        val client = ClientHolder.instance!!
        // The time of the first code request, which the countdown is measured from.
        val first = client.lastRefresh!!
        // While 1 to 29 seconds remain, the label is grey, and a click sends nothing, since
        // lastRefresh stays unchanged.
        waitFor { f.confirmCodeResend.text.matches(Regex("$resend ([1-9]|[12][0-9])")) }
        assertEquals(Color.GRAY, f.confirmCodeResend.currentTextColor)
        f.confirmCodeResend.performClick()
        idle()
        assertEquals(first, client.lastRefresh)

        // Moving the last request 31 seconds back ends the countdown without waiting in real time.
        client.lastRefresh = first - 31_000
        waitFor { f.confirmCodeResend.text == resend }
        assertEquals(Color.BLACK, f.confirmCodeResend.currentTextColor)
        f.confirmCodeResend.performClick()
        // The new request resets lastRefresh to the current time, which cannot be earlier than the
        // first request.
        waitFor { client.lastRefresh!! >= first }
        waitFor { f.confirmCodeResend.text.startsWith("$resend ") }
        // The latest code stored for the number completes the registration.
        f.confirmCodeInput.setText(Backend.sms["09120000022"])
        f.confirmCodeBtn.performClick()
        waitFor { a.shown is LoginFragment }
        assertNotNull(Backend.users["09120000022"])
    }

    @Test
    fun registerChecksFieldsAndShowsServerAnswers() {
        addUser("09120000023", "pw23")
        val a = startMain().get()
        val f = openRegister(a)
        // Each row holds a mobile, a national code, a password and the expected snackbar; the rows
        // run in order on the same form.
        val checks = listOf(
            listOf("", "0011223344", "p") to "شماره موبایل نمی\u200cتواند خالی باشد",
            listOf("0912000002", "0011223344", "p") to "شماره موبایل نادرست است",
            listOf("09120000024", " ", "p") to "شماره ملی نمی\u200cتواند خالی باشد",
            listOf("09120000024", "001122334", "p") to "شماره ملی نادرست است",
            listOf("09120000024", "0011223344", "") to "رمز\u200cعبور نمی\u200cتواند خالی باشد",
            // the server gives no code for a number not of the form 09...
            listOf("9120000002x", "0011223344", "p") to "خطا در سرور، دوباره تلاش کنید")
        for ((fields, message) in checks) {
            f.fill(fields[0], fields[1], fields[2])
            // The submit button reappears once the check finishes, whether it ran locally or on
            // the server.
            waitFor { f.submitDataBtn.visibility == View.VISIBLE }
            assertEquals(message, a.snackbar())
        }
        val net = a.network(null)
        // A missing network is caught before any request is sent.
        f.fill("09120000023", "0011223344", "p")
        assertEquals("عدم اتصال به اینترنت", a.snackbar())
        a.network(net)

        f.fill("09120000023", "0011223344", "p")
        waitFor { f.confirmCodeArea.visibility == View.VISIBLE }
        f.confirmCodeInput.setText(Backend.sms["09120000023"])
        f.confirmCodeBtn.performClick()
        // A number that is already registered is only rejected after the code step, and the user's
        // stored password stays unchanged.
        waitFor { f.submitDataBtn.visibility == View.VISIBLE }
        assertEquals("این شماره موبایل قبلا ثبت نام شده است", a.snackbar())
        assertEquals("pw23", Backend.users["09120000023"]!!.password)
        assertSame(f, a.shown)
    }

    @Test
    fun backLeavesRulesCodeStepAndForm() {
        val a = startMain().get()
        openRegister(a)
        a.onBackPressed()
        idle()
        assertTrue(a.shown is LoginFragment)
        // the rules left in the hidden overlay take no more back presses: login's back leaves the app
        a.onBackPressed()
        // Back on the login screen moves the task to the back; the hidden rules overlay does not
        // take the press.
        assertTrue(shadowOf(a).isTaskMovedToBack)
        assertTrue(a.shown is LoginFragment)

        val f = openRegister(a)
        (a.overlay as RulesFragment).run { agreeCheckBox.isChecked = true; continueBtn.performClick() }
        f.fill("09120000025", "0011223344", "pw25")
        waitFor { f.confirmCodeArea.visibility == View.VISIBLE }
        // Back from the code area returns to the form; the next back press leaves for login.
        a.onBackPressed()
        assertEquals(View.VISIBLE, f.inputRegisterDataArea.visibility)
        assertEquals(View.GONE, f.confirmCodeArea.visibility)
        a.onBackPressed()
        idle()
        assertTrue(a.shown is LoginFragment)
    }
}
