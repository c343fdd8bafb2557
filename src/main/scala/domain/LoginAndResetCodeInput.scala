/*
 * Reads a login and reset code from JSON; both fields are required.
 */
package domain

import play.api.libs.json.Json

case class LoginAndResetCodeInput(login : String, resetCode : String)

object LoginAndResetCodeInput {
  implicit val reads = Json.reads[LoginAndResetCodeInput]
}
