/*
 * Shows the ingredient details of one scanned product, read from the local history database. In
 * onViewCreated the fragment binds its views, takes the product code from the hosting activity's
 * intent extras and calls loadFromDB. That method fills the ingredient list and traces texts,
 * loads the ingredient photo into both image views, and then colours and bolds words through
 * MyFunctions. All lateinit fields are assigned in onViewCreated, so loadFromDB and the click
 * listeners depend on those lookups having run first. Tapping the thumbnail and the close button
 * switch between the normal layout and the fullscreen image layer.
 */
package deen.app.mrschak.myhalalscanner.scan.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.squareup.picasso.Picasso
import deen.app.mrschak.myhalalscanner.R
import deen.app.mrschak.myhalalscanner.classes.MyFunctions
import deen.app.mrschak.myhalalscanner.database.MyHistoricDatabaseHandler
import java.util.Locale

class DetailsFragment : Fragment() {
    // header ingredients
    private lateinit var ivImageIngredients: ImageView
    /**
     * Shown and hidden by changing its alpha, not its visibility, so it always stays in the
     * layout.
     */
    private lateinit var layoutFullscreenIngredients: ConstraintLayout
    private lateinit var layoutIngredients: RelativeLayout
    private lateinit var closeFullscreen: ImageButton
    // content ingredients
    private lateinit var listIngredientsScan: TextView
    private lateinit var tvTraces: TextView
    private lateinit var cardViewTraces: CardView
    private lateinit var myFunction: MyFunctions
    private lateinit var ivImageIngredientsFullscreen: ImageView
    /**
     * Key for the history lookup, and empty until onViewCreated reads it from the intent.
     */
    private var codeProduct = ""
    private lateinit var dataBaseHistorique: MyHistoricDatabaseHandler
    /**
     * Copied from the loaded record's statut.
     */
    private var statut = 0


