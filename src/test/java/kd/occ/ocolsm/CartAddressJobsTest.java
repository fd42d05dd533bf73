/*
 * Exercises the cart and the member address pages through Runners from ProductDetailJobsTest's
 * visit helper. The tests check output lines and the stored cart lines (ocolsm_cartxml) and
 * addresses (ocdbd_memberaddress). Member 2001 has cart lines and addresses, while member 5000301
 * starts with neither. AddressHelper is also called directly, to fill the address limit, add a
 * default and show that one member can't change another's address.
 */
package kd.occ.ocolsm;

import static kd.occ.ocolsm.ProductDetailJobsTest.has;
import static kd.occ.ocolsm.ProductDetailJobsTest.visit;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocepfp.common.entity.ExtDynamicObject;
import kd.occ.ocolsm.business.member.AddressHelper;
import ocolsm.runner.Runner;

/** The cart and the delivery addresses (samples 05-cart.sql, 01-base.sql). */
class CartAddressJobsTest {

    private static final String CART = "open ocolsm_cart";
    private static final String LIST = "open ocolsm_addresslist";

    /**
     * Returns null once the line is deleted, which deleteLineAndNavigate checks.
     */
    private static DynamicObject line(long id) {
        return QueryServiceHelper.queryOne("ocolsm_cartxml", "qty,ischecked", new QFilter("id", "=", id).toArray());
    }

    private static DynamicObject address(long id) {
        return QueryServiceHelper.queryOne("ocdbd_memberaddress", "contact,isdefault", new QFilter("id", "=", id).toArray());
    }

    /**
     * Builds a minimal address with contact, district and the default flag, used with
     * AddressHelper.addAddress and updateAddress.
     */
    private static ExtDynamicObject newAddress(boolean isDefault) {
        ExtDynamicObject a = new ExtDynamicObject();
        a.put("linkman", "李四");
        a.put("districtid", 330106L);
        a.put("isdefaultaddr", isDefault);
        return a;
    }

    @Test
    void seeCart() {
        List<String> out = visit(2001).exec(CART);
        // Rows 0 and 1 start selected. Each row carries the price, the signed price and the amount
        // qty × price, so 2 × 12.50 = 25.00.
        assertTrue(has(out, "hide isempty true", "selected goodslist 0 1", "row goodslist[1] id=5000002 pspuid=4000021 itemname=纯棉T恤"));
        assertTrue(out.toString().contains("id=5000001 pspuid=0 itemname=有机绿茶250g itemid=1300001 thumbnail=http://localhost:8080/fs/"
                + "item/1300001.png qty=2 price=12.50 signprice=¥12.50 amount=25.00"));
        // An empty cart shows the empty block and a zero total.
        assertTrue(has(visit(5000301).exec(CART), "hide isempty false", "value totalamount = ¥0.00"));
    }

    @Test
    void changeQuantity() {
        Runner r = visit(2001, CART);
        // The total counts selected lines only: 25.00 for row 0 plus 207.00 for row 1's 3 units
        // gives 232.00. The button counts 2 + 3 = 5 units.
        assertTrue(has(r.exec("change qty 3 row=1"), "value totalamount = ¥232.00", "name buy = 去结算（5）"));
        // The quantity change is stored on the line straight away.
        assertEquals(3, line(5000002).getInt("qty"));
        // Zero and empty input both fall back to 1, and the amount follows.
        assertTrue(r.exec("change qty 0 row=0").toString().contains("item/1300001.png qty=1 price=12.50 signprice=¥12.50 amount=12.50"));
        r.exec("change qty 2 row=0");
        assertTrue(r.exec("change qty \"\" row=0").toString().contains("item/1300001.png qty=1 price=12.50 signprice=¥12.50 amount=12.50"));
    }

