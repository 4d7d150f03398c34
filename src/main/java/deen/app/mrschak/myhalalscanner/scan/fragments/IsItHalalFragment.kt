/*
 * Shows the stored details of one scanned product and highlights the ingredients behind its
 * rating. On view creation the fragment reads a product code from the hosting activity's intent
 * and loads the matching history record from MyHistoricDatabaseHandler. loadFromDB then copies the
 * record's fields into the views, loads its image and applies word highlighting through
 * MyFunctions. checkVisibilityAndColors hides sections that have no text. Tapping the product
 * image toggles a fullscreen copy of it over the scroll view.
 */
package deen.app.mrschak.myhalalscanner.scan.fragments

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import com.squareup.picasso.Picasso
import deen.app.mrschak.myhalalscanner.R
import deen.app.mrschak.myhalalscanner.classes.CustomDialogClass
import deen.app.mrschak.myhalalscanner.classes.MyFunctions
import deen.app.mrschak.myhalalscanner.database.HistoriqueObj
import deen.app.mrschak.myhalalscanner.database.MyHistoricDatabaseHandler

class IsItHalalFragment : Fragment() {
    private lateinit var ivImageProduct: ImageView
    private lateinit var ivImageProductFullscreen: ImageView
    private lateinit var closeFullscreen: ImageButton
    private lateinit var scrollView: NestedScrollView
    private lateinit var layoutFullscreenProduct: ConstraintLayout
    private lateinit var tvProductName: TextView
    private lateinit var tvGenericName: TextView
    private lateinit var tvMarque: TextView
    private lateinit var tvLabels: TextView
    private lateinit var notHalalIngredients: TextView
    private lateinit var doubtfulIngredients: TextView
    private lateinit var unknownIngredients: TextView
    private lateinit var marqueTitre: TextView
    private lateinit var labelsTitre: TextView
    private lateinit var titreDouteux: TextView
    private lateinit var titreHalal: TextView
    private lateinit var cardViewHaram: CardView
    private lateinit var cardViewUnknown: CardView
    private lateinit var cardViewMaybe: CardView
    private lateinit var myFunction: MyFunctions
    /**
     * Key used to look up the history record, and also handed to the edit dialog so it can target
     * the same product.
     */
    private var codeProduct = ""
    /**
     * Copied from the record in loadFromDB: zero takes the branch that shows the halal heading,
     * and any other value takes the ingredient-highlighting branch.
     */
    private var statut: Int = 0
    private lateinit var dataBaseHistoric: MyHistoricDatabaseHandler
    private lateinit var historicObj: HistoriqueObj


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_details, container, false)
    }

    /**
     * The order here matters: every view must be bound and historicObj fetched before loadFromDB
     * runs, because that method writes to the views and reads the record.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Initialize the views here
        ivImageProduct = view.findViewById(R.id.iv_image_produit)
        layoutFullscreenProduct = view.findViewById(R.id.layout_fullscreen_produit)
        ivImageProductFullscreen = view.findViewById(R.id.iv_image_produit_fullscreen)
        scrollView = view.findViewById(R.id.scrollView)
        closeFullscreen = view.findViewById(R.id.close_fullscreen)
        tvProductName = view.findViewById(R.id.tv_nom_produit)
        tvGenericName = view.findViewById(R.id.tv_generic_name)
        tvMarque = view.findViewById(R.id.tv_marque)
        tvLabels = view.findViewById(R.id.tv_labels)
        notHalalIngredients = view.findViewById(R.id.not_halal_ingredients)
        doubtfulIngredients = view.findViewById(R.id.doubtful_ingredients)
        unknownIngredients = view.findViewById(R.id.unknown_ingredients)
        marqueTitre = view.findViewById(R.id.marque_titre)
        labelsTitre = view.findViewById(R.id.labels_titre)
        titreDouteux = view.findViewById(R.id.titre_douteux)
        titreHalal = view.findViewById(R.id.titre_halal)
        cardViewHaram = view.findViewById(R.id.card_haram)
        cardViewMaybe = view.findViewById(R.id.card_doubtful)
        cardViewUnknown = view.findViewById(R.id.card_unknown)

        myFunction = MyFunctions(requireContext())

        val intent = requireActivity().intent

        // The activity must have been started with a "produit_code" string extra; if the extras or
        // that key are missing, the !! operators throw a NullPointerException.
        codeProduct = intent.extras!!.getString("produit_code")!!
        dataBaseHistoric = MyHistoricDatabaseHandler(requireContext())
        historicObj = dataBaseHistoric.getHistoricItemWithNumber(codeProduct)

        loadFromDB()

        // Fullscreen mode is switched through alpha instead of visibility, so the fullscreen
        // layout stays in place and only its opacity changes while the scroll view is removed.
        ivImageProduct.setOnClickListener {
            layoutFullscreenProduct.alpha = 1F
            scrollView.visibility = View.GONE

        }

        // Reverses the image tap: the overlay becomes fully transparent again and the scroll view
        // returns.
        closeFullscreen.setOnClickListener {
            layoutFullscreenProduct.alpha = 0F
            scrollView.visibility = View.VISIBLE

        }
    }

    /**
     * Fills every view from historicObj and then colors and bolds words inside the three
     * explanation texts, according to the record's status and stored word lists.
     */
    private fun loadFromDB() {
        // A flag value of 0 opens the edit dialog, but the method still goes on to fill the fields
        // behind it, so the details stay readable after the dialog is dismissed.
        if (historicObj.isIngredientsListCompleted == 0) {
            val cdc = CustomDialogClass(
                requireContext(),
                getString(R.string.ingredients_list_incomplete),
                getString(R.string.you_can_edit),
                R.drawable.introuvable,
                getString(R.string.cancel),
                getString(R.string.edit),
                "edit",
                codeProduct
            )
            // Makes the dialog window's background transparent, so only the dialog's own layout is
            // drawn.
            cdc.window!!.setBackgroundDrawable(
                ColorDrawable(Color.TRANSPARENT)
            )
            cdc.show()
        }

        tvProductName.text = historicObj.nom
        tvGenericName.text = historicObj.genericName
        tvMarque.text = historicObj.marque
        tvLabels.text = historicObj.label
        statut = historicObj.statut
        notHalalIngredients.text = historicObj.explicationNotHalal
        doubtfulIngredients.text = historicObj.explicationMashbooh
        unknownIngredients.text = historicObj.explicationUnknown

        // Loads the same image path into both the inline and fullscreen image views, so the
        // fullscreen toggle shows an image that is already loaded.
        Picasso.with(context).load(historicObj.imagePath).into(ivImageProduct)
        Picasso.with(context).load(historicObj.imagePath)
            .into(ivImageProductFullscreen)

        myFunction.colorWord(tvLabels, "halal", R.color.green_500)
        myFunction.boldWord(tvLabels, "halal")

        // Visibility is decided from the record's strings rather than the views, and it runs after
        // the texts are set, whichever status branch follows.
        checkVisibilityAndColors()

        if (statut != 0) {
            // Each word list is stored as a single string joined by the fixed separator seen here.
            // For example, "A" + sep + "B" + sep splits into ["A", "B", ""], and the isNotEmpty
            // checks below skip that trailing empty item.
            val strSelectedWordsRed =
                historicObj.wordListToColorRed.split("سلمى و ريم")
            val strSelectedWordsOrange =
                historicObj.wordListToColorOrange.split("سلمى و ريم")
            val strSelectedWordsGrey =
                historicObj.wordListToColorGrey.split("سلمى و ريم")

            for (word in strSelectedWordsRed) {
                if (word.isNotEmpty()) {
                    myFunction.colorWord(notHalalIngredients, word, R.color.red_500)
                    myFunction.boldWord(notHalalIngredients, word)
                }
            }

            for (word in strSelectedWordsGrey) {
                if (word.isNotEmpty()) {
                    myFunction.colorWord(unknownIngredients, word, R.color.purple_300)
                    myFunction.boldWord(unknownIngredients, word)
                }
            }

            for (word in strSelectedWordsOrange) {
                if (word.isNotEmpty()) {
                    myFunction.colorWord(doubtfulIngredients, word, R.color.orange_500)
                    myFunction.boldWord(doubtfulIngredients, word)
                }
            }

            // These resource words are styled in red in every non-zero status, whether or not they
            // appear in the stored lists, and the animal and rennet terms get red even inside the
            // orange doubtful text.
            myFunction.colorWord(
                doubtfulIngredients,
                requireContext().getString(R.string.animal),
                R.color.red_500
            )
            myFunction.boldWord(doubtfulIngredients, requireContext().getString(R.string.animal))
            myFunction.colorWord(
                doubtfulIngredients,
                requireContext().getString(R.string.rennet),
                R.color.red_500
            )
            myFunction.boldWord(doubtfulIngredients, requireContext().getString(R.string.rennet))
            myFunction.colorWord(
                notHalalIngredients, requireContext().getString(R.string.alcoholic_beverages_haram),
                R.color.red_500
            )
            myFunction.boldWord(
                notHalalIngredients,
                requireContext().getString(R.string.alcoholic_beverages_haram)
            )


        } else {
            titreHalal.visibility = View.VISIBLE
        }

    }

    /**
     * This method only ever hides views and never shows them again, so it depends on each title
     * and card starting visible in the layout.
     */
    private fun checkVisibilityAndColors() {
        if (historicObj.marque.isEmpty()) {
            marqueTitre.visibility = View.GONE
        }
        if (historicObj.label.isEmpty()) {
            labelsTitre.visibility = View.GONE
        }
        if (historicObj.explicationNotHalal.isEmpty()) {
            cardViewHaram.visibility = View.GONE
        }
        if (historicObj.explicationUnknown.isEmpty()) {
            cardViewUnknown.visibility = View.GONE
        }
        if (historicObj.explicationMashbooh.isEmpty()) {
            cardViewMaybe.visibility = View.GONE
        } else {
            // The heading is swapped for a note only when the whole doubtful explanation is
            // exactly "✦ " followed by the may-contain-rennet string; any extra text keeps the
            // doubtful heading.
            if (historicObj.explicationMashbooh == "✦ " + requireContext().getString(R.string.may_contain_rennet)) {
                titreDouteux.text = getString(R.string.note)
            }
        }
    }

}
