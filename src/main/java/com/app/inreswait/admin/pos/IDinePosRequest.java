/*
 * Talks to a local iDineSmart point-of-sale server by posting hand-built SOAP envelopes with the
 * Apache HTTP client. Each call runs in an AsyncTask, so network work stays off the main thread
 * and the results arrive back on it. Menu sync is a chain: getAuthToken stores the token in mToken
 * and starts getPosMenuNumber, whose reply starts getMenuFromPos, whose XML pushMenuToServer
 * forwards to the app's own backend through Volley. Seating a guest and opening an order each post
 * one SOAP call; order creation reads mToken, so it depends on an earlier getAuthToken run.
 * Request and reply pairs go to POSLogger, and numbered Exception labels show which call failed.
 */
package com.app.inreswait.admin.pos;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.app.inreswait.admin.InRestoWaitApplication;
import com.app.inreswait.admin.common.InRestaurantCommonResultData;
import com.app.inreswait.admin.common.InRestoJsonObjectRequest;
import com.app.inreswait.admin.common.InResturantUtility;
import com.app.inreswait.admin.common.ToastHelper;
import com.app.inreswait.admin.common.manager.InRestoNetworkRequestManager;
import com.app.inreswait.admin.orders.orderlist.view.OrderItems;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IDinePosRequest {
    /**
     * Shared instance; it keeps the Context handed to the first getInstance call.
     */
    private static IDinePosRequest mInstance;
    private Context mContext;
    /**
     * Token from the last getAuthToken run, sent as the Token header by getMenuFromPos and
     * openOrderInPos. It is null until that run finishes, and it is overwritten with whatever the
     * run returned, including null or an Invalid reply.
     */
    private String mToken;

    public IDinePosRequest(Context context) {
        // The context is used for POSLogger entries and for toasts shown from onPostExecute.
        mContext = context;
    }

    /**
     * Creates the singleton on first use; later calls return the same object and ignore the
     * context passed in.
     */
    public static IDinePosRequest getInstance(Context context) {
        if (mInstance == null)
            mInstance = new IDinePosRequest(context);
        return mInstance;
    }

    // Escapes text placed inside a SOAP element so that customer input cannot break the envelope
    private static String escapeXml(String text) {
        // The ampersand is replaced first so the & inside &lt; and &gt; is not escaped a second
        // time; for example a<b&c becomes a&lt;b&amp;c.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * This code is used to send the SOAP Webservice Request to iDinesmart Server
     * from android device.
     */
    public void getAllTableDataFromPos() {
        // Starts the table-status request; its reply only reaches Logcat, and nothing is handed
        // back to the caller.
        new GetAllTableStatusAsync().execute();
    }

    public void sendSeatedInfoToPos(Activity activity, String resId, String number, String name, int pax, String tablename,
                                    int discval, String discdes, int visit, boolean isUpdate) {
        // Shows the discount details on the calling thread before the background seat request
        // starts.
        ToastHelper.showSuccessToast(activity, "discount desc :" + discdes + " disc value :" + discval);
        new SeatRequestToPos(resId, number, name, pax, tablename, discval, discdes, visit, isUpdate).execute();
    }

    /**
     * Third step of the menu chain: posts menuNumber to GetMenuCard_xml and passes the raw XML
     * reply to pushMenuToServer. The Token header is read from mToken when the task runs.
     * getAuthToken sets mToken in its onPostExecute before this step can be reached.
     */
    public void getMenuFromPos(final String menuNumber, final String token) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String result = null;
                String xmlString = null;
                String serverURL = null;
                try {
                    xmlString = "<?xml version='1.0' encoding='utf-8'?> " + "<soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'> " +
                            "<soap:Body> <GetMenuCard_xml xmlns='http://tempuri.org/'> <menuNumber>" + menuNumber + "</menuNumber> </GetMenuCard_xml></soap:Body> </soap:Envelope>";
                    serverURL = InResturantUtility.INSTANCE.getLocalIpUrl() + "/iDineSmart/idinePOSService.asmx?op=GetMenuCard_xml";
                    HttpPost postRequest = new HttpPost(serverURL);
                    StringEntity input = new StringEntity(xmlString, "UTF-8");
                    postRequest.setHeader("Content-Type", "text/xml;charset=UTF-8");
                    postRequest.setHeader("SOAPAction", "http://tempuri.org/GetMenuCard_xml");
                    postRequest.setHeader("Token", mToken);
                    postRequest.setEntity(input);
                    // A new DefaultHttpClient is built for each call, so no connection is shared
                    // between requests.
                    HttpResponse response = new DefaultHttpClient().execute(postRequest);
                    result = EntityUtils.toString(response.getEntity());
                    Log.d("request", result);
                    // Logged under the URL plus the envelope, so the entry shows both what was
                    // sent and what came back.
                    new POSLogger(mContext).storeLogs(serverURL + xmlString, result);
                    return result;
                } catch (Exception e) {
                    // Exception 3 marks a menu-fetch failure; result stays null, so onPostExecute
                    // skips the upload.
                    new POSLogger(mContext).storeLogs(serverURL + xmlString, "Exception 3" + e.toString());
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // Runs on the main thread; a null result means the fetch threw, and nothing is
                // uploaded.
                if (result != null)
                    pushMenuToServer(result);

            }
        };
        task.execute();
    }
    /**
     * Uploads the POS menu XML unchanged, as the menu field of a JSON body, together with the
     * restaurant id read from shared preferences. With no network the menu is dropped without a
     * retry or a log entry.
     */
    private void pushMenuToServer(final String menu) {
      if(InResturantUtility.INSTANCE.isNetworkAvailable()) {
          String url = InRestoNetworkRequestManager.serverURL + "/" + "admin/parseandaddidinemenu";
          JSONObject jsonObject = new JSONObject();
          InRestoWaitApplication inRestoWaitApplication = InRestoWaitApplication.getInstance();
          String restId= inRestoWaitApplication.getSharedPreferenceItem(InRestaurantCommonResultData.GUEST_PREF_RESID);

          try {
              jsonObject.put("restId",restId);
              jsonObject.put("menu",menu);
          } catch (JSONException e) {
              e.printStackTrace();
          }
         // Both outcomes are only logged; Exception - 2 marks a failed upload.
         InRestoJsonObjectRequest request = new InRestoJsonObjectRequest(url, jsonObject, new Response.Listener<JSONObject>() {
              @Override
              public void onResponse(JSONObject response) {
                  new POSLogger(mContext).storeLogs(url +jsonObject, response.toString());
              }
          }, new Response.ErrorListener() {
              @Override
              public void onErrorResponse(VolleyError error) {
                  new POSLogger(mContext).storeLogs(url +jsonObject, "Exception - 2"+ error.toString());

              }
          });
          // Queued through the shared request manager, which is built from the application object
          // rather than from mContext.
          InRestoNetworkRequestManager.getInstance(InRestoWaitApplication.getInstance()).sendRequest(request);
      }
    }

    /**
     * First step of the menu chain: authenticates with AuthenticateUser and, on success, starts
     * getPosMenuNumber with the returned token.
     */
    public void getAuthToken() {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String result = null;
                String xmlString = null;
                String serverURL = null;
                try {
                    xmlString = "<?xml version='1.0' encoding='utf-8'?> <soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'>" +
                            "<soap:Body><AuthenticateUser xmlns='http://tempuri.org/'><UserName>INRESTO</UserName><Password>YOUR_POS_PASSWORD</Password><Imei>123456789012345</Imei></AuthenticateUser></soap:Body></soap:Envelope>";
                    serverURL = InResturantUtility.INSTANCE.getLocalIpUrl() + "/iDineSmart/idinePOSService.asmx?op=AuthenticateUser";
                    HttpPost postRequest = new HttpPost(serverURL);
                    StringEntity input = new StringEntity(xmlString, "UTF-8");
                    postRequest.setHeader("Content-Type", "text/xml;charset=UTF-8");
                    postRequest.setHeader("SOAPAction", "http://tempuri.org/AuthenticateUser");
                    postRequest.setEntity(input);
                    HttpResponse response = new DefaultHttpClient().execute(postRequest);
                    result = EntityUtils.toString(response.getEntity());
                    // Cuts the reply down to the text inside the result tags. For
                    // ...<AuthenticateUserResult>abc</AuthenticateUserResult>..., the two
                    // substrings give <AuthenticateUserResult>abc, and dropping the 24-character
                    // tag leaves abc. If the tag is absent, indexOf returns -1, substring throws,
                    // and the catch yields null.
                    String authResult = result.substring(result.indexOf("<AuthenticateUserResult>"));
                    authResult = authResult.substring(authResult.indexOf("<AuthenticateUserResult>"), authResult.indexOf("</AuthenticateUserResult>"));
                    // skip the opening <AuthenticateUserResult> tag
                    result = authResult.substring(24, authResult.length());
                    // the credentials and the token are kept out of the logs
                    Log.d("request", "auth token received");
                    new POSLogger(mContext).storeLogs(serverURL, "auth token received");
                    return result;
                } catch (Exception e) {
                    // Exception 4 marks an authentication failure.
                    new POSLogger(mContext).storeLogs(serverURL, "Exception 4" + e.toString());
                    e.printStackTrace();
                    result = null;
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // A reply containing Invalid is treated as a rejected login; the chain stops and
                // the user sees a toast.
                if (result != null && !result.contains("Invalid"))
                    getPosMenuNumber(result);
                else
                    Toast.makeText(mContext, "INVALID TOKEN FROM POS", Toast.LENGTH_SHORT).show();
                // Assigned after getPosMenuNumber has only been queued. That task's callbacks
                // cannot run before this main-thread callback returns, so the later steps read the
                // new token.
                mToken = result;
            }
        };
        task.execute();
    }

    /**
     * Second step: asks GetShiftMenuNumber for the current menu number, passing the token directly
     * in the header, then hands the number and the token to getMenuFromPos.
     */
    private void getPosMenuNumber(final String token) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String result = null;
                String xmlString = null;
                String serverURL = null;
                try {
                    xmlString = "<?xml version='1.0' encoding='utf-8'?> " +
                            "<soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' " +
                            "xmlns:xsd='http://www.w3.org/2001/XMLSchema' " +
                            "xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'> " +
                            "<soap:Body><GetShiftMenuNumber xmlns='http://tempuri.org/'></GetShiftMenuNumber>" +
                            "</soap:Body> </soap:Envelope>";
                    serverURL = InResturantUtility.INSTANCE.getLocalIpUrl() + "/iDineSmart/idinePOSService.asmx?op=GetShiftMenuNumber";
                    HttpPost postRequest = new HttpPost(serverURL);
                    StringEntity input = new StringEntity(xmlString, "UTF-8");
                    postRequest.setHeader("Content-Type", "text/xml;charset=UTF-8");
                    postRequest.setHeader("Token", token);
                    postRequest.setHeader("SOAPAction", "http://tempuri.org/GetShiftMenuNumber");
                    postRequest.setEntity(input);
                    HttpResponse response = new DefaultHttpClient().execute(postRequest);
                    result = EntityUtils.toString(response.getEntity());
                    String menuResult = result.substring(result.indexOf("<GetShiftMenuNumberResult>"));
                    // Same extraction as in getAuthToken; here the opening tag is 26 characters
                    // long, so <GetShiftMenuNumberResult>7 yields 7.
                    menuResult = menuResult.substring(menuResult.indexOf("<GetShiftMenuNumberResult>"), menuResult.indexOf("</GetShiftMenuNumberResult>"));
                    // skip the opening <GetShiftMenuNumberResult> tag
                    result = menuResult.substring(26, menuResult.length());
                    Log.d("request", result);
                    new POSLogger(mContext).storeLogs(serverURL + xmlString, result);
                    return result;
                } catch (Exception e) {
                    // Exception 5 marks a menu-number failure; the null result ends the chain with
                    // no message to the user.
                    new POSLogger(mContext).storeLogs(serverURL + xmlString, "Exception 5" + e.toString());
                    e.printStackTrace();
                    result = null;
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (result != null)
                    getMenuFromPos(result, token);
            }
        };
        task.execute();

    }

    /**
     * Posts one seatcustomer call that carries the guest's details as a JSON string inside the
     * custdetails element. The reply is only logged, so callers get no result.
     */
    public class SeatRequestToPos extends AsyncTask<Void, Void, Void> {

        private String mResId;
        private String mNumber;
        private String mName;
        private int mPax;
        private String mTableName;
        private int mDiscval;
        private String mDiscdesc;
        private int mVisit;
        private boolean mIsUpdate;

        public SeatRequestToPos(String resId, String number, String name, int pax, String tablename,
                                int discval, String discdes, int visit, boolean isUpdate) {
            mResId = resId;
            mNumber = number;
            mName = name;
            mPax = pax;
            mTableName = tablename;
            mDiscval = discval;
            mDiscdesc = discdes;
            mVisit = visit;
            mIsUpdate = isUpdate;
        }

        @Override
        protected Void doInBackground(Void... params) {
            String xmlString = "";
            String serverURL = null;

            // These keys form the custdetails payload; openOrderInPos sends the same set plus
            // Address.
            JSONObject jsonObject = new JSONObject();
            try {

                jsonObject.put("merchantId", mResId);
                jsonObject.put("merchantKey", "password");
                jsonObject.put("tables", mTableName);
                jsonObject.put("customerPhone", mNumber);
                jsonObject.put("customerName", mName);
                jsonObject.put("user", "INRESTO");
                jsonObject.put("pax", mPax);
                jsonObject.put("visits", mVisit);
                jsonObject.put("disdesc", mDiscdesc);
                jsonObject.put("discval", mDiscval);
                // The isUpdate flag passed through sendSeatedInfoToPos, sent as a JSON boolean.
                jsonObject.put("update", mIsUpdate);

                // The JSON text goes through escapeXml so that an &, < or > in a name or
                // description stays element content.
                xmlString = "<?xml version='1.0' encoding='utf-8'?> " +
                        "<soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' " +
                        "xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'> " +
                        "<soap:Body><seatcustomer xmlns='http://tempuri.org/'> " +
                        "<custdetails>" + escapeXml(jsonObject.toString()) + "</custdetails> </seatcustomer></soap:Body> </soap:Envelope>";

                // Seating uses the Order.asmx service rather than idinePOSService.asmx and sends
                // no Token header.
                serverURL = InResturantUtility.INSTANCE.getLocalIpUrl() + "/iDineSmart/Order.asmx?op=seatcustomer";

                HttpPost postRequest = new HttpPost(serverURL);

                StringEntity input = new StringEntity(xmlString, "UTF-8");
                postRequest.setHeader("Content-Type", "text/xml;charset=UTF-8");
                postRequest.setHeader("SOAPAction", "http://tempuri.org/seatcustomer");
                postRequest.setEntity(input);

                HttpResponse response = new DefaultHttpClient().execute(postRequest);
                String result = EntityUtils.toString(response.getEntity());
                Log.d("request", result);
                new POSLogger(mContext).storeLogs(serverURL + xmlString, result);


            } catch (Exception e) {
                // Exception 1 marks a seating failure. If the JSON step threw, serverURL is still
                // null here, so the log key starts with null.
                new POSLogger(mContext).storeLogs(serverURL + xmlString, "Exception 1" + e.toString());
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Requests the detail of every table for the short code inresto, using a SOAP 1.2 envelope at
     * the iDineSmart_Inresto path. Unlike the other calls, it writes nothing to POSLogger.
     */
    public class GetAllTableStatusAsync extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            String serverURL = InResturantUtility.INSTANCE.getLocalIpUrl() + "/iDineSmart_Inresto/Order.asmx";

            try {

                String soapString = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body><GetAllTableDetail xmlns=\"http://tempuri.org/\"><infshortcode>inresto</infshortcode></GetAllTableDetail></soap12:Body></soap12:Envelope>";

                HttpPost postRequest = new HttpPost(serverURL);

                StringEntity input = new StringEntity(soapString, "UTF-8");
                postRequest.setHeader("Content-Type", "text/xml;charset=UTF-8");
                postRequest.setHeader("SOAPAction", "http://tempuri.org/GetAllTableDetail");
                postRequest.setEntity(input);

                HttpResponse response = new DefaultHttpClient().execute(postRequest);
                String result = EntityUtils.toString(response.getEntity());
                // The reply is only printed; no Table objects are built from it here.
                Log.d("request", result);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }


    /**
     * This code is used to open order in pos
     *
     * @param name - customer name, number - customer phone number, address - address of the order placed
     * @param items - it contains actual order details
     */
    public void openOrderInPos(final String name, final String number, final String address,
                               final ArrayList<OrderItems> items, final double discount, final String disdesc) {
        // Builds a CreateOrder call: the customer details and the item list are turned into JSON,
        // escaped, and placed in their own elements next to the short code and cashier code.
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String result = null;
                String xmlString = "";
                String serverURL = null;
                JSONObject jsonObject = new JSONObject();
                JSONObject jsonObjectCust = new JSONObject();
                String infShortCode = InRestoWaitApplication.getInstance().getSharedPreferenceItem("idineInfSC");
                String cashierCode = InRestoWaitApplication.getInstance().getSharedPreferenceItem("idineCashCd");
                // Empty stored settings fall back to IT and 1, so an unset code is not sent as
                // empty text.
                if (infShortCode.isEmpty())
                    infShortCode = "IT";
                if (cashierCode.isEmpty())
                    cashierCode = "1";
                String restId = InRestoWaitApplication.getInstance().getSharedPreferenceItem(InRestaurantCommonResultData.GUEST_PREF_RESID);
                String idineOrderType = "P";
                JSONArray orderItems = new JSONArray();
                try {
                    jsonObject.put("ordertype", idineOrderType);
                    jsonObject.put("infshortcode", infShortCode);
                    jsonObject.put("cashiercode", cashierCode);
                    //custdetails
                    jsonObjectCust.put("merchantId", restId);
                    jsonObjectCust.put("merchantKey", "password");
                    // No table is attached: tables is empty, pax is fixed at 1 and visits at 0.
                    jsonObjectCust.put("tables", "");
                    jsonObjectCust.put("customerPhone", number);
                    jsonObjectCust.put("customerName", name);
                    jsonObjectCust.put("user", "INRESTO");
                    jsonObjectCust.put("pax", 1);
                    jsonObjectCust.put("visits", 0);
                    jsonObjectCust.put("disdesc", disdesc);
                    // The discount is sent as text, so 12.5 becomes 12.5 and 10 becomes 10.0.
                    jsonObjectCust.put("discval", String.valueOf(discount));
                    jsonObjectCust.put("update", false);
                    jsonObjectCust.put("Address", address);
                    // Each OrderItems entry becomes one JSON object; Chargeable, AddedUser and
                    // user are the same for every item. An empty list sends [].
                    for (int i = 0; i < items.size(); i++) {
                        JSONObject eachOrderItem = new JSONObject();
                        eachOrderItem.put("SitemCode", items.get(i).idineSitemId);
                        eachOrderItem.put("ItemCode", items.get(i).posId);
                        eachOrderItem.put("Rate", items.get(i).cost);
                        eachOrderItem.put("Chargeable", "Y");
                        eachOrderItem.put("Uom", items.get(i).UOM);
                        eachOrderItem.put("AddedUser", 1);
                        eachOrderItem.put("Qty", items.get(i).quantity);
                        eachOrderItem.put("user", "INRESTO");
                        orderItems.put(eachOrderItem);
                    }
                    xmlString = "<?xml version='1.0' encoding='utf-8'?> " + "<soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'> " +
                            "<soap:Body><CreateOrder xmlns='http://tempuri.org/'> <ordertype>P</ordertype> <custdetails>"
                            + escapeXml(jsonObjectCust.toString()) + "</custdetails> <orderItems>" + escapeXml(orderItems.toString()) + "</orderItems> <infshortcode>" + escapeXml(infShortCode) + "</infshortcode> <cashierCode>" + escapeXml(cashierCode) + "</cashierCode> </CreateOrder></soap:Body> </soap:Envelope>";
                    serverURL = InResturantUtility.INSTANCE.getLocalIpUrl() + "/iDineSmart/idinePOSService.asmx?op=CreateOrder";
                    HttpPost postRequest = new HttpPost(serverURL);
                    StringEntity input = new StringEntity(xmlString, "UTF-8");
                    postRequest.setHeader("Content-Type", "text/xml;charset=UTF-8");
                    postRequest.setHeader("SOAPAction", "http://tempuri.org/CreateOrder");
                    // Depends on mToken from an earlier getAuthToken run.
                    postRequest.setHeader("Token", mToken);
                    postRequest.setEntity(input);
                    HttpResponse response = new DefaultHttpClient().execute(postRequest);
                    result = EntityUtils.toString(response.getEntity());
                    Log.d("request", result);
                    new POSLogger(mContext).storeLogs(serverURL + xmlString, result);

                    return result;
                } catch (Exception e) {
                    // Exception 6 marks an order failure.
                    new POSLogger(mContext).storeLogs(serverURL + xmlString, "Exception 6" + e.toString());
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // Any non-null reply is reported as an opened order, whatever it contains; null
                // means the request threw.
                if (result != null)
                    Toast.makeText(mContext, "ORDER OPEND IN POS", Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(mContext, "ERROR IN ORDER", Toast.LENGTH_LONG).show();

            }
        };
        task.execute();
    }



}
