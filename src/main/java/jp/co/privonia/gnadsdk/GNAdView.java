/*
 * Shows rotating ads in a FrameLayout whose height follows the width and the GNAdSize aspect
 * ratio. The constructor fills a GNAdLoader with URL-encoded app and device values and stacks a
 * GNAdPager under a transparent veil view. startAdLoop builds the request URL and asks the loader
 * to load; the loader reports back through loadFinished or loadFailed, which render the banners or
 * count consecutive failures to slow down or stop the loop. Touches on the veil pass through a
 * GestureDetector to the pager once the first load succeeds. Location fixes, when enabled and
 * permitted, flag the request URL for a rebuild before the next load.
 */
package jp.co.privonia.gnadsdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.UUID;

/**
 * レイアウトで配置可能な広告ビューを実装したクラスです。<br>
 * レイアウトのサイズ指定はwrap_contentを指定してください。<br>
 * 高さは幅とGNAdSizeの縦横比から決まります。<br>
 * 広告のロードは{@link #startAdLoop()}メソッドの呼び出しで行われ、{@link #stopAdLoop()}で広告ロードを停止します。<br>
 */
public class GNAdView extends FrameLayout implements GNAdWebView.GNAdWebViewEventListener,GNAdLoadEventListener,LocationListener,View.OnTouchListener{

    
    /**
     * SDKの動作や、エラーログを表示させるタグです。<br>
     * DDMSにフィルタリングを設定することで、SDKの動作やエラーログのみを表示する際に使用します。<br>
     * 
     */
    private static final String LOG_TAG = "GNAdSDK";
    private static final String TAG = "GNAdView";
    /**
     * SharedPreferences file and key under which generateUniqueID persists the terminal UUID;
     * renaming either makes existing installs generate and store a new ID.
     */
    private static final String SHARED_PREF_ID = "__GNAdSDK__";
    private static final String SHARED_PREF_TERMINAL_ID_KEY = "TerminalId";

    
    /**
     * 広告配信時にコールバックされるリスナーです。<br>
     * 登録する場合は、{@link #setListener(GNAdEventListener)}メソッドで登録してください。<br>
     */
    protected GNAdEventListener listener = null;
    
    /**
     * 広告取得の連続失敗回数です。<br>
     * 3回連続で失敗するとループ間隔が600000(10分)に変更され、5回以上連続で失敗すると広告取得を停止します。<br>
     * 広告取得成功時には0（ゼロ）にクリアされます。<br>
     */
    private int nLoadErrors=0;
    
    
    /**
     * 最初に広告ロードを実行する時のリクエスト回数モードの値です。<br>
     */
    public static final int REQUEST_AD_COUNT_FIRST = 2;
    
    /**
     * 位置情報の取得を有効にするかどうかのフラグです。
     */
    private boolean geoLocationEnable = false;
    
    /**
     * 位置情報の更新が合った場合にaddタグのリクエストURLの更新フラグが設定されます。
     */
    private boolean geoLocationUpdated = false;
    
    /**
     * 位置情報を取得する為のインスタンスです
     */
    private LocationManager locationManager = null;
    
    /**
     * ロガーです。<br>
     */
    private final GNAdLogger log;
    
    /**
     * 広告ビューのサイズを保持します。<br>
     * コンストラクタにて設定したものが使用されます。<br>
     */
    protected final GNAdSize adSize;
    
    /**
     * 広告タッチ時のイベントタイプを保持します。<br>
     * コンストラクタにて設定したものが使用されます。<br>
     */
    private final GNTouchType touchType;
    
    /**
     * 広告タグデータのロードを行います。<br>
     */
    protected final GNAdLoader loader;
    
    /**
     * 広告へのタッチを捕捉する為のビューです。
     */
    protected View veilView = null;
    
    
    /**
     * 内部ブラウザを起動したかどうかを記憶する変数です。<br>
     * 初期状態はfalseとなっています。<br>
     * ビューが再び表示された時に内部ブラウザの終了を通知する為に使用します。<br>
     */
    boolean bannerTapped = false;
    
    
    /**
     * 広告を画像切り替えで表示します。<br>
     */
    protected final GNAdPager pager;

