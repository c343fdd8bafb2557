/*
 * Runs the journal and licence RPC handlers end to end by publishing JSON on the bus through
 * TestApp.rpc and checking the JSON replies and the cache_aquaparc row. Each journal test writes
 * under a fresh random user, so entries left by other runs never match its filters.
 */
import java.util.UUID

import anorm.{SqlParser, SqlStringInterpolation}
import fr.aquasys.rabbitmq.api.constant.{JournalRouting, LicenceRouting}
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsValue, Json}
import TestApp._

import scala.collection.JavaConverters._

class RpcTest {

  private def addJournal(user: String, comment: String): JsValue =
    rpc(JournalRouting.ADD_JOURNAL, Json.obj("comment" -> comment, "user" -> user, "function" -> "TEST", "code" -> "1"))

  /**
   * single fails unless exactly one cached row exists, which TestApp's delete-then-insert ensures.
   */
  private def cachedRow = db { implicit c => SQL"select valeur from cache_aquaparc".as(SqlParser.str(1).single) }

  @Test def addJournalAddsAnEntry(): Unit =
    assertEquals(Json.obj("update" -> 1), addJournal(UUID.randomUUID.toString, "added"))

  @Test def getJournalFiltersNewestFirstAndLimits(): Unit = {
    val user = UUID.randomUUID.toString
    Seq("alpha one", "beta", "alpha two").foreach(addJournal(user, _))
    // \\ collects every comment field of the reply in the order the handler returned the entries.
    def comments(filters: (String, Json.JsValueWrapper)*) =
      (rpc(JournalRouting.GET_JOURNAL, Json.obj("user" -> user) ++ Json.obj(filters: _*)) \\ "comment").map(_.as[String])
    assertEquals(Seq("alpha two", "beta", "alpha one"), comments())
    assertEquals(Seq("alpha two", "alpha one"), comments("searchValue" -> "alpha"))
    assertEquals(Seq("alpha two"), comments("searchValue" -> "alpha", "limit" -> 1))
    // Code 2 matches nothing, since addJournal always writes code 1.
    assertEquals(Seq(), comments("code" -> "2"))
    // One minute ahead: as endDate it keeps all three entries, and as startDate it keeps none.
    val later = System.currentTimeMillis + 60000
    assertEquals(Seq("alpha two", "beta", "alpha one"), comments("endDate" -> later))
    assertEquals(Seq(), comments("startDate" -> later))
  }

  @Test def badJsonAnswersA400Error(): Unit = {
    // A number given for comment, or a string given for limit, is each answered with error 400.
    assertEquals(400, (rpc(JournalRouting.ADD_JOURNAL, Json.obj("comment" -> 5)) \ "error").as[Int])
    assertEquals(400, (rpc(JournalRouting.GET_JOURNAL, Json.obj("limit" -> "ten")) \ "error").as[Int])
  }

  @Test def getLicenceAnswersFromTheCache(): Unit =
    assertEquals(licences, rpc(LicenceRouting.GET_LICENCE, Json.obj()))

  @Test def refreshLicencesIsRefusedWithoutTheLicenceServerAndKeepsTheCache(): Unit = {
    val answer = rpc(LicenceRouting.REFRESH_LICENCES, Json.obj())
    assertEquals(500, (answer \ "error").as[Int])
    // The refresh must fail while the cached value stays unchanged, both in the table and in
    // GET_LICENCE.
    assertEquals("Error while attempting to get licences with aqua6BO", (answer \ "message").as[String])
    assertEquals(licences, Json.parse(cachedRow))
    assertEquals(licences, rpc(LicenceRouting.GET_LICENCE, Json.obj()))
  }

  @Test def theStartSchedulesTheDailyLicenceRefresh(): Unit = {
    // Referencing app forces the lazy build, which starts the module and its cron.
    app
    assertTrue(Thread.getAllStackTraces.keySet.asScala.exists(_.getName.startsWith("cron4j::scheduler")))
  }
}
