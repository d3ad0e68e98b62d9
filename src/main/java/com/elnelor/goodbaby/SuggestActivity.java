/*
 * Sends feedback text to the server, but first treats certain inputs as local commands that change
 * stored data and then end the process. Collaborators come from GlobalCache in onCreate.
 * submitClickListener parses the text. The one command that needs a server reply, unbinding, gets
 * it through resultHandler and handleUnbindResult, whose success message ends with an exit
 * listener.
 */
package com.elnelor.goodbaby;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elnelor.common.DebugCls;
import com.elnelor.common.FileCls;
import com.elnelor.common.StrCls;
import com.elnelor.data.BaseClient;
import com.elnelor.data.GlobalCache;
import com.elnelor.data.KeyData;
import com.elnelor.data.LocalDatabase;
import com.elnelor.data.SyncClient;

public class SuggestActivity extends fsActivity{
	LocalDatabase localDatabase;
	KeyData keyData;
	SyncClient syncClient;
	Button btnBack;
	Button btnSubmit;
	TextView textHint;
	TextView textQQ;
	EditText editSuggest;

	DebugCls debug;

	//返回
	View.OnClickListener backClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	//提交留言
	View.OnClickListener submitClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try{
				// Blank input does nothing. Otherwise the text is split on spaces into up to 10
				// pieces and the first piece is compared with the command words, so feedback that
				// starts with one of those words is run as that command.
				String input = editSuggest.getText().toString().trim();
				if (StrCls.isEmpty(input)) return;

				String[] vtk = StrCls.split(input, " ",10);
				String cmd = vtk[0];

				if (StrCls.compareString(cmd,"exit")==0) {
					System.exit(0);
				}else if (StrCls.compareString(cmd,"set")==0) {
					// A value is stored under the "termctrl" config key only when the second word
					// is "hwp8". Any other "set" argument skips the store and reaches finish().
					if (StrCls.compareString(vtk[1], "hwp8")==0) {
						localDatabase.setConfig("termctrl", vtk[1]);
					    System.exit(0);
					}
				}else if (StrCls.compareString(cmd,"reset")==0) {//恢复默认
					// This clears the key, the key data, the local data and cache, deletes two ini
					// files in the data directory, and then exits the process.
					keyData.setKey("");
					keyData.reset();
					keyData.setMode(0);
					localDatabase.clearData();
					localDatabase.clearCache();

					FileCls.deleteFile(LocalDatabase.dataDir+"mybook.ini");
					FileCls.deleteFile(LocalDatabase.dataDir+"MannualOpen.ini");
					System.exit(0);
				}else if (StrCls.compareString(cmd,"ulove")==0) {
					localDatabase.unlockAll();
					System.exit(0);
				}else if (StrCls.compareString(cmd, "activedns")==0) {//激活备用域名
					syncClient.setActiveDdns(StrCls.toInt(vtk[1]));
					System.exit(0);
				}else if (input.equals("000000")) {//清除终端绑定
					clearBinding();
					syncClient.unbind(input,resultHandler);
					return;
				}else {
					// Ordinary text is sent with no result handler, so no reply is awaited before
					// the hint is set and the screen closes.
					syncClient.suggest(input, null);
					textHint.setText("留言成功");
				}

				finish();

			}catch(Exception exp){
				exp.printStackTrace();
			}
		}
	};

	//退出程序
	View.OnClickListener exitClickListener=new View.OnClickListener() {
		@Override 	public void onClick(View v) {
			try{
				System.exit(0);

			}catch(Exception exp){
				exp.printStackTrace();
			}
		}
	};

	//清除绑定
	void clearBinding(){
		keyData.setKey("");
		localDatabase.setConfig("SN","");
	}

	@Override protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_suggest);

		btnBack = findViewById(R.id.btnBack);
		btnSubmit = findViewById(R.id.btnSubmit);
		textHint = findViewById(R.id.textHint);
		textQQ = findViewById(R.id.textQQ);
		editSuggest = findViewById(R.id.editSuggest);

		btnBack.setOnClickListener(backClickListener);
		btnSubmit.setOnClickListener(submitClickListener);

        syncClient = GlobalCache.syncClient;
		localDatabase = GlobalCache.localDatabase;
		keyData = GlobalCache.keyData;
        debug = GlobalCache.debug;

		textHint.setText("");


		if ( localDatabase.isPrimary() ){
            textQQ.setVisibility(View.INVISIBLE);
        }

	}

	void handleUnbindResult(String result){
		// This reacts only if the field still holds "000000". An empty reply means the unbind
		// failed; any other reply is shown as success with an exit listener.
		if ( editSuggest.getText().toString().trim().equals("000000")==false ) return;

		if ((result.equals(""))) {
			showMessage("操作失败");
			return;
		}

		showMessage("解除绑定成功",exitClickListener);

	}

	//接收await函数的结果
	public Handler resultHandler = new Handler() {
		@Override  public void handleMessage(Message msg) {
			try {
				if (msg.what==BaseClient.CODE_212){
					String result = (String)msg.obj;
					handleUnbindResult(result);
				}
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		}
	};


}//class
