/*
 * Shows one story at a time on a home-screen widget, from the category chosen for that widget.
 * Framework callbacks put widget ids on the UpdateService queue. The service's worker later calls
 * buildUpdate, which reads the widget's stored category and position from WidgetPreferences, steps
 * through the cached stories with getNextItem, and returns the RemoteViews to push. The prev and
 * next arrows send intents back to UpdateService, so every redraw goes through the same queue.
 * When a widget's data is an hour old, buildUpdate also starts a background feed fetch and resets
 * the stored position.
 */
package com.handmark.mpp.Fierce;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.handmark.mpp.ItemViewerActivity;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.server.MppRSS;
import com.handmark.mpp.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NewsWidget extends AppWidgetProvider
{
    private static final String TAG = "MPPNewsWidget";
    List<Story> mItems = new ArrayList<Story>();

    /**
     * Only widgets already marked configured are queued, so a widget whose configuration screen is
     * still open is not drawn before it has a category. The service is started once, after the
     * loop, and only if at least one id was queued.
     */
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds)
    {

        Boolean requestUpdate = false;

        // A null array is replaced with every id bound to this provider, so the loop still covers
        // all placed widgets.
        if (appWidgetIds == null)
            appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(
                    context, NewsWidget.class));

        for (int i = 0; i < appWidgetIds.length; i++)
        {
            // Only request updates once a widget has been configured
            if (WidgetPreferences.isConfigured(context, appWidgetIds[i]))
            {
                UpdateService.requestUpdate(new int[] { appWidgetIds[i] });
                requestUpdate = true;
            }
        }

        if (requestUpdate)
            context.startService(new Intent(context, UpdateService.class));
    }

    /**
     * For each removed widget, drops its stored category, position and configured flag, and takes
     * it out of the pending update queue.
     */
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        // Remove widget configuration settings.
        for (int appWidgetId : appWidgetIds)
        {
            WidgetPreferences.removeConfig(context, appWidgetId);
            UpdateService.removeUpdate(appWidgetIds);
        }

        super.onDeleted(context, appWidgetIds);
    }

    public void onDisabled(Context context)
    {
        context.stopService(new Intent(context, UpdateService.class));
        UpdateService.removeUpdateAll();
        super.onDisabled(context);
    }

    public void onEnabled(Context context)
    {
        super.onEnabled(context);
    }

    /**
     * A widget-deleted broadcast is handled here instead of by AppWidgetProvider: the single id in
     * the extras goes to onDeleted, and the invalid-id default, returned when the extra is absent,
     * is ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();

        if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action))
        {
            final int appWidgetId = intent.getIntExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
            {
                this.onDeleted(context, new int[]
                { appWidgetId });
            }
        }
        else
        {
            // Let the framework handle the remainder.
            super.onReceive(context, intent);
        }
    }

    /**
     * Builds the view for one widget, moving one story in the given direction (0 back, anything
     * else forward) from its stored position. Calling it changes stored state: getNextItem saves
     * the new index, and a stale check may reset it to 1, so each call advances the widget rather
     * than only redrawing it.
     */
    public static RemoteViews buildUpdate(Context context, int appWidgetId,
            int direction)
    {
        int hasBookmark = 0;
        Bookmark bmark = null;

        Story nItem;

        String groupId = WidgetPreferences.GetCategoryId(context, appWidgetId);

        Resources res = context.getResources();

        int position = WidgetPreferences.GetPosition(context, appWidgetId);

        // The bookmark is looked up apart from the story and may be null even when a story was
        // found. It supplies only the category label here and the feed passed to the refresh
        // below.
        nItem = getNextItem(context, appWidgetId, groupId, position, direction);
        bmark = GroupDataCache.getInstance().getBookmarkById(groupId);
        hasBookmark = (bmark != null) ? 1 : 0;

        RemoteViews views;
        // Taken once so the timestamp text, the staleness check and the stored last-update time
        // all use the same instant.
        Long now = new Date().getTime();

        if (nItem != null)
        {
            views = new RemoteViews(context.getPackageName(),
                    R.layout.widget_news);

            Bitmap bitmap = null;

            Enclosure thumb = nItem.getThumbnail();
            if (thumb != null)
            {
                bitmap = thumb.getBitmap();
            }

            // When there is no loaded thumbnail bitmap, a drawable that Utils picks for the group
            // id is shown in its place.
            if (bitmap != null)
            {
                views.setImageViewBitmap(R.id.thumbnail, bitmap);
            }
            else
            {
                int imageId = Utils.getDrawableResource(context, groupId, true);
                views.setImageViewResource(R.id.thumbnail, imageId);
            }

            // check if the story is in a Category, if so change the UI text
            if (hasBookmark != 0)
            {
                views.setTextViewText(R.id.category, bmark.Label);
            }
            else
            {
                views.setTextViewText(R.id.category, "");
            }
            
            // set the time stamp
            String formated_time = Utils.formatTimeSince(context, now, nItem.getTimestamp());
            views.setTextViewText(R.id.timestamp, formated_time);
            
            views.setTextViewText(R.id.headline, nItem.Title);

            // Tapping the widget opens the story viewer for this category and story. Using the
            // widget id as the request code with FLAG_UPDATE_CURRENT gives each widget its own
            // PendingIntent and replaces its extras on every redraw, so a tap opens the story now
            // shown.
            Intent intent = new Intent(context, ItemViewerActivity.class);
            intent.putExtra("restoreState", false);
            intent.putExtra("BOOKMARK_ID", groupId);
            intent.putExtra("STORY_ID", nItem.Id);
            intent.putExtra("widgetID", appWidgetId);
            PendingIntent pending = PendingIntent.getActivity(context,
                    appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.widget, pending);

            Intent prevIntent = new Intent(UpdateService.ACTION_PREV);
            prevIntent.setClass(context, UpdateService.class);
            prevIntent.putExtra("widgetId", appWidgetId);

            Intent nextIntent = new Intent(UpdateService.ACTION_NEXT);
            nextIntent.setClass(context, UpdateService.class);
            nextIntent.putExtra("widgetId", appWidgetId);

            // Both use the widget id as the request code, but they stay separate PendingIntents
            // because their actions differ. UpdateService reads the widgetId extra and queues
            // direction 0 for prev and 1 for next.
            PendingIntent pendingPrev = PendingIntent.getService(context,
                    appWidgetId, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent pendingNext = PendingIntent.getService(context,
                    appWidgetId, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            views.setOnClickPendingIntent(R.id.right, pendingNext);
            views.setOnClickPendingIntent(R.id.left, pendingPrev);

        }
        else
        {
            // With no story, the same layout is used, and only the category label and the error
            // text stay visible.
            views = new RemoteViews(context.getPackageName(),
                    R.layout.widget_news);

            Intent intent = new Intent();

            PendingIntent pending = PendingIntent.getActivity(context,
                    appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            pending.cancel();

            // Disable the thumbnail, left, and right arrow
            views.setViewVisibility(R.id.thumbnail, View.INVISIBLE);
            views.setViewVisibility(R.id.right, View.INVISIBLE);
            views.setViewVisibility(R.id.left, View.INVISIBLE);
            views.setViewVisibility(R.id.timestamp, View.INVISIBLE);

            // Show the category label if there is a bookmark
            if (hasBookmark != 0)
            {
                views.setTextViewText(R.id.category, bmark.Label);
            }
            else
            {
                views.setTextViewText(R.id.category, "");
            }

            views.setTextViewText(R.id.headline,
                    res.getString(R.string.widget_error));
        }

        // Runs after the views are built, so a refresh shows up only on a later redraw. Storing
        // now as the last update holds off another refresh for an hour; the position is set to 1.
        if (isStale(context, appWidgetId, now))
        {
            MppRSS mppRSS = new MppRSS(null, null, bmark,
                    -1, true);
            Thread thread = new Thread(mppRSS);
            thread.start();
            WidgetPreferences.setLastUpdated(context, appWidgetId, now);
            WidgetPreferences.SetPosition(context, appWidgetId, 1);
        }

        return views;
    }

    /**
     * Returns true once at least 60 whole minutes have passed since the stored last update.
     * Division truncates: 3,599,999 ms gives 3599 s and 59 min, not stale; 3,600,000 ms gives 60
     * min, stale. A clock set back gives a negative difference and also false.
     */
    public static boolean isStale(Context context, int appWidgetId, long now)
    {
        boolean retVal = false;

        Long lastUpdated = WidgetPreferences.getLastUpdated(context, appWidgetId);

        long sec_diff = (now - lastUpdated) / 1000;
        long min_diff = sec_diff / 60;

        if (min_diff >= 60)
        {
            retVal = true;
        }

        return retVal;
    }

    /**
     * Returns the story next to position in the widget's category and stores its index. Returns
     * null, leaving the stored position unchanged, when the group id is empty or the category has
     * no cached items.
     */
    private static Story getNextItem(Context context, int appWidgetId,
            String groupId, int position, int direction)
    {
        int iPosition = position;

        // Move either forwards (1) or backwards (0)
        if (direction == 0)
            iPosition--;
        else
            iPosition++;

        //Launch items data cache if app is not running
        if (Configuration.getApplicationContext() == null)
        {
            // When no application context is set yet, Configuration is initialized with this one
            // before the item cache is used.
            Configuration.getInstance(context.getApplicationContext());
        }

        // get configuration data
        ItemsDataCache iCache = ItemsDataCache.getInstance();

        List<Object> items = new ArrayList<Object>();

        if (!(groupId.equals("")))
        {
            BookmarkItem bItem = iCache.getBookmarkItemById(groupId);
            if (bItem != null)
            {
                // The bookmark's items are loaded before they are copied into the local list.
                bItem.LoadBookmarkItem(false);
                items.addAll(bItem.getItems());
            }

            if (items.size() > 0)
            {
                // Wrapping with 5 items: forward from 4 gives 5, which becomes 0; back from 0
                // gives -1, which becomes 4. A stored position beyond a shrunken list, such as 9
                // with 3 items, lands on 0 in either direction, because the upper bound is checked
                // first.
                int size = items.size();

                // if we went too far, wrap around
                if (iPosition >= size)
                {
                    iPosition = 0;
                }
                // if we went too far, wrap around
                else if (iPosition < 0)
                {
                    iPosition = size - 1;
                }

                // Each cached item is cast to Story, so the category's list must hold only Story
                // objects.
                Story item = (Story) items.get(iPosition);
                WidgetPreferences.SetPosition(context, appWidgetId, iPosition);
                return item;
            }
            else
            {
                Log.w(TAG, "items size is 0");
            }
        }
        return null;
    }

}
