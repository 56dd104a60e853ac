/*
 * Shared helpers for the screens: date parsing and display text, relative-time labels, number
 * parsing that falls back to zero, a page-indicator strip, and Intents for feedback, help, sharing
 * and the app store page. Icon lookup turns a group or feed id into a subject id, using two
 * parallel static lists loaded lazily from resource arrays. It then finds an R.drawable field by
 * reflection, named "s" plus the subject, with "_mono" added for headlines. getMoreApps builds the
 * store URL with addParam and can add the phone number and its RSA-encrypted form from hashUnique.
 * Malformed numbers and dates give 0 or MinimumDate.
 */
package com.handmark.mpp.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.HelpActivity;
import com.handmark.mpp.ShareActivity;
import com.handmark.mpp.SimpleWebActivity;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.Feed;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.Story;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class Utils {
    private static final String DIALOGTITLEID = "DialogTitleId";
    /**
     * Same key string as ContentUtils.WEBVIEWURL.
     */
    private static final String WEBVIEWURL = "WebViewUrl";
    public static final String AND = "&";
    public static final String EQUALS = "=";
    public static final String STORYTITLE = "StoryTitle";
    public static final String STORYURL = "StoryUrl";
    public static final String STORYTHUMBURL = "StoryThumbUrl";
    public static final String SHARE_ACTION = "ShareAction";
    private static final String TAG = "Utils";
    /**
     * The epoch. The parsers return it on failure, and formatDateLong shows it as an empty string.
     */
    public static final Date MinimumDate = new Date(0);
    public static final Date MaximumDate = new Date(9999, 12, 31, 23, 59);
    private static final String TBA = "TBA";

    // lazily filled lookup from feed name to subject id
    private static ArrayList<String> feedList = new ArrayList<String>();
    /**
     * Parallel to feedList: the feed name at index i maps to the subject id at index i.
     */
    private static ArrayList<String> subjList = new ArrayList<String>();

    public static boolean isCurrencyNotSupported() {
        // True only when the property is exactly the string "true".
        return Configuration.getProperty("mpp-nocurrency").equals("true");
    }

    public static boolean isToday(Date dt) {
        return Utils.isSameDay(new Date(), dt);
    }

    /**
     * Compares the year first, then the day of year, in the default calendar. Example: the last
     * day of last year checked early this year gives true because the year is smaller; any future
     * date gives false.
     */
    public static boolean isDayPast(Date dt) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        int today = cal.get(Calendar.DAY_OF_YEAR);
        int currentyear = cal.get(Calendar.YEAR);
        cal.setTime(dt);
        int storyDay = cal.get(Calendar.DAY_OF_YEAR);
        int storyYear = cal.get(Calendar.YEAR);
        if (currentyear > storyYear) {
            return true;
        } else if (currentyear == storyYear) {
            return storyDay < today;
        } else {
            return false;
        }
    }

    /**
     * The day of year comes from the default calendar and the year from the deprecated
     * Date.getYear, both in the default time zone. The same day of year in different years gives
     * false.
     */
    public static boolean isSameDay(Date dt1, Date dt2) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(dt1);
        int day1 = cal.get(Calendar.DAY_OF_YEAR);
        cal.setTime(dt2);
        int day2 = cal.get(Calendar.DAY_OF_YEAR);
        return (day1 == day2 && dt1.getYear() == dt2.getYear());
    }

    /**
     * Appends "&key=value", with the value URL-encoded by the one-argument encoder (platform
     * default charset). Example: key "k" with value "a b" appends "&k=a+b".
     */
    public static void addParam(StringBuilder builder, String key, String value) {
        builder.append(Utils.AND);
        builder.append(key);
        builder.append(Utils.EQUALS);
        builder.append(URLEncoder.encode(value));
    }

    /**
     * Runs uniqueKey's bytes through a raw RSA public-key block operation with the modulus and
     * exponent below, then Base64-encodes the result. Any exception, for example input too long
     * for the key, is logged and null is returned.
     */
    public static String hashUnique(String uniqueKey) {
        String hashData = null;

        //exp:17, mod: 93265698485094182236068098624162236419853545444096144244679264973436968950546271497378008543315370080429116991494073884922571067009392354716888092225543897397506118924422690957393040862326319915661122298201465562031085947919884866349139332616031798190656276244018199198817654473624095617658413327672282213997
        BigInteger PUBMODULUS = new BigInteger("93265698485094182236068098624162236419853545444096144244679264973436968950546271497378008543315370080429116991494073884922571067009392354716888092225543897397506118924422690957393040862326319915661122298201465562031085947919884866349139332616031798190656276244018199198817654473624095617658413327672282213997");
        BigInteger PUBEXPONENT = new BigInteger("17");
        try {
            RSAKeyParameters pubParams = new RSAKeyParameters(false, PUBMODULUS, PUBEXPONENT);
            RSAEngine rsa = new RSAEngine();
            rsa.init(true, pubParams);
            // getBytes uses the platform default charset, so the encrypted bytes depend on it.
            byte[] hexEncodedCipher = uniqueKey.getBytes();
            byte[] data = rsa.processBlock(hexEncodedCipher, 0, hexEncodedCipher.length);
            byte[] outbytes = Base64.encode(data);
            hashData = new String(outbytes);
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
        return hashData;
    }

    /**
     * Builds "h:mm", the localized AM/PM string, and the default zone's short name. Example: 13:05
     * gives hour 1, minute 5 and PM, so the result is "1:05 <pm> <zone>".
     */
    public static String formatTime(Context context, Date dt) {
        Resources res = context.getResources();
        Calendar cal = Calendar.getInstance();
        cal.setTime(dt);
        int am_pm = cal.get(Calendar.AM_PM);
        int dst = cal.get(Calendar.DST_OFFSET);
        int hour = cal.get(Calendar.HOUR);        // 12 hour format
        int minute = cal.get(Calendar.MINUTE);

        String s;
        // Exactly 12:00 AM (seconds ignored) is shown as "TBA" instead of a time.
        if (hour == 0 && minute == 0 && am_pm == 0) {
            s = TBA;
        } else {
            // Calendar.HOUR gives 0 for noon and midnight; it is shown as 12.
            if (hour == 0)
                hour = 12;
            String strAMPM;
            if (am_pm == 0) {
                strAMPM = res.getString(R.string.am);
            } else {
                strAMPM = res.getString(R.string.pm);
            }
            // The daylight-time name is picked when the calendar reports a positive DST offset for
            // this date.
            String sTZ = TimeZone.getDefault().getDisplayName(dst > 0, TimeZone.SHORT);
            String strHM = String.format("%d:%02d", hour, minute);
            s = strHM + " " + strAMPM + " " + sTZ;
        }
        return s;
    }

    /**
     * Returns "<weekday abbr> <month> <day>, <year>" from localized strings; the epoch returns "".
     */
    public static String formatDateLong(Context context, Date dt) {
        if (dt.getTime() == 0)
            return "";
        String dow = "";
        String month = "";
        Resources res = context.getResources();
        Calendar cal = Calendar.getInstance();
        cal.setTime(dt);
        switch (cal.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                dow = res.getString(R.string.sunday_abbr);
                break;
            case Calendar.MONDAY:
                dow = res.getString(R.string.monday_abbr);
                break;
            case Calendar.TUESDAY:
                dow = res.getString(R.string.tuesday_abbr);
                break;
            case Calendar.WEDNESDAY:
                dow = res.getString(R.string.wednesday_abbr);
                break;
            case Calendar.THURSDAY:
                dow = res.getString(R.string.thursday_abbr);
                break;
            case Calendar.FRIDAY:
                dow = res.getString(R.string.friday_abbr);
                break;
            case Calendar.SATURDAY:
                dow = res.getString(R.string.saturday_abbr);
                break;
        }

        switch (cal.get(Calendar.MONTH)) {
            case Calendar.JANUARY:
                month = res.getString(R.string.january);
                break;
            case Calendar.FEBRUARY:
                month = res.getString(R.string.february);
                break;
            case Calendar.MARCH:
                month = res.getString(R.string.march);
                break;
            case Calendar.APRIL:
                month = res.getString(R.string.april);
                break;
            case Calendar.MAY:
                month = res.getString(R.string.may);
                break;
            case Calendar.JUNE:
                month = res.getString(R.string.june);
                break;
            case Calendar.JULY:
                month = res.getString(R.string.july);
                break;
            case Calendar.AUGUST:
                month = res.getString(R.string.august);
                break;
            case Calendar.SEPTEMBER:
                month = res.getString(R.string.september);
                break;
            case Calendar.OCTOBER:
                month = res.getString(R.string.october);
                break;
            case Calendar.NOVEMBER:
                month = res.getString(R.string.november);
                break;
            case Calendar.DECEMBER:
                month = res.getString(R.string.december);
                break;
        }

        int mday = cal.get(Calendar.DATE);
        int year = cal.get(Calendar.YEAR);

        return dow + " " + month + " " + mday + ", " + year;
    }

    /**
     * Only the localized month name and the day of the month, separated by a space.
     */
    public static String formatDateSeparator(Context context, Date dt) {
        String month = "";
        Resources res = context.getResources();
        Calendar cal = Calendar.getInstance();
        cal.setTime(dt);

        switch (cal.get(Calendar.MONTH)) {
            case Calendar.JANUARY:
                month = res.getString(R.string.january);
                break;
            case Calendar.FEBRUARY:
                month = res.getString(R.string.february);
                break;
            case Calendar.MARCH:
                month = res.getString(R.string.march);
                break;
            case Calendar.APRIL:
                month = res.getString(R.string.april);
                break;
            case Calendar.MAY:
                month = res.getString(R.string.may);
                break;
            case Calendar.JUNE:
                month = res.getString(R.string.june);
                break;
            case Calendar.JULY:
                month = res.getString(R.string.july);
                break;
            case Calendar.AUGUST:
                month = res.getString(R.string.august);
                break;
            case Calendar.SEPTEMBER:
                month = res.getString(R.string.september);
                break;
            case Calendar.OCTOBER:
                month = res.getString(R.string.october);
                break;
            case Calendar.NOVEMBER:
                month = res.getString(R.string.november);
                break;
            case Calendar.DECEMBER:
                month = res.getString(R.string.december);
                break;
        }
        int mday = cal.get(Calendar.DATE);

        return month + " " + mday;
    }

    /**
     * Converts the gap to whole minutes, then divides step by step into hours, days and weeks,
     * truncating each time. Example: 3000 minutes is 50 hours, which is 24 or more, so it becomes
     * 2 days and uses dayago_fmt with 2. A gap of 1 minute or less, including any negative gap
     * from a future date, shows minuteago.
     */
    public static String formatTimeSince(Context context, long now, long date) {
        String strTS;
        String strFormat;
        long diff = (now - date) / 1000 / 60;
        Resources res = context.getResources();

        if (diff <= 1)
            strTS = res.getString(R.string.minuteago);
        else if (diff < 60) {
            strFormat = res.getString(R.string.minuteago_fmt);
            strTS = String.format(strFormat, diff);
        }
        else if ((diff = diff / 60) <= 1)
            strTS = res.getString(R.string.hourago);
        else if (diff < 24) {
            strFormat = res.getString(R.string.hourago_fmt);
            strTS = String.format(strFormat, diff);
        }
        else if ((diff = diff / 24) <= 1)
            strTS = res.getString(R.string.dayago);
        else if (diff < 7) {
            strFormat = res.getString(R.string.dayago_fmt);
            strTS = String.format(strFormat, diff);
        }
        else if ((diff = diff / 7) <= 1)
            strTS = res.getString(R.string.weekago);
        else {
            strFormat = res.getString(R.string.weekago_fmt);
            strTS = String.format(strFormat, diff);
        }

        return strTS;
    }

    /**
     * Truncates toward zero. Example: 3 dips at density 1.33 gives 3.99, so 3 pixels.
     */
    public static int getPixels(Context context, int dips) {
        final float density = context.getResources().getDisplayMetrics().density;
        return (int) (dips * density);
    }

    public static String ParseHTML(String htmlText)
    {
        // Html.fromHtml drops the tags and decodes entities; the plain text is returned.
        Spanned s = Html.fromHtml(htmlText);
        return s.toString();
    }

    /**
     * An empty or non-numeric string gives 0. A null string throws NullPointerException, because
     * equals is called on it before the try can help.
     */
    public static int ParseInteger(String s) {
        int val = 0;
        try {
            if (!s.equals("")) {
                val = Integer.parseInt(s);
            }

        } catch (NumberFormatException e) {
        }

        return val;
    }

    public static float ParseFloat(String s) {
        float val = 0;
        try {
            if (!s.equals("")) {
                val = Float.parseFloat(s);
            }

        } catch (NumberFormatException e) {
        }

        return val;
    }

    /**
     * Parses "yyyy-MM-dd'T'HH:mm:ss" followed by a numeric offset such as +0100. A new parser is
     * made on each call, so concurrent calls share no formatter state. Parse and runtime errors
     * both give MinimumDate.
     */
    public static Date ParseTimestamp(String s) {
        Date val = MinimumDate;
        try {
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            val = parser.parse(s);
        } catch (ParseException e) {
        } catch (RuntimeException e) {
        }
        return val;
    }

    /**
     * A space-separated date-time read in the default time zone. Only ParseException is caught
     * here, so a null string throws.
     */
    public static Date ParseDateTime(String s) {
        Date val = MinimumDate;
        try {
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            val = parser.parse(s);
        } catch (ParseException e) {
        }
        return val;
    }

    /**
     * Shows at most 10 dots for the block of ten that holds selNdx, with arrows for earlier or
     * further blocks. Example: selNdx 23 and totalcount 27 give nDiv 2 and nMod 3, so count is 27
     * - 20 = 7. The fourth dot is focused, a left arrow shows, and no right arrow shows because
     * count is below 10.
     */
    public static void setProgressBar(LinearLayout lView, int selNdx, int totalcount, Context ctx) {
        lView.removeAllViews();

        int nMod = selNdx % 10;
        int nDiv = selNdx / 10;
        boolean bPrevArrow = false;
        boolean bNextArrow = false;
        int ndx;
        int count;

        // With 10 or fewer items, every dot is drawn and the focus index is selNdx itself.
        if (totalcount <= 10) {
            count = totalcount;
            ndx = selNdx;
        }
        else {
            count = totalcount - (nDiv * 10);
            if (count > 10)
                count = 10;
            ndx = nMod;
        }

        if (nDiv > 0)
            bPrevArrow = true;

        // The right arrow appears whenever the current block is full (10 dots) and the total
        // exceeds 10.
        if (totalcount > 10 && count == 10)
            bNextArrow = true;

        if (bPrevArrow) {
            ImageView view = new ImageView(ctx);
            view.setImageResource(R.drawable.left_indicator);
            lView.addView(view);
        }

        for (int i = 0; i < count; i++) {
            ImageView view = new ImageView(ctx);
            view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.FILL_PARENT));
            if (i == ndx)
                view.setImageResource(R.drawable.page_indicator_focused);
            else
                view.setImageResource(R.drawable.page_indicator);
            lView.addView(view);
        }

        if (bNextArrow) {
            ImageView view = new ImageView(ctx);
            view.setImageResource(R.drawable.right_indicator);
            lView.addView(view);
        }
    }

    public static boolean isIntentAvailable(Context context, String action) {
        // True when at least one activity resolves the bare action with the default category.
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    public static void SendFeedBack(Context ctx, String catID) {
        // Builds an email whose body starts with two blank lines and a dashed rule, then version,
        // account, model, OS release and build fields separated by "|". The account is followed by
        // two separators.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        String[] mailto = {ctx.getString(R.string.send_feedback_to)};
        String separator = "|";
        String new_line = "\n";
        String versionName = Configuration.getVersionName();
        String user = AppSettings.getInstance(ctx.getApplicationContext()).getUser();
        String model = Build.MODEL;
        String release = Build.VERSION.RELEASE;
        String display = Build.DISPLAY;

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.feedback_subj));
        sendIntent.putExtra(Intent.EXTRA_EMAIL, mailto);
        sendIntent.putExtra(Intent.EXTRA_TEXT,
                new_line +
                        new_line +
                        "--------------" +
                        "ver:" + versionName + separator +
                        "acct:" + user + separator + separator +
                        "p:" + model + separator +
                        "os:" + release + separator +
                        "build#:" + display +
                        new_line + new_line);

        // The message/rfc822 type makes the chooser list apps that handle email messages; if none
        // is found, the share-failed toast is shown.
        sendIntent.setType("message/rfc822");
        try {
            ctx.startActivity(Intent.createChooser(sendIntent, ctx.getText(R.string.feedback_subj)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(ctx, ctx.getText(R.string.share_this_story_failed), Toast.LENGTH_SHORT).show();
        }
    }

    public static void showHelp(Context ctx, String catID) {
        Intent intent = new Intent(ctx, HelpActivity.class);
        intent.putExtra(DIALOGTITLEID, R.string.help);
        ctx.startActivity(intent);
    }

    public static void getMoreApps(Context ctx, String catID) {
        // The URL is the store URL, "&", then the RF id. The plain and encrypted phone parameters
        // are added only when sending the phone is enabled and the number is non-empty.
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(Configuration.getWapStoreUrl());
        strBuilder.append(Utils.AND);
        strBuilder.append(Configuration.getWapStoreRFId());

        String phone = Configuration.getPhoneNumber();
        if (Configuration.isWapStoreSendPhone() && !phone.equals("")) {
            Utils.addParam(strBuilder, "phn", phone);
            Utils.addParam(strBuilder, "enc_phn", Utils.hashUnique(phone));
        }

        Intent intent = new Intent(ctx, SimpleWebActivity.class);
        intent.putExtra(DIALOGTITLEID, R.string.update_apps);
        intent.putExtra(WEBVIEWURL, strBuilder.toString());
        ctx.startActivity(intent);
    }

    public static void ShareStory(Context ctx, Story item) {
        Intent intent = new Intent(ctx, ShareActivity.class);
        intent.putExtra(SHARE_ACTION, "share_story");
        intent.putExtra(STORYTITLE, item.Title);
        intent.putExtra(STORYURL, item.Link);
        // A story without a thumbnail sends an empty string, not null.
        String urlThumb = "";
        Enclosure thumb = item.getThumbnail();
        if (thumb != null)
            urlThumb = thumb.getUrl();
        intent.putExtra(STORYTHUMBURL, urlThumb);
        ctx.startActivity(intent);
    }

    public static void ShareApp(Context ctx, String catID) {
        Intent intent = new Intent(ctx, ShareActivity.class);
        intent.putExtra(SHARE_ACTION, "share_app");

        ctx.startActivity(intent);
    }

    /**
     * Returns a drawable resource id, or 0 when there is no such field. "GSAVED" maps to subject
     * "0", and an unknown group maps to "1". Subject "1" uses "thumb" and never gets "_mono".
     * Other subjects use "s" plus the subject, so subject "12" for a headline becomes "s12_mono".
     */
    public static int getDrawableResource(Context context, String id, boolean bForHeadline) {
        String subject;

        if (id.equals("GSAVED")) {
            subject = "0";
        }
        else {
            Bookmark b = GroupDataCache.getInstance().getBookmarkById(id);
            if (b != null) {
                Feed cat = GroupDataCache.getInstance().getFeedById(b.firstFeed());
                if (cat != null) {
                    // The resolved subject is written back into the Feed, so later lookups skip
                    // the name table.
                    if (cat.SubjectId.length() == 0)
                        cat.SubjectId = Utils.getSubjectFromFeedId(context, cat.Label);
                    subject = cat.SubjectId;
                } else {
                    subject = Utils.getSubjectFromFeedId(context, b.Label);
                }
            } else
                subject = "1";
        }

        boolean defaultImage = subject.equals("1");
        String resName;
        if (defaultImage)
            resName = "thumb";
        else
            resName = "s" + subject;
        if (bForHeadline && !defaultImage)
            resName += "_mono";
        int res = 0; // default (undefined)
        // Reflection needs a field of the generated R.drawable class with exactly this name.
        // getInt's argument is ignored because the fields are static.
        Class<R.drawable> c = R.drawable.class;
        try {
            Field f = c.getField(resName);
            res = f.getInt(f);
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Unlike getDrawableResource, ids not starting with "G" are looked up as single feed ids.
     * Subject "1" gets no "thumb" fallback here, so it looks up "s1" or "s1_mono" and may return
     * null.
     */
    public static Drawable getDrawableFromCategory(Context context, String id, boolean bForHeadline) {
        String subject;

        if (id.equals("GSAVED")) {
            subject = "0";
        }
        else if (id.startsWith("G")) {
            Bookmark b = GroupDataCache.getInstance().getBookmarkById(id);
            if (b != null) {
                Feed cat = GroupDataCache.getInstance().getFeedById(b.firstFeed());
                if (cat != null) {
                    if (cat.SubjectId.length() == 0)
                        cat.SubjectId = Utils.getSubjectFromFeedId(context, cat.Label);
                    subject = cat.SubjectId;
                } else {
                    subject = Utils.getSubjectFromFeedId(context, b.Label);
                }
            } else {
                subject = "1";
            }
        } else {
            // individual feed
            Feed cat = GroupDataCache.getInstance().getFeedById(id);
            if (cat != null) {
                if (cat.SubjectId.length() == 0)
                    cat.SubjectId = Utils.getSubjectFromFeedId(context, cat.Label);
                subject = cat.SubjectId;
            } else {
                subject = "1";
            }
        }
        return getDrawableFromSubject(context, subject, bForHeadline);
    }

    public static Drawable getDrawableFromSubject(Context context, String subject, boolean bForHeadline) {
        String resName = "s" + subject;
        if (bForHeadline) {
            resName += "_mono";
        }
        return getDrawable(context, resName);
    }

    /**
     * Returns null when no field has this name or loading fails. OutOfMemoryError from decoding is
     * also caught and logged, so callers must handle null.
     */
    public static Drawable getDrawable(Context context, String name) {
        Drawable d = null;
        Class<R.drawable> c = R.drawable.class;
        try {
            Field f = c.getField(name);
            int res = f.getInt(f);
            d = context.getResources().getDrawable(res);
        } catch (Exception e) {
        } catch (OutOfMemoryError o) {
            Log.e("hmrk:Utils", "getDrawable() OutOfMemoryError");
        }
        return d;
    }

    /**
     * Matches the whole feed label, ignoring case; an unknown label gives the default subject "1".
     * The first call fills both lists from resource arrays, so feed_names and subject_ids must
     * list entries in the same order. If feed_names is empty, the arrays are read again on each
     * call.
     */
    public static String getSubjectFromFeedId(Context ctx, String feed)
    {
        String s = feed.toLowerCase();
        if (feedList.size() == 0)
        {
            String[] fArray = ctx.getResources().getStringArray(R.array.feed_names);
            int i;
            for (i=0; i<fArray.length; i++)
            {
                feedList.add(fArray[i].toLowerCase());
            }
            String[] sArray = ctx.getResources().getStringArray(R.array.subject_ids);
            for (i=0; i<sArray.length; i++)
            {
                subjList.add(sArray[i]);
            }

        }
        String subject = "1"; // default subject
        if (feedList.contains(s))
            subject = subjList.get(feedList.indexOf(s));
        return subject;
    }
}
