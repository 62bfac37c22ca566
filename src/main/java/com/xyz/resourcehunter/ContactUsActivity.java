/*
 * Shows a contact screen: it loads a QR image from a string-resource URL into an ImageView with
 * Glide and wires one click listener to the back, image, save, dial and three Weixin widgets.
 * Tapping the image passes that URL to popupScreenPhotoWindow, the save widget hands the same URL
 * to MyAsyncTask, and the dial and Weixin widgets copy their view tag to the clipboard.
 * saveFileRunnable writes the bitmap currently shown in the image view as a JPEG under ALBUM_PATH
 * through saveFile. It then reports the outcome to downloadPhotoHandler, which exists only once
 * onCreate has run.
 */
package com.xyz.resourcehunter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MyAsyncTask;
import com.xyz.resourcehunter.base.ActivityBase;
import com.xyz.utils.PictureUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ContactUsActivity extends ActivityBase {

    /**
     * Holds the activity itself so the anonymous listener and task can pass it where a Context is
     * required.
     */
    private final Context context = this;

    /**
     * Back Button.
     */
    private ImageView backBtnView;

    /**
     * QR code of QQ official group.
     */
    private ImageView qqOfficialImgView;

    /**
     * Save image to phone.
     */
    private TextView saveToPhoneView;

    /**
     * Call phone Button.
     */
    private LinearLayout dialPhoneBtnView;

    /**
     * Weixin for client service.
     */
    private TextView copyWxBtn1View;

    /**
     * Weixin for client service.
     */
    private TextView copyWxBtn2View;

    /**
     * Weixin for client service.
     */
    private TextView copyWxBtn3View;

    /**
     * Widget response.
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Branches compare the clicked view's id, so this single listener instance serves
            // every widget registered in onCreate.
            if (R.id.backBtn == v.getId()) {
                back();
            } else if (R.id.qqOfficialImg == v.getId()) {
                popupScreenPhotoWindow(getString(R.string.qq_official_link));
            } else if (R.id.saveToPhone == v.getId()) {
                new MyAsyncTask(context, null, null)
                        .execute(getString(R.string.qq_official_link));
            } else if (R.id.dialPhoneBtn == v.getId()
                    || R.id.copyWxBtn1 == v.getId()
                    || R.id.copyWxBtn2 == v.getId()
                    || R.id.copyWxBtn3 == v.getId()) {

                // The tag must hold a String or the cast throws ClassCastException; no call is
                // placed, and the dial widget's tag is copied just like the Weixin ones.
                String tagStr = (String) v.getTag();

                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // "Label" is only the clip's description; the copied text is tagStr.
                ClipData clip = ClipData.newPlainText("Label", tagStr);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(ContactUsActivity.this, getString(R.string.data_copy_done), Toast.LENGTH_SHORT).show();
            }
        }
    };

    private Handler downloadPhotoHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);

        getIntent();

        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        qqOfficialImgView = (ImageView) findViewById(R.id.qqOfficialImg);
        qqOfficialImgView.setOnClickListener(activityListener);

        try {
            // Glide loads asynchronously, so the view may still be empty when onCreate returns;
            // any exception thrown while starting the load is swallowed so the remaining widgets
            // are still bound.
            Glide.with(context).load(getString(R.string.qq_official_link)).into(qqOfficialImgView);
        } catch (Exception e) {

        }

        saveToPhoneView = (TextView) findViewById(R.id.saveToPhone);
        saveToPhoneView.setOnClickListener(activityListener);

        dialPhoneBtnView = (LinearLayout) findViewById(R.id.dialPhoneBtn);
        dialPhoneBtnView.setOnClickListener(activityListener);

        copyWxBtn1View = (TextView) findViewById(R.id.copyWxBtn1);
        copyWxBtn1View.setOnClickListener(activityListener);

        copyWxBtn2View = (TextView) findViewById(R.id.copyWxBtn2);
        copyWxBtn2View.setOnClickListener(activityListener);

        copyWxBtn3View = (TextView) findViewById(R.id.copyWxBtn3);
        copyWxBtn3View.setOnClickListener(activityListener);

        downloadPhotoHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                // msg.what carries the outcome code set by saveFileRunnable, where LesConst.YES
                // means the file was written.
                int resCode = msg.what;
                Bundle b = msg.getData();
                String resMsg = b.getString("res_msg");

                try {
                    // Only on YES is the res_msg text shown; any other code shows the
                    // CONN_NOT_AVAILABLE string instead, and if building a toast throws, the catch
                    // falls back to res_msg.
                    if (resCode == LesConst.YES) {
                        Toast.makeText(ContactUsActivity.this, resMsg, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ContactUsActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(ContactUsActivity.this, resMsg, Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    private Runnable saveFileRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Reads whatever the view shows at this moment; a missing drawable or one that is
                // not a BitmapDrawable throws, and the catch below sends a LesConst.NO message
                // instead.
                Bitmap bitmap = ((BitmapDrawable) qqOfficialImgView.getDrawable()).getBitmap();
                // PictureUtil.createImageFile supplies the name that saveFile appends to
                // ALBUM_PATH.
                saveFile(bitmap, PictureUtil.createImageFile());

                // Message.getData creates an empty Bundle on first call, so putString works on a
                // new Message.
                Message msg = new Message();
                msg.what = LesConst.YES;
                msg.getData().putString("res_msg", "图片已保存到" + ALBUM_PATH);
                downloadPhotoHandler.sendMessage(msg);
            } catch (Exception e) {
                Message msg = new Message();
                msg.what = LesConst.NO;
                msg.getData().putString("res_msg", getResources().getString(R.string.DOWNLOAD_FAILED));
                downloadPhotoHandler.sendMessage(msg);
            }
        }
    };

    /**
     * 将位图存储到磁盘文件中。
     */
    public void saveFile(Bitmap bitmap, String filename) throws IOException {
        // Creates the album directory and any missing parents on first use; the mkdirs result is
        // not checked, so a failure shows up as a FileNotFoundException from the stream below.
        File albumPath = new File(ALBUM_PATH);
        if (!albumPath.exists()) {
            albumPath.mkdirs();
        }

        // The name is concatenated without a separator, so ALBUM_PATH must end with one for the
        // file to land inside the album directory.
        File imageFile = new File(ALBUM_PATH + filename);
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(imageFile));
        // JPEG at quality 80 of 100 is written into the buffer; flush pushes the remaining
        // buffered bytes to the file before close.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
        bos.flush();
        bos.close();
    }

}
