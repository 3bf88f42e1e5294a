/*
 * Registers a user key for an app's cpId through XmppManager and retries on failure. setUserKey
 * builds a timestamped request. sendRequest records the key as pending and sends it, and the send
 * callback arms a 10 s timeout. The completion listener applies a success only if it is newer than
 * the last one applied for that cpId, and marks the cpId invalid on error 2003. Other retryable
 * failures are rescheduled with delays from retryDelays. Requests that run out of retries are
 * parked in pendingRequests and sent again when the XMPP connection reports success or another
 * registration ends without a retryable error.
 */
package com.ralnevan.android.sdk;

import android.os.Handler;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Vector;

class UserKeyRegistrar implements XmppManager.RegistrationCallback {
	private SdkAppStore appStore;
    /**
     * Static, so all registrars share one list.
     */
    private static List<Integer> nonRetryableErrorCodes = new NonRetryableErrorCodes();
	/**
	 * Delays in seconds, read at index retriesLeft. A request starts with 13 retries; the send
	 * callback takes that to 12 and a retryable failure to 11. The first retry therefore waits
	 * retryDelays[11], 10 s, and the waits grow to 300 s and finally 1800 s at index 0 as
	 * retriesLeft falls.
	 */
	private static final long[] retryDelays =
		{	1800,			// 0.5 hr
			300, 			// 5 min
			300, 			// 5 min
			300, 			// 5 min
			300, 			// 5 min
			300, 			// 5 min
			300,			// 5 min
			10,				// 10 s
			10,				// 10 s
			10,				// 10 s
			10,				// 10 s
			10,				// 10s
			10				// 10s
		};
	private String packageName;
	private XmppManager xmppManager;
	private MainService.SettingsNotifier settingsNotifier;

	/**
	 * Timestamp of the newest success applied per cpId, set to 0 when a cpId is first sent. The
	 * timeout and retry tasks skip requests whose timestamp is not above it.
	 */
	private HashMap<String, Long> lastRequestTimes = new HashMap<String, Long>();
	/**
	 * Holds requests out of retries, or whose resend threw, until retryPendingRequests drains
	 * them; always accessed under its own monitor.
	 */
	private Queue<UserKeyRequest> pendingRequests = new LinkedList<UserKeyRequest>();

	private Handler handler;
	/**
	 * Guards lastRequestTimes updates in setUserKey and in the success branch of the completion
	 * listener.
	 */
	final Integer lock = new Integer(6712054);

	public UserKeyRegistrar(
			XmppManager xmppManager,
			SdkAppStore appStore,
			String packageName,
			Handler handler,
			MainService.SettingsNotifier settingsNotifier) {
		this.xmppManager = xmppManager;
		this.appStore = appStore;
        this.packageName = packageName;
		this.handler = handler;
		this.settingsNotifier = settingsNotifier;
	}

	/**
	 * completed is set as soon as any result arrives, which lets the timeout task skip requests
	 * already answered.
	 */
	private class UserKeyRequest {
		public String cpId;
		public String userKey;
		public boolean forceUpdate;
		public long timestamp;
		public ISetUserKeyListener userKeyListener;
		public XmppManager.SdkAppRegistrationCompletedListener registrationListener;
		int retriesLeft;
		public boolean completed;
	}

