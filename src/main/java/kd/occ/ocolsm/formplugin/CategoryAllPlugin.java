/*
 * Builds a three-level category menu for a mobile page and opens a product list when a category is
 * clicked. On data load, getItemClasses asks a business service for the class standard applied to
 * platform value "7". It then queries the enabled classes of that standard and groups them by
 * level. Level-3 classes are nested under level 2 and level 2 under level 1 by matching parent id
 * to id. The level-1 list is bound as "allgoodsclass", and both click handlers open
 * "ocolsm_productmoblist" with the clicked record's key as "classId".
 */
package kd.occ.ocolsm.formplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.occ.ocepfp.common.entity.ExtDynamicObject;
import kd.occ.ocepfp.common.entity.LevelMenuEntity;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.common.util.PictureUtil;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.LevelClickEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;

/**
 * @descrition: 全部分类
 */

public class CategoryAllPlugin extends ExtBillViewPlugin {

    @Override
    public DynamicObject onDataLoad(LoadDataEvent event) {
        // The base load runs first, but its return value is dropped; this method binds its own
        // data object instead.
        super.onDataLoad(event);
        List<LevelMenuEntity> menus = getItemClasses(event);
        ExtDynamicObject data = new ExtDynamicObject();
        // The key equals the control id that onClick and onLevelClick switch on, so the bound menu
        // and the click routing share one name.
        data.put("allgoodsclass", menus);
        ((ExtBillView) this.getView()).bindData(data);

        //阻止动态数据重复绑定
        event.setPreventDefault(true);
        // Returning null, with preventDefault set above, leaves the view holding only the data
        // bound here.
        return null;
    }

    /**
     * 构建三级菜单分类树
     */
    private List<LevelMenuEntity> getItemClasses(LoadDataEvent event) {
        List<LevelMenuEntity> itemClasses = new ArrayList<>();
        QFilter qfilter = new QFilter("applyplatform", "=", "7");
        // The service returns rows with a classstandardid column; when it returns no rows, the
        // method skips everything and returns an empty list.
        DynamicObjectCollection colClassStandId = (DynamicObjectCollection) DispatchServiceHelper.invokeBizService("occ", "ocdbd",
                "ClassstandardApplyService", "query", new Object[]{"classstandardid", new QFilter[]{qfilter}});
        if (colClassStandId.size() > 0) {
            // Only the first row is read, so when several standards apply to the platform, the
            // classes of the others are not loaded.
            long classStandId = colClassStandId.get(0).getLong("classstandardid");
            qfilter = new QFilter("standard", "=", classStandId);
            qfilter.and(new QFilter("enable", "=", Boolean.TRUE));
            String filterField = "id,number,name,parent.id,level,picture";
            //查询分类
            DynamicObjectCollection classEntitys = (DynamicObjectCollection) DispatchServiceHelper.invokeBizService("bd", "gmc",
                    "ItemClassService", "query", new Object[]{filterField, new QFilter[]{qfilter}});
            // A null or empty class result also yields an empty list, so the view is bound to an
            // empty menu rather than null.
            if (null != classEntitys && classEntitys.size() > 0) {
                // 将分类对象转换成LevelMenuEntity，并按级次分组
                Map<Object, List<LevelMenuEntity>> levelItemClassesMap = classEntitys.stream().map(r -> {
                    LevelMenuEntity menu = new LevelMenuEntity();
                    menu.setId(r.getString("id"));
                    menu.setKey(r.getString("number"));
                    menu.setName(r.getString("name"));
                    menu.setParent(r.getString("parent.id"));
                    menu.setLevel(r.getString("level"));
                    menu.setIcon(PictureUtil.getFileServerUrl() + r.getString("picture"));
                    return menu;
                }).collect(Collectors.groupingBy(r -> r.getLevel(), Collectors.toList()));
                List<LevelMenuEntity> level1ItemClasses = levelItemClassesMap.get("1");
                List<LevelMenuEntity> level2ItemClasses = levelItemClassesMap.get("2");
                List<LevelMenuEntity> level3ItemClasses = levelItemClassesMap.get("3");
                //3级的children放到2级元素上
                if (level3ItemClasses != null && level2ItemClasses != null) {
                    // Level-3 items are grouped by parent id, and each level-2 item takes the
                    // group keyed by its own id, or null when it has none. Example: level-3 items
                    // with parent "10" become the children of the level-2 item whose id is "10".
                    Map<Object, List<LevelMenuEntity>> level3ItemClassesMap = getChildrenMap(level3ItemClasses, 3);
                    level2ItemClasses.forEach(r -> r.setChildren(level3ItemClassesMap.get(r.getId())));
                }
                //2级的children放到1级元素上
                if (level2ItemClasses != null && level1ItemClasses != null) {
                    // This works on the same level-2 objects that just received their children, so
                    // the level-1 list ends up carrying the whole three-level tree.
                    Map<Object, List<LevelMenuEntity>> level2ItemClassesMap = getChildrenMap(level2ItemClasses, 2);
                    level1ItemClasses.forEach(r -> r.setChildren(level2ItemClassesMap.get(r.getId())));
                }
                //1级分类放到结果列表中
                if (level1ItemClasses != null) {
                    // Only level-1 items are returned; a lower-level class whose parent is missing
                    // one level up cannot be reached from the result.
                    itemClasses.addAll(level1ItemClasses);
                }
            }
        }
        return itemClasses;
    }

    /**
     * Groups the given items by parent id; the level argument does not change the result.
     */
    private Map<Object, List<LevelMenuEntity>> getChildrenMap(List<LevelMenuEntity> levelItemClasses, int level) {
        return levelItemClasses.stream().collect(Collectors.groupingBy(r -> r.getParent(), Collectors.toList()));
    }

    @Override
    protected void onClick(ClickEvent event) {
        String eventId = event.getId();
        switch (eventId) {
            case "allgoodsclass":// 分类明细
                OpenParam openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setShowTitle(Boolean.TRUE);
                openParam.setViewId("ocolsm_productmoblist");
                // The clicked record's primary key becomes the product list's "classId" parameter;
                // a null key would make toString throw.
                openParam.addCustomParam("classId", event.getPkValue().toString());
                ((ExtBillView) this.getView()).showView(openParam);
                break;
            default:
                break;
        }
        super.onClick(event);
    }

    /**
     * Performs the same navigation as onClick for clicks on a level-menu entry.
     */
    public void onLevelClick(LevelClickEvent event) {
        String eventId = event.getId();
        switch (eventId) {
            case "allgoodsclass":// 分类明细
                OpenParam openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.NewWindow);
                openParam.setShowTitle(Boolean.TRUE);
                openParam.setViewId("ocolsm_productmoblist");
                openParam.addCustomParam("classId", event.getPkValue().toString());
                ((ExtBillView) this.getView()).showView(openParam);
                break;
            default:
                break;
        }
        super.onClick(event);
    }
}
