/*
 * Runs one collection cycle for a site and reports it to VNN. runDiscovery wraps the given
 * addresses in NmapItem objects and fills in their stored description and name. It adds site-level
 * host states such as latencies, cache size, uptime, memory and per-agent ping. It then has
 * getDataFromRas poll every agent concurrently through RaGrabTask, serializes the company object
 * to JSON and hands it to SendToVNN, which caches the payload when VNN does not confirm it. Agent
 * failures become events through addEventForRA and addEventToRABlob, which collect them in
 * listOfErrorsByV2SerialOrId until getDataFromRas merges them into the site's agent list and
 * clears the map.
 */
package com.cysalio.utils;

import com.google.gson.Gson;
import com.cysalio.communication.CACommunication;
import com.cysalio.quartz.RecorderAliveCheckJob;
import com.cysalio.quartz.SiteKeepAliveJob;
import com.cysalio.quartz.UploadCacheJob;
import com.cysalio.vnnjsonobjects.ResponseParser;
import com.elnoto.api.json.CollectionRequest;
import com.elnoto.api.json.CollectionResponse;
import com.elnoto.api.json.ElnotoJson;
import com.elnoto.config.CAConfigService;
import com.elnoto.config.uptime.CAUptimeService;
import com.elnoto.db.cache.CacheDao;
import com.elnoto.db.collectoragent.CollectorAgentDao;
import com.elnoto.db.collectoragent.CollectorAgentDto;
import com.elnoto.db.systeminfo.SystemInfoDao;
import com.elnoto.db.systeminfo.SystemInfoDto;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.security.CredentialService;
import com.elnoto.libraries.types.MacAddress;
import com.elnoto.libraries.utils.AgentUtils;
import com.elnoto.libraries.utils.AgentWebUtils;
import com.elnoto.libraries.utils.DateUtils;
import com.elnoto.libraries.utils.Executor;
import com.elnoto.libraries.utils.FileSystemUtils;
import com.elnoto.libraries.utils.GeneralUtils;
import com.elnoto.libraries.utils.ProcessUtils;
import com.elnoto.libraries.utils.SharedUpdateUtils;
import com.elnoto.libraries.utils.VnnContact;
import com.elnoto.libraries.utils.WebUtils;
import com.elnoto.libraries.utils.ZipUtils;
import com.elnoto.libraries.vnnjsonobjects.CompanyName;
import com.elnoto.libraries.vnnjsonobjects.Events;
import com.elnoto.libraries.vnnjsonobjects.Site;
import com.elnoto.platform.BeanHolder;
import com.elnoto.security.SecureContext;
import com.elnoto.utils.CAUtils;
import com.elnoto.utils.NetworkUtils;
import com.elnoto.v2.libraries.HostState;
import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.NmapItem;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.elnoto.v2.libraries.utils.LoggingUtils;
import com.elnoto.viakoolibraries.utils.RestartService;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;
import com.elnoto.viakoolibraries.utils.log.RockonTracker;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.enterprise.util.AnnotationLiteral;
import javax.inject.Inject;

import org.apache.commons.lang3.SystemUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.log4j.Logger;
import org.quartz.SchedulerException;

/**
 * Application-scoped CDI bean whose collaborators are field-injected; the nested RaGrabTask is
 * created with new, so it fetches its own beans from BeanHolder instead.
 */
@Default
@ApplicationScoped
public class DiscoverRA {

    private static Logger log = Logger.getLogger(DiscoverRA.class.getName());
    public static final String VNNSTABLESTRING = "Done storing";
    /**
     * Set near the end of runDiscovery; it spans the send, the restart-task scheduling and the
     * file writes that follow it, not only the network transfer.
     */
    double vnnTransferTime; // in seconds
    /**
     * Static, so it is shared by every instance; runDiscovery replaces it from the system-info DAO
     * on each run.
     */
    private static List<InetAddress> RAIPAddresses = new ArrayList<>();
    private static final String RAUrlV2 = "/vnnformatv2.jsp";
    /**
     * Controller name passed to httpPostForNewApi together with the chosen action.
     */
    private static final String COLLECTION_CONTROLLER = "collect";
    /**
     * Upper bound on the collection thread pool: 100 agents give 40 threads, 12 agents give 12.
     */
    private static final int MAX_CONCURRENT_RA = 40;
    /**
     * Raw reply from the most recent VNN send, shared by all instances; the last write wins, and
     * runDiscovery writes it to vnnLast.txt and returns it.
     */
    static String lastMessageFromVNN = "";

    /**
     * Action names for the collection controller; RaGrabTask sends full when collection is forced
     * and getCurrent otherwise.
     */
    public static final String API_ACTION_START = "start";
    public static final String API_ACTION_GET_CURRENT = "getCurrent";
    public static final String API_ACTION_FULL = "full";



    /**
     * RA objects that had errors during collection, keyed by V2 serial or id
     */
    private final ConcurrentHashMap<String, RecordingAgentV2> listOfErrorsByV2SerialOrId = new ConcurrentHashMap<>();


    @Inject
    private CAConfigService                        caConfig;
    @Inject
    private CredentialService credentialService;

    @Inject private RestartService         restartService;

    @Inject
    private CAUtils                                caUtils ;
    @Inject
    private CacheDao                               cacheDao;
    @Inject private ResponseParser                 responseParser;
    @Inject private CACommunication                caCommunication;
    /**
     * Source of the collector-agent record, which holds the stored VNN address used by SendToVNN
     * and the VNN latency check.
     */
    @Inject private CollectorAgentDao dao;
    /**
     * Per-agent system info (address, serials, description, URI), read at several stages of a run
     * and updated with fresh serials.
     */
    @Inject private SystemInfoDao sysDao;
    @Inject private CAUptimeService   caUptimeService;
    /**
     * The three jobs are driven from here: cache preparation before the send, a cache upload
     * trigger and a keep-alive reschedule after a confirmed send.
     */
    @Inject private RecorderAliveCheckJob recorderAliveCheckJob;
    @Inject private UploadCacheJob uploadCacheJob;
    @Inject private SiteKeepAliveJob keepAliveReschedule;

