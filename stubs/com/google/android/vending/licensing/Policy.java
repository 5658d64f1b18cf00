// Stand-in for Google Play's licence verification library (com.google.android.vending.licensing),
// which no registry serves: the reasons a check gives.
package com.google.android.vending.licensing;

public interface Policy
{
	/** The licence server says that this user has no licence. */
	int NOT_LICENSED = 1;
	/** The licence server could not be asked; asking again may succeed. */
	int RETRY = 2;
}
