/*
 * Drives the invoice list, request, view, edit and re-issue pages for sample member 9000900
 * through the `Runner`, then checks the stored invoice rows and the `MemberHelper` lookups they
 * rely on. The instance initializer picks store S001 and logs the member in before each test's
 * body runs. `invoiceOf` reads back the invoice of an order for one open type: "1" for a first
 * issue, "2" for a re-issue, as these tests use them. `save` alters a single stored field, for
 * example to void an invoice or age an order, to reach states the seed data lacks.
 */
package kd.occ.ocolsm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocolsm.business.member.MemberHelper;
import ocolsm.runner.Runner;

/**
 * Issue 9's jobs through the runner: listing, requesting, viewing, editing and re-issuing invoices
 * of the sample member 9000900 (09-invoice.sql), then the rules they rest on.
 */
class InvoiceJobsTest {

    private static final String INVOICE = "ocolmm_ordersinvoice";
    /**
     * JUnit builds a new instance for each test method, so each test gets its own runner and
     * login.
     */
    private final Runner runner = new Runner(List.of());

    {
        runner.exec("store S001");
        runner.exec("login 9000900");
    }

    /** Runs the commands; returns all lines printed. */
    private List<String> run(String... commands) {
        List<String> out = new ArrayList<>();
        for (String c : commands) {
            out.addAll(runner.exec(c));
        }
        return out;
    }

    private static DynamicObject invoiceOf(long orderId, String openType) {
        QFilter filter = new QFilter("orderid", "=", orderId);
        filter.and(new QFilter("openinvoicetype", "=", openType));
        // Matching on both the order and the open type keeps the original invoice and its re-issue
        // of the same order apart.
        return QueryServiceHelper.queryOne(INVOICE, "id,billno,orderid,memberid,invoiceamount,invoicestatus,cancelstatus,"
                + "invoicetype,invoicetitle,invoicecontent,fulladdress,modifytime", filter.toArray());
    }

    private static void save(long id, String field, Object value, String entity) {
        // Builds an object holding only the id and one field, and passes it to `update` for that
        // stored row.
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        o.set(field, value);
        SaveServiceHelper.update(o);
    }

    @Test
    void listShowsOneRowPerInvoicedLineFiltersByStatusAndBillNoAndOpensTheInvoice() {
        List<String> out = run("open ocolsm_orderinvoicelist");
        // The member's invoices cover three invoiced goods lines, so the list has three rows.
        assertTrue(out.contains("rows goodslist = 3"), out.toString());
        assertTrue(out.contains("row goodslist[1] billno=FP9000101 orderno=SO9000001 id=9000101 itemid=1300001 itemnumber=ITEM001"
                + " itemname=有机绿茶250g thumbnail=http://localhost:8080/fs/item/1300001.png qty=2 taxprice=¥12.50"), out.toString());
        out = runner.exec("search status=2");
        assertTrue(out.contains("rows goodslist = 1") && out.get(4).startsWith("row goodslist[0] billno=FP9000102"), out.toString());
        // A bill number fragment matches the same two rows as the full number FP9000101, whose
        // invoice spans two goods lines.
        assertTrue(runner.exec("search searchinput=0101").contains("rows goodslist = 2"));
        out = runner.exec("search searchinput=FP9000101");
        assertTrue(out.contains("rows goodslist = 2"), out.toString());
        // Row 1 belongs to invoice 9000101, and the button opens its view by that id.
        assertTrue(runner.exec("click gotoinvoice row=1").contains("open ocolsm_orderinvoiceedit NewWindow id=9000101"));
        runner.exec("back");
        out = runner.exec("page 2");
        // Page 2 has no rows, and the empty-state panel is shown.
        assertTrue(out.contains("rows goodslist = 0") && out.contains("hide isempty false"), out.toString());
    }

    @Test
    void requestSavesAPersonalInvoiceAtTheAmountDueOnceForAnOpenOrder() {
        // A personal invoice without a name is refused. Once a name is set, the request is saved
        // and its view opens.
        List<String> out = run("open ocolsm_orderinvoiceadd orderid=9000003", "click addinvoice");
        assertTrue(out.contains("message 请填写个人名称"), out.toString());
        out = run("change personagename 李四", "click addinvoice");
        DynamicObject saved = invoiceOf(9000003L, "1");
        assertTrue(out.contains("open ocolsm_orderinvoiceedit NewWindow id=" + saved.getLong("id")), out.toString());
        assertTrue(out.contains("hide registereddiv_ true"), out.toString());
        // The invoice takes order 9000003's amount due, 37.5. It is saved not yet issued ("2"),
        // not voided ("A"), as a personal type "1" titled with the entered name.
        assertEquals(0, new BigDecimal("37.5").compareTo(saved.getBigDecimal("invoiceamount")));
        assertEquals(List.of(9000900L, "2", "A", "1", "李四"), List.of(saved.getLong("memberid"), saved.getString("invoicestatus"),
                saved.getString("cancelstatus"), saved.getString("invoicetype"), saved.getString("invoicetitle")));
        runner.exec("back");
        // Back returns to the request page, where a second submit for the same order is refused.
        assertTrue(runner.exec("click addinvoice").contains("message 订单已提交开票数据，不要重复提交"));
        out = run("open ocolsm_orderinvoiceadd orderid=9000004", "change personagename 李四", "click addinvoice");
        // A cancelled order cannot take a request even with every field valid.
        assertTrue(out.contains("message 订单已取消，不能再提交开票数据"), out.toString());
    }

