/*
 * Shows the track list of the current book and acts on a chosen track in one of four ways, picked
 * from the book's type: audio books play in place, video books open a video screen, pay-picture
 * books download and open a reader, and other books open the track as a URL. All player and
 * download events go through one Handler. startDownload calls the downloader's check, MSG_READY
 * reaches handleDownloadStart, which either loads the result right away or starts fetching, and
 * MSG_FINISHED reaches onDownloadFinished. When a track ends, advanceTrack picks the next index
 * and asks for MSG_NEXT_TRACK, which plays it. A background ProgressTicker posts a tick every 100
 * ms to refresh the time text and the position indicator.
 */
package com.elnelor.goodbaby;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elnelor.common.CGPoint;
import com.elnelor.common.DebugCls;
import com.elnelor.common.FileCls;
import com.elnelor.common.HttpUpdate;
import com.elnelor.common.StrCls;
import com.elnelor.common.anAudio;
import com.elnelor.common.anUtils;
import com.elnelor.data.BaseDB;
import com.elnelor.data.GlobalCache;
import com.elnelor.data.KeyData;
import com.elnelor.data.LocalDatabase;
import com.elnelor.data.SyncClient;
import com.elnelor.goodbaby.databinding.ActivityTrackBinding;
import com.elnelor.struct.TRACK_INFO;

import java.util.ArrayList;
import java.util.List;

public class TrackActivity extends fsActivity {
	ActivityTrackBinding binding;
	BookGridAdapter gridAdapter;
	TrackListAdapter trackAdapter;

	SyncClient syncClient;
	LocalDatabase localDb;
	KeyData keyData;
	DebugCls debugLog;
	anAudio audioPlayer;
	HttpUpdate downloader;
	/**
	 * Created only for audio books in initAudioPlayer, so it stays null for other books, which is
	 * why onDestroy checks it.
	 */
	ProgressTicker progressTicker;

	int trackCount;
	int currentIndex;
	/**
	 * 0 replays the current track, 1 moves to the next track and wraps from the last to the first,
	 * and 2 moves forward and stops after the last track. The value is cycled by the mode button
	 * and persisted through localDb.
	 */
	int repeatMode;
	/**
	 * Ranges over 0..3; applySpeed maps it to speeds 1, 0.9, 0.8 and 0.7.
	 */
	int speedIndex;
	int bookType;
	/**
	 * Holds one of the TYPE_ constants, chosen in onCreate, and decides what a click on a track
	 * does.
	 */
	int listMode;
	boolean hasCategoryGrid;
	boolean isPlaying;
	boolean isDownloading;
	boolean paused;
	boolean stopRequested;
	/**
	 * When set, handleDownloadStart returns at once without loading or fetching anything.
	 */
	boolean cancelled;

	String lastUrl;
	String downloadName;
	/**
	 * The path last handed to the player by loadTrack. playCurrentTrack resumes from playPosition
	 * only when the requested path equals this one.
	 */
	String loadedTrackName;
	String pendingAction;

	float touchDownX;
	/**
	 * Position in the player's units; updateTimeDisplay divides these values by 1000 to get
	 * seconds.
	 */
	float playPosition;

	ImageView playIndicator;
	/**
	 * Filled by localDb in onCreate. The list adapter holds the same TRACK_INFO objects, so flag
	 * changes made here show up when its rows are rebound.
	 */
	List<TRACK_INFO> trackList = new ArrayList<TRACK_INFO>();

	/**
	 * Has no initializer, so it is 0.
	 */
	static int TYPE_WAVE;
	static int TYPE_VIDEO = 1;
	static int TYPE_PAY_PIC = 2;
	static int TYPE_URL_BOOK = 3;

	/**
	 * Codes this class posts to its own handler. MSG_DOWNLOAD_PROGRESS and HttpUpdate.MSG_PERCENT
	 * both lead to updateDownloadProgress.
	 */
	static int MSG_NEXT_TRACK = 1;
	static int MSG_PROGRESS_TICK = 2;
	static int MSG_DOWNLOAD_PROGRESS = 3;

	static int RETRY_DELAY_MS = 300;
	/**
	 * Counts progress ticks that arrive while playing with a duration of 0; updateTimeDisplay then
	 * shows this count in place of the time.
	 */
	int zeroDurationTicks = 0;


