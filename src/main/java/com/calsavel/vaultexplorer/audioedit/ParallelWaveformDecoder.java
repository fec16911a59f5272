/*
 * Fills a byte array of waveform peaks by decoding one audio track on several threads at once.
 * decode splits the peak buckets into fixed-size chunks and starts a pool of workers. Each worker
 * opens its own AudioSource and MediaCodec, claims chunk numbers from a shared counter and runs
 * decodeChunk on each. decodeChunk seeks ahead of the chunk, feeds the codec and passes PCM
 * through a PcmPeakReader into the shared array. Workers raise per-chunk progress slots, which the
 * calling thread polls to report contiguous partial results and overall progress. A shared stop
 * flag and a first-failure slot end all workers early.
 */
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
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.RangesKt;

public final class ParallelWaveformDecoder {
    /**
     * How often the calling thread wakes to poll chunk progress, cancellation and failure.
     */
    private static final long COORDINATOR_TICK_MS = 50;
    /**
     * Wait for one output buffer, used only when a pass over the codec moved neither input nor
     * output.
     */
    private static final long DEQUEUE_TIMEOUT_US = 10000;
    private static final long MAX_SEEK_OVERSHOOT_US = 1000000;
    public static final ParallelWaveformDecoder INSTANCE = new ParallelWaveformDecoder();
    /**
     * Minimum gap between partialSink calls, so a fast decode doesn't flood the sink.
     */
    private static final long PARTIAL_INTERVAL_MS = 400;
    /**
     * Input keeps going in until the next sample time is more than this far past the chunk's end.
     */
    private static final long POSTROLL_US = 250000;
    private static final long PREROLL_US = 1000000;
    /**
     * Time with no fed input and no drained output after which a chunk fails as stalled.
     */
    private static final long STALL_TIMEOUT_MS = 20000;
    private static final String TAG = "ParallelWaveform";