    @Inject private VnnContact vnnContact;
    /**
     * Two WebUtils variants chosen by qualifier: the cloud one times the VNN endpoint and the
     * public one times a public website.
     */
    @Inject @SecureContext.Cloud private WebUtils cloudWebUtils;
    @Inject @SecureContext.Public private WebUtils publicWebUtils;

    @Inject
    private SharedUpdateUtils sharedUpdateUtils;

    /**
     * Will zip the passed in data and send to VNN.
     * Will cache the send on failure if requested.
     * @param json
     * @return If sent successfully
     */
    public boolean SendToVNN(String json, boolean cacheOnFailure) {
        // Passing null makes the other overload look up the stored VNN address.
        return SendToVNN(null, json, cacheOnFailure);
    }

    /**
     * Will zip the passed in data and send to VNN.
     * Uses the stored VNN address if the one passed in is null.
     * Will cache the send on failure if requested.
     * @param json
     * @return If sent successfully
     */
    public boolean SendToVNN(String vnnIP, String json, boolean cacheOnFailure) {
        // A failed lookup is swallowed and leaves vnnIP null, so the method then returns false
        // without caching anything.
        if( vnnIP == null) { try {
            vnnIP = dao.getCollectorAgent().getVnnIp();
        } catch (Exception e) { }
        }
        if(vnnIP != null) {
            // The compressed form is tried first; an empty or null reply triggers a second attempt
            // with the plain JSON.
            lastMessageFromVNN = vnnContact.sendCompressedDataToVnn(ZipUtils.zipCompress(json), vnnIP);
            if (lastMessageFromVNN == null || lastMessageFromVNN.isEmpty())
                lastMessageFromVNN = vnnContact.sendToVNN(json, vnnIP);

            // Success depends only on the reply containing this confirmation text; any other
            // reply, including an error message, is treated as failure.
            if (lastMessageFromVNN != null && lastMessageFromVNN.contains("Done storing data from RockOn Agents")) // VNN confirmed it stored the sent data
                return true;
            else if (cacheOnFailure) {
                log.debug("ERROR - No data recieved from VNN - Caching Send - " + lastMessageFromVNN);
                // The caller passes uncompressed JSON, so it is compressed again here before
                // caching; a failing insert is only logged inside insertSendIntoCache.
                insertSendIntoCache(ZipUtils.zipCompress(json));
                return false;
            }
        }
        // Reached when no VNN address is known, or when the send failed and caching was not
        // requested.
        return false;
    }

    /**
     * Static synchronized list shared by all instances; runDiscovery empties it at the start of
     * every run.
     */
    static final List<String> debugErrors = new Vector<>();

