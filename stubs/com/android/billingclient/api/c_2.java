// Stand-in for Google Play Billing's product details parameters of a billing flow (obfuscated c_2).
// The app only casts entries of an always empty list to it.
package com.android.billingclient.api;

public final class c_2 {
}
