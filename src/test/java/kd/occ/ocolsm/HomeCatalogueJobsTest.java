/*
 * Exercises the home page, search, category tree, product list and exchange-rate lookup through
 * the `Runner`, asserting on printed lines. `run()` builds a fresh runner for each call. `exec()`
 * threads commands through a given runner, so later commands act on the page the earlier ones
 * opened. `inOrder` checks that exact lines appear in a given relative order. Some tests first
 * change stored data with `SaveServiceHelper`, or pass an extra seed script to the runner, to
 * reach states the base data lacks.
 */
package kd.occ.ocolsm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DataConvert;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocolsm.business.product.ProductHelper;
import ocolsm.runner.Runner;

/**
 * Home page, search, category tree and product list, through the plug-ins as the runner joins them.
 */
class HomeCatalogueJobsTest {

    /**
     * The prefix the runner prints before every stored image path, so expected lines are built as
     * this prefix plus the path.
     */
    private static final String FS = "http://localhost:8080/fs/";

    private static List<String> exec(Runner r, String... commands) {
        List<String> out = new ArrayList<>();
        for (String c : commands) {
            out.addAll(r.exec(c));
        }
        return out;
    }

    private static List<String> run(String... commands) {
        return exec(new Runner(List.of()), commands);
    }

    /** Asserts that the lines hold each of the facts, in this order. */
    private static void inOrder(List<String> out, String... facts) {
        // Starts at -1, so a missing fact (index -1) fails at once, since -1 > -1 is false.
        // `indexOf` finds the first copy, so a fact whose first copy comes before the previous
        // fact fails even if a later copy follows it.
        int at = -1;
        for (String f : facts) {
            int i = out.indexOf(f);
            assertTrue(i > at, f + " missing or out of order in " + out);
            at = i;
        }
    }

    @Test
    void homePageShowsAdsCarouselAndFloorsInSortOrder() {
        List<String> out = run("store S001", "open ocolsm_index");
        inOrder(out, "title 优选生活馆", "value logoimg = " + FS + "mall/s001/logo.png");
        // The two navigation ads appear in sort order, each as a 60x60 image with its label below
        // and a link.
        inOrder(out,
                "control lmad add Img id=3000101 src=" + FS + "ad/nav-new.png width=60 height=60 label=新品上架"
                        + " labelPosition=Bottom clickable=true href=/mall/new",
                "control lmad add Img id=3000102 src=" + FS + "ad/nav-class.png width=60 height=60 label=全部分类"
                        + " labelPosition=Bottom clickable=true href=/mall/class");
        // The custom ad area is a one-column lattice holding a single image at index 0, then flex
        // panels whose images take `flex=1` to share a row.
        assertTrue(out.contains("control customAd add LatticePanel cols=1"));
        assertTrue(out.contains("control customAd[0] add Img src=" + FS + "ad/custom-member.png id=3000105 href=/mall/member"));
        inOrder(out, "control customAd add FlexPanel",
                "control customAd[1] add Img src=" + FS + "ad/custom-white.png id=3000106 flex=1 href=/mall/white",
                "control customAd[1] add Img src=" + FS + "ad/custom-green.png id=3000107 flex=1 href=/mall/green",
                "control customAd[2] add Img src=" + FS + "ad/flash-spring.png id=3000103 flex=1 href=/mall/spring",
                "control customAd[3] add Img src=" + FS + "ad/nav-class.png id=3000102 href=/mall/class");
        String swiper = out.stream().filter(l -> l.startsWith("value swiper1 = ")).findFirst().orElse("");
        // Checking that `img3000103` is found after position 0 also proves it is present. The
        // carousel must list it before `img3000104`.
        assertTrue(swiper.indexOf("img3000103") > 0 && swiper.indexOf("img3000103") < swiper.indexOf("img3000104"), swiper);
        inOrder(out, "value floor0 = 好茶推荐", "value floor1 = 茶具精选",
                "value floor1morelink = view:ocolsm_productmoblist&classId=3000331", "hide floor1more false",
                "row flooritem0[0] id=3000401 spuid0=0 limg0=" + FS + "item/3000401.png lname0=福鼎白茶饼357g lprice0=¥158.00",
                "row flooritem0[1] id=1300001 spuid0=0 limg0=" + FS + "item/1300001.png lname0=有机绿茶250g lprice0=¥12.50",
                "row flooritem1[0] id=1300002 spuid1=0 limg1=" + FS + "item/1300002.png lname1=陶瓷茶具套装 lprice1=¥99.00");
        // Floor 0's "more" link stays hidden, while floor 1's is shown with a link to its class.
        assertFalse(out.contains("hide floor0more false"));
        assertTrue(out.stream().noneMatch(l -> l.startsWith("error") || l.startsWith("message")), out.toString());
    }

