/*
 * Runs an Android playback service around one lazily built ExoPlayer that plays a queue of
 * MediaInfos items, each item riding along as the tag of its MediaItem so it can be recovered from
 * the player at any index. Clients bind through LocalBinder, load items with setCurrentMediaInfos
 * or addToPlaylistQueue, and start playback via play, which goes through ensurePlayerCreated,
 * playInternal, preparePlayer and prepare. Player callbacks pass through onPlaybackStateUpdated
 * into notifyStateChanged, which informs registered listeners, the optional analytics listener and
 * the media session, and sends broadcasts to the item's action receiver. Two fields track the
 * items: mediaInfos is the current item and playingMediaInfos is the one last started. The
 * prepareRequired flag decides whether the next start must rebuild the player's media. Audio
 * focus, HTTP reconnect retries, bitrate caps on metered networks, IMA ads, ICY stream metadata
 * and cover art downloads are all handled around this core.
 */
package com.pelrivo.media.library.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.session.MediaButtonReceiver;

import com.google.ads.interactivemedia.v3.api.CompanionAdSlot;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.metadata.icy.IcyHeaders;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.video.VideoListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.pelrivo.media.R;
import com.pelrivo.media.library.service.helper.MediaDataObject;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang.StringUtils;

/**
 * The service registers itself as the player's event and video listener, as the ICY metadata
 * output, as the audio focus listener and as the IMA ad player callback. Each ad callback is
 * passed on to the callbacks stored in the current item.
 */
