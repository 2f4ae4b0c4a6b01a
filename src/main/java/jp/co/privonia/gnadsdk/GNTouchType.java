package jp.co.privonia.gnadsdk;

/**
 * [ja]広告タッチ時のイベントタイプ
 * [en]How a touch on the ad is taken: on the tap (or flick), or on the first press
 **/
public enum GNTouchType
{
    /**
     * TOUCHDOWN sends a down-up pair on the press; TAP_AND_FLICK waits for the release.
     */
    TAP_AND_FLICK, TOUCHDOWN
}