    /**
     * @return vnnResponse - The string returned from the VnnUrl
     */
    public String runDiscovery(List<InetAddress> ipList, boolean forceCollection) {
        debugErrors.clear();
        long start = System.currentTimeMillis();
        List<NmapItem> nmapItems = new ArrayList<>();

        Gson gson = GsonUtils.getBasicGson();

        log.debug("RaDiscoveryJob-ping: " + new Date());

        try {
            // Only a NullPointerException is caught here; any other exception from the undeploy
            // ends runDiscovery.
            sharedUpdateUtils.undeployAllOldVersions();
        } catch (NullPointerException npe) {
            log.warn("Could not undeploy old versions");
        }
        // nmapItems is consumed later: getDataFromRas removes each agent as its task finishes, so
        // anything that needs the full set must copy it first.
        for (InetAddress ip: ipList) {
            NmapItem raNmap = new NmapItem();
            raNmap.setIpAddress(ip);
            nmapItems.add(raNmap);
        }

        try {
            List<SystemInfoDto> sysDtos = sysDao.getSystemInfoCollection();

            // Matches by address equality; if several records share an address, the last one's
            // description and name win. A failure here is only logged and leaves the items without
            // them.
            for (NmapItem raNmap: nmapItems) // Records RA's
            {
                for (SystemInfoDto sysDto: sysDtos) {
                    if (sysDto.getIpAddress().equals(raNmap.getIpAddress())) {
                        raNmap.setDescription(sysDto.getDescription());
                        raNmap.setSystemName(sysDto.getSystemName());
                    }
                }
            }
        } catch (Exception e) {
            log.error("", e);
        }

        try {
            // Restart tasks are scheduled both before and after collection; a failure is logged
            // and the run continues.
            restartService.createRARestartScheduledTask();
            restartService.createCARestartScheduledTask();
        } catch (Exception e) {
            log.debug("Exception when scheduling tasks");
            log.error("", e);
        }

        if (SystemUtils.IS_OS_WINDOWS) {
            // Uses the Windows sc failure settings: restart the service after 60000 ms on the
            // first and second failures, and reset the failure count after 100 seconds.
            Executor.Exec("sc failure VideoNetworkNavigatorCA actions= restart/60000/restart/60000// reset= 100");
        }

        // Stays empty if the collector-agent lookup below throws; because it is non-null,
        // SendToVNN then uses it as given instead of loading the stored address.
        String vnnIP = "";
        CompanyName company = caUtils.generateAndPopulateCompanyName();

        //Add host state of latency to VNA as a whole
        company.site.addSphereStates(generateVnnUrlLatencyHostState());
        company.site.addSphereStates(generateGoogleLatencyHostState());
        // Each optional metric has its own try block, so one failing source drops only its own
        // host state and not the run.
        try {
            company.site.addSphereStates(generateCacheSizeHostState());
        } catch (Exception e) {}

        try {
            // Returns null when no uptime is known, and that null is passed straight to
            // addSphereStates.
            company.site.addSphereStates(generateCaAliveTimeHostState());
        } catch (Exception e) {}

        try {
            company.site.addAllSphereStates(generateCaMemoryInformation());
        } catch (Exception e) {}

        // One ping per agent, run in sequence before collection, so this step grows with the
        // number of agents.
        for (NmapItem item: nmapItems) {
            company.site.addSphereStates(generateRaPingHostState(item.getIpAddress()));
        }

        // A deep clone is stored because getDataFromRas later removes finished items from
        // nmapItems; the site keeps the full configuration list.
        company.site.editRAConfiguration = (Collection) GeneralUtils.getDeepClone(nmapItems);

        addIpAddressesRandomlyToWad(company.site);

        try {
            CollectorAgentDto dto = dao.getCollectorAgent();
            List<SystemInfoDto> sysDtos = sysDao.getSystemInfoCollection();
            RAIPAddresses = sysDao.getRAIPAddresses();

            vnnIP = dto.getVnnIp();

            log.debug("Grabbing all serial numbers");
            // For each stored agent, the MAC and V2 serial are re-queried. A record is updated
            // only when a MAC comes back, so a V2 serial found without a MAC is not saved.
            // addEventToRABlob later needs the stored V2 serial to file error entries.
            for (SystemInfoDto sysDto: sysDtos) {
                String v2Serial;
                MacAddress serialMac = caCommunication.getSystemMac(sysDto.getIpAddress());
                v2Serial = caCommunication.getV2SerialNum(sysDto.getIpAddress());

                if (serialMac != null)  {
                    sysDto.setMacAddress(serialMac);
                    sysDto.setV2SerialNumber(v2Serial);
                    sysDao.updateSystemInfo(sysDto);
                }
            }

            // Writes the collector-agent record back after the serial refresh.
            dao.addCollectorAgent(dto);

        } catch (Exception e) {
            log.error("", e);
        }

        long raGrabStartTime = System.currentTimeMillis();
        // getDataFromRas returns the same Site it was given, possibly with recordingAgentsV2Dot1
        // replaced; the elapsed seconds become a host state, for example 95000 ms gives 95.0.
        company.site = getDataFromRas(nmapItems, company.site, forceCollection);
        double raCollectionTime = (System.currentTimeMillis()-raGrabStartTime) / 1000.0;
        company.site.addSphereStates(generateRACollectionTimeHostState(raCollectionTime));

        // VERSION STUFF
        company.site.caVersion = Integer.toString(SharedUpdateUtils.readCAVersionNumber());
        company.site.raVersions = new ArrayList<>();

        // recordingAgentsV2Dot1 stays null when no agent produced data or an error entry, so the
        // version list may stay empty.
        if(company.site.recordingAgentsV2Dot1 != null) {
            for(RecordingAgentV2 ra: company.site.recordingAgentsV2Dot1) {
                company.site.raVersions.add(ra.getRaVersion());
            }
        }

        // END VERSION STUFF

        // Add RA and CA Logging to WAD
        Integer logLineCount = null;
        // Optional logLines custom parameter: "200" gives 200, while a missing or non-numeric
        // value leaves null for LoggingUtils.
        String logLineString = null;
        try {
            logLineString = (String) caConfig.getCustomAgentParamsAsMap().get("logLines");
        } catch (Exception e) {}
        if (logLineString != null) {
            try { logLineCount = Integer.parseInt(logLineString); } catch (Exception e) {}
        }
        LoggingUtils.addRACALogging(company.site, logLineCount);

        // Get FE Rockon Screen Erros
        try {
            // The events list may be absent on a new site, so it is created before tracker events
            // are appended.
            if (company.site.events == null) {
                company.site.events = new ArrayList<>();
            }
            company.site.events.addAll(RockonTracker.getEvents());
        } catch (Exception e) {
            log.debug("Exception adding events to site", e);
        }

        try {
            company.site.sphereStates.addAll(RockonTracker.getInfoStates());
        } catch (Exception e) {
            log.debug("Exception adding hostStates to site", e);
        }

		/*
		 * Send everything to VNN
		 */

        String json = gson.toJson(company);
        String compressedJson = ZipUtils.zipCompress(json);


        // HostStates HostStates HostStates HostStates HostStates HostStates
        long jsonSize = json.length();
        long compressedJsonSize = compressedJson.length();
        try { company.site.addAllSphereStates(generateJsonSizeInformation(jsonSize, compressedJsonSize)); } catch (Exception e) {}

        // Done with hoststates

        json = gson.toJson(company);
        compressedJson = ZipUtils.zipCompress(json);

        // Given the collected agent list before the send, whether or not the send later succeeds.
        recorderAliveCheckJob.postCollectionCachePrep(company.site.recordingAgentsV2Dot1);

        // last.txt always holds the most recent full payload; the old file is deleted first.
        FileSystemUtils.DeleteFile("last.txt");
        FileSystemUtils.WriteTextFile("last.txt", json);

        // Example: 25000 compressed characters against 100000 uncompressed ones logs 25.0 percent.
        log.debug("Compressed " + compressedJson.length() + " bytes / " + json.length() + " bytes -> " + (100.0
                * compressedJson.length() / json.length()) + " percent size");
        long sendStart = System.currentTimeMillis();
        // Sent with caching on, so a payload VNN does not confirm is stored in the cache.
        boolean successfulSendToVnn = SendToVNN(vnnIP, json, true);
        if(successfulSendToVnn) {
            FileSystemUtils.DeleteFile("vnnLastTime.txt");
            // The pattern uses a 12-hour clock with an AM/PM marker.
            DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss aa");
            Date date = new Date();
            FileSystemUtils.WriteTextFile("vnnLastTime.txt", dateFormat.format(date));
            try {
                // After a confirmed send, cached payloads from earlier failures are flushed by
                // triggering the upload job.
                uploadCacheJob.trigger();
            } catch (SchedulerException ex) {
                log.error("", ex);
            }
            log.debug("RESCHEDULING KEEP ALIVE AFTER SUCCESSFUL SEND");
            // 30L * 60 * 1000 = 1,800,000 ms, which is 30 minutes; the L suffix keeps the product
            // in long arithmetic.
            keepAliveReschedule.rescheduleToFuture(30L * 60 * 1000);
        }

        try {
            restartService.createRARestartScheduledTask();
            restartService.createCARestartScheduledTask();
        } catch (Exception e) {
            log.debug("Exception when scheduling tasks");
            log.error("", e);
        }

        FileSystemUtils.DeleteFile("vnnLast.txt");
        // Written whether or not the send succeeded, so the file reflects the last reply actually
        // received.
        FileSystemUtils.WriteTextFile("vnnLast.txt", lastMessageFromVNN);

        vnnTransferTime = (System.currentTimeMillis()-sendStart)/1000.0;

        log.debug("CA Data sent to VNN - Time taken: " + ((System.currentTimeMillis() - start) / 1000.0)
                                    + " seconds - " + json.length() / 1000.0 + " kilobytes total");

        int countOfRaSent = 0;
        if (company.site.recordingAgentsV2Dot1 != null) {
            countOfRaSent = company.site.recordingAgentsV2Dot1.size();
        }

        log.debug("Sent " + countOfRaSent + " RAs");

        // Null or empty when no address was known or VNN did not answer.
        return lastMessageFromVNN;
    }



