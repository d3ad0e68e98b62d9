/*
 * Shows the user's recommendation code, balance and a list of membership and commission rows, with
 * an explanatory text below. The constructor lays out views on a 640-wide design size, builds the
 * rows through loadItems and rebuildItemViews, then asks syncClient for recommendation figures.
 * When onMessage receives id 242, it writes those figures into the four rows left blank, both on
 * screen and in items. Tapping a row uses its index to open the level, customer or
 * commission-order dialog. The withdraw button opens a withdraw dialog, and the bottom link opens
 * a URL read from the ini file.
 */
package com.elnelor.account;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;

import com.elnelor.common.CGRect;
import com.elnelor.common.DebugCls;
import com.elnelor.common.KEY_VALUE_INFO;
import com.elnelor.common.StrCls;
import com.elnelor.data.GlobalCache;
import com.elnelor.data.KeyData;
import com.elnelor.data.LocalDatabase;
import com.elnelor.data.SyncClient;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.fsImage;
import com.elnelor.fsui.fsItemView;
import com.elnelor.fsui.fsLabel;
import com.elnelor.fsui.fsListView;

import java.util.ArrayList;
import java.util.List;

public class RecommendDialog extends BaseDialog {

	fsListView listView;
	List<KEY_VALUE_INFO> items = new ArrayList<KEY_VALUE_INFO>();
	RecommendData recommendData = new RecommendData();
	
	fsLabel customerCountLabel;
	fsLabel monthIncomeLabel;
	fsLabel yearIncomeLabel;
	fsLabel totalIncomeLabel;
	
	public RecommendDialog(Context context, Resources res, Handler handle,
			CGRect frame) {
		super(context, res, handle, frame);
		syncClient		= GlobalCache.syncClient;
		localDatabase 	= GlobalCache.localDatabase;
		keyData 		= GlobalCache.keyData;
		debugCls 		= GlobalCache.debug;
		
		int w = 640;
		// Design height follows the screen's aspect ratio; e.g. a 1080x1920 screen gives
		// 640*1920/1080 = 1137.78, truncated to 1137.
		int h = (int)((float)w * this.screen.height / this.screen.width);
		this.setDesignSize(w, h);
		
		this.setBackgroundImage("word_back.png");
		
		// top
		this.addBackButton();
		fsLabel upLabel = this.addLabel("我的推荐码:" + localDatabase.userInfo.recommendCode, 
				this.makeCenterRect(this.center.x, (this.isPad()?30:60), 360, 30), Color.BLACK, 
				(this.isPad()?18:24), Color.TRANSPARENT);
		upLabel.singleLine = true;
		
		String moneyStr = String.format("余额:%s元",this.localDatabase.userInfo.balance);
		fsLabel moneyLabel = this.addLabel(moneyStr, 
				this.makeCenterRect(this.center.x, (this.isPad()?70:120), 360, 30), Color.BLACK, 
				(this.isPad()?18:24), Color.TRANSPARENT);
		moneyLabel.singleLine = true;
		
		this.addButton("提现", 
				this.center.x + 200, (this.isPad()?70:120), (this.isPad()?70:100), (this.isPad()?40:60), 
				"button_n.png", "button_n.png", withdrawListener);
		
		this.addImage("blue_line.png", this.center.x, 
				(this.isPad()?100:170), 640, 5);
		
		int listViewY = (this.isPad()?100:170);
		int listHeight = (this.isPad()?50:70);
		h = (this.isPad()?370:500);
		// Centring at listViewY + h/2 puts the list's top edge at listViewY, just under the blue
		// line; on a phone it spans 170 to 670.
		listView = new fsListView(this.makeCenterRect(this.center.x, listViewY + h/2, w, h));
		listView.itemHeight = (int)this.toPixels(listHeight);
		this.addView(listView);
		
		// Must run after listView is created, because rebuildItemViews clears and fills it.
		this.loadItems();
		
		this.addTextLink("点击查看详细的推荐说明",
				this.center.x, this.screen.getBottom()-30, 400, 40, 
				introduceListener);
		
		// description fills the space between the list and the bottom button
		h = this.screen.getBottom() - listViewY - h - 100;
		// The text view is centred in the remaining band, so its bottom sits 100 above the screen
		// bottom; e.g. bottom 1137 on a phone gives h = 1137-170-500-100 = 367 and descY =
		// 1137-183-100 = 854.
		int descY = this.screen.getBottom() - h/2 - 100;
		String descStr = "";
		
		descStr += "        会员等级越高自己购买时折扣越多，推荐给他人下载并填写您的推荐码注册成为会员，" 
				+ "可以获得其购买交易的佣金分成，自己的会员等级越高佣金分成比例越高。\r\n";
		descStr += "        您可以把APP下载二维码和您的推荐码发到微信群，朋友圈，微博中，也可以放入抖音，快手等短视频中，" 
				+ "只要别人下载并填写您的推荐码注册成为会员您就有希望不断获得佣金分成收益。\r\n";
		
		descStr += " 【推荐他人购买】\r\n";
		descStr += "         普通会员推荐他人注册成为会员，并使用扫码购买，新客户可获得95折的额外折扣。"
				+ "推荐人可获得相应会员成长值，但不能获得佣金。\r\n";
		descStr += "        黄金会员以上等级，推荐他人注册成为会员，并使用扫码购买，新客户可获得95折的额外折扣。"
				+ "同时推荐人可获得相应会员成长值，还能获得佣金。\r\n";
		descStr += "        黄金会员可获得10%佣金，铂金会员可获得20%佣金，钻石会员可获得30%佣金。以后客户使用他的会员帐号购买，"
				+ "推荐人也能继续获得佣金。";
		
		// The built text is passed as the second argument to getConfigText, and the result
		// replaces it.
		descStr = this.localDatabase.getConfigText("Recommend_Android",descStr);
		
		this.addTextView(descStr, 
				this.center.x, descY, 620, h);
		
		// The rows left blank by loadItems are filled only when onMessage receives id 242.
		this.syncClient.getRecommendInfo(localDatabase.userInfo.account, this.localDatabase.userInfo.sessionId, 
				localDatabase.userInfo.recommendCode,handle);
	}
	
