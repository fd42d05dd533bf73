package kd.occ.ocolsm.common.constant;

/**
 * Pay way types; PayHelper.getPayWayType returns one of these names.
 */
public enum PayModeEnum {
    WeChatPayType, AliPayType
}
