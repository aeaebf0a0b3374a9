/*
 * Manages over-the-air JavaScript bundle updates kept under the app's files directory in current,
 * pending and backup folders, with a state.json that records versions and a startup-failure
 * counter. A zip is extracted into a staging folder by extractZip, checked against a SHA-256 of
 * its bundle and moved to pending by promoteStaging, and then moved into current by
 * activatePendingBundle, with the old current kept as backup. markStartupSuccess then drops the
 * backup, while markStartupFailed counts failures and rolls back to the backup on the second.
 * Every method re-reads state.json and rewrites it whole, and getInstance shares one instance per
 * process.
 */
package com.norrovan.update

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.zip.ZipInputStream

class UpdateManager private constructor(private val context: Context) {

    /**
     * Mutable mirror of state.json, so each method reads it, edits fields in place and saves it
     * back; empty strings in the file come back as null.
     */
    data class State(
        var currentOtaVersion: String?,
        var pendingOtaVersion: String?,
        var backupOtaVersion: String?,
        var pendingStartupAttempts: Int,
        var lastConfirmedOtaVersion: String?
    )

    /**
     * Lazily built paths only; nothing is created on disk until ensureDirectories runs.
     */
    private val rootDir: File by lazy { File(context.filesDir, "rn-updates") }
    private val currentDir: File by lazy { File(rootDir, "current") }
    private val pendingDir: File by lazy { File(rootDir, "pending") }
    private val backupDir: File by lazy { File(rootDir, "backup") }

    val rootPath: String get() = rootDir.absolutePath
    val pendingPath: String get() = pendingDir.absolutePath
    /**
     * Not created by ensureDirectories; callers create and fill it before promoteStaging.
     */
    val stagingPath: String get() = File(rootDir, "pending.staging").absolutePath
    /**
     * Parses state.json on every access and yields null when the file is missing or unparseable.
     */
    val currentOtaVersion: String? get() = readState()?.currentOtaVersion
    val backupOtaVersion: String? get() = readState()?.backupOtaVersion

    fun ensureDirectories() {
        ensureDirectory(rootDir)
        ensureDirectory(currentDir)
        ensureDirectory(pendingDir)
        ensureDirectory(backupDir)
    }

    /**
     * Returns false and leaves staging untouched if it lacks the bundle or manifest, deletes
     * staging on a hash mismatch, and on success replaces pending wholesale; the case-insensitive
     * compare accepts uppercase hex against the lowercase digest.
     */
    fun promoteStaging(stagingDir: File, expectedSha256: String): Boolean {
        ensureDirectories()
        if (!stagingDir.exists()) return false

        val bundle = File(stagingDir, "index.android.bundle")
        val manifest = File(stagingDir, "manifest.json")
        if (!bundle.exists() || !manifest.exists()) return false

        val sha256 = computeSha256(bundle)
        if (!sha256.equals(expectedSha256, ignoreCase = true)) {
            deleteRecursively(stagingDir)
            return false
        }

        // Clearing pending first gives renameTo an absent target to move into.
        deleteRecursively(pendingDir)
        moveDirectory(stagingDir, pendingDir)
        return true
    }

    fun clearPending() {
        deleteRecursively(pendingDir)
        ensureDirectory(pendingDir)
    }

    /**
     * Returns the bundle to load: the freshly activated pending one, else the existing current
     * one, else null.
     */
    fun activatePendingBundle(): File? {
        ensureDirectories()
        // A missing or corrupt state.json starts a fresh state, so the activated version is recorded.
        val state = readState() ?: State(null, null, null, 0, null)

        if (pendingDir.exists()) {
            val pendingBundle = File(pendingDir, "index.android.bundle")
            val pendingManifest = File(pendingDir, "manifest.json")
            if (pendingBundle.exists() && pendingManifest.exists()) {
                val pending = readJson(pendingManifest)
                // An unreadable manifest or any platform other than "android" leaves pending in
                // place and falls through to the current bundle.
                if (pending?.optString("platform") == "android") {
                    // Only a non-empty current becomes the backup; otherwise no backup exists and
                    // backupOtaVersion is cleared.
                    if (currentDir.exists() && currentDir.listFiles()?.isNotEmpty() == true) {
                        if (backupDir.exists()) {
                            deleteRecursively(backupDir)
                        }
                        moveDirectory(currentDir, backupDir)
                        state.backupOtaVersion = state.currentOtaVersion
                    } else {
                        deleteRecursively(backupDir)
                        state.backupOtaVersion = null
                    }

                    moveDirectory(pendingDir, currentDir)
                    // optString yields an empty string when otaVersion is absent, which readState
                    // later turns into null.
                    state.currentOtaVersion = pending.optString("otaVersion")
                    state.pendingOtaVersion = null
                    state.pendingStartupAttempts = 0
                    saveState(state)
                    return File(currentDir, "index.android.bundle")
                }
            }
        }

        val currentBundle = File(currentDir, "index.android.bundle")
        if (currentBundle.exists()) {
            return currentBundle
        }
        return null
    }

    fun markStartupSuccess() {
        // Does nothing when there is no readable state.
        val state = readState() ?: return
        state.lastConfirmedOtaVersion = state.currentOtaVersion
        state.pendingStartupAttempts = 0
        saveState(state)
        // With the backup gone, a later rollback finds none and sets the current version to null.
        deleteRecursively(backupDir)
    }

    // A second failed start in a row rolls back to the backup bundle.
    fun markStartupFailed(): Boolean {
        val state = readState() ?: return false
        // Example: the counter goes 0 to 1 and the method returns false; a second call goes 1 to
        // 2, which is above 1, so it rolls back, resets the counter to 0 and returns true.
        state.pendingStartupAttempts += 1
        if (state.pendingStartupAttempts > 1) {
            rollback(state)
            saveState(state)
            return true
        }
        saveState(state)
        return false
    }

