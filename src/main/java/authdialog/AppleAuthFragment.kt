/*
 * Runs a sign-in inside a dialog. newInstance stores the attempt in the arguments, and
 * onCreateView loads its authentication URI in a web view with JavaScript on. The web view client
 * catches the redirect, resultOf turns its query into a result, and the callback set by
 * setCallback gets that result, or Cancel when the dialog is cancelled.
 */
package authdialog

import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.DialogFragment
import com.DalveVo.AppleAuthLauncher.AuthenticationAttempt
import com.DalveVo.AuthResult

/**
 * Shows the sign-in page in a web view. When the page sends the web view to the attempt's redirect
 * URI, the result is read from that URL and the dialog closes; closing it without a result cancels.
 */
class AppleAuthFragment : DialogFragment() {
    /**
     * Not kept in the arguments, so after the fragment is re-created it stays null until
     * setCallback is called again.
     */
    private var callback: ((AuthResult) -> Unit)? = null

    /**
     * Read from the arguments on each access; it throws when the fragment was not built by
     * newInstance.
     */
    private val attempt: AuthenticationAttempt
        get() = requireArguments().getParcelable(ATTEMPT)!!

    fun setCallback(callback: (AuthResult) -> Unit) {
        this.callback = callback
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        WebView(requireContext()).apply {
            settings.javaScriptEnabled = true
            webViewClient = object : WebViewClient() {
                @Deprecated("Still called on every API level")
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    // Any other URL loads as usual; a prefix match accepts the redirect URI with
                    // any query.
                    if (!url.startsWith(attempt.redirectUri)) return false
                    callback?.invoke(resultOf(Uri.parse(url)))
                    // dismiss does not go through onCancel, so a result is never followed by
                    // Cancel.
                    dismiss()
                    return true
                }
            }
            loadUrl(attempt.authenticationUri)
        }

    private fun resultOf(uri: Uri): AuthResult {
        val code = uri.getQueryParameter("code")
        val error = uri.getQueryParameter("error")
        // The order matters: an error wins, then a wrong or missing state, then a missing code.
        // For example, "code=c-42&state=forged" fails on the state even though it has a code.
        return when {
            error != null -> AuthResult.Failure(error)
            uri.getQueryParameter("state") != attempt.state -> AuthResult.Failure("State does not match")
            code == null -> AuthResult.Failure("No authorization code")
            else -> AuthResult.Success(code)
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        callback?.invoke(AuthResult.Cancel)
    }

    companion object {
        private const val ATTEMPT = "attempt"

        fun newInstance(attempt: AuthenticationAttempt) = AppleAuthFragment().apply {
            arguments = Bundle().apply { putParcelable(ATTEMPT, attempt) }
        }
    }
}
