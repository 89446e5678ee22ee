/*
 * Reports how long this JVM has run in whole seconds, truncating the milliseconds, so 12999 ms
 * gives 12.
 */
package com.elnoto.config.uptime;

import java.lang.management.ManagementFactory;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

@Default
@ApplicationScoped
public class CAUptimeService {

    public Long getUptime() {
	return ManagementFactory.getRuntimeMXBean().getUptime() / 1000;
    }
}
