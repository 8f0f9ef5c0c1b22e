// Stand-in for Google Play services' Tasks API (com.google.android.gms.tasks), whose host
// service is absent here. Written from the app's callers; only the members they use.
package com.google.android.gms.tasks;

import android.support.annotation.NonNull;

public interface OnFailureListener {
    void onFailure(@NonNull Exception e);
}
