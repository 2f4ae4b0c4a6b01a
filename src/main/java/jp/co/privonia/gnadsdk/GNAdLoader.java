/*
 * Builds and sends ad requests and hands the parsed banners to a GNAdLoadEventListener. Setters
 * put request values into a shared parameter map, and setAdTagRequestURL turns that map into the
 * request URL kept in adTagURL. loadAd starts an APITask. Its worker thread may first fetch the
 * advertising ID, which also rebuilds the URL, then issues an HTTP GET and parses the body with
 * GNBanner.fromJson. Its UI-thread callback reports loadFinished or loadFailed and clears the
 * loading flag. A change made through the setters reaches requests only after the URL is rebuilt.
 */
package jp.co.privonia.gnadsdk;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

class GNAdLoader
{
    /**
     * Connection timeout and socket read timeout, in milliseconds, applied through
     * HttpConnectionParams in callAPI.
     */
    private final static int TIMEOUT_CONNECTION = 1000;
    private final static int TIMEOUT_SO = 10000;
    private final static String  verSDK = "1.4.5";
    private final GNAdLogger log;

    private String appId = null;
    /**
     * Query parameters keyed by their wire name. A later call for the same key overwrites the
     * earlier value, and entries are appended to the URL in HashMap iteration order.
     */
    private final HashMap<String, String> params = new HashMap<String, String>();
    /**
     * This list is passed to GNBanner.fromJson on every response and is returned by getTags.
     */
    private ArrayList<GNBanner> tags = null;
    /**
     * Snapshot of the request URL; it stays empty until setAdTagRequestURL runs, and callAPI
     * requests whatever it holds at that moment.
     */
    private String adTagURL = "";
    /**
     * Guards loadAd so only one APITask runs at a time; onPostExecute clears it when a listener is
     * present.
     */
    private boolean bAdLoading = false;
    private String strLatitude = "";
    private String strLongitude = "";
    /**
     * Set after the first advertising ID attempt, whether or not it succeeded; once true, callAPI
     * skips the lookup.
     */
    private boolean adIDUpdated = false;
    private final static  String TAG  = "GNAdLoader";
    private Context context = null;


    private final static String baseURL = System.getProperty("jp.co.privonia.gnadsdk.baseURL", "http://mobile.adserver.example/yie/ld/ms");
    private final static String GN_YIELD = "1";

    protected GNAdLoader(GNAdLogger log ,Context context)
    {
        this.log = log;
        this.tags = new ArrayList<GNBanner>();
        this.context =context;

    }

    protected void setAppId(final String appId)
    {
        this.appId = appId;
    }

    protected String getAppId()
    {
        return this.appId;
    }

    protected void setTerminalKey(final String key)
    {
        if(key!=null && key.length() > 0){
            params.put("a_adid", key);
        }
    }

    protected String getTerminalKey()
    {
        return params.get("a_adid");
    }

    protected void setGeneration(final int generation)
    {
        params.put("GenerationID", String.valueOf(generation));
    }

    protected int getGeneration()
    {
        final String generation = params.get("GenerationID");
        // Values are stored from ints, so parsing succeeds; an unset generation reads as 0.
        return (generation != null) ? Integer.valueOf(generation).intValue() : 0;
    }

    protected void setGender(final int gender)
    {
        params.put("GenderID", String.valueOf(gender));
    }

    protected int getGender()
    {
        final String gender = params.get("GenderID");
        return (gender != null) ? Integer.valueOf(gender).intValue() : 0;
    }

    protected void setLocale(final String id)
    {
        // Only two-character ids such as "ja" are kept; "jpn" or an empty id leaves any earlier
        // locale in place.
        if(id != null && id.length() == 2)
            params.put("LocaleID", id);
    }

    protected String getLocale()
    {
        return params.get("LocaleID");
    }

    protected void setLocation(final String location)
    {
        // Host text, so it is encoded for the request URL like the app and device values are.
        if(location != null && location.length()>0)
            params.put("Location", Uri.encode(location));
    }

    protected String getLocation()
    {
        // Reverses the encoding applied in setLocation, so callers get back the text they passed
        // in.
        return Uri.decode(params.get("Location"));
    }

    protected ArrayList<GNBanner> getTags()
    {
        return this.tags;
    }

    protected void loadAd(final GNAdLoadEventListener listener )
    {
        // A call made while a request is in flight is dropped, so its listener is never notified.
        if(!bAdLoading)
        {
            bAdLoading = true;
            // The task captures the app id as it is now; a later setAppId does not affect this
            // request.
            new APITask(listener,appId).execute();
        }
    }

    protected String getApId()
    {
        return params.get("ap_id");
    }

    protected void setApId(String apid)
    {
        if(apid != null && apid.length()>0)
            params.put("ap_id", apid);
    }

    protected String getApName()
    {
        return params.get("ap_name");
    }

    protected void setApName(String apname)
    {
        if(apname != null && apname.length()>0)
            params.put("ap_name", apname);
    }

    protected void setUa(final String ua)
    {
        if(ua != null && ua.length()>0)
            params.put("ua",ua);
    }

    protected void setLan(final String lan)
    {
        if(lan != null && lan.length()>0)
            params.put("lan", lan);
    }

    protected void setCarrier(final String carrier)
    {
        if(carrier != null && carrier.length()>0)
            params.put("carrie", carrier);
    }

    protected void setModelName(final String modelname)
    {
        if(modelname != null && modelname.length()>0)
            params.put("dv_model", modelname);
    }

