/*
 * The lifecycle of a task. ItemView and StateButton index their label arrays by ordinal, so the
 * order of the constants matters.
 */
package com.norvania.dianjinweb.download;

public enum TaskState {
	DISPLAY, WAITTING, DOWNLOADING, PAUSE, FAILED, COMPLETED, INSTALLED
}
