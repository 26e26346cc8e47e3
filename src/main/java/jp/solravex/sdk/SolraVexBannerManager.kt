/*
 * Builds, positions and animates a floating image banner with a progress ring behind it, plus a
 * separate mute-notice banner, both added over an activity's content view. showBanner replaces any
 * existing banner and places it with absolute left/top margins worked out from a named position.
 * It then slides or scales the banner in, and hideBanner or hideBannerImmediate take it out and
 * clear the view references. showMuteBanner reuses the main banner's position when one exists.
 * startProgressUpdates polls an SolraVexAudioPlayer on the main looper to fill the ring, and
 * stopProgressUpdates ends the polling; all state lives in mutable fields of the one instance.
 */
package jp.solravex.sdk

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/**
 * 画像バナーの表示・アニメーション・進捗リングを管理するコラボレータ。
 */
class SolraVexBannerManager {
    
    companion object {
        private const val TAG = "SolraVexBannerManager"
        private const val DEFAULT_BANNER_SIZE = 160f
        /**
         * Added on each side of the image to get the container size, e.g. a 160 banner gives a 168
         * container, which leaves a 4-pixel band for the ring; showBanner's image margins use this
         * value.
         */
        private const val GAUGE_PADDING = 4f
        /**
         * Given in dp and multiplied by display density before use, so at density 2.0 the gap to
         * the screen edge is 32 pixels.
         */
        private const val DEFAULT_EDGE_PADDING = 16f
        
        /**
         * Looks the platform dimension up by name and falls back to 0 when getIdentifier finds
         * nothing; only the top-left and top-right positions add this height.
         */
        fun getStatusBarHeight(activity: Activity): Int {
            val resourceId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
            return if (resourceId > 0) {
                activity.resources.getDimensionPixelSize(resourceId)
            } else {
                0
            }
        }
    }
    
    // Banner state
    private var bannerView: RelativeLayout? = null
    private var bannerImageView: ImageView? = null
    private var progressView: ProgressRingView? = null
    private var bannerTargetUrl: String? = null
    private var muteBannerView: RelativeLayout? = null
    private var muteBannerImageView: ImageView? = null
    /**
     * Set true when a show or hide animation starts and false in its end action;
     * hideBannerImmediate also resets it.
     */
    private var isAnimatingBanner = false
    /**
     * Read at both show and hide time, so changing it while a banner is on screen makes the exit
     * animation differ from the entrance.
     */
    private var bannerAnimationStyle = BannerAnimationStyle.SLIDE
    /**
     * The handler and runnable are non-null only between startProgressUpdates and
     * stopProgressUpdates.
     */
    private var progressUpdateHandler: Handler? = null
    private var progressUpdateRunnable: Runnable? = null
    
    enum class BannerAnimationStyle {
        SLIDE, SCALE
    }
    
    fun isAnimatingBanner(): Boolean = isAnimatingBanner
    fun getBannerAnimationStyle(): BannerAnimationStyle = bannerAnimationStyle
    fun getBannerView(): RelativeLayout? = bannerView
    fun getBannerTargetUrl(): String? = bannerTargetUrl
    
    fun getProgressView(): ProgressRingView? = progressView
    fun getBannerImageView(): ImageView? = bannerImageView
    fun getMuteBannerView(): RelativeLayout? = muteBannerView
    fun getMuteBannerImageView(): ImageView? = muteBannerImageView
    
    /**
     * The tap listener reads this field when the tap happens, so changing it after showBanner
     * changes the URL passed to onBannerTapped.
     */
    fun setBannerTargetUrl(url: String?) { this.bannerTargetUrl = url }
    fun setBannerAnimationStyle(style: BannerAnimationStyle) { this.bannerAnimationStyle = style }
    
    /**
     * Uses screen coordinates from getLocationOnScreen, so the status bar is included; it returns
     * 0 with no banner, and before layout the width is 0, so the result is the left edge.
     */
    fun getBannerCenterX(): Float {
        return bannerView?.let {
            val location = IntArray(2)
            it.getLocationOnScreen(location)
            location[0] + it.width / 2f
        } ?: 0f
    }
    
    fun getBannerCenterY(): Float {
        return bannerView?.let {
            val location = IntArray(2)
            it.getLocationOnScreen(location)
            location[1] + it.height / 2f
        } ?: 0f
    }
    
