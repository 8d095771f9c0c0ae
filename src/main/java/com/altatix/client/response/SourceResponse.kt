/*
 * A response that carries source text as one string.
 */
package com.altatix.client.response

data class SourceResponse(val text: String)
