/*
 * Binds the video screen's layout by hand: the constructor passes the root to LayoutBinding, then
 * finds the back layout and the video view by id on that root.
 */
package com.elnelor.goodbaby.databinding;

import android.view.View;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;

import com.elnelor.goodbaby.R;

/**
 * Views of R.layout.activity_video, one field per id.
 */
public class ActivityVideoBinding extends LayoutBinding {
    public final ConstraintLayout backLayout;
    public final VideoView videoView;

    public ActivityVideoBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        backLayout = root.findViewById(R.id.backLayout);
        videoView = root.findViewById(R.id.videoView);
    }
}
