/*
 * Command-line entry point that boots a Weld container, runs the startup hook and then loops
 * forever. Each round runs discovery on the addresses from the system info table and then sleeps.
 * Passing force as the first argument forwards true to runDiscovery, and the ca.discoveryMinutes
 * property sets the pause, 15 minutes by default.
 */
package com.cysalio.startup;

import com.cysalio.utils.DiscoverRA;
import com.elnoto.db.systeminfo.SystemInfoDao;

import java.util.concurrent.TimeUnit;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;

public class CollectorAgent {

    public static void main(String[] args) throws Exception {
	boolean force = args.length > 0 && "force".equals(args[0]);
	// For example, -Dca.discoveryMinutes=5 gives 300000 ms, and a non-numeric value falls back to
	// 15 minutes.
	long interval = TimeUnit.MINUTES.toMillis(Long.getLong("ca.discoveryMinutes", 15));
	WeldContainer container = new Weld().initialize();
	container.select(CaStartupInit.class).get().initialize();
	DiscoverRA discoverRA = container.select(DiscoverRA.class).get();
	SystemInfoDao systemInfoDao = container.select(SystemInfoDao.class).get();
	while (true) {
	    // Addresses are re-read each round, so rows added in the meantime join the next discovery.
	    System.out.println("VNN answered: " + discoverRA.runDiscovery(systemInfoDao.getRAIPAddresses(), force));
	    Thread.sleep(interval);
	}
    }
}
