package com.zalmevia.snap.pic.patterns;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zalmevia.snap.pic.CustomUI.SlidingIconsTabLayout;
import com.zalmevia.snap.pic.GifTextActivity;
import com.zalmevia.snap.pic.MultipleTextActivity;
import com.zalmevia.snap.pic.R;

/**
 * One page per sticker folder in assets, each a grid of that folder (the calling screen's
 * SmileyFragment), with a tab icon per page.
 */
public class EmojiPagerAdapter extends FragmentPagerAdapter implements SlidingIconsTabLayout.IconTabProvider {
    private static final String[] FOLDERS = {"Emoji", "Stickers", "Hearts"};
    private static final int[] ICONS = {R.drawable.ic_tab_emoji, R.drawable.ic_tab_stickers, R.drawable.ic_tab_hearts};
    private final Context context;

    public EmojiPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        if (context instanceof MultipleTextActivity)
            return MultipleTextActivity.SmileyFragment.newInstance(FOLDERS[position]);
        return GifTextActivity.SmileyFragment.newInstance(FOLDERS[position]);
    }

    @Override
    public int getCount() {
        return FOLDERS.length;
    }

    @Override
    public int getPageIconResId(int position) {
        return ICONS[position];
    }
}
