// Replacement for the maker's logging, statistic and error helpers.
package fr.aquasys.rabbitmq.util

import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.api.constant.StatisticRouting
import org.joda.time.DateTime
import play.api.Logger
import play.api.libs.json.Json

class LogUtil {
  private val logger = Logger("security")

  def info(message: String): Unit = logger.info(message)

  def error(message: String): Unit = logger.error(message)
}

class StatUtil extends Producer {
  def createStat(login: String, eventType: String, module: String, value: String, application: Option[String]): Unit =
    sendTopic(StatisticRouting.STAT_CREATE, Json.obj("login" -> login, "eventType" -> eventType, "module" -> module,
      "value" -> value, "application" -> application, "date" -> DateTime.now.getMillis).toString)
}

object ErrorUtil {
  def jsonError(message: String, code: Int): String = Json.obj("error" -> code, "message" -> message).toString
}
