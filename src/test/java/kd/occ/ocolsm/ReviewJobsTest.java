/*
 * Writes a review of a bought order line through the review form, lists an item's visible reviews
 * page by page, and checks that a member cannot review a line bought by someone else. Saved
 * reviews are read back by their text with reviews, so a refused submit can be shown to have
 * stored nothing.
 */
package kd.occ.ocolsm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import ocolsm.runner.Runner;

/** Product reviews: write one for a bought line, list a product's reviews (sample 11-review.sql). */
class ReviewJobsTest {

    private static final String FORM = "ocolsm_productmobcommentplugin";
    private static final String LIST = "ocolsm_productmobcommentlistplugin";

    /**
     * Returns a Runner logged into store S001 as the given member, ready for the form or list to
     * be opened.
     */
    private static Runner member(long memberId) {
        Runner r = new Runner(List.of());
        r.exec("store S001");
        r.exec("login " + memberId);
        return r;
    }

    /**
     * The query joins each review with its tag entries, so it yields one row per tag ordered by
     * entry seq, with the head fields repeated on every row.
     */
    private static DynamicObjectCollection reviews(String content) {
        return QueryServiceHelper.query("ocolmm_item_evaluate",
                "id,item.id item,ordernumber,creator.id creator,evaluategrade,evaluatecontent,isanonymity,evaluateshoworhide,"
                        + "ocolmm_evaluateentry.evaluatetag.id tag,ocolmm_evaluateentry.score score",
                new QFilter("evaluatecontent", "=", content).toArray(), "ocolmm_evaluateentry.seq");
    }

    @Test
    void writeReviewForBoughtLine() {
        Runner r = member(11000001);
        // opid names the order line; the form shows its item and order and one row per tag to
        // score, and no row appears for the other sample tags.
        List<String> out = r.exec("open " + FORM + " opid=11000211");
        assertTrue(out.contains("value itemname = 有机绿茶250g"), out.toString());
        assertTrue(out.contains("value orderid = 11000201"));
        assertTrue(out.contains("row goodslist[0] evaluatename=物流服务 evaluateid=11000101"));
        assertTrue(out.contains("row goodslist[1] evaluatename=服务态度 evaluateid=11000102"));
        assertFalse(out.stream().anyMatch(l -> l.contains("包装完好") || l.contains("门店环境")));

        // Submit checks the product rating first and then each tag in row order, naming the first
        // one missing, and saves nothing until all are set.
        assertTrue(r.exec("click submitcomment").contains("message 请对描述相符进行评分"));
        r.exec("change productStar 5");
        r.exec("change evaluatestar 4 row=0");
        assertTrue(r.exec("click submitcomment").contains("message 请对服务态度进行评分"));
        assertTrue(reviews("回购第三次").isEmpty());

        r.exec("change evaluatestar 3 row=1");
        r.exec("change productRemark 回购第三次");
        r.exec("change isAnonymous true");
        // With every score, the text and the anonymity flag set, submit saves and then opens the
        // after-sales list with ServersStatus=0.
        out = r.exec("click submitcomment");
        assertTrue(out.contains("message 评论成功") && out.contains("open ocolsm_productchangorrefund NewWindow ServersStatus=0"), out.toString());

        DynamicObjectCollection saved = reviews("回购第三次");
        // One review yields two rows, one per tag: grade 5 from productStar, scores 4 and 3 from
        // rows 0 and 1, and a shown flag of 1.
        assertEquals(2, saved.size());
        DynamicObject head = saved.get(0);
        assertEquals(1300001L, head.getLong("item"));
        assertEquals(11000201L, head.getLong("ordernumber"));
        assertEquals(11000001L, head.getLong("creator"));
        assertEquals(5, head.getInt("evaluategrade"));
        assertTrue(head.getBoolean("isanonymity"));
        assertEquals(1, head.getInt("evaluateshoworhide"));
        assertEquals(11000101L, saved.get(0).getLong("tag"));
        assertEquals(4, saved.get(0).getInt("score"));
        assertEquals(11000102L, saved.get(1).getLong("tag"));
        assertEquals(3, saved.get(1).getInt("score"));
    }

    @Test
    void listVisibleReviewsOfItemNewestFirst() {
        Runner r = member(11000001);
        // Item 1300001 has two visible reviews, newest first; each row starts with creator name,
        // time, star and text, followed by the item fields.
        List<String> out = r.exec("open " + LIST + " itemid=1300001");
        assertTrue(out.contains("rows goodslist = 2"), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("row goodslist[0] creatorname=李晓梅 createtime=2024-03-08 18:00:00 star=4 evaluatecontent=包装不错，发货很快。 "
                + "itemid=1300001 itemnumber=ITEM001 itemname=有机绿茶250g itemimg=http://localhost:8080/fs/item/1300001.png itemqty=1 ")));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("row goodslist[1] creatorname=王建国 createtime=2024-03-05 09:30:00 star=5 evaluatecontent=茶香清新，回甘明显。 ")));
        // Both reviews fit on the first page, so page 2 is empty.
        assertTrue(r.exec("page 2").contains("rows goodslist = 0"));
    }

    @Test
    void reviewOfLineNotBoughtByMemberIsRefused() {
        Runner r = member(2001);
        List<String> out = r.exec("open " + FORM + " opid=11000211");
        assertFalse(out.stream().anyMatch(l -> l.startsWith("value orderid")), out.toString());
        r.exec("change productStar 5");
        r.exec("change evaluatestar 5 row=0");
        r.exec("change evaluatestar 5 row=1");
        r.exec("change productRemark 不是我买的");
        assertTrue(r.exec("click submitcomment").contains("message 请验证所评价商品是否正确"));
        assertTrue(reviews("不是我买的").isEmpty());
    }
}
