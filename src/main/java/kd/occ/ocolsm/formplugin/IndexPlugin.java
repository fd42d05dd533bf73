/*
 * Builds a mall home page and opens other views from its clicks. When the instance is created it
 * reads the channel and mall caches and resolves a home content id, which every ad and floor
 * loader uses. initView adds navigation and custom ad controls to the "lmad" and "customAd"
 * panels. onDataLoad fills the logo, the swiper1 carousel and the product floors, where the floor
 * at sorted position i owns the controls, entry and fields that end in i. The click handlers read
 * those same names back: onRowSelected scans the floor grids to find an item's SPU, onClick opens
 * the view encoded in a floor's more link, and onSearch opens the product list.
 */
package kd.occ.ocolsm.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.occ.ocepfp.common.entity.ExtDynamicObject;
import kd.occ.ocepfp.common.entity.ImgObject;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.core.form.control.Control;
import kd.occ.ocepfp.core.form.control.controls.FlexPanel;
import kd.occ.ocepfp.core.form.control.controls.Img;
import kd.occ.ocepfp.core.form.control.controls.LatticePanel;
import kd.occ.ocepfp.core.form.control.controls.Panel;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.InitViewEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.event.SearchEvent;
import kd.occ.ocepfp.core.form.event.SelectAllEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocolsm.business.config.ConfigHelper;
import kd.occ.ocolsm.business.index.IndexHelper;
import kd.occ.ocolsm.common.util.StringUtil;

public class IndexPlugin extends ExtBillViewPlugin {
    /**
     * Used only to log failures of setFloorAd in onDataLoad.
     */
    private static Log Logger = LogFactory.getLog(IndexPlugin.class);

    /**
     * Both caches are read once, when the plugin instance is created. channelCache supplies the
     * channel id and the currency sign, and mallInfoCache supplies the page title.
     */
    private DynamicObject channelCache = ConfigHelper.getChannelCache();
    private DynamicObject mallInfoCache = ConfigHelper.getMallInfoCache();

    /**
     * Resolved when the instance is created, from the channel's id, so channelCache must be
     * initialized above this field. Every ad and floor query below uses this same home content id.
     */
    private long homeContentId = IndexHelper.getHomeContentId(channelCache.getLong("channelid.id"));

    /**
     * Adds the navigation and custom ad child controls while the view is set up, before onDataLoad
     * fills any values.
     */
    @Override
    public boolean initView(InitViewEvent initViewEvent) {

        setLmAd();
        setCustomAd();

        return false;
    }

    /**
     * The page title is the mall name from the cached mall info.
     */
    public String initPageTitle(InitViewEvent initViewEvent) {
        return mallInfoCache.getString("name");
    }

    @Override
    public DynamicObject onDataLoad(LoadDataEvent event){
        // The base load runs first so that billData holds the data object the updates below write
        // into. The logo URL is the file server prefix joined to the configured logo path.
        super.onDataLoad(event);
        ((BillFormData) billData).updateValue("logoimg", PictureUtil.getFileServerUrl() + ConfigHelper.getMallLogo());

        setFlashAd();

        // A failure in the floor section is only logged. The page still returns its data, with the
        // logo and carousel already filled.
        try {
            setFloorAd();
        } catch (IOException e) {
            Logger.error("setFloorAd方法发生异常，原因是：" + e);
        }

        return ((BillFormData) billData).getDataObject();

    }

    public void afterBindData(LoadDataEvent event) {
    }

    public void onSearch(SearchEvent event){
        // A missing filter param gives an empty search text, which is still passed as itemName to
        // the product list view.
        String searchinput = event.getFilterParam() == null ? "" : (String) event.getFilterParam().get("searchinput");

        OpenParam openParam = new OpenParam();
        //设置打开方式，有新标签页签或新窗口
        openParam.setTarget(OpenParam.OpenTarget.NewWindow);
        openParam.setShowTitle(Boolean.TRUE);
        openParam.setViewId("ocolsm_productmoblist");
        openParam.addCustomParam("itemName", searchinput);
        ((ExtBillView) getView()).showView(openParam);
    }

