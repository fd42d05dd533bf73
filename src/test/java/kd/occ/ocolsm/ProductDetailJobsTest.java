/*
 * Walks the product detail, spec selector, add-to-cart, buy-now and address choice through Runner
 * sessions, then checks cart rows and CartHelper results against the product and cart samples.
 * visit builds a session logged into store S001. has matches lines by prefix, so lines whose tail
 * varies, such as the cart count, can be checked by their start alone.
 */
package kd.occ.ocolsm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocolsm.business.cart.CartHelper;
import ocolsm.runner.Runner;

/** Product detail, spec selector, add to cart and buy now (samples 04-product.sql, 05-cart.sql). */
class ProductDetailJobsTest {

    /**
     * TRAY opens an item with no specs; SHIRT opens an item together with an SPU, so its page
     * shows the spec panel.
     */
    private static final String TRAY = "open ocolsm_productmobdetail itemid=4000012";
    private static final String SHIRT = "open ocolsm_productmobdetail itemid=4000011 spuid=4000021";

    /**
     * Runs the commands in order and discards their output, returning the Runner for further
     * commands.
     */
    static Runner visit(long memberId, String... commands) {
        Runner r = new Runner(List.of());
        r.exec("store S001");
        r.exec("login " + memberId);
        for (String c : commands) {
            r.exec(c);
        }
        return r;
    }

    /**
     * True when every prefix starts at least one output line, in any order; one line may satisfy
     * several prefixes.
     */
    static boolean has(List<String> out, String... starts) {
        return List.of(starts).stream().allMatch(s -> out.stream().anyMatch(l -> l.startsWith(s)));
    }

    @Test
    void productDetail() {
        Runner r = visit(2001);
        List<String> out = r.exec(TRAY);
        assertTrue(has(out, "value itemname = 竹制茶盘", "value shorttitle = 整竹拼制", "value price = ¥45.00", "value cartcount = ",
                "value descriptiontext = <p>整竹拼制", "hide auxpty_flexpanel true", "value itemimg = [{\"height\":\"360\",\"id\":\"img1_4000012\"",
                "value streetdetail = 浙江省杭州市西湖区文三路100号", "hide addresspanel false"), out.toString());
        // SHIRT shows the spec panel, lists its three variant ids and starts at 59.00.
        assertTrue(has(r.exec(SHIRT), "hide auxpty_flexpanel false", "value spumapids = [4000301,4000302,4000303]", "value price = ¥59.00"));
        // the first variant not on sale leaves no stray comma
        SaveServiceHelper.delete("ocolmm_itemsale_content", new QFilter("id", "=", 4000031L).toArray());
        assertTrue(has(r.exec(SHIRT), "value spumapids = [4000302,4000303]"));
        // An unknown item reports that it is not found and goes back to the index.
        assertTrue(has(r.exec("open ocolsm_productmobdetail itemid=4999999"), "message 商品不存在", "open ocolsm_index NewWindow"));
        // without a default address there is neither address nor stock match
        assertTrue(visit(5000301).exec(TRAY).stream().noneMatch(l -> l.startsWith("hide address")));
    }

    @Test
    void specSelectorRepricesAndHandsBack() {
        Runner r = visit(2001, SHIRT);
        // The selector opens as a popup carrying the item, material, sku, spu and variant ids.
        // spec picks an item and a spec value and shows that pair's price, and close hands the
        // price and name back to the detail page.
        assertTrue(has(r.exec("click sel_content"), "open ocolsm_auxptytext Pop btnname=sel_content itemid=4000011 materielid=4000061 "
                + "skuid=4000101 spuid=4000021 spumapids=[4000301,4000302,4000303]"));
        assertTrue(has(r.exec("spec 4000011 4000102"), "value auxptyprice = ¥69.00"));
        assertTrue(has(r.exec("close"), "value price = ¥69.00", "value sel_content = 纯棉T恤黑色"));
        // a variant that is another item of the SPU
        r.exec("click sel_content");
        // No variant pairs item 4000011 with spec 4000103, so the price shows 0.00; 4000103 prices
        // only with item 4000013.
        assertTrue(has(r.exec("spec 4000011 4000103"), "value auxptyprice = ¥0.00"), "no variant has that pair");
        assertTrue(has(r.exec("spec 4000013 4000103"), "value auxptyprice = ¥79.00"));
        assertTrue(has(r.exec("close"), "value price = ¥79.00", "value sel_content = 纯棉T恤加大灰色"));
    }

