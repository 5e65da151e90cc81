package app.config

/**
 * Marker interface.
 */
interface MarkerInterface
