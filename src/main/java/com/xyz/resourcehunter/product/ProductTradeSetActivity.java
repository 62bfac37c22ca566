package com.xyz.resourcehunter.product;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.base.ActivityBase;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;
import com.xyz.state.ProductEditState;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for the trade settings of the product being edited: price with its currency and unit,
 * bonus with its currency, inventory count and pay type. Values are read from and written back to
 * the shared AppConst.proEditState, so later screens see what is entered here.
 */
public class ProductTradeSetActivity extends ActivityBase {
	private final Context context = this;
	
	private ImageView backBtnView;
	private Button finishBtnView;
	
	private ImageView payType0IconView;
	private ImageView payType1IconView;
	
	private LinearLayout priceBoxView;
	
	private TextView priceInpHeaderView;
	private EditText priceInpView;
	
	private LinearLayout payTypeBoxView;
	private LinearLayout payType0View;
	private LinearLayout payType1View;
	
	private LinearLayout inventoryInpBoxView;
	private EditText inventoryInpView;
	
	private TextView priceInpWrapHeaderView;
	private TextView priceUnitView;
	private TextView unitView;
	
	private TextView bonusUnitView;
	private EditText bonusInpView;
	
	/**
	 * This is the same object as AppConst.proEditState, so every setter below changes the app-wide
	 * edit state rather than a local copy.
	 */
	private ProductEditState proEditState = AppConst.proEditState;
	
	private Handler respCurrencyHandler;
	private Handler respUnitHandler;
	private Handler updateHandler;
	
