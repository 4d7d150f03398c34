/*
 * Shows the forbidden-food information screen. It picks a highlight color from the saved
 * night-mode flag, inflates the shared information layout, sets the toolbar title and looks up six
 * text views. initAdviews fills the inherited adViewContainer and adView before
 * MyFunctions.initAdMob receives them, so that order must be kept. The flag initAdMob returns is
 * stored back in initialLayoutComplete. loadTextAndColors then colors the chosen words in all six
 * views.
 */
package deen.app.mrschak.myhalalscanner.information

import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.AdView
import deen.app.mrschak.myhalalscanner.BaseActivityWithAds
import deen.app.mrschak.myhalalscanner.R
import deen.app.mrschak.myhalalscanner.classes.MyFunctions

class HaramFoodActivity: BaseActivityWithAds(){
	companion object{
		private const val AD_UNIT_ID_BANNER = "ca-app-pub-0000000000000000/0000000000"
	}
	private var colorWord: Int = 0
	private lateinit var tv1: TextView
	private lateinit var tv2: TextView
	private lateinit var tv3: TextView
	private lateinit var tv1ar: TextView
	private lateinit var tv2ar: TextView
	private lateinit var tv3ar: TextView
	private lateinit var ad_view_container: FrameLayout
	private lateinit var textViewArray: ArrayList<TextView>

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		prefs = getSharedPreferences("PREFS", Context.MODE_PRIVATE)

		// A missing key counts as day mode, which gives red_600. Only a stored true gives the
		// lighter red_300.
		colorWord = if (prefs.getBoolean("mode_night", false)) {
			R.color.red_300 }
		else {
			R.color.red_600
		}

		// The view lookups below need this layout to be set first.
		setContentView(R.layout.information_halal)

		setToolBarTitle(getString(R.string.forbiden_to_eat_long))

		ad_view_container = findViewById(R.id.ad_view_container)
		tv1 = findViewById(R.id.tv1)
		tv2 = findViewById(R.id.tv2)
		tv3 = findViewById(R.id.tv3)
		tv1ar = findViewById(R.id.tv1ar)
		tv2ar = findViewById(R.id.tv2ar)
		tv3ar = findViewById(R.id.tv3ar)

		val myFunctions = MyFunctions(this)

		initAdviews()
		initialLayoutComplete = myFunctions.initAdMob(
			this,
			adViewContainer,
			adView,
			initialLayoutComplete,
			adSize,
			AD_UNIT_ID_BANNER
		)

		loadTextAndColors()
	}

	private fun loadTextAndColors() {
		val myFunctions = MyFunctions(this)
		// The list is rebuilt on each call, so the six views are never added twice.
		textViewArray = arrayListOf()
		textViewArray.add(tv1)
		textViewArray.add(tv2)
		textViewArray.add(tv3)
		textViewArray.add(tv1ar)
		textViewArray.add(tv2ar)
		textViewArray.add(tv3ar)

		myFunctions.colorWordMultiple(textViewArray, "الله", colorWord)
		myFunctions.colorWordMultiple(textViewArray, "لله", colorWord)
		myFunctions.colorWordMultiple(textViewArray, "Allah", colorWord)
		myFunctions.colorWordMultiple(textViewArray, "✦", colorWord)
	}

	private fun initAdviews() {
		adViewContainer = ad_view_container
		adView = AdView(this)
		adView.setAdUnitId(AD_UNIT_ID_BANNER)
		adView.setAdSize(adSize)
	}

}
