package kd.occ.ocolsm.business.article;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Help and news articles (ocolmm_article), found by bill number among the enabled articles of
 * that type.
 */
public class ArticleHelper {

    private static final String HELP = "1";
    private static final String NEWS = "2";

    /** The enabled help article with that bill number; null when there is none. */
    public static DynamicObject getHelp(String billNo) {
        return getArticle(billNo, HELP);
    }

    /** The enabled news article with that bill number; null when there is none. */
    public static DynamicObject getNews(String billNo) {
        return getArticle(billNo, NEWS);
    }

    private static DynamicObject getArticle(String billNo, String articleType) {
        if (billNo == null) {
            return null;
        }
        QFilter filter = new QFilter("billno", "=", billNo);
        filter.and(new QFilter("articletype", "=", articleType));
        filter.and(new QFilter("enable", "=", true));
        return QueryServiceHelper.queryOne("ocolmm_article", "id,billno,articletype,articlecontent_tag", filter.toArray());
    }
}
