package deen.app.mrschak.myhalalscanner.addEditProduct

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TableLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.hbb20.CountryCodePicker
import com.hootsuite.nachos.NachoTextView
import deen.app.mrschak.myhalalscanner.BaseActivity
import deen.app.mrschak.myhalalscanner.R
import java.util.Locale

/**
 * Silences deprecation warnings for the whole class, such as the one on String.toLowerCase.
 */
@Suppress("DEPRECATION")
class AddProductActivity : BaseActivity(), View.OnClickListener {
    /**
     * Crop results narrower than 640 px or shorter than 160 px fall below these minimums.
     */
    private val MIN_CROP_RESULT_WIDTH_ACCEPTED_BY_OFF: Int = 640
    private val MIN_CROP_RESULT_HEIGHT_ACCEPTED_BY_OFF: Int = 160
    private lateinit var barcode: TextView
    private lateinit var name: EditText
    private lateinit var quantity: EditText
    private lateinit var stores: NachoTextView
        private lateinit var categories: NachoTextView
            private lateinit var label: NachoTextView
    private lateinit var countryWherePurchased: NachoTextView
    private lateinit var countriesWhereSold: NachoTextView
    private lateinit var manufacturingPlace: NachoTextView
    private lateinit var ingredientsList: EditText
    private lateinit var originOfIngredients: NachoTextView
    private lateinit var embCode: NachoTextView

    private lateinit var traces: NachoTextView
    private lateinit var packaging: NachoTextView
    private lateinit var language: TextView
    private lateinit var countryCodePicker: CountryCodePicker
    private lateinit var btnAdd: Button             //Add button
    private lateinit var btnExtractIngredients: Button
    private lateinit var link: EditText             //Link to add
    private var sendFrontImage: Boolean = false
    private var sendIngredientsImage: Boolean = false
    private var sendNutritionImage: Boolean = false
    private var productFound: Boolean = false
    private var quelleImage: String = ""
    private var appLanguageCode: String = ""
    private var codeCountry: String = ""
    private var lastEditText: EditText? = null                       //The last created editTextField
    private var resultUri: Uri? = null
    private var bitmapToBeExtracted: Bitmap? = null
    private var languageCode: String? = null
    private lateinit var checkboxNoNutritionData: CheckBox
    private lateinit var progressbarLayout: RelativeLayout
    private lateinit var progressbarText: TextView
    private lateinit var btnAddImageFront: ImageView
    private var pathImageFrontDownoad: String = ""

    private lateinit var btnAddImageIngredients: ImageView
    private var pathImageIngredientsDownoad: String = ""

    private lateinit var btnAddImageNutritionFacts: ImageView
    private var pathImageNutritionDownoad: String = ""

    private lateinit var productHashMap: HashMap<String, String>
    private var productName: String = ""
    private lateinit var btnEditImageFront: Button
    private lateinit var btnEditImageIngredients: Button
    private lateinit var btnEditImageNutritionFacts: Button
    private lateinit var scrollView: ScrollView
    private lateinit var tableLayout: TableLayout
    private lateinit var btnAddANutrient: Button
    private lateinit var brand: NachoTextView
    private lateinit var energy: CustomValidatingEditTextView
    private lateinit var fat: CustomValidatingEditTextView
    private lateinit var saturatedFat: CustomValidatingEditTextView
    private lateinit var carbohydrates: CustomValidatingEditTextView
    private lateinit var sugars: CustomValidatingEditTextView
    private lateinit var fiber: CustomValidatingEditTextView
    private lateinit var proteins: CustomValidatingEditTextView
    private lateinit var salt: CustomValidatingEditTextView
    private lateinit var sodium: CustomValidatingEditTextView
    private lateinit var alcohol: CustomValidatingEditTextView
    private lateinit var servingSize: CustomValidatingEditTextView

    private lateinit var starchEditText: CustomValidatingEditTextView
    private lateinit var spinnerEnergyUnit: Spinner
    private lateinit var spinnerFatUnit: Spinner
    private lateinit var spinnerSaturatedfatUnit: Spinner
    private lateinit var spinnerCarbohydratesUnit: Spinner
    private lateinit var spinnerSugarsUnit: Spinner
    private lateinit var spinnerFiberUnit: Spinner
    private lateinit var spinnerProteinsUnit: Spinner
    private lateinit var spinnerSaltUnit: Spinner
    private lateinit var spinnerSodiumUnit: Spinner
    private lateinit var spinnerServingUnit: Spinner
    private lateinit var nutrutionsToAddLater: HashMap<String, String>
    private lateinit var for100g100ml: RadioButton
    private lateinit var perServing: RadioButton

