package com.elnelor.goodbaby;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elnelor.common.CGPoint;
import com.elnelor.common.CGRect;
import com.elnelor.common.DebugCls;
import com.elnelor.common.FileCls;
import com.elnelor.common.StrCls;
import com.elnelor.common.anAudio;
import com.elnelor.common.anUtils;
import com.elnelor.data.GlobalCache;
import com.elnelor.data.LocalDatabase;
import com.elnelor.goodbaby.databinding.ActivityReadBinding;
import com.elnelor.struct.FLOAT_POINT;
import com.elnelor.struct.HOT_INFO;
import com.elnelor.struct.LESSON_INFO;
import com.elnelor.struct.REPEAT_MARK;
import com.elnelor.struct.REPEAT_SET;
import com.elnelor.struct.SETUI_INFO;
import com.elnelor.uictrl.FSSwitch;
import com.elnelor.uictrl.HotView;
import com.elnelor.uictrl.PageTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds all page, playback and repeat state in fields shared by the click listeners, the touch
 * handlers, the Handler and the PollTask thread.
 */
public class ReadActivity extends fsActivity {
	
	/**
	 * Red marker for the hot area being played or touched; playHot moves it with a 200 ms
	 * animation during continuous play.
	 */
	HotView hotView;
	/**
	 * Frame that shows the caption parsed from a hot area's text field, placed at that text's own
	 * coordinates and not at the hot area's rectangle.
	 */
	HotView hotTextView;
	/**
	 * Pool of boxes created once by createHotViews; box i draws hotInfos[i] and boxes at or beyond
	 * hotCount are hidden. MAX_HOT_COUNT is static, so it is already set when this instance
	 * initializer runs even though it is declared further down.
	 */
	HotView[] hotViews = new HotView[MAX_HOT_COUNT] ;
	/**
	 * btnBack is created only for paid users in onCreate and stays null otherwise, so uses of it
	 * are null-checked.
	 */
	Button btnBack,btnNext;
	Button btnPrev,btnPlay;
	
	/**
	 * Explain panel views are built on the first explain-button tap; until then explainEdit is
	 * null and setBackLayerHidden does nothing.
	 */
	EditText explainEdit;
	ImageView backImageRight,backImageLeft;
	
    ActivityReadBinding binding;
    
	/**
	 * Set false in onResume and true in onPause; flipToNextPage uses it to refresh directly
	 * instead of starting the flip animation.
	 */
	boolean paused ;
	/**
	 * Reference x for left swipes; reset on touch down and moved forward after each left flip so
	 * that each further 50 px of drag can trigger one more flip.
	 */
	int lastMoveX ;
	/**
	 * Vertical position of the page inside backLayout: 0 for paid users, 60 dp otherwise.
	 * setHotBounds adds it to every hot-area y.
	 */
	int topOffset ;
	/**
	 * Set to the pageEdge passed to flipToPrevPage, or to pageWidth - 20 on a forward flip.
	 */
	int slideOffset ;
	/**
	 * Number of valid entries in hotInfos for the current page, returned by loadHotList in
	 * refreshPage; hotIndex == hotCount means the page is finished.
	 */
	int hotCount ;
	/**
	 * Index of the hot area being played or picked. refreshPage resets it to 0, so code that jumps
	 * to a given index must set it after a page change.
	 */
	int hotIndex ;
	int fullScreenMargin ;
	boolean playing ;
	/**
	 * Copied from userSet in onResume and when a setting changes. In mode 1 a hot area with
	 * tapClip >= 0 plays twice, alternating playClip and tapClip (see onPlayFinished).
	 */
	int playMode ;
	/**
	 * Chosen when a repeat starts: 0 loops the same range, any other value moves to the next saved
	 * mark, and 2 stops after the last mark instead of wrapping to the first.
	 */
	int repeatMode ;
	/**
	 * Page size in pixels; hot-area coordinates are scaled by pageWidth/baseWidth and
	 * pageHeight/baseHeight of the book config.
	 */
	int pageWidth ;
	int pageHeight ;
	/**
	 * Guards against overlapping flips. The flip methods set it, refreshPage clears it, and the
	 * early exits of flipToNextPage and gotoPage clear it themselves.
	 */
	boolean transitioning ;
	boolean flipForward ;
	/**
	 * True for paid users; taps near the top or bottom edge then do not bring back the button
	 * bars.
	 */
	boolean hasBackHome ;
	/**
	 * When true, playHot plays the playClip segment and nextPlayableHot moves on. When false, the
	 * same hot area is replayed with its tapClip segment.
	 */
	boolean autoAdvance ;	//是否自动向下一句播放
	/**
	 * The content name of the audio file last loaded by playHot; when the next hot area has the
	 * same content, playHot plays a range on the loaded player instead of reloading the file.
	 */
	String currentAudioName ;
	/**
	 * Counts taps in the middle band of the page; the third one shows all hot areas. refreshPage
	 * and a hot-area tap reset it to 0.
	 */
	int tapCount ;
	
    PageTextView pageView;
    /**
     * Both adapters are created on the first tap of their button and stay null before that, which
     * the list listeners check.
     */
    SimpleAdapter markAdapter ;
    SimpleAdapter categoryAdapter ;
	TextView pageLabelLeft ;		//底部(左手)页码
	TextView pageLabelRight ;		//底部(右手)页码
    
    LocalDatabase database ;
    DebugCls debug ;
    /**
     * Filled by loadHotList; its HOT_INFO objects are scaled in place and then referenced from
     * hotInfos.
     */
    List<HOT_INFO> hotInfoList = new ArrayList<HOT_INFO>();
	HOT_INFO[] hotInfos = new HOT_INFO[MAX_HOT_COUNT];
	/**
	 * Current repeat range (start page and index, end page and index) and its state, one of the
	 * STATE_ values below.
	 */
	REPEAT_SET repeatSet = new REPEAT_SET();
	/**
	 * Same order as settingItems; each switch's tag is its index here, which settingSwitchListener
	 * uses to find it again.
	 */
	List<FSSwitch> settingSwitches = new ArrayList<FSSwitch>() ;
	List<SETUI_INFO> settingItems ;
	
	/**
	 * Script-line index of the explain button whose panel is open; -1 after createExplainButtons,
	 * so the first tap on any button always opens its panel.
	 */
	int explainIndex ;
	List<View> explainViews = new ArrayList<View>();	//本页的互动说明按钮及图标
	
	/**
	 * Repeat states: the repeat button toggles between NONE and WAIT_START, a hot-area tap in
	 * WAIT_START records the start and moves to WAIT_END, and a tap in WAIT_END records the end
	 * and moves to REPEAT_PLAYING.
	 */
	static int STATE_NONE = 0 ;
	static int STATE_WAIT_START = 1 ;
	static int STATE_WAIT_END = 2 ;
	static int STATE_REPEAT_PLAYING = 3 ;
	
	/**
	 * Index of the saved mark being replayed, as passed to getRepeatMark; onPlayFinished
	 * increments it when repeatMode is not 0.
	 */
	int markIndex ;
    static int MAX_HOT_COUNT = 200 ;	//最大可显示的热区数量
    static int MARGIN_UNIT = 10 ;
    /**
     * A value of 0 means no press is pending; onLongPress and onTouchUp test for it, and onTouchUp
     * sets it back to 0.
     */
    long touchStartTime ;				//Touch事件按下的时间（点读暂停)
    int downX,downY ;					//按下的位置

	/**
	 * Created with this activity's handler, so audio completion arrives there as
	 * anAudio.completeMessage.
	 */
	private anAudio audioPlayer ;		//音频播放器
	PollTask pollTask ;					//播放位置检查线程
	/**
	 * Animators from the most recent animateTranslate call; each call replaces them.
	 */
	ObjectAnimator animX ;
	ObjectAnimator animY ;
    
    /**
     * Message codes dispatched by handler; anAudio.completeMessage is handled alongside them.
     */
    final static int MSG_TAP_PLAY = 1;		//点读播放消息
    final static int MSG_PLAY_NEXT = 2;		//播放下一条消息
    final static int MSG_HIDE_TOP = 3;		//隐藏顶部按钮
    
