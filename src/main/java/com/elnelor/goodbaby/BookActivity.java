/*
 * Shows one book's lessons as a list and routes each tap to a reading page, word page, test or
 * video. onCreate reads the user's membership and the configured lesson status, marks which
 * lessons are locked, and only then builds the adapter, whose row views read those marks once.
 * Taps that need content call prepareLessonDownload, which records the target in pendingLesson (a
 * lesson order, or -1 word, -2 random test, -3 error test) and starts HttpUpdate. HttpUpdate posts
 * to downloadHandler, and onDownloadFinished uses pendingVideoFile or pendingLesson to pick the
 * screen to open. isDownloading blocks most taps while a transfer runs.
 */
package com.elnelor.goodbaby;

import android.content.Context;
import android.content.Intent;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.elnelor.common.DebugCls;
import com.elnelor.common.FileCls;
import com.elnelor.common.HttpUpdate;
import com.elnelor.common.StrCls;
import com.elnelor.common.anUtils;
import com.elnelor.data.BaseDB;
import com.elnelor.data.ExamDatabase;
import com.elnelor.data.GlobalCache;
import com.elnelor.data.KeyData;
import com.elnelor.data.LocalDatabase;
import com.elnelor.data.SyncClient;
import com.elnelor.struct.LESSON_INFO;
import com.elnelor.struct.UI_INFO;

import java.util.ArrayList;
import java.util.List;

public class BookActivity extends fsActivity {

    public  static int requestCodeLesson = 1;
    public  static int defaultLessonStatus = 2;
	public  static int lastLessonStatus = 0;
    
	/**
	 * REQUEST_CODE_ACTIVITY is the code passed when opening ScanPayActivity and AboutActivity;
	 * onActivityResult ignores results with it.
	 */
	private static final int REQUEST_CODE_ACTIVITY = 1;
    private static final int REQUEST_CODE_RESULT   = 2;
    /**
     * Message id for the timer started in onCreate; downloadHandler checks the HttpUpdate message
     * ids before this one.
     */
    private static final int MSG_DOWNLOAD_PROGRESS = 2;

	private ListView lessonListView;
	private ListViewAdapter lessonAdapter;

	SyncClient  syncClient;
	KeyData     keyData;

	LocalDatabase localDb;
	ExamDatabase  examDb;
	DebugCls      debugLog;

	HttpUpdate httpUpdate;

    LinearLayout bottomBar;
    Button btnBack;
    Button btnBalance;
    Button btnEnterPage;
    Button btnErrTest;
    Button btnFavorite;
    Button btnRandTest;
    Button btnScanPay;
    Button btnTaobao;
    Button btnWord;
    Button helpPlay;
    TextView helpTitle;
    ConstraintLayout helpView;
    ImageView imgHomeHint;
    
    /**
     * Number of entries loadLessons put into lessonList; every loop over lessons and the adapter's
     * row count use it.
     */
    int lessonCount;
    boolean isFavorite;
	boolean isMember;
    /**
     * Set by beginDownload and cleared by onDownloadFinished; while true, the word, test and
     * per-row word buttons do nothing.
     */
    boolean isDownloading;
    String currentUnitName;
    int downloadProgress;

