/*
 * Shows a swipeable set of articles, one ArticleFragment per page, and keeps each page's state
 * itself rather than leaving it to the fragment manager. onCreate takes the article list and start
 * position from the saved bundle, then from the intent, or builds a one-article list from a CAL_ID
 * extra, and passes any saved per-page bundles to the adapter. The adapter tracks live pages and
 * the bundles of destroyed ones, and collectFragmentStates reads both when the activity saves
 * state.
 */
package cz.galrirex.telemagazyn

import android.os.Bundle
import android.os.Parcelable
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.util.SparseArray
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import com.gemius.sdk.audience.AudienceEvent
import com.gemius.sdk.audience.BaseEvent
import cz.galrirex.telemagazyn.model.Article

class ActivityArticle : BaseActivity(), ViewPager.OnPageChangeListener {

    lateinit var viewPager: ViewPager

    private var articles: ArrayList<Article>? = null
    private lateinit var pagerAdapter: ArticlePagerAdapter
    private var startPosition = -1

    /**
     * Builds one bundle per position so that list index matches page position: a live page saves
     * fresh state, otherwise the bundle kept by destroyItem is used, otherwise an empty bundle. An
     * exception ends the loop early and returns the shorter list collected so far.
     */
    private fun collectFragmentStates(): ArrayList<Bundle> {
        val states = ArrayList<Bundle>()
        try {
            for (i in 0 until pagerAdapter.count) {
                val page = pagerAdapter.getPageReference(i)
                val state: Bundle? = if (page != null) {
                    val saved = Bundle()
                    page.onSaveInstanceState(saved)
                    saved
                } else pagerAdapter.getPageState(i)
                states.add(state ?: Bundle())
            }
        } catch(_: Exception) {}
        return states
    }

    fun onClickBack(view: View?) { finish() }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Passing null stops the framework from restoring the old fragments, so page state comes
        // back only through the "fragmentStates" list handed to the adapter.
        super.onCreate(null)

        if (!AppClass.instance.isBannerAdLoaded())
            AppClass.instance.loadBannerAd()

        var fragmentStates: ArrayList<Bundle>? = null
        if (savedInstanceState != null) {
            articles = savedInstanceState.getParcelableArrayList("ed")
            startPosition = savedInstanceState.getInt("WIDGET_REFRESH_UI", -1)
            fragmentStates = savedInstanceState.getParcelableArrayList("fragmentStates")
        }

        // A saved list wins over the intent's list, and a lone CAL_ID is used only when neither is
        // present; with none of them the activity finishes.
        if (articles == null) {
            articles = intent.getParcelableArrayListExtra("ed")
            if (articles == null) {
                val calId = intent.getStringExtra("CAL_ID")
                if (calId != null) {
                    //Otevreno jen s CAL_ID, vytvorime seznam s jedinym clankem
                    val article = Article(null)
                    // toInt throws NumberFormatException if the extra is not a decimal number.
                    article.articleId = calId.toInt()

                    articles = ArrayList()
                    articles!!.add(article)
                    startPosition = 0
                }
            }
        }

        if (articles == null) {
            finish()
            return
        }

        // Still -1 only when no saved position exists, so the intent extra is read, defaulting to
        // page 0.
        if (startPosition < 0)
            startPosition = intent.getIntExtra("WIDGET_REFRESH_UI", 0)

        setContentView(R.layout.activity_article)
        viewPager = findViewById(R.id.pager) as ViewPager

