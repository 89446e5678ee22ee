/*
 * Builds the company and site description for the keep-alive message from the stored collector
 * record. The result always has a Site attached; when the record is missing or the read fails, the
 * error is logged and the names stay null.
 */
package com.elnoto.utils;

import com.elnoto.db.collectoragent.CollectorAgentDao;
import com.elnoto.db.collectoragent.CollectorAgentDto;
import com.elnoto.libraries.vnnjsonobjects.CompanyName;
import com.elnoto.libraries.vnnjsonobjects.Site;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.log4j.Logger;

@Default
@ApplicationScoped
public class CAUtils {

    @Inject
    private Logger log;

    @Inject
    private CollectorAgentDao collectorAgentDao;

    public CompanyName generateAndPopulateCompanyName() {
	CompanyName company = new CompanyName();
	company.site = new Site();
	try {
	    CollectorAgentDto dto = collectorAgentDao.getCollectorAgent();
	    // A missing row leaves dto null, and the resulting NullPointerException is caught and
	    // logged below.
	    company.name = dto.getCompanyName();
	    company.site.name = dto.getSiteName();
	} catch (Exception e) {
	    log.error("", e);
	}
	return company;
    }
}