    /*////////////////////////////////////
     * Utility methods
     */

    public static String turnListToString(List<String> IPList) {
        // Joins with ", ": ["a","b","c"] gives "a, b, c", an empty list gives "", and a
        // one-element list gives that element alone. A null list throws.
        String IPs = "";
        if (IPList.isEmpty()) {
            return "";
        }
        for (int k = 0; k < IPList.size() - 1; k++) {
            IPs += IPList.get(k) + ", ";
        }

        IPs += IPList.get(IPList.size() - 1);

        return IPs;
    }


    /*//////////////////////////////////////////////////////////////
     * /
     * Main event Loop
     * /
     * //////////////////////////////////////////////////////////////
     */

    // THIS is the piece that goes out and gets all the RA Data

    private Site getDataFromRas(List<NmapItem> nmapItems, Site site, Boolean force) {
        // Collects the state of every agent concurrently in three phases: a 10-minute collection
        // window, then a restart command for each agent still unfinished, then one more minute for
        // those to finish. Events are raised for each hang, and the error entries gathered by
        // addEventToRABlob are merged into the site's list. tasks append to this shared Vector
        // from their own threads, which its synchronized methods allow.
        Vector<RecordingAgentV2> v2List = new Vector<>();

        // An early return leaves any pending entries in listOfErrorsByV2SerialOrId for a later
        // run.
        if ((nmapItems == null) || (nmapItems.isEmpty())) {
            return site;
        }

        int numThreads = -1;

        // Pool size is the smaller of the agent count and MAX_CONCURRENT_RA.
        if (nmapItems.size() > MAX_CONCURRENT_RA) {
            numThreads = MAX_CONCURRENT_RA;
        } else if (nmapItems.size() > 0) {
            numThreads = nmapItems.size();
        }

        ExecutorService executor = Executors.newFixedThreadPool(numThreads);
        CompletionService<InetAddress> compService = new ExecutorCompletionService<>(executor);

        Vector<RaGrabTask> raGrabTaskList = new Vector<>();
        // Lets the ExecutionException branch find which agent failed, since a failing future.get()
        // gives no address.
        Map<Future<InetAddress>, InetAddress> ipAddressByFuture = new HashMap<>();

        for (NmapItem nmapItem: nmapItems) {
            RaGrabTask task = new RaGrabTask(nmapItem, v2List, force);
            raGrabTaskList.add(task);
            ipAddressByFuture.put(compService.submit(task), nmapItem.getIpAddress());
        }

        int numFinished = 0;
        int numberOfRas = nmapItems.size();

        // Example timeline with start time t: the first loop runs until at most t + 600000 ms and
        // the second until t + 660000 ms.
        long timeForWait = 60 * 1000; // Give RA's the same amount of time to shut down
        long timeForGrab = 10 * 60 * 1000;
        long startTime = System.currentTimeMillis();
        long endTime = startTime + timeForGrab;

        // Each finished or failed task removes its address from nmapItems, so after this loop
        // nmapItems holds only agents whose tasks are still running.
        while (numFinished < numberOfRas && endTime > System.currentTimeMillis()) {
            Future<InetAddress> future = null;
            try {
                // Waits at most for the time left in the window; a null result means it timed out
                // and the loop condition ends the phase.
                future = compService.poll(endTime - System.currentTimeMillis(),
                        TimeUnit.MILLISECONDS);

                if (future != null) {
                    if (future.isDone()) {
                        InetAddress ipAddress = future.get();
                        numFinished++;
                        removeRAFromScan(nmapItems, ipAddress);
                        log.debug("FINISHED: " + ipAddress);
                    }
                }
            } catch (InterruptedException e) {
                log.error("", e);
            } catch (ExecutionException e2) {
                log.error("", e2);
                // A task that threw still counts as finished, so it is neither restarted nor
                // reported as hung.
                numFinished++;
                removeRAFromScan(nmapItems, ipAddressByFuture.get(future));
            } catch (Exception e) {
                log.error("", e);
            }
        }

        // THIS is where RA's get restarted IF the v2com fails

        // IN nmapItems we have a list of all the MAC items the ip addresses of which whom have not finished. Go through the raGrabTaskList and for each
        // item in there check if it was hanging, and if so restart it.
        for (NmapItem raToRestart: nmapItems) {
            for (RaGrabTask task: raGrabTaskList) {
                if (task.nmapItem.getIpAddress().equals(raToRestart.getIpAddress())) {
                    // If an RA is hanging, do not just ignore it, restart it.
                    addEventForIPAndMac(raToRestart.getIpAddress(), "V2Restarted RA because hung", "272928798", "critical", true);
                    caCommunication.sendCommandToRA(raToRestart.getIpAddress(), "RESTART_SERVER");
                    log.debug("Restarted a server that hung: " + raToRestart.getIpAddress(), new Exception("Restarted a server"));
                }
            }
        }

        // Let's give the ra's which we just restarted a chance to die TIMEOUT AFTER THIS
        while (numFinished < numberOfRas && endTime + timeForWait > System.currentTimeMillis()) {
			/*
			 * One minute later (or a time after we restarted whatever servers were hanging), if
			 * they finished, count them as successful and add an event for them.
			 */
            Future<InetAddress> future = null;
            try {
                // Same polling as the first phase, but with the extra 60-second allowance added to
                // the deadline.
                future = compService.poll((endTime + timeForWait) - System.currentTimeMillis(),
                        TimeUnit.MILLISECONDS);

                if (future != null) {
                    if (future.isDone()) {
                        InetAddress raIp = future.get();
                        numFinished++;
                        log.debug("Removing " + raIp);
                        removeRAFromScan(nmapItems, raIp);
                        // An agent that finishes only after its restart command gets a second
                        // event recording that.
                        for (RaGrabTask task: raGrabTaskList) {
                            if (task.nmapItem.getIpAddress().equals(raIp)) {
                                // This RA Died after being restarted, add appropriate event
                                addEventForIPAndMac(raIp, "V2RA thread died successfully after a restart", "25738478", "critical", true);
                            }
                        }
                    }
                }
            } catch (ExecutionException ex) {
                log.error("", ex);
                numFinished++;
                removeRAFromScan(nmapItems, ipAddressByFuture.get(future));
            } catch (InterruptedException ex) {
                log.error("", ex);
            }
        }

        // Agents still unfinished after both phases get a final event for not responding to the
        // restart.
        if (nmapItems.isEmpty() == false) {
            log.debug("How many RA's never finished and couldn't die " + nmapItems.size());
            for (NmapItem item: nmapItems) {
                for (RaGrabTask task: raGrabTaskList) {
                    if (task.nmapItem.getIpAddress().equals(item.getIpAddress())) {
                        // This is a hard stop. The RA did not respond to being
                        // restarted, so someone needs to go and turn it off and
                        // on
                        addEventForIPAndMac(item.getIpAddress(), "V2RA thread never died", "2123543254", "critical", true);
                    }
                }
            }
        }

        // Shutdown all executor threads
        executor.shutdownNow();

        // Add the RAs that had errors to the full list
        synchronized (listOfErrorsByV2SerialOrId) {
            if (!listOfErrorsByV2SerialOrId.isEmpty()) {
                for (RecordingAgentV2 recV2: listOfErrorsByV2SerialOrId.values()) {
                    v2List.add(recV2);
                }
                listOfErrorsByV2SerialOrId.clear();
            }
        }

        // The site's list is only replaced when there is something to report; otherwise it keeps
        // its earlier value.
        if (v2List.isEmpty() == false) {
            site.recordingAgentsV2Dot1 = v2List;
        }

        return site;
    }