    @Test
    void selectLinesTotalsAndFlags() {
        Runner r = visit(2001, CART);
        // Selecting rows 0 and 2 gives 25.00 + 99.00 = 124.00 for 3 units. The flags are stored on
        // each line.
        assertTrue(has(r.exec("select goodslist 0 2"), "value totalamount = ¥124.00", "name buy = 去结算（3）", "disable buy false"));
        assertEquals("1 0 1", line(5000001).getString("ischecked") + " " + line(5000002).getString("ischecked") + " " + line(5000003).getString("ischecked"));
        // Deselecting all zeroes the total and disables checkout, but only for this store's lines.
        assertTrue(has(r.exec("selectall off"), "value totalamount = ¥0.00", "name buy = 去结算（0）", "disable buy true"));
        assertEquals("0", line(5000001).getString("ischecked"));
        assertEquals("1", line(5000004).getString("ischecked"), "another store's line keeps its flag");
        r.exec("change qty 98 row=0");
        // With 98 units on row 0 the unit count passes 99, so the button shows 99+. 98 × 12.50 =
        // 1225.00 of the 1393.00 total.
        assertTrue(has(r.exec("selectall on"), "value totalamount = ¥1393.00", "name buy = 去结算（99+）"));
        assertEquals("1", line(5000003).getString("ischecked"));
    }

    @Test
    void deleteLineAndNavigate() {
        Runner r = visit(2001, CART);
        // Deleting removes the row from the page and the line from storage.
        List<String> out = r.exec("click delitem row=2");
        assertTrue(has(out, "refresh", "row goodslist[1] id=5000002") && !has(out, "row goodslist[2]"));
        assertNull(line(5000003));
        assertTrue(has(r.exec("click buy"), "open ocolsm_checkout NewWindow"));
        r.exec(CART);
        assertTrue(has(r.exec("click goindex"), "open ocolsm_index NewWindow"));
        r.exec(CART);
        // Clicking a name opens the product detail with the line's item and SPU ids.
        assertTrue(has(r.exec("click itemname row=1"), "open ocolsm_productmobdetail NewWindow itemid=4000011 spuid=4000021"));
    }

    @Test
    void seeAddresses() {
        // The default address comes first with its tag, and mobile numbers are masked.
        assertTrue(has(visit(2001).exec(LIST), "hide isdefault[0] false", "row addresslist[0] linkman=张三 mobile=138****5678 isdefault=默认 id=1400001 ",
                "row addresslist[1] linkman=张三 mobile=139****1111 id=5000101 "));
        assertTrue(has(visit(5000301).exec(LIST), "hide addresslist true", "hide isempty false"));
    }

    @Test
    void addAndEditAddress() {
        Runner r = visit(5000301, "open ocolsm_addressadd scene=0");
        // Each step fixes the previous complaint and expects the next one. The array therefore
        // also fixes the order of the checks: name, phone, a full district (city-level 330100 is
        // not enough), then the detailed address. The leading space of the last message is part of
        // the expected text.
        String[][] steps = {{"linkman \"\"", "请填写收货人"}, {"linkman 李", "收货人只能输入中文、英文、数字,长度在2-10之间"}, {"linkman 李四", "请填写手机号码"},
            {"linkphone 123", "手机号码格式不正确"}, {"linkphone 13700005301", "请选择完整的省、市、县"}, {"districtid 330100", "请选择完整的省、市、县"},
            {"districtid 330110", "请填写详细地址"}, {"address 良渚#1", " 详细地址只能输入中文、英文、数字、()、（）-_空格,长度在5-50之间"}};
        for (String[] step : steps) {
            r.exec("change " + step[0]);
            assertTrue(has(r.exec("click editaddress"), "message " + step[1]), step[1]);
        }
        r.exec("change address 良渚街道玉鸟路1号");
        // A valid save returns to the list with the new address.
        assertTrue(has(r.exec("click editaddress"), "open ocolsm_addresslist", "row addresslist[0] linkman=李四 mobile=137****5301 "));
        assertTrue(has(r.exec("click edit row=0"), "name editaddress = 编辑地址", "value address = 良渚街道玉鸟路1号"));
        r.exec("change linkman 王五");
        assertTrue(has(r.exec("click editaddress"), "row addresslist[0] linkman=王五 "));
        // the 21st address is refused, by the list and by the form
        for (int i = 0; i < 19; i++) {
            // The one address saved from the form plus these 19 makes 20.
            AddressHelper.addAddress(5000301, newAddress(false));
        }
        r.exec(LIST);
        assertTrue(has(r.exec("click add"), "message 已有20条地址据，不能再新加"));
        r.exec("open ocolsm_addressadd");
        assertTrue(has(r.exec("click editaddress"), "message 已有20条地址据，不能再新加"));
    }

