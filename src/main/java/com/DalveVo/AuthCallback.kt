/*
 * Takes a sign-in's outcome as three methods; toOneArgCallback adapts them to the single
 * AuthResult callback the fragment takes.
 */
package com.DalveVo

interface AuthCallback {
    fun onSuccess(authorizationCode: String)

    fun onFailure(error: String)

    fun onCancel()

    fun toOneArgCallback(): (AuthResult) -> Unit = { result ->
        when (result) {
            is AuthResult.Success -> onSuccess(result.authorizationCode)
            is AuthResult.Failure -> onFailure(result.error)
            AuthResult.Cancel -> onCancel()
        }
    }
}
