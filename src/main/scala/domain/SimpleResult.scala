/*
 * Carries optional insert, update and delete counts, with Play JSON conversion both ways.
 */
package domain

import play.api.libs.json._

case class SimpleResult(insert:Option[Int],update:Option[Int],delete:Option[Int])

object SimpleResult{
  /**
   * Fields holding None are left out of the written JSON object.
   */
  implicit val resultWrites: Writes[SimpleResult] = Json.writes[SimpleResult]
  /**
   * Missing or null fields are read back as None.
   */
  implicit val resultReads = Json.reads[SimpleResult]
}
