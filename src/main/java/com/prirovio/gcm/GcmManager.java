package com.prirovio.gcm;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds the ids of the local alarms that are set and not yet shown.
 */
public class GcmManager {

	private static final GcmManager instance = new GcmManager();

	private final Set<Integer> alarmIds = new HashSet<Integer>();

	public static GcmManager getInstance() {
		return instance;
	}

	public synchronized void removeAlarmId(int id) {
		alarmIds.remove(id);
	}
}
