/*
 * Builds rows for a favorites list from delimited product strings and serves them as list adapter
 * rows. Each string is split on LesConst.VALUE_SP into positional fields. The row's add-to-cart,
 * remove, name and photo views send clicks to the activity listener, with tags that carry the
 * product id and, for some, more fields joined by LesConst.OBJECT_SP. addViews must run first,
 * since getCount and getView read only the built rows.
 */
package com.xyz.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.base.adapter.ImageLoader;
import com.xyz.resourcehunter.R;

import java.util.ArrayList;
import java.util.List;

public class ProFavListAdapter extends ImageLoader  {

	private List<View> items;
	private Context context;
	private View.OnClickListener activityListener;	
	private String[] favArr;

	public ProFavListAdapter(Context context, View.OnClickListener activityListener, String[] arr) {
		this.context = context;
		this.activityListener = activityListener;
		this.favArr = arr;
	}

	public int getCount() {
		int count = 0;
		if (items != null) {
			count = items.size();
		}
		return count;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View listView = items.get(position);
		return listView;
	}

	public List<View> getItems() {
		return items;
	}
	
	public void addViews() {
		addViews(favArr);
	}

	public void addViews(String[] proArr) {

		if (proArr != null && proArr.length > 0) {		
			
			if (items == null) {
				items = new ArrayList<View>();
			}
			
			for (int i = 0; i < proArr.length; i++) {				
				try {
					
					// Fields by index: 0 id, 1 encoded name, 2 image path under WEBSITE_ROOT, 3
					// encoded tag text, 4 price, 6 photo; index 5 is not read. A record with fewer
					// than 7 fields throws, and the row is dropped because items.add is never
					// reached.
					String[] pro = proArr[i].split(LesConst.VALUE_SP);
		            
					View listView = View.inflate(context, R.layout.fav_pro_result, null);
					listView.setTag(pro[0]);
					
					ImageView proPhoto = (ImageView) listView.findViewById(R.id.proPhoto);
					TextView proName = (TextView) listView.findViewById(R.id.proName);
					TextView proTag = (TextView) listView.findViewById(R.id.proTag);
					TextView price = (TextView) listView.findViewById(R.id.price);
					Button addToCart = (Button) listView.findViewById(R.id.addToCart);
					Button removeFav = (Button) listView.findViewById(R.id.removeFavItem);
					
					String proId = pro[0];
					
					addToCart.setTag(proId);
					addToCart.setOnClickListener(activityListener);
					
					removeFav.setTag(proId);
					removeFav.setOnClickListener(activityListener);
	            					
					String _name = Utils.decodeUTF8(pro[1]);
					// Name and photo tags keep the name still encoded; id 42 with name field n
					// gives 42, then OBJECT_SP, then n.
					String _id = proId + LesConst.OBJECT_SP + pro[1];
					
					proName.setText(_name);
					proName.setOnClickListener(activityListener);
					proName.setTag(_id);
					
					loadImage(proPhoto, LesConst.WEBSITE_ROOT + pro[2]);
					proPhoto.setTag(_id);					
					proPhoto.setOnClickListener(activityListener);
					
					String _tag = Utils.decodeUTF8(pro[3]);									
					// The decoded tag is appended to whatever text the layout already gives
					// proTag, and the view is hidden when the tag is blank after trimming.
					proTag.setText(proTag.getText() + _tag);	
					
					if ("".equals(_tag.trim())) {
						proTag.setVisibility(View.GONE);
					}
					
					String _price = pro[4];
					
					price.setText(_price);
					
					String photo = pro[6];
					
					// Replaces the plain id set earlier, so add-to-cart hands the listener id,
					// re-encoded name, price and encoded photo joined by OBJECT_SP, while
					// removeFav still carries only the id.
					addToCart.setTag(proId + LesConst.OBJECT_SP + Utils.encodeUTF8(_name) +
							LesConst.OBJECT_SP + _price + LesConst.OBJECT_SP + Utils.encodeUTF8(photo));
					
					items.add(listView);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
