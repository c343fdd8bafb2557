// Stand-in for the referential service (answers CONTACT_READ from the contacts table) and for the
// mail service (prints each MAIL_SEND message), which can't be had here.
package standins

import java.sql.DriverManager

import anorm.{SqlParser, SqlStringInterpolation, ~}
import com.typesafe.config.ConfigFactory
import fr.aquasys.rabbitmq.api.Consumer
import fr.aquasys.rabbitmq.api.constant.{MailRouting, ReferencialRouting}
import fr.aquasys.rabbitmq.util.ErrorUtil
import play.api.libs.json.Json

object Services {
  def register(): Unit = {
    val db = ConfigFactory.load().getConfig("db.default")
    Consumer.register(ReferencialRouting.CONTACT_READ, (message, _, _, _) => {
      implicit val connection = DriverManager.getConnection(db.getString("url"), db.getString("username"), db.getString("password"))
      try SQL"select name, email from contacts where id = ${(message \ "id").as[Int]}"
        .as((SqlParser.str("name") ~ SqlParser.get[Option[String]]("email")).singleOpt)
        .map { case name ~ email => Json.obj("name" -> name, "email" -> email).toString }
        .getOrElse(ErrorUtil.jsonError("Contact not found", 404))
      finally connection.close()
    })
    Consumer.register(MailRouting.MAIL_SEND, (message, _, _, _) => {
      println(s"MAIL to ${(message \ "to").as[String]}: ${(message \ "subject").as[String]}\n${(message \ "message").as[String]}")
      ""
    })
  }

  def main(args: Array[String]): Unit = {
    register()
    println("Referential and mail stand-ins listening")
  }
}
