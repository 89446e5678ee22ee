/*
 * ORMLite DAO for the cache table that adds inserting one compressed payload, trimming to a cap
 * and counting rows.
 */
package com.elnoto.db.cache;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public interface CacheDao extends Dao<CacheDto, Integer> {

    void insertCacheItem(String compressedJson) throws SQLException;

    void shrinkToMaxIfNeeded() throws SQLException;

    long getCacheCount() throws SQLException;
}
