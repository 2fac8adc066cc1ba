/*
 * Empty Serializable base with a fixed version id, extended by SavedPersonalInfo.
 */
package com.brivorix.bean;

import java.io.Serializable;

public class Bean implements Serializable{
	private static final long serialVersionUID = 1L;

	public static long getSerialversionuid() {
		return serialVersionUID;
	}
}