	/**
	 * Selected pay type, taken from the tag of the clicked payType0 or payType1 row. It starts as
	 * "" and is replaced by the stored value in onCreate.
	 */
	String payType = "";
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_trade_set);
		// load the activity ui
		// go back button at the top
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		// finish button at the top
		finishBtnView = (Button) findViewById(R.id.finishBtn);
		finishBtnView.setOnClickListener(activityListener);
		priceBoxView = (LinearLayout) findViewById(R.id.priceBox);
		priceInpHeaderView = (TextView) findViewById(R.id.priceInpHeader);
		priceInpView = (EditText) findViewById(R.id.priceInp);
		inventoryInpBoxView = (LinearLayout) findViewById(R.id.inventoryInpBox);
		// The pay type must be restored before resetPayType() runs further down, or the stored
		// value would be overwritten with "".
		payType = proEditState.getPayType();
		payTypeBoxView = (LinearLayout) findViewById(R.id.payTypeBox);
		payType0View = (LinearLayout) findViewById(R.id.payType0);
		payType0View.setOnClickListener(activityListener);
		payType0IconView = (ImageView) findViewById(R.id.payType0Icon);
		// A row shows as picked only when its layout tag equals the stored pay type. If nothing is
		// stored, neither row is marked.
		if(Utils.toStringValue(payType0View.getTag()).equals(proEditState.getPayType())){
			payType0IconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
		}
		payType1View = (LinearLayout) findViewById(R.id.payType1);
		payType1View.setOnClickListener(activityListener);
		payType1IconView = (ImageView)findViewById(R.id.payType1Icon);
		if(Utils.toStringValue(payType1View.getTag()).equals(proEditState.getPayType())){
			payType1IconView.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
		}
		inventoryInpView = (EditText) findViewById(R.id.inventoryInp);
		String inventory = proEditState.getInventory();
		if(!Utils.isNullOrEmpty(inventory)) inventoryInpView.setText(inventory);
		priceInpWrapHeaderView = (TextView) findViewById(R.id.priceInpWrapHeader);
		priceUnitView = (TextView) findViewById(R.id.priceUnit);
		priceUnitView.setOnClickListener(activityListener);
		unitView = (TextView) findViewById(R.id.unit);
		unitView.setOnClickListener(activityListener);
		bonusUnitView = (TextView) findViewById(R.id.bonusUnit);
		bonusUnitView.setOnClickListener(activityListener);
		bonusInpView = (EditText) findViewById(R.id.bonusInp);
		// fill in prices
		listPrices();
		// fill in bonus information
		fillInBonus();
		// set default pay type		
		resetPayType();		
		
		// get currency data
		respCurrencyHandler = new MessageHandler(){  
            public void handleMessage(Message msg) {  
                try{      
					// check result of request
					int cid = msg.what;
					Bundle b = msg.getData();                      
					if(cid == LesConst.YES){
						String list = b.getString(AppConst.RESULT_LIST);
						if(Utils.isNullOrEmpty(list)){
							return;
						}
						try{
							// A list that does not parse is dropped silently and the cache stays
							// empty. The next visit to this screen will try the fetch again.
							JSONArray currenciesData = new JSONArray(list);
							// save values of currency into cache
							AppConst.userState.setCurrencyInfo(currenciesData);
						}catch (Exception e) {               
						}
					}else{
						// The toast is shown whenever the request result is anything other than
						// LesConst.YES.
						Toast.makeText(context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
					}	
				}catch(Exception e){
					Toast.makeText(context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				}
            }  
        };
        // get unit data
		respUnitHandler = new MessageHandler(){  
            public void handleMessage(Message msg) {  
                try{      
					// check result of request
					int cid = msg.what;
					Bundle b = msg.getData();                      
					if(cid == LesConst.YES){
						String list = b.getString(AppConst.RESULT_LIST);
						if(Utils.isNullOrEmpty(list)){
							return;
						}
						try{
							JSONArray unitsData = new JSONArray(list);
							// save values of unit into cache
							AppConst.userState.setUnitInfo(unitsData);
						}catch (Exception e) {               
						}
					}else{
						Toast.makeText(context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
					}	
				}catch(Exception e){
					Toast.makeText(context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				}
            }  
        };        
		// load data of currency from cache, once both reply handlers are set
		JSONArray currencyData = AppConst.userState.getCurrencyInfo();
		// The currency list is fetched only when the cache is missing or empty. The result is
		// cached but does not refresh any view.
		if(currencyData == null || currencyData.length() == 0){
			// create thread to pull currency data
			new PullCurrencyThread().start();
		}
		// load data of unit from cache
		JSONArray unitData = AppConst.userState.getUnitInfo();
		if(unitData == null || unitData.length() == 0){
			// create thread to pull unit data
			new PullUnitThread().start();
		}
		updateHandler = new MessageHandler(){  
            public void handleMessage(Message msg) {  
                try{                      
					int cid = msg.what;
					Bundle b = msg.getData();                      
					// Only a YES result leaves this screen, through goToNextPage(). Any other
					// result keeps the user here so the save can be retried.
					if(cid == LesConst.YES){
						// alert
						Toast.makeText(context, getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
						// go to next page
						goToNextPage();
					}else{
						Toast.makeText(context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
					}	
				}catch(Exception e){
					Toast.makeText(context, getResources().getString(R.string.service_unavailable), Toast.LENGTH_SHORT).show();
				}
            }  
        };        
	}
	
	/**
	 * Stores the price as a JSON object with keys p (value), pu (currency text, UTF-8 encoded), u
	 * (unit tag) and un (unit name, UTF-8 encoded). An empty input leaves the previously stored
	 * prices unchanged.
	 */
	private void savePrice(){
		String price = priceInpView.getText().toString().trim();
		// check value of price
		if(Utils.isNullOrEmpty(price)){
			return;
		}
		// convert to float value
		price = Utils.calculate2(Utils.toDoubleValue(price));
		// unit of price
		String unitPrice = priceUnitView.getText().toString().trim();
		String unit = (String)unitView.getTag();
		// unit
		String unitName = unitView.getText().toString().trim();
		// put prices into dictionary
		try {
			JSONObject pricesDict = new JSONObject();
			pricesDict.put("p", price);
			pricesDict.put("pu", Utils.encodeUTF8(unitPrice));
			pricesDict.put("u", unit);
			pricesDict.put("un", Utils.encodeUTF8(unitName));
			// price
			String prices = pricesDict.toString();
			proEditState.setPrices(prices);
		}catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Stores the bonus as JSON with p (value) and pu (currency text, UTF-8 encoded). An empty
	 * input keeps the earlier bonus.
	 */
	private void saveBonus(){
		String bonus = bonusInpView.getText().toString().trim();
		// check value
		if(Utils.isNullOrEmpty(bonus)){
			return;
		}
		// convert to float value
		bonus = Utils.calculate2(Utils.toDoubleValue(bonus));
		// unit of bonus
		String bonusUnit = bonusUnitView.getText().toString().trim();
		// put units into dictionary
		try {
			JSONObject bonusDict = new JSONObject();
			bonusDict.put("p", bonus);
			bonusDict.put("pu", Utils.encodeUTF8(bonusUnit));
			// bonus
			String bonusValue = bonusDict.toString();
			proEditState.setBonus(bonusValue);
		}catch (JSONException e1) {
			e1.printStackTrace();
		}
		
	}
	
	/**
     * load prices
     */
	private void listPrices(){
		String priceArr = proEditState.getPrices();
		if(!Utils.isNullOrEmpty(priceArr)){
			// The stored prices may hold several JSON objects joined by LesConst.VALUE_SP. Each
			// one overwrites the same views, so the last entry that parses is what the screen
			// shows, and entries that fail to parse are skipped.
			String[] prices = priceArr.split(LesConst.VALUE_SP);
			for(String price : prices){
				// parse price
				try {
					JSONObject priceDict = new JSONObject(price);					
					String p = priceDict.getString("p");
					String pu = Utils.decodeUTF8(priceDict.getString("pu"));
					String u = priceDict.getString("u");
					priceInpView.setText(p);
					priceUnitView.setText(pu);
					unitView.setText(Utils.getUnitName(u, context));
					unitView.setTag(u);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * show bonus information
	 */
	private void fillInBonus(){
		String bonusStr = proEditState.getBonus();
		if(!Utils.isNullOrEmpty(bonusStr)){
			try {
				JSONObject bonusDict = new JSONObject(bonusStr);
				String p = bonusDict.getString("p");
				String pu = Utils.decodeUTF8(bonusDict.getString("pu"));
				bonusUnitView.setText(pu);
				bonusInpView.setText(p);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
     * check value of price
     */
    private boolean checkPrice(){
    	String price = priceInpView.getText().toString().trim();
    	// if value of price is null
    	if(Utils.isNullOrEmpty(price)){
    		Toast.makeText(context, getString(R.string.pls_fill_buget_price), Toast.LENGTH_SHORT).show();
    		priceInpView.requestFocus();
    		return false;
    	}else{
    		// check value of price
    		if(Utils.toFloatValue(price)<0){
    			Toast.makeText(context, getString(R.string.pls_fill_buget_price_right), Toast.LENGTH_SHORT).show();
    			priceInpView.requestFocus();
    			return false;
    		}
    	}
    	return true;
    }
    /**
     * check value of pay type
     */
    private boolean checkPayType(){
    	// if value of payType is null
    	if(Utils.isNullOrEmpty(payType)){
    		Toast.makeText(context, getResources().getString(R.string.PLEASE_SELECT_A_TRANSACTION_TYPE), Toast.LENGTH_SHORT).show();
    		return false;
    	}
    	return true;
    }
    /**
     * check value of inventory count
     */
    private boolean checkInventory(){
    	String inventory = inventoryInpView.getText().toString().trim();    	
        // if value of inventory is null
    	if(Utils.isNullOrEmpty(inventory)){
    		Toast.makeText(context, getResources().getString(R.string.person_count_needed), Toast.LENGTH_SHORT).show();
    		inventoryInpView.requestFocus();
    		return false;
    	}else{
    		// check value of inventory
    		if(Utils.toIntValue(inventory) <= 0){
    			Toast.makeText(context, getResources().getString(R.string.person_count_wrong), Toast.LENGTH_SHORT).show();
        		inventoryInpView.requestFocus();
    			return false;
    		}
    	}
    	return true;
    }
    /**
     * store value of inventory count
     */
    private void saveInventory(){
    	String inventory = inventoryInpView.getText().toString().trim();
    	proEditState.setInventory(inventory);
    }
    /**
	 * save information of item edit state
	 */
	private void saveItemEditState(){		
		// put information of price into edit state 
		savePrice();
        // put information of bonus into edit state 
		saveBonus();
		// put information of inventory into edit state
		saveInventory();
	}
    /**
     * pull information of currency from server
     * @param msg
     */
    private void pullCurrencyData(Message msg) {  
        try{
        	// parameters to be submitted          
            Map<String, String> params = new HashMap<String, String>();
            // parameters needed, e.g. mode
            params.put("mode", AppConst.APP_ID);
            
            // create webservice object
            RequestWS rws = new RequestWS();
            String webServiceUrl = LesConst.WEB_SERVICE_ROOT + "/currencylist";
            String result = rws.request(context, params, webServiceUrl);
            
            // wrap value of result
            MsgWrapper.wrap(result, msg); 
        }catch(Exception e){
        	e.printStackTrace();
        }     
    }  
    /**
     * pull information of units from server
     * @param msg
     */
    private void pullUnitData(Message msg) {  
        try{
        	// parameters to be submitted          
            Map<String, String> params = new HashMap<String, String>();
            // parameters needed, e.g. mode
            params.put("mode", AppConst.APP_ID);
            
            // create webservice object
            RequestWS rws = new RequestWS();
            String webServiceUrl = LesConst.WEB_SERVICE_ROOT + "/unitlist";
            String result = rws.request(context, params, webServiceUrl);
            
            // wrap value of result
            MsgWrapper.wrap(result, msg); 
        }catch(Exception e){
        	e.printStackTrace();
        }     
    }
    /**
     * update item database
     */
    public void updateItem(){
		// Sends the edited trade fields off the UI thread, and the result comes back through
		// updateHandler on its own thread. The pay type is sent from the activity field, which
		// resetPayType has already mirrored into proEditState.
		new Thread(){
			public void run(){
				// parameters
				Map<String, String> postArgs = new HashMap<String, String>(); 
				postArgs.put("item_id", "" + proEditState.getProId());
				postArgs.put("prices", proEditState.getPrices());
				postArgs.put("bonus", proEditState.getBonus());
				postArgs.put("boundary_prices", proEditState.getBoundaryPrices());
				postArgs.put("inventory", proEditState.getInventory());
				postArgs.put("pay_type", payType);
				// web service
	        	String webServiceUrl = LesConst.WEB_SERVICE_ROOT + "/profile/app/updatetradeinfo";
	        	// call process
	    	    String result = new RequestWS().request(context, postArgs, webServiceUrl);
	    	    
	    	    // prepare to send result
	    	    Message msg = new Message();
	    	    
				MsgWrapper.wrap(result, msg);
				
	    	    updateHandler.sendMessage(msg);
			}
		}.start();
    }
    /**
     * go to next page
     */
    private void goToNextPage(){
		Intent intent = new Intent(context, CompleteProductActivity.class);
		startActivity(intent);
		// This activity is finished so the back button does not return to this screen.
		finish();
    }
	/**
	 * activity listener
	 */
	View.OnClickListener activityListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(R.id.backBtn == v.getId()){
				// dimiss the activity
				back(); 
			}else if(R.id.payType0 == v.getId() || R.id.payType1 == v.getId()){
				// get type of paying
				payType = (String)v.getTag();
				// Every child of payTypeBoxView is assumed to be a LinearLayout whose first child
				// is the ImageView icon. Any other layout here would throw a ClassCastException.
				int chCnt = payTypeBoxView.getChildCount();
				for(int i=0;i<chCnt;i++){
					LinearLayout childView = (LinearLayout)payTypeBoxView.getChildAt(i);
					// get icon of pay
					ImageView payIcon = (ImageView)childView.getChildAt(0);
					// check value of payType
					if(payType.equals(childView.getTag())){
						payIcon.setImageDrawable(getResources().getDrawable(R.drawable.yespicked));
					}else{
						payIcon.setImageDrawable(getResources().getDrawable(R.drawable.nopicked));
					}
				}
				// Persists the new choice immediately and updates the price header text to match
				// the selected pay type.
				resetPayType();
			}else if(R.id.priceUnit == v.getId()){
				// get currency list from cache
				JSONArray currencyData = AppConst.userState.getCurrencyInfo();
				// The pickers do nothing until the cached list has arrived. No fetch is triggered
				// from here.
				if(currencyData == null || currencyData.length() == 0) return;
				// currency data
				String selectCurrency = priceUnitView.getText().toString().trim();
				// call method to populate the currency list
				parseNavCurrencyData(currencyData, "price", selectCurrency);
			}else if(R.id.unit == v.getId()){
				JSONArray unitData = AppConst.userState.getUnitInfo();
				if(unitData == null || unitData.length() == 0) return;
				// select unit
				String selectUnit = (String)unitView.getTag();
				parseNavUnitData(unitData, selectUnit);
			}else if(R.id.bonusUnit == v.getId()){
				// get currency list from cache
				JSONArray currencyData = AppConst.userState.getCurrencyInfo();
				if(currencyData == null || currencyData.length() == 0) return;
				// select currency
				String bonusCurrency = bonusUnitView.getText().toString().trim();
				// call method to populate the currency list
				parseNavCurrencyData(currencyData, "bonus", bonusCurrency);
			}else if(R.id.finishBtn == v.getId()){
				// save item edit state
        		saveItemEditState();
        		// check pay type
                if(!checkPayType()) return;
                // check price
                if(!checkPrice()) return;
                // check inventory count
                if(!checkInventory()) return;
                // go back
                back();
            }			
		}
	};
	/**
	 * reset pay type
	 */
	private void resetPayType(){
		// store value of payType in cache
		proEditState.setPayType(payType);
		// update information of buget wrap
		priceInpWrapHeaderView.setText(Utils.getPayTypeText(payType, context));
	}
	/**
     * load currency data from server
     */
    class PullCurrencyThread extends Thread{
    	public void run(){
    		Message msg = new Message();          
            pullCurrencyData(msg);
            respCurrencyHandler.sendMessage(msg);
    	}
    }
    /**
     * load unit data from server
     */
    class PullUnitThread extends Thread{
    	public void run(){
    		Message msg = new Message();          
            pullUnitData(msg);
            respUnitHandler.sendMessage(msg);
    	}
    }
    /**
   	 * set currency
   	 */
   	@Override
   	public void setCurrencyData(String field,String value){
   		// The field name must be "price" or "bonus", matched without regard to case, to route the
   		// chosen currency. Any other name is ignored.
   		if("price".equalsIgnoreCase(field)){
   			priceUnitView.setText(value);
   		}else if("bonus".equalsIgnoreCase(field)){
   			bonusUnitView.setText(value);
   		}   		
   	}
   	/**
   	 * set unit
   	 */
   	@Override
   	public void setUnitData(String name,String tag){
   		unitView.setText(name);
   		unitView.setTag(tag);
   	}
}
