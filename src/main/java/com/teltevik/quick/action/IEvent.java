package com.teltevik.quick.action;

/**
 * Marker interface for events passed to an {@link IEventListener}.
 */
public interface IEvent {
}
