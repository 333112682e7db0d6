/*
 * Stand-in for the billing library's BillingRequest: only its response codes, and of those only
 * the failures, since the stand-in billing makes no purchases.
 */
package net.robotmedia.billing;

public class BillingRequest {

    public enum ResponseCode {
        RESULT_USER_CANCELED,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ERROR
    }
}
