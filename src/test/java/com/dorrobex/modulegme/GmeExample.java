/*
 * Replays a script of JS calls against GmeModule under Robolectric and prints each line's page
 * output, for watching the module rather than asserting. Each line splits at its first space into
 * a method name and JSON params and is invoked reflectively. The main looper then idles so that
 * polled SDK events land before the page list is printed and cleared.
 */
package com.dorrobex.modulegme;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * The start: plays the HTML5 app engine for GmeModule. Each line of -Dcalls (default example/calls.txt) is a JS
 * call "NAME {json params}", or "wait MS"; what reaches the page after it is printed.
 * Run with: mvn -q test -Dtest=GmeExample [-Dwidget=DIR] [-Dcalls=FILE] [-Dgme.mic=WAV]
 */
@RunWith(RobolectricTestRunner.class)
public class GmeExample {

    @Test
    public void run() throws Exception {
        // Keeps a -Dgme.mic given on the command line; the stub SDK reads its mic input from this
        // property.
        System.setProperty("gme.mic", System.getProperty("gme.mic", "example/voice.wav"));
        UZWebView webView = new UZWebView(RuntimeEnvironment.getApplication(),
                new File(System.getProperty("widget", "example/widget")));
        GmeModule module = new GmeModule(webView);
        int toasts = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] call = line.split(" ", 2);
            // Looper time after a call; a wait line sets its own, so wait 900 advances the clock
            // and the polls by 900 ms.
            long ms = 100;
            try {
                if (call[0].equals("wait")) {
                    ms = Long.parseLong(call[1]);
                } else {
                    // A line without params gets {}. Errors thrown inside the module arrive
                    // wrapped and print their cause, while a missing method or bad JSON falls to
                    // the second catch.
                    GmeModule.class.getMethod("jsmethod_" + call[0], UZModuleContext.class).invoke(module,
                            new UZModuleContext(webView, call.length > 1 ? call[1] : "{}"));
                }
            } catch (InvocationTargetException e) {
                System.out.println("threw " + e.getCause());
            } catch (Exception e) {
                System.out.println("threw " + e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
            webView.page.forEach(System.out::println);
            webView.page.clear();
            // The toast count only grows, so a change means a toast since the last line; only the
            // latest one is printed.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast " + ShadowToast.getTextOfLatestToast());
            }
        }
    }
}
