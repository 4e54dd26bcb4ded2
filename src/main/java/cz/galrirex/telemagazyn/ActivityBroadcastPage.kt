/*
 * Shows a swipeable pager of broadcast detail pages, one per emission passed in the launching
 * intent, and keeps a date header and an analytics event in step with the visible page.
 * parseIntentEmise fills the shared emises list and picks the emission to open first. onCreate and
 * onNewIntent then build a BroadcastPagerAdapter over a copy of that list and jump to that
 * emission's index. Page changes update the header, refresh the page's fragment and send an
 * audience event. Click handlers taking a View forward to the FragmentBroadcastPage stored in that
 * view's tag.
 */
package cz.galrirex.telemagazyn

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.PersistableBundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.util.DisplayMetrics
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListPopupWindow
import android.widget.TextView

import com.gemius.sdk.audience.AudienceEvent
import com.gemius.sdk.audience.BaseEvent

import cz.galrirex.telemagazyn.model.BroadcastDetail
import cz.galrirex.telemagazyn.model.BroadcastHost
import cz.galrirex.telemagazyn.model.BroadcastItem
import cz.galrirex.telemagazyn.model.Emise

import java.util.Calendar
import java.util.Date

class ActivityBroadcastPage : BaseActivity(), BroadcastHost {

    private var displayMetrics: DisplayMetrics? = null
    private var pagerAdapter: BroadcastPagerAdapter? = null
    private var viewPager: ViewPager? = null
    private var dateView: TextView? = null
    /**
     * Backs the pages, the header and getItemAt. Adapters receive a copy, so clearing or refilling
     * this list does not change an adapter that already exists.
     */
    var emises: ArrayList<Emise>? = null
        private set
    /**
     * Emission resolved from the last intent. onReturnedFromLaunch uses it as the event title when
     * the current page's fragment cannot be looked up.
     */
    private var currentEmise: Emise? = null
    private var iconsLayout: LinearLayout? = null

    /**
     * Resolution order: the "arr" list replaces emises, or an empty list does when "arr" is
     * absent. Then the id in "tlm.EXTRA_PROGID" is looked up, first in that list and then in the
     * data store. Failing that, "ed" is used, either as an Emise itself or as an id looked up the
     * same way. Any exception is swallowed and whatever was found so far is returned, which may be
     * null.
     */
    private fun parseIntentEmise(intent: Intent): Emise? {
        var emise: Emise? = null
        try {
            emises = if (intent.hasExtra("arr")) {
                intent.getParcelableArrayListExtra("arr")
            } else {
                ArrayList()
            }

            if (intent.hasExtra("tlm.EXTRA_PROGID")) {
                emise = findEmiseById(intent.getStringExtra("tlm.EXTRA_PROGID"))
                if (emise == null) {
                    emise = AppClass.dataStore.getEmise(intent.getStringExtra("tlm.EXTRA_PROGID"))
                }
            }
            if (emise == null && intent.hasExtra("ed")) {
                val extra = intent.extras!!.get("ed")
                if (extra is Emise) {
                    emise = extra
                }
                if (extra is String) {
                    emise = findEmiseById(extra)
                    if (emise == null) {
                        emise = AppClass.dataStore.getEmise(extra)
                    }
                }
            }
            if (emise != null) {
                // Example: "arr" holds three emissions and the id matches the second, so index 1
                // is found and the list's own instance is used. With an unknown id, the list
                // shrinks to just this emission.
                if (indexOfEmise(emise) == -1) {
                    emises = ArrayList()
                    emises!!.add(emise)
                } else {
                    emise = emises!![indexOfEmise(emise)]
                }
                // Fills a missing broadcast from the data store by broadcastId before any page
                // shows it.
                if (emise.broadcast == null) {
                    emise.broadcast = AppClass.dataStore.getBroadcast(emise.broadcastId)
                }
            }
        } catch (ignored: Exception) {

        }

        return emise
    }

    /**
     * Linear search by emissionId that returns the first match. It returns null when nothing
     * matches or when emises is null, because the resulting exception is caught.
     */
    fun findEmiseById(emiseID: String?): Emise? {
        try {
            for (emise in emises!!) {
                if (emise.emissionId == emiseID)
                    return emise
            }
        } catch (ignored: Exception) {

        }

        return null
    }

    /**
     * Matches on emissionId rather than identity. It returns -1 when nothing matches or emises is
     * null.
     */
    fun indexOfEmise(emise: Emise): Int {
        try {
            for (item in emises!!) {
                if (item.emissionId == emise.emissionId)
                    return emises!!.indexOf(item)
            }
        } catch (ignored: Exception) {
        }

        return -1
    }

    /**
     * Calendar.MONTH is zero-based, so a start time in March gives 2 and reads months[2]. dateView
     * must already be set by onCreate.
     */
    fun updateDateText(emise: Emise) {
        val cal = Calendar.getInstance(defaultTimeZone)
        cal.timeInMillis = emise.startTime
        val months = AppClass.MonthsName
        val monthName = months[cal.get(Calendar.MONTH)]
        dateView!!.text = String.format("%s, %s, %s %s",
                emise.startDayText,
                AppClass.instance.getShortDayNameForTime(emise.startTime),
                Emise.formatDayOfWeek(Date(emise.startTime)),
                monthName)
    }

