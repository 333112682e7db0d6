/*
 * Stand-in for the billing library's Transaction: only its purchase states. The stand-in
 * billing makes no transactions.
 */
package net.robotmedia.billing.model;

public class Transaction {

    public enum PurchaseState {
        PURCHASED,
        CANCELLED,
        REFUNDED
    }
}
