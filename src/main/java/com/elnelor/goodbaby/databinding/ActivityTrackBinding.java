/*
 * Holds the track screen's views, looked up once under root. The track list appears both as the
 * RecyclerView trackList and as the GridView trackGrid, beside btnShowList. playLayout carries the
 * play, time, speed and mode controls. The fields are final and assigned only in the constructor.
 */
package com.elnelor.goodbaby.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;
import com.elnelor.goodbaby.R;

/**
 * Views of R.layout.activity_track, one field per id.
 */
public class ActivityTrackBinding extends LayoutBinding {
    public final Button btnBack;
    public final TextView textGroup;
    public final TextView textBook;
    public final Button btnShowList;
    public final RecyclerView trackList;
    public final GridView trackGrid;
    public final ImageView imageBottomLine;
    public final ConstraintLayout playLayout;
    public final Button btnPlay;
    public final TextView textTime;
    public final Button btnSpeed;
    public final Button btnMode;

    /**
     * The LayoutBinding constructor runs before the lookups, and each view is found once and kept.
     */
    public ActivityTrackBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        btnBack = root.findViewById(R.id.btnBack);
        textGroup = root.findViewById(R.id.textGroup);
        textBook = root.findViewById(R.id.textBook);
        btnShowList = root.findViewById(R.id.btnShowList);
        trackList = root.findViewById(R.id.trackList);
        trackGrid = root.findViewById(R.id.trackGrid);
        imageBottomLine = root.findViewById(R.id.imageBottomLine);
        playLayout = root.findViewById(R.id.playLayout);
        btnPlay = root.findViewById(R.id.btnPlay);
        textTime = root.findViewById(R.id.textTime);
        btnSpeed = root.findViewById(R.id.btnSpeed);
        btnMode = root.findViewById(R.id.btnMode);
    }
}
