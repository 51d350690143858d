package de.pelrivo.webapp.library;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.pelrivo.breakingpush.BreakingPush;
import com.pelrivo.breakingpush.InitializationException;

import de.pelrivo.webapp.library.config.AppConfig;
import de.pelrivo.webapp.library.datasources.DatabaseConfig;
import de.pelrivo.webapp.library.datasources.KonsoleDatabaseConfig;
import de.pelrivo.webapp.library.interfaces.advertising.AdswizzEmptyImpl;
import de.pelrivo.webapp.library.interfaces.advertising.AdswizzInterface;
import de.pelrivo.webapp.library.interfaces.oauth.SteadyAuth;
import de.pelrivo.webapp.library.interfaces.oauth.SteadyAuthEmptyImpl;
import de.pelrivo.webapp.library.interfaces.tracking.AdexInterface;
import de.pelrivo.webapp.library.interfaces.tracking.AdexInterfaceImpl;
import de.pelrivo.webapp.library.interfaces.tracking.FirebaseAnalyticsImpl;
import de.pelrivo.webapp.library.interfaces.tracking.FirebaseAnalyticsModuleInterface;
import de.pelrivo.webapp.library.interfaces.tracking.MatomoTracker;
import de.pelrivo.webapp.library.interfaces.tracking.MatomoTrackerImpl;
import de.pelrivo.webapp.library.interfaces.tracking.QuantyooTracking;
import de.pelrivo.webapp.library.interfaces.tracking.QuantyooTrackingImpl;
import de.pelrivo.webapp.library.sync.SyncManager;
import de.pelrivo.webapp.library.timer.TimerManager;
import de.pelrivo.webapp.library.utils.NetworkConnectionHelper;
import de.pelrivo.webapp.library.utils.ResourceHelper;
import de.pelrivo.webapp.library.utils.UIHelper;

@SuppressWarnings({"FieldCanBeLocal", "WeakerAccess"})
public abstract class Application extends android.app.Application {

    private static final String logTag = Application.class.getSimpleName();

    // This is set in onCreate and cleared in onTerminate. getInstance() returns null before
    // onCreate has run.
    private static Application instance = null;
    private static ResourceHelper resourceHelper;
    private static UIHelper uiHelper;
    private boolean mainActivityStarted = false;

    protected static final String PREF_KEY_FIRST_START = "pref_key_first_start";

    // These are protected defaults. A subclass may assign other implementations, and the getters
    // return whatever is stored at the time of the call.
    protected DatabaseConfig mDatabaseConfig = new KonsoleDatabaseConfig();
    protected QuantyooTracking mQuantyooTracker = new QuantyooTrackingImpl();

    protected SteadyAuth mSteadyAuth = new SteadyAuthEmptyImpl();

    protected AdexInterface mAdexInterface = new AdexInterfaceImpl();

    protected FirebaseAnalyticsModuleInterface mFirebaseAnalytics = new FirebaseAnalyticsImpl();

    protected MatomoTracker mMatomoTracker = new MatomoTrackerImpl();

    protected AdswizzInterface mAdswizz = new AdswizzEmptyImpl();

    protected AppConfig mAppConfig = null;

    // Android keeps a channel's settings by its id after it is first created. Changing an id
    // creates a new channel and leaves the old one in place.
    public static final String PUSH_STREAM_CHANNEL_ID = "10001";
    public static final String SYNC_NOTIF_CHANNEL_ID = "10002";

    private static NetworkConnectionHelper connectionHelper;
    private static IntentFilter connectionIntentFilter;

    /**
     * Checks for first application start and starts the first settings, if there are any
     */
    protected abstract void firstAppStartSettings();

    /**
     * Creates and initializes the resource helper
     *
     * @return the resourceHelper
     */
    protected abstract ResourceHelper getResourceHelperInternal();

    /**
     * Creates and initializes the UI helper
     *
     * @return the UI helper
     */
    protected abstract UIHelper getUiHelperInternal();

    /**
     * Startup point to initialize the neccessary upload service
     */
    protected abstract void initUploadService();

    // Channels exist only on API 26 (O) and later, so older versions skip this entirely. Creating
    // a channel whose id already exists does not reset settings the user changed.
    private void createNotificationChannels(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = context.getSystemService(NotificationManager.class);
            NotificationChannel mChannel;

            CharSequence name = context.getString(R.string.stream_channel_name);
            String description = context.getString(R.string.stream_channel_description);

            // Low importance posts without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            mChannel = new NotificationChannel(PUSH_STREAM_CHANNEL_ID, name, importance);
            mChannel.setShowBadge(false);
            mChannel.setBypassDnd(false);

            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mChannel.setDescription(description);
            // If the service lookup returns null, the channel is not created and no error is
            // raised.
            if (null != mNotificationManager) {
                mNotificationManager.createNotificationChannel(mChannel);
            }

            // sync notification channel
            name = "Sync Service";
            // The channel name is a fixed literal, while the description comes from resources.
            description = context.getString(R.string.sync_channel_description);
            importance = NotificationManager.IMPORTANCE_LOW;
            mChannel = new NotificationChannel(SYNC_NOTIF_CHANNEL_ID, name, importance);
            mChannel.setShowBadge(false);
            mChannel.setBypassDnd(false);

            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mChannel.setDescription(description);
            if (null != mNotificationManager) {
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }

    }