    /**
     * Only the emission shown on the current page updates the header. Changes to emissions on
     * other pages are ignored.
     */
    override fun onEmiseChanged(emise: Emise) {
        try {
            val currentItem = viewPager!!.currentItem

            for (i in emises!!.indices) {
                if (emises!![i].emissionId == emise.emissionId) {
                    if (currentItem == i) {
                        updateDateText(emise)
                    }
                    break
                }
            }
        } catch (ignored: Exception) {
        }

    }

    /**
     * If the view's tag is not a fragment, the !! throws, the exception is caught and the click
     * does nothing. The other onClick forwarders behave the same way.
     */
    fun onClickAlarm(view: View) {
        try {
            val fragment = findFragmentForView(view)
            fragment!!.onClickAlarm(view)
        } catch (ignored: Exception) {
        }

    }

    fun onClickBack(view: View?) {
        finish()
    }

    fun onClickCalendar(v: View) {
        try {
            val fragment = findFragmentForView(v)
            fragment!!.onClickCalendar(v)
        } catch (ignored: Exception) {
        }

    }

    fun onClickImage(view: View) {
        try {
            val fragment = findFragmentForView(view)
            fragment!!.onClickImage(view)
        } catch (ignored: Exception) {
        }

    }

    fun onClickMoreEmissions(view: View) {
        try {
            val fragment = findFragmentForView(view)
            fragment!!.onClickMoreEmissions(view)
        } catch (ignored: Exception) {
        }

    }

    fun onClickObserwuj(v: View) {
        try {
            val fragment = findFragmentForView(v)
            fragment!!.onClickObserwuj(v)
        } catch (ignored: Exception) {
        }

    }

    fun onClickOpis(view: View) {
        try {
            val fragment = findFragmentForView(view)
            fragment!!.onClickOpis(view)
        } catch (ignored: Exception) {
        }

    }

