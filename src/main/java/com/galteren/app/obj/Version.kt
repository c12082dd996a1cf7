package com.galteren.app.obj

/**
 * The update prompt sent with system/property: dialog title and text, button labels, an optional
 * download, and whether the update is required (no "not now" button then).
 */
data class Version(
    val title: String?,
    val content: String?,
    val button: List<String>,
    val download: VersionDownload?,
    val is_need_update: Boolean
) {
    /**
     * page is the web page of the download, url the file itself.
     */
    data class VersionDownload(val page: String?, val url: String?)
}
