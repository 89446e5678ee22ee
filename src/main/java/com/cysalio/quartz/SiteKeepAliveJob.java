/*
 * Quartz job that builds the company and site description from the stored collector record,
 * serializes it to JSON and hands it to DiscoverRA.SendToVNN. rescheduleToFuture replaces any job
 * and trigger named siteKeepAlive with one that fires once after the given delay. execute fetches
 * its beans through BeanHolder, since an instance created by Quartz's default job factory has no
 * injected fields.
 */
package com.cysalio.quartz;

import com.cysalio.utils.DiscoverRA;
import com.elnoto.platform.BeanHolder;
import com.elnoto.utils.CAUtils;
import com.elnoto.v2.libraries.utils.GsonUtils;

import java.util.Collections;
import java.util.Date;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;

@Default
@ApplicationScoped
public class SiteKeepAliveJob implements Job {

    @Inject
    private Logger log;

    @Inject
    private Scheduler scheduler;

    public void rescheduleToFuture(Long ms) {
	try {
	    // The replace flag true lets repeated calls overwrite the existing siteKeepAlive job and
	    // trigger instead of failing on a duplicate key; the trigger has no repeat, so ms = 60000
	    // means one run a minute from now.
	    scheduler.scheduleJob(JobBuilder.newJob(SiteKeepAliveJob.class).withIdentity("siteKeepAlive").build(),
		    Collections.singleton(TriggerBuilder.newTrigger().withIdentity("siteKeepAlive").startAt(new Date(System.currentTimeMillis() + ms)).build()), true);
	} catch (SchedulerException e) {
	    // Scheduling failures are only logged, so no keep-alive run is pending until the next
	    // successful call.
	    log.error("", e);
	}
    }

    @Override
    public void execute(JobExecutionContext context) {
	// If the collector lookup failed, CAUtils still returns an object with null names, and that is
	// what gets sent.
	String site = GsonUtils.getBasicGson().toJson(((CAUtils) BeanHolder.getBean(CAUtils.class)).generateAndPopulateCompanyName());
	((DiscoverRA) BeanHolder.getBean(DiscoverRA.class)).SendToVNN(site, false);
    }
}
