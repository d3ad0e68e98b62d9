/*
 * Collects sign-up data, checks it locally, sends it through the shared SyncClient, and then turns
 * the same screen into a profile form that is sent the same way. The collaborators come from
 * GlobalCache in onCreate. The register button's caption holds the mode: setPageMode writes it,
 * and registerClickListener reads it to pick submitRegistration or submitProfile. Server replies
 * arrive as Messages on resultHandler. It routes them by code to handleRegisterResult or
 * handleProfileResult, which hide the progress indicator and show the outcome.
 */
package com.elnelor.goodbaby;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.databinding.DataBindingUtil;

import com.elnelor.common.DebugCls;
import com.elnelor.common.StrCls;
import com.elnelor.data.BaseClient;
import com.elnelor.data.GlobalCache;
import com.elnelor.data.KeyData;
import com.elnelor.data.LocalDatabase;
import com.elnelor.data.SyncClient;
import com.elnelor.goodbaby.databinding.ActivityRegisterBinding;

public class RegisterActivity extends fsActivity{
	LocalDatabase localDatabase;
	KeyData keyData;
	SyncClient syncClient;
	ActivityRegisterBinding binding;
	DebugCls debug;
    int state = 0;

	View.OnClickListener registerClickListener =new View.OnClickListener(){
		@Override
        public void onClick(View v) {
			try{
				// The caption is the only mode state. Any caption other than "注 册", such as the "提
				// 交" written by setPageMode(1), routes the click to the profile submit.
				if (StrCls.isEqual(binding.btnRegister.getText().toString(),"注 册")==true) {
				    submitRegistration();
				}else{
				    submitProfile();
				}
			}catch(Exception exp){
				exp.printStackTrace();
			}
		}//onClick
    };

	/**
	 * This listener is given to showMessage after a successful registration. It switches the page
	 * to profile mode, which also changes the caption, so the next click submits the profile.
	 */
	View.OnClickListener infoModeClickListener =new View.OnClickListener(){
		@Override
        public void onClick(View v) {
			try{
                setPageMode(1);

			}catch(Exception exp){
				exp.printStackTrace();
			}
		}//onClick
    };

	@Override protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		binding= DataBindingUtil.setContentView(this, R.layout.activity_register);

        syncClient = GlobalCache.syncClient;
        localDatabase = GlobalCache.localDatabase;
        keyData = GlobalCache.keyData;
        debug = GlobalCache.debug;

        // The page starts in registration mode by showing the account group and hiding the profile
        // group. The title and caption are set only by setPageMode.
        binding.groupReg.setVisibility(View.VISIBLE);
        binding.groupInfo.setVisibility(View.INVISIBLE);

