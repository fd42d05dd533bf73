package kd.occ.ocolsm.business.cart;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocepfp.common.entity.ExtDynamicObject;

/**
 * The member's cart (ocolsm_cartxml) and checkout: item prices, pay types, shipping, freight,
 * exchange data, order and invoice creation.
 */
public class CartHelper {

    public static void addCartItems(long channelId, long memberId, List<DynamicObject> rows) {
        throw new UnsupportedOperationException("issue 4");
    }

    public static List<JSONObject> getCartItemDetails(long channelId, long memberId, boolean isOnlySelectChecked) {
        throw new UnsupportedOperationException("issue 5");
    }

    public static void updateCartQtyById(long memberId, long cartId, BigDecimal qty) {
        throw new UnsupportedOperationException("issue 5");
    }

    public static void updateCartCheckedByIds(long memberId, List<Long> cartIds, boolean checked) {
        throw new UnsupportedOperationException("issue 5");
    }

    public static void deleteCartByIds(long memberId, List<Long> cartIds) {
        throw new UnsupportedOperationException("issue 5");
    }

    public static List<JSONObject> getBuyNowItemDetails(long channelId, long itemId, long auxpropId, long spuId, long qty) {
        throw new UnsupportedOperationException("issue 6");
    }

    public static DynamicObjectCollection getPaymentType(long channelId) {
        throw new UnsupportedOperationException("issue 6");
    }

    public static DynamicObjectCollection getShipping(long channelId) {
        throw new UnsupportedOperationException("issue 6");
    }

    public static DynamicObject GetCityFreight(long channelId, long shippingId, long cityId) {
        throw new UnsupportedOperationException("issue 6");
    }

    public static BigDecimal GetShipAmount(DynamicObject cityFreight, DynamicObjectCollection items) {
        throw new UnsupportedOperationException("issue 6");
    }

    public static BigDecimal GetShipAmount(DynamicObject cityFreight, List<JSONObject> items) {
        throw new UnsupportedOperationException("issue 6");
    }

    public static List<JSONObject> getShipPriceItemDetails(long channelId, long shipItemId, long auxpropId, BigDecimal shipAmount) {
        throw new UnsupportedOperationException("issue 6");
    }

    public static ExtDynamicObject getExchangeData(long saleOrgId, long currencyId, Date date) {
        throw new UnsupportedOperationException("issue 6");
    }

    public static OperationResult CreateOrder(DynamicObject orders, List<ExtDynamicObject> itemPrices,
            List<ExtDynamicObject> receivePays, List<ExtDynamicObject> productAmounts) {
        throw new UnsupportedOperationException("issue 6");
    }

    /** Saves a new order invoice; the result holds its id and a message that can be shown. */
    public static OperationResult CreateOrderInvoice(DynamicObject orderInvoice) {
        SaveServiceHelper.save(new DynamicObject[]{orderInvoice});
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        result.setMessage("发票申请已提交");
        result.getSuccessPkIds().add(orderInvoice.getPkValue());
        return result;
    }
}
