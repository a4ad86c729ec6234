// Stand-in for the Google Play Billing Library 1.x (com.android.billingclient:billing), which no registry serves;
// members keep the minified names the project calls. The details of a product as the store lists them.
package com.android.billingclient.api;

public class SkuDetails {
}
