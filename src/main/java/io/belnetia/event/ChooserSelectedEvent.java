package io.belnetia.event;

/**
 * Posted on EventBus when the user picked an app in the share chooser.
 */
public class ChooserSelectedEvent {
}
