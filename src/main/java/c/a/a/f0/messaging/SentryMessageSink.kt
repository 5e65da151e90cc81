/*
 * Declares a MessageSink subtype that adds no members of its own.
 */
package c.a.a.f0.messaging

import app.config.MessageSink

interface SentryMessageSink: MessageSink
