// Stand-in for the portal framework's operation event (kd.occ.ocepfp): the operation's control id.
package kd.occ.ocepfp.core.form.event;

public class SelectionEvent extends ClientEvent {
    public SelectionEvent(String id) {
        super(id, null);
    }
}
