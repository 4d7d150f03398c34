package deen.app.mrschak.myhalalscanner.addEditProduct

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.ScrollView
import com.hootsuite.nachos.NachoTextView
import com.squareup.picasso.Picasso
import deen.app.mrschak.myhalalscanner.BaseActivity
import deen.app.mrschak.myhalalscanner.R
import deen.app.mrschak.myhalalscanner.classes.CoroutinesAsyncTask
import java.util.Locale

class AddProductActivity : BaseActivity(), View.OnClickListener {
    private lateinit var productHashMap: HashMap<String, String>
    private var nutrutionsToAddLater: HashMap<String, String>? = null
    private var allEditViews: MutableSet<CustomValidatingEditTextView> = mutableSetOf()
    //liste d'id des editview des champs nutritionnels ajoutés. l'id debute par zero et s'incrément à chaque fois qu'on ajoute un nouveau champ nutritionnel
    private var positions: MutableSet<Int> = mutableSetOf()

    private lateinit var progressbarLayout: RelativeLayout
    private lateinit var scrollView: ScrollView
    private lateinit var btnAddImageFront: ImageView
    private lateinit var btnEditImageFront: Button
    private lateinit var name: EditText
    private lateinit var quantity: EditText
    private lateinit var brand: NachoTextView
    private lateinit var categories: NachoTextView
    private lateinit var packaging: NachoTextView
    private lateinit var label: NachoTextView

    private lateinit var btnEditImageIngredients: Button
    private lateinit var btnAddImageIngredients: ImageView
    private lateinit var ingredientsList: EditText
    private lateinit var traces: NachoTextView
    private lateinit var originOfIngredients: NachoTextView
    private lateinit var manufacturingPlace: NachoTextView
    private lateinit var embCode: NachoTextView
    private lateinit var link: EditText

    private lateinit var countryWherePurchased: NachoTextView
    private lateinit var stores: NachoTextView
    private lateinit var countriesWhereSold: NachoTextView

    private lateinit var btnAddImageNutritionFacts: ImageView
    private lateinit var btnEditImageNutritionFacts: Button
    private lateinit var perServing: RadioButton
    private lateinit var for100g100ml: RadioButton

    private lateinit var checkboxNoNutritionData: CheckBox

    companion object {

        // Fills the form from the loaded product and its nutrition data.
        private class GetProduct : CoroutinesAsyncTask<String, String, String>() {

            /**
             * Must be set before onPostExecute runs; a lateinit read before that throws.
             */
            private lateinit var myActivity: AddProductActivity
            private var mYNutritionListViews: ArrayList<CustomValidatingEditTextView> = ArrayList()
            private var mYNutritionList: ArrayList<String> = ArrayList()

            override fun onPostExecute(result: String) {
                super.onPostExecute(result)

                // The key must exist or !! throws; an empty path means no image, so the
                // placeholder stays and the edit button stays hidden.
                if (myActivity.productHashMap["produit_image_path"]!!.isNotEmpty()) {
                    Picasso.with(myActivity).load(myActivity.productHashMap["produit_image_path"])
                        .into(myActivity.btnAddImageFront)
                    // The "autres" tag marks that this button now shows a product image instead of
                    // the placeholder.
                    myActivity.btnAddImageFront.tag = "autres"
                    myActivity.btnEditImageFront.visibility = View.VISIBLE
                }

                // The language is changed only when the product has one; otherwise the current
                // selection stays.
                if(myActivity.productHashMap["produit_langage"]!=null) {
                    myActivity.setProductLanguage(myActivity.productHashMap["produit_langage"]!!)

                }


                myActivity.name.setText(myActivity.productHashMap["produit_nom"])

                myActivity.quantity.setText(myActivity.productHashMap["produit_quantity"])

                myActivity.brand.setText(myActivity.productHashMap["produit_brand"])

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

                val nutrients = myActivity.resources.getStringArray(R.array.nutrients_array)
                for (currentNutrient in nutrients.indices) {

                    // A null map means there are no nutrition rows to build, so the loop adds
                    // nothing.
                    if(myActivity.nutrutionsToAddLater!=null){
                        // A nutrient counts as present when its name, only lowercased, is a key;
                        // its value is then read under a second key with spaces also turned into
                        // hyphens, so "a b" is looked up as "a-b".
                        if(myActivity.nutrutionsToAddLater!![nutrients[currentNutrient].lowercase(Locale.getDefault())]!=null){


                            val nutritionValue=myActivity.nutrutionsToAddLater!![nutrients[currentNutrient].replace(" ","-").lowercase(Locale.getDefault())]

                            // Row ids start at 0 and grow by one: the set keeps insertion order,
                            // so last() is the newest id, giving 0, 1, 2 for three nutrients.
                            if(myActivity.positions.isEmpty()){
                                myActivity.positions.add(0)
                            }else{
                                myActivity.positions.add(myActivity.positions.last()+1)
                            }

                            // The row gets the id just added above, so each nutrient row has its
                            // own id.
                            val nutrientEditText=myActivity.addNutrientRow(myActivity.positions.last(),getNutriment(myActivity,nutrients[currentNutrient]),true,nutritionValue,0)

                            myActivity.allEditViews.add(nutrientEditText)
                            myActivity.productHashMap[myActivity.nutrutionsToAddLater!![nutrients[currentNutrient].replace(" ","-").lowercase(Locale.getDefault())]!!]=nutritionValue.toString()

                            // These two lists stay index-aligned, one view per value, because
                            // fillNutrition pairs them by position.
                            mYNutritionListViews.add(nutrientEditText)
                            // This reads back the entry written just above, so the !! cannot fail
                            // here.
                            mYNutritionList.add(myActivity.productHashMap[myActivity.nutrutionsToAddLater!![nutrients[currentNutrient].replace(" ","-").lowercase(Locale.getDefault())]]!!)
                        }
                    }

                }




                // Only the exact value "on" means there is no nutrition data; any other value, or
                // a missing key, fills the nutrition section.
                if(myActivity.productHashMap["produit_no_nutrition_data"]!="on") {
                    if (myActivity.productHashMap["produit_image_nutrition_path"]!!.isNotEmpty()) {
                        Picasso.with(myActivity).load(myActivity.productHashMap["produit_image_nutrition_path"])
                            .into(myActivity.btnAddImageNutritionFacts)
                        myActivity.btnAddImageNutritionFacts.tag = "autres"
                        myActivity.btnEditImageNutritionFacts.visibility = View.VISIBLE
                    }
                    // Only "100g" selects the per 100 g/ml option; any other value, or none,
                    // selects per serving.
                    if (myActivity.productHashMap["produit_nutrition_data_per"] == "100g") {
                        myActivity.for100g100ml.isChecked=true
                    } else {
                        myActivity.perServing.isChecked=true
                    }

                    fillNutrition(mYNutritionListViews, mYNutritionList)



                }else{
                    myActivity.checkboxNoNutritionData.isChecked=true
                }

                // The form becomes visible only after every field is filled, so partly loaded
                // values are never shown.
                myActivity.progressbarLayout.visibility = View.GONE
                myActivity.scrollView.visibility = View.VISIBLE

            }
        }
    }
}