    @Override
    protected void onRowSelected(SelectAllEvent event) {
        // The row index alone does not identify the floor, because each floor grid numbers its own
        // rows from zero.
        Object pkValue = event.getCurrentRow().getPkValue();
        int index = event.getCurrentRow().getRow();

        // Stays "0" when no floor grid has a matching row, and that value is still sent to the
        // detail view.
        String spuid = "0";

        //获取前端选中行对应的SPU
        for (int i = 0; i < 7; i++) {
            // Looks at the same row index in grids flooritem0 to flooritem6 and keeps the grid
            // whose row id equals the selected key. Example: row 2 with key 88, where flooritem0
            // row 2 has id 41 and flooritem1 row 2 has id 88, so spuid1 is read.
            DynamicObject entryRowData = ((BillFormData) getBillData()).getEntryRowData("flooritem" + i, index);
            // Grids with no row at this index, such as floors with fewer items, are skipped.
            if(entryRowData == null){
                continue;
            }
            String itemid = entryRowData.getString("id");
            if(itemid.equals(pkValue.toString())){
                spuid = entryRowData.getString("spuid" + i);
                break;
            }
        }

        OpenParam openParam = new OpenParam();
        //设置要打开的页面标识
        openParam.setViewId("ocolsm_productmobdetail");
        // The detail view receives the item key and the SPU found above as custom params.
        openParam.addCustomParam("itemid", pkValue.toString());
        openParam.addCustomParam("spuid", spuid);
        //设置打开方式，有新标签页签或新窗口
        openParam.setTarget(OpenParam.OpenTarget.NewWindow);
        ((ExtBillView) view).showView(openParam);
    }

    @Override
    protected void onClick(ClickEvent event) {

        String eventId = event.getId();

        // Only the seven floor "more" buttons are handled here; any other click id falls through
        // with no action.
        switch (eventId){
            case "floor0more":
            case "floor1more":
            case "floor2more":
            case "floor3more":
            case "floor4more":
            case "floor5more":
            case "floor6more":
                // Reads the link that setFloorAd stored under "floor<i>morelink". For example,
                // floor2more reads floor2morelink.
                String link = ((BillFormData) getBillData()).getString(eventId + "link");

                OpenParam openParam = new OpenParam();
                //设置打开方式，有新标签页签或新窗口
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setShowTitle(Boolean.TRUE);

                // An optional "view:" prefix is dropped, matched in any letter case. Example:
                // "View:ocolsm_productmoblist&cat=12" gives the view id ocolsm_productmoblist and
                // the custom param cat=12.
                if(link.toLowerCase(Locale.ENGLISH).startsWith("view:")){
                    link = link.substring(5);
                }
                String[] arrayLink = link.split("&");
                openParam.setViewId(arrayLink[0]);

                //带有自定义参数
                if(arrayLink.length > 1){
                    for (int i = 1; i < arrayLink.length; i++) {
                        // Each extra segment is read as key=value: the text before the first '='
                        // is the key and the next segment is the value.
                        openParam.addCustomParam(arrayLink[i].split("=")[0], arrayLink[i].split("=")[1]);
                    }
                }

                ((ExtBillView) getView()).showView(openParam);
        }
    }

    /**
     * Fills the swiper1 carousel. It loads the home page's carousel entries, fetches the ads they
     * name, orders them by entry sort and turns each ad into an image with the ad's picture and
     * link.
     */
    private void setFlashAd(){

        DynamicObjectCollection colFlashAdEntry = IndexHelper.getFlashAds(homeContentId);

        //获取所有首页轮播广告Id
        List<Long> lstFlashId = colFlashAdEntry.stream().map(r->r.getLong("adId")).collect(Collectors.toList());

        //获取所有首页轮播广告
        List<ExtDynamicObject> lstFlashAd = IndexHelper.getAds(lstFlashId);

        //根据广告Id获取广告排序
        Map<Long, List<DynamicObject>> mapFlashAdIdSort = colFlashAdEntry.stream().collect(Collectors.groupingBy(r->r.getLong("adId"),Collectors.toList()));
        // Copies each entry's sort onto its ad, and the first entry's sort wins when an ad id
        // repeats. Every fetched ad needs an entry with its id. Example: entries (ad 7, sort 2)
        // and (ad 5, sort 1) put ad 5 before ad 7.
        lstFlashAd.forEach(r-> r.put("sort", mapFlashAdIdSort.get(r.getLong("id")).get(0).getInt("sort")));

        //按排序规则升序排序
        Collections.sort(lstFlashAd, new Comparator<ExtDynamicObject>(){
            @Override
            public int compare(ExtDynamicObject s1, ExtDynamicObject s2) {
                return s1.getInt("sort").compareTo(s2.getInt("sort"));
            }
        });

        // Image ids are "img" plus the ad id, so the example above yields img5 and then img7.
        List<ImgObject> lstImg = new ArrayList<>(lstFlashAd.size());
        for(ExtDynamicObject item : lstFlashAd){
            ImgObject img = new ImgObject();
            img.setId("img" + item.getId());
            img.setSrc(PictureUtil.getFileServerUrl() + item.getString("adImg"));
            img.setHref(item.getString("url"));
            lstImg.add(img);
        }

        ((BillFormData) billData).updateValue("swiper1", lstImg);
    }

