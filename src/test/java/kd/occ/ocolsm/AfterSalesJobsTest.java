/*
 * Drives the member's after-sales pages through a Runner that takes text commands and answers
 * output lines. The tests check those lines and the stored ocolmm_aftersales bills. Each page
 * scenario starts with member(), which picks store S001 and logs a member in before any page is
 * opened. Seeded orders, lines and bills are referred to by their ids. The last two tests call
 * OrderHelper directly, to cover refusals the pages don't reach and to pin down how the record
 * list pages and searches.
 */
package kd.occ.ocolsm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocolsm.business.member.OrderHelper;
import ocolsm.runner.Runner;

/** After-sales: open lines, records, apply, detail, cancel, ship back (sample 10-aftersales.sql, member 10000001). */
class AfterSalesJobsTest {

    /**
     * This page lists the order lines open for after-sales in goodslist. After an aftersalesstatus
     * search it lists the member's records in aftersaleslist.
     */
    private static final String OPEN = "ocolsm_productchangorrefund";

    /**
     * Picks the store, then logs the member in, before any page is opened. Each call builds a new
     * Runner, so one test can switch members, as applyChecksAndAddressPick does.
     */
    private static Runner member(long memberId) {
        Runner r = new Runner(List.of());
        r.exec("store S001");
        r.exec("login " + memberId);
        return r;
    }

    /**
     * Matches a substring over all output lines, so a row check can name just a prefix such as the
     * row index and order number.
     */
    private static boolean has(List<String> out, String text) {
        return out.stream().anyMatch(l -> l.contains(text));
    }

    /**
     * Reads the stored status, cancel flag and return-shipment fields of one bill. This is how the
     * assertions see what a click saved.
     */
    private static DynamicObject bill(long id) {
        return QueryServiceHelper.queryOne("ocolmm_aftersales", "billstatus,cancelstatus,retlogisticscompany,retlogisticsno",
                new QFilter("id", "=", id).toArray());
    }

    @Test
    void openLinesOfReceivedOrders() {
        Runner r = member(10000001);
        List<String> out = r.exec("open " + OPEN);
        // goodslist is shown with three lines, newest order first: order 10000202's single line,
        // then order 10000201's lines with 3 and 2 units.
        assertTrue(out.contains("hide goodslist false"), out.toString());
        // The trailing space after the order number keeps 10000202 from matching a longer number.
        assertTrue(has(out, "row goodslist[0] orderno=10000202 ") && has(out, "itemqty=1 opid=10000221 "));
        assertTrue(has(out, "row goodslist[1] orderno=10000201 ") && has(out, "itemqty=3 opid=10000211 "));
        assertTrue(has(out, "row goodslist[2] orderno=10000201 ") && has(out, "itemqty=2 opid=10000212 "));
        assertFalse(has(out, "row goodslist[3]"));
        // With only three lines, page 2 has no rows.
        assertTrue(r.exec("page 2").contains("rows goodslist = 0"));
        // The search text matches part of the order number, so "0202" keeps 10000202 and drops
        // 10000201.
        out = r.exec("search searchinput=0202");
        assertTrue(has(out, "row goodslist[0] orderno=10000202 ") && !has(out, "row goodslist[1]"), out.toString());

        // Another member sees only its own order 10000204, so the list is filtered by the
        // logged-in member.
        out = member(10000002).exec("open " + OPEN);
        assertTrue(has(out, "row goodslist[0] orderno=10000204 ") && has(out, "opid=10000242 ") && !has(out, "row goodslist[1]"), out.toString());
    }

