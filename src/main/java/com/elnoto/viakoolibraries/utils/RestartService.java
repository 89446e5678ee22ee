/*
 * On Windows, registers a daily 03:00 task that restarts a named service by stopping and starting
 * it; on other systems it does nothing. The two public methods only choose the RA or CA service
 * name.
 */
package com.elnoto.viakoolibraries.utils;

import com.elnoto.libraries.utils.Executor;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

import org.apache.commons.lang3.SystemUtils;

@Default
@ApplicationScoped
public class RestartService {

    public void createRARestartScheduledTask() {
	createRestartScheduledTask("VideoNetworkNavigatorRA");
    }

    public void createCARestartScheduledTask() {
	createRestartScheduledTask("VideoNetworkNavigatorCA");
    }

    private void createRestartScheduledTask(String service) {
	if (SystemUtils.IS_OS_WINDOWS) {
	    // /f overwrites a task of the same name, so repeated calls replace it rather than fail;
	    // inside cmd /c, "&" runs net start after net stop.
	    Executor.Exec("schtasks /create /f /ru SYSTEM /sc daily /st 03:00 /tn Restart" + service
		    + " /tr \"cmd /c net stop " + service + " & net start " + service + "\"");
	}
    }
}
