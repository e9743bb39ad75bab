/*
 * Empty JAX-RS provider class that produces the versioned vendor JSON type and consumes plain
 * JSON.
 */
package com.me.dmj.core;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.ext.Provider;

@Provider
@Produces("application/dmj.v1+json")
@Consumes("application/json")
public class BaseController {

}