    @Test
    void addToCart() {
        Runner r = visit(2001);
        String count = r.exec(TRAY).stream().filter(l -> l.startsWith("value cartcount = ")).findFirst().get();
        // The prefix "value cartcount = " is 18 characters long, so substring(18) leaves the
        // current count.
        int before = Integer.parseInt(count.substring(18));
        assertTrue(has(r.exec("click addcart"), "value cartcount = " + (before + 1), "message 加入购物车成功"));
        r.exec("click addcart");
        r.exec(SHIRT);
        // A spec item opens the selector instead of adding. After SPU 4000201 and spec 4000101 are
        // chosen, confirm adds it, so three adds raise the count by 3.
        assertTrue(has(r.exec("click addcart"), "open ocolsm_auxptytext Pop btnname=addcart"));
        r.exec("change sputest 4000201");
        r.exec("spec 4000011 4000101");
        assertTrue(has(r.exec("click auxpty_addcart_confirm"), "value cartcount = " + (before + 3), "message 加入购物车成功"));
        // The two tray adds merge into one line with qty 2, while the chosen shirt variant gets
        // its own line; the shirt line with spec 4000102 is already in the sample cart, and
        // ordering by id keeps that order.
        QFilter mine = new QFilter("itemid", "in", List.of(4000011L, 4000012L)).and(new QFilter("memberid", "=", 2001L));
        String lines = QueryServiceHelper.query("ocolsm_cartxml", "itemid,auxpropid,spuid,qty", mine.toArray(), "id").toString();
        assertEquals("[{itemid=4000011, auxpropid=4000102, spuid=4000202, qty=1}, {itemid=4000012, auxpropid=0, spuid=0, qty=2}, "
                + "{itemid=4000011, auxpropid=4000101, spuid=4000201, qty=1}]", lines);
    }

    @Test
    void buyNow() {
        Runner r = visit(2001, TRAY);
        // Buy now on an item without specs opens checkout with zero spec and spu ids and quantity
        // 1.
        assertTrue(has(r.exec("click gobuy"), "open ocolsm_checkout NewWindow itemid=4000012 auxpropid=0 spuid=0 qty=1"));
        r.exec(SHIRT);
        r.exec("click gobuy");
        r.exec("change sputest 4000202");
        r.exec("spec 4000011 4000102");
        assertTrue(has(r.exec("click auxpty_gobuy_confirm"), "open ocolsm_checkout NewWindow itemid=4000011 auxpropid=4000102 spuid=4000202 qty=1"));
        // without a spec chosen the selector asks for one and stays open
        List<String> out = visit(2001, "open ocolsm_auxptytext btnname=gobuy itemid=4000011 spuid=4000021").exec("click auxpty_gobuy_confirm");
        assertTrue(has(out, "message 请选择商品规格") && !has(out, "close"), out.toString());
    }

    @Test
    void addressFromProductPageAndNavigation() {
        Runner r = visit(2001, TRAY);
        assertTrue(has(r.exec("click gohome"), "open ocolsm_index NewWindow"));
        r.exec(TRAY);
        assertTrue(has(r.exec("click gocart"), "open ocolsm_cart NewWindow"));
        r.exec(TRAY);
        // The address list opens in scene 3 with the current address and item. Row 1 then returns
        // to the detail with address 5000101 and its street.
        assertTrue(has(r.exec("click selectaddress"), "open ocolsm_addresslist NewWindow scene=3 addressid=1400001 itemid=4000012 spuid=0"));
        assertTrue(has(r.exec("click rowclick row=1"), "view ocolsm_productmobdetail", "value itemname = 竹制茶盘", "value addressid = 5000101",
                "value streetdetail = 浙江省杭州市余杭区文一西路969号"));
    }

    @Test
    void cartLinesForCheckoutOnlyCheckedAndSoldInChannel() {
        visit(5000301);
        List<JSONObject> checked = CartHelper.getCartItemDetails(1100001, 2001, true);
        assertTrue(checked.stream().noneMatch(d -> d.getLongValue("id") == 5000003));
        assertEquals("{assistqty=0, assistunit=0, auxptyid=4000102, baseunit=1500001, baseunitqty=1, grossweight=0.2, id=5000002, ischecked=1, "
                + "itemid=4000011, itemname=纯棉T恤, materialid=4000061, memberprice=69, modelnumname=黑色, pspuid=4000021, qty=1, "
                + "saleunit=1500001, spuid=4000202, taxrate=0.13, thumbnail=item/4000011.png, volume=0.002}", new TreeMap<>(checked.get(1)).toString());
        // The tray is added for member 5000301 in channel 1100002, where it is not sold, and
        // reading that channel's cart returns nothing.
        DynamicObject tray = new DynamicObject(EntityMetadataCache.getDataEntityType("ocolsm_cartxml"));
        tray.set("itemId", 4000012L);
        tray.set("qty", 1);
        CartHelper.addCartItems(1100002, 5000301, List.of(tray));
        assertTrue(CartHelper.getCartItemDetails(1100002, 5000301, false).isEmpty());
    }
}
