/*
 * The host application's manifest meta-data, read by BaseProvider at start-up; null until then, or
 * when the manifest has none.
 */
package com.dorrezo.space.code

import android.os.Bundle

object SharedState {
    var sharedBundle: Bundle? = null
}
