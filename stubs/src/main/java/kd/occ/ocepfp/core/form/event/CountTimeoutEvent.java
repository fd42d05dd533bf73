// Stand-in for the portal framework's count-down end event (kd.occ.ocepfp): the count-down control id.
package kd.occ.ocepfp.core.form.event;

public class CountTimeoutEvent extends ClientEvent {
    public CountTimeoutEvent(String id) {
        super(id, null);
    }
}
