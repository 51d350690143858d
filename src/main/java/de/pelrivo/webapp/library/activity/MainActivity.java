/*
 * Runs the app's main screen: a local WebView whose html, css, js, images and fonts are served
 * from synced document stores through interceptRequest, plus an in-app browser overlay, an
 * onboarding pager, a splash animation and a camera fragment. Commands from the page arrive as
 * Handler messages registered with WebBridgeManager: PlayerMessageCallback runs audio, cast,
 * playlist and sleep-timer actions, and GeneralMessageCallback runs browser, share, dialog,
 * download and media actions. startFileSync begins a full sync and checkSyncState, called by the
 * store observers, ends it; syncRunnable then keeps syncing periodically. Lifecycle methods
 * register and unregister receivers and listeners in pairs, pause the WebViews after a delay, and
 * route permission and activity results back to the request held in the pending fields.
 */
package de.pelrivo.webapp.library.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.splashscreen.SplashScreen;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieDrawable;
import com.cloudant.sync.documentstore.Attachment;
import com.cloudant.sync.replication.Replicator;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.kbeanie.multipicker.api.Picker;
import com.kbeanie.multipicker.api.callbacks.AudioPickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenAudio;
import com.pelrivo.breakingpush.BreakingPush;
import com.pelrivo.breakingpush.ConfigurationManager;
import com.pelrivo.breakingpush.NotificationEvent;
import com.pelrivo.breakingpush.NotificationType;
import com.pelrivo.breakingpush.libraryconfiguration.PushConfigurationUpdateListener;
import com.pelrivo.breakingpush.smartnotification.listeners.KonsolePushListener;
import com.pelrivo.media.library.service.ExoPlayerService;
import com.pelrivo.media.library.service.MediaItemEvents;
import com.yalantis.ucrop.UCrop;

import de.pelrivo.chromecast.KonsoleCast;
import de.pelrivo.chromecast.listeners.KonsoleCastListener;
import de.pelrivo.chromecast.model.DiscoveredDevice;
import de.pelrivo.chromecast.model.KonsoleCastDevice;
import de.pelrivo.chromecast.model.KonsoleCastMedia;
import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.databinding.ActivityMainBinding;
import de.pelrivo.webapp.library.datasources.DocumentStoreManager;
import de.pelrivo.webapp.library.datasources.SyncDocumentStore;
import de.pelrivo.webapp.library.fragments.CameraFragment;
import de.pelrivo.webapp.library.interfaces.tracking.INFOnlineModuleInterface;
import de.pelrivo.webapp.library.interfaces.tracking.UserCentricsInterface;
import de.pelrivo.webapp.library.media.MediaManager;
import de.pelrivo.webapp.library.media.callbacks.MediaPickImageCallback;
import de.pelrivo.webapp.library.media.callbacks.MediaPickImageCameraXCallback;
import de.pelrivo.webapp.library.media.callbacks.MediaPickMediaCallback;
import de.pelrivo.webapp.library.media.callbacks.MediaPickVideoCallback;
import de.pelrivo.webapp.library.media.callbacks.MediaRecordVideoCallback;
import de.pelrivo.webapp.library.media.callbacks.MediaTakeImageCameraXCallback;
import de.pelrivo.webapp.library.media.callbacks.MediaUploadListener;
import de.pelrivo.webapp.library.media.helper.AudioRecordListener;
import de.pelrivo.webapp.library.media.upload.helper.UploadRequest;
import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.player.PlayerSaveStateHelper;
import de.pelrivo.webapp.library.sync.SyncManager;
import de.pelrivo.webapp.library.timer.TimerManager;
import de.pelrivo.webapp.library.utils.AccessibilityUtils;
import de.pelrivo.webapp.library.utils.AppBridgeOnClickListener;
import de.pelrivo.webapp.library.utils.BatteryHelper;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.CropImageUtil;
import de.pelrivo.webapp.library.utils.DialogHelper;
import de.pelrivo.webapp.library.utils.DownloadInfoContainer;
import de.pelrivo.webapp.library.utils.DownloadProgressTask;
import de.pelrivo.webapp.library.utils.FileUtils;
import de.pelrivo.webapp.library.utils.KonsoleDialogManager;
import de.pelrivo.webapp.library.utils.NetworkConnectionHelper;
import de.pelrivo.webapp.library.utils.PermissionHelper;
import de.pelrivo.webapp.library.utils.PlaylistMediaItem;
import de.pelrivo.webapp.library.utils.ResourceHelper;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.utils.ShareHelper;
import de.pelrivo.webapp.library.utils.SystemSettingsObserver;
import de.pelrivo.webapp.library.utils.TwoFingerDoubleTapDetector;
import de.pelrivo.webapp.library.utils.UIUtils;
import de.pelrivo.webapp.library.utils.UnsupportedBuildFlavorException;
import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.views.onboarding.OnBoardingBackgroundImage;
import de.pelrivo.webapp.library.views.onboarding.OnBoardingPage;
import de.pelrivo.webapp.library.views.webview.InAppWebViewClient;
import de.pelrivo.webapp.library.web.appbrowser.AppBrowserJSInterface;
import de.pelrivo.webapp.library.web.appbrowser.UsercentricsJSInterface;
import de.pelrivo.webapp.library.web.jscalls.JavaScriptDispatcher;
import de.pelrivo.webapp.library.web.jscalls.PlayerState;
import de.pelrivo.webapp.library.web.webbridge.WebBridgeManager;
import de.pelrivo.webapp.library.web.webbridge.commands.SubCommandInterface;
import de.pelrivo.webapp.library.web.webbridge.commands.SystemCommands;
import de.pelrivo.webapp.library.web.webbridge.handler.GeneralHandler;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;
import de.pelrivo.webapp.library.web.webview.AjaxWebViewClient;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import static com.google.android.exoplayer2.Player.STATE_BUFFERING;
import static com.google.android.exoplayer2.Player.STATE_READY;

/**
 * Receives networkAvailable and networkUnavailable because onResume adds this activity to
 * NetworkConnectionHelper's listeners; onPause removes it again.
 */
public class MainActivity extends AppCompatActivity implements NetworkConnectionHelper.NetworkStateReceiverListener {
    private final static String TAG = MainActivity.class.getSimpleName();
    /**
     * View binding inflated in onCreate and set to null in onDestroy; every method that reaches
     * views through it must run between those two calls.
     */
    ActivityMainBinding binding;
    /**
     * Set by webViewPauseRunnable once both WebViews are really paused and cleared at the end of
     * onResume; while it is set, interceptRequest returns null and reads nothing from the stores.
     * Being an AtomicBoolean, its reads and writes are atomic across threads.
     */
    private AtomicBoolean webViewPaused = new AtomicBoolean(false);
    /**
     * Single slot for a request bundle waiting on a runtime permission prompt;
     * onRequestPermissionsResult passes it back to the method that stored it. A second deferred
     * request before the answer overwrites the first.
     */
    private Bundle pendingBundle;
    /**
     * Image chosen or cropped in the camera flow; finishCameraCapture hands it to the take or pick
     * callback and then clears it.
     */
    private Uri pendingImageUri = null;
    /**
     * URL loaded into the local WebView after audios are chosen; audioPickerCallback does nothing
     * while it is empty and clears it after loading.
     */
    private String pendingAudioUrl;
    private boolean navigationEnabled = true;
    /**
     * File store whose state LiveData is observed during a sync; set by startFileSync and read by
     * removeSyncObservers.
     */
    private SyncDocumentStore fileDataStore;
    /**
     * True when the file store name saved on the last start differs from
     * Constants.DATA_FILES_STORE_NAME; forces a full sync even after a finished first sync, and is
     * cleared when checkSyncState sees the sync complete.
     */
    private boolean fileStoreChanged;
    /**
     * Image store observed during a sync, paired with fileDataStore.
     */
    private SyncDocumentStore imageDataStore;
    /**
     * Same rule as fileStoreChanged, compared against Constants.IMAGES_STORE_NAME.
     */
    private boolean imageStoreChanged;
    private ImageView syncScreenView;
    private ProgressBar syncProgressBar;
    private ConstraintLayout rootLayout;
    /**
     * Main-thread handler carrying only syncRunnable; onStop drops all its callbacks and messages.
     */
    private Handler syncHandler;
    /**
     * Main-looper handler used only to post and cancel webViewPauseRunnable.
     */
    private Handler backgroundHandler;
    /**
     * Main-looper handler whose messages PlayerMessageCallback handles; the WebBridge, the cast
     * listener and the position and sleep-timer loops post to it.
     */
    private Handler playerHandler;
    /**
     * Handler for non-player bridge commands, handled by GeneralMessageCallback; also passed to
     * DocumentStoreManager.init and used as a Context source in getDownloadedFileUri.
     */
    private GeneralHandler generalHandler;
    /**
     * Records whether onStart bound the player service so onStop unbinds only once; the
     * full-screen video action clears it after unbinding itself.
     */
    private boolean playerBound = false;
    /**
     * True from startFileSync until checkSyncState reaches an end state or onStop runs; stops
     * networkAvailable and onResume from starting a second sync on top of a running one.
     */
    private boolean syncInProgress = false;
    /**
     * Asks onResume to reload the local WebView; set when a reload arrives while paused or when
     * the WebViews had to be paused at once because the page was not ready.
     */
    private boolean reloadOnResume = false;
    /**
     * True between onPause and the end of onResume; webViewPauseRunnable and reloadLocalWebView
     * read it to decide whether to act now or later.
     */
    private boolean activityPaused = false;
    /**
     * Share request waiting for the write permission; retried by onRequestPermissionsResult.
     */
    private ShareHelper.ShareData pendingShareData;
    /**
     * Download waiting for the permission answer with request code 20001;
     * onRequestPermissionsResult enqueues it and clears the field.
     */
    private DownloadInfoContainer pendingDownloadInfo;
    /**
     * Both callbacks are created together for one camera request with the same JavaScript callback
     * name; finishCameraCapture prefers this one and nulls whichever it used.
     */
    private MediaTakeImageCameraXCallback takeImageCallback;
    private MediaPickImageCameraXCallback pickImageCallback;
    /**
     * URL the in-app browser was opened with; the share button shares it, and it is not updated
     * when the user navigates inside the browser.
     */
    private String appBrowserUrl;
    /**
     * Observer on system settings, created in onResume and unregistered and dropped in onPause.
     */
    private SystemSettingsObserver settingsObserver = null;
    /**
     * Follows the showClose flag of the last openAppBrowser; when false, the back key does nothing
     * while the in-app browser is visible.
     */
    private boolean appBrowserCloseEnabled = true;
    /**
     * Set when audio playback is paused for recording or for playing a recording; whichever resume
     * path runs first resumes the stream and clears it.
     */
    private boolean resumePlayerAfterRecording;
    /**
     * Filled in onCreate with the app's external and internal files directories; interceptRequest
     * leaves missing images whose URL contains one of these paths to the WebView.
     */
    private String[] allowedFilePaths = new String[]{};
    // Kept here: the upload service holds its delegates only weakly
    private UploadRequest uploadRequest;
    /**
     * Pauses the WebViews some time after the activity was paused
     */
    private final Runnable webViewPauseRunnable = new Runnable() {
        @Override
        public void run() {
            // A WebView that has not loaded any URL yet is left running.
            if (StringUtils.isNotEmpty(binding.localWebview.getUrl())) {
                // The runnable may fire after onResume has cleared activityPaused, and then the
                // WebViews must stay running.
                if (!activityPaused) {
                    return;
                }
                // The activity is still paused, so the WebViews get paused too
                webViewPaused.set(true);
                // onPause and pauseTimers are both undone by onResume, but only because
                // webViewPaused is set just before; pauseTimers acts on every WebView in the
                // process, not just this one.
                binding.localWebview.onPause();
                binding.localWebview.pauseTimers();
                binding.appBrowser.webAltWebview.onPause();
                binding.appBrowser.webAltWebview.pauseTimers();
            }
        }
    };
    /**
     * Callback for Player state changes (playing, pausing, stopping, ...)
     */
    private ExoPlayerService.ExoPlayerListener exoPlayerListener = new ExoPlayerService.ExoPlayerListener() {
        @Override
        public void onAudioTrackCreated(AudioTrack track) {
        }

        @Override
        public void onStreamStart() {
        }

        @Override
        public void onMetaDataUpdate(String title, String artist) {
        }

        @Override
        public void onStreamStop() {
        }

        @Override
        public void onStreamBuffering() {

        }

        @Override
        public void onStreamPause() {

        }

        @Override
        public void onStreamError(Exception ex) {

        }

        @Override
        public void onStreamComplete() {

        }

        @Override
        public void onMediaItemTransition(MediaItem item, ExoPlayerService.MediaInfos mediaInfos) {
            // Only media item transitions are forwarded, with the listener itself as the source;
            // the other callbacks here have empty bodies.
            MediaItemEvents.dispatchMediaItemEvent(this, item, mediaInfos);
        }
    };
    private AudioPickerCallback audioPickerCallback = new AudioPickerCallback() {
        @Override
        public void onAudiosChosen(List<ChosenAudio> list) {
            // Without a pending URL a chosen audio has nothing to trigger.
            if (StringUtils.isEmpty(pendingAudioUrl)) {
                return;
            }
            // Posted to the WebView so loadUrl runs on the UI thread; the URL is cleared after it
            // has been used.
            binding.localWebview.post(new Runnable() {
                @Override
                public void run() {
                    binding.localWebview.loadUrl(pendingAudioUrl);
                    pendingAudioUrl = null;
                }
            });
        }

        @Override
        public void onError(String s) {

        }
    };
    private KonsolePushListener pushListener = new KonsolePushListener() {
        @Override
        public void onNotificationEvent(NotificationType ref, String action, NotificationEvent event, String data, String payload) {
            // Only CREATED events reach the page, with the raw payload and false as second
            // argument; handleLaunchIntent passes true for a notification the user tapped.
            if (event == NotificationEvent.CREATED) {
                JavaScriptDispatcher.getInstance().dispatchNotificationMessage(payload, false);
            }
        }
    };

