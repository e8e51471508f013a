package homescreen;

/**
 * EventBus event: the account's configuration has changed.
 */
public class ConfigurationChangeEvent {
}
