/*
 * A double click on a text strip reopens the editor on it: the strip is hidden and selected, its
 * id moves to the head of textIds, its text and colors go into tagEditText and the keyboard opens.
 * Single clicks do nothing.
 */
package com.zalmevia.snap.pic;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

class TextStripEditListener extends GifTextActivity.DoubleClickListener {

	final GifTextActivity activity;
	
	TextStripEditListener(GifTextActivity activity) {
		// DoubleClickListener is an inner class, so the enclosing GifTextActivity is supplied with
		// this qualified super call.
		activity.super();
		this.activity = activity;
	}
		
	@Override
	public void onSingleClick(View v) {
		
	}

	@Override
	public void onDoubleClick(View v) {

		activity.tagEditText.setVisibility(View.VISIBLE);
		activity.selectedTextId = v.getId();
		
		if(activity.selectedTextId!=0 && activity.textViews.containsKey(activity.selectedTextId)) {
			
			activity.textViews.get(activity.selectedTextId).setVisibility(View.GONE);
			activity.tagEditText.setText(activity.textViews.get(activity.selectedTextId).getText());
		}
		
		activity.textIds.remove(Integer.toString(activity.selectedTextId));
		activity.textIds.addFirst(Integer.toString(activity.selectedTextId));
		
		TextView tempTxt = (TextView) activity.childLayout.findViewById(activity.selectedTextId);
		
		int bgColor = ((ColorDrawable) tempTxt.getBackground()).getColor();
		int textColor = tempTxt.getCurrentTextColor();
		
		activity.tagEditText.setBackgroundColor(bgColor);
        activity.tagEditText.setTextColor(textColor);
        
        activity.tagEditText.requestFocus();
        activity.showKeyboard(activity.tagEditText);
	}
	
}
