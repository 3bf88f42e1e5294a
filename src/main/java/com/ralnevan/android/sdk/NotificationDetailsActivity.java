/*
 * Shows one notification on its own screen. onCreate reads styling values from the AppPreferences
 * store and the notification from intent extras, then takes any marked ad, accent colour and
 * action segments out of the details text. It builds a landscape or portrait view tree in code,
 * and bindNotification fills that tree and wires the settings link, thumbs, info and share
 * controls before setContentView. The builders and bindNotification meet through shared numeric
 * view ids and through fields such as hasAdMarker, adHtml, accentColor and textColorHex, which
 * must be set before later steps or page loads read them. The static setters write the preference
 * keys that onCreate reads, and taps on the settings, thumbs, info and share controls are each
 * recorded through PersistentLocationManager with the notification ids and the current time.
 */
package com.ralnevan.android.sdk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Method;

/** The NotificationDetailsActivity. Responsible for displaying a notification and making its action items visible. */
public final class NotificationDetailsActivity extends NotificationActivity {

    /**
     * Taken from the NOTIFICATION_ID extra. It is passed, with notificationCpId, to every
     * PersistentLocationManager.addNotificationAction call in this class, so each logged tap can
     * be tied to the notification shown.
     */
    private String notificationId;
    /**
     * The three marker pairs delimit segments inside the details text: ad html, an action URL and
     * an accent colour. onCreate reads the text between the first start marker and the first end
     * marker of each pair, then strips the marked segments from the body. The markers are used
     * both as literal strings and inside a regular expression, so a new marker value must avoid
     * regex metacharacters.
     */
    private static String  adStartMarker="@ad@";
    private static String  adEndMarker= "#ad#";
    private static String  actionStartMarker="@action@";
    private static String  actionEndMarker= "#action#";
    private static String  colorStartMarker="@color@";
    private static String  colorEndMarker= "#color#";
    /**
     * Set by onCreate when the details contain the ad start marker. createPortraitLayout reads it
     * to decide whether to build the ad footer and bindNotification reads it to fill that footer,
     * so it must be set before either runs.
     */
    private boolean hasAdMarker;
    private String notificationCpId;
    /**
     * The activity itself, assigned first thing in onCreate. Helpers, listeners and the dialog
     * builder read it, so nothing may use it before onCreate has run.
     */
    private Context context;
    /**
     * Colour string for the ad footer background. onCreate resets it to defaultAccentColor and
     * replaces it with a marked colour segment if one is found; createPortraitLayout falls back to
     * the default when Color.parseColor rejects it.
     */
    private String accentColor;
    
    /**
     * Both web views are created again by whichever layout builder runs. footerWebView exists only
     * in the portrait layout, and only when an ad marker was found.
     */
    private WebView footerWebView;
    private WebView bodyWebView;
    /**
     * The body text colour as six hex digits without alpha. Each layout builder writes it, and
     * LinkWebViewClient.onPageFinished reads it whenever a page in either web view finishes
     * loading.
     */
    private String textColorHex;
	/**
	 * Notification details from the intent, with the marked segments removed once onCreate has
	 * parsed them. bindNotification receives the value as a parameter of the same name, which
	 * hides this field inside that method.
	 */
	private String details;
    private String defaultAccentColor="#8CB5AF";
    /**
     * URL from the action segment, read only by the portrait ad footer's click listener. While it
     * stays empty, a tap on the footer does nothing because neither the tel: nor the http prefix
     * matches.
     */
    private String actionUrl="";
    boolean active = false;
    
