/*
 * Stand-in for the licence library's checker and the licence server behind it, written from its
 * callers in com.brivarix.dw. No licence server can be reached here, so every check is refused,
 * whatever the key: the callback's b() is called, never a().
 */
package com.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
	public LicenseChecker(Context context, ServerManagedPolicy policy, String publicKey) {
	}

	/** Asks the licence server, which refuses. */
	public void checkAccess(LicenseCheckerCallback callback) {
		callback.b();
	}

	/** Nothing is bound to a service here, so there is nothing to unbind. */
	public void onDestroy() {
	}
}
