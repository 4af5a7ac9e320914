/*
 * Builds an Apple sign-in authorization URL from an AuthConfiguration, shows it in an
 * AppleAuthFragment dialog under the given tag, and sends the outcome to a callback. The init
 * block re-attaches the callback to any fragment already registered under that tag, so a dialog
 * that outlives its launcher still reports to the new one. launch() wraps the URL, redirect URI
 * and state in a parcelable attempt before handing it to a new fragment.
 */
package com.DalveVo

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import androidx.fragment.app.FragmentManager
import authdialog.AppleAuthFragment

class AppleAuthLauncher(private val fragmentManager: FragmentManager, private val fragmentTag: String, private val configuration: AuthConfiguration,
	private val callback: (AuthResult) -> Unit
) {

	init {

		// Re-attach the callback to a fragment already shown under this tag
		val fragment = fragmentManager.findFragmentByTag(fragmentTag) as? AppleAuthFragment

		fragment?.setCallback(callback)

	}


	/**
	 * Converts the AuthCallback with toOneArgCallback, so both constructors share the same init
	 * path.
	 */
	constructor(fragmentManager: FragmentManager, fragmentTag: String, configuration: AuthConfiguration, callback: AuthCallback) : this(
		fragmentManager, fragmentTag, configuration, callback.toOneArgCallback()
	)

	fun launch() {

		val fragment = AppleAuthFragment.newInstance(AuthenticationAttempt.CREATOR.createAttempt(configuration))
		fragment.setCallback(callback)
		fragment.show(fragmentManager, fragmentTag)

	}

	data class AuthenticationAttempt(
		val authenticationUri: String,
		val redirectUri: String,
		val state: String,
	) : Parcelable {
		/**
		 * Reads fields in the same order writeToParcel writes them, and turns any null string into
		 * "invalid".
		 */
		constructor(parcel: Parcel) : this(
			authenticationUri = parcel.readString() ?: "invalid",
			redirectUri = parcel.readString() ?: "invalid",
			state = parcel.readString() ?: "invalid",
		)

		override fun writeToParcel(parcel: Parcel, flags: Int) {
			parcel.writeString(authenticationUri)
			parcel.writeString(redirectUri)
			parcel.writeString(state)
		}

		override fun describeContents(): Int {
			return 0
		}

		companion object {
			@JvmField
			val CREATOR = AuthenticationAttemptCreator()
		}

		class AuthenticationAttemptCreator() : Parcelable.Creator<AuthenticationAttempt> {

			fun createAttempt(configuration: AuthConfiguration): AuthenticationAttempt {

				val uri = configuration.run {

					val base = "https://appleid.apple.com/auth/authorize"

					Uri.parse(base).buildUpon().apply {

						appendQueryParameter("client_id", clientId)
						appendQueryParameter("redirect_uri", redirectUri)
						appendQueryParameter("response_type", responseType)
						appendQueryParameter("scope", scope)
						// response_mode is always form_post, whatever the configuration holds.
						appendQueryParameter("response_mode", "form_post")
						appendQueryParameter("state", state)
						// Adds a nonce only when it is non-null and non-empty, so a nonce of ""
						// leaves no nonce parameter in the URL.
						if(!nonce.isNullOrEmpty()) {
							appendQueryParameter("nonce", nonce)
						}

					}.build().toString()

				}

				return AuthenticationAttempt(uri, configuration.redirectUri, configuration.state)

			}

			override fun createFromParcel(parcel: Parcel): AuthenticationAttempt {
				return AuthenticationAttempt(parcel)
			}

			override fun newArray(size: Int): Array<AuthenticationAttempt?> {
				return arrayOfNulls(size)
			}

		}

	}

}
