/*
 * Shows the books of the current shelf in a grid and decides what a tap does: toggle a delete
 * check, show a message, open a nested list, download the book or open a reader screen. onCreate
 * calls checkBookUpdate, which either builds the grid at once or asks the HttpUpdate updater to
 * prepare; the updater answers through messageHandler, whose handlers start the update, open the
 * waiting book or rebuild the grid. pendingIndex carries a tapped book across that download.
 * bookList, bookCount and the adapter's arrays must stay in step, which reloadBooks does by
 * refilling the list, setting the count and building a new adapter.
 */
package com.elnelor.goodbaby;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnelor.common.DebugCls;
import com.elnelor.common.FileCls;
import com.elnelor.common.HttpUpdate;
import com.elnelor.common.StrCls;
import com.elnelor.common.anUtils;
import com.elnelor.data.BaseDB;
import com.elnelor.data.GlobalCache;
import com.elnelor.data.KeyData;
import com.elnelor.data.LocalDatabase;
import com.elnelor.data.SyncClient;
import com.elnelor.struct.BOOK_ITEM;
import com.elnelor.struct.LESSON_INFO;

import java.util.ArrayList;
import java.util.List;

public class BookListActivity extends fsActivity {

	Button btnDel,btnDelAll, btnBack,  btnScanPay,  btnBalance, btnTaobao;
	TextView textTitle;
	GridView bookGrid;
	LinearLayout bottomBar;
	LinearLayout deleteBar;
	/**
	 * Number of entries returned by localDb.loadBooks; the loops here and the adapter's arrays are
	 * sized by it, not by bookList.size().
	 */
	int bookCount;
	HttpUpdate updater;
	/**
	 * When true, a tap toggles that book's check mark instead of opening it.
	 */
	boolean deleteMode;
	int spareCount;
	LocalDatabase localDb;
	DebugCls debug;
	SyncClient syncClient;
	List<BOOK_ITEM> bookList= new ArrayList<BOOK_ITEM>();
	String currentShelf,bookFileName;
	boolean loaded;
	/**
	 * -1 means no tap is waiting; onBookClick sets it before a download so the update callbacks
	 * open that book rather than reload the grid.
	 */
	int pendingIndex; //准备点击打开的绘本索引
	private BookAdapter bookAdapter;
	KeyData keyData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_list);
		
		textTitle=this.findViewById(R.id.textTitle);
		btnBack=this.findViewById(R.id.btnBack);
		btnScanPay=this.findViewById(R.id.btnScanPay);
		btnBalance=this.findViewById(R.id.btnBalance);
		btnTaobao=this.findViewById(R.id.btnTaobao);
		btnDel=this.findViewById(R.id.btnDel);
		btnDelAll=this.findViewById(R.id.btnDelAll);
		bookGrid=this.findViewById(R.id.bookList);
		bottomBar=this.findViewById(R.id.bottomBar);
		deleteBar=this.findViewById(R.id.deleteBar);
		
		btnBack.setOnClickListener(backClick);
		btnDel.setOnClickListener(deleteClick);
		btnDelAll.setOnClickListener(deleteAllClick);
		btnScanPay.setOnClickListener(scanPayClick);
		btnBalance.setOnClickListener(balanceClick);
		btnTaobao.setOnClickListener(taobaoClick);
		
		syncClient= GlobalCache.syncClient;
		localDb=GlobalCache.localDatabase;
		keyData=GlobalCache.keyData;
		debug= GlobalCache.debug;
		deleteMode= false;
		deleteBar.setVisibility(View.INVISIBLE);
		
		bookCount= 0;
		bookFileName= localDb.bookFileName;
		currentShelf= localDb.getCurrentShelf();
		loaded= false;
		
		//显示当前书架名称
		String[] shelfInfo= StrCls.splitPair(localDb.note, ",", 2);
		// The title is the first comma-separated field of localDb.note; the adapter reads the same
		// note format for its cells.
		textTitle.setText(shelfInfo[0]);
		
		//显示“删除”按钮
		boolean myBook= currentShelf.equals("mybook");
		// Only the "mybook" shelf offers deleting.
		setViewVisible(btnDel, myBook);
		
		// The purchase bar shows only for a shelf with shelf info, for a non-member, and when the
		// note has neither free marker, so a note containing "Free" hides it.
		boolean visible= !StrCls.isEmpty(localDb.getShelfInfo(currentShelf)) && !localDb.isMember()
				&& !StrCls.containsText(localDb.note, "免费") && !StrCls.containsText(localDb.note, "Free");
		if (visible) bottomBar.setVisibility(View.VISIBLE);
		else bottomBar.setVisibility(View.GONE);
		
	    // The updater posts its results to messageHandler, so it must exist before checkBookUpdate
	    // runs.
	    updater= new HttpUpdate(localDb.bookDir, BaseDB.dataDir, bookFileName, localDb.remoteShelfList, messageHandler);
	    
	    pendingIndex= -1;
	    checkBookUpdate(false);
	    // The balance button stays hidden even when the bottom bar is shown.
	    btnBalance.setVisibility(View.GONE);
	}
	
	/**
	 * Uses 2 columns for members, else 5 on a large screen and 3 otherwise, then builds a new
	 * adapter from the current bookList, so loadBooks must have run first.
	 */
	void setupGrid(GridView gridView) {
		if (localDb.isMember()) { //会员固定2列显示
			gridView.setNumColumns(2);
		} else { 
			if (anUtils.isLargeScreen()) gridView.setNumColumns(5);
			else gridView.setNumColumns(3);
		}
		//[2] 显示数据
		bookAdapter= new BookAdapter();
		gridView.setAdapter(bookAdapter);
		//[3] 单击
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
            	// onBookClick catches its own exceptions; anything escaping here is dropped
            	// silently.
            	try {
					onBookClick(position);
				} catch (Exception e) {
				}
            }
        });
		gridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}	
        });
		//[4] 长按
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returning false leaves the long press unhandled, so it has no action of its own.
				return false;
			}
		});
	}

	void onBookClick(int i) {
    	try {
    		if (deleteMode) {
    			//删除状态则切换选中状态
    			bookAdapter.setChecked(i, !bookAdapter.isChecked(i));
    			int count= bookAdapter.getCheckedCount();
    			btnDelAll.setText(String.format("删除(%d)", count));
    			return;
    		}
    		BOOK_ITEM info= bookList.get(i);
    		int bookType= localDb.getBookUiType(info.bookCode);
    		// Text and PDF books are refused here before any download starts.
    		if (bookType==LocalDatabase.UI_TEXTBOOK || bookType==LocalDatabase.UI_PDFBOOK) {
    			showMessage("当前版本不支持此功能");
    		} else if ((bookType==LocalDatabase.UI_PICBOOK) && (info.deleted && !localDb.isMember())) {
    			int level= localDb.getVipLevel(currentShelf);
    			if (level<=LocalDatabase.freeLevelLimit) { //免费会员
    				if (level==0) {
    					showMessage("该绘本会员免费");
    				} else {
    					showMessage(String.format("该绘本“%s”免费", localDb.getLevelName(level)));
    				}
    			} else { 
    				showMessage("该绘本需要付费购买才能使用。");
    			}
    		} else {
    			// A tag of 12 or more marks a packaged entry: its code, note, file name, page and
    			// directory are written into localDb and a new BookListActivity opens, whose
    			// onCreate reads these same fields.
    			if (info.tag>=12) { //打包文件
    				localDb.currentBookCode= info.bookCode;
    				localDb.setBookCode(info.bookCode);
    				localDb.note= info.note;
    				localDb.bookFileName= info.itemName;
    				localDb.pageNo= info.pageNo;
    				localDb.bookDir= localDb.getBookDir(bookType);
    				openActivity(BookListActivity.class, 0);
    			} else {
    				String bookCode= info.bookCode;
					// A non-empty bookDir means the book comes from a remote shelf, so bookDir is
					// replaced by the book's URL and the file is fetched first.
					if (!StrCls.isEmpty(localDb.bookDir)) { //更新
    					localDb.bookDir= localDb.getBookUrl(currentShelf, bookType);
    					String fileName= info.itemName;
    					// A paid PDF fetches its pay file instead, so "abc.ini" becomes
    					// "abc_pay.ini".
    					if(bookType==LocalDatabase.UI_PDFBOOK && localDb.isPaid(bookCode)) { //查找pay文件
    						fileName= String.format("%s_pay.ini", StrCls.splitPair(info.itemName, ".", 2)[0]);
    					}
    					// Set before download so that onUpdateChecked or onUpdateFinished open
    					// this book when the updater reports back.
    					pendingIndex= i;
    					updater.download(localDb.bookDir, LocalDatabase.dataDir, fileName, info.pageNo);
    				} else { //直接打开
    					openBook(i);
    				}
    			}
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
       	}
	}
	
	/**
	 * Checks for updates only for a remote shelf, a non-member and a shelf other than "mybook".
	 */
	void checkBookUpdate(boolean fromFirstPage) {
		if (!StrCls.isEmpty(localDb.bookDir) && !localDb.isMember() && !StrCls.equalsText(currentShelf, "mybook")) {
			if (localDb.pageNo>-100) { //检查更新
				int pageNo= localDb.pageNo;
				// fromFirstPage forces the check to page 1 instead of the stored page number.
				if (fromFirstPage) pageNo= 1;
				// Only a negative result shows the progress dialog here; in both cases the method
				// returns without building the grid.
				int fileSize= updater.prepare(pageNo);
				if (fileSize<0) {
					showProgress("请等待...", 30); //等待前台任务结束
					return;
				}
			} else reloadBooks(); //不检查更新
		} else {
			// This branch, like a page number at or below -100, builds the grid right away. Otherwise
			// the grid is built later by onUpdateChecked or onUpdateFinished, when the updater posts
			// to messageHandler.
			reloadBooks(); //直接打开
		}
	}
	
	/**
	 * Rebuilding the adapter also resets every check mark and makes the arrays match the new
	 * count.
	 */
	void reloadBooks() {
		bookList.clear();
		bookCount= localDb.loadBooks(currentShelf, bookList);
		setupGrid(bookGrid);
	}
	
	/**
	 * Runs on MSG_READY: with pending updates it starts the download and waits for MSG_FINISHED;
	 * with none it opens the waiting book or reloads the grid.
	 */
	void onUpdateChecked() {
		try {
			if (updater.updateCount>0) {
				showProgress("请等待...", 60); //等待更新结束
				updater.start();
			} else { 
				// The range check skips an index that no longer fits the loaded list and falls
				// back to a reload.
				if (pendingIndex>=0 && pendingIndex<bookCount) {
					openBook(pendingIndex);
				} else {
					reloadBooks();
				}
				hideProgress();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs on MSG_FINISHED; a negative pendingIndex means the download was the shelf check from
	 * onCreate, not a tapped book.
	 */
	void onUpdateFinished() {
		try {
			if (pendingIndex<0) { //加载显示所有绘本
				reloadBooks();
			} else { //打开指定绘本
				openBook(pendingIndex);
			}
			hideProgress();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
    void showUpdateProgress() { //显示绘本进度
        // The doubled percent sign prints a literal "%", so 42 shows as "请等待[42%]...".
        setProgressMessage(String.format("请等待[%d%%]...", updater.getPercent()));
    }
	
	/**
	 * Copies the item's code, note, tag, file name and page into localDb, which the opened screen
	 * reads, then picks the screen by the book's UI type.
	 */
	void openBook(int index) {
		//[1] 记录绘本配置
		BOOK_ITEM info= bookList.get(index);
		localDb.setBookCode(info.bookCode);
		localDb.setBookNote(info.note);
		localDb.bookTag= info.tag;
		localDb.bookFileName= info.itemName;
		localDb.pageNo= info.pageNo;
		
		int bookType= localDb.getBookUiType(info.bookCode);
		if (bookType==LocalDatabase.UI_WAVEBOOK || bookType==LocalDatabase.UI_VIDEOBOOK || bookType==LocalDatabase.UI_PAYPICBOOK) {
			openActivity(TrackActivity.class, 0);
		} else if (bookType==LocalDatabase.UI_PICBOOK) { //绘本直接打开阅读
			openReader(-1);
		} else if (bookType==LocalDatabase.UI_PDFBOOK) { //PDF电子书
			showMessage("当前版本不支持此功能");
		} else {
			// Books flagged "enter" open the reader at the page index stored under KEY_PAGE_OFFSET
			// in the book's path; others go to the exam screen for members or when the "exam"
			// module is present, otherwise to BookActivity.
			if (localDb.hasFlag(info.bookCode, "enter")) { //从记录的页打开
				if (!localDb.openBookConfig(info.bookCode)) {
					showMessage("openBookConfig failed");
					return;
				}
				String allSection= localDb.getBookPath(info.bookCode);
				int pageNo= localDb.getPageIndex(allSection, LocalDatabase.KEY_PAGE_OFFSET);
				openReader(pageNo);
			} else {
				if (localDb.isMember() || localDb.hasModule("exam")) openActivity(ExamBookActivity.class, 0);
				else openActivity(BookActivity.class, 0); 
			}
		}
	}
	
	/**
	 * sectionIndex of -1 means start from the beginning; a non-negative index selects a lesson
	 * only when the shelf is neither paid nor on trial.
	 */
	void openReader(int sectionIndex) {
		//[1] 记录配置
		if (!localDb.openBookConfig(localDb.getCurrentShelf())) {
			showMessage("openBookConfig failed");
			return;
		}
		if (!localDb.openReadConfig(localDb.getCurrentShelf())) {
			showMessage("openReadConfig failed");
			return;
		}
		localDb.readMode= 0;
		//检查分辨率
		String device= anUtils.isLargeScreen()? "ipad": (anUtils.isTallScreen()? "iphone5": "iphone4s");
		localDb.setUiName(device);
		int screenLevel= localDb.getScreenLevel(); //读取当前选择
		localDb.applyScreen(screenLevel);
		boolean loginBook= localDb.isPaid(localDb.getCurrentShelf()) || localDb.isTrial(localDb.getCurrentShelf());
		if(sectionIndex>=0 && !loginBook) {
			localDb.readPage= sectionIndex;
			List<LESSON_INFO> valueList= new ArrayList<LESSON_INFO>();
			localDb.loadLessons(valueList, false);
			// sectionIndex must be below the number of lessons loaded, or get throws and the
			// reader does not open.
			localDb.startLesson= valueList.get(sectionIndex).lessonOrder;
		} else { //默认从头开始
			localDb.startLesson= -1;
			localDb.readPage= -1;
		}
		localDb.setLessonOrder(localDb.startLesson);
		//[3] 执行打开
		openActivity(ReadActivity.class, 0);
	}
	
	/**
	 * Folds every book's tag into one value with addTag, encodes it and passes it to
	 * ScanPayActivity, with the shelf title stored in localDb.note.
	 */
	View.OnClickListener scanPayClick = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				localDb.note= textTitle.getText().toString();
				int encodeTag= 0;
				for (int i=0; i<bookCount; i++) { //累计各绘本的Tag值
					BOOK_ITEM info= bookList.get(i);
					encodeTag= StrCls.addTag(encodeTag, info.tag, 1);
				}
				openActivity(ScanPayActivity.class, 0, StrCls.encodeValue(encodeTag), "");
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * On an empty shelf it deletes mybook.ini instead of entering delete mode; otherwise it
	 * toggles delete mode and the check marks.
	 */
	View.OnClickListener deleteClick = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				if (bookCount==0) {
				    FileCls.deleteFile(BaseDB.dataDir+"mybook.ini");
				    return;
				}
				deleteMode= !deleteMode;
				if (!deleteMode) {
					btnDel.setText("删除");
				} else {
					btnDel.setText("取消");
					// The counter starts at 0 because showing the checks clears them all.
					btnDelAll.setText("删除(0)");
				}
				setViewVisible(deleteBar, deleteMode);
				bookAdapter.setAllChecksVisible(deleteMode);
			} catch(Exception e) {
				e.printStackTrace();
			}
		} 
	};
	
	View.OnClickListener deleteAllClick = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				int count= bookAdapter.getCheckedCount();
				// With nothing checked no dialog opens.
				if (count==0) return;
				//显示确认窗
				showConfirmDialog("提示", "确认要删除选中的课本吗？", confirmDeleteClick, null);
			} catch(Exception e) {
				e.printStackTrace();
			}
		} 
	};
	
	/**
	 * Deletes every checked book by index; the indices stay valid because the list is reloaded
	 * only after the loop, and an emptied shelf also removes mybook.ini.
	 */
	View.OnClickListener confirmDeleteClick = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				for (int i=0; i<bookCount; i++) {
					if (bookAdapter.isChecked(i)) {
						localDb.removeRecord(bookList.get(i).bookCode); //从列表删除
						localDb.deleteBook(bookList.get(i).bookCode);
					}
				}
				deleteMode= false;
				btnDel.setText("删除");
				setViewVisible(deleteBar, deleteMode);
				bookAdapter.setAllChecksVisible(deleteMode);
				reloadBooks();
			    if (bookCount==0) FileCls.deleteFile(BaseDB.dataDir+"mybook.ini");
			} catch(Exception e) {
				e.printStackTrace();
			}
		} 
	};
	
	View.OnClickListener balanceClick = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				// Only shows a message when logged out; the button itself is hidden in onCreate.
				if (localDb.isLoggedOut()) showMessage("余额购买必须登录会员帐号才能进入购买。");
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	View.OnClickListener taobaoClick = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				openActivity(AboutActivity.class, 0);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	View.OnClickListener backClick = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				finish(); 
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	View.OnClickListener refreshClick = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				sendHandlerMessage(messageHandler, 11111, "");
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Created on the activity's thread, so the updater's results run here on that thread:
	 * MSG_READY after prepare, MSG_PERCENT during download, MSG_FINISHED at the end.
	 */
	public Handler messageHandler = new Handler() { 
		public void handleMessage(Message msg) {
			try {
				//[1] 其它线程执行任务的返回处理
				if (msg.what==HttpUpdate.MSG_READY) {
					onUpdateChecked();
				} else if (msg.what==HttpUpdate.MSG_FINISHED) {
					onUpdateFinished();
				} else if (msg.what==HttpUpdate.MSG_PERCENT){
					showUpdateProgress();
				} else {
					// Any other message is taken as progress text; a non-String obj throws and is
					// caught below.
					String contents= (String) msg.obj;
					setProgressMessage(contents);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Builds one cell view per book up front and getView returns it, ignoring convertView, so each
	 * cell keeps its check image for the adapter's lifetime.
	 */
	public class BookAdapter extends BaseAdapter {
		View[] cellViews;
		boolean[] checkedStates;
		
		public BookAdapter() {
			cellViews= new View[bookCount];
			checkedStates= new boolean[bookCount];
			
			for (int i=0; i<cellViews.length; i++ ) {
				BOOK_ITEM info= bookList.get(i);
				// The note's first field is the cell title and the second its subtitle.
				String[] valueList= StrCls.splitPair(info.note, ",", 2);
				cellViews[i]= createCellView(valueList[0], valueList[1], info.iconPath, info.deleted, i);
				checkedStates[i]= false; //默认都为false
	    	}
	    }
        
		private View createCellView(String text1, String text2, String iconPath, boolean isLocked, int index) {
			//[1] 加载布局文件
			LayoutInflater inflater= (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View cellView= inflater.inflate(R.layout.book_cell, null);
			//[2] 显示标签
			ImageView imgLock=cellView.findViewById(R.id.imgLock);
			setViewVisible(imgLock, isLocked);
			//[3] 显示图像
    		ImageView imgBook=cellView.findViewById(R.id.imgBook);
    		String iconFileName= iconPath;
    		if (localDb.isMember()) { //会员使用大图标作为封面
    			// Members get the large cover, so "b1_icon.png" loads as "b1_review.png".
    			iconFileName= iconFileName.replaceAll("_icon", "_review");
    		}
    		Bitmap bitmap= anUtils.loadBitmap(iconFileName);
    		imgBook.setImageBitmap(bitmap);
    		//[4] 显示标题
			TextView textView1= cellView.findViewById(R.id.textView);
	    	textView1.setText(text1);
	    	//[5] 显示说明
	    	TextView textView2= cellView.findViewById(R.id.textView2);
	    	// An empty subtitle is made invisible but keeps its space in the cell.
	    	if (!StrCls.isEmpty(text2)) textView2.setText(text2);
	    	else textView2.setVisibility(View.INVISIBLE);
	    	//[6]选择符
	    	ImageView imgCheck=cellView.findViewById(R.id.imgCheck);
	    	setViewVisible(imgCheck, false);
			return cellView;
		}

        @Override
		public View getItem(int i) { 
			return cellViews[i];
		}
        
		@Override
		public long getItemId(int i) {
			return i; 
		}
		
		public int getCount() {
			return cellViews.length; 
		}
			
		public View getView(int i, View convertView, ViewGroup viewGroup) {
			return cellViews[i];
		}
		
		public void setLockVisible(int index, boolean visible) {
			View cellView= getItem(index);
			ImageView imgLock=cellView.findViewById(R.id.imgLock);
			if (visible) imgLock.setVisibility(View.VISIBLE);
			else imgLock.setVisibility(View.INVISIBLE);
		}
		
		void setAllChecksVisible(boolean visible) {
			for (int i=0; i<getCount(); i++) {
				View cellView= cellViews[i];
				ImageView toggle= cellView.findViewById(R.id.imgCheck);
				setViewVisible(toggle, visible);
				// Showing the checks always starts them unchecked.
				if (visible) setChecked(i, false);
			}
		}
		
		/**
		 * Keeps checkedStates and the check image in step, so later reads by isChecked match what
		 * is shown.
		 */
		void setChecked(int index, boolean checked) {
			View cellView= cellViews[index];
			ImageView toggle= cellView.findViewById(R.id.imgCheck);
			checkedStates[index]= checked;
			if (checked) setImageDrawable(toggle, R.drawable.check_p);
			else setImageDrawable(toggle, R.drawable.check_n);
		}
		
		boolean isChecked(int index) {
			return checkedStates[index];
		}
		
		/**
		 * Counts over bookCount, which equals the array length as long as this adapter was built
		 * after the last loadBooks.
		 */
		int getCheckedCount() {
			int count=0;
			for (int i=0; i<bookCount; i++) {
				if (checkedStates[i]) count++;
			}
			return count;
		}
	}
}