        // Copying relies on the saved list having no more entries than there are articles; missing
        // positions stay null and their pages start fresh.
        val fragStates = arrayOfNulls<Bundle>(articles!!.size)
        if (fragmentStates != null) {
            for (i in 0 until fragmentStates.size) {
                fragStates[i] = fragmentStates[i]
            }
        }
        pagerAdapter = ArticlePagerAdapter(supportFragmentManager, fragStates)
        viewPager.adapter = pagerAdapter
        // Keeps one neighbour on each side alive; pages further away go through destroyItem, which
        // keeps their state.
        viewPager.offscreenPageLimit = 1
        viewPager.addOnPageChangeListener(this)
        // Page 0 is the pager's default, so only a later position needs setting.
        if (startPosition > 0)
            viewPager.currentItem = startPosition
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0) {
            onClickBack(null)
            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    //Pri nedostatku pameti uvolnime vsechny fragmenty krome aktualne zobrazeneho
    override fun onLowMemory() {
        super.onLowMemory()
        // Every live page except the visible one releases memory; pages not currently created have
        // no reference and are skipped.
        for (i in 0 until articles!!.size) {
            val page = pagerAdapter.getPageReference(i)
            if (page != null && i != viewPager.currentItem)
                page.releaseMemory()
        }
    }

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageSelected(position: Int) {
        try {
            val page = pagerAdapter.getPageReference(position)
            // If the page has no reference yet, the null dereference throws and is swallowed, so
            // onShown is not called.
            page!!.onShown()
        }
        catch (_: Exception) {}
    }

    inner class ArticlePagerAdapter(fm: FragmentManager, private var fragmentStates: Array<Bundle?>) : FragmentStatePagerAdapter(fm) {
        private val pageReferences = SparseArray<ArticleFragment>()
        private val pageStates = SparseArray<Bundle>()

        fun getPageReference(position: Int): ArticleFragment? {
            return pageReferences.get(position)
        }

        fun getPageState(position: Int): Bundle? {
            return pageStates.get(position)
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            // Expects every destroyed page to have been created by getItem of this adapter;
            // otherwise the !! throws.
            val page = pageReferences.get(position)!!
            pageReferences.delete(position)
            //Stav niceneho fragmentu si ulozime sami, aby sel pozdeji obnovit
            val state = Bundle()
            page.onSaveInstanceState(state)
            pageStates.put(position, state)
            page.onDestroyPage()
            super.destroyItem(container, position, obj)
        }

        override fun getCount(): Int {
            return articles?.size ?: 0
        }

        override fun getItem(position: Int): Fragment {
            val f = ArticleFragment()
            val args = Bundle()
            args.putInt("WIDGET_REFRESH_UI", position)
            args.putParcelable("ed", articles!![position])
            // The saved bundle is handed over only once, on the first creation of that page;
            // clearing it means a later recreation does not reuse it.
            if (fragmentStates[position] != null) {
                args.putBundle("state", fragmentStates[position])
                fragmentStates[position] = null
            }
            f.arguments = args

            pageReferences.put(position, f)
            return f
        }

        //Stavy fragmentu obnovujeme sami, proto se zde nic neobnovuje
        override fun restoreState(state: Parcelable?, loader: ClassLoader?) {
        }

        override fun getPageTitle(position: Int): CharSequence {
            return ""
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        if (articles != null) {
            outState.putParcelableArrayList("ed", articles)
            // Stored under the same key the intent uses for the start position, so onCreate reads
            // both the same way.
            outState.putInt("WIDGET_REFRESH_UI", viewPager.currentItem)
        }

        // Written even when articles is null, in which case the adapter has no pages and the list
        // is empty.
        outState.putParcelableArrayList("fragmentStates", collectFragmentStates())
    }

    override fun onReturnedFromLaunch() {
        // Clears the flag, then reports a partial page view of the article screen; any failure
        // while sending is ignored.
        launchedExternally = false

        //Do Gemius
        try {
            val aEvent  = AudienceEvent(this)
            aEvent.eventType = BaseEvent.EventType.PARTIAL_PAGEVIEW
            aEvent.addExtraParameter("Screen", getString(R.string.ga_article))
            aEvent.sendEvent()
        } catch (_: Exception) {}

    }

    fun getArticles(): ArrayList<Article>? {
        return articles
    }

}
