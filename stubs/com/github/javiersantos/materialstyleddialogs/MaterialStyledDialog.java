/*
 * Stand-in for com.github.javiersantos:MaterialStyledDialogs, which no registry here serves.
 * A dialog with a header (a colour or a picture, an icon or the title on it), a title, a
 * description and an optional custom view, handed on to the served material-dialogs library:
 * its buttons call the SingleButtonCallbacks given to onPositive, onNegative and onNeutral.
 * Only the members that the app calls.
 */
package com.github.javiersantos.materialstyleddialogs;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;

/**
 * Builds its dialog in two stages: button texts, button callbacks and cancelability go straight
 * into the wrapped MaterialDialog.Builder as they are set, while the header, icon, title,
 * description and custom view wait in fields until build() turns them into one vertical layout.
 * Setters called after build() therefore change only a later build(), not a dialog already made.
 * show() is build() followed by showing that dialog.
 */
public class MaterialStyledDialog extends MaterialDialog {

    protected MaterialStyledDialog(MaterialDialog.Builder builder) {
        super(builder);
    }

    public static class Builder {
        private final Context context;
        private final MaterialDialog.Builder dialog;
        private CharSequence title = "";
        private CharSequence description = "";
        private Style style = Style.HEADER_WITH_ICON;
        private Drawable headerDrawable;
        private ImageView.ScaleType headerScaleType = ImageView.ScaleType.CENTER_CROP;
        private int headerColor = Color.GRAY;
        private Drawable icon;
        private boolean darkerOverlay;
        private View customView;
        private int[] customViewPadding = new int[4];

        public Builder(Context context) {
            this.context = context;
            this.dialog = new MaterialDialog.Builder(context);
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setDescription(CharSequence description) {
            this.description = description;
            return this;
        }

        public Builder setStyle(Style style) {
            this.style = style;
            return this;
        }

        public Builder setHeaderDrawable(Integer drawableRes) {
            return setHeaderDrawable(drawable(drawableRes));
        }

        public Builder setHeaderDrawable(Drawable drawable) {
            this.headerDrawable = drawable;
            return this;
        }

        public Builder setHeaderScaleType(ImageView.ScaleType scaleType) {
            this.headerScaleType = scaleType;
            return this;
        }

        public Builder setHeaderColor(int colorRes) {
            return setHeaderColorInt(ContextCompat.getColor(context, colorRes));
        }

        public Builder setHeaderColorInt(int color) {
            this.headerColor = color;
            return this;
        }

        public Builder setIcon(Integer drawableRes) {
            this.icon = drawable(drawableRes);
            return this;
        }

        public Builder withDarkerOverlay(boolean darkerOverlay) {
            this.darkerOverlay = darkerOverlay;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            dialog.cancelable(cancelable);
            return this;
        }

        public Builder setCustomView(View customView) {
            return setCustomView(customView, 0, 0, 0, 0);
        }

        /** The padding is in dp. */
        public Builder setCustomView(View customView, int left, int top, int right, int bottom) {
            this.customView = customView;
            this.customViewPadding = new int[] {left, top, right, bottom};
            return this;
        }

        public Builder setPositiveText(CharSequence text) {
            dialog.positiveText(text);
            return this;
        }

        public Builder setNegativeText(CharSequence text) {
            dialog.negativeText(text);
            return this;
        }

        public Builder setNeutralText(CharSequence text) {
            dialog.neutralText(text);
            return this;
        }

        public Builder onPositive(MaterialDialog.SingleButtonCallback callback) {
            dialog.onPositive(callback);
            return this;
        }

        public Builder onNegative(MaterialDialog.SingleButtonCallback callback) {
            dialog.onNegative(callback);
            return this;
        }

        public Builder onNeutral(MaterialDialog.SingleButtonCallback callback) {
            dialog.onNeutral(callback);
            return this;
        }

        public MaterialStyledDialog build() {
            dialog.customView(content(), true);
            return new MaterialStyledDialog(dialog);
        }

        public MaterialStyledDialog show() {
            MaterialStyledDialog styled = build();
            styled.show();
            return styled;
        }

        private View content() {
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);

            FrameLayout header = new FrameLayout(context);
            header.setBackgroundColor(headerColor);
            content.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(120)));
            if (headerDrawable != null) {
                ImageView picture = new ImageView(context);
                picture.setScaleType(headerScaleType);
                picture.setImageDrawable(headerDrawable);
                if (darkerOverlay) {
                    picture.setColorFilter(0x66000000, PorterDuff.Mode.SRC_ATOP);
                }
                header.addView(picture, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            TextView titleView = text(title, 20);
            if (style == Style.HEADER_WITH_TITLE) {
                titleView.setTextColor(Color.WHITE);
                header.addView(titleView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            } else {
                if (icon != null) {
                    ImageView iconView = new ImageView(context);
                    iconView.setImageDrawable(icon);
                    header.addView(iconView, new FrameLayout.LayoutParams(dp(64), dp(64), Gravity.CENTER));
                }
                content.addView(titleView);
            }
            content.addView(text(description, 16));

            if (customView != null) {
                // A view that already has a parent cannot be added to another, so Android's
                // addView would throw; taking it out of its old parent first lets the same custom
                // view survive a second build() or show().
                if (customView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) customView.getParent()).removeView(customView);
                }
                customView.setPadding(dp(customViewPadding[0]), dp(customViewPadding[1]), dp(customViewPadding[2]), dp(customViewPadding[3]));
                content.addView(customView);
            }
            return content;
        }

        private TextView text(CharSequence value, int sizeSp) {
            TextView view = new TextView(context);
            view.setText(value);
            view.setVisibility(value == null || value.length() == 0 ? View.GONE : View.VISIBLE);
            view.setTextSize(sizeSp);
            view.setGravity(Gravity.CENTER);
            view.setPadding(dp(16), dp(8), dp(16), dp(8));
            return view;
        }

        /** An id that names no drawable (a flavour's -1 logo, say) gives no picture. */
        private Drawable drawable(Integer drawableRes) {
            try {
                return ContextCompat.getDrawable(context, drawableRes);
            } catch (Resources.NotFoundException e) {
                return null;
            }
        }

        private int dp(int value) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
        }
    }
}
