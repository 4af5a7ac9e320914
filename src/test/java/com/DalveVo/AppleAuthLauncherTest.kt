/*
 * Tests the sign-in flow under Robolectric. A launcher shows the fragment in a real
 * FragmentActivity, redirect fakes the server by calling the web view client with the callback
 * URL, and every result is added to results. Tests idle the main looper after each step, so posted
 * work such as showing or dismissing the fragment has run before the checks.
 */
package com.DalveVo

import android.net.Uri
import android.os.Looper.getMainLooper
import android.os.Parcel
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import authdialog.AppleAuthFragment
import com.DalveVo.AppleAuthLauncher.AuthenticationAttempt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppleAuthLauncherTest {
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val fragments = activity.supportFragmentManager
    /**
     * Gives the client id, redirect URI, response type, scope and state in the data class's order,
     * with no nonce, so the URL leaves it out.
     */
    private val config = AuthConfiguration("com.example.client", "https://example.com/callback", "code", "name email", "s-1")
    private val results = mutableListOf<AuthResult>()

    private fun launch(): AppleAuthFragment {
        AppleAuthLauncher(fragments, "auth", config) { results += it }.launch()
        shadowOf(getMainLooper()).idle()
        return fragments.findFragmentByTag("auth") as AppleAuthFragment
    }

    /** The sign-in server sends the web view to the redirect URI. */
    private fun AppleAuthFragment.redirect(query: String) {
        val webView = view as WebView
        // A true return shows the URL matched the attempt's redirect URI; idling afterwards lets
        // the dismiss run, so the fragment is gone.
        @Suppress("DEPRECATION")
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "https://example.com/callback?$query"))
        shadowOf(getMainLooper()).idle()
    }

    /**
     * The nonce parameter appears only after copy gives the configuration one.
     */
    @Test
    fun urlCarriesTheConfigurationAndTheNonceOnlyWhenGiven() {
        val uri = Uri.parse(AuthenticationAttempt.CREATOR.createAttempt(config).authenticationUri)
        assertEquals("com.example.client", uri.getQueryParameter("client_id"))
        assertEquals("https://example.com/callback", uri.getQueryParameter("redirect_uri"))
        assertEquals("s-1", uri.getQueryParameter("state"))
        assertNull(uri.getQueryParameter("nonce"))
        val withNonce = AuthenticationAttempt.CREATOR.createAttempt(config.copy(nonce = "n-1"))
        assertEquals("n-1", Uri.parse(withNonce.authenticationUri).getQueryParameter("nonce"))
    }

    /**
     * A second launcher under the same tag is built but never launched, and it takes over the
     * shown fragment. Its AuthCallback gets the success, the first list stays empty, and the
     * fragment is removed.
     */
    @Test
    fun aLaterLauncherTakesOverTheShownFragmentAndGetsItsSuccess() {
        val fragment = launch()
        val later = mutableListOf<String>()
        AppleAuthLauncher(fragments, "auth", config, object : AuthCallback {
            override fun onSuccess(authorizationCode: String) { later += "success $authorizationCode" }
            override fun onFailure(error: String) { later += "failure $error" }
            override fun onCancel() { later += "cancel" }
        })
        fragment.redirect("code=c-42&state=s-1")
        assertEquals(listOf("success c-42"), later)
        assertTrue(results.isEmpty())
        assertNull(fragments.findFragmentByTag("auth"))
    }

    /**
     * The state "forged" fails even with a code, and an error query fails with its own text; the
     * results keep their order.
     */
    @Test
    fun anotherStateOrAnErrorFails() {
        launch().redirect("code=c-42&state=forged")
        launch().redirect("error=user_denied&state=s-1")
        assertEquals(listOf(AuthResult.Failure("State does not match"), AuthResult.Failure("user_denied")), results)
    }

    /**
     * Cancelling the dialog with no redirect reports Cancel exactly once.
     */
    @Test
    fun closingWithoutAResultCancels() {
        launch().requireDialog().cancel()
        shadowOf(getMainLooper()).idle()
        assertEquals(listOf(AuthResult.Cancel), results)
    }

    /**
     * Writing the attempt to a parcel and reading it back must give an equal attempt;
     * setDataPosition(0) rewinds the parcel before the read.
     */
    @Test
    fun attemptSurvivesAParcel() {
        val attempt = AuthenticationAttempt.CREATOR.createAttempt(config)
        val parcel = Parcel.obtain()
        attempt.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        assertEquals(attempt, AuthenticationAttempt.CREATOR.createFromParcel(parcel))
    }
}
