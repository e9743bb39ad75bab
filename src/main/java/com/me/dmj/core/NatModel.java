/*
 * Immutable holder for NAT connection settings: HTTPS port, server, machine name and FQDN.
 * Instances are made only through the nested Builder. newBuilder copies a shared default instance,
 * and toBuilder copies an existing model so it can be changed. Every build runs the constructor
 * again, which works out the HTTPS port. When DmjUtil.isCsez() is true and the given port is zero
 * or below, it replaces the port with a default chosen from the CustomerInfoUtil product and MSP
 * flags.
 */
package com.me.dmj.core;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.dmj.core.factory.DmFactoryProvider;
import com.me.dmj.core.util.DmjUtil;

import java.util.logging.Level;

public final class NatModel {

    /**
     * Created at class load with a null builder, so its strings are null and its port is either -1
     * or a product default. That port becomes the starting port of every newBuilder().
     */
    private static final NatModel DEFAULT_INSTANCE = new NatModel(null);

    private final int httpsPort;
    private final String server;
    private final String machineName;
    private final String fqdn;

    private NatModel(Builder builder) {
        // A null builder gives null strings and a starting port of -1 before any default is
        // applied.
        boolean isNull = (builder == null);
        int tempHttpsPort = isNull ? -1 : builder.getHttpsPort();
        this.server = isNull ? null : builder.getServer();
        this.machineName = isNull ? null : builder.getMachineName();
        this.fqdn = isNull ? null : builder.getFQDN();
        DmFactoryProvider.LOGGER.log(Level.INFO, "NatModel server {0}", server);
        // fall back to the product's default https port when none was given
        if (DmjUtil.isCsez() && tempHttpsPort <= 0) {
            // SAS takes precedence over the other product checks and always gives 443.
            if (CustomerInfoUtil.isSAS()) {
                tempHttpsPort = 443;
            }
            else {
                // Both checks can apply, and DC is assigned second, so it wins. For example, MDMP
                // with MSP gives 9343, but if isDC is also true the port becomes 8041. If neither
                // check is true, the input value such as -1 is kept.
                if (CustomerInfoUtil.isMDMP()) tempHttpsPort = CustomerInfoUtil.getInstance().isMSP() ? 9343 : 9383;
                if (CustomerInfoUtil.isDC()) tempHttpsPort = CustomerInfoUtil.getInstance().isMSP() ? 8041 : 8383;
            }
        }
        // Outside the csez case, or for a positive port, the input value is kept as is. For
        // example, 8443 stays 8443 even in csez.
        this.httpsPort = tempHttpsPort;
        DmFactoryProvider.LOGGER.log(Level.INFO, "NatModel httpsPort {0}", httpsPort);
    }

    private NatModel() {
        this(null);
    }

    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }

    /**
     * The new builder starts from all four current values. Building it again re-runs the port
     * defaulting, so a port still at zero or below can be filled in then.
     */
    public Builder toBuilder() {
        return new Builder(this);
    }

    public static final class Builder {
        private int httpsPort;
        private String server;
        private String machineName;
        private String fqdn;

        /**
         * These private getters exist only for the NatModel constructor to read the builder's
         * values.
         */
        private Builder(NatModel natModel) {
            this.httpsPort = natModel.getHttpsPort();
            this.server = natModel.getServer();
            this.machineName = natModel.getMachineName();
            this.fqdn = natModel.getFQDN();
        }

        private int getHttpsPort() {
            return this.httpsPort;
        }

        private String getServer() {
            return this.server;
        }

        private String getMachineName() {
            return this.machineName;
        }

        private String getFQDN() {
            return this.fqdn;
        }

        /**
         * sets HTTPS port number
         * @param httpsPort https port number
         * @return Builder
         */
        public Builder setHttpsPort(int httpsPort) {
            // A value of zero or below lets the constructor substitute the product default when
            // csez applies.
            this.httpsPort = httpsPort;
            return this;
        }

        /**
         * sets nat server (something like natservername.example)
         * @param server name of the server
         * @return Builder
         */
        public Builder setServer(String server) {
            this.server = server;
            return this;
        }

        /**
         * sets nat machine name (something like behind.natname.example)
         * @param machineName name of the machine
         * @return Builder
         */
        public Builder setMachineName(String machineName) {
            this.machineName = machineName;
            return this;
        }

        /**
         * sets nat fully qualified domain name (something like behind.natname.example)
         * @param fqdn fqdn
         * @return Builder
         */
        public Builder setFQDN(String fqdn) {
            this.fqdn = fqdn;
            return this;
        }

        /**
         * builds NatModel instance
         * @return NatModel
         */
        public NatModel build() {
            return new NatModel(this);
        }

    }

    public int getHttpsPort() {
        return httpsPort;
    }

    public String getServer() {
        return server;
    }

    public String getMachineName() {
        return machineName;
    }

    public String getFQDN() {
        return fqdn;
    }

}
