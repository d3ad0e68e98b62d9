/*
 * Runs a scan-to-pay purchase screen: the user ticks up to twelve items in a check box grid,
 * refreshPriceText prices the ticked count, and payCodeClickListener asks syncClient for a payment
 * code. Replies reach messageHandler, which routes them by message code to the handle methods. A
 * successful code reply is saved as a SCAN_PAY_INFO record and sets startTime and payTimeout, and
 * payTimeout above zero marks an active order that blocks box changes and new requests. Each
 * MSG_TICK runs onTick, which counts the window down and queries the payment result when it ends.
 * The saved record lets restorePayState resume an unexpired order.
 */
package com.elnelor.goodbaby;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;

import androidx.databinding.DataBindingUtil;

import com.elnelor.common.DebugCls;
import com.elnelor.common.FileCls;
import com.elnelor.common.StrCls;
import com.elnelor.common.anUtils;
import com.elnelor.data.BaseDB;
import com.elnelor.data.GlobalCache;
import com.elnelor.data.KeyData;
import com.elnelor.data.LocalDatabase;
import com.elnelor.data.SyncClient;
import com.elnelor.goodbaby.databinding.ActivityScanPayBinding;
import com.elnelor.struct.SCAN_PAY_INFO;

import java.util.ArrayList;
import java.util.List;

public class ScanPayActivity extends fsActivity {

    ActivityScanPayBinding binding;
    LocalDatabase database;

    SyncClient syncClient;
    /**
     * Number of consecutive "wait" replies since the last unlock click. It is reset to 0 only in
     * unlockClickListener, and at 2 the payment details form opens instead of another retry.
     */
    int waitCount;
    /**
     * Raised by one on each unlock click and never reset here. It is sent to the server with every
     * payment query.
     */
    int retryCount;
    String bookKey;
    /**
     * Holds the persisted SCAN_PAY_INFO record of the current order, so an order outlives this
     * activity.
     */
    KeyData payInfoStore;
    DebugCls debugHelper;

    /**
     * Local message code for the tick timer, kept apart from the reply codes that messageHandler
     * also dispatches.
     */
    static int MSG_TICK = 1;
    /**
     * Start of the pay window in seconds, as returned by StrCls.getNowSeconds.
     */
    long startTime;
    /**
     * Length of the pay window in seconds, taken from the record's payType. A value above zero
     * means an order is active, and resetPayState sets it back to 0.
     */
    int payTimeout;
    /**
     * Amount text the user must enter when paying, taken from the record's payMethod field.
     */
    String payAmount;
    int price;
    /**
     * Remaining ticks during which unlock clicks are ignored. Each failed unlock sets it to 30,
     * and onTick lowers it by one per tick.
     */
    int unlockCountdown;
    /**
     * Fixed size of the grid. Check masks use bits 0 to 11, one per box.
     */
    int checkBoxCount = 12;
    CheckBox[] checkBoxes = new CheckBox[checkBoxCount];
    /**
     * Link from the last failed code reply, opened by retryClickListener.
     */
    String retryUrl = "";

