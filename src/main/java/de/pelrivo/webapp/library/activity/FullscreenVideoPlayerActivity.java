/*
 * Plays one video stream full screen through the shared Player singleton, with a toolbar, a
 * buffering indicator and a button that switches between sensor portrait and landscape. onCreate
 * reads the stream URL, titles, tracking values and an optional playlist from intent extras.
 * onStart binds the player service, attaches the PlayerView and posts playbackStarter, which
 * builds metadata and tracking data and calls playStream once the service is bound. onPause saves
 * the position, removes the listeners and unbinds, onResume binds again and reposts the starter,
 * and onStop resets the player. Stream callbacks show or hide the indicator, and a completed
 * stream finishes the activity.
 */
package de.pelrivo.webapp.library.activity;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.pelrivo.media.library.service.ExoPlayerService;
import com.pelrivo.media.library.service.MediaItemEvents;

import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.utils.OrientationManager;
import de.pelrivo.webapp.library.utils.PlaylistMediaItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Both player listener interfaces let playbackStarter register this activity for video and stream
 * events; the orientation listener lets sensor changes request a matching screen orientation.
 */
@SuppressWarnings({"WeakerAccess", "FieldCanBeLocal"})
public class FullscreenVideoPlayerActivity extends AppCompatActivity implements
        ExoPlayerService.ExoVideoPlayerListener, ExoPlayerService.ExoPlayerListener, OrientationManager.OrientationChangeListener {

    private static final String logTag = FullscreenVideoPlayerActivity.class.getSimpleName();
    FrameLayout mainContainer;
    private Handler handler;
    private ImageButton fullscreenButton;
    private PlayerView playerView;
    private ProgressBar bufferingProgress;
    private String streamUrl;
    private String title;
    private String subtitle;
    private String tag;
    private String ivwCategory;
    private String matomoParameter;
    private String trackingTitle;
    private Player player;
    // Set from the result of bindService; onPause unbinds only while it is true, and onResume
    // binds again only while it is false.
    private boolean serviceBound = false;
    // Start point handed to playStream. onCreate sets it to 0, and it is refreshed on pause, on a
    // stream pause and on a stream error, so the next start continues from there.
    private long playbackPosition;
    private OrientationManager orientationManager;
    // Starts empty, so playStream receives a non-null list when the intent carries no playlist.
    private List<PlaylistMediaItem> playlist = new ArrayList<>();

    // This is posted 10 ms after onStart, or after onResume when a pause came without a stop. It
    // retries every 200 ms until the player service is bound, and onPause cancels any pending run.
    private final Runnable playbackStarter = new Runnable() {
        @Override
        public void run() {
            // retry until the player service is bound
            if (!Player.getInstance().isServiceBound()) {
                handler.postDelayed(playbackStarter, 200);
                return;
            }

            // The app name fills the program-name slot of both the metadata and the Quantyoo
            // tracking data.
            final String programName = getString(R.string.app_name);

            Player.MetaData metaData = new Player.MetaData(title, programName, null, null, true, null);

            Player.TrackingData trackingData = new Player.TrackingData();

            trackingData.setAtinternetTitle(trackingTitle);
            trackingData.setFirebaseTitle(trackingTitle);

            // setIvwCategory is called only for a non-empty extra; a null or empty category is
            // never passed.
            if (StringUtils.isNotEmpty(ivwCategory)) {
                trackingData.setIvwCategory(ivwCategory);
            }
            trackingData.setQuantyooTrackingData(
                    new Player.QuantyooTrackingData(trackingTitle, title, programName, "", false));

            trackingData.setMatomoTrackingData(new Player.MatomoTrackingData(matomoParameter));

            // The listeners are registered only once the service is bound, and onPause removes
            // them, so callbacks arrive between a started playback and the next pause.
            Player.getInstance().registerVideoListener(FullscreenVideoPlayerActivity.this);
            Player.getInstance().registerPlayerListener(FullscreenVideoPlayerActivity.this);

            // playbackPosition is passed here, so after a pause at, say, 42000 the stream restarts
            // from 42000 rather than from 0.
            Player.PlayerPlayData playerPlayData = new Player.PlayerPlayData(
                    getApplicationContext(),
                    streamUrl,
                    subtitle, tag,
                    true,
                    metaData,
                    trackingData,
                    playbackPosition,
                    -1L,
                    1.0F,
                    Integer.MIN_VALUE,
                    playlist, true);

            Player.getInstance().playStream(playerPlayData);
        }
    };

    @Override
    public void onBackPressed() {
        // Playback is stopped before the default back handling; the toolbar navigation button and
        // the home menu item both lead here too.
        Player.getInstance().stopStream();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only landscape and portrait change the icon; any other orientation value leaves it as it
        // is.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                fullscreenButton.setImageResource(R.drawable.ic_fullscreen_exit_white);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                fullscreenButton.setImageResource(R.drawable.ic_fullscreen_white);
                break;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_fullscreen);

        // Created on the thread running onCreate, the main thread, so playbackStarter and its
        // retries run on the UI thread.
        this.handler = new Handler();

        (orientationManager = OrientationManager.getInstance(getApplicationContext()))
                .setOrientationChangedListener(this);

        // From here the orientation manager calls onOrientationChanged; onDestroy disables it
        // again.
        this.orientationManager.enable();

        playbackPosition = 0;
        playerView = findViewById(R.id.fullscreen_player_view);
        bufferingProgress = findViewById(R.id.fullscreen_player_buffering_circle);
        mainContainer = findViewById(R.id.fullscreen_main_container);
        fullscreenButton = findViewById(R.id.exo_fullscreen);
        // The Boolean tag records whether the button last asked for landscape; false at the start
        // means the first tap requests landscape.
        fullscreenButton.setTag(false);
        fullscreenButton.setOnClickListener(new View.OnClickListener() {

            @Override
            @SuppressLint("SourceLockedOrientationActivity")
            public void onClick(final View view) {

                // A tag that is not a Boolean makes the tap do nothing.
                if (view.getTag() instanceof Boolean) {
                    if ((Boolean) view.getTag()) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        fullscreenButton.setTag(false);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        fullscreenButton.setTag(true);
                    }
                }
            }
        });

        // The action bar is shown only while the player controls are visible, and hidden together
        // with them.
        this.playerView.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int visibility) {
                if (getSupportActionBar() != null) {
                    if (visibility == View.VISIBLE) {
                        getSupportActionBar().show();
                    } else {
                        getSupportActionBar().hide();
                    }
                }
            }
        });

        // apply the toolbar as action bar
        final Toolbar myToolbar = findViewById(R.id.fullscreen_toolbar);
        this.setSupportActionBar(myToolbar);

        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        if (null != getSupportActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // With no extras, onCreate returns here and the stream fields stay null. onStart still
        // schedules playbackStarter.
        if (null == this.getIntent() || null == this.getIntent().getExtras()) {
            return;
        }

        // The playlist is replaced only when the extra is present; otherwise the empty default
        // list stays.
        if (null != this.getIntent().getExtras().getSerializable("playlist")) {
            playlist = (List<PlaylistMediaItem>) this.getIntent().getExtras().getSerializable("playlist");
        }

        // set url from intent extra
        this.streamUrl = this.getIntent().getExtras().getString("streamURL");
        // streamURL wins; videoURL is read only when streamURL is missing or empty, and both
        // missing leaves streamUrl null.
        if (StringUtils.isEmpty(this.streamUrl)) {
            this.streamUrl = this.getIntent().getExtras().getString("videoURL");
        }

        // set title from intent extra
        this.title = this.getIntent().getExtras().getString("title");
        this.subtitle = this.getIntent().getExtras().getString("subtitle");
        this.trackingTitle = this.getIntent().getExtras().getString("trackingTitle");

        ivwCategory = this.getIntent().getExtras().getString("trackingIVWCategory");
        matomoParameter = this.getIntent().getExtras().getString("matomoParameter");
        tag = this.getIntent().getExtras().getString("tag");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The orientation manager is a singleton, so it lets go of this activity and the sensor.
        orientationManager.disable();
        orientationManager.setOrientationChangedListener(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            // Home goes through onBackPressed so the stream is stopped as well, then the
            // superclass handles the item.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    public void onOrientationChanged(final int orientation) {
        // Values other than landscape or portrait leave the requested orientation unchanged; a
        // sensor change can override a choice made with the fullscreen button.
        if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (Configuration.ORIENTATION_PORTRAIT == orientation) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The position is read before the listeners are removed and the service is unbound, and
        // playbackStarter uses it on the next start.
        playbackPosition = Player.getInstance().getCurrentPosition();
        Player.getInstance().unregisterVideoListener(this);
        Player.getInstance().unregisterPlayerListener(this);
        if (serviceBound) {
            // player is set here because onStart assigned it, and onStop, which clears it, comes
            // only after onPause.
            player.unBindService(this);
            serviceBound = false;
        }
        // This cancels a pending playbackStarter, so playback does not start after the activity is
        // paused.
        this.handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Immersive sticky mode hides the status and navigation bars, and these flags,
        // keep-screen-on and the status bar colour are applied again on every resume.
        this.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.videoplayer_statusbar));

        // A pause without a stop let go of the service and the listeners: bind again and restart
        // from the saved position, as onStart does.
        if (!serviceBound) {
            serviceBound = player.bindService(this);
            // After onStart, a false result from bindService leaves serviceBound false, so this
            // branch binds again; removing first keeps the starter posted by onStart from running
            // twice.
            this.handler.removeCallbacks(playbackStarter);
            this.handler.postDelayed(playbackStarter, 10);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // bind the player service
        player = Player.getInstance();
        serviceBound = player.bindService(this);

        if (getSupportActionBar() != null) {
            // title is still null here when the intent had no extras.
            getSupportActionBar().setTitle(title);
        }

        // The player is attached to this activity's PlayerView in fullscreen-video mode before
        // playbackStarter calls playStream.
        this.player.setup(this, playerView, null, Player.STREAM_TYPE_FULLSCREEN_VIDEO);

        this.handler.postDelayed(playbackStarter, 10);
    }

    @Override
    public void onStop() {
        super.onStop();
        // reset runs on every stop; the field is then cleared, and the next onStart fetches the
        // singleton again.
        player.reset();
        player = null;
    }

    @Override
    public void onStreamBuffering() {
        this.bufferingProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStreamComplete() {
        // When the stream ends, the activity closes instead of staying on the last frame.
        this.finish();
    }

    @Override
    public void onStreamError(Exception e) {
        // The position is kept so that the next start after an error continues from the same
        // place.
        playbackPosition = Player.getInstance().getCurrentPosition();
        this.bufferingProgress.setVisibility(View.GONE);
    }

    @Override
    public void onStreamPause() {
        playbackPosition = Player.getInstance().getCurrentPosition();
        this.bufferingProgress.setVisibility(View.GONE);
    }

    @Override
    public void onStreamStart() {
        this.bufferingProgress.setVisibility(View.GONE);
    }

    @Override
    public void onStreamStop() {
        this.bufferingProgress.setVisibility(View.GONE);
    }

    // Audio track, metadata, video size and first-frame events need no handling in this activity.
    @Override
    public void onAudioTrackCreated(AudioTrack audioTrack) {

    }

    @Override
    public void onMetaDataUpdate(String identifier, String value) {

    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

    }

    @Override
    public void onRenderedFirstFrame() {

    }

    @Override
    public void onMediaItemTransition(MediaItem mediaItem, ExoPlayerService.MediaInfos mediaInfos) {
        // Media item transitions are handed to MediaItemEvents together with this activity and the
        // item's infos.
        MediaItemEvents.dispatchMediaItemEvent(this, mediaItem, mediaInfos);
    }
}
