package deen.app.mrschak.myhalalscanner

import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Test support for the Open Food Facts stand-in (stubs/off/off_server.py). [start] runs it once per test JVM as its
 * own process, serving the products of src/test/resources/off over HTTPS on port 443 of a loopback address, in the
 * work dir [dir] named by pom.xml's surefire argLine (-Doff.dir). The app's URLs stay as written: the same argLine
 * points the JVM's name lookups at [dir]/hosts and its trust store at [dir]/trust.p12, which the server writes before
 * it answers, and turns off the lookup cache (stubs/off/java.security) so that [offline] takes effect at once.
 * The server keeps its state in [dir]: products/{code}.json, uploads/, requests.log (one JSON line a POST).
 */
object OffStandIn {
    // Products of src/test/resources/off
    const val PORK = "2000000000015"          // gummies with "gélatine de porc"
    const val HALAL = "2000000000022"         // chicken nuggets labelled Halal (category en:chicken-nuggets)
    const val HALAL_2 = "2000000000039"       // turkey nuggets labelled Halal, same category
    const val NOT_LABELLED = "2000000000046"  // chicken nuggets without a label, same category
    const val CHEESE = "2000000000053"        // grated Emmental (en:cheeses) with "présure"
    const val INCOMPLETE = "2000000000060"    // biscuits, "en:ingredients-to-be-completed", extra nutrient calcium
    const val JQM2 = "/cgi/product_jqm2.pl"
    const val IMAGE_UPLOAD = "/cgi/product_image_upload.pl"

    // A string constant is one interned object, so every Robolectric sandbox that loads this class shares the lock.
    private const val LOCK = "deen.app.mrschak.myhalalscanner.OffStandIn"
    private val base = File(System.getProperty("basedir") ?: ".").absoluteFile
    val dir: File = File(System.getProperty("off.dir") ?: File(base, "target/off").path).absoluteFile
    private val products = File(base, "src/test/resources/off")
    private val script = File(base, "stubs/off/off_server.py")

    /** Starts the stand-in unless this JVM already runs it, and waits until it answers. */
    fun start() = synchronized(LOCK) {
        if (runningHere() && answers()) return
        dir.mkdirs()
        File(dir, "address").delete()
        val log = File(dir, "server.log")
        val process = ProcessBuilder("python3", script.path, "--work", dir.path, "--products", products.path,
            "--addr", "auto", "--exit-with-stdin").redirectErrorStream(true).redirectOutput(log).start()
        // Its standard input stays open while this JVM lives: the server also ends when the JVM ends without hooks.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val deadline = System.currentTimeMillis() + 60_000
        while (!answers()) {
            check(process.isAlive) { "OFF stand-in ended: " + log.readText() }
            check(System.currentTimeMillis() < deadline) { "OFF stand-in does not answer: " + log.readText() }
            Thread.sleep(100)
        }
    }

    /** Puts back the products of src/test/resources/off, empties the uploads and the request log, and goes online. */
    fun reset() {
        start()
        synchronized(LOCK) {
            val held = File(dir, "products")
            held.deleteRecursively()
            held.mkdirs()
            products.listFiles { f -> f.name.endsWith(".json") }!!.forEach { it.copyTo(File(held, it.name)) }
            File(dir, "uploads").deleteRecursively()
            File(dir, "uploads").mkdirs()
            File(dir, "requests.log").writeText("")
            setConnected(true)
        }
    }

    /**
     * The POSTs the stand-in received at [path], oldest first: each the fields as received, plus each file part
     * (e.g. imgupload_front) with the path of the stored file.
     */
    fun posts(path: String = JQM2): List<Map<String, String>> =
        File(dir, "requests.log").readLines().filter { it.isNotBlank() }.map { JSONObject(it) }
            .filter { it.getString("path") == path }
            .map { record ->
                val fields = LinkedHashMap<String, String>()
                for (part in listOf(record.getJSONObject("fields"), record.getJSONObject("files")))
                    part.keys().forEach { fields[it] = part.getString(it) }
                fields
            }

    /** Without connection, google.com (the app's connection check) does not resolve. */
    fun setConnected(connected: Boolean) = synchronized(LOCK) {
        val hosts = File(dir, "hosts")
        val lines = hosts.readLines().filter { line -> "google.com" !in line.trim().split(Regex("\\s+")) }
        val address = File(dir, "address").readText().trim()
        val temp = File(dir, "hosts.new")
        temp.writeText((if (connected) lines + "$address google.com" else lines).joinToString("\n", postfix = "\n"))
        Files.move(temp.toPath(), hosts.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    /** Runs [block] with no connection, then connects again. */
    fun <T> offline(block: () -> T): T {
        setConnected(false)
        try {
            return block()
        } finally {
            setConnected(true)
        }
    }

    private fun runningHere() = ProcessHandle.current().children().anyMatch { child ->
        child.info().commandLine().orElse("").let { "off_server.py" in it && dir.path in it }
    }

    private fun answers(): Boolean {
        val address = File(dir, "address").takeIf { it.exists() }?.readText()?.trim() ?: return false
        return try {
            Socket().use { it.connect(InetSocketAddress(address, 443), 1000) }
            true
        } catch (e: java.io.IOException) {
            false
        }
    }
}
