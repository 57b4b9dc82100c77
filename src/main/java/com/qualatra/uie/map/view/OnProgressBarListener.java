/*
 * Callback reporting a progress value together with its maximum.
 */
package com.qualatra.uie.map.view;

public interface OnProgressBarListener {
	void onProgressChange(int current, int max);
}
