/*
 * Drives the main screen's scan button and ScanActivity under Robolectric with one back camera,
 * covering the camera permission request and its rationale, barcode decoding, and saved scanner
 * settings. scanner() grants the camera, launches ScanActivity and waits until zxing's camera
 * thread has a preview size. camera() reaches through private zxing state to the android Camera so
 * its ShadowCamera can be driven. frame() paints an EAN-13 into an NV21 buffer, which is pushed
 * through the preview callback until the scan screen starts TransitionClass. Started activities
 * are read with next, which consumes the intent, or peek, which keeps it, so each check sees only
 * launches after the previous read.
 */
package deen.app.mrschak.myhalalscanner.scan

import android.Manifest.permission.CAMERA
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.view.TextureView
import android.view.View
import androidx.appcompat.widget.PopupMenu
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.oned.EAN13Writer
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.Size
import com.journeyapps.barcodescanner.camera.CameraInstance
import com.journeyapps.barcodescanner.camera.CameraManager
import deen.app.mrschak.myhalalscanner.AppHost
import deen.app.mrschak.myhalalscanner.MainActivity
import deen.app.mrschak.myhalalscanner.OffStandIn
import deen.app.mrschak.myhalalscanner.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog

/** The scan button, the camera permission, and zxing-android-embedded reading Robolectric's camera. */
@RunWith(RobolectricTestRunner::class)
class CameraScanTest {
    /**
     * The application context shared with the launched activities, so permissions granted here are
     * the ones the app sees.
     */
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The preferences where the scanner's flash, beep and autofocus choices are expected under
     * "flash", "ring" and "focus".
     */
    private val prefs = context.getSharedPreferences("PREFS", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        // Together with the camera info below, Camera.getNumberOfCameras and getCameraInfo report
        // one back-facing camera with id 0 for the scanner to open.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
    }

