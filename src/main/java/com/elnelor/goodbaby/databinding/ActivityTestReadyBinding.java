package com.elnelor.goodbaby.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.elnelor.goodbaby.R;

/**
 * Views of R.layout.activity_test_ready, one field per id. Written by hand: the build runs no data-binding
 * compiler, and the layout binds no variables.
 */
public class ActivityTestReadyBinding extends ViewDataBinding {
    public final ConstraintLayout backLayout;
    public final Button btnBack;
    public final TextView textTitle;
    public final TextView textGroup;
    public final TextView textBook;

    public ActivityTestReadyBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        backLayout = root.findViewById(R.id.backLayout);
        btnBack = root.findViewById(R.id.btnBack);
        textTitle = root.findViewById(R.id.textTitle);
        textGroup = root.findViewById(R.id.textGroup);
        textBook = root.findViewById(R.id.textBook);
        setRootTag(root);
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
