package com.elnelor.account;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import com.elnelor.common.CGRect;
import com.elnelor.common.DebugCls;
import com.elnelor.common.FileCls;
import com.elnelor.common.StrCls;
import com.elnelor.common.anUtils;
import com.elnelor.data.BaseDB;
import com.elnelor.data.GlobalCache;
import com.elnelor.data.KeyData;
import com.elnelor.data.LocalDatabase;
import com.elnelor.data.SyncClient;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.fsCheckBox;
import com.elnelor.fsui.fsEdit;
import com.elnelor.fsui.fsKeyBoard;
import com.elnelor.fsui.fsLabel;
import com.elnelor.struct.PRODUCT_INFO;

import java.util.ArrayList;
import java.util.List;

public class BalancePayDialog extends BaseDialog {

	fsCheckBox[] checkBoxes = new fsCheckBox[12];
	int checkCount = 12;
	int productCount;
	List<PRODUCT_INFO> products=new ArrayList<PRODUCT_INFO>();
	int price;
	int spareCount;
	float payAmount;
	fsLabel priceLabel;
	fsLabel payLabel;
	fsLabel pointsLabel;
	fsLabel balanceLabel;
	fsLabel noticeLabel;
	fsEdit passwordEdit; //密码编辑框
	String accountName;
	
	SyncClient syncClient=GlobalCache.syncClient;
	LocalDatabase localDatabase=GlobalCache.localDatabase;
	KeyData keyData=GlobalCache.keyData;
	DebugCls debug=GlobalCache.debug;
	
	//=======================================
	View.OnClickListener checkClickListener=new View.OnClickListener(){		
		public void onClick(View view) {
			int n=StrCls.toInt(view.getTag().toString());
			// Boxes are created with toggleable=false, so the state is flipped here and the prices
			// are recalculated. The tag holds the box index as a string.
			checkBoxes[n].setChecked(!checkBoxes[n].checked);
			refreshPrices();
		}
	};
	
	View.OnClickListener backClickListener=new View.OnClickListener(){		
		public void onClick(View view) {
			try
			{
				sendMessage(handler, anUtils.requestCodeBase, "");			
			}catch(Exception e){				
				e.printStackTrace();
			}
		}
	};
	
	View.OnClickListener recordClickListener=new View.OnClickListener(){		
		public void onClick(View view) {
			try
			{
				showWaiting("请等待...");
				// transType is set before the transaction dialog is built.
				localDatabase.transType="buy";
				AccountTransDialog atDlg=new AccountTransDialog(context,resources,handler,dialogRect);
				showDialog(atDlg,true);
			}catch(Exception e){				
				e.printStackTrace();
			}
			// Runs even when opening the sub-dialog throws.
			hideWaiting();
		}
	};
	
	View.OnClickListener buyClickListener=new View.OnClickListener(){		
		public void onClick(View view) {
			try
			{
				String password=passwordEdit.getText().trim();
				float account=StrCls.toFloat(localDatabase.member.balance,0);
				float amount=chooseAmount(payAmount,account);
					
				// The balance is checked before the password, so a member without enough funds
				// never gets a password prompt.
				if(account<amount){
					showMessage("您的余额不足");
				}else if(password.length()==0){				
					showMessage("请输入会员登录密码");
				}else if(password.length()<4){
					showMessage("密码错误");
				}else{
					// Sends only the checked, visible boxes as the mask, together with the price
					// computed by the last refreshPrices.
					int keys=getCheckedMask();					
					syncClient.buyWithBalance(password,accountName,keys,price,localDatabase.member.referrer,handler);
					showWaiting("请等待...",20,makeCenterRect(center.x,center.y,300,80));
				}
			}catch(Exception e){				
				e.printStackTrace();
			}
		}
	};
	
	//=====================================
	
	void loadCheckBoxes(String accountName){
		int x,y;
		int r,c;
		
		for(int i=0;i<checkCount;i++){
			r=i/4;
			c=i%4;
			// The grid has four columns of 150 with rows 30 apart: box 5 sits at row 1, column 1,
			// so (260,180).
			x=c*150+110;
			y=150+r*30;
			checkBoxes[i]=new fsCheckBox(makeCenterRect(x,y,160,30),context,"check_n.png","check_p.png","",15);
			checkBoxes[i].toggleable=false;
			checkBoxes[i].setChecked(true);
			checkBoxes[i].setTag(StrCls.intToStr(i));
			checkBoxes[i].setClickListener(checkClickListener);
			checkBoxes[i].setHidden(true);
			addView(checkBoxes[i]);
		}
		
		String filepath=BaseDB.dataDir+accountName+".ini";
		String line;
		List<String> lines=new ArrayList<String>();
		int linecount=FileCls.readLines(filepath,lines);
		for(int i=0;i<linecount;i++){		
			line=lines.get(i);
			// Lines of two characters or fewer are skipped.
			if(line.length()>2){
				if(line.length()>=2){
					char c0=line.charAt(0);
					char c1=line.charAt(1);
					// 跳过 "//" 开头的注释行
					if(!(c0=='/'&&c1=='/')){
						String[] items=StrCls.split(line,"|",10);
						// Field 6 of each line is the box index and must be within 0..11. Only
						// boxes listed in the file become visible; the rest stay hidden.
						int n=StrCls.toInt(items[6]);
						checkBoxes[n].setHidden(false);
						checkBoxes[n].setText(items[2]);
					}
				}					
			}
		}
	}
	
