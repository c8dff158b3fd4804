/*
 * Base of the objects tied to one placement id; getPlacement looks the placement up in
 * PlacementStore on every call.
 */
package com.dorrezo.space.code

open class PlacementHolder(val placementId: String?) {
    fun getPlacement() = PlacementStore.getPlacement(placementId)
}
