// Stand-in for the Gemius SDK's event base (com.gemius.sdk.audience.BaseEvent).
package com.gemius.sdk.audience;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An event's type and its extra parameters, in the order they were added.
 */
public abstract class BaseEvent {

    public enum EventType {
        PARTIAL_PAGEVIEW
    }

    private EventType eventType;
    final Map<String, String> extraParameters = new LinkedHashMap<>();

    public EventType getEventType() {
        return eventType;
    }

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    public void addExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }
}
