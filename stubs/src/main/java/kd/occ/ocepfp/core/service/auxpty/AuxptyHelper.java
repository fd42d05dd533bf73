// Stand-in for the portal framework's spec service (kd.occ.ocepfp): spec details and names by id.
package kd.occ.ocepfp.core.service.auxpty;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocepfp.common.entity.Auxpty;

public class AuxptyHelper {
    private static final String DETAIL = "entryentity_specmap.id id,entryentity_specmap.itemid itemid,entryentity_specmap.auxptyid auxptyid,"
            + "entryentity_specmap.spumapids spumapids,entryentity_specmap.spumapname spumapname";

    /** The SPU spec-map detail (an ocdbd_spu entry row) with that id: itemid, auxptyid, spumapids, spumapname; null when none. */
    public static DynamicObject getAuxptyDynamicObjectByDetailId(long detailId) {
        return QueryServiceHelper.queryOne("ocdbd_spu", DETAIL, new QFilter("entryentity_specmap.id", "=", detailId).toArray());
    }

    /** The item's auxiliary property (ocdbd_itemauxpty) with that id, named; an empty name when none. */
    public static Auxpty getAuxptyName(long auxptyId) {
        DynamicObject auxpty = QueryServiceHelper.queryOne("ocdbd_itemauxpty", "name", new QFilter("id", "=", auxptyId).toArray());
        return new Auxpty(auxpty == null ? "" : auxpty.getString("name"));
    }

    /** The SPU spec-map detail of that auxiliary property, named by its spec values; an empty name when none. */
    public static Auxpty getSpuDetail(long auxptyId) {
        DynamicObject detail = QueryServiceHelper.queryOne("ocdbd_spu", DETAIL,
                new QFilter("entryentity_specmap.auxptyid", "=", auxptyId).toArray());
        return new Auxpty(detail == null ? "" : detail.getString("spumapname"));
    }
}
