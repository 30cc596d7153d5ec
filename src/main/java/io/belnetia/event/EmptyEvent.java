package io.belnetia.event;

/**
 * Posted on EventBus when the title or icon of a tab changed.
 */
public class EmptyEvent {
}
