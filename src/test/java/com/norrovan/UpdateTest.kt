/*
 * Exercises the over-the-air update flow through RNUpdate. The steps are prepareDownload, then
 * unzipToStaging into pending.staging, then promoteStagingToPending checked against the bundle's
 * SHA-256. A later bundle() call activates pending into current and keeps the old current in
 * backup. After that, markStartupSuccess drops the backup, while a second markStartupFailed rolls
 * back. Tests inspect the update root's folders and state.json directly.
 */
package com.norrovan

import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class UpdateTest : AppHost() {
    private val bundleText = "console.log('ota 2')"
    /**
     * The expected hash is lowercase hex; one test passes it upper-cased, so promotion compares it
     * regardless of case.
     */
    private val sha256 = MessageDigest.getInstance("SHA-256").digest(bundleText.toByteArray())
        .joinToString("") { "%02x".format(it) }

    /**
     * Entry names are written exactly as given, so a ../ path reaches the unzip step unchanged;
     * each call rewrites the same ota.zip file.
     */
    private fun zip(vararg entries: Pair<String, String>): String {
        val file = File(app.cacheDir, "ota.zip")
        ZipOutputStream(file.outputStream()).use { out ->
            entries.forEach { (name, text) -> out.putNextEntry(ZipEntry(name)); out.write(text.toByteArray()) }
        }
        return file.absolutePath
    }

    private fun download(vararg entries: Pair<String, String>): Any? {
        call("RNUpdate", "prepareDownload")
        return call("RNUpdate", "unzipToStaging", zip(*entries))
    }

    private val update = arrayOf(
        "index.android.bundle" to bundleText,
        "manifest.json" to """{"platform":"android","otaVersion":"2"}"""
    )

    /** Version 1 is current, with state.json as the app's JavaScript writes it; then update 2 is activated. */
    private fun activateUpdateOverVersion1() {
        File(root, "current/index.android.bundle").writeText("v1")
        File(root, "state.json").writeText("""{"currentOtaVersion":"1"}""")
        activateUpdate()
    }

    private fun activateUpdate() {
        download(*update)
        call("RNUpdate", "promoteStagingToPending", sha256)
        // bundle() is called only for its effect: asking the host for the path is what moves
        // pending into current.
        bundle()
    }

    @Test
    fun downloadedUpdateIsPromotedToPendingAndClearedOnRequest() {
        assertEquals(true, download(*update))
        assertEquals(true, call("RNUpdate", "promoteStagingToPending", sha256.uppercase()))
        assertEquals(bundleText, File(root, "pending/index.android.bundle").readText())
        assertFalse(File(root, "pending.staging").exists())

        assertEquals(true, call("RNUpdate", "clearPending"))
        assertTrue(File(root, "pending").list()!!.isEmpty())
    }

    @Test
    fun wrongHashOrMissingManifestIsNotPromoted() {
        download(*update)
        // A hash of 64 zeros does not match, so promotion returns false and leaves neither a
        // staging folder nor pending contents.
        assertEquals(false, call("RNUpdate", "promoteStagingToPending", "0".repeat(64)))
        assertFalse(File(root, "pending.staging").exists())
        assertTrue(File(root, "pending").list()!!.isEmpty())

        // This download holds only the bundle, so the missing manifest alone makes promotion fail,
        // even with the right hash.
        download(update[0])
        assertEquals(false, call("RNUpdate", "promoteStagingToPending", sha256))
    }

    @Test
    fun zipEntryOutsideStagingIsRejected() {
        // The second entry's name climbs out of staging toward current; unzip rejects with
        // RNUpdate.unzip, removes staging and writes nothing into current.
        val result = download(update[0], "../current/index.android.bundle" to "evil")
        assertEquals("RNUpdate.unzip", (result as Rejected).code)
        assertFalse(File(root, "pending.staging").exists())
        assertFalse(File(root, "current/index.android.bundle").exists())
    }

    @Test
    fun secondFailedStartRollsBackToTheBundleBeforeTheUpdate() {
        activateUpdateOverVersion1()
        assertEquals("2", call("RNUpdate", "getCurrentOtaVersion"))

        // The first failure returns false and keeps version 2; the second returns true and
        // restores the v1 bundle and version 1.
        assertEquals(false, call("RNUpdate", "markStartupFailed"))
        assertEquals(true, call("RNUpdate", "markStartupFailed"))
        assertEquals("v1", File(root, "current/index.android.bundle").readText())
        assertEquals("1", call("RNUpdate", "getCurrentOtaVersion"))
    }

    @Test
    fun firstUpdateOnAFreshInstallIsRecordedAndRolledBackAfterTwoFailedStarts() {
        activateUpdate()
        assertEquals("2", call("RNUpdate", "getCurrentOtaVersion"))

        assertEquals(false, call("RNUpdate", "markStartupFailed"))
        assertEquals(true, call("RNUpdate", "markStartupFailed"))
        // Nothing existed before the update, so rollback leaves no current bundle, and the host
        // falls back to the APK's own.
        assertNull(bundle())
    }

    @Test
    fun startupSuccessDropsTheBackup() {
        activateUpdateOverVersion1()
        assertEquals("1", (call("RNUpdate", "getInfo") as ReadableMap).getString("backupOtaVersion"))

        assertEquals(true, call("RNUpdate", "markStartupSuccess"))
        assertTrue(File(root, "backup").list().isNullOrEmpty())
    }

    @Test
    fun withoutStateFileStartupFailureChangesNothing() {
        // Without state.json, failed starts neither count nor roll back, and no current version is
        // reported.
        assertEquals(false, call("RNUpdate", "markStartupFailed"))
        assertEquals(false, call("RNUpdate", "markStartupFailed"))
        assertNull(call("RNUpdate", "getCurrentOtaVersion"))
    }
}
