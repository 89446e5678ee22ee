package com.cysalio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cysalio.CaTestSupport;
import com.cysalio.communication.CACommunication;
import com.cysalio.quartz.SiteKeepAliveJob;
import com.elnoto.db.cache.CacheDao;
import com.elnoto.db.systeminfo.SystemInfoDao;
import com.elnoto.db.systeminfo.SystemInfoDto;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import standin.RaStandIn;
import standin.VnnStandIn;

public class DiscoverRATest extends CaTestSupport {

    /**
     * Registered RA addresses in start order: index k holds 127.0.0.(k+2).
     */
    private final List<InetAddress> ras = new ArrayList<>();

    private DiscoverRA discoverRA(String... raModes) throws Exception {
	// The OID and credentials given here are what the RAs later log as received from the CA.
	collectorAgent("{\"oids\":[\"1.3.6.1.2.1.1.3.0\"],\"credentials\":{\"user\":\"admin\"}}");
	for (int k = 0; k < raModes.length; k++) {
	    String address = "127.0.0." + (k + 2);
	    // Adding the server to servers lets shutdown stop it after the test.
	    servers.add(RaStandIn.start(address, 18080, "5.1." + (k + 2), "V2-000" + (k + 2), "00:11:22:33:44:0" + (k + 2), raModes[k]));
	    SystemInfoDto dto = new SystemInfoDto();
	    dto.setIpAddress(InetAddress.getByName(address));
	    bean(SystemInfoDao.class).insertSystemInfo(dto);
	    ras.add(dto.getIpAddress());
	}
	return bean(DiscoverRA.class);
    }

    private void startVnn() throws Exception {
	servers.add(VnnStandIn.start(VNN_PORT, new File(folder.getRoot(), "vnn")));
    }

