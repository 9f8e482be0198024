/*
 * Tests iabWrapper, which forwards in-app billing results to a Unity object as messages named
 * jcbOn…. Each message carries a hand-built JSON object with a call code: 1 for setup, 2 for
 * purchase, 3 for consume, 4 for inventory and 5 for product queries. Setup needs the store's
 * billing service to resolve, which installBillingService provides. Product queries run off the
 * main thread and post their replies, so awaitMessages polls for them. Resetting ShadowLog also
 * clears what UnityMessages.sent() reports, so each assertion after a reset sees only later
 * messages.
 */
package com.ZallaVio.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Looper;

import com.ZallaVio.Aurora7.ZallaVioActivity;
import com.android.util.IabHelper;
import com.android.util.IabResult;
import com.android.util.Purchase;
import com.android.util.SkuDetails;
import com.unity3d.player.UnityMessages;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class iabWrapperTest {
    static final String PURCHASE_JSON = "{\"productId\":\"gem.pack\",\"purchaseToken\":\"t1\"}";

    /** The host's part: the store app that answers the billing service's bind intent. */
    public static void installBillingService() {
        // The Play store's billing service component; adding an intent filter for its BIND action
        // lets the bind intent resolve to it.
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(store);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForService(store, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
    }

    /** The replies that reach Unity after the background queries have posted theirs. */
    public static List<String> awaitMessages(int count) throws InterruptedException {
        // Polls for at most 500 rounds of 10 ms, about five seconds, idling the main looper each
        // round so posted replies run. It returns the list even if fewer messages arrived, so
        // callers check the size.
        for (int i = 0; i < 500 && UnityMessages.sent().size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return UnityMessages.sent();
    }

    static iabWrapper setUp() {
        installBillingService();
        // This activity becomes UnityPlayer.currentActivity, from which the buy screen is started.
        Robolectric.setupActivity(ZallaVioActivity.class);
        iabWrapper wrapper = new iabWrapper("public-key", "Shop");
        // Drops the setup logs and the setup reply, so each test starts from an empty message
        // list.
        ShadowLog.reset();
        return wrapper;
    }

    static String b64(String text) {
        // Standard Base64 with padding, the form the JsData and purchaseJs fields are compared
        // against.
        return Base64.getEncoder().encodeToString(text.getBytes());
    }

    @Test
    public void setupRepliesOnlyWhenTheBillingServiceIsPresent() {
        Robolectric.setupActivity(ZallaVioActivity.class);
        new iabWrapper("public-key", "Shop");
        assertTrue(UnityMessages.sent().isEmpty());
        // Without the service there is no reply at all, only this log line under "IabWrapper".
        assertEquals("checking google billing fail..", ShadowLog.getLogsForTag("IabWrapper").get(0).msg);

        installBillingService();
        new iabWrapper("public-key", "Shop");
        // In the setup reply, code and ret are quoted strings, unlike the bare values in the query
        // replies.
        assertTrue(UnityMessages.sent().get(0).startsWith("Shop.jcbOnIabSetupFinishedListener: {\"code\":\"1\",\"ret\":\"true\","));
    }

    @Test
    public void queryInventoryRepliesWithSkusAndPurchasesOrOnceWithItsFailure() throws Exception {
        iabWrapper wrapper = setUp();
        wrapper.queryInventory();

        // With no real store, the inventory has empty sku and purchase arrays and an empty desc.
        String reply = "{\"code\":4,\"ret\":true,\"inventory\":{\"sku\":[],\"purchase\":[]},\"desc\":\"\"}";
        assertEquals(Arrays.asList("Shop.jcbOnQueryInventoryFinished: " + reply), UnityMessages.sent());
        // Parsing checks that the hand-built reply is valid JSON; JSONObject throws otherwise.
        new JSONObject(reply);

        ShadowLog.reset();
        // Replaces the helper with one that reports a failure with a null inventory; the reply
        // then carries only code and ret false.
        ReflectionHelpers.setField(wrapper, "mHelper", new IabHelper(null, "public-key") {
            @Override
            public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
                listener.onQueryInventoryFinished(new IabResult(6, "Error."), null);
            }
        });
        wrapper.queryInventory();
        // A single failure reply, with only code and ret.
        assertEquals(Arrays.asList("Shop.jcbOnQueryInventoryFinished: {\"code\":4,\"ret\":false}"), UnityMessages.sent());
    }

    @Test
    public void queryProductsRepliesOncePerBatchOfFiveDistinctIds() throws Exception {
        iabWrapper wrapper = setUp();

        // Worked example: "a,b,a,c,d,e,f" has six distinct ids, split into [a, b, c, d, e] and
        // [f], so two replies come back.
        wrapper.queryProducts("a,b,a,c,d,e,f");
        List<String> replies = awaitMessages(2);
        assertEquals(2, replies.size());
        for (String reply : replies) {
            assertEquals("Shop.jcbOnQueryProductFinished: {\"code\":5,\"ret\":true,\"inventory\":{\"sku\":[]},\"desc\":\"\"}", reply);
            new JSONObject(reply.substring(reply.indexOf('{')));
        }
        // The two batches can finish in either order, so the logged queries are compared as a set.
        Set<String> queried = new HashSet<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IabHelper")) {
            queried.add(item.msg);
        }
        assertEquals(new HashSet<String>(Arrays.asList("querySkuDetails inapp [a, b, c, d, e]: none listed",
                "querySkuDetails inapp [f]: none listed")), queried);

        ShadowLog.reset();
        wrapper.queryProducts("a,b,c,d,e");
        // The pause gives a second batch time to appear, so a count of one shows that five
        // distinct ids make a single batch.
        Thread.sleep(100);
        assertEquals(1, awaitMessages(1).size());
    }

    @Test
    public void unpaidPurchaseComesBackThroughTheHostActivity() {
        iabWrapper wrapper = setUp();
        ShadowActivity host = shadowOf(UnityPlayer.currentActivity);

        // The request code arrives as a string and is used as the number 1001.
        wrapper.purchase("gem.pack", "1001", "payload");
        ShadowActivity.IntentForResult buy = host.getNextStartedActivityForResult();
        assertEquals(1001, buy.requestCode);
        assertEquals("gem.pack", buy.intent.getStringExtra("sku"));
        // A null result carries no purchase, so the reply has ret false, empty fields and
        // responseCode 4.
        host.receiveResult(buy.intent, Activity.RESULT_OK, null);

        assertEquals(Arrays.asList("Shop.jcbOnIabPurchaseFinished: {\"code\":2,\"ret\":false,\"sign\":\"\","
                + "\"productID\":\"\",\"purchaseJs\":\"\",\"responseCode\":4,\"desc\":\"\"}"), UnityMessages.sent());
        // Once its result has arrived, request 1001 is no longer handled.
        assertFalse(iabWrapper.HandleActivityResult(1001, Activity.RESULT_OK, null));
    }

    @Test
    public void paidPurchaseRepliesWithTheSignedPurchase() throws Exception {
        iabWrapper wrapper = setUp();

        // Calling the listener directly produces a successful purchase without a store.
        wrapper.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "OK"),
                new Purchase("inapp", PURCHASE_JSON, "sig"));

        // purchaseJs is the Base64 of the purchase JSON, and desc is that JSON with its double
        // quotes turned into single ones.
        assertEquals(Arrays.asList("Shop.jcbOnIabPurchaseFinished: {\"code\":2,\"ret\":true,\"sign\":\"sig\","
                + "\"productID\":\"gem.pack\",\"purchaseJs\":\"" + b64(PURCHASE_JSON) + "\",\"responseCode\":0,"
                + "\"desc\":\"{'productId':'gem.pack','purchaseToken':'t1'}\"}"), UnityMessages.sent());
    }

    @Test
    public void consumeRepliesAndFailsOnUnparsableData() throws Exception {
        iabWrapper wrapper = setUp();
        String failed = "Shop.jcbOnConsumeFinishedListener: {\"code\":\"3\",\"ret\":\"false\",\"desc\":\"\",\"sign\":\"\"}";

        // Data that is not a purchase gets a failed reply with an empty desc and sign.
        wrapper.consume("gem.pack", "not a purchase", "sig");
        assertEquals(Arrays.asList(failed), UnityMessages.sent());

        ShadowLog.reset();
        wrapper.consume("gem.pack", "{'productId':'gem.pack','purchaseToken':'t1'}", "sig");
        // Single-quoted purchase data gets the same failed reply from consume.
        assertEquals(Arrays.asList(failed), UnityMessages.sent());

        ShadowLog.reset();
        // A successful consume, delivered straight to the listener, replies with ret "true", the
        // quote-swapped JSON as desc, and the signature.
        wrapper.mConsumeFinishedListener.onConsumeFinished(new Purchase("inapp", PURCHASE_JSON, "sig"), new IabResult(0, "OK"));
        assertEquals(Arrays.asList("Shop.jcbOnConsumeFinishedListener: {\"code\":\"3\",\"ret\":\"true\","
                + "\"desc\":\"{'productId':'gem.pack','purchaseToken':'t1'}\",\"sign\":\"sig\"}"), UnityMessages.sent());
    }

    @Test
    public void disposedWrapperSendsNothing() throws Exception {
        iabWrapper wrapper = setUp();

        // After dispose, none of the calls below sends a message or starts the buy screen.
        wrapper.dispose();
        wrapper.queryInventory();
        wrapper.queryProducts("a");
        wrapper.purchase("gem.pack", "1001", "payload");
        wrapper.consume("gem.pack", PURCHASE_JSON, "sig");

        // The only screen asked for is the host's storage request, not the store's buy screen.
        assertEquals(112, shadowOf(UnityPlayer.currentActivity).getNextStartedActivityForResult().requestCode);
        // A count of 0 returns at once, so the list must already be empty.
        assertTrue(awaitMessages(0).isEmpty());
        // No request 1001 is pending, so the result is not handled.
        assertFalse(iabWrapper.HandleActivityResult(1001, Activity.RESULT_OK, null));
    }

    @Test
    public void skusAndPurchasesBecomeBase64Objects() throws Exception {
        // A sku becomes an object holding its JSON in Base64 under JsData.
        assertEquals("{\"JsData\":\"" + b64("{\"productId\":\"a\"}") + "\"}",
                iabWrapper._SkuToJs(new SkuDetails("{\"productId\":\"a\"}")));
        // A purchase adds ItemType and sign around its Base64 JSON.
        assertEquals("{\"ItemType\":\"inapp\",\"JsData\":\"" + b64(PURCHASE_JSON) + "\",\"sign\":\"sig\"}",
                iabWrapper._PurchaseToJs(new Purchase("inapp", PURCHASE_JSON, "sig")));
    }

    @Test
    public void jsUtilWritesNumbersAndBooleansBareAndOthersQuoted() {
        // The last argument marks the final pair: false appends a comma, and true leaves it off.
        assertEquals("\"n\":4,", JsUtil.Js_Pair("n", 4, false));
        assertEquals("\"b\":true", JsUtil.Js_Pair("b", true, true));
        assertEquals("\"s\":\"4\"", JsUtil.Js_Pair("s", "4"));
        // A long is written quoted, unlike an int.
        assertEquals("\"l\":\"4\"", JsUtil.Js_Pair("l", 4L));
        assertEquals("\"o\":[1],", JsUtil.Js_PairObj("o", JsUtil.Js_Array("1"), false));
        // Js_PairObj inserts the value as it is, so nested objects and arrays are not quoted.
        assertEquals("{\"o\":{}}", JsUtil.Js_Object(JsUtil.Js_PairObj("o", JsUtil.Js_Object(""), true)));
        assertEquals("1,2", JsUtil.Js_Append(1, true) + JsUtil.Js_Append(2, false));
        // Js_AppendString quotes each item, and the flag again drops the comma after the last one.
        assertEquals("[\"a\",\"b\"]", JsUtil.Js_Array(JsUtil.Js_AppendString("a", true) + JsUtil.Js_AppendString("b", false)));
    }
}
