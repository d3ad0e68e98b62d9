/*
 * Hosts an AccountView as the whole screen. Key presses go to the view first. uiHandler is shared
 * with the view; it handles the finish, URL, toast and message codes itself and passes every other
 * code, with its String obj, to view.onMessage.
 */
package com.elnelor.goodbaby;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.elnelor.common.anUtils;

public class AccountActivity extends fsActivity  {

	
	AccountView view;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        view = new AccountView(this, uiHandler);        
        setContentView(view);
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if( view != null && view.handleKeyDown(keyCode, event)) {
			// Back closes the activity only if the view consumed the key and its current dialog
			// allows exit; any other consumed key is just swallowed.
			if( keyCode == KeyEvent.KEYCODE_BACK && view.currentDialog.allowExit) {
				finish();
			}
			
			return true;
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
	}
    
    
    //	UI 线程消息队列  
	public Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				if(msg.what == anUtils.requestCodeBase){	
					finish();
				}
				else if(msg.what == anUtils.msgOpenUrl){	
					AccountActivity.this.openUrl((String)msg.obj);
				}
				else if(msg.what == anUtils.msgText){					
					AccountActivity.this.showToast( (String) msg.obj);
				}
				else if(msg.what == anUtils.msgNone){	
					// nothing to do for this message
				}
				else if(msg.what == anUtils.msgShowMessage){						
					AccountActivity.this.showMessage((String) msg.obj, null);	
				}
				else{
					view.onMessage(msg.what, (String)msg.obj);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	
	
    
}
