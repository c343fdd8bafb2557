// Replacement for the maker's administration models: journal entries and application parameters.
package fr.aquasys.daeau.administration.model

import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.{Format, Json}

case class Journal(date: Option[DateTime], comment: Option[String], user: Option[String], function: Option[String], code: Option[String])

object Journal {
  implicit val format: Format[Journal] = Json.format[Journal]
}

case class SieauParameters(module: String, parameter: String, value: Option[String], updateDate: Option[DateTime], user: Option[String])
