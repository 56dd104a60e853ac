/*
 * Lets the user post a shared link as a Delicious bookmark. The URL and title arrive as EXTRA_TEXT
 * and EXTRA_TITLE in the launching intent, and the user adds a note, tags and a share flag. The
 * send button builds a DeliciousItem and runs MppDelicious on a new thread. That call reports back
 * through the ISupportProgress callbacks, which can arrive on other threads, so each UI update
 * they make is posted with runOnUiThread. An options menu opens the login screen for editing
 * credentials.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.DeliciousItem;
import com.handmark.mpp.server.MppDelicious;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.SuperCallConstants;

public class DeliciousActivity extends Activity
                               implements ISupportProgress
{
    private final static String TAG = "mpp:Delicious";
       
    private String mUrl;
    private String mStoryTitle;
    // UI
    private TextView mUrlText;
    private EditText mTitleText;
    private EditText mNoteText;
    private EditText mTagText;
    private CheckBox mShare;
    private Button mSendUpdate;
    
      
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Window features must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.delicious);
        
        mUrlText = (TextView)findViewById(R.id.url);
        mTitleText = (EditText)findViewById(R.id.story_title);
        mNoteText = (EditText)findViewById(R.id.note);
        mTagText = (EditText)findViewById(R.id.tag);
        mShare = (CheckBox)findViewById(R.id.share);
        mSendUpdate = (Button)findViewById(R.id.send_btn);
        mSendUpdate.setOnClickListener(sendListener);
        
        Intent intent = getIntent();
        // Either extra may be absent; TextView treats a null text as empty, so the field then
        // starts blank.
        mUrl = intent.getStringExtra(Intent.EXTRA_TEXT);
        mStoryTitle = getIntent().getStringExtra(Intent.EXTRA_TITLE);
        mUrlText.setText(mUrl);
        mTitleText.setText(mStoryTitle);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        getMenuInflater().inflate(R.menu.sharelogin_options_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	switch (item.getItemId()) 
    	{
    		// Opens LoginActivity with the share action constant for this service, so it edits the
    		// matching credentials. The menu event then still falls through to the superclass.
    		case R.id.edit_login:
            {
            	Intent intent = new Intent(this, LoginActivity.class);
                intent.putExtra("action", ShareActivity.ShareItem.DAction);
                startActivityForResult(intent, 1);
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }
    
    View.OnClickListener sendListener = new View.OnClickListener() 
    {
    	public void onClick(View arg0) 
        {
           updateStatus();
        }
    };
    
    
    /**
     * Reads the form into a DeliciousItem: title, the URL from the label rather than from mUrl, an
     * empty fourth field, tags, note, and the share flag as 1 or 0. The network call runs on its
     * own thread, and its result comes back through onFinishedProgress. Each press starts a
     * separate request.
     */
    protected void updateStatus()
    {
    	int iShared = 0;
    	if (mShare.isChecked())
    		iShared = 1;
    	DeliciousItem di = new DeliciousItem(mTitleText.getText().toString(), mUrlText.getText().toString(), "", mTagText.getText().toString(), mNoteText.getText().toString(), iShared); 
    	MppDelicious delicious = new MppDelicious(this, di);
        new Thread(delicious).start();
    }
    
	/**
     * Called by MppServer (in different threads) when 
     * the progress of a download/processing operation occurs 
     */
    public void onDownloadProgress(int percentComplete) 
    {
    
    }
    
    public void onParsingProgress(int percentComplete) 
    {
    
    }
    
    /**
     * Called by MppServer (in different threads) when 
     * an operation begins 
     */
    public void onStartProgress(MppServerBase ps)
    {
	    // A toast can only be shown from the UI thread, so the server thread posts it there.
	    this.runOnUiThread(new Runnable() 
		{
			public void run() 
	        {
				Toast.makeText(DeliciousActivity.this, getResources().getText(R.string.share_d_sending), Toast.LENGTH_SHORT).show();
	        }
		});
    }
    
    /**
     * Called by MppServer when the progress bar should be reset 
     */
    public void onResetProgress() 
    {
    
    }

   /**
    * Called by MppServer (in different threads)
    * when an operation ends
    */
    public void onFinishedProgress(MppServerBase ps, final int completionCode)  
    {
    	// Only the MppDelicious call is handled; other ids are ignored. On an error, the server's
    	// response text is shown and the screen stays open so the user can send again. On success,
    	// a short toast is shown and the activity finishes.
    	int id = ps.getCallId();
    	switch (id)
        {
            case SuperCallConstants.MppDelicious:
            {
            	// The error flag and message are read on the calling thread; msg is final so the
            	// posted runnable can capture it.
            	Boolean bError = ((MppDelicious)ps).isResponeError(); 
            	final String msg = ((MppDelicious)ps).getResponeString();
            	if (bError)
            	{
            		this.runOnUiThread(new Runnable() 
            		{
                        public void run() 
                        {
                        	Toast.makeText(DeliciousActivity.this, msg, Toast.LENGTH_LONG).show();

                        }
            		});
            	}
            	else
            	{
        		    this.runOnUiThread(new Runnable() 
            		{
                        public void run() 
                        {
                        	Toast.makeText(DeliciousActivity.this, getResources().getText(R.string.share_d_sent), Toast.LENGTH_SHORT).show();
                        	finish();
                        }
            		});
            	}
            	break;
            }
        }
    }
    
    public void onCommandCompleted(MppServerBase ps) 
    {
    
    }
}
