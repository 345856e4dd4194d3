/*
 * Stand-in: a business-event subscriber; the host delivers an event to handleEvent.
 */
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {

    Object handleEvent(KDBizEvent event);
}