    /**
     * バナーを表示し、スライドインアニメーションを行う
     */
    fun showBanner(
        activity: Activity?,
        context: Context?,
        bannerUrl: String,
        bannerSize: Float,
        bannerPosition: String,
        bannerOffsetX: Float,
        bannerOffsetY: Float,
        targetUrl: String?
    ) {
        // Set on the caller's thread before the UI work is posted, so the URL is updated even when
        // activity is null and no banner is shown.
        this.bannerTargetUrl = targetUrl
        Log.d(TAG, "Banner target URL set to: $bannerTargetUrl")
        
        activity?.runOnUiThread {
            // 既存のbannerViewがあれば解除（重複表示防止）
            bannerView?.let { existingView ->
                (existingView.parent as? ViewGroup)?.removeView(existingView)
            }
            
            // Returns without building a banner when the content view cannot be found.
            val rootView = activity.findViewById<ViewGroup>(android.R.id.content) ?: return@runOnUiThread
            
            // バナーViewの構成
            val maxSize = (bannerSize + GAUGE_PADDING * 2).toInt()
            
            val container = RelativeLayout(activity)
            val params = ViewGroup.LayoutParams(maxSize, maxSize)
            container.layoutParams = params
            // Lets the container's children draw past its bounds.
            container.clipChildren = false
            bannerView = container
            
            // 進捗リング
            val progRing = ProgressRingView(activity, maxSize.toFloat())
            val progParams = RelativeLayout.LayoutParams(maxSize, maxSize)
            progressView = progRing
            progRing.layoutParams = progParams
            
            // バナー画像
            val imageView = ImageView(activity)
            val imgParams = RelativeLayout.LayoutParams(bannerSize.toInt(), bannerSize.toInt())
            // Raw pixel margins of GAUGE_PADDING, placing the image inside the ring band.
            val gaugePadding = GAUGE_PADDING.toInt()
            imgParams.setMargins(gaugePadding, gaugePadding, gaugePadding, gaugePadding)
            imageView.layoutParams = imgParams
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
            bannerImageView = imageView
            
            container.addView(progRing)
            container.addView(imageView)
            
            // クリック処理
            container.setOnClickListener {
                Log.d(TAG, "Banner tapped")
                onBannerTapped?.invoke(bannerTargetUrl)
            }
            
            // 画像読み込み
            context?.let {
                // The load is asynchronous, and the bitmap goes into whatever bannerImageView
                // holds when it arrives; onLoadCleared does nothing, and no image is loaded when
                // context is null.
                Glide.with(it)
                    .asBitmap()
                    .load(bannerUrl)
                    .into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            bannerImageView?.setImageBitmap(resource)
                        }
                        override fun onLoadCleared(placeholder: Drawable?) {}
                    })
            }
            
            // 座標計算
            val screenMetrics = activity.resources?.displayMetrics
            // Missing metrics give 0 width and height, so the right, bottom and center positions
            // come out negative.
            val screenWidth = screenMetrics?.widthPixels ?: 0
            val screenHeight = screenMetrics?.heightPixels ?: 0
            // Replaces the plain params set earlier, so the position is carried as left/top
            // margins in the parent.
            val targetParams = ViewGroup.MarginLayoutParams(maxSize, maxSize)
            
            var finalTargetX = 0
            var finalTargetY = 0
            val statusBarHeight = getStatusBarHeight(activity)
            val density = activity.resources?.displayMetrics?.density ?: 1f
            val paddingPx = (DEFAULT_EDGE_PADDING * density).toInt()
            
            // Offsets move the banner inward from the named edge, which is why they are subtracted
            // for right and bottom. Example: width 1080, maxSize 168, padding 32, offsetX 0 gives
            // top-right X = 1080 - 168 - 32 = 880. Any unknown string falls to the bottom-right
            // formula.
            when (bannerPosition) {
                "top-left" -> {
                    finalTargetX = paddingPx + bannerOffsetX.toInt()
                    finalTargetY = statusBarHeight + paddingPx + bannerOffsetY.toInt()
                }
                "top-right" -> {
                    finalTargetX = (screenWidth - maxSize - paddingPx - bannerOffsetX).toInt()
                    finalTargetY = statusBarHeight + paddingPx + bannerOffsetY.toInt()
                }
                "center" -> {
                    // The integer division happens before the float offset is added, e.g. (1080 -
                    // 168) / 2 = 456.
                    finalTargetX = ((screenWidth - maxSize) / 2 + bannerOffsetX).toInt()
                    finalTargetY = ((screenHeight - maxSize) / 2 + bannerOffsetY).toInt()
                }
                "custom-center" -> {
                    // Here the offsets name the banner's center, e.g. offset 540 with maxSize 168
                    // gives 540 - 84 = 456; maxSize / 2 is integer division.
                    finalTargetX = (bannerOffsetX - maxSize / 2).toInt()
                    finalTargetY = (bannerOffsetY - maxSize / 2).toInt()
                }
                "custom" -> {
                    finalTargetX = bannerOffsetX.toInt()
                    finalTargetY = bannerOffsetY.toInt()
                }
                "bottom-left" -> {
                    finalTargetX = paddingPx + bannerOffsetX.toInt()
                    finalTargetY = (screenHeight - maxSize - paddingPx - bannerOffsetY).toInt()
                }
                "bottom-right" -> {
                    finalTargetX = (screenWidth - maxSize - paddingPx - bannerOffsetX).toInt()
                    finalTargetY = (screenHeight - maxSize - paddingPx - bannerOffsetY).toInt()
                }
                else -> {
                    finalTargetX = (screenWidth - maxSize - paddingPx - bannerOffsetX).toInt()
                    finalTargetY = (screenHeight - maxSize - paddingPx - bannerOffsetY).toInt()
                }
            }
            
            targetParams.leftMargin = finalTargetX
            targetParams.topMargin = finalTargetY
            bannerView?.layoutParams = targetParams
            
            // アニメーション開始
            isAnimatingBanner = true
            
            // Clears the animation flag; when a mute banner was pending, it only logs and clears
            // isPendingMuteBanner and creates no view.
            val onAnimEnd = Runnable {
                isAnimatingBanner = false
                if (isPendingMuteBanner) {
                    Log.d(TAG, "Showing postponed mute banner after animation")
                    isPendingMuteBanner = false
                }
            }
            
            // Scale is set to 0 before the view is added, so no frame is drawn at full size; the
            // overshoot goes briefly past 1 before settling over 400 ms.
            if (bannerAnimationStyle == BannerAnimationStyle.SCALE) {
                container.scaleX = 0f
                container.scaleY = 0f
                rootView.addView(container)
                
                container.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setInterpolator(OvershootInterpolator())
                    .setDuration(400)
                    .withEndAction(onAnimEnd)
                    .start()
            } else {
                // Slide animation. Translation counts from the margin, so a left start also moves
                // back past the margin, and the banner begins wholly off screen.
                val startX = if (finalTargetX < screenWidth / 2) -(finalTargetX + maxSize) else screenWidth
                container.translationX = startX.toFloat()
                rootView.addView(container)
                
                container.animate()
                    .translationX(0f)
                    .setDuration(500)
                    .withEndAction(onAnimEnd)
                    .start()
            }
            
            Log.d(TAG, "Banner showed with size: $bannerSize at position: $bannerPosition (offset: $bannerOffsetX, $bannerOffsetY)")
        }
    }
    
    // コールバック：バナータップ時
    var onBannerTapped: ((targetUrl: String?) -> Unit)? = null
    
    /**
     * バナーを非表示にし、アニメーションを行う
     */
    fun hideBanner(activity: Activity?, onComplete: (() -> Unit)? = null) {
        // With a null activity nothing runs and onComplete is never called.
        activity?.runOnUiThread {
            bannerView?.let { view ->
                isAnimatingBanner = true
                
                // Removes the view, clears all three references and only then calls onComplete, so
                // a caller chaining a new showBanner there sees no old banner. A banner shown during
                // the exit owns the references by then, so they are left to it.
                val onEnd = Runnable {
                    (view.parent as? ViewGroup)?.removeView(view)
                    if (bannerView === view) {
                        bannerView = null
                        bannerImageView = null
                        progressView = null
                        isAnimatingBanner = false
                    }
                    onComplete?.invoke()
                }

                // The scale exit also fades alpha to 0 over 300 ms.
                if (bannerAnimationStyle == BannerAnimationStyle.SCALE) {
                    view.animate()
                        .scaleX(0f)
                        .scaleY(0f)
                        .alpha(0f)
                        .setDuration(300)
                        .withEndAction(onEnd)
                        .start()
                } else {
                    // Slide out
                    val metrics = activity.resources?.displayMetrics
                    val screenWidth = metrics?.widthPixels ?: 0
                    // view.x includes both the margin and the current translation, so the exit
                    // direction follows where the banner actually is: it moves left past its
                    // margin and width, or a full screen width right.
                    val currentX = view.x
                    val targetX = if (currentX < screenWidth / 2) -(view.left + view.width).toFloat() else screenWidth.toFloat()
                    
                    view.animate()
                        .translationX(targetX)
                        .setDuration(500)
                        .withEndAction(onEnd)
                        .start()
                }
            } ?: run {
                // bannerViewがなければコールバックだけ呼ぶ
                isAnimatingBanner = false
                // onComplete still runs when there is no banner, so callers waiting on it are not
                // left hanging.
                onComplete?.invoke()
            }
        }
    }

    /**
     * バナーを即座に非表示にする（アニメーションなし）
     */
    fun hideBannerImmediate(activity: Activity?) {
        activity?.runOnUiThread {
            // Cancelling the animator skips any pending withEndAction, so an onComplete from an
            // unfinished hideBanner does not fire; progress updates keep running unless stopped
            // separately.
            bannerView?.let { view ->
                view.animate().cancel()
                (view.parent as? ViewGroup)?.removeView(view)
                bannerView = null
                bannerImageView = null
                progressView = null
                isAnimatingBanner = false
                Log.d(TAG, "Banner hidden immediately (no animation)")
            }
        }
    }
    
    // ミュートバナー状態
    var isPendingMuteBanner = false
    var shouldShowMuteBannerAfterAnimation = false
    
    /**
     * ミュート時の通知バナーを表示する
     */
    fun showMuteBanner(
        activity: Activity?,
        context: Context?,
        muteBannerUrl: String,
        bannerSize: Float,
        bannerPosition: String,
        bannerOffsetX: Float,
        bannerOffsetY: Float
    ) {
        activity?.runOnUiThread {
            // Only one mute banner exists at a time; later calls are ignored while it is shown,
            // even with a different URL.
            if (muteBannerView != null) return@runOnUiThread
            
            val rootView = activity.findViewById<ViewGroup>(android.R.id.content) ?: return@runOnUiThread
            
            val maxSize = (bannerSize + GAUGE_PADDING * 2).toInt()
            
            val container = RelativeLayout(activity)
            container.layoutParams = ViewGroup.LayoutParams(maxSize, maxSize)
            muteBannerView = container
            
            val imageView = ImageView(activity)
            val imgParams = RelativeLayout.LayoutParams(bannerSize.toInt(), bannerSize.toInt())
            // Centered with CENTER_CROP and no ring, so the container's extra 8 pixels form an
            // even border.
            imgParams.addRule(RelativeLayout.CENTER_IN_PARENT)
            imageView.layoutParams = imgParams
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            muteBannerImageView = imageView
            container.addView(imageView)
            
            context?.let {
                Glide.with(it)
                    .asBitmap()
                    .load(muteBannerUrl)
                    .into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            muteBannerImageView?.setImageBitmap(resource)
                        }
                        override fun onLoadCleared(placeholder: Drawable?) {}
                    })
            }
            
            // ポジション計算
            val screenMetrics = activity.resources?.displayMetrics
            val screenWidth = screenMetrics?.widthPixels ?: 0
            val screenHeight = screenMetrics?.heightPixels ?: 0
            val targetParams = ViewGroup.MarginLayoutParams(maxSize, maxSize)
            
            var finalTargetX = 0
            var finalTargetY = 0
            val density = activity.resources?.displayMetrics?.density ?: 1f
            val paddingPx = (DEFAULT_EDGE_PADDING * density).toInt()
            
            // When the main banner exists, its current x/y are copied, so the mute banner lands
            // where that banner is right now, including mid-slide.
            bannerView?.let {
                finalTargetX = it.x.toInt()
                finalTargetY = it.y.toInt()
            } ?: run {
                val statusBarHeight = getStatusBarHeight(activity)
                // There is no "custom-center" case here, so that value takes the bottom-right
                // formula.
                when (bannerPosition) {
                    "top-left" -> {
                        finalTargetX = paddingPx + bannerOffsetX.toInt()
                        finalTargetY = statusBarHeight + paddingPx + bannerOffsetY.toInt()
                    }
                    "top-right" -> {
                        finalTargetX = (screenWidth - maxSize - paddingPx - bannerOffsetX).toInt()
                        finalTargetY = statusBarHeight + paddingPx + bannerOffsetY.toInt()
                    }
                    "center" -> {
                        finalTargetX = ((screenWidth - maxSize) / 2 + bannerOffsetX).toInt()
                        finalTargetY = ((screenHeight - maxSize) / 2 + bannerOffsetY).toInt()
                    }
                    "custom" -> {
                        finalTargetX = bannerOffsetX.toInt()
                        finalTargetY = bannerOffsetY.toInt()
                    }
                    "bottom-left" -> {
                        finalTargetX = paddingPx + bannerOffsetX.toInt()
                        finalTargetY = (screenHeight - maxSize - paddingPx - bannerOffsetY).toInt()
                    }
                    "bottom-right" -> {
                        finalTargetX = (screenWidth - maxSize - paddingPx - bannerOffsetX).toInt()
                        finalTargetY = (screenHeight - maxSize - paddingPx - bannerOffsetY).toInt()
                    }
                    else -> {
                        finalTargetX = (screenWidth - maxSize - paddingPx - bannerOffsetX).toInt()
                        finalTargetY = (screenHeight - maxSize - paddingPx - bannerOffsetY).toInt()
                    }
                }
            }
            
            targetParams.leftMargin = finalTargetX
            targetParams.topMargin = finalTargetY
            muteBannerView?.layoutParams = targetParams
            
            // Slides in from the nearer edge like the main banner, but without an end action, so
            // isAnimatingBanner is not touched.
            val startX = if (finalTargetX < screenWidth / 2) -(finalTargetX + maxSize) else screenWidth
            muteBannerView?.translationX = startX.toFloat()
            
            rootView.addView(container)
            
            container.animate()
                .translationX(0f)
                .setDuration(500)
                .start()
            
            Log.d(TAG, "Mute notification banner showed at position: $bannerPosition (size: $bannerSize)")
        }
    }
    
    /**
     * References are cleared only in the end action, so a showMuteBanner call during the 500 ms
     * exit returns early at its null check.
     */
    fun hideMuteBanner(activity: Activity?) {
        activity?.runOnUiThread {
            muteBannerView?.let { view ->
                val metrics = activity.resources?.displayMetrics
                val screenWidth = metrics?.widthPixels ?: 0
                // Same direction rule as hideBanner: view.x against the screen midpoint picks a
                // move of -(left + width) or +screenWidth.
                val targetX = if (view.x < screenWidth / 2) -(view.left + view.width).toFloat() else screenWidth.toFloat()
                
                view.animate()
                    .translationX(targetX)
                    .setDuration(500)
                    .withEndAction {
                        (view.parent as? ViewGroup)?.removeView(view)
                        muteBannerView = null
                        muteBannerImageView = null
                        isPendingMuteBanner = false
                        shouldShowMuteBannerAfterAnimation = false
                    }
                    .start()
                
                Log.d(TAG, "Mute notification banner hidden")
            }
        }
    }
    
    /**
     * Runs on the calling thread rather than through runOnUiThread, so it must be called on the
     * main thread; GONE also removes the views from layout.
     */
    fun pauseBanners() {
        stopProgressUpdates()
        bannerView?.visibility = View.GONE
        muteBannerView?.visibility = View.GONE
    }
    
    /**
     * Only restores visibility; the ring stays still until startProgressUpdates is called again.
     */
    fun resumeBanners() {
        bannerView?.visibility = View.VISIBLE
        muteBannerView?.visibility = View.VISIBLE
    }
    
    /**
     * Stops any earlier loop first, so only one runnable is ever posted; it always runs on the
     * main looper, whatever thread calls it.
     */
    fun startProgressUpdates(audioPlayer: SolraVexAudioPlayer) {
        stopProgressUpdates()
        progressUpdateHandler = Handler(Looper.getMainLooper())
        progressUpdateRunnable = object : Runnable {
            override fun run() {
                // Re-posts itself about every 16 ms while audio plays. Once playback is not
                // playing, it stops posting and, if the duration is positive, fills the ring to
                // 1.0f. A pause therefore ends the loop until it is started again.
                if (audioPlayer.isPlaying) {
                    val progress = audioPlayer.progress
                    progressView?.setProgress(progress)
                    progressUpdateHandler?.postDelayed(this, 16)
                } else if (audioPlayer.duration > 0) {
                    progressView?.setProgress(1.0f)
                }
            }
        }
        progressUpdateHandler?.post(progressUpdateRunnable!!)
    }
    
    fun stopProgressUpdates() {
        // Removes any queued run and drops both references; calling it with no loop running does
        // nothing.
        progressUpdateRunnable?.let {
            progressUpdateHandler?.removeCallbacks(it)
        }
        progressUpdateHandler = null
        progressUpdateRunnable = null
    }
}
