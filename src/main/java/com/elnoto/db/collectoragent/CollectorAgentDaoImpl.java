/*
 * ORMLite DAO over the collectoragent table, used as a single settings row. getCollectorAgent
 * returns the first row the query yields, or null on an empty table. addCollectorAgent inserts or
 * updates by id.
 */
package com.elnoto.db.collectoragent;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

@Default
@ApplicationScoped
public class CollectorAgentDaoImpl
extends BaseDaoImpl<CollectorAgentDto, Integer>
implements CollectorAgentDao
{

    public CollectorAgentDaoImpl()
    throws SQLException {
	super(CollectorAgentDto.class);
    }

    @Inject
    public CollectorAgentDaoImpl(ConnectionSource connectionSource)
    throws SQLException
    {
	super(connectionSource, CollectorAgentDto.class);
    }

    @Override
    public CollectorAgentDto getCollectorAgent()
    throws SQLException
    {
	// No ordering is given, so with several rows the database decides which one comes first.
	return queryBuilder().queryForFirst();
    }

    @Override
    public void addCollectorAgent(CollectorAgentDto collectorAgentDto)
    throws SQLException
    {
	// A dto whose id matches an existing row overwrites that row; otherwise a new row is created.
	createOrUpdate(collectorAgentDto);
    }
}
