/*
 * Sends POST requests over HttpURLConnection and turns the reply into an HttpResponse. postRequest
 * opens and configures the connection and writes the body. readResponse then collects the status
 * code, a case-insensitive header map, and either the body on 200 or the error text. The
 * connection is disconnected once the response is read, even if writing the body or reading
 * throws. Redirects are not followed, so a 3xx reply comes back as a non-200 response.
 */
package com.dorrezo.space.code

import com.dorrezo.space.model.HttpResponse
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.util.TreeMap

/**
 * wrap HttpURLConnection
 */
object HttpClient {
    fun postRequest(
        url: String,
        headers: Map<String, String>,
        body: ByteArray?,
    ): HttpResponse {
        // An empty url is rejected before any connection is opened.
        if (url.isEmpty()) {
            throw IllegalArgumentException("url is empty")
        }
        val connection = openConnection(url)
        connection.requestMethod = "POST"
        connection.useCaches = false
        connection.doInput = true
        connection.instanceFollowRedirects = false
        applyHeaders(connection, headers)
        return try {
            if (body != null) {
                connection.doOutput = true
                // Without a body, doOutput stays false and the request is sent with no content.
                connection.outputStream.use { os -> os.write(body) }
            }
            readResponse(connection, true)
        } finally {
            try {
                // Errors from disconnect are ignored so they cannot replace the returned response
                // or an exception already in flight.
                connection.disconnect()
            } catch (ignored: Exception) {
            }
        }
    }

    fun openConnection(url: String): HttpURLConnection {
        // With logging enabled the system proxy is used; otherwise Proxy.NO_PROXY bypasses any
        // configured proxy.
        val connection = if (DevLogFlags.isLogEnabled()) {
            URL(url).openConnection() as HttpURLConnection
        } else {
            URL(url).openConnection(Proxy.NO_PROXY) as HttpURLConnection
        }
        // 10 s to connect and 30 s between reads before a timeout exception.
        connection.connectTimeout = 10000
        connection.readTimeout = 30000
        return connection
    }

    fun applyHeaders(
        connection: HttpURLConnection,
        headers: Map<String, String>?,
    ) {
        if (headers != null) {
            for ((key, value) in headers) {
                connection.addRequestProperty(key, value)
            }
        }
    }

    fun readResponse(
        connection: HttpURLConnection,
        readBody: Boolean,
    ): HttpResponse {
        val response = HttpResponse()
        val responseCode = connection.getResponseCode()
        response.code = responseCode
        val header = connection.getHeaderFields()
        // Keys compare case-insensitively, so "content-type" finds "Content-Type".
        val headerMap = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
        if (header != null) {
            for ((name, value) in header) {
                // Skips the null key, which HttpURLConnection uses for the status line, and any
                // entry without values.
                if (name == null || name.isEmpty() || value == null) continue
                val joined = try {
                    // Multiple values are joined with '#', e.g. ["a", "b"] becomes "a#b".
                    when (value.size) {
                        0 -> ""
                        1 -> "${value[0]}"
                        else -> value.joinToString(separator = "#")
                    }
                } catch (t: Throwable) {
                    ""
                }
                headerMap[name] = joined
            }
        }
        response.header = headerMap
        if (readBody) {
            // Only status 200 fills response; any other code, 204 included, stores the body as
            // text in msg, and only when that body is non-empty.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                response.response = readBody(connection)
            } else {
                val errorBody = readBody(connection)
                if (errorBody.isNotEmpty()) {
                    response.msg = String(errorBody)
                }
            }
        }
        return response
    }

    fun readBody(connection: HttpURLConnection): ByteArray {
        // contentLength is -1 when unknown, and the output buffer then starts at 10240 bytes.
        val contentLength = connection.contentLength
        val stream: InputStream = try {
            // inputStream throws IOException for error status codes, so the error body is read
            // from errorStream instead; an error reply without a body has none and reads as empty.
            connection.inputStream
        } catch (e: IOException) {
            connection.errorStream
        } ?: return ByteArray(0)
        ByteArrayOutputStream(if (contentLength == -1) 10240 else contentLength).use {
            var readLen: Int
            val buffer = ByteArray(8192)
            while (stream.read(buffer).also { readLen = it } != -1) {
                it.write(buffer, 0, readLen)
            }
            it.flush()
            return it.toByteArray()
        }
    }
}
