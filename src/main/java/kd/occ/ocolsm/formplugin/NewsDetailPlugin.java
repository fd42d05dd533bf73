/*
 * Fills a news detail form: after the base load, it fetches the article by the form's "billno"
 * parameter and copies its content into the newscontents field.
 */
package kd.occ.ocolsm.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocolsm.business.article.ArticleHelper;

public class NewsDetailPlugin extends ExtBillViewPlugin {

    @Override
    public DynamicObject onDataLoad(LoadDataEvent event) {
        DynamicObject data = super.onDataLoad(event);
        String billNo = ((ExtBillView) view).getExtCtx().getForm().getCustomParam().getString("billno");
        DynamicObject article = ArticleHelper.getNews(billNo);

        // When no article is found, the loaded data is returned unchanged and a message is shown.
        if (article != null) {
            ((BillFormData) billData).updateValue("newscontents", article.getString("articlecontent_tag"));
        } else {
            ((ExtBillView) view).showMessage("新闻不存在");
        }
        return data;
    }
}
