// Stand-in for the HTML5 app engine's module context: the params of one JS call and its callback to the page.
package com.uzmap.pkg.uzcore.uzmodule;

import com.uzmap.pkg.uzcore.UZWebView;

import org.json.JSONException;
import org.json.JSONObject;

public class UZModuleContext {

    private final UZWebView mWebView;
    private final JSONObject mParams;
    private boolean mDeleted;

    public UZModuleContext(UZWebView webView, String params) throws JSONException {
        mWebView = webView;
        mParams = new JSONObject(params);
    }

    public String optString(String name) {
        return mParams.optString(name);
    }

    public int optInt(String name) {
        return mParams.optInt(name);
    }

    public void success(JSONObject ret, boolean delete) {
        callback("success ", ret, delete);
    }

    public void error(JSONObject ret, boolean delete) {
        callback("error ", ret, delete);
    }

    private void callback(String kind, JSONObject ret, boolean delete) {
        if (!mDeleted) {
            mWebView.page.add(kind + ret);
            mDeleted = delete;
        }
    }
}
