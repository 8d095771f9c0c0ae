/*
 * A name paired with its value, both held as text.
 */
package com.altatix.client.response

data class NamedValue(val name: String, val value: String)
