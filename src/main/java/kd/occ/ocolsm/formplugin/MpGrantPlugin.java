/*
 * Drives a bill view that shows the mall logo and handles "grant" and "ungrant" clicks. The mall
 * configuration is read once per plugin instance, and onDataLoad builds the logo image only when
 * that read gave a record. On grant, beforeOperation and onClick work as a pair. Ungrant picks the
 * index view or the center view from the request URL and opens it in a new window.
 */
package kd.occ.ocolsm.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocepfp.common.entity.ImgObject;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.common.util.StringUtil;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.event.SelectionEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocolsm.business.config.ConfigHelper;

public class MpGrantPlugin extends ExtBillViewPlugin {
    /**
     * Read once when the plugin is built; onDataLoad uses it only as a null check, and the logo
     * path comes from a separate ConfigHelper call.
     */
    private DynamicObject mallInfoCache=ConfigHelper.getMallInfoCache();

    public void afterBindData(LoadDataEvent event) {
    }

    @Override
    public DynamicObject onDataLoad(LoadDataEvent event) {
        if(mallInfoCache!=null){
            String mallLogo= ConfigHelper.getMallLogo();
            ImgObject img = new ImgObject();
            // absolute logo URLs are used as they are, others are relative to the file server
            if(mallLogo.indexOf("http")>-1) {
                img.setSrc(mallLogo);
            }else img.setSrc(PictureUtil.getFileServerUrl()+mallLogo);
            getBillData().updateValue("logoimg", img);
        }
        return super.onDataLoad(event);
    }

    // the default "grant" operation is suppressed; onClick opens the login dialog instead
    public void beforeOperation(SelectionEvent event, DynamicObject[] dataObjects) {
        if (event.getId().equals("grant")) {
            event.setPreventDefault(true);
        }
    }


    public void onClick(ClickEvent clickevent) {
        String eventId= clickevent.getId();
        switch (eventId){
            case ("grant"):{
                OpenParam openParam = new OpenParam();
                openParam.setViewId("ocolsm_weixinlogindialog");
                openParam.setPostion(OpenParam.OpenPosition.Custom);
                openParam.setTarget(OpenParam.OpenTarget.Pop);
                ((ExtBillView) getView()).showView(openParam);
                break;
            }
            case ("ungrant"):{
                String requestUrl= clickevent.getCustomParam().getString("requestUrl");
                OpenParam openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                // The match must start at index 2 or later, so "?viewId=ocolsm_cart" (match at
                // index 1) still opens ocolsm_center, while "/p?viewId=ocolsm_cart" (index 3)
                // opens index.
                if(StringUtil.isNotNull(requestUrl) && requestUrl.indexOf("viewId=ocolsm_cart")>1){
                    openParam.setViewId("index");
                }else openParam.setViewId("ocolsm_center");
                ((ExtBillView) this.view).showView(openParam);
                break;
            }
        }
        // The parent handler runs after both branches and for any other click id.
        super.onClick(clickevent);
    }

}
