/*
 * Drives the mobile checkout page for one sample member through the text `Runner`, then reads the
 * saved orders, points and cart rows back with `QueryServiceHelper` to check what was written.
 * Each runner command returns the lines it printed: an echo `> command`, then lines such as
 * `value`, `row`, `hide`, `message` and `open`. The tests assert on those lines. `start()` gives
 * every test a new runner with store S001 chosen and member 6000091 logged in. `run`, `message`,
 * `rows`, `eq` and `orderId` turn the printed lines and queried rows into values to compare. The
 * freight test calls `CartHelper` directly, with JSON rows built by `row()`.
 */
package kd.occ.ocolsm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocolsm.business.cart.CartHelper;
import ocolsm.runner.Runner;

/** Checkout jobs of member 6000091 (06-checkout.sql): cart 1300001 x2 checked, 1300002 x1 not. */
class CheckoutJobsTest {
    /**
     * Begins with a space so it can be appended to an `open` command as extra key=value arguments.
     * It gives the buy-now checkout a second address, and `placeOrders` later expects county
     * 330110 from it.
     */
    private static final String SECOND_ADDRESS = " addressid=6000062 linkman=王五 linkphone=13700006092 address=文一西路969号"
            + " streetdetail=浙江省杭州市余杭区文一西路969号 streetdetailids=330000_330100_330110 countryid=1";
    /**
     * Rebuilt before every test by `start()`, so page state such as chosen points or invoice never
     * carries over between tests.
     */
    private Runner r;

    @BeforeEach
    void start() {
        r = new Runner(List.of());
        r.exec("store S001");
        r.exec("login 6000091");
    }

    /**
     * Runs the commands in order on the shared runner, so each command sees the page state the
     * earlier ones left, and returns all their lines joined.
     */
    private List<String> run(String... commands) {
        List<String> out = new ArrayList<>();
        for (String c : commands) {
            out.addAll(r.exec(c));
        }
        return out;
    }

    /** The message the last command showed, or null. */
    private String message(String... commands) {
        List<String> out = run(commands);
        // Takes the lines from the last echo of the last command onward, so messages shown by
        // earlier commands are ignored. It strips the 8-character `message ` prefix from the first
        // match, and yields null when that command showed no message.
        return out.subList(out.lastIndexOf("> " + commands[commands.length - 1]), out.size()).stream().filter(l -> l.startsWith("message ")).map(l -> l.substring(8)).findFirst().orElse(null);
    }

    private static DynamicObjectCollection rows(String entity, String select, String field, Object value) {
        // A query that reaches into the order entries is sorted by entry `seq`, otherwise by id,
        // so `get(0)` and `get(1)` in the tests always point at the same line.
        String order = select.contains("ocolmm_ordersentry") ? "ocolmm_ordersentry.seq" : "id";
        return QueryServiceHelper.query(entity, select, new QFilter(field, "=", value).toArray(), order);
    }

    @Test
    void openFromCartAndFromBuyNow() {
        List<String> out = r.exec("open ocolsm_checkout");
        assertTrue(out.contains("value showitemlistdiv = 共2件"));
        assertTrue(out.contains("value streetdetail = 浙江省杭州市西湖区天目山路88号"));
        assertTrue(out.contains("value showshipamount = +¥8.00"));
        // 33.00 is the two checked units at 12.50 (25.00) plus the 8.00 freight. Points are off by
        // default, so no points line is shown.
        assertTrue(out.contains("value apamount = 33.00"));
        assertTrue(out.contains("hide scoreamountdiv true"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("row goodslist[0] cartid=6000071 ") && l.contains(" qty=2 ")));

        // Buy-now with the second address: 3 x 99.00 = 297.00 goods, plus 23.00 freight = 320.00
        // due. The phone number comes back masked in the middle.
        out = r.exec("open ocolsm_checkout itemid=1300002 auxpropid=0 spuid=0 qty=3" + SECOND_ADDRESS);
        assertTrue(out.contains("value showitemlistdiv = 共3件"));
        assertTrue(out.contains("value mobile = 137****6092"));
        assertTrue(out.contains("value itemtotalamount = 297.00"));
        assertTrue(out.contains("value shipamount = 23.00"));
        assertTrue(out.contains("value apamount = 320.00"));
    }