	/**
	 * Does nothing when no app has this cpId. Each send installs a new registrationListener,
	 * replacing any from an earlier round of the same request.
	 */
	private void sendRequest(final UserKeyRequest request) throws RemoteException {
		SdkApp app = appStore.findAppByCpId(request.cpId);

		if (app != null) {
			if (!lastRequestTimes.containsKey(request.cpId)) {
				lastRequestTimes.put(request.cpId, 0L);
			}

			// Sets the pending key in memory only; it reaches the preferences when saveApp next
			// runs for this app.
			app.setPendingUserKey(request.userKey);
			request.registrationListener = new XmppManager.SdkAppRegistrationCompletedListener() {
				public void onRegistrationCompleted(final String cpId,
                                                    String userKey,
                                                    String packageName,
                                                    boolean success,
                                                    int errorCode,
                                                    String errorMessage) {

					request.completed = true;
					try {
						boolean handled = false;

						if (success) {
							synchronized (lock) {
								// A result not newer than one already applied is dropped, e.g. if
								// the request stamped 200 succeeded first, a late success for 100
								// fails 100 > 200 and changes nothing.
								if (request.timestamp > lastRequestTimes.get(cpId)) {
									lastRequestTimes.put(cpId, request.timestamp);

									SdkApp app = appStore.findAppByCpId(cpId);

									app.setUserKey(userKey);
									if (!app.isCpIdValid()) {
										// The app was not valid before: mark it valid and
										// restate its settings to the notifier.
										app.setCpIdValid(true);
										appStore.saveApp(app);
										settingsNotifier.onLocationSettingsChanged(cpId, app.getSettings().isDoLocationUpdates(), 0);
										settingsNotifier.onNotificationSettingsChanged(cpId, app.getSettings().isDeliverNotifications());
									}
									else {
										appStore.saveApp(app);
									}
								}
							}
						}
						else {														// The registration was not a success

							// Any non-blank error message also makes the failure final, even when
							// the code is not in the list.
							if (nonRetryableErrorCodes.contains(errorCode) || (errorMessage != null && errorMessage.trim().length() > 0)) {
								// These errors are non-retriable.
								if (errorCode == 2003) {
									// This error means we have an invalid cpId.
									SdkApp app = appStore.findAppByCpId(cpId);

									app.setCpIdValid(false);
									appStore.saveApp(app);
									settingsNotifier.onLocationSettingsChanged(cpId, app.getSettings().isDoLocationUpdates(), 0);
									settingsNotifier.onNotificationSettingsChanged(cpId, app.getSettings().isDeliverNotifications());
								}
								else {
									// We will not retry for other types of errors
								}
							}
							else {
								// Here we have a retriable error.
								handled = true;
								// The send callback lowers retriesLeft too, so a failed round can
								// use up two retries.
								if (request.retriesLeft > 0) {
									request.retriesLeft--;
									scheduleRetry(request);
								}
								else {
									synchronized (pendingRequests) {
										pendingRequests.offer(request);
									}
								}
							}
						}

						// Any outcome except a retryable error gives parked requests another
						// chance to go out, even when the listener below is gone.
						if (!handled) {
							retryPendingRequests();
						}

						// Called for every outcome, including retryable failures that will be sent
						// again.
						if (request.userKeyListener != null) {
							request.userKeyListener.onUserKeyRegistered(userKey, success, errorMessage);
						}
					} catch (RemoteException e) {
					}
				}
			};
			// Reset before each send, so the timeout for this round is judged on this round's
			// result.
			request.completed = false;
			xmppManager.registerUserKey(request.cpId,
                    request.userKey,
                    packageName,
                    request.forceUpdate,
                    request.registrationListener,
                    new XmppManager.RegistrationCallback() {
				@Override
				public void onSuccess() {
					// Each of the three outcomes lowers retriesLeft once and arms the timeout, so
					// a timeout is armed whether the send succeeded, failed or timed out.
					request.retriesLeft--;
					scheduleTimeout(request);
				}

				@Override
				public void onError(Exception error) {
					request.retriesLeft--;
					scheduleTimeout(request);
				}

				@Override
				public void onTimeout() {
					request.retriesLeft--;
					scheduleTimeout(request);
				}
			}
			);

			// Reported right after the send is handed to XmppManager, before any result is known.
			if (request.userKeyListener != null) {
				request.userKeyListener.onUserKeySet(request.userKey);
			}
		}
	}

