package com.calsavel.vaultexplorer.audioedit;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.Log;

import com.calsavel.vaultexplorer.VeLog;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

/**
 * Measures the whole-track overview for [AudioWaveformExtractor]: a small peak level
 * for each of evenly spaced, short windows, decoded over several parallel decoders.
 *
 * <p>Each worker owns its own extractor/codec pair. Work is handed out in *groups* of
 * [GROUP_WINDOWS] adjacent windows. For every window the worker seeks to
 * [PREROLL_US] before the window start and decodes up to the window end; blocks that
 * start before the window are not measured.
 *
 * <p>The pass is bounded by a time budget ([timeBudgetMs] measured on the real clock)
 * and gives up on the overview, rather than hanging, when a worker fails or the budget
 * runs out.
 */
public final class WaveformOverview {

    public static final WaveformOverview INSTANCE = new WaveformOverview();

    private WaveformOverview() {
    }

    /**
     * The worker-thread contract: daemonic, named, and at a lower than normal priority.
     */
    private static Thread newWorkerThread(final Runnable r) {
        Thread t = new Thread(r, "AudioWaveform-worker");
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    }

    private static final String TAG = "WaveformOverview";
    /** How much history before a window to decode (and let the peaks consumer skip). */
    private static final long PREROLL_US = 200_000;
    /** Tolerance when deciding whether a block counts as inside a window. */
    private static final long FRAME_SLACK_US = 30_000;
    /** dequeueOutputBuffer timeout while waiting for the decoder. */
    private static final long DEQUEUE_TIMEOUT_US = 10_000;
    /** How long one window may make no decoder progress before it is abandoned. */
    private static final long WINDOW_STALL_MS = 5_000;
    /** Number of adjacent windows handed to a worker at once. */
    private static final int GROUP_WINDOWS = 25;
    /**
     * How often the coordinator wakes to check its deadline and cancel flag while the
     * workers run. Bounds only how promptly the edit learns the overview is over — it
     * never gates a decode.
     */
    private static final long COORDINATOR_TICK_MS = 50;

    /** How far past the window start a seek may land before the window is rejected. */
    private static final long MAX_SEEK_OVERSHOOT_US = 1_000_000;

    /**
     * The result of one overview pass.
     * @property levels one level byte per overview window (row count =
     * [AudioEditMath.overviewWindowCount])
     * @property spacingUs the spacing the window starts were computed from
     */
    public static final class Result {
        private final byte[] levels;
        private final long spacingUs;

        public Result(byte[] levels, long spacingUs) {
            this.levels = levels;
            this.spacingUs = spacingUs;
        }

        public final byte[] getLevels() {
            return levels;
        }

        public final long getSpacingUs() {
            return spacingUs;
        }
    }

    /**
     * Per-worker decode format, created and mutated by one worker thread only.
     */
    public static final class WorkerState {
        private int sampleRate;
        private int channels;
        private int encoding;

        public WorkerState(int sampleRate, int channels, int encoding) {
            this.sampleRate = sampleRate;
            this.channels = channels;
            this.encoding = encoding;
        }

        public final int getSampleRate() {
            return sampleRate;
        }

        public final int getChannels() {
            return channels;
        }

        public final int getEncoding() {
            return encoding;
        }

        public final void setSampleRate(int v) {
            this.sampleRate = v;
        }

        public final void setChannels(int v) {
            this.channels = v;
        }

        public final void setEncoding(int v) {
            this.encoding = v;
        }
    }

