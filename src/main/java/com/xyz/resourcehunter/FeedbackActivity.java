/*
 * Collects an email and a required feedback text, checks the text on the UI thread, then posts
 * both to the web service's addfeedback endpoint on a new background thread. MsgWrapper.wrap turns
 * the reply JSON into a Message, which goes to postHandler. On LesConst.YES the handler toasts
 * success and calls back(); otherwise it toasts the text stored under LesConst.SUBMIT. submitData
 * relies on onCreate having created postHandler first.
 */
package com.xyz.resourcehunter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.resourcehunter.base.ActivityBase;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

public class FeedbackActivity extends ActivityBase {

    private final Context context = this;

    private ImageView backBtnView;
    private TextView saveBtnView;
    private EditText feedbackMailView;
    private EditText feedbackDescView;

    /**
     * One listener for both widgets, chosen by view id.
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (R.id.backBtn == v.getId()) {
                back();
            } else if (R.id.saveBtn == v.getId()) {
                submitData();
            }
        }
    };

    private Handler postHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        saveBtnView = (TextView) findViewById(R.id.saveBtn);
        saveBtnView.setOnClickListener(activityListener);

        feedbackMailView = (EditText) findViewById(R.id.feedbackMail);

        feedbackDescView = (EditText) findViewById(R.id.feedbackDesc);

        postHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (msg.what == LesConst.YES) {
                        Toast.makeText(FeedbackActivity.this, getResources().getString(R.string.DATA_POSTED), Toast.LENGTH_SHORT).show();
                        // back() is reached only after a successful post; on failure nothing
                        // clears the fields, so the typed text stays for another try.
                        back();
                    } else {
                        Bundle b = msg.getData();
                        // The failure text comes from the bundle filled by MsgWrapper.wrap under
                        // the LesConst.SUBMIT key.
                        String noticeTip = b.getString(LesConst.SUBMIT);
                        Toast.makeText(FeedbackActivity.this, noticeTip, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // Any exception in either branch, including from back(), falls back to the
                    // DATA_UNLOADED message.
                    Toast.makeText(FeedbackActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Helpers
     */

    /**
     * Validate input data and post it.
     */
    private void submitData() {
        // The email is sent as typed: it is neither trimmed nor checked and may be empty.
        String email = feedbackMailView.getText().toString();

        String detail = feedbackDescView.getText().toString();
        // Trimming first makes whitespace-only text fail the emptiness check and keeps surrounding
        // spaces out of the length limit.
        detail = detail.trim();

        if (Utils.isNullOrEmpty(detail)) {
            Toast.makeText(this, "请填写反馈内容", Toast.LENGTH_SHORT).show();
            feedbackDescView.requestFocus();
            return;
        }
        // length counts UTF-16 code units, so 2000 Chinese characters pass while 2001 fail, and
        // characters outside the Basic Multilingual Plane count twice.
        if (detail.length() > 2000) {
            Toast.makeText(this, "反馈内容最多2000 字符", Toast.LENGTH_SHORT).show();
            feedbackDescView.requestFocus();
            return;
        }
        // Kept in a final local because the anonymous Thread below reads it; email is captured the
        // same way as an effectively final local.
        final String detailTemp = Utils.filterText(detail, "");

        Toast.makeText(context, context.getResources().getString(R.string.DATA_POSTING), Toast.LENGTH_SHORT).show();

        // The network request runs off the UI thread; each tap that passes validation starts its
        // own thread.
        new Thread() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("email", email);
                params.put("detail", detailTemp);

                String url = LesConst.WEB_SERVICE_ROOT + "/profile/addfeedback";
                String json = new RequestWS().request(context, params, url);
                Message msg = new Message();
                MsgWrapper.wrap(json, msg);
                // The result is handed to postHandler, so the toasts and back() run in
                // handleMessage rather than on this worker thread.
                postHandler.sendMessage(msg);
            }
        }.start();
    }

}
