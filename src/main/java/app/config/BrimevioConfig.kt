package app.config

/** The notification code's name for the SDK config store (one class: SdkConfig). */
typealias BrimevioConfig = app.sdk.core.base.SdkConfig
