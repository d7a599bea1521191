/*
 * Names each cached video file from the token in its URL, using IOUtils.getVideoFileName.
 */
package com.syrovik.androidsdk.utils;

import android.net.Uri;

import com.danikula.videocache.file.FileNameGenerator;
import com.syrovik.androidsdk.io.IOUtils;

import java.util.List;

public class ZFileNameGenerator implements FileNameGenerator {

    private static final int VIDEO_TOKEN_POSITION_OFFSET = -2;

    @Override
    public String generate(String url) {
        List<String> segments = Uri.parse(url).getPathSegments();
        // The token is the second-to-last path segment: /a/TOKEN/play gives segments [a, TOKEN,
        // play], so index 3 - 2 = 1. A path with fewer than two segments makes List.get throw.
        String token = segments.get(segments.size() + VIDEO_TOKEN_POSITION_OFFSET);
        return IOUtils.getVideoFileName(token);
    }
}
