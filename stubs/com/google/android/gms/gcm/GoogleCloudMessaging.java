/*
 * Stand-in for Play services' GoogleCloudMessaging, which no registry serves: only the members that
 * the plug-in calls. Compiled for the build and the tests, not into the jar.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final GoogleCloudMessaging instance = new GoogleCloudMessaging();

	public static GoogleCloudMessaging getInstance(Context context) {
		return instance;
	}

	/**
	 * The type of a cloud message: its message_type extra, or a plain message when it has none.
	 * Any other intent is no cloud message and gives null.
	 */
	public String getMessageType(Intent intent) {
		if (!ACTION_RECEIVE.equals(intent.getAction()))
			return null;
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