    /**
     * Format one worker currently decodes. It is seeded from decode's arguments with 16-bit PCM
     * and updated when the codec reports a new output format. It is kept across that worker's
     * chunks, because each chunk starts a fresh PcmPeakReader that is primed from it.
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
            return this.sampleRate;
        }

        public final void setSampleRate(int num) {
            this.sampleRate = num;
        }

        public final int getChannels() {
            return this.channels;
        }

        public final void setChannels(int num) {
            this.channels = num;
        }

        public final int getEncoding() {
            return this.encoding;
        }

        public final void setEncoding(int num) {
            this.encoding = num;
        }
    }

    private ParallelWaveformDecoder() {
    }

    /**
     * Blocks the caller until every bucket is decoded, a worker fails or cancelled() turns true.
     * Returns true when no worker recorded a failure and false otherwise, in which case peaks may
     * be partly filled. Throws CancelledException on cancel. workerCount sets the pool size, and
     * peaks is written by several threads at once.
     */
    public final boolean decode(Function0<? extends AudioSource> sourceFactory, int track, MediaFormat audioFormat, String mime, int sampleRate, int channels, double bucketsPerSecond, byte[] peaks, int workerCount, Function0<Boolean> cancelled, Function1<? super Float, Unit> onProgress, WaveformPartialSink partialSink, WaveformStats stats) throws AudioWaveformExtractor.CancelledException, InterruptedException {
        int bucketCount = peaks.length;
        int bucketsPerChunk = AudioEditMath.INSTANCE.chunkBuckets(bucketsPerSecond);
        // Ceiling division, so the last chunk takes the remainder. For example, 1000 buckets at
        // 300 per chunk give 4 chunks, the last covering 900 to 1000.
        int nChunks = (bucketCount + bucketsPerChunk - 1) / bucketsPerChunk;
        // Each slot holds the bucket its chunk has reached and starts at the chunk's first bucket,
        // so a slot minus its chunk start is the work done there. In the example above the slots
        // start at 0, 300, 600 and 900.
        int[] progressInit = new int[nChunks];
        for (int i = 0; i < nChunks; i++) {
            progressInit[i] = i * bucketsPerChunk;
        }
        AtomicIntegerArray progress = new AtomicIntegerArray(progressInit);
        AtomicInteger nextChunk = new AtomicInteger(0);
        AtomicBoolean stop = new AtomicBoolean(false);
        AtomicReference<String> failure = new AtomicReference<>(null);
        // Every worker runs the same loop and pulls chunks from nextChunk, so workers beyond the
        // chunk count exit at once.
        ExecutorService pool = Executors.newFixedThreadPool(workerCount, ParallelWaveformDecoder::newWorkerThread);
        for (int w = 0; w < workerCount; w++) {
            pool.execute(() -> decodeWorker(sourceFactory, track, mime, sampleRate, channels, stop, nextChunk, nChunks, bucketsPerChunk, bucketsPerSecond, peaks, stats, failure, audioFormat, bucketCount, progress));
        }
        // No further tasks are accepted, but the queued workers still run, and awaitTermination
        // below returns once they all finish.
        pool.shutdown();
        long lastPartialAt = SystemClock.elapsedRealtime();
        int lastMovedTo = 0;
        int lastProgress = -1;
        try {
            while (true) {
                // cancelled is polled once per tick; on cancel the workers see the stop flag
                // before the exception leaves.
                if (!cancelled.invoke()) {
                    // The failing worker has already set stop; leaving the loop makes decode
                    // return false after the pool winds down.
                    if (failure.get() != null) {
                        break;
                    }
                    // Only the gap-free prefix is sent, so the sink never gets a span with
                    // undecoded buckets before it. Each call covers lastMovedTo up to frontier,
                    // the buckets that are new since the previous call.
                    int frontier = frontier(nChunks, progress, bucketCount, bucketsPerChunk);
                    long now = SystemClock.elapsedRealtime();
                    if (frontier > lastMovedTo && now - lastPartialAt >= PARTIAL_INTERVAL_MS) {
                        partialSink.onPartial(peaks, bucketsPerSecond, lastMovedTo, frontier);
                        lastPartialAt = now;
                        lastMovedTo = frontier;
                    }
                    // Progress counts the buckets done in every chunk, not just the contiguous
                    // prefix, so it advances even while an early chunk lags. For example, 250 of
                    // 1000 buckets covered gives frac 250 and a reported 0.25.
                    long covered = 0;
                    for (int c = 0; c < nChunks; c++) {
                        covered += progress.get(c) - ((long) bucketsPerChunk * c);
                    }
                    int frac = RangesKt.coerceIn((int) (covered * 1000 / bucketCount), 0, 1000);
                    // Reported only when the thousandth changes, so identical values aren't
                    // repeated every tick.
                    if (frac != lastProgress) {
                        onProgress.invoke(frac / 1000.0f);
                        lastProgress = frac;
                    }
                    if (frontier >= bucketCount) {
                        break;
                    }
                    // An interrupt here leaves through finally with the frontier short of the end,
                    // which raises stop.
                    Thread.sleep(COORDINATOR_TICK_MS);
                } else {
                    stop.set(true);
                    throw new AudioWaveformExtractor.CancelledException();
                }
            }
        } finally {
            // Stop is raised on failure, cancel, or a coordinator that left before the frontier
            // reached the end (an interrupt). The pool then gets 15 s before it is interrupted.
            if (failure.get() != null || cancelled.invoke()
                    || frontier(nChunks, progress, bucketCount, bucketsPerChunk) < bucketCount) {
                stop.set(true);
            }
            // Workers check stop between chunks and on each pass of decodeChunk's loop, so a
            // raised flag normally ends them well inside this wait. On a clean finish, the wait
            // only lets the last workers release their codecs.
            if (!pool.awaitTermination(15, TimeUnit.SECONDS)) {
                stop.set(true);
                pool.shutdownNow();
            }
        }
        return failure.get() == null;
    }

