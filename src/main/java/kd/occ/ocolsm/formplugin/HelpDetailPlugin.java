/*
 * Loads a help article by the "billno" custom parameter into the "helpcontents" field, showing a
 * message when none is found.
 */
package kd.occ.ocolsm.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocolsm.business.article.ArticleHelper;

/**
 * @descrition: 帮助详情
 *
 */
public class HelpDetailPlugin extends ExtBillViewPlugin {

    @Override
    public DynamicObject onDataLoad(LoadDataEvent event) {
        // The base load runs first, and its result is returned unchanged; the article text is
        // written to billData separately.
        DynamicObject data = super.onDataLoad(event);
        String billNo=((ExtBillView)view).getExtCtx().getForm().getCustomParam().getString("billno");
        DynamicObject article= ArticleHelper.getHelp(billNo);
        if (article!=null){
            ((BillFormData) this.billData).updateValue("helpcontents", article.getString("articlecontent_tag"));
        }else{
            ((ExtBillView) view).showMessage("\u5e2e\u52a9\u4e0d\u5b58\u5728");
        }
        return  data;
    }
}
