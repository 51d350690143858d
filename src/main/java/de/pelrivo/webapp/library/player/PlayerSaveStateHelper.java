/*
 * Tracks playback progress of a stream in the local Cloudant document store by binding to the
 * ExoPlayerService, reading position and duration, and writing them to the document named by the
 * "id" entry of playInfo. A caller starts tracking with updatePlayerStateForThisStream or
 * startPlayerStateUpdate. Both set the shared context, store file and playInfo, then post
 * updateRunnable. Each pass binds when needed, saves, unbinds and reschedules itself until
 * playback ends, goes idle or a stop is requested. The singleton's fields carry this state between
 * calls, so context must be set before the runnable first runs; deleteExpiredPlayInfoStates
 * separately removes progress documents whose timeout has passed.
 */
package de.pelrivo.webapp.library.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.cloudant.sync.documentstore.ConflictException;
import com.cloudant.sync.documentstore.DocumentNotFoundException;
import com.cloudant.sync.documentstore.DocumentRevision;
import com.cloudant.sync.documentstore.DocumentStoreException;
import com.cloudant.sync.query.QueryResult;
import com.pelrivo.media.library.service.ExoPlayerService;

import de.pelrivo.webapp.library.datasources.LocalDocumentStore;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import static com.google.android.exoplayer2.Player.STATE_ENDED;
import static com.google.android.exoplayer2.Player.STATE_IDLE;

public class PlayerSaveStateHelper {

    private static PlayerSaveStateHelper instance;
    private boolean serviceBound = false;
    /**
     * True between a bindService request and its callback, so unbindPlayerService can still
     * release a connection that has not connected yet.
     */
    private boolean serviceBinding = false;
    private ExoPlayerService playerService = null;
    /**
     * A Handler built without a Looper argument uses the looper of the thread that first creates
     * the singleton, so updateRunnable always runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Must hold an "id" entry naming the target document. updatePlayerStateForThisStream stores
     * the caller's map by reference, so the caller's map receives the ts, pos, length and complete
     * entries.
     */
    private Map<String, Object> playInfo = new HashMap<>();
    private LocalDocumentStore documentStore = null;
    /**
     * True from the start of tracking until the loop ends or a stop is handled;
     * forceUpdateCurrentPlayInfoNow and stopPlayerStateUpdate do nothing while it is false.
     */
    private boolean updateRunning = false;
    private File storeFile = null;
    private Context context = null;
    /**
     * Set when a stop arrives while unbound, so the next pass saves once more and then ends the
     * loop.
     */
    private boolean stopRequested = false;
    /**
     * Item whose progress is written once to its own progress document on the next save.
     */
    private String recentPlayedMediaItemId = null;

    private PlayerSaveStateHelper() {

    }

    public static PlayerSaveStateHelper getInstance() {
        if (instance == null) {
            instance = new PlayerSaveStateHelper();
        }
        return instance;
    }

    /**
     * The cast only works for a binder from the same process. Posting 50 ms after connecting means
     * each successful bind triggers one save pass.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ExoPlayerService.LocalBinder binder = (ExoPlayerService.LocalBinder) iBinder;
            playerService = binder.getService();
            serviceBound = true;
            serviceBinding = false;
            // Stop any already running runnable
            handler.removeCallbacks(updateRunnable);
            // Post to handler
            handler.postDelayed(updateRunnable, 50);
            // Set status var
            updateRunning = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
            serviceBinding = false;
            playerService = null;
        }
    };

    /**
     * Each pass ends unbound, so the loop alternates like this: a run finds no service and binds,
     * onServiceConnected reposts it 50 ms later, that run saves (which unbinds) and reposts after
     * 59 s, and the next run binds again.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            if (playInfo.size() <= 0) return;
            if (!serviceBound || playerService == null) {
                bindPlayerService(context.getApplicationContext());
                return;
            }
            updateRunning = true;

            int playBackState = playerService.getPlaybackState();
            boolean isLiveStream = playerService.isLiveStream();
            saveLatestPlayInfo();
            // After the save, the ended and idle states or a pending stop end the loop. Clearing
            // playInfo makes any later run return at the size check until a new stream is set.
            if ( playBackState == STATE_ENDED || playBackState == STATE_IDLE || stopRequested ) {
                handler.removeCallbacks(updateRunnable);
                updateRunning = false;
                stopRequested = false;
                playInfo.clear();
            } else {
                // On-demand streams are saved every 59 s, live streams every 180 s.
                if (!isLiveStream) handler.postDelayed(updateRunnable, 59000);
                else handler.postDelayed(updateRunnable, 180000);
            }

        }
    };

    private void bindPlayerService(Context context) {
        if (serviceBound) return;
        // BIND_AUTO_CREATE starts the service if it is not running.
        context.bindService(new Intent(context, ExoPlayerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        serviceBinding = true;
    }

    private boolean isServiceBound() {
        return serviceBound;
    }

    /**
     * onServiceDisconnected is not called for an explicit unbind, so the fields are reset here;
     * the flags keep unbindService from running when no bind request is outstanding.
     */
    private void unbindPlayerService(Context context) {
        if (serviceBound || serviceBinding) {
            context.unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
            playerService = null;
        }
    }


