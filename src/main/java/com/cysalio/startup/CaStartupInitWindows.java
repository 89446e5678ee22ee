/*
 * On initialization, rewrites the JVM launch settings of a Windows service in HKEY_LOCAL_MACHINE.
 * It reads the Options multi-string and normalizes it, merges in the fixed flags and the flags
 * driven by the custom agent params map, and writes the list back. It then sets the initial heap
 * size and, if configured, the maximum heap size. Every registry read and write tries the
 * Wow6432Node key first and falls back to the native key on any exception. When the config map is
 * null, IPv6 and debug flags are left exactly as read.
 */
package com.cysalio.startup;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;
import com.elnoto.config.ConfigService;
import com.elnoto.platform.os.windows.Windows;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.log4j.Logger;

@Windows
@Default
@ApplicationScoped
public class CaStartupInitWindows extends CaStartupInit {

    private static final String CA_REG_KEY_64 = "SOFTWARE\\Wow6432Node\\Apache Software Foundation\\Procrun 2.0\\VideoNetworkNavigatorCA\\Parameters\\Java";
    private static final String CA_REG_KEY_32 = "SOFTWARE\\Apache Software Foundation\\Procrun 2.0\\VideoNetworkNavigatorCA\\Parameters\\Java";
    private static final String OPTIONS_VAL_NAME = "Options";
    private static final String JVM_MIN_MEM_VAL_NAME = "JvmMs";
    private static final String JVM_MAX_MEM_VAL_NAME = "JvmMx";
    /**
     * Written to JvmMs, but only where a JvmMs value already exists under the key.
     */
    private static final int JVM_MIN_MEM_DEFAULT = 10;

    private static final String[] flagBlacklist = new String[] {};
    /**
     * Appended at the end, in array order, unless an entry with exactly the same text is already
     * present.
     */
    private static final String[] flagWhiteList = new String[] {
	    "-XX:+UseG1GC",
	    "-XX:MinHeapFreeRatio=10",
	    "-XX:MaxHeapFreeRatio=10",
	    "-XX:GCTimeRatio=1",
	    "-Dcom.jacob.autogc=true",
	    "-Dorg.apache.jasper.runtime.BodyContentImpl.LIMIT_BUFFER=true",
	    "-Dhttps.protocols=TLSv1,TLSv1.1,TLSv1.2"
    };

    /**
     * The stored entry includes the surrounding double quotes, so an existing registry entry
     * matches only if it is quoted the same way.
     */
    private static final String[] caOnlyFlagWhitelist = new String[] {
	    "\"-XX:OnOutOfMemoryError=..\\..\\..\\ElnotoUtils\\RestartBatFolder\\CAOOM.bat\""
    };

    @Inject
    private Logger log;

    @Inject
    private ConfigService configService;

    public CaStartupInitWindows() {

    }

    @Override
    public void initialize() {
	changeRegistryParameters();
    }

