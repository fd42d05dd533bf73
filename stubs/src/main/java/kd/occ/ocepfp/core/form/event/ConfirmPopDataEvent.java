// Stand-in for the portal framework's pop-panel confirm event (kd.occ.ocepfp): the panel id; unless prevented the panel closes.
package kd.occ.ocepfp.core.form.event;

public class ConfirmPopDataEvent extends ClientEvent {
    public ConfirmPopDataEvent(String id) {
        super(id, null);
    }
}
