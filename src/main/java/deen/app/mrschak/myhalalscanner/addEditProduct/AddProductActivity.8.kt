package deen.app.mrschak.myhalalscanner.addEditProduct

import android.view.View
import deen.app.mrschak.myhalalscanner.BaseActivity
import deen.app.mrschak.myhalalscanner.classes.CoroutinesAsyncTask
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

/**
 * Screen for adding or editing a product; the nested GetProduct task fills its product map, image
 * paths and nutrition fields from a downloaded product record.
 */
class AddProductActivity : BaseActivity(), View.OnClickListener {

    /**
     * Must be initialised before GetProduct runs, because the task writes into it directly;
     * touching it earlier throws UninitializedPropertyAccessException, which none of the task's
     * catch clauses handle.
     */
    private lateinit var productHashMap: HashMap<String, String>
    /**
     * Set only when the product JSON has an image_url; holds whatever saveAndCrop returned for the
     * "imgfront" download.
     */
    private var pathImageFrontDownoad: String? = null
    private var pathImageIngredientsDownoad: String? = null
    private var pathImageNutritionDownoad: String? = null
    /**
     * Becomes true only when the response status is 1; nothing in the task ever resets it to
     * false.
     */
    private var productFound = false
    /**
     * GetProduct clears this when the front image came from the downloaded record.
     */
    private var sendFrontImage = false
    private var sendIngredientsImage = false
    private var sendNutritionImage = false

    /**
     * The nutrition views must be initialised before GetProduct runs, because the task adds them
     * to the caller's view list whenever the matching nutrient is present.
     */
    private lateinit var servingSize: CustomValidatingEditTextView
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
     * Stays null until a response with a "nutriments" object arrives; each such response then
     * replaces it with a new map.
     */
    private var nutrutionsToAddLater: HashMap<String, String>? = null

