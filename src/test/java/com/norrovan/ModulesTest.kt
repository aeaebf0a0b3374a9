/*
 * Drives each app module through AppHost.call as JavaScript would. Each result is checked against
 * Android state or an independently computed value: ad config against its SharedPreferences file,
 * the push token across repeated calls and a stash, and signatures against a local HMAC-SHA256.
 * Promise methods yield the resolved value or a Rejected that carries the error code.
 */
package com.norrovan

import android.content.Context
import com.facebook.react.bridge.ReadableMap
import com.norrovan.push.PushModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class ModulesTest : AppHost() {
    /**
     * Lowercase two-digit hex per byte, the form the signature and randomBytes assertions expect;
     * for example, 16 bytes become 32 characters.
     */
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    @Test
    fun adConfigSyncStoresConfigAndVipFlag() {
        assertEquals("ok", call("AdConfigBridge", "sync", """{"banner":true}""", true))
        val prefs = app.getSharedPreferences("norrovan_ad_config", Context.MODE_PRIVATE)
        assertEquals("""{"banner":true}""", prefs.getString("norrovan_ad_config", null))
        assertTrue(prefs.getBoolean("norrovan_is_vip", false))
    }

    @Test
    fun configReportsManifestVersionAndReleaseBuild() {
        assertEquals("1.0", call("NorroVanConfig", "getAppVersionName"))
        assertEquals(false, call("NorroVanConfig", "isDebugBuild"))
    }

    @Test
    fun deviceTokenIsStableUntilAPushServiceStashesOne() {
        assertEquals(true, (call("PushModule", "requestNotificationPermission") as ReadableMap).getBoolean("granted"))
        val first = call("PushModule", "getDeviceToken") as ReadableMap
        assertEquals(first.getString("token"), (call("PushModule", "getDeviceToken") as ReadableMap).getString("token"))
        PushModule.stashToken(app, "fcm-token", "fcm")
        val stashed = call("PushModule", "getDeviceToken") as ReadableMap
        assertEquals("fcm-token", stashed.getString("token"))
        assertEquals("fcm", stashed.getString("source"))
    }

    @Test
    fun signRequiresAKeyOfSixteenCharacters() {
        // The 15-character key is refused, and no key is set afterwards, so sign rejects with
        // E_NO_KEY.
        assertEquals("E_INVALID_KEY", (call("SignModule", "setSignKey", "fifteen-chars!!") as Rejected).code)
        assertEquals("E_NO_KEY", (call("SignModule", "sign", "POST", "/x", "{}") as Rejected).code)
        assertEquals("", call("SignModule", "getSignKey"))
    }

    @Test
    fun signIsHmacOfTheFiveLineMessage() {
        val key = "0123456789abcdef"
        assertEquals(true, (call("SignModule", "setSignKey", key) as ReadableMap).getBoolean("ok"))
        // The method is passed in lowercase, yet the expected message starts with POST, so sign
        // must upper-case it.
        val signed = call("SignModule", "sign", "post", "/x", "{}") as ReadableMap
        val bodyHash = hex(MessageDigest.getInstance("SHA-256").digest("{}".toByteArray()))
        // The message is five lines: method, path, the timestamp (returned as a double and cut to
        // a long), the nonce, and the hex SHA-256 of the body.
        val message = "POST\n/x\n${signed.getDouble("timestamp").toLong()}\n${signed.getString("nonce")}\n$bodyHash"
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key.toByteArray(), "HmacSHA256")) }
        assertEquals(hex(mac.doFinal(message.toByteArray())), signed.getString("signature"))
        assertEquals(32, signed.getString("nonce")!!.length)

        call("SignModule", "clearSignKey")
        assertEquals("", call("SignModule", "getSignKey"))
    }

    @Test
    fun randomBytesGivesHexWithinOneTo1024Bytes() {
        assertTrue((call("SignModule", "randomBytes", 16) as String).matches(Regex("[0-9a-f]{32}")))
        // 0 and 1025 lie just outside the accepted 1 to 1024 byte range, and both reject.
        listOf(0, 1025).forEach {
            assertEquals("E_RANDOM_FAILED", (call("SignModule", "randomBytes", it) as Rejected).code)
        }
    }
}
