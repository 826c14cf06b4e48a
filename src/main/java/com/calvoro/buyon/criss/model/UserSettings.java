/*
 * Holds user and store settings as public fields. Ids of -1 mean unset, paging starts at offset 0
 * with limit 2000, and the start and end times and boolean flags default to 0 and false.
 */
package com.calvoro.buyon.criss.model;

import org.json.JSONArray;

public final class UserSettings {

    public int orderId = -1;
    public int storeId = -1;
    public int userId = -1;
    public int offset = 0;
    public int limit = 2000;
    public String name = "";
    public String phone = "";
    public String address = "";
    public String email = "";
    public int startHour, startMinute, endHour, endMinute;
    public boolean notifyNew, notifySms, notifyEmail, autoAccept, showTips;
    public int sortOrder = 1;
    public int retryLimit = 5;
    public int pageSize = 5;
    public int minRating = 0;
    public JSONArray workTimes = new JSONArray();
}
