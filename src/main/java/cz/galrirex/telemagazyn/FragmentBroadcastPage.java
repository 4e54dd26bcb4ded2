package cz.galrirex.telemagazyn;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cz.galrirex.telemagazyn.helpers.AlarmDialog;
import cz.galrirex.telemagazyn.model.BroadcastDetail;
import cz.galrirex.telemagazyn.model.BroadcastHost;
import cz.galrirex.telemagazyn.model.Channel;
import cz.galrirex.telemagazyn.model.Emise;

/**
 * One programme page: title, time, channel, genre and description of an emise. The page reads its
 * item from the host activity (BroadcastHost) at the position in argument "ed"; a host may hand
 * over the detail through broadcastDetail, otherwise the page loads it from the store or the server.
 */
public class FragmentBroadcastPage extends Fragment {

    /**
     * Tags of the icons a page puts into its host's icon bar: the reminder's.
     */
    public enum FragmentTag {
        Alarm
    }

    public Emise emise;
    public BroadcastDetail broadcastDetail;
    /** Set by a host that shows this one page on its own: the page then shows the full description. */
    public boolean standalone;

    private View root;
    /** The detail the page shows, handed to the gallery and cast screens. */
    private BroadcastDetail detail;
    private boolean detailRequested;

    static final int TASK_DETAIL = 5;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_broadcast_page, container, false);
        // The hosts forward the XML clicks of these views to the page that is their tag.
        for (int id : new int[] { R.id.image, R.id.opis, R.id.more_emissions }) {
            root.findViewById(id).setTag(this);
        }
        root.findViewById(R.id.cast).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ActivityPersons.class);
                intent.putExtra("ed", detail);
                getActivity().startActivity(intent);
            }
        });
        // The standalone page is the description itself; its host forwards only the image.
        root.findViewById(R.id.links).setVisibility(standalone ? View.GONE : View.VISIBLE);
        refresh();
        return root;
    }

    private BroadcastHost getBroadcastHost() {
        return (BroadcastHost) getActivity();
    }

    /**
     * Reads the item again from the host and fills the page. A detail missing from the store is
     * built from the emise's broadcast while the page downloads it.
     */
    public void refresh() {
        // Before onCreateView there is nothing to fill; onCreateView calls refresh itself.
        if (root == null) {
            return;
        }
        try {
            final BroadcastHost host = getBroadcastHost();
            // The item is read again on every refresh, so a host whose list changed shows the new
            // one.
            emise = host.getItemAt(getArguments().getInt("ed")).getEmise();
            // An emise without its broadcast gets it from the store.
            if (emise.broadcast == null) {
                emise.broadcast = AppClass.dataStore.getBroadcast(emise.broadcastId);
            }
            // A detail handed over by the host wins over the stored one.
            BroadcastDetail detail = broadcastDetail;
            if (detail == null) {
                detail = AppClass.dataStore.getBroadcastDetail(emise.broadcastId, emise.episodeNumber, emise.seasonNumber);
            }
            // Placeholder built from the broadcast so the page fills now; downloadDetail calls
            // refresh again when the store has the real one.
            if (detail == null) {
                detail = new BroadcastDetail(emise.broadcast, emise);
                downloadDetail();
            }
            // Whichever source it came from, the detail is tied to this page's emise.
            detail.emise = emise;
            this.detail = detail;

            final String title = emise.getBroadcastName();
            // An empty broadcast name falls back to the emise's own title.
            setText(R.id.title, title.length() > 0 ? title : emise.title);
            setText(R.id.time, emise.getStartDayText() + ", " + emise.getStartTimeText() + " (" + emise.getDurationText() + ")");
            final Channel channel = AppClass.dataStore.getChannel(emise.channelId);
            setText(R.id.channel, channel != null ? channel.name : "");
            final String genreId = emise.getBroadcastGenre();
            setText(R.id.genre, genreId != null ? AppClass.dataStore.getGenreName(genreId) : "");
            // The standalone page shows the long text, or the brief one when there is none.
            final String description = detail.getDescription(false);
            setText(R.id.description, standalone && description.length() > 0 ? description : detail.getBriefText());
            setText(R.id.more_emissions, getString(emise.hasEpisodeOrSeason() ? R.string.label_odcinki : R.string.label_inne_emisje));
            root.findViewById(R.id.cast).setVisibility(detail.getAllPeople().isEmpty() ? View.GONE : View.VISIBLE);
            if (detail.getPhotoUrl() != null) {
                AppClass.instance.loadImageFull(0, (ImageView) root.findViewById(R.id.image), detail.getImageUrl(), 0, false, null, false);
            }

            // The page shown puts its reminder icon, set or not, into the host's bar.
            if (host.currentPosition() == getArguments().getInt("ed")) {
                host.clearIcons();
                final boolean alarmSet = AppClass.dataStore.getAlarmEmiseIds().contains(emise.emissionId);
                host.addIconButton(alarmSet ? R.drawable.alarm_on : R.drawable.alarm_off, FragmentTag.Alarm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onClickAlarm(v);
                    }
                });
            }

            // The host hears of every refresh, including the one after a download.
            host.onFragmentReady(this);
            host.onEmiseChanged(emise);
        } catch (Exception ignored) {
        }
    }

    /** Downloads the detail the store lacks, once, and fills the page again with it. */
    private void downloadDetail() {
        // One request per page: after a failed download later refreshes keep the placeholder and
        // ask no more.
        if (detailRequested) {
            return;
        }
        detailRequested = true;
        // The emise at request time is captured, so a later refresh cannot change what is
        // downloaded.
        final Emise e = emise;
        AppClass.runBackgroundTask(getActivity(), TASK_DETAIL, new LoadCallback() {
            @Override
            public void load() throws Exception {
                AppClass.dataStore.downloadBroadcastDetail(e.broadcastId, e.episodeNumber, e.seasonNumber);
            }

            @Override
            public void onLoaded() {
                refresh();
            }
        });
    }

    private void setText(int id, CharSequence text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /**
     * Drops the emise's reminder, or asks for the lead time of a new one (AlarmDialog) and sets
     * it; the icon follows.
     */
    public void onClickAlarm(View v) {
        final BaseActivity act = (BaseActivity) getActivity();
        // A set reminder is dropped without asking.
        if (AppClass.dataStore.getAlarmEmiseIds().contains(emise.emissionId)) {
            AppClass.dataStore.removeAlarm(emise.emissionId, null);
            refresh();
            return;
        }
        // When checkAlarmAllowed refuses, no dialog is shown.
        if (!BitmapUtils.checkAlarmAllowed(emise, act))
            return;
        new AlarmDialog(emise, true, new AlarmDialog.AlarmTimeListener() {
            @Override
            public void onTimeSelected(int index) {
                // The dialog's index must follow the order of the notifTimesMins array; the value
                // is the lead time in minutes.
                int minutes = act.getResources().getIntArray(R.array.notifTimesMins)[index];
                // If checkAlarmSlot refuses the lead time, nothing is stored and the icon stays
                // off.
                if (BitmapUtils.checkAlarmSlot(emise, act, minutes)) {
                    AppClass.dataStore.addAlarm(emise, minutes, detail);
                    refresh();
                }
            }
        }).show(act.getSupportFragmentManager(), "AlarmPopup");
    }

    // The page has no calendar or following action among its views, so nothing reaches these.

    public void onClickCalendar(View v) {
    }

    /** The programme's photos, full screen. */
    public void onClickImage(View v) {
        Intent intent = new Intent(getActivity(), ActivityGallery.class);
        intent.putExtra("ed", detail);
        getActivity().startActivity(intent);
    }

    /** The programme's other airings, or its episodes. */
    public void onClickMoreEmissions(View v) {
        Intent intent = new Intent(getActivity(), ActivityEmissions.class);
        // "4ser" true asks the list for episodes rather than other airings.
        intent.putExtra("ed", emise.broadcastId);
        intent.putExtra("4ser", emise.hasEpisodeOrSeason());
        getActivity().startActivity(intent);
    }

    public void onClickObserwuj(View v) {
    }

    /** The full description on a page of its own. */
    public void onClickOpis(View v) {
        Intent intent = new Intent(getActivity(), ActivityShowDesc.class);
        intent.putExtra("ed", emise);
        getActivity().startActivity(intent);
    }
}
