/*
 * Queries over the systeminfo table of known agents, by address and as a whole collection, plus
 * deprecated insert, update, delete and address-list operations. CollectorAgent still calls the
 * deprecated getRAIPAddresses in each discovery round.
 */
package com.elnoto.db.systeminfo;

import java.net.InetAddress;
import java.sql.SQLException;
import java.util.List;

public interface SystemInfoDao {

    List<SystemInfoDto> getSystemInfoCollection() throws SQLException;

    SystemInfoDto getSystemInfo(InetAddress inetAddress) throws SQLException;

    @Deprecated
    void insertSystemInfo(SystemInfoDto systemInfoDto) throws SQLException;

    @Deprecated
    void updateSystemInfo(SystemInfoDto systemInfoDto) throws SQLException;

    @Deprecated
    void deleteSystemInfo(SystemInfoDto systemInfoDto) throws SQLException;

    @Deprecated
    List<String> getRAIPAddressesString() throws SQLException;

    @Deprecated
    List<InetAddress> getRAIPAddresses() throws SQLException;

    SystemInfoDto get(InetAddress ip) throws SQLException;
}