    @Test
    void recordsWithTheirButtons() {
        Runner r = member(10000001);
        r.exec("open " + OPEN);
        // Status 1 lists 10000303, 10000302 and 10000301, newest id first. 10000304 (already
        // cancelled) and 10000305 (unknown to this member, as the last tests show) are left out.
        List<String> out = r.exec("search aftersalesstatus=1");
        assertTrue(has(out, "row aftersaleslist[0] aftersalesid=10000303 aftersalesno=10000303 aftersalesorderno=10000202"), out.toString());
        assertTrue(has(out, "row aftersaleslist[1] aftersalesid=10000302 ") && has(out, "aftersalesitemqty=2 aftersalesopid=10000211 aftersalesordertype=3"));
        assertTrue(has(out, "row aftersaleslist[2] aftersalesid=10000301 ") && !has(out, "10000304") && !has(out, "10000305"));
        // Footer buttons follow each record's state. 10000301 can still be cancelled but not
        // shipped back. 10000302, at status 2 in its detail, is the reverse.
        assertTrue(out.contains("hidefooter 10000301 cancelbtn false") && out.contains("hidefooter 10000301 itemreturnbtn true"));
        assertTrue(out.contains("hidefooter 10000302 cancelbtn true") && out.contains("hidefooter 10000302 itemreturnbtn false"));
        // aftersalesstatus=2 narrows the records to one.
        assertTrue(r.exec("search aftersalesstatus=2").contains("rows aftersaleslist = 1"));

        // The standalone record list shows the same three records in goodslist, with the ship-back
        // button shown on 10000302.
        out = r.exec("open ocolsm_aftersaleslist ServersStatus=1");
        assertTrue(out.contains("rows goodslist = 3") && out.contains("hidefooter 10000302 itemreturnbtn false"), out.toString());
        assertTrue(r.exec("page 2").contains("rows goodslist = 0"));
        assertTrue(r.exec("search searchinput=0301").contains("rows goodslist = 1"));
    }

    @Test
    void applyForOneLineSavesTheBill() {
        Runner r = member(10000001);
        r.exec("open " + OPEN);
        List<String> out = r.exec("click itemapplyfor row=2");
        assertTrue(out.contains("open ocolsm_applyforaftersales NewWindow orderno=10000201 opid=10000212") && has(out, "opid=10000212 qty=2"));
        // The steps lower the quantity to 1 of the 2, pick reason 4 in the reason dialog and
        // confirm it, then add a comment before submitting.
        r.exec("change qty 1 row=0");
        r.exec("change returnreasongroup 4");
        r.exec("confirm returnreasondiv");
        r.exec("change returncomment 破损");
        out = r.exec("click confirm");
        assertTrue(out.contains("message 申请成功") && out.contains("open " + OPEN + " NewWindow ServersStatus=0"), out.toString());
        assertTrue(has(out, "itemqty=1 opid=10000212 "));

        // Finds the new bill by its source line, skipping 10000304, a bill that also points at
        // this line.
        DynamicObject saved = QueryServiceHelper.queryOne("ocolmm_aftersales", "id,billno,billstatus,billtype,returnreason,comment,"
                + "customerreceiveraddress,ocolmm_asentry.qty qty,ocolmm_asentry.amountandtax amountandtax,ocolmm_asentry.amount amount,"
                + "ocolmm_asentry.taxamount tax", new QFilter("ocolmm_asentry.srcbillentryid", "=", 10000212L).and(new QFilter("id", "!=", 10000304L)).toArray());
        // The bill number is 17 digits, the status B and the type 3. The reason is the picked 4,
        // and the address is filled in although none was picked on the form.
        assertTrue(saved.getString("billno").matches("\\d{17}"), saved.toString());
        assertEquals("B", saved.getString("billstatus"));
        assertEquals(3, saved.getInt("billtype"));
        assertEquals("4", saved.getString("returnreason"));
        assertEquals("浙江省杭州市余杭区文一西路200号", saved.getString("customerreceiveraddress"));
        assertEquals(0, BigDecimal.ONE.compareTo(saved.getBigDecimal("qty")));
        assertEquals(0, new BigDecimal("99").compareTo(saved.getBigDecimal("amountandtax")));
        // One of the two units gives 99 with tax. The tax is half of the line's 22.7788, which is
        // 11.3894, and the amount is 99 − 11.3894 = 87.6106.
        assertEquals(0, new BigDecimal("87.6106").compareTo(saved.getBigDecimal("amount")), saved.toString());
        assertEquals(0, new BigDecimal("11.3894").compareTo(saved.getBigDecimal("tax")), "1 of the line's 2: half its tax");
        // The refund entry repays the full 99, and a log entry records the submission under the
        // member's name.
        DynamicObject refund = QueryServiceHelper.queryOne("ocolmm_aftersales", "ocolmm_asrefundentry.realrefundamount refund,"
                + "ocolmm_aslogentry.opdesc opdesc,ocolmm_aslogentry.operator operator", new QFilter("id", "=", saved.getLong("id")).toArray());
        assertEquals(0, new BigDecimal("99").compareTo(refund.getBigDecimal("refund")));
        assertEquals("提交申请", refund.getString("opdesc"));
        assertEquals("李四", refund.getString("operator"));
    }

