/*
 * Queues a message on the given handler, here the worker handler.
 */
package com.rentatro.fragment;

import android.os.Handler;
import android.os.Message;

class MessageSender {
	static void send(Handler handler, Message msg) {
		handler.sendMessage(msg);
	}
}
