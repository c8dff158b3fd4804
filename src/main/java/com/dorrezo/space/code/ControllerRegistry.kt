/*
 * Keeps a process-wide map from placement id to its web controller, filled by registration and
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
    fun getController(placementId: String?): BaseWebController? {
        // A null or empty id returns null without touching the map.
        if (placementId.isNullOrEmpty()) return null
        return getControllerMap()[placementId]
    }

    @JvmStatic
    fun registerController(placementId: String?, ctr: BaseWebController) {
        // A null id is ignored, and registering the same id again replaces the earlier controller.
        placementId?.let {
            getControllerMap()[it] = ctr
        }
    }

}
