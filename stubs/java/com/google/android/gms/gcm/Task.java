// Stand-in for the GCM Network Manager (com.google.android.gms.gcm.Task); not the real library.
package com.google.android.gms.gcm;

public abstract class Task {
    protected final String serviceName;
    protected final String tag;

    protected Task(String serviceName, String tag) {
        this.serviceName = serviceName;
        this.tag = tag;
    }

    public String getServiceName() { return serviceName; }
    public String getTag() { return tag; }
}
