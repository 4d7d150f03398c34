package deen.app.mrschak.myhalalscanner

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException

/** The OFF stand-in answers the app's own URLs through the JVM's hosts file and trust store (plain JUnit). */
class OffStandInTest {

    @Before
    fun setUp() = OffStandIn.reset()

    private fun open(url: String) = URL(url).openConnection() as HttpURLConnection

    private fun get(url: String) = JSONObject(open(url).inputStream.bufferedReader().readText())

    private fun post(url: String, contentType: String, body: ByteArray): JSONObject {
        val connection = open(url)
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", contentType)
        connection.outputStream.use { it.write(body) }
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }

    @Test
    fun productIsServedAtTheAppsUrl() {
        val answer = get("https://world.openfoodfacts.org/api/v0/product/${OffStandIn.PORK}.json")
        assertEquals(1, answer.getInt("status"))
        assertTrue(answer.getJSONObject("product").getString("ingredients_text").contains("gélatine de porc"))
        assertEquals(0, get("https://world.openfoodfacts.org/api/v0/product/404.json").getInt("status"))
    }

    @Test
    fun searchWithALabelFilterReturnsOnlyLabelledProducts() {
        val answer = get("https://fr.openfoodfacts.org/cgi/search.pl?action=process&search_terms=nuggets&" +
                "tagtype_0=states&tag_contains_0=contains&tag_0=ingredients%20completed&" +
                "tagtype_1=labels&tag_contains_1=contains&tag_1=halal&page_size=1000&json=1")
        val products = answer.getJSONArray("products")
        val codes = (0 until products.length()).map { products.getJSONObject(it).getString("code") }.toSet()
        assertEquals(setOf(OffStandIn.HALAL, OffStandIn.HALAL_2), codes)
        assertEquals(2, answer.getInt("count"))
    }

    @Test
    fun postedFieldsAreRecordedAndMerged() {
        val fields = linkedMapOf("code" to OffStandIn.INCOMPLETE, "ingredients_text" to "Farine de blé, sucre, cacao")
        val body = fields.entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") }
        val answer = post("https://world.openfoodfacts.org/cgi/product_jqm2.pl",
            "application/x-www-form-urlencoded", body.toByteArray())
        assertEquals(1, answer.getInt("status"))
        assertEquals(listOf(fields), OffStandIn.posts())
        val product = get("https://world.openfoodfacts.org/api/v0/product/${OffStandIn.INCOMPLETE}.json")
            .getJSONObject("product")
        assertEquals("Farine de blé, sucre, cacao", product.getString("ingredients_text"))
        assertEquals("Biscuits fourrés chocolat", product.getString("product_name"))
        assertTrue(product.getString("states").contains("en:ingredients-completed"))
    }

    @Test
    fun uploadedImageIsStoredAndServed() {
        val png = File("src/test/resources/off/images/${OffStandIn.PORK}.png").readBytes()
        val parts = "--b\r\nContent-Disposition: form-data; name=\"code\"\r\n\r\n${OffStandIn.PORK}\r\n" +
                "--b\r\nContent-Disposition: form-data; name=\"imagefield\"\r\n\r\ningredients\r\n" +
                "--b\r\nContent-Disposition: form-data; name=\"imgupload_ingredients\"; filename=\"photo.png\"\r\n" +
                "Content-Type: image/png\r\n\r\n"
        val body = parts.toByteArray() + png + "\r\n--b--\r\n".toByteArray()
        val answer = post("https://world.openfoodfacts.org/cgi/product_image_upload.pl",
            "multipart/form-data; boundary=b", body)
        assertEquals("status ok", answer.getString("status"))
        assertEquals("ingredients", OffStandIn.posts(OffStandIn.IMAGE_UPLOAD).single()["imagefield"])
        val url = OffStandIn.product(OffStandIn.PORK)!!.getString("image_ingredients_url")
        assertTrue(png.contentEquals(open(url).inputStream.readBytes()))
    }

    @Test
    fun offlineStopsTheConnectionCheck() {
        OffStandIn.offline {
            assertThrows(UnknownHostException::class.java) { InetAddress.getByName("google.com") }
        }
        InetAddress.getByName("google.com")
    }
}