    @Test
    void choosePayTypeAndShipping() {
        r.exec("open ocolsm_checkout");
        List<String> out = run("change paytypegroup 7000012", "confirm paytypediv");
        assertTrue(out.contains("value showpaytypediv = 支付宝"));
        out = run("change shippinggroup 6000012", "confirm shippingdiv");
        // The other shipping method costs 15.00, so the total becomes 25.00 + 15.00 = 40.00.
        assertTrue(out.contains("value shipamount = 15.00"));
        assertTrue(out.contains("value apamount = 40.00"));
        // Setting either group to 0 and confirming leaves nothing chosen, and the popup refuses
        // with a prompt.
        assertEquals("请选择支付方式", message("change paytypegroup 0", "confirm paytypediv"));
        assertEquals("请选择配送方式", message("change shippinggroup 0", "confirm shippingdiv"));
    }

    @Test
    void usePoints() {
        // 1 point pays 0.10, at most 80% of 33.00: 264 points
        assertTrue(run("open ocolsm_checkout", "loadpop scorediv").contains("value integralruledescription = 最低使用积分数量10,最高使用积分数量500,此单最高可使用积分264"));
        // The accepted range is 10 up to this order's 264. Zero, more than the member holds
        // (2000), below the minimum (5) and above the order cap (300) are each refused with their
        // own message.
        assertEquals("请输入大于0的积分数量", message("change scorenumber 0", "confirm scorediv"));
        assertEquals("积分不足", message("change scorenumber 2000", "confirm scorediv"));
        String rule = "使用积分数量不符合规则要求，请重新设置";
        assertEquals(rule, message("change scorenumber 5", "confirm scorediv"));
        assertEquals(rule, message("change scorenumber 300", "confirm scorediv"));
        // 200 points at 0.10 each are 20.00 off. The next confirm of 20 points replaces it with
        // 2.00, so 33.00 - 2.00 = 31.00.
        assertTrue(run("change scorenumber 200", "confirm scorediv").contains("value showscoreamount = -¥20.00"));
        List<String> out = run("change scorenumber 20", "confirm scorediv");
        assertTrue(out.contains("value showscoreamount = -¥2.00"));
        assertTrue(out.contains("value apamount = 31.00"));
        // a new freight gives up the points
        out = run("change shippinggroup 6000012", "confirm shippingdiv");
        // The points amount is reset to 0 when the freight changes, so the due amount is the plain
        // 25.00 + 15.00.
        assertTrue(out.contains("value scoreamount = 0"));
        assertTrue(out.contains("value apamount = 40.00"));
    }

    @Test
    void askForInvoice() {
        run("open ocolsm_checkout", "loadpop invoicediv", "change invoicecontent 2", "change invoicetype 1", "change invoicehead 1");
        assertEquals("请填写个人名称", message("confirm invoicediv"));
        assertEquals("个人名称只能输入中文、英文、数字,长度在2-10之间", message("change personagename 张", "confirm invoicediv"));
        assertTrue(run("change personagename 张三", "confirm invoicediv").contains("value selectedinvoicemain = 普票(商品明细-张三)"));

        run("change invoicehead 2");
        String company = "公司名称只能输入中英文数字.,()（）-——_空格 ,长度在5-50之间";
        String[][] companyChecks = {
            {"companyName", "", "请填写公司名称"}, {"companyName", "某公司", company}, {"companyName", "杭州优选贸易有限公司", "请填写纳税人识别号"},
            {"taxPayerCode", "abc", "纳税人识别号只能输入大写英文、数字，长度在15-20之间"}, {"taxPayerCode", "91330100MA2ABCDE1X", null},
            {"registeredAddress", "杭州", "注册地只能输入中英文数字()（）-——_空格 ,长度在5-50之间"}, {"registeredAddress", "", null},
            {"registeredPhone", "123", "注册电话只能输入手机或座机"}, {"registeredPhone", "", null},
            {"bank", "银行", "开户银行只能输入中英文数字.,()（）-——_空格 ,长度在5-50之间"}, {"bank", "", null},
            {"bankAccount", "12ab", "银行账号只能输入数字 ,长度在10-20之间"}};
        for (String[] c : companyChecks) {
            // An empty value is sent as a literal `""` so the runner receives an explicit empty
            // argument. The rows run in sequence, each building on the previous change; a null
            // third column means the confirm passes with no message.
            assertEquals(c[2], message("change " + c[0] + " " + (c[1].isEmpty() ? "\"\"" : c[1]), "confirm invoicediv"), c[0] + "=" + c[1]);
        }

        // Type 2 needs the receiver's name, mobile and full district. Each fix below uncovers the
        // next check in turn.
        run("change invoicetype 2", "change vatCompanyname 杭州优选贸易有限公司", "change vatTaxPayerCode 91330100MA2ABCDE1X");
        assertEquals("收票人只能输入中英文数字()（）-——_空格 ,长度在5-50之间", message("change invoiceReceiverName 王", "confirm invoicediv"));
        assertEquals("收票人手机只能输入11位的手机号", message("change invoiceReceiverName 王五", "confirm invoicediv"));
        assertEquals("请选择完整的收票人省、市、县", message("change invoiceReceiverMobile 13700006092", "confirm invoicediv"));
        // 330100 is only a city level, so the district is still incomplete; 330110 completes it.
        assertEquals("请选择完整的收票人省、市、县", message("change invoicedistrictid 330100", "confirm invoicediv"));
        List<String> out = run("change invoicedistrictid 330110", "change invoiceReceiverAddress 文一西路969号", "confirm invoicediv");
        assertTrue(out.contains("value selectedinvoicemain = 增票(商品明细-杭州优选贸易有限公司)"));
        assertTrue(out.contains("value isneedinvoice = 1"));

        // Content 1 means no invoice, which also clears the need-invoice flag.
        out = run("change invoicecontent 1", "confirm invoicediv");
        assertTrue(out.contains("value selectedinvoicemain = 不开票"));
        assertTrue(out.contains("value isneedinvoice = 0"));
    }