	void setCheckBoxTexts(String text){
		// Returns up to checkCount items. An empty item hides its box.
		String[] items=StrCls.split(text, ",", checkCount);
		for(int i=0;i<checkCount;i++){
			if(StrCls.isEmpty(items[i])){
				checkBoxes[i].setHidden(true);
			}else{
				checkBoxes[i].setText(items[i]);
				checkBoxes[i].setHidden(false);
			}
		}
	}
	
	String getCheckBoxTexts(){
		String[] items=new String[checkCount];
		for(int i=0;i<checkCount;i++){
			if(!checkBoxes[i].visible){
				items[i]="";
			}else{
				items[i]=checkBoxes[i].getText();
			}
		}
		return StrCls.join(items,",",checkCount);			
	}
	
	/**
	 * A negative state checks every visible box. The raw value, negative included, is still saved.
	 */
	void saveCheckState(int checkstate){
		for(int i=0;i<checkCount;i++){
			if(checkBoxes[i].visible){
				if(checkstate<0){
					 checkBoxes[i].checked=true;
				}else{
					checkBoxes[i].checked=StrCls.isBitSet(checkstate, i);
				}
			}
		}
		
		localDatabase.setConfigInt("ScanBookCheck",checkstate);
	}
	
	/**
	 * Bit i is set for each visible, checked box i. Hidden boxes never count, so checking boxes 0
	 * and 2 gives a mask of 5.
	 */
	int getCheckedMask(){
		int mask=0;
		
		for(int i=0;i<checkCount;i++){
			if(checkBoxes[i].visible){
				if(checkBoxes[i].checked){
					mask=StrCls.setBit(mask,i,1);
				}
			}
		}
		
		return mask;
	}
	
	int getCheckedCount(){
		int count=0;
		
		for(int i=0;i<checkCount;i++){
			if(checkBoxes[i].visible){
				if(checkBoxes[i].checked){
					count++;
				}
			}
		}
				
		return  count;
	}
	
	// 应付金额只比余额多出不到0.5元时按余额计算
	float chooseAmount(float payamount,float account){
		
		if(payamount<=account){
			return payamount;
		}
		
		// Lets a shortfall under 0.5 pass by charging the whole balance. With 100.3 due and 100
		// held, 100 is charged; with 100.6 due, 100.6 is returned and the buy is refused.
		if(payamount<account+0.5f){
			return account;
		}
		
		return   payamount;
	}
	
	public BalancePayDialog(Context context,Resources resources,Handler handler,CGRect rect) {
		super(context,resources,handler,rect);
		
		// Design width is fixed at 640 and height keeps the frame's aspect ratio, so a 1080x1920
		// frame gives 640x1137.
		setDesignSize(640,(int)(screen.height*640.0f/screen.width));
		int btnW=210,btnH=80;
		if(isPad()){
		
			btnW=130;btnH=50;
		}
		
		int w=100,h=100;
		
		if(anUtils.isLargeScreen()){
			w=60;h=60;
		}
		
		setBackgroundImage("word_back.png");	
		
		productCount=localDatabase.loadProducts(products);
				
		setCaption("会员余额购买");
		addButton("",w/2,w/2 ,w, h,"btn_backhome.png","btn_backhome.png",backClickListener);
		if(isPad()){
			addButton("购买记录",screen.getRight()-50,30,80,40,"colorbutton_n.png","colorbutton_n.png",recordClickListener);
		}else{
			addButton("购买记录",screen.getRight()-70,50,130,60,"colorbutton_n.png","colorbutton_n.png",recordClickListener);
		}

		accountName=localDatabase.getProductGroup(localDatabase.getCurrentProduct());
		String text;

		text=localDatabase.titleOf(accountName);
		addLabel(text,makeCenterRect(center.x,90,300,60),Color.BLACK,20,0);
		String filename=accountName+".ini";
		// Must run before loadCheckBoxes, which reads the same .ini file from dataDir.
		anUtils.extractRawFileDefault(filename);	
		noticeLabel=addLabel("余额购买多个年级，需下载安装多个APP，并登录会员即可解锁",makeCenterRect(center.x,120,640,60),Color.RED,15,0);
		noticeLabel.visible=false;
		loadCheckBoxes(accountName);
		
		priceLabel=addLabel("余额购买",makeCenterRect(center.x,250,640,50),Color.RED,25,0);
		pointsLabel=addLabel("",makeCenterRect(center.x,290,600,50),Color.BLACK,16,0);
		payLabel=addLabel("",makeCenterRect(center.x,340,500,50),Color.RED,32,0);
		payLabel.bold=true;
		balanceLabel=addLabel("",makeCenterRect(center.x,450,500,50),Color.BLUE,28,0);
		balanceLabel.bold=true;
		
		text="        会员使用余额购买一次性购买的越多，折扣也越多，购买后立即解锁。\r\n\r\n        如有问题可联系QQ客服:123456789";
		
		text=localDatabase.getConfigText("BalancePay",text);
		

		addTextView(text,center.x,550,620,100);
			
		//===========================
		
		addLabel("密码",makeCenterRect(200,650,150,40),Color.BLACK,labelFontSize, Color.WHITE);
				
		int ex=center.x+50;
		int ey=650;
		int ew=300,eh=60;
		passwordEdit=new fsEdit(makeCenterRect(ex,ey,ew,eh),context,"edit.png",keyBoard);
		passwordEdit.masked=true;
		addView(passwordEdit);
		
		addButton("购买",center.x,750,btnW,btnH,"button_n.png","button_n.png",buyClickListener);
				
		//===========================		
		refreshPrices();
		keyBoard.setKeyMode(fsKeyBoard.MODE_TEXT);
		keyBoard.visible=false;//键盘暂时隐藏
		addView(keyBoard);
		
	}	
	
