/*
 * The builder holds the settings: texts, button orientation, listener and the two cancel flags.
 * create(int) builds the view tree in code (a rounded white card with a title, a scrolling message
 * and a button row) into a new SimpleDialog, sizes its window, and then calls reInitDialogView to
 * fill the views from those settings. The setters change only builder fields. To show new settings
 * on a dialog that is already built, call reInitDialogView again. The builder keeps the views of
 * the last create, so every later reInitDialogView acts on the newest dialog only.
 */
package com.solrarix.simpledialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A message dialog: a title, a message and a confirm and a cancel button, side by side or one
 * above the other. The buttons only report to the {@link ISimpleDialogListener}; the listener
 * dismisses the dialog when it wants to. Built with {@link SimpleDialogBuilder}, whose texts can
 * be changed and applied again while the dialog is showing.
 */
public class SimpleDialog extends Dialog {

    /**
     * The dialog starts empty; SimpleDialogBuilder.create gives it its content view and window
     * size.
     */
    public SimpleDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Both callbacks receive the dialog, because neither button closes it. The listener must call
     * dismiss itself when it wants the dialog gone.
     */
    public interface ISimpleDialogListener {
        void onConfirmClick(SimpleDialog dialog);

        void onCancelClick(SimpleDialog dialog);
    }

    public static class SimpleDialogBuilder {
        /**
         * Defaults: back key and outside taps cancel, buttons sit side by side, and every text is
         * null, which hides its view.
         */
        private final Context mContext;
        private String title;
        private CharSequence message;
        private String confirmText;
        private String cancelText;
        private boolean canceledOnTouchOutside = true;
        private boolean cancelable = true;
        private int actionContainerOrientation = LinearLayout.HORIZONTAL;
        private ISimpleDialogListener listener;

        /**
         * These are set by create and stay null before it. reInitDialogView returns early until
         * they exist.
         */
        private SimpleDialog dialog;
        private TextView titleView;
        private TextView contentView;
        private LinearLayout actionContainer;
        private TextView confirmView;
        private TextView cancelView;

        public SimpleDialogBuilder(Context context) {
            this.mContext = context;
        }

        public SimpleDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public SimpleDialogBuilder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public SimpleDialogBuilder setConfirmText(String confirmText) {
            this.confirmText = confirmText;
            return this;
        }

        public SimpleDialogBuilder setCancelText(String cancelText) {
            this.cancelText = cancelText;
            return this;
        }

        public SimpleDialogBuilder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public SimpleDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * @param orientation LinearLayout.HORIZONTAL (cancel left, confirm right) or
         *                    LinearLayout.VERTICAL (confirm above cancel)
         */
        public SimpleDialogBuilder setActionContainerOrientation(int orientation) {
            this.actionContainerOrientation = orientation;
            return this;
        }

