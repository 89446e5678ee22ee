/*
 * JSON request body whose only field, reset, is serialized when WebUtils posts it to the new API.
 */
package com.elnoto.api.json;

public class CollectionRequest extends ElnotoJson {

    private boolean reset;

    public void setReset(boolean reset) {
	this.reset = reset;
    }
}
