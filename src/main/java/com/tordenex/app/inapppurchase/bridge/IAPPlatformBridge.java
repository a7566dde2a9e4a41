/*
 * Connects a JavaScript-facing in-app purchase API to a billing client by turning each
 * asynchronous billing callback into a blocking call that returns a JSON string. install must run
 * first: it stores the React context and builds the shared client. Each public query then calls
 * ensureConnected, sends one async request and waits on a CountDownLatch with a timeout; if no
 * callback arrives in time, the caller gets a default result. Unsolicited purchase updates all
 * pass through one listener into onPurchasesUpdated. That method hands them to the interceptor set
 * by an open purchaseProduct flow, or, while observing is on, turns them into JSON events for
 * nativeOnPurchaseEvent.
 */
package com.tordenex.app.inapppurchase.bridge;

import android.app.Activity;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import lib.AcknowledgePurchaseParams;
import lib.BillingClient;
import lib.BillingClientStateListener;
import lib.BillingFlowParams;
import lib.CollectionsKt;
import lib.CollectionsKt__CollectionsJVMKt;
import lib.CollectionsKt__CollectionsKt;
import lib.ConsumeParams;
import lib.MatchResult;
import lib.ObjectRef;
import lib.PendingPurchasesParams;
import lib.ProductDetails;
import lib.PurchasesUpdatedListener;
import lib.QueryProductDetailsParams;
import lib.QueryPurchasesParams;
import lib.Regex;
import lib.StringsKt;
import lib.Unit;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class IAPPlatformBridge {
    public static final IAPPlatformBridge INSTANCE = new IAPPlatformBridge();
    /**
     * Set by install and read only by getCurrentActivity, to find the Activity that
     * purchaseProduct launches the billing flow from.
     */
    private static volatile ReactApplicationContext reactContext;
    /**
     * Shared client built in install and null until then, so each public call fails in
     * ensureConnected with IllegalStateException if install has not run.
     */
    private static volatile BillingClient billingClient;
    /**
     * Non-null only while purchaseProduct is waiting for the outcome of a flow it launched. While
     * set, onPurchasesUpdated forwards every update here and emits no events.
     */
    private static volatile Function2 purchaseInterceptor;
    /**
     * Gates both emitEvent and the event branch of onPurchasesUpdated. It is volatile so a change
     * made by startObserving or stopObserving on one thread is seen by the billing callback
     * thread.
     */
    public static volatile boolean observing;
    /**
     * One listener instance is given to the client builder, so every purchase update for the
     * client reaches onPurchasesUpdated.
     */
    private static final PurchasesUpdatedListener purchasesUpdatedListener =
            (billingResult, purchases) -> onPurchasesUpdated(billingResult, purchases);

    private IAPPlatformBridge() {
    }

    /**
     * Receives one JSON event string per call. The implementation is registered outside this
     * class.
     */
    private static final native void nativeOnPurchaseEvent(String json);

    /**
     * Does nothing while observing is off. If the native method is not linked, the
     * UnsatisfiedLinkError is swallowed so the billing callback that called this still completes.
     */
    private final void emitEvent(String json) {
        if (observing) {
            try {
                nativeOnPurchaseEvent(json);
            } catch (UnsatisfiedLinkError ignored) {
                // native side not loaded; the event is dropped
            }
        }

    }

    /**
     * Returns null before install or when the React context has no current Activity.
     * purchaseProduct treats null as a cancelled purchase.
     */
    private final Activity getCurrentActivity() {
        ReactContext context = reactContext;
        return context != null ? context.getCurrentActivity() : null;
    }

    /**
     * Calling this again replaces both the context and the client. Pending purchases are enabled
     * for one-time products, and the state 2 branches below report those purchases as pending.
     */
    public static final void install(ReactApplicationContext context) {
        reactContext = context;
        billingClient = BillingClient.newBuilder(context).setListener(purchasesUpdatedListener).enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();
    }

    /**
     * Turns event emission on for onPurchasesUpdated and emitEvent.
     */
    public static final void startObserving(Function1 callback) {
        observing = true;
    }

    public static final void stopObserving() {
        observing = false;
    }

    /**
     * The interceptor is checked first and, when set, takes the update and returns, so a purchase
     * made through purchaseProduct comes back as that method's result rather than as an event.
     * Otherwise, while observing, a list with response code 0 yields one event per purchase: state
     * 1 gives "purchased" and state 2 gives "pending". Other states are skipped. Any other code
     * except 1 yields a single "failed" event with an empty productId, and code 1 yields nothing.
     */
    private static final void onPurchasesUpdated(BillingResult billingResult, List purchases) {
        try {
            // The field is read once into a local so that purchaseProduct clearing it between the
            // null check and the call cannot cause a null dereference.
            Function2 interceptor = purchaseInterceptor;
            if (interceptor != null) {
                interceptor.invoke(billingResult, purchases);
                return;
            }
            if (observing) {
                if (billingResult.getResponseCode() == 0 && purchases != null) {
                    for (Purchase purchase : (List<Purchase>) purchases) {
                        if (purchase.getPurchaseState() == 1) {
                            JSONObject event = new JSONObject();
                            event.put("type", "purchased");
                            event.put("receipt", purchase.getPurchaseToken());
                            // Only the first product of a purchase is reported. An empty product
                            // list or a missing order id becomes an empty string, so the event
                            // always carries these keys.
                            String productId = (String) CollectionsKt.firstOrNull(purchase.getProducts());
                            if (productId == null) {
                                productId = "";
                            }

                            event.put("productId", productId);
                            String transactionId = purchase.getOrderId();
                            if (transactionId == null) {
                                transactionId = "";
                            }

                            event.put("transactionId", transactionId);
                            event.put("purchasedAt", purchase.getPurchaseTime());
                            INSTANCE.emitEvent(event.toString());
                        } else if (purchase.getPurchaseState() == 2) {
                            JSONObject event = new JSONObject();
                            event.put("type", "pending");
                            // Pending events carry only the type and product id, with no token,
                            // order id or time.
                            String productId = (String) CollectionsKt.firstOrNull(purchase.getProducts());
                            if (productId == null) {
                                productId = "";
                            }

                            event.put("productId", productId);
                            INSTANCE.emitEvent(event.toString());
                        }
                    }
                } else if (billingResult.getResponseCode() != 1) {
                    JSONObject event = new JSONObject();
                    event.put("type", "failed");
                    event.put("productId", "");
                    event.put("errorCode", String.valueOf(billingResult.getResponseCode()));
                    event.put("errorMessage", billingResult.getDebugMessage());
                    INSTANCE.emitEvent(event.toString());
                }
            }
        } catch (Throwable thrown) {
            // put can throw the checked JSONException; rethrow passes it, or any other throwable,
            // on unchanged.
            throw rethrow(thrown);
        }
    }

    /**
     * Returns at once if the client is ready. Otherwise it starts a connection and blocks the
     * calling thread for up to 10 seconds before deciding.
     */
    private final BillingClient ensureConnected() throws InterruptedException {
        BillingClient client = billingClient;
        if (client == null) {
            throw new IllegalStateException("BillingClient not initialized");
        } else if (client.isReady()) {
            return client;
        } else {
            // The latch is released when setup finishes or when the service disconnects. A
            // disconnect leaves connectResult empty, which is then reported the same way as a
            // timeout.
            CountDownLatch latch = new CountDownLatch(1);
            ObjectRef connectResult = new ObjectRef();
            client.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    connectResult.element = billingResult;
                    latch.countDown();
                }

                @Override
                public void onBillingServiceDisconnected() {
                    latch.countDown();
                }
            });
            latch.await(10L, TimeUnit.SECONDS);
            BillingResult setupResult = (BillingResult) connectResult.element;
            // Only response code 0 counts as connected. For example, if no callback arrives within
            // 10 seconds, setupResult is null and the message is "BillingClient connection failed:
            // timeout".
            if (setupResult != null && setupResult.getResponseCode() == 0) {
                return client;
            } else {
                BillingResult failedResult = (BillingResult) connectResult.element;
                // A failed setup with a null debug message is also reported as "timeout".
                String reason = failedResult != null ? failedResult.getDebugMessage() : null;
                if (reason == null) {
                    reason = "timeout";
                }

                throw new IllegalStateException("BillingClient connection failed: " + reason);
            }
        }
    }

    /**
     * Looks up one id as both a subscription and a one-time product in a single request. It
     * returns an empty list on a non-zero code or a timeout; otherwise it returns the client's
     * list, and purchaseProduct takes that list's first entry.
     */
    private final List<ProductDetails> queryProductDetails(BillingClient client, String productId) throws InterruptedException {
        List productList = CollectionsKt__CollectionsKt.listOf(new QueryProductDetailsParams.Product[]{
                QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType("subs").build(),
                QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType("inapp").build()});
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
        CountDownLatch latch = new CountDownLatch(1);
        ObjectRef result = new ObjectRef();
        result.element = CollectionsKt__CollectionsKt.emptyList();
        client.queryProductDetailsAsync(params, (billingResult, list) -> {
            if (billingResult.getResponseCode() == 0) {
                result.element = list;
            }

            latch.countDown();
        });
        latch.await(10L, TimeUnit.SECONDS);
        return (List) result.element;
    }

    /**
     * Reads a JSON array of ids; for example, ["a","b"] sends the four entries a/subs, a/inapp,
     * b/subs and b/inapp in one request. Malformed input throws JSONException before any request
     * is made. A non-zero code or a 15-second timeout returns "[]".
     */
    public static final String getProducts(String productIdsJson) throws InterruptedException, JSONException {
        IAPPlatformBridge bridge = INSTANCE;
        BillingClient client = bridge.ensureConnected();
        JSONArray requestedIds = new JSONArray(productIdsJson);
        List productList = new ArrayList();
        int length = requestedIds.length();

        for (int i = 0; i < length; ++i) {
            String productId = requestedIds.getString(i);
            QueryProductDetailsParams.Product subsProduct = QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType("subs").build();
            productList.add(subsProduct);
            QueryProductDetailsParams.Product inappProduct = QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType("inapp").build();
            productList.add(inappProduct);
        }

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
        CountDownLatch latch = new CountDownLatch(1);
        ObjectRef result = new ObjectRef();
        result.element = new JSONArray();
        client.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> {
            if (billingResult.getResponseCode() == 0) {
                // each id is queried as both "subs" and "inapp"; keep the first match per id
                Set seen = new LinkedHashSet();
                JSONArray jsonArray = new JSONArray();

                // Each kept entry is converted by mapProductDetails, and the output follows the
                // client's list order.
                for (ProductDetails pd : (List<ProductDetails>) productDetailsList) {
                    if (!seen.contains(pd.getProductId())) {
                        String id = pd.getProductId();
                        seen.add(id);
                        jsonArray.put(INSTANCE.mapProductDetails(pd));
                    }
                }

                result.element = jsonArray;
            }

            latch.countDown();
        });
        // A callback that arrives after the timeout can still replace result.element, but by then
        // the string has already been built and returned.
        latch.await(15L, TimeUnit.SECONDS);
        return ((JSONArray) result.element).toString();
    }

    /**
     * Reads JSON with "productId" plus optional "oldPurchaseToken" and "prorationMode". Three
     * early exits return {"status":"cancelled"}: no details found, no current Activity, and a
     * launch code other than 0. After a successful launch it blocks for up to five minutes for the
     * interceptor.
     */
    public static final String purchaseProduct(String optionsJson) throws InterruptedException, JSONException {
        IAPPlatformBridge bridge = INSTANCE;
        BillingClient client = bridge.ensureConnected();
        JSONObject options = new JSONObject(optionsJson);
        String productId = options.getString("productId");
        List productDetailsList = bridge.queryProductDetails(client, productId);
        // Only one details entry is used even when the id exists as both types; its type decides
        // whether an offer token is set below.
        ProductDetails productDetails = (ProductDetails) CollectionsKt.firstOrNull(productDetailsList);
        if (productDetails == null) {
            JSONObject cancelled = new JSONObject();
            cancelled.put("status", "cancelled");
            return cancelled.toString();
        } else {
            BillingFlowParams.Builder flowBuilder = BillingFlowParams.newBuilder();
            BillingFlowParams.ProductDetailsParams.Builder productParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails);
            // Subscription details are launched with the token of their first offer. One-time
            // products have null offer details and skip this step.
            if (productDetails.getSubscriptionOfferDetails() != null) {
                List offers = productDetails.getSubscriptionOfferDetails();
                ProductDetails.SubscriptionOfferDetails firstOffer = (ProductDetails.SubscriptionOfferDetails) CollectionsKt.firstOrNull(offers);
                String offerToken = firstOffer != null ? firstOffer.getOfferToken() : null;
                if (offerToken != null) {
                    productParamsBuilder.setOfferToken(offerToken);
                }
            }

            flowBuilder.setProductDetailsParamsList(CollectionsKt__CollectionsJVMKt.listOf(productParamsBuilder.build()));
            // Present only when replacing an existing subscription. prorationMode defaults to 1
            // when absent and is passed as the replacement mode.
            if (options.has("oldPurchaseToken")) {
                String oldPurchaseToken = options.getString("oldPurchaseToken");
                int prorationMode = 1;
                if (options.has("prorationMode")) {
                    prorationMode = options.getInt("prorationMode");
                }

                flowBuilder.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldPurchaseToken(oldPurchaseToken).setSubscriptionReplacementMode(prorationMode).build());
            }

            Activity activity = bridge.getCurrentActivity();
            if (activity == null) {
                JSONObject cancelled = new JSONObject();
                cancelled.put("status", "cancelled");
                return cancelled.toString();
            } else {
                CountDownLatch latch = new CountDownLatch(1);
                JSONObject initial = new JSONObject();
                initial.put("status", "cancelled");
                // The reference starts as cancelled, so a timeout, a failed update or an update
                // with no matching purchase all return cancelled.
                AtomicReference reference = new AtomicReference(initial);
                // purchase updates are routed here instead of the observer while the flow is open
                purchaseInterceptor = (resultArg, purchasesArg) -> {
                    try {
                        BillingResult result = (BillingResult) resultArg;
                        List list = (List) purchasesArg;
                        // Only a code-0 update with a list can change the result; any other update
                        // just releases the latch below.
                        if (result.getResponseCode() == 0 && list != null) {
                            for (Purchase purchase : (List<Purchase>) list) {
                                // A purchase counts if it names the requested id or if it is the
                                // only purchase delivered. When several purchases match, each
                                // later one overwrites the reference, so the last purchased or
                                // pending entry wins.
                                if (!purchase.getProducts().contains(productId) && list.size() != 1) {
                                    continue;
                                }

                                if (purchase.getPurchaseState() == 1) {
                                    JSONObject purchased = new JSONObject();
                                    purchased.put("status", "purchased");
                                    purchased.put("receipt", purchase.getPurchaseToken());
                                    String purchasedProductId = (String) CollectionsKt.firstOrNull(purchase.getProducts());
                                    if (purchasedProductId == null) {
                                        // Unlike the event path, this falls back to the requested
                                        // id rather than an empty string.
                                        purchasedProductId = productId;
                                    }

                                    purchased.put("productId", purchasedProductId);
                                    String transactionId = purchase.getOrderId();
                                    if (transactionId == null) {
                                        transactionId = "";
                                    }

                                    purchased.put("transactionId", transactionId);
                                    purchased.put("purchasedAt", purchase.getPurchaseTime());
                                    reference.set(purchased);
                                } else if (purchase.getPurchaseState() == 2) {
                                    JSONObject pending = new JSONObject();
                                    pending.put("status", "pending");
                                    pending.put("productId", productId);
                                    reference.set(pending);
                                }
                            }
                        }

                        // Counted down for every update, including failures, so one update always
                        // ends the wait with whatever the reference holds at that point.
                        latch.countDown();
                        return Unit.INSTANCE;
                    } catch (Throwable thrown) {
                        throw rethrow(thrown);
                    }
                };
                // The interceptor is set before launching so that an update arriving right after
                // the launch is not sent down the observer path.
                BillingResult launchResult = client.launchBillingFlow(activity, flowBuilder.build());
                if (launchResult.getResponseCode() != 0) {
                    // Cleared on a failed launch so later updates reach the observer again.
                    purchaseInterceptor = null;
                    JSONObject cancelled = new JSONObject();
                    cancelled.put("status", "cancelled");
                    return cancelled.toString();
                } else {
                    latch.await(5L, TimeUnit.MINUTES);
                    // Cleared after the wait, whether the latch was released or the five minutes
                    // ran out, so later updates return to the observer path.
                    purchaseInterceptor = null;
                    return ((JSONObject) reference.get()).toString();
                }
            }
        }
    }

    /**
     * Fills one array with subscriptions first, then one-time purchases. Each query waits up to 10
     * seconds on its own, so the call can take about 20 seconds, and a type that times out adds
     * nothing.
     */
    public static final String restorePurchases() throws InterruptedException {
        IAPPlatformBridge bridge = INSTANCE;
        BillingClient client = bridge.ensureConnected();
        JSONArray purchasesJson = new JSONArray();
        bridge.queryAndCollectPurchases(client, "subs", purchasesJson);
        bridge.queryAndCollectPurchases(client, "inapp", purchasesJson);
        return purchasesJson.toString();
    }

    /**
     * Tries to consume the token first and, if consuming returns a non-zero code, acknowledges it
     * instead. Returns after the final callback or after 10 seconds; the outcome is not reported
     * to the caller.
     */
    public static final void finishTransaction(String purchaseToken) throws InterruptedException {
        BillingClient client = INSTANCE.ensureConnected();
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        CountDownLatch latch = new CountDownLatch(1);
        client.consumeAsync(consumeParams, (billingResult, ignoredToken) -> {
            if (billingResult.getResponseCode() != 0) {
                // consuming failed; acknowledge the purchase instead
                AcknowledgePurchaseParams ackParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
                // In this branch the latch is released only by the acknowledge callback, so the
                // wait covers both requests.
                client.acknowledgePurchase(ackParams, ackResult -> latch.countDown());
            } else {
                latch.countDown();
            }
        });
        latch.await(10L, TimeUnit.SECONDS);
    }

    /**
     * Appends to the caller's array in place, which lets restorePurchases collect both product
     * types into one result. Only purchases in state 1 are added; each entry has the same fields
     * as a purchased event but no type.
     */
    private final void queryAndCollectPurchases(BillingClient client, String productType, JSONArray result) throws InterruptedException {
        QueryPurchasesParams queryParams = QueryPurchasesParams.newBuilder().setProductType(productType).build();
        CountDownLatch latch = new CountDownLatch(1);
        client.queryPurchasesAsync(queryParams, (billingResult, purchases) -> {
            try {
                if (billingResult.getResponseCode() == 0) {
                    for (Purchase purchase : (List<Purchase>) purchases) {
                        if (purchase.getPurchaseState() == 1) {
                            JSONObject item = new JSONObject();
                            String productId = (String) CollectionsKt.firstOrNull(purchase.getProducts());
                            if (productId == null) {
                                productId = "";
                            }

                            item.put("productId", productId);
                            String transactionId = purchase.getOrderId();
                            if (transactionId == null) {
                                transactionId = "";
                            }

                            item.put("transactionId", transactionId);
                            item.put("purchasedAt", purchase.getPurchaseTime());
                            item.put("receipt", purchase.getPurchaseToken());
                            result.put(item);
                        }
                    }
                }

                latch.countDown();
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        });
        // On a timeout this returns without adding anything, and a late callback can still append
        // to the array.
        latch.await(10L, TimeUnit.SECONDS);
    }

    /**
     * Details with at least one subscription offer are typed "auto_renewable_subscription" and
     * priced from the last pricing phase of the first offer. All other details are typed
     * "consumable": they take one-time offer pricing when present, and otherwise get a zero price
     * and empty strings. The name and description are added in every case.
     */
    private final JSONObject mapProductDetails(ProductDetails productDetails) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("productId", productDetails.getProductId());
            List subscriptionOffers = productDetails.getSubscriptionOfferDetails();
            if (subscriptionOffers != null && !subscriptionOffers.isEmpty()) {
                obj.put("type", "auto_renewable_subscription");
                ProductDetails.SubscriptionOfferDetails offerDetails = (ProductDetails.SubscriptionOfferDetails) CollectionsKt.first(subscriptionOffers);
                List pricingPhases = offerDetails.getPricingPhases().getPricingPhaseList();
                ProductDetails.PricingPhase phase = (ProductDetails.PricingPhase) CollectionsKt.lastOrNull(pricingPhases);
                if (phase != null) {
                    obj.put("displayPrice", phase.getFormattedPrice());
                    // The price arrives in micros; for example, 4990000 micros divided by 1000000
                    // gives 4.99.
                    obj.put("price", (double) phase.getPriceAmountMicros() / (double) 1000000);
                    obj.put("currencyCode", phase.getPriceCurrencyCode());
                    // The subscription period fields are added only when the last phase exists and
                    // its period parses.
                    this.parseBillingPeriod(phase.getBillingPeriod(), obj);
                }
            } else {
                ProductDetails.OneTimePurchaseOfferDetails otp = productDetails.getOneTimePurchaseOfferDetails();
                if (otp != null) {
                    obj.put("type", "consumable");
                    obj.put("displayPrice", otp.getFormattedPrice());
                    obj.put("price", (double) otp.getPriceAmountMicros() / (double) 1000000);
                    obj.put("currencyCode", otp.getPriceCurrencyCode());
                } else {
                    obj.put("type", "consumable");
                    obj.put("displayPrice", "");
                    obj.put("price", 0);
                    obj.put("currencyCode", "");
                }
            }

            obj.put("displayName", productDetails.getName());
            obj.put("description", productDetails.getDescription());
            return obj;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Writes the unit and value of the first number-letter pair only. "P2W" gives week and 2,
     * while "P1Y6M" gives year and 1 because find returns the first match. A string with no match
     * adds no keys.
     */
    private final void parseBillingPeriod(String period, JSONObject obj) throws JSONException {
        // ISO 8601 period such as "P1M" or "P3Y"
        Regex pattern = new Regex("P(\\d+)([YMWD])");
        MatchResult match = Regex.find$default(pattern, period, 0, 2, (Object) null);
        if (match != null) {
            // toIntOrNull returns null for a digit run beyond int range, and then no keys are
            // written.
            Integer parsedValue = StringsKt.toIntOrNull((String) match.getGroupValues().get(1));
            if (parsedValue != null) {
                int value = parsedValue;
                String unit = (String) match.getGroupValues().get(2);
                // A one-letter string's hash equals its character code, so each case picks one
                // letter, and equals confirms it before the fields are written.
                switch (unit.hashCode()) {
                    case 68:
                        if (unit.equals("D")) {
                            obj.put("subscriptionPeriodUnit", "day");
                            obj.put("subscriptionPeriodValue", value);
                        }
                        break;
                    case 77:
                        if (unit.equals("M")) {
                            obj.put("subscriptionPeriodUnit", "month");
                            obj.put("subscriptionPeriodValue", value);
                        }
                        break;
                    case 87:
                        if (unit.equals("W")) {
                            obj.put("subscriptionPeriodUnit", "week");
                            obj.put("subscriptionPeriodValue", value);
                        }
                        break;
                    case 89:
                        if (unit.equals("Y")) {
                            obj.put("subscriptionPeriodUnit", "year");
                            obj.put("subscriptionPeriodValue", value);
                        }
                }
            }
        }

    }

    // Rethrows any throwable unchanged without having to declare checked exceptions.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
