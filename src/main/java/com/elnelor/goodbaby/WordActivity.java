/*
 * Shows the current unit's words in a list, plays each word's audio clip and steps through the
 * list with a pause between clips. onCreate takes the shared database, key data and sync client
 * from GlobalCache, fills `words` and builds a ListViewAdapter whose row views are created once
 * per refresh. Playback runs on messages: anAudio posts a completion message to `handler`,
 * advanceWord picks the next step and starts an fsTimer that posts MSG_ADVANCE, and resumePlayback
 * then plays the next clip. A PlaybackTicker thread calls tickAudio every 20 ms. The mark and
 * error library buttons swap `words` for filtered lists and reset currentIndex to -1, and every
 * list change is followed by an adapter refresh.
 */
package com.elnelor.goodbaby;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elnelor.common.DebugCls;
import com.elnelor.common.StrCls;
import com.elnelor.common.anAudio;
import com.elnelor.common.anUtils;
import com.elnelor.common.fsTimer;
import com.elnelor.data.GlobalCache;
import com.elnelor.data.KeyData;
import com.elnelor.data.LocalDatabase;
import com.elnelor.data.SyncClient;
import com.elnelor.struct.FLOAT_POINT;
import com.elnelor.struct.WORD_INFO;

import java.util.ArrayList;
import java.util.List;

/**
 * Click listeners, handler callbacks and the adapter all read and change currentIndex,
 * playForward, playing and wordCount, so they act as one shared playback cursor.
 */
public class WordActivity extends fsActivity {
	private ListView wordListView;
	Button btnBack;
	TextView textGroup;
	TextView textBook;
	Button btnMark;
	Button btnErrLib;
	Button btnMarkLib;
	Button btnPlay;
	Button btnTest;
	Button btnMode;
	/**
	 * The handler checks anAudio.completeMessage first, so this code only reaches resumePlayback
	 * while the two values differ.
	 */
	static int MSG_ADVANCE = 1;
	/**
	 * listMode takes these values; displayMode uses its own 0 to 2 cycle and not these constants.
	 */
	static int MODE_ALL = 0, MODE_MARK = 1, MODE_ERROR = 2;
	anAudio audioPlayer;
	KeyData keyData;
	LocalDatabase database;
	List<WORD_INFO> words;
	/**
	 * playForward chooses between a word's forwardClip and reverseClip; advanceWord flips it when
	 * playMode is 1.
	 */
	boolean playing, playForward;
	/**
	 * displayMode 0 shows all columns, 1 blanks chText and 2 blanks enText and ybText; playMode is
	 * copied from settings.
	 */
	int displayMode, playMode;
	float playbackRate;
	/**
	 * currentIndex is -1 when nothing is chosen; wordCount, not words.size(), bounds indexing, and
	 * nextIndex may return wordCount to mean past the end.
	 */
	int currentIndex, wordCount;
	/**
	 * Row height in pixels, used by highlightItem to work out how many rows fit on screen.
	 */
	int itemHeight;
	/**
	 * Content of the last audio file loaded; playCurrentWord compares against it to decide whether
	 * to reuse the loaded audio.
	 */
	String lastAudioWord;
	PlaybackTicker ticker;
	String bookName, groupName;
	int listMode;
	boolean isBilingualDb;
	int unusedCount;
	SyncClient syncClient;
	DebugCls debugLog;
	
	/**
	 * `words` is created here so loadWords in onCreate has a list to fill.
	 */
	public WordActivity()
	{
		words = new ArrayList<WORD_INFO>();
	}
	
