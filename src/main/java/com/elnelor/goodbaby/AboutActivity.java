/*
 * Shows product, version and device details, and unlocks the app with a shop order number. A
 * register click checks the number and stores it as "SN", then calls syncClient.verifyOrder with
 * uiHandler. Replies come back to uiHandler as what 216 for unlock or 212 for unbind. A "wait"
 * reply schedules retryClickListener through startTimer, which resends the stored SN. The same
 * handler also receives lightRefreshWhat from the fsTimer and recolours the connection light from
 * syncClient.connected.
 */
package com.elnelor.goodbaby;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnelor.common.DebugCls;
import com.elnelor.common.StrCls;
import com.elnelor.common.fsTimer;
import com.elnelor.data.GlobalCache;
import com.elnelor.data.KeyData;
import com.elnelor.data.LocalDatabase;
import com.elnelor.data.SyncClient;

public class AboutActivity extends fsActivity {

	TextView textBook;
	TextView textVer;
	TextView textDeviceId;
	Button btnBack;
	EditText textHint;
	ImageView imgLight;
	Button btnRegister;
	Button btnTaobao;
	EditText editSN;
	
	/**
	 * Encoded from localDb's raw device id in onCreate, and used both for the book text and as the
	 * device argument of the first verifyOrder call.
	 */
	String deviceCode;
	/**
	 * Counts "wait" replies for the current order number; reset to 0 on each accepted register
	 * click and sent with every verify call.
	 */
	int    pollCount;
	/**
	 * Bumped once per accepted register click; retries resend the same value.
	 */
	int    requestSeq;
	
	
	SyncClient     syncClient;
	LocalDatabase  localDb;
	DebugCls         debugHelper;  
	KeyData		   keyData;	
	
	/**
	 * Message code for timer ticks, chosen apart from 212 and 216, which share uiHandler.
	 */
	static int lightRefreshWhat = 1000; 
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
            
        textBook = this.findViewById(R.id.textBook);
        textVer = this.findViewById(R.id.textVer);
        textDeviceId = this.findViewById(R.id.textDeviceId);
        editSN = this.findViewById(R.id.editSN);
        textHint = this.findViewById(R.id.textHint);
        imgLight = this.findViewById(R.id.imgLight);
        btnBack = this.findViewById(R.id.btnBack);
        btnRegister = this.findViewById(R.id.btnRegister);
        btnTaobao = this.findViewById(R.id.btnTaobao);
        
        btnBack.setOnClickListener(backClickListener);
        btnRegister.setOnClickListener(registerClickListener);
        btnTaobao.setOnClickListener(taobaoClickListener);
        
        syncClient     = GlobalCache.syncClient;
        localDb       = GlobalCache.localDatabase;
        keyData     = GlobalCache.keyData;
        debugHelper     = GlobalCache.debug; 
        
        requestSeq = 0;
        pollCount = 0;
        		        
        
        // Shown id comes from keyData, while deviceCode is derived separately from localDb's raw
        // id.
        String deviceId = keyData.getDeviceId();
        
        deviceCode = localDb.encodeDeviceCode(localDb.getRawDeviceId());
        String textBookText = localDb.getBookText(deviceCode);
        textBook.setText(textBookText);
        textVer.setText("软件版本: V " + GlobalCache.getAppVersion());
        textDeviceId.setText("设备ID: " + deviceId);
        
        String aboutText = "        淘宝店铺购买，付款后使用淘宝订单号注册解锁，支持购买七日内无理由退款。" + "\r\n" + "\r\n" +
        				   "        淘宝购买绑定设备，不能更换设备使用，如果购买一年内设备坏了可以解绑更换一次设备。" + "\r\n";
        
        String valueText = localDb.getConfigText("Taobao", aboutText);
        textHint.setText(valueText);
        // Disabled so the shop hint is display-only.
        textHint.setEnabled(false);
        
