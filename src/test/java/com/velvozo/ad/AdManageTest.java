/*
 * Tests AdManage against the test server whose base URL is server.base(), which records every
 * request it gets. Ad requests go through AdManage.AdRequest and end in an Answer, whose done flag
 * ends the wait. Parsing is tested by calling parserAd and parserThirdParty directly on JSON
 * strings. Beacons and exception reports are checked by finding the recorded requests by path or
 * host.
 */
package com.velvozo.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velvozo.ad.Listener.AdManageListener;
import com.velvozo.adserver.AdServer;

import org.junit.Test;

import java.util.Arrays;

public class AdManageTest extends HostApp {

    /** What an AdManageListener was handed. */
    static class Answer implements AdManageListener {
        WebServiceDO.ResultDO result;
        String adid;
        WebServiceDO.thirdPartyItem thirdParty;
        String errorUrl;
        /**
         * Each of the three callbacks sets this flag, so a wait ends on whichever outcome arrives;
         * the fields of outcomes that did not come stay null.
         */
        boolean done;

        @Override
        public void getJsonObj(WebServiceDO.ResultDO rdo, String adid) {
            this.result = rdo;
            this.adid = adid;
            done = true;
        }

        @Override
        public void getThirdPartyJsonObj(WebServiceDO.thirdPartyItem item) {
            thirdParty = item;
            done = true;
        }

        @Override
        public void getOnRequestErrorURL(String errorURL) {
            errorUrl = errorURL;
            done = true;
        }
    }

    /**
     * Runs one AdRequest for the zone and returns the Answer once any of its callbacks has fired.
     */
    private Answer request(String zone) {
        AdManage.AdRequest request = new AdManage.AdRequest(activity);
        Answer answer = new Answer();
        request.setZoneId(zone);
        request.setOnAdManageLoaded(answer);
        request.execute();
        Waits.until(() -> answer.done);
        return answer;
    }

    @Test
    public void adRequestHandsOnTheZonesAdWithAdidZero() {
        Answer answer = request("101");

        // The request sends adid=0 and the listener gets the same adid back.
        assertEquals("0", answer.adid);
        assertEquals("1", answer.result.result);
        assertEquals(1, answer.result.item.bannerType);
        assertEquals(server.base() + "/assets/banner.png", answer.result.item.bannerImage);
        assertEquals("1", answer.result.item.bannerSize);
        // The ad call goes to host ad.adnetwork.example. Its query starts with the zone, then
        // adid, lat, lng and the network code n. Further on it holds the app id, o=6, d=2, an
        // empty i, the SDK version and dn.
        AdServer.Request sent = server.requests("/adserver/app.json").get(0);
        assertEquals("ad.adnetwork.example", sent.host);
        assertTrue(sent.query, sent.query.startsWith("z=101&adid=0&lat=0&lng=0&n="));
        assertTrue(sent.query, sent.query.contains("&appid=" + activity.getPackageName() + "&o=6&d=2&i=&v=3.8.1&dn="));
    }

    @Test
    public void unknownZoneGivesResultZero() {
        // A zone the server does not know yields result "0" with no item. It comes through
        // getJsonObj, not the error callback.
        Answer answer = request("4242");

        assertEquals("0", answer.result.result);
        assertNull(answer.result.item);
    }

    @Test
    public void serverErrorGivesAnErrorUrl() {
        Answer answer = request("950");

        // Zone 950 brings HTTP status 500. The error URL carries errorType=5 and statusCode=500,
        // and getJsonObj is never called.
        assertEquals("https://t.adnetwork.example/e?p=0&errorType=5&statusCode=500", answer.errorUrl);
        assertNull(answer.result);
    }

    @Test
    public void thirdPartyListsComeThroughWebserviceConnect() {
        AdManage.AdRequest request = new AdManage.AdRequest(activity);
        Answer answer = new Answer();
        request.setOnAdManageLoaded(answer);
        // With type 2 the fetched JSON comes back through getThirdPartyJsonObj as imp and click
        // lists. No zone is set for this call.
        request.webserviceConnect(server.base() + "/assets/third_party.json", 2);
        Waits.until(() -> answer.done);

        assertEquals(Arrays.asList("https://imp.thirdparty.example/i?c=1"), answer.thirdParty.getImp());
        assertEquals(Arrays.asList("https://click.thirdparty.example/c?c=1"), answer.thirdParty.getClick());
    }

    @Test
    public void failingThirdPartyFetchReportsItsError() {
        AdManage.AdRequest request = new AdManage.AdRequest(activity);
        Answer answer = new Answer();
        request.setOnAdManageLoaded(answer);
        // A URL with no scheme cannot be fetched. The error URL reports errorType=6, statusCode=-1
        // and exception=IO. An exception report is also sent, and its percent-encoded filename
        // path holds /0/IO/0/.
        request.webserviceConnect("tracker.example/list.json", 2);
        // Waits for a non-empty error URL rather than the done flag, so an empty error string
        // would not end the wait.
        Waits.until(() -> answer.errorUrl != null && !answer.errorUrl.isEmpty());

        assertEquals("https://t.adnetwork.example/e?p=0&errorType=6&statusCode=-1&catch=error&lineNum=0&exception=IO", answer.errorUrl);
        assertTrue(sent("/sdk_exception").query.contains("%2F0%2FIO%2F0%2F"));
    }