public class ExoPlayerService extends Service implements Player.EventListener,
		VideoAdPlayer.VideoAdPlayerCallback, AudioManager.OnAudioFocusChangeListener, VideoListener, MetadataOutput
{
	/**
	 * Set as the action on the explicit intent that broadcastPlaybackState sends to the current
	 * item's mediaActionReceiver class.
	 */
	public static final String ACTION_UPDATE_NOTIFICATION_METADATA = "com.pelrivo.mediaplayer.update.METADATA";
	/**
	 * Local broadcast action that metadataReceiver listens for. The title, artist and cover URL
	 * travel in the extras named by the three keys below.
	 */
	public static final String BROADCAST_ACTION_UPDATE_METADATA = "com.pelrivo.mediasession.metadata.update";
	public static final String BROADCAST_METADATA_ARTIST_KEY = "metaArtist";
	public static final String BROADCAST_METADATA_COVER_KEY = "metaCover";
	public static final String BROADCAST_METADATA_TITLE_KEY = "metaTitle";
	public static final String KEY_RELATIVE_SEEK_TIME_KEY = "seek.relative.time";
	/**
	 * Default notification channel id that NotifactionInfos.Builder uses when
	 * notificationChannelID is never called.
	 */
	public static final String PUSH_STREAM_CHANNEL_ID = "10001";

	/**
	 * Installed on the media source factory only when the item has an ads URL and Google Play
	 * services are available. It returns null for an empty ad tag, and ExoPlayer then plays the
	 * item without ads.
	 */
	private final DefaultMediaSourceFactory.AdsLoaderProvider adsLoaderProvider = new DefaultMediaSourceFactory.AdsLoaderProvider()
	{
		@Override
		@Nullable
		public AdsLoader getAdsLoader(MediaItem.AdsConfiguration adsConfiguration)
		{
			return createAdsLoader(adsConfiguration.adTagUri);
		}
	};
	/**
	 * Message what=1 is the delayed reconnect attempt scheduled by tryReconnect. The handler
	 * ignores the message contents and re-prepares with playWhenReady true. pause, stop and
	 * onDestroy remove it, and isBuffering reports it as buffering while it is pending.
	 */
	Handler handler = new Handler(new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			// preparePlayer only rebuilds media when prepareRequired is set, and onPlayerError
			// sets that flag before tryReconnect schedules this message.
			preparePlayer(true);
			return false;
		}
	});
	/**
	 * Notification id used for custom notifications, both when going foreground and when
	 * onTaskRemoved cancels the notification.
	 */
	private static int customNotificationId = 1;
	/**
	 * Posted by ConnectivityReceiver one second after a connectivity change so the bitrate cap
	 * follows the new network type.
	 */
	private final Runnable bitrateUpdateTask = () -> updateBitrateLimit();
	/**
	 * Plain list created in onCreate. Each notification loop iterates over a copy, so a listener
	 * may unregister itself from inside a callback without breaking the loop.
	 */
	private List<ExoPlayerListener> playerListeners;
	/**
	 * Mirrors the player's media item list in the same order. Every add, remove, move and clear in
	 * this class updates both lists together.
	 */
	private List<MediaInfos> playlist = new ArrayList<>();
	/**
	 * Incremented on each tryReconnect call. It is reset to zero when playback reaches READY with
	 * playWhenReady set, or after the retry limit is exceeded and the error is reported.
	 */
	private int reconnectTryCount;
	/**
	 * Set when an item actually starts and cleared by stop. playInternal compares it with
	 * mediaInfos to choose between seeking and a full prepare.
	 */
	private MediaInfos playingMediaInfos = null;
	/**
	 * Together with previousPlayWhenReady, holds the state that was current before the most recent
	 * change. getPreviousPlaybackState exposes both.
	 */
	private int previousPlaybackState = 0;
	private boolean previousPlayWhenReady = false;
	private final IBinder binder = new LocalBinder();
	/**
	 * Set when playback goes idle or pauses in READY, and consumed by the IDLE branch of
	 * notifyStateChanged, which then posts a playback broadcast.
	 */
	private boolean resumePending = false;
	/**
	 * Ad tag URI of the current imaAdsLoader. A different tag in createAdsLoader releases the
	 * loader so ad state from another tag is not reused.
	 */
	private Uri lastAdTagUri = Uri.EMPTY;
	/**
	 * True while a requested unix-time seek could not be resolved because the timeline or the
	 * window start time was not yet known. onTimelineChanged retries it, and the READY branch
	 * clears it and broadcasts.
	 */
	private boolean pendingSeekToUnixTime = false;
	private ConnectivityReceiver connectivityReceiver;
	private ConnectivityManager connectivityManager = null;
	private Handler mainHandler = null;
	private DefaultTrackSelector trackSelector;
	private MediaSessionCompat mediaSession;
	/**
	 * playbackState and playWhenReady hold the last state reported by onPlaybackStateUpdated. They
	 * let repeated callbacks with unchanged values be ignored.
	 */
	private int playbackState;
	private boolean playWhenReady;

	/**
	 * Maps media session transport controls onto the service's own play, pause, stop, seek and
	 * skip methods.
	 */
	private final MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback()
	{
		@Override
		public void onFastForward()
		{
			// When nothing is playing, the service leaves the foreground but keeps its
			// notification before seeking.
			if (!isPlaying()) {
				stopForeground(false);
			}

			// The step size in milliseconds comes from an integer resource and is passed to seek
			// as a relative offset.
			int seekRelativeTime = getResources().getInteger(R.integer.player_rel_seek_default);

			if (canSeek()) {
				seek(true, seekRelativeTime);
			}
			super.onFastForward();
		}

		@Override
		public boolean onMediaButtonEvent(Intent mediaButtonEvent)
		{
			return super.onMediaButtonEvent(mediaButtonEvent);
		}

		@Override
		public void onPause()
		{
			// Unlike pause(), which removes the notification, this variant leaves the foreground
			// and keeps the notification visible.
			pause(true, false);
			super.onPause();
		}

		@Override
		public void onPlay()
		{
			play();
			super.onPlay();
		}

		@Override
		public void onPlayFromMediaId(String mediaId, Bundle extras)
		{
			super.onPlayFromMediaId(mediaId, extras);
		}

		@Override
		public void onPlayFromSearch(String query, Bundle extras)
		{
			super.onPlayFromSearch(query, extras);
		}

		@Override
		public void onPrepare()
		{
			super.onPrepare();
		}

		@Override
		public void onRewind()
		{
			if (!isPlaying()) {
				stopForeground(false);
			}

			int seekRelativeTime = getResources().getInteger(R.integer.player_rel_seek_default);

			if (canSeek()) {
				seek(true, -seekRelativeTime);
			}
			super.onRewind();
		}

		@Override
		public void onSeekTo(long pos)
		{
			// seek(false, ...) adds getCurrentPeriodPositionMs to the target. For clipped items
			// this turns a position measured on the unclipped media, which is what
			// getCurrentPosition reports to the session, back into a window position.
			seek(false, (int)pos);
			super.onSeekTo(pos);
		}

		@Override
		public void onSkipToNext()
		{
			playNext();
			super.onSkipToNext();
		}

		@Override
		public void onSkipToPrevious()
		{
			playPrevious();
			super.onSkipToPrevious();
		}

		@Override
		public void onStop()
		{
			stop(true, false);
			super.onStop();
		}
	};
	/**
	 * Reused across updates. A later call that passes a null bitmap leaves the art keys from an
	 * earlier call in place.
	 */
	private MediaMetadataCompat.Builder metadataBuilder;
	private PlaybackStateCompat.Builder playbackStateBuilder;
	private MediaSessionCompat.Token sessionToken;
	/**
	 * Set after player creation, end of playback, errors and stop. preparePlayer calls prepare()
	 * only while it is set, and clears it afterwards.
	 */
	private boolean prepareRequired;

	private DefaultMediaSourceFactory mediaSourceFactory;

	/**
	 * Extra key read by onBind. If the binding intent carries a Notification under this key, the
	 * service goes foreground with it under customNotificationId.
	 */
	public static String intentCustomNotificationKey = "KEY_CUSTOM_NOTIFICATION";

	/**
	 * The instance of the used AudioManager.
	 */
	protected AudioManager mAudioManager;

	/**
	 * Whether we were playing when we lost audio focus.
	 */
	protected boolean mWasPlayingWhenTransientLoss;

	/**
	 * Whether the volume was lowered due to losing audio focus.
	 */
	protected boolean mVolumeWasLowered;
	/**
	 * Kept across items that share the same ad tag so ad playback can continue. It is released
	 * when the tag changes or when the player is released.
	 */
	private ImaAdsLoader imaAdsLoader;
	protected SimpleExoPlayer player;
	/**
	 * The current item. setCurrentMediaInfos sets it, and onMediaItemTransition replaces it with
	 * the tag of the item the player moved to.
	 */
	@Nullable
	private MediaInfos mediaInfos = null;
	/**
	 * Service-wide playback speed, always at least 1.0 because of PlaybackConfigBuilder. It is
	 * used whenever the item's own speed is not above 1.
	 */
	private PlaybackConfig playbackConfig;

	/**
	 * Copy-on-write list, so the video callbacks can iterate while listeners are registered or
	 * removed from another thread.
	 */
	private CopyOnWriteArrayList<ExoVideoPlayerListener> videoListeners;
	private PlayerAnalyticsListener analyticsListener = null;
	private PlayerTimelineListener timelineListener = null;

	/**
	 * metadataReceiver is final but declared further down, so it is assigned here. It replaces the
	 * current item's metadata with the broadcast title, artist and cover URL, then pushes that
	 * metadata to the session at once.
	 */
	public ExoPlayerService()
	{
		metadataReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (intent == null) {
					return;
				}

				if (StringUtils.equals(BROADCAST_ACTION_UPDATE_METADATA, intent.getAction())) {
					// The broadcast is dropped unless a player, a session and a current item with
					// metadata all exist.
					if (player != null && mediaSession != null && mediaInfos != null && mediaInfos.mediaMetadata != null) {
						String title = intent.getStringExtra(BROADCAST_METADATA_TITLE_KEY);
						String artist = intent.getStringExtra(BROADCAST_METADATA_ARTIST_KEY);
						String coverInfos = intent.getStringExtra(BROADCAST_METADATA_COVER_KEY);

						// The six-argument constructor takes albumArt and fallbackAlbumArt
						// separately. Here the item's fallback bitmap is passed for both, and
						// isBitmapFallback is false.
						MediaMetadata metaData = new MediaMetadata(title, artist, coverInfos, mediaInfos.mediaMetadata.fallbackAlbumArt, mediaInfos.mediaMetadata.fallbackAlbumArt, false);
						mediaInfos.setMediaMetadata(metaData);

						updateMediaSessionMetadata(metaData.title, metaData.artist, metaData.albumArt, canSeek());

						// With a cover URL, the real art is downloaded in the background and
						// applied by CoverArtLoader if the item is still current. Without one, the
						// metadata is handed to updateMetadataForCurrentMediaInfos.
						if (StringUtils.isNotEmpty(metaData.coverURL)) {
							CoverArtLoader coverArtLoader = new CoverArtLoader(ExoPlayerService.this);
							coverArtLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, metaData.coverURL);
						} else {
							updateMetadataForCurrentMediaInfos(metaData);
						}
					}
				}
			}
		};
	}

	/**
	 * Handles media button intents when no media session exists. onStartCommand hands them to
	 * MediaButtonReceiver whenever a session is present.
	 */
	private void handleMediaButton(Intent intent)
	{
		if (intent != null) {
			if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
				if (intent.hasExtra(Intent.EXTRA_KEY_EVENT)) {
					KeyEvent keyEvent = this.getKeyEvent(intent);
					if (keyEvent == null) {
						return;
					}
					switch (keyEvent.getKeyCode()) {
						case KeyEvent.KEYCODE_MEDIA_PLAY:
							this.play();
							break;
						case KeyEvent.KEYCODE_MEDIA_PAUSE:
							this.pause(true, false);
							break;
						case KeyEvent.KEYCODE_MEDIA_STOP:
							this.stop(true, false);
							break;
						case KeyEvent.KEYCODE_MEDIA_NEXT:
							// Next and previous go straight to the player here, so unlike playNext
							// and playPrevious, the leaving item's progress and duration are not
							// recorded first.
							player.next();
							break;
						case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
							player.previous();
							break;
						case KeyEvent.KEYCODE_MEDIA_REWIND:
						case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:

							// Rewind and step-back seek by the negative of the resource step.
							// Fast-forward and step-forward below use the positive value.
							if (!isPlaying()) {
								stopForeground(false);
							}

							int seekRelativeTime = getResources().getInteger(R.integer.player_rel_seek_default);

							if (canSeek()) {
								seek(true, -seekRelativeTime);
							}
							break;
						case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
						case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:

							if (!isPlaying()) {
								stopForeground(false);
							}

							int seekTime = getResources().getInteger(R.integer.player_rel_seek_default);

							if (canSeek()) {
								seek(true, seekTime);
							}
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private KeyEvent getKeyEvent(Intent data)
	{
		return data.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
	}

	/**
	 * Each of the three network helpers returns false while connectivityManager is null, which is
	 * the case before onCreate and after onDestroy.
	 */
	private boolean isNetworkMetered()
	{
		if (connectivityManager == null) {
			return false;
		}

		return connectivityManager.isActiveNetworkMetered();
	}

	private boolean isOnMobileNetwork()
	{
		if (connectivityManager == null) {
			return false;
		}

		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		// Only the legacy TYPE_MOBILE type counts here. isNetworkMetered covers other metered
		// links.
		return activeNetwork != null && (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE);
	}

	private boolean isNetworkConnected()
	{
		if (connectivityManager == null) {
			return false;
		}

		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
	}

	/**
	 * Ignores callbacks whose values match the stored pair. The old values are saved as "previous"
	 * before notifyStateChanged runs, and the new pair is stored only after it returns, so
	 * listeners still see the old pair in the fields. Example: going from READY paused to READY
	 * playing sets previousPlayWhenReady to false, notifies with true and READY, then stores true.
	 */
	private void onPlaybackStateUpdated(boolean playWhenReady, int playbackState)
	{
		if (this.playWhenReady != playWhenReady || this.playbackState != playbackState) {
			if (previousPlaybackState != this.playbackState) {
				previousPlaybackState = this.playbackState;
			}
			if (this.previousPlayWhenReady != this.playWhenReady) {
				this.previousPlayWhenReady = this.playWhenReady;
			}
			notifyStateChanged(playWhenReady, playbackState);

			this.playWhenReady = playWhenReady;
			this.playbackState = playbackState;
		}
	}

	/**
	 * Chooses how to start based on the player's state. BUFFERING and ENDED force a fresh prepare.
	 * IDLE prepares only if prepareRequired is already set. READY seeks within the loaded media
	 * when the same seekable URL is loaded again.
	 */
	private void playInternal(boolean playWhenReady)
	{
		switch (player.getPlaybackState()) {
			case Player.STATE_BUFFERING:
				prepareRequired = true;
				preparePlayer(playWhenReady);
				break;

			case Player.STATE_ENDED: {
				prepareRequired = true;
				preparePlayer(playWhenReady);
				break;
			}

			case Player.STATE_IDLE:
				preparePlayer(playWhenReady);
				break;

			case Player.STATE_READY:
				// For the same seekable media, seek instead of calling prepare() again, as this
				// resets the player and just takes some time.

				if (mediaInfos != null && playingMediaInfos != null && mediaInfos.needsSeek && StringUtils.equalsIgnoreCase(mediaInfos.url, playingMediaInfos.url)) {
					if (mediaInfos.startPosition != playingMediaInfos.startPosition) {
						try {
							long duration = getDuration();
							// Clamps the start to a known duration. Example: duration 60000 and
							// start 90000 give seekTo(60000). With duration 0 (unknown), the raw
							// start is used.
							player.seekTo(duration > 0l ? Math.min(duration, mediaInfos.startPosition) : mediaInfos.startPosition);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// Without granted audio focus nothing starts and playingMediaInfos stays
					// unchanged.
					if (requestAudioFocus()) {
						player.setPlayWhenReady(playWhenReady);

						// Applies any unix-time start request. If the timeline is not ready yet,
						// it is deferred to onTimelineChanged.
						seekToUnixTimeStampMs(mediaInfos.playPositionUnixTimestamp);

						playingMediaInfos = mediaInfos;
						playingMediaInfos.playProgressPosition = playingMediaInfos.startPosition;

						if (mediaSession != null) {
							mediaSession.setActive(true);
							if (mediaInfos.mediaMetadata != null) {
								updateMediaSessionMetadata(mediaInfos.mediaMetadata.title, mediaInfos.mediaMetadata.artist, mediaInfos.mediaMetadata.albumArt, canSeek());
							}
						}
					}
				} else {
					// A different item, or a non-seekable one, is rebuilt. A seekable item is
					// first rewound to the start of its window.
					if (mediaInfos != null && mediaInfos.needsSeek) {
						player.seekTo(0L);
					}
					prepareRequired = true;
					preparePlayer(playWhenReady);
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Does nothing without audio focus or without a current item. The order is prepare first so
	 * media is loaded, then playWhenReady, then the unix-time seek, which needs a timeline, then
	 * the speed.
	 */
	private void preparePlayer(boolean playWhenReady)
	{
		ensurePlayerCreated();

		if (!requestAudioFocus()) {
			return;
		}

		if (mediaInfos != null) {
			if (prepareRequired) {
				prepare();
				prepareRequired = false;
			}
			player.setPlayWhenReady(playWhenReady);
			seekToUnixTimeStampMs(mediaInfos.playPositionUnixTimestamp);
			// The item's speed wins only when above 1, otherwise the service speed is used.
			// Example: an item speed of 0.5 with a service speed of 1.25 plays at 1.25.
			setPlaybackSpeedInternal((mediaInfos.playbackSpeed > 1) ? mediaInfos.playbackSpeed : playbackConfig.playbackSpeed);

			if (mediaSession != null) {
				mediaSession.setActive(true);
			}

			playingMediaInfos = mediaInfos;
		}
	}

	private void releaseAdsLoader()
	{
		if (imaAdsLoader != null) {
			// Setting the tag to null makes the next createAdsLoader call treat any tag as new and
			// store it.
			lastAdTagUri = null;
			imaAdsLoader.release();
			imaAdsLoader = null;
		}
	}

	private void releasePlayer()
	{
		// The position is kept in startPosition so a player built later can resume from it. The
		// ads loader is released after the player.
		if (player != null) {
			// Save start position for later usage
			if (mediaInfos != null) {
				mediaInfos.startPosition = (int)getCurrentPosition();
			}
			player.release();
			player = null;
			releaseAdsLoader();
		}
	}

	/**
	 * Converts a player state change into listener calls, analytics events, media session updates
	 * and broadcasts. A snapshot of the listeners is taken first so callbacks can unregister
	 * safely.
	 */
	private void notifyStateChanged(boolean playWhenReady, int playbackState)
	{
		List<ExoPlayerListener> listeners = new ArrayList<>(playerListeners);
		switch (playbackState) {
			case Player.STATE_READY:

				if (playWhenReady) {
					reconnectTryCount = 0;

					// The start notification is posted to the main looper, while the pause
					// notification below is delivered on the calling thread.
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run()
						{
							for (ExoPlayerListener listener : new ArrayList<>(playerListeners)) {
								listener.onStreamStart();
							}

							if (analyticsListener != null) {
								analyticsListener.onPlayerStartEvent();
							}
						}
					});
				} else {
					for (ExoPlayerListener listener : listeners) {
						listener.onStreamPause();
					}
					if (analyticsListener != null) {
						analyticsListener.onPlayerPauseEvent();
					}
				}

				// On Lollipop and later, the session metadata and PLAYING or PAUSED state are
				// refreshed and the duration is cached in the item, so later broadcasts marked
				// isCompleted have a length to report.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					if (mediaInfos.mediaMetadata != null) {

						if (mediaSession != null) {
							mediaSession.setActive(true);
						}

						updateMediaSessionMetadata(mediaInfos.mediaMetadata.title, mediaInfos.mediaMetadata.artist, mediaInfos.mediaMetadata.albumArt, canSeek());
					}
					if (playWhenReady) {
						updateMediaSessionPlaybackState(PlaybackStateCompat.STATE_PLAYING);
					} else {
						updateMediaSessionPlaybackState(PlaybackStateCompat.STATE_PAUSED);
					}
					mediaInfos.trackDuration = getDuration();

					// A deferred unix-time seek is dropped once playback is ready, and a playback
					// broadcast is posted so receivers pick up the resulting position.
					if (pendingSeekToUnixTime) {
						pendingSeekToUnixTime = false;

						mediaInfos.trackDuration = getDuration();

						new Handler(Looper.getMainLooper()).post(new Runnable()
						{
							@Override
							public void run()
							{
								broadcastPlaybackUpdate();
							}
						});
					}
				}

				break;
			case Player.STATE_BUFFERING:
				updateMediaSessionPlaybackState(PlaybackStateCompat.STATE_BUFFERING);
				for (ExoPlayerListener listener : listeners) {
					listener.onStreamBuffering();
				}

				if (analyticsListener != null) {
					analyticsListener.onPlayerBufferEvent();
				}

				break;
			case Player.STATE_ENDED:
				// Progress and duration are saved before the session is deactivated.
				// broadcastPlaybackState reports these stored values when isCompleted is true.
				if (mediaInfos != null) {
					mediaInfos.playProgressPosition = getCurrentPosition();
					mediaInfos.trackDuration = getDuration();
				}

				if (mediaSession != null) {
					mediaSession.setActive(false);
				}

				// An ended player has to be prepared again before it can play, so the next play
				// goes through prepare.
				prepareRequired = true;

				for (ExoPlayerListener listener : listeners) {
					listener.onStreamComplete();
				}

				if (analyticsListener != null) {
					analyticsListener.onPlayerEndedEvent();
				}

				// Focus is kept only when playback had been interrupted by a transient loss. The
				// notification stays, but the service leaves the foreground.
				abandonAudioFocusIfIdle();

				stopForeground(false);

				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					@Override
					public void run()
					{
						broadcastControlsUpdate(true);
					}
				});

				updateMediaSessionPlaybackState(PlaybackStateCompat.STATE_STOPPED);

				break;
			case Player.STATE_IDLE:
				updateMediaSessionPlaybackState(PlaybackStateCompat.STATE_STOPPED);

				// previousPlaybackState already holds the state before this change, so the stop
				// event fires only on entering IDLE, not on repeated IDLE reports.
				if (previousPlaybackState != Player.STATE_IDLE) {
					if (analyticsListener != null) {
						analyticsListener.onPlayerStopEvent();
					}
				}

				if (resumePending) {
					resumePending = false;

					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run()
						{
							broadcastPlaybackUpdate();
						}
					});
				}
				break;
		}
	}

	/**
	 * broadcastPlaybackUpdate and broadcastControlsUpdate both send a full broadcast with controls
	 * updated and no recently played id. They differ only in the isCompleted flag.
	 */
	private void broadcastPlaybackUpdate()
	{
		broadcastControlsUpdate(false);
	}

	private void broadcastControlsUpdate(boolean isCompleted)
	{
		broadcastPlaybackState(true, null, false, isCompleted);
	}

	/**
	 * Sends an explicit broadcast to the item's receiver class, but only when an item, its
	 * receiver class and a player all exist. The item's play bundle is added first, so its entries
	 * with the same names are overwritten by the playback values set afterwards. Any exception
	 * while building or sending is printed and swallowed.
	 */
	private void broadcastPlaybackState(boolean updateControls, String recentPlayedMediaItem, boolean dontUpdateProgressAndNotification, boolean isCompleted)
	{
		if (mediaInfos != null && mediaInfos.mediaActionReceiver != null && player != null) {
			try {
				Intent intent = new Intent(getApplicationContext(), mediaInfos.mediaActionReceiver);
				intent.setAction(ACTION_UPDATE_NOTIFICATION_METADATA);

				if (mediaInfos.playBundle != null) {
					intent.putExtras(mediaInfos.playBundle);
				}

				intent.putExtra("playbackPos", getCurrentPosition());
				intent.putExtra("playbackLen", getDuration());
				intent.putExtra("isLive", player.isCurrentWindowLive());
				intent.putExtra("canSeek", canSeek());
				intent.putExtra("isPlaying", player.isPlaying());
				intent.putExtra("isCompleted", isCompleted);
				intent.putExtra("hasPlaylist", player.getMediaItemCount() > 1);
				intent.putExtra("updateControls", updateControls);

				if (mediaSession != null) {
					intent.putExtra("mediaSessionActive", mediaSession.isActive());
				}

				if (StringUtils.isNotEmpty(recentPlayedMediaItem)) {
					intent.putExtra("recentPlayedMediaItemId", recentPlayedMediaItem);
				}

				// The flag is attached only while the player is idle. In any other state it is
				// left out even when requested.
				if (dontUpdateProgressAndNotification) {
					if (player.getPlaybackState() == Player.STATE_IDLE) {
						intent.putExtra("dontUpdateProgressAndNotification", true);
					}
				}

				// A completed broadcast replaces the live position and length with the values
				// stored in the item when playback ended or moved on.
				if (isCompleted) {
					intent.putExtra("playbackPos", mediaInfos.getPlayProgressPosition());
					intent.putExtra("playbackLen", mediaInfos.getTrackDuration());
				}

				sendBroadcast(intent);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Needs both a session and a current item. The duration key is -1 unless the item is seekable
	 * and asks for a notification seek bar.
	 */
	private void updateMediaSessionMetadata(String title, String artist, Bitmap albumArt, boolean canSeek)
	{
		if (mediaSession != null && mediaInfos != null) {
			if (metadataBuilder == null) {
				metadataBuilder = new MediaMetadataCompat.Builder();
			}

			metadataBuilder //
					.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist) //
					.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title) //
					.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title) //
					.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, artist);

			if (albumArt != null) {
				metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, albumArt);
				metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt);
				metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, albumArt);
			}
			if ((canSeek) && (mediaInfos.showNotificationSeekbar())) {
				metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, getDuration());
			} else {
				metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1);
			}
			mediaSession.setMetadata(metadataBuilder.build());

		}
	}

	/**
	 * Builds the session's playback state. The position is reported only when a player exists, the
	 * duration is non-negative and the seek bar is enabled. The available actions grow with
	 * seekability: basic transport for everything, SEEK_TO only with the seek bar, and
	 * fast-forward and rewind for any seekable item.
	 */
	private void updateMediaSessionPlaybackState(int state)
	{
		if (mediaSession != null && mediaInfos != null) {

			long position = PlaybackState.PLAYBACK_POSITION_UNKNOWN; // In milliseconds.

			if (player != null && getDuration() >= 0 && mediaInfos.showNotificationSeekbar()) {
				position = getCurrentPosition();
			}

			long ACTIONS_BASIC = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE |
					PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS;

			long ACTIONS_ENHANCED = ACTIONS_BASIC | PlaybackState.ACTION_SEEK_TO;

			long extendedActions = ACTIONS_BASIC;

			boolean canSeek = canSeek();

			// Add seekTo action for seekable streams with a notification seekbar.
			if ((canSeek) && (mediaInfos.showNotificationSeekbar())) {
				extendedActions = ACTIONS_ENHANCED;
			}

			if (canSeek) {
				extendedActions |= PlaybackState.ACTION_FAST_FORWARD | PlaybackState.ACTION_REWIND;
			}

			if (playbackStateBuilder == null) {
				playbackStateBuilder = new PlaybackStateCompat.Builder();
			}

			// Reports the player's actual speed so session clients can show the correct progress
			// rate. It falls back to 1.0 without a player.
			float playbackSpeed = 1.0f;
			if (player != null) {
				playbackSpeed = player.getPlaybackParameters().speed;
			}

			playbackStateBuilder.setState(state, position, playbackSpeed).setActions(extendedActions);

			mediaSession.setPlaybackState(playbackStateBuilder.build());
		}
	}

	/**
	 * Rejects speeds of zero or below. It keeps the current pitch and republishes the last session
	 * state code so the reported speed changes without changing the state. It returns true
	 * whenever a player exists, even if the session could not be updated.
	 */
	private boolean setPlaybackSpeedInternal(float playbackSpeed)
	{
		if (playbackSpeed <= 0) {
			return false;
		}
		if (player != null) {
			PlaybackParameters pp = player.getPlaybackParameters();
			player.setPlaybackParameters(new PlaybackParameters(playbackSpeed, pp.pitch));
			if (mediaSession != null && playbackStateBuilder != null) {
				// The builder only exists after updateMediaSessionPlaybackState has run once, so
				// the session is refreshed only after a first state was published.
				PlaybackStateCompat mediaState = playbackStateBuilder.build();
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					if (mediaState.getPlaybackState() instanceof PlaybackState) {
						updateMediaSessionPlaybackState(((PlaybackState)mediaState.getPlaybackState()).getState());
					}
				}
			}
			return true;
		}
		return false;
	}

	private void setMediaSessionToken(@NonNull MediaSessionCompat.Token sessionToken)
	{
		if (sessionToken == null) {
			throw new IllegalArgumentException("Session token may not be null.");
		}
		this.sessionToken = sessionToken;
	}

	/**
	 * A custom notification takes priority, and it is rebuilt from the item's builder when one is
	 * present so it reflects the builder's latest content. Otherwise a notification is built from
	 * NotifactionInfos, with the small icon resource doubling as the notification id and the tap
	 * opening the target activity.
	 */
	private void startNotificationForeground()
	{
		if (mediaInfos == null) {
			return;
		}

		if (mediaInfos.customNotification != null) {
			if (mediaInfos.mediaNotificationBuilder != null) {
				mediaInfos.customNotification = mediaInfos.mediaNotificationBuilder.build();
			}
			startForeground(customNotificationId, mediaInfos.customNotification);
		} else if (mediaInfos.notifactionInfos != null) {
			NotificationCompat.Builder builder;
			builder = new NotificationCompat.Builder(this) //
					.setSmallIcon(mediaInfos.notifactionInfos.iconRes) //
					.setContentTitle(mediaInfos.notifactionInfos.title) //
					.setContentText(mediaInfos.notifactionInfos.text);

			if (mediaInfos.notifactionInfos.largeIcon != null) {
				builder.setLargeIcon(mediaInfos.notifactionInfos.largeIcon);
			}

			builder.setChannelId(mediaInfos.notifactionInfos.channelId);

			Intent backToAlbumIntent = new Intent(this, mediaInfos.notifactionInfos.targetClass);
			PendingIntent pIntent = PendingIntent.getActivity(this, 0, backToAlbumIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(pIntent);
			startForeground(mediaInfos.notifactionInfos.iconRes, builder.build());
		}
	}

	/**
	 * Counts the attempt and, for seekable items, stores the current position as the start
	 * position so the re-prepared stream resumes there. Only open and read failures of an HTTP
	 * source are retried, once every 5 seconds. Tries 1 to 10 schedule a retry, and the 11th
	 * reports the error and resets the count. A true result means the error was handled here,
	 * either retried or reported, so onPlayerError skips its own report.
	 */
	private boolean tryReconnect(Exception e)
	{
		reconnectTryCount++;

		if (getCurrentMediaInfos() != null && getCurrentMediaInfos().needsSeek) {
			try {
				long pos = getCurrentPosition();

				if (pos > 0 && getCurrentMediaInfos() != null) {
					getCurrentMediaInfos().setStartPosition((int)pos);
				}
			} catch (Exception e2) {
			}
		}

		if (!(e instanceof HttpDataSource.HttpDataSourceException)) {
			return false;
		}

		HttpDataSource.HttpDataSourceException de = (HttpDataSource.HttpDataSourceException)e;

		if (de != null && (de.type == HttpDataSource.HttpDataSourceException.TYPE_OPEN || de.type == HttpDataSource.HttpDataSourceException.TYPE_READ)) {
			if (reconnectTryCount <= 10) {
				for (ExoPlayerListener listener : new ArrayList<>(playerListeners)) {
					listener.onStreamBuffering();
				}

				if (analyticsListener != null) {
					analyticsListener.onPlayerBufferEvent();
				}

				handler.removeMessages(1);
				handler.sendEmptyMessageDelayed(1, 5000);
			} else {
				reconnectTryCount = 0;
				for (ExoPlayerListener listener : new ArrayList<>(playerListeners)) {
					listener.onStreamError(e);
				}

				if (analyticsListener != null) {
					analyticsListener.onPlayerErrorEvent(e.getMessage());
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Runs only while the service is registered as metadata output, which updateMetadataOutput
	 * does when the item has an ICY listener. Stream titles arrive as IcyInfo and station details
	 * as IcyHeaders.
	 */
	private void handleMetadata(Metadata metadata)
	{
		if (metadata != null) {
			int entryCount = metadata.length();
			if (entryCount > 0) {
				for (int i = 0; i < entryCount; i++) {
					Metadata.Entry entry = metadata.get(i);

					if (entry instanceof IcyInfo) {
						IcyInfo icyInfo = (IcyInfo)entry;
						MediaInfos mediaInfos = getCurrentMediaInfos();
						if (mediaInfos != null) {
							if (mediaInfos.icyMetaDataListener != null) {
								// The title is passed both directly and in a one-entry map under
								// "StreamTitle".
								HashMap<String, String> streamMetaData = new HashMap<>();
								streamMetaData.put("StreamTitle", icyInfo.title);
								mediaInfos.icyMetaDataListener.onIcyMetaDataReceived(icyInfo.title, icyInfo.url, streamMetaData);
							}
						}
					} else if (entry instanceof IcyHeaders) {
						IcyHeaders icyHeaders = (IcyHeaders)entry;

						MediaInfos mediaInfos = getCurrentMediaInfos();
						if (mediaInfos != null) {
							if (mediaInfos.icyMetaDataListener != null) {
								mediaInfos.icyMetaDataListener.onIcyHeadersReceived(icyHeaders.bitrate, icyHeaders.genre, icyHeaders.name, icyHeaders.url, icyHeaders.isPublic);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Needs a current item and a player, and creates the track selector if it is missing. A
	 * positive limit applies only on mobile or metered networks, and the parameters are rebuilt
	 * only when the cap differs from the current one.
	 */
	private void updateBitrateLimit()
	{
		if (mediaInfos == null || this.player == null) {
			return;
		}

		if (trackSelector == null) {
			createTrackSelector();
		}

		// Only limit the bitrate if a limit was set and the network is mobile or metered.
		if (mediaInfos != null && mediaInfos.getMaxBitrate() > 0 && (isOnMobileNetwork() || isNetworkMetered())) {
			if (trackSelector.getParameters().maxAudioBitrate != mediaInfos.getMaxBitrate()) {
				DefaultTrackSelector.ParametersBuilder parametersBuilder = trackSelector.buildUponParameters();
				parametersBuilder.setMaxAudioBitrate(mediaInfos.getMaxBitrate());
				trackSelector.setParameters(parametersBuilder);
			}
		} else {
			// Otherwise restore the default parameters
			DefaultTrackSelector.ParametersBuilder parametersBuilder = new DefaultTrackSelector.ParametersBuilder(this);
			trackSelector.setParameters(parametersBuilder);
		}
	}

	private final BroadcastReceiver metadataReceiver;

	/**
	 * Abandons audio focus unless playback was interrupted by a transient focus loss.
	 */
	private void abandonAudioFocusIfIdle()
	{
		// mAudioManager must be set, which holds from onCreate until onDestroy.
		if (!mWasPlayingWhenTransientLoss) {
			mAudioManager.abandonAudioFocus(this);
		}
	}

	public static int getCustomNotificationId()
	{
		return customNotificationId;
	}

	/**
	 * The output is removed first so repeated prepares never register it twice. It is added back
	 * only when the item has an ICY listener.
	 */
	private void updateMetadataOutput()
	{
		player.removeMetadataOutput(this);
		if (getCurrentMediaInfos() != null && getCurrentMediaInfos().isIcyMetaDataEnabled()) {
			player.addMetadataOutput(this);
		}
	}

	public void enableDisableSubtitle(boolean enable)
	{
	}

	/**
	 * Returns null for a missing or empty tag. The loader is built once per tag, with companion
	 * slots when the item has a companion view and the service as ad callback when the item
	 * brought callbacks. It is attached to the current player on every call, so a rebuilt player
	 * picks it up.
	 */
	private AdsLoader createAdsLoader(Uri adTagUri)
	{
		if (adTagUri != null && !StringUtils.isEmpty(adTagUri.toString())) {
			// The ads loader is reused for multiple playbacks, so that ad playback can resume.
			if (!adTagUri.equals(lastAdTagUri)) {
				releaseAdsLoader();
				lastAdTagUri = adTagUri;
			}
			if (imaAdsLoader == null) {
				ImaAdsLoader.Builder imaAdsLoaderBuilder = new ImaAdsLoader.Builder(this);

				if (mediaInfos != null) {
					if (mediaInfos.companionView != null) {
						imaAdsLoaderBuilder.setCompanionAdSlots(createCompanionAdSlots());
					}

					if ((mediaInfos != null) && (mediaInfos.getVideoAdPlayerCallbacks() != null) && (mediaInfos.getVideoAdPlayerCallbacks().size() > 0)) {
						imaAdsLoaderBuilder.setVideoAdPlayerCallback(this);
					}
				}
				imaAdsLoader = imaAdsLoaderBuilder.build();
			}
			imaAdsLoader.setPlayer(player);
			return imaAdsLoader;
		} else {
			return null;
		}
	}

	/**
	 * Always builds a new factory. The user agent is the item's own, or the system "http.agent"
	 * property when that is empty. Ad view and ads loader hooks are added only with a current item
	 * and Google Play services.
	 */
	private void setupMediaSourceFactory()
	{
		String userAgent;
		if (mediaInfos != null) {
			userAgent = mediaInfos.getUserAgent();
		} else {
			userAgent = null;
		}

		if (StringUtils.isEmpty(userAgent)) {
			userAgent = System.getProperty("http.agent");
		}

		DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, userAgent);

		mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);

		if (mediaInfos == null) {
			return;
		}
		if (!isGooglePlayServicesAvailable()) {
			return;
		}

		if (mediaInfos.view != null) {
			mediaSourceFactory.setAdViewProvider(mediaInfos.view);
		}

		if (StringUtils.isNotEmpty(mediaInfos.adsUrl)) {
			mediaSourceFactory.setAdsLoaderProvider(adsLoaderProvider);
		}
	}

	private MediaItem createMediaItem(MediaInfos mediaInfos)
	{
		return createMediaItem(mediaInfos, true);
	}

	/**
	 * Returns null for an empty URL. Items built through MediaInfos.Builder can never have one,
	 * because build() rejects an empty URL. The MediaInfos is stored as the tag, which is how the
	 * queue methods and onMediaItemTransition read it back.
	 */
	private MediaItem createMediaItem(MediaInfos mediaInfos, boolean useStartPosition)
	{
		if (StringUtils.isEmpty(mediaInfos.url)) {
			return null;
		}

		MediaItem.Builder mediaItemBuilder = new MediaItem.Builder().setUri(mediaInfos.url) //
				.setTag(mediaInfos) //
				.setMediaId(mediaInfos.mediaId);

		// startPosition defaults to 0, so most items are clipped relative to the live window. The
		// clip start is set only when useStartPosition is true, which lets prepare pass the start
		// to setMediaItem instead without applying it twice.
		if (mediaInfos.startPosition >= 0) {
			mediaItemBuilder.setClipRelativeToLiveWindow(true);
			if (useStartPosition) {
				mediaItemBuilder.setClipStartPositionMs(mediaInfos.startPosition);
			}
		}

		if ((StringUtils.isNotEmpty(mediaInfos.adsUrl)) && (isGooglePlayServicesAvailable())) {
			mediaItemBuilder.setAdTagUri(mediaInfos.adsUrl);
		}

		// Only the title is passed on to ExoPlayer's own metadata. Artist and art stay in the
		// service's MediaMetadata for the media session.
		if (mediaInfos.mediaMetadata != null) {
			com.google.android.exoplayer2.MediaMetadata.Builder mediaMetadataBuilder = new com.google.android.exoplayer2.MediaMetadata.Builder();
			mediaMetadataBuilder.setTitle(mediaInfos.mediaMetadata.title);
			mediaItemBuilder.setMediaMetadata(mediaMetadataBuilder.build());
		}

		if (StringUtils.isNotEmpty(mediaInfos.subtitleUrl)) {
			mediaItemBuilder.setSubtitles(Collections.singletonList(createSubtitle(mediaInfos.subtitleUrl)));
		}
		return mediaItemBuilder.build();
	}

	/**
	 * Follows the same network rule as updateBitrateLimit, for use before the player exists.
	 */
	private void createTrackSelector()
	{
		trackSelector = new DefaultTrackSelector(this);
		DefaultTrackSelector.ParametersBuilder parametersBuilder = new DefaultTrackSelector.ParametersBuilder(this);
		if (mediaInfos != null && mediaInfos.maxBitrate > 0 && (isOnMobileNetwork() || isNetworkMetered())) {
			parametersBuilder.setMaxAudioBitrate(mediaInfos.maxBitrate);
		}
		trackSelector.setParameters(parametersBuilder);
	}

	/**
	 * Removing before adding keeps a single registration of the item's analytics listener across
	 * repeated prepares.
	 */
	private void updateAnalyticsListener()
	{
		if (mediaInfos != null && mediaInfos.analyticsListener != null) {
			player.removeAnalyticsListener(mediaInfos.analyticsListener);
			player.addAnalyticsListener(mediaInfos.analyticsListener);
		}
	}

	private boolean isGooglePlayServicesAvailable()
	{
		if (GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Builds the player once. The factory and selector are made before the builder, which takes
	 * them at build time. prepareRequired is set because a fresh player has no media loaded.
	 */
	private void ensurePlayerCreated()
	{
		if (player == null) {
			setupMediaSourceFactory();

			createTrackSelector();

			SimpleExoPlayer.Builder simpleExoPlayerBuilder = new SimpleExoPlayer.Builder(this);

			if (mediaSourceFactory != null) {
				simpleExoPlayerBuilder.setMediaSourceFactory(mediaSourceFactory);
			}

			if (trackSelector != null) {
				simpleExoPlayerBuilder.setTrackSelector(trackSelector);
			}

			player = simpleExoPlayerBuilder.build();

			player.setWakeMode(C.WAKE_MODE_NETWORK);
			player.setHandleAudioBecomingNoisy(true);
			player.addListener(this);
			player.addVideoListener(this);
			// Calls from threads other than the application thread are allowed and do not raise
			// exceptions.
			player.setThrowsWhenUsingWrongThread(false);
			prepareRequired = true;
		}

		// Used only if view supports presenting video.
		if (mediaInfos != null) {
			if (mediaInfos.view != null) {
				mediaInfos.view.setPlayer(player);
			}

			if (mediaInfos.playerControlView != null) {
				mediaInfos.playerControlView.setPlayer(player);
			}

			// If a limit was set, apply it to the track selector.
			if (mediaInfos.maxBitrate > 0) {
				updateBitrateLimit();
			}
		}
	}

	/**
	 * Rebuilds the player's items from playlist. An empty playlist leaves the player's current
	 * items untouched.
	 */
	private void applyPlaylistItems()
	{
		if (player == null || playlist == null) {
			return;
		}

		List<MediaItem> items = new ArrayList<>();
		for (MediaInfos mediaInfos : playlist) {
			items.add(createMediaItem(mediaInfos));
		}

		if (items.size() > 0) {
			player.setMediaItems(items);
		}
	}

	/**
	 * Creates a single companion ad slot of 300x250 in the companion view
	 * of the current media infos.
	 */
	private List<CompanionAdSlot> createCompanionAdSlots()
	{
		// Called only when the current item has a companion view, which becomes the slot's
		// container.
		CompanionAdSlot companionAdSlot = ImaSdkFactory.getInstance().createCompanionAdSlot();
		companionAdSlot.setContainer(mediaInfos.companionView);
		companionAdSlot.setSize(300, 250);
		List<CompanionAdSlot> companionAdSlots = new ArrayList<>();
		companionAdSlots.add(companionAdSlot);
		return companionAdSlots;
	}

	/**
	 * Returns 0 unless the current item has a positive clip start. For a clipped item it returns
	 * the period start relative to the window start, which is negative; for example a 30000 ms
	 * clip start gives -30000. That lets seek(false, ms) turn a position on the unclipped media
	 * into a window position.
	 */
	private long getCurrentPeriodPositionMs()
	{
		if (mediaInfos == null || this.player == null || this.player.getPlaybackState() == Player.STATE_IDLE) {
			return 0;
		}

		Timeline timeline = player.getCurrentTimeline();
		if (timeline == null || timeline.isEmpty()) {
			return 0;
		}

		MediaItem mediaItem = player.getCurrentMediaItem();
		if (mediaItem != null && mediaItem.clippingProperties.startPositionMs <= 0) {
			return 0;
		}

		Timeline.Period period = new Timeline.Period();
		int currentPeriodIndex = player.getCurrentPeriodIndex();
		timeline.getPeriod(currentPeriodIndex, period);

		return period.getPositionInWindowMs();
	}

	/**
	 * The type is taken from the last three characters of the final path segment. Example:
	 * ".../en.vtt" gives "vtt" and WebVTT, while ".../en.srt" or a URL ending in a query string
	 * falls back to SubRip.
	 */
	private MediaItem.Subtitle createSubtitle(String subTitleUrl)
	{
		String type = MimeTypes.APPLICATION_SUBRIP;
		String lastOfString = subTitleUrl.substring(subTitleUrl.lastIndexOf('/') + 1);
		String subTitleExtension = StringUtils.right(lastOfString, 3);

		if (subTitleExtension.equalsIgnoreCase("vtt")) {
			type = MimeTypes.TEXT_VTT;
		}

		MediaItem.Subtitle subtitle = new MediaItem.Subtitle(Uri.parse(subTitleUrl), type, null);

		return subtitle;
	}

	/**
	 * With no player, the item becomes the whole playlist and the current item. Otherwise it is
	 * appended to both the playlist and the player.
	 */
	public void addToPlaylistQueue(MediaInfos mediaInfos)
	{
		if (mediaInfos == null) {
			return;
		}

		if (player == null) {
			List<MediaInfos> playList = new ArrayList<>();
			playList.add(mediaInfos);
			setCurrentMediaInfos(mediaInfos, playList);
		} else {
			playlist.add(mediaInfos);
			MediaItem mediaItem = createMediaItem(mediaInfos);
			player.addMediaItem(mediaItem);
		}
	}

	/**
	 * True only for items flagged needsSeek whose current window the player reports as seekable.
	 */
	public boolean canSeek()
	{
		return (mediaInfos != null) && (mediaInfos.needsSeek) && (player != null) && (player.isCurrentWindowSeekable());
	}

	/**
	 * Without a player this returns early, leaving playlist unchanged.
	 */
	public void clearPlaylistQueue()
	{
		if (player == null) {
			return;
		}
		player.clearMediaItems();
		playlist.clear();
	}

	public long getBufferedDuration()
	{
		if (player != null) {
			return player.getTotalBufferedDuration();
		} else {
			return -1;
		}
	}

	/**
	 * Returns -1 without an item, and 0 while idle or with an empty timeline. The player's
	 * buffered position in the window is mapped to a position within the period, in microseconds,
	 * and converted back to milliseconds.
	 */
	public long getBufferedPosition()
	{
		if (mediaInfos == null) {
			return -1;
		}

		if (this.player == null || this.player.getPlaybackState() == Player.STATE_IDLE) {
			return 0;
		}

		Timeline timeline = player.getCurrentTimeline();
		if (timeline == null || timeline.isEmpty()) {
			return 0;
		}
		Timeline.Period period = timeline.getPeriod(player.getCurrentPeriodIndex(), new Timeline.Period());
		Timeline.Window window = timeline.getWindow(player.getCurrentWindowIndex(), new Timeline.Window());

		long bufferedPosition = player.getBufferedPosition();
		Pair<Object, Long> periodPosition = timeline.getPeriodPosition(window, period, player.getCurrentWindowIndex(), C.msToUs(bufferedPosition));
		return (periodPosition != null) ? C.usToMs(periodPosition.second) : 0;
	}

	public long getCurrentLiveOffset()
	{
		if (player != null) {
			return player.getCurrentLiveOffset();
		} else {
			return -1;
		}
	}

	/**
	 * Returns all fields as -1 without a player or timeline. Both unix-time fields add the window
	 * start time to a position in the window.
	 */
	public LiveStreamData getCurrentLiveStreamData()
	{
		if (player == null) {
			return new LiveStreamData(-1, -1, -1, -1, -1);
		}

		Timeline timeline = player.getCurrentTimeline();

		if (timeline == null || timeline.isEmpty()) {
			return new LiveStreamData(-1, -1, -1, -1, -1);
		}

		Timeline.Window window = timeline.getWindow(player.getCurrentWindowIndex(), new Timeline.Window());

		long windowStartTimeMs = window.windowStartTimeMs;
		long defPos = window.getDefaultPositionMs();

		LiveStreamData streamData = new LiveStreamData( //
				player.getCurrentLiveOffset(), //
				defPos, //
				window.getCurrentUnixTimeMs(), //
				player.getCurrentPosition() + windowStartTimeMs, //
				windowStartTimeMs + defPos);

		return streamData;
	}

	public MediaInfos getCurrentMediaInfos()
	{
		return mediaInfos;
	}

	public List<MediaInfos> getCurrentMediaInfosList()
	{
		// A copy, so callers cannot change the service's playlist through it.
		return new ArrayList<MediaInfos>(playlist);
	}

	public int getCurrentMediaInfosListSize()
	{
		return playlist.size();
	}

	public int getCurrentPlaylistIndex()
	{
		if (player == null) {
			// Returns C.INDEX_UNSET when no player exists.
			return C.INDEX_UNSET;
		}
		return player.getCurrentWindowIndex();
	}

	public MediaInfos getCurrentPlaylistItem()
	{
		MediaInfos mediaInfos = null;
		if (player != null) {
			MediaItem mediaItem = player.getCurrentMediaItem();
			if (mediaItem != null && mediaItem.playbackProperties != null) {
				mediaInfos = (MediaInfos)mediaItem.playbackProperties.tag;
			}
		}
		return mediaInfos;
	}

	/**
	 * Unclipped items report the player's own position. Clipped items map the window position to
	 * the position in the period, measured from the start of the unclipped media. Example: a 30000
	 * ms clip start with a window position of 5000 gives 35000.
	 */
	public long getCurrentPosition()
	{
		if (mediaInfos == null || this.player == null || this.player.getPlaybackState() == Player.STATE_IDLE) {
			return 0;
		}

		Timeline timeline = player.getCurrentTimeline();
		if (timeline == null || timeline.isEmpty()) {
			return 0;
		}

		MediaItem mediaItem = player.getCurrentMediaItem();
		if (mediaItem != null && mediaItem.clippingProperties.startPositionMs <= 0) {
			return player.getCurrentPosition();
		}

		Timeline.Period period = timeline.getPeriod(player.getCurrentPeriodIndex(), new Timeline.Period());
		Timeline.Window window = timeline.getWindow(player.getCurrentWindowIndex(), new Timeline.Window());

		long currentPosition = player.getCurrentPosition();
		Pair<Object, Long> periodPosition = timeline.getPeriodPosition(window, period, player.getCurrentWindowIndex(), C.msToUs(currentPosition));
		return (periodPosition != null) ? C.usToMs(periodPosition.second) : 0;
	}

	/**
	 * Adds the window start time to the window-relative position. Returns -1 without a player or
	 * timeline.
	 */
	public long getCurrentPositionInUnixTimeMs()
	{
		long current = -1;

		if (player == null) {
			return current;
		}

		Timeline timeline = player.getCurrentTimeline();

		if (timeline == null || timeline.isEmpty()) {
			return current;
		}

		Timeline.Window window = timeline.getWindow(player.getCurrentWindowIndex(), new Timeline.Window());
		long windowStartTimeMs = window.windowStartTimeMs;
		long positionInMs = player.getCurrentPosition();
		current = windowStartTimeMs + positionInMs;

		return current;
	}

	/**
	 * @return Pair of the current stream unix time in ms and the current position unix time in ms
	 */
	public Pair<Long, Long> getCurrentStreamAndPositionUnixTimeMs()
	{
		long real = -1;
		long current = -1;

		if (player == null) {
			return new Pair<Long, Long>(real, current);
		}

		Timeline timeline = player.getCurrentTimeline();

		if (timeline == null || timeline.isEmpty()) {
			return new Pair<Long, Long>(real, current);
		}

		Timeline.Window window = timeline.getWindow(player.getCurrentWindowIndex(), new Timeline.Window());
		// The first value is the window's current unix time and the second is the playback
		// position in unix time. Both are -1 without a player or timeline.
		real = window.getCurrentUnixTimeMs();

		long windowStartTimeMs = window.windowStartTimeMs;
		long positionInMs = player.getCurrentPosition();
		current = windowStartTimeMs + positionInMs;

		return new Pair<Long, Long>(real, current);
	}

	public long getCurrentStreamUnixTimeMs()
	{
		if (player == null) {
			return -1;
		}

		Timeline timeline = player.getCurrentTimeline();

		if (timeline == null || timeline.isEmpty()) {
			return -1;
		}

		Timeline.Window window = timeline.getWindow(player.getCurrentWindowIndex(), new Timeline.Window());

		return window.getCurrentUnixTimeMs();
	}

	public long getDefaultLivePosition()
	{
		if (player == null) {
			return -1;
		}

		Timeline timeline = player.getCurrentTimeline();

		if (timeline == null || timeline.isEmpty()) {
			return -1;
		}

		Timeline.Window window = timeline.getWindow(player.getCurrentWindowIndex(), new Timeline.Window());

		return window.getDefaultPositionMs();
	}

	public long getDefaultLivePositionUnixTimeMs()
	{
		if (player == null) {
			return -1;
		}

		Timeline timeline = player.getCurrentTimeline();

		if (timeline == null || timeline.isEmpty()) {
			return -1;
		}

		Timeline.Window window = timeline.getWindow(player.getCurrentWindowIndex(), new Timeline.Window());

		// Unix time of the window's default position, which is the default start point for live
		// streams.
		return window.windowStartTimeMs + window.getDefaultPositionMs();
	}

	/**
	 * Returns 0 without an item, while idle or with an empty timeline. Unclipped items, or windows
	 * starting at the period start, use the player's duration, and any other clipped item reports
	 * the period's duration.
	 */
	public long getDuration()
	{
		if (mediaInfos == null || this.player == null || this.player.getPlaybackState() == Player.STATE_IDLE) {
			return 0;
		}

		Timeline timeline = player.getCurrentTimeline();
		if (timeline == null || timeline.isEmpty()) {
			return 0;
		}

		MediaItem mediaItem = player.getCurrentMediaItem();
		if (mediaItem != null && mediaItem.clippingProperties.startPositionMs <= 0) {
			return player.getDuration();
		}

		Timeline.Period period = timeline.getPeriod(player.getCurrentPeriodIndex(), new Timeline.Period());
		Timeline.Window window = timeline.getWindow(player.getCurrentWindowIndex(), new Timeline.Window());
		long positionInFirstPeriodUs = window.getPositionInFirstPeriodUs();
		if (positionInFirstPeriodUs <= 0) {
			return player.getDuration();
		}
		return (period != null) ? period.getDurationMs() : 0;
	}

	/**
	 * IDs come from a random UUID per MediaInfos instance, so only the very object that was queued
	 * is found, not another item with the same URL.
	 */
	public MediaInfos getMediaInfos(String mediaId)
	{
		if (mediaId == null) {
			return null;
		}

		for (MediaInfos mediaInfo : playlist) {
			if (StringUtils.equals(mediaInfo.mediaId, mediaId)) {
				return mediaInfo;
			}
		}
		return null;
	}

	public MediaSessionCompat.Token getMediaSessionToken()
	{
		// Null once the session is gone, which happens after onTaskRemoved or onDestroy, or when
		// it was never created.
		return ((mediaSession == null) ? null : sessionToken);
	}

	public boolean getPlayWhenReady()
	{
		return (player != null) && player.getPlayWhenReady();
	}

	@Nullable
	public PlaybackParameters getPlaybackParameters()
	{
		return player != null ? player.getPlaybackParameters() : null;
	}

	public int getPlaybackState()
	{
		if (player == null) {
			// Returns C.INDEX_UNSET, which is -1 and not a Player state constant, when no player
			// exists.
			return C.INDEX_UNSET;
		}
		return player.getPlaybackState();
	}

	public SimpleExoPlayer getPlayer()
	{
		if (player != null) {
			return player;
		} else {
			return null;
		}
	}

	public PlayerTimelineListener getPlayerTimelineListener()
	{
		return timelineListener;
	}

	public MediaInfos getPlayingMediaInfos()
	{
		return playingMediaInfos;
	}

	public int getPlaylistCount()
	{
		if (player == null) {
			return 0;
		}
		return player.getMediaItemCount();
	}

	public MediaInfos getPlaylistItemAt(int index)
	{
		// Reads the item back from the MediaItem tag at the given index. Out-of-range indices give
		// null.
		if (player != null && (index >= 0) && (index < player.getMediaItemCount())) {
			MediaInfos mediaInfos = null;
			MediaItem mediaItem = player.getMediaItemAt(index);
			if (mediaItem != null && mediaItem.playbackProperties != null) {
				mediaInfos = (MediaInfos)mediaItem.playbackProperties.tag;
			}
			return mediaInfos;
		} else {
			return null;
		}
	}

	public List<MediaInfos> getPlaylistQueue()
	{
		// Null without a player, and otherwise the tags of all player items in queue order.
		if (player == null) {
			return null;
		}

		int windowCount = player.getMediaItemCount();
		List<MediaInfos> result = new ArrayList<>();
		for (int i = 0; i <= windowCount - 1; i++) {
			MediaItem mediaItem = player.getMediaItemAt(i);
			if (mediaItem != null && mediaItem.playbackProperties != null) {
				MediaInfos mediaInfos = (MediaInfos)mediaItem.playbackProperties.tag;
				result.add(mediaInfos);
			}
		}
		return result;
	}

	public Pair<Integer, Boolean> getPreviousPlaybackState()
	{
		return new Pair<>(previousPlaybackState, previousPlayWhenReady);
	}

	public float getVolume()
	{
		if (player != null) {
			return player.getVolume();
		} else {
			return 1.0f;
		}
	}

	public void goLive()
	{
		if (player != null) {
			player.seekToDefaultPosition();
		}
	}

	public boolean hasMediaInfosChanged()
	{
		// URLs are compared exactly here, while playInternal compares them ignoring case.
		if ((mediaInfos == null) && (playingMediaInfos == null)) {
			return false;
		}

		if (mediaInfos == null) {
			return true;
		}

		if (playingMediaInfos == null) {
			return true;
		}

		return (!mediaInfos.url.equals(playingMediaInfos.url));
	}

	public boolean hasNext()
	{
		return player != null && player.hasNext();
	}

	public boolean hasPrevious()
	{
		return player != null && player.hasPrevious();
	}

	public boolean isBuffering()
	{
		// Includes the wait between reconnect attempts, when the player itself may be idle.
		return (this.player != null) && (this.player.getPlaybackState() == Player.STATE_BUFFERING || handler.hasMessages(1));
	}

	public boolean isLiveStream()
	{
		return (player != null) && player.isCurrentWindowLive();
	}

	public boolean isLoading()
	{
		return (player != null) && player.isLoading();
	}

	public boolean isPlaying()
	{
		return (player != null) && player.isPlaying();
	}

	public boolean isStartPlaylistItemPossible(int index)
	{
		if (player != null && (index >= 0) && (index <= player.getMediaItemCount() - 1)) {
			MediaItem mediaItem = player.getMediaItemAt(index);
			if (mediaItem != null && mediaItem.playbackProperties != null) {
				if ((mediaItem.playbackProperties.tag instanceof MediaInfos)) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Applies the same move to both lists. Example: [A, B, C] moved from 0 to 2 becomes [B, C]
	 * after the removal and [B, C, A] after the insert, which is what the player's
	 * moveMediaItem(0, 2) also produces.
	 */
	public void movePlaylistItem(int indexFrom, int indexTo)
	{
		if (indexFrom == indexTo) {
			return;
		}

		if (player == null) {
			return;
		}

		int playListItemCount = player.getMediaItemCount();
		if (indexFrom < playListItemCount && indexTo < playListItemCount) {
			playlist.add(indexTo, playlist.remove(indexFrom));
			player.moveMediaItem(indexFrom, indexTo);
		}
	}

	@Override
	public void onAdProgress(AdMediaInfo adMediaInfo, VideoProgressUpdate videoProgressUpdate)
	{
		// Each ad callback from IMA is passed on to every callback stored in the current item. The
		// service registers for these only when that item brought callbacks at the time its ads
		// loader was built.
		for (VideoAdPlayer.VideoAdPlayerCallback callback : mediaInfos.getVideoAdPlayerCallbacks()) {
			callback.onAdProgress(adMediaInfo, videoProgressUpdate);
		}
	}

	@Override
	public void onAudioFocusChange(int focusChange)
	{
		// Focus gain resumes playback if it was playing at a transient loss, or raises the music
		// volume one step if it had been lowered for ducking.
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				if (mWasPlayingWhenTransientLoss) {
					mWasPlayingWhenTransientLoss = false;
					playStart(true);
				} else if (mVolumeWasLowered) {
					mVolumeWasLowered = false;
					// Restore the volume if we only reduced it
					mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
				}
				break;
			// On a permanent loss, seekable non-live items are paused and everything else is
			// stopped. Either way the service leaves the foreground but keeps the notification.
			case AudioManager.AUDIOFOCUS_LOSS:
				if ((getPlayingMediaInfos() != null) && (getPlayingMediaInfos().needsSeek) && !isLiveStream()) {
					pause(true, false);
				} else {
					stop(true, false);
				}
				broadcastPlaybackUpdate();
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				if (player == null) {
					break;
				}
				// Recording whether playback was running before pausing makes
				// abandonAudioFocusIfIdle inside pause or stop keep the focus, so the later gain
				// can resume. The false argument keeps the service in the foreground.
				mWasPlayingWhenTransientLoss = this.player.isPlaying();
				if ((getPlayingMediaInfos() != null) && (getPlayingMediaInfos().needsSeek) && !isLiveStream()) {
					pause(false, false);
				} else {
					stop(false, false);
				}
				broadcastPlaybackUpdate();
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				if (player == null) {
					break;
				}
				// Ducking lowers the device's music stream volume by one step, and only while the
				// player is ready.
				if (player.getPlaybackState() == Player.STATE_READY) {
					mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
					mVolumeWasLowered = true;
				}
				break;
		}
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent)
	{
		// If the binding intent carries a Notification under intentCustomNotificationKey, the
		// service goes foreground with it before returning the binder.
		if ((intent != null) && (intent.getParcelableExtra(intentCustomNotificationKey) != null) && (intent.getParcelableExtra(intentCustomNotificationKey) instanceof Notification)) {
			startForeground(customNotificationId, (Notification)intent.getParcelableExtra(intentCustomNotificationKey));
		}
		return binder;
	}

	@Override
	public void onBuffering(AdMediaInfo adMediaInfo)
	{
		for (VideoAdPlayer.VideoAdPlayerCallback callback : mediaInfos.getVideoAdPlayerCallbacks()) {
			callback.onBuffering(adMediaInfo);
		}
	}

	@Override
	public void onContentComplete()
	{
		for (VideoAdPlayer.VideoAdPlayerCallback callback : mediaInfos.getVideoAdPlayerCallbacks()) {
			callback.onContentComplete();
		}
	}

	/**
	 * Creates the listener lists, system services and receivers before anything else touches them.
	 * A media session exists only on Lollipop and later and only when the disable_media_session
	 * resource is false. The service itself handles all session callbacks.
	 */
	@Override
	public void onCreate()
	{
		playerListeners = new ArrayList<>();
		playlist = new ArrayList<>();
		analyticsListener = null;
		mainHandler = new Handler(Looper.getMainLooper());
		mAudioManager = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		connectivityManager = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		connectivityReceiver = new ConnectivityReceiver();
		IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectivityReceiver, connectivityFilter);
		videoListeners = new CopyOnWriteArrayList<>();
		if (!getResources().getBoolean(R.bool.disable_media_session) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mediaSession = new MediaSessionCompat(this, "ExoPlayerService");
		} else {
			mediaSession = null;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (mediaSession != null) {
				// Clears any media button receiver on the session.
				mediaSession.setMediaButtonReceiver(null);
				setMediaSessionToken(mediaSession.getSessionToken());

				mediaSession.setCallback(this.mediaSessionCallback);
				updateMediaSessionPlaybackState(PlaybackStateCompat.STATE_NONE);
			}
		}

		this.playbackConfig = new PlaybackConfig.PlaybackConfigBuilder().build();

		// Metadata update broadcasts arrive through LocalBroadcastManager, so only senders within
		// this app reach the receiver.
		LocalBroadcastManager.getInstance(this).registerReceiver(metadataReceiver, new IntentFilter(BROADCAST_ACTION_UPDATE_METADATA));
	}

	/**
	 * Clears the retry message and both listeners first, so the stop and release below run without
	 * a reconnect or analytics event. Pending bitrate updates are removed before mainHandler is
	 * dropped.
	 */
	@Override
	public void onDestroy()
	{
		handler.removeMessages(1);

		// IMPORTANT: Null AnalyticsListener, Timeline Listener
		analyticsListener = null;
		timelineListener = null;

		if (player != null) {
			if (player.isPlaying()) {
				stop(true, false);
			}
			releasePlayer();
		}

		mainHandler.removeCallbacks(bitrateUpdateTask);
		mainHandler = null;
		if (connectivityReceiver != null) {
			unregisterReceiver(connectivityReceiver);
			connectivityReceiver = null;
		}

		connectivityManager = null;
		trackSelector = null;

		if (mAudioManager != null) {
			mAudioManager.abandonAudioFocus(this);
		}
		mAudioManager = null;

		playbackConfig = null;

		playlist.clear();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(metadataReceiver);

		if (mediaSession != null) {
			mediaSession.setActive(false);
			mediaSession.release();
		}
		mediaSession = null;
	}

	@Override
	public void onEnded(AdMediaInfo adMediaInfo)
	{
		for (VideoAdPlayer.VideoAdPlayerCallback callback : mediaInfos.getVideoAdPlayerCallbacks()) {
			callback.onEnded(adMediaInfo);
		}
	}

	@Override
	public void onError(AdMediaInfo adMediaInfo)
	{
		for (VideoAdPlayer.VideoAdPlayerCallback callback : mediaInfos.getVideoAdPlayerCallbacks()) {
			callback.onError(adMediaInfo);
		}
	}

	/**
	 * Only the start of playback is handled. It records progress and duration, publishes PLAYING
	 * to the session and broadcasts the state.
	 */
	@Override
	public void onIsPlayingChanged(boolean isPlaying)
	{
		if (isPlaying) {
			if (mediaInfos != null) {
				mediaInfos.playProgressPosition = getCurrentPosition();
				mediaInfos.trackDuration = getDuration();
			}

			updateMediaSessionPlaybackState(PlaybackStateCompat.STATE_PLAYING);
			broadcastPlaybackUpdate();
		}
	}

	@Override
	public void onLoaded(AdMediaInfo adMediaInfo)
	{
		for (VideoAdPlayer.VideoAdPlayerCallback callback : mediaInfos.getVideoAdPlayerCallbacks()) {
			callback.onLoaded(adMediaInfo);
		}
	}

	/**
	 * Updates the service when the player moves to another queue item. Listeners get a copy of the
	 * new MediaItem, and the notification and builder of the old item carry over to the new one.
	 * After the switch, mediaInfos and playingMediaInfos both point to the new item, its speed is
	 * applied, and a broadcast reports the change. The broadcast names the previous item when its
	 * id differs.
	 */
	@Override
	public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason)
	{
		if (player == null) {
			return;
		}

		MediaItem currentMediaItem = player.getCurrentMediaItem();
		// Nothing happens when the player has no current item or its properties, or when the
		// service's playlist is empty.
		if (currentMediaItem == null || playlist.size() <= 0 || currentMediaItem.playbackProperties == null) {
			return;
		}

		// Listeners receive a copy of the current media item.
		MediaItem mediaItemCopy = currentMediaItem.buildUpon().build();
		MediaInfos newMediaInfos = null;
		if (mediaItemCopy.playbackProperties != null && (mediaItemCopy.playbackProperties.tag instanceof MediaInfos)) {
			newMediaInfos = ((MediaInfos)mediaItemCopy.playbackProperties.tag);
		}

		for (ExoPlayerListener listener : new ArrayList<>(playerListeners)) {
			listener.onMediaItemTransition(mediaItemCopy, newMediaInfos);
		}

		if (analyticsListener != null) {
			analyticsListener.onPlayItemTransition(mediaItemCopy, newMediaInfos);
		}

		NotificationCompat.Builder mediaBuilder = null;
		Notification customNotification = null;

		if (mediaInfos != null) {
			if (mediaInfos.mediaNotificationBuilder != null) {
				mediaBuilder = mediaInfos.mediaNotificationBuilder;
				customNotification = mediaInfos.mediaNotificationBuilder.build();
			} else {
				customNotification = mediaInfos.getCustomNotification();
			}
		}

		if (mediaInfos != null) {
			// An automatic advance means the old item played to the end, so its progress is set to
			// its duration.
			if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) {
				mediaInfos.playProgressPosition = mediaInfos.trackDuration;
			}
		}

		String recentlyPlayedMediaItem = null;

		if (mediaInfos != null) {
			recentlyPlayedMediaItem = mediaInfos.mediaId;
		}

		mediaInfos = (MediaInfos)currentMediaItem.playbackProperties.tag;
		playingMediaInfos = mediaInfos;

		if (mediaInfos == null) {
			return;
		}

		float playbackSpeed = 0.0f;

		if (mediaInfos.playbackSpeed > 1) {
			playbackSpeed = mediaInfos.playbackSpeed;
		} else {
			playbackSpeed = playbackConfig.playbackSpeed;
		}

		setPlaybackSpeedInternal(playbackSpeed);

		if (customNotification != null) {
			mediaInfos.setCustomNotification(customNotification);
		}

		if (mediaBuilder != null) {
			mediaInfos.setMediaNotificationBuilder(mediaBuilder);
		}

		// Only report the recently played item if it differs from the new one
		String recentPlayedMediaItemId = null;
		if (!StringUtils.equals(recentlyPlayedMediaItem, mediaInfos.mediaId)) {
			recentPlayedMediaItemId = recentlyPlayedMediaItem;
		}

		// A playlist edit asks receivers not to update progress and notification, but
		// broadcastPlaybackState adds that flag only while the player is idle.
		boolean dontUpdateProgressAndNotification = reason == Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED;

		// After a seek-driven transition the controls are not updated now. resumePending makes the
		// next IDLE state post a full broadcast.
		if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_SEEK) {
			resumePending = true;
			broadcastPlaybackState(false, recentPlayedMediaItemId, false, false);
		} else {
			broadcastPlaybackState(true, recentPlayedMediaItemId, dontUpdateProgressAndNotification, false);
		}

		if (player.isPlaying()) {
			if (mediaSession != null) {
				mediaSession.setActive(true);
			}

			updateMediaSessionPlaybackState(PlaybackStateCompat.STATE_PLAYING);

			mediaInfos.trackDuration = getDuration();
		}

		// Items still showing fallback art push their metadata and start a download of the real
		// cover, which CoverArtLoader applies only if the item is still current.
		if ((mediaInfos.mediaMetadata != null) && mediaInfos.mediaMetadata.isBitmapFallback) {
			MediaMetadata mediaMetadata = mediaInfos.mediaMetadata;
			updateMediaSessionMetadata(mediaInfos.mediaMetadata.title, mediaInfos.mediaMetadata.artist, mediaInfos.mediaMetadata.albumArt, canSeek());

			if (StringUtils.isNotEmpty(mediaMetadata.coverURL)) {
				CoverArtLoader coverArtLoader = new CoverArtLoader(ExoPlayerService.this);
				coverArtLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mediaMetadata.coverURL);
			}
		}
	}

	@Override
	public void onMetadata(Metadata metadata)
	{
		handleMetadata(metadata);
	}

	@Override
	public void onPause(AdMediaInfo adMediaInfo)
	{
		for (VideoAdPlayer.VideoAdPlayerCallback callback : mediaInfos.getVideoAdPlayerCallbacks()) {
			callback.onPause(adMediaInfo);
		}
	}

	@Override
	public void onPlay(AdMediaInfo adMediaInfo)
	{
		for (VideoAdPlayer.VideoAdPlayerCallback callback : mediaInfos.getVideoAdPlayerCallbacks()) {
			callback.onPlay(adMediaInfo);
		}
	}

	/**
	 * The player pauses by itself when audio becomes noisy, because setHandleAudioBecomingNoisy is
	 * on. Here the service leaves the foreground and keeps the notification. resumePending is set
	 * for an idle player, a paused ready player or a noisy pause.
	 */
	@Override
	public void onPlayWhenReadyChanged(boolean playWhenReady, int reason)
	{
		if (!playWhenReady && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY) {
			stopForeground(false);
			resumePending = true;
		}
		int playbackState = getPlaybackState();
		if (playbackState == Player.STATE_IDLE) {
			resumePending = true;
		}
		if ((playbackState == Player.STATE_READY) && (!playWhenReady)) {
			resumePending = true;
		}

		onPlaybackStateUpdated(playWhenReady, playbackState);
	}

	@Override
	public void onPlaybackParametersChanged(PlaybackParameters playbackParameters)
	{
	}

	@Override
	public void onPlaybackStateChanged(int playbackState)
	{
		// Reads playWhenReady from the player, since this callback only carries the new state.
		boolean playWhenReady = getPlayWhenReady();

		if ((playbackState == Player.STATE_IDLE)) {
			resumePending = true;
		}
		if ((playbackState == Player.STATE_READY) && (!playWhenReady)) {
			resumePending = true;
		}

		onPlaybackStateUpdated(playWhenReady, playbackState);
	}

	@Override
	public void onPlayerError(ExoPlaybackException error)
	{
		// The next start or retry must rebuild the media. An HTTP source failure is offered to
		// tryReconnect first, and only unhandled errors reach the listeners.
		prepareRequired = true;
		if (error.getCause() instanceof HttpDataSource.HttpDataSourceException) {
			if (tryReconnect((Exception)error.getCause()) == true) {
				return;
			}
		}

		for (ExoPlayerListener listener : new ArrayList<>(playerListeners)) {
			listener.onStreamError(error);
		}

		if (analyticsListener != null) {
			analyticsListener.onPlayerErrorEvent(error.getMessage());
		}
	}

	@Override
	public void onPositionDiscontinuity(int reason)
	{
		// Only seeks are reported to analytics. Automatic transitions and other discontinuities
		// are ignored.
		if (reason == Player.DISCONTINUITY_REASON_SEEK) {
			if (analyticsListener != null) {
				analyticsListener.onPlayerSeekEvent();
			}
		}
	}

	@Override
	public void onRenderedFirstFrame()
	{
		for (ExoVideoPlayerListener listener : videoListeners) {
			listener.onRenderedFirstFrame();
		}
	}

	@Override
	public void onResume(AdMediaInfo adMediaInfo)
	{
		for (VideoAdPlayer.VideoAdPlayerCallback callback : mediaInfos.getVideoAdPlayerCallbacks()) {
			callback.onResume(adMediaInfo);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The service goes foreground before handling the intent when a current item exists.
		if (mediaInfos != null) {
			startNotificationForeground();
		}

		if (mediaSession != null) {

			// With a session, media button intents are turned into session callbacks. Without one,
			// they are mapped directly by handleMediaButton.
			MediaButtonReceiver.handleIntent(mediaSession, intent);
		} else {
			handleMediaButton(intent);
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		// Cancels the custom notification, stops the service and releases the session. Afterwards
		// getMediaSessionToken returns null.
		super.onTaskRemoved(rootIntent);
		NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(customNotificationId);
		this.stopSelf();

		if (mediaSession != null) {
			mediaSession.setActive(false);
			mediaSession.release();
		}
		mediaSession = null;
	}

	@Override
	public void onTimelineChanged(Timeline timeline, int reason)
	{
		// Reports the playback position as unix time whenever the timeline changes, using the
		// player's current window.
		if (timelineListener != null && !timeline.isEmpty()) {
			Timeline.Window window = timeline.getWindow(player.getCurrentWindowIndex(), new Timeline.Window());
			long pos = window.windowStartTimeMs + player.getCurrentPosition();
			timelineListener.onPlayerPositionInUnixTimeMs(pos);
		}

		// A deferred unix-time seek is retried here because the timeline it needs may only now be
		// available.
		if (pendingSeekToUnixTime) {
			if (mediaInfos != null) {
				seekToUnixTimeStampMs(mediaInfos.playPositionUnixTimestamp);
			}
		}
	}

	@Override
	public void onTracksChanged(TrackGroupArray trackGroupArray, TrackSelectionArray trackSelectionArray)
	{
	}

	@Override
	public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio)
	{
		for (ExoVideoPlayerListener listener : videoListeners) {
			listener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
		}
	}

	@Override
	public void onVolumeChanged(AdMediaInfo adMediaInfo, int volume)
	{
		for (VideoAdPlayer.VideoAdPlayerCallback callback : mediaInfos.getVideoAdPlayerCallbacks()) {
			callback.onVolumeChanged(adMediaInfo, volume);
		}
	}

	/**
	 * pause(), play() and stop() use the defaults: leave the foreground and remove the
	 * notification, and start with playWhenReady true.
	 */
	public void pause()
	{
		pause(true);
	}

	public void play()
	{
		playStart(true);
	}

	/**
	 * The leaving item's progress and duration are recorded before moving, since
	 * onMediaItemTransition reads them to build the broadcast.
	 */
	public void playNext()
	{
		if (mediaInfos != null && player != null) {
			mediaInfos.playProgressPosition = getCurrentPosition();
			mediaInfos.trackDuration = getDuration();
		}

		if (player != null && player.hasNext()) {
			player.next();
		}
	}

	public void playPrevious()
	{
		if (mediaInfos != null && player != null) {
			mediaInfos.playProgressPosition = getCurrentPosition();
			mediaInfos.trackDuration = getDuration();
		}

		if (player != null && player.hasPrevious()) {
			player.previous();
		}
	}

	/**
	 * Returns early only when there is neither a current item nor a queued one.
	 */
	protected void playStart(boolean playWhenReady)
	{
		if (mediaInfos == null) {
			if (getCurrentMediaInfosList().isEmpty()) {
				return;
			}
		}
		ensurePlayerCreated();
		playInternal(playWhenReady);
	}

	/**
	 * Needs a current item and an existing player. With a queue, the items were already set by
	 * applyPlaylistItems, so the player is only prepared. A single positive start position is
	 * passed to setMediaItem, and the clip start is left out so it is not applied twice.
	 */
	public void prepare()
	{
		if (mediaInfos == null) {
			return;
		}

		updateMetadataOutput();

		updateAnalyticsListener();

		if (playlist.size() > 0) {
			player.prepare();
		} else {
			if (mediaInfos.startPosition > 0) {
				MediaItem mediaItem = this.createMediaItem(mediaInfos, false);
				if (mediaItem != null) {
					player.setMediaItem(mediaItem, mediaInfos.startPosition);
				}
			} else {
				player.setMediaItem(createMediaItem(mediaInfos));
			}

			player.prepare();
		}
	}

	/**
	 * No duplicate check is done, so a listener registered twice is notified twice.
	 */
	public void registerListener(ExoPlayerListener listener)
	{
		playerListeners.add(listener);
	}

	public void registerVideoListener(ExoVideoPlayerListener listener)
	{
		videoListeners.add(listener);
	}

	public void removeAnalyticsListener()
	{
		analyticsListener = null;
	}

	/**
	 * Removes the first equal entry from playlist and the item at the index from the player.
	 */
	public void removeFromPlaylist(int index)
	{
		if (player == null) {
			return;
		}

		if (index >= 0 && index < player.getMediaItemCount()) {
			MediaItem mediaItem = player.getMediaItemAt(index);
			if (mediaItem != null && mediaItem.playbackProperties != null) {
				MediaInfos mediaInfos = (MediaInfos)mediaItem.playbackProperties.tag;
				playlist.remove(mediaInfos);
				player.removeMediaItem(index);
			}
		}
	}

	public void removePlayerTimelineListener()
	{
		timelineListener = null;
	}

	/**
	 * Uses the stream-based focus request for the music stream with full, non-transient gain.
	 */
	protected boolean requestAudioFocus()
	{
		int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	/**
	 * Seeks by an offset from the current position or to a position relative to the current period.
	 *
	 * @param isRelative true, if relative position of timeline, otherwise set to defined PositionMs
	 * @param ms         Milliseconds
	 */
	public void seek(boolean isRelative, int ms)
	{
		if (mediaInfos != null && !mediaInfos.needsSeek) {
			return;
		}
		long duration = player.getDuration();
		if (duration > 0) {
			long currentPosition = player.getCurrentPosition();
			long currentPeriodPosition = getCurrentPeriodPositionMs();
			player.seekTo(Math.min(isRelative ? currentPosition + ms : ms + currentPeriodPosition, duration));

			// While paused, the new position becomes the item's start and progress so the next
			// play resumes there.
			if (mediaInfos != null) {
				if (!isPlaying()) {
					mediaInfos.startPosition = (int)getCurrentPosition();
					mediaInfos.playProgressPosition = mediaInfos.startPosition;
					mediaInfos.trackDuration = duration;
				}
			}
		} else {
			// Without a known duration the target is not capped. If seeking throws, the player is
			// stopped.
			try {
				long currentPosition = player.getCurrentPosition();
				long currentPeriodPosition = getCurrentPeriodPositionMs();
				player.seekTo(isRelative ? currentPosition + ms : ms + currentPeriodPosition);

				if (mediaInfos != null) {
					if (!isPlaying()) {
						mediaInfos.startPosition = (int)getCurrentPosition();
						mediaInfos.playProgressPosition = mediaInfos.startPosition;
						mediaInfos.trackDuration = duration;
					}
				}
			} catch (Exception e) {
				player.stop();
			}
		}
	}

	@Deprecated
	public void seekTo(long positionMs)
	{
		play();
		player.seekTo(positionMs);
	}

	/**
	 * A one-shot seek to a unix timestamp. A non-seekable item or a negative timestamp
	 * (C.TIME_UNSET is negative) cancels the request. A missing timeline or an unknown window
	 * start defers it. Example: window start 1,000,000 and timestamp 1,060,000 seek to 60000, if
	 * the window lasts at least 60 s.
	 */
	public void seekToUnixTimeStampMs(long positionUnixTimestamp)
	{
		if ((player != null) && (mediaInfos != null)) {

			// Return if no seek is required
			if (!mediaInfos.needsSeek) {
				pendingSeekToUnixTime = false;
				return;
			}

			if (positionUnixTimestamp < 0) {
				pendingSeekToUnixTime = false;
				return;
			}

			Timeline timeline = player.getCurrentTimeline();

			if (timeline == null || timeline.isEmpty()) {
				pendingSeekToUnixTime = true;
				return;
			}

			Timeline.Window window = timeline.getWindow(player.getCurrentWindowIndex(), new Timeline.Window());
			if (window.windowStartTimeMs == C.TIME_UNSET) {
				pendingSeekToUnixTime = true;
				return;
			}

			long seekToPosition = positionUnixTimestamp - window.windowStartTimeMs;

			if (seekToPosition >= 0 && seekToPosition <= C.usToMs(window.durationUs)) {
				player.seekTo(seekToPosition);
			}
			// The request is consumed even when the target fell outside the window, so it is never
			// retried.
			pendingSeekToUnixTime = false;
			mediaInfos.setPlayPositionUnixTimestamp(C.TIME_UNSET);
		}
	}

	public void setAnalyticsListener(PlayerAnalyticsListener analyticsListener)
	{
		this.analyticsListener = analyticsListener;
	}

	/**
	 * The empty list clears playlist, so applyPlaylistItems sets nothing and prepare later loads
	 * this item on its own. The second ensurePlayerCreated only rebinds the item's views.
	 */
	public void setCurrentMediaInfos(MediaInfos mediaInfos)
	{
		setCurrentMediaInfos(mediaInfos, new ArrayList<>());

		ensurePlayerCreated();
	}

	/**
	 * Applies only to live streams. A value of zero or below stores Integer.MIN_VALUE, which fails
	 * the positive check in updateBitrateLimit and so restores the default selector parameters.
	 */
	public void setMaxBitrateForCurrentStream(int maxBitrate)
	{
		if (mediaInfos == null || this.player == null) {
			return;
		}

		if (!isLiveStream()) {
			return;
		}

		// If no value was passed, we pass the minimum to disable anything higher
		if (maxBitrate <= 0) {
			maxBitrate = Integer.MIN_VALUE;
		}
		mediaInfos.setMaxBitrate(maxBitrate);
		updateBitrateLimit();
	}

	/**
	 * Keeps the current speed and changes only the pitch. Returns false without a player.
	 */
	public boolean setPlaybackPitch(float pitch)
	{
		if (player != null) {
			PlaybackParameters pp = player.getPlaybackParameters();
			player.setPlaybackParameters(new PlaybackParameters(pp.speed, pitch));
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The service speed is stored clamped to at least 1.0, but the raw value is applied now.
	 * Example: 0.5 plays at 0.5 at once, while later item changes use 1.0. An item speed above 1
	 * takes priority, and false means it was already in effect.
	 */
	public boolean setPlaybackSpeed(float playbackSpeed)
	{
		this.playbackConfig = new PlaybackConfig.PlaybackConfigBuilder().playbackSpeed(playbackSpeed).build();

		if (this.mediaInfos != null && this.mediaInfos.playbackSpeed > 1) {
			PlaybackParameters pp = getPlaybackParameters();

			if (pp != null) {
				if (pp.speed != mediaInfos.playbackSpeed) {
					return setPlaybackSpeedInternal(mediaInfos.playbackSpeed);
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return setPlaybackSpeedInternal(playbackSpeed);
		}
	}

	public void setPlayerTimelineListener(PlayerTimelineListener listener)
	{
		timelineListener = listener;
	}

	public void setVolume(float audioVolume)
	{
		if (player != null) {
			player.setVolume(audioVolume);
		}
	}

	public void startForegroundWith(int notifyId, @NonNull Notification notification)
	{
		startForeground(notifyId, notification);
	}

	/**
	 * Jumps to the item at the given index. If playback is running, the progress of the item being
	 * left is saved first. The target's progress is reset to its start position, but mediaInfos is
	 * set only when none exists, because onMediaItemTransition switches it after the seek. The
	 * player is prepared and the prepare flag cleared before the seek.
	 */
	public void startSpecificPlaylistItem(int index)
	{
		if (player == null || index < 0) {
			return;
		}

		if (index > player.getMediaItemCount() - 1) {
			return;
		}

		MediaInfos mediaInfos = null;
		MediaItem mediaItem = player.getMediaItemAt(index);
		if (mediaItem != null && mediaItem.playbackProperties != null) {
			mediaInfos = (MediaInfos)mediaItem.playbackProperties.tag;
		}

		if (mediaInfos == null) {
			return;
		}

		boolean isPlaying = player.isPlaying();

		if (isPlaying) {
			if (this.mediaInfos != null) {
				this.mediaInfos.playProgressPosition = getCurrentPosition();
				this.mediaInfos.trackDuration = getDuration();
			}
		}

		mediaInfos.playProgressPosition = mediaInfos.startPosition;

		if (this.mediaInfos == null) {
			this.mediaInfos = mediaInfos;
		}

		prepare();
		prepareRequired = false;

		player.seekToDefaultPosition(index);

		// play() is called only when playback was not already running.
		if (!isPlaying) {
			player.play();
		}

		float playbackSpeed = 0.0f;

		if (mediaInfos.playbackSpeed > 1) {
			playbackSpeed = mediaInfos.playbackSpeed;
		} else {
			playbackSpeed = this.playbackConfig.playbackSpeed;
		}

		setPlaybackSpeedInternal(playbackSpeed);

		if (mediaSession != null) {
			mediaSession.setActive(true);
		}
	}

	public void stop()
	{
		stop(true);
	}

	public void unregisterListener(ExoPlayerListener listener)
	{
		playerListeners.remove(listener);
	}

	public void unregisterVideoListener(ExoVideoPlayerListener listener)
	{
		videoListeners.remove(listener);
	}

	/**
	 * Needs a player, a current item and Lollipop or later. Missing art is replaced by the
	 * fallback, and the session is updated only when the new metadata differs from the stored one.
	 */
	public void updateMetadataForCurrentMediaInfos(MediaMetadata mediaMetadata)
	{
		if ((player != null) && (mediaInfos != null) && (mediaMetadata != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
			MediaMetadata currentMetaData = mediaInfos.getMediaMetadata();

			if (mediaMetadata.albumArt == null) {
				mediaMetadata.albumArt = mediaMetadata.fallbackAlbumArt;
			}

			if ((currentMetaData != null) && (currentMetaData.isEqual(mediaMetadata))) {
				mediaInfos.setMediaMetadata(mediaMetadata);
			} else {
				mediaInfos.setMediaMetadata(mediaMetadata);
				updateMediaSessionMetadata(mediaMetadata.title, mediaMetadata.artist, mediaMetadata.albumArt, canSeek());
			}
		}
	}

	/**
	 * Builds and stores a notification only if the item has none yet. The builder is stored in
	 * either case, so the next startNotificationForeground rebuilds from it.
	 */
	public void updateNotificationBuilderForCurrentMediaInfos(NotificationCompat.Builder mediaNotificationBuilder)
	{
		if (mediaInfos != null) {
			if (mediaInfos.customNotification == null) {
				mediaInfos.customNotification = mediaNotificationBuilder.build();
			}
			if (mediaInfos != null) {
				mediaInfos.setMediaNotificationBuilder(mediaNotificationBuilder);
			}
		}
	}

	public void updateNotificationForCurrentMediaInfos(Notification customNotification)
	{
		if (mediaInfos != null) {
			mediaInfos.setCustomNotification(customNotification);
		}
	}


	public void pause(boolean shouldStopForegroundService)
	{
		pause(shouldStopForegroundService, true);
	}

	public void play(boolean playWhenReady)
	{
		playStart(playWhenReady);
	}

	public void stop(boolean shouldStopForegroundService)
	{
		stop(shouldStopForegroundService, true);
	}

	/**
	 * Cancels any pending reconnect first. The paused position becomes the item's start position,
	 * so a later play through playInternal resumes there.
	 */
	public void pause(boolean shouldStopForegroundService, boolean removeNotification)
	{
		handler.removeMessages(1);

		if (player == null) {
			return;
		}

		if (player != null) {
			player.pause();

			if (mediaInfos != null) {
				mediaInfos.startPosition = (int)getCurrentPosition();
				mediaInfos.playProgressPosition = mediaInfos.startPosition;
				mediaInfos.trackDuration = getDuration();
			}

			for (ExoPlayerListener listener : new ArrayList<>(playerListeners)) {
				listener.onStreamPause();
			}

			abandonAudioFocusIfIdle();

			if (shouldStopForegroundService) {
				stopForeground(removeNotification);
			}
		}
	}

	/**
	 * Replaces the queue but leaves the current item unchanged.
	 */
	public void setCurrentMediaInfos(List<MediaInfos> mediaInfosList)
	{
		playlist.clear();
		if (mediaInfosList != null && mediaInfosList.size() > 0) {
			playlist.addAll(mediaInfosList);
		}
		ensurePlayerCreated();
		applyPlaylistItems();
	}

	/**
	 * Cancels any pending reconnect, records progress, and stops the player. prepareRequired and a
	 * null playingMediaInfos make the next play rebuild the media.
	 */
	public void stop(boolean shouldStopForegroundService, boolean removeNotification)
	{
		handler.removeMessages(1);

		if (player == null) {
			return;
		}

		if (player != null) {
			if (mediaInfos != null) {
				mediaInfos.playProgressPosition = getCurrentPosition();
				mediaInfos.trackDuration = getDuration();
			}

			player.stop();
			prepareRequired = true;
			playingMediaInfos = null;

			for (ExoPlayerListener listener : new ArrayList<>(playerListeners)) {
				listener.onStreamStop();
			}

			abandonAudioFocusIfIdle();

			if (shouldStopForegroundService) {
				stopForeground(removeNotification);
			}
		}
	}

	/**
	 * Inserts at an index inside the existing queue. An index past the last entry, or no player,
	 * replaces the whole queue with this one item. Example: with three items, index 3 replaces the
	 * queue rather than appending.
	 */
	public void addToPlaylistQueue(int index, MediaInfos mediaInfos)
	{
		if (mediaInfos != null && index >= 0) {
			if (player != null && index <= playlist.size() - 1) {
				playlist.add(index, mediaInfos);
				MediaItem mediaItem = createMediaItem(mediaInfos);
				player.addMediaItem(index, mediaItem);
			} else {
				List<MediaInfos> playList = new ArrayList<>();
				playList.add(mediaInfos);
				setCurrentMediaInfos(mediaInfos, playList);
			}
		}
	}

	public void setCurrentMediaInfos(MediaInfos mediaInfos, List<MediaInfos> mediaInfosList)
	{
		this.mediaInfos = mediaInfos;
		playlist.clear();
		if (mediaInfosList != null && mediaInfosList.size() > 0) {
			playlist.addAll(mediaInfosList);
		}
		ensurePlayerCreated();
		applyPlaylistItems();
	}

	/**
	 * With no player, the first entry becomes the current item of a new queue. Otherwise all
	 * entries are appended to both the playlist and the player.
	 */
	public void addToPlaylistQueue(List<MediaInfos> mediaInfosList)
	{
		if (mediaInfosList != null && mediaInfosList.size() != 0) {
			if (player == null) {
				List<MediaInfos> playList = new ArrayList<>(mediaInfosList);
				setCurrentMediaInfos(mediaInfosList.get(0), playList);
			} else {
				playlist.addAll(mediaInfosList);
				List<MediaItem> items = new ArrayList<>();
				for (MediaInfos mediaInfos : mediaInfosList) {
					items.add(createMediaItem(mediaInfos));
				}
				player.addMediaItems(items);
			}
		}
	}

	/**
	 * Same rule as the single-item insert: an index past the last entry, or no player, replaces
	 * the queue, and the first entry becomes current.
	 */
	public void addToPlaylistQueue(int index, List<MediaInfos> mediaInfosList)
	{
		if (mediaInfosList != null && mediaInfosList.size() != 0) {
			if (player != null && index <= playlist.size() - 1) {
				playlist.addAll(index, mediaInfosList);
				List<MediaItem> items = new ArrayList<>();
				for (MediaInfos mediaInfos : mediaInfosList) {
					items.add(createMediaItem(mediaInfos));
				}
				player.addMediaItems(index, items);
			} else {
				List<MediaInfos> playList = new ArrayList<>(mediaInfosList);
				setCurrentMediaInfos(mediaInfosList.get(0), playList);
			}
		}
	}

	@Override
	public void onIsLoadingChanged(boolean isLoading)
	{
	}

	@Override
	public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason)
	{
	}

	@Override
	public void onRepeatModeChanged(int repeatMode)
	{
	}

	@Override
	public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled)
	{
	}

	/**
	 * Describes the notification built by startNotificationForeground. The small icon resource
	 * also serves as the notification id there.
	 */
	public static class NotifactionInfos<T extends Activity>
	{
		private int iconRes;
		private String title;
		private String text;
		private Bitmap largeIcon;
		private Class<T> targetClass;
		private String channelId;

		/**
		 * The deprecated constructors leave channelId null, while the builder defaults it to
		 * PUSH_STREAM_CHANNEL_ID.
		 */
		@Deprecated
		public NotifactionInfos(int iconRes, String title, String text, Class targetClass)
		{
			this(iconRes, null, title, text, targetClass);
		}

		@Deprecated
		public NotifactionInfos(int iconRes, Bitmap largeIcon, String title, String text, Class targetClass)
		{
			this.iconRes = iconRes;
			this.largeIcon = largeIcon;
			this.title = title;
			this.text = text;
			this.targetClass = targetClass;
		}

		public NotifactionInfos(NotifactionInfos.Builder builder)
		{
			this.title = builder.title;
			this.text = builder.text;
			this.iconRes = builder.iconRes;
			this.largeIcon = builder.largeIcon;
			this.targetClass = builder.targetClass;
			this.channelId = builder.channelId;
		}

		public static class Builder<T extends Activity>
		{
			private String channelId = PUSH_STREAM_CHANNEL_ID;
			private int iconRes;
			private Bitmap largeIcon;
			private String text;
			private Class targetClass;
			private String title;

			public Builder(String title, String text)
			{
				this.title = title;
				this.text = text;
			}

			public NotifactionInfos build()
			{
				return new NotifactionInfos(this);
			}

			public NotifactionInfos.Builder<T> largeIcon(Bitmap largeIcon)
			{
				this.largeIcon = largeIcon;
				return this;
			}

			public NotifactionInfos.Builder<T> notificationChannelID(String channelId)
			{
				this.channelId = channelId;
				return this;
			}

			public NotifactionInfos.Builder<T> smallIcon(int iconRes)
			{
				this.iconRes = iconRes;
				return this;
			}

			public NotifactionInfos.Builder<T> targetIntentClass(Class<T> targetClass)
			{
				this.targetClass = targetClass;
				return this;
			}
		}
	}

	/**
	 * The start event is posted to the main looper; the other calls run on the thread that
	 * triggered them.
	 */
	public interface PlayerAnalyticsListener
	{
		void onPlayItemTransition(MediaItem playerMediaItem, MediaInfos mediaInfos);

		void onPlayerBufferEvent();

		void onPlayerEndedEvent();

		void onPlayerErrorEvent(String errorMessage);

		void onPlayerPauseEvent();

		void onPlayerSeekEvent();

		void onPlayerStartEvent();

		void onPlayerStopEvent();
	}

	/**
	 * Called from onTimelineChanged with the window start time plus the current position.
	 */
	public interface PlayerTimelineListener
	{
		void onPlayerPositionInUnixTimeMs(long currentPositionMs);
	}

	/**
	 * Receives the video callbacks the service gets from the player.
	 */
	public interface ExoVideoPlayerListener
	{
		void onRenderedFirstFrame();

		void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
	}

	/**
	 * onStreamStart is posted to the main looper. The other callbacks made in this class run on
	 * the calling thread.
	 */
	public interface ExoPlayerListener
	{
		void onAudioTrackCreated(AudioTrack audioTrack);

		void onMediaItemTransition(MediaItem mediaItem, MediaInfos mediaInfos);

		void onMetaDataUpdate(String title, String artist);

		void onStreamBuffering();

		void onStreamComplete();

		void onStreamError(Exception e);

		void onStreamPause();

		void onStreamStart();

		void onStreamStop();
	}

	/**
	 * Downloads the cover on the thread pool and holds the service only weakly, so the task does
	 * not keep a destroyed service alive. The result is dropped on a failed download, a gone
	 * service, or a current item other than the one it was started for. The metadata is copied,
	 * so the new bitmap makes isEqual differ and the session is updated.
	 */
	static class CoverArtLoader extends AsyncTask<String, Void, Bitmap>
	{
		/**
		 * Holds the item that was current when the download started. It is compared by identity in
		 * onPostExecute.
		 */
		private final WeakReference<ExoPlayerService> serviceRef;
		private final MediaInfos mediaInfos;

		CoverArtLoader(ExoPlayerService service)
		{
			this.serviceRef = new WeakReference<>(service);
			this.mediaInfos = service.mediaInfos;
		}

		@Override
		protected Bitmap doInBackground(String... strings)
		{
			if ((strings == null) || (strings.length <= 0)) {
				return null;
			}

			String coverUrl = strings[0];

			if (StringUtils.isEmpty(coverUrl)) {
				return null;
			}

			Bitmap newAlbumArt = null;

			// try-with-resources closes the stream. decodeStream returns null for data it cannot
			// decode, and onPostExecute drops a null result.
			try (InputStream in = new URL(coverUrl).openConnection().getInputStream()) {
				newAlbumArt = BitmapFactory.decodeStream(in);
			} catch (IOException e) {
				e.printStackTrace();
			}

			return newAlbumArt;
		}

		@Override
		protected void onPostExecute(Bitmap albumArt)
		{
			ExoPlayerService service = serviceRef.get();
			if (service == null) {
				return;
			}

			if (albumArt == null) {
				return;
			}

			if (service.mediaInfos == null || service.mediaInfos != mediaInfos) {
				return;
			}

			MediaMetadata currentMetaData = service.mediaInfos.getMediaMetadata();

			MediaMetadata metaData = new MediaMetadata(currentMetaData);
			metaData.albumArt = albumArt;
			metaData.isBitmapFallback = false;

			service.updateMetadataForCurrentMediaInfos(metaData);

		}
	}

	/**
	 * Only connected states trigger an update. A burst of connectivity broadcasts collapses into
	 * one update, because each one removes the pending task before reposting it one second later.
	 */
	class ConnectivityReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (ExoPlayerService.this.isNetworkConnected()) {
				ExoPlayerService.this.mainHandler.removeCallbacks(bitrateUpdateTask);
				ExoPlayerService.this.mainHandler.postDelayed(bitrateUpdateTask, 1000);
			}
		}
	}

	public class LocalBinder extends android.os.Binder
	{
		/**
		 * Bound clients call the service's public methods directly through this.
		 */
		public ExoPlayerService getService()
		{
			return ExoPlayerService.this;
		}
	}

	/**
	 * Set on an item through its builder. isIcyMetaDataEnabled checks it, and handleMetadata calls
	 * it.
	 */
	public interface IcyMetaDataListener
	{
		void onIcyHeadersReceived(int bitrate, String genre, String name, String url, boolean isPublicRadio);

		void onIcyMetaDataReceived(String streamTitle, String streamURL, HashMap<String, String> streamMetaData);
	}

	/**
	 * Holds the per-item settings given through its Builder, plus playback progress that the
	 * service writes back. Each instance gets its own random mediaId, so two items with the same
	 * URL stay distinct.
	 */
	public static class MediaInfos
	{
		private final boolean showNotificationSeekbar;
		private final String mediaId;
		private String url;
		private String subtitleUrl;
		private MediaDataObject mediaObject;
		private boolean needsSeek;
		private int startPosition;
		private NotifactionInfos notifactionInfos;
		private boolean playInBackground;
		private float playbackSpeed = 1.0f;
		private Notification customNotification;
		private Class mediaActionReceiver;
		private NotificationCompat.Builder mediaNotificationBuilder;
		private long playProgressPosition;
		private long trackDuration;
		private MediaMetadata mediaMetadata;
		protected ArrayList<VideoAdPlayer.VideoAdPlayerCallback> videoAdPlayerCallbacks;
		private final String tag;
		private PlayerView view;
		private ViewGroup companionView;
		private String adsUrl;
		private PlayerControlView playerControlView;
		private boolean local;
		private final String userAgent;
		private long playPositionUnixTimestamp;
		private IcyMetaDataListener icyMetaDataListener;
		private int maxBitrate;
		private AnalyticsListener analyticsListener;
		private Bundle playBundle;

		public MediaInfos(Builder builder)
		{
			this.videoAdPlayerCallbacks = new ArrayList<>();
			this.url = builder.url;
			this.subtitleUrl = builder.subtitleUrl;
			this.mediaObject = builder.mediaObject;
			this.needsSeek = builder.needsSeek;
			this.startPosition = builder.startPosition;
			this.notifactionInfos = builder.notifactionInfos;
			this.playInBackground = builder.playInBackground;
			this.local = builder.isLocal;
			this.playbackSpeed = builder.playbackSpeed;
			this.view = builder.view;
			this.companionView = builder.companionView;
			this.customNotification = builder.customNotification;
			// Replaces the list created above with the builder's own list object, so ad callbacks
			// added to that builder later also reach this item.
			this.videoAdPlayerCallbacks = builder.videoAdPlayerCallbacks;
			this.adsUrl = builder.adsUrl;
			this.userAgent = builder.userAgent;
			this.icyMetaDataListener = builder.icyMetaDataListener;
			this.playerControlView = builder.playerControlView;
			this.analyticsListener = builder.analyticsListener;
			this.tag = builder.tag;
			this.playBundle = builder.playBundle;
			this.mediaActionReceiver = builder.mediaActionReceiver;

			// Metadata is never null, so the service can read title and artist without checking.
			if (builder.mediaMetadata != null) {
				this.mediaMetadata = builder.mediaMetadata;
			} else {
				this.mediaMetadata = new MediaMetadata();
			}

			this.mediaNotificationBuilder = builder.mediaNotificationBuilder;
			this.showNotificationSeekbar = builder.showNotificationSeekbar;
			this.playPositionUnixTimestamp = builder.playPositionUnixTimestamp;
			this.maxBitrate = builder.maxBitrate;
			this.mediaId = UUID.randomUUID().toString();
		}

		public String getAdsURL()
		{
			return this.adsUrl;
		}

		public ViewGroup getCompanionView()
		{
			return companionView;
		}

		public Notification getCustomNotification()
		{
			return this.customNotification;
		}

		public int getMaxBitrate()
		{
			return this.maxBitrate;
		}

		public Class getMediaActionReceiver()
		{
			return mediaActionReceiver;
		}

		public MediaMetadata getMediaMetadata()
		{
			return this.mediaMetadata;
		}

		public NotificationCompat.Builder getMediaNotificationBuilder()
		{
			return mediaNotificationBuilder;
		}

		public MediaDataObject getMediaObject()
		{
			return mediaObject;
		}

		public NotifactionInfos getNotifactionInfos()
		{
			return this.notifactionInfos;
		}

		public Bundle getPlayBundle()
		{
			return playBundle;
		}

		public long getPlayPositionUnixTimestamp()
		{
			return playPositionUnixTimestamp;
		}

		public long getPlayProgressPosition()
		{
			return playProgressPosition;
		}

		public float getPlaybackSpeed()
		{
			return playbackSpeed;
		}

		public PlayerControlView getPlayerControlView()
		{
			return playerControlView;
		}

		public int getStartPosition()
		{
			return startPosition;
		}

		public String getSubtitleUrl()
		{
			return this.subtitleUrl;
		}

		public String getTag()
		{
			return this.tag;
		}

		public long getTrackDuration()
		{
			return trackDuration;
		}

		public String getUrl()
		{
			return this.url;
		}

		public String getUserAgent()
		{
			return userAgent;
		}

		public ArrayList<VideoAdPlayer.VideoAdPlayerCallback> getVideoAdPlayerCallbacks()
		{
			return videoAdPlayerCallbacks;
		}

		public PlayerView getView()
		{
			return view;
		}

		public boolean isIcyMetaDataEnabled()
		{
			return (icyMetaDataListener != null);
		}

		public boolean isLocal()
		{
			return this.local;
		}

		public boolean needsSeek()
		{
			return this.needsSeek;
		}

		public boolean playInBackground()
		{
			return this.playInBackground;
		}

		public void setCustomNotification(Notification customNotification)
		{
			this.customNotification = customNotification;
		}

		public void setMaxBitrate(int maxBitrate)
		{
			this.maxBitrate = maxBitrate;
		}

		public void setMediaMetadata(MediaMetadata mediaMetadata)
		{
			this.mediaMetadata = mediaMetadata;
		}

		public void setMediaNotificationBuilder(NotificationCompat.Builder mediaNotificationBuilder)
		{
			this.mediaNotificationBuilder = mediaNotificationBuilder;
		}

		public void setPlayPositionUnixTimestamp(long positionUnixTimestamp)
		{
			this.playPositionUnixTimestamp = positionUnixTimestamp;
		}

		public void setStartPosition(int startPosition)
		{
			this.startPosition = startPosition;
		}

		public boolean showNotificationSeekbar()
		{
			return showNotificationSeekbar;
		}

		@Override
		public String toString()
		{
			return (this.url + " | " + this.needsSeek + " | ");
		}

		/**
		 * Defaults: notification seek bar shown, no unix start (C.TIME_UNSET), no bitrate cap
		 * (Integer.MIN_VALUE), speed 1.0 and start position 0.
		 */
		public static class Builder
		{
			private String adsUrl;
			private AnalyticsListener analyticsListener;
			private PlayerView view;
			private ViewGroup companionView;
			private Notification customNotification;
			private boolean isLocal = false;
			private MediaDataObject mediaObject;
			private boolean needsSeek;
			private boolean playInBackground;
			private NotifactionInfos notifactionInfos;
			private float playbackSpeed = 1.0f;
			private String tag;
			private ArrayList<VideoAdPlayer.VideoAdPlayerCallback> videoAdPlayerCallbacks = new ArrayList<>();
			private IcyMetaDataListener icyMetaDataListener;
			private String url;
			private String subtitleUrl;
			private String userAgent;
			private int startPosition;
			private PlayerControlView playerControlView;
			private MediaMetadata mediaMetadata;
			private NotificationCompat.Builder mediaNotificationBuilder;
			private boolean showNotificationSeekbar = true;
			private long playPositionUnixTimestamp = C.TIME_UNSET;
			private int maxBitrate = Integer.MIN_VALUE;
			private Bundle playBundle;
			private Class mediaActionReceiver;

			public Builder(String url)
			{
				this.url = url;
			}

			public Builder(String url, String subtitleUrl)
			{
				this.url = url;
				this.subtitleUrl = subtitleUrl;
			}

			public Builder addVideoAdsCallback(VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback)
			{
				videoAdPlayerCallbacks.add(videoAdPlayerCallback);
				return this;
			}

			public Builder adsURL(String adsTagUrl)
			{
				this.adsUrl = adsTagUrl;
				return this;
			}

			public MediaInfos build()
			{
				// The only required field. Every other field may stay at its default.
				if (StringUtils.isEmpty(this.url)) {
					throw new IllegalStateException("url must be set");
				}
				return new MediaInfos(this);
			}

			public MediaInfos.Builder companionAdView(ViewGroup companionView)
			{
				this.companionView = companionView;
				return this;
			}

			public MediaInfos.Builder customNotification(Notification customNotification)
			{
				this.customNotification = customNotification;
				return this;
			}

			public MediaInfos.Builder isLocal(boolean isLocal)
			{
				this.isLocal = isLocal;
				return this;
			}

			public MediaInfos.Builder mediaObject(MediaDataObject mediaObject)
			{
				this.mediaObject = mediaObject;
				return this;
			}

			public MediaInfos.Builder needsSeek(boolean needsSeek)
			{
				this.needsSeek = needsSeek;
				return this;
			}

			public MediaInfos.Builder notifactionInfos(NotifactionInfos notifactionInfos)
			{
				this.notifactionInfos = notifactionInfos;
				return this;
			}

			@Deprecated
			public MediaInfos.Builder playInBackground(boolean playInBackground)
			{
				this.playInBackground = playInBackground;
				return this;
			}

			public MediaInfos.Builder playbackSpeed(float playbackSpeed)
			{
				this.playbackSpeed = playbackSpeed;
				return this;
			}

			public MediaInfos.Builder setAnalyticsListener(AnalyticsListener analyticsListener)
			{
				this.analyticsListener = analyticsListener;
				return this;
			}

			public MediaInfos.Builder setIcyMetaDataListener(IcyMetaDataListener icyMetaDataListener)
			{
				this.icyMetaDataListener = icyMetaDataListener;
				return this;
			}

			public MediaInfos.Builder setMaxBitrate(int maxBitrate)
			{
				this.maxBitrate = maxBitrate;
				return this;
			}

			public MediaInfos.Builder setMediaActionReceiver(Class mediaActionReceiver)
			{
				this.mediaActionReceiver = mediaActionReceiver;
				return this;
			}

			public MediaInfos.Builder setMediaMetadata(MediaMetadata mediaMetadata)
			{
				this.mediaMetadata = mediaMetadata;
				return this;
			}

			public MediaInfos.Builder setMediaNotificationBuilder(NotificationCompat.Builder mediaNotificationBuilder)
			{
				this.mediaNotificationBuilder = mediaNotificationBuilder;
				return this;
			}

			public MediaInfos.Builder setPlayBundle(Bundle bundle)
			{
				this.playBundle = bundle;
				return this;
			}

			public MediaInfos.Builder setPlayPositionUnixTimestamp(long positionUnixTimestamp)
			{
				this.playPositionUnixTimestamp = positionUnixTimestamp;
				return this;
			}

			public MediaInfos.Builder setPlayerControlView(PlayerControlView controlView)
			{
				this.playerControlView = controlView;
				return this;
			}

			public MediaInfos.Builder setShowNotificationSeekbar(boolean showSeekbar)
			{
				this.showNotificationSeekbar = showSeekbar;
				return this;
			}

			public MediaInfos.Builder setUserAgent(String userAgent)
			{
				this.userAgent = userAgent;
				return this;
			}

			public MediaInfos.Builder startPosition(int startPosition)
			{
				this.startPosition = startPosition;
				return this;
			}

			public MediaInfos.Builder tag(String tag)
			{
				this.tag = tag;
				return this;
			}

			public MediaInfos.Builder videoPlayerView(PlayerView playerView)
			{
				this.view = playerView;
				return this;
			}
		}
	}

	/**
	 * Song details shown in the media session. albumArt is what is displayed, and fallbackAlbumArt
	 * is what it falls back to when no other art is available.
	 */
	public static class MediaMetadata
	{
		public Bitmap albumArt;
		public Bitmap fallbackAlbumArt;
		public String artist;
		public String coverURL;
		public String title;
		public boolean isBitmapFallback;

		public MediaMetadata()
		{
		}

		/**
		 * Strings are compared ignoring case and null-safely, and bitmaps by reference. A newly
		 * downloaded bitmap therefore always makes the result differ. The argument must be
		 * non-null.
		 */
		public boolean isEqual(MediaMetadata metaData)
		{
			return (StringUtils.equalsIgnoreCase(this.title, metaData.title) &&
					(StringUtils.equalsIgnoreCase(this.artist, metaData.artist)) &&
					(StringUtils.equalsIgnoreCase(this.coverURL, metaData.coverURL)) &&
					(this.isBitmapFallback == metaData.isBitmapFallback) &&
					(this.albumArt == metaData.albumArt) &&
					(this.fallbackAlbumArt == metaData.fallbackAlbumArt));
		}

		/**
		 * Passing null leaves every field at its default.
		 */
		public MediaMetadata(MediaMetadata metaData)
		{
			if (metaData == null) {
				return;
			}
			this.title = metaData.title;
			this.artist = metaData.artist;
			this.albumArt = metaData.albumArt;
			this.fallbackAlbumArt = metaData.fallbackAlbumArt;
			this.coverURL = metaData.coverURL;
			this.isBitmapFallback = metaData.isBitmapFallback;
		}

		/**
		 * This constructor and the next ones that take a single bitmap use it as both the
		 * displayed art and the fallback.
		 */
		public MediaMetadata(String title, String artist, Bitmap fallbackAlbumArt)
		{
			this.title = title;
			this.artist = artist;
			this.albumArt = fallbackAlbumArt;
			this.fallbackAlbumArt = fallbackAlbumArt;
			this.coverURL = null;
			this.isBitmapFallback = false;
		}

		public MediaMetadata(String title, String artist, String coverURL, Bitmap fallbackAlbumArt)
		{
			this.title = title;
			this.artist = artist;
			this.albumArt = fallbackAlbumArt;
			this.fallbackAlbumArt = fallbackAlbumArt;
			this.coverURL = coverURL;
			this.isBitmapFallback = false;
		}

		public MediaMetadata(String title, String artist, String coverURL, Bitmap albumArt, Bitmap fallbackAlbumArt)
		{
			this.title = title;
			this.artist = artist;
			this.albumArt = albumArt;
			this.fallbackAlbumArt = fallbackAlbumArt;
			this.coverURL = coverURL;
			this.isBitmapFallback = false;
		}

		public MediaMetadata(String title, String artist, String coverURL, Bitmap fallbackAlbumArt, boolean isFallbackArt)
		{
			this.title = title;
			this.artist = artist;
			this.albumArt = fallbackAlbumArt;
			this.fallbackAlbumArt = fallbackAlbumArt;
			this.coverURL = coverURL;
			this.isBitmapFallback = isFallbackArt;
		}

		public MediaMetadata(String title, String artist, String coverURL, Bitmap albumArt, Bitmap fallbackAlbumArt, boolean isFallbackArt)
		{
			this.title = title;
			this.artist = artist;
			this.albumArt = albumArt;
			this.fallbackAlbumArt = fallbackAlbumArt;
			this.coverURL = coverURL;
			this.isBitmapFallback = isFallbackArt;
		}
	}

	/**
	 * Holds a snapshot of live stream timing from getCurrentLiveStreamData, with all fields set to
	 * -1 when there is no player or timeline.
	 */
	public static class LiveStreamData
	{
		public final long currentLiveOffsetMs;
		public final long defaultLivePositionMs;
		public final long currentStreamRealUnixTimeMs;
		public final long currentPositionInUnixTimeMs;
		public final long defaultLivePositionUnixTimeMs;

		/**
		 * @param currentLiveOffsetMs          Offset in ms from actual time
		 * @param defaultLivePositionMs        Default stream offset in ms
		 * @param currentStreamRealUnixTimeMs  Current server real time at this moment
		 * @param currentPositionInUnixTimeMs  Current stream unix time
		 * @param defaultLivePositionUnixTimeMs Default stream unix time (server time)
		 */
		public LiveStreamData(long currentLiveOffsetMs, long defaultLivePositionMs, long currentStreamRealUnixTimeMs, long currentPositionInUnixTimeMs, long defaultLivePositionUnixTimeMs)
		{
			this.currentLiveOffsetMs = currentLiveOffsetMs;
			this.defaultLivePositionMs = defaultLivePositionMs;
			this.currentStreamRealUnixTimeMs = currentStreamRealUnixTimeMs;
			this.currentPositionInUnixTimeMs = currentPositionInUnixTimeMs;
			this.defaultLivePositionUnixTimeMs = defaultLivePositionUnixTimeMs;
		}
	}
	/**
	 * Service-wide settings. So far it holds only the playback speed used for items that do not
	 * set a higher one.
	 */
	private static class PlaybackConfig
	{
		private float playbackSpeed = 1.0f;

		private PlaybackConfig(PlaybackConfigBuilder builder)
		{
			this.playbackSpeed = builder.playbackSpeed;
		}

		private static class PlaybackConfigBuilder
		{
			private float playbackSpeed;

			public ExoPlayerService.PlaybackConfig build()
			{
				// Speeds below 1.0, including the unset default of 0, become 1.0. Example: 0.75 is
				// stored as 1.0 while 1.5 is kept.
				if (playbackSpeed < 1.0f) {
					playbackSpeed = 1.0f;
				}

				return new ExoPlayerService.PlaybackConfig(this);
			}

			public PlaybackConfigBuilder playbackSpeed(float playbackSpeed)
			{
				this.playbackSpeed = playbackSpeed;
				return this;
			}
		}
	}
}