    /**
     * Builds the screen in a fixed order: page view and page labels, hot views, bottom buttons,
     * audio player and poll thread, and only then refreshPage, which needs hotViews, btnNext,
     * btnPlay and the labels to exist already.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_read);
        binding.btnBack.setOnClickListener(backListener) ;
        binding.btnCategory.setOnClickListener(categoryButtonListener) ;
        binding.btnRepeat.setOnClickListener(repeatListener) ;
        binding.btnMark.setOnClickListener(markButtonListener) ;
        binding.btnFullScreen.setOnClickListener(fullScreenListener) ;
        binding.btnSet.setOnClickListener(setListener) ;
        binding.categoryList.setVisibility(View.INVISIBLE);
        binding.markList.setVisibility(View.INVISIBLE);
        
        database = GlobalCache.localDatabase ;
        debug = GlobalCache.debug ;
        
        slideOffset = 0 ;
        playing = false ;
        transitioning = false ;
        autoAdvance = true ;
        currentAudioName = "" ;
        
        // Paid users get no top bar, so the page takes the whole screen height and a back-home
        // button is placed on the page layout instead.
        if (database.isPaidUser()) {
            hasBackHome = true ;
            binding.topLayout.setVisibility(View.INVISIBLE);
            topOffset = 0;		//没有顶部按钮
            pageHeight = anUtils.screenHeight;
            btnBack = addButton("", 30, 30, 60, 60, "btn_backhome.png", binding.backLayout);
            btnBack.setOnClickListener(backListener) ;
        }
        else {
            hasBackHome = false ;
            // Height of the top button bar: 60 dp converted to pixels, e.g. 180 px at density 3.
            topOffset = (int)(60 * anUtils.density);	//顶部按钮栏高度
            pageHeight = anUtils.screenHeight - topOffset; //页面有效高度
            btnBack = null ;
        }
        
        pageWidth = anUtils.screenWidth;
        
        pageView = new PageTextView(this, pageWidth, pageHeight, database.getBookCode());
        // Runs refreshPage when a flip animation ends; that is where a flip finishes and
        // transitioning is cleared.
        pageView.flipListener = flipEndListener ;
        binding.backLayout.addView(pageView);
        setLayout(pageView, 0, topOffset, pageWidth, pageHeight, binding.backLayout);
        // Every touch on the page goes through touchListener to onTouchDown, onTouchMove and
        // onTouchUp.
        pageView.setOnTouchListener(touchListener);
        
        //底部页数
        String pageInfo ;
        if (anUtils.useChinese) {
            pageInfo = String.format("第%s页", database.getPageText(database.currentPage));
        }
        else {
            pageInfo = String.format("Page%s", database.getPageText(database.currentPage));
        }
        int x, y;
        // The two page labels sit at half of getCenterX() plus 10 and at three halves of it minus
        // 10, 30 down in the bottom bar.
        x = (getCenterX() / 2) + 10;
        y = 30;
        pageLabelLeft = addTextView(pageInfo, x, y, 50, 30, binding.bottomLayout, true) ;
        pageLabelRight = addTextView(pageInfo, getCenterX() * 3 / 2 - 10, y, 50, 30, binding.bottomLayout, true) ;
        
        //显示页面
        refreshPageView(database.currentPage);
        // The red marker and the caption frame are added before createHotViews adds the gray pool.
        hotView = new HotView(this, binding.backLayout, R.id.backLayout, R.drawable.shape_rec_red, null);
        hotTextView = new HotView(this, binding.backLayout, R.id.backLayout, R.drawable.shape_rec_txt, null);
        hotTextView.setPadding((int)anUtils.dpToPx(5), (int)anUtils.dpToPx(5), 0, 0);
        
        btnPrev = addButton("", 35, 25, 50, 50, R.drawable.prev_arrow, binding.bottomLayout);
        btnPrev.setOnClickListener(prevListener) ;
        btnNext = addButton("", getDpWidth() - 35, 25, 50, 50, R.drawable.next_arrow, binding.bottomLayout);
        btnNext.setOnClickListener(nextListener) ;
        btnPlay = addButton("", getCenterX(), 25, 50, 50, R.drawable.btn_playread, binding.bottomLayout);
        btnPlay.setOnClickListener(playListener) ;
        
        // Completion of each clip is posted to handler, which drives onPlayFinished.
        audioPlayer = new anAudio(this, handler);
        // The poll thread runs until onDestroy calls pollTask.stop.
        pollTask = new PollTask() ;
        (new Thread(pollTask)).start() ;

        createHotViews();	//创建热区按钮，预先创建，方便显示到热区位置
        refreshPage();		//显示本页(包括热区位置等)
        
        // Brought to front after the page and hot views have been added, so the bars draw above
        // them.
        binding.bottomLayout.bringToFront();
        binding.topLayout.bringToFront();

        loadSettings();		//加载设置窗口
    }
    
    //----------------------------------------------------------------------------------------------
    // 设置窗口
    //----------------------------------------------------------------------------------------------
    void loadSettings() {
    	// One row per setting, 50 dp apart starting 20 dp down, with the label 20 below its
    	// switch's top. Each value is read from UserSet under key, with defaultValue as the
    	// default. options is a comma list of option labels. The switch tag is its index in
    	// settingSwitches, which settingSwitchListener uses. Panel height is 50 + 50 * count dp,
    	// e.g. 3 settings give 200 dp.
    	int top ;
    	SETUI_INFO ui ;
    	int value ;
    	
    	settingItems = database.getSetUiList("ReadSet");
    	
    	for (int i = 0; i < settingItems.size(); i++) {
    		ui = settingItems.get(i) ;
    		value = database.settings.readInt("UserSet", ui.key, ui.defaultValue);
    		
    		top = 20 + 50 * i ;
    		addTextView(ui.text, 20, top + 20, 100, 50, binding.setLayout) ;
    		
    		String[] partNames = StrCls.split(ui.options, ",") ;
    		// switchImages gives image names for 2 or 4 options and an empty string for any other
    		// count.
    		FSSwitch fs = new FSSwitch(this, switchImages(partNames.length), ui.options, 130, top, 150, 50, binding.setLayout) ;
    		fs.key = ui.key ;
    		fs.setTag(i) ;
    		// The stored value is used directly as the selected option index.
    		fs.setSelectedIndex(value) ;
    		fs.setOnSwitchListener(settingSwitchListener) ;
    		settingSwitches.add(fs) ;
    	}
    	
    	//设置窗口尺寸(动态)
    	layoutSetPanel(binding.setLayout, 300, 50 + 50 * settingItems.size()) ;
    	// The panel stays hidden until setListener toggles it.
    	setViewVisible(binding.setLayout, false) ;
    }

    /**
     * Gives the view fresh ConstraintLayout params of the given dp size, anchored just below
     * topLayout and to the right edge of backLayout, e.g. 300 by 200 dp for a panel with three
     * settings.
     */
    public void layoutSetPanel(View targetButton, int widthDp, int heightDp) {
	    int width = (int) anUtils.dpToPx(widthDp);
	    int height = (int) anUtils.dpToPx(heightDp);
	    ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(width, height);
	    
	    layoutParams.topToBottom = R.id.topLayout;
	    layoutParams.endToEnd = R.id.backLayout;
	
	    layoutParams.topMargin = 0;
	    layoutParams.rightMargin = 0;
	
	    targetButton.setLayoutParams(layoutParams);
	    targetButton.requestLayout(); // 强制重新布局
    }
    
  //----------------------------------------------------------------------------------------------
  // 生命周期
  //----------------------------------------------------------------------------------------------
  @Override
  protected void onResume() {

      // Cleared before the settings are applied so that flips made from now on animate again.
      paused = false ;

      // Maps speedLevel to a playback rate: 0 gives 0.5, 1 gives 0.75, 2 gives 1.0, and any other
      // value, negative ones included, gives 1.5. settingSwitchListener repeats the same mapping.
      if (database.userSet.speedLevel == 0) {
      	audioPlayer.playbackRate = 0.5f ;
      }
      else if (database.userSet.speedLevel == 1) {
      	audioPlayer.playbackRate = 0.75f ;
      }
      else if (database.userSet.speedLevel == 2) {
      	audioPlayer.playbackRate = 1.0f ;
      }
      else {
      	audioPlayer.playbackRate = 1.5f ;
      }
      // Re-read on every resume so that changed settings take effect for the next clip.
      playMode = database.userSet.playMode ;
      
      // 热区显示
      if (database.userSet.showHotAreas == 1) {
      	showHotViews();
      }
      else {
      	hideHotViews();
      }
      
      super.onResume();
  }

  @Override
  protected void onPause() {

      // While paused, a flip started by the playback chain refreshes the page directly instead of
      // animating.
      paused = true ;
      
      super.onPause();
  }

  @Override
  protected void onDestroy() {
      // Sets the flag polled by the thread; the loop ends after its current 20 ms sleep.
      pollTask.stop() ;
      super.onDestroy();
  }


  @Override
  public boolean onKeyDown(int keyCode, android.view.KeyEvent event)
  {
  // The back key stops audio and resets play state; the key itself is still passed to the
  // superclass.
  switch(keyCode) {
      case KeyEvent.KEYCODE_BACK:
			stopPlay() ;
			break;
	    }
	    return super.onKeyDown(keyCode, event);
  }
  
  //----------------------------------------------------------------------------------------------
  // 重点句
  //----------------------------------------------------------------------------------------------
  void onMarkSelected(int markIndex) {
	  // Loads mark markIndex into repeatSet and starts repeat playback. On the mark's start page
	  // it highlights the range and plays from startPos. Otherwise it only moves to that page,
	  // where refreshPage draws the highlight; stopPlay has already set playActive to 0, so
	  // refreshPage does not start playback there. A missing mark returns before anything but
	  // this.markIndex changes.
	  REPEAT_MARK mark ;
	  
      this.markIndex = markIndex ;
      mark = database.getRepeatMark(markIndex) ;
      if (mark == null) return ;
      
      // Stops the current clip before the range is replaced, so a clip finishing late is not
      // judged against the new range.
      stopPlay();
      repeatMode = database.getRepeatMode() ;
  	  repeatSet.startPage = mark.startPage ;
  	  repeatSet.startPos = mark.startPos ;
  	  repeatSet.endPage = mark.endPage ;
  	  repeatSet.endPos = mark.endPos ;
  	  repeatSet.status = STATE_REPEAT_PLAYING ;
  
  	  if (database.currentPage == repeatSet.startPage) {
  		  updateRepeatHighlight();	//重点复读高亮显示相应的热区栏位
  		  // Set after the highlight and before startPlay, which clamps it into the range.
  		  hotIndex = repeatSet.startPos ;
  		  startPlay();
  	      binding.btnRepeat.setBackgroundResource(R.drawable.btn_repeat_p) ;
  	      setViewHidden(binding.markList, true) ;
      }
      else {
      	gotoPage(repeatSet.startPage);
      }
  }

  //----------------------------------------------------------------------------------------------
  // 按钮
  //----------------------------------------------------------------------------------------------
  void updateFullScreenIcon() {
  	// With autoHideButtons 1 it shows the normal-screen icon and uses margin 0; otherwise it shows
  	// the full-screen icon with margin 30 on large screens and 50 elsewhere.
  	String iconName;
  	if (database.userSet.autoHideButtons == 1) {
  		iconName = "btn_normalscreen.png";
  		fullScreenMargin = 0;
      }
  	else {
  		iconName = "btn_fullscreen.png";
  		fullScreenMargin = anUtils.isLargeScreen() ? 30 : 50 ;
  		
  	}
  	setBackgroundRes(R.id.btnFullScreen, iconName) ;
  }
  
  //----------------------------------------------------------------------------------------------
  // 显示顶部栏
  //----------------------------------------------------------------------------------------------
  void setTopBarHidden(boolean showOrHide) {
  	// Passing true hides the bar and false shows it; the bar is brought to front either way so
  	// that later views do not cover it.
  	setViewHidden(binding.topLayout, showOrHide) ;
      binding.topLayout.bringToFront() ;
  }

  //----------------------------------------------------------------------------------------------
  // 显示顶部栏
  //----------------------------------------------------------------------------------------------
  void tryShowTopBar(boolean isActive) {
  	// Only acts when the bar is not already visible. With isActive, MSG_HIDE_TOP follows after
  	// 3000 ms and passes true to setTopBarHidden; that step is skipped when autoHideButtons is 0.
  	if (binding.topLayout.getVisibility() == View.VISIBLE) return;

  	setTopBarHidden(false);
  	if (isActive) startTimer(3000, false, handler, MSG_HIDE_TOP);
  }
  
