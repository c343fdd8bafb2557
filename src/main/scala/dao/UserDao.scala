/*
 * Reads and writes the users table through Anorm over Play's Database pool, one pooled connection
 * per call. Lookups share findOne, which maps a row onto User with the macro parser, while updates
 * share execute and return the count of changed rows, which is 0 when no row matches. The token,
 * connexion_attempts and reset_password columns hold the session, lockout and reset state, and the
 * HTTP flows read that state back through these methods.
 */
package dao

import anorm.{Macro, SimpleSql, Row, SqlParser, SqlStringInterpolation}
import javax.inject.Inject
import model.{User, UserHabilitation}
import play.api.Configuration
import play.api.db.Database

class UserDao @Inject()(db: Database, configuration: Configuration) {

  /**
   * Anorm matches these names to User's constructor parameters by position, so a new User field
   * needs its column added here at the same place.
   */
  private val userParser = Macro.parser[User]("login", "password", "is_admin", "metadata", "labo", "consultant",
    "is_applicative", "connexion_attempts", "end_date", "reset_password", "contact_code")

  private def execute(sql: SimpleSql[Row]): Int = db.withConnection(implicit c => sql.executeUpdate())

  /**
   * singleOpt gives None when no row matches and fails when several rows match, so findOne suits
   * columns that hold unique values.
   */
  private def findOne(sql: SimpleSql[Row]): Option[User] = db.withConnection(implicit c => sql.as(userParser.singleOpt))

  def find(login: String): Option[User] = findOne(SQL"select * from users where login = $login")

  /**
   * Compares case-insensitively, so two logins that differ only in case make singleOpt fail.
   */
  def findLower(login: String): Option[User] = findOne(SQL"select * from users where lower(login) = lower($login)")

  def findByReset(token: String): Option[User] = findOne(SQL"select * from users where reset_password = $token")

  def findByLoginAndReset(login: String, code: String): Option[User] =
    findOne(SQL"select * from users where login = $login and reset_password = $code")

  def getAllApplicative: Seq[User] = db.withConnection { implicit c =>
    SQL"select * from users where is_applicative".as(userParser.*)
  }

  def getAllUserHabilitations(login: String): Seq[UserHabilitation] = db.withConnection { implicit c =>
    SQL"select * from user_habilitations where login = $login".as(Macro.namedParser[UserHabilitation].*)
  }

  /**
   * The setting is read on each call, and a missing or non-integer security.maxConnexionAttempts
   * throws.
   */
  def getMaximumConnexionAttempts(): Int = configuration.get[Int]("security.maxConnexionAttempts")

  def update(token: String, login: String): Int = execute(SQL"update users set token = $token where login = $login")

  def getToken(login: String): String = db.withConnection { implicit c =>
    // An unknown login and a null token both give an empty string, because flatten merges the two
    // None cases before getOrElse.
    SQL"select token from users where login = $login".as(SqlParser.get[Option[String]]("token").singleOpt).flatten.getOrElse("")
  }

  /**
   * Clears the token on every row holding it and returns 0 when no row does.
   */
  def logout(token: String): Int = execute(SQL"update users set token = null where token = $token")

  def logoutByLogin(login: String): Int = execute(SQL"update users set token = null where login = $login")

  def incrementConnexionAttempt(login: String): Int =
    // coalesce lets a null counter count from 0, so the first failure stores 1 rather than leaving
    // null.
    execute(SQL"update users set connexion_attempts = coalesce(connexion_attempts, 0) + 1 where login = $login")

  def resetConnexionAttempts(login: String): Int = execute(SQL"update users set connexion_attempts = 0 where login = $login")

  def resetPassword(login: String, reset: Option[String]): Int =
    execute(SQL"update users set reset_password = $reset where login = $login")

  def updatePassword(login: String, hash: String): Int = execute(SQL"update users set password = $hash where login = $login")

  /** The login of the only user whose contact has this email, else "ErrorNotFound" or "ErrorMultiple". */
  def getLoginByEmail(email: String): String = db.withConnection { implicit c =>
    // SqlParser.str(1) reads the first selected column, the login, with one entry per matching
    // user.
    SQL"select u.login from users u join contacts c on c.id = u.contact_code where c.email = $email".as(SqlParser.str(1).*) match {
      case Seq(login) => login
      case Seq() => "ErrorNotFound"
      case _ => "ErrorMultiple"
    }
  }
}
