package com.altatix.cache

/** A cache the registry can list: its entry count. */
interface Sized {
    val size: Int
}
