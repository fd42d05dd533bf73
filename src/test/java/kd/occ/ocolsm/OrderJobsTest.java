/*
 * Drives the member centre, order list, order detail and cancel flows through a scripted Runner
 * that selects store S001, logs a member in and returns each command's output as lines such as
 * "value field = text", "hide control flag", "rows list = n" or "message text". Assertions match
 * exact lines or substrings of the joined list. For cancels, the stored order, after-sales and
 * refund rows are then read back with QueryServiceHelper. The last test calls
 * OrderHelper.getAfterSalesData directly to check how it converts string input.
 */
package kd.occ.ocolsm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocepfp.common.entity.ExtDynamicObject;
import kd.occ.ocolsm.business.member.OrderHelper;
import ocolsm.runner.Runner;

/**
 * Issue 8's jobs through the runner: the member centre, my orders, the order detail and cancelling,
 * for member 8000001 of the orders sample (orders 8000101..8000106 in statuses 1, 3, 5, 7, 2, 4).
 */
class OrderJobsTest {

    /**
     * JUnit Jupiter creates a new instance for each test method by default, so every test starts
     * with its own Runner, built here with an empty list.
     */
    private final Runner r = new Runner(List.of());

    /**
     * Returns only the output of the final command; the store and login output is dropped. The
     * session stays on r, which is why later r.exec calls, such as the logout in the first test,
     * act as that member.
     */
    private List<String> as(String member, String command) {
        r.exec("store S001");
        r.exec("login " + member);
        return r.exec(command);
    }

    /**
     * Reads the persisted status code from the database, so a check sees what a cancel actually
     * stored rather than what the page shows.
     */
    private static String status(long orderId) {
        return QueryServiceHelper.queryOne("ocolmm_orders", "orderstatus", new QFilter("id", "=", orderId).toArray()).getString("orderstatus");
    }

    @Test
    void centreShowsProfilePointsAndBadgesOnlyAboveZero() {
        // The four counters come from member 8000001's sample orders; the only badge asserted
        // visible is the changing-or-refunding one, whose count is 1.
        List<String> out = as("8000001", "open ocolsm_center");
        assertTrue(out.containsAll(List.of("hide notlogin true", "value myname = 李四", "value idtype = 白银会员",
                "value headimg = {\"src\":\"http://localhost:8080/fs/avatar/8000001.png\"}", "value memberscore = 13",
                "value ordertopaycount = 2", "value ordertosendcount = 2", "value ordertoreceivecount = 1",
                "value changingorrefundingcount = 1", "hide changingorrefundingcount false")), out.toString());
        r.exec("logout");
        // After logout the login prompt shows, and because no output line contains "count" at all,
        // no counter value or badge is written for a visitor.
        out = r.exec("open ocolsm_center");
        assertTrue(out.containsAll(List.of("hide lgpanel true", "hide notlogin false")), out.toString());
        assertFalse(out.toString().contains("count"), out.toString());
    }

    @Test
    void centreMenuOpensViewsOrSaysNotOpen() {
        as("8000001", "open ocolsm_center");
        // Each pair holds a control to click and the output line that click must produce; the last
        // pair expects a message instead of an opened view.
        String[][] clicks = {{"ordertosend", "open ocolsm_myorder NewWindow status=3"},
            {"orderiscomplete", "open ocolsm_myorder NewWindow status=7"},
            {"ocolsm_orderinvoicelist", "open ocolsm_orderinvoicelist NewWindow"},
            {"ocolsm_addresslist", "open ocolsm_addresslist NewWindow"},
            {"changingorrefunding", "open ocolsm_productchangorrefund NewWindow ServersStatus=0"},
            {"ocolsm_aftersaleslist", "open ocolsm_aftersaleslist NewWindow"},
            {"dologin", "open ocolsm_center NewWindow force_login=true"},
            {"mywallet", "message 此功能暂未开放"}};
        for (String[] c : clicks) {
            assertTrue(r.exec("click " + c[0]).contains(c[1]), c[0]);
            // Reopening the centre before the next click makes the next control name resolve on
            // the centre page again.
            r.exec("open ocolsm_center");
        }
        // This menu item logs out and switches the page to the not-logged-in panel.
        List<String> out = r.exec("click item_qhzh");
        assertTrue(out.containsAll(List.of("logout", "hide notlogin false")), out.toString());
    }

