/*
 * Stand-in for the licence library's callback, written from its callers in com.brivarix.dw: the
 * library itself is served by no registry in this form.
 */
package com.android.vending.licensing;

/** Receives the outcome of a licence check. */
public interface LicenseCheckerCallback {
	/** The licence server allows the application. */
	void a();

	/** The licence server does not allow the application. */
	void b();

	/** The check could not be made. */
	void c();
}