    /**音效处理消息**/
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try
			{
				if (msg.what == anAudio.completeMessage)//播放完毕
				{
					// A clip has finished; advanceWord decides whether to flip direction, move on,
					// or stop.
					advanceWord();
				}
				else if (msg.what == MSG_ADVANCE)
				{
					// The pause timer from advanceWord has fired; play the clip now under
					// currentIndex.
					resumePlayback();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	/**页面加载**/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_word);
		btnBack = findViewById(R.id.btnBack);
		btnMode = findViewById(R.id.btnMode);
		textGroup = findViewById(R.id.textGroup);
		textBook = findViewById(R.id.textBook);
		btnMark = findViewById(R.id.btnMark);
		btnMarkLib = findViewById(R.id.btnMarkLib);
        btnPlay = findViewById(R.id.btnPlay);
        btnErrLib = findViewById(R.id.btnErrLib);
        btnTest = findViewById(R.id.btnTest);
        
        btnBack.setOnClickListener(backClickListener);
        btnMode.setOnClickListener(modeClickListener);
        btnMark.setOnClickListener(markClickListener);
        btnMarkLib.setOnClickListener(markLibClickListener);
        btnPlay.setOnClickListener(playClickListener);
        btnErrLib.setOnClickListener(errLibClickListener);
        btnTest.setOnClickListener(testClickListener);
        
        syncClient = GlobalCache.syncClient;
        database = GlobalCache.localDatabase;
        keyData = GlobalCache.keyData;
        debugLog = GlobalCache.debug;
        playing = false;
        playForward = true;
        lastAudioWord = "";
        
        // Checked once; it picks the key field for updateFlag and whether row text is bold.
        isBilingualDb = database.isChineseCourse();
        
        displayMode = 0;
		
        // Group index is turned into an id and then a title, which textGroup shows.
        int group = database.currentGroupIndex();
        String groupId = database.lookupGroup(group);
        groupId = database.titleOf(groupId);
		
        bookName = database.bookConfig.bookNames;
        // bookNames holds comma-separated values; only the first field is shown.
        bookName = StrCls.split(bookName, ",", 3)[0];
        groupName = database.loadGroupName();
        
        textGroup.setText(groupId);
        setTitle(bookName, groupName);
        
		if(anUtils.isLargeScreen())
		{
			itemHeight = 250; //平板
		}
		else
		{
			itemHeight = database.getItemHeight(); //手机
		}
		
		if(isBilingualDb)
		{
			btnMode.setText("字音");
		}

        // audioPlayer gets `handler` so its completion messages reach handleMessage.
        audioPlayer = new anAudio(this, handler);
        
        ticker = new PlaybackTicker();
        // The ticker runs on its own thread until onDestroy calls stop.
        new Thread(ticker).start();

        // speedIndex 0, 1 and 2 give 0.5, 0.75 and 1.0; any other value, including a negative one,
        // gives 1.5.
        if(database.settings.speedIndex == 0){
            audioPlayer.playbackSpeed = 0.5F;
		}else if(database.settings.speedIndex == 1){
            audioPlayer.playbackSpeed = 0.75F;
		}else if(database.settings.speedIndex == 2){
            audioPlayer.playbackSpeed = 1.0F;
		}else{
            audioPlayer.playbackSpeed = 1.5F;
		}
		
		playMode = database.settings.playMode;
        // This must run before setupList, because the adapter sizes its view array from wordCount.
        wordCount = database.loadWords(database.currentUnit, words);

        wordListView = findViewById(R.id.wordList);
		setupList(wordListView);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Sets the flag the ticker loop checks, so it exits after its current sleep of at most 20
		// ms.
		ticker.stop();
	}
	