	public void setCheckState(int checkmask){
		try{
			saveCheckState(checkmask);
			refreshPrices();
		}catch(Exception e){				
			e.printStackTrace();
		}
	}
	
	void refreshPrices(){
		int itemcount=0;
		
		// Price list entries are indexed by how many boxes are checked, not by which ones: 3
		// checked reads prices[2]. An unreadable entry falls back to 98.
		String[] prices=StrCls.split(localDatabase.getPriceList(accountName), ",", 12);
		itemcount=getCheckedCount();
		if(itemcount>0){
			price=StrCls.toInt(prices[itemcount-1],98);
		}else{
			price=0;
		}
		
		this.noticeLabel.visible = (itemcount>2);
		
		//======================
		int level=localDatabase.member.level;
		String priceHeader=localDatabase.getLevelName(level);
		String discountText=localDatabase.getDiscountText(level, localDatabase.member.referrer);
		float discount=localDatabase.getDiscountRate(level, localDatabase.member.referrer);
		
		if(price>1){
			if(level==0){
				if(localDatabase.member.referrer.equals("")){
					payAmount=price;
					priceLabel.text=String.format("会员优惠价：%d元 ",price);
				}else{
					// With level 0 and a referrer, the price is cut by 5%, so 98 becomes 93.1.
					payAmount=price*0.95f;
					priceLabel.text=String.format("优惠价：%d元 + 95折(推荐人:%s)",price,localDatabase.member.referrer);
				}
			}else{		
				payAmount=price*discount;
				priceLabel.text=String.format("%s优惠价：%d元 + %s",priceHeader, price,discountText);
			}
			if(!localDatabase.member.userId.equals("")){				
				// Ten points per checked item, shown only for members with a user id.
				pointsLabel.text=String.format("购买可获得%d积分（解绑一次设备需要20积分）",itemcount*10);
			}		
		}else if(price==1){
			if(level==0){
				if(localDatabase.member.referrer.equals("")){
					payAmount=price;
					priceLabel.text=String.format("原价：%d元 ",price);
				}else{
					payAmount=price*0.95f;
					priceLabel.text=String.format("原价：%d元 + 95折(推荐人:%s)",price,localDatabase.member.referrer);
				}
			}else{	
				payAmount=price*discount;
				priceLabel.text=String.format("%s优惠价：%d元 + %s",priceHeader, price,discountText);
			}
			if(!localDatabase.member.userId.equals("")){				
				pointsLabel.text=String.format("购买可获得%d积分（解绑一次设备需要20积分）",itemcount*10);
			}		
		}else{
			priceLabel.text="余额购买";	
			pointsLabel.text="";
		}
		
		payLabel.text=String.format("需付款：%.2f 元",payAmount);	
		
		balanceLabel.text=String.format("当前余额：%s 元",localDatabase.member.balance);	
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if(keyCode==KeyEvent.KEYCODE_BACK){
	    	keyBoard.visible=false;	    	
	    }
	    return super.onKeyDown(keyCode, event);
	}	
	
  //==================================================
	@Override
	public boolean onMessage(int what,String text){		
		String[] items;
		// An empty reply is treated as a connection failure for every message type.
		if(text.equals("")){
			hideWaiting();
			showMessage("连接服务器失败");
			return true;
		}
		
		items=StrCls.split(text,"|",10);	
		String result=items[0];	
		// Only message 248 is handled here. Field 2 carries the new balance and field 3 the unlock
		// keys. Every other message returns false.
		if(what==248){
			hideWaiting();
			if(result.equals("fail")){
				if(items[1].equals("")){
					showMessage("购买失败");
				}else{
					showMessage(items[1],null);
				}
				return true;
			}else if(result.equals("success")){
				//保存会员账号信息
				localDatabase.member.balance=items[2];
				localDatabase.member.setUnlockKeys(items[3]);
				localDatabase.saveMemberInfo();
				showMessage("解锁成功",closeListener);
			}else{
				showMessage("购买失败");
				return true;
			}
		}
		
		// The success path also returns false, so the message still reaches any later handler.
		return false;
	}
}
