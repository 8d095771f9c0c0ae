package com.altatix.cache

import java.time.Duration

/** How long an answer kept on disk is read back. */
data class DiskPolicy(val retention: Duration)
