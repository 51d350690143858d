/*
 * Builds and posts one media-playback notification on Lollipop and later, and keeps it in step
 * with the player. Callers push play state or track metadata; the class rebuilds a shared
 * NotificationCompat.Builder with matching transport actions and MediaStyle, posts it under one
 * fixed id, and hands the builder to the player's service. The last canSeek, isLive and isPlaying
 * flags live in the builder's extras, so later updates can reuse them when the playback service is
 * not bound. Cover art is decoded from a local attachment store on the calling thread, or
 * downloaded from an http URL on a background thread and applied on the main looper. Instances
 * come from getInstance, and with() must supply a context before anything that posts or reads
 * resources.
 */
package de.pelrivo.webapp.library.player.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.session.MediaButtonReceiver;

import com.cloudant.sync.documentstore.Attachment;
import com.pelrivo.media.library.service.ExoPlayerService;
import com.squareup.picasso.Picasso;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.config.AppConfig;
import de.pelrivo.webapp.library.datasources.SyncDocumentStore;
import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.player.notification.receiver.MediaActionReceiver;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Singleton whose fields cache the last title, text, icons and builder, so each rebuild starts
 * from the previous state rather than from scratch.
 */
public class MediaNotification {
	private static final String logTag = "MediaNotification";
	public static final String OPEN_PLAYER = "webview.open.player";
	private Context context;
	/**
	 * Last notification built; buildNotification returns this field, so a failed build returns the
	 * previous notification, or null if none was ever built.
	 */
	Notification notification;
	private static NotificationManager notificationManager;
	private static MediaNotification instance;
	/**
	 * Zero means unset; getSmallIcon then resolves the default from the resource helper and caches
	 * it.
	 */
	int smallIcon = 0;
	Bitmap largeIcon;
	String contentTitle, contentText, largeIconUrl;
	/**
	 * Null until the first buildNotification; its extras bundle doubles as the stored playback
	 * state read by later updates.
	 */
	NotificationCompat.Builder builder = null;
	/**
	 * The same id is used for notify, cancel and the active-notification scans, so each post
	 * replaces the previous notification instead of adding one.
	 */
	private static int notificationId = 1;
	/**
	 * Set after every successful post and cleared only by hide; it gates hide and the refresh in
	 * setSmallIcon.
	 */
	private boolean notificationVisible;

	/**
	 * Must run before any method that posts, reads resources or queries system services; returning
	 * this lets calls chain after getInstance().
	 */
	public MediaNotification with(Context context) {
		this.context = context;
		return this;
	}