        new fsTimer(1000, true, uiHandler, lightRefreshWhat);
    }    

    
     
    /**
     * Clears the code in both places it is kept: keyData and the stored "SN" value.
     */
    void clearSn(){
    	keyData.setRegisterCode("");
    	localDb.setValue("SN", "");
    }


    //	关闭按钮处理
	View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			finish();
		}	
	};
	
	
	
	/**
	 * Not attached to a button; it is handed to showMessage by the binding check, and any failure
	 * to open AccountActivity is ignored.
	 */
	View.OnClickListener accountClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			try{
				openActivity(AccountActivity.class, 0);
				
			}
			catch(Exception e){
				
			}
		}	
	};

	
	View.OnClickListener registerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			try {
				String  sn = AboutActivity.this.editSN.getText().toString().trim();
				String code = localDb.normalizeSn(sn);
				
				// Writing the normalized code back matters: onUnbindResult later rereads this
				// field to confirm "000000".
				editSN.setText(code);
				
				// "000000" is a special code that clears the stored number and asks the server to
				// unbind; the reply arrives as what 212.
				if(code.equals("000000")){
					AboutActivity.this.clearSn();
					syncClient.unbindDevice(code, uiHandler);
					return ;
				}

				// Blocks only when all three hold, for example binding required, device unbound
				// and a bind count of 1; a count of 0 lets unlocking proceed.
				if( localDb.requiresBinding() && !localDb.isDeviceBound() && localDb.getBindCount() > 0){
					showMessage("绑定设备才能解锁。", accountClickListener);
					return ;
				}
				
				// Accepts 6 to 32 characters inclusive, so "12345" is rejected and a 32-character
				// number passes.
				if( code.length() < 6 || code.length() > 32){
					showMessage("输入有误");
					return ;
				}
				
				// Resetting pollCount gives each click its own two-wait limit; the SN is saved so
				// retryClickListener can resend it.
				requestSeq++;
				pollCount = 0;			
				localDb.setValue("SN", code);
				showProgress("正在验证淘宝订单...", 100);
				String account = localDb.userInfo.account;
				
				if(StrCls.isEmpty(account)){
					account = GlobalCache.defaultAccount;
				}
				
				syncClient.verifyOrder(code, deviceCode, localDb.userInfo.userId, account, 
						                                    requestSeq, pollCount, uiHandler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	View.OnClickListener taobaoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			try {
				String hint = "您现在要进入我们的淘宝店铺吗？" + "\r\n" +
						                   "拍了宝贝然后付款后，回到这里输入订单号解锁。如有问题请联系店铺客服，请忽随意退款，请忽重复拍。";
				
				AboutActivity.this.showConfirmDialog("确认", hint, copyOrderClickListener, null);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Confirm action of the shop dialog: recomputes the device code and opens the shop URL built
	 * from it.
	 */
	View.OnClickListener copyOrderClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			try {
				String deviceCode = localDb.encodeDeviceCode(localDb.getRawDeviceId());
				String text = localDb.getShopUrl(deviceCode);
				
				openUrl(text);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		}
	};	

	
	/**
	 * Used after a successful unbind; it ends the whole process.
	 */
	View.OnClickListener exitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			try {
				System.exit(0);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}	
	};	
	
	
	/**
	 * Fired by the timer after a "wait" reply; it sends nothing if no SN is stored, and passes
	 * localDb.deviceCode and GlobalCache.defaultAccount.
	 */
	View.OnClickListener retryClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			try {
				String sn = localDb.getValue("SN", "");
				if(sn.length() > 0){					
					syncClient.verifyOrder(sn, localDb.deviceCode, localDb.userInfo.userId, GlobalCache.defaultAccount,
							                                    requestSeq, pollCount, uiHandler);
				}
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}		
	};
	
	
	
	//	UI 线程消息队列  
	public Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				// Each branch casts msg.obj to String; a failed cast is caught and printed.
				if(msg.what == lightRefreshWhat){
					if(syncClient.connected){
						AboutActivity.this.setImageDrawable(AboutActivity.this.imgLight, R.drawable.light_green);
					}
					else{
						AboutActivity.this.setImageDrawable(AboutActivity.this.imgLight, R.drawable.light_garay);	
					}
				}
				else if(msg.what == 212){							
					onUnbindResult((String) msg.obj);	
				}
				else if(msg.what == 216){						
					onUnlockResponse((String) msg.obj);	
				}				
				
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	void onUnbindResult(String obj){
		AboutActivity.this.hideProgress();
		
		// Acts only while the field still holds "000000"; an empty reply counts as failure, and
		// success exits through exitClickListener.
		if(AboutActivity.this.editSN.getText().toString().equals("000000")){
			if(obj.equals("")){
				AboutActivity.this.showMessage("操作失败");	
				return;
			}
			
			AboutActivity.this.showMessage("解除绑定成功", exitClickListener);
		}			
	}
	
	void onUnlockResponse(String string){
		// An empty reply is treated as a connection failure.
		if( string.equals("")){
			AboutActivity.this.hideProgress();
			AboutActivity.this.showMessage("连接服务器失败");
			return ;
		}

		// Fields are "|"-separated: status first, then the wait delay, the register code, and a
		// message or hint.
		String []  values =  StrCls.split(string, "|", 10);

		if( values[0].equals("fail")){
			AboutActivity.this.hideProgress();
			
			if(StrCls.isEmpty(values[3])){
				AboutActivity.this.showMessage("解锁失败");
			}
			else{
				AboutActivity.this.showMessage(values[3]);
			}

		}
		else if(values[0].equals("wait")){
			String delayString = values[1];
			// Delay is in seconds and falls back to 30 when unparsable or not positive, so "0"
			// gives a 30000 ms timer.
			int delay = StrCls.toInt(delayString, 30);			
			if(delay <= 0){
				delay = 30;
			}
			pollCount ++;
			
			// The first wait raises pollCount to 1 and retries; the second reaches 2 and gives up,
			// so there is one automatic retry.
			if(pollCount >= 2){				
				AboutActivity.this.hideProgress();
				AboutActivity.this.showMessage("未找到您的付款记录，如果您已付款，请等两分钟再重试。也可以请联系淘宝客服帮您处理。");
			}
			else{
				AboutActivity.this.startTimer(delay * 1000, false, retryClickListener);
			}		
		}
		else{
			AboutActivity.this.hideProgress();
			// Any status other than fail, wait or success ends as a generic failure.
			if(values[0].equals("success") == false){
				AboutActivity.this.showMessage("解锁失败");
				return;
			}
			
			String code =  values[2];
			String hint =  values[3];
			
			onUnlockSuccess(hint, code);
		}
	}
	
	/**
	 * Saves the code, shows a success message whose button closes this activity, then resets the
	 * register time for that code.
	 */
	void onUnlockSuccess(String hint, String code){
		
		localDb.saveRegisterCode(code);
		
		AboutActivity.this.showMessage("解锁成功", backClickListener);
		
		localDb.resetRegisterTime(code);
	}
}
