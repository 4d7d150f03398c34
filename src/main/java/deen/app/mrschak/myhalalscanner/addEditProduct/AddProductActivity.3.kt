package deen.app.mrschak.myhalalscanner.addEditProduct

import android.graphics.drawable.BitmapDrawable
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.text.TextRecognizer
import com.hootsuite.nachos.NachoTextView
import deen.app.mrschak.myhalalscanner.BaseActivity
import deen.app.mrschak.myhalalscanner.R
import org.apache.commons.lang3.StringUtils

class AddProductActivity : BaseActivity(), View.OnClickListener {

    private lateinit var name: EditText
    private lateinit var countryWherePurchased: NachoTextView
    private lateinit var originOfIngredients: NachoTextView
    private lateinit var servingSize: CustomValidatingEditTextView
    private lateinit var ingredientsList: EditText
    private lateinit var btnAdd: Button
    private lateinit var btnAddImageFront: ImageView
    private lateinit var btnEditImageFront: Button
    private lateinit var btnAddImageIngredients: ImageView
    private lateinit var btnEditImageIngredients: Button
    private lateinit var btnAddImageNutritionFacts: ImageView
    private lateinit var btnEditImageNutritionFacts: Button
    private lateinit var language: TextView

    private var languageCode: String? = null

    private lateinit var btnExtractIngredients: Button
    private var quelleImage: String? = null
    private var pathImageFrontDownoad: String? = null
    private var pathImageIngredientsDownoad: String? = null
    private var pathImageNutritionDownoad: String? = null

    private lateinit var btnAddANutrient: Button

    private lateinit var sectionProductDetailsTitle: TextView
    private lateinit var sectionProductIngredientsTitle: TextView
    private lateinit var sectionProductManufacturingTitle: TextView
    private lateinit var sectionProductPurchasingTitle: TextView
    private lateinit var sectionProductNutritionTitle: TextView

    private lateinit var sectionProductDetailsCard: CardView
    private lateinit var sectionProductIngredientsCard: CardView
    private lateinit var sectionProductManufacturingCard: CardView
    private lateinit var sectionProductPurchasingCard: CardView
    private lateinit var sectionProductNutritionCard: CardView