    private void changeRegistryParameters() {
	log.debug("In changeRegistryParameters");

	// This is a raw map: preferIPv6 matches only the String "true", so a Boolean TRUE value counts
	// as off.
	Map config = configService.getCustomAgentParamsAsMap();

	String jvmMaxMemDefault = null;
	String[] optionsRegValues = null;

	try {
	    optionsRegValues = Advapi32Util.registryGetStringArray(
			    WinReg.HKEY_LOCAL_MACHINE,
			    CA_REG_KEY_64,
			    OPTIONS_VAL_NAME
	    );
	} catch (Exception e) {
	    // Any failure on the Wow6432Node path, such as a missing key, leads here.
	    try {
		optionsRegValues = Advapi32Util.registryGetStringArray(
				WinReg.HKEY_LOCAL_MACHINE,
				CA_REG_KEY_32,
				OPTIONS_VAL_NAME
		);
	    } catch (Exception ex) {
		log.error("", ex);
	    }
	}

	// If neither read succeeds, the method stops here and writes nothing, including the memory
	// values.
	if(optionsRegValues == null) {
	    log.debug("optionsRegValues is null");
	    return;
	}

	List<String> optionsRegList = new ArrayList<String>();
	for(String optionRegVal : optionsRegValues) {
	    // Drops null and empty entries and trims the rest, so " -XX:+UseG1GC " then matches the
	    // whitelist entry.
	    if(optionRegVal != null && !optionRegVal.isEmpty()) {
		optionsRegList.add(optionRegVal.trim());
	    }
	}

	for(String black : flagBlacklist) {
	    optionsRegList.remove(black);
	}
	for(String white : flagWhiteList) {
	    // contains uses exact equality, so an existing "-XX:MinHeapFreeRatio=20" stays and "=10"
	    // is added beside it.
	    if(!optionsRegList.contains(white))
		optionsRegList.add(white);
	}
	for(String white : caOnlyFlagWhitelist) {
	    if(!optionsRegList.contains(white))
		optionsRegList.add(white);
	}

	if(config != null && config.containsKey("preferIPv6") && "true".equals(config.get("preferIPv6"))) {
	    if(!optionsRegList.contains("-Djava.net.preferIPv6Addresses=true")) {
		optionsRegList.add("-Djava.net.preferIPv6Addresses=true");
	    }
	    if(!optionsRegList.contains("-Djava.net.preferIPv4Stack=false")) {
		optionsRegList.add("-Djava.net.preferIPv4Stack=false");
	    }
	}
	// Any value other than "true" removes both IPv6 flags. For example, preferIPv6="false" strips
	// them even if they were added by hand.
	if(config != null && (!config.containsKey("preferIPv6") || !"true".equals(config.get("preferIPv6")))) {
	    optionsRegList.remove("-Djava.net.preferIPv6Addresses=true");
	    optionsRegList.remove("-Djava.net.preferIPv4Stack=false");
	}

	// With netDebugCa="ssl" this adds "-Djavax.net.debug=ssl"; an existing entry with a different
	// value is kept alongside it.
	if(config != null && config.containsKey("netDebugCa") && !optionsRegList.contains("-Djavax.net.debug=" + config.get("netDebugCa"))) {
	    optionsRegList.add("-Djavax.net.debug=" + config.get("netDebugCa"));
	}
	if(config != null && !config.containsKey("netDebugCa")) {
	    // The iterator's remove is used so that deleting entries while walking the list does not
	    // throw ConcurrentModificationException.
	    Iterator<String> it = optionsRegList.iterator();
	    while(it.hasNext()) {
		if(it.next().startsWith("-Djavax.net.debug=")) {
		    it.remove();
		}
	    }
	}

	String[] resultRegValues = new String[optionsRegList.size()];
	for(int k=0; k<optionsRegList.size(); k++) {
	    resultRegValues[k] = optionsRegList.get(k);
	}

	try {
	    Advapi32Util.registrySetStringArray(WinReg.HKEY_LOCAL_MACHINE, CA_REG_KEY_64, OPTIONS_VAL_NAME, resultRegValues);
	} catch (Exception e) {
	    try {
		Advapi32Util.registrySetStringArray(WinReg.HKEY_LOCAL_MACHINE, CA_REG_KEY_32, OPTIONS_VAL_NAME, resultRegValues);
	    } catch (Exception ex) {
		log.error("", ex);
	    }
	}

	// Update min memory
	try {
	    // The read throws if JvmMs is absent, so the set below never creates the value and only
	    // overwrites one that exists.
	    Advapi32Util.registryGetIntValue(WinReg.HKEY_LOCAL_MACHINE, CA_REG_KEY_64, JVM_MIN_MEM_VAL_NAME);
	    // if we reach this point, then we can write the value
	    Advapi32Util.registrySetIntValue(WinReg.HKEY_LOCAL_MACHINE, CA_REG_KEY_64, JVM_MIN_MEM_VAL_NAME, JVM_MIN_MEM_DEFAULT);
	} catch (Exception e) {
	    try {
		Advapi32Util.registryGetIntValue(WinReg.HKEY_LOCAL_MACHINE, CA_REG_KEY_32, JVM_MIN_MEM_VAL_NAME);
		// if we reach this point, then we can write the value
		Advapi32Util.registrySetIntValue(WinReg.HKEY_LOCAL_MACHINE, CA_REG_KEY_32, JVM_MIN_MEM_VAL_NAME, JVM_MIN_MEM_DEFAULT);
	    } catch (Exception ex) {
		log.error("", ex);
	    }
	}

	// Update max memory
	if(config != null && config.containsKey("maxMemoryValueCa")) {
	    // The value goes through toString and later Integer.parseInt. A non-numeric value like
	    // "2g" throws inside both try blocks, so nothing is written.
	    jvmMaxMemDefault = config.get("maxMemoryValueCa").toString();
	}
	if(jvmMaxMemDefault != null) {
	    log.info("jvmMaxMemDefault: " + jvmMaxMemDefault);
	    try {
		Advapi32Util.registryGetIntValue(WinReg.HKEY_LOCAL_MACHINE, CA_REG_KEY_64, JVM_MAX_MEM_VAL_NAME);
		// if we reach this point, then we can write the value
		Advapi32Util.registrySetIntValue(WinReg.HKEY_LOCAL_MACHINE, CA_REG_KEY_64, JVM_MAX_MEM_VAL_NAME, Integer.parseInt(jvmMaxMemDefault));
	    } catch (Exception e) {
		try {
		    Advapi32Util.registryGetIntValue(WinReg.HKEY_LOCAL_MACHINE, CA_REG_KEY_32, JVM_MAX_MEM_VAL_NAME);
		    // if we reach this point, then we can write the value
		    Advapi32Util.registrySetIntValue(WinReg.HKEY_LOCAL_MACHINE, CA_REG_KEY_32, JVM_MAX_MEM_VAL_NAME, Integer.parseInt(jvmMaxMemDefault));
		} catch (Exception ex) {
		    ex.printStackTrace();
		}
	    }
	}
    }
}