    private PushConfigurationUpdateListener pushConfigListener = configs -> {
        // Forwards only the push key of a changed configuration, wrapped in a one-entry map; null,
        // empty or other-key updates are dropped.
        if (configs != null && configs.size() > 0) {
            if (configs.keySet().contains(ConfigurationManager.getConfigurationKeyPushKey())) {
                JavaScriptDispatcher.getInstance().dispatchOnConfigChangedMessage(
                        Collections.singletonMap(ConfigurationManager.getConfigurationKeyPushKey(),
                                configs.get(ConfigurationManager.getConfigurationKeyPushKey())));
            }
        }
    };
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // Registered in onResume for power-save and, from API 24, background-data restriction
            // changes, and unregistered in onPause; each broadcast sends the full energy and
            // data-saving status to the page.
            Map<String, Object> status = BatteryHelper.getEnergyAndDataSavingsStatus(context.getApplicationContext());
            JavaScriptDispatcher.getInstance().dispatchBatteryAndSaverStatusChangedMessage(status);
        }
    };
    private final BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // The extra defaults to -1 when the broadcast carries no download id.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            Map<String, Object> downloadStatusQuery = new HashMap<>();
            downloadStatusQuery.put("typ", "local_downloads");
            downloadStatusQuery.put("downloadManagerId", downloadId);
            // Looks up the stored local_downloads record with this DownloadManager id; only the
            // first match is updated.
            Map<String, Object> queryResult = DocumentStoreManager.getLocalDataStore().queryData(downloadStatusQuery);
            if (queryResult != null && queryResult.size() > 0) {
                List<Map<String, Object>> queryData =
                        (List<Map<String, Object>>) queryResult.get("data");
                if (queryData != null && queryData.size() > 0) {
                    Map<String, Object> downloadMap = queryData.get(0);
                    // The completion broadcast does not say whether the download succeeded, so the
                    // status is read back; any other result, including -1 for an unknown id, is
                    // stored as STATUS_FAILED with status -1.
                    int completedDownloadStatus = getDownloadStatus(context, downloadId);
                    if (completedDownloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                        downloadMap.put("downloadStatus",
                                DownloadManager.STATUS_SUCCESSFUL);
                        downloadMap.put("status", 1);
                    } else {
                        downloadMap.put("downloadStatus",
                                DownloadManager.STATUS_FAILED);
                        downloadMap.put("status", -1);
                    }
                    // The record is written back under its own document id.
                    DocumentStoreManager.getLocalDataStore().insertData(JSONUtils.mapToJSON(downloadMap),
                            (String) downloadMap.get("id"));
                }
            }
        }
    };
    /**
     * Retries the sync periodically
     */
    private final Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every 32 seconds (30000 + 2000 ms) until removed; checkSyncState,
            // networkAvailable and onResume remove it and restart it with a first delay of 30 or 3
            // seconds.
            DocumentStoreManager.syncNow();
            syncHandler.postDelayed(syncRunnable, 30000 + 2000L);
        }
    };
    /**
     * Shows or hides the close button for the selected onboarding page
     */
    private final ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // A position without a configured page returns null, and the close button then keeps
            // its current visibility.
            OnBoardingPage page = Application.getResourceHelper().getOnBoardingPageAt(position);

            if (page == null) {
                return;
            }

            if (page.showCloseButton()) {
                binding.onboarding.articleGalleryCloseButton.setVisibility(View.VISIBLE);
            } else {
                binding.onboarding.articleGalleryCloseButton.setVisibility(View.GONE);
            }
        }
    };
    private final View.OnClickListener closeOnboardingListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Shared by the close button, the close text and every page the adapter builds;
            // removing the page listener here means the next showOnboarding, which adds it again,
            // leaves only one registered.
            binding.onboarding.onboardingPager.removeOnPageChangeListener(onPageChangeListener);
            binding.onboarding.getRoot().setVisibility(View.GONE);
        }
    };
    /**
     * Detector to detect two finger double tap for play / stop of player
     */
    TwoFingerDoubleTapDetector twoFingerDetector = new TwoFingerDoubleTapDetector() {
        @Override
        public void onTwoFingerDoubleTap() {
            // Acts only while the player service is bound and the local WebView is shown, so the
            // gesture does nothing over the camera view, which hides the WebView.
            if (Player.getInstance().isServiceBound() && binding.localWebview.getVisibility() == View.VISIBLE) {
                if (Player.getInstance().isPlaying()) {
                    Player.getInstance().stopStream();
                } else {
                    Player.getInstance().resumeStream(MainActivity.this);
                }
            }
        }
    };
    /**
     * Listener to get callbacks if the KonsoleCast state has changed. (player has information for the app/webapp)
     */
    private final KonsoleCastListener castListener = new KonsoleCastListener() {
        @Override
        public void onCastDeviceConnected(KonsoleCastDevice konsoleCastDevice) {
            // The page is told first; a running local stream is then moved to the cast device by
            // re-sending its play bundle.
            JavaScriptDispatcher.getInstance().dispatchDeviceConnectedMessage(konsoleCastDevice);

            if (Player.getInstance().isPlaying()) {
                Bundle playBundle = Player.getInstance().getCurrentBundleData();

                if (playBundle != null) {
                    // On-demand media resumes 500 ms before the local position, e.g. 62,000 ms
                    // local becomes pos 61,500; a live stream keeps the bundle's own position.
                    if (!Player.getInstance().isLiveStream()) {
                        long position = Player.getInstance().getCurrentPosition() - 500L;
                        playBundle.putLong("pos", position);
                    }
                    // Local playback is paused before the play request is queued, and
                    // PlayerMessageCallback then sends the media to the connected device.
                    Player.getInstance().pauseStream();

                    // sendMessageAtFrontOfQueue places this PLAY ahead of other queued player
                    // commands.
                    Message handlerMsg = Message.obtain(playerHandler);
                    handlerMsg.what = Constants.ACTION_PLAYER_PLAY;
                    handlerMsg.setData(playBundle);
                    playerHandler.sendMessageAtFrontOfQueue(handlerMsg);
                }

            }
        }

        @Override
        public void onCastDeviceDisconnecting(KonsoleCastDevice konsoleCastDevice) {
        }

        @Override
        public void onCastDeviceDisconnected(KonsoleCastDevice konsoleCastDevice, long lastPosition) {
            // The page is told of the disconnect before any local resume.
            JavaScriptDispatcher.getInstance().dispatchDeviceDisconnectedMessage(konsoleCastDevice);

            Bundle playBundle = Player.getInstance().getCurrentBundleData();

            if (playBundle != null) {
                // Only bundles marked isCastPlay, which ACTION_PLAYER_PLAY sets while a cast
                // device is connected, are handed back to the local player.
                if (!playBundle.getBoolean("isCastPlay", false)) {
                    // this player request was not made from the CAST
                    // don't handle it here.
                    return;
                }

                // we had a former connection that has been interrupted -> resume it.
                if (lastPosition > 0) {
                    // The last cast position is rewound by 500 ms, e.g. 120,000 becomes 119,500;
                    // with no position the bundle's own pos stays.
                    long position = lastPosition - 500L;
                    playBundle.putLong("pos", position);
                }
                // startNow false prepares the local player at that position without starting
                // playback.
                playBundle.putBoolean("startNow", false);

                Message handlerMsg = Message.obtain(playerHandler);
                handlerMsg.what = Constants.ACTION_PLAYER_PLAY;
                handlerMsg.setData(playBundle);
                playerHandler.sendMessageAtFrontOfQueue(handlerMsg);
            }
        }

        @Override
        public void availableCastDevices(List<DiscoveredDevice> list) {
            JavaScriptDispatcher.getInstance().dispatchCastDevicesAvailableMessage(list);
        }

        @Override
        public void onCastDeviceConnecting(KonsoleCastDevice konsoleCastDevice) {
        }

        @Override
        public void onCastDeviceConnectionError(KonsoleCastDevice konsoleCastDevice) {
        }

        @Override
        public void onPlayerStateChanged(int state, int previousState, long duration, long position) {
            // Both ints are used as PlayerState ordinals, so the cast library's state numbers must
            // match the enum's declaration order; a value outside it throws
            // ArrayIndexOutOfBoundsException.
            PlayerState previous = PlayerState.values()[previousState];
            PlayerState current = PlayerState.values()[state];
            JavaScriptDispatcher.getInstance().dispatchPlayerStateChangeFunction(current,
                    previous, duration, position, 0L, 0L, "", false, false);
        }

        @Override
        public void onStreamProgressUpdate(long currentPosition, long duration) {
            // Progress without a known duration is not forwarded.
            if (duration > 0) {

                JavaScriptDispatcher.getInstance().dispatchPlayerPositionFunction(currentPosition, duration, false, false);
            }
        }
    };

    private void openImageGalleryFromBundle(Bundle data) {

        // With the read permission already granted the gallery opens at once; otherwise the bundle
        // waits in pendingBundle and onRequestPermissionsResult calls this method again after the
        // grant.
        if (PermissionHelper.getInstance().askAndRequestPermission(this,
                MediaManager.REQUEST_CODE_SELECT_IMAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // A missing or empty callback ends the request silently, since no page function could
            // receive the picked image.
            if (!data.containsKey("callback") || !StringUtils.isNotEmpty(data.getString("callback"))) {
                return;
            }

            String callback = data.getString("callback");
            MediaManager.getInstance().openImageGallery(MainActivity.this, new MediaPickImageCallback(MainActivity.this, callback));
        } else {
            pendingBundle = data;
        }
    }

    /**
     * Same permission-then-callback flow as openImageGalleryFromBundle, for mixed media.
     */
    private void openMediaGalleryFromBundle(Bundle data) {
        if (PermissionHelper.getInstance().askAndRequestPermission(this,
                            MediaManager.REQUEST_CODE_SELECT_MEDIA, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            if (!data.containsKey("callback") || !StringUtils.isNotEmpty(data.getString("callback"))) {
                return;
            }

            String callback = data.getString("callback");
            MediaManager.getInstance().openMediaGallery(MainActivity.this, new MediaPickMediaCallback(MainActivity.this, callback));
        } else {
            pendingBundle = data;
        }
    }

    /**
     * Same permission-then-callback flow as openImageGalleryFromBundle, for videos.
     */
    private void openVideoGalleryFromBundle(Bundle data) {
        if (PermissionHelper.getInstance().askAndRequestPermission(this,
                MediaManager.REQUEST_CODE_SELECT_VIDEO, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            if (!data.containsKey("callback") || !StringUtils.isNotEmpty(data.getString("callback"))) {
                return;
            }

            String callback = data.getString("callback");
            MediaManager.getInstance().openVideoGallery(MainActivity.this, new MediaPickVideoCallback(MainActivity.this, callback));
        } else {
            pendingBundle = data;
        }
    }

    private void openUrlExternally(Bundle data) {
        if (data.containsKey("url")) {
            String url = data.getString("url");
            if (StringUtils.isNotEmpty(url)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                // Starts the intent when some activity resolves it, or for any http or https URL
                // even if none resolved; an ActivityNotFoundException is swallowed and other
                // schemes with no handler are ignored.
                if (intent.resolveActivity(getPackageManager()) != null
                        || StringUtils.startsWith(url, "http://")
                        || StringUtils.startsWith(url, "https://")) {
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        // no activity can handle the url
                    }
                }
            }
        }
    }

    /**
     * Cache and history are cleared at once, but the reload itself waits for onResume while the
     * activity is paused.
     */
    private void reloadLocalWebView() {
        binding.localWebview.clearCache(true);
        binding.localWebview.clearHistory();
        if (activityPaused) {
            // The reload will happen onResume
            reloadOnResume = true;
        } else {
            binding.localWebview.reload();
        }
    }

    /**
     * A missing title or path is sent to the page-view tracker as an empty string.
     */
    private void trackPageView(Bundle data) {
        String title = data.containsKey("title") ? data.getString("title") : "";
        String path = data.containsKey("path") ? data.getString("path") : "";
        Application.getInstance().getMatomoTracker().matomoPageView(this, title, path);
    }

    /**
     * Ends the camera flow for both success and cancel: removes the camera fragment if present,
     * shows the local WebView again and delivers pendingImageUri when one is set; with no URI
     * neither callback is called and both stay set.
     */
    private void finishCameraCapture() {
        setResult(RESULT_CANCELED, new Intent());

        if (getSupportFragmentManager().findFragmentById(R.id.camera_fragment) != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .remove(getSupportFragmentManager().findFragmentById(R.id.camera_fragment))
                    .commit();
        }
        binding.localWebview.setVisibility(View.VISIBLE);
        // takeImageCallback wins when both are set, e.g. after onActivityResult nulls it for a
        // gallery pick, the pick callback receives the cropped image.
        if (pendingImageUri != null) {
            if (takeImageCallback != null) {
                takeImageCallback.imageChosen(pendingImageUri);
                takeImageCallback = null;
            } else if (pickImageCallback != null) {
                pickImageCallback.imageChosen(pendingImageUri);
                pickImageCallback = null;
            }
            pendingImageUri = null;
        }
    }

    private void onImageCaptured(Uri uri) {
        pendingImageUri = uri;
        finishCameraCapture();
    }

    /**
     * Shares at once when write permission is granted, otherwise stores the data;
     * onRequestPermissionsResult retries through shareDataWithStorageAccess, which follows the
     * same path.
     */
    private void shareDataOrRequestPermission(ShareHelper.ShareData shareData) {

        if (PermissionHelper.getInstance().askAndRequestPermission(MainActivity.this,
                SystemCommands.REQUEST_WRITE_PERMISSION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ShareHelper.shareIt(MainActivity.this, shareData);
        } else {
            pendingShareData = shareData;
        }

    }

    /**
     * Used for bitmap and image shares; its body matches shareDataOrRequestPermission.
     */
    private void shareDataWithStorageAccess(ShareHelper.ShareData shareData) {
        if (PermissionHelper.getInstance().askAndRequestPermission(MainActivity.this,
                SystemCommands.REQUEST_WRITE_PERMISSION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ShareHelper.shareIt(MainActivity.this, shareData);
        } else {
            pendingShareData = shareData;
        }
    }

    /**
     * Configures the in-app browser overlay from the bundle flags, installs a fresh WebViewClient
     * and JavaScript interfaces, then loads the url with the optional custom headers and user
     * agent.
     */
    private void openAppBrowser(Bundle data) {
        // Hide WebView Background from a11y services
        binding.localWebview.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        // showNavi shows both back and forward; their listeners are set once in
        // configureAppBrowserWebView.
        if (data.getBoolean("showNavi")) {
            binding.appBrowser.webAltBack.setVisibility(View.VISIBLE);
            binding.appBrowser.webAltForward.setVisibility(View.VISIBLE);
        } else {
            binding.appBrowser.webAltBack.setVisibility(View.GONE);
            binding.appBrowser.webAltForward.setVisibility(View.GONE);
        }

        if (data.getBoolean("showRefresh")) {
            binding.appBrowser.webAltRefresh.setVisibility(View.VISIBLE);
            binding.appBrowser.webAltRefresh.setSelected(true);
            // The refresh listener is set here because the navigation-bar rule below may clear it
            // with setOnClickListener(null) on another opening.
            binding.appBrowser.webAltRefresh.setOnClickListener(view -> reloadAppBrowserFromView(view));
        } else {
            binding.appBrowser.webAltRefresh.setVisibility(View.GONE);
        }

        // The launch button appears only with showHome and an openLinksExtern key present,
        // whatever that key's value; it reloads the url from this bundle.
        if (data.getBoolean("showHome") && data.containsKey("openLinksExtern")) {
            binding.appBrowser.webAltLaunch.setVisibility(View.VISIBLE);
            binding.appBrowser.webAltLaunch.setOnClickListener(view -> loadAppBrowserUrlFromView(data, view));
        } else {
            binding.appBrowser.webAltLaunch.setVisibility(View.GONE);
        }

        if (data.getBoolean("showShare")) {
            binding.appBrowser.webAltShare.setVisibility(View.VISIBLE);
        } else {
            binding.appBrowser.webAltShare.setVisibility(View.GONE);
        }

        // showClose also decides whether the back key may close the browser, through
        // appBrowserCloseEnabled.
        if (data.getBoolean("showClose")) {
            binding.appBrowser.webAltClose.setVisibility(View.VISIBLE);
            AccessibilityUtils.requestFocus(binding.appBrowser.webAltClose);
            appBrowserCloseEnabled = true;
        } else {
            binding.appBrowser.webAltClose.setVisibility(View.GONE);
            appBrowserCloseEnabled = false;
        }

        // With neither refresh nor home, the bar is hidden unless showNavi is set; then refresh is
        // shown as an inactive placeholder with no listener, e.g. showNavi true with the other two
        // false gives back, forward and a disabled refresh.
        if (!data.getBoolean("showRefresh") && !data.getBoolean("showHome")) {
            if (!data.getBoolean("showNavi")) {
                binding.appBrowser.webAltNavBg.setVisibility(View.GONE);
            } else {
                binding.appBrowser.webAltNavBg.setVisibility(View.VISIBLE);
                binding.appBrowser.webAltRefresh.setVisibility(View.VISIBLE);
                binding.appBrowser.webAltRefresh.setOnClickListener(null);
                binding.appBrowser.webAltRefresh.setSelected(false);
                binding.appBrowser.webAltLaunch.setVisibility(View.GONE);
            }
        } else {
            binding.appBrowser.webAltNavBg.setVisibility(View.VISIBLE);
        }

        if (data.containsKey("title")) {
            binding.appBrowser.webAltHeaderText.setText(data.getString("title"));
        } else {
            binding.appBrowser.webAltHeaderText.setText(R.string.default_app_browser_title);
        }

        // A missing urlChangedCallback becomes an empty string; openLinksExtern is passed to the
        // client only when the key exists.
        String urlChangedCallback = data.getString("urlChangedCallback", "");
        InAppWebViewClient urlChangedClient = new InAppWebViewClient();
        if (data.containsKey("openLinksExtern")) {
            urlChangedClient.setOpenLinksExtern(data.getBoolean("openLinksExtern"));
        }
        urlChangedClient.setUrlChangedCallback(urlChangedCallback);
        urlChangedClient.setProgressBar(binding.appBrowser.webAltProgress);
        urlChangedClient.setHeader(binding.appBrowser.webAltHeaderText);

        // The client receives the real title, or the default resource title, to show later.
        if (data.containsKey("title")) {
            urlChangedClient.setAppBrowserTitle(data.getString("title"));
        } else {
            urlChangedClient.setAppBrowserTitle(getString(R.string.default_app_browser_title));
        }
        // The header set above is replaced at once by a loading text until the client updates it.
        binding.appBrowser.webAltHeaderText.setText("Seite wird geladen");

        binding.appBrowser.webAltWebview.setWebViewClient(urlChangedClient);

        // The interface is removed first so a page opened without callbacks does not keep the
        // previous opening's interface.
        binding.appBrowser.webAltWebview.removeJavascriptInterface("KonsoleWebview");
        if (data.containsKey("callback") || data.containsKey("appBrowserClosedCallback")) {
            String callback = data.getString("callback");
            String appBrowserClosedCallback = data.getString("appBrowserClosedCallback");

            binding.appBrowser.webAltWebview.addJavascriptInterface(new AppBrowserJSInterface(this, callback, appBrowserClosedCallback), "KonsoleWebview");
            List<String> callbacks = new ArrayList<>();
            callbacks.add(callback);
            callbacks.add(appBrowserClosedCallback);
            // The callback names are stored as the view's tag; closeAppBrowserClick reads them
            // back, and either entry may be null when only one key was given.
            binding.appBrowser.webAltWebview.setTag(callbacks);
        } else {
            binding.appBrowser.webAltWebview.setTag(new ArrayList<String>());
        }

        // The consent interface is likewise removed before being added again only when the
        // application implements UserCentricsInterface.
        binding.appBrowser.webAltWebview.removeJavascriptInterface("ucMobileSdk");
        if (Application.getInstance() instanceof UserCentricsInterface) {
            binding.appBrowser.webAltWebview.addJavascriptInterface(new UsercentricsJSInterface((UserCentricsInterface) Application.getInstance()), "ucMobileSdk");
        }

        // Custom headers come from the customHeader sub-bundle and go only with this first
        // loadUrl; later navigation inside the browser does not carry them.
        Map<String, String> headerMap = new HashMap<>();

        if(data.containsKey("customHeader")) {
            Bundle customHeaders =  data.getBundle("customHeader");
            Map<String, String> headers = Utils.convertBundleToMap(customHeaders);
            headerMap.putAll(headers);
        }

        binding.appBrowser.getRoot().setVisibility(View.VISIBLE);
        appBrowserUrl = data.getString("url");
        final String useragent = data.getString("useragent");
        // A custom user agent stays in the WebView settings for later openings, since nothing here
        // resets it.
        if (StringUtils.isNotEmpty(useragent)) {
            binding.appBrowser.webAltWebview.getSettings().setUserAgentString(useragent);
        }
        // Cache and history are cleared before loading, and history once more after the load has
        // started, so back navigation cannot reach pages of an earlier opening.
        binding.appBrowser.webAltWebview.clearCache(true);
        binding.appBrowser.webAltWebview.clearHistory();
        binding.appBrowser.webAltWebview.loadUrl(data.getString("url"), headerMap);
        binding.appBrowser.webAltProgress.setVisibility(View.VISIBLE);
        binding.appBrowser.webAltWebview.post(new Runnable() {
            @Override
            public void run() {
                binding.appBrowser.webAltWebview.clearHistory();
            }
        });

    }

    private void showNativeDialog(Bundle data) {
        String title = "";
        String text = "";

        if (data.containsKey("title")) {
            title = data.getString("title");
        }
        if (data.containsKey("text")) {
            text = data.getString("text");
        }

        // One listener is shared by all buttons
        AppBridgeOnClickListener bridgeOnClickListener = data.containsKey("callback") ? new AppBridgeOnClickListener(data.getString("callback")) : null;

        // Button keys select the dialog form: btn gives one button, btn_positive a three-button
        // dialog in which negative or neutral may be null, and neither gives the default dialog
        // without any callback.
        if (data.containsKey("btn")) {
            DialogHelper.showCustomSystemInfoDialog(MainActivity.this, title, text, data.getString("btn"), bridgeOnClickListener);
        } else if (data.containsKey("btn_positive")) {
            DialogHelper.showCustomSystemInfoDialog(MainActivity.this, title, text,
                    data.getString("btn_positive"), bridgeOnClickListener,
                    data.getString("btn_negative"), bridgeOnClickListener,
                    data.getString("btn_neutral"), bridgeOnClickListener);
        } else {
            DialogHelper.showDefaultSystemInfoDialog(MainActivity.this, title, text);
        }
    }

    private void showNativeView(Bundle data) {
        String name = "";
        if (data.containsKey("name")) {
            name = data.getString("name");
        }

        if (StringUtils.isNotEmpty(name)) {
            // Only the name onboarding opens a native view; empty or unknown names are ignored.
            switch (name) {
                case "onboarding":
                    showOnboarding();
                    break;
                default:
                    // No native view defined for this name
                    break;
            }
        }
    }

    private void showOnboarding() {
        // Shown only when the first configured page exists; a new adapter is built on each call,
        // and BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT keeps only the visible page resumed.
        if (Application.getResourceHelper().getOnBoardingPages().length > 0
                && Application.getResourceHelper().getOnBoardingPages()[0] != null) {
            binding.onboarding.onboardingPager.setVisibility(View.VISIBLE);
            binding.onboarding.getRoot().setVisibility(View.VISIBLE);

            OnboardingPagerAdapter pagerAdapter = new OnboardingPagerAdapter(getSupportFragmentManager(),
                    FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, closeOnboardingListener);

            binding.onboarding.onboardingPager.setAdapter(pagerAdapter);
            binding.onboarding.tabLayout.setupWithViewPager(binding.onboarding.onboardingPager, true);
            binding.onboarding.onboardingPager.setCurrentItem(0);
            binding.onboarding.articleGalleryCloseButton.setOnClickListener(closeOnboardingListener);
            binding.onboarding.articleGalleryCloseText.setOnClickListener(closeOnboardingListener);

            binding.onboarding.onboardingPager.addOnPageChangeListener(onPageChangeListener);
        }
    }

    private void shareFromBundle(Bundle data) {

        // The first non-empty key in the order bitmap, audio, image picks the share type; without
        // any of them a text share is built from url, title and text.
        if (data.containsKey("bitmap") && StringUtils.isNotEmpty(data.getString("bitmap"))) {
            ShareHelper.ShareData shareData = new ShareHelper.ShareData();
            shareData.bitmapJSON = data.getString("bitmap");
            shareDataWithStorageAccess(shareData);
        } else if (data.containsKey("audio") && StringUtils.isNotEmpty(data.getString("audio"))) {
            ShareHelper.ShareData shareData = new ShareHelper.ShareData();
            shareData.audioURL = data.getString("audio");
            shareDataOrRequestPermission(shareData);
        } else if (data.containsKey("image") && StringUtils.isNotEmpty(data.getString("image"))) {
            String url = data.getString("image");
            String message = data.containsKey("text") && StringUtils.isNotEmpty(data.getString("text")) ? data.getString("text") : "";
            ShareHelper.ShareData shareData = new ShareHelper.ShareData();
            shareData.setMessage(message);
            shareData.setImageUrl(url);

            if (!StringUtils.isEmpty(shareData.imageUrl)) {
                shareDataWithStorageAccess(shareData);
            }

        } else {
            // Text rule: text fills url when url is empty, else the subject when that is empty,
            // else is appended to the subject after a blank line.
            String url = data.containsKey("url") ? data.getString("url") : "";
            String subject = data.containsKey("title") ? data.getString("title") : "";

            if (data.containsKey("text")) {
                if (StringUtils.isEmpty(url)) {
                    url = data.getString("text");
                } else if (StringUtils.isEmpty(subject)) {
                    subject = data.getString("text");
                } else {
                    subject += "\n\n" + data.getString("text");
                }
            }

            // When both subject and url are set the message is the url after a newline, e.g. url
            // u, title T, text x gives subject "T", a blank line, "x", and message newline plus u.
            String message = url;

            if (StringUtils.isNotEmpty(subject) && StringUtils.isNotEmpty(url)) {
                message = "\n" + url;
            }

            ShareHelper.ShareData shareData = new ShareHelper.ShareData();


            shareData.setSubject(subject);
            shareData.setMessage(message);
            // Plain text shares need no storage permission and go straight to the share sheet.
            ShareHelper.shareIt(MainActivity.this, shareData);
        }
    }

    private void loadMainUrl() {
        try {
            // Skips loading when the main URL is already shown, so repeated sync completions do
            // not restart the page.
            if (StringUtils.equals(binding.localWebview.getUrl(), Application.getResourceHelper().getMainURL())) {
                return;
            }

            binding.localWebview.loadUrl(Application.getResourceHelper().getMainURL());
        } catch (UnsupportedBuildFlavorException e) {
            e.printStackTrace();
        }
    }

    private void startAudioRecordingFromBundle(Bundle data) {
        if (PermissionHelper.getInstance().askAndRequestPermission(this,
                MediaManager.REQUEST_CODE_RECORD_AUDIO, Manifest.permission.RECORD_AUDIO)) {
            String audioFileName = MediaManager.getInstance().getAudioRecordingTestFileName(this);
            if (StringUtils.isNotEmpty(audioFileName)) {

                // An empty recording file name ends the request before anything is paused. Playing
                // or buffering audio is paused and flagged so the stop action or the end of a
                // recording's playback resumes it.
                if (Player.getInstance().isPlaying() || Player.getInstance().isBuffering()) {
                    Player.getInstance().pauseStream(false, false);
                    resumePlayerAfterRecording = true;
                }

                // The recorder listener's callbacks have empty bodies; results reach the page by
                // other means.
                MediaManager.getInstance().startAudioRecording(audioFileName, new AudioRecordListener() {
                    @Override
                    public void onRecorderStarted() {
                    }

                    @Override
                    public void onRecorderStopped(long recordingDuration) {
                    }

                    @Override
                    public void onPlayerStarted() {
                    }

                    @Override
                    public void onPlayerStopped() {
                    }
                });
            }
        } else {
            pendingBundle = data;
        }
    }

    private void playAudioRecording(Bundle data) {
        if (Player.getInstance().isPlaying() || Player.getInstance().isBuffering()) {
            Player.getInstance().pauseStream(false, false);
            resumePlayerAfterRecording = true;
        }
        // Any earlier playback is stopped with no listener, so only the new playback's
        // onPlayerStopped resumes the paused stream.
        MediaManager.getInstance().stopAudioRecordedPlayback(null);

        MediaManager.getInstance().startAudioRecordedPlayback(new AudioRecordListener() {
            @Override
            public void onRecorderStarted() {

            }

            @Override
            public void onRecorderStopped(long recordingDuration) {

            }

            @Override
            public void onPlayerStarted() {

            }

            @Override
            public void onPlayerStopped() {
                if (resumePlayerAfterRecording) {
                    Player.getInstance().resumeStream(MainActivity.this);
                    resumePlayerAfterRecording = false;
                }
            }
        });
    }

    /**
     * Handles the stop-recording action; it only resumes the stream that was paused for the
     * recording, if any.
     */
    private void resumePlayerAfterRecording(Bundle data) {
        if (resumePlayerAfterRecording) {
            Player.getInstance().resumeStream(MainActivity.this);
            resumePlayerAfterRecording = false;
        }
    }

    /**
     * Stopping playback resumes a stream paused for it through the listener's onPlayerStopped.
     */
    private void stopAudioRecordingPlayback(Bundle data) {
        MediaManager.getInstance().stopAudioRecordedPlayback(new AudioRecordListener() {
            @Override
            public void onRecorderStarted() {

            }

            @Override
            public void onRecorderStopped(long recordingDuration) {

            }

            @Override
            public void onPlayerStarted() {

            }

            @Override
            public void onPlayerStopped() {
                if (resumePlayerAfterRecording) {
                    Player.getInstance().resumeStream(MainActivity.this);
                    resumePlayerAfterRecording = false;
                }
            }
        });
    }

    /**
     * Begins a full sync: the local WebView is hidden until checkSyncState finishes, the
     * background sync alarm is cancelled and the screen is kept on until an end state clears the
     * flag.
     */
    private void startFileSync() {
        syncInProgress = true;
        binding.includeSync.noInternetIcon.setVisibility(View.GONE);
        binding.localWebview.setVisibility(View.GONE);
        SyncManager.getInstance().cancelSyncAlarmService(getApplicationContext());
        removeSyncObservers();
        // Observers are removed before the stores are re-initialized, so repeated calls keep one
        // observer per store; the observers follow this activity's lifecycle.
        DocumentStoreManager.init(getApplicationContext(), generalHandler);
        fileDataStore = DocumentStoreManager.getFileDataStoreWithoutCopy();
        imageDataStore = DocumentStoreManager.getImageDataStore();
        fileDataStore.getState().observe(MainActivity.this, MainActivity.this::onFileStoreStateChanged);
        imageDataStore.getState().observe(MainActivity.this, MainActivity.this::onImageStoreStateChanged);

        // Keep the screen on while syncing
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // start first full replicate
        DocumentStoreManager.syncNow();
    }

    /**
     * The camera fragment replaces the camera container and goes on the back stack; the local
     * WebView stays hidden until finishCameraCapture or onBackPressed shows it again.
     */
    private void openCameraFromBundle(Bundle data) {
        if (PermissionHelper.getInstance().askAndRequestPermission(this,
                MediaManager.REQUEST_CODE_TAKE_PICTURE, Manifest.permission.CAMERA)) {
            if (!data.containsKey("callback")) {
                return;
            }

            String callback = data.getString("callback");
            if (PermissionHelper.getInstance().askAndRequestPermission(this,
                    MediaManager.REQUEST_CODE_TAKE_PICTURE, Manifest.permission.CAMERA)) {

                // Both callbacks share the page's callback name so either can deliver the image.
                binding.localWebview.setVisibility(View.GONE);
                takeImageCallback = new MediaTakeImageCameraXCallback(MainActivity.this, callback);
                pickImageCallback = new MediaPickImageCameraXCallback(MainActivity.this, callback);


                FragmentTransaction transaction = getSupportFragmentManager()
                        .beginTransaction();

                // aspectRatio is passed to the fragment as given, possibly null.
                transaction.replace(R.id.camera_fragment,
                        CameraFragment.getInstance( data.getString("aspectRatio")),
                        "Camera_Fragment");

                transaction.addToBackStack(null);
                transaction.commit();
            }
        } else {
            pendingBundle = data;
        }
    }

    /**
     * The flag is saved before showing, so onboarding appears at most once while the preference is
     * kept, even though several splash callbacks call this.
     */
    private void showOnboardingOnFirstRun() {
        if (!SettingsHelper.getBoolean(MainActivity.this, "pref_onboarding_shown", false)) {
            SettingsHelper.set(MainActivity.this, "pref_onboarding_shown", true);
            showOnboarding();
        }
    }

    /**
     * The callback key must be present, otherwise the request ends after the permission check.
     */
    private void recordVideoFromBundle(Bundle data) {
        if (PermissionHelper.getInstance().askAndRequestPermission(this,
                MediaManager.REQUEST_CODE_RECORD_VIDEO)) {
            if (!data.containsKey("callback")) {
                return;
            }

            String callback = data.getString("callback");
            MediaManager.getInstance().takeVideo(MainActivity.this, new MediaRecordVideoCallback(MainActivity.this, callback));
        } else {
            pendingBundle = data;
        }
    }

    /**
     * Decides what a store state change means: complete, error, or stopped and stopping each lead
     * to a different teardown; any other state changes nothing but the splash check below.
     */
    private void checkSyncState() {
        Replicator.State fileStoreState = DocumentStoreManager.getFileDataStoreWithoutCopy().getPullReplicatorState();
        Replicator.State imageStoreState = DocumentStoreManager.getImageDataStore().getPullReplicatorState();

        // Example: canSkipImageDbFirstSync true plus an altImgUrl lets the app open as soon as the
        // file store is complete, and interceptRequest then fetches missing images from altImgUrl.
        boolean couldStartWithoutIMGSync = Application.getInstance().getDatabaseConfig().canSkipImageDbFirstSync()
                && DocumentStoreManager.getAppBaseConfig().hasAltImgUrl();

        if (fileStoreState == Replicator.State.COMPLETE &&
                (couldStartWithoutIMGSync || imageStoreState == Replicator.State.COMPLETE)) {
            removeSyncObservers();
            // Marks the first sync as done; onCreate, onResume and networkAvailable read this
            // flag.
            SettingsHelper.set(MainActivity.this, "first_sync_status", true);
            // View changes are posted to the UI thread; a visible camera fragment keeps the
            // WebView hidden.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadMainUrl();
                    binding.includeSync.noInternetIcon.setVisibility(View.GONE);
                    syncScreenView.setVisibility(View.GONE);
                    syncProgressBar.setVisibility(View.GONE);

                    // If the camera is currently opened keep it visible
                    Fragment cameraFragment =
                            getSupportFragmentManager().findFragmentByTag("Camera_Fragment");

                    if (cameraFragment != null && cameraFragment.isVisible()) {
                        binding.localWebview.setVisibility(View.GONE);
                    } else {
                        binding.localWebview.setVisibility(View.VISIBLE);
                    }
                    fileStoreChanged = false;
                    imageStoreChanged = false;
                }
            });
            // A fresh copy of the file store is made, then the periodic sync starts after 30
            // seconds and repeats every 32.
            DocumentStoreManager.refreshFileStoreCopy(getApplicationContext());
            syncHandler.removeCallbacks(syncRunnable);
            syncHandler.postDelayed(syncRunnable, 30000);
            syncInProgress = false;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else if (fileStoreState == Replicator.State.ERROR || imageStoreState == Replicator.State.ERROR) {
            boolean connected = NetworkConnectionHelper.isConnected(MainActivity.this);
            boolean syncDone = SettingsHelper.getBoolean(MainActivity.this, "first_sync_status", false);

            // An error retries at once only when online and the first sync is undone or a store
            // name changed, e.g. an error while offline stops syncing and waits for syncRunnable
            // or networkAvailable.
            if (connected && (!syncDone || fileStoreChanged || imageStoreChanged)) {
                // fileStore content changed -> sync again
                startFileSync();
                return;
            }

            // The stores are cancelled, cleaned up and re-initialized so the next sync starts from
            // a fresh manager state, and the file store copy is dropped.
            binding.includeSync.syncProgress.setVisibility(View.GONE);
            removeSyncObservers();
            syncHandler.removeCallbacks(syncRunnable);
            syncHandler.postDelayed(syncRunnable, 30000);
            syncInProgress = false;
            DocumentStoreManager.cancelSync();
            DocumentStoreManager.cleanUp();
            DocumentStoreManager.init(getApplicationContext(), generalHandler);
            DocumentStoreManager.nullifyFileStoreCopy();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else if (fileStoreState == Replicator.State.STOPPED || imageStoreState == Replicator.State.STOPPED
                || fileStoreState == Replicator.State.STOPPING || imageStoreState == Replicator.State.STOPPING) {
            // Stopped or stopping stores get the same teardown as an unretried error, without
            // hiding the sync progress bar.
            removeSyncObservers();
            DocumentStoreManager.cancelSync();
            DocumentStoreManager.cleanUp();
            DocumentStoreManager.init(getApplicationContext(), generalHandler);
            DocumentStoreManager.nullifyFileStoreCopy();
            syncHandler.removeCallbacks(syncRunnable);
            syncHandler.postDelayed(syncRunnable, 30000);
            syncInProgress = false;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // After any end state, a splash that loops until sync end (cycle ordinal above ONCE) is
        // cancelled and hidden; this depends on the declaration order of SplashAnimationCycle.
        if (!syncInProgress) {
            if (Application.getResourceHelper().getSplashAnimationCycle().ordinal()
                    > ResourceHelper.SplashAnimationCycle.ONCE.ordinal()) {
                if (binding.animationSplash.animationView.isAnimating()) {
                    binding.animationSplash.animationView.cancelAnimation();
                    binding.animationSplash.getRoot().setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Reconciles stored downloads that are pending, running or paused with DownloadManager and
     * then reports each one to its page callback.
     */
    private void updateDownloadStatuses() {
        Map<String, Object> downloadStatusQuery = new HashMap<>();
        Map<String, Object> downloadActiveQuery = new HashMap<>();
        downloadActiveQuery.put("downloadStatus", DownloadManager.STATUS_PENDING);
        Map<String, Object> downloadRunningQuery = new HashMap<>();
        downloadRunningQuery.put("downloadStatus", DownloadManager.STATUS_RUNNING);
        Map<String, Object> downloadPausedQuery = new HashMap<>();
        downloadPausedQuery.put("downloadStatus", DownloadManager.STATUS_PAUSED);

        List<Object> mainQuery = new ArrayList<>();
        mainQuery.add(downloadActiveQuery);
        mainQuery.add(downloadRunningQuery);
        mainQuery.add(downloadPausedQuery);

        // The $or of three equality maps selects records whose downloadStatus is any of the three
        // active DownloadManager states.
        downloadStatusQuery.put("$or", mainQuery);
        Map<String, Object> queryResult = DocumentStoreManager.getLocalDataStore().queryData(downloadStatusQuery);
        if (queryResult != null && queryResult.size() > 0) {
            List<Map<String, Object>> queryData =
                    (List<Map<String, Object>>) queryResult.get("data");
            if (queryData != null && queryData.size() > 0) {

                Map<Long, Integer> docDownloadStatusMap = new HashMap<>();
                // Stored numbers come back as Double, so they are unboxed as double and then
                // narrowed to long or int.
                long[] dmIds = new long[queryData.size()];

                for (int i = 0; i < queryData.size(); i++) {
                    long downloadIdDM = (long)
                            ((double) queryData.get(i).get("downloadManagerId"));
                    int downloadStatus =
                            (int) ((double) queryData.get(i).get("downloadStatus"));
                    docDownloadStatusMap.put(downloadIdDM, downloadStatus);
                    dmIds[i] = downloadIdDM;
                }

                DownloadManager downloadManager =
                        (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                if (downloadManager == null) {
                    return;
                }
                Map<Long, Integer> dmDownloadStatusMap = new HashMap<>();
                DownloadManager.Query dmQuery = new DownloadManager.Query();
                dmQuery.setFilterById(dmIds);

                // One query covers every id; ids DownloadManager no longer knows are simply
                // missing from the cursor.
                Cursor cursor = downloadManager.query(dmQuery);
                while (cursor.moveToNext()) {
                    int downloadStatus =
                            cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    dmDownloadStatusMap.put(
                            cursor.getLong(
                                    cursor.getColumnIndex(DownloadManager.COLUMN_ID)),
                            downloadStatus);
                }
                cursor.close();

                for (Map<String, Object> dataObject : queryData) {
                    long downloadManagerId = (long) ((double) dataObject.get("downloadManagerId"));
                    int statusInDocumentStore = docDownloadStatusMap.get(downloadManagerId);
                    // -1 marks an id missing from the cursor; such records are stored as failed
                    // and reported through the failed callback.
                    int statusInDownloadManager =
                            dmDownloadStatusMap.get(downloadManagerId) != null ?
                                    dmDownloadStatusMap.get(downloadManagerId) : -1;
                    if (statusInDownloadManager == -1) {
                        // downloadManager could not find details of
                        // the download in the queue
                        dataObject.put("downloadStatus",
                                DownloadManager.STATUS_FAILED);
                        dataObject.put("status", -1);
                        DocumentStoreManager.getLocalDataStore().insertData(JSONUtils.mapToJSON(dataObject),
                                (String) dataObject.get("id"));
                    } else if (statusInDownloadManager != statusInDocumentStore) {
                        // update the document store status accordingly
                        dataObject.put("downloadStatus", statusInDownloadManager);
                        // On a mismatch downloadStatus follows DownloadManager, and status becomes
                        // 1 on success or -1 on failure; between pending, running and paused the
                        // stored status is kept.
                        if (statusInDownloadManager == DownloadManager.STATUS_SUCCESSFUL)
                            dataObject.put("status", 1);
                        else if (statusInDownloadManager == DownloadManager.STATUS_FAILED)
                            dataObject.put("status", -1);
                        DocumentStoreManager.getLocalDataStore().insertData(JSONUtils.mapToJSON(dataObject),
                                (String) dataObject.get("id"));
                    }

                    // Records without a callback are updated in the store but not reported to the
                    // page.
                    String callback = (String) dataObject.get("callback");
                    if (StringUtils.isEmpty(callback)) {
                        continue;
                    }

                    // Active downloads get a progress task on the shared thread pool that reports
                    // to the callback; finished ones get one complete or failed call, keyed by the
                    // page's download id in k.
                    switch (statusInDownloadManager) {
                        case DownloadManager.STATUS_RUNNING:
                        case DownloadManager.STATUS_PENDING:
                        case DownloadManager.STATUS_PAUSED:
                            DownloadProgressTask progressTask =
                                    new DownloadProgressTask(getApplicationContext(), (String) dataObject.get("k"), callback);
                            progressTask.executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR, downloadManagerId);
                            break;
                        case DownloadManager.STATUS_SUCCESSFUL:
                            JavaScriptDispatcher.getInstance().dispatchDownloadCompleteFunction(callback,
                                    (String) dataObject.get("k"));
                            break;
                        case -1:
                        case DownloadManager.STATUS_FAILED:
                            JavaScriptDispatcher.getInstance().dispatchDownloadFailedFunction(callback,
                                    (String) dataObject.get("k"));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Everything is removed from the root layout before the WebView is cleared, paused and
     * destroyed; destroy comes last because a destroyed WebView accepts no further calls.
     */
    private void destroyLocalWebView() {
        rootLayout.removeAllViews();
        binding.localWebview.clearHistory();
        binding.localWebview.clearCache(true);
        binding.localWebview.onPause();
        binding.localWebview.removeAllViews();
        binding.localWebview.destroyDrawingCache();
        binding.localWebview.pauseTimers();
        binding.localWebview.destroy();
    }

    /**
     * Uploads the media last chosen through a picker, remembered under pref_last_used_media and
     * reset in onCreate, to the given url; with no remembered media nothing is sent.
     */
    private void uploadFileFromBundle(Bundle data) {
        if (PermissionHelper.getInstance().askAndRequestPermission(this,
                MediaManager.REQUEST_CODE_UPLOAD_MEDIA, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            if (!data.containsKey("url")) {
                return;
            }
            String url = data.getString("url");
            HashMap<String, String> params;
            // params must be a HashMap; a serializable of another type throws ClassCastException
            // and falls back to an empty map.
            if (data.containsKey("params")) {
                try {
                    params = (HashMap<String, String>) data.getSerializable("params");
                } catch (ClassCastException e) {
                    e.printStackTrace();
                    params = new HashMap<>();
                }

            } else {
                params = new HashMap<>();
            }


            String mediaUri = SettingsHelper.getString(MainActivity.this, "pref_last_used_media", "");
            if (StringUtils.isEmpty(mediaUri)) {
                return;
            }
            String callback = "";

            if (data.containsKey("callback")) {
                callback = data.getString("callback");
            }

            // A new request replaces the previous one in the field.
            uploadRequest = new UploadRequest();
            uploadRequest.sendRequest(MainActivity.this, params, mediaUri, new MediaUploadListener(callback), null, url);
        } else {
            pendingBundle = data;
        }

    }

    /**
     * Enqueues one file with DownloadManager and stores its record; url and downloadID are both
     * required, otherwise nothing happens.
     */
    private void enqueueDownload(Map<String, Object> docBodyMap, Bundle downloadInfo) {
        if (downloadInfo.containsKey("url") && downloadInfo.containsKey("downloadID")) {
            String downloadID;

            String name = "";
            // The name comes from name made valid for the file system, else is derived from the
            // url, and is then lower-cased.
            if (downloadInfo.containsKey("name")) {
                name = FileUtils.createValidFileName(downloadInfo.getString("name"));
            }
            String url = downloadInfo.getString("url");
            if (StringUtils.isEmpty(name)) {
                name = Utils.generateFileNameFromUrl(url);
            }
            name = name.toLowerCase();
            downloadID = downloadInfo.getString("downloadID");

            // The download may run over mobile data and roaming and shows a visible notification.
            DownloadManager.Request request =
                    new DownloadManager.Request(Uri.parse(downloadInfo.getString("url")))
                            .setNotificationVisibility(
                                    DownloadManager.Request.VISIBILITY_VISIBLE)
                            .setAllowedOverMetered(true)
                            .setAllowedOverRoaming(true)
                            .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            // The file goes to folder/name under the app's external Downloads directory, where the
            // folder comes from Utils.getFolderNameForFile for this name.
            String folderNameForFile = Utils.getFolderNameForFile(name);
            File downloadFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                    "/" + folderNameForFile + "/" + name);
            request.setDestinationInExternalFilesDir(MainActivity.this,
                    Environment.DIRECTORY_DOWNLOADS,
                    folderNameForFile + "/" + name);
            // downloadFile only builds the same absolute path DownloadManager writes to, so the
            // record's filePath matches the real file.
            String filePath = downloadFile.getAbsolutePath();
            if (downloadInfo.containsKey("title")) {
                request.setTitle(downloadInfo.getString("title"));
            }
            if (downloadInfo.containsKey("description")) {
                request.setDescription(downloadInfo.getString("description"));
            }

            String callback = downloadInfo.getString("callback", null);
            // Stays 0 when no DownloadManager service is available; the record is still stored
            // with that id and the progress task still starts.
            long downloadIdDM = 0;
            DownloadManager downloadManager =
                    (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager != null) {
                downloadIdDM = downloadManager.enqueue(request);
            }
            // Every new record starts as STATUS_PENDING with status 0; updateDownloadStatuses and
            // downloadCompleteReceiver later move it to 1 or -1.
            docBodyMap.put("k", downloadID);
            docBodyMap.put("filePath", filePath);
            docBodyMap.put("downloadManagerId", downloadIdDM);
            docBodyMap.put("downloadStatus", DownloadManager.STATUS_PENDING);
            docBodyMap.put("status", 0);
            // Without a custom id, checkAndInsertData keyed on k is used; with one, the record is
            // written under that document id.
            if (StringUtils.isEmpty(Application.getResourceHelper().getCustomDownloadID(downloadID))) {
                DocumentStoreManager.getLocalDataStore().checkAndInsertData(JSONUtils.
                        docBodyMapToJSON(docBodyMap), "k", downloadID);
            } else {
                DocumentStoreManager.getLocalDataStore().insertData(JSONUtils.
                                docBodyMapToJSON(docBodyMap),
                        Application.getResourceHelper().getCustomDownloadID(downloadID));
            }
            // update download status
            if (StringUtils.isNotEmpty(callback)) {
                DownloadProgressTask progressTask =
                        new DownloadProgressTask(getApplicationContext(), downloadID, callback);
                progressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloadIdDM);
            }
        }
    }

    /**
     * Turns each map in fileList into the bundle enqueueDownload expects; the map itself becomes
     * the stored record.
     */
    private void enqueueDownloadList(Map<String, Object> downloadData) {
        if (downloadData.containsKey("fileList") && downloadData.get("fileList") instanceof List) {
            List fileList = (List) downloadData.get("fileList");
            for (int i = 0; i < fileList.size(); i++) {
                // Entries that are not maps are skipped.
                if (fileList.get(i) instanceof Map) {
                    Map<String, Object> fileInfo = (Map<String, Object>) fileList.get(i);
                    Bundle downloadInfo = new Bundle();

                    // url is copied only when it is a String, so an entry with another url type
                    // reaches enqueueDownload without url and is ignored there.
                    if (fileInfo.containsKey("url") && fileInfo.get("url") instanceof String) {
                        downloadInfo.putString("url", String.valueOf(fileInfo.get("url")));
                    }
                    if (fileInfo.containsKey("name")) {
                        downloadInfo.putString("name", String.valueOf(fileInfo.get("name")));
                    }
                    if (fileInfo.containsKey("downloadID")) {
                        downloadInfo.putString("downloadID", (String) fileInfo.get("downloadID"));
                    }
                    if (fileInfo.containsKey("title")) {
                        downloadInfo.putString("title", (String) fileInfo.get("title"));
                    }
                    if (fileInfo.containsKey("description")) {
                        downloadInfo.putString("description",
                                (String) fileInfo.get("description"));
                    }
                    // Callback and storage values may be of any type;
                    // SubCommandInterface.convertToString turns them into strings.
                    if (fileInfo.containsKey("callback")) {
                        Object cbObj = fileInfo.get("callback");
                        String callback = SubCommandInterface.convertToString(cbObj);
                        downloadInfo.putString("callback", callback);
                    }
                    // Storage defaults to internal when the entry has none.
                    if (fileInfo.containsKey("storage")) {
                        Object storageObj = fileInfo.get("storage");
                        String storageType = SubCommandInterface.convertToString(storageObj);
                        downloadInfo.putString("storage", storageType);
                    } else {
                        downloadInfo.putString("storage", "internal");
                    }
                    // Marks the record as a manual local download so the download queries in this
                    // class find it.
                    fileInfo.put("typ", "local_downloads");
                    fileInfo.put("mode", "manual");
                    enqueueDownload(fileInfo, downloadInfo);
                }
            }
        }
    }

    private void closeActivity(Bundle data) {
        finish();
    }

    /**
     * Reads key from the JSON in the payload extra; a missing extra, invalid JSON or a missing key
     * leave the empty string, because JSONObject.getString throws and the exception is caught.
     */
    private String getPayloadValue(Intent intent, String key) {
        String value = "";
        try {
            if (intent != null) {
                if (intent.getExtras() != null) {
                    if (intent.getExtras().keySet().contains("payload")) {
                        value =
                                new JSONObject(intent.getExtras().getString("payload")).getString(key);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Handles the current intent once: onNewIntent stores intents that have an action, onResume
     * calls this, and setIntent(null) at the end keeps the next resume from handling it again.
     */
    private void handleLaunchIntent() {
        Intent i = getIntent();
        // The player action opens the full-screen player inside the page, posted so it runs
        // through the WebView's queue.
        if (i != null && StringUtils.isNotEmpty(i.getAction())
                && StringUtils.equals(i.getAction(), "webview.open.player")) {
            binding.localWebview.post(new Runnable() {
                @Override
                public void run() {
                    JavaScriptDispatcher.getInstance().dispatchCustomJSCallback("javascript: openFullscreenPlayer()");
                }
            });
        }

        if (i != null) {
            Uri intentData = i.getData();
            if (intentData != null && intentData.getScheme() != null) {
                // Routing by scheme: the push app id scheme tracks the click and forwards the
                // payload marked as tapped; the cast scheme starts a cast session only when the
                // path contains the configured pattern; every other URI goes to the page as a deep
                // link.
                if (intentData.getScheme().equals(getString(R.string.breaking_push_app_id))) {
                    Application.getInstance().getMatomoTracker().onPushNotificationClicked(getApplicationContext(), getPayloadValue(i, "title"));
                    if (i.getExtras() != null) {
                        if (i.getExtras().keySet().contains("payload")) {
                            if (StringUtils.isNotEmpty(i.getExtras().getString("payload"))) {
                                JavaScriptDispatcher.getInstance().dispatchNotificationMessage(i.getExtras().getString("payload"), true);
                            }
                        }
                    }
                } else if (StringUtils.equalsIgnoreCase(intentData.getScheme(), getString(R.string.cast_intent_scheme))) {
                    // An empty path pattern or a null path sends even cast-scheme URIs to the page
                    // as deep links.
                    if (intentData.getPath() != null && StringUtils.isNotEmpty(getString(R.string.cast_intent_path_pattern))) {
                        if (intentData.getPath().contains(getString(R.string.cast_intent_path_pattern))) {
                            KonsoleCast.getInstance().startIntentSession(i);
                        } else {
                            JavaScriptDispatcher.getInstance().dispatchDeeplinkReceived(intentData.toString());
                        }
                    } else {
                        JavaScriptDispatcher.getInstance().dispatchDeeplinkReceived(intentData.toString());
                    }

                } else {
                    JavaScriptDispatcher.getInstance().dispatchDeeplinkReceived(intentData.toString());
                }
            }
        }
        // Clears the intent so it is not handled again on the next resume.
        setIntent(null);
    }

    /**
     * A null crop result ends the camera flow without an image.
     */
    private void handleCropResult(Intent result) {
        if (result == null) {
            finishCameraCapture();
            return;
        }

        // The cropped image's URI goes through onImageCaptured to the waiting camera callback.
        Uri resultUri = UCrop.getOutput(result);
        onImageCaptured(resultUri);
    }

    /**
     * Called once from onCreate; settings that change per opening are applied by openAppBrowser.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configureAppBrowserWebView() {
        binding.appBrowser.webAltWebview.clearCache(true);
        binding.appBrowser.webAltWebview.clearHistory();
        // JavaScript and DOM storage are enabled for pages shown in the in-app browser.
        binding.appBrowser.webAltWebview.getSettings().setJavaScriptEnabled(true);
        binding.appBrowser.webAltWebview.setBackgroundColor(0x00000000);

        // Since Android 8.0 we set the WebViewRendererPriority to Important
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            binding.appBrowser.webAltWebview.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
        }

        // HW:Enable
        binding.appBrowser.webAltWebview.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        binding.appBrowser.webAltWebview.getSettings().setSupportZoom(true);
        binding.appBrowser.webAltWebview.getSettings().setBuiltInZoomControls(true);
        binding.appBrowser.webAltWebview.getSettings().setDisplayZoomControls(false);
        binding.appBrowser.webAltWebview.getSettings().setUseWideViewPort(true);
        binding.appBrowser.webAltWebview.getSettings().setLoadWithOverviewMode(true);
        binding.appBrowser.webAltWebview.setInitialScale(1);
        binding.appBrowser.webAltWebview.getSettings().setDomStorageEnabled(true);
        // File access is allowed, but file URLs cannot read other file URLs or other origins here,
        // unlike the local WebView.
        binding.appBrowser.webAltWebview.getSettings().setAllowFileAccess(true);
        binding.appBrowser.webAltWebview.getSettings().setAllowFileAccessFromFileURLs(false);
        binding.appBrowser.webAltWebview.getSettings().setAllowUniversalAccessFromFileURLs(false);

        // Compatibility mode lets https pages load some http content.
        binding.appBrowser.webAltWebview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        WebChromeClient chromeClient = new WebChromeClient();
        binding.appBrowser.webAltWebview.setWebChromeClient(chromeClient);
        binding.appBrowser.webAltWebview.resumeTimers();

        binding.appBrowser.webAltShare.setOnClickListener(view ->
                shareAppBrowserUrl(view));

        binding.appBrowser.webAltClose.setOnClickListener(view -> closeAppBrowserClick(view));

        // Going back is refused when the only earlier entry is about:blank, the page
        // closeAppBrowser leaves behind; e.g. history [about:blank, page] at index 1 stays on
        // page.
        binding.appBrowser.webAltBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebBackForwardList backForwardList = binding.appBrowser.webAltWebview.copyBackForwardList();
                boolean doNotGoBack = false;
                if (backForwardList.getSize() > 1 && backForwardList.getCurrentIndex() == 1) {
                    String firstUrl = backForwardList.getItemAtIndex(0).getUrl();
                    if (StringUtils.equalsIgnoreCase(firstUrl, "about:blank")) {
                        doNotGoBack = true;
                    }
                }
                if (binding.appBrowser.webAltWebview.canGoBack() && !doNotGoBack) {
                    binding.appBrowser.webAltWebview.goBack();
                }
            }
        });

        binding.appBrowser.webAltForward.setOnClickListener(view -> goForwardClick(view));
        binding.appBrowser.webAltRefresh.setOnClickListener(view -> reloadAppBrowserClick(view));
    }

    /**
     * Called once from onCreate before the first load. The local WebView bypasses the HTTP cache,
     * allows file URLs to read other file URLs, blocks mixed content and uses AjaxWebViewClient.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configureLocalWebView() {
        binding.localWebview.clearCache(true);
        binding.localWebview.clearHistory();
        binding.localWebview.getSettings().setJavaScriptEnabled(true);
        binding.localWebview.setBackgroundColor(0x00000000);

        // Since Android 8.0 we set the WebViewRendererPriority to Important
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            binding.localWebview.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
        }

        // HW:Enable
        binding.localWebview.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        binding.localWebview.getSettings().setSupportZoom(true);
        binding.localWebview.getSettings().setBuiltInZoomControls(true);
        binding.localWebview.getSettings().setDisplayZoomControls(false);
        binding.localWebview.getSettings().setUseWideViewPort(true);
        binding.localWebview.getSettings().setLoadWithOverviewMode(true);
        binding.localWebview.setInitialScale(1);
        binding.localWebview.getSettings().setDomStorageEnabled(true);

        // LOAD_NO_CACHE makes every load a fresh request.
        binding.localWebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        binding.localWebview.getSettings().setAllowFileAccess(true);
        binding.localWebview.getSettings().setAllowFileAccessFromFileURLs(true);
        binding.localWebview.getSettings().setAllowUniversalAccessFromFileURLs(false);

        // An https page here may never load http content.
        binding.localWebview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        WebChromeClient chromeClient = new WebChromeClient();
        binding.localWebview.setWebChromeClient(chromeClient);
        // AjaxWebViewClient receives the WebView it serves.
        binding.localWebview.setWebViewClient(new AjaxWebViewClient(binding.localWebview));
        binding.localWebview.resumeTimers();
    }

    /**
     * Shares the URL the browser was opened with, not the page shown now; nothing happens when it
     * is empty.
     */
    private void shareAppBrowserUrl(View view) {

        if (StringUtils.isNotEmpty(appBrowserUrl)) {
            ShareHelper.ShareData data = new ShareHelper.ShareData();
            data.setMessage(appBrowserUrl);
            ShareHelper.shareIt(MainActivity.this, data);
        }
    }

    private void closeAppBrowserClick(View view) {
        if (binding.appBrowser.webAltWebview.getTag() instanceof List) {
            List<String> callbacks = (List<String>) binding.appBrowser.webAltWebview.getTag();

            // Both stored names, the result callback and the closed callback, are called with an
            // empty argument; null or empty names are skipped.
            for (String callback : callbacks) {
                if (StringUtils.isEmpty(callback)) {
                    continue;
                }

                JavaScriptDispatcher
                        .getInstance()
                        .dispatchOnAppBrowserClosed(callback, "");
            }
        }
        closeAppBrowser();
    }

    private void goForwardClick(View view) {
        binding.appBrowser.webAltWebview.goForward();
    }

    private void reloadAppBrowserClick(View view) {
        binding.appBrowser.webAltWebview.reload();
    }

    /**
     * Same view changes as checkSyncState's completion branch; onResume uses it when the first
     * sync is already done.
     */
    private void showLocalWebViewAfterSync() {
        loadMainUrl();
        binding.includeSync.noInternetIcon.setVisibility(View.GONE);
        syncScreenView.setVisibility(View.GONE);
        syncProgressBar.setVisibility(View.GONE);

        Fragment cameraFragment =
                getSupportFragmentManager().findFragmentByTag("Camera_Fragment");

        if (cameraFragment != null && cameraFragment.isVisible()) {
            binding.localWebview.setVisibility(View.GONE);
        } else {
            binding.localWebview.setVisibility(View.VISIBLE);
        }
    }

    private void reloadAppBrowserFromView(View view) {
        binding.appBrowser.webAltWebview.reload();
    }

    /**
     * Reloads the opening URL without the custom headers given to openAppBrowser.
     */
    private void loadAppBrowserUrlFromView(Bundle data, View view) {
        binding.appBrowser.webAltWebview.loadUrl(data.getString("url"));
    }

    /**
     * NONE is ignored; any other state lets checkSyncState decide.
     */
    private void onFileStoreStateChanged(SyncDocumentStore.State newState) {
        if (newState != SyncDocumentStore.State.NONE) {
            checkSyncState();
        }
    }

    /**
     * When the image sync may be skipped, image store changes never reach checkSyncState, so only
     * the file store can end the first sync.
     */
    private void onImageStoreStateChanged(SyncDocumentStore.State newState) {
        boolean canSkipIMGSync = Application.getInstance().getDatabaseConfig().canSkipImageDbFirstSync()
                && DocumentStoreManager.getAppBaseConfig().hasAltImgUrl();
        if (newState != SyncDocumentStore.State.NONE && !canSkipIMGSync) {
            checkSyncState();
        }
    }

    /**
     * All work is posted with runOnUiThread, so callers on other threads are handled; callbacks
     * are not notified here.
     */
    public void closeAppBrowser() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Allow accessibility services to access the local webview
                binding.localWebview.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                binding.appBrowser.getRoot().setVisibility(View.GONE);
                binding.appBrowser.webAltWebview.clearHistory();
                // Loading about:blank stops the previous page; clearHistory runs both before and
                // after it.
                binding.appBrowser.webAltWebview.loadUrl("about:blank");
                binding.appBrowser.webAltWebview.clearCache(true);
                binding.appBrowser.webAltWebview.clearHistory();
            }
        });
    }

    /**
     * A touch consumed by the two-finger detector never reaches the views, so the gesture does not
     * also act on the page.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (twoFingerDetector.onTouchEvent(ev)) {
            return true;
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns DownloadManager's status for one id, or -1 when the service is missing or the id is
     * unknown.
     */
    public int getDownloadStatus(Context context, long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(DOWNLOAD_SERVICE);
        if (downloadManager == null) {
            return -1;
        }
        // Query the DownloadManager for the download
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        // Only the first row is read; the cursor is closed on both paths.
        Cursor cursor = downloadManager.query(query);

        // Check if the cursor has any data
        if (cursor.moveToFirst()) {
            // Get the download status from the cursor
            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int downloadStatus = cursor.getInt(columnIndex);

            // Close the cursor
            cursor.close();

            return downloadStatus;
        }
        cursor.close();
        return -1;
    }

    /**
     * Returns the file path and the stored url of a finished download with page id elementId, or
     * null when it is unknown or not finished.
     */
    public Pair<String, String> getDownloadedFileUri(String elementId) {
        Map<String, Object> downloadFileQuery = new HashMap<>();
        downloadFileQuery.put("typ", "local_downloads");
        downloadFileQuery.put("k", elementId);
        Map<String, Object> queryResult =
                DocumentStoreManager.getLocalDataStore().queryData(downloadFileQuery);
        if (queryResult != null && queryResult.size() > 0) {
            List<Map<String, Object>> queryData =
                    (List<Map<String, Object>>) queryResult.get("data");
            if (queryData != null && queryData.size() > 0) {
                Map<String, Object> downloadMap = queryData.get(0);
                int downloadStatusInDocumentStore =
                        (int) ((double) downloadMap.get("downloadStatus"));
                // A record not yet stored as successful is checked against DownloadManager, and a
                // finished one is updated in the store before returning.
                if (downloadStatusInDocumentStore != DownloadManager.STATUS_SUCCESSFUL) {
                    long downloadIdDM = (long) ((double) downloadMap.get("downloadManagerId"));
                    downloadStatusInDocumentStore =
                            getDownloadStatus(generalHandler.mContext, downloadIdDM);
                }
                if (downloadStatusInDocumentStore == DownloadManager.STATUS_SUCCESSFUL) {
                    downloadMap.put("downloadStatus",
                            DownloadManager.STATUS_SUCCESSFUL);
                    downloadMap.put("status", 1);
                    DocumentStoreManager.getLocalDataStore().checkAndInsertData(JSONUtils.mapToJSON(
                                    downloadMap), "k",
                            (String) downloadMap.get("k"));
                    // The second value is the original url, which ACTION_PLAYER_PLAY uses as the
                    // remembered-position key for downloaded files.
                    return new Pair<>((String) downloadMap.get("filePath"),
                            (String) downloadMap.get("url"));
                } else {
                    return null;
                }
            }
        }
        return null;
    }

    public WebResourceResponse interceptRequest(String url, String method) {
        WebResourceResponse interceptedResponse = null;

        // Don't load anything from the DB while the WebView is paused
        if (webViewPaused.get()) {
            return null;
        }

        // Non-file URLs are always left to the WebView.
        if (!StringUtils.startsWithIgnoreCase(url, "file:///")) {
            return interceptedResponse;
        }

        URI uri = null;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        if (uri == null) {
            return interceptedResponse;
        }

        String path = uri.getPath();
        String[] parts = path.split("/");

        boolean isAppBridgeCall = false;
        for (String part : parts) {
            if (StringUtils.equalsIgnoreCase(part, "AppBridge")) {
                isAppBridgeCall = true;
                break;
            }
        }

        // Bridge results are always sent as status 200 JSON, with the headers from
        // Utils.getResponseHeaders.
        if (isAppBridgeCall) {
            Map<String, Object> responseMap =
                    WebBridgeManager.getInstance().handleWebBridgeCommand(url, method);
            String responseObject = JSONUtils.mapToJSON(responseMap);
            interceptedResponse = new WebResourceResponse(
                    "application/json",
                    "utf-8", HttpStatus.SC_OK,
                    HttpStatus.getStatusText(HttpStatus.SC_OK),
                    Utils.getResponseHeaders(),
                    Utils.getByteStream(responseObject));

            return interceptedResponse;
        }

        // The doc id comes from the URL; the extension after the last segment selects the store.
        String docId = Utils.getDocIdFromAssetsUrl(url);
        String type = Utils.getExtension(url);

        // URLs without an extension go to the WebView.
        if (StringUtils.isEmpty(type)) {
            return interceptedResponse;
        }

        // While the stores are unavailable every file request goes to the WebView.
        if (!DocumentStoreManager.isAvailable()) {
            return interceptedResponse;
        }
        /*
         * html, css and js files are loaded from the file DB,
         * images and fonts from the image DB.
         */
        switch (type) {
            // js, html and css documents are read as strings from the file store; a missing or
            // empty document leaves the response null.
            case "js":
                String jsDt = DocumentStoreManager.getFileDataStore().
                        getDocumentDataFromDocId(docId);
                if (StringUtils.isNotEmpty(jsDt)) {
                    interceptedResponse = new WebResourceResponse(
                            "application/javascript",
                            "utf-8",
                            Utils.getByteStream(jsDt));
                }
                break;
            case "html":
                String htmlDt = DocumentStoreManager.getFileDataStore().
                        getDocumentDataFromDocId(docId);
                if (StringUtils.isNotEmpty(htmlDt)) {
                    interceptedResponse = new WebResourceResponse(
                            "text/html",
                            "utf-8",
                            Utils.getByteStream(htmlDt));
                }
                break;
            case "css":
                String cssDt = DocumentStoreManager.getFileDataStore().
                        getDocumentDataFromDocId(docId);
                if (StringUtils.isNotEmpty(cssDt)) {
                    interceptedResponse = new WebResourceResponse(
                            "text/css",
                            "utf-8",
                            Utils.getByteStream(cssDt));
                }
                break;
            // Images and fonts are looked up in the image store by full URL; any other extension
            // falls through the switch with a null response.
            case "svg":
            case "png":
            case "gif":
            case "jpg":
            case "webp":
            case "ttf":
            case "otf":
                Attachment attachment = DocumentStoreManager.
                        getImageDataStore().getAttachmentFromDoc(url);

                // A missing attachment first checks the app's own file directories, then the
                // alternative image URL.
                if (attachment == null) {
                    // URLs inside the app's files directories are local files and go to the
                    // WebView.
                    if (StringUtils.containsAny(url, allowedFilePaths)) {
                        // Local file, can't be fetched from the image DB
                        return null;
                    }

                    // Without an altImgUrl the response stays null.
                    String altImgUrl = DocumentStoreManager.getAppBaseConfig().altImgUrl;

                    if (StringUtils.isNotEmpty(altImgUrl)) {
                        String newURL = altImgUrl + Utils.getDocIdFromAssetsUrl(url);
                        try {
                            URLConnection imageAsset = new URL(newURL).openConnection();
                            interceptedResponse =
                                    new WebResourceResponse(imageAsset.getContentType(),
                                            imageAsset.getContentEncoding(),
                                            imageAsset.getInputStream());
                        } catch (IOException e) {
                            e.printStackTrace();

                        }

                    }
                    return interceptedResponse;
                }

                try {
                    // The enum constant name of the attachment's encoding is used as the encoding
                    // string.
                    interceptedResponse =
                            new WebResourceResponse(
                                    attachment.type,
                                    attachment.encoding.name(),
                                    attachment.getInputStream());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
        }
        return interceptedResponse;
    }

    /**
     * On reconnect: hides the offline icon, restarts a needed full sync from a cleaned-up state,
     * schedules the periodic sync after 3 seconds, and reports connection type and saving status
     * to the page.
     */
    @Override
    public void networkAvailable() {
        binding.includeSync.noInternetIcon.setVisibility(View.GONE);
        boolean syncDone = SettingsHelper.getBoolean(MainActivity.this, "first_sync_status", false);

        // A full sync is needed when the first sync is undone or a store name changed, and only
        // when none is running.
        if (!syncInProgress && (!syncDone || fileStoreChanged || imageStoreChanged)) {
            syncScreenView.setVisibility(View.VISIBLE);
            syncProgressBar.setVisibility(View.VISIBLE);
            DocumentStoreManager.cancelSync();
            DocumentStoreManager.cleanUp();
            startFileSync();
        }

        // Any pending sync run is replaced by one 3 seconds from now.
        syncHandler.removeCallbacks(syncRunnable);
        syncHandler.postDelayed(syncRunnable, 3000);

        // Wi-Fi is checked before mobile, so a device reporting both is sent as wifi.
        if (NetworkConnectionHelper.isConnectedViaWiFi(MainActivity.this) && JavaScriptDispatcher.getInstance() != null) {
            JavaScriptDispatcher.getInstance().dispatchNetworkStatusChanged("wifi");
        } else if (NetworkConnectionHelper.isConnectedViaMobile(MainActivity.this) && JavaScriptDispatcher.getInstance() != null) {
            JavaScriptDispatcher.getInstance().dispatchNetworkStatusChanged("cellular");
        } else if (JavaScriptDispatcher.getInstance() != null) {
            JavaScriptDispatcher.getInstance().dispatchNetworkStatusChanged("none");
        }

        // The status dispatch does not check JavaScriptDispatcher for null, unlike the calls
        // above.
        Map<String, Object> status =
                BatteryHelper.getEnergyAndDataSavingsStatus(MainActivity.this);
        JavaScriptDispatcher.getInstance().dispatchBatteryAndSaverStatusChangedMessage(status);
    }

    @Override
    public void networkUnavailable() {
        // The current connection is read again, so a lost network with another still up reports
        // wifi or cellular instead of none.
        if (!NetworkConnectionHelper.isConnected(MainActivity.this)) {
            if (JavaScriptDispatcher.getInstance() != null) {
                JavaScriptDispatcher.getInstance().dispatchNetworkStatusChanged("none");
            }
        } else if (NetworkConnectionHelper.isConnectedViaWiFi(MainActivity.this) && JavaScriptDispatcher.getInstance() != null) {
            JavaScriptDispatcher.getInstance().dispatchNetworkStatusChanged("wifi");
        } else if (NetworkConnectionHelper.isConnectedViaMobile(MainActivity.this) && JavaScriptDispatcher.getInstance() != null) {
            JavaScriptDispatcher.getInstance().dispatchNetworkStatusChanged("cellular");
        }

        Map<String, Object> status =
                BatteryHelper.getEnergyAndDataSavingsStatus(MainActivity.this);
        JavaScriptDispatcher.getInstance().dispatchBatteryAndSaverStatusChangedMessage(status);
    }

    /**
     * Successful picker results are handed to MediaManager by request code; crop results are
     * handled for every result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case Picker.PICK_IMAGE_DEVICE:
                    MediaManager.getInstance().setImageIntentData(data);
                    break;
                case Picker.PICK_IMAGE_CAMERA:
                    MediaManager.getInstance().setImageCameraData(data);
                    break;
                case Picker.PICK_VIDEO_DEVICE:
                    MediaManager.getInstance().setVideoIntentData(data);
                    break;
                case Picker.PICK_VIDEO_CAMERA:
                    MediaManager.getInstance().setVideoCameraData(data);
                    break;
                // The CameraX gallery pick drops the take callback, so finishCameraCapture later
                // delivers the cropped image to the pick callback; the picked image is sent to
                // cropping.
                case MediaManager.REQUEST_CODE_SELECT_IMAGE_CAMERA_X:
                    takeImageCallback = null;
                    if (data != null) {
                        CropImageUtil.cropImageForGallery(CropImageUtil.getRealPathFromURI(data.getData(),
                                MainActivity.this), MainActivity.this);
                    }
                    break;
                case Picker.PICK_MEDIA:
                    MediaManager.getInstance().setMediaIntentData(data);
                    break;
                default:
                    break;
            }
        }

        // A successful crop delivers the image; any other result ends the camera flow without one.
        if (requestCode == UCrop.REQUEST_CROP) {
            if (resultCode == RESULT_OK) {
                handleCropResult(data);
            } else {
                finishCameraCapture();
            }
        }
    }

    /**
     * Back order: the in-app browser first, then on the main page the camera fragment or the
     * page's own back handler, otherwise WebView history, and finally the default behavior.
     */
    @Override
    public void onBackPressed() {

        try {
            // While the in-app browser is visible and closing is disabled, back does nothing.
            if (binding.appBrowser.getRoot().getVisibility() == View.VISIBLE) {
                if (appBrowserCloseEnabled) {
                    WebBackForwardList backForwardList = binding.appBrowser.webAltWebview.copyBackForwardList();

                    boolean doNotGoBack = false;
                    // Same about:blank rule as the browser's back button.
                    if (backForwardList.getSize() > 1 && backForwardList.getCurrentIndex() == 1) {
                        String firstUrl = backForwardList.getItemAtIndex(0).getUrl();
                        if (StringUtils.equalsIgnoreCase(firstUrl, "about:blank")) {
                            doNotGoBack = true;
                        }
                    }

                    if (binding.appBrowser.webAltWebview.canGoBack() && !doNotGoBack) {
                        binding.appBrowser.webAltWebview.goBack();
                    } else {
                        // Closing by back key hides the browser without calling the page's close
                        // callbacks, unlike closeAppBrowserClick.
                        binding.appBrowser.getRoot().setVisibility(View.GONE);
                        binding.appBrowser.webAltWebview.loadUrl("about:blank");
                        binding.appBrowser.webAltWebview.clearCache(true);
                        binding.appBrowser.webAltWebview.clearHistory();
                    }
                }
            } else if (StringUtils.equals(binding.localWebview.getUrl(), Application.getResourceHelper().getMainURL())) {

                // Check if Fragment exists
                Fragment cameraFragment =
                        getSupportFragmentManager()
                                .findFragmentByTag("Camera_Fragment");
                // The camera fragment is checked only when the local WebView shows the main URL.
                if (cameraFragment != null && cameraFragment.isVisible()) {
                    getSupportFragmentManager()
                            .beginTransaction()
                            .remove(cameraFragment)
                            .commit();
                    binding.localWebview.setVisibility(View.VISIBLE);
                } else {
                    JavaScriptDispatcher.getInstance().onBackPressed();
                }

            } else {
                // On other pages WebView history is used first; with none left the activity
                // handles back by default.
                if (binding.localWebview.canGoBack()) {
                    binding.localWebview.goBack();
                } else {
                    super.onBackPressed();
                }
            }
        } catch (UnsupportedBuildFlavorException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application is told first; the background sync alarm is cancelled while the activity
        // exists.
        Application.getInstance().onMainActivityStarted();
        SyncManager.getInstance().cancelSyncAlarmService(getApplicationContext());
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        reloadOnResume = false;
        SplashScreen.installSplashScreen(this);
        setContentView(binding.getRoot());
        KonsoleDialogManager.init(this, binding);
        // The tracking dialog is shown until its setting records that it was shown.
        if (!SettingsHelper.getBoolean(MainActivity.this, KonsoleDialogManager.SETTINGS_KEY_TRACKING_DIALOG_SHOWN, false)) {
            KonsoleDialogManager.getInstance().showTrackingDialogOnFirstStart();
        }

        // disable logging
        Utils.disableLogging();

        // refresh the file store copy
        Application.getInstance().getDatabaseConfig().refreshFileStoreDBCopy(getApplicationContext());

        // JavaScriptDispatcher posts loadUrl requests to WebViewLoadUrlCallback on the main
        // looper; it is initialized before the handlers and WebBridgeManager that depend on it.
        JavaScriptDispatcher.init(getMainLooper(), new WebViewLoadUrlCallback());
        // The activity service is bound here; onDestroy unbinds it.
        Player.getInstance().bindActivityService(this);

        configureLocalWebView();

        // Paths that interceptRequest leaves to the WebView when no image is stored.
        allowedFilePaths = new String[]{getExternalFilesDir(null).getAbsolutePath(),
                this.getFilesDir().getAbsolutePath()
        };

        Application.getInstance().getFirebaseTracker().initFirebaseInstance(this);

        UIUtils.orientationConfigs(this);

        // A positive resource id enables the splash animation; onboarding then waits for the
        // animation to end, be cancelled or repeat in ONCE mode, and without an animation it is
        // checked at once.
        if (Application.getResourceHelper().getSplashAnimation() > 0) {

            binding.animationSplash.animationView.setImageAssetsFolder("lottie");
            binding.animationSplash.animationView.setAnimation(Application.getResourceHelper().getSplashAnimation());

            binding.animationSplash.animationView.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // In ONCE mode the splash is hidden at the end or first repeat; looping modes
                    // are stopped by checkSyncState instead.
                    if (Application.getResourceHelper().getSplashAnimationCycle() == ResourceHelper.SplashAnimationCycle.ONCE) {
                        binding.animationSplash.animationView.cancelAnimation();
                        binding.animationSplash.getRoot().setVisibility(View.GONE);
                    }
                    showOnboardingOnFirstRun();
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    showOnboardingOnFirstRun();
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                    if (Application.getResourceHelper().getSplashAnimationCycle() == ResourceHelper.SplashAnimationCycle.ONCE) {
                        binding.animationSplash.animationView.cancelAnimation();
                        binding.animationSplash.getRoot().setVisibility(View.GONE);
                        showOnboardingOnFirstRun();
                    }
                }
            });
            binding.animationSplash.animationView.addAnimatorUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {

                }
            });

            binding.animationSplash.getRoot().setVisibility(View.VISIBLE);

            ResourceHelper.SplashAnimationCycle animationCycle =
                    Application.getResourceHelper().getSplashAnimationCycle();

            // Looping modes repeat forever until checkSyncState cancels them, with a progress bar
            // only in the WITH_PROGRESS mode; ONCE gets repeat count 1, which the listener cancels
            // at the first repeat.
            if (animationCycle == ResourceHelper.SplashAnimationCycle.CYCLE_UNTIL_SYNC_END ||
                    animationCycle == ResourceHelper.SplashAnimationCycle.CYCLE_UNTIL_SYNC_END_WITH_PROGRESS) {
                binding.animationSplash.animationView.setRepeatMode(LottieDrawable.RESTART);
                binding.animationSplash.animationView.setRepeatCount(LottieDrawable.INFINITE);
            } else if (Application.getResourceHelper().getSplashAnimationCycle() ==
                    ResourceHelper.SplashAnimationCycle.ONCE) {
                binding.animationSplash.animationView.setRepeatCount(1);
            }

            if (animationCycle == ResourceHelper.SplashAnimationCycle.CYCLE_UNTIL_SYNC_END_WITH_PROGRESS) {
                binding.animationSplash.animationSyncProgress.setVisibility(View.VISIBLE);
            } else {
                binding.animationSplash.animationSyncProgress.setVisibility(View.GONE);
            }
            binding.animationSplash.animationView.playAnimation();
        } else {
            showOnboardingOnFirstRun();
        }

        syncScreenView = binding.includeSync.syncScreen;
        syncProgressBar = binding.includeSync.syncProgress;
        rootLayout = binding.rootLayout;
        // Bound to the main thread's looper, as onCreate runs there.
        syncHandler = new Handler();

        // The sync service is started; its alarm is cancelled in onStart and restarted in onStop.
        SyncManager.getInstance().startService(getApplicationContext());

        KonsoleCast.getInstance().init(this);

        // Both command handlers use the main looper, so their callbacks may touch views.
        playerHandler = new Handler(getMainLooper(), new PlayerMessageCallback());
        generalHandler = new GeneralHandler(MainActivity.this,
                getMainLooper(),
                new GeneralMessageCallback());
        backgroundHandler = new Handler(getMainLooper());

        // Initialize the WebBridge Manager with the PlayerHandler and GeneralHandler
        WebBridgeManager.init(playerHandler, generalHandler);

        // Check whether a first sync is needed
        boolean fileStoreDataSynced = SettingsHelper.getBoolean(MainActivity.this, "first_sync_status", false);
        // Saved store names are compared with the current constants and then overwritten, e.g.
        // saved A against current B sets the changed flag now, and the next start reads B and
        // leaves it false.
        String currentFileStoreName = SettingsHelper.getString(MainActivity.this, "current_data_files_name", "");
        fileStoreChanged = !StringUtils.equalsIgnoreCase(currentFileStoreName, Constants.DATA_FILES_STORE_NAME);
        SettingsHelper.set(MainActivity.this, "current_data_files_name", Constants.DATA_FILES_STORE_NAME);

        String currentImgFileStoreName = SettingsHelper.getString(MainActivity.this, "current_image_files_name", "");
        imageStoreChanged = !StringUtils.equalsIgnoreCase(currentImgFileStoreName, Constants.IMAGES_STORE_NAME);
        SettingsHelper.set(MainActivity.this, "current_image_files_name", Constants.IMAGES_STORE_NAME);

        // A full sync is shown when the first sync is undone or a store name changed.
        if (!fileStoreDataSynced || fileStoreChanged || imageStoreChanged) {
            // This is usually the case if the App is used the first time
            // It will be skipped every time the App get's started up again.

            syncScreenView.setVisibility(View.VISIBLE);
            // Offline, only the no-internet icon is shown; networkAvailable starts the sync later.
            if (NetworkConnectionHelper.isConnected(MainActivity.this)) {
                syncProgressBar.setVisibility(View.VISIBLE);
                startFileSync();
            } else {
                binding.includeSync.noInternetIcon.setVisibility(View.VISIBLE);
            }
        }

        configureAppBrowserWebView();
        // Clears the last picked media so an upload cannot send a file chosen in an earlier
        // session.
        SettingsHelper.set(MainActivity.this, "pref_last_used_media", "");

        // The ad module gets the root view to place its companion views.
        Application.getInstance().getAdswizz().addCompanionViewLayout(binding.getRoot());
        if (getApplication() instanceof UserCentricsInterface) {
            ((UserCentricsInterface) getApplication()).showUsercentricsFirstLayer(binding.userCentricsView);
        }

        Application.getInstance().getQuantyooTracker().fireAppTrackingEvent(getApplicationContext(),
                "fix:app:open");

        // Call onAppInstalled only once, based on a SharedPreference
        if (!(SettingsHelper.contains(getApplicationContext(), "MATOMO_FIRST_START"))) {
            Application.getInstance().getMatomoTracker().onAppInstalled(getApplicationContext());
            SettingsHelper.set(getApplicationContext(), "MATOMO_FIRST_START", true);
        }

        Application.getInstance().getMatomoTracker().onAppOpened(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Application.getInstance().onMainActivityStopped();
        // The dispatcher is cleaned and the pause runnable cancelled before the WebView is
        // destroyed.
        JavaScriptDispatcher.clean();
        allowedFilePaths = null;
        backgroundHandler.removeCallbacks(webViewPauseRunnable);
        backgroundHandler = null;
        // The WebView is destroyed while binding is still set; binding is nulled right after.
        destroyLocalWebView();
        KonsoleDialogManager.clean();
        binding = null;
        // Queued messages are dropped before the handlers are nulled, so none reaches the
        // destroyed activity.
        playerHandler.removeCallbacksAndMessages(null);
        generalHandler.removeCallbacksAndMessages(null);
        WebBridgeManager.clean();
        KonsoleCast.getInstance().clean();
        DocumentStoreManager.cleanUp();
        playerHandler = null;
        generalHandler = null;
        syncInProgress = false;
        reloadOnResume = false;

        Application.getInstance().getQuantyooTracker().fireAppTrackingEvent(getApplicationContext(),
                "fix:app:close");

        Player.getInstance().unbindActivityService(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only intents with an action replace the current one; handleLaunchIntent processes it on
        // the following onResume.
        if (intent != null) {
            if (intent.getAction() != null) {
                setIntent(intent);
            }
        }
    }

    /**
     * Marks the activity paused first, so a pause runnable posted below sees that state.
     */
    @Override
    protected void onPause() {
        super.onPause();
        activityPaused = true;
        JavaScriptDispatcher.getInstance().onWebViewPause();
        // All pending player and general messages are dropped, including the repeating position
        // and sleep-timer updates.
        playerHandler.removeCallbacksAndMessages(null);
        generalHandler.removeCallbacksAndMessages(null);
        // Removing the runnable first keeps only one scheduled pause.
        backgroundHandler.removeCallbacks(webViewPauseRunnable);

        // We need to make sure that the WebView is ready to execute the on pause call
        if (JavaScriptDispatcher.getInstance().isReady()) {
            // Pause the WebViews delayed, onResume cancels it if the app comes back in time
            backgroundHandler.postDelayed(webViewPauseRunnable, 2400L);
        } else {
            // Pause the WebViews right away and reload them on resume
            backgroundHandler.post(webViewPauseRunnable);
            // When the page was not ready, the WebViews are paused immediately and reloaded on the
            // next resume.
            reloadOnResume = true;
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so these calls rely on onResume having registered each one.
        unregisterReceiver(Application.getConnectionHelper());
        NetworkConnectionHelper.removeListener(this);
        unregisterReceiver(downloadCompleteReceiver);
        unregisterReceiver(batteryReceiver);
        KonsoleCast.getInstance().removeKonsoleCastListener();

        // The measurement module is initialized on first use before the stop event is reported.
        if (Application.getInstance() instanceof INFOnlineModuleInterface) {
            if (!((INFOnlineModuleInterface) Application.getInstance()).isINFOnlineInitialized()) {
                ((INFOnlineModuleInterface) Application.getInstance()).initINFOnlineModule(this);
            }
            ((INFOnlineModuleInterface) Application.getInstance()).infonlineOnActivityStop();
        }

        // The observer is created again in the next onResume.
        if (settingsObserver != null) {
            getApplicationContext().getContentResolver().unregisterContentObserver(settingsObserver);
            settingsObserver = null;
        }

    }

    /**
     * Replays the deferred request for a granted permission by calling the original method again,
     * which re-checks the permission and now proceeds; a denial leaves the request unrun.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);


        switch (requestCode) {
            case SystemCommands.REQUEST_WRITE_PERMISSION:
                if (PermissionHelper.getInstance().permissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (pendingShareData != null) {
                        shareDataWithStorageAccess(pendingShareData);
                    }
                }
                break;
            case MediaManager.REQUEST_CODE_UPLOAD_MEDIA:
                if (PermissionHelper.getInstance().permissionGranted(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    if (pendingBundle != null) {
                        uploadFileFromBundle(pendingBundle);
                    }
                }
                break;
            case MediaManager.REQUEST_CODE_SELECT_IMAGE:
                if (PermissionHelper.getInstance().permissionGranted(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    if (pendingBundle != null) {
                        openImageGalleryFromBundle(pendingBundle);
                    }
                }
                break;
            case MediaManager.REQUEST_CODE_SELECT_VIDEO:
                if (PermissionHelper.getInstance().permissionGranted(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    if (pendingBundle != null) {
                        openVideoGalleryFromBundle(pendingBundle);
                    }
                }
                break;
            case MediaManager.REQUEST_CODE_SELECT_MEDIA:
                if (PermissionHelper.getInstance().permissionGranted(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    if (pendingBundle != null) {
                        openMediaGalleryFromBundle(pendingBundle);
                    }
                }
                break;
            case MediaManager.REQUEST_CODE_TAKE_PICTURE:
                if (PermissionHelper.getInstance().permissionGranted(this, Manifest.permission.CAMERA)) {
                    if (pendingBundle != null) {
                        openCameraFromBundle(pendingBundle);
                    }
                }
                break;
            case MediaManager.REQUEST_CODE_RECORD_VIDEO:
                if (PermissionHelper.getInstance().permissionGranted(this, Manifest.permission.CAMERA)) {
                    if (pendingBundle != null) {
                        recordVideoFromBundle(pendingBundle);
                    }
                }
                break;
            case MediaManager.REQUEST_CODE_RECORD_AUDIO:
                if (PermissionHelper.getInstance().permissionGranted(this, Manifest.permission.RECORD_AUDIO)) {
                    if (pendingBundle != null) {
                        startAudioRecordingFromBundle(pendingBundle);
                    }
                }
                break;
            // Request code 20001 carries the deferred download, cleared once enqueued.
            case 20001:
                if (PermissionHelper.getInstance().permissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (pendingDownloadInfo != null) {
                        enqueueDownload(pendingDownloadInfo.getArgs(),
                                pendingDownloadInfo.getDownloadBundle());
                        pendingDownloadInfo = null;
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page calls are enabled again and any pending WebView pause is cancelled before the
        // resume message is sent.
        JavaScriptDispatcher.getInstance().allowJSFuncCalls(true);
        backgroundHandler.removeCallbacks(webViewPauseRunnable);
        JavaScriptDispatcher.getInstance().dispatchOnAppResumeMessage();

        // Mirrors onPause: the connection receiver, network listener and cast listener are
        // registered again here.
        registerReceiver(Application.getConnectionHelper(), Application.getConnectionIntentFilter());
        NetworkConnectionHelper.addListener(MainActivity.this);
        KonsoleCast.getInstance().setKonsoleCastListener(castListener);

        if (Application.getInstance() instanceof INFOnlineModuleInterface) {
            if (!((INFOnlineModuleInterface) Application.getInstance()).isINFOnlineInitialized()) {
                ((INFOnlineModuleInterface) Application.getInstance()).initINFOnlineModule(this);
            }
            ((INFOnlineModuleInterface) Application.getInstance()).infonlineOnActivityStart();
        }

        boolean syncDone = SettingsHelper.getBoolean(MainActivity.this, "first_sync_status", false);
        // When online and not syncing, a sync always starts; the sync screen is shown only when a
        // full first sync is needed.
        if (NetworkConnectionHelper.isConnected(MainActivity.this)) {
            if (!syncInProgress) {
                if (!syncDone || fileStoreChanged || imageStoreChanged) {
                    syncProgressBar.setVisibility(View.VISIBLE);
                    syncScreenView.setVisibility(View.VISIBLE);
                }
                startFileSync();
            }
        }

        // With the first sync done and store names unchanged, the page is shown at once while any
        // sync runs in the background.
        if (syncDone && !fileStoreChanged && !imageStoreChanged) {
            runOnUiThread(() -> showLocalWebViewAfterSync());
        }

        // Resumes only what webViewPauseRunnable paused; a reload requested during the pause
        // happens here.
        if (webViewPaused.get()) {
            binding.localWebview.resumeTimers();
            binding.localWebview.onResume();
            binding.appBrowser.webAltWebview.resumeTimers();
            binding.appBrowser.webAltWebview.onResume();
            if (reloadOnResume) {
                binding.localWebview.reload();
            }
            reloadOnResume = false;
        }

        // Cleared on every resume, so interceptRequest serves stored files again.
        webViewPaused.set(false);

        // Without a running sync, the periodic sync restarts after 3 seconds.
        if (!syncInProgress) {
            syncHandler.removeCallbacks(syncRunnable);
            syncHandler.postDelayed(syncRunnable, 3000);
        }

        // Registered here and unregistered in onPause.
        registerReceiver(downloadCompleteReceiver, new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // The launch intent is handled after the WebViews are resumed; the download status update
        // is queued on the general handler.
        handleLaunchIntent();
        generalHandler.sendEmptyMessage(Constants.ACTION_DOWNLOAD_UPDATE_STATUS);
        // Power-save changes on every version; the background-data restriction action exists only
        // from API 24.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // no modes for older versions
            intentFilter.addAction(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED);
        }
        registerReceiver(batteryReceiver, intentFilter);
        activityPaused = false;

        // The settings observer watches the whole system settings tree with descendants.
        settingsObserver = new SystemSettingsObserver(this, new Handler());

        getApplicationContext().getContentResolver()
                .registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The background sync alarm stays off while the activity is started; onStop restarts it.
        SyncManager.getInstance().cancelSyncAlarmService(getApplicationContext());
        DocumentStoreManager.init(getApplicationContext(), generalHandler);
        // The player service is bound for the visible period and unbound in onStop if still marked
        // bound.
        Player.getInstance().bindService(this);
        playerBound = true;
        BreakingPush.getInstance().onMainActivityStart();
        BreakingPush.getInstance().registerPushListener(pushListener);
        BreakingPush.getInstance().registerConfigurationChangeListener(pushConfigListener);
        backgroundHandler.removeCallbacks(webViewPauseRunnable);
        Application.getInstance().getQuantyooTracker().fireAppTrackingEvent(getApplicationContext(),
                "fix:app:onfocus");
        Application.getInstance().getAdswizz().onAppEnteredForeground();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Foreground syncing stops: syncRunnable and its messages are removed, observers detached
        // and any sync cancelled.
        syncHandler.removeCallbacksAndMessages(null);
        removeSyncObservers();
        syncInProgress = false;
        // playerBound keeps the unbind from running twice after the video action already unbound.
        if (playerBound) {
            Player.getInstance().unBindService(this);
            playerBound = false;
        }
        // Only the repeating position and sleep-timer messages are removed; other queued player
        // commands stay.
        playerHandler.removeMessages(Constants.ACTION_CALL_PLAYER_POS_JS_FUNC);
        playerHandler.removeMessages(Constants.ACTION_CALL_PLAYER_SLEEP_TIMER_JS_FUNC);
        JavaScriptDispatcher.getInstance().removeHandlerMessages();
        DocumentStoreManager.cancelSync();
        // Syncing moves to the background alarm service until the next onStart.
        SyncManager.getInstance().startSyncAlarmService(getApplicationContext());
        BreakingPush.getInstance().unregisterPushListener(pushListener);
        BreakingPush.getInstance().unregisterConfigurationChangeListener(pushConfigListener);
        Application.getInstance().getQuantyooTracker().fireAppTrackingEvent(getApplicationContext(),
                "fix:app:offfocus");
        Application.getInstance().getAdswizz().onAppEnteredBackground();
    }

    /**
     * Touches that reach the activity itself also go through the two-finger detector.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (twoFingerDetector.onTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Removes only observers owned by this activity; safe to call when a store was never set.
     */
    public void removeSyncObservers() {
        if (fileDataStore != null) {
            fileDataStore.getState().removeObservers(MainActivity.this);
        }

        if (imageDataStore != null) {
            imageDataStore.getState().removeObservers(MainActivity.this);
        }
    }

    /**
     * Coalesces requests: any queued position update is replaced by one 100 ms later, which then
     * repeats every 10 seconds.
     */
    public void sendPlayerPositionToWebView() {
        playerHandler.removeMessages(Constants.ACTION_CALL_PLAYER_POS_JS_FUNC);
        playerHandler.sendEmptyMessageDelayed(Constants.ACTION_CALL_PLAYER_POS_JS_FUNC, 100);
    }

    /**
     * Coalesces sleep-timer updates into one 100 ms later, which then repeats every 29.5 seconds
     * while a timer runs.
     */
    public void sendPlayerSleepTimerToWebView() {
        playerHandler.removeMessages(Constants.ACTION_CALL_PLAYER_SLEEP_TIMER_JS_FUNC);
        playerHandler.sendEmptyMessageDelayed(Constants.ACTION_CALL_PLAYER_SLEEP_TIMER_JS_FUNC, 100);
    }

    /**
     * Opens the in-app browser with the default flags from SystemCommands and no title, callbacks,
     * headers or user agent.
     */
    public void showDefaultInAppWebView(String url) {
        Bundle data = new Bundle();
        data.putString("url", url);
        data.putBoolean("showNavi", SystemCommands.APP_BROWSER_DEFAULT_SHOW_NAVI);
        data.putBoolean("showRefresh", SystemCommands.APP_BROWSER_DEFAULT_SHOW_REFRESH);
        data.putBoolean("showHome", SystemCommands.APP_BROWSER_DEFAULT_SHOW_HOME);
        data.putBoolean("showShare", SystemCommands.APP_BROWSER_DEFAULT_SHOW_SHARE);
        data.putBoolean("showClose", SystemCommands.APP_BROWSER_DEFAULT_SHOW_CLOSE);
        data.putBoolean("openLinksExtern", SystemCommands.APP_BROWSER_DEFAULT_OPEN_LINKS_EXTERN);

        openAppBrowser(data);
    }

    /**
     * Serves onboarding pages from the resource helper and gives each the shared close listener.
     */
    private static class OnboardingPagerAdapter extends FragmentStatePagerAdapter {

        private final View.OnClickListener clickListener;

        public OnboardingPagerAdapter(@NonNull FragmentManager fm, int behavior, View.OnClickListener listener) {
            super(fm, behavior);
            this.clickListener = listener;
        }

        @Override
        public int getCount() {
            // The page count is the array length, including null entries.
            return Application.getResourceHelper().getOnBoardingPages().length;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // A position with no page gets a page built around the notification large icon.
            if (Application.getResourceHelper().getOnBoardingPages().length > position &&
                    Application.getResourceHelper().getOnBoardingPages()[position] != null) {
                OnBoardingPage page = Application.getResourceHelper().getOnBoardingPages()[position];
                page.setCloseBtnClickListener(clickListener);
                return page;
            } else {
                OnBoardingBackgroundImage img = new OnBoardingBackgroundImage(Application.getResourceHelper().getNotificationLargeIcon());

                return new OnBoardingPage.Builder(img).build();
            }
        }
    }

    /**
     * Handles the player messages from the WebBridge
     */
    class PlayerMessageCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(@NonNull Message playerMessage) {
            int actionId = playerMessage.what;

            switch (actionId) {
                case Constants.ACTION_PLAYER_PLAY: { // play
                    // PLAY reads every option from the message bundle; the client-side ad path
                    // returns early and leaves playback to the ad module.
                    Bundle playBundle = playerMessage.getData();
                    boolean handleSSAI = playBundle.getBoolean("handleAdswizzClientSideInsertion");
                    // The ad path stops playback, reports buffering to the page, and passes the
                    // bundle and playerHandler to the ad request, with adswizzParameter when
                    // present.
                    if (handleSSAI) {
                        // Stop the current player
                        if (Player.getInstance().isPlaying() || Player.getInstance().isBuffering()) {
                            Player.getInstance().stopStream();
                        }

                        // Fake Event for the WebView
                        Player.getInstance().sendFakeBufferingPlayerStateToWeb();

                        // Request Ad !
                        if (playBundle.get("adswizzParameter") != null) {
                            Application.getInstance().getAdswizz().requestClientSideAdswizzAd(playBundle, playerHandler, playBundle.getString("adswizzParameter"));
                        } else {
                            Application.getInstance().getAdswizz().requestClientSideAdswizzAd(playBundle, playerHandler, null);
                        }

                        return true;
                    }
                    // url may be replaced by a downloaded file's path below.
                    String mediaURL = playBundle.getString("url", null);
                    String downloadID = playBundle.getString("downloadID", null);
                    String tag = playBundle.getString("tag", null);

                    // Defaults: pos 0, posDTTS unset, speed 1.0, maxBitrate Integer.MIN_VALUE and
                    // startNow true.
                    long startPos = playBundle.getLong("pos", 0);
                    long startPosDTTS = playBundle.getLong("posDTTS", C.TIME_UNSET);
                    float playbackSpeed = playBundle.getFloat("playbackSpeed", 1.0F);
                    int maxBitrate = playBundle.getInt("maxBitrate", Integer.MIN_VALUE);

                    boolean startPlay = playBundle.getBoolean("startNow", true);
                    List<PlaylistMediaItem> playList = null;

                    // The playlist is taken out before the bundle is copied into the metadata.
                    if (playBundle.containsKey("playlist")) {
                        playList =
                                (List<PlaylistMediaItem>) playBundle.getSerializable("playlist");
                    }

                    // A finished download replaces the URL with its local path; an unfinished or
                    // unknown one keeps the stream URL.
                    Pair<String, String> downloadedMediaURI = null;
                    if (StringUtils.isNotEmpty(downloadID)) {
                        downloadedMediaURI = getDownloadedFileUri(downloadID);
                        if (downloadedMediaURI != null && StringUtils.isNotEmpty(downloadedMediaURI.first)) {
                            mediaURL = downloadedMediaURI.first;
                        }
                    }

                    // Without any URL the request ends.
                    if (StringUtils.isEmpty(mediaURL)) {
                        return true;
                    }

                    String title = playBundle.getString("metaTitle", null);
                    String artist = playBundle.getString("metaArtist", null);
                    String albumCover = playBundle.getString("metaCover", null);
                    String metaURL = playBundle.getString("metaUrl", null);

                    // With no title, artist or meta URL, a fallback meta URL from resources is
                    // used.
                    if (StringUtils.isEmpty(title) && StringUtils.isEmpty(artist) && StringUtils.isEmpty(metaURL)) {
                        metaURL = getString(R.string.metadata_fallback_url);
                    }

                    // Removed so the play bundle stored in the metadata carries no playlist.
                    playBundle.remove("playlist");

                    // The metadata keeps its own copy of the bundle, which the cast listeners read
                    // back.
                    Player.MetaData playingTrackMetaData = new Player.MetaData(title, artist, albumCover, metaURL, false, new Bundle(playBundle));
                    Player.TrackingData trackingData = new Player.TrackingData();

                    // trackingTitle defaults to the media URL.
                    String trackingTitle = playBundle.getString("trackingTitle", mediaURL);
                    String quantyooParameter = playBundle.getString("quantyooParameter", "");
                    trackingData.setAtinternetTitle(trackingTitle);
                    trackingData.setFirebaseTitle(trackingTitle);
                    String ivwCategory = playBundle.getString("trackingIVWCategory");
                    if (StringUtils.isNotEmpty(ivwCategory)) {
                        trackingData.setIvwCategory(ivwCategory);
                    }
                    trackingData.setQuantyooTrackingData(new Player.QuantyooTrackingData(trackingTitle,
                            title, artist, quantyooParameter, false));

                    String matomoParameter = playBundle.getString("matomoParameter", "");
                    if (StringUtils.isNotEmpty(matomoParameter)) {
                        trackingData.setMatomoTrackingData(new Player.MatomoTrackingData(matomoParameter));
                    }

                    // The running stream's progress is saved in seconds before switching, e.g.
                    // 95,500 ms becomes 95.5.
                    if (Player.getInstance().isPlaying() && PlayerSaveStateHelper.getInstance().isPlayerStateUpdateRunning()) {
                        // The app was just playing a stream so we force an update to store the results before starting to play a new stream
                        String hashedUrl = Player.getInstance().getCurrentMetadataUrlHash();
                        if (StringUtils.isNotEmpty(hashedUrl)) {
                            double currentPosition = Player.getInstance().getCurrentPosition() / 1000.0;
                            double duration = Player.getInstance().getDuration() / 1000.0;
                            PlayerSaveStateHelper.getInstance().updatePlayerStateWithoutServiceConnection(getApplicationContext(), hashedUrl, currentPosition, duration);
                        }
                    }
                    // Store the play position for this stream if requested
                    boolean rememberLastPosition = playBundle.getBoolean("rememberLastPos", false);

                    // While a cast device is connected the media goes there and remembered
                    // positions are not stored.
                    if (KonsoleCast.getInstance().isConnected()) {

                        // Prepare the Stream to be played
                        String castTitle = StringUtils.isEmpty(title) ? getString(R.string.app_name) : title;
                        String castSubTitle = StringUtils.isEmpty(artist) ?
                                getString(R.string.cast_default_subtitle) : artist;
                        // Missing title and artist get resource defaults, and a cover not starting
                        // with http is replaced by the default cover.
                        String castCover = StringUtils.isEmpty(albumCover) ||
                                !StringUtils.startsWithIgnoreCase(albumCover, "http") ?
                                getString(R.string.cast_default_cover) : albumCover;

                        KonsoleCastMedia.Builder builder
                                = new KonsoleCastMedia.Builder(mediaURL)
                                .setTitle(castTitle)
                                .setSubTitle(castSubTitle)
                                .setCoverUrl(castCover)
                                .setStartPos(startPos)
                                .setStreamType(KonsoleCastMedia.STREAM_TYPE_UNKNOWN) //Use contentType as type
                                .setContentType(KonsoleCastMedia.Builder.ContentType.Audio);

                        KonsoleCast.getInstance().playCastMedia(builder.build());
                        // isCastPlay lets onCastDeviceDisconnected resume this media on the local
                        // player.
                        if (playingTrackMetaData.playBundle != null) {
                            playingTrackMetaData.playBundle.putBoolean("isCastPlay", true);
                        }
                        Player.getInstance().updateMetaData(playingTrackMetaData);

                        // Remember Last Position cannot start if the Cast is connected
                        rememberLastPosition = false;
                    } else {
                        // The local player is set up for audio before playStream receives all
                        // options.
                        Player.getInstance().setup(MainActivity.this, null, null, Player.STREAM_TYPE_AUDIO);

                        Player.PlayerPlayData playerPlayData = new Player.PlayerPlayData(getApplicationContext(), mediaURL, null, tag,
                                false, playingTrackMetaData, trackingData, startPos, startPosDTTS, playbackSpeed, maxBitrate, playList, startPlay);
                        Player.getInstance().playStream(playerPlayData);
                    }

                    // The position key is the MD5 of the stream URL, using the download's stored
                    // url rather than the local path.
                    if (rememberLastPosition) {
                        if (downloadedMediaURI != null) {
                            mediaURL = downloadedMediaURI.second;
                        }
                        if (StringUtils.isEmpty(mediaURL)) {
                            return true;
                        }
                        // The record keeps all bundle values plus id, type and a Unix timestamp.
                        String id = Utils.convertUrlToMD5(mediaURL);
                        Map<String, Object> mapData = Utils.bundleToMap(playBundle);
                        mapData.put("id", id);
                        mapData.put("typ", "player.state.progress.info");
                        mapData.put("ts", Utils.getUnixTimestamp());

                        mapData.remove("rememberLastPos");
                        // rememberTimeout is stored under the name timeout.
                        if (mapData.containsKey("rememberTimeout")) {
                            mapData.put("timeout", mapData.get("rememberTimeout"));
                            mapData.remove("rememberTimeout");
                        }

                        // Update Player information
                        playingTrackMetaData.urlHash = id;
                        PlayerSaveStateHelper.getInstance().updatePlayerStateForThisStream(getApplicationContext(), mapData, null);
                    }
                    break;
                }
                // Pause goes to the cast device while connected, else to the local player.
                case Constants.ACTION_PLAYER_PAUSE: // pause
                    if (KonsoleCast.getInstance().isConnected()) {
                        KonsoleCast.getInstance().pause();
                    } else {
                        Player.getInstance().pauseStream();
                    }
                    break;
                // On a cast device stop only pauses; locally it stops only a playing or buffering
                // stream.
                case Constants.ACTION_PLAYER_STOP: // stop
                    if (KonsoleCast.getInstance().isConnected()) {
                        KonsoleCast.getInstance().pause();
                    } else {
                        if (Player.getInstance().isPlaying() || Player.getInstance().isBuffering()) {
                            Player.getInstance().stopStream();
                        }
                    }
                    break;
                case Constants.ACTION_PLAYER_RESUME: // resume
                    if (KonsoleCast.getInstance().isConnected()) {
                        KonsoleCast.getInstance().resume();
                    } else {
                        Player.getInstance().resumeStream(MainActivity.this);
                    }
                    break;
                // Seek priority: toDTTS in Unix ms, local only; else toTime seconds; else relative
                // seconds, e.g. toTime 90 seeks to 90,000 ms and relative -15 seeks back 15,000
                // ms.
                case Constants.ACTION_PLAYER_SEEK: { // seek
                    Bundle seekBundle = playerMessage.getData();
                    int toTime = seekBundle.getInt("toTime", -1);
                    int relativeSeconds = seekBundle.getInt("relative", 0);

                    long seekDTTS = seekBundle.getLong("toDTTS", -1);

                    // An absolute timestamp while cast is connected is ignored, but progress is
                    // still saved below.
                    if (seekDTTS > 0) {
                        if (!KonsoleCast.getInstance().isConnected()) {
                            Player.getInstance().seekToUnixTimestampMs(seekDTTS);
                            // Send a player update to the WebView right away
                            sendPlayerPositionToWebView();
                        }
                    } else if (toTime >= 0) {
                        // The cast device is used when it has a current media item.
                        if (KonsoleCast.getInstance().hasCurrentMediaItem()) {
                            KonsoleCast.getInstance().seek(false, (long) toTime * 1000L);
                        } else {
                            Player.getInstance().seekTo(false, toTime * 1000);
                        }
                    } else if (relativeSeconds != 0) {
                        if (KonsoleCast.getInstance().hasCurrentMediaItem()) {
                            KonsoleCast.getInstance().seek(true, (long) relativeSeconds * 1000L);
                        } else {
                            Player.getInstance().seekTo(true, relativeSeconds * 1000);
                        }
                    }

                    // Playing streams save progress at once; a paused one saves position and
                    // duration in seconds under its URL hash, if it has one.
                    if (Player.getInstance().isPlaying()) {
                        PlayerSaveStateHelper.getInstance().forceUpdateCurrentPlayInfoNow(MainActivity.this);
                    } else {
                        String hashedUrl = Player.getInstance().getCurrentMetadataUrlHash();
                        if (StringUtils.isEmpty(hashedUrl)) {
                            return true;
                        }
                        double currentPosition = Player.getInstance().getCurrentPosition() / 1000.0;
                        double duration = Player.getInstance().getDuration() / 1000.0;
                        PlayerSaveStateHelper.getInstance().updatePlayerStateWithoutServiceConnection(getApplicationContext(), hashedUrl, currentPosition, duration);
                    }
                    break;
                }
                case Constants.ACTION_CALL_PLAYER_POS_JS_FUNC: { // send player position

                    // Local positions are sent only when no cast device is playing.
                    boolean connected = KonsoleCast.getInstance().isPlaying();


                    if (!connected) {
                        Player playerInstance = Player.getInstance();
                        int mediaState = playerInstance.getPlayerState();
                        boolean isPlaying = mediaState == STATE_BUFFERING ||
                                mediaState == STATE_READY;

                        boolean liveStreamTimeUpdate = playerInstance.isLiveStream() && playerInstance.canSeek() && isPlaying;

                        // Sent for on-demand playback, or for live streams that can seek while
                        // buffering or ready.
                        if ((playerInstance.isPlaying() && !playerInstance.isLiveStream()) || liveStreamTimeUpdate) {
                            String mediaTag = playerInstance.getCurrentMediaInfos() != null ?
                                    playerInstance.getCurrentMediaInfos().getTag() : "";

                            ExoPlayerService.LiveStreamData liveStreamData = playerInstance.getCurrentLiveStreamData();
                            JavaScriptDispatcher.getInstance().dispatchPlayerPositionFunction(playerInstance.getCurrentPosition(),
                                    playerInstance.getDuration(), mediaTag, playerInstance.getBufferedDuration(),
                                    playerInstance.getBufferedPosition(), playerInstance.hasNext(),
                                    playerInstance.hasPrevious(), liveStreamData.currentPositionInUnixTimeMs);
                        }
                    }


                    // The loop reschedules itself every 10 seconds until onPause or onStop removes
                    // it.
                    playerHandler.sendEmptyMessageDelayed(Constants.ACTION_CALL_PLAYER_POS_JS_FUNC, 10000L);
                    break;
                }
                case Constants.ACTION_VIDEO_PLAYER_PLAY: { // start fullscreen player
                    // A missing playlist leaves an empty list.
                    Bundle data = playerMessage.getData();
                    List<PlaylistMediaItem> playlist = new ArrayList<>();
                    if (data.getSerializable("playlist") != null) {
                        playlist = (List<PlaylistMediaItem>) data.getSerializable("playlist");
                    }

                    String videoUrl = data.getString("url");
                    final String strTag = data.getString("tag");
                    // Audio is stopped, unbound and its service stopped before the video activity
                    // starts; playerBound false keeps onStop from unbinding again.
                    if (Player.getInstance().isPlaying() || Player.getInstance().isBuffering()) {
                        Player.getInstance().stopStream();
                    }
                    Player.getInstance().unBindService(MainActivity.this);
                    playerBound = false;
                    stopService(new Intent(MainActivity.this, ExoPlayerService.class));

                    final String playerTitle = getString(R.string.app_name);

                    Intent playerIntent = new Intent(MainActivity.this, FullscreenVideoPlayerActivity.class);

                    // With an empty playlist only the URL and tag are passed; otherwise the
                    // playlist goes with the URL.
                    if(playlist != null) {
                        if (playlist.isEmpty()) {
                            playerIntent.putExtra("streamURL", videoUrl);
                            playerIntent.putExtra("tag", strTag);
                        } else {
                            playerIntent.putExtra("playlist", (Serializable) playlist);
                            playerIntent.putExtra("streamURL", videoUrl);
                        }
                        playerIntent.putExtra("subtitle", data.getString("subtitle"));
                        playerIntent.putExtra("title", playerTitle);
                        playerIntent.putExtra("tag", strTag);

                        String matomoParameter = data.getString("matomoParameter", "");
                        if (StringUtils.isNotEmpty(matomoParameter)) {
                            playerIntent.putExtra("matomoParameter", matomoParameter);
                        }

                        String trackingTitle = StringUtils.isNotEmpty(data.getString("trackingTitle")) ? data.getString("trackingTitle") : null;
                        playerIntent.putExtra("trackingTitle", trackingTitle);

                        String ivwCategory = StringUtils.isNotEmpty(data.getString("trackingIVWCategory"))?data.getString("trackingIVWCategory"):null;
                        playerIntent.putExtra("trackingIVWCategory", ivwCategory);

                    }
                    startActivity(playerIntent);
                    break;
                }

                // A connected device gets the controller dialog, otherwise the device-selection
                // dialog.
                case Constants.ACTION_PLAYER_SHOW_CAST_DIALOG: // show cast menu
                    if (KonsoleCast.getInstance().isConnected()) {
                        KonsoleCast.getInstance().showCastControllerDialog(MainActivity.this);
                    } else {
                        KonsoleCast.getInstance().showCastConnectionDialog(MainActivity.this);
                    }
                    break;
                case Constants.ACTION_PLAYER_ADD_PLAYLIST_ITEM: { // add audio to playlist
                    Bundle bundle = playerMessage.getData();
                    List<PlaylistMediaItem> playlistData =
                            (List<PlaylistMediaItem>) bundle.getSerializable("playlist");
                    int insertPosition = bundle.getInt("position");

                    // The player is set up for audio before items are inserted at the given
                    // position.
                    Player.getInstance().setup(MainActivity.this, null, null, Player.STREAM_TYPE_AUDIO);

                    Player.getInstance().addAudioToPlaylist(playlistData, insertPosition);
                    break;
                }

                case Constants.ACTION_PLAYER_REMOVE_PLAYLIST_ITEM: { // remove item from playlist
                    Bundle removePlaylistData = playerMessage.getData();
                    int removePosition = removePlaylistData.getInt("position");
                    Player.getInstance().removePlaylistItem(removePosition);
                    break;
                }

                case Constants.ACTION_PLAYER_CLEAR_PLAYLIST: // clear playlist
                    Player.getInstance().clearPlaylist(MainActivity.this);
                    break;

                case Constants.ACTION_PLAYER_MOVE_PLAYLIST_ITEM: { // move item in playlist
                    Bundle moveData = playerMessage.getData();
                    int fromIndex = moveData.getInt("itemPosition");
                    int toIndex = moveData.getInt("targetPosition");
                    Player.getInstance().movePlaylistItem(fromIndex, toIndex);
                    break;
                }

                case Constants.ACTION_PLAYER_START_NEXT_PLAYLIST_ITEM: // play next playlist item
                    Player.getInstance().playNextPlaylistItem();
                    break;

                case Constants.ACTION_PLAYER_START_PREVIOUS_PLAYLIST_ITEM: // play previous playlist item
                    // Previous restarts the current item after 5 seconds, e.g. at 7,000 ms it
                    // seeks to 0 and at 3,000 ms it moves to the previous item.
                    if (Player.getInstance().getCurrentPosition() > 5000L) {
                        Player.getInstance().seekTo(0);
                    } else {
                        Player.getInstance().playPreviousPlaylistItem();
                    }
                    break;

                case Constants.ACTION_PLAYER_START_SPECIFIC_PLAYLIST_ITEM: { // jump to playlist item
                    Bundle jumpData = playerMessage.getData();
                    // position must be an Integer in the bundle; any other type is ignored.
                    if (jumpData.get("position") instanceof Integer) {
                        int jumpPosition = jumpData.getInt("position");
                        Player.getInstance().startSpecificPlaylistItem(MainActivity.this, jumpPosition);
                    }
                    break;
                }

                case Constants.ACTION_PLAYER_SET_PLAYBACK_SPEED: // set playback speed
                    // The speed arrives as a Float in obj.
                    Player.getInstance().setPlaybackSpeed((Float) playerMessage.obj);
                    break;

                case Constants.ACTION_PLAYER_SET_SLEEP_TIMER: // set sleep timer
                    // The timer value arrives in arg1; the page is updated right after.
                    TimerManager.getInstance().setSleepTimer(MainActivity.this.getApplicationContext(), playerMessage.arg1);
                    sendPlayerSleepTimerToWebView();
                    break;

                case Constants.ACTION_PLAYER_REMOVE_SLEEP_TIMER: // clear sleep timer
                    TimerManager.getInstance().removeSleepTimer(MainActivity.this.getApplicationContext());
                    sendPlayerSleepTimerToWebView();
                    break;

                case Constants.ACTION_CALL_PLAYER_SLEEP_TIMER_JS_FUNC: { // sleep timer changed
                    // Removing first keeps only one timer loop running.
                    playerHandler.removeMessages(Constants.ACTION_CALL_PLAYER_SLEEP_TIMER_JS_FUNC);

                    // If the timer does not run or we do not track the timer no reason to update the WebView this way
                    if (!TimerManager.getInstance().isTimerEnabled()) {
                        return true;
                    }

                    boolean sleepTimerActive =
                            TimerManager.getInstance().isSleepTimerActive(MainActivity.this.getApplicationContext());
                    String timerValue = SettingsHelper.getString(MainActivity.this, "player.sleep.timer.state", "NO_TIMER");

                    // Remaining time is the stored end time minus elapsedRealtime, e.g. end
                    // 1,200,000 at now 900,000 gives 300,000 ms.
                    if (sleepTimerActive || StringUtils.equals(timerValue, "ELAPSING")) {
                        // update the remaining time
                        long currentTime = SystemClock.elapsedRealtime();
                        long endTimerTime = TimerManager.getInstance().getTimerFromSharedPrefs(MainActivity.this);
                        long timerRemainTime = endTimerTime - currentTime;
                        JavaScriptDispatcher.getInstance().dispatchPlayerSleepTimerMessage(timerValue, timerRemainTime);
                        // The update repeats every 29.5 seconds while the timer runs; otherwise 0
                        // is sent once and the loop ends.
                        playerHandler.sendEmptyMessageDelayed(Constants.ACTION_CALL_PLAYER_SLEEP_TIMER_JS_FUNC, 29500);
                    } else {
                        JavaScriptDispatcher.getInstance().dispatchPlayerSleepTimerMessage(timerValue, 0);
                    }
                    break;
                }
                case Constants.ACTION_PLAYER_GO_LIVE: // go to live
                    // Going live is ignored for on-demand streams.
                    if (Player.getInstance().isLiveStream()) {
                        Player.getInstance().goLive();
                    }
                    break;
                case Constants.ACTION_PLAYER_SET_MAX_BITRATE: // set max bitrate
                    Player.getInstance().setMaxBitrate(playerMessage.arg1);
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Loads URLs posted by the JavaScriptDispatcher into the local WebView
     */
    class WebViewLoadUrlCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(@NonNull Message message) {
            // Only what 1 loads the URL in obj; other messages are consumed without effect.
            if (message.what == 1) {
                binding.localWebview.loadUrl((String) message.obj);
            }
            return true;
        }
    }

    /**
     * Handles the general messages from the WebBridge
     */
    class GeneralMessageCallback implements Handler.Callback {

        /**
         * The review flow starts only when the request succeeded; failed requests are dropped.
         */
        private void launchReviewFlow(ReviewManager manager, Task<ReviewInfo> task) {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(MainActivity.this, reviewInfo);
                flow.addOnCompleteListener(flowTask -> {
                    // The flow has finished, nothing else to do
                });
            }
        }

        @Override
        public boolean handleMessage(@NonNull Message msg) {
            // Most actions read the message bundle; the download actions also read a map from obj.
            Bundle data = msg.getData();

            switch (msg.what) {
                case Constants.ACTION_FETCH_ADVERTISING_ID: // request advertising id
                    Application mainApplication = Application.getInstance();
                    mainApplication.getAdexInterface().fetchAndroidAdvertisingId(MainActivity.this);
                    break;
                case Constants.ACTION_RELOAD_WEBVIEW:
                    reloadLocalWebView();
                    break;
                case Constants.ACTION_ANALYTICS_MATOMO_PAGEVIEW:
                    trackPageView(data);
                    break;
                case Constants.ACTION_SYSTEM_OPEN_BROWSER:
                    openUrlExternally(data);
                    break;
                case Constants.ACTION_SYSTEM_OPEN_INAPP_BROWSER:
                    openAppBrowser(data);
                    break;
                case Constants.ACTION_SYSTEM_SHARE_SHEET:
                    // Share message
                    shareFromBundle(data);
                    break;
                case Constants.ACTION_SYSTEM_SHOW_DIALOG:
                    showNativeDialog(data);
                    break;
                case Constants.ACTION_SYSTEM_SHOW_NATIVE_VIEW:
                    showNativeView(data);
                    break;
                case Constants.ACTION_SYSTEM_EXIT_APP:
                    closeActivity(data);
                    break;
                case Constants.ACTION_SYSTEM_CLOSE_KEYBOARD:
                    Utils.hideSoftInput(MainActivity.this);
                    break;
                case Constants.ACTION_SYSTEM_OPEN_USERCENTRICS:
                    if (Application.getInstance() instanceof UserCentricsInterface) {
                        ((UserCentricsInterface) Application.getInstance()).showUsercentricsSecondLayer(binding.userCentricsView);
                    }
                    break;
                case Constants.ACTION_SYSTEM_CLOSE_INAPP_BROWSER:
                    closeAppBrowser();
                    break;
                case Constants.ACTION_SYSTEM_OPEN_STORE_REVIEW: {
                    // The review request completes asynchronously and launchReviewFlow runs in its
                    // listener.
                    ReviewManager manager = ReviewManagerFactory.create(MainActivity.this);
                    Task<ReviewInfo> request = manager.requestReviewFlow();
                    request.addOnCompleteListener(task -> launchReviewFlow(manager, task));
                    break;
                }

                // App Bridge
                case Constants.ACTION_DOWNLOAD_DOWNLOAD_FILE:
                    // obj is the map stored as the download record; data is the download bundle.
                    enqueueDownload((Map<String, Object>) msg.obj, data);
                    break;
                // These two actions are accepted with no work here.
                case Constants.ACTION_DOWNLOAD_IS_DOWNLOADED:
                case Constants.ACTION_DOWNLOAD_DELETE_FILE:
                    break;
                // Also sent by onResume to refresh stored statuses.
                case Constants.ACTION_DOWNLOAD_UPDATE_STATUS:
                    updateDownloadStatuses();
                    break;
                case Constants.ACTION_DOWNLOAD_DOWNLOAD_MULTIPLE_FILES:
                    enqueueDownloadList((Map<String, Object>) msg.obj);
                    break;

                // MEDIA
                case Constants.ACTION_MEDIA_SELECT_MEDIA:
                    openMediaGalleryFromBundle(data);
                    break;
                case Constants.ACTION_MEDIA_SELECT_IMAGE:
                    openImageGalleryFromBundle(data);
                    break;
                case Constants.ACTION_MEDIA_SELECT_VIDEO:
                    openVideoGalleryFromBundle(data);
                    break;
                case Constants.ACTION_MEDIA_TAKE_PICTURE:
                    openCameraFromBundle(data);
                    break;
                case Constants.ACTION_MEDIA_TAKE_VIDEO:
                    recordVideoFromBundle(data);
                    break;
                case Constants.ACTION_MEDIA_UPLOAD_MEDIA:
                    uploadFileFromBundle(data);
                    break;
                case Constants.ACTION_MEDIA_RECORD_AUDIO_START:
                    startAudioRecordingFromBundle(data);
                    break;
                // The stop action only resumes a stream paused for recording.
                case Constants.ACTION_MEDIA_RECORD_AUDIO_STOP:
                    resumePlayerAfterRecording(data);
                    break;
                case Constants.ACTION_MEDIA_RECORD_AUDIO_PLAY:
                    playAudioRecording(data);
                    break;
                case Constants.ACTION_MEDIA_RECORD_AUDIO_STOP_PLAYBACK:
                    stopAudioRecordingPlayback(data);
                    break;

                // Unknown actions are consumed and ignored, as every path returns true.
                default:
                    // missing message type handling
                    break;
            }

            return true;
        }
    }
}
