/*
 * Shows the selected course's title, group and book, and builds one button per test from
 * configuration strings held in the shared LocalDatabase. Each button's tag carries its index. A
 * tap stores that index in localDatabase.selectedTest and opens TestActivity.
 */
package com.elnelor.goodbaby;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.databinding.DataBindingUtil;

import com.elnelor.common.StrCls;
import com.elnelor.data.GlobalCache;
import com.elnelor.data.LocalDatabase;
import com.elnelor.goodbaby.databinding.ActivityTestReadyBinding;
import com.elnelor.uictrl.FSKeyboard;

public class TestReadyActivity extends fsActivity{
	LocalDatabase localDatabase;

	ActivityTestReadyBinding binding;

	FSKeyboard keyboard;

	View.OnClickListener tagClickListener=new View.OnClickListener() {
		@Override public void onClick(View v) {
			try{
				v.getTag().toString();

			}catch(Exception exp){
				exp.printStackTrace();
			}
		}
	};

	View.OnClickListener decodeTagListener=new View.OnClickListener() {
		@Override public void onClick(View v) {
			try{
				int chNum;
				String keycode;
				keycode=v.getTag().toString();

				chNum = StrCls.toInt(keycode);
								
			}catch(Exception exp){
				exp.printStackTrace();
			}
		}
	};

	View.OnClickListener testButtonListener =new View.OnClickListener() {
		@Override public void onClick(View v) {
			try{
				int testIndex;
				String tag;
				// The tag is the decimal index that onCreate wrote when it created the button.
				tag=v.getTag().toString();

				testIndex = StrCls.toInt(tag);

				localDatabase.selectedTest = testIndex;
				openActivity(TestActivity.class,0);

				
			}catch(Exception exp){
				exp.printStackTrace();
			}
		}
	};


	@Override protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

        binding =  DataBindingUtil.setContentView(this, R.layout.activity_test_ready);

		localDatabase = GlobalCache.localDatabase;

        // selectedIndex chooses which "|"-separated piece of config.titles is shown as the title.
        String[] parts = StrCls.split(localDatabase.config.titles,"|",10);
        binding.textTitle.setText(parts[localDatabase.selectedIndex]);

        if (localDatabase.isPrimary()){
            if (localDatabase.isChineseCourse()) {
				binding.textGroup.setText("小学语文");
			}else {
				binding.textGroup.setText("小学英语");
            }
		}else{
            // Outside primary mode, the group shown is the title of the group key that belongs to
            // the current book code.
            String categoryKey  = localDatabase.getGroupKey(localDatabase.getBookCode());
            String categoryName = localDatabase.titleOf(categoryKey);
            binding.textGroup.setText(categoryName);
        }

		// Only the first comma-separated piece of config.books is shown. For the special book
		// index, the suffix from getBookSuffix is added after a space.
		parts = StrCls.split(localDatabase.config.books,",",3);
        String bk = parts[0];

		if (localDatabase.selectedIndex==LocalDatabase.bookIndexSpecial) {
			bk = bk + " " + localDatabase.getBookSuffix();
		}
		binding.textBook.setText(bk);

		binding.btnBack.setOnClickListener(backClickListener);

		parts = StrCls.split(localDatabase.config.buttons,"|",10);

		Button btn;
		// Indices 0 through maxButtonIndex inclusive each take one "|"-separated caption from
		// config.buttons. The buttons are stacked 60 units apart starting at y=200, are 200 by 45,
		// and are centred horizontally; for example, index 2 sits at y=320.
		for (int i = 0; i <= LocalDatabase.maxButtonIndex; i++) {

			btn = addButton(parts[i],getCenterX(),200+i*60,200,45,
                    R.drawable.longbutton_n,binding.backLayout);
			btn.setTag(StrCls.intToStr(i));
			btn.setOnClickListener(testButtonListener);
		}

    }

}//class
