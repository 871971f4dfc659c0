package com.zalmevia.snap.pic.patterns;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalmevia.snap.pic.DrawActivity;
import com.zalmevia.snap.pic.GifDrawActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * One tile per image in assets/Patterns. The selected pattern (DrawActivity.selectedPatternIndex
 * for type "image", GifDrawActivity.selectedPattern for "gif") has a white background.
 */
public class PatternAdapter extends BaseAdapter {
    private final Context context;
    private final List<String> files;
    private final String type;

    public PatternAdapter(Context context, List<String> files, String type) {
        this.context = context;
        this.files = files;
        this.type = type;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout item = (LinearLayout) convertView;
        if (item == null) {
            float dp = context.getResources().getDisplayMetrics().density;
            int pad = (int) (3 * dp), size = (int) (44 * dp);
            item = new LinearLayout(context);
            item.setPadding(pad, pad, pad, pad);
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            item.addView(image, new LinearLayout.LayoutParams(size, size));
        }
        ImageView image = (ImageView) item.getChildAt(0);
        if (!files.get(position).equals(image.getTag())) {
            image.setImageBitmap(decode(position));
            image.setTag(files.get(position));
        }
        int selected = "gif".equals(type) ? GifDrawActivity.selectedPattern : DrawActivity.selectedPatternIndex;
        item.setBackgroundColor(position == selected ? Color.WHITE : Color.TRANSPARENT);
        return item;
    }

    /**
     * The pattern's palette: the distinct opaque colours found on a 5x5 grid over its image, in
     * order, repeated to at least four entries.
     */
    public int[] getPatternColors(int position) {
        List<Integer> colors = new ArrayList<Integer>();
        Bitmap bitmap = decode(position);
        if (bitmap != null) {
            for (int y = 0; y < 5; y++)
                for (int x = 0; x < 5; x++) {
                    int c = bitmap.getPixel((2 * x + 1) * bitmap.getWidth() / 10, (2 * y + 1) * bitmap.getHeight() / 10);
                    if (Color.alpha(c) >= 128 && !colors.contains(c | 0xFF000000))
                        colors.add(c | 0xFF000000);
                }
        }
        if (colors.isEmpty())
            colors.add(Color.BLACK);
        int[] palette = new int[Math.max(4, colors.size())];
        for (int i = 0; i < palette.length; i++)
            palette[i] = colors.get(i % colors.size());
        return palette;
    }

    private Bitmap decode(int position) {
        try {
            InputStream in = context.getAssets().open("Patterns/" + files.get(position));
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
