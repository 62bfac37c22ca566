/*
 * Reads every video the MediaStore lists, buckets them by parent folder name and shows one grid
 * cell per folder with its count and newest video as cover. Loading runs in onCreate when read
 * permission is already held, otherwise after onRequestPermissionsResult reports a grant.
 * getVideos fills groups and list; the item click then maps a position through list to a folder
 * name, the key into groups. A tap turns that folder's videos into parallel path and duration
 * arrays for itemsPage and closes this screen.
 */
package com.xyz.resourcehunter.tweet;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.base.ActivityBase;
import com.xyz.utils.GroupAdapter;
import com.xyz.utils.ImageBean;
import com.xyz.utils.MyVideoBean;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the folders of the device's videos, as the photo folders are listed; a folder opens its
 * videos with their paths ("data") and durations in milliseconds ("durations").
 */
public class VideoUploadDirsActivity extends ActivityBase {
    /**
     * Only matched against the code in onRequestPermissionsResult.
     */
    private static final int READ_STORAGE_REQUEST = 7;

    /**
     * Insertion order follows the DESC query, so the folder holding the most recently modified
     * video comes first and each list runs newest first.
     */
    private final Map<String, List<MyVideoBean>> groups = new LinkedHashMap<String, List<MyVideoBean>>();
    /**
     * One entry per folder, in the same order as groups, so a grid position is an index here.
     */
    private final List<ImageBean> list = new ArrayList<ImageBean>();
    private GridView mGroupGridView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shares the photo folders' layout: backBtn, cancelBtn, main_grid and tabBoxEmpty.
        setContentView(R.layout.activity_photo_upload_dirs);
        findViewById(R.id.backBtn).setOnClickListener(activityListener);
        findViewById(R.id.cancelBtn).setOnClickListener(activityListener);
        mGroupGridView = (GridView) findViewById(R.id.main_grid);
        mGroupGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                List<MyVideoBean> videos = groups.get(list.get(position).getFolderName());
                ArrayList<String> paths = new ArrayList<String>();
                // Index-aligned with paths: for a folder of 3 videos, paths[2] and durations[2]
                // describe the same video, and the items page pairs them the same way.
                long[] durations = new long[videos.size()];
                for (int i = 0; i < videos.size(); i++) {
                    paths.add(videos.get(i).getPath());
                    durations[i] = videos.get(i).getDuration();
                }
                startActivity(itemsPage().putStringArrayListExtra("data", paths).putExtra("durations", durations));
                // Closes the folder list so it does not stay under the items page.
                finish();
            }
        });
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            getVideos();
        } else {
            // The answer arrives later in onRequestPermissionsResult; until a grant the grid has
            // no adapter, and on a denial nothing loads.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_STORAGE_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request can come back with empty results, hence the length check before
        // reading grantResults[0].
        if (requestCode == READ_STORAGE_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getVideos();
        }
    }

    /** The videos of a folder, picked for the community item. */
    protected Intent itemsPage() {
        // Protected so a subclass can send the picked folder to a different items screen.
        return new Intent(this, VideoUploadDirItemsActivity.class);
    }

    /** Groups the device's videos by the name of their folder, newest first. */
    private void getVideos() {
        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION}, null, null,
                MediaStore.Video.Media.DATE_MODIFIED + " DESC");
        while (cursor != null && cursor.moveToNext()) {
            MyVideoBean video = new MyVideoBean();
            video.setPath(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA)));
            video.setDuration(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION)));
            // Keyed by folder name only, so /a/Camera/x.mp4 and /b/Camera/y.mp4 land in the same
            // "Camera" group.
            String folder = new File(video.getPath()).getParentFile().getName();
            if (!groups.containsKey(folder)) {
                groups.put(folder, new ArrayList<MyVideoBean>());
            }
            groups.get(folder).add(video);
        }
        if (cursor != null) {
            cursor.close();
        }
        for (Map.Entry<String, List<MyVideoBean>> entry : groups.entrySet()) {
            ImageBean folder = new ImageBean();
            folder.setFolderName(entry.getKey());
            folder.setImageCounts(entry.getValue().size());
            // Every list got at least one video when it was created, so get(0), the newest,
            // exists.
            folder.setTopImagePath(entry.getValue().get(0).getPath());
            list.add(folder);
        }
        mGroupGridView.setAdapter(new GroupAdapter(this, list, mGroupGridView));
        // A null cursor or no videos leaves list empty and shows the empty view.
        findViewById(R.id.tabBoxEmpty).setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private final View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Back and cancel both just leave.
            back();
        }
    };
}
