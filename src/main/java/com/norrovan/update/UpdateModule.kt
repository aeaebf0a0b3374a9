/*
 * Exposes the update manager to React Native JavaScript as the "RNUpdate" module, with each method
 * settling a promise. prepareDownload, unzipToStaging and promoteStagingToPending all act on the
 * same staging path, so they work in that order. getInfo and getCurrentOtaVersion report paths and
 * versions, and the startup methods pass success or failure through to the manager. Failures
 * reject with a code of the form "RNUpdate.<step>".
 */
package com.norrovan.update

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import java.io.File

class UpdateModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Fetched on each access; getInstance returns the same shared manager every time.
     */
    private val updateManager: UpdateManager
        get() = UpdateManager.getInstance(reactApplicationContext)

    override fun getName(): String = "RNUpdate"

    @ReactMethod
    fun prepareDownload(promise: Promise) {
        try {
            updateManager.ensureDirectories()
            // Any earlier staging contents are wiped and the folder recreated, so each download
            // starts from an empty directory.
            val staging = File(updateManager.stagingPath)
            if (staging.exists()) {
                staging.deleteRecursively()
            }
            staging.mkdirs()
            promise.resolve(staging.absolutePath)
        } catch (error: Exception) {
            promise.reject("RNUpdate.prepareDownload", error)
        }
    }

    @ReactMethod
    fun unzipToStaging(zipPath: String, promise: Promise) {
        try {
            updateManager.ensureDirectories()
            val zipFile = File(zipPath)
            val staging = File(updateManager.stagingPath)
            // On false, extractZip has already deleted the staging folder.
            val extracted = updateManager.extractZip(zipFile, staging)
            if (extracted) {
                promise.resolve(true)
            } else {
                promise.reject("RNUpdate.unzip", "解压失败")
            }
        } catch (error: Exception) {
            promise.reject("RNUpdate.unzip", error)
        }
    }

    @ReactMethod
    fun promoteStagingToPending(expectedSha256: String, promise: Promise) {
        try {
            val staging = File(updateManager.stagingPath)
            // Missing files or a hash mismatch resolve to false rather than rejecting.
            val promoted = updateManager.promoteStaging(staging, expectedSha256)
            promise.resolve(promoted)
        } catch (error: Exception) {
            promise.reject("RNUpdate.promote", error)
        }
    }

    @ReactMethod
    fun clearPending(promise: Promise) {
        try {
            updateManager.clearPending()
            promise.resolve(true)
        } catch (error: Exception) {
            promise.reject("RNUpdate.clearPending", error)
        }
    }

    @ReactMethod
    fun getInfo(promise: Promise) {
        try {
            updateManager.ensureDirectories()
            val payload: WritableMap = Arguments.createMap()
            payload.putString("rootDir", updateManager.rootPath)
            payload.putString("pendingDir", updateManager.pendingPath)
            // A null version is passed to JavaScript as null.
            payload.putString("currentOtaVersion", updateManager.currentOtaVersion)
            payload.putString("backupOtaVersion", updateManager.backupOtaVersion)
            // Falls back to an empty string if the package lookup throws.
            val nativeVersion = try {
                reactApplicationContext.packageManager.getPackageInfo(reactApplicationContext.packageName, 0).versionName
            } catch (ignored: Exception) {
                ""
            }
            payload.putString("nativeVersion", nativeVersion)
            promise.resolve(payload)
        } catch (error: Exception) {
            promise.reject("RNUpdate.getInfo", error)
        }
    }

    @ReactMethod
    fun markStartupSuccess(promise: Promise) {
        try {
            updateManager.markStartupSuccess()
            promise.resolve(true)
        } catch (error: Exception) {
            promise.reject("RNUpdate.markStartupSuccess", error)
        }
    }

    @ReactMethod
    fun markStartupFailed(promise: Promise) {
        try {
            // Resolves true only when this call triggered a rollback.
            promise.resolve(updateManager.markStartupFailed())
        } catch (error: Exception) {
            promise.reject("RNUpdate.markStartupFailed", error)
        }
    }

    @ReactMethod
    fun getCurrentOtaVersion(promise: Promise) {
        promise.resolve(updateManager.currentOtaVersion)
    }
}
