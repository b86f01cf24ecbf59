// Stand-in for Flubber (com.appolica:flubber): a small working replacement. Builds the preset
// entrance animations the app uses as ObjectAnimators on the given view.
package com.appolica.flubber;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.util.DisplayMetrics;
import android.view.View;

public class Flubber {

    /**
     * Entrance animations: each ends with the view in its laid-out place, fully opaque. The slides
     * come in from the screen edge opposite to their direction.
     */
    public enum AnimationPreset {
        SLIDE_UP, SLIDE_DOWN, SLIDE_LEFT, SLIDE_RIGHT, FADE_IN, FADE_IN_RIGHT;

        Animator createFor(View view) {
            DisplayMetrics metrics = view.getResources().getDisplayMetrics();
            float width = metrics.widthPixels;
            float height = metrics.heightPixels;
            switch (this) {
                case SLIDE_UP:
                    return ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, height, 0f);
                case SLIDE_DOWN:
                    return ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, -height, 0f);
                case SLIDE_LEFT:
                    return ObjectAnimator.ofFloat(view, View.TRANSLATION_X, width, 0f);
                case SLIDE_RIGHT:
                    return ObjectAnimator.ofFloat(view, View.TRANSLATION_X, -width, 0f);
                case FADE_IN:
                    return ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f);
                default:
                    // FADE_IN_RIGHT: fades in while moving right over a third of the screen.
                    return ObjectAnimator.ofPropertyValuesHolder(view,
                            PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f),
                            PropertyValuesHolder.ofFloat(View.TRANSLATION_X, -width / 3, 0f));
            }
        }
    }

    public static AnimationBody with() {
        return new AnimationBody();
    }

    public static class AnimationBody {

        private AnimationPreset animation;
        private int duration;
        private boolean autoStart;
        private Animator.AnimatorListener listener;

        public AnimationBody animation(AnimationPreset animation) {
            this.animation = animation;
            return this;
        }

        public AnimationBody duration(int duration) {
            this.duration = duration;
            return this;
        }

        public AnimationBody autoStart(boolean autoStart) {
            this.autoStart = autoStart;
            return this;
        }

        public AnimationBody listener(Animator.AnimatorListener listener) {
            this.listener = listener;
            return this;
        }

        public Animator createFor(View view) {
            Animator animator = animation.createFor(view);
            animator.setDuration(duration);
            if (listener != null) {
                animator.addListener(listener);
            }
            if (autoStart) {
                animator.start();
            }
            return animator;
        }
    }
}
