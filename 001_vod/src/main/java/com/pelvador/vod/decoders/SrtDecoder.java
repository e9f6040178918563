/*
 * Parses SRT subtitle bytes into an SrtSubtitle of parallel time and cue arrays. Each line that
 * matches the timing pattern opens a block, and the non-blank lines after it become that block's
 * text. Block numbers, stray text and blank lines are skipped.
 */
package com.pelvador.vod.decoders;

import com.pelvador.android.exoplayer2.text.Cue;
import com.pelvador.vod.datas.SrtSubtitle;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SRT字幕解析
 *
 */
public class SrtDecoder {
    /**
     * Hours may have any number of digits, minutes and seconds exactly two, and milliseconds three
     * after a comma. Groups 1 to 4 hold the start time and groups 5 to 8 the end time, in the
     * order parseTime reads them.
     */
    private static final Pattern TIMING = Pattern.compile(
            "(\\d+):(\\d{2}):(\\d{2}),(\\d{3})\\s*-->\\s*(\\d+):(\\d{2}):(\\d{2}),(\\d{3})");

    /**
     * Each block gives a cue at its start time and a null cue at its end time, so times and cues
     * line up the way SrtSubtitle reads them. Times are in milliseconds.
     */
    public SrtSubtitle decode(byte[] bytes) {
        ArrayList<Cue> cues = new ArrayList<>();
        ArrayList<Long> times = new ArrayList<>();
        // The bytes are read as UTF-8 and any BOM is removed before matching. Splitting on CRLF,
        // LF or a lone CR means files with any line ending give the same lines.
        String[] lines = new String(bytes, StandardCharsets.UTF_8).replace("\uFEFF", "").split("\r\n|\n|\r");
        for (int i = 0; i < lines.length; i++) {
            // The block number and blank lines do not match, and are passed over.
            Matcher matcher = TIMING.matcher(lines[i].trim());
            if (!matcher.matches()) {
                continue;
            }
            StringBuilder text = new StringBuilder();
            // Text runs until a blank or whitespace-only line or the end of input. A timing line
            // followed directly by a blank line gives a cue with empty text.
            while (i + 1 < lines.length && !lines[i + 1].trim().isEmpty()) {
                i++;
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(lines[i].trim());
            }
            // Start and end go in as a pair, so times always has an even length and entry i of
            // times belongs to entry i of cues.
            times.add(parseTime(matcher, 1));
            cues.add(new Cue(text.toString()));
            times.add(parseTime(matcher, 5));
            cues.add(null);
        }
        long[] timesArray = new long[times.size()];
        for (int i = 0; i < timesArray.length; i++) {
            timesArray[i] = times.get(i);
        }
        return new SrtSubtitle(cues.toArray(new Cue[0]), timesArray);
    }

    /**
     * Example: 01:02:03,004 gives ((1*60+2)*60+3)*1000+4 = 3723004 ms.
     */
    private static long parseTime(Matcher matcher, int group) {
        return ((Long.parseLong(matcher.group(group)) * 60 + Long.parseLong(matcher.group(group + 1))) * 60
                + Long.parseLong(matcher.group(group + 2))) * 1000 + Long.parseLong(matcher.group(group + 3));
    }
}
