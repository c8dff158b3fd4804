/*
 * Reads and adds query parameters of the URLs the web controllers load, e.g. appending did=abc to
 * "https://h/p?x=1" gives "https://h/p?x=1&did=abc". The value is URL-encoded.
 */
package com.dorrezo.space.code

import android.net.Uri

object UrlParamHelper {
    fun hasParam(url: String, name: String): Boolean {
        return Uri.parse(url).getQueryParameter(name) != null
    }

    fun appendParam(url: String, name: String, value: String): String {
        return Uri.parse(url).buildUpon().appendQueryParameter(name, value).build().toString()
    }
}
