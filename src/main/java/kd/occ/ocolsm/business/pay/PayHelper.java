/*
 * Prepares payment of a member's order through WeChat Pay. getPayData checks the order, the
 * channel's pay mode and its merchant config. wxPrepay then places a unified order at WxPayGateway
 * and signs the client-side parameters with MD5 and the merchant API key. getPayConfig returns
 * parameters only when the pay-mode row points at the given config. After the client pays,
 * loopTradeQuery polls the gateway until the trade reports SUCCESS.
 */
package kd.occ.ocolsm.business.pay;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.payhelper.WxPayGateway;
import kd.occ.ocolsm.common.constant.PayModeEnum;

/**
 * Paying an order: the channel's pay modes, the prepay request and the trade query. A pay mode is a row of
 * ocolmm_paytype; its payconfigid names the merchant parameters in ocolmm_payconfig.
 */
public class PayHelper {

    private static final String PAYTYPE = "ocolmm_paytype";
    private static final String PAYCONFIG = "ocolmm_payconfig";
    /**
     * These are the columns read from the config row and the keys of the map getPayConfig returns;
     * appid and apikey feed the client parameters and the signature.
     */
    private static final String[] CONFIG_FIELDS = {"appid", "mchid", "apikey"};

    /** The channel's pay modes in their order: id, name, payConfigId. */
    public static DynamicObjectCollection getPaymentType(long channelId) {
        // Sorting by sort and then id keeps modes with equal sort values in a stable order.
        return QueryServiceHelper.query(PAYTYPE, "id,name,payconfigid payConfigId",
                new QFilter("channelid", "=", channelId).toArray(), "sort,id");
    }

    /**
     * Starts a trade at the gateway for the amount due of the member's unpaid order. Always holds tradeStatus
     * ("SUCCESS" or "FAIL") and errorMessage; on SUCCESS also payResponse (billNo, out_trade_no, total_fee) and
     * the parameters the client pays with.
     */
    public static HashMap<String, String> getPayData(long channelId, long orderId, long memberId, long payConfigId,
            long payModeId) {
        HashMap<String, String> payData = new HashMap<>();
        // FAIL is preset, so each rejection branch below only adds its errorMessage.
        payData.put("tradeStatus", "FAIL");
        QFilter orderFilter = new QFilter("id", "=", orderId);
        orderFilter.and(new QFilter("memberid", "=", memberId));
        DynamicObject order = QueryServiceHelper.queryOne("ocolmm_orders", "id,billno,orderstatus,needpayamount",
                orderFilter.toArray());
        QFilter typeFilter = new QFilter("id", "=", payModeId);
        typeFilter.and(new QFilter("channelid", "=", channelId));
        // An empty map here means the pay mode does not reference this config or the config row is
        // missing, and the pay mode is then reported as unavailable.
        Map<String, String> payConfig = getPayConfig(payConfigId, payModeId);
        if (order == null) {
            payData.put("errorMessage", "订单不存在");
        } else if (order.getInt("orderstatus") >= 3) {
            payData.put("errorMessage", "订单不是未付款状态");
        } else if (!QueryServiceHelper.exists(PAYTYPE, typeFilter.toArray()) || payConfig.isEmpty()) {
            payData.put("errorMessage", "支付方式不可用");
        } else if (!PayModeEnum.WeChatPayType.toString().equals(getPayWayType(payModeId))) {
            payData.put("errorMessage", "暂不支持该支付方式");
        } else {
            wxPrepay(payData, payConfig, order);
        }
        return payData;
    }

