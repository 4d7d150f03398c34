/*
 * Searches a remote product database for items that match a product name and country passed in the
 * intent, keeping only products whose labels contain halal and whose ingredients are marked
 * completed. onCreate reads the extras, builds the search URL and starts JsonTask. The task's
 * background step checks connectivity, loads a keyword asset, downloads and parses the JSON
 * response, and appends one SearchObj per product to the activity's list. A StepView follows the
 * work, moving one step per publishProgress call and fading out in onPostExecute. On success the
 * toolbar shows the result count and a RecyclerView lists the products, each click opening
 * TransitionClass with the product code; when there is no connection or the download fails, a
 * retry dialog is shown instead.
 */
package deen.app.mrschak.myhalalscanner.search

import android.animation.AnimatorInflater
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdView
import com.shuhart.stepview.StepView
import deen.app.mrschak.myhalalscanner.BaseActivityWithAds
import deen.app.mrschak.myhalalscanner.R
import deen.app.mrschak.myhalalscanner.classes.CoroutinesAsyncTask
import deen.app.mrschak.myhalalscanner.classes.CustomDialogClass
import deen.app.mrschak.myhalalscanner.classes.MyFunctions
import deen.app.mrschak.myhalalscanner.scan.TransitionClass
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.MalformedURLException
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Its fields are written by JsonTask.doInBackground and read afterwards by onPostExecute and
 * loadRecyclerView, so the task shares state with the activity only through these members.
 */
class SearchListOfProductsActivity : BaseActivityWithAds() {

    /**
     * Holds the "products" array of the parsed response; being lateinit, it can only be read after
     * a successful parse.
     */
    private lateinit var tableau: JSONArray
    private lateinit var my_recycler_view: RecyclerView
    private lateinit var ad_view_container: FrameLayout

