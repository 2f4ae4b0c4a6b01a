package jp.co.privonia.gnadsdk;

/**
 * [ja]広告配信時にコールバックされるリスナーです。
 * [en]Called back as ads load and as their browsers open and close.
 **/
public interface GNAdEventListener
{
    /**
     * Each callback is passed the view the event came from, so one listener can serve several
     * views.
     */
    void onReceiveAd(GNAdView adView);

    void onFaildToReceiveAd(GNAdView adView);

    void onStartInternalBrowser(GNAdView adView);

    void onStartExternalBrowser(GNAdView adView);

    void onTerminateInternalBrowser(GNAdView adView);
}
