/*
 * CDI producers for platform objects: a log4j logger named after the class it is injected into,
 * one application-wide ORMLite connection source to an H2 file database, and a started Quartz
 * scheduler. The container shuts the scheduler down when it disposes it. The connection source
 * creates the systeminfo, collectoragent and cache tables so every DAO finds its table.
 */
package com.elnoto.platform;

import com.elnoto.db.cache.CacheDto;
import com.elnoto.db.collectoragent.CollectorAgentDto;
import com.elnoto.db.systeminfo.SystemInfoDto;
import com.j256.ormlite.jdbc.JdbcPooledConnectionSource;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.sql.SQLException;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.enterprise.inject.Disposes;
import javax.enterprise.inject.Produces;
import javax.enterprise.inject.spi.InjectionPoint;

import org.apache.log4j.Logger;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

@Default
@ApplicationScoped
public class PlatformProducers {

    @Produces
    public Logger getLogger(InjectionPoint injectionPoint) {
	// For example, a logger injected into CAUtils is the logger named for CAUtils.
	return Logger.getLogger(injectionPoint.getMember().getDeclaringClass());
    }

    @Produces
    @ApplicationScoped
    public ConnectionSource getConnectionSource() throws SQLException {
	// The path comes from ca.db, defaulting to ca in the working directory, and H2 adds its own
	// file extension.
	String path = new File(System.getProperty("ca.db", "ca")).getAbsolutePath();
	ConnectionSource connectionSource = new JdbcPooledConnectionSource("jdbc:h2:file:" + path);
	TableUtils.createTableIfNotExists(connectionSource, SystemInfoDto.class);
	TableUtils.createTableIfNotExists(connectionSource, CollectorAgentDto.class);
	// Runs once per container because the producer is application scoped; existing tables and
	// their data are left as they are.
	TableUtils.createTableIfNotExists(connectionSource, CacheDto.class);
	return connectionSource;
    }

    @Produces
    @ApplicationScoped
    public Scheduler getScheduler() throws SchedulerException {
	Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
	// Started before being handed out, so jobs that SiteKeepAliveJob and UploadCacheJob schedule
	// fire without a further call.
	scheduler.start();
	return scheduler;
    }

    public void shutdownScheduler(@Disposes Scheduler scheduler) throws SchedulerException {
	scheduler.shutdown();
    }
}
