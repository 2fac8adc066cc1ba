package com.brivorix.utils;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于交互的js
 */

public class AndroidForJs {
    private long visitTime;
    private Context mContext;
    private String resultKey;
    private String cmdCode;



    public AndroidForJs(Context context) {
        this.mContext = context;
    }



    /**
     * Builds a three-element JSON array; the first element uses text for both name and address, the
     * other two are fixed. On JSONException the elements put so far are still returned.
     */
    public String jsontohtml(String text) {
        JSONArray array = new JSONArray();
        try {
            JSONObject map = new JSONObject();
            map.put("name", text);
            map.put("age", 25);
            map.put("address", text);
            array.put(map);

            map = new JSONObject();
            map.put("name", "jacky");
            map.put("age", 22);
            map.put("address", "中国北京");
            array.put(map);
            map = new JSONObject();
            map.put("name", "vans");
            map.put("age", 26);
            map.put("address", "中国深圳");
            map.put("phone", "10000000000");
            array.put(map);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array.toString();
    }


    //结束页面（完成）
    @JavascriptInterface
    public void endMyDegree(String str) {
        // Throws ClassCastException unless the context given to the constructor is an Activity.
        Activity activity = (Activity) this.mContext;
        activity.finish();
        // The toast is shown after finish(), using the same Activity context.
        Utils.toastShow(mContext,str);
    }



}
