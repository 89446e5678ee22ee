/*
 * Keeps the most recent list of recorders passed to postCollectionCachePrep, storing the reference
 * as given and replacing any earlier list.
 */
package com.cysalio.quartz;

import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;

import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

@Default
@ApplicationScoped
public class RecorderAliveCheckJob {

    private List<RecordingAgentV2> collectedRecorders;

    public void postCollectionCachePrep(List<RecordingAgentV2> recorders) {
	collectedRecorders = recorders;
    }
}
