/*
 * Builds a Thread that runs block, changes only the options given, and starts it unless start is
 * false.
 */
package threads

fun startThread(
    start: Boolean = true,
    daemon: Boolean = false,
    loader: ClassLoader? = null,
    name: String? = null,
    priority: Int = -1,
    block: () -> Unit
): Thread {
    return object : Thread() {
        override fun run() = block()
    }.apply {
        if (daemon) isDaemon = true
        // Zero or a negative value keeps the inherited priority.
        if (priority > 0) this.priority = priority
        if (name != null) this.name = name
        if (loader != null) contextClassLoader = loader
        if (start) start()
    }
}
