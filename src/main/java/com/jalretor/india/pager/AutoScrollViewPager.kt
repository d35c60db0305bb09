package com.jalretor.india.pager

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.animation.Interpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager that, once startAutoScroll is called, moves to the next page every interval,
 * wrapping to the first. The duration factors stretch the scroll animation of automatic and of
 * swiped page changes.
 */
class AutoScrollViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {
    private var interval = 3000L
    private var autoScrollFactor = 1.0
    private var swipeScrollFactor = 1.0
    private val scroller = FactorScroller(context)
    private val autoHandler = Handler(Looper.getMainLooper())
    private val next = object : Runnable {
        override fun run() {
            val count = adapter?.count ?: 0
            if (count > 0) {
                scroller.factor = autoScrollFactor
                // The index wraps: with 4 pages, from page 3 it goes to (3 + 1) % 4 = 0.
                setCurrentItem((currentItem + 1) % count, true)
                // The scroll starts inside setCurrentItem, so resetting the factor here leaves
                // swipes at the swipe factor.
                scroller.factor = swipeScrollFactor
            }
            // The task reposts even with no pages, and runs until it is removed.
            autoHandler.postDelayed(this, interval)
        }
    }

    init {
        // ViewPager keeps its scroller in a private field; swapping it is the only way to slow it.
        try {
            val field = ViewPager::class.java.getDeclaredField("mScroller")
            field.isAccessible = true
            field.set(this, scroller)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun startAutoScroll(delayMillis: Int) {
        // Removing first keeps repeated calls to a single chain of posts.
        autoHandler.removeCallbacks(next)
        autoHandler.postDelayed(next, delayMillis.toLong())
    }

    fun setInterval(interval: Int) {
        // A new interval applies from the next repost, not to the one already pending.
        this.interval = interval.toLong()
    }

    fun setAutoScrollDurationFactor(factor: Double) {
        autoScrollFactor = factor
    }

    fun setSwipeScrollDurationFactor(factor: Double) {
        swipeScrollFactor = factor
        // Swipes read scroller.factor directly, so the new factor takes effect at once.
        scroller.factor = factor
    }

    override fun onDetachedFromWindow() {
        // Without this the main-looper handler would keep posting into a detached pager.
        autoHandler.removeCallbacks(next)
        super.onDetachedFromWindow()
    }

    /**
     * Ease-out curve: at t = 0.5 the scroll is at 1 - 0.25 = 0.75 of its distance.
     */
    private class FactorScroller(context: Context) : Scroller(context, Interpolator { t -> 1 - (1 - t) * (1 - t) }) {
        var factor = 1.0

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            // A factor of 2.0 turns a 250 ms scroll into 500 ms; toInt truncates any fraction.
            super.startScroll(startX, startY, dx, dy, (duration * factor).toInt())
        }
    }
}
