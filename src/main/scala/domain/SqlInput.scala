/*
 * Carries an optional SQL request and request count, plus a required jeton and user, to and from
 * JSON through implicit Play JSON readers and writers.
 */
package domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.{Json, OWrites, Reads}

case class SqlInput (
    request:Option[String],
    numberOfRequest:Option[String],
    jeton :String,
    user: String
                    )
object SqlInput {
  /**
   * Absent request or numberOfRequest keys read as None, while a missing jeton or user makes
   * reading fail.
   */
  implicit val readSql: Reads[SqlInput] = Jsonx.formatCaseClass[SqlInput]
  /**
   * Fields holding None are left out of the written JSON object rather than written as null.
   */
  implicit val writes:OWrites[SqlInput]= Json.writes[SqlInput]
}