    /**
     * Posted after a "wait" reply to re-run queryPayResult.
     */
    static int MSG_WAIT_RETRY = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_scan_pay);

        // getExtras() returns null when the intent carries no extras, so the starting intent must
        // supply them. Param1 is parsed as the saved check mask.
        Bundle ext = this.getIntent().getExtras();
        String param = ext.getString("Param1");
        int savedChecks = StrCls.strToInt(param);

        syncClient = GlobalCache.syncClient;
        database = GlobalCache.localDatabase;
        payInfoStore = GlobalCache.keyData;
        debugHelper = GlobalCache.debug;

        // The payment details form stays hidden until an unlock attempt finds no payment.
        binding.confirmLayout.setVisibility(View.INVISIBLE);

        bookKey = database.getBookKey(database.getCurrentBook());
        String book = database.titleOf(bookKey);
        binding.textBook.setText(book);
        // Must run before restorePayState and refreshPriceText, because both read box visibility
        // and checked state.
        loadBookCheckBoxes(bookKey);

        binding.textPrice.setText("扫码购买随机立减");
        binding.textBind.setText("");
        binding.textTime.setText("");
        String note = database.getConfigString("ScanPay","");
        binding.textHint.setText(note);
        binding.textHint.setFocusable(false);

        binding.btnBack.setOnClickListener(backClickListener);
        binding.btnRecord.setOnClickListener(recordClickListener);
        binding.btnPayCode.setOnClickListener(payCodeClickListener);
        binding.btnUnlock.setOnClickListener(unlockClickListener);
        binding.btnOK.setOnClickListener(okClickListener);
        binding.btnCancel.setOnClickListener(cancelClickListener);

        startTimer(1000, true, messageHandler, MSG_TICK);

        // A stored order that is still unpaid (status 0) and already past its window is queried at
        // once. With payType 600, timestamp 1000 and now 1700, remain is 600 - 700 = -100, so the
        // query runs. An order at exactly remain 0 takes neither branch here.
        SCAN_PAY_INFO info = payInfoStore.getScanPayInfo();
        if (info != null) {
            long now = StrCls.getNowSeconds();
            long remain = info.payType - (now - info.timestamp);
            if (info.status == 0 && remain < 0)
                queryPayResult();
        } else {
            refreshPriceText();
        }

        // Either reinstates an unexpired stored order or applies the mask passed in the intent.
        restorePayState(savedChecks);
    }

    void loadBookCheckBoxes(String book) {
        // Column width in dp for four columns. With dpWidth 360, w is 87, so box 5 (row 1, column
        // 1) sits at x = 92, y = 100. Twelve boxes fill three rows.
        int w = (anUtils.dpWidth - 10) / 4, i;
        for (i = 0; i < checkBoxCount; i++) {
            int row = i / 4;
            int col = i % 4;
            checkBoxes[i] = addCheckBox("", 5 + col * w, row*20+80, w, 20, binding.backLayout);
            checkBoxes[i].setButtonDrawable(R.drawable.check_p);
            // Every box starts checked and hidden. Only boxes named by a line in the book's file
            // become visible.
            checkBoxes[i].setChecked(true);
            checkBoxes[i].setTextSize(11);
            // The tag stores the box index as text so checkBoxListener can find the box again.
            checkBoxes[i].setTag(StrCls.intToStr(i));
            checkBoxes[i].setOnClickListener(checkBoxListener);
            checkBoxes[i].setVisibility(View.INVISIBLE);
        }
        List<String> infos = new ArrayList<>();
        // Reads the book's definition file from the data directory, one entry per line.
        int count = FileCls.readLines(BaseDB.dataDir + book + ".ini", infos);
        for (i = 0; i < count; i++) {
            String s = infos.get(i);
            if (s.length() <= 2)
                continue;
            // lines starting with "//" are comments
            if (s.length() >= 2) {
                char c0 = s.charAt(0);
                char c1 = s.charAt(1);
                if (c0 == '/' && c1 == '/')
                    continue;
            }
            // Field 6 is the box index and must be 0 to 11. Field 2 up to its first comma, the
            // book's title, is its label.
            String[] list = StrCls.splitString(s, "|", 10);
            int idx = StrCls.strToInt(list[6]);
            checkBoxes[idx].setVisibility(View.VISIBLE);
            // The label gets a leading space. A box that no line names stays hidden, and
            // getCheckedMask, countCheckedBoxes and collectCheckBoxTexts skip it.
            checkBoxes[idx].setText(" " + list[2].split(",")[0]);
        }
    }

    /**
     * Rebuilds labels from the comma list that collectCheckBoxTexts saved in the record's
     * payerName. An empty entry hides its box, so "A,,B" shows boxes 0 and 2 and hides box 1.
     */
    void setCheckBoxTexts(String src) {
        String[] texts = StrCls.splitString(src, ",", checkBoxCount);
        for (int i = 0; i < checkBoxCount; i++) {
            if (StrCls.isEmpty(texts[i]))
                setViewHidden(checkBoxes[i], true);
            else {
                checkBoxes[i].setText(texts[i]);
                setViewHidden(checkBoxes[i], false);
            }
        }
    }

    /**
     * Hidden boxes become empty entries, so each label keeps its position when setCheckBoxTexts
     * reads the list back.
     */
    String collectCheckBoxTexts() {
        String[] items = new String[checkBoxCount];
        String ret;
        for (int i = 0; i < checkBoxCount; i++) {
            if (!isViewVisible(checkBoxes[i]))
                items[i] = "";
            else
                items[i] = checkBoxes[i].getText().toString();
        }
        ret = StrCls.joinStrings(items, ",", checkBoxCount);
        return ret;
    }

    /**
     * A negative mask checks every visible box. Otherwise bit i decides box i: a mask of 5 (binary
     * 101) checks boxes 0 and 2 and clears the rest. Hidden boxes are left as they are.
     */
    void restoreCheckStates(int checked) {
        for (int i = 0; i < checkBoxCount; i++) {
            if (!isViewVisible(checkBoxes[i]))
                continue;
            if (checked < 0) {
                checkBoxes[i].setChecked(true);
                checkBoxes[i].setButtonDrawable(R.drawable.check_p);
            } else {
                boolean on = StrCls.isBitSet(checked, i);
                checkBoxes[i].setChecked(on);
                if (on)
                    checkBoxes[i].setButtonDrawable(R.drawable.check_p);
                else
                    checkBoxes[i].setButtonDrawable(R.drawable.check_n);
            }
        }
        // The mask is stored as given, negative included.
        database.setConfigInt("ScanBookCheck", checked);
    }

    // bit i is set when check box i is visible and checked
    int getCheckedMask() {
        int i, checked = 0;
        for (i = 0; i < checkBoxCount; i++) {
            if (isViewVisible(checkBoxes[i])) {
                if (checkBoxes[i].isChecked())
                    checked = StrCls.setBit(checked, i, 1);
            }
        }
        // With boxes 0 and 3 checked, the result is 1 + 8 = 9.
        return checked;
    }

    /**
     * The count selects the price entry in refreshPriceText and sets the points shown, at ten per
     * box.
     */
    int countCheckedBoxes() {
        int i, count = 0;
        for (i = 0; i < checkBoxCount; i++) {
            if (isViewVisible(checkBoxes[i])) {
                if (checkBoxes[i].isChecked())
                    count++;
            }
        }
        return count;
    }

    public void restorePayState(int checked) {
        try {
            SCAN_PAY_INFO info = payInfoStore.getScanPayInfo();
            if (info != null) {
                long now = StrCls.getNowSeconds();
                long remain = info.payType - (now - info.timestamp);
                // A stored order wins over the mask argument only while it is unpaid and inside
                // its window. Its price, amount, window, labels and check mask (kept in amountFen)
                // are all restored.
                if (info.status == 0 && remain > 0) {
                    this.price = info.price;
                    this.payAmount = info.payMethod;
                    this.payTimeout = info.payType;
                    this.startTime = info.timestamp;
                    setCheckBoxTexts(info.payerName);
                    restoreCheckStates(info.amountFen);
                    refreshPriceText();
                    // Passing 0 hides the time text. The next tick shows the real remaining time.
                    showCountdown(0);
                    showPayCode(info.url);
                    return;
                }
            }
            restoreCheckStates(checked);
            refreshPriceText();
        } catch(Exception e) {
            payInfoStore.clearScanPayInfo();
            e.printStackTrace();
        }
    }

    void refreshPriceText() {
        String amounts = database.getBookPrices(bookKey);
        // The book's price list is indexed by the checked count minus one. With prices "30,55,80"
        // and two boxes checked, price is 55. An entry that cannot be read falls back to 98.
        String[] items = StrCls.splitString(amounts, ",", 12);
        String txt1 = "", txt2 = "", rankText;
        int remaind, count = countCheckedBoxes();
        if (count > 0)
            price = StrCls.strToIntDef(items[count-1], 98);
        else
            price = 0;
        remaind = database.account.vipLevel;
        rankText = database.getLevelName(remaind);
        String dcText = database.getDiscountText(remaind, database.account.referrer);
        // Three cases: a price above 1, exactly 1, and 0 when nothing is checked. Level 0 accounts
        // see a different text depending on whether a referrer is set. Other levels show their
        // level name and discount text.
        if (price > 1) {
            if (remaind == 0) {
                if (database.account.referrer.equals(""))
                    txt1 = String.format("会员优惠价：%d元 + 随机立减", price);
                else
                    txt1 = String.format("优惠价：%d元 + 95折(推荐人:%s) + 随机立减", price, database.account.referrer);
            }
            else
                txt1 = String.format("%s优惠价：%d元 + %s + 随机立减", rankText, price, dcText);
            txt2 = String.format("购买可获得%d积分（解绑一次设备需要20积分）", count * 10);
        }
        else if (price == 1) {
            if (remaind == 0) {
                if (database.account.referrer.equals(""))
                    txt1 = String.format("原价：%d元  (随机立减)", price);
                else
                    txt1 = String.format("原价：%d元 + 95折(推荐人:%s) + 随机立减", price, database.account.referrer);
            } else
                txt1 = String.format("%s优惠价：%d元 + %s + 随机立减", rankText, price, dcText);
            txt2 = String.format("购买可获得%d积分（解绑一次设备需要20积分）", count * 10);
        } else {
            txt1 = "扫码购买随机立减";
        }
        binding.textPrice.setText(txt1);
        binding.textBind.setText(txt2);
    }

    /**
     * A whole second count is split into minutes r and seconds m, so 125 shows as 2 minutes 5
     * seconds. While counting down, the price line shows the amount to pay and replaces the text
     * from refreshPriceText.
     */
    void showCountdown(long seconds) {
        if (seconds == 0) {
            setViewHidden(binding.textTime, true);
        }
        else {
            long r = seconds / 60;
            long m = seconds % 60;
            String v = String.format("请在 %d分%d秒 内完成支付", r, m);
            binding.textTime.setText(v);
            setViewHidden(binding.textTime, false);
            v = String.format("请扫码付款       %s 元", payAmount);
            binding.textPrice.setText(v);
        }
    }

    public void onTick() {
        try {
            if (unlockCountdown > 0) {
                unlockCountdown--;
                binding.btnUnlock.setText(String.format("解锁(%d)", unlockCountdown));
            } else
                binding.btnUnlock.setText("解锁");
            // Without an active order, only the unlock cooldown is updated.
            if (payTimeout <= 0)
                return;
            long now = StrCls.getNowSeconds();
            // With payTimeout 300, startTime 1000 and now 1250, remain is 50. At now 1300, remain
            // is 0, so the order is reset locally and its result is queried.
            long remain = payTimeout - (now - startTime);
            if (remain > 0)
                showCountdown(remain);
            else {
                resetPayState();
                queryPayResult();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears only the in-memory order. The stored record stays, so queryPayResult can still find
     * it.
     */
    void resetPayState() {
        startTime = 0;
        payTimeout = 0;
        setViewImage(binding.btnPayCode, "paycode_null.png");
        setViewHidden(binding.textTime, true);
        refreshPriceText();
    }

    boolean showPayCode(String url) {
        setViewImage(binding.btnPayCode, url);
        return true;
    }

    /**
     * Reply fields are separated by "|". The reply is dropped if an order became active in the
     * meantime.
     */
    void handleQrResponse(String result) {
        String[] f = StrCls.splitString(result, "|", 10);
        String code = f[0];
        hideProgress();
        if (payTimeout > 0)
            return;
        if (code.equals("fail")) {
            // On failure, field 2 is a link offered through the retry dialog and field 3 is an
            // optional message.
            retryUrl = f[2];
            if (f[3].equals(""))
                showMessage("获取二维码失败", retryClickListener);
            else
                showMessage(f[3], retryClickListener);
        } else if (code.equals("success")) {
            // Field map on success: 1 is the order key used in later queries, 3 the price, 4 the
            // amount to pay, 5 the window in seconds, 9 the code image. Field 8 is not read.
            SCAN_PAY_INFO info = new SCAN_PAY_INFO();
            info.bankName = f[1];
            info.payCode = f[2];
            info.amountFen = getCheckedMask();
            info.price = StrCls.strToInt(f[3]);
            info.payMethod = f[4];
            info.payType = StrCls.strToInt(f[5]);
            info.payRemark = f[6];
            info.payAccount = f[7];
            info.merchantId = "";
            info.status = 0;
            info.timestamp = StrCls.getNowSeconds();
            info.url = f[9];
            info.transId = "";
            info.payerName = collectCheckBoxTexts();
            // The record is saved before the window starts, so a restart during payment can resume
            // it.
            payInfoStore.saveScanPayInfo(info);
            payAmount = info.payMethod;
            price = info.price;
            refreshPriceText();
            startTime = info.timestamp;
            payTimeout = info.payType;
            showCountdown(payTimeout);
            showPayCode(info.url);
            String msg = String.format("使用支付宝扫码，然后手工输入付款金额 %s ，付款成功后，回到这里点下面的“解锁”按钮，会立即解锁购买的课本。", payAmount);
            showMessage(msg);
        } else
            showMessage("获取二维码失败");
    }

    void handleUnlockResponse(String result) {
        String mac;
        String[] f = StrCls.splitString(result, "|", 10);
        String code = f[0];
        // A failed unlock drops the stored order and starts the 30-tick cooldown on the unlock
        // button.
        if (code.equals("fail")) {
            payInfoStore.clearScanPayInfo();
            if (f[3].equals(""))
                showMessage("解锁失败");
            else
                showMessage(f[3]);
            hideProgress();
            unlockCountdown = 30;
        } else if (code.equals("wait")) {
            // Field 1 is the delay in seconds. A missing or non-positive value becomes 30.
            int wait = StrCls.strToIntDef(f[1], 30);
            if (wait <= 0)
                wait = 30;
            waitCount++;
            // The first "wait" schedules one more query after the delay. The second one stops
            // polling and opens the payment details form.
            if (waitCount >= 2) {
                binding.confirmTitle.setText("付款信息验证");
                binding.confirmHint.setText("未找到你的付款记录，如果你确定已经付款，请填写支付宝付款信息");
                setViewHidden(binding.confirmLayout, false);
                hideProgress();
                unlockCountdown = 30;
            } else {
                startTimer(wait * 1000, false, messageHandler, MSG_WAIT_RETRY);
            }
        } else if (code.equals("timeout")) {
            payInfoStore.clearScanPayInfo();
            payInfoStore.clearScanPayInfo();
            hideProgress();
            showMessage("解锁失败");
            unlockCountdown = 30;
        } else if (!code.equals("success")) {
            payInfoStore.clearScanPayInfo();
            hideProgress();
            showMessage("解锁失败");
            unlockCountdown = 30;
        } else {
            // On success, field 2 is the unlock code and field 3 is passed along as the book list.
            mac = f[2];
            onUnlockSuccess(f[3], mac);
            hideProgress();
        }
    }

    /**
     * Unlike handleUnlockResponse, failures here keep the stored record and start no cooldown.
     */
    void handleUnlockQueryResponse(String result) {
        String mac;
        String[] f = StrCls.splitString(result, "|", 10);
        String code = f[0];
        hideProgress();
        if (code.equals("fail")) {
            if (f[3].equals(""))
                showMessage("解锁失败");
            else
                showMessage(f[3]);
        } else if (!code.equals("success")) {
                showMessage("解锁失败");
        } else {
            mac = f[2];
            onUnlockSuccess(f[3], mac);
        }
    }

    /**
     * After the message is tapped, backClickListener closes the screen.
     */
    void onUnlockSuccess(String books, String mac) {
        database.applyUnlockCode(mac);
        payInfoStore.clearScanPayInfo();
        showMessage("解锁成功", backClickListener);
        database.saveUnlockCode(mac);
    }

    /**
     * The record is cleared only when the server confirms the cancel.
     */
    void handleCancelResponse(String result) {
        String[] f = StrCls.splitString(result, "|", 10);
        String code = f[0];
        hideProgress();
        if (code.equals("success")) {
            resetPayState();
            payInfoStore.clearScanPayInfo();
        } else
            showMessage("操作失败");
    }

    /**
     * Does nothing without a stored record. An empty user name is sent as "anonymous".
     */
    void queryPayResult() {
        SCAN_PAY_INFO info = payInfoStore.getScanPayInfo();
        if (info != null) {
            if (database.account.userName.equals(""))
                syncClient.queryScanPay(info.bankName, "anonymous", retryCount, waitCount, messageHandler);
            else
                syncClient.queryScanPay(info.bankName, database.account.userName, retryCount, waitCount, messageHandler);
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity. Ticks,
     * retries and server replies all arrive here, and exceptions are caught so one bad reply does
     * not stop later messages.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (msg.what == MSG_TICK)
                    onTick();
                else if (msg.what == MSG_WAIT_RETRY)
                    queryPayResult();
                else if (msg.what == 218) {
                    String result = (String) msg.obj;
                    handleQrResponse(result);
                }
                else if (msg.what == 236) {
                    String result = (String) msg.obj;
                    handleUnlockResponse(result);
                }
                else if (msg.what == 222) {
                    String result = (String) msg.obj;
                    handleUnlockQueryResponse(result);
                }
                else if (msg.what == 239) {
                    String result = (String) msg.obj;
                    handleCancelResponse(result);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    };

    View.OnClickListener checkBoxListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Box changes are ignored while an order is active, so the saved mask keeps matching
            // the box states.
            if (ScanPayActivity.this.payTimeout > 0)
                return;
            int i = StrCls.strToInt(v.getTag().toString());
            if (checkBoxes[i].isChecked())
                checkBoxes[i].setButtonDrawable(R.drawable.check_p);
            else
                checkBoxes[i].setButtonDrawable(R.drawable.check_n);
            refreshPriceText();
        }
    };

    View.OnClickListener recordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // The filter and record type are set on the shared database object before the
                // record screen opens.
                database.recordFilter = "all";
                database.recordType = "scanorder";
                openActivity(PayRecordActivity.class, 0);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    };

    View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (!StrCls.isEmpty(retryUrl))
                    openUrl(retryUrl);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    };

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Back is blocked while the payment details form is open, so only its own buttons
                // can close it.
                if (isViewVisible(binding.confirmLayout))
                    return;
                finish();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    };

    View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (database.isLoggedIn())
                    openActivity(AccountActivity.class, 0);
                else
                    openActivity(LoginActivity.class, 0);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    };

    View.OnClickListener accountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                openActivity(AccountActivity.class, 0);
            } catch(Exception e) {

            }
        }
    };

    View.OnClickListener payCodeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (isViewVisible(binding.confirmLayout))
                    return;
                // Checks run in order: form open, login, then device binding. Each one shows a
                // dialog and stops.
                if (!database.isLoggedIn()) {
                    showMessage("必须登录会员，才能进行扫码购买。", loginClickListener);
                    return;
                }
                else if (database.isLoggedIn() && !database.isDeviceBound() && database.getDeviceCount() > 0) {
                    showMessage("请先绑定设备再购买。", loginClickListener);
                    return;
                }
                // An active order with under 900 seconds left offers cancellation. With more time
                // left, nothing happens, because no new code is requested while payTimeout is
                // above zero.
                if (payTimeout > 0) {
                    long now = StrCls.getNowSeconds();
                    long remain = payTimeout - (now - startTime);
                    if (remain < 900) {
                        showConfirmDialog("确认", "确定要取消本次扫码支付吗？", "是", unlockQueryClickListener, "否", null);
                        return;
                    }
                }
                // The request sends the check mask, the price shown, and the account's name and
                // referrer.
                if (countCheckedBoxes() <= 0) {
                    showMessage("请先选择要购买的课本");
                    return;
                }
                if (payTimeout <= 0) {
                    int checked = getCheckedMask();
                    if (StrCls.isEmpty(database.account.referrer)) {
                        String orderid = GlobalCache.orderId;
                    }
                    syncClient.requestPayCode(bookKey, checked, price, 0, database.account.userName, database.account.referrer, messageHandler);
                    showProgress("正在获取二维码...", 20);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    };

    View.OnClickListener unlockQueryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Resets the local order, asks the server to cancel, and clears the record without
                // waiting for the reply.
                SCAN_PAY_INFO info = payInfoStore.getScanPayInfo();
                if (info != null) {
                    resetPayState();
                    syncClient.cancelScanPay(info.bankName, messageHandler);
                    payInfoStore.clearScanPayInfo();
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    };

    View.OnClickListener unlockClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (isViewVisible(binding.confirmLayout))
                    return;
                // Clicks are ignored while the form is open or the cooldown is running.
                if (unlockCountdown > 0)
                    return;
                // Without an active order, an expired stored order leads straight to the payment
                // details form.
                if (payTimeout <= 0) {
                    SCAN_PAY_INFO info = payInfoStore.getScanPayInfo();
                    if (info == null)
                        showMessage("请先获取二维码，扫码付款后，再点解锁");
                    else {
                        binding.confirmTitle.setText("付款信息验证");
                        binding.confirmHint.setText("未找到你的付款记录，如果你确定已经付款，请填写支付宝付款信息");
                        setViewHidden(binding.confirmLayout, false);
                    }
                } else {
                    if (database.isLoggedIn() && !StrCls.isEmpty(database.account.deviceId) && !database.isDeviceBound()) {
                        showMessage("请先绑定设备才能解锁", accountClickListener);
                        return;
                    }
                    // Text already typed in the form means an earlier check failed, so the form is
                    // shown again instead of querying.
                    if (binding.editAlipay.getText().length() > 0) {
                        binding.confirmTitle.setText("付款信息验证");
                        binding.confirmHint.setText("未找到你的付款记录，如果你确定已经付款，请填写支付宝付款信息");
                        setViewHidden(binding.confirmLayout, false);
                    }
                    else {
                        showProgress("正在验证交易信息...", 100);
                        // A fresh click starts a new wait cycle, allowing one automatic retry
                        // before the form appears.
                        waitCount = 0;
                        retryCount++;
                        queryPayResult();
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    };

    View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setViewHidden(binding.confirmLayout, true);
        }
    };

    View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                String account = binding.editAlipay.getText().toString().trim();
                String realname = binding.editRealName.getText().toString().trim();
                String nickname = binding.editNickName.getText().toString().trim();
                // All three fields are required after trimming. The form closes only when all
                // three are filled.
                if (account.equals("")) {
                    showMessage("请输入付款支付宝帐号");
                    return;
                }
                if (realname.equals("")) {
                    showMessage("请输入支付宝真实姓名");
                    return;
                }
                if (nickname.equals("")) {
                    showMessage("请输入支付宝昵称");
                    return;
                }
                setViewHidden(binding.confirmLayout, true);
                SCAN_PAY_INFO info = payInfoStore.getScanPayInfo();
                // Without a stored order, the form closes and nothing is sent.
                if (info != null) {
                    showProgress("正在验证支付宝付款信息...", 100);
                    syncClient.verifyAlipayPayment(info.bankName, database.account.userName, account, realname, nickname, messageHandler);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