        public SimpleDialogBuilder setSimpleDialogListener(ISimpleDialogListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds the dialog (not shown yet) with the given theme and the builder's settings.
         */
        public Dialog create(int themeResId) {
            // Converts dp to pixels. With density 2.0, the 12dp corner radius becomes 24px, the
            // side and top padding 40px and the bottom padding 16px.
            float density = mContext.getResources().getDisplayMetrics().density;
            dialog = new SimpleDialog(mContext, themeResId);
            // This must come before setContentView below; Android throws if a window feature is
            // requested after content is added.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            LinearLayout root = new LinearLayout(mContext);
            root.setOrientation(LinearLayout.VERTICAL);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(Color.WHITE);
            bg.setCornerRadius(12 * density);
            root.setBackground(bg);
            int padding = (int) (20 * density);
            root.setPadding(padding, padding, padding, (int) (8 * density));

            titleView = new TextView(mContext);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            titleView.setTextColor(Color.BLACK);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setGravity(Gravity.CENTER);
            root.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            // A long message scrolls; the buttons stay on screen.
            ScrollView scrollView = new ScrollView(mContext);
            contentView = new TextView(mContext);
            contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            contentView.setTextColor(Color.DKGRAY);
            contentView.setLineSpacing(4 * density, 1f);
            scrollView.addView(contentView);
            LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            scrollLp.topMargin = (int) (12 * density);
            root.addView(scrollView, scrollLp);

            // The button container starts empty. reInitDialogView adds the two buttons in the
            // order and widths that match the orientation.
            actionContainer = new LinearLayout(mContext);
            confirmView = createButton(density, true);
            cancelView = createButton(density, false);
            // The listener field is read at tap time, so a listener set after create works without
            // rebuilding. While it is null, taps do nothing and the dialog stays open.
            confirmView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onConfirmClick(dialog);
                }
            });
            cancelView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onCancelClick(dialog);
                }
            });
            LinearLayout.LayoutParams actionLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            actionLp.topMargin = (int) (12 * density);
            root.addView(actionContainer, actionLp);

            dialog.setContentView(root);
            Window window = dialog.getWindow();
            if (window != null) {
                // A transparent window background lets the rounded corners of the card's
                // GradientDrawable show, instead of the theme's rectangular background.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // Width is 80% of the screen width, e.g. 1080px gives 864px; the height follows
                // the content.
                int width = (int) (mContext.getResources().getDisplayMetrics().widthPixels * 0.8f);
                window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // create sets none of the texts itself; this call fills them in and applies the cancel
            // flags.
            reInitDialogView();
            return dialog;
        }

        /**
         * The dialog built by the last {@link #create(int)}, or null.
         */
        public SimpleDialog getDialog() {
            // Null until create runs; after a second create, it returns the newer dialog.
            return dialog;
        }

        /**
         * The message view of the built dialog, or null before {@link #create(int)}.
         */
        public TextView getContentTextView() {
            // Changes made through this view, such as its text, are overwritten by the next
            // reInitDialogView, which sets the message again.
            return contentView;
        }

        /**
         * Applies the builder's current title, message, button texts, button layout, listener and
         * cancel settings to the built dialog, also while it is showing.
         */
        public void reInitDialogView() {
            // Before create there are no views to fill, so the call does nothing.
            if (dialog == null) {
                return;
            }
            titleView.setText(title);
            // TextUtils.isEmpty treats null and "" alike, so a missing title removes the title row
            // entirely.
            titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            // Visibility is toggled on the enclosing ScrollView, so an empty message also drops
            // the scroll area and its 12dp top margin.
            contentView.setText(message);
            ((View) contentView.getParent()).setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
            confirmView.setText(confirmText);
            confirmView.setVisibility(TextUtils.isEmpty(confirmText) ? View.GONE : View.VISIBLE);
            cancelView.setText(cancelText);
            cancelView.setVisibility(TextUtils.isEmpty(cancelText) ? View.GONE : View.VISIBLE);

            // The buttons may still be children from an earlier call. Adding a view that already
            // has a parent throws IllegalStateException, so they are removed first.
            actionContainer.removeAllViews();
            actionContainer.setOrientation(actionContainerOrientation);
            // Vertical gives full-width rows, confirm first. Horizontal gives each button width 0
            // and weight 1, so they share the row equally with cancel on the left. A GONE button
            // takes no weight, so the remaining one fills the row.
            if (actionContainerOrientation == LinearLayout.VERTICAL) {
                actionContainer.addView(confirmView, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                actionContainer.addView(cancelView, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                actionContainer.addView(cancelView, new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                actionContainer.addView(confirmView, new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            }
            // In this order: allowing outside taps also makes a dialog cancelable.
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            // Runs last, so a false cancelable still holds after the outside-tap setting above has
            // switched cancelable on.
            dialog.setCancelable(cancelable);
        }

        /**
         * Buttons are plain TextViews at least 44dp tall; confirm and cancel differ only in text
         * colour.
         */
        private TextView createButton(float density, boolean confirm) {
            TextView button = new TextView(mContext);
            button.setGravity(Gravity.CENTER);
            button.setMinHeight((int) (44 * density));
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            button.setTextColor(confirm ? Color.parseColor("#1E88E5") : Color.GRAY);
            return button;
        }
    }
}
