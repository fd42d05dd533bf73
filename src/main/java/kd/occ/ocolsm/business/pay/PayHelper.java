package kd.occ.ocolsm.business.pay;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Paying an order: the channel's pay modes, the prepay request and the trade query.
 */
public class PayHelper {

    public static DynamicObjectCollection getPaymentType(long channelId) {
        throw new UnsupportedOperationException("issue 7");
    }

    public static HashMap<String, String> getPayData(long channelId, long orderId, long memberId, long payConfigId,
            long payModeId) {
        throw new UnsupportedOperationException("issue 7");
    }

    public static String getPayWayType(long payModeId) {
        throw new UnsupportedOperationException("issue 7");
    }

    public static Map<String, String> getPayConfig(long payConfigId, long payModeId) {
        throw new UnsupportedOperationException("issue 7");
    }

    public static JSONObject loopTradeQuery(long payModeId, Map<String, String> payConfig, String outTradeNo,
            int times, int intervalMs) {
        throw new UnsupportedOperationException("issue 7");
    }
}
