/*
 * Optional journal search criteria (date range, search text, limit, user, function, code) with a
 * JSON format derived from the case class.
 */
package controllers.journal

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import org.joda.time.DateTime
import play.api.libs.json.Format
import fr.aquasys.utils.DateTimeFormatUtil.{datetimeFormat, datetimeFormatOpt}

case class JournalInput(startDate: Option[DateTime], endDate: Option[DateTime], searchValue :Option[String], limit: Option[Int],
						user: Option[String], function: Option[String], code: Option[String])

object JournalInput {
	/**
	 * The derived format uses the imported datetimeFormat implicits to read and write the two
	 * DateTime fields.
	 */
	implicit val format: Format[JournalInput] = Jsonx.formatCaseClass[JournalInput]
}
