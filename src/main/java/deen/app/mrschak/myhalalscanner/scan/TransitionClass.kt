/*
 * Turns a scanned barcode into a status code, explanation texts and highlight words, saves them to
 * scan history and then opens a result screen. onCreate goes straight to PagerActivity when the
 * history database already holds the code. Otherwise it parses the keyword JSON assets that the
 * user's settings enable and starts JsonTask with the Open Food Facts product URL. JsonTask checks
 * connectivity, fills the keyword lists, downloads the product and copies its fields into the
 * activity. Its onPostExecute runs the enabled checks in a fixed order against one shared, mutable
 * ingredientsList, then saves a HistoriqueObj. All of this state lives in the activity's fields,
 * so loading, filling, parsing and checking must happen in that order.
 */
package deen.app.mrschak.myhalalscanner.scan

import android.animation.AnimatorInflater
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.shuhart.stepview.StepView
import deen.app.mrschak.myhalalscanner.R
import deen.app.mrschak.myhalalscanner.classes.CoroutinesAsyncTask
import deen.app.mrschak.myhalalscanner.classes.CustomDialogClass
import deen.app.mrschak.myhalalscanner.classes.MyFunctions
import deen.app.mrschak.myhalalscanner.database.HistoriqueObj
import deen.app.mrschak.myhalalscanner.database.MyHistoricDatabaseHandler
import deen.app.mrschak.myhalalscanner.scan.historic.HistoricScanActivity
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.MalformedURLException
import java.net.URL
import java.net.UnknownHostException
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Every piece of state is a field written by onCreate or by the nested JsonTask, which receives
 * this activity and reads and writes these private fields directly.
 */
class TransitionClass : AppCompatActivity() {
    /**
     * Created on first access rather than at construction, so the context it is handed is the
     * running activity; the first use is during product parsing.
     */
    private val myFunctions: MyFunctions by lazy { MyFunctions(this) }

    /**
     * Set to true only by processRennet, for a product in a cheese category that is not one of the
     * listed soft or spread kinds; it decides whether checkRennet runs.
     */
    private var checkRennet = false
    private lateinit var dataBaseHistoric: MyHistoricDatabaseHandler
    /**
     * Set to true only after isConnected succeeds in doInBackground; while false, onPostExecute
     * shows the no-internet dialog instead of analysing anything.
     */
    private var isConnectionAvailable: Boolean = false
    /**
     * 1 when the product's states lack "ingredients-to-be-completed", otherwise 0; only the value
     * 1 lets the ingredient checks run, and the value is stored in history.
     */
    private var isIngredientsListCompleted: Int = 0
    /**
     * These lateinit objects are assigned only when the matching search flag is on, and
     * objAdditives only under searchForMeat; fillKeyWords reads each one under the same flag, so
     * it never touches an unassigned one.
     */
    private lateinit var objAdditives: JSONObject
    private lateinit var objAlcohol: JSONObject
    private lateinit var objMeat: JSONObject
    private lateinit var objPork: JSONObject
    private lateinit var objRennet: JSONObject
    /**
     * Each starts as a localized header string from onCreate; filExplanationToDisplay or
     * checkRennet appends the matched words to it before it is copied into explicationNotHalal.
     */
    private lateinit var productExplanationAlcohol: String
    private lateinit var productExplanationMeat: String
    private lateinit var productExplanationPork: String
    private lateinit var productExplanationRennet: String
    private lateinit var productExplanationVinegarAlcohol: String
    private var productFound: Boolean = false
    /**
     * Status codes used here: 0 is the starting value and the value for a "halal" label, 1 goes
     * with explicationNotHalal, 2 with explicationMashbooh, and -1 with an unanalysable product.
     */
    private var productStatut: Int = 0
    /**
     * Read from the launching intent; after a fresh product is saved, true opens
     * HistoricScanActivity and false opens PagerActivity.
     */
    private var refresh: Boolean = false
    private lateinit var stepView: StepView
    /**
     * Loaded from the "Settings ..." preferences in onCreate, defaulting to true; each flag gates
     * both loading a keyword file and running the matching check.
     */
    private var searchForPork: Boolean = true
    private var searchForMeat: Boolean = true
    private var searchForAlcohol: Boolean = true
    private var searchForVinegar: Boolean = true
    private var searchForRennet: Boolean = true
    /**
     * Raw text of the asset files, kept only so it can be parsed into the obj* fields.
     */
    private var jsonMeat: String = ""
    private var jsonAlcohol: String = ""
    private var jsonAdditives: String = ""
    private var jsonPork: String = ""
    private var jsonRennet: String = ""
    /**
     * Flat lists of keywords for definite matches; a keyword found in the ingredients sets
     * productStatut to 1.
     */
    private val keywordsPork: ArrayList<String> = java.util.ArrayList()
    private val keywordsMeat: ArrayList<String> = java.util.ArrayList()
    private val keywordsAlcohol: ArrayList<String> = java.util.ArrayList()
    private val keywordsVinegar: ArrayList<String> = java.util.ArrayList()
    private val keywordsRennet: ArrayList<String> = java.util.ArrayList()
    /**
     * Each inner list holds one entry's keywords followed, as its last element, by that entry's
     * explanation in the chosen language; the checks loop over every element but the last.
     */
    private val listOfAllKeyWordsAdditives: ArrayList<ArrayList<String>> = java.util.ArrayList()
    private val listOfKeyWordsMayPork: ArrayList<ArrayList<String>> = java.util.ArrayList()
    private val listOfKeyWordsMayAlcohol: ArrayList<ArrayList<String>> = java.util.ArrayList()
    /**
     * Barcode taken from the "produit_code" extra; it is the history key and is part of the API
     * URL.
     */
    private var codeProduit: String = ""
    private var productName: String = ""
    /**
     * Image URLs from the product, or the IMAGE_NOT_FOUND text when a key is absent.
     */
    private var imageProductPath: String = ""
    private var imageProductPathSmall: String = ""
    private var imageIngredientsPath: String = ""
    private var productBrand: String = ""
    private var productLabels: String = ""
    /**
     * ingredientsList is the working copy: padded with spaces and shrunk as the checks remove
     * matched keywords. ingredientsListToShow is a display copy taken before padding and is what
     * gets saved.
     */
    private var ingredientsList: String = ""
    private var ingredientsListToShow: String = ""
    private var productGenericName: String = ""
    /**
     * productTracesToShow keeps commas for display; productTraces gets commas turned into spaces
     * and a leading space.
     */
    private var productTraces: String = ""
    private var productTracesToShow: String = ""

