/*
 * Lets the user pick photos from the file paths passed in the intent's "data" extra and hands the
 * picks back to the screen the flow belongs to. onCreate reads the flags and ids that identify
 * that screen, keeps only the paths whose files exist, and shows them in a grid through
 * UserPhotoChildAdapter. On finish, each selected path is stored, as both key and value, in the
 * static photo map of the chosen activity; that activity is then started with "add_photo" and its
 * ids, and this page finishes. The same priority order picks both the map and the activity to
 * start.
 */
package com.xyz.resourcehunter.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.base.ActivityBase;
import com.xyz.resourcehunter.group.GroupActivity;
import com.xyz.resourcehunter.profile.recommend.RecommendInteractionsActivity;
import com.xyz.utils.UserPhotoChildAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UserPhotoUploadDirPhotosActivity extends ActivityBase {

    private final Context context = this;

    private GridView mGridView;
    /**
     * Holds only the paths whose files exist, in the order of the data extra; selected positions
     * from the adapter are turned back into paths with getItem.
     */
    private List<String> list = new ArrayList<String>();
    private UserPhotoChildAdapter adapter;

    // Header
    private TextView finishBtnView;
    private ImageView backBtnView;

    /**
     * Read from string extras through Utils.toIntValue, given 0; only the value 1 chooses a
     * destination.
     */
    private int profile, certification, payAccount;
    /**
     * Ids from the intent extras; when no flag is 1, a non-empty id chooses the destination.
     */
    private String interactionId, orderId, userId, circleId;

    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (R.id.backBtn == v.getId()) {
                back();
            } else if (R.id.finishBtn == v.getId()) {
                // getSelectItems returns grid positions, and each one is turned into a path
                // through adapter.getItem.
                List<Integer> selectedItemIds = adapter.getSelectItems();
                Iterator<Integer> selected = selectedItemIds.iterator();

                // With nothing selected, no map changes, but the destination is still started and
                // this page still finishes.
                if (selectedItemIds.size() > 0) {
                    while (selected.hasNext()) {
                        Integer selectIndex = selected.next();
                        String val = adapter.getItem(selectIndex).toString();

                        // Order of choice: profile, certification, payAccount, circleId,
                        // interactionId or userId, orderId, and AddUserPhotoActivity otherwise.
                        // For example, a caller that passes both circle_id and interaction_id
                        // lands in GroupActivity's map. Because the path is its own key, choosing
                        // a stored path again adds no second entry.
                        if (profile == 1) {
                            MyPhotosActivity.userPhotos.put(val, val);
                        } else if (certification == 1) {
                            CertificationPhotoActivity.userPhotos.put(val, val);
                        } else if (payAccount == 1) {
                            PayAccountSettingsActivity.userPhotos.put(val, val);
                        } else if (!Utils.isNullOrEmpty(circleId)) {
                            GroupActivity.userPhotos.put(val, val);
                        } else if (!Utils.isNullOrEmpty(interactionId)
                                || !Utils.isNullOrEmpty(userId)) {
                            MyInteractionItemActivity.userPhotos.put(val, val);
                        } else if (!Utils.isNullOrEmpty(orderId)) {
                            RecommendInteractionsActivity.interactionPhotos.put(val, val);
                        } else {
                            AddUserPhotoActivity.userPhotos.put(val, val);
                        }
                    }
                }

                /**
                 * 调转开始页面设置
                 */
                Bundle bundle = new Bundle();
                // "add_photo" is set for every destination; the branches below follow the same
                // order as the map choice above, so the activity that gets started is the one
                // whose map was filled.
                String ADD_USER_PHOTO = LesConst.YES + "";
                bundle.putString("add_photo", ADD_USER_PHOTO);

                /**
                 * 返回至用户相册页面
                 * 
                 */
                if (profile == 1) {
                    Intent intent = new Intent(context, MyPhotosActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else if (certification == 1) {
                    /**
                     * 返回至认证相册页面
                     * 
                     */
                    Intent intent = new Intent(context, CertificationPhotoActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else if (payAccount == 1) {
                    /**
                     * 返回至账户设置页面
                     */
                    Intent intent = new Intent(context, PayAccountSettingsActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else if (!Utils.isNullOrEmpty(circleId)) {
                    /**
                     * 返回圈子页面
                     */
                    if (!Utils.isNullOrEmpty(interactionId)) {
                        bundle.putString("item_id", interactionId);
                    }
                    if (!Utils.isNullOrEmpty(circleId)) {
                        bundle.putString("circle_id", circleId);
                    }
                    Intent intent = new Intent(context, GroupActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else if (!Utils.isNullOrEmpty(interactionId) || !Utils.isNullOrEmpty(userId)) {
                    /**
                     * 返回订单交互页面
                     */
                    if (!Utils.isNullOrEmpty(interactionId)) {
                        // On the interaction screen either id may be absent, so only the non-empty
                        // ones are added.
                        bundle.putString("item_id", interactionId);
                    }
                    if (!Utils.isNullOrEmpty(userId)) {
                        bundle.putString("user_id", userId);
                    }
                    Intent intent = new Intent(context, MyInteractionItemActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else if (!Utils.isNullOrEmpty(orderId)) {
                    /**
                     * 返回接受订单页面
                     */
                    bundle.putString("recommend_id", orderId);
                    Intent intent = new Intent(context, RecommendInteractionsActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    /**
                     * 返回至添加照片页面
                     */
                    Intent intent = new Intent(context, AddUserPhotoActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }

                // 返回
                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置layout
        setContentView(R.layout.activity_uphoto_upload_dir_photos);

        // 获取传参数
        Intent intent = getIntent();
        if (intent != null) {
            // If there is no intent, the flags stay 0 and the ids stay null, which sends the picks
            // to AddUserPhotoActivity.
            profile = Utils.toIntValue(intent.getStringExtra("profile"), 0);
            certification = Utils.toIntValue(intent.getStringExtra("certification"), 0);
            payAccount = Utils.toIntValue(intent.getStringExtra("pay_account"), 0);
            interactionId = intent.getStringExtra("interaction_id");
            userId = intent.getStringExtra("user_id");
            circleId = intent.getStringExtra("circle_id");
            orderId = intent.getStringExtra("order_id");
        }

        /**
         * 绑定返回按钮监听器
         */
        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        /**
         * 绑定完成按钮监听器
         */
        finishBtnView = (TextView) findViewById(R.id.finishBtn);
        finishBtnView.setOnClickListener(activityListener);

        // 获取GRID
        mGridView = (GridView) findViewById(R.id.child_grid);

        // 获取图片地址列表，并做相应判断
        List<String> data = getIntent().getStringArrayListExtra("data");

        // Paths whose files no longer exist are dropped, so the grid only shows files that are
        // present.
        if (data != null && data.size() > 0) {
            Iterator<String> selected = data.iterator();

            // 读取数据, 只保留存在的文件
            while (selected.hasNext()) {
                String val = selected.next();
                if ((new File(val)).exists()) {
                    list.add(val);
                }
            }
        }

        // 显示
        adapter = new UserPhotoChildAdapter(context, list, mGridView, profile, certification,
                payAccount);
        mGridView.setAdapter(adapter);

        // 没有图片文件
        if (list == null || list.size() == 0) {
            // The toast shows when no path was passed or none exists on disk; the adapter has
            // already been set with the empty list.
            Toast.makeText(context, getResources().getString(R.string.data_empty),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Going back finishes this page without writing any selection into the photo maps.
        super.onBackPressed();
    }
}
