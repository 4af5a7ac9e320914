package com.DalveVo

/** What the authorization URL is built from; the nonce is sent only when given. */
data class AuthConfiguration(
    val clientId: String,
    val redirectUri: String,
    val responseType: String,
    val scope: String,
    val state: String,
    val nonce: String? = null,
)
