package com.velvozo.ad.example;

import android.app.Activity;
import android.os.Bundle;

import com.velvozo.ad.AdSize;
import com.velvozo.ad.AdView;
import com.velvozo.ad.Listener.AdViewListener;

/** A host app's screen with one banner: it loads a zone and shows the ad once it is there. */
public class BannerExampleActivity extends Activity {

    public static final String ZONE = "zone";
    public AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adView = new AdView(this);
        setContentView(adView);
        adView.setOnAdViewLoaded(new AdViewListener() {
            @Override
            public void OnAdViewLoadSuccess() {
                // The ad is shown only after a successful load; failure and click are ignored.
                adView.show();
            }

            @Override
            public void OnAdViewLoadFail() {
            }

            @Override
            public void OnAdViewClickToAd() {
            }
        });
        // Tests pick the zone through the intent extra; without one, zone 101 is loaded.
        adView.getAd(getIntent().getIntExtra(ZONE, 101), AdSize.MA320X50);
    }
}