    /**
     * Adds one clickable image per navigation ad to the lmad lattice panel. It uses the same
     * fetch, sort-copy and ordering steps as the carousel, keyed by each entry's lmId.
     */
    private void setLmAd() {

        DynamicObjectCollection colLmEntity = IndexHelper.getLmAds(homeContentId);

        //获取所有导航广告Id
        List<Long> lstLmId = colLmEntity.stream().map(r->r.getLong("lmId")).collect(Collectors.toList());

        //获取所有首页导航广告
        List<ExtDynamicObject> lstLm = IndexHelper.getAds(lstLmId);

        //根据广告Id获取广告排序
        Map<Long, List<DynamicObject>> mapLmIdSort = colLmEntity.stream().collect(Collectors.groupingBy(r->r.getLong("lmId"),Collectors.toList()));
        lstLm.forEach(r-> r.put("sort", mapLmIdSort.get(r.getLong("id")).get(0).getInt("sort")));
        // Sorts ascending by the copied sort, so the first image in lmad has the lowest sort. Each
        // image id is the bare ad id.
        lstLm.sort(Comparator.comparing(r -> r.getInt("sort")));

        // Navigation ads become 60x60 clickable images with the ad name below, added in sort order.
        LatticePanel latticepanel = (LatticePanel) ((ExtBillView) getView()).getControl("lmad");

        for(ExtDynamicObject item : lstLm){

            Img img = new Img();
            img.setId(item.getId().toString());
            img.setSrc(PictureUtil.getFileServerUrl() + item.getString("adImg"));
            img.setWidth("60");
            img.setHeight("60");
            img.setLabel(item.getString("name"));
            img.setLabelPosition(Control.LabelPosition.Bottom);
            img.setClickable(true);
            img.setHref(item.getString("url"));
            latticepanel.addControl(img);
        }

    }

