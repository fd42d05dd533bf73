// Stand-in for the shop base module's trade states (kd.occ.ocbase).
package kd.occ.ocbase.common.pay.config;

public enum TradeStatus {
    SUCCESS, NOTPAY, CLOSED
}