  //----------------------------------------------------------------------------------------------
  // 显示底部栏
  //----------------------------------------------------------------------------------------------
  void setBottomBarHidden(boolean showOrHide) {
  	setViewHidden(binding.bottomLayout, showOrHide);
  }

  //----------------------------------------------------------------------------------------------
  // 显示底部栏
  //----------------------------------------------------------------------------------------------
  void tryShowBottomBar(boolean isActive) {
  	// Same pattern as tryShowTopBar, but hiding goes through bottomHideListener after 3000 ms;
  	// that listener returns without hiding when autoHideButtons is 0.
  	if (binding.bottomLayout.getVisibility() == View.VISIBLE) return;

  	setBottomBarHidden(false);
  	if (isActive)
          startTimer(3000, false, bottomHideListener);
  }
  
  //----------------------------------------------------------------------------------------------
  // 热区处理
  //----------------------------------------------------------------------------------------------
  int nextPlayableHot() {
      // Gives the next hot area to play and also stores it in hotIndex. With autoAdvance false and
      // a tap clip present it stays on the same index for the replay. Otherwise it advances at
      // least once and stops at the first area with non-empty content, at a null slot, or at
      // hotCount. Example with hotCount 4 and empty content at index 1: from 0 it tries 1, skips
      // it and returns 2. A result equal to hotCount means the page is done, and callers test for
      // that.
      if (!autoAdvance && (hotInfos[hotIndex].tapClip >= 0)) {
          return hotIndex ;	//点读自动播放
      }
      
      while (hotIndex < hotCount) {
          hotIndex++ ;
          if (hotInfos[hotIndex] == null) break ;
          if (!hotInfos[hotIndex].content.equals("")) break ;
      }
      
      return hotIndex ;
  }

  //----------------------------------------------------------------------------------------------
  // 点读(查找热区)
  //----------------------------------------------------------------------------------------------
  int findHotAt(int x, int y) {
      HOT_INFO info ;

      for (int i = 0; i < hotCount; i++) {
          info = hotInfos[i] ;
          if (StrCls.isEmpty(hotInfos[i].content)) continue ;	//非点读项目
          if ((x >= info.x) && (x <= info.x + info.width)) {
              if ((y >= info.y) && (y <= info.y + info.height)) {
                  return i ;
              }
          }
      }

      return -1 ;
  }

  
  //----------------------------------------------------------------------------------------------
  // 热区栏
  //----------------------------------------------------------------------------------------------
  void createHotViews() {
      // All 200 boxes are created up front and attached to backLayout; later code only moves,
      // recolours and shows or hides them.
      for (int i=0; i< MAX_HOT_COUNT; i++) {
          hotViews[i] = new HotView(this, binding.backLayout, R.id.backLayout, R.drawable.shape_rec_gray, null);
      }
  }
  
  void hideHotViews() {
  	for (int i=0; i<MAX_HOT_COUNT; i++) {
  		hotViews[i].setVisibility(View.INVISIBLE);
      }
  }

  /**
   * Draws every hot area of the page as a gray box and hides the rest of the pool. heightScale
   * slightly enlarges the height, e.g. a height of 100 on a normal screen is drawn as 105.
   */
  void showHotViews() {
      HOT_INFO hotInfo ;
      float x, y, width, height;
      float widthRatio, heightRatio;

      for (int i=0; i<MAX_HOT_COUNT; i++) {
          if (i >= hotCount) {
          	hotViews[i].setVisibility(View.INVISIBLE);
          }
          else {
          	hotInfo = hotInfos[i];
          	x = hotInfo.x;
          	y = hotInfo.y;
          	width = hotInfo.width;
          	height = hotInfo.height;
          	widthRatio = widthScale(width);
          	heightRatio = heightScale(height);
          	setHotBounds(hotViews[i], x, y, width * widthRatio, height * heightRatio);
              
              hotViews[i].setBackgroundResource(R.drawable.shape_rec_gray) ;
              hotViews[i].setVisibility(View.VISIBLE);
          }
      }
  }

  //----------------------------------------------------------------------------------------------
  // 重点句热区高亮
  //----------------------------------------------------------------------------------------------
  void updateRepeatHighlight() {
      // Marks in blue the hot areas inside the repeat range, from index startPos on page startPage
      // to index endPos on page endPage. Example: startPage 3, startPos 2, endPage 4,
      // endPos 5 shows index 2 onward on page 3 and indices 0 to 5 on page 4. Pages outside the
      // range are left as they are.
      HOT_INFO hotInfo ;
      float x, y, width, height ;
      float widthRatio, heightRatio ;

  	// Returns before touching any view unless a repeat is playing and the current page lies
  	// between startPage and endPage.
  	if (repeatSet.status != STATE_REPEAT_PLAYING) return ;
  	if (database.currentPage < repeatSet.startPage) return ;
  	if (database.currentPage > repeatSet.endPage) return ;

      for (int i=0; i<MAX_HOT_COUNT; i++) {
          if (i >= hotCount) {
          	// Pool boxes past hotCount are hidden so that boxes from a page with more hot areas do
          	// not remain.
          	hotViews[i].setHidden(true) ;
              continue ;
          }
  		
  		if (database.currentPage == repeatSet.startPage) {
  			if (i < repeatSet.startPos) {
  				hotViews[i].setHidden(true) ;
  				continue ;
  			}
  		}
  		
  		if (database.currentPage == repeatSet.endPage) {
  			if (i > repeatSet.endPos) {
  				hotViews[i].setHidden(true) ;
  				continue ;
  			}
  		}
  		
      	hotInfo = hotInfos[i];
      	x = hotInfo.x;
      	y = hotInfo.y;
      	width = hotInfo.width;
      	height = hotInfo.height;
      	widthRatio = widthScale(width);
      	heightRatio = heightScale(height);
      	setHotBounds(hotViews[i], x, y, width * widthRatio, height * heightRatio);
      
          hotViews[i].setBackgroundResource(R.drawable.shape_rec_blue) ;
          hotViews[i].setHidden(false) ;
      }
      // The red marker and the caption frame are raised above the blue boxes.
      hotView.bringToFront();
      hotTextView.bringToFront();
  }

  //----------------------------------------------------------------------------------------------
  // 初始化当前的页面信息
  //----------------------------------------------------------------------------------------------
  void refreshPage() {
      // Resets per-page state (transitioning, hotIndex, tapCount, touchStartTime). Callers that
      // need a different hotIndex must set it after this runs, as gotoRepeatStart does.
      float rateX, rateY ;
      HOT_INFO hotInfo ;
      
      // Every page change passes through here, so clearing transitioning at this point ends any
      // flip.
      transitioning = false ;
      hotIndex = 0 ;
      tapCount = 0 ;
      touchStartTime = 0 ;
      
      // Scale from book base coordinates to page pixels, e.g. pageWidth 1080 and baseWidth 720
      // give rateX 1.5, so x 100 becomes 150.
      rateX = (float)pageWidth / database.bookConfig.baseWidth;
      rateY = (float)pageHeight / database.bookConfig.baseHeight;
      // Loads the page's hot areas into hotInfoList; the loop below scales each entry in place and
      // stores it in hotInfos.
      hotCount = database.loadHotList(hotInfoList);
      
      //转换坐标
      for (int i = 0; i < hotCount; i++) {
          hotInfo = hotInfoList.get(i);
      
          hotInfo.x *= rateX;
          hotInfo.y *= rateY;
          hotInfo.width *= rateX;
          hotInfo.height *= rateY;
      
          hotInfos[i] = hotInfo;
          if (!hotInfo.hotTitle.equals("")) {
              switch (database.bookConfig.textMode) {
              case 1:
                  break ;
              case 2:
                  break ;
              case 3:
                  break ;
              }
          }
      }
  	// With no hot areas a hint is shown; otherwise the hint label is hidden.
  	if (hotCount <= 0) {
  		showHint("本页无点读");
      }
  	else {
  		binding.hintLabel.setVisibility(View.INVISIBLE);
      }
	
  	// The gray boxes are drawn only when the showHotAreas setting is on; updateRepeatHighlight
  	// below recolours boxes in a repeat range blue.
  	if (database.userSet.showHotAreas == 1) showHotViews();
  	
  	//(自动播放设置时)继续播放本页热点
  	if (database.getAudioMode() == LocalDatabase.PLAY_AUTO)
  	{
  		// Continuous play carries across pages: with playActive 1, an empty page flips straight
  		// on, and a page with hot areas schedules MSG_PLAY_NEXT after 1000 + 500 × playInterval
  		// ms, e.g. 2000 ms for an interval of 2.
  		if (database.playActive == 1) {
          	//如果没热点就播放下一页
          	if (hotCount <= 0){
          		flipToNextPage(300);
          		// Returns before the labels, explain buttons and button states below are set.
          		return ;
  			}
          	else {
          		updatePlayButton(true) ;
      			startTimer(1000 + 500 * database.userSet.playInterval, false, handler, MSG_PLAY_NEXT);
  			}
  		}
  	}
  	
  	updatePageLabels(database.currentPage);
  	createExplainButtons();

  	// setViewHidden gets true for btnNext when the next-page value is at or below the threshold.
  	// alwaysShowNext moves the threshold from 0 to -100, so values from -99 to 0 no longer pass
  	// the test.
  	int offset = database.alwaysShowNext() ? -100 : 0 ;
  	if (database.getNextPage(database.currentPage) <= offset) {
  		setViewHidden(btnNext, true);
      }
  	else {
  		setViewHidden(btnNext, false);
      }
  	// No play button on cover pages.
  	setViewHidden(btnPlay, database.isCoverPage(database.currentPage));
  	// Runs after showHotViews, so boxes in a repeat range end up blue rather than gray.
  	updateRepeatHighlight();
  	// Keeps the back-home button above the explain buttons just added.
  	if (btnBack != null) btnBack.bringToFront();
  }