    /**
     * Upload N is the Nth POST VNN received during this test, counting from 1.
     */
    private String upload(int number) throws Exception {
	return new String(Files.readAllBytes(new File(folder.getRoot(), "vnn/upload-" + number + ".json").toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Finds the entry in site.recordingAgentsV2Dot1 whose ipAddr matches, failing the test if the
     * CA sent none.
     */
    private JsonObject recorder(String upload, String ip) {
	for (JsonElement recorder : JsonParser.parseString(upload).getAsJsonObject().getAsJsonObject("site").getAsJsonArray("recordingAgentsV2Dot1")) {
	    if (recorder.getAsJsonObject().get("ipAddr").getAsString().equals(ip)) {
		return recorder.getAsJsonObject();
	    }
	}
	throw new AssertionError(ip + " not sent");
    }

    /**
     * Reads the RA's printed log through CACommunication, so the assertions see what the CA
     * actually sent to that RA.
     */
    private String raLog(int ra) {
	return bean(CACommunication.class).getRaLog(ras.get(ra), "stdout");
    }

    @Test
    public void sendsBothRecordersToVnnAndStoresTheirSerials() throws Exception {
	startVnn();
	// runDiscovery returns VNN's reply text, so this also shows the upload was accepted.
	assertEquals("Done storing data from RockOn Agents", discoverRA("worked", "worked").runDiscovery(ras, false));
	String upload = upload(1);
	assertTrue(recorder(upload, "127.0.0.2").get("dataCollected").getAsBoolean());
	assertEquals("5.1.3", recorder(upload, "127.0.0.3").get("raVersion").getAsString());
	JsonObject site = JsonParser.parseString(upload).getAsJsonObject().getAsJsonObject("site");
	assertTrue(site.get("raVersions").toString().contains("\"5.1.2\""));
	assertTrue(site.get("raVersions").toString().contains("\"5.1.3\""));
	SystemInfoDto dto = bean(SystemInfoDao.class).get(ras.get(1));
	assertEquals("V2-0003", dto.getV2SerialNumber());
	assertEquals("00:11:22:33:44:03", dto.getMacAddress().getMacAddr());
	assertTrue(raLog(0).contains("credentials: {\"user\":\"admin\"}"));
	// force false makes the CA call collect with getCurrent.
	assertTrue(raLog(0).contains("collect: getCurrent"));
    }

    @Test
    public void forceAsksForAFullCollection() throws Exception {
	startVnn();
	discoverRA("worked").runDiscovery(ras, true);
	// force true changes the collect action to full.
	assertTrue(raLog(0).contains("collect: full"));
    }

    @Test
    public void reportsRecordersThatFailOrHaveNoData() throws Exception {
	startVnn();
	DiscoverRA discoverRA = discoverRA("failure", "nodata");
	discoverRA.runDiscovery(ras, false);
	// A second run creates upload 2, which still carries exactly one event for the failing RA, so
	// events don't pile up across runs.
	discoverRA.runDiscovery(ras, false);
	assertEquals(1, recorder(upload(2), "127.0.0.2").getAsJsonArray("events").size());
	JsonObject event = recorder(upload(1), "127.0.0.2").getAsJsonArray("events").get(0).getAsJsonObject();
	assertEquals("V2RA Communication Error", event.get("name").getAsString());
	// The message carries the RA version and the RA's own message text; the time taken varies, so
	// only the text before it is checked.
	assertTrue(event.get("message").getAsString().contains("v5.1.2 - Resp code: - Message: collection failed - TimeTaken: "));
	// A failed collection makes the CA send a RESTART_SERVER command to that RA.
	assertTrue(raLog(0).contains("command: RESTART_SERVER"));
	JsonObject noData = recorder(upload(1), "127.0.0.3");
	assertFalse(noData.get("online").getAsBoolean());
	assertFalse(noData.get("dataCollected").getAsBoolean());
    }

    @Test
    public void reportsARecorderThatStoppedAnswering() throws Exception {
	startVnn();
	DiscoverRA discoverRA = discoverRA("worked");
	discoverRA.runDiscovery(ras, false);
	// The last server is the only RA, since VNN was started first; after it stops, the second run
	// finds nothing listening on 127.0.0.2.
	servers.remove(servers.size() - 1).stop(0);
	discoverRA.runDiscovery(ras, false);
	JsonObject event = recorder(upload(2), "127.0.0.2").getAsJsonArray("events").get(0).getAsJsonObject();
	assertEquals("V2Agent unreachable but pingable", event.get("name").getAsString());
    }

    @Test(timeout = 30000)
    public void countsAGrabTaskThatFailsAsFinished() throws Exception {
	startVnn();
	assertEquals("Done storing data from RockOn Agents",
		discoverRA().runDiscovery(Collections.singletonList(InetAddress.getByName("127.0.0.9")), false));
    }

    @Test
    public void cachesAFailedSendAndUploadsItAfterTheNextSuccess() throws Exception {
	DiscoverRA discoverRA = discoverRA();
	// VNN is not started yet, so the send fails, returns false and leaves one cached entry.
	assertFalse(discoverRA.SendToVNN("{\"cached\":true}", true));
	CacheDao cacheDao = bean(CacheDao.class);
	assertEquals(1, cacheDao.getCacheCount());
	startVnn();
	discoverRA.runDiscovery(ras, false);
	// The cache drains after runDiscovery returns, so this polls up to 100 times 100 ms, about 10
	// seconds.
	for (int k = 0; k < 100 && cacheDao.getCacheCount() > 0; k++) {
	    Thread.sleep(100);
	}
	assertEquals(0, cacheDao.getCacheCount());
	// Upload 1 is the discovery's own; the cached body arrives unchanged as upload 2.
	assertEquals("{\"cached\":true}", upload(2));
    }

    @Test
    public void keepAliveIsMovedAndSendsTheSiteWithoutRecorders() throws Exception {
	startVnn();
	discoverRA("worked");
	SiteKeepAliveJob keepAlive = bean(SiteKeepAliveJob.class);
	keepAlive.rescheduleToFuture(300L);
	// The second call replaces the 300 delay: after 1 second nothing is uploaded, and by 2.5
	// seconds one upload exists without the recorder list.
	keepAlive.rescheduleToFuture(1500L);
	Thread.sleep(1000);
	assertFalse(new File(folder.getRoot(), "vnn/upload-1.json").exists());
	Thread.sleep(1500);
	assertFalse(upload(1).contains("recordingAgentsV2Dot1"));
    }

    @Test
    public void turnsAddressListsIntoText() {
	// Addresses are joined with ", ", and an empty list gives an empty string.
	assertEquals("", DiscoverRA.turnListToString(Collections.<String>emptyList()));
	assertEquals("127.0.0.2", DiscoverRA.turnListToString(Collections.singletonList("127.0.0.2")));
	assertEquals("127.0.0.2, 127.0.0.3, 127.0.0.4", DiscoverRA.turnListToString(Arrays.asList("127.0.0.2", "127.0.0.3", "127.0.0.4")));
    }
}