    @Test
    void myOrdersByTabSearchAndPageWithButtonsByStatus() {
        // status=3 selects the to-send tab, which holds two orders; the second order's pay button
        // footer is hidden, and its row is the last output line, so row lines follow the count and
        // footer lines.
        List<String> out = as("8000001", "open ocolsm_myorder status=3");
        assertTrue(out.containsAll(List.of("rows goodslist = 2", "hidefooter 20240308000102 gotopay true")), out.toString());
        assertTrue(out.get(out.size() - 1).startsWith("row goodslist[1] orderno=20240308000102 id=8000102 itemid=1300002"), out.toString());
        // With orderstatus=1 both rows are listed, one line with quantity 2 at 12.50 and 28.00
        // still due; no hidefooter line names the first order's cancel button, so that button
        // stays.
        out = r.exec("search orderstatus=1");
        assertTrue(out.contains("rows goodslist = 2") && out.toString().contains("qty=2 actunitprice=¥12.50 ordersinvoiceid=0 needpayamount=¥28.00"), out.toString());
        assertFalse(out.toString().contains("20240308000101 gotocancel"), out.toString());
        // Six digits of an order number are enough to narrow the list to one row.
        assertTrue(r.exec("search searchinput=000103 orderstatus=1").contains("rows goodslist = 1"));
        out = r.exec("search searchinput=20240308000103 orderstatus=1");
        // A full order number switches the active tab to 0. That order carries invoice 8000301, so
        // its add-invoice button is hidden.
        assertTrue(out.containsAll(List.of("active orderstatus = 0", "rows goodslist = 1", "hidefooter 20240308000103 addInvoice true")), out.toString());
        assertTrue(out.toString().contains("ordersinvoiceid=8000301"), out.toString());
        // A second page of a one-row result is empty and shows the empty placeholder.
        assertTrue(r.exec("page 2").containsAll(List.of("hide isempty false", "rows goodslist = 0")));
        r.exec("search orderstatus=7");
        // In the status 7 tab, row 0 is order 8000104, and its thumbnail opens that order's
        // detail.
        assertTrue(r.exec("click thumbnail1 row=0").contains("open ocolsm_orderdetail NewWindow id=8000104"));
    }

    @Test
    void myOrdersCancelsOnlyAnUnpaidOrder() {
        as("8000001", "open ocolsm_myorder status=1");
        // In the status-1 list, row 1 is order 8000101 in status 1, which is cancelled at once and
        // stored as 8. Row 0 is order 8000105 in status 2, which gets a different message and
        // keeps status 2.
        assertTrue(r.exec("click gotocancel row=1").contains("message 订单已取消"));
        assertEquals("8", status(8000101));
        assertTrue(r.exec("click gotocancel row=0").contains("message 该状态订单取消功能尚未完成"));
        assertEquals("2", status(8000105));
    }

