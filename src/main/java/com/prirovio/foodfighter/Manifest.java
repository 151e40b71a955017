/*
 * Holds the permission name string for cloud-to-device messages.
 */
package com.prirovio.foodfighter;

public final class Manifest {
	
	public static final class permission {		
		public static final String C2D_MESSAGE ="com.prirovio.candypangtest.permission.C2D_MESSAGE";		
	}
	
}
