package cz.galrirex.telemagazyn;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.galrirex.telemagazyn.model.BroadcastDetail;
import cz.galrirex.telemagazyn.model.BroadcastHost;
import cz.galrirex.telemagazyn.model.Channel;
import cz.galrirex.telemagazyn.model.Emise;

/**
 * One programme page: title, time, channel, genre and description of an emise. The page reads its
 * item from the host activity (BroadcastHost) at the position in argument "ed"; a host may hand
 * over the detail through broadcastDetail, otherwise the page loads it from the store.
 */
public class FragmentBroadcastPage extends Fragment {

    /**
     * Tags of the icons a page puts into its host's icon bar. The icons (reminder, calendar...)
     * come with the programme page's actions.
     */
    public enum FragmentTag {
    }

    public Emise emise;
    public BroadcastDetail broadcastDetail;
    /** Set by a host that shows this one page on its own: the page then shows the full description. */
    public boolean standalone;

    private View root;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_broadcast_page, container, false);
        refresh();
        return root;
    }

    private BroadcastHost getBroadcastHost() {
        return (BroadcastHost) getActivity();
    }

    /**
     * Reads the item again from the host and fills the page. A detail missing from the store is
     * built from the emise's broadcast.
     */
    public void refresh() {
        if (root == null) {
            return;
        }
        try {
            final BroadcastHost host = getBroadcastHost();
            emise = host.getItemAt(getArguments().getInt("ed")).getEmise();
            if (emise.broadcast == null) {
                emise.broadcast = AppClass.dataStore.getBroadcast(emise.broadcastId);
            }
            BroadcastDetail detail = broadcastDetail;
            if (detail == null) {
                detail = AppClass.dataStore.getBroadcastDetail(emise.broadcastId, emise.episodeNumber, emise.seasonNumber);
            }
            if (detail == null) {
                detail = new BroadcastDetail(emise.broadcast, emise);
            }
            detail.emise = emise;

            final String title = emise.getBroadcastName();
            setText(R.id.title, title.length() > 0 ? title : emise.title);
            setText(R.id.time, emise.getStartDayText() + ", " + emise.getStartTimeText() + " (" + emise.getDurationText() + ")");
            final Channel channel = AppClass.dataStore.getChannel(emise.channelId);
            setText(R.id.channel, channel != null ? channel.name : "");
            final String genreId = emise.getBroadcastDescription();
            setText(R.id.genre, genreId != null ? AppClass.dataStore.getGenreName(genreId) : "");
            setText(R.id.description, standalone ? detail.getDescription(false) : detail.getBriefText());

            host.onFragmentReady(this);
            host.onEmiseChanged(emise);
        } catch (Exception ignored) {
        }
    }

    private void setText(int id, CharSequence text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    // The page's actions (reminder, calendar entry, gallery, other airings, following, description
    // page) come with the issue "Programme pages"; ActivityBroadcastPage already forwards them here.

    public void onClickAlarm(View v) {
    }

    public void onClickCalendar(View v) {
    }

    public void onClickImage(View v) {
    }

    public void onClickMoreEmissions(View v) {
    }

    public void onClickObserwuj(View v) {
    }

    public void onClickOpis(View v) {
    }
}
