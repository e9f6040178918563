/*
 * Checks how SubtitleInfo picks a subtitle track. getCurrentSrt takes the entry with is_default 1,
 * or else the first. getSrt finds an entry by lang, or else falls back to the first. Both return
 * null when there are no entries.
 */
package com.pelvador.vod.datas;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class SubtitleInfoTest {

    /**
     * Builds a bean with only lang and is_default set.
     */
    private static SubtitleInfo.SrtBean srt(String lang, int isDefault) {
        SubtitleInfo.SrtBean bean = new SubtitleInfo.SrtBean();
        bean.lang = lang;
        bean.is_default = isDefault;
        return bean;
    }

    @Test
    public void currentSrtIsTheDefaultOrTheFirst() {
        SubtitleInfo info = new SubtitleInfo();
        assertNull(info.getCurrentSrt());
        info.srt = new ArrayList<>();
        assertNull(info.getCurrentSrt());
        SubtitleInfo.SrtBean en = srt("en", 0);
        SubtitleInfo.SrtBean zh = srt("zh", 1);
        info.srt = Arrays.asList(en, zh);
        assertSame(zh, info.getCurrentSrt());
        zh.is_default = 0;
        assertSame(en, info.getCurrentSrt());
    }

    @Test
    public void srtLookupFallsBackToTheFirst() {
        SubtitleInfo info = new SubtitleInfo();
        assertNull(info.getSrt("en"));
        SubtitleInfo.SrtBean en = srt("en", 0);
        // The lang is matched as a whole string, so a remark-prefixed label such as A_zh is found
        // exactly as given.
        SubtitleInfo.SrtBean zh = srt("A_zh", 1);
        info.srt = Arrays.asList(en, zh);
        assertSame(zh, info.getSrt("A_zh"));
        assertSame(en, info.getSrt("fr"));
    }
}
