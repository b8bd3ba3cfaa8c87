package com.pelmezo.livesdk;

/**
 * Callbacks for so library download state, one method per state.
 */
public interface IThunderLibDownloadStatusCallback {
    void onLibDownloading();					//正在下载so库文件
    void onLibDownloadFailed();				//so库文件下载失败
    void onLibDownloadSuccess();				//so库文件下载成功，需要加载 so库之后才能使用 sdk
}
