package com.quameren.wrapper;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, the host here (not a test; surefire's default run leaves it
 * out). Launches the application and Main as the launcher does and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStarter {
    @Test
    public void start() {
        Main main = TestSupport.launchMain(null).get();
        show(main);
        // The WebView engine is not here: play its "page finished" callback for the loaded URL.
        TestSupport.finishPage(main, TestSupport.web(main).getLastLoadedUrl());
        show(main);
    }

    private static void show(Main main) {
        StringBuilder visible = new StringBuilder();
        for (View view : new View[] {main.mSplashLayout, main.mWebView, main.mErrorLayout,
                main.mOfflineLayout, main.mLoadingLayout}) {
            if (view.getVisibility() == View.VISIBLE) {
                visible.append(main.getResources().getResourceEntryName(view.getId())).append(' ');
            }
        }
        System.out.println("Screen: " + visible + "| URL loaded: " + TestSupport.web(main).getLastLoadedUrl());
    }
}
