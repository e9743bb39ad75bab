/*
 * Hands out implementation instances for factory keys, creating them on first request and caching
 * them in two static maps: one holds a single object per key, the other an array per multi-value
 * key. A class is taken first from DmFactoryImplRegistrar's list for the key, then from the key's
 * own class when it is concrete, then from its deprecated class name. Each class is created
 * through its no-argument constructor. The two getters hand off to each other across the
 * multi-value flag, and clearKey, called by the registrar after each registration, empties both
 * caches for a key so the next request rebuilds it.
 */
package com.me.dmj.core.factory;

import java.lang.reflect.Array;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DmFactoryProvider {
    
    /**
     * May hold null for a key whose resolution found no class; containsKey then stops any retry
     * until clearKey.
     */
    private final static HashMap<DmFactoryKey<?>, Object> SINGLE_IMPL_MAP = new HashMap<>();
    private final static HashMap<DmFactoryKey<?>, Object[]> MULTI_IMPL_MAP = new HashMap<>();
    
    public final static Logger LOGGER = Logger.getLogger("Dmjlog");
    
    public static <V> V getSingleImplClassInstance(DmFactoryKey<V> key) {
        
        // Multi-value keys are served from the array cache, returning its first created instance.
        boolean isMultiValue = key.isMultiValue();
        
        if(isMultiValue) {
            return getMultiImplClassInstance(key)[0];
        }
        
        V implObj = (V) SINGLE_IMPL_MAP.getOrDefault(key, null);
        
        // The containsKey check tells a cached null result apart from a key that was never tried.
        if(implObj == null && !SINGLE_IMPL_MAP.containsKey(key)) {
            
            Class<V> clazz = null;
            List<Class<V>> clazzes = DmFactoryImplRegistrar.getInstance().getImplClassName(key);
        
            try {
                
                
                if(clazzes != null && !clazzes.isEmpty()) {
                    clazz = clazzes.get(0);
                }
                else {
                    LOGGER.log(Level.WARNING, "class is null -> for {0}... trying default key class conf", new Object[]{key});
                    // Falls back to the key's class; an interface cannot be instantiated, so in
                    // that case the lookup moves on to the class name.
                    clazz = key.getClazz();
                    if(clazz == null || clazz.isInterface()) {
                        LOGGER.log(Level.WARNING, "clazz is {0} -> for {1}... trying default key className conf", new Object[]{clazz == null ? "null" : "an interface", key});
                        
                        String clazzName = key.getClazzName();
                        
                        try {
                            // A null class name throws NullPointerException, which passes the
                            // catch below and lands in the outer handler, so nothing is cached and
                            // the next call tries again.
                            clazz = (Class<V>) Class.forName(clazzName);
                        }
                        catch(ClassNotFoundException e) {
                            LOGGER.log(Level.WARNING, "{0} is not found", clazzName);
                        }
                        
                    }
                }
                
                if(clazz != null) {
                    // Needs an accessible no-argument constructor; any exception skips the put
                    // below and leaves the key uncached.
                    implObj = clazz.newInstance();
                }
                
                // Reached with implObj null when no class was resolved, which caches that null.
                SINGLE_IMPL_MAP.put(key, implObj);

            }
            catch(InstantiationException ie) {
                LOGGER.log(Level.SEVERE, MessageFormat.format("InstantiationException During Instantiation for:{0}", clazz), ie);
            }
            catch(IllegalAccessException ie) {
                LOGGER.log(Level.SEVERE, MessageFormat.format("IllegalAccessException During Instantiation for:{0}", clazz), ie);
            }
            catch(Exception ex) {
                LOGGER.log(Level.SEVERE, MessageFormat.format("Exception During Instantiation for:{0}", clazz), ex);
            }
            
        }

        // Read back from the cache, so the result is null when the attempt failed or a null was
        // cached.
        return (V) SINGLE_IMPL_MAP.get(key);
    }
    
    /**
     * The array's component type is the key's class, so the key must have one set and every stored
     * instance must be assignable to it.
     */
    private static <V> V[] createArrayInstance(DmFactoryKey<V> key, int len) {
        return (V[]) Array.newInstance(key.getClazz(), len);
    }
    
     public static <V> V[] getMultiImplClassInstance(DmFactoryKey<V> key) {
         
         boolean isMultiValue = key.isMultiValue();

         // Single-value keys get a fresh one-element array around the cached single instance; this
         // array itself is not cached.
         if(!isMultiValue) {
             V[] objs = createArrayInstance(key, 1);
             objs[0] = getSingleImplClassInstance(key);
             return objs;
         }
         
         V[] implObjs = (V[]) MULTI_IMPL_MAP.getOrDefault(key, null);
        
        if(implObjs == null && !MULTI_IMPL_MAP.containsKey(key)) {
            
            Class<V> clazz = null;
            List<Class<V>> clazzes = DmFactoryImplRegistrar.getInstance().getImplClassName(key);

            if(clazzes == null) {
                DmFactoryImplRegistrar.getInstance().print();
            }

            // One slot per registered class, or a single slot for the fallback when none are
            // registered. Example: three registered classes give length 3.
            int len = clazzes != null && !clazzes.isEmpty() ? clazzes.size() : 1;

            V[] objs = createArrayInstance(key, len);

            try {
                
                if(clazzes != null && !clazzes.isEmpty()) {
                    for(int i = 0; i < len; i++) {
                        clazz = clazzes.get(i);
                        if(clazz != null) {
                            try {
                                // A failure here leaves only this slot null and the rest filled;
                                // if the second of three classes has no usable constructor, the
                                // cached array is [obj, null, obj].
                                objs[i] = clazz.newInstance();
                            }
                            catch(InstantiationException ie) {
                                LOGGER.log(Level.SEVERE, MessageFormat.format("InstantiationException During Instantiation for:{0}", clazz), ie);
                            }
                            catch(IllegalAccessException ie) {
                                LOGGER.log(Level.SEVERE, MessageFormat.format("IllegalAccessException During Instantiation for:{0}", clazz), ie);
                            }
                        }
                    }
                }
                else {
                    LOGGER.log(Level.WARNING, "class is null -> for {0}... trying default key class conf", key);
                    DmFactoryImplRegistrar.getInstance().print();
                    clazz = key.getClazz();
                    if(clazz == null || clazz.isInterface()) {
                        LOGGER.log(Level.WARNING, "clazz is {0} -> for {1}... trying default key className conf", new Object[]{clazz == null ? "null" : "an interace", key});
                        
                        String clazzName = key.getClazzName();
                        
                        try {
                            clazz = (Class<V>) Class.forName(clazzName);
                        }
                        catch(ClassNotFoundException | NullPointerException e) {
                            // no class name configured counts as not found, so the array is still cached
                            LOGGER.log(Level.WARNING, "{0} is not found", clazzName);
                        }
                        
                    }

                    if(clazz != null) {
                        try {
                            objs[0] = clazz.newInstance();
                        }
                        catch(InstantiationException ie) {
                            LOGGER.log(Level.SEVERE, MessageFormat.format("InstantiationException During Instantiation for:{0}", clazz), ie);
                        }
                        catch(IllegalAccessException ie) {
                            LOGGER.log(Level.SEVERE, MessageFormat.format("IllegalAccessException During Instantiation for:{0}", clazz), ie);
                        }
                    }

                }
                
                // Cached even with null slots, so failed slots are not retried until clearKey.
                MULTI_IMPL_MAP.put(key, objs);

            }
            catch(Exception ex) {
                LOGGER.log(Level.SEVERE, MessageFormat.format("Exception During Instantiation for:{0}", clazz), ex);
            }
            
        }

        return (V[]) MULTI_IMPL_MAP.get(key);
         
     }
     
     /**
      * Package-private hook for the registrar; removes the key from both caches whichever kind it
      * was cached as, matching equal-named keys regardless of flags.
      */
     static void clearKey(DmFactoryKey<?> key) {
         SINGLE_IMPL_MAP.remove(key);
         MULTI_IMPL_MAP.remove(key);
     }
    
}
