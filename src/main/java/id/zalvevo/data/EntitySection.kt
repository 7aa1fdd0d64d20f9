/*
 * Pairs a section heading with the Entity items listed under it.
 */
package id.zalvevo.data

data class EntitySection(val title: String, val entities: List<Entity>)
