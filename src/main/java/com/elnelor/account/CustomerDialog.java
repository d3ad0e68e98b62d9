/*
 * Lists the customers who signed up with this member's recommend code. The constructor sends the
 * account and code to the sync client and shows a wait note. onMessage takes reply 241 and parses
 * it into the customers list, then rebuildItemViews draws one row per customer with name, level
 * name and points.
 */
package com.elnelor.account;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

import com.elnelor.common.CGRect;
import com.elnelor.common.StrCls;
import com.elnelor.fsui.fsItemView;
import com.elnelor.struct.CUSTOMER_INFO;

import java.util.ArrayList;
import java.util.List;

/** 我的客户: the members who registered with this member's recommend code (reply 241). */
public class CustomerDialog extends ListPageDialog {

	List<CUSTOMER_INFO> customers = new ArrayList<CUSTOMER_INFO>();

	public CustomerDialog(Context context, Resources res, Handler handle, CGRect frame) {
		super(context, res, handle, frame, "我的客户");

		this.syncClient.getCustomers(localDatabase.userInfo.account, localDatabase.userInfo.recommendCode, handle);
		this.showWaiting("请等待...");
	}

	void rebuildItemViews(){
		listView.clear();
		// The hint text shows only when the list is empty and is blanked otherwise.
		hintLabel.text = customers.size() == 0 ? "您目前还没有客户" : "";
		for(int i=0;i<customers.size();i++){
			CUSTOMER_INFO info = customers.get(i);

			fsItemView itemView = newRow();
			addRowLabel(itemView, 30, 10, 5, 250, false, -1, info.customerName);
			addRowLabel(itemView, 250, 10, 5, 200, false, 0, localDatabase.getLevelName(info.customerLevel));
			addRowLabel(itemView, 450, 10, 5, 170, false, 0, String.format("积分：%d", info.points));
			addRow(itemView);
		}
	}

	@Override
	public boolean onMessage(int messageId, String message) {
		if(messageId == 241){
			this.hideWaiting();

			if(StrCls.isEmpty(message)){
				showMessage("连接服务器失败");
				return false;
			}

			// Reply "success|n", then name|code|gender|level|points for each customer.
			String[] items = StrCls.split(message, "|");
			if(!items[0].equals("success")){
				showMessage("查询失败");
				return true;
			}
			// Old customers are dropped only once the reply is known to be a success.
			customers.clear();
			int count = StrCls.toInt(items[1]);
			for(int i=0;i<count;i++){
				// Each customer has 5 fields after the two header fields: customer 0 starts at 2
				// and customer 1 at 7.
				int k = 2 + i*5;
				CUSTOMER_INFO info = new CUSTOMER_INFO();
				info.customerName = items[k];
				info.customerCode = items[k+1];
				info.gender = StrCls.toInt(items[k+2]);
				info.customerLevel = StrCls.toInt(items[k+3]);
				info.points = StrCls.toInt(items[k+4]);
				customers.add(info);
			}
			rebuildItemViews();
		}
		return false;
	}
}
