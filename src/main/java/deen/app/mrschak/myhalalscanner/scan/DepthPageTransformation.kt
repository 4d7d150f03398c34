package deen.app.mrschak.myhalalscanner.scan

import android.view.View
import androidx.viewpager.widget.ViewPager
import kotlin.math.abs
import kotlin.math.max

class DepthPageTransformation : ViewPager.PageTransformer {

	private val degrees = 150
	/**
	 * 150 / 2 is integer division giving 75; tan(75°) ≈ 3.73, halved ≈ 1.87 widths below the page.
	 */
	private val centerFactor = Math.tan(Math.toRadians((degrees / 2).toDouble())).toFloat() / 2

	override fun transformPage(view: View, position: Float) {
		val w = view.width
		val h = view.height
		view.pivotX = w.toFloat() / 2 // horizontal center
		view.pivotY = (h + w.toFloat() * centerFactor) // pivot below the page so it rotates along an arc
		when {
			position < -1.0f -> {     // [-Infinity, -1)
				view.rotation = 0f  // This page is way off to the left
				view.alpha = 0f     // Fully transparent
			}
			position <= 1.0f -> {     // [-1, 1]
				// This cancels the pager's own sliding, so the offset comes only from rotating
				// about the low pivot.
				view.translationX = -position * w.toFloat()

				// At position 1 this gives (180 - 150) × 1 = 30°.
				view.rotation = (180 - degrees) * position
				// At |position| = 1, 1 - 1/3 ≈ 0.67 is clamped up to 0.7.
				view.alpha = max(0.7f, 1 - abs(position) / 3)    // the farther right or the farther left the pages are, the more transparent the page is
			}
			else -> {               // (1, +Infinity]
				view.rotation = 0f  // This page is way off to the right
				view.alpha = 0f     // Fully transparent
			}
		}
	}
}