    private static List<NmapItem> removeRAFromScan(List<NmapItem> nmapItems, InetAddress ipAddress) {
        // Removes only the first item whose address matches; a null or unknown address leaves the
        // list unchanged. The same list is returned.
        for (int k = 0; k < nmapItems.size(); k++) {
            if (nmapItems.get(k).getIpAddress().equals(ipAddress)) {
                nmapItems.remove(k);
                break;
            }
        }

        return nmapItems;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////////
    //// RA GRAB TASK RA GRAB TASK RA GRAB TASK RA GRAB TASK RA GRAB TASK //////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * A task of getting all data from an RA.
     * Start off with getting its version
     */
    private final class RaGrabTask implements Callable<InetAddress> {
        
        /**
         * Callable that collects one agent's state: it probes the version, pushes OIDs and
         * credentials, posts the collection request, then probes version and ping again. It adds a
         * RecordingAgentV2 to the shared list, or raises an event and sends a restart. The
         * returned address lets getDataFromRas match the completed future to its agent.
         */
        private final NmapItem           nmapItem;

        private final Vector<RecordingAgentV2> raListV2;

        private boolean force;

        private Logger                   log = CustomLoggerAwareLogger.getLogger(RaGrabTask.class);

        /**
         * Resolved through BeanHolder because the task is created with new and gets no injection;
         * each task looks up its own references.
         */
        private SystemInfoDao systemInfoDao = (SystemInfoDao) BeanHolder.getBean(SystemInfoDao.class);
        private CACommunication caCommunication =  (CACommunication) BeanHolder.getBean(CACommunication.class);

        /**
         * WebUtils looked up with the agent-context qualifier, for talking directly to agents.
         */
        private WebUtils                 webUtils         = (WebUtils) BeanHolder.getBean(AgentWebUtils.class,
                new AnnotationLiteral[]{new AnnotationLiteral<SecureContext.Agent>() {}});

        /**
         * force is unboxed at use; runDiscovery passes a primitive, so it is never null on that
         * path.
         */
        RaGrabTask(NmapItem nmapItem, Vector<RecordingAgentV2> raListV2, Boolean force) {
            this.nmapItem = nmapItem;
            this.raListV2 = raListV2;
            this.force = force;
        }

        @Override
        public InetAddress call() throws Exception {
            // General variables
            log.debug("Starting RA grab task");
            log.debug("Force Collection is: " + force);
            String apiAction = force ? API_ACTION_FULL : API_ACTION_GET_CURRENT;

            // Variables which will be used throughout the v2 stuff
            long startV2 = System.currentTimeMillis();
            long t1v2;
            long t2v2;
            String versionV2;

            // Get RA version (if server running RA)
            versionV2 = caCommunication.getRaVersionFromRA(nmapItem.getIpAddress());
            t1v2 = System.currentTimeMillis();
            log.debug("Got RA version: " + versionV2 + " in " + (t1v2 - startV2) + " ms.");

            // If it has a RA version running then grab all the data from it
            if ((versionV2 != null) && (!versionV2.isEmpty())) {
                // Send Accounts, OIDs, and the likes to the server just to get it out of the way
                long stepTime = System.currentTimeMillis();
                log.debug("Sending OIDs to RA");
                caCommunication.sendOidsToRA(nmapItem.getIpAddress());
                log.debug("Sent OIDs to RA in " + (System.currentTimeMillis() - stepTime) + " ms.");

                stepTime = System.currentTimeMillis();
                log.debug("Sending Credentials to RA");
                caCommunication.sendCredentialsResetToRA(nmapItem.getIpAddress());
                log.debug("Sent Credentials to RA in " + (System.currentTimeMillis() - stepTime) + " ms.");
                log.debug("Getting V2 results");
            }

            // use a timeout of 10 mins for full and 1 min for others

            SystemInfoDto systemInfoDto = systemInfoDao.getSystemInfo(nmapItem.getIpAddress());
            URI uri = systemInfoDto.getURI();

            // Now send the command to run a scan
            ElnotoJson response = null;
            log.debug("API ACTION is: " + apiAction);
            // Forced collection allows 10 minutes (600000 ms) of socket inactivity and the normal
            // action 1 minute (60000 ms).
            int socketTimeout = force ? (int) TimeUnit.MILLISECONDS.convert(10, TimeUnit.MINUTES) : (int)TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES);
            RequestConfig config = RequestConfig.custom().setSocketTimeout(socketTimeout).build();


            CollectionRequest request = new CollectionRequest();
            request.setReset(true);
            // OK, at this point, credentials are sent.  Now does the RA speak new api?
            response = webUtils.httpPostForNewApi(uri, COLLECTION_CONTROLLER, apiAction, request, config);
            t2v2 = System.currentTimeMillis();
            long timeTakenv2 = (t2v2 - t1v2);
            log.debug("Took " + timeTakenv2 + " to get web results.");

            // After communication is done, see what version it's at now
            String versionGrab2 = caCommunication.getRaVersionFromRA(nmapItem.getIpAddress());

            boolean canGrabVersion = (versionGrab2 != null);

            // Check if it's pingable
            boolean pingable;
            // Three attempts; a null result marks the agent unpingable.
            Integer pingTime = NetworkUtils.ping(nmapItem.getIpAddress(), 3);
            if (pingTime == null) {
                pingable = false;
            } else {
                pingable = true;
            }

            // Three outcomes: data collected, an explicit no-data answer, or a failure reply that
            // raises an event and sends a restart.
            if (response instanceof CollectionResponse) {
                CollectionResponse collection = (CollectionResponse) response;
                log.debug("did that work? --> " + collection.getWorked());
                if (collection.getWorked()) {
                    // Marked reachable because it just answered, even when the earlier version
                    // probe returned nothing.
                    RecordingAgentV2 raV2 = collection.getCollectionData();
                    // This setting of pingable and reachable is extremely important and don't delete it.
                    raV2.setPingable(pingable);
                    raV2.setReachable(true);
                    raV2.setDataCollected(true);
                    raV2.setRaDescription(nmapItem.getDescription());
                    raV2.setRaSystemName(nmapItem.getSystemName());
                    raV2.setIpAddr(nmapItem.getIpAddress());
                    raListV2.add(raV2);
                } else if (collection.noData()) {
                    log.warn("RA had no data saved");
                    // Placeholder entry so the agent still appears in the site list, marked
                    // offline with no data.
                    RecordingAgentV2 raV2 = new RecordingAgentV2();
                    raV2.setOnline(false);
                    raV2.setPingable(pingable);
                    raV2.setReachable(false);
                    raV2.setDataCollected(false);
                    raV2.setRaDescription(nmapItem.getDescription());
                    raV2.setRaSystemName(nmapItem.getSystemName());
                    raV2.setIpAddr(nmapItem.getIpAddress());
                    raListV2.add(raV2);
                } else {
                    log.debug("Response Error, entering error handler");
                    try {
                        // Process the error information associated with this object
                        String failure = collection.getMessage();
                        // %f prints the seconds with six decimals (2500 ms gives 2.500000), and a
                        // null pingTime prints as "null" under %d.
                        String errorMessage = String.format(
                                "V2Error talking to RAv%s - Resp code: " + "- Message: %s - TimeTaken: %f - pingTime: %d",
                                versionV2, failure, timeTakenv2 / 1000.0, pingTime);
                        addEventForRA(nmapItem.getIpAddress(), "V2RA Communication Error", errorMessage, "2127878129321", "critical", canGrabVersion);
                        caCommunication.sendCommandToRA(nmapItem.getIpAddress(), "RESTART_SERVER");
                        log.debug("Error: " + errorMessage);

                    } catch (Exception e) {
                        log.error("",e);
                    }
                }
            } else {
                log.debug("Response from collection controller was not an instance of CollectionResponse - " + response);
                // No usable response from the RA, so restart it

                if (((versionV2 == null) || (versionV2.isEmpty())) && (pingable == false)) {
                    // Unpingable and unreachable, RA *needs* to be physically restarted.
                    String errorMessage = "Worked was false (V was: '" + versionV2 + "') - TimeTaken: " + (timeTakenv2 / 1000)
                            + " - pingable: " + pingable;
                    addEventForRA(nmapItem.getIpAddress(), "V2Agent unreachable and unpingable", 
                                    errorMessage, "2282920133", "critical", canGrabVersion);
                    caCommunication.sendCommandToRA(nmapItem.getIpAddress(), "RESTART_SERVER");
                } else if ((versionV2 == null) || (versionV2.isEmpty())) {
                    // Version cannot be grabbed but it can be pinged
                    String errorMessage = "Worked was false " + "(V was: '" + versionV2 + "') - TimeTaken: " + (timeTakenv2 / 1000)
                            + " - pingable: " + pingTime + " ms";
                    addEventForRA(nmapItem.getIpAddress(), "V2Agent unreachable but pingable", errorMessage, "2829201334", "critical", canGrabVersion);
                    caCommunication.sendCommandToRA(nmapItem.getIpAddress(), "RESTART_SERVER");
                    log.debug("V2After event created");
                }
            } // End Err loop

            // V2 loop ends here (returning data from RA at this IP address)
            long V2TimeTaken = System.currentTimeMillis() - startV2;
            log.debug("Time taken for V2: " + nmapItem.getIpAddress() + ": " + (V2TimeTaken / 1000) + "secs");

            // Returned even when an event was raised, so this agent counts as finished.
            return nmapItem.getIpAddress();
        }
    }

