/*
 * Stand-in: publishes business events. Each event (event number + content) is kept, in order,
 * in a list a run or a test reads through triggeredEvents().
 */
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EventServiceHelper {

    private static final List<TriggeredEvent> EVENTS = Collections.synchronizedList(new ArrayList<>());

    public static void triggerEventSubscribe(String eventNumber, String content) {
        EVENTS.add(new TriggeredEvent(eventNumber, content));
    }

    /** The events published so far (the live list: clear it to start afresh). */
    public static List<TriggeredEvent> triggeredEvents() {
        return EVENTS;
    }

    /** One published event. */
    public static final class TriggeredEvent {

        private final String eventNumber;
        private final String content;

        TriggeredEvent(String eventNumber, String content) {
            this.eventNumber = eventNumber;
            this.content = content;
        }

        public String getEventNumber() {
            return eventNumber;
        }

        public String getContent() {
            return content;
        }

        @Override
        public String toString() {
            return eventNumber + " " + content;
        }
    }
}
