/*
 * Holds the registration screen's views, looked up once under root after LayoutBinding's
 * constructor runs. They fall into two groups: groupReg with the account, both password fields,
 * the phone number and the recommend field, and groupInfo with the nickname, email, editQQ and
 * editWW fields. btnRegister and the title sit outside both groups.
 */
package com.elnelor.goodbaby.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.elnelor.goodbaby.R;

/**
 * Views of R.layout.activity_register, one field per id.
 */
public class ActivityRegisterBinding extends LayoutBinding {
    public final Button btnBack;
    public final TextView textTitle;
    public final LinearLayout groupReg;
    public final EditText editAccount;
    public final EditText editPassword;
    public final EditText editPassword2;
    public final EditText editPhoneNum;
    public final EditText editRecommend;
    public final LinearLayout groupInfo;
    public final EditText editNickName;
    public final EditText editEmail;
    public final EditText editQQ;
    public final EditText editWW;
    public final Button btnRegister;

    /**
     * super runs first, as Java requires, so LayoutBinding has the root before any field is looked
     * up.
     */
    public ActivityRegisterBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        btnBack = root.findViewById(R.id.btnBack);
        textTitle = root.findViewById(R.id.textTitle);
        groupReg = root.findViewById(R.id.groupReg);
        editAccount = root.findViewById(R.id.editAccount);
        editPassword = root.findViewById(R.id.editPassword);
        editPassword2 = root.findViewById(R.id.editPassword2);
        editPhoneNum = root.findViewById(R.id.editPhoneNum);
        editRecommend = root.findViewById(R.id.editRecommend);
        groupInfo = root.findViewById(R.id.groupInfo);
        editNickName = root.findViewById(R.id.editNickName);
        editEmail = root.findViewById(R.id.editEmail);
        editQQ = root.findViewById(R.id.editQQ);
        editWW = root.findViewById(R.id.editWW);
        btnRegister = root.findViewById(R.id.btnRegister);
    }
}
