/*
 * Serves login, session checks, logout and password recovery over HTTP for a Play application.
 * login decodes Basic credentials and checks module access, lockout, end date and password hash.
 * It then issues an HS256 JWT and stores it on the user, and check, checkIsApplicative and logout
 * later compare against or clear that stored token. Recovery mails carry either a UUID link (web)
 * or a short numeric code (MOBILE), saved as the user's reset value that updatePassword or
 * updatePasswordMobile consume. One failed-attempt counter is shared by login, verifyResetCode and
 * updatePasswordMobile, and mails are published to a message topic with HTML templates.
 */
package controllers

import java.io._
import java.net.URI
import java.security.SecureRandom
import java.util.{Base64, UUID}
import javax.inject.Inject

import dao.UserDao
import dao.rpc.ContactDaoRPC
import domain.{EmailInput, LoginAndResetCodeInput, LoginInput, PasswordInput, PasswordInputMobile}
import fr.aquasys.daeau.administration.itf.{JournalDao, SieauParametersDao}
import fr.aquasys.daeau.user.itf.UserStationDao
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.api.application.constants.{StatisticEventTypeConstants, StatisticModuleConstants}
import fr.aquasys.rabbitmq.api.constant.MailRouting
import fr.aquasys.rabbitmq.util.{LogUtil, StatUtil}
import fr.aquasys.utils.{StringUtil, UserUtil}
import licence.LicenceController
import model.User
import org.joda.time.DateTime
import org.joda.time.format.{DateTimeFormat, DateTimeFormatter}
import pdi.jwt.{Jwt, JwtAlgorithm, JwtOptions}
import play.api.libs.json.{JsError, Json}
import play.api.mvc.{AbstractController, ControllerComponents}

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future
import scala.io.Source
import scala.util.{Failure, Success}

/**
 * Controller for authentication
 */
