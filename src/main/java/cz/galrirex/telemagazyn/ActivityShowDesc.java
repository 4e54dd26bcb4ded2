/*
 * Shows the description page of one emise in a single FragmentBroadcastPage and acts as that
 * page's BroadcastHost. onCreate resolves the emise from the intent, works on a parcel copy of it
 * and adds the fragment. The host callbacks then serve that one emise for any position and put the
 * fragment's icon buttons in the action bar container. Sharing from the popup and an audience
 * page-view event on return from a launch are handled here too.
 */
package cz.galrirex.telemagazyn;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.PersistableBundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;

import cz.galrirex.telemagazyn.model.BroadcastDetail;
import cz.galrirex.telemagazyn.model.BroadcastHost;
import cz.galrirex.telemagazyn.model.BroadcastItem;
import cz.galrirex.telemagazyn.model.Emise;

public class ActivityShowDesc extends BaseActivity implements BroadcastHost {
    LinearLayout iconContainer;
    FragmentBroadcastPage detailFragment;
    DisplayMetrics displayMetrics;
    Emise emise;
    BroadcastDetail broadcastDetail;
    TextView titleText;

    /**
     * Looks the emise up by "tlm.EXTRA_PROGID" first. If nothing is found there, the "ed" extra
     * may carry either an Emise or an id string. For a found emise it fills a missing broadcast
     * and also sets the broadcastDetail field, which onCreate later hands to the fragment.
     */
    private Emise findEmise(Intent intent) {
        Emise result = null;

        String progId = null;
        if(intent.hasExtra("tlm.EXTRA_PROGID")) {
            progId = intent.getStringExtra("tlm.EXTRA_PROGID");
            result = AppClass.dataStore.getEmise(progId);
        }

        if (result == null) {
            if (intent.hasExtra("ed")) {
                Object ed = intent.getExtras().get("ed");
                if (ed instanceof Emise)
                    result = (Emise) ed;
                if (ed instanceof String)
                    result = AppClass.dataStore.getEmise((String) ed);
            }
        }

        if(result != null){
            if(result.broadcast == null) {
                result.broadcast = AppClass.dataStore.getBroadcast(result.broadcastId);
            }

            broadcastDetail = AppClass.dataStore.getBroadcastDetail(result.broadcastId, 0, 0);
        }

        return result;
    }

    @Override
    public BroadcastItem getItemAt(int position){
        // Returns the same emise for every position, since there is one page.
        return emise;
    }

    @Override
    public void onEmiseChanged(Emise emise){
        // The title is fixed and does not depend on the emise passed in.
        titleText.setText(R.string.showDescTitle);
    }

    @Override
    public void clearIcons(){
        iconContainer.removeAllViews();
    }

    public void onClickImage(View view){
        try {
            currentFragment(view).onClickImage(view);
        } catch (Exception ex){}
    }

    /**
     * The view is ignored; there is only the one fragment.
     */
    public FragmentBroadcastPage currentFragment(View v){
        return detailFragment;
    }

    @Override
    public ImageView addIconButton(int icon, FragmentBroadcastPage.FragmentTag id, View.OnClickListener click){
        ImageView view = new ImageView(this);
        view.setTag(id);
        view.setImageResource(icon);
        view.setPadding((int)(10*displayMetrics.density), 0, (int)(10*displayMetrics.density), 0);
        iconContainer.addView(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setClickable(true);
        view.setOnClickListener(click);
        view.setBackgroundResource(R.drawable.touchable_tr_b);
        return view;
    }

    @Override
    public int currentPosition(){
        // Always 0: this screen shows one page.
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        AppClass.trackResourceWithFlag(R.string.ga_show_description, true);
        onReturnedFromLaunch();
        setContentView(R.layout.tab_detail_showdesc);
        titleText = (TextView)findViewById(R.id.broadd_image_txt);
        displayMetrics = getResources().getDisplayMetrics();

        emise = findEmise(getIntent());
        // When no emise is found the layout stays shown with no fragment, and emise stays null.
        if (emise == null){
            return;
        }

        // Season and episode are cleared on this screen's own copy of the emise before the page is
        // built, so the emise it was handed keeps them.
        Parcel copy = Parcel.obtain();
        emise.writeToParcel(copy, 0);
        // Rewinds the parcel so createFromParcel reads from the start.
        copy.setDataPosition(0);
        emise = Emise.CREATOR.createFromParcel(copy);
        // Recycled once the copy is built, which hands the Parcel back to the pool.
        copy.recycle();
        emise.episodeNumber = 0;
        emise.seasonNumber = 0;

        iconContainer = (LinearLayout) findViewById(R.id.ab_icons_c);

        detailFragment = new FragmentBroadcastPage();
        detailFragment.broadcastDetail = broadcastDetail;
        detailFragment.standalone = true;
        Bundle args = new Bundle();
        // "ed" 0 matches getItemAt, which returns the same emise for every position.
        args.putInt("ed", 0);
        detailFragment.setArguments(args);
        FragmentManager man = getSupportFragmentManager();
        FragmentTransaction tran = man.beginTransaction();
        tran.add(R.id.content_frame, detailFragment);
        tran.commit();
    }

    @Override
    public void onFragmentReady(FragmentBroadcastPage f){

    }

    /**
     * Nothing is saved here; onCreate rebuilds the page from the intent.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState, PersistableBundle outPersistentState) {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    public void onClickBack(View arg){
        finish();
    }

    @Override
    public void dismissPopup(int index, BaseActivity source, ListPopupWindow dropDownList, int action) {
        dropDownList.dismiss();
        if(action == 1){
            try {
                BroadcastDetail bd = AppClass.dataStore.getBroadcastDetail(emise.broadcastId, 0, 0);
                if(bd == null){
                    bd = new BroadcastDetail(emise.broadcast, emise);
                }
                bd.emise = emise;
                AppClass.instance.shareBroadcast(emise, bd, index, getSelf());
            } catch (Exception ex){}
        }
    }

    @Override
    void onReturnedFromLaunch() {
        launchedExternally = false;
        try {
            // Sends a partial page view tagged with this screen's name; any failure is ignored.
            AudienceEvent event = new AudienceEvent(this);
            event.setEventType(BaseEvent.EventType.PARTIAL_PAGEVIEW);
            event.addExtraParameter("Screen", getString(R.string.ga_show_description));
            event.sendEvent();
        } catch (Exception e) {
        }
    }
}
