package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

//Menyimpan status antrian.
//Memuat, memperluas, dan menyimpan antrian dalam background.
public class Audio172361_PlaylistManager extends IntentService {

	/**
	 * IntentService runs onHandleIntent calls one at a time on a single worker thread; the name
	 * passed to super only labels that thread.
	 */
	public Audio172361_PlaylistManager() {
		super(Audio172361_PlaylistManager.class.getSimpleName());
	}

	//-----
	//Variabel final.
	//-----
	//Nama Preference antrian.
	private static final String PLAYLIST_MANAGER_PREFERENCE = 
			"com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172361.PlaylistManager";

	//Tag Preference antrian.
	private static final String PLAYLIST_MANAGER_PREFERENCE_STATUS_TAG = "STATUS";

	//-----
	//Aksi objek intent.
	//-----
	//Muat antrian.
	private static final String PLAYLIST_MANAGER_ACTION_LOAD = 
			"com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172361.PlaylistManager.action.LOAD";

	//Perluas antrian.
	private static final String PLAYLIST_MANAGER_ACTION_EXPAND = 
			"com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172361.PlaylistManager.action.EXPAND";

	//Simpan antrian.
	private static final String PLAYLIST_MANAGER_ACTION_SAVE = 
			"com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172361.PlaylistManager.action.SAVE";

	//Batal memuat/memperluas antrian.
	private static final String PLAYLIST_MANAGER_ACTION_CANCEL = 
			"com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172361.PlaylistManager.action.CANCEL";

	//-----
	//Extra objek intent.
	//-----
	//ID antrian.
	public static final String PLAYLIST_MANAGER_EXTRAS_PLAYLIST_ID = 
			"com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.PLAYLIST_ID";

	//Nama file.
	public static final String PLAYLIST_MANAGER_EXTRAS_FILENAME = 
			"com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILENAME";

	//Umur maksimum antrian tersimpan dalam milidetik (tidak diperiksa jika tidak positif).
	static final String PLAYLIST_MANAGER_EXTRAS_MAX_AGE_MSecs = 
			"com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.MAX_AGE_MILLISECS";

	//ID sumber daya untuk koleksi-koleksi unsur.
	public static final String PLAYLIST_MANAGER_EXTRAS_FILES_RES_ID =
			"com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Like the files id, read with getIntExtra defaulting to 0; a missing id reaches
	 * getStringArray as 0.
	 */
	public static final String PLAYLIST_MANAGER_EXTRAS_TITLES_RES_ID =
			"com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.TITLES_RES_ID";

	public static final String PLAYLIST_MANAGER_EXTRAS_DESCRIPTIONS_RES_ID = 
			"com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String PLAYLIST_MANAGER_EXTRAS_TRACK_TYPES_RES_ID =
			"com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	//File antrian disimpan setelah diperluas?
	public static final String PLAYLIST_MANAGER_EXTRAS_SAVE_AFTER_EXPANDING =
			"com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	//Status.
	private static final String PLAYLIST_MANAGER_EXTRAS_STATUS = 
			"com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.STATUS";

	//-----
	//Objek siar antar proses.
	//-----
	//Antrian dimuat.
	public static final String PLAYLIST_LOADED_INTENT = 
			"com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172361.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Sent when loading ends without a playlist; the status extra tells apart STALE, NOT_FOUND and
	 * ERROR_LOADING.
	 */
	public static final String PLAYLIST_NOT_LOADED_INTENT = 
			"com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	//Antrian diperluas.
	public static final String PLAYLIST_EXPANDED_INTENT = 
			"com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172361.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	//Antrian disimpan.
	public static final String PLAYLIST_SAVED_INTENT = 
			"com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172361.PlaylistManager.broadcast.PLAYLIST_SAVED";

	//Error.
	public static final String PLAYLIST_ERROR_INTENT = 
			"com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172361.PlaylistManager.broadcast.ERROR";

	//-----
	//Objek.
	//-----

	//Antrian.
	private static Playlist currentPlaylist;

	//Penyimpan antrian.
	private volatile Playlist.PlaylistStorage playlistStorage;

	//Perluas koleksi dan tambahkan hasil ke Playlist.
	private volatile Playlist.PlaylistBuilder playlistExpander;

