/*
 * Error codes that, in UserKeyRegistrar, end a user key registration without retry.
 */
package com.ralnevan.android.sdk;

import java.util.ArrayList;

final class NonRetryableErrorCodes extends ArrayList<Integer> {
	NonRetryableErrorCodes() {
		add(1001);
		add(2001);
		add(2003);	// Invalid cpId
		add(3001);
		add(4001);
		add(4002);
		add(4504);
	}
}
