package cz.galrirex.telemagazyn;

import android.app.IntentService;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;

import cz.galrirex.telemagazyn.model.Channel;
import cz.galrirex.telemagazyn.model.Emise;

import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.List;

public class UpdateService extends IntentService {

	private AppSettings settings;
	
	public UpdateService() {
		super("UpdateService");
	}

	/**
	 * The IntentService calls this method from the default worker thread with the intent that started the service. When
	 * this method returns, IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		SQLiteOpenHelper helper = null;
		Database db;
		List<Emise> progs = null;

		try {

			// Only the "lp" action does work; any other action only sends the refresh broadcast.
			if("lp".equals(intent.getAction())) {

				// show busy v hlavnim planovani widgetu
				if(!intent.getBooleanExtra("s", false)) {

					try {

						PendingIntent ip = PendingIntent.getBroadcast(this, 600,
								new Intent("WIDGET_SHOW_BUSY"), PendingIntent.FLAG_ONE_SHOT);

						ip.send();

					} catch(CanceledException ignored) {

					}
				}

				settings = new AppSettings(true, this);
				helper = new AppDbHelper(this);

				db = new Database();
				db.setDatabase(helper.getWritableDatabase());
				((AppDbHelper) helper).attachDatabase(helper.getWritableDatabase());
				db.source = settings.source;
				db.init();

				db.setSource(db.source);

				// pokud nemam soupis rubrik, tak aktualizuji kanaly a kategorie
				if(!db.hasRubrics()) {

					db.updateChannels();
					db.updateCategories();
					db.updateRubrics();
					db.storeRubrics(db.getRubrics());
				}

				// jsou v DB minimalne 10 pocitadel pro rubriky?
				Database.DateRange dr = new Database.DateRange(1);

				// Fewer than 10 stored counters for the range is treated as stale data and
				// triggers a download.
				if(db.getRubricCounters(dr, false).size() < 10) {

					// spojuji se se serverem
					db.downloadRubricCounters(dr, false);
				}

				db.refresh(false, this);

				final List<Channel> channels = db.getChannels(false);				
				dr = new Database.DateRange(0);
				dr.from = new Date();
				// The window covers the next 12 hours from now.
				dr.to = new Date(dr.from.getTime() + BitmapUtils.hoursToMillis(12));
				progs = db.getProgrammes(dr, channels, settings.getSelectedIds(this));

				// nejsou aktualni udaje o emisich?
				if(progs.size() < 10) {

					db.downloadProgrammes(null, BitmapUtils.getChannelIds(channels), null, channels);
					progs = db.getProgrammes(dr, channels, settings.getSelectedIds(this));
				}

				// jsou vsechny potrebne kanalove obrazky v DB?
				for(final Channel ch: channels) {

					final String url = AppClass.fixUrl(ch.logo);

					if(db.getImageId(url) <= 0) {

						try {
							final URL u = new URL(url); 
							final InputStream is = u.openStream();
							// Logos are read in 2000-byte chunks; a failed download is skipped and
							// retried on the next run.
							final byte[] buff = BitmapUtils.readStream(is, 2000);

							if(buff != null && buff.length > 0) {

								db.storeImage(url, buff, null);
							}

						} catch(final Throwable ignored) {

						}
					}
				}
			}

		} catch(Exception ex) {}
		
		// The helper is closed even when the work above failed.
		if(helper != null) {

			try {
				helper.close();

			} catch(final Exception ignored) {

			}
		}

		try {

			// dam vedet widgetum, ze se zmenila data (vzdy, aby se zhasnul busy-indikator)
			PendingIntent ip;
			Intent broadcast = new Intent("WIDGET_REFRESH_UI");
			broadcast.putExtra("er", true);

			if(progs != null && progs.size() > 0) {

				final String[] ids = new String[progs.size()];
				int ix = 0;

				for(final Emise em: progs) {

					ids[ix++] = em.emissionId;
				}

				broadcast.putExtra("ed", ids);
			}

			ip = PendingIntent.getBroadcast(this, 500, broadcast, PendingIntent.FLAG_ONE_SHOT);
			ip.send();

		} catch(CanceledException ignored) {

		}
	}
}
