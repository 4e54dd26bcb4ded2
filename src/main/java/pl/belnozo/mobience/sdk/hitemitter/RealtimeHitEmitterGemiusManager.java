/*
 * Queues encoded hit payloads and delivers them over HTTP from one background thread, keeping the
 * pending queue encrypted in SharedPreferences so it can be reloaded later. encodeAndSendHits
 * builds one JSON request from a batch of hits. sendEncodedHit compresses, encrypts and splits it
 * into chunks, and enqueueHit adds each chunk to the static queue and starts the emitter thread.
 * The emitter peeks at the head and sends it with sendHit, removing it only after a 2xx answer and
 * otherwise waiting before it tries again. Queue, thread and flag state is static and shared under
 * lock; the constructor creates the wake and Wi-Fi locks that startTracking acquires, and
 * getInstance sets the preferences that persistence reads and writes.
 */
package pl.belnozo.mobience.sdk.hitemitter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.belnozo.mobience.sdk.AppContext;
import pl.belnozo.mobience.sdk.utils.ByteEncoder;
import pl.belnozo.mobience.sdk.utils.ErrorLogger;
import pl.belnozo.mobience.sdk.utils.JsonEncoder;
import pl.belnozo.mobience.sdk.utils.Logger;
import pl.belnozo.mobience.sdk.utils.SdkSettings;
import pl.belnozo.mobience.sdk.utils.SdkUtils;

public final class RealtimeHitEmitterGemiusManager {

 private static final String TAG = "RealtimeHitEmitterGemiusManager";
 /**
  * Longest encoded payload, in characters, that one queued hit carries; longer payloads are split
  * across several hits.
  */
 private static final int CHUNK_SIZE = 2000;
 static SharedPreferences preferences;
 private static String unsentTrackingListKey = "pref_unsent_tracking_list_realtime_gemius";
 private static Object lock = new Object();
 private static Queue<TrackHitEvent> trackingQueue = new LinkedList<TrackHitEvent>();
 private static Thread emitterThread;
 static boolean threadRunning = false;
 /**
  * Pause after a failed send: set to 60 on failure and reset to 5 after a success, an expiry or an
  * eviction.
  */
 static int retryDelaySeconds = 5;
 /**
  * Read by the emitter before each send; when false the emitter stops instead of waiting.
  */
 static boolean networkAvailable;
 /**
  * Cleared at the start of each loop pass; once set by requestRetry, it ends the per-second wait
  * early.
  */
 private static boolean retryRequested = false;
 private static boolean stopRequested=false;
 /**
  * Cap on queued events; once it is reached, the oldest events are dropped to make room for new
  * ones.
  */
 private static int maxQueueSize = 10000;
 
