package com.quameren.wrapper;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Set-up shared by the tests: launching Main, playing the WebView engine, reading the stand-ins' records. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Launches Main as the launcher does, or with the given intent. */
    public static ActivityController<Main> launchMain(Intent intent) {
        Intent launch = intent != null ? intent
                : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(Main.class, launch).setup();
    }

    public static ShadowWebView web(Main main) {
        return shadowOf(main.mWebView);
    }

    /** Plays the WebView engine's part: the page at url finished loading. */
    public static void finishPage(Main main, String url) {
        web(main).getWebViewClient().onPageFinished(main.mWebView, url);
    }

    public static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Lets background work (IO coroutines, AsyncTasks, OkHttp calls) finish and its results reach the main thread. */
    public static void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
