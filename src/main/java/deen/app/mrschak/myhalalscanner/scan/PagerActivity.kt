/*
 * Reads the product code from the intent and loads that product's name from the history for the
 * toolbar title. It then puts three fragments in a ViewPager. The code is kept in a field so the
 * report-error menu item can pass it on.
 */
package deen.app.mrschak.myhalalscanner.scan

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import deen.app.mrschak.myhalalscanner.BaseActivity
import deen.app.mrschak.myhalalscanner.R
import deen.app.mrschak.myhalalscanner.contact.ReportErrorActivity
import deen.app.mrschak.myhalalscanner.database.MyHistoricDatabaseHandler
import deen.app.mrschak.myhalalscanner.scan.fragments.AlternativesFragment
import deen.app.mrschak.myhalalscanner.scan.fragments.DetailsFragment
import deen.app.mrschak.myhalalscanner.scan.fragments.IsItHalalFragment

/**
 * The product screen: the verdict, the ingredients and the halal alternatives of the product
 * whose "produit_code" the intent carries, as three pages of a ViewPager. The product must be in
 * the history, where TransitionClass stored it.
 */
class PagerActivity : BaseActivity() {

    private lateinit var codeProduct: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pager)

        // Both !! throw if the activity is started without a "produit_code" extra.
        codeProduct = intent.extras!!.getString("produit_code")!!
        // getHistoricItemWithNumber throws when the code has no row, so the product must be stored
        // before this screen opens.
        setToolBarTitle(MyHistoricDatabaseHandler(this).getHistoricItemWithNumber(codeProduct).nom)

        // The fragment instances are created once and handed out by the adapter, and this list
        // order is the page order.
        val pages = listOf<Fragment>(IsItHalalFragment(), DetailsFragment(), AlternativesFragment())
        val viewPager = findViewById<ViewPager>(R.id.view_pager)
        // With this behaviour only the visible page is resumed, while the other pages stay at
        // least started.
        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount() = pages.size
            override fun getItem(position: Int) = pages[position]
        }
        // A limit of 2 for three pages keeps every page alive, so swiping never destroys and
        // rebuilds one.
        viewPager.offscreenPageLimit = pages.size - 1
        // Passing true draws the pages in reverse order for the depth transformation.
        viewPager.setPageTransformer(true, DepthPageTransformation())
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_product, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.report_error) {
            val intent = Intent(this, ReportErrorActivity::class.java)
            // The report screen gets the same code this screen was opened with.
            intent.putExtra("produit_code", codeProduct)
            startActivity(intent)
            return true
        }
        // Other items, such as the toolbar's up button, are left to the superclass.
        return super.onOptionsItemSelected(item)
    }
}
