/*
 * Single-method callback: implementers receive each IEvent through notify.
 */
package com.teltevik.quick.action;

public interface IEventListener {
	public void notify(IEvent event);
}