	/**
	 * Positions in this list are the same as adapter positions and the index tags stored on row
	 * buttons.
	 */
	List<LESSON_INFO> lessonList = new ArrayList<LESSON_INFO>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_book);
        
        lessonListView = findViewById(R.id.lessonList);
        btnBack = findViewById(R.id.btnBack);
        btnFavorite = findViewById(R.id.btnFavorite);
        imgHomeHint = findViewById(R.id.imgHomeHint);
        btnRandTest = findViewById(R.id.btnRandTest);
        btnErrTest  = findViewById(R.id.btnErrTest);
        btnScanPay  = findViewById(R.id.btnScanPay);
        btnBalance  = findViewById(R.id.btnBalance);
        btnTaobao   = findViewById(R.id.btnTaobao);
        btnEnterPage = findViewById(R.id.btnEnterPage);
        btnWord     = findViewById(R.id.btnWord);
        bottomBar   = findViewById(R.id.bottomBar);
        helpView    = findViewById(R.id.helpView);
        helpTitle   = findViewById(R.id.helpTitle);
        helpPlay    = findViewById(R.id.helpPlay);

        btnBack.setOnClickListener(backClickListener);        
        btnFavorite.setOnClickListener(favoriteClickListener);
        btnRandTest.setOnClickListener(randTestClickListener);
        btnErrTest.setOnClickListener(errTestClickListener);
        btnScanPay.setOnClickListener(scanPayClickListener);
        btnBalance.setOnClickListener(balanceClickListener);
        btnTaobao.setOnClickListener(aboutClickListener);
        btnEnterPage.setOnClickListener(enterPageClickListener);
        btnWord.setOnClickListener(wordTestClickListener);
        helpPlay.setOnClickListener(helpPlayClickListener);

        // Shared objects come from GlobalCache, so they must be filled in before this activity
        // starts; each localDb call below depends on it.
        syncClient = GlobalCache.syncClient;
        localDb    = GlobalCache.localDatabase;
        examDb     = GlobalCache.examDb;
        keyData    = GlobalCache.keyData;
		debugLog   = GlobalCache.debug;
        
        String user = localDb.currentUser();
        // A user counts as a member with either a member account or a license; this decides
        // locking, the bottom bar and the help view.
        isMember = localDb.isMemberUser(user) || localDb.hasLicense(user);
		
		localDb.loadUserState(user);
		
        // Screen class is chosen in order: large screen gives "ipad", else tall gives "iphone5",
        // else "iphone4s"; setUiName uses it to fill localDb.uiInfo, which the next lines read.
        String screenType = anUtils.isLargeScreen()? "ipad" : (anUtils.isTallScreen()? "iphone5" : "iphone4s");
        localDb.setUiName(screenType);
        UI_INFO ui = localDb.uiInfo;
        setImageBitmap(R.id.imgBackground, ui.caption);
        // The version text is the first field of backgroundName split on commas, with the split
        // limited to 3 parts.
        setTextById(R.id.bookVerText, StrCls.split(localDb.uiInfo.backgroundName, ",", 3)[0]);

        // In free mode the favorite button and its hint are hidden, so favorite state is never
        // read.
        if (localDb.isFreeMode())
        {
            btnFavorite.setVisibility(View.INVISIBLE);
            imgHomeHint.setVisibility(View.INVISIBLE);
        }
        else
        {
            isFavorite = localDb.isFavorite(localDb.currentUser());
            updateFavoriteIcon(isFavorite);

            // The hint shows only for a book that is not a favorite while the user has fewer than
            // 2 books, e.g. count 1 and not a favorite shows it, count 2 hides it.
            int cnt = localDb.getUserBookCount();
            if (!isFavorite && (cnt < 2))
                imgHomeHint.setVisibility(View.VISIBLE);
            else
                imgHomeHint.setVisibility(View.INVISIBLE);
        }

        // Lock marks must be set before setupLessonList, because the adapter builds every row once
        // and reads each lesson's published value then.
        lessonCount = localDb.loadLessons(lessonList, false);

        String bookId  = localDb.getBookId(localDb.currentUser());
        String cfgName = localDb.getConfigString(bookId, LocalDatabase.KEY_LESSON_STATUS);		
        
        // The configured lesson status becomes startIndex: lessons before it are unlocked, the
        // rest locked for non-members.
        updateLessonLocks(StrCls.parseIndex(cfgName, 1));
        setupLessonList(lessonListView);

        refreshEnterPageButton();

        // With ui.visible the two test buttons show and the word button depends on bottomRight;
        // otherwise a Chinese course reuses the word button as an exercise button and selects the
        // exam book from the data directory.
        if (ui.visible)
        {
            btnRandTest.setVisibility(View.VISIBLE);
            btnErrTest.setVisibility(View.VISIBLE);
            setViewVisible(btnWord, ui.bottomRight.value > 0);
        }
        else
        {
            btnRandTest.setVisibility(View.INVISIBLE);
            btnErrTest.setVisibility(View.INVISIBLE);
            if (localDb.isChineseCourse() && (ui.bottomRight.value > 0))
            {
                btnWord.setText("练习题");
                examDb.selectBook(LocalDatabase.dataDir);
            }
            else
                btnWord.setVisibility(View.INVISIBLE);
        }

        String helpUrl;
        // Help is offered only to non-members outside free mode with help enabled globally, and
        // only when the helpunlock entry for android is non-empty.
        if (!isMember && !localDb.isFreeMode() && GlobalCache.helpEnabled)
        {
            helpUrl = localDb.readIni("helpunlock", "android", "");
            setViewVisible(helpView, helpUrl.length() > 0);
        }
        else
            setViewVisible(helpView, false);

        setViewVisible(bottomBar, !isMember);

        // The timer posts MSG_DOWNLOAD_PROGRESS to downloadHandler; those messages only update the
        // progress text while a download is running.
        startTimer(100, true, downloadHandler, MSG_DOWNLOAD_PROGRESS);

        // The balance button is hidden here whatever the code above decided.
        btnBalance.setVisibility(View.GONE);
    }

    void openExamBook()
    {
        openActivity(ExamBookActivity.class, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Membership is read again on every resume; when it is now set, all locks and the purchase
        // bars are cleared.
        isMember = localDb.isMemberUser(localDb.currentUser()) || localDb.hasLicense(localDb.currentUser());

        if (isMember)
        {
            localDb.lastLessonId = -1;
            
            clearLessonSelection();
            helpView.setVisibility(View.INVISIBLE);
            bottomBar.setVisibility(View.INVISIBLE);
        }        

        // Outside free mode, when purchase is needed and the device is not bound, a member of this
        // device id is asked to bind; confirming opens AccountActivity through
        // accountClickListener.
        if (!localDb.isFreeMode() && localDb.needsPurchase() && !localDb.isDeviceBound())
        {
            if (localDb.isMemberUser(localDb.currentUser(), localDb.deviceInfo.getDeviceId()))
                showConfirmDialog("提示", "你的会员帐号还未绑定设备，现在去绑定当前设备吗?。", accountClickListener, null);
        }
    }

    /**
     * Sets each lesson's published value, where true means locked as checkLessonLocked uses it,
     * and stores the first locked lesson in localDb.lastLessonId and lastLessonIndex. Needs at
     * least one lesson, as get(0) is read. Example: 5 lessons, startIndex 2, first lessonOrder 3:
     * lessons 0 and 1 unlock, index 2 is the first locked, so lastLessonIndex is 2 and
     * lastLessonId is its order, capped at 3 + 10 = 13.
     */
    void updateLessonLocks(int startIndex)
    {
        boolean isMember = localDb.isMemberUser(localDb.currentUser()) || localDb.hasLicense(localDb.currentUser());
        // Members get every lesson unlocked, both last-lesson values set to -1, and the book saved
        // as favorite, then return early.
        if (isMember)
        {
            for (int i = 0; i < lessonCount; i++)
                lessonList.get(i).published = false;
            localDb.lastLessonId = -1;
			localDb.lastLessonIndex = -1;
            localDb.saveFavorite(localDb.currentUser(), true, true);
            return;
        }

        // 先全部加锁, 再解锁startIndex之前的课节
        for (int i = 0; i < lessonCount; i++)
            lessonList.get(i).published = true;
        for (int i = 0; i < lessonCount; i++)
            if (i < startIndex)
                lessonList.get(i).published = false;

		// lastLessonId 的上限
		int lessonOrderMax = lessonList.get(0).lessonOrder + 10;	

        for (int i = 0; i < lessonCount; i++)
        {
            if (lessonList.get(i).published)
            {
                localDb.lastLessonId = lessonList.get(i).lessonOrder;
				if(localDb.lastLessonId > lessonOrderMax)	
					localDb.lastLessonId = lessonOrderMax;
                localDb.lastLessonIndex = i;
                return;
            }
        }

		// Reached only when no lesson is locked, e.g. startIndex at or above lessonCount; both
		// values then become 1.
		localDb.lastLessonIndex = 1;
		localDb.lastLessonId = 1;
    }    

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
        case REQUEST_CODE_ACTIVITY:
            break;

        // openReadPage passes this code, so returning from ReadActivity
        // refreshes the continue button.
        case REQUEST_CODE_RESULT:
            refreshEnterPageButton();
            break;
        case 0:
            break;
        }
    }

    /**
     * Hides every row's lock icon and unlocks every lesson; lessonAdapter must already exist,
     * which setupLessonList in onCreate ensures before onResume.
     */
    void clearLessonSelection()
    {
        for (int i = 0; i < lessonCount; i++)
        {
            lessonAdapter.setLockVisible(i, false);
            lessonList.get(i).published = false;
        }
    }

    void refreshEnterPageButton()
    {
        // LastPage is stored per user with default 0; the button shows only when it is past the
        // first lesson's order, e.g. first order 5 and stored 0 keeps it hidden.
        int last = localDb.getInt("LastPage", localDb.currentUser(), 0);
        if (last > lessonList.get(0).lessonOrder)
        {
            String pageName = localDb.getPageText(last);
            btnEnterPage.setText(pageName);
            btnEnterPage.setVisibility(View.VISIBLE);
        }
        else
            btnEnterPage.setVisibility(View.INVISIBLE);
    }

    void updateFavoriteIcon(boolean isFavorite)
    {
        if (isFavorite)
            setBackgroundRes(R.id.btnFavorite, R.drawable.word_mark_p);
        else
            setBackgroundRes(R.id.btnFavorite, R.drawable.word_mark_n);
    }

    /**
     * Creates the adapter, which builds all rows at once, and wires the row tap; the selection and
     * long-click listeners do nothing, and the long-click returns false so the event is not
     * consumed.
     */
    void setupLessonList(ListView listView)
    {
    	// 绑定一个适配器   
    	listView.setAdapter(lessonAdapter = new ListViewAdapter(localDb.uiInfo.textSize));  
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
    		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {    		
    			// A failing tap is only logged so the list stays usable.
    			try {
                    onLessonItemClick(position);
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }
    		}    		
    	});
    	listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}   		
    	});
    	
    	listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
	            return false;  
			}    		
    	});    
    }
    
    /**
     * Returns true and shows the purchase message when the lesson's published value is set;
     * callers stop on true.
     */
    boolean checkLessonLocked(int index)
    {
        if (!lessonList.get(index).published)
            return false;
        else
        {
            showMessage("该课程需要付费购买才能使用。");
            return true;
        }
    }

    View.OnClickListener wordTestClickListener  = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            try {
                // Chinese courses open the exam book; other courses select the "Word" lesson and
                // use download code -1, which makes onDownloadFinished open the word page.
                if (isDownloading) return;
                
				if (localDb.isChineseCourse())
				{
                    openExamBook();
				}
				else
				{
					if (localDb.setCurrentLesson("Word"))
					{
						if (prepareLessonDownload(-1))
							openWordPage();
					}
				}
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    };

    void openWordPage()
    {
        // The user's word config is opened before WordActivity starts.
        localDb.openWordConfig(localDb.currentUser());
        openActivity(WordActivity.class, 0);
    }

    /**
     * Members get the default lesson id; others get the order of the first lesson whose published
     * value is set, or the default when none is.
     */
    int firstUnlockedPage()
    {
        int lessonIndex;
        if (isMember)
            return localDb.getDefaultLessonId();

        for (lessonIndex = 0; lessonIndex < lessonCount; lessonIndex++)
        {
            LESSON_INFO lesson = lessonList.get(lessonIndex);
            if (lesson.published)
                return lesson.lessonOrder;
        }
        return localDb.getDefaultLessonId();
    }

    /**
     * Returns true when the caller may open its screen now. lessonIndex is a list index, or -1 for
     * words, -2 for the random test, -3 for the error test; the same value goes into pendingLesson
     * for the negative cases. Free mode returns true with no download.
     */
    boolean prepareLessonDownload(int lessonIndex)
    {
        String screenName;
        int pageCount;

        if (localDb.isFreeMode()) return true;
        
        screenName = localDb.getPayConfig("pay");
        pageCount  = localDb.getPayCount("pay");
        // A book without pay pages cannot be used, so the activity closes and callers get false.
        if (pageCount <= 0)
        {
            showMessage("课本配置不完整");
            finish();
            return false;
        }

        // Members with a real lesson download with the "pay" screen config and its page count;
        // everyone else gets a fresh unit_down.ini describing only the requested unit.
        if (isMember && (lessonIndex >= 0))
        {
            pendingLesson = lessonList.get(lessonIndex).lessonOrder;
        }
        else
        {
            screenName = "unit_down.ini";

            // The old file and its cached config are removed first so entries from an earlier unit
            // cannot carry into this download.
            FileCls.deleteFile(BaseDB.dataDir + "unit_down.ini");
            localDb.clearDownloadConfig("unit_down.ini");

            if (lessonIndex >= 0)
            {
                int first = firstUnlockedPage();
                pendingLesson = lessonList.get(lessonIndex).lessonOrder;
                localDb.writeDownloadInfo("unit_down.ini", lessonList.get(lessonIndex).lessonOrder, first);
                currentUnitName = lessonList.get(lessonIndex).lessonId;
            }
            else
            {
                pendingLesson = lessonIndex;
                currentUnitName = "单词";
                localDb.writeDownloadUnit("unit_down.ini", "");
            }
            // The page count now comes from the rebuilt unit file rather than the pay config.
            pageCount = FileCls.readIniValue(BaseDB.dataDir + "unit_down.ini");
        }

        return startUnitDownload(screenName, pageCount);
    }

    /**
     * Returns true only when HttpUpdate.download returns 0; the HttpUpdate is created once and
     * reused, with the URL, directory and screen passed again on each download.
     */
    boolean startUnitDownload(String screenName, int pageCount)
    {
        // Clearing the video name makes onDownloadFinished open a lesson or test instead of
        // playing a video.
        pendingVideoFile = "";

        if (httpUpdate == null)
            httpUpdate = new HttpUpdate(localDb.bookServerUrl, BaseDB.dataDir, screenName, localDb.updateConfig, downloadHandler);

        if (httpUpdate.download(localDb.bookServerUrl, BaseDB.dataDir, screenName, pageCount) == 0)
            return true;

        return false;
    }

    String pendingVideoFile = "";
    /**
     * Downloads one video through a one-line video_down.ini. pendingVideoFile holds the file name,
     * so onDownloadFinished plays it instead of opening a lesson.
     */
    void startVideoDownload(String url)
    {
        String baseUrl = FileCls.baseUrlOf(url);
        String fileName = pendingVideoFile = FileCls.getFileName(url);
        // The config is a single line of file name, a bar and a fixed number, read back just below
        // to get the page count.
        String configStr = fileName + "|14193416";
        String configFile = LocalDatabase.dataDir + "video_down.ini";

        FileCls.writeFile(configFile, configStr);

        int totalPages = FileCls.readIniValue(configFile);
        showProgress("正在下载...", 60);

        if (httpUpdate == null)
            httpUpdate = new HttpUpdate(baseUrl, BaseDB.dataDir, "video_down.ini", localDb.updateConfig, downloadHandler);

        httpUpdate.download(baseUrl, BaseDB.dataDir, "video_down.ini", totalPages);
    }

    View.OnClickListener helpPlayClickListener  = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            try {
                String url = localDb.readIni("helpunlock", "android", "");
                // Entries without the "downhttp" marker open as plain URLs; with it, every marker
                // is replaced by "http" and the file is played locally or downloaded first.
                if (!StrCls.containsText(url, "downhttp"))
                {
                    openUrl(url);
                    return;
                }

                url = url.replaceAll("downhttp", "http");

                String fileName = FileCls.getFileName(url);

                // Set before the existence check, so a download started below plays this file when
                // it finishes.
                pendingVideoFile = FileCls.getFileName(url);

                if (FileCls.fileExists(anUtils.baseDir + fileName))
                    openActivity(VideoActivity.class, 0, "1", anUtils.baseDir + fileName);
                else
                    startVideoDownload(url);
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    };

	/**
	 * Locked rows stop here; free mode goes straight to the word page; otherwise the read page
	 * opens only when prepareLessonDownload allows it.
	 */
	void onLessonItemClick(int index)
    {
        if (checkLessonLocked(index))
            return;

        LESSON_INFO lesson = lessonList.get(index);

        if (localDb.isFreeMode())
        {
            localDb.setCurrentLesson(lesson.lessonId);
            openWordPage();
            return;
        }

        if (prepareLessonDownload(index))
            openReadPage(lesson.lessonOrder);
    }

    /**
     * Clears the user's last page and page offset, stores lessonOrder as the new last page, then
     * starts ReadActivity with REQUEST_CODE_RESULT so the continue button is refreshed on return.
     */
    void openReadPage(int lessonOrder)
    {
        try
        {
            localDb.clearLastPage(localDb.currentUser());
            localDb.pageOffset = 0;
            localDb.setLastPage(lessonOrder);

            openActivity(ReadActivity.class, REQUEST_CODE_RESULT);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    View.OnClickListener part2ClickListener  = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            try {
                // The tag is the row index set in createLessonItemWithParts, which wires this
                // listener only when a second part exists, so partList.get(1) is present.
                int index = StrCls.parseIndex(v.getTag().toString());
                if (checkLessonLocked(index))
                    return;

                LESSON_INFO lesson = lessonList.get(index);

                if (localDb.isFreeMode())
                {
                    localDb.setCurrentLesson(lesson.lessonId);
                    openWordPage();
                    return;
                }

                if (prepareLessonDownload(index))
                    openReadPage(lesson.partList.get(1).startPage);
                else
                    pendingLesson = lesson.partList.get(1).startPage;
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    };

    View.OnClickListener wordClickListener  = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            try {
                if (isDownloading) return;

                int index = StrCls.parseIndex(v.getTag().toString());
                if (checkLessonLocked(index))
                    return;

                LESSON_INFO lesson = lessonList.get(index);

                // The per-row word button selects that lesson's word set and uses code -1, so a
                // finished download opens the word page.
                if (localDb.setCurrentLesson(lesson.lessonId) && prepareLessonDownload(-1))
                    openWordPage();
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Target for onDownloadFinished: 0 or more is a page or lesson order to read, -2 the random
     * test, -3 the error test, any other negative the word page.
     */
    int pendingLesson;
    int downloadCounter = 0;
    long downloadStartTime = 0;
    /**
     * Shows the progress dialog for the estimated seconds, starts the transfer and resets the
     * counters; isDownloading now blocks repeat taps.
     */
    void beginDownload(int totalSeconds)
    {
        showProgress("正在下载课本[0%]", totalSeconds);

        httpUpdate.start();

        isDownloading = true;
        downloadProgress = 0;
        downloadCounter = 0;
        downloadStartTime = System.currentTimeMillis();
    }

    void onDownloadReady()
    {
        try
        {
            // Nothing starts unless both sizes are positive; isDownloading then stays false.
            if ((httpUpdate.downloadSize > 0) && (httpUpdate.totalSize > 0))
            {
                // 按下载大小估算进度条时长
                int totalSec = httpUpdate.totalSize / 1024 / 30;
                beginDownload(totalSec);
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    void onDownloadFinished()
    {
        try
        {
            setProgressMessage("下载完成");
            hideProgress();
            isDownloading = false;

            // A pending video is played and the method returns early, skipping the state reset and
            // favorite save below.
            if (!StrCls.isEmpty(pendingVideoFile))
            {
                openActivity(VideoActivity.class, 0, "1", anUtils.baseDir+pendingVideoFile);
                return;
            }
            else
            {
                if (pendingLesson >= 0)
                {
                    localDb.clearLastPage(localDb.currentUser());
                    openReadPage(pendingLesson);
                }
                else
                    if (pendingLesson == -2)
                    {
                        localDb.openWordConfig(localDb.currentUser());
                        localDb.testType = LocalDatabase.TEST_TYPE_RAND;
                        openActivity(TestReadyActivity.class, 0);
                    }
                    else
                        if (pendingLesson == -3)
                        {
                            localDb.openWordConfig(localDb.currentUser());
                            localDb.testType = LocalDatabase.TEST_TYPE_ERR;
                            openActivity(TestReadyActivity.class, 0);
                        }
                        else
                            openWordPage();
            }
            // After opening the target screen, the user's last state is reset and the book is
            // saved as favorite with the current membership.
            localDb.resetLastState(localDb.currentUser());
            localDb.saveFavorite(localDb.currentUser(), isMember);
        } catch (Exception ex)
        {
            // On failure the progress dialog is still hidden so the screen is not left blocked.
            ex.printStackTrace();
            hideProgress();
        }
    }

    void showDownloadPercent()
    {
        int percent = httpUpdate.getPercent();
        // The doubled percent sign prints a literal "%" after the number, e.g. 42 gives "[42%]".
        String msg = String.format("正在下载[%d%%]...", percent);
        setProgressMessage(msg);
    }

	/**
	 * Created with the no-argument constructor, so messages run on the thread that builds the
	 * activity; the UI calls in these branches depend on that.
	 */
	public Handler downloadHandler = new Handler() 
   	{
			   
           public void handleMessage(Message msg) {
        	   try {
        		   if (msg.what == HttpUpdate.MSG_READY)
        			    onDownloadReady();
        		   else
        		   if (msg.what == HttpUpdate.MSG_FINISHED)
        			    onDownloadFinished();
        		   else
        		   if (msg.what == HttpUpdate.MSG_PERCENT)
        	         	showDownloadPercent();
                   else
                   if ((msg.what == MSG_DOWNLOAD_PROGRESS) && (httpUpdate != null) && isDownloading)
                   {
                        int percent = httpUpdate.getPercent();
                        String msgStr = String.format("正在下载[%d%%]...", percent);
                        setProgressMessage(msgStr);
                   }
           	   } catch (Exception ex)
           	   {
           		   ex.printStackTrace();
           	   }
           }
	}; 

    View.OnClickListener scanPayClickListener  = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            try {
				// A pay index is derived from localDatabase.scanPayIndex, turned into a pay code
				// and passed to ScanPayActivity with request code 1, whose result is ignored.
				int scanPayIndex = StrCls.nextIndex(0, GlobalCache.localDatabase.scanPayIndex, 1);
                openActivity(ScanPayActivity.class, 1, StrCls.payCodeOf(scanPayIndex), "");
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    };

    View.OnClickListener balanceClickListener  = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            try {
                // Only a logged-out user gets a message; otherwise the tap has no effect.
                if (localDb.isLoggedOut())
                    showMessage("余额购买必须登录会员帐号才能进入购买。");
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    };

    View.OnClickListener aboutClickListener  = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            try {
                // Attached to btnTaobao in onCreate; opens AboutActivity with request code 1.
                openActivity(AboutActivity.class, 1);
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    };

    View.OnClickListener backClickListener  = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            try {
                finish();
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    };

    View.OnClickListener randTestClickListener  = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            try {
                if (isDownloading) return;
                
                String user = localDb.currentUser();
                // Tests are allowed only when the last lesson is unlocked.
                if (checkLessonLocked(lessonCount-1))
                    return;

                // Code -2 makes a finished download open the random test; when no download is
                // needed the test opens right here.
                if (!prepareLessonDownload(-2))
                    return;

                if (!localDb.openWordConfig(user))
                {
                    showMessage("openWordConfig failed");
                    return;
                }

                localDb.testType = LocalDatabase.TEST_TYPE_RAND;
                openActivity(TestReadyActivity.class, 0);
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    };

    View.OnClickListener errTestClickListener  = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            try {
                if (isDownloading) return;
                
                String user = localDb.currentUser();
                // Same gate as the random test: the last lesson must be unlocked.
                if (checkLessonLocked(lessonCount-1))
                    return;

                // Code -3 makes a finished download open the error test.
                if (!prepareLessonDownload(-3))
                    return;

                if (!localDb.openWordConfig(user))
                {
                    showMessage("openWordConfig failed");
                    return;
                }

                localDb.testType = LocalDatabase.TEST_TYPE_ERR;
                openActivity(TestReadyActivity.class, 0);
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    };

    View.OnClickListener favoriteClickListener  = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            try {
                // The value is toggled first; when adding would pass the home limit it is set back
                // to false, so the icon stays as it was.
                isFavorite = !isFavorite;
                if (isFavorite)
                {
                    if (!localDb.canAddHomeBook(localDb.currentUser()))
                    {
                        isFavorite = false;
                        showMessage("首页最多能放置2个课本");
                        return;
                    }

                    // Adding also hides the hint, which onCreate shows only for non-favorite
                    // books.
                    localDb.saveFavorite(localDb.currentUser(), isMember);
                    imgHomeHint.setVisibility(View.INVISIBLE);
                }
                else
                    localDb.removeFavorite(localDb.currentUser());
                updateFavoriteIcon(isFavorite);
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    };

    View.OnClickListener enterPageClickListener  = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            try {
                // Resumes the stored LastPage; openReadPage clears it and then stores the same
                // value again.
                int last = localDb.getInt("LastPage", localDb.currentUser(), 0);
                openReadPage(last);
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    };

    View.OnClickListener accountClickListener  = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            try {
                // Failures opening the account screen are dropped without logging.
                openActivity(AccountActivity.class, 0);
            } catch (Exception ex)
            {
            }
        }
    };



	//=======================LessonListView========================
	public class ListViewAdapter extends BaseAdapter
	{
		/**
		 * One view per lesson, built in the constructor and returned from getView each time, so
		 * rows are never recycled and setLockVisible can change them in place.
		 */
		View[] itemViews;  
		int selectedIndex;
		
		@Override
        public int getCount()
        {
	         return itemViews.length;
	    }  	    
	    
		@Override
        public View getItem(int position)
        {
	         return itemViews[position];
	    }
	    
		@Override
        public long getItemId(int position)
        {
	         return position;
	    }

        /**
         * Row for two-part lessons: the lock icon follows hasKey, and the second-part button gets
         * the row index and part2ClickListener only when part2 text is non-empty.
         */
        private View createLessonItemWithParts(String text, String part1, String part2, String pageName,
                boolean hasKey, boolean hasWord, int index)
        {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.lesson_item2, null);

            // 锁图标
            ImageView imgLock = view.findViewById(R.id.imgLock);
            setViewVisible(imgLock, hasKey);

            TextView textTV = view.findViewById(R.id.textTitle);
            textTV.setText(text);

            TextView textTV1 = view.findViewById(R.id.textPart1);
            textTV1.setText(part1);

            TextView textTV2 = view.findViewById(R.id.textPart2);
            textTV2.setText(part2);

            if (!StrCls.isEmpty(part2))
            {
                Button part2Btn = view.findViewById(R.id.btnPart2);
                part2Btn.setTag(index);
                part2Btn.setOnClickListener(part2ClickListener);
            }

            Button wordBtn = view.findViewById(R.id.btnWord);
            // Without words the button stays in the layout but is hidden, keeping the row's shape.
            if (hasWord)
            {
                wordBtn.setTag(index);
                wordBtn.setOnClickListener(wordClickListener);
            }
            else
                wordBtn.setVisibility(View.INVISIBLE);

            return view;
        }
		
		/**
		 * Standard row: lock icon from hasKey, lesson icon removed from layout when no icon name
		 * is set, title, "page " plus the page text, and an optional word button tagged with the
		 * row index.
		 */
		private View createLessonItemView(String text, String pageName, String iconName,
			boolean hasKey, boolean hasWord, int index)
  		{		  
	  		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	  		View view = inflater.inflate(R.layout.lesson_item, null);

	  		// 锁图标  
	  		ImageView imgLock = view.findViewById(R.id.imgLock);
            setViewVisible(imgLock, hasKey);
	  		  
            // 课节图标
	  		ImageView imgView = view.findViewById(R.id.imgIcon);
            if (StrCls.isEmpty(iconName))
                imgView.setVisibility(View.GONE);
            else
	  		    setImageBitmap(imgView, iconName);

	  		// 课节名称
	  		TextView textTV = view.findViewById(R.id.textTitle);
	  		textTV.setText(text);		

	  		// 课节页面
	  		textTV = view.findViewById(R.id.textPage);
	  		textTV.setText("page "+pageName);

            // word
            Button wordBtn = view.findViewById(R.id.btnWord);
            if (hasWord)
            {
                wordBtn.setTag(index);
                wordBtn.setOnClickListener(wordClickListener);   
            }
            else
                wordBtn.setVisibility(View.INVISIBLE);			  
	  		return view;		
  		}

        /**
         * Chinese-course row: no icon, page text shown in square brackets, same lock and
         * word-button rules as the other rows.
         */
        private View createChineseLessonItemView(String text, String pageName,
                                             boolean hasKey, boolean hasWord, int index)
        {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.lesson_item_ch, null);

            // 锁图标
            ImageView imgLock = view.findViewById(R.id.imgLock);
            setViewVisible(imgLock, hasKey);

            // 课节名称
            TextView textTV = view.findViewById(R.id.textTitle);
            textTV.setText(text);

            // 课节页面
            textTV = view.findViewById(R.id.textPage);
            textTV.setText("["+pageName+"]");

            // word
            Button wordBtn = view.findViewById(R.id.btnWord);
            if (hasWord)
            {
                wordBtn.setTag(index);
                wordBtn.setOnClickListener(wordClickListener);
            }
            else
                wordBtn.setVisibility(View.INVISIBLE);

            return view;
        }
		
        /**
         * The row count is fixed to lessonCount at construction, so a later change to lessonList
         * needs a new adapter. Chinese courses are checked before previewMode, so they never use
         * the two-part layout.
         */
        public ListViewAdapter(int previewMode)
        {
	    	itemViews = new View[lessonCount];				
			for(int i = 0; i < itemViews.length; i++)
            {
                LESSON_INFO info = lessonList.get(i);

                if (localDb.isChineseCourse())
                {
                    itemViews[i] = this.createChineseLessonItemView(info.lessonId, localDb.getPageText(info.lessonOrder), info.published, info.hasWords, i);
                }
                else
                if (previewMode == 1)
				{
                    String title = info.lessonId+" "+info.lessonName;
                    // Each part reads "name id"; a missing part gives an empty string, which keeps
                    // the second-part button unwired.
                    String part1 = (info.partList.size() > 0)? String.format("%s %s", info.partList.get(0).partName, info.partList.get(0).partId) : "";
                    String part2 = (info.partList.size() > 1)? String.format("%s %s", info.partList.get(1).partName, info.partList.get(1).partId) : "";
					itemViews[i] = this.createLessonItemWithParts(title, part1, part2, localDb.getPageText(info.lessonOrder), info.published, info.hasWords, i);
				}
                else
				{
                    String title = info.lessonId+" "+info.lessonName;
					itemViews[i] = this.createLessonItemView(title, localDb.getPageText(info.lessonOrder), info.iconName, info.published, info.hasWords, i);
				}
            }
        }

		@Override
        public View getView(int position, View convertView, ViewGroup parent)
        {  
		    // convertView is ignored because every row already has its own stored view.
		    return itemViews[position];
		}
	    
		// 设置指定item的锁图标是否可见
	    public void setLockVisible(int index, boolean isVisible)
        {
			// Looks up imgLock in the stored row view; each row layout has one, so this works for
			// all three row types.
			ImageView imgView = (ImageView)this.getItem(index).findViewById(R.id.imgLock);  
			if (isVisible)
                imgView.setVisibility(View.VISIBLE);
			else
                imgView.setVisibility(View.INVISIBLE);
	    }	
	}		
}
