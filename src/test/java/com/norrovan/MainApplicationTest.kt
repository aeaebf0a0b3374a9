/*
 * Checks MainApplication's start-up through AppHost: the static instance, the three update
 * folders, the module registry and the JS bundle path the host reports. The write helper creates
 * files under the update root, creating parent folders as needed. Asking for bundle() has side
 * effects: a pending android bundle ends up in current, and the previous current ends up in
 * backup.
 */
package com.norrovan

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class MainApplicationTest : AppHost() {
    private fun write(path: String, text: String) =
        File(root, path).apply { parentFile!!.mkdirs(); writeText(text) }

    @Test
    fun startSetsInstanceAndMakesUpdateFolders() {
        assertSame(app, MainApplication.instance)
        listOf("current", "pending", "backup").forEach { assertTrue(it, File(root, it).isDirectory) }
    }

    @Test
    fun packagesRegisterEveryModuleUnderItsJsName() {
        assertEquals(setOf("AdConfigBridge", "NorroVanConfig", "PushModule", "SignModule", "RNUpdate"), modules.keys)
    }

    @Test
    fun bundleIsTheApksOwnWhenNothingWasDownloaded() {
        assertNull(bundle())
    }

    @Test
    fun pendingAndroidBundleIsActivatedAndCurrentKeptAsBackup() {
        // v1 is current and v2 is pending with an android manifest, so bundle() must swap them:
        // current holds v2, backup holds v1, and a repeat call returns the same path.
        write("current/index.android.bundle", "v1")
        write("pending/index.android.bundle", "v2")
        write("pending/manifest.json", """{"platform":"android","otaVersion":"2"}""")
        val path = bundle()!!
        assertEquals(File(root, "current/index.android.bundle").absolutePath, path)
        assertEquals("v2", File(path).readText())
        assertEquals("v1", File(root, "backup/index.android.bundle").readText())
        // At the next start the activated bundle is the current one.
        assertEquals(path, bundle())
    }

    @Test
    fun pendingBundleForAnotherPlatformIsNotActivated() {
        // The manifest names ios, so activation is skipped: bundle() stays null, meaning the APK's
        // own, and the pending file is left in place.
        write("pending/index.android.bundle", "ios")
        write("pending/manifest.json", """{"platform":"ios"}""")
        assertNull(bundle())
        assertTrue(File(root, "pending/index.android.bundle").exists())
    }
}
