/*
 * Draws a circular countdown ring: a grey full-circle track, a colored arc that starts at the top
 * and shrinks, and the remaining whole seconds centered inside. iniciarCuentaRegresiva runs a
 * linear ValueAnimator from 1 to 0, and each update sets the sweep, text and color, then calls
 * invalidate so onDraw repaints. A new countdown or detaching the view cancels the previous
 * animator.
 */
package com.example.geodriver.services

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

class AnilloTiempoView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private val paintFondo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = dpToPx(4f); color = Color.parseColor("#D8D0E8")
    }

    private val paintArco = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeWidth = dpToPx(4f)
        color = Color.parseColor("#2ECC71")
    }

    private val paintTexto = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#1C1C26"); textSize = spToPx(13f)
        textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD
    }

    private val rectArco = RectF()
    private var sweepAngle = 360f
    private var textoCentro = ""
    private var animador: ValueAnimator? = null

    private fun dpToPx(dp: Float) = dp * resources.displayMetrics.density
    private fun spToPx(sp: Float) = sp * resources.displayMetrics.scaledDensity

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val s = Math.min(width, height)
        val pad = paintFondo.strokeWidth
        // The square of side s is centered and inset by half the stroke width on each side, so the
        // stroke is not clipped; e.g. width 200, height 100 and stroke 8 give left 54, top 4,
        // right 146, bottom 96.
        rectArco.set((width - s + pad) / 2f, (height - s + pad) / 2f, (width + s - pad) / 2f, (height + s - pad) / 2f)
        canvas.drawArc(rectArco, 0f, 360f, false, paintFondo)
        canvas.drawArc(rectArco, -90f, sweepAngle, false, paintArco)
        // Ascent is negative, so subtracting half of descent plus ascent centers the glyphs
        // vertically on the view's middle.
        val yTexto = height / 2f - (paintTexto.descent() + paintTexto.ascent()) / 2f
        canvas.drawText(textoCentro, width / 2f, yTexto, paintTexto)
    }

    fun iniciarCuentaRegresiva(totalMs: Long) {
        // Cancels any running countdown so two animators never update the same fields.
        animador?.cancel()
        animador = ValueAnimator.ofFloat(1f, 0f).apply {
            duration = totalMs; interpolator = LinearInterpolator()
            addUpdateListener { anim ->
                val pct = anim.animatedValue as Float
                sweepAngle = 360f * pct
                // Rounding up keeps whole seconds: totalMs 10000 at pct 0.42 gives 4.2, shown as
                // 5, and 0 appears only at the very end.
                val seg = (totalMs * pct / 1000).let { Math.ceil(it.toDouble()).toInt() }
                textoCentro = seg.toString()
                // Green while at least two thirds remain, orange from one third, red below that.
                paintArco.color = when {
                    pct >= 0.66f -> Color.parseColor("#2ECC71")
                    pct >= 0.33f -> Color.parseColor("#FF9F1C")
                    else -> Color.parseColor("#E74C3C")
                }
                invalidate()
            }
            start()
        }
    }

    override fun onDetachedFromWindow() { super.onDetachedFromWindow(); animador?.cancel() }
}
