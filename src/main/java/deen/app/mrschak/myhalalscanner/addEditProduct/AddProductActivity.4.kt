package deen.app.mrschak.myhalalscanner.addEditProduct

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.text.InputType
import android.text.method.NumberKeyListener
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.textfield.TextInputLayout
import com.squareup.picasso.Picasso
import com.theartofdev.edmodo.cropper.CropImage

import deen.app.mrschak.myhalalscanner.BaseActivity
import deen.app.mrschak.myhalalscanner.R

class AddProductActivity : BaseActivity(), View.OnClickListener {

    private var sendFrontImage = false
    private var sendIngredientsImage = false
    private var sendNutritionImage = false
    private lateinit var btnAddImageFront: ImageView
    private lateinit var btnAddImageIngredients: ImageView
    private lateinit var btnAddImageNutritionFacts: ImageView
    private lateinit var btnEditImageFront: Button
    private lateinit var btnEditImageIngredients: Button
    private lateinit var btnEditImageNutritionFacts: Button
    private var bitmapToBeExtracted: Bitmap? = null
    private var pathImageFrontDownoad: String = ""
    private var pathImageIngredientsDownoad: String = ""
    private var pathImageNutritionDownoad: String = ""
    private lateinit var resultUri: Uri
    private lateinit var name: EditText
    private var starchEditText: CustomValidatingEditTextView? = null
    private var allEditViews: MutableSet<CustomValidatingEditTextView> = HashSet()
    private lateinit var lastEditText: EditText
    private lateinit var tableLayout: TableLayout
    private val index = HashSet<Int>()
    private var positions: MutableSet<Int> = HashSet()
    /**
     * Both ',' and '.' are accepted, so either decimal separator can be typed. Reporting a text
     * input type asks for a text keyboard while keys stay filtered to these characters.
     */
    private val keyListener = object : NumberKeyListener() {
        override fun getAcceptedChars(): CharArray {
            return charArrayOf(',', '.', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9')
        }

        override fun getInputType(): Int {
            return InputType.TYPE_CLASS_TEXT
        }
    }
    private var quelleImage: String = ""

    // Single-choice callback of the product language dialog
    private fun onLanguageSelected(
        finalLocalValues: ArrayList<String>,
        dialog: MaterialDialog?,
        view: View?,
        which: Int,
        text: CharSequence?
    ): Boolean {
        // The name field is cleared before the new product language is applied.
        name.setText(null)
        setProductLanguage(finalLocalValues[which])
        // Returning true lets the dialog accept the chosen item.
        return true
    }

    // List callback of the "add nutrient" dialog; adds a row only once per nutrient
    private fun onNutrientSelected(dialog: MaterialDialog?, view: View?, which: Int, text: CharSequence) {
        // which is the position in nutrients_array. A repeat pick only shows a toast, so no
        // nutrient gets two rows.
        if (!index.contains(which)) {
            index.add(which)
            val editText = addNutrientRow(which, text, false, null, 0)
            allEditViews.add(editText)
            positions.add(which)
        } else {
            val nutrients = resources.getStringArray(R.array.nutrients_array)
            Toast.makeText(
                this,
                getString(R.string.nutrient_already_added, nutrients[which]),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun dpsToPixel(dps: Int): Int {
        // Adding 0.5 before truncating rounds to the nearest pixel; for example 10 dp at density
        // 1.75 gives 17.5 + 0.5, which becomes 18.
        val scale = resources.displayMetrics.density
        return (dps * scale + 0.5f).toInt()
    }


    private fun addNutrientRow(
        position: Int,
        otherNutriManifestHint: CharSequence,
        isEditing: Boolean,
        PRODUCT_NUTRIMENTO_REF: String?,
        nutriment_unit_spinner_position: Int
    ): CustomValidatingEditTextView {
        val nutrient =
            AddProductNutritionFactsData.PARAMS_OTHER_NUTRIENTS[position]
        val context: Context = this
        val tableRow = TableRow(context)
        tableRow.setPadding(0, dpsToPixel(10), 0, 0)
        val editText = CustomValidatingEditTextView(context)
        editText.setBackgroundResource(R.drawable.bg_edittext_til)
        editText.setHint(otherNutriManifestHint)
        // The id is the nutrient's list position. That keeps ids unique because onNutrientSelected
        // adds each position only once, and the focus chain above relies on it.
        editText.setId(position)

        val shortName = AddProductNutritionFactsData.getShortName(nutrient)
        editText.setEntryName(shortName)
        editText.setKeyListener(keyListener)
        // The previous last field now moves focus to this new row with a Next key, and this row
        // becomes the last one with Done. This must run before lastEditText is reassigned, and
        // lastEditText must already be set or this throws.
        lastEditText.setNextFocusDownId(editText.getId())
        lastEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT)
        lastEditText = editText
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE)
        editText.setSingleLine()
        editText.setGravity(Gravity.CENTER_VERTICAL)
        editText.requestFocus()
        var params = TableRow.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            resources.getDimension(R.dimen.custom_vaidator_height).toInt()
        )
        params.setMargins(0, dpsToPixel(10), 0, 0)
        editText.setLayoutParams(params)
        if (isEditing) editText.setText(PRODUCT_NUTRIMENTO_REF)
        val textInputLayout = TextInputLayout(context)
        textInputLayout.addView(editText)
        textInputLayout.setErrorTextAppearance(R.style.errorText)
        tableRow.addView(textInputLayout)
        val spinner = Spinner(context)
        val adapter = ArrayAdapter(
            context,
            android.R.layout.simple_spinner_item,
            resources.getStringArray(R.array.weight_all_units)
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.setBackgroundResource(R.drawable.spinner_weights_grey)
        spinner.adapter = adapter
        spinner.setPadding(dpsToPixel(1), 0, 0, 0)
        params = TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpsToPixel(35))
        params.setMargins(dpsToPixel(8), 0, dpsToPixel(8), dpsToPixel(6))
        spinner.setLayoutParams(params)
        tableRow.addView(spinner)
        editText.setAttachedSpinner(spinner)
        editText.setTextInputLayout(textInputLayout)
        // pH takes no unit. INVISIBLE, unlike GONE, keeps the spinner's space so the row stays
        // aligned.
        if (Nutriments.PH == shortName) {
            spinner.visibility = View.INVISIBLE
        } else if (Nutriments.STARCH == shortName) {
            val adapter1 = ArrayAdapter(
                context,
                android.R.layout.simple_spinner_item,
                resources.getStringArray(R.array.weights_array)
            )
            adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinner.adapter = adapter1
            starchEditText = editText
        }
        // Selection is applied after any adapter swap so the index matches the list actually
        // shown.
        if (isEditing) {
            spinner.setSelection(nutriment_unit_spinner_position)
        }
        tableLayout.addView(tableRow)
        return editText
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == RESULT_OK) {
                resultUri = result.uri
                Log.d("result 1", resultUri.toString())

                // quelleImage picks which image slot the crop fills. Any other value leaves every
                // slot unchanged.
                when (quelleImage) {
                    "front" -> {
                        // The !! throws if the cropped URI has no path.
                        pathImageFrontDownoad = resultUri.path!!
                        Picasso.with(this).load(resultUri.toString()).into(btnAddImageFront)
                        // The "autres" tag marks the slot as holding a picked image.
                        btnAddImageFront.tag = "autres"

                        sendFrontImage = true
                        btnEditImageFront.visibility = View.VISIBLE
                    }
                    "ingredients" -> {
                        pathImageIngredientsDownoad = resultUri.path!!
                        Picasso.with(this).load(resultUri.toString()).into(btnAddImageIngredients)
                        // Only the ingredients image is also decoded into a bitmap for later
                        // extraction.
                        bitmapToBeExtracted =
                            BitmapFactory.decodeStream(contentResolver.openInputStream(resultUri))
                        btnAddImageIngredients.tag = "autres"
                        sendIngredientsImage = true
                        btnEditImageIngredients.visibility = View.VISIBLE
                    }
                    "nutrition" -> {
                        pathImageNutritionDownoad = resultUri.path!!
                        Picasso.with(this).load(resultUri.toString())
                            .into(btnAddImageNutritionFacts)
                        btnAddImageNutritionFacts.tag = "autres"
                        sendNutritionImage = true
                        btnEditImageNutritionFacts.visibility = View.VISIBLE
                    }
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                val error = result.error
                Log.d("result error", error.toString())
            }
        }
        // super is called for every request code, not only crop results.
        super.onActivityResult(requestCode, resultCode, data)
    }


    private fun setVisibility(
        cardView: CardView,
        editText: EditText,
        textView: TextView
    ) {
        // Each call toggles the card. Focus moves to the field only when the card opens, and the
        // arrow icon follows the state.
        if (cardView.visibility != View.VISIBLE) {
            cardView.visibility = View.VISIBLE
            editText.requestFocus()
            textView.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_keyboard_arrow_up_grey_24dp,
                0
            )
        } else {
            cardView.visibility = View.GONE
            textView.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_keyboard_arrow_down_grey_24dp,
                0
            )
        }
    }

}
