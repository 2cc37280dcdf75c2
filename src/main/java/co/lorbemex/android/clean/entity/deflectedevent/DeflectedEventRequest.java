/*
 * Wraps a batch of DeflectedEventData under the events key.
 */
package co.lorbemex.android.clean.entity.deflectedevent;

import co.lorbemex.android.commons.libs.uson.SerializedName;

public class DeflectedEventRequest {

    @SerializedName("events")
    private DeflectedEventData[] deflectedEventData;

    /**
     * Creates an array of the given length whose slots stay null until filled.
     */
    public DeflectedEventRequest(int length) {
        this.deflectedEventData = new DeflectedEventData[length];
    }

    /**
     * Copies the given events into the array in argument order. Calling with no events yields an
     * empty array.
     */
    public static DeflectedEventRequest createFromEvents(DeflectedEventData... events) {
        DeflectedEventRequest request = new DeflectedEventRequest(events.length);
        int i = 0;
        for (DeflectedEventData event : events) {
            request.deflectedEventData[i] = event;
            i++;
        }
        return request;
    }
}
