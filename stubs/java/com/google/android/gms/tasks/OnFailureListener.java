// Stand-in for Play services' OnFailureListener: given a failed task's exception.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
