/*
 * Feeds small SRT texts through SrtDecoder and checks the times and cues that SrtSubtitle
 * receives, covering a BOM, CRLF line endings, multi-line text and stray lines.
 */
package com.pelvador.vod.decoders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelvador.vod.datas.SrtSubtitle;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class SrtDecoderTest {

    @Test
    public void decodesBlocksIntoStartCuesAndEndGaps() {
        String srt = "\uFEFF1\r\n00:00:01,500 --> 00:00:03,000\r\nfirst line\r\nsecond line\r\n\r\n"
                + "2\r\n01:02:03,004 --> 01:02:04,000\r\n第二条\r\n";
        SrtSubtitle subtitle = new SrtDecoder().decode(srt.getBytes(StandardCharsets.UTF_8));
        // Each block adds its start and then its end time. For example, 01:02:03,004 is 3723004
        // ms.
        assertArrayEquals(new long[]{1500, 3000, 3723004, 3724000}, subtitle.times);
        assertEquals("first line\nsecond line", subtitle.getTextForTime(1500).toString());
        // At an end time the null cue clears the text.
        assertNull(subtitle.getTextForTime(3000));
        assertEquals("第二条", subtitle.getTextForTime(3723500).toString());
        assertNull(subtitle.getTextForTime(3724000));
        assertNull(subtitle.cues[3]);
    }

    @Test
    public void skipsTextOutsideTimedBlocks() {
        // Only the single timing line matches. The garbage line, the block numbers and the block
        // without a timing are dropped. Its empty text gives a cue with empty text, and count 2 is
        // one start plus one end.
        String srt = "garbage\n\n1\n00:00:00,000 --> 00:00:01,000\n\n2\nnot a timing\nline\n";
        SrtSubtitle subtitle = new SrtDecoder().decode(srt.getBytes(StandardCharsets.UTF_8));
        assertEquals(2, subtitle.count);
        assertEquals("", subtitle.getTextForTime(500).toString());
    }
}