  //----------------------------------------------------------------------------------------------
  // 互动说明按钮
  //----------------------------------------------------------------------------------------------
  void createExplainButtons() {
  	// Rebuilds the explain buttons of the current page. It removes the previous ones, reads the
  	// Script section of the page's explain file (e.g. bookCode_explain07.txt in dataDir for page
  	// 7), and for each line starting with Button adds an icon image with a click button over it.
  	// Positions use display size over base size, not pageWidth and pageHeight, and no topOffset is
  	// added.
  	String path ;
      List<String> lines = new ArrayList<String>();
      int count ;
      String line ;
      String[] arr ;
      String text ;

      float rateW = (float)anUtils.displayWidth / database.bookConfig.baseWidth;
      float rateH = (float)anUtils.displayHeight / database.bookConfig.baseHeight;

      Button iconButton ;
      String iconType ;
      String CoordStr ;
      String[] coordArr ;
      int left, top, width, height ;

      // Reset to -1 so that a button from the new page never counts as the open panel.
      explainIndex = -1 ;
      // Removes the previous page's icons and buttons from the layout before the list is cleared.
      for (View v : explainViews) binding.backLayout.removeView(v);
      explainViews.clear();

      path = String.format("%s%s_explain%02d.txt", LocalDatabase.dataDir,
      		database.getBookCode(), database.currentPage);
      anUtils.rawToFile(FileCls.getFileName(path));	// a shipped book's explain file
      count = FileCls.readSection(path, "Script", lines);
      for (int i=0; i<count; i++) {
          line = lines.get(i) ;
          if (StrCls.isEmpty(line)) continue;
          if (StrCls.startsWith(line, "//")) continue;
          // Fields are separated by "|": type, text, icon, "left,top,width,height", then the
          // section name (arr[4]) and the box coordinates (arr[5]) that explainButtonListener
          // reads.
          arr = StrCls.split(line, "|", 100);

          if (StrCls.compare(arr[0], "Button") == 0) {
              text = arr[1] ;
              iconType = arr[2] ;
              CoordStr = arr[3];
              // Coordinates are in base units, e.g. 100,50,60,60 with rateW 1.5 and rateH 2 give
              // left 150, top 100, width 90, height 120.
              coordArr = StrCls.split(CoordStr, ",", 4);
              left = (int)(StrCls.toInt(coordArr[0]) * rateW) ;		//按钮位置
              top = (int)(StrCls.toInt(coordArr[1]) * rateH) ;
              width = (int)(StrCls.toInt(coordArr[2]) * rateW) ;
              height = (int)(StrCls.toInt(coordArr[3]) * rateH) ;
  
              explainViews.add(addCenteredImageView(iconType, left, top, width, height, binding.backLayout)) ;
      
              iconButton = addButton(text, left, top, width, height, R.drawable.transport_icon, binding.backLayout);
              explainViews.add(iconButton) ;
              // The tag is the index in the raw Script lines, blank and comment lines included,
              // because explainButtonListener reads the same line again with lines.get(index).
              iconButton.setTag(i) ;
              iconButton.setOnClickListener(explainButtonListener) ;
          }
      }
      
      //按钮背景层
      setBackLayerHidden(true) ;
  }

  /**
   * Passing true hides the explain panel and false shows it on top; does nothing until
   * explainButtonListener has created the panel.
   */
  void setBackLayerHidden(boolean showOrHide) {
  	if (explainEdit == null) return ;
  	setViewHidden(backImageLeft, showOrHide);
  	setViewHidden(backImageRight, showOrHide);
  	setViewHidden(explainEdit, showOrHide) ;
  	if (!showOrHide) {
        backImageLeft.bringToFront();
        backImageRight.bringToFront();
  		explainEdit.bringToFront() ;
      }
  }

  //----------------------------------------------------------------------------------------------
  // 页码显示
  //----------------------------------------------------------------------------------------------
  void updatePageLabels(int pageNumber) {
  // Cover pages get an empty label; other pages get the page text, e.g. "12" becomes 第12页 or
  // Page12 depending on useChinese.
  String text, pageIndex ;

      if (database.isCoverPage(pageNumber)) {
      text = "" ;
      }
  	else {
  		pageIndex = database.getPageText(pageNumber) ;
          if (anUtils.useChinese) {
  			text = String.format("第%s页", pageIndex) ;
          }
          else {
              text = String.format("Page%s", pageIndex) ;
          }
      }

      pageLabelLeft.setText(text) ;
      pageLabelRight.setText(text) ;
  }

  //----------------------------------------------------------------------------------------------
  // 提示栏
  //----------------------------------------------------------------------------------------------
  void showHint(String hint) {
  	// An empty hint hides the label, but the text is set either way.
  	if (hint.equals("")) {
  		setViewHidden(binding.hintLabel, true) ;
      }
  	else {
  		setViewHidden(binding.hintLabel, false) ;
      }
          binding.hintLabel.setText(hint);
      binding.hintLabel.bringToFront() ;
  }

  //----------------------------------------------------------------------------------------------
  // 改变复读模式
  //----------------------------------------------------------------------------------------------
  void updateRepeatButton(int status) {
  // Any state other than NONE shows the pressed icon. NONE also stops play and hides all hot-area
  // boxes.
  String iconName ;
  
      if (status != STATE_NONE) {
          iconName = "btn_repeat_p.png" ;
      }
      else {
          stopPlay() ;
          hideHotViews();
          iconName = "btn_repeat_n.png" ;
      }
  
      setBackgroundRes(R.id.btnRepeat, iconName) ;
  }

  //----------------------------------------------------------------------------------------------
  // 开始播放
  //----------------------------------------------------------------------------------------------
  void startPlay() {
      //重点句播放时限定在重点句范围内
      if (repeatSet.status == STATE_REPEAT_PLAYING) {
      	// In repeat play the index is kept inside the range: on the start page an index below
      	// startPos is raised to it, and on the end page an index past endPos goes back to
      	// startPos. For a range of indices 2 to 4 on one page, index 6 becomes 2.
      	if (database.currentPage == repeatSet.startPage) {
          	if (hotIndex < repeatSet.startPos) {
                  hotIndex = repeatSet.startPos ;
          }
          }
  	
  		if (database.currentPage == repeatSet.endPage) {
  			if(hotIndex > repeatSet.endPos) {
                  hotIndex = repeatSet.startPos ;
              }
  		}
      }
      
      //跳过空热区
      if ((hotIndex >= hotCount) || (hotIndex < 0)) {
          hotIndex = 0 ;
      }
      if (StrCls.isEmpty(hotInfos[hotIndex].content)) {
          hotIndex = nextPlayableHot() ;
      }

      // Continuous play always begins with the playClip pass.
      autoAdvance = true ;
      playHot(hotIndex, true) ;
      // PLAY_AUTO with playActive 1 makes onPlayFinished and refreshPage keep the chain going
      // across areas and pages.
      database.playActive = 1 ;
      database.setAudioMode(LocalDatabase.PLAY_AUTO) ;
      updatePlayButton(true) ;
  }

  /**
   * Keeps the playing field and the button image together; onPlayFinished ends the PLAY_AUTO chain
   * when playing is false.
   */
  void updatePlayButton(boolean playing) {
      this.playing = playing ;
      if (playing) {
          btnPlay.setBackgroundResource(R.drawable.btn_pauseread) ;
      }
      else {
          btnPlay.setBackgroundResource(R.drawable.btn_playread) ;
      }
  }
  
  //----------------------------------------------------------------------------------------------
  // 停止播放
  //----------------------------------------------------------------------------------------------
  void stopPlay() {
      // playActive 0 makes handlePlayNext drop an already scheduled MSG_PLAY_NEXT and stops
      // refreshPage from restarting play.
      database.playActive = 0 ;
      database.setAudioMode(database.userSet.defaultPlayState) ;
      audioPlayer.stop() ;
      updatePlayButton(false) ;
  }



  /**
   * Width is never scaled, while heights are enlarged: above 200 by 1 %, otherwise 0 % on large
   * screens and 5 % elsewhere, e.g. 150 becomes 157.5.
   */
  float widthScale(float width) {
      return 1.0f;
  }
  float heightScale(float height) {
      if(height > 200) return 1.01f;
      if(anUtils.isLargeScreen()) return 1.0f;
      return 1.05f;
  }

  //----------------------------------------------------------------------------------------------
  // 用红块显示
  //----------------------------------------------------------------------------------------------
  void showHotView(int index) {
      // Places the red marker on hot area index with no animation; the marker is not raised here.
      HOT_INFO hotInfo = hotInfos[index];
      float x = hotInfo.x;
      float y = hotInfo.y;
      float widthRatio = widthScale(hotInfo.width);
      float heightRatio = heightScale(hotInfo.height);
  	setHotBounds(hotView, x, y, hotInfo.width * widthRatio, hotInfo.height * heightRatio);
  	hotView.setVisibility(View.VISIBLE);
  }
  
  //----------------------------------------------------------------------------------------------
  // 用框框显示点读区同步显示文字信息
  //----------------------------------------------------------------------------------------------
  void showHotText(int index) {
      // Parses the text field of hotInfos[hotIndex] as "x,y,width,height|caption" in base units
      // and scales it like the hot areas, e.g. 10,20,100,40 with rates 1.5 and 2 gives
      // 15,40,150,80.
      HOT_INFO hotInfo = hotInfos[index] ;
      float rateX = (float)pageWidth / database.bookConfig.baseWidth;	//按比例转换坐标
      float rateY = (float)pageHeight / database.bookConfig.baseHeight;
      String[] arr ;
      String CoordStr ;
      String[] coordArr ;
      String text ;
      float x,y,width,height ;

      // 获取坐标与坐标提示文字
      arr = StrCls.split(hotInfos[hotIndex].text, "|") ;
      CoordStr = arr[0] ;
      coordArr = StrCls.split(CoordStr, ",") ;
      x = StrCls.toInt(coordArr[0]) ;
      y = StrCls.toInt(coordArr[1]) ;
      width = StrCls.toInt(coordArr[2]) ;
      height = StrCls.toInt(coordArr[3]) ;
      text = arr[1];

      // 设置dpi适配后的坐标，并设置标题显示位置
      x *= rateX;
      y *= rateY;
      width *= rateX;
      height *= rateY;

      // setHotBounds adds topOffset, as for the hot areas.
      setHotBounds(hotTextView, x, y, width, height);
	hotTextView.setText(text);
	hotTextView.setVisibility(View.VISIBLE);
      hotTextView.bringToFront();
  }
  
