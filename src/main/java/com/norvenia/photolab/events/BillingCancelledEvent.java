package com.norvenia.photolab.events;

/**
 * The user cancelled a purchase flow.
 */
public class BillingCancelledEvent {
}