    /**
     * Both default to a single empty entry, so with no tags the join loops below still run once.
     */
    private var productAdditives: Array<String> = arrayOf("")
    private var productVitamins: Array<String> = arrayOf("")
    private var productAdditifsString: String = ""
    private var productVitaminsString: String = ""
    /**
     * productCategoryHiearchy is the space-joined hierarchy used for the "alcoholic" test;
     * productCategory is the comma-joined list without language prefixes, used by processRennet
     * and saved to history.
     */
    private var productCategoryHiearchy: String = ""
    private var productCategory: String = ""
    private val productCategoryHiearchyArray: ArrayList<String> = java.util.ArrayList()
    private var productCountry: String = ""
    /**
     * Explanation texts for statuses 1, 2 and -1 and for traces; all start empty and are stored in
     * history as built.
     */
    private var explicationNotHalal: String = ""
    private var explicationMashbooh: String = ""
    private var explicationUnknown: String = ""
    private var explicationTraces: String = ""
    /**
     * Words to highlight, joined by the fixed Arabic-script separator string that also ends each
     * entry; the checks use substring tests on these to skip adding a word that is already listed.
     */
    private var listOfWordsToColorRed: String = ""
    private var listOfWordsToColorYellow: String = ""
    /**
     * Words collected for the explanation texts, one list per category; cleanListOfIngredients
     * later removes duplicates.
     */
    private val listOfMeatWordsToDisplay: ArrayList<String> = java.util.ArrayList()
    private val listOfPorkWordsToDisplay: ArrayList<String> = java.util.ArrayList()
    private val listOfAlcoholWordsToDisplay: ArrayList<String> = java.util.ArrayList()
    private val listOfVinegarAlcoholWordsToDisplay: ArrayList<String> = java.util.ArrayList()
    private val listOfRennetWordsToDisplay: ArrayList<String> = java.util.ArrayList()
    private val listOfYellowWordsToDisplay: ArrayList<String> = java.util.ArrayList()

    /**
     * Requires the "refresh" and "produit_code" extras; the !! calls throw if the extras bundle or
     * the code is absent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The same "PREFS" file supplies the theme, the search flags and, in fillKeyWords, the
        // language.
        val preferences = this.getSharedPreferences("PREFS", Context.MODE_PRIVATE)
        // The theme must be set before setContentView inflates the layout, or the views would be
        // built with the default theme.
        if (preferences.getBoolean("mode_night", false))
            setTheme(R.style.DarkTheme)
        else
            setTheme(R.style.LightTheme)
        setContentView(R.layout.activity_transition_class)
        this.refresh = intent.extras!!.getBoolean("refresh")
        this.productExplanationMeat = this.getString(R.string.contains_animal_meat)
        this.productExplanationPork = this.getString(R.string.contains_pork)
        this.productExplanationAlcohol = this.getString(R.string.contains_alcohol)
        this.productExplanationVinegarAlcohol = this.getString(R.string.contains_vinegar_alcohol)
        this.productExplanationRennet = this.getString(R.string.contains_rennet)
        // The StepView must exist before JsonTask starts, because onPreExecute animates it and
        // onProgressUpdate moves it.
        setupStepView()
        this.searchForPork = preferences.getBoolean("Settings Pork", true)
        this.searchForMeat = preferences.getBoolean("Settings Meat", true)
        this.searchForAlcohol = preferences.getBoolean("Settings Alcohol", true)
        this.searchForVinegar = preferences.getBoolean("Settings Vinegar", true)
        this.searchForRennet = preferences.getBoolean("Settings Rennet", true)
        this.codeProduit = intent.extras!!.getString("produit_code")!!
        this.dataBaseHistoric = MyHistoricDatabaseHandler(this)
        // A product already in history is not fetched again; only its code is passed to
        // PagerActivity, which reads the rest from the database.
        if (this.dataBaseHistoric.hasItem(this.codeProduit!!)) {
            val bundle = Bundle()
            val intent = Intent(this, PagerActivity::class.java)
            bundle.putString("produit_code", this.codeProduit)
            intent.putExtras(bundle)
            this.startActivity(intent)
        } else {
            try {
                // Additives are loaded together with meat because checkAdditives runs only when
                // meat searching is on.
                if (this.searchForMeat) {
                    this.jsonMeat = this.loadJSONFromAsset("viandes.json")!!
                    this.objMeat = JSONObject(this.jsonMeat)
                    this.jsonAdditives = this.loadJSONFromAsset("additives.json")!!
                    this.objAdditives = JSONObject(this.jsonAdditives)
                }
                if (this.searchForAlcohol) {
                    this.jsonAlcohol = this.loadJSONFromAsset("alcool.json")!!
                    this.objAlcohol = JSONObject(this.jsonAlcohol)
                }
                if (this.searchForPork) {
                    this.jsonPork = this.loadJSONFromAsset("pork.json")!!
                    this.objPork = JSONObject(this.jsonPork)
                }
                if (this.searchForRennet) {
                    this.jsonRennet = this.loadJSONFromAsset("rennet.json")!!
                    this.objRennet = JSONObject(this.jsonRennet)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            // The barcode is inserted into the API path, so a code such as 3017620422003 requests
            // .../product/3017620422003.json.
            JsonTask(this).execute("https://world.openfoodfacts.org/api/v0/product/${this.codeProduit}.json")
        }
    }

    /**
     * Defines four labelled steps (indexes 0 to 3); JsonTask advances it to step 1 after
     * connecting and to step 2 when the product is found.
     */
    private fun setupStepView() {
        this.stepView = findViewById(R.id.step_view)
        this.stepView.state.animationType(StepView.ANIMATION_ALL).steps(listOf(getString(R.string.connection), getString(R.string.product_search), getString(R.string.details), getString(R.string.search_alternatives))).animationDuration(resources.getInteger(android.R.integer.config_shortAnimTime)).commit()
    }

    /**
     * Reads the whole asset into a buffer sized by available(), in a single read, and decodes it
     * as UTF-8 text; returns null if the asset cannot be opened or read.
     */
    private fun loadJSONFromAsset(file: String): String? {
        try {
            val inputStream = applicationContext.assets.open(file)
            val buffer = ByteArray(inputStream.available())
            inputStream.read(buffer)
            inputStream.close()
            return String(buffer)
        } catch (e: java.io.IOException) {
            e.printStackTrace()
            return null

        }

    }

