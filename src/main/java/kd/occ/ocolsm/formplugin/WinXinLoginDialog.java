/*
 * Closes the dialog when the user clicks "ungrant" to decline authorization, first writing the
 * request URL from the click's custom parameters to the error log; every click then goes on to the
 * base class.
 */
package kd.occ.ocolsm.formplugin;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;
import kd.occ.ocolsm.common.util.ObjectUtil;

public class WinXinLoginDialog  extends ExtBillViewPlugin {
	private static Log Logger  = LogFactory.getLog(IndexPlugin.class);
	//不授权时记录请求地址并关闭页面
	@Override
	public void onClick(ClickEvent clickevent) {
		String eventId = clickevent.getId();
		switch (eventId) {
		case "ungrant":
			// The fixed prefix tags the entry so declined logins and their request URLs can be
			// found in the log.
			Logger.error("WinXinLoginDialog_ungrant"+ObjectUtil.toString(clickevent.getCustomParam().getString("requestUrl"),""));
			((ExtBillView)view).closeView();
			break;
		default:
			break;
		}
		super.onClick(clickevent);
	}
}
