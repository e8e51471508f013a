package events;

/**
 * Posted on EventBus when the server's translations have been fetched again (or dropped).
 */
public class TranslationsUpdatedEvent {
}
