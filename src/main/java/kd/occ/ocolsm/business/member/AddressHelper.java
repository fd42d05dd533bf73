package kd.occ.ocolsm.business.member;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import kd.occ.ocepfp.common.entity.ExtDynamicObject;

/**
 * The member's delivery addresses and the administrative divisions. Results are JSON objects with
 * code ("0" = success), message and data.
 */
public class AddressHelper {

    private static final String ADDRESS = "ocdbd_memberaddress";
    private static final String FIELDS = "id,contact,phone,countryid,districtid,addresstypeid,detailedaddress,isdefault";

    public static JSONObject getAddresses(long memberId) {
        throw new UnsupportedOperationException("issue 5");
    }

    public static JSONObject getAddress(long memberId, long addressId) {
        throw new UnsupportedOperationException("issue 5");
    }

    /** data: an array holding the member's default address, or empty. */
    public static JSONObject getDefalutAddress(long memberId) {
        QFilter filter = new QFilter("memberid", "=", memberId);
        filter.and(new QFilter("isdefault", "=", true));
        JSONArray data = new JSONArray();
        for (DynamicObject row : QueryServiceHelper.query(ADDRESS, FIELDS, filter.toArray(), "id")) {
            data.add(toJson(row));
        }
        return result("0", "", data);
    }

    public static JSONObject addAddress(long memberId, ExtDynamicObject address) {
        throw new UnsupportedOperationException("issue 5");
    }

    public static JSONObject updateAddress(long memberId, ExtDynamicObject address) {
        throw new UnsupportedOperationException("issue 5");
    }

    public static JSONObject deleteAddress(long memberId, long addressId) {
        throw new UnsupportedOperationException("issue 5");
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