    @Test
    void homePageWithoutContentOrWithAFailingItemService() {
        // Store S002 has no home content, so no controls, floors or errors are printed, only the
        // title.
        List<String> out = run("store S002", "open index");
        assertTrue(out.contains("title 优选社区店"));
        assertTrue(out.stream().noneMatch(l -> l.startsWith("control") || l.startsWith("value floor") || l.startsWith("error")),
                out.toString());

        Runner r = new Runner(List.of());
        // Deleting the sales channel makes the item lookup fail. The page still shows its floors
        // and the channel message, but no floor item rows.
        SaveServiceHelper.delete("ocdbd_channel", new QFilter("id", "=", 1100001L).toArray());
        out = exec(r, "store S001", "open ocolsm_index");
        assertTrue(out.contains("message 销售渠道不存在：1100001"), out.toString());
        assertTrue(out.contains("value floor0 = 好茶推荐"));
        assertTrue(out.stream().noneMatch(l -> l.startsWith("row flooritem")), out.toString());
    }

    @Test
    void searchFromHomeOpensTheListWithTheItemName() {
        List<String> out = run("store S001", "open ocolsm_index", "search searchinput=白茶");
        assertTrue(out.contains("open ocolsm_productmoblist NewWindow itemName=白茶"), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("row goodslist[") && l.contains(" id=3000401 ")));
        // The search keeps only items whose names match, so the green tea item is left out.
        assertTrue(out.stream().noneMatch(l -> l.contains("lname=有机绿茶250g")));
    }

    @Test
    void floorProductAndMoreLinkOpenTheirViews() {
        List<String> out = run("store S001", "open ocolsm_index", "select flooritem1 1");
        // Row 1 of floor 1 opens an item with no SPU. Row 2 opens one that has an SPU id, and both
        // ids are passed on.
        assertTrue(out.contains("open ocolsm_productmobdetail NewWindow itemid=3000402 spuid=0"), out.toString());
        out = run("store S001", "open ocolsm_index", "select flooritem1 2");
        assertTrue(out.contains("open ocolsm_productmobdetail NewWindow itemid=4000011 spuid=4000021"), out.toString());
        // The extra seed script adds floors, so a seventh floor (index 6) exists to select from.
        out = exec(new Runner(List.of("src/test/resources/seven-floors.sql")), "store S001", "open ocolsm_index", "select flooritem6 0");
        assertTrue(out.contains("open ocolsm_productmobdetail NewWindow itemid=4000011 spuid=4000021"), out.toString());
        out = run("store S001", "open ocolsm_index", "click floor1more");
        // The "more" link opens the list filtered by the floor's class, which holds 2 products.
        inOrder(out, "open ocolsm_productmoblist NewWindow classId=3000331", "rows goodslist = 2");
    }

    @Test
    void categoryTreeHasThreeLevelsAndOpensTheListByClass() {
        List<String> out = run("store S001", "open ocolsm_categoryallplugin");
        String tree = out.stream().filter(l -> l.startsWith("bind ")).findFirst().orElse("");
        // The tree nests level 3 inside level 2 inside level 1. Each node carries its parent id,
        // icon and level as strings.
        assertTrue(tree.contains("{\"children\":[{\"children\":[{\"icon\":\"" + FS + "class/spring.png\",\"id\":\"3000324\""
                + ",\"key\":\"C010101\",\"level\":\"3\",\"name\":\"明前绿茶\",\"parent\":\"3000322\"}]"), tree);
        assertTrue(tree.contains("\"id\":\"3000321\",\"key\":\"C01\",\"level\":\"1\""), tree);
        assertFalse(tree.contains("旧款茶盘"), "a disabled class stays out");

        // A level click and a click with `pk` both open the product list filtered by that class
        // id.
        out = run("store S001", "open ocolsm_categoryallplugin", "levelclick allgoodsclass 3000322");
        inOrder(out, "open ocolsm_productmoblist NewWindow classId=3000322", "rows goodslist = 1");
        out = run("store S001", "open ocolsm_categoryallplugin", "click allgoodsclass pk=3000331");
        assertTrue(out.contains("open ocolsm_productmoblist NewWindow classId=3000331"));
    }

    @Test
    void productListFiltersOrdersAndOpensTheDetail() {
        Runner r = new Runner(List.of());
        List<String> out = exec(r, "store S001", "open ocolsm_productmoblist classId=3000331");
        // With no sort chosen the list shows 2 rows, each with its image, name, SPU, material and
        // price.
        inOrder(out, "rows goodslist = 2",
                "row goodslist[0] id=3000402 limg=" + FS + "item/3000402.png lname=玻璃公道杯 spuid=0 materielid=3000412 lprice=¥35.00",
                "row goodslist[1] id=1300002 limg=" + FS + "item/1300002.png lname=陶瓷茶具套装 spuid=0 materielid=1600002 lprice=¥99.00");
        // Each pair is a sort command and the id expected first. Index 2 is that first row,
        // because the lines are the echo, then the row count, then the rows. For example, min
        // price descending puts the 99.00 set ahead of the 35.00 cup.
        for (String[] order : new String[][]{{"minpricesort m=desc", "1300002"}, {"createtimesort m=asc", "1300002"},
                {"createtimesort m=desc", "3000402"}, {"comprehensivesort m=asc", "3000402"}}) {
            out = exec(r, "search f=" + order[0]);
            assertTrue(out.get(2).startsWith("row goodslist[0] id=" + order[1] + " "), order[0] + ": " + out);
        }
        out = exec(r, "select goodslist 0");
        // The detail view is opened with its mixed-case name, and the item id is also passed as
        // `pk`.
        assertTrue(out.contains("open ocolsm_ProductMobDetail NewWindow pk=3000402 itemid=3000402 spuid=0"), out.toString());

        // A class filter and a name filter combine: only the white tea item under that class
        // remains.
        out = run("store S001", "open ocolsm_productmoblist classId=3000321 itemName=白茶");
        inOrder(out, "rows goodslist = 1");
        assertTrue(out.get(out.indexOf("rows goodslist = 1") + 1).startsWith("row goodslist[0] id=3000401 "));
    }

    @Test
    void productListIsPaged() {
        Runner r = new Runner(List.of());
        // Eleven items are saved in a class no other item uses, with prices 1 to 11, so paging has
        // exactly 11 rows to split.
        for (int i = 1; i <= 11; i++) {
            DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType("ocolmm_itemsale_content"));
            row.set("channelid", 1100001L);
            row.set("itemid", 3000600L + i);
            row.set("itemname", "测试商品" + i);
            row.set("thumbnail", "t.png");
            row.set("minmemberprice", new BigDecimal(i));
            row.set("itemclass", 3000399L);
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
        List<String> out = exec(r, "store S001", "open ocolsm_productmoblist classId=3000399");
        inOrder(out, "rows goodslist = 10");
        // The first page holds 10 rows, starting with the first saved item.
        assertTrue(out.get(out.indexOf("rows goodslist = 10") + 1).startsWith("row goodslist[0] id=3000601 "));
        out = exec(r, "page 2");
        assertEquals("rows goodslist = 1", out.get(1));
        assertTrue(out.get(2).startsWith("row goodslist[0] id=3000611 ") && out.get(2).endsWith("lprice=¥11.00"), out.get(2));
    }

    @Test
    void exchangeRateIsTheLatestInEffectElseOne() {
        new Runner(List.of());
        // A null first argument gives a rate of one without any lookup result.
        assertEquals(BigDecimal.ONE, ProductHelper.getExchangeRate(null, 1L, new java.util.Date()));
        // The rate in effect on the given date is the latest one that started by then, so two
        // dates get two different rates. A date before any rate, or a currency pair with no rate,
        // falls back to one.
        assertEquals(0, new BigDecimal("7.25").compareTo(ProductHelper.getExchangeRate(1000101L, 3000501L, date("2024-08-01"))));
        assertEquals(0, new BigDecimal("7.1").compareTo(ProductHelper.getExchangeRate(1000101L, 3000501L, date("2024-03-01"))));
        assertEquals(BigDecimal.ONE, ProductHelper.getExchangeRate(1000101L, 3000501L, date("2023-12-31")));
        assertEquals(BigDecimal.ONE, ProductHelper.getExchangeRate(1000101L, 1000001L, date("2024-08-01")));
    }

    private static java.util.Date date(String s) {
        return DataConvert.toDate(s);
    }
}
