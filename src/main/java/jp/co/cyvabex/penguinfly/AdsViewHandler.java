/*
 * Layers ad SDK views and analytics over the activity's content and routes every later ad action
 * through one Handler. The constructor inflates ads_layout into the root content frame, starts AiD
 * preloading with a delayed popup, starts AppC, GameFeat and CrossRoad, and begins background
 * downloads of the two CrossRoad icons through ImageViewSet. Each static start/stop method posts a
 * Message whose what code handleMessage dispatches on, lazily positioning banner frames, attaching
 * Nend icons, rebuilding the Privonia banner or sending GA views and events. mHandler is static
 * and assigned only in the constructor, so calling any static sender before the first instance
 * exists throws NullPointerException, and a second construction replaces mHandler and csController
 * for all callers.
 */
package jp.co.cyvabex.penguinfly;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.com.cyvabex.GifView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;
import jp.co.privonia.gnadsdk.GNAdSize;
import jp.co.privonia.gnadsdk.GNAdView;
import jp.co.privonia.gnadsdk.GNTouchType;
import jp.co.cyvabex.crossroad.CrossRoad;
import jp.live_aid.aid.AdController;

import net.app_c.cloud.sdk.AppCCloud;
import net.nend.android.NendAdIconLayout;

public class AdsViewHandler {
	
	/**
	 * Message what codes read by handleMessage; each must stay distinct, since two equal values
	 * would be duplicate case labels and fail to compile.
	 */
	protected static final int TOP_CENTER_VIEW_START = 1;
	protected static final int TOP_LEFT_VIEW_START = 2;
	protected static final int TOP_LEFT_VIEW_STOP = 21;
	protected static final int TOP_RIGHT_VIEW_START = 3;
	protected static final int TOP_RIGHT_VIEW_STOP = 31;
	protected static final int BOTTOM_CENTER_VIEW_START = 4;
	protected static final int BOTTOM_LEFT_VIEW_START = 5;
	protected static final int BOTTOM_LEFT_VIEW_STOP = 51;
	protected static final int BOTTOM_RIGHT_VIEW_START = 6;
	protected static final int BOTTOM_RIGHT_VIEW_STOP = 61;
	protected static final int GF_VIEW_START = 7;
	protected static final int GA_VIEW_START = 8;
	protected static final int AID_VIEW_START = 9;
	protected static final int AID_VIEW_EXIT = 91;
	protected static final int CROSS_ROAD_INTERSTITIAL = 82;
	protected static final int APPC_VIEW_START = 72;
	protected static final int AST_WALL_VIEW_START = 71;
	protected static final int GA_EVENT_START = 81;	

	private Activity mActivity;
	
	/**
	 * Shared by all static senders; it is bound to the Looper of the thread that ran the
	 * constructor, so queued view work runs there.
	 */
	protected static Handler mHandler;
	
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker;
	
	private WebView webView = null;
	
	private FrameLayout topLeftBannerFrame;
	private FrameLayout bottomLeftBannerFrame;
	private FrameLayout bottomCenterBannerFrame;
	private FrameLayout bottomRightBannerFrame;
	private FrameLayout topRightBannerFrame;
	private FrameLayout mFramelayout;
	private ViewGroup adLayout;
	private GNAdView adView;
	private AdController _adController;
	
	private static GifView crossRoadIcon_home;
	private static GifView crossRoadIcon_result;
	
	private AppCCloud appCCloud = null;
	private GameFeatAppController gfAppController = null;
	private static CrossRoad csController;
	
