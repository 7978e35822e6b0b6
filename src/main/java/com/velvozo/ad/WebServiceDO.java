package com.velvozo.ad;

import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Data objects of the ad server's answers and of the feedback calls. The inner classes are not
 * static: callers write new WebServiceDO().new ResultDO().
 */
public class WebServiceDO {

    /**
     * The only value, and WebServiceConnect handles every call as a feedback beacon.
     */
    public enum ParserType {
        ParserFeeBack
    }

    /**
     * One answer of app.json: result "0" means no ad, and item is null then.
     */
    public class ResultDO {
        /**
         * "1" comes with an ad in item.
         */
        public String result;
        public String error_msg;
        public String p;
        public ItemDO item;
    }

    /**
     * The ad itself, as parserAd reads it; which fields are set depends on bannerType.
     */
    public class ItemDO {
        /**
         * Type 1 is an image ad. Type 6 has its video fields parsed from a nested bannerContent
         * object, and the scroll listeners play ivVideo only for 6.
         */
        public int bannerType;
        public String bannerSize;
        public String bannerUrlType;
        /**
         * For type 6, parserAd puts bannerContent.topUrl here in place of the item's own
         * bannerUrl.
         */
        public String bannerUrl;
        /**
         * Type 1 reads the JSON key bannerContent. Type 6 reads bannerContent.background, and gets
         * "" when bannerContent is not an object.
         */
        public String bannerImage;
        public String bannerFBContent;
        public String mediaType;
        public String impTarck;
        public String icon;
        public String iconDisplay;
        public String iconUrl;
        /**
         * For type 6 read from item.zone, and "" when absent.
         */
        public String interstitial_ad;
        public String videoUrl;
        public String leftImage;
        public String rightImage;
        public String leftUrl;
        public String rightUrl;
        public String topUrl;
        public String vTrack;
        public String tilte;
        public String body;
        public String advertiser;
        public String buttonText;
        public String imagURL;
        public String v_videoUrl;
        public String v_imageUrl;
        public String fv_videoUrl;
        public String fv_imageUrl;
        public String fv_topBtnUrl;
        public String fv_bottomBtnUrl;
        public String fv_vTrack;
        public String hasTrack;
        public String trackUrl;
        public String thirdPartyTrack;
        public String thirdPartyTrackUrl;
        public String bluekaiValue;
        public String clickMarco;
        /**
         * "0" when the JSON gives none.
         */
        public String hasAction;
        public String p;
    }

    /**
     * Third-party impression and click URLs; both lists start empty.
     */
    public class thirdPartyItem {
        /**
         * Both lists start empty, so a list missing from the JSON reads as empty, never null.
         */
        private List<String> imp = new ArrayList<String>();
        private List<String> click = new ArrayList<String>();

        public List<String> getImp() {
            return imp;
        }

        /**
         * Keeps the given list itself, not a copy.
         */
        public void setImp(List<String> imp) {
            this.imp = imp;
        }

        public List<String> getClick() {
            return click;
        }

        public void setClick(List<String> click) {
            this.click = click;
        }
    }

    /**
     * One call for WebServiceConnect: the URL to fetch and how its answer is read.
     */
    public class WebServiceFuncDO {
        public String FuncName;
        public String WebServiceUrl;
        public WebServiceDO.ParserType ParserType;
        public List<BasicNameValuePair> lstParams;
    }
}
