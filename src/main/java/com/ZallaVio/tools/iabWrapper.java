/*
 * Connects Google Play in-app billing to Unity. Calls from Unity start setup, inventory queries,
 * product queries, purchases and consumes through an IabHelper. Each result goes back as a JSON
 * string, sent by UnityPlayer.UnitySendMessage to the object named in mEventHandler. The static
 * Instance holds the current wrapper, and HandleActivityResult forwards activity results to that
 * wrapper's helper. After dispose or a failed setup the helper is null, and the operations return
 * or log without replying; replies tag the operation with a code of 1 to 5.
 */
package com.ZallaVio.tools;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.util.Base64;
import com.android.util.IabException;
import com.android.util.IabHelper;
import com.android.util.IabResult;
import com.android.util.Inventory;
import com.android.util.Purchase;
import com.android.util.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;

public class iabWrapper {
	/**
	 * Static so that HandleActivityResult, which has no wrapper reference, can reach the current
	 * helper; it stays null until the first wrapper is constructed.
	 */
	public static iabWrapper Instance = null;
	/*
	向接收unity端的消息的GameObject路径
	即哪一个类为接健类
	*/
	private String mEventHandler;
	/**
	 * Null after dispose and after a failed setup; it is checked before each use, which turns the
	 * operations into no-ops.
	 */
	private IabHelper mHelper;
	/*
	unity 的Activity
	*/
	private Activity mActivity;
	/*
	Base64编码
	*/
	private static Charset mBase64Encode = Charset.forName("UTF-8");

	/**
	 * Returns true only when a wrapper and its helper exist and the helper accepts the result; in
	 * every other case it returns false.
	 */
	public static boolean HandleActivityResult(int requestCode,int resultCode,Intent data){
		if (Instance == null)
		{
			return false;
		}

		if (Instance.mHelper == null )
		{
			return false;
		}

		if (Instance.mHelper.handleActivityResult(requestCode,resultCode,data))
		{
			return true;
		}

		return false;
	}

