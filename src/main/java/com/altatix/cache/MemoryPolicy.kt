package com.altatix.cache

import java.time.Duration

/** How many entries a memory cache keeps, and how long each stays. */
data class MemoryPolicy(val maxEntries: Long, val ttl: Duration)
