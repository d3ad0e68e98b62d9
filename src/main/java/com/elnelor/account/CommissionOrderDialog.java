/*
 * Lists commission records through the shared record page, asking for localDatabase.orderType over
 * the period commissionTimeType holds when the page opens.
 */
package com.elnelor.account;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

import com.elnelor.common.CGRect;
import com.elnelor.data.GlobalCache;

/** 佣金记录: the commission records of the period RecommendDialog sets (month, year or all). */
public class CommissionOrderDialog extends AccountTransDialog {

	public CommissionOrderDialog(Context context, Resources res, Handler handle, CGRect frame) {
		super(context, res, handle, frame, "佣金记录", GlobalCache.localDatabase.orderType, GlobalCache.localDatabase.commissionTimeType);
	}
}
