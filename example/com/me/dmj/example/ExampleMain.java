package com.me.dmj.example;

import com.me.dmj.core.factory.DmFactoryImplRegistrar;
import com.me.dmj.core.filter.DmjExceptionMapper;
import com.me.dmj.core.filter.DmjRestAuthorizationFilter;
import com.me.dmj.core.filter.DmjRestResponseFilter;
import com.me.dmj.mdm.filter.MDMRestAuthenticationFilter;
import com.me.dmj.op.factory.DmjOpFactoryRegImpl;

import java.io.IOException;
import java.net.URI;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.grizzly2.servlet.GrizzlyWebContainerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

/**
 * Starts the module's REST pipeline in Jersey, in a servlet container on localhost, in front of
 * SampleController. The port is the dmj.example.port setting, 8090 when unset.
 */
public final class ExampleMain {

    public static final String PORT_PROPERTY = "dmj.example.port";

    private ExampleMain() {
    }

    /**
     * The module's providers and the sample controller. MDMRestAuthenticationFilter extends
     * DmjRestAuthenticationFilter, so only it is registered.
     */
    public static ResourceConfig resourceConfig() {
        return new ResourceConfig(MDMRestAuthenticationFilter.class, DmjRestAuthorizationFilter.class,
                DmjRestResponseFilter.class, DmjExceptionMapper.class, SampleController.class);
    }

    /**
     * Registers the op module's implementations, then serves the resources under /api on
     * localhost; port 0 takes a free port.
     */
    public static HttpServer start(ResourceConfig resourceConfig, int port) throws IOException {
        // The op module's implementations are registered before the server is created, so no
        // request is served before the factories hold them.
        DmFactoryImplRegistrar.getInstance().register(new DmjOpFactoryRegImpl());
        return GrizzlyWebContainerFactory.create(URI.create("http://localhost:" + port + "/api"),
                new ServletContainer(resourceConfig), null, null);
    }

    public static int getPort(HttpServer server) {
        // This reads the first listener's port, which is the port actually bound even when the
        // server was started with port 0.
        return server.getListeners().iterator().next().getPort();
    }

    public static void main(String[] args) throws Exception {
        // Integer.getInteger falls back to 8090 both when the setting is unset and when it is not
        // a whole number.
        HttpServer server = start(resourceConfig(), Integer.getInteger(PORT_PROPERTY, 8090));
        System.out.println("dmj example listening on http://localhost:" + getPort(server) + "/api/sample");
        // A thread joining itself never returns, so main stays alive while the server runs.
        Thread.currentThread().join();
    }
}
