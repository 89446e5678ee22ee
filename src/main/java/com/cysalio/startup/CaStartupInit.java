/*
 * Abstract startup hook; the launcher calls initialize once on the injected implementation before
 * discovery starts.
 */
package com.cysalio.startup;

public abstract class CaStartupInit {

    public abstract void initialize();
}