 /**
  * Seven days, in seconds (604800); older events are discarded unsent by getNextUpdate.
  */
 private static int maxEventAgeSeconds = 60 * 60 * 24 * 7;
 static BroadcastReceiver retryReceiver;
 static PowerManager.WakeLock wakeLock;
 static WifiManager.WifiLock wifiLock;
 SentHitsListener listener;
 static RealtimeHitEmitterGemiusManager instance;

 
 /**
  * Runs on a new thread: it drains the caller's set under lockObject, so that set is emptied even
  * if encoding later fails. The listener gets every drained hit, including any skipped for null
  * data, once the JSON is built and before anything is queued.
  */
 public final void encodeAndSendHits(final Set<Hit> hits, final String[] urls, final Object lockObject) {
	  Logger.info(TAG,"Realtime Gemius addListHitToQueue ");
	
	  final Set<Hit> hitsToSend = new HashSet<Hit>();
	  new Thread(new Runnable() {
		  String contentStr = null;
	   public void run() {
	    synchronized (lockObject) {
	     hitsToSend.addAll(hits);
	     hits.clear();
	    }
	    
	    try {
	     JSONObject request = new JSONObject();
	     
	    SdkUtils.putDeviceInfo(request);
	     SdkUtils.putAppInfo(request);
	     SdkUtils.putSdkInfo(request);
	     SdkUtils.putUserInfo(request);
	     request.put("deviceTs", System.currentTimeMillis());
	     JSONArray hitsArray = new JSONArray();
	     Hit hit;
	     for (Iterator<Hit> iterator = hitsToSend.iterator(); iterator.hasNext();) {
	      hit = iterator.next();
	      JSONObject hitJson = new JSONObject();
	      hitJson.put("ts", hit.mHitTimestamp.first);
	      // The second element of the timestamp pair only adds a locTs flag; a false value leaves
	      // the key out.
	      if (hit.mHitTimestamp.second)
	       hitJson.put("locTs", true);
	      Object hitData = JsonEncoder.encode(hit.mData);
	      if (hitData != null) {
	       hitJson.put(hit.mDataCollectorName, hitData);
	       hitsArray.put(hitJson);
	      } else
	       Logger.warning(TAG, "EX jsonEncode object data == null");
	     }
	     request.put("hits", hitsArray);
	     try {
	      contentStr = request.toString();
	     } catch (Throwable ee) {
	      Logger.error(TAG, "Exception " + ee.toString());
	     }
	     if (listener != null)
	      listener.onHitsSent(hitsToSend);
	    
	    } catch (JSONException e) {
	     ErrorLogger.logException(TAG, "EX RealtimeHitEmitterGemiusService request encoding JSONException", e);
	    }

	    // The same content is encoded, encrypted and queued separately for each entry in urls.
	    if ((contentStr != null) && (contentStr.length() > 0))
	     for (String url : urls)
	      sendEncodedHit(contentStr, url);
	    else
	     Logger.error(TAG, "content null or length < 0");
	   }
	  }).start();
	 }
 
 /**
  * The first call does the setup: it creates the locks in the constructor, opens the preferences,
  * registers the connectivity receiver and, if a realtime config is set, reloads the persisted
  * queue and starts the emitter. Later calls only return the instance.
  */
 public static RealtimeHitEmitterGemiusManager getInstance() {
	  synchronized (lock) {
	   if (instance == null) {
		   instance = new RealtimeHitEmitterGemiusManager();
		   preferences = AppContext.getAppContext().getSharedPreferences("HitEmitterRealtimeGemiusServiceStorage", Context.MODE_PRIVATE);
		   networkAvailable = ErrorLogger.isNetworkAvailable();
		   retryReceiver = new ConnectivityReceiver();
		   IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		   AppContext.getAppContext().registerReceiver(retryReceiver, filter);
	    Queue<TrackHitEvent> unsentTrackingList = null;
	    if (!TextUtils.isEmpty(HitCollectorManager.getInstance().realtimeGemiusConfig))
	     unsentTrackingList = loadUnsentTrackingList();
	    if (unsentTrackingList != null) {
	     trackingQueue = unsentTrackingList;
	     if (!threadRunning)
	      startTracking();
	    }
	   }
	  }
	  return instance;
	 }
 /**
  * Reverses saveUnsentTrackingList: decodes, decrypts and deserializes the stored string. It
  * returns null when nothing is stored, when reading fails, or when a null queue was written.
  */
 private static Queue<TrackHitEvent> loadUnsentTrackingList() {
	 RetrySerializable unSentTrackingList = null;
	  String unSentListStr = preferences.getString(unsentTrackingListKey, "");
	  if (unSentListStr.length() == 0) {
		  Logger.debug(TAG, "getUnSentTrackingList NULL");
	   return null;
	  }
	  try {
	   byte[] decoded = ByteEncoder.decode(unSentListStr);
	   ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(SdkUtils.decrypt(decoded)));
	   unSentTrackingList = (RetrySerializable) ois.readObject();
	   ois.close();
	  } catch (ClassNotFoundException e) {
	   e.printStackTrace();
	   unSentTrackingList = null;
	  } catch (IOException e) {
	   e.printStackTrace();
	   unSentTrackingList = null;
	  }

