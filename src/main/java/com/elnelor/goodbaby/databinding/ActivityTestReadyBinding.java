/*
 * Holds the five views of the test-ready layout, looked up once under root after LayoutBinding's
 * constructor has run: the back layout and button, and the title, group and book texts.
 */
package com.elnelor.goodbaby.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;

import com.elnelor.goodbaby.R;

/**
 * Views of R.layout.activity_test_ready, one field per id.
 */
public class ActivityTestReadyBinding extends LayoutBinding {
    public final ConstraintLayout backLayout;
    public final Button btnBack;
    public final TextView textTitle;
    public final TextView textGroup;
    public final TextView textBook;

    /**
     * A missing id leaves its field null, since findViewById returns null for it.
     */
    public ActivityTestReadyBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        backLayout = root.findViewById(R.id.backLayout);
        btnBack = root.findViewById(R.id.btnBack);
        textTitle = root.findViewById(R.id.textTitle);
        textGroup = root.findViewById(R.id.textGroup);
        textBook = root.findViewById(R.id.textBook);
    }
}
