/*
 * Stand-in for the AdWhirl ad banner (com.adwhirl.AdWhirlLayout), whose SDK no registry serves.
 * A plain RelativeLayout that the layouts inflate; it fetches and shows no ad.
 */
package com.adwhirl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class AdWhirlLayout extends RelativeLayout {

	public AdWhirlLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
