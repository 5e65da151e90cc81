package app.logging

/** Severity of a log entry; declaration order is the order Logger filters by (TRACE lowest). */
enum class LogLevel { TRACE, DEBUG, INFO, WARN, ERROR, WTF }