	View.OnClickListener backClickListener = new View.OnClickListener(){
		public void onClick(View v) {
			try {
				// audioPlayer exists only for audio books, so it is checked before stopping
				// playback and leaving.
				if (audioPlayer != null) {
					audioPlayer.stop();
				}
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	View.OnClickListener showListClickListener = new View.OnClickListener(){
		public void onClick(View v) {
			try {
				// setListVisible(true) shows the grid, so passing the opposite of the grid's
				// current visibility swaps the grid and the list.
				setListVisible(!isViewVisible(binding.trackGrid));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	View.OnClickListener playClickListener = new View.OnClickListener(){
		public void onClick(View v) {
			if (isPlaying) {
				// Saving the position before stopping lets the next play resume here, because
				// playCurrentTrack resumes only when playPosition is non-zero and the track is
				// already loaded.
				playPosition = audioPlayer.getCurrentPosition();
				audioPlayer.stop();
				setPlaying(false);
				return;
			}
			trackAdapter.setSelectedPosition(currentIndex);
			playCurrentTrack();
			setPlaying(true);
		}
	};
	
	View.OnClickListener speedClickListener = new View.OnClickListener(){
		public void onClick(View v) {
			try {
				// The speed cannot change while a download is running.
				if (isDownloading) {
					return;
				}
				// Cycles 0, 1, 2, 3 and back to 0.
				speedIndex = (speedIndex + 1) % 4;
				applySpeed();
				localDb.saveSpeedIndex(speedIndex);
				// If the track is playing, it is restarted from its current position so the new
				// playbackSpeed set by applySpeed takes effect.
				if (isPlaying) {
					playPosition = audioPlayer.getCurrentPosition();
					audioPlayer.stop();
					audioPlayer.seekPosition = (int) playPosition;
					audioPlayer.playFileInDir(anUtils.baseDir, trackList.get(currentIndex).trackPath);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	View.OnClickListener modeClickListener = new View.OnClickListener(){
		public void onClick(View v) {
			// Cycles 0, 1, 2. The icon resource name follows the value, so repeatMode 2 gives
			// "repeatmode2".
			repeatMode = (repeatMode + 1) % 3;
			localDb.saveRepeatMode(repeatMode);
			String iconName = String.format("repeatmode%d", repeatMode);
			setBackgroundRes(R.id.btnMode, iconName);
		}
	};

	View.OnClickListener itemClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int index;

			// The row's tag is its adapter position, set in onBindViewHolder.
			index = StrCls.toInt(v.getTag().toString());
			if (isTrackLocked(index)) {
				showMessage("当前内容需要付费，购买后才能播放。");
				return;
			}
			currentIndex = index;
			trackAdapter.setSelectedPosition(currentIndex);
			// For audio, the position is reset to 0 so playCurrentTrack takes its load path
			// instead of resuming. For pay-picture books, pageNo is passed as startDownload's
			// start position.
			if (listMode == TYPE_WAVE) {
				playPosition = 0;
				audioPlayer.seekPosition = 0;
				playCurrentTrack();
				setPlaying(true);
			}
			else if (listMode == TYPE_VIDEO) {
				playLocalVideo();
			}
			else if (listMode == TYPE_PAY_PIC) {
				startDownload(trackList.get(currentIndex).itemName,
						trackList.get(currentIndex).pageNo);
			}
			else {
				openUrl(trackList.get(currentIndex).trackPath);
			}
		}//end onClick(...
	};

	/**
	 * Returns true for every event so the view keeps getting the move and up events of a gesture
	 * after its down event.
	 */
	View.OnTouchListener seekTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			int x, y;

			x = (int) event.getX();
			y = (int) event.getY();
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				onSeekTouchDown(x, y);
			}
			else if (event.getAction() == MotionEvent.ACTION_UP) {
				onSeekTouchUp(x, y);
			}
			else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				onSeekTouchMove(x, y);
			}
			return true;
		}//end onTouch(...
	};

	/**
	 * Each branch catches its own failure, so an exception from one message is printed and does
	 * not stop later messages from being handled.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				// Download flow: startDownload calls check, MSG_READY decides whether anything
				// needs fetching, and MSG_FINISHED opens or plays the result.
				if (msg.what == HttpUpdate.MSG_READY) {
					handleDownloadStart();
				}
				else if (msg.what == HttpUpdate.MSG_FINISHED) {
					onDownloadFinished();
				}
				else if (msg.what == HttpUpdate.MSG_PERCENT) {
					updateDownloadProgress();
				}
				else if (msg.what == MSG_NEXT_TRACK) {
					// With playPosition at 0, playCurrentTrack goes through the download check and
					// loads the next track from its start.
					playPosition = 0;
					playCurrentTrack();
				}
				else if (msg.what == anAudio.completeMessage) {
					// anAudio sends this code when a track finishes playing.
					advanceTrack();
				}
				else if (msg.what == MSG_PROGRESS_TICK) {
					updateTimeDisplay();
				}
				else if (msg.what == MSG_DOWNLOAD_PROGRESS) {
					updateDownloadProgress();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}//end handleMessage

	};//end handler

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		binding = DataBindingUtil.setContentView(this, R.layout.activity_track);
		binding.btnBack.setOnClickListener(backClickListener);
		binding.btnShowList.setOnClickListener(showListClickListener);
		binding.btnPlay.setOnClickListener(playClickListener);
		binding.btnSpeed.setOnClickListener(speedClickListener);
		binding.btnMode.setOnClickListener(modeClickListener);

		// Shared objects from GlobalCache. localDb also carries the current book key that most
		// methods here read again.
		syncClient = GlobalCache.syncClient;
		localDb = GlobalCache.localDatabase;
		keyData = GlobalCache.keyData;
		debugLog = GlobalCache.debug;

		playPosition = 0;
		loadedTrackName = "";
		paused = false;
		isDownloading = false;

		{
			String keyName, groupName, bookName, groupDir;
			
			// The book key leads to its group key, which gives the group title. The book name is
			// stored separately.
			keyName = localDb.getCurrentBookKey();
			groupDir = localDb.getGroupKey(keyName);
			groupName = localDb.titleOf(groupDir);
			binding.textGroup.setText(groupName);
			bookName = localDb.getBookName();
			binding.textBook.setText(bookName);

			// A book with a "url" key always gets URL mode, whatever its UI type. Any type that is
			// not audio, video or pay-picture also falls back to URL mode.
			boolean isUrlBook = localDb.hasBookKey(keyName, "url");
			bookType = localDb.getBookUiType(keyName);
			if (isUrlBook) {
				listMode = TrackActivity.TYPE_URL_BOOK;
			} 
			else if (bookType == LocalDatabase.UI_WAVEBOOK) {
				listMode = TrackActivity.TYPE_WAVE;
			} 
			else if (bookType == LocalDatabase.UI_VIDEOBOOK) {
				listMode = TrackActivity.TYPE_VIDEO;
			} 
			else if (bookType == LocalDatabase.UI_PAYPICBOOK) {
				listMode = TrackActivity.TYPE_PAY_PIC;
			} 
			else {
				listMode = TrackActivity.TYPE_URL_BOOK;
			}

			// The returned count bounds every loop over trackList in this class.
			if (bookType == LocalDatabase.UI_PAYPICBOOK) {
				trackCount = localDb.loadPayPicTracks(trackList);
			} 
			else {
				trackCount = localDb.loadTracks(trackList, bookType);
			}

			// Locks must be set before either adapter is built, because grid cells read the
			// published flag once, in the BookGridAdapter constructor.
			initTrackLocks();

			// && binds tighter than ||, so the grid is used for video books whose key contains
			// "videobook" and for every pay-picture book.
			if (bookType == LocalDatabase.UI_VIDEOBOOK
					&& StrCls.containsText(keyName, "videobook")
					|| bookType == LocalDatabase.UI_PAYPICBOOK) {
				hasCategoryGrid = true;
			}
			else {
				hasCategoryGrid = false;
			}

			if (hasCategoryGrid) {
				setListVisible(true);
				binding.btnShowList.setBackgroundResource(R.drawable.btn_category);
				setupGrid(binding.trackGrid);
			}
			else {
				setListVisible(false);
				binding.btnShowList.setVisibility(View.INVISIBLE);
			}

			setupTrackList();

			// setupTrackList forces the list visible and brings it to front. Visibility is set
			// again here, or the list would cover the grid when hasCategoryGrid is true.
			setViewVisible(binding.btnShowList, hasCategoryGrid);
			setListVisible(hasCategoryGrid);

			// Only audio books get the play bar and a player; for every other book audioPlayer
			// stays null.
			if (bookType == LocalDatabase.UI_WAVEBOOK) {
				setupPlayBar();
				initAudioPlayer();
			}
			else {
				binding.playLayout.setVisibility(View.GONE);
			}
		}
		
		// Hands startTimer the 100 ms interval and MSG_DOWNLOAD_PROGRESS. updateDownloadProgress
		// returns at once unless a download is running.
		startTimer(100, true, handler, MSG_DOWNLOAD_PROGRESS);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the ticker's loop. Its thread ends after the sleep it is in now.
		if (progressTicker != null) {
			progressTicker.stop();
		}
	}

	void setupPlayBar() {
		binding.playLayout.setVisibility(View.VISIBLE);
		binding.imageBottomLine.setVisibility(View.VISIBLE);
		// The indicator starts 5 units from the left and top of playLayout and is 10 by 10.
		// updateTimeDisplay and onSeekTouchMove later move it along the bar.
		playIndicator = addImageView("btn_round_p.png", 
				5, 
				5, 
				10,
				10, 
				binding.playLayout
				);
		
		repeatMode = localDb.loadRepeatMode();
		String iconName = String.format("repeatmode%d", repeatMode);
		setBackgroundRes(R.id.btnMode, iconName);
	}

	void initAudioPlayer() {
		// The player must exist before applySpeed, which writes playbackSpeed on it.
		audioPlayer = new anAudio(this, handler);
		
		speedIndex = localDb.loadSpeedIndex();
		applySpeed();
		
		progressTicker = new ProgressTicker();
		new Thread(progressTicker).start();
		
		binding.playLayout.setOnTouchListener(seekTouchListener);
	}

	void setListVisible(boolean visible) {
		// The grid and the list are never shown together: true shows the grid and hides the list.
		setViewVisible(binding.trackList, !visible);
		setViewVisible(binding.trackGrid, visible);
	}

	void initTrackLocks() {
		String keyName, groupDir;
		int unlockedTrackCount;

		keyName = localDb.getCurrentBookKey();
		groupDir = localDb.getGroupKey(keyName);
		// StrCls.toInt is given 1 as its second argument.
		unlockedTrackCount = StrCls.toInt(localDb.getGroupValue(groupDir,
				LocalDatabase.KEY_FREE_TRACKS), 1);
		applyTrackLocks(unlockedTrackCount);
	}

	/**
	 * published is the lock flag here: true means locked, as isTrackLocked shows. A purchased or
	 * fully unlocked book unlocks every track, sets both lock flags to -1 and saves the state.
	 * Otherwise every track is locked first, and if the book has free tracks the first
	 * unlockedTrackCount are unlocked. For example, a count of 3 with 10 tracks leaves indices
	 * 0..2 playable and 3..9 locked. A book without free tracks stays fully locked, and its flags
	 * are left unchanged.
	 */
	void applyTrackLocks(int unlockedTrackCount) {
		int i;

		if (localDb.isBookPurchased(localDb.getCurrentBookKey())
				|| localDb.isAllUnlocked()) {
			for (i = 0; i < trackCount; i++) {
				trackList.get(i).published = false;
			}
			
			localDb.pageLockFlag = -1;
			localDb.readLockFlag = -1;
			localDb.saveBookState(localDb.getCurrentBookKey(), true, true);
		}
		else {
			for (i = 0; i < trackCount; i++) {
				trackList.get(i).published = true;
			}

			if (localDb.hasFreeTracks(localDb.getCurrentBookKey())) {
				for (i = 0; i < trackCount; i++) {
					if (i < unlockedTrackCount) {
						trackList.get(i).published = false;
					}
					else if (i == 0 && StrCls.containsText(trackList.get(i).trackPath,
							"dora1_01.mp4")) {
						trackList.get(i).published = false;
					}
				}
				
				localDb.readLockFlag = 1;
				localDb.pageLockFlag = 1;
			}
		}
	}

	void applySpeed() {
		String speedText;

		if (speedIndex == 0) {
			audioPlayer.playbackSpeed = 1;
		}
		else if (speedIndex == 1) {
			audioPlayer.playbackSpeed = 0.9f;
		}
		else if (speedIndex == 2) {
			audioPlayer.playbackSpeed = 0.8f;
		}
		else {
			audioPlayer.playbackSpeed = 0.7f;
		}
		
		if (speedIndex == 0) {
			// The leading space makes this label four characters long, like the other three.
			speedText = " X1";
		}
		else if (speedIndex == 1) {
			speedText = "X0.9";
		}
		else if (speedIndex == 2) {
			speedText = "X0.8";
		}
		else {
			speedText = "X0.7";
		}

		binding.btnSpeed.setText(speedText);
	}

	void setPlaying(boolean playing) {
		isPlaying = playing;
		if (playing) {
			// The button shows the pause icon while playing and the play icon otherwise.
			binding.btnPlay.setBackgroundResource(R.drawable.btn_trackpause);
		}
		else {
			binding.btnPlay.setBackgroundResource(R.drawable.btn_trackplay);
		}
	}

	boolean isTrackLocked(int index) {
		// A track is locked exactly when its published flag is true.
		if (!trackList.get(index).published) {
			return false;
		}
		return true;
	}

	void seekToProgress(int x) {
		// x is in dp. The 10 dp left margin is taken off, and the rest is scaled from screen width
		// to track duration. With width 320, duration 200000 and x 170, the result is 160 * 200000
		// / 320 = 100000.
		playPosition = ((x - 10) * audioPlayer.getDuration()) / getDpWidth();
		playCurrentTrack();
		setPlaying(true);
	}

	void playCurrentTrack() {
		String keyName, trackPath;

		trackAdapter.setSelectedPosition(currentIndex);
		TRACK_INFO trackInfo = trackList.get(currentIndex);
		trackPath = trackInfo.trackPath;
		// A track with no path returns before the player is stopped, so any current playback
		// continues.
		if (StrCls.isEmpty(trackPath)) {
			return;
		}

		audioPlayer.stop();
		// Playback resumes in place only when the same track is already loaded and there is a
		// saved position. Otherwise the track is queued in the list file "track_down.ini" and
		// startDownload begins from that file's current size. The track is played later by
		// handleDownloadStart or onDownloadFinished.
		if (loadedTrackName.equals(trackPath) && playPosition != 0) {
			audioPlayer.playRange((int) playPosition, -1);
		}
		else {
			audioPlayer.seekPosition = 0;
			pendingAction = "play";
			keyName = "track_down.ini";
			localDb.addDownloadItem(keyName, trackPath, true);
			startDownload(keyName, FileCls
					.getFileSize(LocalDatabase.dataDir + keyName));
		}
	}

	void loadTrack(String trackPath) {
		playPosition = 0;
		audioPlayer.seekPosition = 0;
		audioPlayer.playFileInDir(anUtils.baseDir, trackPath);
		// The name is recorded after the track is handed to the player, so later resume checks in
		// playCurrentTrack match it.
		loadedTrackName = trackPath;
	}

	void playLocalVideo() {
		String relativePath, fullPath;

		TRACK_INFO trackInfo = trackList.get(currentIndex);
		// Only the file name part of trackPath is looked for under baseDir. If it is there the
		// video opens at once; otherwise it is downloaded first.
		relativePath = FileCls.getFileName(trackInfo.trackPath);
		fullPath = anUtils.baseDir + relativePath;
		localDb.setCurrentTrack(trackInfo.trackPath);
		if (FileCls.fileExists(fullPath)) {
			openActivity(VideoActivity.class, 0,
					trackList.get(currentIndex).title, fullPath);
		}
		else {
			downloadVideo();
		}

		// The book state is saved whether the video opened or a download started.
		localDb.saveBookState(localDb.getCurrentBookKey(), localDb.isBookPurchased(localDb
				.getCurrentBookKey()));
	}

	/**
	 * In mode 0 the same index plays again from the start. In mode 1, with 5 tracks and index 4,
	 * the next index is 0. Playback stops if the next track is locked, or in mode 2 if there is no
	 * next track. Otherwise it sets autoPlayFlag and hands startTimer 500 ms and MSG_NEXT_TRACK.
	 */
	void advanceTrack() {
		int delay;
		delay = 500;

		if (repeatMode == 0) {
			playPosition = 0;
		}
		else if (repeatMode == 1) {
			if (isTrackLocked((currentIndex + 1) % trackCount)) {
				audioPlayer.stop();
				setPlaying(false);
				return;
			}
			currentIndex = (currentIndex + 1) % trackCount;
			trackAdapter.setSelectedPosition(currentIndex);
		}
		else if (repeatMode == 2) {
			if (currentIndex + 1 >= trackCount || isTrackLocked(currentIndex + 1)) {
				audioPlayer.stop();
				setPlaying(false);
				return;
			}
			currentIndex++;
			if (currentIndex >= trackCount) {
				setPlaying(false);
				return;
			}
			trackAdapter.setSelectedPosition(currentIndex);
		}

		localDb.autoPlayFlag = 1;
		startTimer(delay, false, handler, MSG_NEXT_TRACK);
	}

	void downloadVideo() {
		String keyName, videoPath;
		
		TRACK_INFO trackInfo = trackList.get(currentIndex);
		// The video and its extra file, when one is needed, are queued in the list file
		// "video_down.ini", and the download starts from that file's current size.
		keyName = "video_down.ini";
		localDb.addDownloadItem(keyName, trackInfo.trackPath, true);
		if (!StrCls.isEmpty(trackInfo.extraFile)) {
			// The file named by extraFile is queued as well, but only when it is not already in
			// the data folder.
			videoPath = LocalDatabase.dataDir + trackInfo.extraFile;
			if (!FileCls.fileExists(videoPath)) {
				localDb.addDownloadItem(keyName, trackInfo.extraFile, false);
			}
		}
		
		startDownload(keyName, FileCls.getFileSize(LocalDatabase.dataDir
				+ keyName));
	}

	boolean startDownload(String fileName, int startPos) {
		String[] parts;
		String url;

		// downloadName keeps the part before the dot: "track_down.ini" gives "track_down", which
		// handleDownloadStart compares against.
		parts = StrCls.split(fileName, ".", 2);
		downloadName = parts[0];
		if (bookType == LocalDatabase.UI_VIDEOBOOK) {
			url = localDb.videoServerUrl;
		}
		else {
			url = localDb.bookServerUrl;
		}
		
		// The downloader is built once, with the first URL. Later calls reuse it and pass the
		// current URL and file to check.
		if (downloader == null) {
			downloader = new HttpUpdate(url, BaseDB.dataDir, fileName, 
					localDb.remoteTrackList, handler);
		}
		
		int result = downloader.check(url, BaseDB.dataDir, fileName,
				startPos);
		// A positive result from check returns false before the book state is saved.
		if(result > 0) {
			return false;
		}
		
		localDb.saveBookState(localDb.getCurrentBookKey(), localDb.isBookPurchased(localDb.getCurrentBookKey()));
		return true;
	}

	void openBookForReading() {
		String screenClass;
		int orientation;
		
		// The selected track's fields are copied into localDb before the configs are opened,
		// because both opens read the current book through localDb.
		TRACK_INFO trackInfo = trackList.get(currentIndex);
		localDb.setBookFile(trackInfo.extraFile);
		localDb.setBookName(trackInfo.title);
		localDb.bookTag = trackInfo.tag;
		localDb.itemName = trackInfo.itemName;
		localDb.pageNo = trackInfo.pageNo;

		if (!localDb.openBookConfig(localDb.getCurrentBookKey())) {
			showMessage("openBookConfig failed");
			return;
		}
		
		if (!localDb.openReadConfig(localDb.getCurrentBookKey())) {
			showMessage("openReadConfig failed");
			return;
		}
		
		localDb.autoPlayFlag = 0;
		// The UI name is chosen from the screen size, from largest to smallest, with "iphone4s" as
		// the fallback.
		if (anUtils.isLargeScreen()) {
			screenClass = "ipad";
		}
		else if (anUtils.isExtraTallScreen()) {
			screenClass = "iphonex";
		}
		else if (anUtils.isTallScreen()) {
			screenClass = "iphone5";
		}
		else {
			screenClass = "iphone4s";
		}
		
		localDb.setUiName(screenClass);
		// The stored orientation is read and written back through setOrientation.
		orientation = localDb.getOrientation();
		localDb.setOrientation(orientation);
		localDb.pageLockFlag = -1;
		localDb.readLockFlag = -1;
		openActivity(ReadActivity.class, 0);
	}

	private void setupTrackList() {
		
		// Rows are built by a RecyclerView with a vertical divider, and itemClickListener handles
		// their clicks.
		trackAdapter = new TrackListAdapter(this, itemClickListener);
		binding.trackList.setAdapter(trackAdapter);
		binding.trackList.setLayoutManager(new LinearLayoutManager(this));
		binding.trackList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
		
		loadTracksIntoAdapter();
		
		binding.trackList.setVisibility(View.VISIBLE);
        binding.trackList.bringToFront();
	}

	public void loadTracksIntoAdapter() {
		// Only the first trackCount entries are added; the adapter keeps references to the same
		// TRACK_INFO objects.
		for (int i = 0; i < trackCount; i++) {
			trackAdapter.addTrack(trackList.get(i));
		}
	}

	/**
	 * Does the same work as itemClickListener but takes the grid position. It does not highlight a
	 * row itself; playCurrentTrack does that for audio.
	 */
	void onGridItemSelected(int position) {

		if (isTrackLocked(position)) {
			showMessage("当前内容需要付费，购买后才能播放。");
			return;
		}

		currentIndex = position;
		if (listMode == TYPE_WAVE) {
			playPosition = 0;
			audioPlayer.seekPosition = 0;
			playCurrentTrack();
			setPlaying(true);
		}
		else if (listMode == TYPE_VIDEO) {
			playLocalVideo();
		}
		else if (listMode == TYPE_PAY_PIC) {
			startDownload(trackList.get(position).itemName,
					trackList.get(currentIndex).pageNo);
		}
		else {
			openUrl(trackList.get(position).trackPath);
		}
	}

	void setupGrid(GridView grid) {
		// Large screens get four columns, others three.
		if(anUtils.isLargeScreen()) {
			grid.setNumColumns(4);
		}
		else {
			grid.setNumColumns(3);
		}
		
		gridAdapter = new BookGridAdapter();
		grid.setAdapter(gridAdapter);
		
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	// Any exception from a grid selection is caught and dropped without a message.
            	try {
            		onGridItemSelected(position);
            	}
            	catch (Exception e) {
            		
            	}
            }
        });//end grid.setOnItemClickListener(...
        
		grid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            
            }
            
            public void onNothingSelected(AdapterView<?> arg0) 
            {	
            }
		 });
        
        
        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()  {

			// Returning false leaves the long press unconsumed.
			public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
				return false;
			}
        	
        });
        
	}//end setupGrid(GridView grid


	void updateTimeDisplay() {
		int currentSec;
		int totalSec;
		float posSec;
		float durationSec;
		String timeText;

        // While a drag is in progress the tick does nothing, so the indicator follows the finger
        // and not the playback.
        if (seekDragStartX > 0) {
        	return;
        }

		audioPlayer.checkStopPosition();
		// A position of 75000 gives 75 s, and a duration of 200000 gives 200 s, so the text is
		// "01:15/03:20".
		posSec = audioPlayer.getCurrentPosition() / 1000;
		currentSec = (int) posSec;
		durationSec = audioPlayer.getDuration() / 1000.0f;
		totalSec = (int) durationSec;
		timeText = String.format("%02d:%02d/%02d:%02d", currentSec
				/ 60, currentSec % 60, totalSec / 60, totalSec % 60);
		binding.textTime.setText(timeText);
		if (isPlaying && 0 == durationSec) {
			zeroDurationTicks++;
			timeText = StrCls.intToStr(zeroDurationTicks);
			binding.textTime.setText(timeText);
		}

		if (anUtils.isLargeScreen()) {
		
		}
		// The indicator's x is the played fraction of screen width: 75 * 320 / 200 = 120 for a
		// width of 320.
		currentSec = (int) (posSec * getDpWidth() / durationSec);

		setLayout(playIndicator, currentSec,
				5, 10,
				10, binding.playLayout, true);
		
	}//updateTimeDisplay

	void handleDownloadStart() {
		
		try {
			if (cancelled) {
				return;
			}
			
			// When there is nothing to fetch, the result is used at once. Pay-picture books open
			// the reader, and track downloads load the track; other downloads do nothing here.
			if (downloader.updateCount <= 0 || downloader.totalSize <= 0) {
				if (bookType == LocalDatabase.UI_PAYPICBOOK) {
					openBookForReading();
				}
				else if (downloadName.equals("track_down")) {
					hideProgress();
					loadTrack(trackList.get(currentIndex).trackPath);
				}
				
				return;
			}
			
			showProgress("正在下载...",
						downloader.totalSize / 1024 / 30);
			// isDownloading gates updateDownloadProgress and the speed button until
			// onDownloadFinished clears it.
			isDownloading = true;
			downloader.start();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
	}//end handleDownloadStart

	void updateDownloadProgress() {
		if (!isDownloading) {
			return;
		}
		if (downloader != null) {
			setProgressMessage(String.format("正在下载[%d%%]...",
					downloader.getPercent()));
		}
	}

	void onDownloadFinished() {
		try {
			// The flag is cleared and the progress hidden first, so a failure below still leaves
			// the progress closed; the catch hides it again.
			isDownloading = false;
			hideProgress();
			if (bookType == LocalDatabase.UI_PAYPICBOOK) {
				openBookForReading();
			}
			else if (bookType == LocalDatabase.UI_VIDEOBOOK) {

				// trackList and the list adapter share the same TRACK_INFO objects, so setting
				// downloaded here and rebinding the row shows the download icon on it.
				trackList.get(currentIndex).downloaded = true;
				trackAdapter.notifyItemChanged(currentIndex);
				openActivity(VideoActivity.class, 0,
						trackList.get(currentIndex).title,
						anUtils.baseDir
								+ trackList.get(currentIndex).trackPath);
				if (!localDb.isBookPurchased(localDb.getCurrentBookKey())) {
					syncClient.syncBook(
									localDb.getCurrentBookKey(), null);
				}
			}
			else {
				loadTrack(trackList.get(currentIndex).trackPath);
				localDb.saveBookState(localDb.getCurrentBookKey(), localDb
						.isBookPurchased(localDb.getCurrentBookKey()));
				// Marks the row downloaded and rebinds all rows.
				trackAdapter.markDownloaded(currentIndex);
				if (!localDb.isBookPurchased(localDb.getCurrentBookKey())) {
					syncClient.syncBook(
									localDb.getCurrentBookKey(), null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			hideProgress();
		}
	}

	/**
	 * Coordinates are converted to dp, and only touches more than 60 dp from either edge count. A
	 * touch in the top 30 dp seeks at once. A touch below 30 dp, and short of 120 dp from the
	 * right, starts a drag, recording the start x, the start position and the indicator's x plus
	 * 10. A touch exactly at 30 dp does neither.
	 */
	public boolean onSeekTouchDown(int x, int y) {
		CGPoint pt = toDp(x, y);
		touchDownX = x;
		if (pt.x > 60 && pt.x < getDpWidth() - 60) {
			if (pt.y < 30) {
				seekToProgress(pt.x);
			}
			else if (pt.y > 30) {
				if (pt.x > 60 && pt.x < getDpWidth() - 120) {
					seekDragStartX = pt.x;
					seekStartPosition = audioPlayer.getCurrentPosition();
					float duration = audioPlayer.getDuration();
					seekBaseOffset = getDpWidth() * seekStartPosition / duration
							+ 10;
				}
			}
		}
		
		return false;
	}//end onSeekTouchDown(...)
	
	/**
	 * seekDragStartX is positive during a drag and 0 otherwise; updateTimeDisplay reads it too.
	 */
	float seekDragStartX;
	float seekBaseOffset;
	float seekStartPosition;

	public boolean onSeekTouchMove(int x, int y) {
		int offset;
		CGPoint pt = toDp(x, y);
		// Moves of 5 dp or less from the start are ignored, so a plain tap does not move the
		// indicator.
		if (seekDragStartX <= 0 || Math.abs(pt.x - seekDragStartX) <= 5) {
			return true;
		}
		// The offset is clamped to between 10 and the screen width. For example, a base of 110, a
		// start of 100 and a finger at 150 give 160.
		offset = (int) (seekBaseOffset + (pt.x - seekDragStartX));
		if (offset < 10) {
			offset = 10;
		}
		if (offset > getDpWidth()) {
			offset = getDpWidth();
		}
		setLayout(playIndicator, offset,
				5,
				10,
				10, binding.playLayout, true);

		return true;
	}

	public boolean onSeekTouchUp(int x, int y) {
		CGPoint pt = toDp(x, y);

        // A release more than 5 dp from the start seeks by the dragged fraction of the duration. A
        // start of 60000, a duration of 200000, a move of 32 dp and a width of 320 give 60000 +
        // 20000 = 80000.
        if (seekDragStartX > 0 && Math.abs(pt.x - seekDragStartX) > 5) {
			playPosition = seekStartPosition
					+ audioPlayer.getDuration() * (pt.x - seekDragStartX)
					/ getDpWidth();
			playCurrentTrack();
			setPlaying(true);
		}
		// The drag state is cleared on every release, so progress ticks update the indicator
		// again.
		seekDragStartX = 0;
		
		return false;
	}//end onSeekTouchUp(...)


	
	/**
	 * Runs on its own thread and posts MSG_PROGRESS_TICK through the handler, so the UI work runs
	 * where the handler runs. stopped is checked again after each sleep, so a stop made during the
	 * sleep does not post one more tick.
	 */
	class ProgressTicker implements Runnable {

		private boolean stopped = false;

		public ProgressTicker() {
		}

		public void run() {
			while (!stopped) {
				sleepQuietly(100);
				try {
					if (stopped){
						break;
					}
					
					sendHandlerMessage(handler, TrackActivity.MSG_PROGRESS_TICK, "");
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}// end run

		public void stop() {
			stopped = true;
		}

		private void sleepQuietly(int ms) {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}

	}// end ProgressTicker

	/**
	 * Builds one cell per track in its constructor and returns those same cells from getView,
	 * ignoring convertView. Each cell shows the lock icon when the track's published flag is set,
	 * and its image name comes from trackPath: "lesson1.mp3" gives "lesson1.jpg".
	 */
	public class BookGridAdapter extends BaseAdapter  {
		View[] cellViews;
		boolean[] cellLocked;

		public BookGridAdapter(){
			String bookName, imageName, bookId;
			TRACK_INFO track;
			boolean isLocked;

			cellViews = new View[trackCount];
			cellLocked = new boolean[trackCount];
			for(int i = 0; i < cellViews.length; i++) {
				track = trackList.get(i);
				bookId = track.title;
				bookName = StrCls.getPart(track.trackPath, ".", 0);
				imageName = bookName + ".jpg";
				isLocked = track.published;
				cellViews[i] = createCell(bookId, imageName, isLocked, i);
				cellLocked[i] = false;
			}//end for(int i = 0; i < ...
		}//end public BookGridAdapter(...
		
		public int getCount() {
			return cellViews.length;
		}//end getCount(...)

		public View getItem(int pos) {
			return cellViews[pos];
		}//end getItem(...)
		
		private View createCell(String bookId, String imageName,
				boolean isLocked, int pos) {
			LayoutInflater inflater;
			ImageView imageView;
			TextView label;
			View view;
			Bitmap image;

			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.book_cell, null);
			imageView = view.findViewById(R.id.imgLock);
			setViewVisible(imageView, isLocked);

			imageView = view.findViewById(R.id.imgBook);
			image = anUtils.loadBitmap(imageName);
			imageView.setImageBitmap(image);

			label = view.findViewById(R.id.textView);
			label.setText(bookId);

			label = view.findViewById(R.id.textView2);
			label.setVisibility(View.INVISIBLE);
			
			imageView = view.findViewById(R.id.imgCheck);
			imageView.setVisibility(View.INVISIBLE);
			
			return view;
		}//end private View createCell(...

		public View getView(int position, View convertView, ViewGroup parent) {
	        return cellViews[position];
	    }

		/**
		 * Shows or hides the lock icon of the cell already built for pos.
		 */
		public void setLockVisible(int pos, boolean isVisible) {
			ImageView imageView;
			View view;
			
			view = getItem(pos);
			imageView = view.findViewById(R.id.imgLock);
			if (isVisible) {
				imageView.setVisibility(View.VISIBLE);	
			}
			else {
				imageView.setVisibility(View.INVISIBLE);
			}
		}
		
		public long getItemId(int pos) {
			return pos;
		}
	}//end public class BookGridAdapter extends BaseAdapter 


	/**
	 * Keeps the index of the highlighted row. onBindViewHolder draws it with a semi-transparent
	 * blue background and clears the background of every other row.
	 */
	class TrackListAdapter extends RecyclerView.Adapter<TrackViewHolder> {

		private List<TRACK_INFO> tracks = new ArrayList<>();
		private int selectedPosition = -1;
		private LayoutInflater inflater;
		private View.OnClickListener itemListener;

		public TrackListAdapter(Context context, View.OnClickListener itemListener) {
			this.inflater = LayoutInflater.from(context);
			this.itemListener = itemListener;
		}

		@Override
		public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = inflater.inflate(R.layout.track_item, parent, false);
			return new TrackViewHolder(view);
		}

		@Override
		public void onBindViewHolder(TrackViewHolder holder, int position) {
			TRACK_INFO track = tracks.get(position);
			holder.textTitle.setText(track.title);
			holder.textTime.setText(track.trackNote);
			
			// The lock icon follows published and the download icon follows downloaded.
			setViewVisible(holder.imgLock, track.published);
			setViewVisible(holder.imgDown, track.downloaded);
			
			// The tag carries the position that itemClickListener reads back.
			holder.itemView.setTag(position);
			if (position == selectedPosition) {
				holder.itemView.setBackgroundColor(0x600000ff);
				holder.itemView.setSelected(true);
			}
			else {
				holder.itemView.setBackgroundColor(0x00000000);
				holder.itemView.setSelected(false);
			}

			if (itemListener != null) {
				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (itemListener != null) {
							itemListener.onClick(v);
						}
					}
				});
			}
		}//end onBindViewHolder(...)

		@Override
		public int getItemCount() {
			return tracks.size();
		}

		public void addTrack(TRACK_INFO track) {
			tracks.add(track);
		}

		public void setSelectedPosition(int position) {
			try {
				selectedPosition = position;
				// Rebinds every row, so the previous highlight is cleared and the new one drawn.
				notifyDataSetChanged();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			selectedPosition = position;
		}

		void markDownloaded(int index) {
			tracks.get(index).downloaded = true;
			notifyDataSetChanged();
		}
	}

	/**
	 * Looks up the row's title, note, lock and download views once, so binding does not search for
	 * them again.
	 */
	class TrackViewHolder extends RecyclerView.ViewHolder {
		TextView textTitle;
		TextView textTime;
		ImageView imgLock;
		ImageView imgDown;

		public TrackViewHolder(View itemView) {
			super(itemView);
			textTitle = itemView.findViewById(R.id.textTitle);
			textTime = itemView.findViewById(R.id.textTime);
			imgLock = itemView.findViewById(R.id.imgLock);
			imgDown = itemView.findViewById(R.id.imgDown);
		}
	}

}