    @Test
    void applyChecksAndAddressPick() {
        Runner r = member(10000001);
        // opid=0 loads the order's lines: 10000211 with 3 units and 10000212 with 2, but not
        // 10000213.
        List<String> out = r.exec("open ocolsm_applyforaftersales orderno=10000201 opid=0");
        assertTrue(has(out, "opid=10000211 qty=3") && has(out, "opid=10000212 qty=2") && !has(out, "10000213"), out.toString());
        // Quantity changes are clamped to between 1 and the line's open quantity, so 0 becomes 1
        // and 9 becomes 3.
        assertTrue(has(r.exec("change qty 2 row=0"), "qty=2"));
        assertTrue(has(r.exec("change qty 0 row=0"), "qty=1"));
        assertTrue(has(r.exec("change qty 9 row=0"), "qty=3"));
        // Lines can be dropped while more than one remains; removing the last one is refused.
        assertTrue(r.exec("click delitem row=1").contains("rows goodslist = 1"));
        assertTrue(r.exec("click delitem row=0").contains("message 售后申请至少需要一个商品"));
        // Choosing an address hands the whole form state to the address list as scene 2, including
        // qtys as opid:qty pairs. Here aftertype 1 and reason 6 are the form's starting values.
        out = r.exec("click selectaddress");
        assertTrue(out.contains("open ocolsm_addresslist NewWindow scene=2 addressid=10000101 orderno=10000201 opid=0 aftertype=1 "
                + "returnreason=6 returncomment= qtys=10000211:3"), out.toString());
        out = r.exec("click rowclick row=0");
        assertTrue(has(out, "opid=10000211 qty=3") && !has(out, "opid=10000212"), out.toString());

        out = r.exec("open ocolsm_applyforaftersales orderno=10000201 opid=10000211 aftertype=2 returnreason=3 qtys=10000211:9 addressid=1400001 "
                + "linkman=张三 linkphone=13812345678 address=文三路100号 streetdetail=浙江省杭州市西湖区文三路100号 "
                + "streetdetailids=330000_330100_330106 countryid=1");
        // The type shows as exchange, and districtid is the last part of streetdetailids
        // (330000_330100_330106 gives 330106).
        assertTrue(out.contains("value showaftertypediv = 换货") && out.contains("value districtid = 330106"), out.toString());
        // The 9 taken from qtys is not clamped on opening, so it reaches confirm, which refuses it
        // as more than was bought. Setting 3 lets the bill save.
        assertTrue(r.exec("click confirm").contains("message 有机绿茶250g的售后数量不能超出购买数量"));
        r.exec("change qty 3 row=0");
        assertTrue(r.exec("click confirm").contains("message 申请成功"));
        DynamicObject rest = QueryServiceHelper.queryOne("ocolmm_aftersales", "ocolmm_asentry.amountandtax amountandtax,"
                + "ocolmm_asentry.taxamount tax,ocolmm_asentry.amount amount",
                new QFilter("ocolmm_asentry.srcbillentryid", "=", 10000211L).and(new QFilter("billstatus", "=", "B")).toArray());
        // the 3 of 5 left of the line: 3/5 of its 62.50 and of its tax 7.1905
        assertEquals(0, new BigDecimal("37.5").compareTo(rest.getBigDecimal("amountandtax")), rest.toString());
        assertEquals(0, new BigDecimal("4.3143").compareTo(rest.getBigDecimal("tax")), rest.toString());
        // The amount is what remains after tax: 37.5 − 4.3143 = 33.1857.
        assertEquals(0, new BigDecimal("33.1857").compareTo(rest.getBigDecimal("amount")), rest.toString());

        // For member 10000002, confirm stops and asks for a receiving address.
        r = member(10000002);
        r.exec("open ocolsm_applyforaftersales orderno=10000204 opid=0");
        assertTrue(r.exec("click confirm").contains("message 请选择收货地址"));
    }

