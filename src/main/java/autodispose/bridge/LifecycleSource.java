/*
 * Supplies lifecycle events, the current event and an event mapper, which ScopeCompletables
 * combines into a signal that completes when the scope ends.
 */
package autodispose.bridge;

import autodispose2.ScopeProvider;

import io.reactivex.rxjava3.core.Observable;

public interface LifecycleSource extends ScopeProvider {

    Observable getLifecycleEvents();

    Object getCurrentEvent();

    ValueMapper getEventMapper();
}
