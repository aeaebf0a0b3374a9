/*
 * Supplies JavaScript with a device token and a fixed permission answer, and keeps the last token
 * and its source in a private preferences file. getDeviceToken reuses the stored token, or creates
 * one from ANDROID_ID or a random UUID and saves it. stashToken lets native code store a token
 * from elsewhere and, when React Native is running, emit it to JS as onDeviceTokenReceived. Both
 * paths write the same two keys, so a stashed token is what getDeviceToken returns next.
 */
package com.norrovan.push

import android.content.Context
import android.provider.Settings

import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.util.UUID

class PushModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = NAME

  @ReactMethod
  fun requestNotificationPermission(promise: Promise) {
    // No permission API is called here; the result is always granted true with a null error.
    val result = Arguments.createMap().apply {
      putBoolean("granted", true)
      putNull("error")
    }
    promise.resolve(result)
  }

  @ReactMethod
  fun getDeviceToken(promise: Promise) {
    val ctx = reactApplicationContext
    val prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    var token = prefs.getString(KEY_TOKEN, null)
    var source = prefs.getString(KEY_SOURCE, null)

    if (token.isNullOrBlank()) {
      val androidIdToken = runCatching {
        Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
      }.getOrNull()
      // Example: with nothing stored and ANDROID_ID readable, the token becomes that ID and the
      // source "android_id"; if the read throws or returns null, a new UUID is used with source
      // "uuid_installation".
      if (androidIdToken != null) {
        token = androidIdToken
      } else {
        token = UUID.randomUUID().toString()
        source = "uuid_installation"
      }
      // 已有来源则沿用，否则记为 android_id
      if (source.isNullOrBlank()) {
        // A non-blank source left from an earlier save is kept, even though the token was just
        // replaced.
        source = "android_id"
      }
      prefs.edit()
        .putString(KEY_TOKEN, token)
        .putString(KEY_SOURCE, source)
        .apply()
    }

    val result = Arguments.createMap().apply {
      putString("token", token)
      putString("platform", "android")
      putString("source", source ?: "unknown")
    }
    promise.resolve(result)
  }

  companion object {
    const val NAME = "PushModule"
    private const val PREF_NAME = "pg_push_prefs"
    private const val KEY_TOKEN = "last_push_token"
    private const val KEY_SOURCE = "last_push_source"

    @JvmStatic
    fun stashToken(context: Context, token: String, source: String) {
      saveAndEmitToken(context, token, source)
    }

    private fun saveAndEmitToken(context: Context, token: String, source: String) {
      context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        .edit()
        .putString(KEY_TOKEN, token)
        .putString(KEY_SOURCE, source)
        .apply()

      // Emitting is best effort. It happens only when React Native has a running context. Any
      // Throwable is swallowed so the stored token is kept.
      try {
        val appCtx = context.applicationContext
        // takeIf on hasInstance keeps this from asking the host for an instance manager when none
        // exists; without a current React context the emit is skipped.
        val reactContext = (appCtx as? ReactApplication)?.reactNativeHost
          ?.takeIf { it.hasInstance() }?.reactInstanceManager?.currentReactContext
        val payload = Arguments.createMap().apply {
          putString("token", token)
          putString("platform", "android")
          putString("source", source)
        }
        reactContext?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          ?.emit("onDeviceTokenReceived", payload)
      } catch (_: Throwable) {
      }
    }
  }
}
