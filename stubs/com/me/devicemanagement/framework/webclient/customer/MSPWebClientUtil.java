package com.me.devicemanagement.framework.webclient.customer;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's MSPWebClientUtil.
 */
public final class MSPWebClientUtil {

    private MSPWebClientUtil() {
    }

    public static boolean isCustomerIDAvailableInCustomerList(String customerId, List<Map<Long, String>> customers) {
        for (Map<Long, String> customer : customers) {
            for (Long id : customer.keySet()) {
                if (String.valueOf(id).equals(customerId)) {
                    return true;
                }
            }
        }
        return false;
    }
}
