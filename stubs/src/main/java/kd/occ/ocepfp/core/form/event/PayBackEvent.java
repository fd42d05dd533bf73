// Stand-in for the portal framework's payment-return event (kd.occ.ocepfp): the client came back from paying.
package kd.occ.ocepfp.core.form.event;

public class PayBackEvent extends ClientEvent {
    public PayBackEvent() {
        super(null, null);
    }
}