    /**
     * The task receives the activity as a constructor argument and keeps it reachable until the
     * task object is released.
     */
    companion object {

        // Downloads a product's JSON from the given URL and fills the activity's product map and nutrition lists
        private class GetProduct(
            private var myActivity: AddProductActivity,
            private var mYNutritionListViews: ArrayList<CustomValidatingEditTextView>,
            private var mYNutritionList: ArrayList<String>
        ) : CoroutinesAsyncTask<String, String, String>() {
            /**
             * Assigned only inside the status == 1 branch, so it is never read on the not-found
             * path.
             */
            private lateinit var jsonProduit: JSONObject

            /**
             * Always returns null. The result is delivered only through side effects on myActivity
             * and on the two lists passed to the constructor. Keys that are present are copied
             * into the product map, absent text fields become "", and nutrients are appended to
             * the lists in a fixed order.
             */
            override fun doInBackground(vararg params: String): String? {

                // Declared outside the try so the finally block can release them even when opening
                // or reading fails.
                var connection: HttpURLConnection? = null
                var reader: BufferedReader? = null
                try {
                    // params[0] must be the full request URL; calling with no arguments throws
                    // ArrayIndexOutOfBoundsException, which is not caught here.
                    val url = URL(params[0])
                    // A URL whose scheme does not yield an HttpURLConnection (for example file:)
                    // throws ClassCastException here, and that escapes the catch clauses below.
                    connection = url.openConnection() as HttpURLConnection
                    connection.connect()


                    // HttpURLConnection throws IOException here for an error status such as 404 or
                    // 500, so those responses end up in the IOException handler.
                    val stream: InputStream = connection.inputStream

                    // The body is always decoded as UTF-8, whatever charset the response headers
                    // declare.
                    reader = BufferedReader(InputStreamReader(stream, Charsets.UTF_8))

                    val buffer = StringBuilder()
                    // lineSequence strips line terminators, so a newline is added back after each
                    // line; the JSON parser ignores that whitespace.
                    for (line in reader.lineSequence()) {
                        buffer.append(line)
                        buffer.append("\n")
                    }

                    val response = buffer.toString()
                    // A body that is not a JSON object throws JSONException here, before any
                    // activity state is changed.
                    val jObjresponse = JSONObject(response)

                    // A missing or non-numeric "status" throws JSONException. Any value other than
                    // 1 leaves the activity and the lists untouched and productFound unchanged.
                    val status = jObjresponse.getInt("status")
                    if (status == 1) {
                        // This is set before any product field is read. If a later getString or
                        // getJSONObject throws, productFound stays true while the map is only
                        // partly filled.
                        myActivity.productFound = true


                        // A status of 1 without a "product" object throws JSONException here,
                        // after productFound has already been set.
                        jsonProduit = jObjresponse.getJSONObject("product")
                        // The language goes to the activity's setter here and is also stored under
                        // produit_langage further down; both happen only when "lang" is present.
                        if (jsonProduit.has("lang")) {
                            myActivity.setProductLanguage(jsonProduit.getString("lang"))
                        }
                        // The URL is stored in the map before saveAndCrop reads it back, so the !!
                        // below cannot fail.
                        if (jsonProduit.has("image_url")) {
                            myActivity.productHashMap["produit_image_path"] = jsonProduit.getString("image_url")
                            //get it and crop it
                            myActivity.pathImageFrontDownoad =
                                saveAndCrop(myActivity.productHashMap["produit_image_path"]!!, "imgfront")
                            // The front image came from the downloaded record, so it is not
                            // flagged for sending.
                            myActivity.sendFrontImage = false
                        } else {
                            // Absent text fields are stored as "" so later readers find the key.
                            // produit_langage and the nutrient keys get no such default.
                            myActivity.productHashMap["produit_image_path"] = ""
                        }
                        if (jsonProduit.has("product_name")) {
                            myActivity.productHashMap["produit_nom"] = jsonProduit.getString("product_name")
                        } else {
                            myActivity.productHashMap["produit_nom"] = ""
                        }
                        // There is no else branch, so without "lang" the key produit_langage stays
                        // absent, or keeps any earlier value, instead of becoming "".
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
                        // Only labels, categories and packaging go through replaceLang; every
                        // other text field is stored exactly as received.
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
                        // Same pattern as the front image: store the URL, then hand it to
                        // saveAndCrop under "imgingredients" and clear the send flag.
                        if (jsonProduit.has("image_ingredients_url")) {
                            myActivity.productHashMap["produit_image_ingredients_path"] =
                                jsonProduit.getString("image_ingredients_url")

                            //get it and crop it
                            myActivity.pathImageIngredientsDownoad =
                                saveAndCrop(myActivity.productHashMap["produit_image_ingredients_path"]!!, "imgingredients")
                            // The ingredients image came from the downloaded record, so it is not
                            // flagged for sending.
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
                        // getString turns a non-string JSON value into text, so a boolean true is
                        // stored as "true".
                        if (jsonProduit.has("no_nutrition_data")) {
                            myActivity.productHashMap["produit_no_nutrition_data"] =
                                jsonProduit.getString("no_nutrition_data")
                        } else {
                            myActivity.productHashMap["produit_no_nutrition_data"] = ""
                        }
                        // Same pattern as the other images, using the "imgnutrition" name.
                        if (jsonProduit.has("image_nutrition_url")) {
                            myActivity.productHashMap["produit_image_nutrition_path"] =
                                jsonProduit.getString("image_nutrition_url")
                            //get it and crop it
                            myActivity.pathImageNutritionDownoad =
                                saveAndCrop(myActivity.productHashMap["produit_image_nutrition_path"]!!, "imgnutrition")
                            // The nutrition image came from the downloaded record, so it is not
                            // flagged for sending.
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
                        // Spaces are replaced by "xxx", the same separator used between value and
                        // unit for nutrients; for example "30 g" becomes "30xxxg".
                        if (jsonProduit.has("serving_size")) {
                            myActivity.productHashMap["produit_serving_size"] =
                                jsonProduit.getString("serving_size").replace(" ", "xxx")
                            // mYNutritionListViews and mYNutritionList are parallel: each view is
                            // added together with its value, so index i of one matches index i of
                            // the other. The order is serving size, energy, fat, saturated fat,
                            // carbohydrates, sugars, fiber, proteins, salt, sodium, alcohol, and
                            // only present entries are added.
                            mYNutritionListViews.add(myActivity.servingSize)
                            mYNutritionList.add(
                                myActivity.productHashMap["produit_serving_size"]!!
                            )
                        } else {
                            // With no serving size the map gets "" but nothing is added to either
                            // list, so the list indices shift for the entries that follow.
                            myActivity.productHashMap["produit_serving_size"] = ""
                        }
                        // Without "nutriments", no nutrient keys are written to the map and
                        // nutrutionsToAddLater keeps its previous value, null on a first run.
                        if (jsonProduit.has("nutriments")) {
                            val jsonNutriment = jsonProduit.getJSONObject("nutriments")
                            // Each nutrient is stored as value + "xxx" + unit; energy_value 1500
                            // with energy_unit "kJ" gives "1500xxxkJ", and a numeric 12.5 becomes
                            // "12.5". A present _value with a missing _unit throws JSONException,
                            // which ends the whole parse.
                            if (jsonNutriment.has("energy_value")) {
                                myActivity.productHashMap["energy"] =
                                    jsonNutriment.getString("energy_value") + "xxx" + jsonNutriment.getString(
                                        "energy_unit"
                                    )
                                // The map entry is built before either list add, so a
                                // JSONException from a missing unit fires before the lists change
                                // and they stay the same length.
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
                            // The map key keeps the hyphen, "saturated-fat", exactly as the JSON
                            // key prefix does.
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
                            if (jsonNutriment.has("alcohol_value")) {
                                myActivity.productHashMap["alcohol"] =
                                    jsonNutriment.getString("alcohol_value") + "xxx" + jsonNutriment.getString(
                                        "alcohol_unit"
                                    )
                                mYNutritionListViews.add(myActivity.alcohol)
                                // Alcohol is the last nutrient tied to a view; everything after
                                // this goes only into nutrutionsToAddLater and never into the two
                                // lists.
                                mYNutritionList.add(myActivity.productHashMap["alcohol"]!!)
                            }

                            //Nutrition for later
                            myActivity.nutrutionsToAddLater = HashMap<String, String>()
                            // The map just assigned is created only after all eleven view-backed
                            // nutrients parsed without error. An exception above leaves the
                            // previous map, or null, in place. Entries here are keyed by the
                            // nutrient name without "_value", for example "calcium" -> "120xxxmg".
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
                            // JSON keys are case-sensitive, so only "Copper_value" and
                            // "Copper_unit" match here, while the map key is the lowercase
                            // "copper".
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
                    // Errors are printed and swallowed, and the task still returns null. A caller
                    // can tell failure from a not-found product only through productFound and the
                    // map contents. Exceptions other than these three, such as ClassCastException
                    // or UninitializedPropertyAccessException, propagate.
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                } catch (e: JSONException) {
                    e.printStackTrace()
                } finally {
                    // Both cleanup steps run on success, on a not-found product and after any
                    // caught exception.
                    connection?.disconnect()
                    // The close has its own try so an IOException while closing cannot escape the
                    // finally block and hide an earlier outcome.
                    try {
                        reader?.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }

                // Callers must not expect a value here; results are read from the activity fields
                // and the two lists.
                return null
            }

        }
    }
}
