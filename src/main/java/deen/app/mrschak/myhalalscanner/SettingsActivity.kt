/*
 * Binds one switch for night mode, a radio group for the language and five search switches to keys
 * in the inherited prefs. Each view is first set from the stored value and then given a listener
 * that writes the new value back. Night-mode and language changes end with recreate() so the
 * screen is rebuilt with them, while the search switches only store their value.
 */
package deen.app.mrschak.myhalalscanner

import android.os.Bundle
import android.widget.RadioButton
import android.widget.RadioGroup

import androidx.appcompat.widget.SwitchCompat

import deen.app.mrschak.myhalalscanner.classes.MyFunctions

/**
 * The settings the other screens read: night mode, the language and the five things the analysis
 * looks for ("Settings Pork", "Settings Meat", ...). Each change is stored at once.
 */
class SettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setToolBarTitle(getString(R.string.settings))

        val nightMode = findViewById<SwitchCompat>(R.id.switch_mode_night)
        // Night mode stays off until the user turns it on.
        nightMode.isChecked = prefs.getBoolean("mode_night", false)
        // The listener is attached after the stored state is set, so restoring that state neither
        // writes it back nor calls recreate() in a loop.
        nightMode.setOnCheckedChangeListener { _, checked ->
            prefs.edit().putBoolean("mode_night", checked).apply()
            recreate()
        }

        val languages = findViewById<RadioGroup>(R.id.radio_language)
        val current = prefs.getString("langue_actuelle", "en")
        // The buttons' tags are language codes. If no button carries the stored code, the safe
        // call leaves every button unchecked.
        languages.findViewWithTag<RadioButton>(current)?.isChecked = true
        languages.setOnCheckedChangeListener { group, checkedId ->
            val language = group.findViewById<RadioButton>(checkedId).tag as String
            prefs.edit().putString("langue_actuelle", language).putBoolean("language_has_changed", true).apply()
            // The locale is changed before recreate(), so the rebuilt screen loads its strings in
            // the chosen language.
            MyFunctions(this).setLocale(language)
            recreate()
        }

        val searches = mapOf(
            R.id.switch_pork to "Settings Pork",
            R.id.switch_meat to "Settings Meat",
            R.id.switch_alcohol to "Settings Alcohol",
            R.id.switch_vinegar to "Settings Vinegar",
            R.id.switch_rennet to "Settings Rennet"
        )
        for ((id, key) in searches) {
            val switch = findViewById<SwitchCompat>(id)
            // Each search is on until the user turns it off.
            switch.isChecked = prefs.getBoolean(key, true)
            switch.setOnCheckedChangeListener { _, checked -> prefs.edit().putBoolean(key, checked).apply() }
        }
    }
}
