/*
 * Where the SDK sends its requests and which mediation, if any, it runs under. host is set by
 * ApiMngr.setHost; baseUrl is that host when one is set, else the default backend.
 */
package com.dorrezo.space.code

object AppConfig {
    private const val DEFAULT_HOST = "https://api.dorrezo.space"

    var host: String? = null
    var mediationSource: String? = null

    val baseUrl: String
        get() = host?.takeIf { it.isNotEmpty() } ?: DEFAULT_HOST
}
