package com.bumptech.glide;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import com.bumptech.glide.load.engine.Engine;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.engine.cache.MemoryCache;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.load.engine.executor.GlideExecutor;
import com.bumptech.glide.manager.ConnectivityMonitorFactory;
import com.bumptech.glide.manager.DefaultConnectivityMonitorFactory;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.request.RequestOptions;

import java.util.Map;

public final class d_2 {
    private final Map<Class<?>, TransitionOptions<?, ?>> a = new ArrayMap<>();
    private RequestManagerRetriever.RequestManagerFactory m;
    private MemoryCache e;
    private DiskCache.Factory h;
    private GlideExecutor f;
    private GlideExecutor g;
    private BitmapPool c;
    private ArrayPool d;
    private MemorySizeCalculator i;
    private ConnectivityMonitorFactory j;
    private int k = 4;
    private Engine b;
    private RequestOptions l = new RequestOptions();

    /**
     * Only fields left null get a default, so values set before this call are kept.
     */
    public Glide a(Context context) {
        if(this.f == null) {
            this.f = GlideExecutor.newSourceExecutor();
        }

        if(this.g == null) {
            this.g = GlideExecutor.newDiskCacheExecutor();
        }

        // Built before c, d and e because their sizes come from i.getBitmapPoolSize(), i.getArrayPoolSizeInBytes() and i.getMemoryCacheSize().
        if(this.i == null) {
            this.i = (new MemorySizeCalculator.Builder(context)).build();
        }

        if(this.j == null) {
            this.j = new DefaultConnectivityMonitorFactory();
        }

        if(this.c == null) {
            int size = this.i.getBitmapPoolSize();
            // A size of zero or less picks the other implementation.
            if(size > 0) {
                this.c = new LruBitmapPool(size);
            } else {
                this.c = new BitmapPoolAdapter();
            }
        }

        if(this.d == null) {
            this.d = new LruArrayPool(this.i.getArrayPoolSizeInBytes());
        }

        if(this.e == null) {
            this.e = new LruResourceCache(this.i.getMemoryCacheSize());
        }

        if(this.h == null) {
            this.h = new InternalCacheDiskCacheFactory(context);
        }

        // Built last, because it takes e, h, g and f, which must be set already.
        if(this.b == null) {
            this.b = new Engine(this.e, this.h, this.g, this.f, GlideExecutor.newUnlimitedSourceExecutor());
        }

        RequestManagerRetriever retriever = new RequestManagerRetriever(this.m);
        return new Glide(context, this.b, this.e, this.c, this.d, retriever, this.j, this.k, this.l.lock(), this.a);
    }

    d_2 a(RequestManagerRetriever.RequestManagerFactory m) {
        this.m = m;
        return this;
    }
}
