/*
 * Holds the scan-pay screen's views, looked up once under root. The main part shows the book,
 * price, bind and time texts with the pay code button, unlock button and hint. confirmLayout holds
 * a separate confirmation form with its own title, hint, editAlipay, real name and nickname
 * fields, and OK and Cancel buttons. Fields are final and set only in the constructor.
 */
package com.elnelor.goodbaby.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;

import com.elnelor.goodbaby.R;

/**
 * Views of R.layout.activity_scan_pay, one field per id.
 */
public class ActivityScanPayBinding extends LayoutBinding {
    public final ConstraintLayout backLayout;
    public final Button btnBack;
    public final Button btnRecord;
    public final TextView textBook;
    public final TextView textPrice;
    public final TextView textBind;
    public final TextView textTime;
    public final ImageButton btnPayCode;
    public final Button btnUnlock;
    public final EditText textHint;
    public final LinearLayout confirmLayout;
    public final TextView confirmTitle;
    public final TextView confirmHint;
    public final EditText editAlipay;
    public final EditText editRealName;
    public final EditText editNickName;
    public final Button btnOK;
    public final Button btnCancel;

    /**
     * Each lookup takes its type from the field it is assigned to, so a layout view of another
     * type under that id throws ClassCastException here.
     */
    public ActivityScanPayBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        backLayout = root.findViewById(R.id.backLayout);
        btnBack = root.findViewById(R.id.btnBack);
        btnRecord = root.findViewById(R.id.btnRecord);
        textBook = root.findViewById(R.id.textBook);
        textPrice = root.findViewById(R.id.textPrice);
        textBind = root.findViewById(R.id.textBind);
        textTime = root.findViewById(R.id.textTime);
        btnPayCode = root.findViewById(R.id.btnPayCode);
        btnUnlock = root.findViewById(R.id.btnUnlock);
        textHint = root.findViewById(R.id.textHint);
        confirmLayout = root.findViewById(R.id.confirmLayout);
        confirmTitle = root.findViewById(R.id.confirmTitle);
        confirmHint = root.findViewById(R.id.confirmHint);
        editAlipay = root.findViewById(R.id.editAlipay);
        editRealName = root.findViewById(R.id.editRealName);
        editNickName = root.findViewById(R.id.editNickName);
        btnOK = root.findViewById(R.id.btnOK);
        btnCancel = root.findViewById(R.id.btnCancel);
    }
}
