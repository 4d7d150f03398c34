/*
 * Shows a splash screen themed by the "mode_night" preference, runs staggered entrance animations,
 * applies or records the app language, and then opens MainActivity after a delay. The pause and
 * launchSkipped flags tie that delayed launch to the lifecycle. onPause sets pause, and the
 * delayed callback marks the launch as skipped when it fires while paused. onPostResume then
 * clears pause and runs mLaunchTask. Night mode and the language keys live in the private "PREFS"
 * SharedPreferences file.
 */
package deen.app.mrschak.myhalalscanner

import android.animation.AnimatorInflater
import android.app.ActivityOptions
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.squareup.picasso.Picasso

import deen.app.mrschak.myhalalscanner.classes.MyFunctions

import java.util.Locale

class SplashScreen : AppCompatActivity() {
    private var pause = true
    private var launchSkipped = false
    private lateinit var prefs: SharedPreferences
    private lateinit var splash: ImageView
    private lateinit var icon_app: ImageView
    private lateinit var iv_app_name : ImageView
    private lateinit var ayat_splash: TextView
    private lateinit var sourat_ayat: TextView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs =
            getSharedPreferences("PREFS", MODE_PRIVATE)
        // The theme is set before setContentView so the inflated layout resolves its attributes
        // from the chosen theme.
        if (prefs.getBoolean("mode_night", false)) {
            setTheme(R.style.DarkTheme)
        } else {
            setTheme(R.style.LightTheme)
        }
        setContentView(R.layout.activity_splashscreen)

        splash = findViewById(R.id.splash)
        icon_app = findViewById(R.id.icon_app)
        iv_app_name = findViewById(R.id.iv_app_name)
        ayat_splash = findViewById(R.id.ayat_splash)
        sourat_ayat = findViewById(R.id.sourat_ayat)
        if (prefs.getBoolean("mode_night", false)) {
            Picasso.with(this)
                .load(R.drawable.logo_insanyya_darkmode)
                .into(splash)
        } else {
            Picasso.with(this)
                .load(R.drawable.logo)
                .into(splash)
        }
        val alphaAnimator = AnimatorInflater.loadAnimator(
            this,
            R.animator.alpha_in_out
        )
        alphaAnimator?.setTarget(splash)
        alphaAnimator?.start()
        val alphaScaleAnimator = AnimatorInflater.loadAnimator(
            this,
            R.animator.alpha_n_scale
        )
        alphaScaleAnimator?.setTarget(icon_app)
        // The icon animation waits 1000 ms, so it starts after the splash logo has begun its fade.
        alphaScaleAnimator?.setStartDelay(1000)
        alphaScaleAnimator?.start()

        val animation_text: Animation = AnimationUtils.loadAnimation(this, R.anim.push_down)
        iv_app_name.startAnimation(animation_text)

        val app_slogan: Animation = AnimationUtils.loadAnimation(this, R.anim.push_up)
        ayat_splash.startAnimation(app_slogan)
        // Both text views share one Animation object, so they slide up together.
        sourat_ayat.startAnimation(app_slogan)

        // pause starts true and is cleared here, so the delayed callback can launch unless onPause
        // runs first.
        pause = false
            chargeLang()
        // MainActivity opens 4000 ms after onCreate, or on return when the activity was paused at
        // that moment.
        Handler(Looper.getMainLooper()).postDelayed({
            val i = Intent(this@SplashScreen, MainActivity::class.java)
            if (!pause) {
                startActivity(i, ActivityOptions.makeSceneTransitionAnimation(this@SplashScreen).toBundle())
            } else launchSkipped = true
        }, 4000)

    }

    /**
     * Runs only from onPostResume, after a skipped launch. It checks pause again and uses the
     * scene transition only on Lollipop or later.
     */
    private val mLaunchTask = Runnable {
    val i = Intent(this, MainActivity::class.java)
            if (!pause) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    startActivity(i, ActivityOptions.makeSceneTransitionAnimation(this).toBundle())
                } else {
                    startActivity(i)
                }
            }
         }

    override fun onPostResume() {
        super.onPostResume()
        // pause is cleared before mLaunchTask runs, because that task refuses to launch while
        // pause is true.
        pause = false
        if (launchSkipped) {
            // The flag is reset before the launch, so one skipped launch is replayed once.
            launchSkipped = false
            mLaunchTask.run()
        }
    }

    /**
     * Marks the screen as hidden so the delayed launch waits while the app is in the background.
     */
    override fun onPause() {
        super.onPause()
        pause = true
    }

    // Applies the user's chosen language, or stores the device language on first run.
    private fun chargeLang() {
        val editor = prefs.edit()
        val language_has_changed = prefs.getBoolean("language_has_changed", false)
        if (language_has_changed) {
            val myFunctions = MyFunctions(this)
            myFunctions.setLocale(prefs.getString("langue_actuelle", "en")!!)
        } else {
            // Keeps the language of the device locale, e.g. "fr_FR" becomes "fr".
            editor.putString(
                "langue_par_default",
                Locale.getDefault().language
            )
            editor.putString(
                "langue_actuelle",
                Locale.getDefault().language
            )
            editor.apply()
        }
        // The defaults differ, so a missing key on either side counts as a mismatch. For example,
        // with "langue_par_default" set to "fr" and "langue_actuelle" set to "en", the default
        // becomes "en". On first run the else branch has just stored both keys with the same
        // value, so this copy changes nothing.
        if (prefs.getString("langue_par_default", "123") != prefs.getString(
                "langue_actuelle",
                "456"
            )
        ) {
            // This reuses the editor from the start of the method.
            editor.putString("langue_par_default", prefs.getString("langue_actuelle", ""))
            editor.apply()
        }
    }
}
