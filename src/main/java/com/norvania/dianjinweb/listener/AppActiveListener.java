/*
 * Declares an empty interface with no methods, so implementing it requires nothing.
 */
package com.norvania.dianjinweb.listener;

public interface AppActiveListener {
}