	/**
	 * Rows are appended in call order, and that order is the index that onMessage and
	 * itemClickListener rely on.
	 */
	void addItem(String key, String value, String hint){
		KEY_VALUE_INFO kvi = new KEY_VALUE_INFO();
		kvi.key = key;
		kvi.value = value;
		kvi.hint = hint;
		items.add(kvi);
	}
	
	void loadItems(){
		int level = localDatabase.userInfo.level;
		String nextLevelName = localDatabase.getLevelName(level+1);
		
		// A positive nextLevelGrowth is the test for having a next level; e.g. nextLevelGrowth 500
		// and growth 320 give a hint of 180 more points. Otherwise the hint is empty.
		addItem("会员等级：", localDatabase.getLevelName(level), 
				(localDatabase.userInfo.nextLevelGrowth>0)?
				String.format("下一等级：%s(您还需要%d点成长值可升级)",nextLevelName,localDatabase.userInfo.nextLevelGrowth-localDatabase.userInfo.growth):"");
		
		String discountText = localDatabase.getLevelDiscount(level, localDatabase.userInfo.customDiscount);
		// An empty discount string means no discount at this level, so a fixed sentence is shown
		// instead.
		if(discountText.equals("")){
			discountText = "您目前扫码购买没有折扣";
		}
		addItem("扫码购买折扣：", discountText, 
				(localDatabase.userInfo.nextLevelGrowth>0)?
				String.format("下一等级：%s扫码购买折扣为%s",nextLevelName,localDatabase.getLevelDiscount(level+1, "")):"");
		
		int commissionRate = localDatabase.getCommissionRate(level);
		String commissionText = "您目前还不能获得佣金";
		// A rate of 0 or less keeps the "no commission yet" text; e.g. a rate of 20 shows "20 %".
		if(commissionRate>0){
			commissionText = StrCls.intToStr(commissionRate) + " %";
		}
		
		addItem("推荐佣金：", commissionText, 
				(localDatabase.userInfo.nextLevelGrowth>0)?
				String.format("下一等级：%s推荐佣金为%d%%",nextLevelName,localDatabase.getCommissionRate(level+1)):"");
		
		// These four placeholder rows are indices 3 to 6 and start with empty values until the
		// server reply arrives.
		addItem("我的客户：", "", "");
		
		addItem("本月收益：", "", "");
		
		addItem("今年收益：", "", "");
		
		addItem("累计收益：", "", "");
		
		this.rebuildItemViews();
	}
	
