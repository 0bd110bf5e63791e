/*
 * Base list adapter that works directly on the list the caller passed in. add, addAll and clear
 * change that list without calling notifyDataSetChanged, so callers must call it themselves after
 * a change.
 */
package com.miveto.voicelove.util;

import java.util.Collection;
import java.util.List;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

/**
 * 持有调用方传入的列表（同一引用），getView 由子类实现
 */
public abstract class ArrayAdapter<T> extends BaseAdapter {

	protected Context mCtx;
	protected LayoutInflater mInflater;
	protected List<T> mObjects;

	public ArrayAdapter(Context ctx, List<T> objects) {
		mCtx = ctx;
		mInflater = LayoutInflater.from(ctx);
		mObjects = objects;
	}

	@Override
	public int getCount() {
		return mObjects.size();
	}

	@Override
	public T getItem(int position) {
		return mObjects.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item id is the position, so an item's id changes when items before it are added or
		// removed.
		return position;
	}

	public void add(T object) {
		mObjects.add(object);
	}

	public void addAll(Collection<? extends T> collection) {
		mObjects.addAll(collection);
	}

	public void clear() {
		mObjects.clear();
	}
}
