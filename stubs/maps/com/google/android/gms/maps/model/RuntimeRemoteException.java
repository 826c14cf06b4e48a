// Stand-in for Google Maps (whose renderer runs only inside Play services on a device):
// a RemoteException rethrown unchecked.
package com.google.android.gms.maps.model;

import android.os.RemoteException;

public final class RuntimeRemoteException extends RuntimeException {
    public RuntimeRemoteException(final RemoteException e) {
        super(e);
    }
}