    /**
     * Opens its own store from the app's store file when none is passed in.
     */
    public static void deleteExpiredPlayInfoStates(Context applicationContext, LocalDocumentStore localDocumentStore) {
        Map<String, Object> query = new HashMap<>();
        query.put( "typ", "player.state.progress.info");
        if (localDocumentStore == null) {
            File storeFile = Utils.getCloudantStoreFile(applicationContext);
            localDocumentStore = new LocalDocumentStore(Constants.LOCAL_DATA_STORE_NAME, storeFile);
        }
        try {
            QueryResult result = localDocumentStore.getDocumentStore().query().find(query);
            if (result != null && result.size() > 0) {
                for (DocumentRevision revision: result) {
                    Map<String, Object> data = revision.getBody().asMap();
                    // JSON numbers come back as Double. Documents without a timeout, or with other
                    // value types, are kept. Example: ts 1000 and timeout 600 with now 1700 gives
                    // 700 > 600, so the document is deleted; with now 1600 it is kept.
                    if (data.containsKey("timeout") && data.get("ts") instanceof Double && data.get("timeout") instanceof Double) {
                        // The casts truncate any fractional seconds.
                        int ts = (int) ((double) ((Double) data.get("ts")));
                        int timeout = (int) ((double) ((Double) data.get("timeout")));
                        if (Utils.getUnixTimestamp() - ts > timeout) {
                            try {
                                // A failed delete is only logged and the loop goes on; any other
                                // exception ends the whole scan.
                                localDocumentStore.getDocumentStore().database().delete(revision);
                            } catch (ConflictException e) {
                                e.printStackTrace();
                            } catch (DocumentNotFoundException e) {
                                e.printStackTrace();
                            } catch (DocumentStoreException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void saveLatestPlayInfo() {
        // Returns only when the service is both unbound and null.
        if (!isServiceBound() && playerService == null) return;
        long duration = -1L;
        long position = -1L;
        playInfo.put("ts", Utils.getUnixTimestamp());
        boolean isPlaying = playerService.isPlaying();
        // While playing, the values come live from the player; when paused, they come from the
        // stored MediaInfos. If those are null, both stay at -1.
        if (isPlaying) {
            position = playerService.getCurrentPosition();
            duration = playerService.getDuration();
        } else {
            ExoPlayerService.MediaInfos infos = playerService.getCurrentMediaInfos();
            if (infos != null) {
                position   = infos.getPlayProgressPosition();
                duration   = infos.getTrackDuration();
            }
        }
        // Marks the item complete within one second of its end. Example: duration 300000 and
        // position 299500 give 500 ≤ 1000, so complete is 1; the -1 defaults give 0.
        if (duration > 0 && position > 0 && ((duration - position) <= 1000L)) playInfo.put("complete", 1);
        else playInfo.put("complete", 0);
        // Milliseconds become fractional seconds, so a -1 default is stored as -0.001.
        playInfo.put("pos", ((position / 1000.0)));
        playInfo.put("length", (duration / 1000.0));
        String id = (String) playInfo.get("id");
        // The id is passed as the document id instead of being written into the body, while
        // playInfo keeps it for the next pass.
        Map<String, Object> updateData = new HashMap<>(playInfo);
        updateData.remove("id");
        String JSONString = JSONUtils.mapToJSON(updateData);
        // Uses the storeFile set by the last start call.
        documentStore = new LocalDocumentStore(Constants.LOCAL_DATA_STORE_NAME, storeFile);
        documentStore.insertData(JSONString, id);
        saveRecentPlayedMediaProgress(documentStore, playerService);
        // Unbinding after every save is why the runnable has to bind again on its next pass.
        unbindPlayerService(context.getApplicationContext());
        // Stop any already running runnable
        handler.removeCallbacks(updateRunnable);
        documentStore = null;
    }

    /**
     * Writes a separate progress document keyed by the MD5 of the stream url, and only when the
     * item's play bundle sets rememberLastPos.
     */
    private void saveRecentPlayedMediaProgress(LocalDocumentStore documentStore, ExoPlayerService playerService) {
        if (StringUtils.isEmpty(recentPlayedMediaItemId)) return;
        ExoPlayerService.MediaInfos mediaInfos = playerService.getMediaInfos(recentPlayedMediaItemId);
        // recentPlayedMediaItemId is used once and cleared before the checks, so a lookup that
        // finds nothing is not retried.
        recentPlayedMediaItemId = null;
        if (mediaInfos != null && mediaInfos.getPlayBundle() != null) {
            Bundle bundle =  mediaInfos.getPlayBundle();
            if (!bundle.getBoolean("rememberLastPos", false)) return;
            String url = bundle.getString("url", null);
            if (StringUtils.isEmpty(url)) return;
            String id = Utils.convertUrlToMD5(url);
            Map<String, Object> data = Utils.bundleToMap(bundle);
            data.put("typ", "player.state.progress.info");
            data.put("ts", Utils.getUnixTimestamp() - 1);
            long position   = mediaInfos.getPlayProgressPosition();
            long duration   = mediaInfos.getTrackDuration();
            if (duration > 0 && position > 0 && ((duration - position) <= 1000L)) {
                data.put("complete", 1);
            } else {
                data.put("complete", 0);
            }
            data.put("pos", ((position / 1000.0)));
            data.put("length", (duration / 1000.0));
            // rememberTimeout is renamed to timeout, the field deleteExpiredPlayInfoStates checks;
            // without it the document is never removed by expiry.
            data.remove("rememberLastPos");
            if (data.containsKey("rememberTimeout")) {
                data.put("timeout", data.get("rememberTimeout"));
                data.remove("rememberTimeout");
            }
            documentStore.insertData(JSONUtils.mapToJSON(data), id);
        }
    }

    /**
     * Returns a shallow copy, so callers cannot replace entries of the tracked map.
     */
    public Map<String, Object> getCurrentPlayInfo() {
        return new HashMap<>(playInfo);
    }

    public boolean isPlayerStateUpdateRunning() {
        return updateRunning;
    }

    /**
     * Only updates a document that already exists; a missing id writes nothing, and neither
     * playInfo nor the loop is touched.
     */
    public void updatePlayerStateWithoutServiceConnection(Context context, String id, double position, double length) {
        this.context = context;
        storeFile = Utils.getCloudantStoreFile(context);
        documentStore = new LocalDocumentStore(Constants.LOCAL_DATA_STORE_NAME, storeFile);
        Map<String, Object> data = documentStore.getDoc(id);
        if (data != null && !data.isEmpty()) {
            data.put("ts", Utils.getUnixTimestamp());
            data.put("pos", position);
            data.put("length", length);
            documentStore.insertData(JSONUtils.mapToJSON(data), id);
            documentStore = null;
        }
    }

    /**
     * Resumes tracking from the stored document; an empty or unknown id does nothing.
     */
    public void startPlayerStateUpdate(Context context, String id) {
        if (StringUtils.isEmpty(id)) return;
        this.context = context;
        storeFile = Utils.getCloudantStoreFile(context);
        documentStore = new LocalDocumentStore(Constants.LOCAL_DATA_STORE_NAME, storeFile);
        Map<String, Object> data = documentStore.getDoc(id);
        documentStore = null;
        // Tracking resumes with the stored document as playInfo and no recentPlayedMediaItemId.
        if (data != null && data.size() > 0) updatePlayerStateForThisStream(context, data, null);
    }

    /**
     * Runs a save pass at once instead of waiting out the delay, but only while tracking is
     * active.
     */
    public void forceUpdateCurrentPlayInfoNow(Context context) {
        this.context = context;
        if (!updateRunning) return;
        // Stop any already running runnable
        handler.removeCallbacks(updateRunnable);
        // Post to handler
        handler.post(updateRunnable);
    }

    /**
     * When bound, saves once right away and clears playInfo. Otherwise it binds and flags the
     * stop, so the pass that follows the connection saves and ends the loop.
     */
    public void stopPlayerStateUpdate(Context context) {
        if (!updateRunning) return;
        if (serviceBound && playerService != null) {
            if (!isServiceBound()) return;
            updateRunning = false;
            saveLatestPlayInfo();
            playInfo.clear();
        } else {
            bindPlayerService(context.getApplicationContext());
            stopRequested = true;
        }
    }

    /**
     * The posted runnable runs later on the handler's looper, so when this is called on that
     * thread, the assignments below are in place before the first pass.
     */
    public void updatePlayerStateForThisStream(Context context, Map<String, Object> playInfo, String recentPlayedMediaItemId) {
        this.context = context;
        storeFile = Utils.getCloudantStoreFile(context);
        this.playInfo = playInfo;
        // Stop any already running runnable
        handler.removeCallbacks(updateRunnable);
        // Post to handler
        handler.post(updateRunnable);
        // Set update running to true
        updateRunning = true;
        stopRequested = false;
        this.recentPlayedMediaItemId = recentPlayedMediaItemId;
    }
}
