/*
 * Gives AccountActivity's surface its first page, an AccountDialog covering the whole surface and
 * posting to the handler given here; BaseSurfaceView calls onInit to get that page.
 */
package com.elnelor.goodbaby;

import android.content.Context;
import android.os.Handler;

import com.elnelor.account.AccountDialog;
import com.elnelor.common.CGRect;
import com.elnelor.fsui.BaseDialog;
import com.elnelor.fsui.BaseSurfaceView;

/**
 * The surface of AccountActivity: the member centre (AccountDialog) first, the other account
 * pages over it. The pages post to the activity's handler.
 */
public class AccountView extends BaseSurfaceView {

    Handler handler;

    public AccountView(Context context, Handler handler) {
        super(context);
        this.handler = handler;
    }

    @Override
    public BaseDialog onInit() {
        return new AccountDialog(getContext(), resources, handler, new CGRect(0, 0, width, height));
    }
}
