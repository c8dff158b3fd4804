/*
 * The close button AdContainerView puts over a full-screen ad: a view that draws a cross and runs
 * listener when tapped.
 */
package com.dorrezo.space.code

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

class CloseButton(context: Context) : View(context) {
    var listener: () -> Unit = {}

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        strokeWidth = ScreenUtils.dpToPx(context, 2f).toFloat()
    }

    init {
        setBackgroundColor(0x66000000)
        setOnClickListener { listener() }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val inset = width / 3f
        canvas.drawLine(inset, inset, width - inset, height - inset, paint)
        canvas.drawLine(width - inset, inset, inset, height - inset, paint)
    }
}
