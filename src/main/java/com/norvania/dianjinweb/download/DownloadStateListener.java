/*
 * A marker interface with no methods; implementing it adds no behaviour.
 */
package com.norvania.dianjinweb.download;

public interface DownloadStateListener {
}
