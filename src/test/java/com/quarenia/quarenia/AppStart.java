/*
 * Runs one AppHost session driven by standard input until the input ends. It first prints the
 * sign-in service URL and the startup scripts. Each non-blank line is then echoed with "> ": lines
 * starting with { are posted to the bridge, and all others are device words followed by settle.
 * Scripts print with "js: " and problems with "! ".
 */
package com.quarenia.quarenia;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.FingerprintStandIn;

/**
 * The app's start (README): runs the app under Robolectric, reads bridge messages and device
 * words from standard input, and prints every JavaScript the app hands to the WebView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.RecordingWebView.class, FingerprintStandIn.class})
public class AppStart {
    @Test
    public void run() throws Exception {
        AppHost host = new AppHost();
        System.out.println("sign-in service: " + AppHost.signIn.url());
        host.settle().forEach(AppStart::print);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("> " + line);
            // A RuntimeException from any line is printed and the loop goes on, so one bad line
            // does not end the session.
            try {
                if (line.trim().startsWith("{")) {
                    host.post(line).forEach(AppStart::print);
                } else if (!host.device(line)) {
                    System.out.println("! unknown device word: " + line);
                } else {
                    host.settle().forEach(AppStart::print);
                }
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
        }
    }

    private static void print(String script) {
        System.out.println("js: " + script);
    }
}
