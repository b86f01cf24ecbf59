// Stand-in for android-simple-tooltip (io.github.douglasjunior): a small working replacement. A
// PopupWindow showing a text bubble with an arrow, centred above (Gravity.TOP) or below
// (otherwise) an anchor view. Touches outside the bubble reach the screen below it.
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class SimpleTooltip {

    private final Builder builder;
    private final PopupWindow popupWindow;
    private final View container;
    private boolean showing;

    private SimpleTooltip(Builder builder) {
        this.builder = builder;
        Context context = builder.context;

        View content = LayoutInflater.from(context).inflate(builder.contentViewId, null);
        TextView textView = findTextView(content);
        if (textView != null) {
            textView.setText(builder.text);
            textView.setTextColor(builder.textColor);
        }
        int padding = Math.round(builder.padding);
        content.setPadding(padding, padding, padding, padding);
        if (content.getBackground() != null) {
            // Keeps the layout's own shape (such as rounded corners) in the background colour.
            content.getBackground().mutate().setColorFilter(builder.backgroundColor, PorterDuff.Mode.SRC_IN);
        } else {
            content.setBackgroundColor(builder.backgroundColor);
        }

        boolean above = builder.gravity == Gravity.TOP;
        ArrowView arrow = new ArrowView(context, builder.arrowColor, above);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        int arrowHeight = dp(context, 8);
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(arrowHeight * 2, arrowHeight);
        if (above) {
            layout.addView(content);
            layout.addView(arrow, arrowParams);
        } else {
            layout.addView(arrow, arrowParams);
            layout.addView(content);
        }
        container = layout;

        popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(builder.dismissOnOutsideTouch);
        if (builder.animated) {
            // This gives only a fade on show and dismiss, unlike the library, whose animated
            // tooltip keeps moving back and forth while it is shown.
            popupWindow.setAnimationStyle(android.R.style.Animation_Toast);
        }
        if (builder.dismissOnInsideTouch) {
            content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                showing = false;
            }
        });
    }

    /**
     * Shows the tooltip once the anchor is laid out in its window. From this call until dismiss()
     * the tooltip counts as showing.
     */
    public void show() {
        showing = true;
        final View anchor = builder.anchorView;
        anchor.post(new Runnable() {
            @Override
            public void run() {
                if (!showing || popupWindow.isShowing()) {
                    return;
                }
                container.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                int[] location = new int[2];
                anchor.getLocationOnScreen(location);
                int margin = Math.round(builder.margin);
                int x = location[0] + (anchor.getWidth() - container.getMeasuredWidth()) / 2;
                int y = builder.gravity == Gravity.TOP
                        ? location[1] - container.getMeasuredHeight() - margin
                        : location[1] + anchor.getHeight() + margin;
                popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
            }
        });
    }

    public void dismiss() {
        showing = false;
        popupWindow.dismiss();
    }

    public boolean isShowing() {
        return showing;
    }

    private static TextView findTextView(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findTextView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static int dp(Context context, float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()));
    }

    /** A filled triangle pointing down (towards an anchor below) or up. */
    private static class ArrowView extends View {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final boolean pointingDown;

        ArrowView(Context context, int color, boolean pointingDown) {
            super(context);
            paint.setColor(color);
            this.pointingDown = pointingDown;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            path.reset();
            if (pointingDown) {
                path.moveTo(0, 0);
                path.lineTo(width, 0);
                path.lineTo(width / 2, height);
            } else {
                path.moveTo(0, height);
                path.lineTo(width, height);
                path.lineTo(width / 2, 0);
            }
            path.close();
            canvas.drawPath(path, paint);
        }
    }

    public static class Builder {

        private final Context context;
        private View anchorView;
        private CharSequence text = "";
        private int arrowColor = Color.BLACK;
        private int backgroundColor = Color.BLACK;
        private int textColor = Color.WHITE;
        private float padding;
        private float margin;
        private boolean dismissOnInsideTouch = true;
        private boolean dismissOnOutsideTouch = true;
        private int gravity = Gravity.BOTTOM;
        private boolean animated;
        private int contentViewId;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder arrowColor(int arrowColor) {
            this.arrowColor = arrowColor;
            return this;
        }

        public Builder backgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder textColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        /** Space inside the bubble around its text, in pixels. */
        public Builder padding(float padding) {
            this.padding = padding;
            return this;
        }

        /** Space between the arrow's tip and the anchor, in pixels. */
        public Builder margin(float margin) {
            this.margin = margin;
            return this;
        }

        public Builder dismissOnInsideTouch(boolean dismissOnInsideTouch) {
            this.dismissOnInsideTouch = dismissOnInsideTouch;
            return this;
        }

        public Builder dismissOnOutsideTouch(boolean dismissOnOutsideTouch) {
            this.dismissOnOutsideTouch = dismissOnOutsideTouch;
            return this;
        }

        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        /** Fades the tooltip in and out. */
        public Builder animated(boolean animated) {
            this.animated = animated;
            return this;
        }

        /** The bubble's layout. Its first TextView shows the text. */
        public Builder contentView(int contentViewId) {
            this.contentViewId = contentViewId;
            return this;
        }

        /** No overlay is drawn over the screen in any case, which is what true asks for. */
        public Builder transparentOverlay(boolean transparentOverlay) {
            return this;
        }

        public SimpleTooltip build() {
            return new SimpleTooltip(this);
        }
    }
}