    @Test
    void placeOrders() {
        r.exec("open ocolsm_checkout");
        // Creating the order checks the address first, then the shipping method, then that the
        // method has a freight formula for the address.
        assertEquals("请选择收货地址", message("change addressid 0", "click createorder"));
        r.exec("change addressid 6000061");
        assertEquals("请选择配送方式", message("change shippingid 0", "click createorder"));
        // Shipping 6000013 has no freight row for this city, which matches `GetCityFreight`
        // returning null in `freightByWeightAndVolume`.
        assertEquals("请先设置配送方式及对应的运费公式", message("change shippingid 6000013", "click createorder"));
        run("change shippingid 6000011", "loadpop scorediv", "change scorenumber 20.0", "confirm scorediv", "loadpop invoicediv",
            "change invoicecontent 2", "change invoicetype 1", "change invoicehead 1", "change personagename 李四", "confirm invoicediv");
        List<String> out = r.exec("click createorder");
        assertTrue(out.contains("view ocolsm_checkoutsucc CheckoutSuccMobPlugin"));
        long first = orderId(out);
        // The first order's id is read from the success page's `open` line and used to query the
        // saved order.
        DynamicObject order = rows("ocolmm_orders", "billno,number,apamount,shipamount,county", "id", first).get(0);
        assertEquals(order.getString("billno"), order.getString("number"));
        String firstNo = order.getString("billno");
        eq("31", order.getBigDecimal("apamount"));
        eq("8", order.getBigDecimal("shipamount"));
        // The county comes from the chosen address 6000061, not from the default shown when the
        // page opened.
        assertEquals(330106L, order.getLong("county"));
        DynamicObjectCollection lines = rows("ocolmm_orders", "ocolmm_ordersentry.itemid.id itemid,ocolmm_ordersentry.isshipping shipping,"
                + "ocolmm_ordersentry.taxprice taxprice,ocolmm_ordersentry.acttaxprice acttaxprice", "id", first);
        assertEquals(2, lines.size());
        // 2 x 12.50 less the points' 2.00: 1.00 off each unit
        eq("11.50", lines.get(0).getBigDecimal("acttaxprice"));
        // Freight is saved as a second entry line, flagged as shipping, whose tax price is the
        // 8.00 freight.
        assertEquals(1300003L, lines.get(1).getLong("itemid"));
        assertTrue(lines.get(1).getBoolean("shipping"));
        eq("8", lines.get(1).getBigDecimal("taxprice"));
        // the points are taken off once: as 积分 (2), not also as 满减 (4)
        List<String> types = rows("ocolmm_orders", "ocolmm_ordersentry.ocolmm_oemoneydetail.moneytype type", "id", first).stream().map(d -> d.getString("type")).toList();
        assertTrue(types.contains("2") && !types.contains("4"), types.toString());
        DynamicObject points = rows("ocric_pointsaving", "availableqty,frozenqty", "memberid", 6000091L).get(0);
        // 980 points are left available after the 20 spent on this order.
        eq("980", points.getBigDecimal("availableqty"));
        // The invoice is raised for the amount due, 31.00, not the 33.00 before points.
        eq("31", rows("ocolmm_ordersinvoice", "invoiceamount", "orderid", first).get(0).getBigDecimal("invoiceamount"));
        assertEquals(List.of(6000072L), rows("ocolsm_cartxml", "id", "memberid", 6000091L).stream().map(c -> c.getLong("id")).toList());

        out = run("open ocolsm_checkout itemid=1300002 auxpropid=0 spuid=0 qty=3" + SECOND_ADDRESS, "click createorder");
        long second = orderId(out);
        order = rows("ocolmm_orders", "billno,apamount,shipamount,county,billtaxamount,ocolmm_ordersentry.entrytaxamount tax,"
                + "ocolmm_ordersentry.amount amount,ocolmm_ordersentry.taxpricetatol total", "id", second).get(0);
        // Both orders can be placed within one second, yet each must get its own bill number.
        assertNotEquals(firstNo, order.getString("billno"), "an order of the same second has its own number");
        eq("320", order.getBigDecimal("apamount"));
        eq("23", order.getBigDecimal("shipamount"));
        assertEquals(330110L, order.getLong("county"));
        // the goods line: its tax is three units' tax, and the order's tax is that line's
        eq(order.getBigDecimal("total").subtract(order.getBigDecimal("amount")).toString(), order.getBigDecimal("tax"));
        eq("34.17", order.getBigDecimal("tax").setScale(2, java.math.RoundingMode.HALF_UP));
        eq(order.getString("tax"), order.getBigDecimal("billtaxamount"));
    }

