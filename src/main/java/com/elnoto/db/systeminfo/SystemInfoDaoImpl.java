/*
 * Provides an ORMLite DAO for SystemInfoDto rows keyed by Integer. Address lookups either query by
 * column in SQL or load every row and compare in memory. The injected constructor binds the DAO to
 * a ConnectionSource; the no-argument one leaves it without one until a source is set.
 */
package com.elnoto.db.systeminfo;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;

import java.net.InetAddress;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

@Default
@ApplicationScoped
public class SystemInfoDaoImpl
extends BaseDaoImpl<SystemInfoDto, Integer>
implements SystemInfoDao
{

    public SystemInfoDaoImpl()
    throws SQLException {
	super(SystemInfoDto.class);
    }

    @Inject
    public SystemInfoDaoImpl(ConnectionSource connectionSource)
    throws SQLException
    {
	super(connectionSource, SystemInfoDto.class);
    }

    @Override
    public List<SystemInfoDto> getSystemInfoCollection()
    throws SQLException
    {
	return queryForAll();
    }

    @Override
    public SystemInfoDto getSystemInfo(InetAddress inetAddress)
    throws SQLException
    {
	// Matches rows whose ipAddress holds either the textual address or the host name, binding both
	// as parameters. getHostName may trigger a reverse lookup. The result is null when no row
	// matches.
	return queryBuilder()
		.where()
		.raw("ipAddress = ? or ipAddress = ?",
			new SelectArg(SqlType.STRING, inetAddress.getHostAddress()),
			new SelectArg(SqlType.STRING, inetAddress.getHostName()))
			.queryForFirst();
    }

    @Override
    @Deprecated
    public void insertSystemInfo(SystemInfoDto systemInfoDto)
    throws SQLException
    {
	// createOrUpdate means a DTO whose id already exists is updated rather than inserted again.
	createOrUpdate(systemInfoDto);
    }

    @Override
    @Deprecated
    public void updateSystemInfo(SystemInfoDto systemInfoDto)
    throws SQLException
    {
	update(systemInfoDto);
    }

    @Override
    @Deprecated
    public void deleteSystemInfo(SystemInfoDto systemInfoDto)
    throws SQLException
    {
	delete(systemInfoDto);
    }

    @Override
    @Deprecated
    public List<String> getRAIPAddressesString()
    throws SQLException
    {
	List<String> addresses = new ArrayList<String>();
	for (InetAddress address : getRAIPAddresses()) {
	    addresses.add(address.getHostAddress());
	}
	return addresses;
    }

    @Override
    @Deprecated
    public List<InetAddress> getRAIPAddresses()
    throws SQLException
    {
	List<InetAddress> addresses = new ArrayList<InetAddress>();
	for (SystemInfoDto dto : queryBuilder()
		.selectColumns()
		.query()) {
	    addresses.add(dto.getIpAddress());
	}
	return addresses;
    }

    @Override
    public SystemInfoDto get(InetAddress ip) throws SQLException {
	// Loads every row and compares with InetAddress.equals, which compares address bytes rather
	// than host names. It returns the first match or null.
	List<SystemInfoDto> systemInfoDtos = queryForAll();
	for(SystemInfoDto systemInfoDto : systemInfoDtos) {
	    if(systemInfoDto.getIpAddress().equals(ip))
		return systemInfoDto;
	}
	return null;
    }
}
