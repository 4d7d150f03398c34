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

import androidx.annotation.RequiresApi

import com.google.android.gms.ads.AdView

import deen.app.mrschak.myhalalscanner.BaseActivityWithAds
import deen.app.mrschak.myhalalscanner.R
import deen.app.mrschak.myhalalscanner.classes.MyFunctions

/**
 * Contact screen that turns the subject and message into an email to EMAIL, sent through an app
 * chosen by the user.
 */
class EmailActivity : BaseActivityWithAds() {

    // déclarations
    private lateinit var editTextEmailSubject: EditText
    private lateinit var editTextEmailContent: EditText

    // pub
    private lateinit var ad_view_container: FrameLayout

    companion object {
        // adresse mail
        private const val EMAIL = "contact@mail.example"

        // Banner
        private const val AD_UNIT_ID_BANNER = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"

    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window transitions exist only from API 21, hence the check before setupWindowAnimations.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setupWindowAnimations()
        }
        setContentView(R.layout.activity_email)

        // pub
        ad_view_container = findViewById(R.id.ad_view_container)

        editTextEmailSubject = findViewById(R.id.editTextEmailSubject)
        editTextEmailContent = findViewById(R.id.editTextEmailContent)

        // initialisation de la pub
        val myFunctions = MyFunctions(this)
        // initAdviews must run first, because it sets the adViewContainer and adView that
        // initAdMob receives. The returned flag is kept in initialLayoutComplete.
        initAdviews() // initialise adViewContainer et adView
        // charge une pub
        initialLayoutComplete = myFunctions.initAdMob(this, adViewContainer, adView, initialLayoutComplete, adSize, AD_UNIT_ID_BANNER)  // si une pub est affiché ou pas

        // Preference
        prefs = getSharedPreferences("PREFS", MODE_PRIVATE)

        // changement du titre d'ActionBar
        setToolBarTitle(getString(R.string.contact_us))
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

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        val id = item.itemId

        //noinspection SimplifiableIfStatement
        if (id == R.id.send) {

            val subject = editTextEmailSubject.text.toString()
            // The run of newlines pushes the device details well below the user's message. The
            // version code and name are literals and do not follow the installed build.
            val body = editTextEmailContent.text.toString() +
                    "\n\n\n\n\n\n\n\n\n\n\n\n" +

                    "App name : " + applicationContext.getString(R.string.app_name) +
                    " \n Manufacturer : " + Build.MANUFACTURER +
                    " \n Model : " + Build.MODEL +
                    " \n Api : " + Build.VERSION.SDK_INT +
                    " \n VersionRelease  : " + Build.VERSION.RELEASE +
                    " \n Version Code  : 15" +
                    " \n Version Name : 3.0.1-free"

            val sendIntent = Intent(Intent.ACTION_SEND)
            sendIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(EMAIL))
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
            sendIntent.putExtra(Intent.EXTRA_TEXT, body)
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
            // With this MIME type the chooser lists apps that handle mail messages.
            sendIntent.type = "message/rfc822"

            startActivity(Intent.createChooser(sendIntent, getString(R.string.choose_email_app)))
        }

        // The super result is returned even after a send, so the click still reaches the base
        // handling.
        return super.onOptionsItemSelected(item)
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private fun setupWindowAnimations() {
        val fade = Fade()
        fade.interpolator = DecelerateInterpolator()
        // The exit transition is a copy of this Fade, so both share its 500 ms duration.
        fade.duration = 500 // pour forcer une animation

        window.enterTransition = fade

        window.exitTransition = fade.clone().setInterpolator(AccelerateInterpolator())
    }
}
