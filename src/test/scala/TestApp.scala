/*
 * Builds one application for all tests, then creates random users and drives the app over HTTP and
 * the message bus. Any helper that touches the app forces the lazy build first, so the cache row
 * is written through plain JDBC before Guice starts the module. mail binds a private queue to the
 * mail routing key before the request runs, then polls that queue.
 */
import java.sql.{Connection, DriverManager}
import java.util.{Base64, UUID}

import anorm.{SqlParser, SqlStringInterpolation}
import com.typesafe.config.ConfigFactory
import fr.aquasys.rabbitmq.api.{Producer, Rabbit}
import fr.aquasys.rabbitmq.api.constant.MailRouting
import fr.aquasys.utils.UserUtil
import play.api.Application
import play.api.db.Database
import play.api.inject.guice.GuiceApplicationBuilder
import play.api.libs.json.{JsValue, Json, Reads}
import play.api.http.Writeable
import play.api.mvc.Result
import play.api.test.FakeRequest
import play.api.test.Helpers._

import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

/** One application for every test, built as Play builds it, with a cached licence row put in before its start. */
object TestApp {
  val licences: JsValue = Json.obj("parameters" -> Json.arr(Json.obj("parameter" -> "MANTIS_NAME", "value" -> "mantis")))

  lazy val app: Application = {
    val config = ConfigFactory.load().getConfig("db.default")
    // Plain JDBC from the same db.default settings is used here, since no Play Database exists
    // before build.
    implicit val c: Connection = DriverManager.getConnection(config.getString("url"), config.getString("username"), config.getString("password"))
    // Deleting first leaves exactly one row, which RpcTest's cachedRow reads with single.
    SQL"delete from cache_aquaparc".execute()
    SQL"insert into cache_aquaparc values ('AQUAPARC', ${licences.toString})".execute()
    c.close()
    // Registers the bus consumers that answer contact reads and mail sends, before the app is
    // built.
    standins.Services.register()
    new GuiceApplicationBuilder().build()
  }

  def db[T](block: Connection => T): T = app.injector.instanceOf[Database].withConnection(block)

  /** A user with a contact; its password, if any, hashed as updatePassword does. */
  def user(password: Option[String] = None, email: Option[String] = None, applicative: Boolean = false): String = {
    // Eight hex characters of a UUID keep logins distinct across runs.
    val login = "user-" + UUID.randomUUID.toString.take(8)
    // The salt is the login followed by the password: for login user-ab12cd34 and password pass,
    // the salt is the bytes of user-ab12cd34pass.
    val hash = password.map(p => UserUtil.hashPassword(p, login.concat(p).getBytes))
    db { implicit c =>
      // executeInsert returns the generated contact id, which links the user through contact_code.
      val contact = SQL"insert into contacts (name, email) values ($login, $email)".executeInsert(SqlParser.scalar[Int].single)
      SQL"insert into users (login, password, is_applicative, contact_code) values ($login, $hash, $applicative, $contact)".executeUpdate()
    }
    login
  }

  def column(login: String, name: String): Option[String] = db { implicit c =>
    // single fails when the login is absent, while a null column gives None.
    SQL"select * from users where login = $login".as(SqlParser.get[Option[String]](name).single)
  }

  def send[T: Writeable](request: FakeRequest[T]): Future[Result] = route(app, request).get

  def post(path: String, body: JsValue): Future[Result] = send(FakeRequest(POST, path).withJsonBody(body))

  def login(login: String, password: String, module: String = "WEB"): Future[Result] =
    send(FakeRequest(POST, "/login").withHeaders("Module" -> module,
      "Authorization" -> ("Basic " + Base64.getEncoder.encodeToString(s"$login:$password".getBytes))))

  /** The message of the mail that the request sends, read from a queue of the test's own. */
  def mail(request: => Future[Result]): String = {
    val channel = Rabbit.connection.createChannel()
    val queue = channel.queueDeclare().getQueue
    channel.queueBind(queue, Rabbit.exchange, MailRouting.MAIL_SEND)
    Await.result(request, 30.seconds)
    // Polls every 50 ms up to 200 times, about ten seconds, and get throws if no mail arrived in
    // that time.
    val delivery = Iterator.continually { Thread.sleep(50); channel.basicGet(queue, true) }.take(200).find(_ != null).get
    channel.close()
    (Json.parse(delivery.getBody) \ "message").as[String]
  }

  def rpc(routingKey: String, message: JsValue): JsValue = {
    app
    // app is referenced first so that the handlers are consuming before the message is published.
    Await.result(new Producer {}.sendRPC(routingKey, message.toString, implicitly[Reads[JsValue]]), 30.seconds)
  }
}
