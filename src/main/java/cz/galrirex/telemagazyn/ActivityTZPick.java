/*
 * Lets the user pick a time zone and hands the chosen TimeZone to a TimeZoneCallback kept in
 * AppClass's global map under "ed". onCreate sends an audience pageview, reads the callback and
 * fills the ListView from createAdapter. createAdapter filters the IDs of the tmz array, turns
 * each into a ZoneOption through createZoneOption, drops near-duplicates, sorts by offset and then
 * title, and puts pinned zones and an entry without a zone at the top. A row click reads the row's
 * ZoneOption from its tag, passes its zone to the callback and closes the screen; onDestroy
 * removes the map entry only when the screen is really finishing.
 */
package cz.galrirex.telemagazyn;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimeZone;

public class ActivityTZPick extends BaseActivity implements AdapterView.OnItemClickListener {
    private ListView listView;
    private TimeZoneCallback callback;
    private long startTime;

    public void onClickBack(final View target) {
        finish();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Null is passed instead of the saved state, so the base class always starts as on a fresh
        // launch.
        super.onCreate(null);

        try {
            onReturnedFromLaunch();
            // The callback stays in the map until the screen finishes, so a recreated screen (a
            // rotation) still finds it; a launch without any entry gets null and the pick is
            // dropped by the catch in onItemClick.
            callback = (TimeZoneCallback) AppClass.getGlobalMap().get("ed");
            setContentView(R.layout.tab_tzselect);
            this.listView = (ListView) findViewById(R.id.content_list_view);
            this.listView.setAdapter(createAdapter());
            this.listView.setOnItemClickListener(this);
            this.listView.setFastScrollEnabled(true);
            this.listView.setFastScrollAlwaysVisible(true);
        } catch (final Exception e) {
            // Any failure during setup closes the screen rather than leaving a half-built list.
            finish();
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View target, final int position,
                            final long id) {

        try {
            // The tag is set in the adapter's getView; for the entry without a zone,
            // zoneOption.zone is null and the callback receives null.
            final ZoneOption zoneOption = (ZoneOption) target.getTag();
            this.callback.onTimeZonePicked(zoneOption.zone);
        } catch (Exception ex) {
        }
        // The screen closes after every click, whether or not the callback ran.
        finish();
    }

    @Override
    protected void onDestroy() {
        // isFinishing is false when the screen is only being recreated, so the entry survives for
        // the new instance.
        if (isFinishing())
            AppClass.getGlobalMap().remove("ed");
        super.onDestroy();
    }

    @Override
    void onReturnedFromLaunch() {
        launchedExternally = false;

        try {
            final AudienceEvent event = new AudienceEvent(this);
            event.setEventType(BaseEvent.EventType.PARTIAL_PAGEVIEW);
            event.addExtraParameter("Screen", "TimeZone pick");
            event.sendEvent();
        } catch (final Exception ignored) {
        }
    }

    protected ListAdapter createAdapter() {

        String[] timeZoneIDs = getResources().getStringArray(R.array.tmz);
        final ArrayList<ZoneOption> zoneOptions = new ArrayList<ZoneOption>();
        final ArrayList<String> addedNames = new ArrayList<String>();
        // One instant is used for every offset, so zones are compared at the same moment, the
        // pinned zones added later included.
        this.startTime = System.currentTimeMillis();

        for (int i = 0; i < timeZoneIDs.length; i++) {
            // getTimeZone returns the GMT zone, not null, for an ID it does not know.
            final TimeZone tz = TimeZone.getTimeZone(timeZoneIDs[i]);
            if (tz != null) {
                final String zoneID = tz.getID();
                // Prefixes (Etc, Factory, UTC, PST, UCT) and exact IDs (PRC, ROK, ROC, NZ, Zulu,
                // Universal in any case) are removed, as is any ID containing Metlakatla.
                if (!zoneID.startsWith("etc") && !zoneID.startsWith("Etc") && !zoneID.startsWith("ETC")
                        && !zoneID.startsWith("Factory") && !zoneID.startsWith("UTC") && !zoneID.equals("PRC")
                        && !zoneID.equals("ROK") && !zoneID.equals("ROC") && !zoneID.equals("NZ")
                        && !zoneID.equals("Zulu") && !zoneID.equalsIgnoreCase("Universal")
                        && !zoneID.startsWith("PST") && !zoneID.startsWith("UCT") && !zoneID.contains("Metlakatla")
                ) {
                    final ZoneOption zoneOption = createZoneOption(tz, zoneID);
                    if (zoneOption != null) {
                        // A title starting with GMT means the zone had no named display form, and
                        // such zones are not listed.
                        if (!zoneOption.title.startsWith("GMT")) {

                            // skip zones with the same abbreviation whose title starts like one already listed
                            String name = zoneOption.title;
                            // indexOf - 1 also drops the space before the slash: "America /
                            // Argentina / Salta" gives "America", so a later zone with the same
                            // abbreviation whose title starts with "America" is skipped.
                            if (name.contains("/"))
                                name = name.substring(0, name.indexOf("/") - 1).trim();
                            boolean alreadyIn = false;
                            for (ZoneOption existing : zoneOptions) {
                                // Both tests must match: two zones titled "Central European Summer
                                // Time" with abbreviation "CEST" keep only the first.
                                if (existing.abbreviation.equals(zoneOption.abbreviation) && existing.title.startsWith(name)) {
                                    alreadyIn = true;
                                    break;
                                }
                            }

                            if (!alreadyIn) {
                                // Catches exact title repeats that differ in abbreviation and so
                                // pass the check above.
                                if (!addedNames.contains(zoneOption.title)) {
                                    zoneOptions.add(zoneOption);
                                    addedNames.add(zoneOption.title);
                                }
                            }
                        }
                    }
                }
            }
        }

        Collections.sort(zoneOptions, new Comparator<ZoneOption>() {

            // Orders by offset in milliseconds, west to east; equal offsets fall back to
            // alphabetical title order.
            public int compare(final ZoneOption za, final ZoneOption zb) {
                final int a = za.offset;
                final int b = zb.offset;
                if (a == b)
                    return za.title.compareTo(zb.title);
                return (a > b) ? 1 : -1;
            }
        });

        final ArrayAdapter<ZoneOption> zoneOptionsAdapter = new ArrayAdapter<ZoneOption>(this, R.layout.tzpicker_row, zoneOptions) {

            @Override
            public View getView(final int position, final View target, final ViewGroup parent) {

                LinearLayout view = (LinearLayout) target;
                if (view == null)
                    view = (LinearLayout) getLayoutInflater().inflate(R.layout.tzpicker_row, parent, false);
                // The adapter holds the outer list itself, so the rows inserted at the top after the
                // adapter is created are shown too; a search shows the rows it kept.
                final ZoneOption zoneOption = getItem(position);

                final TextView label = (TextView) view.findViewById(R.id.setting_row_label);
                label.setText(zoneOption.title);

                final TextView abbr = (TextView) view.findViewById(R.id.setting_row_sub_label);
                abbr.setText(zoneOption.abbreviation);

                view.setTag(zoneOption);
                return view;
            }
        };
        // pinned zones and the automatic option go to the top of the list
        try {
            // Each insert goes to index 0, so the final top order is the automatic entry, Lisbon,
            // Prague, then Helsinki; these skip the filters above and can appear again further
            // down.
            final TimeZone tzp = TimeZone.getTimeZone("Europe/Helsinki");
            ZoneOption zop = createZoneOption(tzp, tzp.getID());
            zoneOptions.add(0, zop);
        } catch (Exception ex) {
        }
        try {
            final TimeZone tzp = TimeZone.getTimeZone("Europe/Prague");
            ZoneOption zop = createZoneOption(tzp, tzp.getID());
            zoneOptions.add(0, zop);
        } catch (Exception ex) {
        }
        try {
            final TimeZone tzp = TimeZone.getTimeZone("Europe/Lisbon");
            ZoneOption zop = createZoneOption(tzp, tzp.getID());
            zoneOptions.add(0, zop);
        } catch (Exception ex) {
        }

        // Its zone stays null and its offset 0, so picking it passes null to the callback.
        ZoneOption zop = new ZoneOption();
        zop.title = "Ustaw automatycznie";
        zop.abbreviation = "";
        zoneOptions.add(0, zop);

        return zoneOptionsAdapter;
    }

    private ZoneOption createZoneOption(TimeZone tz, String zoneID) {

        String abbr = tz.getDisplayName(true, TimeZone.SHORT);
        // American zones without a named short form are left out
        if (abbr.contains("00:00"))
            if (zoneID.startsWith("America"))
                return null;
        // Both names use the daylight form, so a zone with summer time is labelled by its summer
        // names.
        final String longName = tz.getDisplayName(true, TimeZone.LONG);
        final ZoneOption zoneOption = new ZoneOption();
        zoneOption.title = longName;
        zoneOption.zone = tz;
        zoneOption.abbreviation = abbr;
        // With no separate long name the ID is made readable: "America/Argentina/Buenos_Aires"
        // becomes "America / Argentina / Buenos Aires".
        if (abbr.equalsIgnoreCase(longName))
            zoneOption.title = zoneID.replace("/", " / ").replace("_", " ");
        // getOffset includes daylight saving in force at startTime, in milliseconds.
        zoneOption.offset = tz.getOffset(this.startTime);
        return zoneOption;
    }

    /**
     * Row data: zone is null only for the automatic entry, and offset is the sort key.
     */
    class ZoneOption {

        String title, abbreviation;
        TimeZone zone;
        int offset;

        /** What a search of the list matches: the words of the name and the abbreviation. */
        @Override
        public String toString() {
            return title + " " + abbreviation;
        }
    }
}
