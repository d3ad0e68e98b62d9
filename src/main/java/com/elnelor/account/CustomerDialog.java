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
import com.elnelor.struct.CUSTOMER_INFO;

import java.util.ArrayList;
import java.util.List;

/** 我的客户: the members who registered with this member's recommend code (reply 241). */
public class CustomerDialog extends BaseDialog {

	SyncClient syncClient = GlobalCache.syncClient;
	LocalDatabase localDatabase = GlobalCache.localDatabase;

	fsListView listView;
	fsLabel hintLabel;
	int itemHeight;
	List<CUSTOMER_INFO> customers = new ArrayList<CUSTOMER_INFO>();

	public CustomerDialog(Context context, Resources res, Handler handle, CGRect frame) {
		super(context, res, handle, frame);

		int w = 640;
		int h = (int)((float)w * this.screenFrame.height / this.screenFrame.width);
		this.setDesignSize(w, h);

		this.setBackgroundImage("word_back.png");
		this.initTopBar();
		this.setCaption("我的客户");

		int listViewY = (this.isCompact()?100:170);
		this.addImage("blue_line.png", this.center.x, listViewY, 640, 5);

		itemHeight = (this.isCompact()?50:70);
		h = this.screenFrame.getBottom() - listViewY - 20;
		listView = new fsListView(this.makeCenterRect(this.center.x, listViewY + h/2, w, h));
		listView.rowHeight = (int)this.scaled(itemHeight);
		this.addSubview(listView);

		hintLabel = this.addLabel("", this.makeCenterRect(this.center.x, listViewY + 60, 600, 30), Color.BLACK,
				(this.isCompact()?13:18), 0);

		this.syncClient.getCustomers(localDatabase.userInfo.account, localDatabase.userInfo.recommendCode, handle);
		this.showWaiting("请等待...");
	}

	void rebuildItemViews(){
		listView.clear();
		hintLabel.text = customers.size() == 0 ? "您目前还没有客户" : "";
		for(int i=0;i<customers.size();i++){
			CUSTOMER_INFO info = customers.get(i);

			fsItemView itemView = new fsItemView(this.CGRectMake(0, 0, 640, itemHeight), context);

			fsLabel nameLabel = new fsLabel(this.CGRectMake(30, (this.isCompact()?5:10), 250, 30));
			nameLabel.fontSize = (this.isCompact()?13:18);
			nameLabel.align = -1;
			nameLabel.text = info.customerName;
			itemView.addChild(nameLabel);

			fsLabel levelLabel = new fsLabel(this.CGRectMake(250, (this.isCompact()?5:10), 200, 30));
			levelLabel.fontSize = (this.isCompact()?13:18);
			levelLabel.text = localDatabase.getLevelName(info.customerLevel);
			itemView.addChild(levelLabel);

			fsLabel pointsLabel = new fsLabel(this.CGRectMake(450, (this.isCompact()?5:10), 170, 30));
			pointsLabel.fontSize = (this.isCompact()?13:18);
			pointsLabel.text = String.format("积分：%d", info.points);
			itemView.addChild(pointsLabel);

			fsImage image1 = new fsImage(this.CGRectMake(20, (this.isCompact()?7:27), 600, 50));
			image1.setImage("line_70.png");
			itemView.addChild(image1);

			listView.addItemView(itemView);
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
			customers.clear();
			int count = StrCls.toInt(items[1]);
			for(int i=0;i<count;i++){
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
