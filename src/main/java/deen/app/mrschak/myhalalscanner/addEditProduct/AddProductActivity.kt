/*
 * Drives a form that creates or corrects the product record for a barcode passed in the launching
 * intent. onCreate binds the views and configures the chip fields. For an edit it starts
 * GetProduct, which parses the downloaded JSON into productHashMap, the image path fields and two
 * index-aligned nutrition lists, then copies them into the views. Photos pass through the crop
 * screen and return in onActivityResult, which routes each one to the slot named in quelleImage.
 * On submit, getParams adds only the values that differ from productHashMap, and checkIfFilled
 * posts them with the images the user chose.
 */
package deen.app.mrschak.myhalalscanner.addEditProduct

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.method.NumberKeyListener
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.text.TextRecognizer
import com.google.android.material.textfield.TextInputLayout
import com.hbb20.CountryCodePicker
import com.hootsuite.nachos.NachoTextView
import com.hootsuite.nachos.validator.ChipifyingNachoValidator
import com.loopj.android.http.RequestParams
import com.squareup.picasso.Picasso
import com.theartofdev.edmodo.cropper.CropImage

import deen.app.mrschak.myhalalscanner.BaseActivity
import deen.app.mrschak.myhalalscanner.R
import deen.app.mrschak.myhalalscanner.addEditProduct.addFromOff.FoodUserClientUsage
import deen.app.mrschak.myhalalscanner.classes.CoroutinesAsyncTask
import deen.app.mrschak.myhalalscanner.database.MyHistoricDatabaseHandler
import deen.app.mrschak.myhalalscanner.scan.TransitionClass

import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.HashMap
import java.util.Locale

import org.apache.commons.lang3.StringUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * Screen for adding or editing a product; the nested GetProduct task fills its product map, image
 * paths and nutrition fields from a downloaded product record.
 * Form for entering or editing a product; every field is sent through getParams.
 * Silences deprecation warnings for the whole class, such as the one on String.toLowerCase.
 */
@Suppress("DEPRECATION")
class AddProductActivity : BaseActivity(), View.OnClickListener {
    /**
     * Lower bounds, in pixels, on the width (640) and height (160) of a crop result;
     * cropRotateImage hands both to the crop screen for every photo slot.
     */
    private val MIN_CROP_RESULT_WIDTH_ACCEPTED_BY_OFF: Int = 640
    private val MIN_CROP_RESULT_HEIGHT_ACCEPTED_BY_OFF: Int = 160
    /**
     * Shows the string resource label followed by the barcode and is display only; nothing reads
     * it back, and the code sent in the request comes from productHashMap instead.
     */
    private lateinit var barcode: TextView
    /**
     * Product name. getParams compares it even when it is empty, and onLanguageSelected clears it
     * whenever a product language is chosen from the dialog.
     */
    private lateinit var name: EditText
    private lateinit var quantity: EditText
    /*
    Chips would be better than simple strings in our EditTexts, as it prevents mistakes caused by users.
    (Adding a space instead of coma)
    Then they will be split.
    The View used is the NachoTextView library
    */
    private lateinit var stores: NachoTextView
        private lateinit var categories: NachoTextView
            private lateinit var label: NachoTextView
    private lateinit var countryWherePurchased: NachoTextView
    private lateinit var countriesWhereSold: NachoTextView
    private lateinit var manufacturingPlace: NachoTextView
    /**
     * Plain text field, filled by GetProduct from ingredients_text or by the text-recognition
     * button, and sent whole as ingredients_text when it differs from the loaded text.
     */
    private lateinit var ingredientsList: EditText
    private lateinit var originOfIngredients: NachoTextView
    private lateinit var embCode: NachoTextView

    /**
     * Declared as a chip view, but it is not passed to initializeChips or
     * chipifyAllUnterminatedTokens, so getParams sends its raw text rather than joined chip
     * values.
     */
    private lateinit var traces: NachoTextView
    private lateinit var packaging: NachoTextView
    /**
     * Shows the product language label with the code appended; tapping it opens the language
     * dialog built in onClick.
     */
    private lateinit var language: TextView
    /**
     * Read only in onCreate, where its selected country name code is lowercased into codeCountry.
     */
    private lateinit var countryCodePicker: CountryCodePicker
    private lateinit var btnAdd: Button             //Add button
    /**
     * Runs on-device text recognition over whatever picture is currently shown in
     * btnAddImageIngredients and writes the text into ingredientsList.
     */
    private lateinit var btnExtractIngredients: Button
    private lateinit var link: EditText             //Link to add
    private var sendFrontImage: Boolean = false // If user wants the chosen picture to be uploaded to OFF
    /**
     * Works like sendFrontImage for the other two slots. onActivityResult sets each flag to true
     * after a crop, GetProduct resets it to false after downloading the existing picture, and
     * checkIfFilled passes a slot's path only while its flag is true.
     */
    private var sendIngredientsImage: Boolean = false
    private var sendNutritionImage: Boolean = false
    private var productFound: Boolean = false
    /**
     * Names the slot that is waiting for a crop result: "front", "ingredients" or "nutrition".
     * onClick sets it when it opens the crop screen and onActivityResult reads it. Any other value
     * leaves every slot unchanged.
     */
    private var quelleImage: String = ""
    private var appLanguageCode: String = ""
    private var codeCountry: String = ""
    //The last created editTextField
    private lateinit var lastEditText: EditText
    /**
     * Uri of the most recent successful crop. It is lateinit, and onActivityResult assigns it
     * before it reads it.
     */
    private lateinit var resultUri: Uri
    private var bitmapToBeExtracted: Bitmap? = null
    /**
     * Product language code, null until setProductLanguage runs. getParams sends it as lang, and
     * the language dialog preselects the entry that equals it.
     */
    private var languageCode: String? = null
    /**
     * When checked, getParams sends no_nutrition_data and skips every nutrient. onPostExecute
     * checks it when the record's no_nutrition_data is "on".
     */
    private lateinit var checkboxNoNutritionData: CheckBox
    /**
     * Shown in place of scrollView while GetProduct loads, and swapped back at the end of
     * onPostExecute.
     */
    private lateinit var progressbarLayout: RelativeLayout
    private lateinit var progressbarText: TextView
    /**
     * Front picture slot. Its tag moves from the add-photo marker string to "autres" once a
     * picture is shown, and onClick reads that tag to choose between an empty crop source and
     * re-cropping the stored file.
     */
    private lateinit var btnAddImageFront: ImageView
    /**
     * Local file path of the front picture: either the crop result's path, or the temp JPEG
     * written by saveAndCrop, which is "" when that download fails before a file object exists.
     */
    private var pathImageFrontDownoad: String? = null

    private lateinit var btnAddImageIngredients: ImageView
    private var pathImageIngredientsDownoad: String? = null

    private lateinit var btnAddImageNutritionFacts: ImageView
    /**
     * Local path of the nutrition picture, set in the same two ways as the front one.
     */
    private var pathImageNutritionDownoad: String? = null

    /**
     * Must be initialised before GetProduct runs, because the task writes into it directly;
     * touching it earlier throws UninitializedPropertyAccessException, which none of the task's
     * catch clauses handle.
     * Holds the product as loaded, keyed by names such as "produit_nom" or "energy". getParams
     * compares each field against it so that only changed values are sent.
     */
    private lateinit var productHashMap: HashMap<String, String>
    private var productName: String = ""
    /**
     * Made visible once the slot holds a picture. It always opens the crop screen with an empty
     * source, whereas tapping the picture itself passes the stored file.
     */
    private lateinit var btnEditImageFront: Button
    private lateinit var btnEditImageIngredients: Button
    private lateinit var btnEditImageNutritionFacts: Button
    private lateinit var scrollView: ScrollView
    /**
     * Container for the extra nutrient rows that addNutrientRow appends, one TableRow each.
     */
    private lateinit var tableLayout: TableLayout
    private lateinit var btnAddANutrient: Button
    private lateinit var brand: NachoTextView
    /**
     * The nutrient amounts and the serving size use the validating text view type rather than a
     * plain EditText. Any layout swap for these ids has to keep that class.
     * The nutrition views must be initialised before GetProduct runs, because the task adds them
     * to the caller's view list whenever the matching nutrient is present.
     */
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
    /**
     * Serving amount; its unit comes from spinnerServingUnit, and getParams sends both
     * concatenated as serving_size.
     */
    private lateinit var servingSize: CustomValidatingEditTextView

    /**
     * Assigned by addNutrientRow when a row's short name equals Nutriments.STARCH. Being lateinit,
     * it holds no view until such a row exists.
     */
    private lateinit var starchEditText: CustomValidatingEditTextView
    /**
     * Unit spinners paired with the fixed nutrient fields. getParams sends each selected item as
     * the matching _unit parameter next to the value; alcohol has no spinner here.
     */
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
    /**
     * Extra nutrients from a loaded record, keyed by lowercase hyphenated names such as
     * "vitamin-c", with values of the form "<value>xxx<unit>". It stays null until GetProduct
     * finds a nutriments object, and onPostExecute turns its entries into rows.
     */
    private var nutrutionsToAddLater: HashMap<String, String>? = null
    /**
     * Radio pair that decides nutrition_data_per: "100g" when this button is checked, "serving"
     * otherwise. onPostExecute checks one of the pair from the loaded record.
     */
    private lateinit var for100g100ml: RadioButton
    private lateinit var perServing: RadioButton

    /**
     * Each section title toggles its card through setVisibility; the nutrition card is also hidden
     * by the no-nutrition checkbox.
     */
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
     * Value fields of the extra nutrient rows in insertion order, whether added from the dialog or
     * from a loaded record. getParams walks them to send nutriment_<entryName> with the row's
     * spinner unit.
     */
    private var allEditViews: MutableSet<CustomValidatingEditTextView> = LinkedHashSet()
    //liste d'id des editview des champs nutritionnels ajoutés. l'id debute par zero et s'incrément à chaque fois qu'on ajoute un nouveau champ nutritionnel
    private var positions: MutableSet<Int> = LinkedHashSet()
    /**
     * nutrients_array indexes that already have a row. onNutrientSelected refuses a repeat with a
     * toast, and onPostExecute marks the rows it builds from the record.
     */
    private val addedNutrientIndexes = HashSet<Int>()

    /**
     * Shared by all extra nutrient rows. It accepts only digits, comma and dot while reporting a
     * text input type, so a text keyboard is offered but only these characters are kept, letting a
     * comma decimal such as "1,5" through.
     */
    private val keyListener = object : NumberKeyListener() {
        override fun getAcceptedChars(): CharArray {
            return charArrayOf(',', '.', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9')
        }

        override fun getInputType(): Int {
            return InputType.TYPE_CLASS_TEXT
        }
    }

    /**======================================================================================
     *                                  onCreate
     * ===================================================================================*/
    override fun onCreate(savedInstanceState: Bundle?) {
        // Sets up the screen in a fixed order. The layout must be inflated before initViews,
        // initViews must bind every view before listeners, lastEditText or the country code use
        // them, and productHashMap must exist before GetProduct writes into it.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_product)
        setToolBarTitle(getString(R.string.add_new_product_title))
        initViews()
        // These two views get their listener here; the others are registered in initViews, and
        // every click lands in onClick.
        sectionProductNutritionTitle.setOnClickListener(this)
        btnAddANutrient.setOnClickListener(this)
        // The fixed alcohol field is the last nutrient input in the layout, so the first extra row
        // chains its IME next action from here.
        lastEditText = alcohol
        codeCountry = countryCodePicker.selectedCountryNameCode.toLowerCase(Locale.getDefault())

        /**----------------------------------No nutrition data-------------------------------*/
        checkboxNoNutritionData.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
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

        val extras = intent.extras!!
        // The extras bundle and its produit_code are both required, because the !! operators throw
        // without them. The map starts with only the code, so on a new product every other lookup
        // in getParams returns null and any filled field counts as changed.
        productHashMap = HashMap()
        productHashMap["produit_code"] = extras.getString("produit_code")!!
        // Builds "<label> <code>" from the string resource, a space and the barcode stored in the
        // map.
        barcode.text = getString(R.string.txtBarcode)
        language.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down, 0)
        sectionProductDetailsTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_up_grey_24dp, 0)
        barcode.append(" ")
        barcode.append(productHashMap["produit_code"])