    /**
     * Builds the custom ad area. Entries are grouped by sort and template type, each group becomes
     * one panel laid out by its template, and the panels are added to customAd in ascending sort.
     */
    private void setCustomAd() {
        DynamicObjectCollection colCustomAdEntry = IndexHelper.getCustomAds(homeContentId);

        List<ExtDynamicObject> lstCustomAdEntry = new ArrayList<>();
        // Copies the needed entry fields into ExtDynamicObject maps so that each entry can later
        // carry its fetched ads under adEntry.
        for (DynamicObject data : colCustomAdEntry) {
            ExtDynamicObject customAdEntry = new ExtDynamicObject();
            customAdEntry.put("id", data.getString("id"));
            customAdEntry.put("templateType", data.getString("templateType"));
            customAdEntry.put("sort", data.getString("sort"));
            customAdEntry.put("adId", data.getString("adId"));
            customAdEntry.put("subSort", data.getString("subSort"));
            lstCustomAdEntry.add(customAdEntry);
        }
        //获取所有自定义广告Id
        List<Long> lstAdId = lstCustomAdEntry.stream().map(r->r.getLong("adId")).collect(Collectors.toList());

        //获取所有自定义广告
        List<ExtDynamicObject> lstAd = IndexHelper.getAds(lstAdId);

        Map<Long, List<ExtDynamicObject>> mapAdEntry = lstAd.stream().collect(Collectors.groupingBy(r->r.getLong("id"),Collectors.toList()));
        // adEntry holds the list of fetched ads whose id equals the entry's adId; getRowData takes
        // the first of them.
        lstCustomAdEntry.forEach(r->r.put("adEntry", mapAdEntry.get(r.getLong("adId"))));

        //按排序规则升序排序
        Collections.sort(lstCustomAdEntry, new Comparator<ExtDynamicObject>(){
            @Override
            public int compare(ExtDynamicObject s1, ExtDynamicObject s2) {
                return s1.getInt("sort").compareTo(s2.getInt("sort"));
            }
        });

        // The key joins sort and template type, so sort 2 with template 3 gives "2_3". The
        // LinkedHashMap keeps the sorted order, so panels appear lowest sort first. Entries
        // sharing both values form one panel, one entry per image slot.
        Map<String, List<ExtDynamicObject>> mapCustomTemplateAd = lstCustomAdEntry.stream().collect(Collectors.groupingBy(r-> r.getInt("sort") + "_" + r.getInt("templateType"),LinkedHashMap::new,Collectors.toList()));
        Panel customAd = (Panel) ((ExtBillView) getView()).getControl("customAd");

        for (Map.Entry<String, List<ExtDynamicObject>> entry : mapCustomTemplateAd.entrySet()){
            String sort_templateType = entry.getKey();
            List<ExtDynamicObject> lstCustomAd = entry.getValue();

            // Every entry in a group has the same sort, and Collections.sort is stable, so the
            // group keeps its order from the outer sort.
            Collections.sort(lstCustomAd, new Comparator<ExtDynamicObject>(){
                @Override
                public int compare(ExtDynamicObject s1, ExtDynamicObject s2) {
                    return s1.getInt("sort").compareTo(s2.getInt("sort"));
                }
            });

            // The template type is the part after the underscore, so "2_3" selects case 3. A value
            // outside 1 to 6 adds no panel.
            int templateType = Integer.parseInt(sort_templateType.split("_")[1]);
            switch(templateType){
                // Template 1: one full-width image in a single-column lattice.
                case 1:
                    LatticePanel latticePanel = new LatticePanel();
                    latticePanel.setCols(1);

                    Img img = new Img();
                    ExtDynamicObject r = getRowData(lstCustomAd, 0);
                    img.setSrc(PictureUtil.getFileServerUrl() + r.getString("adImg"));
                    img.setId(r.getId().toString());
                    img.setHref(r.getString("url"));
                    latticePanel.addChild(img);

                    customAd.addControl(latticePanel);

                    break;
                // Template 2: two images side by side, each with flex 1 so they share the row
                // equally. The group needs at least two entries.
                case 2:
                    FlexPanel panel = new FlexPanel();

                    img = new Img();
                    r = getRowData(lstCustomAd, 0);
                    img.setSrc(PictureUtil.getFileServerUrl() + r.getString("adImg"));
                    img.setId(r.getId().toString());
                    img.setFlex("1");
                    img.setHref(r.getString("url"));
                    panel.addChild(img);

                    img = new Img();
                    r = getRowData(lstCustomAd, 1);
                    img.setSrc(PictureUtil.getFileServerUrl() + r.getString("adImg"));
                    img.setId(r.getId().toString());
                    img.setFlex("1");
                    img.setHref(r.getString("url"));
                    panel.addChild(img);

                    customAd.addControl(panel);

                    break;
                // Template 3: three equal images in one row, from the group's first three entries.
                case 3:
                    panel = new FlexPanel();

                    img = new Img();
                    r = getRowData(lstCustomAd, 0);
                    img.setSrc(PictureUtil.getFileServerUrl() + r.getString("adImg"));
                    img.setId(r.getId().toString());
                    img.setFlex("1");
                    img.setHref(r.getString("url"));
                    panel.addChild(img);

                    img = new Img();
                    r = getRowData(lstCustomAd, 1);
                    img.setSrc(PictureUtil.getFileServerUrl() + r.getString("adImg"));
                    img.setId(r.getId().toString());
                    img.setFlex("1");
                    img.setHref(r.getString("url"));
                    panel.addChild(img);

                    img = new Img();
                    r = getRowData(lstCustomAd, 2);
                    img.setSrc(PictureUtil.getFileServerUrl() + r.getString("adImg"));
                    img.setId(r.getId().toString());
                    img.setFlex("1");
                    img.setHref(r.getString("url"));
                    panel.addChild(img);

                    customAd.addControl(panel);

                    break;
                // Template 4: four equal images in one row, from the group's first four entries.
                case 4:
                    panel = new FlexPanel();

                    img = new Img();
                    r = getRowData(lstCustomAd, 0);
                    img.setSrc(PictureUtil.getFileServerUrl() + r.getString("adImg"));
                    img.setId(r.getId().toString());
                    img.setFlex("1");
                    img.setHref(r.getString("url"));
                    panel.addChild(img);

                    img = new Img();
                    r = getRowData(lstCustomAd, 1);
                    img.setSrc(PictureUtil.getFileServerUrl() + r.getString("adImg"));
                    img.setId(r.getId().toString());
                    img.setFlex("1");
                    img.setHref(r.getString("url"));
                    panel.addChild(img);

                    img = new Img();
                    r = getRowData(lstCustomAd, 2);
                    img.setSrc(PictureUtil.getFileServerUrl() + r.getString("adImg"));
                    img.setId(r.getId().toString());
                    img.setFlex("1");
                    img.setHref(r.getString("url"));
                    panel.addChild(img);

                    img = new Img();
                    r = getRowData(lstCustomAd, 3);
                    img.setSrc(PictureUtil.getFileServerUrl() + r.getString("adImg"));
                    img.setId(r.getId().toString());
                    img.setFlex("1");
                    img.setHref(r.getString("url"));
                    panel.addChild(img);

                    customAd.addControl(panel);

                    break;
                // Template 5: the first image sits on the left, and a single-column panel on the
                // right stacks the second and third images. Each side has flex 1.
                case 5:
                    panel = new FlexPanel();

                    img = new Img();
                    r = getRowData(lstCustomAd, 0);
                    img.setSrc(PictureUtil.getFileServerUrl() + r.getString("adImg"));
                    img.setId(r.getId().toString());
                    img.setFlex("1");
                    img.setHref(r.getString("url"));
                    panel.addChild(img);

                    LatticePanel rightPanel = new LatticePanel();
                    rightPanel.setId("rightPanel");
                    rightPanel.setCols(1);
                    rightPanel.setFlex("1");
                    panel.addChild(rightPanel);

                    img = new Img();
                    r = getRowData(lstCustomAd, 1);
                    img.setSrc(PictureUtil.getFileServerUrl() + r.getString("adImg"));
                    img.setId(r.getId().toString());
                    img.setFlex("1");
                    img.setHref(r.getString("url"));
                    rightPanel.addChild(img);

                    img = new Img();
                    r = getRowData(lstCustomAd, 2);
                    img.setSrc(PictureUtil.getFileServerUrl() + r.getString("adImg"));
                    img.setId(r.getId().toString());
                    img.setFlex("1");
                    img.setHref(r.getString("url"));
                    rightPanel.addChild(img);

                    customAd.addControl(panel);

                    break;
                // Template 6: the mirror of template 5, with the first two images stacked on the
                // left and the third image on the right.
                case 6:
                    panel = new FlexPanel();

                    LatticePanel leftPanel = new LatticePanel();
                    leftPanel.setId("leftPanel");
                    leftPanel.setCols(1);
                    leftPanel.setFlex("1");
                    panel.addChild(leftPanel);

                    img = new Img();
                    r = getRowData(lstCustomAd, 0);
                    img.setSrc(PictureUtil.getFileServerUrl() + r.getString("adImg"));
                    img.setId(r.getId().toString());
                    img.setFlex("1");
                    img.setHref(r.getString("url"));
                    leftPanel.addChild(img);

                    img = new Img();
                    r = getRowData(lstCustomAd, 1);
                    img.setSrc(PictureUtil.getFileServerUrl() + r.getString("adImg"));
                    img.setId(r.getId().toString());
                    img.setFlex("1");
                    img.setHref(r.getString("url"));
                    leftPanel.addChild(img);

                    img = new Img();
                    r = getRowData(lstCustomAd, 2);
                    img.setSrc(PictureUtil.getFileServerUrl() + r.getString("adImg"));
                    img.setId(r.getId().toString());
                    img.setFlex("1");
                    img.setHref(r.getString("url"));
                    panel.addChild(img);

                    customAd.addControl(panel);

                    break;
            }
        }
    }

