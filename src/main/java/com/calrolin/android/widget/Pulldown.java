/*
 * A vertical LinearLayout that owns at most one extra child, the main view. Clicks on the layout
 * toggle that child between VISIBLE and GONE, and close() forces it to GONE.
 */
package com.calrolin.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A chooser: tapping it shows or hides the view given to setMainView below its own content.
 */
public class Pulldown extends LinearLayout {
	private View mainView;

	public Pulldown(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mainView != null) {
					mainView.setVisibility(mainView.getVisibility() == VISIBLE ? GONE : VISIBLE);
				}
			}
		});
	}

	public void setMainView(View view) {
		// Replacing the main view removes the earlier one from the layout, and the new view always
		// starts hidden until the next click.
		if (mainView != null) {
			removeView(mainView);
		}
		mainView = view;
		view.setVisibility(GONE);
		addView(view);
	}

	public void close() {
		if (mainView != null) {
			mainView.setVisibility(GONE);
		}
	}
}
