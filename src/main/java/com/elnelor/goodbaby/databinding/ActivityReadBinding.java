/*
 * Holds the reading screen's views so callers reach them through fields instead of repeated
 * lookups. The constructor hands the component and root to LayoutBinding, then looks up each id
 * once under root. The fields are final and assigned only there. findViewById returns null for an
 * id absent from the layout, so a field can be null if the layout lacks that view.
 */
package com.elnelor.goodbaby.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;
import com.elnelor.goodbaby.R;

/**
 * Views of R.layout.activity_read, one field per id.
 */
public class ActivityReadBinding extends LayoutBinding {
    public final ConstraintLayout backLayout;
    public final LinearLayout topLayout;
    public final ConstraintLayout bottomLayout;
    public final ConstraintLayout setLayout;
    public final RecyclerView categoryList;
    public final RecyclerView markList;
    public final TextView hintLabel;
    public final Button btnBack;
    public final Button btnCategory;
    public final Button btnMark;
    public final Button btnRepeat;
    public final Button btnFullScreen;
    public final Button btnSet;

    /**
     * Lookups are scoped to root, so a view with the same id outside this layout is not picked up.
     */
    public ActivityReadBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        backLayout = root.findViewById(R.id.backLayout);
        topLayout = root.findViewById(R.id.topLayout);
        bottomLayout = root.findViewById(R.id.bottomLayout);
        setLayout = root.findViewById(R.id.setLayout);
        categoryList = root.findViewById(R.id.categoryList);
        markList = root.findViewById(R.id.markList);
        hintLabel = root.findViewById(R.id.hintLabel);
        btnBack = root.findViewById(R.id.btnBack);
        btnCategory = root.findViewById(R.id.btnCategory);
        btnMark = root.findViewById(R.id.btnMark);
        btnRepeat = root.findViewById(R.id.btnRepeat);
        btnFullScreen = root.findViewById(R.id.btnFullScreen);
        btnSet = root.findViewById(R.id.btnSet);
    }
}
