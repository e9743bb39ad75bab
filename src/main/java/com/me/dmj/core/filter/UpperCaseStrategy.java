/*
 * Jackson naming strategy that upper-cases each property name, so deviceName becomes DEVICENAME.
 */
package com.me.dmj.core.filter;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;

public class UpperCaseStrategy extends PropertyNamingStrategy.PropertyNamingStrategyBase{


    @Override
    public String translate(String string) {
        return string.toUpperCase();
    }
    
}
