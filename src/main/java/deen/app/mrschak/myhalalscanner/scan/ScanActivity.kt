/*
 * Runs a full-screen camera scanner that decodes common 1D retail barcodes continuously and hands
 * each new code to TransitionClass under the extra "produit_code". Torch, beep and autofocus
 * choices are read from the "PREFS" preferences in onCreate, applied to the camera and popup menu,
 * and written back whenever the user toggles one. A bottom sheet holds a manual entry field: it
 * opens on request, or on its own when no barcode has decoded within 15 seconds of creation, and
 * typed codes pass through getProduct before the same hand-off. The lastText field is shared by
 * both paths: it blocks repeat launches for one scanned code and is cleared when the sheet hides.
 */
package deen.app.mrschak.myhalalscanner.scan

import android.content.ClipDescription.MIMETYPE_TEXT_PLAIN
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.zxing.BarcodeFormat
import com.google.zxing.ResultPoint
import com.google.zxing.client.android.BeepManager
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import deen.app.mrschak.myhalalscanner.R
import deen.app.mrschak.myhalalscanner.classes.MyFunctions

class ScanActivity : AppCompatActivity()  {

    private lateinit var barcodeScanner : DecoratedBarcodeView
    private lateinit var toggleFlash : ImageView
    private lateinit var buttonBack : ImageView
    private lateinit var buttonMore : ImageView
    private lateinit var writeBarcodes : ImageView
    private lateinit var quickView : ConstraintLayout
    private lateinit var quickViewSearchByBarcode : EditText
    private lateinit var quickViewSlideUpIndicator : View
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<*>
    private lateinit var handler: Handler
    private lateinit var myFunctions: MyFunctions
    private lateinit var prefs : SharedPreferences
    private lateinit var prefsFragment : SharedPreferences
    private lateinit var editor : SharedPreferences.Editor

    private var mFlash: Boolean = false
    private var mRing: Boolean = false
    private var mAutofocus: Boolean = false
    private lateinit var beepManager: BeepManager
    private lateinit var popup: PopupMenu
    /**
     * The last code handed to the details screen. Each decode is compared with it, so a barcode
     * that is decoded frame after frame opens the details screen only once. It is reset to empty
     * when the sheet is hidden.
     */
    private var lastText: String = ""

    private val callback = object : BarcodeCallback {
        override fun barcodeResult(result: BarcodeResult) {
            // Any result, even a repeated one, cancels the 15 s timeout. Since the runnable is
            // never posted again, the sheet opens by itself only if nothing has decoded since
            // onCreate.
            handler.removeCallbacks(runnable)
            if (result.text == null || result.text == lastText) {
                // Prevent duplicate scans
            } else {
                if (mRing) beepManager.playBeepSound()    // play corresponding tone
                lastText = result.text
                goToDetails()
            }
        }

        override fun possibleResultPoints(resultPoints: List<ResultPoint>) {}
    }

