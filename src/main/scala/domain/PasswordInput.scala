/*
 * Decodes JSON with required password and token strings; a missing key fails the read.
 */
package domain
import play.api.libs.json.{Json, Reads}

case class PasswordInput(password: String, token: String)

object PasswordInput {
  implicit val reads: Reads[PasswordInput] = Json.reads[PasswordInput]
}
