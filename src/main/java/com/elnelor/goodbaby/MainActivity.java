/*
 * Builds the app's start screen: it sets up shared device and path globals in anUtils, copies
 * bundled config files, creates the user's KeyData and LocalDatabase, and starts a SyncClient on
 * its own thread before filling in the screen. The flow then splits on localDb.isReviewMode():
 * review mode draws the "ReviewBook" shelf as buttons added in code, while the normal path fills
 * the two fixed book slots, checks root.ini for updates and shows the version, mall, VIP,
 * announcement, notice and forced-update prompts. Book and category taps reload their lists from
 * localDb, set the chosen book's state on localDb (also published through GlobalCache), and then
 * open the screen that fits the book's UI type. messageHandler receives SyncClient and HttpUpdate
 * messages and refreshes the announcement and notice or applies a pending update.
 */
package com.elnelor.goodbaby;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.elnelor.common.DebugCls;
import com.elnelor.common.FileCls;
import com.elnelor.common.HttpUpdate;
import com.elnelor.common.StrCls;
import com.elnelor.common.anUtils;
import com.elnelor.data.BaseClient;
import com.elnelor.data.BaseDB;
import com.elnelor.data.GlobalCache;
import com.elnelor.data.KeyData;
import com.elnelor.data.LocalDatabase;
import com.elnelor.data.SyncClient;
import com.elnelor.struct.BOOK_INFO;
import com.elnelor.struct.LESSON_INFO;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends fsActivity {

    DebugCls debugCls;
    /**
     * Set only by the catch in onCreate; settingsClickListener prints its stack trace.
     */
    Throwable startupError;
    /**
     * Time in milliseconds of the last back press that showed the exit toast; 0 means the next
     * press always shows the toast first.
     */
    private long lastBackPressTime = 0;
    ConstraintLayout backLayout;
    Guideline guidelineBook;
    Guideline guidelineCategory;
    LinearLayout bookLayout;
    LinearLayout bookLayout1;
    LinearLayout bookLayout2;
    LinearLayout categoryLayout;
    ImageView imgTitle;
    ImageView imgSubtitle;
    TextView textVer;
    TextView textHint;
    Button btnMall;
    Button btnVip;
    Button btnSuggest;
    Button btnHand;
    Button btnShop;
    Button btnSet;
    ImageView imgFrame;
    ImageButton btnBook1;
    ImageButton btnBook2;
    TextView textBook1;
    TextView textBook2;
    Button btnCategory0;
    Button btnCategory1;
    Button btnCategory2;
    Button btnCategory3;
    Button btnCategory4;
    Button btnCategory5;

    Button btnAnnounce;
    ConstraintLayout noticeLayout;
    Button btnNotice;
    Button btnCloseNotice;
    ImageView imgNotice;
    TextView textNotice;
    int spareCounter = 0;

    /**
     * Book, user and config state shared with other screens through GlobalCache.localDatabase; the
     * click handlers write the chosen book's code, paths and config text here before opening a
     * screen.
     */
    protected LocalDatabase localDb = new LocalDatabase();
    /**
     * 登录请求码
     */
    static int loginRequestCode = 1001;
    /**
     * Books loaded by the last call that filled bookList; bookList is refilled in place, and the
     * book button tags are indexes into it.
     */
    int bookCount;
    List<BOOK_INFO> bookList = new ArrayList<BOOK_INFO>();
    protected int categoryCount;
    protected List<BOOK_INFO> categoryList = new ArrayList<BOOK_INFO>();
    HttpUpdate httpUpdate;
    SyncClient syncClient;
    KeyData keyData;
    /**
     * Review mode as it was during onCreate; messageHandler compares it with the current value to
     * see whether a sync has moved the app out of review mode.
     */
    boolean reviewMode = false;
    /**
     * Names of the startup steps reached, shown by showHintText so a failure can be traced to the
     * last step logged.
     */
    List<String> logLines = new ArrayList<String>();
    /**
     * Sixth field of NoticeInfo, kept for noticeClickListener; it keeps its old value if a later
     * notice has only five fields.
     */
    String noticeAction;
    /**
     * Second field of ForceUpdateInfo, opened by forceUpdateListener.
     */
    String forceUpdateUrl;

    /**
     * Ends with "/" so callers can append a file name directly, as in anUtils.baseDir + rootName.
     */
    String getAppDirPath() {
        return getFilesDir().getPath() + "/";
    }

    /**
     * Lowercases the device id and keeps only its last 30 characters; a 40-character id gives
     * substring(10, 40), while an id of 30 or fewer characters is returned whole.
     */
    String getDeviceId_2() {
        String s = anUtils.getDeviceId(this).toLowerCase();
        if (s.length() <= 30) {
            return s;
        } else {
            return s.substring(s.length() - 30, s.length());
        }
    }

    /**
     * Empty or null text is stored as "null" so every call still adds a visible line.
     */
    void addLog(String text) {
        if (StrCls.isEmpty(text)) {
            logLines.add("null");
        } else {
            logLines.add(text);
        }
    }

    /**
     * Joins the startup log with CRLF, adds a dashed separator and then the detail text, and uses
     * a small font so a stack trace fits.
     */
    void showHintText(String detail) {
        String s;
        s = StrCls.join(logLines, "\r\n", 0);
        s += "\r\n---------------------------------\r\n" + detail;
        textHint.setText(s);
        textHint.setTextSize(12.0f);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // One try covers the whole startup, so any failure skips the remaining steps and falls
        // through to the error display in the catch.
        try {
            addLog("onCreate");
            Display display = getWindowManager().getDefaultDisplay();
            anUtils.displayWidth = display.getWidth();
            anUtils.displayHeight = display.getHeight();

            backLayout = findViewById(R.id.backLayout);
            guidelineBook = findViewById(R.id.guidelineBook);
            guidelineCategory = findViewById(R.id.guidelineCategory);
            bookLayout = findViewById(R.id.bookLayout);
            bookLayout1 = findViewById(R.id.bookLayout1);
            bookLayout2 = findViewById(R.id.bookLayout2);
            categoryLayout = findViewById(R.id.categoryLayout);
            imgTitle = findViewById(R.id.imgTitle);
            imgSubtitle = findViewById(R.id.imgSubtitle);
            textVer = findViewById(R.id.textVer);
            textHint = findViewById(R.id.textHint);
            btnMall = findViewById(R.id.btnMall);
            btnVip = findViewById(R.id.btnVip);
            btnSuggest = findViewById(R.id.btnSuggest);
            btnHand = findViewById(R.id.btnHand);
            btnShop = findViewById(R.id.btnShop);
            btnSet = findViewById(R.id.btnSet);
            imgFrame = findViewById(R.id.imgFrame);
            btnBook1 = findViewById(R.id.btnBook1);
            btnBook2 = findViewById(R.id.btnBook2);
            textBook1 = findViewById(R.id.textBook1);
            textBook2 = findViewById(R.id.textBook2);
            btnCategory0 = findViewById(R.id.btnCategory0);
            btnCategory1 = findViewById(R.id.btnCategory1);
            btnCategory2 = findViewById(R.id.btnCategory2);
            btnCategory3 = findViewById(R.id.btnCategory3);
            btnCategory4 = findViewById(R.id.btnCategory4);
            btnCategory5 = findViewById(R.id.btnCategory5);
            btnAnnounce = findViewById(R.id.btnAnnounce);
            noticeLayout = findViewById(R.id.noticeLayout);
            btnNotice = findViewById(R.id.btnNotice);
            btnCloseNotice = findViewById(R.id.btnCloseNotice);
            imgNotice = findViewById(R.id.imgNotice);
            textNotice = findViewById(R.id.textNotice);

            // Main views stay hidden until the chosen path decides what to show; only the normal
            // path makes them visible again.
            setMainViewsVisibility(View.INVISIBLE);
            btnMall.setVisibility(View.INVISIBLE);

            addLog("setOnClickListener");
            btnMall.setOnClickListener(mallClickListener);
            btnVip.setOnClickListener(vipClickListener);
            btnSuggest.setOnClickListener(suggestClickListener);
            btnHand.setOnClickListener(appClickListener);
            btnSet.setOnClickListener(settingsClickListener);
            btnAnnounce.setOnClickListener(announceClickListener);
            btnNotice.setOnClickListener(noticeClickListener);
            btnCloseNotice.setOnClickListener(closeNoticeListener);

            textHint.setText("");
            // Tags are strings holding indexes into bookList and categoryList; the listeners parse
            // them with StrCls.toInt.
            btnBook1.setTag("0");
            btnBook1.setOnClickListener(bookClickListener);
            btnBook2.setTag("1");
            btnBook2.setOnClickListener(bookClickListener);

            btnCategory0.setTag("0");
            btnCategory0.setOnClickListener(categoryClickListener);
            btnCategory1.setTag("1");
            btnCategory1.setOnClickListener(categoryClickListener);
            btnCategory2.setTag("2");
            btnCategory2.setOnClickListener(categoryClickListener);
            btnCategory3.setTag("3");
            btnCategory3.setOnClickListener(categoryClickListener);
            btnCategory4.setTag("4");
            btnCategory4.setOnClickListener(categoryClickListener);
            btnCategory5.setTag("5");
            btnCategory5.setOnClickListener(categoryClickListener);

            addLog("AppPath");
            // baseDir has to be set before rawToFile and KeyData below, which both take files
            // under it.
            anUtils.baseDir = this.getAppDirPath();
            anUtils.deviceModel = anUtils.getDeviceModel();
            anUtils.osVersion = anUtils.getReleaseVersion();

            String androidId = anUtils.getAndroidId(this);

            anUtils.androidId = androidId;
            // The shortened device id is also the id passed to KeyData below.
            anUtils.reservedTextTwo = getDeviceId_2();
            addLog(anUtils.reservedTextTwo);
            anUtils.setResources(getResources(), this.getPackageName(), anUtils.baseDir);

            anUtils.appName = this.getString(R.string.app_name);
            debugCls = new DebugCls(null);
            GlobalCache.debug = debugCls;

            addLog("rawToFile");
            anUtils.rawToFile("main_book.txt", true);
            anUtils.rawToFile("main_setui.txt", true);
            anUtils.rawToFile("mainconfig.txt");
            anUtils.rawToFile("debugconfig.txt");
            anUtils.rawToFile("bookconfig.txt");
            anUtils.rawToFile("textconfig.txt");

            addLog("KeyData:" + anUtils.reservedTextTwo);
            // KeyData supplies the userName and userKey that the database and the sync client are
            // opened with.
            keyData = new KeyData(anUtils.baseDir, anUtils.reservedTextTwo);
            addLog("KeyData.UserName=" + keyData.userName);

            GlobalCache.keyData = keyData;
            GlobalCache.localDatabase = localDb;

            // The Pad-/Phone- prefix must be added before initDatabase and SyncClient below, which
            // both receive deviceModel.
            if (anUtils.checkLargeScreen(this)) {
                anUtils.deviceModel = "Pad-" + anUtils.deviceModel;
            } else {
                anUtils.deviceModel = "Phone-" + anUtils.deviceModel;
            }

            addLog("LocalDB:" + keyData.userName);

            addLog("anUtils.AppPath:" + anUtils.baseDir);
            addLog("BaseDB.dataDir:" + BaseDB.dataDir);

            // The database has to be opened before SyncClient is built, because the client
            // receives localDb and takes its server address from it.
            localDb.initDatabase(anUtils.baseDir, keyData.userKey, keyData.userName, keyData.userName, anUtils.androidId + "," + anUtils.osVersion, anUtils.deviceModel, GlobalCache.appId, null);

            addLog("LocalDB.UserName=" + localDb.userName);

            addLog("SyncClient");
            // Runs on a background thread and reports back through messageHandler; it is shared
            // with other screens through GlobalCache and localDb.syncClient.
            syncClient = new SyncClient(anUtils.baseDir, keyData.userName, keyData.userKey, GlobalCache.appId, anUtils.androidId + "," + anUtils.osVersion, anUtils.deviceModel, localDb, false);
            syncClient.handler = messageHandler;
            syncClient.serverAddress = localDb.getServerAddress();
            Thread thread = new Thread(syncClient);
            thread.start();

            GlobalCache.syncClient = syncClient;
            localDb.syncClient = syncClient;

            // A seed of 0 counts as unset and is replaced by a random one.
            if (keyData.getSeed() == 0) {
                int seed = StrCls.randomInt();
                keyData.setSeed(seed);
            }

            syncClient.setToken(localDb.userInfo.loginToken);
            syncClient.addHandler(messageHandler);

            String appUrl = localDb.getAppValue("AppUrl");
            // The suggestion and app buttons are hidden only when review mode is on and no AppUrl
            // is configured; any configured AppUrl shows them even in review mode.
            if (!localDb.isReviewMode() || !StrCls.isEmpty(appUrl)) {
                btnSuggest.setVisibility(View.VISIBLE);
                btnHand.setVisibility(View.VISIBLE);
            } else {
                //审核模式
                btnSuggest.setVisibility(View.INVISIBLE);
                btnHand.setVisibility(View.INVISIBLE);
            }

            reviewMode = localDb.isReviewMode();
            if (reviewMode) {
                addLog("showReviewBook");
                showReviewBooks();
                imgFrame.setVisibility(View.INVISIBLE);
                bookLayout.setVisibility(View.INVISIBLE);
                // With the fixed book slots hidden, the guideline moves up so the code-built
                // review shelf has room.
                guidelineBook.setGuidelinePercent(0.3f);

                addLog("showPrivacy");
                showPrivacyIfNeeded();
                addLog("finish");
            } else {
                addLog("showMainBook");
                loadMainBooks();

                addLog("set title");
                setImageBitmap(imgTitle, "title.png");
                imgSubtitle.setVisibility(View.INVISIBLE);

                // Turned back on only here, after the shelf is loaded; the config checks below
                // then adjust single views.
                setMainViewsVisibility(View.VISIBLE);

                // Test mode reads root.ini from fixed addresses, while loadRootConfig takes its
                // addresses from config with defaults.
                if (localDb.isTestMode()) {
                    addLog("loadTestRootConfig");
                    textHint.setText("测试");
                    loadTestConfig();
                } else {
                    addLog("loadRootConfig");
                    loadRootConfig();
                }
                imgFrame.setVisibility(View.INVISIBLE);

                addLog("showVerInfo");
                showVersionInfo();

                addLog("showMallButton");
                updateMallButton();

                addLog("showVipButton");
                updateVipButton();

                addLog("showAnnounce");
                showAnnounce();

                addLog("showNotice");
                showNotice();

                addLog("showUpgradeInfo");
                checkForceUpdate();
                addLog("finish");
            }
            // The settings button is hidden on every path, including review mode; its listener
            // stays wired.
            btnSet.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            // On failure the screen shows the version line, the steps logged so far, the device id
            // and device list when logged in, and the first lines of the stack trace in textHint.
            e.printStackTrace();
            this.startupError = e;
            textVer.setText(String.format("版本 V%s(android%s)", GlobalCache.getAppVersion(), anUtils.osVersion));
            textVer.setVisibility(View.VISIBLE);
            if (localDb.isLoggedIn()) {
                addLog("deviceId:" + localDb.userName);
                addLog("deviceList:" + localDb.userInfo.deviceList);
            }
            showHintText(getStackTraceText(e, 10));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the fixed book slots on each return so changes made on other screens are shown;
        // review mode keeps the shelf drawn in onCreate.
        if (!localDb.isReviewMode()) {
            loadMainBooks();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here; handleBackPress decides between showing the toast and
        // exiting.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPress();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Opens PrivacyActivity only when the System/Privacy setting is still 0 and a PrivacyUrl is
     * configured.
     */
    void showPrivacyIfNeeded() {
        try {
            int privacy = GlobalCache.localDatabase.settings.readInt("System", "Privacy", 0);
            if (privacy != 0) {
                return;
            }
            String url = GlobalCache.localDatabase.getAppValue("PrivacyUrl");
            if (StrCls.isEmpty(url)) {
                return;
            }
            openActivity(PrivacyActivity.class, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the review shelf from the "ReviewBook" section of the main book config, in a grid
     * sized by screen class.
     */
    void showReviewBooks() {
        anUtils.initDisplayMetrics(anUtils.displayWidth, anUtils.displayHeight);
        String bookcode = "main";
        localDb.setBookCode(bookcode);
        localDb.openBookConfig(bookcode);
        bookCount = localDb.loadBookSection("ReviewBook", bookList);
        // Large screens use bigger buttons and wider spacing; these values are passed straight to
        // addButton and addTextView.
        int btnWidth = anUtils.isLargeScreen() ? 150 : 100;
        int btnHeight = anUtils.isLargeScreen() ? 180 : 130;
        int space1 = 15;

        int span_x = (anUtils.isLargeScreen() ? 180 : 120);
        int span_y = (anUtils.isLargeScreen() ? 250 : 160);
        // Moving the start half a span left and up centres the two-column grid; with span_x 120
        // the columns sit 60 either side of the centre.
        int mid_x = getCenterX() - span_x / 2;
        int mid_y = getCenterY() - span_y / 2;
        // With one row only, the row sits on the vertical centre and a background image is drawn
        // behind it.
        if (bookCount <= 2) {
            mid_y = getCenterY();
            addImageView("list_back.png", getCenterX(), getCenterY(), getDpWidth() - 40, btnHeight + 100, backLayout);
        }
        int bookX;
        int bookY;
        int rowX;
        int colY;
        // two books per row, laid out around the screen centre
        for (int i = 0; i < bookCount; i++) {
            // rowX is the row index and colY the column, despite their names; book 3 gives row 1,
            // column 1, so it lands at mid_x + span_x, mid_y + span_y.
            rowX = i / 2;
            colY = (i % 2);
            bookX = mid_x + colY * span_x;
            bookY = mid_y + rowX * span_y;

            BOOK_INFO book = bookList.get(i);
            Button btnBook = addButton("", bookX, bookY, btnWidth, btnHeight, book.coverPath, backLayout);
            // The tag is an Integer here; bookClickListener turns it back into an index with
            // toString, so it handles this and the string tags alike.
            btnBook.setTag(i);
            btnBook.setOnClickListener(bookClickListener);

            // The title sits just below the button: half its height plus 15 under the button
            // centre.
            addTextView(book.bookName, bookX, bookY + btnHeight / 2 + space1, 100, 20, backLayout, true);
        }
    }

    /**
     * Loads the bookshelf and shows the first two books.
     */
    void loadMainBooks() {
        // Only the first two books are shown; bookList keeps them in load order so tags "0" and
        // "1" match what bookClickListener reloads.
        try {
            if (localDb.isReviewMode()) {
                String bookcode = "main";
                localDb.setBookCode(bookcode);
                localDb.openBookConfig(bookcode);
                bookCount = localDb.loadBookSection("ReviewBook", bookList);
            } else {
                // Books saved for the user win; the bundled "LocalBook" section is the fallback
                // when the user has none.
                bookCount = localDb.getUserBookCount();
                if (bookCount > 0) {
                    bookCount = localDb.loadUserBooks(bookList);
                } else {
                    String bookcode = "main";
                    localDb.setBookCode(bookcode);
                    localDb.openBookConfig(bookcode);
                    bookCount = localDb.loadBookSection("LocalBook", bookList);
                }
            }
            // One book hides the second slot with GONE, so the first slot takes the layout space.
            if (bookCount == 1) {
                setButtonCover(btnBook1, bookList.get(0).coverPath);
                textBook1.setText(bookList.get(0).bookName);
                bookLayout1.setVisibility(View.VISIBLE);
                bookLayout2.setVisibility(View.GONE);
            } else if (bookCount > 1) {
                setButtonCover(btnBook1, bookList.get(0).coverPath);
                textBook1.setText(bookList.get(0).bookName);
                setButtonCover(btnBook2, bookList.get(1).coverPath);
                textBook2.setText(bookList.get(1).bookName);
                bookLayout1.setVisibility(View.VISIBLE);
                bookLayout2.setVisibility(View.VISIBLE);
            }
            // With no books the category area moves up to 25% and the book area is hidden;
            // otherwise it starts at 40%.
            if (bookCount == 0) {
                guidelineCategory.setGuidelinePercent(0.25f);
                bookLayout.setVisibility(View.INVISIBLE);
            } else {
                guidelineCategory.setGuidelinePercent(0.4f);
                bookLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void setMainViewsVisibility(int visibility) {
        try {
            categoryLayout.setVisibility(visibility);
            textVer.setVisibility(visibility);
            btnVip.setVisibility(visibility);
            btnAnnounce.setVisibility(visibility);
            noticeLayout.setVisibility(visibility);
            // The shop button stays hidden whatever visibility is passed in.
            btnShop.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void showVersionInfo() {
        try {
            if (localDb.isReviewMode()) {
                return;
            }
            // The text joins version, server type, OS release and direct IP; version "1.2", type
            // "T", release "10" and no IP give "版本 V1.2T(android10)".
            String directIp = localDb.getConfigValue("DirectIP", "");
            String serverType = localDb.getServerType();
            textVer.setText(String.format("版本 V%s%s(android%s)%s", GlobalCache.getAppVersion(), serverType, anUtils.osVersion, directIp));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void updateMallButton() {
        try {
            // The mall button shows only when System/MallName is set; mallClickListener opens
            // System/MallUrl.
            String mallName = localDb.readIni("System", "MallName", "");
            if (StrCls.isEmpty(mallName)) {
                btnMall.setVisibility(View.INVISIBLE);
            } else {
                btnMall.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void updateVipButton() {
        try {
            // The label depends only on whether a login token is stored, and onActivityResult
            // refreshes it.
            if (StrCls.isEmpty(localDb.userInfo.loginToken)) {
                btnVip.setText("会员登录");
            } else {
                btnVip.setText("会员中心");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void checkForceUpdate() {
        try {
            // ForceUpdateInfo is "flag,url,message"; flag 1 shows a message whose only action
            // opens the URL, and any other flag shows a confirm dialog with the same action.
            String forceUpdate = localDb.getConfigValue("ForceUpdateInfo", "");
            if (StrCls.isEmpty(forceUpdate)) {
                return;
            }
            String[] texts = StrCls.split(forceUpdate, ",", 10);
            int isForce = StrCls.toInt(texts[0]);
            forceUpdateUrl = texts[1];
            String message = texts[2];
            if (isForce == 1) {
                showMessage(message, forceUpdateListener);
            } else {
                showConfirmDialog("提示", message, forceUpdateListener, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the URL saved by checkForceUpdate, so it works only after that method has read
     * ForceUpdateInfo.
     */
    View.OnClickListener forceUpdateListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                openUrl(forceUpdateUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Used after an applied update, so the next start uses the new data.
     */
    View.OnClickListener exitListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                System.exit(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };



    /**
     * Handles both the fixed book slots and the review shelf buttons; the tag is the book's index
     * in bookList.
     */
    View.OnClickListener bookClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                // Display metrics are taken from the laid-out root view at tap time, since later
                // screens depend on the real size.
                anUtils.initDisplayMetrics(backLayout.getWidth(), backLayout.getHeight());
                int index = StrCls.toInt(view.getTag().toString());

                // The list is reloaded from the same sources loadMainBooks used, so the tapped
                // index points at the same book even if bookList changed since.
                localDb.openBookConfig("main");
                if (localDb.isReviewMode()) {
                    bookCount = localDb.loadBookSection("ReviewBook", bookList);
                } else {
                    bookCount = localDb.loadUserBooks(bookList);
                    if (bookCount == 0) {
                        bookCount = localDb.loadBookSection("LocalBook", bookList);
                    }
                }

                BOOK_INFO book = bookList.get(index);
                localDb.setBookCode(book.bookCode);
                localDb.setBookName(book.bookName);
                localDb.bookTag = book.tag;
                localDb.setBookAuthor(book.author);
                int type = localDb.getBookUiType(book.bookCode);
                // A book whose group code is its own code is a group and opens a book list;
                // picture-book types open the reader; a code starting with "ma" (indexOf 0 means
                // prefix) opens the exam screen; anything else opens BookActivity.
                if (localDb.getGroupCode(book.bookCode).equals(book.bookCode)){
                    openBookListFromCategory(type);
                } else if (type == LocalDatabase.UI_PICBOOK || type == LocalDatabase.UI_PAYPICBOOK) {
                    openReadActivity();
                } else {
                    if (StrCls.indexOf(book.bookCode, "ma") == 0) {
                        openExamBook(index);
                    } else {
                        openBookActivity();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The tag indexes the "Category" section of the main book config, reloaded on each tap.
     */
    View.OnClickListener categoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                anUtils.initDisplayMetrics(backLayout.getWidth(), backLayout.getHeight());
                int index = StrCls.toInt(view.getTag().toString());
                localDb.openBookConfig("main");
                categoryCount = localDb.loadBookSection("Category", categoryList);
                BOOK_INFO category = categoryList.get(index);

                localDb.bookUrl = localDb.getBookUrl(category.bookCode, 0);
                String rootName = category.bookCode+".ini";
                localDb.setBookCode(category.bookCode);
                localDb.categoryName = category.bookName;
                localDb.setBookAuthor("");
                // Tag 1 puts the category config in its own folder: code "abc" gives
                // "/abc/abc.ini" with tag 1 and "/abc.ini" otherwise.
                if (category.tag == 1) {
                    localDb.configPath = String.format("/%s/%s", category.bookCode, rootName);
                } else {
                    localDb.configPath = "/" + rootName;
                }

                // The "mybook" category reads its ini from the app folder; other categories take
                // it from root.ini at configPath.
                if (category.bookCode.equals("mybook")) {
                    localDb.configText  = FileCls.readText(anUtils.baseDir + rootName);
                } else {
                    localDb.configText = localDb.readConfigFile("root.ini", localDb.configPath);
                }
                openActivity(BookListActivity.class, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Two presses within 2000 ms exit; a press at 0 ms shows the toast and one at 1500 ms closes
     * the app, while a second press at 2500 ms only shows the toast again.
     */
    void handleBackPress() {
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            finish();
            System.exit(0);
        }
    }

    /**
     * Starts the download only when the update check found at least one file to fetch.
     */
    View.OnClickListener updateStartListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                if (httpUpdate.updateCount > 0) {
                    httpUpdate.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Each address comes from config when present and from a built-in default otherwise; bookUrl
     * depends on the config loaded through localDb.
     */
    void loadRootConfig() {
        localDb.rootUrl = localDb.getConfigValue("configRoot", "https://bookcdn.example/book");
        localDb.bookUrl = localDb.getBookUrl("", 0);
        localDb.videoUrl = localDb.readIni("System", "VideoRoot", "https://videocdn.example/video");

        // Checks root.ini under rootUrl against the copy in BaseDB.dataDir. Progress is reported
        // through messageHandler.
        httpUpdate = new HttpUpdate(localDb.rootUrl, BaseDB.dataDir, "/root.ini", true, messageHandler);
        httpUpdate.startListener = updateStartListener;
        // Progress and results arrive on messageHandler, where a CODE_211 message refreshes the
        // announcement and notice.
        httpUpdate.checkUpdate(0);
    }

    /**
     * Same update check as loadRootConfig, but against fixed test addresses.
     */
    void loadTestConfig() {
        localDb.rootUrl = "http://192.168.2.13:3001/ulovebb/book";
        localDb.bookUrl = "http://192.168.2.13:3001/ulovebb/book";
        localDb.videoUrl = "http://192.168.2.13:3001/videores";
        httpUpdate = new HttpUpdate(localDb.rootUrl, BaseDB.dataDir, "/root.ini", true, messageHandler);
        httpUpdate.startListener = updateStartListener;
        httpUpdate.checkUpdate(0);
    }

    View.OnClickListener mallClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                String url = localDb.readIni("System", "MallUrl", "");
                openUrl(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    View.OnClickListener vipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                // Not logged in opens login; a VIP or a balance other than "0.00" opens the
                // account screen; other users get the VIP screen.
                if (!localDb.isLoggedIn()) {
                    openActivity(LoginActivity.class, loginRequestCode);
                } else if (localDb.isVip() || !StrCls.sameText(localDb.userInfo.balance, "0.00")) {
                    openActivity(AccountActivity.class, loginRequestCode);
                } else {
                    openActivity(VipActivity.class, loginRequestCode);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    View.OnClickListener suggestClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                openActivity(SuggestActivity.class, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    View.OnClickListener appClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                String appUrl;
                // Review mode reads AppUrl from the app values, the same source onCreate checks to
                // show this button; otherwise it comes from the System/AppUrl ini entry.
                if (localDb.isReviewMode()) {
                    appUrl = localDb.getAppValue("AppUrl");
                } else {
                    appUrl = localDb.readIni("System", "AppUrl", "");
                }
                openUrl(appUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    View.OnClickListener settingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                String s = "";
                // Shows the startup log, plus the startup error's stack trace if there was one, on
                // a white background.
                textHint.setBackgroundColor(Color.WHITE);
                if (startupError != null) {
                    s = getStackTraceText(startupError, 10);
                }
                showHintText(s);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == loginRequestCode) {
            updateVipButton();
        }
    }

    /**
     * In review mode bookUrl is cleared and the config path is left as it is; otherwise the book's
     * own ini in the app folder becomes the config text.
     */
    void openBookListFromCategory(int type) {
        if (localDb.isReviewMode()) {
            localDb.bookUrl = "";
        } else {
            localDb.bookUrl = localDb.getBookUrl(localDb.getBookCode(), type);
            localDb.configPath = String.format("/%s/%s.ini", localDb.getBookCode(), localDb.getBookCode());
            localDb.configText = FileCls.readText(anUtils.baseDir + localDb.getBookCode() + ".ini");
        }
        openActivity(BookListActivity.class, 0);
    }

    /**
     * The config path is "/group/code.ini"; for code "xy" the bundled files xy.ini, xy_pay.ini and
     * xy_book.txt through xy_script.txt are copied out before BookActivity opens.
     */
    void openBookActivity() {
        String firstBookCode = localDb.getGroupCode(localDb.getBookCode());
        localDb.configPath = "/" + firstBookCode + "/" + localDb.getBookCode() + ".ini";
        anUtils.rawToFile(localDb.getBookCode() + ".ini");
        localDb.configText = FileCls.readText(anUtils.baseDir + localDb.getBookCode() + ".ini");
        anUtils.rawToFile(localDb.getBookCode() + "_pay.ini");
        String[] dbs = {"book", "page", "wave", "wordlessoninfo", "txt", "script"};
        for (int i = 0; i < dbs.length; i++) {
            anUtils.rawToFile(localDb.getBookCode() + "_" + dbs[i] + ".txt");
        }
        openActivity(BookActivity.class, 0);
    }

    /**
     * Both configs must open, or a message is shown and the reader is not started.
     */
    void openReadActivity() {
        if (!localDb.openBookConfig(localDb.getBookCode())) {
            showMessage("openBookConfig failed");
            return;
        }
        if (!localDb.openReadConfig(localDb.getBookCode())) {
            showMessage("openReadConfig failed");
            return;
        }
        localDb.pageIndex = 0;
        String ui = "";
        // The UI name is chosen by screen class: large, then tall, then the default small layout.
        if (anUtils.isLargeScreen()) {
            ui = "ipad";
        } else if (anUtils.isTallScreen()) {
            //iphone5
            ui = "iphone5";
        } else {
            ui = "iphone4s";
        }
        localDb.setUiName(ui);
        int lessonOrder = localDb.getLessonOrder();
        localDb.setLessonOrder(lessonOrder);
        int lessonIndex = localDb.getLessonIndex();
        // Reading resumes at the saved lesson only when one is saved and the book is neither
        // locked nor expired; otherwise both lesson fields become -1.
        boolean canResume = !localDb.isBookLocked(localDb.getBookCode()) && !localDb.isBookExpired(localDb.getBookCode());
        if (lessonIndex < 0 || !canResume) {
            localDb.lessonOrder = -1;
            localDb.lessonIndex = -1;
        } else {
            localDb.lessonIndex = lessonIndex;
            List<LESSON_INFO> lessonList = new ArrayList<LESSON_INFO>();
            localDb.loadLessons(lessonList, false);
            // The saved index points into the freshly loaded lesson list, whose entry supplies the
            // lesson order.
            localDb.lessonOrder = lessonList.get(lessonIndex).lessonOrder;
        }
        openActivity(ReadActivity.class, 0);
    }

    void openExamBook(int index) {
        BOOK_INFO book = bookList.get(index);
        localDb.setBookCode(book.bookCode);
        localDb.setBookName(book.bookName);
        openActivity(ExamBookActivity.class,0);
    }

    /**
     * AnnounceInfo is "background#text colour#label[#url]"; fewer than three fields, or review
     * mode, leaves the button as it is.
     */
    void showAnnounce() {
        String announce = localDb.getConfigValue("AnnounceInfo", "");
        String[] texts = StrCls.split(announce, "#");
        if (texts.length < 3 || localDb.isReviewMode()) {
            return;
        }
        if (!announce.equals("")) {
            // If hexToInt gives the value of a six-digit RGB string, subtracting 0x1000000 sets
            // the alpha byte to FF in two's complement: "FF0000" becomes 0xFFFF0000, opaque red.
            btnAnnounce.setBackgroundColor(StrCls.hexToInt(texts[0]) - 0x1000000);
            btnAnnounce.setTextColor(StrCls.hexToInt(texts[1]) - 0x1000000);
            btnAnnounce.setText(texts[2]);
            btnAnnounce.setVisibility(View.VISIBLE);
        } else {
            btnAnnounce.setVisibility(View.INVISIBLE);
        }
    }

    View.OnClickListener announceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                String announceInfo = localDb.getConfigValue("AnnounceInfo", "");
                String[] texts = StrCls.split(announceInfo, "#");
                // The link is the optional fourth field, so an announcement with three fields is
                // not clickable.
                if (texts.length > 3) {
                    openUrl(texts[3]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    void showNotice() {
        try {
            // NoticeInfo is "type,a,b,c,text[,action]"; the three middle numbers are parsed but
            // not used, and missing fields or empty text hide the notice.
            String noticeInfo = localDb.getConfigValue("NoticeInfo", "");
            if (StrCls.isEmpty(noticeInfo)) {
                noticeLayout.setVisibility(View.GONE);
                return;
            }
            String[] split = StrCls.split(noticeInfo, ",");
            if (split.length < 5) {
                noticeLayout.setVisibility(View.GONE);
                return;
            }
            int type = StrCls.toInt(split[0]);
            StrCls.toInt(split[1]);
            StrCls.toInt(split[2]);
            StrCls.toInt(split[3]);
            String text = split[4];
            if (StrCls.isEmpty(text)) {
                noticeLayout.setVisibility(View.GONE);
                return;
            }
            if (split.length > 5) {
                noticeAction = split[5];
            }

            noticeLayout.setVisibility(View.VISIBLE);
            // Type 0 shows the text on a button background; type 1 shows an image loaded from the
            // app files instead of the text.
            if (type == 0) {
                setBackgroundRes(R.id.noticeLayout, R.drawable.btn_answer);
                textNotice.setText(text);
            } else if (type == 1) {
                Bitmap bitmap = anUtils.loadBitmap("down_notice.png");
                imgNotice.setImageBitmap(bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    View.OnClickListener closeNoticeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                noticeLayout.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    View.OnClickListener noticeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                if (StrCls.isEmpty(noticeAction)) {
                    return;
                }
                // The action is "copy#text#message", which copies the text and shows the message,
                // or "open#url"; other commands do nothing.
                String[] split = StrCls.split(noticeAction, "#", 10);
                String command = split[0];
                if (command.equals("copy")) {
                    copyToClipboard(split[1]);
                    showMessage(split[2]);
                } else if (command.equals("open")) {
                    openUrl(split[1]);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Created with the Handler() constructor, so it runs on the thread that builds the activity,
     * which is where the view calls inside it happen.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            try {
                // requestCodeBase messages are ignored. msgOpenUrl messages carry the URL to
                // open as a String in obj.
                if (message.what == anUtils.requestCodeBase){
                    return;
                }
                if (message.what == anUtils.msgOpenUrl){
                    openUrl((String)message.obj);
                }
                else if (message.what == BaseClient.CODE_211){
                    // A CODE_211 message that finds review mode switched off since startup applies
                    // the update and exits once the message is closed; in normal mode it only
                    // refreshes the announcement and notice.
                    if (reviewMode && !localDb.isReviewMode()){
                        localDb.applyUpdate();
                        showMessage("应用更新完成", exitListener);
                    }
                    else if (!localDb.isReviewMode()){
                        showAnnounce();
                        showNotice();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

}
