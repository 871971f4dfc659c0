package com.zalmevia.snap.pic.patterns;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Grid cells showing the images assets/folder/fileName; getItem gives the file name.
 */
public class FolderImageAdapter extends BaseAdapter {
    private final Context context;
    private final List<String> fileNames;
    private final String folder;

    public FolderImageAdapter(Context context, List<String> fileNames, String folder) {
        this.context = context;
        this.fileNames = fileNames;
        this.folder = folder;
    }

    @Override
    public int getCount() {
        return fileNames.size();
    }

    @Override
    public Object getItem(int position) {
        return fileNames.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView image = (ImageView) convertView;
        if (image == null) {
            float dp = context.getResources().getDisplayMetrics().density;
            image = new ImageView(context);
            image.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (64 * dp)));
            image.setPadding((int) (6 * dp), (int) (6 * dp), (int) (6 * dp), (int) (6 * dp));
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        try {
            InputStream in = context.getAssets().open(folder + "/" + fileNames.get(position));
            try {
                image.setImageBitmap(BitmapFactory.decodeStream(in));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }
}