    /**
     * Checks reachability by resolving a fixed host name on a one-thread executor and waiting at
     * most 5000 ms for the answer. A failed lookup returns null inside the task, and interruption,
     * an exception in the task or a timeout are caught and logged, so each of those cases yields
     * false.
     */
    private fun isConnected(): Boolean {
        var inetAddress: InetAddress? = null
        try {
            val executor = Executors.newSingleThreadExecutor()
            val future = executor.submit(Callable {
                try {
                    return@Callable InetAddress.getByName("google.com")
                } catch (e: UnknownHostException) {
                    return@Callable null
                }
            })
            // shutdown stops the executor from taking new tasks but lets the pending lookup
            // finish.
            executor.shutdown()
            inetAddress = future[5000, TimeUnit.MILLISECONDS]
            future.cancel(true)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        } catch (e: ExecutionException) {
            e.printStackTrace()
        } catch (e: TimeoutException) {
            e.printStackTrace()
        }
        return inetAddress != null
    }

    companion object {
        /**
         * Stored as the image path whenever the product has no image URL; it is a plain string,
         * not a resource id.
         */
        private const val IMAGE_NOT_FOUND = "R.drawable.image_non_disponible"

        /**
         * The URL passed to execute is read as params[0]; doInBackground fills the activity's
         * fields and onPostExecute turns them into a saved result and a navigation step.
         */
        class JsonTask(private val myActivity: TransitionClass) : CoroutinesAsyncTask<String, String, String>() {
            /**
             * Step index shared with onProgressUpdate: it is incremented before each
             * publishProgress, so the published values are 1 and then 2.
             */
            private var step = 0

            /**
             * Fades the StepView in with the alpha_in animator before the lookup starts.
             */
            override fun onPreExecute() {

                super.onPreExecute()
                with(AnimatorInflater.loadAnimator(myActivity, R.animator.alpha_in)) {
                    if (this != null) {
                        this.setTarget(myActivity.stepView)
                        this.start()
                    }
                }
            }

            /**
             * The published string is ignored; the StepView is moved to the current value of the
             * step field.
             */
            override fun onProgressUpdate(vararg values: String?) {
                super.onProgressUpdate(*values)
                myActivity.stepView.go(step, true)
            }

            /**
             * Always returns null; results reach onPostExecute only through the activity's fields.
             * When isConnected fails nothing is fetched and isConnectionAvailable stays false.
             */
            override fun doInBackground(vararg params: String?): String? {
                if (myActivity.isConnected()) {
                    publishProgress((++step).toString())

                    // The keyword lists must be filled before onPostExecute runs the checks; this
                    // happens here, after the connection test, so offline runs leave them empty.
                    fillKeyWords(myActivity)


                    myActivity.isConnectionAvailable = true
                    var connection: HttpURLConnection? = null
                    var reader: BufferedReader? = null

                    try {
                        val url = URL(params[0])
                        connection = url.openConnection() as HttpURLConnection
                        connection!!.connect()

                        reader = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8))

                        val buffer = StringBuilder()
                        // Each line is followed by "\n", so the JSON text reaches the parser with
                        // its line breaks intact.
                        val iterator = reader.lineSequence().iterator()
                        while (iterator.hasNext()) {
                            buffer.append(iterator.next()).append("\n")
                        }

                        val jsonResult = JSONObject(buffer.toString())

                        // A status of 1 marks a found product; any other status leaves
                        // productFound false, and onPostExecute then shows the "product not found"
                        // dialog.
                        if (jsonResult.getInt("status") == 1) {

                            publishProgress((++step).toString())


                            // Set before the remaining fields are read, so a JSONException further
                            // down still leaves productFound true, and the product is analysed and
                            // saved with whatever fields were filled before the failure.
                            myActivity.productFound = true

                            val jsonObject = jsonResult.getJSONObject("product")

                            // A missing name is replaced by a localized "unknown name" string
                            // rather than being left empty.
                            if (jsonObject.has("product_name")) {
                                myActivity.productName = jsonObject.getString("product_name")
                            } else {
                                myActivity.productName = myActivity.getString(R.string.nom_inconnu)
                            }

                            if (jsonObject.has("image_url")) {
                                myActivity.imageProductPath = jsonObject.getString("image_url")
                            } else {
                                myActivity.imageProductPath = TransitionClass.IMAGE_NOT_FOUND
                            }

                            if (jsonObject.has("image_small_url")) {
                                myActivity.imageProductPathSmall = jsonObject.getString("image_small_url")
                            } else {
                                myActivity.imageProductPathSmall = TransitionClass.IMAGE_NOT_FOUND
                            }

                            if (jsonObject.has("image_ingredients_url")) {
                                myActivity.imageIngredientsPath = jsonObject.getString("image_ingredients_url")
                            } else {
                                myActivity.imageIngredientsPath = TransitionClass.IMAGE_NOT_FOUND
                            }

                            if (jsonObject.has("brands")) {
                                myActivity.productBrand = jsonObject.optString("brands")
                            }

                            // Labels pass through cleanProductLabel, and onPostExecute and
                            // processRennet search the result for "halal", "vegan" and vegetarian
                            // words.
                            if (jsonObject.has("labels")) {
                                myActivity.productLabels = myActivity.myFunctions.cleanProductLabel(jsonObject.getString("labels"))
                            }

                            // An empty value or the literal text "null" leaves ingredientsList
                            // empty.
                            if (jsonObject.has("ingredients_text")) {
                                if (jsonObject.getString("ingredients_text").length > 0 && (jsonObject.getString("ingredients_text") != "null")) {
                                    myActivity.ingredientsList = jsonObject.getString("ingredients_text")
                                }
                            }
                            myActivity.ingredientsList = myActivity.myFunctions.repair(myActivity.ingredientsList)

                            // Builds the saved display copy. "mono e " is swapped for a
                            // placeholder so the " e " to " e" join does not touch it, then
                            // restored: "sel, e 330, mono e diglicéridos" becomes "sel, e330, mono
                            // e diglicéridos". The last two replacements put a space back into the
                            // joined "ediglicéridos" and "edigliceridi".
                            myActivity.ingredientsListToShow = myActivity.ingredientsList.replace(":", ": ").replace("&quot;", "\"").replace("mono e ", "%%%%%%%").replace(" e ", " e").replace("%%%%%%%", "mono e ").replace("(e ", "(e").replace("&", "and").replace("  ", " ").replace("' ", "'").replace("ediglicéridos".toRegex(), "e diglicéridos").replace("edigliceridi".toRegex(), "e digliceridi")

                            // Matching looks for " keyword ", so the padding lets a keyword at the
                            // very start or end of the text match: "porc" becomes " porc ".
                            myActivity.ingredientsList = " " + myActivity.ingredientsList + " "

                            // When vinegar is not searched, vinegar keywords are handed to
                            // deleteVinegar before the other checks see the text; keywordsVinegar
                            // is filled only when alcohol searching is on.
                            if (!myActivity.searchForVinegar) {
                                myActivity.ingredientsList = myActivity.myFunctions.deleteVinegar(myActivity.ingredientsList, myActivity.keywordsVinegar)
                            }
                            // After padding, an empty list has length 2 and a one-character list
                            // length 3, so only text of two or more characters goes to
                            // enleverFauxPositifs.
                            if (myActivity.ingredientsList.length > 3) {
                                myActivity.ingredientsList = myActivity.myFunctions.enleverFauxPositifs(myActivity.ingredientsList)
                            }
                            // The key named by the generic_name_lang string resource is preferred;
                            // plain "generic_name" is the fallback.
                            if (jsonObject.has(myActivity.getString(R.string.generic_name_lang))) {
                                myActivity.productGenericName = jsonObject.getString(myActivity.getString(R.string.generic_name_lang))
                            } else if (jsonObject.has("generic_name")) {
                                myActivity.productGenericName = jsonObject.optString("generic_name")
                            }

                            if (jsonObject.has("traces")) {
                                myActivity.productTraces = myActivity.myFunctions.cleanProductLabel(jsonObject.getString("traces"))
                            }

                            // Example: "milk, , nuts" shows as "milk, nuts", and for matching
                            // becomes " milk   nuts".
                            if (myActivity.productTraces.length > 0) {
                                myActivity.productTracesToShow = myActivity.productTraces.replace(", ,", ",").replace("-", " ").replace(".", " ")
                                myActivity.productTraces = " " + myActivity.productTraces.replace(",", " ")
                            }

                            var jsonArray: JSONArray? = null

                            if (jsonObject.has("additives_tags")) {
                                jsonArray = jsonObject.getJSONArray("additives_tags")
                            }
                            if (jsonArray != null && jsonArray.length() > 0) {
                                myActivity.productAdditives = Array(jsonArray.length()) { "" }
                                for (i in 0 until jsonArray.length()) {
                                    myActivity.productAdditives[i] = jsonArray.get(i).toString()
                                    // Tags such as "en:e330" become "E330"; every entry, including
                                    // the last, is followed by the separator string.
                                    myActivity.productAdditives[i] = myActivity.productAdditives[i].replace("en:e".toRegex(), "E")
                                }
                            }
                            var i = 0
                            val additivesCount = myActivity.productAdditives.size

                            while (i < additivesCount) {
                                myActivity.productAdditifsString = myActivity.productAdditifsString + myActivity.productAdditives[i] + "سلمى و ريم"
                                i++
                            }

                            jsonArray = null
                            if (jsonObject.has("vitamins_tags")) {
                                jsonArray = jsonObject.getJSONArray("vitamins_tags")
                            }
                            if (jsonArray != null && jsonArray.length() > 0) {
                                myActivity.productVitamins = Array(jsonArray.length()) { "" }
                                for (i in 0 until jsonArray.length()) {
                                    // Tags such as "en:vitamin-c" become "vitamin c" and are
                                    // joined with a trailing space each.
                                    myActivity.productVitamins[i] = jsonArray.get(i).toString().replace("en:", "").replace("-", " ")
                                }
                            }

                            var j = 0
                            val vitaminsCount = myActivity.productVitamins!!.size

                            while (j < vitaminsCount) {
                                myActivity.productVitaminsString = myActivity.productVitaminsString + myActivity.productVitamins!![j] + " "
                                j++
                            }

                            // A product flagged "ingredients-to-be-completed" gets status -1 here;
                            // onPostExecute then skips the checks and sets the "could not analyse"
                            // explanation.
                            if (jsonObject.getString("states").contains("ingredients-to-be-completed")) {
                                myActivity.productStatut = -1
                                myActivity.isIngredientsListCompleted = 0
                            } else {
                                myActivity.isIngredientsListCompleted = 1
                            }

                            // For each hierarchy entry, "en:dairies" is added to the array, "
                            // en:dairies" to the space-joined string and "dairies," to
                            // productCategory; the array is re-read from jsonObject on every pass.
                            var k = 0
                            val categoriesCount = jsonObject.getJSONArray("categories_hierarchy").length()

                            while (k < categoriesCount) {
                                myActivity.productCategoryHiearchyArray.add(jsonObject.getJSONArray("categories_hierarchy").getString(k))
                                myActivity.productCategoryHiearchy = " " + myActivity.productCategoryHiearchy + " " + jsonObject.getJSONArray("categories_hierarchy").get(k)
                                myActivity.productCategory = myActivity.productCategory + myActivity.productCategoryHiearchyArray[k].replace("en:", "").replace("es:", "").replace("fr:", "") + ","
                                k += 1
                            }
                            // "non-alcoholic" first becomes "non alcoholic" and then "gazouz", so
                            // the contains("alcoholic") test in onPostExecute does not treat
                            // non-alcoholic drinks as alcoholic ones.
                            myActivity.productCategoryHiearchy = myActivity.productCategoryHiearchy!!.replace("-", " ").replace("non alcoholic", "gazouz")
                            if (jsonObject.has("countries")) {
                                myActivity.productCountry = jsonObject.getString("countries")
                            }


                        }

                    } catch (e: MalformedURLException) {
                        e.printStackTrace()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    } finally {
                        connection?.disconnect()
                        try {
                            reader?.close()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                }
                return null
            }


            /**
             * Copies the keyword JSON into the activity's lists, touching each obj* field only
             * under the search flag that loaded it. For an entry
             * {"KeyWord":["e120","carmine"],"Explanation_fr":"x"}, with French chosen, the inner
             * list is ["e120","carmine","x"].
             */
            private fun fillKeyWords(myActivity: TransitionClass) {
                var keyWordAdditivesToCheck: ArrayList<String> = java.util.ArrayList()
                var keyWordMayToCheck: ArrayList<String> = java.util.ArrayList()
                var keyWordAlcohol: ArrayList<String> = java.util.ArrayList()
                if (myActivity.searchForPork) {
                    for (i in 0 until myActivity.objPork.getJSONArray("Pork").length()) {
                        try {
                            myActivity.keywordsPork.add(myActivity.objPork.getJSONArray("Pork").getString(i))
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                    }
                    // An entry whose KeyWord array is empty gets no explanation appended, so an
                    // empty inner list is added; the checks' loops then run zero times for it.
                    for (i in 0 until myActivity.objPork.getJSONArray("May_Pork").length()) {
                        for (j in 0 until myActivity.objPork.getJSONArray("May_Pork").getJSONObject(i).getJSONArray("KeyWord").length()) {
                            try {
                                keyWordMayToCheck.add(myActivity.objPork.getJSONArray("May_Pork").getJSONObject(i).getJSONArray("KeyWord").getString(j))
                                if (j == myActivity.objPork.getJSONArray("May_Pork").getJSONObject(i).getJSONArray("KeyWord").length() - 1) {
                                    // Only "fr", "es" and "ar" choose their own explanation key;
                                    // every other value, including the default "langue_actuelle",
                                    // falls back to English.
                                    val languageSettings = myActivity.getSharedPreferences("PREFS", Context.MODE_PRIVATE).getString("langue_par_default", "langue_actuelle")
                                    var keyExplanation = ""
                                    when (languageSettings) {
                                        "fr" -> keyExplanation = "Explanation_fr"
                                        "es" -> keyExplanation = "Explanation_es"
                                        "ar" -> keyExplanation = "Explanation_ar"
                                        else -> keyExplanation = "Explanation_en"
                                    }
                                    keyWordMayToCheck.add(myActivity.objPork.getJSONArray("May_Pork").getJSONObject(i).getString(keyExplanation))
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }

                        }
                        // Each entry gets a fresh inner list, so one entry's keywords never merge
                        // into the next.
                        myActivity.listOfKeyWordsMayPork.add(keyWordMayToCheck)
                        keyWordMayToCheck = java.util.ArrayList()
                    }
                }

                if (myActivity.searchForMeat) {
                    for (i in 0 until myActivity.objMeat.getJSONArray("Viandes").length()) {
                        try {
                            myActivity.keywordsMeat.add(myActivity.objMeat.getJSONArray("Viandes").getString(i))
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                    }
                    // The additive entries use the same keyword-plus-explanation layout as
                    // May_Pork and are checked by checkAdditives.
                    for (i in 0 until myActivity.objAdditives.getJSONArray("Additives").length()) {
                        for (j in 0 until myActivity.objAdditives.getJSONArray("Additives").getJSONObject(i).getJSONArray("KeyWord").length()) {
                            try {
                                keyWordAdditivesToCheck.add(myActivity.objAdditives.getJSONArray("Additives").getJSONObject(i).getJSONArray("KeyWord").getString(j))
                                if (j == myActivity.objAdditives.getJSONArray("Additives").getJSONObject(i).getJSONArray("KeyWord").length() - 1) {
                                    val languageSettings = myActivity.getSharedPreferences("PREFS", Context.MODE_PRIVATE).getString("langue_par_default", "langue_actuelle")
                                    var keyExplanation = ""
                                    when (languageSettings) {
                                        "fr" -> keyExplanation = "Explanation_fr"
                                        "es" -> keyExplanation = "Explanation_es"
                                        "ar" -> keyExplanation = "Explanation_ar"
                                        else -> keyExplanation = "Explanation_en"
                                    }
                                    keyWordAdditivesToCheck.add(myActivity.objAdditives.getJSONArray("Additives").getJSONObject(i).getString(keyExplanation))
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }

                        }
                        myActivity.listOfAllKeyWordsAdditives.add(keyWordAdditivesToCheck)
                        keyWordAdditivesToCheck = java.util.ArrayList()
                    }
                }
                if (myActivity.searchForAlcohol) {
                    for (i in 0 until myActivity.objAlcohol.getJSONArray("Alcohol").length()) {
                        try {
                            myActivity.keywordsAlcohol.add(myActivity.objAlcohol.getJSONArray("Alcohol").getString(i))
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                    }

                    for (i in 0 until myActivity.objAlcohol.getJSONArray("May_Alcohol").length()) {
                        for (j in 0 until myActivity.objAlcohol.getJSONArray("May_Alcohol").getJSONObject(i).getJSONArray("KeyWord").length()) {
                            try {
                                keyWordAlcohol.add(myActivity.objAlcohol.getJSONArray("May_Alcohol").getJSONObject(i).getJSONArray("KeyWord").getString(j))
                                if (j == myActivity.objAlcohol.getJSONArray("May_Alcohol").getJSONObject(i).getJSONArray("KeyWord").length() - 1) {
                                    val languageSettings = myActivity.getSharedPreferences("PREFS", Context.MODE_PRIVATE).getString("langue_par_default", "langue_actuelle")
                                    var keyExplanation = ""
                                    when (languageSettings) {
                                        "fr" -> keyExplanation = "Explanation_fr"
                                        "es" -> keyExplanation = "Explanation_es"
                                        "ar" -> keyExplanation = "Explanation_ar"
                                        else -> keyExplanation = "Explanation_en"
                                    }
                                    keyWordAlcohol.add(myActivity.objAlcohol.getJSONArray("May_Alcohol").getJSONObject(i).getString(keyExplanation))
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }

                        }
                        myActivity.listOfKeyWordsMayAlcohol.add(keyWordAlcohol)
                        keyWordAlcohol = java.util.ArrayList()
                    }

                    // Vinegar keywords come from the alcohol file, so they are filled only when
                    // alcohol searching is on.
                    for (i in 0 until myActivity.objAlcohol.getJSONArray("Vinegar").length()) {
                        try {
                            myActivity.keywordsVinegar.add(myActivity.objAlcohol.getJSONArray("Vinegar").getString(i))
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                    }
                }
                if (myActivity.searchForRennet) {
                    for (i in 0 until myActivity.objRennet.getJSONArray("Rennet").length()) {
                        try {
                            myActivity.keywordsRennet.add(myActivity.objRennet.getJSONArray("Rennet").getString(i))
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                    }
                }
            }

            /**
             * Decides the outcome from the fields set in the background. Offline shows a retry
             * dialog; an unknown product shows a dialog that finishes the activity; a found
             * product is checked, saved to history and opened.
             */
            override fun onPostExecute(result: String?) {
                super.onPostExecute(result)

                if (myActivity.isConnectionAvailable) {
                    if (myActivity.productFound) {
                        // A label containing "halal" skips every check and keeps status 0; an
                        // alcoholic category gives status 1 when alcohol searching is on and
                        // leaves status 0 otherwise.
                        if (!myActivity.productLabels.toLowerCase().contains("halal")) {
                            if (!myActivity.productCategoryHiearchy!!.toLowerCase().contains("alcoholic")) {
                                if (myActivity.isIngredientsListCompleted == 1) {


                                    // Rennet runs first, while productStatut is still 0, because
                                    // checkRennet only searches when the status is 0.
                                    if (myActivity.searchForRennet) {
                                        if (processRennet()) {
                                            checkRennet()
                                        }
                                    }

                                    // Each check removes what it matched from ingredientsList, so
                                    // the order matters: a word listed for both pork and meat is
                                    // only counted as pork.
                                    if (myActivity.searchForPork) {
                                        checkIngredients(myActivity.keywordsPork, "Pork")

                                        checkMayContains(myActivity.listOfKeyWordsMayPork)
                                    }

                                    if (myActivity.searchForMeat) {
                                        checkIngredients(myActivity.keywordsMeat, "Meat")
                                        checkAdditives()
                                    }

                                    // Vinegar runs before the alcohol keywords, and each vinegar
                                    // match is removed from the text, so an alcohol keyword inside
                                    // a matched vinegar phrase is not counted again as alcohol.
                                    if (myActivity.searchForVinegar) {
                                        checkVinegar()
                                    }

                                    if (myActivity.searchForAlcohol) {
                                        checkIngredients(myActivity.keywordsAlcohol, "Alcohol")
                                        checkMayContains(myActivity.listOfKeyWordsMayAlcohol)
                                    }

                                    // Removes duplicates gathered across the checks before the
                                    // explanation texts are built from these lists.
                                    cleanListOfIngredients(myActivity.listOfMeatWordsToDisplay)
                                    cleanListOfIngredients(myActivity.listOfPorkWordsToDisplay)
                                    cleanListOfIngredients(myActivity.listOfAlcoholWordsToDisplay)
                                    cleanListOfIngredients(myActivity.listOfVinegarAlcoholWordsToDisplay)
                                    cleanListOfIngredients(myActivity.listOfRennetWordsToDisplay)
                                    cleanListOfIngredients(myActivity.listOfYellowWordsToDisplay)

                                    filExplanationToDisplay()

                                } else {
                                    // Reached when the product's states mark its ingredient list
                                    // as incomplete.
                                    myActivity.explicationUnknown = myActivity.getString(R.string.could_not_analyse_product)
                                    myActivity.productStatut = -1
                                }

                            } else if (myActivity.searchForAlcohol) {
                                myActivity.productStatut = 1
                                myActivity.explicationNotHalal = myActivity.getString(R.string.alcoholic_beverages_haram)
                            }
                        } else {
                            myActivity.productStatut = 0
                        }


                        // The history entry is saved for every found product, including
                        // halal-labelled and alcoholic ones, before navigating.
                        myActivity.dataBaseHistoric = MyHistoricDatabaseHandler(myActivity)

                        // Timestamp text in the device locale, with a medium date and a short
                        // time.
                        val currentDateandTime = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault()).format(Date())
                        val historicObjet = HistoriqueObj(myActivity.codeProduit, currentDateandTime, myActivity.productName, myActivity.productGenericName, myActivity.productBrand, myActivity.productLabels, myActivity.imageProductPath, myActivity.imageProductPathSmall, myActivity.ingredientsListToShow, "", myActivity.imageIngredientsPath, myActivity.listOfWordsToColorRed, myActivity.listOfWordsToColorYellow, "", "", myActivity.isIngredientsListCompleted, myActivity.explicationNotHalal, myActivity.explicationMashbooh, myActivity.explicationUnknown, myActivity.explicationTraces, myActivity.productStatut, myActivity.productCategory, myActivity.productCountry)

                        myActivity.dataBaseHistoric.addToHistorique(historicObjet)
                        // refresh sends the user to the history list; otherwise the result page
                        // for this code opens.
                        if (myActivity.refresh) {
                            myActivity.startActivity(Intent(myActivity, HistoricScanActivity::class.java))
                        } else {
                            val bundle = Bundle()
                            val intent = Intent(myActivity, PagerActivity::class.java)
                            bundle.putString("produit_code", myActivity.codeProduit)
                            intent.putExtras(bundle)
                            myActivity.startActivity(intent)
                        }

                    } else {
                        val cdc = CustomDialogClass(myActivity,
                                myActivity.getString(R.string.produit_introuvable),
                                myActivity.getString(R.string.please_add_product),
                                R.drawable.introuvable,
                                myActivity.getString(R.string.cancel),
                                myActivity.getString(R.string.add),
                                "scan",
                                myActivity.codeProduit)
                        cdc.window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
                        cdc.show()
                        // Any dismissal of the not-found dialog closes this activity.
                        cdc.setOnDismissListener { myActivity.finish() }

                    }
                } else {
                    // No dismiss listener is set on this dialog, so the activity stays open behind
                    // it.
                    myActivity.runOnUiThread {
                        val cdc = CustomDialogClass(myActivity,
                                myActivity.getString(R.string.error_connextion),
                                myActivity.getString(R.string.no_internet),
                                R.drawable.no_internet,
                                myActivity.getString(R.string.cancel),
                                myActivity.getString(R.string.try_again),
                                "scan",
                                myActivity.codeProduit)
                        cdc.window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
                        cdc.show()
                    }
                }
            }

            /**
             * Returns whether checkRennet should run. Vegan or vegetarian labels turn "enzyme",
             * "présure" and "rennet" in the working text into "renveg" and return false. Otherwise
             * the flag is set only for a cheese category not on the soft-cheese list.
             */
            private fun processRennet(): Boolean {
                if (myActivity.productLabels.toLowerCase().contains("vegan") || myActivity.productLabels.toLowerCase().contains("vegetarian") || myActivity.productLabels.toLowerCase().contains("végétarien") || myActivity.productLabels.toLowerCase().contains("végétalien")) {
                    myActivity.ingredientsList = myActivity.ingredientsList.replace("enzyme", "renveg").replace("présure", "renveg").replace("rennet", "renveg")
                    myActivity.checkRennet = false
                } else {
                    // Category phrases that mention cheese without being cheese are rewritten
                    // first: "cheese sauces,pasta," becomes "sauce,pasta," and then no longer
                    // matches any cheese word.
                    var categories = myActivity.productCategory.toLowerCase().replace("cheese sauces", "sauce").replace("au fromage", " ").replace("with cheese", " ").replace("double cream cheeses", "cheeses").replace("olives et fromage", "olives").replace("-", " ")
                    categories = categories.toLowerCase()
                    val cheeseWords = listOf("cheese", "fromage", "käse", "queso", "queijo", "kazen", "formatge")
                    if (cheeseWords.any { categories.contains(it) }) {
                        // Example: "cheeses,cream cheeses," contains "cheese" but also "cream
                        // cheeses", so the flag stays false and rennet is not checked.
                        val vegetarianCheeses = listOf("plant-based foods", "cheese spreads", "processed cheese", "melted cheese", "fromages à pâte fraîche", "fromages blancs", "cottage cheese", "fromages à tartiner", "cream cheeses", "frischkäse", "cheesecake", "pindakazen", "pizza", "quesos para untar", "petit suisse", "fresh cheese")
                        if (!vegetarianCheeses.any { categories.contains(it) } && !(categories.contains("fresh cheese"))) {
                            myActivity.checkRennet = true
                        }
                    }
                }
                return myActivity.checkRennet
            }

            /**
             * Appends the pork, meat, alcohol and vinegar texts to explicationNotHalal in that
             * order, each headed by its localized text and followed by its words as "✦ word"
             * entries separated by tabs. Rennet words are written by checkRennet instead.
             */
            private fun filExplanationToDisplay() {

                if (myActivity.listOfPorkWordsToDisplay.isNotEmpty()) {
                    for (word in myActivity.listOfPorkWordsToDisplay) {
                        myActivity.productExplanationPork = myActivity.productExplanationPork + "✦ " + word + "\t\t\t"
                    }
                    // When the existing text contains the exact word "Contains", an extra blank
                    // line is added before the next block.
                    if (myActivity.explicationNotHalal.contains("Contains")) {
                        myActivity.explicationNotHalal = myActivity.explicationNotHalal + "\n\n"
                    }
                    myActivity.explicationNotHalal = myActivity.explicationNotHalal + myActivity.productExplanationPork + "\n\n"
                }

                if (myActivity.listOfMeatWordsToDisplay.isNotEmpty()) {
                    for (word in myActivity.listOfMeatWordsToDisplay) {
                        myActivity.productExplanationMeat = myActivity.productExplanationMeat + "✦ " + word + "\t\t\t"
                    }
                    if (myActivity.explicationNotHalal.contains("Contains")) {
                        myActivity.explicationNotHalal = myActivity.explicationNotHalal + "\n\n"
                    }
                    myActivity.explicationNotHalal = myActivity.explicationNotHalal + myActivity.productExplanationMeat + "\n\n"
                }

                if (myActivity.listOfAlcoholWordsToDisplay.isNotEmpty()) {
                    for (word in myActivity.listOfAlcoholWordsToDisplay) {
                        myActivity.productExplanationAlcohol = myActivity.productExplanationAlcohol + "✦ " + word + "\t\t\t"
                    }
                    if (myActivity.explicationNotHalal.contains("Contains")) {
                        myActivity.explicationNotHalal = myActivity.explicationNotHalal + "\n\n"
                    }
                    myActivity.explicationNotHalal = myActivity.explicationNotHalal + myActivity.productExplanationAlcohol + "\n\n"
                }

                if (myActivity.listOfVinegarAlcoholWordsToDisplay.isNotEmpty()) {
                    for (word in myActivity.listOfVinegarAlcoholWordsToDisplay) {
                        myActivity.productExplanationVinegarAlcohol = myActivity.productExplanationVinegarAlcohol + "✦ " + word + "\t\t\t"

                    }
                    if (myActivity.explicationNotHalal.contains("Contains")) {
                        myActivity.explicationNotHalal = myActivity.explicationNotHalal + "\n\n"
                    }
                    myActivity.explicationNotHalal = myActivity.explicationNotHalal + myActivity.productExplanationVinegarAlcohol + "\n\n"
                }
            }

            /**
             * Each vinegar keyword found sets status 1, is removed from the working text and is
             * added to the red highlights.
             */
            private fun checkVinegar() {
                for (keyword in myActivity.keywordsVinegar) {
                    if (myActivity.ingredientsList.toLowerCase().contains(" " + keyword.toLowerCase() + " ")) {
                        myActivity.productStatut = 1
                        myActivity.ingredientsList = myActivity.ingredientsList.replace(keyword, " ")
                        // The display list gets the keyword only if it is not already a substring
                        // of the red string; the red string itself gets it on every match.
                        if (!myActivity.listOfWordsToColorRed!!.contains(keyword.toLowerCase().replace("♦ ", "'"))) {
                            myActivity.listOfVinegarAlcoholWordsToDisplay.add(removeLastAndFirstChar(keyword.toLowerCase()).replace("♦ ", "'"))
                        }
                        myActivity.listOfWordsToColorRed = myActivity.listOfWordsToColorRed + removeLastAndFirstChar(keyword.toLowerCase().replace("♦ ", "'")) + "سلمى و ريم"

                    }
                }
            }

            /**
             * When a rennet keyword is found, status becomes 1 and the word is shown in red. When
             * none is found and the text has no "renveg", status becomes 2, with a yellow "may
             * contain rennet" word and advice to ask the brand.
             */
            private fun checkRennet() {

                if (myActivity.productStatut == 0) {
                    for (keyword in myActivity.keywordsRennet) {

                        if (myActivity.ingredientsList.toLowerCase().contains(" " + keyword.toLowerCase() + " ")) {
                            myActivity.productStatut = 1
                            if (!myActivity.listOfWordsToColorRed!!.contains(keyword.toLowerCase().replace("♦ ", "'"))) {
                                myActivity.listOfRennetWordsToDisplay.add(removeLastAndFirstChar(keyword.toLowerCase()).replace("♦ ", "'"))
                            }
                            myActivity.listOfWordsToColorRed = myActivity.listOfWordsToColorRed + removeLastAndFirstChar(keyword.toLowerCase().replace("♦ ", "'")) + "سلمى و ريم"
                        }
                    }

                    if (myActivity.productStatut != 1) {
                        if (!myActivity.ingredientsList.toLowerCase().contains("renveg")) {
                            myActivity.productStatut = 2
                            myActivity.listOfYellowWordsToDisplay.add(myActivity.getString(R.string.may_contain_rennet))
                            myActivity.listOfWordsToColorYellow = myActivity.listOfWordsToColorYellow + myActivity.getString(R.string.rennet) + "سلمى و ريم"
                            myActivity.listOfWordsToColorRed = myActivity.listOfWordsToColorRed + myActivity.getString(R.string.animal) + "سلمى و ريم"
                            myActivity.explicationMashbooh = "✦" + myActivity.getString(R.string.may_contain_rennet) + " \n"
                            myActivity.explicationMashbooh = myActivity.explicationMashbooh + "- " + myActivity.getString(R.string.contact_customer_service_to_know_rennet)
                            // The brand is appended only when it is longer than one character.
                            if (myActivity.productBrand.length > 1) {
                                myActivity.explicationMashbooh = myActivity.explicationMashbooh + " : " + myActivity.productBrand
                            }
                        }
                    }
                }

                for (word in myActivity.listOfRennetWordsToDisplay) {
                    // Only while the text still equals the header does the first word go in
                    // without a tab prefix. Every later word is tab-separated.
                    if (myActivity.productExplanationRennet == myActivity.getString(R.string.contains_rennet)) {
                        myActivity.productExplanationRennet = myActivity.productExplanationRennet + "✦ " + word
                    } else {
                        myActivity.productExplanationRennet = myActivity.productExplanationRennet + "\t\t\t✦ " + word
                    }
                    // explicationNotHalal is overwritten, not appended, on every pass; because
                    // rennet runs first it is empty beforehand, and later categories append after
                    // it.
                    myActivity.explicationNotHalal = myActivity.productExplanationRennet + " \n"
                }
            }

            /**
             * Duplicates are removed through a HashSet, so the list's order afterwards is not the
             * order in which words were found.
             */
            private fun cleanListOfIngredients(wordsToDisplay: ArrayList<String>) {
                val uniqueWords = HashSet(wordsToDisplay)
                wordsToDisplay.clear()
                wordsToDisplay.addAll(uniqueWords)
            }

            /**
             * Any additive keyword found gives status 2 unless a definite match already set 1, and
             * is removed from the working text.
             */
            private fun checkAdditives() {
                for (keyWordEachAdditives in myActivity.listOfAllKeyWordsAdditives) {
                    // The last element is the explanation, not a keyword, so it is excluded from
                    // matching.
                    for (i in 0 until keyWordEachAdditives.size - 1) {


                        if (myActivity.ingredientsList?.toLowerCase()!!.contains(" " + keyWordEachAdditives[i].toLowerCase() + " ")) {

                            myActivity.ingredientsList = myActivity.ingredientsList.replace(keyWordEachAdditives[i], " ")

                            if (myActivity.productStatut != 1) {
                                myActivity.productStatut = 2
                            }

                            // Additives that share an explanation are grouped under one copy of
                            // it. With explanation X, matching "e120" and then "carmine" gives "✦
                            // carmine \t\t\t ✦ e120 \nX\n\n".
                            if (myActivity.explicationMashbooh!!.contains(keyWordEachAdditives[keyWordEachAdditives.size - 1])) {
                                myActivity.explicationMashbooh = "✦ " + keyWordEachAdditives[i].toLowerCase().replace("♦ ", "'") + " \t\t\t " + myActivity.explicationMashbooh
                            } else {
                                myActivity.explicationMashbooh = "✦ " + keyWordEachAdditives[i].toLowerCase().replace("♦ ", "'") + " \n" + keyWordEachAdditives[keyWordEachAdditives.size - 1] + "\n\n" + myActivity.explicationMashbooh
                            }
                            if (!myActivity.listOfWordsToColorYellow.contains(keyWordEachAdditives[i].toLowerCase().replace("♦ ", "'"))) {
                                myActivity.listOfYellowWordsToDisplay.add(keyWordEachAdditives[i].toLowerCase().replace("♦ ", "'"))
                            }
                            myActivity.listOfWordsToColorYellow = myActivity.listOfWordsToColorYellow + keyWordEachAdditives[i].toLowerCase().replace("♦ ", "'") + "سلمى و ريم"
                        }
                    }
                }
            }

            /**
             * Works like checkAdditives, for the "may contain" pork and alcohol lists: a match
             * sets status 2 unless it is already 1, and prepends the word to explicationMashbooh
             * with its entry's explanation.
             */
            private fun checkMayContains(listOfKeyWordsMaycontains: ArrayList<ArrayList<String>>) {

                for (keyWordEachMayContains in listOfKeyWordsMaycontains) {
                    for (i in 0 until keyWordEachMayContains.size - 1) {
                        if (myActivity.ingredientsList.toLowerCase().contains(" " + keyWordEachMayContains[i].toLowerCase() + " ")) {
                            myActivity.ingredientsList = myActivity.ingredientsList.replace(keyWordEachMayContains[i], " ")

                            if (myActivity.productStatut != 1) {
                                myActivity.productStatut = 2
                            }

                            if (myActivity.explicationMashbooh.contains(keyWordEachMayContains[keyWordEachMayContains.size - 1])) {
                                myActivity.explicationMashbooh = "✦ " + keyWordEachMayContains[i].toLowerCase().replace("♦ ", "'") + " \t\t\t" + myActivity.explicationMashbooh
                            } else {
                                myActivity.explicationMashbooh = "✦ " + keyWordEachMayContains[i].toLowerCase().replace("♦ ", "'") + " \n" + keyWordEachMayContains[keyWordEachMayContains.size - 1] + "\n\n" + myActivity.explicationMashbooh
                            }
                            if (!myActivity.listOfWordsToColorYellow.contains(keyWordEachMayContains[i].toLowerCase().replace("♦ ", "'"))) {
                                myActivity.listOfYellowWordsToDisplay.add(keyWordEachMayContains[i].toLowerCase().replace("♦ ", "'"))
                            }
                            myActivity.listOfWordsToColorYellow = myActivity.listOfWordsToColorYellow + keyWordEachMayContains[i].toLowerCase().replace("♦ ", "'") + "سلمى و ريم"
                        }
                    }
                }
            }

            /**
             * Removes each keyword found from the working text, sets status 1 and records the word
             * for red highlighting. The category string picks the display list, and a category
             * other than Meat, Pork or Alcohol only adds to the red string.
             */
            private fun checkIngredients(keywords: ArrayList<String>, category: String) {

                for (keyword in keywords) {

                    if (myActivity.ingredientsList.toLowerCase().contains(" " + keyword.toLowerCase() + " ")) {

                        // The search ignores case but this replace does not, so only occurrences
                        // with the keyword's own casing are removed from the text.
                        myActivity.ingredientsList = myActivity.ingredientsList.replace(keyword, " ")
                        myActivity.productStatut = 1

                        if (!myActivity.listOfWordsToColorRed.contains(keyword.toLowerCase().replace("♦ ", "'"))) {

                            when (category) {
                                "Meat" -> myActivity.listOfMeatWordsToDisplay.add(removeLastAndFirstChar(keyword.toLowerCase()).replace("♦ ", "'"))
                                "Pork" -> myActivity.listOfPorkWordsToDisplay.add(removeLastAndFirstChar(keyword.toLowerCase()).replace("♦ ", "'"))
                                "Alcohol" -> myActivity.listOfAlcoholWordsToDisplay.add(removeLastAndFirstChar(keyword.toLowerCase()).replace("♦ ", "'"))
                            }
                        }
                        myActivity.listOfWordsToColorRed = myActivity.listOfWordsToColorRed + removeLastAndFirstChar(keyword.toLowerCase().replace("♦ ", "'")) + "سلمى و ريم"
                    }
                }
            }

            /**
             * Removes at most one trailing and one leading space: " porc " becomes "porc", and an
             * empty string is returned unchanged.
             */
            private fun removeLastAndFirstChar(text: String): String {
                var text = text
                if (text.isNotEmpty() && text[text.length - 1] == ' ') {
                    text = text.substring(0, text.length - 1)
                }

                if (text.isNotEmpty() && text[0] == ' ') {
                    text = text.substring(1, text.length)
                }
                return text
            }


        }
    }

}
