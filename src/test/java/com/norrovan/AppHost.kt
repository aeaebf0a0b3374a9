package com.norrovan

import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.soloader.SoLoader
import com.norrovan.update.UpdateManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.mockito.MockedStatic
import org.mockito.Mockito
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import java.io.File
import java.lang.reflect.Proxy

/**
 * Starts MainApplication under Robolectric and does React Native's part of the host: it builds
 * the module registry from the app's reactNativeHost packages, asks for the JS bundle, and calls
 * the modules' @ReactMethods as the bridge does. React Native's JNI-backed maps are replaced by its
 * pure-Java JavaOnlyMap, since its native libraries can't load on a desktop JVM.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
abstract class AppHost {
    /** What a call rejected with, in place of the value it would resolve. */
    data class Rejected(val code: String?, val message: String?)

    lateinit var app: MainApplication
    lateinit var modules: Map<String, NativeModule>
    /** The app's over-the-air update folder. */
    val root get() = File(app.filesDir, "rn-updates")
    private lateinit var arguments: MockedStatic<Arguments>

    @Before
    fun start() {
        SoLoader.setInTestMode()
        arguments = Mockito.mockStatic(Arguments::class.java)
        arguments.`when`<Any> { Arguments.createMap() }.thenAnswer { JavaOnlyMap() }
        // Each run is a new process on a device, so the process-wide UpdateManager starts anew.
        UpdateManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        app = RuntimeEnvironment.getApplication() as MainApplication
        val packages = hostMethod("getPackages").invoke(app.reactNativeHost) as List<*>
        val context = BridgeReactContext(app)
        // React Native's own core packages need its native runtime.
        modules = packages.filterIsInstance<ReactPackage>().filter { it !is BaseReactPackage }
            .flatMap { it.createNativeModules(context) }.associateBy { it.name }
    }

    @After
    fun stop() = arguments.close()

    /** The path that React Native would load the JS bundle from, or null for the APK's own. */
    fun bundle(): String? = hostMethod("getJSBundleFile").invoke(app.reactNativeHost) as String?

    /** Calls module.method(args) as the bridge does: the resolved or returned value, or Rejected. */
    fun call(module: String, method: String, vararg args: Any?): Any? {
        val target = modules.getValue(module)
        val m = target.javaClass.methods.single { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
        var result: Any? = null
        val promise = Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, pm, pa ->
            result = if (pm.name == "resolve") pa[0] else Rejected(pa[0] as? String,
                pa.drop(1).firstNotNullOfOrNull { it as? String ?: (it as? Throwable)?.message })
            null
        }
        val values = m.parameterTypes.zip(args.toList() + promise).map { (type, value) ->
            if (type == Double::class.javaPrimitiveType) (value as Number).toDouble() else value
        }
        val returned = m.invoke(target, *values.toTypedArray())
        return if (m.parameterTypes.lastOrNull() == Promise::class.java) result else returned
    }

    /** Calls a line in JavaScript's form with JSON arguments, e.g. SignModule.sign("POST", "/x", "{}"). */
    fun call(line: String): Any? {
        val module = line.substringBefore('.')
        val method = line.substringAfter('.').substringBefore('(')
        val args = JSONArray("[" + line.substringAfter('(').substringBeforeLast(')') + "]")
        return call(module, method, *Array(args.length()) { args.get(it).takeIf { it != JSONObject.NULL } })
    }

    private fun hostMethod(name: String) =
        ReactNativeHost::class.java.getDeclaredMethod(name).apply { isAccessible = true }
}
