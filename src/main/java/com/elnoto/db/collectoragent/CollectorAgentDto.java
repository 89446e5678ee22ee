/*
 * Stored settings for this collector: the upload base address, custom agent parameters as JSON
 * text in a long column, and the company and site names. CAConfigService parses the params,
 * UploadCacheJob reads vnnIp and CAUtils reads the names.
 */
package com.elnoto.db.collectoragent;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "collectoragent")
public class CollectorAgentDto {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String vnnIp;

    @DatabaseField(dataType = DataType.LONG_STRING)
    private String customAgentParams;

    @DatabaseField
    private String companyName;

    @DatabaseField
    private String siteName;

    public String getVnnIp() {
	return vnnIp;
    }

    public String getCustomAgentParams() {
	return customAgentParams;
    }

    public String getCompanyName() {
	return companyName;
    }

    public String getSiteName() {
	return siteName;
    }
}
