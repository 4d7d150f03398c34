package deen.app.mrschak.myhalalscanner.classes

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

import java.util.Locale

/**
 * Helpers shared by the screens: language, banners, word highlighting and the text clean-up that
 * the ingredient analysis runs before matching keywords.
 */
class MyFunctions(private val context: Context) {

    /** Makes the given language ("fr", "en", ...) the locale of the app's resources. */
    fun setLocale(language: String) {
        val locale = Locale(language)
        Locale.setDefault(locale)
        val resources = context.resources
        val configuration = resources.configuration
        configuration.setLocale(locale)
        @Suppress("DEPRECATION")
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }

    /**
     * Puts the banner into its container and requests an ad once the container is laid out.
     * Returns the flag that tells whether the banner has been set up.
     */
    fun initAdMob(activity: Activity, adViewContainer: FrameLayout, adView: AdView, initialLayoutComplete: Boolean, adSize: AdSize, adUnitId: String): Boolean {
        if (initialLayoutComplete) return true
        adView.adUnitId = adUnitId
        adView.adSize = adSize
        adViewContainer.addView(adView)
        adViewContainer.post { adView.loadAd(AdRequest.Builder().build()) }
        return true
    }

    /** Colours every occurrence of word (case ignored) in the text view, keeping earlier styles. */
    fun colorWord(textView: TextView, word: String, colorRes: Int) {
        spanWord(textView, word) { ForegroundColorSpan(ContextCompat.getColor(context, colorRes)) }
    }

    /** Sets every occurrence of word (case ignored) in bold, keeping earlier styles. */
    fun boldWord(textView: TextView, word: String) {
        spanWord(textView, word) { StyleSpan(Typeface.BOLD) }
    }

    fun colorWordMultiple(textViews: ArrayList<TextView>, word: String, colorRes: Int) {
        for (textView in textViews) colorWord(textView, word, colorRes)
    }

    private fun spanWord(textView: TextView, word: String, span: () -> Any) {
        if (word.isEmpty()) return
        val text = SpannableString(textView.text)
        val lower = text.toString().lowercase(Locale.getDefault())
        val target = word.lowercase(Locale.getDefault())
        var start = lower.indexOf(target)
        while (start >= 0) {
            text.setSpan(span(), start, start + target.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            start = lower.indexOf(target, start + target.length)
        }
        textView.setText(text, TextView.BufferType.SPANNABLE)
    }

    /**
     * Turns OFF's tag lists into readable text: "en:halal,fr:sans-gluten" becomes
     * "halal, sans gluten".
     */
    fun cleanProductLabel(labels: String): String {
        return labels.split(",")
            .map { it.trim().replace(Regex("^[a-z]{2}:"), "").replace("-", " ").trim() }
            .filter { it.isNotEmpty() }
            .joinToString(", ")
    }

    /**
     * Repairs an ingredient list for word matching: HTML entities other than &quot; are decoded,
     * OFF's allergen underscores are dropped, punctuation is set apart from the words around it,
     * and runs of spaces become one. Example: "Sucre, _lait_ (5%)." becomes "Sucre , lait ( 5% ) .".
     */
    fun repair(ingredients: String): String {
        return ingredients
            .replace("&amp;", "&").replace("&#39;", "'").replace("&apos;", "'")
            .replace("&lt;", "<").replace("&gt;", ">").replace("&nbsp;", " ")
            .replace("_", "")
            .replace(Regex("\\s*([,;:()\\[\\]*])\\s*"), " $1 ")
            .replace(Regex("\\.(\\s|$)"), " . ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    /** Removes the vinegar words from a padded ingredient list, so no alcohol word matches inside them. */
    fun deleteVinegar(ingredients: String, keywordsVinegar: ArrayList<String>): String {
        var result = ingredients
        for (keyword in keywordsVinegar) {
            result = result.replace(keyword, " ", ignoreCase = true)
        }
        return result
    }

    /**
     * Removes the phrases that name a forbidden word only to deny it ("sans alcool", "alcohol
     * free", "gélatine végétale" ...), so the keyword checks do not report them. A plant or
     * microbial rennet becomes the "renveg" marker that the rennet check already knows.
     */
    fun enleverFauxPositifs(ingredients: String): String {
        var result = ingredients
        for (phrase in RENNETS_VEGETAUX) {
            result = result.replace(phrase, " renveg ", ignoreCase = true)
        }
        for (phrase in FAUX_POSITIFS) {
            result = result.replace(phrase, " ", ignoreCase = true)
        }
        return result
    }

    companion object {
        private val FAUX_POSITIFS = listOf(
            "sans alcool", "alcohol free", "alcohol-free", "non alcoholic", "non-alcoholic", "without alcohol",
            "sin alcohol", "sem álcool", "alkoholfrei", "0% alcool", "0% alcohol",
            "gélatine végétale", "vegetable gelatin", "vegetable gelatine", "gelatina vegetal",
            "sans porc", "pork free", "sin cerdo", "halal beef", "boeuf halal", "bœuf halal", "viande halal", "halal meat",
            "poulet halal", "halal chicken"
        )
        private val RENNETS_VEGETAUX = listOf(
            "présure végétale", "présure microbienne", "vegetable rennet", "microbial rennet", "cuajo vegetal"
        )
    }
}
