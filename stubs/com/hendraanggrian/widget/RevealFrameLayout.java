// Stand-in for RevealLayout (com.hendraanggrian): a small working replacement. A FrameLayout
// whose reveal(...) is the platform's circular reveal of one of its children.
package com.hendraanggrian.widget;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.FrameLayout;

public class RevealFrameLayout extends FrameLayout {

    public RevealFrameLayout(Context context) {
        super(context);
    }

    public RevealFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A circle centered at (centerX, centerY) of view that grows or shrinks from startRadius to
     * endRadius. The caller sets the duration and starts it.
     */
    public Animator reveal(View view, int centerX, int centerY, float startRadius, float endRadius) {
        return ViewAnimationUtils.createCircularReveal(view, centerX, centerY, startRadius, endRadius);
    }
}