  //----------------------------------------------------------------------------------------------
  // 播放点读
  // 让红块和点读同步显示
  //----------------------------------------------------------------------------------------------
  void playHot(int index, boolean playAll) {
  // Plays hotInfos[hotIndex]. With playAll the segment comes from playClip, otherwise from
  // tapClip, and a negative key plays with start and stop both 0. Reaching hotCount ends the page
  // and flips on.
  HOT_INFO hotInfo ;
  int startPos, stopPos ;
  float x, y ;
  float widthRatio, heightRatio ;
  String key, path ;
  FLOAT_POINT point ;
  
	// While playDisabled is set, nothing plays and the chain stops, because no completion follows.
	if (GlobalCache.playDisabled) return ;
	// Reaching hotCount means the page is finished, so it flips to the next page after the same
	// checks as a swipe.
	if (hotIndex >= hotCount) {
		flipToNextPage(300);
		return ;
    }

    hotInfo = hotInfos[hotIndex];
    x = hotInfo.x;
    y = hotInfo.y;
    widthRatio = widthScale(hotInfo.width);
    heightRatio = heightScale(hotInfo.height);
    
    // 热区显示
    if (!hotView.isDisplayed()) {
    	// The first area shown is placed directly; later areas in continuous play slide there over
    	// 200 ms. On a tap the marker is left where it was.
    	setHotBounds(hotView, x, y, hotInfo.width * widthRatio, hotInfo.height * heightRatio);

    	hotView.setVisibility(View.VISIBLE);
        hotView.bringToFront();
    }
    else if (playAll) {
    	// animateTo takes the final rectangle, so topOffset is added here by hand, as setHotBounds
    	// would do.
    	hotView.animateTo(200, new CGRect(x, y + topOffset, hotInfo.width * widthRatio, hotInfo.height * heightRatio)) ;
    }
    
    // The caption frame is hidden when the area has no text or when showText is 0 or below.
    if (hotInfo.text.equals("") || (database.userSet.showText <= 0)) {
    	hotTextView.setHidden(true) ;
    }
    else {
    	showHotText(hotIndex);		//用框框显示点读区同步显示文字信息
    }
    
    if (playAll) {
    	//连续播放
        if (hotInfo.playClip >= 0) {
        	// A clip index is looked up in the area's content; the point holds start and end in
        	// seconds.
        	point = database.getFloatPoint(hotInfo.content, hotInfo.playClip);
            if (point == null){
            	// With no point the clip is treated as finished, so the chain goes on without
            	// playing.
            	onPlayFinished();
    			return;
    		}
        	
        	// Seconds to milliseconds, e.g. a point of 1.25 and 3.5 plays from 1250 to 3500 ms.
        	startPos = (int)(point.x * 1000) ;
        	stopPos = (int)(point.y * 1000) ;
        }
        else {
        	startPos = 0 ;
        	stopPos = 0 ;
        }
    }
    else {
    	//点读或非自动播放时,仅播放点读项目
        if (hotInfo.tapClip >= 0) {
        	point = database.getFloatPoint(hotInfo.content, hotInfo.tapClip);
            if (point == null){
            	onPlayFinished();
    			return;
    		}
        	
        	startPos = (int)(point.x * 1000) ;
        	stopPos = (int)(point.y * 1000) ;
        }
        else {
        	startPos = 0 ;
        	stopPos = 0 ;
        }
    }
    
    // The running clip is stopped before either branch starts the new range.
    audioPlayer.stop();
    
    // The loaded file is reused only when the content matches, a player exists and canResume is
    // false; otherwise the file is reloaded with seekPosition and stopPosition set first.
    if (currentAudioName.equals(hotInfo.content)
    		&& audioPlayer.hasPlayer()
  		&& !database.canResume()) {
    	audioPlayer.playRange(startPos, stopPos) ;
    }
    else {
    	audioPlayer.seekPosition = startPos;
    	audioPlayer.stopPosition = stopPos;
    	
    	// The audio key is bookCode_content, resolved to a path by getAudioPath and opened in
    	// anUtils.baseDir.
    	key = String.format("%s_%s", database.getBookCode(), hotInfo.content);
    	path = database.getAudioPath(key);
    	audioPlayer.playFileInDir(anUtils.baseDir, path);
    	currentAudioName = hotInfo.content ;
    }
  }

  //----------------------------------------------------------------------------------------------
  // 延时播放每个点读区
  //----------------------------------------------------------------------------------------------
  void handlePlayNext() {
      logDebug("onStartPlay");
      // A message scheduled before stopPlay finds playActive 0 and is dropped.
      if (database.playActive == 0) return ;
      
  	// Skips an area with empty content before playing.
  	if (hotInfos[hotIndex].content.equals("")) {
  		hotIndex = nextPlayableHot();
      }
      
  	// autoAdvance chooses playClip (true) or tapClip (false) for this pass.
  	playHot(hotIndex,autoAdvance);
  }

  //----------------------------------------------------------------------------------------------
  // 播放结束(音频)
  //----------------------------------------------------------------------------------------------
  void onPlayFinished() {
      // Runs on each audio completion and when playHot finds no clip point. A finished repeat
      // range is handled first; otherwise the next step depends on the audio mode.
      int state = database.getAudioMode() ;
      
  	//如果当前播放的是重点句,结束时
  	if ((state == LocalDatabase.PLAY_AUTO) && (repeatSet.status == STATE_REPEAT_PLAYING))
  	{
  		// Repeat playback loops only after the last hot area of the range has finished, that is
  		// index endPos on page endPage.
  		if ((database.currentPage == repeatSet.endPage) && (hotIndex == repeatSet.endPos))
  		{
  			// In playMode 1 a hot area with a point-read part (tapClip >= 0) is played twice, and
  			// the loop waits for the pass with autoAdvance false. In playMode 0, or when there is
  			// no such part, the pass with autoAdvance true ends the range.
  			if (((playMode == 1) && (!autoAdvance)) ||
  					(((playMode == 0) || (hotInfos[hotIndex].tapClip < 0)) && autoAdvance)){
  				//继续播放重点句
  				if (repeatMode == 0) {
  		  			// repeatMode 0 replays the same range. On another page, gotoPage resets
  		  			// hotIndex, so it is set to startPos again after the call.
  		  			if (database.currentPage != repeatSet.startPage) {
  		  				gotoPage(repeatSet.startPage);
  		  				autoAdvance = true;
  		  				hotIndex = repeatSet.startPos;
  				}
  		  			else {
  		  				gotoRepeatStart() ;
  				}
  		  		}
  		  		else {
  		  			REPEAT_MARK mark ;
  		  			// Other repeat modes advance to the next saved mark.
  		  			markIndex++ ;
  		  			mark = database.getRepeatMark(markIndex);
  		  			if (mark == null) {
  			  			// At the end of the list, mode 2 stops, and other modes wrap around to
  			  			// mark 0.
  			  			if (repeatMode == 2) return ; 
                          //从第一个重点句重新开始
                          markIndex = 0;
  			  			mark = database.getRepeatMark(0) ;
                      }
                      // 没有重点句
                      if (mark == null) {
  			  			return ;
                      }
                      
                      // The next mark replaces the range in place; status stays REPEAT_PLAYING.
                      repeatSet.startPage = mark.startPage;
  			  		repeatSet.startPos = mark.startPos;
  			  		repeatSet.endPage = mark.endPage;
  			  		repeatSet.endPos = mark.endPos;
  			  		if (database.currentPage != repeatSet.startPage) {
  			  			gotoPage(repeatSet.startPage) ;
  						autoAdvance = true ;
                          hotIndex = repeatSet.startPos;
  				}
  			  		else {
  						gotoRepeatStart() ;
                      }
  	  			}
                  // The repeat branch returns so that the normal advance below does not run.
                  return;
              }
  			
  		}
      }
      
      // 有点读源时切换整句/点读播放
  	if ((playMode == 1) && (hotInfos[hotIndex].tapClip >= 0)) {
  		// playMode 1 flips autoAdvance each time a hot area with tapClip >= 0 finishes.
  		// nextPlayableHot then keeps the same index, so that area plays again with the other key:
  		// playClip when autoAdvance is true, tapClip when it is false (see playHot).
  		autoAdvance = !autoAdvance;
  	}
  	
  	// PLAY_SINGLE only schedules the pending tapClip replay of playMode 1 (autoAdvance now false);
  	// after that pass finishes nothing more is scheduled. The delay is 300 + 500 × playInterval
  	// ms, e.g. 800 ms for an interval of 1.
  	if (state == LocalDatabase.PLAY_SINGLE) {
  		if (!autoAdvance) {
  			database.playActive = 1;
  			startTimer(300 + 500 * database.userSet.playInterval, false, handler, MSG_PLAY_NEXT);
  			logDebug("timerStartPlay create 2");
  		}
      }
  	else if (state == LocalDatabase.PLAY_PAGE) {
  		// PLAY_PAGE plays to the end of the page and then only resets the button; it does not
  		// flip.
  		hotIndex = nextPlayableHot();
  		if (hotIndex >= hotCount) {
  			updatePlayButton(false) ;
      	}
  		else {
  			database.playActive = 1;
  			startTimer(300 + 500 * database.userSet.playInterval, false, handler, MSG_PLAY_NEXT);
  			logDebug("timerStartPlay create 3");
      	}
      }
  	else if (state == LocalDatabase.PLAY_AUTO) {
  	// A chain in PLAY_AUTO ends here once the play button has been turned off.
  	if (!playing) return;
  	
  		hotIndex = nextPlayableHot();
  	if (hotIndex >= hotCount) {
  			// On the last page, where btnNext is hidden, play stops instead of flipping.
  			if (btnNext.getVisibility() != View.VISIBLE) {
          		stopPlay() ;
          		return ;
              }
  		flipToNextPage(300);
  	}
  	else {
  		database.playActive = 1;
  		startTimer(300 + 500 * database.userSet.playInterval, false, handler, MSG_PLAY_NEXT);
          logDebug("timerStartPlay create 4");
      }
  }

  }
  
  /**
   * Runs on the PollTask thread and not on the UI thread. Exceptions are printed so the poll loop
   * keeps running.
   */
  void tickAudio() {
      try {
      	audioPlayer.checkStopPosition();
          if (database.needsSave()){
      		database.saveProgress();
          }
      } catch (Exception e) {
          e.printStackTrace();
      }
  }

  //----------------------------------------------------------------------------------------------
  // 翻到上一页
  //
  // 送出 事件-> onTouchMove / onClick 
  //----------------------------------------------------------------------------------------------
  void flipToPrevPage(int pageEdge) {

      // Backward flip: on the first page canGoPrev is false, so it stops play and closes the
      // activity, leaving transitioning set. Otherwise it starts the page view's flip, clears
      // playActive so that refreshPage does not restart play, and hides all markers.
      if (transitioning) return ;
      
      transitioning = true ;
      if (database.canGoPrev()) {
      	pageView.startFlipNext(database.currentPage);
  		flipForward = false ;
  		slideOffset = pageEdge;
  		database.playActive = 0 ;
  		hotView.setHidden(true) ;
        hotTextView.setHidden(true) ;
  		hideHotViews() ;
      }
  	else {
          //第一页时直接退出
  		playing = false ;
  		// The first page is the exit point for a backward swipe or for the prev button.
  		stopPlay() ;
  		this.finish() ;
      }
  }

