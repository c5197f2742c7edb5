// Stand-in for React Native's Arguments: the real createMap builds a WritableNativeMap, whose native
// library does not load on a JVM, so this one hands out React Native's own JavaOnlyMap.
package com.facebook.react.bridge

object Arguments {

    @JvmStatic
    fun createMap(): WritableMap = JavaOnlyMap()
}
