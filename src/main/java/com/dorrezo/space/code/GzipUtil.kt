package com.dorrezo.space.code

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * Compresses and decompresses whole byte arrays in memory with GZIP. Failures are reported to
 * ErrorLogger rather than thrown.
 */
object GzipUtil {
    fun compress(data: ByteArray): ByteArray {
        val baos = ByteArrayOutputStream()
        try {
            val gzos = GZIPOutputStream(baos)
            // use closes the stream, which writes the gzip trailer, so toByteArray below sees
            // complete output.
            gzos.use {
                it.write(data)
            }
        } catch (e: Exception) {
            // After a failure, whatever bytes were already written are still returned, possibly
            // none.
            ErrorLogger.logException(e, "u0" + " inGZip failed: ")
        }
        return baos.toByteArray()
    }

    fun decompress(data: ByteArray?): ByteArray? {
        // Null or empty input returns null without logging; corrupt or truncated data also returns
        // null, but only after logging.
        if (data == null || data.isEmpty()) {
            return null
        }
        var result: ByteArray? = null
        try {
            ByteArrayInputStream(data).use { inputStream ->
                result = ByteArrayOutputStream().use { byteStream ->
                    GZIPInputStream(inputStream).use { ungzip ->
                        val buffer = ByteArray(1024)
                        var read: Int
                        // Copies at most 1024 bytes per read until -1; for example, 3000 bytes
                        // need at least three reads (1024, 1024, 952).
                        while (ungzip.read(buffer, 0, buffer.size).also { read = it } != -1) {
                            byteStream.write(buffer, 0, read)
                        }
                        byteStream.toByteArray()
                    }
                }
            }
        } catch (e: Exception) {
            ErrorLogger.logException(e, "u0" + " unGZip failed: ")
        }
        return result
    }
}
