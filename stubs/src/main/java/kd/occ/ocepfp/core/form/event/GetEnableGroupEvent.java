// Stand-in for the portal framework's spec-group event (kd.occ.ocepfp): a spec choice changed.
package kd.occ.ocepfp.core.form.event;

public class GetEnableGroupEvent extends ClientEvent {
    public GetEnableGroupEvent() {
        super(null, null);
    }
}
