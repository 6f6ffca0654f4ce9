/*
 * Stand-in for the licence library's policy, written from its callers in com.brivarix.dw: the
 * stand-in licence server refuses every check, so there is no response for it to keep.
 */
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
