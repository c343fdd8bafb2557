/*
 * Decodes JSON with a required login string; absent or null module and url become None.
 */
package domain
import play.api.libs.json.{Json, Reads}

case class LoginInput(login: String, module: Option[String], url: Option[String])

object LoginInput {
  implicit val reads: Reads[LoginInput] = Json.reads[LoginInput]
}
