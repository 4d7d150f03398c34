/*
 * Runs AddProductActivity end to end against OffStandIn, reaching it in three ways. It comes from
 * the not-found dialog of TransitionClass, from the incomplete-list dialog on PagerActivity, or
 * directly with the produit_code and edit_or_new extras. Each test fills or reads the form,
 * submits through submit(), then checks the POST fields OffStandIn logged at its JQM2 path, and
 * for a photo its image-upload path. setUp resets OffStandIn, so every test starts with the
 * fixture products and an empty request log. That is why posts().single() can demand exactly one
 * POST.
 */
package deen.app.mrschak.myhalalscanner.addEditProduct

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.hootsuite.nachos.NachoTextView
import com.theartofdev.edmodo.cropper.CropImage
import deen.app.mrschak.myhalalscanner.AppHost
import deen.app.mrschak.myhalalscanner.OffStandIn
import deen.app.mrschak.myhalalscanner.R
import deen.app.mrschak.myhalalscanner.classes.CustomDialogClass
import deen.app.mrschak.myhalalscanner.database.MyHistoricDatabaseHandler
import deen.app.mrschak.myhalalscanner.scan.PagerActivity
import deen.app.mrschak.myhalalscanner.scan.TransitionClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Add a product (from the not-found dialog), edit one (from the incomplete-list dialog), and extract its
 * ingredients from a photo, against the OFF stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class AddProductTest {

    @Before
    fun setUp() = OffStandIn.reset()

    /**
     * Starts the analysis of [code] the way the app does, by the produit_code extra.
     */
    private fun analyse(code: String) = AppHost.launch(
        Intent(ApplicationProvider.getApplicationContext(), TransitionClass::class.java).putExtra("produit_code", code))

    /** Clicks the second button of the CustomDialogClass now shown, once it shows, and opens what it starts. */
    private fun dialogButton2(from: Activity): Activity {
        // The dialog appears only after network work, hence the wait. In both flows its
        // btn_dialog_2 is the button that leads to the form.
        AppHost.waitUntil { ShadowDialog.getLatestDialog() is CustomDialogClass }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_dialog_2).performClick()
        return AppHost.next(from)!!
    }

    private fun Activity.text(id: Int, value: String) = findViewById<EditText>(id).setText(value)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun materialDialog() = ShadowDialog.getLatestDialog() as MaterialDialog

    /** Taps the item [text] of the list dialog now shown. */
    private fun pick(text: String) {
        val dialog = materialDialog()
        // Scrolls the row for [text] into view and idles so the RecyclerView binds it, since a row
        // off screen has no view to click.
        dialog.recyclerView.scrollToPosition(dialog.items!!.indexOf(text))
        AppHost.idleFor(100)
        // Searches the dialog's views depth first for a TextView whose text equals [text], giving
        // null when none does. The click goes to its parent, the row.
        fun find(v: View): View? = if (v is TextView && v.text.toString() == text) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        (find(dialog.window!!.decorView)!!.parent as View).performClick()
    }

    /** Clicks btn_add and waits until the product is sent and the form asks to analyse it again. */
    private fun submit(form: Activity): Intent {
        form.click(R.id.btn_add)
        // Idling inside the condition keeps the main looper running while the send goes on. The
        // wait ends once the form has recorded a start of TransitionClass, and peek leaves that
        // start in place for nextStartedActivity below.
        AppHost.waitUntil {
            AppHost.idleFor(100)
            shadowOf(form).peekNextStartedActivity()?.component?.className == TransitionClass::class.java.name
        }
        return shadowOf(form).nextStartedActivity
    }

    @Test
    fun newProductFromTheNotFoundDialogIsSentWithTheFormsValuesThenAnalysed() {
        // A code with no fixture in src/test/resources/off, so the analysis ends in the not-found
        // dialog.
        val code = "2000000000992"
        val form = dialogButton2(analyse(code)) as AddProductActivity
        assertEquals("Barcode: $code", form.findViewById<TextView>(R.id.barcode).text.toString())

        form.click(R.id.language)
        // Sets the selection of the single-choice dialog directly and confirms with the positive
        // button. The form then shows the code of the chosen language, Deutsch giving de.
        materialDialog().apply { selectedIndex = items!!.indexOf("Deutsch") }.getActionButton(DialogAction.POSITIVE).performClick()
        assertEquals("Product language: de", form.findViewById<TextView>(R.id.language).text.toString())

        form.text(R.id.name, "Halal Hähnchen Nuggets")
        form.text(R.id.quantity, "400 g")
        // Brands are typed with one comma; the expected POST has "Nour,Deen,", a comma after each
        // brand.
        form.text(R.id.brand, "Nour,Deen")
        form.text(R.id.ingredients_list, "Hähnchen 60 %, Weizenmehl, Salz")
        form.text(R.id.energy, "980")
        form.click(R.id.btn_add_a_nutrient)
        pick("Calcium")
        form.click(R.id.btn_add_a_nutrient)
        // Picking the same nutrient twice must be refused with a toast and add no second field.
        pick("Calcium")
        assertEquals("Calcium is already added", ShadowToast.getTextOfLatestToast())
        // The added nutrient field is found by view id 8. Its attached spinner holds the unit, and
        // index 1 is sent as mg according to the expected map.
        val calcium = form.findViewById<CustomValidatingEditTextView>(8)
        calcium.setText("120")
        calcium.attachedSpinner!!.setSelection(1)

        val analyseAgain = submit(form)  // then the analysis of the product (TransitionClass)
        // Because the map must match exactly, empty fields such as categories or serving size must
        // not be sent. The energy unit kJ and nutrition_data_per 100g are sent though the test
        // never sets them.
        assertEquals(mapOf("code" to code, "user_id" to "YOUR_USER_ID", "password" to "YOUR_PASSWORD", "lang" to "de",
            "imgid" to "1", "product_name" to "Halal Hähnchen Nuggets", "comment" to "added with the allergy Android app",
            "quantity" to "400 g", "brands" to "Nour,Deen,", "ingredients_text" to "Hähnchen 60 %, Weizenmehl, Salz",
            "nutrition_data_per" to "100g", "nutriment_energy" to "980", "nutriment_energy_unit" to "kJ",
            "nutriment_calcium" to "120", "nutriment_calcium_unit" to "mg"), OffStandIn.posts().single())
        assertEquals(code, analyseAgain.getStringExtra("produit_code"))
    }

    @Test
    fun editingFromTheIncompleteListDialogFillsTheFormAndSendsOnlyTheChangedField() {
        val transition = analyse(OffStandIn.INCOMPLETE)
        // TransitionClass first starts PagerActivity for the incomplete product, and the edit
        // dialog then shows on the pager.
        AppHost.waitUntil { shadowOf(transition).peekNextStartedActivity() != null }
        val pager = AppHost.next(transition) as PagerActivity
        val form = dialogButton2(pager) as AddProductActivity
        // The edit form loads the product before filling itself, and the progress layout going
        // GONE marks the end of that load.
        AppHost.waitUntil { form.findViewById<View>(R.id.progressbar_layout).visibility == View.GONE }

        assertEquals("Biscuits fourrés chocolat", form.findViewById<TextView>(R.id.name).text.toString())
        assertEquals("Product language: fr", form.findViewById<TextView>(R.id.language).text.toString())
        assertEquals(listOf("Snacks", "Snacks sucrés", "Biscuits et gâteaux", "Biscuits"),
            form.findViewById<NachoTextView>(R.id.categories).chipValues)
        assertEquals("2010", form.findViewById<TextView>(R.id.energy).text.toString())
        assertEquals("25", form.findViewById<TextView>(R.id.serving_size).text.toString())
        // Values are per 100 g, matching nutrition_data_per 100g in the POST.
        assertTrue(form.findViewById<RadioButton>(R.id.for100g_100ml).isChecked)
        val calcium = form.findViewById<CustomValidatingEditTextView>(8)
        assertEquals("calcium", calcium.entryName)
        assertEquals("120", calcium.text.toString())
        assertEquals("mg", calcium.attachedSpinner!!.selectedItem)

        form.text(R.id.quantity, "350 g")
        submit(form)
        // Only quantity differs from what was loaded. Besides the fixed fields (code, user_id,
        // password, lang, imgid, comment, nutrition_data_per), it is the one product field sent.
        assertEquals(mapOf("code" to OffStandIn.INCOMPLETE, "user_id" to "YOUR_USER_ID", "password" to "YOUR_PASSWORD",
            "lang" to "fr", "imgid" to "1", "comment" to "added with the allergy Android app",
            "nutrition_data_per" to "100g", "quantity" to "350 g"), OffStandIn.posts().single())
        // The analysis before the edit stored a history row; after the submit it is gone, so the
        // analysis the form starts fetches the product again.
        assertFalse(MyHistoricDatabaseHandler(form).hasItem(OffStandIn.INCOMPLETE))
    }

    private fun form(code: String, mode: String) = AppHost.launch(Intent(ApplicationProvider.getApplicationContext(),
        AddProductActivity::class.java).putExtra("produit_code", code).putExtra("edit_or_new", mode))

    /** A product picture that does not load (here a 404) must not leave the form loading for ever. */
    @Test
    fun anEditWhosePictureCannotBeLoadedStillFillsTheForm() {
        // Points the held product's image name at missing.png, a picture OffStandIn cannot serve.
        val held = File(OffStandIn.dir, "products/${OffStandIn.INCOMPLETE}.json")
        held.writeText(held.readText().replace("${OffStandIn.INCOMPLETE}.png", "missing.png"))
        val form = form(OffStandIn.INCOMPLETE, "edit_product")
        AppHost.waitUntil { form.findViewById<View>(R.id.progressbar_layout).visibility == View.GONE }
        assertEquals("Biscuits fourrés chocolat", form.findViewById<TextView>(R.id.name).text.toString())
    }

    /**
     * NATIVE graphics mode gives real bitmap drawing and PNG encoding, so the picture holds real
     * pixels for the extraction to read.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPhotoOfTheIngredientsFeedsTheExtractionAndIsUploaded() {
        val form = form("2000000000992", "new_product")
        form.click(R.id.btn_extract_ingredients)
        // Extracting before any picture is taken only shows this toast.
        assertEquals("please take picture of the ingredients list, before trying to extract", ShadowToast.getTextOfLatestToast())

        form.click(R.id.btnAddImageIngredients)
        // The image button starts the crop screen for a result, and its request code routes the
        // result below back to the form.
        val crop = shadowOf(form).nextStartedActivityForResult
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, crop.requestCode)
        // A 900×240 white picture with two lines of 48 px black text; the extraction must join
        // them into one ingredients text.
        val photo = Bitmap.createBitmap(900, 240, Bitmap.Config.ARGB_8888)
        Canvas(photo).apply {
            drawColor(Color.WHITE)
            val paint = Paint().apply { textSize = 48f; isAntiAlias = true; color = Color.BLACK }
            drawText("Ingredients: sugar, wheat flour,", 20f, 90f, paint)
            drawText("palm oil, salt", 20f, 170f, paint)
        }
        val file = File(form.cacheDir, "ingredients.png")
        file.outputStream().use { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // What the crop screen returns (the stand-in's result key): the cropped picture as a file.
        shadowOf(form).receiveResult(crop.intent, Activity.RESULT_OK,
            Intent().putExtra("com.theartofdev.edmodo.cropper.RESULT_URI", Uri.fromFile(file)))
        // Waits until the form has set the returned file as a BitmapDrawable on the button; until
        // then no picture is set.
        AppHost.waitUntil { AppHost.idleFor(100); form.findViewById<ImageView>(R.id.btnAddImageIngredients).drawable is BitmapDrawable }

        form.click(R.id.btn_extract_ingredients)
        val ingredients = form.findViewById<TextView>(R.id.ingredients_list)
        // Runs of whitespace are collapsed before comparing, so a line break between the two drawn
        // lines does not matter.
        assertEquals("Ingredients: sugar, wheat flour, palm oil, salt", ingredients.text.toString().replace(Regex("\\s+"), " "))
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.section_product_ingredients_card).visibility)

        submit(form)
        // The POST carries the extracted text exactly as the field shows it.
        assertEquals(ingredients.text.toString(), OffStandIn.posts().single()["ingredients_text"])
        val upload = OffStandIn.posts(OffStandIn.IMAGE_UPLOAD).single()
        assertEquals("ingredients", upload["imagefield"])
        // The stored upload must equal the written PNG byte for byte.
        assertTrue(File(upload["imgupload_ingredients"]!!).readBytes().contentEquals(file.readBytes()))
    }
}
