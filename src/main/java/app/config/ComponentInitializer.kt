/*
 * Holds a name, an initializerClass string and a list of dependency strings, empty unless given.
 */
package app.config

class ComponentInitializer(
    val name: String,
    val initializerClass: String,
    val dependencies: List<String> = emptyList()
)
