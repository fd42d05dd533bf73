package kd.occ.ocolsm.common.util;

/**
 * Order status labels as the member sees them.
 */
public class OrderUtil {

    /** Labels of order statuses 1..8: 2 is partly paid, 4 partly shipped. */
    private static final String[] STATUS_LABELS = {"", "待付款", "待付款", "待发货", "待发货", "待收货", "已收货", "已完成", "已取消"};

    /**
     * The label of an order status for the given text set (only type 1, the member's view, is
     * used). Unknown codes give "".
     */
    public static String getOrderStatusInfo(long type, long orderStatus) {
        return orderStatus > 0 && orderStatus < STATUS_LABELS.length ? STATUS_LABELS[(int) orderStatus] : "";
    }
}