    private static void wxPrepay(HashMap<String, String> payData, Map<String, String> payConfig, DynamicObject order) {
        String billNo = order.getString("billno");
        // The amount is converted to fen: 12.345 becomes 1234.5 and rounds HALF_UP to 1235; 12.34
        // becomes 1234.
        long totalFee = order.getBigDecimal("needpayamount").movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValue();
        JSONObject request = new JSONObject();
        // A 15-digit millisecond stamp follows the bill number, so each prepay for the same order
        // gets a new trade number.
        request.put("out_trade_no", billNo + "_" + new SimpleDateFormat("yyMMddHHmmssSSS").format(new Date()));
        request.put("total_fee", totalFee);
        request.put("body", "订单" + billNo);
        // OrderHelper.orderPaynotify reads attach back as the order id to load the order.
        request.put("attach", order.getString("id"));
        JSONObject response = WxPayGateway.unifiedOrder(payConfig, request);
        // Both the transport code and the business code must be SUCCESS. The error detail
        // err_code_des is preferred, falling back to return_msg.
        if (!"SUCCESS".equals(response.getString("return_code")) || !"SUCCESS".equals(response.getString("result_code"))) {
            String message = response.getString("err_code_des");
            payData.put("errorMessage", message != null ? message : response.getString("return_msg"));
            return;
        }
        JSONObject payResponse = new JSONObject();
        payResponse.put("billNo", billNo);
        payResponse.put("out_trade_no", request.getString("out_trade_no"));
        payResponse.put("total_fee", totalFee);
        payResponse.put("prepay_id", response.getString("prepay_id"));
        // The TreeMap keeps the keys sorted, which yields the key order the signing string needs.
        Map<String, String> client = new TreeMap<>();
        client.put("appId", payConfig.get("appid"));
        client.put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
        client.put("nonceStr", UUID.randomUUID().toString().replace("-", ""));
        client.put("package", "prepay_id=" + response.getString("prepay_id"));
        client.put("signType", "MD5");
        StringBuilder signText = new StringBuilder();
        // Every pair ends with '&', so the appended key gives
        // appId=…&nonceStr=…&package=…&signType=MD5&timeStamp=…&key=apikey.
        client.forEach((k, v) -> signText.append(k).append('=').append(v).append('&'));
        // paySign is added only after the text is built, so it is not part of what it signs.
        client.put("paySign", md5(signText.append("key=").append(payConfig.get("apikey")).toString()));
        payData.putAll(client);
        payData.put("tradeStatus", "SUCCESS");
        payData.put("errorMessage", "");
        payData.put("payResponse", payResponse.toJSONString());
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // "%02X" writes two uppercase hex digits per byte, giving 32 characters for the
                // 16-byte digest.
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this only wraps the checked exception.
            throw new IllegalStateException(e);
        }
    }

    /** The pay mode's way type, a PayModeEnum name; "" for an unknown pay mode. */
    public static String getPayWayType(long payModeId) {
        DynamicObject row = QueryServiceHelper.queryOne(PAYTYPE, "paywaytype", new QFilter("id", "=", payModeId).toArray());
        return row == null ? "" : row.getString("paywaytype");
    }

    /** The merchant parameters (appid, mchid, apikey) of the pay mode's config; empty when they don't match. */
    public static Map<String, String> getPayConfig(long payConfigId, long payModeId) {
        Map<String, String> payConfig = new HashMap<>();
        QFilter filter = new QFilter("id", "=", payModeId);
        filter.and(new QFilter("payconfigid", "=", payConfigId));
        // The config row is loaded only when the pay mode references this config id.
        DynamicObject row = QueryServiceHelper.exists(PAYTYPE, filter.toArray())
                ? QueryServiceHelper.queryOne(PAYCONFIG, String.join(",", CONFIG_FIELDS), new QFilter("id", "=", payConfigId).toArray())
                : null;
        if (row != null) {
            for (String field : CONFIG_FIELDS) {
                payConfig.put(field, row.getString(field));
            }
        }
        return payConfig;
    }

    /** Queries the trade up to times times, intervalMs apart, until it is paid; the last answer. Only WeChat trades exist. */
    public static JSONObject loopTradeQuery(long payModeId, Map<String, String> payConfig, String outTradeNo,
            int times, int intervalMs) {
        // If times is zero or negative, the loop never runs and an empty JSONObject is returned.
        JSONObject response = new JSONObject();
        for (int i = 0; i < times; i++) {
            // The wait happens only between attempts, so times 3 with intervalMs 2000 waits at
            // most 4 seconds.
            if (i > 0) {
                try {
                    Thread.sleep(intervalMs);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and polling stops with the last answer
                    // received.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            response = WxPayGateway.orderQuery(payConfig, outTradeNo);
            if ("SUCCESS".equals(response.getString("trade_state"))) {
                break;
            }
        }
        return response;
    }
}
