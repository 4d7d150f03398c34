/*
 * Reapplies the saved language, if one was chosen, then starts SplashScreen over its own
 * placeholder layout.
 */
package deen.app.mrschak.myhalalscanner

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import deen.app.mrschak.myhalalscanner.classes.MyFunctions

class BeforeSplash: AppCompatActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_before_splash)

        val prefs = getSharedPreferences("PREFS", MODE_PRIVATE)
        val myFunctions = MyFunctions(this)

        // The locale is set before SplashScreen starts, and the stored code defaults to en when
        // missing.
        if (prefs.getBoolean("language_has_changed", false))
            myFunctions.setLocale(prefs.getString("langue_actuelle", "en")!!)

        startActivity(Intent(this, SplashScreen::class.java))
    }


}
