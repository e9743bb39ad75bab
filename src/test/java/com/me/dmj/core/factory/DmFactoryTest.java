/*
 * Exercises the factory registry through three keys on one interface: a plain single-value key, a
 * key that allows overriding and a multi-value key. Reg exposes each mapping through a
 * DmFactoryRegIdentifier method, and registering it twice with different classes shows which class
 * each key keeps. The registry is shared across the JVM, so registrations made here stay in place
 * for later tests.
 */
package com.me.dmj.core.factory;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.me.dmj.core.util.DmjUtil;
import com.me.dmj.core.util.DmjUtilApi;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DmFactoryTest {

    public interface Greeter {
    }

    public static class First implements Greeter {
    }

    public static class Second implements Greeter {
    }

    /**
     * No options are set, so a later registration does not replace the first class.
     */
    static final DmFactoryKey<Greeter> SINGLE = DmFactoryKey.newBuilder(Greeter.class).setKeyName("TEST_SINGLE").build();
    /**
     * setOverRideAllowed lets a later registration replace the class.
     */
    static final DmFactoryKey<Greeter> OVERRIDE = DmFactoryKey.newBuilder(Greeter.class).setKeyName("TEST_OVERRIDE").setOverRideAllowed(true).build();
    /**
     * setMultiValue keeps every registered class in registration order.
     */
    static final DmFactoryKey<Greeter> MULTI = DmFactoryKey.newBuilder(Greeter.class).setKeyName("TEST_MULTI").setMultiValue(true).build();

    /**
     * Registers one class for each of the three keys.
     */
    public static class Reg implements DmFactoryRegApi {
        /**
         * The class this registration maps all three keys to.
         */
        private final Class<? extends Greeter> impl;

        Reg(Class<? extends Greeter> impl) {
            this.impl = impl;
        }

        /**
         * Each annotated method returns one key-to-class entry for the registrar to read.
         */
        @DmFactoryRegIdentifier
        public Map.Entry<DmFactoryKey<Greeter>, Class<? extends Greeter>> single() {
            return new AbstractMap.SimpleEntry<>(SINGLE, impl);
        }

        @DmFactoryRegIdentifier
        public Map.Entry<DmFactoryKey<Greeter>, Class<? extends Greeter>> override() {
            return new AbstractMap.SimpleEntry<>(OVERRIDE, impl);
        }

        @DmFactoryRegIdentifier
        public Map.Entry<DmFactoryKey<Greeter>, Class<? extends Greeter>> multi() {
            return new AbstractMap.SimpleEntry<>(MULTI, impl);
        }
    }

    @Test
    void registeredClassesFollowTheKeyRules() {
        DmFactoryImplRegistrar.getInstance().register(new Reg(First.class));
        // The single instance is created once and cached, so a second lookup returns the same
        // object.
        Greeter cached = DmFactoryProvider.getSingleImplClassInstance(SINGLE);
        assertSame(cached, DmFactoryProvider.getSingleImplClassInstance(SINGLE));

        // Second is registered under the same three keys, after First.
        DmFactoryImplRegistrar.getInstance().register(new Reg(Second.class));

        // a single-value key keeps its first class, an override-allowed key takes the later one
        assertEquals(First.class, DmFactoryProvider.getSingleImplClassInstance(SINGLE).getClass());
        assertEquals(Second.class, DmFactoryProvider.getSingleImplClassInstance(OVERRIDE).getClass());
        // The multi-instance lookup on an override key yields Second in its first slot.
        assertEquals(Second.class, DmFactoryProvider.getMultiImplClassInstance(OVERRIDE)[0].getClass());

        // a multi-value key keeps all, in order, and its single instance is the first
        assertArrayEquals(new Class<?>[]{First.class, Second.class},
                Arrays.stream(DmFactoryProvider.getMultiImplClassInstance(MULTI)).map(Object::getClass).toArray());
        assertEquals(First.class, DmFactoryProvider.getSingleImplClassInstance(MULTI).getClass());
    }

    @Test
    void unregisteredConcreteKeyClassIsTheFallback() {
        // UTIL_API has no registration and a concrete key class, so the provider builds DmjUtilApi
        // itself.
        assertEquals(DmjUtilApi.class, DmjUtil.getInstance().getClass());
        // an interface key with no class name configured has no instance
        assertNull(DmFactoryProvider.getSingleImplClassInstance(DmFactoryKey.newBuilder(Greeter.class).setKeyName("TEST_NONE").setMultiValue(true).build()));
    }

    @Test
    void emptyKeyNameIsRefused() {
        // An empty key name is rejected with NullPointerException when the key is built.
        assertThrows(NullPointerException.class, () -> DmFactoryKey.newBuilder(Greeter.class).setKeyName("").build());
    }
}