    /**
     * Mutates the given state only; the caller must save it afterwards.
     */
    private fun rollback(state: State) {
        deleteRecursively(currentDir)
        if (backupDir.exists() && backupDir.listFiles()?.isNotEmpty() == true) {
            moveDirectory(backupDir, currentDir)
            state.currentOtaVersion = state.backupOtaVersion
        } else {
            state.currentOtaVersion = null
        }
        state.backupOtaVersion = null
        state.pendingOtaVersion = null
        state.pendingStartupAttempts = 0
        // Pending is emptied so the next activatePendingBundle does not reapply a discarded
        // update.
        deleteRecursively(pendingDir)
        ensureDirectory(pendingDir)
    }

    private fun readState(): State? {
        val stateFile = File(rootDir, "state.json")
        if (!stateFile.exists()) return null
        return try {
            val json = JSONObject(stateFile.readText(Charsets.UTF_8))
            State(
                currentOtaVersion = json.optString("currentOtaVersion").takeIf { it.isNotEmpty() },
                pendingOtaVersion = json.optString("pendingOtaVersion").takeIf { it.isNotEmpty() },
                backupOtaVersion = json.optString("backupOtaVersion").takeIf { it.isNotEmpty() },
                pendingStartupAttempts = json.optInt("pendingStartupAttempts", 0),
                lastConfirmedOtaVersion = json.optString("lastConfirmedOtaVersion").takeIf { it.isNotEmpty() }
            )
        } catch (error: Exception) {
            null
        }
    }

    /**
     * A null state deletes the file; otherwise every field is written, with nulls as JSON null.
     */
    private fun saveState(state: State?) {
        val stateFile = File(rootDir, "state.json")
        if (state == null) {
            if (stateFile.exists()) {
                stateFile.delete()
            }
            return
        }
        val json = JSONObject()
        json.put("currentOtaVersion", state.currentOtaVersion ?: JSONObject.NULL)
        json.put("pendingOtaVersion", state.pendingOtaVersion ?: JSONObject.NULL)
        json.put("backupOtaVersion", state.backupOtaVersion ?: JSONObject.NULL)
        json.put("pendingStartupAttempts", state.pendingStartupAttempts)
        json.put("lastConfirmedOtaVersion", state.lastConfirmedOtaVersion ?: JSONObject.NULL)
        stateFile.writeText(json.toString(), Charsets.UTF_8)
    }

    private fun readJson(file: File): JSONObject? {
        return try {
            JSONObject(file.readText(Charsets.UTF_8))
        } catch (error: Exception) {
            null
        }
    }

    private fun ensureDirectory(dir: File) {
        if (!dir.exists()) {
            dir.mkdirs()
        }
    }

    /**
     * Depth-first, so children go before their directory; failed deletes are ignored.
     */
    private fun deleteRecursively(file: File) {
        if (!file.exists()) return
        if (file.isDirectory) {
            file.listFiles()?.forEach { deleteRecursively(it) }
        }
        file.delete()
    }

    private fun moveDirectory(source: File, target: File) {
        // renameTo fails, for example, across filesystems; the fallback copies the tree and then
        // deletes the source.
        val moved = source.renameTo(target)
        if (!moved) {
            source.copyRecursively(target, overwrite = true)
            deleteRecursively(source)
        }
    }

    /**
     * Streams the file in 8 KB chunks rather than loading it whole.
     */
    private fun computeSha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            var bytesRead = input.read(buffer)
            while (bytesRead > 0) {
                digest.update(buffer, 0, bytesRead)
                bytesRead = input.read(buffer)
            }
        }
        // Two lowercase hex digits per byte give 64 characters; a byte of -1 formats as "ff".
        return digest.digest().joinToString(separator = "") { byte ->
            "%02x".format(byte)
        }
    }

    /**
     * Returns true only if every entry was written; any failure, including the escape check,
     * deletes the whole staging folder. Existing staging contents are not cleared first.
     */
    fun extractZip(zipFile: File, stagingDir: File): Boolean {
        ensureDirectory(stagingDir)
        return try {
            val stagingRoot = stagingDir.canonicalPath
            ZipInputStream(zipFile.inputStream().buffered()).use { zis ->
                var entry = zis.nextEntry
                while (entry != null) {
                    val outputFile = File(stagingDir, entry.name)
                    // Reject entries that would resolve outside the staging directory.
                    val outputPath = outputFile.canonicalPath
                    // Appending the separator stops a sibling such as "staging2" from passing as a
                    // prefix; an entry "../x" resolves beside staging and is rejected.
                    if (outputPath != stagingRoot && !outputPath.startsWith(stagingRoot + File.separator)) {
                        throw IOException("Zip entry outside target directory: ${entry.name}")
                    }
                    if (entry.isDirectory) {
                        ensureDirectory(outputFile)
                    } else {
                        ensureDirectory(outputFile.parentFile)
                        outputFile.outputStream().use { output ->
                            zis.copyTo(output)
                        }
                    }
                    entry = zis.nextEntry
                }
            }
            true
        } catch (error: Exception) {
            deleteRecursively(stagingDir)
            false
        }
    }

    companion object {
        @Volatile
        private var instance: UpdateManager? = null

        fun getInstance(context: Context): UpdateManager {
            return instance ?: synchronized(this) {
                instance ?: UpdateManager(context.applicationContext).also { instance = it }
            }
        }
    }
}
