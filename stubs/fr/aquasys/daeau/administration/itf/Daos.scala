// Replacement for the maker's administration DAOs: real SQL on the journal and parameters tables
// of conf/schema.sql.
package fr.aquasys.daeau.administration.itf

import anorm.JodaParameterMetaData._
import anorm.{Macro, SqlStringInterpolation}
import fr.aquasys.daeau.administration.model.{Journal, SieauParameters}
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

class JournalDao @Inject()(db: Database) {
  private val parser = Macro.parser[Journal]("date", "comment", "login", "function", "code")

  /** Each filter left out matches every entry; newest first. */
  def getLogs(startDate: Option[DateTime], endDate: Option[DateTime], searchValue: Option[String], limit: Option[Int],
              user: Option[String], function: Option[String], code: Option[String]): Seq[Journal] = db.withConnection { implicit c =>
    SQL"""select * from journal where (cast($startDate as timestamp) is null or date >= cast($startDate as timestamp))
          and (cast($endDate as timestamp) is null or date <= cast($endDate as timestamp))
          and (cast($searchValue as text) is null or comment ilike '%' || cast($searchValue as text) || '%')
          and (cast($user as text) is null or login = $user) and (cast($function as text) is null or function = $function)
          and (cast($code as text) is null or code = $code)
          order by date desc, id desc limit cast($limit as int)""".as(parser.*)
  }

  def addLog(comment: String, user: Option[String], function: Option[String], code: Option[String] = None): Int =
    db.withConnection { implicit c =>
      SQL"insert into journal (date, comment, login, function, code) values (now(), $comment, $user, $function, $code)".executeUpdate()
    }
}

class SieauParametersDao @Inject()(db: Database) {
  private val parser = Macro.parser[SieauParameters]("module", "parameter", "value", "update_date", "login")

  def get(parameter: String, module: String): Option[SieauParameters] = db.withConnection { implicit c =>
    SQL"select * from parameters where parameter = $parameter and module = $module".as(parser.singleOpt)
  }

  def update(parameters: SieauParameters): Int = db.withConnection { implicit c =>
    SQL"""insert into parameters (module, parameter, value, update_date, login)
          values (${parameters.module}, ${parameters.parameter}, ${parameters.value}, now(), ${parameters.user})
          on conflict (module, parameter) do update set value = excluded.value, update_date = now(), login = excluded.login""".executeUpdate()
  }
}
