/*
 * Collects one order's choices and totals before submission: method constants, warning texts keyed
 * by field name, and public fields whose -1 defaults mean nothing has been chosen yet.
 */
package com.calvoro.buyon.criss.model;

import com.calvoro.buyon.criss.G;
import com.calvoro.buyon.criss.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public final class OrderData {

    public static final int SEND_DAILY = 0;
    public static final int SEND_FAST = 1;
    public static final int PAY_ONLINE_0 = 0;
    public static final int PAY_ONLINE_1 = 1;
    public static final int PAY_POS = 2;
    public static final int PAY_CASH = 3;
    /**
     * The double-brace initializer reads the four strings once, when the class loads, so
     * G.appContext must be ready and a later language change is not reflected.
     */
    public static final HashMap<String, String> WARNING = new HashMap<String, String>() {{
        put("payMethod", G.appContext.getResources().getString(R.string.warning_pay_method));
        put("sendingMethod", G.appContext.getResources().getString(R.string.warning_sending_method));
        put("sendingDailyTime", G.appContext.getResources().getString(R.string.warning_daily_time));
        put("sendingDailyDate", G.appContext.getResources().getString(R.string.warning_daily_date));
    }};

    /**
     * -1 matches none of the SEND_ or PAY_ constants, which marks the choice as still open.
     */
    public int sendingMethod = -1;
    public String sendingDailyDate = "";
    public String sendingDailyTime = "";
    public int cityId = 0;
    public int payMethod = -1;
    public int amount = 0;
    public int price = 0;
    public int fee = 0;
    public int shippingCost = -1;
    public JSONArray jsonUserInfo = new JSONArray();
    public JSONArray jsonCart = new JSONArray();
    public ArrayList<Integer> jsonStoreIds = new ArrayList<>();
    public String desc = "";
}
