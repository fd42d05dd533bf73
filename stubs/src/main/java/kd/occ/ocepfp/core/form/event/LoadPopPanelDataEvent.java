// Stand-in for the portal framework's pop-panel load event (kd.occ.ocepfp): the panel id.
package kd.occ.ocepfp.core.form.event;

public class LoadPopPanelDataEvent extends ClientEvent {
    public LoadPopPanelDataEvent(String id) {
        super(id, null);
    }
}