    /**
     * Produce the overview using the supplied factories. Returns `null` when the
     * overview could not be produced within the deadline or a worker failed.
     * @param sourceFactory creates a fresh, unselected source per worker
     * @param trackIndex the audio track to select on each source
     * @param format the track's `MediaFormat`
     * @param mime the track's MIME type
     * @param sampleRate the source sample rate
     * @param channels the source channel count
     * @param durationUs the source duration
     * @param resolution passed to the stride computation of the peaks reader
     * @param threads overview worker (decoder) count
     * @param timeBudgetMs total wall-clock budget for the pass
     * @param isCancelled polled cooperatively; a `true` result throws
     * @param stats the pipeline stats collector
     */
    public final Result measure(
            final Function0<? extends AudioSource> sourceFactory,
            final int trackIndex,
            final MediaFormat format,
            final String mime,
            final int sampleRate,
            final int channels,
            final long durationUs,
            final double resolution,
            final int threads,
            final long timeBudgetMs,
            final Function0<Boolean> isCancelled,
            final WaveformStats stats
    ) throws AudioWaveformExtractor.CancelledException, InterruptedException {
        final int windows = AudioEditMath.INSTANCE.overviewWindowCount(durationUs);
        final long spacing =
                AudioEditMath.INSTANCE.overviewSpacingUs(durationUs, windows);
        final byte[] levels = new byte[windows];

        // Ceiling division, e.g. 101 windows make 5 groups with the last holding 1.
        final int groups = (windows + GROUP_WINDOWS - 1) / GROUP_WINDOWS;
        final AtomicInteger nextGroup = new AtomicInteger(0);
        final AtomicInteger doneWindows = new AtomicInteger(0);
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        final AtomicReference<String> failureReason = new AtomicReference<String>(null);
        // Decoders other than AAC are flushed between windows and get an end-of-stream
        // flag at the end of each window.
        final boolean freshCodecPerSeek = !mime.equals("audio/mp4a-latm");

        // A zero or negative thread count still gets one worker.
        final ExecutorService pool = Executors.newFixedThreadPool(
                Math.max(1, threads),
                WaveformOverview::newWorkerThread
        );
        // One task per pool thread; each task is a long-lived worker that keeps pulling groups
        // until none remain.
        for (int w = 0; w < Math.max(1, threads); w++) {
            pool.execute(() -> {
                AudioSource src = null;
                MediaCodec codec = null;
                try {
                    src = sourceFactory.invoke();
                    src.selectTrack(trackIndex);
                    codec = MediaCodec.createDecoderByType(mime);
                    codec.configure(format, null, null, 0);
                    codec.start();
                    // Starts as 16-bit PCM until the decoder's output format change says
                    // otherwise.
                    final WorkerState state = new WorkerState(
                            sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT
                    );
                    boolean measuredOne = false;
                    while (!cancelled.get()) {
                        // getAndIncrement gives each group to exactly one worker; values past the
                        // last group end that worker.
                        final int group = nextGroup.getAndIncrement();
                        if (group >= groups) break;
                        final int from = group * GROUP_WINDOWS;
                        final int to = Math.min(windows, from + GROUP_WINDOWS);
                        for (int window = from; window < to; window++) {
                            if (cancelled.get()) break;
                            final long start = AudioEditMath.INSTANCE.overviewWindowStartUs(window, spacing);
                            // Each window covers 300 ms from its start.
                            final int level = measureWindow(
                                    src, codec, state,
                                    freshCodecPerSeek, !measuredOne, start,
                                    start + 300_000L,
                                    resolution, cancelled, stats
                            );
                            // A negative level means the pass was cancelled; the worker exits
                            // without recording a failure, and the finally block still releases
                            // its codec and source.
                            if (level < 0) {
                                return;
                            }
                            levels[window] = (byte) level;
                            // Counted only after the level is stored, so a full count means every
                            // slot of levels has been written.
                            doneWindows.incrementAndGet();
                            measuredOne = true;
                        }
                    }
                } catch (final Throwable t) {
                    final String reason = t.getClass().getSimpleName() + ": " + t.getMessage();
                    boolean recorded = false;
                    // The first recorded failure wins. The loop ends because the reason is never
                    // reset to null.
                    while (true) {
                        if (failureReason.compareAndSet(null, reason)) {
                            recorded = true;
                            break;
                        }
                        if (failureReason.get() != null) {
                            break;
                        }
                    }
                    if (recorded && VeLog.INSTANCE.getEnabled()) {
                        Log.i(TAG, "overview worker gave up: " + failureReason.get());
                    }
                    // Other workers see this at their next group or window check, and
                    // measureWindow returns -1.
                    cancelled.set(true);
                } finally {
                    if (codec != null) {
                        try {
                            codec.stop();
                        } catch (final Throwable ignored) {
                        }
                        try {
                            codec.release();
                        } catch (final Throwable ignored) {
                        }
                    }
                    if (src != null) {
                        try {
                            src.release();
                        } catch (final Throwable ignored) {
                        }
                    }
                }
            });
        }
        // Lets the submitted workers finish but accepts nothing new, which awaitTermination needs
        // in order to return.
        pool.shutdown();
        // The time budget is measured on the real clock.
        final long startedAt = SystemClock.elapsedRealtime();
        try {
            // The coordinator watches for cancellation and for the deadline while the
            // workers decode.
            while (true) {
                // Throwing still runs the finally block, which stops and waits for the workers.
                if (isCancelled.invoke()) {
                    cancelled.set(true);
                    throw new AudioWaveformExtractor.CancelledException();
                }
                if (failureReason.get() != null) {
                    break;
                }
                if (doneWindows.get() >= windows) {
                    break;
                }
                if (SystemClock.elapsedRealtime() - startedAt > timeBudgetMs) {
                    final String budgetReason = "over the time budget (" + timeBudgetMs + "ms)";
                    //noinspection StatementWithEmptyBody
                    while (!failureReason.compareAndSet(null, budgetReason)
                            && failureReason.get() == null) {
                    }
                    if (VeLog.INSTANCE.getEnabled()) {
                        Log.i(TAG, "overview skipped: " + failureReason.get()
                                + ", " + doneWindows.get() + "/" + windows + " windows");
                    }
                    break;
                }
                Thread.sleep(COORDINATOR_TICK_MS);
            }
        } finally {
            // On failure, cancellation or an interrupt (windows left undone) the workers are told
            // to stop; on success they have already exited. Workers still running after 15 s are
            // interrupted.
            if (failureReason.get() != null || isCancelled.invoke() || doneWindows.get() < windows) {
                cancelled.set(true);
            }
            if (!pool.awaitTermination(15, TimeUnit.SECONDS)) {
                cancelled.set(true);
                pool.shutdownNow();
            }
        }

        // Set even when the overview is discarded, so stats show the attempted size.
        stats.setOverviewWindows(windows);

        // A partial overview is never returned.
        if (failureReason.get() != null || doneWindows.get() < windows) return null;
        return new Result(levels, spacing);
    }

