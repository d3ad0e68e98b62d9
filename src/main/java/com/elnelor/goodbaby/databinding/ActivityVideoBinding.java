package com.elnelor.goodbaby.databinding;

import android.view.View;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.elnelor.goodbaby.R;

/**
 * Views of R.layout.activity_video, one field per id. Written by hand: the build runs no data-binding
 * compiler, and the layout binds no variables.
 */
public class ActivityVideoBinding extends ViewDataBinding {
    public final ConstraintLayout backLayout;
    public final VideoView videoView;

    public ActivityVideoBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        backLayout = root.findViewById(R.id.backLayout);
        videoView = root.findViewById(R.id.videoView);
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
