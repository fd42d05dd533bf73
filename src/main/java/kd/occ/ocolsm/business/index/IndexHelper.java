package kd.occ.ocolsm.business.index;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.occ.ocepfp.common.entity.ExtDynamicObject;

/**
 * Home page content of a channel: carousel, navigation icons, custom ad blocks and floors.
 */
public class IndexHelper {

    public static long getHomeContentId(long channelId) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static DynamicObjectCollection getFlashAds(long homeId) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static DynamicObjectCollection getLmAds(long homeId) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static DynamicObjectCollection getCustomAds(long homeId) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static DynamicObjectCollection getFloorAds(long homeId) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static List<ExtDynamicObject> getAds(List<Long> adIds) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static List<ExtDynamicObject> getFloorItems(List<Long> floorIds) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static List<ExtDynamicObject> getFloors(List<Long> floorIds) {
        throw new UnsupportedOperationException("issue 3");
    }
}
