/*
 * Background IntentService that loads a playlist file, expands the current playlist from
 * string-array resources, or saves it, one intent at a time on its worker thread. Each step stores
 * a PlaylistStatus both in a field and in private SharedPreferences, so other components can poll
 * it through readStatus and its helpers; results go out as local broadcasts. A loaded or expanded
 * playlist is kept in a static field shared across the process. CANCEL is handled in
 * onStartCommand on the main thread, so it can mark the running loader or expander while
 * onHandleIntent is busy.
 */
package com.brameto.laguyovieandnunooffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio598419_PlaylistManager extends IntentService {

	/**
	 * Written on the main thread and read on the worker thread. It is never reset, so it stays
	 * true for the rest of this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Last status set; broadcastError and the not-loaded broadcast report its name.
	 */
	private volatile PlaylistStatus status;

	/**
	 * Reader or writer for the current file job; CANCEL and onDestroy mark it CANCELLED.
	 */
	private volatile Playlist.PlaylistFile fileLoader;

	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcaster;

	/**
	 * Process-wide playlist, replaced after a successful load or expansion; SAVE writes whatever
	 * it holds.
	 */
	private static Playlist currentPlaylist;

	public Audio598419_PlaylistManager() {
		super("Audio598419_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	public static String getActionPrefix() {
		return "com.brameto.laguyovieandnunooffline.Audio598419.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio598419_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return Audio598419_PlaylistManager.currentPlaylist;
	}

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, so any readable file is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
				context, Audio598419_PlaylistManager.class);
		intent.putExtra("com.brameto.laguyovieandnunooffline.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.brameto.laguyovieandnunooffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		SharedPreferences preferences = context.getSharedPreferences(
				"com.brameto.laguyovieandnunooffline.Audio598419.PlaylistManager",
				MODE_PRIVATE);
		// A missing key gives UNKNOWN; valueOf throws IllegalArgumentException if the stored
		// string names no constant.
		return preferences == null
				|| !preferences.contains("STATUS") ? PlaylistStatus.UNKNOWN
				: PlaylistStatus.valueOf(preferences.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name()));
	}

	/**
	 * EXPANDING counts as both loading and saving, so isLoading and isSaving can be true together.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, the writer is left alone, so destroying the service does not
		// mark a save in progress as cancelled.
		if (this.status != PlaylistStatus.SAVING
				&& this.fileLoader != null
				&& (this.fileLoader.state == Playlist.PlaylistFile.FileState.LOADING || this.fileLoader.state == Playlist.PlaylistFile.FileState.SAVING)) {
			this.fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (this.expander != null
				&& (this.expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || this.expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				playlist = null;
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(
						"com.brameto.laguyovieandnunooffline.PlaylistManager.extra.FILENAME");
				// A missing max age defaults to one day.
				long playlistMaxAge = intent
						.getLongExtra(
								"com.brameto.laguyovieandnunooffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
								DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					playlist = this.loadPlaylist(filename, playlistMaxAge);
					// Success needs neither the service nor the loader nor the expander cancelled;
					// the expander can be one left from an earlier EXPAND on this instance.
					if (!this.cancelled
							&& (this.fileLoader == null || !this.fileLoader
									.isCancelled())
							&& (this.expander == null || !this.expander.isCancelled())) {
						if (playlist != null) {
							intent = new Intent();
							intent.setAction(getActionPrefix()
									+ "broadcast.PLAYLIST_LOADED");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio598419_PlaylistManager
									.setCurrentPlaylist(playlist);
							intent.putExtra(
									"com.brameto.laguyovieandnunooffline.PlaylistManager.extra.FILENAME",
									filename);
							intent.putExtra(
									"com.brameto.laguyovieandnunooffline.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							this.broadcaster.sendBroadcast(intent);
						} else {
							// Carries whatever status loadPlaylist left, such as STALE or
							// NOT_FOUND, or LOADING when the loader failed without throwing.
							intent = new Intent();
							intent.setAction(getActionPrefix()
									+ "broadcast.PLAYLIST_NOT_LOADED");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra(
									"com.brameto.laguyovieandnunooffline.PlaylistManager.extra.STATUS",
									this.status.name());
							intent.putExtra(
									"com.brameto.laguyovieandnunooffline.PlaylistManager.extra.FILENAME",
									filename);
							this.broadcaster.sendBroadcast(intent);
						}
					} else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}

				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				playlist = null;
				this.setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfter = false;
				Intent broadcastIntent = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionResId = 0;
				int trackTypesResId = 0;
				Playlist oldPlaylist = Audio598419_PlaylistManager
						.getCurrentPlaylist();
				// The id is taken first so that later error broadcasts can name the playlist.
				String playlistId = oldPlaylist == null ? null
						: oldPlaylist.id;
				if (oldPlaylist != null) {
					filesResId = intent.getIntExtra(
							"com.brameto.laguyovieandnunooffline.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra(
							"com.brameto.laguyovieandnunooffline.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionResId = intent.getIntExtra(
							"com.brameto.laguyovieandnunooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra(
							"com.brameto.laguyovieandnunooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(
							"com.brameto.laguyovieandnunooffline.PlaylistManager.extra.FILENAME");
					// saveAfter is read unless FILENAME is the empty string; with a null filename,
					// savePlaylist later reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfter = intent.getBooleanExtra(
								"com.brameto.laguyovieandnunooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);
					}
					// A CANCEL received before expansion starts reports CANCELLED_EXPANDING
					// without building an expander.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, oldPlaylist.id);
					} else if (oldPlaylist != null) {
						Resources res = this.getResources();
						if (res != null) {
							this.expander = new Playlist.PlaylistExpander(
									oldPlaylist.id, oldPlaylist.title);
							if (this.expander != null) {
								// All four resource-id extras must name string arrays; a missing
								// extra gives id 0, and getStringArray then throws.
								String[] files = res
										.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);
								// Metadata that the expander constructor does not take is copied
								// from the old playlist.
								this.expander.description = oldPlaylist.description;
								this.expander.sourceUrl = oldPlaylist.sourceUrl;
								this.expander.artworkUrl = oldPlaylist.artworkUrl;
								this.expander.updatedAt = oldPlaylist.updatedAt;
								playlist = this.expander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else if (playlist != null) {
						// Order: status, AudioService notified, static playlist replaced,
						// broadcast, then the optional save, which moves the status on to SAVING
						// and then SAVED or ERROR_SAVING.
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix()
								+ "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio598419_PlaylistManager.setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(
								"com.brameto.laguyovieandnunooffline.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						this.broadcaster.sendBroadcast(broadcastIntent);
						if (saveAfter) {
							this.savePlaylist(playlist, intent
									.getStringExtra(
											"com.brameto.laguyovieandnunooffline.PlaylistManager.extra.FILENAME"));
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever static playlist is current; a null playlist or filename gives
				// ERROR_SAVING.
				this.savePlaylist(Audio598419_PlaylistManager.currentPlaylist,
						intent.getStringExtra(
								"com.brameto.laguyovieandnunooffline.PlaylistManager.extra.FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// do nothing
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Runs on the main thread before the intent is queued, so the flags reach a job
			// already running in onHandleIntent.
			if ((getActionPrefix() + "action.CANCEL").equals(intent
					.getAction())) {
				this.cancelled = true;
				if (this.fileLoader != null) {
					this.fileLoader.state = Playlist.PlaylistFile
							.FileState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		this.fileLoader = new Playlist.PlaylistFile();
		if (this.fileLoader != null) {
			try {
				// now is read before loading, so the age runs from the file's timestamp to the
				// start of the load.
				long now = System.currentTimeMillis();
				this.fileLoader.load(this, filename);
				long age = now - this.fileLoader.timestamp;
				// A cancelled or FAILED loader returns null without a new status.
				if (!(this.fileLoader.isCancelled() || this.fileLoader.state == Playlist.PlaylistFile.FileState.FAILED)) {
					// A positive maxAge turns the check on, and a negative age (timestamp ahead of
					// now) also counts as stale. E.g. maxAge one day, file written 25 h ago: STALE
					// and null. With maxAge 0, any age is accepted.
					if ((maxAge > 0)
							&& (age < 0 || age > maxAge)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						result = new Playlist(this.fileLoader, this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException fnfe) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		} else {
			this.setStatus(PlaylistStatus.SAVING);
			// Replaces fileLoader, so a CANCEL during the save reaches this writer.
			this.fileLoader = new Playlist.PlaylistFile(playlist);
			if (this.fileLoader == null) {
				return;
			}
			try {
				this.fileLoader.state = Playlist.PlaylistFile.FileState.SAVING;
				DataOutputStream out = null;
				try {
					out = new DataOutputStream(new BufferedOutputStream(
							openFileOutput(filename, MODE_PRIVATE)));
					this.fileLoader.write(out);
					this.fileLoader.state = Playlist.PlaylistFile.FileState.DONE;
				} catch (IOException e) {
					this.fileLoader.state = Playlist.PlaylistFile.FileState.FAILED;
					throw e;
				} finally {
					// Flush and close run even after a failure; close runs even if flush throws,
					// and either exception reaches the outer catch.
					if (out != null) {
						try {
							out.flush();
						} finally {
							out.close();
						}
					}
				}
				this.setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(getActionPrefix()
						+ "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.brameto.laguyovieandnunooffline.PlaylistManager.extra.FILENAME", filename);
				this.broadcaster.sendBroadcast(intent);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so a readStatus right after this call sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = this.getSharedPreferences(
				"com.brameto.laguyovieandnunooffline.Audio598419.PlaylistManager",
				MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS",
						status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status name is always included; file name and playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brameto.laguyovieandnunooffline.PlaylistManager.extra.STATUS", this.status.name());
		if (fileName != null) {
			intent.putExtra("com.brameto.laguyovieandnunooffline.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.brameto.laguyovieandnunooffline.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		this.broadcaster.sendBroadcast(intent);
	}
}