        binding.btnBack.setOnClickListener(backClickListener);
        binding.btnRegister.setOnClickListener(registerClickListener);

    }

    //设置页面显示模式
    void setPageMode(int mode){
	    if (mode==0){
            binding.groupReg.setVisibility(View.VISIBLE);
            binding.groupInfo.setVisibility(View.INVISIBLE);
            binding.textTitle.setText("会员注册");
            binding.btnRegister.setText("注 册");
        }else {
            binding.groupReg.setVisibility(View.INVISIBLE);
            binding.groupInfo.setVisibility(View.VISIBLE);
            binding.textTitle.setText("完善资料");
            binding.btnRegister.setText("提 交");
        }
    }

    //提交帐号注册
    void submitRegistration(){
        String account;
        String password;
        String password2;
        String phone;
        String recommend;

        account = binding.editAccount.getText().toString().trim();
        password = binding.editPassword.getText().toString().trim();
        password2 = binding.editPassword2.getText().toString().trim();
        phone = binding.editPhoneNum.getText().toString().trim();
        recommend = binding.editRecommend.getText().toString().trim();

        // The checks run in a fixed order and stop at the first failure, so the user sees one
        // message at a time. For example, a 3-character account is reported before any password
        // problem.
        if (account.length()<4){
            showMessage("帐号最少4个字符");
            return;
        }
        if (!StrCls.isValidChars(account)){
            showMessage("帐号存在非法字符");
            return;
        }
        if (password.length()<4){
            showMessage("密码最少4个字符");
            return;
        }
        if (!StrCls.isValidChars(password)){
            showMessage("密码存在非法字符");
            return;
        }
        if (!password.equals(password2)){
            showMessage("密码与确认确密码不相同");
            return;
        }
        if (phone.length()==0){
            showMessage("请填写手机号码");
            return;
        }
        if (!StrCls.isDigits(phone)){
            showMessage("手机号码存在非法字符");
            return;
        }
        // Only a minimum of 10 digits is enforced, with no upper bound: "123456789" fails here,
        // while "0123456789" passes.
        if (phone.length()<10){
            showMessage("非法手机号码");
            return;
        }

        // The referrer code is optional, but when it is given it must be 4 to 8 digits. So "123"
        // and "123456789" are rejected, while "12345" passes.
        if (recommend.length()>0){
            if (!StrCls.isDigits(recommend)) {
				showMessage("推荐人代码错误");
				return;
			}
			if (recommend.length()<4 || recommend.length()>8) {
				showMessage("推荐人代码错误");
				return;
			}
        }

        //提交到云端
        syncClient.register(account,password,"",phone,"","","",recommend,resultHandler);
        // The request is asynchronous. Its reply arrives later on resultHandler as CODE_230, where
        // handleRegisterResult hides this progress indicator.
        showProgress("正在注册...", 30);
    }

    /**
     * Account and password are re-read from the registration fields. Those fields are hidden in
     * profile mode but still hold what was typed before the switch.
     */
    void submitProfile(){
        String account;
        String password;
        String phone;
        String email;
        String qq;
        String nickName;
        String ww;

        account = binding.editAccount.getText().toString().trim();
        password = binding.editPassword.getText().toString().trim();
        phone = binding.editPhoneNum.getText().toString().trim();
        nickName = binding.editNickName.getText().toString().trim();
        email = binding.editEmail.getText().toString().trim();
        qq = binding.editQQ.getText().toString().trim();
        ww = binding.editWW.getText().toString().trim();

        // At least one of nickname, email, QQ or WW must be filled; the phone number does not
        // count.
        if ( (StrCls.isEmpty(nickName)) && (StrCls.isEmpty(email)) &&
                (StrCls.isEmpty(qq)) && (StrCls.isEmpty(ww))) {
            showMessage("请至少填写一项信息用于找回密码");
            return;
        }
        // Email is checked only when it is present, while QQ goes through isDigits on every
        // submit.
        if (!StrCls.isEmpty(email)){
            if (!StrCls.isValidEmail(email)){
                showMessage("邮箱存在非法字符");
                return;
            }
        }
        if (!StrCls.isDigits(qq)){
            showMessage("QQ号码存在非法字符");
            return;
        }

        //提交到云端
        syncClient.updateProfile(account,password,nickName,phone,email,qq,ww,"","",resultHandler);
        showProgress("请等待...", 30);

    }

    //处理帐号注册结果
    void handleRegisterResult(String result){
        // An empty reply counts as a connection failure. Otherwise the reply is split on "|" and
        // its first field decides: "success" shows a confirmation whose listener opens profile
        // mode, and "fail" shows the second field, or a generic failure text when that field is
        // empty. Example: "fail|name taken" displays "name taken".
        hideProgress();
        if (StrCls.isEmpty(result)){
            showMessage("连接服务器失败");
            return;
        }

        String[] vtk;
        vtk = StrCls.split(result,"|",20);
        if (vtk[0].equals("success")){
            showMessage("帐号注册成功", infoModeClickListener);  //完善资料
        }else if (vtk[0].equals("fail")){
            if (StrCls.isEmpty(vtk[1])){
                showMessage("帐号注册失败");
            }else {
                showMessage(vtk[1]);
            }
        }

    }

    //处理帐号完善结果
    void handleProfileResult(String result){
        // The reply format is the same as for registration. On success the values are re-read from
        // the form, not taken from the reply, copied into localDatabase.profile and saved with
        // saveUserInfo before the thank-you message is shown with backClickListener.
        hideProgress();
        if (StrCls.isEmpty(result)){
            showMessage("连接服务器失败");
            return;
        }

        String[] vtk;
        vtk = StrCls.split(result,"|",20);
        if (vtk[0].equals("success")){
            String nickName, email,qq, ww;
            nickName = binding.editNickName.getText().toString().trim();
            email = binding.editEmail.getText().toString().trim();
            qq = binding.editQQ.getText().toString().trim();
            ww = binding.editWW.getText().toString().trim();

            localDatabase.profile.nickName = nickName;
            localDatabase.profile.email = email;
            localDatabase.profile.qq = qq;
            localDatabase.profile.ww = ww;
            localDatabase.saveUserInfo();

            showMessage("谢谢您的支持", backClickListener);
        }else if (vtk[0].equals("fail")){
            if (StrCls.isEmpty(vtk[1])){
                showMessage("帐号信息修改失败");
            }else {
                showMessage(vtk[1]);
            }
        }

    }

    //接收await函数的结果
    public Handler resultHandler = new Handler() {
        // The Handler is built with the no-argument constructor while the activity is constructed,
        // so it is bound to the main thread's looper and the result handlers can update views.
        // msg.obj carries the raw reply string, and codes other than CODE_230 and CODE_237 are
        // ignored.
        @Override public void handleMessage(Message msg) {
            try {
                if (msg.what==BaseClient.CODE_230){
                    String result = (String)msg.obj;
                    handleRegisterResult(result);
                }else if (msg.what==BaseClient.CODE_237){
                    String result = (String)msg.obj;
                    handleProfileResult(result);
                }
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
    };

}//class
