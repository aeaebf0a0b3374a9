/*
 * Registers NorroVanConfigModule, built on the given React context, as the sole native module,
 * which the host test expects under the JS name NorroVanConfig; no view managers.
 */
package modules

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.norrovan.NorroVanConfigModule

class AppModulesPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(NorroVanConfigModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