    /**
     * Daemon threads don't keep the process alive if a worker outlives decode's wait. Priority 4
     * sits one step below Thread.NORM_PRIORITY.
     */
    private static final Thread newWorkerThread(Runnable it) {
        Thread thread = new Thread(it, "AudioWaveform-worker");
        thread.setDaemon(true);
        thread.setPriority(4);
        return thread;
    }

    /**
     * Exclusive end bucket of a chunk, clipped for the last one. For example, chunk 3 at 300 per
     * chunk with 1000 buckets ends at 1000, not 1200.
     */
    private static final int chunkEnd(int totalBuckets, int bucketsPerChunk, int chunk) {
        return Math.min(totalBuckets, (chunk + 1) * bucketsPerChunk);
    }

    // Highest bucket up to which all chunks have been decoded without gaps.
    private static final int frontier(int totalChunks, AtomicIntegerArray chunkProgress, int totalBuckets, int bucketsPerChunk) {
        // Walks the chunks in order, and at the first unfinished one also counts its own progress,
        // since a slot never drops below its chunk start. For example, slots 300, 450, 600 with
        // chunks of 300 give 450: chunk 0 is done and chunk 1 has reached 450.
        int contiguous = 0;
        for (int c = 0; c < totalChunks; c++) {
            int end = chunkEnd(totalBuckets, bucketsPerChunk, c);
            int pos = chunkProgress.get(c);
            if (pos < end) {
                return Math.max(contiguous, pos);
            }
            contiguous = end;
        }
        return contiguous;
    }

    /**
     * Runs on a pool thread until the chunks run out or stop is set. It keeps one source and one
     * codec for its whole life, reusing them across chunks and releasing them at the end. Any
     * throwable is caught, recorded as the shared failure and turned into stop for every worker.
     */
    private static final void decodeWorker(Function0<? extends AudioSource> sourceFactory, int track, String mime, int sampleRate, int channels, AtomicBoolean stop, AtomicInteger nextChunk, int totalChunks, int bucketsPerChunk, double bucketsPerSecond, byte[] peaks, WaveformStats stats, AtomicReference<String> failure, MediaFormat audioFormat, int totalBuckets, AtomicIntegerArray chunkProgress) {
        AudioSource src = null;
        MediaCodec codec = null;
        try {
            // Each worker gets its own source from the factory, since every chunk seeks it to a
            // different place.
            src = sourceFactory.invoke();
            src.selectTrack(track);
            // The codec is handed to cleanup as soon as it exists, so a configure or start that
            // throws still releases it.
            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(audioFormat, null, null, 0);
            codec.start();
            WorkerState state = new WorkerState(sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT);
            // False only for the first chunk. After a chunk has queued end of stream, the codec
            // must be flushed before it accepts new input.
            boolean codecNeedsFlush = false;
            while (true) {
                if (stop.get()) {
                    break;
                }
                // getAndIncrement hands each chunk number to exactly one worker, which makes that
                // worker the only writer of the chunk's progress slot.
                int chunk = nextChunk.getAndIncrement();
                if (chunk >= totalChunks) {
                    break;
                }
                INSTANCE.decodeChunk(src, codec, state, codecNeedsFlush, bucketsPerChunk * chunk, chunkEnd(totalBuckets, bucketsPerChunk, chunk), bucketsPerSecond, peaks, stop, stats, end -> raiseChunkProgress(chunkProgress, chunk, end));
                codecNeedsFlush = true;
            }
            // On a normal exit, release errors are swallowed, so one failing release still lets
            // the others run and no failure is recorded for finished work.
            try {
                codec.stop();
            } catch (Throwable ignored) {
            }
            try {
                codec.release();
            } catch (Throwable ignored) {
            }
            try {
                src.release();
            } catch (Throwable ignored) {
            }
        } catch (Throwable e) {
            try {
                // Only the first failure message is kept; messages from workers that fail later
                // are dropped.
                String message = e.getClass().getSimpleName() + ": " + e.getMessage();
                if (failure.compareAndSet(null, message) && VeLog.INSTANCE.getEnabled()) {
                    Log.i(TAG, "a worker gave up: " + failure.get());
                }
                stop.set(true);
                if (codec != null) {
                    try {
                        codec.stop();
                    } catch (Throwable ignored) {
                    }
                    try {
                        codec.release();
                    } catch (Throwable ignored) {
                    }
                }
                if (src != null) {
                    try {
                        src.release();
                    } catch (Throwable ignored) {
                    }
                }
            } catch (Throwable reportError) {
                // If building or logging the message throws, the codec and source are still
                // released before that error propagates.
                if (codec != null) {
                    try {
                        codec.stop();
                    } catch (Throwable ignored) {
                    }
                    try {
                        codec.release();
                    } catch (Throwable ignored) {
                    }
                }
                if (src != null) {
                    try {
                        src.release();
                    } catch (Throwable ignored) {
                    }
                }
                throw reportError;
            }
        }
    }

