package deen.app.mrschak.myhalalscanner.addEditProduct

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import android.view.View
import com.hootsuite.nachos.NachoTextView
import com.theartofdev.edmodo.cropper.CropImage
import deen.app.mrschak.myhalalscanner.BaseActivity
import deen.app.mrschak.myhalalscanner.R
import deen.app.mrschak.myhalalscanner.classes.CoroutinesAsyncTask
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class AddProductActivity : BaseActivity(), View.OnClickListener {

    private lateinit var brand: NachoTextView
    private lateinit var label: NachoTextView
    private lateinit var categories: NachoTextView
    private lateinit var packaging: NachoTextView
    private lateinit var originOfIngredients: NachoTextView
    private lateinit var embCode: NachoTextView
    private lateinit var countryWherePurchased: NachoTextView
    private lateinit var stores: NachoTextView
    private lateinit var countriesWhereSold: NachoTextView


    private val MIN_CROP_RESULT_WIDTH_ACCEPTED_BY_OFF: Int
    private val MIN_CROP_RESULT_HEIGHT_ACCEPTED_BY_OFF: Int



    private fun chipifyAllUnterminatedTokens() {
        val nachoTextViews = arrayOf(brand, packaging, categories, label, originOfIngredients, embCode, countryWherePurchased, stores, countriesWhereSold)
        for (nachoTextView in nachoTextViews) {
            nachoTextView.chipifyAllUnterminatedTokens()
        }

    }


    /**
     * The crop screen starts with a window covering the whole image (padding ratio 0). It refuses
     * results smaller than the two minimums, allows rotation in both directions but no flipping,
     * and uses guidelineMode as its title. The result comes back to this activity.
     */
    private fun cropRotateImage(srcImage: String, guidelineMode: String) {
        CropImage.activity(Uri.parse(srcImage)).setCropMenuCropButtonIcon(R.drawable.ic_check_white_24dp).setMinCropResultSize(MIN_CROP_RESULT_WIDTH_ACCEPTED_BY_OFF, MIN_CROP_RESULT_HEIGHT_ACCEPTED_BY_OFF).setInitialCropWindowPaddingRatio(0f).setAllowFlipping(false).setAllowRotation(true).setAllowCounterRotation(true).setActivityTitle(guidelineMode).start(this)


    }


    companion object {
        /**
         * Downloads the image at imagePath, decodes it and re-encodes it as a JPEG in the temp
         * directory under "<imageName>.jpg". A second call with the same name overwrites the
         * earlier file. Returns the local path.
         */
        private fun saveAndCrop(imagePath: String, imageName: String): String {
            var myfile: File? = null
            try {
                val url = URL(imagePath)
                val connection = url.openConnection() as HttpURLConnection
                connection.doInput = true
                connection.connect()
                val inputStream = connection.inputStream
                val bitmap = BitmapFactory.decodeStream(inputStream)

                val root = System.getProperty("java.io.tmpdir")
                myfile = File(root, "$imageName.jpg")
                val out = FileOutputStream(myfile)
                // Quality 100 is the highest JPEG setting, to keep re-encoding loss to a minimum.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                out.flush()
                out.close()

            } catch (e: IOException) {
                println(e)
            }

            val imageURI = Uri.fromFile(myfile)



            val path = imageURI.path
            Log.d("imagesaved", path!!)

            return imageURI.path!!
        }

        /**
         * Returns nutriment itself if it appears in R.array.nutrients_array, otherwise "". This
         * makes it a membership check.
         */
        private fun getNutriment(context: AddProductActivity, nutriment: String): String {
            var value = ""
            val nutriments = context.resources.getStringArray(R.array.nutrients_array)

            for (i in nutriments.indices) {
                if (nutriments[i] == nutriment) {
                    value = nutriments[i]
                }
            }

            return value

        }

        private fun fillNutrition(mYNutritionListViews: ArrayList<CustomValidatingEditTextView>, mYNutritionListString: ArrayList<String>) {
            var value: String
            var unit: String

            for (i in mYNutritionListViews.indices) {
                // Each entry is stored as "<value>xxx<unit>"
                value = mYNutritionListString[i].split("xxx").dropLastWhile { it.isEmpty() }.toTypedArray()[0]

                if (mYNutritionListString[i].split("xxx").dropLastWhile { it.isEmpty() }.toTypedArray().size > 1) {
                    unit = mYNutritionListString[i].split("xxx").dropLastWhile { it.isEmpty() }.toTypedArray()[1]
                } else {
                    unit = " "
                }
                if (mYNutritionListViews[i].attachedSpinner != null) {

                    val spinner = mYNutritionListViews[i].attachedSpinner!!
                    val spinnerCount = spinner.adapter.count
                    // Find the spinner entry matching the stored unit, defaulting to the first one
                    var selection = 0
                    for (j in 0 until spinnerCount) {
                        // Each item is selected in turn only to read it back. The last matching
                        // index wins.
                        spinner.setSelection(j)
                        val currentItemValue = spinner.selectedItem
                        if (currentItemValue == unit) {
                            selection = j
                        }
                    }
                    spinner.setSelection(selection)


                }
                mYNutritionListViews[i].setText(value)
            }

        }

        // Strips language prefixes such as "en:" or "fr:" from a tag
        private fun String.replaceLang(): String {
            var mot = this
            val regex = Regex("en:")
            // "en:" becomes a space while the other prefixes are removed, so "en:salt" gives "
            // salt".
            mot = regex.replace(mot, " ")

            val regex2 = Regex("fr:")
            mot = regex2.replace(mot, "")

            val regex3 = Regex("de:")
            mot = regex3.replace(mot, "")
            val regex4 = Regex("es:")
            mot = regex4.replace(mot, "")
            val regex5 = Regex("fr:")
            mot = regex5.replace(mot, "")

            val regex6 = Regex("it:")
            mot = regex6.replace(mot, "")

            val regex7 = Regex("pt:")
            mot = regex7.replace(mot, "")

            return mot
        }

        private fun splitTo(s: String?): ArrayList<String> {

            // Every "null" substring is removed, even inside words, before splitting on commas.
            // "a,null,b" gives ["a","","b"]. A null argument throws.
            val values = s!!.replace("null", "").split(",").dropLastWhile { it.isEmpty() }.toTypedArray()
            val myListe = ArrayList<String>()

            var j = 0
            while (j < values.size) {

                myListe.add(values[j])
                j++
            }

            return myListe
        }


        private class GetProduct(private var myActivity: AddProductActivity) : CoroutinesAsyncTask<String, String, String>(){

            private var jsonProduit: JSONObject? = null

            private var mYNutritionListViews = ArrayList<CustomValidatingEditTextView>()
            private var mYNutritionList = ArrayList<String>()


            /**
             * Shows the loading text and hides the form until the product is fetched.
             */
            override fun onPreExecute() {
                myActivity.progressbarText.text = myActivity.getString(R.string.loading)
                myActivity.progressbarLayout.visibility = View.VISIBLE
                myActivity.scrollView.visibility=View.GONE
            }

        }
    }

}
