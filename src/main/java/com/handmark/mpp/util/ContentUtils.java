/*
 * Starts the content screens from list and ad taps. It opens ad click targets, videos, item
 * detail, image viewer and add-symbol screens through Intents that carry the extra keys declared
 * here. It also toggles a story's saved state in the saved bookmark. reloadStoriesForBookmarkItem
 * starts a background MppRSS fetch and counts attempts per category in a static map that lasts as
 * long as the process. SaveStory updates the story, the saved bookmark and the caches in a fixed
 * order, then persists and notifies.
 */
package com.handmark.mpp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.AddSymbolsActivity;
import com.handmark.mpp.ContentListActivity;
import com.handmark.mpp.ImageViewerActivity;
import com.handmark.mpp.ItemViewerActivity;
import com.handmark.mpp.SimpleWebActivity;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AdvertisingCache;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.server.MppRSS;
import com.handmark.mpp.widget.ContentListAdapter;

import java.util.HashMap;

public class ContentUtils {
    /**
     * Extra keys shared with the started activities; senders and receivers must use the same
     * strings.
     */
    public static final String BOOKMARK = "BOOKMARK_ID";
    public static final String ITEMPOSITION = "ITEMPOSITION";
    public static final String STORYID = "STORY_ID";
    public static final String MYSTOCKS = "MY STOCKS";
    public static final String ITEMSCOUNT = "ITEMSCOUNT";
    public static final String ITEMSORDER = "ITEMS_ORDER";
    public static final String WEBVIEWURL = "WebViewUrl";

    /**
     * A click URL containing WAP is rewritten to HTTP and handed to the system viewer with
     * ACTION_VIEW; any other URL opens inside SimpleWebActivity.
     */
    private static final String WAP = "wap://";
    private static final String HTTP = "http://";