    public static NetworkConnectionHelper getConnectionHelper() {
        return connectionHelper;
    }

    public static IntentFilter getConnectionIntentFilter() {
        return connectionIntentFilter;
    }

    /**
     * Returns the instance of Application
     *
     * @return instance of Application
     */
    public static Application getInstance() {
        return instance;
    }

    /**
     * Returns the resourceHelper
     *
     * @return the resourceHelper
     */
    public static ResourceHelper getResourceHelper() {
        return resourceHelper;
    }

    /**
     * Returns the UI helper
     *
     * @return the UI helper
     */
    public static UIHelper getUiHelper() {
        return uiHelper;
    }

    /**
     * Returns the Adex interface
     *
     * @return the Adex interface
     */
    public AdexInterface getAdexInterface() {
        return mAdexInterface;
    }

    public AdswizzInterface getAdswizz() {
        return mAdswizz;
    }

    /**
     * Returns the application id
     *
     * @return the application id
     */
    public abstract String getApplicationID();

    /**
     * Returns the current app configuration data
     *
     * @return the current app configuration data
     */
    public AppConfig getAppConfig() {
        // This lazily creates a config if it is requested before onCreate. onCreate then replaces
        // it with a new instance in any case.
        if (null == mAppConfig) {
            mAppConfig = new AppConfig(getApplicationContext());
        }
        return mAppConfig;
    }

    /**
     * Returns the database config
     *
     * @return the database config
     */
    public DatabaseConfig getDatabaseConfig() {
        return mDatabaseConfig;
    }

    /**
     * Returns the firebase tracker
     *
     * @return the firebase tracker
     */
    public FirebaseAnalyticsModuleInterface getFirebaseTracker() {
        return mFirebaseAnalytics;
    }

    /**
     * Returns the matomo tracker
     *
     * @return the matomo tracker
     */
    public MatomoTracker getMatomoTracker() {
        return mMatomoTracker;
    }

    /**
     * Returns the application version code
     *
     * @return the application version code
     */
    public abstract int getVersionCode();

    /**
     * Returns the application version name
     *
     * @return the application version name
     */
    public abstract String getVersionName();

    /**
     * Returns the quantyoo tracker
     *
     * @return the quantyoo tracker
     */
    public QuantyooTracking getQuantyooTracker() {
        return mQuantyooTracker;
    }

    /**
     * Returns the steady auth
     *
     * @return the steady auth
     */
    public SteadyAuth getSteadyAuth() {
        return mSteadyAuth;
    }

    /**
     * Indicates, if the main activity is currently started
     *
     * @return true, if the main activity is started
     */
    public boolean isMainActivityStarted() {
        return mainActivityStarted;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The instance is published first, so getInstance() already works for the hooks and
        // helpers called later in onCreate.
        instance = this;

        mAppConfig = new AppConfig(getApplicationContext());

        SyncManager.init(getApplicationContext());
        TimerManager.init(getApplicationContext());

        // The static helpers come from subclass hooks. Their getters return null until this point.
        resourceHelper = getResourceHelperInternal();
        uiHelper = getUiHelperInternal();

        // The channels are created before the push library and the upload service are initialised.
        this.createNotificationChannels(getApplicationContext());

        // An InitializationException is only printed. Startup continues without push.
        try {
            BreakingPush.getInstance()
                    .onApplicationCreate(getApplicationContext(), 0);
        } catch (InitializationException e) {
            e.printStackTrace();
        }

        this.initUploadService();

        // The static filter and helper are created only here, so their getters return null before
        // onCreate. The action is the platform's connectivity-change broadcast.
        connectionIntentFilter = new IntentFilter();
        connectionIntentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

        connectionHelper = new NetworkConnectionHelper();

        // This runs last, so the subclass sees the config, helpers, channels and connection helper
        // already set up.
        firstAppStartSettings();
    }

    // This is a plain flag. It is correct only if activities call both onMainActivityStarted and
    // onMainActivityStopped.
    public void onMainActivityStarted() {
        mainActivityStarted = true;
    }

    public void onMainActivityStopped() {
        mainActivityStarted = false;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Android does not call onTerminate on production devices, so instance normally stays set
        // for the process lifetime.
        instance = null;
    }
}
