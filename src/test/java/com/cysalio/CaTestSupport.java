/*
 * Base for tests that need a running CA: before each test it points the database, registry file
 * and RA port at a fresh temporary folder through system properties and starts a Weld CDI
 * container. After each test it stops every HTTP server the test added to servers, then shuts the
 * container down. Subclasses fetch beans from the container and can insert a collector agent row.
 */
package com.cysalio;

import com.elnoto.db.collectoragent.CollectorAgentDaoImpl;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

public abstract class CaTestSupport {

    protected static final int VNN_PORT = 18090;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected final List<HttpServer> servers = new ArrayList<>();

    private WeldContainer container;

    @Before
    public void boot() {
	// The properties must be set before Weld starts, so beans created during initialize see this
	// test's folder.
	System.setProperty("ca.db", new File(folder.getRoot(), "ca").getPath());
	System.setProperty("ca.registryFile", new File(folder.getRoot(), "registry.txt").getPath());
	System.setProperty("ca.raPort", "18080");
	container = new Weld().initialize();
    }

    @After
    public void shutdown() {
	// stop(0) closes at once, freeing the ports for the next test.
	servers.forEach(server -> server.stop(0));
	container.shutdown();
    }

    protected <T> T bean(Class<T> type) {
	return container.select(type).get();
    }

    /**
     * The row's vnnIp points at loopback on VNN_PORT, where DiscoverRATest starts its VNN server.
     */
    protected void collectorAgent(String customAgentParams) throws SQLException {
	bean(CollectorAgentDaoImpl.class).executeRaw("INSERT INTO collectoragent (vnnIp, customAgentParams) VALUES (?, ?)",
		"http://127.0.0.1:" + VNN_PORT, customAgentParams);
    }
}
