// Stands in for Paper: a lifecycle event that hands over a registrar.
package io.papermc.paper.plugin.lifecycle.event.registrar;

public record RegistrarEvent<R>(R registrar) {
}
