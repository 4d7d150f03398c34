/*
 * Uses the same toolbar frame and themed setContentView as the plain base activity, and adds
 * banner ad support. A subclass assigns adView and adViewContainer. adSize measures the container
 * to choose an adaptive banner width, and the lifecycle overrides forward pause, resume and
 * destroy to adView, so adView must be set before the activity first pauses or is destroyed.
 */
package deen.app.mrschak.myhalalscanner

import android.content.SharedPreferences
import android.util.DisplayMetrics
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

import deen.app.mrschak.myhalalscanner.classes.MyFunctions

abstract class BaseActivityWithAds: AppCompatActivity() {

    private lateinit var toolbar: Toolbar
    lateinit var prefs: SharedPreferences

    var initialLayoutComplete = false

    lateinit var adView: AdView
    lateinit var adViewContainer: FrameLayout


    override fun setContentView(layoutResID: Int) {

        // Because prefs is read here and not in onCreate, it is assigned only once a subclass
        // calls setContentView.
        prefs = getSharedPreferences("PREFS", MODE_PRIVATE)

        val toolbarColor: Int
        if (prefs.getBoolean("mode_night", false)) {
            toolbarColor = R.color.black
            this.setTheme(R.style.DarkTheme)
        }
        else {
            toolbarColor = R.color.colorPrimary
            this.setTheme(R.style.LightTheme)
        }

        val constraintLayout = layoutInflater.inflate(R.layout.activity_base, null) as ConstraintLayout

        val frameLayout = constraintLayout.findViewById<FrameLayout>(R.id.activity_content)
        layoutInflater.inflate(layoutResID, frameLayout, true)

        super.setContentView(constraintLayout)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        setToolBarBackground(toolbarColor)

        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        toolbar.setNavigationOnClickListener { onBackPressed() }

        // When the language flag is set, the stored language code is applied, defaulting to en if
        // none is stored.
        if (prefs.getBoolean("language_has_changed", false)) {
            val myFunctions = MyFunctions(this)
            myFunctions.setLocale(prefs.getString("langue_actuelle", "en")!!)
        }
    }

    fun setToolBarTitle(title: String) {
        val textView = toolbar.findViewById<TextView>(R.id.text_titre_toolbar)
        textView.text = title
    }

    fun setToolBarBackground(barBackground: Int) {
        toolbar.setBackgroundResource(barBackground)
    }

    // This determines the size of the banner.
    val adSize: AdSize
        get() {
            // Determine the screen width (less decorations) to use for the ad width.
            val display = windowManager.defaultDisplay
            // These metrics supply both the density and the full screen width used as the
            // fallback.
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)

            val density = outMetrics.density

            var adWidthPixels = adViewContainer.width.toFloat()

            // If the ad hasn't been laid out, default to the full screen width
            if (adWidthPixels == 0f) { adWidthPixels = outMetrics.widthPixels.toFloat() }

            // Converts pixels to dp and truncates. A 0-width container on a 1080-pixel screen at
            // density 2.75 gives 1080 / 2.75 = 392.7, so 392 dp.
            val adWidth = (adWidthPixels / density).toInt()

            return AdSize
                .getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        }

    /** Called when leaving the activity.  */
    public override fun onPause() {
        // The ad is paused before the activity's own pause, resumed only after super.onResume, and
        // destroyed before super.onDestroy, matching the activity lifecycle order.
        adView.pause()
        super.onPause()
    }

    /** Called when returning to the activity.  */
    public override fun onResume() {
        super.onResume()
        adView.resume()
    }

    /** Called before the activity is destroyed.  */
    public override fun onDestroy() {
        adView.destroy()
        super.onDestroy()
    }
}
