package deen.app.mrschak.myhalalscanner.contact

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.transition.Fade
import android.view.Menu
import android.view.MenuItem
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import androidx.annotation.RequiresApi

import com.google.android.gms.ads.AdView

import deen.app.mrschak.myhalalscanner.BaseActivityWithAds
import deen.app.mrschak.myhalalscanner.R
import deen.app.mrschak.myhalalscanner.classes.MyFunctions

/**
 * Error report screen for one product. It shows a prefilled report line with the product code and
 * emails it, plus the user's note, to EMAIL_ADRESS.
 */
class ReportErrorActivity : BaseActivityWithAds() {

    private lateinit var text_report_error: TextView
    private lateinit var editTextEmailContent: EditText

    // pub
    private lateinit var ad_view_container: FrameLayout

    companion object {
        // adresse mail
        private const val EMAIL_ADRESS = "contact@mail.example"

        // Banner
        private const val AD_UNIT_ID_BANNER = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window transitions exist only from API 21, so older devices open this screen without the
        // fade.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setupWindowAnimations()
        }
        setContentView(R.layout.activity_report_error)

        // pub
        ad_view_container = findViewById(R.id.ad_view_container)

        text_report_error = findViewById(R.id.text_report_error)
        editTextEmailContent = findViewById(R.id.editTextEmailContent)

        // changement du titre d'ActionBar
        setToolBarTitle(getString(R.string.report_error))

        // couleur de la toolbar
        setToolBarBackground(R.color.red_800)

        // Preference
        prefs = getSharedPreferences("PREFS", MODE_PRIVATE)

        // initialisation de la pub
        val myFunctions = MyFunctions(this)
        // initAdviews has to come before initAdMob, because it fills adViewContainer and adView
        // for that call.
        initAdviews() // initialise adViewContainer et adView
        // charge une pub
        initialLayoutComplete = myFunctions.initAdMob(this, adViewContainer, adView, initialLayoutComplete, adSize, AD_UNIT_ID_BANNER)  // si une pub est affiché ou pas

        val extras = intent.extras
        // The launching intent must carry extras, or the !! throws when the screen opens. If the
        // "produit_code" key is absent, getString returns null and the text ends in "null".
        val text_to_send = getString(R.string.text_report_error) + " " + extras!!.getString("produit_code")
        text_report_error.text = text_to_send
    }

    private fun initAdviews() {
        adViewContainer = ad_view_container
        adView = AdView(this) // défini la publicité banner
        // défini l'ID de la pub
        adView.adUnitId = AD_UNIT_ID_BANNER
        // défini la taille de la pub
        adView.setAdSize(adSize)
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_email_us, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean { // Handle action bar item clicks here. The action bar will
// automatically handle clicks on the Home/Up button, so long
// as you specify a parent activity in AndroidManifest.xml.
        val id = item.itemId

        //noinspection SimplifiableIfStatement
        if (id == R.id.send) {
            // The subject always comes from the string resource, so every report shares the same
            // subject.
            val subject = getString(R.string.report_error)
            // The body starts with the on-screen report text, so the product code reaches the
            // email even if the user writes nothing.
            val body = text_report_error.text.toString() + "\n\n" + editTextEmailContent.text.toString() +
                    "\n\n\n\n\n\n\n\n\n\n\n\n" +

                    "App Id : " + applicationContext.getString(R.string.app_name) +
                    " \n Manufacturer : " + Build.MANUFACTURER +
                    " \n Model : " + Build.MODEL +
                    " \n Api : " + Build.VERSION.SDK_INT +
                    " \n VersionRelease  : " + Build.VERSION.RELEASE +
                    " \n Version Code  : 15" +
                    " \n Version Name : 3.0.1-free"
            val sendIntent = Intent(Intent.ACTION_SEND)
            sendIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(EMAIL_ADRESS))
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
            sendIntent.putExtra(Intent.EXTRA_TEXT, body)
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
            sendIntent.type = "message/rfc822"
            // A chooser is shown every time, so no default mail app is taken without the user
            // picking one.
            startActivity(Intent.createChooser(sendIntent, getString(R.string.choose_email_app)))
        }
        return super.onOptionsItemSelected(item)
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private fun setupWindowAnimations() {
        val fade = Fade()
        fade.interpolator = DecelerateInterpolator()
        fade.duration = 500 // pour forcer une animation
        window.enterTransition = fade
        window.exitTransition = fade.clone().setInterpolator(AccelerateInterpolator())
    }
}
