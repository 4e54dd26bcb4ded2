package pl.belnozo.mobience.sdk.communication;

import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import pl.belnozo.mobience.sdk.utils.ConnectionHelper;
import pl.belnozo.mobience.sdk.utils.Logger;

/**
 * POSTs a JSON node to a path of the SDK's server in the background and tells its listener the
 * answer's body, or why it failed.
 */
public abstract class ClientManagerTask extends AsyncTask<Void, Void, String> {

    private static final String LOG_TAG = "ClientManagerTask";

    private final String mPath;
    private final JSONObject mNode;
    /**
     * Set in doInBackground and read in onPostExecute, which runs on the main thread after it.
     */
    private boolean mSucceeded;
    private IHTTPClientTaskListener mListener;

    protected ClientManagerTask(String path, JSONObject node) {
        mPath = path;
        mNode = node;
    }

    public void setTaskListener(IHTTPClientTaskListener listener) {
        mListener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        HttpURLConnection conn = null;
        try {
            conn = ConnectionHelper.open(mPath);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(mNode.toString().getBytes("UTF-8"));
            out.close();
            int code = conn.getResponseCode();
            // Only a 2xx status counts as success, and the body then becomes the result.
            if (code >= 200 && code < 300) {
                mSucceeded = true;
                return ConnectionHelper.readBody(conn);
            }
            // Every 5xx status folds into "ERROR_500": 503 gives "ERROR_500", while 404 gives
            // "ERROR_404".
            return code >= 500 ? "ERROR_500" : "ERROR_" + code;
        } catch (SocketTimeoutException e) {
            return "TIME OUT";
        } catch (IOException e) {
            Logger.warnException(LOG_TAG, "Request to " + mPath + " failed", e);
            return "ERROR";
        } finally {
            // conn is null when open() threw.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // Without a listener the result is dropped.
        if (mListener == null) {
            return;
        }
        if (mSucceeded) {
            mListener.onHttpTaskSuccess(result, this);
        } else {
            mListener.onHttpTaskFailed(result, this);
        }
    }
}
