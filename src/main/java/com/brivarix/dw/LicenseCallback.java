/*
 * Receives the license checker's callbacks; a() runs the native init2 step unless the activity is
 * finishing.
 */
package com.brivarix.dw;

import com.android.vending.licensing.LicenseCheckerCallback;

final class LicenseCallback implements LicenseCheckerCallback {
	final DrainworksActivity activity;

    LicenseCallback(DrainworksActivity activity) {
    	this.activity = activity;
    }
    
    @Override
    public final void a() {
        // Skipped while finishing, so native code is not set up for an activity that is closing.
        if (!activity.isFinishing()) {
			DrainworksJNILib.init2();
        }
    }

    @Override
    public final void b() {
        if (activity.isFinishing()) {
            return;
        }
    }

    @Override
    public final void c() {
        if (activity.isFinishing()) {
            return;
        }
    }

}
