/*
 * Stores parallel cue and time arrays and returns cue text either by index or by playback time.
 */
package com.pelvador.vod.datas;

import com.pelvador.android.exoplayer2.text.Cue;

public class SrtSubtitle {
	public Cue[] cues;
	public long[] times;
	public int count = 0;

	public SrtSubtitle(Cue[] cues, long[] times) {
		this.cues = cues;
		this.times = times;
		this.count = times.length;
	}

	public CharSequence getTextForIndex(int index) {
		return cues[index].text;
	}

	/**
	 * Each time entry starts cue i, which runs until times[i+1], so with times {0,1000,2000} a
	 * time of 1500 gives cue 1, while a time of 2000 or later, or below 0, gives null.
	 */
	public CharSequence getTextForTime(long time) {
		for (int i = 0; i < count - 1; i++) {
			if (time >= times[i] && time < times[i + 1]) {
				return cues[i] == null ? null : cues[i].text;
			}
		}
		return null;
	}

	public long getIndexTime(int index) {
		return times[index];
	}
}