    /**
     * Returns the first fetched ad for the entry at index in a template group. The group must have
     * an entry at that index, and that entry must have at least one ad with its adId.
     */
    private final ExtDynamicObject getRowData(List<ExtDynamicObject> lstCustomAd, int index){
        List<ExtDynamicObject> lstAdEntry = (List<ExtDynamicObject>)lstCustomAd.get(index).get("adEntry");
        return lstAdEntry.get(0);
    }

    /**
     * Fills the product floors. Floors are ordered by entry sort, and the floor at position i
     * drives flooradimg<i>, floor<i>, flooritem<i> and floor<i>morelink. Items come from getItems
     * and are added in floor-item sort order.
     */
    private void setFloorAd() throws IOException {

        DynamicObjectCollection colFloorEntry = IndexHelper.getFloorAds(homeContentId);

        List<ExtDynamicObject> lstFloorEntry = new ArrayList<>();
        // Keeps floorId and sort from each floor entry so that the floors can be ordered by it
        // later.
        for (DynamicObject data : colFloorEntry) {
            ExtDynamicObject floorEntry = new ExtDynamicObject();
            floorEntry.put("floorId", data.getString("floorId"));
            floorEntry.put("sort", data.getString("sort"));
            lstFloorEntry.add(floorEntry);
        }
        //获取楼层Id
        List<Long> lstFloorId = colFloorEntry.stream().map(r->r.getLong("floorId")).collect(Collectors.toList());

        //获取楼层商品
        List<ExtDynamicObject> lstFloorItemEntry = IndexHelper.getFloorItems(lstFloorId);

        //按楼层商品排序升序排序
        Collections.sort(lstFloorItemEntry, new Comparator<ExtDynamicObject>(){
            @Override
            public int compare(ExtDynamicObject s1, ExtDynamicObject s2) {
                return s1.getInt("sort").compareTo(s2.getInt("sort"));
            }
        });

        //获取所有楼层商品Id
        List<Long> lstItemId = lstFloorItemEntry.stream().map(r->r.getLong("itemId")).collect(Collectors.toList());

        //获取所有楼层商品
        List<ExtDynamicObject> lstItem = getItems(lstItemId);

        //获取楼层
        List<ExtDynamicObject> lstFloor = IndexHelper.getFloors(lstFloorId);

        Map<Long, List<ExtDynamicObject>> mapFloorEntry = lstFloorEntry.stream().collect(Collectors.groupingBy(r->r.getLong("floorId"),Collectors.toList()));
        // Uses the same first-entry rule as the carousel: each floor takes the sort of its first
        // entry, and every fetched floor needs an entry.
        lstFloor.forEach(r-> r.put("sort", mapFloorEntry.get(r.getLong("floorId")).get(0).getInt("sort")));

        //按排序规则升序排序
        Collections.sort(lstFloor, new Comparator<ExtDynamicObject>(){
            @Override
            public int compare(ExtDynamicObject s1, ExtDynamicObject s2) {
                return s1.getInt("sort").compareTo(s2.getInt("sort"));
            }
        });

        int count = lstFloor.size();
        ExtDynamicObject item = new ExtDynamicObject();
        for (int i=0; i < count; i++){

            //填充商品信息
            Long floorId = lstFloor.get(i).getLong("floorId");
            // Picks this floor's items from the list already sorted by item sort, so rows are
            // added in that order.
            List<ExtDynamicObject> lstPerFloorItem = lstFloorItemEntry.stream().filter(r->r.getLong("floorId").longValue() == floorId.longValue()).collect(Collectors.toList());

            for (ExtDynamicObject floorItem : lstPerFloorItem) {
                // Looks up the product data by item id. An item the service did not return is
                // skipped and gets no row.
                List<ExtDynamicObject> lstPerItem = lstItem.stream().filter(r->r.getLong("itemId").longValue() == floorItem.getLong("itemId").longValue()).collect(Collectors.toList());
                if(lstPerItem.size() > 0){
                    item = lstPerItem.get(0);

                    //填充实体集合
                    DynamicObject viewItem = ((BillFormData)billData).addEntryRow("flooritem" + i);
                    // id carries the item key that onRowSelected compares against. The spuid,
                    // image, name and price fields carry the floor suffix, such as spuid2 in
                    // flooritem2.
                    viewItem.set("id", item.getLong("itemId"));
                    viewItem.set("spuid" + i, item.getLong("spuid"));
                    viewItem.set("limg" + i, PictureUtil.getFileServerUrl() + item.getString("picture1"));
                    viewItem.set("lname"+ i, item.getString("name"));
                    // The price is the member price formatted with 2 decimals and the channel's
                    // currency sign.
                    viewItem.set("lprice" + i, StringUtil.setSign(item.getBigDecimal("memberPrice"), 2, channelCache.getString("channelid.currency.sign")));
                }
            }

            //控件显示
            ((ExtBillView) view).hide("flooradimg" + i, false);
            ((ExtBillView) view).hide("floor" + i, false);
            ((ExtBillView) view).hide("flooritem" + i, false);

            //设置控件数据
            ImgObject img = new ImgObject();
            // Once the floor's three controls are shown, the floor banner takes the floor's
            // picture and link, and the heading takes its name.
            img.setSrc(PictureUtil.getFileServerUrl() + lstFloor.get(i).getString("adImg"));
            img.setHref(lstFloor.get(i).getString("url"));
            ((BillFormData) billData).updateValue("flooradimg" + i, img);

            ((BillFormData) billData).updateValue("floor" + i, lstFloor.get(i).getString("name"));

            String link = lstFloor.get(i).getString("link");
            // The more button stays hidden unless the floor has a link. The stored link is what
            // onClick parses when floor<i>more is clicked.
            if(link.length() > 0){
                ((BillFormData) billData).updateValue("floor" + i + "morelink", link);

                ((ExtBillView) view).hide("floor" + i + "more", false);
            }
        }
    }

