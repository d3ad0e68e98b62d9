/*
 * Lists the member's account records of one type and period. The constructor asks the sync client
 * for them and shows a wait note. onMessage takes reply 243, parseRecords turns the "|" text into
 * records, and rebuildItemViews makes one three-label row per record. The records list belongs to
 * the page and is only replaced by a successful reply.
 */
package com.elnelor.account;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

import com.elnelor.common.CGRect;
import com.elnelor.common.StrCls;
import com.elnelor.data.GlobalCache;
import com.elnelor.fsui.fsItemView;
import com.elnelor.struct.ACCOUNT_TRANS_INFO;

import java.util.ArrayList;
import java.util.List;

/** 交易记录: the account's records of one type and period from the server (reply 243). */
public class AccountTransDialog extends ListPageDialog {

	List<ACCOUNT_TRANS_INFO> records = new ArrayList<ACCOUNT_TRANS_INFO>();

	// 余额购买记录(transType)
	public AccountTransDialog(Context context, Resources res, Handler handle, CGRect frame) {
		// The public form always asks for every period of localDatabase.transType.
		this(context, res, handle, frame, "购买记录", GlobalCache.localDatabase.transType, "all");
	}

	AccountTransDialog(Context context, Resources res, Handler handle, CGRect frame, String caption, String type, String period) {
		super(context, res, handle, frame, caption);

		// The request goes out before the wait note shows, and onMessage hides the note when reply
		// 243 arrives.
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
		// The list is cleared only after the success check, so a failed reply leaves the old
		// records in place.
		list.clear();
		for(int i=0;i<count;i++){
			// Each record has 7 fields after the two header fields: record 0 starts at 2, record 1
			// at 9 and record 2 at 16.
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

			fsItemView itemView = newRow();
			addRowLabel(itemView, 30, 10, 5, 300, false, -1, info.transDate);
			addRowLabel(itemView, 400, 10, 5, 220, false, 0, info.amountText + " 元");
			addRowLabel(itemView, 30, 40, 25, 600, true, -1, String.format("%s  %s  %s", info.transId, info.remark, statusText(info.status)));
			addRow(itemView);
		}
	}

	@Override
	public boolean onMessage(int messageId, String message) {
		if(messageId == 243){
			this.hideWaiting();

			// An empty reply is reported as a failed connection before anything is split.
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
