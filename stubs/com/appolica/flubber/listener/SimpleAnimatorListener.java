// Stand-in for Flubber (com.appolica:flubber): a small working replacement. An AnimatorListener
// that hands only the end of an animation to a callback.
package com.appolica.flubber.listener;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public class SimpleAnimatorListener extends AnimatorListenerAdapter {

    public interface OnAnimationEndListener {
        void onAnimationEnd(Animator animation);
    }

    private final OnAnimationEndListener endListener;

    private SimpleAnimatorListener(OnAnimationEndListener endListener) {
        this.endListener = endListener;
    }

    public static SimpleAnimatorListener forEnd(OnAnimationEndListener endListener) {
        return new SimpleAnimatorListener(endListener);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        endListener.onAnimationEnd(animation);
    }
}
