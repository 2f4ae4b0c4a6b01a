/*
 * Fixed ad sizes, each holding a width and a height, with a lookup from a width and height pair.
 */
package jp.co.privonia.gnadsdk;

/**
 *
 * [ja]サイズ一覧
 * [en]Advertisment size list
 **/
public enum GNAdSize
{
    W320H50 (320, 50), W320H48 (320, 48), W300H250 (300, 250), W728H90 (728, 90), W460H60 (468, 60),
    W120H600 (120, 600), W160H600 (160, 600), W320H100 (320, 100),W57H57(57, 57),W76H76(76, 76);

    public final int w;
    public final int h;

    GNAdSize(int w, int h)
    {
        this.w = w;
        this.h = h;
    }

    int getWidth(){return this.w;}
    int getHeight(){return this.h;}


    /**
     *
     * [ja]
     * 指定した幅・高さに当てはまるサイズを取得します。
     *
     * @param width
     * 幅[ja: 幅]
     * @param height
     * 高さ[ja: 高さ]
     * @return
     * 該当するGNAdSize[ja: 該当するGNAdSize]
     **/
    public static GNAdSize fromValue(int width,int height)
    {
        // With no exact match, W320H50 is returned. If several constants matched, the last one in
        // declaration order would win.
        GNAdSize ret = W320H50;
        for(GNAdSize adSize : GNAdSize.values()){
            if(adSize.getWidth() == width && adSize.getHeight() == height) ret = adSize;
        }
        return ret;
    }
}