  //----------------------------------------------------------------------------------------------
  // 翻到下一页
  //
  // 送出 事件-> onClick / onTouchMove 
  //----------------------------------------------------------------------------------------------
  void flipToNextPage(int threshold) {
  
      // A second flip request during an animation is ignored until refreshPage clears
      // transitioning.
      if (transitioning) return ;

      transitioning = true ;

      //如果下页要收费
  	if (checkPaid(database.currentPage + 1)){
      	// A page that needs payment shows the purchase dialog; transitioning is cleared so that
      	// later flips are not blocked.
      	transitioning = false;
          return;
      }
  	if (!database.canGoNext()) {
  		transitioning = false ;
  		return ;
  	}
  
      // Markers of the old page are hidden before the flip starts.
      hotView.setHidden(true) ;
      hotTextView.setHidden(true) ;
  	hideHotViews() ;
  	
  	// When paused, it redraws and refreshes directly instead of animating, so refreshPage runs
  	// without waiting for flipEndListener.
  	if (!paused) {
  		pageView.startFlipPrevious(database.currentPage);
  		flipForward = true ;
  		slideOffset = pageWidth - 20;
      }
  	else {
  		refreshPageView(database.currentPage);
              refreshPage();
      }
  }
  
  //----------------------------------------------------------------------------------------------
  // 直接跳到某一页
  //----------------------------------------------------------------------------------------------
  void gotoPage(int pageNumber) {

	// A page that needs payment leaves the current page unchanged.
	if (checkPaid(pageNumber)) {
		transitioning = false ;
	    return ;
	}

	// The page index is saved before changePage; when changePage returns false, nothing is
	// redrawn.
	database.saveCurrentPageIndex(pageNumber);
  	if (!database.changePage(pageNumber)) return ;
      
  refreshPageView(database.currentPage);

      hotView.setHidden(true) ;
  	hideHotViews() ;
      // refreshPage resets hotIndex to 0, so callers that need a given index set it after this
      // call.
      refreshPage() ;
  }
  
	//该页需要付费时提示购买
	boolean checkPaid(int pageNumber) {
		// A negative freePageLimit makes every page free. Otherwise pages below the limit are free
		// and the rest need a paid user, e.g. with a limit of 10, page 9 is free and page 10 is
		// not. Confirming the dialog runs backListener, which stops play and closes the activity.
		if (database.freePageLimit < 0)
			return false;
		if (pageNumber < database.freePageLimit)
			return false;

		if (database.isPaidUser())
			return false;

		stopPlay();
		showConfirmDialog("提示", "后面的课程需要付费，您确定现在去购买吗？",
          backListener, null);
		return true;
	}

  //----------------------------------------------------------------------------------------------
  // 刷新页面显示
  //----------------------------------------------------------------------------------------------
  void refreshPageView(int pageNumber) {
      // Redraws the page view for pageNumber and updates the labels; hot areas are reloaded only
      // by refreshPage.
      pageView.setCurrentPage(pageNumber) ;
      pageView.invalidate() ;
      updatePageLabels(pageNumber);
  }

  
  //----------------------------------------------------------------------------------------------
  // 事件处理
  //----------------------------------------------------------------------------------------------
  //复读
  void gotoRepeatStart() {
      // gotoPage comes first because its refreshPage would overwrite the hotIndex set afterwards.
      if (database.currentPage!=repeatSet.startPage) {
          gotoPage(repeatSet.startPage) ;
      }
      hotIndex = repeatSet.startPos ;
      startPlay() ;
  }
  
  //设置
  View.OnClickListener settingSwitchListener = new View.OnClickListener() {
      // Saves the switch's selected index under its key, reloads the user settings and applies
      // speed, play mode and hot-area display at once, as onResume does.
      @Override
      public void onClick(View v) {
      int index ;
      FSSwitch fs ;
      
    	 try {
              // The tag is the switch's position in settingSwitches, set in loadSettings.
              index = StrCls.toInt(v.getTag().toString());
    			 fs = settingSwitches.get(index);
          database.settings.writeInt("UserSet", fs.key, fs.getSelectedIndex());
          database.settings.save();
          
          database.loadUserSettings();
          if (database.userSet.speedLevel == 0) {
          	audioPlayer.playbackRate = 0.5f ;
          }
          else if (database.userSet.speedLevel == 1) {
          	audioPlayer.playbackRate = 0.75f ;
          }
          else if (database.userSet.speedLevel == 2) {
          	audioPlayer.playbackRate = 1.0f ;
          }
          else {
          	audioPlayer.playbackRate = 1.5f ;
              }
          playMode = database.userSet.playMode ;
          
          // 热区显示
          if (database.userSet.showHotAreas == 1) {
          	showHotViews();
          }
          else {
          	hideHotViews();
          }
          
      	  } catch (Exception e) {
          e.printStackTrace();
      	  }
      }
  };

    //目录
    View.OnClickListener categoryButtonListener = new View.OnClickListener() {
        // Only one of the two lists is shown at a time: the mark list is hidden first, and the
        // category list is built on first use (it is made visible there) or simply shown again.
        @Override
        public void onClick(View v) {
            try {
                if ((markAdapter != null) && isViewVisible(binding.markList)) {
                    setViewHidden(binding.markList, true) ;
                }
                if (categoryAdapter == null) {
                    initCategoryList() ;
                }
                else {
                    setViewVisible(binding.categoryList, true) ;
                }
            }
            catch (Exception e) {

            }
        }
    };

    View.OnClickListener categoryItemListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // The row tag holds the page number given to addItem; choosing the current page
                // only closes the list.
                int index = StrCls.toInt(v.getTag().toString());
                setViewHidden(binding.categoryList, true) ;
                
                if (database.currentPage == index) return;
                
