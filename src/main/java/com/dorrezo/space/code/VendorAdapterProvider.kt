/*
 * Chooses one NotchFlagSetter for the process, first by API level and then by ROM brand, and
 * exposes it through a singleton holder that Kotlin initialises on first access.
 */
package com.dorrezo.space.code

import android.os.Build

open class VendorAdapterProvider {
    /**
     * Built once during construction; it stays null when no branch matches, so every user must
     * handle a missing adapter.
     */
    val adapter: NotchFlagSetter? = createAdapter()
    fun createAdapter(): NotchFlagSetter? {
        // Order matters: on Android P and later the platform configurator wins even on Huawei,
        // OPPO, vivo or Xiaomi devices, and brand checks run only below P.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PieActivityConfigurator()
        } else if (RomDetector.isHuawei) {
            NotchHelper()
        } else if ("oppo" == RomDetector.getRomInfo().name) {
            DeprecatedActivityConfigurator()
        } else if ("vivo" == RomDetector.getRomInfo().name) {
            EmptyActivityConfigurator()
        } else if ("xiaomi" == RomDetector.getRomInfo().name) {
            ExtraFlagsActivityConfigurator()
        } else {
            null
        }
    }

    object SingletonHolder {
        val instance = VendorAdapterProvider()
    }
}
