// Stand-in for the HTML5 app engine's web view: it holds the app's Context and its widget folder (config.xml lies
// there), and keeps in order what reaches the page (replies and events).
package com.uzmap.pkg.uzcore;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UZWebView {

    public final Context context;
    public final File widget;
    /** What reached the page, one entry each: "success {json}", "error {json}", "event NAME {json}". */
    public final List<String> page = new ArrayList<>();

    public UZWebView(Context context, File widget) {
        this.context = context;
        this.widget = widget;
    }
}