    /**
     * Incremented together with each add to searchObjList, so after one run it equals that list's
     * size and is the count shown in the toolbar.
     */
    private var listSize: Int = 0
    private val searchObjList = ArrayList<SearchObj>()
    /**
     * Reset to true for every product before the add check in the parsing loop.
     */
    private var checkIfHalal = true
    private var ingredientsList: String = ""
    private var ingredientsForScreen: String = ""
    private var url = ""
    /**
     * Raw text of the keyword asset, set by loadJSONFromAsset and parsed by fillArrays.
     */
    private var json: String = ""
    private lateinit var liste_vide: TextView
    private var labels: String = ""
    private lateinit var bundle: Bundle
    private var productName: String = ""
    private var pays: String = ""
    private lateinit var stepView: StepView
    /**
     * Chooses between the result list and the retry dialog in onPostExecute: set true once the
     * connectivity check passes, set back to false on an IOException during the download.
     */
    private var isConnection: Boolean = false
    /**
     * Filled from the "Halal" array of the keyword asset; each fillArrays call appends and never
     * clears, so repeated loads would add duplicates.
     */
    private var listOfHalalKeyWords: ArrayList<String> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_list_of_products)

        //instencialiser les elements du layout
        ad_view_container = findViewById(R.id.ad_view_container)
        my_recycler_view = findViewById(R.id.my_recycler_view)
        liste_vide = findViewById(R.id.liste_vide)
        // The in-progress title stays until onPostExecute replaces it with the result count.
        setToolBarTitle(getString(R.string.in_progress))

        //cré une instance de la classe
        val myFunctions = MyFunctions(this)

        // Must run before initAdMob, because it assigns the adViewContainer and adView that the
        // call receives.
        initAdviews() // initialiser les views concernent les pubs
        //initialisation de la pub
        initialLayoutComplete =
            myFunctions.initAdMob(
                this,
                adViewContainer,
                adView,
                initialLayoutComplete,
                adSize,
                AD_UNIT_ID_BANNER
            )

        //initialiser step view
        setupStepView()

        //recupérer les données du bundle
        bundle = intent.extras!!
        // The product name is percent-encoded where it goes into the query.
        productName = bundle.getString("nom_produit")!!
        // Both extras are read with !!, so a missing bundle or key throws NullPointerException
        // while the activity starts.
        pays = bundle.getString("pays")!!
        // The country code becomes the subdomain and the encoded name the search terms. For
        // example, pays "fr" and productName "pain au lait" give the fr host with
        // search_terms=pain%20au%20lait, and the tag filters ask for ingredients completed and a
        // halal label, up to 1000 results as JSON.
        url =
            "https://" + pays + ".openfoodfacts.org/cgi/search.pl?action=process&search_terms=" + Uri.encode(productName) + "&" +
                    "tagtype_0=states&" +
                    "tag_contains_0=contains&" +
                    "tag_0=ingredients%20completed&" +
                    "tagtype_1=labels&" +
                    "tag_contains_1=contains&" +
                    "tag_1=halal&" +
                    "page_size=1000&" +
                    "action=process&" +
                    "json=1"
        Log.i("url", url)
        // Any doubled "&" separator is collapsed to one before the request is made.
        JsonTask(this).execute(url.replace("&&", "&")) //laneccer la tache asynch
    }

    /**
     * Assigns the base-class ad fields and gives the banner its unit ID and the base-class adSize.
     */
    private fun initAdviews() {
        adViewContainer = ad_view_container
        adView = AdView(this)
        adView.setAdUnitId(AD_UNIT_ID_BANNER)
        adView.setAdSize(adSize)
    }


    companion object {
        private const val AD_UNIT_ID_BANNER = "ca-app-pub-0000000000000000/0000000000"

        /**
         * Suppresses the StaticFieldLeak lint warning raised because the task keeps the activity
         * in a field; the task reads and writes the activity's private members directly.
         */
        @SuppressLint("StaticFieldLeak")
        class JsonTask(private val myActivity: SearchListOfProductsActivity) :
            CoroutinesAsyncTask<String, String, String>() {

            /**
             * Ignores the published values and moves the StepView to the current step counter.
             * With the counter raised before each publish, the first call goes to index 1
             * (recherche), then 2 (tri) and 3 (affichage), index 0 being connection.
             */
            override fun onProgressUpdate(vararg values: String?) {
                myActivity.stepView.go(step, true)
            }

            private var step: Int = 0
            /**
             * Fades the StepView in with the alpha_in animator before the background work starts.
             */
            override fun onPreExecute() {
                //l'affichage de la step view
                val animator = AnimatorInflater.loadAnimator(
                    myActivity,
                    R.animator.alpha_in
                )
                animator?.setTarget(myActivity.stepView)
                if (animator != null) {
                    animator.start()
                }
            }

            /**
             * Binds the adapter to searchObjList as it stands when called; an empty list hides the
             * RecyclerView and shows the empty-list message instead.
             */
            private fun loadRecyclerView(bundle: Bundle) {

                val manager = LinearLayoutManager(myActivity)
                val adapter = SearchRecyclerAdapter(myActivity.searchObjList)


                //Renseigner l'adapter
                myActivity.my_recycler_view.adapter = adapter
                myActivity.my_recycler_view.layoutManager = manager


                if (myActivity.searchObjList.isEmpty()) {
                    myActivity.my_recycler_view.visibility = View.GONE
                    myActivity.liste_vide.visibility = View.VISIBLE
                }

                //listener
                ItemClickSupport.addTo(myActivity.my_recycler_view)
                    .setOnItemClickListener(object : ItemClickSupport.OnItemClickListener {
                        override fun onItemClicked(
                            recyclerView: RecyclerView,
                            position: Int,
                            v: View
                        ) {
                            // Replaces the activity's own intent, so any later read of intent
                            // returns this one rather than the original.
                            myActivity.intent = Intent(myActivity, TransitionClass::class.java)
                            // The bundle passed in is the activity's stored extras, so the next
                            // screen also gets nom_produit and pays, and each click overwrites
                            // produit_code in that same bundle.
                            bundle.putString(
                                "produit_code",
                                myActivity.searchObjList[position].codeProduct
                            )
                            myActivity.intent.putExtras(bundle)
                            myActivity.startActivity(myActivity.intent)
                        }
                    })


            }

            /**
             * Returns null without any request when no host lookup succeeds within 5000 ms,
             * leaving isConnection false so the retry dialog appears; otherwise it returns the raw
             * response body, or null when an exception is caught.
             */
            override fun doInBackground(vararg params: String): String? {
                if (myActivity.isConnected(5000)) {
                    publishProgress((++step).toString())
                    myActivity.isConnection = true
                    // Reads the keyword asset into listOfHalalKeyWords before the search is
                    // downloaded.
                    myActivity.loadJSONFromAsset()
                    lateinit var urlConnection: HttpURLConnection
                    val url: URL
                    return try {
                        url = URL(params[0])
                        urlConnection = url.openConnection() as HttpURLConnection
                        urlConnection.connect()

                        // Decodes the response as UTF-8 with an 8 KB buffer; lineSequence drops
                        // line endings, so each line is appended with "\n" again.
                        val reader = BufferedReader(InputStreamReader(urlConnection.inputStream, Charsets.UTF_8), 8192)


                        val buff = StringBuilder()

                        for (line in reader.lineSequence()) {
                            buff.append(line + "\n")
                        }

                        val responseBody = buff.toString()

                        reader.close()

                        publishProgress((++step).toString())

                        // A body that is not a JSON object, or has no "products" array, throws
                        // JSONException, caught below; isConnection stays true, so onPostExecute
                        // still shows the list.
                        val json = JSONObject(responseBody)
                        myActivity.tableau = json.getJSONArray("products")

                        publishProgress((++step).toString())

                        // Image, store and brand fields fall back to placeholders when missing
                        // (and stores and brands also when empty), while code, ingredients_text
                        // and product_name are read with getString, which throws on a missing key
                        // and ends the loop keeping the products already added.
                        for (i in 0 until myActivity.tableau.length()) {
                            myActivity.checkIfHalal = true

                            //provient de la réponse de json
                            val imageUrl =
                                if (myActivity.tableau.getJSONObject(i).has("image_url")) myActivity.tableau.getJSONObject(
                                    i
                                ).getString("image_url") else "image_non_disponible"
                            val imageUrlSmall = if (myActivity.tableau.getJSONObject(i)
                                    .has("image_small_url")
                            ) myActivity.tableau.getJSONObject(
                                i
                            ).getString("image_small_url") else "image_non_disponible"
                            val stores =
                                if (myActivity.tableau.getJSONObject(i)
                                        .has("stores") && myActivity.tableau.getJSONObject(i).getString(
                                        "stores"
                                    ).isNotEmpty()
                                ) myActivity.tableau.getJSONObject(i)
                                    .getString("stores") else myActivity.getString(R.string.unknown)
                            val brand =
                                if (myActivity.tableau.getJSONObject(i)
                                        .has("brands") && myActivity.tableau.getJSONObject(
                                        i
                                    ).getString("brands").isNotEmpty()
                                ) myActivity.tableau.getJSONObject(i)
                                    .getString("brands") else myActivity.getString(R.string.unknown)
                            val code_produit = myActivity.tableau.getJSONObject(i).getString("code")
                            // Overwritten for each product, so after the loop both fields hold the
                            // last product's ingredients.
                            myActivity.ingredientsList = myActivity.tableau.getJSONObject(i).getString("ingredients_text")
                            myActivity.ingredientsForScreen =
                                myActivity.ingredientsList
                            // Only updated when present, so a product without labels leaves the
                            // previous product's value in place.
                            if (myActivity.tableau.getJSONObject(i).has("labels")) {
                                myActivity.labels = myActivity.tableau.getJSONObject(i).getString("labels")
                            }

                            if (myActivity.checkIfHalal) {
                                Log.i("numéro: ", code_produit)
                                myActivity.searchObjList.add(
                                    SearchObj(
                                        myActivity.tableau.getJSONObject(i)
                                            .getString("product_name"),
                                        brand, imageUrl, stores, code_produit, imageUrlSmall
                                    )
                                )

                                myActivity.listSize = myActivity.listSize + 1


                            }
                        }

                        // The counter rises to 4 without a publish; the view is completed directly
                        // by done(true) on the UI thread.
                        step++

                        myActivity.runOnUiThread {
                            myActivity.stepView.done(true)
                        }

                        responseBody
                    } catch (e: MalformedURLException) {
                        e.printStackTrace()
                        null
                    } catch (e: IOException) {
                        e.printStackTrace()
                        // A failed download asks for a retry, as no connection does.
                        myActivity.isConnection = false
                        null
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        null
                    } finally {
                        urlConnection.disconnect()
                    }
                }
                // Reached only when the connectivity check fails.
                return null
            }

            /**
             * Completes and fades out the StepView whatever the outcome, then picks the list or
             * the dialog.
             */
            override fun onPostExecute(result: String?) {
                myActivity.stepView.done(true)

                //l'affichage de la step view
                val animator = AnimatorInflater.loadAnimator(
                    myActivity,
                    R.animator.alpha_out
                )
                animator?.setTarget(myActivity.stepView)
                if (animator != null) {
                    animator.start()
                }

                if (myActivity.isConnection) {

                    if (myActivity.isConnection) {

                        //set le nombre de resultats dans la barre d'action
                        myActivity.setToolBarTitle(
                            myActivity.getString(R.string.liste_des_produits) + " (" + myActivity.listSize + ")"
                        )

                        loadRecyclerView(myActivity.bundle)


                    }


                } else {
                    // Title, message and button labels for the retry dialog, all from string
                    // resources.
                    val title: String = myActivity.getString(R.string.error_connextion)
                    val message: String = myActivity.getString(R.string.no_internet)
                    val negativeButton: String = myActivity.getString(R.string.cancel)
                    val positiveButton = myActivity.getString(R.string.try_again)
                    // Joins country and the product name with "???" so the dialog
                    // can rebuild the search on retry.
                    var text = myActivity.pays
                    // With pays "fr" and productName "lait", text becomes "fr???lait".
                    text += "???" + myActivity.productName
                    val cdc = CustomDialogClass(
                        myActivity,
                        title,
                        message,
                        R.drawable.no_internet,
                        negativeButton,
                        positiveButton,
                        "serach",
                        text
                    )

                    //Back with tranparente
                    // A transparent window background leaves only the dialog's own layout visible.
                    cdc.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    cdc.show()
                }


            }
        }
    }

    //initialise step view step
    private fun setupStepView() {
        // Lays out four steps whose indices 0 to 3 match the values JsonTask's step counter
        // reaches; it has to run before the task starts, since onPreExecute and onProgressUpdate
        // use the lateinit stepView.
        stepView = findViewById(R.id.step_view);
        val steps = object : ArrayList<String>() {
            init {
                add(this@SearchListOfProductsActivity.getString(R.string.connection))
                add(this@SearchListOfProductsActivity.getString(R.string.recherche))
                add(this@SearchListOfProductsActivity.getString(R.string.tri))
                add(this@SearchListOfProductsActivity.getString(R.string.affichage))
            }
        };
        // Uses the platform's short animation duration for every step transition.
        stepView.getState()
            .animationType(StepView.ANIMATION_ALL)
            .steps(steps)
            .animationDuration(this.resources.getInteger(android.R.integer.config_shortAnimTime))
            .commit();
    }


    /**
     * Resolves a host name on a one-thread executor and waits at most timeoutMs for it. Returns
     * true only when an address comes back in time; an unknown host yields null, and interruption,
     * failure or timeout are caught, so each of these returns false.
     */
    private fun isConnected(timeoutMs: Int): Boolean {
        var inetAddress: InetAddress? = null
        try {
            val executor = Executors.newSingleThreadExecutor()
            val task = executor.submit(Callable {
                try {
                    InetAddress.getByName("google.com")
                } catch (e: UnknownHostException) {
                    null
                }
            })
            // Shutting down right after submit lets the executor's thread end once the lookup
            // finishes, without blocking here.
            executor.shutdown()
            inetAddress = task.get(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
            task.cancel(true)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        } catch (e: ExecutionException) {
            e.printStackTrace()
        } catch (e: TimeoutException) {
            e.printStackTrace()
        }

        return inetAddress != null
    }

    /**
     * Reads the whole asset into a buffer sized by available() and decodes it as UTF-8. On an
     * IOException it returns null without filling the keyword list; otherwise it fills the list
     * and returns the text.
     */
    private fun loadJSONFromAsset(): String? {
        try {
            val inputStream = applicationContext.assets.open("halal_keywords.json")
            val buffer = ByteArray(inputStream.available())
            inputStream.read(buffer)
            inputStream.close()
            json = String(buffer, Charsets.UTF_8)
        } catch (ex: IOException) {
            ex.printStackTrace()
            return null
        }

        this.fillArrays()

        return json
    }

    /**
     * Parses the stored asset text and appends each string of its "Halal" array; a bad entry is
     * logged and skipped while the rest are still added.
     */
    private fun fillArrays() {
        lateinit var halalKeywords: JSONObject
        try {
            halalKeywords = JSONObject(json)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        //enregistre toutes les ingredient halal dans un tableau
        for (i in 0 until halalKeywords.getJSONArray("Halal").length()) {
            try {
                listOfHalalKeyWords.add(halalKeywords.getJSONArray("Halal").getString(i))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }
}
