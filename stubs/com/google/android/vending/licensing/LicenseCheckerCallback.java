// Stand-in for Google Play's licence verification library (com.google.android.vending.licensing):
// how a check answers.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback
{
	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}
