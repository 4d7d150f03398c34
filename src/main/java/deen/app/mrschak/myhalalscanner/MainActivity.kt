/*
 * Runs the app's home screen: it applies the saved theme and language, wires the navigation
 * drawer, and routes the scan and search buttons to their screens. The scan button checks for
 * camera hardware and permission before it starts scanning, and asks for permission or explains
 * the need when it is missing. Ads run on two tracks. An interstitial is preloaded in onCreate and
 * shown before some drawer destinations, with navigation deferred until it closes. A banner is
 * sized and loaded once, on the first layout pass, when its container's width is known.
 */
package deen.app.mrschak.myhalalscanner

import android.Manifest
import android.app.ActivityOptions
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.style.TextAppearanceSpan
import android.util.DisplayMetrics
import android.util.Log
import android.view.MenuItem
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.navigation.NavigationView
import deen.app.mrschak.myhalalscanner.classes.MyFunctions
import deen.app.mrschak.myhalalscanner.contact.EmailActivity
import deen.app.mrschak.myhalalscanner.information.HaramFoodActivity
import deen.app.mrschak.myhalalscanner.scan.ScanActivity
import deen.app.mrschak.myhalalscanner.scan.historic.HistoricScanActivity
import deen.app.mrschak.myhalalscanner.search.SearchMenu

