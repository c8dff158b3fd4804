/*
 * Mirrors DevLog under its own tag, gated by DevLogFlags.isLogEnabled() instead of the debug flag,
 * so general logging can be switched independently of developer output. No state is kept and the
 * flag is re-read on every call.
 */
package com.dorrezo.space.log

import android.util.Log

import com.dorrezo.space.code.DevLogFlags

object SLog {

    @JvmStatic
    fun logD(message:String){
        if (DevLogFlags.isLogEnabled())
            Log.d("Dorrezo.Log", message)
    }
    @JvmStatic
    fun logE(message:String){
        if (DevLogFlags.isLogEnabled())
            Log.e("Dorrezo.Log", message)
    }
    @JvmStatic
    fun logE(message: String, e: Throwable?){
        if (DevLogFlags.isLogEnabled())
            Log.e("Dorrezo.Log", "$message: ${e?.message ?: ""}")
    }
    @JvmStatic
    fun logE(e:Throwable?){
        if (DevLogFlags.isLogEnabled())
            // A null or message-less throwable still logs, giving just "exception: ".
            Log.e("Dorrezo.Log", "exception: ${e?.message ?: ""}")
    }
    @JvmStatic
    fun logI(message:String){
        if (DevLogFlags.isLogEnabled())
            Log.i("Dorrezo.Log", message)
    }
    @JvmStatic
    fun logW(message:String){
        if (DevLogFlags.isLogEnabled())
            Log.w("Dorrezo.Log", message)
    }

}
