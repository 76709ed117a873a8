/*
 * Holds one ad entry of a placement code: its settings, its code's settings, the request and reply
 * it last won, and its weighted draw range.
 */
package com.eq4096.up.leyuan233;

import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

public class ADInfo {
    public JSONObject config;
    public JSONObject adconfig;
    public JSONObject req;
    public Object callback;
    public Object ad,ad_data;
    public boolean ready=false;
    public ViewGroup container;
    public Thread loader_thread;
    public int count_a,count_b,max;

    public void destroy(){
        container.setVisibility(View.GONE);
    }
}
