/*
 * Checks the order-placed page and paying through the Runner, then calls PayHelper and OrderHelper
 * directly for the pay rules. The Runner flow opens the order-placed page for member 7000101,
 * clicks gotopay, and ends with payback. Between those steps, WxPayGateway.markPaid settles a
 * gateway trade so that payback or a trade query finds it paid. Orders are reloaded with
 * BusinessDataServiceHelper afterwards to check stored status and amounts.
 */
package kd.occ.ocolsm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.business.payhelper.WxPayGateway;
import kd.occ.ocolsm.business.member.OrderHelper;
import kd.occ.ocolsm.business.pay.PayHelper;
import ocolsm.runner.Runner;

/**
 * Issue 7's jobs through the runner: the order-placed page, paying with one or several pay modes, the pay-back;
 * then the pay rules. Member 7000101's unpaid orders: 7000201 (S001, 111.50 due), 7000202 (S002, 11.80 due),
 * 7000203 (S001, 99.00 of which 20.00 paid with points).
 */
class PayJobsTest {

    private final Runner runner = new Runner(List.of());

    /**
     * The store decides the pay modes: S001 offers two, so gotopay opens a dialog, while S002
     * offers one and pays at once.
     */
    private List<String> at(String store, String orderId) {
        runner.exec("store " + store);
        runner.exec("login 7000101");
        return runner.exec("open ocolsm_checkoutsucc id=" + orderId);
    }

