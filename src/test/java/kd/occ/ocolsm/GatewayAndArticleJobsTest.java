/*
 * Checks store entry, the mini-program grant and login dialogs, and the help and news detail pages
 * through the `Runner`, asserting only on the lines each command prints. JUnit builds a new
 * instance for each test method, so each test gets its own runner with no store chosen.
 */
package kd.occ.ocolsm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import ocolsm.runner.Runner;

/**
 * Issue 2's jobs through the runner: entering a store, the WeChat grant page and login dialogs, and
 * the help and news articles.
 */
class GatewayAndArticleJobsTest {

    private final Runner runner = new Runner(List.of());

    @Test
    void enteringAStorePutsItsIdAndAppCredentialsInTheContext() {
        List<String> first = runner.exec("store S001");
        List<String> second = runner.exec("store S002");
        // The store command prints exactly its echo followed by the store id, app id and app
        // secret, in that order.
        assertEquals(List.of("> store S001", "storeid = 1200001", "appid = wx10000000000s001", "appsecret = secret-s001"), first);
        assertTrue(second.contains("storeid = 1200002"), second.toString());
        // Switching to a second store replaces the context values, so the first store's app id is
        // no longer printed.
        assertFalse(second.contains("appid = wx10000000000s001"), second.toString());
    }

    @Test
    void grantOpensTheLoginDialogAndUngrantGoesBackByTheRequestUrl() {
        runner.exec("open ocolsm_mpgrantplugin");
        assertTrue(runner.exec("click grant").contains("open ocolsm_weixinlogindialog Pop"));
        runner.exec("open ocolsm_mpgrantplugin");
        // Ungranting with a request URL that names a view opens `index`. Without a URL, ungranting
        // falls back to the member center.
        assertTrue(runner.exec("click ungrant requestUrl=https://m.shop/?viewId=ocolsm_cart").contains("open index NewWindow"));
        runner.exec("open ocolsm_mpgrantplugin");
        assertTrue(runner.exec("click ungrant").contains("open ocolsm_center NewWindow"));
    }

    @Test
    void bothLoginDialogsCloseOnUngrant() {
        runner.exec("open ocolsm_weixinlogindialog");
        assertTrue(runner.exec("click ungrant").contains("close"));
        // Both dialog view names, the `weixin` and the `winxin` spelling, close on ungrant, with
        // or without a request URL.
        runner.exec("open ocolsm_winxinlogindialog");
        assertTrue(runner.exec("click ungrant requestUrl=/m?viewId=ocolsm_center").contains("close"));
    }

    @Test
    void articlesShowTheirContentOrSayTheyAreMissing() {
        assertTrue(runner.exec("open ocolsm_helpdetailplugin billno=HELP002").stream()
                .anyMatch(l -> l.startsWith("value helpcontents = <p>")));
        // Articles are looked up by bill number per kind, so a news number opened on the help page
        // reports that the help is missing.
        assertTrue(runner.exec("open ocolsm_helpdetailplugin billno=NEWS001").contains("message 帮助不存在"));
        assertTrue(runner.exec("open ocolsm_newsdetailplugin billno=NEWS002").stream()
                .anyMatch(l -> l.startsWith("value newscontents = <p>")));
        assertTrue(runner.exec("open ocolsm_newsdetailplugin billno=NOPE").contains("message 新闻不存在"));
    }
}
