/*
 * Forwards debug, info, warning and error messages to Android's Log under one fixed tag, but only
 * while DevLogFlags reports debug output enabled. The flag is read again on every call, so
 * switching it takes effect at once. The Throwable overloads log only the exception's message,
 * never its stack trace.
 */
package com.dorrezo.space.log

import android.util.Log

import com.dorrezo.space.code.DevLogFlags

object DevLog {

    @JvmStatic
    fun logD(message:String){
        if (DevLogFlags.isDebugEnabled())
            Log.d("Dorrezo.DevLog", message)
    }
    @JvmStatic
    fun logE(message:String){
        if (DevLogFlags.isDebugEnabled())
            Log.e("Dorrezo.DevLog", message)
    }
    @JvmStatic
    fun logE(message:String,e:Throwable?){
        if (DevLogFlags.isDebugEnabled())
            // A null throwable, or one with no message, leaves nothing after the colon, for
            // example "load failed: ".
            Log.e("Dorrezo.DevLog", "$message: ${e?.message ?: ""}")
    }
    @JvmStatic
    fun logE(e:Throwable?){
        if (DevLogFlags.isDebugEnabled())
            Log.e("Dorrezo.DevLog", "exception: ${e?.message ?: ""}")
    }
    @JvmStatic
    fun logI(message:String){
        if (DevLogFlags.isDebugEnabled())
            Log.i("Dorrezo.DevLog", message)
    }
    @JvmStatic
    fun logW(message:String){
        if (DevLogFlags.isDebugEnabled())
            Log.w("Dorrezo.DevLog", message)
    }
    @JvmStatic
    fun logW(message:String,e:Throwable?){
        if (DevLogFlags.isDebugEnabled())
            Log.w("Dorrezo.DevLog", "$message: ${e?.message ?: ""}")
    }

}
