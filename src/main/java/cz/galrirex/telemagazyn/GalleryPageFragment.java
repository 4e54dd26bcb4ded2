package cz.galrirex.telemagazyn;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.doubleclick.PublisherAdView;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One page of ActivityGallery: the photo items.get("ed") with its source, or with "ad" the
 * gallery's shared banner. A tap on the photo reaches the activity's onTapImage.
 */
public class GalleryPageFragment extends Fragment {

	/** The gallery's pages, set by its adapter before any page is made. */
	public static ArrayList<JSONObject> items;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_gallery_page, container, false);
		ImageView image = (ImageView) root.findViewById(R.id.image);
		// An ad page has no "ed" index into items.
		if (getArguments().getBoolean("ad")) {
			image.setVisibility(View.GONE);
			PublisherAdView banner = AppClass.instance.getLoadedBannerAd();
			// With no banner loaded yet the ad page stays empty.
			if (banner != null) {
				// The one banner moves to whichever ad page is made last.
				if (banner.getParent() != null)
					((ViewGroup) banner.getParent()).removeView(banner);
				((FrameLayout) root).addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			}
			return root;
		}
		// items must be set and "ed" in its range, or this throws.
		JSONObject item = items.get(getArguments().getInt("ed"));
		((TextView) root.findViewById(R.id.source)).setText(item.optString("source"));
		// The url's "$size$" placeholder is replaced so the 640 size is fetched.
		AppClass.instance.loadImageFull(0, image, item.optString("url").replace("$size$", "640"), 0, false, null, false);
		return root;
	}
}
