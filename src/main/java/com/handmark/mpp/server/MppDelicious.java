/*
 * Posts a bookmark to the delicious servlet through MppShare, or only verifies a user's
 * credentials. The item constructor reads the stored user and password from AppSettings; the
 * credentials constructor takes them directly and sets mVerify. ConstructPOST always sends duser
 * and dpw, then either test=1 for verification or the item's title, URL, date, tag, notes and
 * sharing flags.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.DeliciousItem;

public class MppDelicious extends MppShare
{
    private static final String SERVLET = "/delicious?";
    private static final String DUSER = "duser";
    private static final String DPW = "dpw";
    private static final String TITLE = "title";
    private static final String URL = "url";
    private static final String DATE = "date";
    private static final String TAG = "tag";
    private static final String NOSHARE = "noshare";
    private static final String NOTES = "notes";
    private static final String NOREPLACE = "noreplace";
    private static final String VERIFY = "test";

    /**
     * Null in verify mode; ConstructPOST reads it only when mVerify is false.
     */
    DeliciousItem dItem;

    /**
     * Chooses between a credential check and posting dItem.
     */
    private final boolean mVerify;
    private final String mUser;
    private final String mPassword;

    public MppDelicious(ISupportProgress iProgress, DeliciousItem item)
    {
        super(iProgress, SERVLET);

        dItem = item;

        mVerify = false;
        
        mUser = AppSettings.getInstance(Configuration.getApplicationContext()).getDUser();

        mPassword = AppSettings.getInstance(Configuration.getApplicationContext()).getDPassword();
    }
    public MppDelicious(ISupportProgress iProgress, String userName, String password)
    {
        super(iProgress, SERVLET);

        mVerify = true;

        mUser = userName;

        mPassword = password;
    }

    public int getCallId()
    {
        return SuperCallConstants.MppDelicious;
    }

    @Override
    protected void initialze_proxy()
    {
    }

    protected String ConstructPOST()
    {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(super.ConstructPOST());

        addParam(strBuilder, DUSER, mUser);

        addParam(strBuilder, DPW, mPassword);

        if (mVerify)
        {
            addParam(strBuilder, VERIFY, "1");
        }
        else
        {
            addParam(strBuilder, TITLE, dItem.title);
            addParam(strBuilder, URL, dItem.url);
            addParam(strBuilder, DATE, dItem.date);           
            addParam(strBuilder, TAG, dItem.tag);

            // noshare is sent only when share is 1, and then with the value "1".
            if(dItem.share == 1)
              addParam(strBuilder, NOSHARE, ""+dItem.share);

            addParam(strBuilder, NOTES, dItem.note);

            // noreplace=1 is sent with every post.
            addParam(strBuilder, NOREPLACE, "1");
        }
        return strBuilder.toString();
    }
}
