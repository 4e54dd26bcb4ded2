/*
 * Shows a swipeable photo gallery for either a broadcast or an article, with numbered indicator
 * cells under the pager and ad pages mixed in. onCreate builds the items list of JSON photo
 * entries from the article's photos or from the broadcast's stored multimedia response. When there
 * is no stored response, it shows the broadcast's own photos and fetches a refresh in the
 * background. GalleryPagerAdapter turns each entry into a GalleryPageFragment and hands it the
 * same list through a static field. Ads are inserted into items before the adapter and the
 * indicators are rebuilt, so positions in the pager, the indicators and the list stay aligned.
 */
package cz.galrirex.telemagazyn;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;

import cz.galrirex.telemagazyn.model.Article;
import cz.galrirex.telemagazyn.model.BroadcastDetail;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityGallery extends BaseActivity implements ViewPager.OnPageChangeListener {

    /**
     * Intent extra key; when true the share button is hidden with INVISIBLE, so it still takes its
     * space in the layout.
     */
    public static String disableShareExtra = "disableShare";

    private GalleryPagerAdapter adapter;

    /**
     * getItem passes each page only its position under "ed" plus an ad flag, and stores the whole
     * list in GalleryPageFragment.items for the fragment to read.
     */
    public class GalleryPagerAdapter extends FragmentStatePagerAdapter {
        public GalleryPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public int getCount() {
            // Ad entries are counted too, so the page count always equals the number of indicator
            // cells.
            return items == null ? 0 : items.size();
        }
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new GalleryPageFragment();
            Bundle args = new Bundle();
            args.putInt("ed", position);
            final JSONObject item = items.get(position);
            boolean isAd = item.optBoolean("ad");
            if (isAd) {
                args.putBoolean("ad", true);
                // Marks that at least one ad page was built; onPause and onDestroy check this,
                // release the banner and reset the flag, so the release happens only once.
                adShown = true;
            }
            fragment.setArguments(args);
            GalleryPageFragment.items = items;
            return fragment;
        }
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            // pager state is intentionally not restored
        }
        /**
         * Entries without a "source" string, including inserted ad entries, make getString throw
         * and get an empty title.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            try {
                return items.get(position).getString("source");
            }
            catch (Exception ex) {
                return "";
            }
        }
    }

    private ViewPager pager;
    private LinearLayout indicators;
    private BroadcastDetail broadcast;
    private ArrayList<JSONObject> items;
    private boolean adShown;
    private ArrayList<Object> adViews = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Saved state is passed as null, so the gallery is rebuilt from the intent on every
        // creation; the empty restoreState in the adapter matches this.
        super.onCreate(null);
        items = new ArrayList<>();

        final Intent intent = getIntent();
        boolean disableShare = intent.getBooleanExtra(disableShareExtra, false);


        try {
            setContentView(R.layout.tab_gallery);
            AppClass.trackResourceWithFlag(R.string.ga_pictures_gallery, true);

            if (disableShare) {
                findViewById(R.id.broadd_share_bt).setVisibility(View.INVISIBLE);
            }

            indicators = (LinearLayout)findViewById(R.id.root);
            // The "ed" extra decides the source: a BroadcastDetail loads multimedia, an Article
            // supplies its photos array, and anything else leaves items empty so the activity
            // finishes below.
            Parcelable extra = getIntent().getParcelableExtra("ed");
            if (extra instanceof BroadcastDetail) {
                broadcast = (BroadcastDetail) extra;
            }
            else {
                broadcast = null;
                if (extra instanceof Article) {
                    items = new ArrayList<>();
                    final Article article = (Article)extra;
                    final JSONArray photos = article.photos;
                    for (int i = 0; i < photos.length(); i++) {
                        items.add(photos.getJSONObject(i));
                    }
                }
            }

            if (broadcast != null) {
                // The multimedia endpoint is the broadcast path with "multimedia/1/" appended; the
                // async refresh below uses the same path.
                final String path = AppClass.dataStore.getBroadcastPath(broadcast.broadcastId, broadcast.emise.episodeNumber, broadcast.emise.seasonNumber) + "multimedia/1/";
                Database.ApiResponse data = AppClass.dataStore.fetchResponse(path, 0);
                if (data != null) {
                    try {
                        // A parse failure is ignored; if it happens before any entry is added,
                        // items stays empty and the fallback below runs.
                        final JSONObject json = new JSONObject(new String(data.data, "utf8"));
                        final JSONObject multimedia = json.getJSONObject("multimedia");
                        final Iterator<String> keys = multimedia.keys();
                        while (keys.hasNext()) {
                            final String key = keys.next();
                            final JSONObject item = multimedia.getJSONObject(key);
                            items.add(item);
                        }
                    }
                    catch (Exception ex) {
                    }
                }

                // With no stored multimedia, show the broadcast's own photos now, or a single
                // entry built from its photo URL when it has none.
                if (items.isEmpty()) {
                    final JSONObject photos = broadcast.json.optJSONObject("photos");
                    if (photos == null) {
                        final JSONObject item = new JSONObject();
                        item.put("url", broadcast.getPhotoUrl());
                        item.put("source", "media-press.tv");
                        items.add(item);
                    }
                    else {
                        final Iterator<String> keys = photos.keys();
                        while (keys.hasNext()) {
                            final String key = keys.next();
                            final JSONObject item = photos.getJSONObject(key);
                            items.add(item);
                        }

                        // Only the photos fallback schedules a refresh; on success the multimedia
                        // entries replace the fallback entries inside the same list object, which
                        // the adapter and fragments already hold.
                        final Database.ApiCallback callback = new Database.ApiCallback() {
                            @Override
                            public void onSuccess(String response) {
                                try {
                                    final JSONObject json = new JSONObject(response);
                                    final JSONObject multimedia = json.getJSONObject("multimedia");
                                    final Iterator<String> keys = multimedia.keys();

                                    adapter.notifyDataSetChanged();
                                    items.clear();

                                    while (keys.hasNext()) {
                                        final String key = keys.next();
                                        final JSONObject item = multimedia.getJSONObject(key);
                                        items.add(item);
                                    }

                                    showItems();

                                } catch (Exception ex) { }
                            }

                            @Override
                            public void onFailure(Throwable error) {
                                // When the refresh fails, ads are still inserted into the fallback
                                // photo list, and the pages and indicators follow it.
                                try {
                                    showItems();
                                } catch (Exception ex) { }
                            }
                        };
                        AppClass.dataStore.fetchAsync(path, callback, 0, ActivityGallery.this);

                    }
                }
                else {
                    // Stored entries are not refreshed, so ads go in now, before the adapter is
                    // created.
                    insertAds();
                }
            }

            // Built from the list as it stands now; showItems rebuilds the cells when the async
            // result arrives.
            buildIndicators();
        }
        catch (Exception ex) {
            // Any failure while loading, such as an Article without a photos array, closes the
            // screen.
            finish();
            return;
        }

        // Nothing to show, so the activity finishes before the adapter is created.
        if (items.size() < 1) {
            finish();
            return;
        }

        adapter = new GalleryPagerAdapter(getSupportFragmentManager());
        // Set up the ViewPager with the sections adapter.
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);
        // Keeps one page on each side of the current page alive.
        pager.setOffscreenPageLimit(1);
        pager.addOnPageChangeListener(this);
        // Only the first cell is highlighted at start, matching the pager's first page.
        highlightIndicator(0);

        // gemius
        onReturnedFromLaunch();
    }

    @Override
    protected void onDestroy() {
        try {
            AppClass.destroyAd((View)adViews.get(0));
        }
        catch (Exception ex) { }

        // Releases the banner here only if onPause did not already do so while finishing.
        if (adShown) {
            adShown = false;
            AppClass.instance.releaseBannerAd(true);
        }
        super.onDestroy();
    }

    /**
     * Inserts the ads, then refreshes the pages and the indicator cells.
     */
    private void showItems() {
        insertAds();

        adapter.notifyDataSetChanged();

        buildIndicators();

        // The new cells carry no highlight, so the current page's cell is set again.
        highlightIndicator(pager.getCurrentItem());
    }

    /** One numbered indicator cell per item, ads included. */
    private void buildIndicators() {
        indicators.removeAllViews();
        final int size = items.size();
        for (int i = 0; i < size; i++) {
            final TextView t = (TextView) getLayoutInflater().inflate(R.layout.tab_gallery_bcell, indicators, false);
            t.setText(Integer.toString(i + 1));
            indicators.addView(t);
        }
        // The weight sum is the cell count, so a cell with weight 1 takes a fifth of the row when
        // there are 5 items.
        indicators.setWeightSum(size);
    }

    /**
     * An ad entry is just {"ad": true}, which the adapter checks to build an ad page. The insert
     * shifts every later entry up by one.
     */
    void addAdItem(int index) throws JSONException {
        final JSONObject ad = new JSONObject();
        ad.put("ad", true);
        items.add(index, ad);
    }

    /**
     * Only the selected cell is visible. The others are INVISIBLE rather than GONE, so the row
     * keeps its spacing, and an index past the last cell hides them all.
     */
    void highlightIndicator(int index) {
        try {
            for (int i = 0; i < indicators.getChildCount(); i++) {
                indicators.getChildAt(i).setVisibility(index == i ? View.VISIBLE : View.INVISIBLE);
            }
        } catch (Exception ex) { }
    }

    public void onClickBack(View sender) {
        finish();
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {
    }

    /**
     * Each page change is reported as a new partial page view.
     */
    @Override
    public void onPageSelected(int i) {
        highlightIndicator(i);

        // gemius
        onReturnedFromLaunch();
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    @Override
    protected void onPause() {
        try {
            AppClass.pauseAd((View)adViews.get(0));
        }
        catch (Exception ex) { }

        // A finishing screen releases the banner for good; a screen that is only leaving the
        // foreground pauses it instead.
        if (isFinishing()) {
            if (adShown) {
                adShown = false;
                AppClass.instance.releaseBannerAd(true);
            }
        }
        else {
            AppClass.instance.pauseBannerAd();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            AppClass.resumeAd((View)adViews.get(0));
        }
        catch (Exception ex) { }

        AppClass.instance.resumeBannerAd();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * Toggles the top panel between VISIBLE and GONE on each tap.
     */
    public void onTapImage(View sender) {
        try {
            View topPanel = findViewById(R.id.topPanel);
            if (topPanel.getVisibility() != View.VISIBLE) {
                topPanel.setVisibility(View.VISIBLE);
            }
            else {
                topPanel.setVisibility(View.GONE);
            }
        }
        catch (Exception ex) { }
    }

    @Override
    public void dismissPopup(int index, BaseActivity context, ListPopupWindow popup, int action) {
        popup.dismiss();

        try {
            // Action 1 shares the broadcast with the chosen popup index; article galleries have no
            // broadcast and share nothing.
            if (action == 1 && broadcast != null) {
                AppClass.instance.shareBroadcast(broadcast.emise, broadcast, index, this);
            }
        }
        catch (Exception ex) { }
    }

    @Override
    void onReturnedFromLaunch() {
        // Clears the flag, then reports a partial page view with screen, type and, for broadcasts,
        // the title; SDK failures are swallowed.
        launchedExternally = false;

        // send gemius event
        try {
            AudienceEvent event = new AudienceEvent(this);
            event.setEventType(BaseEvent.EventType.PARTIAL_PAGEVIEW);
            event.addExtraParameter("Screen", MainActivity.ScreenName.EkranGaleriiZdjec.name());
            event.addExtraParameter("Type", "gallery");
            if (broadcast != null) {
                event.addExtraParameter("Title", broadcast.title);
            }
            event.sendEvent();
        }
        catch (Exception ex) {
        }
    }

    /**
     * Runs only when a banner ad is loaded. The size is taken before any insert, but each index
     * applies to the growing list. With 8 photos, an ad goes to index 1 (9 entries), then 8 - 7 >
     * 0 puts one at index 6, and 8 - 12 is not positive, so there is no third. One, two and three
     * ads need at least 2, 8 and 13 photos.
     */
    private void insertAds() {
        try {
            if (AppClass.instance.isBannerAdLoaded()) {
                final int size = items.size();
                if (size - 1 > 0) {
                    addAdItem(1);
                }
                if (size - 7 > 0) {
                    addAdItem(6);
                }
                if (size - 12 > 0) {
                    addAdItem(11);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
