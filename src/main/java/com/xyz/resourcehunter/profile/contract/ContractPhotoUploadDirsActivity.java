/*
 * Lists the device's JPEG and PNG images grouped by the name of their parent folder, and opens the
 * photo list of the folder the user taps. onCreate keeps the launch extras and calls scanDirs,
 * which either shows a confirm dialog asking for storage read permission or starts a media scan
 * plus a MediaStore query on a worker thread. The confirm button requests the permission, and a
 * grant re-enters scanDirs through onRequestPermissionsResult. The worker fills mGroupMap and then
 * posts SCAN_OK; the handler turns the map into one ImageBean per folder for the grid. A tap
 * forwards the folder's path list and the kept extras, then finishes this screen.
 */
package com.xyz.resourcehunter.profile.contract;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.xyz.app.constant.AppConst;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.base.ActivityBase;
import com.xyz.utils.GroupAdapter;
import com.xyz.utils.ImageBean;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ContractPhotoUploadDirsActivity extends ActivityBase {
    /**
     * The activity itself, kept in a field so the anonymous listeners and the worker thread can
     * reach it without qualifying this.
     */
    private final Context context = this;
    private ImageView backBtnView;
    private TextView cancelBtnView;
    private GridView mGroupGridView;

    /**
     * Copied from the launching intent only to be forwarded to the photo list when a folder is
     * tapped; nothing else here reads them.
     */
    private String pos = null;
    private String tag = null;
    private String target = null;
    private String contractId = null;
    private String itemType = null;

    private ProgressDialog mProgressDialog;

    /**
     * Folder name to image paths, in query order, so each list starts with its newest image;
     * HashMap iteration decides the grid's folder order, which is therefore unsorted.
     */
    private HashMap<String, List<String>> mGroupMap = new HashMap<>();
    /**
     * Grid data with one entry per folder; replaced when the scan finishes and null when no image
     * was found.
     */
    private List<ImageBean> list = new ArrayList<>();
    private GroupAdapter adapter;

    private static final int SCAN_OK = 1;
    private ImageView tabEmptyIconView;
    private LinearLayout tabBoxEmptyView;
    private TextView tabEmptyView;

    /**
     * Request code for the storage permission; onRequestPermissionsResult reacts only to this
     * value.
     */
    private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE2 = 7;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_upload_dirs);

        Intent intent = getIntent();
        if (intent != null) {
            pos = intent.getStringExtra("pos");
            tag = intent.getStringExtra("tag");
            target = intent.getStringExtra("target");
            itemType = intent.getStringExtra("itype");
            // The intent extra wins; the id held in the shared edit state is read only when the
            // intent has none.
            contractId = intent.getStringExtra("contract_id");
            if (contractId == null) {
                contractId = AppConst.contractEditState.getItemId();
            }
        }

        this.backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        this.cancelBtnView = (TextView) findViewById(R.id.cancelBtn);
        cancelBtnView.setOnClickListener(activityListener);

        this.mGroupGridView = (GridView) findViewById(R.id.main_grid);
        this.tabEmptyIconView = (ImageView) findViewById(R.id.tabEmptyIcon);
        tabEmptyIconView.setOnClickListener(activityListener);
        this.tabBoxEmptyView = (LinearLayout) findViewById(R.id.tabBoxEmpty);
        this.tabEmptyView = (TextView) findViewById(R.id.tabEmpty);

        scanDirs();

        mGroupGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // The position indexes list, which is rebuilt from mGroupMap when the scan
                // finishes, so the folder name always maps back to a path list.
                List<String> pathList = mGroupMap.get(list.get(position).getFolderName());
                Bundle bundle = new Bundle();
                // Concatenating with an empty string turns a null field into the text null,
                // whereas itype is put as it is and tag only when non-empty.
                bundle.putString("pos", "" + pos);
                bundle.putString("target", "" + target);
                bundle.putString("contract_id", "" + contractId);
                bundle.putString("itype", itemType);
                if (!Utils.isNullOrEmpty(tag)) {
                    bundle.putString("tag", tag);
                }
                Intent intent = photosPage(bundle);
                // The cast holds because getImages creates every value of mGroupMap as an
                // ArrayList.
                intent.putStringArrayListExtra("data", (ArrayList<String>) pathList);
                startActivity(intent);
                // Finishing here means backing out of the photo list skips this folder screen.
                finish();
            }
        });
    }


    /** The photo list a folder opens, with the extras it is handed on. */
    protected Intent photosPage(Bundle bundle) {
        return new Intent(context, ContractPhotoUploadDirPhotosActivity.class).putExtras(bundle);
    }

    /**
     * The dialog is built only on the first call and reshown afterwards; both buttons are routed
     * to confirmListener.
     */
    @Override
    public void popupConfirmWindow(String tipText) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.confirm_dialog_cc, null);
        TextView tipTextView = (TextView) view.findViewById(R.id.tipText);
        if (!Utils.isNullOrEmpty(tipText)) {
            tipTextView.setText(tipText);
        }

        TextView actCancelView = (TextView) view.findViewById(R.id.actCancel);
        actCancelView.setOnClickListener(confirmListener);

        TextView actConfirmView = (TextView) view.findViewById(R.id.actConfirm);
        actConfirmView.setOnClickListener(confirmListener);
        if (confirmDialogView == null) {
            confirmDialogView = new CommonDialog(context, view);
        }
        confirmDialogView.show();
    }

    /**
     * Without read permission the user first sees an explanation, and the system request is made
     * only after the confirm button is pressed.
     */
    private void scanDirs() {
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            String tipText = context.getResources().getString(R.string.read_write_pic_storage_hint);
            popupConfirmWindow(tipText);
        } else {
            allScan();
            getImages();
        }
    }

    /**
     * Asks the media scanner to index the whole external storage root; the completion callback is
     * empty, so getImages starts right away and reads the index as it stands.
     */
    private void allScan() {
        MediaScannerConnection.scanFile(this, new String[]{
                                Environment.getExternalStorageDirectory().toString()},
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any other request code goes straight to the superclass.
        if (requestCode == MY_PERMISSIONS_REQUEST_CALL_PHONE2) {
            // An empty result array, as when the request is cancelled, counts as a refusal and
            // shows the toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                scanDirs();
            } else {
                Toast.makeText(context, "你已拒绝操作", Toast.LENGTH_SHORT).show();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void getImages() {
        // Shown on the main thread before the worker starts; only the SCAN_OK handler dismisses
        // it.
        mProgressDialog = ProgressDialog.show(ContractPhotoUploadDirsActivity.this, null, "正在加载...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                ContentResolver mContentResolver = context.getContentResolver();
                // Matches three MIME values; sorting by DATE_MODIFIED descending puts each
                // folder's newest image first, which subGroupOfImage uses as the cover.
                Cursor mCursor = mContentResolver.query(mImageUri, null,
                        MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?",
                        new String[]{"image/jpeg", "image/jpg", "image/png"}, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
                if (mCursor == null) {
                    return;
                }
                // group image paths by the name of their parent folder
                while (mCursor.moveToNext()) {
                    String path = mCursor.getString(mCursor
                            .getColumnIndex(MediaStore.Images.Media.DATA));
                    // Only the last folder segment is the key, so /a/Camera/x.jpg and
                    // /b/Camera/y.jpg land in one group named Camera.
                    String parentName = new File(path).getParentFile().getName();

                    if (!mGroupMap.containsKey(parentName)) {
                        List<String> childList = new ArrayList<>();
                        childList.add(path);
                        mGroupMap.put(parentName, childList);
                    } else {
                        mGroupMap.get(parentName).add(path);
                    }
                }
                // mGroupMap is filled on the worker thread and read on the main thread only after
                // this message arrives.
                mHandler.sendEmptyMessage(SCAN_OK);
                mCursor.close();
            }
        }).start();
    }

    /**
     * Created during construction on the main thread, so handleMessage runs there and may touch
     * views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SCAN_OK:
                    mProgressDialog.dismiss();
                    // The assignment makes the adapter and the click listener share the same list,
                    // keeping grid positions aligned with list.get(position).
                    adapter = new GroupAdapter(context, list = subGroupOfImage(mGroupMap), mGroupGridView);
                    mGroupGridView.setAdapter(adapter);

                    // subGroupOfImage returns null for an empty map, so both null and size zero
                    // show the empty box.
                    if (list == null || list.size() == 0) {
                        tabBoxEmptyView.setVisibility(View.VISIBLE);
                    } else {
                        tabBoxEmptyView.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };

    /**
     * Builds one ImageBean per folder: a folder with three paths gets image count 3 and its first,
     * newest path as the top image. value.get(0) cannot fail because every list is created holding
     * one path; an empty map yields null instead of an empty list.
     */
    private List<ImageBean> subGroupOfImage(HashMap<String, List<String>> mGroupMap) {
        if (mGroupMap.size() == 0) {
            return null;
        }
        List<ImageBean> list = new ArrayList<ImageBean>();

        Iterator<Map.Entry<String, List<String>>> it = mGroupMap.entrySet()
                .iterator();
        while (it.hasNext()) {
            ImageBean mImageBean = new ImageBean();
            Map.Entry<String, List<String>> entry = it.next();
            String key = entry.getKey();
            List<String> value = entry.getValue();

            mImageBean.setFolderName(key);
            mImageBean.setImageCounts(value.size());
            mImageBean.setTopImagePath(value.get(0));
            list.add(mImageBean);
        }
        return list;
    }


    /**
     * Back arrow and cancel text both leave through back(); the empty-state icon is also
     * registered here but matches neither id, so a tap on it does nothing.
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (R.id.backBtn == view.getId() || R.id.cancelBtn == view.getId()) {
                back();
            }
        }
    };

    /**
     * Cancel only closes the dialog, so no permission is requested and no scan runs; confirm
     * closes it and asks the system for read permission.
     */
    private View.OnClickListener confirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (R.id.actCancel == view.getId()) {
                confirmDialogView.dismiss();
            } else if (R.id.actConfirm == view.getId()) {
                confirmDialogView.dismiss();
                ActivityCompat.requestPermissions(ContractPhotoUploadDirsActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_CALL_PHONE2);
            }

        }
    };
}