    protected void setAdId(final String adid)
    {
        if(adid != null && adid.length()>0)
            params.put("i_adid", adid);
    }

    protected void setAdLimitTrack(boolean limit_track)
    {
        // Inverted mapping: limited tracking sends ad_track=0, otherwise 1.
        if(limit_track)
            params.put("ad_track","0");
        else
            params.put("ad_track","1");
    }


    protected void setAdTagRequestURL() {setAdTagRequestURL(0);}

    protected void setAdTagRequestURL(int adCount)
    {
        // The app id fills both zoneid and app_id. adcnt is added only for a positive count: with
        // 3, "&adcnt=3" is appended, and with 0 the parameter is left out.
        adTagURL = baseURL + "?ver=" + verSDK + "&zoneid=" + appId + "&app_id=" + appId + "&yield=" + GN_YIELD+((adCount>0)?"&adcnt=" + adCount:"");
        if(params != null)
        {
            for(Map.Entry<String, String> param: params.entrySet())
            {
                // Values are appended as stored; only the location is encoded beforehand by its
                // setter.
                adTagURL += "&" + param.getKey() + "=" + param.getValue();
            }
        }
    }

    protected boolean updateGeoLocation(String latitude, String longitude)
    {
        boolean updateGeoLocation = false;
        // Both coordinates must be non-empty, and the return value is true only when either
        // differs from the stored pair. The URL is not rebuilt here, so the new coordinates appear
        // only after the next setAdTagRequestURL.
        if(latitude != null && longitude!=null && latitude.length()>0 && longitude.length()>0){
            if(!latitude.equals(strLatitude) || !longitude.equals(strLongitude)){
                strLatitude = latitude;
                params.put("geo_lat", strLatitude);
                strLongitude = longitude;
                params.put("geo_lng", strLongitude);
                updateGeoLocation = true;
            }
        }
        return updateGeoLocation;
    }

    /**
     * Blocking Play services lookup, run from callAPI on the task's worker thread. Each failure
     * listed is logged and skipped, leaving the request without i_adid.
     */
    public void getIdThread() {

        AdvertisingIdClient.Info adInfo=null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException e) {
            log.w(TAG, e.toString() );
        } catch (GooglePlayServicesNotAvailableException e) {
            log.w(TAG, e.toString());
        } catch (IllegalStateException e) {
            log.w(TAG, e.toString());
        } catch (GooglePlayServicesRepairableException e) {
            log.w(TAG, e.toString());
        }

        if (adInfo != null) {
            final String adid = adInfo.getId();
            final boolean  isLAT = adInfo.isLimitAdTrackingEnabled();
            if(adid != null && adid.length()>0){
                this.setAdId(adid);
                this.setAdLimitTrack(isLAT);
                // Rebuilding with no count drops any adcnt that an earlier setAdTagRequestURL call
                // had added.
                this.setAdTagRequestURL();
            }
        }
        adIDUpdated = true;
    }



    /**
     * AsyncTask: doInBackground runs callAPI off the UI thread, and onPostExecute delivers the
     * outcome on the UI thread.
     */
    class APITask extends AsyncTask<Void, Void, ArrayList<GNBanner>>
    {
        GNAdLoadEventListener listener;
        String appId;

        public APITask(GNAdLoadEventListener GNlistener,String appId)
        {
            super();
            this.listener = GNlistener;
            this.appId = appId;
        }

        @Override
        protected ArrayList<GNBanner> doInBackground(Void... params)
        {
            ArrayList<GNBanner> banners = null;
            try
            {
                banners = callAPI(this.appId);
            }catch(GNAPIException e) {
            	// A GNAPIException leaves banners null, which onPostExecute reports as loadFailed.
            	log.w(TAG, "Failed loading Ad tag data.", e);
            }
            return banners;
        }

        @Override
        protected void onPostExecute(ArrayList<GNBanner> result)
        {
            if(listener != null){
                bAdLoading = false;
                if(result!=null) listener.loadFinished(result);
                else listener.loadFailed();
            }
        }

        private ArrayList<GNBanner> callAPI(final String appId)  throws GNAPIException
        {
            ArrayList<GNBanner> banners = null;
            // A null or empty app id returns null without any network call, so the listener gets
            // loadFailed.
            if(appId == null || "".equals(appId))
            {
                log.w(TAG,"App Id is required.[W001].");
                return banners;
            }

            if(!adIDUpdated){
                getIdThread();
            }
            log.i(TAG, "willStartLoadURL : " + adTagURL);
            HttpGet httpget = new HttpGet(adTagURL);
            DefaultHttpClient httpClient = null;
            try {
                httpClient = new DefaultHttpClient();
                HttpParams httpParams = httpClient.getParams();
                HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_CONNECTION);
                HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_SO);
                HttpResponse response = httpClient.execute(httpget);
                HttpEntity entity = response.getEntity();
                // The whole response body is read as a string before parsing.
                String result = EntityUtils.toString(entity);
                log.i(TAG, "didReceiveResponse : " + result);
                banners = GNBanner.fromJson(result, getTags());
            } catch (ClientProtocolException e) {
                // Network and parse failures are logged and return null, so the listener sees
                // loadFailed.
                log.w(TAG,"An error occured while loading banner data.[W004].");
            } catch (IOException e) {
                log.w(TAG,"An error occured while loading banner data.[W004].");
            } catch (ParseException e) {
                log.w(TAG,"Invalid banner data.[W002].");
            } finally {
                // Runs on both success and failure so each request releases its connections.
                httpClient.getConnectionManager().shutdown();
            }
            return banners;
        }


    }

}
