// Stand-in for the shop base module's WeChat Pay trade helper (kd.occ.ocbase): billing is not rebuilt.
package kd.occ.ocbase.business.payhelper;

import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

public class WxPayTradeHelper {
    private WxPayTradeHelper() {
    }

    public static JSONObject checkQueryAndCancel(String outTradeNo, JSONObject queryResponse, JSONObject payResponse,
            Map<String, String> payConfig, String billNo, long memberId, Date time, long channelId) {
        throw new UnsupportedOperationException("issue 7");
    }
}
