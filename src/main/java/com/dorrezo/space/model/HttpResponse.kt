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
    var response: ByteArray = ByteArray(0)

    /** The body as UTF-8 text. */
    val stringResponse: String
        get() = String(response, Charsets.UTF_8)

    /** The body parsed as a JSON object, or null when it is not JSON. */
    fun getJSONObjectResponse(): JSONObject? = try {
        JSONObject(stringResponse)
    } catch (e: Exception) {
        null
    }
}