    @Test
    void companyAndVatRequestsCheckEachFieldAndTakeAnOrdinaryReceiverAddress() {
        run("open ocolsm_orderinvoiceadd orderid=9000003", "change invoicehead 2", "change companyname 杭州茶香贸易有限公司",
                "change taxpayercode 91330106ma2h");
        // A lowercase taxpayer code is refused, because only uppercase letters and digits, 15 to
        // 20 long, pass.
        assertTrue(runner.exec("click addinvoice").contains("message 纳税人识别号只能输入大写英文、数字，长度在15-20之间"));
        run("change taxpayercode 91330106MA2H000001", "change bankaccount 12-34");
        // A bank account with a hyphen is refused, because only digits pass.
        assertTrue(runner.exec("click addinvoice").contains("message 银行账号只能输入数字 ,长度在10-20之间"));
        run("change invoicetype 2", "change vatcompanyname 杭州茶香贸易有限公司", "change vattaxpayercode 91330106MA2H000001",
                "change invoicereceivername 李四", "change invoicereceivermobile 13900009000", "change invoicedistrictid 330100");
        // A city-level district is incomplete. The district code 330106 and an address holding
        // brackets and a comma then pass.
        assertTrue(runner.exec("click addinvoice").contains("message 请选择完整的收票人省、市、县"));
        run("change invoicedistrictid 330106", "change invoicereceiveraddress 文二路8号东方大厦(3楼),东门");
        assertTrue(runner.exec("click addinvoice").stream().anyMatch(l -> l.startsWith("open ocolsm_orderinvoiceedit")));
        DynamicObject saved = invoiceOf(9000003L, "1");
        assertEquals("2", saved.getString("invoicetype"));
        // The saved full address is the district's province, city and district names followed by
        // the street address.
        assertEquals("浙江省杭州市西湖区文二路8号东方大厦(3楼),东门", saved.getString("fulladdress"));
    }

    @Test
    void viewShowsTheInvoiceWithItsOrderAndOffersEditOrChangeByStatus() {
        List<String> out = run("open ocolsm_orderinvoiceedit id=9000101");
        assertTrue(out.containsAll(List.of("value invoicetype_ = 增值税普通发票", "value invoicetitle_ = 李四",
                "value invoicecontent_ = 商品明细", "value invoiceamount_ = ¥134.00", "value invoicestatus_ = 已开票",
                "value openinvoicetype_ = 新开", "value orderbillno = SO9000001", "value orderstatus = 已完成",
                "hide editinvoice true", "hide addchangeinvoice false", "hide registereddiv_ true")), out.toString());
        // The order's create time is shown to the second.
        assertTrue(out.stream().anyMatch(l -> l.matches("value ordercreatetime = \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")));
        out = runner.exec("open ocolsm_orderinvoiceedit id=9000102");
        // An invoice not yet issued can be edited but not re-issued. The VAT type also shows the
        // receiver panel.
        assertTrue(out.containsAll(List.of("value invoicetype_ = 增值税专用发票", "value invoicestatus_ = 未开票",
                "hide editinvoice false", "hide addchangeinvoice true", "hide receivediv_ false")), out.toString());
    }