    @Test
    void detailWithButtonsByStatus() {
        Runner r = member(10000001);
        // Record 10000302 is at status 2, so it shows the ship-back button and hides cancel.
        List<String> out = r.exec("open ocolsm_aftersalesdetail aftersalesid=10000302 ServersStatus=1");
        for (String fact : List.of("value aftersalesstatus = 2", "value billno = 10000302", "value billtypename = 退货", "value returnreasonname = 质量问题", "hide itemreturnbtn false",
                "value customerreceiveraddress = 浙江省杭州市余杭区文一西路200号", "hide gotocancel true")) {
            assertTrue(out.contains(fact), fact + " in " + out);
        }
        // The item name is joined to its spec with two spaces, and the quantity is shown with a ×
        // prefix.
        assertTrue(has(out, "row goodslist[0] itemname=有机绿茶250g  250g ") && has(out, "price=12.5 qty=×2"));
        // Ship-back opens the return page with the bill number, and with the record list as the
        // page to go back to.
        assertTrue(r.exec("click itemreturnbtn").contains("open ocolsm_productreturn NewWindow aftersalesno=10000302 previouspage=ocolsm_aftersaleslist"));

        out = r.exec("open ocolsm_aftersalesdetail aftersalesid=10000301 ServersStatus=1");
        // At status 1 the buttons swap: cancel is shown and ship-back is not.
        assertTrue(out.contains("value aftersalesstatus = 1") && out.contains("hide gotocancel false") && !out.contains("hide itemreturnbtn false"));
        out = r.exec("open ocolsm_aftersalesdetail aftersalesid=10000305 ServersStatus=1");
        // A record this member can't see (10000305) sends the page straight back to the record
        // list.
        assertTrue(out.contains("open ocolsm_aftersaleslist NewWindow ServersStatus=1"), out.toString());
    }

    @Test
    void cancelFromRecordsAndFromDetail() {
        Runner r = member(10000001);
        r.exec("open " + OPEN);
        r.exec("search aftersalesstatus=1");
        // Row 2 is 10000301. Cancelling it drops it from the list and stores cancelstatus B.
        List<String> out = r.exec("click cancelbtn row=2");
        assertTrue(out.contains("message 售后单已取消") && out.contains("rows aftersaleslist = 2"), out.toString());
        assertEquals("B", bill(10000301).getString("cancelstatus"));
        // Row 1 is now 10000302, which has been accepted, so cancelling it is refused.
        assertTrue(r.exec("click cancelbtn row=1").contains("message 售后单已受理，不能取消"));
        out = r.exec("search aftersalesstatus=0");
        assertTrue(has(out, "itemqty=2 opid=10000221 "), out.toString());

        r = member(10000001);
        r.exec("open ocolsm_aftersaleslist ServersStatus=1");
        // Row 0 of the record list is the newest record, 10000303, whose detail refuses
        // cancelling.
        out = r.exec("click viewdetails row=0");
        assertTrue(out.contains("open ocolsm_aftersalesdetail NewWindow aftersalesid=10000303 ServersStatus=1"), out.toString());
        assertTrue(r.exec("click gotocancel").contains("message 售后单已受理，不能取消"));
        r.exec("open ocolsm_aftersalesdetail aftersalesid=10000301 ServersStatus=1");
        // Cancelling from the detail returns to the record list, now with two records and no
        // 10000301.
        out = r.exec("click gotocancel");
        assertTrue(out.contains("rows goodslist = 2") && !has(out, "aftersalesid=10000301"), out.toString());
    }

