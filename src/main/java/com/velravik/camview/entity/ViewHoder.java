package com.velravik.camview.entity;

import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Views of one camera row whose state ThreadLinked updates.
 */
public class ViewHoder {
	public TextView tvIs;
	public ImageButton ib;
}
