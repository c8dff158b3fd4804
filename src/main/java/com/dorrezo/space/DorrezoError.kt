/*
 * An error the SDK hands to the host: a numeric code and a message. The codes are the ones the
 * callers use (105 not initialised, 503 missing task id, ...); toString shows both.
 */
package com.dorrezo.space

class DorrezoError(val code: Int, val msg: String) {
    override fun toString(): String = "DorrezoError(code=$code, msg=$msg)"
}
