package com.norrovan

/**
 * The build flags that Android's Gradle plugin generates. This Maven build is the release build on
 * the bridge architecture.
 */
object BuildConfig {
    const val DEBUG = false
    const val IS_NEW_ARCHITECTURE_ENABLED = false
    const val IS_HERMES_ENABLED = true
}
