/*
 * Runs queued widget redraws on one background worker thread and keeps them recurring with an
 * alarm. Static methods add and remove queue entries under sLock for any caller. onStart adds
 * entries for the update-all, prev and next actions, then starts the worker unless one is already
 * running. The worker drains the queue and asks NewsWidget.buildUpdate for each configured widget
 * of this provider. After each entry it re-arms an alarm five minutes ahead that sends
 * ACTION_UPDATE_ALL back to this service.
 */
package com.handmark.mpp.Fierce;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.text.format.Time;
import android.widget.RemoteViews;

import java.util.LinkedList;
import java.util.Queue;

public class UpdateService extends Service implements Runnable {
	private static final String TAG = "UpdateService";
	/**
	 * Guards the queue, sThreadRunning and both start ids. All of them are static, so every caller
	 * shares one queue and one worker flag.
	 */
	private static Object sLock = new Object();
	private static boolean sThreadRunning = false;
	/**
	 * sLastStartId is the newest start seen. sStopStartId is copied from it when the worker finds
	 * the queue empty, and the worker passes it to stopSelf.
	 */
	private static int sLastStartId, sStopStartId;
	private static Queue<myWidget> sAppWidgetIds = new LinkedList<myWidget>();
	public static final String ACTION_UPDATE_ALL = "com.handmark.mpp.Fierce.UPDATE_ALL";
	public static final String ACTION_PREV = "com.handmark.mpp.Fierce.UPDATE_TO_PREV";
	public static final String ACTION_NEXT = "com.handmark.mpp.Fierce.UPDATE_TO_NEXT";
	private static final long UPDATE_INTERVAL = 300000;  // 5 minutes

	public static void requestUpdate(myWidget[] appWidgets) {
		synchronized (sLock) {
			for (myWidget appWidget : appWidgets) {
				sAppWidgetIds.add(appWidget);
			}
		}
	}
	
	public static void requestUpdate(int[] appWidgetIds) {
		synchronized (sLock) {
			for (int appWidgetID : appWidgetIds) {
				sAppWidgetIds.add(new myWidget(appWidgetID));
			}
		}
	}



	public static void removeUpdate(myWidget[] appWidgets) {
		synchronized (sLock) {
			for (myWidget appWidget : appWidgets) {
				sAppWidgetIds.remove(appWidget);
			}
		}
	}

	public static void removeUpdate(int[] appWidgets) {
		synchronized (sLock) {
			for (int appWidget : appWidgets) {
				sAppWidgetIds.remove(new myWidget(appWidget));
			}
		}
	}

	public static void removeUpdateAll() {
		synchronized (sLock) {
			sAppWidgetIds.clear();
		}
	}

	/**
	 * Removes and returns the head entry, or null when the queue is empty.
	 */
	private static myWidget getNextUpdate() {
		synchronized (sLock) {
			myWidget widget;
			if (sAppWidgetIds.peek() == null) {
				widget = null;
			} else {
				widget = sAppWidgetIds.poll();
			}

			return widget;
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {

		super.onStart(intent, startId);
		// A sticky restart after the process was killed brings no intent.
		String action = intent == null ? null : intent.getAction();

		if (ACTION_UPDATE_ALL.equals(action)) {
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			requestUpdate(manager.getAppWidgetIds(new ComponentName(this, NewsWidget.class)));

		}
		else if (ACTION_PREV.equals(action)) {
			// Only positive ids are queued; a missing extra yields -1 and is dropped. Direction 0
			// steps back and 1 steps forward in NewsWidget.
			int widgetId = intent.getIntExtra("widgetId", -1);
			if (widgetId > 0) {
				requestUpdate(new myWidget[] { new myWidget(widgetId, 0) });
			}

		}
		else if (ACTION_NEXT.equals(action)) {
			int widgetId = intent.getIntExtra("widgetId", -1);
			if (widgetId > 0) {
				requestUpdate(new myWidget[] { new myWidget(widgetId, 1) });
			}
		}


		// The start id is recorded under the same lock that hasMoreUpdates uses, so an empty-queue
		// check and a new start cannot interleave.
		synchronized (sLock) {
			sLastStartId = startId;
			if (!sThreadRunning) {
				sThreadRunning = true;
				new Thread(this).start();
			}
		}
	}

	/**
	 * Clears sThreadRunning in the same locked step that finds the queue empty, so a later onStart
	 * sees no worker and starts a fresh one.
	 */
	private static boolean hasMoreUpdates() {
		boolean hasMore = false;

		synchronized (sLock) {
			hasMore = !sAppWidgetIds.isEmpty();

			if (!hasMore) {
				sThreadRunning = false;
				sStopStartId = sLastStartId;
			}
		}

		return hasMore;
	}

	public void run() {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

		while (hasMoreUpdates()) {
			myWidget nWidget = getNextUpdate();
			int appWidgetId = nWidget.mWidgetID;
			int direction = nWidget.mDirection;

			// Skip appwidgets not bound to our AppWidgetProvider
			if (WidgetPreferences.isConfigured(getApplicationContext(), appWidgetId)) {
				AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);
				if (info != null) {
					String providerName = info.provider.getClassName();
					if (providerName.equals(NewsWidget.class.getName())) {

						RemoteViews updateViews = NewsWidget.buildUpdate(this, appWidgetId, direction);
						if (updateViews != null) {
							appWidgetManager.updateAppWidget(appWidgetId, updateViews);
						}
					}
				}  else {
					// this appwidget no longer exists.
					this.removeUpdate(new myWidget[] { new myWidget(appWidgetId, direction) });
				}
			}

			// Each processed entry sets the alarm again. The same intent and request code give an
			// equal PendingIntent, so AlarmManager replaces the earlier alarm, and one stays
			// pending for five minutes after the last entry handled.
			Time time = new Time();
			time.set(System.currentTimeMillis() + UPDATE_INTERVAL);
			long nextUpdate = time.toMillis(false);

			Intent intent = new Intent(ACTION_UPDATE_ALL);
			intent.setClass(this, UpdateService.class);
			PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);

			AlarmManager alarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);
			alarmManager.set(AlarmManager.RTC, nextUpdate, pendingIntent);
		}

		// Runs only after hasMoreUpdates has seen an empty queue and cleared sThreadRunning. A
		// start that came after that is newer than sStopStartId, so its worker keeps the service.
		stopSelf(sStopStartId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


}
