package com.calsavel.vaultexplorer.bridge

import io.flutter.plugin.common.MethodChannel

object QuickCaptureBridge {
    @Volatile
    var channel: MethodChannel? = null

    @JvmStatic
    fun clear(): Unit = TODO("Incoming shares and quick capture: VaultShareActivity and VaultQuickCaptureActivity hand what they were started with to Dart")
    @JvmStatic
    fun deliver(): Unit = TODO("Incoming shares and quick capture: VaultShareActivity and VaultQuickCaptureActivity hand what they were started with to Dart")
}
