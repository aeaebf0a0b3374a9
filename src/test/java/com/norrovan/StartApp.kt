package com.norrovan

import org.junit.Test

/**
 * The start: runs MainApplication as React Native would and calls its modules. The calls, one a
 * line in JavaScript's form, come from the system property "calls". Its name keeps it out of the
 * plain test run.
 */
class StartApp : AppHost() {
    @Test
    fun run() {
        println("bundle: ${bundle() ?: "the APK's own"}")
        println("modules: ${modules.keys.joinToString()}")
        System.getProperty("calls", "").lines().filter { it.isNotBlank() }.forEach { line ->
            val result = call(line.trim())
            println("$line -> ${if (result is Rejected) "rejected ${result.code}: ${result.message}" else result}")
        }
        println("bundle at next start: ${bundle() ?: "the APK's own"}")
    }
}
