/*
 * Withdraws the member's whole balance to the Alipay account shown. The page reads both shown
 * texts from the local account record and takes the login password in a masked edit fed by the
 * built-in keyboard. The button sends the request and waits. Reply 244 either stores the new
 * balance in the account record, saves it and refreshes the label, or shows why it failed.
 */
package com.elnelor.account;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;

import com.elnelor.common.CGRect;
import com.elnelor.common.StrCls;
import com.elnelor.data.GlobalCache;
import com.elnelor.data.LocalDatabase;
import com.elnelor.data.SyncClient;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.fsEdit;
import com.elnelor.fsui.fsKeyBoard;
import com.elnelor.fsui.fsLabel;

/** 余额提现: the balance to the Alipay account on file, through the server (reply 244). */
public class TransAlipayDialog extends BaseDialog {

	fsLabel balanceLabel;
	fsEdit passwordEdit; //密码编辑框

	SyncClient syncClient=GlobalCache.syncClient;
	LocalDatabase localDatabase=GlobalCache.localDatabase;

	//=======================================
	View.OnClickListener withdrawClickListener=new View.OnClickListener(){
		public void onClick(View view) {
			try
			{
				String password=passwordEdit.getText().trim();
				// The password is trimmed first, so blanks alone count as empty and send nothing.
				if(password.length()==0){
					showMessage("请输入会员登录密码");
				}else{
					// The whole balance goes; the server checks the password and the balance.
					syncClient.withdraw(localDatabase.account.password,password,localDatabase.account.accountName,handler);
					showWaiting("请等待...",20,makeCenterRect(center.x,center.y,300,80));
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};

	//=====================================

	public TransAlipayDialog(Context context,Resources resources,Handler handler,CGRect rect) {
		super(context,resources,handler,rect);

		// The design height keeps the screen's shape: a 720x1280 screen gives 640x1137.
		setDesignSize(640,(int)(screen.height*640.0f/screen.width));
		int btnW=210,btnH=80;
		if(isPad()){
			btnW=130;btnH=50;
		}

		setBackgroundImage("word_back.png");

		setCaption("余额提现");
		addBackButton();

		// The Alipay text comes from account.avatarUrl and the balance from account.accountName,
		// the field a successful withdrawal overwrites.
		addLabel(String.format("支付宝帐号：%s",localDatabase.account.avatarUrl),makeCenterRect(center.x,160,600,50),Color.BLACK,labelFontSize,0);
		balanceLabel=addLabel(String.format("当前余额：%s 元",localDatabase.account.accountName),makeCenterRect(center.x,230,500,50),Color.BLUE,28,0);
		balanceLabel.bold=true;

		addTextView("        提现金额为当前全部余额，转入您的支付宝帐号。",center.x,320,620,80);

		//===========================

		addLabel("密码",makeCenterRect(200,420,150,40),Color.BLACK,labelFontSize,0);
		passwordEdit=new fsEdit(makeCenterRect(center.x+50,420,300,60),context,"edit.png",keyBoard);
		passwordEdit.masked=true;
		addView(passwordEdit);

		addButton("提现",center.x,520,btnW,btnH,"button_n.png","button_n.png",withdrawClickListener);

		//===========================
		keyBoard.setKeyMode(fsKeyBoard.MODE_TEXT);
		keyBoard.visible=false;//键盘暂时隐藏
		addView(keyBoard);
	}

	//==================================================
	@Override
	public boolean onMessage(int what,String text){
		// Reply 244: success|new balance, or fail|message.
		if(what==244){
			hideWaiting();
			// An empty reply is taken as a failed connection.
			if(text.equals("")){
				showMessage("连接服务器失败");
				return true;
			}

			String[] items=StrCls.split(text,"|",10);
			if(items[0].equals("success")){
				// items[1] is the new balance; it is saved before the message shows, so the record
				// holds it whatever the user does next.
				localDatabase.account.accountName=items[1];
				localDatabase.persistAccount();
				balanceLabel.text=String.format("当前余额：%s 元",items[1]);
				showMessage("提现成功",closeListener);
			}else if(items.length<2||items[1].equals("")){
				showMessage("提现失败");
			}else{
				showMessage(items[1],null);
			}
			return true;
		}
		return false;
	}
}
