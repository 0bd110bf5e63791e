/*
 * Feeds a pager with one ViewFragment per voice post, each built from the post at its position.
 */
package com.miveto.voicelove.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.miveto.voicelove.models.VoiceLove;

import java.util.List;

public class VoiceFragPagerAdapter extends FragmentPagerAdapter {
	/**
	 * This holds the caller's list itself, not a copy, so addAll and outside changes alter it.
	 */
	private List<VoiceLove> voiceLoves;

	public VoiceFragPagerAdapter(FragmentManager fm,
			List<VoiceLove> voiceLoves) {
		super(fm);
		this.voiceLoves = voiceLoves;
	}

	@Override
	public Fragment getItem(int position) {
		// FragmentPagerAdapter calls this only when no fragment exists yet for the position.
		VoiceLove voiceLove = voiceLoves.get(position);

		Fragment frag = new ViewFragment();
		frag.setArguments(ViewFragment.createBundle(voiceLove));
		return frag;
	}

	@Override
	public int getCount() {
		return voiceLoves.size();
	}

	/**
	 * Appends to the shared list; the pager sees the new count only after it is notified of the
	 * change.
	 */
	public void addAll(List<VoiceLove> voiceLoves) {
		this.voiceLoves.addAll(voiceLoves);
	}
}
