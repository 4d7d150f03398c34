/*
 * Wraps each subclass layout in a shared frame with a toolbar, themed dark or light from stored
 * preferences. Subclasses pass their layout id to setContentView, which loads prefs, inflates the
 * frame, places the layout in its content slot and installs the toolbar as a back-enabled action
 * bar. Because of this, prefs, the toolbar and setToolBarTitle can be used only after that call.
 */
package deen.app.mrschak.myhalalscanner

import android.content.SharedPreferences
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout

import deen.app.mrschak.myhalalscanner.classes.MyFunctions

abstract class BaseActivity: AppCompatActivity() {

    private lateinit var toolbar: Toolbar
    lateinit var prefs: SharedPreferences

    override fun setContentView(layoutResID: Int) {
        prefs = getSharedPreferences("PREFS", MODE_PRIVATE)
        val toolbarColor: Int
        // The night flag picks the theme before any inflation below, so inflated views resolve
        // attributes from the chosen theme. It also picks the toolbar color.
        if (prefs.getBoolean("mode_night", false)){
            toolbarColor = R.color.black
            this.setTheme(R.style.DarkTheme)}
        else {
            toolbarColor = R.color.colorPrimary
            this.setTheme(R.style.LightTheme)
        }

        val constraintLayout = layoutInflater.inflate(R.layout.activity_base, null) as ConstraintLayout

        val frameLayout = constraintLayout.findViewById<FrameLayout>(R.id.activity_content)
        // Attaching to frameLayout puts the subclass views inside the content slot of the shared
        // frame.
        layoutInflater.inflate(layoutResID, frameLayout, true)

        super.setContentView(constraintLayout)


        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        setToolBarBackground(toolbarColor)

        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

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
}