    /**
     * Fetches product data for the given item ids from ItemSaleContentService for the current
     * channel. Each returned item is mapped to the keys that setFloorAd reads: itemId, spuid,
     * picture1, name and memberPrice, plus shortTitle.
     */
    private List<ExtDynamicObject> getItems(List<Long> lstItemId){
        List<ExtDynamicObject> lstItem = new ArrayList<>();

        // Ids are passed as strings, in the same order as the input list.
        String[] arrayItemId = new String[lstItemId.size()];
        String[] arrayAuxpropId = new String[lstItemId.size()];
        for (int i = 0; i < lstItemId.size(); i++) {
            arrayItemId[i] = lstItemId.get(i).toString();
            arrayAuxpropId[i] = "0";
        }

        //返回值附加字段
        HashMap<String, String> map = new HashMap<>();
        // Serialized to the JSON object {"itemid.id":"itemid"} and passed as the extra-fields
        // argument; the itemid read below becomes itemId.
        map.put("itemid.id","itemid");
        String appendFields = SerializationUtils.toJsonString(map);

        // An empty id list skips the service call and returns an empty list.
        if(lstItemId.size() > 0){
            JSONObject returnData =  (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocdbd", "ItemSaleContentService", "queryItemListByItemIds",
                    new Object[]{"ocolmm_itemsale_content", String.valueOf(channelCache.getLong("channelid.id")), arrayItemId, appendFields});
            // Only the response code "0000" is read as success. Any other code shows the response
            // msg and returns an empty list.
            if("0000".equals(returnData.get("code").toString())){
                JSONArray items = returnData.getJSONArray("data");
                for (int i = 0; i < items.size(); i++){
                    JSONObject item = items.getJSONObject(i);
                    ExtDynamicObject itemData = new ExtDynamicObject();
                    itemData.put("itemId", item.get("itemid"));
                    itemData.put("spuid", item.get("spuid"));
                    itemData.put("picture1", item.get("thumbnail").toString());
                    itemData.put("name", item.get("itemname").toString());
                    itemData.put("memberPrice", item.get("minmemberprice").toString());
                    itemData.put("shortTitle", item.get("shorttitle").toString());
                    lstItem.add(itemData);
                }
            } else{
                ((ExtBillView) view).showMessage(returnData.get("msg").toString());
            }
        }

        return lstItem;
    }
}