    /**
     * 広告ビューを生成します。<br>
     * 広告のサイズやタッチタイプなどを設定して広告ビューを生成し、
     * activityのレイアウトに追加してください。<br>
     * <br>
     * またレイアウトのサイズ指定はwrap_contentを指定してください。<br>
     * 
     * @param context コンテキスト
     * @param adSize {@link GNAdSize}広告ビューのサイズを指定します。<br>
     * @param touchType {@link GNTouchType}広告タッチ時のイベントタイプを選択します。<br>
     * @throws IllegalArgumentException 広告サイズやタッチタイプが設定されていない場合例外を投げます。<br>
     */
    public GNAdView(Context context, GNAdSize adSize, GNTouchType touchType)throws IllegalArgumentException {
        super(context);
        // Both arguments are checked before the logger, loader or pager exist, so a rejected call
        // builds nothing.
        if(null == adSize){
            throw new IllegalArgumentException("Please set GNAdSize argument.[E001]");
        }
        if(null == touchType){
            throw new IllegalArgumentException("Please set GNTouchType argument.[E002]");
        }
        // The logger starts at priority Integer.MAX_VALUE until setLogPriority changes it.
        log = new GNAdLogger(LOG_TAG, Integer.MAX_VALUE);
        this.adSize = adSize;
        this.touchType = touchType;
        // The loader must exist before setAppInfo runs, because every value that method collects
        // is stored on the loader rather than on this view.
        loader = new GNAdLoader(this.log,context);
        pager = new GNAdPager(getContext(),this.log,this, this.adSize,this);
        
        // Runs before any load so the loader already holds the encoded app and device values when
        // the first request URL is built. trackingTerminalEnabled is still false here; the
        // terminal key is handed to the loader by setTrackingTerminalEnabled(true).
        setAppInfo(context);
        
        // Child order matters in a FrameLayout: the pager goes in first and the veil last, so the
        // veil is drawn on top and gets touch events before the pager.
        addView(pager, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        
        // The veil has no touch listener until loadFinished sets one, so before the first
        // successful load it does not consume touches.
        veilView = new View(getContext());
        veilView.setBackgroundColor(Color.TRANSPARENT);
        addView(veilView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        
    }
    
    /**
     * Collects package name, app label, WebView user agent, UI language, SIM operator and device
     * model, and hands each to the loader. All but the carrier are URL-encoded as UTF-8. Java
     * requires every platform to support UTF-8, so the empty catch blocks should not run and the
     * values are not left as empty strings.
     */
    protected void setAppInfo(Context context){
        
        if(isTrackingTerminalEnabled()){
            loader.setTerminalKey(generateUniqueID());
        }
        
        String pkgname = context.getApplicationContext().getPackageName();
        String encodePkgName = "";
        try {
            encodePkgName = URLEncoder.encode(pkgname, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        
        setApId(encodePkgName);
        String apname = "";
        
        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai = null;
        try {
              ai = pm.getApplicationInfo(pkgname, 0);
        } catch (PackageManager.NameNotFoundException e2) {
        }
        
        // Falls back to the last dot-separated segment of the package name when no ApplicationInfo
        // is found: "a.b.sample" gives "sample". With no dot, lastIndexOf returns -1 and
        // substring(0) keeps the whole name.
        if (ai != null) {
            apname = (String) pm.getApplicationLabel(ai);
        } else {
            if(pkgname!=null && pkgname.length()>0){
                int pos = pkgname.lastIndexOf('.');
                apname = pkgname.substring(pos+1);
            }
        }
        
        String encodeApName = "";
        try {
            encodeApName = URLEncoder.encode(apname, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        
        setApName(encodeApName);
        
        // A throwaway WebView is created only to read its default user-agent string. Like any
        // WebView, it has to be created on the UI thread.
        WebView webView = new WebView(getContext());
        
        WebSettings webSettings = webView.getSettings();
        String userAgentString = webSettings.getUserAgentString();
        
        
        String encodeUa = "";
        try {
            encodeUa = URLEncoder.encode(userAgentString, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        
        setUa(encodeUa);
        
                
        // Takes only the language code of the current configuration locale, for example "ja",
        // without the country.
        String lan = getResources().getConfiguration().locale.getLanguage();
        
        String encodeLan = "";
        try {
            encodeLan = URLEncoder.encode(lan, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        
        setLan(encodeLan);
        
        
        // getSimOperator returns the MCC+MNC digits of the SIM, which are passed to the loader
        // without URL encoding.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String carrier = tm.getSimOperator();
        
        setCarrier(carrier);
        
        String modelname = Build.MODEL;
        
        String encodeModelName = "";
        try {
            encodeModelName = URLEncoder.encode(modelname, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        
        setModelName(encodeModelName);
        
        
    }
    
    /**
     * Returns the same UUID on every call and in every view, because it is stored on first use.
     * commit() writes synchronously, so the key is on disk before this method returns.
     */
    protected String generateUniqueID(){
        
        String str = null;
        
        SharedPreferences pref = getContext().getSharedPreferences(SHARED_PREF_ID,
                Context.MODE_PRIVATE);
        
        // A stored key is read back as it is. Only a missing key leads to a new random UUID.
        if (pref.contains(SHARED_PREF_TERMINAL_ID_KEY)) {
            str = pref.getString(SHARED_PREF_TERMINAL_ID_KEY, null);
        } else {
            str = UUID.randomUUID().toString();
            pref.edit().putString(SHARED_PREF_TERMINAL_ID_KEY, str).commit();
        }
        
        return str;
    }
    
    /**
     * 広告トラッキングの為に端末固有の一意のキーを広告タグのリクエストに含めるかどうかを返します。<br>
     * キーはSharedPreferenceに保存されたものを使い、無ければ生成して保存します。
     * @return 含める場合はtrue
     */
    public boolean isTrackingTerminalEnabled(){
        return trackingTerminalEnabled;
    }
    
    /**
     * 広告トラッキングの為に端末固有の一意のキーを広告タグのリクエストに含めるかどうかを設定します。<br>
     * キーはSharedPreferenceに保存されたものを使い、無ければ生成して保存します。
     * <br>
     * @param trackingTerminalEnabled 含める場合はtrue
     */
    public void setTrackingTerminalEnabled(boolean trackingTerminalEnabled){
        // Passing false only clears the flag and makes no call on the loader; passing true reads
        // or creates the stored key and gives it to the loader again.
        this.trackingTerminalEnabled = trackingTerminalEnabled;
        if(trackingTerminalEnabled){
            loader.setTerminalKey(generateUniqueID());
        }
    }
    /**
     * 広告トラッキングの為に端末固有の一意のキーを広告タグのリクエストに含めるかど
     * うかのフラグです。
     */
    private boolean trackingTerminalEnabled = false;

    /**
     * 広告ビューのサイズを返します。<br>
     * コンストラクタにて設定したものを返します。<br>
     * 
     * @return 広告ビューのサイズ{@link GNAdSize}を返します。<br>
     */
    public GNAdSize getAdSize() {
        return adSize;
    }

    /**
     * 広告タッチ時のイベントタイプを返します。<br>
     * コンストラクタにて設定したものを返します。<br>
     * 
     * @return 広告タッチ時のイベントタイプを返します。<br>
     */
    public GNTouchType getTouchType() {
        return touchType;
    }
    
    /**
     * 配信用のアプリケーションID(appId)を設定します。<br>
     * 
     * @param appId 登録時に発行されたアプリケーションID
     */
    public void setAppId(String appId) {
        // This accessor and the ones below only delegate. The loader holds all request parameters,
        // and this view keeps no copy.
        loader.setAppId(appId);
    }

    /**
     * 設定したアプリケーションID(appId)を返します。<br>
     * 
     * @return アプリケーションID
     */
    public String getAppId() {
        return loader.getAppId();
    }

    /**
     * ユーザ年齢範囲を設定します。<br>
     * 
     * @param generation ユーザ年齢範囲
     */
    public void setGeneration(int generation) {
        loader.setGeneration(generation);
    }

    /**
     * 設定したユーザ年齢範囲を返します。<br>
     * 
     * @return ユーザ年齢範囲
     */
    public int getGeneration() {
        return loader.getGeneration();
    }

    /**
     * 性別を設定します。<br>
     * 
     * @param gender 性別
     */
    public void setGender(int gender) {
        loader.setGender(gender);
    }

    /**
     * 設定した性別を返します。<br>
     * 
     * @return 性別
     */
    public int getGender() {
        return loader.getGender();
    }

    /**
     * 地域や言語を設定します。<br>
     * 
     * @param locale 地域や言語
     */
    public void setLocale(String locale) {
        loader.setLocale(locale);
    }

    /**
     * 設定した地域や言語を返します。<br>
     * 
     * @return 地域や言語
     */
    public String getLocale() {
        return loader.getLocale();
    }

    /**
     * 所在地を設定します。<br>
     * 
     * @param location 所在地
     */
    public void setLocation(String location) {
        loader.setLocation(location);
    }

    /**
     * 設定した所在地を返します。<br>
     * 
     * @return 所在地
     */
    public String getLocation() {
        return loader.getLocation();
    }

    /**
     * SDKの動作や、エラーログの出力レベルを設定します。<br>
     * 設定する値はAndroidの{@link android.util.Log}定数を指定してください。<br>
     * 
     * @param level ログレベル
     */
    public void setLogPriority(int level) {
        // Changes the logger threshold from the Integer.MAX_VALUE set in the constructor.
        log.setPriority(level);
        
    }

    /**
     * 設定したログレベルを返します。<br>
     * 
     * @return ログレベル
     */
    public int getLogPriority() {
        return log.getPriority();
    }

    /**
     * ログ出力ユーティリティを返します。<br>
     * 
     * @return ログ出力ユーティリティ
     */
    protected GNAdLogger getLogger() {
        return log;
    }

    /**
     * 配信用のアプリケーションIDを設定します。<br>
     * 
     * @param apid アプリケーションID
     */
    protected void setApId(String apid) {
        loader.setApId(apid);
    }

    /**
     * 設定したアプリケーションIDを返します。<br>
     * 
     * @return アプリケーションID
     */
    protected String getApId() {
        return loader.getApId();
    }

    /**
     * アプリケーション名を設定します。<br>
     * 
     * @param apname アプリケーション名（表示用）
     */
    protected void setApName(String apname) {
        loader.setApName(apname);
    }

    /**
     * 設定したアプリケーション名を返します
     * @return アプリケーション名
     */
    protected String getApName() {
        return loader.getApName();
    }

    /**
     * デバイスのユーザーエージェントを設定します。<br>
     * 
     * @param ua ユーザーエージェント
     */
    protected void setUa(String ua) {
        loader.setUa(ua);
    }

    /**
     * デバイス言語を設定します。<br>
     * 
     * @param lan 言語
     */
    protected void setLan(String lan) {
        loader.setLan(lan);
    }

    /**
     * SIMキャリアを設定します。<br>
     * 
     * @param carrier SIMキャリア
     */
    protected void setCarrier(String carrier) {
        loader.setCarrier(carrier);
    }

    /**
     * デバイスのモデル名を設定します。<br>
     * 
     * @param modelname モデル名
     */
    protected void setModelName(String modelname) {
        loader.setModelName(modelname);
    }

    /**
     * Does nothing unless geo location is enabled and either the coarse or the fine location
     * permission is granted; coarse is checked first. It seeds the loader right away from the last
     * known network fix. It then subscribes to network-provider updates at most every 30*60*1000 =
     * 1,800,000 ms (30 minutes) and only after 100 m of movement. This runs on every startAdLoop
     * and setGeoLocationEnable call.
     */
    private void startLocationManager(){
        
        if(geoLocationEnable){

            boolean bGeoPermission = false;
            
            Context context=getContext();
            String pkgname = context.getApplicationContext().getPackageName();
            PackageManager pm = context.getPackageManager();
            if(PackageManager.PERMISSION_GRANTED==pm.checkPermission("android.permission.ACCESS_COARSE_LOCATION", pkgname)){
                bGeoPermission = true;
            }else if(PackageManager.PERMISSION_GRANTED==pm.checkPermission("android.permission.ACCESS_FINE_LOCATION", pkgname)){
                bGeoPermission = true;
            }
            
            if(bGeoPermission){
                locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
                            
                String provider = LocationManager.NETWORK_PROVIDER;
                Location location = locationManager.getLastKnownLocation(provider);
                // getLastKnownLocation returns null when the network provider has no fix yet. The
                // view then waits for the first update.
                if(null!=location)onLocationChanged(location);
                locationManager.requestLocationUpdates(provider, 30*60*1000, 100,this);
            }
        }
    }
    
    /**
     * Nulling the manager makes a repeated stop a no-op. The next start fetches the system service
     * again.
     */
    private void stopLocationManager(){
        if(null!=locationManager){
            locationManager.removeUpdates(this);
            locationManager=null;
        }
    }
    
    /**
     * 位置情報使ったターゲッテイングを有効にするかの設定です。<br>
     * デフォルトでは無効です。この設定をONにする場合、AndroidManifest.xml
     * に以下の権限設定が最低でも一つ必要です。<br>
     * ACCESS_FINE_LOCATION さもなければ ACCESS_COARSE_LOCATION <br>
     * <br>
     * <font color="red">
     * この位置情報を使う場合は、各自でこのSDKを利用するアプリの
     * 利用規約にこの設定をONにするにあたり、プライバシーポリシー
     * の項目に適切にその旨を記載してください。<br>
     * </font><br>
     * <br>
     * @param enable 有効にする場合はtrue
     */
    public void setGeoLocationEnable(boolean enable){
        geoLocationEnable = enable;
        // Calling with false does not stop an already registered location listener; only
        // stopAdLoop or a detach removes it.
        startLocationManager();
    }
    
    /**
     * 広告を配信します。<br>
     * 一度呼び出した場合、再度停止しなければ配信は続けられます。<br>
     * 
     * @see #stopAdLoop()
     */
    public void startAdLoop() {
        // Uses request count mode 0, not REQUEST_AD_COUNT_FIRST.
        startAdLoop(0);
    }

    /**
     * 広告タグデータのロードを開始します。<br>
     * 位置情報が更新されていた場合はリクエストURLを更新してからロードします。<br>
     * 
     * @see #stopAdLoop()
     */
    public void startLoadNewAd() {
        startLoadNewAd(0);
    }

    
    /**
     * loaderからの広告タグのロード成功イベントをキャッチします。<br>
     * 失敗カウンターをクリアし、ロードした広告を表示します。<br>
     * 
     * @param ads 広告画像情報を含むバナー配列
     */
    @Override
    public void loadFinished(ArrayList<GNBanner> ads) {
        // Resetting the counter makes loadFailed count only consecutive failures. The 600000 ms
        // loop cycle set on the third failure is left as it is here.
        log.i(TAG, "Ad tag data successfully loaded. start render Ad.");
        nLoadErrors = 0;
        pager.renderAd(ads);
        if (null != listener) {
            listener.onReceiveAd(this);
        }
        // Gestures are handled only from the first successful load onward. Setting the same
        // listener again on later successes changes nothing.
        veilView.setOnTouchListener(this);
    }
    
    /**
     * loaderからの広告ロード失敗イベントをキャッチします。<br>
     */
    @Override
    public void loadFailed() {
        // Trace: failures 1, 2 and 4 only notify the listener. Failure 3 slows the pager loop to
        // 600000 ms (10 minutes) and restarts it. Failure 5 and any later one stop the ad loop and
        // location updates. stopAdLoop does not reset the counter, so after a restart with no
        // success in between, failure 6 stops the loop at once.
        nLoadErrors++;
        if (null != listener) {
            listener.onFaildToReceiveAd(this);
        }
        if (nLoadErrors >= 5) {
            stopAdLoop();
        } else if (nLoadErrors == 3) {
            pager.setLoopCycle(600000); // 60* 10 = 10min
            pager.startLoop();
        }
    }

    /**
     * 広告配信を停止します。<br>
     * 広告の切り替えを一時停止し、位置情報の更新も停止します。<br>
     * 
     * @see #startAdLoop()
     */
    public void stopAdLoop() {
        
        // The pager is paused and its loop stopped, and location updates end. The listener and the
        // loaded ads are kept, so a later startAdLoop can resume without a new request.
        pager.setPause(true);
        pager.stopLoop();
        stopLocationManager();
    }

    /**
     * 広告配信時に呼び出されるリスナーを設定します。<br>
     * 対象はロード成功時、ロード失敗時、内部ブラウザ起動時、内部ブラウザ終了時、外部ブラウザ起動時、<br>
     * のそれぞれに呼び出されるイベントです。<br>
     * 
     * @param listener GNAdEventListener
     */
    public void setListener(GNAdEventListener listener) {
        this.listener = listener;
    }

    /**
     * 現在設定されている配信時リスナーを返します。<br>
     * 
     * @return 配信時リスナー
     */
    public GNAdEventListener getListener() {
        return listener;
    }

    /**
     * 広告タグのリクエストURLをリクエストの回数モードに合わせて設定します。<br>
     * <br>
     * @param count リクエストの回数モード
     */
    protected void setLoaderAdTagRequestURL(int count){
        // Rebuilds the loader's request URL for the given count mode. Subclasses call this when
        // they need a fresh URL outside startAdLoop.
        loader.setAdTagRequestURL(count);
    }
    
    /**
     * GNAdPagerの配信を開始します。<br>
     * 広告が未ロードの場合は広告タグデータのロードを開始します。<br>
     * 
     * @param count リクエストの回数モード
     * 
     * @see #REQUEST_AD_COUNT_FIRST
     */
    
    protected void startAdLoop(int count) {
        
        // Location starts first, so a last known fix reaches the loader before the URL is built.
        // If ads are already loaded, only the loop restarts and no request is made. Otherwise the
        // URL is built with the count, the geo flag is cleared because that URL already carries
        // the latest fix, the load is started and the loop runs.
        startLocationManager();
        pager.setPause(false);
        
        if (pager.isLoaded()) {
            log.i(TAG, "Ad data was already loaded. start Ad Loop.");
            pager.startLoop();
        } else {
            loader.setAdTagRequestURL(count);
            geoLocationUpdated = false;
            startLoadNewAd(count);
            pager.startLoop();
        }
        
    }
    
    /**
     * 広告タグデータのロードを開始します。<br>
     * 位置情報が更新されていた場合はリクエストURLを更新してからロードします。<br>
     * 
     * @param count リクエストの回数モード
     * 
     * @see #REQUEST_AD_COUNT_FIRST
     */
    protected void startLoadNewAd (int count) {
        
        log.i(TAG, "start load Ad tag data.");
        // The URL is rebuilt only when a location update changed the loader's coordinates since
        // the last build; otherwise the previous URL is reused. That relies on a URL having been
        // built once already, as startAdLoop does.
        if(geoLocationUpdated){
            loader.setAdTagRequestURL(count);
            geoLocationUpdated = false;
        }

        // Passing this view makes it the load callback target, so the outcome arrives in
        // loadFinished or loadFailed.
        loader.loadAd(this);

    }

    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // When the parent gives any width constraint, that width is kept and the height is derived
        // from the ad aspect ratio. Example: width 720 with a 320x50 ad gives 720*50/320 = 112,
        // since integer division drops the .5. Both specs become EXACTLY so the pager and the veil
        // fill that box. An UNSPECIFIED width leaves both specs unchanged.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = width * adSize.getHeight() / adSize.getWidth();
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The listener is dropped on detach so the host is no longer called back; it must be set
        // again after reattaching. Location updates stop too, as in stopAdLoop.
        listener = null;
        stopLocationManager();
    }

    /**
     * 広告ビュー内のリンクのタップを受けて、内部または外部ブラウザを起動します。<br>
     * 
     * @param type ブラウザの種類
     * @param url 表示するURL
     */
    @Override
    public final void onShowWebPage(GNBrowserType type, String url) {
        
        // INTERNAL notifies the listener, then opens GNAdWebActivity with the URL in the "URL"
        // extra, and sets bannerTapped so onWindowVisibilityChanged can report the return.
        // EXTERNAL notifies the listener and hands the URL to whatever activity handles
        // ACTION_VIEW. bannerTapped is left unchanged for EXTERNAL, so returning from an external
        // browser produces no termination event.
        Context context=null;
        
        switch (type) {
        case INTERNAL:
            {
                log.i(TAG, "Start showing internal browser.");
                if (null != listener) {
                    listener.onStartInternalBrowser(this);
                }
                
                context = getContext();
                
                context.startActivity(new Intent(context.getApplicationContext(), GNAdWebActivity.class)
                        .putExtra("URL", url));
                bannerTapped=true;
            }
            break;
        case EXTERNAL:
            {
                log.i(TAG, "Start showing external browser.");
                if (null != listener) {
                    listener.onStartExternalBrowser(this);
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                getContext().startActivity(intent);
            }
            break;
        }
        
    }

    /**
     * 内部ブラウザ起動後にビューが再び表示された場合、
     * 内部ブラウザの終了をリスナーに通知します。<br>
     * 
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        
        // Any return to VISIBLE after an internal launch counts as the browser closing. The flag
        // is cleared right after, so each launch is reported once.
        if (visibility == View.VISIBLE) {
            if (bannerTapped) {
                log.i(TAG, "Internal browser terminated.");
                // activity起動中でここに来た事自体がバナータップを表している。
                if (null != listener) {
                    listener.onTerminateInternalBrowser(this);
                }
                bannerTapped=false;
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        
        log.i(TAG, "geo location update.");
        // Coordinates are sent as decimal strings, for example 35.5 becomes "35.5". The loader's
        // boolean result decides whether the next startLoadNewAd rebuilds the URL.
        String latitude = String.valueOf(location.getLatitude());
        String longitude = String.valueOf(location.getLongitude());
        geoLocationUpdated = loader.updateGeoLocation(latitude, longitude);
        
    }

    /**
     * Provider enable, disable and status changes are ignored; only onLocationChanged feeds the
     * loader.
     */
    @Override
    public void onProviderDisabled(String provider) {}
    @Override
    public void onProviderEnabled(String provider) {}
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}
    
    /**
     * Maps veil gestures to the pager by touch type. TOUCHDOWN forwards the press itself from
     * onDown; every other type forwards the event from onSingleTapUp. onDown always returns true,
     * because that is the value onTouch returns for ACTION_DOWN, and the veil receives the rest of
     * the gesture only if it takes the down event.
     */
    private class GestureListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            if (touchType == GNTouchType.TOUCHDOWN) {
                log.i(TAG, "User action : TOUCHDOWN.");
                
                pager.onInterceptTouchEvent(e);
                
            }
            return true;
        }
        
        

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Scrolls are not consumed.
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            // With FLING_LIMIT_SPEED at 0, a rightward fling (velocityX > 0) logs PREVIOUS, a
            // leftward one logs NEXT, and a velocity of exactly 0 logs nothing. Only the
            // TAP_AND_FLICK type reaches these branches.
            if (touchType == GNTouchType.TAP_AND_FLICK) {
                if(velocityX>FLING_LIMIT_SPEED)
                {
                    log.i(TAG, "User action : FLICK PREVIOUS.");
                }else if(velocityX<FLING_LIMIT_SPEED){
                    log.i(TAG, "User action : FLICK NEXT.");
                }
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
        
            // The tap is forwarded for every touch type other than TOUCHDOWN, which was already
            // forwarded on the press in onDown.
            if (touchType != GNTouchType.TOUCHDOWN) {
                log.i(TAG, "User action : TAP.");
                pager.onInterceptTouchEvent(e);
            }
            
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            
        }
    }
    
    /**
     * Threshold on horizontal fling velocity that separates the PREVIOUS and NEXT directions in
     * onFling.
     */
    private static final int FLING_LIMIT_SPEED = 0;
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every touch on the veil goes through the detector. Its return value tells the framework
        // whether the veil consumed the event.
        return gestureDetector.onTouchEvent(event);
    }
    
    
    /**
     * Field initializers run before the constructor body, so the detector exists before
     * loadFinished can attach this view as the veil's touch listener.
     */
    protected final GestureDetector gestureDetector = new GestureDetector(new GestureListener());
    
    
}
