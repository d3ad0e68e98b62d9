/*
 * Builds the membership page. Members get a level header, an account info list and a referral
 * panel with balance, withdraw and share actions; guests get only the info list. The constructor
 * lays out the widgets, fills the rows through loadAccountInfo and sends registerSync, whose reply
 * comes back to onMessage as message 232. Messages 232, 234 and 235 (account refresh, bind,
 * unbind) update the account in localDatabase and then reload the rows. Row clicks open password
 * prompts held in msgView. Their confirm listeners read that input, and the unbind listener also
 * reads the device row saved in pendingDeviceCode.
 */
package com.elnelor.account;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;

import com.elnelor.common.CGRect;
import com.elnelor.common.DebugCls;
import com.elnelor.common.KEY_VALUE;
import com.elnelor.common.StrCls;
import com.elnelor.common.anUtils;
import com.elnelor.data.GlobalCache;
import com.elnelor.data.KeyData;
import com.elnelor.data.LocalDatabase;
import com.elnelor.data.SyncClient;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.fsButton;
import com.elnelor.fsui.fsImage;
import com.elnelor.fsui.fsItemView;
import com.elnelor.fsui.fsLabel;
import com.elnelor.fsui.fsListView;
import com.elnelor.fsui.fsMsgView;
import com.elnelor.struct.ACCOUNT_USER;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/** Membership center panel. */
public class AccountDialog extends BaseDialog {

    /**
     * Row height in design units. Both section builders set it to 70. It is converted with
     * toPixels for the list and used as is for each item view's frame.
     */
    int itemHeight;
    /**
     * Rows of infoListView in display order. A row's index is the tag given by bindItem, so
     * itemClickListener finds the clicked row by position.
     */
    List<KEY_VALUE> infoItems = new ArrayList<>();
    fsLabel memberTitleLabel;
    fsListView infoListView;
    fsImage levelIcon;
    fsLabel nextLevelLabel;
    fsLabel referralCodeLabel;
    fsLabel balanceLabel;
    /**
     * One value label per row, parallel to infoItems. It is filled only by populateInfoList, so
     * updateValueLabels is only called when the row count has not changed since that rebuild.
     */
    List<fsLabel> valueLabels = new ArrayList<>();
    /**
     * Full value of the device row chosen for unbinding. It is set in itemClickListener and read
     * when unbindConfirmListener sends the request.
     */
    String pendingDeviceCode;
    /**
     * The most recent prompt. The confirm listeners read its input text, so they only work after
     * showMessage has assigned it.
     */
    fsMsgView msgView;

