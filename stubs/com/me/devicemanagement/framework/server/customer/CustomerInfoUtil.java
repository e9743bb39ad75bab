package com.me.devicemanagement.framework.server.customer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's CustomerInfoUtil. Editions, the default customer and each user's
 * customers come from system properties:
 * dmj.sas, dmj.mdmp, dmj.dc, dmj.msp (true or false), dmj.defaultCustomer (a customer id, 1 when
 * unset) and dmj.customers.USERID (id:name pairs separated by commas, e.g. "1:Acme,2:Beta").
 */
public class CustomerInfoUtil {

    private static final CustomerInfoUtil INSTANCE = new CustomerInfoUtil();

    public static CustomerInfoUtil getInstance() {
        return INSTANCE;
    }

    public static boolean isSAS() {
        return Boolean.getBoolean("dmj.sas");
    }

    public static boolean isMDMP() {
        return Boolean.getBoolean("dmj.mdmp");
    }

    public static boolean isDC() {
        return Boolean.getBoolean("dmj.dc");
    }

    public boolean isMSP() {
        return Boolean.getBoolean("dmj.msp");
    }

    public Long getDefaultCustomer() {
        return Long.getLong("dmj.defaultCustomer", 1L);
    }

    /**
     * The current thread's customer, else the default one.
     */
    public Long getCustomerId() {
        String customerId = CustomerInfoThreadLocal.getCustomerId();
        return customerId != null ? Long.valueOf(customerId) : getDefaultCustomer();
    }

    /**
     * One map of customer id to name for each customer the user may reach.
     */
    public List<Map<Long, String>> getCustomersForLoginUser(Long userId) {
        List<Map<Long, String>> customers = new ArrayList<>();
        String setting = System.getProperty("dmj.customers." + userId, "");
        for (String pair : setting.split(",")) {
            if (!pair.isBlank()) {
                String[] idName = pair.split(":", 2);
                customers.add(Collections.singletonMap(Long.valueOf(idName[0].trim()), idName.length > 1 ? idName[1] : ""));
            }
        }
        return customers;
    }
}
