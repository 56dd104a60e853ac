/*
 * Shows progress of a background boarding-call download run by ItemsDataCache and lets the user
 * start or stop it. onStart passes mHandler to the cache and uses the returned count to set up the
 * screen. The action button toggles the run while keeping bcRunning and its label in step. onStop
 * removes the handler again. MyHandler turns each progress message into the category label,
 * percent text, count text and bar position.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.data.ItemsDataCache;

public class BoardingCallActivity extends Activity {
	private ProgressBar bar;
	private final MyHandler mHandler = new MyHandler();
	private boolean bcRunning = false;
	Button actionButton = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.boardingcall);

		Button hideButton = (Button) findViewById(R.id.hide_btn);
		actionButton = (Button) findViewById(R.id.action_btn);
		hideButton.setOnClickListener(mOnClickHide);
		actionButton.setOnClickListener(mOnClickAction);
		bar = (ProgressBar) findViewById(R.id.progress);
		// The bar starts empty; its maximum is set only when a bc_initialize message arrives.
		bar.setProgress(0);

	}

	@Override
	protected void onStart() {

		// The returned count picks the starting state: -1 is treated as a run in progress, 0 as
		// nothing to do, and any other value as idle.
		int number_of_stories = ItemsDataCache.getInstance().requestBoardingCall(mHandler);
		switch (number_of_stories) {
		case -1: {

			bcRunning = true;
			actionButton.setText(R.string.stop_action);
		}
			break;
		case 0: {
			// With nothing to do, the screen shows the completion toast and closes without waiting
			// for any message.
			Toast.makeText(this, R.string.ready_offline_complete, Toast.LENGTH_LONG).show();
			finish();
		}
			break;
		default: {
			// Any other value, including negatives other than -1, leaves the run stopped until the
			// user presses the action button.
			bcRunning = false;

			actionButton.setText(R.string.start_action);

		}

			break;

		}
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Removing the handler stops progress messages reaching this screen while it is hidden;
		// onStart passes it again on return.
		ItemsDataCache.getInstance().removeBoardingCallListener(mHandler);
		super.onStop();
	}

	View.OnClickListener mOnClickHide = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};
	View.OnClickListener mOnClickAction = new View.OnClickListener() {
		public void onClick(View v) {
			// bcRunning decides the action, so it must always match the button label set alongside
			// it.
			if (bcRunning) {
				ItemsDataCache.getInstance().stopBoardingCall(mHandler);
				actionButton.setText(R.string.start_action);
				bcRunning = false;

			} else {
				bcRunning = true;
				ItemsDataCache.getInstance().startBoardingCall(mHandler);
				actionButton.setText(R.string.stop_action);
			}

		}
	};

	/**
	 * Created in a field initializer, this Handler binds to the looper of the thread that builds
	 * the activity, so handleMessage runs there and may touch views.
	 */
	private class MyHandler extends Handler {
		public void handleMessage(Message msg) {
			String strValue;
			int percent;
			ItemsDataCache.BoardingCallState state = null;
			TextView tv;
			// Initialize, next category and next story read state, so those messages must carry a
			// BoardingCallState in obj.
			if (msg.obj != null) {
				state = ((ItemsDataCache.BoardingCallState) msg.obj);
			}
			switch (msg.what) {

			// bc_initialize is the only message that sets the bar maximum, so it must come before
			// any bc_nextstory.
			case ItemsDataCache.bc_initialize:
				tv = (TextView) findViewById(R.id.current_cat);
				if (state.bItem != null)
					tv.setText(state.bItem.Label);
				else
					tv.setText("");
				tv = (TextView) findViewById(R.id.progress_number);
				// Multiplying before dividing keeps integer precision, e.g. 3 of 8 gives 300 / 8 =
				// 37%; max_progress must be above zero.
				percent = state.cur_progress * 100 / state.max_progress;

				strValue = percent + "%";
				tv.setText(strValue);
				tv = (TextView) findViewById(R.id.progress_number1);

				strValue = state.cur_progress + "/" + state.max_progress;
				tv.setText(strValue);
				bar.setMax(state.max_progress);
				bar.setProgress(state.cur_progress);

				break;

			// Without an item the previous category label stays on screen.
			case ItemsDataCache.bc_nextcategory:
				if (state.bItem != null) {
					tv = (TextView) findViewById(R.id.current_cat);
					tv.setText(state.bItem.Label);

				}
				break;
			// Only current progress changes here; the maximum set at bc_initialize is reused.
			case ItemsDataCache.bc_nextstory:

				tv = (TextView) findViewById(R.id.progress_number);
				percent = state.cur_progress * 100 / state.max_progress;

				strValue = percent + "%";
				tv.setText(strValue);
				tv = (TextView) findViewById(R.id.progress_number1);

				strValue = state.cur_progress + "/" + state.max_progress;
				tv.setText(strValue);
				bar.setProgress(state.cur_progress);
				break;
			case ItemsDataCache.bc_complete:
				Toast.makeText(BoardingCallActivity.this, R.string.ready_offline_complete, Toast.LENGTH_LONG).show();
				BoardingCallActivity.this.finish();

				break;
			}

		}
	}
}
