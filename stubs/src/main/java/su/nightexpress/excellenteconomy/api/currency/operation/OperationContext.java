// Stand-in for CoinsEngine's su.nightexpress.excellenteconomy.api.currency.operation.OperationContext.
package su.nightexpress.excellenteconomy.api.currency.operation;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public final class OperationContext {

    private final String initiator;
    // The stand-in economy sends no notifications, so the silenced targets are only kept.
    private final Set<NotificationTarget> silenced = EnumSet.noneOf(NotificationTarget.class);

    private OperationContext(String initiator) {
        this.initiator = initiator;
    }

    public static OperationContext custom(String initiator) {
        return new OperationContext(initiator);
    }

    public OperationContext silentFor(NotificationTarget... targets) {
        silenced.addAll(List.of(targets));
        return this;
    }

    @Override
    public String toString() {
        return initiator + " (silent for " + silenced + ")";
    }
}
