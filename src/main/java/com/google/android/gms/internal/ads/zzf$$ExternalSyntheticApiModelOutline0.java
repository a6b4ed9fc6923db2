/*
 * Each static helper builds one Android media object and returns it: a cipher block pattern, a
 * codec performance point, or a builder for a playback metrics or event record. Two methods take
 * no arguments and have empty bodies.
 */
package com.google.android.gms.internal.ads;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackErrorEvent;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.PlaybackStateEvent;
import android.media.metrics.TrackChangeEvent;

public final /* synthetic */ class zzf$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ void m_5() {
    }
    public static /* synthetic */ void m$1() {
    }

    /**
     * Arguments go to the Pattern constructor in order; for example, m(1, 9) describes encrypting
     * one block, then skipping nine, within each ten-block run.
     */
    public static /* synthetic */ MediaCodec.CryptoInfo.Pattern m(int blocksToEncrypt, int blocksToSkip) {
        return new MediaCodec.CryptoInfo.Pattern(blocksToEncrypt, blocksToSkip);
    }
    /**
     * Width, height and frame rate pass unchanged to PerformancePoint.
     */
    public static /* synthetic */ MediaCodecInfo.VideoCapabilities.PerformancePoint m(int width, int height, int frameRate) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate);
    }

    public static /* synthetic */ NetworkEvent.Builder m() {
        return new NetworkEvent.Builder();
    }

    public static /* synthetic */ PlaybackErrorEvent.Builder m_2() {
        return new PlaybackErrorEvent.Builder();
    }

    public static /* synthetic */ PlaybackMetrics.Builder m_3() {
        return new PlaybackMetrics.Builder();
    }

    public static /* synthetic */ PlaybackStateEvent.Builder m_4() {
        return new PlaybackStateEvent.Builder();
    }

    /**
     * The returned builder already carries the given track type.
     */
    public static /* synthetic */ TrackChangeEvent.Builder m(int trackType) {
        return new TrackChangeEvent.Builder(trackType);
    }
}