    View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Sends requestCodeBase with empty text to the handler, the same message the
                // logout confirmation sends after clearing the session.
                sendMessage(handler, anUtils.requestCodeBase, "");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    // 查看会员等级详情
    View.OnClickListener levelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // hideWaiting sits outside the try, so the indicator is cleared even when building
                // the dialog throws.
                showWaiting("请等待...");
                LevelDialog dialog = new LevelDialog(context, resources, handler, screen);
                showDialog(dialog, true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            hideWaiting();
        }
    };

    // 查看推荐收益
    View.OnClickListener recommendListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                showWaiting("请等待...");
                RecommendDialog dialog = new RecommendDialog(context, resources, handler, screen);
                // The recommend dialog's withdraw action reuses this page's withdraw handler, so
                // both run the same check and open the same target.
                dialog.withdrawAction = withdrawListener;
                showDialog(dialog, true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            hideWaiting();
        }
    };

    View.OnClickListener withdrawListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // An empty avatarUrl opens the web page from ini key SetAlipay. Its query uses
                // account.password as accountname and userPhone as token, both URL-encoded as
                // UTF-8. Otherwise TransAlipayDialog opens. hideWaiting below runs in both
                // branches.
                if (StrCls.isEmpty(localDatabase.account.avatarUrl)) {
                    String url = String.format("%s?accountname=%s&token=%s", localDatabase.readIni("Recommend", "SetAlipay", ""), URLEncoder.encode(localDatabase.account.password, "UTF-8"), URLEncoder.encode(localDatabase.account.userPhone, "UTF-8"));
                    openUrl(url);
                } else {
                    showWaiting("请等待...");
                    TransAlipayDialog dialog = new TransAlipayDialog(context, resources, handler, screen);
                    showDialog(dialog, true);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            hideWaiting();
        }
    };

    View.OnClickListener introduceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // The link comes from the Recommend section of the ini and defaults to an empty
                // string.
                String url = localDatabase.readIni("Recommend", "Introduce", "");
                openUrl(url);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    View.OnClickListener shareListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                String url = localDatabase.readIni("Recommend", "shareUrl", "https://app-downloads.example/android/downapp.htm");
                openUrl(url);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    View.OnClickListener modifyAccountListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // The typed text must equal account.idCard, which parseAccount fills from the
                // login password. Only then does the AccountModify page open, with the same
                // accountname/token query as the withdraw page.
                if (msgView.getInputText().equals(localDatabase.account.idCard)) {
                    String url = String.format("%s?accountname=%s&token=%s", localDatabase.readIni("Recommend", "AccountModify", ""), URLEncoder.encode(localDatabase.account.password, "UTF-8"), URLEncoder.encode(localDatabase.account.userPhone, "UTF-8"));
                    openUrl(url);
                } else {
                    showToast("密码错误");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    View.OnClickListener logoutListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Only asks for confirmation. The logout itself happens in logoutConfirmListener,
                // and cancelling does nothing.
                showMessage("确认", "确定要退出当前帐号吗？", logoutConfirmListener, null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    View.OnClickListener logoutConfirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // The key in keyData is cleared only while still logged in. cancelSync receives
                // account.password as it was before localDatabase.logout() runs.
                if (localDatabase.isLoggedIn()) {
                    keyData.setKey("");
                }
                syncClient.cancelSync(localDatabase.account.password, handler);
                localDatabase.logout();

                syncClient.setCurrentAccount("");

                sendMessage(handler, anUtils.requestCodeBase, "");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    View.OnClickListener bindDeviceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // The bind reply arrives as message 234, and onMessage hides this waiting
                // indicator there.
                syncClient.bindSync(localDatabase.account.password, localDatabase.account.idCard, handler);
                showWaiting("正在绑定设备...", 100, makeCenterRect(dialogRect.x, dialogRect.y, 300, 80));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // The tag holds the row index given by bindItem(i, ...) in populateInfoList and is
                // parsed back to an int here.
                int index = StrCls.parseInt(v.getTag().toString());
                // Tapping the nickname row opens a password prompt with input enabled;
                // modifyAccountListener checks what is typed.
                if (infoItems.get(index).key.equals("昵称：")) {
                    msgView = showMessage("修改会员信息","请输入密码", modifyAccountListener, null);
                    msgView.setInputEnabled(true);
                    return;
                }

                // Device rows hold "prefix:id" values. Only the four prefixes below count, so
                // "Phone:ab12" gives codes[0] "Phone", while rows such as "3 个" trigger nothing.
                // The current-device row is included.
                String[] codes = StrCls.split(infoItems.get(index).value, ":");
                if (codes[0].equals("Pad") || codes[0].equals("Phone") ||codes[0].equals("iPad") || codes[0].equals("iPhone")) {
                    // userStatus is the points figure shown in the 积分 row. With fewer than 20
                    // points, for example 19, only the toast is shown and nothing is saved.
                    if (localDatabase.account.userStatus < 20) {
                        showToast("解绑设备需要扣除20积分,您的积分不足无法解绑。");
                        return;
                    }
                    // The stored value is the row as displayed. For ids not 32 characters long it
                    // carries the rewritten "Pad:"/"Phone:" prefix, and unbindDevice receives it
                    // as is.
                    pendingDeviceCode = infoItems.get(index).value;

                    String msg = String.format("解绑设备需要扣除20积分,是否要解绑指定的%s设备？解绑请输入密码。", codes[0]);
                    msgView = showMessage("解绑设备", msg, unbindConfirmListener, null);
                    msgView.setInputEnabled(true);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    View.OnClickListener unbindConfirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Same password check as the nickname prompt. The unbind reply arrives as message
                // 235.
                if (msgView.getInputText().equals(localDatabase.account.idCard)) {
                    syncClient.unbindDevice(localDatabase.account.password, localDatabase.account.idCard, pendingDeviceCode, handler);
                    showWaiting("正在解绑设备...", 100, makeCenterRect(dialogRect.x, dialogRect.y, 300, 80));
                } else {
                    showToast("密码错误");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * These initializers run after the BaseDialog constructor returns and before the rest of this
     * constructor, so the body below can use them.
     */
    SyncClient syncClient = GlobalCache.syncClient;
    LocalDatabase localDatabase = GlobalCache.localDatabase;
    KeyData keyData = GlobalCache.keyData;
    DebugCls debug = GlobalCache.debug;

    public AccountDialog(Context context, Resources resources, Handler handler, CGRect rect) {
        super(context, resources, handler, rect);

        // The design width is fixed at 640 and the height follows the screen's aspect ratio. For
        // example, a 1080x1920 screen gives 1920*640/1080 = 1137.78, truncated to 1137.
        setDesignSize(640, (int) (screen.height * 640.0F / screen.width));
        setBackgroundImage("word_back.png");

        int backSize = 100;
        // The back button is 60 units on large screens and 100 otherwise, placed at (backSize/2,
        // backSize/2).
        if (anUtils.isLargeScreen()) {
            backSize = 60;
        }

        addButton("", backSize / 2, backSize / 2, backSize, backSize, "btn_backhome.png", "btn_backhome.png", backListener);

        int btnWidth = isPad() ? 130 : 210;
        int btnHeight = isPad() ? 50 : 80;

        // Order matters here. loadAccountInfo needs the list built by buildMemberSection,
        // updateLevelInfo needs levelIcon and nextLevelLabel, and refreshBalanceText needs the
        // labels made in buildReferralSection.
        if (localDatabase.isMember()) {
            if (isPad()) {
                addButton("会员等级", screen.getWidth() - 50, 30, 80, 40, "colorbutton_n.png", "colorbutton_n.png", levelListener);
            } else {
                addButton("会员等级", screen.getWidth() - 70, 50, 130, 60, "colorbutton_n.png", "colorbutton_n.png", levelListener);
            }

            buildMemberSection();
            loadAccountInfo();

            updateLevelInfo(localDatabase.account.age);
            refreshBalanceText();

            // Members get two buttons 150 units either side of dialogRect.x. A guest gets one
            // centred logout button at the same height, screen height minus btnHeight/2 minus 5.
            addButton("推荐收益", dialogRect.x - 150, screen.getHeight() - btnHeight/2 - 5, btnWidth, btnHeight, "button_n.png", "button_p.png", recommendListener);
            addButton("退出登录", dialogRect.x + 150, screen.getHeight() - btnHeight/2 - 5, btnWidth, btnHeight, "button_n.png", "button_p.png", logoutListener);
        } else {
            // The guest path does not call loadAccountInfo here. Its list is filled when
            // loadAccountInfo runs later, from refreshData or a message reply.
            buildGuestSection();
            addButton("退出登录", dialogRect.x, screen.getHeight() - btnHeight/2 - 5, btnWidth, btnHeight, "button_n.png", "button_p.png", logoutListener);
        }

        // Sent for both members and guests. The reply is handled as message 232.
        syncClient.registerSync(localDatabase.account.password, localDatabase.account.idCard, handler);

        buildDisplayLayout();

        addView(BaseDialog.DEFAULT_LAYER);
    }

    /**
     * Stacks, from top to bottom: a header band of backSize, the info list, a referral panel of
     * secondHeight and a bottom band of backSize. With height 1137 on a phone, firstHeight = 1137
     * - 200 - 270 = 667 and the list is centred at 100 + 333 = 433. Dividers sit at 100, 867 and
     * 1037.
     */
    void buildMemberSection() {
        int backSize = 100;
        if (isPad()) {
            backSize = 60;
        }
        int iconSize = isPad() ? 30 : 50;

        levelIcon = addImage("", dialogRect.x + 80, backSize/2 - 5, iconSize, iconSize);

        memberTitleLabel = addLabel("会员中心", makeCenterRect(dialogRect.x, backSize/2 - 5, 300, 30), Color.BLACK, isPad() ? 18 : 24, 0);
        nextLevelLabel = addLabel("", makeCenterRect(dialogRect.x, backSize - (isPad() ? 10 : 20), 600, 30), Color.BLACK, isPad() ? 8 : 12, 0);

        int secondHeight = isPad() ? 150 : 270;

        int firstHeight = screen.getHeight() - backSize*2 - secondHeight;
        int firstTop = backSize + firstHeight/2;

        addImage("blue_line.png", dialogRect.x, backSize, 640, 5);
        addImage("blue_line.png", dialogRect.x, screen.getHeight() - backSize - secondHeight, 640, 5);
        addImage("blue_line.png", dialogRect.x, screen.getHeight() - backSize, 640, 5);

        itemHeight = 70;
        infoListView = new fsListView(makeCenterRect(dialogRect.x, firstTop, 640, firstHeight));
        // The list takes its row height in pixels, while the item views built later use design
        // units.
        infoListView.itemHeight = (int) toPixels(itemHeight);
        addView(infoListView);

        // The referral panel starts at the second divider line.
        buildReferralSection(screen.getHeight() - backSize - secondHeight);
    }

    /**
     * Creates no levelIcon, nextLevelLabel, referralCodeLabel or balanceLabel, so those stay null
     * for guests. The list fills the whole space between two divider lines.
     */
    void buildGuestSection() {
        int backSize = 100;
        if (isPad()) {
            backSize = 60;
        }

        memberTitleLabel = addLabel("会员中心", makeCenterRect(dialogRect.x, backSize/2 - 5, 300, 30), Color.BLACK, isPad() ? 18 : 24, 0);

        int firstHeight = screen.getHeight() - backSize*2;
        int firstTop = backSize + firstHeight/2;

        addImage("blue_line.png", dialogRect.x, backSize, 640, 5);
        addImage("blue_line.png", dialogRect.x, screen.getHeight() - backSize, 640, 5);

        itemHeight = 70;
        infoListView = new fsListView(makeCenterRect(dialogRect.x, firstTop, 640, firstHeight));
        infoListView.itemHeight = (int) toPixels(itemHeight);
        addView(infoListView);
    }

    /**
     * Callers pass account.age as the level. Level 2 loads level2_icon.png, and a level of 0 or
     * below hides the icon. Below level 3 the label describes level+1; for a commission of 40 it
     * ends "推荐佣金40%", since %% prints a single percent sign. Level 3 and up clears it.
     */
    void updateLevelInfo(int level) {
        memberTitleLabel.text = localDatabase.getLevelName(level);

        if (level > 0) {
            levelIcon.setImagePath(String.format("level%d_icon.png", level));
        } else {
            levelIcon.visible = false;
        }

        if (level < 3) {
            String levelName = localDatabase.getLevelName(level + 1);
            String discountText = localDatabase.getDiscountText(level + 1, "");
            int commission = localDatabase.getCommissionRate(level + 1);

            nextLevelLabel.text = String.format("下一等级:%s(扫码购买%s，推荐佣金%d%%)", levelName, discountText, commission);
        } else {
            nextLevelLabel.text = "";
        }
    }

    void buildReferralSection(int top) {
        // refreshBalanceText sets this label from account.registerTime and the balance label from
        // account.accountName right after construction.
        referralCodeLabel = addLabel("我的推荐码:123456", CGRectMake(10, top + 15, 360, 30), Color.BLACK, isPad() ? 18 : 24, -1);
        referralCodeLabel.bold = true;

        balanceLabel = addLabel("余额:100.05元", CGRectMake(isPad() ? 250 : 345, top + 15, 300, 30), Color.BLACK, isPad() ? 18 : 24, -1);
        balanceLabel.bold = true;

        // Uses the same withdrawListener that is handed to RecommendDialog.
        addButton("提现", isPad() ? 450 : 590, top + 15 + 20, isPad() ? 60 : 80, isPad() ? 35 : 60, "button_n.png", "button_p.png", withdrawListener);

        int offset = isPad() ? 100 : 150;
        // The summary comes from config key RecommendSummary, with the built-in text as default.
        addTextView(localDatabase.getConfigText("RecommendSummary", "新客户注册会员时填写您的推荐码，他在扫码购买时可获得5%额外优惠，您可以获得30%的佣金分成。"), 220, top + offset, 430, isPad() ? 80 : 140);

        offset = isPad() ? 120 : 210;
        addTextLink("点击查看详细的推荐说明", isPad() ? 100 : 200, top + offset, 400, 40, introduceListener);

        int ty = isPad() ? 100 : 230;
        addLabel("扫右面的二维码下载APP或点击分享", CGRectMake(isPad() ? 220 : 10, top + ty, 420, 40), Color.BLACK, isPad() ? 12 : 16, -1);

        int bsize = isPad() ? 120 : 180;
        ty = isPad() ? 80 : 160;
        // A button with no images is laid over the code image with the same centre and size, so
        // tapping the image opens the share link.
        addImage("code_down.jpg", screen.getWidth() - bsize/2 - 10, top + ty, bsize, bsize);
        addButton("", screen.getWidth() - bsize/2 - 10, top + ty, bsize, bsize, "", "", shareListener);
    }

    void refreshBalanceText() {
        referralCodeLabel.text = "我的推荐码:" + localDatabase.account.registerTime;
        balanceLabel.text = String.format("余额:%s元", localDatabase.account.accountName);
    }

    @Override
    public void refreshData() {
        loadAccountInfo();
        // a guest's page has no referral or balance labels
        if (balanceLabel != null) refreshBalanceText();
    }

    void addInfoItem(String key, String value) {
        KEY_VALUE item = new KEY_VALUE();
        item.key = key;
        item.value = value;
        infoItems.add(item);
    }

    /**
     * Rebuilds infoItems from localDatabase.account. The old row count decides whether the views
     * are rebuilt or only their texts are updated.
     */
    void loadAccountInfo() {
        int oldCount = infoItems.size();
        infoItems.clear();

        addInfoItem("帐号：", localDatabase.account.password);
        // An empty userRole shows the account name in parentheses, for example "(abc)".
        String name = StrCls.isEmpty(localDatabase.account.userRole) ? String.format("(%s)", localDatabase.account.password) : localDatabase.account.userRole;
        addInfoItem("昵称：", name);

        if (localDatabase.isMember()) {
            if (!StrCls.isEmpty(localDatabase.account.referrer)) {
                addInfoItem("推荐人：", localDatabase.account.referrer);
            }
            String discountText =  localDatabase.getDiscountText(localDatabase.account.age, localDatabase.account.referrer);
            if (!StrCls.isEmpty(discountText)) {
                addInfoItem("扫码购买折扣：", discountText);
            }
            int percent =  localDatabase.getCommissionRate(localDatabase.account.age);
            if (percent > 0) {
                addInfoItem("推荐佣金：", StrCls.intToStr(percent) + " %");
            }
        }

        // i first holds the device count shown in the bound-devices row, then is reused as the
        // loop index.
        int i = 0;
        addInfoItem("积分：", StrCls.intToStr(localDatabase.account.userStatus));
        // The expiry row appears only when points are above zero and department is non-empty.
        if (localDatabase.account.userStatus > 0 && !StrCls.isEmpty(localDatabase.account.department)) {
            addInfoItem("积分有效期：", localDatabase.account.department);
        }

        String[] codes = null;
        int codeCount = 0;
        // userCode is a comma-separated list of "kind:id" entries. For example,
        // "iPad:ab12,Phone:cd34" gives two device rows and "2 部". Every entry needs a colon,
        // because deviceParts[1] is always read.
        if (!StrCls.isEmpty(localDatabase.account.userCode)) {
            codes = StrCls.split(localDatabase.account.userCode, ",");
            codeCount = codes.length;
            i = codeCount;
        }
        addInfoItem("已绑定设备：", String.format("%d 部", i));
        for (i=0; i<codeCount; ++i) {
            String[] deviceParts = StrCls.split(codes[i], ":");
            String code;

            // 非32位的设备标识统一显示为 Pad/Phone 前缀
            if (deviceParts[1].length() != 32) {
                String id = deviceParts[1];
                if (deviceParts[0].equals("iPad")) {
                    code = "Pad:" + id;
                } else {
                    code = "Phone:" + id;
                }
            } else {
                code = codes[i];
            }

            // The entry matching currentDeviceId gets the "[当前设备]" key. Its value is still the
            // device code, so it can be unbound too.
            if (localDatabase.currentDeviceId.equals(deviceParts[1])) {
                addInfoItem("[当前设备]", code);
            } else {
                addInfoItem("", code);
            }
        }

        // Remembers this row's index. Its value is overwritten below once boughtCount is known.
        int boughtRow = infoItems.size();
        addInfoItem("已购买产品：", "0");

        int boughtCount = 0;
        // getDisplayName holds ';'-separated "code,mask" pairs, for example "A1,3;B2,1". Each adds
        // getProductAmount(mask) to the total and one "title-item" row per entry that
        // fillProductList returns.
        if (!StrCls.isEmpty(localDatabase.account.getDisplayName())) {
            String[] products = StrCls.split(localDatabase.account.getDisplayName(), ";");
            for (String product : products) {
                String[] codeMask = StrCls.split(product, ",");
                String code = codeMask[0];
                String productName = localDatabase.titleOf(code);
                int mask = StrCls.parseInt(codeMask[1]);
                boughtCount += localDatabase.getProductAmount(mask);

                List<String> productItemList = new ArrayList<>();
                int productCount = localDatabase.fillProductList(code, mask, productItemList);
                for (i=0; i<productCount; ++i) {
                    addInfoItem("", productName + "-" + productItemList.get(i));
                }
            }
        }

        infoItems.get(boughtRow).value = String.format("%d 个", boughtCount);

        // Any change in row count rebuilds every view. With an equal count, only the texts change
        // in place, row by row by index.
        if (oldCount != infoItems.size()) {
            populateInfoList();
        } else {
            updateValueLabels();
        }
    }

    /**
     * Each row becomes an item view tagged with its index. The key label sits at x 30 and the
     * value label at x 250, and the value labels are collected in valueLabels in the same order.
     * Values containing "Phone:" or "Pad:", which also matches "iPhone:" and "iPad:", get an
     * unbind button; the nickname row gets an arrow.
     */
    void populateInfoList() {
        infoListView.clear();
        valueLabels.clear();
        for (int i=0; i<infoItems.size(); ++i) {
            KEY_VALUE kv = infoItems.get(i);
            fsItemView item = new fsItemView(CGRectMake(0, 0, 640, itemHeight), context);
            item.bindItem(i, itemClickListener);

            fsLabel label = new fsLabel(CGRectMake(30, 15, 250, 30));
            label.textSize = 16;
            label.text = kv.key;
            item.addChild(label);

            label = new fsLabel(CGRectMake(250, 15, 300, 30));
            label.textSize = 16;
            label.text = kv.value;
            item.addChild(label);
            valueLabels.add(label);

            boolean isDevice = kv.value.indexOf("Phone:") >= 0 || kv.value.indexOf("Pad:") >= 0;
            if (isDevice) {
                fsButton btn = new fsButton(CGRectMake(550, 15, 70, 50), context);
                btn.messageWhat = 0;
                btn.text = "解绑";
                btn.textSize = 15;
                btn.setNormalImage("button_n.png");
                btn.setPressedImage("button_p.png");
                item.addChild(btn);
            }

            if (kv.key.equals("昵称：")) {
                fsImage arrowImage = new fsImage(CGRectMake(580, 30, 19, 30));
                arrowImage.setImagePath("cxz_common_arrow.png");
                item.addChild(arrowImage);
            }

            fsImage lineImage = new fsImage(CGRectMake(20, 27, 600, 50));
            lineImage.setImagePath("line_70.png");
            item.addChild(lineImage);

            infoListView.addItemView(item);
        }
    }

    /**
     * Matches labels to rows by index. Device rows are skipped, so their labels keep the text from
     * the last populateInfoList.
     */
    void updateValueLabels() {
        for (int i=0; i<infoItems.size(); ++i) {
            KEY_VALUE kv = infoItems.get(i);
            boolean isDevice = kv.value.indexOf("Phone:") >= 0 || kv.value.indexOf("Pad:") >= 0;
            if (!isDevice) {
                valueLabels.get(i).text = kv.value;
            }
        }
    }

    // 登录回复(232)的会员信息: account and password are the ones the login was made with.
    public static ACCOUNT_USER parseAccount(String[] codes, String account, String password) {
        // Reads fixed positions of the '|'-separated reply. codes[0] is the status, and codes[11]
        // (the bind flag) is read by onMessage, not here. Indices up to 22 are read, so fewer than
        // 23 entries throws ArrayIndexOutOfBoundsException. The login account name goes into
        // password and the login password into idCard; the prompts compare typed text against
        // idCard, and the sync calls send both.
        ACCOUNT_USER newAccount = new ACCOUNT_USER();
        newAccount.password = account;
        newAccount.idCard = password;
        newAccount.userRole = codes[2];
        newAccount.bankCard = codes[3];
        newAccount.nickname = codes[4];
        newAccount.token = codes[5];
        newAccount.userNo = codes[6];
        newAccount.age = StrCls.parseInt(codes[7]);
        newAccount.userStatus = StrCls.parseInt(codes[8]);
        newAccount.setKey(codes[9]);
        newAccount.userCode = codes[10];
        newAccount.department = codes[12];
        newAccount.accountName = codes[13];
        newAccount.registerTime = codes[14];
        newAccount.referrer = codes[15];
        newAccount.gender = StrCls.parseInt(codes[16]);
        newAccount.userLevel = StrCls.parseInt(codes[17]);
        newAccount.loginCount = StrCls.parseInt(codes[18]);
        newAccount.avatarUrl = codes[19];
        newAccount.lastLogin = codes[20];
        newAccount.userPhone = codes[21];
        newAccount.userAddress = codes[22];
        return newAccount;
    }

    @Override
    public boolean onMessage(int message, String text) {
        // Reply to registerSync. An empty text means no server reply and returns false after a
        // toast.
        if (message == 232) {
            hideWaiting();

            if (StrCls.isEmpty(text)) {
                showToast("连接服务器失败");
                return false;
            }

            String[] codes = StrCls.splitWithLimit(text, "|", 30);
            if (codes[0].equals("success")) {
                ACCOUNT_USER newAccount = parseAccount(codes, localDatabase.account.password, localDatabase.account.idCard);
                // codes[11] says whether this device is already bound. When it is false, a bind
                // prompt is offered after the account is saved.
                boolean isBind = StrCls.parseBoolean(codes[11]);

                // The new account is made current in syncClient and saved before the rows reload,
                // so loadAccountInfo reads the fresh data.
                syncClient.setCurrentAccount(newAccount.password);

                localDatabase.saveAccount(newAccount);

                if (!isBind) {
                    showMessage("确认", "帐号未绑定当前设备，是否要绑定当前设备？", bindDeviceListener, null);
                }

                loadAccountInfo();
                // isMember is checked again after saving, so level and balance are only refreshed
                // for a member account.
                if (localDatabase.isMember()) {
                    updateLevelInfo(localDatabase.account.age);
                    refreshBalanceText();
                }
            } else if (codes[0].equals("fail")) {
                // A failed reply logs out and shows the server's text, or a default text when
                // codes[1] is empty, with closeListener on the message.
                localDatabase.logout();
                if (StrCls.isEmpty(codes[1])) {
                    showMessage("帐号登录失败", closeListener);
                } else {
                    showMessage(codes[1], closeListener);
                }

                return true;
            }
        } else if (message == 234) {
            hideWaiting();

            if (StrCls.isEmpty(text)) {
                showToast("连接服务器失败");
                return false;
            }

            String[] codes = StrCls.splitWithLimit(text, "|", 20);
            if (codes[0].equals("success")) {
                localDatabase.account.setKey(codes[1]);
                localDatabase.account.userCode = codes[2];
                localDatabase.persistAccount();

                keyData.setKey("");
                syncClient.setCurrentAccount(localDatabase.account.password);

                showToast("绑定成功");

                loadAccountInfo();
            } else if (codes[0].equals("fail")) {
                if (StrCls.isEmpty(codes[1])) {
                    showToast("操作失败");
                } else {
                    showToast(codes[1]);
                }

                return true;
            }
        } else if (message == 235) {
            hideWaiting();

            if (StrCls.isEmpty(text)) {
                showToast("连接服务器失败");
                return false;
            }

            String[] codes = StrCls.splitWithLimit(text, "|", 20);
            if (codes[0].equals("success")) {
                localDatabase.account.setKey(codes[1]);
                localDatabase.account.userCode = codes[2];
                localDatabase.account.userStatus = StrCls.parseInt(codes[3]);

                localDatabase.persistAccount();

                localDatabase.setKey("");

                showToast("解绑成功");

                loadAccountInfo();
            } else if (codes[0].equals("fail")) {
                if (StrCls.isEmpty(codes[1])) {
                    showToast("操作失败");
                } else {
                    showToast(codes[1]);
                }

                return true;
            }
        }

        // Only the three "fail" branches return true. Successful replies and all other messages
        // return false.
        return false;
    }
}
