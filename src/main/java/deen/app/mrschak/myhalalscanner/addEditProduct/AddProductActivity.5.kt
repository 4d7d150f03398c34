package deen.app.mrschak.myhalalscanner.addEditProduct

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.hootsuite.nachos.NachoTextView
import com.hootsuite.nachos.validator.ChipifyingNachoValidator
import com.loopj.android.http.RequestParams
import deen.app.mrschak.myhalalscanner.BaseActivity
import deen.app.mrschak.myhalalscanner.R
import deen.app.mrschak.myhalalscanner.addEditProduct.addFromOff.FoodUserClientUsage
import deen.app.mrschak.myhalalscanner.database.MyHistoricDatabaseHandler
import deen.app.mrschak.myhalalscanner.scan.TransitionClass
import java.util.HashMap
import java.util.Locale
import org.apache.commons.lang3.StringUtils

class AddProductActivity : BaseActivity(), View.OnClickListener {

    private var languageCode: String? = null

    private var pathImageFrontDownoad: String? = null
    private var pathImageIngredientsDownoad: String? = null
    private var pathImageNutritionDownoad: String? = null

    private var sendFrontImage: Boolean = false // If user wants the chosen picture to be uploaded to OFF
    private var sendIngredientsImage: Boolean = false
    private var sendNutritionImage: Boolean = false

    /*
    Chips would be better than simple strings in our EditTexts, as it prevents mistakes caused by users.
    (Adding a space instead of coma)
    Then they will be split.
    The View used is the NachoTextView library
    */
    private lateinit var brand: NachoTextView
    private lateinit var packaging: NachoTextView
    private lateinit var categories: NachoTextView
    private lateinit var label: NachoTextView
    private lateinit var originOfIngredients: NachoTextView
    private lateinit var manufacturingPlace: NachoTextView
    private lateinit var embCode: NachoTextView
    private var productName: String? = null
    private lateinit var countryWherePurchased: NachoTextView
    private lateinit var stores: NachoTextView
    private lateinit var countriesWhereSold: NachoTextView

    private lateinit var name: EditText
    private lateinit var language: TextView
    private lateinit var productHashMap: HashMap<String, String>

    private fun initializeChips() {
        for (i in arrayOf(
            brand,
            packaging,
            categories,
            label,
            originOfIngredients,
            manufacturingPlace,
            embCode,
            countryWherePurchased,
            stores,
            countriesWhereSold
        )) {

            // Every tag must be separated by a comma
            i.addChipTerminator(',', 1)

            // Chipify any text left unchipped on validation.
            i.setNachoValidator(ChipifyingNachoValidator())

            // We can edit values (delete), but not before all the chips are created.
            // So, user cannot edit while editing
            i.enableEditChipOnTouch(false, true)
        }
    }

    /**
     * Method to properly set the language of the product and show it in the language field.
     *
     * @param languageCode Locale of the language.
     */
    private fun setProductLanguage(languageCode: String) {
        this.languageCode = languageCode
        language.setText(R.string.product_language)
        language.append(this.languageCode)
    }

    private fun getLocale(locale: String?): Locale? {
        if (locale == null)
            // Without a code, the device's default locale is used.
            return Locale.getDefault()
        val languageCode: String
        val countryCode: String
        // Splits on "-" so that "fr-BE" gives language "fr" and country "BE"; any other number of
        // parts leaves the country empty.
        val firstPartOfLocale = locale.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        languageCode = firstPartOfLocale[0]
        countryCode = if (firstPartOfLocale.size == 2) {
            firstPartOfLocale[1]
        } else
            ""

        var loc: Locale? = null
        // This branch reads modifiers[1] and modifiers[2], so a code with fewer than three
        // "+"-separated parts throws an index error.
        if (locale.contains("+")) {
            // For serbian for instance, we have the modifier dialect + script + country
            val modifiers = locale.split("\\+".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val dialect = modifiers[1]
            val script = modifiers[2]
            // Locale.Builder needs API 21, so older devices scan the installed locales instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // No Locale.Builder here, so search a matching one in the available locales
                val locTemp = java.util.Locale.getAvailableLocales()
                for (local in locTemp) {
                    // Compares the three-letter language code, keeps only locales without a
                    // variant, and takes the last match; if nothing matches, null is returned.
                    if (local.isO3Language == dialect && local.country == countryCode && local.variant == "")
                        loc = local
                }
            } else {
                loc = Locale.Builder().setLanguage(dialect).setRegion(countryCode).setScript(script).build()
            }
        } else {
            // Standard Builder
            loc = Locale(languageCode, countryCode)
        }
        return loc
    }

    /**
     * Sends the filled product, with the images the user chose to upload.
     * On success, the product is removed from the history and shown again.
     */
    private fun checkIfFilled() {
        productName = name.text.toString()
        val params = RequestParams()
        getParams(params)
        val foodUserClientUsage = FoodUserClientUsage()

        // An image the user did not choose to send is passed as an empty string instead of its
        // path.
        val p1 = if (sendFrontImage) pathImageFrontDownoad else ""
        val p2 = if (sendIngredientsImage) pathImageIngredientsDownoad else ""
        val p3 = if (sendNutritionImage) pathImageNutritionDownoad else ""

        // The product code is read from the map here and again after the delay, so both reads must
        // give the same key.
        foodUserClientUsage.post(this, params, p1, p2, p3, productHashMap["produit_code"]) { success ->
            if (success) {
                val delayMillis = 1000L // 1 second

                // Posted on the main looper, so the history deletion and the new activity start
                // run on the UI thread one second after success.
                Handler(Looper.getMainLooper()).postDelayed({
                    // Don't forget to delete this product of the history. It exists in the offline database
                    val db = MyHistoricDatabaseHandler(this)
                    // Throws if "produit_code" is absent from the map.
                    db.deleteProduct(productHashMap["produit_code"]!!)
                    val intent = Intent(this, TransitionClass::class.java)
                    val bundle = Bundle()
                    bundle.putString("produit_code", productHashMap["produit_code"]!!)
                    intent.putExtras(bundle)
                    startActivity(intent)
                }, delayMillis)
            }
        }
    }

    /**
     * Chips are joined with commas, so ["a", "b"] becomes "a,b".
     */
    private fun getValues(nacho: NachoTextView): String {
        val chips = nacho.chipValues
        return StringUtils.join(chips, ",")
    }
}
