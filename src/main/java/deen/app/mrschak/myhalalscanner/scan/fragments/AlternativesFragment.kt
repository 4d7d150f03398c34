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
import java.io.InputStream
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

class AlternativesFragment : Fragment() {


    
    private var isConnection = false
    private var listSize = 0
    private var category = ""
    private var codeProduct = ""
    private var ingredientsList = ""
    private var labels = ""
    private var url = ""
    private val searchObjList = ArrayList<SearchObj>()
    private lateinit var lisOfCategories: Array<String>
    private lateinit var lisOfCategoriesFinal: ArrayList<String>
    private var categoryNumber = 0
    private var historicObj: HistoriqueObj? = null
    private var jsonTask: JsonTask? = null
    private lateinit var stepView: StepView
    private lateinit var myRecyclerView: RecyclerView
    private lateinit var numbreProductsTextview: TextView
    private lateinit var categoriesTextview: TextView
    private lateinit var dataBaseHistoric: MyHistoricDatabaseHandler
    private lateinit var listOfProducts: JSONArray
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
        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true)


        categoriesTextview = view.findViewById(R.id.categories_textview)
        myRecyclerView = view.findViewById(R.id.my_recycler_view)
        listeVide = view.findViewById(R.id.liste_vide)
        numbreProductsTextview = view.findViewById(R.id.numbre_products_textview)


        setupStepView()

        // Throws if the activity was started without extras or without "produit_code".
        bundle = requireActivity().intent.extras!!
        codeProduct = bundle.getString("produit_code")!!

        //loading scan history from data base
        dataBaseHistoric = MyHistoricDatabaseHandler(requireActivity())

        //categories of scanned product
        historicObj = dataBaseHistoric.getHistoricItemWithNumber(codeProduct)!!
        lisOfCategories = historicObj!!.category.split(",").toTypedArray()

        //I clean up the category list
        lisOfCategoriesFinal = ArrayList()
        for (i in lisOfCategories.indices) {
            // Entries of two characters or fewer are dropped, e.g. the empty piece left by a
            // trailing comma or a stray space.
            if (lisOfCategories[i].length > 2) {
                lisOfCategoriesFinal.add(lisOfCategories[i])
            }
        }
        // Index of the last cleaned category; it is -1 when none survived, which skips loading
        // below and makes the extend menu only show its toast.
        categoryNumber = lisOfCategoriesFinal.size - 1//Set category number on last category index

        if (lisOfCategoriesFinal.size > 0) {
            category = lisOfCategoriesFinal[categoryNumber]//Choose the last category metioned in the product details

            val myFunctions = MyFunctions(requireActivity())

            myFunctions.colorWord(categoriesTextview, category, R.color.green_800)

            loadUrl(category)
        }


    }




    //StepView ------------------------------------------------------------------------
    private fun setupStepView() {
        // Init progress view
        stepView = requireActivity().findViewById(R.id.step_view)
        val stepViewGroup = ArrayList<String>()
        stepViewGroup.add(getString(R.string.connection))
        stepViewGroup.add(getString(R.string.product_search))
        stepViewGroup.add(getString(R.string.details))
        stepViewGroup.add(getString(R.string.search_alternatives))
        stepView.state
            .animationType(2)
            .steps(stepViewGroup)
            .animationDuration(resources.getInteger(android.R.integer.config_shortAnimTime))
            .commit()

    }

    //reset lists and values of the activity
    private fun resetAll() {
        searchObjList.clear()
        // The shown rows go with the list, else a tap on one reads past its end.
        myRecyclerView.adapter?.notifyDataSetChanged()
        listSize = 0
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

            R.id.extend -> {
                // Each extend step moves one index toward the start of the list and reloads; index
                // 0 is the last one that can be reached.
                if (categoryNumber > 0) {
                    categoryNumber--
                    resetAll()
                    var category_to_display = ""
                    // Lists categories 0..categoryNumber, e.g. [A, B, C] with categoryNumber 1
                    // gives "  A /  B /".
                    for (j in 0 until categoryNumber + 1)
                        category_to_display =
                            category_to_display + "  " + lisOfCategoriesFinal[j] + " /"
                    categoriesTextview.text = category_to_display
                    category = lisOfCategoriesFinal[categoryNumber]
                    Log.i("lacategory", category)
                    loadUrl(category)

                    val myFunctions = MyFunctions(requireActivity())

                    myFunctions.colorWord(categoriesTextview, category, R.color.green_800)
                } else {
                    Toast.makeText(context, getString(R.string.cant_extend), Toast.LENGTH_LONG)
                        .show()
                }
            }
        }
        // The superclass result is returned even when extend was handled here.
        return super.onOptionsItemSelected(item)
    }

    //Load json from the server/--------------------------------------------------------------------
    private fun loadUrl(category: String) {
        // Searches for products whose categories contain this one and whose labels contain halal,
        // sorted by unique scans, with up to 1000 per page.
        url = "https://world.openfoodfacts.org/cgi/search.pl?action=process&tagtype_0=categories&tag_contains_0=contains&tag_0=" + Uri.encode(category) + "&tagtype_1=labels&tag_contains_1=contains&tag_1=halal&sort_by=unique_scans_n&page_size=1000&action=process&json=1"
        // Collapses any doubled "&" into a single separator before the request.
        jsonTask = JsonTask(this)
        jsonTask!!.execute(url.replace("&&","&"))
    }


    /**
     * The argument is used as milliseconds, so 5000 waits five seconds; a timeout, interruption or
     * lookup failure all return false.
     */
    private fun isConnected(sec: Int): Boolean {
        var result: InetAddress? = null
        try {
            val taskExecutor = Executors.newSingleThreadExecutor()
            val future = taskExecutor.submit(Callable { resolveGoogle() })
            taskExecutor.shutdown()
            result = future.get(sec.toLong(), TimeUnit.MILLISECONDS)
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
     * Returns null on an unknown host so the caller reads it as no connection.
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
         * Holds a reference to the fragment and reads its private fields directly, because this
         * class is nested in the companion rather than inner.
         */
        class JsonTask(private var myActivity: AlternativesFragment) : CoroutinesAsyncTask<String, String, String>() {

            /**
             * Starts at 2 so the first increment reaches 3, the index of the fourth label added in
             * setupStepView.
             */
            private var step = 2

            // Read here, on the main thread, as the fragment may be gone once the download ends.
            private val unknown = myActivity.getString(R.string.unknown)

            // This task's own results, handed to the fragment in onPostExecute.
            private val foundProducts = ArrayList<SearchObj>()

            override fun onPreExecute() {
                // set up progress before call

                val animator = AnimatorInflater.loadAnimator(
                    myActivity.context,
                    R.animator.alpha_in
                )

                animator?.setTarget(myActivity.stepView)
                animator?.start()

            }


            override fun doInBackground(vararg params: String): String? {

                // isConnection is set only here; when the lookup fails nothing is requested and
                // onPostExecute leaves the UI unchanged.
                if (myActivity.isConnected(5000)) {// try to connect to internet with time out of 5 seconds
                    step++
                    publishProgress(step.toString())//change stepView state
                    myActivity.isConnection = true
                } else {
                    return null
                }

                lateinit var connection: HttpURLConnection
                var reader: BufferedReader? = null


                try {
                    val url = URL(params[0])
                    connection = url.openConnection() as HttpURLConnection
                    connection.connect()


                    val stream: InputStream = connection.inputStream
                    reader = BufferedReader(InputStreamReader(stream, Charsets.UTF_8))


                    val buffer = StringBuilder()
                    reader.forEachLine {
                        buffer.append(it).append("\n")
                    }
                    reader.close()
                    val finalJson = buffer.toString()
                    val parentObject = JSONObject(finalJson)
                    myActivity.listOfProducts = parentObject.getJSONArray("products")



                    for (i in 0 until myActivity.listOfProducts.length()) {

                        var imageUrl: String
                        var ImageUrlSmall: String
                        var store: String
                        var brando: String
                        var code: String
                        var ProductName: String

                        //Getting datas from the JSON file--------------------------------------------------
                        if ((myActivity.listOfProducts).getJSONObject(i).has("image_url")) imageUrl =
                            (myActivity.listOfProducts).getJSONObject(i).getString("image_url")
                        else imageUrl = "image_non_disponible"

                        if ((myActivity.listOfProducts).getJSONObject(i).has("image_small_url")) ImageUrlSmall =
                            (myActivity.listOfProducts).getJSONObject(i).getString("image_small_url")
                        else ImageUrlSmall = "image_non_disposable"

                        // A present but empty "stores" value also falls back to the unknown text.
                        if ((myActivity.listOfProducts).getJSONObject(i).has("stores") && (myActivity.listOfProducts).getJSONObject(
                                i
                            ).getString("stores").length > 0
                        ) store =
                            (myActivity.listOfProducts).getJSONObject(i).getString("stores")
                        else store = unknown

                        if ((myActivity.listOfProducts).getJSONObject(i).has("brands") && (myActivity.listOfProducts).getJSONObject(
                                i
                            ).getString("brands").length > 0
                        ) brando =
                            (myActivity.listOfProducts).getJSONObject(i).getString("brands")
                        else brando = unknown

                        // getString throws JSONException when "code" or "product_name" is missing;
                        // that stops the loop, but products already added stay in the list.
                        code = (myActivity.listOfProducts).getJSONObject(i).getString("code")
                        // Overwritten for every product, so after the loop it holds the value of
                        // the last parsed product.
                        myActivity.ingredientsList =
                            (myActivity.listOfProducts).getJSONObject(i).optString("ingredients_text")


                        // Only updated when the key exists, so a product without labels keeps the
                        // previous product's value.
                        if ((myActivity.listOfProducts).getJSONObject(i).has("labels")) myActivity.labels =
                            (myActivity.listOfProducts).getJSONObject(i).getString("labels")
                        ProductName =
                            (myActivity.listOfProducts).getJSONObject(i).getString("product_name")


                        foundProducts.add(
                            SearchObj(
                                ProductName,
                                brando,
                                imageUrl,
                                store,
                                code,
                                ImageUrlSmall
                            )
                        )

                        step++
                        publishProgress(step.toString())//change stepView state
                    }

                    // The raw body is returned, but onPostExecute ignores it and reads the
                    // fragment fields instead.
                    return buffer.toString()


                } catch (e: MalformedURLException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                } catch (e: JSONException) {
                    e.printStackTrace()
                } finally {
                    connection.disconnect()
                    try {
                        reader?.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                }

                return null
            }

            override fun onProgressUpdate(vararg values: String?) {
                // The published value is ignored; the current step field drives the view.
                myActivity.stepView.go(step, true)//up progress bar
            }


            /*
            After completing the background task
            Update the ui with final results
             */
            override fun onPostExecute(result: String?) {
                // A later load (extend) replaces this one, and a fragment that was left has no views.
                if (myActivity.jsonTask !== this || !myActivity.isAdded) return
                myActivity.searchObjList.addAll(foundProducts)
                // onPostExecute decides between the list and the empty message from it.
                myActivity.listSize = foundProducts.size

                // Without a connection the step view, list and empty message are left as they are.
                if (myActivity.isConnection) {
                    val anim = AnimatorInflater.loadAnimator(
                        myActivity.context,
                        R.animator.alpha_out
                    )

                    anim?.setTarget(myActivity.stepView)
                    anim?.start()

                    val anim2 =
                        AnimatorInflater.loadAnimator(
                            myActivity.context,
                            R.animator.alpha_in
                        )
                    anim2?.setTarget(myActivity.myRecyclerView)
                    anim2?.start()


                    // Builds the category path only when it is still empty; after an extend it was
                    // already set in onOptionsItemSelected.
                    if (myActivity.categoriesTextview.text.isEmpty()) {
                        var category_to_display = "";
                        for (j in 0 until myActivity.categoryNumber + 1)
                            category_to_display =
                                category_to_display + "  " + myActivity.lisOfCategoriesFinal[j] + " /"
                        myActivity.categoriesTextview.text = category_to_display

                        val myFunctions =
                            MyFunctions(myActivity.requireContext())

                        myFunctions.colorWord(
                            myActivity.categoriesTextview,
                            myActivity.category,
                            R.color.green_800
                        )
                    }
                    // With zero results the list is hidden and the empty-list message is shown.
                    if (myActivity.listSize > 0) {
                        myActivity.myRecyclerView.visibility = RecyclerView.VISIBLE
                        myActivity.listeVide.visibility = TextView.GONE

                        myActivity.numbreProductsTextview.text =
                            myActivity.requireContext().getString(R.string.products_found) + " (" + myActivity.listSize + ")"
                        loadRecyclerView(myActivity.bundle)
                    } else {
                        myActivity.myRecyclerView.visibility = RecyclerView.GONE
                        myActivity.listeVide.visibility = TextView.VISIBLE
                    }

                }
            }


            //method to call the recycler view into the main thread
            private fun loadRecyclerView(bundle: Bundle) {

                val layoutManager = LinearLayoutManager(myActivity.requireContext())
                myActivity.myRecyclerView.adapter = SearchRecyclerAdapter(myActivity.searchObjList)
                myActivity.myRecyclerView.layoutManager = layoutManager

                val itemClickSupport = ItemClickSupport.addTo(myActivity.myRecyclerView)
                itemClickSupport.setOnItemClickListener(object : ItemClickSupport.OnItemClickListener {
                    override fun onItemClicked(recyclerView: RecyclerView, position: Int, v: View) {

                        val intent =
                            Intent(myActivity.requireActivity(), TransitionClass::class.java)
                        // Writes into the activity's own extras bundle, replacing the scanned
                        // product code with the clicked one before starting the detail screen.
                        bundle.putString("produit_code", myActivity.searchObjList[position].codeProduct)
                        bundle.putString("venuDou", "alternative")
                        intent.putExtras(bundle)
                        myActivity.startActivity(intent)
                    }
                })
            }
        }
    }




}
