/*
 * Identifies the device's vendor family from Build.BRAND and Build.MANUFACTURER and caches the
 * result in one RomInfo for the life of the process. Both values are lowercased, and empty or
 * failing reads become "unknown". Keywords are checked in a fixed order against either value, the
 * first match names the ROM, and with no match the manufacturer string is used. isHarmonyOs is
 * independent of this and probes a vendor class through reflection.
 */
package com.dorrezo.space.code

import android.os.Build
import android.text.TextUtils
import java.util.Locale

object RomDetector {
    /**
     * Filled on the first getRomInfo call and never reset afterwards.
     */
    private var romInfo: RomInfo? = null
    fun getRomInfo(): RomInfo {
        romInfo?.let { return it }

        romInfo = RomInfo()
        val brand = try {
            val brand = Build.BRAND
            if (TextUtils.isEmpty(brand)) "unknown" else brand.lowercase(Locale.ROOT)
        } catch (e: Throwable) {
            "unknown"
        }
        val manufacturer = try {
            val manufacturer = Build.MANUFACTURER
            if (TextUtils.isEmpty(manufacturer)) "unknown" else manufacturer.lowercase(Locale.ROOT)
        } catch (e: Throwable) {
            "unknown"
        }
        // Order settles overlaps: a brand "honor" with manufacturer "huawei" yields "huawei". With
        // no keyword present, for example manufacturer "samsung", the name becomes "samsung".
        if (containsAny(brand, manufacturer, "huawei")) {
            romInfo!!.name = "huawei"
        } else if (containsAny(brand, manufacturer, "vivo")) {
            romInfo!!.name = "vivo"
        } else if (containsAny(brand, manufacturer, "xiaomi")) {
            romInfo!!.name = "xiaomi"
        } else if (containsAny(brand, manufacturer, "oppo")) {
            romInfo!!.name = "oppo"
        } else {
            romInfo!!.name = manufacturer
        }
        return romInfo!!
    }

    /**
     * Case-sensitive substring match, so callers pass lowercased values; "xiaomi" matches brand
     * "xiaomi-global". An empty keyword list returns false.
     */
    fun containsAny(brand: String, manufacturer: String, vararg keyword: String): Boolean {
        for (kw in keyword) {
            if (brand.contains(kw) || manufacturer.contains(kw)) {
                return true
            }
        }
        return false
    }

    val isHuawei: Boolean
        get() = "huawei" == getRomInfo().name
    val isHarmonyOs: Boolean
        get() {
            try {
                val harmonyOS = "harmony"
                val clz = Class.forName("com.huawei.system.BuildEx")
                val method = clz.getMethod("getOsBrand")
                // The Class object is passed as the receiver; Method.invoke ignores the receiver
                // for a static method.
                val osBrand = method.invoke(clz)
                if (null == osBrand) {
                    return false
                }
                if (harmonyOS.equals(osBrand.toString(), ignoreCase = true)) {
                    return true
                }
                return false
            } catch (ignored: Throwable) {
                return false
            }
        }

    class RomInfo {
        var name: String? = null
        /**
         * version is always printed as null.
         */
        override fun toString(): String {
            return "RomInfo{" +
                    "name=" + name +
                    ", version=null" +
                    '}'
        }
    }
}
