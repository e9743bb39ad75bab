/*
 * Checks that an ObjectMapper given UpperCaseStrategy writes the property Jackson derives from
 * getDeviceName as DEVICENAME, while the value "pad" keeps its case.
 */
package com.me.dmj.core.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

class UpperCaseStrategyTest {

    public static class Device {
        public String getDeviceName() {
            return "pad";
        }
    }

    @Test
    void propertyNamesAreWrittenInUpperCase() throws Exception {
        ObjectMapper mapper = new ObjectMapper().setPropertyNamingStrategy(new UpperCaseStrategy());
        assertEquals("{\"DEVICENAME\":\"pad\"}", mapper.writeValueAsString(new Device()));
    }
}
