/*
 * Checks CaStartupInit against the file-backed registry. Each case writes registry lines, inserts
 * a collector agent with given custom parameters, runs initialize and reads the file back. The
 * cases cover rewriting options and memory under the 64-bit (Wow6432Node) key, adding IPv6 flags
 * and dropping net debug under the 32-bit key, and leaving the file alone when no Options value
 * exists.
 */
package com.cysalio.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cysalio.CaTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class CaStartupInitWindowsTest extends CaTestSupport {

    private static final String KEY_64 = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Apache Software Foundation\\Procrun 2.0\\VideoNetworkNavigatorCA\\Parameters\\Java\\";
    private static final String KEY_32 = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Apache Software Foundation\\Procrun 2.0\\VideoNetworkNavigatorCA\\Parameters\\Java\\";

    /**
     * Each registry string is one line of the form key + name=data; several Options lines together
     * make one multi-string value.
     */
    private List<String> initialize(String customAgentParams, String... registry) throws Exception {
	collectorAgent(customAgentParams);
	Path file = Paths.get(System.getProperty("ca.registryFile"));
	// Files.write replaces the whole file, so each test starts from exactly the lines it passes.
	Files.write(file, Arrays.asList(registry));
	bean(CaStartupInit.class).initialize();
	return Files.readAllLines(file);
    }

    @Test
    public void rewritesOptionsAndMemoryUnderThe64BitKey() throws Exception {
	List<String> registry = initialize("{\"netDebugCa\":\"ssl\",\"maxMemoryValueCa\":\"768\"}",
		KEY_64 + "Options=-XX:+UseG1GC", KEY_64 + "Options=-Djava.net.preferIPv6Addresses=true",
		KEY_64 + "JvmMs=256", KEY_64 + "JvmMx=1024");
	// A frequency of 1 shows the G1 flag already present is kept but not added a second time.
	assertEquals(1, Collections.frequency(registry, KEY_64 + "Options=-XX:+UseG1GC"));
	assertTrue(registry.contains(KEY_64 + "Options=-Dhttps.protocols=TLSv1,TLSv1.1,TLSv1.2"));
	assertTrue(registry.contains(KEY_64 + "Options=\"-XX:OnOutOfMemoryError=..\\..\\..\\ElnotoUtils\\RestartBatFolder\\CAOOM.bat\""));
	// preferIPv6Addresses is removed here because customAgentParams has no preferIPv6 setting.
	assertFalse(registry.contains(KEY_64 + "Options=-Djava.net.preferIPv6Addresses=true"));
	assertTrue(registry.contains(KEY_64 + "Options=-Djavax.net.debug=ssl"));
	// JvmMs ends at 10 although it started at 256.
	assertTrue(registry.contains(KEY_64 + "JvmMs=10"));
	// maxMemoryValueCa 768 replaces the existing JvmMx of 1024.
	assertTrue(registry.contains(KEY_64 + "JvmMx=768"));
    }

    @Test
    public void addsIPv6FlagsAndDropsNetDebugUnderThe32BitKey() throws Exception {
	List<String> registry = initialize("{\"preferIPv6\":\"true\"}", KEY_32 + "Options=-Djavax.net.debug=all", KEY_32 + "JvmMs=256");
	assertTrue(registry.contains(KEY_32 + "Options=-Djava.net.preferIPv6Addresses=true"));
	assertTrue(registry.contains(KEY_32 + "Options=-Djava.net.preferIPv4Stack=false"));
	assertTrue(registry.contains(KEY_32 + "Options=-XX:+UseG1GC"));
	assertFalse(registry.contains(KEY_32 + "Options=-Djavax.net.debug=all"));
	assertTrue(registry.contains(KEY_32 + "JvmMs=10"));
	// Only the 32-bit key exists in this registry, so nothing may be written under the Wow6432Node
	// key.
	assertFalse(registry.toString().contains("Wow6432Node"));
    }

    @Test
    public void writesNothingWithoutOptions() throws Exception {
	// With only a JvmMs line and no Options value, the file comes back unchanged, JvmMs still 256.
	assertEquals(Collections.singletonList(KEY_64 + "JvmMs=256"), initialize("{}", KEY_64 + "JvmMs=256"));
    }
}
