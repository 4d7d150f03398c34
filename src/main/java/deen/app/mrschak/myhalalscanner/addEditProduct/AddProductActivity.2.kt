package deen.app.mrschak.myhalalscanner.addEditProduct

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
import com.hbb20.CountryCodePicker
import com.hootsuite.nachos.NachoTextView
import deen.app.mrschak.myhalalscanner.BaseActivity
import deen.app.mrschak.myhalalscanner.R

// View fields and the setup that finds each layout view by id
// and attaches this activity as the click listener for the section titles and buttons.
class AddProductActivity : BaseActivity(), View.OnClickListener {
    /**
     * None of these lateinit fields is set until initViews runs. Any code that reads one earlier,
     * such as work in onCreate before initViews, throws instead of seeing null.
     */
    private lateinit var barcode : TextView
    private lateinit var btnAdd : Button
    private lateinit var btnAddANutrient : Button
    private lateinit var btnAddImageFront : ImageView
    private lateinit var btnAddImageIngredients : ImageView
    private lateinit var btnAddImageNutritionFacts : ImageView
    private lateinit var btnEditImageFront : Button
    private lateinit var btnEditImageIngredients : Button
    private lateinit var btnEditImageNutritionFacts : Button
    private lateinit var btnExtractIngredients : Button
    private lateinit var checkboxNoNutritionData : CheckBox
    private lateinit var quantity : EditText
    private lateinit var traces : NachoTextView
    private lateinit var link : EditText
    /**
     * The nutrient amounts and the serving size use the validating text view type rather than a
     * plain EditText. Any layout swap for these ids has to keep that class.
     */
    private lateinit var energy : CustomValidatingEditTextView
    private lateinit var fat : CustomValidatingEditTextView
    private lateinit var saturatedFat : CustomValidatingEditTextView
    private lateinit var carbohydrates : CustomValidatingEditTextView
    private lateinit var sugars : CustomValidatingEditTextView
    private lateinit var fiber : CustomValidatingEditTextView
    private lateinit var sodium : CustomValidatingEditTextView
    private lateinit var proteins : CustomValidatingEditTextView
    private lateinit var salt : CustomValidatingEditTextView
    private lateinit var servingSize : CustomValidatingEditTextView
    private lateinit var alcohol : CustomValidatingEditTextView
    /**
     * Unit pickers for the nutrient and serving fields, each found by its own id in initViews.
     * Alcohol has no unit spinner among them.
     */
    private lateinit var spinnerSaturatedfatUnit : Spinner
    private lateinit var spinnerCarbohydratesUnit : Spinner
    private lateinit var spinnerEnergyUnit : Spinner
    private lateinit var spinnerServingUnit : Spinner
    private lateinit var spinnerSugarsUnit : Spinner
    private lateinit var spinnerFiberUnit : Spinner
    private lateinit var spinnerSodiumUnit : Spinner
    private lateinit var spinnerProteinsUnit : Spinner
    private lateinit var spinnerSaltUnit : Spinner
    private lateinit var spinnerFatUnit : Spinner
    private lateinit var sectionProductDetailsCard : CardView
    private lateinit var sectionProductDetailsTitle : TextView
    private lateinit var sectionProductIngredientsCard : CardView
    private lateinit var sectionProductIngredientsTitle : TextView
    private lateinit var sectionProductManufacturingCard : CardView
    private lateinit var sectionProductManufacturingTitle : TextView
    private lateinit var sectionProductNutritionCard : CardView
    private lateinit var sectionProductNutritionTitle : TextView
    private lateinit var sectionProductPurchasingCard : CardView
    private lateinit var sectionProductPurchasingTitle : TextView
    private lateinit var brand : NachoTextView
    private lateinit var categories : NachoTextView
    private lateinit var label : NachoTextView
    private lateinit var embCode : NachoTextView
    private lateinit var manufacturingPlace : NachoTextView
    private lateinit var name : EditText
    private lateinit var ingredientsList : EditText
    private lateinit var originOfIngredients : NachoTextView
    private lateinit var packaging : NachoTextView
    private lateinit var countryWherePurchased : NachoTextView
    private lateinit var stores : NachoTextView
    private lateinit var countriesWhereSold : NachoTextView
    private lateinit var tableLayout : TableLayout
    private lateinit var language : TextView
    private lateinit var scrollView : ScrollView
    private lateinit var progressbarLayout : RelativeLayout
    private lateinit var progressbarText : TextView
    private lateinit var countryCodePicker : CountryCodePicker
    private lateinit var for100g100ml : RadioButton
    private lateinit var perServing : RadioButton


    /**
     * Must run after the layout is set on this activity, because findViewById searches only the
     * current content view. Each lookup's result type is taken from the field it is assigned to.
     * If the view with that id is of another class, the assignment fails with a
     * ClassCastException, so a layout change of view type has to be matched by the field type
     * here.
     */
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
        // The nutrition card and title are looked up like the other sections, but the title is not
        // among the views given this activity as click listener below.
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
        // The add-a-nutrient button, the no-nutrition checkbox and the two radio buttons are found
        // here but get no listener in this method.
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

        // Listeners are attached only after every lookup above, because a lateinit field that has
        // not been assigned throws UninitializedPropertyAccessException when read. All of them
        // point at this activity, so its onClick receives every one of these views and has to tell
        // them apart by view id.
        sectionProductDetailsTitle.setOnClickListener(this)
        sectionProductIngredientsTitle.setOnClickListener(this)
        sectionProductManufacturingTitle.setOnClickListener(this)
        sectionProductPurchasingTitle.setOnClickListener(this)
        btnAdd.setOnClickListener(this)
        btnAddImageFront.setOnClickListener(this)
        btnAddImageIngredients.setOnClickListener(this)
        btnAddImageNutritionFacts.setOnClickListener(this)
        // The language TextView is a click target too, so it is routed through the same onClick as
        // the buttons.
        language.setOnClickListener(this)
        btnEditImageFront.setOnClickListener(this)
        btnEditImageIngredients.setOnClickListener(this)
        btnEditImageNutritionFacts.setOnClickListener(this)
        btnExtractIngredients.setOnClickListener(this)
    }

}