    /**
     * attachToRoot is false because the fragment manager attaches the returned view itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_list_ingredient, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // header ingredients
        ivImageIngredients = view.findViewById(R.id.iv_image_ingredients)
        layoutFullscreenIngredients = view.findViewById(R.id.layout_fullscreen_ingredients)
        layoutIngredients = view.findViewById(R.id.layout_ingredients)
        closeFullscreen = view.findViewById(R.id.close_fullscreen)

        // content ingredients
        listIngredientsScan = view.findViewById(R.id.liste_ingredients_scan)
        tvTraces = view.findViewById(R.id.tv_traces)
        cardViewTraces = view.findViewById(R.id.cardview_traces)

        ivImageIngredientsFullscreen = view.findViewById(R.id.iv_image_ingredients_fullscreen)

        myFunction = MyFunctions(requireContext())
        // Both non-null assertions require the activity to be started with extras that hold
        // "produit_code"; otherwise a NullPointerException is thrown here.
        codeProduct = requireActivity().intent.extras!!.getString("produit_code")!!
        dataBaseHistorique = MyHistoricDatabaseHandler(requireContext())

        // Runs only after every view and helper above is assigned; any earlier call would hit an
        // uninitialized lateinit property.
        loadFromDB()
        // Opening fullscreen makes the overlay opaque and removes the normal layout; the close
        // listener below reverses both steps.
        ivImageIngredients.setOnClickListener {
            layoutFullscreenIngredients.alpha = 1f
            layoutIngredients.visibility = View.GONE
        }
        closeFullscreen.setOnClickListener {
            layoutFullscreenIngredients.alpha = 0f
            layoutIngredients.visibility = View.VISIBLE
        }
    }


    private fun loadFromDB() {
        // Fetches the saved history record whose number matches codeProduct.
        val mItem = dataBaseHistorique.getHistoricItemWithNumber(codeProduct)

        var ingredientsContent=mItem.ingredients

        // The placeholder is used only when the record is flagged incomplete and the stored text
        // has fewer than 2 characters. For example, "" or "x" with flag 0 shows the placeholder,
        // while "x" with flag 1 is shown as stored.
        if(mItem.isIngredientsListCompleted == 0 && mItem.ingredients.length < 2)
        {
            ingredientsContent=getString(R.string.list_ingredients_is_missing)
        }
        listIngredientsScan.text =ingredientsContent

        // Color : list ingredients is missing
        if (listIngredientsScan.text.contains(getString(R.string.list_ingredients_is_missing))) {
            myFunction.colorWord(listIngredientsScan, getString(R.string.list_ingredients_is_missing), R.color.purple_300)
        }

        tvTraces.text = mItem.traces
        statut = mItem.statut
        if (mItem.traces.isEmpty())
            // The traces card is hidden only when the record has no traces.
            cardViewTraces.visibility = View.GONE // hide traces card when empty
        // Both image views load the same path, and nothing is loaded when the path is empty.
        if (mItem.imageIngredientsPath.isNotEmpty()) {
            Picasso.with(getContext()).load(mItem.imageIngredientsPath).into(ivImageIngredients)
            Picasso.with(getContext()).load(mItem.imageIngredientsPath).into(ivImageIngredientsFullscreen)
        }

        // word lists are stored joined by a fixed separator
        val wordListToColorRed = mItem.wordListToColorRed.split("سلمى و ريم").toTypedArray()
        val wordListToColorOrange = mItem.wordListToColorOrange.split("سلمى و ريم").toTypedArray()
        val wordListToColorGrey = mItem.wordListToColorGrey.split("سلمى و ريم").toTypedArray()

        val wordListToColorOrangeTraces = mItem.wordListToColorOrangeTraces.split("سلمى و ريم").toTypedArray()

        // The passes run in the order grey, orange, traces, red, so red styling is the last
        // applied to any word that appears in several lists.
        for( j in wordListToColorGrey.indices) {
            if(wordListToColorGrey[j].isNotEmpty()) {
                myFunction.colorWord(listIngredientsScan,wordListToColorGrey[j],R.color.purple_300)
                myFunction.boldWord(listIngredientsScan,wordListToColorGrey[j])

                // An entry with a parenthesis is also styled in two lowercased pieces. For
                // example, "Gelatin (E441)" becomes "gelatin (e441)", which splits on " (" into
                // "gelatin" and "e441)", and stripping ")" leaves "e441".
                if(wordListToColorGrey[j].contains("(")){

                    myFunction.colorWord(listIngredientsScan,wordListToColorGrey[j].lowercase(Locale.getDefault()).split(" (", "(")[0],R.color.purple_300)
                    myFunction.boldWord(listIngredientsScan,wordListToColorGrey[j].lowercase(Locale.getDefault()).split(" (", "(")[0])

                    myFunction.colorWord(listIngredientsScan,wordListToColorGrey[j].lowercase(Locale.getDefault()).split(" (", "(")[1].replace(")",""),R.color.purple_300)
                    myFunction.boldWord(listIngredientsScan,wordListToColorGrey[j].lowercase(Locale.getDefault()).split(" (", "(")[1].replace(")",""))
                }

            }
        }

        // Same steps as the grey pass, but in orange.
        for( j in wordListToColorOrange.indices) {
            if(wordListToColorOrange[j].isNotEmpty()) {
                myFunction.colorWord(listIngredientsScan,wordListToColorOrange[j],R.color.orange_500)
                myFunction.boldWord(listIngredientsScan,wordListToColorOrange[j])

                if(wordListToColorOrange[j].contains("(")){

                    myFunction.colorWord(listIngredientsScan,wordListToColorOrange[j].lowercase(Locale.getDefault()).split(" (", "(")[0],R.color.orange_500)
                    myFunction.boldWord(listIngredientsScan,wordListToColorOrange[j].lowercase(Locale.getDefault()).split(" (", "(")[0])

                    myFunction.colorWord(listIngredientsScan,wordListToColorOrange[j].lowercase(Locale.getDefault()).split(" (", "(")[1].replace(")",""),R.color.orange_500)
                    myFunction.boldWord(listIngredientsScan,wordListToColorOrange[j].lowercase(Locale.getDefault()).split(" (", "(")[1].replace(")",""))
                }

            }
        }

        // Trace words are styled in the traces view and then also in the ingredient list.
        for( j in wordListToColorOrangeTraces.indices) {

            if(wordListToColorOrangeTraces[j].isNotEmpty()) {

                myFunction.colorWord(tvTraces,wordListToColorOrangeTraces[j],R.color.orange_500)
                myFunction.boldWord(tvTraces,wordListToColorOrangeTraces[j])

                // Checks whether the last character is a space. "soja " is styled whole in
                // tvTraces, but only as "soja" in the ingredient list.
                if(wordListToColorOrangeTraces[j].substring(wordListToColorOrangeTraces[j].length - 1) == " ")
                {
                    myFunction.colorWord(listIngredientsScan,wordListToColorOrangeTraces[j].substring(0, wordListToColorOrangeTraces[j].length - 1),R.color.orange_500)
                    myFunction.boldWord(listIngredientsScan,wordListToColorOrangeTraces[j].substring(0, wordListToColorOrangeTraces[j].length - 1))
                }
                else
                {// no trailing space
                    myFunction.colorWord(listIngredientsScan,wordListToColorOrangeTraces[j],R.color.orange_500)
                    myFunction.boldWord(listIngredientsScan,wordListToColorOrangeTraces[j])
                }
            }
        }

        // Same steps as the grey pass, but in red; this pass runs last.
        for( j in wordListToColorRed.indices) {

            if(wordListToColorRed[j].isNotEmpty()) {
                myFunction.colorWord(listIngredientsScan,wordListToColorRed[j],R.color.red_500)
                myFunction.boldWord(listIngredientsScan,wordListToColorRed[j])

                if(wordListToColorRed[j].contains("(")){

                    myFunction.colorWord(listIngredientsScan,wordListToColorRed[j].lowercase(Locale.getDefault()).split(" (", "(")[0],R.color.red_500)
                    myFunction.boldWord(listIngredientsScan,wordListToColorRed[j].lowercase(Locale.getDefault()).split(" (", "(")[0])

                    myFunction.colorWord(listIngredientsScan,wordListToColorRed[j].lowercase(Locale.getDefault()).split(" (", "(")[1].replace(")",""),R.color.red_500)
                    myFunction.boldWord(listIngredientsScan,wordListToColorRed[j].lowercase(Locale.getDefault()).split(" (", "(")[1].replace(")",""))
                }
            }
        }
    }

}