    private static DynamicObject order(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "ocolmm_orders");
    }

    /**
     * Pay trades carry the order id as attach; sorting by id descending takes the newest trade for
     * that order, and get(0) fails if there is none.
     */
    private static String tradeOf(long orderId) {
        return QueryServiceHelper.query("ocbase_paytrade", "outtradeno", new QFilter("attach", "=", String.valueOf(orderId)).toArray(),
                "id desc").get(0).getString("outtradeno");
    }

    @Test
    void orderPlacedPageShowsNumberAndAmountDueAndOpensTheOrder() {
        List<String> out = at("S001", "7000201");
        assertTrue(out.contains("value billno = 20240601070001"), out.toString());
        assertTrue(out.contains("value showneedpayamount = ¥111.50"), out.toString());
        assertTrue(runner.exec("click gotoorder").contains("open ocolsm_orderdetail NewWindow id=7000201"));
    }

    @Test
    void onePayModePaysAtOnceWithTheGatewaysTrade() {
        at("S002", "7000202");
        List<String> out = runner.exec("click gotopay");
        // Index 1 is the first line after the command echo; it must hold the S002 app id, a prepay
        // package and a signature.
        assertTrue(out.get(1).startsWith("wxpay {\"appId\":\"wx10000000000s002\""), out.toString());
        assertTrue(out.get(1).contains("\"package\":\"prepay_id=wx") && out.get(1).contains("\"paySign\":\""), out.toString());
    }

    @Test
    void severalPayModesOpenTheDialogWithTheFirstChosen() {
        at("S001", "7000201");
        List<String> out = runner.exec("click gotopay");
        // Both modes of channel 1100001 appear as radios whose value joins two ids, as in
        // 7000001_7000011, the same pair getPayData takes as its last two arguments; the first
        // mode is preselected.
        assertTrue(out.contains("open ocolsm_paydialog Pop id=7000201"), out.toString());
        assertTrue(out.contains("control paymenttypegroup add Radio id=7000011 name=微信支付 value=7000001_7000011"), out.toString());
        assertTrue(out.contains("control paymenttypegroup add Radio id=7000012 name=支付宝 value=7000002_7000012"), out.toString());
        assertTrue(out.contains("value paymenttypegroup = 7000001_7000011"), out.toString());
        // Inside the dialog, gotopay pays with the chosen mode; an empty choice asks for one, and
        // the second mode is refused as not supported.
        assertTrue(runner.exec("click gotopay").get(1).startsWith("wxpay "));
        runner.exec("change paymenttypegroup \"\"");
        assertTrue(runner.exec("click gotopay").contains("message 请选择支付方式"));
        runner.exec("change paymenttypegroup 7000002_7000012");
        assertTrue(runner.exec("click gotopay").contains("message 暂不支持该支付方式"));
    }

    @Test
    void noPayModeSaysSo() {
        // Deleting every pay type of channel 1100002 leaves store S002 with no pay mode.
        SaveServiceHelper.delete("ocolmm_paytype", new QFilter("channelid", "=", 1100002L).toArray());
        at("S002", "7000202");
        assertTrue(runner.exec("click gotopay").contains("message 暂无可用的支付方式"));
    }

    @Test
    void payBackOfAnUnpaidTradeLeavesTheOrderUnpaidAndSaysNothing() {
        at("S002", "7000202");
        runner.exec("click gotopay");
        // The gateway still holds the trade as unpaid, so payback writes only its echo and the
        // order stays in status 1.
        assertEquals(List.of("> payback"), runner.exec("payback"));
        assertEquals("1", order(7000202).getString("orderstatus"));
    }

    @Test
    void payBackOfAnOrderNoLongerUnpaidFails() {
        at("S002", "7000202");
        runner.exec("click gotopay");
        DynamicObject order = order(7000202);
        // Changing the stored status after the trade was made makes payback fail on the status
        // check.
        order.set("orderstatus", "4");
        SaveServiceHelper.update(order);
        assertTrue(runner.exec("payback").contains("message 支付失败,订单不是未付款状态"));
    }

    @Test
    void payBackOfAPaidTradeMarksTheOrderPaidAndOpensIt() {
        at("S001", "7000201");
        runner.exec("click gotopay");
        // The first click opens the dialog and the second pays from it, creating the trade that
        // markPaid settles.
        runner.exec("click gotopay");
        WxPayGateway.markPaid(tradeOf(7000201));
        assertTrue(runner.exec("payback").contains("open ocolsm_orderdetail NewWindow id=7000201"));
        DynamicObject order = order(7000201);
        assertEquals("3", order.getString("orderstatus"));
        // After payback the whole 111.50 is recorded as paid, nothing is left due, and the order
        // is in status 3.
        assertEquals(0, new BigDecimal("111.50").compareTo(order.getBigDecimal("paidamount")));
        assertEquals(0, BigDecimal.ZERO.compareTo(order.getBigDecimal("needpayamount")));
    }

    @Test
    void theTradeAsksForTheAmountDueAndTheNotifyCountsOnce() {
        // Order 7000203 totals 99.00 with 20.00 already paid in points, so the trade asks for
        // 79.00, sent in cents as total_fee 7900.
        HashMap<String, String> payData = PayHelper.getPayData(1100001, 7000203, 7000101, 7000001, 7000011);
        JSONObject payResponse = JSONObject.parseObject(payData.get("payResponse"));
        assertEquals(7900L, payResponse.getLongValue("total_fee"));
        String outTradeNo = payResponse.getString("out_trade_no");
        WxPayGateway.markPaid(outTradeNo);
        JSONObject query = PayHelper.loopTradeQuery(7000011, PayHelper.getPayConfig(7000001, 7000011), outTradeNo, 2, 500);
        // The same query result is notified twice; the order still ends with two receipt rows, the
        // points payment and the 79.00, and a paid amount of 99.
        OrderHelper.orderPaynotify(query);
        OrderHelper.orderPaynotify(query);
        DynamicObject order = order(7000203);
        assertEquals("3", order.getString("paymentstatus"));
        assertEquals(0, new BigDecimal("99").compareTo(order.getBigDecimal("paidamount")));
        assertEquals(0, BigDecimal.ZERO.compareTo(order.getBigDecimal("needpayamount")));
        List<DynamicObject> pays = order.getDynamicObjectCollection("ocolmm_receivepay");
        assertEquals(2, pays.size());
        assertEquals(0, new BigDecimal("79").compareTo(pays.get(1).getBigDecimal("recamount")));
    }

    @Test
    void payDataFailsForAnotherMembersOrAPaidOrderOrAPayModeOfAnotherChannel() {
        // The arguments are channel, order, member and the two pay ids. Another member gets the
        // not-found message, and another channel or another pay id gets the unavailable message.
        assertEquals("订单不存在", PayHelper.getPayData(1100001, 7000201, 2001, 7000001, 7000011).get("errorMessage"));
        assertEquals("支付方式不可用", PayHelper.getPayData(1100002, 7000201, 7000101, 7000001, 7000011).get("errorMessage"));
        assertEquals("支付方式不可用", PayHelper.getPayData(1100001, 7000201, 7000101, 7000003, 7000011).get("errorMessage"));
        DynamicObject order = order(7000201);
        order.set("orderstatus", "3");
        SaveServiceHelper.update(order);
        // Once the order is stored as status 3, the request is refused with trade status FAIL.
        HashMap<String, String> payData = PayHelper.getPayData(1100001, 7000201, 7000101, 7000001, 7000011);
        assertEquals("FAIL", payData.get("tradeStatus"));
        assertEquals("订单不是未付款状态", payData.get("errorMessage"));
    }
}
