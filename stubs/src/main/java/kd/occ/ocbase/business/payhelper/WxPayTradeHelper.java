// Stand-in for the shop base module's WeChat Pay trade helper (kd.occ.ocbase): billing is not rebuilt.
package kd.occ.ocbase.business.payhelper;

import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.occ.ocbase.common.pay.config.TradeStatus;

public class WxPayTradeHelper {
    private WxPayTradeHelper() {
    }

    /**
     * payStatus SUCCESS when the query shows this trade paid with the amount that was asked for; otherwise the
     * unpaid trade is closed at the gateway and payStatus is CLOSED.
     */
    public static JSONObject checkQueryAndCancel(String outTradeNo, JSONObject queryResponse, JSONObject payResponse,
            Map<String, String> payConfig, String billNo, long memberId, Date time, long channelId) {
        boolean paid = queryResponse != null && "SUCCESS".equals(queryResponse.getString("trade_state"))
                && outTradeNo.equals(queryResponse.getString("out_trade_no"))
                && payResponse.getLongValue("total_fee") == queryResponse.getLongValue("total_fee");
        if (!paid) {
            WxPayGateway.closeOrder(payConfig, outTradeNo);
        }
        JSONObject result = new JSONObject();
        result.put("payStatus", (paid ? TradeStatus.SUCCESS : TradeStatus.CLOSED).toString());
        result.put("out_trade_no", outTradeNo);
        result.put("billNo", billNo);
        return result;
    }
}
