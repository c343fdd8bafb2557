/*
 * Reads an email with optional module and url from JSON; absent options become None.
 */
package domain

import play.api.libs.json.Json

case class EmailInput(email : String, module : Option[String], url : Option[String])

object EmailInput {
  implicit val reads = Json.reads[EmailInput]
}
