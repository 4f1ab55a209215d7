/*
 * Holds a revenue amount, an optional currency and JSON data for an event. The revenue setters
 * validate before assigning, so a rejected amount or currency is logged and the previous values
 * stay in place. Bundle data is copied key by key into a fresh JSONObject.
 */
package com.lorredex.push;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class ChabokEvent {

    protected Double revenue;
    protected String currency;
    protected JSONObject data;


    private boolean checkCurrency(String currency) {
        if (currency == null) {
            ChabokLogger.error(ChabokLogger.className, "Currency must be set with revenue");
            return false;
        }
        if (currency.equals("")) {
            ChabokLogger.error(ChabokLogger.className, "Currency is empty");
            return false;
        }
        return true;
    }

    private boolean checkRevenue(Double revenue) {
        // The double overloads autobox their argument, so this null branch is never taken from
        // them.
        if (revenue == null) {
            ChabokLogger.error(ChabokLogger.className, "Amount is null");
            return false;
        }
    	if(revenue < 0.0){
            ChabokLogger.error(ChabokLogger.className, "Invalid amount " + revenue);
    		return false;
    	}

        return true;
    }

    /**
     * An invalid amount leaves revenue null, because the setter returns before assigning.
     */
    public ChabokEvent(double revenue) {
        this.setRevenue(revenue);
    }

    public ChabokEvent(double revenue, String currency) {
        this.setRevenue(revenue, currency);
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public void setData(Bundle bundle) {
        // A null bundle leaves any earlier data unchanged.
        if (bundle == null) return;
        JSONObject jsonObject = new JSONObject();
        for (String key : bundle.keySet()) {
            try {
                jsonObject.put(key, PushDeviceUtils.wrapForJson(bundle.get(key)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // This replaces earlier data as a whole and does not merge with it.
        this.data = jsonObject;
    }


    public void setRevenue(double amount) {
        if(!checkRevenue(amount)) return;
        this.revenue = amount;
    }

    public void setRevenue(double amount,String currency) {
    	// Both checks run before either field is written. For example, (10.0, "") keeps the old
    	// revenue and the old currency.
    	if(!checkRevenue(amount)) return;
        if(!checkCurrency(currency)) return;
        this.revenue = amount;
        this.currency = currency;
    }

}
