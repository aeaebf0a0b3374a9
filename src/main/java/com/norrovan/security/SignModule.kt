/*
 * Holds an HMAC signing key set from JavaScript, uses it to sign requests, and also serves random
 * hex strings. The key lives in EncryptedSharedPreferences, or in a separate plain preferences
 * file when that cannot be created. readKey, saveKey and deleteKey all go through the one lazily
 * built prefs. sign joins the method, path, time, a fresh nonce and a body hash into one message
 * and returns its HMAC-SHA256 in hex, together with the time and nonce it used.
 */
package com.norrovan.security

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule

import java.security.MessageDigest
import java.security.SecureRandom

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * 签名模块：
 * - 用 EncryptedSharedPreferences 存储 signKey（密文落盘，不可用时回退到普通 SharedPreferences）
 * - JS 端通过 setSignKey 写入
 * - sign() 返回签名、时间戳与 nonce
 */
@ReactModule(name = SignModule.NAME)
class SignModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = NAME

  /**
   * Built on first use, so the Keystore-backed master key and the encrypted file are only created
   * when a key method first runs; the fallback file has its own name, so it is never read in the
   * encrypted format.
   */
  private val prefs: SharedPreferences? by lazy {
    try {
      val masterKey = MasterKey.Builder(reactApplicationContext)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()
      EncryptedSharedPreferences.create(
        reactApplicationContext,
        PREF_FILE,
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
      )
    } catch (e: Exception) {
      Log.w("SignModule", "EncryptedSharedPreferences unavailable, fallback to plain prefs", e)
      reactApplicationContext.getSharedPreferences(PREF_FALLBACK_FILE, Context.MODE_PRIVATE)
    }
  }

  @ReactMethod
  fun setSignKey(key: String, promise: Promise) {
    // Keys shorter than 16 characters are rejected before anything is written.
    if (key.length < 16) {
      promise.reject("E_INVALID_KEY", "signKey too short")
      return
    }
    // saveKey uses commit(), so stored reflects whether the write succeeded.
    val stored = saveKey(key)
    val resp = Arguments.createMap().apply {
      putBoolean("ok", stored)
      putString("stored", if (stored) "encrypted_prefs" else "failed")
    }
    promise.resolve(resp)
    Log.i("SignModule", "setSignKey length=${key.length}, stored=${stored}")
  }

  @ReactMethod
  fun getSignKey(promise: Promise) {
    val key = readKey() ?: ""
    Log.i("SignModule", "getSignKey: ${if (key.isEmpty()) "missing" else "found"}")
    promise.resolve(key)
  }

  @ReactMethod
  fun clearSignKey(promise: Promise) {
    // deleteKey uses apply(), so the promise can resolve before the removal reaches disk.
    deleteKey()
    val resp = Arguments.createMap().apply {
      putBoolean("ok", true)
    }
    promise.resolve(resp)
    Log.i("SignModule", "clearSignKey done")
  }

  @ReactMethod
  fun sign(method: String, path: String, body: String, promise: Promise) {
    val signKey = readKey()
    if (signKey.isNullOrEmpty()) {
      promise.reject("E_NO_KEY", "signKey not found")
      return
    }

    val ts = System.currentTimeMillis()
    val nonce = generateNonce()
    val bodyHash = sha256Hex(body)
    // Example: sign("post", "/v1/x", body) builds "POST\n/v1/x\n<ts>\n<nonce>\n<bodyHash>", with a
    // 32-character hex nonce and a 64-character hex body hash; an empty body is still hashed, so
    // that field is never blank.
    val message = listOf(method.uppercase(), path, ts.toString(), nonce, bodyHash).joinToString("\n")
    val sig = hmacSha256Hex(signKey, message)

    val resp = Arguments.createMap().apply {
      putString("signature", sig)
      // WritableMap has no long setter, and millisecond timestamps stay far below 2^53, so the
      // double holds the exact value.
      putDouble("timestamp", ts.toDouble())
      putString("nonce", nonce)
    }
    promise.resolve(resp)
  }

  @ReactMethod
  fun randomBytes(byteLength: Double, promise: Promise) {
    // toInt truncates the JS number, so 16.9 asks for 16 bytes; NaN becomes 0, which require
    // rejects, and the catch turns that into E_RANDOM_FAILED.
    val size = byteLength.toInt()
    try {
      promise.resolve(randomBytesHex(size))
    } catch (e: Exception) {
      promise.reject("E_RANDOM_FAILED", e.message ?: "randomBytes failed")
    }
  }

  private fun readKey(): String? = prefs?.getString(KEY_SIGN, null)

  private fun saveKey(key: String): Boolean {
    return prefs?.edit()?.putString(KEY_SIGN, key)?.commit() == true
  }

  private fun deleteKey() {
    prefs?.edit()?.remove(KEY_SIGN)?.apply()
  }

  private fun generateNonce(): String {
    val bytes = ByteArray(16)
    SecureRandom().nextBytes(bytes)
    // "%02x" prints a Byte as unsigned, so each byte gives exactly two lowercase hex digits and 16
    // bytes give 32 characters.
    return bytes.joinToString("") { "%02x".format(it) }
  }

  private fun sha256Hex(input: String): String {
    val md = MessageDigest.getInstance("SHA-256")
    val hash = md.digest(input.toByteArray(Charsets.UTF_8))
    return hash.joinToString("") { "%02x".format(it) }
  }

  private fun hmacSha256Hex(key: String, data: String): String {
    val mac = Mac.getInstance(ALGO)
    // The HMAC key is the stored string's UTF-8 bytes, not a decoded hex or base64 form.
    mac.init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), ALGO))
    val result = mac.doFinal(data.toByteArray(Charsets.UTF_8))
    return result.joinToString("") { "%02x".format(it) }
  }

  private fun randomBytesHex(byteLength: Int): String {
    // Output is limited to 2 to 2048 hex characters; an out-of-range size throws
    // IllegalArgumentException, which randomBytes turns into a rejection.
    require(byteLength in 1..1024) { "byteLength out of range (1-1024)" }
    val bytes = ByteArray(byteLength)
    SecureRandom().nextBytes(bytes)
    return bytes.joinToString("") { "%02x".format(it) }
  }

  companion object {
    const val NAME = "SignModule"
    private const val PREF_FILE = "norrovan_sign_secure"
    private const val PREF_FALLBACK_FILE = "norrovan_sign_fallback"
    private const val KEY_SIGN = "signKey"
    private const val ALGO = "HmacSHA256"
  }
}
