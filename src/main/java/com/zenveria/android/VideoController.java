package com.zenveria.android;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The platform's video controls, anchored in a holder of the video screen instead of the video
 * view's parent, so they are drawn over that holder.
 */
public class VideoController extends android.widget.MediaController {

	private final FrameLayout holder;

	public VideoController(Context context, FrameLayout holder) {
		super(context);
		this.holder = holder;
	}

	/**
	 * The video view anchors its controller to its parent; the holder is used instead when there
	 * is one.
	 */
	@Override
	public void setAnchorView(View view) {
		super.setAnchorView(holder != null ? holder : view);
	}
}
