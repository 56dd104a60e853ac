/*
 * Callbacks for a server command's lifecycle: start, download and parsing progress, completion,
 * finish with a result code, and reset.
 */
package com.handmark.mpp.common;

import com.handmark.mpp.server.MppServerBase;

public interface ISupportProgress {
    public void onStartProgress(MppServerBase server);
    public void onDownloadProgress(int progress);
    public void onCommandCompleted(MppServerBase server);
    public void onParsingProgress(int progress);
    public void onFinishedProgress(MppServerBase server, int result);
    public void onResetProgress();
}