	/**
	 * Gates every AiD path; when false, no AdController is created and AID_VIEW_START and
	 * AID_VIEW_EXIT do nothing.
	 */
	protected static boolean isAidExist = true;
	protected static boolean isFirst = true;
	
	
	public AdsViewHandler(Activity activity){
		mActivity = activity;
		
		mGaInstance = GoogleAnalytics.getInstance(mActivity);
		mGaTracker = mGaInstance.getTracker(mActivity.getString(R.string.ad_ga_tracker));
		
		// The activity's root content frame stacks adLayout above existing content, and later
		// findViewById lookups for banner frames and icons search this tree.
		mFramelayout = (FrameLayout) mActivity.findViewById(android.R.id.content);
		adLayout = (ViewGroup) mActivity.getLayoutInflater().inflate(R.layout.ads_layout, null);
		mFramelayout.addView(adLayout);
		
		// AiD初期化
		if (AdsViewHandler.isAidExist) {
			// Creates the AiD controller once, then preloads in plain-text style; 3000 ms later
			// the on-demand popup is shown and the style switched back to images for later
			// dialogs.
			setUpAidAdController();
			
			 // 表示形式を文字列に指定
		    _adController.setCreativeStyle(AdController.CreativeStyle.PLAIN_TEXT);
		    _adController.startPreloading();
		    // A Handler made with no arguments uses the current thread's Looper, so the delayed
		    // popup runs on the constructing thread.
		    Handler handlerTimer = new Handler();
		    handlerTimer.postDelayed(new Runnable() {
		        @Override
		        public void run() {
				    // ゲーム開始用のpopupを表示
		        	_adController.showDialog(AdController.DialogType.ON_DEMAND);
				    // 表示形式を画像に戻す
		            _adController.setCreativeStyle(AdController.CreativeStyle.POPUP_IMAGE);
		        }
		    }, 3000);
		}
		
		//AppC初期化
		if (appCCloud == null) {
			// These fields start null, so on construction both null checks are true and each SDK
			// is started once per instance.
			appCCloud = new AppCCloud(mActivity).start();
		}
		
		//GF初期化
		if (gfAppController == null) {
			gfAppController = new GameFeatAppController();
		}
		
		//CrossRoad初期化
		csController = new CrossRoad(mActivity, mActivity.getString(R.string.cross_road_id));
		csController.sendConversion(mActivity);
		
		String mVername = AdsViewHandler.getVersionName(mActivity);
		// Version and tag are appended as query parameters; with versionName "1.2" the suffix is
		// "&v=1.2&device=1&tag=1", and a failed lookup gives "&v=&device=1&tag=1".
		String crossRoadImageUrl = mActivity.getString(R.string.cross_road_image_url) + "&v=" + mVername + "&device=1"	+ "&tag="+ 1;

		// One ImageViewSet serves both icons, and each GifImageViewGet call starts its own
		// download task for the same URL.
		ImageViewSet ivs = new ImageViewSet(crossRoadImageUrl);
		crossRoadIcon_home = (GifView)mActivity.findViewById(R.id.crossroad_icon_home);
		// Starts the image task without waiting for it; the task itself falls back to kyuukei_blue
		// when the download or format check fails.
		crossRoadIcon_home = ivs.GifImageViewGet(crossRoadIcon_home);
		if(crossRoadIcon_home == null){
			crossRoadIcon_home = (GifView)mActivity.findViewById(R.id.crossroad_icon_home);
			crossRoadIcon_home.setImageResource(R.drawable.kyuukei_blue);
		}
	 
		// The listener is an instance field initializer, which Java runs before the constructor
		// body, so it is already set here.
		crossRoadIcon_home.setOnClickListener(iconButtonOnClickListener);
		
		crossRoadIcon_result = (GifView)mActivity.findViewById(R.id.crossroad_icon_result);
		crossRoadIcon_result = ivs.GifImageViewGet(crossRoadIcon_result);
		if(crossRoadIcon_result == null){
			crossRoadIcon_result = (GifView)mActivity.findViewById(R.id.crossroad_icon_result);
			crossRoadIcon_result.setImageResource(R.drawable.kyuukei_blue);
		}
		crossRoadIcon_result.setOnClickListener(iconButtonOnClickListener);

		/*
		 * Handler内メッセージ
		 */
		mHandler = new Handler(){
			// Unknown what codes match no case and only reach super.handleMessage;
			// TOP_CENTER_VIEW_START is matched but does nothing.
			public void handleMessage(Message msg){
				switch(msg.what){
					//CrossRoadクリック
					case AST_WALL_VIEW_START:
						csController.showWall(mActivity);
					break;
					//CrossRoadインタースティシャル
					case CROSS_ROAD_INTERSTITIAL:
						csController.showInterstitial(mActivity);
					break;
					//AppC動画閲覧
					case APPC_VIEW_START:
		    			appCCloud.Ad.callWebActivity(); // オファーを実行する場合
					break;
					//GF起動
					case GF_VIEW_START:
						gfAppController.activateGF(mActivity, false, false, false);
						gfAppController.show(mActivity);
					break;
					//GA:View送信
					case GA_VIEW_START:
						// Only startGAView posts GA_VIEW_START, and it always attaches a
						// SetGAViewMessage, so this cast matches.
						SetGAViewMessage msgViewBody = (SetGAViewMessage)msg.obj;
						mGaTracker.sendView(msgViewBody.viewName);
					break;
					//GA:Event送信
					case GA_EVENT_START:
						SetGAEventMessage msgEventBody = (SetGAEventMessage)msg.obj;
						
						// The event value argument is always null; only category, action and label
						// come from the caller.
						mGaTracker.sendEvent(msgEventBody.category, msgEventBody.action, msgEventBody.label, null);
					break;
					//AiD起動
					case AID_VIEW_START:
						if (AdsViewHandler.isAidExist) {
							// Lazily builds the controller when none exists; in this path the
							// dialog is requested before preloading starts, the reverse of the
							// constructor's order.
							if (_adController == null) {
								setUpAidAdController();
								_adController.showDialog(AdController.DialogType.ON_DEMAND);
								_adController.startPreloading();
							} else { 
								_adController.showDialog(AdController.DialogType.ON_DEMAND);
							}
						}
					break;
					//AiD終了
					case AID_VIEW_EXIT:
						if (AdsViewHandler.isAidExist) {
							// ON_EXIT is never blocked by the DialogBlocker below, so each exit
							// request that gets this far asks for the dialog.
							_adController.showDialog(AdController.DialogType.ON_EXIT);
						}
					break;
					//上部中央バナー（未使用）
					case TOP_CENTER_VIEW_START:
					break;
					//上部左バナー表示
					case TOP_LEFT_VIEW_START:
						// The frame is found, sized and given its Nend icon only on the first
						// START; later STARTs just toggle visibility, and STOP uses INVISIBLE so
						// it keeps its place in the layout.
						if(topLeftBannerFrame == null){
							int px_70  = (int) (70 * mActivity.getResources().getDisplayMetrics().density);
							topLeftBannerFrame = (FrameLayout) mActivity.findViewById(R.id.top_left_banner_frame);
							
							RelativeLayout.LayoutParams nend_layout_params = new RelativeLayout.LayoutParams(px_70, px_70); 
			                int widthPixel = mActivity.getWindowManager().getDefaultDisplay().getWidth();
							// The cast applies before the integer division; at density 2 and width
							// 1080 px, 1080 - 920 = 160, and 160 / 4 = 40 px of left margin.
							int leftMargin =  (int) (widthPixel - 460 * mActivity.getResources().getDisplayMetrics().density) / 4;
			                nend_layout_params.setMargins(leftMargin, 0, 0, 0);
			                topLeftBannerFrame.setLayoutParams(nend_layout_params);
			                
							// Integer.valueOf throws NumberFormatException if the spot id string
							// is not a decimal integer.
							nendIconInit(mActivity, topLeftBannerFrame, 
									Integer.valueOf(mActivity.getString(R.string.ad_nend_spot_id)),
									mActivity.getString(R.string.ad_nend_apik) ,
									1);
			            }
						topLeftBannerFrame.setVisibility(View.VISIBLE);
					break;
					//上部左バナー非表示
					case TOP_LEFT_VIEW_STOP:
						if (topLeftBannerFrame != null) {
							topLeftBannerFrame.setVisibility(View.INVISIBLE);
						}
					break;
					//上部右バナー表示
					case TOP_RIGHT_VIEW_START:
						// Mirrors the top-left setup, aligned to the parent's right edge, but no
						// nendIconInit call is made for this frame.
						if(topRightBannerFrame == null){
							int px_70  = (int) (70 * mActivity.getResources().getDisplayMetrics().density);		
							topRightBannerFrame = (FrameLayout) mActivity.findViewById(R.id.top_right_banner_frame);
							
							RelativeLayout.LayoutParams nend_layout_params = new RelativeLayout.LayoutParams(px_70, px_70); 
				            nend_layout_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							// Here the cast wraps the whole float division, so at density 2 and
							// width 1080 px the right margin is (1080 - 920) / 4 = 40 px.
							int rightMargin =  (int) ((mActivity.getWindowManager().getDefaultDisplay().getWidth() - 460 * mActivity.getResources().getDisplayMetrics().density) / 4);
				            nend_layout_params.setMargins(0, 0, rightMargin, 0);
				            topRightBannerFrame.setLayoutParams(nend_layout_params);
						}
						
						topRightBannerFrame.setVisibility(View.VISIBLE);
					break;
					//上部右バナー非表示
					case TOP_RIGHT_VIEW_STOP:
						if(topRightBannerFrame != null){
							topRightBannerFrame.setVisibility(View.INVISIBLE);
						}
					break;
					//下部左バナー表示
					case BOTTOM_LEFT_VIEW_START:
						// A 70dp square pinned to the bottom with a 20dp left margin; as with
						// top-right, no Nend icon is attached here.
						if(bottomLeftBannerFrame == null){
							int px_70  = (int) (70 * mActivity.getResources().getDisplayMetrics().density);
							int px_20  = (int) (20 * mActivity.getResources().getDisplayMetrics().density);
							
							bottomLeftBannerFrame = (FrameLayout) mActivity.findViewById(R.id.bottom_left_banner_frame);
							
							RelativeLayout.LayoutParams nend_layout_params = new RelativeLayout.LayoutParams(px_70, px_70); 
							nend_layout_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				            nend_layout_params.setMargins(px_20, 0, 0, 0);
				            bottomLeftBannerFrame.setLayoutParams(nend_layout_params);
						}
						bottomLeftBannerFrame.setVisibility(View.VISIBLE);
					break;
					//下部左バナー非表示
					case BOTTOM_LEFT_VIEW_STOP:
						if (bottomLeftBannerFrame != null) {
							bottomLeftBannerFrame.setVisibility(View.INVISIBLE);
						}
					break;
					//下部中央バナー表示
					case BOTTOM_CENTER_VIEW_START:
						// Unlike the other banners, every START rebuilds the Privonia view,
						// replacing any existing one.
						privoniaInit();
					break;
					//下部右バナー表示
					case BOTTOM_RIGHT_VIEW_START:
						if(bottomRightBannerFrame == null) {
							int px_70  = (int) (70 * mActivity.getResources().getDisplayMetrics().density);						
							int px_10  = (int) (10 * mActivity.getResources().getDisplayMetrics().density);

							bottomRightBannerFrame = (FrameLayout) mActivity.findViewById(R.id.bottom_right_banner_frame);
							
							RelativeLayout.LayoutParams nend_layout_params = new RelativeLayout.LayoutParams(px_70, px_70); 
							nend_layout_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);	
				            int heightPixel = mActivity.getWindowManager().getDefaultDisplay().getHeight();

				            // The top margin pushes the icon to the screen bottom; at density 2
				            // and height 1920 px it is 1920 - 140 = 1780 px, with a 20 px right
				            // margin.
				            nend_layout_params.setMargins(0, heightPixel - px_70, px_10, 0);
				            bottomRightBannerFrame.setLayoutParams(nend_layout_params);
				            
				            nendIconInit(mActivity, bottomRightBannerFrame, 
									Integer.valueOf(mActivity.getString(R.string.ad_nend_spot_id)),
									mActivity.getString(R.string.ad_nend_apik) ,
									1);
						}
						bottomRightBannerFrame.setVisibility(View.VISIBLE);
					break;
					//下部右バナー非表示
					case BOTTOM_RIGHT_VIEW_STOP:
						if (bottomRightBannerFrame != null) {
							bottomRightBannerFrame.setVisibility(View.INVISIBLE);
						}
					break;
				}
				// Called after every case, including unmatched codes.
				super.handleMessage(msg);	
			}
		};
	}
	
	/*
	 * クロスロードアイコンクリック
	 */
	public View.OnClickListener iconButtonOnClickListener= new View.OnClickListener(){
		 // Reads the static csController at click time, so both icons open the wall of the most
		 // recently created CrossRoad.
		 public void onClick(android.view.View v) {
			  csController.showWall(mActivity);
		 }
	};
	
	/*
	 * Nendアイコンバー処理
	 */
	private void nendIconInit(Context context, FrameLayout adFrameLayout, int spotID, String apiKey, int iconNum) {
        // Builds a vertical icon bar with white titles and no icon spacing, starts loading, then
        // adds it; the callers' null checks keep this to once per frame.
        NendAdIconLayout iconLayout = new NendAdIconLayout(context, spotID, apiKey, iconNum);
        iconLayout.setOrientation(LinearLayout.VERTICAL);
        iconLayout.setIconSpaceEnabled(false);
        iconLayout.setTitleVisible(true);
        iconLayout.setTitleColor(Color.WHITE);
        iconLayout.loadAd();

        adFrameLayout.addView(iconLayout);
	}
	
	/*
	 * Genieeバナー処理の初期化
	 */
	private void privoniaInit(){
		// Re-measures on each call; at density 2 on a 1080x1920 screen, px_320 = 640 gives a left
		// margin of (1080 - 640) / 2 = 220 and px_50 = 100 a top margin of 1820.
		bottomCenterBannerFrame = (FrameLayout) mActivity.findViewById(R.id.bottom_center_banner_frame);
		//表示位置設定
		// get Pixel from DP
        int px_320 = (int)(320 * mActivity.getResources().getDisplayMetrics().density);
        int px_50 = (int)(50 * mActivity.getResources().getDisplayMetrics().density);
        // set widthPixel and heightPixel
        int widthPixel = mActivity.getWindowManager().getDefaultDisplay().getWidth();
        int heightPixel = mActivity.getWindowManager().getDefaultDisplay().getHeight();
 
        // set margin
        int leftMargin = (widthPixel - px_320) / 2 ;
        int topMargin = heightPixel - px_50;
 
        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(px_320, px_50);
        lps.setMargins(leftMargin, topMargin, 0, 0);
        bottomCenterBannerFrame.setLayoutParams(lps);
        
		//バナー設定
		if (adView != null) {
			// The old view is hidden, detached and its ad loop stopped before the reference is
			// dropped, so only one banner cycles in the frame.
			adView.setVisibility(View.INVISIBLE);
			bottomCenterBannerFrame.removeView(adView);
			adView.stopAdLoop();
			adView = null;
		}
		
		// A fresh 320x50 tap-and-flick banner; the loop starts only after it has been added to the
		// visible frame.
		adView = new GNAdView(mActivity, GNAdSize.W320H50, GNTouchType.TAP_AND_FLICK);
		adView.setLogPriority(Log.INFO);
		adView.setAppId(mActivity.getString(R.string.ad_privonia_id));
		
		bottomCenterBannerFrame.addView(adView);
		bottomCenterBannerFrame.setVisibility(View.VISIBLE);
		
		// SDK起動
        adView.startAdLoop();
	}
	
	/*
	 * AiD初期化処理
	 */
	protected void setUpAidAdController() {
		// Does nothing when a controller exists; if construction throws, the exception is printed
		// and _adController stays null.
		if (_adController == null) {
			try {
		    _adController = new AdController(mActivity.getString(R.string.ad_aid_media_code), mActivity) {
		      // SDKでダイアログを生成する際に呼ばれるメソッドです。
		      @Override
		      protected void dialogDidCreated(Dialog d) {
		        // ユーザーの意図しないタイミングでダイアログが閉じることを防ぐために、
		        // キャンセル可能を無効にします
		        d.setCancelable(false);
		        super.dialogDidCreated(d);
		      }
		    };
		    _adController.setDialogBlocker(new AdController.DialogBlocker() {
		      // このメソッドが呼ばれた際、そのダイアログを表示するかしないかを返します。
		      // returnでtrueを返すとダイアログを表示しません。
		      @Override
		      public boolean shouldBlock(AdController source, AdController.DialogType dialogType) {
		        // 終了ダイアログ以外は3回に1回だけ表示します
		        if (dialogType == AdController.DialogType.ON_EXIT) {
		          // 終了ダイアログは常に表示します
		          return false;
		        }
		        // Returning true blocks, so a non-exit dialog shows only when the attempt count
		        // mod 3 is 1: counts 1, 4 and 7 show, while 2, 3, 5 and 6 are blocked.
		        return source.countAttemptsToShowDialogOfType(dialogType) % 3 != 1;
		      }
		    });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	
	/*
	 * messages
	 */
	public static void startTopLeftBarView(){
		// Each sender only queues a Message, so it may be called from another thread; the view
		// work happens when the Handler's thread processes it.
		Message msg = new Message();
		msg.what = AdsViewHandler.TOP_LEFT_VIEW_START;
		mHandler.sendMessage(msg);
	}
	
	public static void stopTopLeftBarView(){
		Message msg = new Message();
		msg.what = AdsViewHandler.TOP_LEFT_VIEW_STOP;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Queues a code whose case does nothing.
	 */
	public static void startTopCenterBarView(){
		Message msg = new Message();
		msg.what = AdsViewHandler.TOP_CENTER_VIEW_START;
		mHandler.sendMessage(msg);
	}
	
	public static void startTopRightBarView(){
		Message msg = new Message();
		msg.what = AdsViewHandler.TOP_RIGHT_VIEW_START;
		mHandler.sendMessage(msg);
	}
	
	public static void stopTopRightBarView(){
		Message msg = new Message();
		msg.what = AdsViewHandler.TOP_RIGHT_VIEW_STOP;
		mHandler.sendMessage(msg);
	}
	
	public static void startBottomLeftBarView(){
		Message msg = new Message();
		msg.what = AdsViewHandler.BOTTOM_LEFT_VIEW_START;
		mHandler.sendMessage(msg);
	}
	
	public static void stopBottomLeftBarView(){
		Message msg = new Message();
		msg.what = AdsViewHandler.BOTTOM_LEFT_VIEW_STOP;
		mHandler.sendMessage(msg);
	}
	
	public static void startBottomCenterBarView(){
		Message msg = new Message();
		msg.what = AdsViewHandler.BOTTOM_CENTER_VIEW_START;
		mHandler.sendMessage(msg);
	}
	
	public static void startBottomRightBarView(){
		Message msg = new Message();
		msg.what = AdsViewHandler.BOTTOM_RIGHT_VIEW_START;
		mHandler.sendMessage(msg);
	}
	
	public static void stopBottomRightBarView(){
		Message msg = new Message();
		msg.what = AdsViewHandler.BOTTOM_RIGHT_VIEW_STOP;
		mHandler.sendMessage(msg);
	}
	
	public static void startGFView(){
		Message msg = new Message();
		msg.what = AdsViewHandler.GF_VIEW_START;
		mHandler.sendMessage(msg);
	}
	
	public static void startAppcView(){
		Message msg = new Message();
		msg.what = AdsViewHandler.APPC_VIEW_START;
		mHandler.sendMessage(msg);
	}
	
	public static void startAstwallView(){
		Message msg = new Message();
		msg.what = AdsViewHandler.AST_WALL_VIEW_START;
		mHandler.sendMessage(msg);
	}
	
	public static void startGAView(String viewName) {
		Message msg = new Message();
		msg.what = AdsViewHandler.GA_VIEW_START;
		// The view name travels in msg.obj and is read back in the GA_VIEW_START case.
		msg.obj = new SetGAViewMessage(viewName);
		mHandler.sendMessage(msg);
	}
	
	public static void startGAEvent(String category, String action, String label) {
		Message msg = new Message();
		msg.what = AdsViewHandler.GA_EVENT_START;
		// The three strings are wrapped so handleMessage can pass them to sendEvent in order.
		msg.obj = new SetGAEventMessage(category, action, label);
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Carrier for one view name between startGAView and handleMessage.
	 */
	public static class SetGAViewMessage {
		public String viewName;
		
		public SetGAViewMessage(String viewName) {
			this.viewName = viewName;
		}
	}
	
	/**
	 * Carrier for a GA event's category, action and label.
	 */
	public static class SetGAEventMessage {
		public String category;
		public String action;
		public String label;
	
		public SetGAEventMessage(String category, String action, String label) {
			this.category = category;
			this.action = action;
			this.label = label;
		}
	}
	
	/**
	 * If no controller exists yet, the handler creates one before showing the dialog.
	 */
	public static void startAidView(){
		Message msg = new Message();
		msg.what = AdsViewHandler.AID_VIEW_START;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Unlike AID_VIEW_START, this case does not create a controller first.
	 */
	public static void exitAidView(){
		Message msg = new Message();
		msg.what = AdsViewHandler.AID_VIEW_EXIT;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Runs csController.showInterstitial on the Handler's thread.
	 */
	public static void showCrossRoadInterstitial(){
		Message msg = new Message();
		msg.what = AdsViewHandler.CROSS_ROAD_INTERSTITIAL;
		mHandler.sendMessage(msg);		
	}
	
	//CrossRoad用バージョン名取得
	public static String getVersionName(Context context) {
		// Returns an empty string when the package lookup throws NameNotFoundException, which the
		// CrossRoad URL then carries as an empty v parameter.
		PackageManager pm = context.getPackageManager();
		String versionName = "";
		try {
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(),
					0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}
}