    @Test
    void deleteAndMakeDefaultKeepOneDefault() {
        Runner r = visit(2001, LIST);
        // Making row 1 the default moves the tag and clears the flag on 1400001, leaving the rest
        // of the address unchanged.
        assertTrue(has(r.exec("click setdefault row=1"), "open ocolsm_addresslist NewWindow", "row addresslist[1] linkman=张三 mobile=139****1111 isdefault=默认 "));
        assertFalse(address(1400001).getBoolean("isdefault"));
        assertEquals("张三", address(5000101).getString("contact"));
        // After the default 1400001 is deleted, 5000101 is the only row left.
        assertTrue(has(r.exec("click delete row=0"), "open ocolsm_addresslist NewWindow", "row addresslist[0] linkman=张三 mobile=139****1111 "));
        assertNull(address(1400001));
        // Adding another default clears 5000101's flag, so only one default remains.
        AddressHelper.addAddress(2001, newAddress(true));
        assertFalse(address(5000101).getBoolean("isdefault"));
    }

    @Test
    void addressBelongsToItsMember() {
        // Member 5000301 can't open, delete or update 2001's address 5000101; both helpers answer
        // code 1.
        assertTrue(has(visit(5000301).exec("open ocolsm_addressadd id=5000101"), "message 地址不存在"));
        assertEquals("1", AddressHelper.deleteAddress(5000301, 5000101).getString("code"));
        assertEquals("1", AddressHelper.updateAddress(5000301, newAddress(true)).getString("code"));
    }

    @Test
    void pickAddress() {
        String fields = " addressid=5000101 linkman=张三 linkphone=13900001111 address=文一西路969号 streetdetail=浙江省杭州市余杭区文一西路969号 "
                + "streetdetailids=330000_330100_330110 countryid=1";
        // Scene 1 comes from checkout: picking a row forwards the item, auxprop and quantity to
        // checkout together with the address fields.
        Runner r = visit(2001, LIST + " scene=1 itemid=4000012 auxpropid=0 qty=2");
        assertTrue(has(r.exec("click rowclick row=1"), "open ocolsm_checkout NewWindow itemid=4000012 auxpropid=0 qty=2" + fields));
        // Scene 2 comes from the after-sales form: the form's state goes back together with the
        // picked address.
        r.exec(LIST + " scene=2 orderno=8001 opid=7 aftertype=3 returnreason=2 returncomment=破损 qtys=1");
        assertTrue(has(r.exec("select addresslist 1"), "open ocolsm_applyforaftersales NewWindow orderno=8001 opid=7 aftertype=3 returnreason=2 "
                + "returncomment=破损 qtys=1" + fields));
        // Without a scene, a row click opens the edit form, and opens it only once.
        assertEquals(1, visit(2001, LIST).exec("click rowclick row=1").stream().filter(l -> l.startsWith("open ocolsm_addressadd")).count());
        // a new address added from checkout's list is the one checkout then uses
        r.exec(LIST + " scene=1 itemid=4000012 auxpropid=0 qty=2");
        r.exec("click add");
        for (String change : List.of("linkman 李四", "linkphone 13700005301", "districtid 330110", "address 良渚街道玉鸟路1号")) {
            r.exec("change " + change);
        }
        List<String> out = r.exec("click editaddress");
        // The new address's id is looked up by contact and member, and it must then appear in
        // checkout's values.
        long id = QueryServiceHelper.queryOne("ocdbd_memberaddress", "id", new QFilter("contact", "=", "李四").and(new QFilter("memberid", "=", 2001L)).toArray()).getLong("id");
        assertTrue(has(out, "value addressid = " + id, "value linkman = 李四", "value streetdetail = 浙江省杭州市余杭区良渚街道玉鸟路1号"), out.toString());
    }
}
