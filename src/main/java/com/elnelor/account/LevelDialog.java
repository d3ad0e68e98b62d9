/*
 * Builds a full-screen membership-level page from the shared LocalDatabase user record. It shows a
 * header image or the level name, a growth progress bar with a next-level preview, the current
 * discount and commission, a rules image and configurable explanatory text. All layout happens
 * once in the constructor, in a 640-wide design space, with separate pad and phone offsets chosen
 * through isPad(). Two click listeners open web pages whose addresses come from ini settings.
 */
package com.elnelor.account;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;

import com.elnelor.common.CGRect;
import com.elnelor.common.DebugCls;
import com.elnelor.common.KEY_VALUE_INFO;
import com.elnelor.common.StrCls;
import com.elnelor.data.GlobalCache;
import com.elnelor.data.KeyData;
import com.elnelor.data.LocalDatabase;
import com.elnelor.data.SyncClient;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.fsLabel;
import com.elnelor.fsui.fsListView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class LevelDialog extends BaseDialog {

	// 会员等级说明的默认文本; the config text Level_Android replaces it.
	public static final String LEVEL_TEXT = "        会员等级越高自己购买时折扣越多，推荐给他人下载并填写您的推荐码注册成为会员，可以获得其购买交易的佣金分成，自己的会员等级越高佣金分成比例越高。\r\n" +
			"        您可以把APP下载二维码和您的推荐码发到微信群，朋友圈，微博中，也可以放入抖音，快手等短视频中，只要别人下载并填写您的推荐码注册成为会员您就有希望不断获得佣金分成收益。";

	/**
	 * These shared objects are copied from GlobalCache when the instance is created, so a later
	 * reassignment of a GlobalCache field is not seen by this dialog.
	 */
	SyncClient syncClient = GlobalCache.syncClient;
	LocalDatabase localDatabase = GlobalCache.localDatabase;
	KeyData keyData = GlobalCache.keyData;
	DebugCls debugHelper = GlobalCache.debug;
	
	fsListView listView;
	List<KEY_VALUE_INFO> infoList = new ArrayList<KEY_VALUE_INFO>();
	int dialogFlag;
	
	public LevelDialog(Context context, Resources resources, Handler handle, CGRect rect) {
		super(context, resources, handle, rect);
		
		// The design height keeps the screen's aspect ratio at a width of 640; for example, a
		// 1080x1920 screen gives 640*1920/1080 = 1137.
		setDesignSize(640, (int)(screen.height * 640.0f / screen.width));
		setBackgroundImage("word_back.png");
		
		// height of the level header image
		int headerHeight = isPad() ? 90 : 224;
		int yOffSet = isPad() ? 0 : 60;
		// top is the bottom edge of the header image in design coordinates (224-60 = 164 on phone,
		// 90 on pad), and every later row is placed relative to it.
		int top = headerHeight - yOffSet;
		
		int width = 640;
		
		int level = localDatabase.userInfo.level;
		// Levels 1 and up load a header image named from the number, so level 3 on a phone loads
		// level3_iphone.jpg. Level 0 or below has no image and shows only the level name as text.
		if(level >= 1) {
			String imageNameString = isPad() ? String.format("level%d_ipad.jpg", level) : String.format("level%d_iphone.jpg", level);
			addImage(imageNameString, center.x, headerHeight / 2 - yOffSet, width, headerHeight);
		} else {
			String text = localDatabase.getLevelName(level);
			addLabel(text, makeCenterRect(center.x, isPad() ? 30 : 60, 360, 30), Color.BLACK, isPad() ? 18 : 24, 0);
		}
		
		addBackButton();
		if(localDatabase.isAgent()) {
			if(isPad())
				addButton("代理中心", screen.getRight() - 50, 30, 80, 40, "colorbutton_n.png", "colorbutton_n.png", agentCenterClickListener);
			else
				addButton("代理中心", screen.getRight() - 70, 50, 130, 60, "colorbutton_n.png", "colorbutton_n.png", agentCenterClickListener);
		}
		int y = top - (isPad() ? 15 : 45);
		
		String growthText = localDatabase.userInfo.nextLevelGrowth == 0 ? "" : String.format("成长值:%d/%d",localDatabase.userInfo.growth, localDatabase.userInfo.nextLevelGrowth);
		fsLabel growthLabel = addLabel(growthText, makeCenterRect(center.x, y - 3, 400, 30), Color.BLACK, isPad() ? 7 : 12 , 0);
		// Only levels with a header image switch to white text, because this label sits inside the
		// image's vertical span.
		if(level > 0) {
			growthLabel.textColor = Color.WHITE;
		}
		y = top - (isPad() ? 10 : 30);
		// growth progress bar
		int growthPercent = 0;
		// The percentage uses integer division, so growth 150 of 400 gives 37. A nextLevelGrowth
		// of 0 fills the bar to 100 instead of dividing by zero.
		if(localDatabase.userInfo.nextLevelGrowth != 0)
			growthPercent = localDatabase.userInfo.growth * 100 / localDatabase.userInfo.nextLevelGrowth;
		else
			growthPercent = 100;
		// The filled part is left-aligned by centring it at half its width: 37% gives 236 wide,
		// centred at x=118.
		int showWidth =  width * growthPercent / 100;
		addImage("blue_color.png", center.x, y, width, isPad() ? 2 : 4);
		if(showWidth > 0) {
			addImage("blue_line.png", showWidth / 2 , y, showWidth, isPad() ? 2 : 4);
		}
		y = top - (isPad() ? 5 : 15);
		
		growthLabel = addLabel(growthText, makeCenterRect(center.x, y, 600, 30), Color.BLACK, isPad() ? 7 : 12 , 0);
		if(level > 0) {
			growthLabel.textColor = Color.WHITE;
		}
		// A nextLevelGrowth of 0 is treated as the top level, so no level+1 name, discount or
		// commission is looked up.
		if(localDatabase.userInfo.nextLevelGrowth == 0) {
			growthLabel.text = "您已到达最高会员等级";
		} else {
			int nextLevel = level + 1;
			String nextLevelString = localDatabase.getLevelName(nextLevel);
			String discountText = localDatabase.getLevelDiscount(nextLevel, "");
			int commissionRate = localDatabase.getCommissionRate(nextLevel);
			growthText = String.format("下一等级:%s(扫码购买%s，推荐佣金%d%%)", nextLevelString, discountText, commissionRate);
			growthLabel.text = growthText;
		}
		
		y = top + (isPad() ? 12 : 30);
		
		int size = isPad() ? 14 : 20;
		
		// Level 0 shows no expiry; every other level expires on December 31 of levelYear.
		String levelStr = localDatabase.userInfo.level == 0 ? String.format("等级有效期：无期限", localDatabase.userInfo.levelYear) : String.format("等级有效期：%d-12-31", localDatabase.userInfo.levelYear);
		addLabel(levelStr, CGRectMake(50, y, 350, 30), Color.BLACK, size, -1);
		addLabel(String.format("成长值：%d", localDatabase.userInfo.growth), CGRectMake(400, y, 350, 30), Color.BLACK, size, -1);
		
		y = top + (isPad() ? 45 : 90);
		
		// The user's own discount string is passed along with the level, and an empty result is
		// shown as the "none" text.
		String discountText = localDatabase.getLevelDiscount(level, localDatabase.userInfo.discount);
		addLabel("扫码购买折扣：" + (StrCls.isEmpty(discountText) ? "无" : discountText), CGRectMake(50, y, 350, 30), Color.BLACK, size, -1);
		int commissionRate = localDatabase.getCommissionRate(level);
		// A rate of 0 shows the "none" text rather than "0%".
		addLabel(commissionRate == 0 ? "推荐佣金：无" : String.format("推荐佣金：%d%%", commissionRate), CGRectMake(400, y, 350, 30), Color.BLACK, size, -1);
		
		y = top + (isPad() ? 90 : 150);
		
		addImage("blue_line.png", center.x, y, width, 5);
		
		int imageHeight = isPad() ? 196 : 518;
		int imageY = imageHeight / 2 + y + 10;
		
		if(isPad())
			addImage("levelright_ipad.jpg", center.x, imageY, 620, imageHeight);
		else
			addImage("levelright_iphone.jpg", center.x, imageY, 620, imageHeight);
		
		addTextLink("点击查看详细的推荐说明", center.x, screen.getBottom() - 50, 400, 40, introduceClickListener);
		
		// remaining space between the level image and the link button
		int textHeight = screen.getBottom() - y - imageHeight - 20 - 50;
		// The box is centred so its top meets the rules image's bottom edge (y + 10 + imageHeight)
		// and its bottom sits 60 above the screen bottom.
		int textY = screen.getBottom() - textHeight / 2 - 50 - 10;
		String hintText = LEVEL_TEXT;
		hintText = localDatabase.getConfigText("Level_Android",hintText);
		addTextView(hintText, center.x, textY, 620, textHeight);
	}

	View.OnClickListener introduceClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// The address comes from ini section Recommend, key Introduce, with an empty
				// default; any exception is only printed.
				String url = localDatabase.readIni("Recommend","Introduce","");
				openUrl(url);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	View.OnClickListener agentCenterClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				String agentcenterurl = localDatabase.readIni("Recommend","AgentCenter","http://203.0.113.10:37090/appweb/user/agent.php");
				// Each value is URL-encoded as UTF-8, so account names or codes containing spaces,
				// '&' or non-ASCII characters stay a single query parameter each.
				String url = String.format("%s?accountname=%s&recommendcode=%s&token=%s", agentcenterurl,URLEncoder.encode(localDatabase.userInfo.accountName,"UTF-8"), URLEncoder.encode(localDatabase.userInfo.recommendCode,"UTF-8"),URLEncoder.encode(localDatabase.userInfo.token,"UTF-8"));
				openUrl(url);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

}
