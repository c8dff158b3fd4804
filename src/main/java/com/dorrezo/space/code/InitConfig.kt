/*
 * Holds the result of one parsed and validated init response; initialization applies it to the
 * shared stores.
 */
package com.dorrezo.space.code

import com.dorrezo.space.model.Placement

internal data class InitConfig(
    val logMode: Int,
    val caller: Int,
    val refreshTime: Int,
    val placementMap: Map<String, Placement>,
    val events: Set<String>,
    val okid: String?
)
