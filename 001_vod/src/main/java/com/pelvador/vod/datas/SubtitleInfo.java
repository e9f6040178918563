/*
 * Holds the subtitle tracks offered for a video and picks one of them, either the track flagged as
 * default or the track matching a language, falling back to the first track.
 */
package com.pelvador.vod.datas;

import java.util.List;

public class SubtitleInfo {

    public List<SrtBean> srt;
    public String currentLang;

    public static class SrtBean {
        /**
         * lang : cn
         * is_default : 1
         * remark : ceshi
         */

        public String lang;
        public String url;
        public Integer is_default;
        public String remark;
    }

    /**
     * 获取默认字幕
     *
     * @return
     */
    public SrtBean getCurrentSrt() {
        if (srt != null && srt.size() > 0) {
            for (SrtBean srtBean : srt) {
                //选择默认字幕
                if (srtBean.is_default == 1) {
                    return srtBean;
                }
            }
            //没有默认字幕，切换第一个字幕
            return srt.get(0);
        }
        return null;
    }

    /**
     * 选择对应得srt字幕
     *
     * @param lang
     * @return
     */
    public SrtBean getSrt(String lang) {
        if (srt != null && srt.size() > 0) {
            for (SrtBean srtBean : srt) {
                // Unlike getCurrentSrt, a language that matches no track falls back to the first
                // track, not to the default one.
                if (srtBean.lang.equals(lang)) {
                    return srtBean;
                }
            }
            //未匹配到，选择第一个
            return srt.get(0);
        }
        return null;
    }

}
