/*
 * A labelled, kinded edge of an activity diagram between two node ids.
 */
package com.altatix.client.response

data class ActivityEdge(val id: String, val from: String, val to: String, val label: String, val kind: String)
