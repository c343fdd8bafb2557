/*
 * Handles journal requests: each handler validates the incoming JSON, replies with a JSON error of
 * status 400 when validation fails, and otherwise calls the journal DAO and returns its result
 * serialized as a JSON string.
 */
package controllers.journal

import javax.inject.Inject

import fr.aquasys.daeau.administration.itf.JournalDao
import fr.aquasys.daeau.administration.model.Journal
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import play.api.libs.json._

class JournalController @Inject() (implicit logUtil: LogUtil,
                                   journalDao: JournalDao){

  def getJournal(message : JsValue, headers : Map[String, Any], module : String, user : String): String =
    message.validate[JournalInput].fold(
      error => ErrorUtil.jsonError("Bad input for getting Journal : " + error.toString(), 400),
      input => Json.toJson(journalDao.getLogs(input.startDate, input.endDate, input.searchValue, input.limit, input.user, input.function, input.code)).toString
    )

  def addJournal(message : JsValue, headers : Map[String, Any], module : String, user : String): String =
    message.validate[Journal].fold(
      error => ErrorUtil.jsonError("Bad input for add Journal : " + error.toString(), 400),
      input => Json.obj ("update" -> journalDao.addLog(input.comment.getOrElse(""), input.user, input.function, input.code)).toString()
    )

}
