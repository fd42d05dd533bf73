// Stand-in for the portal framework's view-close event (kd.occ.ocepfp).
package kd.occ.ocepfp.core.form.event;

public class CloseEvent extends ClientEvent {
    public CloseEvent() {
        super(null, null);
    }
}
