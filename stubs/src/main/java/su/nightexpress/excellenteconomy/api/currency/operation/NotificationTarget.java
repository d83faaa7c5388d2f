// Stand-in for CoinsEngine's su.nightexpress.excellenteconomy.api.currency.operation.NotificationTarget.
package su.nightexpress.excellenteconomy.api.currency.operation;

public enum NotificationTarget {
    USER,
    EXECUTOR,
    CONSOLE_LOGGER,
    FILE_LOGGER
}
