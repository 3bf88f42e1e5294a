/*
 * Tests UserKeyRegistrar against one store app, A. The queue runs posts at once, an XmppManager
 * subclass records each sent key and keeps each reply listener, and a notifier records settings
 * callbacks. Retries are timed on the main looper, which idle advances. reply(i, ...) answers the
 * i-th send using the key that send carried.
 */
package com.ralnevan.android.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserKeyRegistrarTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> sentKeys = new ArrayList<>();
    private final List<XmppManager.SdkAppRegistrationCompletedListener> replies = new ArrayList<>();
    private final List<String> notified = new ArrayList<>();
    private SdkApp sdkApp;
    private UserKeyRegistrar registrar;

    @Before
    public void setUp() {
        // Running each post at once makes store writes synchronous, so preferences can be read
        // straight after a reply.
        MainService.TaskQueue queue = new MainService.TaskQueue() {
            void post(Runnable task) {
                task.run();
            }
        };
        queue.quit();
        SdkAppStore store = new SdkAppStore(app, queue);
        sdkApp = new SdkApp();
        sdkApp.setCpId("A");
        store.addApp(sdkApp);
        // Stands in for the connection: records each request and confirms the send, as the real one does.
        XmppManager xmpp = new XmppManager(app, null) {
            void registerUserKey(String cpId, String userKey, String packageName, boolean forceUpdate,
                    SdkAppRegistrationCompletedListener listener, RegistrationCallback callback) {
                sentKeys.add(cpId + ":" + userKey);
                replies.add(listener);
                callback.onSuccess();
            }
        };
        MainService.SettingsNotifier notifier = new MainService().new SettingsNotifier() {
            void onLocationSettingsChanged(String cpId, boolean enabled, int frequency) {
                notified.add("location " + cpId + enabled + frequency);
            }

            void onNotificationSettingsChanged(String cpId, boolean enabled) {
                notified.add("notification " + cpId + enabled);
            }
        };
        // The handler is on the main looper, so its timed resends fire only as idle advances the
        // clock.
        registrar = new UserKeyRegistrar(xmpp, store, "pkg", new Handler(Looper.getMainLooper()), notifier);
    }

    private void reply(int index, boolean success, int code, String message) {
        // substring(2) drops the "A:" prefix to recover the key that was sent.
        replies.get(index).onRegistrationCompleted("A", sentKeys.get(index).substring(2), "pkg", success, code, message);
    }

    private static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void lateResultOfOlderRequestKeepsNewerKey() throws Exception {
        registrar.setUserKey("A", "k1", false, null);
        idle(1);
        registrar.setUserKey("A", "k2", false, null);
        assertEquals("k2", sdkApp.getPendingUserKey());
        reply(1, true, 0, null);
        // The older k1 result arrives after k2's success and doesn't replace the newer key.
        reply(0, true, 0, null);
        assertEquals("k2", sdkApp.getUserKey());
        idle(3600);
        // An hour later nothing was resent, because both requests were answered.
        assertEquals(2, sentKeys.size());
        assertEquals("k2", SdkApp.load(app.getSharedPreferences("SdkPreferences", 0), "0").getUserKey());
    }

    @Test
    public void nonRetryableErrorsEndTheRequestAnd2003InvalidatesTheCpId() throws Exception {
        registrar.setUserKey("A", "k", false, null);
        // Error 2003 marks the cp id invalid in memory and in preferences and notifies the
        // location and notification settings once each.
        reply(0, false, 2003, "Unknown cpId");
        assertFalse(sdkApp.isCpIdValid());
        assertFalse(SdkApp.load(app.getSharedPreferences("SdkPreferences", 0), "0").isCpIdValid());
        assertEquals(Arrays.asList("location Atrue0", "notification Atrue"), notified);
        registrar.setUserKey("A", "k", false, null);
        reply(1, false, 4001, null);
        registrar.setUserKey("A", "k", false, null);
        reply(2, false, 500, " busy ");
        idle(3600);
        // 4001 and 500 also end their requests: no resend follows in an hour, and the cp id stays
        // invalid.
        assertEquals(3, sentKeys.size());
        assertFalse(sdkApp.isCpIdValid());
        registrar.setUserKey("A", "k", false, null);
        reply(3, true, 0, null);
        // Success restores validity and notifies both settings again.
        assertTrue(sdkApp.isCpIdValid());
        assertEquals(4, notified.size());
    }

    @Test
    public void unansweredAndRetryableRequestsAreRetriedThenParkedUntilConnected() throws Exception {
        registrar.setUserKey("A", "k", false, null);
        idle(10);
        assertEquals("a request with no answer is sent again after 10 s", 2, sentKeys.size());
        // Each send and each error use one retry, so the delays are retryDelays[10], [8], ... [0].
        long[] delays = {0, 10, 10, 300, 300, 300, 1800};
        for (int i = 1; i < delays.length; i++) {
            // A null message and a blank message are alike handled as retryable errors.
            reply(i, false, 0, i % 2 == 0 ? null : " ");
            idle(delays[i] - 1);
            assertEquals(i + 1, sentKeys.size());
            idle(1);
            assertEquals(i + 2, sentKeys.size());
        }
        reply(7, false, 0, null);
        // After the last retry the request is parked: two hours pass with no send.
        idle(7200);
        assertEquals(8, sentKeys.size());
        // The connection's success callback sends the parked request again.
        registrar.onSuccess();
        assertEquals("A:k", sentKeys.get(8));
        reply(8, true, 0, null);
        assertEquals("k", sdkApp.getUserKey());
    }

    @Test
    public void unansweredRequestIsParkedOutOfRetriesAndSentAgainAfterAResultWhoseListenerIsGone() throws Exception {
        registrar.setUserKey("A", "k", false, null);
        idle(3600);
        // Unanswered, k is sent 13 times within the hour and then parked.
        assertEquals(13, sentKeys.size());
        registrar.setUserKey("A", "k2", false, new ISetUserKeyListener() {
            public void onUserKeySet(String userKey) {
            }

            public void onUserKeyRegistered(String userKey, boolean success, String errorMessage) throws RemoteException {
                throw new RemoteException();
            }
        });
        // Answers the k2 request at index 13; its listener throws RemoteException, and the parked
        // k is still sent again afterwards.
        reply(13, true, 0, null);
        assertEquals("A:k", sentKeys.get(14));
    }
}
