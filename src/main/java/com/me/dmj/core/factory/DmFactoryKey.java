/*
 * Names a factory lookup slot. It carries the class used for typing and fallback instantiation, a
 * deprecated class-name fallback, and two flags that decide how DmFactoryImplRegistrar merges
 * registrations. Keys are immutable and are made only through Builder: newBuilder seeds a builder
 * from an all-default key, the setters fill in fields, and build requires a non-empty key name and
 * fixes the hash code. Equality and hashing depend only on the key name, so two keys with the same
 * name but a different class or flags act as the same map key.
 */
package com.me.dmj.core.factory;

import com.me.dmj.core.util.DmjUtil;

import java.text.MessageFormat;

public class DmFactoryKey<V> {
    
    /**
     * Computed by the builder from keyName at build time and returned by hashCode.
     */
    private final int hashcode;
    private final String keyName;
    private final Class<V> clazz;
    private final String clazzName;
    private final boolean multiValue;
    private final boolean overRideAllowed;
    
    /**
     * A null builder gives the blank seed key used by newBuilder: empty name, no class and both
     * flags false.
     */
    private DmFactoryKey(Builder<V> builder) {
        
        boolean isNull = builder == null;
        
        this.hashcode = !isNull ? builder.getHashCode() : 0;
        this.keyName = !isNull ? builder.getKeyName() : "";
        this.clazz = !isNull ? builder.getClazz() : null;
        this.clazzName = !isNull ? builder.getClazzName() : null;
        this.multiValue = !isNull ? builder.isMultiValue() : false;
        this.overRideAllowed = !isNull ? builder.isOverRideAllowed() : false;
        
    }
    
    public static <V> Builder<V> newBuilder(Class<V> clazz) {
        return new Builder<V>(new DmFactoryKey<V>(null)).setClazz(clazz);
    }
    
    public Builder<V> toBuilder() {
        return new Builder<>(this);
    }
    
    public static class Builder<V> {
        /**
         * -1 is only a placeholder; build overwrites it before the key is constructed, and the
         * copying constructor does not carry it over.
         */
        private int hashCode = -1;
        private String keyName;
        private Class<V> clazz;
        private String clazzName;
        private boolean multiValue;
        private boolean overRideAllowed;
        
        private Builder(DmFactoryKey<V> dmFactoryKey) {
            this.keyName = dmFactoryKey.getKeyName();
            this.clazz = dmFactoryKey.getClazz();
            this.clazzName = dmFactoryKey.getClazzName();
            this.multiValue = dmFactoryKey.isMultiValue();
            this.overRideAllowed = dmFactoryKey.isOverRideAllowed();
        }

        private int getHashCode() {
            return hashCode;
        }

        private String getKeyName() {
            return keyName;
        }

        private Class<V> getClazz() {
            return clazz;
        }

        private String getClazzName() {
            return clazzName;
        }

        private boolean isMultiValue() {
            return multiValue;
        }

        private boolean isOverRideAllowed() {
            return overRideAllowed;
        }
        
        public Builder<V> setKeyName(String keyName) {
            this.keyName = keyName;
            return this;
        }

        public Builder<V> setClazz(Class<V> clazz) {
            this.clazz = clazz;
            return this;
        }
        
        @Deprecated
        public Builder<V> setClazzName(String clazzName) {
            this.clazzName = clazzName;
            return this;
        }
        
        public Builder<V> setMultiValue(boolean multiValue) {
            this.multiValue = multiValue;
            return this;
        }
        
        public Builder<V> setOverRideAllowed(boolean overRideAllowed) {
            this.overRideAllowed = overRideAllowed;
            return this;
        }
        
        public DmFactoryKey<V> build() {
            if(!DmjUtil.isStringEmpty(this.keyName)) {
                this.hashCode = generateHashCode();
                return new DmFactoryKey<>(this);
            }
            else {
                // Both null and empty names, as judged by DmjUtil.isStringEmpty, end here as a
                // NullPointerException.
                throw new NullPointerException(MessageFormat.format("keyName:{0} is not acceptable", this.keyName));
            }
        }
        
        /**
         * The result is 31 plus the name's String hash, which keeps hashCode consistent with
         * equals, since equals compares only keyName. Example: keyName "A" hashes to 65, giving 31
         * * 1 + 65 = 96.
         */
        private int generateHashCode() {
            final int prime = 31;
            int result = 1;
            
            result = prime * result + this.keyName.hashCode();
            
            return result;
        }
        
    }

    public String getKeyName() {
        return keyName;
    }

    public Class<V> getClazz() {
        return clazz;
    }
    
    @Deprecated
    public String getClazzName() {
        return clazzName;
    }

    public boolean isMultiValue() {
        return multiValue;
    }

    public boolean isOverRideAllowed() {
        return overRideAllowed;
    }

    @Override
    public String toString() {
        return this.keyName;
    }
    
    @Override
    public boolean equals(Object obj) {
        
        if(this == obj) {
            return true;
        }
        
        if(obj instanceof DmFactoryKey) {
            DmFactoryKey<?> dObj = (DmFactoryKey<?>) obj;
            // Class, class name and flags are ignored here; keys only come from build or the blank
            // seed, so keyName is never null.
            return dObj.keyName.equals(this.keyName);
        }
        
        return false;
    }
    
    @Override
    public int hashCode() {
        return this.hashcode;
    }
    
    
    
}