	  if (unSentTrackingList != null) {
		  Logger.debug(TAG, "getUnSentTrackingList != NULL");
	   return unSentTrackingList.retryTrackingEvents;
	  }
	  Logger.debug(TAG, "getUnSentTrackingList NULL");
	  return null;
	 }
 
 /**
  * Starts an emitter only when none is running, so there is at most one sender. The wake lock
  * times out after 60 seconds; the Wi-Fi lock is taken only while on Wi-Fi. The crash handler
  * clears the flag and calls startTracking again, so a failed thread is replaced.
  */
 static void startTracking() {
	 Logger.debug(TAG, "startTracking ");
	  synchronized (lock) {
	   if (!threadRunning) {
	    threadRunning = true;
	    emitterThread = createEmitterThread();
	    emitterThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
	     public void uncaughtException(Thread thread, Throwable ex) {
	    	 Logger.warning(TAG, "uncaughtException (Gemius emitter thread) " + ex.toString());
	      threadRunning = false;
	      emitterThread = null;
			wifiLock.release();
			wakeLock.release();
			startTracking();
	     }
	    });
	    Logger.debug(TAG, "thread start");
	    wakeLock.acquire(60000L);

	    if (SdkUtils.isWifiConnected())
	     wifiLock.acquire();
	    emitterThread.start();
	   }
	  }
	 }

 private static boolean hasMoreUpdates() {
	  synchronized (lock) {
	   boolean result = !trackingQueue.isEmpty();
	   Logger.debug(TAG, "hasMoreUpdates  " + result);
	   return result;
	  }
	 }
 /**
  * Discards expired events from the head and persists the queue after each removal. Returns the
  * first live event without removing it, so it stays queued until it has been sent.
  */
 private static TrackHitEvent getNextUpdate() {
	  synchronized (lock) {
		  Logger.debug(TAG, "getNextUpdate begin");
	   while (!trackingQueue.isEmpty()) {
	    TrackHitEvent nextEvent = trackingQueue.peek();
	    if (System.currentTimeMillis() > (nextEvent.createdTime + 1000 * maxEventAgeSeconds)) {
	    	Logger.debug(TAG, " time out! created: " + nextEvent.createdTime + " ; now: " + System.currentTimeMillis());
	     trackingQueue.poll();
	     retryDelaySeconds = 5;
	     persistUnsentTracking();
	    } else {
	    	Logger.debug(TAG, "getNextUpdate end");
	     return nextEvent;
	    }
	   }
	   Logger.debug(TAG, "getNextUpdate end");
	   return null;
	  }
	 }
 
 /**
  * Each pass sends the head event. Only a 2xx response removes it; a failure keeps it at the head
  * and waits before the next try. A missing network sets stopRequested, which ends the loop and
  * stops the end block from starting another thread.
  */
 private static Thread createEmitterThread() {

	  return new Thread(new Runnable() {
	   public void run() {
		   stopRequested=false;
		   Logger.debug(TAG, "threadManagement  #");
	    while (hasMoreUpdates()&&!stopRequested) {
	    	Logger.debug(TAG, "####   BEGIN   ####");
	     retryRequested = false;
	     if (networkAvailable) {
	      TrackHitEvent retryEvent = getNextUpdate();
	      if (retryEvent != null) {
	       HitData hit = retryEvent.hit;
	       boolean isSent = sendHit(hit.url, hit.extra, hit.isUseGzip, hit.segInfo);
	        if (isSent) {
	        	Logger.debug(TAG, "SentSuccess ");
	         retryDelaySeconds = 5;

	         synchronized (lock) {
	          try {
	           // The head is removed only after the send, so the remove call handles an empty
	           // queue by catching NoSuchElementException.
	           trackingQueue.remove();
	          } catch (NoSuchElementException exception) {
	              Logger.debug(TAG, "removeFirstEventFromQueue exception " + exception.toString());
	          }
	         }

	         persistUnsentTracking();
	        }
	        else {
	            retryDelaySeconds = 60;
	            Logger.debug(TAG, "Debug delay time " + retryDelaySeconds);
	          }
	        if ((!stopRequested) && (!isSent))
	        	 {
	            // An interrupt from flushPendingHits, or any other exception during the wait, is
	            // caught here, so the remaining wait is skipped and the loop goes on.
	            try {
	            	Logger.debug(TAG, "Delay  " + retryDelaySeconds * 1000);
		              Thread.sleep(retryDelaySeconds * 1000);
		              for (int i = 0; i < retryDelaySeconds; i++) {
		               Thread.sleep(1000L);
		               if (retryRequested)
		                break;
		              }
	             } catch (Exception ex) {
	                 Logger.debug(TAG, "exception in sleep , timeSleep " + retryDelaySeconds);
	             }
	           }
	       } else {
	        Logger.debug(TAG, "getNextUpdate NULL ");
	       }
	      } else {
	       stopRequested = true;
	       Logger.debug(TAG, "no connect");
	      }
	     }

	    // These run only after the loop ends, under the queue's lock, so the next thread starts
	    // only after this one has cleared its flag and released its locks; a hit enqueued after
	    // the loop's last check gets that thread here.
	    synchronized (lock) {
	    threadRunning = false;
		emitterThread = null;
		wifiLock.release();
		wakeLock.release();
		if (!stopRequested && hasMoreUpdates())
		 startTracking();
	    }
	   }
	  }
	    	  , "HitGemiusThread");
	 }
	
 /**
  * Writes a serialized null when the queue is empty, so loadUnsentTrackingList returns null and no
  * stale queue comes back.
  */
 private static void persistUnsentTracking() {
	  synchronized (lock) {
	   if (trackingQueue.size() > 0) {
	    RetrySerializable toPersist = new RetrySerializable(trackingQueue);
	    saveUnsentTrackingList(toPersist);
	   } else {
	    saveUnsentTrackingList(null);
	   }
	  }
	 }
 /**
  * Only sets the flag; the emitter checks it after each second of its wait, so the retry starts
  * within about a second.
  */
 public static void requestRetry() {
	  retryRequested = true;
	  Logger.info("Realtime Gemius retry send hit");
	 }

 /**
  * Takes the network state from the system after a connectivity change.
  */
 public static void handleConnectivityChange() {
	  networkAvailable = ErrorLogger.isNetworkAvailable();
 }

 /**
  * Sends the queued hits now: a sender waiting to retry is woken, a stopped one is started.
  */
 public static void flushPendingHits() {
	  // Makes sure the locks, preferences and queue exist before the thread state is checked.
	  getInstance();
	  requestRetry();
	  synchronized (lock) {
	   if (threadRunning && emitterThread != null)
	    emitterThread.interrupt();
	   else if (networkAvailable && !trackingQueue.isEmpty())
	    startTracking();
	  }
 }
 
 /**
  * Wraps the queue so that it is serialized as one object; the loader reads it back through this
  * type.
  */
 public static class RetrySerializable implements Serializable {
	  private static final long serialVersionUID = 1L;
	  public Queue<TrackHitEvent> retryTrackingEvents;

	  public RetrySerializable(Queue<TrackHitEvent> retryTrackingEvents) {
	   this.retryTrackingEvents = retryTrackingEvents;
	  }
	 }
 /**
  * One queued request: a target URL, the encoded payload chunk sent as extra, whether that payload
  * is compressed, and the segment label, or null when the payload was not split.
  */
 public static class HitData implements Serializable {
	  private static final long serialVersionUID = 1L;
	  public String url;
	  public String extra;
	  public boolean isUseGzip;
	  public String segInfo;

	  public HitData(String url, String extra, boolean useGzip, String segInfo) {
	   this.url = url;
	   this.extra = extra;
	   this.isUseGzip = useGzip;
	   this.segInfo = segInfo;
	  }
	 }
 
 /**
  * createdTime is set at construction, so a reloaded event keeps its original age for the expiry
  * check.
  */
 public static class TrackHitEvent implements Serializable {
	  private static final long serialVersionUID = 1L;
	  public HitData hit;
	  public long createdTime;

	  TrackHitEvent(HitData hit) {
	   this.hit = hit;
	   this.createdTime = System.currentTimeMillis();
	  }
	 }
 
 public interface SentHitsListener {
	  public void onHitsSent(Set<Hit> hits);
	 }
 
 /**
  * Adds the event at the tail. When the queue is full, it drops events from the head until the
  * size is one below the cap, then appends, which keeps the size at 10000. The queue is persisted
  * only if invokeSave is set, and an emitter is started if none is running.
  */
 private static void enqueueHit(HitData hit, boolean invokeSave) {
   synchronized (lock) {
	   
    TrackHitEvent event = new TrackHitEvent(hit);
    Logger.debug(TAG, "requestTrack sThreadRunning " + threadRunning);
    synchronized (lock) {
     if (!trackingQueue.contains(event)) {
      if (trackingQueue.size() < maxQueueSize)
       trackingQueue.add(event);
      else {
       while ((!trackingQueue.isEmpty()) && (trackingQueue.size() >= maxQueueSize)) {
        trackingQueue.poll();
       }
       retryDelaySeconds = 5;
       trackingQueue.add(event);
      }
      if (invokeSave) {
       persistUnsentTracking();
      }
     }
     Logger.debug(TAG, "Added track event:" + trackingQueue.size());

     if (null != emitterThread) {
    	 Logger.debug(TAG, "thread != NULL, state: " +emitterThread.getState());
     } else {
    	 Logger.debug(TAG, "thread NULL");
     }
     if (!threadRunning) {
      startTracking();
     }

    }

   }
  }
 
 /**
  * Both locks are made non-reference-counted, so one release undoes any number of acquires.
  */
 public RealtimeHitEmitterGemiusManager() {
  PowerManager pm = (PowerManager) AppContext.getAppContext().getSystemService("power");
  wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RealtimeHitEmitterGemiusManager");
  wakeLock.setReferenceCounted(false);
  WifiManager wm = (WifiManager) AppContext.getAppContext().getSystemService("wifi");
  wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "RealtimeHitEmitterGemiusManager");
  wifiLock.setReferenceCounted(false);
 }
 
 /**
  * Serializes, encrypts and encodes the queue into one preferences string. Failures are only
  * logged, so the stored copy can lag behind the in-memory queue.
  */
 private static void saveUnsentTrackingList(RetrySerializable unSentTrackingList) {
	  try {
	   ByteArrayOutputStream baos = new ByteArrayOutputStream();
	   ObjectOutputStream oos = new ObjectOutputStream(baos);
	   oos.writeObject(unSentTrackingList);

	   SharedPreferences.Editor editor = preferences.edit();
	   editor.putString(unsentTrackingListKey, ByteEncoder.encode(SdkUtils.encrypt(baos.toByteArray())));
	   oos.close();
	   SdkUtils.commitEditor(editor);
	  } catch (Exception e) {
	   Logger.warning(TAG, "saveUnSentTrackingList " + e.toString());
	  }
	 }
 
 
 /**
  * Adds extra, arg ("3" when compressed, "1" when not) and, if present, sarg to the query, so the
  * URL must already contain a query string. Returns true only for a 2xx response; any other
  * response or any thrown error returns false.
  */
 static boolean sendHit(String url,String extra, boolean isUseGzip,String segInfo) {
	 Logger.info(TAG,"Realtime Gemius send hit ");
	  HttpURLConnection conn = null;
	  // sending HTTP request
	  String argVal= isUseGzip? "3" : "1";
	  if (segInfo != null)
	   url = url + "&extra=" + extra+ "&arg=" + argVal + "&sarg=" + segInfo;
	  else
	   url = url + "&extra=" + extra + "&arg=" + argVal;
	  

	  try {
	   conn = (HttpURLConnection) new URL(url).openConnection();
	   conn.setRequestMethod("GET");
	   conn.setRequestProperty("Content-Type", isUseGzip ? "application/x-aes-cbc" : "application/json");
	   conn.setRequestProperty("User-Agent", SdkSettings.getUserAgent());
	   if (isUseGzip)
	    conn.setRequestProperty("Content-Encoding", "gzip");
	   conn.setConnectTimeout(60000);
	   conn.connect();
	   if ((conn.getResponseCode() < 200) || (conn.getResponseCode() >= 300)) {
	    Logger.debug(TAG, "request failed: response code: " + conn.getResponseCode());
	    return false;
	   }
	   Logger.debug(TAG, "RealtimeHitEmitterGemiusService request has been sent successfully (response code:" + conn.getResponseCode() + ")");
	   return true;
	  } catch (Throwable t) {
	   ErrorLogger.logException(TAG, "EX sendMobileTrackingHit - HTTP request exception", t);
	  } finally {
	   if (conn != null)
	    conn.disconnect();
	  }
	  return false;
	 }
	
 
 
 /**
  * Uses the gzip form only if it is smaller than the raw bytes, so a short payload goes
  * uncompressed with isGzip false. If compression fails, the raw bytes are sent; if encryption
  * fails, nothing is queued.
  */
 static void sendEncodedHit(String contentStr, String url) {
  byte[] content = contentStr.getBytes();
  boolean isGzip = false;
  try {
   ByteArrayOutputStream baos = new ByteArrayOutputStream(content.length);
   GZIPOutputStream gz = new GZIPOutputStream(baos);
   gz.write(content);
   gz.close();
   if (baos.size() < content.length) {
    isGzip = true;
    content = baos.toByteArray();
   }
   baos.close();
  } catch (Exception e) {
   ErrorLogger.logException(TAG, "EX RealtimeHitEmitterGemiusService request compressing exception", e);
  }

  String outputStr;
  try {
   outputStr= ByteEncoder.encodeForUrl(SdkUtils.encrypt(content));
  } catch (Exception e) {
   ErrorLogger.logException(TAG, "EX RealtimeHitEmitterGemiusService request encrypting exception", e);
   return;
  }
    if(outputStr!=null){
    	Logger.debug(TAG,"sendHttp Gemuis outputStr != null");
    	
    	// A payload of 4500 characters gives numChunks 2 with a remainder of 500, so 3 chunks:
    	// 0–2000 labeled 1-3_hash, 2000–4000 labeled 2-3_hash, and the last 500 labeled 3-3_hash.
    	// The shared hash lets the receiver group the parts.
    	if(outputStr.length() > CHUNK_SIZE){
    		 String contentHash = SdkUtils.hash(outputStr);
    		    int numChunks = outputStr.length() / CHUNK_SIZE;
    		    int residuum = outputStr.length() % CHUNK_SIZE;
    		    if (residuum > 0)
    		      numChunks++;
    		    String[] chunksArr = new String[numChunks];
    		    String[] segArr = new String[numChunks];
    		    // The loop skips the last slot when there is a remainder, because that chunk is
    		    // shorter and is filled in below.
    		    for (int r = 0; r < numChunks - (residuum > 0 ? 1 : 0); r++) {
    		    	 chunksArr[r] = outputStr.substring(CHUNK_SIZE * r, CHUNK_SIZE * r + CHUNK_SIZE);
    		    	 segArr[r] = (r + 1) + "-" + numChunks + "_" + contentHash;
    		    }
    		    
    		    if (residuum > 0) {
    		    	chunksArr[(numChunks - 1)] = outputStr.substring(CHUNK_SIZE * (numChunks - 1));
    		    	segArr[(numChunks - 1)] = numChunks + "-" + numChunks + "_" + contentHash;
    		    }
    		    
    		     boolean invokeSave = false;
    		     for (int i = 0; i < chunksArr.length; i++) {
    		    	 // Only the last chunk persists the queue, so a long payload costs one disk
    		    	 // write instead of one per chunk. HitData takes the url, and the chunk as its
    		    	 // extra, matching how sendHit builds the query string.
    		    	 invokeSave = i == chunksArr.length - 1;// if last hit put "true"
    		    	enqueueHit(new HitData(url, chunksArr[i], isGzip, segArr[i]), invokeSave);
    		     }
    		     
    	}else {
    		// A payload of at most 2000 characters goes out as one hit with no segment label and
    		// is persisted at once.
    		enqueueHit(new HitData(url, outputStr, isGzip, null), true);
    	}
    	
    }else{
    	Logger.debug(TAG,"sendHttp Gemuis outputStr null");
    }

 }
}
