package com.bumptech.glide.load.resource.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.load.Encoder;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.NullEncoder;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.security.MessageDigest;
import java.util.UUID;

/**
 * Loads the frames of a GIF one at a time and hands each decoded frame to a callback.
 */
class GifFrameLoader {
    private final FrameCallback callback;
    private final Handler c;
    private final GifDecoder b;

    /**
     * d means frames are wanted. e means a frame request is in flight. Together they allow at most
     * one pending load.
     */
    private boolean d = false;
    private boolean e = false;

    private GenericRequestBuilder<GifDecoder, GifDecoder, Bitmap, Bitmap> f_3;
    private a g;
    /**
     * Set by clear(). Frames that arrive afterwards are sent for clearing instead of being shown.
     */
    private boolean h;

    public GifFrameLoader(Context context, FrameCallback callback, GifDecoder decoder,
                       int targetWidth, int targetHeight) {
        this(callback, decoder, null,
                a(context, decoder, targetWidth, targetHeight,
                        Glide.get(context).getBitmapPool()));
    }

    GifFrameLoader(FrameCallback callback, GifDecoder decoder,
                Handler handler,
                GenericRequestBuilder<GifDecoder, GifDecoder, Bitmap, Bitmap> requestBuilder) {
        if (handler == null) {
            // The default handler runs on the main looper, so frame handoff and clearing happen on
            // the main thread.
            handler = new Handler(Looper.getMainLooper(), new c());
        }
        this.callback = callback;
        this.b = decoder;
        this.c = handler;
        this.f_3 = requestBuilder;
    }

    private static GenericRequestBuilder<GifDecoder, GifDecoder, Bitmap, Bitmap> a(
            Context context, GifDecoder decoder, int targetWidth, int targetHeight,
            BitmapPool bitmapPool) {
        GifFrameResourceDecoder frameDecoder = new GifFrameResourceDecoder(bitmapPool);
        GifFrameModelLoader modelLoader = new GifFrameModelLoader();
        Encoder<GifDecoder> sourceEncoder = NullEncoder.get();

        return Glide.with(context)
                .using(modelLoader, GifDecoder.class)
                .load(decoder)
                .as(Bitmap.class)
                .sourceEncoder(sourceEncoder)
                .decoder(frameDecoder)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .override(targetWidth, targetHeight);
    }

    // Advances the decoder and requests the next frame, to be delivered after the frame delay
    private void e() {
        // Returns early when stopped or when a load is already pending, so repeated calls never
        // stack requests.
        if (!d || e) {
            return;
        }

        e = true;
        // advance() runs before getNextDelay() and getCurrentFrameIndex() are read, and that order is kept.
        b.advance();
        // The delay is counted from when the load starts, so decode time is part of it. For
        // example, a start at uptime 1000 with a delay of 100 targets 1100. Uptime matches the
        // time base of sendMessageAtTime.
        long targetTime = SystemClock.uptimeMillis() + b.getNextDelay();
        a next =
                new a(c, b.getCurrentFrameIndex(), targetTime);
        f_3
                .signature(new d())
                .into(next);
    }

    /**
     * Start loading frames and returning them to the given callback.
     */
    public void start() {
        // Calling start twice does nothing. Starting clears h, so frames are shown again after
        // clear().
        if (d) {
            return;
        }

        d = true;
        h = false;

        e();
    }

    /**
     * Sets the transformation applied to frames loaded from now on.
     */
    public void setFrameTransformation(Transformation<Bitmap> transformation) {
        if (transformation == null) {
            throw new NullPointerException("Transformation must not be null");
        }
        // Replaces the builder. Only requests made after this call use the new transformation.
        f_3 = f_3.transform(transformation);
    }

    void a(a next) {
        // After clear(), a late frame is sent for clearing instead of becoming current.
        if (h) {
            // 2: clear the target
            c.obtainMessage(2, next).sendToTarget();
            // The dropped frame was the load in flight, so start() can load again.
            e = false;
            return;
        }
        a previous = g;
        g = next;
        callback.onFrameReady(next.b);
        if (previous != null) {
            // The previous frame is sent for clearing only after the callback has seen the new
            // index, so a frame stays held until it is replaced.
            c.obtainMessage(2, previous).sendToTarget();
        }

        // Clears the in-flight flag before e(), otherwise no further frame would ever load. If
        // stopped, e() returns at once.
        e = false;
        e();
    }

    /**
     * Stops loading frames and returning them to the given callback.
     */
    public void stop() {
        // Stopping only prevents new loads. A load already in flight is still delivered and shown.
        d = false;
    }

    public void clear() {
        stop();
        if (g != null) {
            Glide.clear(g);
            g = null;
        }
        // Set last, so frames still pending are discarded when they arrive.
        h = true;
    }

    /**
     * Returns null before the first frame and after clear().
     */
    public Bitmap getCurrentFrame() {
        return g != null ? g.a() : null;
    }

    /**
     * A target that receives a decoded frame as a {@link Bitmap} and posts it to the handler
     * at the frame's target time.
     */
    static class a extends SimpleTarget<Bitmap> {
        private final Handler a;
        private final int b;
        private final long c;

        private Bitmap d;

        public a(Handler handler, int index, long targetTime) {
            this.a = handler;
            this.b = index;
            this.c = targetTime;
        }

        public Bitmap a() {
            return d;
        }

        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            d = resource;
            // 1: frame ready
            Message msg = a.obtainMessage(1, this);
            // If the target time has already passed, the message is handled as soon as the looper
            // reaches it.
            a.sendMessageAtTime(msg, c);
        }
    }

    private class c implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    a target = (a) msg.obj;
                    a(target);
                    return true;
                case 2:
                    target = (a) msg.obj;
                    Glide.clear(target);
                    return false;
            }
            return false;
        }
    }

    /**
     * A key containing a randomly generated {@link UUID} to prevent repeatedly using the same
     * item from the memory or disk cache.
     */
    static class d implements Key {
        private final UUID a;

        public d() {
            this(UUID.randomUUID());
        }

        d(UUID uuid) {
            this.a = uuid;
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            // This key has no digest, so it must never reach a cache that writes keys to disk.
            throw new UnsupportedOperationException("Not implemented");
        }

        @Override
        public boolean equals(Object o) {
            // Keys are equal only when their UUIDs are equal.
            if (o instanceof d) {
                d other = (d) o;
                return other.a.equals(a);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return a.hashCode();
        }
    }

    public interface FrameCallback {
        /**
         * Called when a new frame has been decoded.
         *
         * @param index The index of the decoded frame.
         */
        void onFrameReady(int index);
    }
}
