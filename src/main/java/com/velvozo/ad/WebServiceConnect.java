package com.velvozo.ad;

import android.content.Context;
import android.os.AsyncTask;

import com.velvozo.ad.Listener.AdManageListener;

/**
 * Sends one WebServiceFuncDO off the main thread. ParserFeeBack, the only parser type, GETs the
 * URL as a beacon and leaves its body unread, so neither the context nor a listener is needed;
 * the result is the HTTP status, 0 on failure.
 */
public class WebServiceConnect extends AsyncTask<WebServiceDO.WebServiceFuncDO, Void, Integer> {

    /**
     * Both arguments are ignored and may be null.
     */
    public WebServiceConnect(Context context, AdManageListener listener) {
    }

    @Override
    protected Integer doInBackground(WebServiceDO.WebServiceFuncDO... funcs) {
        // Only the first func is sent, and only its URL is read; FuncName, ParserType and
        // lstParams play no part.
        return new AdManage.feebackURL().doInBackground(funcs[0].WebServiceUrl);
    }
}
