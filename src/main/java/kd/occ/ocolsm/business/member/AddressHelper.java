package kd.occ.ocolsm.business.member;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import kd.occ.ocepfp.common.entity.ExtDynamicObject;

/**
 * The member's delivery addresses and the administrative divisions. Results are JSON objects with
 * code ("0" = success), message and data.
 */
public class AddressHelper {

    private static final String ADDRESS = "ocdbd_memberaddress";
    private static final String FIELDS = "id,contact,phone,countryid,districtid,addresstypeid,detailedaddress,isdefault";
    private static final String NOT_FOUND = "地址不存在";
    /** The callers' keys and the address fields they set. */
    private static final String[][] KEYS = {{"linkman", "contact"}, {"linkphone", "phone"}, {"countryid", "countryid"},
            {"provinceid", "provinceid"}, {"cityid", "cityid"}, {"districtid", "districtid"}, {"address", "detailedaddress"},
            {"isdefaultaddr", "isdefault"}, {"addrtypeid", "addresstypeid"}};

    /** data: an array of the member's addresses, oldest first. */
    public static JSONObject getAddresses(long memberId) {
        JSONArray data = new JSONArray();
        for (DynamicObject row : QueryServiceHelper.query(ADDRESS, FIELDS, new QFilter("memberid", "=", memberId).toArray(), "id")) {
            data.add(toJson(row));
        }
        return result("0", "", data);
    }

    /** data: the member's address with that id; code "1" when the member has no such address. */
    public static JSONObject getAddress(long memberId, long addressId) {
        DynamicObject row = QueryServiceHelper.queryOne(ADDRESS, FIELDS, ownAddress(memberId, addressId).toArray());
        return row == null ? result("1", NOT_FOUND, null) : result("0", "", toJson(row));
    }

    /** data: an array holding the member's default address, or empty. */
    public static JSONObject getDefaultAddress(long memberId) {
        QFilter filter = new QFilter("memberid", "=", memberId);
        filter.and(new QFilter("isdefault", "=", true));
        JSONArray data = new JSONArray();
        for (DynamicObject row : QueryServiceHelper.query(ADDRESS, FIELDS, filter.toArray(), "id")) {
            data.add(toJson(row));
        }
        return result("0", "", data);
    }

    /** Saves a new address of the member from the keys given (see KEYS); data: its id. */
    public static JSONObject addAddress(long memberId, ExtDynamicObject address) {
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(ADDRESS));
        row.set("memberid", memberId);
        copyKeys(address, row);
        SaveServiceHelper.save(new DynamicObject[]{row});
        keepOneDefault(memberId, row);
        return result("0", "", row.getLong("id"));
    }

    /** Changes only the keys given of the member's address "addressid"; code "1" when the member has no such address. */
    public static JSONObject updateAddress(long memberId, ExtDynamicObject address) {
        long addressId = address.getLong("addressid");
        if (!QueryServiceHelper.exists(ADDRESS, ownAddress(memberId, addressId).toArray())) {
            return result("1", NOT_FOUND, null);
        }
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(ADDRESS));
        row.set("id", addressId);
        copyKeys(address, row);
        SaveServiceHelper.update(row);
        keepOneDefault(memberId, row);
        return result("0", "", addressId);
    }

    /** Deletes the member's address; code "1" when the member has no such address. */
    public static JSONObject deleteAddress(long memberId, long addressId) {
        QFilter[] filters = ownAddress(memberId, addressId).toArray();
        if (!QueryServiceHelper.exists(ADDRESS, filters)) {
            return result("1", NOT_FOUND, null);
        }
        SaveServiceHelper.delete(ADDRESS, filters);
        return result("0", "", addressId);
    }

    /** The district with its parents: id, fullname ("省_市_区"), fullids, countryid. */
    public static ExtDynamicObject getFullDivision(long districtId) {
        ExtDynamicObject region = new ExtDynamicObject();
        List<String> names = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        String countryId = "";
        long id = districtId;
        while (id > 0) {
            DynamicObject division = QueryServiceHelper.queryOne("bd_admindivision", "id,name,parent.id parentid,countryid",
                    new QFilter("id", "=", id).toArray());
            if (division == null) {
                break;
            }
            names.add(0, division.getString("name"));
            ids.add(0, division.getString("id"));
            countryId = division.getString("countryid");
            id = division.getLong("parentid");
        }
        region.put("id", ids.isEmpty() ? 0L : districtId);
        region.put("fullname", String.join("_", names));
        region.put("fullids", String.join("_", ids));
        region.put("countryid", countryId);
        return region;
    }

    private static QFilter ownAddress(long memberId, long addressId) {
        QFilter filter = new QFilter("id", "=", addressId);
        filter.and(new QFilter("memberid", "=", memberId));
        return filter;
    }

    /** Sets the address fields whose keys the caller gave. */
    private static void copyKeys(ExtDynamicObject address, DynamicObject row) {
        for (String[] key : KEYS) {
            if (address.containsKey(key[0])) {
                row.set(key[1], address.get(key[0]));
            }
        }
    }

    /** When the saved address is the default, the member's other addresses stop being it. */
    private static void keepOneDefault(long memberId, DynamicObject saved) {
        if (!saved.getBoolean("isdefault")) {
            return;
        }
        QFilter filter = new QFilter("memberid", "=", memberId);
        filter.and(new QFilter("isdefault", "=", true));
        filter.and(new QFilter("id", "!=", saved.getLong("id")));
        for (DynamicObject other : QueryServiceHelper.query(ADDRESS, "id", filter.toArray())) {
            DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(ADDRESS));
            row.set("id", other.getLong("id"));
            row.set("isdefault", false);
            SaveServiceHelper.update(row);
        }
    }

    static JSONObject toJson(DynamicObject row) {
        JSONObject address = new JSONObject();
        address.put("id", row.getLong("id"));
        address.put("contact", row.getString("contact"));
        address.put("phone", row.getString("phone"));
        address.put("countryId", row.getLong("countryid"));
        address.put("districtId", row.getLong("districtid"));
        address.put("addressTypeId", row.getLong("addresstypeid"));
        address.put("detailedAddress", row.getString("detailedaddress"));
        address.put("defaultAddress", row.getBoolean("isdefault"));
        return address;
    }

    static JSONObject result(String code, String message, Object data) {
        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("message", message);
        result.put("data", data);
        return result;
    }
}
