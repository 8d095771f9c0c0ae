/*
 * An error a response carries: a code and an optional message.
 */
package com.altatix.client.response

data class ErrorResponse(val code: String, val message: String? = null)
