/*
 * Forwards download callbacks from an AdController to the listener stored on a DownloadHost.
 * host.downloadListener is read again on each event, so a listener assigned later receives the
 * events that follow. Completion also dispatches an AdEvent through host.adController, and
 * cancellation unregisters this callback through ListenerRegistry without notifying any listener.
 */
package com.tapsdk.tapad;

/**
 * 实现 AdController.DownloadCallback 接口，将下载回调转发给 DownloadHost 持有的下载监听器
 */
public final class AppDownloadCallback implements AdController.DownloadCallback {
    public final DownloadHost host;
    
    public AppDownloadCallback(DownloadHost downloadHost) {
        this.host = downloadHost;
    }
    
    @Override
    public final void onDownloadStart() {
        if (host.downloadListener != null) {
            host.downloadListener.onDownloadStart();
        }
    }
    
    @Override
    public final void onDownloadComplete() {
        // 上报下载完成事件
        host.adController.dispatch(new AdController.AdEvent(host.adInfo));
        if (host.downloadListener != null) {
            host.downloadListener.onDownloadComplete();
        }
    }
    
    @Override
    public final void onDownloadPause() {
        if (host.downloadListener != null) {
            host.downloadListener.onDownloadPause();
        }
    }
    
    @Override
    public void onDownloadCanceled() {
        ListenerRegistry.unregister(this);
    }
    
    @Override
    public final void onDownloadError() {
        if (host.downloadListener != null) {
            host.downloadListener.onDownloadError();
        }
    }
    
    @Override
    public final void onInstalled() {
        // 同一个监听器只通知一次安装完成
        if (host.downloadListener != null && host.downloadListener != host.notifiedInstallListener) {
            host.notifiedInstallListener = host.downloadListener;
            host.downloadListener.onInstalled();
        }
    }
    
    @Override
    public final void onDownloadProgress(int progress) {
        if (host.downloadListener != null) {
            host.downloadListener.onUpdateDownloadProgress(progress);
        }
    }
}