	/**
	 * After 10 s with no result, and no newer success applied, reports a timeout to the listener
	 * and sends the same request again while it has retries left; else parks it until the next
	 * connection.
	 */
	private void scheduleTimeout(final UserKeyRequest request) {
		handler.postDelayed(
				new Runnable() {
					public void run() {
						if (request.timestamp > lastRequestTimes.get(request.cpId)) {
							if (!request.completed) {
								try {
									if (request.userKeyListener != null) {
										request.userKeyListener.onUserKeyRegistered(
												request.userKey,
												false,
												"The user key registration request has timed out.");
									}
								}
								catch (RemoteException ex) {}

								try {
									if (request.retriesLeft > 0) {
										// sendRequest arms a fresh timeout through its callback,
										// so this cycle repeats until retries run out.
										sendRequest(request);
									} else {
										synchronized (pendingRequests) {
											pendingRequests.offer(request);
										}
									}
								}
								catch (RemoteException ex) {
									synchronized (pendingRequests) {
										pendingRequests.offer(request);
									}
								}
							}
						}
					}
				},
				10000);
	}

	private void scheduleRetry(final UserKeyRequest request) {
		// Converts seconds to milliseconds. retriesLeft is at most 12 here because setUserKey
		// starts it at 13 and it is lowered before this call.
		long delay = retryDelays[request.retriesLeft] * 1000;

		handler.postDelayed(
				new Runnable() {
					public void run() {
						// The retry is dropped once a newer success for this cpId has been
						// applied.
						if (request.timestamp > lastRequestTimes.get(request.cpId)) {
							try {
								sendRequest(request);
							}
							catch (RemoteException ex) {
								synchronized (pendingRequests) {
									pendingRequests.offer(request);
								}
							}
						}
					}
				},
				delay);
	}

	/**
	 * Gives each parked request one more send with retriesLeft set to 0, so a further failure
	 * parks it again rather than scheduling retries. Requests whose send throws are gathered and
	 * returned to the queue only after the loop, so the loop never picks them up again in the same
	 * pass.
	 */
	private void retryPendingRequests() {
    	List<UserKeyRequest> excessRequests = new Vector<UserKeyRequest>();

    	do {
			UserKeyRequest nextRequest;
			synchronized (pendingRequests) {
				nextRequest = pendingRequests.poll();
			}

			if (nextRequest != null) {
				try {
					// Allow for a final retry before scheduling.
					nextRequest.retriesLeft = 0;

					sendRequest(nextRequest);
				} catch (RemoteException e) {
					excessRequests.add(nextRequest);
				}
			}

            synchronized (pendingRequests) {
                if (pendingRequests.size() == 0) {
                    break;
                }
            }
    	} while (true);

		synchronized (pendingRequests) {
			// Requests that threw are requeued together here, after the drain has finished.
			pendingRequests.addAll(excessRequests);
		}
	}

	@Override
	public void onSuccess() {
		// A successful XMPP registration resends every parked request; errors and timeouts leave
		// them parked.
		retryPendingRequests();
	}

	@Override
	public void onError(Exception error) {
	}

	@Override
	public void onTimeout() {
	}

	/**
	 * Each call takes the current time as its timestamp and a full set of retries, so a later
	 * call's success supersedes an earlier one. The lock is held while the first send is made.
	 */
	public void setUserKey(final String cpId, String userKey, boolean forceUpdate, ISetUserKeyListener userKeyListener) throws RemoteException {
        synchronized (lock) {
			long now = System.currentTimeMillis();
			final UserKeyRequest request = new UserKeyRequest();

			request.cpId = cpId;
            request.userKey = userKey;
            request.forceUpdate = forceUpdate;
            request.timestamp = now;
            request.userKeyListener = userKeyListener;
			request.retriesLeft = retryDelays.length;

			sendRequest(request);
        }
	}

	public void reregisterApps() {
		for (SdkApp app : appStore.getApps()) {
			// Only apps whose pending key differs from the accepted key are sent again, with
			// forceUpdate false and no listener; a RemoteException skips that app.
			if (!app.getUserKey().equals(app.getPendingUserKey())) {
				try {
					setUserKey(app.getCpId(), app.getPendingUserKey(), false, null);
				} catch (RemoteException e) {
				}
			}
		}
	}

	public void onShutdown() {
	}
}