class UserController @Inject()(userDao: UserDao,
                               userStationDao: UserStationDao,
                               contactDaoRPC: ContactDaoRPC,
                               sieauParametersDao: SieauParametersDao,
                               licenceController: LicenceController,
                               statUtil: StatUtil,
                               journalDao : JournalDao,
                               cc: ControllerComponents,
                               logUtil: LogUtil)
  extends AbstractController(cc) with Producer {

  /**
   * JWT header passed to Jwt.encode in login; it names HS256, the only algorithm accepted by the
   * decode and isValid calls in check, checkIsApplicative and logout.
   */
  private val header = "{\"alg\":\"HS256\",\"typ\":\"JWT\"}"
  /**
   * Signing key shared by every encode, decode and isValid call here; changing it makes all stored
   * tokens fail validation in check and logout.
   */
  private val secret = "<JWT_SECRET>"
  /**
   * Formats the "connection" claim of the login token to the second.
   */
  private val dateFormatter: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")
  /**
   * Day-only format used by endDateIsLater to drop the time of day.
   */
  private val dateSimpleFormatter: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd")
  /**
   * Name of the environment variable whose value is the template root directory, not a path
   * itself.
   */
  val modelDirectory = "MODELS_DIRECTORY"

  /**
   * Printing with the day-only pattern and parsing back truncates both dates to midnight, so only
   * calendar days are compared. Example: endDate at 08:00 today and now at 17:00 both become today
   * 00:00, isEqual holds and the account is still valid for the whole last day.
   */
  def endDateIsLater(endDate: DateTime): Boolean = {
      val endDateFormatString = dateSimpleFormatter.print(endDate)
      val nowFormatString = dateSimpleFormatter.print(DateTime.now())
      val endDateFormatted = DateTime.parse(endDateFormatString)
      val nowDateFormatted = DateTime.parse(nowFormatString)
    endDateFormatted.isEqual(nowDateFormatted) || endDateFormatted.isAfter(nowDateFormatted)
  }

  /**
   * A role flag (admin, metadata, labo, consultant) counts as unset when it is None, empty or "0".
   */
  def isAuthorized(module: String, user: User): Boolean = {
    val userNoAdmin = user.isAdmin.isEmpty || user.isAdmin.get.isEmpty || user.isAdmin.get.equals("0")
    val userNoMetadata = user.metadata.isEmpty || user.metadata.get.isEmpty || user.metadata.get.equals("0")
    val userNoLabo = user.labo.isEmpty || user.labo.get.isEmpty || user.labo.get.equals("0")
    val userNoConsultant = user.consultant.isEmpty || user.consultant.get.isEmpty || user.consultant.get.equals("0")
    val userHabilitations = userDao.getAllUserHabilitations(user.login)
    // True when at least one of the user's habilitation names equals, ignoring case, the login of
    // an applicative user.
    val userHaveApplicativeUsers = userDao.getAllApplicative.filter(u =>
        userHabilitations.exists(h =>h.habilitation.toLowerCase.equals(u.login.toLowerCase))).length > 0
    // Since && binds tighter than ||, WEB access needs either a non-applicative user without
    // applicative habilitations, or an applicative habilitation plus at least one set role flag.
    // Example: a user holding such a habilitation with all four flags "0" is refused.
    if(module.equals("WEB"))
      user.isApplicative.get == false && userHaveApplicativeUsers == false || userHaveApplicativeUsers == true &&
        (userNoAdmin == false || userNoMetadata == false || userNoLabo == false || userNoConsultant == false)
    else if (module == "Observatoire")
        // Observatoire access depends only on holding the OBSERVATORY habilitation, whatever the
        // applicative flag.
        userHabilitations.exists(_.habilitation =="OBSERVATORY")
    else user.isApplicative.get == false
  }

  /**
    * Return a session token for the connected user
    */
  def login = Action { implicit request =>
    request.headers.get("Authorization") match {
      case Some(auth) if (auth.split(" ")(0).equals("Basic")) =>
        // Splitting with limit 2 keeps any ':' inside the password. Example: "bob:a:b" gives login
        // "bob" and password "a:b".
        val userAuth = new String(Base64.getDecoder.decode(auth.split(" ")(1))).split(":", 2)

        val login = userAuth(0)
        val password = userAuth(1)
        // Passwords over 128 characters are rejected before any lookup or hashing; updatePassword
        // and updatePasswordMobile apply the same cap.
        if (password.length > 128) {
          Forbidden
        } else {
          // Without a Module header the caller is treated as WEB, which selects the isAuthorized
          // rule and labels the login statistic.
          val module = request.headers.get("Module").getOrElse("WEB")

          userDao.find(login) match {
            case Some(user) if isAuthorized(module, user) =>
              val maxAttempts = userDao.getMaximumConnexionAttempts()
              // The lockout test comes before the password check, so a locked account gets
              // TooManyRequests even with the right password.
              if (user.connexionAttempts.getOrElse(0) < maxAttempts) {
                if (user.endDate.isEmpty || endDateIsLater(user.endDate.get)) {
                  // An account with no stored hash cannot log in until a password is set through
                  // the init or reset flow.
                  if (user.passwordHash.isEmpty) {
                    logUtil.info("Unauthorized access")
                    Unauthorized
                  } else if (UserUtil.checkPassword(password, user.passwordHash.get)) {

                    logUtil.info("User : " + user.login + " is logged")

                    // Claims: exp from the millis of now plus 12 hours, the login read back by
                    // check and logout, the connection time and the current licences.
                    val payload = Json.obj(
                      "exp" -> new DateTime().plusHours(12).getMillis,
                      "login" -> user.login,
                      "connection" -> dateFormatter.print(new DateTime()),
                      "license" -> Json.toJson(licenceController.licences)
                    )

                    val algo = JwtAlgorithm.HS256
                    val token = Jwt.encode(header, payload.toString, secret, algo)
                    // Storing the token means a new login replaces the previous one, so check
                    // rejects the earlier session's token from then on.
                    userDao.update(token, user.login)
                    statUtil.createStat(user.login, StatisticEventTypeConstants.LOGIN, module, module, Some(StatisticModuleConstants.SIEAU))
                    // The counter is written only when non-zero, so a successful login always
                    // leaves it at 0.
                    if (user.connexionAttempts.getOrElse(0) > 0) {
                      userDao.resetConnexionAttempts(login)
                    }
                    // A successful login discards any pending reset value, so an unused reset link
                    // or code no longer matches.
                    if (user.resetPassword.isDefined){
                      userDao.resetPassword(login, None)
                    }
                    // Refreshes the user's PIEZO station habilitations, treating a missing admin
                    // flag as "0".
                    userStationDao.updateContributorsAndNetworkshabilitations(user.login, "PIEZO",
                      user.isAdmin.getOrElse("0"))
                    Ok(Json.toJson(token))
                  } else {
                    logUtil.info("Unauthorized access for : " + login)
                    userDao.incrementConnexionAttempt(login)
                    // Compares with the count read before the increment, so the failure that
                    // reaches the maximum already answers TooManyRequests. Example: max 3, stored
                    // 2, the counter becomes 3 and 2 == 3-1 gives 429; later calls fail the test
                    // above.
                    if (user.connexionAttempts.getOrElse(0) == maxAttempts-1) {
                      TooManyRequests
                    } else {
                      Unauthorized
                    }
                  }
                } else {
                  logUtil.info("Unauthorized access for : " + login)
                  Unauthorized
                }
              } else {
                logUtil.info("Too many access requests for user " + userAuth(0))
                TooManyRequests
              }
            // The user exists but isAuthorized refused this module.
            case Some(user) =>
              logUtil.info("Unauthorized access for applicative user : " + login)
              Unauthorized
            case None =>
              logUtil.info("Unauthorized access for : " + userAuth(0))
              Unauthorized
          }
        }
      // Any scheme other than Basic; only the scheme word is logged.
      case Some(auth) =>
        logUtil.info("Unauthorized access for : " + auth.split(" ")(0))
        Unauthorized
      case None =>
        logUtil.info("Unauthorized access")
        Unauthorized
    }
  }

  /**
    * Check if the user session is valid
    * @return ok if the connection is valid, badRequest if the token isn't present, unauthorized otherwise
    */
  def check = Action { implicit request =>
    // Unlike login and logout, the session token is read from a header named "token", as "Bearer
    // <jwt>".
    request.headers.get("token") match {
      case Some(token: String) =>
        val tokenSplit = token.split(" ")
        val login =
          // The login claim is read only for a correctly signed, unexpired token; otherwise login
          // stays "" and the request is refused below.
          if ("Bearer" == tokenSplit.head && Jwt.isValid(tokenSplit(1), secret, Seq(JwtAlgorithm.HS256)))
            Jwt.decode(tokenSplit(1), secret, Seq(JwtAlgorithm.HS256)).map { payload: pdi.jwt.JwtClaim =>
              (Json.parse(payload.toJson) \ "login").as[String]
            }.getOrElse("")
          else ""

        // Besides a valid signature, the token must equal the one stored at login, so tokens
        // replaced by a later login or cleared by logout fail.
        if (login.isEmpty || !userDao.getToken(login).equals(tokenSplit(1))) {
          logUtil.error("Unauthorized access for : " + login)
          Unauthorized
        } else {
          Ok
        }
      case None =>
        // A missing header is BadRequest, distinct from the Unauthorized given to a bad token.
        BadRequest
    }
  }

  /**
    * Check if the user of the session token is applicative
    * @return ok if the user is applicative, forbidden if the user is not applicative, unauthorized otherwise
    */
  def checkIsApplicative = Action.async { implicit request =>
    // The blocking DAO calls run in a Future on the global execution context.
    Future {
      request.headers.get("token") match {
        case Some(token: String) =>
          val tokenSplit = token.split(" ")
          // Same token parsing as check, but without comparing to the stored token; an invalid
          // token yields "".
          val login =
            if ("Bearer" == tokenSplit.head && Jwt.isValid(tokenSplit(1), secret, Seq(JwtAlgorithm.HS256)))
              Jwt.decode(tokenSplit(1), secret, Seq(JwtAlgorithm.HS256)).map { payload: pdi.jwt.JwtClaim =>
                (Json.parse(payload.toJson) \ "login").as[String]
              }.getOrElse("")
            else ""

          userDao.findLower(login) match {
            // Applicative users get their login back as the JSON body; other known users get
            // Forbidden.
            case Some(x) if x.isApplicative.get == true =>
              Ok(Json.toJson(login))
            case Some(x) =>
              Forbidden
            // Also reached when the token was invalid and login is "".
            case None =>
              logUtil.info("User doesn't exist : " + login)
              Unauthorized
          }
        case None =>
          logUtil.info("Unauthorized access")
          Unauthorized
      }
    }
  }

  /**
    * Logout the User
    * @return ok if the logout succeed
    */
  def logout = Action.async{ implicit request =>
    Future {
      request.headers.get("Authorization") match {
        case Some(auth) if auth.split(" ")(0).equals("Bearer") =>
          val token = auth.split(" ")(1)
          // Decodes the claims part without checking the signature; it is read only in the expired
          // branch, after isValid has confirmed the signature.
          val payload = new String(Base64.getDecoder.decode(token.split("\\.")(1)))

          Jwt.decode(token, secret, Seq(JwtAlgorithm.HS256)) match {
            case Success(v) =>
              val username = (Json.parse(v.toJson) \ "login").as[String]
              // userDao.logout clears by token and returns a count: 0 means the token is no longer
              // stored (replaced or already logged out), 1 means the session ended.
              userDao.logout(auth.split(" ")(1)) match {
                case 0 =>
                  logUtil.error("Bad request for user : " + username)
                  BadRequest
                case 1 =>
                  logUtil.info(username + " is logout")
                  val module = request.headers.get("Module").getOrElse("WEB")
                  statUtil.createStat(username, StatisticEventTypeConstants.LOGOUT, module, module, Some(StatisticModuleConstants.SIEAU))
                  Ok
              }
            // A correctly signed but expired token still logs out, by login, so sessions past
            // their 12 hours can be closed.
            case Failure(_) if Jwt.isValid(token, secret, Seq(JwtAlgorithm.HS256), JwtOptions(expiration = false)) =>
              userDao.logoutByLogin((Json.parse(payload) \ "login").as[String])
              Ok
            // Bad signature or malformed token.
            case Failure(_) =>
              logUtil.error("Unauthorized access")
              Unauthorized
          }
        case Some(auth) =>
          logUtil.error("Unauthorized access for : " + auth.split(" ")(0))
          Unauthorized
        case None =>
          logUtil.error("Unauthorized access")
          Unauthorized
      }
    }
  }

  /**
    * Reset the user password
    * @return ok if the mail for the reset is send, notFound otherwise
    */
  def reset = Action.async(parse.json) { implicit request =>

    Future {
      request.body.validate[LoginInput].fold(
        errors => {
          logUtil.info("Error to parse email input :\n" + JsError.toJson(errors).toString)
          BadRequest
        },
        loginInput => {
          // Every missing step (unknown login, no contact code, contact without email) answers
          // NotFound.
          userDao.find(loginInput.login).map( user => {
            user.contactCode match {
              case Some(a) =>
                contactDaoRPC.getContact(a.toInt).email match {
                  case Some(email) =>
                    sendMailAndResetPassword(loginInput.login, email, loginInput.module, loginInput.url)
                  case None =>
                    NotFound
                }
              case None =>
                NotFound
              }
            }).getOrElse(NotFound)
        })
    }
  }

  /**
   * Shared by reset and resetByEmail: it stores a new reset value for the login before sending the
   * mail, replacing any pending one.
   */
  private def sendMailAndResetPassword(login: String, email: String, module: Option[String],  urlSend: Option[String]) = {
    // The optional applicationName parameter prefixes the subject. Example: a value "X" gives "[X]
    // Mot de passe oublié ?".
    val applicationName = sieauParametersDao.get("applicationName", "SIEAU") match {
      case Some(param) => param.value
      case None => None
    }
    val mailTitle = applicationName match {
      case Some(a) =>
        "[" + a + "] Mot de passe oublié ?"
      case None =>
        "Mot de passe oublié ?"
      }
    // Option.contains means only an exact "MOBILE" module gets a code; None and other values get
    // the link mail.
    if(module.contains("MOBILE")){
      // nextDouble * 100000 gives 0 to 99999, and the first four characters of its decimal string
      // are kept. Example: 0.123456 gives 12345 and code "1234"; 0.005 gives 500 and code "500".
      val code = Integer.toString((new SecureRandom().nextDouble * 100000).toInt).take(4)
      userDao.resetPassword(login, Some(code))
      val defaultResource = getClass.getResource("/reset-password-with-code.html").toURI
      // A template under <MODELS_DIRECTORY>/MAIL overrides the classpath one only if the file
      // exists.
      val resource: URI = sys.env.get(modelDirectory) match {
        case Some(directory) =>
          val path = directory + File.separator + "MAIL" + File.separator + "reset-password-with-code.html"
          val file = new File(path)
          if (file.exists) file.toURI else defaultResource
        case None => defaultResource
      }
      val source = Source.fromFile(resource)
      // Lines are joined without separators before the {login} and {code} placeholders are filled.
      val message = try source.getLines.mkString("")
        .replace("{login}", login)
        .replace("{code}", code) finally source.close()
      val body = Json.obj("message" -> message,
        "subject" -> mailTitle,
        "from" -> scala.util.Properties.envOrElse("MAIL_FROM","noreply@mailer.example"),
        "to" -> email,
        "isHtml" -> true)
      // The mail is sent by publishing the JSON body to the mail routing topic; the sender comes
      // from MAIL_FROM with a fixed default.
      sendTopic(MailRouting.MAIL_SEND, body.toString)
      journalDao.addLog("Envoi de mail de réinitialisation de mdp (mobile) : " + email, Some(login), Some ("RESET_PASSWORD"))
      Ok
    } else {
      val uuid = UUID.randomUUID.toString
      userDao.resetPassword(login, Some(uuid))
      val defaultResource = getClass.getResource("/reset-password.html").toURI
      val resource: URI = sys.env.get(modelDirectory) match {
        case Some(directory) =>
          val path = directory + File.separator + "MAIL" + File.separator + "reset-password.html"
          val file = new File(path)
          if (file.exists) file.toURI else defaultResource
        case None => defaultResource
      }

      // The Observatoire module changes both the link path and the base URL.
      val isObservatory = module.getOrElse("WEB").equals("Observatoire")

      // Fills {path}: the Observatoire uses "reset/", while other modules use the hash route
      // "#/reset?token=", followed in the template by {token}.
      val path =
        if(isObservatory)
          "reset/"
        else
          "#/reset?token="

      // Base URL lookup: SECOND_APPLICATION_URL, then APPLICATION_URL, then "".
      val defaultUrl = scala.util.Properties.envOrElse("SECOND_APPLICATION_URL", scala.util.Properties.envOrElse("APPLICATION_URL", ""))
      val url =
        if(isObservatory)
          scala.util.Properties.envOrElse("OBSERVATOIRE_URL", defaultUrl)
        else
          defaultUrl

      val source = Source.fromFile(resource)
      // A caller URL is used only if applicationUrl accepts it; the result is normalised by
      // StringUtil.getPath.
      val message = try source.getLines.mkString("")
        .replace("{url}", StringUtil.getPath(applicationUrl(urlSend, url)))
        .replace("{login}", login)
        .replace("{path}", path)
        .replace("{token}", uuid) finally source.close()
      val body = Json.obj("message" -> message,
        "subject" -> mailTitle,
        "from" -> scala.util.Properties.envOrElse("MAIL_FROM","noreply@mailer.example"),
        "to" -> email,
        "isHtml" -> true)
      sendTopic(MailRouting.MAIL_SEND, body.toString)
      journalDao.addLog("Envoi de mail de réinitialisation de mdp (web) : " + email, Some(login), Some ("RESET_PASSWORD"))
      Ok
    }
  }

  /**
    * The url sent by the caller if it is one of the application urls, the default url otherwise
    */
  private def applicationUrl(urlSend: Option[String], default: String): String = {
    // Allow-list built from whichever of the three URL variables are set, each normalised by
    // StringUtil.getPath; unset ones are skipped by flatMap.
    val applicationUrls = Seq("APPLICATION_URL", "SECOND_APPLICATION_URL", "OBSERVATOIRE_URL").flatMap(sys.env.get).map(StringUtil.getPath)
    // The caller's URL is returned only if its normalised form matches an allowed one. Example: an
    // unlisted host, or None, yields the default.
    urlSend.filter(url => applicationUrls.contains(StringUtil.getPath(url))).getOrElse(default)
  }

  /**
    * Reset the user password by his email
    *
    * @return ok if the mail for the reset is send, notFound otherwise
    */
  def resetByEmail = Action.async(parse.json) { implicit request =>

    Future {
      request.body.validate[EmailInput].fold(
        errors => {
          logUtil.info("Error to parse email input :\n" + JsError.toJson(errors).toString)
          BadRequest
        },
        emailInput => {
          // getLoginByEmail signals failure with the sentinel strings below instead of an Option.
          val login = userDao.getLoginByEmail(emailInput.email)
          if(login.equals("ErrorNotFound")){
            NotFound
          } else if (login.equals("ErrorMultiple")){
            // Several accounts share the email, answered with 413 so the client can tell it apart
            // from NotFound.
            EntityTooLarge
          }else
          sendMailAndResetPassword(login, emailInput.email, emailInput.module, emailInput.url)
        })
    }
  }

  /**
    * Check the reset code sent to the user, counting failed attempts
    */
  def verifyResetCode = Action.async(parse.json) { implicit request =>

    Future {
      request.body.validate[LoginAndResetCodeInput].fold(
        errors => {
          logUtil.info("Error to parse login input :\n" + JsError.toJson(errors).toString)
          BadRequest
        },
        loginAndResetCodeInput => {

          // Uses the same counter and maximum as login, so wrong codes and wrong passwords add up
          // toward one lockout.
          val maxAttempts = userDao.getMaximumConnexionAttempts()
          userDao.find(loginAndResetCodeInput.login) match  {
            case Some(user) =>
              if (user.connexionAttempts.getOrElse(0) < maxAttempts) {
                userDao.findByLoginAndReset(loginAndResetCodeInput.login, loginAndResetCodeInput.resetCode) match {
                  // A match answers Ok without clearing the code; updatePasswordMobile consumes it
                  // later.
                  case Some(_) => Ok
                  case _ =>
                    userDao.incrementConnexionAttempt(loginAndResetCodeInput.login)
                    // Same arithmetic as in login: the failure that reaches the maximum answers
                    // TooManyRequests instead of NotFound.
                    if (user.connexionAttempts.getOrElse(0) == maxAttempts-1) {
                      TooManyRequests
                    } else {
                      NotFound
                    }
                }
              } else {
                TooManyRequests
              }
            case _ => NotFound
          }
        }
      )
    }
  }

  /**
   * Initialize the user password
   * @return ok if the mail for the init is sent, conflict if a reset is already pending, notFound otherwise
   */
  def initPassword = Action.async(parse.json) { implicit request =>

    Future {
      request.body.validate[LoginInput].fold(
        errors => {
          logUtil.info("Error to parse email input :\n" + JsError.toJson(errors).toString)
          BadRequest
        },
        loginInput => {

          userDao.find(loginInput.login).map(user => {
            user.contactCode match {
              case Some(cCode) =>
                val contact = contactDaoRPC.getContact(cCode.toInt)

                contact.email match {
                  case Some(email) =>
                    // A pending reset value answers Conflict and no new mail is sent, so an
                    // earlier invitation stays valid.
                    user.resetPassword match {
                      case Some(passToken) =>
                        Conflict
                      case None =>
                        val applicationName = sieauParametersDao.get("applicationName", "SIEAU") match {
                          case Some(param) => param.value
                          case None => None
                        }
                        val mailTitle = applicationName match {
                          case Some(a) =>
                            "[" + a + "] Initialiser votre mot de passe"
                          case None =>
                            "Initialiser votre mot de passe"
                        }
                        // The UUID is stored before the mail is built, so the link works with
                        // updatePassword once delivered.
                        val uuid = UUID.randomUUID.toString
                        userDao.resetPassword(loginInput.login, Some(uuid))

                        val defaultResource = getClass.getResource("/init-password.html").toURI
                        val resource = sys.env.get(modelDirectory) match {
                          case Some(directory) => {
                            val path = directory + File.separator + "MAIL" + File.separator + "init-password.html"
                            val file = new File(path)
                            if(file.exists()) file.toURI else defaultResource
                          }
                          case None => defaultResource
                        }
                        val source = Source.fromFile(resource)
                        // Fills {url} from the checked caller URL or the default base, plus
                        // {token}, {login} and the contact's {name}.
                        val message = try source.getLines.mkString("").
                          replace("{url}", applicationUrl(loginInput.url, scala.util.Properties.envOrElse("SECOND_APPLICATION_URL", scala.util.Properties.envOrElse("APPLICATION_URL", "")))).
                          replace("{token}", uuid).replace("{login}", loginInput.login).replace("{name}", contact.name) finally source.close()
                        val body = Json.obj("message" -> message, "subject" -> mailTitle,
                          "from" -> scala.util.Properties.envOrElse("MAIL_FROM","noreply@mailer.example"),
                          "to" -> email,
                          "isHtml" -> true)
                        sendTopic(MailRouting.MAIL_SEND, body.toString())
                        Ok
                    }
                  case None => NotFound
                }
              case None => NotFound
            }
          }).getOrElse(NotFound)
        })
    }
  }

  /**
    * Set a new password for the user owning the reset token
    */
  def updatePassword = Action.async(parse.json) { implicit request =>

    Future {
      request.body.validate[PasswordInput].fold(
        errors => {
          logUtil.info("Error to parse password input :\n" + JsError.toJson(errors).toString)
          BadRequest
        },
        passwordInput => {
          if(passwordInput.password.length>128){
            Forbidden
          } else {
            // The reset token identifies the user; an unknown or already used token answers
            // BadRequest.
            userDao.findByReset(passwordInput.token).map { user =>
              // The salt is the login followed by the new password, both fed to
              // UserUtil.hashPassword; login checks the result with UserUtil.checkPassword.
              val salt = user.login.concat(passwordInput.password).getBytes
              val hash = UserUtil.hashPassword(passwordInput.password, salt)
              userDao.updatePassword(user.login, hash)
              // Clearing the reset value makes the link single-use, and the counter reset lifts
              // any lockout.
              userDao.resetPassword(user.login, None)
              userDao.resetConnexionAttempts(user.login)
              Ok
            }.getOrElse(BadRequest)
          }  
        })
    }
  }

  /**
    * Set a new password for the user matching the login and the reset code
    */
  def updatePasswordMobile = Action.async(parse.json) { implicit request =>

    Future {
      request.body.validate[PasswordInputMobile].fold(
        errors => {
          logUtil.info("Error to parse password input :\n" + JsError.toJson(errors).toString)
          BadRequest
        },
        passwordInput => {
          if(passwordInput.password.length>128){
            Forbidden
          } else {
            val maxAttempts = userDao.getMaximumConnexionAttempts()
            // Lockout is tested before the code; an unknown login passes this test and fails at
            // the code lookup.
            if (userDao.find(passwordInput.login).exists(_.connexionAttempts.getOrElse(0) >= maxAttempts)) {
              TooManyRequests
            } else userDao.findByLoginAndReset(passwordInput.login, passwordInput.resetCode).map { user =>
              val salt = user.login.concat(passwordInput.password).getBytes
              val hash = UserUtil.hashPassword(passwordInput.password, salt)
              userDao.updatePassword(user.login, hash)
              userDao.resetPassword(user.login, None)
              userDao.resetConnexionAttempts(user.login)
              Ok
            }.getOrElse {
              // A wrong code counts as a failed attempt, so repeated guesses end in
              // TooManyRequests above.
              userDao.incrementConnexionAttempt(passwordInput.login)
              BadRequest
            }
          }
        })
    }
  }
}