/**
 * Registers itself as the drawer's item listener in onCreate, so each drawer tap arrives in
 * onNavigationItemSelected.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    private var TAG = "InterstitialAd"
    /**
     * Holds the preloaded interstitial; null means none is ready. It is set by the loadAd
     * callbacks and cleared after it is dismissed or fails to show, so each instance is shown at
     * most once.
     */
    private var mInterstitialAd: InterstitialAd? = null

    lateinit var drawer_layout: DrawerLayout
    private lateinit var nav_view: NavigationView
    private lateinit var background_main_layout: ConstraintLayout
    lateinit var button_scan: Button
    lateinit var button_search: Button
    private lateinit var prefs: SharedPreferences
    /**
     * The global layout listener fires on every layout pass; this flag limits banner loading to
     * the first pass.
     */
    var initialLayoutComplete: Boolean = false

    lateinit var adView : AdView
    lateinit var adViewContainer : FrameLayout

    companion object {
        const val AD_UNIT_ID_BANNER: String = "YOUR_BANNER_AD_UNIT_ID"
        const val AD_UNIT_ID_INTERSTITIAL: String = "YOUR_INTERSTITIAL_AD_UNIT_ID"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Content transitions must be requested before the content view is set; the scene
        // transitions used by the search button and customStartactivity rely on this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
        }
        super.onCreate(savedInstanceState)

        // On charge les préférences
        prefs = this.getSharedPreferences(
                "PREFS", MODE_PRIVATE)

        // On remet le bon thème
        if (prefs.getBoolean("mode_night", false)){
            // The theme is applied before the layout is inflated so its views take this style; a
            // missing key falls back to the light theme.
            setTheme(R.style.DarkTheme)
        } else {
            setTheme(R.style.LightTheme)
        }

        setContentView(R.layout.activity_main)


        // The lateinit view fields are assigned only after setContentView; reading them any
        // earlier throws.
        adViewContainer = findViewById(R.id.ad_view_container)
        background_main_layout = findViewById(R.id.background_main_layout)
        nav_view = findViewById(R.id.nav_view)
        drawer_layout = findViewById(R.id.drawer_layout)
        button_search = findViewById(R.id.button_search)
        button_scan = findViewById(R.id.button_scan)

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this) {}

        // Set your test devices. Check your logcat output for the hashed device ID to
        // get test ads on a physical device. e.g.
        // "Use RequestConfiguration.Builder().setTestDeviceIds(Arrays.asList("ABCDEF012345"))
        // to get test ads on this device."
        MobileAds.setRequestConfiguration(
                RequestConfiguration.Builder().setTestDeviceIds(listOf("YOUR_TEST_DEVICE_ID")).build())

        // The interstitial is requested early and arrives asynchronously, so one may already be
        // ready when a drawer item is picked.
        loadAd()

        // The AdView is created without a size; loadBanner sets the unit and size later, because
        // the adaptive size needs the container's measured width.
        adView = AdView(this)
        adViewContainer.addView(adView)
        adViewContainer.viewTreeObserver.addOnGlobalLayoutListener {
            if (!initialLayoutComplete) {
                initialLayoutComplete = true
                loadBanner()
            }
        }

        // Gestion des couleurs du layout principal
        val isNightMode: Boolean = prefs.getBoolean("mode_night", false)
        // couleurTexte holds a resolved color value, while colorToolbar holds a resource id,
        // because the toolbar takes it through setBackgroundResource.
        var couleurTexte: Int = 0
        var colorToolbar: Int = 0
        if (isNightMode){
            setTheme(R.style.DarkTheme)
            couleurTexte = ContextCompat.getColor(this, R.color.white)
            colorToolbar = R.color.black
        } else {
            setTheme(R.style.LightTheme)
            couleurTexte = ContextCompat.getColor(this, R.color.black)
            colorToolbar = R.color.colorPrimary
        }

        // On met la bonne langue
        val langue = prefs.getString("langue_actuelle", "en")
        val myFunctions = MyFunctions(this)
        // Because of the default, a missing language key yields "en".
        myFunctions.setLocale(langue!!)

        // Gestion du menu
        nav_view.setItemIconTintList(null)
        nav_view.setItemTextColor(ColorStateList.valueOf(couleurTexte))

        // Personnalisation de la toolbar
        var toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setBackgroundResource(colorToolbar)
        setSupportActionBar(toolbar)
        // Gestion des titres principaux centrés
        val menu = nav_view.menu
        val groupe_communicate = menu.findItem(R.id.groupe_communicate)
        val groupe_autreapp = menu.findItem(R.id.groupe_autreapp)
        // Each group header title is wrapped in a span covering its full length so that the
        // groupe_menu style applies; s is reused for the second header.
        var s = SpannableString(groupe_communicate.title)
        s.setSpan(TextAppearanceSpan(this, R.style.groupe_menu), 0, s.length, 0)
        groupe_communicate.title = s
        s = SpannableString(groupe_autreapp.title)
        s.setSpan(TextAppearanceSpan(this, R.style.groupe_menu), 0, s.length, 0)
        groupe_autreapp.title = s

        // Surveillance du menu
        nav_view.setNavigationItemSelectedListener(this)
        menu.findItem(R.id.nav_stop_ads).setVisible(true)

        // On ajoute un listener au menu
        var toggle: ActionBarDrawerToggle = ActionBarDrawerToggle(this, drawer_layout, toolbar, 0, 0)
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()


        // On initialise le menu déroulant
        nav_view.setNavigationItemSelectedListener(this)


        // Bouton scan
        button_scan.setOnClickListener{
            // On a device without any camera the tap does nothing.
            if (isHardwareCameraInstalled()){
                // There are three paths: if permission is granted the scan starts; if it was
                // denied before, a dialog explains and then requests it; otherwise it is requested
                // directly. Both requests use request code 1.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    // Starting our scan activity
                    val intent = Intent(this, ScanActivity::class.java)
                    startActivity(intent)
                } else {
                    // On vérifie si on l'a déjà demandé il y a peu
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)){
                        // On demande à l'utilisateur de réactiver la permission
                        var dialogbuilder = AlertDialog.Builder(this)
                        // setCancelable(false) stops back presses and outside touches from closing
                        // the dialog, so only its two buttons dismiss it.
                        dialogbuilder.setMessage(R.string.please_enable_acces_camera).setCancelable(false).setPositiveButton(getString(R.string.yes), DialogInterface.OnClickListener {
                            dialog, id -> ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 1)
                        }).setNegativeButton(getString(R.string.cancel), DialogInterface.OnClickListener{
                            dialog, id -> dialog.cancel()
                        })
                        var alert = dialogbuilder.create()
                        alert.show()
                    } else {
                        // On lui demande la permission
                        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 1)
                    }
                }
            }
        }

        // Bouton recherche
        button_search.setOnClickListener{
            // makeSceneTransitionAnimation needs the activity itself, so it is passed this, even
            // though the intent is built from the application context.
            val intent = Intent(applicationContext, SearchMenu::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val options = ActivityOptions
                        .makeSceneTransitionAnimation(this)
                startActivity(intent, options.toBundle())
            } else {
                startActivity(intent)
            }
        }
    }

    /**
     * Each call issues a fresh request, and its callbacks overwrite mInterstitialAd. On failure
     * the field becomes null, and startActivityWithAds then navigates directly.
     */
    private fun loadAd() {
        val adRequest = AdRequest.Builder().build()

        InterstitialAd.load(
                this,
                AD_UNIT_ID_INTERSTITIAL, adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        Log.d(TAG, adError.message)
                        mInterstitialAd = null

                        val error = "domain: ${adError.domain}, code: ${adError.code}, " +
                                "message: ${adError.message}"

                        Log.d(TAG, "onAdFailedToLoad() with error $error")
                    }

                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        Log.d(TAG, "Ad was loaded.")
                        mInterstitialAd = interstitialAd

                        Log.d(TAG, "onAdLoaded()")
                    }
                })
    }


    /**
     * FEATURE_CAMERA_ANY counts front, back or external cameras; if the lookup throws, the result
     * stays false.
     */
    private fun isHardwareCameraInstalled(): Boolean {
        var cameraAvailable: Boolean = false
        try {
            cameraAvailable = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
        } catch (e: NullPointerException){
            //No camera
        }
        return cameraAvailable
    }


    /**
     * When an ad is ready, navigation waits for the ad's callback: dismissal or show failure both
     * start intentActivity. The callback is attached before show so neither event is missed. With
     * no ad ready, the activity opens at once.
     */
    private fun startActivityWithAds(intentActivity: Intent) {

        // SHOW ADS IF READY
        if (mInterstitialAd != null) {
            mInterstitialAd?.fullScreenContentCallback = object: FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    Log.d(TAG, "Ad was dismissed.")
                    // The shown instance is dropped and a new one requested, so the next guarded
                    // drawer pick can show a fresh ad.
                    mInterstitialAd = null
                    loadAd()
                    startActivity(intentActivity)
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    // Called when fullscreen content failed to show.
                    Log.d(TAG, "Ad failed to show.")
                    // The failed instance is dropped so it is not shown again, and the user still
                    // reaches the destination.
                    mInterstitialAd = null
                    startActivity(intentActivity)
                }

                override fun onAdShowedFullScreenContent() {
                    // Called when fullscreen content is shown.
                    Log.d(TAG, "Ad showed fullscreen content.")
                }
            }
            mInterstitialAd?.show(this)
        } else {
            Log.d(TAG, "Ad wasn't loaded.")
            // GO TO THE ACTIVITY
            startActivity(intentActivity)
        }


    }

    /**
     * Settings, history and information go through startActivityWithAds. Send uses a scene
     * transition. Share opens a chooser. The other entries open store pages through market: URIs.
     * Returning true marks the item as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            R.id.nav_settings -> {
                startActivityWithAds(Intent(this, SettingsActivity::class.java))
            }
            R.id.nav_send -> {
                customStartactivity(Intent(this, EmailActivity::class.java))
            }
            R.id.nav_vegetarian -> {
                val i = Intent(Intent.ACTION_VIEW)
                // The market: scheme needs a store app to handle it; if none is installed,
                // startActivity throws ActivityNotFoundException, the catch swallows it, and the
                // tap has no effect.
                i.data = Uri.parse("market://details?id=health.app.mrschak.vegetarianscanner")
                try { startActivity(i) } catch (e: ActivityNotFoundException) { }
            }
            R.id.nav_vegan -> {
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse("market://details?id=health.app.mrschak.veganscanner.free")
                try { startActivity(i) } catch (e: ActivityNotFoundException) { }
            }
            R.id.nav_allergies -> {
                    val i = Intent(Intent.ACTION_VIEW)
                    i.data = Uri.parse("market://details?id=health.app.mrschak.myallergiesscanner")
                    try { startActivity(i) } catch (e: ActivityNotFoundException) { }
            }
            R.id.nav_history -> {
                startActivityWithAds(Intent(this, HistoricScanActivity::class.java))
            }
            R.id.nav_rate -> {
                val i = Intent(Intent.ACTION_VIEW)
                // Appending packageName makes the rating link open this app's own store page.
                i.data = Uri.parse("market://details?id=" + packageName)
                try { startActivity(i) } catch (e: ActivityNotFoundException) { }
            }
            R.id.nav_additif -> {
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse("market://details?id=com.app.mrschak.tab")
                try { startActivity(i) } catch (e: ActivityNotFoundException) { }
            }
            R.id.nav_informations -> {
                startActivityWithAds(Intent(this, HaramFoodActivity::class.java))
            }
            R.id.nav_share -> {
                // labelRes is the string resource of the app's label, used here as the share
                // subject.
                val appStringId = applicationInfo.labelRes
                val shareIntent = Intent(Intent.ACTION_SEND)
                val shareText = getString(R.string.share_text)
                try {
                    shareIntent.type = "text/plain"
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(appStringId))
                    // A web store link is used rather than market: so recipients without the store
                    // app can still open it.
                    var shareMessage =
                        shareText + " https://play.google.com/store/apps/details?id=deen.app.mrschak.myhalalscanner"
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage)
                    // createChooser lets the user pick the target app on every share instead of
                    // reusing a saved default.
                    startActivity(
                        Intent.createChooser(
                            shareIntent,
                            getString(R.string.share_with)
                        )
                    )
                } catch (e: Exception) {
                }
            }
            R.id.nav_stop_ads -> {
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse("market://details?id=deen.app.mrschak.myhalalscanner.pro")
                try { startActivity(i) } catch (e: ActivityNotFoundException) { }
            }
        }

        // The drawer closes for every item, including when the target could not be started.
        drawer_layout.closeDrawer(GravityCompat.START)


        return true
    }

    /**
     * Uses the same version-gated transition logic as the search button.
     */
    private fun customStartactivity(intent: Intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val options = ActivityOptions
                .makeSceneTransitionAnimation(this)
            startActivity(intent, options.toBundle())
        } else {
            startActivity(intent)
        }
    }

    private fun loadBanner() {
        // The unit and size must be set before loadAd. initialLayoutComplete ensures this code
        // runs only once per AdView.
        adView.adUnitId = AD_UNIT_ID_BANNER
        adView.adSize = getAdSize()

        // Create an ad request.
        val adRequest = AdRequest.Builder().build()

        // Start loading the ad in the background.
        adView.loadAd(adRequest)
    }

    /**
     * The returned size fits the banner's width in dp. For example, a container 1080 px wide at
     * density 2.75 gives 1080 / 2.75 = 392.7, which becomes a 392 dp adaptive banner.
     */
    fun getAdSize(): AdSize {

        // Determine the screen width (less decorations) to use for the ad width.
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density

        var adWidthPixels = adViewContainer.width
        // The container reports 0 before it has been measured; the full display width is then used
        // instead.
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels
        }

        // Dividing pixels by density converts the width to dp; toInt truncates rather than rounds.
        val adWidth = (adWidthPixels / density).toInt()

        // The SDK chooses the banner height for this width in the current orientation.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }
}
