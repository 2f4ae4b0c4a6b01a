package jp.co.privonia.gnadsdk;

import java.util.ArrayList;

/**
 * Receives the outcome of one ad request on the main thread; a finished request triggers one of
 * the two methods.
 */
interface GNAdLoadEventListener
{
    /**
     * [ja] 広告表示がロードされた時に呼び出されます。
     * [en] This method is called when ad has been loaded.
     * @param banners
     * [ja]広告情報配列
     * [en]Ads array
     **/
    void loadFinished(ArrayList<GNBanner> banners);

    /**
     * [ja] 広告のロードに失敗した時に呼び出されます。
     * [en] This method is called when ad loading failed.
     **/
    void loadFailed();
}
