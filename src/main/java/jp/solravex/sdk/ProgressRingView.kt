/*
 * Draws a rounded-rectangle outline that fills in clockwise from the top centre, in proportion to
 * a progress value between 0 and 1. onSizeChanged builds the full outline path for the current
 * size and loads it into a PathMeasure. onDraw cuts off the leading fraction of that path's length
 * and strokes it. setProgress clamps the value and asks for a redraw only when the value changes.
 * Nothing is drawn until the view has been sized and progress is above zero.
 */
package jp.solravex.sdk

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.util.Log
import android.view.View

class ProgressRingView(
    context: Context,
    private val size: Float
) : View(context) {
    private val paint = Paint().apply {
        color = Color.parseColor("#FD3E89")
        style = Paint.Style.STROKE
        // The stroke is 6 dp, converted to pixels through the screen density.
        strokeWidth = 6f * context.resources.displayMetrics.density
        // BUTT cap ends the growing stroke square at the exact cut distance instead of extending
        // past it.
        strokeCap = Paint.Cap.BUTT
        isAntiAlias = true
    }
    
    private val path = Path()
    private val pathMeasure = PathMeasure()
    private var progress = 0f
    private val density = context.resources.displayMetrics.density

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        
        // Padding and corner radius are raw pixels and are not scaled by density.
        val padding = 2f
        val cornerRadius = 2f
        
        // 上辺中央から開始して時計回りに描画
        path.reset()
        // The path starts and ends at (centerX, topY), so the loop closes without an extra segment
        // and progress 1 draws the whole outline.
        val centerX = w / 2f
        val topY = padding
        val rightX = w - padding
        val bottomY = h - padding
        val leftX = padding
        
        // 上辺中央から開始
        path.moveTo(centerX, topY)
        
        // 上辺（中央から右端へ）
        path.lineTo(rightX - cornerRadius, topY)
        
        // 右上角（四分円）
        path.arcTo(
            rightX - cornerRadius * 2, topY,
            rightX, topY + cornerRadius * 2,
            270f, 90f, false
        )
        
        // 右辺
        path.lineTo(rightX, bottomY - cornerRadius)
        
        // 右下角（四分円）
        path.arcTo(
            rightX - cornerRadius * 2, bottomY - cornerRadius * 2,
            rightX, bottomY,
            0f, 90f, false
        )
        
        // 下辺
        path.lineTo(leftX + cornerRadius, bottomY)
        
        // 左下角（四分円）
        path.arcTo(
            leftX, bottomY - cornerRadius * 2,
            leftX + cornerRadius * 2, bottomY,
            90f, 90f, false
        )
        
        // 左辺
        path.lineTo(leftX, topY + cornerRadius)
        
        // 左上角（四分円）
        path.arcTo(
            leftX, topY,
            leftX + cornerRadius * 2, topY + cornerRadius * 2,
            180f, 90f, false
        )
        
        // 上辺（左端から中央へ）
        path.lineTo(centerX, topY)
        
        // For a 100x50 view the straight edges total 92+42+92+42 = 268, and the four radius-2 arcs
        // add about 12.6, giving a length of about 280.6.
        pathMeasure.setPath(path, false)
        Log.d("ProgressRingView", "Path created: total length = ${pathMeasure.length}")
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        
        // Skips drawing at zero progress and before onSizeChanged has given the measure a path.
        if (progress > 0f && pathMeasure.length > 0f) {
            val progressPath = Path()
            // At progress 0.25 of about 280.6 the distance is about 70.1: 46 along the top to the
            // corner, about 3.1 around it, and about 21 down the right side.
            val distance = pathMeasure.length * progress
            // startWithMoveTo true makes the segment begin with a moveTo, so it is drawn from the
            // start point and not joined to anything earlier.
            pathMeasure.getSegment(0f, distance, progressPath, true)
            canvas.drawPath(progressPath, paint)
            
            Log.d("ProgressRingView", "Drawing progress: ${(progress * 100).toInt()}% (distance: $distance / ${pathMeasure.length})")
        }
    }

    /**
     * Clamps the value, for example 1.3 → 1 and −0.2 → 0. An unchanged value skips invalidate,
     * which must be called on the UI thread.
     */
    fun setProgress(progress: Float) {
        val newProgress = progress.coerceIn(0f, 1f)
        if (this.progress != newProgress) {
            this.progress = newProgress
            invalidate()
        }
    }
}
