/*
 * Collects comma-separated stock symbols, adds them to the MyStocks items in ItemsDataCache and
 * refreshes the stocks group named by the StocksGrp extra with an MppRSSStocks request. MyHandler
 * turns the request's start and finish callbacks into posts of two runnables. The first shows
 * progress; the second either closes the screen with a count or puts the rejected symbols back
 * into the input. nSymbolsAdded is a running count shared by the click handler and the finish
 * task. An optional help button opens a configured URL in SimpleWebActivity.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.server.MppRSSStocks;
import com.handmark.mpp.server.MppServerBase;

public class AddSymbolsActivity extends Activity {
	
	private static final String WEBVIEWURL = "WebViewUrl";

	/**
	 * Created with the activity, so the runnables it posts run on that thread's looper, where
	 * views can be touched.
	 */
	private final MyHandler myHandler = new MyHandler();
	private int nSymbolsAdded = 0;
	
	private String myStocksGrp = "";
	
	private class MyHandler extends Handler implements ISupportProgress {

		public void onStartProgress(MppServerBase ps) {
			post(mStartProgressTask);
		}

		public void onFinishedProgress(MppServerBase ps, int completionCode) {
			post(mFinishedProgressTask);
		}
		
		public void onCommandCompleted(MppServerBase sc) { }	
		public void onDownloadProgress(int progress) { }
		public void onParsingProgress(int progress) { }
		public void onResetProgress() { }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		String helpURL = Configuration.getProperty("add_symbol_help_url");
		
		setContentView(R.layout.add_symbols);

		myStocksGrp = getIntent().getStringExtra("StocksGrp");
		
		final Button button = (Button) findViewById(R.id.stock_add);
		if (null != button) {
			button.setOnClickListener(mOnClickAdd);
		}
		// With no help URL configured, the help button is hidden and the add button shrinks to its
		// content with 50 pixels of side padding.
		if( helpURL.equals("") )
		{
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.weight = 0.0f;
			button.setPadding(50, 0, 50, 0);
			button.setLayoutParams(params);
	
			final Button button1 = (Button) findViewById(R.id.stock_help);
			button1.setVisibility(View.GONE);
		}
		else{
			final Button button1 = (Button) findViewById(R.id.stock_help);
			if (null != button1) {
				button1.setOnClickListener(mOnClickHelp);
			}
		}
		
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.stock_progress);
		if (null != progressBar) {
			progressBar.setVisibility(View.GONE);
		}
	}
	
	View.OnClickListener mOnClickAdd = new View.OnClickListener() {
		public void onClick(final View v) {
			EditText sym = (EditText) findViewById(R.id.stock_symbols);
			// Input is upper-cased and stripped of spaces, e.g. " aapl, msft" becomes AAPL,MSFT
			// and counts 2; blank input still counts 1, since splitting an empty string yields one
			// element.
			String addsymbols = sym.getText().toString().toUpperCase().trim().replace(" ", "");
			String[] sym_array = addsymbols.split(",");
			nSymbolsAdded += sym_array.length;
				
			ItemsDataCache.getInstance().addMyStocksItem(addsymbols);
			
			MppServerBase ps = new MppRSSStocks(myHandler, myStocksGrp);	
			new Thread(ps).start(); 
		}
	}; 
		
	View.OnClickListener mOnClickHelp = new View.OnClickListener() {
		public void onClick(final View v) {
			
			String helpURL = Configuration.getProperty("add_symbol_help_url"); 
			final Intent intent = new Intent(AddSymbolsActivity.this,
			SimpleWebActivity.class);
			intent.putExtra(WEBVIEWURL, helpURL);
			startActivity(intent);
		}
	};
	
	private final Runnable mStartProgressTask = new Runnable() {
		public void run() {
				
			ProgressBar progressBar = (ProgressBar) findViewById(R.id.stock_progress);
			if (null != progressBar) {
				progressBar.setVisibility(View.VISIBLE);	
			}
			
			TextView textView = (TextView) findViewById(R.id.stock_message);
			if (null != textView) {
				textView.setText(R.string.retrievingquotes);
				textView.setTextColor( Color.WHITE );
			}			
		}	
	};
	
	private final Runnable mFinishedProgressTask = new Runnable() {
		public void run() {
				
			String invalidsymbols = ItemsDataCache.getInstance().getInvalidStocks();
			if (invalidsymbols.length() == 0)
			{
				// symbolsadded is a format string that takes the running count as its argument.
				String message = String.format(getResources().getText(R.string.symbolsadded).toString(), nSymbolsAdded);
				Toast.makeText(AddSymbolsActivity.this, message, Toast.LENGTH_SHORT).show();
				finish(); 
			}
			else{
				ProgressBar progressBar = (ProgressBar) findViewById(R.id.stock_progress);
				if (null != progressBar) {
					progressBar.setVisibility(View.GONE);	
				}
				
				TextView textView = (TextView) findViewById(R.id.stock_message);
				if (null != textView) {
					textView.setText(R.string.symbolnotfound);
					textView.setTextColor( Color.RED );
				}
				
				// The rejected symbols replace the input so the user can correct and resubmit only
				// those.
				EditText sym = (EditText) findViewById(R.id.stock_symbols);
				sym.setText(invalidsymbols);
				
				// Symbols still rejected are subtracted so the count keeps only accepted ones,
				// e.g. 3 added with XYZ rejected leaves 2.
				String[] sym_array = invalidsymbols.split(",");
				nSymbolsAdded -= sym_array.length;
			}		
		}	
	};
	
}