    @Test
    void shipBackStoresTheShipment() {
        Runner r = member(10000001);
        List<String> out = r.exec("open ocolsm_productreturn aftersalesno=10000302 previouspage=ocolsm_aftersaleslist");
        // The carrier choices start with a fixed "other" option of id 0, followed by the stored
        // companies. A disabled company is left out.
        assertTrue(out.contains("control logisticscompanyidgroup add Radio id=0 name=其它 value=0"), out.toString());
        assertTrue(out.contains("control logisticscompanyidgroup add Radio id=10000401 name=顺丰速运 value=10000401"));
        assertTrue(has(out, "name=中通快递") && !has(out, "停用快递") && out.contains("hide logisticscompanyidpanel false"));
        // With "other" chosen and no remark, confirm asks for the company name in the remark.
        assertTrue(r.exec("click confirm").contains("message 物流公司选择了其他时，请在备注中填写物流公司名称"));
        r.exec("change logisticscompanyidgroup 10000401");
        // Confirming the dialog copies the chosen company's name into the display field.
        assertTrue(r.exec("confirm logisticscompanyiddiv").contains("value showretlogisticscompanyiddiv = 顺丰速运"));
        r.exec("change retlogisticsno SF100200");
        out = r.exec("click confirm");
        // Saving returns to the record list, moves the bill to status D and stores the carrier id
        // and tracking number.
        assertTrue(out.contains("open ocolsm_aftersaleslist NewWindow ServersStatus=1") && out.contains("rows goodslist = 3"), out.toString());
        DynamicObject b = bill(10000302);
        assertEquals("D", b.getString("billstatus"));
        assertEquals(10000401L, b.getLong("retlogisticscompany"));
        assertEquals("SF100200", b.getString("retlogisticsno"));
    }

    @Test
    void onlyTheMembersAppliedBillsCancelAndOnlyWaitingOnesShipBack() {
        // The Runner is only constructed and not kept; the helper calls below open no page.
        new Runner(List.of());
        // cancelAfterSales answers message text. A bill unknown to this member, an already
        // cancelled bill and an accepted bill each get their own refusal.
        assertEquals("售后单不存在", OrderHelper.cancelAfterSales(10000001, 10000305));
        assertEquals("售后单已取消，不能重复取消", OrderHelper.cancelAfterSales(10000001, 10000304));
        assertEquals("售后单已受理，不能取消", OrderHelper.cancelAfterSales(10000001, 10000303));

        // itemReturn treats another member's bill as missing, and refuses a bill that is not
        // waiting for return.
        assertEquals("售后单不存在", OrderHelper.itemReturn(10000002, 10000302, 2, 0, "", "自送"));
        assertEquals("售后单不是待退货状态，不能寄回商品", OrderHelper.itemReturn(10000001, 10000301, 2, 0, "", "自送"));
    }

    @Test
    void recordsPageBillsAndSearchTheirNumber() {
        new Runner(List.of());
        // The last two strings behave as page number and page size: page 2 of size 1 holds the
        // second record, 10000302. A search term still applies, and page 2 of size 10 is empty.
        assertEquals(List.of(10000302L), OrderHelper.getAfterSales(10000001, "", "1", "2", "1").stream().map(d -> d.getLong("aftersalesid")).toList());
        assertEquals(List.of(10000301L), OrderHelper.getAfterSales(10000001, "0301", "1", "1", "10").stream().map(d -> d.getLong("aftersalesid")).toList());
        assertTrue(OrderHelper.getAfterSales(10000001, "", "1", "2", "10").isEmpty());
    }
}
