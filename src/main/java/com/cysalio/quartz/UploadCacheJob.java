/*
 * Quartz job that drains the local cache table. For each stored compressed payload it posts the
 * data through VnnContact to the address in the collector record. It deletes a row only when the
 * reply contains DiscoverRA.VNNSTABLESTRING. trigger schedules a one-off run immediately, and
 * execute looks up its beans through BeanHolder because the Quartz-created instance has no
 * injection.
 */
package com.cysalio.quartz;

import com.cysalio.utils.DiscoverRA;
import com.elnoto.db.cache.CacheDao;
import com.elnoto.db.cache.CacheDto;
import com.elnoto.db.collectoragent.CollectorAgentDao;
import com.elnoto.libraries.utils.VnnContact;
import com.elnoto.platform.BeanHolder;

import java.sql.SQLException;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;

@Default
@ApplicationScoped
public class UploadCacheJob implements Job {

    @Inject
    private Scheduler scheduler;

    public void trigger() throws SchedulerException {
	// Without an identity, Quartz generates unique keys, so each call adds a separate one-shot job
	// rather than replacing an earlier one.
	scheduler.scheduleJob(JobBuilder.newJob(UploadCacheJob.class).build(), TriggerBuilder.newTrigger().startNow().build());
    }

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
	CacheDao cacheDao = (CacheDao) BeanHolder.getBean(CacheDao.class);
	VnnContact vnnContact = (VnnContact) BeanHolder.getBean(VnnContact.class);
	try {
	    // Requires a collector row; its vnnIp is the upload base for every cached item in this
	    // run.
	    String vnnIp = ((CollectorAgentDao) BeanHolder.getBean(CollectorAgentDao.class)).getCollectorAgent().getVnnIp();
	    for (CacheDto item : cacheDao.queryForAll()) {
		String answer = vnnContact.sendCompressedDataToVnn(item.getData(), vnnIp);
		// An item with no answer, or an answer without the marker, stays in the table for the next
		// run while the loop goes on with the rest.
		if (answer != null && answer.contains(DiscoverRA.VNNSTABLESTRING)) {
		    cacheDao.delete(item);
		}
	    }
	} catch (SQLException e) {
	    // Wrapping lets Quartz record the failure; rows already deleted in this run stay deleted.
	    throw new JobExecutionException(e);
	}
    }
}
