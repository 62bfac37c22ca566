package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.xyz.app.constant.LesConst;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.resourcehunter.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the lines (sub-transactions) of an order from their JSON objects. Each row's root tag is
 * the line's id as a String; listOrderItemItem is tagged with the product and removeItem with the
 * line's id, both for the activity's listener. removeItem shows only when editable and the order
 * has not been paid for or started yet.
 */
public class JsonOrderItemAdapter extends ImageLoader {
    private Context context;
    private int status;
    private boolean editable;
    private List<View> items;
    private View.OnClickListener activityListener;
    private JSONArray orderItemArr;

    public JsonOrderItemAdapter(Context context, View.OnClickListener activityListener, JSONArray orderItemArr, int status, boolean editable) {

        this.context = context;
        this.activityListener = activityListener;
        this.orderItemArr = orderItemArr;
        this.status = status;
        this.editable = editable;
    }

    public int getCount() {
        // This is zero until addViews has built rows, including when the array was null or empty.
        return (items != null ? items.size() : 0);
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int index, View view, ViewGroup parent) {
        // Returns the stored row and ignores the recycled view, so each line keeps its own view.
        return items.get(index);
    }

    public List<View> getItems() {
        return items;
    }

    /**
     * Appends a fresh set of rows each time it is called.
     */
    public void addViews() {
        this.addViews(orderItemArr);
    } // end func

    public void addViews(JSONArray orderItems) {
        if (orderItems == null) {
            return;
        }
        if (orderItems.length() == 0) {
            return;
        }
        if (items == null) {
            items = new ArrayList<View>();
        }

        // This is worked out once per batch, from the status given to the constructor. It applies
        // to every row.
        boolean removable = editable && (status == LesConst.ORDER_UNACCEPTED
                || status == LesConst.ORDER_ACCEPTED || status == LesConst.ORDER_UNPAY);

        for (int index = 0; index < orderItems.length(); index++) {

            try {
                // A non-object entry or one without "id" throws. The catch skips that line, so row
                // positions can differ from array indexes.
                JSONObject orderItem = orderItems.getJSONObject(index);
                // id is the line's own id; item_id is the product it sells.
                String id = orderItem.getString("id");
                String itemName = orderItem.optString("item_name");

                View view = View.inflate(context, R.layout.json_order_item, null);
                view.setTag(id);

                // The product the line sells, for goToProduct; a nested "product" object wins
                // over the line's own item_id and item_name.
                JSONObject productObj = orderItem.optJSONObject("product");
                if (productObj == null) {
                    productObj = new JSONObject();
                    // The fallback product carries only id, name and, when present, product_type.
                    productObj.put("id", orderItem.optString("item_id"));
                    productObj.put("name", itemName);
                    if (orderItem.has("product_type")) {
                        productObj.put("product_type", orderItem.getString("product_type"));
                    }
                }
                View productBox = view.findViewById(R.id.listOrderItemItem);
                productBox.setTag(productObj);
                productBox.setOnClickListener(activityListener);

                ImageView itemPhotoIW = (ImageView) view.findViewById(R.id.itemPhoto);
                this.loadImage(itemPhotoIW, orderItem.optString("item_photo"));

                TextView itemNameTV = (TextView) view.findViewById(R.id.itemName);
                itemNameTV.setText(itemName);

                TextView itemPriceTV = (TextView) view.findViewById(R.id.itemPrice);
                // Appended to the layout's label, which carries the currency sign.
                itemPriceTV.setText(itemPriceTV.getText() + orderItem.optString("item_price"));

                TextView itemQuantity = (TextView) view.findViewById(R.id.itemQuantity);
                // U+00D7 is the multiplication sign, so a quantity of 3 shows as "×3".
                itemQuantity.setText("\u00D7" + orderItem.optString("item_number"));

                TextView itemSubtotal = (TextView) view.findViewById(R.id.itemSubtotal);
                // Like the price, the amount follows the layout's own label.
                itemSubtotal.setText(itemSubtotal.getText() + orderItem.optString("amount"));

                TextView removeItemTV = (TextView) view.findViewById(R.id.removeItem);
                removeItemTV.setTag(id);
                removeItemTV.setOnClickListener(activityListener);
                removeItemTV.setVisibility(removable ? View.VISIBLE : View.GONE);

                items.add(view);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    } // end func

} // end class
