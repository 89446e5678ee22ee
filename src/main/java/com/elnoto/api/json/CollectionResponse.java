/*
 * Reply body for the new API, filled by Gson from the JSON answer in WebUtils.httpPostForNewApi
 * and read through getters; with no setters, its fields are set only by deserialization.
 */
package com.elnoto.api.json;

import com.elnoto.v2.libraries.jsonobjects.RecordingAgentV2;

public class CollectionResponse extends ElnotoJson {

    private boolean worked;

    private boolean noData;

    private String message;

    private RecordingAgentV2 collectionData;

    public boolean getWorked() {
	return worked;
    }

    public boolean noData() {
	return noData;
    }

    public String getMessage() {
	return message;
    }

    public RecordingAgentV2 getCollectionData() {
	return collectionData;
    }
}
