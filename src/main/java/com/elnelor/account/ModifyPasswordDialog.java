/*
 * Lets the signed-in user change their password through three masked fields. Submit checks the
 * input locally, sends an asynchronous modifyPassword request through SyncClient with the stored
 * account name, and shows a waiting indicator. The reply arrives in onMessage, which hides the
 * indicator. On success it writes the new password into the local user record and saves it, then
 * shows a message wired to backClickListener so the dialog can close.
 */
package com.elnelor.account;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;

import com.elnelor.common.CGRect;
import com.elnelor.common.DebugCls;
import com.elnelor.common.StrCls;
import com.elnelor.common.anUtils;
import com.elnelor.data.GlobalCache;
import com.elnelor.data.KeyData;
import com.elnelor.data.LocalDatabase;
import com.elnelor.data.SyncClient;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.fsEdit;

public class ModifyPasswordDialog extends BaseDialog {

	SyncClient syncClient = GlobalCache.syncClient;
	LocalDatabase localDatabase = GlobalCache.localDatabase;
	KeyData keyData = GlobalCache.keyData;
	DebugCls debugHelper = GlobalCache.debug;

	fsEdit oldPasswordEdit;
	fsEdit newPasswordEdit;
	fsEdit confirmPasswordEdit;
	String accountName;
	String password;
	
	public ModifyPasswordDialog(Context context, Resources resources, Handler handle, CGRect rect) {
		super(context, resources, handle, rect);
		
		setDesignSize(640, (int)(screen.height * 640.0f / screen.width));
		setBackgroundImage("word_back.png");
		
		// The back button is 60 units on large screens and 100 otherwise. Centring it at size/2
		// puts its top-left corner at the origin.
		int size = anUtils.isLargeScreen() ? 60 : 100;
		addButton("", size / 2, size / 2, size, size, "btn_backhome.png", "btn_backhome.png", backClickListener);

		addLabel("修改密码", makeCenterRect(center.x, 60, 300, 30), Color.BLACK, titleFontSize, 0);
		
		addLabel("旧密码", makeCenterRect(120, 200, 150, 50), Color.BLACK, labelFontSize, -1);
		oldPasswordEdit = new fsEdit(makeCenterRect(center.x + 70, 200, 380, 50), context,"edit.png",keyBoard);
		oldPasswordEdit.placeholder = "必填(4-20位英文或者数字)";
		oldPasswordEdit.masked = true;
		addView(oldPasswordEdit);
		
		addLabel("新密码", makeCenterRect(120, 270, 150, 50), Color.BLACK, labelFontSize, -1);
		newPasswordEdit = new fsEdit(makeCenterRect(center.x + 70, 270, 380, 50), context,"edit.png",keyBoard);
		newPasswordEdit.placeholder = "必填(4-20位英文或者数字)";
		newPasswordEdit.masked = true;
		addView(newPasswordEdit);

		addLabel("确认密码", makeCenterRect(120, 340, 150, 50), Color.BLACK, labelFontSize, -1);
		confirmPasswordEdit = new fsEdit(makeCenterRect(center.x + 70, 340, 380, 50), context,"edit.png",keyBoard);
		confirmPasswordEdit.placeholder = "必填(4-20位英文或者数字)";
		confirmPasswordEdit.masked = true;
		addView(confirmPasswordEdit);
		
		addButton("提交", center.x, 480, 250, 80, "button_n.png", "button_p.png", submitClickListener);
		
		// The shared BaseDialog.keyBoard, which each fsEdit was constructed with, is added to this
		// dialog after the fields.
		addView(BaseDialog.keyBoard);

	}
	
	View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				closeDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	View.OnClickListener submitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// Inputs are trimmed, so leading or trailing spaces don't count toward the
				// 4-character minimum. The checks run in order, and the first failure shows one
				// message and returns, so no request is sent. Only a minimum length is enforced
				// here.
				String oldPasswordString = oldPasswordEdit.getText().trim();
				String newPasswordString = newPasswordEdit.getText().trim();
				String confirmString = confirmPasswordEdit.getText().trim();
				
				if(oldPasswordString.length() < 4) {
					showMessage("旧密码最少4个字符");
					return;
				}
				
				if(!StrCls.isValidChars(oldPasswordString)) {
					showMessage("帐号存在非法字符");
					return;
				}
						
				if(newPasswordString.length() < 4) {
					showMessage("密码最少4个字符");
					return;
				}
				
				if(!StrCls.isValidChars(newPasswordString)) {
					showMessage("密码存在非法字符");
					return;
				}
				
				// The confirmation is compared after trimming, with exact, case-sensitive
				// equality.
				if(!newPasswordString.equals(confirmString)) {
					showMessage("密码与确认确密码不相同");
					return;
				}
									
				// The request uses the account name from the local user record, and its reply is
				// delivered through handler to onMessage.
				syncClient.modifyPassword(localDatabase.userInfo.accountName, oldPasswordString, newPasswordString, handler);
				
				showWaiting("...", 100, makeCenterRect(center.x, center.y, 300, 80));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	@Override
	public boolean onMessage(int msgID, String message) {
		
		// reply to the modify password request
		if(msgID == 238) {
			hideWaiting();
			
			if(StrCls.isEmpty(message)) {
				showMessage("连接服务器失败");
				return false;
			}
			
			// The reply is '|'-separated: field 0 is the status ("success" or "fail"), and on
			// failure a non-empty field 1 is shown instead of the generic failure text.
			String[] fields = StrCls.split(message, "|", 20);
			String result = fields[0];
			if(result.equals("success")) {
				// The new password is read again from the edit field at reply time, then the
				// record is saved so the stored password matches the one just accepted.
				localDatabase.userInfo.password = newPasswordEdit.getText().trim();
				localDatabase.saveUserInfo();
				
				showMessage("修改密码成功", backClickListener);
			} else if(result.equals("fail")) {
				if(StrCls.isEmpty(fields[1]))
					showMessage("修改密码失败");
				else
					showMessage(fields[1]);
				
				// Only a "fail" reply returns true; success, an empty reply, other statuses and
				// other message IDs all fall through to false.
				return true;
			}
		}
			
		return false;
	}
}
