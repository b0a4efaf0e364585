/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService while AudioCacheService
 * handles downloaded copies. The playlist is either built at once from resource arrays or loaded
 * and expanded by the playlist manager service, whose local broadcasts replace the `playlist`
 * field and hand it to the audio service. Audio service broadcasts update the title, seek bar and
 * buttons only while the service's playlist matches this activity's playlist. Shuffle and repeat
 * modes persist in shared preferences. The list scroll position is saved in onPause. Binding and
 * receiver registration happen in onStart and are undone in onStop, so every service-dependent
 * path checks `audioService` for null.
 */
package com.mivorio.dev622020.app1016058;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapter's item-click and context-menu callbacks as well as View.OnClickListener,
 * so refreshPlaylistAdapter passes this same instance to the PlaylistAdapter constructor in three
 * roles.
 */
public class Audioplayer_1595084545_b767409ce2 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Static, so its value is shared by every instance of this activity in the process rather than
	 * reset on each creation.
	 */
	private static boolean firstLaunch = true;
	/**
	 * Static lookup used by isParentReachable; one instance serves all activity instances.
	 */
	private static MivorioActivity.ParentChecker parentLookup = new MivorioActivity.ParentChecker();
	/**
	 * Holds the primary color from onToolbarSwatchReady, applied as the background of the music
	 * controls row; it keeps its previous value when the swatch reports -1.
	 */
	private int toolbarColor;

	/**
	 * Builds a share text for the specified audio item.
	 * @param item The audio item
	 * @return The share text
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Starts empty so a null item, or an item with neither title nor URI, still reaches the
		// final format call with an empty argument instead of null.
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			// A missing or empty title switches to the else branch, which uses only the URI and
			// skips the metadata parentheses.
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				nowPlaying = title;
				// The parenthesis is added only when at least one of artist, album or year is
				// present; e.g. title "Song", artist "A", no album, year "2000" gives "Song (A,
				// 2000)", while a bare title stays "Song".
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying = title + " (";
					// Parts are joined in the fixed order artist, album, year, with ", " inserted
					// only between parts that exist, so no leading or trailing comma appears.
					if (hasArtist) {
						nowPlaying += artist;
						if (hasAlbum) {
							nowPlaying += ", " + album;
						}
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlaying += album;
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				// Remote items get their URI appended after a space so the shared text points at
				// the stream; local items get only the title and metadata.
				if (item.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			} else {
				// With no title the URI alone is used, so a remote item here gets its URI only
				// once rather than twice.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		// Every path returns the text through the listening_to format string, even when the track
		// text is empty.
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Pending sound type and track position, kept while a permission is requested.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Both fields hold -1 when nothing is waiting; setTrackAsSound, the dialog listeners and the
	 * permission callbacks reset them together so a stale position is not applied to a later
	 * request.
	 */
	private int pendingPermissionIndex = -1;

	/**
	 * Sets a track as a ringtone, notification sound or alarm sound, asking for storage permission first if needed.
	 * @param type The type of sound (1 = ringtone; 2 = notification sound; 3 = alarm sound)
	 * @param position The position of the track in the playlist
	 */
	private void setTrackAsSound(int type, int position) {
		// The type and position are stored before checking permission because
		// onRequestPermissionsResult receives only the request code; the position must be read
		// back from this field.
		pendingPermissionType = type;
		pendingPermissionIndex = position;
		// Storage permission is needed before the track can be copied for use as a sound; when
		// already granted, the else branch acts at once.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, the user first sees a confirm
			// dialog; only OK goes on to the real permission request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is the pending sound type (1, 2 or 3),
										// which onRequestPermissionsResult maps back to a
										// RingtoneManager type.
										ActivityCompat.requestPermissions(Audioplayer_1595084545_b767409ce2.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Cancel and any other button clear the pending request,
										// so a later grant will not act on this track.
										pendingPermissionType = -1;
										pendingPermissionIndex = -1;
										break;
									default:
										pendingPermissionType = -1;
										pendingPermissionIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Dismissing the dialog with Back behaves the same as pressing
								// Cancel.
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
							}
						});
			} else {
				// Without a rationale the request goes straight to the system, again using the
				// sound type as the request code.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			// Maps the internal types 1, 2 and 3 to RingtoneManager constants; any other value
			// does nothing but still clears the pending state below.
			switch (type) {
				case 1:
					startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Cleared after acting, because the request is complete and no permission callback
			// will follow.
			pendingPermissionType = -1;
			pendingPermissionIndex = -1;
		}
	}

	/**
	 * Starts the service that sets the specified track as a ringtone, notification sound or alarm sound.
	 * @param position The position of the track in the playlist
	 * @param type The RingtoneManager type
	 */
	private void startSetRingtone(int position, int type) {
		// Checks run in a fixed order: external storage mounted, playlist present, valid position,
		// not a live stream, and a phone radio for ringtones; the first failing check shows a
		// toast and nothing else happens.
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				// An out-of-range position leaves item null, which falls through to the "could not
				// get selected item" toast instead of throwing.
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					// Live streams have no finite file to copy, so they are refused with a message
					// naming the requested sound type.
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else {
						// Only the ringtone type needs a phone radio; notification and alarm
						// sounds are allowed on devices without one. hasPhoneService also returns
						// true when no TelephonyManager is available.
						if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// The actual copy and registration run in SetRingtoneService, which
							// gets the item, the playlist folder and the RingtoneManager type as
							// extras.
							Intent i = new Intent(this, SetRingtoneService.class);
							i.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.AUDIO_ITEM", item);
							i.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							i.putExtra("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_TYPE", type);
							startService(i);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// The storage-missing message is formatted with the label for the requested type, e.g.
			// the notification sound label for TYPE_NOTIFICATION.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Gets the display label for a RingtoneManager type.
	 * @param type The RingtoneManager type
	 * @return The label
	 */
	private String ringtoneTypeLabel(int type) {
		int labelId;
		// Callers in this class pass only the three RingtoneManager types produced by
		// setTrackAsSound or onRequestPermissionsResult; any other value throws
		// IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				labelId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}
		return getString(labelId);
	}

	/**
	 * Begins the process of loading the playlist.
	 * @param maxAgeMilliSecs The maximum age of the saved playlist
	 */
	private void startPlaylistLoad(long maxAgeMilliSecs) {
		// Asks the playlist manager to load the saved JSON playlist if it is no older than the
		// given age; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
		// handled by PlaylistManagerReceiver.
		Intent i = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595084545_b767409ce2.PlaylistManager.action.LOAD", null, this, Audioplayer_1595084545_b767409ce2_PlaylistManager.class);
		i.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", "Audioplayer_1595084545_b767409ce2_playlist.json");
		i.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(i);
	}

	/**
	 * Fills in the track info fields and shows the track info dialog.
	 * @param item The audio item whose details were fetched
	 * @param info Any live stream info, or null
	 */
	void prepareTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// The task and pending item are cleared at once, before posting, so a recreated activity
		// does not restart the fetch and the progress dialog's cancel listener finds no task left
		// to cancel.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			// UI work is posted to the handler created with the activity, so dialog calls run on
			// that handler's thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed before the info dialog is shown, so only one
					// of the two is on screen.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Either a null result or the shared empty ShoutcastInfo means no stream data;
					// the title is then the item title alone and the stream section stays hidden,
					// since onPrepareDialog hides empty sections.
					if (info == null || info == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String br = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							// The current song is placed after a blank line under the item title,
							// e.g. "Station" + two line separators + "Song".
							trackInfoTitle = item.title + br + br + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A nonzero status reads as online; the listener counts, peak, maximum and
						// bitrate lines follow, each ended by the platform line separator except
						// the last.
						trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br;
						trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + br;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + br;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + br;
						trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
					}
					// Artist, album and year are emptied so their dialog sections are hidden for
					// this item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new item starts its description scrolled to the top rather than at the
					// last saved position.
					trackInfoScrollY = 0;
					// The flag must be true before showDialog, because onPrepareDialog fills the
					// view only while showingTrackInfo is set.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Sets the shuffle mode, updates the preference and optionally displays a message.
	 * @param mode The new shuffle mode
	 * @param message The message to display, or null
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// The activity playlist is reshuffled each time SHUFFLE is chosen; with SEQUENTIAL only
		// the mode changes and the current order is kept.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service's playlist is shuffled only when its order differs from the activity
			// playlist's or there is no activity playlist; when both are the same object, as after
			// onServiceConnected adopts the service's instance, it was just shuffled above and is
			// not shuffled twice.
			if ((mode == Playlist.ShuffleMode.SHUFFLE) && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		// The indicator is redrawn and the mode name committed synchronously, so getShuffleMode
		// returns the new mode on its next call.
		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_SHUFFLE_MODE, mode.name());
				editor.commit();
			}
		}

		// The options menu passes null here, so only the control-bar toggle shows a toast.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the repeat mode, updates the preference and optionally displays a message.
	 * @param mode The new repeat mode
	 * @param message The message to display, or null
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Repeat mode is set on the service through its setter and on the activity playlist
		// directly; either may be absent and is then skipped.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shows a confirm/cancel dialog.
	 * @param message The message to display.
	 * @param dialogListener The click listener for the dialog.
	 * @param cancelListener The cancel listener for the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells OK from Cancel by the `which` argument; the
		// separate cancel listener covers Back and outside touches.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, dialogListener)
				.setNegativeButton(android.R.string.cancel, dialogListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Shows the pause button while the current playlist is playing, and the play button otherwise.
	 * @param playing True if the player is playing.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only while playing AND the service is using this activity's
		// playlist; if the service plays another playlist, this screen still shows play.
		boolean isShowingPause = playing && isCurrentPlaylistPlaying();
		// The button views are looked up lazily and cached, so these methods also work before
		// onCreate has assigned them.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isShowingPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isShowingPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks whether the specified string differs from the last fetched HTML.
	 * @param html The string to check
	 * @return true if the string is not null and differs
	 */
	private boolean isNewHtml(String html) {
		// Returns false for null; when lastFetchedHtml is null any non-null string counts as new.
		// onPrepareDialog uses it with a stream URI to decide whether to fetch metadata again.
		return html != null && !html.equals(lastFetchedHtml);
	}

	// Steps of the track-info role classes (ShowTrackInfoListener, ShowTrackInfoRunnable).
	void clearTrackInfoTask() {
		// Package-private so helper classes outside this file can reset the task without touching
		// the field directly.
		trackInfoTask = null;
	}

	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	void clearPendingTrackInfoItem() {
		pendingTrackInfoItem = null;
	}

	/**
	 * Checks whether the cached file with the given name exists.
	 * @param fileName The cache file name
	 * @return true if the file exists
	 */
	private boolean isCacheFilePresent(String fileName) {
		// False when the cache service is not bound or the name is null or empty; otherwise the
		// path comes from the cache service and the file's existence is checked on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * The last fetched HTML.
	 */
	volatile String lastFetchedHtml;

	/**
	 * Indicates whether the playlist is expandable.
	 */
	private boolean playlistExpandable;

	/**
	 * Indicates whether we are doing a fresh launch.
	 */
	private boolean freshLaunch;

	/**
	 * The recycler view that displays the list of tracks.
	 */
	protected RecyclerView playlistView;

	/**
	 * The layout manager for the recycler view.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh menu item.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Indicates that the refresh progress should be shown as soon as the action is ready.
	 */
	private boolean progressPending;

	/**
	 * Indicates that the refresh action is needed.
	 */
	private boolean needRefreshAction;

	/**
	 * Indicates that we're showing the track info dialog (or about to be).
	 */
	boolean showingTrackInfo;

	// Saved track info, used when recreating the dialog
	String trackInfoTitle;
	/**
	 * These track-info fields are package-private, readable from other classes in the package; all
	 * are written to the saved-instance bundle and read back in onCreate so the dialog can be
	 * rebuilt after recreation.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Captured from the dialog's scroll view in onSaveInstanceState and applied by a posted
	 * scrollTo in onPrepareDialog; prepareTrackInfo resets it to zero for a new item.
	 */
	int trackInfoScrollY;
	/**
	 * Non-null while a track-info fetch is wanted or running; onSaveInstanceState stores it as a
	 * Parcelable, and onCreate treats a restored value as a fetch still in progress.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running metadata task, cancelled from the progress dialog's cancel listener and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Set while the activity is being retained for a configuration change.
	 */
	private boolean retainingForConfigChange;

	/**
	 * Holds the current playlist.
	 */
	private Playlist playlist;

	/**
	 * The track number to automatically play when the activity is created.
	 */
	private int autoPlayTrack = -1;

	/**
	 * The display rotation at creation time.
	 */
	private int displayRotation = -1;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheServiceHandle cacheState;

	/**
	 * The seek bar for audio playback.
	 */
	private SeekBar seekBar;

	/**
	 * The TextView for the amount of time elapsed in the current track.
	 */
	private TextView currentTimeView;

	/**
	 * The TextView for the total time for the current track.
	 */
	private TextView totalTimeView;

	/**
	 * The TextView for the current track.
	 */
	private TextView trackTitleView;

	/**
	 * The play button.
	 */
	private ImageButton playButton;

	/**
	 * The pause button.
	 */
	private ImageButton pauseButton;

	/**
	 * The LocalBroadcastManager that handles local broadcasts.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The receiver for state changes of the audio service.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * The receiver for ringtone service broadcasts.
	 */
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * The receiver for playlist manager service broadcasts.
	 */
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * The color of the controls.
	 */
	private int controlColor = -536870913;

	/**
	 * The color of the shuffle and repeat indicators when inactive.
	 */
	private int accentColor = -536870913;

	/**
	 * Indicates whether the audio service is bound.
	 */
	private boolean serviceBound = false;

	/**
	 * Indicates whether binding to the audio service was requested.
	 */
	private boolean bindRequested = false;

	/**
	 * Indicates whether the cache service is bound.
	 */
	private boolean cacheBound;

	/**
	 * The currently bound audio service.
	 */
	private AudioService audioService;

	/**
	 * The currently bound audio cache service.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * The connection to the audio service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through its serviceRef field; the cast assumes
			// AudioService bound with a ServiceBinder.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// The UI is refreshed first so the seek bar and buttons reflect the service as soon as
			// it is known.
			refreshPlaybackUi();

			// A paused service playing this playlist starts the time label blinking at once, as
			// the Paused broadcast would.
			if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				startBlinker();
			}

			// Reconciles the two playlists: if the service already holds a non-empty playlist
			// matching ours, the activity adopts the service's instance so both share one current
			// index and player state; if the service has none or an empty one, ours is handed
			// over.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						// Start position zero and resume disabled, set the same way wherever a
						// playlist is handed to the service from this screen.
						audioService.startPosition = 0;
						audioService.setResumeEnabled(false);
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumeEnabled(false);
				}
				// Auto-play is allowed only when the service is stopped, or paused on a different
				// playlist; e.g. a service playing track 3 of this playlist is left alone.
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
				// An explicit AutoPlayTrack extra wins over a fresh launch's default of track 0;
				// both markers are cleared after one attempt so a later rebind does not restart
				// playback.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					freshLaunch = false;
				} else if (freshLaunch) {
					if (canAutoPlay) {
						playTrackAt(0);
					}
					freshLaunch = false;
				}
			}

			// Indicators are redrawn from the preference-backed modes after the playlist may have
			// been swapped.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	/**
	 * The connection to the audio cache service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// The cache service is told its current item file and then merges this activity's own
			// cache file into its state.
			audioCacheService.setCurrentItem("audio_cache.dat");
			audioCacheService.loadAndMerge("Audioplayer_1595084545_b767409ce2_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Both the bound flag and the cache state are dropped, since the cache service may be
			// recreated with different state.
			cacheBound = false;
			cacheState = null;
		}
	};

	/**
	 * Brings the cache state of the playlist items in line with the audio service.
	 */
	final class CacheWarmupTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * doInBackground and onPostExecute dereference owner, so it must be assigned before
		 * execute is called.
		 */
		Audioplayer_1595084545_b767409ce2 owner;

		@Override
		protected Boolean doInBackground(Void... params) {
			// Returns whether any cache entry changed, so onPostExecute refreshes the list only
			// when needed.
			boolean changed = false;
			if (owner.playlist != null && owner.audioCacheService != null) {
				// Both settings are read once per run and apply to every item in the loop.
				boolean saveCached = CacheSettings.isEnabled();
				boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

				if (owner.audioService != null) {
					// When the service is on another playlist, AudioItem.empty() is used as the
					// current item for comparison, and the playback-state branch below is skipped.
					boolean wholePlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
					AudioItem currentItem = wholePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int lastItem = owner.playlist.size();
					// The loop checks isCancelled on every step, so cancelling in onStop stops it
					// between items.
					for (int i = 0; i < lastItem && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							// For a downloaded entry marked cached, the flag is cleared unless
							// caching is enabled and the file still exists; an unflagged
							// DOWNLOADED entry is flagged when the file is present and otherwise
							// reset to NONE.
							if (owner.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (!(saveCached && owner.isCacheFilePresent(cacheItem.fileName))) {
										owner.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (saveCached && owner.isCacheFilePresent(cacheItem.fileName)) {
										owner.audioCacheService.setItemFlag(uri, true);
									} else {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// The state is read from the CacheItem fetched before the flag and
								// status calls above, so these checks use the state from that
								// earlier read.
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued items are downloaded again, but
								// only remote ones that are not live streams.
								if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										owner.audioCacheService.downloadDefault(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!wholePlaylist || !isCurrent)) {
									owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; other states leave it as set
							// above.
							if (wholePlaylist && isCurrent) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the cached-flag rules are applied; no
					// playback status is changed.
					int lastItem = owner.playlist.size();
					for (int i = 0; i < lastItem && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (owner.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (saveCached && owner.isCacheFilePresent(cacheItem.fileName)) {
										// Cached entries whose file is still present and caching
										// enabled need no change, so the loop moves on without
										// marking a change.
										continue;
									}
									owner.audioCacheService.setItemFlag(uri, false);
								} else {
									// Unflagged entries are touched only in the DOWNLOADED state;
									// queued or partial entries are left as they are.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (saveCached && owner.isCacheFilePresent(cacheItem.fileName)) {
										owner.audioCacheService.setItemFlag(uri, true);
									} else {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.audioCacheService;
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// A cancelled task or one that changed nothing leaves the list alone; otherwise the
			// whole adapter is refreshed, since any row may have changed.
			if (!isCancelled() && changed && owner.playlistView != null) {
				RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Cancelled and cleared in onStop so it does not update a stopped screen.
	 */
	private CacheWarmupTask warmupTask;

	/**
	 * Blinks the current time label while playback is paused.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Each tick flips visibility: with labelVisible false the label is hidden and the flag
			// set true, so the next tick shows it again, giving a blink.
			if (currentTimeView != null) {
				int current = View.INVISIBLE;
				if (labelVisible) {
					current = View.VISIBLE;
				}
				currentTimeView.setVisibility(current);
				labelVisible = !labelVisible;
			}
		}
	});

	/**
	 * Whether the blinking label is shown on the next blink.
	 */
	private boolean labelVisible = false;

	/**
	 * The Handler used by the activity's runnables.
	 */
	private final Handler handler = new Handler();

	/**
	 * Updates the current playback position once a second while playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Runs on the seek bar's message queue and posts itself again after 1000 ms only while
			// the service reports playing, so pausing or stopping ends the loop.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 means the service has none; the bar receives that value and
					// the label shows "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Updates the value of the current time text view.
	 * @param currentTimeDisplay The text to display
	 */
	private void setCurrentTimeText(String currentTimeDisplay) {
		// The view is looked up lazily because onStop clears cached views; a missing view makes
		// this a no-op.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeDisplay);
		}
	}

	/**
	 * Updates the value of the total time text view.
	 * @param totalTimeDisplay The text to display
	 */
	private void setTotalTimeText(String totalTimeDisplay) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeDisplay);
		}
	}

	/**
	 * Resets the seek bar and the current time text.
	 */
	private void clearSeekDisplay() {
		// Used for the Stopped broadcast: both the bar and label go back to zero.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Starts blinking the current time label.
	 */
	private void startBlinker() {
		// Delegates to Blinker; the null check guards calls made while the field might not be set.
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Starts playing the track at the specified position in the current playlist.
	 * @param position The position of the track in the playlist
	 */
	private void playTrackAt(int position) {
		// The index is set on the activity playlist before the service gets it, so the service
		// starts from the chosen track.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// playlistView must already be set; the track comes from the adapter, so a missing adapter
		// or item sends nothing to the service.
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}
		if ((item != null) && (audioService != null)) {
			// The play intent carries the track index; the service also gets the playlist object
			// directly.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumeEnabled(false);
			String action = audioService.getPlayAction();
			Intent i = new Intent(action, null, this, audioService.getClass());
			i.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", position);
			startService(i);

			// If we have to bind, the UI is refreshed once the service is connected
			trackTitleView = null;
			// If not bound yet, the same intent is used to bind; onServiceConnected then refreshes
			// the UI, so no refresh is done here.
			if (!serviceBound) {
				bindRequested = true;
				bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Updates the track title text view.
	 * @param status The status text
	 */
	private void setTrackTitle(String status) {
		// statusText is stored even when the view is missing, because onSaveInstanceState saves it
		// and refreshPlaybackUi compares against it.
		statusText = status;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}

	/**
	 * Holds the status text value.
	 */
	private String statusText;

	/**
	 * Starts the playlist manager service to expand the playlist.
	 */
	private void expandPlaylist() {
		// The manager is first given an empty playlist carrying the id, modes and owner class,
		// then sent the resource array ids to expand; with SAVE_AFTER_EXPANDING the manager saves
		// the result to the JSON file.
		Intent i = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595084545_b767409ce2.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1595084545_b767409ce2_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audioplayer_1595084545_b767409ce2/playlist_7";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audioplayer_1595084545_b767409ce2_PlaylistManager.setCurrentPlaylist(builder.build());
		i.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1595084545_b767409ce2_track_files);
		i.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1595084545_b767409ce2_track_titles);
		i.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1595084545_b767409ce2_track_descriptions);
		i.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1595084545_b767409ce2_track_types);
		i.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", "Audioplayer_1595084545_b767409ce2_playlist.json");
		i.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		// The refresh progress started here is hidden when a PLAYLIST_EXPANDED broadcast or an
		// ERROR_EXPANDING status arrives.
		showRefreshAction();
	}

	/**
	 * Refreshes the playlist adapter display using the current playlist.
	 */
	private void refreshPlaylistAdapter() {
		// Called from onCreate and the playlist broadcasts; does nothing until the RecyclerView
		// exists.
		if (playlistView == null) {
			return;
		}

		// The adapter is created once with this activity as all three listeners; later calls only
		// swap its playlist so scroll state and view holders are kept.
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1595084545_b767409ce2));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// The saved scroll position is restored each time the list content is replaced.
		restoreListScroll();
		// Auto-play here mirrors onServiceConnected, for when the playlist arrives after the
		// service is already bound; with no service both markers stay set for onServiceConnected
		// to use.
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean playlistIsCurrent = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (freshLaunch) {
				boolean playlistIsCurrent = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent)) {
					playTrackAt(0);
				}
			} else {
				// With neither marker set there is nothing to play, so the method returns without
				// changing freshLaunch.
				return;
			}
			freshLaunch = false;
		}
	}

	/**
	 * Gets the preferences shared by the audio activities.
	 * @return The preferences
	 */
	private SharedPreferences getPrefs() {
		// A named file shared by every activity that uses PREF_AUDIO_ACTIVITY, unlike the
		// per-activity getPreferences file used for the list position.
		return getSharedPreferences(PREF_AUDIO_ACTIVITY, Context.MODE_PRIVATE);
	}

	/**
	 * Gets the current repeat mode.
	 * @return The repeat mode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// The saved preference wins; loadSavedRepeatMode returns OFF when the key is absent, so
		// the playlist and service fallbacks are reached only when getPrefs returns null.
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Gets the current shuffle mode.
	 * @return The shuffle mode.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// Same order as getRepeatMode: saved preference, then playlist, then service, then
		// SEQUENTIAL.
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Loads the saved repeat mode from the preferences.
	 * @return The saved mode, or null if there are no preferences
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// valueOf throws IllegalArgumentException for a name that is not a RepeatMode
			// constant; setRepeatMode stores only mode.name().
			String name = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(name);
		}
		return mode;
	}

	/**
	 * Loads the saved shuffle mode from the preferences.
	 * @return The saved mode, or null if there are no preferences
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Same valueOf rule as above, with SEQUENTIAL as the default name when the key is
			// missing.
			String name = prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(name);
		}
		return shuffleMode;
	}

	/**
	 * Scrolls the list to the saved position.
	 */
	private void restoreListScroll() {
		// Reads the per-activity preferences written by saveListState; a missing index scrolls to
		// row 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first completely visible item's position and the playlist state.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			// The first fully visible row is saved; NO_POSITION, e.g. an empty list or a row too
			// tall to fit, is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt(PREF_LIST_INDEX, listIndex);
					if (playlist != null) {
						// The playlist's player state and current index are saved with the scroll
						// position when a playlist exists.
						edit.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						edit.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * Determines if the audio service is using the current playlist.
	 */
	private boolean isCurrentPlaylistPlaying() {
		// True whenever the service's playlist matches this one, whatever the playback state, so a
		// stopped service on this playlist still counts.
		return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Determines whether we can write system settings.
	 * @return true if we can
	 */
	private boolean canWriteSettings() {
		// Before Android M writing system settings needs no runtime grant, so the result is always
		// true there.
		boolean statusOk = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			statusOk = Settings.System.canWrite(this);
		}
		return statusOk;
	}

	/**
	 * Checks whether this device has a phone radio.
	 * @return true if the device has a phone type, or if it can't be determined.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A null TelephonyManager counts as having a phone radio, so ringtone options stay
		// available when the type cannot be read.
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Checks whether the external storage is mounted.
	 * @return True if storage is mounted, false if not.
	 */
	private static boolean isStorageMounted() {
		// Only the MEDIA_MOUNTED state counts; read-only mounted storage returns false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Shows the refresh progress, or remembers to do so once the menu item exists.
	 */
	private void showRefreshAction() {
		// If the menu item does not exist yet, progressPending remembers the request and
		// onCreateOptionsMenu shows the progress once the item is created.
		boolean assumeOff = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			assumeOff = false;
		}
		progressPending = assumeOff;
	}

	/**
	 * Hides the refresh progress.
	 */
	private void hideRefreshAction() {
		// Clearing progressPending also stops a later menu creation from showing stale progress.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressPending = false;
	}

	/**
	 * Refreshes the playback UI, including the buttons, labels and seek bar.
	 */
	private void refreshPlaybackUi() {
		// The seek bar is looked up on each call because onStop nulls it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// When the service is missing or on another playlist the controls are reset to an idle
			// state: disabled bar, zero times, play button and the "no track" title.
			if (audioService == null || !isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				showNowPlayingLabel();
				// The list is refreshed so no row stays marked as playing; playlistView must
				// already be set.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				// Duration and position are read only once a track is loaded; before that the bar
				// just stays at zero.
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
					// The now-playing text replaces the title only when none is shown or it is "no
					// track", so an error or status set by a broadcast is not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// A position of -1 becomes 0 for the bar, while the label keeps "0:00".
					int position = audioService.getCurrentPosition();
					String positionText = "0:00";
					if (position != -1) {
						positionText = TimeFormatter.format(position);
					} else {
						position = 0;
					}
					seekBar.setProgress(position);
					setCurrentTimeText(positionText);
					int duration = audioService.getDuration();
					String durationText = "0:00";
					if (duration != -1) {
						durationText = TimeFormatter.format(duration);
					}
					setTotalTimeText(durationText);
					// The once-a-second updater is started only while playing; it stops itself
					// otherwise.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is set each time; user drags seek the service only when it plays
				// this playlist, but the label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// Button state comes last so it reflects the service's current playing flag.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Asks the playlist manager to save the playlist.
	 */
	private void savePlaylist() {
		// The playlist is passed through the manager's static current playlist before the SAVE
		// intent is sent, because the intent carries only the file name.
		Intent i = new Intent("com.mivorio.dev622020.app1016058.Audioplayer_1595084545_b767409ce2.PlaylistManager.action.SAVE", null, this, Audioplayer_1595084545_b767409ce2_PlaylistManager.class);
		i.putExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.FILENAME", "Audioplayer_1595084545_b767409ce2_playlist.json");
		Audioplayer_1595084545_b767409ce2_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	/**
	 * Stops the blinker and shows the current time label.
	 */
	private void showNowPlayingLabel() {
		// Does nothing until the time view has been found, so the blinker can keep running if the
		// view was never looked up.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The View used in the track info dialog.
	 */
	private View trackInfoView;

	/**
	 * Receives audio service broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// All audio broadcasts are ignored unless the service's playlist matches this
			// activity's playlist.
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.mivorio.dev622020.app1016058.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.STATE");
				intent.getIntExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or not a PlaybackState name.
				AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(stateText);
				switch (audioState) {
					// While preparing, the pause button is shown early and the time reset, so the
					// controls respond before audio starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						showNowPlayingLabel();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// On stop the title is blanked unless it already reads "no track".
					case Stopped:
						clearSeekDisplay();
						updatePlayPauseButtons(false);
						showNowPlayingLabel();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Playing does a full refresh, which also sets the duration and starts the
					// progress updater.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						showNowPlayingLabel();
						break;
					// Paused only switches buttons and starts blinking; the position shown stays
					// where it stopped.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinker();
						break;
					default:
						break;
				}
				// Every state change refreshes the list so the playing row indicator follows the
				// service.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev622020.app1016058.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0 and is applied to both the bar and the
					// label.
					int position = intent.getIntExtra("com.mivorio.dev622020.app1016058.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev622020.app1016058.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.NOW_PLAYING_TEXT");
				// An empty text becomes "no track"; while stopped with a real title shown, the
				// title is cleared instead of updated.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if (!"com.mivorio.dev622020.app1016058.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev622020.app1016058.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.mivorio.dev622020.app1016058.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	/**
	 * Receives audio cache service broadcasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives ringtone service broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev622020.app1016058.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives playlist manager broadcasts after a playlist has been loaded, saved or expanded.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev622020.app1016058.Audioplayer_1595084545_b767409ce2.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service has no playlist
				// or its playlist matches the activity's previous one, so the service should
				// follow the new one.
				boolean restorePlaylist = audioService != null && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				// Modes are read before the swap so the saved preference, not the loaded file,
				// decides shuffle and repeat.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audioplayer_1595084545_b767409ce2_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// State is restored before the adapter refresh so the list shows the right
					// current track.
					restorePlaylistState(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is saved again, while the expanded branch skips this step.
					savePlaylist();
					if (restorePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						startBlinker();
					}
				}
			} else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595084545_b767409ce2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, e.g. missing or older than the max age, leads to
				// rebuilding it from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev622020.app1016058.Audioplayer_1595084545_b767409ce2.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED except for the save call, the UI refresh and the
				// blinker; the refresh progress is hidden even when no playlist came back.
				boolean restorePlaylist = audioService != null && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audioplayer_1595084545_b767409ce2_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					restorePlaylistState(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (restorePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshAction();
			} else if (!"com.mivorio.dev622020.app1016058.Audioplayer_1595084545_b767409ce2.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev622020.app1016058.Audioplayer_1595084545_b767409ce2.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an ERROR_EXPANDING status hides the progress; valueOf throws if the status
				// string is not a PlaylistStatus name.
				String status = intent.getStringExtra("com.mivorio.dev622020.app1016058.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Brings the new playlist in line with the audio service's playlist and hands it to the service.
	 * @param playlist The new playlist
	 */
	private void restorePlaylistState(Playlist playlist) {
		// The parameter shadows the field: `playlist` is the new playlist and `this.playlist` the
		// old one; when the service's playlist is neither the old instance nor a match for the new
		// one, the service is left untouched.
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.isSameInstance(this.playlist)) {
					if (!servicePlaylist.matches(playlist)) {
						return;
					}
					// Find the now playing item, checking the service's current track first
					int currentIndex = servicePlaylist.getCurrentIndex();
					if ((currentIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null) {
							currentIndex = playlist.indexOf(nowPlaying);
							if (currentIndex == -1) {
								currentIndex = playlist.indexOfUri(nowPlaying.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index not found (-1) is not applied, so the new playlist keeps its own
					// current index.
					if (playlist.isValidIndex(currentIndex)) {
						playlist.setCurrentIndex(currentIndex);
					}
				}
				// The service's playback state is copied so list rows show the right playing or
				// paused status.
				playlist.playerState = audioService.getState();
			}
			// Reached with a service playlist that is the old instance or matches, or with none at
			// all; the new playlist then goes to the service.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Holds the toast object, reused for each message.
	 */
	private Toast toast = null;

	/**
	 * Shows a toast with the specified message.
	 * @param message The message to show
	 */
	private void showToast(String message) {
		// One Toast is reused, so quick toggles replace the text shown instead of queueing several
		// toasts.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			// Play hands over the playlist, possibly null, and restarts at its current index, or
			// index 0 without a playlist.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					String action = audioService.getPlayAction();
					Intent i = new Intent(action, null, this, audioService.getClass());
					int restartAt = playlist != null ? playlist.getCurrentIndex() : 0;
					i.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", restartAt);
					i.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
					startService(i);
					eventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				// Pause and stop go to the service without checking which playlist it is playing.
				if (audioService != null) {
					String action = audioService.getPauseAction();
					Intent i = new Intent(action, null, this, audioService.getClass());
					startService(i);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					String action = audioService.getStopAction();
					Intent i = new Intent(action, null, this, audioService.getClass());
					startService(i);
				}
			} else if (viewId == R.id.prev) {
				// When the service plays this playlist, previous and next go to it; otherwise only
				// the local selection moves and the list is refreshed to show it.
				if (isCurrentPlaylistPlaying()) {
					String action = audioService.getPreviousAction();
					Intent i = new Intent(action, null, this, audioService.getClass());
					startService(i);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					String action = audioService.getNextAction();
					Intent i = new Intent(action, null, this, audioService.getClass());
					startService(i);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between the two modes, each with its own toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF on each tap.
				switch (getRepeatMode()) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Plays the selected track.
	 * @param position The position of the selected item on the list
	 */
	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Fills the context menu for a long-pressed track.
	 * @param menu The context menu
	 * @param position The position of the selected item on the list
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry's item id is the row position and its group id the action, which is how
		// onContextItemSelected recovers both.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_TRACK_NAME, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires a phone radio, matching the check in
			// startSetRingtone.
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	// Context menu group IDs
	private static final int GROUP_TRACK_NAME = 6;
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	/**
	 * Groups 11 to 19 are handled by onContextItemSelected, while onCreateItemContextMenu here
	 * adds only the track-info, ringtone, notification, alarm and share groups; all group values
	 * must stay distinct for the switch.
	 */
	private static final int GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_CACHE_DOWNLOAD = 12;
	private static final int GROUP_CACHE_CANCEL = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_PLAY_ALTERNATE = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_REWIND = 18;
	private static final int GROUP_CACHE_DELETE = 19;

	/**
	 * Context menu item select handler.
	 * @param item The selected menu item.
	 * @return true if the item was handled
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist position set in onCreateItemContextMenu; -1 marks an entry
		// from elsewhere, passed to super.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		boolean trackSelection = false;
		switch (item.getGroupId()) {
			// Track info only sets the pending item and opens the progress dialog; onPrepareDialog
			// for that dialog starts the fetch.
			case GROUP_TRACK_NAME:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// On Android M and later, write-settings access is asked first; setTrackAsSound then
			// checks the storage permission.
			case GROUP_RINGTONE:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setTrackAsSound(1, position);
					} else {
						requestWriteSettingsForAction(1, position);
					}
				}
				break;
			case GROUP_NOTIFICATION:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setTrackAsSound(2, position);
					} else {
						requestWriteSettingsForAction(2, position);
					}
				}
				break;
			case GROUP_ALARM:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setTrackAsSound(3, position);
					} else {
						requestWriteSettingsForAction(3, position);
					}
				}
				break;
			case GROUP_SHARE:
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// The share text is the same format used for the options menu share,
							// with the app name as fallback when it is empty.
							String shareText = buildNowPlayingText(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppNameHelper.getAppName(this, themeColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Download-and-play works only for remote, non-live items: the play intent is wrapped
			// in a PendingIntent that the cache service fires once the download completes.
			case GROUP_CACHE_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator, since
						// pending intents whose intents differ only in extras would otherwise be
						// treated as the same one.
						int requestCode = IdGenerator.next();
						Playlist playListToUse = playlist;
						String autoPlayTitle = audioItem.title;

						Intent playIntent = new Intent("com.mivorio.dev622020.app1016058.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
						if (playListToUse != null) {
							playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_ID", playListToUse.id);
						}
						playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1595084545_b767409ce2_PlaylistManager.getActionPrefix());
						if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.TITLE", autoPlayTitle);
						}
						Intent loadIntent = Audioplayer_1595084545_b767409ce2_PlaylistManager.createLoadIntent(this, "Audioplayer_1595084545_b767409ce2_playlist.json");
						// A second pending intent that reloads this playlist file goes along, with
						// its own request code.
						playIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						// The pending intent starts playback once the download completes
						PendingIntent deferredIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (deferredIntent != null) {
							// With the cache service bound the download is started directly;
							// otherwise a DOWNLOAD intent carries the URI and autoplay intent.
							if (audioCacheService != null) {
								audioCacheService.downloadItem(audioItem.uri, false, true, deferredIntent);
							} else {
								Intent i = new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", audioItem.uri);
								i.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY", true);
								i.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY_INTENT", deferredIntent);
								startService(i);
							}
							// Marked as a track selection so the analytics hooks below run.
							trackSelection = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case GROUP_CACHE_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// Plain download uses the same bound-or-intent split, without autoplay.
						if (audioCacheService == null) {
							Intent i = new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", audioItem.uri);
							i.putExtra("com.mivorio.dev622020.app1016058.extra.AUTOPLAY", false);
							startService(i);
						} else {
							audioCacheService.downloadDefault(audioItem.uri);
						}
					}
				}
				break;
			case GROUP_CACHE_CANCEL:
				// Cancelling needs the bound cache service; with it unbound nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case GROUP_PLAY:
			case GROUP_PLAY_ALTERNATE:
				playTrackAt(position);
				trackSelection = true;
				break;
			case GROUP_PAUSE:
				// Pause and stop act only when the row is the current track of the playlist the
				// service is playing.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setResumeEnabled(false);
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
				break;
			case GROUP_STOP:
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setResumeEnabled(false);
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				break;
			case GROUP_REWIND:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// Rewinding the playing track seeks to 0 and resets its saved progress; any
					// other row only has its saved cache progress reset.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setResumeEnabled(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case GROUP_CACHE_DELETE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Deleting uses a DELETE intent when the cache service is unbound,
						// otherwise a direct call.
						if (audioCacheService == null) {
							Intent i = new Intent("com.mivorio.dev622020.app1016058.AudioCache.action.DELETE", null, getApplicationContext(),
									AudioCacheService.class);
							i.putExtra("com.mivorio.dev622020.app1016058.extra.FROM_URI", audioItem.uri);
							startService(i);
						} else {
							audioCacheService.deleteItem(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// The analytics hooks run only for actions that select a track to play.
		if (trackSelection) {
			eventName();
			getActivityTitleForAnalytics();
		}
		return true;
	}

	/**
	 * Dialog ID of the progress spinner shown while track info is fetched.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Dialog ID of the track info dialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		LayoutInflater inflater;

		switch (id) {
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll.
			case DIALOG_TRACK_INFO:
				inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK and cancel both clear showingTrackInfo so the dialog is not
								// restored after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the spinner stops the task only if one is running;
						// removeDialog discards it so the next request gets a new dialog.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section's heading, divider and text are shown together when its text is non-empty
		// and hidden together otherwise.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					// An empty title shows the "no title" string instead of a blank line.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					} else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHead = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHead != null) {
						artistHead.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHead != null) {
						artistHead.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				View albumHead = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHead != null) {
						albumHead.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHead != null) {
						albumHead.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				View yearHead = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHead != null) {
						yearHead.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHead != null) {
						yearHead.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHead != null) {
						shoutcastHead.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHead != null) {
						shoutcastHead.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHead != null) {
						descriptionHead.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog is laid out;
							// scrolling before layout would have no effect.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHead != null) {
						descriptionHead.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// The progress dialog's prepare step is where the fetch starts, so a dialog restored
			// after recreation starts its fetch again.
			final AudioItem trackItem = pendingTrackInfoItem;
			if (trackItem != null) {
				// Live streams fetch stream metadata only when the URI differs from
				// lastFetchedHtml; otherwise the dialog opens with the title alone.
				if (trackItem.type.isLiveStream()) {
					if (isNewHtml(trackItem.uri)) {
						pendingTrackInfoItem = trackItem;
						MetadataTask task = new MetadataTask(new MetadataResultListener(this, trackItem));
						trackInfoTask = task;
						task.execute(new String[] { trackItem.uri });
						return;
					}
					prepareTrackInfo(trackItem, ShoutcastInfo.empty());
					return;
				}
				pendingTrackInfoItem = trackItem;
				TrackInfoListener listener = new ShowTrackInfoListener(this, trackItem);
				// Asset tracks are opened relative to the playlist folder when one is set, e.g.
				// folder "audio" and URI "a.mp3" give "audio/a.mp3".
				if (trackItem.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(listener);
					trackInfoTask = task;
					try {
						String uriString = trackItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + uriString : uriString;
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					} catch (IOException ioe) {
						ioe.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new ShowTrackInfoRunnable(this, trackItem));
						}
						return;
					}
				}
				// Any other track gets its info from a StreamInfoTask on the URI.
				StreamInfoTask task = new StreamInfoTask(listener);
				trackInfoTask = task;
				task.execute(new String[] { trackItem.uri });
				return;
			}
			// With no pending item, e.g. after a cancel, the error runnable is posted.
			if (handler != null) {
				handler.post(new TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * Indicates whether the share menu item is visible.
	 */
	private boolean shareItemVisible = true;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is pinned to the action bar with its own icon, or removed when sharing is turned
		// off.
		if (shareItemVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Refresh appears only when needRefreshAction is set, and pending progress is applied now
		// that the menu item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Radio items are checked from the current modes each time the menu opens, so changes from
		// the control bar show up here.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				// Repeat defaults to the "off" item, changed only for ONE_TRACK and ALL_TRACKS.
				int checkedId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Returning from the write-settings screen re-runs setTrackAsSound, which goes on to
			// the storage permission check.
			case REQUEST_PERMISSION_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
						setTrackAsSound(pendingPermissionType, pendingPermissionIndex);
					}
				} else {
					pendingPermissionType = -1;
					pendingPermissionIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		int type;
		// Request codes 1 to 3 are the sound types used by setTrackAsSound; a denial or empty
		// result sets nothing.
		switch (requestCode) {
			case 1:
			case 2:
			case 3:
				if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					switch (requestCode) {
						case 1:
							type = RingtoneManager.TYPE_RINGTONE;
							break;
						case 2:
							type = RingtoneManager.TYPE_NOTIFICATION;
							break;
						default:
							type = RingtoneManager.TYPE_ALARM;
							break;
					}
					// The position comes from the pending field, since the callback carries only
					// the type.
					startSetRingtone(pendingPermissionIndex, type);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending state is cleared for every request code, including ones passed to super.
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the framework retains state across a configuration change; onPause clears it.
		retainingForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audioplayer_1595084545_b767409ce2_activity_title);
		// The control bar layout is inflated into its stub here; setInflatedId(View.NO_ID) lets
		// the inflated view keep its own id.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		// Buttons are looked up only if not already cached, then wired to this activity's onClick.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size is set before the layout manager is attached.
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		// The theme value starts at -1 and is resolved once here; the share fallback passes it to
		// AppNameHelper.getAppName.
		if (themeColor == -1) {
			themeColor = AppNameHelper.getAppNameId(this);
		}
		boolean gettingTrackInfo = false;
		// gettingTrackInfo becomes true if the dialog was showing or a fetch was pending, and then
		// forces a fresh playlist load with max age 0.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			showingTrackInfo = gettingTrackInfo;
			lastFetchedHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (pendingTrackInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// -1 means no track was asked for; a value here is played once the service and
			// playlist are both ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// A fresh launch is only a first creation that did not come from the notification; it
		// plays track 0 when allowed.
		freshLaunch = savedInstanceState == null && !fromNotification;
		// When the manager is not already loading, an expandable playlist is loaded from disk,
		// otherwise it is built from the resource arrays at once.
		if (!Audioplayer_1595084545_b767409ce2_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audioplayer_1595084545_b767409ce2_track_types,
					R.array.Audioplayer_1595084545_b767409ce2_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? PLAYLIST_MAX_AGE_MILLIS : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audioplayer_1595084545_b767409ce2/playlist_7";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Audioplayer_1595084545_b767409ce2_track_files,
						R.array.Audioplayer_1595084545_b767409ce2_track_titles,
						R.array.Audioplayer_1595084545_b767409ce2_track_descriptions,
						R.array.Audioplayer_1595084545_b767409ce2_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistAdapter();
			}
		} else {
			// While a load is running, expandability is worked out only for a new creation, since
			// a restored bundle already holds it.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audioplayer_1595084545_b767409ce2_track_types,
						R.array.Audioplayer_1595084545_b767409ce2_track_files);
			}
			if (Audioplayer_1595084545_b767409ce2_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyThemeColors derive the control color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// The running info task is cancelled and the service reference dropped so neither outlives
		// the activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		blinker.stop();
		super.onDestroy();
	}

	/**
	 * Handles the selection of an options menu item.
	 * @param item The item to handle
	 * @return true if handled
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled;
		int id = item.getItemId();
		switch (id) {
			case R.id.goto_current_track:
				// This item always shows the "no current track" toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				isHandled = true;
				break;
			case R.id.share:
				String shareText = "";
				// Share prefers the service's loaded track text, skipping "no track", and adds the
				// URI for remote items; otherwise it uses the playlist's current item, then the
				// app name.
				if (audioService != null && audioService.isTrackLoaded()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppNameHelper.getAppName(this, themeColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				isHandled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding so the list can return to it when
				// the new playlist arrives.
				saveListState();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				isHandled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					String action = audioService.getStopAction();
					Intent i = new Intent(action, null, this, audioService.getClass());
					startService(i);
				}
				isHandled = true;
				break;
			// Shuffle items return false, so the superclass also sees the selection.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				isHandled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				isHandled = false;
				break;
			// Repeat items count as handled only when a playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					isHandled = true;
				} else {
					isHandled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					isHandled = true;
				} else {
					isHandled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					isHandled = true;
				} else {
					isHandled = false;
				}
				break;
			default:
				isHandled = false;
		}

		return isHandled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Scroll position and playlist state are saved whenever the activity leaves the
		// foreground.
		saveListState();
		retainingForConfigChange = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// After a restart an expandable playlist is refreshed by its manager status: EXPANDED
		// re-expands, SAVED reloads with the max age.
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audioplayer_1595084545_b767409ce2_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(PLAYLIST_MAX_AGE_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending item goes into the bundle so a recreated activity resumes the fetch.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
		}

		outState.putString(STATE_LAST_BAD7_HTML, lastFetchedHtml);

		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				// The live scroll offset is taken from the dialog view at save time.
				trackInfoScrollY = sv.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}

		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressPending);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type is read from preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested stops a second bind while the first is still connecting; onStop clears
		// both flags.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent serviceIntent = new Intent("com.mivorio.dev622020.app1016058.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev622020.app1016058.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered on LocalBroadcastManager, so only broadcasts from inside this
		// app reach them; onStop unregisters each one and sets it to null.
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev622020.app1016058.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev622020.app1016058.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev622020.app1016058.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev622020.app1016058.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev622020.app1016058.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev622020.app1016058.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev622020.app1016058.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev622020.app1016058.Audioplayer_1595084545_b767409ce2.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595084545_b767409ce2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595084545_b767409ce2.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595084545_b767409ce2.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev622020.app1016058.Audioplayer_1595084545_b767409ce2.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		// The UI is refreshed at once; if the service is not bound yet it shows the idle state
		// until onServiceConnected runs.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving it.
		if (playlistExpandable && !Audioplayer_1595084545_b767409ce2_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (warmupTask != null) {
			warmupTask.cancel(true);
			warmupTask = null;
		}
		// Unbinding also covers a bind that was requested but not yet connected.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so later lookups find the current ones.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * -1 means no primary color; the controls then keep their current background.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout llayout = (LinearLayout) findViewById(R.id.music_controls);
			if (llayout != null) {
				llayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accentColor);
	}

	/**
	 * Applies colors to the player controls.
	 * @param color The control color, or -1 to derive it from the toolbar theme
	 */
	private void applyThemeColors(int color) {
		// With -1 the control color is the toolbar theme's primary text color; if the theme
		// attribute does not resolve, controlColor keeps its current value.
		if (color == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				controlColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			controlColor = color;
		}

		// The shuffle and repeat indicators use a color derived from the toolbar theme
		accentColor = controlColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), controlColor);
		}
		ImageView control;

		control = (ImageView) findViewById(R.id.play);
		if (control != null) {
			// SRC_IN tints the icon's opaque pixels with the color, keeping its shape.
			control.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		control = (ImageView) findViewById(R.id.pause);
		if (control != null) {
			control.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text;

		text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(controlColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(controlColor);
		}

		control = (ImageView) findViewById(R.id.prev);
		if (control != null) {
			control.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		control = (ImageView) findViewById(R.id.next);
		if (control != null) {
			control.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		control = (ImageView) findViewById(R.id.indicator_shuffle);
		if (control != null) {
			control.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		control = (ImageView) findViewById(R.id.indicator_repeat);
		if (control != null) {
			control.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(controlColor);
		}
	}

	/**
	 * Asks the user to allow writing system settings before setting a sound.
	 * @param ringtoneType The type of sound (1 = ringtone; 2 = notification sound; 3 = alarm sound)
	 * @param sequence The position of the track in the playlist
	 */
	private void requestWriteSettingsForAction(final int ringtoneType, final int sequence) {
		// The pending fields are set first so onActivityResult can resume with this type and
		// position.
		this.pendingPermissionType = ringtoneType;
		this.pendingPermissionIndex = sequence;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Opens the system screen that grants write-settings access for this
							// package; the result comes back to onActivityResult with
							// REQUEST_PERMISSION_WRITE_SETTINGS.
							Intent i = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							i.setData(Uri.parse("package:com.mivorio.dev622020.app1016058"));
							startActivityForResult(i, REQUEST_PERMISSION_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingPermissionIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionType = -1;
					pendingPermissionIndex = -1;
				}
			});
	}

	// Preference keys used to save the state of repeat and shuffle.
	protected static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	protected static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

	/**
	 * Saves the list index.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";

	/**
	 * Saves the playlist's playback state.
	 */
	private static final String PREF_PLAYER_STATE = "playerState";

	/**
	 * Saves the current track number.
	 */
	private static final String PREF_CURRENT_TRACK = "currentTrack";

	/**
	 * Updates the shuffle indicator for the given mode.
	 * @param mode The shuffle mode
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		// SEQUENTIAL uses the dimmer accent color and SHUFFLE the full control color, so the
		// active state stands out.
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int tint;
			switch (mode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tint = accentColor;
					break;
				case SHUFFLE:
					tint = controlColor;
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Updates the repeat indicator for the given mode.
	 * @param mode The repeat mode
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		// OFF uses the accent color; ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS ends with
		// the control color.
		ImageView imageButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			int tint;
			switch (mode) {
				case OFF:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tint = accentColor;
					break;
				case ONE_TRACK:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tint = controlColor;
					break;
				case ALL_TRACKS:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					tint = controlColor;
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Uses the shared static lookup with the "material" key.
		return parentLookup.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1595084545_b767409ce2_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Name of the preferences file used to save repeat mode etc.
	 */
	protected static final String PREF_AUDIO_ACTIVITY = "com.mivorio.dev622020.app1016058.AudioActivity";

	/**
	 * Keys for the saved-instance bundle, written in onSaveInstanceState and read in onCreate.
	 */
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";

	private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";

	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";

	private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

	protected static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";

	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

	private static final String STATE_STATUS_TEXT = "StatusText";

	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";

	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";

	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

	private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";

	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";

	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";

	/**
	 * Request code for the write settings screen.
	 */
	private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

	/**
	 * Maximum age of a saved playlist: one day.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

	/**
	 * The player type read from the podcast preferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Controls whether the user may set a track as a ringtone.
	 */
	private boolean ringtoneAllowed = true;

	/**
	 * Controls whether the user may set a track as a notification sound.
	 */
	private boolean notificationAllowed = true;

	/**
	 * Controls whether the user may set a track as an alarm sound.
	 */
	private boolean alarmAllowed = true;

	/**
	 * Controls whether the user may share a track.
	 */
	private boolean shareAllowed = true;

	/**
	 * -1 until onCreate resolves it through AppNameHelper.
	 */
	int themeColor = -1;

	/**
	 * Returns "audio_event".
	 */
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}
}