    /**
     * An empty click URL does nothing at all, not even a click report; otherwise the click is
     * reported before any navigation starts.
     */
    public static void showAd(Context context, AdvertisingCache.AdvertisingItem adItem) {
        if (adItem.AdImageClickUrl.length() != 0) {
            adItem.reportClick();
            // replace swaps every occurrence of the scheme text, not only a leading prefix.
            if (adItem.AdImageClickUrl.contains(WAP)) {
                String url = adItem.AdImageClickUrl.replace(WAP, HTTP);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri data = Uri.parse(url);
                intent.setData(data);
                context.startActivity(intent);
            } else {
                Intent intent = new Intent(context, SimpleWebActivity.class);
                intent.putExtra(WEBVIEWURL, adItem.AdImageClickUrl);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Fires an implicit Intent with the custom VIEW_VIDEO action and the URL as "media_url"; a
     * null URL returns early. If no activity handles the action, Android's startActivity throws
     * ActivityNotFoundException, which is not caught here.
     */
    public static void playVideo(Context context, String url) {
        if (url == null)
            return;
        Intent intent = new Intent();
        intent.setAction("com.handmark.mpp.Fierce.VIEW_VIDEO");
        intent.putExtra("media_url", url);
        context.startActivity(intent);
    }

    /**
     * Fetches the feeds of a category that has no stories, as the Refresh menu does. retryCount caps
     * the reloads of one category in this process (a negative count allows one), so a category
     * that stays empty is not asked for again and again.
     */
    public static void reloadStoriesForBookmarkItem(Activity activity, String id, int retryCount, boolean DropTokens) {
        if (id == null) {
            Log.e("mpp:reloadStoriesForBookmarkItem", "null");
            return;
        }
        // Example: with retryCount 3, the first three calls for an id start a fetch and the fourth
        // returns. With retryCount 0 or -1, Math.max raises the cap to 1, so one fetch is allowed.
        Integer tries = sReloads.get(id);
        int done = tries == null ? 0 : tries;
        // The group's feed ids have every "F" removed. An empty result means there is nothing to
        // fetch, and such a call is not counted as an attempt.
        String ids = GroupDataCache.getInstance().getFeedIds(id).replace("F", "");
        if (done >= Math.max(retryCount, 1) || ids.length() == 0)
            return;
        // The attempt is recorded before the thread starts, so a repeat call made while the fetch
        // is still running is already counted.
        sReloads.put(id, done + 1);
        // Progress is reported only when the activity implements ISupportProgress; otherwise
        // MppRSS gets null.
        ISupportProgress progress = activity instanceof ISupportProgress ? (ISupportProgress) activity : null;
        new Thread(new MppRSS(progress, ids, !DropTokens)).start();
    }

    /**
     * Attempt counts keyed by category id. Nothing here removes entries, and it is a plain HashMap
     * used without locking.
     */
    private static final HashMap<String, Integer> sReloads = new HashMap<String, Integer>();

    public static void viewAddSymbol(String id) {
        // The context from Configuration is cast to Activity, so it must be an Activity when this
        // runs; the result returns under DIALOG_ADD_SYMBOLS.
        Context context = Configuration.getApplicationContext();
        Intent intent = new Intent(context, AddSymbolsActivity.class);
        intent.putExtra("StocksGrp", id);
        ((Activity) context).startActivityForResult(intent, ContentListActivity.DIALOG_ADD_SYMBOLS);
    }

    public static void viewItemDetail(Object item, ContentListAdapter adapter) {
        Context context = Configuration.getApplicationContext();
        Intent intent = new Intent(context, ItemViewerActivity.class);
        // Only a Story supplies bookmark and story ids; any other object opens the viewer without
        // them.
        if (item instanceof Story) {
            intent.putExtra(BOOKMARK, ((Story) item).Bookmark);
            intent.putExtra(STORYID, ((Story) item).Id);
        }

        // The adapter's item order is passed only when it uses a custom sort.
        if (adapter.usesCustomSort()) {
            String itemsorder = adapter.getItemsOrder();
            intent.putExtra(ITEMSORDER, itemsorder);
        }
        context.startActivity(intent);
    }

    public static void viewFullImages(Context context, String sID, String sStoryID, int iPos, int iMax) {
        Intent intent = new Intent(context, ImageViewerActivity.class);
        intent.putExtra(BOOKMARK, sID);
        intent.putExtra(ITEMPOSITION, iPos);
        intent.putExtra(STORYID, sStoryID);
        context.startActivity(intent);
    }

    /**
     * Toggles the saved flag. If there is no saved bookmark, nothing changes and no toast is
     * shown.
     */
    public static void SaveStory(Context context, Story item, String aBookmarkId) {
        int resId = R.string.save_toast;
        ItemsDataCache icache = ItemsDataCache.getInstance();
        BookmarkItem bm = icache.getBookmarkForSaved();
        if (bm != null) {
            // Saving adds a copy to the saved bookmark, marks both the copy and the original, and
            // resorts the saved list.
            if (!item.Saved) {
                Story cp = new Story(item);
                cp.Saved = true;      // set in Bookmark
                item.Saved = true;    // set in original story
                bm.AddItem(cp);
                bm.Sort();
            } else {
                item.Saved = false;
                // When unsaving from the saved group itself, item is the saved copy, so the
                // original story in its own bookmark is looked up, unflagged and its bookmark
                // marked dirty.
                if (aBookmarkId.equals("GSAVED")) {
                    BookmarkItem ibm = icache.getBookmarkItemById(item.Bookmark);
                    if (ibm != null) {
                        Story is = ibm.FindStory(item.Id);
                        if (is != null) {
                            ibm.SetDirty();
                            is.Saved = false;
                        }
                    }
                }
                resId = R.string.save_toast_remove;
                bm.RemoveItem(item);
            }
            // The toast needs a context, but the save and the cache updates below run either way.
            if (context != null) {
                Toast.makeText(context, context.getText(resId), Toast.LENGTH_SHORT).show();
            }
            // The saved bookmark is persisted first, then the caches are marked dirty and told
            // about the change, and notifications are reset.
            bm.SaveBookmarkItem();
            icache.setDirty();
            ItemsDataCache.getInstance().notifyPossibleChanges();
            GroupDataCache.getInstance().resetNotifications();
        }
    }
}
