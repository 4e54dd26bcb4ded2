package cz.galrirex.telemagazyn;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cz.galrirex.telemagazyn.model.Article;
import cz.galrirex.telemagazyn.model.BaseModel;

import java.util.Date;

/**
 * One page of the article pager (ActivityArticle): photo, title, date and author, lead and text of
 * the article in argument "ed", the page at position "WIDGET_REFRESH_UI". An article that came with
 * its id only (opened by "CAL_ID") is read from the store or downloaded, and put in its place in
 * the activity's list. Argument "state" is the page state the pager kept: the text's scroll
 * position.
 */
public class ArticleFragment extends Fragment {

    static final int TASK_ARTICLE = 9;

    private Article article;
    private View root;
    private ImageView photo;
    /** The scroll position to go back to once the article is shown; 0 once it is applied. */
    private int scrollY;
    /** The photo was dropped to free memory and is loaded again when the page is shown. */
    private boolean photoReleased;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        article = args.getParcelable("ed");
        // The fragment's own saved state is preferred. The pager's "state" is used when the page
        // is built anew from its arguments.
        final Bundle state = savedInstanceState != null ? savedInstanceState : args.getBundle("state");
        if (state != null) {
            scrollY = state.getInt("scrollY");
        }
        root = inflater.inflate(R.layout.fragment_article, container, false);
        photo = (ImageView) root.findViewById(R.id.article_photo);
        // An article with no json came with its id only and must be loaded first.
        if (article.json != null) {
            show();
        } else {
            load();
        }
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A position not applied yet is kept; the view has not scrolled until it is.
        outState.putInt("scrollY", root != null ? Math.max(root.getScrollY(), scrollY) : scrollY);
    }

    /** Reads the whole article off the UI thread; a failure is told in place of the title. */
    private void load() {
        // Read now, so the loaded article replaces the slot of this page even if the arguments
        // change later.
        final int position = getArguments().getInt("WIDGET_REFRESH_UI");
        // Captured here so the callbacks use the activity that started the load.
        final ActivityArticle activity = (ActivityArticle) getActivity();
        AppClass.runBackgroundTask(activity, TASK_ARTICLE, new LoadCallback() {
            Article loaded;

            @Override
            public void load() throws Exception {
                loaded = AppClass.dataStore.getArticle(article.articleId);
            }

            @Override
            public void onLoaded() {
                article = loaded;
                // Put back in the activity's list so a page built again at this position gets the
                // whole article and does not load it again.
                activity.getArticles().set(position, loaded);
                show();
            }

            @Override
            public void onError(Throwable error) {
                setText(R.id.title, getString(AppSettings.isOnline(activity) ? R.string.article_err : R.string.offline_err_noconn));
            }
        });
    }

    private void show() {
        setText(R.id.title, article.title);
        String info;
        // The date format is a shared static, and SimpleDateFormat is not safe for use by several
        // threads at once.
        synchronized (BaseModel.fullDateFormat) {
            info = BaseModel.fullDateFormat.format(new Date(article.publishedMillis));
        }
        if (!BitmapUtils.isEmpty(article.author)) {
            info += ", " + article.author;
        }
        setText(R.id.article_info, info);
        setText(R.id.article_lead, article.lead);
        setText(R.id.article_text, article.text);
        loadPhoto();
        // After the layout, when the text has its height.
        root.post(new Runnable() {
            @Override
            public void run() {
                root.scrollTo(0, scrollY);
                // Zeroed once applied, so a later show() does not jump back. From then on
                // onSaveInstanceState keeps the view's own position.
                scrollY = 0;
            }
        });
    }

    private void loadPhoto() {
        // Cleared before loading, so onShown does not load the photo a second time.
        photoReleased = false;
        if (article.imageUrl != null) {
            AppClass.instance.loadImageDefault(photo, article.imageUrl, 0);
        }
    }

    private void setText(int id, CharSequence text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** Drops the photo of a page that is not shown; onShown brings it back. */
    public void releaseMemory() {
        if (photo != null) {
            photo.setImageDrawable(null);
            photoReleased = true;
        }
    }

    /** The page became the current one. */
    public void onShown() {
        // A page still loading gets its photo from show(), not here.
        if (photoReleased && article.json != null) {
            loadPhoto();
        }
    }

    /** The pager lets go of the page (its state is kept): its photo goes. */
    public void onDestroyPage() {
        releaseMemory();
    }
}
