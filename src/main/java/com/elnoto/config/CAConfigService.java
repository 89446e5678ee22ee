/*
 * Reads the custom agent parameters, stored as JSON text on the collector record, and parses them
 * into a raw Map with Gson. A missing record or a database error both yield null, so callers such
 * as CredentialService and CACommunication must check for null before looking up keys.
 */
package com.elnoto.config;

import com.elnoto.db.collectoragent.CollectorAgentDao;
import com.elnoto.db.collectoragent.CollectorAgentDto;
import com.elnoto.v2.libraries.utils.GsonUtils;

import java.sql.SQLException;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.log4j.Logger;

@Default
@ApplicationScoped
public class CAConfigService implements ConfigService {

    @Inject
    private Logger log;

    @Inject
    private CollectorAgentDao collectorAgentDao;

    @Override
    @SuppressWarnings("rawtypes")
    public Map getCustomAgentParamsAsMap() {
	try {
	    CollectorAgentDto dto = collectorAgentDao.getCollectorAgent();
	    // getCollectorAgent returns only the first row, so with several rows the others are
	    // ignored.
	    return dto == null ? null : GsonUtils.getBasicGson().fromJson(dto.getCustomAgentParams(), Map.class);
	} catch (SQLException e) {
	    log.error("", e);
	    return null;
	}
    }
}
