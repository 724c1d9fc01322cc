// Stand-in for the GCM Network Manager (com.google.android.gms.gcm.TaskParams); not the real library.
package com.google.android.gms.gcm;

public class TaskParams {
    private final String tag;

    public TaskParams(String tag) { this.tag = tag; }

    public String getTag() { return tag; }
}