    @Test
    void orderDetailShowsTheOrderItsMoneyAndInvoiceLink() {
        List<String> out = as("8000001", "open ocolsm_orderdetail id=8000102");
        // The amounts carry their sign prefixes: 99.00 for items plus 10.00 shipping, minus 9.00
        // discount and 10.00 in points, gives 90.00 payable. All of it is paid, so the pay button
        // is hidden.
        assertTrue(out.containsAll(List.of("value orderstatus = 待发货", "value fulladdress = 浙江省杭州市西湖区文三路8号",
                "value paytypename = 在线支付", "value shippingname = 快递配送", "value itemtotalamount = ¥99.00",
                "value shipamount = +¥10.00", "value discountamount = -¥9.00", "value scoreamount = -¥10.00",
                "hide couponamount true", "value apamount = ¥90.00", "value paidamount = ¥90.00", "hide gotopay true",
                "value invoicestatusinfo = 补开发票")), out.toString());
        // The item row is the last line; here pspuid is 0, while order 8000101's line later shows
        // pspuid 8000501.
        assertTrue(out.get(out.size() - 1).startsWith("row goodslist[0] pspuid=0 itemid=1300002 itemname=陶瓷茶具套装"), out.toString());
        // Without an invoice, the invoice link opens the add form for the order; order 8000103 has
        // invoice 8000301, so the same click opens that invoice for editing.
        assertTrue(r.exec("click invoicestatusinfo").contains("open ocolsm_orderinvoiceadd NewWindow orderid=8000102"));
        out = r.exec("open ocolsm_orderdetail id=8000103");
        assertTrue(out.contains("value invoicestatusinfo = 查看发票"), out.toString());
        assertTrue(r.exec("click invoicestatusinfo").contains("open ocolsm_orderinvoiceedit NewWindow id=8000301"));
        assertTrue(r.exec("open ocolsm_orderdetail id=8000103").toString().contains("hide gobuy true"));
        out = r.exec("open ocolsm_orderdetail id=8000101");
        assertTrue(out.containsAll(List.of("value orderstatus = 待付款", "hide paycountdown false", "value couponamount = -¥5.00")), out.toString());
        assertTrue(out.toString().contains("row goodslist[0] pspuid=8000501 itemid=1300001"), out.toString());
        // The first output line is the echo of the command. The countdown's timeout then hides
        // both the pay countdown panel and the countdown control.
        assertEquals(List.of("> timeout countdown", "hide paycountdown true", "hide countdown true"), r.exec("timeout countdown"));
        // Member 2001 cannot see member 8000001's order and gets the not-found message with the
        // empty placeholder.
        out = as("2001", "open ocolsm_orderdetail id=8000101");
        assertTrue(out.containsAll(List.of("message 订单不存在", "hide isempty false")), out.toString());
    }

    @Test
    void detailCancelsAnUnpaidOrderAndRefundsAPaidOne() {
        as("8000001", "open ocolsm_orderdetail id=8000101");
        // Unpaid order 8000101 is cancelled directly and stored as status 8.
        assertTrue(r.exec("click gotocancel").contains("message 订单已取消"));
        assertEquals("8", status(8000101));
        r.exec("open ocolsm_orderdetail id=8000102");
        // Paid order 8000102 is not cancelled at once; instead an after-sales bill and a refund
        // bill are written, and the reply says it waits for the refund.
        assertTrue(r.exec("click gotocancel").contains("message 等待退款后取消订单"));
        QFilter ofOrder = new QFilter("orderid", "=", 8000102L);
        // The bill is expected in status C with return reason 6 and a 17-digit bill number.
        DynamicObject bill = QueryServiceHelper.queryOne("ocolmm_aftersales", "id,billno,billstatus,billtype,returnreason", ofOrder.toArray());
        assertEquals("C", bill.getString("billstatus"));
        assertEquals("6", bill.getString("returnreason"));
        assertTrue(bill.getString("billno").matches("\\d{17}"), bill.getString("billno"));
        // This query yields one row per after-sales entry, so counting the source entry ids
        // 8000121 and 8000122 proves both order lines were copied.
        assertEquals(2, QueryServiceHelper.query("ocolmm_aftersales", "ocolmm_asentry.srcbillentryid e", ofOrder.toArray()).stream()
                .filter(e -> e.getLong("e") == 8000121L || e.getLong("e") == 8000122L).count());
        DynamicObject refund = QueryServiceHelper.queryOne("ocolmm_refundbill", "refundamount,memberid,aftersalesid",
                new QFilter("orderid", "=", 8000102L).toArray());
        // compareTo ignores scale, so a stored 100.00 passes as well as 100; the refund points
        // back to the bill and the member.
        assertEquals(0, new BigDecimal("100").compareTo(refund.getBigDecimal("refundamount")));
        assertEquals(bill.getLong("id"), refund.getLong("aftersalesid"));
        assertEquals(8000001L, refund.getLong("memberid"));
        // While that cancel is pending, a second click is refused as a repeated submit.
        assertTrue(r.exec("click gotocancel").contains("message 订单正在取消中，不要重复提交"));
    }