    /**
     * Decode one overview window and return its peak level, or -1 when the pass was
     * cancelled.
     * @return the peak, or -1
     */
    private int measureWindow(
            final AudioSource source,
            final MediaCodec codec,
            final WorkerState s,
            final boolean freshCodec,
            final boolean firstWindow,
            final long start,
            final long end,
            final double resolution,
            final AtomicBoolean cancelled,
            final WaveformStats stats
    ) {
        // On the flush path this clears the previous window's decoder state; it is skipped for a
        // worker's first window because the codec was just started and holds nothing.
        if (freshCodec && !firstWindow) codec.flush();
        final long tSeek = System.nanoTime();
        try {
            // Seeks to the sync sample before start minus the preroll, clamped at 0, so the
            // decoder has history when the window starts. Example: start 1_000_000 seeks at or
            // before 800_000; start 150_000 seeks to 0.
            source.seekTo(Math.max(0, start - PREROLL_US), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        } finally {
            stats.getExtractorNs().addAndGet(System.nanoTime() - tSeek);
        }
        // No sample after the seek (past the end of the track) leaves the window silent.
        if (source.getSampleTrackIndex() < 0) return 0;
        final long landed = source.getSampleTime();
        // A seek landing over one second past the start would measure the wrong audio, so it is
        // reported as a failure by throwing IllegalStateException.
        if (landed > start + MAX_SEEK_OVERSHOOT_US) {
            throw new IllegalStateException("seek to " + start + " us landed at " + landed + " us");
        }

        final PeakAccumulator worst = new PeakAccumulator(1, 0.0, null, 0, 0, 28, null);
        final PcmPeakReader peaks = new PcmPeakReader(worst);
        peaks.setChannels(s.getChannels());
        peaks.setEncoding(s.getEncoding());
        peaks.setStride(AudioEditMath.INSTANCE.strideFor(s.getSampleRate(), resolution));

        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // -1 marks "nothing queued" and "nothing decoded"; isFinished treats a negative lastInUs
        // as an empty window.
        final Ref.LongRef lastInUs = new Ref.LongRef();
        lastInUs.element = -1;
        final Ref.LongRef lastOutUs = new Ref.LongRef();
        lastOutUs.element = -1;
        final Ref.BooleanRef outputEos = new Ref.BooleanRef();
        final Ref.BooleanRef inputEos = new Ref.BooleanRef();
        long lastProgress = SystemClock.elapsedRealtime();

        while (!cancelled.get()) {
            boolean progressed = false;

            // Feed input while still inside the window; once past it, queue an
            // end-of-stream flag on the flush path, otherwise just stop feeding.
            while (!inputEos.element) {
                final long sampleUs = source.getSampleTime();
                final boolean pastEnd = source.getSampleTrackIndex() < 0 || sampleUs > end;
                if (pastEnd && freshCodec) {
                    final int idx = codec.dequeueInputBuffer(0);
                    // No free input buffer yet; the loop retries after draining output.
                    if (idx < 0) break;
                    // The end-of-stream flag makes the decoder return an end-of-stream output,
                    // which is what isFinished waits for on this path.
                    codec.queueInputBuffer(idx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    inputEos.element = true;
                    progressed = true;
                    break;
                }
                // On the AAC path no end-of-stream is queued, so the codec keeps running into the
                // next window; feeding simply stops and completion is judged by output catching up
                // with lastInUs.
                if (pastEnd) {
                    inputEos.element = true;
                    progressed = true;
                    break;
                }
                final int idx = codec.dequeueInputBuffer(0);
                if (idx < 0) break;
                final ByteBuffer inBuf = codec.getInputBuffer(idx);
                int size = -1;
                if (inBuf != null) {
                    final long tRead = System.nanoTime();
                    try {
                        size = source.readSampleData(inBuf, 0);
                    } finally {
                        stats.getExtractorNs().addAndGet(System.nanoTime() - tRead);
                    }
                }
                // A negative size while the track index is still valid means the extractor ran dry
                // mid-window.
                if (size >= 0) {
                    codec.queueInputBuffer(idx, 0, size, sampleUs, 0);
                    lastInUs.element = sampleUs;
                    final long tAdvance = System.nanoTime();
                    try {
                        source.advance();
                    } finally {
                        stats.getExtractorNs().addAndGet(System.nanoTime() - tAdvance);
                    }
                    progressed = true;
                } else {
                    throw new IllegalStateException("unexpected end of data in an overview window");
                }
            }

            // Drain output: measure the window's blocks, ignore the preroll blocks.
            while (!isFinished(freshCodec, outputEos, inputEos, lastInUs, lastOutUs)
                    && drainOne(
                            codec, info, lastOutUs, start, stats, outputEos, s, peaks,
                            resolution, 0
                    )) {
                progressed = true;
            }
            if (isFinished(freshCodec, outputEos, inputEos, lastInUs, lastOutUs)) {
                // Masking keeps the level in 0..255, so a finished window can never be confused
                // with the -1 cancellation result.
                final int i = worst.getPeaks()[0];
                return i & 0xFF;
            }
            // Any progress resets the stall timer and skips the blocking wait.
            if (progressed) {
                lastProgress = SystemClock.elapsedRealtime();
                continue;
            }

            // Nothing moved: wait briefly for the decoder.
            final long tWait = System.nanoTime();
            // The only blocking call in the loop, bounded by DEQUEUE_TIMEOUT_US.
            final boolean drained = drainOne(
                    codec, info, lastOutUs, start, stats, outputEos, s, peaks,
                    resolution, DEQUEUE_TIMEOUT_US
            );
            stats.getWaitNs().addAndGet(System.nanoTime() - tWait);
            if (drained) {
                lastProgress = SystemClock.elapsedRealtime();
                continue;
            }
            // Five seconds with no input, output or format change abandons the window as a
            // failure.
            if (SystemClock.elapsedRealtime() - lastProgress > WINDOW_STALL_MS) {
                throw new IllegalStateException("decoder stalled in an overview window");
            }
        }
        // Reached only when the cancel flag stops the loop.
        return -1;
    }

    /**
     * Consume at most one decoder output unit. A decoded block is measured only when
     * it starts at or after the window start, less [FRAME_SLACK_US].
     * @return whether anything was dequeued
     */
    private static final boolean drainOne(
            final MediaCodec codec,
            final MediaCodec.BufferInfo info,
            final Ref.LongRef lastOutUs,
            final long windowStart,
            final WaveformStats stats,
            final Ref.BooleanRef outputEos,
            final WorkerState s,
            final PcmPeakReader peaks,
            final double resolution,
            final long timeoutUs
    ) {
        final int outIdx = codec.dequeueOutputBuffer(info, timeoutUs);
        if (outIdx >= 0) {
            final ByteBuffer buf = codec.getOutputBuffer(outIdx);
            // Empty or missing buffers are still released, and their end-of-stream flag is still
            // honoured.
            if (buf != null && info.size > 0) {
                // Keeps the highest output time, so out-of-order output never moves the catch-up
                // point back.
                if (info.presentationTimeUs > lastOutUs.element) {
                    lastOutUs.element = info.presentationTimeUs;
                }
                // Preroll blocks are skipped, with slack for frames that straddle the start.
                // Example: start 1_000_000 measures blocks stamped at 970_000 or later.
                if (info.presentationTimeUs >= windowStart - FRAME_SLACK_US) {
                    final long tPeak = System.nanoTime();
                    try {
                        peaks.consume(buf, info.offset, info.size);
                    } finally {
                        stats.getPeaksNs().addAndGet(System.nanoTime() - tPeak);
                    }
                }
            }
            codec.releaseOutputBuffer(outIdx, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                outputEos.element = true;
            }
            return true;
        } else if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            final MediaFormat m = codec.getOutputFormat();
            final LosslessAudioCutter fmt = LosslessAudioCutter.INSTANCE;
            final Number nch = fmt.intValue$app_release(m, MediaFormat.KEY_CHANNEL_COUNT);
            if (nch != null) {
                final int i = nch.intValue();
                s.setChannels(i);
                peaks.setChannels(i);
            }
            final Integer enc = fmt.pcmEncodingOf$app_release(m);
            final int ie = enc != null ? enc.intValue() : AudioFormat.ENCODING_PCM_16BIT;
            s.setEncoding(ie);
            peaks.setEncoding(s.getEncoding());
            final Number nsr = fmt.intValue$app_release(m, MediaFormat.KEY_SAMPLE_RATE);
            if (nsr != null) {
                final int i = nsr.intValue();
                if (i > 0) {
                    s.setSampleRate(i);
                    peaks.setStride(AudioEditMath.INSTANCE.strideFor(s.getSampleRate(), resolution));
                }
            }
            return true;
        }
        // Any other negative index, such as try-again-later, means nothing was consumed.
        return false;
    }

    /**
     * A window is finished when nothing more can arrive for it: on the flush path once
     * the output reached end of stream, otherwise once input is done and the output
     * has caught up with the last queued sample (or nothing was queued).
     */
    private static final boolean isFinished(
            final boolean freshCodec,
            final Ref.BooleanRef outputEos,
            final Ref.BooleanRef inputEos,
            final Ref.LongRef lastInUs,
            final Ref.LongRef lastOutUs
    ) {
        if (freshCodec) return outputEos.element;
        return inputEos.element && (lastInUs.element < 0 || lastOutUs.element >= lastInUs.element);
    }
}