    @Test
    void editPrefillsThePopupChecksItAndChangesOnlyThoseFields() {
        List<String> out = run("open ocolsm_orderinvoiceedit id=9000102", "loadpop invoicediv");
        // The edit popup is filled from the stored invoice, with its content code 3.
        assertTrue(out.containsAll(List.of("value invoicetype = 2", "value vatcompanyname = 杭州茶香贸易有限公司",
                "value invoicedistrictid = 330106", "value invoicereceiveraddress = 文二路8号3楼", "value invoicecontent = 3")), out.toString());
        run("change invoicereceivermobile 1390000");
        assertTrue(runner.exec("confirm invoicediv").contains("message 收票人手机只能输入11位的手机号"));
        out = run("change invoicereceivermobile 13900009000", "change invoicereceiveraddress 文二路8号东方大厦(5楼)", "confirm invoicediv");
        assertTrue(out.contains("value invoicereceiveraddress_ = 文二路8号东方大厦(5楼)"), out.toString());
        DynamicObject saved = invoiceOf(9000002L, "1");
        // The edit updates the same row in place: same id, bill number and member, still not yet
        // issued, with content shown as the name of code 3.
        assertEquals(List.of(9000102L, "FP9000102", 9000900L, "2", "商品分类"), List.of(saved.getLong("id"), saved.getString("billno"),
                saved.getLong("memberid"), saved.getString("invoicestatus"), saved.getString("invoicecontent")));
        // The amount stays at 99 and the modify time is set.
        assertEquals(0, new BigDecimal("99").compareTo(saved.getBigDecimal("invoiceamount")));
        assertTrue(saved.getDate("modifytime") != null);
        out = run("open ocolsm_orderinvoiceedit id=9000101", "loadpop invoicediv", "confirm invoicediv");
        // An issued invoice is refused when its popup is confirmed.
        assertTrue(out.contains("message 订单已开票不可以再编辑"), out.toString());
    }

    @Test
    void reissueSavesOneChangeRequestForAnIssuedInvoice() {
        // Re-issuing an issued invoice saves a separate row with open type "2" for the same order,
        // then opens its view.
        List<String> out = run("open ocolsm_orderinvoiceedit id=9000101", "loadpop invoicediv", "click addchangeinvoice",
                "confirm invoicediv");
        DynamicObject change = invoiceOf(9000001L, "2");
        assertTrue(out.contains("open ocolsm_orderinvoiceedit NewWindow id=" + change.getLong("id")), out.toString());
        assertEquals(List.of("2", "A", "李四"), List.of(change.getString("invoicestatus"), change.getString("cancelstatus"),
                change.getString("invoicetitle")));
        // The re-issue is not yet issued and not voided. It keeps the original's title and amount
        // of 134.
        assertEquals(0, new BigDecimal("134").compareTo(change.getBigDecimal("invoiceamount")));
        out = run("open ocolsm_orderinvoiceedit id=9000101", "loadpop invoicediv", "click addchangeinvoice", "confirm invoicediv");
        assertTrue(out.contains("value openinvoicestatus = 换开中"), out.toString());
        // A second attempt shows the invoice as being re-issued and refuses a duplicate request.
        assertTrue(out.contains("message 已提交了换开发票的请求，不要重复提交"), out.toString());
    }

    @Test
    void onlyTheMembersInvoicesCountAndVoidedOnesDoNotBlockANewRequest() {
        // Only invoices of the given member count: two of the three orders have one, another
        // member gets none, and an empty order list gives an empty result.
        assertEquals(2, MemberHelper.getOrderInvoices(List.of(9000001L, 9000002L, 9000003L), 9000900L).size());
        assertTrue(MemberHelper.getOrderInvoices(List.of(9000001L), 2001L).isEmpty());
        assertTrue(MemberHelper.getOrderInvoices(List.of(), 9000900L).isEmpty());
        assertNull(MemberHelper.getOrderInvoice(9000101L, 2001L));
        // Viewing another member's invoice shows the empty state. The last command logs the sample
        // member back in for the rest of the test.
        assertTrue(run("login 2001", "open ocolsm_orderinvoiceedit id=9000101", "login 9000900").contains("hide isempty false"));
        // Marking invoice 9000102 voided ("B") lets a new request for its order go through, and
        // the old invoice then shows as voided.
        save(9000102L, "cancelstatus", "B", INVOICE);
        List<String> out = run("open ocolsm_orderinvoiceadd orderid=9000002", "change personagename 李四", "click addinvoice");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("open ocolsm_orderinvoiceedit")), out.toString());
        assertTrue(run("open ocolsm_orderinvoiceedit id=9000102").contains("value cancelstatus_ = 已作废"));
    }

    @Test
    void changeIsOfferedOnlyForAnOriginalInvoiceOfAnOrderUnderAYearOld() {
        // `366L` keeps the product in long: 366 x 24 x 3600 x 1000 = 31,622,400,000 ms is more
        // than an int can hold. An order older than a year no longer offers re-issue.
        save(9000001L, "createtime", new Date(System.currentTimeMillis() - 366L * 24 * 3600 * 1000), "ocolmm_orders");
        List<String> out = run("open ocolsm_orderinvoiceedit id=9000101");
        assertFalse(out.contains("hide addchangeinvoice false"), out.toString());
        // An invoice whose own open type is "2" shows as already re-issued, with its open type
        // shown as re-issue.
        save(9000101L, "openinvoicetype", "2", INVOICE);
        out = run("open ocolsm_orderinvoiceedit id=9000101");
        assertTrue(out.contains("value openinvoicestatus = 已换开") && out.contains("value openinvoicetype_ = 换开"), out.toString());
    }
}
