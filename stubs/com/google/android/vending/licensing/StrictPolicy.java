// Stand-in for Google Play's licence verification library (com.google.android.vending.licensing):
// the policy that keeps no licence between checks. The stand-in's server decides alone.
package com.google.android.vending.licensing;

public class StrictPolicy implements Policy
{
}
