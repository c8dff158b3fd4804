/*
 * The campaign a load response names: template id, parent template id and campaign ids. The web
 * controllers add them to the page URL.
 */
package com.dorrezo.space.code

import java.io.Serializable

data class AdResult(val tid: Int, val ptid: Int, val cids: String?) : Serializable
