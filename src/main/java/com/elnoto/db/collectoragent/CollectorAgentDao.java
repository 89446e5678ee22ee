/*
 * Access to the collector agent's stored settings row, for reading the first row and saving one.
 */
package com.elnoto.db.collectoragent;

import java.sql.SQLException;

public interface CollectorAgentDao {

    CollectorAgentDto getCollectorAgent() throws SQLException;

    void addCollectorAgent(CollectorAgentDto collectorAgentDto) throws SQLException;
}
