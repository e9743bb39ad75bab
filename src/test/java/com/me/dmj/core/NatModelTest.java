/*
 * Checks how NatModel picks its HTTPS port from edition settings held as JVM system properties.
 * With dmj.csez set and a given port of 0 or -1, the model is expected to report a fixed port for
 * each mix of editions. A positive port, or no dmj.csez, keeps the given port, and a toBuilder
 * copy keeps the values it was built from.
 */
package com.me.dmj.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class NatModelTest {

    private static final String[] SETTINGS = {"dmj.csez", "dmj.sas", "dmj.mdmp", "dmj.dc", "dmj.msp"};

    /**
     * Sets exactly the named settings to true, after clearing all the others, and returns the port
     * the built model reports.
     */
    private static int portWith(int givenPort, String... settings) {
        clearAll();
        for (String setting : settings) {
            System.setProperty(setting, "true");
        }
        return NatModel.newBuilder().setServer("nat.example").setHttpsPort(givenPort).build().getHttpsPort();
    }

    /**
     * System properties are JVM-wide, so clearing them keeps one test's edition from leaking into
     * the next.
     */
    @AfterEach
    void clearSettings() {
        clearAll();
    }

    private static void clearAll() {
        for (String setting : SETTINGS) {
            System.clearProperty(setting);
        }
    }

    @Test
    void csezFallsBackToTheEditionPort() {
        assertEquals(443, portWith(0, "dmj.csez", "dmj.sas", "dmj.dc"));
        assertEquals(9383, portWith(0, "dmj.csez", "dmj.mdmp"));
        assertEquals(9343, portWith(-1, "dmj.csez", "dmj.mdmp", "dmj.msp"));
        assertEquals(8383, portWith(0, "dmj.csez", "dmj.dc"));
        assertEquals(8041, portWith(0, "dmj.csez", "dmj.dc", "dmj.msp"));
        // With both dmj.mdmp and dmj.dc set, the expected port is the 8383 of dc alone, not the
        // 9383 of mdmp.
        assertEquals(8383, portWith(0, "dmj.csez", "dmj.mdmp", "dmj.dc"));
    }

    @Test
    void givenPortOrNoCsezKeepsThePort() {
        assertEquals(8443, portWith(8443, "dmj.csez", "dmj.sas"));
        assertEquals(0, portWith(0, "dmj.sas"));
        NatModel model = NatModel.newBuilder().setServer("nat.example").setFQDN("in.nat.example").setHttpsPort(8443).build();
        NatModel copy = model.toBuilder().setMachineName("m1").build();
        assertEquals("in.nat.example", copy.getFQDN());
        assertEquals(8443, copy.getHttpsPort());
    }
}
