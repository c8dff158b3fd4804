/*
 * Keeps a process-wide map from a cache key to its web controller, filled by registration and
 * read by lookup.
 */
package com.dorrezo.space.code

import java.util.concurrent.ConcurrentHashMap

internal object ControllerRegistry {

    private val controllers by lazy { ConcurrentHashMap<String, BaseWebController>() }

    fun getControllerMap(): ConcurrentHashMap<String, BaseWebController> {
        return controllers
    }

    @JvmStatic
    fun getController(key: String?): BaseWebController? {
        // A null or empty key returns null without touching the map.
        if (key.isNullOrEmpty()) return null
        return getControllerMap()[key]
    }

    @JvmStatic
    fun registerController(key: String?, controller: BaseWebController) {
        // A null key is ignored, and registering the same key again replaces the earlier
        // controller.
        key?.let {
            getControllerMap()[it] = controller
        }
    }

}
