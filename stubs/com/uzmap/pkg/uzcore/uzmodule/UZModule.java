// Stand-in for the HTML5 app engine's module base class: the app's context, its config.xml features, its paths
// and its events to the page.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import com.uzmap.pkg.uzcore.UZWebView;

import org.json.JSONObject;
import org.xml.sax.InputSource;

import java.io.File;

import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

public class UZModule {

    protected Context mContext;
    private final UZWebView mWebView;

    public UZModule(UZWebView webView) {
        mWebView = webView;
        mContext = webView.context;
    }

    public Context context() {
        return mContext;
    }

    /** The value of <param name="param"> in <feature name="feature"> of config.xml, "" when absent. */
    public String getFeatureValue(String feature, String param) {
        File config = new File(mWebView.widget, "config.xml");
        try {
            return XPathFactory.newInstance().newXPath().evaluate("//feature[@name='" + feature
                    + "']/param[@name='" + param + "']/@value", new InputSource(config.toURI().toString()));
        } catch (XPathExpressionException e) {
            return "";
        }
    }

    public String makeRealPath(String path) {
        if (path.startsWith("widget://")) {
            return new File(mWebView.widget, path.substring(9)).getPath();
        }
        if (path.startsWith("fs://")) {
            return new File(mContext.getFilesDir(), path.substring(5)).getPath();
        }
        return path;
    }

    public void sendEventToHtml5(String name, JSONObject json) {
        mWebView.page.add("event " + name + " " + json);
    }
}
