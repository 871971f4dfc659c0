package com.zalmevia.snap.pic.CustomUI;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalmevia.snap.pic.R;

/**
 * Small popup with a message, shown centred above a view (below it when there is no room above).
 * A tap on it, or anywhere outside it, closes it.
 */
public class ToolTip {
    private final PopupWindow popup;
    private final TextView text;

    public ToolTip(Context context) {
        float dp = context.getResources().getDisplayMetrics().density;
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xDD000000);
        bg.setCornerRadius(6 * dp);
        text = new TextView(context);
        text.setBackground(bg);
        text.setTextColor(Color.WHITE);
        text.setPadding((int) (12 * dp), (int) (8 * dp), (int) (12 * dp), (int) (8 * dp));
        text.setText(R.string.txt_tooltip_capture);
        popup = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(true);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
    }

    public void setMessage(String message) {
        text.setText(message);
    }

    public void showAt(View anchor) {
        int[] loc = new int[2];
        anchor.getLocationOnScreen(loc);
        text.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int x = loc[0] + (anchor.getWidth() - text.getMeasuredWidth()) / 2;
        int y = loc[1] - text.getMeasuredHeight();
        if (y < 0)
            y = loc[1] + anchor.getHeight();
        popup.showAtLocation(anchor, Gravity.LEFT | Gravity.TOP, Math.max(0, x), y);
    }
}