                gotoPage(index) ;
            }
            catch (Exception e) {

            }
        }
    };

    //重点句
    View.OnClickListener markButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Mirrors categoryButtonListener: hides the category list, then builds or shows
                // the mark list.
                if ((categoryAdapter != null) && isViewVisible(binding.categoryList)) {
                    setViewHidden(binding.categoryList, true) ;
                }
                if (markAdapter == null) {
                    initMarkList() ;
                }
                else {
                    setViewVisible(binding.markList, true) ;
                }
            }
            catch (Exception e) {

            }
        }
    };

    View.OnClickListener markItemListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // The row tag is the mark index, as getRepeatMark takes it.
                int index = StrCls.toInt(v.getTag().toString());
                onMarkSelected(index) ;
            }
            catch (Exception e) {

            }
        }
    };

    //全屏
    View.OnClickListener fullScreenListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Toggles between 0 and 1 and saves the value under autoHideBtn.
                database.userSet.autoHideButtons = 1 - database.userSet.autoHideButtons ;
                database.settings.writeInt("UserSet", "autoHideBtn", database.userSet.autoHideButtons);
                database.settings.save();
                
                updateFullScreenIcon() ;
                // Schedules the bar hiding; refreshPage then redraws the page state.
                onStyleChanged() ;
                refreshPage() ;
                binding.bottomLayout.bringToFront() ;
            }
            catch (Exception e) {

            }
        }
    };

    //空按钮
    View.OnClickListener emptyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };
    
    //底部栏隐藏
    View.OnClickListener bottomHideListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Hides the bottom bar only while autoHideButtons is 1.
                if (database.userSet.autoHideButtons == 0) return ;
                setBottomBarHidden(true) ;
            }
            catch (Exception e) {

            }
        }
    };

    //互动按钮
    View.OnClickListener explainButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // The tag is the Script line index set in createExplainButtons.
                int index = StrCls.toInt(v.getTag().toString());
                
            	// The two background images and the read-only edit box are created once at a
            	// placeholder size and reused for every explain panel.
            	if (explainEdit == null) {
            		backImageLeft = addImageView("rect_back.png", 100, 100, 100, 100, binding.backLayout);
            		backImageRight = addImageView("rect_back.png", 100, 100, 100, 100, binding.backLayout);

                    explainEdit = addEditText("", 100, 100, 80, 80, binding.backLayout) ;
                    explainEdit.setTextSize(14) ;
                    explainEdit.setFocusable(false) ;
                }

            	// Tapping the same button again while its panel is open closes it.
            	if ((explainIndex == index) && isViewVisible(explainEdit)) {
                    setBackLayerHidden(true) ;
                    return ;
                }
                explainIndex = index ;

                List<String> lines = new ArrayList<>();
                int count ;
                String line ;
                String boxCoords ;
                String[] arr ;
                String text ;

                String subPath = String.format("%s_explain%02d.txt",
                        database.getBookCode(), database.currentPage) ;
                String path = LocalDatabase.dataDir + subPath ;
                // The same explain file is read again to reach the tapped button's line.
                count = FileCls.readSection(path, "Script", lines);
                
                //取得说明文件名称
                line = lines.get(index);
                // arr[4] names the file section holding the explain text and arr[5] holds the box
                // coordinates.
                arr = StrCls.split(line, "|", 100);
                
                //取得说明内容
                subPath = arr[4] ;
                lines.clear();
                count = FileCls.readSection(path, subPath, lines) ;
                // The section lines are joined with CRLF into the panel text.
                text = StrCls.join(lines, "\r\n", count) ;

                //说明文字的坐标按实际界面大小转换
                float rateW = (float)anUtils.displayWidth / database.bookConfig.baseWidth;
                float rateH = (float) anUtils.displayHeight / database.bookConfig.baseHeight;

                // The box is scaled from base units like the buttons, and the edit box is 20 px
                // smaller in both directions than the background.
                boxCoords = arr[5] ;
                arr = StrCls.split(boxCoords, ",", 4) ;
                int left = (int)(StrCls.toInt(arr[0]) * rateW) ;
                int top = (int)(StrCls.toInt(arr[1]) * rateH) ;
                int width = (int)(StrCls.toInt(arr[2]) * rateW) ;
                int height = (int)(StrCls.toInt(arr[3]) * rateH) ;

                setLayout(backImageLeft, left, top, width, height, binding.backLayout, true) ;
                setLayout(backImageRight, left, top, width, height, binding.backLayout, true) ;
                setLayout(explainEdit, left, top, width - 20, height - 20, binding.backLayout, true) ;
                explainEdit.setText(text) ;
                setBackLayerHidden(false) ;
            }
            catch (Exception e) {

            }
        }
    };

    //返回
    View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Used for the back button and for confirming the purchase dialog in checkPaid.
            playing = false ;
    		stopPlay() ;
            finish() ;
        }
    };

    //复读
    View.OnClickListener repeatListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // NONE starts selection with a hint to pick a start sentence; any other state
                // cancels it, and updateRepeatButton then stops play and hides the boxes.
                if (repeatSet.status == STATE_NONE) {
                    repeatSet.status = STATE_WAIT_START ;
                    showHint("请选择起始句") ;
                }
                else {
                    repeatSet.status = STATE_NONE ;
                    showHint("") ;
                }
                updateRepeatButton(repeatSet.status) ;
                setBackLayerHidden(true) ;
            }
            catch (Exception e) {

            }
        }
    };

    //设置
    View.OnClickListener setListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Play stops whenever the settings panel is toggled, shown or hidden.
                stopPlay();

                boolean isActive = isViewVisible(binding.setLayout);
                setViewVisible(binding.setLayout, !isActive);
                binding.setLayout.bringToFront();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    //播放
    View.OnClickListener playListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Toggles playback from the current hotIndex.
                if (!playing) {
                    startPlay() ;
                }
                else {
                    stopPlay() ;
                }
                setBackLayerHidden(true) ;
            }
            catch (Exception e) {

            }
        }
    };

    //翻页结束后刷新页面
    View.OnClickListener flipEndListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Finishes a page flip: refreshPage loads the new page's hot areas and clears
                // transitioning.
                refreshPage() ;
            }
            catch (Exception e) {

            }
        }
    };
    
    //上一页
    View.OnClickListener prevListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        try {
            // Leaving the page by button or swipe stops play and cancels a running repeat.
            database.playActive = 0 ;
            stopPlay() ;
            setBackLayerHidden(true) ;
            // Passes 40 as pageEdge for the flip.
            flipToPrevPage(40) ;
            
            if (repeatSet.status == STATE_REPEAT_PLAYING) {
                repeatSet.status = STATE_NONE ;
                updateRepeatButton(repeatSet.status) ;
            }
        }
        catch (Exception e) {

        }
    }
    };
    
    //下一页
    View.OnClickListener nextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        try {
            // Ignored while the next button is hidden, e.g. on the last page.
            if (btnNext.getVisibility() != View.VISIBLE) return ;
    
            database.playActive = 0 ;
            stopPlay() ;
            setBackLayerHidden(true) ;
            flipToNextPage(280) ;
    
            if (repeatSet.status == STATE_REPEAT_PLAYING) {
                repeatSet.status = STATE_NONE ;
                updateRepeatButton(repeatSet.status) ;
            }
        }
        catch (Exception e) {

        }
    }
    };

    //Touch事件
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true keeps the MOVE and UP events of the gesture coming to this listener.
            int currentX = (int)event.getX();
            int currentY = (int)event.getY();
            
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                onTouchDown(currentX, currentY) ;
            }
            else if (event.getAction() == MotionEvent.ACTION_UP)
            {
                onTouchUp(currentX, currentY);
            }
            else if (event.getAction() == MotionEvent.ACTION_MOVE)
            {
                onTouchMove(currentX, currentY);
            }
            
            return true;
        }
    };

    //复读确认
    View.OnClickListener markConfirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Saves the selected range as a mark and adds a row only when the mark list has
                // been built; the row tag is markId - 1, which markItemListener passes to
                // onMarkSelected. It then plays the range.
                REPEAT_MARK mark = database.addRepeatMark(repeatSet.startPage,
                        repeatSet.startPos, repeatSet.endPage, repeatSet.endPos);
                String text;
                // A one-page mark shows one page number, e.g. 3:第5页, and a longer one shows both,
                // e.g. 3:第5页-第6页.
                if (mark.startPage == mark.endPage) {
                    text = String.format("%s:第%d页", mark.markId, mark.startPage);
                }
                else {
                    text = String.format("%s:第%d页-第%d页", mark.markId, mark.startPage, mark.endPage);
                }
                
                if (markAdapter != null) {
                    markAdapter.addItem(text, StrCls.toInt(mark.markId) - 1) ;
                    markAdapter.notifyDataSetChanged() ;
                }
                
                gotoRepeatStart();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    //复读取消
    View.OnClickListener markCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Cancelling still plays the selected range; it is only not saved as a mark.
                gotoRepeatStart();
            }
            catch (Exception e) {

            }
        }
    };

    //消息处理
	public Handler handler = new Handler() {
	  // Main dispatch of timed and audio events; the no-argument Handler is created with the
	  // activity, so messages run on that thread, and exceptions are printed so one failing step
	  // does not end the app.
	  @Override
	  public void handleMessage(Message msg) {
	      try {
	          if (msg.what == MSG_TAP_PLAY) {
	              onLongPress();
	          }
	          else if (msg.what == MSG_PLAY_NEXT) {
	              handlePlayNext();
	          }
	  		else if (msg.what == anAudio.completeMessage) {
	              onPlayFinished();
	          }
	          else if (msg.what == MSG_HIDE_TOP) {
	  			// Hiding the top bar is skipped while autoHideButtons is 0.
	  			if (database.userSet.autoHideButtons == 0) return ;
	              setTopBarHidden(true);
	          }
	      } catch (Exception e) {
	          e.printStackTrace();
	      }
	  }
	};

  /**
   * Background loop that calls tickAudio about every 20 ms until stop is called.
   */
  class PollTask implements Runnable {
      /**
       * volatile, so the flag set by stop on the UI thread is seen by the poll thread.
       */
      private volatile boolean stopped = false ;

      public PollTask() {

      }

      @Override
      public void run() {
          try {
              while (!stopped) {
                  //每20毫秒检查一次播放位置
                  sleepMillis(20) ;
                  // Checked again after the sleep so that no tick runs after stop.
                  if (stopped) break ;
                  tickAudio();
              }
          } catch (Exception e) {
              e.printStackTrace();
          }
      }

      public void stop() {
          stopped = true ;
      }

      /**
       * An interrupted sleep is printed and the loop continues.
       */
      private void sleepMillis(int millis){
          try {
              Thread.sleep(millis);
          } catch (InterruptedException e) {
              e.printStackTrace();
          }
      }
  }

  //----------------------------------------------------------------------------------------------
  // 长按点读
  //----------------------------------------------------------------------------------------------
  void onLongPress() {
  CGPoint pt ;
  int index ;
  
  	// Runs 1000 ms after a touch down on an audio hot area. touchStartTime is 0 once the finger
  	// has been lifted, and then the long press is ignored.
  	if (touchStartTime == 0) return ;
      
      pt = makePoint(downX, downY) ;
          index = findHotAt(pt.x, pt.y) ;
      if (index < 0) return ;
      
      // Only areas whose content names an .mp3 file are played; the others are page links.
      if (hotInfos[index].content.indexOf(".mp3") < 0) return ;
      hotIndex = index ;
      startPlay() ;
  }

  public CGPoint makePoint(float x, float y)
  {
	  return new CGPoint(x, y) ;
  }
  
  //----------------------------------------------------------------------------------------------
  // 点读/复读等
  //----------------------------------------------------------------------------------------------
  public boolean onTouchDown(int x, int y)
  {
  CGPoint pt ;
  int index ;
  
      // The down position is kept for the tap test in onTouchUp and as the base of the swipe tests
      // in onTouchMove.
      lastMoveX = x ;
      downX = x ;
      downY = y ;

      touchStartTime = StrCls.currentMillis() ;
      pt = makePoint(x, y) ;
  
  	if (Math.abs(x - downX) > 20) return false;
  
  	// Returns true when a hot area is hit. A page-link area shows the red marker at once; an audio
  	// area starts the 1000 ms long-press timer, but only when no repeat selection is active.
  	index = findHotAt(pt.x, pt.y) ;
      if (index >= 0) {
          //选框点读
          if (hotInfos[index].content.indexOf(".mp3") < 0) {
              //非点读热区
              showHotView(index);
          }
          else {
  			//启动长按事件
  			if (repeatSet.status == STATE_NONE)
  			{
  				startTimer(1000, false, handler, MSG_TAP_PLAY);
              }
          }
          
          return true ;
      }
      
      // A touch outside every hot area closes the explain panel.
      setBackLayerHidden(true) ;
      return false ;
  }

  //滑动切换页面
  public boolean onTouchMove(int x, int y)
  {
  	// A drag more than 50 px right of the down point flips back; left drags are measured from
  	// lastMoveX, so every further 50 px can flip forward once. Example: down at 500 and a move to
  	// 440 gives -60 and flips forward.
  	if (x - downX > 50) 
  	{
  		lastMoveX = x;

  		database.playActive = 0 ;
  		stopPlay() ;
  		flipToPrevPage(40) ;
  
  		if (repeatSet.status == STATE_REPEAT_PLAYING) 
  		{
  			repeatSet.status = STATE_NONE ;
  			updateRepeatButton(repeatSet.status) ;
  		}
  	}
      else if (x - lastMoveX < -50) {
          lastMoveX = x ;
      
  		// When btnNext is hidden and btnPrev is visible, a left swipe does nothing.
  		if ((btnNext.getVisibility() != View.VISIBLE) && (btnPrev.getVisibility() == View.VISIBLE)) {
              return true;
          }

          database.playActive = 0 ;
          stopPlay() ;
          flipToNextPage(280) ;
      
          if (repeatSet.status == STATE_REPEAT_PLAYING) {
              repeatSet.status = STATE_NONE ;
              updateRepeatButton(repeatSet.status) ;
          }
      }
      
      return true ;
  }

  //点读/复读
  public boolean onTouchUp(int x, int y)
  {
  CGPoint pt ;
  int index ;
  long curtime;

      // A finger that moved more than 20 px sideways is not treated as a tap.
      if (Math.abs(x - downX) > 20) return false;

      pt = makePoint(x, y);

  	// Any tap closes the settings panel.
  	if (isViewVisible(binding.setLayout)) {
  		setViewVisible(binding.setLayout, false);
      }
      
      index = findHotAt(pt.x, pt.y) ;
      if (index >= 0) {

          // Content without .mp3 is read as a page number, so tapping such an area jumps to that
          // page.
          if (hotInfos[index].content.indexOf(".mp3") < 0) {
              //选框点读
              showHotView(index);
          	int pageNum = StrCls.toInt(hotInfos[index].content);
  			gotoPage(pageNum);
              return true;
          }
          
          hotIndex = index ;
          // During repeat selection the tapped area becomes the start or the end of the range
          // instead of being played.
          if (repeatSet.status == STATE_WAIT_START) {
              repeatSet.status = STATE_WAIT_END ;
              repeatSet.startPage = database.currentPage ;
              repeatSet.startPos = index ;
      
              showHotView(index) ;
              showHint("请选择结束句") ;
              return true ;
          }
          
  		if (repeatSet.status == STATE_WAIT_END) {
  			// A range picked by hand always loops itself (repeatMode 0).
  			repeatMode = 0 ;
              repeatSet.status = STATE_REPEAT_PLAYING ;
              
              repeatSet.endPage = database.currentPage ;
              repeatSet.endPos = index ;

              updateRepeatHighlight() ;
              showHint("") ;
  			showConfirmDialog("提示","是否确定要把这段复读语句标记为重点句？", markConfirmListener, markCancelListener);
              return true ;
          }
  
      	curtime = StrCls.currentMillis();
  	// Taps of up to 1000 ms play the area's playClip. Longer presses do not play here, because
  	// onLongPress already handled them: down at 0 and up at 600 plays, up at 1500 does not.
  	if ((touchStartTime == 0) || (curtime - touchStartTime <= 1000)) {
  			// The play button shows playing only in PLAY_PAGE; the mode is read before it is reset
  			// below.
  			if (database.getAudioMode() == LocalDatabase.PLAY_PAGE) {
      			updatePlayButton(true);
              }
  			else {
              	updatePlayButton(false);
              }

  		database.setAudioMode(database.userSet.defaultPlayState) ;
      	autoAdvance = true ;

  			playHot(index, true);
  			database.playActive = 1;
  	}
      	tapCount = 0;
  	touchStartTime = 0;
      	return true;
      }

  	// A tap outside the hot areas first closes an open list; only when no list is open does it
  	// count toward the bars or the triple tap.
  	if (isViewVisible(binding.markList) || isViewVisible(binding.categoryList)) {
  		setViewHidden(binding.markList, true);
  		setViewHidden(binding.categoryList, true);
      }
  	else {
          // 点击屏幕上部/下部时显示按钮栏
  		if ((pt.y < 200) && (!hasBackHome)) {
              // Taps within 200 px of the top or bottom show the bars, unless hasBackHome is set.
              // Three taps in the middle band show all hot areas; tapCount resets on page
              // refresh and after a hot-area tap.
              tryShowTopBar(true) ;
          }
  		else if ((pt.y > anUtils.screenHeight - 200) && (!hasBackHome)) {
              tryShowBottomBar(true) ;
          }
  		else if ((pt.y > 100) && (pt.y < anUtils.screenHeight - 100)) {
  			// The middle band excludes 100 px at the top and bottom of the screen.
  			tapCount++;
  			if (tapCount >= 3) {
                  showHotViews() ;
              }
          }
      }
  	
  	// Cleared so that a pending long-press message does nothing.
  	touchStartTime = 0;
      return false ;
  }

  

  //----------------------------------------------------------------------------------------------
  // 目录
  //----------------------------------------------------------------------------------------------
	private void initCategoryList() {
	    // Builds the category list on its first use and shows it at once.
	    categoryAdapter = new SimpleAdapter(this, categoryItemListener);
	    binding.categoryList.setAdapter(categoryAdapter);
	    binding.categoryList.setLayoutManager(new LinearLayoutManager(this));
	    binding.categoryList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
    
	    fillCategoryList();
    
	    binding.categoryList.setVisibility(View.VISIBLE);
	    binding.categoryList.bringToFront() ;
	}

    /**
     * Adds one row per lesson and one per part, each with its page text in brackets and its page
     * number as the tag, e.g. a lesson starting on page 3 gets "[3]" from getPageText. trim
     * removes the space left by an empty id.
     */
    public void fillCategoryList() {
        LESSON_INFO lesson;
        int itemCount ;
        List<LESSON_INFO> lessonList = new ArrayList<LESSON_INFO>() ;

        itemCount = database.loadLessons(lessonList, false);
        for (int i=0; i<itemCount; i++) {
            lesson = lessonList.get(i) ;
            categoryAdapter.addItem((lesson.lessonId + " " + lesson.lessonName).trim(),
                    "[" + database.getPageText(lesson.lessonOrder) + "]", lesson.lessonOrder) ;
            
            for (int j=0; j<lesson.partList.size(); j++) {
                categoryAdapter.addItem((lesson.partList.get(j).partId + " " + lesson.partList.get(j).partName).trim(),
                        "[" + database.getPageText(lesson.partList.get(j).startPage) + "]",
                        lesson.partList.get(j).startPage) ;
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // 重点句列表
    //----------------------------------------------------------------------------------------------
    private void initMarkList() {
        // Builds the mark list on its first use and shows it at once.
        markAdapter = new SimpleAdapter(this, markItemListener);
        binding.markList.setAdapter(markAdapter);
        binding.markList.setLayoutManager(new LinearLayoutManager(this));
        binding.markList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        fillMarkList();

        binding.markList.setVisibility(View.VISIBLE);
        binding.markList.bringToFront() ;
    }

    /**
     * Mark rows have no page column and store their mark's index, as getRepeatMark takes it.
     */
    public void fillMarkList() {
        List<String> markList = new ArrayList<>() ;
        int markCount ;

        markList.clear() ;
        // Each mark row's tag is its position in the loaded list.
        markCount = database.loadMarkList(markList) ;
        for (int i=0; i<markCount; i++) {
            markAdapter.addItem(markList.get(i), i) ;
        }
    }

    //----------------------------------------------------------------------------------------------
    // Recycler窗口
    //----------------------------------------------------------------------------------------------
    class SimpleAdapter extends RecyclerView.Adapter<SimpleViewHolder> {

        /**
         * Each item is stored as one "title|page|tag" string and split again when bound.
         */
        private LayoutInflater inflater;
        private List<String> items = new ArrayList<>();
        private View.OnClickListener clickListener;

        public SimpleAdapter(Context context, View.OnClickListener clickListener) {
            inflater = LayoutInflater.from(context);
            this.clickListener = clickListener;
        }

        @Override
        public SimpleViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = inflater.inflate(R.layout.simple_item, viewGroup, false);
            return new SimpleViewHolder(view);
        }

        @Override
        public void onBindViewHolder(SimpleViewHolder viewHolder, int i) {
            // Splits into at most three parts, e.g. "Lesson 1|[3]|5" gives title "Lesson 1", page
            // "[3]" and tag "5"; the listeners read the tag back with StrCls.toInt.
            String[] arr = StrCls.split(items.get(i), "|", 3) ;
            
            viewHolder.textTitle.setText(arr[0]);
            viewHolder.textTitle.setTag(arr[2]);
            viewHolder.textPage.setText(arr[1]);
            // The tag is set on the whole row, which is the view the click listener receives.
            viewHolder.itemView.setTag(arr[2]);
            if (clickListener != null) {
                // Clicks are passed on with the row view, so the outer listener reads the tag set
                // above.
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            clickListener.onClick(v);
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * The page column is filled here; the two-argument form below leaves it empty.
         */
        public void addItem(String title, String page, int pageIndex) {
            items.add(String.format("%s|%s|%d", title, page, pageIndex)) ;
        }

        public void addItem(String title, int pageIndex) {
            items.add(String.format("%s||%d", title, pageIndex)) ;
        }
    }

    /**
     * Holds the title and page text views of one simple_item row.
     */
    class SimpleViewHolder extends RecyclerView.ViewHolder {
        TextView textTitle, textPage ;

        public SimpleViewHolder(View view) {
            super(view);
            textTitle = view.findViewById(R.id.textTitle) ;
            textPage = view.findViewById(R.id.textPage) ;
        }
    }

    //----------------------------------------------------------------------------------------------
    // 平移动画
    //----------------------------------------------------------------------------------------------
    private void animateTranslate(View view, float xSlide, float ySlide, int duration) {
        //从原位置(0,0)移动到(xSlide, ySlide)
        float[] xFloats = {0.0f, xSlide};
        float[] yFloats = {0.0f, ySlide};
    	// Translation is relative to the view's laid-out position; both axes run over the same
    	// duration and are started together.
    	animX = ObjectAnimator.ofFloat(view, "translationX", xFloats);
    	animX.setDuration(duration);
    	animY = ObjectAnimator.ofFloat(view,"translationY", yFloats);
    	animY.setDuration(duration);
    	animX.start();
    	animY.start();
    }

    /**
     * Same as above but with an explicit start offset, e.g. from (0,-50) to (0,0) slides the view
     * down 50 px.
     */
    private void animateTranslate(View view, float xFrom, float yFrom, float xTo, float yTo, int duration) {
        float[] xFloats = {xFrom, xTo};
        float[] yFloats = {yFrom, yTo};
    	animX = ObjectAnimator.ofFloat(view, "translationX", xFloats);
    	animX.setDuration(duration);
    	animY = ObjectAnimator.ofFloat(view,"translationY", yFloats);
    	animY.setDuration(duration);
    	animX.start();
    	animY.start();
    }

    // ---------------------------------------------------------------------------------------------
    // 工具方法
    // ---------------------------------------------------------------------------------------------
    void setHotBounds(HotView view, float x, float y, float width, float height) {
        // Hot coordinates are relative to the page, which sits topOffset pixels down in
        // backLayout.
        view.setRect(x, y + topOffset, width, height);
    }

    void onStyleChanged() {
        // Full screen hides the bars after 3 s, as after a tap shows them (both do nothing when off)
        startTimer(3000, false, handler, MSG_HIDE_TOP);
        startTimer(3000, false, bottomHideListener);
    }
    /**
     * Image names for a switch with 2 or 4 options; any other count gives an empty string.
     */
    String switchImages(int count) {
        if (count == 2) return "switch2_0.png," + "switch2_1.png" ;
        if (count == 4) return "switch4_0.png," + "switch4_1.png,switch4_2.png,switch4_3.png" ;
        return "" ;
    }

    void logDebug(String message) {

    }
}
