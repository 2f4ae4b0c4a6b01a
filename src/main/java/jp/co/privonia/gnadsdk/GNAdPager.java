/*
 * Shows ad banners in a ViewSwitcher that holds at most two GNAdWebView instances, used in turn.
 * renderAd loads the first banner of a list into the off-screen slot, and switchNextView later
 * brings it on screen and drops the old child. Three Timers drive the flow: a repeating loop timer
 * that asks GNAdView for new ads, a one-shot switch timer and a one-shot load-finish timer. Each
 * TimerTask only posts a Runnable to a Handler, so view work and the shared flags are handled on
 * the thread whose Looper the Handlers were created on. bAdSwitching marks a render that has not
 * yet been switched in and blocks both new renders and automatic refreshes.
 */
package jp.co.privonia.gnadsdk;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

class GNAdPager extends ViewSwitcher
{

    private final static String TAG = "GNAdPager";


    private final GNAdLogger log;
    private final GNAdWebView.GNAdWebViewEventListener listener;
    private final GNAdSize size;
    private final GNAdView adView;

    /**
     * Two reusable web view slots, indexed by loadingPosition (0 or 1).
     */
    private GNAdWebView pager[];

    private int currentPosition = 0;
    private int loadingPosition = 0;
    private ArrayList<GNBanner> banners;
    private boolean isScrollable = true;
    /**
     * Refresh interval in milliseconds, replaced by the first banner's cycle in renderAd.
     */
    private int loopCycle = 30000;
    private boolean isPaused = false;
    private Timer timer = null;
    private Timer timerSwitch = null;
    private Timer timerLoadFinish = null;
    private boolean bAdSwitching = false;
    private boolean mIsLoopStarted = false;

    private Switcher switcher = new Switcher();
    private final Handler handlerSwitch = new Handler();
    private LoadFinisher loadFinisher = new LoadFinisher();
    private final Handler handlerLoadFinish = new Handler();
    private AdRefresher refresher = new AdRefresher();
    private final Handler handler = new Handler();

    private enum AnimType {Pre,Post,None}

    GNAdPager(Context context, GNAdLogger log, GNAdWebView.GNAdWebViewEventListener parent, GNAdSize size, GNAdView adView)
    {
        super(context);

        this.log = log;
        this.listener = parent;
        this.size = size;
        this.adView = adView;
        this.pager = new GNAdWebView[2];
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercept unless the shown web view decides otherwise
        boolean changeWebviewEvent = true;
        // Child 0 is the view currently shown, because switchNextView removes the older child.
        if ( getChildAt(0) instanceof GNAdWebView ) {
            GNAdWebView webView = (GNAdWebView) getChildAt(0);
            changeWebviewEvent = webView.onInterceptTouchEvent(ev);
        }
        return changeWebviewEvent;
    }

    protected void renderAd(ArrayList<GNBanner> banners)
    {
        if ( bAdSwitching ) {
            return;
        }

        // The list must be non-empty. Its first banner's cycle sets the refresh behaviour: a
        // positive value turns automatic refresh on, and zero or less stops it.
        int nCycle = banners.get(0).cycle;

        if ( nCycle > 0 ) {
            isScrollable = true;
            // The loop timer is rescheduled only when the cycle differs from loopCycle; a cycle
            // equal to the current value leaves the timer as it is.
            if ( loopCycle != nCycle ) {
                loopCycle = nCycle;
                startLoop();
            }
        } else {
            isScrollable = false;
            stopLoop();
        }

        this.banners = banners;
        setCurrentItem(currentPosition, AnimType.None);
    }

    protected boolean isLoaded()
    {
        return banners != null;
    }

    private boolean setCurrentItem(int nextIdx, AnimType anim)
    {
        bAdSwitching = true;

        // Slot choice alternates by parity: for example, after switchNextView moves
        // currentPosition from 0 to 1, the next banner loads into slot 1 while slot 0 stays
        // visible.
        loadingPosition = nextIdx % 2;
        if ( pager[loadingPosition] == null ) {
            pager[loadingPosition] = new GNAdWebView(this.getContext(), this.log, this.size, this.banners.get(0), this.listener, this);
        } else {
            pager[loadingPosition].setBanner(this.banners.get(0));
        }
        pager[loadingPosition].init();
        pager[loadingPosition].loadData();

        currentPosition = loadingPosition;

        // With no child yet there is no view to switch from, so the slot is marked as shown at
        // once and renders are unblocked again.
        if ( super.getChildCount() < 1 ) {
            pager[loadingPosition].setShowedFlag(true);
            bAdSwitching = false;
        }

        return true;
    }

    protected void switchNextView()
    {
        log.i(TAG, "Banner swithing.");

        if ( timerSwitch != null ) {
            timerSwitch.cancel();
            timerSwitch.purge();
        }

        // The loaded slot is added as a second child only when fewer than two children exist, so
        // showNext has a view to move to.
        if ( getChildCount() < 2 ) {
            super.addView(pager[loadingPosition]);
            mIsLoopStarted = true;
        }

        super.showNext();

        if ( pager[loadingPosition] != null ) {
            pager[loadingPosition].setShowedFlag(true);
            pager[loadingPosition].setLoadedFlag(true);
        }

        // Removing the old child leaves exactly one view attached, which is what
        // onInterceptTouchEvent relies on.
        if ( super.getChildCount() > 1 ) {
            super.removeViewAt(0);
        }

        // Moves the next setCurrentItem onto the other slot.
        currentPosition++;
        bAdSwitching = false;
    }

