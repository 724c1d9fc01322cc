package com.b.a;

import android.content.Context;

import com.b.a.c.b.a.b;
import com.b.a.c.b.a.e;
import com.b.a.c.b.b.g;
import com.b.a.c.b.b.h;
import com.b.a.c.b.i;
import com.b.a.d.f;
import com.b.a.d.l;
import com.b.a.g.d;

import java.util.Map;

public final class d_2 {
    private final Map<Class<?>, k<?, ?>> a = new android.support.v4.i.a_2<>();
    private l.a_2 m;
    private h e;
    private com.b.a.c.b.b.a_2.a_3 h;
    private com.b.a.c.b.c.a_2 f;
    private com.b.a.c.b.c.a_2 g;
    private e c;
    private b d;
    private com.b.a.c.b.b.i i;
    private com.b.a.d.d j;
    private int k = 4;
    private i b;
    private d l = new d();

    /**
     * Only fields left null get a default, so values set before this call are kept.
     */
    public c_2 a(Context context) {
        if(this.f == null) {
            this.f = com.b.a.c.b.c.a_2.b();
        }

        if(this.g == null) {
            this.g = com.b.a.c.b.c.a_2.a();
        }

        // Built before c, d and e because their sizes come from i.b(), i.c() and i.a().
        if(this.i == null) {
            this.i = (new com.b.a.c.b.b.i.a_2(context)).a();
        }

        if(this.j == null) {
            this.j = new f();
        }

        if(this.c == null) {
            int size = this.i.b();
            // A size of zero or less picks the other implementation.
            if(size > 0) {
                this.c = new com.b.a.c.b.a.k(size);
            } else {
                this.c = new com.b.a.c.b.a.f();
            }
        }

        if(this.d == null) {
            this.d = new com.b.a.c.b.a.j(this.i.c());
        }

        if(this.e == null) {
            this.e = new g(this.i.a());
        }

        if(this.h == null) {
            this.h = new com.b.a.c.b.b.f(context);
        }

        // Built last, because it takes e, h, g and f, which must be set already.
        if(this.b == null) {
            this.b = new i(this.e, this.h, this.g, this.f, com.b.a.c.b.c.a_2.c());
        }

        l retriever = new l(this.m);
        return new c_2(context, this.b, this.e, this.c, this.d, retriever, this.j, this.k, this.l.i(), this.a);
    }

    d_2 a(l.a_2 m) {
        this.m = m;
        return this;
    }
}