    /**
     * Timeout action: it hides both sheet views, then brings back only the search field, expanded
     * and focused, so the slide-up indicator stays gone.
     */
    private val runnable = Runnable {
        hideAllViews()
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)
        quickViewSearchByBarcode.visibility = View.VISIBLE
        quickViewSearchByBarcode.requestFocus()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)

        quickViewSearchByBarcode = findViewById(R.id.quickView_searchByBarcode)
        quickViewSlideUpIndicator = findViewById(R.id.quickView_slideUpIndicator)
        barcodeScanner = findViewById(R.id.barcode_scanner)
        toggleFlash = findViewById(R.id.toggle_flash)
        buttonBack = findViewById(R.id.button_back)
        buttonMore = findViewById(R.id.button_more)
        writeBarcodes = findViewById(R.id.write_barcodes)
        quickView = findViewById(R.id.quick_view)
        prefs = getSharedPreferences("PREFS", Context.MODE_PRIVATE)
        prefsFragment = getSharedPreferences("betweenFragments", Context.MODE_PRIVATE)
        actionBar?.hide()
        myFunctions = MyFunctions(this)

        window.decorView.setOnSystemUiVisibilityChangeListener { visibility -> // Detect when the status bar is visible and hide it
            if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) hideSystemUI()
        }

        toggleFlash.setOnClickListener{ toggleFlash() }
        buttonBack.setOnClickListener{ onBackPressedDispatcher.onBackPressed() }
        buttonMore.setOnClickListener{ moreSettings() }
        writeBarcodes.setOnClickListener{ showEdit() }

        // Detect if the barcode edit view should be timed out
        handler = Handler()
        // Fires 15000 ms after creation unless a scan result or showEdit removes it first.
        handler.postDelayed(runnable, 15000)
        // Only Enter on key release submits the field and consumes the event. Key-down and all
        // other keys return false and reach the EditText as normal.
        quickViewSearchByBarcode.setOnKeyListener { _: View?, keyCode: Int, event: KeyEvent ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                getProduct()
                true
            } else false
        }
        bottomSheetBehavior = BottomSheetBehavior.from(quickView)
        // The sheet starts hidden. The callback is registered afterwards, so this first state
        // change does not reach it.
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        bottomSheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback(){
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    // Clearing lastText lets the same barcode be scanned and opened again once the
                    // sheet has been dismissed.
                    lastText = ""
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // Offsets below -0.01 occur only while the sheet is between its collapsed and
                // hidden positions. While it is dragged there, the search field is made visible
                // again.
                if (slideOffset < -0.01f) {
                    showAllViews() }
                }
            }
        )

        // Defaults apply on first launch: no beep, no torch, autofocus on.
        mRing = prefs.getBoolean("ring", false)
        mFlash = prefs.getBoolean("flash", false)
        mAutofocus = prefs.getBoolean("focus", true)
        popup = PopupMenu(this@ScanActivity, buttonMore)
        val inflater = popup.menuInflater
        inflater.inflate(R.menu.popup_menu, popup.menu)
        // Only these nine linear formats are decoded, so QR and other 2D codes never reach the
        // callback.
        val formats = listOf(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.RSS_14, BarcodeFormat.CODE_39,
            BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.ITF)
        barcodeScanner.barcodeView.decoderFactory = DefaultDecoderFactory(formats)
        barcodeScanner.setStatusText(null)
        val config = barcodeScanner.barcodeView.cameraSettings
        config.requestedCameraId = 0 // The Back camera
        // The popup is inflated once, here, and reused. Its checkmarks are set from the stored
        // prefs so the menu matches the camera state from the start.
        if (mFlash) {
            barcodeScanner.setTorchOn()
            toggleFlash.setImageResource(R.drawable.ic_flash_on)
        }
        if (mRing) {
            val ringitem = popup.menu.findItem(R.id.toggleBeep)
            ringitem.isChecked = true
        }
        if (mAutofocus) {
            config.isAutoFocusEnabled = true
            val autofocusitem = popup.menu.findItem(R.id.toggleAutofocus)
            autofocusitem.isChecked = true
        } else {
            config.isAutoFocusEnabled = false
        }
        // Decoding is armed here, but the camera only runs between onResume and onPause.
        barcodeScanner.decodeContinuous(callback)
        beepManager = BeepManager(this)
    }

    /**
     * Sends lastText rather than a parameter, so callers must assign lastText first, as both the
     * scan callback and getProduct do. The scan path keeps this activity open behind the details
     * screen; the manual path finishes it.
     */
    private fun goToDetails() {
        val extras = Bundle()
        val intent = Intent(this@ScanActivity, TransitionClass::class.java)
        extras.putString("produit_code", lastText)
        intent.putExtras(extras)
        startActivity(intent)
    }

    private fun showAllViews() {
        quickViewSearchByBarcode.visibility = View.VISIBLE
    }

    private fun hideAllViews() {
        quickViewSearchByBarcode.visibility = View.GONE
        quickViewSlideUpIndicator.visibility = View.GONE
    }

    override fun onPause() {
        super.onPause()
        // Releases the camera while the screen is in the background. onResume reopens it with
        // whatever cameraSettings hold at that moment.
        barcodeScanner.pause()
    }

    override fun onResume() {
        super.onResume()
        barcodeScanner.resume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The 15 s timeout must not run on a finished screen.
        handler.removeCallbacks(runnable)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        hideSystemUI() // Code below is to hide the status bar
    }

    /**
     * The layout flags keep content laid out as if the status bar were absent, so the preview does
     * not shift. Sticky mode lets a swipe show the bar only briefly before it hides again.
     */
    private fun hideSystemUI() {
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_FULLSCREEN)
        actionBar?.hide()
    }

    private fun paste() { // Add what you pasted in the edit view
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        try {
            val clip = clipboard.primaryClip
            val itemPaste = clip!!.getItemAt(0)
            quickViewSearchByBarcode.setText(itemPaste.text)
        } catch (e: Exception) {}
    }

    private fun readFromClipboard() {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        if(clipboard.hasPrimaryClip()){
            val description = clipboard.primaryClipDescription!!
            val data = clipboard.primaryClip!!
            if(description.hasMimeType(MIMETYPE_TEXT_PLAIN)){
                quickViewSearchByBarcode.setText(data.getItemAt(0).text)
            }
        }
    }

    /**
     * Rejects anything of two characters or fewer, and any code whose first three characters are
     * 977, 978 or 979. For example, "12" fails the length check and "9781234567897" fails the
     * prefix check. The first branch guarantees at least three characters, so substring(0,3)
     * cannot go out of range. A code such as "5012345678900" is accepted, stored in lastText and
     * sent to the details screen, and this activity then finishes.
     */
    private fun getProduct() {
        val produitCode = quickViewSearchByBarcode.text.toString()
        if(produitCode.length <= 2) {
            Toast.makeText(this@ScanActivity, getString(R.string.txtBarcodeNotValid), Toast.LENGTH_SHORT).show()
        } else if(produitCode.substring(0,3).contains("977")
            || produitCode.substring(0,3).contains("978")
            || produitCode.substring(0,3).contains("979")) {
        quickViewSearchByBarcode.requestFocus()
        Toast.makeText(this@ScanActivity, getString(R.string.txtBarcodeNotValid), Toast.LENGTH_SHORT).show()
        } else {
            lastText = produitCode
            goToDetails()
            finish()
        }
    }

    /**
     * Flips requestedCameraId between 0 and 1; any other value becomes 0. The preview is paused
     * first, so resume reopens the camera with the new id.
     */
    private fun toggleCamera() {
        val config = barcodeScanner.barcodeView.cameraSettings
        if (barcodeScanner.barcodeView.isPreviewActive) barcodeScanner.pause()
        if (config.requestedCameraId == 0) {
            config.requestedCameraId = 1
        } else {
            config.requestedCameraId = 0
        }
        barcodeScanner.barcodeView.cameraSettings = config
        barcodeScanner.resume()
    }

    /**
     * Saves the new torch state to "flash", so the next onCreate turns the torch on and sets the
     * matching icon.
     */
    private fun toggleFlash() {
        editor = prefs.edit()
        if (mFlash) {
            barcodeScanner.setTorchOff()
            mFlash = false
            toggleFlash.setImageResource(R.drawable.ic_flash_off)
            editor.putBoolean("flash", false)
        } else {
            barcodeScanner.setTorchOn()
            mFlash = true
            toggleFlash.setImageResource(R.drawable.ic_flash_on)
            editor.putBoolean("flash", true)
        }
        editor.apply()
    }

    /**
     * The listener is reattached each time the menu opens, and it returns true for every item, so
     * all clicks count as handled.
     */
    private fun moreSettings() {
        popup.setOnMenuItemClickListener { item: MenuItem ->
            when (item.itemId) {
                R.id.toggleCamera -> toggleCamera()
                // mRing is read on every decode, so the change applies to the next scan at once
                // and is also saved under "ring".
                R.id.toggleBeep -> {
                    editor = prefs.edit()
                    if (mRing) {
                        mRing = false
                        item.isChecked = false
                        editor.putBoolean("ring", false)
                    } else {
                        mRing = true
                        item.isChecked = true
                        editor.putBoolean("ring", true)
                    }
                    editor.apply()
                }
                R.id.toggleAutofocus -> {
                    // The camera is stopped while the autofocus setting changes, and resume starts
                    // it again with the updated settings. The choice is saved under "focus" for
                    // the next launch.
                    if (barcodeScanner.barcodeView.isPreviewActive) barcodeScanner.pause()
                    editor = prefs.edit()
                    val config = barcodeScanner.barcodeView.cameraSettings
                    if (mAutofocus) {
                        mAutofocus = false
                        config.isAutoFocusEnabled = false
                        item.isChecked = false
                        editor.putBoolean("focus", false)
                    } else {
                        mAutofocus = true
                        config.isAutoFocusEnabled = true
                        item.isChecked = true
                        editor.putBoolean("focus", true)
                    }
                    barcodeScanner.barcodeView.cameraSettings = config
                    barcodeScanner.resume()
                    editor.apply()
                }
                R.id.troubleScanning -> showEdit()
            }
            true
        }
        popup.show()
    }

    /**
     * Cancels the pending timeout so it cannot fire later. Unlike the timeout, it also clears any
     * earlier text and leaves the slide-up indicator as it was.
     */
    private fun showEdit() { // trouble scanning or writing
        handler.removeCallbacks(runnable)
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        quickView.setOnClickListener(null)
        quickViewSearchByBarcode.setText(null)
        quickViewSearchByBarcode.visibility = View.VISIBLE
        quickViewSearchByBarcode.requestFocus()
    }
}