        // Only the value "edit_product" triggers a load; any other or absent value leaves an empty
        // form for a new product. The request URL embeds the barcode taken from productHashMap.
        if (extras.getString("edit_or_new", "") == "edit_product") {
            setToolBarTitle(getString(R.string.edit))
            val getProduct = GetProduct(this)
            getProduct.execute("https://world.openfoodfacts.org/api/v0/product/${productHashMap["produit_code"]}.json")
        }
        initializeChips()
    }

// View fields and the setup that finds each layout view by id
// and attaches this activity as the click listener for the section titles and buttons.

    private fun initViews() {
        sectionProductDetailsTitle = findViewById(R.id.section_product_details_title)
        sectionProductIngredientsTitle = findViewById(R.id.section_product_ingredients_title)
        sectionProductManufacturingTitle = findViewById(R.id.section_product_manufacturing_title)
        sectionProductPurchasingTitle = findViewById(R.id.section_product_purchasing_title)
        btnAdd = findViewById(R.id.btn_add)
        btnAddImageFront = findViewById(R.id.btnAddImageFront)
        btnAddImageIngredients = findViewById(R.id.btnAddImageIngredients)
        btnAddImageNutritionFacts = findViewById(R.id.btnAddImageNutritionFacts)
        language = findViewById(R.id.language)
        btnEditImageFront = findViewById(R.id.btnEditImageFront)
        btnEditImageIngredients = findViewById(R.id.btnEditImageIngredients)
        btnEditImageNutritionFacts = findViewById(R.id.btnEditImageNutritionFacts)
        btnExtractIngredients = findViewById(R.id.btn_extract_ingredients)
        sectionProductNutritionCard = findViewById(R.id.section_product_nutrition_card)
        barcode = findViewById(R.id.barcode)
        sectionProductDetailsCard = findViewById(R.id.section_product_details_card)
        sectionProductIngredientsCard = findViewById(R.id.section_product_ingredients_card)
        sectionProductManufacturingCard = findViewById(R.id.section_product_manufacturing_card)
        sectionProductPurchasingCard = findViewById(R.id.section_product_purchasing_card)
        name = findViewById(R.id.name)
        ingredientsList = findViewById(R.id.ingredients_list)
        originOfIngredients = findViewById(R.id.origin_of_ingredients)
        countryWherePurchased = findViewById(R.id.country_where_purchased)
        servingSize = findViewById(R.id.serving_size)
        tableLayout = findViewById(R.id.table_layout)
        brand = findViewById(R.id.brand)
        packaging = findViewById(R.id.packaging)
        categories = findViewById(R.id.categories)
        label = findViewById(R.id.label)
        manufacturingPlace = findViewById(R.id.manufacturing_place)
        embCode = findViewById(R.id.emb_code)
        stores = findViewById(R.id.stores)
        countriesWhereSold = findViewById(R.id.countries_where_sold)
        progressbarText = findViewById(R.id.progressbar_text)
        progressbarLayout = findViewById(R.id.progressbar_layout)
        scrollView = findViewById(R.id.scrollView)
        sectionProductNutritionTitle = findViewById(R.id.section_product_nutrition_title)
        btnAddANutrient = findViewById(R.id.btn_add_a_nutrient)
        alcohol = findViewById(R.id.alcohol)
        countryCodePicker = findViewById(R.id.country_code_picker)
        checkboxNoNutritionData = findViewById(R.id.checkbox_no_nutrition_data)
        quantity = findViewById(R.id.quantity)
        traces = findViewById(R.id.traces)
        link = findViewById(R.id.link)
        for100g100ml = findViewById(R.id.for100g_100ml)
        energy = findViewById(R.id.energy)
        fat = findViewById(R.id.fat)
        saturatedFat = findViewById(R.id.saturated_fat)
        carbohydrates = findViewById(R.id.carbohydrates)
        spinnerSaturatedfatUnit = findViewById(R.id.spinner_saturatedfat_unit)
        spinnerCarbohydratesUnit = findViewById(R.id.spinner_carbohydrates_unit)
        spinnerEnergyUnit = findViewById(R.id.spinner_energy_unit)
        spinnerServingUnit = findViewById(R.id.spinner_serving_unit)
        sugars = findViewById(R.id.sugars)
        fiber = findViewById(R.id.fiber)
        proteins = findViewById(R.id.proteins)
        salt = findViewById(R.id.salt)
        sodium = findViewById(R.id.sodium)
        spinnerSugarsUnit = findViewById(R.id.spinner_sugars_unit)
        spinnerFiberUnit = findViewById(R.id.spinner_fiber_unit)
        spinnerProteinsUnit = findViewById(R.id.spinner_proteins_unit)
        spinnerSaltUnit = findViewById(R.id.spinner_salt_unit)
        spinnerSodiumUnit = findViewById(R.id.spinner_sodium_unit)
        spinnerFatUnit = findViewById(R.id.spinner_fat_unit)
        perServing = findViewById(R.id.per_serving)

        // Registered after every view is bound. onClick tells the sources apart by identity, so
        // each view registered here needs a matching branch there.
        sectionProductDetailsTitle.setOnClickListener(this)
        sectionProductIngredientsTitle.setOnClickListener(this)
        sectionProductManufacturingTitle.setOnClickListener(this)
        sectionProductPurchasingTitle.setOnClickListener(this)
        btnAdd.setOnClickListener(this)
        btnAddImageFront.setOnClickListener(this)
        btnAddImageIngredients.setOnClickListener(this)
        btnAddImageNutritionFacts.setOnClickListener(this)
        language.setOnClickListener(this)
        btnEditImageFront.setOnClickListener(this)
        btnEditImageIngredients.setOnClickListener(this)
        btnEditImageNutritionFacts.setOnClickListener(this)
        btnExtractIngredients.setOnClickListener(this)
    }

    /**
     * Dispatches by comparing the clicked view with each field in turn. The first match runs, and
     * an unmatched view does nothing. Section titles toggle their card and focus the card's first
     * field.
     */
    override fun onClick(v: View?) {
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
            // Turns leftover typed text into chips before checkIfFilled reads chip values, so a
            // last entry typed without a trailing comma is still sent.
            chipifyAllUnterminatedTokens()
            checkIfFilled()
        } else if (v == btnAddImageFront) {
            if (btnAddImageFront.tag.toString() == "R.drawable.ic_add_a_photo_black_48dp") {
                cropRotateImage("", getString(R.string.set_img_front))
            } else {
                cropRotateImage("file://" + pathImageFrontDownoad, getString(R.string.set_img_front))
            }
            // Assigned before the crop result can arrive, so onActivityResult routes the returned
            // picture to the front slot; each image button and its edit button set their own slot
            // name the same way.
            quelleImage = "front"

        } else if (v == btnEditImageFront) {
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
            // Builds the dialog from R.array.languages_array. Entries for which getLocale returns
            // null are dropped, so finalLocalValues, not locales, lines up with the dialog
            // positions. valueidx is the index of languageCode in the full array, and it is 0 when
            // nothing matches.
            val locales = resources.getStringArray(R.array.languages_array)

            val displayNames = arrayOfNulls<String>(locales.size)
            val finalDisplayNames = ArrayList<String>()
            val finalLocalValues = ArrayList<String>()
            var valueidx = 0
            for (i in locales.indices) {
                if (locales[i] == languageCode) {
                    valueidx = i
                }

                getLocale(locales[i])?.let {
                    // Each name is written in its own language and capitalised, for example
                    // Locale("fr", "") yields "Français".
                    val displayName = StringUtils.capitalize(it.getDisplayName(it))
                    displayNames[i] = displayName
                    finalDisplayNames.add(displayName)
                    finalLocalValues.add(locales[i])
                }
            }

            // Single-choice dialog; choosing an entry calls onLanguageSelected with its position
            // in finalDisplayNames.
            MaterialDialog.Builder(this)
                    .title(R.string.preference_choose_language_dialog_title)
                    .items(finalDisplayNames)
                    .itemsCallbackSingleChoice(valueidx, { dialog, view, which, text ->
                        onLanguageSelected(finalLocalValues, dialog, view, which, text)
                    })
                    .positiveText(R.string.ok_button)
                    .show()

        } else if (v == btnAddANutrient) {
            // Lists R.array.nutrients_array. The tapped position becomes the nutrient index that
            // onNutrientSelected checks and addNutrientRow uses for the row.
            MaterialDialog.Builder(this)
                    .title(R.string.choose_nutrient)
                    .items(R.array.nutrients_array)
                    .itemsCallback { dialog, view, which, text -> onNutrientSelected(dialog, view, which, text) }
                    .show()

        } else if (v == btnExtractIngredients) {
            val textRecognizer = TextRecognizer.Builder(applicationContext).build()
            Log.i("cmgbvhkdbhgvjk", btnAddImageIngredients.tag.toString())

            // A picture counts as present once the tag has left the add-photo marker string; until
            // then only a toast asking for a picture is shown.
            if (btnAddImageIngredients.tag.toString() == "R.drawable.ic_add_a_photo_black_48dp") {
                Toast.makeText(this, "please take picture of the ingredients list, before trying to extract", Toast.LENGTH_LONG).show()
            } else {
                // Reads the bitmap back from the ImageView's drawable, so the text comes from
                // whatever picture is on screen, whether it was cropped locally or loaded from the
                // record.
                val bitmap = (btnAddImageIngredients.drawable as BitmapDrawable).bitmap
                val visionFrame = Frame.Builder().setBitmap(bitmap).build()
                val items = textRecognizer.detect(visionFrame)
                var extractedText = ""
                // Concatenates the recognised text blocks in the order of their SparseArray keys,
                // with no separator between blocks. The result replaces the ingredients text, and
                // setVisibility then toggles the ingredients card.
                for (i in 0 until items.size()) {
                    val item = items.get(items.keyAt(i))
                    extractedText += item.value
                }
                ingredientsList.setText(extractedText)
                setVisibility(sectionProductIngredientsCard, ingredientsList, sectionProductIngredientsTitle)
                ingredientsList.requestFocus()
                Log.i("cmgbvhkdbhgvjk", extractedText)

            }
        }
    }


    // Single-choice callback of the product language dialog
    private fun onLanguageSelected(
        finalLocalValues: ArrayList<String>,
        dialog: MaterialDialog?,
        view: View?,
        which: Int,
        text: CharSequence?
    ): Boolean {
        // Clears the name, then stores and shows the chosen code taken from finalLocalValues at
        // the dialog position. Returning true lets the dialog keep the choice.
        name.setText(null)
        setProductLanguage(finalLocalValues[which])
        return true
    }

    // List callback of the "add nutrient" dialog; adds a row only once per nutrient
    private fun onNutrientSelected(dialog: MaterialDialog?, view: View?, which: Int, text: CharSequence) {
        // A nutrient gets at most one row per screen. The index is recorded before the row is
        // built, and a repeat pick only shows a toast naming it, for example a second pick of
        // position 3 names nutrients[3].
        if (!addedNutrientIndexes.contains(which)) {
            addedNutrientIndexes.add(which)
            // New rows start empty with the first spinner entry, since isEditing is false.
            val editText = addNutrientRow(which, text, false, null, 0)
            allEditViews.add(editText)
            positions.add(which)
        } else {
            val nutrients = resources.getStringArray(R.array.nutrients_array)
            Toast.makeText(
                this,
                getString(R.string.nutrient_already_added, nutrients[which]),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Converts dp to whole pixels with rounding: at density 2.75, 10 dp gives 10 * 2.75 + 0.5 =
     * 28.0, so 28 px.
     */
    private fun dpsToPixel(dps: Int): Int {
        val scale = resources.displayMetrics.density
        return (dps * scale + 0.5f).toInt()
    }


    /**
     * Builds one extra nutrient row: a validating field wrapped in a TextInputLayout, next to a
     * unit spinner, appended to tableLayout. The field's id is the nutrient index, and its entry
     * name is the short name that getParams sends as nutriment_<name>. The field also becomes the
     * new end of the focus chain. With isEditing, the value and spinner position passed in are
     * applied.
     */
    private fun addNutrientRow(
        position: Int,
        hint: CharSequence,
        isEditing: Boolean,
        nutrientValue: String?,
        nutriment_unit_spinner_position: Int
    ): CustomValidatingEditTextView {
        val nutrient =
            AddProductNutritionFactsData.PARAMS_OTHER_NUTRIENTS[position]
        val context: Context = this
        val tableRow = TableRow(context)
        tableRow.setPadding(0, dpsToPixel(10), 0, 0)
        val editText = CustomValidatingEditTextView(context)
        editText.setBackgroundResource(R.drawable.bg_edittext_til)
        editText.setHint(hint)
        // The view id equals position, so the previous field's next-focus link below targets this
        // row by that index.
        editText.setId(position)

        val shortName = AddProductNutritionFactsData.getShortName(nutrient)
        editText.setEntryName(shortName)
        editText.setKeyListener(keyListener)
        // Links the previous end of the chain to this row and switches its IME action from done to
        // next; this row then takes the done action as the new end.
        lastEditText.setNextFocusDownId(editText.getId())
        lastEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT)
        lastEditText = editText
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE)
        editText.setSingleLine()
        editText.setGravity(Gravity.CENTER_VERTICAL)
        // Focus moves to each new row as it is built, so after a record load the last row added
        // holds focus.
        editText.requestFocus()
        // The field height comes from the custom_vaidator_height dimension, with a 10 dp top
        // margin in addition to the row's 10 dp top padding.
        var params = TableRow.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            resources.getDimension(R.dimen.custom_vaidator_height).toInt()
        )
        params.setMargins(0, dpsToPixel(10), 0, 0)
        editText.setLayoutParams(params)
        // When editing, nutrientValue is shown as passed. onPostExecute later overwrites it
        // through fillNutrition with the part before "xxx", unless the record is flagged as having
        // no nutrition data.
        if (isEditing) editText.setText(nutrientValue)
        val textInputLayout = TextInputLayout(context)
        textInputLayout.addView(editText)
        textInputLayout.setErrorTextAppearance(R.style.errorText)
        tableRow.addView(textInputLayout)
        val spinner = Spinner(context)
        val adapter = ArrayAdapter(
            context,
            android.R.layout.simple_spinner_item,
            resources.getStringArray(R.array.weight_all_units)
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.setBackgroundResource(R.drawable.spinner_weights_grey)
        spinner.adapter = adapter
        spinner.setPadding(dpsToPixel(1), 0, 0, 0)
        params = TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpsToPixel(35))
        params.setMargins(dpsToPixel(8), 0, dpsToPixel(8), dpsToPixel(6))
        spinner.setLayoutParams(params)
        tableRow.addView(spinner)
        // The field keeps references to its spinner and wrapper. getParams reads the selected unit
        // through attachedSpinner, and fillNutrition selects the loaded unit through it.
        editText.setAttachedSpinner(spinner)
        editText.setTextInputLayout(textInputLayout)
        // A pH row gets no visible unit: its spinner stays in the row but is invisible. A starch
        // row switches to the weights_array list and is remembered in starchEditText.
        if (Nutriments.PH == shortName) {
            spinner.visibility = View.INVISIBLE
        } else if (Nutriments.STARCH == shortName) {
            val starchUnitAdapter = ArrayAdapter(
                context,
                android.R.layout.simple_spinner_item,
                resources.getStringArray(R.array.weights_array)
            )
            starchUnitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinner.adapter = starchUnitAdapter
            starchEditText = editText
        }
        // The selection is applied after any adapter swap, so for starch it indexes the weights
        // list; onPostExecute passes 0 here.
        if (isEditing) {
            spinner.setSelection(nutriment_unit_spinner_position)
        }
        tableLayout.addView(tableRow)
        return editText
    }

    /**
     * Handles only crop-screen results. On success it stores the uri, shows the picture in the
     * slot named by quelleImage, tags the slot "autres", sets its send flag and reveals its edit
     * button. A crop error is only logged, and any other result code changes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == RESULT_OK) {
                resultUri = result.uri
                Log.d("result 1", resultUri.toString())

                when (quelleImage) {
                    "front" -> {
                        pathImageFrontDownoad = resultUri.path!!
                        Picasso.with(this).load(resultUri.toString()).into(btnAddImageFront)
                        btnAddImageFront.tag = "autres"

                        sendFrontImage = true
                        btnEditImageFront.visibility = View.VISIBLE
                    }
                    "ingredients" -> {
                        pathImageIngredientsDownoad = resultUri.path!!
                        Picasso.with(this).load(resultUri.toString()).into(btnAddImageIngredients)
                        bitmapToBeExtracted =
                            BitmapFactory.decodeStream(contentResolver.openInputStream(resultUri))
                        btnAddImageIngredients.tag = "autres"
                        sendIngredientsImage = true
                        btnEditImageIngredients.visibility = View.VISIBLE
                    }
                    "nutrition" -> {
                        pathImageNutritionDownoad = resultUri.path!!
                        Picasso.with(this).load(resultUri.toString())
                            .into(btnAddImageNutritionFacts)
                        btnAddImageNutritionFacts.tag = "autres"
                        sendNutritionImage = true
                        btnEditImageNutritionFacts.visibility = View.VISIBLE
                    }
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Log.d("result error", result.error.toString())
            }
        }
        // The superclass call runs for every request code, after the crop handling.
        super.onActivityResult(requestCode, resultCode, data)
    }


    /**
     * Toggles a section. A card that is gone or invisible becomes visible, focuses the given field
     * and shows an up arrow. A visible card becomes gone and shows a down arrow. Callers pass the
     * card's first field.
     */
    private fun setVisibility(
        cardView: CardView,
        editText: EditText,
        textView: TextView
    ) {
        if (cardView.visibility != View.VISIBLE) {
            cardView.visibility = View.VISIBLE
            editText.requestFocus()
            textView.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_keyboard_arrow_up_grey_24dp,
                0
            )
        } else {
            cardView.visibility = View.GONE
            textView.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_keyboard_arrow_down_grey_24dp,
                0
            )
        }
    }

    /**
     * Configures the ten chip views identically, so it must run after initViews has bound them.
     */
    private fun initializeChips() {
        for (nachoTextView in arrayOf(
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
            nachoTextView.addChipTerminator(',', 1)

            // Chipify any text left unchipped on validation.
            nachoTextView.setNachoValidator(ChipifyingNachoValidator())

            // We can edit values (delete), but not before all the chips are created.
            // So, user cannot edit while editing
            nachoTextView.enableEditChipOnTouch(false, true)
        }
    }

    /**
     * Method to properly set the language of the product and show it in the language field.
     *
     * @param languageCode Locale of the language.
     */
    private fun setProductLanguage(languageCode: String) {
        // Only updates state and the label. languageCode is what getParams sends as lang, and the
        // label reads the product_language string with the code appended directly after it.
        this.languageCode = languageCode
        language.setText(R.string.product_language)
        language.append(this.languageCode)
    }

    /**
     * Turns a code from languages_array into a Locale. "pt-BR" splits into language "pt" and
     * country "BR", and a code without "-" gets an empty country. Null returns the device default.
     * A code containing "+" needs at least three "+"-separated parts and uses the second as
     * language and the third as script. Before Lollipop it can return null when no installed
     * locale matches, and onClick then leaves that entry out.
     */
    private fun getLocale(locale: String?): Locale? {
        if (locale == null)
            return Locale.getDefault()
        val languageCode: String
        val countryCode: String
        val localeParts = locale.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        languageCode = localeParts[0]
        countryCode = if (localeParts.size == 2) {
            localeParts[1]
        } else
            ""

        var loc: Locale? = null
        if (locale.contains("+")) {
            // For serbian for instance, we have the modifier dialect + script + country
            val modifiers = locale.split("\\+".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val dialect = modifiers[1]
            val script = modifiers[2]
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // No Locale.Builder here, so search a matching one in the available locales
                val locTemp = java.util.Locale.getAvailableLocales()
                for (local in locTemp) {
                    // The last available locale whose three-letter language equals the dialect,
                    // with the same country and an empty variant, wins.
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
        // Reads the name first, then fills the request through getParams. Each image path is
        // passed only while its send flag is true, so a picture that was only downloaded from the
        // record is not sent back; otherwise "" goes in its place.
        productName = name.text.toString()
        val params = RequestParams()
        getParams(params)
        val foodUserClientUsage = FoodUserClientUsage()

        val frontPath = if (sendFrontImage) pathImageFrontDownoad else ""
        val ingredientsPath = if (sendIngredientsImage) pathImageIngredientsDownoad else ""
        val nutritionPath = if (sendNutritionImage) pathImageNutritionDownoad else ""

        // The callback receives a success flag from FoodUserClientUsage; on false nothing further
        // happens here.
        foodUserClientUsage.post(this, params, frontPath, ingredientsPath, nutritionPath, productHashMap["produit_code"]) { success ->
            if (success) {
                val delayMillis = 1000L // 1 second

                // After a one-second delay on the main looper, the history entry for this barcode
                // is deleted and TransitionClass is started with the same produit_code. This
                // activity is not finished here.
                Handler(Looper.getMainLooper()).postDelayed({
                    // Don't forget to delete this product of the history. It exists in the offline database
                    val db = MyHistoricDatabaseHandler(this)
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
     * Joins the chip values with commas, for example chips "Milk" and "Cocoa" give "Milk,Cocoa";
     * getParams then appends one more comma.
     */
    private fun getValues(nacho: NachoTextView): String {
        return StringUtils.join(nacho.chipValues, ",")
    }

    // Puts the form values that differ from the loaded product into the request parameters.
    private fun getParams(params: RequestParams) {
        // The barcode, language, image id and comment go into every request, whatever was edited.
        params.put("code", productHashMap["produit_code"])
        params.put("user_id", "YOUR_USER_ID")
        params.put("password", "YOUR_PASSWORD")
        params.put("lang", languageCode)
        params.put("imgid", "1")

        // A missing key reads as null, which differs from any text, so on a new product the name
        // is sent even when empty. After a load it is sent only when changed.
        if (productHashMap["produit_nom"] != name.text.toString())
            params.put("product_name", name.text.toString())
        params.put("comment", "added with the allergy Android app")

        // Each optional field is skipped when empty and sent only if its text differs from the
        // loaded value, so clearing a field sends nothing for it.
        if (quantity.text.isNotEmpty()) {
            if (productHashMap["produit_quantity"] != quantity.text.toString())
                params.put("quantity", quantity.text)
        }
        // Chip fields compare the view's text with the loaded string but send the joined chip
        // values plus a trailing comma, for example "BrandA,BrandB,".
        if (brand.text.isNotEmpty()) {
            if (productHashMap["produit_brand"] != brand.text.toString())
                params.put("brands", getValues(brand) + ",")
        }
        if (packaging.text.isNotEmpty()) {
            if (productHashMap["produit_packaging"] != packaging.text.toString())
                params.put("packaging", getValues(packaging) + ",")
        }
        if (categories.text.isNotEmpty()) {
            if (productHashMap["produit_categories"] != categories.text.toString())
                params.put("categories", getValues(categories) + ",")
        }
        if (label.text.isNotEmpty()) {
            if (productHashMap["produit_labels"] != label.text.toString())
                params.put("labels", getValues(label) + ",")
        }
        if (ingredientsList.text.isNotEmpty()) {
            if (productHashMap["produit_ingredients"] != ingredientsList.text.toString())
                params.put("ingredients_text", ingredientsList.text)
        }
        // traces is not chipified, so its raw text is sent as typed.
        if (traces.text.isNotEmpty()) {
            if (productHashMap["produit_traces"] != traces.text.toString())
                params.put("traces", traces.text.toString())
        }
        if (originOfIngredients.text.isNotEmpty()) {
            if (productHashMap["produit_origine_ingredients"] != originOfIngredients.text.toString())
                params.put("origins", getValues(originOfIngredients) + ",")
        }
        if (manufacturingPlace.text.isNotEmpty()) {
            if (productHashMap["produit_manufacturing_place"] != manufacturingPlace.text.toString())
                params.put("manufacturing_places", getValues(manufacturingPlace) + ",")
        }
        if (embCode.text.isNotEmpty()) {
            if (productHashMap["produit_emb_code"] != embCode.text.toString())
                params.put("emb_codes", getValues(embCode) + ",")
        }
        if (link.text.isNotEmpty()) {
            if (productHashMap["produit_link"] != link.text.toString())
                params.put("url", link.text)
        }
        if (countryWherePurchased.text.isNotEmpty()) {
            if (productHashMap["produit_purchased_place"] != countryWherePurchased.text.toString())
                params.put("purchase_places", getValues(countryWherePurchased) + ",")
        }
        if (stores.text.isNotEmpty()) {
            if (productHashMap["produit_store"] != stores.text.toString())
                params.put("stores", getValues(stores) + ",")
        }
        if (countriesWhereSold.text.isNotEmpty()) {
            if (productHashMap["produit_country_sold"] != countriesWhereSold.text.toString())
                params.put("countries", getValues(countriesWhereSold) + ",")
        }
        // The serving value and unit are concatenated without a space, so "30" and "g" give "30g".
        // onPostExecute stores the bare loaded value, so an unchanged number is skipped.
        if (servingSize.text!!.isNotEmpty()) {
            if (productHashMap["produit_serving_size"] != servingSize.text!!.toString()) {
                params.put("serving_size", servingSize.text.toString() + spinnerServingUnit.selectedItem)
            }
        }

        // With the checkbox on, only no_nutrition_data is added and every nutrient field is
        // ignored. Otherwise the basis is "100g" when for100g100ml is checked and "serving" in
        // every other case.
        if (checkboxNoNutritionData.isChecked) {
            params.put("no_nutrition_data", "true")
        } else {
            params.put("nutrition_data_per", if (for100g100ml.isChecked) "100g" else "serving")

            // Each fixed nutrient sends its value and selected unit together, and only when the
            // text differs from the bare value stored after loading. For example, loaded "1500"
            // edited to "1600" sends nutriment_energy=1600 plus the energy unit.
            if (energy.text!!.isNotEmpty()) {
                if (productHashMap["energy"] != energy.text!!.toString()) {
                    params.put("nutriment_energy", energy.text.toString())
                    params.put("nutriment_energy_unit", spinnerEnergyUnit.selectedItem)
                }
            }
            if (fat.text!!.isNotEmpty()) {
                if (productHashMap["fat"] != fat.text!!.toString()) {
                    params.put("nutriment_fat", fat.text)
                    params.put("nutriment_fat_unit", spinnerFatUnit.selectedItem)
                }
            }
            if (saturatedFat.text!!.isNotEmpty()) {
                if (productHashMap["saturated-fat"] != saturatedFat.text!!.toString()) {
                    params.put("nutriment_saturated-fat", saturatedFat.text)
                    params.put("nutriment_saturated-fat_unit", spinnerSaturatedfatUnit.selectedItem)
                }
            }
            if (carbohydrates.text!!.isNotEmpty()) {
                if (productHashMap["carbohydrates"] != carbohydrates.text!!.toString()) {
                    params.put("nutriment_carbohydrates", carbohydrates.text)
                    params.put("nutriment_carbohydrates_unit", spinnerCarbohydratesUnit.selectedItem)
                }
            }
            if (sugars.text!!.isNotEmpty()) {
                if (productHashMap["sugars"] != sugars.text!!.toString()) {
                    params.put("nutriment_sugars", sugars.text)
                    params.put("nutriment_sugars_unit", spinnerSugarsUnit.selectedItem)
                }
            }
            if (fiber.text!!.isNotEmpty()) {
                if (productHashMap["fiber"] != fiber.text!!.toString()) {
                    params.put("nutriment_fiber", fiber.text)
                    params.put("nutriment_fiber_unit", spinnerFiberUnit.selectedItem)
                }
            }
            if (proteins.text!!.isNotEmpty()) {
                if (productHashMap["proteins"] != proteins.text!!.toString()) {
                    params.put("nutriment_proteins", proteins.text)
                    params.put("nutriment_proteins_unit", spinnerProteinsUnit.selectedItem)
                }
            }
            if (salt.text!!.isNotEmpty()) {
                if (productHashMap["salt"] != salt.text!!.toString()) {
                    params.put("nutriment_salt", salt.text)
                    params.put("nutriment_salt_unit", spinnerSaltUnit.selectedItem)
                }
            }
            if (sodium.text!!.isNotEmpty()) {
                if (productHashMap["sodium"] != sodium.text!!.toString()) {
                    params.put("nutriment_sodium", sodium.text)
                    params.put("nutriment_sodium_unit", spinnerSodiumUnit.selectedItem)
                }
            }
            // Alcohol sends a value only, with no unit parameter.
            if (alcohol.text!!.isNotEmpty()) {
                if (productHashMap["alcohol"] != alcohol.text!!.toString()) {
                    params.put("nutriment_alcohol", alcohol.text)
                }
            }
            // Extra rows are looked up by their own text. onPostExecute stores each loaded row's
            // text under itself, so an untouched row finds a match and is skipped. A row whose
            // text is not already a key is sent with its row's unit.
            for (editText in allEditViews) {
                if (editText.text!!.isNotEmpty()) {
                    if (productHashMap[editText.text.toString()] != editText.text!!.toString()) {
                        params.put("nutriment_" + editText.entryName, editText.text)
                        params.put("nutriment_" + editText.entryName + "_unit", editText.attachedSpinner!!.selectedItem)
                    }
                }
            }
        }
    }

    /**
     * Converts text typed after the last chip into a chip in each listed view, so getValues sees
     * it.
     */
    private fun chipifyAllUnterminatedTokens() {
        val nachoTextViews = arrayOf(brand, packaging, categories, label, originOfIngredients, embCode, countryWherePurchased, stores, countriesWhereSold)
        for (nachoTextView in nachoTextViews) {
            nachoTextView.chipifyAllUnterminatedTokens()
        }

    }


    /**
     * The crop screen starts with a window covering the whole image (padding ratio 0). It refuses
     * results smaller than the two minimums, allows rotation in both directions but no flipping,
     * and shows title in its toolbar. The result comes back to this activity.
     */
    private fun cropRotateImage(srcImage: String, title: String) {
        // The crop button shows the check icon. The library returns the result with
        // CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, which is the code onActivityResult matches.
        CropImage.activity(Uri.parse(srcImage)).setCropMenuCropButtonIcon(R.drawable.ic_check_white_24dp).setMinCropResultSize(MIN_CROP_RESULT_WIDTH_ACCEPTED_BY_OFF, MIN_CROP_RESULT_HEIGHT_ACCEPTED_BY_OFF).setInitialCropWindowPaddingRatio(0f).setAllowFlipping(false).setAllowRotation(true).setAllowCounterRotation(true).setActivityTitle(title).start(this)


    }


    /**
     * Stateless helpers used by GetProduct. saveAndCrop does blocking network and file work and is
     * called from doInBackground.
     */
    companion object {
        /**
         * Downloads the picture at imagePath, decodes it and rewrites it as a JPEG at quality 100
         * named <imageName>.jpg in the JVM temp directory, overwriting any earlier file with that
         * name, then returns the file path. An IOException is printed; when it is thrown before
         * the file object exists, the result is "".
         */
        private fun saveAndCrop(imagePath: String, imageName: String): String {
            var myfile: File? = null
            try {
                val url = URL(imagePath)
                val connection = url.openConnection() as HttpURLConnection
                connection.doInput = true
                connection.connect()
                val inputStream = connection.inputStream
                // An answer that is no picture goes the way of a failed download (no file, "" returned).
                val bitmap = BitmapFactory.decodeStream(inputStream) ?: throw IOException("not a picture: $imagePath")

                val root = System.getProperty("java.io.tmpdir")
                myfile = File(root, "$imageName.jpg")
                val out = FileOutputStream(myfile)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                out.flush()
                out.close()

            } catch (e: IOException) {
                println(e)
            }

            // The elvis return gives "" when no file object was created.
            val imageURI = Uri.fromFile(myfile ?: return "")



            Log.d("imagesaved", imageURI.path!!)

            return imageURI.path!!
        }

        /**
         * Returns nutriment when it equals an entry of nutrients_array, else "". For example,
         * "Calcium" present in the array returns "Calcium". onPostExecute passes array entries,
         * and the result becomes the row hint.
         */
        private fun getNutriment(context: AddProductActivity, nutriment: String): String {
            var value = ""
            val nutriments = context.resources.getStringArray(R.array.nutrients_array)

            for (i in nutriments.indices) {
                if (nutriments[i] == nutriment) {
                    value = nutriments[i]
                }
            }

            return value

        }

        /**
         * Writes loaded values into the views pairwise by index, so both lists must have the same
         * order, and the string list must be at least as long as the view list. "1500xxxkJ" shows
         * 1500 with unit kJ selected, and "250" has no unit, so entry 0 is selected. A serving
         * size "1 bottle (330 ml)" becomes "1xxxbottlexxx(330xxxml)", which shows 1 and looks for
         * the unit "bottle".
         */
        private fun fillNutrition(mYNutritionListViews: ArrayList<CustomValidatingEditTextView>, mYNutritionListString: ArrayList<String>) {
            var value: String
            var unit: String

            for (i in mYNutritionListViews.indices) {
                // Each entry is stored as "<value>xxx<unit>"
                value = mYNutritionListString[i].split("xxx").dropLastWhile { it.isEmpty() }.toTypedArray()[0]

                if (mYNutritionListString[i].split("xxx").dropLastWhile { it.isEmpty() }.toTypedArray().size > 1) {
                    unit = mYNutritionListString[i].split("xxx").dropLastWhile { it.isEmpty() }.toTypedArray()[1]
                } else {
                    unit = " "
                }
                if (mYNutritionListViews[i].attachedSpinner != null) {

                    val spinner = mYNutritionListViews[i].attachedSpinner!!
                    val spinnerCount = spinner.adapter.count
                    // Find the spinner entry matching the stored unit, defaulting to the first one
                    var selection = 0
                    // Steps the spinner through every entry to compare its label with the unit.
                    // The last matching index wins, and with no match entry 0 is selected at the
                    // end.
                    for (j in 0 until spinnerCount) {
                        spinner.setSelection(j)
                        if (spinner.selectedItem == unit) {
                            selection = j
                        }
                    }
                    spinner.setSelection(selection)


                }
                mYNutritionListViews[i].setText(value)
            }

        }

        // Strips language prefixes such as "en:" or "fr:" from a tag
        private fun String.replaceLang(): String {
            // Each pattern is literal, since ":" has no regex meaning, and it matches anywhere in
            // the string, not only at the start. "en:" becomes a space while the others vanish, so
            // "en:snacks,fr:biscuits" gives " snacks,biscuits".
            var mot = this
            val enPrefix = Regex("en:")
            mot = enPrefix.replace(mot, " ")

            val frPrefix = Regex("fr:")
            mot = frPrefix.replace(mot, "")

            val dePrefix = Regex("de:")
            mot = dePrefix.replace(mot, "")
            val esPrefix = Regex("es:")
            mot = esPrefix.replace(mot, "")
            val frPrefixAgain = Regex("fr:")
            mot = frPrefixAgain.replace(mot, "")

            val itPrefix = Regex("it:")
            mot = itPrefix.replace(mot, "")

            val ptPrefix = Regex("pt:")
            mot = ptPrefix.replace(mot, "")

            return mot
        }

        /**
         * Deletes every "null" substring, splits on commas and drops trailing empty parts.
         * "Snacks,Biscuits,null" gives ["Snacks", "Biscuits"], while "a,,b" keeps an empty middle
         * entry. s must not be null, or the !! throws.
         */
        private fun splitTo(s: String?): ArrayList<String> {

            val values = s!!.replace("null", "").split(",").dropLastWhile { it.isEmpty() }.toTypedArray()
            val myListe = ArrayList<String>()

            var j = 0
            while (j < values.size) {

                myListe.add(values[j])
                j++
            }

            return myListe
        }


        // Downloads a product's JSON from the given URL and fills the activity's product map and nutrition lists
        // Fills the form from the loaded product and its nutrition data.
        private class GetProduct(private var myActivity: AddProductActivity) : CoroutinesAsyncTask<String, String, String>(){

            /**
             * The product object of the response; lateinit and read only inside doInBackground
             * after status 1.
             */
            private lateinit var jsonProduit: JSONObject

            /**
             * Views and "<value>xxx<unit>" strings are appended in lockstep, so index i of one
             * belongs to index i of the other. doInBackground adds the fixed fields and
             * onPostExecute adds the extra rows, before fillNutrition pairs them.
             */
            private var mYNutritionListViews = ArrayList<CustomValidatingEditTextView>()
            private var mYNutritionList = ArrayList<String>()


            /**
             * Hides the form behind the loading text before the request starts; onPostExecute
             * reverses this.
             */
            override fun onPreExecute() {
                myActivity.progressbarText.text = myActivity.getString(R.string.loading)
                myActivity.progressbarLayout.visibility = View.VISIBLE
                myActivity.scrollView.visibility=View.GONE
            }

            /**
             * Always returns null. The result is delivered only through side effects on myActivity
             * and on its own two nutrition lists. Keys that are present are copied
             * into the product map, absent text fields become "", and nutrients are appended to
             * the lists in a fixed order.
             */
            override fun doInBackground(vararg params: String): String? {

                var connection: HttpURLConnection? = null
                var reader: BufferedReader? = null
                // A MalformedURLException, IOException or JSONException jumps to the catch
                // clauses, which only print it. Keys copied before the failure stay in the map,
                // and later ones are never set. For example, a fat_value without fat_unit makes
                // getString throw and stops every later field.
                try {
                    // params[0] is the product URL built in onCreate; execute without an argument
                    // makes this index throw outside the catch clauses.
                    val url = URL(params[0])
                    connection = url.openConnection() as HttpURLConnection
                    connection.connect()


                    val stream: InputStream = connection.inputStream

                    // The body is decoded as UTF-8 whatever the response headers say, then read
                    // line by line with "\n" restored after each line.
                    reader = BufferedReader(InputStreamReader(stream, Charsets.UTF_8))

                    val buffer = StringBuilder()
                    for (line in reader.lineSequence()) {
                        buffer.append(line)
                        buffer.append("\n")
                    }

                    val jObjresponse = JSONObject(buffer.toString())

                    // getInt throws JSONException when status is missing. Any value other than 1
                    // leaves the map holding only produit_code.
                    val status = jObjresponse.getInt("status")
                    if (status == 1) {
                        myActivity.productFound = true


                        jsonProduit = jObjresponse.getJSONObject("product")
                        // The language is applied here from the record, and again from
                        // produit_langage in onPostExecute.
                        if (jsonProduit.has("lang")) {
                            myActivity.setProductLanguage(jsonProduit.getString("lang"))
                        }
                        // For each of the three pictures, the remote url is kept in the map for
                        // display, the picture is downloaded to a temp file as the local path, and
                        // the send flag is cleared so an unchanged picture is not uploaded.
                        if (jsonProduit.has("image_url")) {
                            myActivity.productHashMap["produit_image_path"] = jsonProduit.getString("image_url")
                            //get it and crop it
                            myActivity.pathImageFrontDownoad =
                                saveAndCrop(myActivity.productHashMap["produit_image_path"]!!, "imgfront")
                            myActivity.sendFrontImage = false
                        } else {
                            myActivity.productHashMap["produit_image_path"] = ""
                        }
                        // Text fields missing from the record are stored as "", so getParams
                        // compares against "" rather than null; after a load an empty name is
                        // therefore not sent.
                        if (jsonProduit.has("product_name")) {
                            myActivity.productHashMap["produit_nom"] = jsonProduit.getString("product_name")
                        } else {
                            myActivity.productHashMap["produit_nom"] = ""
                        }
                        // produit_langage stays absent when the record has no lang, and
                        // onPostExecute then skips setProductLanguage.
                        if (jsonProduit.has("lang")) {
                            myActivity.productHashMap["produit_langage"] = jsonProduit.getString("lang")
                        }
                        if (jsonProduit.has("quantity")) {
                            myActivity.productHashMap["produit_quantity"] = jsonProduit.getString("quantity")
                        } else {
                            myActivity.productHashMap["produit_quantity"] = ""
                        }
                        if (jsonProduit.has("brands")) {
                            myActivity.productHashMap["produit_brand"] = jsonProduit.getString("brands")
                        } else {
                            myActivity.productHashMap["produit_brand"] = ""
                        }
                        // Labels, categories and packaging pass through replaceLang before
                        // storage; the other tag fields keep any language prefixes.
                        if (jsonProduit.has("labels")) {
                            myActivity.productHashMap["produit_labels"] =
                                jsonProduit.getString("labels").replaceLang()
                        } else {
                            myActivity.productHashMap["produit_labels"] = ""
                        }
                        if (jsonProduit.has("categories")) {
                            myActivity.productHashMap["produit_categories"] =
                                jsonProduit.getString("categories").replaceLang()
                        } else {
                            myActivity.productHashMap["produit_categories"] = ""
                        }
                        if (jsonProduit.has("packaging")) {
                            myActivity.productHashMap["produit_packaging"] =
                                jsonProduit.getString("packaging").replaceLang()
                        } else {
                            myActivity.productHashMap["produit_packaging"] = ""
                        }
                        if (jsonProduit.has("image_ingredients_url")) {
                            myActivity.productHashMap["produit_image_ingredients_path"] =
                                jsonProduit.getString("image_ingredients_url")

                            //get it and crop it
                            myActivity.pathImageIngredientsDownoad =
                                saveAndCrop(myActivity.productHashMap["produit_image_ingredients_path"]!!, "imgingredients")
                            myActivity.sendIngredientsImage = false
                        } else {
                            myActivity.productHashMap["produit_image_ingredients_path"] = ""
                        }
                        if (jsonProduit.has("ingredients_text")) {
                            myActivity.productHashMap["produit_ingredients"] =
                                jsonProduit.getString("ingredients_text")
                        } else {
                            myActivity.productHashMap["produit_ingredients"] = ""
                        }
                        if (jsonProduit.has("traces")) {
                            myActivity.productHashMap["produit_traces"] =
                                jsonProduit.getString("traces")
                        } else {
                            myActivity.productHashMap["produit_traces"] = ""
                        }
                        if (jsonProduit.has("origins")) {
                            myActivity.productHashMap["produit_origine_ingredients"] =
                                jsonProduit.getString("origins")
                        } else {
                            myActivity.productHashMap["produit_origine_ingredients"] = ""
                        }
                        if (jsonProduit.has("manufacturing_places")) {
                            myActivity.productHashMap["produit_manufacturing_place"] =
                                jsonProduit.getString("manufacturing_places")
                        } else {
                            myActivity.productHashMap["produit_manufacturing_place"] = ""
                        }
                        if (jsonProduit.has("emb_codes")) {
                            myActivity.productHashMap["produit_emb_code"] = jsonProduit.getString("emb_codes")
                        } else {
                            myActivity.productHashMap["produit_emb_code"] = ""
                        }
                        if (jsonProduit.has("link")) {
                            myActivity.productHashMap["produit_link"] = jsonProduit.getString("link")
                        } else {
                            myActivity.productHashMap["produit_link"] = ""
                        }
                        if (jsonProduit.has("purchase_places")) {
                            myActivity.productHashMap["produit_purchased_place"] =
                                jsonProduit.getString("purchase_places")
                        } else {
                            myActivity.productHashMap["produit_purchased_place"] = ""
                        }
                        if (jsonProduit.has("stores")) {
                            myActivity.productHashMap["produit_store"] = jsonProduit.getString("stores")
                        } else {
                            myActivity.productHashMap["produit_store"] = ""
                        }
                        if (jsonProduit.has("countries")) {
                            myActivity.productHashMap["produit_country_sold"] =
                                jsonProduit.getString("countries")
                        } else {
                            myActivity.productHashMap["produit_country_sold"] = ""
                        }
                        // Stored as received; onPostExecute treats only the exact string "on" as
                        // no nutrition data.
                        if (jsonProduit.has("no_nutrition_data")) {
                            myActivity.productHashMap["produit_no_nutrition_data"] =
                                jsonProduit.getString("no_nutrition_data")
                        } else {
                            myActivity.productHashMap["produit_no_nutrition_data"] = ""
                        }
                        if (jsonProduit.has("image_nutrition_url")) {
                            myActivity.productHashMap["produit_image_nutrition_path"] =
                                jsonProduit.getString("image_nutrition_url")
                            //get it and crop it
                            myActivity.pathImageNutritionDownoad =
                                saveAndCrop(myActivity.productHashMap["produit_image_nutrition_path"]!!, "imgnutrition")
                            myActivity.sendNutritionImage = false
                        } else {
                            myActivity.productHashMap["produit_image_nutrition_path"] = ""
                        }
                        if (jsonProduit.has("nutrition_data_per")) {
                            myActivity.productHashMap["produit_nutrition_data_per"] =
                                jsonProduit.getString("nutrition_data_per")
                        } else {
                            myActivity.productHashMap["produit_nutrition_data_per"] = ""
                        }
                        // Spaces become "xxx" so fillNutrition can split the value from the unit,
                        // for example "30 g" is stored as "30xxxg".
                        if (jsonProduit.has("serving_size")) {
                            myActivity.productHashMap["produit_serving_size"] =
                                jsonProduit.getString("serving_size").replace(" ", "xxx")
                            // servingSize is queued first, so when present it is index 0 of both
                            // nutrition lists.
                            mYNutritionListViews.add(myActivity.servingSize)
                            mYNutritionList.add(
                                myActivity.productHashMap["produit_serving_size"]!!
                            )
                        } else {
                            myActivity.productHashMap["produit_serving_size"] = ""
                        }
                        // Each fixed nutrient present is stored as "<value>xxx<unit>" and queued
                        // with its view, in the order energy, fat, saturated fat, carbohydrates,
                        // sugars, fiber, proteins, salt, sodium, alcohol.
                        if (jsonProduit.has("nutriments")) {
                            val jsonNutriment = jsonProduit.getJSONObject("nutriments")
                            // For example, energy_value "1500" and energy_unit "kJ" are stored as
                            // "1500xxxkJ" under the key "energy", which getParams later compares
                            // with.
                            if (jsonNutriment.has("energy_value")) {
                                myActivity.productHashMap["energy"] =
                                    jsonNutriment.getString("energy_value") + "xxx" + jsonNutriment.getString(
                                        "energy_unit"
                                    )
                                mYNutritionListViews.add(myActivity.energy)
                                mYNutritionList.add(myActivity.productHashMap["energy"]!!)
                            }
                            if (jsonNutriment.has("fat_value")) {
                                myActivity.productHashMap["fat"] =
                                    jsonNutriment.getString("fat_value") + "xxx" + jsonNutriment.getString(
                                        "fat_unit"
                                    )
                                mYNutritionListViews.add(myActivity.fat)
                                mYNutritionList.add(
                                    myActivity.productHashMap["fat"]!!
                                )
                            }
                            if (jsonNutriment.has("saturated-fat_value")) {
                                myActivity.productHashMap["saturated-fat"] =
                                    jsonNutriment.getString("saturated-fat_value") + "xxx" + jsonNutriment.getString(
                                        "saturated-fat_unit"
                                    )
                                mYNutritionListViews.add(myActivity.saturatedFat)
                                mYNutritionList.add(
                                    myActivity.productHashMap["saturated-fat"]!!
                                )
                            }
                            if (jsonNutriment.has("carbohydrates_value")) {
                                myActivity.productHashMap["carbohydrates"] =
                                    jsonNutriment.getString("carbohydrates_value") + "xxx" + jsonNutriment.getString(
                                        "carbohydrates_unit"
                                    )
                                mYNutritionListViews.add(myActivity.carbohydrates)
                                mYNutritionList.add(myActivity.productHashMap["carbohydrates"]!!)
                            }
                            if (jsonNutriment.has("sugars_value")) {
                                myActivity.productHashMap["sugars"] =
                                    jsonNutriment.getString("sugars_value") + "xxx" + jsonNutriment.getString(
                                        "sugars_unit"
                                    )
                                mYNutritionListViews.add(myActivity.sugars)
                                mYNutritionList.add(myActivity.productHashMap["sugars"]!!)
                            }
                            if (jsonNutriment.has("fiber_value")) {
                                myActivity.productHashMap["fiber"] =
                                    jsonNutriment.getString("fiber_value") + "xxx" + jsonNutriment.getString(
                                        "fiber_unit"
                                    )
                                mYNutritionListViews.add(myActivity.fiber)
                                mYNutritionList.add(myActivity.productHashMap["fiber"]!!)
                            }
                            if (jsonNutriment.has("proteins_value")) {
                                myActivity.productHashMap["proteins"] =
                                    jsonNutriment.getString("proteins_value") + "xxx" + jsonNutriment.getString(
                                        "proteins_unit"
                                    )
                                mYNutritionListViews.add(myActivity.proteins)
                                mYNutritionList.add(myActivity.productHashMap["proteins"]!!)
                            }
                            if (jsonNutriment.has("salt_value")) {
                                myActivity.productHashMap["salt"] =
                                    jsonNutriment.getString("salt_value") + "xxx" + jsonNutriment.getString(
                                        "salt_unit"
                                    )
                                mYNutritionListViews.add(myActivity.salt)
                                mYNutritionList.add(myActivity.productHashMap["salt"]!!)
                            }
                            if (jsonNutriment.has("sodium_value")) {
                                myActivity.productHashMap["sodium"] =
                                    jsonNutriment.getString("sodium_value") + "xxx" + jsonNutriment.getString(
                                        "sodium_unit"
                                    )
                                mYNutritionListViews.add(myActivity.sodium)
                                mYNutritionList.add(myActivity.productHashMap["sodium"]!!)
                            }
                            // Alcohol also reads alcohol_unit, though getParams sends no unit
                            // parameter for alcohol.
                            if (jsonNutriment.has("alcohol_value")) {
                                myActivity.productHashMap["alcohol"] =
                                    jsonNutriment.getString("alcohol_value") + "xxx" + jsonNutriment.getString(
                                        "alcohol_unit"
                                    )
                                mYNutritionListViews.add(myActivity.alcohol)
                                mYNutritionList.add(myActivity.productHashMap["alcohol"]!!)
                            }

                            //Nutrition for later
                            myActivity.nutrutionsToAddLater = HashMap<String, String>()
                            // The extra nutrients follow one pattern: a present _value is joined
                            // with its _unit by "xxx" under the lowercase hyphenated name that
                            // onPostExecute derives from nutrients_array.
                            if (jsonNutriment.has("alpha-linolenic-acid_value")) {
                                myActivity.nutrutionsToAddLater!!["alpha-linolenic-acid"] =
                                    jsonNutriment.getString("alpha-linolenic-acid_value") + "xxx" + jsonNutriment.getString(
                                        "alpha-linolenic-acid_unit"
                                    )
                            }
                            if (jsonNutriment.has("arachidic-acid_value")) {
                                myActivity.nutrutionsToAddLater!!["arachidic-acid"] =
                                    jsonNutriment.getString("arachidic-acid_value") + "xxx" + jsonNutriment.getString(
                                        "arachidic-acid_unit"
                                    )
                            }
                            if (jsonNutriment.has("arachidonic-acid_value")) {
                                myActivity.nutrutionsToAddLater!!["arachidonic-acid"] =
                                    jsonNutriment.getString("arachidonic-acid_value") + "xxx" + jsonNutriment.getString(
                                        "arachidonic-acid_unit"
                                    )
                            }
                            if (jsonNutriment.has("behenic-acid_value")) {
                                myActivity.nutrutionsToAddLater!!["behenic-acid"] =
                                    jsonNutriment.getString("behenic-acid_value") + "xxx" + jsonNutriment.getString(
                                        "behenic-acid_unit"
                                    )
                            }
                            if (jsonNutriment.has("bicarbonate_value")) {
                                myActivity.nutrutionsToAddLater!!["bicarbonate"] =
                                    jsonNutriment.getString("bicarbonate_value") + "xxx" + jsonNutriment.getString(
                                        "bicarbonate_unit"
                                    )
                            }
                            if (jsonNutriment.has("biotin_value")) {
                                myActivity.nutrutionsToAddLater!!["biotin"] =
                                    jsonNutriment.getString("biotin_value") + "xxx" + jsonNutriment.getString(
                                        "biotin_unit"
                                    )
                            }
                            if (jsonNutriment.has("butyric-acid_value")) {
                                myActivity.nutrutionsToAddLater!!["butyric-acid"] =
                                    jsonNutriment.getString("butyric-acid_value") + "xxx" + jsonNutriment.getString(
                                        "butyric-acid_unit"
                                    )
                            }
                            if (jsonNutriment.has("caffeine_value")) {
                                myActivity.nutrutionsToAddLater!!["caffeine"] =
                                    jsonNutriment.getString("caffeine_value") + "xxx" + jsonNutriment.getString(
                                        "caffeine_unit"
                                    )
                            }
                            if (jsonNutriment.has("calcium_value")) {
                                myActivity.nutrutionsToAddLater!!["calcium"] =
                                    jsonNutriment.getString("calcium_value") + "xxx" + jsonNutriment.getString(
                                        "calcium_unit"
                                    )
                            }
                            if (jsonNutriment.has("capric-acid_value")) {
                                myActivity.nutrutionsToAddLater!!["capric-acid"] =
                                    jsonNutriment.getString("capric-acid_value") + "xxx" + jsonNutriment.getString(
                                        "capric-acid_unit"
                                    )
                            }
                            if (jsonNutriment.has("caproic-acid_value")) {
                                myActivity.nutrutionsToAddLater!!["caproic-acid"] =
                                    jsonNutriment.getString("caproic-acid_value") + "xxx" + jsonNutriment.getString(
                                        "caproic-acid_unit"
                                    )
                            }
                            if (jsonNutriment.has("caprylic-acid_value")) {
                                myActivity.nutrutionsToAddLater!!["caprylic-acid"] =
                                    jsonNutriment.getString("caprylic-acid_value") + "xxx" + jsonNutriment.getString(
                                        "caprylic-acid_unit"
                                    )
                            }
                            if (jsonNutriment.has("casein_value")) {
                                myActivity.nutrutionsToAddLater!!["casein"] =
                                    jsonNutriment.getString("casein_value") + "xxx" + jsonNutriment.getString(
                                        "casein_unit"
                                    )
                            }
                            if (jsonNutriment.has("cerotic-acid_value")) {
                                myActivity.nutrutionsToAddLater!!["cerotic-acid"] =
                                    jsonNutriment.getString("cerotic-acid_value") + "xxx" + jsonNutriment.getString(
                                        "cerotic-acid_unit"
                                    )
                            }
                            if (jsonNutriment.has("chloride_value")) {
                                myActivity.nutrutionsToAddLater!!["chloride"] =
                                    jsonNutriment.getString("chloride_value") + "xxx" + jsonNutriment.getString(
                                        "chloride_unit"
                                    )
                            }
                            if (jsonNutriment.has("cholesterol_value")) {
                                myActivity.nutrutionsToAddLater!!["cholesterol"] =
                                    jsonNutriment.getString("cholesterol_value") + "xxx" + jsonNutriment.getString(
                                        "cholesterol_unit"
                                    )
                            }
                            if (jsonNutriment.has("chromium_value")) {
                                myActivity.nutrutionsToAddLater!!["chromium"] =
                                    jsonNutriment.getString("chromium_value") + "xxx" + jsonNutriment.getString(
                                        "chromium_unit"
                                    )
                            }
                            // The record keys are read with a capital C, while the stored key is
                            // lowercase "copper".
                            if (jsonNutriment.has("Copper_value")) {
                                myActivity.nutrutionsToAddLater!!["copper"] =
                                    jsonNutriment.getString("Copper_value") + "xxx" + jsonNutriment.getString(
                                        "Copper_unit"
                                    )
                            }
                            if (jsonNutriment.has("dihomo-gamma-linolenic-acid_value")) {
                                myActivity.nutrutionsToAddLater!!["dihomo-gamma-linolenic-acid"] =
                                    jsonNutriment.getString("dihomo-gamma-linolenic-acid_value") + "xxx" + jsonNutriment.getString(
                                        "dihomo-gamma-linolenic-acid_unit"
                                    )
                            }
                            if (jsonNutriment.has("docosahexaenoic-acid_value")) {
                                myActivity.nutrutionsToAddLater!!["docosahexaenoic-acid"] =
                                    jsonNutriment.getString("docosahexaenoic-acid_value") + "xxx" + jsonNutriment.getString(
                                        "docosahexaenoic-acid_unit"
                                    )
                            }
                            if (jsonNutriment.has("eicosapentaenoic-acid_value")) {
                                myActivity.nutrutionsToAddLater!!["eicosapentaenoic-acid"] =
                                    jsonNutriment.getString("eicosapentaenoic-acid_value") + "xxx" + jsonNutriment.getString(
                                        "eicosapentaenoic-acid_unit"
                                    )
                            }
                            if (jsonNutriment.has("elaidic-acid_value")) {
                                myActivity.nutrutionsToAddLater!!["elaidic-acid"] =
                                    jsonNutriment.getString("elaidic-acid_value") + "xxx" + jsonNutriment.getString(
                                        "elaidic-acid_unit"
                                    )
                            }
                            if (jsonNutriment.has("erucic-acid_value")) {
                                myActivity.nutrutionsToAddLater!!["erucic-acid"] =
                                    jsonNutriment.getString("erucic-acid_value") + "xxx" + jsonNutriment.getString(
                                        "erucic-acid_unit"
                                    )
                            }
                            if (jsonNutriment.has("fluoride_value")) {
                                myActivity.nutrutionsToAddLater!!["fluoride"] =
                                    jsonNutriment.getString("fluoride_value") + "xxx" + jsonNutriment.getString(
                                        "fluoride_unit"
                                    )
                            }
                            if (jsonNutriment.has("fructose_value")) {
                                myActivity.nutrutionsToAddLater!!["fructose"] =
                                    jsonNutriment.getString("fructose_value") + "xxx" + jsonNutriment.getString(
                                        "fructose_unit"
                                    )
                            }
                            if (jsonNutriment.has("gamma-linolenic-acid_value")) {
                                myActivity.nutrutionsToAddLater!!["gamma-linolenic-acid"] =
                                    jsonNutriment.getString("gamma-linolenic-acid_value") + "xxx" + jsonNutriment.getString(
                                        "gamma-linolenic-acid_unit"
                                    )
                            }
                            if (jsonNutriment.has("glucose_value")) {
                                myActivity.nutrutionsToAddLater!!["glucose"] =
                                    jsonNutriment.getString("glucose_value") + "xxx" + jsonNutriment.getString(
                                        "glucose_unit"
                                    )
                            }
                            if (jsonNutriment.has("gondoic-acid_value")) {
                                myActivity.nutrutionsToAddLater!!["gondoic-acid"] =
                                    jsonNutriment.getString("gondoic-acid_value") + "xxx" + jsonNutriment.getString(
                                        "gondoic-acid_unit"
                                    )
                            }
                            if (jsonNutriment.has("iodine_value")) {
                                myActivity.nutrutionsToAddLater!!["iodine"] =
                                    jsonNutriment.getString("iodine_value") + "xxx" + jsonNutriment.getString(
                                        "iodine_unit"
                                    )
                            }
                            if (jsonNutriment.has("iron_value")) {
                                myActivity.nutrutionsToAddLater!!["iron"] =
                                    jsonNutriment.getString("iron_value") + "xxx" + jsonNutriment.getString(
                                        "iron_unit"
                                    )
                            }
                            if (jsonNutriment.has("lactose_value")) {
                                myActivity.nutrutionsToAddLater!!["lactose"] =
                                    jsonNutriment.getString("lactose_value") + "xxx" + jsonNutriment.getString(
                                        "lactose_unit"
                                    )
                            }
                            if (jsonNutriment.has("lauric-acid_value")) {
                                myActivity.nutrutionsToAddLater!!["lauric-acid"] =
                                    jsonNutriment.getString("lauric-acid_value") + "xxx" + jsonNutriment.getString(
                                        "lauric-acid_unit"
                                    )
                            }
                            if (jsonNutriment.has("lignoceric-acid_value")) {
                                myActivity.nutrutionsToAddLater!!["lignoceric-acid"] =
                                    jsonNutriment.getString("lignoceric-acid_value") + "xxx" + jsonNutriment.getString(
                                        "lignoceric-acid_unit"
                                    )
                            }
                            if (jsonNutriment.has("linoleic-acid_value")) {
                                myActivity.nutrutionsToAddLater!!["linoleic-acid"] =
                                    jsonNutriment.getString("linoleic-acid_value") + "xxx" + jsonNutriment.getString(
                                        "linoleic-acid_unit"
                                    )
                            }
                            if (jsonNutriment.has("magnesium_value")) {
                                myActivity.nutrutionsToAddLater!!["magnesium"] =
                                    jsonNutriment.getString("magnesium_value") + "xxx" + jsonNutriment.getString(
                                        "magnesium_unit"
                                    )
                            }
                            if (jsonNutriment.has("maltodextrins_value")) {
                                myActivity.nutrutionsToAddLater!!["maltodextrins"] =
                                    jsonNutriment.getString("maltodextrins_value") + "xxx" + jsonNutriment.getString(
                                        "maltodextrins_unit"
                                    )
                            }
                            if (jsonNutriment.has("maltose_value")) {
                                myActivity.nutrutionsToAddLater!!["maltose"] =
                                    jsonNutriment.getString("maltose_value") + "xxx" + jsonNutriment.getString(
                                        "maltose_unit"
                                    )
                            }
                            if (jsonNutriment.has("manganese_value")) {
                                myActivity.nutrutionsToAddLater!!["manganese"] =
                                    jsonNutriment.getString("manganese_value") + "xxx" + jsonNutriment.getString(
                                        "manganese_unit"
                                    )
                            }
                            if (jsonNutriment.has("mead-acid_value")) {
                                myActivity.nutrutionsToAddLater!!["mead-acid"] =
                                    jsonNutriment.getString("mead-acid_value") + "xxx" + jsonNutriment.getString(
                                        "mead-acid_unit"
                                    )
                            }
                            if (jsonNutriment.has("melissic-acid_value")) {
                                myActivity.nutrutionsToAddLater!!["melissic-acid"] =
                                    jsonNutriment.getString("melissic-acid_value") + "xxx" + jsonNutriment.getString(
                                        "melissic-acid_unit"
                                    )
                            }
                            if (jsonNutriment.has("molybdenum_value")) {
                                myActivity.nutrutionsToAddLater!!["molybdenum"] =
                                    jsonNutriment.getString("molybdenum_value") + "xxx" + jsonNutriment.getString(
                                        "molybdenum_unit"
                                    )
                            }
                            if (jsonNutriment.has("monounsaturated-fat_value")) {
                                myActivity.nutrutionsToAddLater!!["monounsaturated-fat"] =
                                    jsonNutriment.getString("monounsaturated-fat_value") + "xxx" + jsonNutriment.getString(
                                        "monounsaturated-fat_unit"
                                    )
                            }
                            if (jsonNutriment.has("montanic-acid_value")) {
                                myActivity.nutrutionsToAddLater!!["montanic-acid"] =
                                    jsonNutriment.getString("montanic-acid_value") + "xxx" + jsonNutriment.getString(
                                        "montanic-acid_unit"
                                    )
                            }
                            if (jsonNutriment.has("myristic-acid_value")) {
                                myActivity.nutrutionsToAddLater!!["myristic-acid"] =
                                    jsonNutriment.getString("myristic-acid_value") + "xxx" + jsonNutriment.getString(
                                        "myristic-acid_unit"
                                    )
                            }
                            if (jsonNutriment.has("nervonic-acid_value")) {
                                myActivity.nutrutionsToAddLater!!["nervonic-acid"] =
                                    jsonNutriment.getString("nervonic-acid_value") + "xxx" + jsonNutriment.getString(
                                        "nervonic-acid_unit"
                                    )
                            }
                            if (jsonNutriment.has("nucleotides_value")) {
                                myActivity.nutrutionsToAddLater!!["nucleotides"] =
                                    jsonNutriment.getString("nucleotides_value") + "xxx" + jsonNutriment.getString(
                                        "nucleotides_unit"
                                    )
                            }
                            if (jsonNutriment.has("oleic-acid_value")) {
                                myActivity.nutrutionsToAddLater!!["oleic-acid"] =
                                    jsonNutriment.getString("oleic-acid_value") + "xxx" + jsonNutriment.getString(
                                        "oleic-acid_unit"
                                    )
                            }
                            if (jsonNutriment.has("omega-3-fat_value")) {
                                myActivity.nutrutionsToAddLater!!["omega-3-fat"] =
                                    jsonNutriment.getString("omega-3-fat_value") + "xxx" + jsonNutriment.getString(
                                        "omega-3-fat_unit"
                                    )
                            }
                            if (jsonNutriment.has("omega-6-fat_value")) {
                                myActivity.nutrutionsToAddLater!!["omega-6-fat"] =
                                    jsonNutriment.getString("omega-6-fat_value") + "xxx" + jsonNutriment.getString(
                                        "omega-6-fat_unit"
                                    )
                            }
                            if (jsonNutriment.has("omega-9-fat_value")) {
                                myActivity.nutrutionsToAddLater!!["omega-9-fat"] =
                                    jsonNutriment.getString("omega-9-fat_value") + "xxx" + jsonNutriment.getString(
                                        "omega-9-fat_unit"
                                    )
                            }
                            if (jsonNutriment.has("palmitic-acid_value")) {
                                myActivity.nutrutionsToAddLater!!["palmitic-acid"] =
                                    jsonNutriment.getString("palmitic-acid_value") + "xxx" + jsonNutriment.getString(
                                        "palmitic-acid_unit"
                                    )
                            }
                            if (jsonNutriment.has("pantothenic-acid_value")) {
                                myActivity.nutrutionsToAddLater!!["pantothenic-acid"] =
                                    jsonNutriment.getString("pantothenic-acid_value") + "xxx" + jsonNutriment.getString(
                                        "pantothenic-acid_unit"
                                    )
                            }
                            // Stored like the others, unit included; addNutrientRow hides the unit
                            // spinner when a row's short name equals Nutriments.PH.
                            if (jsonNutriment.has("ph_value")) {
                                myActivity.nutrutionsToAddLater!!["ph"] =
                                    jsonNutriment.getString("ph_value") + "xxx" + jsonNutriment.getString(
                                        "ph_unit"
                                    )
                            }
                            if (jsonNutriment.has("phosphorus_value")) {
                                myActivity.nutrutionsToAddLater!!["phosphorus"] =
                                    jsonNutriment.getString("phosphorus_value") + "xxx" + jsonNutriment.getString(
                                        "phosphorus_unit"
                                    )
                            }
                            if (jsonNutriment.has("polyunsaturated-fat_value")) {
                                myActivity.nutrutionsToAddLater!!["polyunsaturated-fat"] =
                                    jsonNutriment.getString("polyunsaturated-fat_value") + "xxx" + jsonNutriment.getString(
                                        "polyunsaturated-fat_unit"
                                    )
                            }
                            if (jsonNutriment.has("potassium_value")) {
                                myActivity.nutrutionsToAddLater!!["potassium"] =
                                    jsonNutriment.getString("potassium_value") + "xxx" + jsonNutriment.getString(
                                        "potassium_unit"
                                    )
                            }
                            if (jsonNutriment.has("selenium_value")) {
                                myActivity.nutrutionsToAddLater!!["selenium"] =
                                    jsonNutriment.getString("selenium_value") + "xxx" + jsonNutriment.getString(
                                        "selenium_unit"
                                    )
                            }
                            if (jsonNutriment.has("serum-proteins_value")) {
                                myActivity.nutrutionsToAddLater!!["serum-proteins"] =
                                    jsonNutriment.getString("serum-proteins_value") + "xxx" + jsonNutriment.getString(
                                        "serum-proteins_unit"
                                    )
                            }
                            if (jsonNutriment.has("silica_value")) {
                                myActivity.nutrutionsToAddLater!!["silica"] =
                                    jsonNutriment.getString("silica_value") + "xxx" + jsonNutriment.getString(
                                        "silica_unit"
                                    )
                            }
                            // A row built for this value switches to the weights_array unit list
                            // in addNutrientRow when its short name equals Nutriments.STARCH.
                            if (jsonNutriment.has("starch_value")) {
                                myActivity.nutrutionsToAddLater!!["starch"] =
                                    jsonNutriment.getString("starch_value") + "xxx" + jsonNutriment.getString(
                                        "starch_unit"
                                    )
                            }
                            if (jsonNutriment.has("stearic-acid_value")) {
                                myActivity.nutrutionsToAddLater!!["stearic-acid"] =
                                    jsonNutriment.getString("stearic-acid_value") + "xxx" + jsonNutriment.getString(
                                        "stearic-acid_unit"
                                    )
                            }
                            if (jsonNutriment.has("sucrose_value")) {
                                myActivity.nutrutionsToAddLater!!["sucrose"] =
                                    jsonNutriment.getString("sucrose_value") + "xxx" + jsonNutriment.getString(
                                        "sucrose_unit"
                                    )
                            }
                            if (jsonNutriment.has("taurine_value")) {
                                myActivity.nutrutionsToAddLater!!["taurine"] =
                                    jsonNutriment.getString("taurine_value") + "xxx" + jsonNutriment.getString(
                                        "taurine_unit"
                                    )
                            }
                            if (jsonNutriment.has("trans-fat_value")) {
                                myActivity.nutrutionsToAddLater!!["trans-fat"] =
                                    jsonNutriment.getString("trans-fat_value") + "xxx" + jsonNutriment.getString(
                                        "trans-fat_unit"
                                    )
                            }
                            if (jsonNutriment.has("vitamin-a_value")) {
                                myActivity.nutrutionsToAddLater!!["vitamin-a"] =
                                    jsonNutriment.getString("vitamin-a_value") + "xxx" + jsonNutriment.getString(
                                        "vitamin-a_unit"
                                    )
                            }
                            if (jsonNutriment.has("vitamin-b1_value")) {
                                myActivity.nutrutionsToAddLater!!["vitamin-b1"] =
                                    jsonNutriment.getString("vitamin-b1_value") + "xxx" + jsonNutriment.getString(
                                        "vitamin-b1_unit"
                                    )
                            }
                            if (jsonNutriment.has("vitamin-b12_value")) {
                                myActivity.nutrutionsToAddLater!!["vitamin-b12"] =
                                    jsonNutriment.getString("vitamin-b12_value") + "xxx" + jsonNutriment.getString(
                                        "vitamin-b12_unit"
                                    )
                            }
                            if (jsonNutriment.has("vitamin-b2_value")) {
                                myActivity.nutrutionsToAddLater!!["vitamin-b2"] =
                                    jsonNutriment.getString("vitamin-b2_value") + "xxx" + jsonNutriment.getString(
                                        "vitamin-b2_unit"
                                    )
                            }
                            if (jsonNutriment.has("vitamin-b6_value")) {
                                myActivity.nutrutionsToAddLater!!["vitamin-b6"] =
                                    jsonNutriment.getString("vitamin-b6_value") + "xxx" + jsonNutriment.getString(
                                        "vitamin-b6_unit"
                                    )
                            }
                            if (jsonNutriment.has("vitamin-b9_value")) {
                                myActivity.nutrutionsToAddLater!!["vitamin-b9"] =
                                    jsonNutriment.getString("vitamin-b9_value") + "xxx" + jsonNutriment.getString(
                                        "vitamin-b9_unit"
                                    )
                            }
                            if (jsonNutriment.has("vitamin-c_value")) {
                                myActivity.nutrutionsToAddLater!!["vitamin-c"] =
                                    jsonNutriment.getString("vitamin-c_value") + "xxx" + jsonNutriment.getString(
                                        "vitamin-c_unit"
                                    )
                            }
                            if (jsonNutriment.has("vitamin-d_value")) {
                                myActivity.nutrutionsToAddLater!!["vitamin-d"] =
                                    jsonNutriment.getString("vitamin-d_value") + "xxx" + jsonNutriment.getString(
                                        "vitamin-d_unit"
                                    )
                            }
                            if (jsonNutriment.has("vitamin-e_value")) {
                                myActivity.nutrutionsToAddLater!!["vitamin-e"] =
                                    jsonNutriment.getString("vitamin-e_value") + "xxx" + jsonNutriment.getString(
                                        "vitamin-e_unit"
                                    )
                            }
                            if (jsonNutriment.has("vitamin-k_value")) {
                                myActivity.nutrutionsToAddLater!!["vitamin-k"] =
                                    jsonNutriment.getString("vitamin-k_value") + "xxx" + jsonNutriment.getString(
                                        "vitamin-k_unit"
                                    )
                            }
                            if (jsonNutriment.has("zinc_value")) {
                                myActivity.nutrutionsToAddLater!!["zinc"] =
                                    jsonNutriment.getString("zinc_value") + "xxx" + jsonNutriment.getString(
                                        "zinc_unit"
                                    )
                            }

                        }//end if search nutriments



                    }


                } catch (e: MalformedURLException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                } catch (e: JSONException) {
                    e.printStackTrace()
                } finally {
                    // The connection is disconnected and the reader closed even after a failure;
                    // an error while closing is only printed.
                    connection?.disconnect()
                    try {
                        reader?.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }

                return null
            }

            /**
             * Copies the parsed state into the views in form order, adds rows for the extra
             * nutrients, applies nutrition values and finally swaps the progress view back for the
             * form. The three image path keys must be in the map, as a status-1 parse stores them,
             * because the !! reads throw otherwise.
             */
            override fun onPostExecute(result: String?) {
                super.onPostExecute(result)

                // Pictures are shown from the remote url, while the pathImage*Downoad fields hold
                // the downloaded copy used for re-cropping; the tag "autres" tells onClick that a
                // picture is present.
                if (myActivity.productHashMap["produit_image_path"]!!.isNotEmpty()) {
                    Picasso.with(myActivity).load(myActivity.productHashMap["produit_image_path"])
                        .into(myActivity.btnAddImageFront)
                    myActivity.btnAddImageFront.tag = "autres"
                    myActivity.btnEditImageFront.visibility = View.VISIBLE
                }

                if(myActivity.productHashMap["produit_langage"]!=null) {
                    // Reapplies the language stored during parsing; with no lang in the record,
                    // languageCode keeps its previous value.
                    myActivity.setProductLanguage(myActivity.productHashMap["produit_langage"]!!)

                }


                // Name, quantity, brand, ingredients and link receive the stored string as is.
                // Categories, packaging, labels and the other tag fields receive the comma-split
                // lists from splitTo.
                myActivity.name.setText(myActivity.productHashMap["produit_nom"])

                myActivity.quantity.setText(myActivity.productHashMap["produit_quantity"])

                myActivity.brand.setText(myActivity.productHashMap["produit_brand"])

                // For example, produit_categories "Snacks,Biscuits" becomes the list ["Snacks",
                // "Biscuits"].
                myActivity.categories.setText(splitTo(myActivity.productHashMap["produit_categories"]))

                myActivity.packaging.setText(splitTo(myActivity.productHashMap["produit_packaging"]))

                myActivity.label.setText(splitTo(myActivity.productHashMap["produit_labels"]))

                if (myActivity.productHashMap["produit_image_ingredients_path"]!!.isNotEmpty()) {
                    Picasso.with(myActivity).load(myActivity.productHashMap["produit_image_ingredients_path"])
                        .into(myActivity.btnAddImageIngredients)
                    myActivity.btnAddImageIngredients.tag = "autres"
                    myActivity.btnEditImageIngredients.visibility = View.VISIBLE
                }

                myActivity.ingredientsList.setText(myActivity.productHashMap["produit_ingredients"])

                myActivity.traces.setText(splitTo(myActivity.productHashMap["produit_traces"]))

                myActivity.originOfIngredients.setText(splitTo(myActivity.productHashMap["produit_origine_ingredients"]))

                myActivity.manufacturingPlace.setText(splitTo(myActivity.productHashMap["produit_manufacturing_place"]))

                myActivity.embCode.setText(splitTo(myActivity.productHashMap["produit_emb_code"]))

                myActivity.link.setText(myActivity.productHashMap["produit_link"])

                myActivity.countryWherePurchased.setText(splitTo(myActivity.productHashMap["produit_purchased_place"]))

                myActivity.stores.setText(splitTo(myActivity.productHashMap["produit_store"]))

                myActivity.countriesWhereSold.setText(splitTo(myActivity.productHashMap["produit_country_sold"]))

                if (myActivity.productHashMap["produit_image_nutrition_path"]!!.isNotEmpty()) {
                    Picasso.with(myActivity).load(myActivity.productHashMap["produit_image_nutrition_path"])
                        .into(myActivity.btnAddImageNutritionFacts)
                    myActivity.btnAddImageNutritionFacts.tag = "autres"
                    myActivity.btnEditImageNutritionFacts.visibility = View.VISIBLE
                }

                // For each nutrients_array entry whose lowercase name is a key of
                // nutrutionsToAddLater, a row is built with that value at the entry's index, for
                // example an entry "Zinc" looks up "zinc".
                val nutrients = myActivity.resources.getStringArray(R.array.nutrients_array)
                for (nutrientIndex in nutrients.indices) {

                    if(myActivity.nutrutionsToAddLater!=null){
                        if(myActivity.nutrutionsToAddLater!![nutrients[nutrientIndex].lowercase(Locale.getDefault())]!=null){


                            val nutritionValue=myActivity.nutrutionsToAddLater!![nutrients[nutrientIndex].replace(" ","-").lowercase(Locale.getDefault())]

                            // positions grows as 0, 1, 2 and so on across the rows added here,
                            // continuing one past its last element when it already holds entries.
                            if(myActivity.positions.isEmpty()){
                                myActivity.positions.add(0)
                            }else{
                                myActivity.positions.add(myActivity.positions.last()+1)
                            }

                            // The row gets the id just added above, so each nutrient row has its
                            // own id. Its nutrients_array position is marked as added, as the add
                            // dialog does, so the dialog does not add the nutrient a second time.
                            myActivity.addedNutrientIndexes.add(nutrientIndex)
                            // The row is built in editing mode with the raw "<value>xxx<unit>"
                            // string and spinner position 0; fillNutrition corrects both later
                            // unless the record is flagged as having no nutrition data.
                            val nutrientEditText=myActivity.addNutrientRow(nutrientIndex,getNutriment(myActivity,nutrients[nutrientIndex]),true,nutritionValue,0)

                            myActivity.allEditViews.add(nutrientEditText)
                            // The raw string is stored under itself as key and read straight back
                            // into mYNutritionList, keeping the string list aligned with the view
                            // just added.
                            myActivity.productHashMap[myActivity.nutrutionsToAddLater!![nutrients[nutrientIndex].replace(" ","-").lowercase(Locale.getDefault())]!!]=nutritionValue.toString()

                            mYNutritionListViews.add(nutrientEditText)
                            mYNutritionList.add(myActivity.productHashMap[myActivity.nutrutionsToAddLater!![nutrients[nutrientIndex].replace(" ","-").lowercase(Locale.getDefault())]]!!)
                        }
                    }

                }




                // Anything other than "on", including "" for a missing flag, is treated as having
                // nutrition data.
                if(myActivity.productHashMap["produit_no_nutrition_data"]!="on") {
                    if (myActivity.productHashMap["produit_image_nutrition_path"]!!.isNotEmpty()) {
                        Picasso.with(myActivity).load(myActivity.productHashMap["produit_image_nutrition_path"])
                            .into(myActivity.btnAddImageNutritionFacts)
                        myActivity.btnAddImageNutritionFacts.tag = "autres"
                        myActivity.btnEditImageNutritionFacts.visibility = View.VISIBLE
                    }
                    // Only "100g" checks the per-100 g button; any other value, including "",
                    // checks per serving.
                    if (myActivity.productHashMap["produit_nutrition_data_per"] == "100g") {
                        myActivity.for100g100ml.isChecked=true
                    } else {
                        myActivity.perServing.isChecked=true
                    }

                    // Runs after the extra rows are queued, so the lists stay aligned: with energy
                    // and one zinc row they hold [energy, zincRow] and ["1500xxxkJ", "2xxxmg"].
                    fillNutrition(mYNutritionListViews, mYNutritionList)
                    // The fields now show bare values ("1500", not "1500xxxkJ"): keep those as the loaded ones, so a submit sends only what changed.
                    for (key in arrayOf("produit_serving_size", "energy", "fat", "saturated-fat", "carbohydrates", "sugars", "fiber", "proteins", "salt", "sodium", "alcohol")) myActivity.productHashMap[key]?.let { myActivity.productHashMap[key] = it.split("xxx")[0] }
                    // Runs after fillNutrition, so the keys are the bare values now shown, for
                    // example "2" rather than "2xxxmg".
                    for (view in myActivity.allEditViews) myActivity.productHashMap[view.text.toString()] = view.text.toString()



                }else{
                    // Checking the box fires the listener set in onCreate, which hides the
                    // nutrition card and disables its title.
                    myActivity.checkboxNoNutritionData.isChecked=true
                }

                myActivity.progressbarLayout.visibility = View.GONE
                myActivity.scrollView.visibility = View.VISIBLE

            }

            // Rethrows the given throwable unchanged, without wrapping it.
            private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException {
                @Suppress("UNCHECKED_CAST")
                val throwable = thrown as T

                throw throwable
            }
        }
    }

}