    private static void eq(String expected, BigDecimal actual) {
        // Compares with `compareTo` so scale is ignored: "8" matches 8.00.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " vs " + actual);
    }

    private static long orderId(List<String> out) {
        String open = out.stream().filter(l -> l.startsWith("open ocolsm_checkoutsucc")).findFirst().orElseThrow();
        // Takes everything after `id=` to the end of the line, so it relies on the id being the
        // last argument of the success page's `open` line.
        return Long.parseLong(open.substring(open.indexOf("id=") + 3));
    }

    @Test
    void freightByWeightAndVolume() {
        // The same express row serves both district codes tested, while shipping 6000013 has none
        // for the city.
        DynamicObject express = CartHelper.GetCityFreight(1100001L, 6000011L, 330100L);
        assertEquals(express.getLong("id"), CartHelper.GetCityFreight(1100001L, 6000011L, 330110L).getLong("id"));
        assertNull(CartHelper.GetCityFreight(1100001L, 6000013L, 330100L));
        // Each case prices one unit through `ship`. Weight 1 costs 8.00 and weight 2.5 costs
        // 14.00. Freight type 2 prices by volume: 0.025 costs 18.00, and zero volume costs 0.00. A
        // null freight row costs 0.00.
        assertEquals(new BigDecimal("8.00"), ship(express, "1", "1", "0"));
        assertEquals(new BigDecimal("14.00"), ship(express, "1", "2.5", "0"));
        assertEquals(new BigDecimal("18.00"), ship(express, "2", "0", "0.025"));
        assertEquals(new BigDecimal("0.00"), ship(express, "2", "0", "0"));
        assertEquals(new BigDecimal("0.00"), ship(null, "1", "2.5", "0"));
        List<JSONObject> both = List.of(row("1", "2.5", "0"), row("2", "0", "0.025"));
        // Two rows are priced together as the sum of their single prices: 14.00 + 18.00 = 32.00.
        assertEquals(new BigDecimal("32.00"), CartHelper.GetShipAmount(express, both));
    }

    private static BigDecimal ship(DynamicObject freight, String type, String weight, String volume) {
        return CartHelper.GetShipAmount(freight, List.of(row(type, weight, volume)));
    }

    private static JSONObject row(String type, String weight, String volume) {
        JSONObject row = new JSONObject();
        // The freight type is stored as an Integer and the quantity is always one unit, so the
        // expected amounts above are per-unit prices.
        row.put("freightType", Integer.valueOf(type));
        row.put("weight", new BigDecimal(weight));
        row.put("volume", new BigDecimal(volume));
        row.put("qty", BigDecimal.ONE);
        return row;
    }
}
