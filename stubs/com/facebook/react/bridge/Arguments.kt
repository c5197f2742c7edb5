// Stand-in for React Native's Arguments: its native maps don't load on a JVM, so this hands out JavaOnlyMap.
package com.facebook.react.bridge

object Arguments {

    @JvmStatic
    fun createMap(): WritableMap = JavaOnlyMap()
}