	void rebuildItemViews(){
		// Clearing first keeps repeated calls from duplicating rows.
		listView.clear();
		for(int i=0;i<items.size();i++){
			KEY_VALUE_INFO kvi = items.get(i);
			
			CGRect frame = this.CGRectMake(0, 0, 640, itemHeight);
			fsItemView itemView  = new fsItemView(frame,context);
			// The index i becomes the view's tag, which itemClickListener turns back into an index
			// into items.
			itemView.bindItem(i,itemClickListener);
			
			frame = this.CGRectMake(30, (this.isPad()?5:10), 250, 30);
			fsLabel keyLabel = new fsLabel(frame );
			keyLabel.textSize = (this.isPad()?13:18);
			keyLabel.text = kvi.key;
			itemView.addChild(keyLabel);
			
			frame = this.CGRectMake(250, (this.isPad()?5:10), 300, 30);
			fsLabel valueLabel = new fsLabel(frame);
			valueLabel.textSize = (this.isPad()?13:18);
			valueLabel.text = kvi.value;
			itemView.addChild(valueLabel);
			
			// The value labels are matched by their key text so onMessage can update them without
			// rebuilding; if a key text changes, the matching field stays null.
			if(kvi.key.equals("我的客户：")){
				customerCountLabel = valueLabel;
			}
			
			if(kvi.key.equals("本月收益：")){
				monthIncomeLabel = valueLabel;
			}
			
			if(kvi.key.equals("今年收益：")){
				yearIncomeLabel = valueLabel;
			}
			
			if(kvi.key.equals("累计收益：")){
				totalIncomeLabel = valueLabel;
			}
			
			frame = this.CGRectMake(200, (this.isPad()?25:40), 600, 30);
			fsLabel hintLabel = new fsLabel(frame);
			hintLabel.textSize = (this.isPad()?8:12);
			hintLabel.text = kvi.hint;
			
			itemView.addChild(hintLabel);
			
			// The arrow marks exactly the rows that itemClickListener acts on: level, customers
			// and the income rows.
			if(kvi.key.equals("会员等级：") || kvi.key.equals("我的客户：") || kvi.key.indexOf("收益") >= 0){
				int width = (this.isPad()?600:580);
				frame = this.CGRectMake(width, (this.isPad()?20:30), (this.isPad()?10:19), (this.isPad()?20:30));
				fsImage image = new fsImage(frame);
				image.setImagePath("cxz_common_arrow.png");
				
				itemView.addChild(image);
			}
			
			frame = this.CGRectMake(20, (this.isPad()?7:27), 600, 50);
			fsImage lineImage = new fsImage(frame);
			lineImage.setImagePath("line_70.png");
			itemView.addChild(lineImage);
			
			listView.addItemView(itemView);
			
		}
	}
	
	@Override
	public boolean onMessage(int messageId, String message) {
		if(messageId == 242){
			// The waiting indicator is hidden before the empty check, so it is cleared even when
			// the reply is empty.
			this.hideWaiting();
			
			if(StrCls.isEmpty(message)){
				return false;
			}
			
			// The success reply is read as success|month|year|total|customers. The customer count
			// only goes to the label; the customers row needs no value to be clicked.
			String[] strs = StrCls.split(message, "|",20);
			if(strs[0].equals("success")){
				// The income rows (4 to 6 of loadItems) keep the figure as their value too, which
				// itemClickListener reads.
				monthIncomeLabel.text = items.get(4).value = strs[1] + " 元";
				yearIncomeLabel.text = items.get(5).value = strs[2] + " 元";
				totalIncomeLabel.text = items.get(6).value = strs[3] + " 元";
				
				customerCountLabel.text = strs[4] + " 人";
			}
			
			
			
		}
		// Returns false on every path, whether or not the message was handled.
		return false;
	}
	
	int itemHeight;
	OnClickListener itemClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			
			try {
				// The indicator is hidden at the end on both the normal and the exception path;
				// the early return hides it itself.
				showWaiting("请等待...");
				
				// The tag carries the row index given to bindItem in rebuildItemViews,
				// which is also the index into items.
				int tag = StrCls.toInt(v.getTag().toString());
				KEY_VALUE_INFO item = items.get(tag);
				
				
				if(item.key.equals("会员等级：")){
					LevelDialog levelDialog = new LevelDialog(context, resources, handler, screen);
					showDialog(levelDialog, true);
				}
				else if(item.key.equals("我的客户：")){
					CustomerDialog customerDialog = new CustomerDialog(context, resources, handler, screen);
					showDialog(customerDialog, true);
				}
				else if(item.key.indexOf("收益") >= 0){
					// This matches the text set by onMessage, e.g. a server figure of "0" becomes
					// "0 元". Before any reply the value is "", so the dialog still opens.
					if(item.value.equals("0 元")){
						showMessage("您目前还没有推荐收益");
						hideWaiting();
						return;
					}
					
					// The month income row keeps "month"; the total and year rows are mapped to
					// "all" and "year".
					String timeType = "month";
					if(item.key.equals("累计收益：")){
						timeType = "all";
					}
					else if(item.key.equals("今年收益：")){
						timeType = "year";
					}
					
					// These shared fields on localDatabase are set before the order dialog is
					// created.
					localDatabase.commissionTimeType = timeType;
					localDatabase.orderType = "commission";
					CommissionOrderDialog orderDialog = new CommissionOrderDialog(context, resources, handler, screen);
					showDialog(orderDialog, true);
				}
				

			}catch(Exception ex){
				ex.printStackTrace();
			}
			
			hideWaiting();
		}
	};
	
	OnClickListener withdrawListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			try {
				// Exceptions here are printed and swallowed, so a failure leaves this dialog open
				// as it was.
				showWithdrawDialog();
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}	
	};
	
	SyncClient syncClient;
	LocalDatabase localDatabase;
	KeyData keyData;
	DebugCls debugCls;
	
	OnClickListener introduceListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			try {
				// The URL comes from the Recommend section, key Introduce, and is "" when that
				// entry is absent.
				String introduce = localDatabase.readIni("Recommend", "Introduce", "");
				openUrl(introduce);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}	
	};
}