	/**
	 * Rebuilds with the new play flag but keeps canSeek and isLive from the stored extras; before
	 * the first build both default to false. Nothing happens during full-screen video, and any
	 * exception is printed and swallowed.
	 */
	public void updateForNotificationPlayStop(boolean isPlaying) {
		try {
			if (!Player.getInstance().isFullScreenVideo()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					boolean isLive = false;
					boolean canSeek = false;
					if (builder != null) {
						Bundle extras = builder.getExtras();
						canSeek = extras != null && extras.getBoolean("canSeek", false);
						isLive = extras != null && extras.getBoolean("isLive", false);
					}
					Notification notification = buildNotification(isPlaying, canSeek, isLive);
					notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					// Posting under the fixed id replaces the shown notification; the builder is
					// then passed to the service so both hold the same instance.
					notificationManager.notify(notificationId, notification);
					Player.getInstance().updateNotificationBuilderToService(builder);
					notificationVisible = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * meta must be non-null, since hasPlaylist is read unconditionally. Example: isPlaying=false,
	 * showNotification=true, hasPlaylist=false takes the full show() path; every other combination
	 * goes through the diffing updateMetaData path.
	 */
	public void updateNotificationWithMetadata(Player.MetaData meta, boolean isPlaying, boolean isLive, boolean canSeek, boolean showNotification) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && null != builder) {
			if (showNotification) { // update the stored capabilities only when the notification is to be shown
				Bundle bundle = new Bundle();
				bundle.putBoolean("canSeek", canSeek);
				bundle.putBoolean("isLive", isLive);
				bundle.putBoolean("isPlaying", isPlaying);
				// setExtras replaces the whole bundle, so all three flags are written together.
				builder.setExtras(bundle);
			}
		}
		if (!isPlaying && showNotification && !meta.hasPlaylist) {
			update();
		} else {
			updateMetaData(meta, showNotification);
		}
	}

	/**
	 * get the LargeIcon as Bitmap
	 *
	 * @return the LargeIcon
	 */
	public Bitmap getLargeIcon() {
		// Decoded once from the default resource and cached; setLargeIcon(null) clears the cache,
		// so the default is reloaded on the next call.
		if (largeIcon == null) {
			largeIcon = BitmapFactory.decodeResource(context.getResources(), Application.getResourceHelper().getNotificationLargeIcon());
		}
		return largeIcon;
	}

	/**
	 * Set the LargeIcon as Bitmap
	 *
	 * @param largeIconData LargeIcon as Bitmap
	 */
	public void setLargeIcon(Bitmap largeIconData) {
		// A null argument clears the cache but leaves the builder untouched; buildNotification
		// sets the builder's icon from getLargeIcon anyway.
		this.largeIcon = largeIconData;
		if (builder != null && largeIconData != null) {
			builder.setLargeIcon(largeIconData);
		}
	}

	public void setContentText(String contentText) {
		this.contentText = contentText;
	}

	public void setContentTitle(String contentTitle) {
		this.contentTitle = contentTitle;
	}

	public String getContentTitle() {
		// The fallback string is written back into the field, so a later metadata comparison in
		// updateMetaData is made against this fallback, not against null.
		if (contentTitle == null || contentTitle.isEmpty()) {
			contentTitle = context.getString(R.string.player_notification_title);
		}
		return contentTitle;
	}

	public String getContentText() {
		// Same write-back as the title: an empty artist becomes the app name and stays cached.
		if (contentText == null || contentText.isEmpty()) {
			contentText = context.getString(R.string.app_name);
		}
		return contentText;
	}

	public NotificationCompat.Builder getNotificationBuilder() {
		return builder;
	}

	/**
	 * get the Notfication-ID
	 *
	 * @return The notification-ID
	 */
	public int getNotficationID() {
		return notificationId;
	}

	/**
	 * Returns the SmallIcon drawable id
	 *
	 * @return the SmallIcon drawable resource id
	 */
	public int getSmallIcon() {
		if (smallIcon == 0) {
			smallIcon = Application.getResourceHelper().getNotificationSmallIcon();
		}
		return smallIcon;
	}


	/**
	 * Hide the notification
	 */
	public void hide() {
		try {
			// From M the cancel only happens when the id is found among the active notifications;
			// if it is not found, the flag stays true.
			if (notificationVisible) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					if (null != notificationManager) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
							for (int i = 0; i < activeNotifications.length; i++) {
								int id = activeNotifications[i].getId();
								if (id == notificationId) {
									notificationManager.cancel(notificationId);
									notificationVisible = false;
								}
							}
						} else {
							// Below M active notifications cannot be listed, so the id is
							// cancelled directly.
							try {
								notificationManager.cancel(notificationId);
								notificationVisible = false;
							} catch (Exception ignored) {
							}
						}
					}
				}
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Update the Media-Notification
	 */
	public void update() {
		try {
			// Adds only an exception guard around show(), which repeats the full-screen check
			// itself.
			if (Player.getInstance().isFullScreenVideo()) {
				// don't update during fullscreen video
				return;
			}
			show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Show the Media-Notification
	 */
	public void show() {
		if (Player.getInstance().isFullScreenVideo()) {
			// don't update during fullscreen video
			return;
		}
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				boolean isPlaying = false, isLive = false, canSeek = false;
				// A bound service gives live state, and buffering counts as playing so the centre
				// button offers pause. Otherwise the flags stored by the last build are used, or
				// all false if no builder exists.
				if (Player.getInstance().isServiceBound()) {
					isPlaying = Player.getInstance().isPlaying() || Player.getInstance().isBuffering();
					isLive = Player.getInstance().isLiveStream();
					canSeek = Player.getInstance().canSeek();
				} else if (builder != null) {
					Bundle extras = builder.getExtras();
					isPlaying = extras != null && extras.getBoolean("isPlaying", false);
					canSeek = extras != null && extras.getBoolean("canSeek", false);
					isLive = extras != null && extras.getBoolean("isLive", false);
				}
				Notification notification = buildNotification(isPlaying, canSeek, isLive);
				notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.notify(notificationId, notification);
				Player.getInstance().updateNotificationBuilderToService(builder);
				Bitmap artWork = getLargeIcon();
				// artWork is the current cover or the default; icon is always the default resource
				// bitmap.
				Bitmap icon = BitmapFactory.decodeResource(context.getResources(), Application.getResourceHelper().getNotificationLargeIcon());
				ExoPlayerService.MediaMetadata mediaMetadata = new ExoPlayerService.MediaMetadata(getContentTitle(), getContentText(), largeIconUrl, artWork, icon, false);
				// if not streaming service is bound, send broadcast,
				// otherwise directly set the meta data if to the MediaSession (wrapped in service)
				if (Player.getInstance().isServiceBound()) {
					Player.getInstance().updateMediaMetadataToService(mediaMetadata);
				} else {
					// The broadcast is restricted to this app's package and goes through
					// LocalBroadcastManager, so it stays within the process.
					Context appContext = context.getApplicationContext();
					if (appContext != null) {
						Intent intent = new Intent("com.pelrivo.mediasession.metadata.update");
						String packageName = appContext.getPackageName();
						intent.setPackage(packageName);
						intent.putExtra("metaTitle", mediaMetadata.title);
						intent.putExtra("metaArtist", mediaMetadata.artist);
						intent.putExtra("metaCover", mediaMetadata.coverURL);
						LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
					}
				}
				notificationVisible = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each builder below maps a PlaybackStateCompat action to an icon and label. Note that
	 * buildStopAction sends ACTION_PAUSE with a stop icon, whereas buildLiveStopAction sends
	 * ACTION_STOP.
	 */
	private NotificationCompat.Action.Builder buildRewindAction() {
		return createAction(PlaybackStateCompat.ACTION_REWIND, R.drawable.ic_notification_skip_back, "rewind");
	}

	private NotificationCompat.Action.Builder buildForwardAction() {
		return createAction(PlaybackStateCompat.ACTION_FAST_FORWARD, R.drawable.ic_notification_skip_for, "forward");
	}

	private NotificationCompat.Action.Builder buildNextAction() {
		return createAction(PlaybackStateCompat.ACTION_SKIP_TO_NEXT, R.drawable.ic_notification_skip_next, "Next");
	}

	private NotificationCompat.Action.Builder buildPreviousAction() {
		return createAction(PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS, R.drawable.ic_notification_skip_prev, "Prev");
	}

	private NotificationCompat.Action.Builder buildLiveStopAction() {
		return createAction(PlaybackStateCompat.ACTION_STOP, R.drawable.ic_notification_stop, "Stop");
	}

	private NotificationCompat.Action.Builder buildStopAction() {
		return createAction(PlaybackStateCompat.ACTION_PAUSE, R.drawable.ic_notification_stop, "Stop");
	}

	private NotificationCompat.Action.Builder buildPauseAction() {
		return createAction(PlaybackStateCompat.ACTION_PAUSE, R.drawable.ic_notification_pause, "Pause");
	}

	private NotificationCompat.Action.Builder buildPlayAction() {
		return createAction(PlaybackStateCompat.ACTION_PLAY, R.drawable.ic_notification_play, "Play");
	}

	/**
	 * To create a media action to be displayed in notification
	 *
	 * @param actionType should be taken from the PlaybackStateCompat ACTION_* values
	 * @param resId      should be an icon id, e.g., be taken from an existing resource
	 * @param title      should be translatable string
	 */
	private NotificationCompat.Action.Builder createAction(long actionType, int resId, CharSequence title) {
		// MediaButtonReceiver wraps the action in a media-button PendingIntent, so a tap reaches
		// the media session as a key event.
		PendingIntent intent = MediaButtonReceiver.buildMediaButtonPendingIntent(context, actionType);
		return new NotificationCompat.Action.Builder(resId, title, intent);
	}

	/**
	 * Lays actions out symmetrically: rewind, previous, centre, next, forward. Previous and next
	 * share one flag, as do rewind and forward. The centre is play when showPlay, else stop when
	 * showStop, else pause or its stop-icon variant. Example: playing, seekable, with playlist
	 * gives rewind, previous, pause, next, forward.
	 */
	private List<NotificationCompat.Action> buildPlayerActions(boolean showPlay, boolean showPause, boolean showStop, boolean showRewindAction, boolean showPreviousAction, boolean showStopIcon) {
		List<NotificationCompat.Action> actions = new ArrayList<>();
		if (showRewindAction) {
			actions.add(buildRewindAction().build());
		}
		if (showPreviousAction) {
			actions.add(buildPreviousAction().build());
		}
		if (showPlay) {
			actions.add(buildPlayAction().build());
		} else if (showPause || showStop) {
			if (showStop) {
				actions.add(buildLiveStopAction().build());
			} else if (showPause) {
				if (showStopIcon) {
					actions.add(buildStopAction().build());
				} else {
					actions.add(buildPauseAction().build());
				}
			}
		}
		if (showPreviousAction) {
			actions.add(buildNextAction().build());
		}
		if (showRewindAction) {
			actions.add(buildForwardAction().build());
		}
		return actions;
	}

	/**
	 * Non-live seekable media always gets pause plus rewind and forward; non-live unseekable media
	 * gets a true stop and no skipping. For live streams a config flag chooses between pause and
	 * stop, and rewind/forward need both canSeek and another config flag.
	 */
	public List<NotificationCompat.Action> getCurrentPlayerActions(boolean isPlaying, boolean canSeek, boolean isLive) {
		List<NotificationCompat.Action> actions = new ArrayList<>();
		boolean showPreviousAction = false;
		if (Player.getInstance().getMetaData() != null && Player.getInstance().getMetaData().hasPlaylist) {
			showPreviousAction = true;
		}
		AppConfig appConfig = Application.getInstance().getAppConfig();
		boolean showRewindAction = canSeek && appConfig.showNotificationFastFwdAndRewindActionsForSeekableLiveStreams();
		boolean showNotificationPauseForLiveStreams = appConfig.showNotificationPauseForLiveStreams();
		// showStop is the negation of the pause flag, so in the live branch exactly one of pause
		// and stop is requested.
		boolean showStop = !appConfig.showNotificationPauseForLiveStreams();
		boolean showPlay = !isPlaying;
		if(isLive) {
			// The stop-icon variant applies only when pause is enabled for live streams, so the
			// button then sends pause but shows a stop icon.
			actions = buildPlayerActions(showPlay, showNotificationPauseForLiveStreams, showStop, showRewindAction, showPreviousAction, showNotificationPauseForLiveStreams && appConfig.showStopIconForLiveStreamsWithPauseAction());
		} else {
			if (canSeek) {
				actions = buildPlayerActions(showPlay, true, false, true, showPreviousAction, false);
			} else {
				actions = buildPlayerActions(showPlay, false, true, false, showPreviousAction, false);
			}
		}
		return actions;
	}

	@SuppressLint("RestrictedApi")
	public Notification buildNotification(boolean isPlaying, boolean canSeek, boolean isLive) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				List<NotificationCompat.Action> actions = getCurrentPlayerActions(isPlaying, canSeek, isLive);
				// The builder is created once and reused; its action list is cleared directly (a
				// restricted field, hence the SuppressLint) because addAction only appends.
				if (builder == null) {
					builder = new NotificationCompat.Builder(context, Application.PUSH_STREAM_CHANNEL_ID);
				}
				Intent openPlayerIntent = new Intent(context, MainActivity.class);
				openPlayerIntent.setAction(OPEN_PLAYER);

				// Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and
				// refreshes it on each build.
				PendingIntent openPlayerPendingIntent = PendingIntent.getActivity(context, 0, openPlayerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				builder.setContentIntent(openPlayerPendingIntent);
				builder.setVisibility(Notification.VISIBILITY_PUBLIC).setSmallIcon(getSmallIcon());
				builder.mActions.clear();
				for (NotificationCompat.Action action : actions) {
					builder.addAction(action);
				}
				// save state
				Bundle bundle = new Bundle();
				bundle.putBoolean("canSeek", canSeek);
				bundle.putBoolean("isLive", isLive);
				bundle.putBoolean("isPlaying", isPlaying);
				builder.setExtras(bundle);
				androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
				boolean showPreviousAction = false;
				if (Player.getInstance().getMetaData() != null && Player.getInstance().getMetaData().hasPlaylist) {
					showPreviousAction = true;
				}
				// Compact view takes at most three indices, and each must exist. Every list holds
				// exactly one centre action plus optional pairs, so it has one, three or five
				// entries. Example: five actions map to 0, 2 and 4 (rewind, centre, forward); a
				// single action maps to index 0.
				int middleActionIndex = actions.size() / 2;
				// only three buttons visible in compact view, prevent OutOfBounds exception
				if (actions.size() == 3) {
					mediaStyle.setShowActionsInCompactView(0, 1, 2);
				} else if(actions.size() > 3 && showPreviousAction) {
					mediaStyle.setShowActionsInCompactView(0, 2, 4);
				} else {
					mediaStyle.setShowActionsInCompactView(middleActionIndex);
				}
				// attach the media session if a token is available
				MediaSessionCompat.Token token = Player.getInstance().getMediaSessionToken();
				if(token != null) {
					mediaStyle.setMediaSession(token);
				}
				builder.setStyle(mediaStyle);
				builder.setContentTitle(getContentTitle());
				builder.setContentText(getContentText());
				builder.setLargeIcon(getLargeIcon());
				// Ongoing media notification: tapping does not dismiss it and no timestamp is
				// shown.
				builder.setAutoCancel(false);
				builder.setShowWhen(false);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					builder.setChannelId(Application.PUSH_STREAM_CHANNEL_ID);
				}
				// Stored in the field so that getNotification and the fallback return below see
				// the latest build.
				notification = builder.build();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return notification;
	}

	/**
	 * Reads the flag stored by the last build or metadata update; false before any builder exists.
	 */
	public boolean isNotificationBuilderLiveStream() {
		if(builder != null) {
			Bundle extras = builder.getExtras();
			if(extras != null && extras.getBoolean("isLive", false)) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Diffs the incoming title, artist and cover against the cached values and rebuilds only if
	 * one changed or a playlist is present. Session metadata is sent only when the title or artist
	 * changed and the cover is unchanged or empty. Example: a new title with a new http cover
	 * rebuilds now without sending; the deferred show() after download sends it.
	 */
	public void updateMetaData(Player.MetaData meta, boolean showNotification) {
		try {
			if (!Player.getInstance().isFullScreenVideo()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					boolean showChanged = false, sendMetadata = false;
					if (!StringUtils.equals(meta.metaTitle, this.contentTitle)) {
						showChanged = true;
						sendMetadata = true;
						// The field takes the raw value even if null; getContentTitle substitutes
						// the fallback when the notification is built.
						this.contentTitle = meta.metaTitle;
					}
					if (!StringUtils.equals(meta.metaArtist, this.contentText)) {
						showChanged = true;
						sendMetadata = true;
						this.contentText = meta.metaArtist;
					}
					if (!StringUtils.equals(this.largeIconUrl, meta.metaCover)) {
						this.setLargeIconURL(meta.metaCover);
						if(StringUtils.isNotEmpty(meta.metaCover)) {
							sendMetadata = false;
						}
						showChanged = true;
					}
					if (meta.hasPlaylist) {
						showChanged = true;
					}
					if (showChanged) {
						boolean isPlaying = false, isLive = false, canSeek = false;
						// When hidden or unbound, the stored flags are used; otherwise live player
						// state, where loading rather than buffering counts as playing.
						if (!showNotification || !Player.getInstance().isServiceBound()) {
							if (builder != null) {
								Bundle extras = builder.getExtras();
								canSeek = extras != null && extras.getBoolean("canSeek", false);
								isLive = extras != null && extras.getBoolean("isLive", false);
								isPlaying = extras != null && extras.getBoolean("isPlaying", false);
							}
						} else {
							isPlaying = Player.getInstance().isPlaying() || Player.getInstance().isLoading();
							isLive = Player.getInstance().isLiveStream();
							canSeek = Player.getInstance().canSeek();
						}
						Notification notification = buildNotification(isPlaying, canSeek, isLive);
						notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
						notificationManager.notify(notificationId, notification);
						Player.getInstance().updateNotificationBuilderToService(builder);
						if (sendMetadata) {
							Bitmap artWork = getLargeIcon();
							Bitmap icon = BitmapFactory.decodeResource(context.getResources(), Application.getResourceHelper().getNotificationLargeIcon());
							ExoPlayerService.MediaMetadata mediaMetadata = new ExoPlayerService.MediaMetadata(getContentTitle(), getContentText(), largeIconUrl, artWork, icon, false);
							// if not streaming service is bound, send broadcast,
							// otherwise directly set the meta data if to the MediaSession (wrapped in service)
							if (Player.getInstance().isServiceBound()) {
								Player.getInstance().updateMediaMetadataToService(mediaMetadata);
							} else {
								Context appContext = context.getApplicationContext();
								if (appContext != null) {
									Intent intent = new Intent("com.pelrivo.mediasession.metadata.update");
									intent.putExtra("metaTitle", mediaMetadata.title);
									intent.putExtra("metaArtist", mediaMetadata.artist);
									intent.putExtra("metaCover", mediaMetadata.coverURL);
									LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set the LargeIcon from a URL
	 *
	 * @param value LargeIcon as an http / https URL or as an attachment id in the image store
	 */
	public void setLargeIconURL(String value) {
		this.largeIconUrl = value;
		if (value == null || value.isEmpty()) {
			setLargeIcon(null);
		} else {
			if (!StringUtils.startsWith(this.largeIconUrl, "http")) {
				File store = Utils.getCloudantStoreFile(context);
				SyncDocumentStore manager = new SyncDocumentStore(Constants.IMAGES_STORE_NAME, store);
				Attachment attachment = manager.getAttachmentFromDoc(largeIconUrl);
				if(attachment == null) {
					setLargeIcon(null);
					return;
				} else {
					Bitmap cover = null;
					try (InputStream in = attachment.getInputStream()) {
						cover = BitmapFactory.decodeStream(in);
					} catch (IOException e) {
						e.printStackTrace();
					}
					// A decode or read failure leaves cover null, which clears the icon and
					// restores the default.
					setLargeIcon(cover);
				}
			} else {
				// Picasso's get() blocks, so the download runs off the calling thread; only the
				// result is applied on the main looper.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Reads the field again, which may already hold a newer value than the
							// one that started this thread.
							if (largeIconUrl.startsWith("http")) {
								Picasso pic = Picasso.get();
								Bitmap icon = pic.load(largeIconUrl).get();
								Handler handler = new Handler(Looper.getMainLooper());

								handler.post(new Runnable() {
									@Override
									public void run() {
										// A cover set meanwhile makes this download stale.
										if (!StringUtils.equals(value, largeIconUrl)) {
											return;
										}
										// Applying the bitmap and calling show() on the main
										// thread reposts the notification with the cover and sends
										// the session metadata.
										setLargeIcon(icon);
										show();
									}
								});
							} else if (largeIconUrl.startsWith("/")) {
								File store = Utils.getCloudantStoreFile(context);
								SyncDocumentStore manager = new SyncDocumentStore(Constants.IMAGES_STORE_NAME, store);
								Attachment attachment = manager.getAttachmentFromDoc(largeIconUrl);
								if(null != attachment) {
									try (InputStream in = attachment.getInputStream()) {
										Bitmap cover = BitmapFactory.decodeStream(in);
										setLargeIcon(cover);
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		}
	}

	/**
	 * Returns the last built notification, or null before the first successful build.
	 */
	public Notification getNotification() {
		return notification;
	}

	/**
	 * set the SmallIcon as Drawable id
	 *
	 * @param smallIcon SmallIcon as a drawable resource id
	 */
	public void setSmallIcon(int smallIcon) {
		this.smallIcon = smallIcon;
		// Reposts only if a notification is already shown; otherwise the new icon is used at the
		// next build.
		if (notificationVisible) {
			update();
		}
	}

	/**
	 * From M this checks the active notifications for the fixed id. Below M they cannot be
	 * queried, so it reports true whether or not anything was posted.
	 */
	public boolean isVisible() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (null == notificationManager) {
				return false;
			}
			StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
			for (StatusBarNotification statusBarNotification : activeNotifications) {
				if (statusBarNotification.getId() == notificationId) {
					return true;
				}

			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Created lazily on the first call; its context stays unset until with() is called.
	 */
	public static MediaNotification getInstance() {
		if (null == instance) {
			instance = new MediaNotification();
		}
		return instance;
	}
}
