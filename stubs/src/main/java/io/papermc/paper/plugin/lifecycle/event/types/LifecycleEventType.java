// Stands in for Paper: a kind of lifecycle event, whose handlers are given an E.
package io.papermc.paper.plugin.lifecycle.event.types;

public final class LifecycleEventType<E> {
}
