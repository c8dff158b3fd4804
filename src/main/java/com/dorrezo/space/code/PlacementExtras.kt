/*
 * Puts a placement into an intent for GWebActivity: its id as "PlacementId" and the JSON the
 * caller built (size and campaign) as "extra".
 */
package com.dorrezo.space.code

import android.content.Intent
import org.json.JSONObject

fun putPlacementExtras(intent: Intent, pid: String?, extra: JSONObject) {
    intent.putExtra("PlacementId", pid)
    intent.putExtra("extra", extra.toString())
}
