/*
 * Single-method callback that hands its listener an item's int position.
 */
package com.velvevo.activity;

public interface OnItemChangedListener {
	public void itemRead(int position);
}