    override fun onClick(v: View?) {
        // Each section title passes its own card, first field and title to setVisibility.
        if (v == sectionProductDetailsTitle) {
            setVisibility(sectionProductDetailsCard, name, sectionProductDetailsTitle)
        } else if (v == sectionProductIngredientsTitle) {
            setVisibility(sectionProductIngredientsCard, ingredientsList, sectionProductIngredientsTitle)
        } else if (v == sectionProductManufacturingTitle) {
            setVisibility(sectionProductManufacturingCard, originOfIngredients, sectionProductManufacturingTitle)
        } else if (v == sectionProductPurchasingTitle) {
            setVisibility(sectionProductPurchasingCard, countryWherePurchased, sectionProductPurchasingTitle)
        } else if (v == sectionProductNutritionTitle) {
            setVisibility(sectionProductNutritionCard, servingSize, sectionProductNutritionTitle)
        } else if (v == btnAdd) {
            // Pending typed tokens are turned into chips before the fill check, so that text is
            // part of what gets checked.
            chipifyAllUnterminatedTokens()
            checkIfFilled()
        } else if (v == btnAddImageFront) {
            if (btnAddImageFront.tag.toString() == "R.drawable.ic_add_a_photo_black_48dp") {
                cropRotateImage("", getString(R.string.set_img_front))
            } else {
                cropRotateImage("file://" + pathImageFrontDownoad, getString(R.string.set_img_front))
            }
            // Records which of the three image slots ("front", "ingredients", "nutrition") the
            // crop was started for. Each image tap overwrites it, so only the last tapped slot is
            // kept.
            quelleImage = "front"

        } else if (v == btnEditImageFront) {
            // Edit buttons always start from an empty source, even when the slot already holds an
            // image.
            cropRotateImage("", getString(R.string.set_img_front))
            quelleImage = "front"

        } else if (v == btnAddImageIngredients) {
            if (btnAddImageIngredients.tag.toString() == "R.drawable.ic_add_a_photo_black_48dp") {
                cropRotateImage("", getString(R.string.set_ingredient_img))
            } else {
                cropRotateImage("file://" + pathImageIngredientsDownoad, getString(R.string.set_ingredient_img))
            }
            quelleImage = "ingredients"

        } else if (v == btnEditImageIngredients) {
            cropRotateImage("", getString(R.string.set_ingredient_img))
            quelleImage = "ingredients"

        } else if (v == btnAddImageNutritionFacts) {
            if (btnAddImageNutritionFacts.tag.toString() == "R.drawable.ic_add_a_photo_black_48dp") {
                cropRotateImage("", getString(R.string.set_img_nutrients))
            } else {
                cropRotateImage("file://" + pathImageNutritionDownoad, getString(R.string.set_img_nutrients))
            }
            quelleImage = "nutrition"

        } else if (v == btnEditImageNutritionFacts) {
            cropRotateImage("", getString(R.string.set_img_nutrients))
            quelleImage = "nutrition"

        } else if (v == language) {
            val locales = resources.getStringArray(R.array.languages_array)

            val displayNames = arrayOfNulls<String>(locales.size)
            val finalDisplayNames = ArrayList<String>()
            val finalLocalValues = ArrayList<String>()
            // Preselection falls back to 0 when languageCode is null or not in the array.
            var valueidx = 0
            for (i in locales.indices) {
                if (locales[i] == languageCode) {
                    valueidx = i
                }

                // Codes for which getLocale returns null are dropped. finalDisplayNames and
                // finalLocalValues are only added to together, so equal indexes refer to the same
                // language.
                getLocale(locales[i])?.let {
                    // The name is shown in its own language and capitalized, since Locale gives
                    // some names in lower case.
                    val displayName = StringUtils.capitalize(it.getDisplayName(it))
                    displayNames[i] = displayName
                    finalDisplayNames.add(displayName)
                    finalLocalValues.add(locales[i])
                }
            }

            MaterialDialog.Builder(this)
                    .title(R.string.preference_choose_language_dialog_title)
                    .items(finalDisplayNames)
                    .itemsCallbackSingleChoice(valueidx, { dialog, _ , _ , _ ->
                        true
                    })
                    .positiveText(R.string.ok_button)
                    .show()

        } else if (v == btnAddANutrient) {
            MaterialDialog.Builder(this)
                    .title(R.string.choose_nutrient)
                    .items(R.array.nutrients_array)
                    .itemsCallback { _, _, _, text -> }
                    .show()

        } else if (v == btnExtractIngredients) {
            val textRecognizer = TextRecognizer.Builder(applicationContext).build()
            Log.i("cmgbvhkdbhgvjk", btnAddImageIngredients.tag.toString())

            // The same placeholder tag test guards extraction. Without a picture there is nothing
            // to recognize.
            if (btnAddImageIngredients.tag.toString() == "R.drawable.ic_add_a_photo_black_48dp") {
                Toast.makeText(this, "please take picture of the ingredients list, before trying to extract", Toast.LENGTH_LONG).show()
            } else {
                // Once the tag is no longer the placeholder, the ImageView is expected to hold a
                // BitmapDrawable.
                val bitmap = (btnAddImageIngredients.drawable as BitmapDrawable).bitmap
                val visionFrame = Frame.Builder().setBitmap(bitmap).build()
                val items = textRecognizer.detect(visionFrame)
                var strBuilder = ""
                // Blocks are read by position through keyAt and joined with no separator. For
                // example, blocks "Sugar," and "salt" give "Sugar,salt".
                for (i in 0 until items.size()) {
                    val item = items.get(items.keyAt(i))
                    strBuilder += item.value
                }
                ingredientsList.setText(strBuilder)
                // Opens the ingredients section the same way tapping its title does, so the
                // extracted text shows with focus.
                setVisibility(sectionProductIngredientsCard, ingredientsList, sectionProductIngredientsTitle)
                ingredientsList.requestFocus()
                Log.i("cmgbvhkdbhgvjk", strBuilder)

            }
        }
    }

}