    @Test
    void detailCancelOfAShippedOrderWaitsForAuditWithoutRefund() {
        as("8000001", "open ocolsm_orderdetail id=8000106");
        // Order 8000106 in status 4 gets an after-sales bill in status B, no refund bill, and its
        // own status stays 4.
        assertTrue(r.exec("click gotocancel").contains("message 等待审核后取消订单"));
        QFilter[] ofOrder = new QFilter("orderid", "=", 8000106L).toArray();
        assertEquals("B", QueryServiceHelper.queryOne("ocolmm_aftersales", "billstatus", ofOrder).getString("billstatus"));
        assertFalse(QueryServiceHelper.exists("ocolmm_refundbill", ofOrder));
        assertEquals("4", status(8000106));
    }

    @Test
    void sampleOrderPageShowsFiveFixedRows() throws Exception {
        List<String> out = as("8000001", "open ocolsm_orderdetailplugin");
        // The page lists five rows for this member, the last with index 4 and id 100000005.
        assertEquals(5, out.stream().filter(l -> l.startsWith("row goodslist[")).count());
        assertTrue(out.get(out.size() - 1).startsWith("row goodslist[4] id=100000005 order_no=100000005"), out.toString());
        // Clearing the default flag of every mall row with plain SQL leaves no channel to resolve,
        // so the page shows the missing-channel message and no rows.
        DB.getConnection().createStatement().execute("update t_ocolmm_mallinfo set fisdefault = '0'");
        out = r.exec("open ocolsm_orderdetailplugin");
        assertTrue(out.contains("message 商城未能找到对应渠道，请先设置对应渠道ID") && !out.toString().contains("row goodslist"), out.toString());
    }

    @Test
    void afterSalesDataConvertsValuesAndNumbersBillsApart() {
        // Input values are strings, and getAfterSalesData must convert them: qty and refundamount
        // to BigDecimal, the entry and currency ids to long.
        ExtDynamicObject product = new ExtDynamicObject();
        product.put("qty", "2");
        product.put("srcbillentryid", "8000111");
        ExtDynamicObject refund = new ExtDynamicObject();
        refund.put("refundamount", "12.5");
        refund.put("collectioncurrencyid", "1000001");
        DynamicObject first = newAfterSales();
        // returnreason set as the int 6 reads back as the string "6" after the call.
        first.set("returnreason", 6);
        OrderHelper.getAfterSalesData(first, List.of(product), List.of(refund), List.of());
        assertEquals("6", first.get("returnreason"));
        DynamicObject line = first.getDynamicObjectCollection("ocolmm_asentry").get(0);
        assertEquals(new BigDecimal("2"), line.get("qty"));
        assertEquals(8000111L, line.get("srcbillentryid"));
        DynamicObject refundLine = first.getDynamicObjectCollection("ocolmm_asrefundentry").get(0);
        assertEquals(new BigDecimal("12.5"), refundLine.get("refundamount"));
        assertEquals(1000001L, refundLine.get("collectioncurrencyid"));
        // The first bill is saved before the second is built, and the two bill numbers must
        // differ; the second call also shows that the method returns the object it filled.
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{first});
        DynamicObject second = OrderHelper.getAfterSalesData(newAfterSales(), List.of(), List.of(), List.of());
        assertNotEquals(first.getString("billno"), second.getString("billno"));
    }

    /**
     * A blank after-sales object built from the cached entity metadata, with no rows saved yet.
     */
    private static DynamicObject newAfterSales() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType("ocolmm_aftersales"));
    }
}
