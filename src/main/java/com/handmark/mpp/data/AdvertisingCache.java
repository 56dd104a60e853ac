/*
 * Fetches advertisements in two stages on two long-lived worker threads, one for ad metadata and
 * one for ad images, each fed by its own first-in first-out queue. An AdvertisingItem is queued
 * for metadata once setAdView attaches an ImageView. The metadata worker fills the item's text,
 * link and report fields, and when an http image URL comes back it moves the item to state 1 and
 * queues it for the image worker. The item's listener is called once it has displayable text or
 * image bytes. Decoding the image starts the impression and audit reports on a separate thread.
 */
package com.handmark.mpp.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import com.handmark.mpp.server.MppAdvertisement;
import com.handmark.mpp.server.MppServerBase;

import java.io.EOFException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

public class AdvertisingCache {

    private static final String TAG = "hmark:AdvertisingCache";

    /**
     * The workers wait on these monitors. Each worker holds its monitor for its whole loop and
     * releases it only inside wait, so a pusher that notifies blocks until the worker is waiting.
     */
    private static Object csMediaThread = new Object();
    private static Object csImageThread = new Object();

    private static AdvertisingCache mInstance = null;

    private final List<AdvertisingItem> mMediaRequests =  new ArrayList<AdvertisingItem>();
    private final List<AdvertisingItem> mImageRequests =  new ArrayList<AdvertisingItem>();

    private Thread mMediaThread = null;
    /**
     * True while the media worker drains its queue. Pushers skip the notify then, and the worker
     * checks the queue again before it waits.
     */
    private boolean mBusy = false;

    private Thread mImageThread = null;
    /**
     * Same role as mBusy, for the image worker.
     */
    private boolean iBusy = false;

    private AdvertisingCache() {
    }

    /**
     * Items push through mInstance directly, so this must run before any setAdView call. The first
     * call also starts both workers.
     */
    public static AdvertisingCache getInstance() {
        if (mInstance == null) {
            mInstance = new AdvertisingCache();
            mInstance.startMediaThread();
            mInstance.startImageThread();
        }

        return mInstance;
    }

    private void startMediaThread() {
        if (mMediaThread == null) {
            mMediaThread = new Thread(mMediaProc);
            mMediaThread.start();
        }
    }

    private void startImageThread() {
        if (mImageThread == null) {
            mImageThread = new Thread(mImageProc);
            mImageThread.start();
        }
    }

    /**
     * Creates a fresh item on each call; nothing is fetched until setAdView queues it.
     */
    public AdvertisingItem getNextAd(String bookmarkid)
    {
        return new AdvertisingItem(bookmarkid);
    }
    
