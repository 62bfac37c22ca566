package com.xyz.resourcehunter.tweet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import com.xyz.adapter.CommunityItemVideoChildAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.base.ActivityBase;
import com.xyz.resourcehunter.product.AddProductActivity;
import com.xyz.state.ItemEditState;
import com.xyz.utils.MyVideoBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the videos of one folder ("data" paths, "durations" in milliseconds) to pick from; on
 * finish the picked ones join the videos of the item whose form opened the folders (the community
 * item's, or the product's when "target" says so) and that form is opened again.
 */
public class VideoUploadDirItemsActivity extends ActivityBase {
    /**
     * Positions match the adapter's, so its selected indices index straight into this list.
     */
    private final List<MyVideoBean> list = new ArrayList<MyVideoBean>();
    private CommunityItemVideoChildAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_upload_dir_items);
        findViewById(R.id.backBtn).setOnClickListener(activityListener);
        findViewById(R.id.finishBtn).setOnClickListener(activityListener);
        // "data" and "durations" are parallel. Entry i of each is the same video, as
        // VideoUploadDirsActivity sends them. With no paths, the grid is empty.
        List<String> paths = getIntent().getStringArrayListExtra("data");
        long[] durations = getIntent().getLongArrayExtra("durations");
        for (int i = 0; paths != null && i < paths.size(); i++) {
            MyVideoBean video = new MyVideoBean();
            video.setPath(paths.get(i));
            video.setDuration(durations[i]);
            list.add(video);
        }
        GridView grid = (GridView) findViewById(R.id.child_grid);
        adapter = new CommunityItemVideoChildAdapter(this, activityListener, list, grid, null);
        grid.setAdapter(adapter);
        adapter.changeSelectItems();
    }

    private final View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (R.id.backBtn == v.getId()) {
                back();
            } else if (R.id.finishBtn == v.getId()) {
                // "target" names the product's form; the community item's otherwise.
                boolean product = AppConst.PRODUCT.equals(getIntent().getStringExtra("target"));
                // Both states are static and shared with the forms. Picks are appended, so videos
                // chosen earlier stay.
                ItemEditState state = product ? AppConst.proEditState : AppConst.tweetEditState;
                for (Integer index : adapter.getSelectItems()) {
                    state.getVideos().add(list.get(index));
                }
                startActivity(new Intent(VideoUploadDirItemsActivity.this, product ? AddProductActivity.class : AddItemActivity.class));
                // Finished so that going back from the form does not return to this picker.
                finish();
            }
        }
    };
}
