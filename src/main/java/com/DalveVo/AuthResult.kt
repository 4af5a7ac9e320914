package com.DalveVo

/** What a sign-in ends with. */
sealed class AuthResult {
    data class Success(val authorizationCode: String) : AuthResult()

    data class Failure(val error: String) : AuthResult()

    object Cancel : AuthResult()
}
