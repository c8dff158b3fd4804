/*
 * Receives the Play Install Referrer connection callback and moves the parsing onto
 * ExecutorManager's executor. On an OK response with a ready client, the full referrer string is
 * stored in InstallReferrerInfo.installReferrer and its utm_medium value, if present, in
 * utmMedium. The connection is then ended regardless of the response code, and disconnection events are ignored.
 */
package com.dorrezo.space.utils

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.dorrezo.space.code.InstallReferrerInfo
import com.dorrezo.space.log.DevLog

class InstallReferrerHandler(client: InstallReferrerClient?) :
    InstallReferrerStateListener {
    @JvmField
    val client: InstallReferrerClient?

    init {
        this.client = client
    }

    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        // The callback returns at once; reading and parsing the referrer happen on the executor
        // thread.
        ExecutorManager.getInstance()!!.execute({
            parseInstallReferrer(responseCode, client)
        })
    }

    override fun onInstallReferrerServiceDisconnected() {
    }

    companion object {
        private fun parseInstallReferrer(responseCode: Int, client: InstallReferrerClient?) {
            client!!
            try {
                DevLog.logD("ReferrerUtils onInstallReferrerSetupFinished: $responseCode")
                when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        if (client.isReady()) {
                            val response = client.getInstallReferrer()
                            InstallReferrerInfo.installReferrer = response.installReferrer
                            DevLog.logD("ReferrerUtils InstallReferrer: " + InstallReferrerInfo.installReferrer)
                            // For "utm_source=google&utm_medium=cpc", the first pair containing
                            // utm_medium is split on "=", and index 1 gives "cpc". A pair without
                            // "=" gives null and leaves utmMedium unchanged.
                            val listResult = InstallReferrerInfo.installReferrer
                                ?.split("&")?.toTypedArray()
                            val resultMedium = listResult?.firstOrNull { it.contains("utm_medium") }
                                ?.split("=")
                                ?.getOrNull(1)
                            if (resultMedium != null) {
                                InstallReferrerInfo.utmMedium = resultMedium
                            }
                        }
                    }

                    else -> {}
                }
            } catch (_: Throwable) {
            }
            // Any error while reading was swallowed above, so the connection is closed here
            // whether or not parsing succeeded.
            try {
                client.endConnection()
            } catch (ignore: Throwable) {
            }
        }
    }
}
