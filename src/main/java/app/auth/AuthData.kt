/*
 * Holds a login's token, contact details, customer id and credentials.
 */
package app.auth

data class AuthData(
    val token: String,
    val email: String?,
    val mobile: String?,
    val id: String?,
    val username: String,
    val password: String
)