    protected void pushMediaRequest(AdvertisingItem item) {
        synchronized (mMediaRequests) {
            mMediaRequests.add(item);
        }
        // If the worker is busy, it rechecks the queue before waiting; if not, this notify wakes
        // it. Either way, the new item is picked up.
        if (!mBusy) {
            synchronized (csMediaThread) {
                try {
                    csMediaThread.notify();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    protected void pushImageRequest(AdvertisingItem item) {
        synchronized (mImageRequests) {
            mImageRequests.add(item);
        }
        if (!iBusy) {
            synchronized (csImageThread) {
                try {
                    csImageThread.notify();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    
    /**
     * Removes and returns the oldest request, or null when the queue is empty; that null ends the
     * worker's drain loop.
     */
    protected AdvertisingItem popMediaRequest() {
        AdvertisingItem item = null;

        synchronized (mMediaRequests) {
            if (mMediaRequests.size() > 0) {
                item = mMediaRequests.get(0);
                mMediaRequests.remove(0);
            }
        }
        return item;
    }

    /**
     * Reads the size under the list's own lock, the same lock that push and pop use.
     */
    private int queued(List<AdvertisingItem> requests) {
        synchronized (requests) {
            return requests.size();
        }
    }

    protected AdvertisingItem popImageRequest() {
        AdvertisingItem item = null;

        synchronized (mImageRequests) {
            if (mImageRequests.size() > 0) {
                item = mImageRequests.get(0);
                mImageRequests.remove(0);
            }
        }
        return item;
    }

    private final Runnable mMediaProc = new Runnable() {
        public void run() {

            // One server object is passed to every request this worker handles.
            MppServerBase ps = new MppServerBase();

            synchronized (csMediaThread) {
                while (true) {
                    try {

                        // A request pushed while the worker was busy got no notify, so the worker
                        // waits only when nothing is queued.
                        if (queued(mMediaRequests) == 0)
                            csMediaThread.wait();
                        mBusy = true;

                        AdvertisingItem item;
                        while ((item = popMediaRequest()) != null) {
                            item.handleNextRequest(ps);
                        }

                        mBusy = false;
                        continue;

                    } catch (IllegalMonitorStateException e) {
                        e.printStackTrace();
                        break;
                    } catch (InterruptedException e) {
                        // Thread interrupted while in a waiting state
                        e.printStackTrace();
                        break;
                    }
                }
            }
        }
    };

    private final Runnable mImageProc = new Runnable() {
        public void run() {

            // Mirrors the media worker, draining the image queue under csImageThread.
            MppServerBase ps = new MppServerBase();

            synchronized (csImageThread) {
                while (true) {
                    try {

                        if (queued(mImageRequests) == 0)
                            csImageThread.wait();
                        iBusy = true;

                        AdvertisingItem item;
                        while ((item = popImageRequest()) != null) {
                            item.handleNextRequest(ps);
                        }

                        iBusy = false;

                    } catch (IllegalMonitorStateException e) {
                        e.printStackTrace();
                        break;
                    } catch (InterruptedException e) {
                        // Thread interrupted while in a waiting state
                        e.printStackTrace();
                        break;
                    }
                }
            }
        }
    };
    
    
    /**
     * One ad placement moving through two fetch stages. The metadata and image workers write its
     * fields, and the view side reads them through the public fields and getAdImageBitmap.
     */
    public class AdvertisingItem implements Runnable {
        
        private AdvertisingItemReadyListener mListener = null;

        public String    PlacementID = "";
        private String   AdTab = "";
        public String   AdId = "";
        public String   AdMediaUrl = "";
        public String   AdImageClickUrl = "";
        public String   AdText = "";
        public String   AdAltText = "";

        private String   AdImgSrcUrl = "";
        private int      AdImageBytes = 0;

        private ImageView AdView = null;
        private byte[] AdImage = null;
        /**
         * 0 means metadata is still to be fetched and 1 means the image is. handleNextRequest
         * dispatches on it and logs any other value as invalid.
         */
        private int AdState = 0;

        private String AdReport = "";
        private String AdAudit = "";

        /**
         * These flags stop run from repeating a report it has already sent.
         */
        private boolean bReportedImpression = false;
        private boolean bReportedAudit = false;
        private boolean bMediaRequested = false;

        public AdvertisingItem () {
            
        }
        
        /**
         * A null or empty id leaves PlacementID and AdTab empty. An id with no matching bookmark
         * sets PlacementID but leaves AdTab empty. In both cases setAdView then ignores the item.
         */
        public AdvertisingItem (String bookmarkID) {
            // attempt to interpret as bookmark identifier
            if(bookmarkID != null && bookmarkID.length() > 0)
            {
                PlacementID = bookmarkID;
                Bookmark bkm = GroupDataCache.getInstance().getBookmarkById(bookmarkID);
                if(bkm != null)
                    AdTab = bkm.Label;
            }
        }

        /**
         * Sends the impression report and the audit request on whatever thread runs it, normally
         * the one reportImpression starts, and skips each one whose URL is empty. The audit flag
         * is set even when the request throws, so a failed audit is not retried.
         */
        public void run() {
            
            if(!AdReport.equals("") && !bReportedImpression ){
                bReportedImpression = true; // avoid possible overlap

                MppAdvertisement psAd = new MppAdvertisement( AdReport, 0, AdTab); // AD_IMPRESSION
                psAd.run();
            }
            if( !AdAudit.equals("") && !bReportedAudit ) {

                MppServerBase ps = new MppServerBase();
                try {
                    ps.doRequest( AdAudit, false, null );
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                bReportedAudit = true;
            }
        }
        
        public void setListener(AdvertisingItemReadyListener listener) {
            this.mListener = listener;
        }

        public void removeListener() {
            mListener = null;
        }
        
        /**
         * Starts a new thread on each call until run has set the impression flag. getAdImageBitmap
         * calls this after every successful decode.
         */
        protected void reportImpression() {
	        if(!bReportedImpression ){
	            Thread tr = new Thread(this);
	            tr.start();
	        }
        }
        
        /**
         * Sent synchronously on the calling thread on every click, with type 1 where the
         * impression uses 0.
         */
        public void reportClick() { // user click on the advert in the display view
            if(!AdReport.equals("")) {
                MppAdvertisement psAd = new MppAdvertisement( AdReport, 1, AdTab ); // AD_CLICKED
                psAd.run();
            }
        }

        /**
         * Called by both workers; the state decides whether this call fetches metadata or the
         * image.
         */
        public void handleNextRequest(MppServerBase ps) {

            switch (AdState) {
                case 0:
                    requestMedia(ps);
                    break;
                case 1:
                    requestImage(ps);
                    break;
                default:
                    Log.e(TAG, "handleNextRequest invalid state " + AdState);
            }

        }

        /**
         * Does not use the worker's server object; MppAdvertisement makes the request for the ad
         * tab. If Process fails or throws EOFException, the item stays in state 0 and the listener
         * is not called.
         */
        private void requestMedia(MppServerBase ps) {

            MppAdvertisement psAd = new MppAdvertisement( AdTab );

            try {
                // get placement info from bookmark name and fetch the media url
                if (psAd.Process(false)) {

                    // take the ad fields (image, link, text, audit, report) and request
                    // image

                    AdImgSrcUrl = psAd.mImage;

                    AdImageClickUrl = psAd.mLink;
                    AdText = psAd.mText;
                    AdAltText = psAd.mAltText;

                    // report to control        
                    AdAudit = psAd.mAudit;
                    AdReport = psAd.mReport;

                    if( AdImageClickUrl.length() == 0 )
                        Log.w(TAG, "invalid click url");

                    if (AdImgSrcUrl.length() > 0 && AdImgSrcUrl.indexOf( "http://") == 0 ) {
                        // We have URL to image .. initiate another request
                        AdState = 1;
                        // The state is set before the push so the image worker dispatches to
                        // requestImage.
                        AdvertisingCache.mInstance.pushImageRequest(this);

                    } else if (AdText.length() > 0 || AdAltText.length() > 0) {
                        AdvertisingItemReadyListener listener = mListener;
                        if (listener != null)
                            listener.onAdvertisingItemReady(this);
                    }
                }
            } catch (EOFException e) {
                e.printStackTrace();
            }
        }

        /**
         * On a non-empty reply the bytes are kept for getAdImageBitmap. An empty reply or an error
         * leaves AdImage null, and the listener is not called.
         */
        private void requestImage(MppServerBase ps) {
            try {
                AdImageBytes = ps.doRequest( AdImgSrcUrl, false, null );
                if (AdImageBytes > 0) {
                    AdImage = ps.data;
                    // Read once, as the UI thread may remove the listener meanwhile.
                    AdvertisingItemReadyListener listener = mListener;
                    if (listener != null)
                        listener.onAdvertisingItemReady(this);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Decodes again on each call and returns null when there are no bytes or they do not
         * decode. Only a successful decode counts as an impression.
         */
        public Bitmap getAdImageBitmap()
        {
            Bitmap bm = null;
            if( AdImage != null ) {
            	try {
            		bm = BitmapFactory.decodeByteArray( AdImage, 0, AdImage.length);
            		if( bm != null )
                        reportImpression();
            	} catch (RuntimeException e) {
            		Log.w(TAG, e);
            	}
            }
            return bm;
        }

        /**
         * A null view clears the stored view even after the item was queued. A later non-null view
         * is not stored once the first one was accepted.
         */
        public void setAdView( ImageView view )
        {
            // ignore any invalid items and those that are already set
            if( view == null || AdTab.length() <= 0 ) {
            	AdView = null; // just in case
            	return;
            }
            
            // GOTCHA: *important* not to request again if we are already performing it
            if( bMediaRequested == false )
            {
                AdvertisingCache.mInstance.pushMediaRequest( this );
                bMediaRequested = true;

                AdView = view;
            }
        }

        public ImageView getAdView( )
        {
            return AdView;
        }
    }

    /**
     * Called on a worker thread, not the caller's thread, when an item has text or image bytes
     * ready.
     */
    public interface AdvertisingItemReadyListener {
    	void onAdvertisingItemReady(AdvertisingItem item);
    }
}