    /**
     * Returns the small icon for the notification.
     *
     * @param context The Context.
     * @return The small icon id.
     */
    private int getNotificationIcon(Context context) {
        // An icon chosen by the host app under NOTIFICATION_DETAILS_ICON wins. A missing value, a
        // non-positive value or the platform default icon falls through to the application's own
        // icon.
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(
                        "AppPreferences",
                        Context.MODE_PRIVATE);
        int iconId = sharedPreferences.getInt(
                "NOTIFICATION_DETAILS_ICON",
                android.R.drawable.sym_def_app_icon);

        if (iconId <= 0 ||
                iconId == android.R.drawable.sym_def_app_icon) {
            iconId = android.R.drawable.sym_def_app_icon;

            // If parsing the SDK string, finding the method or invoking it fails, the exception is
            // swallowed and iconId keeps the platform default icon.
            try {
                // getApplicationInfo is looked up by reflection for old SDK levels
                if (Integer.parseInt(Build.VERSION.SDK) > 3) {
                    Method method =
                            ContextWrapper.class.getDeclaredMethod(
                                    "getApplicationInfo",
                                    new Class[]{});
                    if (method != null) {
                        Object info =
                                method.invoke(context, (Object[]) null);
                        if (info != null) {
                            // getApplicationInfo returns an ApplicationInfo, a subclass of
                            // PackageItemInfo, whose icon field holds the application's icon
                            // resource id.
                            iconId =
                                    ((PackageItemInfo) info).icon;
                        }
                    }
                }
            }
            catch (Exception ex) {
            }
        }

        return iconId;
    }

    
    
    
    /**
     * Binds the notification to the view.
     *
     * @param view The view.
     * @param title The title.
     * @param details The details.
     * @param url The url associated with the notification.
     * @param iconId The notification icon resource id.
     * @param showThumbs Show thumbs up/down or not.
     * @param hasAction True if the notification
     *                  has an action related with it.
     * @param actionLabel The action label.
     * @param actionName The action name.
     * @param actionCategories The action categories.
     * @param actionData The action data (url).
     * @param latitude The coordinates latitude.
     * @param longitude The coordinates longitude.
     */
    private void bindNotification(
            View view,
            final String title,
            final String details,
            final String url,
            int iconId,
            boolean showThumbs,
            final boolean hasAction,
            String actionLabel,
            final String actionName,
            final String actionCategories,
            final String actionData,
            final Double latitude,
            final Double longitude) {
        // Labels come from StringResourceLookup, with English text as the fallback. Every id
        // looked up below is assigned by createLandscapeLayout or createPortraitLayout, so the
        // builders and this method must keep their ids in step; a missing id makes findViewById
        // return null and the next call on it throws.
        String settingsButtonLabel = StringResourceLookup.getString(context, "settingsButtonLabel", "Settings");
        String iLikeButtonLabel =   StringResourceLookup.getString(context, "iLikeButtonLabel", "I Like");
        String iDontLikeButtonLabel =   StringResourceLookup.getString(context, "iDontLikeButtonLabel", "I Don't Like");
        String moreInfoButtonLabel =   StringResourceLookup.getString(context, "moreInfoButtonLabel", "More Info");
        String shareButtonLabel =   StringResourceLookup.getString(context, "shareButtonLabel", "Share");
        StringResourceLookup.getString(context, "mapButtonLabel", "Map");
        final String shareNotificationDialogTitle = StringResourceLookup.getString(context, "shareNotificationDialogTitle", "Share notification via");
        // The settings text is underlined HTML. A tap logs a settings action and opens
        // NotificationSettingsActivity in this package, passing the title, details and url
        // converted to plain text.
        TextView tv = (TextView) view.findViewById(1921050);
        tv.setText(Html.fromHtml("<u>" + settingsButtonLabel + "</u>"));
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PersistentLocationManager.addNotificationAction(context, notificationId, notificationCpId, "settings", System.currentTimeMillis());
                String packageName = context.getPackageName();
                String className =  NotificationSettingsActivity.class.getName();
                Intent intent = new Intent();
                intent.setClassName(packageName, className);
                intent.putExtra("NOTIFICATION_TITLE", Notifier.toPlainText(title));
                intent.putExtra("NOTIFICATION_DETAILS", Notifier.toPlainText(details));
                intent.putExtra("NOTIFICATION_URL", Notifier.toPlainText(url));

                startActivity(intent);
            }
        });

        
        // HTML enabled version
        tv = (TextView)view.findViewById(1921051);
        // The title goes through Html.fromHtml, so tags in NOTIFICATION_TITLE are rendered rather
        // than shown as text.
        tv.setText(Html.fromHtml(title));

        
       
        // The body web view is found by id rather than through bodyWebView, and JavaScript is
        // enabled on it here. That setting is what lets LinkWebViewClient's javascript: colour
        // call run after the details finish loading.
        WebView webView = (WebView) view.findViewById(1921052);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginsEnabled(true);
        webView.loadDataWithBaseURL(null, details, "text/html", "UTF-8", null);

    	// Only the portrait builder creates this footer view, and only when an ad marker was
    	// found, so in landscape the null check skips it and the ad html is not displayed. In
    	// portrait the footer receives the adHtml extracted in onCreate.
    	if (hasAdMarker && view.findViewById(1921065) != null){

    		webView = (WebView) view.findViewById(1921065);
	        webView.setBackgroundColor(Color.TRANSPARENT);
    		webView.loadDataWithBaseURL(null, adHtml, "text/html", "UTF-8", null);	
    	}
        
        ImageView imageView = (ImageView)view.findViewById(1921053);
        // iconId comes from getNotificationIcon: either a stored resource id or the application's
        // or platform's icon.
        imageView.setImageResource(iconId);

        // When thumbs are off, the single container holding both thumbs and both labels is hidden
        // and no vote listeners are attached.
        if (!showThumbs) {
            View thumbsView = view.findViewById(1921054);
            thumbsView.setVisibility(View.GONE);
        } else {
            ThumbVoteView thumbVoteView =
                    (ThumbVoteView)view.findViewById(
                            1921055);
            // Thumb up toggles. If the up view reports state 1 it is set back to 0, otherwise it
            // becomes 1, and the down view is reset to 0 either way, so at most one thumb is on.
            // The tap is logged as thumb up even when it turns the vote off.
            thumbVoteView.setOnClickListener(
                    new View.OnClickListener() {
                        /** {@inheritDoc} */
                        @Override
                        public void onClick(View v) {
                        	
                        	 PersistentLocationManager.addNotificationAction(context, notificationId, notificationCpId, "thumb up", System.currentTimeMillis());
                            // These lookups use the activity's findViewById, which finds the views
                            // only because onCreate hands this tree to setContentView; a tap
                            // cannot arrive before that happens.
                            ThumbVoteView upThumbVoteView =
                                    (ThumbVoteView)findViewById(
                                            1921055);
                            ThumbVoteView downThumbVoteView =
                                    (ThumbVoteView)findViewById(
                                            1921057);
                            if (upThumbVoteView.getState() == 1) {
                                upThumbVoteView.setState(1, 0);
                            } else {
                                upThumbVoteView.setState(1, 1);
                            }
                            downThumbVoteView.setState(0, 0);
                        }
                    });

            TextView thumbUpTextView =
                    (TextView)view.findViewById(
                            1921056);
            thumbUpTextView.setText(iLikeButtonLabel);

            thumbVoteView =
                    (ThumbVoteView)view.findViewById(
                            1921057);
            // Mirror of the up listener: the up view is cleared first, then the down view toggles
            // between state 0 and 1. The tap is logged as thumb down either way.
            thumbVoteView.setOnClickListener(
                    new View.OnClickListener() {
                        /** {@inheritDoc} */
                        @Override
                        public void onClick(View v) {
                        	PersistentLocationManager.addNotificationAction(context, notificationId, notificationCpId, "thumb down", System.currentTimeMillis());
                            ThumbVoteView upThumbVoteView =
                                    (ThumbVoteView)findViewById(
                                            1921055);
                            ThumbVoteView downThumbVoteView =
                                    (ThumbVoteView)findViewById(
                                            1921057);
                            upThumbVoteView.setState(1, 0);
                            if (downThumbVoteView.getState() == 1) {
                                downThumbVoteView.setState(0, 0);
                            } else {
                                downThumbVoteView.setState(0, 1);
                            }
                        }
                    });

            TextView thumbDownTextView =
                    (TextView)view.findViewById(
                            1921058);
            thumbDownTextView.setText(iDontLikeButtonLabel);
        }

        // Whether the info button is shown is decided by building a probe intent and asking the
        // PackageManager whether any activity resolves it. The intent actually launched is built
        // again below, after that decision.
        boolean canHandleInfo = false;
        boolean useFallbackData = false;
        boolean launchInternal = false;
        Button infoButton = (Button)view.findViewById(1921059);
        if (hasAction) {
            // An action whose name starts with this app's package name counts as internal. Its
            // data is encoded and appended to the notif-scheme base URI; for example, actionData
            // "promo 1" becomes the base URI followed by promo%201.
            launchInternal = (actionName != null &&
                    actionName.startsWith(context.getPackageName()));

            Intent intent = new Intent(actionName);
            Notifier.addCategories(intent, actionCategories);
            if (launchInternal) {
                if (actionData != null && actionData.trim().length() > 0) {
                    intent.setData(
                            Uri.parse(
                                    "notif://notification.ralnevan.com/" +
                                            Uri.encode(actionData)));
                }
            } else {
                // External actions use actionData as their URI unchanged. Null or blank data
                // leaves the intent with no data.
                if (actionData != null && actionData.trim().length() > 0) {
                    intent.setData(Uri.parse(actionData));
                }
            }

            PackageManager packageManager = context.getPackageManager();
            // resolveActivity with no flags returns null when no activity matches the action,
            // categories and data, which keeps the button hidden.
            if (packageManager.resolveActivity(intent, 0) != null) {
                canHandleInfo = true;
            } else {
                // This covers an internal action with no data that did not resolve. The probe is
                // retried with the bare base URI, and if that resolves, useFallbackData makes the
                // launch intent carry the same bare URI.
                if (launchInternal &&
                        (actionData == null ||
                                actionData.trim().length() == 0)) {
                    intent.setData(
                            Uri.parse(
                                    "notif://notification.ralnevan.com/"));
                    if (packageManager.resolveActivity(intent, 0) != null) {
                        canHandleInfo = true;
                        useFallbackData = true;
                    }
                }
            }
        } else if (url != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setData(Uri.parse(url));
            if (context.getPackageManager().resolveActivity(intent, 0) != null) {
                canHandleInfo = true;
            }
        }

        // Without a resolvable target the info button is removed from the layout, and its label
        // and listener are never set.
        if (!canHandleInfo) {
            infoButton.setVisibility(View.GONE);
        } else {
            // A non-blank actionLabel names the button; otherwise the looked-up More Info label is
            // used.
            infoButton.setText(actionLabel != null && actionLabel.trim().length() > 0 ? actionLabel : moreInfoButtonLabel);
            // The launch intent follows the probe's choices, except that internal actions get an
            // explicit component from Notifier.resolveClassName instead of an action string. The
            // component is set only when a class name is resolved. The intent is final so that the
            // click listener can capture it.
            final Intent intent = new Intent();
            if (hasAction) {
                if (launchInternal) {
                    String className =
                            Notifier.resolveClassName(
                                    context,
                                    actionName,
                                    actionCategories,
                                    actionData);
                    if (className != null) {
                        intent.setClassName(
                                context.getPackageName(),
                                className);
                    }
                } else {
                    intent.setAction(actionName);
                }
                // Categories are added for both kinds of action, matching the probe that was
                // resolved above.
                Notifier.addCategories(intent, actionCategories);

                // Data follows the same rules as the probe: encoded actionData under the base URI,
                // or the bare base URI when the probe resolved only with it.
                if (launchInternal) {
                    if ((actionData != null && actionData.trim().length() > 0) ||
                            useFallbackData) {
                        intent.setData(
                                Uri.parse(
                                        (actionData != null && actionData.trim().length() > 0 ?
                                                "notif://notification.ralnevan.com/" +
                                                        Uri.encode(actionData) :
                                                "notif://notification.ralnevan.com/")));
                    }
                } else {
                    // External data is parsed as given, the same as in the probe.
                    if (actionData != null && actionData.trim().length() > 0) {
                        intent.setData(Uri.parse(actionData));
                    }
                }
            } else {
                // The url-only case rebuilds exactly the intent that was probed: a browsable VIEW
                // of the url.
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(url));
            }

            infoButton.setOnClickListener(
                    new View.OnClickListener() {
                        /** {@inheritDoc} */
                        @Override
                        public void onClick(View v) {
                        	// Resolution was checked at bind time, but the target can still be
                        	// missing when the button is tapped. An ActivityNotFoundException then
                        	// shows dialog 1857, which onCreateDialog builds.
                        	PersistentLocationManager.addNotificationAction(context, notificationId, notificationCpId, "info", System.currentTimeMillis());
                            try {
                                startActivity(intent);
                            }
                            catch (ActivityNotFoundException ex) {
                                showDialog(1857);
                            }
                        }
                    });
        }
        
        // Share sends the title as the subject and the details as the body in a plain-text SEND
        // intent, always through a chooser titled with the looked-up share label.
        Button shareButton = (Button)view.findViewById(1921060);
        shareButton.setText(shareButtonLabel);
        shareButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	PersistentLocationManager.addNotificationAction(context, notificationId, notificationCpId, "share", System.currentTimeMillis());
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, Notifier.toPlainText(title));
                        intent.putExtra(Intent.EXTRA_TEXT, Notifier.toPlainText(details));

                        startActivity(
                                Intent.createChooser(
                                        intent,
                                        shareNotificationDialogTitle));
                    }
                });
    }

    
    /** Sets the view background drawable.
     *
     * @param context The context.
     * @param resId   The resource Id.
     */
    public static void setBackgroundDrawable(Context context,
                                             int resId) {
        // Each setter below writes one int under its own key in AppPreferences with a synchronous
        // commit. onCreate reads the same keys with defaults, so a value takes effect the next
        // time the activity is created, not on a screen already showing.
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(
                        "AppPreferences",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor =
                sharedPreferences.edit();
        // Read in onCreate as the root layout background; when the key is absent the white colour
        // resource is used.
        editor.putInt("BACKGROUND_DRAWABLE", resId);
        editor.commit();
    }

    /** Sets the buttons drawable.
     *
     * @param context The context.
     * @param resId   The resource Id.
     */
    public static void setButtonDrawable(Context context,
                                         int resId) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(
                        "AppPreferences",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor =
                sharedPreferences.edit();
        // Both layout builders treat a stored 0 as no custom background, which keeps the platform
        // button look.
        editor.putInt("BUTTON_DRAWABLE", resId);
        editor.commit();
    }

    /** Sets the buttons text color.
     *
     * @param context The context.
     * @param color   The color.
     */
    public static void setButtonTextColor(Context context,
                                         int color) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(
                        "AppPreferences",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor =
                sharedPreferences.edit();
        // Once this key exists, onCreate passes the value to the layouts. If it was never written
        // they receive null and leave the button text colour alone. Because the check is on key
        // presence, any stored int, including 0, is applied as a colour.
        editor.putInt("BUTTON_TEXT_COLOR", color);
        editor.commit();
    }

    
    /** Stores the custom view preference.
     *
     * @param context The context.
     * @param view    The view.
     */
    public static void setCustomView(Context context,
                                     int view) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(
                        "AppPreferences",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor =
                sharedPreferences.edit();
        editor.putInt("VIEW", view);
        editor.commit();
    }

    /** Sets the message body drawable.
     *
     * @param context The context.
     * @param resId   The resource Id.
     */
    public static void setMessageBodyDrawable(Context context,
                                              int resId) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(
                        "AppPreferences",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor =
                sharedPreferences.edit();
        // Used as the background of the scroll view that wraps the message body; when the key is
        // absent the platform edit box background is used.
        editor.putInt("MESSAGE_BODY_DRAWABLE", resId);
        editor.commit();
    }

    /** Sets the message body text color.
     *
     * @param context The context.
     * @param color   The color.
     */
    public static void setMessageBodyTextColor(Context context,
                                               int color) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(
                        "AppPreferences",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor =
                sharedPreferences.edit();
        // The layout builders turn this colour into textColorHex, and JavaScript applies it inside
        // the web views after each page load; it is never set on a TextView.
        editor.putInt("MESSAGE_BODY_TEXT_COLOR", color);
        editor.commit();
    }

    /** Sets the message subject color.
     *
     * @param context The context.
     * @param color   The color.
     */
    public static void setMessageSubjectColor(Context context,
                                              int color) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(
                        "AppPreferences",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor =
                sharedPreferences.edit();
        // Applied to the bold title TextView in both layouts.
        editor.putInt("MESSAGE_SUBJECT_COLOR", color);
        editor.commit();
    }

    /** Sets the settings button text color.
     *
     * @param context The context.
     * @param color   The color.
     */
    public static void setSettingsButtonTextColor(Context context,
                                                  int color) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(
                        "AppPreferences",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor =
                sharedPreferences.edit();
        // Applied to the underlined settings link; onCreate uses blue when the key is absent.
        editor.putInt("SETTINGS_BUTTON_TEXT_COLOR", color);
        editor.commit();
    }

    /** Sets the thumbs label text color.
     *
     * @param context The context.
     * @param color   The color.
     */
    public static void setThumbsTextColor(Context context,
                                          int color) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(
                        "AppPreferences",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor =
                sharedPreferences.edit();
        // Applied to both the I Like and I Don't Like labels.
        editor.putInt("THUMBS_TEXT_COLOR", color);
        editor.commit();
    }

    
    /**
     * Creates a landscape layout.
     *
     * @param context The Context.
     * @param backgroundDrawable The background drawable resource id.
     * @param buttonDrawable The button drawable resource id.
     * @param subjectTextColor The subject text color.
     * @param messageBodyDrawable The message body drawable resource id.
     * @param messageBodyTextColor The message body text color.
     * @param thumbsTextColor The thumbs TextView color.
     * @param settingsButtonTextColor The settings button TextView color.
     * @param buttonTextColor The color of button TextView, null to use default.
     *
     * @return The new landscape view.
     */
    View createLandscapeLayout(
            Context context,
            int backgroundDrawable,
            int buttonDrawable,
            int subjectTextColor,
            int messageBodyDrawable,
            int messageBodyTextColor,
            int thumbsTextColor,
            int settingsButtonTextColor,
            Integer buttonTextColor) {
        // The root is a horizontal row. A left column holds the title and the scrolling body, and
        // a right column holds the settings link, the icon, the thumbs and the buttons. This
        // layout never builds an ad footer, whatever hasAdMarker says. Padding and margins here
        // are raw pixel values.
        LinearLayout layout = new LinearLayout(context);
        layout.setBackgroundResource(backgroundDrawable);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setPadding(5, 5, 5, 5);
        int matchParent = LinearLayout.LayoutParams.FILL_PARENT;
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(
                        matchParent, matchParent);
        layout.setLayoutParams(layoutParams);

        LinearLayout layout1 = new LinearLayout(context);
        layout1.setOrientation(LinearLayout.VERTICAL);
        int wrapContent = LinearLayout.LayoutParams.WRAP_CONTENT;
        // Width wrap_content with weight 1 lets the left column take whatever width the right
        // column leaves.
        layoutParams =
                new LinearLayout.LayoutParams(
                        wrapContent,
                        matchParent);
        layoutParams.weight = 1;
        layout1.setLayoutParams(layoutParams);
        layout.addView(layout1);

        // Create the title
        TextView textView = new TextView(context);
        textView.setId(1921051);
        // The title gets id 1921051, which bindNotification fills with the HTML title.
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setTextSize(24);
        textView.setTextColor(subjectTextColor);
        layoutParams =
                new LinearLayout.LayoutParams(
                        wrapContent, wrapContent);
        layoutParams.setMargins(0, 5, 0, 10);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        textView.setLayoutParams(layoutParams);
        layout1.addView(textView);

        // Create the scroll view
        ScrollView scrollView = new ScrollView(context);
        scrollView.setBackgroundResource(
                messageBodyDrawable);
        scrollView.setPadding(5, 5, 5, 5);
        layoutParams =
                new LinearLayout.LayoutParams(
                        matchParent,
                        matchParent);

        // Weight 1 makes the scroll view fill the column height left below the title.
        layoutParams.weight = 1;

        scrollView.setLayoutParams(layoutParams);

        layout1.addView(scrollView);

        // HTML enabled version

        bodyWebView = new WebView(context);
        bodyWebView.setId(1921052);
        // ORing in 0xFF000000 forces full alpha, so toHexString always returns eight digits, and
        // dropping the first two leaves RRGGBB. For example, 0x336699 becomes ff336699 and then
        // 336699. Without the forced alpha, leading zeros would be dropped and the cut would land
        // in the wrong place.
        textColorHex = Integer.toHexString(messageBodyTextColor | 0xFF000000);
        textColorHex = textColorHex.substring(2);
        bodyWebView.setPadding(5, 0, 5, 0);
        layoutParams =
                new LinearLayout.LayoutParams(
                        wrapContent,
                        wrapContent);
        bodyWebView.setLayoutParams(layoutParams);
        bodyWebView.setWebViewClient(new LinkWebViewClient()); 
        scrollView.addView(bodyWebView);

        
        LinearLayout layout2 = new LinearLayout(context);
        layout2.setOrientation(LinearLayout.VERTICAL);
        layoutParams =
                new LinearLayout.LayoutParams(
                        wrapContent, matchParent);
        layoutParams.setMargins(5, 0, 0, 0);
        layout2.setLayoutParams(layoutParams);
        layout.addView(layout2);

        // Create the settings TextView
        textView = new TextView(context);
        textView.setId(1921050); 
        textView.setTextSize(12);
        textView.setTextColor(settingsButtonTextColor);
        layoutParams =
                new LinearLayout.LayoutParams(
                        wrapContent,
                        wrapContent);
        layoutParams.setMargins(0, 0, 3, 10);
        layoutParams.gravity = Gravity.RIGHT;
        textView.setLayoutParams(layoutParams);
        layout2.addView(textView);

        // Create the icon
        ImageView imageView = new ImageView(context);
        imageView.setId(1921053); 
        layoutParams =
                new LinearLayout.LayoutParams(
                        wrapContent,
                        wrapContent);
        // Weight 1 lets the icon take the vertical space between the settings link and the command
        // row.
        layoutParams.weight = 1;
        layoutParams.gravity = Gravity.CENTER;
        imageView.setLayoutParams(layoutParams);
        layout2.addView(imageView);

        // Create the command layout
        layout1 = new LinearLayout(context);
        layout1.setOrientation(LinearLayout.HORIZONTAL);
        layoutParams =
                new LinearLayout.LayoutParams(
                        wrapContent,
                        wrapContent);
        layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        layout1.setLayoutParams(layoutParams);
        layout2.addView(layout1);

        // Create the thumbs-up column
        LinearLayout thumbsUpLayout = new LinearLayout(context);
        // One column holds both thumbs and their labels, so bindNotification hides both votes at
        // once by hiding this id.
        thumbsUpLayout.setId(1921054); 
        thumbsUpLayout.setOrientation(LinearLayout.VERTICAL);
        layoutParams =
                new LinearLayout.LayoutParams(
                        wrapContent,
                        wrapContent);
        layoutParams.setMargins(0, 0, 5, 0);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        thumbsUpLayout.setLayoutParams(layoutParams);
        layout1.addView(thumbsUpLayout);

        // Create the thumb-up view
        ImageView thumbVoteView = new ThumbVoteView(context, 1, 0);
        thumbVoteView.setId(1921055); 
        layoutParams =
                new LinearLayout.LayoutParams(
                        wrapContent,
                        wrapContent);
        layoutParams.setMargins(0, 0, 0, 1);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        thumbVoteView.setLayoutParams(layoutParams);
        thumbsUpLayout.addView(thumbVoteView);

        // Create the thumb-up text view
        TextView thumbUpTextView = new TextView(context);
        thumbUpTextView.setId(1921056); 
        thumbUpTextView.setTextColor(thumbsTextColor);
        layoutParams =
                new LinearLayout.LayoutParams(
                        wrapContent,
                        wrapContent);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        thumbUpTextView.setLayoutParams(layoutParams);
        thumbsUpLayout.addView(thumbUpTextView);

        // Create the thumb-down view
        thumbVoteView = new ThumbVoteView(context, 0, 0);
        thumbVoteView.setId(1921057); 
        layoutParams =
                new LinearLayout.LayoutParams(
                        wrapContent,
                        wrapContent);
        layoutParams.setMargins(0, 10, 0, 1);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        thumbVoteView.setLayoutParams(layoutParams);
        thumbsUpLayout.addView(thumbVoteView);

        // Create the thumb-down text view
        TextView thumbDownTextView = new TextView(context);
        thumbDownTextView.setId(1921058); 
        thumbDownTextView.setTextColor(thumbsTextColor);
        // Lets the I Don't Like label wrap onto several lines in the narrow column.
        thumbDownTextView.setSingleLine(false);
        layoutParams =
                new LinearLayout.LayoutParams(
                        wrapContent,
                        wrapContent);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        thumbDownTextView.setLayoutParams(layoutParams);
        thumbsUpLayout.addView(thumbDownTextView);

        // Create the button layout
        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setOrientation(LinearLayout.VERTICAL);
        layoutParams =
                new LinearLayout.LayoutParams(
                        wrapContent,
                        wrapContent);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        buttonLayout.setLayoutParams(layoutParams);
        layout1.addView(buttonLayout);

        // Create the info button.
        Button button = new Button(context);
        button.setId(1921059); 
        button.setPadding(15, 0, 15, 0);
        // A zero drawable keeps the platform button background, and a null text colour keeps the
        // default text colour; the share button below follows the same rule.
        if (buttonDrawable != 0) {
            button.setBackgroundResource(buttonDrawable);
        }
        if (buttonTextColor != null) {
            button.setTextColor(buttonTextColor);
        }
        layoutParams =
                new LinearLayout.LayoutParams(
                        matchParent,
                        wrapContent);
        layoutParams.setMargins(0, 0, 0, 2);
        layoutParams.gravity = Gravity.CENTER;
        button.setLayoutParams(layoutParams);
        buttonLayout.addView(button);

        // Create the share button.
        button = new Button(context);
        button.setId(1921060); 
        button.setPadding(15, 0, 15, 0);
        if (buttonDrawable != 0) {
            button.setBackgroundResource(buttonDrawable);
        }
        if (buttonTextColor != null) {
            button.setTextColor(buttonTextColor);
        }
        layoutParams =
                new LinearLayout.LayoutParams(
                        matchParent,
                        wrapContent);
        layoutParams.setMargins(0, 0, 0, 2);
        layoutParams.gravity = Gravity.CENTER;
        button.setLayoutParams(layoutParams);
        buttonLayout.addView(button);

        return layout;
    }

    /**
     * Creates a portrait layout.
     *
     * @param context The Context.
     * @param backgroundDrawable The background drawable resource id.
     * @param buttonDrawable The button drawable resource id.
     * @param subjectTextColor The subject text color.
     * @param messageBodyDrawable The message body drawable resource id.
     * @param messageBodyTextColor The message body text color.
     * @param thumbsTextColor The thumbs TextView color.
     * @param settingsButtonTextColor The settings button TextView color.
     * @param buttonTextColor The color of button TextView, null to use default.
     *
     * @return The new portrait view.
     */
    View createPortraitLayout(
            Context context,
            int backgroundDrawable,
            int buttonDrawable,
            int subjectTextColor,
            int messageBodyDrawable,
            int messageBodyTextColor,
            int thumbsTextColor,
            int settingsButtonTextColor,
            Integer buttonTextColor) {
        // The root is a vertical stack: settings link, title, scrolling body, an optional ad
        // footer, then a command row with the icon and thumbs on the left and the two buttons on
        // the right.
        LinearLayout layout = new LinearLayout(context);
        layout.setBackgroundResource(backgroundDrawable);
        layout.setOrientation(LinearLayout.VERTICAL);
        int matchParent = LinearLayout.LayoutParams.FILL_PARENT;
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(
                        matchParent, matchParent);
        layout.setLayoutParams(layoutParams);

        // Create the settings TextView
        TextView textView = new TextView(context);
        textView.setId(1921050); 
        textView.setTextSize(12);
        textView.setTextColor(settingsButtonTextColor);
        int wrapContent = LinearLayout.LayoutParams.WRAP_CONTENT;
        layoutParams =
                new LinearLayout.LayoutParams(
                        wrapContent,
                        wrapContent);
        layoutParams.setMargins(0, 10, 10, 5);
        layoutParams.gravity = Gravity.RIGHT;
        textView.setLayoutParams(layoutParams);
        layout.addView(textView);

        // Create the title
        textView = new TextView(context);
        // The title sits under the settings link here, while in landscape it heads the left
        // column; both use the same id.
        textView.setId(1921051); 
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setTextSize(24);
        textView.setTextColor(subjectTextColor);
        layoutParams =
                new LinearLayout.LayoutParams(
                        wrapContent,
                        wrapContent);
        layoutParams.setMargins(5, 0, 5, 15);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        textView.setLayoutParams(layoutParams);
        layout.addView(textView);

        // Create the scroll view
        ScrollView scrollView = new ScrollView(context);
        scrollView.setBackgroundResource(
                messageBodyDrawable);
        scrollView.setPadding(5, 5, 5, 5);
        // The scroll view is full width, and its weight of 4 is the only weight among the root's
        // children, so the body takes all spare height and the other rows keep their wrapped size.
        layoutParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        wrapContent);
        layoutParams.setMargins(5, 0, 5, 5);
        layoutParams.gravity =  Gravity.CENTER_HORIZONTAL;
        layoutParams.weight = 4;
        scrollView.setLayoutParams(layoutParams);
        layout.addView(scrollView);

        // HTML enabled version
     	bodyWebView = new WebView(context);
        // JavaScript is enabled here as well as in bindNotification; onPageFinished relies on it
        // to set the text colour.
        bodyWebView.getSettings().setJavaScriptEnabled(true);
        
        bodyWebView.setId(1921052);
        textColorHex = Integer.toHexString(messageBodyTextColor | 0xFF000000);
        textColorHex = textColorHex.substring(2);
        bodyWebView.setWebViewClient(new LinkWebViewClient());
       

        layoutParams = new LinearLayout.LayoutParams(wrapContent,wrapContent);
        bodyWebView.setLayoutParams(layoutParams);
        scrollView.addView(bodyWebView);

        // The footer is built only when onCreate has already found an ad marker, because onCreate
        // finishes parsing before it calls this builder.
        if (hasAdMarker){
        	// Create the ad link layout
            LinearLayout linkLayout = new LinearLayout(context);
            // Color.parseColor throws on strings it cannot parse, for example FF0000 without a
            // leading #, and the default accent is then used.
            int color ;
            try{
            	color = Color.parseColor(accentColor);
            }
            catch(Exception e){
            	color = Color.parseColor(defaultAccentColor);
            }
            linkLayout.setBackgroundColor(color);
            linkLayout.setVerticalScrollBarEnabled(false);
            linkLayout.setHorizontalScrollBarEnabled(false);
            // The accent colour fills the box around and behind the footer web view, whose
            // background bindNotification makes transparent. The box height is fixed at 80 pixels.
            linkLayout.setPadding(1, 1, 1, 1);
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,wrapContent);
            layoutParams.setMargins(5, 5, 5, 10);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            layoutParams.height=80;
            layoutParams.width=LinearLayout.LayoutParams.FILL_PARENT;
            linkLayout.setLayoutParams(layoutParams);	
            
            // this is the ads link onclick
            linkLayout.setOnClickListener(new View.OnClickListener() {
    	  	      public void onClick(View v) {
    	  	    	//this handles dialling a number
    	  	    	  if (actionUrl.startsWith("tel:")) {
    	  	    		String phoneUrl = actionUrl.replace(" ", "");
    	  	    	  	Log.v("phone is",phoneUrl);	  
    	  	          	Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse(phoneUrl));
    	  	                startActivity(intent);
    	  	          }
    	  	    	//http links are handled by the browser
    	  	    	  if (actionUrl.startsWith("http://") || actionUrl.startsWith("https://")) {
    	  	    		String webUrl = actionUrl.replace(" ", "");
    	  	          	Intent intent = new Intent(Intent.ACTION_VIEW);
    	  	          	intent.setData(Uri.parse(webUrl));
    	  	                startActivity(intent);
    	  	          }
    	  	      }
    	  	    });
            
            layout.addView(linkLayout);
           
            
            // The footer web view gets id 1921065 so that bindNotification can find it and load
            // adHtml into it. It shares the body's text colour and link handling.
            footerWebView = new WebView(context);
            footerWebView.setVerticalScrollBarEnabled(false);
            footerWebView.setHorizontalScrollBarEnabled(false);
            footerWebView.setClickable(false);
            footerWebView.getSettings().setJavaScriptEnabled(true);
            
            
            footerWebView.setId(1921065);
            textColorHex = Integer.toHexString(messageBodyTextColor | 0xFF000000);
            textColorHex = textColorHex.substring(2);
            footerWebView.setWebViewClient(new LinkWebViewClient());           
            layoutParams = new LinearLayout.LayoutParams(wrapContent,wrapContent);
            footerWebView.setLayoutParams(layoutParams);
            linkLayout.addView(footerWebView);
        }
        
        
        
        // Create the command layout
        LinearLayout layout1 = new LinearLayout(context);
        layout1.setOrientation(LinearLayout.HORIZONTAL);
        layoutParams =
                new LinearLayout.LayoutParams(
                        matchParent,
                        wrapContent);
        layoutParams.setMargins(5, 0, 5, 5);
       
        layout1.setLayoutParams(layoutParams);
        layout.addView(layout1);

        // Create the left layout
        LinearLayout layout2 = new LinearLayout(context);
        layout2.setOrientation(LinearLayout.VERTICAL);
        layoutParams =
                new LinearLayout.LayoutParams(
                        wrapContent,
                        wrapContent);
        layoutParams.setMargins(0, 0, 5, 0);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        layoutParams.weight = 1;
        layout2.setLayoutParams(layoutParams);
        layout1.addView(layout2);

        // Create icon
        ImageView imageView = new ImageView(context);
        imageView.setId(1921053);
        layoutParams =
                new LinearLayout.LayoutParams(
                        wrapContent,
                        wrapContent);
        layoutParams.weight = 1;
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        imageView.setLayoutParams(layoutParams);
        layout2.addView(imageView);


        // Create the layout for the thumb up and down
        LinearLayout thumbsLayout = new LinearLayout(context);
        thumbsLayout.setId(1921054); 
        thumbsLayout.setOrientation(LinearLayout.HORIZONTAL);
        layoutParams =
                new LinearLayout.LayoutParams(
                        matchParent,
                        wrapContent);
        layoutParams.setMargins(0, 15, 0, 0);
        thumbsLayout.setLayoutParams(layoutParams);
        layout2.addView(thumbsLayout);

        // Create the thumb-up layout
        LinearLayout thumbUpLayout = new LinearLayout(context);
        thumbUpLayout.setOrientation(LinearLayout.VERTICAL);
        layoutParams =
                new LinearLayout.LayoutParams(
                        wrapContent, wrapContent);
        layoutParams.setMargins(0, 0, 5, 0);
        layoutParams.weight = 1;
        thumbUpLayout.setLayoutParams(layoutParams);
        thumbsLayout.addView(thumbUpLayout);

        // Create the thumb-up view
        ImageView thumbVoteView = new ThumbVoteView(context, 1, 0);
        thumbVoteView.setId(1921055); 
        layoutParams =
                new LinearLayout.LayoutParams(
                        wrapContent,
                        wrapContent);
        layoutParams.setMargins(0, 0, 0, 1);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        thumbVoteView.setLayoutParams(layoutParams);
        thumbUpLayout.addView(thumbVoteView);

        // Create the thumb-up text view
        TextView thumbUpTextView = new TextView(context);
        thumbUpTextView.setId(1921056); 
        thumbUpTextView.setTextColor(thumbsTextColor);
        layoutParams =
                new LinearLayout.LayoutParams(
                        wrapContent,
                        wrapContent);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        thumbUpTextView.setLayoutParams(layoutParams);
        thumbUpLayout.addView(thumbUpTextView);

        // Create the thumb-down layout
        LinearLayout thumbDownLayout = new LinearLayout(context);
        thumbDownLayout.setOrientation(LinearLayout.VERTICAL);
        layoutParams =
                new LinearLayout.LayoutParams(
                        wrapContent,
                        wrapContent);
        layoutParams.setMargins(5, 0, 0, 0);
        layoutParams.weight = 1;
        thumbDownLayout.setLayoutParams(layoutParams);
        thumbsLayout.addView(thumbDownLayout);

        // Create the thumb-down view
        thumbVoteView = new ThumbVoteView(context, 0, 0);
        thumbVoteView.setId(1921057); 
        layoutParams =
                new LinearLayout.LayoutParams(
                        wrapContent,
                        wrapContent);
        layoutParams.setMargins(0, 0, 0, 1);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        thumbVoteView.setLayoutParams(layoutParams);
        thumbDownLayout.addView(thumbVoteView);

        // Create the thumb-down text view
        TextView thumbDownTextView = new TextView(context);
        thumbDownTextView.setId(1921058); 
        thumbDownTextView.setTextColor(thumbsTextColor);
        layoutParams =
                new LinearLayout.LayoutParams(
                        wrapContent,
                        wrapContent);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        thumbDownTextView.setLayoutParams(layoutParams);
        thumbDownLayout.addView(thumbDownTextView);

        // Create the button layout
        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setGravity(Gravity.CENTER);
        buttonLayout.setOrientation(LinearLayout.VERTICAL);
        layoutParams =
                new LinearLayout.LayoutParams(
                        wrapContent,
                        wrapContent);
        layoutParams.setMargins(5, 0, 0, 0);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        buttonLayout.setLayoutParams(layoutParams);
        layout1.addView(buttonLayout);

        // Create the info button.
        Button button = new Button(context);
        button.setId(1921059); 
        button.setPadding(15, 0, 15, 0);
        if (buttonDrawable != 0) {
            button.setBackgroundResource(buttonDrawable);
        }
        if (buttonTextColor != null) {
            button.setTextColor(buttonTextColor);
        }
        layoutParams =
                new LinearLayout.LayoutParams(
                        matchParent,
                        wrapContent);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.setMargins(0, 0, 0, 2);
        button.setLayoutParams(layoutParams);
        buttonLayout.addView(button);

        // Create the share button
        button = new Button(context);
        button.setId(1921060); 
        button.setPadding(15, 0, 15, 0);
        if (buttonDrawable != 0) {
            button.setBackgroundResource(buttonDrawable);
        }
        if (buttonTextColor != null) {
            button.setTextColor(buttonTextColor);
        }
        layoutParams =
                new LinearLayout.LayoutParams(
                        matchParent,
                        wrapContent);
        layoutParams.setMargins(0, 0, 0, 2);
        layoutParams.gravity = Gravity.CENTER;
        button.setLayoutParams(layoutParams);
        buttonLayout.addView(button);

        return layout;
    }

    /**
     * Ad html taken from the first ad segment of the details. It stays empty unless onCreate finds
     * a well-formed segment; if parsing throws, it holds the whole details text instead.
     */
    private String  adHtml="";

    /** {@inheritDoc} */
    @Override
    public void onCreate(
            Bundle savedInstanceState) {
        // context is assigned before anything else because the preference reads, the builders and
        // the listeners below all use it.
        super.onCreate(savedInstanceState);

        context = this;

        // Reset to the default on every create; a colour segment in the details may replace it
        // below.
        accentColor=defaultAccentColor;
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(
                        "AppPreferences",
                        Context.MODE_PRIVATE);

        Resources res = this.context.getResources();
        int defaultBgDrawable = android.R.color.white;
        // The platform's primary light text colour is the fallback for the subject, body and
        // thumbs colours.
        int defaultTextColor = res.getColor(android.R.color.primary_text_light);

        int bgDrawable;
        int btnDrawable;
        int subjectTextColor;
        int msgBodyDrawable;
        int bodyTextColor;
        int thumbsTextColor;
        int stgsButtonTextColor;
        Integer btnTextColor = null;
        sharedPreferences.getInt("VIEW", 0);
        bgDrawable = sharedPreferences.getInt("BACKGROUND_DRAWABLE", defaultBgDrawable);
        btnDrawable = sharedPreferences.getInt("BUTTON_DRAWABLE", 0);
        subjectTextColor = sharedPreferences.getInt("MESSAGE_SUBJECT_COLOR", defaultTextColor);
        // When no custom drawable is stored, the message body uses the platform edit box
        // background.
        msgBodyDrawable = sharedPreferences.getInt("MESSAGE_BODY_DRAWABLE", android.R.drawable.editbox_background);
        bodyTextColor = sharedPreferences.getInt("MESSAGE_BODY_TEXT_COLOR", defaultTextColor);
        thumbsTextColor = sharedPreferences.getInt("THUMBS_TEXT_COLOR", defaultTextColor);
        stgsButtonTextColor = sharedPreferences.getInt("SETTINGS_BUTTON_TEXT_COLOR", Color.BLUE);
        // The button text colour stays null unless the key was written, because any stored int is
        // a valid colour and none can mean "unset".
        if (sharedPreferences.contains("BUTTON_TEXT_COLOR")) {
            btnTextColor = sharedPreferences.getInt("BUTTON_TEXT_COLOR", 0);
        }

        String title;
        String url;

        String actionLabel;
        String actionName;
        String actionCategories;
        String actionData;
        Double latitude;
        Double longitude;
        boolean showThumbs;
        boolean hasAction;

        Intent intent = getIntent();
        // These ids go into every logged action. They are not checked here, and getStringExtra
        // yields null when an extra is absent.
        notificationId=intent.getStringExtra("NOTIFICATION_ID");
        notificationCpId=intent.getStringExtra("NOTIFICATION_CP_ID");
        
        title = intent.getStringExtra("NOTIFICATION_TITLE");
        
        details = intent.getStringExtra("NOTIFICATION_DETAILS");
        url = intent.getStringExtra("NOTIFICATION_URL");
        // Thumbs are hidden unless the sender asks for them.
        showThumbs =
                intent.getBooleanExtra(
                        "NOTIFICATION_SHOW_THUMBS", false);
        actionLabel = intent.getStringExtra("NOTIFICATION_ACTION_LABEL");
        actionName = intent.getStringExtra("NOTIFICATION_ACTION_NAME");
        actionCategories = intent.getStringExtra("NOTIFICATION_ACTION_CATEGORIES");
        actionData = intent.getStringExtra("NOTIFICATION_ACTION_DATA");
        // Missing coordinates read as -1000, which is outside any valid latitude or longitude.
        latitude = intent.getDoubleExtra("NOTIFICATION_LOCATION_LATITUDE", -1000);
        longitude = intent.getDoubleExtra("NOTIFICATION_LOCATION_LONGITUDE", -1000);
        
        // details is logged and searched without a null check, so the NOTIFICATION_DETAILS extra
        // must be present.
        Log.v("detail",details);
        
        // For details "Hi @ad@Sale#ad#@color@#FF0000#color# bye": the ad start marker is at 3, so
        // the ad text begins at 7, and #ad# is at 11, giving adHtml "Sale"; the colour segment
        // sets accentColor to "#FF0000". Only the first occurrence of each pair is read.
        if (details.contains(adStartMarker)){
        	
        	Log.v("its start ",adStartMarker);
        	hasAdMarker=true;
        	
        	try{
	        	int adTextStarts= details.indexOf(adStartMarker)+adStartMarker.length();
	        	int adTextEnds = details.indexOf(adEndMarker);
	        	// A missing end marker, or one that is not after the start marker, leaves adHtml
	        	// unchanged; indexOf returns -1 for a missing marker, which fails the comparison.
	        	if (adTextEnds>adTextStarts)
	        		adHtml = details.substring(adTextStarts, adTextEnds);
	        	
	        	if (details.contains(colorStartMarker)){
	        		int valueStarts= details.indexOf(colorStartMarker)+colorStartMarker.length();
		        	int valueEnds= details.indexOf(colorEndMarker);
		        	if (valueEnds>valueStarts)
		        		accentColor = details.substring(valueStarts, valueEnds);
	        	}
	        	
	        	if (details.contains(actionStartMarker)){
	        		int valueStarts= details.indexOf(actionStartMarker)+actionStartMarker.length();
		        	int valueEnds= details.indexOf(actionEndMarker);
		        	// The same rule applies to the action segment: actionUrl keeps its empty
		        	// default unless a well-formed segment is found.
		        	if (valueEnds>valueStarts)
		        		actionUrl= details.substring(valueStarts, valueEnds);
	        	}
        	}
        	catch( Exception e){
        		Log.v("detail","exption");
        			adHtml=details;
        	}
        	// The body shows the text around the marked parts.
        	details = details.replaceAll("(?s)" + adStartMarker + ".*?" + adEndMarker + "|" + colorStartMarker + ".*?"
        			+ colorEndMarker + "|" + actionStartMarker + ".*?" + actionEndMarker, "");
        }
        
        // An action takes precedence over the url: url is blanked, so bindNotification's url-only
        // branch cannot run.
        hasAction =
                (actionName != null && actionName.trim().length() > 0);
        if (hasAction) {
            url = "";
        }
        
        // The icon is resolved once per create from preferences or the application info.
        int iconId = getNotificationIcon(context);
        View view;

        Display display =
                getWindowManager().getDefaultDisplay();
        // Orientation is judged once, from the display size at creation; a display wider than it
        // is tall gets the landscape tree.
        boolean isLandscape =
                display.getWidth() > display.getHeight();

        if (isLandscape) {
            view = createLandscapeLayout(context,
                                         bgDrawable,
                                         btnDrawable,
                                         subjectTextColor,
                                         msgBodyDrawable,
                                         bodyTextColor,
                                         thumbsTextColor,
                                         stgsButtonTextColor,
                                         btnTextColor
                                        );
        }
        else {
            view = createPortraitLayout(context,
                                        bgDrawable,
                                        btnDrawable,
                                        subjectTextColor,
                                        msgBodyDrawable,
                                        bodyTextColor,
                                        thumbsTextColor,
                                        stgsButtonTextColor,
                                        btnTextColor
                                       );
        }

        // Binding works on the not-yet-attached tree by id. setContentView follows, so the thumb
        // listeners' activity-level findViewById calls can find their views when tapped.
        bindNotification(
                view,
                title,
                details,
                url,
                iconId,
                showThumbs,
                hasAction,
                actionLabel,
                actionName,
                actionCategories,
                actionData,
        		latitude,
                longitude);
        setContentView(view);
    }
    
    

    /**
     * Opens tel: and http:// links outside the WebView and applies the body text color once a page is loaded.
     */
    private class LinkWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			boolean handled = false;
		
			if (url.startsWith("tel:")) {
        		Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse(url));
        		startActivity(intent);
				handled = true;
			}

			if (url.startsWith("http://")) {
        		Intent intent = new Intent(Intent.ACTION_VIEW);
        		intent.setData(Uri.parse(url));
        		startActivity(intent);
				handled = true;
			}
            
			return handled;
		}

		
		@Override
		public void onPageFinished(WebView view, String url)
		{

			// After each page load, a javascript: URL sets the body element's style colour to the
			// textColorHex string written by the most recent layout build. It runs only where
			// JavaScript is enabled on that web view.
			view.loadUrl("javascript:(function() { document.getElementsByTagName('body')[0].style.color = '"+textColorHex+"'; })()");

		}
	}
    
    @Override
    protected Dialog onCreateDialog(
            int id) {
    	
        Dialog dialog;
        // Id 1857 is shown by the info button when no activity handles its intent. The dialog has
        // a single OK button and cannot be dismissed with back.
        if (id == 1857) {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(context);
            builder.setTitle("Request error");
            builder.setMessage("No app found to handle this request.");
            builder.setPositiveButton("OK", null);
            builder.setCancelable(false);
            dialog = builder.create();
        }
        else {
            // Other dialog ids are left to the superclass.
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }
    
}
