// Stand-in for the mall module's after-sales to refund bill conversion (kd.occ.ocolmm).
package kd.occ.ocolmm.business.botp;

public class AftersalesToRefundbill {
    public void billConvert(String aftersalesPk) {
        throw new UnsupportedOperationException("issue 8");
    }
}
