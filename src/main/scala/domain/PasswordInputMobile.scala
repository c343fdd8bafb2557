/*
 * Decodes JSON carrying login, password and resetCode strings.
 */
package domain

import play.api.libs.json.{Json, Reads}

case class PasswordInputMobile(login: String,
                               password: String,
                               resetCode: String)

object PasswordInputMobile {
  /**
   * Missing or non-string keys produce a JsError.
   */
  implicit val reads: Reads[PasswordInputMobile] = Json.reads[PasswordInputMobile]
}