	//Status terakhir.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	//-----
	//Variabel argumen.
	//-----
	//Batal pemuatan/perluasan/penyimpanan.
	private volatile boolean cancelled;

	//-----
	//Metode-metode akses.
	//-----
	//Dapatkan antrian logis sekarang.
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	//Dapatkan status antrian.
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		//Status tidak diketahui.
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		//Dapatkan tempat menyimpan preferensi.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCE, Context.MODE_PRIVATE);

		//Tempat menyimpan preferensi tersedia?
		if (prefs != null) {
			//Status tersimpan?
			if ( prefs.contains(PLAYLIST_MANAGER_PREFERENCE_STATUS_TAG) ) {
				// The default is not used here, since contains() was checked just before.
				String savedStatus = prefs.getString(PLAYLIST_MANAGER_PREFERENCE_STATUS_TAG, 
						PlaylistStatus.UNKNOWN.name());

				// valueOf throws IllegalArgumentException if the stored text is not a
				// PlaylistStatus name, so renaming an enum constant breaks reading status saved
				// under the old name.
				playlistStatus = PlaylistStatus.valueOf(savedStatus);
			}
		}

		return playlistStatus;
	}

	//-----
	//Metode-metode modifikasi.
	//-----
	//Ubah antrian logis sekarang.
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	//-----
	//Metode-metode helper publik.
	//-----
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Status comes from shared preferences, not from the service field, so it can be checked
		// from any context while the service runs elsewhere.
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {  
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {  
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	//-----
	//Metode-metode helper privat.
	//-----
	//Muat antrian.
	private Playlist loadPlaylist(String playlistFilename, long maxMSecsAge) {
		// Stays null unless the file opens, is not cancelled, has not failed and is fresh; callers
		// take null to mean not loaded.
		Playlist playlist = null;

		playlistStorage = new Playlist.PlaylistStorage();

		//Penyimpan antrian buat?
		if (playlistStorage != null) {
			// A failure from open() or read() leaves playlist null and sets a status the caller
			// passes on in the not-loaded broadcast.
			try {
				//Waktu sistem selama beberapa milidetik.
				long curSysTime = System.currentTimeMillis();

				//Buka file.
				playlistStorage.open(this, playlistFilename);

				//Tidak dibatalkan dan tidak terjadi kegagalan fatal di playlistStorage?
				if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
					//Hitung beda waktu sistem sekarang dengan waktu tersimpan.
					long diff = curSysTime - playlistStorage.timestamp;

					//Umur maksimum diberi dan antrian terlalu tua?
					if ( (maxMSecsAge > 0) && ( (diff < 0) || (diff > maxMSecsAge) ) ) {
						//Antrian stale.
						setStatus(PlaylistStatus.STALE);
					}
					else {
						//Muat antrian.
						playlist = playlistStorage.readPlaylist(this);
						// FRESH is set only after read() returns; if read throws, the IOException
						// handler sets ERROR_LOADING instead.
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistStorage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so this handler must stay before the
				// general one.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// For a cancelled storage no status is set here, so status stays LOADING and the caller's
		// cancel checks decide what is broadcast.
		return playlist;
	}

	//Simpan antrian.
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		//Argumen-argumen valid?
		if ( (playlist == null) || (playlistFilename == null) || (playlistFilename.equals("")) ) {
			// A null or empty filename or playlist gives an error broadcast carrying status
			// ERROR_SAVING and no save attempt.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
		//Argumen-argumen valid.
		else {
			setStatus(PlaylistStatus.SAVING);
			playlistStorage = new Playlist.PlaylistStorage(playlist);

			//Penyimpan antrian buat?
			if (playlistStorage != null) {
				try {
					//Tulis file.
					playlistStorage.save(this, playlistFilename);
					// SAVED is set before the broadcast so receivers reading the shared status
					// already see it.
					setStatus(PlaylistStatus.SAVED);

					//Siarkan antrian selesai disimpan.
					Intent playlistSavedIntent = new Intent();
					playlistSavedIntent.setAction(PLAYLIST_SAVED_INTENT);
					playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedIntent.putExtra(PLAYLIST_MANAGER_EXTRAS_FILENAME,
							playlistFilename); 
					sendBroadcast(playlistSavedIntent);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFilename, null);
				}
			}
		}
	}

	//Ubah status.
	private void setStatus(PlaylistStatus status) {
		//Ubah status dalam objek.
		this.status = status;

		//Dapatkan tempat menyimpan preferensi.
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCE, Context.MODE_PRIVATE);

		//Tempat menyimpan preferensi tersedia?
		if (prefs != null) {
			//Ganti nilai status dengan yang diberi.
			SharedPreferences.Editor editor = prefs.edit();

			//Editor tersedia?
			if (editor != null) {
				editor.putString(PLAYLIST_MANAGER_PREFERENCE_STATUS_TAG, status.name());
				// commit() writes synchronously so another component reading status right after
				// sees the new value; apply() would not guarantee that.
				editor.commit();
			}
		}
	}

	//Siarkan error.
	private void broadcastError(String playlistFilename, String playlistId) {
		//Buat error siar.
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_ERROR_INTENT);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		//Sertakan status sebagai alasan error.
		intent.putExtra(PLAYLIST_MANAGER_EXTRAS_STATUS, status.name());

		//Sertakan nama file antrian.
		if (playlistFilename != null) {
			intent.putExtra(PLAYLIST_MANAGER_EXTRAS_FILENAME, playlistFilename);
		}

		//Sertakan id antrian.
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_MANAGER_EXTRAS_PLAYLIST_ID, playlistId);
		}

		//Siar kata-kata.
		sendBroadcast(intent);
	}

	@Override
	public void onCreate() { super.onCreate(); }

	@Override
	public void onDestroy() {
		// A running save is not cancelled on destroy, so a file write in progress is left to
		// finish.
		if (status != PlaylistStatus.SAVING) {
			//Stop penyimpan antrian (jika sedang berjalan).
			if (playlistStorage != null) {
				if ( playlistStorage.isPending() || playlistStorage.isRunning() ) {
					playlistStorage.state = Playlist.PlaylistStorage.StoreState.CANCELLED;
				}
			}
		}

		//Stop perluas antrian.
		if (playlistExpander != null) {
			if ( playlistExpander.isPending() || playlistExpander.isRunning() ) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		//Intent tersedia?
		if (intent != null) {
			//Dapatkan aksi yang diberi.
			String action = intent.getAction();

			//Muat antrian.
			if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String playlistFilename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRAS_FILENAME);
				// Default maximum age is 86400000 ms = 24 × 60 × 60 × 1000, one day; zero or a
				// negative value turns off the age check.
				long maxMSecsAge = intent.getLongExtra(PLAYLIST_MANAGER_EXTRAS_MAX_AGE_MSecs,
						86400000L);

				//File antrian valid?
				if ( (playlistFilename != null) && (!playlistFilename.equals("")) ) {
					//Coba muat antrian tersimpan.
					Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxMSecsAge);

					//Tidak dibatalkan?
					if ( (!cancelled) &&
						 //Penyimpan antrian tidak dibatalkan?
						 ( (playlistStorage == null) ||
						   (!playlistStorage.isCancelled()) ) &&
						 //Perluas antrian tidak dibatalkan?
						 ( (playlistExpander == null) ||
							!playlistExpander.isCancelled() ) ) {
						//Antrian berhasil dimuat?
						if (loadedPlaylist != null) {
							//Antrian tersedia?
							if (loadedPlaylist != null) {
								//Buat antrian dimuat siar.
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction(PLAYLIST_LOADED_INTENT);
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// The loaded playlist becomes current before the broadcast, so
								// receivers can read it through getCurrentPlaylist.
								currentPlaylist = loadedPlaylist;

								//Sertakan nama file antrian.
								playlistLoadedIntent.putExtra(PLAYLIST_MANAGER_EXTRAS_FILENAME,
										playlistFilename); 

								//Siar kata-kata.
								sendBroadcast(playlistLoadedIntent);
							}
						}
						else {
							//Buat kegagalan antrian dimuat siar.
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction(PLAYLIST_NOT_LOADED_INTENT);
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							//Sertakan status sebagai alasan gagal.
							playlistNotLoadedIntent.putExtra(
									PLAYLIST_MANAGER_EXTRAS_STATUS, 
									status.name());

							//Sertakan nama file.
							playlistNotLoadedIntent.putExtra(PLAYLIST_MANAGER_EXTRAS_FILENAME,
									playlistFilename); 

							//Siar kata-kata.
							sendBroadcast(playlistNotLoadedIntent);
						}
					}
					else {
						//Ubah status menjadi dibatalkan.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// A cancel during loading discards any playlist read and reports it only
						// as an error broadcast.
						broadcastError(playlistFilename, null);
					}
				}
				else {
					//Ubah status menjadi error.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			}
			//Perluas antrian.
			else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
				// EXPANDING is written first, so isExpanding is true for other components through
				// the whole expansion.
				setStatus(PlaylistStatus.EXPANDING);

				//Antrian sekarang saat perluasan dimulai.
				Playlist sourcePlaylist = currentPlaylist;

				//Antrian sekarang tersedia?
				if (sourcePlaylist != null) {
					//Dapatkan koleksi unsur.
					String playlistId = sourcePlaylist.id;
					int playlistItemsId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRAS_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRAS_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRAS_DESCRIPTIONS_RES_ID,
							0);
					int trackTypesId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRAS_TRACK_TYPES_RES_ID, 
							0);

					//File antrian simpan yang valid?.
					String playlistFilename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRAS_FILENAME);
					// A null filename passes this test, so savePlaylist does the null check and
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(playlistFilename)) &&
							intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRAS_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;

					//Dibatalkan?
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// A cancel before starting ends the request here, skipping the later checks.
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					//Antrian sekarang valid?
					else if (sourcePlaylist != null) {
						Resources resources = getResources();

						//Sumber daya tersedia?
						if (resources != null) {
							// The new playlist keeps the source id and name and copies description,
							// genre, author and artwork below, so only the items change.
							playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, 
									sourcePlaylist.name);

							//Penambah antrian buat?
							if (playlistExpander != null) {
								//Muat koleksi unsur antrian.
								String[] playlistItems = resources.getStringArray(playlistItemsId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);

								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.genre = sourcePlaylist.genre;
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.artwork = sourcePlaylist.artwork;

								//Perluas koleksi unsur menjadi antrian baru.
								// A cancel signalled from onStartCommand is checked only after
								// build(), not between the steps above.
								expandedPlaylist = playlistExpander.addTracks(playlistItems, titles, descriptions,
												trackTypes).build();
							}
						}
					}

					if ( (playlistExpander != null) && (playlistExpander.isCancelled()) ) {
						//Dibatalkan setelah playlistExpander dijalankan?
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						//Buat antrian diperluas siar.
						if (expandedPlaylist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(PLAYLIST_EXPANDED_INTENT);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							//Antrian diperluas menjadi antrian sekarang.
							currentPlaylist = expandedPlaylist;

							//Sertakan id antrian diperluas.
							playlistExpandedIntent.putExtra(PLAYLIST_MANAGER_EXTRAS_PLAYLIST_ID,
									expandedPlaylist.id);

							//Siar kata-kata.
							sendBroadcast(playlistExpandedIntent);
						}

						//Simpan antrian.
						if (saveAfterExpanding) {
							// The expanded broadcast is sent before saving, so receivers may get
							// it while the save is still running or has failed.
							savePlaylist(expandedPlaylist, playlistFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					//Tidak ada antrian untuk diperluas.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			//Simpan antrian.
			else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String playlistFilename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRAS_FILENAME);
				// SAVING was set just before, so a null current playlist shows SAVING briefly
				// before ERROR_SAVING.
				savePlaylist(currentPlaylist, playlistFilename);
			}
			//Batal ditangani di onStartCommand.
			else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
			}
		}
	} //protected void onHandleIntent(Intent intent)

	/**
	 * onStartCommand runs on the main thread, so a cancel takes effect at once instead of waiting
	 * behind queued work on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//Intent tersedia?
		if (intent != null) {
			//Aksi batal pemuatan/perluasan/penyimpanan antrian?
			if ( PLAYLIST_MANAGER_ACTION_CANCEL.equals( intent.getAction() ) ) {
				cancelled = true;

				//Stop penyimpan antrian (jika sedang berjalan).
				if (playlistStorage != null) {
					playlistStorage.state = Playlist.PlaylistStorage.StoreState.CANCELLED;
				}

				//Stop perluas (jika sedang berjalan).
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// stopSelf leads to onDestroy, which stops the expander again and the storage
				// unless status is SAVING.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
