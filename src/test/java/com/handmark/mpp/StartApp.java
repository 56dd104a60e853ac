package com.handmark.mpp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stub.StubServer;

/**
 * The README's start: the stub server and the app's launcher under Robolectric, through the first
 * start as a user goes through it. Prints what the headlines screen shows and saves it as
 * target/start.png. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		AppHost.newProcess();
		StubServer server = AppHost.startServer();
		try {
			ContentListActivity list = AppHost.firstStart().get();
			AppHost.waitFor(() -> AppHost.texts(list.getWindow().getDecorView()).size() > 4);
			View root = list.getWindow().getDecorView();
			System.out.println("Headlines screen:");
			for (String text : AppHost.texts(root))
				System.out.println("  " + text);
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(shot));
			try (FileOutputStream out = new FileOutputStream("target/start.png")) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: target/start.png");

			// the home-screen widget, placed by the host and set up on the first category
			com.handmark.mpp.Fierce.WidgetConfigure setup = AppHost.configureWidget("News");
			int widget = setup.getIntent().getIntExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
			AppHost.showWidget(widget);
			System.out.println("Widget: " + AppHost.widgetText(widget, com.handmark.mpp.Fierce.R.id.category) + " | "
					+ AppHost.widgetText(widget, com.handmark.mpp.Fierce.R.id.headline));
		} finally {
			server.stop();
		}
	}
}
