/*
 * Registers AdConfigBridgeModule, built on the given React context, as this package's only native
 * module, which the host test finds under the JS name AdConfigBridge; it adds no view managers.
 */
package bridge

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.norrovan.AdConfigBridgeModule

class BridgePackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(AdConfigBridgeModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
