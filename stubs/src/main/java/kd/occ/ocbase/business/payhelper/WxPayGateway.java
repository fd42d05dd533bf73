// Stand-in for the WeChat Pay merchant gateway (billing is not rebuilt): it records trades in ocbase_paytrade and
// answers every query 'not paid'; only a test's own markPaid call marks a trade paid.
package kd.occ.ocbase.business.payhelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class WxPayGateway {
    private static final String TRADE = "ocbase_paytrade";

    private WxPayGateway() {
    }

    /** Creates a trade (unified order): request keys out_trade_no, total_fee (fen), body, attach. */
    public static JSONObject unifiedOrder(Map<String, String> payConfig, JSONObject request) {
        JSONObject response = new JSONObject();
        if (isBlank(payConfig.get("appid")) || isBlank(payConfig.get("mchid"))) {
            response.put("return_code", "FAIL");
            response.put("return_msg", "商户配置不完整");
            return response;
        }
        // Only appid, mchid, out_trade_no and total_fee are checked here, and the answer has no
        // nonce_str or sign, unlike WeChat Pay, whose answers carry both.
        response.put("return_code", "SUCCESS");
        if (request.getLongValue("total_fee") <= 0 || isBlank(request.getString("out_trade_no"))) {
            response.put("result_code", "FAIL");
            response.put("err_code_des", "订单号或金额无效");
            return response;
        }
        // A repeated out_trade_no saves one more trade here, and later lookups see the newest by
        // id; WeChat Pay does not open a second trade for a number it already holds.
        DynamicObject trade = new DynamicObject(EntityMetadataCache.getDataEntityType(TRADE));
        trade.set("outtradeno", request.getString("out_trade_no"));
        trade.set("appid", payConfig.get("appid"));
        trade.set("mchid", payConfig.get("mchid"));
        trade.set("body", request.getString("body"));
        trade.set("attach", request.getString("attach"));
        trade.set("totalfee", request.getLongValue("total_fee"));
        trade.set("tradestate", "NOTPAY");
        trade.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{trade});
        trade.set("prepayid", "wx" + trade.getLong("id"));
        SaveServiceHelper.update(trade);
        response.put("result_code", "SUCCESS");
        response.put("appid", payConfig.get("appid"));
        response.put("mch_id", payConfig.get("mchid"));
        response.put("trade_type", "JSAPI");
        response.put("prepay_id", trade.getString("prepayid"));
        return response;
    }

    /** The trade's state: NOTPAY until markPaid, CLOSED once closed; ORDERNOTEXIST for another merchant's or no trade. */
    public static JSONObject orderQuery(Map<String, String> payConfig, String outTradeNo) {
        DynamicObject trade = find(payConfig, outTradeNo);
        JSONObject response = new JSONObject();
        response.put("return_code", "SUCCESS");
        if (trade == null) {
            response.put("result_code", "FAIL");
            response.put("err_code", "ORDERNOTEXIST");
            return response;
        }
        response.put("result_code", "SUCCESS");
        response.put("out_trade_no", outTradeNo);
        response.put("trade_state", trade.getString("tradestate"));
        response.put("total_fee", trade.getLong("totalfee"));
        response.put("attach", trade.getString("attach"));
        if (trade.getDate("paytime") != null) {
            response.put("transaction_id", trade.getString("transactionid"));
            response.put("time_end", new SimpleDateFormat("yyyyMMddHHmmss").format(trade.getDate("paytime")));
        }
        return response;
    }

    /** Closes an unpaid trade. */
    public static void closeOrder(Map<String, String> payConfig, String outTradeNo) {
        DynamicObject trade = find(payConfig, outTradeNo);
        // A paid, closed or unknown trade is left as it is and nothing is reported, unlike WeChat
        // Pay, which answers ORDERPAID or ORDERCLOSED for the first two.
        if (trade != null && "NOTPAY".equals(trade.getString("tradestate"))) {
            trade.set("tradestate", "CLOSED");
            SaveServiceHelper.update(trade);
        }
    }

    /** For tests only: the payer paid the trade. No runner command and no production code calls it. */
    public static void markPaid(String outTradeNo) {
        DynamicObject trade = BusinessDataServiceHelper.loadSingle(TRADE, "id,tradestate,paytime,transactionid",
                new QFilter("outtradeno", "=", outTradeNo).toArray());
        trade.set("tradestate", "SUCCESS");
        trade.set("paytime", new Date());
        trade.set("transactionid", "42000" + trade.getLong("id"));
        SaveServiceHelper.update(trade);
    }

    private static DynamicObject find(Map<String, String> payConfig, String outTradeNo) {
        QFilter filter = new QFilter("outtradeno", "=", outTradeNo);
        filter.and(new QFilter("mchid", "=", String.valueOf(payConfig.get("mchid"))));
        DynamicObject[] trades = BusinessDataServiceHelper.load(TRADE, "id,tradestate,totalfee,attach,paytime,transactionid",
                filter.toArray(), "id desc");
        return trades.length == 0 ? null : trades[0];
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
