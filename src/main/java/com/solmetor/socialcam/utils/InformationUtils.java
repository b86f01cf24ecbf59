/*
 * Drives a shared in-app information bar, the information_bar layout and its text view, which
 * slides down to show a colored message and slides back up. showInformation shows a timed message.
 * showNoInternet and showInternetResumed set the static showingNoInternetBar flag, and the timed
 * hide checks it, so a message shown while offline falls back to the no-connection text instead of
 * hiding. One static Handler holds the pending hide, and each new message cancels the previous
 * one. Views are looked up on the passed activity, so the bar must be part of that activity's
 * layout.
 */
package com.solmetor.socialcam.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solmetor.socialcam.R;

public class InformationUtils {

    /**
     * Set true by showNoInternet and false by showInternetResumed. While it is true, the timed
     * hide in showInformation keeps the bar visible.
     */
    public static boolean showingNoInternetBar = false;
    /**
     * Shared by all calls. showInformation clears its queue before posting, so only the newest
     * message's hide timer stays pending on it.
     */
    private static Handler informationHideHandler = new Handler();
    /**
     * Milliseconds a message stays up before the slide-up starts.
     */
    public static final int DEFAULT_INFORMATION_SHOW_TIME = 3000;

    /**
     * Message types for showInformation. SUCCESS and WARNING each pick their own color; DANGER, or
     * any other value, falls through to the same color the no-internet bar uses.
     */
    public static final int DANGER = 0x01;
    public static final int WARNING = 0x02;
    public static final int SUCCESS = 0x03;

    /**
     * Switches the linearLayout_no_internet child of the given view between VISIBLE and GONE. GONE
     * also gives up its layout space.
     */
    public static void showNoInternetView(View view, Boolean shouldShow) {
        LinearLayout linearLayoutNoInternet = (LinearLayout) view.findViewById(R.id.linearLayout_no_internet);
        if (shouldShow) {
            linearLayoutNoInternet.setVisibility(View.VISIBLE);
        } else {
            linearLayoutNoInternet.setVisibility(View.GONE);
        }
    }

    public static void showInformation(final Activity activity, final String message, final int type) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Cancels the hide timer of any earlier message, so that timer cannot slide
                    // this message away early.
                    informationHideHandler.removeCallbacksAndMessages(null);
                    final TextView textViewInformation = (TextView) activity.findViewById(R.id.information_bar_textView);
                    if (textViewInformation != null) {
                        textViewInformation.setText(message);
                    }
                    // Example: SUCCESS gives the same color showInternetResumed uses. DANGER
                    // (0x01) matches neither test and takes the last branch.
                    int color = type == SUCCESS ? Color.parseColor("#449d44") :
                            (type == WARNING ? Color.parseColor("#ec971f") :
                                    Color.parseColor("#ff0000"));

                    final LinearLayout layout = (LinearLayout) activity.findViewById(R.id.information_bar);
                    if (layout != null) {
                        layout.setBackgroundColor(color);
                    }

                    // The bar animates in only when it is hidden. An already visible bar just gets
                    // the new text and color, without replaying the slide-down.
                    if(layout != null && layout.getVisibility() != View.VISIBLE) {
                        layout.setVisibility(View.VISIBLE);
                        Animation animation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_down);
                        layout.startAnimation(animation);
                    }

                    // After 3000 ms the bar slides up, and 500 ms later the inner runnable sets it
                    // GONE. The flag is read at both steps, so if the connection drops in between,
                    // the bar stays up and switches to the no-connection text and color.
                    informationHideHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (layout != null && !showingNoInternetBar) {
                                Animation slideUpAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_up);
                                layout.startAnimation(slideUpAnimation);
                            }
                            // The 500 ms delay lets the slide-up animation play before the view is
                            // removed from layout.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (layout != null && !showingNoInternetBar) {
                                        layout.setVisibility(View.GONE);
                                    } else {

                                        if (textViewInformation != null) {
                                            textViewInformation.setText(Globals.noInternetConnection);
                                        }
                                        if (layout != null) {
                                            layout.setBackgroundColor(Color.parseColor("#ff0000"));
                                        }
                                    }
                                }
                            }, 500);
                        }
                    }, DEFAULT_INFORMATION_SHOW_TIME);
                }
            });

        }
    }

    public static void showNoInternet(final Activity activity) {
        // Set at once on the calling thread, even when activity is null, so any pending hide from
        // showInformation keeps the bar shown.
        showingNoInternetBar = true;
        if(activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LinearLayout layout = (LinearLayout) activity.findViewById(R.id.information_bar);
                    TextView textViewInformation = (TextView) activity.findViewById(R.id.information_bar_textView);
                    if (textViewInformation != null) {
                        textViewInformation.setText(Globals.noInternetConnection);
                    }
                    int color = Color.parseColor("#ff0000");
                    if (layout != null) {
                        layout.setBackgroundColor(color);
                        // Unlike showInformation, this replays the slide-down even when the bar is
                        // already visible.
                        layout.setVisibility(View.VISIBLE);
                        Animation animation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_down);
                        layout.startAnimation(animation);
                    }
                }
            });

        }
    }

    public static void showInternetResumed(final Activity activity) {
        // Cleared first, so a pending hide from showInformation will set the bar GONE again.
        showingNoInternetBar = false;
        if (activity != null) {
            // Runs on the calling thread rather than through runOnUiThread. A NullPointerException
            // here is logged as the bar being hidden already.
            try {
                final LinearLayout layout = (LinearLayout) activity.findViewById(R.id.information_bar);
                final TextView textViewInformation = (TextView) activity.findViewById(R.id.information_bar_textView);
                if (textViewInformation != null) {
                    textViewInformation.setText(Globals.internetResumed);
                }
                int color = Color.parseColor("#449d44");
                if (layout != null) {
                    layout.setBackgroundColor(color);

                    Animation slideUpAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_up);
                    layout.startAnimation(slideUpAnimation);
                    // Sets the bar GONE 500 ms later, after the slide-up has played.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            layout.setVisibility(View.GONE);
                        }
                    }, 500);
                }
            } catch (NullPointerException e) {
                Log.e("Utils", "Expected already hidden info bar");
            }
        }
    }


}
