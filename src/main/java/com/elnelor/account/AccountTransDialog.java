package com.elnelor.account;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;

import com.elnelor.common.CGRect;
import com.elnelor.common.StrCls;
import com.elnelor.data.GlobalCache;
import com.elnelor.data.LocalDatabase;
import com.elnelor.data.SyncClient;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.fsImage;
import com.elnelor.fsui.fsItemView;
import com.elnelor.fsui.fsLabel;
import com.elnelor.fsui.fsListView;
import com.elnelor.struct.ACCOUNT_TRANS_INFO;

import java.util.ArrayList;
import java.util.List;

/** 交易记录: the account's records of one type and period from the server (reply 243). */
public class AccountTransDialog extends BaseDialog {

	SyncClient syncClient = GlobalCache.syncClient;
	LocalDatabase localDatabase = GlobalCache.localDatabase;

	fsListView listView;
	fsLabel hintLabel;
	int itemHeight;
	List<ACCOUNT_TRANS_INFO> records = new ArrayList<ACCOUNT_TRANS_INFO>();

	// 余额购买记录(transType)
	public AccountTransDialog(Context context, Resources res, Handler handle, CGRect frame) {
		this(context, res, handle, frame, "购买记录", GlobalCache.localDatabase.transType, "all");
	}

	AccountTransDialog(Context context, Resources res, Handler handle, CGRect frame, String caption, String type, String period) {
		super(context, res, handle, frame);

		int w = 640;
		int h = (int)((float)w * this.screenFrame.height / this.screenFrame.width);
		this.setDesignSize(w, h);

		this.setBackgroundImage("word_back.png");
		this.initTopBar();
		this.setCaption(caption);

		int listViewY = (this.isCompact()?100:170);
		this.addImage("blue_line.png", this.center.x, listViewY, 640, 5);

		itemHeight = (this.isCompact()?50:70);
		h = this.screenFrame.getBottom() - listViewY - 20;
		listView = new fsListView(this.makeCenterRect(this.center.x, listViewY + h/2, w, h));
		listView.rowHeight = (int)this.scaled(itemHeight);
		this.addSubview(listView);

		hintLabel = this.addLabel("", this.makeCenterRect(this.center.x, listViewY + 60, 600, 30), Color.BLACK,
				(this.isCompact()?13:18), 0);

		this.syncClient.getTransRecords(localDatabase.userInfo.account, type, period, handle);
		this.showWaiting("请等待...");
	}

	/** status 0 is an open record (an unpaid order), others are done. */
	public static String statusText(int status) {
		return status == 0 ? "未完成" : "已完成";
	}

	/**
	 * Reply "success|n", then id|account|type|date|status|remark|amount for each record. Fills list
	 * and gives n, or -1 when the reply is not a success.
	 */
	public static int parseRecords(String reply, List<ACCOUNT_TRANS_INFO> list) {
		String[] items = StrCls.split(reply, "|");
		if(!items[0].equals("success")){
			return -1;
		}
		int count = StrCls.toInt(items[1]);
		list.clear();
		for(int i=0;i<count;i++){
			int k = 2 + i*7;
			ACCOUNT_TRANS_INFO info = new ACCOUNT_TRANS_INFO();
			info.transId = items[k];
			info.accountName = items[k+1];
			info.transType = items[k+2];
			info.transDate = items[k+3];
			info.status = StrCls.toInt(items[k+4]);
			info.remark = items[k+5];
			info.amountText = items[k+6];
			list.add(info);
		}
		return count;
	}

	void rebuildItemViews(){
		listView.clear();
		hintLabel.text = records.size() == 0 ? "没有记录" : "";
		for(int i=0;i<records.size();i++){
			ACCOUNT_TRANS_INFO info = records.get(i);

			fsItemView itemView = new fsItemView(this.CGRectMake(0, 0, 640, itemHeight), context);

			fsLabel dateLabel = new fsLabel(this.CGRectMake(30, (this.isCompact()?5:10), 300, 30));
			dateLabel.fontSize = (this.isCompact()?13:18);
			dateLabel.align = -1;
			dateLabel.text = info.transDate;
			itemView.addChild(dateLabel);

			fsLabel amountLabel = new fsLabel(this.CGRectMake(400, (this.isCompact()?5:10), 220, 30));
			amountLabel.fontSize = (this.isCompact()?13:18);
			amountLabel.text = info.amountText + " 元";
			itemView.addChild(amountLabel);

			fsLabel remarkLabel = new fsLabel(this.CGRectMake(30, (this.isCompact()?25:40), 600, 30));
			remarkLabel.fontSize = (this.isCompact()?8:12);
			remarkLabel.align = -1;
			remarkLabel.text = String.format("%s  %s  %s", info.transId, info.remark, statusText(info.status));
			itemView.addChild(remarkLabel);

			fsImage image1 = new fsImage(this.CGRectMake(20, (this.isCompact()?7:27), 600, 50));
			image1.setImage("line_70.png");
			itemView.addChild(image1);

			listView.addItemView(itemView);
		}
	}

	@Override
	public boolean onMessage(int messageId, String message) {
		if(messageId == 243){
			this.hideWaiting();

			if(StrCls.isEmpty(message)){
				showMessage("连接服务器失败");
				return false;
			}

			if(parseRecords(message, records) < 0){
				showMessage("查询失败");
				return true;
			}
			rebuildItemViews();
		}
		return false;
	}
}