    /**
     * Passing null to the base class means saved fragment state is not restored there, so pages
     * are rebuilt from the intent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(null)
        if (!AppClass.instance.isBannerAdLoaded()) {
            AppClass.instance.loadBannerAd()
        }
        setContentView(R.layout.tab_detailgallery)

        dateView = findViewById(R.id.broadd_image_txt) as TextView
        displayMetrics = resources.displayMetrics

        // With no resolvable emission, setup stops here and the pager and adapter stay unset.
        currentEmise = parseIntentEmise(intent) ?: return

        pagerAdapter = BroadcastPagerAdapter(supportFragmentManager, ArrayList(emises!!))
        iconsLayout = findViewById(R.id.ab_icons_c) as LinearLayout
        viewPager = findViewById(R.id.pager) as ViewPager
        viewPager!!.adapter = pagerAdapter
        // parseIntentEmise keeps the resolved emission inside emises, so the index is valid.
        // Passing false jumps without animation.
        viewPager!!.setCurrentItem(indexOfEmise(currentEmise!!), false)
        // Keeps one neighbour on each side alive, so pageReferences holds at most three fragments.
        viewPager!!.offscreenPageLimit = 1
        viewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(i: Int, v: Float, i1: Int) {

            }

            // Each step has its own try, so a failing header update does not block the refresh or
            // the event.
            override fun onPageSelected(i: Int) {
                try {
                    updateDateText(emises!![i])
                } catch (ignored: Exception) {
                }

                try {
                    pagerAdapter!!.getFragment(i).refresh()
                } catch (ignored: Exception) {
                }

                onReturnedFromLaunch()
            }

            override fun onPageScrollStateChanged(i: Int) {

            }
        })

        onReturnedFromLaunch()
    }

    /**
     * The "tlm2.SHOW_PROGRAMME" action goes to the base class unchanged. Any other intent
     * re-resolves the list and installs a new adapter, because the old one holds a stale copy.
     */
    override fun onNewIntent(intent: Intent) {
        if ("tlm2.SHOW_PROGRAMME" == intent.action) {
            super.onNewIntent(intent)
            return
        }

        try {
            currentEmise = parseIntentEmise(intent)
            if (currentEmise == null) {
                return
            }

            val i = indexOfEmise(currentEmise!!)
            if (i != -1) {
                val adapter = BroadcastPagerAdapter(supportFragmentManager, ArrayList(emises!!))
                pagerAdapter = adapter
                viewPager!!.adapter = adapter
                viewPager!!.setCurrentItem(i, false)
            } else {
                // The emission is not in the list, so the list is reduced to it and the pager
                // stays at position 0.
                emises!!.clear()
                emises!!.add(currentEmise!!)
                val adapter = BroadcastPagerAdapter(supportFragmentManager, ArrayList(emises!!))
                pagerAdapter = adapter
                viewPager!!.adapter = adapter
            }
        } catch (ignored: Exception) {
        }

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only request code 2017 with its first permission granted repeats the calendar action on
        // the current page. It passes a null view.
        if (requestCode == 2017 && grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            try {
                pagerAdapter!!.getFragment(viewPager!!.currentItem).onClickCalendar(null)
            } catch (ignored: Exception) {
            }

        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onFragmentReady(fr: FragmentBroadcastPage) {

    }

    fun findFragmentForView(view: View): FragmentBroadcastPage? {
        var fragment: FragmentBroadcastPage? = null

        if (view.tag is FragmentBroadcastPage) {
            fragment = view.tag as FragmentBroadcastPage
        }

        return fragment
    }

    override fun currentPosition(): Int {
        return viewPager!!.currentItem
    }

    override fun clearIcons() {
        iconsLayout!!.removeAllViews()
    }

    /**
     * Padding is 10 dp converted to pixels, so a density of 2.0 gives 20 px on each side. Icons
     * fill the bar's height and stay until clearIcons removes them all.
     */
    override fun addIconButton(i: Int, tag: FragmentBroadcastPage.FragmentTag, click: View.OnClickListener): ImageView {
        val view = ImageView(this)
        view.tag = tag
        view.setImageResource(i)
        view.setPadding((10f * displayMetrics!!.density).toInt(), 0, (10f * displayMetrics!!.density).toInt(), 0)
        iconsLayout!!.addView(view, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT)

        view.isClickable = true
        view.setOnClickListener(click)
        view.setBackgroundResource(R.drawable.touchable_tr_b)

        return view
    }

    /**
     * Indexes emises directly, so an out-of-range position throws.
     */
    override fun getItemAt(i: Int): BroadcastItem {
        return emises!![i]
    }

    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
    }

    /**
     * The popup is always dismissed, and only action 1 shares. The stored detail for this
     * broadcast, episode and season is preferred. Otherwise one is built from the broadcast and
     * the emission. Either way, emise is set to the current page's emission.
     */
    override fun dismissPopup(index: Int, ctx: BaseActivity, popupWindow: ListPopupWindow, action: Int) {
        popupWindow.dismiss()

        if (action == 1) {
            try {
                val emise = emises!![viewPager!!.currentItem]
                var detail: BroadcastDetail? = AppClass.dataStore.getBroadcastDetail(emise.broadcastId, emise.episodeNumber, emise.seasonNumber)
                if (detail == null) {
                    detail = BroadcastDetail(emise.broadcast, emise)
                }
                detail.emise = emise

                // Called before the share call. onReturnedFromLaunch later resets
                // launchedExternally.
                prepareExternalLaunch()
                AppClass.instance.shareBroadcast(emise, detail, index, this@ActivityBroadcastPage)
            } catch (ignored: Exception) {
            }

        }
    }

    /**
     * Sends a partial page view for the broadcast screen. If no emission is available, Title and
     * genre are skipped but the event is still sent. If the genre lookup fails, Title stays.
     */
    override fun onReturnedFromLaunch() {
        launchedExternally = false

        try {
            var emise: Emise? = currentEmise
            try {
                emise = pagerAdapter!!.getFragment(viewPager!!.currentItem).emise
            } catch (ignored: Exception) {
            }

            val event = AudienceEvent(this)
            event.eventType = BaseEvent.EventType.PARTIAL_PAGEVIEW

            event.addExtraParameter("Screen", MainActivity.ScreenName.EkranAudycji.name)
            event.addExtraParameter("Type", "broadcast")

            try {
                event.addExtraParameter("Title", emise!!.broadcastName)
                event.addExtraParameter("genre", AppClass.dataStore.getGenreName(emise.broadcastGenre))
            } catch (ignored: Exception) {

            }

            event.sendEvent()

        } catch (ignored: Exception) {

        }

    }

    /**
     * getItem always returns a new fragment. The page's position reaches that fragment only
     * through the "ed" argument set in instantiateItem. A fragment that already has arguments
     * keeps them.
     */
    inner class BroadcastPagerAdapter(manager: FragmentManager?, private val items: ArrayList<BroadcastItem>) : FragmentStatePagerAdapter(manager) {
        /** Fragments currently instantiated, keyed by page position */
        private val pageReferences = SparseArray<FragmentBroadcastPage>()

        override fun getCount() = items.size

        override fun getItem(position: Int): Fragment = FragmentBroadcastPage()

        /**
         * A position not currently instantiated yields null, which fails Kotlin's non-null return
         * check with an exception. Every caller wraps this in try.
         */
        fun getFragment(position: Int): FragmentBroadcastPage {
            return pageReferences.get(position)
        }

        public override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            // The entry is removed before the base class destroys the page, so the map never
            // points at a destroyed fragment.
            pageReferences.delete(position)
            super.destroyItem(container, position, obj)
        }

        public override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val o = super.instantiateItem(container, position)
            if (o is FragmentBroadcastPage) {
                pageReferences.put(position, o)
                val fragment: Fragment = o
                if (fragment.arguments == null) {
                    fragment.arguments = Bundle().apply { putInt("ed", position) }
                }
            }
            return o
        }


        /**
         * Every page has an empty title.
         */
        override fun getPageTitle(position: Int): CharSequence {
            return ""
        }
    }


}