    @Test
    fun scanButtonAsksForTheCameraAndExplainsWhyWhenRefusedBefore() {
        var main = AppHost.launch(Intent(context, MainActivity::class.java)) as MainActivity
        main.button_scan.performClick()
        // Robolectric records requestPermissions and also starts an ACTION_REQUEST_PERMISSIONS
        // activity, which the next line reads.
        assertEquals(listOf(CAMERA), shadowOf(main).lastRequestedPermission.requestedPermissions.toList())
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).nextStartedActivity.action)

        // Refused before: the scan button explains first (the app opened anew).
        shadowOf(context.packageManager).setShouldShowRequestPermissionRationale(CAMERA, true)
        main = AppHost.launch(Intent(context, MainActivity::class.java)) as MainActivity
        main.button_scan.performClick()
        val rationale = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(main.getString(R.string.please_enable_acces_camera), shadowOf(rationale).message)
        // No permission request may start until the rationale dialog is answered.
        assertNull(shadowOf(main).nextStartedActivity)
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The looper is advanced so any work queued by the positive button runs before the request
        // is checked.
        AppHost.idleFor(100)
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).nextStartedActivity.action)

        // Once granted, the same button goes straight to ScanActivity with no dialog or request.
        shadowOf(context).grantPermissions(CAMERA)
        main.button_scan.performClick()
        assertTrue(AppHost.next(main) is ScanActivity)
    }

    /**
     * Grants the camera before launching ScanActivity directly, so the launch finds the permission
     * in place; returns the activity and the BarcodeView inside its DecoratedBarcodeView.
     */
    private fun scanner(): Pair<ScanActivity, BarcodeView> {
        shadowOf(context).grantPermissions(CAMERA)
        val scan = AppHost.launch(Intent(context, ScanActivity::class.java)) as ScanActivity
        val view = scan.findViewById<DecoratedBarcodeView>(R.id.barcode_scanner).barcodeView
        AppHost.waitUntil { view.previewSize != null } // the camera thread opened and configured the camera
        return scan to view
    }

    private fun camera(view: BarcodeView): Camera {
        // getCameraManager is private on CameraInstance, so it is called by reflection; the
        // CameraManager then exposes the opened android.hardware.Camera.
        val manager = CameraInstance::class.java.getDeclaredMethod("getCameraManager").apply { isAccessible = true }
        return (manager.invoke(view.cameraInstance) as CameraManager).camera
    }

    /** One NV21 preview frame (luminance plane, then neutral chroma) showing the EAN-13 [code] inside [area]. */
    private fun frame(code: String, size: Size, area: Rect): ByteArray {
        // Requests a matrix four fifths of the framing width and a third of its height, so a
        // 400x300 area asks for 320x100, leaving margin inside the framing rect.
        val bars = EAN13Writer().encode(code, BarcodeFormat.EAN_13, area.width() * 4 / 5, area.height() / 3)
        // NV21 is width*height luminance bytes followed by half as many chroma bytes; -1 (0xFF)
        // makes every pixel white and -128 (0x80) keeps colour neutral. A 640x480 preview gives
        // 460800 bytes, the first 307200 of them luminance.
        val nv21 = ByteArray(size.width * size.height * 3 / 2) { if (it < size.width * size.height) -1 else -128 }
        // left and top put the matrix's corner where its centre lands on the framing rect's
        // centre.
        val left = area.centerX() - bars.width / 2
        val top = area.centerY() - bars.height / 2
        for (y in 0 until bars.height) for (x in 0 until bars.width)
            // Each dark module becomes luminance 0, with the preview width as row stride.
            if (bars[x, y]) nv21[(top + y) * size.width + left + x] = 0
        return nv21
    }

    @Test
    fun aBarcodeSeenByTheCameraOpensItsProductOnce() {
        val (scan, view) = scanner()
        // The window system gives the preview (a TextureView) its surface.
        val texture = (0 until view.childCount).map { view.getChildAt(it) }.first { it is TextureView } as TextureView
        // A SurfaceTexture is set and the listener invoked by hand; the preview only becomes
        // active after this, which the next line waits for.
        texture.setSurfaceTexture(SurfaceTexture(0))
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(texture.surfaceTexture!!, texture.width, texture.height)
        AppHost.waitUntil { view.isPreviewActive }
        val camera = shadowOf(camera(view))
        val pork = frame(OffStandIn.PORK, view.previewSize, view.previewFramingRect)
        // Decoding runs off the main thread and may skip frames, so the frame is fed again on each
        // poll until the scan screen has started something; peek leaves the intent for the checks
        // below.
        AppHost.waitUntil { camera.invokePreviewCallback(pork); shadowOf(scan).peekNextStartedActivity() != null }
        // Consuming the intent here means the later null check only sees launches made after this
        // one.
        val opened = shadowOf(scan).nextStartedActivity
        assertEquals(TransitionClass::class.java.name, opened.component!!.className)
        assertEquals(OffStandIn.PORK, opened.getStringExtra("produit_code"))

        // The same barcode kept in view opens nothing more; the next one opens its product.
        repeat(10) { camera.invokePreviewCallback(pork); AppHost.idleFor(50); Thread.sleep(20) }
        // Ten repeats with idling and short sleeps give the decoder time to report the same code
        // again; none may start another screen.
        assertNull(shadowOf(scan).nextStartedActivity)
        // A different code must get through the duplicate suppression just checked.
        val halal = frame(OffStandIn.HALAL, view.previewSize, view.previewFramingRect)
        AppHost.waitUntil { camera.invokePreviewCallback(halal); shadowOf(scan).peekNextStartedActivity() != null }
        assertEquals(OffStandIn.HALAL, shadowOf(scan).nextStartedActivity.getStringExtra("produit_code"))
    }

    /**
     * Reads the private popup field by reflection so its menu can be driven and inspected without
     * showing it.
     */
    private fun popup(scan: ScanActivity) =
        ScanActivity::class.java.getDeclaredField("popup").apply { isAccessible = true }.get(scan) as PopupMenu

    @Test
    fun flashBeepAndAutofocusChoicesAreSavedForTheNextScan() {
        val (scan, view) = scanner()
        scan.findViewById<View>(R.id.toggle_flash).performClick()
        // The flash mode is applied on the camera thread, so the parameter is polled rather than
        // read once.
        AppHost.waitUntil { camera(view).parameters.flashMode == Camera.Parameters.FLASH_MODE_ON }
        scan.findViewById<View>(R.id.button_more).performClick()
        popup(scan).menu.performIdentifierAction(R.id.toggleBeep, 0)
        popup(scan).menu.performIdentifierAction(R.id.toggleAutofocus, 0)
        // Defaults are chosen so each value proves a write: flash and ring default to false and
        // focus to true, so true, true, false can only come from saved values.
        assertEquals(listOf(true, true, false), listOf("flash", "ring", "focus").map { prefs.getBoolean(it, it == "focus") })

        // A second ScanActivity must restore all three choices: menu check marks, zxing camera
        // settings, and the flash parameter once the camera opens.
        val (again, againView) = scanner()
        assertTrue(popup(again).menu.findItem(R.id.toggleBeep).isChecked)
        assertFalse(popup(again).menu.findItem(R.id.toggleAutofocus).isChecked)
        assertFalse(againView.cameraSettings.isAutoFocusEnabled)
        AppHost.waitUntil { camera(againView).parameters.flashMode == Camera.Parameters.FLASH_MODE_ON }
    }
}
