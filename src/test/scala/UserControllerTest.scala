/*
 * Drives the user HTTP endpoints through the shared app and checks the status codes and the users
 * table after each step. Each test creates its own random users through TestApp.user, so no test
 * depends on another's rows. The lockout sequences expect four refused attempts before 429 is
 * answered.
 */
import anorm.SqlStringInterpolation
import org.junit.Assert._
import org.junit.Test
import pdi.jwt.{Jwt, JwtAlgorithm}
import play.api.libs.json.Json
import play.api.test.FakeRequest
import play.api.test.Helpers._
import TestApp._

class UserControllerTest {

  /**
   * Fails the test unless login answers 200, and the body is the JWT as a JSON string.
   */
  private def jwt(login: String, password: String, module: String = "WEB"): String = {
    val result = TestApp.login(login, password, module)
    assertEquals(OK, status(result))
    contentAsJson(result).as[String]
  }

  private def userDao = app.injector.instanceOf[dao.UserDao]

  /**
   * check sends the token header with a Bearer prefix, while logout uses Authorization instead.
   */
  private def check(token: String, path: String = "/check") = status(send(FakeRequest(GET, path).withHeaders("token" -> s"Bearer $token")))

  @Test def loginGivesJwtWithLoginAndCachedLicence(): Unit = {
    val login = user(Some("pass"))
    // The JWT's middle segment is its URL-safe Base64 payload, decoded here without checking the
    // signature.
    val payload = Json.parse(java.util.Base64.getUrlDecoder.decode(jwt(login, "pass").split("\\.")(1)))
    assertEquals(login, (payload \ "login").as[String])
    assertEquals(licences, (payload \ "license").get)
  }

  @Test def checkAcceptsOnlyTheStoredToken(): Unit = {
    val token = jwt(user(Some("pass")), "pass")
    assertEquals(OK, check(token))
    // Changing the last two signature characters gives 401, and a request with no token header
    // gives 400.
    assertEquals(UNAUTHORIZED, check(token.dropRight(2) + "xx"))
    assertEquals(BAD_REQUEST, status(send(FakeRequest(GET, "/check"))))
  }

  @Test def checkIsApplicativeAnswersForApplicativeUsersOnly(): Unit = {
    val applicative = user(Some("pass"), applicative = true)
    // The applicative user gets the OBSERVATORY habilitation and logs in with module Observatoire,
    // while a plain web user gets 403.
    db { implicit c => SQL"insert into user_habilitations values ($applicative, 'OBSERVATORY')".executeUpdate() }
    assertEquals(OK, check(jwt(applicative, "pass", "Observatoire"), "/check/applicative"))
    assertEquals(FORBIDDEN, check(jwt(user(Some("pass")), "pass"), "/check/applicative"))
  }

  @Test def logoutEndsTheSession(): Unit = {
    val login = user(Some("pass"))
    val token = jwt(login, "pass")
    def logout(token: String) = status(send(FakeRequest(POST, "/logout").withHeaders("Authorization" -> s"Bearer $token")))
    // A token signed with another secret is refused with 401 even though it names a real login.
    assertEquals(UNAUTHORIZED, logout(Jwt.encode(Json.obj("login" -> login).toString, "another secret", JwtAlgorithm.HS256)))
    assertEquals(OK, check(token))
    assertEquals(OK, logout(token))
    assertEquals(UNAUTHORIZED, check(token))
    // Once logout has cleared the token, a second logout with it gives 400.
    assertEquals(BAD_REQUEST, logout(token))
  }

  @Test def resetSendsALinkTokenOnTheWebAndACodeOnMobile(): Unit = {
    val login = user(email = Some("reset@example.org"))
    assertEquals(OK, status(post("/reset", Json.obj("login" -> login))))
    // A web reset stores a 36-character UUID, and a mobile reset stores a numeric code of one to
    // four digits.
    assertTrue(column(login, "reset_password").get.matches("[0-9a-f-]{36}"))
    assertEquals(OK, status(post("/reset", Json.obj("login" -> login, "module" -> "MOBILE"))))
    assertTrue(column(login, "reset_password").get.matches("[0-9]{1,4}"))
    // A url passed in the request must not appear in the mail.
    assertFalse(mail(post("/reset", Json.obj("login" -> login, "url" -> "http://elsewhere.example/"))).contains("elsewhere"))
    // A fresh user with no email gives 404.
    assertEquals(NOT_FOUND, status(post("/reset", Json.obj("login" -> user()))))
  }

  @Test def resetByEmailFindsTheOnlyUserOfThatEmail(): Unit = {
    val email = java.util.UUID.randomUUID + "@example.org"
    val login = user(email = Some(email))
    assertEquals(OK, status(post("/reset/email", Json.obj("email" -> email))))
    assertTrue(column(login, "reset_password").isDefined)
    assertEquals(NOT_FOUND, status(post("/reset/email", Json.obj("email" -> ("no-" + email)))))
    // A second user with the same email makes getLoginByEmail ambiguous, which the endpoint
    // answers with 413.
    user(email = Some(email))
    assertEquals(REQUEST_ENTITY_TOO_LARGE, status(post("/reset/email", Json.obj("email" -> email))))
  }

