/*
 * Stand-in for the licence library's obfuscator, written from its callers in com.brivarix.dw:
 * nothing here stores a licence response, so there is nothing to obfuscate.
 */
package com.android.vending.licensing;

public class AESObfuscator {
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
