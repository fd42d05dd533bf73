/*
 * Closes the dialog when the user clicks "ungrant" to decline authorization; every click, matched
 * or not, is then passed on to the base class.
 */
package kd.occ.ocolsm.formplugin;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;

public class WeiXinLoginDialog  extends ExtBillViewPlugin {
	private static Log Logger  = LogFactory.getLog(IndexPlugin.class);
	//不授权时关闭页面
	@Override
	public void onClick(ClickEvent clickevent) {
		String eventId = clickevent.getId();
		switch (eventId) {
		case "ungrant":
			((ExtBillView)view).closeView();
			break;
		default:
			break;
		}
		super.onClick(clickevent);
	}
}
