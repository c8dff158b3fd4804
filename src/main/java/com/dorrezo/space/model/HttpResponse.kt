/*
 * What HttpClient read back from one request: the status code, the headers, the body bytes of a
 * 200 reply (response) and the body text of any other reply (msg).
 */
package com.dorrezo.space.model

import org.json.JSONObject

class HttpResponse {
    var code: Int = 0
    var msg: String? = null
    var header: Map<String, String>? = null
    var response: ByteArray? = null

    /** The body as UTF-8 text, or null when there was none. */
    val stringResponse: String?
        get() = response?.let { String(it, Charsets.UTF_8) }

    /** The body parsed as a JSON object, or null when it is missing or not JSON. */
    fun getJSONObjectResponse(): JSONObject? = try {
        stringResponse?.let { JSONObject(it) }
    } catch (e: Exception) {
        null
    }
}