    protected void tryNextBannerLoad()
    {
        // The first call discards the current banners and asks GNAdView for a new batch of the
        // first-request size. Later calls move through the remaining banners before falling back
        // to the timed loop.
        if ( mIsLoopStarted != true ) {
        	log.i(TAG, "First re-request.");
            mIsLoopStarted = true;
            banners = null;
            adView.startAdLoop(GNAdView.REQUEST_AD_COUNT_FIRST);
        } else {
        	bAdSwitching = false;

            int bannerCount = banners.size();
            if (bannerCount > 1) {
                log.i(TAG,"First re-request. next banner.");
                banners.remove(0);
                renderAd(banners);
            } else {
                adView.setLoaderAdTagRequestURL(0);
                startLoop();
            }
        }
    }

    public void setSwitchViewTimer(int delay)
    {
        // Rebuilds the request URL without adcnt before scheduling the switch.
        adView.setLoaderAdTagRequestURL(0);
        if ( timerSwitch != null ) {
            timerSwitch.cancel();
            timerSwitch.purge();
        }

        timerSwitch = new Timer(false);
        timerSwitch.schedule(new SwitchTask(), delay);
    }

    protected void viewLoadFinish()
    {
    	log.i(TAG, "load finished for iframe banner.");
        if ( pager[loadingPosition] != null ){
            pager[loadingPosition].setLoadedFlag(true);
        }
    }

    /**
     * The timer is replaced rather than reused, because a cancelled Timer cannot schedule again.
     */
    protected void setLoadFinishTimer(int delay)
    {
        if ( timerLoadFinish != null ) {
            timerLoadFinish.cancel();
            timerLoadFinish.purge();
        }

        timerLoadFinish = new Timer(false);
        timerLoadFinish.schedule(new LoadFinishTask(), delay);
    }

    protected void prepareLoadFinish()
    {
        // Three-second fallback that marks the slot loaded if no earlier signal arrives.
        setLoadFinishTimer(3000);
    }

    protected boolean refreshAd()
    {
        // Automatic refresh is skipped while paused, while a render awaits switching, or when the
        // cycle has disabled scrolling; the return value tells AdRefresher whether a refresh
        // began.
        if (isScrollable && !isPaused && !bAdSwitching) {
            stopLoadingAd();
            adView.startLoadNewAd();
            return true;
        }
        return false;
    }

    protected boolean refreshAd(boolean force)
    {
        // Refreshes regardless of the scroll, pause and switching state.
        stopLoadingAd();
        adView.startLoadNewAd();
        return true;
    }

    protected void setLoopCycle(int cycle)
    {
        loopCycle = cycle;
    }

    protected void startLoop()
    {
        if ( isScrollable ) {
            if ( timer != null ) {
                timer.cancel();
                timer.purge();
            }

            timer = new Timer(false);
            // The first run comes one cycle after scheduling and then repeats every loopCycle
            // milliseconds; with 30000, the first refresh comes after 30 seconds.
            timer.schedule(new LoopTask(), loopCycle, loopCycle);
        }
    }

    protected void stopLoop()
    {
        // The cancelled timer stays in the field; startLoop creates a new one before scheduling.
        if ( timer != null ) {
            timer.cancel();
            timer.purge();
        }
    }

    protected void stopLoadingAd()
    {
        if ( pager[loadingPosition] != null ) {
            pager[loadingPosition].stopLoading();
        }

        if ( timerSwitch != null ) {
            timerSwitch.cancel();
            timerSwitch.purge();
        }

        if ( timerLoadFinish != null ) {
            timerLoadFinish.cancel();
            timerLoadFinish.purge();
        }
    }

    protected void setPause(boolean bPause)
    {
        // Only refreshAd() without arguments reads this flag; the loop timer keeps firing while
        // paused.
        isPaused = bPause;
    }

    private class SwitchTask extends TimerTask
    {
        @Override
        public void run()
        {
            // Timer threads must not touch views, so work is handed to the Handler.
            handlerSwitch.post(switcher);
        }
    }

    private class Switcher implements Runnable
    {
        public void run()
        {
            switchNextView();
        }
    }

    private class LoadFinishTask extends TimerTask
    {
        @Override
        public void run()
        {
            handlerLoadFinish.post(loadFinisher);
        }
    }

    private class LoadFinisher implements Runnable
    {
        public void run()
        {
        	viewLoadFinish();
        }
    }

    private class LoopTask extends TimerTask
    {
        @Override
        public void run()
        {
            handler.post(refresher);
        }
    }

    private class AdRefresher implements Runnable
    {
        public void run()
        {
            if ( refreshAd() ) {
            	log.i(TAG, "Banner automatically refreshing.");
            }
        }
    }
}