	public iabWrapper(String publicKey,String EventHandler){
		// Set before setup so HandleActivityResult reaches the newest wrapper. Constructing
		// another wrapper replaces it, and the replaced wrapper's helper is disposed below.
		iabWrapper previous = Instance;
		Instance = this;
		//首先获取当前的Activity
		mActivity = UnityPlayer.currentActivity;

		mEventHandler = EventHandler;

		if (previous != null){
			previous.dispose();
		}

		// The helper is created before the availability check, so when no billing service
		// resolves, mHelper is non-null but startSetup is never called.
		mHelper = new IabHelper(mActivity, publicKey);

		mHelper.enableDebugLogging(true);
		/*
		判断当前的设备能否联到Google Play Service
		如果以下代码顺利执行的话，说明可以正确连接到Google Play
		*/
		Intent iapCheck = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		
		List<ResolveInfo> lsResolveInfo = mActivity.getApplicationContext().getPackageManager().queryIntentServices(iapCheck, 0);
		// An empty list means no installed service answers the billing bind intent; the
		// constructor then returns and Unity gets no setup message.
		if (lsResolveInfo.isEmpty()){
			Log.d("IabWrapper","checking google billing fail..");
			return;
		}

		//使用IabHelper去启动连接到google play service
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			/*
			如果连接到Google Play Service，也就是Setup成功其Reuslt将变成success 
			这里将向EventHandler发送消息，Client要是已经正确什么Receiver Object可以
			通过自行判断Response参数求处具体消息
			*/
			@Override
			public void onIabSetupFinished(IabResult result){
				if (!result.isSuccess()){
					//Send "IabSetupFinished failuer"
					UnityPlayer.UnitySendMessage(mEventHandler,"jcbOnIabSetupFinishedListener","{\"code\":\"1\",\"ret\":\"false\",\"desc\":\""+ result.toString() +"\"}");
					//then also need call dispose.
					dispose();
					return;
				}

				UnityPlayer.UnitySendMessage(mEventHandler,"jcbOnIabSetupFinishedListener","{\"code\":\"1\",\"ret\":\"true\",\"desc\":\""+ result.toString() +"\"}");
			}
		});
	}

	public void dispose(){
		/*
		释放mHelper
		*/
		if (mHelper != null){
			mHelper.dispose();
		}
		// Nulling the field makes a second dispose call skip the helper.
		mHelper = null;
	}

	/**
	db:2,请求购买
	根据传入的参数，完成Buy Intent的设置
	调用者需要设置一个Activity Result监听，否则该方法只可以
	发送请求出去，但不能监听APP端的返回值
	*/
	public void purchase(String productID,String requestCode,String productList){
		// This is parsed before the helper check, so a non-numeric code throws
		// NumberFormatException even when the helper is gone.
		int nCode = Integer.parseInt(requestCode);
		if (mHelper != null){
			// The result arrives through mPurchaseFinishedListener once the activity result is
			// passed on by HandleActivityResult; productList is passed as the last argument
			// unchanged.
			mHelper.launchPurchaseFlow(mActivity,productID,nCode,
				mPurchaseFinishedListener,productList);
		}
	}

	/*
	db:1,查询目前的Google Play Property 详情
	*/
	public void queryInventory() throws IabException{
		if (mHelper == null)
			return;

		mHelper.queryInventoryAsync(true, new IabHelper.QueryInventoryFinishedListener(){
			/*
			当查询结束一般需要向APP端通知消息，但当连接失败的时候，不需要向Listener中装入
			数据
			*/
			@Override
			public void onQueryInventoryFinished(IabResult result,Inventory inventory){
				if (result.isFailure()){
					// The failure reply is only {"code":4,"ret":false}, with no inventory or desc
					// keys.
					String retString = JsUtil.Js_Object(JsUtil.Js_Pair("code",4,false)+ JsUtil.Js_Pair("ret",false,true));

					UnityPlayer.UnitySendMessage(mEventHandler,"jcbOnQueryInventoryFinished",retString);
					return;
				}

				Log.w("====", "QueryInventory Resutl======");
				//发送参数，参数包含Code，ret,inventory,desc。
				// A missing inventory is sent as null, so the reply stays valid JSON.
				String retString = "null";

				if (inventory != null){
				String _inventoryContent = "";
				String _skuContent = "";
				String _skuTag = "";
				boolean _first = true;
				for (String sku: inventory.getAllSkus()){
					// Js_Append puts a comma before every item except the first; with no SKUs, the
					// array becomes [].
					_skuContent += JsUtil.Js_Append(_SkuToJs(inventory.getSkuDetails(sku)),_first);
					_first = false;
				}

				// isEnd is false to keep the comma that separates this pair from the purchase pair
				// added after it.
				_skuTag = JsUtil.Js_PairObj("sku",JsUtil.Js_Array(_skuContent),false);
				
				String _purchaseContent = "";
				String _purchaseTag = "";
				_first = true;
				for (String sku : inventory.getAllPurchase()){
					_purchaseContent += JsUtil.Js_Append(_PurchaseToJs(inventory.getPurchase(sku)), _first);
					_first = false;
				}
				_purchaseTag = JsUtil.Js_PairObj("purchase",JsUtil.Js_Array(_purchaseContent),true);

				_inventoryContent += _skuTag;
				_inventoryContent += _purchaseTag;

				retString = JsUtil.Js_Object(_inventoryContent);
				}

				// Built inside out: ret and then code are prepended, then the whole is wrapped,
				// e.g.
				// {"code":4,"ret":true,"inventory":{"sku":[...],"purchase":[...]},"desc":""}.
				retString = JsUtil.Js_PairObj("inventory",retString,false) + JsUtil.Js_Pair("desc","",true);

				retString = JsUtil.Js_Pair("ret",result.isSuccess(),false) + retString;
				retString = JsUtil.Js_Pair("code",4,false) + retString;
				retString = JsUtil.Js_Object(retString);

				UnityPlayer.UnitySendMessage(mEventHandler,"jcbOnQueryInventoryFinished",retString);
			}
		});
	}

	/**
	 * Callback for _queryProducAsync; it runs on the main looper with the result and the inventory
	 * that the query filled.
	 */
	public interface OnQueryProductDetail
	{
		public void onqueryProductDetaiFinished(IabResult result, Inventory inventory);
	}
	
	/**
	 * querySkuDetails is called synchronously, so it runs on a new thread and the listener is
	 * called on the main looper. An exception is printed and the listener gets response 6
	 * (error) instead of 0.
	 */
	void _queryProducAsync(final List<String> lstProductIDs, final OnQueryProductDetail listener)
	{
		if (mHelper == null)
		{
			Log.e("iabWrapper", "need setup()");
			return;
		}
	    // The handler is bound to the main looper, so the listener runs on the UI thread whichever
	    // thread called this method.
	    final Handler handler = new Handler(Looper.getMainLooper());
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {

				// The result starts as response 0 and is replaced only when querySkuDetails throws
				// one of the two caught exceptions; any other exception ends the thread with no
				// callback.
				IabResult queryResult = new IabResult(0 , "query Product Detail.");
				final Inventory detailInventory = new Inventory();
				try {
					mHelper.querySkuDetails("inapp", detailInventory,
							lstProductIDs);
				} catch (RemoteException e1) {
					e1.printStackTrace();
					queryResult = new IabResult(6 , e1.toString());
				} catch (JSONException e1) {
					e1.printStackTrace();
					queryResult = new IabResult(6 , e1.toString());
				}
				// Copied into a final local because the posted Runnable can capture only final
				// variables.
				final IabResult detailResult = queryResult;
				// With a null listener the query still runs, but its result is dropped.
				if (listener == null)
				{
					return;
				}
				
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						listener.onqueryProductDetaiFinished(detailResult, detailInventory);
					}
				});
				
			}
		});
		thread.start();
	}	

	/*
	db:5,查询指定的产品
		拆分不同的商品编号逗号分割
		例如：com.sku.1,com.sku.2,...
	*/

	public void queryProducts(String productIDs) throws IabException{
		// For example, "a,b,a,c,d,e,f" gives the batch [a,b,c,d,e] once e makes five, then [f]
		// after the loop; an empty string gives one batch holding a single empty ID.
		String[] strs = productIDs.split(",");
		
		List<String> lstQueryString = new LinkedList<String>();
		
		for (String s : strs)
		{
			// Duplicates are skipped only within the current batch, so an ID repeated after its
			// batch was sent is queried again.
			if (!lstQueryString.contains(s))
			{
					lstQueryString.add(s);
			}
			// Each batch of up to five IDs runs on its own thread and sends its own
			// jcbOnQueryProductFinished reply, so one call can produce several replies in no fixed
			// order.
			if (lstQueryString.size() >= 5)
			{
				_queryProductProcess(lstQueryString);
			    lstQueryString = new LinkedList<String>();
			}
		}
		if (lstQueryString.size() != 0)
		{
			_queryProductProcess(lstQueryString);
		}

	}

	void _queryProductProcess(final List<String> list)
	{
		_queryProducAsync(list, new OnQueryProductDetail()
		{
			@Override
			public void onqueryProductDetaiFinished(IabResult result,Inventory inventory){
				
				if (result.isFailure()){	
					String retString = JsUtil.Js_Object(JsUtil.Js_Pair("code",5,false)+ JsUtil.Js_Pair("ret",false,true));
					UnityPlayer.UnitySendMessage(mEventHandler,"jcbOnQueryProductFinished",retString);
					return;
				}

				Log.w("====", "QueryProducts Result======");
				String retString = "";
				
				if (inventory != null) {

					String _inventoryContent = "";
					String _skuContent = "";
					String _skuTag = "";
					boolean _first = true;
					for (String sku : inventory.getAllSkus()) {
						_skuContent += JsUtil.Js_Append(_SkuToJs(inventory.getSkuDetails(sku)), _first);
						_first = false;
					}

					// isEnd is true because sku is the only key here, unlike the inventory reply,
					// which also carries purchase.
					_skuTag = JsUtil.Js_PairObj("sku", JsUtil.Js_Array(_skuContent), true);

					_inventoryContent += _skuTag;

					retString = JsUtil.Js_Object(_inventoryContent);
				}

				// Built inside out like the inventory reply, but tagged with code 5.
				retString = JsUtil.Js_PairObj("inventory",retString,false) + JsUtil.Js_Pair("desc","",true);
				retString = JsUtil.Js_Pair("ret",result.isSuccess(),false) + retString;
				retString = JsUtil.Js_Pair("code",5,false) + retString;

				retString = JsUtil.Js_Object(retString);

				UnityPlayer.UnitySendMessage(mEventHandler,"jcbOnQueryProductFinished",retString);
			}
		});

		
	}
	/*
	db:3,请求消耗
	*/
	public void consume(String productID,String signedData,String signature){

		// Turns single quotes back into double quotes, undoing the swap made for the purchase
		// reply's desc, so that Purchase gets parseable JSON.
		String purchaseData = signedData.replace('\'','"');

		if (mHelper == null)
		{
			Log.e("iabWrapper", "need setup()");
			return;
		}
		Purchase objPurchase = null;

		// If the signed data does not parse, nothing is consumed and Unity gets the consume
		// failure reply.
		try{
			objPurchase = new Purchase(productID,purchaseData,signature);
		}catch (Exception ex){
			// A null purchase is allowed because the failure branch of mConsumeFinishedListener
			// never reads it.
			mConsumeFinishedListener.onConsumeFinished(null, new IabResult(6 , ex.toString()));
		}

		if (objPurchase != null){
			final Purchase currentPurchase = objPurchase;
			// The consume starts on the UI thread, not on the calling thread.
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					mHelper.consumeAsync(currentPurchase, mConsumeFinishedListener);			
				}
			});
		}

	}

	/**
	 * Sends a jcbOnIabPurchaseFinished reply tagged with code 2 for both failed and successful
	 * results.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener(){
		@Override
		public void onIabPurchaseFinished(IabResult result,Purchase purchase){
			//Purchase Finished
			//也有可能失败，如果失败，Purchase将会为null
			//需要在失败的提示中加入错误的原因码。
			int nCode = result.getResponse();

			boolean isPurchaseSucess = false;
			String retData;
			String signData;
			String code;
			String encodedJs;
			if (purchase != null){
				// Double quotes become single quotes so the JSON can sit inside the quoted desc
				// value.
				retData = purchase.getOriginalJson().replace('"','\'');
				signData = purchase.getSignature();
				code = purchase.getSku();
				// purchaseJs carries the unchanged JSON as Base64 of its UTF-8 bytes.
				encodedJs = Base64.encode(purchase.getOriginalJson().getBytes(mBase64Encode));
				isPurchaseSucess = true;
			}else{
				retData = "";
				signData = "";
				code = "";
				encodedJs = "";
				isPurchaseSucess = false;
			}

			// A failed result still reports productID and purchaseJs when a purchase object came
			// back, but sign and desc stay empty.
			if (result.isFailure()){
				String retString = JsUtil.Js_Pair("code",2,false);
				retString += JsUtil.Js_Pair("ret",false,false);
				retString += JsUtil.Js_Pair("sign","",false);
				retString += JsUtil.Js_Pair("productID",code,false);
				retString += JsUtil.Js_Pair("purchaseJs",encodedJs,false);
				// responseCode is the raw helper response, written bare because it is an Integer.
				retString += JsUtil.Js_Pair("responseCode",nCode,false);
				retString += JsUtil.Js_Pair("desc","",true);
				retString = JsUtil.Js_Object(retString);

				UnityPlayer.UnitySendMessage(mEventHandler,"jcbOnIabPurchaseFinished",retString);
				return;
			}

			//构造返回参数
			Log.i("IabPurchaseFinished === ", purchase.getOriginalJson());

			String retString = JsUtil.Js_Pair("code",2,false);
			retString += JsUtil.Js_Pair("ret",isPurchaseSucess,false);
			retString += JsUtil.Js_Pair("sign",signData ,false);
			retString += JsUtil.Js_Pair("productID",code,false);
			retString += JsUtil.Js_Pair("purchaseJs",encodedJs,false);
			retString += JsUtil.Js_Pair("responseCode",nCode,false);
			retString += JsUtil.Js_Pair("desc",retData,true);
			retString = JsUtil.Js_Object(retString);

			UnityPlayer.UnitySendMessage(mEventHandler,"jcbOnIabPurchaseFinished",retString);
		}
	};

	/**
	 * Also called directly by consume, with a null purchase, when the signed data fails to parse.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener(){
		public void onConsumeFinished(Purchase purchase,IabResult result){
			//Purchase Finished
			if (result.isSuccess()){
				Log.d("iabWrapper",  "Consumption successful. Provisioning");
				// Here code and ret are quoted strings, unlike the bare numbers and booleans in
				// the purchase and query replies.
				String retString = "{\"code\":\"3\",\"ret\":\"true\",\"desc\":\"" + purchase.getOriginalJson().replace('"','\'') +
									"\",\"sign\":\"" + purchase.getSignature() + "\"}";

				UnityPlayer.UnitySendMessage(mEventHandler,"jcbOnConsumeFinishedListener",retString);
			}else{
				UnityPlayer.UnitySendMessage(mEventHandler,"jcbOnConsumeFinishedListener","{\"code\":\"3\",\"ret\":\"false\",\"desc\":\"\",\"sign\":\"\"}");
			}
		}
	};

	/*
	将SkuDetails的Original Json以Base64编码后转为js对象
	*/
	static String _SkuToJs(SkuDetails sku){
		String retString = "";

		String _encodedOriginJs = sku.getOriginalJson();
		_encodedOriginJs = Base64.encode(_encodedOriginJs.getBytes(mBase64Encode));
		// The result is {"JsData":"<Base64>"}; each SKU sends only its encoded original JSON.
		retString += JsUtil.Js_Pair("JsData",_encodedOriginJs,true);
		retString = JsUtil.Js_Object(retString);

		return retString;
	}

	static String _PurchaseToJs(Purchase purchase){
		// The result is an object with ItemType, JsData and sign, in that order.
		String retString = JsUtil.Js_Pair("ItemType",purchase.getItemType(),false);
		String _encodedOriginJs = purchase.getOriginalJson();
		_encodedOriginJs = Base64.encode(_encodedOriginJs.getBytes(mBase64Encode));
		retString += JsUtil.Js_Pair("JsData",_encodedOriginJs,false);
		retString += JsUtil.Js_Pair("sign",purchase.getSignature(),true);
		retString = JsUtil.Js_Object(retString);

		return retString;
	}
}
