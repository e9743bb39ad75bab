/*
 * Collects implementation classes for factory keys by reflectively calling annotated methods on
 * registration objects, and keeps them in one static map from key to class list. register scans
 * every public method. For each one marked with DmFactoryRegIdentifier and declared to return
 * Map.Entry, it invokes the method and merges the returned class into that key's list according to
 * the stored key's multi-value and override flags. After each merge it clears DmFactoryProvider's
 * cached instances for the key, so later lookups, which read the list through getImplClassName,
 * build objects from the updated list.
 */
package com.me.dmj.core.factory;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

public class DmFactoryImplRegistrar {
    
    /**
     * Static, so the register is shared process-wide whatever instance is used; its values are the
     * very lists handed out by getImplClassName.
     */
    private final static HashMap<DmFactoryKey<?>, List<Class<?>>> IMPL_REGISTER = new HashMap<>();
    private DmFactoryImplRegistrar() {}
    
    /**
     * The nested holder class is initialized on the first getInstance call, and the JVM runs class
     * initialization once, which gives lazy creation of the single instance.
     */
    private static class Holder {
        private static final DmFactoryImplRegistrar INSTANCE = new DmFactoryImplRegistrar();
    }
    
    public static DmFactoryImplRegistrar getInstance() {
        return Holder.INSTANCE;
    }
    
    public void register(DmFactoryRegApi dmFactoryRegApiImpl) {
        if(dmFactoryRegApiImpl != null) {
            // getMethods returns public methods, inherited ones included, so annotated public
            // methods from supertypes are picked up too.
            Method[] methods = dmFactoryRegApiImpl.getClass().getMethods();
            
            DmFactoryProvider.LOGGER.log(Level.INFO, "dmFactoryRegApiImpl clazz : {0}", dmFactoryRegApiImpl.getClass());
            
            for(Method method : methods) {
                try {
                    boolean isRegAnnoPresent = method.isAnnotationPresent(DmFactoryRegIdentifier.class);

                    if(isRegAnnoPresent) {
                        DmFactoryProvider.LOGGER.log(Level.INFO, "method : {0}, RegAnnoPresent", method);

                        Class<?> returnTypeClazz = method.getReturnType();

                        // The declared return type must be exactly Map.Entry; a method declared to
                        // return a subtype such as AbstractMap.SimpleEntry is skipped.
                        if(returnTypeClazz.equals(Map.Entry.class)) {

                            // The generic cast is unchecked. A value that is not a Class fails at
                            // the assignment below with ClassCastException, and a null entry fails
                            // with NullPointerException; both are logged by the catch at the
                            // bottom, so the remaining methods still run.
                            Map.Entry<DmFactoryKey<?>, Class<?>> clazzMapEntry = (Map.Entry<DmFactoryKey<?>, Class<?>>) method.invoke(dmFactoryRegApiImpl);

                            DmFactoryKey<?> key = clazzMapEntry.getKey();
                            Class<?> valueClazz = clazzMapEntry.getValue();

                            if(valueClazz != null) {
                                // For a new key this yields a fresh list that enters the map only
                                // at the put below.
                                List<Class<?>> curClazzes = IMPL_REGISTER.getOrDefault(key, new ArrayList<>());

                                DmFactoryKey<?> curKey;

                                if(curClazzes.isEmpty()) {
                                    curKey = key;
                                    DmFactoryProvider.LOGGER.log(Level.INFO, "curClazzes is empty");
                                }
                                else {
                                    // Takes the key instance already stored in the map, which can
                                    // carry different flags from the new one since equality is by
                                    // name only; the stored key's flags decide the merge. Example:
                                    // first registered with multiValue true, then re-registered
                                    // under the same name with false, the class is still appended.
                                    curKey = findKey(key);
                                    DmFactoryProvider.LOGGER.log(Level.INFO, "curClazzes is not empty, key:{0}, curKey:{1}", new Object[]{key, curKey});
                                }

                                // Multi-value keys append without a duplicate check, so
                                // registering the same class twice lists it twice.
                                if(curKey.isMultiValue()) {
                                    curClazzes.add(valueClazz);
                                    DmFactoryProvider.LOGGER.log(Level.INFO, "{0} is multivalue", curKey);
                                }
                                else {
                                    DmFactoryProvider.LOGGER.log(Level.INFO, "{0} is not multivalue", curKey);
                                    if(curClazzes.isEmpty()) {
                                        curClazzes.add(valueClazz);
                                        DmFactoryProvider.LOGGER.log(Level.INFO, "{0} is empty, so setting value", curKey);
                                    }
                                    else {
                                        if(curKey.isOverRideAllowed()) {
                                            // Single-value lists hold one class, so override
                                            // replaces slot 0; without override the first
                                            // registration stays and the new class is dropped.
                                            curClazzes.set(0, valueClazz);
                                            DmFactoryProvider.LOGGER.log(Level.INFO, "{0} is not empty and over-ride is allowed", curKey);
                                        }
                                        else {
                                            DmFactoryProvider.LOGGER.log(Level.SEVERE, "{0} does not allow override", curKey);
                                        }
                                    }
                                }

                                DmFactoryProvider.LOGGER.log(Level.INFO, "registering key:{0} against curClazzes:{1}", new Object[]{key, String.join(", ", curClazzes.stream().map(Object::toString).collect(Collectors.joining(", ")))});

                                // HashMap.put keeps the existing key object when an equal one is
                                // present and replaces only the value, so the first-registered key
                                // and its flags persist.
                                IMPL_REGISTER.put(key, curClazzes);


                               // Drops instances the provider cached from the old list, so the
                               // next lookup instantiates from the merged list.
                               DmFactoryProvider.clearKey(key);


                            }
                            else {
                                DmFactoryProvider.LOGGER.log(Level.INFO, "valueClazz is null for {0}", key);
                            }

                        }
                    }
                }
                catch(Exception e) {
                    DmFactoryProvider.LOGGER.log(Level.SEVERE, null, e);
                }
            }
        }
        // Runs even for a null argument, dumping the whole register to the log.
        print();
    }
    
    void print() {
        DmFactoryProvider.LOGGER.log(Level.INFO, "print-------start");
        Set<DmFactoryKey<?>> keys = IMPL_REGISTER.keySet();
        for(DmFactoryKey<?> key : keys) {
            List<Class<?>> clazzes = IMPL_REGISTER.get(key);
            DmFactoryProvider.LOGGER.log(Level.INFO, "key : {0}, values : {1}", new Object[]{key, Arrays.toString(clazzes.toArray())});
        }
        DmFactoryProvider.LOGGER.log(Level.INFO, "print-------end");
    }
    
    /**
     * Returns the map's own key that equals curKey by keyName, or curKey itself when none is
     * stored.
     */
    private DmFactoryKey<?> findKey(DmFactoryKey<?> curKey) {
        
        Set<DmFactoryKey<?>> keys = IMPL_REGISTER.keySet();
        if(keys.contains(curKey)) {
            Iterator<DmFactoryKey<?>> keyIterator = keys.iterator();
            while(keyIterator.hasNext()) {
                DmFactoryKey<?> dfk = keyIterator.next();
                if(dfk.equals(curKey)) {
                    return dfk;
                }
            }
        }
        
        return curKey;
    }
    
    <V> List<Class<V>> getImplClassName(DmFactoryKey<V> key) {
        // Returns the registry's own list, not a copy, or null when the key was never registered;
        // the raw cast only retypes it.
        return (List<Class<V>>) (List) IMPL_REGISTER.get(key);
    }
    
}
