/*
 * Stores the ad configuration JSON string and VIP flag sent from JavaScript in one private
 * SharedPreferences file, so native code reading the same constants sees the latest values.
 */
package com.norrovan

import android.content.Context

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule

/**
 * 广告配置桥接模块：JS 端通过此原生模块将广告配置与 VIP 状态同步到
 * Android SharedPreferences。
 */
@ReactModule(name = AdConfigBridgeModule.NAME)
class AdConfigBridgeModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = NAME

    @ReactMethod
    fun sync(configJson: String, isVip: Boolean, promise: Promise) {
        try {
            val prefs = reactApplicationContext.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE
            )
            // apply() writes to disk asynchronously, so the promise resolves "ok" once the
            // in-memory values change, not after the file is written; only exceptions thrown
            // before that point reach the reject branch.
            prefs.edit()
                .putString(KEY_AD_CONFIG, configJson)
                .putBoolean(KEY_IS_VIP, isVip)
                .apply()
            promise.resolve("ok")
        } catch (e: Exception) {
            promise.reject("SYNC_FAILED", e.message, e)
        }
    }

    companion object {
        const val NAME = "AdConfigBridge"
        const val PREFS_NAME = "norrovan_ad_config"
        const val KEY_AD_CONFIG = "norrovan_ad_config"
        const val KEY_IS_VIP = "norrovan_is_vip"
    }
}
