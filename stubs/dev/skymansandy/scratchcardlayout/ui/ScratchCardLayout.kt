// Replacement for the scratch card library (not served by any registry): a FrameLayout covered by
// a grey grid. While scratching is enabled each touched cell is uncovered; the listener hears the
// start, the percentage scratched, and completion once half of the cells are uncovered.
package dev.skymansandy.scratchcardlayout.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import scratch.ScratchCardListener

class ScratchCardLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val cells = BooleanArray(GRID * GRID)
    private val cover = Paint().apply { color = Color.GRAY }
    private var scratchEnabled = true
    private var listener: ScratchCardListener? = null
    private var completed = false

    init {
        setWillNotDraw(false)
    }

    fun setScratchEnabled(enabled: Boolean) {
        scratchEnabled = enabled
    }

    fun setScratchListener(listener: ScratchCardListener) {
        this.listener = listener
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean = true

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!scratchEnabled || width == 0 || height == 0 || completed) return true
        if (event.actionMasked == MotionEvent.ACTION_DOWN && cells.none { it }) listener?.onScratchStarted()
        val column = (event.x * GRID / width).toInt().coerceIn(0, GRID - 1)
        val row = (event.y * GRID / height).toInt().coerceIn(0, GRID - 1)
        if (!cells[row * GRID + column]) {
            cells[row * GRID + column] = true
            invalidate()
            val percent = cells.count { it } * 100 / cells.size
            listener?.onScratchProgress(this, percent)
            if (percent >= 50) {
                completed = true
                cells.fill(true)
                listener?.onScratchComplete()
            }
        }
        return true
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        val cellWidth = width / GRID.toFloat()
        val cellHeight = height / GRID.toFloat()
        for (i in cells.indices) {
            if (cells[i]) continue
            val left = (i % GRID) * cellWidth
            val top = (i / GRID) * cellHeight
            canvas.drawRect(left, top, left + cellWidth, top + cellHeight, cover)
        }
    }

    private companion object {
        const val GRID = 10
    }
}
