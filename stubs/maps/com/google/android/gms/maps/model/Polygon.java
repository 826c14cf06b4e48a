// Stand-in for Google Maps (whose renderer runs only inside Play services on a device):
// a polygon on the map. Obfuscated names: a.c() makes it clickable, a.a(..) sets its tag and b()
// returns it, a(List) sets the stroke pattern, a(int) the stroke and b(int) the fill colour.
package com.google.android.gms.maps.model;

import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;

import java.util.List;

public final class Polygon {
    public final Delegate a = new Delegate();
    public final List<LatLng> points;
    public boolean clickable;
    public Object tag;
    public List<PatternItem> strokePattern;
    public int strokeColor;
    public int fillColor;

    public Polygon(final List<LatLng> points) {
        this.points = points;
    }

    public final void a(final List<PatternItem> pattern) {
        strokePattern = pattern;
    }

    public final void a() {
    }

    public final void a(final int color) {
        strokeColor = color;
    }

    public final void b(final int color) {
        fillColor = color;
    }

    public final Object b() {
        return tag;
    }

    public final class Delegate {
        Delegate() {
        }

        public final void c() throws RemoteException {
            clickable = true;
        }

        public final void a(final IObjectWrapper wrapper) throws RemoteException {
            tag = ObjectWrapper.unwrap(wrapper);
        }
    }
}
