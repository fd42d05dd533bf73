// Stand-in for the base data module's user service (occ/ocdbd): the member's profile from ocdbd_user.
package kd.occ.ocdbd.servicestub;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryUserByIdDTO;

public class UserService {
    private UserService() {
    }

    public static JSONObject queryUserById(QueryUserByIdDTO dto) {
        DynamicObject user = QueryServiceHelper.queryOne("ocdbd_user", "id,number,name,viplevelname,avatarurl,mobile",
                new QFilter("id", "=", dto.getUserId()).toArray());
        JSONObject result = new JSONObject();
        if (user == null) {
            result.put("code", "1");
            result.put("msg", "用户不存在");
            return result;
        }
        JSONObject data = new JSONObject();
        data.put("id", user.getLong("id"));
        data.put("number", user.getString("number"));
        data.put("name", user.getString("name"));
        data.put("vipLevelName", user.getString("viplevelname"));
        data.put("avatarUrl", user.getString("avatarurl") == null ? "" : user.getString("avatarurl"));
        data.put("mobile", user.getString("mobile"));
        result.put("code", "0");
        result.put("data", data);
        return result;
    }
}
