package deen.app.mrschak.myhalalscanner.addEditProduct.addFromOff

import android.content.Context
import android.util.Log
import android.widget.Toast
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import cz.msebera.android.httpclient.Header
import deen.app.mrschak.myhalalscanner.R
import org.json.JSONException
import org.json.JSONObject
import java.io.File

/**
 * Sends a product to Open Food Facts: the form's fields to product_jqm2.pl, then each chosen photo
 * to product_image_upload.pl, and tells the caller whether everything was saved. The callbacks
 * come back on the thread that called post (the main thread for the form).
 */
class FoodUserClientUsage {
    private val client = AsyncHttpClient()

    /**
     * An empty or null path means that photo is not sent. onDone(true) comes once the fields and
     * every chosen photo are saved, onDone(false) at the first failure (the user sees a toast).
     */
    fun post(
        context: Context,
        params: RequestParams,
        frontPath: String?,
        ingredientsPath: String?,
        nutritionPath: String?,
        code: String?,
        onDone: (Boolean) -> Unit
    ) {
        val images = listOf("front" to frontPath, "ingredients" to ingredientsPath, "nutrition" to nutritionPath)
            .filter { !it.second.isNullOrEmpty() }
        client.post(context, "$OFF/cgi/product_jqm2.pl", params, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?) {
                if (isSaved(responseBody)) uploadImages(context, code, images, onDone)
                else fail(context, "fields not saved: ${responseBody?.let { String(it) }}", onDone)
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable?) {
                fail(context, "fields: HTTP $statusCode $error", onDone)
            }
        })
    }

    /** Uploads the photos one after the other, then reports success. */
    private fun uploadImages(context: Context, code: String?, images: List<Pair<String, String?>>, onDone: (Boolean) -> Unit) {
        if (images.isEmpty()) {
            onDone(true)
            return
        }
        val (field, path) = images.first()
        val params = RequestParams()
        params.put("code", code)
        params.put("imagefield", field)
        params.put("imgupload_$field", File(path!!))
        client.post(context, "$OFF/cgi/product_image_upload.pl", params, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?) {
                uploadImages(context, code, images.drop(1), onDone)
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable?) {
                fail(context, "image $field: HTTP $statusCode $error", onDone)
            }
        })
    }

    /** OFF answers {"status": 1, "status_verbose": "fields saved"} when it kept the fields. */
    private fun isSaved(responseBody: ByteArray?): Boolean = try {
        JSONObject(String(responseBody ?: ByteArray(0))).optInt("status") == 1
    } catch (e: JSONException) {
        false
    }

    private fun fail(context: Context, why: String, onDone: (Boolean) -> Unit) {
        Log.e("FoodUserClientUsage", why)
        Toast.makeText(context, R.string.product_not_sent, Toast.LENGTH_LONG).show()
        onDone(false)
    }

    private companion object {
        const val OFF = "https://world.openfoodfacts.org"
    }
}