    @Test
    public void parserAdReadsImageAndSplashItems() {
        // For an image item, the top-level p goes to result.p, the item's bannerContent to
        // bannerImage, and the item's "P" in capitals to item.p. hasAction is absent from the JSON
        // and comes back as "0".
        WebServiceDO.ResultDO image = AdManage.parserAd("{\"result\":\"1\",\"p\":\"top\",\"item\":{\"bannerType\":1,"
                + "\"bannerUrlType\":\"2\",\"bannerUrl\":\"https://a.example/\",\"bannerContent\":\"https://a.example/i.png\","
                + "\"impTarck\":\"https://t.example/i\",\"thirdPartyTrack\":\"1\",\"P\":\"1:2:3:4\"}}");
        assertEquals("top", image.p);
        assertEquals("https://a.example/i.png", image.item.bannerImage);
        assertEquals("https://t.example/i", image.item.impTarck);
        assertEquals("1", image.item.thirdPartyTrack);
        assertEquals("1:2:3:4", image.item.p);
        assertEquals("0", image.item.hasAction);

        // For bannerType 6, bannerContent is an object. Its background, video and lBtnUrl fill
        // bannerImage, videoUrl and leftUrl, and zone.interstitial_ad fills interstitial_ad. Its
        // topUrl replaces the item's own bannerUrl.
        WebServiceDO.ResultDO splash = AdManage.parserAd("{\"result\":\"1\",\"item\":{\"bannerType\":6,"
                + "\"bannerUrl\":\"https://ignored.example/\",\"zone\":{\"interstitial_ad\":\"0\"},\"bannerContent\":"
                + "{\"background\":\"b.png\",\"video\":\"v.mp4\",\"lBtnImg\":\"l.png\",\"rBtnImg\":\"r.png\","
                + "\"lBtnUrl\":\"https://l.example/\",\"rBtnUrl\":\"https://r.example/\",\"topUrl\":\"https://top.example/\"}}}");
        assertEquals("0", splash.item.interstitial_ad);
        assertEquals("b.png", splash.item.bannerImage);
        assertEquals("v.mp4", splash.item.videoUrl);
        assertEquals("https://l.example/", splash.item.leftUrl);
        assertEquals("https://top.example/", splash.item.bannerUrl);

        // Text that is not JSON gives null rather than an exception.
        assertNull(AdManage.parserAd("<html>not json</html>"));

        // A type 6 item whose bannerContent is a plain string still parses, and the splash fields
        // are left as empty strings.
        WebServiceDO.ResultDO bare = AdManage.parserAd("{\"result\":\"1\",\"item\":{\"bannerType\":6,\"bannerContent\":\"none\"}}");
        assertEquals("", bare.item.interstitial_ad);
        assertEquals("", bare.item.bannerImage);
    }

    @Test
    public void parserThirdPartyReadsListsAndReportsAMissingOne() {
        AdManage adManage = new AdManage();
        WebServiceDO.thirdPartyItem both = adManage.parserThirdParty("{\"imp\":[\"https://i1\",\"https://i2\"],\"click\":[\"https://c1\"]}");
        assertEquals(Arrays.asList("https://i1", "https://i2"), both.getImp());
        assertEquals(Arrays.asList("https://c1"), both.getClick());

        // With click missing, imp is still read and click stays the empty list it starts as. A
        // JSONException report goes to exception-collector.example with ADID, P and SDK header
        // lines and the parser's message naming the missing key.
        WebServiceDO.thirdPartyItem impOnly = adManage.parserThirdParty("{\"imp\":[\"https://i1\"]}");
        assertEquals(Arrays.asList("https://i1"), impOnly.getImp());
        assertTrue(impOnly.getClick().isEmpty());
        AdServer.Request report = sent("/sdk_exception");
        assertEquals("exception-collector.example", report.host);
        assertTrue(report.query.contains("%2F0%2FJSONException%2F0%2F"));
        assertTrue(report.body, report.body.startsWith("ADID=0\nP=0\nSDK=3.8.1\n"));
        assertTrue(report.body, report.body.contains("No value for click"));
    }

    @Test
    public void feebackUrlSendsItsBeacon() {
        // The beacon is a plain GET of the given URL, with the query kept as given.
        new AdManage.feebackURL().execute("https://t.adnetwork.example/i?p=7&d=2");
        assertEquals("GET", sent("t.adnetwork.example/i?p=7&d=2").method);
    }

    @Test
    public void sendExceptionPostsTheReport() {
        // The arguments land in the report's filename as year-month/date/12/IOException/ad-id/,
        // followed by a number and a 36-character hex-and-hyphen token. The trace string becomes
        // the POST body.
        new AdManage().sendException("12", "ad-id", "the trace", "IOException");
        Waits.until(() -> !server.requests("/sdk_exception").isEmpty());

        AdServer.Request report = server.requests("/sdk_exception").get(0);
        assertEquals("POST", report.method);
        assertTrue(report.query, report.query.matches("bucket=cf-sdk-exception&filename=\\d{4}-\\d\\d%2F\\d{4}-\\d\\d-\\d\\d%2F12%2FIOException%2Fad-id%2F\\d+-[0-9a-f-]{36}"));
        assertEquals("the trace", report.body);
    }

    @Test
    public void chtHashIsTheSha256Prefix() {
        // Input "0" must give this exact 36-character lowercase hex string.
        assertEquals("5feceb66ffc86f38d952786c6d696c79c2db", AdManage.setCHTHashid36("0"));
    }
}
