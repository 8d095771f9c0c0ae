package com.altatix.client

import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.jacksonMapperBuilder

/** The one JSON mapper (Jackson 3 with the Kotlin module) for requests, responses and tool arguments. */
object Json {
    val mapper: JsonMapper = jacksonMapperBuilder().build()
}
