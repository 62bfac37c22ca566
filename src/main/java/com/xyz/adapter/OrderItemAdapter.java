/*
 * Builds one row per delimited goods string in addViews and returns those pre-built views
 * unchanged from getView, so nothing shows until addViews runs. Each string is split on
 * LesConst.VALUE_SP, and fields are read by position. Index 2 is the UTF-8-decoded name, 3 the
 * decoded price, 4 the quantity, 5 the subtotal text and 6 the photo URL. The row and its name
 * label carry arr[1], OBJECT_SP and the name as their tag for activityListener.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.resourcehunter.R;

import java.util.ArrayList;
import java.util.List;

public class OrderItemAdapter extends ImageLoader {
    private Context context;
    private int status;
    private boolean editable;
    private List<View> items;
    private View.OnClickListener activityListener;
    private String[] orderItemArr;

    public OrderItemAdapter(Context context, View.OnClickListener activityListener, String[] orderItemArr, int status, boolean editable) {

        this.context = context;
        this.activityListener = activityListener;
        this.orderItemArr = orderItemArr;
        this.status = status;
        this.editable = editable;
    }

    public int getCount() {
        return (items != null ? items.size() : 0);
    }

    public Object getItem(int position) {
        // Returns the position itself, not the goods string.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int index, View view, ViewGroup parent) {
        // Ignores the recycled view and always returns the view built for this index.
        return items.get(index);
    }

    public List<View> getItems() {
        return items;
    }

    public void addViews() {
        this.addViews(orderItemArr);
    } // end func

    public void addViews(String[] goods_info) {
        if (goods_info == null) {
            return;
        }
        if (goods_info.length == 0) {
            return;
        }
        if (items == null) {
            items = new ArrayList<View>();
        }

        for (int index = 0; index < goods_info.length; index++) {

            try {
                String goodsEntry = goods_info[index];
                // An entry with fewer than seven fields throws an ArrayIndexOutOfBoundsException.
                // It is caught below and that entry is skipped.
                String[] arr = goodsEntry.split(LesConst.VALUE_SP);
                String itemName = Utils.decodeUTF8(arr[2]);
                View view = View.inflate(context, R.layout.order_result_details_item, null);
                view.setTag(arr[1] + LesConst.OBJECT_SP + itemName);
                view.setOnClickListener(activityListener);

                String itemPhoto  = arr[6];
                ImageView itemPhotoIW = (ImageView) view
                        .findViewById(R.id.itemPhoto);

                // The photo URL is handed to the inherited loadImage without decoding.
                this.loadImage(itemPhotoIW, itemPhoto);

                TextView itemNameTV = (TextView) view.findViewById(R.id.itemName);
                itemNameTV.setText(itemName);
                itemNameTV.setTag(arr[1] + LesConst.OBJECT_SP + itemName);

                String itemPrice = Utils.decodeUTF8(arr[3]);
                TextView itemPriceTV = (TextView) view.findViewById(R.id.itemPrice);
                // Appends to the text the layout was inflated with, so that text acts as a prefix
                // to the price.
                itemPriceTV.setText(itemPriceTV.getText() + itemPrice);

                String itemNumber = arr[4];
                TextView itemQuantity = (TextView) view.findViewById(R.id.itemQuantity);
                // The multiplication sign is put before the count, so "3" shows as "×3".
                itemQuantity.setText("\u00D7" + itemNumber);

                String unitPrice = arr[5];
                TextView itemSubtotal = (TextView) view.findViewById(R.id.itemSubtotal);
                // Appends arr[5] unchanged to the layout's existing subtotal text.
                itemSubtotal.setText(itemSubtotal.getText() + unitPrice);

                items.add(view);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    } // end func

} // end class