	void setTitle(String book,String unit)
	{
		textBook.setText(String.format("%s  %s", book, unit));
	}
	/**返回按钮**/
	View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try
            {
                finish();
                playing = false;
                stopPlayback();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    };
	/**模式按钮**/
    View.OnClickListener modeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String title;
            try
            {
                // Cycles 0 to 1 to 2 and back to 0; the button label depends on both the mode and
                // the course type.
                displayMode = (displayMode + 1) % 3;

                if(database.isChineseCourse())
                {
                    if(displayMode == 1)
                        title = "音";
                    else if(displayMode == 2)
                        title = "字";
                    else
                        title = "字音";
                    btnMode.setText(title);
                }
                else
                {
                    if(displayMode == 1)
                        title = "英";
                    else if(displayMode == 2)
                        title = "中";
                    else
                        title = "中英";
                    btnMode.setText(title);
                }

                // Row text is set when a view is created, so the views must be rebuilt before
                // notifyDataSetChanged shows the new mode.
                wordAdapter.refresh();
                wordAdapter.notifyDataSetChanged();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
	};
	/**重点按钮状态更新函数**/
    void updateMarkButton(boolean on)
    {
        if(on)
            btnMark.setBackgroundResource(R.drawable.word_mark_p);
        else
            btnMark.setBackgroundResource(R.drawable.word_mark_n);
    }
	/**重点按钮**/
    View.OnClickListener markClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try
            {
                // After a library switch currentIndex is -1, so this button does nothing until a
                // word is chosen or played.
                if(currentIndex < 0)return;
                WORD_INFO wordInfo = words.get(currentIndex);

                // Flips a flag of 0 to 1 and 1 to 0.
                wordInfo.markFlag = 1 - wordInfo.markFlag;

                // Bilingual courses key the stored flag by translation, others by phonetic, each
                // together with sortOrder.
                if(isBilingualDb)
                {
                    database.updateFlag(wordInfo.translation, wordInfo.sortOrder, "mark", wordInfo.markFlag);
                }
                else
                {
                    database.updateFlag(wordInfo.phonetic, wordInfo.sortOrder, "mark", wordInfo.markFlag);
                }

                /*update view*/
                wordAdapter.setMarkIcon(currentIndex, StrCls.intToBool(wordInfo.markFlag));
                updateMarkButton(StrCls.intToBool(wordInfo.markFlag));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };
	/**重点库按钮**/
	View.OnClickListener markLibClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try
			{
                // Playback is stopped before `words` is reloaded, since currentIndex would
                // otherwise point into a different list.
                playing = false;
                stopPlayback();
				// A second press returns to the full unit; coming from the error library goes
				// straight to the mark list because the test is only against MODE_MARK.
				if(listMode != MODE_MARK)//显示重点库
				{
					listMode = MODE_MARK;
					wordCount = database.loadFiltered(true, false, words);
                    setTitle(bookName, "重点库");
                    btnMarkLib.setBackgroundResource(R.drawable.markbook_p);
				}
				else//显示原列表
				{
					listMode = MODE_ALL;
					wordCount = database.loadWords(database.currentUnit, words);
                    setTitle(bookName, groupName);
					btnMarkLib.setBackgroundResource(R.drawable.markbook_n);
				}
				/*set error list*/
				btnErrLib.setBackgroundResource(R.drawable.errbook_n);
                // With -1, the next startPlayback begins at the first word.
                currentIndex = -1;
				// refresh reads listMode to size the array, so it has to run after listMode is
				// set.
				wordAdapter.refresh();
				wordAdapter.notifyDataSetChanged();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
    };
	/**错题库按钮**/
	View.OnClickListener errLibClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try
			{
                playing = false;
                stopPlayback();
				if(listMode != MODE_ERROR)//显示错题库
				{
					listMode = MODE_ERROR;
					wordCount = database.loadFiltered(false, true, words);
                    setTitle(bookName, "错题库");
                    btnErrLib.setBackgroundResource(R.drawable.errbook_p);
				}
				else//显示原列表
				{
					listMode = MODE_ALL;
					wordCount = database.loadWords(database.currentUnit, words);
                    setTitle(bookName, groupName);
					btnErrLib.setBackgroundResource(R.drawable.errbook_n);
				}
				/*set mark list*/
				btnMarkLib.setBackgroundResource(R.drawable.markbook_n);
                currentIndex = -1;
				wordAdapter.refresh();
				wordAdapter.notifyDataSetChanged();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
    };
	/**测试按钮**/
	View.OnClickListener testClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            try
            {
                playing = false;
                stopPlayback();

                // pendingAction is set before opening the test screen so that screen knows which
                // flow to run.
                database.pendingAction = LocalDatabase.ACTION_TEST;
                openActivity(TestReadyActivity.class, 0);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
		}
    };
	/**定时检查音频进度并保存**/
	void tickAudio()
	{
		// Runs on the ticker thread about every 20 ms, not on the main thread.
		audioPlayer.checkStopPosition();
		if(database.needsSave())
		{
			database.saveProgress();
		}
	}
	/**音频停止处理**/
    void stopPlayback()
    {
        // playState 0 makes resumePlayback return early, so a pause timer still pending does not
        // restart audio.
        database.playState = 0;
        database.setAudioMode(database.settings.idleMode);
        audioPlayer.stop();
        setPlaying(false);
    }
	/**音频播放处理**/
	void startPlayback()
	{
        // Any out-of-range index, including -1 after a list switch, restarts from the first word.
        if(currentIndex >= wordCount || currentIndex < 0)
        {
            currentIndex = 0;
        }

        // Empty entries are skipped; if nextIndex runs off the end, nothing plays and the playing
        // state stays unchanged.
        if(words.get(currentIndex).content.equals(""))
        {
            currentIndex = nextIndex();
            if(currentIndex >= wordCount)return;
        }

        playForward = true;
        playCurrentWord(true);
        // MODE_LOOP tells advanceWord to keep stepping through the list after each clip.
        database.playState = 1;
        database.setAudioMode(LocalDatabase.MODE_LOOP);
        setPlaying(true);
    }
	/**音频播放状态更新处理**/
	void setPlaying(boolean playing)
	{
		this.playing = playing;
		if(playing)
			btnPlay.setBackgroundResource(R.drawable.btn_pauseread);
		else
			btnPlay.setBackgroundResource(R.drawable.btn_playread);
	}
	/**播放按钮**/
	View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // An empty list ignores the button.
            if(wordCount <= 0)return;

            try
            {
                if(!playing)
                {
                    startPlayback();
                }
                else
                {
                    stopPlayback();
                }
            }
            catch(Exception e)
            {
            }
        }
    };

	/**查找下一个可播放的单词**/
	int nextIndex()
	{
		// When direction is backward and the word has a reverse clip, the index stays put so that
		// clip plays next. For example, with playMode 1 a word with both clips plays forward,
		// advanceWord flips to backward, this returns the same index and the reverse clip plays;
		// the next completion flips forward again and the loop below moves on.
		WORD_INFO currentWord = words.get(currentIndex);
		if(!playForward && currentWord.reverseClip >= 0)
		{
			return currentIndex;
		}

		// Steps past words with empty content. For example, with wordCount 3, index 1 and word 2
		// empty, the index goes to 2 and then 3, and 3 is returned as the end marker; an index
		// already at wordCount is returned unchanged.
		do
		{			
			if(currentIndex < wordCount)
			{
				currentIndex ++;
			}
			else
			{
                /*stop at last item*/
				break;
			}
		}while(currentIndex < wordCount && StrCls.isEmpty(words.get(currentIndex).content));

		return currentIndex;
	}
    /**音频播放处理**/
	void playCurrentWord(boolean forward)
	{
		int iStart, iEnd;
		// Only forward playback moves the highlight, so a reverse clip keeps the same row marked.
		if(forward)
        {
            wordAdapter.highlightItem(currentIndex);
            database.getAudioMode();
        }

		WORD_INFO wordInfo = words.get(currentIndex);
		// With empty content or no clip index at all, no audio starts and so no completion message
		// follows.
		if(wordInfo.content.equals("") ||
        (wordInfo.forwardClip < 0 && wordInfo.reverseClip < 0))
		{
			return;
		}

		if(forward)
		{
			if(wordInfo.forwardClip >= 0)
            {
                // The range is scaled by 1000 and truncated, so 1.25 to 2.5 becomes 1250 to 2500.
                FLOAT_POINT timeRange = database.getFloatPoint(wordInfo.content, wordInfo.forwardClip);
                // A missing range is handled as if the clip had finished, moving the cursor on
                // through advanceWord.
                if(timeRange == null)
                {
                    advanceWord();
                    return;
                }

                iStart = (int)(timeRange.x * 1000);
                iEnd = (int)(timeRange.y * 1000);
            }
            else
            {
                // A missing clip in this direction passes a range of 0 to 0.
                iStart = iEnd = 0;
            }
		}
		else
		{
			if(wordInfo.reverseClip >= 0)
            {
                FLOAT_POINT timeRange = database.getFloatPoint(wordInfo.content, wordInfo.reverseClip);
                if(timeRange == null)
                {
                    advanceWord();
                    return;
                }

                iStart = (int)(timeRange.x * 1000);
                iEnd = (int)(timeRange.y * 1000);
            }
            else
            {
                iStart = iEnd = 0;
            }
		}

        // Any audio still running is stopped before the new range starts.
        audioPlayer.stop();

		// The same file is reused with playRange unless database.canResume is true; otherwise the
		// seek and stop positions are set first and then the file is loaded.
		if(lastAudioWord.equals(wordInfo.content) && !database.canResume())
        {
            audioPlayer.playRange(iStart, iEnd);
        }
        else
		{
			audioPlayer.seekPosition = iStart;
			audioPlayer.stopPosition = iEnd;
			String audioFile = database.getAudioPath(wordInfo.content);
			audioPlayer.playFileInDir(anUtils.baseDir, audioFile);
            lastAudioWord = wordInfo.content;
		}

        // Keeps the mark button in step with the word now playing.
        updateMarkButton(StrCls.intToBool(wordInfo.markFlag));
	}
	/**播放暂停模式下台词播放继续**/
	void resumePlayback()
	{
		// playState 0 means playback was stopped after this timer was started, so the message is
		// dropped.
		if(database.playState == 0)return;

		if(words.get(currentIndex).content.equals(""))
		{
			currentIndex = nextIndex();
		}
		playCurrentWord(playForward);
	}
    /**播放进度更新**/
	void advanceWord()
	{
        /*need swap play direction word*/
		if(playMode == 1 && words.get(currentIndex).reverseClip >= 0)
		{
			playForward = (!playForward);
		}
		
		// The audio mode decides what follows a finished clip.
		int iMode = database.getAudioMode();
		if(iMode == LocalDatabase.MODE_REPEAT_WORD)
        {
            // In repeat-word mode, a timer is started only when the direction is now backward, so
            // a forward and reverse pair plays once and then playback waits.
            if(!playForward)
            {
                database.playState = 1;
                // Pause length in milliseconds plus 100; for example pauseSeconds 2 gives 2100.
                int interval = database.settings.pauseSeconds * 1000 + 100;
                new fsTimer(interval, false, handler, MSG_ADVANCE);
            }
        }
		else if(iMode == LocalDatabase.MODE_ONCE)
		{
            /*stop at last item*/
			currentIndex = nextIndex();
			if(currentIndex >= wordCount)
			{
				setPlaying(false);
			}
			else
			{
				database.playState = 1;
				int interval = database.settings.pauseSeconds * 1000 + 100;
				new fsTimer(interval, false, handler, MSG_ADVANCE);
			}
		}
		else if(iMode == LocalDatabase.MODE_LOOP)
		{
			// Once the user has paused, a late completion does not move the cursor.
			if(!playing)return;

            /*stop at last item*/
            currentIndex = nextIndex();

			if(currentIndex >= wordCount)
			{
				// At the end of the list, stopPlayback resets playState, audio mode and the button
				// together.
				stopPlayback();
			}
            else
			{
				database.playState = 1;
				int interval = database.settings.pauseSeconds * 1000 + 100;
				new fsTimer(interval, false, handler, MSG_ADVANCE);
			} 
		}
	}
	
	private ListViewAdapter wordAdapter;
	void setupList(ListView list) {
		wordAdapter = new ListViewAdapter();
		list.setAdapter(wordAdapter);
		// Single-choice mode; the highlight itself is drawn by highlightItem, not by the list.
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                try
                {
                    wordAdapter.highlightItem(position);
                    // Highlight comes first, then onItemChosen plays the chosen word.
                    onItemChosen(position);
                }
                catch (Exception e)
                {
                }
            }
        });

		list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Returning false leaves long presses unhandled.
				return false;
			}
		});
	}
    /**单词列表项点击处理**/
	void onItemChosen(int i)
	{
		try
        {
            // In error mode the row at index wordCount is the extra clear row added by the
            // adapter.
            if (listMode == MODE_ERROR && i >= wordCount)//error clear
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle("提示");
                builder.setMessage("确定要清空错误库吗？");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After clearing, wordCount 0 makes refresh build only the clear row;
                        // `words` itself is left as it is.
                        database.clearErrorBook();
                        wordCount = 0;
                        wordAdapter.refresh();
                        wordAdapter.notifyDataSetChanged();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
                return;
            }

            // The button shows playing only if the mode was MODE_ONCE before idleMode is set again
            // below.
            if (database.getAudioMode() == LocalDatabase.MODE_ONCE)
            {
                setPlaying(true);
            }
            else
            {
                setPlaying(false);
            }
            database.setAudioMode(database.settings.idleMode);

            currentIndex = i;
            playForward = true;
            playCurrentWord(true);
            // playState 1 lets any pause timer that advanceWord starts carry on through
            // resumePlayback.
            database.playState = 1;

            updateMarkButton(StrCls.intToBool(words.get(currentIndex).markFlag));

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
	}

	/**
	 * Every row view is built up front, and getView returns the stored view without using
	 * convertView. That is why highlight colours and mark icons set on stored views stay visible.
	 * The count is wordCount, plus one clear row in error mode.
	 */
	public class ListViewAdapter extends BaseAdapter {

		View[] itemViews;
		/**
		 * -1 means no row is highlighted; refresh resets it so an old index is not used against a
		 * new array.
		 */
		private int selectedIndex = -1;

		public ListViewAdapter() {
			itemViews = new View[(listMode == MODE_ERROR) ? (wordCount+1) : wordCount];
			/* 初始化数据 */
			for (int i = 0; i < wordCount; i++) {
				WORD_INFO wordInfo = words.get(i);
				itemViews[i] = createItemView(wordInfo.phonetic,wordInfo.translation,wordInfo.meaning,wordInfo.markFlag > 0,wordInfo.errorFlag > 0);
			}
			if(listMode == MODE_ERROR)
			{
				itemViews[wordCount] = createItemView("", "清空错题库","",false,false);
			}
		}

		public void refresh()
		{
			selectedIndex = -1;

			itemViews = new View[(listMode == MODE_ERROR) ? (wordCount+1) : wordCount];
			for (int i = 0; i < wordCount; i++) {
				WORD_INFO wordInfo = words.get(i);
				itemViews[i] = createItemView(wordInfo.phonetic,wordInfo.translation,wordInfo.meaning,wordInfo.markFlag > 0,wordInfo.errorFlag > 0);
			}
			if(listMode == MODE_ERROR)
			{
				itemViews[wordCount] = createItemView("", "清空错题库","",false,false);
			}
		}
		@Override
		public int getCount() {
			return itemViews.length;
		}

		@Override
		public View getItem(int position) {
			return itemViews[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/* 创建一个View，模拟ListView的一个Item */
		private View createItemView(String phonetic, String translation, String meaning, boolean bookmark, boolean error) {

			/* Item的布局 */
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View itemView = inflater.inflate(R.layout.word_item, null);

			/* 文本对象 */
			TextView text = itemView.findViewById(R.id.enText);
			// Mode 2 blanks this field and ybText; mode 1 blanks chText; mode 0 shows all three.
			if(displayMode == 2)//chinese
			{
				text.setText("");
			}
			else
			{
				text.setText(phonetic);
			}
			// Bold text is used only for courses that are not bilingual.
			if(!isBilingualDb)
			{
				text.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			}

			text = itemView.findViewById(R.id.chText);
			if(displayMode == 1)
			{
				text.setText("");
			}
			else
			{
				text.setText(translation);
			}

			text = itemView.findViewById(R.id.ybText);
			if(displayMode == 2)
			{
				text.setText("");
			}
			else
			{
				text.setText(meaning);
			}

			ImageView img = itemView.findViewById(R.id.imgMark);
			setViewVisible(img,bookmark);

			img = itemView.findViewById(R.id.imgError);
			setViewVisible(img,error);

			// 返回一个组建
			return itemView;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return itemViews[position];
		}

		public void highlightItem(int i)
		{
            try
            {
                if(selectedIndex >= 0)
                {
                    // The previous highlight is cleared to fully transparent before the new row is
                    // coloured.
                    itemViews[selectedIndex].setBackgroundColor(0x00000000);
                }

                // ARGB value: alpha 0x60 over blue.
                itemViews[i].setBackgroundColor(0x600000ff);

                // Rows that fit on screen, e.g. a 1000 px list with an itemHeight of 100 px gives 10.
                // The list scrolls to i - 5, which keeps the highlighted row near the middle.
                int visibleCount = wordListView.getHeight()/itemHeight;
                // Scrolling starts only once the row is past half a screen, so rows near the top
                // stay where they are.
                if(i > visibleCount/2)
                {
                    wordListView.smoothScrollToPositionFromTop(i - visibleCount/2, 0, 500);
                    notifyDataSetChanged();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

			// Set outside the try, so an exception above still leaves the new index recorded.
			selectedIndex = i;
		}

		public void setMarkIcon(int index, boolean mark)
		{
			// Changes the stored view directly; getView returns that same object, so the change
			// appears without a rebuild.
			ImageView img = getItem(index).findViewById(R.id.imgMark);
			setViewVisible(img, mark);
		}
	}

	/**
	 * Calls tickAudio about every 20 ms on its own thread until stop is called.
	 */
	class PlaybackTicker implements Runnable {
		private boolean stopped = false;

		public PlaybackTicker() {
		}

		@Override
		public void run() {
			try {
				while (!stopped) {
					sleepQuietly(20);
					// The flag is checked again after sleeping, so a stop during the sleep skips
					// the last tick.
					if (stopped) {
						return;
					}
					tickAudio();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void stop() {
			this.stopped = true;
		}

		/**
		 * An interrupt is only logged and the loop continues; only stop ends the loop.
		 */
		private void sleepQuietly(int millis) {
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