    private lateinit var sectionProductDetailsCard: CardView
    private lateinit var sectionProductDetailsTitle: TextView
    private lateinit var sectionProductIngredientsCard: CardView
    private lateinit var sectionProductIngredientsTitle: TextView
    private lateinit var sectionProductManufacturingCard: CardView
    private lateinit var sectionProductManufacturingTitle: TextView
    private lateinit var sectionProductNutritionCard: CardView
    private lateinit var sectionProductNutritionTitle: TextView
    private lateinit var sectionProductPurchasingCard: CardView
    private lateinit var sectionProductPurchasingTitle: TextView


    /**
     * Linked sets keep insertion order, so iterating them follows the order in which items were
     * added.
     */
    private var allEditViews: MutableSet<CustomValidatingEditTextView> = LinkedHashSet()
    private var positions: MutableSet<Int> = LinkedHashSet()
    private val index = HashSet<Int>()

    /**
     * Returning false never consumes a key event, so every key still reaches the view's default
     * handling.
     */
    private val keyListener = object : View.OnKeyListener {
        override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
            return false
        }
    }

    /**======================================================================================
     *                                  onCreate
     * ===================================================================================*/
    override fun onCreate(savedInstanceState: Bundle?) {
        // The layout must be set before initViews(), which fills the lateinit view fields;
        // touching any of them earlier throws UninitializedPropertyAccessException.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_product)
        setToolBarTitle(getString(R.string.add_new_product_title))
        initViews()
        sectionProductNutritionTitle.setOnClickListener(this)
        btnAddANutrient.setOnClickListener(this)
        // Tracking of the last created field starts at alcohol, the last built-in nutrient field.
        lastEditText = alcohol
        // Lower-cases the picker's country code, e.g. "FR" becomes "fr".
        codeCountry = countryCodePicker.selectedCountryNameCode.toLowerCase(Locale.getDefault())

        /**----------------------------------No nutrition data-------------------------------*/
        checkboxNoNutritionData.setOnCheckedChangeListener { _, b ->
            if (b) {
                sectionProductNutritionTitle.isEnabled = false
                sectionProductNutritionTitle.setBackgroundColor(ContextCompat.getColor(this, R.color.grey_300))
                sectionProductNutritionCard.visibility = View.GONE
                sectionProductNutritionTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_white_24dp, 0)
           }
            else {
                sectionProductNutritionTitle.isEnabled = true
                sectionProductNutritionTitle.setBackgroundColor(ContextCompat.getColor(this, R.color.black))
                sectionProductNutritionTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_down_grey_24dp, 0)
            }

        }

        //Application language
        appLanguageCode = Locale.getDefault().toString().substring(0, 2)
        //User country
        codeCountry = countryCodePicker.selectedCountryNameCode.toLowerCase(Locale.getDefault())

        //========================================================================================

        val b = intent.extras!!
        productHashMap = HashMap()
        // The launching intent must carry extras with a "produit_code" string; if either is
        // missing, the !! throws NullPointerException before any view is filled.
        productHashMap["produit_code"] = b.getString("produit_code")!!
        barcode.text = getString(R.string.txtBarcode)
        language.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down, 0)
        sectionProductDetailsTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_up_grey_24dp, 0)
        // The label is set first and the code appended after a space, giving the label followed by
        // " 123" for code 123.
        barcode.append(" ")
        barcode.append(productHashMap["produit_code"])

        // A missing "edit_or_new" key falls back to "", so only the exact value "edit_product"
        // loads an existing product; anything else is treated as a new one.
        if (b.getString("edit_or_new", "") == "edit_product") {
            setToolBarTitle(getString(R.string.edit))
            val getProduct = GetProduct(this)
            // The request URL is built from the barcode, e.g. code 123 gives
            // .../api/v0/product/123.json.
            getProduct.execute("https://world.openfoodfacts.org/api/v0/product/${productHashMap["produit_code"]}.json")
        }
        initializeChips()
    }
}