  @Test def verifyResetCodeCountsFailedAttemptsUpTo429(): Unit = {
    val login = user()
    // The code is set directly so that the test knows its value.
    db { implicit c => SQL"update users set reset_password = '1234' where login = $login".executeUpdate() }
    def verify(code: String) = status(post("/reset/verify", Json.obj("login" -> login, "resetCode" -> code)))
    assertEquals(OK, verify("1234"))
    // Four wrong codes give 404, the fifth and later give 429, and after that even the right code
    // is refused.
    assertEquals(Seq(NOT_FOUND, NOT_FOUND, NOT_FOUND, NOT_FOUND, TOO_MANY_REQUESTS, TOO_MANY_REQUESTS), (1 to 6).map(_ => verify("0000")))
    assertEquals(TOO_MANY_REQUESTS, verify("1234"))
  }

  @Test def initPasswordSendsAnInitLinkUnlessAResetIsPending(): Unit = {
    val login = user(email = Some("init@example.org"))
    assertFalse(mail(post("/password/init", Json.obj("login" -> login, "url" -> "http://elsewhere.example/"))).contains("elsewhere"))
    assertTrue(column(login, "reset_password").isDefined)
    // While a reset is pending, a second init answers 409.
    assertEquals(CONFLICT, status(post("/password/init", Json.obj("login" -> login))))
    assertEquals(NOT_FOUND, status(post("/password/init", Json.obj("login" -> user()))))
  }

  @Test def updatePasswordSetsThePasswordOfTheResetToken(): Unit = {
    val (login, token) = (user(), java.util.UUID.randomUUID.toString)
    userDao.resetPassword(login, Some(token))
    // Five attempts would lock the login, so the jwt call below passes only if the update also
    // cleared the counter.
    db { implicit c => SQL"update users set connexion_attempts = 5 where login = $login".executeUpdate() }
    assertEquals(OK, status(post("/password", Json.obj("password" -> "new", "token" -> token))))
    assertEquals(None, column(login, "reset_password"))
    jwt(login, "new")
    // The token is consumed, so using it again gives 400.
    assertEquals(BAD_REQUEST, status(post("/password", Json.obj("password" -> "new", "token" -> token))))
  }

  @Test def updatePasswordMobileSetsThePasswordOfTheLoginAndCode(): Unit = {
    val login = user()
    userDao.resetPassword(login, Some("4321"))
    def update(code: String) = status(post("/password/mobile", Json.obj("login" -> login, "password" -> "new", "resetCode" -> code)))
    assertEquals(BAD_REQUEST, update("0000"))
    assertEquals(OK, update("4321"))
    jwt(login, "new")
    userDao.resetPassword(login, Some("4321"))
    // Five wrong codes each give 400, then the right code gives 429.
    assertEquals(Seq.fill(5)(BAD_REQUEST) :+ TOO_MANY_REQUESTS, (1 to 5).map(_ => update("0000")) :+ update("4321"))
  }

  @Test def loginCountsFailedAttemptsUpTo429(): Unit = {
    val login = user(Some("pass"), email = Some("locked@example.org"))
    assertEquals(Seq(UNAUTHORIZED, UNAUTHORIZED, UNAUTHORIZED, UNAUTHORIZED, TOO_MANY_REQUESTS, TOO_MANY_REQUESTS),
      (1 to 6).map(_ => status(TestApp.login(login, "wrong"))))
    // Asking for a reset does not lift the lock, and the right password still gets 429.
    assertEquals(OK, status(post("/reset", Json.obj("login" -> login, "module" -> "MOBILE"))))
    assertEquals(TOO_MANY_REQUESTS, status(TestApp.login(login, "pass")))
  }

  @Test def loginRefusesPastEndDateApplicativeOnWebUnknownAndOverlongPassword(): Unit = {
    val expired = user(Some("pass"))
    // An end_date two days back makes the account expired.
    db { implicit c => SQL"update users set end_date = now() - interval '2 days' where login = $expired".executeUpdate() }
    assertEquals(UNAUTHORIZED, status(TestApp.login(expired, "pass")))
    // An applicative user is refused on the default WEB module.
    assertEquals(UNAUTHORIZED, status(TestApp.login(user(Some("pass"), applicative = true), "pass")))
    assertEquals(UNAUTHORIZED, status(TestApp.login("nobody", "pass")))
    // A 129-character password gives 403 rather than 401.
    assertEquals(FORBIDDEN, status(TestApp.login(user(Some("pass")), "p" * 129)))
  }

  @Test def passwordUpdatesRefuseOverlongPasswordsAndBadJson(): Unit = {
    assertEquals(FORBIDDEN, status(post("/password", Json.obj("password" -> "p" * 129, "token" -> "t"))))
    assertEquals(FORBIDDEN, status(post("/password/mobile", Json.obj("login" -> "l", "password" -> "p" * 129, "resetCode" -> "1"))))
    // A body missing token, or missing login, gives 400.
    assertEquals(BAD_REQUEST, status(post("/password", Json.obj("password" -> "p"))))
    assertEquals(BAD_REQUEST, status(post("/reset", Json.obj("name" -> "x"))))
  }
}
