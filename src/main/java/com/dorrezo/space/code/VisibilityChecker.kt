/*
 * The banner's visible-enough rule: a view counts as visible when it is on screen and at least 20%
 * of its area is.
 */
package com.dorrezo.space.code

import android.graphics.Rect
import android.view.View

object VisibilityChecker {
    fun isVisible(view: View): Boolean {
        val rect = Rect()
        return view.getGlobalVisibleRect(rect) &&
                rect.width() * rect.height() >= view.width * view.height * 0.2
    }
}
