package com.quarenia.quarenia;

import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.FingerprintStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.RecordingWebView.class, FingerprintStandIn.class})
public class ProfilingTest {
    @Test
    public void profileAnswersTheSessionIdTheServerReceived() {
        String answer = new AppHost().exec("T1", "TMXProfiling", "profile", "[]");
        Matcher session = Pattern.compile("'T1',true,1,\\[\"([0-9a-f]{32})\"\\]").matcher(answer);
        assertTrue(answer, session.find());
        assertTrue(AppHost.profiler.received.contains("YOUR_ORG_ID " + session.group(1)));
    }

    @Test
    public void anUnreachableServerAnswersThePluginsError() {
        AppHost host = new AppHost();
        host.device("profiler down");
        try {
            String answer = host.exec("T2", "TMXProfiling", "profile", "[]");
            assertTrue(answer, answer.contains("'T2',false,9,[\"Unable to get the session ID from DalsaLio."));
        } finally {
            host.device("profiler up");
        }
    }
}
