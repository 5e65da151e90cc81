package app.config

/**
 * Marks an SDK component object graph (core, sentry) that messages are handed to.
 */
interface MessageSink
