/*
 * Builds one message row per JSON message in addViews and serves those same views from getView, so
 * no view is recycled or inflated there. getCount comes from items, so nothing appears until
 * addViews has run. Each row shows the fixed sys_msg name, the post time and the detail as HTML
 * with clickable links. The skip control carries the message id as its tag and reports clicks to
 * activityListener.
 */
package com.xyz.adapter;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xyz.adapter.holder.MsgListHolder;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.AppTagHandler;
import com.xyz.assistant.ImageCircleView;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.resourcehunter.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeListAdapter extends ImageLoader {

    private Context context;
    /**
     * Read only by the no-argument addViews. It may be null, in which case no rows are built.
     */
    private JSONArray msgArr;
    private List<View> items;
    private View.OnClickListener activityListener;

    public NoticeListAdapter(Context context, JSONArray msgArr, View.OnClickListener activityListener) {
        this.context = context;
        this.msgArr = msgArr;
        this.activityListener = activityListener;
    } // end constr


    public int getCount() {
        return (items != null ? items.size() : 0);
    }

    public Object getItem(int position) {
        // Throws when the position is past the end of a non-null list.
        return (items != null ? items.get(position) : null);
    }

    public Object removeItem(int position) {
        // Removes the pre-built row itself, so the next getCount and getView calls no longer
        // include it.
        return (items != null ? items.remove(position) : null);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Always returns the pre-built view at this index. The first time, its tag is the message id
     * string set in addViews. That id is moved into a new MsgListHolder, which then replaces the
     * tag. A later call with the same view reuses that holder.
     */
    public View getView(int index, View view, ViewGroup parent) {

        MsgListHolder mlh = null;
        if (view != null && view == items.get(index)) {
            mlh = (MsgListHolder) view.getTag();
        } else {
            view = items.get(index);
            mlh = new MsgListHolder();
            mlh.skipMsgBtn = (TextView) view.findViewById(R.id.skipMsg);

            String itemId = "";
            if (view.getTag() instanceof MsgListHolder) {
                // This branch covers a row already wrapped by an earlier call that arrives with a
                // different view. The id is read from the existing holder.
                itemId = ((MsgListHolder) view.getTag()).itemId;
            } else {
                itemId = (String) view.getTag();
            }

            mlh.itemId = itemId;
            mlh.skipMsgBtn.setOnClickListener(activityListener);
        }

        view.setTag(mlh);
        return view;
    }

    public List<View> getItems() {
        return items;
    }

    /**
     * Empties the list but keeps it. Returns false only when addViews never created it.
     */
    public boolean removeAllItems() {
        if (items == null) {
            return false;
        }
        items.clear();
        return true;
    }

    public void addViews() {
        this.addViews(msgArr);
    }// end func

    public void addViews(JSONArray msgArr) {

        if (msgArr == null) {
            return;
        }

        if (msgArr.length() == 0) {
            return;
        }

        if (items == null) {
            items = new ArrayList<View>();
        }

        for (int i = 0; i < msgArr.length(); i++) {
            // Each message has its own try block. A malformed message prints its stack trace and
            // is skipped, and the rest are still added.
            try {
                JSONObject jo = msgArr.getJSONObject(i);
                String id = jo.getString("id");
                String from_id = jo.getString("from_id");
                String from_name = context.getResources().getString(R.string.sys_msg);

                String detail = jo.getString("detail");
                int status = Utils.toIntValue(jo.getString("status"));
                String add_time = jo.getString("add_time");

                View msgItem = View.inflate(context, R.layout.msg_item, null);
                msgItem.setTag(id);

                ImageCircleView posterPhoto = (ImageCircleView) msgItem.findViewById(R.id.posterPhoto);
                TextView posterName = (TextView) msgItem.findViewById(R.id.posterName);
                TextView postTime = (TextView) msgItem.findViewById(R.id.postTime);

                TextView msgText = (TextView) msgItem.findViewById(R.id.msgText);

                TextView skipMsg = (TextView) msgItem.findViewById(R.id.skipMsg);
                skipMsg.setTag(id);
                skipMsg.setOnClickListener(activityListener);
                // The skip control is made visible only for unread messages. For the others, the
                // layout's own default visibility applies.
                if (status == LesConst.UN_READ) {
                    skipMsg.setVisibility(View.VISIBLE);
                }

                posterPhoto.setTag(from_id);

                posterName.setText(from_name);
                posterName.setTag(from_id);
                postTime.setText(add_time);
                // Detail is parsed as HTML with AppTagHandler for extra tags. LinkMovementMethod
                // makes the links in it respond to taps.
                msgText.setText(Html.fromHtml(detail, null, new AppTagHandler()));
                msgText.setClickable(true);
                msgText.setMovementMethod(LinkMovementMethod.getInstance());

                items.add(msgItem);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}// end class
