/*
 * Gives JavaScript two synchronous values: whether this is a debug build, and the app's version
 * name.
 */
package com.norrovan

import android.content.pm.PackageInfo

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule

@ReactModule(name = NorroVanConfigModule.NAME)
class NorroVanConfigModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = NAME

    /**
     * Blocking synchronous methods hand their value straight back to the JS caller instead of
     * through a promise.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    fun isDebugBuild(): Boolean {
        return BuildConfig.DEBUG
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    fun getAppVersionName(): String {
        return try {
            val pm = reactApplicationContext.packageManager
            val pi: PackageInfo = pm.getPackageInfo(reactApplicationContext.packageName, 0)
            // A null versionName or any failure in the lookup yields an empty string, so JS always
            // receives a String.
            pi.versionName ?: ""
        } catch (_: Exception) {
            ""
        }
    }

    companion object {
        const val NAME = "NorroVanConfig"
    }
}
