package app.topic

/**
 * A holder for [TopicManager] object
 */
class TopicManagerHolder(val topicManager: TopicManager)
