/*
 * Search screen that takes a product name and a country, then opens SearchListOfProductsActivity
 * with both values in the intent extras. The country comes from the CountryCodePicker as its name
 * code in lower case (for example "FR" becomes "fr"), and is updated whenever the user changes the
 * selection. Pressing Enter in the text field and tapping the button both go through searchFor. A
 * banner ad is set up the same way as on the history screen: initAdviews first, then initAdMob.
 */
package deen.app.mrschak.myhalalscanner.search

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import com.google.android.gms.ads.AdView
import com.hbb20.CountryCodePicker
import deen.app.mrschak.myhalalscanner.BaseActivityWithAds
import deen.app.mrschak.myhalalscanner.R
import deen.app.mrschak.myhalalscanner.classes.MyFunctions
import java.util.Locale

class SearchMenu : BaseActivityWithAds(){

    /**
     * Holds the lower-case country code sent under "pays"; it is first set in onCreate, before any
     * search can run.
     */
    private lateinit var pays: String
    private lateinit var country_code_picker: CountryCodePicker
    private lateinit var edittext_nom_produit: EditText
    private lateinit var  button_search: Button
    private lateinit var ad_view_container: FrameLayout

    companion object {
        private const val AD_UNIT_ID_BANNER = "<SEARCH_BANNER_AD_UNIT_ID>"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_menu)

        country_code_picker = findViewById(R.id.country_code_picker)
        edittext_nom_produit = findViewById(R.id.edittext_nom_produit)
        button_search = findViewById(R.id.button_search)
        ad_view_container = findViewById(R.id.ad_view_container)

        setToolBarTitle(getString(R.string.search))

        // Assigns the inherited prefs field to the private "PREFS" preferences file.
        prefs = getSharedPreferences("PREFS", Context.MODE_PRIVATE)
        val myFunctions = MyFunctions(this)

        initAdviews()
        initialLayoutComplete = myFunctions.initAdMob(this, adViewContainer, adView, initialLayoutComplete, adSize,
            AD_UNIT_ID_BANNER
        )

        //On récupère le code pays
        pays = country_code_picker.selectedCountryNameCode.lowercase(Locale.getDefault())

        //On clique sur le CCP et on récupère le code pays
        country_code_picker.setOnCountryChangeListener {
            pays = country_code_picker.selectedCountryNameCode.lowercase(Locale.getDefault())
        }


        //Lors de l'appui sur entrée
        edittext_nom_produit.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
                // Only the release of Enter starts a search, so one key press runs searchFor once.
                // Every other key event returns false and is left to the EditText.
                if ((event.action == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    searchFor()
                    return true
                }
                return false
            }
        })

        button_search.setOnClickListener { searchFor() }
    }

    private fun initAdviews() {
        adViewContainer = ad_view_container
        adView = AdView(this)
        adView.adUnitId = AD_UNIT_ID_BANNER
        adView.setAdSize(adSize)
    }

    /**
     * Puts the current country under "pays" and the text exactly as typed, including an empty
     * string, under "nom_produit".
     */
    private fun searchFor() {
        val intentSearchActivity = Intent(this, SearchListOfProductsActivity::class.java)
        val bundleSearch = Bundle()
        bundleSearch.putString("pays", pays)
        bundleSearch.putString("nom_produit", edittext_nom_produit.text.toString())
        intentSearchActivity.putExtras(bundleSearch)
        // The options bundle asks for a scene-transition animation when the results activity
        // opens.
        val options = ActivityOptions.makeSceneTransitionAnimation(this)
        startActivity(intentSearchActivity, options.toBundle())
    }
}
