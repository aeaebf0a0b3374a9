package com.facebook.react

import com.facebook.react.shell.MainReactPackage

/**
 * Stand-in for the class that React Native's autolinking generates for an app. No other React
 * Native library is linked here, so React Native's own MainReactPackage is the only package.
 */
class PackageList(reactNativeHost: ReactNativeHost) {
    val packages: ArrayList<ReactPackage>
        get() = arrayListOf(MainReactPackage())
}
