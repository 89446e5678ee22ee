/*
 * One cached upload in the cache table, holding a generated integer id and the compressed payload
 * in a long text column. CacheDaoImpl orders rows by this id when trimming, and ORMLite uses the
 * no-arg constructor.
 */
package com.elnoto.db.cache;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "cache")
public class CacheDto {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(dataType = DataType.LONG_STRING)
    private String data;

    public CacheDto() {
    }

    public CacheDto(String data) {
	this.data = data;
    }

    public String getData() {
	return data;
    }
}
