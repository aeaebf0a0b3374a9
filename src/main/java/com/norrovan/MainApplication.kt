/*
 * Sets up the React Native host for the app: it adds the project's own packages to the autolinked
 * list, picks which JavaScript bundle to run and loads native libraries. onCreate stores the
 * instance and prepares the update directories before SoLoader runs. Later the host calls
 * getJSBundleFile, which returns the file UpdateManager hands back, or null so the bundle inside
 * the APK is used.
 */
package com.norrovan

import android.app.Application

import bridge.BridgePackage

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.norrovan.feed.FeedPackage
import com.norrovan.update.UpdateManager

import extension.ExtensionPackage

import modules.AppModulesPackage
import modules.ServiceModulesPackage
import modules.UtilityModulesPackage

import plugin.PluginPackage

class MainApplication : Application(), ReactApplication {

    override val reactNativeHost: ReactNativeHost = object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> =
            PackageList(this).packages.apply {
                add(BridgePackage())
                add(AppModulesPackage())
                add(FeedPackage())
                add(ServiceModulesPackage())
                add(ExtensionPackage())
                add(UtilityModulesPackage())
                add(PluginPackage())
            }

        override fun getJSMainModuleName(): String = "index"

        override fun getUseDeveloperSupport(): Boolean = BuildConfig.DEBUG

        override val isNewArchEnabled: Boolean = BuildConfig.IS_NEW_ARCHITECTURE_ENABLED
        override val isHermesEnabled: Boolean = BuildConfig.IS_HERMES_ENABLED

        /**
         * 从下载目录加载 bundle：
         *  - 下载目录中的 bundle 文件存在 → 用它
         *  - 否则返回 null，使用 APK assets 内置的 bundle
         */
        override fun getJSBundleFile(): String? {
            val updateManager = UpdateManager.getInstance(this@MainApplication)
            updateManager.ensureDirectories()
            // Returning null makes React Native fall back to the bundle in the APK assets, so a
            // null or missing file from activatePendingBundle never becomes a bundle path.
            val bundleFile = updateManager.activatePendingBundle()
            return if (bundleFile != null && bundleFile.exists()) {
                bundleFile.absolutePath
            } else {
                null
            }
        }
    }

    override val reactHost: ReactHost
        get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

    override fun onCreate() {
        super.onCreate()
        // Set first, so static callers using MainApplication.instance see the application during
        // the rest of onCreate.
        instance = this

        // 初始化下载目录
        UpdateManager.getInstance(this).ensureDirectories()

        // SoLoader has to be initialised before the new-architecture entry point loads its native
        // libraries.
        SoLoader.init(this, OpenSourceMergedSoMapping)
        if (BuildConfig.IS_NEW_ARCHITECTURE_ENABLED) {
            DefaultNewArchitectureEntryPoint.load()
        }
    }

    companion object {
        var instance: MainApplication? = null
            private set
    }
}
