/*
 * Image button styled by the action-bar overflow attribute, which both constructors also force to
 * be clickable, focusable, visible and enabled.
 */
package com.velvevo.news.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.velvevo.news.R;

public class OverflowButton extends ImageButton {

	public OverflowButton(Context context) {
		super(context, null, R.attr.actionOverflowButtonStyle);

		initParams();
	}

	public OverflowButton(Context context, AttributeSet attrs) {
		super(context, attrs, R.attr.actionOverflowButtonStyle);

		initParams();
	}

	private void initParams() {
		setClickable(true);
		setFocusable(true);
		setVisibility(View.VISIBLE);
		setEnabled(true);
	}
	
	@Override
	public boolean performClick() {
		// Always reports the click as handled, whether or not a click listener is set.
		super.performClick();
		
		return true;
	}
}
