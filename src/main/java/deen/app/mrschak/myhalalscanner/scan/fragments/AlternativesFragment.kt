/*
 * Finds halal-labelled products that share a category with a scanned product and lists them as
 * alternatives. When the view is created, the fragment reads the product code from the host
 * activity's intent and loads that product's history record. It keeps the comma-separated
 * categories longer than two characters and starts a search on the last one. JsonTask checks for a
 * network by resolving a host name, downloads the Open Food Facts search result, turns each
 * product into a SearchObj and advances the step view. It then hands its list to the fragment on
 * the main thread. The extend menu item steps back to the previous category in the list, clears
 * the shown results and starts a new task, and the new task's results replace those of any older
 * one.
 */
package deen.app.mrschak.myhalalscanner.scan.fragments

import android.animation.AnimatorInflater
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.shuhart.stepview.StepView
import deen.app.mrschak.myhalalscanner.R
import deen.app.mrschak.myhalalscanner.classes.CoroutinesAsyncTask
import deen.app.mrschak.myhalalscanner.classes.MyFunctions
import deen.app.mrschak.myhalalscanner.database.HistoriqueObj
import deen.app.mrschak.myhalalscanner.database.MyHistoricDatabaseHandler
import deen.app.mrschak.myhalalscanner.search.ItemClickSupport
import deen.app.mrschak.myhalalscanner.scan.TransitionClass
import deen.app.mrschak.myhalalscanner.search.SearchObj
import deen.app.mrschak.myhalalscanner.search.SearchRecyclerAdapter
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
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The nested JsonTask reads and writes this fragment's private fields directly, so the views bound
 * in onViewCreated must exist before any task callback touches them.
 */
