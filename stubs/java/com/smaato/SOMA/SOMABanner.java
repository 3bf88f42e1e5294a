/*
 * Stand-in for Smaato's SOMA ad banner (an ad service that is not rebuilt here): a placeholder
 * view that shows the text "Ad"; the setters are accepted and no ads are fetched.
 */
package com.smaato.SOMA;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class SOMABanner extends TextView {
	public SOMABanner(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Ad");
	}

	public void setPubID(String pubId) {
	}

	public void setAdID(String adId) {
	}

	public void setDefaultLocation(boolean defaultLocation) {
	}

	public void setAnimationOn(boolean animationOn) {
	}

	public void setAnimationType(int animationType) {
	}

	public void setKeywordSearch(String keywords) {
	}

	public void setQuerySearch(String query) {
	}

	public void setAge(int age) {
	}

	public void setGender(String gender) {
	}

	public void nextAd(int seconds) {
	}

	public void setAutoRefresh(boolean autoRefresh) {
	}
}
