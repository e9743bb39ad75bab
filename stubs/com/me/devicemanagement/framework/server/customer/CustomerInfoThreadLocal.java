package com.me.devicemanagement.framework.server.customer;

/**
 * Stand-in for the platform's CustomerInfoThreadLocal: the customer id of the current thread.
 */
public final class CustomerInfoThreadLocal {

    private static final ThreadLocal<String> CUSTOMER_ID = new ThreadLocal<>();

    private CustomerInfoThreadLocal() {
    }

    public static void setCustomerId(String customerId) {
        CUSTOMER_ID.set(customerId);
    }

    public static String getCustomerId() {
        return CUSTOMER_ID.get();
    }
}