    /**
     * Only ever raises a slot, since output decoded from pre-roll audio clamps to region0 and
     * would otherwise pull progress back. A plain read-then-set suffices because only the worker
     * that claimed the chunk writes this slot.
     */
    private static final Unit raiseChunkProgress(AtomicIntegerArray chunkProgress, int chunk, int end) {
        if (end > chunkProgress.get(chunk)) {
            chunkProgress.set(chunk, end);
        }
        return Unit.INSTANCE;
    }

    /**
     * Decodes the audio for buckets region0 up to region1 and reports the reached bucket through
     * onProgress. On stop it returns early and leaves the chunk incomplete; a bad seek or a stall
     * throws.
     */
    private final void decodeChunk(AudioSource src, MediaCodec codec, WorkerState state, boolean codecNeedsFlush, int region0, int region1, double bucketsPerSecond, byte[] peaks, AtomicBoolean stop, WaveformStats stats, Function1<Integer, Unit> onProgress) {
        long bucketStartUs = AudioEditMath.INSTANCE.bucketStartUs(region0, bucketsPerSecond);
        long bucketEndUs = AudioEditMath.INSTANCE.bucketStartUs(region1, bucketsPerSecond);
        // A fresh accumulator and reader are given this chunk's bucket range and primed from
        // WorkerState. This way a format change reported during an earlier chunk still applies
        // after the flush.
        PeakAccumulator accumulator = new PeakAccumulator(peaks.length, 0.0d, peaks, region0, region1);
        PcmPeakReader reader = new PcmPeakReader(accumulator);
        reader.setChannels(state.getChannels());
        reader.setEncoding(state.getEncoding());
        applyRate(state, accumulator, bucketsPerSecond, reader, state.getSampleRate());
        // Clears the input, output and end-of-stream state left by the previous chunk before
        // seeking.
        if (codecNeedsFlush) {
            codec.flush();
        }
        // Seek a little before the chunk so the decoder is primed when its first bucket arrives.
        AtomicLong seekNs = stats.getExtractorNs();
        // Seek time is added to the extractor counter on both the normal and the throwing path.
        long t0 = System.nanoTime();
        try {
            // Seeks to the previous sync sample. For example, a chunk starting at 0.4 s seeks to 0.
            src.seekTo(Math.max(0L, bucketStartUs - PREROLL_US), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        } catch (Throwable th) {
            seekNs.addAndGet(System.nanoTime() - t0);
            throw th;
        }
        seekNs.addAndGet(System.nanoTime() - t0);
        // A seek past the end of the track leaves no sample, so the chunk is marked complete at
        // once and the frontier can move past it.
        if (src.getSampleTrackIndex() < 0) {
            onProgress.invoke(region1);
            return;
        }
        long landedAt = src.getSampleTime();
        // Landing more than a second past the chunk start would skip this chunk's opening audio.
        if (landedAt > bucketStartUs + MAX_SEEK_OVERSHOOT_US) {
            throw new IllegalStateException("seek to " + bucketStartUs + " us landed at " + landedAt + " us");
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Stays set until the first non-empty output buffer, whose timestamp anchors the reader's
        // frame index; later buffers don't reposition it.
        Ref.BooleanRef pendingSpan = new Ref.BooleanRef();
        pendingSpan.element = true;
        Ref.BooleanRef outputDone = new Ref.BooleanRef();
        // Becomes true once end of stream has been queued; after that, each pass only drains
        // output.
        boolean inputFed = false;
        long lastHeadwayAt = SystemClock.elapsedRealtime();
        // Each pass feeds input until the codec has no free input buffer, then drains every output
        // that is ready without waiting. Only when neither step moved does it wait up to 10 ms for
        // output. Twenty seconds with no movement at all throws.
        while (true) {
            if (outputDone.element) {
                break;
            } else if (stop.get()) {
                return;
            } else {
                boolean headway = false;
                while (!inputFed) {
                    int inIndex = codec.dequeueInputBuffer(0);
                    if (inIndex < 0) {
                        break;
                    }
                    ByteBuffer inBuf = codec.getInputBuffer(inIndex);
                    long sampleUs = src.getSampleTime();
                    int size;
                    // Input ends at the first of these: no buffer, no sample left in the track, or
                    // a sample more than 250 ms past the chunk end. For example, for a chunk
                    // ending at 10 s, a sample at 10.2 s is fed and one at 10.3 s ends the input.
                    if (inBuf != null && src.getSampleTrackIndex() >= 0 && sampleUs <= bucketEndUs + POSTROLL_US) {
                        AtomicLong readNs = stats.getExtractorNs();
                        long readStart = System.nanoTime();
                        try {
                            size = src.readSampleData(inBuf, 0);
                        } finally {
                            readNs.addAndGet(System.nanoTime() - readStart);
                        }
                    } else {
                        size = -1;
                    }
                    // A negative size from readSampleData also ends input; end of stream is sent
                    // as an empty buffer carrying the flag.
                    if (size < 0) {
                        codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputFed = true;
                    } else {
                        // The sample's own time goes with it, so output timestamps stay on the
                        // source timeline that the first output buffer uses to place the reader.
                        codec.queueInputBuffer(inIndex, 0, size, sampleUs, 0);
                        AtomicLong extractorNs = stats.getExtractorNs();
                        long advanceStart = System.nanoTime();
                        try {
                            src.advance();
                            extractorNs.addAndGet(System.nanoTime() - advanceStart);
                        } catch (Throwable th) {
                            extractorNs.addAndGet(System.nanoTime() - advanceStart);
                            throw th;
                        }
                    }
                    headway = true;
                }
                // Timeout 0 takes whatever output is ready without blocking.
                while (!outputDone.element) {
                    if (!drainOne(codec, info, pendingSpan, reader, state, stats, onProgress, accumulator, region0, region1, outputDone, bucketsPerSecond, 0)) {
                        break;
                    }
                    headway = true;
                }
                if (headway) {
                    lastHeadwayAt = SystemClock.elapsedRealtime();
                } else if (!outputDone.element) {
                    // The blocking wait is timed into waitNs, kept apart from extractor and peak
                    // time.
                    long w0 = System.nanoTime();
                    boolean drained = drainOne(codec, info, pendingSpan, reader, state, stats, onProgress, accumulator, region0, region1, outputDone, bucketsPerSecond, DEQUEUE_TIMEOUT_US);
                    AtomicLong waitNs = stats.getWaitNs();
                    long dt = System.nanoTime() - w0;
                    waitNs.addAndGet(dt);
                    if (drained) {
                        lastHeadwayAt = SystemClock.elapsedRealtime();
                    } else if (SystemClock.elapsedRealtime() - lastHeadwayAt > STALL_TIMEOUT_MS) {
                        throw new IllegalStateException("decoder stalled");
                    }
                }
            }
        }
        // After end of stream, the chunk counts as complete even if the last reported bucket fell
        // short, so the frontier can pass it.
        onProgress.invoke(region1);
    }

    /**
     * A zero or negative rate is ignored and the previous one kept. For example, 100 buckets/s at
     * 44100 Hz gives about 0.002268 buckets per frame.
     */
    private static final void applyRate(WorkerState state, PeakAccumulator accumulator, double bucketsPerSecond, PcmPeakReader reader, int sampleRate) {
        if (sampleRate > 0) {
            state.setSampleRate(sampleRate);
            accumulator.setBucketsPerFrame(bucketsPerSecond / ((double) sampleRate));
            reader.setStride(AudioEditMath.INSTANCE.strideFor(sampleRate, bucketsPerSecond));
        }
    }

    private static final boolean drainOne(MediaCodec codec, MediaCodec.BufferInfo info, Ref.BooleanRef pendingSpan, PcmPeakReader reader, WorkerState state, WaveformStats stats, Function1<Integer, Unit> onProgress, PeakAccumulator accumulator, int region0, int region1, Ref.BooleanRef outputDone, double bucketsPerSecond, long timeoutUs) {
        // Returns true when it took an output buffer or a format change. Any other negative index,
        // such as a timeout, returns false, which the caller reads as no headway.
        int outIndex = codec.dequeueOutputBuffer(info, timeoutUs);
        if (outIndex >= 0) {
            ByteBuffer out = codec.getOutputBuffer(outIndex);
            // Empty buffers are still released below, because the end-of-stream flag can arrive on
            // a buffer with no data.
            if (out != null && info.size > 0) {
                if (pendingSpan.element) {
                    reader.setFrameIndex(AudioEditMath.INSTANCE.frameAtUs(info.presentationTimeUs, state.getSampleRate()));
                    pendingSpan.element = false;
                }
                AtomicLong peaksNs = stats.getPeaksNs();
                long t0 = System.nanoTime();
                try {
                    reader.consume(out, info.offset, info.size);
                } catch (Throwable th) {
                    peaksNs.addAndGet(System.nanoTime() - t0);
                    throw th;
                }
                peaksNs.addAndGet(System.nanoTime() - t0);
                // Converts the reader's frame position to a bucket, clamped to this chunk. For
                // example, frame 441000 at 0.002268 buckets per frame is bucket 1000, reported as
                // region1 if the chunk ends earlier.
                double endFrame = reader.getFrameIndex();
                onProgress.invoke((int) RangesKt.coerceIn((long) (accumulator.getBucketsPerFrame() * endFrame), region0, region1));
            }
            codec.releaseOutputBuffer(outIndex, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                outputDone.element = true;
            }
            return true;
        } else if (outIndex != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            return false;
        } else {
            // The new format updates both WorkerState and the reader, so the rest of this chunk
            // and all later chunks of this worker read PCM with it.
            MediaFormat format = codec.getOutputFormat();
            LosslessAudioCutter losslessAudioCutter = LosslessAudioCutter.INSTANCE;
            Integer channelCount = losslessAudioCutter.intValue$app_release(format, MediaFormat.KEY_CHANNEL_COUNT);
            if (channelCount != null) {
                int ch = channelCount.intValue();
                state.setChannels(ch);
                reader.setChannels(ch);
            }
            Integer pcmEncoding = losslessAudioCutter.pcmEncodingOf$app_release(format);
            // A format without a PCM encoding is treated as 16-bit.
            state.setEncoding(pcmEncoding != null ? pcmEncoding.intValue() : AudioFormat.ENCODING_PCM_16BIT);
            reader.setEncoding(state.getEncoding());
            Integer rate = losslessAudioCutter.intValue$app_release(format, MediaFormat.KEY_SAMPLE_RATE);
            if (rate != null) {
                applyRate(state, accumulator, bucketsPerSecond, reader, rate.intValue());
            }
            return true;
        }
    }
}