class AlternativesFragment : Fragment() {


    
    /**
     * Set to true by doInBackground once the connection check passes, and never cleared in this
     * class; onPostExecute changes the views only while it is true.
     */
    private var isConnection = false
    /**
     * Count of products from the latest finished task; resetAll sets it back to zero.
     */
    private var listSize = 0
    private var category = ""
    private var codeProduct = ""
    private var ingredientsList = ""
    private var labels = ""
    private var url = ""
    /**
     * Backing list of the SearchRecyclerAdapter: resetAll clears it and onPostExecute fills it, so
     * a tapped row's position indexes into it.
     */
    private val searchObjList = ArrayList<SearchObj>()
    private lateinit var listOfCategories: Array<String>
    /**
     * Categories of the scanned product that are longer than two characters, kept in their stored
     * order; categoryNumber indexes into this list.
     */
    private lateinit var listOfCategoriesFinal: ArrayList<String>
    /**
     * Index of the category being searched; it starts at the last entry and only goes down through
     * extend, stopping at 0.
     */
    private var categoryNumber = 0
    private var historicObj: HistoriqueObj? = null
    /**
     * Most recently started task; each task's onPostExecute compares itself to this field, so the
     * results of a superseded search are dropped.
     */
    private var jsonTask: JsonTask? = null
    private lateinit var stepView: StepView
    private lateinit var myRecyclerView: RecyclerView
    private lateinit var numbreProductsTextview: TextView
    private lateinit var categoriesTextview: TextView
    private lateinit var dataBaseHistoric: MyHistoricDatabaseHandler
    /**
     * Products array of the latest parsed response, written from the background thread.
     */
    private lateinit var listOfProducts: JSONArray
    /**
     * The host activity's intent extras; the row click handler adds the chosen code to this bundle
     * and passes it to the next activity.
     */
    private lateinit var bundle: Bundle
    private lateinit var listeVide: TextView



    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_alternatives, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)


        categoriesTextview = view.findViewById(R.id.categories_textview)
        myRecyclerView = view.findViewById(R.id.my_recycler_view)
        listeVide = view.findViewById(R.id.liste_vide)
        numbreProductsTextview = view.findViewById(R.id.numbre_products_textview)


        setupStepView()

        // Both the extras and produit_code are required: if either is absent, the non-null
        // assertion throws and the view is never set up.
        bundle = requireActivity().intent.extras!!
        codeProduct = bundle.getString("produit_code")!!

        //loading scan history from data base
        dataBaseHistoric = MyHistoricDatabaseHandler(requireActivity())

        //categories of scanned product
        historicObj = dataBaseHistoric.getHistoricItemWithNumber(codeProduct)!!
        // The category field is split on commas without trimming, so each entry keeps any spaces
        // around it.
        listOfCategories = historicObj!!.category.split(",").toTypedArray()

        //I clean up the category list
        listOfCategoriesFinal = ArrayList()
        // Example: "Food,Snacks,ab" keeps [Food, Snacks] and drops "ab", which gives
        // categoryNumber 1 and the search category Snacks.
        for (i in listOfCategories.indices) {
            if (listOfCategories[i].length > 2) {
                listOfCategoriesFinal.add(listOfCategories[i])
            }
        }
        categoryNumber = listOfCategoriesFinal.size - 1//Set category number on last category index

        // When filtering leaves no category, no search starts and the list stays as laid out.
        if (listOfCategoriesFinal.size > 0) {
            category = listOfCategoriesFinal[categoryNumber]//Choose the last category metioned in the product details

            val myFunctions = MyFunctions(requireActivity())

            myFunctions.colorWord(categoriesTextview, category, R.color.green_800)

            loadUrl(category)
        }


    }




    //StepView ------------------------------------------------------------------------
    private fun setupStepView() {
        // Init progress view
        stepView = requireActivity().findViewById(R.id.step_view)
        // Four labels, indexed 0 to 3; JsonTask moves the view to index 3 after its connection
        // check and one index further for each product.
        val steps = ArrayList<String>()
        steps.add(getString(R.string.connection))
        steps.add(getString(R.string.product_search))
        steps.add(getString(R.string.details))
        steps.add(getString(R.string.search_alternatives))
        stepView.state
            .animationType(StepView.ANIMATION_ALL)
            .steps(steps)
            .animationDuration(resources.getInteger(android.R.integer.config_shortAnimTime))
            .commit()

    }

    //reset lists and values of the activity
    private fun resetAll() {
        searchObjList.clear()
        // The shown rows go with the list, else a tap on one reads past its end.
        myRecyclerView.adapter?.notifyDataSetChanged()
        listSize = 0
        // Clearing the text lets onPostExecute rebuild the breadcrumb, but extend writes it again
        // itself before loading.
        categoriesTextview.text = ""
    }


    //Extend options menu-------------------------------------------------------------------------------
    //I create menu buttons of extend the category or update the product
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_extend_search, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }


    // Here we select what will happen when we use option menu----------------------------------------------------
    override fun onOptionsItemSelected(item:MenuItem): Boolean {
        when (item.itemId) {

            // Moves one entry towards the start of the category list. Example with [Food, Snacks,
            // Chips]: categoryNumber goes from 2 to 1, the search uses Snacks and the text shows "
            // Food /  Snacks /".
            R.id.extend -> {
                // At index 0 there is no earlier category, so only a toast is shown.
                if (categoryNumber > 0) {
                    categoryNumber--
                    resetAll()
                    var category_to_display = ""
                    // The breadcrumb covers indices 0 to categoryNumber inclusive; each entry gets
                    // two leading spaces and a trailing " /".
                    for (j in 0 until categoryNumber + 1)
                        category_to_display =
                            category_to_display + "  " + listOfCategoriesFinal[j] + " /"
                    categoriesTextview.text = category_to_display
                    category = listOfCategoriesFinal[categoryNumber]
                    Log.i("lacategory", category)
                    // The new task replaces jsonTask, so a task that is still running discards its
                    // results in onPostExecute.
                    loadUrl(category)

                    val myFunctions = MyFunctions(requireActivity())

                    myFunctions.colorWord(categoriesTextview, category, R.color.green_800)
                } else {
                    Toast.makeText(context, getString(R.string.cant_extend), Toast.LENGTH_LONG)
                        .show()
                }
            }
        }
        // The superclass result is returned even after extend was handled.
        return super.onOptionsItemSelected(item)
    }

    //Load json from the server/--------------------------------------------------------------------
    private fun loadUrl(category: String) {
        // The query asks for products whose categories contain the chosen one and whose labels
        // contain halal, sorted by scan count, at most 1000 per page, as JSON; Uri.encode escapes
        // spaces and symbols in the category.
        url = "https://world.openfoodfacts.org/cgi/search.pl?action=process&tagtype_0=categories&tag_contains_0=contains&tag_0=" + Uri.encode(category) + "&tagtype_1=labels&tag_contains_1=contains&tag_1=halal&sort_by=unique_scans_n&page_size=1000&action=process&json=1"
        jsonTask = JsonTask(this)
        // The replace collapses any doubled ampersand before the task opens the address.
        jsonTask!!.execute(url.replace("&&","&"))
    }


    /**
     * Resolves a host name on a separate thread and waits at most timeoutMs for it, returning true
     * only when an address comes back in time. On a timeout, an interruption or a failed lookup,
     * result stays null and the method returns false. The shutdown call lets the submitted lookup
     * keep running but accepts no new work.
     */
    private fun isConnected(timeoutMs: Int): Boolean {
        var result: InetAddress? = null
        try {
            val taskExecutor = Executors.newSingleThreadExecutor()
            val future = taskExecutor.submit(Callable { resolveGoogle() })
            taskExecutor.shutdown()
            result = future.get(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
            future.cancel(true)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        } catch (e: ExecutionException) {
            e.printStackTrace()
        } catch (e: TimeoutException) {
            e.printStackTrace()
        }
        return result != null
    }

    /**
     * Returns null instead of throwing when the name can't be resolved, which isConnected counts
     * as offline.
     */
    private fun resolveGoogle(): InetAddress? {
        try {
            return InetAddress.getByName("google.com")
        } catch (e: UnknownHostException) {
            return null
        }
    }




    companion object {


        /**
         * Runs one search for the fragment that created it: onPreExecute, onProgressUpdate and
         * onPostExecute change the fragment's views, while doInBackground downloads and parses the
         * response. The task holds a reference to the fragment and writes fields such as
         * isConnection and listOfProducts from the background work.
         */
        class JsonTask(private var myFragment: AlternativesFragment) : CoroutinesAsyncTask<String, String, String>() {

            /**
             * Current StepView index. It goes up once after the connection check and once for each
             * parsed product, so with two products it takes the values 3, 4 and 5;
             * onProgressUpdate reads it.
             */
            private var step = 2

            // Read here, on the main thread, as the fragment may be gone once the download ends.
            private val unknown = myFragment.getString(R.string.unknown)

            // This task's own results, handed to the fragment in onPostExecute.
            private val foundProducts = ArrayList<SearchObj>()

            /**
             * Fades the step view in before the background work starts.
             */
            override fun onPreExecute() {
                // set up progress before call

                val animator = AnimatorInflater.loadAnimator(
                    myFragment.context,
                    R.animator.alpha_in
                )

                animator?.setTarget(myFragment.stepView)
                animator?.start()

            }


            override fun doInBackground(vararg params: String): String? {

                // If no address comes back within 5000 ms, the method returns null before any
                // download, and foundProducts stays empty.
                if (myFragment.isConnected(5000)) {// try to connect to internet with time out of 5 seconds
                    step++
                    publishProgress(step.toString())//change stepView state
                    myFragment.isConnection = true
                } else {
                    return null
                }

                lateinit var connection: HttpURLConnection
                var reader: BufferedReader? = null


                try {
                    val url = URL(params[0])
                    connection = url.openConnection() as HttpURLConnection
                    connection.connect()


                    // The body is read line by line as UTF-8, joined again with newlines and then
                    // parsed whole as one JSON object.
                    reader = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8))


                    val buffer = StringBuilder()
                    reader.forEachLine {
                        buffer.append(it).append("\n")
                    }
                    reader.close()
                    val parentObject = JSONObject(buffer.toString())
                    // A response without a products array throws JSONException, which is caught
                    // below, so nothing is added.
                    myFragment.listOfProducts = parentObject.getJSONArray("products")



                    for (i in 0 until myFragment.listOfProducts.length()) {

                        var imageUrl: String
                        var imageUrlSmall: String
                        var store: String
                        var brand: String
                        var code: String
                        var productName: String

                        //Getting datas from the JSON file--------------------------------------------------
                        if ((myFragment.listOfProducts).getJSONObject(i).has("image_url")) imageUrl =
                            (myFragment.listOfProducts).getJSONObject(i).getString("image_url")
                        else imageUrl = "image_non_disponible"

                        // Missing image fields get fixed marker strings in place of URLs.
                        if ((myFragment.listOfProducts).getJSONObject(i).has("image_small_url")) imageUrlSmall =
                            (myFragment.listOfProducts).getJSONObject(i).getString("image_small_url")
                        else imageUrlSmall = "image_non_disposable"

                        // Stores and brands fall back to the unknown text when the key is absent
                        // or its value is empty.
                        if ((myFragment.listOfProducts).getJSONObject(i).has("stores") && (myFragment.listOfProducts).getJSONObject(
                                i
                            ).getString("stores").length > 0
                        ) store =
                            (myFragment.listOfProducts).getJSONObject(i).getString("stores")
                        else store = unknown

                        if ((myFragment.listOfProducts).getJSONObject(i).has("brands") && (myFragment.listOfProducts).getJSONObject(
                                i
                            ).getString("brands").length > 0
                        ) brand =
                            (myFragment.listOfProducts).getJSONObject(i).getString("brands")
                        else brand = unknown

                        // getString throws JSONException when "code" or "product_name" is missing;
                        // that stops the loop, but products already added stay in the list.
                        code = (myFragment.listOfProducts).getJSONObject(i).getString("code")
                        // ingredientsList and labels are fragment fields that each product
                        // overwrites, so after the loop they hold the last product's values;
                        // optString gives an empty string when the key is absent.
                        myFragment.ingredientsList =
                            (myFragment.listOfProducts).getJSONObject(i).optString("ingredients_text")


                        if ((myFragment.listOfProducts).getJSONObject(i).has("labels")) myFragment.labels =
                            (myFragment.listOfProducts).getJSONObject(i).getString("labels")
                        productName =
                            (myFragment.listOfProducts).getJSONObject(i).getString("product_name")


                        foundProducts.add(
                            SearchObj(
                                productName,
                                brand,
                                imageUrl,
                                store,
                                code,
                                imageUrlSmall
                            )
                        )

                        // One progress step per product added.
                        step++
                        publishProgress(step.toString())//change stepView state
                    }

                    // On success the raw response text is returned; each caught failure falls
                    // through to the null at the end.
                    return buffer.toString()


                } catch (e: MalformedURLException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                } catch (e: JSONException) {
                    e.printStackTrace()
                } finally {
                    // The connection is dropped and the reader closed whatever path the try block
                    // took.
                    connection.disconnect()
                    try {
                        reader?.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                }

                return null
            }

            /**
             * The published value is ignored: the view moves to whatever the task's step field
             * holds when this runs.
             */
            override fun onProgressUpdate(vararg values: String?) {
                myFragment.stepView.go(step, true)//up progress bar
            }


            /*
            After completing the background task
            Update the ui with final results
             */
            override fun onPostExecute(result: String?) {
                // A later load (extend) replaces this one, and a fragment that was left has no views.
                if (myFragment.jsonTask !== this || !myFragment.isAdded) return
                // Appended to the fragment's shared list, which resetAll emptied before a new
                // search.
                myFragment.searchObjList.addAll(foundProducts)
                // onPostExecute decides between the list and the empty message from it.
                myFragment.listSize = foundProducts.size

                // Without a passed connection check, the step view, list and empty message are
                // left as they are.
                if (myFragment.isConnection) {
                    val fadeOut = AnimatorInflater.loadAnimator(
                        myFragment.context,
                        R.animator.alpha_out
                    )

                    fadeOut?.setTarget(myFragment.stepView)
                    fadeOut?.start()

                    val fadeIn =
                        AnimatorInflater.loadAnimator(
                            myFragment.context,
                            R.animator.alpha_in
                        )
                    fadeIn?.setTarget(myFragment.myRecyclerView)
                    fadeIn?.start()


                    // Fills the breadcrumb only when no text is set yet; extend writes the text
                    // before starting a task, so this branch is skipped after extend.
                    if (myFragment.categoriesTextview.text.isEmpty()) {
                        var category_to_display = "";
                        for (j in 0 until myFragment.categoryNumber + 1)
                            category_to_display =
                                category_to_display + "  " + myFragment.listOfCategoriesFinal[j] + " /"
                        myFragment.categoriesTextview.text = category_to_display

                        val myFunctions =
                            MyFunctions(myFragment.requireContext())

                        myFunctions.colorWord(
                            myFragment.categoriesTextview,
                            myFragment.category,
                            R.color.green_800
                        )
                    }
                    // Shows the list and a count such as "products_found (12)"; with zero products
                    // the empty message is shown in place of the list.
                    if (myFragment.listSize > 0) {
                        myFragment.myRecyclerView.visibility = RecyclerView.VISIBLE
                        myFragment.listeVide.visibility = TextView.GONE

                        myFragment.numbreProductsTextview.text =
                            myFragment.requireContext().getString(R.string.products_found) + " (" + myFragment.listSize + ")"
                        loadRecyclerView(myFragment.bundle)
                    } else {
                        myFragment.myRecyclerView.visibility = RecyclerView.GONE
                        myFragment.listeVide.visibility = TextView.VISIBLE
                    }

                }
            }


            //method to call the recycler view into the main thread
            private fun loadRecyclerView(bundle: Bundle) {

                // Each successful load sets a new adapter over searchObjList and a new layout
                // manager.
                val layoutManager = LinearLayoutManager(myFragment.requireContext())
                myFragment.myRecyclerView.adapter = SearchRecyclerAdapter(myFragment.searchObjList)
                myFragment.myRecyclerView.layoutManager = layoutManager

                val itemClickSupport = ItemClickSupport.addTo(myFragment.myRecyclerView)
                itemClickSupport.setOnItemClickListener(object : ItemClickSupport.OnItemClickListener {
                    override fun onItemClicked(recyclerView: RecyclerView, position: Int, v: View) {

                        val intent =
                            Intent(myFragment.requireActivity(), TransitionClass::class.java)
                        // The activity's extras bundle is changed in place: produit_code becomes
                        // the tapped product's code, venuDou marks the source as alternative, and
                        // the bundle is then added to the intent that starts TransitionClass.
                        bundle.putString("produit_code", myFragment.searchObjList[position].codeProduct)
                        bundle.putString("venuDou", "alternative")
                        intent.putExtras(bundle)
                        myFragment.startActivity(intent)
                    }
                })
            }
        }
    }




}
