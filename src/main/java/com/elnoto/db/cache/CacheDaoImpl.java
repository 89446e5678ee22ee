/*
 * ORMLite-backed store that keeps compressed payloads as cache rows with generated ids.
 * insertCacheItem adds a row, and shrinkToMaxIfNeeded deletes the lowest ids so that at most 100
 * rows remain. Callers decide when to trim; inserting alone never enforces the cap.
 */
package com.elnoto.db.cache;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

@Default
@ApplicationScoped
public class CacheDaoImpl
extends BaseDaoImpl<CacheDto, Integer>
implements CacheDao
{

    private static final int MAX_CACHE_ITEMS = 100;

    /**
     * Non-private no-arg constructor that CDI needs to proxy an application-scoped bean; it leaves
     * the DAO without a connection source.
     */
    public CacheDaoImpl()
    throws SQLException {
	super(CacheDto.class);
    }

    @Inject
    public CacheDaoImpl(ConnectionSource connectionSource)
    throws SQLException
    {
	super(connectionSource, CacheDto.class);
    }

    @Override
    public void insertCacheItem(String compressedJson)
    throws SQLException
    {
	create(new CacheDto(compressedJson));
    }

    @Override
    public void shrinkToMaxIfNeeded()
    throws SQLException
    {
	long count = countOf();
	if (count > MAX_CACHE_ITEMS) {
	    // For example, 130 rows gives a limit of 30, deleting the 30 lowest ids; only id is
	    // selected because delete needs just the key.
	    delete(queryBuilder().selectColumns("id").orderBy("id", true).limit(count - MAX_CACHE_ITEMS).query());
	}
    }

    @Override
    public long getCacheCount()
    throws SQLException
    {
	return countOf();
    }
}
