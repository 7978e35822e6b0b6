/*
 * Receives an ad request's parsed result and adid, third-party URL lists, or error URL.
 */
package com.velvozo.ad.Listener;

import com.velvozo.ad.WebServiceDO;

public interface AdManageListener {
    void getJsonObj(WebServiceDO.ResultDO rdo, String adid);

    void getThirdPartyJsonObj(WebServiceDO.thirdPartyItem item);

    void getOnRequestErrorURL(String errorURL);
}
