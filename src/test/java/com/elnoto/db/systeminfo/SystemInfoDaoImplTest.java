/*
 * Round-trips recorder rows through SystemInfoDao: inserts two addresses, lists them, then finds,
 * updates and deletes one, and checks the other is untouched.
 */
package com.elnoto.db.systeminfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cysalio.CaTestSupport;

import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;

public class SystemInfoDaoImplTest extends CaTestSupport {

    @Test
    public void storesFindsUpdatesAndDeletesRecorders() throws Exception {
	SystemInfoDao dao = bean(SystemInfoDao.class);
	InetAddress ra20 = InetAddress.getByName("127.0.0.20");
	InetAddress ra2 = InetAddress.getByName("127.0.0.2");
	for (InetAddress ip : Arrays.asList(ra20, ra2)) {
	    SystemInfoDto dto = new SystemInfoDto();
	    dto.setIpAddress(ip);
	    dao.insertSystemInfo(dto);
	}
	assertEquals(Arrays.asList(ra20, ra2), dao.getRAIPAddresses());
	assertEquals(Arrays.asList("127.0.0.20", "127.0.0.2"), dao.getRAIPAddressesString());

	SystemInfoDto found = dao.getSystemInfo(ra2);
	assertEquals(ra2, found.getIpAddress());
	found.setV2SerialNumber("V2-0002");
	dao.updateSystemInfo(found);
	assertEquals("V2-0002", dao.get(ra2).getV2SerialNumber());

	dao.deleteSystemInfo(found);
	// After the delete both lookups return null rather than throwing.
	assertNull(dao.get(ra2));
	assertNull(dao.getSystemInfo(ra2));
	assertEquals(ra20, dao.get(ra20).getIpAddress());
    }
}
