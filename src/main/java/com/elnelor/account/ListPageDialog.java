/*
 * Builds the shared page behind the record and customer lists, in a 640-wide design space. The
 * constructor lays out the background, back button and caption, then a blue rule with a list below
 * it and a hint label. Subclasses make each row with newRow and fill it with addRowLabel. They
 * then hand it to addRow, which adds the divider and puts the row in the list.
 */
package com.elnelor.account;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;

import com.elnelor.common.CGRect;
import com.elnelor.data.GlobalCache;
import com.elnelor.data.LocalDatabase;
import com.elnelor.data.SyncClient;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.fsImage;
import com.elnelor.fsui.fsItemView;
import com.elnelor.fsui.fsLabel;
import com.elnelor.fsui.fsListView;

/** A page with a caption over one list of rows, as the record and customer pages show them. */
abstract class ListPageDialog extends BaseDialog {

	SyncClient syncClient = GlobalCache.syncClient;
	LocalDatabase localDatabase = GlobalCache.localDatabase;

	fsListView listView;
	fsLabel hintLabel;
	int itemHeight;

	ListPageDialog(Context context, Resources res, Handler handle, CGRect frame, String caption) {
		super(context, res, handle, frame);

		int w = 640;
		// The design height keeps the screen's shape: a 1080x1920 screen gives 640*1920/1080, cut
		// to 1137.
		int h = (int)((float)w * this.screen.height / this.screen.width);
		this.setDesignSize(w, h);

		this.setBackgroundImage("word_back.png");
		this.addBackButton();
		this.setCaption(caption);

		int listViewY = (this.isPad()?100:170);
		this.addImage("blue_line.png", this.center.x, listViewY, 640, 5);

		itemHeight = (this.isPad()?50:70);
		// h now means the list height, from listViewY down to 20 above the screen bottom.
		// Centering the list at listViewY + h/2 puts its top on listViewY.
		h = this.screen.getBottom() - listViewY - 20;
		listView = new fsListView(this.makeCenterRect(this.center.x, listViewY + h/2, w, h));
		// itemHeight is in design units, while the list takes pixels.
		listView.itemHeight = (int)this.toPixels(itemHeight);
		this.addView(listView);

		hintLabel = this.addLabel("", this.makeCenterRect(this.center.x, listViewY + 60, 600, 30), Color.BLACK,
				(this.isPad()?13:18), 0);
	}

	/** An empty row of the list. */
	fsItemView newRow() {
		return new fsItemView(this.CGRectMake(0, 0, 640, itemHeight), context);
	}

	/** A label at x,y of a row (y given for the large and the compact layout), w wide. */
	void addRowLabel(fsItemView itemView, int x, int y, int compactY, int w, boolean small, int align, String text) {
		fsLabel label = new fsLabel(this.CGRectMake(x, (this.isPad()?compactY:y), w, 30));
		label.textSize = small ? (this.isPad()?8:12) : (this.isPad()?13:18);
		label.align = align;
		label.text = text;
		itemView.addChild(label);
	}

	/** The row's bottom line, then the row into the list. */
	void addRow(fsItemView itemView) {
		fsImage lineImage = new fsImage(this.CGRectMake(20, (this.isPad()?7:27), 600, 50));
		lineImage.setImagePath("line_70.png");
		itemView.addChild(lineImage);
		listView.addItemView(itemView);
	}
}
