/*
 * Static entry points that the Unity player calls to reach Android services. They render text into
 * raw pixel buffers, show a native dialog and a loading overlay, share content, open store and
 * settings pages, check subscriptions, fetch a push token and query the device. Many calls return
 * nothing and leave their results in public static fields for the caller to read. The text-texture
 * methods all write the same GenTexture fields, so each call overwrites the last one's output. The
 * dialog, billing and token methods finish asynchronously and flip a Waiting, Checking or Done
 * flag when their results are ready.
 */
package com.unity3d.player;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.res.ResourcesCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.scottyab.rootbeer.RootBeer;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AndroidImpl {

    /**
     * Pixel bytes of the last rendered text in ARGB_8888 layout, four bytes per pixel, rows stored
     * with the text's bottom edge first because every renderer flips the canvas vertically.
     */
    public static byte[] GenTexture;
    /**
     * Width and height of the power-of-two bitmap that GenTexture covers; the caller needs these
     * to read the buffer as rows.
     */
    public static int GenTextureWidth;
    public static int GenTextureHeight;
    /**
     * Size of the area the text actually covers inside that bitmap; the rest of the bitmap stays
     * transparent.
     */
    public static int GenTextureRWidth;
    public static int GenTextureRHeight;
    /**
     * SystemPopup sets this true, and every close path of the dialog sets it false; callers poll
     * it to learn when SystemPopupResult is final.
     */
    public static boolean SystemPopupWaiting;
    /**
     * 0 after cancel, back or outside dismissal, 1 after the positive button, 2 after the neutral
     * option button.
     */
    public static int SystemPopupResult;
    public static String SystemPopupInput = "";
    /**
     * Written only by GetSchemaUrl and only when a value is found, so an earlier value survives a
     * call that finds nothing.
     */
    public static String ClipboardUrl = "";
    public static String SchemaUrl = "";
    public static BillingClient bc;
    public static BillingListener bl;
    /**
     * Serves both as the re-entry guard for CheckSubscription and as the busy flag a caller polls
     * before it reads SubscriptionResult.
     */
    public static boolean CheckingSubscription;
    public static boolean SubscriptionResult;
    /**
     * Cleared at the start of each GetNotificationToken call and set only after a token was
     * obtained.
     */
    public static boolean NotificationTokenDone;
    public static String NotificationToken;
    /**
     * Ensures FirebaseApp.initializeApp runs at most once per process.
     */
    private static boolean FBaseInited;

    /**
     * Inflated on the first ShowLoadingPage call and kept attached afterwards; later calls only
     * toggle the overlay inside it.
     */
    private static View loadingView;
    
    /**
     * The work runs later on the UI thread, so the method returns before the view changes. A
     * progress above 0 shows the overlay with the message and a bar value of round(progress*100),
     * so 0.426 gives 43. A progress of 0 or below hides the overlay and leaves the inflated view
     * in place.
     */
    public static void ShowLoadingPage(float progress, String message)
    {        
        final Activity a = UnityPlayer.currentActivity;
        a.runOnUiThread (new Runnable() {
            public void run() {
                
                if(loadingView == null) {                
                    // Added on top of the existing content at full size, so the loading screen
                    // covers the Unity view.
                    loadingView = View.inflate(a, R.layout.loadingscreen, null);                    
                    a.addContentView(loadingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));                    
                }

                FrameLayout overlay = a.findViewById(R.id.loadingoverlay);
                if(progress > 0)
                {
                    TextView text = a.findViewById(R.id.loadingtext);
                    ProgressBar pb = a.findViewById(R.id.progress);

                    text.setText(message);
                    pb.setProgress(Math.round(progress * 100));
                    overlay.setVisibility(View.VISIBLE);
                }
                else
                    overlay.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Rounds up to a power of two, clamped to the range 1..512. The shifts copy the highest set
     * bit of n into every lower bit, and adding 1 gives the next power. For 300.2: i=301, n=300,
     * smeared to 511, plus 1 gives 512. An exact power stays as it is, so 64 gives 63, then 63,
     * then 64. For 0: n=-1 stays -1, plus 1 gives 0, and the function returns 1. For 513 the
     * result is 1024, clamped to 512.
     */
    private static int getNextPowerOfTwo(float f) {
        int i = (int) Math.ceil(f);
        int n = i - 1;
        n |= n >> 1;
        n |= n >> 2;
        n |= n >> 4;
        n |= n >> 8;
        n |= n >> 16;
        n = n + 1;
        if(n<=0)
            return 1;
        else if(n>512)
            return 512;
        else
            return n;
    }

    /**
     * Maps a font name onto a bundled font resource, and the map is rebuilt on every call. For a
     * name not in the map, get returns null and unboxing it to int throws inside the try. That
     * exception, or a null from getFont, falls back to the default normal typeface, so the method
     * never returns null.
     */
    private static Typeface getTypeface(String name)
    {
        Map<String, Integer> fontMap = new HashMap<String, Integer>()
        {{
            put("Futura-CondensedMedium", R.font.sairaextracondensed_semibold);
            put("AmericanTypewriter-CondensedBold", R.font.specialelite_regular);
            put("MarkerFelt-Wide", R.font.permanentmarker_regular);
            put("DINCondensed-Bold", R.font.sairaextracondensed_semibold);
            put("Copperplate-Bold", R.font.anton_regular);
            put("ArialRoundedMTBold", R.font.acme_regular);
            put("AvenirNextCondensed-Bold", R.font.anton_regular);
            put("AvenirNextCondensed-BoldItalic", R.font.anton_regular);
        }};
        
        Typeface tf = null;
        try {
            tf = ResourcesCompat.getFont(App.getContext(), fontMap.get(name));
        }
        catch (Exception e) {}

        if(tf==null)
            tf = Typeface.defaultFromStyle(Typeface.NORMAL);

        return tf;
    }

    /**
     * Renders text at 32 px in the given colour, with channels in 0..1; for example, 0.5 becomes
     * round(127.5)=128. The layout width equals the measured width of the widest line, so lines
     * break only at explicit newlines. The results go to the GenTexture fields.
     */
    public static void GetTextTexture(String text, String name, float r, float g, float b)
    {
        TextPaint textPaint = new TextPaint();
        Typeface tf = getTypeface(name);
        if(tf!=null)
            textPaint.setTypeface(tf);
        textPaint.setTextSize(32);
        textPaint.setAntiAlias(true);
        textPaint.setAlpha(255);        
        textPaint.setColor(Color.rgb(Math.round(r*255),Math.round(g*255),Math.round(b*255)));

        float width = Layout.getDesiredWidth(text, textPaint);

        // includepad is true here, so the layout height includes the font's top and bottom
        // padding; this differs from the other two renderers.
        StaticLayout layout = new StaticLayout(text, textPaint, (int) Math.ceil(width), Layout.Alignment.ALIGN_CENTER, 1, 0, true);

        // Both bitmap sides are rounded up to powers of two. For example, a 300x45 layout gets a
        // 512x64 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(getNextPowerOfTwo(layout.getWidth()), getNextPowerOfTwo(layout.getHeight()), Bitmap.Config.ARGB_8888);

        float rawheight = (layout.getHeight()+layout.getTopPadding()+layout.getBottomPadding());

        Canvas c = new Canvas(bitmap);        
        // Translating by height plus bottom padding and then scaling y by -1 draws the text upside
        // down, with its bottom at bitmap row 0. The pixel rows therefore come out bottom-first.
        c.translate(0, layout.getHeight() + layout.getBottomPadding());
        c.scale(1,-1);
        layout.draw(c);

        // getByteCount is width*height*4 for ARGB_8888, so 512x64 needs 131072 bytes. array()
        // exposes the heap buffer's backing array directly. The bitmap is recycled only after its
        // pixels were copied.
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        GenTexture = buffer.array();
        GenTextureWidth = bitmap.getWidth();
        GenTextureHeight = bitmap.getHeight();
        GenTextureRWidth = layout.getWidth();
        GenTextureRHeight = (int)Math.ceil(rawheight);
        bitmap.recycle();
    }


    /**
     * Draws text in two styles split at character index split. The first part uses colour 1 at 32
     * px, and the second uses colour 2 at 32*scale px. split must lie between 0 and text.length()
     * or substring throws. A split of 0 or of the full length leaves one part empty.
     */
    public static void GetTextTexture2(String text, String name, float r1, float g1, float b1, float r2, float g2, float b2, float scale, int split)
    {
        TextPaint textPaint1 = new TextPaint();
        Typeface tf1 = getTypeface(name);
        if(tf1!=null)
            textPaint1.setTypeface(tf1);
        textPaint1.setTextSize(32);
        textPaint1.setAntiAlias(true);
        textPaint1.setAlpha(255);        
        textPaint1.setColor(Color.rgb(Math.round(r1*255),Math.round(g1*255),Math.round(b1*255)));

        TextPaint textPaint2 = new TextPaint();
        if(tf1!=null)
            textPaint2.setTypeface(tf1);
        // Only the second part's size is scaled. For example, scale 1.5 gives 48 px, so the two
        // layouts can have different heights.
        textPaint2.setTextSize(32*scale);
        textPaint2.setAntiAlias(true);
        textPaint2.setAlpha(255);        
        textPaint2.setColor(Color.rgb(Math.round(r2*255),Math.round(g2*255),Math.round(b2*255)));

        String text1 = text.substring(0, split);
        String text2 = text.substring(split);

        float width1 = Layout.getDesiredWidth(text1, textPaint1);
        float width2 = Layout.getDesiredWidth(text2, textPaint2);

        StaticLayout layout1 = new StaticLayout(text1, textPaint1, (int) Math.ceil(width1), Layout.Alignment.ALIGN_CENTER, 1, 0, false);                                
        StaticLayout layout2 = new StaticLayout(text2, textPaint2, (int) Math.ceil(width2), Layout.Alignment.ALIGN_CENTER, 1, 0, false);        

        // A newline in either part switches to the stacked mode below; otherwise the parts sit
        // side by side.
        boolean hasNewline = text1.contains("\n") || text2.contains("\n");

        // Stacked mode sizes the bitmap by the larger width and height of the two parts.
        // Side-by-side mode uses the summed widths, so widths of 100 and 150 give a 256-wide
        // bitmap while GenTextureRWidth reports 250.
        Bitmap bitmap = 
            hasNewline ? Bitmap.createBitmap(getNextPowerOfTwo(Math.max(layout1.getWidth(),layout2.getWidth())), getNextPowerOfTwo(Math.max(layout1.getHeight(),layout2.getHeight())), Bitmap.Config.ARGB_8888)
            :
            Bitmap.createBitmap(getNextPowerOfTwo(layout1.getWidth()+layout2.getWidth()), getNextPowerOfTwo(Math.max(layout1.getHeight(),layout2.getHeight())), Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(bitmap);                
        
        if(hasNewline) {
            // Both layouts are drawn from x=0 under the same flipped transform, so in this mode
            // they overlap, aligned at their tops.
            c.translate(0, Math.max(layout1.getHeight(),layout2.getHeight()));
            c.scale(1,-1);
            layout1.draw(c);
            layout2.draw(c);
        }
        else {
            c.translate(0, layout1.getHeight());
            c.scale(1,-1);
            layout1.draw(c);
            // Under the flip, this shift places layout2 right after layout1, with a y offset of
            // h1-h2. That offset maps layout2's bottom to row 0 as well, so both parts share a
            // bottom edge. For example, with h1=40 and h2=60, layout1 covers rows 0..40 and
            // layout2 covers rows 0..60.
            c.translate(layout1.getWidth(),layout1.getHeight()-layout2.getHeight());
            layout2.draw(c);
        }

        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        GenTexture = buffer.array();
        GenTextureWidth = bitmap.getWidth();
        GenTextureHeight = bitmap.getHeight();
        if(hasNewline) {
            GenTextureRWidth = Math.max(layout1.getWidth(),layout2.getWidth());
            GenTextureRHeight = Math.max(layout1.getHeight(),layout2.getHeight());
        }
        else {
            GenTextureRWidth = layout1.getWidth()+layout2.getWidth();
            GenTextureRHeight = Math.max(layout1.getHeight(),layout2.getHeight());
        }
        
        bitmap.recycle();
    }

    /**
     * Wraps the text to the fixed pixel width given and centres each line. The bitmap width is
     * therefore nextPowerOfTwo(width), and the height grows with the number of wrapped lines. The
     * output uses the same flipped, bottom-first rows as the other renderers.
     */
    public static void GetTextTextureBox(String text, float scale, int width, int height, String name, float r, float g, float b)
    {
        TextPaint textPaint = new TextPaint();
        Typeface tf = getTypeface(name);
        if(tf!=null)
            textPaint.setTypeface(tf);
        textPaint.setTextSize(32*scale);
        textPaint.setAntiAlias(true);
        textPaint.setAlpha(255);        
        textPaint.setColor(Color.rgb(Math.round(r*255),Math.round(g*255),Math.round(b*255)));

        StaticLayout layout = new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_CENTER, 1, 0, false);

        Bitmap bitmap = Bitmap.createBitmap(getNextPowerOfTwo(layout.getWidth()), getNextPowerOfTwo(layout.getHeight()), Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(bitmap);        
        c.translate(0, layout.getHeight());
        c.scale(1,-1);
        layout.draw(c);

        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        GenTexture = buffer.array();
        GenTextureWidth = bitmap.getWidth();
        GenTextureHeight = bitmap.getHeight();
        GenTextureRWidth = layout.getWidth();
        GenTextureRHeight = layout.getHeight();
        bitmap.recycle();
    }

    /**
     * Set through SetProcessingLocalization and SetLocalizations. The FAQ and report strings label
     * the two extra buttons of the multi-line dialog.
     */
    private static String ProcessingLocalization = "", READFAQLocalization = "", REPORTNAMELocalization = "";
    /**
     * Resets the wait flag and result, builds an AlertDialog and shows it without blocking. The
     * caller then polls SystemPopupWaiting. A button is added only when its label is non-empty.
     * The dismiss listener clears the wait flag on any close. A close without the positive or
     * option button therefore leaves SystemPopupResult at 0.
     */
    public static void SystemPopup(int type, String title, String message, String okText, String cancelText, String editHint, String editText, boolean showInput, String option, boolean multiLine)
    {
        SystemPopupWaiting = true;
        SystemPopupResult = 0;        
        EditText input = null;

        if(showInput)
        {
            input = new EditText(UnityPlayerActivity.Instance);            
            input.setInputType(InputType.TYPE_CLASS_TEXT);

            input.setText(editText);
            // Seeds SystemPopupInput with the prefilled text, so a caller that never edits still
            // reads the initial value.
            SystemPopupInput = input.getText().toString();
            input.setHint(editHint);
            input.setSingleLine(!multiLine);
            if(multiLine) {
                input.setMinLines(8);
            }
            // SystemPopupInput starts as the prefilled editText and follows each edit.
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    SystemPopupInput = s.toString();
                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
        }
        
        AlertDialog.Builder builder = 
            new AlertDialog.Builder(UnityPlayerActivity.Instance, multiLine ?
            android.R.style.Theme_Material_Light_Dialog_Presentation : android.R.style.Theme_Material_Light_Dialog_Alert);

        builder.setTitle(title);

        if(!multiLine){
            // A message containing a closing tag is parsed as HTML. Plain newlines would collapse
            // in HTML, so they are first turned into line breaks.
            if(message.contains("</"))
                builder.setMessage(Html.fromHtml(message.replace("\n", "<br/>")));
            else 
                builder.setMessage(message);
        }

        if (input != null)
        {
            if(multiLine){
                LinearLayout container = new LinearLayout(UnityPlayerActivity.Instance);
                LinearLayout buttons = new LinearLayout(UnityPlayerActivity.Instance);                
                buttons.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams LLparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f);
                
                Button b1 = new Button(UnityPlayerActivity.Instance);
                b1.setText(READFAQLocalization);                                
                b1.setLayoutParams(LLparams);
                // The FAQ and report buttons only send a message to the Game object. They do not
                // close the dialog or change SystemPopupWaiting.
                b1.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view) 
                    {
                        UnityPlayer.UnitySendMessage("Game", "FAQ", "");
                    }
                });

                Button b2 = new Button(UnityPlayerActivity.Instance);
                b2.setText(REPORTNAMELocalization);                
                b2.setLayoutParams(LLparams);
                b2.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view) 
                    {
                        UnityPlayer.UnitySendMessage("Game", "ReportName", "");
                    }
                });

                buttons.addView(b1);
                buttons.addView(b2);
                buttons.setWeightSum(1.0f);
                buttons.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));

                // In multi-line mode the message is shown in this TextView above the input,
                // because the dialog's own message was not set.
                TextView text = new TextView(UnityPlayerActivity.Instance);
                text.setText(message);
                text.setPadding(16,16,16,16);
                
                container.setOrientation(LinearLayout.VERTICAL);
                container.addView(buttons);
                container.addView(text);
                container.addView(input);
                
                builder.setView(container);
            }
            else builder.setView(input);
        }

        int buttonsCount = 0;

        if(!okText.isEmpty())
        {
            buttonsCount++;
            builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    SystemPopupWaiting = false;
                    SystemPopupResult = 1;
                }
            });
        }

        if(!option.isEmpty())
        {
            buttonsCount++;
            builder.setNeutralButton(option, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    SystemPopupWaiting = false;
                    SystemPopupResult = 2;
                }
            });
        }

        if(!cancelText.isEmpty())
        {
            buttonsCount++;
            builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    SystemPopupWaiting = false;
                }
            });
        }

        builder.setOnDismissListener(new DialogInterface.OnDismissListener(){
                @Override
            public void onDismiss(DialogInterface dialog) {
                SystemPopupWaiting = false;
            }
        });

        AlertDialog alert = builder.show();

        // With all three buttons shown, move the negative button one slot later
        if(buttonsCount==3)
        {
            // button2 is the negative button. It can be looked up only after show(), which creates
            // the button views. Removing it and reinserting it at its old index plus one swaps it
            // with the child that followed it.
            Button b = alert.findViewById(android.R.id.button2);
            ViewGroup vg = (ViewGroup)b.getParent();
            int id = vg.indexOfChild(b);
            vg.removeView(b);
            vg.addView(b, id+1);
        }

    }

    /**
     * Opens the system chooser for plain text, with options as the chooser title.
     */
    public static void ShareString(String options, String text)
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        UnityPlayerActivity.Instance.startActivity(Intent.createChooser(sendIntent, options));
    }

    /**
     * path is resolved relative to the external storage root and sent as a file Uri with a JPEG
     * MIME type; the chooser has an empty title.
     */
    public static void ShareImage(String path)
    {        
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("image/jpg");
        File imageFileToShare = new File(Environment.getExternalStorageDirectory(),path);
        Uri uri = Uri.fromFile(imageFileToShare);
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        UnityPlayerActivity.Instance.startActivity(Intent.createChooser(sendIntent, ""));
    }

    public static void SetProcessingLocalization(String loc)
    {
        ProcessingLocalization = loc;
    }

    public static void SetLocalizations(String faq, String reportname)
    {
        READFAQLocalization = faq;
        REPORTNAMELocalization = reportname;
    }

    /**
     * time is in seconds. getOffset returns milliseconds for the current moment, including
     * daylight saving, so it is divided by 1000. In UTC+2 the offset is 7200000 ms, and 7200 is
     * subtracted. The offset in effect now is used, not the one at the given time.
     */
    public static long ConvertToUTC(long time)
    {        
        return time - (Calendar.getInstance().getTimeZone().getOffset(new Date().getTime())/1000);
    }

    /**
     * The inverse of ConvertToUTC: it adds the current offset in seconds, so in UTC+2 it adds
     * 7200.
     */
    public static long ConvertToLocalTimezone(long time)
    {        
        return time + (Calendar.getInstance().getTimeZone().getOffset(new Date().getTime())/1000);
    }


    /**
     * Prefers the mobile network's country code, upper-cased. When that is empty, for example with
     * no SIM or network, it falls back to the country of the device locale.
     */
    public static String GetLocaleCountry() {
        final TelephonyManager tm = (TelephonyManager) App.getContext().getSystemService(Context.TELEPHONY_SERVICE);        
        String countryCodeTelephony = tm.getNetworkCountryIso().toUpperCase();

        if(!countryCodeTelephony.isEmpty())
            return countryCodeTelephony;

        //second try
        return App.getContext().getApplicationContext().getResources().getConfiguration().locale.getCountry();
    }

    /**
     * Opens the store listing for this package through the store app's URI scheme. If no app
     * handles that scheme, it falls back to the store's web page.
     */
    public static void RequestReview()
    {
        try {
            UnityPlayerActivity.Instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + UnityPlayerActivity.Instance.getPackageName())));
        } catch (ActivityNotFoundException anfe) {
            UnityPlayerActivity.Instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + UnityPlayerActivity.Instance.getPackageName())));
        }
    }

    /**
     * Schedules ShowActivities on the UI thread every 300 ms, starting at once. The TimerTask runs
     * on the Timer's own background thread, hence the runOnUiThread hop.
     */
    public static void Test()
    {
        Timer timer = new Timer();
        TimerTask t = new TimerTask() {
            @Override
            public void run() {                            
                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ShowActivities();
                    }
                });                
            }
        };

        timer.schedule(t, 0, 300);        
    }

    
	/**
	 * Writes the top activity class, package and base activity class of up to 10 running tasks to
	 * the error log.
	 */
	public static void ShowActivities()
	{
        Context cx = App.getContext().getApplicationContext();

		final ActivityManager activityManager = (ActivityManager) cx.getSystemService(Context.ACTIVITY_SERVICE);
		final List<ActivityManager.RunningTaskInfo> recentTasks = activityManager.getRunningTasks(10);
		for (int i = 0; i < recentTasks.size(); i++)
		{
			Log.e("TOPACTIVITY", recentTasks.get(i).topActivity.getClassName() + " - " + 
						recentTasks.get(i).topActivity.getPackageName() + " - " + recentTasks.get(i).baseActivity.getClassName());
		}
	}

    /**
     * Returns versionName with its last dot-separated segment appended in parentheses. The split
     * limit of 5 keeps any remainder in the last element. For example, "1.4.2" gives "1.4.2(2)",
     * "7" gives "7(7)" and "1.2.3.4.5.6" gives "1.2.3.4.5.6(5.6)". The method returns an empty
     * string when the package is not found.
     */
    public static String GetVersionDescription()
    {
        String description = "";
        try {
            PackageInfo pInfo = App.getContext().getPackageManager().getPackageInfo(UnityPlayerActivity.Instance.getPackageName(), 0);
            description = pInfo.versionName;
            String[] arr = description.split("\\.", 5);
            description += "(" + arr[arr.length-1] + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return description;
    }

    /**
     * Copies the launch intent's data URI into SchemaUrl and the text of the first clipboard item
     * into ClipboardUrl. Each field is left unchanged when its source is absent, and nothing
     * happens without an activity instance.
     */
    public static void GetSchemaUrl()
    {
        if(UnityPlayerActivity.Instance != null)
        {        	
        	Intent intent = UnityPlayerActivity.Instance.getIntent();
        	Uri uri = intent.getData();
            if(uri!=null)
                SchemaUrl = uri.toString();

            ClipboardManager cm = (ClipboardManager)UnityPlayerActivity.Instance.getSystemService(Context.CLIPBOARD_SERVICE);

            if(cm!=null && cm.getPrimaryClip()!=null && cm.getPrimaryClip().getItemCount()>0) {                
                ClipData.Item clData = cm.getPrimaryClip().getItemAt(0);
                if(clData != null) {
                    CharSequence csData = clData.getText();
                    if(csData!=null) {
                        ClipboardUrl = csData.toString();
                    }
                }
            }
        }
    }

    /**
     * Reports the system battery saver state, or false when no activity instance exists.
     */
    public static boolean IsLowPowerMode() {
        if(UnityPlayerActivity.Instance != null){
            PowerManager powerManager = (PowerManager) UnityPlayerActivity.Instance.getSystemService(Context.POWER_SERVICE);
            return powerManager.isPowerSaveMode();
        }

        return false;        
    }

    /**
     * Whole seconds since boot, counting deep sleep. Changes to the wall clock do not affect the
     * value, which makes it usable for measuring durations.
     */
    public static long SystemSeconds() {
        return SystemClock.elapsedRealtime()/1000;
    }
    
    /**
     * Starts an asynchronous check of whether the user holds the subscription sku. A call while a
     * check is still running returns at once. SubscriptionResult is reset to false, and the caller
     * polls CheckingSubscription until it is false. The first call builds and connects the billing
     * client, and later calls reuse it.
     */
    public static void CheckSubscription(final String sku)
    {
        if(CheckingSubscription)
            return;

        CheckingSubscription = true;
        SubscriptionResult = false;
        
        if(bl == null)
            bl = new BillingListener();

        if(bc == null) {
            final Activity a = UnityPlayerActivity.Instance;
            bc = BillingClient.newBuilder(a)            
            .enablePendingPurchases().setListener(bl).build();

            bc.startConnection(new BillingClientStateListener() {
            
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {

                    // A failed setup ends the check with SubscriptionResult still false.
                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK)
                        CheckSubscriptionHandler(sku);
                    else
                        CheckingSubscription = false;
                }
                
                // bc is already set at this point. The re-entry therefore goes straight to the
                // handler when no check is running, and it stops at the guard when one is.
                @Override
                public void onBillingServiceDisconnected() {
                    CheckSubscription(sku);
                    CheckingSubscription = false;
                }

            });
        }
        else
            CheckSubscriptionHandler(sku);
    }

    /**
     * Queries the subscription purchase history first and then, inside that callback, the current
     * subscription purchases. Only the second list decides the outcome: the result becomes true
     * when any purchase lists pID among its SKUs. Neither billing result code is inspected. The
     * busy flag is cleared whether or not a match was found.
     */
    private static void CheckSubscriptionHandler(final String pID)
    {   
        bc.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, (billingResult, purchaseHistoryRecords) -> { 

            bc.queryPurchasesAsync(BillingClient.SkuType.SUBS, (billingResult2, list) -> {
                Purchase p;
                final Iterator<Purchase> it = list.iterator();

                while (it.hasNext()) {
                    p = it.next();
                    List<String> s  = p.getSkus();
                    if(s.contains(pID)) {
                        SubscriptionResult = true;
                        break;
                    }
                }   

                CheckingSubscription = false;
            }); 
        });
    }

    /**
     * Plays the virtual-key haptic with FLAG_IGNORE_GLOBAL_SETTING, so the user's system
     * touch-feedback setting does not suppress it. The null checks skip the call when no window
     * exists yet.
     */
    public static void Haptic() {
        if(UnityPlayerActivity.Instance != null && UnityPlayerActivity.Instance.getWindow()!=null && UnityPlayerActivity.Instance.getWindow().getDecorView() != null)
            UnityPlayerActivity.Instance.getWindow().getDecorView().performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
    }

    /**
     * Requests the Firebase instance ID token asynchronously; the caller polls
     * NotificationTokenDone. On failure the method only logs a warning, and the flag stays false.
     */
    public static void GetNotificationToken() {
        NotificationTokenDone = false;
        if(UnityPlayerActivity.Instance == null)
        {
            return;
        }

        if(!FBaseInited)   
        {            
            FirebaseApp.initializeApp(UnityPlayerActivity.Instance);
            FBaseInited = true;
        }    

        FirebaseInstanceId.getInstance().getInstanceId()
            .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w("HotSlide", "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        NotificationTokenDone = true;
                        NotificationToken = task.getResult().getToken();                        
                    }
            });
    }

    /**
     * Public so that other code can queue notification payloads here for the game to collect.
     */
    public static ArrayList<String> _Notifications = new ArrayList<String>();
    /**
     * Returns a snapshot of the queued entries and empties the list; the snapshot is a zero-length
     * array when the list is empty.
     */
    public static String[] GetNotificationsAndClear() 
    {
        String[] notifications = _Notifications.toArray(new String[0]);
        _Notifications.clear();
        return notifications;
    }

    /**
     * Returns false when no activity exists. Otherwise it returns whether the user has
     * notifications enabled for this app.
     */
    static public boolean AndroidNotificationsEnabled()
    {
        if(UnityPlayerActivity.Instance == null) return false;
        NotificationManagerCompat manager = NotificationManagerCompat.from(App.getContext());
        return manager.areNotificationsEnabled();        
    }


    /**
     * Opens this app's details page in system settings. The page is chosen by a package-scheme Uri
     * that carries the package name.
     */
    public static void OpenSettings()
    {
        if(UnityPlayerActivity.Instance == null) return;


        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", UnityPlayerActivity.Instance.getPackageName(), null));
        UnityPlayerActivity.Instance.startActivity(intent);
    }

    /**
     * Returns the combined result of RootBeer's root-detection checks for this device.
     */
    public static boolean JBDetected()
    {
        RootBeer rootBeer = new RootBeer(App.getContext());
        return rootBeer.isRooted();
    }

    /**
     * Tells the backup service that app data changed so that it schedules a backup; the backup
     * itself does not run during this call.
     */
    public static void AndroidBackup()
    {
        BackupManager backupManager = new BackupManager(App.getContext());
        backupManager.dataChanged();
    }
}
