/*
 * Runs a LoadCallback on a BackgroundTask thread. After an optional delay it posts onPreExecute to
 * the UI thread, calls doInBackground on the worker and hides the work indicator if one is shown.
 * Then, when the callback asks for it, it posts onComplete(null) or onSuccess on success, or
 * onComplete with the error. Cancellation is checked between steps and again inside each posted
 * runnable.
 */
package cz.galrirex.telemagazyn;

final class RequestTask extends AppClass.BackgroundTask{
	final LoadCallback cb;
	final BaseActivity activity;

	RequestTask(int nID, LoadCallback cb, BaseActivity activity){
		super(nID);
		this.cb=cb;
		this.activity=activity;
	}

	@Override
	public void doWork() {
		if(cancelled) return;

		if(cb.getDelay()>0){
			try{Thread.sleep(cb.getDelay());}catch(InterruptedException e){}
		}
		if (cancelled)return;

		if(cb.hasPreExecute()){
			// Posted, not awaited, so onPreExecute may still be pending when doInBackground
			// starts.
			activity.runOnUiThread(new Runnable(){
				public void run() {
					try{
						cb.onPreExecute();
					}catch(Throwable t){
					}
				}
			});
		}
		try{
			cb.doInBackground();

			if(cb.showsWorkIndicator())
				activity.setWorkIndicatorVisible(false);

			if (cancelled)return;

			if (cb.hasPostExecute()) {
				activity.runOnUiThread(new Runnable(){
					public void run() {
						try{
							if(cancelled) return;

							if(cb.usesCompletion())
								cb.onComplete(null);
							else{
								cb.onSuccess();
							}
						}catch(Throwable t){
						}
					}
				});
			}
		}
		catch(final Throwable e){
			if(cb.showsWorkIndicator())
				activity.setWorkIndicatorVisible(false);

			if (cancelled)return;
				
			if (cb.hasErrorHandler()) {
				activity.runOnUiThread(new Runnable(){
					public void run() {
						try{
							if(cancelled) return;

							cb.onComplete(e);
						}catch(Throwable t){
						}
					}
				});
			}
		}

	}
	@Override
	public void onFinished(){
		try{
			cb.onTaskFinished();
		}catch(Exception e){}
	}
}