    private static final class RADataResult {
        long   timeTaken = 0;
        String ipAddress = null;
    }

    /**
     * Will insert into cache.
     */
    private void insertSendIntoCache(String compressedJson) {
        try {
            cacheDao.insertCacheItem(compressedJson);
            cacheDao.shrinkToMaxIfNeeded();
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * The same text serves as both the event name and its message.
     */
    private void addEventForIPAndMac(InetAddress ipAddress, String errorMessage, String errorNumber, String level, boolean grabLog) {
        addEventForRA(ipAddress, errorMessage, errorMessage, errorNumber, level, grabLog);
    }

    private void addEventForRA(InetAddress ipAddress, String eventName, String errorMessage, String errorNumber,
                               String level, boolean grabLog) {
        // The empty-string concatenation turns the error number into a String, and a null number
        // becomes "null".
        Events raEvent = new Events(eventName, "" + errorNumber,
                level, errorMessage);

        HashMap<String, Object> debugStrings = new HashMap<String, Object>();

        // When grabLog is set, four agent logs and the local stdout and stderr logs (truncated
        // with the argument 8000) are attached. Test systems get placeholder text instead of the
        // local logs.
        if (grabLog) {
            String raStdOut = caCommunication.getRaLog(ipAddress, "stdout");
            String raStdErr = caCommunication.getRaLog(ipAddress, "stderr");
            String raStdLocalhost = caCommunication.getRaLog(ipAddress, "localhost.20");
            String raCatalinaLog = caCommunication.getRaLog(ipAddress, "catalina");
            String caLog = null;
            if (!BasicConfig.isTestSystem()) {
                caLog = AgentUtils.getTruncatedLogFile(true, "stdout", 8000);
            }
            String caStdErrLog = null;
            if (!BasicConfig.isTestSystem()) {
                caStdErrLog = AgentUtils.getTruncatedLogFile(true, "stderr", 8000);
            }

            // Keys are prefixed with the event name so debug entries from different events on one
            // agent have distinct keys.
            debugStrings.put(eventName + "--stdout: ", raStdOut);
            debugStrings.put(eventName + "--stderr: ", raStdErr);
            debugStrings.put(eventName + "--localhost.20: ", raStdLocalhost);
            debugStrings.put(eventName + "--catalinaLog: ", raCatalinaLog);
            if (caLog != null) {
                debugStrings.put(eventName + "--CA STDOUT LOG: ", caLog);
            } else {
                debugStrings.put(eventName + "--CA STDOUT LOG: ", "Test server, no logs");
            }

            if (caStdErrLog != null) {
                debugStrings.put(eventName + "--CA STDERR LOG: ", caStdErrLog);
            } else {
                debugStrings.put(eventName + "--CA STDERR LOG: ", "Test server, no logs");
            }
        }
        // Called even without logs, in which case the debug map is empty.
        addEventToRABlob(ipAddress, raEvent, debugStrings);
    }

    /**
     * Synchronized on the instance because many RaGrabTask threads raise events at once; it looks
     * up the agent's stored record by address and files the event under its error entry.
     */
    private synchronized void addEventToRABlob(InetAddress ip, Events raEvent, HashMap<String, Object> debugStrings) {
        try {
            // Add the system info to the listOfErrors V2 blob
            String v2SerialNumber;
            String v1SerialNumber;
            String RADescription;
            String RASystemName;
            List<SystemInfoDto> dtos = sysDao.getSystemInfoCollection();

            for (SystemInfoDto dto: dtos) {
                if (dto.getIpAddress().equals(ip)) {
                    v2SerialNumber = dto.getV2SerialNumber();

                    // Without a stored V2 serial no entry is created, so the event is not recorded
                    // for that agent.
                    if ((v2SerialNumber == null) || (v2SerialNumber.isEmpty())) {
                        continue;
                    }

                    v1SerialNumber = dto.getMacAddress().getMacAddr();
                    RADescription = dto.getDescription();
                    RASystemName = dto.getSystemName();
                    // Each event triggers a fresh ping and reachability check, and these values
                    // overwrite earlier ones on the entry.
                    Boolean pingable = NetworkUtils.isPingable(ip);
                    Boolean reachable = caCommunication.getRAReachableFlag(ip);
                    String hashLookup = null;

                    if (v2SerialNumber != null) {
                        hashLookup = v2SerialNumber; // If there is a V2 number, this is the most relaible
                    } else if (v1SerialNumber != null) {
                        hashLookup = v1SerialNumber; // If there is no v2 number, and there is a v1 number, salvage it
                    } else {
                        hashLookup = dto.getIpAddress().getHostAddress() + " - " + dto.getDescription(); // If no hardcoded serials, use the ip address
                    }

                    RecordingAgentV2 v2Host = null;
                    // The first event for a key creates an offline entry from the stored record;
                    // later events on the same key are appended to it.
                    if (listOfErrorsByV2SerialOrId.containsKey(hashLookup)) {
                        v2Host = listOfErrorsByV2SerialOrId.get(hashLookup);
                    } else {
                        v2Host = new RecordingAgentV2();
                        v2Host.setSerialNumber(v1SerialNumber);
                        v2Host.setIdentifier(v2SerialNumber);
                        v2Host.setRaDescription(RADescription);
                        v2Host.setRaSystemName(RASystemName);
                        v2Host.setIpAddr(ip);
                        v2Host.setOnline(false);

                        listOfErrorsByV2SerialOrId.put(hashLookup, v2Host);
                    }

                    v2Host.setPingable(pingable);
                    v2Host.setReachable(reachable);
                    v2Host.addEvents(raEvent);
                    v2Host.addMapToDebug(debugStrings);

                    log.debug("Added an event to " + ip);
                }
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * Sort of random, just adds IP addresses to site. Since, who cares.
     *
     * @param site
     */
    public void addIpAddressesRandomlyToWad(Site site) {
        // The list is replaced on each call. An exception stops the scan and leaves whatever
        // addresses were gathered so far.
        site.CaIpAddresses = new ArrayList<>();
        try {
            for (Enumeration e = NetworkInterface.getNetworkInterfaces(); e.hasMoreElements();) {
                NetworkInterface n = (NetworkInterface) e.nextElement();
                for (Enumeration ee = n.getInetAddresses(); ee.hasMoreElements();) {
                    InetAddress i = (InetAddress) ee.nextElement();

                    String ip = i.getHostAddress();

                    // Skip addresses starting with 0, IPv6 and loopback addresses
                    if(!ip.startsWith("0")&&!ip.contains(":")&&!ip.contains("127.0.0.1")) {
                        site.CaIpAddresses.add(ip);
                    }

                }
            }
        } catch (Exception e) {
        }
    }

    // HOST STATES HOST STATES HOST STATES HOST STATES HOST STATES HOST STATES HOST STATES HOST STATES HOST STATES HOST STATES HOST STATES HOST STATES

    private HostState generateVnnUrlLatencyHostState() {
        double secondsTaken;
        try {
            // Server Name
            CollectorAgentDto dto = dao.getCollectorAgent();
            // The URL is the stored VNN address with the upload path appended.
            String vnnUrl = dto.getVnnIp() + "/rest/systemconfig/upload";

            int statusCode;
            long t1 = System.currentTimeMillis();
            statusCode = cloudWebUtils.getStatusCode(vnnUrl);
            long t2 = System.currentTimeMillis();

            // Only status 200 yields a time: a 350 ms reply gives 0.35. Any other status, or an
            // exception, gives -1.
            switch (statusCode) {
                case 200:
                    secondsTaken = (t2 - t1) / 1000.0;
                    break;
                default:
                    secondsTaken = -1;
            }
        } catch (Exception e) {
            secondsTaken = -1;
            log.error("Exception checking Latency to VNN", e);
        }
        return new HostState(null, "Latency", "SITE", Double.toString(secondsTaken), "Seconds", "Latency to VNN", DateUtils.getDate());
    }

    private HostState generateGoogleLatencyHostState() {
        long t1 = System.currentTimeMillis();
        // Times a request to a public website; no exception handling here, so any exception
        // escapes to runDiscovery, which has no try around this call.
        int statusCode = publicWebUtils.getStatusCode("http://google.com");
        long t2 = System.currentTimeMillis();
        double secondsTaken = -1;
        // Both 200 and 405 count as reachable and give the elapsed seconds; any other status gives
        // -1.
        switch (statusCode) {
            case 200:
                secondsTaken = (t2 - t1) / 1000.0;
                break;
            case 405:
                secondsTaken = (t2 - t1) / 1000.0;
                break;
            default:
                secondsTaken = -1;
        }

        return new HostState(null, "Latency", "SITE", Double.toString(secondsTaken), "Seconds", "Internet Latency", DateUtils.getDate());
    }

    private HostState generateCacheSizeHostState() throws SQLException {

        // The cached-send count is cast to int for the value.
        int cacheSize = (int) cacheDao.getCacheCount();

        return new HostState(null, "Cache", "CA", Integer.toString(cacheSize), "Sends", "Cached Sends", DateUtils.getDate());
    }

    private HostState generateRACollectionTimeHostState(double secondsTaken) {
        return new HostState(null, "RA Data Grab Time", "CA", Double.toString(secondsTaken), "Seconds", "Total Time", DateUtils.getDate());
    }

    private List<HostState> generateCaMemoryInformation() {
        List<HostState> memoryStates = new ArrayList<>();

        // Three memory readings with the same name, told apart by their description.
        memoryStates.add(new HostState(null, "CA Memory", "CA", Long.toString(ProcessUtils.getTomcatMemoryUsage()), "Bytes", "CA Tomcat Usage", DateUtils.getDate()));

        memoryStates.add(new HostState(null, "CA Memory", "CA", Long.toString(ProcessUtils.getHeapUsed()),  "Bytes", "CA Heap Usage", DateUtils.getDate()));

        memoryStates.add(new HostState(null, "CA Memory", "CA", Long.toString(ProcessUtils.getHeapAllocated()), "Bytes", "CA Total Heap", DateUtils.getDate()));

        return memoryStates;
    }

    private List<HostState> generateJsonSizeInformation(long jsonSize, long compressedSize) {
        List<HostState> jsonSizeStates = new ArrayList<>();

        // Both sizes are string lengths in characters, reported under the unit Bytes.
        jsonSizeStates.add(new HostState(null, "JSON Size", "CA", Long.toString(jsonSize), "Bytes", "Uncompressed JSON Size", DateUtils.getDate()));

        jsonSizeStates.add(new HostState(null, "JSON Size", "CA", Long.toString(compressedSize), "Bytes", "Compressed JSON Size", DateUtils.getDate()));

        return jsonSizeStates;
    }

    private HostState generateCaAliveTimeHostState() {
        // A known uptime of 3600 is reported as "3600.0"; an unknown uptime yields null instead of
        // a host state.
        Long aliveTime = caUptimeService.getUptime();

        if (aliveTime != null) {
            return new HostState(null, "Time CA Process Alive", "SITE", Double.toString(aliveTime), "Seconds", "CA", DateUtils.getDate());
        } else {
            return null;
        }
    }

    private HostState generateRaPingHostState(InetAddress ipAddr) {
        double aliveSeconds;
        // Five attempts; no reply gives -1.0 seconds, and a 42 ms reply gives 0.042. The agent's
        // address is used as the description.
        Integer aliveMS = NetworkUtils.ping(ipAddr, 5);
        if( aliveMS == null)
            aliveSeconds = -1.0;
        else
            aliveSeconds = ( 1.0 * aliveMS) / 1000.0;
        return new HostState(null, "RA Latency", "SITE", Double.toString(aliveSeconds), "Seconds", ipAddr.getHostAddress(), DateUtils.getDate());
    }
}
